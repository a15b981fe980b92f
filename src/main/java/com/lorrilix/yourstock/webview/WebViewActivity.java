/*
 * Shows one page in an embedded WebView, configured from the intent extras "url", "company",
 * "isJavaScript" and "buttonLayoutVisibility". loadPage installs a chrome client that drives the
 * progress bar and enables the back and forward buttons as the history allows. Closing takes two
 * stages: beginExit sets exiting and swaps the page for a closing indicator, then scheduleClose
 * waits one second before releaseWebView tears the WebView down and the activity finishes with
 * RESULT_OK. The exiting flag blocks repeated back presses and keeps progress callbacks from
 * showing the bar during the close.
 */
package com.lorrilix.yourstock.webview;

import finance.symbol.QuoteConstants;

import ads.AdManager;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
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

import androidx.constraintlayout.widget.ConstraintLayout;

import com.lorrilix.yourstock.R;

public class WebViewActivity extends Activity {
    private final String TAG = WebViewActivity.class.getSimpleName(); // tag

    private WebView webView;  //webView
    private ProgressBar progressBar;
    private Button forwardButton;
    private Button backButton;

    /**
     * The initial value is replaced in onCreate before it is used.
     */
    private boolean enableAdmob = QuoteConstants.adsEnabled;
    /**
     * Besides hiding the buttons, this decides whether back walks the history or exits at once.
     */
    private boolean buttonLayoutVisible;
    private boolean javaScriptEnabled = false;
    /**
     * Set once in beginExit and never cleared, because the activity then finishes.
     */
    private boolean exiting = false;

    private AdManager adManager;

    /**
     * Hides the page, progress bar, ad container and button row, shows the exit spinner and
     * "closing" text, then starts the delayed close.
     */
    private void beginExit() {
        try {
            exiting = true;

            ProgressBar progress = (ProgressBar) findViewById(R.id.exitProgressBar);
            progress.setVisibility(View.VISIBLE);

            TextView closing = (TextView) findViewById(R.id.closing);
            closing.setVisibility(View.VISIBLE);

            // The chrome client checks exiting, so later progress callbacks keep this bar hidden.
            progressBar.setVisibility(View.GONE);

            if (webView != null)
                webView.setVisibility(View.GONE);

            LinearLayout layout = (LinearLayout) findViewById(R.id.bannerAd);
            layout.setVisibility(View.GONE);

            LinearLayout layout2 = (LinearLayout) findViewById(R.id.buttonLayout);
            layout2.setVisibility(View.GONE);

            // beginExit runs on the UI thread, so runOnUiThread runs scheduleClose immediately and
            // the one-second wait comes from the Handler.
            runOnUiThread(() -> scheduleClose());
        } catch (Exception e) {
        }
    }

    /**
     * Detaches the WebView from webViewLayout, clears its stored data, pauses, stops and destroys
     * it. The field is then set to null so later back, onLast and onNext calls see null, and a
     * second call does nothing.
     */
    private void releaseWebView() {
        try {
            if (webView != null) {
                ConstraintLayout layout = (ConstraintLayout) findViewById(R.id.webViewLayout);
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
                webView = null;
            }
        } catch (Exception e) {
        }
    }

    private void closeActivity() {
        releaseWebView();
        // The result must be set before finish for the caller to receive RESULT_OK.
        setResult(RESULT_OK);
        finish();
    }

    private void scheduleClose() {
        // A Handler created without a looper uses the current thread's, here the UI thread, so the
        // close runs there about 1000 ms later while the closing text is visible.
        new Handler().postDelayed(() -> {
            closeActivity();
        }, 1000);
    }

    private void loadPage(String url) {
        try {
            //get webView
            webView = (WebView) findViewById(R.id.webView);
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            //set setting
            WebSettings webSettings = webView.getSettings();
            // JavaScript follows the "isJavaScript" extra; StockNewsActivity passes false.
            webSettings.setJavaScriptEnabled(javaScriptEnabled);
            webSettings.setSupportZoom(true);
            webSettings.setBuiltInZoomControls(true);
            webSettings.setLoadWithOverviewMode(true);
            webSettings.setUseWideViewPort(true);

            //display request page
            webView.setWebViewClient(new WebViewClient()); // make sure use webView browser
            webView.setWebChromeClient(new WebChromeClient() {

                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    progressBar.setProgress(newProgress);

                    // The bar is hidden at 100 or while exiting, whichever happens first.
                    if (newProgress < 100 && !exiting)
                        progressBar.setVisibility(View.VISIBLE);
                    else
                        progressBar.setVisibility(View.GONE);

                    // enable back & forward buttons as the history allows
                    if (view.canGoForward()) {
                        forwardButton.setEnabled(true);
                        forwardButton.setTextColor((Color.rgb(30, 144, 255))); // blue
                    } else {
                        forwardButton.setEnabled(false);
                        forwardButton.setTextColor((Color.GRAY)); // gray
                    }

                    if (view.canGoBack()) {
                        backButton.setEnabled(true);
                        backButton.setTextColor((Color.rgb(30, 144, 255)));
                    } else {
                        backButton.setEnabled(false);
                        backButton.setTextColor((Color.GRAY)); // gray
                    }
                }
            });

            webView.loadUrl(url);
        } catch (Exception e) {
        }
    }

    @Override
    public void onBackPressed() {
        // Ignoring back while closing keeps beginExit and the delayed close from running twice.
        if (exiting)
            return;

        // Without the button row, back exits at once, ignoring history; with it, back walks the
        // history first and exits only when none remains.
        if (!buttonLayoutVisible)
            beginExit();
        else if (webView != null && webView.canGoBack()) // if go back not necessary to exit program
            webView.goBack();
        else
            beginExit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        //get stock url
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        String url = bundle.getString("url");
        String company = bundle.getString("company");
        enableAdmob = bundle.getBoolean("enableAdmob");
        javaScriptEnabled = bundle.getBoolean("isJavaScript");

        enableAdmob = false; // disable ads

        buttonLayoutVisible = bundle.getBoolean("buttonLayoutVisibility");
        LinearLayout buttonLayout = (LinearLayout) findViewById(R.id.buttonLayout);
        // The row is hidden, and onBackPressed reads the same flag.
        if (!buttonLayoutVisible) // remove button layout
            buttonLayout.setVisibility(View.GONE);

        TextView companyName = (TextView) findViewById(R.id.company);
        // Shows, for example, the news label, ": ", the company, then the loading label.
        companyName.setText(getString(R.string.news) + ": " + company + getString(R.string.loading));

        // set forward and back buttons
        forwardButton = (Button) findViewById(R.id.forward);
        backButton = (Button) findViewById(R.id.backward);
        // Disabled until the chrome client reports that history allows moving.
        forwardButton.setEnabled(false);
        backButton.setEnabled(false);

        /***  get progressBar ***/
        progressBar = (ProgressBar) findViewById(R.id.progressLoginBar);
        // Starts at 0; the chrome client sets the real value.
        progressBar.setProgress(0); //set base value 0

        /*** display request page  ***/
        loadPage(url); // load URL

        /*** admod ***/
        if (enableAdmob) {
            adManager = new AdManager(this);
            adManager.load();
        }
    }

    @Override
    public void onDestroy() {
        if (enableAdmob)
            adManager.destroy();
        super.onDestroy();
    }

    /*** exit web page ***/
    public void onExit(View view) {
        // Click handler that takes the same exit path as back.
        beginExit();
    }

    public void onLast(View view) {
        // The null check covers calls after releaseWebView has cleared the field; with no history
        // this does nothing rather than exit.
        if (webView != null && webView.canGoBack()) // if go back not necessary to exit program
            webView.goBack();
    }

    public void onNext(View view) {
        // Also does nothing after the WebView is released or when there is no forward history.
        if (webView != null && webView.canGoForward()) // if go forward not necessary to exit program
            webView.goForward();
    }

    @Override
    public void onPause() {
        if (enableAdmob)
            adManager.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The ad is paused before super.onPause and resumed after super.onResume, only when
        // enableAdmob is true.
        if (enableAdmob)
            adManager.resume();
    }
}
