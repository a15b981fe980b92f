/*
 * Opens the in-app web page from the sites screen's Yahoo button and checks its back and forward
 * buttons against the page history. The static retry flag is set to true for the test and restored
 * after it. Robolectric's WebView shadow loads nothing. The test therefore fills the history with
 * pushEntryToHistory and reports finished loads through the chrome client. It expects the buttons
 * to follow the history after each finished load.
 */
package com.lorrilix.yourstock.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.lorrilix.yourstock.R;
import com.lorrilix.yourstock.StockWebSiteActivity;

import finance.symbol.QuoteConstants;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    private final boolean inApp = QuoteConstants.allowRetry;

    @After
    public void restoreFlag() {
        QuoteConstants.allowRetry = inApp;
    }

    /**
     * checkedPerformClick throws when the view is not shown or not enabled, and returns whether a
     * click listener ran, so a disabled or unwired button fails the test.
     */
    private static void click(WebViewActivity page, int id) {
        View button = page.findViewById(id);
        assertTrue(shadowOf(button).checkedPerformClick());
    }

    @Test
    public void loadsTheGivenPageAndStepsBackAndForward() {
        // the value the flag has until the launcher turns it off: sites open in the app's own page
        QuoteConstants.allowRetry = true;
        // The sites screen builds the intent that the web page below is created from.
        StockWebSiteActivity sites = Robolectric.buildActivity(StockWebSiteActivity.class).setup().get();
        sites.findViewById(R.id.yahoo_website).performClick();
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class,
                shadowOf(sites).getNextStartedActivity()).setup().get();
        WebView web = page.findViewById(R.id.webView);
        ShadowWebView engine = shadowOf(web);
        assertEquals("https://au.finance.yahoo.com/", engine.getLastLoadedUrl());
        // Nothing has been visited before the first page, so back starts off.
        assertFalse(page.findViewById(R.id.backward).isEnabled());

        // the page loads, then the user follows a link in it
        engine.pushEntryToHistory("https://au.finance.yahoo.com/");
        engine.pushEntryToHistory("https://au.finance.yahoo.com/quote/NAB.AX");
        // With two entries and the link page current, the finished load should turn back on; click
        // would fail otherwise.
        engine.getWebChromeClient().onProgressChanged(web, 100);
        click(page, R.id.backward);
        assertEquals("https://au.finance.yahoo.com/", web.getUrl());
        // Back at the first entry, the next finished load should turn back off again.
        engine.getWebChromeClient().onProgressChanged(web, 100);
        assertFalse(page.findViewById(R.id.backward).isEnabled());
        click(page, R.id.forward);
        assertEquals("https://au.finance.yahoo.com/quote/NAB.AX", web.getUrl());
    }
}
