/*
 * Forwards the ad page's load progress to the hosting activity's progress indicator, multiplied by
 * 1000, so 50 becomes 50000.
 */
package com.brabebex;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

class ProgressChromeClient extends WebChromeClient {

    final AdView.BrabebexLoader loader;

    ProgressChromeClient(AdView.BrabebexLoader loader) {
        this.loader = loader;
    }

    public void onProgressChanged(WebView view, int progress) {
        loader.activity.setProgress(progress * 1000);
    }
}
