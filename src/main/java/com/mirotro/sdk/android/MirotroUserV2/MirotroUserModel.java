package com.mirotro.sdk.android.MirotroUserV2;

import com.mirotro.sdk.android.MirotroLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Map;

/**
 * The logged-in user, built from the JSON that Flutter sends with its login success
 * ({"code": 0, "uid": ..., "token": ..., ...}).
 */
public class MirotroUserModel {
    private final JSONObject mInfo;
    private String mChannelInfo = "";

    public MirotroUserModel(String info) {
        JSONObject json = parse(info);
        mInfo = json != null ? json : new JSONObject();
    }

    public int getCode() {
        return mInfo.optInt("code", -1);
    }

    public void setChannelInfo(String channelInfo) {
        mChannelInfo = channelInfo == null ? "" : channelInfo;
    }

    /**
     * What the game's LoginCallback gets: the user info with the channel's own login info.
     */
    public String getCallbackInfo() {
        try {
            JSONObject json = new JSONObject(mInfo.toString());
            json.put("channelInfo", mChannelInfo);
            return json.toString();
        } catch (JSONException e) {
            return mInfo.toString();
        }
    }

    /**
     * Merges newer fields, given as a JSON string or as a map.
     */
    public void updateUserInfo(Object info) {
        JSONObject newer = info instanceof Map ? new JSONObject((Map<?, ?>) info) : parse(String.valueOf(info));
        if (newer == null) {
            return;
        }
        Iterator<String> keys = newer.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                mInfo.put(key, newer.get(key));
            } catch (JSONException ignored) {
            }
        }
    }

    public String toInfo() {
        return mInfo.toString();
    }

    private static JSONObject parse(String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException | NullPointerException e) {
            MirotroLog.logE("用户数据不是 json : " + json);
            return null;
        }
    }
}
