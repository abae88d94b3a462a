package com.brabebex;

import android.view.View;
import android.webkit.JavascriptInterface;

/**
 * JavaScript interface to call native methods from JS.
 */
public class BrabebexJSInterface {

    private AdView adView;

    public BrabebexJSInterface(AdView adView) {
        this.adView = adView;
    }

    /**
     * Close ad banner.
     * Called from JS.
     */
    @JavascriptInterface
    public void close() {
        adView.stopLoadingAds();
        adView.getHandler().post(new Runnable() {
            @Override
            public void run() {
                adView.setVisibility(View.GONE);
            }
        });
    }
}
