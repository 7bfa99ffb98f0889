package com.mirotro.sdk.android.MirotroUserV2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Filled by the game before UserManager.init.
 */
public class MirotroUserConfig {
    public String MirotroAppId = "";
    public boolean ShowLog = false;
    // 4 selects the os host, any other value the default host.
    public int env = 0;
    // Set by init to the device id.
    public String distinctId = "";
    private boolean autoShowFloatBall = true;

    public boolean getAutoShowFloatBall() {
        return autoShowFloatBall;
    }

    public void setAutoShowFloatBall(boolean autoShowFloatBall) {
        this.autoShowFloatBall = autoShowFloatBall;
    }

    public String ToJsonString() {
        JSONObject json = new JSONObject();
        try {
            json.put("MirotroAppId", MirotroAppId);
            json.put("ShowLog", ShowLog);
            json.put("env", env);
            json.put("distinctId", distinctId);
            json.put("autoShowFloatBall", autoShowFloatBall);
        } catch (JSONException ignored) {
        }
        return json.toString();
    }
}
