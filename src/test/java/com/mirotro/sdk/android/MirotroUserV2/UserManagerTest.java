/*
 * Robolectric tests of UserManager as the game and the Flutter side see it, each test on a fresh
 * FakeGame. Tests start the SDK through init or login and play Flutter notifications through
 * toNative. They then check the game's recorded callbacks, the calls sent to Dart and the calls
 * that reached TestChannel. UserManager is a singleton, so user is the same instance that
 * FakeGame's constructor has just reset; tearDown closes the resource server.
 */
package com.mirotro.sdk.android.MirotroUserV2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.mirotro.sdk.android.MirotroLogic;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UserManagerTest {
    /**
     * Field initializers run before the constructor body, so every test gets a fresh FakeGame;
     * this is why the constructor declares throws Exception.
     */
    private final FakeGame game = new FakeGame();
    private final UserManager user = UserManager.getInstance();

    public UserManagerTest() throws Exception {
    }

    @After
    public void tearDown() {
        game.close();
    }

    @Test
    public void initAsksFlutterAndInitializesEachEnabledChannel() throws Exception {
        // A second class that cannot be found shows that a missing channel does not fail the whole
        // init.
        game.replies.put("user_nativeCallFlutterMethodInit",
                FakeGame.profile(true, false, TestChannel.class.getName(), "com.example.Missing"));

        String init = game.init();

        assertTrue(init, init.startsWith("Init 0 "));
        // substring(7) drops the "Init 0 " prefix and leaves the JSON payload.
        JSONObject data = new JSONObject(init.substring(7)).getJSONObject("data");
        assertEquals(0, data.getJSONObject("LOGIN_TESTCHANNEL").getInt("status"));
        // The missing class gets status 2, while TestChannel gets the 0 it reports from its Init.
        assertEquals(2, data.getJSONObject("LOGIN_MISSING").getInt("status"));
        JSONObject sent = new JSONObject((String) game.lastDartCall("user_nativeCallFlutterMethodInit").arguments);
        assertEquals("1001", sent.getString("MirotroAppId"));
        // 36 is the length of a UUID string such as GetDeviceUUID makes.
        assertEquals(36, sent.getString("distinctId").length());
        assertEquals("LOGIN_TESTCHANNEL", game.lastDartCall("user_nativeCallFlutterMethodChannelInit").arguments);
    }

    @Test
    public void initRejectsBadArgumentsAndRepeatsAndReportsServerErrors() {
        // A null activity and an empty app id are each rejected at once with code -1.
        user.init(null, FakeGame.config(), game);
        MirotroUserConfig noAppId = FakeGame.config();
        noAppId.MirotroAppId = "";
        user.init(game.activity, noAppId, game);
        assertEquals(Arrays.asList("Init -1 {\"message\":\"Activity is null!\"}",
                "Init -1 {\"message\":\"config or mirotro appId is null!\"}"), game.events);

        game.replies.put("user_nativeCallFlutterMethodInit", "{\"code\":5,\"msg\":\"bad app\"}");
        user.init(game.activity, FakeGame.config(), game);
        // The second init, made while the first is still pending, answers code 1 at once. The
        // server's code 5 then comes back as code 7, carrying serverCode and msg.
        user.init(game.activity, FakeGame.config(), game);
        assertTrue(game.last("Init"), game.last("Init").startsWith("Init 1 "));
        assertEquals("Init 7 {\"serverCode\":5,\"message\":\"bad app\"}", waitForNew("Init"));

        // A reply that is not JSON gives code 6.
        game.replies.put("user_nativeCallFlutterMethodInit", "not json");
        user.init(game.activity, FakeGame.config(), game);
        assertTrue(waitForNew("Init").startsWith("Init 6 "));

        // A valid profile without channels still succeeds, and a further init then reports code 0
        // with a fixed message.
        game.replies.put("user_nativeCallFlutterMethodInit", FakeGame.profile(false, false));
        user.init(game.activity, FakeGame.config(), game);
        assertTrue(waitForNew("Init").startsWith("Init 0 "));
        user.init(game.activity, FakeGame.config(), game);
        assertEquals("Init 0 {\"message\":\"已经初始化！\"}", game.last("Init"));
    }

    @Test
    public void loginShowsTheFlutterActivityAndReportsTheUser() throws Exception {
        // Login after a failed init reports code -1; the second init with a good profile makes
        // login work.
        game.replies.put("user_nativeCallFlutterMethodInit", "{\"code\":5,\"msg\":\"bad app\"}");
        game.init();
        user.login();
        assertTrue(game.await("Login").startsWith("Login -1 "));
        game.replies.put("user_nativeCallFlutterMethodInit", FakeGame.profile(true, false));
        game.events.clear();
        game.init();

        user.login();
        // The extras name the transparent background mode and the cached engine id that the
        // Flutter activity attaches to.
        Intent intent = shadowOf(game.activity).getNextStartedActivity();
        assertEquals(MirotroUserActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("transparent", intent.getStringExtra("background_mode"));
        assertEquals("mirotro_sdk_engine", intent.getStringExtra("cached_engine_id"));
        MirotroUserActivity page = Robolectric.buildActivity(MirotroUserActivity.class, intent).setup().get();
        // Creating the page registers it in mMirotroUserActivity, and the login-success
        // notification then finishes it.
        assertEquals(page, user.mMirotroUserActivity);

        game.toNative("user_notificationNativeLoginSuccess", "{\"code\":0,\"uid\":\"42\",\"token\":\"t1\"}");

        assertTrue(page.isFinishing());
        // substring(8) strips "Login 0 "; channelInfo is empty for a login made without a channel.
        JSONObject info = new JSONObject(game.await("Login").substring(8));
        assertEquals("42", info.getString("uid"));
        assertEquals("", info.getString("channelInfo"));
        // User info comes from the GetUserInfo reply set in FakeGame, so the nickname is Ann.
        assertEquals("Ann", new JSONObject(user.getUserInfo().toInfo()).getString("nickname"));

        // A non-zero PrepareLoginView code makes login report code 1 with just the message.
        game.replies.put("user_nativeCallFlutterMethodPrepareLoginView", "{\"code\":3,\"message\":\"busy\"}");
        user.login();
        assertEquals("Login 1 busy", game.last("Login"));
    }

    @Test
    public void logoutClearsTheUserAndLogsChannelsOut() {
        game.login();
        user.logout();
        assertNotNull(game.lastDartCall("user_nativeCallFlutterMethodLogout"));

        // The logout notification clears the user, so a later bindAccount sends nothing to Dart.
        game.toNative("user_notificationNativeLogout", "");
        assertEquals("Logout 0 {\"message\":\"success\"}", game.await("Logout"));
        int calls = game.dartCalls.size();
        user.bindAccount();
        assertEquals("no user, no bind", calls, game.dartCalls.size());

        // The channel-logout notification reaches TestChannel.Logout.
        game.toNative("user_notificationNativeLogoutChannel", "");
        assertEquals("Logout", last(TestChannel.calls));
    }

    @Test
    public void guestLoginAnswersFlutterOnce() {
        game.init();
        // Guest login leaves the Flutter call unanswered until the game calls onGuestLogin;
        // lastReply keeps that pending array.
        assertEquals("no reply", game.toNative("user_notificationNativeYoukeLogin", ""));
        assertEquals("GuestLogin", game.last("GuestLogin"));
        Object[] pending = game.lastReply;

        // Only the first answer counts: if the second were sent too, FakeGame would have turned
        // the reply into "twice".
        user.onGuestLogin("imei-1");
        user.onGuestLogin("imei-2");
        assertEquals("imei-1", pending[0]);
    }

    @Test
    public void channelLoginReportsToFlutterAndIsRemembered() throws Exception {
        game.init();
        // An unknown channel name is answered with code 1 and login_failed.
        assertEquals("{\"code\":1,\"message\":\"login_failed\"}",
                game.toNative("user_notificationNativeChannelLogin", "{\"channel\":\"LOGIN_NONE\"}"));

        assertEquals("{\"code\":0,\"message\":\"success\"}",
                game.toNative("user_notificationNativeChannelLogin", "{\"channel\":\"LOGIN_TESTCHANNEL\"}"));
        assertEquals("Login", last(TestChannel.calls));
        // Firing TestChannel's listener plays the channel's own login result, which the SDK passes
        // to Dart as ChannelLoginResult.
        TestChannel.last.listener.loginCallback("LOGIN_TESTCHANNEL", 0, "{\"openId\":\"o1\"}");

        JSONObject result = new JSONObject((String) game.lastDartCall("user_nativeCallFlutterMethodChannelLoginResult").arguments);
        assertEquals("LOGIN_TESTCHANNEL", result.getString("channel"));
        assertEquals("{\"openId\":\"o1\"}", result.getString("content"));
        assertEquals("LOGIN_TESTCHANNEL", user.GetCurrentLoginChannel());

        // A second FakeGame resets the singletons but not the stored preferences, so the chosen
        // channel is still known after the restart.
        try (FakeGame restarted = new FakeGame()) {
            restarted.init();
            assertEquals("LOGIN_TESTCHANNEL", UserManager.getInstance().GetCurrentLoginChannel());
        }
    }

    @Test
    public void bindLoginGoesToTheBindResultAndLogsTheChannelOut() throws Exception {
        game.login();
        user.bindAccount();
        assertNotNull(game.lastDartCall("user_nativeCallFlutterMethodShowBindView"));
        assertEquals(MirotroUserActivity.class.getName(),
                shadowOf(game.activity).getNextStartedActivity().getComponent().getClassName());

        // Bind login takes a bare channel name, not JSON; an unknown name gets code -1.
        assertEquals("{\"code\":-1,\"message\":\"登录渠道不存在！\"}",
                game.toNative("user_notificationNativeBindLogin", "LOGIN_NONE"));
        assertEquals("{\"code\":0,\"message\":\"success\"}",
                game.toNative("user_notificationNativeBindLogin", "LOGIN_TESTCHANNEL"));
        TestChannel.last.listener.loginCallback("LOGIN_TESTCHANNEL", 0, "{\"openId\":\"o2\"}");
        // Idling runs posted work before the checks that the result went to BindLoginResult rather
        // than ChannelLoginResult and that the channel was logged out.
        FakeGame.idle();

        JSONObject result = new JSONObject((String) game.lastDartCall("user_nativeCallFlutterMethodBindLoginResult").arguments);
        assertEquals("{\"openId\":\"o2\"}", result.getString("content"));
        assertNull(game.lastDartCall("user_nativeCallFlutterMethodChannelLoginResult"));
        assertEquals("Logout", last(TestChannel.calls));
    }

    @Test
    public void otherNotificationsReachTheGame() throws Exception {
        game.login();
        List<String> stats = new ArrayList<>();
        // Listeners are registered after login. The second statistics call lacks its event field
        // and adds nothing, as the expected list shows.
        user.setStatisticsCallback((type, view, event) -> stats.add(type + "/" + view + "/" + event));
        user.setSelectGameListener(() -> stats.add("select"));

        game.toNative("user_notificationNativeUpdateUserInfo", "{\"nickname\":\"Bo\"}");
        assertEquals("Bo", new JSONObject(user.getUserInfo().toInfo()).getString("nickname"));

        game.toNative("user_notificationNativeStatistics", "{\"eventType\":\"click\",\"view\":\"login\",\"event\":\"ok\"}");
        game.toNative("user_notificationNativeStatistics", "{\"eventType\":\"click\",\"view\":\"login\"}");
        game.toNative("user_notificationNativeLoginSelectGame", "");
        assertEquals(Arrays.asList("click/login/ok", "select"), stats);

        // A write answers with the stored value, and a later read by key alone returns it.
        assertEquals("v1", game.toNative("user_notificationNativeDataStorage", "{\"key\":\"k\",\"value\":\"v1\"}"));
        assertEquals("v1", game.toNative("user_notificationNativeDataStorage", "{\"key\":\"k\"}"));

        // OpenUrl shows the address in a web view dialog, while OpenUrlWithOther hands it to
        // another app through ACTION_VIEW.
        game.toNative("user_notificationNativeOpenUrl", "{\"url\":\"https://help.example/faq\"}");
        assertEquals("https://help.example/faq", FakeGame.lastWebUrl());

        game.toNative("user_notificationNativeOpenUrlWithOther", "https://store.example/app");
        Intent view = shadowOf(game.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://store.example/app", view.getDataString());

        // A page built without the login intent still registers, so the close notification
        // finishes it.
        MirotroUserActivity page = Robolectric.buildActivity(MirotroUserActivity.class).setup().get();
        game.toNative("user_notificationNativeClose", "");
        assertTrue(page.isFinishing());

        game.toNative("user_notificationNativeGameTimeOut", "{\"left\":0}");
        assertEquals("GameTimeOut 0 {\"left\":0}", game.last("GameTimeOut"));
    }

    @Test
    public void agreementsComeFromTheProfile() {
        // Before init the user agreement falls back to the base URL plus /protocol/user; after
        // init it comes from the profile's protocolUrl.
        assertEquals(MirotroLogic.getInstance().GetBaseUrl() + "/protocol/user", user.GetUserAgreement());
        // InitSP must run before HasAgreement, which starts false on this test's fresh
        // preferences.
        user.InitSP(game.activity);
        assertFalse(user.HasAgreement());
        user.SetAgreement();
        assertTrue(user.HasAgreement());

        game.init();
        assertEquals("https://p.example/user", user.GetUserAgreement());
        assertEquals("https://p.example/privacy", user.GetPrivacyAgreement());
    }

    @Test
    public void lifecycleReachesChannelsOnlyAfterInit() {
        Activity other = Robolectric.buildActivity(Activity.class).setup().get();
        // Lifecycle calls before init reach no channel. Clearing calls after init removes Init's
        // entry, so only the nine calls made after init remain.
        user.onCreate(other);
        user.onResume(other);
        game.init();
        TestChannel.calls.clear();

        user.onCreate(other);
        user.onStart(other);
        user.onRestart(other);
        user.onResume(other);
        user.onPause(other);
        user.onStop(other);
        user.onDestroy(other);
        user.onNewIntent(new Intent());
        user.onActivityResult(other, 1, 2, null);

        assertEquals(Arrays.asList("onCreate", "onStart", "onRestart", "onResume", "onPause", "onStop",
                "onDestroy", "onNewIntent", "onActivityResult"), TestChannel.calls);
        // The lifecycle calls also make the given activity the SDK's current context.
        assertEquals(other, MirotroLogic.getInstance().getContext());
    }

    /**
     * Counts the events first, so it waits for any new event and then returns the newest one of
     * that kind; an older event of the same kind would otherwise match at once.
     */
    private String waitForNew(String kind) {
        int before = game.events.size();
        FakeGame.waitFor(() -> game.events.size() > before);
        return game.last(kind);
    }

    private static String last(List<String> list) {
        return list.get(list.size() - 1);
    }
}
