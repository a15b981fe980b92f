/*
 * Checks the in-app web page opened from the sites screen. The test loads a page, simulates
 * following a link through the shadow's history, and checks that the back and forward buttons move
 * through it and are enabled only when there is somewhere to go. Pressing Back steps back through
 * history, and at the first page it finishes the activity after a delay.
 * StockConstants.cacheEnabled is a static flag that decides whether sites open in-app, so it is
 * saved and put back around the test.
 */
package com.lorrilix.yourstock.goo.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.lorrilix.yourstock.goo.R;
import com.lorrilix.yourstock.goo.xStockWebSiteActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;

import stock.StockConstants;

@RunWith(RobolectricTestRunner.class)
public class xWebViewActivityTest {

    /**
     * Saved when the test class is built, before the test changes the shared static flag.
     */
    private final boolean inApp = StockConstants.cacheEnabled;

    /**
     * Puts the flag back so later tests start with the value they expect.
     */
    @After
    public void restoreFlag() {
        StockConstants.cacheEnabled = inApp;
    }

    /**
     * checkedPerformClick fails unless the button accepted the click, so clicking a disabled
     * button fails the test.
     */
    private static void click(xWebViewActivity page, int id) {
        View button = page.findViewById(id);
        assertTrue(shadowOf(button).checkedPerformClick());
    }

    @Test
    public void loadsTheGivenPageStepsBackAndForwardAndBackLeavesAtTheFirstPage() {
        // the value the flag has until the mode-2 main screen turns it off: sites open in the app's own page
        StockConstants.cacheEnabled = true;
        xStockWebSiteActivity sites = Robolectric.buildActivity(xStockWebSiteActivity.class).setup().get();
        sites.findViewById(R.id.btnAsx).performClick();
        xWebViewActivity page = Robolectric.buildActivity(xWebViewActivity.class,
                shadowOf(sites).getNextStartedActivity()).setup().get();
        WebView web = page.findViewById(R.id.webView);
        ShadowWebView engine = shadowOf(web);
        assertEquals("https://www.asx.com.au/", engine.getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        // Nothing is in the history yet, so back starts disabled.
        assertFalse(page.findViewById(R.id.backButton).isEnabled());

        // the page loads, then the user follows a link in it
        engine.pushEntryToHistory("https://www.asx.com.au/");
        engine.pushEntryToHistory("https://www.asx.com.au/markets");
        // Reports a finished load; the expected button states after each navigation are checked
        // only after this call.
        engine.getWebChromeClient().onProgressChanged(web, 100);
        click(page, R.id.backButton);
        assertEquals("https://www.asx.com.au/", web.getUrl());
        engine.getWebChromeClient().onProgressChanged(web, 100);
        // The page is at the first history entry, so back turns off again.
        assertFalse(page.findViewById(R.id.backButton).isEnabled());
        click(page, R.id.forwardButton);
        assertEquals("https://www.asx.com.au/markets", web.getUrl());

        // Back steps back through the page first, then closes it a second later
        page.onBackPressed();
        assertEquals("https://www.asx.com.au/", web.getUrl());
        // At the first page, Back does not finish right away.
        page.onBackPressed();
        assertFalse(page.isFinishing());
        // Runs the main looper one second ahead so the delayed finish takes place.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
    }
}
