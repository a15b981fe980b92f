/*
 * Checks the launcher list against pages stored in AppPrefs. Stored rows show at once, and a load
 * fetches fresh prices from QuoteServer. The load writes them back into the record string and into
 * a separate percent string joined by "_". The page being shown is remembered across restarts.
 * Records are "exchange;symbol;name;price;change" joined by "@@", and the rows drop "^" and ".AX"
 * from symbols. Further tests cover back while loading and the theme picker.
 */
package com.lorrilix.yourstock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import finance.symbol.AppPrefs;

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
public class StockMainActivityTest {

    /**
     * The tests seed pages through this AppPrefs and read back what the launcher saved.
     */
    private final AppPrefs store = new AppPrefs(RuntimeEnvironment.getApplication());

    @Before
    public void startServer() throws Exception {
        QuoteServer.start();
    }

    @Test
    public void launcherListsTheStoredFirstPage() {
        new AppPrefs(RuntimeEnvironment.getApplication())
                .saveStockData("1", "ASX;WBC.AX;Westpac Banking Corporation;-;-@@INDEXASX;^AXJO;S&P/ASX 200;-;-@@");
        // The list is read right after setup, so these rows come from stored data before any load
        // finishes.
        StockMainActivity activity = Robolectric.buildActivity(StockMainActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.lv);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(i);
            shown.add(row.get("tvStockNumber") + " " + row.get("tvStockName"));
        }
        assertEquals(List.of("WBC Westpac Banking Corporation", "AXJO S&P/ASX 200"), shown);
    }

    @Test
    public void launcherRefreshesAPageOfTwoBatchesAndSavesIt() throws Exception {
        // 21 records: rows 0-18 go in the first spark batch, ^HSI and AAPL in the second.
        String page = "";
        // Six currency pairs and fifteen symbols make 21 records, enough to need two spark
        // batches.
        for (String pair : new String[] { "AUDUSD", "EURUSD", "GBPUSD", "NZDUSD", "AUDJPY", "AUDEUR" }) {
            page += "CCY;" + pair + "=X;" + pair + ";-;-@@";
        }
        for (String symbol : new String[] { "BHP.AX", "NAB.AX", "RIO.AX", "CSL.AX", "GMG.AX", "WBC.AX", "CBA.AX",
                "^AORD", "^AXJO", "^NZ50", "^DJI", "^GSPC", "^N225", "^HSI", "AAPL" }) {
            page += "ASX;" + symbol + ";" + symbol + ";-;-@@";
        }
        store.saveStockData("1", page);
        StockMainActivity activity = Robolectric.buildActivity(StockMainActivity.class).setup().get();
        settleLoad(activity);

        // Expected from market-data.txt: AUD 1.524 per dollar; BHP.AX closes 62.11 then 62.98; ^N225
        // 43137.7 then 44211.2; ^HSI 19740.6 then 19943.7; AAPL 268.28 then 270.02.
        List<String> shown = rows(activity);
        assertEquals(21, shown.size());
        assertEquals("AUDUSD=X 0.6562 0.00 0.00", shown.get(0));
        // Index 6 is the first symbol after the six pairs: 62.98 − 62.11 = +0.87, and 0.87 / 62.11
        // = 1.40 %. N225 gains 1073.50 (2.49 %), HSI 203.10 (1.03 %) and AAPL 1.74 (0.65 %).
        assertEquals("BHP 62.98 +0.87 1.40", shown.get(6));
        assertEquals("N225 44211.2 +1073.50 2.49", shown.get(18));
        assertEquals("HSI 19943.7 +203.10 1.03", shown.get(19));
        assertEquals("AAPL 270.02 +1.74 0.65", shown.get(20));

        String[] records = store.getStockData("1").split("@@");
        // The percent string ends in "_", which split drops, leaving 21 entries. Record i and
        // percent i must agree with row i.
        String[] percents = store.getPrices("1").split("_");
        assertEquals(21, percents.length);
        for (int i = 0; i < 21; i++) {
            String[] fields = records[i].split(";");
            assertEquals(shown.get(i), fields[1].replace("^", "").replace(".AX", "") + " " + fields[3] + " " + fields[4]
                    + " " + percents[i]);
        }
    }

    @Test
    public void anotherPageIsShownRefreshedAndRemembered() throws Exception {
        store.saveStockData("2", "ASX;CBA.AX;Commonwealth Bank of Australia;-;-@@DJI;^DJI;Dow Jones;-;-@@");
        StockMainActivity activity = Robolectric.buildActivity(StockMainActivity.class).setup().get();
        settleLoad(activity);
        // Page 2 shows its stored rows at once, with "-" for price, change and percent until its
        // own load ends.
        activity.findViewById(R.id.b_page2).performClick();
        assertEquals(List.of("CBA - - -", "DJI - - -"), rows(activity));
        settleLoad(activity);

        assertEquals(List.of("CBA 148.67 -1.38 -0.92", "DJI 42153.2 +564.10 1.36"), rows(activity));
        // The first load saved page 1 with BHP's fresh price and change.
        assertTrue(store.getStockData("1").contains("ASX;BHP.AX;BHP Group Ltd;62.98;+0.87@@"));
        StockMainActivity restarted = Robolectric.buildActivity(StockMainActivity.class).setup().get();
        assertEquals(List.of("CBA 148.67 -1.38 -0.92", "DJI 42153.2 +564.10 1.36"), rows(restarted));
        // The restart opens on page 2 with its saved prices, and the page 2 button is disabled
        // there.
        assertFalse(restarted.findViewById(R.id.b_page2).isEnabled());
        // Waits for the restarted launcher's own load to end as well.
        settleLoad(restarted);
    }

    @Test
    public void refreshReloadsAndBackIsRefusedMeanwhile() throws Exception {
        StockMainActivity activity = Robolectric.buildActivity(StockMainActivity.class).setup().get();
        settleLoad(activity);
        // Clearing the percents means the check below sees only what this refresh writes.
        store.savePrices("1", "");

        activity.findViewById(R.id.b_refresh).performClick();
        // While a load runs, back shows the loading toast and leaves the launcher open; once the
        // load ends, back finishes it.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(activity.getString(R.string.message_loading), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        settleLoad(activity);
        // Five entries from the default page 1, each followed by "_".
        assertEquals("0.36_0.59_-0.63_1.40_-0.12_", store.getPrices("1"));
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void themePickerSwitchesToDarkRowsAndIsRemembered() throws Exception {
        StockMainActivity activity = Robolectric.buildActivity(StockMainActivity.class).setup().get();
        settleLoad(activity);
        assertEquals(Color.BLACK, nameColor(activity));

        // pickMenuItem picks the theme item from b_menu's menu, and the picker appears as the
        // application's latest popup.
        Screens.pickMenuItem(activity.findViewById(R.id.b_menu), R.id.idm_theme);
        PopupWindow picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        picker.getContentView().findViewById(R.id.theme_button_dark).performClick();
        picker.getContentView().findViewById(R.id.theme_ok).performClick();
        Screens.settle(100);

        assertFalse(picker.isShowing());
        // Dark rows draw the name in white, and a new launcher reads the stored choice and draws
        // white too.
        assertEquals(Color.WHITE, nameColor(activity));
        StockMainActivity restarted = Robolectric.buildActivity(StockMainActivity.class).setup().get();
        settleLoad(restarted);
        assertEquals(Color.WHITE, nameColor(restarted));
    }

    /** Runs the main looper until the load's progress bar is gone (at most 20 s). */
    private static void settleLoad(StockMainActivity activity) throws InterruptedException {
        Screens.settleWhileShown(activity.findViewById(R.id.progressbar));
    }

    /** Each shown row as "symbol price change percent". */
    private static List<String> rows(StockMainActivity activity) {
        ListView list = activity.findViewById(R.id.lv);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each adapter item is a map keyed by the row's view names, and the four values are
            // joined with spaces.
            Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(i);
            shown.add(row.get("tvStockNumber") + " " + row.get("tvStrikePrice") + " " + row.get("tvChange") + " "
                    + row.get("tvChangePercent"));
        }
        return shown;
    }

    private static int nameColor(StockMainActivity activity) {
        ListView list = activity.findViewById(R.id.lv);
        // Reads the text colour of the first drawn row, so the list must already be laid out.
        return ((TextView) list.getChildAt(0).findViewById(R.id.tvStockName)).getCurrentTextColor();
    }
}
