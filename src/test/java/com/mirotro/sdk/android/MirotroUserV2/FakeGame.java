/*
 * Test harness that plays both the game and the Dart side of the SDK's method channel. The
 * constructor uses reflection to reset the SDK singletons and the float ball's static state. It
 * then registers a Dart handler that records every call and answers from replies, and starts a
 * resource version server on a fresh temp folder, publishing its URL in a system property. Tests
 * drive the SDK through init, login and toNative, then read results from events, dartCalls and
 * lastDartCall. close must run after each test so the server stops.
 */
package com.mirotro.sdk.android.MirotroUserV2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.mirotro.sdk.android.FlutterManager;
import com.mirotro.sdk.android.MirotroLogic;
import com.mirotro.sdk.android.ResourceManager;
import com.mirotro.sdk.android.floatingball.FloatingBall;
import com.mirotro.sdk.android.floatingball.FloatingBallConfig;
import com.mirotro.sdk.android.xinyoushe.XinyousheManager;
import com.mirotro.sdk.stub.ResourceVersionServer;

import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.function.BooleanSupplier;

/**
 * Plays the game (its activity and MirotroUserCallback) and the Flutter side (through the
 * embedding stand-in), against a resource version server stand-in on a fresh folder.
 */
public class FakeGame implements MirotroUserCallback, AutoCloseable {
    public static final String CHANNEL = "com.mirotro.sdk/user";
    /**
     * Each game callback appends one string that starts with its kind, such as "Init 0 {...}", so
     * await and last can find it by prefix.
     */
    public final List<String> events = new ArrayList<>();
    public final List<MethodCall> dartCalls = new ArrayList<>();
    /**
     * Keyed by Dart method name; a method with no entry is answered with null.
     */
    public final Map<String, Object> replies = new HashMap<>();
    public final File packages;
    /**
     * Holds the array that toNative's result writes into, so a test can read a reply that arrives
     * after toNative has returned.
     */
    public Object[] lastReply;
    public final MirotroUserConfig config = config();
    public final ResourceVersionServer server;
    /**
     * Robolectric's setup() creates, starts and resumes the activity, so the SDK gets a live one.
     */
    public Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    public FakeGame() throws Exception {
        // reset overwrites each singleton's fields with a new instance's values, so state such as
        // a finished init does not leak from the previous test.
        for (Object singleton : new Object[]{UserManager.getInstance(), MirotroLogic.getInstance(),
                FlutterManager.getInstance(), ResourceManager.getInstance(), XinyousheManager.getInstance()}) {
            reset(singleton);
        }
        Object ball = field(FloatingBall.class, "mFloatBall").get(null);
        // Any timers of a ball left from the previous test are cancelled first, so their tasks
        // stop before the statics below are cleared.
        for (String timer : new String[]{"mCheckLayoutTimer", "mAnimationTimer"}) {
            if (ball != null && field(FloatingBall.class, timer).get(ball) != null) {
                ((Timer) field(FloatingBall.class, timer).get(ball)).cancel();
            }
        }
        for (String name : new String[]{"mFloatBall", "IS_SHOW_BALL", "IS_SHOW_BUBBLE", "isInit"}) {
            Field f = field(FloatingBall.class, name);
            // Primitive boolean fields need false because setting null on them throws
            // IllegalArgumentException; every other field is set to null.
            f.set(null, f.getType() == boolean.class ? (Object) false : null);
        }
        field(FloatingBall.class, "direction").set(null, -1); // stops a snap that is still running
        // The pause gives such a running thread time to end before defaultInstance is cleared on
        // the next line.
        Thread.sleep(50);
        field(FloatingBallConfig.class, "defaultInstance").set(null, null);
        // Clearing the cache ensures toNative cannot find an engine left by an earlier test.
        FlutterEngineCache.getInstance().clear();
        TestChannel.calls.clear();

        // These defaults make init succeed with the float ball on and TestChannel as the only
        // channel, make login-view preparation succeed, and make user info return nickname Ann.
        replies.put("user_nativeCallFlutterMethodInit", profile(true, false, TestChannel.class.getName()));
        replies.put("user_nativeCallFlutterMethodPrepareLoginView", "{\"code\":0,\"message\":\"ok\"}");
        replies.put("user_nativeCallFlutterMethodGetUserInfo", "{\"nickname\":\"Ann\"}");
        DartExecutor.setDartSide((call, result) -> {
            dartCalls.add(call);
            result.success(replies.get(call.method));
        });
        packages = Files.createTempDirectory("packages").toFile();
        server = new ResourceVersionServer(packages);
        System.setProperty("mirotro.resource.server", server.rpcUrl());
    }

    /** An init reply whose profile enables the float ball and the bubble as asked, and these channel classes. */
    public static String profile(boolean ball, boolean bubble, String... classes) {
        StringBuilder channels = new StringBuilder();
        for (String c : classes) {
            // Each class becomes one enabled channel named LOGIN_ plus its upper-cased simple
            // name, so com.example.Missing gives LOGIN_MISSING. A comma is added only before the
            // second and later entries.
            channels.append(channels.length() > 0 ? "," : "").append("{\"ChannelName\":\"LOGIN_")
                    .append(c.substring(c.lastIndexOf('.') + 1).toUpperCase()).append("\",\"className\":\"")
                    .append(c).append("\",\"status\":true}");
        }
        // With no classes the loginConfig array stays empty, which gives a profile with no
        // channels.
        return "{\"code\":0,\"msg\":\"\",\"data\":{\"showFloatBall\":" + ball + ",\"showBubble\":" + bubble
                + ",\"bubbleTitle\":\"New event\",\"bubbleLink\":\"https://event.example/a\","
                + "\"protocolUrl\":\"https://p.example/user\",\"privacyUrl\":\"https://p.example/privacy\","
                + "\"loginConfig\":[" + channels + "]}}";
    }

    public static MirotroUserConfig config() {
        MirotroUserConfig config = new MirotroUserConfig();
        // init rejects a config without an app id, so a non-empty one is set here.
        config.MirotroAppId = "1001";
        return config;
    }

    /** Runs init as a game does and waits for its InitCallback. */
    public String init() {
        UserManager.getInstance().init(activity, config, this);
        // init's answer can arrive after init returns, so await idles the main looper until an
        // Init event appears, for at most ten seconds.
        return await("Init");
    }

    /** init, login, the login activity, and Flutter's login success. */
    public String login() {
        init();
        UserManager.getInstance().login();
        // login only starts the activity. Building it from the captured intent is what actually
        // runs it, so a page exists when the login-success notification closes it.
        Robolectric.buildActivity(MirotroUserActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        toNative("user_notificationNativeLoginSuccess", "{\"code\":0,\"uid\":\"42\",\"token\":\"t1\"}");
        return await("Login");
    }

    /** A call that the Flutter side makes; returns its reply. */
    public Object toNative(String method, Object arguments) {
        // The "no reply" marker stays if the SDK never answers. A second success turns it into
        // "twice", and error or notImplemented overwrite it with their own marker.
        Object[] reply = lastReply = new Object[]{"no reply"};
        FlutterEngineCache.getInstance().get(FlutterManager.getInstance().getSdkEngineName()).getDartExecutor()
                .sendToNative(CHANNEL, new MethodCall(method, arguments), new MethodChannel.Result() {
                    @Override public void success(Object result) { reply[0] = "no reply".equals(reply[0]) ? result : "twice"; }
                    @Override public void error(String code, String message, Object details) { reply[0] = "error " + code; }
                    @Override public void notImplemented() { reply[0] = "notImplemented"; }
                });
        // Idling runs whatever the handler posted to the main looper before the reply is read.
        idle();
        return reply[0];
    }

    public MethodCall lastDartCall(String method) {
        // Scans backwards so the newest call of that method wins; returns null if there is none.
        for (int i = dartCalls.size() - 1; i >= 0; i--) {
            if (dartCalls.get(i).method.equals(method)) return dartCalls.get(i);
        }
        return null;
    }

    /** Waits for an event of this kind ("Init 0 {...}") and returns the last one. */
    public String await(String kind) {
        waitFor(() -> last(kind) != null);
        return last(kind);
    }

    public String last(String kind) {
        for (int i = events.size() - 1; i >= 0; i--) {
            if (events.get(i).startsWith(kind)) return events.get(i);
        }
        return null;
    }

    /** The address that the latest web view dialog loads. */
    public static String lastWebUrl() {
        // Expects the latest dialog's content view to hold the WebView as its first child; if
        // there is no dialog or the child is another type, this throws.
        ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        return shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void waitFor(BooleanSupplier condition) {
        // Each round idles the main looper, checks the condition, then sleeps 10 ms so background
        // threads can progress. About 1000 rounds fit into the 10 s limit.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    /**
     * Each callback records kind, code and json separated by single spaces. This is why tests
     * strip "Init 0 " with substring(7) and "Login 0 " with substring(8).
     */
    @Override public void InitCallback(int code, String json) { events.add("Init " + code + " " + json); }
    @Override public void LoginCallback(int code, String json) { events.add("Login " + code + " " + json); }
    @Override public void LogoutCallback(int code, String json) { events.add("Logout " + code + " " + json); }
    @Override public void GuestLogin() { events.add("GuestLogin"); }
    @Override public void GameTimeOut(int code, String json) { events.add("GameTimeOut " + code + " " + json); }

    @Override
    public void close() {
        // Only the server is closed; the temp folder and the system property are left in place.
        server.close();
    }

    /**
     * Builds a new instance through the private no-arg constructor and copies its non-static,
     * non-final fields onto the singleton. Final and static fields keep their current values.
     */
    private static void reset(Object instance) throws Exception {
        Constructor<?> constructor = instance.getClass().getDeclaredConstructor();
        constructor.setAccessible(true);
        Object fresh = constructor.newInstance();
        for (Field f : instance.getClass().getDeclaredFields()) {
            if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                f.setAccessible(true);
                f.set(instance, f.get(fresh));
            }
        }
    }

    /**
     * setAccessible is what lets the private fields of FloatingBall and FloatingBallConfig be read
     * and written.
     */
    private static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
