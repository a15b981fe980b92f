/*
 * Draws a line chart of one stock's price over a range picked from seven buttons. onCreate picks
 * the day or night layout from the theme and reads the stock extras. It then highlights the saved
 * range, builds a query from the chart_script format and starts a ChartLoadTask behind a progress
 * dialog. The task is given ChartHandler, whose messages 1 and 2 both close the dialog. buttonIds
 * and titleIds line up with the rangeType values 0 to 6 that buildQuery maps, and setCharMode
 * repeats the load for a tapped button.
 */
package com.lorrilix.yourstock.chart;

import finance.symbol.AppPrefs;
import finance.symbol.QuoteConstants;

import ads.AdManager;
import app.chart.ChartLoadTask;
import app.chart.ChartSettings;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorrilix.yourstock.R;
import com.github.mikephil.charting.charts.LineChart;

import java.lang.ref.WeakReference;

public class ChartMainActivity extends Activity {
	private final ChartHandler handler = new ChartHandler(this);

	
	/**
	 * Both handled codes call the static dismissProgress. The weak activity reference only serves
	 * to skip messages once the activity has been collected.
	 */
	private static class ChartHandler extends Handler {
		private final WeakReference activityRef;

		public ChartHandler(ChartMainActivity activity) {
			activityRef = new WeakReference(activity);
		}

		@Override
		public void handleMessage(Message message) {
			ChartMainActivity activity = (ChartMainActivity)activityRef.get();
			if(activity == null) return;
			
			switch(message.what) {
			case 1:
				dismissProgress();
				break;
			case 2:
				dismissProgress();
				break;
			}
		}
	}
	
	
	/**
	 * Static so the static dismissProgress can reach it. showProgress reuses it, so at most one
	 * dialog exists, and it is set back to null once dismissed.
	 */
	private static ProgressDialog progressDialog;
	private ChartLoadTask chartTask;
	private AppPrefs prefs;
	private String stockNumber;
	private String stockType;
	private String stockName;
	private LineChart chart;
	private AdManager adHelper;
	private boolean adEnabled = QuoteConstants.adsEnabled;
	
	private int[] buttonIds = {
		R.id.btn_1d , R.id.btn_5d , R.id.btn_1mo ,
		R.id.btn_3mo , R.id.btn_6mo ,
		R.id.btn_1y , R.id.btn_5y
	};
	
	private int[] titleIds = {
		R.string.title_1d , R.string.title_5d ,
		R.string.title_1mo , R.string.title_3mo ,
		R.string.title_6mo ,
		R.string.title_1y , R.string.title_5y
	};
	
	/**
	 * Dismisses and clears the dialog only when it is showing. Any exception from dismiss is
	 * ignored.
	 */
	public static void dismissProgress() {
		try {
			if(progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
		catch(Exception error) { }
	}

	/**
	 * Maps rangeType to a range and interval and fills them, after the ticker, into the
	 * chart_script format string. For example, 5 gives 1y and 1wk, and 2 keeps the defaults 1mo
	 * and 1d. Zero or any unlisted value falls to the default branch, which gives 1d and 2m. It
	 * also writes rangeType into the shared ChartSettings.rangeType.
	 */
	private String buildQuery(int rangeType, String stockNumber) {
		String script = getString(R.string.chart_script);
		String ticker = stockNumber;
		String range = "1mo";
		String interval = "1d";

		ChartSettings.rangeType = rangeType;

		switch(rangeType) {
		case 1:
			range = "5d";
			break;
		case 2:
			break;
		case 3:
			range = "3mo";
			break;
		case 4:
			range = "6mo";
			break;
		case 5:
			range = "1y";
			interval = "1wk";
			break;
		case 6:
			range = "5y";
			interval = "1mo";
			break;
		default:
			range = "1d";
			interval = "2m";
		}

		return String.format(script, ticker, range, interval);
	}

	/**
	 * The selected button is disabled and drawn white so the current range can't be requested
	 * again, and the others are enabled and black. A pos outside 0 to 6 leaves every button
	 * enabled.
	 */
	private void highlightButton(int pos) {
		Button button;
		int num = buttonIds.length;

		for(int i = 0 ; i < num; i++) {
			button = findViewById(buttonIds[i]);
			if(pos == i) {
				button.setEnabled(false);
				button.setTextColor(Color.WHITE);
			}
			else {
				button.setTextColor(Color.BLACK);
				button.setEnabled(true);
			}
		}
	}

	private void showProgress(String message) {
		if(progressDialog == null) {
			progressDialog = ProgressDialog.show(this, null, message);
		}
		else {
			progressDialog.setMessage(message);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceBundle) {
		super.onCreate(savedInstanceBundle);
		
		prefs = new AppPrefs(this);
		if(prefs.getThemeMode() == QuoteConstants.themeLight) {
			setContentView(R.layout.chart_day);
		}
		else {
			setContentView(R.layout.chart_night);
		}

		Bundle bundle = getIntent().getExtras();
		// The extras bundle must contain stockNumber. Trimming keeps surrounding spaces out of the
		// query.
		stockNumber = bundle.getString("stockNumber").trim();
		stockName = bundle.getString("stockName");
		stockType = bundle.getString("stockType");
		TextView textName = findViewById(R.id.tvChartStock);
		textName.setText(stockName);

		// The saved range also indexes titleIds, so it must be 0 to 6.
		int rangeType = prefs.getChartRange();
		String query = null;
		highlightButton(rangeType);
		query = buildQuery(rangeType, stockNumber);
		chart = findViewById(R.id.chart);
		chart.setNoDataText("");

		showProgress(getString(R.string.loadingMessage));
		chartTask = new ChartLoadTask(this , chart , getString(titleIds[rangeType]) , handler);
		chartTask.execute(query);

	    if(adEnabled) {
			adHelper = new AdManager(this);
			adHelper.load();
		}
	}

	@Override
    public void onDestroy() {
		if(adEnabled) {
			adHelper.destroy();
		}
		// Cancels the current task and closes any dialog before teardown.
		chartTask.cancel(false);
		dismissProgress();

		super.onDestroy();
	}

	@Override
	public void onPause() {
		if(adEnabled) {
			adHelper.pause();
		}
		
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		if(adEnabled) {
			adHelper.resume();
		}
	}

	/**
	 * Finds the tapped view's index in buttonIds. An id not in the array leaves rangeType at 2,
	 * the 1mo range. The dialog shows first; then the choice is saved, the buttons and chart are
	 * reset, and a new task starts with the new query.
	 */
	public void setCharMode(View view) {
		int i;
		int id = view.getId();
		int rangeType = 2;
		
		showProgress(getString(R.string.loadingMessage));
		
		for(i = 0 ; i < buttonIds.length; i++) {
			if(id == buttonIds[i]) {
				rangeType = i;
				break;
			}
	
		}

		prefs.setChartRange(rangeType);
		highlightButton(rangeType);
		
		chart.clear();

		String query = buildQuery(rangeType, stockNumber);
		chartTask = new ChartLoadTask(this , chart , getString(titleIds[rangeType]) , handler);
		chartTask.execute(query);
	}
}
