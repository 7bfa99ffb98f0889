/*
 * Holds the floating ball's start position and size as mutable settings, each with a pixel value
 * and a ratio beside it, plus two flags for edge sticking and auto hiding. A process-wide default
 * instance is built lazily by getDefault and can be replaced with setDefault. Every setter returns
 * the same object, so calls can be chained on it. Because getDefault hands out the shared
 * instance, changing it through a setter changes what every later getDefault caller sees.
 */
package com.mirotro.sdk.android.floatingball;

/**
 * 悬浮球配置参数类
 * 定义悬浮球的初始位置、自定义尺寸等参数
 */
public class FloatingBallConfig {
    /**
     * Marked volatile so the double-checked locking in getDefault publishes a fully constructed
     * object to other threads.
     */
    private static volatile FloatingBallConfig defaultInstance;// 单例实例，用于提供默认配置

    // 初始位置（像素坐标与比例）
    private int initialX = 60;
    private float initialXRatio = 0.10f;
    private int initialY = -1;
    private float initialYRatio = 2.0f / 3.0f;
    private boolean autoStickToEdge = true;
    private boolean autoHide = true;

    // 自定义尺寸
    private int customWidth = -1;  // 自定义宽度
    private float customWidthRatio = 0.10f;
    private int customHeight = -1; // 自定义高度
    private float customHeightRatio = 0.10f;

    /**
     * 获取默认配置单例
     */
    public static FloatingBallConfig getDefault() {
        // The first unlocked check skips synchronization once an instance exists; the second
        // check, inside the lock, stops two threads that both saw null from each creating one.
        if (defaultInstance == null) {
            synchronized (FloatingBallConfig.class) {
                if (defaultInstance == null) defaultInstance = new FloatingBallConfig();
            }
        }
        return defaultInstance;
    }

    /**
     * 设置默认配置
     */
    public static void setDefault(FloatingBallConfig config) {
        // A null argument is ignored, so once set the default can only be swapped for another
        // instance, and getDefault never returns null.
        if (config != null) defaultInstance = config;
    }

    // Getter 方法
    public int getInitialX() {
        return initialX;
    }

    public float getInitialXRatio() {
        return initialXRatio;
    }

    public int getInitialY() {
        return initialY;
    }

    public float getInitialYRatio() {
        return initialYRatio;
    }

    public boolean isAutoStickToEdge() {
        return autoStickToEdge;
    }

    public boolean isAutoHide() {
        return autoHide;
    }

    public int getCustomWidth() {
        return customWidth;
    }

    public float getCustomWidthRatio() {
        return customWidthRatio;
    }

    public int getCustomHeight() {
        return customHeight;
    }

    public float getCustomHeightRatio() {
        return customHeightRatio;
    }

    // 可链式调用的 Setter 方法
    public FloatingBallConfig setInitialPosition(int x, int y) {
        // Sets both pixel coordinates at once; the ratio fields are left as they are.
        this.initialX = x;
        this.initialY = y;
        return this;
    }

    public FloatingBallConfig setInitialX(int x) {
        this.initialX = x;
        return this;
    }

    public FloatingBallConfig setInitialXRatio(float ratioX) {
        this.initialXRatio = ratioX;
        return this;
    }

    public FloatingBallConfig setInitialY(int y) {
        this.initialY = y;
        return this;
    }

    public FloatingBallConfig setInitialYRatio(float ratioY) {
        this.initialYRatio = ratioY;
        return this;
    }

    public FloatingBallConfig setAutoStickToEdge(boolean autoStickToEdge) {
        this.autoStickToEdge = autoStickToEdge;
        return this;
    }

    public FloatingBallConfig setAutoHide(boolean autoHide) {
        this.autoHide = autoHide;
        return this;
    }

    public FloatingBallConfig setCustomWidth(int width) {
        this.customWidth = width;
        return this;
    }

    public FloatingBallConfig setCustomWidthRatio(float ratio) {
        this.customWidthRatio = ratio;
        return this;
    }

    public FloatingBallConfig setCustomHeight(int height) {
        this.customHeight = height;
        return this;
    }

    public FloatingBallConfig setCustomHeightRatio(float ratio) {
        this.customHeightRatio = ratio;
        return this;
    }
}
