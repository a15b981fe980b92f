/*
 * Shows the rate from the stored base currency to each other stored currency and refreshes the
 * rates over the network. Rows are maps keyed tvName ("BASE/CODE"), tvRate and tvCountry, seeded
 * from a saved ';'-separated string. startFetch hands that same list to an ExchangeRateTask, which
 * writes new rates into it; UpdateHandler then refreshes the list view, stamps the time and, on
 * success, saves the rates back. A base picked in xBaseCurrencyActivity comes back through
 * onReady, which rebuilds the rows and query URLs before fetching again.
 */
package com.lorrilix.yourstock.goo.currency;

import stock.StockConstants;
import stock.StockPrefs;
import finance.symbol.ToolbarHelper;
import ads.AdManager;
import currency.CurrencyCodes;
import currency.RateAdapter;
import com.lorrilix.yourstock.goo.R;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class xExchangeRateActivity extends AppCompatActivity implements View.OnClickListener {

	private UpdateHandler updateHandler;
	private ExchangeRateTask rateTask;
	private List rows;
	private RateAdapter rateAdapter;

	private StockPrefs dataStore;

	private String primaryUrl;
	private String secondaryUrl;
	private SimpleDateFormat dateFormat;
	private int theme;
	private boolean adsEnabled = StockConstants.adsEnabled;
	/**
	 * True from showLoading until hideLoadingHint; while it is set, back navigation is refused.
	 */
	private boolean loading = false;
	private boolean destroyed = false;
	private int refreshMode = 0;
	private Button refreshButton;
	private Button currencyButton;
	private TextView updatedText;
	private ListView listView;

	private AdManager adManager;

	/**
	 * Registered as a field initializer so that it exists before the activity starts, as
	 * registerForActivityResult requires.
	 */
	ActivityResultLauncher startActivityLauncher = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(),
			result -> {
				onReady(result);
			}
	);

	private void disableRefreshBtn() {
		refreshButton.setEnabled(false);
		refreshButton.setBackgroundResource(R.drawable.yahoo_button_disabled);
	}

	private void hideLoadingHint() {
		loading = false;

		enableRefreshBtn();
		ProgressBar bar = (ProgressBar) findViewById(R.id.pbLicator);
		bar.setVisibility(View.GONE);
	}

	private void enableRefreshBtn() {
		refreshButton.setEnabled(true);
		refreshButton.setBackgroundResource(R.drawable.yahoo_button);
	}

	/**
	 * Same lookup as in the base picker: the last matching index wins, and an unknown code gives
	 * an empty string.
	 */
	private String countryFor(String code) {

		int country = -1;
		int itemCount = CurrencyCodes.codes.length;

		for (int i = 0; i < itemCount; i++) {
			if (code.equals(CurrencyCodes.codes[i])) {
				country = CurrencyCodes.countryNameIds[i];
			}
		}

		if (country!=-1) {
			return getLabel(country);
		} else {
			return "";
		}
	}

	/**
	 * Returns -1 when the stored base is not in CurrencyCodes.codes. updateBaseButton indexes flags
	 * with the result, so the stored base must be a known code.
	 */
	private int indexOfBase() {
		String baseCurrency = dataStore.getErCurrency();
		int itemCount = CurrencyCodes.codes.length;
		for (int i = 0; i < itemCount; i++) {
			if (baseCurrency.equals(CurrencyCodes.codes[i])) {
				return i;
			} else {
				continue;
			}
		}
		return -1;
	}

	/**
	 * Refills the existing rows list rather than creating a new one, so the adapter already bound
	 * to it shows the result. Saved data looks like USD/EUR-0.92;USD/JPY-150.1, and each stored
	 * code other than the base becomes a row whose rate stays "-" unless a saved pair has the same
	 * name.
	 */
	@SuppressWarnings("unchecked")
	private void buildRatesFromSaved() {
		rows.clear();

		String symbols[] = dataStore.getErItems();
		String baseCurrency = dataStore.getErCurrency();
		int size = symbols.length;
		String rateEnc = dataStore.getErData();
		String rateArray[] = rateEnc.split(";");
		int rateLen = rateArray.length;
		String symbolName;

		try {
			for (int i = 0; i < size; i++) {
				if (!symbols[i].equals(baseCurrency)) {
					Map current = new HashMap();
					String name = baseCurrency + "/" + symbols[i];
					current.put("tvRate", "-");
					current.put("tvName", name);

					for (int j = 0; j < rateLen; j++) {
						// "USD/EUR-0.92" splits into USD/EUR and 0.92; only the text before the
						// first dash is compared.
						String pair[] = rateArray[j].split("-");
						symbolName = pair[0];
						if (name.equals(symbolName)) {

							// A pair saved as "USD/EUR--" splits into a single element, because
							// split drops trailing empty strings, so the row keeps "-".
							if (pair.length > 1) {
								current.put("tvRate", pair[1]);
							}

							break;
						} else {
							continue;
						}
					}

					current.put("tvCountry", countryFor(symbols[i]));
					rows.add(current);
				}
			}
		} catch (Exception e) {
			rows.clear();
		}
	}

	/**
	 * Creates a new rows list and a RateAdapter bound to it. startFetch must run after this call
	 * so the task writes into the list the adapter shows.
	 */
	private void setupList() {

		rows = new ArrayList();
		String symbols[] = dataStore.getErItems();
		String baseCurrency = dataStore.getErCurrency();

		listView = (ListView) findViewById(R.id.listCurrency);

		int size = symbols.length;
		String rateEnc = dataStore.getErData();
		String rateArray[] = rateEnc.split(";");
		int rateLen = rateArray.length;
		String symbolName;

		try {
			for (int i = 0; i < size; i++) {
				if (!symbols[i].equals(baseCurrency)) {
					Map current = new HashMap();
					String name = baseCurrency + "/" + symbols[i];
					current.put("tvName", name);
					current.put("tvRate", "-");

					for (int j = 0; j < rateLen; j++) {
						String pair[] = rateArray[j].split("-");
						symbolName = pair[0];
						if (name.equals(symbolName)) {
							if (pair.length > 1) {
								current.put("tvRate", pair[1]);
							}
							break;
						} else {
							continue;
						}
					}

					current.put("tvCountry", countryFor(symbols[i]));
					rows.add(current);
				}
			}
		} catch (Exception e) {
			rows.clear();
		}

		rateAdapter = new RateAdapter(this, rows,
				R.layout.rate_list_item, new String[] {
						"tvName", "tvRate" },
				new int[] { R.id.tvName, R.id.tvRate }, "1000", theme, 4);

		listView.setAdapter(rateAdapter);
	}

	/**
	 * Only RESULT_OK carries the picked position; any other result, such as backing out of the
	 * picker, changes nothing. The base is saved first because the button, the rows and the URLs
	 * all read it. setupList then replaces rows before buildRatesFromSaved refills them and
	 * startFetch passes them on.
	 */
	private void onReady(ActivityResult resultCode) {
		if (resultCode.getResultCode() == RESULT_OK) {
			Intent result = resultCode.getData();
			int position = result.getIntExtra("position", 0);
			String curlist[] = dataStore.getErItems();
			String currency = curlist[position];
			String url;

			dataStore.setErCurrency(currency);
			updateBaseButton();
			setupList();
			buildRatesFromSaved();
			buildQueryUrls();

			url = primaryUrl;

			startFetch(url);

		}
	}

	private void updateBaseButton() {
		int index = indexOfBase();

		currencyButton.setBackgroundResource(CurrencyCodes.flagIds[index]);
	}

	private void startFetch(String url) {
		showLoading(getLabel(R.string.er_updating),getLabel(R.string.er_tips));

		// The task writes rates straight into rows, and the handler then only needs
		// notifyDataSetChanged. A task still running for earlier rows reports nothing.
		if (rateTask != null) {
			rateTask.cancel(false);
		}
		rateTask = new ExchangeRateTask(rows, this, updateHandler);
		rateTask.execute(new String[] { url, secondaryUrl });
	}

	/**
	 * Joins the rows as name-rate pairs separated by ';' with no trailing separator, for example
	 * USD/EUR-0.92;USD/JPY-150.1, which is the form buildRatesFromSaved and setupList parse.
	 */
	private void saveRates() {
		String encodeStr = "";

		int size = rows.size();
		Map current;
		String symbolName;
		String price;

		for (int i = 0; i < size; i++) {
			current = (Map) rows.get(i);
			symbolName = (String) current.get("tvName");
			price = (String) current.get("tvRate");
			if (i < size - 1) {
				encodeStr = encodeStr + symbolName + "-" + price + ";";
			} else {
				encodeStr = encodeStr + symbolName + "-" + price;
			}
		}

		dataStore.setErData(encodeStr);
	}

	private void saveUpdateTime(String timeStr) {
		dataStore.setErDateTime(timeStr);
	}

	/**
	 * Every stored item becomes BASE+CODE=X in a comma-separated list, the base itself included;
	 * base USD with items USD,EUR gives USDUSD=X,USDEUR=X. The two URLs differ only in their
	 * prefix.
	 */
	private void buildQueryUrls() {
		String quoteStr = "";
		primaryUrl = "";
		String symbols[] = dataStore.getErItems();
		String baseCurrency = dataStore.getErCurrency();
		int len = symbols.length;

		for (int i = 0; i < len; i++) {
			if (i == 0) {
				quoteStr = quoteStr + baseCurrency + symbols[i] + "=X";
			} else {
				quoteStr = quoteStr + "," + baseCurrency + symbols[i] + "=X";
			}
		}
		primaryUrl = StockConstants.quoteUrlV7 + quoteStr;
		secondaryUrl = StockConstants.quoteUrlV6 + quoteStr;
	}

	private void showErrorToast() {
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this, R.string.er_error, 1).show();
	}

	private void showLoading(String title, String label) {
		loading = true;
		disableRefreshBtn();
		ProgressBar bar = (ProgressBar) findViewById(R.id.pbLicator);
		bar.setVisibility(View.VISIBLE);
		bar.setIndeterminate(true);
	}

	private void openPicker() {
		Intent intent = new Intent();
		intent.setClass(this, xBaseCurrencyActivity.class);
		startActivityLauncher.launch(intent);
	}

	public String getLabel(int resId) {
		return getString(resId);
	}

	/**
	 * Must run after setupList, because the dark branch sets the divider on listView.
	 */
	public void applyTheme(int theme) {

		LinearLayout header = (LinearLayout) findViewById(R.id.layout_currencyHeader);
		LinearLayout exRate = (LinearLayout) findViewById(R.id.layout_erMain);
		LinearLayout eContainer = (LinearLayout) findViewById(R.id.layout_erContainer);
		TextView titleText = (TextView) findViewById(R.id.tvErTitle);


		// Only the dark branch sets the list divider. The light theme keeps the layout's default.
		if (theme == StockConstants.themeLight) {
			header.setBackgroundColor(Color.WHITE);
			exRate.setBackgroundResource(R.color.er_background);
			eContainer.setBackgroundResource(R.color.er_container_bg);
			titleText.setTextColor(Color.WHITE);
		} else {
			header.setBackgroundColor(Color.BLACK);
			exRate.setBackgroundResource(R.color.er_background_dark);
			eContainer.setBackgroundResource(R.color.er_container_bg_dark);
			titleText.setTextColor(Color.WHITE);
			listView.setDivider(new ColorDrawable(Color.parseColor("#FFC8C7CE")));
			listView.setDividerHeight(2);
		}
	}

	/**
	 * While a fetch is running, back shows an error toast and stays on the screen; otherwise
	 * resultBack is set as the result before closing.
	 */
	public void onBackPressed() {
		if (loading) {
			showErrorToast();
		} else {
			setResult(StockConstants.resultBack);
			super.onBackPressed();
		}
	}

	public void onClick(View view) {
		int id = view.getId();
		String url = "";

		if (id == R.id.btnUpdate) {
			refreshMode = 0;
			url = primaryUrl;
			startFetch(url);
		} else {
			if (id == R.id.btnCurrencies) {
				openPicker();
			}
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.er_main_layout);

		ToolbarHelper.setupToolbar(this, R.id.layout_currencyHeader);

		dataStore = new StockPrefs(this);
		theme = dataStore.getDefaultMode();
		refreshButton = (Button) findViewById(R.id.btnUpdate);
		refreshButton.setOnClickListener(this);

		currencyButton = (Button) findViewById(R.id.btnCurrencies);
		currencyButton.setOnClickListener(this);

		updatedText = (TextView) findViewById(R.id.tvUpdateTime);
		updatedText.setText(dataStore.getErDateTime());

		updateHandler = new UpdateHandler();
		dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");

		// Order matters here: dataStore must exist before updateBaseButton, setupList must create
		// rows and listView before buildRatesFromSaved and applyTheme use them, and buildQueryUrls
		// must set primaryUrl before the first fetch.
		updateBaseButton();
		setupList();
		buildRatesFromSaved();
		applyTheme(theme);


		refreshMode = 0;
		buildQueryUrls();


		String url = primaryUrl;
		startFetch(url);

		if (adsEnabled) {
			adManager = new AdManager( this);
			adManager.load();
		}

	}

	/**
	 * cancel(false) lets a running download finish but stops onPostExecute, so no message reaches
	 * the handler once the activity is gone.
	 */
	public void onDestroy() {
		destroyed = true;
		rateTask.cancel(false);

		if (adsEnabled && adManager!=null) {
			adManager.destroy();
		}

		super.onDestroy();
		hideLoadingHint();
	}

	public void onPause() {
		if (adsEnabled && adManager!=null) {
			adManager.pause();
		}

		super.onPause();

	}

	public void onResume() {
		destroyed = false;
		super.onResume();

		if (adsEnabled && adManager!=null) {
			adManager.resume();
		}

	}

	/**
	 * Bound to the main looper so that handleMessage can touch views. what 1 is success: a white
	 * timestamp, a refreshed list and saved rates. what 2 is failure: a red timestamp and a
	 * refreshed list, but no saved rates.
	 */
	public class UpdateHandler extends Handler {

		public UpdateHandler() {
			super(Looper.getMainLooper());
		}

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				updatedText.setTextColor(Color.WHITE);

				String dateStr = dateFormat.format(new Date());

				saveUpdateTime(dateStr);
				updatedText.setText(dateStr);
				rateAdapter.notifyDataSetChanged();
				saveRates();
				hideLoadingHint();


				break;

			case 2:

				updatedText.setTextColor(Color.RED);

				String timeStr = dateFormat.format(new Date());

				// The failure time is saved as the update time too, so the stored time marks the
				// last attempt rather than the last success.
				saveUpdateTime(timeStr);
				updatedText.setText(timeStr);
				rateAdapter.notifyDataSetChanged();
				hideLoadingHint();
				break;
			}
		}
	}

}
