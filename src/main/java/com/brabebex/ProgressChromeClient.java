package com.brabebex;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

class ProgressChromeClient extends WebChromeClient {

    final AdView.BrabebexLoader outer;

    ProgressChromeClient(AdView.BrabebexLoader adview) {
        outer = adview;
    }

    public void onProgressChanged(WebView view, int progress) {
        outer.activity.setProgress(progress * 1000);
    }
}
