/*
 * Shows the rate from the base currency to every other saved currency and refreshes the rates from
 * the network. Rows are rebuilt from AppPrefs: each non-base code becomes a map with the name
 * "BASE/CODE", its cached rate or "-", and a country name. buildSymbols joins the codes into a
 * query, and fetchRates hands the row list, the activity and RateHandler to an ExchangeRateReader.
 * The handler stamps the update time and refreshes the list. Code 1 also saves the rates, while
 * code 2 shows the time in red and leaves the cache alone. The loading flag, set by showLoading
 * and cleared by finishLoading, blocks Back and the refresh button.
 */
package com.lorrilix.yourstock.currency;

import ads.AdManager;
import currency.CurrencyCodes;
import currency.RateAdapter;
import finance.symbol.AppPrefs;
import finance.symbol.QuoteConstants;
import finance.symbol.ToolbarHelper;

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

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult;
import androidx.appcompat.app.AppCompatActivity;

import com.lorrilix.yourstock.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ExchangeRateActivity extends AppCompatActivity
		implements View.OnClickListener {
	private AppPrefs prefs;
	private RateAdapter adapter;
	private List items;
	private int theme;
	private ListView listView;
	private Button refreshButton;
	private Button pickerButton;
	private TextView updatedText;
	private SimpleDateFormat dateFormat;
	private boolean loading = false;
	private boolean destroyed = false;
	private String ratesUrl;
	private String symbolsQuery;
	private String historyUrl;
	private int requestMode = 0;
	private AdManager adHelper;
	private ExchangeRateReader fetchTask;
	private boolean adEnabled = QuoteConstants.adsEnabled;
	private RateHandler rateHandler;

	/**
	 * Bound to the main looper, so the view updates in handleMessage run on the UI thread whatever
	 * thread sends the message.
	 */
	public class RateHandler extends Handler {
		public RateHandler() {
			super(Looper.getMainLooper());
		}
		
		@Override
		public void handleMessage(Message message) {
			switch(message.what) {
			// The reader was given the same items list the adapter shows, so notifying the adapter
			// redraws whatever rates are now in those maps. Only this code persists them through
			// saveRates.
			case 1:
				updatedText.setTextColor(Color.WHITE);
				String now = dateFormat.format(new Date());
				saveLastUpdated(now);
				updatedText.setText(now);
				adapter.notifyDataSetChanged();
				saveRates();
				finishLoading();
				break;
			// The time is still saved and shown, but in red, and the cached rates string keeps its
			// earlier contents.
			case 2:
				updatedText.setTextColor(Color.RED);
				now = dateFormat.format(new Date());
				saveLastUpdated(now);
				updatedText.setText(now);
				adapter.notifyDataSetChanged();
				finishLoading();
				break;
			}
		}
	}

	private void disableRefresh() {
		refreshButton.setEnabled(false);
		refreshButton.setBackgroundResource(R.drawable.cmd_disabled);
	}
	
	private void finishLoading() {
		loading = false;
		enableRefresh();

		ProgressBar progressBar = findViewById(R.id.ratingBar);
		progressBar.setVisibility(View.GONE);
	}

	private void enableRefresh() {
		refreshButton.setEnabled(true);
		refreshButton.setBackgroundResource(R.drawable.cmd_background);
	}

	/**
	 * Uses the same lookup as the picker: a duplicated code takes its last match, and an unknown
	 * code gives an empty string.
	 */
	private String getCountryName(String code) {
		String name = "";
		int nameId = -1;
		int length = CurrencyCodes.codes.length;

		for(int i = 0 ; i < length; i++) {
			if(code.equals(CurrencyCodes.codes[i])) {
				nameId = CurrencyCodes.countryNameIds[i];
			}
		}

		if(nameId != -1) {
			name = getLabel(nameId);
		}

		return name;
	}

	/**
	 * Stops at the first match and returns -1 when the base isn't listed. updateBaseIcon indexes
	 * flagIds with the result, so the base must be a code in CurrencyCodes.codes.
	 */
	private int findBaseIndex() {
		int index = -1;
		String baseCode = prefs.getBaseCurrency();

		for(int i = 0 , j = CurrencyCodes.codes.length; i < j; i++) {
			if(baseCode.equals(CurrencyCodes.codes[i])) {
				index = i;
				break;
			}
		}

		return index;
	}

	/**
	 * Rebuilds the rows in place in the existing list, so an adapter or reader already holding
	 * items sees the new rows. The cache holds ';'-separated "BASE/CODE-rate" entries, and
	 * splitting with a limit of 2 keeps any later '-' inside the rate. Example: with base USD and
	 * cache "USD/EUR-0.92;USD/JPY-151.3", the EUR row gets 0.92, and a code missing from the cache
	 * shows "-".
	 */
	private void refreshRates() {
		items.clear();
		Map map;
		String text;
		String[] values;

		String[] codes = prefs.getCurrencyCodes();
		String baseCode = prefs.getBaseCurrency();
		
		String currentCode;
		int length = codes.length;
		String rates = prefs.getRates();
		String[] parts = rates.split(";");
		int rateLength = parts.length;

		try {
			for(int i = 0 ; i < length; i++) {
				currentCode = codes[i];
				if(currentCode.equals(baseCode)) {
					continue;
				}

				map = new HashMap();
				text = baseCode + "/" + currentCode;
				map.put("tvRate" , "-");
				map.put("tvName" , text);
				for(int j = 0; j < rateLength; j++) {
					values = parts[j].split("-", 2);
					if(text.equals(values[0])) {
						if(values.length > 1) {
							map.put("tvRate" , values[1]);
						}

						break;
					}
				}

				map.put("tvCountry" , getCountryName(codes[i]));
				items.add(map);
			}
		}
		catch(Exception error) {
			items.clear();
		}
	}

	/**
	 * Builds the same rows as refreshRates, but into a new list, then creates and attaches the
	 * RateAdapter. It must run before refreshRates, applyTheme and fetchRates, which use items,
	 * adapter or listView.
	 */
	private void setupList() {
		items = new ArrayList();
		Map map;

		String[] codes = prefs.getCurrencyCodes();
		String baseCode = prefs.getBaseCurrency();
		listView = (ListView) findViewById(R.id.lv_simple);
		String currentCode, text;
		int length = codes.length;
		String rates = prefs.getRates();
		String[] parts = rates.split(";");
		String[] values;
		int rateLength = parts.length;
		
		try {
			for(int i = 0; i < length; i++) {
				currentCode = codes[i];
				if(currentCode.equals(baseCode)) {
					continue;
				}

				map = new HashMap();
				text = baseCode + "/" + currentCode;
				map.put("tvName", text);
				map.put("tvRate" , "-");
				for(int j = 0; j < rateLength; j++) {
					values = parts[j].split("-", 2);

					if(text.equals(values[0])) {
						if(values.length > 1) {
							map.put("tvRate" , values[1]);
						}

						break;
					}
				}

				map.put("tvCountry", getCountryName(codes[i]));
				items.add(map);
			}
		}
		catch(Exception error) {
			items.clear();
		}

		adapter = new RateAdapter(this,
				items,
				R.layout.list_forex_item,
				new String[] {"tvName", "tvRate"},
				new int[] {R.id.tvCurrency, R.id.tvRate},
				"1000",
				theme,
				4);

		listView.setAdapter(adapter);
	}

    /**
     * Registered in a field initializer, so it exists before the activity starts, as
     * registerForActivityResult requires.
     */
    ActivityResultLauncher<Intent> launcher =
		registerForActivityResult(new StartActivityForResult() ,
			result -> {
				if(result.getResultCode() == RESULT_OK) {
					// get intent back from BaseCurrencyActivity
					Intent intent = result.getData();
					// A missing extra gives position 0, the first saved code.
					int position = intent.getIntExtra("position", 0);

					String[] codes = prefs.getCurrencyCodes();
					prefs.setBaseCurrency(codes[position]);

					// update the ui
					updateBaseIcon();
					setupList();
					refreshRates();

					// update the rates
					buildSymbols();
					fetchRates(ratesUrl);
				}
			}
		);

	private void updateBaseIcon() {
		int index = findBaseIndex();
		pickerButton.setBackgroundResource(CurrencyCodes.flagIds[index]);
	}

	private void fetchRates(String url) {
		// loading is set and refresh disabled before the task starts, so another fetch can't be
		// started until finishLoading runs.
		showLoading(getLabel(R.string.titleExchangeRate) , getLabel(R.string.loadingMessage));

		// The task is given symbolsQuery, so buildSymbols must have run first. A task still running
		// for earlier rows reports nothing.
		if(fetchTask != null) {
			fetchTask.cancel(false);
		}
		fetchTask = new ExchangeRateReader(items , this , rateHandler);
		fetchTask.execute(new String[] {symbolsQuery});
	}

	/**
	 * Writes the rows back as "BASE/CODE-rate" entries joined by ';' with no trailing separator,
	 * the format refreshRates parses. Example: rows USD/EUR 0.92 and USD/JPY "-" give
	 * "USD/EUR-0.92;USD/JPY--", and reading that back splits the second entry into the rate "-".
	 * An empty list saves "".
	 */
	private void saveRates() {
		int size = items.size();
		Map map;
		String rates = "";
		String rate, code;

		for(int i = 0; i < size; i++) {
			map = (Map)items.get(i);
			code = (String)map.get("tvName");
			rate = (String)map.get("tvRate");
			if(i < size - 1) {
				rates += code + "-" + rate + ";";
			}
			else {
				rates += code + "-" + rate;
			}
		}

		prefs.saveRates(rates);
	}
	
	private void saveLastUpdated(String timeStamp) {
		prefs.saveLastUpdated(timeStamp);
	}
	
	/**
	 * The base itself is included: with base USD and codes USD and EUR, the query is
	 * "USDUSD=X,USDEUR=X". ratesUrl and historyUrl append the same list to the QuoteConstants
	 * templates.
	 */
	private void buildSymbols() {
		String quoteSymbols = "";
		ratesUrl = "";

		String[] codes = prefs.getCurrencyCodes();
		String baseCode = prefs.getBaseCurrency();
		int length = codes.length;

		for(int i = 0 ; i < length; i++) {
			if(i == 0) {
				quoteSymbols += baseCode + codes[i] + "=X";
			}
			else {
				quoteSymbols += "," + baseCode + codes[i] + "=X";
			}
		}

		symbolsQuery = quoteSymbols;
		ratesUrl = QuoteConstants.quoteUrlV7Template + quoteSymbols;
		historyUrl = QuoteConstants.quoteUrlV6Template + quoteSymbols;
	}

	public String getLabel(int id) {
		return getString(id);
	}
	
	@Override
	public void onBackPressed() {
		// Back is refused while a fetch is running. Otherwise resultBack is returned as the
		// result code.
		if(loading) {
			showBusyToast();
			return;
		}

		setResult(QuoteConstants.resultBack);
		super.onBackPressed();
	}

	private void showBusyToast() {
		Toast.makeText(this, R.string.loadingMessage, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Shows the indeterminate bar and locks refresh; finishLoading undoes all of this. The title
	 * and message arguments are not used here.
	 */
	private void showLoading(String title, String message) {
		loading = true;
		disableRefresh();
		ProgressBar progressBar = findViewById(R.id.ratingBar);
		progressBar.setVisibility(View.VISIBLE);
		progressBar.setIndeterminate(true);
	}

	private void openCurrencyPicker() {
		Intent intent = new Intent();
		intent.setClass(this, BaseCurrencyActivity.class);
		launcher.launch(intent);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		
		// Refresh rebuilds no symbols; it reuses the symbolsQuery left by the last buildSymbols.
		if(id == R.id.btnRefresh) {
			requestMode = 0;
			fetchRates(ratesUrl);
		}
		else if(id == R.id.btnPicker) {
			openCurrencyPicker();
		}
	}

	/**
	 * Only themeLight gets the light colours. listView must already be set, which onCreate ensures
	 * by calling setupList first.
	 */
	public void applyTheme(int theme) {
		LinearLayout mainLayout = findViewById(R.id.main_layout);
		LinearLayout titleLayout = findViewById(R.id.title_layout);
		LinearLayout cmdLayout = findViewById(R.id.cmd_layout);
		TextView textTitle = findViewById(R.id.title);

		int dividerSize = getResources().getDimensionPixelSize(R.dimen.list_divider_size);

		if(theme == QuoteConstants.themeLight) {
			mainLayout.setBackgroundColor(Color.WHITE);
			titleLayout.setBackgroundColor(0xFF1E90FF);
			cmdLayout.setBackgroundResource(R.color.cmd_background16);

			textTitle.setTextColor(Color.WHITE);

			listView.setDivider(new ColorDrawable(Color.parseColor("#FFCC00")));
			listView.setDividerHeight(dividerSize);
		}
		else {
			mainLayout.setBackgroundColor(Color.BLACK);
			titleLayout.setBackgroundResource(R.color.title_bkg);
			cmdLayout.setBackgroundResource(R.color.cmd_background15);
			textTitle.setTextColor(Color.WHITE);
			listView.setDivider(new ColorDrawable(Color.parseColor("#FFC8C7CE")));
			listView.setDividerHeight(dividerSize);
		}
	}

	/**
	 * Order matters here. rateHandler and dateFormat must exist before any fetch can report back.
	 * updateBaseIcon needs pickerButton. setupList must come before refreshRates and applyTheme,
	 * and buildSymbols before fetchRates.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceBundle) {
		super.onCreate(savedInstanceBundle);

		setContentView(R.layout.currency);
		ToolbarHelper.setupToolbar(this, R.id.main_layout);

		prefs = new AppPrefs(this);
		theme = prefs.getThemeMode();

		refreshButton = (Button)findViewById(R.id.btnRefresh);
		refreshButton.setOnClickListener(this);
		pickerButton = (Button)findViewById(R.id.btnPicker);
		pickerButton.setOnClickListener(this);
		updatedText = (TextView)findViewById(R.id.tvUpdated);
		updatedText.setText(prefs.getLastUpdated());

		rateHandler = new RateHandler();
		dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		updateBaseIcon();
		setupList();
		refreshRates();
		applyTheme(theme);

		requestMode = 0;
		buildSymbols();
		fetchRates(ratesUrl);

		if(adEnabled) {
			adHelper = new AdManager(this);
			adHelper.load();
		}
    }
	
	@Override
    public void onDestroy() {
		// Cancels the running reader, and after super.onDestroy resets the loading flag, the
		// refresh button and the progress bar.
		destroyed = true;
		fetchTask.cancel(false);
		if(adEnabled && adHelper != null) {
			adHelper.destroy();
		}

		super.onDestroy();
		finishLoading();
	}

	@Override
	public void onPause() {
		if(adEnabled && adHelper != null) {
			adHelper.pause();
		}
		
		super.onPause();
	}

	@Override
	public void onResume() {
		destroyed = false;
		super.onResume();
		
		if(adEnabled && adHelper != null) {
			adHelper.resume();
		}
	}
}
