/*
 * Checks that the news page loads the URL from its "stockURL" extra into its WebView, and how its
 * progress bar behaves. Robolectric's WebView shadow loads nothing, so the test reads the loaded
 * URL from the shadow and reports progress through the chrome client itself. A news URL should
 * show the bar until progress reaches 100. A quote URL should start with the bar gone.
 */
package com.lorrilix.yourstock.rss;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.lorrilix.yourstock.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class NewsBrowserActivityTest {

    /**
     * Builds the intent against the Robolectric application and runs the activity through create,
     * start and resume, so the URL is already loaded when this returns.
     */
    private static NewsBrowserActivity open(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewsBrowserActivity.class)
                .putExtra("stockURL", url);
        return Robolectric.buildActivity(NewsBrowserActivity.class, intent).setup().get();
    }

    @Test
    public void showsTheNamedPageWithAProgressBarThatGoesAtTheEnd() {
        NewsBrowserActivity page = open("https://au.finance.yahoo.com/news/oil-steadies");
        WebView web = page.findViewById(R.id.webView);
        ShadowWebView engine = shadowOf(web);
        View progress = page.findViewById(R.id.progressLoginBar);
        assertEquals("https://au.finance.yahoo.com/news/oil-steadies", engine.getLastLoadedUrl());
        assertEquals(View.VISIBLE, progress.getVisibility());
        // Reports a finished load the way the WebView would; after 100, the last progress value,
        // the bar must be gone.
        engine.getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(View.GONE, progress.getVisibility());

        // a quote page loads with no progress bar
        page = open("https://au.finance.yahoo.com/quote/BHP.AX");
        // A second activity is built for the quote URL, and the first one is not used again.
        assertEquals("https://au.finance.yahoo.com/quote/BHP.AX",
                shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
        assertEquals(View.GONE, page.findViewById(R.id.progressLoginBar).getVisibility());
    }
}
