package com.obtebex.cuae.util;

import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Sets up a WebView for the bank's pages and their pop-up windows.
 */
public class WebViewUtil {

    /**
     * Turns on JavaScript, DOM storage and JavaScript opening windows, and sets the clients. A null
     * WebViewClient leaves the current one. setSupportMultipleWindows is left as the caller set it.
     */
    public static void setupWebViewSettings(WebView webView, WebViewClient webViewClient, WebChromeClient webChromeClient) {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        if (webViewClient != null) {
            webView.setWebViewClient(webViewClient);
        }
        // so that a pop-up's own window.close() reaches onCloseWindow
        webView.setWebChromeClient(webChromeClient);
    }
}
