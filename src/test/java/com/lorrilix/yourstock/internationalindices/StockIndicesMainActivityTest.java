/*
 * Exercises the world-indices screen against the local quote server. It covers the first load, its
 * storage in `AppPrefs`, refresh and back-press handling, row taps, and the fallback used when the
 * spark request fails. `openFromLauncher` reaches the screen through the main activity's menu,
 * while the other tests build it directly. `settleLoad` waits until the screen's progress bar is
 * hidden before anything is read. Rows are read from the adapter's maps, so every row counts, not
 * only those laid out on screen.
 */
package com.lorrilix.yourstock.internationalindices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.lorrilix.yourstock.R;
import com.lorrilix.yourstock.StockMainActivity;

import finance.symbol.AppPrefs;
import finance.symbol.QuoteConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import quoteserver.QuoteServer;
import start.Screens;

@RunWith(RobolectricTestRunner.class)
public class StockIndicesMainActivityTest {

    /**
     * Reads and writes the same preferences the activity uses, through the test application
     * context. It must call `load` again after each activity run to see what that run wrote.
     */
    private final AppPrefs store = new AppPrefs(RuntimeEnvironment.getApplication());

    @Before
    public void startServer() throws Exception {
        QuoteServer.start();
    }

    @Test
    public void menuOpensTheWorldIndicesPricedInTwoSparkBatchesAndStoresThem() throws Exception {
        StockIndicesMainActivity indices = openFromLauncher();

        // The 28 default indices: rows 0-18 go in the first spark batch, 19-27 in the second. From
        // market-data.txt: ^AORD closes 9321.5 then 9355.5, ^N225 43137.7 then 44211.2, ^HSI 19740.6
        // then 19943.7; ^ATOI is not in the data.
        List<String> rows = rows(indices);
        assertEquals(28, rows.size());
        // Change and percent come from the two closes. 9355.5 - 9321.5 = 34.00, and 34 / 9321.5 ≈
        // 0.3647% shows as 0.36. For ^N225, 1073.5 / 43137.7 ≈ 2.49%.
        assertEquals("^AORD 9355.5 +34.00 0.36 04:00PM AEDT", rows.get(0));
        // An index the data does not have keeps a dash in each of its four value columns instead
        // of failing the load.
        assertEquals("^ATOI - - - -", rows.get(2));
        assertEquals("^N225 44211.2 +1073.50 2.49 04:00PM JST", rows.get(18));
        // Row 22 comes from the second batch, so its price shows that batch was applied too. 203.1
        // / 19740.6 ≈ 1.03%.
        assertEquals("^HSI 19943.7 +203.10 1.03 04:00PM HKT", rows.get(22));
        // The first laid-out row shows the name and formats change and percent differently from
        // the adapter map. The percent gets a sign and a % suffix.
        assertEquals(List.of("^AORD", "ALL ORDINARIES", "9355.5", "\u25B334.00", "+0.36%"),
                Screens.texts(((ListView) indices.findViewById(R.id.stocklistView)).getChildAt(0)));

        store.load();
        // Entries are stored as exchange;symbol;name;price;change and each ends with "@@". Both
        // batches' prices are written back.
        assertTrue(store.getSavedStockList().startsWith("ASX;^AORD;ALL ORDINARIES;9355.5;+34.00@@"));
        assertTrue(store.getSavedStockList().contains("@@HKG;^HSI;Hang Seng Index;19943.7;+203.10@@"));
    }

    @Test
    public void refreshReloadsTheStoredListAndBackWaitsForIt() throws Exception {
        // A stored list of the defaults' length is read in place of them: AAPL where ^ATOI was.
        StockIndicesMainActivity first = Robolectric.buildActivity(StockIndicesMainActivity.class).setup().get();
        // The first activity writes the default list to the store, and that text is then edited
        // into a list of the same length.
        settleLoad(first);
        store.load();
        // If this replace finds no match, the list stays unchanged and the AAPL assertions below
        // fail.
        store.writeEntries(store.getSavedStockList().replace("ASX;^ATOI;S&P/ASX 100;-;-@@", "NMS;AAPL;Apple;-;-@@"));
        StockIndicesMainActivity indices = Robolectric.buildActivity(StockIndicesMainActivity.class).setup().get();
        settleLoad(indices);
        assertEquals("AAPL 270.02 +1.74 0.65 04:00PM EST", rows(indices).get(2));

        // Emptying the store before the refresh means the later stored AAPL entry can only come
        // from the refreshed rows being written back.
        store.writeEntries("");
        indices.findViewById(R.id.btnRefresh).performClick();
        // The refresh button stays disabled while a load runs. Back pressed during that time shows
        // a toast instead of finishing.
        assertFalse(indices.findViewById(R.id.btnRefresh).isEnabled());
        indices.onBackPressed();
        assertEquals(indices.getString(R.string.msg_stock_query), ShadowToast.getTextOfLatestToast());
        assertFalse(indices.isFinishing());

        settleLoad(indices);
        assertTrue(indices.findViewById(R.id.btnRefresh).isEnabled());
        store.load();
        assertTrue(store.getSavedStockList().contains("@@NMS;AAPL;Apple;270.02;+1.74@@"));
        indices.onBackPressed();
        // Once the load ends, the same back press finishes the activity.
        assertTrue(indices.isFinishing());
    }

    @Test
    public void aRowOpensItsQuotePageInABrowser() throws Exception {
        // The launcher turns allowRetry off, so the page goes to a browser, not to WebViewActivity.
        StockIndicesMainActivity indices = openFromLauncher();
        ListView list = indices.findViewById(R.id.stocklistView);
        // Row 9 of the defaults is ^DJI. The position is passed as both position and id.
        list.performItemClick(list.getChildAt(9), 9, 9);

        Intent intent = shadowOf(indices).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The intent also has a selector with `ACTION_VIEW`, which is checked on its own.
        assertEquals(Intent.ACTION_VIEW, intent.getSelector().getAction());
        assertEquals("https://au.finance.yahoo.com/quote/^DJI", intent.getDataString());
    }

    @Test
    public void aFailedSparkReplyFallsBackToTheQuoteService() throws Exception {
        String spark = QuoteConstants.sparkUrlTemplate;
        // The spark template is a static field shared by every test. Pointing it at a path the
        // server does not answer makes the screen fall back to the quote service, and `finally`
        // restores the template so later tests use spark again.
        QuoteConstants.sparkUrlTemplate = spark.replace("/spark?", "/nospark?");
        try {
            StockIndicesMainActivity indices = Robolectric.buildActivity(StockIndicesMainActivity.class).setup().get();
            settleLoad(indices);
            // The v7 quote writes its own formats: two decimals and its clock.
            List<String> rows = rows(indices);
            assertEquals("^AORD 9355.50 +34.00 0.36 4:00PM AEDT", rows.get(0));
            // The fallback also leaves the unknown index as dashes.
            assertEquals("^ATOI - - - -", rows.get(2));
            assertEquals("^HSI 19943.70 +203.10 1.03 4:00PM HKT", rows.get(22));
        } finally {
            QuoteConstants.sparkUrlTemplate = spark;
        }
    }

    private static StockIndicesMainActivity openFromLauncher() throws InterruptedException {
        StockMainActivity main = Robolectric.buildActivity(StockMainActivity.class).setup().get();
        View loading = main.findViewById(R.id.progressbar);
        // The launcher's first load must finish before its menu is used. A captured view is polled
        // because the lambda cannot reassign it.
        Screens.settleWhile(() -> loading.getVisibility() == View.VISIBLE);
        Screens.pickMenuItem(main.findViewById(R.id.b_menu), R.id.idm_indices);
        StockIndicesMainActivity indices = Robolectric.buildActivity(StockIndicesMainActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        settleLoad(indices);
        return indices;
    }

    private static void settleLoad(StockIndicesMainActivity indices) throws InterruptedException {
        // Returns once the progress bar is no longer shown, which is the only sign the test has
        // that a load has finished.
        Screens.settleWhileShown(indices.findViewById(R.id.progressBar));
    }

    /** Each row as "symbol price change percent time". */
    private static List<String> rows(StockIndicesMainActivity indices) {
        ListView list = indices.findViewById(R.id.stocklistView);
        List<String> rows = new ArrayList<>();
        // Reading the adapter rather than child views includes rows past the visible area. For
        // example, all 28 defaults are read here.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(i);
            rows.add(row.get("tvStockNumber") + " " + row.get("tvStrikePrice") + " " + row.get("tvChange") + " "
                    + row.get("tvChangePercent") + " " + row.get("tvTime"));
        }
        return rows;
    }
}
