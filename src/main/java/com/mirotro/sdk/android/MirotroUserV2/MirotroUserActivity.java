package com.mirotro.sdk.android.MirotroUserV2;

import android.os.Bundle;

import io.flutter.embedding.android.FlutterActivity;

/**
 * Shows the SDK's Flutter pages over the game; UserManager holds it while it lives, and its login
 * ends when it goes.
 */
public class MirotroUserActivity extends FlutterActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UserManager.getInstance().mMirotroUserActivity = this;
    }

    @Override
    protected void onDestroy() {
        if (UserManager.getInstance().mMirotroUserActivity == this) {
            UserManager.getInstance().mMirotroUserActivity = null;
            UserManager.getInstance().LOGIN_STATUS = 0; // a login page closed without a result
        }
        super.onDestroy();
    }
}
