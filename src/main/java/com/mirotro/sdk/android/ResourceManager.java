/*
 * Manages a downloadable native resource package for the app. It asks a version server whether a
 * newer resource version exists, downloads the zip, unpacks it under the app's private data
 * directory and records the installed version in a version.json file beside it. A caller first
 * calls checkUpdate, which reads the local version.json (writing a default one when it is absent),
 * posts the request through HttpUtils and, when the server version is higher, keeps the advanced
 * config in networkUpdateConfig. update then uses that stored config to download update.zip and
 * hands extraction to the shared executor; after extraction it rewrites version.json from
 * networkUpdateConfig, so the next check compares against the installed version. All state lives
 * in one lazily created singleton that uses the Context passed to the latest entry call.
 */
package com.mirotro.sdk.android;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.mirotro.sdk.android.model.ResourceResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ALL")
public class ResourceManager {

    // 日志标签
    private static final String TAG = "ResourceManager";

    // 下载回调接口
    public interface DownloadCallback {
        /**
         * Progress comes with a formatted speed such as "500.0KB/s", or the "--KB/s" placeholder
         * until a speed has been measured that does not start with "0".
         */
        void onProgress(int progress, String speed);

        /**
         * Called once the download finishes and before extraction starts; the result of extraction
         * is reported separately through ExtractCallback.
         */
        void onSuccess();

        /**
         * Receives precondition failures from update synchronously, and HttpUtils download
         * failures prefixed with "Download failed: ".
         */
        void onError(String error);
    }

    // 解压回调接口
    public interface ExtractCallback {
        /**
         * Progress is the percentage of declared uncompressed bytes written so far, capped at 100
         * and posted to the main thread.
         */
        void onProgress(int progress);

        /**
         * Posted on the main thread from extractZip, but called directly from the download success
         * handler when the SDK directory cannot be resolved.
         */
        void onError(String error);

        void onSuccess();
    }

    // 检查更新回调接口
    public interface UpdateCallback {
        /**
         * newVersion is the server's resource version; fileSize is the size reported for the first
         * zip in the response, or 0 when the response lists none.
         */
        void onUpdateNeeded(int newVersion, long fileSize);

        /**
         * Also sent when the server marks the response as waiting, whatever the version numbers
         * are.
         */
        void onNoUpdateNeeded();

        void onError(String error);
    }

    // 资源状态
    public enum ResourceStatus {
        NOT_DOWNLOADED,  // 未下载
        DOWNLOADING,     // 下载中
        DOWNLOADED,      // 下载完成
        EXTRACTING,      // 解压中
        READY,           // 准备就绪
        FAILED           // 失败
    }

    /**
     * Set by init or setContext and read by every directory helper; while it is null those helpers
     * return null, so downloads report an error and the path getters return null.
     */
    private Context context;
    // 使用单一线程池处理所有异步任务
    private final ScheduledExecutorService executorService = Executors.newScheduledThreadPool(3);
    /**
     * Lazily built default returned by getCurrentUpdateConfig; it is what gets written as the
     * first version.json and what checkUpdate falls back to when no local config can be read.
     */
    private UpdateConfig currentUpdateConfig;
    //从网络上获取的最新版本配置
    private UpdateConfig networkUpdateConfig;


    /**
     * Static, so one flag covers the single instance; it only gates logD, logE and logW, while a
     * few paths call Log directly and log regardless.
     */
    private static boolean isDebug = false;

    public static void setDebug(boolean debug) {
        isDebug = debug;
    }

    // 日志辅助方法
    private void logD(String message) {
        if (isDebug) {
            Log.d(TAG, message);
        }
    }

    private void logE(String message) {
        if (isDebug) {
            Log.e(TAG, message);
        }
    }

    private void logW(String message) {
        if (isDebug) {
            Log.w(TAG, message);
        }
    }

    /**
     * The holder class is initialized on the first call, so the instance is created lazily and
     * exactly once under the JVM's class-initialization rules.
     */
    public static ResourceManager getInstance() {
        return ResourceManagerHolder.INSTANCE;
    }

    private ResourceManager() {
    }

    /**
     * Builds the default on the first call and returns the same object afterwards; when this
     * object is passed to checkUpdate, its resourceVersion and URL may be changed in place.
     */
    public  UpdateConfig getCurrentUpdateConfig() {
        if (currentUpdateConfig == null) {
            currentUpdateConfig = new UpdateConfig("YOUR_APP_ID", "demo", "2.7.0", 2, "android");
        }
        return currentUpdateConfig;
    }

    /**
     * Only stores the Context; each public entry point that takes a Context calls it first so the
     * directory helpers can resolve paths.
     */
    private void init(Context context) {
        this.context = context;
    }

    /**
     * Lets a caller supply a Context without running a check, which update and the libapp.so
     * getters need if no checkUpdate has run yet.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Entry point without an explicit config: version.json is read, or created from the default if
     * missing, and the default object is used directly only when reading returns null.
     */
    public void checkUpdate(Context context, UpdateCallback callback) {
        init(context);
        UpdateConfig currentConfig = readVersionConfig();
        if(currentConfig == null){
            logD("本地配置为 null!");
            currentConfig = getCurrentUpdateConfig();
        }
        checkUpdate(context, currentConfig, callback);
    }

    /**
     * On a newer version, the response handler overwrites the given config's resourceVersion and
     * resourceUrl and keeps that same object as networkUpdateConfig, which update reads later.
     */
    public void checkUpdate(Context context, UpdateConfig currentConfig, UpdateCallback callback) {
        init(context);

        logD("开始检查更新，当前配置：appId=" + currentConfig.getAppId() +
                ", channel=" + currentConfig.getChannel() +
                ", version=" + currentConfig.getVersion() +
                ", resourceVersion=" + currentConfig.getResourceVersion());

        // 发送请求到版本服务器
        String serverUrl = System.getProperty("mirotro.resource.server", "https://version.resource-host.example/rpc");
        // The request envelope comes from getRequestData; the server URL just above can be
        // replaced through the mirotro.resource.server system property before this call.
        Map<String, Object> requestData = getRequestData(currentConfig);

        // 使用HTTP工具类发送请求
        HttpUtils.post(serverUrl, requestData, new HttpUtils.HttpCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    // 解析JSON响应
                    logD("收到服务器响应：" + response);
                    // A JSONException while parsing is reported as "Failed to parse response";
                    // other runtime exceptions are not caught here.
                    ResourceResponse resourceResponse = ResourceResponse.fromJson(response);
                    ResourceResponse.ResourceData data = resourceResponse.getData();
                        // Null data means the response carried no usable payload, and it is
                        // reported as an error rather than as no update.
                        if (data != null) {
                        logD("服务器数据：resourceVersion=" + data.getResourceVersion() +
                                ", needWait=" + data.isWaiting() +
                                ", downloadUrl=" + data.getFullDownloadUrl());

                        // Waiting takes precedence over the version comparison, so even a higher
                        // server version is reported as no update while this flag is set.
                        if(data.isWaiting()){
                            logD("服务器需要等待，返回无需更新");
                            callback.onNoUpdateNeeded();
                            return;
                        }

                        // Strictly greater is required. With local version 3, a server value of 5
                        // triggers an update, while 3 or 2 gives onNoUpdateNeeded, so a lower
                        // server version is not applied.
                        boolean needUpdate = data.getResourceVersion() > currentConfig.getResourceVersion();
                        logD("版本比较：服务器版本=" + data.getResourceVersion() +
                                ", 本地版本=" + currentConfig.getResourceVersion() +
                                ", 需要更新=" + needUpdate);

                        if (needUpdate) {
                            // 更新currentConfig为最新版本信息
                            currentConfig.setResourceVersion(data.getResourceVersion());
                            currentConfig.setResourceUrl(data.getFullDownloadUrl());
                            //保存最新的网络版本号
                            ResourceManager.this.networkUpdateConfig = currentConfig;

                            // 取第一个zip包的大小
                            long fileSize = 0;
                            // Checking for both null and empty keeps the size at 0 when the server
                            // lists no zips.
                            if (data.getZips() != null && !data.getZips().isEmpty()) {
                                fileSize = data.getZips().get(0).getSize();
                            }
                            callback.onUpdateNeeded(data.getResourceVersion(), fileSize);
                        } else {
                            logD("无需更新");
                            callback.onNoUpdateNeeded();
                        }
                    } else {
                        logE("服务器返回数据为空");
                        callback.onError("Invalid response data");
                    }
                } catch (JSONException e) {
                    logE("解析响应失败：" + e.getMessage());
                    callback.onError("Failed to parse response");
                }
            }

            @Override
            public void onError(String error) {
                logE("请求失败：" + error);
                callback.onError(error);
            }
        });
    }

    /**
     * Builds the nested map handed to HttpUtils.post. The top level holds a fixed id, command name
     * and encode flag; data holds the app identity and current resource version; cookies and
     * reqChain are empty containers.
     */
    private static Map<String, Object> getRequestData(UpdateConfig currentConfig) {
        Map<String, Object> requestData = new HashMap<>();
        requestData.put("id", 1);
        requestData.put("cmd", "version.res.getResUpdate");
        requestData.put("encode", 0);

        // 构建data数据
        Map<String, Object> data = new HashMap<>();
        data.put("appId", currentConfig.getAppId());
        data.put("channel", currentConfig.getChannel());
        data.put("packageName", "*");
        data.put("version", currentConfig.getVersion());
        data.put("resVersion", currentConfig.getResourceVersion());

        // 处理resourceType字段，为null时默认设为"android"
        String resourceType = currentConfig.getResourceType();
        // Only null is replaced. An empty resourceType, which getUpdateConfig produces when
        // version.json lacks the key, is sent as it is.
        if (resourceType == null) {
            resourceType = "android";
        }
        // types is a one-element array, so each call requests a single resource type.
        data.put("types", new String[]{resourceType});

        // 构建完整请求数据
        requestData.put("data", data);
        requestData.put("cookies", new HashMap<>());
        requestData.put("reqChain", new ArrayList<>());
        return requestData;
    }

    /**
     * Holds the app identity (appId, channel and version, fixed at construction) plus the mutable
     * resource version and download URL, which checkUpdate advances and saveVersionConfig
     * persists.
     */
    public static class UpdateConfig {
        private final String appId;
        private final String channel;
        private final String version;
        private int resourceVersion;
        private String resourceType;
        /**
         * resourceUrl is not a constructor argument, so it stays null until setResourceUrl is
         * called; getUpdateConfig sets it to "" when the file lacks it.
         */
        private String resourceUrl;

        public UpdateConfig(String appId, String channel, String version, int resourceVersion, String resourceType) {
            this.appId = appId;
            this.channel = channel;
            this.version = version;
            this.resourceVersion = resourceVersion;
            this.resourceType = resourceType;
        }

        public String getAppId() {
            return appId;
        }

        public String getChannel() {
            return channel;
        }

        public String getVersion() {
            return version;
        }

        public int getResourceVersion() {
            return resourceVersion;
        }

        public String getResourceType() {
            return resourceType;
        }

        public String getResourceUrl() {
            return resourceUrl;
        }

        public void setResourceVersion(int resourceVersion) {
            this.resourceVersion = resourceVersion;
        }

        public void setResourceUrl(String resourceUrl) {
            this.resourceUrl = resourceUrl;
        }
    }

    /**
     * Holder idiom behind getInstance.
     */
    private static class ResourceManagerHolder {
        private static final ResourceManager INSTANCE = new ResourceManager();
    }

    // 下载资源到临时zip文件
    private File downloadResourceInternal(String filename, String downloadUrl) throws IOException {
        // Streams the URL body into temp/<filename>.zip under the files directory in 4 KB chunks,
        // overwriting any earlier file. The connection is disconnected even when reading fails,
        // and the IOException propagates to the caller.
        File zipFile = getZipFile(filename);
        if (zipFile == null) {
            throw new IOException("Cannot create zip file");
        }
        // For error status codes, getInputStream throws an IOException, which reaches the caller
        // after disconnect runs.
        HttpURLConnection connection = (HttpURLConnection) new URL(downloadUrl).openConnection();
        try (InputStream in = connection.getInputStream();
             FileOutputStream fos = new FileOutputStream(zipFile)) {
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
            }
        } finally {
            connection.disconnect();
        }
        return zipFile;
    }

    // 获取临时文件
    private File getZipFile(String filename) {
        // Returns null instead of throwing, so downloadResourceInternal reports "Cannot create zip
        // file" both for a missing Context and for a failed mkdirs.
        if (context == null) {
            return null;
        }
        File tempDir = new File(context.getFilesDir(), "temp");
        if (!tempDir.exists()) {
            if (!tempDir.mkdirs()) {
                return null;
            }
        }
        return new File(tempDir, filename + ".zip");
    }

    /**
     * 获取基础资源目录
     * 在应用私有目录下的 resource-host.example 目录中创建
     */
    private File getLocalResourceDir() {
        // The directory is a fixed subfolder of the parent of getFilesDir, which is the app's
        // private data directory. It is created on first use, so calling this changes the
        // filesystem.
        if (context == null) {
            logE("Context 为空，无法获取资源目录");
            return null;
        }

        // Objects.requireNonNull throws if the files directory has no parent; the catch below
        // turns that, and any other failure, into a null return that callers treat as no resource
        // directory.
        try {
            logD("开始获取资源目录");
            // 获取应用私有数据目录
            File appDataDir = new File(Objects.requireNonNull(context.getFilesDir().getParent()));
            logD("应用内部存储目录：" + appDataDir.getAbsolutePath());

            // 在应用私有目录下创建独立的资源目录
            File localDir = new File(appDataDir, "resource-host.example");
            logD("目标资源目录：" + localDir.getAbsolutePath());

            if (!localDir.exists()) {
                logD("资源目录不存在，尝试创建");
                if (!localDir.mkdirs()) {
                    logE("创建资源目录失败：" + localDir.getAbsolutePath());
                    return null;
                }
                logD("资源目录创建成功");
            } else {
                logD("资源目录已存在");
            }
            return localDir;
        } catch (Exception e) {
            logE("获取资源目录时发生异常：" + e.getMessage());
            return null;
        }
    }

    /**
     * 获取 SDK 资源目录
     * 在基础资源目录下的 sdk_v2 目录中创建
     */
    private File getSDKResourceDir() {
        // sdk_v2 is the extraction target and the root searched by the libapp.so getters; a null
        // base directory returns null at once.
        File baseDir = getLocalResourceDir();
        if (baseDir == null) {
            logE("基础资源目录为空，无法创建 SDK 资源目录");
            return null;
        }

        try {
            logD("开始获取 SDK 资源目录");
            File sdkDir = new File(baseDir, "sdk_v2");
            logD("SDK资源目录：" + sdkDir.getAbsolutePath());

            if (!sdkDir.exists()) {
                logD("SDK资源目录不存在，尝试创建");
                if (!sdkDir.mkdirs()) {
                    logE("创建SDK资源目录失败：" + sdkDir.getAbsolutePath());
                    return null;
                }
                logD("SDK资源目录创建成功");
            } else {
                logD("SDK资源目录已存在");
            }
            return sdkDir;
        } catch (Exception e) {
            logE("获取SDK资源目录时发生异常：" + e.getMessage());
            return null;
        }
    }

    // 获取资源目录路径
    public String getResourceDirPath() {
        // Like getLocalResourceDir, this creates the base directory if it is missing, and returns
        // null when it cannot.
        File resourceDir = getLocalResourceDir();
        return resourceDir != null ? resourceDir.getAbsolutePath() : null;
    }

    /**
     * There are three outcomes: the parsed file; the freshly written default when no file existed;
     * or null when the directory or the default write fails, or the file cannot be parsed.
     */
    private UpdateConfig readVersionConfig() {
        logD("开始读取版本配置");
        File resourceDir = getLocalResourceDir();
        if (resourceDir == null) {
            logE("获取资源目录失败");
            return null;
        }

        logD("资源目录路径：" + resourceDir.getAbsolutePath());
        File versionFile = new File(resourceDir, "version.json");
        logD("版本配置文件路径：" + versionFile.getAbsolutePath());

        if (!versionFile.exists()) {
            logD("本地版本文件不存在，将创建默认配置");
            // Writing the default first means later calls read it back from disk, and a successful
            // extraction later overwrites it with the new version.
            if (saveVersionConfig(this.getCurrentUpdateConfig())) {
                logD("默认配置创建成功");
                return this.getCurrentUpdateConfig();
            } else {
                logE("默认配置创建失败");
                return null;
            }
        }

        try {
            logD("开始解析版本配置文件");
            UpdateConfig config = getUpdateConfig(versionFile);
            logD("版本配置读取成功");
            return config;
        } catch (Exception e) {
            logE("读取版本配置失败：" + e.getMessage());
            return null;
        }
    }

    //根据路径读
    private UpdateConfig getUpdateConfig(File versionFile) throws IOException, JSONException {
        logD("开始读取版本配置文件：" + versionFile.getAbsolutePath());

        // Lines are joined without their line breaks; JSON treats those breaks as whitespace, so
        // the parsed object is unchanged.
        StringBuilder contentBuilder = new StringBuilder();
        try (FileInputStream fis = new FileInputStream(versionFile);
             BufferedReader reader = new BufferedReader(new InputStreamReader(fis))) {
            String line;
            while ((line = reader.readLine()) != null) {
                contentBuilder.append(line);
            }
        }

        String content = contentBuilder.toString();
        logD("读取到的配置文件内容：" + content);

        JSONObject json = new JSONObject(content);
        // Missing keys fall back to "" or 0, so a file without resourceVersion makes every
        // positive server version look newer.
        UpdateConfig config = new UpdateConfig(
                json.optString("appId", ""),
                json.optString("channel", ""),
                json.optString("version", ""),
                json.optInt("resourceVersion", 0),
                json.optString("resourceType", "")
        );
        config.setResourceUrl(json.optString("resourceUrl", ""));

        logD("解析后的配置信息：" +
                "\nappId: " + config.getAppId() +
                "\nchannel: " + config.getChannel() +
                "\nversion: " + config.getVersion() +
                "\nresourceVersion: " + config.getResourceVersion() +
                "\nresourceType: " + config.getResourceType() +
                "\nresourceUrl: " + config.getResourceUrl());
        return config;
    }

    /**
     * Writes all six fields and overwrites version.json. Any exception, including one raised when
     * config is null, is logged directly and returned as false.
     */
    private boolean saveVersionConfig(UpdateConfig config) {
        File resourceDir = getLocalResourceDir();
        if (resourceDir == null) {
            return false;
        }
        File versionFile = new File(resourceDir, "version.json");
        try {
            JSONObject json = new JSONObject();
            json.put("appId", config.getAppId());
            json.put("channel", config.getChannel());
            json.put("version", config.getVersion());
            json.put("resourceVersion", config.getResourceVersion());
            json.put("resourceType", config.getResourceType());
            // org.json drops a key whose value is null, so a null URL or resource type is left out
            // of the file and read back as "".
            json.put("resourceUrl", config.getResourceUrl());
            try (FileOutputStream fos = new FileOutputStream(versionFile)) {
                fos.write(json.toString().getBytes());
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Failed to save version config: " + e.getMessage());
            return false;
        }
    }

    /**
     * Only stops the executor: an extraction already running continues, but later downloads cannot
     * start extraction.
     */
    public void release() {
        executorService.shutdown();
    }

    /**
     * update.zip sits directly in the base resource directory, and each download writes to the
     * same path.
     */
    private File getDownloadFile() {
        if (context == null) {
            return null;
        }
        File resourceDir = getLocalResourceDir();
        if (resourceDir == null) {
            return null;
        }
        return new File(resourceDir, "update.zip");
    }

    /**
     * Requires an earlier checkUpdate that found a newer version, since only that path sets
     * networkUpdateConfig; otherwise the download callback gets an error and nothing starts.
     */
    public void update(DownloadCallback downloadCallback, ExtractCallback extractCallback) {
        if (networkUpdateConfig == null) {
            downloadCallback.onError("No update config available");
            return;
        }

        String downloadUrl = networkUpdateConfig.getResourceUrl();
        if (downloadUrl == null || downloadUrl.isEmpty()) {
            downloadCallback.onError("Invalid download URL");
            return;
        }

        File saveFile = getDownloadFile();
        if (saveFile == null) {
            downloadCallback.onError("Failed to create download file");
            return;
        }

        // Speed state lives in this anonymous callback, so each update call starts sampling from
        // scratch.
        HttpUtils.downloadFile(downloadUrl, saveFile, new HttpUtils.DownloadCallback() {
            private long lastTime = 0;
            private long lastDownloadedSize = 0;  // 上次下载的字节数
            private String lastValidSpeedText = "--KB/s";
            private long lastSpeedUpdateTime = 0;
            // Minimum gap between speed recalculations once sampling has started; a call with
            // progress 100 bypasses it.
            private static final long SPEED_UPDATE_INTERVAL = 300L; // 300ms
            private boolean startedSampling = false; // 是否已经开始有效采样

            @Override
            public void onProgress(int progress) {
                long now = System.currentTimeMillis();
                // Size is read from the file on disk, so speed reflects bytes already written to
                // saveFile rather than the progress value.
                long currentSize = saveFile.length();

                // Warm-up phase: the first call only records a baseline and shows the placeholder.
                // Each later call measures speed since the previous call, and the first text not
                // starting with "0" switches to the throttled phase.
                if (!startedSampling) {
                    // 等待阶段：只采样，不显示速度
                    if (lastTime == 0) {
                        lastTime = now;
                        lastDownloadedSize = currentSize;
                        lastSpeedUpdateTime = now;
                        // 仍然要回调进度，但速度用占位
                        downloadCallback.onProgress(progress, lastValidSpeedText);
                        return;
                    }

                    long duration = now - lastTime;
                    long sizeDiff = currentSize - lastDownloadedSize;
                    if (duration > 0) {
                        // Example: 153600 bytes over 300 ms gives 153600 × 1000 / 300 = 512000
                        // B/s, which is above 1024 but below 1048576, so the text is "500.0KB/s".
                        double speed = sizeDiff * 1000.0 / duration;
                        String speedText;
                        if (speed > 1024 * 1024) {
                            speedText = String.format("%.1fMB/s", speed / 1024 / 1024);
                        } else if (speed > 1024) {
                            speedText = String.format("%.1fKB/s", speed / 1024);
                        } else {
                            speedText = String.format("%dB/s", (int) speed);
                        }

                        // 只有“明显有效”才开始显示速度
                        if (speedText != null && !speedText.trim().isEmpty() && !speedText.startsWith("0")) {
                            startedSampling = true;
                            lastValidSpeedText = speedText;
                            lastSpeedUpdateTime = now;
                            lastTime = now;
                            lastDownloadedSize = currentSize;

                            downloadCallback.onProgress(progress, speedText);
                            return;
                        }
                    }
                    // 无效就继续用旧速度
                    lastTime = now;
                    // The baseline still moves forward, so the next measurement covers only the
                    // latest interval.
                    lastDownloadedSize = currentSize;
                    downloadCallback.onProgress(progress, lastValidSpeedText);
                    return;
                }

                // 正常阶段（已经有效）：按节流逻辑刷新
                if (now - lastSpeedUpdateTime >= SPEED_UPDATE_INTERVAL || progress == 100) {
                    String formattedSpeed = "";
                    long duration = now - lastTime;
                    long sizeDiff = currentSize - lastDownloadedSize;
                    // On the progress 100 call, duration can be 0; the text then stays empty, and
                    // the check below falls back to the last valid speed.
                    if (duration > 0) {
                        double speed = sizeDiff * 1000.0 / duration;
                        if (speed > 1024 * 1024) {
                            formattedSpeed = String.format("%.1fMB/s", speed / 1024 / 1024);
                        } else if (speed > 1024) {
                            formattedSpeed = String.format("%.1fKB/s", speed / 1024);
                        } else {
                            formattedSpeed = String.format("%dB/s", (int) speed);
                        }
                    }

                    lastSpeedUpdateTime = now;
                    lastTime = now;
                    lastDownloadedSize = currentSize;

                    if (formattedSpeed != null && !formattedSpeed.trim().isEmpty() && !formattedSpeed.startsWith("0")) {
                        lastValidSpeedText = formattedSpeed;
                    } else {
                        formattedSpeed = lastValidSpeedText;
                    }

                    downloadCallback.onProgress(progress, formattedSpeed);
                } else {
                    // 节流期间，复用上一次
                    downloadCallback.onProgress(progress, lastValidSpeedText);
                }
            }

            @Override
            public void onSuccess(File file) {
                // 最后补齐一次 100%
                downloadCallback.onProgress(100, lastValidSpeedText);
                // Success is reported before extraction begins, so the caller sees download
                // completion and extraction progress separately; the 100% call just above repeats
                // the last valid speed.
                downloadCallback.onSuccess();
                try {
                    // The SDK directory is resolved here, before extraction is queued. A failure
                    // goes to extractCallback directly, not through the main-thread posting used
                    // inside extractZip.
                    File extractDir = getSDKResourceDir();
                    if (extractDir == null) {
                        extractCallback.onError("Failed to get SDK resource directory");
                        logE("Failed to get SDK resource directory");
                        return;
                    }
                    // Extraction runs on the executor so unpacking does not hold the thread that
                    // delivered the download callback; extractZip reports its own outcome through
                    // the main looper.
                    executorService.execute(() -> {
                        try {
                            // 解压zip文件
                            extractZip(file, extractDir, extractCallback);
                        } catch (Exception e) {
                            logE("Failed to extract resource: " + e.getMessage());
                            extractCallback.onError("Failed to extract resource: " + e.getMessage());
                        }
                    });
                } catch (Exception e) {
                    logE("Failed to get SDK resource directory: " + e.getMessage());
                    extractCallback.onError("Failed to get SDK resource directory: " + e.getMessage());
                }
            }

            @Override
            public void onError(String error) {
                // Extraction is not started on this path; only the download failure is reported.
                downloadCallback.onError("Download failed: " + error);
            }
        });
    }

    // 解析zip条目对应的输出文件，要求其位于输出目录之内
    private static File resolveEntryFile(File outputDir, String fileName) throws IOException {
        // Comparing canonical paths resolves ".." and symbolic links. Example: with base
        // /d/sdk_v2, the entry "../version.json" resolves to /d/version.json and is rejected.
        // Adding the separator stops a sibling such as /d/sdk_v2x from passing a plain prefix
        // test. The base itself is allowed, which is what an entry named only "android/" becomes
        // after prefix stripping.
        File outputFile = new File(outputDir, fileName);
        String basePath = outputDir.getCanonicalPath();
        String filePath = outputFile.getCanonicalPath();
        if (!filePath.equals(basePath) && !filePath.startsWith(basePath + File.separator)) {
            throw new IOException("Zip entry is outside of target directory: " + fileName);
        }
        return outputFile;
    }

    //解压缩逻辑
    private void extractZip(File zipFile, File outputDir, ExtractCallback callback) {
        // A first pass over the zip's entry list sums the declared sizes of file entries as the
        // progress denominator; a second streaming pass writes the files. Any exception, including
        // a rejected entry path, stops the rest and is posted as onError. Files already written
        // stay in place and version.json is left unchanged.
        try {
            // 先计算zip包的总大小
            long totalSize = 0;
            try (ZipFile zf = new ZipFile(zipFile)) {
                Enumeration<? extends ZipEntry> entries = zf.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    if (!entry.isDirectory()) {
                        totalSize += entry.getSize();
                    }
                }
            }

            long extractedSize = 0;
            // Both branches do the same work; they differ only in how the zip stream is opened,
            // with java.nio Files used on API 26 and newer.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                try (ZipInputStream zipIn = new ZipInputStream(Files.newInputStream(zipFile.toPath()))) {
                    ZipEntry entry;
                    byte[] buffer = new byte[4096];

                    while ((entry = zipIn.getNextEntry()) != null) {
                        // 处理文件名，去掉android/前缀
                        String fileName = entry.getName();
                        // Stripping the prefix maps "android/jni/arm64-v8a/libapp.so" to
                        // "jni/arm64-v8a/libapp.so", the layout the libapp.so getters expect under
                        // sdk_v2.
                        if (fileName.startsWith("android/")) {
                            fileName = fileName.substring("android/".length());
                        }

                        File outputFile = resolveEntryFile(outputDir, fileName);

                        // A plain file in the way of a directory entry is deleted first so mkdirs
                        // can create the directory; existing directories are kept, so files from
                        // earlier versions that are absent from this zip remain.
                        if (entry.isDirectory()) {
                            // 确保这是一个目录
                            if (outputFile.exists() && !outputFile.isDirectory()) {
                                outputFile.delete();
                            }
                            outputFile.mkdirs();
                            continue;
                        }

                        // 创建父目录
                            File parentDir = outputFile.getParentFile();
                            // Parent directories are created explicitly because a zip need not
                            // hold a separate directory entry for every path.
                            if (parentDir != null) {
                                if (parentDir.exists() && !parentDir.isDirectory()) {
                                    // 如果父目录路径已存在但不是目录，删除它
                                    parentDir.delete();
                                }
                                parentDir.mkdirs();
                            }

                        // 确保输出文件不是目录
                        if (outputFile.exists() && outputFile.isDirectory()) {
                            outputFile.delete();
                        }

                        // 写入文件
                        try (FileOutputStream fos = new FileOutputStream(outputFile)) {
                            int len;
                            while ((len = zipIn.read(buffer)) > 0) {
                                fos.write(buffer, 0, len);
                                extractedSize += len;
                                if (totalSize > 0) {
                                    // Example: with 2000000 total bytes, after 500000 are written
                                    // progress is 500000 × 100 / 2000000 = 25; Math.min caps it at
                                    // 100 if more bytes arrive than the entries declared.
                                    int progress = (int) Math.min(100, (extractedSize * 100 / totalSize));
                                    // One post per 4 KB buffer; progress is a fresh local on each
                                    // pass, so each posted lambda reports the value computed at
                                    // that moment.
                                    new Handler(Looper.getMainLooper()).post(() -> callback.onProgress(progress));
                                }
                            }
                        }
                        // Closing the entry moves the stream on for the next getNextEntry call.
                        zipIn.closeEntry();
                    }
                }
            } else {
                // Same steps as the branch above, for devices below API 26.
                try (ZipInputStream zipIn = new ZipInputStream(new FileInputStream(zipFile))) {
                    ZipEntry entry;
                    byte[] buffer = new byte[4096];
                    while ((entry = zipIn.getNextEntry()) != null) {
                        // 处理文件名，去掉android/前缀
                        String fileName = entry.getName();
                        if (fileName.startsWith("android/")) {
                            fileName = fileName.substring("android/".length());
                        }

                        File outputFile = resolveEntryFile(outputDir, fileName);
                        if (entry.isDirectory()) {
                            // 确保这是一个目录
                            if (outputFile.exists() && !outputFile.isDirectory()) {
                                outputFile.delete();
                            }
                            outputFile.mkdirs();
                            continue;
                        }

                        // 创建父目录
                        File parentDir = outputFile.getParentFile();
                        if (parentDir != null) {
                            if (parentDir.exists() && !parentDir.isDirectory()) {
                                // 如果父目录路径已存在但不是目录，删除它
                                parentDir.delete();
                            }
                            parentDir.mkdirs();
                        }

                        // 确保输出文件不是目录
                        if (outputFile.exists() && outputFile.isDirectory()) {
                            outputFile.delete();
                        }

                        // 写入文件
                        try (FileOutputStream fos = new FileOutputStream(outputFile)) {
                            int len;
                            while ((len = zipIn.read(buffer)) > 0) {
                                fos.write(buffer, 0, len);
                                extractedSize += len;
                                if (totalSize > 0) {
                                    int progress = (int) Math.min(100, (extractedSize * 100 / totalSize));
                                    new Handler(Looper.getMainLooper()).post(() -> callback.onProgress(progress));
                                }
                            }
                        }
                        zipIn.closeEntry();
                    }
                }
            }

            // version.json is written only after every entry has been written, so after a failed
            // extraction the next checkUpdate still compares against the older version.
            if (!saveVersionConfig(this.networkUpdateConfig)) {
                throw new IOException("Failed to save version config");
            }

            // 确保在主线程调用 onSuccess
            new Handler(Looper.getMainLooper()).post(callback::onSuccess);

        } catch (Exception e) {
            // Logged through Log.e directly, so this appears even when debug logging is off.
            Log.e(TAG, "解压失败: " + e.getMessage());
            new Handler(Looper.getMainLooper()).post(() -> callback.onError("解压失败: " + e.getMessage()));
        }
    }

    //调试方法，检查资源文件
    public void checkResourceFiles(Context context) {
        // Debug inspection: the directory helpers it calls create the base and sdk_v2 directories
        // if they are missing; it then logs their contents and the parsed version.json.
        init(context);
        logD("开始检查资源文件");

        try {
            // 检查基础资源目录
            File baseDir = getLocalResourceDir();
            if (baseDir == null) {
                logE("基础资源目录获取失败");
                return;
            }

            logD("基础资源目录：" + baseDir.getAbsolutePath());
            logD("基础资源目录存在：" + baseDir.exists());

            // 列出所有文件和目录
            if (baseDir.exists()) {
                logD("基础资源目录内容：");
                listFiles(baseDir, 1);
            }

            // 检查 SDK 资源目录
            File sdkDir = getSDKResourceDir();
            if (sdkDir == null) {
                logE("SDK资源目录获取失败");
                return;
            }

            logD("SDK资源目录：" + sdkDir.getAbsolutePath());
            logD("SDK资源目录存在：" + sdkDir.exists());

            // 列出所有文件和目录
            if (sdkDir.exists()) {
                logD("SDK资源目录内容：");
                listFiles(sdkDir, 1);
            }

            // 检查版本配置文件
            File versionFile = new File(baseDir, "version.json");
            logD("版本配置文件：" + versionFile.getAbsolutePath());
            logD("版本配置文件存在：" + versionFile.exists());

            if (versionFile.exists()) {
                logD("版本配置文件大小：" + versionFile.length() + " bytes");
                try {
                    UpdateConfig config = getUpdateConfig(versionFile);
                    logD("版本配置内容：" +
                            "\nappId: " + config.getAppId() +
                            "\nchannel: " + config.getChannel() +
                            "\nversion: " + config.getVersion() +
                            "\nresourceVersion: " + config.getResourceVersion() +
                            "\nresourceType: " + config.getResourceType() +
                            "\nresourceUrl: " + config.getResourceUrl());
                } catch (Exception e) {
                    logE("读取版本配置失败：" + e.getMessage());
                }
            }
        } catch (Exception e) {
            logE("检查过程中发生异常：" + e.getMessage());
        }
    }

    //调试方法，递归列出文件
    private void listFiles(File dir, int level) {
        logD("开始遍历目录：" + dir.getAbsolutePath());
        // listFiles returns null for a non-directory or on an I/O error; this is logged and ends
        // this branch of the recursion.
        File[] files = dir.listFiles();
        if (files == null) {
            logE("目录为空或无法访问：" + dir.getAbsolutePath());
            return;
        }
        // Two spaces per level: top-level entries get two spaces, and each nested level adds two
        // more.
        String indent = "  ".repeat(level);
        for (File file : files) {
            logD(indent + (file.isDirectory() ? "[目录] " : "[文件] ") +
                    file.getAbsolutePath() +
                    " (" + file.length() + " bytes)");
            if (file.isDirectory()) {
                listFiles(file, level + 1);
            }
        }
    }

    /**
     * 获取 armv7 架构的 libapp.so 文件路径
     *
     * @return armv7 架构的 libapp.so 文件路径，如果文件不存在则返回 null
     */
    public String getArmv7LibAppPath() {
        // Fixed-ABI variant: it looks only under jni/armeabi-v7a whatever the device, and returns
        // null when sdk_v2 is unavailable or the file is absent.
        File sdkDir = getSDKResourceDir();
        if (sdkDir == null) {
            logE("SDK资源目录获取失败，无法获取 armv7 libapp.so 路径");
            return null;
        }

        // 构建 armv7 架构的路径
        String archType = "armeabi-v7a";
        File libAppFile = new File(sdkDir, "jni/" + archType + "/libapp.so");
        String filePath = libAppFile.getAbsolutePath();

        logD("检查 armv7 libapp.so 文件：" + filePath);

        if (!libAppFile.exists()) {
            logE("armv7 libapp.so 文件不存在：" + filePath);
            return null;
        }

        logD("armv7 libapp.so 文件存在，大小：" + libAppFile.length() + " bytes");
        return filePath;
    }

    /**
     * 获取 arm64 架构的 libapp.so 文件路径
     *
     * @return arm64 架构的 libapp.so 文件路径，如果文件不存在则返回 null
     */
    public String getArm64LibAppPath() {
        // Same as the armv7 lookup, but under jni/arm64-v8a.
        File sdkDir = getSDKResourceDir();
        if (sdkDir == null) {
            logE("SDK资源目录获取失败，无法获取 arm64 libapp.so 路径");
            return null;
        }

        // 构建 arm64 架构的路径
        String archType = "arm64-v8a";
        File libAppFile = new File(sdkDir, "jni/" + archType + "/libapp.so");
        String filePath = libAppFile.getAbsolutePath();

        logD("检查 arm64 libapp.so 文件：" + filePath);

        if (!libAppFile.exists()) {
            logE("arm64 libapp.so 文件不存在：" + filePath);
            return null;
        }

        logD("arm64 libapp.so 文件存在，大小：" + libAppFile.length() + " bytes");
        return filePath;
    }

    /**
     * 获取当前系统架构的 libapp.so 文件路径
     *
     * @return 适配当前系统架构的 libapp.so 文件路径，如果文件不存在则返回 null
     */
    public String getLibAppPath() {
        // The ABI folder comes from os.arch through getSystemArchitecture, so the result depends
        // on the running device. An x86 or x86_64 result, or the empty unknown result, returns
        // null before any file check and is logged through Log.d regardless of the debug flag.
        File sdkDir = getSDKResourceDir();
        if (sdkDir == null) {
            logE("SDK资源目录获取失败，无法获取 libapp.so 路径");
            return null;
        }

        // 获取系统架构
        String systemArch = getSystemArchitecture();

        // 检查当前设备是否是x86架构或架构未知，如果是则返回null
        if (systemArch.contains("x86") || systemArch.isEmpty()) {
            Log.d(TAG, "获取架构异常 : " + systemArch);
            return null;
        }

        // 构建架构对应的路径
        File libAppFile = new File(sdkDir, "jni/" + systemArch + "/libapp.so");
        String filePath = libAppFile.getAbsolutePath();

        logD("检查 libapp.so 文件：" + filePath);

        if (!libAppFile.exists()) {
            logE("libapp.so 文件不存在：" + filePath);
            return null;
        }

        logD("libapp.so 文件存在，大小：" + libAppFile.length() + " bytes");
        return filePath;
    }

    /**
     * 获取当前系统架构
     *
     * @return 系统架构类型，如 "arm64-v8a"、"armeabi-v7a" 等，无法识别时返回空字符串
     */
    public String getSystemArchitecture() {
        // Order matters: "aarch64" and "arm64" are tested before the plain "arm" check because
        // "arm64" contains "arm", and "x86_64" is tested before "x86" for the same reason. For
        // example, "armv7l" maps to armeabi-v7a, and an unmatched value, a null property or an
        // exception yields "".
        try {
            // 使用System.getProperty获取系统架构
            String osArch = System.getProperty("os.arch");
            if (osArch != null) {
                if (osArch.contains("aarch64") || osArch.contains("arm64")) {
                    return "arm64-v8a";
                } else if (osArch.contains("arm")) {
                    return "armeabi-v7a";
                } else if (osArch.contains("x86_64")) {
                    return "x86_64";
                } else if (osArch.contains("x86")) {
                    return "x86";
                }
            }
        } catch (Exception e) {
            // 忽略异常
        }

        // The empty string is the unknown-architecture result that getLibAppPath rejects.
        return "";
    }
}
