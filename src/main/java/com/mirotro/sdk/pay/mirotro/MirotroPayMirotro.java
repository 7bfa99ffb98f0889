/*
 * Acts as a payment channel whose purchase runs in a web page. Init stores the activity and
 * callback and reports success at once, and GetProductList reports success with empty data without
 * querying anything. Buy builds a pay URL from the SDK app id and base URL and opens
 * MirotroPayActivity with it, while Consume does nothing. Init must run before the other calls,
 * since GetProductList and the failure path of Buy report through the stored callback, and every
 * result is a JSON string from messageToJson.
 */
package com.mirotro.sdk.pay.mirotro;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.mirotro.sdk.android.MirotroLogic;
import com.mirotro.sdk.pay.base.MirotroPayChannelCallback;
import com.mirotro.sdk.pay.base.MirotroPayChannelProxy;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mirotro 渠道支付，通过网页页面完成购买
 */
public class MirotroPayMirotro implements MirotroPayChannelProxy {
    /**
     * Set by Init; read by GetProductList and doBuyResult, which throw NullPointerException if it
     * is still null.
     */
    private MirotroPayChannelCallback mCallback;
    private Activity mContext;
    private static final String TAG = "[MirotroPayMirotro]";

    @Override
    public void Init(Activity activity, String appId, MirotroPayChannelCallback callback) {
        internalInit(activity, callback);
    }

    @Override
    public void GetProductList(String pids) {
        Log.d(TAG, "GetProductList: start!");
        // The pids argument is not used; code 0 with an empty data string is sent as the result.
        mCallback.GetProductListCallback(0, "获取商品列表成功", messageToJson(0, "获取商品列表成功", ""));
    }

    @Override
    public void Buy(Activity activity, String orderId) {
        internalBuy(activity);
    }

    @Override
    public void Consume(String purchaseToken) {

    }

    private void  internalInit(Activity activity, MirotroPayChannelCallback callback){
        Log.d(TAG, "支付初始化开始");

        try {
            if (activity == null) {
                Log.e(TAG, "支付初始化 activity 为空！");
            }
            mContext = activity;
            mCallback=callback;
            // A null callback makes this call throw; the exception is caught and only logged, and
            // mCallback is left null.
            callback.InitCallback(0, "初始化成功", messageToJson(0, "初始化成功", ""));
        }
        catch (Exception e) {
            Log.e(TAG,"支付初始化错误 ：" + e.getMessage());
        }
        Log.d(TAG, "支付初始化成功！");

    }

    private void internalBuy(Activity activity) {
        Log.d(TAG, "internalBuy: ");
        try {
            if (activity == null) {
                Log.d(TAG, "internalBuy: context is null");
                activity=mContext;
            }
        }catch (Exception e){
            Log.e(TAG, "internalBuy: activity error! "+e.getLocalizedMessage());
        }
        try{
            activity=mContext;
        }catch (Exception e){
            Log.e(TAG, "internalBuy: mContext error! "+e.getLocalizedMessage());
        }

        // At this point activity holds the one stored by Init, so this branch is taken only when
        // Init received a null activity.
        if (activity == null) {
            Log.d(TAG, "internalBuy: activity is null");
            doBuyResult(-1, "请传入 Context", "");
            return;
        }
        Log.d(TAG, "internalBuy: start");
        String appId = "";
        try {
            appId = MirotroLogic.getInstance().MirotroAppId;
        }catch (Exception e){
            Log.e(TAG, "internalBuy: appId error! "+e.getLocalizedMessage());
        }
        String baseUrl = "https://pay.sdk.example";
        try {
            // If GetBaseUrl throws, the built-in default URL above stays in use; likewise appId
            // stays empty if reading it fails.
            baseUrl = MirotroLogic.getInstance().GetBaseUrl();
        }catch (Exception e){
            Log.e(TAG, "internalBuy: baseUrl error! "+e.getLocalizedMessage());
        }
        // The app id is appended unencoded, for example appId 42 gives baseUrl followed by
        // /web_sdk_pay/?appid=42.
        String buyUrl = baseUrl + "/web_sdk_pay/?appid=" + appId;
        Log.d(TAG, "Buy: url = " + buyUrl);

        // The purchase continues in MirotroPayActivity, and no BuyCallback is sent on this path.
        Intent in = new Intent(activity, MirotroPayActivity.class);
        in.putExtra("url", buyUrl);
        activity.startActivity(in);
    }

    private void doBuyResult(int code, String message, Object data) {
        String result = messageToJson(code, message, data);
        mCallback.BuyCallback(code, message, result);
    }

    private String messageToJson(int code, String message, Object data)
    {
        JSONObject jsonObject = new JSONObject();
        try
        {
            jsonObject.put("code", code);
            jsonObject.put("message", message);
            // On a JSONException the error is logged and the object built so far is still
            // returned, so the caller always gets a JSON string.
            jsonObject.put("data", data);
        }
        catch (JSONException e)
        {
            Log.e("[MirotroSDK]", "MessageToJson: " + e.getMessage());
        }
        return jsonObject.toString();
    }
}
