/*
 * Shows one stock's quote and lets the user step through the other stocks saved on the same page.
 * onCreate reads the stock and page from the intent extras, loads that page's list into three
 * parallel lists, and calls loadQuotes. loadQuotes locks the buttons, shows a spinner and starts a
 * QuoteFetcher, which reports back through UpdateHandler on the main thread. A success fills the
 * views through showQuote, and failure messages retry up to a limit. The busy flag, set by
 * startLoading and cleared by hideProgress, blocks the back key while a load runs.
 */
package com.lorrilix.yourstock;

import finance.symbol.AppPrefs;
import finance.symbol.QuoteConstants;
import finance.symbol.SymbolSuffixStripper;
import finance.symbol.ToolbarHelper;
import ads.AdManager;
import app.quote.QuoteFetcher;
import util.NumberParser;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.lorrilix.yourstock.combinechart.CombineChartActivity;
import com.lorrilix.yourstock.rss.StockNewsActivity;
import com.lorrilix.yourstock.webview.WebViewActivity;

import java.util.ArrayList;

public class SingleStockActivity extends AppCompatActivity implements View.OnClickListener {

	private final String logTag = "SingleStockActivity";
	/**
	 * Counts failed loads since the last user action; each button handler resets it to 0 before
	 * loading, and UpdateHandler stops retrying once it reaches 9.
	 */
	private int retryCount;
	private String page;
	/**
	 * True from startLoading until hideProgress. While it is set, back shows a toast instead of
	 * leaving, and UpdateHandler uses it to tell whether a retry was started.
	 */
	private boolean busy;
	/**
	 * The theme mode read in onCreate; showQuote uses it to choose the text colours.
	 */
	private int theme;
	private QuoteFetcher quoteFetcher;
	private boolean adsEnabled = QuoteConstants.adsEnabled;
	private boolean featureEnabled = QuoteConstants.forceRefresh;
	private String savedValue;
	private boolean spareFlag;
	private boolean secondSpareFlag;
	/**
	 * Set in onDestroy and cleared in onResume; while it is set, failure messages end the load
	 * instead of retrying.
	 */
	private boolean isDestroyed;
	private AppPrefs settings;
	/**
	 * Created in onCreate before the first loadQuotes, because every QuoteFetcher is handed this
	 * handler.
	 */
	private UpdateHandler handler;
	private TextView titleView;
	private TextView subtitleView;
	private Button moreButton;
	private Button refreshButton;
	private Button newsButton;
	private Button previousButton;
	private Button nextButton;
	/**
	 * The current stock. Previous and next replace all three of these together, taken from the
	 * same index of the lists below.
	 */
	private String stockNumber;
	private String stockName;
	private String stockType;
	/**
	 * Parallel lists filled by loadStockList: index i of each list describes the same saved stock.
	 */
	private ArrayList stockTypes;
	private ArrayList stockNumbers;
	private ArrayList stockNames;
	private AdManager adManager;

	public SingleStockActivity() {
		retryCount = 0;
		busy = false;
		spareFlag = false;
		secondSpareFlag = false;
		isDestroyed = false;
	}

	@Override
	public void onClick(View v) {

		int sortOrder;
		int viewId = v.getId();
		if(viewId == R.id.showStockMoreButton) {
			// With enableCache on, the more button opens the popup menu; otherwise it flips the
			// stored sort order between ascending and descending and reloads the quote.
			if(QuoteConstants.enableCache) {
				showMoreMenu(v);
				return;
			}
			sortOrder = settings.getSortOrder();
			if(sortOrder == QuoteConstants.sortOrderAsc) {
				sortOrder = QuoteConstants.sortOrderDesc;
			} else {
				sortOrder = QuoteConstants.sortOrderAsc;
			}
			settings.setSortOrder(sortOrder);
			retryCount = 0;
			loadQuotes(stockNumber, stockType);
		} else if(viewId == R.id.showStockRefreshButton) {
			retryCount = 0;
			loadQuotes(stockNumber, stockType);
		} else if(viewId == R.id.showStockNextButton) {
			retryCount = 0;
			showNextStock();
		} else if(viewId == R.id.showStockPreviousButton) {
			retryCount = 0;
			showPreviousStock();
		} else if(viewId == R.id.showStockNewsButton) {
			// Builds the news symbol: the text from the first "~" on is cut, but only when "~" is
			// not the first character, and "/" becomes ".". So "AB/C~X" becomes "AB.C".
			String number = stockNumber;
			int index = number.indexOf("~");
			if(index > 0) {
				number = number.substring(0, index);
			}
			number = number.replace("/", ".");
			// showGraph picks the in-app news screen; otherwise a news search link opens in
			// whichever app handles it.
			if(QuoteConstants.showGraph) {
				Intent intent = new Intent();
				Bundle b = new Bundle();
				b.putString("stockNumber", number);
				b.putString("stockName", stockName);
				b.putString("stockType", stockType);
				b.putInt("from", 0);
				intent.putExtras(b);
				intent.setClass(this, StockNewsActivity.class);
				startActivity(intent);
			} else {
				Uri uri;
				uri = Uri.parse("https://www.google.com/finance/company_news?q=" + stockType + ":" + number);
				startActivity(new Intent(Intent.ACTION_VIEW, uri));
			}
		}
	}

	private void openUrl(String url, String company) {
		// Works like the other screens' version, except that the web view is asked to hide its
		// button layout.
		if(QuoteConstants.allowRetry) {
			Intent intent = new Intent();
			Bundle b = new Bundle();
			b.putString("url", url);
			b.putString("company", company);
			b.putBoolean("enableAdmob", false);
			b.putBoolean("isJavaScript", true);
			b.putBoolean("buttonLayoutVisibility", false);
			intent.putExtras(b);
			intent.setClass(this, WebViewActivity.class);
			startActivity(intent);
		} else {
			try {
				Uri uri = Uri.parse(url);
				Intent innerIntent = new Intent();
				innerIntent.setAction(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_BROWSABLE).setData(Uri.fromParts("http", "", null));
				Intent outerIntent = new Intent().setAction(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_BROWSABLE).setData(uri);
				outerIntent.setSelector(innerIntent);
				startActivity(outerIntent);
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Called from startLoading so that no second load and no stock switch can start while one
	 * runs; the news and more buttons stay active.
	 */
	private void disableButtons() {

		previousButton.setEnabled(false);
		previousButton.setBackgroundResource(R.drawable.general_button_pressed_bg_disabled);
		nextButton.setEnabled(false);
		nextButton.setBackgroundResource(R.drawable.general_button_bg_disabled);
		refreshButton.setEnabled(false);
		refreshButton.setBackgroundResource(R.drawable.transparent);
	}

	/**
	 * Clears busy and restores the buttons. Every path that ends a load, whether success, failure
	 * or giving up, passes through here.
	 */
	private void hideProgress() {

		busy = false;
		enableButtons();
		ProgressBar progressBar = (ProgressBar) findViewById(R.id.stockProgressBar);
		progressBar.setVisibility(View.GONE);
	}

	private void enableButtons() {

		previousButton.setEnabled(true);
		previousButton.setBackgroundResource(R.drawable.single_stock_previous);
		nextButton.setEnabled(true);
		nextButton.setBackgroundResource(R.drawable.general_button_pressed_bg_selector);
		refreshButton.setEnabled(true);
		refreshButton.setBackgroundResource(R.drawable.general_button_bg_selector);

	}

	/**
	 * Finds the first entry equal to stockNumber and returns the index before it, wrapping from 0
	 * to the last entry: with 3 stocks and the current one at 0, it returns 2. A return of 100
	 * means the current stock is not in the list, and the callers then do nothing.
	 */
	private int findPreviousIndex() {

		int size = stockNumbers.size();
		for(int i = 0; i < size; ++i) {
			String number = (String) stockNumbers.get(i);
			if(number.equals(stockNumber)) {
				if(i == 0) {
					return size - 1;
				} else {
					return i - 1;
				}
			}
		}
		return 100;
	}

	/**
	 * The same search, but it returns the following index and wraps past the end: with 3 stocks
	 * and the current one at 2, it returns 0. It also returns 100 when nothing matches.
	 */
	private int findNextIndex() {

		int size = stockNumbers.size();
		for(int i = 0; i < size; ++i) {
			String number = (String) stockNumbers.get(i);
			if(number.equals(stockNumber)) {
				++i;
				if(i >= size) {
					return 0;
				} else {
					return i;
				}
			}
		}
		return 100;
	}

	private void loadStockList(String page) {

		String stocks;
		int i;
		AppPrefs settings = new AppPrefs(this);
		int size = settings.countStocks(page);
		stockTypes = new ArrayList();
		stockNumbers = new ArrayList();
		stockNames = new ArrayList();
		if(size > 0) {
			String[] all = settings.getStockData(page).split("@@");
			for(i = 0; i < all.length; ++i) {
				// Each entry must have at least three fields; any extra fields are ignored.
				String[] singleStock = all[i].split(";");
				stocks = singleStock[0];
				String number = singleStock[1];
				String name = singleStock[2];
				stockTypes.add(stocks);
				stockNumbers.add(number);
				stockNames.add(name);
			}
		}
	}

	private void bindViews() {

		titleView = (TextView) findViewById(R.id.stockNameLabel);
		subtitleView = (TextView) findViewById(R.id.stockExchangeLabel);
		moreButton = (Button) findViewById(R.id.showStockMoreButton);
		moreButton.setOnClickListener(this);
		refreshButton = (Button) findViewById(R.id.showStockRefreshButton);
		refreshButton.setOnClickListener(this);
		newsButton = (Button) findViewById(R.id.showStockNewsButton);
		newsButton.setOnClickListener(this);
		previousButton = (Button) findViewById(R.id.showStockPreviousButton);
		previousButton.setOnClickListener(this);
		nextButton = (Button) findViewById(R.id.showStockNextButton);
		nextButton.setOnClickListener(this);
	}


	private void showPreviousStock() {

		int i = findPreviousIndex();
		if(i != 100) {
			// stockType is set before showStockHeader because the header strips the suffix using
			// the field, not a parameter.
			stockNumber = (String) stockNumbers.get(i);
			stockName = (String) stockNames.get(i);
			stockType = (String) stockTypes.get(i);
			showStockHeader(stockNumber, stockName);
			loadQuotes(stockNumber, stockType);
		}
	}

	private void showNextStock() {
		// Mirrors showPreviousStock, but uses the index after the current one.
		int i = findNextIndex();
		if(i != 100) {
			stockNumber = (String) stockNumbers.get(i);
			stockName = (String) stockNames.get(i);
			stockType = (String) stockTypes.get(i);
			showStockHeader(stockNumber, stockName);
			loadQuotes(stockNumber, stockType);
		}
	}

	/**
	 * An empty symbol does nothing and leaves the buttons and busy as they were. Otherwise both
	 * request URLs are their templates with the symbol appended; the type argument is not used
	 * here.
	 */
	private void loadQuotes(String number, String type) {

		String urlSummary;
		String urlQuote;
		if(number.length() > 0) {
			urlSummary = QuoteConstants.quoteUrlV7ExtendedTemplate + number;
			urlQuote = QuoteConstants.quoteUrlV6ExtendedTemplate + number;
			startLoading(getLocalizedString(R.string.msgUpdating));
			fetchQuote(urlSummary, urlQuote);
		}
	}

	/**
	 * Fills the quote views from the Bundle, whose keys are "1_" followed by the field name in
	 * column keyColumn of summaryFieldNames. Any exception, such as a missing key leaving value
	 * null before equals is called, skips the remaining views and goes to the catch.
	 */
	private void showQuote(Bundle data) {

		int keyColumn = QuoteConstants.keyColumn;
		try {
			String value;
			int flag;
			value = data.getString("1_" + QuoteConstants.summaryFieldNames[QuoteConstants.highIndex][keyColumn]);
			TextView tv = (TextView) findViewById(R.id.stockDayHighTextView);
			tv.setText(value);
			value = data.getString("1_" + QuoteConstants.summaryFieldNames[QuoteConstants.changeIndex][keyColumn]);
			String change = "";
			String amount;
			int textColor;
			// The sign of the change picks the colour and the arrow. "+1.25" shows as an up
			// triangle and 1.25 in green, "-0.40" as a down triangle and 0.40 in red, an empty
			// value stays blank, and anything else shows as an up triangle and 0.00. flag records
			// which case ran, for the percentage below.
			if(theme == QuoteConstants.themeLight) {
				textColor = Color.BLACK;
				if(value.equals("")) {
					flag = 0;
					change = "";
				} else if(value.startsWith("+")) {
					flag = 1;
					textColor = Color.rgb(0, 128, 0);
					change = "\u25b3" + value.substring(1, value.length());
				} else if(value.startsWith("-")) {
					flag = 2;
					textColor = Color.RED;
					change = "\u25bd" + value.substring(1, value.length());
				} else {
					flag = 0;
					change = "\u25b30.00";
				}
			} else {
				// The night theme follows the same rules, with white as the neutral colour and a
				// brighter green.
				textColor = Color.WHITE;
				if(value.equals("")) {
					flag = 0;
					change = "";
				} else if(value.startsWith("+")) {
					flag = 1;
					textColor = Color.GREEN;
					change = "\u25b3" + value.substring(1, value.length());
				} else if(value.startsWith("-")) {
					flag = 2;
					textColor = Color.RED;
					change = "\u25bd" + value.substring(1, value.length());
				} else {
					flag = 0;
					change = "\u25b30.00";
				}
			}
			tv = (TextView) findViewById(R.id.stockChangeTextView);
			tv.setTextColor(textColor);
			tv.setText(change);
			value = data.getString("1_" + QuoteConstants.summaryFieldNames[QuoteConstants.lastIndex][keyColumn]);
			// The last price takes the colour chosen for the change.
			amount = value;
			tv = (TextView) findViewById(R.id.stockAmountTextView);
			tv.setTextColor(textColor);
			tv.setText(amount);
			tv = (TextView) findViewById(R.id.stockChangePctTextView);
			tv.setTextColor(textColor);
			value = data.getString("1_" + QuoteConstants.summaryFieldNames[QuoteConstants.changePctIndex][keyColumn]);
			// The percentage follows the change's flag, not its own sign. With flag 1, "1.5"
			// becomes "+1.5%"; with flag 2, the value is shown as it is with "%" added; with flag
			// 0, it shows "+0.00%" whatever the value.
			if(value.equals("")) {
				value = "";
			} else {
				if(flag == 0) {
					value = "+0.00%";
				} else if(flag == 1) {
					value = "+" + value + "%";
				} else {
					value = value + "%";
				}
			}
			tv.setText(value);
			value = data.getString("1_" + QuoteConstants.summaryFieldNames[QuoteConstants.exchangeIndex][keyColumn]);
			if(value.equals("")) {
				value = "-";
			}
			// The value at exchangeIndex goes into the yesterday-end view, which openChart later
			// parses as the previous price.
			tv = (TextView) findViewById(R.id.stockYesterdayEndTextView);
			tv.setText(value);
			value = data.getString("1_" + QuoteConstants.summaryFieldNames[QuoteConstants.lowIndex][keyColumn]);
			// From here on an empty value shows as "-", while a null value is left as it is.
			if(value != null && value.length() == 0) {
				value = "-";
			}
			tv = (TextView) findViewById(R.id.stockDayLowTextView);
			tv.setText(value);
			value = data.getString("1_" + QuoteConstants.summaryFieldNames[QuoteConstants.volumeIndex][keyColumn]);
			if(value != null && value.length() == 0) {
				value = "-";
			}
			tv = (TextView) findViewById(R.id.stockVolumeTextView);
			String time = data.getString("1_" + QuoteConstants.summaryFieldNames[QuoteConstants.timeIndex][keyColumn]);
			if(time != null && time.length() == 0) {
				time = "-";
			}
			// Volume and time share one view, joined by "~"; an empty time gives, for example,
			// "1200~-".
			tv.setText(value + "~" + time);
			value = data.getString("1_" + QuoteConstants.summaryFieldNames[QuoteConstants.high52Index][keyColumn]);
			if(value != null && value.length() == 0) {
				value = "-";
			}
			tv = (TextView) findViewById(R.id.stock52DayHighTextView);
			// The 52-week-high view likewise carries the open value after a "~".
			value = value + "~";
			time = data.getString("1_" + QuoteConstants.summaryFieldNames[QuoteConstants.openIndex][keyColumn]);
			if(time != null && time.length() == 0) {
				time = "-";
			}
			tv.setText(value + time);
			value = data.getString("1_" + QuoteConstants.summaryFieldNames[QuoteConstants.epsIndex][keyColumn]);
			if(value != null && value.length() == 0) {
				value = "-";
			}
			tv = (TextView) findViewById(R.id.stockEpsTextView);
			tv.setText(value);
			value = data.getString("1_" + QuoteConstants.summaryFieldNames[QuoteConstants.low52Index][keyColumn]);
			if(value != null && value.length() == 0) {
				value = "-";
			}
			tv = (TextView) findViewById(R.id.stock52DayLowTextView);
			tv.setText(value);
			value = data.getString("1_" + QuoteConstants.summaryFieldNames[QuoteConstants.peIndex][keyColumn]);
			if(value != null && value.length() == 0) {
				value = "-";
			}
			tv = (TextView) findViewById(R.id.stockPERatioTextView);
			tv.setText(value);
			value = data.getString("1_" + QuoteConstants.summaryFieldNames[QuoteConstants.nameIndex][keyColumn]);
			if(value != null && value.length() == 0) {
				value = "-";
			}
			tv = (TextView) findViewById(R.id.companyNameTextView);
			tv.setText(value);
			value = data.getString("1_" + QuoteConstants.summaryFieldNames[QuoteConstants.sharesIndex][keyColumn]);
			if(value != null && value.length() == 0) {
				value = "-";
			}
			tv = (TextView) findViewById(R.id.stockSharedTextView);
			tv.setText(value);
			enableButtons();
			hideProgress();
		} catch(Exception e) { // 項目不存在或者錯誤
			enableButtons();
			hideProgress();
		}
	}

	/**
	 * Shows the symbol, with its exchange suffix removed according to the stockType field,
	 * together with the name, so callers must set stockType first.
	 */
	private void showStockHeader(String number, String name) {

		String numberValue = number;
		numberValue = SymbolSuffixStripper.stripExchangeSuffix(numberValue, stockType);
		TextView tv = (TextView) findViewById(R.id.stockNumberLabel);
		tv.setText(numberValue);
		tv = (TextView) findViewById(R.id.stockNameTextView);
		tv.setText(name);
	}

	/**
	 * OpenBloomberg
	 */
	private void openBloomberg() {

		// Builds the page token: the symbol is uppercased, ".AX" is removed, and ":AU" is
		// appended, with a "/" in front of it for symbols of at most two characters. So "ab.ax"
		// gives "AB/:AU" and "abcd.ax" gives "ABCD:AU".
		String token = this.stockNumber.toUpperCase().replace(".AX", "");
		int size = token.length();
		if(size <= 2) {
			token = token + "/:AU";
		} else {
			token = token + ":AU";
		}
		String url = "https://www.bloomberg.com/quote/" + token;
		openUrl(url, "Bloomberg");
	}

	/**
	 * Open the CNBC quote page in a browser
	 */
	private void openCnbc() {

		// Uses the same trimming, but short symbols get ".-AU" and others get "-AU", so "XY" gives
		// "XY.-AU". This page always opens in a browser, never in the in-app web view.
		String token = this.stockNumber.toUpperCase().replace(".AX", "");
		int size = token.length();
		if(size <= 2) {
			token = token + ".-AU";
		} else {
			token = token + "-AU";
		}
		String url = "https://www.cnbc.com/quotes/?symbol=" + token;
		try {
			Uri uri = Uri.parse(url);
			Intent innerIntent = new Intent();
			innerIntent.setAction(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_BROWSABLE).setData(Uri.fromParts("http", "", null));
			Intent outerIntent = new Intent().setAction(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_BROWSABLE).setData(uri);
			outerIntent.setSelector(innerIntent);
			startActivity(outerIntent);
		} catch (Exception ex) {
		}
	}

	/**
	 * OpenYahoo
	 */
	private void openYahoo() {

		// The symbol appears twice, once in the path and once in the p parameter.
		String url = QuoteConstants.quotePageUrl + stockNumber
				+ "?p=" + stockNumber + "&.tsrc=fin-srch";
		openUrl(url, "Yahoo");
	}

	/**
	 * Tell the user that an update is still running
	 */
	private void showBusyToast() {

		Toast.makeText(SingleStockActivity.this, R.string.msgUpdating, Toast.LENGTH_LONG).show();
	}

	/**
	 * More menu
	 */
	private void showMoreMenu(View v) {

		// The menu items map to the chart and to three external quote pages; every click returns
		// true, even for an item that is not listed.
		PopupMenu popup = new PopupMenu(SingleStockActivity.this, v);
		popup.getMenuInflater().inflate(R.menu.stock_more, popup.getMenu());
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				switch(item.getItemId()) {
					case R.id.moreChart:
						openChart();
						break;
					case R.id.moreYahoo:
						openYahoo();
						break;
					case R.id.moreBloomberg:
						openBloomberg();
						break;
					case R.id.moreCnbc:
						openCnbc();
						break;
				}
				return true;
			}
		});
		popup.show();
	}

	/**
	 * Sets busy, locks the stepping and refresh buttons, and shows an indeterminate spinner;
	 * hideProgress undoes all of it.
	 */
	private void startLoading(String message) {

		busy = true;
		disableButtons();
		ProgressBar progressBar = (ProgressBar) findViewById(R.id.stockProgressBar);
		progressBar.setVisibility(View.VISIBLE);
		progressBar.setIndeterminate(true);

	}

	private void fetchQuote(String firstUrl, String url) {

		// The fetcher gets both URLs and reports through handler, so its results arrive as
		// messages on the main looper.
		quoteFetcher = new QuoteFetcher(handler, firstUrl, QuoteConstants.singleQuoteMode, QuoteConstants.quoteQueryType, url);
		quoteFetcher.start();
	}

	public String getLocalizedString(int id) {
		return getString(id);
	}

	public void openChart() {

		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("stockNumber", stockNumber);
		bundle.putString("stockName", stockName);
		bundle.putString("stockType", stockType);
		bundle.putString("page", "0");
		// The chart receives the last price and the yesterday-end value parsed back from the text
		// views, so it sees whatever showQuote last displayed.
		float strikePrice = NumberParser.parseFloat(((TextView) findViewById(R.id.stockAmountTextView)).getText().toString());
		float yesterdayPrice = NumberParser.parseFloat(((TextView) findViewById(R.id.stockYesterdayEndTextView)).getText().toString());
		bundle.putFloat("tvStrikePrice", strikePrice);
		bundle.putFloat("mYesterdayPrice", yesterdayPrice);
		intent.putExtras(bundle);
		intent.setClass(this, CombineChartActivity.class);
		startActivity(intent);
	}

	@Override
	public void onBackPressed() {
		// While a load runs, back cannot leave the screen, and the toast repeats the updating
		// message.
		if(busy) {
			showBusyToast();
		} else {
			// Back returns QuoteConstants.resultBack as the result code.
			setResult(QuoteConstants.resultBack);
			super.onBackPressed();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settings = new AppPrefs(this);
		settings.getSortOrder();
		settings.load();
		savedValue = String.valueOf(settings.getThemeMode());
		theme = settings.getThemeMode();
		if(theme == QuoteConstants.themeLight) {
			setContentView(R.layout.stock_activity_show);
		} else {
			setContentView(R.layout.stock_activity_show_night);
		}
		// Setup toolbar
		ToolbarHelper.setupToolbar(this, R.id.toolbar);
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// The views are bound before any load, because the header and startLoading use the labels
		// and buttons.
		bindViews();
		// The extras must hold a non-null stockNumber, or trim throws; the trimmed symbol is what
		// findPreviousIndex and findNextIndex compare with the list entries.
		stockNumber = bundle.getString("stockNumber").trim();
		stockName = bundle.getString("stockName");
		stockType = bundle.getString("stockType");
		page = bundle.getString("page");
		// Must exist before loadQuotes below, since fetchQuote passes it to the fetcher.
		handler = new UpdateHandler();
		// The page from the extras chooses which saved list supplies previous and next.
		loadStockList(page);
		showStockHeader(stockNumber, stockName);
		retryCount = 0;
		loadQuotes(stockNumber, stockType);
		// The ad manager exists only when adsEnabled is true, and onPause, onResume and onDestroy
		// check the same flag before using it.
		if(adsEnabled) {
			adManager = new AdManager(this);
			adManager.load();
		}
	}

	@Override
	public void onDestroy() {

		// Marks the screen as gone, so a late failure message ends the load instead of starting
		// another fetch.
		isDestroyed = true;
		if(adsEnabled) {
			adManager.destroy();
		}
		super.onDestroy();
		hideProgress();
	}

	@Override
	public void onPause() {

		if(adsEnabled) {
			adManager.pause();
		}
		super.onPause();
	}

	@Override
	public void onResume() {

		// Cleared again here, so failures after the user returns to the screen retry as normal.
		isDestroyed = false;
		super.onResume();
		if(adsEnabled) {
			adManager.resume();
		}
	}

	/**
	 * Bound to the main looper, so handleMessage can update views directly; the QuoteFetcher
	 * reports its outcome here.
	 */
	public class UpdateHandler extends Handler {

		public UpdateHandler() {
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {

			Bundle data;
			switch(msg.what) {
				// Code 14 only ends the load.
				case 14:
					enableButtons();
					hideProgress();
					break;
				// Codes 3, 5 and 8 take the retry path. While the screen is alive and retryCount
				// is below 9, the same stock is fetched again, so counts 0 through 8 give nine
				// retries, and the tenth failure in a row gives up.
				case 3:
				case 5:
				case 8:
					if(!isDestroyed) {
						if(retryCount < 9) {
							loadQuotes(stockNumber, stockType);
						} else {
							enableButtons();
							hideProgress();
						}
					} else {
						enableButtons();
						hideProgress();
					}
					// The count rises even when no retry was started.
					++retryCount;
					// buttons and progress bar are reset unless a retry was started, which keeps busy set
					if(!busy) {
						enableButtons();
						hideProgress();
					}
					break;
				case 1: // 獲取新的quote數據成功
					data = msg.getData();
					// With enableCache off, the fetched data is not displayed and the load just
					// ends; any other code is ignored.
					if(QuoteConstants.enableCache) {
						showQuote(data);
					} else {
						enableButtons();
						hideProgress();
					}
					break;
			}
		}
	}

}
