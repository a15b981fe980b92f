package com.lorrilix.yourstock.goo.portfolios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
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
import java.util.List;

import quoteserver.QuoteServer;
import start.Screens;
import stock.StockPrefs;

/**
 * The mode-2 portfolio, opened from the watch list's portfolio button. The stored default holds
 * NAB, CSL and GMG, 100 each bought at 15, 250 and 15; the server's last closes (2026-12-15) are
 * 37.82 (+0.22), 426.86 (-0.50) and 35.93 (-0.96).
 */
@RunWith(RobolectricTestRunner.class)
public class xStockPortfoliosActivityTest {

    private final StockPrefs store = new StockPrefs(RuntimeEnvironment.getApplication());

    @Before
    public void startServer() throws Exception {
        QuoteServer.start();
    }

    static xStockPortfoliosActivity openPortfolio() throws Exception {
        xStockMainActivity main = Robolectric.buildActivity(xStockMainActivity.class).setup().get();
        Screens.settle(1000);
        main.findViewById(R.id.ib_main_portfolios).performClick();
        xStockPortfoliosActivity activity = Robolectric.buildActivity(xStockPortfoliosActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        Screens.settle(1500);
        return activity;
    }

    /** Totals (cost, value, profit, percent, count), then each row as shown. */
    static List<String> shown(xStockPortfoliosActivity activity) {
        List<String> shown = new ArrayList<>();
        for (int id : new int[] { R.id.totalbuy, R.id.totalsales, R.id.totalprofit, R.id.totalpercent, R.id.countpt }) {
            shown.add(String.join(" ", Screens.texts(activity.findViewById(id))));
        }
        ListView list = activity.findViewById(R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            shown.add(String.join(" ", Screens.texts(list.getAdapter().getView(i, null, list))));
        }
        return shown;
    }

    @Test
    public void holdingsAreValuedAtTheServersPrices() throws Exception {
        xStockPortfoliosActivity activity = openPortfolio();
        // NAB: cost 1,500, value 3,782, profit 2,282 = 152.13%; CSL: 25,000, 42,686, 17,686 = 70.74%;
        // GMG: 1,500, 3,593, 2,093 = 139.53%; totals 28,000, 50,061, 22,061 = 78.79%.
        assertEquals(List.of("28,000", "50,061", "+22,061", "+78.79%", "3/50",
                "NAB National Australia Bank Ltd. 37.82 △0.22 1,500 (100) 3,782 (100) +2,282 +152.13%",
                "CSL CSL Limited 426.86 ▽0.50 25,000 (100) 42,686 (100) +17,686 +70.74%",
                "GMG Goodman Group 35.93 ▽0.96 1,500 (100) 3,593 (100) +2,093 +139.53%"), shown(activity));
    }

    @Test
    public void refreshReloadsTheStoredHoldings() throws Exception {
        xStockPortfoliosActivity activity = openPortfolio();
        store.setAllPortfolios("/m/0108wbc;ASX;WBC;Westpac Banking Corporation;32;;300@@");
        activity.findViewById(R.id.btnRefresh).performClick();
        Screens.settle(1500);
        // WBC closes at 28.91 (+0.18): 300 bought at 32 cost 9,600, are worth 8,673, lose 927 = 9.66%.
        assertEquals(List.of("9,600", "8,673", "-927", "-9.66%", "1/50",
                "WBC Westpac Banking Corporation 28.91 △0.18 9,600 (300) 8,673 (300) -927 -9.66%"), shown(activity));
    }

    @Test
    public void tappingARowEditsItsQuantityAndBuyPrice() throws Exception {
        xStockPortfoliosActivity activity = openPortfolio();
        shadowOf((ListView) activity.findViewById(R.id.list)).performItemClick(1);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View view = popup.getContentView();
        assertEquals(List.of("CSL Limited", "100", "250", "Save", "Cancel"), Screens.texts(view));
        ((EditText) view.findViewById(R.id.view_qty)).setText("50");
        ((EditText) view.findViewById(R.id.view_buy)).setText("400");
        view.findViewById(R.id.saveBtn).performClick();
        assertEquals(false, popup.isShowing());
        assertEquals("/m/02xl7_4;ASX;NAB;National Australia Bank Ltd.;15;;100@@/g/1hbvtx930;ASX;CSL;CSL Limited;400;;50@@"
                + "/g/1dv9rzrp;ASX;GMG;Goodman Group;15;;100@@", store.getAllPortfolios());
        Screens.settle(1500);
        // CSL: 50 at 400 cost 20,000, are worth 21,343, gain 1,343 = 6.72%.
        assertEquals("CSL CSL Limited 426.86 ▽0.50 20,000 (50) 21,343 (50) +1,343 +6.72%", shown(activity).get(6));
        assertEquals(List.of("23,000", "28,718", "+5,718", "+24.86%"), shown(activity).subList(0, 4));
    }

    @Test
    public void theEditPopupRefusesBadValuesWithTheirMessages() throws Exception {
        xStockPortfoliosActivity activity = openPortfolio();
        shadowOf((ListView) activity.findViewById(R.id.list)).performItemClick(0);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View view = popup.getContentView();
        String stored = store.getAllPortfolios();
        String[][] cases = {
            { "", "20", "Please enter the quantity." },
            { "1.5", "20", "The quantity must be a whole number." },
            { "0", "20", "The quantity cannot be zero." },
            { "10", "", "Please enter the buy price." },
            { "10", "abc", "The buy price is not a valid number." },
        };
        for (String[] c : cases) {
            ((EditText) view.findViewById(R.id.view_qty)).setText(c[0]);
            ((EditText) view.findViewById(R.id.view_buy)).setText(c[1]);
            view.findViewById(R.id.saveBtn).performClick();
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
            assertTrue(popup.isShowing());
        }
        assertEquals(stored, store.getAllPortfolios());
    }

    @Test
    public void deleteRemovesTheCheckedHoldings() throws Exception {
        xStockPortfoliosActivity activity = openPortfolio();
        activity.findViewById(R.id.btnDel).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("[NAB, CSL, GMG]", java.util.Arrays.toString(shadowOf(dialog).getItems()));
        shadowOf(dialog).clickOnItem(0);
        shadowOf(dialog).clickOnItem(2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Screens.settle(1500);
        assertEquals("/g/1hbvtx930;ASX;CSL;CSL Limited;250;;100@@", store.getAllPortfolios());
        assertEquals(List.of("25,000", "42,686", "+17,686", "+70.74%", "1/50",
                "CSL CSL Limited 426.86 ▽0.50 25,000 (100) 42,686 (100) +17,686 +70.74%"), shown(activity));
    }
}
