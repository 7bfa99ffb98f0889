package com.mirotro.sdk.pay.base;

import android.app.Activity;

/**
 * A pay channel, as the game calls it.
 */
public interface MirotroPayChannelProxy {
    void Init(Activity activity, String appId, MirotroPayChannelCallback callback);

    void GetProductList(String pids);

    void Buy(Activity activity, String orderId);

    void Consume(String purchaseToken);
}
