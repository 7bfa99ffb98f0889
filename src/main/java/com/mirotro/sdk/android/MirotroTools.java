/*
 * Shows a URL inside the app: a WebView with JavaScript on is placed in a full-screen, untitled
 * dialog over the given activity and loaded before the dialog is shown. A null activity is logged
 * and the call does nothing.
 */
package com.mirotro.sdk.android;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MirotroTools {

    /**
     * Shows the page in a full-screen web view dialog over the given activity.
     */
    public static void openUrlWithWebView(Activity activity, String url) {
        if (activity == null) {
            MirotroLog.logE("openUrlWithWebView: activity is null");
            return;
        }

        WebView webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this view instead of handing it to a
        // browser.
        webView.setWebViewClient(new WebViewClient());

        Dialog dialog = new Dialog(activity, android.R.style.Theme_NoTitleBar_Fullscreen);
        dialog.setContentView(webView);
        Window window = dialog.getWindow();
        if (window != null) {
            // Sizing is applied after setContentView, and skipped when the dialog has no window.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        webView.loadUrl(url);
        dialog.show();
    }
}
