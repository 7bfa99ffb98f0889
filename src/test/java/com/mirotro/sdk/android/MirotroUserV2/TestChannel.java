/*
 * Login channel that the profile names by class in loginConfig. It records every SDK call in the
 * shared static calls list and keeps the latest initialized instance in last, so tests can fire
 * its listener directly. Init stores the config and listener and reports status 0 at once; getName
 * returns the channel name from that config.
 */
package com.mirotro.sdk.android.MirotroUserV2;

import android.app.Activity;
import android.content.Intent;

import com.mirotro.sdk.android.MirotroUserV2.Channel.MirotroLoginConfig;
import com.mirotro.sdk.android.MirotroUserV2.Channel.MirotroLoginListener;
import com.mirotro.sdk.android.MirotroUserV2.Channel.MirotroLoginProxy;

import java.util.ArrayList;
import java.util.List;

/** A login channel class as a game ships it; records what the SDK calls. */
public class TestChannel implements MirotroLoginProxy {
    /**
     * Static and shared by every instance, so FakeGame's constructor clears it between tests.
     */
    public static final List<String> calls = new ArrayList<>();
    public static TestChannel last;
    public MirotroLoginListener listener;
    public MirotroLoginConfig config;

    /**
     * Throws NullPointerException until Init has set config.
     */
    @Override public String getName() { return config.ChannelName; }
    @Override public int getStatus() { return 0; }
    @Override public String getResultString() { return ""; }
    @Override public void Init(Activity activity, MirotroLoginConfig config, MirotroLoginListener listener) {
        this.config = config;
        this.listener = listener;
        last = this;
        calls.add("Init " + config.ChannelName);
        // The answer is given synchronously from inside Init, so the SDK hears that the channel is
        // ready before Init returns.
        listener.initCallback(config.ChannelName, 0, "{\"ready\":true}");
    }
    @Override public void Login(Activity activity) { calls.add("Login"); }
    @Override public void Logout() { calls.add("Logout"); }
    @Override public void onCreate(Activity activity) { calls.add("onCreate"); }
    @Override public void onStart(Activity activity) { calls.add("onStart"); }
    @Override public void onRestart(Activity activity) { calls.add("onRestart"); }
    @Override public void onPause(Activity activity) { calls.add("onPause"); }
    @Override public void onResume(Activity activity) { calls.add("onResume"); }
    @Override public void onStop(Activity activity) { calls.add("onStop"); }
    @Override public void onDestroy(Activity activity) { calls.add("onDestroy"); }
    @Override public void onNewIntent(Intent intent) { calls.add("onNewIntent"); }
    @Override public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) { calls.add("onActivityResult"); }
}
