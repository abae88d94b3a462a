package it.lannorio.fastnewsreader.CustomWebComponents;

import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import it.lannorio.fastnewsreader.Globals.Globals;

/**
 * Hides the article's progress bar once the page has loaded.
 */
public class CustomChromeClient extends WebChromeClient {
    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        Globals g = Globals.getInstance();
        if (newProgress == 100)
            g.gpb.setVisibility(View.GONE);
    }
}
