/*
 * Tests the floating ball and its bubble over a FakeGame activity under Robolectric, on the 1024
 * by 768 dp screen set by the Config qualifiers. Tests log in, find the ball and bubble among the
 * windows of the activity's WindowManager, and drive them with synthetic MotionEvents. They then
 * check window positions, started intents and the opened web URL. Every lookup goes through settle
 * first, because adding and edge snapping happen on delays. relogin goes through logout and a
 * scripted login success to show the ball again.
 */
package com.mirotro.sdk.android.floatingball;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirotro.sdk.android.MirotroUserV2.FakeGame;
import com.mirotro.sdk.android.MirotroUserV2.UserManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp")
public class FloatingBallTest {
    private final FakeGame game = new FakeGame();

    public FloatingBallTest() throws Exception {
    }

    @After
    public void tearDown() {
        game.close();
    }

    @Test
    public void afterLoginTheBallShowsOverTheGameAtTheConfiguredPosition() {
        // The default config is set before login, so the ball appears at x 300, y 200; with auto
        // stick off, it is not moved to an edge.
        FloatingBallConfig.setDefault(new FloatingBallConfig().setInitialPosition(300, 200).setAutoStickToEdge(false));
        game.login();
        View ball = ball(game.activity);
        assertNotNull(ball);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) ball.getLayoutParams();
        assertEquals(300, params.x);
        assertEquals(200, params.y);
        // The ball's window must hang under the game activity's window token.
        assertEquals(game.activity.getWindow().getDecorView().getWindowToken(), ball.getApplicationWindowToken());
        assertEquals(game.activity.getResources().getIdentifier("mirotro_float_ball", "drawable", game.activity.getPackageName()),
                shadowOf(((ImageView) ball.findViewById(id("amoeba_float_ball"))).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void withAutoShowOffTheGameShowsTheBall() {
        // With auto show off, login adds no ball until showFloatBallFromClient is called.
        game.config.setAutoShowFloatBall(false);
        game.login();
        assertNull(ball(game.activity));
        UserManager.getInstance().showFloatBallFromClient();
        assertNotNull(ball(game.activity));
    }

    @Test
    public void aProfileWithoutTheBallShowsNothing() {
        // With this init reply, neither the ball nor the bubble appears, even when the client asks
        // for the ball.
        game.replies.put("user_nativeCallFlutterMethodInit", FakeGame.profile(false, true));
        game.login();
        UserManager.getInstance().showFloatBallFromClient();
        assertNull(ball(game.activity));
        assertNull(bubble());
    }

    @Test
    public void aTappedBubbleOpensItsLinkAndIsNotShownAgain() {
        // With this reply, the bubble shows "New event" and links to the URL checked below.
        game.replies.put("user_nativeCallFlutterMethodInit", FakeGame.profile(true, true));
        game.login();
        View bubble = bubble();
        assertEquals("New event", ((TextView) bubble.findViewById(id("mirotro_bubble_text"))).getText().toString());
        assertEquals(View.VISIBLE, bubble.getVisibility());

        // A release at the bubble's centre is a tap on its body: it opens the link with
        // ACTION_VIEW and hides the bubble, which stays hidden after relogin.
        tap(bubble, bubble.getWidth() / 2, bubble.getHeight() / 2);
        Intent link = shadowOf(game.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("https://event.example/a", link.getDataString());
        assertNull(bubble());

        relogin();
        assertNull(bubble());
    }

    @Test
    public void aClosedBubbleIsNotShownAgain() {
        game.replies.put("user_nativeCallFlutterMethodInit", FakeGame.profile(true, true));
        game.login();
        View bubble = bubble();
        // Ten pixels in from the top right corner hits the close area, which hides the bubble
        // without starting any activity.
        tap(bubble, bubble.getWidth() - 10, 10);
        assertNull(shadowOf(game.activity).getNextStartedActivity());
        assertNull(bubble());
        relogin();
        assertNull(bubble());
    }

    @Test
    public void aTapOpensTheUserCenterForTheUser() {
        game.login();
        View ball = ball(game.activity);
        // A down and an up at the same point with no delay count as a tap, which opens the user
        // center with the app id and the logged-in uid and token.
        long down = SystemClock.uptimeMillis();
        ball.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 30, 500, 0));
        ball.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, 30, 500, 0));
        assertEquals("https://sdk-host.example/user_center/?appid=1001&uid=42&token=t1", FakeGame.lastWebUrl());
    }

    @Test
    public void aDraggedBallSticksToTheNearestEdge() throws Exception {
        FloatingBallConfig.setDefault(new FloatingBallConfig().setAutoHide(false)); // stays at the edge
        game.login();
        View ball = ball(game.activity);
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) ball.getLayoutParams();
        // Dropped at x 900 on a 1024 wide screen, the ball is nearer the right edge, so x snaps to
        // 1024 minus its width. y centres it on the drop point: 300 minus half its width.
        drag(ball, 900, 300);
        FakeGame.waitFor(() -> params.x == 1024 - ball.getWidth());
        assertEquals(300 - ball.getWidth() / 2, params.y);

        // Half the width plus 5 puts the ball's left side 5 px from the edge, so x snaps to 0; the
        // next drag does the same near the top edge for y.
        drag(ball, ball.getWidth() / 2 + 5, 300); // within 10 px of the edge
        FakeGame.waitFor(() -> params.x == 0);
        drag(ball, 512, ball.getWidth() / 2 + 5);
        FakeGame.waitFor(() -> params.y == 0);
    }

    @Test
    public void aHiddenBubbleShowsAgainAndABubbleShownWithoutTheBallComesWithIt() {
        game.replies.put("user_nativeCallFlutterMethodInit", FakeGame.profile(true, true));
        game.login();
        // The tap hides the bubble, then BubbleHide and BubbleShow bring it back with the new
        // text.
        tap(bubble(), bubble().getWidth() / 2, bubble().getHeight() / 2);
        FloatingBall.getInstance().BubbleHide();
        FloatingBall.getInstance().BubbleShow("Again");
        assertEquals("Again", ((TextView) bubble().findViewById(id("mirotro_bubble_text"))).getText().toString());

        // After logout there is no ball, so BubbleShow keeps the text without showing anything;
        // the bubble appears with "Later" once relogin shows the ball.
        game.toNative("user_notificationNativeLogout", "");
        FloatingBall.getInstance().BubbleShow("Later");
        assertNull(bubble());
        relogin();
        assertEquals("Later", ((TextView) bubble().findViewById(id("mirotro_bubble_text"))).getText().toString());
    }

    @Test
    public void aBallClosedBeforeItsWindowsAreAddedLeavesNoWindowAndShowsAgain() {
        // Logging out before settle means the close runs before the windows are added, and neither
        // window may turn up later.
        game.login(); // the windows are added 500 ms after show
        game.toNative("user_notificationNativeLogout", "");
        assertNull(ball(game.activity));
        assertNull(window(game.activity, "mirotro_bubble_text"));

        // A later show must still work, and the next logout must remove the bubble window as well.
        relogin();
        assertNotNull(ball(game.activity));
        game.toNative("user_notificationNativeLogout", "");
        assertNull(window(game.activity, "mirotro_bubble_text"));
    }

    @Test
    public void aBallDroppedOnTheCloseAreaStaysClosed() throws Exception {
        game.login();
        // Dropped at the centre low down, y 700 of 768, the ball is removed and stays gone when
        // another activity starts.
        drag(ball(game.activity), 512, 700);
        assertNull(ball(game.activity));

        Activity next = Robolectric.buildActivity(Activity.class).setup().get();
        UserManager.getInstance().onStart(next);
        settle();
        assertNull(ball(next));
    }

    @Test
    public void theBallMovesToTheStartedActivityAndGoesOnDestroyAndLogout() {
        game.login();
        assertNotNull(ball(game.activity));
        // Starting another activity moves the ball under its window token. Destroying that
        // activity removes the ball, and starting the game activity again brings it back until
        // logout.
        Activity next = Robolectric.buildActivity(Activity.class).setup().get();
        UserManager.getInstance().onStart(next);
        View ball = ball(next);
        assertEquals(next.getWindow().getDecorView().getWindowToken(), ball.getApplicationWindowToken());

        UserManager.getInstance().onDestroy(next);
        assertNull(ball(next));

        UserManager.getInstance().onStart(game.activity);
        settle();
        assertNotNull(ball(game.activity));
        game.toNative("user_notificationNativeLogout", "");
        assertNull(ball(game.activity));
    }

    /**
     * Clears recorded events so await sees only the new Login, and replies with a success for uid
     * 42, then settles so the ball's windows exist.
     */
    private void relogin() {
        game.toNative("user_notificationNativeLogout", "");
        game.events.clear();
        UserManager.getInstance().login();
        game.toNative("user_notificationNativeLoginSuccess", "{\"code\":0,\"uid\":\"42\",\"token\":\"t1\"}");
        game.await("Login");
        settle();
    }

    /**
     * Presses at (30, 500), moves to (x, y), waits and releases there, so the release counts as a
     * drag; all events share one down time.
     */
    private static void drag(View ball, float x, float y) throws InterruptedException {
        long down = SystemClock.uptimeMillis();
        ball.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 30, 500, 0));
        ball.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_MOVE, x, y, 0));
        Thread.sleep(200); // a release within 150 ms is a tap
        ball.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_UP, x, y, 0));
        FakeGame.idle();
    }

    /** A release at (dx, dy) from the bubble's top left; for a ball on the left, the top right corner closes it. */
    private static void tap(View bubble, int dx, int dy) {
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) bubble.getLayoutParams();
        long now = SystemClock.uptimeMillis();
        // Only an UP is sent, at the window's params.x and params.y plus the offset, so the point
        // is given in screen terms rather than relative to the view.
        bubble.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, params.x + dx, params.y + dy, 0));
        FakeGame.idle();
    }

    private View ball(Activity activity) {
        return window(activity, "amoeba_float_ball");
    }

    private View bubble() {
        // A hidden bubble is returned as null, so tests treat it like a missing one.
        View bubble = window(game.activity, "mirotro_bubble_text");
        return bubble != null && bubble.getVisibility() == View.VISIBLE ? bubble : null;
    }

    /**
     * Settles, then returns the first top-level view in the activity's WindowManager that holds a
     * view with that id name, or null.
     */
    private View window(Activity activity, String viewId) {
        settle();
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews()) {
            if (view.findViewById(id(viewId)) != null) return view;
        }
        return null;
    }

    /**
     * Ids are looked up by name in the game activity's package, so the same lookup serves any
     * activity.
     */
    private int id(String name) {
        return game.activity.getResources().getIdentifier(name, "id", game.activity.getPackageName());
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The ball's windows are added 500 ms after show, then it snaps to an edge on a timer thread. */
    private static void settle() {
        // Looper time covers the delayed window add, the real sleep lets the timer thread move the
        // ball, and the final idle runs what it posted.
        idleFor(600);
        try {
            Thread.sleep(250);
        } catch (InterruptedException e) {
            // Rethrown as an AssertionError so callers need no throws clause.
            throw new AssertionError(e);
        }
        FakeGame.idle();
    }
}
