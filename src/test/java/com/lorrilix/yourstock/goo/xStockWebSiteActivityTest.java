/*
 * Opens the sites screen through the main activity's menu, then clicks each site button on it and
 * collects the URL each one opens. The sites activity is built from the very intent the menu
 * started, so its launch path matches the app's. Each button must start an `ACTION_VIEW` intent,
 * and the collected URLs must match the expected list in button order.
 */
package com.lorrilix.yourstock.goo;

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
public class xStockWebSiteActivityTest {

    @Before
    public void startServer() throws Exception {
        QuoteServer.start();
    }

    @Test
    public void menuOpensTheSitesScreenAndEachButtonOpensItsSite() throws Exception {
        xStockMainActivity main = Robolectric.buildActivity(xStockMainActivity.class).setup().get();
        shadowOf(main).clearNextStartedActivities(); // the reminder, should the quotes be in already
        Screens.pickMenuItem(main.findViewById(R.id.ib_main_menu), R.id.menu_btn_website);
        // The intent taken from the main activity's queue is passed to `buildActivity`, so the
        // sites screen starts with whatever extras the menu set.
        xStockWebSiteActivity sites = Robolectric.buildActivity(xStockWebSiteActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();

        List<String> opened = new ArrayList<>();
        // The ids are listed in the same order as the expected URLs, because `opened` is compared
        // as an ordered list.
        for (int id : new int[] { R.id.btnAsx, R.id.btnNsx, R.id.btnTheaustralian, R.id.btnGoogle, R.id.btnBloomberg,
                R.id.btnMsn, R.id.btnYahoo }) {
            sites.findViewById(id).performClick();
            // Each click is read straight away. If a button started nothing, this would be null
            // and `getAction` would throw.
            Intent site = shadowOf(sites).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, site.getAction());
            opened.add(site.getDataString());
        }
        assertEquals(List.of("https://www.asx.com.au/", "https://www.nsx.com.au/", "https://www.theaustralian.com.au/",
                "https://www.google.com/finance/", "https://www.bloomberg.com/", "https://www.msn.com/en-au/money",
                "https://au.finance.yahoo.com/"), opened);
        Screens.settle(2000);
    }
}
