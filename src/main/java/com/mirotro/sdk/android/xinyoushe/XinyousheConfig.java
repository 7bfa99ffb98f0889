package com.mirotro.sdk.android.xinyoushe;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user center's settings, read from the game's config JSON (MirotroUserConfig.ToJsonString).
 */
public class XinyousheConfig {
    final String appId;

    public XinyousheConfig(String config) {
        String id = "";
        try {
            id = new JSONObject(config).optString("MirotroAppId");
        } catch (JSONException ignored) {
        }
        appId = id;
    }
}
