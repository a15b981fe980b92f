/*
 * Opens the sites screen from the launcher menu and clicks each of its seven site buttons in turn,
 * collecting the address each one starts. Every started intent must use ACTION_VIEW and carry a
 * selector with the same action. The addresses must come back in button order.
 */
package com.lorrilix.yourstock;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import quoteserver.QuoteServer;
import start.Screens;

@RunWith(RobolectricTestRunner.class)
public class StockWebSiteActivityTest {

    @Before
    public void startServer() throws Exception {
        QuoteServer.start();
    }

    @Test
    public void menuOpensTheSitesScreenAndEachSiteOpensInABrowser() {
        StockMainActivity main = Robolectric.buildActivity(StockMainActivity.class).setup().get();
        // The launcher only starts the sites screen, so the test builds it from the intent started
        // by the web page menu item.
        Screens.pickMenuItem(main.findViewById(R.id.b_menu), R.id.idm_webpage);
        StockWebSiteActivity sites = Robolectric.buildActivity(StockWebSiteActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();

        List<String> opened = new ArrayList<>();
        for (int id : new int[] { R.id.asx_website, R.id.nsx_website, R.id.pad_website, R.id.google_website,
                R.id.bloomberg_website, R.id.msn_website, R.id.yahoo_website }) {
            sites.findViewById(id).performClick();
            // Each click starts one intent, which is read off before the next click.
            Intent intent = shadowOf(sites).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(Intent.ACTION_VIEW, intent.getSelector().getAction());
            opened.add(intent.getDataString());
        }
        assertEquals(List.of("https://www.asx.com.au/", "https://www.nsx.com.au/", "https://www.theaustralian.com.au/",
                "https://www.google.com/finance/", "https://www.bloomberg.com/", "https://www.msn.com/en-au/money",
                "https://au.finance.yahoo.com/"), opened);
    }
}
