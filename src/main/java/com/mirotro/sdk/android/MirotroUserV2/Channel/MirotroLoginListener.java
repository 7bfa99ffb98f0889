/*
 * Callbacks a login channel uses to report each operation, each with the channel name, a result
 * code and a JSON payload; for initCallback, MirotroLoginFactory counts 0 as ready and any other
 * code as failed.
 */
package com.mirotro.sdk.android.MirotroUserV2.Channel;

public interface MirotroLoginListener {
    void initCallback(String channel, int code, String json);

    void loginCallback(String channel, int code, String json);

    void refreshTokenCallback(String channel, int code, String json);

    void logoutCallback(String channel, int code, String json);

    void getUserInfoCallback(String channel, int code, String json);

    void switchChannelCallback(String channel, int code, String json);
}
