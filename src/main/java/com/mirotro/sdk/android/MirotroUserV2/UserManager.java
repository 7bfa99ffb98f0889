/*
 * Runs the SDK's user flow on Android as one shared instance: init, resource update, Flutter
 * setup, per-channel login setup, then login, account binding, logout and the floating ball for
 * the game. Init flows from init through checkUpdate, then optionally checkNetwork and
 * downloadUpdate, to initMirotro and the Flutter init call in initParam, then initChannelMap and
 * InitChannelLogin. Each channel's init callback then feeds DoChannelInit until the game's
 * InitCallback fires. Login pages run in a Flutter activity on a cached engine, and Flutter
 * reports back through handleFlutterNotification, dispatched on "user_" method names.
 * mInternalState, LOGIN_STATUS, the bind flags, the current user, the profile and the channel map
 * are changed from many callbacks, and most results for the game are posted to the UI thread.
 */
package com.mirotro.sdk.android.MirotroUserV2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.StatFs;
import android.util.Log;

import com.mirotro.sdk.android.BaseManager;
import com.mirotro.sdk.android.FlutterManager;
import com.mirotro.sdk.android.ResourceManager;
import com.mirotro.sdk.android.MirotroLog;
import com.mirotro.sdk.android.MirotroLogic;
import com.mirotro.sdk.android.MirotroTools;
import com.mirotro.sdk.android.MirotroUserV2.Channel.MirotroLoginConfig;
import com.mirotro.sdk.android.MirotroUserV2.Channel.MirotroLoginFactory;
import com.mirotro.sdk.android.MirotroUserV2.Channel.MirotroLoginListener;
import com.mirotro.sdk.android.MirotroUserV2.Channel.MirotroLoginProxy;
import com.mirotro.sdk.android.floatingball.FloatingBall;
import com.mirotro.sdk.android.xinyoushe.XinyousheConfig;
import com.mirotro.sdk.android.xinyoushe.XinyousheLoginInfo;
import com.mirotro.sdk.android.xinyoushe.XinyousheManager;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.android.FlutterActivityLaunchConfigs;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One shared instance holds all state below, so after a successful init a second init call only
 * reports that init is already done.
 */
public class UserManager extends BaseManager {

    private static final String TAG = "[mirotroUserLogic]";

    /**
     * The private constructor leaves getInstance as the only way to reach the manager.
     */
    private UserManager() {
    }

    /**
     * The holder class loads only on the first getInstance call, and JVM class initialization
     * creates INSTANCE exactly once without explicit locking.
     */
    private static class UserManagerHolder {
        private static final UserManager INSTANCE = new UserManager();
    }

    public static UserManager getInstance() {
        return UserManagerHolder.INSTANCE;
    }

    // 登录状态，初始化 -1，登录中 1，登录结束 0
    protected int LOGIN_STATUS = -1;
    // 内部状态 SDK 状态， 初始化 10，初始化中 9，渠道号登录 7 渠道初始化 6，初始化完成 0
    private int mInternalState = 10;
    // 初始化回调 Callback
    private MirotroUserCallback mCallback;
    // 当前登录用户信息类型
    private MirotroUserModel mCurrentUser = null;
    // SDK 参数配置信息
    protected MirotroUserConfig mConfig;
    // 页面对象
    protected MirotroUserActivity mMirotroUserActivity = null;
    // 录入统计信息
    private MirotroUserStatisticsCallback mStatisticsCallback;
    // 接收选服事件回调
    private MirotroUserSelectGameLoginListener mSelectGameListener;
    // 游客登录异步通信参数
    private MethodChannel.Result mYoukeResult;
    // 保留渠道登录时渠道返回的信息
    private String mChannelUserInfo = "";
    // SDK 后台返回用户个性化配置
    private MirotroUserProfile mUserProfile;
    // 当前渠道
    private String mCurrentLoginChannel = "";
    // 是否正在绑定流程
    protected boolean isBindLogic = false;
    /**
     * Set by ResponseFlutterBindLogin just before a channel login starts. While it is true, that
     * channel's loginCallback result goes to Flutter as a bind result, and channelLogout then
     * clears the flag, instead of the result becoming the user's login channel.
     */
    protected boolean isDoBindLogin = false;

    // 渠道对象 Map
    private Map<String, MirotroLoginProxy> mLoginChannelMap;
    // 渠道登录监听
    private final MirotroLoginListener mLoginListener = new MirotroLoginListener() {
        // Each channel proxy calls this after its own init. Success (code 0) is reported to
        // Flutter with the channel name, and every result, failures included, goes on to
        // DoChannelInit, which decides whether all channels are finished.
        @Override
        public void initCallback(String channel, int code, String json) {
            MirotroLog.logSeparator();
            MirotroLog.logD("渠道初始化回调 ： channel = " + channel);
            MirotroLog.logD("渠道初始化回调 ： code = " + code);
            MirotroLog.logD("渠道初始化回调 ： json = " + json);
            MirotroLog.logSeparator();

            if (code == 0) {
                DoCallFlutterMethodChannelInit(channel);
            }

            DoChannelInit();
        }

        @Override
        public void loginCallback(String channel, int code, String json) {
            MirotroLog.logSeparator();
            MirotroLog.logD("渠道登录回调 ： channel = " + channel);
            MirotroLog.logD("渠道登录回调 ： code = " + code);
            MirotroLog.logD("渠道登录回调 ： json = " + json);
            MirotroLog.logSeparator();

            // 如果是切换账号流程
            if(isDoBindLogin)
            {
                // In the bind flow the channel account is handed to Flutter as a bind result, then
                // every channel is logged out and isDoBindLogin is cleared. mCurrentLoginChannel
                // and the saved preference keep their old values.
                DoCallFlutterMethodBindLoginResult(channel, json);
                channelLogout();
                return;
            }

            // Only the Google channel's raw login JSON is kept and later attached to the user
            // model. A failed or cancelled channel login (non-zero code) keeps neither it nor
            // the channel; Flutter still gets the result.
            if (code == 0 && channel.equals("LOGIN_GOOGLE")) {
                mChannelUserInfo = json;
            }

            if (code == 0) {
                // The channel is also written to preferences, so GetCurrentLoginChannel can
                // recover it when the field is empty.
                mCurrentLoginChannel = channel;
                MirotroUserTools.SPSetString("current_login_channel", mCurrentLoginChannel);
            }
            DoCallFlutterMethodChannelLoginResult(channel, json);
        }

        // This callback and the logout, getUserInfo and switchChannel callbacks below only log;
        // none of them changes any state.
        @Override
        public void refreshTokenCallback(String channel, int code, String json) {
            MirotroLog.logSeparator();
            MirotroLog.logD("渠道刷新 token 回调 ： channel = " + channel);
            MirotroLog.logD("渠道刷新 token 回调 ： code = " + code);
            MirotroLog.logD("渠道刷新 token 回调 ： json = " + json);
            MirotroLog.logSeparator();
        }

        @Override
        public void logoutCallback(String channel, int code, String json) {
            MirotroLog.logSeparator();
            MirotroLog.logD("渠道退出登录回调 ： channel = " + channel);
            MirotroLog.logD("渠道退出登录回调 ： code = " + code);
            MirotroLog.logD("渠道退出登录回调 ： json = " + json);
            MirotroLog.logSeparator();
        }

        @Override
        public void getUserInfoCallback(String channel, int code, String json) {
            MirotroLog.logSeparator();
            MirotroLog.logD("渠道获取用户信息回调 ： channel = " + channel);
            MirotroLog.logD("渠道获取用户信息回调 ： code = " + code);
            MirotroLog.logD("渠道获取用户信息回调 ： json = " + json);
            MirotroLog.logSeparator();
        }

        @Override
        public void switchChannelCallback(String channel, int code, String json) {
            MirotroLog.logSeparator();
            MirotroLog.logD("渠道切换渠道回调 ： channel = " + channel);
            MirotroLog.logD("渠道切换渠道回调 ： code = " + code);
            MirotroLog.logD("渠道切换渠道回调 ： json = " + json);
            MirotroLog.logSeparator();
        }
    };

    // Download Dialog
    private DownloadDialog mDownloadDialog;
    // SDK 热更新资源版本号
    private int mResourceVersion = 0;
    // SDK 更新资源大小，单位：字节
    private long mResourceSize = 0;
    // SDK 更新资源大小文本，单位：M
    private String mResourceSizeString = "0M";

    /**
     * Guards run in this order. State 0 answers code 0 (already done), states 1 to 9 answer code 1
     * (in progress), then a null callback, a null activity and a missing config or app id are each
     * rejected. Only state 10, the starting value and the value set after an init failure, passes
     * all of them.
     */
    public void init(Activity activity, MirotroUserConfig config, MirotroUserCallback callback) {
        if (mInternalState == 0) {
            callback.InitCallback(0, MirotroUserTools.GetOnlyMessageJson("已经初始化！"));
            return;
        }

        if (mInternalState <= 9 && mInternalState > 0) {
            MirotroLog.logD("当前状态 = " + mInternalState);
            callback.InitCallback(1, MirotroUserTools.GetOnlyMessageJson("SDK 初始化中"));

            return;
        }

        if (callback == null) {
            MirotroLog.logE("初始化回调为空");
            return;
        }
        mCallback = callback;

        if (activity == null) {
            mCallback.InitCallback(-1, MirotroUserTools.GetOnlyMessageJson("Activity is null!"));
            return;
        }

        // The activity becomes MirotroLogic's shared context before the config is checked, so even
        // a rejected config leaves it set.
        MirotroLogic.getInstance().setContext(activity);

        if (config == null || config.MirotroAppId.isEmpty()) {
            mCallback.InitCallback(-1, MirotroUserTools.GetOnlyMessageJson("config or " +
                    "mirotro appId is null!"));
            return;
        }

        // State 9 marks init as running. From here a repeat init call is answered with code 1
        // until the flow reaches 0 or falls back to 10.
        mInternalState = 9;

        this.mConfig = config;
        MirotroLogic.getInstance().MirotroConfig = config;
        MirotroLogic.getInstance().MirotroAppId = config.MirotroAppId;
        // The global log switch follows this config from now on.
        MirotroLog.showLog = config.ShowLog;

        // 初始化 SharedPreferences
        InitSP(activity);

        // 获取唯一标识码
        mConfig.distinctId = MirotroUserTools.GetDeviceUUID();

        // 初始化前，检测资源更新
        checkUpdate();
    }

    /**
     * Requires a finished init (state 0). LOGIN_STATUS goes to 1, Flutter prepares its login view,
     * and the login activity appears only when Flutter answers with code 0. The final result
     * arrives later through notificationNativeLoginSuccess, then ResponseFlutterLogin, then
     * doLoginCallback, which resets LOGIN_STATUS to 0.
     */
    public void login() {
        if (getContext() == null) {
            return;
        }

        if (mInternalState != 0) {
            // doLoginCallback also resets LOGIN_STATUS, so a refused call never blocks later ones.
            doLoginCallback(-1, MirotroUserTools.GetOnlyMessageJson("SDK 未初始化或者初始化错误"));
            return;
        }
        // 登录中，不允许重复拉起
        if(LOGIN_STATUS == 1){
            // A second call while a login is open is dropped without any callback.
            return;
        }
        // Ends with the login result, or when the login page goes away without one.
        LOGIN_STATUS = 1;

        // A plain login clears both bind flags, so a channel result during this login is treated
        // as a login, not a bind.
        isBindLogic = false;
        isDoBindLogin = false;
        callFlutter("user_nativeCallFlutterMethodPrepareLoginView", "", new MethodChannel.Result() {
            @Override
            public void success(Object o) {
                MirotroLog.logD("nativeCallFlutterMethodPrepareLoginView success!");

                // The reply should be JSON with an int "code" and a string "message". getInt runs
                // first, so {"code":0} with no message still shows the page, while non-JSON text
                // leaves code at -1 and sends the exception text to the game with code 1.
                String json = o != null ? o.toString() : "";
                String msg = "";
                int code = -1;

                try {
                    JSONObject object = new JSONObject(json);
                    code = object.getInt("code");
                    msg = object.getString("message");
                } catch (JSONException e) {
                    msg = e.toString();
                }

                if (code == 0) {
                    showFlutterActivity();
                } else {
                    doLoginCallback(1, msg);
                }
            }

            @Override
            public void error(String code, String message, Object data) {
                MirotroLog.logD("nativeCallFlutterMethodPrepareLoginView error" + code);
                doLoginCallback(1, "");
            }

            @Override
            public void notImplemented() {
                // notImplemented only unblocks login; the game gets no LoginCallback in this case.
                LOGIN_STATUS = 0;
            }
        });
    }

    /**
     * Only asks Flutter to log out. Clearing the user, closing the ball and the game's
     * LogoutCallback happen in ResponseFlutterLogout, on the notificationNativeLogout message.
     */
    public void logout() {
        if (getContext() == null) {
            return;
        }

        // 退出时，清除渠道登录标志位
        isBindLogic = false;
        getContext().runOnUiThread(() -> callFlutter("user_nativeCallFlutterMethodLogout", ""));
    }

    /**
     * Works only for a logged-in user whose model reports code 0. Flutter first switches to its
     * bind view; isBindLogic is set and the activity shown only on success, while error or
     * notImplemented leave the flag false.
     */
    public void bindAccount(){
        if(getContext() == null)
        {
            return;
        }

        if(mCurrentUser == null || mCurrentUser.getCode() != 0)
        {
            Log.d(TAG, "尚未登录，不能进行绑定");
            return;
        }

        getContext().runOnUiThread(() -> callFlutter("user_nativeCallFlutterMethodShowBindView", "", new MethodChannel.Result() {
            @Override
            public void success(Object o) {
                isBindLogic = true;
                showFlutterActivity();
            }

            @Override
            public void error(String code, String message, Object data) {
                isBindLogic = false;
            }

            @Override
            public void notImplemented() {
                isBindLogic = false;
            }
        }));
    }

    /**
     * Completes, with the given id, the Flutter call held since notificationNativeYoukeLogin. The
     * held result is cleared after use, so a second call, or a call with nothing pending, does
     * nothing.
     */
    public void onGuestLogin(String imei) {
        if (mYoukeResult != null) {
            mYoukeResult.success(imei);
            mYoukeResult = null;
        }
    }

    /**
     * FlutterActivity's cached-engine builder with the SDK engine name attaches the page to an
     * engine that already exists instead of starting a new one. The transparent background mode
     * keeps the game visible behind it, and the intent starts from MirotroLogic's context, the
     * activity last set by init or onStart.
     */
    private void showFlutterActivity() {
        getContext().runOnUiThread(() -> {
            FlutterActivity.CachedEngineIntentBuilder builder = new FlutterActivity.CachedEngineIntentBuilder(MirotroUserActivity.class, flutterManager.getSdkEngineName());
            builder.backgroundMode(FlutterActivityLaunchConfigs.BackgroundMode.transparent);
            Intent intent = builder.build(MirotroLogic.getInstance().getContext());
            MirotroLogic.getInstance().getContext().startActivity(intent);
        });
    }

    /**
     * Shows the ball and marks it open, then shows a bubble with the profile's title if the
     * profile enables bubbles. Both UI steps are posted to the UI thread, and both read
     * mUserProfile, which the init reply sets.
     */
    public void showFloatBall() {
        MirotroLog.logD("显示悬浮球！");

        getContext().runOnUiThread(() -> {
            FloatingBall.getInstance().show();
            FloatingBall.getInstance().floatBallOpen(true);
        });

        MirotroLog.logD("显示气泡 ：" + mUserProfile.isShowBubble());
        if (mUserProfile.isShowBubble()) {
            getContext().runOnUiThread(() -> {
                FloatingBall.getInstance().BubbleShow(mUserProfile.getBubbleTitle());
            });
        }
    }

    /**
     * For games that turned auto-show off, this lets them show the ball themselves, still only
     * when the profile allows it. With auto-show on it does nothing, because ResponseFlutterLogin
     * already shows the ball after login.
     */
    public void showFloatBallFromClient() {
        if (!mConfig.getAutoShowFloatBall() && (mUserProfile != null && mUserProfile.isShowFloatBall())) {
            showFloatBall();
        }
    }

    /**
     * Returns the same model object that updateUserInfo and ResponseFlutterUpdateUserInfo modify,
     * so callers see later updates.
     */
    public MirotroUserModel getUserInfo() {
        MirotroLog.logD("获取用户数据 = " + mCurrentUser.toInfo());

        return mCurrentUser;
    }


    // 设置数据统计回调
    public void setStatisticsCallback(MirotroUserStatisticsCallback callback) {
        // ResponseStatistics forwards events only while a callback is set; events arriving earlier
        // are dropped.
        mStatisticsCallback = callback;
    }

    protected void setSelectGameListener(MirotroUserSelectGameLoginListener listener) {
        // Used on notificationNativeLoginSelectGame; without a listener the login page is still
        // closed.
        mSelectGameListener = listener;
    }

    /**
     * Opens the Flutter login view directly, skipping login()'s prepare step and LOGIN_STATUS.
     * Only a Flutter error reaches the game, as login code 1.
     */
    protected void doFlutterLogin() {
        // 直接拉起登录页
        callFlutter("user_nativeCallFlutterMethodDoLoginView", "", new MethodChannel.Result() {
            @Override
            public void success(Object result) {

            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                doLoginCallback(1, "");
            }

            @Override
            public void notImplemented() {

            }
        });
    }

    // --------- 资源更新相关代码  -------------
    private String getResourceSizeString(long size) {
        // Converts bytes to mebibytes with one decimal: 1,572,864 / 1024 / 1024 = 1.5, giving
        // "1.5M". String.format uses the default locale, so the decimal mark follows the device
        // settings.
        float sizeF = (float) size / 1024 / 1024;
        return String.format("%.1f", sizeF) + "M";
    }

    private void checkUpdate() {
        // Either goes straight on to initMirotro (no update needed, or the check failed) or first
        // records the new version and size and goes through checkNetwork.
        MirotroLog.logD("开始检查是否需要更新");
        // 初始化资源更新管理器
        ResourceManager.getInstance().checkUpdate(getContext(), new ResourceManager.UpdateCallback() {
            @Override
            public void onUpdateNeeded(int newVersion, long resourceSize) {
                // The version and size are kept for the dialogs and for the progress text in
                // downloadUpdate.
                mResourceVersion = newVersion;
                mResourceSize = resourceSize;
                mResourceSizeString = getResourceSizeString(resourceSize);

                MirotroLog.logD("需要更新， 当前版本号 ： " + ResourceManager.getInstance().getCurrentUpdateConfig().getResourceVersion());
                MirotroLog.logD("需要更新， 新版本号 ： " + newVersion);
                MirotroLog.logD("需要更新， 资源大小 ： " + mResourceSizeString);

                checkNetwork();
            }

            @Override
            public void onNoUpdateNeeded() {
                initMirotro();
            }

            @Override
            public void onError(String error) {
                initMirotro();
            }
        });
    }

    /**
     * Any network other than WIFI shows the confirm dialog, including NONE and devices below API
     * 23, where getNetworkType always reports NONE. Cancelling skips the update and continues init
     * with the current resources.
     */
    private void checkNetwork() {
        // 网络环境，不是 WIFI，弹窗让用户选择升级
        if (!getNetworkType().equals(NETWORK_TYPE_WIFI)) {
            showUpdateDialog(getContext(),
                    GetVersion(),
                    "" + mResourceVersion,
                    "资源大小 : " + mResourceSizeString + "\n当前为非WIFI环境，是否更新新版本？",
                    new UpdateDialog.OnUpdateListener() {

                        @Override
                        public void onUpdate() {
                            downloadUpdate();
                        }

                        @Override
                        public void onCancel() {
                            initMirotro();
                        }
                    });
        } else {
            // WIFI 环境下，直接进入下载环节
            downloadUpdate();
        }
    }
    
    /**
     * Shows a progress dialog and lets ResourceManager download and then extract. Init continues
     * after an extract success, an extract failure or a download failure. The download onSuccess
     * does nothing here; the extract callbacks decide when init goes on.
     */
    private void downloadUpdate(){
        Activity activity = getContext();
        if(activity == null){
            return;
        }
        
        // 显示下载弹窗
        mDownloadDialog = new DownloadDialog(
                activity,
                "", 
                "下载更新资源: 0M/" + mResourceSizeString, 
                "速度 0KB/s",
                GetVersion(),
                "" + mResourceVersion, 
                0, 
                new DownloadDialog.OnProgressListener() {
                    @Override
                    public void onProgress(int progress) {
                    }

                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onError(String error) {
                    }
                });
        mDownloadDialog.show();

        // 开始下载更新
        ResourceManager.getInstance().update(new ResourceManager.DownloadCallback() {
            @Override
            public void onProgress(int progress, String message) {
                if(mDownloadDialog != null){
                    // progress is a percentage, and progress * mResourceSize / 100 is computed as
                    // a long: 50 * 10,485,760 / 100 = 5,242,880 bytes, giving "5.0M". %S
                    // upper-cases both parts, so the text reads "5.0M/10.0M".
                    String downloadText = "下载更新资源: " + String.format("%S/%S", getResourceSizeString(progress * mResourceSize/100), mResourceSizeString);
                    
                     Log.d(TAG, "onProgress: " + progress);
                     Log.d(TAG, "onProgress: " + mResourceSize);
                     Log.d(TAG, "onProgress: " + downloadText);
                    // 更新下载进度
                    mDownloadDialog.updateProgress(progress, message, downloadText);
                }
            }

            @Override
            public void onSuccess() {
                // 下载完成，开始解压，这里可以显示解压进度
            }

            @Override
            public void onError(String error) {
                if(mDownloadDialog != null) {
                    mDownloadDialog.setError(error);
                }
                // 下载过程中出错，让继续初始化
                initMirotro();
            }
        }, new ResourceManager.ExtractCallback() {
            @Override
            public void onProgress(int progress) {
                // 更新解压进度
                if(mDownloadDialog != null){
                    // Extraction reuses the same dialog: the bar shows, for example, "40%" with a
                    // fixed installing label.
                    String message = progress + "%";
                    mDownloadDialog.updateProgress(progress, message, "正在解压安装资源文件...");
                }
            }
            @Override
            public void onSuccess() {
                if(mDownloadDialog != null){
                    // setComplete runs before initMirotro, so the dialog shows as done while the
                    // init parameters are fetched.
                    mDownloadDialog.setComplete();
                }

                initMirotro();
            }
            // An extract failure is shown in the dialog and still continues init, running with
            // the resources already installed.
            @Override
            public void onError(String error) {
                if(mDownloadDialog != null) {
                    mDownloadDialog.setError(error);
                }
                initMirotro();
            }
        });
    }

    // --------- 资源更新相关代码结束 -------------

    private void initMirotro() {
        // State 8 means resource handling is over and SDK init proper starts; init() runs on the
        // UI thread.
        mInternalState = 8;

        // SDK 主动获取初始化参数
        getContext().runOnUiThread(this::init);
    }

    /**
     * Adds the floating ball and its listeners after BaseManager's own init.
     */
    @Override
    protected void init() {
        super.init();

        InitFloatBall();
    }

    /**
     * Uses the single SDK engine from FlutterManager; its name is also what showFlutterActivity
     * and InitSP pass on.
     */
    @Override
    protected void initEngine() {
        // 使用统一引擎
        FlutterManager.getInstance().initSDKEngine();
    }

    /**
     * Registers handleFlutterNotification as the handler for calls from Flutter on the SDK
     * channel.
     */
    @Override
    protected void initChannel() {
        FlutterManager.getInstance().initSDKChannel((methodCall, result) -> {
            this.handleFlutterNotification(methodCall, result);
        });
    }

    /**
     * Sends the config as JSON to Flutter, which answers with the backend profile. Code 0 goes on
     * to the profile, the channel map and channel init, and a non-zero code ends init with
     * InitCallback 7 and the server code. Malformed JSON or a Flutter error ends init with 6.
     * These failures reset the state to 10 so init can be called again, while notImplemented only
     * logs and leaves the state unchanged.
     */
    @Override
    protected void initParam() {
        MirotroLog.logD("获取初始化参数");

        callFlutter("user_nativeCallFlutterMethodInit", mConfig.ToJsonString(), new MethodChannel.Result() {
            @Override
            public void success(Object o) {
                // A null reply becomes the text "null", which is not a JSON object, so parsing
                // throws and init ends on the code 6 path.
                if (o == null) {
                    o = "null";
                }
                MirotroLog.logD("心悦 SDK 后台回调 success: " + o);

                // 处理服务器回调的 初始化 参数
                try {
                    JSONObject msg = new JSONObject();
                    JSONObject obj = new JSONObject(o.toString());

                    // 返回值结构统一 code : 0 -> 成功，
                    // data -> ProfileResult : 配置信息
                    // msg : 错误输出，方便 Debug
                    int code = obj.getInt("code");
                    if (code == 0) {
                        // 获取配置对象
                        DoUserProfile(o.toString());
                        // 创建渠道对象
                        initChannelMap();
                        // 初始化渠道
                        InitChannelLogin();
                    } else {
                        // For example, a reply {"code":3,"msg":"x"} gives the game
                        // {"serverCode":3,"message":"x"}.
                        msg.put("serverCode", code);
                        msg.put("message", obj.getString("msg"));

                        mInternalState = 10;
                        getContext().runOnUiThread(() -> mCallback.InitCallback(7, msg.toString()));
                    }

                } catch (JSONException e) {
                    // 初始化失败
                    mInternalState = 10;
                    getContext().runOnUiThread(() -> mCallback.InitCallback(6, "{\"message\": " +
                            "\"json error!\"}"));
                }
            }

            @Override
            public void error(String code, String message, Object data) {
                MirotroLog.logD("error:  " + code + message, TAG);
                mInternalState = 10;
                getContext().runOnUiThread(() -> mCallback.InitCallback(6, "{\"message\": " +
                        "\"json error!\"}"));
            }

            @Override
            public void notImplemented() {
                MirotroLog.logD("notImplemented: ", TAG);
            }
        });
    }

    /**
     * Builds one login proxy per enabled channel config, keyed by ChannelName. Existing entries
     * are kept, so a repeat run only adds new channels, and configs with status false are skipped.
     * An empty config map leaves an empty channel map, which InitChannelLogin treats as no
     * channels and finishes init.
     */
    protected void initChannelMap() {
        MirotroLog.logD("初始化渠道登录数据");

        if (mLoginChannelMap == null) {
            mLoginChannelMap = new HashMap<>();
        }

        if (mUserProfile.getLoginConfigMap().isEmpty()) {
            return;
        }

        for (MirotroLoginConfig config : mUserProfile.getLoginConfigMap().values()) {
            if (mLoginChannelMap.containsKey(config.ChannelName)) {
                continue;
            }

            if(!config.status){
                continue;
            }
            
            MirotroLoginFactory proxy =
                    new MirotroLoginFactory(config.className, config.ChannelName,
                            config.ChannelName);
            mLoginChannelMap.put(config.ChannelName, proxy);

            MirotroLog.logD("添加渠道 ： " + config.ChannelName);
        }
    }

    /**
     * With no channels, init finishes here with code 0. Otherwise each proxy gets its config and
     * mLoginListener, and completion is left to the listener's initCallback and DoChannelInit.
     */
    protected void InitChannelLogin() {
        if (mLoginChannelMap == null || mLoginChannelMap.isEmpty()) {
            mInternalState = 0;
            getContext().runOnUiThread(() -> {
                mCallback.InitCallback(0, "{\"message\": \"success!\"}");
            });
            return;
        }

        MirotroLog.logD("InitChannelLogin:  初始化渠道！");

        mInternalState = 7;

        for (MirotroLoginProxy proxy : mLoginChannelMap.values()) {
            String proxyName = proxy.getName();
            MirotroLoginConfig config = mUserProfile.getLoginConfigMap().get(proxyName);
            // The Apple channel gets a URL-encoded callback address in Extension1, chosen by
            // mConfig.env: 4 picks one host, and any other value picks the other.
            if(proxyName.equals("LOGIN_APPLE")){
                if(config != null) {
                    if (mConfig.env == 4) {
                        config.Extension1 = "https%3A%2F%2Fos.sdk-host.example%2Fservice_user%2Fapi%2Fv3%2FappleWebCallback";
                    } else {
                        config.Extension1 = "https%3A%2F%2Fsdk-host.example%2Fservice_user%2Fapi%2Fv3%2FappleWebCallback";
                    }
                }
            }
            // A proxy whose name has no config entry is not initialized.
            if (config != null) {
                proxy.Init(getContext(), config, mLoginListener);
                MirotroLog.logD("初始化渠道： " + config.ChannelName);
            }
        }

        // A channel may call back inside Init itself, which lets DoChannelInit reach state 0
        // during the loop. This check keeps that finished state from being overwritten with 6
        // (channels still initializing).
        if (mInternalState != 0) {
            mInternalState = 6;
        }
    }

    /**
     * A click on the ball opens the user center. A bubble click or a bubble close both call
     * cacheBubble on the profile, and the click also opens the bubble link in another app through
     * openUrlWithOther.
     */
    private void InitFloatBall() {
        MirotroLog.logD("初始化悬浮球");

        FloatingBall.getInstance().Init(getContext());

        // 监听悬浮球各个事件
        FloatingBall.getInstance().setListener(new FloatingBall.FloatingLayerListener() {
            @Override
            public void onClose() {
            }

            @Override
            public void onClick() {
                UserManager.ShowUserCenter();
            }

            @Override
            public void onBubbleClick() {
                mUserProfile.cacheBubble();
                openUrlWithOther(mUserProfile.getBubbleLink());
            }

            @Override
            public void onBubbleClose() {
                mUserProfile.cacheBubble();
            }
        });
    }

    protected static void ShowUserCenter() {
        XinyousheManager.getInstance().XinyousheShow();
    }

    /**
     * Replaces the profile with the init reply. XinyousheManager is initialized only when the
     * profile enables the floating ball, the same switch that decides whether the ball is shown.
     */
    protected void DoUserProfile(String json) {
        Log.d(TAG, "DoUserProfile: " + json);
        mUserProfile = new MirotroUserProfile(json);
        if (mUserProfile.isShowFloatBall()) {
            XinyousheManager.getInstance().init(new XinyousheConfig(mConfig.ToJsonString()));
        }
    }

    /**
     * Clears isDoBindLogin at once, then logs out of each channel proxy on the UI thread; a
     * missing or empty map leaves only the flag change.
     */
    private void channelLogout() {
        isDoBindLogin = false;
        getContext().runOnUiThread(()->{
            if (mLoginChannelMap == null || mLoginChannelMap.isEmpty()) {
                return;
            }

            for (Map.Entry<String, MirotroLoginProxy> entry : mLoginChannelMap.entrySet()) {
                entry.getValue().Logout();
            }
        });
    }

    /**
     * Accepts either a bare string starting with "http" or JSON with a "url" field, such as
     * {"url":"..."}; anything else, including JSON without that field, is rejected. The page opens
     * in the SDK's web view on top of the login activity when that exists, otherwise on the shared
     * context.
     */
    public void openBrowser(String content){
        String url = content.startsWith("http") ? content : "";
        if (!url.startsWith("http")) {
            try {
                JSONObject json = new JSONObject(content);
                url = json.getString("url");
            } catch (JSONException e) {
                url = "";
            }
        }

        if (url.isEmpty()) {
            Log.e(TAG, "跳转错误，url 不合法");
            return;
        }

        Activity openActivity = mMirotroUserActivity == null ? getContext() : mMirotroUserActivity;
        MirotroTools.openUrlWithWebView(openActivity, url);
    }

    /**
     * Uses the same input rules as openBrowser, but hands the URL to the system with ACTION_VIEW,
     * so another app such as a browser opens it.
     */
    private void openUrlWithOther(String content) {
        String url = content;

        if (!url.startsWith("http")) {
            try {
                JSONObject json = new JSONObject(content);
                url = json.getString("url");
            } catch (JSONException e) {
                url = "";
            }
        }

        if (url.isEmpty()) {
            Log.e(TAG, "跳转错误，url 不合法");
            return;
        }

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        Uri content_url = Uri.parse(url);
        intent.setData(content_url);
        getContext().startActivity(intent);
    }

    private void updateUserInfo() {
        // Pulls the full user info from Flutter and merges it into mCurrentUser, then passes the
        // result to XinyousheManager's login. With no current user or a null reply nothing
        // happens, and Flutter errors are ignored.
        callFlutter("user_nativeCallFlutterMethodGetUserInfo", " ", new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                if (mCurrentUser == null || result == null) {
                    return;
                }

                MirotroLog.logD("更新用户数据 ： " + result);
                mCurrentUser.updateUserInfo(result);

                XinyousheManager.getInstance().XinyousheLogin(new XinyousheLoginInfo(getUserInfo().toInfo()));
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {

            }

            @Override
            public void notImplemented() {

            }
        });
    }

    /**
     * Runs after each channel init callback. With two or more channels it waits while any proxy
     * status is 1 or -1: for A=0 and B=1 it returns, and B's later callback with B=0 completes.
     * With one channel the first callback completes at once. Completion sets state 0 and sends
     * code 0 with a status map for each channel, even when channels failed.
     */
    private void DoChannelInit() {
        // 当前有渠道还在初始化，等待中
        if (mLoginChannelMap.size() > 1) {
            for (MirotroLoginProxy proxy : mLoginChannelMap.values()) {
                if (proxy.getStatus() == 1 || proxy.getStatus() == -1) {
                    // 存在没有初始化完成渠道，等待
                    return;
                }
            }
        }

        // 初始化完成，发送通知，成功
        JSONObject object = new JSONObject();

        try {
            object.put("code", 0);
            object.put("message", "心悦 SDK 初始化完毕");

            JSONObject data = new JSONObject();
            for (MirotroLoginProxy proxy : mLoginChannelMap.values()) {
                JSONObject proxyStatus = new JSONObject();

                MirotroLog.logD("proxy name = " + proxy.getName());
                MirotroLog.logD("proxy status = " + proxy.getResultString());

                proxyStatus.put("status", proxy.getStatus());
                proxyStatus.put("message", proxy.getResultString());

                data.put(proxy.getName(), proxyStatus);
            }

            object.put("data", data);

        } catch (JSONException ignore) {
        }

        mInternalState = 0;
        getContext().runOnUiThread(() -> {
            mCallback.InitCallback(0, object.toString());
        });
    }

    private void DoCallFlutterMethodChannelInit(String status) {
        // The argument sent to Flutter is the channel name passed from initCallback.
        callFlutter("user_nativeCallFlutterMethodChannelInit", status, new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                MirotroLog.logD("DoCallFlutterMethodChannelInit: success！");
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                MirotroLog.logE("DoCallFlutterMethodChannelInit: error！");
            }

            @Override
            public void notImplemented() {
            }
        });
    }

    private void DoCallFlutterMethodChannelLoginResult(String channel, String result) {
        // Sends {"channel":..., "content":<raw channel JSON as a string>} to Flutter; failures are
        // only logged.
        JSONObject root = new JSONObject();
        try {
            root.put("channel", channel);
            root.put("content", result);
        } catch (JSONException ignore) {

        }

        callFlutter("user_nativeCallFlutterMethodChannelLoginResult", root.toString(), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                MirotroLog.logD("nativeCallFlutterMethodChannelLoginResult: success！");
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                MirotroLog.logE("nativeCallFlutterMethodChannelLoginResult: error！");
            }

            @Override
            public void notImplemented() {

            }
        });
    }

    // 处理渠道切换账号返回到 flutter
    private void DoCallFlutterMethodBindLoginResult(String channel, String result){
        // Uses the same payload shape as the channel login result, sent under its own method name.
        JSONObject root = new JSONObject();
        try {
            root.put("channel", channel);
            root.put("content", result);
        } catch (JSONException e) {
            Log.d(TAG, "渠道登录 json 错误 " + e);
        }

        callFlutter("user_nativeCallFlutterMethodBindLoginResult", root.toString(), new MethodChannel.Result() {
            @Override
            public void success(Object result) {
                MirotroLog.logD("nativeCallFlutterMethodBindLoginResult: success！");
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                MirotroLog.logE("nativeCallFlutterMethodBindLoginResult: error！");
            }

            @Override
            public void notImplemented() {

            }
        });
    }

    @Override
    protected void handleFlutterNotification(MethodCall call, MethodChannel.Result result) {
        // Method names take the form "user_<name>", and only the second "_" segment is used:
        // "user_notificationNativeClose" selects notificationNativeClose. Calls without the "user"
        // prefix are ignored. Arguments are cast to String, so Flutter must send text. Most cases
        // answer at once with {"code":0,"message":"success"}, while channel and bind logins answer
        // with their own result JSON.
        String[] methodName = call.method.split("_");
        if (methodName.length >= 2 && methodName[0].equals("user")) {
            String method = methodName[1];
            String argu = (String) call.arguments;

            switch (method) {
                case "notificationNativeLogout":
                    ResponseFlutterLogout();
                    result.success(quickCallbackSuccess());
                    break;

                case "notificationNativeLogoutChannel":
                    ResponseFlutterLogoutChannel(argu);
                    result.success(quickCallbackSuccess());
                    break;

                case "notificationNativeLoginSuccess":
                    ResponseFlutterLogin(argu);
                    result.success(quickCallbackSuccess());
                    break;

                case "notificationNativeLoginSelectGame":
                    ResponseSelectGameLogin();
                    // 返回空
                    result.success("");
                    break;
                case "notificationNativeUpdateUserInfo":
                    ResponseFlutterUpdateUserInfo(argu);
                    result.success(quickCallbackSuccess());
                    break;

                case "notificationNativeStatistics":
                    ResponseStatistics(argu);
                    result.success(quickCallbackSuccess());
                    break;

                case "notificationNativeDataStorage":
                    result.success(MirotroUserTools.dataStorage(argu));
                    break;

                case "notificationNativeYoukeLogin":
                    // The result stays open; Flutter's call completes only when the game calls
                    // onGuestLogin.
                    mYoukeResult = result;
                    ResponseFlutterYoukeLogin();
                    break;

                case "notificationNativeOpenUrl":
                    openBrowser(argu);
                    result.success(quickCallbackSuccess());
                    break;

                case "notificationNativeOpenUrlWithOther":
                    openUrlWithOther(argu);
                    result.success(quickCallbackSuccess());
                    break;

                case "notificationNativeChannelLogin":
                    result.success(ResponseChannelLogin(argu));
                    break;
                case "notificationNativeClose":
                    ResponseFlutterClose();
                    result.success(quickCallbackSuccess());
                    break;
                case "notificationNativeBindLogin":
                    result.success(ResponseFlutterBindLogin(argu));
                    break;
                case "notificationNativeGameTimeOut":
                    ResponseFlutterGameTimeOut(argu);
                    result.success(quickCallbackSuccess());
                    break;
                default:
                    Log.e(TAG, "InitFlutterChannel: method " + method + " not found!");
                    break;
            }
        }
    }

    @Override
    protected MethodChannel currentChannel() {
        return flutterManager.getSdkChannel();
    }

    // Flutter 回调相关方法处理
    protected void ResponseFlutterLogin(String info) {
        // Posted to the UI thread. It closes the login page, and it builds the user from Flutter's
        // info only if none exists, so a user kept from an earlier login is reused and only gets
        // the new channel info. It then reports the user's code to the game, which also clears
        // LOGIN_STATUS.
        getContext().runOnUiThread(() -> {
            if (mMirotroUserActivity != null) {
                mMirotroUserActivity.finish();
            }

            if (mCurrentUser == null) {
                mCurrentUser = new MirotroUserModel(info);
            }

            mCurrentUser.setChannelInfo(mChannelUserInfo);
            doLoginCallback(mCurrentUser.getCode(), mCurrentUser.getCallbackInfo());

            if (mCurrentUser.getCode() == 0) {
                // 登录成功，显示悬浮球，仅当设置显示
                if (mUserProfile.isShowFloatBall()) {
                    // The ball shows on login only when both the profile and the game's auto-show
                    // setting allow it; otherwise the game can call showFloatBallFromClient.
                    if (mConfig.getAutoShowFloatBall()) {
                        showFloatBall();
                    }
                }
            }

            // 获取用户数据
            updateUserInfo();
        });
    }

    // 游戏时间到，回调游戏
    protected void ResponseFlutterGameTimeOut(String info) {
        getContext().runOnUiThread(() -> mCallback.GameTimeOut(0, info));
    }

    protected void ResponseFlutterLogout() {
        // Clears the user so the next login builds a new model, closes the ball and tells the
        // game. Channel proxies are logged out only on notificationNativeLogoutChannel.
        mCurrentUser = null;
        FloatingBall.getInstance().close();
        FloatingBall.getInstance().floatBallOpen(false);

        // 退出时，清除渠道登录标志位
        isBindLogic = false;

        getContext().runOnUiThread(() -> mCallback.LogoutCallback(0, MirotroUserTools.GetOnlyMessageJson("success")));
    }

    protected void ResponseFlutterLogoutChannel(String argu) {
        channelLogout();
    }

    // 同步数据，通报变化数据
    protected void ResponseFlutterUpdateUserInfo(String argu) {
        mCurrentUser.updateUserInfo(argu);
    }

    // Flutter 页面关闭，销毁 activity
    protected void ResponseFlutterClose() {
        if (mMirotroUserActivity != null) {
            mMirotroUserActivity.finish();
        }
    }

    // 切换账号的处理方式
    protected String ResponseFlutterBindLogin(String argu){
        // The argument may be JSON with a "channel" field or the bare channel name, and a parse
        // failure falls back to the raw text. For a known channel, isDoBindLogin is set before
        // Login so the channel's loginCallback sends the result to the bind flow. An unknown
        // channel returns code -1 and leaves the flag alone.
        String targetChannel = argu;
        try {
            JSONObject json = new JSONObject(argu);
            targetChannel = json.getString("channel");
        } catch (JSONException ignored) {
        }

        if (mLoginChannelMap.containsKey(targetChannel)) {
            isDoBindLogin = true;
            MirotroLoginProxy proxy = mLoginChannelMap.get(targetChannel);
            if (proxy != null) {
                proxy.Login(getContext());
            }

            return quickCallback(0, "success");
        }

        Log.d(TAG, "登录渠道不存在！");
        return quickCallback(-1, "登录渠道不存在！");
    }

    protected void ResponseFlutterYoukeLogin() {
        // Passes the request to the game's GuestLogin; the game answers through onGuestLogin,
        // which completes the held Flutter call.
        getContext().runOnUiThread(() -> {
            mCallback.GuestLogin();
        });
    }

    protected void ResponseSelectGameLogin() {
        // Closes the login page and hands control to the select-game listener, if one is set; no
        // LoginCallback is sent here.
        getContext().runOnUiThread(() -> {
            if (mMirotroUserActivity != null) {
                mMirotroUserActivity.finish();
            }

            if (mSelectGameListener != null) {
                mSelectGameListener.onSelectGameLogin();
            }
        });
    }

    protected String ResponseChannelLogin(String argu) {

        // Uses the same lookup as ResponseFlutterBindLogin without setting the bind flag, so the
        // channel result becomes a normal channel login. An unknown name answers code 1 with
        // "login_failed".
        String targetChannel = argu;
        try {
            JSONObject json = new JSONObject(argu);
            targetChannel = json.getString("channel");
        } catch (JSONException ignored) {
        }

        if (mLoginChannelMap.containsKey(targetChannel)) {
            MirotroLoginProxy proxy = mLoginChannelMap.get(targetChannel);
            if (proxy != null) {
                proxy.Login(getContext());
            }

            return quickCallback(0, "success");
        }

        Log.d(TAG, "登录渠道不存在！");
        return quickCallback(1, "login_failed");
    }

    protected void ResponseStatistics(String argu) {
        MirotroLog.logD("数据统计：" + argu);
        // Expects JSON with eventType, view and event; a missing key or bad JSON drops the event
        // without notice.
        try {
            JSONObject json = new JSONObject(argu);
            String eventType = json.getString("eventType");
            String view = json.getString("view");
            String event = json.getString("event");

            if (mStatisticsCallback != null) {
                mStatisticsCallback.Event(eventType, view, event);
            }
        } catch (JSONException ignored) {
        }
    }

    // 回调登录结果
    private void doLoginCallback(int code, String info) {
        // LOGIN_STATUS is reset before the callback is posted, so a new login can start even
        // before the game's callback runs.
        LOGIN_STATUS = 0;
        getContext().runOnUiThread(() -> {
            mCallback.LoginCallback(code, info);
        });
    }

    // 返回 json 格式数据，供 Flutter 侧获取
    // 注意，安卓此处都使用 String 类型数据
    protected String quickCallback(int code, String message) {
        // For example, quickCallback(1, "login_failed") returns
        // {"code":1,"message":"login_failed"}; on a JSON error the caller gets an empty string.
        JSONObject json = new JSONObject();
        try {
            json.put("code", code);
            json.put("message", message);

            return json.toString();
        } catch (JSONException e) {
            return "";
        }
    }

    protected String quickCallbackSuccess() {
        return quickCallback(0, "success");
    }

    // --------- SDK dependency methods -------------
    public String getProfile() {
        // Returns the raw profile text as received in the init reply.
        return mUserProfile.getOriginString();
    }

    // 获取用户协议
    public String GetUserAgreement() {
        // Before the profile arrives, a default MirotroUserProfile supplies the agreement URL.
        if(mUserProfile == null){
            return  new MirotroUserProfile().getProtocolUrl();
        }else{
            return mUserProfile.getProtocolUrl();
        }
    }

    // 获取隐私协议
    public String GetPrivacyAgreement() {
        return mUserProfile.getPrivacyUrl();
    }

    public void InitSP(Activity activity) {
        // Called from init before any preference is read; the preference store is set up with the
        // SDK engine name.
        MirotroUserTools.InitSharedPreferences(
                activity,
                FlutterManager.getInstance().getSdkEngineName()
        );
    }

    public boolean HasAgreement() {
        // The agreement counts as accepted only when the stored value is exactly "1", the value
        // SetAgreement writes.
        return MirotroUserTools.SPGetString("keyXinyueisAgreement").equals("1");
    }

    public void SetAgreement() {
        MirotroUserTools.SPSetString("keyXinyueisAgreement", "1");
    }

    /**
     * These activity callbacks pass each event on to every channel proxy; before initChannelMap
     * creates the map, the proxy step is skipped.
     */
    public void onCreate(Activity activity) {
        Log.d(TAG, "onCreate:");
        if (mLoginChannelMap == null) {
            return;
        }

        for (MirotroLoginProxy proxy : mLoginChannelMap.values()) {
            proxy.onCreate(activity);
        }
    }

    public void onStart(Activity activity) {
        Log.d(TAG, "onStart: ");

        // onStart also gives the floating ball the activity and makes it MirotroLogic's context,
        // the one showFlutterActivity launches from; this happens even before any channel exists.
        FloatingBall.getInstance().ActivityOnCreate(activity);

        MirotroLogic.getInstance().setContext(activity);

        if (mLoginChannelMap == null) {
            return;
        }

        for (MirotroLoginProxy proxy : mLoginChannelMap.values()) {
            proxy.onStart(activity);
        }
    }

    public void onRestart(Activity activity) {
        Log.d(TAG, "onRestart: ");

        if (mLoginChannelMap == null) {
            return;
        }

        for (MirotroLoginProxy proxy : mLoginChannelMap.values()) {
            proxy.onRestart(activity);
        }
    }

    public void onPause(Activity activity) {
        Log.d(TAG, "onPause: ");

        if (mLoginChannelMap == null) {
            return;
        }

        for (MirotroLoginProxy proxy : mLoginChannelMap.values()) {
            proxy.onPause(activity);
        }
    }

    public void onResume(Activity activity) {
        Log.d(TAG, "onResume: ");

        if (mLoginChannelMap == null) {
            return;
        }

        for (MirotroLoginProxy proxy : mLoginChannelMap.values()) {
            proxy.onResume(activity);
        }
    }

    public void onStop(Activity activity) {
        Log.d(TAG, "onStop: ");

        if (mLoginChannelMap == null) {
            return;
        }

        for (MirotroLoginProxy proxy : mLoginChannelMap.values()) {
            proxy.onStop(activity);
        }
    }

    public void onDestroy(Activity activity) {
        Log.d(TAG, "onDestroy: ");
        // The ball is told about the destroyed activity before the proxies, whether or not
        // channels are set up.
        FloatingBall.getInstance().ActivityOnDestroy(activity);

        if (mLoginChannelMap == null) {
            return;
        }

        for (MirotroLoginProxy proxy : mLoginChannelMap.values()) {
            proxy.onDestroy(activity);
        }
    }

    public void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent: ");

        if (mLoginChannelMap == null) {
            return;
        }

        for (MirotroLoginProxy proxy : mLoginChannelMap.values()) {
            proxy.onNewIntent(intent);
        }
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult: ");

        if (mLoginChannelMap == null) {
            return;
        }

        for (MirotroLoginProxy proxy : mLoginChannelMap.values()) {
            // Every proxy receives each activity result along with its requestCode and resultCode.
            proxy.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    // 获取当前登录渠道
    public String GetCurrentLoginChannel() {
        // 没有获取到渠道信息，临时处理，给到一个默认值
        if(!mCurrentLoginChannel.isEmpty() && mCurrentLoginChannel.length() > 3){
           return mCurrentLoginChannel;
        }

        // A cached value of three characters or fewer counts as unset, so the stored preference is
        // read instead. If that is empty too, "LOGIN_GOOGLE" is cached and returned: "" leads to
        // preference "", which leads to "LOGIN_GOOGLE".
        try {
            mCurrentLoginChannel = MirotroUserTools.SPGetString("current_login_channel");
        }catch (Exception ignored){
        }

        if(mCurrentLoginChannel.isEmpty()){
            mCurrentLoginChannel = "LOGIN_GOOGLE";
        }
        
        return  mCurrentLoginChannel;
    }

    /**
     * 显示更新提示框
     * @param currentVersion 当前版本号
     * @param newVersion 新版本号
     * @param releaseNotes 发布说明
     * @param listener 更新监听器
     */
    public void showUpdateDialog(Activity activity, String currentVersion, String newVersion, String releaseNotes, UpdateDialog.OnUpdateListener listener) {

        // checkNetwork calls this with GetVersion as the current version and the resource version
        // as the new one.
        new UpdateDialog(activity, currentVersion, newVersion, releaseNotes, listener).show();
    }

    /**
     * 显示下载进度弹窗
     */
    public void showDownloadDialog(Activity activity){
        // 初始化下载进度弹窗
        DownloadDialog downloadDialog = new DownloadDialog(
                activity, 
                "statusText", 
                "downloadSize", 
                "speedText", 
                "version", 
                "release", 
                66, 
                new DownloadDialog.OnProgressListener() {
                    @Override
                    public void onProgress(int progress) {
                    }

                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onError(String error) {
                    }                
                });
        downloadDialog.show();
    }

    /**
     * These are the values getNetworkType returns; checkNetwork compares only against WIFI.
     */
    public static final String NETWORK_TYPE_WIFI = "WIFI";
    public static final String NETWORK_TYPE_MOBILE = "MOBILE";
    public static final String NETWORK_TYPE_NONE = "NONE";

    /**
     * Classifies the active network by transport, and WIFI wins over cellular when both are
     * present. Other transports, or missing capabilities, report NONE. The capability query needs
     * API 23, so older devices always get NONE.
     */
    public String getNetworkType(){
        Activity activity = getContext();
        if (activity == null) {
            return NETWORK_TYPE_NONE;
        }
        
        ConnectivityManager cm = (ConnectivityManager) 
            activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            
        NetworkCapabilities caps = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
        }
            
        if (caps == null) {
            return NETWORK_TYPE_NONE; // 无网络
        }
            
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
            return NETWORK_TYPE_WIFI;
        } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
            return NETWORK_TYPE_MOBILE;
        }

        return NETWORK_TYPE_NONE;
    }
    /**
     * 检查存储空间是否可用
     */
    public boolean isStorageAvailable(long requiredSpace) {
        // Compares the free bytes on the volume of the app's files directory with requiredSpace;
        // an equal amount counts as enough.
        StatFs stat = new StatFs(getContext().getFilesDir().getAbsolutePath());
        long availableSpace = stat.getFreeBytes();
        
        return availableSpace >= requiredSpace;
    }
    
    public String GetBuildVersion() {
        return "2.24.1";
    }
    
    /**
     * Shown as the current version in the update and download dialogs.
     */
    public String GetVersion() {
        return "2.7.0";
    }
}
