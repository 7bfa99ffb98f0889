/*
 * Lazily creates one shared instance through a holder class. initSDKEngine creates a Flutter
 * engine once, optionally pointing the Dart VM at a hot-updated AOT library named by
 * ResourceManager, runs the default entrypoint and caches the engine under a fixed name.
 * initSDKChannel then looks up that engine and binds the user channel to the given handler.
 * initSDKEngine must therefore run first, and getSdkChannel returns null until initSDKChannel has
 * run.
 */
package com.mirotro.sdk.android;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodChannel;

/**
 * Owns the SDK's single cached Flutter engine and its method channel.
 */
public class FlutterManager {
    private static final String SDK_ENGINE_NAME = "mirotro_sdk_engine";
    private static final String SDK_CHANNEL_NAME = "com.mirotro.sdk/user";

    private MethodChannel mSdkChannel;

    /**
     * The JVM initializes the holder class on the first getInstance call, which gives lazy,
     * thread-safe creation without locking.
     */
    private static class FlutterManagerHolder {
        private static final FlutterManager INSTANCE = new FlutterManager();
    }

    public static FlutterManager getInstance() {
        return FlutterManagerHolder.INSTANCE;
    }

    private FlutterManager() {
    }

    public String getSdkEngineName() {
        return SDK_ENGINE_NAME;
    }

    public void initSDKEngine() {
        // A cached engine is reused as is, so later calls keep whatever libapp path the first call
        // chose.
        if (FlutterEngineCache.getInstance().contains(SDK_ENGINE_NAME)) {
            return;
        }

        // A hot-updated libapp.so replaces the one built into the app.
        String libAppPath = ResourceManager.getInstance().getLibAppPath();
        // With no hot-updated library the VM gets no arguments and loads the libapp built into the
        // app.
        String[] dartVmArgs = libAppPath == null ? new String[0]
                : new String[]{"--aot-shared-library-name=" + libAppPath};
        MirotroLog.logD("创建 Flutter 引擎, libapp = " + libAppPath);

        FlutterEngine engine = new FlutterEngine(MirotroLogic.getInstance().getContext(), dartVmArgs);
        // The entrypoint is started before the engine is cached, so anything that fetches the
        // engine from the cache gets one that is already running Dart.
        engine.getDartExecutor().executeDartEntrypoint(DartExecutor.DartEntrypoint.createDefault());
        FlutterEngineCache.getInstance().put(SDK_ENGINE_NAME, engine);
    }

    public void initSDKChannel(MethodChannel.MethodCallHandler handler) {
        FlutterEngine engine = FlutterEngineCache.getInstance().get(SDK_ENGINE_NAME);
        // Each call creates a new channel on the same name, and the new handler replaces the
        // earlier one on the engine's messenger.
        mSdkChannel = new MethodChannel(engine.getDartExecutor().getBinaryMessenger(), SDK_CHANNEL_NAME);
        mSdkChannel.setMethodCallHandler(handler);
    }

    public MethodChannel getSdkChannel() {
        return mSdkChannel;
    }
}
