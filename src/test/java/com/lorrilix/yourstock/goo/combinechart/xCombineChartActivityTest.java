/*
 * Opens the mode-2 chart for BHP through the stock screen's more menu and loads 1D. While that
 * load runs it checks that a second range tap is ignored and that Back is refused with a message.
 * It then checks the half-hour closes, the 360 volume bars and the texts shown for a tap on the
 * first point. After the load, Back closes the screen.
 */
package com.lorrilix.yourstock.goo.combinechart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.lorrilix.yourstock.goo.R;
import com.lorrilix.yourstock.goo.alphabet.xGooSingleActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import quoteserver.QuoteServer;
import start.Screens;
import stock.StockPrefs;

@RunWith(RobolectricTestRunner.class)
public class xCombineChartActivityTest {

    @Before
    public void startServer() throws Exception {
        QuoteServer.start();
    }

    /**
     * Opens the chart from the mode-2 stock screen's menu, picks 1D (Back refused while it loads) and
     * taps the session's first half hour; Back then closes the screen.
     */
    @Test
    public void oneDayDrawsTheSessionAndShowsTheTappedPoint() throws Exception {
        // Besides the symbol, name, type and page, the mode-2 screen takes a stockId extra.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), xGooSingleActivity.class)
                .putExtra("stockId", "/g/1hbvp3rvb").putExtra("stockNumber", "BHP").putExtra("stockName", "BHP Group Ltd")
                .putExtra("stockType", "ASX").putExtra("page", "1");
        xGooSingleActivity stock = Robolectric.buildActivity(xGooSingleActivity.class, open).setup().get();
        // The chart screen is only started from R.id.menu_g_chart in the menu behind R.id.btnMore.
        Screens.pickMenuItem(stock.findViewById(R.id.btnMore), R.id.menu_g_chart);
        xCombineChartActivity activity = Robolectric.buildActivity(xCombineChartActivity.class,
                shadowOf(stock).getNextStartedActivity()).setup().get();
        Screens.settle(1500);

        // Tapping R.id.btCharMode1m starts the 1D load checked below.
        activity.findViewById(R.id.btCharMode1m).performClick();
        // Another range while the load runs is ignored; Back shows the message and keeps the screen.
        activity.findViewById(R.id.btCharMode6M).performClick();
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.data_loading), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        Screens.settle(1500);
        // Chart mode 0 is still stored after the load, so the R.id.btCharMode6M tap made during
        // the load was not applied.
        assertEquals(0, new StockPrefs(activity).getChartMode());
        // 1d at 2m: BHP.AX's twelve half-hour bars of 2026-12-15, 10:00 (close 62.18) to 15:30 (62.98)
        LineChart chart = activity.findViewById(R.id.lineChart);
        IDataSet<?> set = chart.getData().getDataSetByIndex(0);
        // Half-hour bars from 10:00 to 15:30 make twelve entries, so index 11 is the last.
        assertEquals("12 62.18 62.98", set.getEntryCount() + " " + set.getEntryForIndex(0).getY() + " "
                + set.getEntryForIndex(11).getY());
        // one volume bar a minute of the 10:00 to 16:00 session
        assertEquals(360, ((BarChart) activity.findViewById(R.id.barChart)).getData().getEntryCount());

        long now = SystemClock.uptimeMillis();
        // A tap at x = 1 picks the first bar, 10:00.
        chart.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, chart.getHeight() / 2f, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, chart.getHeight() / 2f, 0));
        StringBuilder shown = new StringBuilder();
        for (int id : new int[] { R.id.tvGetDate, R.id.tvGetClose, R.id.tvGetVolume, R.id.tvGetOpen, R.id.tvGetHigh, R.id.tvGetLow }) {
            shown.append(((TextView) activity.findViewById(id)).getText()).append(';');
        }
        // The first half hour's date, close, volume, open, high and low appear in that order, each
        // followed by ";".
        assertEquals("2026/12/15 10:00:00;62.18;1,402.21;62.18;62.24;62.04;", shown.toString());
        activity.onBackPressed();
        // With the load over, Back is no longer refused and the screen finishes.
        assertTrue(activity.isFinishing());
    }
}
