/*
 * Exercises the portfolio screen and its search-and-add screen against the local quote server.
 * `PortfolioPrefs` holds the stored holdings. Tests seed it or read it back, then build the
 * activity, and `settleLoad` waits for its progress bar to hide before rows or the header are
 * read. Covered are valuation of each holding and the totals, batching of more than nineteen
 * codes, refresh and back handling, popup edits with their input checks, deletion through a
 * checklist dialog, and the spark fallback. The search screen is tested both on its own and
 * through the add button, whose result is fed back to the portfolio.
 */
package com.lorrilix.yourstock.portfolios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorrilix.yourstock.R;
import com.lorrilix.yourstock.StockMainActivity;

import app.stock.PortfolioPrefs;
import finance.symbol.QuoteConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import quoteserver.QuoteServer;
import start.Screens;

@RunWith(RobolectricTestRunner.class)
public class StockPortfoliosActivityTest {

    /**
     * Shares the stored holdings with the activities. Entries take the form exchange;code;name;buy
     * price;;quantity and each ends with "@@".
     */
    private final PortfolioPrefs holdings = new PortfolioPrefs(RuntimeEnvironment.getApplication());

    @Before
    public void startServer() throws Exception {
        QuoteServer.start();
    }

    @Test
    public void portfolioButtonShowsTheHoldingsValuedAtTheServersPrices() throws Exception {
        StockMainActivity main = Robolectric.buildActivity(StockMainActivity.class).setup().get();
        main.findViewById(R.id.b_portfolio).performClick();
        StockPortfoliosActivity portfolio = Robolectric.buildActivity(StockPortfoliosActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        settleLoad(portfolio);

        // The default holdings: 100 NAB bought at 18, 100 RIO at 70, 100 WBC at 18. market-data.txt
        // closes NAB 37.60 then 37.82, RIO 120.65 then 119.89, WBC 28.73 then 28.91.
        assertEquals(List.of("NAB 37.82 +0.22 1,800 3,782 +1,982 +110.11%",
                "RIO 119.89 -0.76 7,000 11,989 +4,989 +71.27%",
                "WBC 28.91 +0.18 1,800 2,891 +1,091 +60.61%"), rows(portfolio));
        // Totals sum the three rows. 1,800 + 7,000 + 1,800 = 10,600 bought, 3,782 + 11,989 + 2,891
        // = 18,662 now, and 8,062 / 10,600 ≈ 76.06%. The first part of the last field is the
        // number of holdings.
        assertEquals("10,600 18,662 +8,062 (76.06%) 3/38", header(portfolio));
    }

    @Test
    public void moreThanNineteenHoldingsArePricedInTwoRequests() throws Exception {
        // There are 21 codes, which is two more than the first request takes. The second request
        // must therefore run and be merged in order.
        String[] codes = { "BHP.AX", "NAB.AX", "RIO.AX", "CSL.AX", "GMG.AX", "WBC.AX", "CBA.AX", "AAPL", "AUDUSD=X",
                "EURUSD=X", "GBPUSD=X", "NZDUSD=X", "AUDJPY=X", "AUDEUR=X", "^AORD", "^AXJO", "^NZ50", "^DJI", "^GSPC",
                "^N225", "^HSI" };
        String all = "";
        for (String code : codes) {
            // Each entry has buy price 1 and quantity 2, so the bought total is 21 × 2 = 42.
            all += "ASX;" + code + ";" + code + ";1;;2@@";
        }
        // This overwrites any stored holdings before the activity reads them.
        holdings.setAllPortfolios(all);
        StockPortfoliosActivity portfolio = Robolectric.buildActivity(StockPortfoliosActivity.class).setup().get();
        settleLoad(portfolio);

        // The first request prices rows 0-18, the second rows 19-20; each row is 2 bought at 1.
        List<String> prices = new ArrayList<>();
        ListView list = portfolio.findViewById(R.id.stock_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            prices.add((String) ((Map<?, ?>) list.getAdapter().getItem(i)).get("tvStockPrice"));
        }
        assertEquals(List.of("62.98", "37.82", "119.89", "426.86", "35.93", "28.91", "148.67", "270.02", "0.6562",
                "1.0858", "1.2674", "0.6013", "99.2126", "0.6043", "9355.5", "8169.5", "12077", "42153.2", "5962.5",
                "44211.2", "19943.7"), prices);
        // The header adds both requests: twice the sum of those prices, 143,107.1076.
        assertTrue(header(portfolio).startsWith("42 286,214.22 +286,172.22 ("));
    }

    @Test
    public void refreshReloadsTheStoredHoldings() throws Exception {
        StockPortfoliosActivity portfolio = Robolectric.buildActivity(StockPortfoliosActivity.class).setup().get();
        settleLoad(portfolio);
        // The store is changed after the first load, so only a refresh can make the screen show
        // CBA.
        holdings.setAllPortfolios("ASX;CBA.AX;Commonwealth Bank of Australia;150.5;;10@@");

        portfolio.findViewById(R.id.refresh_button).performClick();
        // Back during the refresh load shows the wait toast. The test then waits for the load and
        // checks that back finishes the activity.
        portfolio.onBackPressed();
        assertEquals(portfolio.getString(R.string.wait), ShadowToast.getTextOfLatestToast());
        settleLoad(portfolio);

        // CBA closes 148.67: 10 bought at 150.5 lose 18.3, 1.22%.
        assertEquals(List.of("CBA 148.67 -1.38 1,505 1,486.7 -18.3 -1.22%"), rows(portfolio));
        // 10 × 150.5 = 1,505 bought and 10 × 148.67 = 1,486.7 now. The percent in the header has
        // no sign, unlike the row's -1.22%.
        assertEquals("1,505 1,486.7 -18.3 (1.22%) 1/38", header(portfolio));
        portfolio.onBackPressed();
        assertTrue(portfolio.isFinishing());
    }

    @Test
    public void refreshTappedAgainWhileLoadingCountsEachHoldingOnce() throws Exception {
        StockPortfoliosActivity portfolio = Robolectric.buildActivity(StockPortfoliosActivity.class).setup().get();
        settleLoad(portfolio);
        // The second tap lands while the first load is running. The header must match a single
        // load, with each holding counted once, not doubled.
        portfolio.findViewById(R.id.refresh_button).performClick();
        portfolio.findViewById(R.id.refresh_button).performClick();
        // A fixed wait, not `settleLoad`, gives both taps' work time to finish before the header
        // is read.
        Screens.settle(3000);
        assertEquals("10,600 18,662 +8,062 (76.06%) 3/38", header(portfolio));
    }

    @Test
    public void aHoldingTheServerDoesNotPriceLeavesTheTotalPercentAtZero() throws Exception {
        holdings.setAllPortfolios("ASX;ZZZ.AX;Unknown Ltd;10;;5@@");
        StockPortfoliosActivity portfolio = Robolectric.buildActivity(StockPortfoliosActivity.class).setup().get();
        settleLoad(portfolio);
        // With no price the current value is 0. The percent shows 0% rather than a division
        // result.
        assertEquals("0 0 +0 (0%) 1/38", header(portfolio));
    }

    @Test
    public void aRowsPopupEditsItsQuantityAndBuyPrice() throws Exception {
        StockPortfoliosActivity portfolio = Robolectric.buildActivity(StockPortfoliosActivity.class).setup().get();
        settleLoad(portfolio);
        View popup = openPopup(portfolio, 1);
        // Row 1 is RIO. Its popup's first three texts are name, quantity and buy price as stored.
        assertEquals(List.of("Rio Tinto Limited", "100", "70"), Screens.texts(popup).subList(0, 3));

        ((EditText) popup.findViewById(R.id.stock_buy_quantity)).setText("50");
        ((EditText) popup.findViewById(R.id.stock_buy_price)).setText("100.5");
        popup.findViewById(R.id.confirm_button).performClick();
        // A valid confirm closes the popup. The check uses the latest popup window the application
        // shadow recorded.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        settleLoad(portfolio);

        // The split uses a lookbehind, so each part keeps its "@@". Index 1 is the second stored
        // entry, edited in place.
        assertEquals("ASX;RIO.AX;Rio Tinto Limited;100.5;;50@@", holdings.getAllPortfolios().split("(?<=@@)")[1]);
        // 50 RIO at 119.89 bought at 100.5: 5,025 worth 5,994.5, up 969.5 or 19.29%.
        assertEquals("RIO 119.89 -0.76 5,025 5,994.5 +969.5 +19.29%", rows(portfolio).get(1));
        // Only RIO changed. 1,800 + 5,025 + 1,800 = 8,625 bought, 3,782 + 5,994.5 + 2,891 =
        // 12,667.5 now, and 4,042.5 / 8,625 ≈ 46.87%.
        assertEquals("8,625 12,667.5 +4,042.5 (46.87%) 3/38", header(portfolio));
    }

    @Test
    public void thePopupRefusesEmptyInvalidAndZeroValues() throws Exception {
        StockPortfoliosActivity portfolio = Robolectric.buildActivity(StockPortfoliosActivity.class).setup().get();
        settleLoad(portfolio);
        String stored = holdings.getAllPortfolios();
        View popup = openPopup(portfolio, 0);
        EditText quantity = popup.findViewById(R.id.stock_buy_quantity);
        EditText price = popup.findViewById(R.id.stock_buy_price);

        List<String> messages = new ArrayList<>();
        // The cases are empty quantity, a quantity past the int range, zero quantity, empty price
        // and non-numeric price. Each must give its own toast, in this order.
        for (String[] entry : new String[][] { { "", "18" }, { "99999999999", "18" }, { "0", "18" }, { "10", "" },
                { "10", "abc" } }) {
            quantity.setText(entry[0]);
            price.setText(entry[1]);
            popup.findViewById(R.id.confirm_button).performClick();
            messages.add(ShadowToast.getTextOfLatestToast());
        }
        assertEquals(List.of(portfolio.getString(R.string.empty_quantity), portfolio.getString(R.string.invalid_quantity),
                portfolio.getString(R.string.zero_quantity), portfolio.getString(R.string.empty_price),
                portfolio.getString(R.string.invalid_price)), messages);
        // After all five refusals, the popup is still open and the stored text is unchanged.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
        assertEquals(stored, holdings.getAllPortfolios());
    }

    @Test
    public void theDeleteDialogRemovesTheCheckedHoldings() throws Exception {
        StockPortfoliosActivity portfolio = Robolectric.buildActivity(StockPortfoliosActivity.class).setup().get();
        settleLoad(portfolio);
        portfolio.findViewById(R.id.delete_button).performClick();
        // The delete button opens an `AlertDialog` whose list items are the holding codes in row
        // order.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ListView choices = dialog.getListView();
        assertEquals("NAB RIO WBC", choices.getAdapter().getItem(0) + " " + choices.getAdapter().getItem(1) + " "
                + choices.getAdapter().getItem(2));
        choices.performItemClick(choices.getChildAt(0), 0, 0);
        // Items 0 and 2, NAB and WBC, are checked. Only the positive button applies the deletion.
        choices.performItemClick(choices.getChildAt(2), 2, 2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settleLoad(portfolio);

        // Only RIO's entry is left in the store, with its original price and quantity.
        assertEquals("ASX;RIO.AX;Rio Tinto Limited;70;;100@@", holdings.getAllPortfolios());
        assertEquals(List.of("RIO 119.89 -0.76 7,000 11,989 +4,989 +71.27%"), rows(portfolio));
        assertEquals("7,000 11,989 +4,989 (71.27%) 1/38", header(portfolio));
    }

    @Test
    public void aFailedSparkReplyFallsBackToTheQuoteService() throws Exception {
        String spark = QuoteConstants.sparkUrlTemplate;
        // Same static-field swap as in the indices test. The portfolio must value the same as with
        // spark, and `finally` restores the template.
        QuoteConstants.sparkUrlTemplate = spark.replace("/spark?", "/nospark?");
        try {
            StockPortfoliosActivity portfolio = Robolectric.buildActivity(StockPortfoliosActivity.class).setup().get();
            settleLoad(portfolio);
            assertEquals("NAB 37.82 +0.22 1,800 3,782 +1,982 +110.11%", rows(portfolio).get(0));
            assertEquals("10,600 18,662 +8,062 (76.06%) 3/38", header(portfolio));
        } finally {
            QuoteConstants.sparkUrlTemplate = spark;
        }
    }

    @Test
    public void addSearchesPicksAndStoresTheHoldingAndThePortfolioReloads() throws Exception {
        StockPortfoliosActivity portfolio = Robolectric.buildActivity(StockPortfoliosActivity.class).setup().get();
        settleLoad(portfolio);
        portfolio.findViewById(R.id.add_button).performClick();
        Intent add = shadowOf(portfolio).getNextStartedActivity();
        StockPortfoliosSearchActivity search = Robolectric.buildActivity(StockPortfoliosSearchActivity.class, add)
                .setup().get();

        assertEquals(List.of("BHP BHP Group Ltd ASX Equity"), search(search, "bhp"));
        ListView results = search.findViewById(R.id.lvResult);
        // Tapping a result fills the code field with the row's code, which the add step then uses.
        results.performItemClick(results.getChildAt(0), 0, 0);
        assertEquals("BHP", ((EditText) search.findViewById(R.id.edtFindStock)).getText().toString());
        add(search, "200", "30.5");

        assertTrue(search.isFinishing());
        // The search screen finishes with result code 207. The test hands that code and the result
        // intent to the portfolio, whose `onActivityResult` reloads the list.
        assertEquals(207, shadowOf(search).getResultCode());
        // The new holding is appended after the existing three, with the exchange suffix and full
        // name taken from the result row.
        assertTrue(holdings.getAllPortfolios().endsWith("@@ASX;BHP.AX;BHP Group Ltd;30.5;;200@@"));
        shadowOf(portfolio).receiveResult(add, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        settleLoad(portfolio);
        // 200 BHP closing at 62.98, bought at 30.5: 6,100 worth 12,596, up 6,496 or 106.49%.
        assertEquals("BHP 62.98 +0.87 6,100 12,596 +6,496 +106.49%", rows(portfolio).get(3));
        // 10,600 + 6,100 = 16,700 bought, 18,662 + 12,596 = 31,258 now, and 14,558 / 16,700 ≈
        // 87.17%. The count rises to 4.
        assertEquals("16,700 31,258 +14,558 (87.17%) 4/38", header(portfolio));
    }

    @Test
    public void addStoresTheRowOfTheTypedCodeWithoutATap() throws Exception {
        StockPortfoliosSearchActivity search = Robolectric.buildActivity(StockPortfoliosSearchActivity.class).setup().get();
        search(search, "westpac");
        ((EditText) search.findViewById(R.id.edtFindStock)).setText("WBC");
        add(search, "10", "28");
        assertTrue(holdings.getAllPortfolios().endsWith("@@ASX;WBC.AX;Westpac Banking Corporation;28;;10@@"));
    }

    @Test
    public void searchAndAddRefuseWhatTheyCannotUse() throws Exception {
        String stored = holdings.getAllPortfolios();
        StockPortfoliosSearchActivity search = Robolectric.buildActivity(StockPortfoliosSearchActivity.class).setup().get();
        List<String> messages = new ArrayList<>();
        // An empty search and one with no matches each give their own toast. The second also
        // leaves the result list empty.
        search(search, "");
        messages.add(ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(), search(search, "zzz"));
        messages.add(ShadowToast.getTextOfLatestToast());

        assertEquals(List.of("WBC Westpac Banking Corporation ASX Equity"), search(search, "westpac"));
        ListView results = search.findViewById(R.id.lvResult);
        results.performItemClick(results.getChildAt(0), 0, 0);
        // These are the same five input cases as the popup test, with add-screen messages, checked
        // only after a row was picked.
        for (String[] entry : new String[][] { { "", "28" }, { "99999999999", "28" }, { "0", "28" }, { "10", "" },
                { "10", "abc" } }) {
            messages.add(add(search, entry[0], entry[1]));
        }
        // A code that no result row shows.
        ((EditText) search.findViewById(R.id.edtFindStock)).setText("WBCX");
        // A code that no result row shows is refused even though the quantity and price are valid.
        messages.add(add(search, "10", "28"));

        List<String> expected = new ArrayList<>();
        for (int id : new int[] { R.string.no_call_without_key, R.string.no_match_stocks, R.string.pfs_qc_missing_data,
                R.string.pfs_qc_missing_invalid, R.string.pfs_qc_missing_zero_data, R.string.pfs_pc_missing_data,
                R.string.pfs_pc_missing_invalid, R.string.pfs_invalid_stock_number }) {
            expected.add(search.getString(id));
        }
        assertEquals(expected, messages);
        // After every refusal, the search screen stays open and the stored holdings keep their
        // starting text.
        assertFalse(search.isFinishing());
        assertEquals(stored, holdings.getAllPortfolios());
    }

    private static String add(StockPortfoliosSearchActivity search, String quantity, String price) {
        ((EditText) search.findViewById(R.id.edtQuantity)).setText(quantity);
        ((EditText) search.findViewById(R.id.edtPrice)).setText(price);
        search.findViewById(R.id.btnAddStock).performClick();
        // Returns the latest toast, which is whatever the add click showed. If the click showed
        // none, it returns an earlier toast.
        return ShadowToast.getTextOfLatestToast();
    }

    /** Searches for the text; returns each result row as "code name exchange type". */
    private static List<String> search(StockPortfoliosSearchActivity search, String text) throws InterruptedException {
        ((EditText) search.findViewById(R.id.edtNumber)).setText(text);
        search.findViewById(R.id.btnStockSearch).performClick();
        // The progress dialog is captured right after the click. If none was shown,
        // `getLatestDialog` may return null, and the wait then ends at once.
        Dialog progress = ShadowDialog.getLatestDialog();
        Screens.settleWhile(() -> progress != null && progress.isShowing());
        ListView results = search.findViewById(R.id.lvResult);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < results.getAdapter().getCount(); i++) {
            Map<?, ?> row = (Map<?, ?>) results.getAdapter().getItem(i);
            rows.add(row.get("stock_number") + " " + row.get("stock_name") + " " + row.get("stock_type") + " "
                    + row.get("stock_exch_disp"));
        }
        return rows;
    }

    private static View openPopup(StockPortfoliosActivity portfolio, int row) {
        ListView list = portfolio.findViewById(R.id.stock_list);
        // The item click opens the edit popup for that row, and it must be showing before its
        // content view is returned.
        list.performItemClick(list.getChildAt(row), row, row);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup.getContentView();
    }

    private static void settleLoad(StockPortfoliosActivity portfolio) throws InterruptedException {
        // The portfolio's progress view has its own id, so this is not the helper used for the
        // indices screen.
        Screens.settleWhileShown(portfolio.findViewById(R.id.pf_progress));
    }

    /** Each row as "code price change buy-value current-value profit percent". */
    private static List<String> rows(StockPortfoliosActivity portfolio) {
        ListView list = portfolio.findViewById(R.id.stock_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(i);
            rows.add(row.get("tvStockNumber") + " " + row.get("tvStockPrice") + " " + row.get("tvStockChange") + " "
                    + row.get("tvTotalBuyValue") + " " + row.get("tvTotalCurrentValue") + " " + row.get("tvTotalProfit")
                    + " " + row.get("tvProfitChange"));
        }
        return rows;
    }

    /** The header: buy value, current value, profit, its percent and the holding count. */
    private static String header(StockPortfoliosActivity portfolio) {
        String header = "";
        for (int id : new int[] { R.id.stock_total_buy, R.id.stock_total_current_value, R.id.stock_total_profit,
                R.id.stock_total_profit_percent, R.id.stock_count }) {
            // Joins the five header texts with single spaces. The first text gets no leading
            // space.
            header += (header.isEmpty() ? "" : " ") + ((TextView) portfolio.findViewById(id)).getText();
        }
        return header;
    }
}
