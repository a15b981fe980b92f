/*
 * Checks the portfolio-mode watch list against a local quote server. It covers switching between
 * this screen and the classic launcher, the page the next launch opens on, the refresh of the
 * stored page at opening and on request, and switching among pages. Rows are read from the
 * adapter's row maps, not from views. StockPrefs holds each page's stored text and the current
 * page, so tests seed pages and check what was written back.
 */
package com.lorrilix.yourstock.goo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.lorrilix.yourstock.StockMainActivity;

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
import stock.StockPrefs;

@RunWith(RobolectricTestRunner.class)
public class xStockMainActivityTest {

    /**
     * Shares the application's preferences with the activities, so seeded pages are what they
     * load.
     */
    private final StockPrefs store = new StockPrefs(RuntimeEnvironment.getApplication());

    @Before
    public void startServer() throws Exception {
        QuoteServer.start();
    }

    @Test
    public void portfolioModeIsEnteredAndLeftAndEachIsTheNextStartScreen() throws Exception {
        // The classic launcher, which waits for its own load before its menu is used.
        StockMainActivity launcher = Robolectric.buildActivity(StockMainActivity.class).setup().get();
        Screens.settleWhileShown(launcher.findViewById(R.id.progressbar));
        Intent opened = pickMenuItem(launcher, R.id.b_menu, R.id.idm_portfoliomode);
        assertEquals(xStockMainActivity.class.getName(), opened.getComponent().getClassName());
        // Choosing portfolio mode starts the portfolio screen and closes the launcher.
        assertTrue(launcher.isFinishing());

        StockMainActivity nextStart = Robolectric.buildActivity(StockMainActivity.class).setup().get();
        // The choice is remembered: the next classic launch forwards to the portfolio screen and
        // closes itself.
        assertTrue(nextStart.isFinishing());
        assertEquals(xStockMainActivity.class.getName(),
                shadowOf(nextStart).getNextStartedActivity().getComponent().getClassName());

        xStockMainActivity activity = Robolectric.buildActivity(xStockMainActivity.class, opened).setup().get();
        Screens.settleWhileShown(activity.findViewById(R.id.progress_bar));
        activity.findViewById(R.id.ib_main_refresh).performClick();
        // A menu pick made during a refresh starts nothing and shows the wait toast instead.
        assertNull(pickMenuItem(activity, R.id.ib_main_menu, R.id.menu_btn_classic));
        assertEquals(activity.getString(R.string.toastWait), ShadowToast.getTextOfLatestToast());
        Screens.settleWhileShown(activity.findViewById(R.id.progress_bar));
        Intent back = pickMenuItem(activity, R.id.ib_main_menu, R.id.menu_btn_classic);
        assertEquals(StockMainActivity.class.getName(), back.getComponent().getClassName());
        // Once the load ends the same pick works: it returns to the classic screen and closes this
        // one.
        assertTrue(activity.isFinishing());

        StockMainActivity classic = Robolectric.buildActivity(StockMainActivity.class).setup().get();
        Screens.settleWhileShown(classic.findViewById(R.id.progressbar));
        // Portfolio mode is now off, so the classic launcher stays open.
        assertFalse(classic.isFinishing());
    }

    @Test
    public void openingRefreshesTheStoredPageAndRefreshRereadsIt() throws Exception {
        xStockMainActivity activity = Robolectric.buildActivity(xStockMainActivity.class).setup().get();
        Screens.settleWhileShown(activity.findViewById(R.id.progress_bar));
        // Expected from market-data.txt: each last close against the one before, at the ASX close.
        String time = " Dec 15, 4:00 PM AEDT";
        // The percent is the change over the previous close. For the second row, 0.22 / (37.82 −
        // 0.22) = 0.22 / 37.60 ≈ 0.59.
        assertEquals(List.of("XAO 9,355.50 +34.00 0.36" + time, "NAB 37.82 +0.22 0.59" + time,
                "RIO 119.89 -0.76 -0.63" + time, "BHP 62.98 +0.87 1.40" + time, "CSL 426.86 -0.50 -0.12" + time),
                rows(activity));
        // The loaded prices are written back to page 1's stored text, in the same field order as
        // the rows.
        assertTrue(store.getStockData("1").startsWith(
                "/m/074gww;INDEXASX;XAO;All Ordinaries;9,355.50;+34.00;0.36;Dec 15, 4:00 PM AEDT@@/m/02xl7_4;"));

        // as the edit screen leaves a changed list
        store.setStockData("1", "/m/0108wbc;ASX;WBC;Westpac Banking Corporation;-;-;-;-@@");
        activity.findViewById(R.id.ib_main_refresh).performClick();
        // Refresh first shows the new stored text as it is, with its dashes, before any quote
        // arrives.
        assertEquals(List.of("WBC - - - -"), rows(activity));
        // The refresh button stays off while the load runs and comes back on when it ends.
        assertFalse(activity.findViewById(R.id.ib_main_refresh).isEnabled());
        Screens.settleWhileShown(activity.findViewById(R.id.progress_bar));
        assertEquals(List.of("WBC 28.91 +0.18 0.63" + time), rows(activity));
        assertTrue(activity.findViewById(R.id.ib_main_refresh).isEnabled());
    }

    @Test
    public void anotherPageIsShownRefreshedByIdAndRemembered() throws Exception {
        // The server knows no /m/zzz: its row keeps its dashes while CBA's row takes CBA's quote.
        store.setStockData("2", "/m/zzz;ASX;ZZZ;Unknown Ltd;-;-;-;-@@/m/0108cba;ASX;CBA;Commonwealth Bank of Australia;-;-;-;-@@");
        xStockMainActivity activity = Robolectric.buildActivity(xStockMainActivity.class).setup().get();
        Screens.settleWhileShown(activity.findViewById(R.id.progress_bar));
        activity.findViewById(R.id.ib_main_2).performClick();
        // Switching pages shows the page's stored rows at once, then loads them.
        assertEquals(List.of("ZZZ - - - -", "CBA - - - -"), rows(activity));
        Screens.settleWhileShown(activity.findViewById(R.id.progress_bar));

        List<String> page2 = List.of("ZZZ - - - -", "CBA 148.67 -1.38 -0.92 Dec 15, 4:00 PM AEDT");
        assertEquals(page2, rows(activity));
        assertEquals("2", store.getPage());
        // Page 1 was priced by the opening load and stored even though page 2 is now shown.
        assertTrue(store.getStockData("1").contains(";BHP;BHP Group Ltd;62.98;+0.87;1.40;"));
        xStockMainActivity restarted = Robolectric.buildActivity(xStockMainActivity.class).setup().get();
        // A restart opens on the remembered page and shows its stored, priced rows before any
        // load.
        assertEquals(page2, rows(restarted));
        // The current page's button is disabled.
        assertFalse(restarted.findViewById(R.id.ib_main_2).isEnabled());
        Screens.settleWhileShown(restarted.findViewById(R.id.progress_bar));

        restarted.findViewById(R.id.ib_main_3).performClick();
        // Page 3 has nothing stored, so its list is empty; the switch is still remembered.
        assertEquals(List.of(), rows(restarted));
        assertEquals("3", store.getPage());
    }

    /** Opens the popup menu of the button and picks the item; returns the screen it started, if any. */
    private static Intent pickMenuItem(Activity activity, int button, int item) {
        // Clears older started intents, such as the reminder, so only what this pick starts is
        // returned.
        shadowOf(activity).clearNextStartedActivities();
        Screens.pickMenuItem(activity.findViewById(button), item);
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Each row as "number price change percent time". */
    private static List<String> rows(xStockMainActivity activity) {
        // Reads each adapter item as a map of row fields, so no row views are built.
        ListView list = activity.findViewById(R.id.android_lv);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Map<?, ?> row = (Map<?, ?>) list.getAdapter().getItem(i);
            shown.add(row.get("tvStockNumber") + " " + row.get("tvStrikePrice") + " " + row.get("tvChange") + " "
                    + row.get("tvChangePercent") + " " + row.get("tvTime"));
        }
        return shown;
    }
}
