/*
 * Template for the SDK's managers: init runs three abstract steps in a fixed order (create the
 * engine, bind the channel, then ask Flutter for the init parameters). The callFlutter overloads
 * send through whatever channel the subclass returns from currentChannel. The FlutterManager
 * singleton is shared, and the context comes from MirotroLogic.
 */
package com.mirotro.sdk.android;

import android.app.Activity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Base of the SDK's managers: sets up the shared Flutter engine and channel, then asks Flutter for
 * the init parameters.
 */
public abstract class BaseManager {
    protected FlutterManager flutterManager = FlutterManager.getInstance();

    /**
     * The order matters when subclasses use FlutterManager: initSDKChannel looks up the engine
     * that initSDKEngine cached.
     */
    protected void init() {
        initEngine();
        initChannel();
        initParam();
    }

    protected abstract void initEngine();

    protected abstract void initChannel();

    protected abstract void initParam();

    protected abstract void handleFlutterNotification(MethodCall call, MethodChannel.Result result);

    protected abstract MethodChannel currentChannel();

    /**
     * Fire and forget: no reply handler is attached, so Flutter's answer and any error are
     * dropped.
     */
    protected void callFlutter(String method, String arg) {
        currentChannel().invokeMethod(method, arg);
    }

    protected void callFlutter(String method, String arg, MethodChannel.Result result) {
        currentChannel().invokeMethod(method, arg, result);
    }

    protected Activity getContext() {
        return MirotroLogic.getInstance().getContext();
    }
}
