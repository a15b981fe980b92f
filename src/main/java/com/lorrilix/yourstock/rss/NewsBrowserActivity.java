/*
 * Shows the page named by the "stockURL" extra in an embedded WebView, with a progress bar that
 * tracks loading. onCreate sets the progress bar's visibility before calling setupWebView, and
 * setupWebView reads that visibility to decide whether to attach the progress client, so the two
 * steps must stay in this order. Back presses walk the WebView history before leaving the
 * activity, and a banner ad is added only when adsEnabled is true.
 */
package com.lorrilix.yourstock.rss;

import finance.symbol.AppPrefs;
import finance.symbol.QuoteConstants;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.lorrilix.yourstock.R;

public class NewsBrowserActivity extends Activity {
    private final String TAG = NewsBrowserActivity.class.getSimpleName(); // tag

    private WebView webView;  //webView
    private ProgressBar progressBar;

    private AppPrefs themeStore;
    private AdView adView;
    private boolean adsEnabled = false;
    private boolean loaded = false;
    private boolean shown = false;

    @Override
    public void onBackPressed() {
        // Back first pops a page from the WebView history, and the default handling finishes the
        // activity only when no earlier page remains; the null check covers a back press before
        // setupWebView has assigned the field.
        if (webView != null && webView.canGoBack()) { // if go back not necessary to exit program
            webView.goBack();
        } // exit program
        else
            super.onBackPressed();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_news);

        // load preferences
        themeStore = new AppPrefs(this);

        //get stock url
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // The launching intent must carry extras with a non-null "stockURL", since the startsWith
        // check below dereferences it.
        String stockURL = bundle.getString("stockURL");

        /***  get progressBar ***/
        progressBar = (ProgressBar) findViewById(R.id.progressLoginBar);
        progressBar.setProgress(0); //set base value 0

        // Pages under quotePageUrl load with no progress bar, and hiding it here also stops
        // setupWebView from installing the progress-reporting chrome client.
        if (stockURL.startsWith(QuoteConstants.quotePageUrl))
            progressBar.setVisibility(View.GONE);

        /***  get webView ***/
        setupWebView(stockURL);

        /*** admob ***/
        if (adsEnabled)
            setupAds();
    }

    private void setupWebView(String stockURL) {
        //get webView
        webView = (WebView) findViewById(R.id.webView);

        //set setting
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        //display request page
        webView.setWebViewClient(new WebViewClient()); // make sure use webView browser
        // With the bar already GONE no chrome client is set, so no progress callbacks touch it.
        if (progressBar.getVisibility() != View.GONE) {
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int newProgress) {
                    progressBar.setProgress(newProgress);
                    // Once the bar is hidden at 100 this client never shows it again, so later
                    // navigations load without a visible bar.
                    if (newProgress >= 100) // complete or close the progressBar
                        progressBar.setVisibility(View.GONE);
                }
            });
        }

        webView.loadUrl(stockURL);

    }

    /**
     * Builds the banner in code and places it in the bannerAd container, which is shown only from
     * the onAdLoaded callback.
     */
    private void setupAds() {
        adView = new AdView(this);
        adView.setAdUnitId(QuoteConstants.bannerAdUnitId);
        adView.setAdSize(AdSize.BANNER);
        LinearLayout content = (LinearLayout) findViewById(R.id.bannerAd);
        content.addView(adView);

        // load the ad; the layout stays hidden until it has loaded
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        content.setVisibility(View.GONE);

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // The container is found again by id inside the callback and is the same view that
                // setupAds hid.
                LinearLayout adLayout = (LinearLayout) findViewById(R.id.bannerAd);
                adLayout.setVisibility(View.VISIBLE);
            }
        });
    }
}
