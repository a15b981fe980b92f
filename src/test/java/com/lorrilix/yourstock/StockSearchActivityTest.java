/*
 * Walks through the launcher, edit and search screens with a page 1 holding only WBC, and checks
 * what a search lists and what a tap stores. openSearch keeps the edit activity and the intent
 * that opened search, so a search's result can be fed back into the edit screen. search types a
 * query, waits, and renders each result row to its texts.
 */
package com.lorrilix.yourstock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrilix.yourstock.edit.StockEditActivity;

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

import quoteserver.QuoteServer;
import start.Screens;

@RunWith(RobolectricTestRunner.class)
public class StockSearchActivityTest {
    private AppPrefs prefs;
    private StockEditActivity edit;
    /**
     * Kept from openSearch so that receiveResult can match the search request.
     */
    private Intent searchIntent;

    @Before
    public void setUp() throws Exception {
        QuoteServer.start();
        prefs = new AppPrefs(RuntimeEnvironment.getApplication());
        prefs.saveStockData("1", "ASX;WBC.AX;Westpac Banking Corporation;-;-@@");
    }

    /** Launcher, Edit, Add: the search screen of the current page. */
    private StockSearchActivity openSearch() {
        StockMainActivity main = Robolectric.buildActivity(StockMainActivity.class).setup().get();
        main.findViewById(R.id.b_edit).performClick();
        // The edit screen is built from the intent the launcher started, and its add button starts
        // the search.
        edit = Robolectric.buildActivity(StockEditActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        edit.findViewById(R.id.adder).performClick();
        searchIntent = shadowOf(edit).getNextStartedActivity();
        return Robolectric.buildActivity(StockSearchActivity.class, searchIntent).setup().get();
    }

    private List<String> search(StockSearchActivity search, String query) throws InterruptedException {
        ((EditText) search.findViewById(R.id.search_input)).setText(query);
        search.findViewById(R.id.search_button).performClick();
        // Gives the query time to reach QuoteServer and the result rows time to be drawn.
        Screens.settle(2500);
        ListView list = search.findViewById(R.id.resultListView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView renders each row afresh and Screens.texts collects its texts, so a row reads
            // "symbol (type) exchange name".
            rows.add(String.join(" ", Screens.texts(list.getAdapter().getView(i, null, list))));
        }
        return rows;
    }

    @Test
    public void searchListsMatchesAndTapAddsToThePage() throws Exception {
        StockSearchActivity search = openSearch();
        assertEquals(List.of("NAB (Equity) ASX National Australia Bank Ltd.",
                "WBC (Equity) ASX Westpac Banking Corporation",
                "CBA (Equity) ASX Commonwealth Bank of Australia"), search(search, "bank"));

        ListView list = search.findViewById(R.id.resultListView);
        // Position 2 is CBA. It is appended with "-" for price and change, the page then counts
        // two, and the search screen closes.
        list.performItemClick(null, 2, 2);
        assertEquals("CBA added", ShadowToast.getTextOfLatestToast());
        assertTrue(prefs.getStockData("1").endsWith("@@ASX;CBA.AX;Commonwealth Bank of Australia;-;-@@"));
        assertEquals(2, prefs.countStocks("1"));
        assertTrue(search.isFinishing());

        // The search's result code goes back to the edit screen, which then counts 2 of maxStocks
        // and shows CBA as its second row, numbered 2.
        shadowOf(edit).receiveResult(searchIntent, shadowOf(search).getResultCode(), null);
        Screens.settle(100);
        assertEquals("2/" + QuoteConstants.maxStocks, ((TextView) edit.findViewById(R.id.itemcount)).getText().toString());
        RecyclerView rows = edit.findViewById(R.id.editlist);
        assertEquals(List.of("2", "ASX: CBA", "Commonwealth Bank of Australia"),
                Screens.texts(rows.findViewHolderForAdapterPosition(1).itemView));
    }

    @Test
    public void searchRefusesAnEmptyQueryHitsOffTheAsxAndASymbolAlreadyOnThePage() throws Exception {
        StockSearchActivity search = openSearch();
        // A query of only spaces is refused with a toast and lists no rows.
        assertEquals(List.of(), search(search, "  "));
        assertEquals("Please enter a stock code", ShadowToast.getTextOfLatestToast());

        // The server finds the Dow Jones index; the search keeps only ASX hits.
        assertEquals(List.of(), search(search, "dow"));
        assertEquals("No matching stock found", ShadowToast.getTextOfLatestToast());

        // WBC is already on page 1, so tapping it only shows a toast; the count stays at 1 and the
        // search stays open.
        search(search, "westpac");
        ((ListView) search.findViewById(R.id.resultListView)).performItemClick(null, 0, 0);
        assertEquals("WBC is already on this page", ShadowToast.getTextOfLatestToast());
        assertEquals(1, prefs.countStocks("1"));
        assertFalse(search.isFinishing());
    }
}
