/*
 * WebView client for the ad view that logs each page load error with its code, description and
 * failing URL; it keeps the loader it was created for.
 */
package com.brabebex;

import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class ErrorWebViewClient extends WebViewClient {

    final AdView.BrabebexLoader loader;

    ErrorWebViewClient(AdView.BrabebexLoader loader) {
        this.loader = loader;
    }

    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Log.d("brabebex", "Error in webview, errorCode = " + errorCode + " description = " + description + " failingUrl = " + failingUrl);
    }
}
