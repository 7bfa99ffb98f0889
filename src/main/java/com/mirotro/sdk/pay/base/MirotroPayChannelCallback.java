package com.mirotro.sdk.pay.base;

/**
 * Implemented by the game: a pay channel's answers.
 */
public interface MirotroPayChannelCallback {
    void InitCallback(int code, String message, String json);

    void GetProductListCallback(int code, String message, String json);

    void BuyCallback(int code, String message, String json);
}
