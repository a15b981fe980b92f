package com.lorrilix.yourstock.goo.portfolios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.lorrilix.yourstock.goo.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import quoteserver.QuoteServer;
import start.Screens;
import stock.StockPrefs;

/** Adding a holding: the portfolio's Add button opens the search, whose result it reloads on. */
@RunWith(RobolectricTestRunner.class)
public class xStockPortfoliosSearchActivityTest {

    private final StockPrefs store = new StockPrefs(RuntimeEnvironment.getApplication());
    private xStockPortfoliosActivity portfolio;
    private Intent request;

    @Before
    public void openSearch() throws Exception {
        QuoteServer.start();
        portfolio = xStockPortfoliosActivityTest.openPortfolio();
        portfolio.findViewById(R.id.btnAdd).performClick();
        request = shadowOf(portfolio).getNextStartedActivity();
    }

    private xStockPortfoliosSearchActivity search(String query) throws Exception {
        xStockPortfoliosSearchActivity activity = Robolectric.buildActivity(xStockPortfoliosSearchActivity.class, request)
                .setup().get();
        ((EditText) activity.findViewById(R.id.search_input)).setText(query);
        activity.findViewById(R.id.search_button).performClick();
        Screens.settle(1000);
        return activity;
    }

    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(String.join(" ", Screens.texts(list.getAdapter().getView(i, null, list))));
        }
        return rows;
    }

    private static void type(Activity activity, String symbol, String quantity, String price) {
        ((EditText) activity.findViewById(R.id.symbol_input)).setText(symbol);
        ((EditText) activity.findViewById(R.id.quantity_input)).setText(quantity);
        ((EditText) activity.findViewById(R.id.price_input)).setText(price);
        activity.findViewById(R.id.addentry_button).performClick();
    }

    @Test
    public void aPickedMatchIsStoredAndThePortfolioReloads() throws Exception {
        String stored = store.getAllPortfolios();
        xStockPortfoliosSearchActivity activity = search("westpac banking");
        ListView list = activity.findViewById(R.id.stock_search_list);
        assertEquals(List.of("WBC (ASX) ASX Westpac Banking Corporation"), rows(list));
        shadowOf(list).performItemClick(0);
        assertEquals("WBC", ((EditText) activity.findViewById(R.id.symbol_input)).getText().toString());
        type(activity, "WBC", "200", "30.5");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("/m/0108wbc;ASX;WBC;Westpac Banking Corporation;30.5;;200@@" + stored, store.getAllPortfolios());

        shadowOf(portfolio).receiveResult(request, Activity.RESULT_OK, null);
        Screens.settle(1500);
        // WBC closes at 28.91: 200 bought at 30.5 cost 6,100, are worth 5,782, lose 318 = 5.21%.
        List<String> shown = xStockPortfoliosActivityTest.shown(portfolio);
        assertEquals("4/50", shown.get(4));
        assertEquals("WBC Westpac Banking Corporation 28.91 △0.18 6,100 (200) 5,782 (200) -318 -5.21%", shown.get(5));
    }

    @Test
    public void addRefusesAMissingOrBadSymbolQuantityOrPrice() throws Exception {
        String stored = store.getAllPortfolios();
        xStockPortfoliosSearchActivity activity = search("nothing like it");
        assertEquals("No results were found.", ShadowToast.getTextOfLatestToast());
        type(activity, "WBC", "10", "20");
        assertEquals("Please search for a stock and pick one first.", ShadowToast.getTextOfLatestToast());

        activity = search("bank");
        shadowOf((ListView) activity.findViewById(R.id.stock_search_list)).performItemClick(2);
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
            type(activity, c[0], c[1], c[2]);
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
        }
        assertFalse(activity.isFinishing());
        assertEquals(stored, store.getAllPortfolios());
    }

    @Test
    public void searchLeavesOutExchangesTheAppDoesNotTrade() throws Exception {
        // "S&P" names S&P/ASX 200 (INDEXASX), S&P/NZX 50 (NZE) and S&P 500 (INDEXSP): only the first stays.
        xStockPortfoliosSearchActivity activity = search("S&P");
        assertEquals(List.of("XJO (INDEXASX) INDEXASX S&P/ASX 200"), rows((ListView) activity.findViewById(R.id.stock_search_list)));
    }
}
