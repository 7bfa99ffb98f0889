/*
 * Stands between the SDK and a channel class that the game ships. Init creates the class named by
 * className through its no-argument constructor and passes Init on with a listener that records
 * status and result from initCallback before forwarding every callback unchanged. Status goes from
 * -1 (not started) to 1 (initializing), then to 0 (ready) or 2 (failed). All other calls are
 * forwarded only after creation has succeeded, and until then they do nothing.
 */
package com.mirotro.sdk.android.MirotroUserV2.Channel;

import android.app.Activity;
import android.content.Intent;

import com.mirotro.sdk.android.MirotroLog;
import com.mirotro.sdk.android.MirotroUserV2.MirotroUserTools;

/**
 * Creates the channel class that the profile names and hands every call on to it, keeping the
 * channel's status and init result.
 */
public class MirotroLoginFactory implements MirotroLoginProxy {
    /**
     * These values match the status codes described on MirotroLoginProxy.getStatus.
     */
    private static final int STATUS_NOT_STARTED = -1;
    private static final int STATUS_INITIALIZING = 1;
    private static final int STATUS_READY = 0;
    private static final int STATUS_FAILED = 2;

    private final String mClassName;
    private final String mName;
    /**
     * Used only in the failure report; callbacks from the channel pass on whatever channel name
     * the channel itself gives.
     */
    private final String mChannel;
    private MirotroLoginProxy mProxy;
    private int mStatus = STATUS_NOT_STARTED;
    private String mResult = "";

    public MirotroLoginFactory(String className, String name, String channel) {
        mClassName = className;
        mName = name;
        mChannel = channel;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public int getStatus() {
        return mStatus;
    }

    @Override
    public String getResultString() {
        return mResult;
    }

    @Override
    public void Init(Activity activity, MirotroLoginConfig config, MirotroLoginListener listener) {
        // Set before creation, so a channel that reports synchronously (as DemoChannel does) has
        // already moved the status to 0 or 2 by the time Init returns.
        mStatus = STATUS_INITIALIZING;
        try {
            // A missing class, an empty className, a non-public constructor or a constructor that
            // throws each raise a ReflectiveOperationException. A class that does not implement
            // MirotroLoginProxy raises ClassCastException.
            mProxy = (MirotroLoginProxy) Class.forName(mClassName).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            MirotroLog.logE("渠道创建失败 : " + mClassName + " " + e);
            mStatus = STATUS_FAILED;
            mResult = MirotroUserTools.GetOnlyMessageJson("channel class can't be loaded: " + mClassName);
            // Reported with code -1 and this factory's channel name; mProxy stays null, so the
            // forwarding methods below do nothing.
            listener.initCallback(mChannel, -1, mResult);
            return;
        }

        // An exception thrown by the channel's own Init is not caught here; it reaches the caller
        // and leaves the status at 1.
        mProxy.Init(activity, config, new MirotroLoginListener() {
            @Override
            public void initCallback(String channel, int code, String json) {
                // Any nonzero code counts as failure; for example, code 3 gives status 2, and the
                // channel's JSON becomes getResultString.
                mStatus = code == 0 ? STATUS_READY : STATUS_FAILED;
                mResult = json;
                listener.initCallback(channel, code, json);
            }

            @Override
            public void loginCallback(String channel, int code, String json) {
                listener.loginCallback(channel, code, json);
            }

            @Override
            public void refreshTokenCallback(String channel, int code, String json) {
                listener.refreshTokenCallback(channel, code, json);
            }

            @Override
            public void logoutCallback(String channel, int code, String json) {
                listener.logoutCallback(channel, code, json);
            }

            @Override
            public void getUserInfoCallback(String channel, int code, String json) {
                listener.getUserInfoCallback(channel, code, json);
            }

            @Override
            public void switchChannelCallback(String channel, int code, String json) {
                listener.switchChannelCallback(channel, code, json);
            }
        });
    }

    @Override
    public void Login(Activity activity) {
        // Each forwarding method checks mProxy, so calls made before a successful Init have no
        // effect.
        if (mProxy != null) mProxy.Login(activity);
    }

    @Override
    public void Logout() {
        if (mProxy != null) mProxy.Logout();
    }

    @Override
    public void onCreate(Activity activity) {
        if (mProxy != null) mProxy.onCreate(activity);
    }

    @Override
    public void onStart(Activity activity) {
        if (mProxy != null) mProxy.onStart(activity);
    }

    @Override
    public void onRestart(Activity activity) {
        if (mProxy != null) mProxy.onRestart(activity);
    }

    @Override
    public void onPause(Activity activity) {
        if (mProxy != null) mProxy.onPause(activity);
    }

    @Override
    public void onResume(Activity activity) {
        if (mProxy != null) mProxy.onResume(activity);
    }

    @Override
    public void onStop(Activity activity) {
        if (mProxy != null) mProxy.onStop(activity);
    }

    @Override
    public void onDestroy(Activity activity) {
        if (mProxy != null) mProxy.onDestroy(activity);
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (mProxy != null) mProxy.onNewIntent(intent);
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (mProxy != null) mProxy.onActivityResult(activity, requestCode, resultCode, data);
    }
}
