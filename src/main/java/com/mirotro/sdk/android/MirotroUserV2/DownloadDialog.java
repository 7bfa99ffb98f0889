/*
 * Builds the update dialog in code: a vertical layout with a version line, a status line, a
 * horizontal bar out of 100, a size line and a speed line, inside an AlertDialog that starts
 * non-cancelable and is not shown until show(). Each update changes the views first and then
 * notifies the listener: updateProgress calls onProgress, setError calls onError and setComplete
 * calls onComplete. The listener therefore sees each event after the dialog shows it. These
 * methods touch views, so Android requires them to run on the main thread.
 */
package com.mirotro.sdk.android.MirotroUserV2;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Shows the progress of a resource update: status, downloaded size, speed and a progress bar.
 */
public class DownloadDialog {
    public interface OnProgressListener {
        void onProgress(int progress);

        void onComplete();

        void onError(String error);
    }

    private final AlertDialog mDialog;
    private final TextView mStatusText;
    private final TextView mSizeText;
    private final TextView mSpeedText;
    private final ProgressBar mProgressBar;
    private final OnProgressListener mListener;

    public DownloadDialog(Activity activity, String statusText, String downloadSize, String speedText,
                          String version, String release, int progress, OnProgressListener listener) {
        mListener = listener;

        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Padding values are in pixels, not dp, so the spacing changes with screen density.
        layout.setPadding(48, 32, 48, 32);

        TextView versionText = new TextView(activity);
        versionText.setText("版本 " + version + " → " + release);
        mStatusText = new TextView(activity);
        mStatusText.setText(statusText);
        mSizeText = new TextView(activity);
        mSizeText.setText(downloadSize);
        mSpeedText = new TextView(activity);
        mSpeedText.setText(speedText);
        // The horizontal style attribute gives a determinate bar; a ProgressBar without it is an
        // indeterminate spinner.
        mProgressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        // With a maximum of 100, progress is a percentage; ProgressBar clamps values outside 0 to
        // 100.
        mProgressBar.setMax(100);
        mProgressBar.setProgress(progress);

        layout.addView(versionText);
        layout.addView(mStatusText);
        layout.addView(mProgressBar);
        layout.addView(mSizeText);
        layout.addView(mSpeedText);

        // Not cancelable, so back presses and outside taps are ignored until setError makes it
        // cancelable.
        mDialog = new AlertDialog.Builder(activity).setView(layout).setCancelable(false).create();
    }

    public void show() {
        mDialog.show();
    }

    public void updateProgress(int progress, String speed, String text) {
        mProgressBar.setProgress(progress);
        mSpeedText.setText(speed);
        mSizeText.setText(text);
        mListener.onProgress(progress);
    }

    public void setError(String error) {
        mStatusText.setText("更新失败 : " + error);
        // The game goes on with its installed resources, so the player may close the dialog.
        mDialog.setCancelable(true);
        mListener.onError(error);
    }

    public void setComplete() {
        mProgressBar.setProgress(100);
        mStatusText.setText("更新完成");
        // The dialog is dismissed before onComplete, so the listener can show other UI without
        // this dialog on top.
        mDialog.dismiss();
        mListener.onComplete();
    }
}
