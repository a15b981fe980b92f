/*
 * Shows one web page, whose URL, caption and options come from the launching intent's extras, in a
 * WebView with optional back and forward buttons and a progress bar. onCreate reads the extras and
 * wires the views, and setupWebView then loads the page; a Chrome client keeps the progress bar
 * and button states in step with each progress report. Exiting, from the back key or the exit
 * handler, goes through beginExit. It sets the shared exiting flag, swaps the page for a loading
 * indicator, and after one second tears the WebView down and finishes with RESULT_OK.
 */
package com.lorrilix.yourstock.goo.webview;

import stock.StockConstants;

import com.lorrilix.yourstock.R;

import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

public class xWebViewActivity extends AppCompatActivity {

    private WebView webView;
    private ProgressBar progressBar;
    /**
     * Overwritten from the extras in onCreate and then forced to false, so this initial value does
     * not survive onCreate.
     */
    private boolean enableAdmob = StockConstants.adsEnabled;
    /**
     * Must be set from the extras before setupWebView runs, because setupWebView copies it into
     * the WebView settings only once.
     */
    private boolean javaScriptEnabled = false;
    /**
     * Once true it stays true: the progress callback stops showing the bar and onBackPressed
     * ignores further presses, so the exit sequence runs only once.
     */
    private boolean exiting = false;
    private Button forwardButton, backButton;
    /**
     * When false, back presses leave the activity instead of stepping back through the page
     * history.
     */
    private boolean buttonLayoutVisible;

    private void beginExit() {
        try {
            // Set first so that a progress callback arriving during the exit cannot make the
            // progress bar visible again.
            exiting = true;
            ProgressBar prog = (ProgressBar) findViewById(R.id.progressSplash);
            prog.setVisibility(View.VISIBLE);

            TextView loadingComplete = (TextView) findViewById(R.id.txtLoading);
            loadingComplete.setVisibility(View.VISIBLE);

            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }

            if (webView != null) {
                webView.setVisibility(View.GONE);
            }

            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.myAdLayout);
            linearLayout.setVisibility(View.GONE);

            LinearLayout buttonLayout = (LinearLayout) findViewById(R.id.buttonLayout);
            buttonLayout.setVisibility(View.GONE);

            // finishDelayed builds a Handler with no looper argument, which binds to the calling
            // thread's looper, so it is posted to the UI thread, which has one.
            runOnUiThread(this::finishDelayed);
        }
        catch (Exception exp) {
        }
    }

    private void destroyWebView() {
        try {
            if (webView != null) {
                ConstraintLayout layout = (ConstraintLayout) findViewById(R.id.My_View);
                // The view is detached from its parent before it is destroyed.
                layout.removeView(webView);
                webView.clearFormData();
                webView.clearHistory();
                webView.clearSslPreferences();
                webView.clearCache(true);
                webView.removeAllViews();
                webView.onPause();
                webView.stopLoading();
                webView.destroyDrawingCache();
                webView.destroy();
                // Clearing the field makes a second call a no-op: closeWithResult and then
                // onDestroy both call this method.
                webView = null;
            }
        }
        catch (Exception exp) {
        }
    }

    private void closeWithResult() {
        destroyWebView();
        setResult(RESULT_OK);
        finish();
    }

    private void finishDelayed() {
        // Keeps the loading indicator from beginExit on screen for 1000 ms before the WebView is
        // torn down and the activity closes.
        new Handler().postDelayed(this::closeWithResult, 1000);
    }

    private void setupWebView(String url) {
        try {
            webView = (WebView) findViewById(R.id.webView);
            WebSettings webSettings = webView.getSettings();
            webSettings.setDisplayZoomControls(false);
            // Applies the flag read from the "isJavaScript" extra; onCreate sets it before calling
            // this method.
            webSettings.setJavaScriptEnabled(javaScriptEnabled);
            webSettings.setSupportZoom(true);
            webSettings.setBuiltInZoomControls(true);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setUseWideViewPort(true);
            // A plain WebViewClient keeps link navigation inside this WebView, so the back and
            // forward buttons can walk its history.
            webView.setWebViewClient(new WebViewClient());
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int progress) {
                    // Show the page loading progress
                    try {
                        progressBar.setProgress(progress);
                        // For example, a report of 40 shows the bar, and 100 hides it; while
                        // exiting, the bar stays hidden at any value.
                        if ((progress < 100) && !exiting) {
                            progressBar.setVisibility(View.VISIBLE);
                        }
                        else {
                            progressBar.setVisibility(View.GONE);
                        }

                        // Check to see if you have gone forward or backward and enable butttons as appropriate
                        if (view.canGoForward()) {
                            forwardButton.setEnabled(true);
                            forwardButton.setTextColor(0xFF1E90FF);
                        }
                        else {
                            forwardButton.setEnabled(false);
                            forwardButton.setTextColor(0xFF888888);
                        }
                        if (view.canGoBack()) {
                            backButton.setEnabled(true);
                            backButton.setTextColor(0xFF1E90FF);
                        }
                        else {
                            backButton.setEnabled(false);
                            backButton.setTextColor(0xFF888888);
                        }
                    }
                    catch (Exception exp) {
                    }
                }

            });

            webView.loadUrl(url);

        }
        catch (Exception exp) {
        }
    }

    @Override
    public void onBackPressed() {
        // Handle back press buttons to quit or page back
        if (exiting) {
            return;
        }

        // With the button bar hidden, back always exits, even when the page has history.
        if (!buttonLayoutVisible) {
            beginExit();
        }
        else {
            if ((webView != null) && webView.canGoBack()) {
                webView.goBack();
            }
            else {
                beginExit();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_x_web_view);

        BaseBundle bundle = getIntent().getExtras();
        String url = bundle.getString("url");
        String caption = bundle.getString("company");
        // This is read but then overridden two lines below.
        enableAdmob = bundle.getBoolean("enableAdmob");
        javaScriptEnabled = bundle.getBoolean("isJavaScript");
        // Ads stay disabled whatever the caller passed
        enableAdmob = false;

        // Stored for onBackPressed as well as used here to hide the button bar.
        buttonLayoutVisible = bundle.getBoolean("buttonLayoutVisibility");

        LinearLayout buttonLayout = (LinearLayout) findViewById(R.id.buttonLayout);
        if (!buttonLayoutVisible) {
            buttonLayout.setVisibility(View.GONE);
        }

        TextView captionView = (TextView) findViewById(R.id.XWebTitle);
        captionView.setText(getString(R.string.mnuNavWebRef) + ": " + caption + getString(R.string.label_info_public));

        forwardButton = (Button) findViewById(R.id.forwardButton);
        backButton = (Button) findViewById(R.id.backButton);

        // Both buttons start disabled; the progress callback enables them once the page reports
        // that it has history.
        forwardButton.setEnabled(false);
        backButton.setEnabled(false);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setProgress(0);

        setupWebView(url);
    }

    @Override
    public void onDestroy() {
        // Safe to call after closeWithResult has already destroyed the WebView, because the field
        // is null by then.
        destroyWebView();
        super.onDestroy();
    }

    public void onExit(View view) {
        beginExit();
    }

    public void onLast(View view) {
        // Does nothing once the WebView has been destroyed or when there is no earlier page.
        if ((webView != null) && webView.canGoBack()) {
            webView.goBack();
        }
    }

    public void onNext(View view) {
        if ((webView != null) && webView.canGoForward()) {
            webView.goForward();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
