/*
 * Checks the world-indices screen against a local quote server. Setup goes from the watch list's
 * menu into the indices screen and waits for its first load. Each test then reads the list's rows,
 * the index text the screen stores, or the intent that a tap starts. The stored text lives in
 * shared preferences and is reread on refresh, so a test can edit it and refresh to change what
 * the list shows.
 */
package com.lorrilix.yourstock.goo.internationalindices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.lorrilix.yourstock.goo.R;
import com.lorrilix.yourstock.goo.xStockMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import quoteserver.QuoteServer;
import start.Screens;
import stock.StockPrefs;

/**
 * World indices, opened from the watch list's menu. Of the 18 default ids the server knows XAO,
 * NZ50G, .DJI, .INX, NI225 and HSI; the rest are left out of its answer and keep "-".
 */
@RunWith(RobolectricTestRunner.class)
public class xStockIndicesMainActivityTest {

    /**
     * The screen under test, built again in each setup from the intent the watch list started.
     */
    private xStockIndicesMainActivity activity;

    @Before
    public void openIndices() throws Exception {
        // Every screen here fetches its quotes from this server, so it must be running before any
        // activity is built.
        QuoteServer.start();
        xStockMainActivity main = Robolectric.buildActivity(xStockMainActivity.class).setup().get();
        // Lets the watch list's opening load finish before its menu is used.
        Screens.settleWhileShown(main.findViewById(R.id.progress_bar));
        Screens.pickMenuItem(main.findViewById(R.id.ib_main_menu), R.id.menu_btn_indices);
        // getNextStartedActivity returns the intent that the menu pick recorded, so the indices
        // screen is built the way a real launch would build it.
        activity = Robolectric.buildActivity(xStockIndicesMainActivity.class, shadowOf(main).getNextStartedActivity())
                .setup().get();
        Screens.settleWhileShown(activity.findViewById(R.id.pb_loading));
    }

    /**
     * Asks the adapter for each of the first count rows, passing no recycled view, and joins each
     * row's texts with spaces; count must not exceed the adapter's size.
     */
    private List<String> rows(int count) {
        ListView list = activity.findViewById(R.id.lv_stockdata);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            rows.add(String.join(" ", Screens.texts(list.getAdapter().getView(i, null, list))));
        }
        return rows;
    }

    private String stored() {
        // Reads key "xStockIndicex" from preferences file "xStockInfo" and falls back to "" when
        // nothing is stored. The contains checks pass this text as their failure message, so a
        // failing check shows what was stored.
        return activity.getSharedPreferences("xStockInfo", 0).getString("xStockIndicex", "");
    }

    @Test
    public void knownIndicesShowTheServersPrices() {
        // closes of 2026-12-15 against 2026-12-14: ^AORD 9355.5 / 9321.5, ^NZ50 12077.0 / 12085.7,
        // ^DJI 42153.2 / 41589.1, ^GSPC 5962.5 / 5937.0, ^N225 44211.2 / 43137.7
        assertEquals(List.of("XAO Australia All Ordinaries 9,355.50 △34.00 +0.36%",
                "NZ50G NZX 50 Index 12,077.00 ▽8.70 -0.07%",
                ".DJI Dow Jones Industrial Average 42,153.20 △564.10 +1.36%",
                ".IXIC Nasdaq Composite - - -",
                ".INX S&P 500 Index 5,962.50 △25.50 +0.43%"), rows(5));
        // Records are split by "@@" and hold id, exchange, symbol, name, price, change and
        // percent. This one lies below the five rows read above and was still priced and stored:
        // 44211.2 − 43137.7 = 1073.50, and 1073.5 / 43137.7 ≈ 2.49%.
        assertTrue(stored(), stored().contains("@@/m/0b18t;INDEXNIKKEI;NI225;Japan Nikkei 225;44,211.20;+1073.50;2.49;"));
        // An index left out of the server's answer keeps a dash in each of its four value fields.
        assertTrue(stored(), stored().contains("@@/m/04xk2h;SHA;000001;China SSE Composite Index;-;-;-;-@@"));
    }

    @Test
    public void refreshReloadsTheStoredIndices() throws Exception {
        // Replaces the unpriced fourth record with one the server knows, and keeps it in the same
        // place.
        new StockPrefs(activity).setStockIndex(
                stored().replace("/m/02853rl;INDEXNASDAQ;.IXIC;Nasdaq Composite", "/m/0108xjo;INDEXASX;XJO;S&P/ASX 200"));
        activity.findViewById(R.id.galleryrefresh).performClick();
        // Refresh rereads the stored text and reloads it, so the new fourth row is priced: 8169.5
        // − 8051.3 = 118.20, and 118.2 / 8051.3 ≈ 1.47%.
        Screens.settleWhileShown(activity.findViewById(R.id.pb_loading));
        // ^AXJO closes at 8169.5 after 8051.3
        assertEquals("XJO S&P/ASX 200 8,169.50 △118.20 +1.47%", rows(4).get(3));
    }

    @Test
    public void aRowOpensItsQuotePage() {
        // The watch list cleared StockConstants.cacheEnabled, so the page goes to a browser.
        shadowOf((ListView) activity.findViewById(R.id.lv_stockdata)).performItemClick(2);
        // The view intent is looked up on the application's shadow, not on the activity's.
        Intent page = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        // Item 2 is the third row. Its quote page names the row's symbol, then its exchange after
        // the colon.
        assertEquals("https://www.google.com.au/finance/quote/.DJI:INDEXDJX", page.getDataString());
    }
}
