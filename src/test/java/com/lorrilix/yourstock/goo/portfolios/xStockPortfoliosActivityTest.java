/*
 * Checks the portfolio screen and its Add search against a local quote server. Setup opens the
 * portfolio from the watch list and waits for its loading view to hide. The tests then compare the
 * totals and rows on screen, and the holdings text in StockPrefs, after a refresh, a row edit, a
 * delete or an add. Holdings are stored as "@@"-ended records of id, exchange, symbol, name, buy
 * price, an empty field and quantity. Each action rewrites these records and the screen reloads
 * from them, so most tests check both the record and the screen.
 */
package com.lorrilix.yourstock.goo.portfolios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.lorrilix.yourstock.goo.R;
import com.lorrilix.yourstock.goo.xStockMainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import quoteserver.QuoteServer;
import start.Screens;
import stock.StockPrefs;

/**
 * The mode-2 portfolio's jobs, opened from the watch list's portfolio button, and the search its
 * Add button opens. The stored default holds NAB, CSL and GMG, 100 each bought at 15, 250 and 15;
 * the server's last closes (2026-12-15) are 37.82 (+0.22), 426.86 (-0.50) and 35.93 (-0.96).
 */
@RunWith(RobolectricTestRunner.class)
public class xStockPortfoliosActivityTest {

    /**
     * Built on the application context, so it reads and writes the same holdings the activity
     * uses.
     */
    private final StockPrefs store = new StockPrefs(RuntimeEnvironment.getApplication());
    private xStockPortfoliosActivity activity;

    /**
     * Runs before each test: it starts the server, opens the watch list, taps its portfolio button
     * and builds the portfolio from the intent that tap started.
     */
    @Before
    public void openPortfolio() throws Exception {
        QuoteServer.start();
        xStockMainActivity main = Robolectric.buildActivity(xStockMainActivity.class).setup().get();
        main.findViewById(R.id.ib_main_portfolios).performClick();
        activity = Robolectric.buildActivity(xStockPortfoliosActivity.class, shadowOf(main).getNextStartedActivity())
                .setup().get();
        settle();
    }

    /**
     * Blocks while the loading view is shown, so totals and rows are read only after a load ends.
     */
    private void settle() throws InterruptedException {
        Screens.settleWhileShown(activity.findViewById(R.id.loading));
    }

    /** Totals (cost, value, profit, percent, count), then each row as shown. */
    private List<String> shown() {
        // The five totals are listed in a fixed order ahead of the rows, so a row's index in
        // shown() is its list position plus 5.
        List<String> shown = new ArrayList<>();
        for (int id : new int[] { R.id.totalbuy, R.id.totalsales, R.id.totalprofit, R.id.totalpercent, R.id.countpt }) {
            shown.add(String.join(" ", Screens.texts(activity.findViewById(id))));
        }
        shown.addAll(rows(activity.findViewById(R.id.list)));
        return shown;
    }

    /**
     * Static and typed on ListView, so it also reads the search screen's result list. Each row is
     * built by the adapter without a recycled view, and its texts are joined with spaces.
     */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(String.join(" ", Screens.texts(list.getAdapter().getView(i, null, list))));
        }
        return rows;
    }

    /**
     * Each row's profit percent is profit over cost, for example 2,282 / 1,500 ≈ 152.13%. The
     * totals follow the same rule: 22,061 / 28,000 ≈ 78.79%. The count reads 3/50 for three
     * holdings.
     */
    @Test
    public void holdingsAreValuedAtTheServersPrices() {
        // NAB: cost 1,500, value 3,782, profit 2,282 = 152.13%; CSL: 25,000, 42,686, 17,686 = 70.74%;
        // GMG: 1,500, 3,593, 2,093 = 139.53%; totals 28,000, 50,061, 22,061 = 78.79%.
        assertEquals(List.of("28,000", "50,061", "+22,061", "+78.79%", "3/50",
                "NAB National Australia Bank Ltd. 37.82 △0.22 1,500 (100) 3,782 (100) +2,282 +152.13%",
                "CSL CSL Limited 426.86 ▽0.50 25,000 (100) 42,686 (100) +17,686 +70.74%",
                "GMG Goodman Group 35.93 ▽0.96 1,500 (100) 3,593 (100) +2,093 +139.53%"), shown());
    }

    @Test
    public void refreshReloadsTheStoredHoldings() throws Exception {
        // Replaces the stored holdings outright; the refresh below loads whatever is stored.
        store.setAllPortfolios("/m/0108wbc;ASX;WBC;Westpac Banking Corporation;32;;300@@");
        activity.findViewById(R.id.btnRefresh).performClick();
        settle();
        // WBC closes at 28.91 (+0.18): 300 bought at 32 cost 9,600, are worth 8,673, lose 927 = 9.66%.
        assertEquals(List.of("9,600", "8,673", "-927", "-9.66%", "1/50",
                "WBC Westpac Banking Corporation 28.91 △0.18 9,600 (300) 8,673 (300) -927 -9.66%"), shown());
    }

    @Test
    public void aHoldingTheServerDoesNotPriceLeavesTheTotalPercentAtZero() throws Exception {
        store.setAllPortfolios("/m/0zzzzzz;ASX;ZZZ;Unknown Ltd;10;;5@@");
        activity.findViewById(R.id.btnRefresh).performClick();
        settle();
        // Price, value and profit show dashes, but cost is still 10 × 5 = 50. The expected totals
        // count this holding in no total, so cost is 0 and the percent reads +0%.
        assertEquals(List.of("0", "0", "+0", "+0%", "1/50", "ZZZ Unknown Ltd - - 50 (5) - (5) - -"), shown());
    }

    /**
     * The edit popup is read through the application's shadow, as the latest popup window.
     */
    private View popupOfRow(int row) {
        shadowOf((ListView) activity.findViewById(R.id.list)).performItemClick(row);
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /**
     * Types both fields and presses Save; the caller checks the outcome.
     */
    private static void save(View popup, String quantity, String buyPrice) {
        ((EditText) popup.findViewById(R.id.view_qty)).setText(quantity);
        ((EditText) popup.findViewById(R.id.view_buy)).setText(buyPrice);
        popup.findViewById(R.id.saveBtn).performClick();
    }

    @Test
    public void tappingARowEditsItsQuantityAndBuyPrice() throws Exception {
        // Index 1 is the second holding.
        View popup = popupOfRow(1);
        // The popup shows the holding's name, its stored quantity and buy price, and its two
        // buttons.
        assertEquals(List.of("CSL Limited", "100", "250", "Save", "Cancel"), Screens.texts(popup));
        // Quantity and buy price are swapped into that holding's record only. The other records
        // and their order stay as they were.
        save(popup, "50", "400");
        // A valid save closes the popup.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        assertEquals("/m/02xl7_4;ASX;NAB;National Australia Bank Ltd.;15;;100@@/g/1hbvtx930;ASX;CSL;CSL Limited;400;;50@@"
                + "/g/1dv9rzrp;ASX;GMG;Goodman Group;15;;100@@", store.getAllPortfolios());
        // The save starts a reload, so wait before reading the screen again.
        settle();
        // CSL: 50 at 400 cost 20,000, are worth 21,343, gain 1,343 = 6.72%.
        assertEquals(List.of("23,000", "28,718", "+5,718", "+24.86%", "3/50"), shown().subList(0, 5));
        // Index 6 is the second row, after the five totals.
        assertEquals("CSL CSL Limited 426.86 ▽0.50 20,000 (50) 21,343 (50) +1,343 +6.72%", shown().get(6));
    }

    @Test
    public void theEditPopupRefusesBadValuesWithTheirMessages() {
        String stored = store.getAllPortfolios();
        View popup = popupOfRow(0);
        // Each case is quantity, buy price and the toast expected. Checks run in that order, so
        // the one bad field in each case picks the message.
        String[][] cases = {
            { "", "20", "Please enter the quantity." },
            { "1.5", "20", "The quantity must be a whole number." },
            { "0", "20", "The quantity cannot be zero." },
            { "10", "", "Please enter the buy price." },
            { "10", "abc", "The buy price is not a valid number." },
        };
        // All cases go through the same open popup, which checks that a refused save leaves it
        // usable.
        for (String[] c : cases) {
            save(popup, c[0], c[1]);
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        // No refused save touched the store.
        assertEquals(stored, store.getAllPortfolios());
    }

    @Test
    public void deleteRemovesTheCheckedHoldings() throws Exception {
        activity.findViewById(R.id.btnDel).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog lists the holdings by symbol, in stored order.
        assertEquals("[NAB, CSL, GMG]", Arrays.toString(shadowOf(dialog).getItems()));
        // Checks the first and third items; only the middle holding should remain.
        shadowOf(dialog).clickOnItem(0);
        shadowOf(dialog).clickOnItem(2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Gives the dialog's action a moment to start before waiting on the loading view.
        Screens.settle(100);
        settle();
        assertEquals("/g/1hbvtx930;ASX;CSL;CSL Limited;250;;100@@", store.getAllPortfolios());
        assertEquals(List.of("25,000", "42,686", "+17,686", "+70.74%", "1/50",
                "CSL CSL Limited 426.86 ▽0.50 25,000 (100) 42,686 (100) +17,686 +70.74%"), shown());
    }

    // ---- Add: the search screen ----------------------------------------------------------

    private Intent addRequest;

    /**
     * The first call presses Add and keeps the intent it started. Later calls reuse that intent,
     * so receiveResult can match the request. Each call builds a new search screen, runs the query
     * and waits a second for results.
     */
    private xStockPortfoliosSearchActivity search(String query) throws Exception {
        if (addRequest == null) {
            activity.findViewById(R.id.btnAdd).performClick();
            addRequest = shadowOf(activity).getNextStartedActivity();
        }
        xStockPortfoliosSearchActivity search = Robolectric.buildActivity(xStockPortfoliosSearchActivity.class, addRequest)
                .setup().get();
        ((EditText) search.findViewById(R.id.search_input)).setText(query);
        search.findViewById(R.id.search_button).performClick();
        Screens.settle(1000);
        return search;
    }

    /**
     * Fills symbol, quantity and price, then presses the add button; validation results show as
     * toasts or in the store.
     */
    private static void add(Activity search, String symbol, String quantity, String price) {
        ((EditText) search.findViewById(R.id.symbol_input)).setText(symbol);
        ((EditText) search.findViewById(R.id.quantity_input)).setText(quantity);
        ((EditText) search.findViewById(R.id.price_input)).setText(price);
        search.findViewById(R.id.addentry_button).performClick();
    }

    @Test
    public void aPickedSearchMatchIsAddedAndThePortfolioReloads() throws Exception {
        String stored = store.getAllPortfolios();
        xStockPortfoliosSearchActivity search = search("westpac banking");
        ListView list = search.findViewById(R.id.stock_search_list);
        // A result row reads as symbol, exchange in brackets, exchange, then name.
        assertEquals(List.of("WBC (ASX) ASX Westpac Banking Corporation"), rows(list));
        // Tapping a result copies its symbol into the symbol field.
        shadowOf(list).performItemClick(0);
        assertEquals("WBC", ((EditText) search.findViewById(R.id.symbol_input)).getText().toString());
        add(search, "WBC", "200", "30.5");
        assertTrue(search.isFinishing());
        // A valid add finishes the search screen and puts the new record in front of the stored
        // ones.
        assertEquals("/m/0108wbc;ASX;WBC;Westpac Banking Corporation;30.5;;200@@" + stored, store.getAllPortfolios());

        // Hands the search screen's result back to the portfolio as its answer to the Add request,
        // which makes the portfolio reload.
        shadowOf(activity).receiveResult(addRequest, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        settle();
        // WBC closes at 28.91: 200 bought at 30.5 cost 6,100, are worth 5,782, lose 318 = 5.21%.
        assertEquals("4/50", shown().get(4));
        assertEquals("WBC Westpac Banking Corporation 28.91 △0.18 6,100 (200) 5,782 (200) -318 -5.21%", shown().get(5));
    }

    @Test
    public void addTakesTheRowOfTheTypedSymbolWithoutATap() throws Exception {
        String stored = store.getAllPortfolios();
        add(search("westpac banking"), "WBC", "200", "30.5");
        // With no tap, the typed symbol is matched to a result row, and the stored record equals
        // the tapped case.
        assertEquals("/m/0108wbc;ASX;WBC;Westpac Banking Corporation;30.5;;200@@" + stored, store.getAllPortfolios());
    }

    @Test
    public void addRefusesAMissingOrBadSymbolQuantityOrPrice() throws Exception {
        String stored = store.getAllPortfolios();
        xStockPortfoliosSearchActivity search = search("nothing like it");
        // A search with no matches shows this toast.
        assertEquals("No results were found.", ShadowToast.getTextOfLatestToast());
        add(search, "WBC", "10", "20");
        // Add is refused before any result has been picked.
        assertEquals("Please search for a stock and pick one first.", ShadowToast.getTextOfLatestToast());

        search = search("bank");
        // Picks the third result of the "bank" search, so later cases run with a picked row.
        shadowOf((ListView) search.findViewById(R.id.stock_search_list)).performItemClick(2);
        // Each case is symbol, quantity, price and the expected toast. A symbol that is empty or
        // not among the results is refused before the quantity and price are checked.
        String[][] cases = {
            { "", "10", "20", "Please pick a symbol from the search results." },
            { "CBAX", "10", "20", "Please pick a symbol from the search results." },
            { "CBA", "", "20", "Please enter the quantity." },
            { "CBA", "ten", "20", "The quantity must be a whole number." },
            { "CBA", "0", "20", "The quantity cannot be zero." },
            { "CBA", "10", "", "Please enter the buy price." },
            { "CBA", "10", "x", "The buy price is not a valid number." },
        };
        for (String[] c : cases) {
            add(search, c[0], c[1], c[2]);
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
        }
        // Refused adds leave the search screen open and the store unchanged.
        assertFalse(search.isFinishing());
        assertEquals(stored, store.getAllPortfolios());
    }

    @Test
    public void searchLeavesOutExchangesTheAppDoesNotTrade() throws Exception {
        // "S&P" names S&P/ASX 200 (INDEXASX), S&P/NZX 50 (NZE) and S&P 500 (INDEXSP): only the first stays.
        xStockPortfoliosSearchActivity search = search("S&P");
        // Only the result on the exchange kept by the search remains.
        assertEquals(List.of("XJO (INDEXASX) INDEXASX S&P/ASX 200"), rows(search.findViewById(R.id.stock_search_list)));
    }
}
