/*
 * Seeds the mode-2 watch list with an index, NAB and an unknown ZZZ, then opens each row's stock
 * screen through the list. The tests check the nine statistics read for NAB and that Refresh
 * reloads them. They also check the addresses the more menu opens, the news screen's headline, and
 * that a stock the quote page lacks makes the screen finish after starting a browser intent.
 * openRow and stats share the main activity built in openWatchList.
 */
package com.lorrilix.yourstock.goo.alphabet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrilix.yourstock.goo.R;
import com.lorrilix.yourstock.goo.rss.xStockNewsActivity;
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

@RunWith(RobolectricTestRunner.class)
public class xGooSingleActivityTest {

    /**
     * LABELS and VALUES are parallel: index i of each is the label and value of the same
     * statistic, nine pairs in all.
     */
    private static final int[] LABELS = { R.id.g_label_1, R.id.g_label_2, R.id.g_label_3, R.id.g_label_4, R.id.g_label_5,
            R.id.g_label_6, R.id.g_label_7, R.id.g_label_8, R.id.g_label_9 };
    private static final int[] VALUES = { R.id.g_value_1, R.id.g_value_2, R.id.g_value_3, R.id.g_value_4, R.id.g_value_5,
            R.id.g_value_6, R.id.g_value_7, R.id.g_value_8, R.id.g_value_9 };

    /**
     * Built fresh before each test and used by openRow to tap its list.
     */
    private xStockMainActivity main;

    @Before
    public void openWatchList() throws Exception {
        QuoteServer.start();
        // Each record holds an id, exchange, symbol and name, then four "-" fields; records are
        // joined with "@@".
        new StockPrefs(RuntimeEnvironment.getApplication()).setStockData("1", "/m/074gww;INDEXASX;XAO;All Ordinaries;-;-;-;-@@"
                + "/m/02xl7_4;ASX;NAB;National Australia Bank Ltd.;-;-;-;-@@/m/zzz;ASX;ZZZ;Unknown Ltd;-;-;-;-@@");
        main = Robolectric.buildActivity(xStockMainActivity.class).setup().get();
        // Waits while the main screen's R.id.progress_bar is shown, so the list rows exist before
        // openRow taps them.
        Screens.settleWhileShown(main.findViewById(R.id.progress_bar));
    }

    @Test
    public void aRowShowsTheStatisticsOfItsQuotePageAndRefreshReloadsThem() throws Exception {
        // Row 0, the XAO index, starts an intent whose data is the quote page for XAO:INDEXASX.
        assertEquals("https://www.google.com.au/finance/quote/XAO:INDEXASX", openRow(0).getDataString());

        xGooSingleActivity activity = Robolectric.buildActivity(xGooSingleActivity.class, openRow(1)).setup().get();
        // Waits while R.id.progressBarTitle is shown, which covers the quote page load.
        Screens.settleWhileShown(activity.findViewById(R.id.progressBarTitle));
        // Expected from NAB.AX in market-data.txt: its last two daily bars, a year of bars, shares and eps.
        List<String> stats = List.of("Previous close 37.60", "Day range 37.35 - 37.84", "Year range 33.23 - 40.01",
                "Market cap 116.5B AUD", "Volume 9.83M", "P/E ratio 16.81", "Open 37.54", "Price 37.82", "Primary exchange ASX");
        assertEquals(stats, stats(activity));

        ((TextView) activity.findViewById(R.id.g_value_1)).setText("");
        // Clearing the first value beforehand means the matching list after the reload proves the
        // values were written again, not left in place.
        activity.findViewById(R.id.btnRefresh).performClick();
        // Refresh is disabled at once on tap and stays off until the reload ends.
        assertFalse(activity.findViewById(R.id.btnRefresh).isEnabled());
        Screens.settleWhileShown(activity.findViewById(R.id.progressBarTitle));
        assertEquals(stats, stats(activity));
        assertTrue(activity.findViewById(R.id.btnRefresh).isEnabled());
    }

    @Test
    public void moreMenuOpensTheOutsidePagesAndNewsOpensTheStocksNews() throws Exception {
        xGooSingleActivity activity = Robolectric.buildActivity(xGooSingleActivity.class, openRow(1)).setup().get();
        Screens.settleWhileShown(activity.findViewById(R.id.progressBarTitle));
        List<String> opened = new ArrayList<>();
        // Each menu item must start one activity, read straight after its pick, so the three
        // addresses come out in menu order.
        for (int item : new int[] { R.id.menu_g_more_bloomberg, R.id.menu_g_more_yahoo, R.id.menu_g_more_google }) {
            Screens.pickMenuItem(activity.findViewById(R.id.btnMore), item);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            opened.add(intent.getAction() + " " + intent.getDataString());
        }
        // The three sites use different forms of the same symbol: NAB:AU, NAB.AX and NAB:ASX.
        assertEquals(List.of(Intent.ACTION_VIEW + " https://www.bloomberg.com/quote/NAB:AU",
                Intent.ACTION_VIEW + " https://au.finance.yahoo.com/quote/NAB.AX",
                Intent.ACTION_VIEW + " https://www.google.com.au/finance/quote/NAB:ASX"), opened);

        activity.findViewById(R.id.btnNews).performClick();
        xStockNewsActivity news = Robolectric.buildActivity(xStockNewsActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        // Waits while the news screen's R.id.progress_load is shown, then searches every text
        // under its decor view for the headline.
        Screens.settleWhileShown(news.findViewById(R.id.progress_load));
        assertTrue(Screens.texts(news.getWindow().getDecorView()).contains("NAB keeps its cash rate outlook unchanged"));
    }

    @Test
    public void aStockTheQuotePageDoesNotKnowOpensThatPageInstead() throws Exception {
        xGooSingleActivity activity = Robolectric.buildActivity(xGooSingleActivity.class, openRow(2)).setup().get();
        // Polls in 100 ms steps, at most 100 times, so the screen has up to 10 s of settle time to
        // finish on its own.
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            Screens.settle(100);
        }
        assertTrue(activity.isFinishing());
        // The page started for ZZZ uses the same quote URL form as row 0, ZZZ:ASX.
        assertEquals("https://www.google.com.au/finance/quote/ZZZ:ASX", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    /** Taps the watch-list row and returns what it started. */
    private Intent openRow(int position) {
        // performItemClick goes through the list's click listener, so the started intent is the
        // one the watch list builds for that row.
        ListView list = main.findViewById(R.id.android_lv);
        shadowOf(list).performItemClick(position);
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Joins each label with its value, one space between, in LABELS order.
     */
    private static List<String> stats(xGooSingleActivity activity) {
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < LABELS.length; i++) {
            shown.add(((TextView) activity.findViewById(LABELS[i])).getText() + " "
                    + ((TextView) activity.findViewById(VALUES[i])).getText());
        }
        return shown;
    }
}
