/*
 * Static helpers around one shared SharedPreferences handle, plus a small JSON message builder.
 * InitSharedPreferences must run before any SP call, GetDeviceUUID or dataStorage, because they
 * all read the static sp field and would throw NullPointerException while it is null.
 * GetDeviceUUID and dataStorage both go through SPGetString and SPSetString, so they share one
 * preferences file and one key space.
 */
package com.mirotro.sdk.android.MirotroUserV2;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class MirotroUserTools {
    private static final String KEY_DEVICE_UUID = "mirotro_device_uuid";
    /**
     * Set only by InitSharedPreferences; a later call with another file name replaces it for every
     * caller.
     */
    private static SharedPreferences sp;

    public static void InitSharedPreferences(Activity activity, String name) {
        sp = activity.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static void SPSetString(String key, String value) {
        // apply() writes to disk in the background but updates the in-memory map at once, so an
        // immediate SPGetString sees the new value.
        sp.edit().putString(key, value).apply();
    }

    public static String SPGetString(String key) {
        return sp.getString(key, "");
    }

    public static String GetOnlyMessageJson(String msg) {
        JSONObject json = new JSONObject();
        try {
            // put with a String value does not throw here, so the catch only meets the checked
            // signature; a null msg leaves the object empty and the result is {}.
            json.put("message", msg);
        } catch (JSONException ignored) {
        }
        return json.toString();
    }

    /**
     * Made once, then kept in SharedPreferences.
     */
    public static String GetDeviceUUID() {
        String uuid = SPGetString(KEY_DEVICE_UUID);
        // A stored empty value counts as absent, so a new random UUID is made and saved over it.
        if (uuid.isEmpty()) {
            uuid = UUID.randomUUID().toString();
            SPSetString(KEY_DEVICE_UUID, uuid);
        }
        return uuid;
    }

    /**
     * The Flutter side's key/value store: {"key": k, "value": v} stores v, {"key": k} reads it.
     * Answers with the value ("" when unset or when the request isn't JSON).
     */
    public static String dataStorage(String request) {
        try {
            JSONObject json = new JSONObject(request);
            String key = json.getString("key");
            // The write comes before the read, so a set request answers with the value just
            // stored: {"key":"k","value":"v1"} returns v1.
            if (json.has("value")) {
                SPSetString(key, json.getString("value"));
            }
            return SPGetString(key);
        } catch (JSONException | NullPointerException e) {
            return "";
        }
    }
}
