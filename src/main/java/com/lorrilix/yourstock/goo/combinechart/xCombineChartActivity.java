/*
 * Fetches price history for one symbol over a range the user picks, and draws closes as a line
 * chart above a volume bar chart. A readout shows date, open, high, low, close and volume for the
 * selected point. requestData builds a URL from the saved chart mode, marks the screen busy and
 * starts a HistoryFetchThread; its reply reaches ChartHandler, which loads or clears the data and
 * then ends the busy state. loadChartData fills several lists indexed by sample, and showEntryInfo
 * and the axis label formatters read them back. Mode 0 lays samples on a per-minute x axis, while
 * other modes use the sample index as x.
 */
package com.lorrilix.yourstock.goo.combinechart;

import stock.StockConstants;

import stock.StockPrefs;

import finance.symbol.ToolbarHelper;

import app.chart.ChartSettings;

import data.HistoryFetchThread;

import ads.AdManager;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.os.BaseBundle;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrilix.yourstock.goo.R;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import java.lang.ref.WeakReference;
import java.sql.Timestamp;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shows a line chart of closes and a bar chart of volumes for stockNumber. The data comes from a
 * HistoryFetchThread and is delivered to ChartHandler as a message: what 1 carries a data bundle,
 * what 2 clears the charts.
 */
public class xCombineChartActivity extends AppCompatActivity {

    /**
     * Assigned in setupLineChart and setupBarChart. Both must run before any reply reaches
     * loadChartData or clearChartData.
     */
    private LineChart lineChart;
    private BarChart barChart;
    /**
     * Taken trimmed from the launch extras and formatted into the request URL as the symbol.
     */
    private String stockNumber;
    private String stockName;
    private String stockType;
    private ChartHandler handler;
    private AdManager adManager;

    // buttons for the ranges 1d, 5d, 1mo, 3mo, 6mo, 1y, 3y, 5y
    private int[] chartModeButtonIds = {
            R.id.btCharMode1m, R.id.btCharMode1w, R.id.btCharMode1M,
            R.id.btCharMode3M, R.id.btCharMode6M, R.id.btCharMode1y,
            R.id.btCharMode3y, R.id.btCharMode5y
    };
    private int[] chartModeTitles = {
            R.string.chart_mode_1m, R.string.chart_mode_90m, R.string.chart_mode_5d, R.string.chart_mode_1M,
            R.string.chart_mode_3M,  R.string.chart_mode_6M, R.string.chart_mode_1y, R.string.chart_mode_2y
    };
    /**
     * Index 0 to 7 into chartModeButtonIds. The same number picks the range in buildRequestUrl and
     * decides whether x values are minute offsets (0) or sample positions (any other value).
     */
    private int chartMode;

    /**
     * Position k in timestamps, lineEntries, volumes, openList, highList, lowList and indexTimes
     * describes the same sample. barEntries follows that order only outside mode 0; in mode 0 it
     * has one bar per minute instead.
     */
    private ArrayList lineEntries = new ArrayList();
    private ArrayList barEntries = new ArrayList();
    private ArrayList timestamps = new ArrayList();
    private ArrayList openList = new ArrayList();
    private ArrayList highList = new ArrayList();
    private ArrayList lowList = new ArrayList();
    private ArrayList volumes = new ArrayList();
    /**
     * The x value of each sample: its minute offset from startTime in mode 0, otherwise its own
     * position. findIndexByTime maps a selected x back to a list position through it.
     */
    private ArrayList indexTimes = new ArrayList();
    /**
     * The first sample time in seconds, from "tsStart". The mode 0 offsets and x axis labels are
     * measured from it.
     */
    private long startTime;
    private StockPrefs settings;
    private boolean adsEnabled = StockConstants.adsEnabled;
    /**
     * True from showProgress until hideProgress. While set, mode buttons are ignored and the back
     * key only shows a toast.
     */
    private boolean loading = false;

    /**
     * Runs before every load and on an error reply, so samples from an earlier range never mix
     * with new ones. It blanks every readout field, unlike resetInfoViews.
     */
    private void clearChartData() {
        this.lineChart.clear();
        this.barChart.clear();
        this.timestamps.clear();
        this.lineEntries.clear();
        this.barEntries.clear();
        this.openList.clear();
        this.highList.clear();
        this.lowList.clear();
        this.volumes.clear();
        this.indexTimes.clear();
        TextView dateView =  findViewById(R.id.tvGetDate);
        TextView closeView = findViewById(R.id.tvGetClose);
        TextView volumeView =  findViewById(R.id.tvGetVolume);
        TextView openView =  findViewById(R.id.tvGetOpen);
        TextView highView =  findViewById(R.id.tvGetHigh);
        TextView lowView =  findViewById(R.id.tvGetLow);
        dateView.setText("");
        closeView.setText("");
        volumeView.setText("");
        openView.setText("");
        highView.setText("");
        lowView.setText("");
    }

    /**
     * Shows dashes rather than blanks for the values, with the date left empty. Used when a sample
     * has neither a close nor a volume.
     */
    private void resetInfoViews() {
        TextView dateView =  findViewById(R.id.tvGetDate);
        TextView closeView = findViewById(R.id.tvGetClose);
        TextView volumeView =  findViewById(R.id.tvGetVolume);
        TextView openView =  findViewById(R.id.tvGetOpen);
        TextView highView =  findViewById(R.id.tvGetHigh);
        TextView lowView =  findViewById(R.id.tvGetLow);
        dateView.setText("");
        closeView.setText("-");
        volumeView.setText("-");
        openView.setText("-");
        highView.setText("-");
        lowView.setText("-");
    }

    /**
     * i is the x value of the selected line entry. In mode 0 it is a minute offset, translated to
     * a list position; for example, samples at minutes 0 and 3 put x 3 at position 1. In other
     * modes x is already the position and is only bounds-checked. Any exception, such as a failed
     * cast, is swallowed and leaves the readout as it was.
     */
    private void showEntryInfo(int i) {
        int index;
        try {
            SimpleDateFormat simpleDateFormat;
            TimeZone timeZone = TimeZone.getTimeZone(ChartSettings.timeZoneId);
            NumberFormat numberFormat = NumberFormat.getInstance();
            // Two fixed decimals in the default locale, so 12.5 shows as "12.50" where the locale
            // uses a decimal point.
            numberFormat.setMinimumFractionDigits(2);
            numberFormat.setMaximumFractionDigits(2);
            if (this.chartMode == 0) {
                index = findIndexByTime(i);
                if (index == -1) {
                    return;
                }
            } else if (i < 0 || i >= this.timestamps.size() || this.timestamps.size() <= 0) {
                return;
            } else {
                index = i;
            }
            // This reads the static ChartSettings.rangeType that buildRequestUrl sets, not
            // this.chartMode. Modes 0 and 1 show the time, modes 2 to 7 the date only.
            switch (ChartSettings.rangeType) {
                case 0:
                case 1:
                    simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    new SimpleDateFormat("yyyy/MM/dd");
                    simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd");
                    break;
                default:
                    simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                    break;
            }
            simpleDateFormat.setTimeZone(timeZone);
            TextView dateView = findViewById(R.id.tvGetDate);
            TextView closeView = findViewById(R.id.tvGetClose);
            TextView volumeView = findViewById(R.id.tvGetVolume);
            TextView openView = findViewById(R.id.tvGetOpen);
            TextView highView = findViewById(R.id.tvGetHigh);
            TextView lowView = findViewById(R.id.tvGetLow);
            // Timestamps are stored in seconds, so they are scaled to milliseconds for Timestamp.
            dateView.setText(simpleDateFormat.format(new Timestamp(((Long) this.timestamps.get(index)).longValue() * 1000)));
            Long volume = (Long) this.volumes.get(index);
            float close = ((Entry) this.lineEntries.get(index)).getY();
            // Volume is shown in thousands: 1,234,567 becomes 1234.567, formatted as "1,234.57" in
            // a locale that groups with commas.
            float volumeThousands = ((float) volume) / 1000.0f;
            // A sample with no volume and no price shows dashes. This also blanks the date set
            // just above, because resetInfoViews clears it.
            if (volume <= 0 && close <= 0.0f) {
                resetInfoViews();
                return;
            }
            if (volume <= 0) {
                volumeView.setText("-");
            } else {
                volumeView.setText(numberFormat.format(volumeThousands));
            }
            closeView.setText(numberFormat.format(close));
            openView.setText(numberFormat.format((double) ((Float) this.openList.get(index)).floatValue()));
            highView.setText(numberFormat.format((double) ((Float) this.highList.get(index)).floatValue()));
            lowView.setText(numberFormat.format((double) ((Float) this.lowList.get(index)).floatValue()));
        } catch (Exception ignored) {
        }
    }

    /**
     * Linear scan that returns the first position whose x equals time. It returns -1 when none
     * matches, for example when the x falls on a minute with no sample.
     */
    private int findIndexByTime(long time) {
        int size = this.indexTimes.size();
        for (int i = 0; i < size; i++) {
            if (time == ((Long) this.indexTimes.get(i)).longValue()) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Side effect: stores mode in the static ChartSettings.rangeType that the label formatters
     * read. url_chart must take three format arguments in the order symbol, range, interval. Mode
     * 0 and any value outside 1 to 7 request 1d at 2m.
     */
    private String buildRequestUrl(int mode, String symbol) {
        String urlBase = getString(R.string.url_chart);
        ChartSettings.rangeType = mode;

        // Placeholder only; every path through the switch replaces it.
        String[] params = new String[]{"1d", "1wk"};
        switch (mode) {
            case 1: // 5d 15m
                params = new String[]{"5d", "15m"};
                break;
            case 2: // 1mo 1d
                params = new String[]{"1mo", "1d"};
                break;
            case 3: // 3mo 1d
                params = new String[]{"3mo", "1d"};
                break;
            case 4: // 6mo 1d
                params = new String[]{"6mo", "1d"};
                break;
            case 5: // 1y 1d
                params = new String[]{"1y", "1d"};
                break;
            case 6: // 3y 1wk
                params = new String[]{"3y", "1wk"};
                break;
            case 7: // 5y 1wk
                params = new String[]{"5y", "1wk"};
                break;
            default: // 1d 2m
                params = new String[]{"1d", "2m"};
                break;
        }

        String range = params[0];
        String interval = params[1];
        // For example, mode 3 and symbol "ABC" give String.format(urlBase, "ABC", "3mo", "1d").
        return String.format(urlBase, symbol, range, interval);
    }

    /**
     * Touch is disabled, so the bar chart only displays volume; point selection happens on the
     * line chart alone.
     */
    private void setupBarChart() {
        this.barChart = findViewById(R.id.barChart);
        this.barChart.setNoDataText("");
        this.barChart.animateXY(10, 10);
        this.barChart.getDescription().setEnabled(false);
        this.barChart.setPinchZoom(true);
        this.barChart.setDragEnabled(false);
        this.barChart.setTouchEnabled(false);
        XAxis xAxis = this.barChart.getXAxis();
        xAxis.setDrawGridLines(false);
        xAxis.setGranularity(1.0f);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

        // Forces exactly five evenly spaced labels. Their x values can be fractional, and the
        // formatter truncates them.
        xAxis.setLabelCount(5, true);
        xAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float f) {
                try {
                    long longValue;
                    Timestamp timestamp;
                    // Truncation toward zero: an axis value of 97.6 is read as bar 97.
                    int i = (int) f;
                    if (xCombineChartActivity.this.chartMode == 0) {
                        // in intraday mode x is the minute offset from the start time
                        longValue = xCombineChartActivity.this.startTime + ((long) (60 * i));
                        // Example: startTime 1000 and i 90 give 1000 + 5400 = 6400 seconds, then
                        // 6,400,000 ms.
                        timestamp = new Timestamp(longValue * 1000);
                    } else {
                        int size = xCombineChartActivity.this.timestamps.size();
                        // Positions past the loaded samples get no label. A negative position
                        // throws in get and reaches the catch below, which also returns "".
                        if (i >= size || size <= 0) {
                            return "";
                        }
                        timestamp = new Timestamp(((Long) xCombineChartActivity.this.timestamps.get(i)).longValue() * 1000);
                    }
                    SimpleDateFormat simpleDateFormat;
                    // Times of day for the one-day range, month and day for 5d to 1y, and the year
                    // alone for 3y and 5y.
                    switch (ChartSettings.rangeType) {
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                            simpleDateFormat = new SimpleDateFormat("MM/dd");
                            break;
                        case 0:
                            simpleDateFormat = new SimpleDateFormat("HH:mm");
                            break;
                        case 6:
                        case 7:
                            simpleDateFormat = new SimpleDateFormat("yyyy");
                            break;
                        default:
                            simpleDateFormat = new SimpleDateFormat("HH:mm");
                            break;
                    }
                    simpleDateFormat.setTimeZone(TimeZone.getTimeZone(ChartSettings.timeZoneId));
                    return simpleDateFormat.format(timestamp);
                } catch (Exception unused) {
                    return "";
                }
            }
        });

        this.barChart.getAxisRight().setEnabled(false);
        YAxis axisLeft = this.barChart.getAxisLeft();
        axisLeft.setLabelCount(4, true);
        axisLeft.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        axisLeft.setAxisMinimum(0.0f);
        // The later call wins, so the labels end up inside the chart.
        axisLeft.setPosition(YAxis.YAxisLabelPosition.INSIDE_CHART);
        final NumberFormat decimalFormat = NumberFormat.getInstance();
        decimalFormat.setMinimumFractionDigits(2);
        decimalFormat.setMaximumFractionDigits(2);
        axisLeft.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float f) {
                // Drops the fraction, then shows thousands: 2,500,000.7 becomes 2500000, shown as
                // "2,500.00".
                return decimalFormat.format(((float) ((long) f)) / 1000.0f);
            }
        });
        this.barChart.getLegend().setEnabled(false);
    }

    private void setupLineChart() {
        this.lineChart = findViewById(R.id.lineChart);
        this.lineChart.setNoDataText("");
        this.lineChart.setTouchEnabled(true);
        this.lineChart.getDescription().setEnabled(false);
        this.lineChart.setBorderColor(-5395027);
        this.lineChart.animateXY(10, 10);
        this.lineChart.setDragEnabled(true);
        this.lineChart.setScaleEnabled(false);
        this.lineChart.setPinchZoom(true);
        this.lineChart.getLegend().setEnabled(false);
        this.lineChart.setDrawBorders(true);
        // Selecting a point passes its x value, not its list position, so showEntryInfo has to
        // handle both x schemes.
        this.lineChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
            @Override
            public void onNothingSelected() {
            }

            @Override
            public void onValueSelected(Entry entry, Highlight highlight) {
                showEntryInfo((int) entry.getX());
            }
        });
        XAxis xAxis = this.lineChart.getXAxis();
        xAxis.resetAxisMaximum();
        xAxis.resetAxisMinimum();
        xAxis.setDrawGridLines(false);
        // The x axis is hidden here; time labels appear only under the bar chart.
        xAxis.setEnabled(false);
        YAxis axisLeft = this.lineChart.getAxisLeft();
        axisLeft.setLabelCount(6, true);
        axisLeft.setPosition(YAxis.YAxisLabelPosition.INSIDE_CHART);
        this.lineChart.getAxisRight().setEnabled(false);
    }

    /**
     * Modes outside 0 to 7 fall back to 2. The current mode's button is disabled, so pressing it
     * again cannot start a duplicate fetch.
     */
    private void updateChartButtons(boolean z) {
        int length = this.chartModeButtonIds.length;
        this.chartMode = this.settings.getChartMode();
        if (this.chartMode < 0 || this.chartMode >= this.chartModeButtonIds.length) {
            this.chartMode = 2;
        }
        for (int i = 0; i < length; i++) {
            Button button = findViewById(this.chartModeButtonIds[i]);
            if (this.chartMode == i) {
                button.setEnabled(false);
            } else {
                button.setEnabled(true);
            }
        }
    }

    /**
     * Reads "size" and, for each sample i, the keys "ts_i", "z_i" (close), "v_i", "o_i", "h_i" and
     * "l_i". A size of zero or less leaves the charts empty. Any exception while reading or
     * building clears everything again.
     */
    private void loadChartData(Bundle bundle) {
        try {
            clearChartData();
            int size = bundle.getInt("size");
            if (size > 0) {
                this.startTime = bundle.getLong("tsStart");
                // Session length in whole minutes: tsEnd - tsStart = 23400 seconds gives 390,
                // which is the number of bars built in mode 0.
                long minuteSpan = (bundle.getLong("tsEnd") - this.startTime) / 60;
                int i;
                float low;
                long minute;
                long offset;
                int i2;
                if (this.chartMode == 0) {
                    for (i = 0; i < size; i++) {
                        long ts = bundle.getLong("ts_" + i);
                        float close = bundle.getFloat("z_" + i);
                        long volume = bundle.getLong("v_" + i);
                        float open = bundle.getFloat("o_" + i);
                        float high = bundle.getFloat("h_" + i);
                        low = bundle.getFloat("l_" + i);
                        // Integer division floors to whole minutes, so a sample 185 seconds after
                        // startTime sits at x 3.
                        offset = (ts - this.startTime) / 60;
                        this.timestamps.add(Long.valueOf(ts));
                        this.lineEntries.add(new Entry((float) offset, close));
                        this.indexTimes.add(Long.valueOf(offset));
                        this.openList.add(Float.valueOf(open));
                        this.highList.add(Float.valueOf(high));
                        this.lowList.add(Float.valueOf(low));
                        this.volumes.add(Long.valueOf(volume));
                    }
                    // one bar per minute of the session, empty minutes get a zero bar
                    i = 0;
                    // Each minute scans every sample, costing minuteSpan × size reads. A minute
                    // holding two samples gets two bars at the same x, and samples at or past
                    // minuteSpan get no bar.
                    while (true) {
                        minute = (long) i;
                        if (minute >= minuteSpan) {
                            break;
                        }
                        Object obj = null;
                        i2 = 0;
                        while (i2 < size) {
                            if (minute == (bundle.getLong("ts_" + i2) - this.startTime) / 60) {
                                long volume = bundle.getLong("v_" + i2);
                                this.barEntries.add(new BarEntry((float) i, (float) volume));
                                obj = 1;
                            }
                            i2++;
                        }
                        if (obj == null) {
                            this.barEntries.add(new BarEntry((float) i, 0.0f));
                        }
                        i++;
                    }
                } else {
                    for (i = 0; i < size; i++) {
                        long ts = bundle.getLong("ts_" + i);
                        float close = bundle.getFloat("z_" + i);
                        long volume = bundle.getLong("v_" + i);
                        float open = bundle.getFloat("o_" + i);
                        float high = bundle.getFloat("h_" + i);
                        low = bundle.getFloat("l_" + i);
                        this.timestamps.add(Long.valueOf(ts));
                        // Outside mode 0 the x value is the sample position, so gaps such as
                        // weekends take no space.
                        this.lineEntries.add(new Entry((float) i, close));
                        this.indexTimes.add(Long.valueOf(i));
                        this.barEntries.add(new BarEntry((float) i, (float) volume));
                        this.volumes.add(Long.valueOf(volume));
                        this.openList.add(Float.valueOf(open));
                        this.highList.add(Float.valueOf(high));
                        this.lowList.add(Float.valueOf(low));
                    }
                }
                XAxis xAxis = this.lineChart.getXAxis();
                xAxis.resetAxisMaximum();
                xAxis.resetAxisMinimum();
                // Fixing the range to the whole session in mode 0 leaves the unfinished part of
                // the day empty on the right; other modes auto-fit their data.
                if (this.chartMode == 0) {
                    xAxis.setAxisMinimum(0.0f);
                    xAxis.setAxisMaximum((float) minuteSpan);
                }
                LineDataSet lineDataSet = new LineDataSet(this.lineEntries, "");
                lineDataSet.setDrawIcons(false);
                lineDataSet.enableDashedLine(0.0f, 0.0f, 0.0f);
                lineDataSet.setColor(-15280129);
                lineDataSet.setCircleColor(-10945960);
                lineDataSet.setDrawValues(false);
                lineDataSet.setHighLightColor(Color.MAGENTA);
                lineDataSet.setLineWidth(1.0f);
                lineDataSet.setDrawCircles(false);
                lineDataSet.setDrawCircleHole(false);
                lineDataSet.setFormLineWidth(1.0f);
                lineDataSet.setFormLineDashEffect(new DashPathEffect(new float[]{10.0f, 5.0f}, 0.0f));
                lineDataSet.setFormSize(15.0f);
                lineDataSet.setValueTextSize(12.0f);
                lineDataSet.enableDashedHighlightLine(10.0f, 5.0f, 0.0f);
                lineDataSet.setDrawFilled(true);
                lineDataSet.setFillColor(-5902337);
                ArrayList dataSets = new ArrayList();
                dataSets.add(lineDataSet);
                LineData lineData = new LineData(dataSets);
                xAxis = this.barChart.getXAxis();
                xAxis.resetAxisMaximum();
                xAxis.resetAxisMinimum();
                BarDataSet barDataSet = new BarDataSet(this.barEntries, "Bar 1");
                barDataSet.setColor(Color.rgb(60, 220, 78));
                barDataSet.setValueTextColor(Color.rgb(60, 220, 78));
                barDataSet.setValueTextSize(10.0f);
                barDataSet.setDrawValues(false);
                barDataSet.setHighlightEnabled(false);
                barDataSet.setAxisDependency(YAxis.AxisDependency.RIGHT);
                // bars are green when volume rose, red when it fell, white when empty
                int[] colors = new int[this.barEntries.size()];
                int count = this.barEntries.size();
                float lastValue = 0.0f;
                // lastValue moves only on positive bars, so an empty bar does not reset the
                // comparison: volumes 500, 0, 400 give green, white, red.
                for (int i3 = 0; i3 < count; i3++) {
                    float value = ((BarEntry) this.barEntries.get(i3)).getY();
                    if (value <= 0.0f) {
                        colors[i3] = -1;
                    } else {
                        if (value > lastValue) {
                            colors[i3] = -16711936;
                        } else {
                            colors[i3] = -65536;
                        }
                        lastValue = value;
                    }
                }
                barDataSet.setColors(colors);
                BarData barData = new BarData(barDataSet);
                ArrayList entries = this.lineEntries;
                // Fills the readout with the last sample, using its x value so that the mode 0
                // lookup through indexTimes finds it.
                showEntryInfo((int) ((Entry) entries.get(entries.size() - 1)).getX());
                this.lineChart.setData(lineData);
                this.lineChart.invalidate();
                this.barChart.setData(barData);
                this.barChart.invalidate();
            }
        } catch (Exception unused) {
            clearChartData();
        }
    }

    private void showBusyMessage() {
        Toast.makeText(this, R.string.data_loading, Toast.LENGTH_LONG).show();
    }

    /**
     * Only the busy flag and the indeterminate spinner change; the text argument is not shown
     * anywhere.
     */
    private void showProgress(String str) {
        this.loading = true;
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.pbBusy);
        progressBar.setVisibility(0);
        progressBar.setIndeterminate(true);
    }

    /**
     * loading is set before the thread starts, so the user cannot change modes while a fetch is
     * running. The URL uses the mode just read from settings.
     */
    private void requestData() {
        showProgress(getString(R.string.data_loading));
        updateChartButtons(false);
        this.chartMode = this.settings.getChartMode();
        HistoryFetchThread dataFetchThread = new HistoryFetchThread(this.handler, buildRequestUrl(this.chartMode, this.stockNumber), 1, 2);
        dataFetchThread.start();
    }

    /**
     * Public; ChartHandler and onDestroy call it. The value 8 is View.GONE.
     */
    public void hideProgress() {
        this.loading = false;
        ((ProgressBar) findViewById(R.id.pbBusy)).setVisibility(8);
    }

    @Override
    public void onBackPressed() {
        if (this.loading) {
            showBusyMessage();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The launch intent must carry extras with "stockNumber". A missing bundle or value throws a
     * NullPointerException at trim.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_chart2);
        ToolbarHelper.setupToolbar(this, R.id.llChartAdmobView);
        BaseBundle extras = getIntent().getExtras();
        this.stockNumber = extras.getString("stockNumber").trim();
        this.stockName = extras.getString("stockName");
        this.stockType = extras.getString("stockType");
        ((TextView) findViewById(R.id.tvCompanyName)).setText(this.stockName);
        // The handler and settings must exist before updateChartButtons reads the mode and
        // requestData hands the handler to the fetch thread. Both charts are configured before the
        // request for the same reason.
        this.handler = new ChartHandler(this);
        this.settings = new StockPrefs(this);
        updateChartButtons(true);
        setupLineChart();
        setupBarChart();
        requestData();
        if (this.adsEnabled) {
            this.adManager = new AdManager(this);
            this.adManager.load();
        }
    }

    @Override
    public void onDestroy() {
        // adManager stays null if ads were off at creation, hence the null check in each lifecycle
        // method.
        if (this.adsEnabled && this.adManager != null) {
            this.adManager.destroy();
        }
        super.onDestroy();
        // Clears the busy flag and hides the spinner after teardown.
        hideProgress();
    }

    @Override
    public void onPause() {
        if (this.adsEnabled && this.adManager != null) {
            this.adManager.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.adsEnabled && this.adManager != null) {
            this.adManager.resume();
        }
    }

    /**
     * Takes the tapped button and does nothing while a fetch is running. The button's position in
     * chartModeButtonIds becomes the mode, with an unknown id falling back to 2. The mode is saved
     * before updateChartButtons and requestData, because both read it back from settings.
     */
    public void setCharMode(View view) {
        if (this.loading) {
            return;
        }
        int id = view.getId();
        int length = this.chartModeButtonIds.length;
        int i = 0;
        int mode = 2;
        while (true) {
            if (i >= length) {
                break;
            } else if (id == this.chartModeButtonIds[i]) {
                mode = i;
                break;
            } else {
                i++;
            }
        }
        this.settings.setChartMode(mode);
        updateChartButtons(true);
        requestData();
    }

    /**
     * Created in onCreate, so it runs on the main thread and may touch views. It holds the
     * activity only weakly, and messages that arrive once the activity is gone are dropped.
     */
    private class ChartHandler extends Handler {
        private final WeakReference activityRef;

        public ChartHandler(xCombineChartActivity activity) {
            this.activityRef = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message message) {
            if (((xCombineChartActivity) this.activityRef.get()) != null) {
                int i = message.what;
                if (i == 1) {
                    // Loads first and then clears the busy state, so the mode buttons stay blocked
                    // until the charts are filled.
                    xCombineChartActivity.this.loadChartData(message.getData());
                    xCombineChartActivity.this.hideProgress();
                } else if (i == 2) {
                    xCombineChartActivity.this.clearChartData();
                    xCombineChartActivity.this.hideProgress();
                }
            }
        }
    }
}
