/*
 * Tests the add-stock search screen, reached from the main screen, then Edit, then Add, against
 * the local quote server. Page "1" is seeded with WBC alone. openSearch builds each screen from
 * the intent the previous one started, and keeps the edit screen and the search intent in fields
 * so the result can later be handed back. search types a query, presses the button, waits 1.5 s
 * and reads each adapter row as its visible texts joined by spaces. The tests cover one add, then
 * a blank query, a query with no ASX hit and a duplicate, each checked through the latest toast.
 */
package com.lorrilix.yourstock.watchlist.edit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lorrilix.yourstock.goo.R;
import com.lorrilix.yourstock.goo.xStockMainActivity;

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

@RunWith(RobolectricTestRunner.class)
public class xStockSearchActivityTest {
    /**
     * Reads the stored page after taps, to see what the screens wrote.
     */
    private StockPrefs prefs;
    /**
     * Set by openSearch; used after the search screen closes to check the edit screen's list.
     */
    private xStockEditActivity edit;
    /**
     * The intent that started the search screen; receiveResult needs it to find the edit screen's
     * request.
     */
    private Intent searchIntent;

    @Before
    public void setUp() throws Exception {
        QuoteServer.start();
        prefs = new StockPrefs(RuntimeEnvironment.getApplication());
        // WBC is the only record, so CBA is new to the page and WBC is a duplicate.
        prefs.setStockData("1", "/m/0108wbc;ASX;WBC;Westpac Banking Corporation;-;-;-;-@@");
    }

    /** Main screen, Edit, Add: the search screen of the current page. */
    private xStockSearchActivity openSearch() throws InterruptedException {
        xStockMainActivity main = Robolectric.buildActivity(xStockMainActivity.class).setup().get();
        Screens.settle(3000);
        // Clears the main screen's earlier started intents, so the next one read is the edit
        // screen's.
        shadowOf(main).clearNextStartedActivities();
        main.findViewById(R.id.ib_main_edit).performClick();
        edit = Robolectric.buildActivity(xStockEditActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        edit.findViewById(R.id.stock_edit_add).performClick();
        searchIntent = shadowOf(edit).getNextStartedActivity();
        return Robolectric.buildActivity(xStockSearchActivity.class, searchIntent).setup().get();
    }

    private List<String> search(xStockSearchActivity search, String query) throws InterruptedException {
        ((EditText) search.findViewById(R.id.stock_search_autocomplete)).setText(query);
        search.findViewById(R.id.stock_search_button).performClick();
        Screens.settle(1500);
        ListView list = search.findViewById(R.id.stock_search_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with no recycled view builds each row afresh. Screens.texts skips hidden and
            // empty text views, so a row reads like "NAB (ASX) ASX National Australia Bank Ltd.".
            rows.add(String.join(" ", Screens.texts(list.getAdapter().getView(i, null, list))));
        }
        return rows;
    }

    @Test
    public void searchListsMatchesAndTapAddsToThePage() throws Exception {
        xStockSearchActivity search = openSearch();
        assertEquals(List.of("NAB (ASX) ASX National Australia Bank Ltd.",
                "WBC (ASX) ASX Westpac Banking Corporation",
                "CBA (ASX) ASX Commonwealth Bank of Australia"), search(search, "bank"));

        ((ListView) search.findViewById(R.id.stock_search_list)).performItemClick(null, 2, 2);
        // Row 2 of the three results is CBA, tapped with both position and id set to 2.
        assertEquals("CBA added to the list", ShadowToast.getTextOfLatestToast());
        // The new record goes to the front of the page, ahead of WBC's.
        assertTrue(prefs.getStockData("1").startsWith("/m/0108cba;ASX;CBA;Commonwealth Bank of Australia;-;-;-;-@@/m/0108wbc;"));
        assertEquals(2, prefs.countStockEntries("1"));
        // An accepted add closes the search screen, unlike the refused tap in the other test.
        assertTrue(search.isFinishing());

        // Robolectric does not return the result by itself; passing the started intent lets it
        // match the edit screen's request.
        shadowOf(edit).receiveResult(searchIntent, shadowOf(search).getResultCode(), null);
        Screens.settle(100);
        assertEquals("2/50", ((TextView) edit.findViewById(R.id.stock_edit_count)).getText().toString());
        RecyclerView rows = edit.findViewById(R.id.stock_edit_list);
        // The new first row reads "1", then the code, then the name.
        assertEquals(List.of("1", "CBA", "Commonwealth Bank of Australia"),
                Screens.texts(rows.findViewHolderForAdapterPosition(0).itemView));
    }

    @Test
    public void searchRefusesAnEmptyQueryHitsOffTheAsxAndAStockAlreadyOnThePage() throws Exception {
        xStockSearchActivity search = openSearch();
        // A query of spaces is refused with a toast and shows no rows.
        assertEquals(List.of(), search(search, "  "));
        assertEquals("Please enter a code or a company name.", ShadowToast.getTextOfLatestToast());

        // The server finds the Dow Jones index; the search keeps only ASX hits.
        assertEquals(List.of(), search(search, "dow"));
        assertEquals("No matching stocks found.", ShadowToast.getTextOfLatestToast());

        // The only result is WBC, which setUp already stored, so tapping row 0 is refused: nothing
        // is stored and the screen stays open.
        search(search, "westpac");
        ((ListView) search.findViewById(R.id.stock_search_list)).performItemClick(null, 0, 0);
        assertEquals("WBC is already in the list", ShadowToast.getTextOfLatestToast());
        assertEquals(1, prefs.countStockEntries("1"));
        assertFalse(search.isFinishing());
    }
}
