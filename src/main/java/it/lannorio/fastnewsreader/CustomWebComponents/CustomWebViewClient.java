/*
 * Hides the progress bar held in Globals whenever the WebView finishes loading a page.
 */
package it.lannorio.fastnewsreader.CustomWebComponents;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import it.lannorio.fastnewsreader.Globals.Globals;

/**
 * Hides the article's progress bar once the page has loaded.
 */
public class CustomWebViewClient extends WebViewClient {
    public CustomWebViewClient(Activity activity) {
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Globals.gpb is read at call time, so it must be set before any page finishes, or this
        // call throws.
        Globals.getInstance().gpb.setVisibility(View.GONE);
    }
}
