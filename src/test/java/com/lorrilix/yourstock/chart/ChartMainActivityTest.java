/*
 * Opens the chart screen for BHP.AX with the extras the screen reads and checks its 1Y range and
 * its progress dialog. The first test picks 1Y and checks the weekly closes, the stored range and
 * the marker text after a tap. The second builds one screen, destroys it mid-load, then builds
 * another and watches which dialog is shown.
 */
package com.lorrilix.yourstock.chart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.lorrilix.yourstock.R;

import finance.symbol.AppPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import quoteserver.QuoteServer;
import start.Screens;

@RunWith(RobolectricTestRunner.class)
public class ChartMainActivityTest {

    @Before
    public void startServer() throws Exception {
        QuoteServer.start();
    }

    /** 1Y is 1y at 1wk; the marker dates the tapped week in the exchange's clock (10:00 in Sydney). */
    @Test
    public void oneYearDrawsWeeklyClosesAndMarksTheTappedWeek() throws Exception {
        // The screen reads stockNumber, stockName and stockType; the same three extras are set in
        // both tests.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ChartMainActivity.class)
                .putExtra("stockNumber", "BHP.AX").putExtra("stockName", "BHP Group Ltd").putExtra("stockType", "ASX");
        ChartMainActivity activity = Robolectric.buildActivity(ChartMainActivity.class, open).setup().get();
        Screens.settle(1500);

        activity.findViewById(R.id.btn_1y).performClick();
        Screens.settle(1500);
        // After the 1Y tap the stored chart range is 5, so a restart would open on the same range.
        assertEquals(5, new AppPrefs(activity).getChartRange());
        LineChart chart = activity.findViewById(R.id.chart);
        // weeks from the one of 2025-12-17 (last close 39.73 on 12-19) to the one of 2026-12-14 (62.98)
        IDataSet<?> set = chart.getData().getDataSetByIndex(0);
        // Count, first Y and last Y are joined into one string so a failure shows all three at
        // once; 53 entries means index 52 is the last week.
        assertEquals("53 39.73 62.98", set.getEntryCount() + " " + set.getEntryForIndex(0).getY() + " "
                + set.getEntryForIndex(52).getY());

        long now = SystemClock.uptimeMillis();
        // A down and up at x = 1, half way down the chart, lands nearest the first entry, so the
        // highlight falls on the week of 2025-12-17.
        chart.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, chart.getHeight() / 2f, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, chart.getHeight() / 2f, 0));
        // The chart library fills its marker's content while drawing, so the chart is drawn once
        // onto a bitmap before the marker label is read.
        chart.draw(new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888)));
        assertEquals("39.73 (Dec 17, 25)", ((TextView) chart.getMarker().findViewById(app.chart.R.id.marker_label_view)).getText());
    }

    /** Leaving during a load closes its progress dialog; the next chart screen shows its own. */
    @Test
    public void leavingWhileLoadingClosesTheProgressAndTheNextScreenShowsItsOwn() throws Exception {
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ChartMainActivity.class)
                .putExtra("stockNumber", "BHP.AX").putExtra("stockName", "BHP Group Ltd").putExtra("stockType", "ASX");
        // Only create runs before destroy, so the dialog opened by the load must be dismissed by
        // destroy itself.
        Robolectric.buildActivity(ChartMainActivity.class, open).create().destroy();
        Dialog first = ShadowDialog.getLatestDialog();
        assertFalse(first.isShowing());

        Robolectric.buildActivity(ChartMainActivity.class, open).setup();
        // A different Dialog instance proves the second screen made its own dialog rather than
        // reusing the first.
        assertNotSame(first, ShadowDialog.getLatestDialog());
        Screens.settle(1500);
        // After 1500 ms the second load has ended and its dialog is no longer showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }
}
