package com.mirotro.sdk.android;

import android.app.Activity;

import com.mirotro.sdk.android.MirotroUserV2.MirotroUserConfig;

/**
 * State shared by the SDK's parts: the current activity and the game's config.
 */
public class MirotroLogic {
    private static final String BASE_URL = "https://sdk-host.example";
    // env 4 is served by the os host, as UserManager's Apple callback address shows.
    private static final String OS_BASE_URL = "https://os.sdk-host.example";

    public MirotroUserConfig MirotroConfig;
    public String MirotroAppId = "";
    private Activity mContext;

    private static class MirotroLogicHolder {
        private static final MirotroLogic INSTANCE = new MirotroLogic();
    }

    public static MirotroLogic getInstance() {
        return MirotroLogicHolder.INSTANCE;
    }

    private MirotroLogic() {
    }

    public void setContext(Activity activity) {
        mContext = activity;
    }

    public Activity getContext() {
        return mContext;
    }

    public String GetBaseUrl() {
        return MirotroConfig != null && MirotroConfig.env == 4 ? OS_BASE_URL : BASE_URL;
    }
}
