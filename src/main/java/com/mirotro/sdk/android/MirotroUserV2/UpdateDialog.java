/*
 * Builds one non-cancelable update prompt in the constructor, showing the current version, the new
 * version and the release notes. Its two buttons route to OnUpdateListener, and show() displays
 * that same dialog.
 */
package com.mirotro.sdk.android.MirotroUserV2;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * Asks the player whether to download a resource update.
 */
public class UpdateDialog {
    public interface OnUpdateListener {
        void onUpdate();

        void onCancel();
    }

    private final AlertDialog mDialog;

    public UpdateDialog(Activity activity, String currentVersion, String newVersion, String releaseNotes,
                        OnUpdateListener listener) {
        // With setCancelable(false), back presses and outside touches do not close the dialog, so
        // the player has to press a button, and each button calls its listener method.
        mDialog = new AlertDialog.Builder(activity)
                .setTitle("发现新版本")
                .setMessage("当前版本 : " + currentVersion + "\n新版本 : " + newVersion + "\n" + releaseNotes)
                .setCancelable(false)
                .setPositiveButton("更新", (dialog, which) -> listener.onUpdate())
                .setNegativeButton("取消", (dialog, which) -> listener.onCancel())
                .create();
    }

    public void show() {
        mDialog.show();
    }
}
