/*
 * Opens the quote screen from the launcher's second row (NAB) and checks the value in every view.
 * It then steps with next and previous and refreshes. The steps show the page order as AORD, NAB,
 * RIO first and CSL last, since previous from AORD lands on CSL. After each click the helper
 * waits, so QuoteServer's reply is drawn before the views are read.
 */
package com.lorrilix.yourstock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import quoteserver.QuoteServer;
import start.Screens;

@RunWith(RobolectricTestRunner.class)
public class SingleStockActivityTest {

    @Before
    public void startServer() throws Exception {
        QuoteServer.start();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * checkedPerformClick only clicks a view that is shown and enabled, and the assertion also
     * requires that the click reached a listener.
     */
    private static void click(Activity activity, int id) throws InterruptedException {
        View button = activity.findViewById(id);
        assertTrue(shadowOf(button).checkedPerformClick());
        Screens.settle(3000);
    }

    @Test
    public void rowOpensTheQuoteAndStepsThroughThePage() throws Exception {
        StockMainActivity main = Robolectric.buildActivity(StockMainActivity.class).setup().get();
        Screens.settle(4000);
        // Row 1 is NAB. The launcher only starts the quote screen, so the test builds that screen
        // from the started intent.
        shadowOf((ListView) main.findViewById(R.id.lv)).performItemClick(1);
        Intent intent = shadowOf(main).getNextStartedActivity();
        SingleStockActivity stock = Robolectric.buildActivity(SingleStockActivity.class, intent).setup().get();
        Screens.settle(3000);

        // NAB.AX on 2026-12-15: the layout has no captions, each view shows what the code puts in it
        assertEquals("NAB", text(stock, R.id.stockNumberLabel));
        // 37.82 against a previous close of 37.60 is a rise of 0.22, and 0.22 / 37.60 = 0.59 %;
        // the up triangle marks the rise.
        assertEquals("37.82 △0.22 +0.59%", text(stock, R.id.stockAmountTextView) + " "
                + text(stock, R.id.stockChangeTextView) + " " + text(stock, R.id.stockChangePctTextView));
        assertEquals("37.54", text(stock, R.id.stockDayLowTextView)); // open
        assertEquals("37.35~37.84", text(stock, R.id.stockVolumeTextView)); // day low~high
        assertEquals("33.23~40.01", text(stock, R.id.stock52DayHighTextView)); // 52-week low~high
        assertEquals("9,834,021", text(stock, R.id.stockDayHighTextView)); // volume
        assertEquals("2.25", text(stock, R.id.stock52DayLowTextView)); // EPS
        assertEquals("16.81", text(stock, R.id.stockPERatioTextView));
        assertEquals("116.5B", text(stock, R.id.stockSharedTextView)); // market cap
        assertEquals("0.93", text(stock, R.id.companyNameTextView)); // beta
        assertEquals("37.60", text(stock, R.id.stockYesterdayEndTextView)); // previous close
        assertEquals("4:00PM AEDT", text(stock, R.id.stockEpsTextView)); // market time

        click(stock, R.id.showStockNextButton);
        // RIO falls 0.76 from 120.65, and 0.76 / 120.65 = 0.63 %, shown with the down triangle and
        // a minus sign.
        assertEquals("RIO 119.89 ▽0.76 -0.63%", text(stock, R.id.stockNumberLabel) + " "
                + text(stock, R.id.stockAmountTextView) + " " + text(stock, R.id.stockChangeTextView)
                + " " + text(stock, R.id.stockChangePctTextView));
        // Two steps back pass NAB and land on the index at the top of the page.
        click(stock, R.id.showStockPreviousButton);
        click(stock, R.id.showStockPreviousButton);
        // an index has no EPS, P/E, market cap or beta
        assertEquals("AORD 9355.50 - - - -", text(stock, R.id.stockNumberLabel) + " "
                + text(stock, R.id.stockAmountTextView) + " " + text(stock, R.id.stock52DayLowTextView) + " "
                + text(stock, R.id.stockPERatioTextView) + " " + text(stock, R.id.stockSharedTextView) + " "
                + text(stock, R.id.companyNameTextView));
        // Stepping back from the first entry wraps to the last one, CSL.
        click(stock, R.id.showStockPreviousButton);
        assertEquals("CSL 426.86", text(stock, R.id.stockNumberLabel) + " " + text(stock, R.id.stockAmountTextView));

        stock.findViewById(R.id.showStockRefreshButton).performClick();
        // The refresh button stays disabled while the reload runs and is enabled again once the
        // reply is drawn; the same stock stays on screen.
        assertFalse(stock.findViewById(R.id.showStockRefreshButton).isEnabled());
        Screens.settle(3000);
        assertTrue(stock.findViewById(R.id.showStockRefreshButton).isEnabled());
        assertEquals("CSL 426.86", text(stock, R.id.stockNumberLabel) + " " + text(stock, R.id.stockAmountTextView));
    }
}
