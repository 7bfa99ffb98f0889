/*
 * Shows a draggable floating ball over the current activity as attached windows, together with a
 * close zone along the bottom and a tip bubble beside the ball. Init inflates the three views once
 * and builds their window params, ActivityOnCreate rebinds them to a new activity, and show()
 * schedules GetTokenRunnable, which adds the windows once the activity has a window token.
 * Dragging moves the ball and lights the close zone. On release the ball either reports a click,
 * is closed when dropped in the zone, or is animated to an edge by AnimationTimerTask, after which
 * a delayed message tucks it half off that edge. A one-second timer pulls the ball back if it
 * drifts more than half its width off the screen. The static flags IS_SHOW_BALL, IS_SHOW_BUBBLE
 * and direction are shared by the touch handlers, the timer tasks and the handlers.
 */
package com.mirotro.sdk.android.floatingball;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public class FloatingBall {
    /**
     * Set by show() as soon as the 500 ms add is scheduled, before any window exists, and cleared
     * by close(). It gates the layout check, background moves, bubble placement and animation
     * updates.
     */
    public static boolean IS_SHOW_BALL = false;
    /**
     * Read by GetTokenRunnable to decide whether the freshly added bubble starts visible.
     */
    private static boolean IS_SHOW_BUBBLE = false;
    private static final int directionLeft = 0;
    private static final int directionRight = 1;
    private static final int directionTop = 2;
    /**
     * Edge chosen by AnimationTimerTask, or -1 after a touch down. At -1 a running animation
     * cancels itself on its next tick and a pending hidePop does nothing.
     */
    private static int direction = -1;
    private static int onHidePop = 0;
    /**
     * Set only by Init; show() does nothing but display() until it is true.
     */
    protected static boolean isInit = false;
    private final String TAG = "[mirotroFloatBall]";
    /**
     * Decides whether ActivityOnCreate re-shows the ball; dropping the ball in the close zone
     * clears it.
     */
    private boolean IS_OPEN = false;
    private Timer mCheckLayoutTimer;
    private WindowManager mWindowManager;
    private WindowManager.LayoutParams mLayoutParams;
    private WindowManager.LayoutParams mBackgroundLayoutParams;
    private View mFloatView;
    private View mBackGroundView;
    private Activity mContext;
    private float mScreenWidth, mScreenHeight, stickRightWidth;
    private Handler mHandler = new Handler();
    private AnimationTimerTask mAnimationTask;
    private Timer mAnimationTimer;
    /**
     * Milliseconds between animation ticks.
     */
    private int mAnimationPeriodTime = 16;
    private ImageView mBallImage, mBarRed, mBallHideImage;

    /**
     * Time of the last accepted click, read and written by isFastDoubleClick.
     */
    private long lastClickTime;
    /**
     * Press time, compared with the release time by isOnClickEvent.
     */
    private long mLastTouchDownTime;
    private float mPrevX, mPrevY;
    private GetTokenRunnable mGetTokenRunnable;
    private static FloatingBall mFloatBall = null;
    private View mBubbleView;
    private Button mBubbleCloseButton;
    private WindowManager.LayoutParams mBubbleLayoutParams;
    private TextView mBubbleTextView;
    private ImageView mBubbleImage;
    private String mBubbleText;
    private int mBubbleLine = 1;
    /**
     * 用于更新xy坐标
     */
    private float xInScreen;
    private float yInScreen;
    private float xDownInScreen;
    private float yDownInScreen;


    /**
     * Only records the flag; it neither shows nor closes the ball.
     */
    public void floatBallOpen(boolean floatBall) {
        IS_OPEN = floatBall;
    }

    public FloatingBall() {

    }

    /**
     * 悬浮球对外操作的单例
     *
     * @return 全局唯一 单例对象
     */
    public static FloatingBall getInstance() {
        // The unlocked check skips the lock once the instance exists; the second check inside the
        // lock stops two threads that both saw null from each creating one.
        if (mFloatBall == null) {
            synchronized (FloatingBall.class) {
                if (mFloatBall == null) {
                    mFloatBall = new FloatingBall();
                }
            }
        }
        return mFloatBall;
    }

    /**
     * Reuses the views built by Init and only rebinds the window manager and params to the new
     * activity. A ball shown over another activity is taken off it first; the ball is shown again
     * only if IS_OPEN is set.
     */
    public void ActivityOnCreate(Activity activity) {
        Log.d(TAG, "ActivityOnCreate: ");
        // close() must run while mWindowManager still belongs to the old activity, so it comes
        // before initWindowManager rebinds it.
        if (activity != mContext) close();
        this.mContext = activity;
        initWindowManager();
        // Rebuilding the params also resets the ball position to the configured start.
        initLayoutParams();
        initDrag();
        if (IS_OPEN) show();
    }

    public void ActivityOnDestroy(Activity activity) {

        Log.d(TAG, "ActivityOnDestroy: ");

        // The activity argument is not checked; any destroy closes the ball.
        close();
    }

    /**
     * Must run before show(). mContext is set first because InitView reads it, and initDrag needs
     * the inflated views.
     */
    public void Init(Activity activity) {
        this.mContext = activity;
        InitView();
        initWindowManager();
        initLayoutParams();
        initDrag();
        // Set last, so show() cannot start before the views and params exist.
        isInit = true;
    }

    public boolean isIsInit() {
        return isInit;
    }

    private void InitView() {
        // With no activity the views stay null, and initDrag later only logs.
        if (mContext == null) return;
        String packageName = mContext.getPackageName();
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Layouts and ids are looked up by name in the host app's package, so these resources must
        // exist there; getIdentifier returns 0 for a missing name.
        mFloatView = inflater.inflate(
                mContext.getResources().getIdentifier("amoeba_float_ball", "layout", packageName), null);
        mBallImage = mFloatView.findViewById(mContext.getResources().getIdentifier("amoeba_float_ball", "id", packageName));

        // Red badge inside the ball layout, toggled by redDotVisible and redDotViewGone.
        mBarRed = mFloatView.findViewById(mContext.getResources().getIdentifier("barRed", "id", packageName));
        // Close-zone view, shown while the ball is pressed and dragged.
        mBackGroundView = inflater.inflate(
                mContext.getResources().getIdentifier("amoeba_float_ball_hide", "layout", packageName), null);
        mBallHideImage = mBackGroundView.findViewById(mContext.getResources().getIdentifier("amoeba_hide_icon", "id", packageName));

        mBubbleView = inflater.inflate(
                mContext.getResources().getIdentifier("mirotro_float_ball_bubble", "layout", packageName), null);


        mBubbleTextView = mBubbleView.findViewById(mContext.getResources().getIdentifier("mirotro_bubble_text", "id", packageName));
        mBubbleImage = mBubbleView.findViewById(mContext.getResources().getIdentifier("mirotro_bubble_image", "id", packageName));
    }


    private void initWindowManager() {
        // Taken from the current activity each time, since the windows attach to that activity's
        // window.
        mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);

    }

    /**
     * 初始化WindowManager的LayoutParams
     */
    private void initLayoutParams() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // Real metrics include the system bars, so width and height are the full screen, matching
        // the no-limits window coordinates used below.
        mWindowManager.getDefaultDisplay().getRealMetrics(displayMetrics);
        mScreenWidth = displayMetrics.widthPixels;
        mScreenHeight = displayMetrics.heightPixels;

        // An attached-dialog window needs the parent activity's token, which GetTokenRunnable
        // fills in before adding the view. The not-focusable flag leaves key input with the
        // activity.
        mLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG,
                WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        // With LEFT|TOP gravity, x and y are pixel offsets from the screen's top-left corner.
        mLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;

        FloatingBallConfig defaultConfig = FloatingBallConfig.getDefault();
        // A non-negative absolute start wins; otherwise a ratio of the screen is used, for example
        // ratio 0.5 on a width of 1080 gives x = 540.
        if (defaultConfig.getInitialX() >= 0) {
            mLayoutParams.x = defaultConfig.getInitialX();
        } else {
            mLayoutParams.x = (int) (mScreenWidth * defaultConfig.getInitialXRatio());
        }
        if (defaultConfig.getInitialY() >= 0) {
            mLayoutParams.y = defaultConfig.getInitialY();
        } else {
            mLayoutParams.y = (int) (mScreenHeight * defaultConfig.getInitialYRatio());
        }

        // Full width, a fixed height of 360 px, and anchored to the bottom edge by its gravity.
        mBackgroundLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, 360,
                WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG,
                WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        mBackgroundLayoutParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
        mBackgroundLayoutParams.x = 0;
        mBackgroundLayoutParams.y = 0;

        mBubbleLayoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        mBubbleLayoutParams.gravity = Gravity.LEFT | Gravity.TOP;

        if (defaultConfig.getInitialX() >= 0) {
            mBubbleLayoutParams.x = defaultConfig.getInitialX();
        } else {
            mBubbleLayoutParams.x = (int) (mScreenWidth * defaultConfig.getInitialXRatio());
        }
        if (defaultConfig.getInitialY() >= 0) {
            // The bubble starts 220 px above the ball's start, e.g. y 600 gives 380; updateBubble
            // repositions it before it is shown.
            mBubbleLayoutParams.y = defaultConfig.getInitialY() - 220;
        } else {
            mBubbleLayoutParams.y = (int) (mScreenHeight * defaultConfig.getInitialYRatio()) - 220;
        }
    }

    /**
     * Highlighted image while pressed; floatImageDark restores it after the snap or the auto-hide.
     */
    private void floatImageLight() {
        mBallImage.setImageResource(mContext.getResources().getIdentifier("mirotro_float_ball_hight_light", "drawable", mContext.getPackageName()));
    }

    private void floatImageDark() {
        mBallImage.setImageResource(mContext.getResources().getIdentifier("mirotro_float_ball", "drawable", mContext.getPackageName()));
    }

    /**
     * 初始化拖拽
     *
     */
    private void initDrag() {
        // Reached when Init never inflated views (no activity); touches are then not handled.
        if (mFloatView == null) {
            Log.e(TAG, "initDrag: ");
            return;
        }
        mFloatView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // Release within 150 ms of this time counts as a click.
                        mLastTouchDownTime = System.currentTimeMillis();
                        xInScreen = mPrevX = event.getRawX();
                        yInScreen = mPrevY = event.getRawY();
                        // Stops any running snap animation and any pending tuck while the user
                        // holds the ball.
                        direction = -1;
                        floatImageLight();
                        //判断是否停留在关闭区域
                        if (mLayoutParams.y + mFloatView.getHeight() > (int) (mScreenHeight / 3) * 2
                                && mLayoutParams.x > mScreenWidth / 2.0f - 180
                                && mLayoutParams.x < mScreenWidth / 2.0f + 180) {
                            // Close zone: the ball's bottom is below two-thirds of the screen
                            // height and its left x is within 180 px of the horizontal centre. On
                            // 1080×2400 that means a bottom past 1600 and x between 360 and 720.
                            mBallHideImage.setImageResource(mContext.getResources().getIdentifier("mirotro_float_hide_button_light", "drawable", mContext.getPackageName()));
                        } else {
                            mBallHideImage.setImageResource(mContext.getResources().getIdentifier("mirotro_float_hide_button", "drawable", mContext.getPackageName()));
                        }
                        // The close zone is shown on every press.
                        displayBackground();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Centres the ball under the finger, using half the view width on both
                        // axes.
                        mLayoutParams.x = (int) event.getRawX() - mFloatView.getWidth() / 2;
                        mLayoutParams.y = (int) event.getRawY() - mFloatView.getWidth() / 2;
                        xDownInScreen = mPrevX = event.getRawX();
                        yDownInScreen = mPrevY = event.getRawY();
                        // While dragging the ball is kept fully on screen; only the tuck lets it
                        // go half off.
                        if (mLayoutParams.x < 0) {
                            mLayoutParams.x = 0;
                        }
                        if (mLayoutParams.x > mScreenWidth - mFloatView.getWidth()) {
                            mLayoutParams.x = (int) (mScreenWidth - mFloatView.getWidth());
                        }
                        if (mLayoutParams.y < 0) {
                            mLayoutParams.y = 0;
                        }
                        if (mLayoutParams.y > mScreenHeight - mFloatView.getHeight()) {
                            mLayoutParams.y = (int) (mScreenHeight - mFloatView.getHeight());
                        }
                        // updateViewLayout throws while the ball is not yet attached (before the
                        // delayed add), so the error is only logged.
                        try {
                            mWindowManager.updateViewLayout(mFloatView, mLayoutParams);
                            // Keeps the bubble beside the ball as it moves.
                            updateBubble();
                        } catch (Exception e) {
                            Log.d(TAG, e.toString());
                        }
                        if (mLayoutParams.y + mFloatView.getHeight() > (int) (mScreenHeight / 3) * 2
                                && mLayoutParams.x > mScreenWidth / 2.0f - 180
                                && mLayoutParams.x < mScreenWidth / 2.0f + 180) {
                            mBallHideImage.setImageResource(mContext.getResources().getIdentifier("mirotro_float_hide_button_light", "drawable", mContext.getPackageName()));
                        } else {
                            mBallHideImage.setImageResource(mContext.getResources().getIdentifier("mirotro_float_hide_button", "drawable", mContext.getPackageName()));
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // The close zone is hidden on every release, click or not.
                        hideBackground();
                        // A click is judged by press time only; a quick drag still counts as one.
                        if (isOnClickEvent()) {
                            // The badge is cleared only when this click is not a second one within
                            // 500 ms, but the listener hears every click.
                            if (!isFastDoubleClick()) {
                                redDotViewGone();
                            }
                            if (mListener != null) {
                                mListener.onClick();
                            }
                        }
                        if (mLayoutParams.y + mFloatView.getHeight() > (int) (mScreenHeight / 3) * 2
                                && mLayoutParams.x > mScreenWidth / 2.0f - 180
                                && mLayoutParams.x < mScreenWidth / 2.0f + 180) {
                            // Dropped in the zone: the windows are removed, and IS_OPEN is cleared
                            // so ActivityOnCreate will not bring the ball back. The snap below
                            // still starts, but its posted updates skip the ball while
                            // IS_SHOW_BALL is false.
                            close();
                            floatBallOpen(false);
                        }
                        stickToTheEdge();
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
        if (mBubbleView == null) {
            return;
        }
        mBubbleView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getActionMasked()) {
                    case MotionEvent.ACTION_UP:
                        // Release point relative to the bubble's top-left corner.
                        float x1 = motionEvent.getRawX() - mBubbleLayoutParams.x;
                        float y1 = motionEvent.getRawY() - mBubbleLayoutParams.y;
                        // 点击气泡靠近悬浮球一侧的上角视为关闭
                        boolean isClose = false;
                        // With the ball's right edge past the screen middle, a tap in the bubble's
                        // top-left 40×40 px closes; otherwise a tap in its top-right 40×40 px
                        // does.
                        if (mLayoutParams.x + mFloatView.getWidth() > (int) (mScreenWidth / 2)) {
                            if (x1 <= 40 && y1 <= 40) {
                                isClose = true;
                            }
                        } else {
                            if (x1 >= mBubbleView.getWidth() - 40 && y1 <= 40) {
                                isClose = true;
                            }
                        }
                        // Any release hides the bubble and removes its window before the listener
                        // is told which area was tapped.
                        BubbleHide();
                        if (isClose) {
                            if (mListener != null) {
                                mListener.onBubbleClose();
                            }
                        } else {
                            if (mListener != null) {
                                mListener.onBubbleClick();
                            }
                        }

                        break;
                    default:
                }
                return false;
            }
        });
    }

    /**
     * Each call schedules one more task on the timer. show() calls it only when the ball was not
     * shown, and close() cancels and drops the timer.
     */
    private void initCheckLayoutTimer() {
        if (mCheckLayoutTimer == null) {
            mCheckLayoutTimer = new Timer();
        }
        mCheckLayoutTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                checkFloatBallLayout();
            }
        }, 1000, 1000);
    }

    /**
     * 将悬浮球限制在屏幕边界内
     */
    private void checkFloatBallLayout() {
        // Allows at most half the ball off any edge, which is where hidePop parks it. For a width
        // of 120, x stays within -60 and screenWidth - 60; the top limit also uses the width.
        if (IS_SHOW_BALL == false) return;
        boolean fixed = false;
        if (mLayoutParams.x < -mFloatView.getWidth() / 2) {
            mLayoutParams.x = -mFloatView.getWidth() / 2;
            fixed = true;
        }
        if (mLayoutParams.x > (int) mScreenWidth - mFloatView.getWidth() / 2) {
            mLayoutParams.x = (int) mScreenWidth - mFloatView.getWidth() / 2;
            fixed = true;
        }
        if (mLayoutParams.y < -mFloatView.getWidth() / 2) {
            mLayoutParams.y = -mFloatView.getWidth() / 2;
            fixed = true;
        }
        if (mLayoutParams.y > (int) mScreenHeight - mFloatView.getHeight() / 2) {
            mLayoutParams.y = (int) mScreenHeight - mFloatView.getHeight() / 2;
            fixed = true;
        }
        if (fixed) {
            try {
                // The check runs on the timer's thread, so the view update is handed to the
                // activity's UI thread.
                mContext.runOnUiThread(() -> {
                    mWindowManager.updateViewLayout(mFloatView, mLayoutParams);
                    updateBubble();
                });
            } catch (Exception e) {
                Log.d(TAG, e.toString());
            }
        }
    }

    private void updateBubble() {
        // With no ball shown, the bubble is parked above the screen at y = -200 and made invisible
        // rather than removed; a bubble with no window is only made invisible.
        if (IS_SHOW_BALL == false) {
            mBubbleLayoutParams.x = 0;
            mBubbleLayoutParams.y = -200;
            if (mBubbleView.getParent() != null) mWindowManager.updateViewLayout(mBubbleView, mBubbleLayoutParams);
            mBubbleView.setVisibility(View.INVISIBLE);
            return;
        }

        float x = 0;
        float y = 0;
        // Both are 0 until the bubble has been laid out once, so the first placement treats it as
        // zero-sized.
        float w = mBubbleView.getWidth();
        float h = mBubbleView.getHeight();

        // A ball right of the middle gets the bubble on its left with the left-pointing image;
        // otherwise the bubble goes on its right.
        if (mLayoutParams.x + mFloatView.getWidth() > (int) (mScreenWidth / 2)) {
            x = mLayoutParams.x - w;
            mBubbleImage.setImageResource(mContext.getResources().getIdentifier("mirotro_bubble_left_1", "drawable", mContext.getPackageName()));
        } else {
            x = mLayoutParams.x + mFloatView.getWidth();
            mBubbleImage.setImageResource(mContext.getResources().getIdentifier("mirotro_bubble_right_1", "drawable", mContext.getPackageName()));
        }
        // Centres the bubble vertically on the ball, e.g. ball y 500, height 100 and bubble height
        // 200 give y = 450, then clamps it to the screen.
        y = mLayoutParams.y - (h - mFloatView.getHeight()) / 2;
        if (y < 0) y = 0;
        if (y + h > (int) mScreenHeight) {
            y = (int) mScreenHeight - h;
        }
        // Fails while the bubble window is removed (after BubbleHide); the error is only logged.
        try {
            mBubbleLayoutParams.x = (int) x;
            mBubbleLayoutParams.y = (int) y;
            mWindowManager.updateViewLayout(mBubbleView, mBubbleLayoutParams);
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
    }

    /**
     * 隐藏悬浮球
     */
    public void hide() {
        // Only changes visibility; windows, timers and flags stay as they are.
        if (mFloatView != null) {
            mFloatView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * 显示悬浮球
     */
    public void display() {
        if (mFloatView != null) {
            mFloatView.setVisibility(View.VISIBLE);
        }
    }

    public void BubbleShow(String tips) {
        // Null or empty text keeps the previous message.
        if (tips != null && !tips.isEmpty()) {
            mBubbleText = tips;
        }
        if (mBubbleView != null) {
            // BubbleHide removed the bubble's window; it is added again while the ball's is up.
            if (mBubbleView.getParent() == null && mFloatView.getParent() != null) {
                mWindowManager.addView(mBubbleView, mBubbleLayoutParams);
            }
            // Positions the bubble before it becomes visible, so it does not flash at its parked
            // spot.
            updateBubble();
            mBubbleTextView.setText(mBubbleText);
            mBubbleView.setVisibility(View.VISIBLE);
            IS_SHOW_BUBBLE = true;
        }
    }

    public void BubbleHide() {
        if (mBubbleView != null) {
            // Parks the bubble above the screen before its window is removed.
            mBubbleLayoutParams.x = 0;
            mBubbleLayoutParams.y = -200;
            if (mBubbleView.getParent() != null) mWindowManager.updateViewLayout(mBubbleView, mBubbleLayoutParams);
            mBubbleView.setVisibility(View.INVISIBLE);
        }

        // The bubble window is added with the ball whether it shows or not, so it is removed either
        // way; a failing removal (not attached) is ignored.
        try {
            mWindowManager.removeViewImmediate(mBubbleView);
        } catch (Exception e) {
        }
        IS_SHOW_BUBBLE = false;
    }

    /**
     * The badge is cleared by the next click that is not a fast double click.
     */
    public void redDotVisible() {
        if (mBarRed != null) mBarRed.setVisibility(View.VISIBLE);
    }

    public void redDotViewGone() {
        if (mBarRed != null) mBarRed.setVisibility(View.GONE);
    }

    /**
     * 显示悬浮球
     */
    public void show() {

        // The first show after Init resets the position from the config and delays adding the
        // windows by 500 ms, since the activity may not have a window token yet. When the ball is
        // already shown, or Init has not run, it is only made visible.
        if (IS_SHOW_BALL == false && isIsInit()) {
            FloatingBallConfig defaultConfig = FloatingBallConfig.getDefault();
            if (defaultConfig.getInitialX() >= 0) {
                mLayoutParams.x = defaultConfig.getInitialX();
            } else {
                mLayoutParams.x = (int) (mScreenWidth * defaultConfig.getInitialXRatio());
            }
            if (defaultConfig.getInitialY() >= 0) {
                mLayoutParams.y = defaultConfig.getInitialY();
            } else {
                mLayoutParams.y = (int) (mScreenHeight * defaultConfig.getInitialYRatio());
            }
            mBackgroundLayoutParams.x = 0;
            mBackgroundLayoutParams.y = 0;
            // Kept in a field so close() can cancel the pending add and the retries can repost it.
            mGetTokenRunnable = new GetTokenRunnable(mContext);
            mHandler.postDelayed(mGetTokenRunnable, 500);
            // Set before the windows exist, so a second show() in the meantime does not schedule
            // another add.
            IS_SHOW_BALL = true;
            initCheckLayoutTimer();
        } else {
            display();
        }
    }

    private void hideBackground() {
        // The close zone is moved by the full screen height and made invisible. displayBackground
        // puts it back at y 0, flush with the bottom edge given its BOTTOM gravity.
        if (mBackGroundView == null || IS_SHOW_BALL == false) return;
        mBackgroundLayoutParams.y = (int) mScreenHeight;
        mWindowManager.updateViewLayout(mBackGroundView, mBackgroundLayoutParams);
        mBackGroundView.setVisibility(View.INVISIBLE);
    }

    private void displayBackground() {
        if (mBackGroundView == null || IS_SHOW_BALL == false) return;
        mBackgroundLayoutParams.y = 0;
        mWindowManager.updateViewLayout(mBackGroundView, mBackgroundLayoutParams);
        mBackGroundView.setVisibility(View.VISIBLE);
    }

    /**
     * 开启黏贴边缘模式
     */
    private void stickToTheEdge() {
        // Each call builds a new timer, and the task picks its target from the ball's current
        // position when it is created. Without auto-stick only the dark image is restored.
        if (FloatingBallConfig.getDefault().isAutoStickToEdge()) {
            mAnimationTimer = new Timer();
            mAnimationTask = new AnimationTimerTask();
            mAnimationTimer.schedule(mAnimationTask, 0, mAnimationPeriodTime);
        } else {
            floatImageDark();
        }
    }

    /**
     * 关闭悬浮球
     */
    public void close() {
        try {
            // Only a shown and initialized ball is removed. A ball closed before its windows were
            // added drops the pending add and has no window to remove. If a removal throws, the
            // method returns before hiding the bubble.
            if (IS_SHOW_BALL == true && isIsInit()) {
                mHandler.removeCallbacks(mGetTokenRunnable);
                if (mFloatView.getParent() != null) mWindowManager.removeViewImmediate(mFloatView);
                if (mBackGroundView.getParent() != null) mWindowManager.removeViewImmediate(mBackGroundView);
                IS_SHOW_BALL = false;
                if (mCheckLayoutTimer != null) {
                    // Cancelled and cleared so the next show() starts a fresh timer.
                    mCheckLayoutTimer.cancel();
                    mCheckLayoutTimer = null;
                }
            } else return;
        } catch (Exception e) {
            Log.d(TAG, e.toString());
            return;
        }
        try {
            // The bubble is removed after the ball, and any error is ignored.
            BubbleHide();
        } catch (Exception e) {
        }
    }


    private void hidePop() {
        // Without auto-hide the ball stays where it snapped; only its image is darkened.
        if (FloatingBallConfig.getDefault().isAutoHide() == false) {
            floatImageDark();
            return;
        }
        // -1 means the ball was touched after the snap, so it is not tucked.
        if (direction == -1) {
            return;
        }
        // Skips a ball already at or beyond a half-hidden spot. For a width of 120 that is x ≤
        // -60, x ≥ screenWidth - 60 or y ≤ -60.
        if (mLayoutParams.x >= (int) mScreenWidth - mFloatView.getWidth() / 2) return;
        if (mLayoutParams.x <= -mFloatView.getWidth() / 2) return;
        if (mLayoutParams.y <= -mFloatView.getWidth() / 2) return;
        // Pushes half the ball past the edge it snapped to; the top case uses the width as well.
        switch (direction) {
            case directionLeft:
                mLayoutParams.x = -(mFloatView.getWidth() / 2);
                break;
            case directionRight:
                mLayoutParams.x = (int) mScreenWidth - mFloatView.getWidth() / 2;
                break;
            case directionTop:
                mLayoutParams.y = -(mFloatView.getWidth() / 2);
                break;
        }
        try {
            mWindowManager.updateViewLayout(mFloatView, mLayoutParams);
            floatImageDark();
            updateBubble();
        } catch (Exception e) {
            Log.d(TAG, "hidePop E :" + e.toString());
        }
    }


    /**
     * 自动回弹线程
     */
    class AnimationTimerTask extends TimerTask {
        /**
         * Target position and per-tick step, fixed when the task is built.
         */
        int mDestX;
        int mDestY;
        int mStepX;
        int mStepY;

        /**
         * Picks the target edge from where the ball was released: the left quarter snaps left, the
         * right quarter snaps right, and the middle half snaps to the top. Each step is one tenth
         * of the start distance and at least 1 px, e.g. x = 200 gives a step of 20 and reaches 0
         * after 10 ticks of 16 ms.
         */
        public AnimationTimerTask() {
            if (mLayoutParams.x < (int) mScreenWidth / 4) { // 击后的落点在屏幕水平4等分线左边,向左侧靠拢
                direction = directionLeft;
                mDestX = 0;
                mStepX = -Math.max(1, mLayoutParams.x / 10);
                mDestY = mLayoutParams.y;
                mStepY = 0;
            } else if (mLayoutParams.x > (int) mScreenWidth / 4 * 3) { // 击后的落点在屏幕水平4等分线右边,向右侧靠拢
                direction = directionRight;
                mDestX = (int) mScreenWidth - mFloatView.getWidth();
                mStepX = ((int) mScreenWidth - mLayoutParams.x) / 10;
                mDestY = mLayoutParams.y;
                mStepY = 0;
            } else {
                direction = directionTop;
                mDestX = mLayoutParams.x;
                mStepX = 0;
                mDestY = 0;
                mStepY = Math.max(1, mLayoutParams.y / 10);
            }

        }

        @Override
        public void run() {
            // A touch down after the snap started resets direction, so the animation stops where
            // it is.
            if (direction == -1) {
                mAnimationTask.cancel();
                mAnimationTimer.cancel();
                return;
            }
            switch (direction) {
                case directionLeft:
                    // left
                    if (mLayoutParams.x <= mDestX) {
                        mLayoutParams.x = mDestX;
                    } else {
                        // The step is subtracted until the ball passes the target, then it is set
                        // exactly on it. For x = 205 and a step of 20 the ball goes to 5, then
                        // -15, then 0.
                        mLayoutParams.x -= Math.abs(mStepX);
                    }
                    break;

                case directionRight:
                    // right
                    if (mLayoutParams.x >= mDestX) {
                        mLayoutParams.x = mDestX;
                    } else {
                        mLayoutParams.x += mStepX;
                    }
                    break;

                case directionTop:
                    // top
                    if (mLayoutParams.y <= mDestY) {
                        mLayoutParams.y = mDestY;
                    } else {
                        mLayoutParams.y -= Math.abs(mStepY);
                    }
                    break;

                default:
                    break;
            }
            try {
                // The tick runs on the timer thread, so the window update is posted to mHandler.
                // The ball window is touched only while it is shown.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (IS_SHOW_BALL == true) {
                            mWindowManager.updateViewLayout(mFloatView, mLayoutParams);
                        }
                        if (mBubbleView.getVisibility() == View.VISIBLE) updateBubble();
                    }
                });
            } catch (Exception e) {
                Log.d(TAG, e.toString());
            }
            // Once on target, the timer stops and the tuck is queued 2.5 s later on the same
            // instance.
            if (mLayoutParams.x == mDestX && mLayoutParams.y == mDestY) {
                mAnimationTask.cancel();
                mAnimationTimer.cancel();
                getInstance().sendMsgToHidePop();
            }
        }
    }

    public interface FloatingLayerListener {
        void onClick();

        void onBubbleClick();

        void onBubbleClose();

        void onClose();
    }

    private FloatingLayerListener mListener;

    /**
     * Adds the three windows once the activity's window has a token, retrying every 500 ms.
     */
    class GetTokenRunnable implements Runnable {
        private Activity mActivity;
        /**
         * Failed attempts; retries stop after 10, about 5 s after show().
         */
        int count = 0;

        public GetTokenRunnable(Activity activity) {
            this.mActivity = activity;
        }

        @Override
        public void run() {
            // mActivity is cleared after a successful add, so a later run does nothing.
            if (mActivity == null) return;
            IBinder windowToken = null;
            try {
                // The token stays null until the decor view is attached to a window.
                windowToken = mActivity.getWindow().getDecorView().getWindowToken();
            } catch (Exception exception) {
            }

            if (windowToken != null) {
                try {
                    // Only the ball's params receive the token here. A retry adds only the windows
                    // that an earlier try did not.
                    mLayoutParams.token = windowToken;
                    if (mWindowManager != null && mBackGroundView != null && mBackgroundLayoutParams != null && mBackGroundView.getParent() == null) {
                        mWindowManager.addView(mBackGroundView, mBackgroundLayoutParams);
                        // The close zone is added invisible and shown on the next press.
                        mBackGroundView.setVisibility(View.INVISIBLE);
                    }
                    if (mWindowManager != null && mFloatView != null && mLayoutParams != null && mFloatView.getParent() == null) {
                        mWindowManager.addView(mFloatView, mLayoutParams);
                    }
                    if (mWindowManager != null && mBubbleView != null && mBubbleLayoutParams != null && mBubbleView.getParent() == null) {
                        mWindowManager.addView(mBubbleView, mBubbleLayoutParams);
                        // Follows IS_SHOW_BUBBLE, so a bubble requested before the add appears
                        // once it is attached.
                        if (IS_SHOW_BUBBLE) mBubbleView.setVisibility(View.VISIBLE);
                        else mBubbleView.setVisibility(View.INVISIBLE);
                    }
                    mActivity = null;
                    // After adding, the ball snaps to an edge and then may be tucked.
                    stickToTheEdge();
                    return;
                } catch (Exception e) {
                    Log.d(TAG, "add windows: " + e.toString());
                }
            }
            count++;
            // The token is cleared so a failed try leaves no stale token in the params.
            mLayoutParams.token = null;
            if (count < 10 && mLayoutParams != null && mBackgroundLayoutParams != null) {
                mHandler.postDelayed(mGetTokenRunnable, 500);
            }
        }
    }

    /**
     * Bound to the looper of the thread that created the instance; message 1 runs hidePop there.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    hidePop();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Queued once per finished snap; earlier queued messages are not removed.
     */
    public void sendMsgToHidePop() {
        Message message = new Message();
        message.what = 1;
        handler.sendMessageDelayed(message, 2500);
    }

    public void setListener(FloatingLayerListener listener) {
        mListener = listener;
    }

    /**
     * True within 500 ms of the last accepted click, and only an accepted click moves that time.
     * Clicks at 0, 300 and 600 ms give false, true, false.
     */
    private boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();
        if (time - lastClickTime < 500) {
            return true;
        }
        lastClickTime = time;
        return false;
    }

    /**
     * Measured from the last ACTION_DOWN to now.
     */
    protected boolean isOnClickEvent() {
        return System.currentTimeMillis() - mLastTouchDownTime < 150;
    }
}
