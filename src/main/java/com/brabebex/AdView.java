/*
 * Shows ads in a 320 by 50 dp WebView inside this layout and refreshes them while the view stays
 * visible. Each time the view becomes visible, running work is cancelled, the height is fixed and
 * a new BrabebexLoader starts. The loader builds the WebView on the UI thread, fetches the first
 * ad through AdProvider in the background and schedules an AdRotator on a new Timer to fetch again
 * every two minutes. Detaching, any visibility change and stopLoadingAds cancel both loader and
 * timer. The hosting context must be an Activity.
 */
package com.brabebex;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Class that represents the object with ad.
 * In order to show ad, just add AdView object to the layout of the activity.
 */
public class AdView extends RelativeLayout {

    /**
     * Ad size in dp, converted to pixels with the display density; 50 dp at density 2.0 is 100 px.
     */
    public static final int AD_BLOCK_HEIGHT = 50;
    public static final int AD_BLOCK_WIDTH = 320;

    private BrabebexLoader task;
    private Timer timer;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Makes the view one ad tall: sets the minimum height and, with no layout params yet,
     * full-width params of that height; existing params only get their height replaced.
     */
    private void checkAndCorrectSize() {
        float height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, AD_BLOCK_HEIGHT, getResources().getDisplayMetrics());
        setMinimumHeight((int) height);

        if (getLayoutParams() == null) {
            RelativeLayout.LayoutParams layoutParams = new LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, (int) height);
            setLayoutParams(layoutParams);
            setBackgroundColor(Color.parseColor("#c0c0c0"));
        } else {
            if (getLayoutParams().height != (int) height) {
                getLayoutParams().height = (int) height;
            }
        }

        setBackgroundColor(Color.TRANSPARENT);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        cancelTimersAndTasks();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        // Stopping the current loader and timer first keeps at most one rotation running; a hidden
        // view gets none until shown again.
        cancelTimersAndTasks();

        if (visibility == View.VISIBLE) {
            checkAndCorrectSize();
            initializeAdRotator();
        }
    }

    private void cancelTimersAndTasks() {
        if (task != null) {
            // true interrupts a running doInBackground.
            task.cancel(true);
        }
        if (timer != null) {
            // A cancelled Timer cannot schedule again, so initializeAdRotator creates a new one
            // each time.
            timer.cancel();
        }
    }

    private void initializeAdRotator() {
        // The timer must be assigned before the loader is created, because the loader copies this
        // field when constructed.
        timer = new Timer();
        task = new BrabebexLoader();
        task.execute();
    }

    @SuppressWarnings("unchecked")
    class BrabebexLoader extends AsyncTask {
        /**
         * Two minutes, used both as the first delay and as the period of ad rotation.
         */
        public static final long POLL_INTERVAL = 120000;
        public WebView webView;
        /**
         * Cast at construction; a context that is not an Activity throws ClassCastException here.
         */
        final Activity activity = (Activity) getContext();
        // This loader's own timer: a loader started later has another one.
        private final Timer timer = AdView.this.timer;
        private String userAgent;

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread: replaces all children with a new WebView, exposes the close
            // bridge to page scripts as JSInterface and starts the rotator on this loader's timer.
            webView = new WebView(getContext());
            Resources r = getResources();
            float height = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    AD_BLOCK_HEIGHT, r.getDisplayMetrics());
            float width = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    AD_BLOCK_WIDTH, r.getDisplayMetrics());
            webView.setMinimumHeight((int) height);
            webView.setMinimumWidth((int) width);
            RelativeLayout.LayoutParams params = new LayoutParams((int) width, (int) height);
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setUseWideViewPort(false);
            webView.addJavascriptInterface(new BrabebexJSInterface(AdView.this), "JSInterface");
            webView.setWebViewClient(new ErrorWebViewClient(this));
            webView.setWebChromeClient(new ProgressChromeClient(this));
            webView.loadData("", "text/html", null);
            webView.setHorizontalScrollBarEnabled(false);
            webView.setVerticalScrollBarEnabled(false);
            webView.setBackgroundColor(Color.TRANSPARENT);
            removeAllViews();
            addView(webView, params);
            userAgent = webView.getSettings().getUserAgentString();

            timer.schedule(new AdRotator(webView), POLL_INTERVAL, POLL_INTERVAL);
        }

        @Override
        protected Object doInBackground(Object... params) {
            // Runs off the UI thread because the fetch can block for the full network timeouts.
            return AdProvider.getData(userAgent);
        }

        @Override
        protected void onPostExecute(Object html) {
            // Relative links in the ad resolve against the ad service URL; after a failure the
            // HTML is empty and the view shows a blank page.
            webView.loadDataWithBaseURL(AdProvider.AD_SERVICE_URL, (String) html, "text/html", "UTF-8", null);
        }

        @Override
        protected void onCancelled() {
            // Stops the timer this loader scheduled on, even if the view already holds a newer
            // one.
            if (timer != null) {
                timer.cancel();
            }
        }
    }

    private class AdRotator extends TimerTask {

        private WebView webView;
        private String userAgent;

        private AdRotator(WebView webView) {
            this.webView = webView;
            this.userAgent = webView.getSettings().getUserAgentString();
        }

        @Override
        public void run() {
            // Runs on the timer thread; the fetch happens here and only the page load is posted to
            // the UI thread.
            if (isShown() && getVisibility() == VISIBLE && webView.isShown() && webView.getVisibility() == VISIBLE) {
                final String html = AdProvider.getData(userAgent);
                post(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadDataWithBaseURL(AdProvider.AD_SERVICE_URL, html, "text/html", "UTF-8", null);
                    }
                });
            } else {
                Log.w("BrabebexInfo", "AD view is not visible. AD was not rotated.");
                // Cancels only this task; the timer stays alive until cancelTimersAndTasks runs.
                cancel();
            }
        }
    }

    /**
     * Called by the page's close action through BrabebexJSInterface to end loading and rotation.
     */
    public void stopLoadingAds() {
        cancelTimersAndTasks();
    }
}
