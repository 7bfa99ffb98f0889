/*
 * Parses the version server's resource-update answer into objects with final fields. fromJson
 * parses the root, takes the optional data object and passes it to ResourceData.fromJson. That
 * method reads the version, the wait flag and the full download URL, and turns each zips entry
 * into a Zip that keeps only its size. The root's code and msg are never read; a missing data
 * object only gives a null getData().
 */
package com.mirotro.sdk.android.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The version server's answer to version.res.getResUpdate:
 * {"code": 0, "msg": "", "data": {"resVersion": 3, "needWait": false, "fullDownloadUrl": "...",
 * "zips": [{"name": "3.zip", "size": 1024}]}}
 */
public class ResourceResponse {
    private final ResourceData data;

    private ResourceResponse(ResourceData data) {
        this.data = data;
    }

    /**
     * Throws JSONException for an unparseable root or a data object that fails
     * ResourceData.fromJson. An absent data key does not throw.
     */
    public static ResourceResponse fromJson(String json) throws JSONException {
        JSONObject root = new JSONObject(json);
        JSONObject data = root.optJSONObject("data");
        return new ResourceResponse(data == null ? null : ResourceData.fromJson(data));
    }

    public ResourceData getData() {
        return data;
    }

    public static class ResourceData {
        private final int resourceVersion;
        private final boolean waiting;
        private final String fullDownloadUrl;
        /**
         * Filled only by fromJson; getZips returns this list itself, not a copy, so callers can
         * change it.
         */
        private final List<Zip> zips = new ArrayList<>();

        private ResourceData(int resourceVersion, boolean waiting, String fullDownloadUrl) {
            this.resourceVersion = resourceVersion;
            this.waiting = waiting;
            this.fullDownloadUrl = fullDownloadUrl;
        }

        static ResourceData fromJson(JSONObject json) throws JSONException {
            // resVersion is required, and getInt throws if it is missing or not numeric. needWait
            // defaults to false and fullDownloadUrl to an empty string.
            ResourceData data = new ResourceData(json.getInt("resVersion"),
                    json.optBoolean("needWait"), json.optString("fullDownloadUrl"));
            JSONArray zips = json.optJSONArray("zips");
            // Because the null check is part of the loop condition, a missing zips array just
            // leaves the list empty.
            for (int i = 0; zips != null && i < zips.length(); i++) {
                JSONObject zip = zips.getJSONObject(i);
                // Only size is kept and name is ignored: [{"name":"3.zip","size":1024}] gives one
                // Zip of size 1024. A missing size throws and fails the whole parse.
                data.zips.add(new Zip(zip.getLong("size")));
            }
            return data;
        }

        public int getResourceVersion() {
            return resourceVersion;
        }

        public boolean isWaiting() {
            return waiting;
        }

        public String getFullDownloadUrl() {
            return fullDownloadUrl;
        }

        public List<Zip> getZips() {
            return zips;
        }
    }

    public static class Zip {
        private final long size;

        Zip(long size) {
            this.size = size;
        }

        public long getSize() {
            return size;
        }
    }
}
