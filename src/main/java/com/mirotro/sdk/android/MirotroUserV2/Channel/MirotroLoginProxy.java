package com.mirotro.sdk.android.MirotroUserV2.Channel;

import android.app.Activity;
import android.content.Intent;

/**
 * A login channel. The game ships each channel class; the SDK reaches it through
 * MirotroLoginFactory.
 */
public interface MirotroLoginProxy {
    String getName();

    // -1 not started, 1 initializing, 0 ready, any other value failed.
    int getStatus();

    String getResultString();

    void Init(Activity activity, MirotroLoginConfig config, MirotroLoginListener listener);

    void Login(Activity activity);

    void Logout();

    void onCreate(Activity activity);

    void onStart(Activity activity);

    void onRestart(Activity activity);

    void onPause(Activity activity);

    void onResume(Activity activity);

    void onStop(Activity activity);

    void onDestroy(Activity activity);

    void onNewIntent(Intent intent);

    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
}
