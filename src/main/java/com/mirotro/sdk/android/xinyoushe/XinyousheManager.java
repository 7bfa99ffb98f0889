/*
 * Keeps the user-center config and the current login in a singleton, and opens the user-center
 * page in the SDK web view once both are present. init and XinyousheLogin only store their
 * argument. XinyousheShow needs both of them and a non-empty uid before it builds the page URL
 * from the SDK base URL plus the app id, uid and token.
 */
package com.mirotro.sdk.android.xinyoushe;

import android.net.Uri;

import com.mirotro.sdk.android.MirotroLog;
import com.mirotro.sdk.android.MirotroLogic;
import com.mirotro.sdk.android.MirotroTools;

/**
 * The user center that the float ball opens, for the logged-in user, in the SDK's web view.
 */
public class XinyousheManager {
    private XinyousheConfig mConfig;
    private XinyousheLoginInfo mLoginInfo;

    /**
     * Holder idiom: INSTANCE is created when getInstance first touches this class, and class
     * initialization runs only once, so only one instance is made.
     */
    private static class XinyousheManagerHolder {
        private static final XinyousheManager INSTANCE = new XinyousheManager();
    }

    public static XinyousheManager getInstance() {
        return XinyousheManagerHolder.INSTANCE;
    }

    private XinyousheManager() {
    }

    public void init(XinyousheConfig config) {
        mConfig = config;
    }

    public void XinyousheLogin(XinyousheLoginInfo info) {
        mLoginInfo = info;
    }

    public void XinyousheShow() {
        // An empty uid counts as not logged in; XinyousheLoginInfo gives exactly that for
        // unparseable info.
        if (mConfig == null || mLoginInfo == null || mLoginInfo.uid.isEmpty()) {
            MirotroLog.logE("用户中心未初始化或用户未登录");
            return;
        }

        String url = Uri.parse(MirotroLogic.getInstance().GetBaseUrl() + "/user_center/").buildUpon()
                .appendQueryParameter("appid", mConfig.appId)
                .appendQueryParameter("uid", mLoginInfo.uid)
                .appendQueryParameter("token", mLoginInfo.token)
                .build().toString();
        MirotroTools.openUrlWithWebView(MirotroLogic.getInstance().getContext(), url);
    }
}
