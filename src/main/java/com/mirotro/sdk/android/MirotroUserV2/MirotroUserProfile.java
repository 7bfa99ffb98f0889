/*
 * Turns Flutter's init reply into the game's server settings. Every field starts at a default (no
 * float ball or bubble, an empty bubble, and protocol and privacy URLs under the SDK base URL),
 * and the reply constructor overrides only the keys present under "data". A reply that is not JSON
 * or has no "data" object keeps every default, but getOriginString still returns it. Login
 * channels are kept by ChannelName in reply order, and the bubble's seen state is stored through
 * MirotroUserTools under one key.
 */
package com.mirotro.sdk.android.MirotroUserV2;

import com.mirotro.sdk.android.MirotroLogic;
import com.mirotro.sdk.android.MirotroUserV2.Channel.MirotroLoginConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The server's settings for this game, as Flutter's init reply carries them:
 * {"code": 0, "msg": "", "data": {"showFloatBall": true, "showBubble": true, "bubbleTitle": "",
 * "bubbleLink": "", "protocolUrl": "", "privacyUrl": "", "loginConfig": [{"ChannelName": "",
 * "className": "", "status": true, "Extension1": ""}]}}
 */
public class MirotroUserProfile {
    private static final String KEY_BUBBLE_CACHE = "mirotro_bubble_cache";

    private final String mOrigin;
    private final Map<String, MirotroLoginConfig> mLoginConfigMap = new LinkedHashMap<>();
    private boolean mShowFloatBall = false;
    private boolean mShowBubble = false;
    private String mBubbleTitle = "";
    private String mBubbleLink = "";
    /**
     * Evaluated when the object is built, so the host depends on MirotroLogic's config at that
     * moment; with env 4 these point to the os host's /protocol/user and /protocol/privacy.
     */
    private String mProtocolUrl = MirotroLogic.getInstance().GetBaseUrl() + "/protocol/user";
    private String mPrivacyUrl = MirotroLogic.getInstance().GetBaseUrl() + "/protocol/privacy";

    /**
     * The defaults, before the server's settings arrive.
     */
    public MirotroUserProfile() {
        mOrigin = "";
    }

    public MirotroUserProfile(String reply) {
        mOrigin = reply;
        JSONObject data;
        try {
            data = new JSONObject(reply).optJSONObject("data");
        } catch (JSONException e) {
            data = null;
        }
        if (data == null) {
            return;
        }

        // Each optX call falls back to the field's current value, so a missing key, or a value
        // that cannot be converted to the type, keeps the default.
        mShowFloatBall = data.optBoolean("showFloatBall", mShowFloatBall);
        mShowBubble = data.optBoolean("showBubble", mShowBubble);
        mBubbleTitle = data.optString("bubbleTitle", mBubbleTitle);
        mBubbleLink = data.optString("bubbleLink", mBubbleLink);
        mProtocolUrl = data.optString("protocolUrl", mProtocolUrl);
        mPrivacyUrl = data.optString("privacyUrl", mPrivacyUrl);

        JSONArray channels = data.optJSONArray("loginConfig");
        // A missing loginConfig array is treated as empty, and entries that are not objects are
        // skipped.
        for (int i = 0; channels != null && i < channels.length(); i++) {
            JSONObject channel = channels.optJSONObject(i);
            if (channel == null) {
                continue;
            }
            MirotroLoginConfig config = new MirotroLoginConfig();
            // Missing keys give "" for the strings and false for status, so two unnamed entries
            // share the key "".
            config.ChannelName = channel.optString("ChannelName");
            config.className = channel.optString("className");
            config.status = channel.optBoolean("status");
            config.Extension1 = channel.optString("Extension1");
            // A repeated ChannelName replaces the earlier config, and the LinkedHashMap keeps the
            // position of the first entry with that name.
            mLoginConfigMap.put(config.ChannelName, config);
        }
    }

    public boolean isShowFloatBall() {
        return mShowFloatBall;
    }

    /**
     * A bubble that was clicked or closed is not shown again.
     */
    public boolean isShowBubble() {
        // Example: title "Event" and link "L" give the key "Event|L"; once that key is cached, the
        // bubble is shown again only if the title or link changes. A missing cached value never
        // equals the key.
        return mShowBubble && !bubbleKey().equals(MirotroUserTools.SPGetString(KEY_BUBBLE_CACHE));
    }

    public String getBubbleTitle() {
        return mBubbleTitle;
    }

    public String getBubbleLink() {
        return mBubbleLink;
    }

    public void cacheBubble() {
        MirotroUserTools.SPSetString(KEY_BUBBLE_CACHE, bubbleKey());
    }

    /**
     * Returns the profile's own map rather than a copy, so changes a caller makes are seen by the
     * profile.
     */
    public Map<String, MirotroLoginConfig> getLoginConfigMap() {
        return mLoginConfigMap;
    }

    public String getOriginString() {
        return mOrigin;
    }

    public String getProtocolUrl() {
        return mProtocolUrl;
    }

    public String getPrivacyUrl() {
        return mPrivacyUrl;
    }

    private String bubbleKey() {
        return mBubbleTitle + "|" + mBubbleLink;
    }
}
