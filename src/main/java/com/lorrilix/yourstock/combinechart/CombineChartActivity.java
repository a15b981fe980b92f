/*
 * Shows the price history of one stock: a line chart of price plus running average, or a
 * candlestick chart with that average, above a volume bar chart, and fills text fields for a
 * selected point. onCreate reads the stock from the intent extras and builds the charts; mode
 * buttons and the range radio group both end in requestData, which starts a HistoryFetchThread
 * that reports back through ActivityHandler. The handler passes the result Bundle to applyLineData
 * or applyCombinedData, which rebuild a set of parallel lists that showEntryDetails later reads by
 * index. The static ChartSettings.rangeType, set when a query is built, decides how the axis
 * labels and the detail time are formatted.
 */
package com.lorrilix.yourstock.combinechart;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;

import com.github.mikephil.charting.data.CandleDataSet;
import com.github.mikephil.charting.data.CandleEntry;
import com.github.mikephil.charting.data.CombinedData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ads.AdManager;

import com.lorrilix.yourstock.R;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.CombinedChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.CandleData;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

import app.chart.ChartSettings;
import data.HistoryFetchThread;

import finance.symbol.AppPrefs;
import finance.symbol.QuoteConstants;
import finance.symbol.ToolbarHelper;

import java.lang.ref.WeakReference;
import java.sql.Timestamp;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class CombineChartActivity extends AppCompatActivity
{

	/**
	 * Stock identity and prices come from the launching intent's extras in onCreate;
	 * yesterdayPrice also sets the y-axis padding and the change shown by updateChangeText.
	 */
	private String stockNumber;
	private String stockName;
	private String stockType;
	private float yesterdayPrice;
	private float strikePrice;

	private NumberFormat priceFormat;
	private NumberFormat volumeFormat;
	private NumberFormat decimalFormat;
	/**
	 * Epoch seconds of the first record, from the Bundle key "tsStart"; in chart mode 0 the x
	 * value of a point is whole minutes after this time.
	 */
	private long startTime;

	
	/**
	 * These lists are rebuilt together on every load. Position i of timestamps, priceEntries,
	 * indexValues, volumeValues, openValues, highValues, lowValues and averageValues all describe
	 * record i, so one index reads a whole row. volumeEntries lines up with them only outside
	 * chart mode 0.
	 */
	private ArrayList priceEntries = new ArrayList();
	private ArrayList averageEntries = new ArrayList();
	private ArrayList auxEntries = new ArrayList();
	private ArrayList volumeEntries = new ArrayList();
	private ArrayList candleEntries = new ArrayList();
	private ArrayList timestamps = new ArrayList();
	private ArrayList openValues = new ArrayList();
	private ArrayList highValues = new ArrayList();
	private ArrayList lowValues = new ArrayList();
	private ArrayList averageValues = new ArrayList();
    private ArrayList volumeValues = new ArrayList();
    /**
     * x value of each record: the minute offset in chart mode 0, otherwise the record's own
     * position.
     */
    private ArrayList indexValues = new ArrayList();
	private boolean adsEnabled = QuoteConstants.adsEnabled;

	private ActivityHandler handler;
	/**
	 * Price shown in tvReferencePriceDisplay; starts at yesterdayPrice and becomes -1 if
	 * updateReferencePrice fails, which is shown as "-".
	 */
	private float referencePrice;
	private AdManager adManager;
	private AppPrefs chartPreferences;
	
	/**
	 * Position in this array is the chart mode: 0 is today and 1 to 7 are the longer ranges that
	 * buildRangeQuery maps to query strings.
	 */
	private int[] chartButtonIds = { R.id.chartToday, R.id.chart1m, R.id.chart3m, R.id.chart6m,
			R.id.chart1y, R.id.chart2y, R.id.chart3y, R.id.chart5y };
	private int[] chartButtonLabels = { R.string.btnToday, R.string.btn1m, R.string.btn3m, R.string.btn6m,
			R.string.btn1y, R.string.btn2y, R.string.btn3y, R.string.btn5y };
	
	/**
	 * Current mode read from preferences; 0 switches to minute offsets on the x axis.
	 */
	private int chartMode;
	/**
	 * 0 for the short range radio button, 1 for the long one; with a nonzero chartMode, 1 selects
	 * the candlestick chart.
	 */
	private int rangeMode = 0;
	/**
	 * True from showProgress until hideProgress; setCharMode ignores taps during this time so only
	 * one fetch runs per click.
	 */
	private boolean loading = false;
    private long lastUpdateTime;
    private LineChart lineChart;
    private BarChart barChart;
    private CombinedChart combinedChart;
    private int themeMode;

    /**
     * Holds the activity only through a WeakReference, so a message that arrives after the
     * activity has been collected is simply dropped.
     */
    private static class ActivityHandler extends Handler
	{
		private final WeakReference activityRef;

		public ActivityHandler(final CombineChartActivity activity)
		{
			super();
			activityRef = new WeakReference(activity);
		}

		@Override
		public void handleMessage(final Message msg)
		{
			final CombineChartActivity activity = (CombineChartActivity) activityRef.get();
			if (activity != null) {
				// 101 and 102 are the codes requestData hands to HistoryFetchThread: 101 carries
				// the history Bundle, 102 clears the charts.
				switch (msg.what) {
					case 101:
						// Same test requestData uses to choose the visible chart, so the data goes
						// to the chart that is currently shown.
						if (activity.rangeMode == 0 || activity.chartMode == 0) {
                            activity.applyLineData(msg.getData());
						} else {
                            activity.applyCombinedData(msg.getData());
                        }
						break;

					case 102:
						activity.clearCharts();
						break;
				}
				// Runs for every message code, so the progress bar is hidden even for an unknown
				// code.
				activity.hideProgress();
			}
		}
	}

	/**
	 * Empties all three charts, every parallel list and the detail fields. Both apply methods call
	 * this first so the lists never mix two loads, and they call it again when anything throws.
	 */
	private void clearCharts()
	{
        combinedChart.clear();
        lineChart.clear();
        barChart.clear();

		candleEntries.clear();
		timestamps.clear();
		priceEntries.clear();
		volumeEntries.clear();
		averageEntries.clear();
		auxEntries.clear();
		openValues.clear();
		highValues.clear();
		lowValues.clear();
		volumeValues.clear();
		indexValues.clear();
		averageValues.clear();
		
		TextView timeView = (TextView) findViewById(R.id.tvTime);
		TextView priceView = (TextView) findViewById(R.id.tvPrice);
		TextView volumeView = (TextView) findViewById(R.id.tvVolume);
		TextView newsView = (TextView) findViewById(R.id.tvNews);
		TextView openView = (TextView) findViewById(R.id.tvOpen);
		TextView highView = (TextView) findViewById(R.id.tvHigh);
		TextView lowView = (TextView) findViewById(R.id.tvLow);
		TextView closeView = (TextView) findViewById(R.id.tvClose);
		
		timeView.setText("");
		priceView.setText("");
		volumeView.setText("");
		newsView.setText("");
		openView.setText("");
		highView.setText("");
		lowView.setText("");
		closeView.setText("");

	}

	/**
	 * Shown when the selected record has neither volume nor price; the time is blanked and tvClose
	 * and tvNews are left as they were.
	 */
	private void showEmptyValues()
	{
		TextView timeView = (TextView) findViewById(R.id.tvTime);
		TextView priceView = (TextView) findViewById(R.id.tvPrice);
		TextView volumeView = (TextView) findViewById(R.id.tvVolume);
		TextView openView = (TextView) findViewById(R.id.tvOpen);
		TextView highView = (TextView) findViewById(R.id.tvHigh);
		TextView lowView = (TextView) findViewById(R.id.tvLow);
		
		timeView.setText("");
		priceView.setText("-");
		volumeView.setText("-");
		openView.setText("-");
		highView.setText("-");
		lowView.setText("-");
		
	}
	
	/**
	 * Fills the detail fields for the point whose x value is clickIndex. In chart mode 0 the x
	 * value is a minute offset and must be mapped to a list position: with records at minutes 0, 2
	 * and 5, clicking x=5 finds position 2. In other modes the x value is already the position.
	 * Any exception, such as an index out of range, is swallowed and leaves the fields partly
	 * updated.
	 */
	private void showEntryDetails(final int clickIndex)
	{
		try {
			SimpleDateFormat formatDate;
			TimeZone tz = TimeZone.getTimeZone(ChartSettings.timeZoneId);
	
			// check for valid data point
			int arrayIndex = clickIndex;
			if (chartMode == 0) {
				arrayIndex = indexOfTimestamp(clickIndex);
				if (arrayIndex == -1)
					return;
			} else {
				// Positional modes only need a range check against the list size.
				if (arrayIndex < 0 || arrayIndex >= timestamps.size())
					return;
				if (timestamps.size() <= 0)
					return;
			}
	
			// Show the timestamp of the selected item depending on chart mode.
			switch (ChartSettings.rangeType)
			{
				case 0:
				case 1:
					formatDate = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
					break;
					
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
					formatDate = new SimpleDateFormat("yyyy/MM/dd");
					break;
					
				default:
					formatDate = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
					break;
					
			}
			
			formatDate.setTimeZone(tz);
	
			TextView timeView = (TextView) findViewById(R.id.tvTime);
			TextView priceView = (TextView) findViewById(R.id.tvPrice);
			TextView volumeView = (TextView) findViewById(R.id.tvVolume);
			TextView openView = (TextView) findViewById(R.id.tvOpen);
			TextView highView = (TextView) findViewById(R.id.tvHigh);
			TextView lowView = (TextView) findViewById(R.id.tvLow);
			TextView referenceView = (TextView) findViewById(R.id.tvReferencePriceDisplay);
	
			// retrieve date for this entry
			long ts = (Long) timestamps.get(arrayIndex);
			// Stored timestamps are seconds; Timestamp wants milliseconds.
			Date date = new Timestamp(ts * 1000);
			String dateString = formatDate.format(date);
			timeView.setText(dateString);
	
			final long volume = (Long) volumeValues.get(arrayIndex);
			
			float currentPrice = ((Entry) priceEntries.get(arrayIndex)).getY();
			
			// A row with no volume and no positive price is treated as an empty slot and shows
			// dashes.
			if(volume <= 0 && currentPrice <= 0){
				showEmptyValues();
				return;
			}
		
			if (volume <= 0)
				volumeView.setText("-");
			else {
				// Raw volume is shown only for the intraday minute view; otherwise it is shown in
				// thousands, so 123456 becomes 123.46.
				if(ChartSettings.intradayMode && chartMode == 0)
					volumeView.setText(volumeFormat.format(volume));
				else
					volumeView.setText(decimalFormat.format(volume / 1000.f));
				}

			priceView.setText(decimalFormat.format(currentPrice));
			
			float openPrice1 = (Float) this.openValues.get(arrayIndex);
			openView.setText(decimalFormat.format(openPrice1));
	
			float highPrice1 = (Float) this.highValues.get(arrayIndex);
			highView.setText(decimalFormat.format(highPrice1));
	
			float lowPrice1 = (Float) this.lowValues.get(arrayIndex);
			lowView.setText(decimalFormat.format(lowPrice1));
	
			// The running mean up to this record, shown in the close field and drawn in the same
			// orange as the average line.
			float averagePrice1 = ((Float) this.averageValues.get(arrayIndex)).floatValue();
			TextView averageText = (TextView) findViewById(R.id.tvClose);
			averageText.setText(decimalFormat.format(averagePrice1));
			float referencePrice;
            // The local copy shadows the field of the same name.
            referencePrice = this.referencePrice;
            averageText.setTextColor(0xfff8784c);
            if (referencePrice > 0)
				referenceView.setText(priceFormat.format(referencePrice));
			else
				referenceView.setText("-");
		} catch (Exception e) {
		}
	}

	/**
	 * Linear search returning the first position whose x value equals time, or -1. When two
	 * records fall in the same minute they share an offset, so only the first of them can be
	 * selected.
	 */
	private int indexOfTimestamp(final long time)
	{
		int length = indexValues.size();
		int index = -1;
		for (int i = 0; i < length; i++) {
			if (time == ((Long) indexValues.get(i)).longValue()) {
				index = i;
				break;
			}
		}
		return index;
	}
	
	/**
	 * Turns a mode into range and interval strings and fills them, in that order after the symbol,
	 * into the long_quote_url template. It also stores mode in ChartSettings.rangeType, which the
	 * formatters read later. Modes 5 and 6 keep the default "1wk" interval, and mode 3 gives "3mo"
	 * with "1d".
	 */
	private String buildRangeQuery(final int mode, final String stockNumber)
	{
		String rawString = getString(R.string.long_quote_url);

		ChartSettings.rangeType = mode;
		String rangeString = "1mo";
		String intervalString = "1wk";
		switch (mode)
		{
		case 0:
			rangeString = "1d";
			intervalString = "2m";
			break;

		case 1:
			rangeString = "5d";
			intervalString = "15m";
			break;

		case 2:
			rangeString = "1mo";
			intervalString = "1d";
			break;

		case 3:
			rangeString = "3mo";
			intervalString = "1d";
			break;

		case 4:
			rangeString = "6mo";
			intervalString = "1d";
			break;

		case 5:
			rangeString = "1y";
			break;

		case 6:
			rangeString = "2y";
			break;

		case 7:
			rangeString = "5y";
			intervalString = "1mo";
			break;

		// Any mode outside 0 to 7 is queried like today's mode.
		default:
			rangeString = "1d";
			intervalString = "2m";
			break;
		}

		String queryUrl = String.format(rawString, stockNumber, rangeString, intervalString);

		return queryUrl;
	}

    /**
     * Volume chart under the price chart; touch is off, so it only displays and carries the time
     * labels for both charts.
     */
    private void setupBarChart()
	{
        barChart = findViewById(R.id.vol_chart);
		barChart.setNoDataText("");
        barChart.animateXY(100, 100);
		barChart.getDescription().setEnabled(false);

        barChart.setPinchZoom(true);
        barChart.setDragEnabled(false);
        barChart.setTouchEnabled(false);

		// Initialize x axis.
		XAxis xAxis = barChart.getXAxis();
		xAxis.setDrawGridLines(false);

        xAxis.setGranularity(1.0f); // only intervals of 1.
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
		xAxis.setLabelCount(5, true);
		xAxis.setTextSize(9f);

        // Chart mode picks how an x value becomes a time, and rangeType picks the label pattern;
        // an x value past the end of timestamps gives an empty label.
        xAxis.setValueFormatter(new ValueFormatter()
		{
			@Override
			public String getFormattedValue(final float value)
			{
				// In today's mode the x value is a minute offset from the start
				// time, otherwise it is an index into the timestamps.
				String markText = "";
				try {
					TimeZone tz = TimeZone.getTimeZone(ChartSettings.timeZoneId);

					Timestamp ts;
					int index = (int) value;
					if (chartMode == 0) {
						// Minute offset back to seconds: an x value of 30 means startTime plus
						// 1800 seconds.
						long t = startTime + index * 60; // in seconds
						ts = new Timestamp(t * 1000); // convert to
																// milliseconds to
																// create date
					} else {
						int length = timestamps.size();
						if (index >= length || length <= 0)
							return markText;
						long t = (Long) timestamps.get(index); // in seconds
						ts = new Timestamp(t * 1000); // convert to
																// milliseconds to
																// create date
					}
					SimpleDateFormat format;
					switch (ChartSettings.rangeType)
					{
						case 0:
							format = new SimpleDateFormat("HH:mm"); // 09:30
							break;
							
						case 1:
							format = new SimpleDateFormat("EEE"); // Thu
							break;
							
						case 2:
						case 3:
						case 4:
						case 5:
							format = new SimpleDateFormat("MMM dd"); // Jan 01
							break;
							
						case 6:
						case 7:
							// The curly quote is not a pattern letter, so SimpleDateFormat prints
							// it as-is between year and month.
							format = new SimpleDateFormat("yy‘ MMM");
							break;
							
						default:
							format = new SimpleDateFormat("HH:mm"); // 09:30
							break;
					}
					format.setTimeZone(tz);
					markText = format.format(ts);
				} catch (Exception e) {
				}

				return markText;
			}
		});

		// Initialize y axis.
		YAxis axisRight = barChart.getAxisRight();
		axisRight.setEnabled(false);

		YAxis axisLeft = barChart.getAxisLeft();
		axisLeft.setLabelCount(4, true);
		axisLeft.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
		axisLeft.setAxisMinimum(0f);
		// The later position call is the one that takes effect, so labels sit inside the chart.
		axisLeft.setPosition(YAxis.YAxisLabelPosition.INSIDE_CHART);
		// The value is cut to a whole number before dividing, so 25000 is labelled 25.00.
		axisLeft.setValueFormatter(new ValueFormatter()
		{
			@Override
			public String getFormattedValue(final float y)
			{
				// volume shown in thousands
				return decimalFormat.format(((long) y) / 1000.f);
			}
		});

		barChart.getLegend().setEnabled(false);
	}

    /**
     * Price line chart for short ranges and today's view. Selecting a point passes its x value to
     * showEntryDetails; its x axis is hidden because the bar chart below shows the time labels.
     */
    private void setupLineChart()
	{
        lineChart = findViewById(R.id.price_chart);
		lineChart.setNoDataText("");
		lineChart.setTouchEnabled(true);
		lineChart.getDescription().setEnabled(false);
		lineChart.setBorderColor(0xffadadad);
		lineChart.animateXY(100, 100);
		lineChart.setDragEnabled(true);
		lineChart.setScaleEnabled(true);
        lineChart.setPinchZoom(true);
		lineChart.getLegend().setEnabled(false);
        lineChart.setDrawBorders(true);
		lineChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener()
		{
			@Override
			public void onValueSelected(Entry e, Highlight h)
			{
				int clickIndex = (int) e.getX();
				showEntryDetails(clickIndex);
			}

			@Override
			public void onNothingSelected()
			{
			}
		});

        XAxis xAxis = lineChart.getXAxis();
		xAxis.resetAxisMaximum();
		xAxis.resetAxisMinimum();
		xAxis.setDrawGridLines(false);
		xAxis.setEnabled(false);

        YAxis axisLeft = lineChart.getAxisLeft();
		axisLeft.setLabelCount(5, true);
		axisLeft.setPosition(YAxis.YAxisLabelPosition.INSIDE_CHART);

		YAxis axisRight = lineChart.getAxisRight();
		axisRight.setEnabled(false);
	}

	/**
	 * Formats the current time in the Taipei zone as HH:mm:ss and parses it back, so the
	 * comparison with 07:00:00 and 09:00:00 uses only the time of day. Outside that window a
	 * negative referencePrice is replaced by yesterdayPrice; inside it nothing changes. Any
	 * exception sets referencePrice to -1.
	 */
	private void updateReferencePrice()
	{
		try {
			SimpleDateFormat formatDate;
			String dateString;
			
			formatDate = new SimpleDateFormat("HH:mm:ss");
			TimeZone tz = TimeZone.getTimeZone("Asia/Taipei"); // Taiwan time
			formatDate.setTimeZone(tz);
			
			Date dateTaipei = new Date();
			dateString = formatDate.format(dateTaipei);
			
			Date dateNow = formatDate.parse(dateString);
			Date dateStart = formatDate.parse("07:00:00");
			Date dateEnd = formatDate.parse("09:00:00");
			
			/* Outside 07:00-09:00 fall back to yesterday's price when no reference price is set. */
			if (dateNow != null) {
				// after and before are strict, so exactly 07:00:00 counts as outside the window.
				if (!dateNow.after(dateStart) || !dateNow.before(dateEnd)) {
					if (referencePrice < 0)
						referencePrice = yesterdayPrice;
				}
			}
		} catch (Exception e) {
			referencePrice = -1;
		}
	}

	/**
	 * An id other than the two known buttons keeps the old rangeMode but still triggers a new
	 * fetch.
	 */
	private void onRangeChanged(final RadioGroup group, final int checkedId)
	{
		if (checkedId == R.id.rbShort)
			rangeMode = 0;
		else if (checkedId == R.id.rbLong)
			rangeMode = 1;

		requestData();
	}

	/**
	 * The listener is attached before rbShort is checked, so that check can reach onRangeChanged
	 * and start the first fetch.
	 */
	private void setupRangeControls()
	{
		RadioGroup group = (RadioGroup) findViewById(R.id.rgRange);
		group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				onRangeChanged(group, checkedId);
			}
		}
		);

		RadioButton button;
		
		button = (RadioButton)findViewById(R.id.rbShort);
		button.setChecked(true);
		
		button = (RadioButton)findViewById(R.id.rbLong);
		button.setTextColor(0xffc30088);
		button.setEnabled(true);
	}

	/**
	 * Candlestick chart with the same touch, zoom and axis setup as the line chart; any exception
	 * from a selection is swallowed.
	 */
	private void setupCombinedChart()
	{
		combinedChart = findViewById(R.id.combined_chart);
		combinedChart.setNoDataText("");
		combinedChart.setTouchEnabled(true);
		combinedChart.getDescription().setEnabled(false);
		combinedChart.setBorderColor(0xffadadad);
		combinedChart.animateXY(100, 100);
		combinedChart.setDragEnabled(true);
		combinedChart.setScaleEnabled(true);
        combinedChart.setPinchZoom(true);
		combinedChart.getLegend().setEnabled(false);
        combinedChart.setDrawBorders(true);
		combinedChart.setOnChartValueSelectedListener(new OnChartValueSelectedListener() {
			@Override
			public void onValueSelected(Entry e, Highlight h) {
				try {
					int clickIndex = (int) e.getX();
					showEntryDetails(clickIndex);
				} catch (Exception ex) {
				}
			}

			@Override
			public void onNothingSelected() {
			}
		});

		XAxis xAxis = combinedChart.getXAxis();
		xAxis.resetAxisMaximum();
		xAxis.resetAxisMinimum();
		xAxis.setDrawGridLines(false);
		xAxis.setEnabled(false);

		YAxis axisLeft = combinedChart.getAxisLeft();
		axisLeft.setLabelCount(5, true);
		axisLeft.setPosition(YAxis.YAxisLabelPosition.INSIDE_CHART);

		YAxis axisRight = combinedChart.getAxisRight();
		axisRight.setEnabled(false);
	}

    /**
     * Builds the candlestick view. Record i is read from the Bundle keys "ts_i", "z_i", "v_i",
     * "o_i", "h_i" and "l_i" and placed at x = i, so x equals list position. The average is a
     * running mean: prices 10, 12 and 14 give 10, 11 and 12. Each candle takes its close from the
     * "z" price.
     */
    private void applyCombinedData(final Bundle args)
	{
        // KLine Chart
		try {
			clearCharts();
			
			int recordCount = args.getInt("size");
			// An empty result leaves the charts cleared.
			if (recordCount <= 0)
				return;

			startTime = args.getLong("tsStart");
			float maxVolume = 0;
			float maxPrice = 0;
			float minPrice = 0;
			
			double sumPrice = 0.0;
			for (int i = 0; i < recordCount; i++) {
				// Bundle getters return 0 for a missing key, so gaps in the numbering become zero
				// rows instead of exceptions.
				Long ts = args.getLong("ts_" + i);
				float price = args.getFloat("z_" + i);
				Long volume = args.getLong("v_" + i);
				Float open = args.getFloat("o_" + i);
				Float high = args.getFloat("h_" + i);
				Float low = args.getFloat("l_" + i);

				timestamps.add(ts);
				priceEntries.add(new Entry(i, price));
				indexValues.add((long) i);
				volumeEntries.add(new BarEntry(i, volume));
				volumeValues.add(volume);
				openValues.add(open);
				highValues.add(high);
				lowValues.add(low);
				
				sumPrice += price;
                float avgPrice = (float)sumPrice / (i + 1);
                averageEntries.add(new Entry(i, avgPrice));
                averageValues.add(avgPrice);

				candleEntries.add(new CandleEntry(i, high, low, open, price, null));

				if (i == 0) {
					maxVolume = volume;
					maxPrice = high;
					minPrice = low;
				} else {
                    if (high > maxPrice) maxPrice = high;
                    if (low < minPrice) minPrice = low;
                    if (volume > maxVolume) maxVolume = volume;
				}
			}
			
            CandleDataSet candleDataSet = new CandleDataSet(candleEntries, "");
            candleDataSet.setDrawIcons(false);
            candleDataSet.setDrawValues(false);
            candleDataSet.setHighLightColor(0xFFE207DE);
            // Candles use the left axis, the one configured with five labels in
            // setupCombinedChart.
            candleDataSet.setAxisDependency(YAxis.AxisDependency.LEFT);
            candleDataSet.setShadowColor(Color.DKGRAY);
            candleDataSet.setShadowWidth(0.7f);
            candleDataSet.setDecreasingColor(Color.RED);
            candleDataSet.setDecreasingPaintStyle(Paint.Style.FILL);
            candleDataSet.setIncreasingColor(0xFF029F76);
            candleDataSet.setIncreasingPaintStyle(Paint.Style.FILL);
            candleDataSet.setNeutralColor(Color.BLACK);

            LineDataSet averageSet = new LineDataSet(averageEntries, "");
            averageSet.setDrawIcons(false);
            averageSet.setDrawCircles(false);
            averageSet.setDrawCircleHole(false);
            averageSet.setLineWidth(0.8f);
            averageSet.setColor(0xfff8784c);
            averageSet.setCircleColor(0xff58fa58);
            averageSet.setDrawValues(false);
            averageSet.setHighlightEnabled(false);
            LineData avgLineData = new LineData(averageSet);

            CandleData candleData = new CandleData(candleDataSet);
            CombinedData data = new CombinedData();
            data.setData(candleData);
            data.setData(avgLineData);

			// Clearing fixed limits lets the volume axis fit the new data, while its floor stays
			// at zero.
			AxisBase yAxis = barChart.getAxisLeft();
			yAxis.resetAxisMaximum();
			yAxis.resetAxisMinimum();
			yAxis.setAxisMinimum(0);

			AxisBase xAxis = barChart.getXAxis();
			xAxis.resetAxisMaximum();
			xAxis.resetAxisMinimum();

            // Create a bar plot.
            BarDataSet bardataset = new BarDataSet(volumeEntries, "Bar 1");
            bardataset.setColor(Color.rgb(60, 220, 78));
            bardataset.setValueTextColor(Color.rgb(60, 220, 78));
            bardataset.setValueTextSize(10f);
            bardataset.setDrawValues(false);
            bardataset.setHighlightEnabled(false);
            bardataset.setAxisDependency(YAxis.AxisDependency.RIGHT);

            // Chart colors
            int[] colors = new int[volumeEntries.size()];
            int size = volumeEntries.size();
            float prevPrice = 0.0f;
            for (int i = 0; i < size; i++) {
                final BarEntry entry = (BarEntry) volumeEntries.get(i);
                float currentPrice = entry.getY();
                if (currentPrice <= 0)
                    colors[i] = Color.WHITE;
                else {
                    if (currentPrice > prevPrice)
                        colors[i] = Color.GREEN;
                    else
                        colors[i] = Color.RED;
                    prevPrice = currentPrice;
                }
            }

            bardataset.setColors(colors);

            BarData bardata = new BarData(bardataset);
            // The last entry's x equals its position, so the details start on the newest record.
            final int lastX = (int) ((Entry)priceEntries.get(priceEntries.size() - 1)).getX();

            // Print initial values
            showEntryDetails(lastX);

			// Data is set after the details are filled; an exception anywhere above clears
			// everything instead.
			combinedChart.setData(data);
			combinedChart.invalidate();

			barChart.setData(bardata);
			barChart.invalidate();
		} catch (Exception e) {
			clearCharts();
		}
	}

    /**
     * Builds the line view in one of two layouts. In chart mode 0, x is whole minutes after
     * tsStart, and the volume chart gets one bar per minute of the session. In other modes, x is
     * the record's position, as in applyCombinedData. Both layouts fill the same parallel lists
     * and a running average.
     */
    private void applyLineData(final Bundle args)
	{
		int dataSize;
		try {
			clearCharts();
			dataSize = args.getInt("size");
			if (dataSize <= 0) 
				return;
			
			startTime = args.getLong("tsStart");
			long endTime = args.getLong("tsEnd");
			// Session length in whole minutes; only chart mode 0 uses it, for the volume bars and
			// the fixed x range.
			long timeSpanMinutes = (endTime - startTime) / 60;
			float maxVolume = 0;
			float maxPrice = 0;
			float minPrice = 0;
			double sumPrice = 0.0;
			if (chartMode == 0) {
				// collect data entries in 1-minute intervals
                for (int j = 0; j < dataSize; j++) {
					long ts = args.getLong("ts_" + j);
					float price = args.getFloat("z_" + j);
					long volume = args.getLong("v_" + j);
					Float open = args.getFloat("o_" + j);
					Float high = args.getFloat("h_" + j);
					Float low = args.getFloat("l_" + j);
					
					long timeOffset = ts - startTime;
					// Integer division drops leftover seconds: a record 150 seconds after tsStart
					// lands on minute 2.
					long tOffset = timeOffset / 60;

					timestamps.add(ts);
					priceEntries.add(new Entry(tOffset, price));
					indexValues.add(tOffset);
					openValues.add(open);
					highValues.add(high);
					lowValues.add(low);
					volumeValues.add(volume);
                    if (j == 0) {
                        maxPrice = high;
                        minPrice = low;
                        maxVolume = volume;
                    } else {
                        if (high > maxPrice) maxPrice = high;
                        if (low < minPrice) minPrice = low;
                        if (volume > maxVolume) maxVolume = volume;
                    }

					sumPrice += price;
					float averagePrice = (float) sumPrice / (j + 1);
	
					averageEntries.add(new Entry((long) tOffset, averagePrice));
					averageValues.add(averagePrice);
				}

				// add volume data, one bar per minute; minutes without data get an empty bar
				for (int minute = 0; minute <= timeSpanMinutes; minute++) {
					boolean found = false;
					for (int j = 0; j < dataSize; j++) {
						if (minute == (args.getLong("ts_" + j) - startTime) / 60) {
							long volume = args.getLong("v_" + j);
							volumeEntries.add(new BarEntry(minute, volume));
							found = true;
						}
					}
					if (!found)
						volumeEntries.add(new BarEntry(minute, 0.0f));
				}
			} else {
				// Create data entries indexed by their position.
				int index = 0;
				for (int i = 0; i < dataSize; i++) {
					long ts = args.getLong("ts_" + i);
					float price = args.getFloat("z_" + i);
					long volume = args.getLong("v_" + i);
					Float open = args.getFloat("o_" + i);
					Float high = args.getFloat("h_" + i);
					Float low = args.getFloat("l_" + i);

					timestamps.add(ts);
					priceEntries.add(new Entry(index, price));
					indexValues.add((long)index);
					volumeEntries.add(new BarEntry(index, volume));
					volumeValues.add(volume);
					openValues.add(open);
					highValues.add(high);
					lowValues.add(low);
				
					sumPrice += price;
					float averagePrice = (float)sumPrice / (i + 1);
					averageEntries.add(new Entry(index, averagePrice));
					averageValues.add(averagePrice);

					if (i == 0) {
						maxPrice = high;
						minPrice = low;
						maxVolume = volume;
					} else {
						if (high > maxPrice) maxPrice = high;
						if (low < minPrice) minPrice = low;
						if (volume > maxVolume) maxVolume = volume;
					}
					++index;
				}
			}
			

			AxisBase xAxis = lineChart.getXAxis();
			xAxis.resetAxisMaximum();
			xAxis.resetAxisMinimum();
			// Fixing the x range to the whole session keeps the price line aligned with the
			// per-minute volume bars even when trading data covers only part of the span.
			if (chartMode == 0) {
				xAxis.setAxisMinimum(0.f);
				xAxis.setAxisMaximum(timeSpanMinutes);
			}
			ArrayList dataSets = new ArrayList();

			// create price set
			LineDataSet priceSet = new LineDataSet(priceEntries, "");
			priceSet.setDrawIcons(false);
			priceSet.disableDashedLine();
			priceSet.setColor(0xff16d7ff);
			priceSet.setCircleColor(0xffff2314);
			priceSet.setDrawValues(false);
			priceSet.setHighLightColor(0xffff00ff);
			priceSet.setLineWidth(1.f);
			priceSet.setDrawCircles(false);
			priceSet.setDrawCircleHole(false);
			priceSet.setFormLineWidth(1f);
			priceSet.setFormLineDashEffect(new DashPathEffect(new float[]{10f, 5f}, 0.f));
			priceSet.setFormSize(15f);
			priceSet.setDrawFilled(true);
			priceSet.setFillColor(0xffa5efff);
			dataSets.add(priceSet);

			// create average set
			LineDataSet averageSet = new LineDataSet(averageEntries, "");
			averageSet.setDrawIcons(false);
			averageSet.setDrawCircles(false);
			averageSet.setDrawCircleHole(false);
			averageSet.setLineWidth(0.8f);
			averageSet.setColor(0xfff8784c);
			averageSet.setCircleColor(0xff58fa58);
			averageSet.setDrawValues(false);
			averageSet.setHighlightEnabled(false);
			dataSets.add(averageSet);
			
			// Padding above and below the price range is 0.5 percent of yesterday's price, at
			// least 0.01. With yesterday at 200 the padding is 1.0, so highs of 205 and lows of
			// 198 give an axis from 197 to 206.
			float border = yesterdayPrice * 0.005f;
			if(border < 0.01f)
				border = 0.01f;
			
			// Set max. y axis label
			float maxLabel = maxPrice + border;

			// Set min. y axis label
			float minLabel = minPrice - border;
			// The lower bound never goes below zero.
			if(minLabel < 0)
				minLabel = 0.0f;

            AxisBase yAxis = lineChart.getAxisLeft();
			yAxis.resetAxisMaximum();
			yAxis.resetAxisMinimum();
			yAxis.setAxisMinimum((float)minLabel);
			yAxis.setAxisMaximum((float)maxLabel);

			
			LineData data = new LineData(dataSets);
			AxisBase barYAxis = barChart.getAxisLeft();
			barYAxis.resetAxisMaximum();
			barYAxis.resetAxisMinimum();
			barYAxis.setAxisMinimum(0);

			AxisBase barXAxis = barChart.getXAxis();
			barXAxis.resetAxisMaximum();
			barXAxis.resetAxisMinimum();

			// Create a bar plot.
			BarDataSet bardataSet = new BarDataSet(volumeEntries, "Bar 1");
			bardataSet.setColor(Color.rgb(60, 220, 78));
			bardataSet.setValueTextColor(Color.rgb(60, 220, 78));
			bardataSet.setValueTextSize(10f);
			bardataSet.setDrawValues(false);
			bardataSet.setHighlightEnabled(false);
			bardataSet.setAxisDependency(YAxis.AxisDependency.RIGHT);
			
			// Chart colors
			int[] colors = new int[volumeEntries.size()];
			int size = volumeEntries.size();
			float prevPrice = 0.0f;
			for (int i = 0; i < size; i++) {
				final BarEntry entry = (BarEntry) volumeEntries.get(i);
				float currentPrice = entry.getY();
				if (currentPrice <= 0)
					colors[i] = Color.WHITE;
				else {
					if (currentPrice > prevPrice)
						colors[i] = Color.GREEN;
					else
						colors[i] = Color.RED;
					prevPrice = currentPrice;
				}
			}
			bardataSet.setColors(colors);

			BarData bardata = new BarData(bardataSet);

			int lastX = (int) ((Entry) priceEntries.get(priceEntries.size() - 1)).getX();
            // The strike-price change line is refreshed only for the intraday minute view.
            if (ChartSettings.intradayMode && chartMode == 0)
				updateChangeText();
			showEntryDetails(lastX);

			lineChart.setData(data);
			lineChart.invalidate();

			barChart.setData(bardata);
			barChart.invalidate();			
		} catch (Exception e) {
			clearCharts();
		}
	}

	/**
	 * Show the change of the strike price against yesterday's price.
	 */
	private void updateChangeText()
	{
		// Written with negations so that NaN values, which fail every comparison, also return
		// early.
		if (!(strikePrice > 0) || !(yesterdayPrice > 0))
			return;
		
		// Example: yesterday 50 and strike 51 give a green up triangle with 1.00 and (+2.00%).
		float change = strikePrice - yesterdayPrice;

		TextView priceView = (TextView) findViewById(R.id.tvStrikePrice);
		TextView changeView = (TextView) findViewById(R.id.tvPriceChange);
		TextView percentView = (TextView) findViewById(R.id.tvPercentChange);

		int changeColor;
		String upDownChar;
		String sign = "+";
		if (change > 0) {
			upDownChar = String.valueOf('\u25b3'); // up triangle
			changeColor = 0xff008000;
		} else if (change < 0) {
			// For a fall the amount is made positive and the minus sign is carried separately:
			// strike 49 shows a red down triangle with 1.00 and (-2.00%).
			change = yesterdayPrice - strikePrice;
			upDownChar = String.valueOf('\u25BD'); // down triangle
			changeColor = 0xffff0000;
			sign = "-";
		} else {
			upDownChar = String.valueOf('\u25b3'); // up triangle
			changeColor = 0xff000000;
		}

		priceView.setTextColor(0xff000000);
		priceView.setText(priceFormat.format(strikePrice));
		changeView.setTextColor(changeColor);
		changeView.setText(upDownChar + decimalFormat.format(change));

		// Percent change against yesterday's price; yesterdayPrice is known to be positive here.
		change = change * 100 / yesterdayPrice;
		percentView.setTextColor(changeColor);
		percentView.setText("(" + sign + decimalFormat.format(change) + "%)");
	}

	/**
	 * Sets loading before the fetch starts, so mode buttons are ignored until hideProgress runs
	 * from the handler.
	 */
	private void showProgress(final String message)
	{
		loading = true;
		ProgressBar bar = (ProgressBar) findViewById(R.id.pbTitle);
		bar.setVisibility(View.VISIBLE);
		bar.setIndeterminate(true);
	}

	/**
	 * Starts a background fetch for the current chart mode; the result arrives later as message
	 * 101 or 102 on the handler. The intraday minute view uses the intraday_url template, filled
	 * with the current time in milliseconds and the symbol. Every other case goes through
	 * buildRangeQuery. The visible chart is chosen here, before the data arrives.
	 */
	private void requestData()
	{
		showProgress(getString(R.string.message_retrieve_data));
		// Re-reads the mode and greys out its button while the fetch runs.
		updateModeButtons(false);

		chartMode = chartPreferences.getChartMode();

		if (ChartSettings.intradayMode && chartMode == 0) {
			String strSec = String.valueOf(System.currentTimeMillis());
			String format = getString(R.string.intraday_url);
			String queryUrl = String.format(format, strSec, stockNumber);
			// rangeType 0 makes the formatters use time-of-day patterns for the minute data.
			ChartSettings.rangeType = chartMode;
			combinedChart.setVisibility(View.GONE);
			lineChart.setVisibility(View.VISIBLE);
			new HistoryFetchThread(handler, queryUrl, 101, 102).start();
		} else {
			String queryUrl = buildRangeQuery(chartMode, stockNumber);
			// Short range or today's mode shows the line chart; a long range for any other mode
			// shows candles.
			if (rangeMode == 0 || chartMode == 0) {
                combinedChart.setVisibility(View.GONE);
                lineChart.setVisibility(View.VISIBLE);
			} else {
				combinedChart.setVisibility(View.VISIBLE);
                lineChart.setVisibility(View.GONE);
            }
			new HistoryFetchThread(handler, queryUrl, 101, 102).start();
		}
	}

	/**
	 * Clearing loading lets setCharMode accept taps again.
	 */
	public void hideProgress()
	{
		loading = false;
		ProgressBar bar = (ProgressBar) findViewById(R.id.pbTitle);
		bar.setVisibility(View.GONE);
	}

	@Override
	public void onBackPressed()
	{
		// Leaving with back always reports resultCodeBase as the result.
		setResult(QuoteConstants.resultCodeBase);
		super.onBackPressed();
	}

	/**
	 * Order matters here: the preferences and theme must exist before any mode buttons are styled,
	 * and the handler and all three charts must exist before setupRangeControls, which can start
	 * the first fetch.
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Get theme mode for later.
		chartPreferences = new AppPrefs(this);
		themeMode = chartPreferences.getThemeMode();
		if (themeMode == QuoteConstants.themeLight)
			setContentView(R.layout.activity_chart_light);
		else
			setContentView(R.layout.activity_chart_dark);

		ToolbarHelper.setupToolbar(this, R.id.toolbar);
		
		final Bundle extras = getIntent().getExtras();

		// The stock number is trimmed before it is placed into query URLs.
		stockNumber = extras.getString("stockNumber").trim();
		stockName = extras.getString("stockName");
		stockType = extras.getString("stockType");
		yesterdayPrice = extras.getFloat("mYesterdayPrice");
		strikePrice = extras.getFloat("tvStrikePrice");
		lastUpdateTime = 0;

		TextView title = (TextView) findViewById(R.id.tvStockName);
		title.setText(stockName);

		handler = new ActivityHandler(this);
		// Setting the field here means updateReferencePrice only replaces it when yesterdayPrice
		// was negative.
		referencePrice = yesterdayPrice;
		// Exactly two decimals in the default locale, so 1234.5 prints as 1,234.50 where comma
		// grouping applies.
		decimalFormat = NumberFormat.getInstance();
		decimalFormat.setMinimumFractionDigits(2);
		decimalFormat.setMaximumFractionDigits(2);
		
		volumeFormat = NumberFormat.getInstance();
		priceFormat = NumberFormat.getInstance();

		// Update the display
		updateReferencePrice();
		updateChangeText();
		updateModeButtons(true);

		// Setup the charts. Note: must be before range/mode to trigger proper
		// chart to display.
		setupLineChart();
		setupBarChart();
		setupCombinedChart();

		setupRangeControls();

		// adManager stays null when ads are off, which is why every lifecycle method checks both
		// conditions.
		if (adsEnabled) {
			adManager = new AdManager(this);
			adManager.load();
		}
	}

	@Override
	public void onDestroy()
	{
		if (adsEnabled && adManager != null)
			adManager.destroy();
		super.onDestroy();
		// Also clears the loading flag as the activity goes away.
		hideProgress();
	}

	@Override
	public void onPause()
	{
		if (adsEnabled && adManager != null)
			adManager.pause();
		super.onPause();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if (adsEnabled && adManager != null)
			adManager.resume();
	}
	
	/**
	 * Takes the mode from preferences, falls back to 2 when it is outside the button range, then
	 * disables and greys the current mode's button. All other buttons are enabled with black or
	 * white text, depending on the theme.
	 */
	private void updateModeButtons(final boolean initialize)
	{
		int len = chartButtonIds.length;

		chartMode = chartPreferences.getChartMode();
		if (chartMode < 0 || chartMode >= chartButtonIds.length)
			chartMode = 2;
		for (int i = 0; i < len; i++) {
			int buttonId = chartButtonIds[i];
			Button button = (Button) findViewById(buttonId);
			if (chartMode == i) {
				button.setEnabled(false);
				button.setTextColor(0xff888888);
			} else {
				if (themeMode == QuoteConstants.themeLight)
					button.setTextColor(0xff000000);
				else
					button.setTextColor(0xffffffff);
				button.setEnabled(true);
			}
		}
	}

	/**
	 * Click handler for the mode buttons: it finds the tapped view's position in chartButtonIds,
	 * stores it as the chart mode, and fetches again. A tap while loading is ignored, and an id
	 * not in the array falls back to mode 2.
	 */
	public void setCharMode(final View v)
	{
		if (loading)
			return;
		
		int btnId = v.getId();
		int len = chartButtonIds.length;
		int buttonIndex = -1;
		for (int i = 0; i < len; i++) {
			if (btnId == chartButtonIds[i]) {
				buttonIndex = i;
				break;
			}
		}
		if (buttonIndex < 0 || buttonIndex >= chartButtonIds.length)
			buttonIndex = 2;

		chartPreferences.setChartMode(buttonIndex);
		updateModeButtons(true);
		requestData();
	}

}
