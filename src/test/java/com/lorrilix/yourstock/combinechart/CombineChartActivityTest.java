/*
 * Reaches the combined chart from the stock screen's more menu for BHP.AX and checks the 3M range
 * in both of its views. It first checks the line view: closes, running average and stored chart
 * mode. Then, after the candle switch, it checks the candle closes, the average line and the
 * volume bars, all 65 long. Finally it taps the first point and compares the header and detail
 * texts in one string. The texts helper joins a list of TextViews with single spaces for that
 * comparison.
 */
package com.lorrilix.yourstock.combinechart;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.CandleEntry;
import com.github.mikephil.charting.interfaces.datasets.IDataSet;
import com.lorrilix.yourstock.R;
import com.lorrilix.yourstock.SingleStockActivity;

import finance.symbol.AppPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import quoteserver.QuoteServer;
import start.Screens;

@RunWith(RobolectricTestRunner.class)
public class CombineChartActivityTest {

    @Before
    public void startServer() throws Exception {
        QuoteServer.start();
    }

    /**
     * Opens the chart from the stock screen's menu, picks 3M (line and running average), then
     * candles, and taps the first point; the header compares the price handed in with the previous close.
     */
    @Test
    public void threeMonthsDrawLineThenCandlesWithAverageAndVolume() throws Exception {
        // The extras include page "1" on top of the stock identifiers, as the stock screen reads
        // them.
        Intent open = new Intent(RuntimeEnvironment.getApplication(), SingleStockActivity.class)
                .putExtra("stockNumber", "BHP.AX").putExtra("stockName", "BHP Group Ltd")
                .putExtra("stockType", "ASX").putExtra("page", "1");
        SingleStockActivity stock = Robolectric.buildActivity(SingleStockActivity.class, open).setup().get();
        Screens.settle(2000);
        // The chart screen is only started from the item R.id.moreChart of the menu behind
        // R.id.showStockMoreButton.
        Screens.pickMenuItem(stock.findViewById(R.id.showStockMoreButton), R.id.moreChart);
        CombineChartActivity chart = Robolectric.buildActivity(CombineChartActivity.class,
                shadowOf(stock).getNextStartedActivity()).setup().get();
        Screens.settle(1500);

        // 3M is 3mo at 1d: BHP.AX's 65 sessions from 2026-09-16 (close 58.54) to 2026-12-15 (62.98)
        chart.findViewById(R.id.chart6m).performClick();
        Screens.settle(1500);
        // Tapping R.id.chart6m stores chart mode 3.
        assertEquals(3, new AppPrefs(chart).getChartMode());
        List<?> sets = ((LineChart) chart.findViewById(R.id.price_chart)).getData().getDataSets();
        IDataSet<?> closes = (IDataSet<?>) sets.get(0);
        // With 65 entries, index 64 is the last session, 2026-12-15.
        assertEquals("65 58.54 62.98", closes.getEntryCount() + " " + closes.getEntryForIndex(0).getY() + " "
                + closes.getEntryForIndex(64).getY());
        // the running average ends at the mean of the 65 closes
        assertEquals(63.4066f, ((IDataSet<?>) sets.get(1)).getEntryForIndex(64).getY(), 0.0005f);

        // R.id.rbLong switches from the line chart to the combined chart, which must become
        // visible.
        chart.findViewById(R.id.rbLong).performClick();
        Screens.settle(1500);
        CombinedChart combined = chart.findViewById(R.id.combined_chart);
        assertEquals(View.VISIBLE, combined.getVisibility());
        IDataSet<?> candles = combined.getData().getCandleData().getDataSetByIndex(0);
        // The candle closes at both ends match the line's first and last closes, so both views are
        // built from the same 65 bars.
        assertEquals(58.54f, ((CandleEntry) candles.getEntryForIndex(0)).getClose(), 0.001f);
        assertEquals(62.98f, ((CandleEntry) candles.getEntryForIndex(64)).getClose(), 0.001f);
        // The line inside the combined chart and the volume chart each hold one entry per session,
        // 65 in all.
        assertEquals(65, combined.getData().getLineData().getDataSetByIndex(0).getEntryCount());
        assertEquals(65, ((BarChart) chart.findViewById(R.id.vol_chart)).getData().getDataSetByIndex(0).getEntryCount());

        long now = SystemClock.uptimeMillis();
        // A tap at x = 1 picks the first candle, the bar of 2026/09/16.
        combined.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, combined.getHeight() / 2f, 0));
        combined.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, combined.getHeight() / 2f, 0));
        // The header compares the price handed in, 62.98, with a previous close of 62.11: the
        // change is 0.87, and 0.87 / 62.11 = 0.014007, shown as +1.40%. After the bar the tapped
        // day's date, close, volume, open, high, low and close follow.
        assertEquals("62.98 △0.87 (+1.40%) | 2026/09/16 58.54 7,779.29 57.40 58.77 57.28 58.54",
                texts(chart, R.id.tvStrikePrice, R.id.tvPriceChange, R.id.tvPercentChange) + " | "
                        + texts(chart, R.id.tvTime, R.id.tvPrice, R.id.tvVolume, R.id.tvOpen, R.id.tvHigh, R.id.tvLow, R.id.tvClose));
    }

    /**
     * Joins the text of each id with one space between them. The separator is skipped only while
     * the builder is still empty, so an empty first text also drops the space before the second.
     */
    private static String texts(CombineChartActivity activity, int... ids) {
        StringBuilder text = new StringBuilder();
        for (int id : ids) {
            text.append(text.length() == 0 ? "" : " ").append(((TextView) activity.findViewById(id)).getText());
        }
        return text.toString();
    }
}
