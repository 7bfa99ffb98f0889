package com.mirotro.sdk.android.MirotroUserV2;

/**
 * Implemented by the game: the SDK's answers to init, login and logout, and its requests.
 */
public interface MirotroUserCallback {
    void InitCallback(int code, String json);

    void LoginCallback(int code, String json);

    void LogoutCallback(int code, String json);

    // Flutter asks for a guest login; the game answers with UserManager.onGuestLogin(imei).
    void GuestLogin();

    void GameTimeOut(int code, String json);
}
