/*
 * Runs the SDK end to end under Robolectric. A local resource server is started and its address
 * published as a system property, and flutterSide is installed to answer the native side's method
 * calls. Init, login and pay then run in that order, with the main looper pumped until the init
 * and login callbacks set their flags. Login needs init to have finished. The Flutter page started
 * by login is built by hand from the recorded intent, and a native login-success call is pushed
 * into the cached SDK engine. DemoChannel is the login channel class that the init reply names by
 * its class name.
 */
package com.mirotro.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.mirotro.sdk.android.FlutterManager;
import com.mirotro.sdk.android.MirotroUserV2.MirotroUserCallback;
import com.mirotro.sdk.android.MirotroUserV2.MirotroUserActivity;
import com.mirotro.sdk.android.MirotroUserV2.MirotroUserConfig;
import com.mirotro.sdk.android.MirotroUserV2.UserManager;
import com.mirotro.sdk.android.MirotroUserV2.Channel.MirotroLoginConfig;
import com.mirotro.sdk.android.MirotroUserV2.Channel.MirotroLoginListener;
import com.mirotro.sdk.android.MirotroUserV2.Channel.MirotroLoginProxy;
import com.mirotro.sdk.pay.base.MirotroPayChannelCallback;
import com.mirotro.sdk.pay.mirotro.MirotroPayActivity;
import com.mirotro.sdk.pay.mirotro.MirotroPayMirotro;
import com.mirotro.sdk.stub.ResourceVersionServer;

import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;

/**
 * A game's part, run under Robolectric: init, login, then web pay. The Flutter side is played
 * through the embedding stand-in, and the resource server stand-in has no update to offer.
 */
@RunWith(RobolectricTestRunner.class)
public class MirotroExample {
    /**
     * Set by InitCallback; the wait loop after init polls it through idle().
     */
    private boolean initDone;
    /**
     * Set by LoginCallback; the wait loop after the login-success message polls it.
     */
    private boolean loginDone;

    @Test
    public void run() throws Exception {
        // Each run backs the server with a fresh temporary directory, and its rpcUrl is published
        // before any SDK call is made.
        ResourceVersionServer server = new ResourceVersionServer(Files.createTempDirectory("packages").toFile());
        System.setProperty("mirotro.resource.server", server.rpcUrl());
        // Installed before init so that the SDK's first call to the Dart side already gets one of
        // flutterSide's replies.
        DartExecutor.setDartSide(this::flutterSide);
        // setup() takes the activity through create, start and resume; it is the game activity,
        // and Robolectric records the intents started from it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        MirotroUserConfig config = new MirotroUserConfig();
        config.MirotroAppId = "1001";
        // In MirotroLogic.GetBaseUrl, env 4 selects the os host, so the profile's default protocol
        // and privacy URLs fall under that host.
        config.env = 4;
        // Every callback prints its code and JSON, and only InitCallback and LoginCallback set the
        // flags the test waits on.
        UserManager.getInstance().init(activity, config, new MirotroUserCallback() {
            @Override public void InitCallback(int code, String json) { print("InitCallback", code, json); initDone = true; }
            @Override public void LoginCallback(int code, String json) { print("LoginCallback", code, json); loginDone = true; }
            @Override public void LogoutCallback(int code, String json) { print("LogoutCallback", code, json); }
            @Override public void GuestLogin() { UserManager.getInstance().onGuestLogin("example-imei"); }
            @Override public void GameTimeOut(int code, String json) { print("GameTimeOut", code, json); }
        });
        while (!initDone) idle();

        // Robolectric records the intent that login starts but does not launch the activity, so
        // the next line builds MirotroUserActivity from that recorded intent. Its onCreate
        // registers it with UserManager.
        UserManager.getInstance().login();
        Robolectric.buildActivity(MirotroUserActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        // The engine is looked up under the name that FlutterManager.initSDKEngine cached it with,
        // and the channel name matches FlutterManager's. The payload has the shape
        // MirotroUserModel reads (code 0, uid, token), and the reply is ignored apart from errors.
        FlutterEngineCache.getInstance().get(FlutterManager.getInstance().getSdkEngineName()).getDartExecutor()
                .sendToNative("com.mirotro.sdk/user", new MethodCall("user_notificationNativeLoginSuccess",
                        "{\"code\":0,\"uid\":\"10086\",\"token\":\"example-token\"}"), ignoreReply());
        while (!loginDone) idle();

        // Pay is set up only after login has completed, and it reuses the game's app id from the
        // user config.
        MirotroPayMirotro pay = new MirotroPayMirotro();
        pay.Init(activity, config.MirotroAppId, new MirotroPayChannelCallback() {
            @Override public void InitCallback(int code, String message, String json) { print("Pay InitCallback", code, json); }
            @Override public void GetProductListCallback(int code, String message, String json) { print("Pay GetProductListCallback", code, json); }
            @Override public void BuyCallback(int code, String message, String json) { print("Pay BuyCallback", code, json); }
        });
        // Buy starts the pay page through an intent, which is again only recorded, so the next
        // line builds the activity from it.
        pay.Buy(activity, "order-1");
        Activity payPage = Robolectric.buildActivity(MirotroPayActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        // The cast relies on the pay activity's content view holding a WebView as its first child.
        WebView page = (WebView) ((ViewGroup) payPage.findViewById(android.R.id.content)).getChildAt(0);
        // Robolectric's WebView shadow records the URL passed to loadUrl without fetching it, so
        // this prints the address the pay page asked for.
        System.out.println("Pay page loads " + shadowOf(page).getLastLoadedUrl());
        server.close();
    }

    // The Flutter module's part: the server's profile, the login page, the user's details.
    private void flutterSide(MethodCall call, MethodChannel.Result result) {
        // Only three method names get a real answer; the init reply has the profile format that
        // MirotroUserProfile parses, with one enabled channel named LOGIN_DEMO that points at
        // DemoChannel.
        switch (call.method) {
            case "user_nativeCallFlutterMethodInit":
                result.success("{\"code\":0,\"msg\":\"\",\"data\":{\"showFloatBall\":true,\"loginConfig\":[{"
                        + "\"ChannelName\":\"LOGIN_DEMO\",\"className\":\"" + DemoChannel.class.getName() + "\",\"status\":true}]}}");
                break;
            case "user_nativeCallFlutterMethodPrepareLoginView":
                result.success("{\"code\":0,\"message\":\"ready\"}");
                break;
            case "user_nativeCallFlutterMethodGetUserInfo":
                result.success("{\"nickname\":\"Player One\"}");
                break;
            // Any other method still gets success with an empty string rather than notImplemented,
            // so every SDK call that waits for a result receives one.
            default:
                result.success("");
        }
    }

    /**
     * The reply sink for sendToNative: success and notImplemented are dropped, and errors are
     * printed with code 0 standing in for the int argument.
     */
    private static MethodChannel.Result ignoreReply() {
        return new MethodChannel.Result() {
            @Override public void success(Object result) { }
            @Override public void error(String code, String message, Object details) { print("Flutter error " + code, 0, message); }
            @Override public void notImplemented() { }
        };
    }

    private static void print(String what, int code, String json) {
        System.out.println(what + ": code = " + code + ", json = " + json);
    }

    /**
     * Runs every task queued on the main looper, including HttpUtils' posted callbacks, then
     * sleeps 10 ms so work on background threads can progress before the next poll.
     */
    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(10);
    }

    /** The game's own login channel, named by the profile. */
    public static class DemoChannel implements MirotroLoginProxy {
        /**
         * Empty name and status -1 (not started) hold until Init copies them from the config.
         */
        private String name = "";
        private int status = -1;
        private MirotroLoginListener listener;

        @Override public String getName() { return name; }
        @Override public int getStatus() { return status; }
        @Override public String getResultString() { return "{\"message\":\"demo channel ready\"}"; }
        /**
         * Reports ready with code 0 synchronously, so a MirotroLoginFactory wrapping this class
         * already has status 0 when its Init returns.
         */
        @Override public void Init(Activity activity, MirotroLoginConfig config, MirotroLoginListener listener) {
            name = config.ChannelName;
            status = 0;
            this.listener = listener;
            listener.initCallback(name, 0, getResultString());
        }
        /**
         * Needs Init first, because that is what sets the listener; it answers at once with a
         * fixed openId.
         */
        @Override public void Login(Activity activity) { listener.loginCallback(name, 0, "{\"openId\":\"demo\"}"); }
        @Override public void Logout() { listener.logoutCallback(name, 0, "{}"); }
        @Override public void onCreate(Activity activity) { }
        @Override public void onStart(Activity activity) { }
        @Override public void onRestart(Activity activity) { }
        @Override public void onPause(Activity activity) { }
        @Override public void onResume(Activity activity) { }
        @Override public void onStop(Activity activity) { }
        @Override public void onDestroy(Activity activity) { }
        @Override public void onNewIntent(Intent intent) { }
        @Override public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) { }
    }
}
