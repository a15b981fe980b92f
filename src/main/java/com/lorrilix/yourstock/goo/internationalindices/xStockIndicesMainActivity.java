/*
 * Shows a list of stock indices whose rows come from a stored record string, then refreshes their
 * prices in the background. Each record is "id;exchange;ticker;name;price;change;percent;time" and
 * records are joined by "@@". onCreate builds rows with initStockList and calls refreshQuotes,
 * which reloads the rows, marks them pending and starts a PriceUpdateTask that reports back
 * through MainHandler. A success message goes to applyQuotes, which copies prices into the rows,
 * saves them back through StockPrefs and ends the update. Failure messages trigger limited
 * retries. The rows list, the busy and refreshing flags and the retry counter are shared across
 * these steps.
 */
package com.lorrilix.yourstock.goo.internationalindices;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.lorrilix.yourstock.goo.R;
import com.lorrilix.yourstock.goo.webview.xWebViewActivity;
import finance.symbol.ToolbarHelper;
import finance.web.PriceUpdateTask;
import stock.StockConstants;
import stock.StockPrefs;
import ads.AdManager;
import app.stock.adapter.StockPriceAdapter;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Also handles its own refresh button clicks. It keeps the row maps in stockItems and mutates them
 * in place, so every change must be followed by notifyDataSetChanged on the adapter.
 */
public class xStockIndicesMainActivity extends AppCompatActivity implements View.OnClickListener {
	// Default index list used when nothing has been stored yet
	private static final String DEFAULT_INDICES = "/m/074gww;INDEXASX;XAO;Australia All Ordinaries;-;-;-;-@@/m/0ddht5n;NZE;NZ50G;NZX 50 Index;-;-;-;-@@/m/0cqyw;INDEXDJX;.DJI;Dow Jones Industrial Average;-;-;-;-@@/m/02853rl;INDEXNASDAQ;.IXIC;Nasdaq Composite;-;-;-;-@@/m/016yss;INDEXSP;.INX;S&P 500 Index;-;-;-;-@@/m/0637tx;INDEXNASDAQ;SOX;PHLX Semiconductor Sector;-;-;-;-@@/m/04zvfw;INDEXRUSSELL;RUT;Russell 2000 Index;-;-;-;-@@/m/02hl6w;INDEXFTSE;UKX;UK FTSE 100 Index;-;-;-;-@@/m/0877z;INDEXDB;DAX;Germany DAX;-;-;-;-@@/m/016j14;INDEXEURO;PX1;France CAC 40;-;-;-;-@@/g/11j48zf1ts;TPE;TAIEX;Taiwan Weighted Stock Index;-;-;-;-@@/m/0b18t;INDEXNIKKEI;NI225;Japan Nikkei 225;-;-;-;-@@/m/04xk2h;SHA;000001;China SSE Composite Index;-;-;-;-@@/m/064nx5v;SHE;399001;China SZSE Component Index;-;-;-;-@@/m/01nj9h;INDEXHANGSENG;HSI;HK Hang Seng Index;-;-;-;-@@/g/120l2szm;IDX;JII;Jakarta Islamic Index;-;-;-;-@@/m/0602km;INDEXTSI;OSPTX;S&P/TSX Composite Index;-;-;-;-@@/m/04xjcr;INDEXBVMF;IBOV;Brazil IBOVESPA;-;-;-;-@@";

	/**
	 * Created in onCreate before the first refreshQuotes call, because fetchQuotes hands it to the
	 * background task.
	 */
	private MainHandler handler;
	
	private StockPriceAdapter adapter;
	/**
	 * Holds one HashMap<String,String> per row, keyed by view names such as tvStockId. The adapter
	 * holds the same list object, so rows are edited rather than the list being replaced.
	 */
	private List stockItems;

	private AdManager adManager;
	private boolean adsEnabled = StockConstants.adsEnabled;

	private Button refreshButton;
	private StockPrefs stockStorage;
	private ListView stockListView;
	
	private int theme;

	/**
	 * Set by beginUpdate and cleared by finishUpdate.
	 */
	private boolean refreshing = false;
	private boolean wasLoaded = false;
	private boolean pendingRefresh = false;
	/**
	 * Set by showProgress and cleared by hideProgress; while true, onBackPressed shows a toast
	 * instead of leaving.
	 */
	private boolean busy = false;
	/**
	 * Counts failure messages from the quote task; reset to 0 before each user or startup refresh.
	 */
	private int retryCount = 0;
	/**
	 * Set in onDestroy so the handler stops retrying once the activity is gone.
	 */
	private boolean destroyed = false;

    /**
     * Scans the keys "0_id", "1_id" and so on up to StockSize-1 for the given id and returns the
     * first matching position, or 100 when none matches. For example, with StockSize 3 and the id
     * stored under "1_id", it returns 1. A bundle without StockSize reads as 0, so the loop does
     * not run and the result is 100.
     */
    private int findStockIndex(Bundle quoteBundle, String stockId) {
		int searchIndex = 0;
		int quoteIndex = 100;
		int totalQuotes = quoteBundle.getInt("StockSize");
		while (searchIndex < totalQuotes) {
			String indexKey = searchIndex + "_";
			if (stockId.equals(quoteBundle.getString(indexKey + "id"))) {
				quoteIndex = searchIndex;
				break;
			}
			searchIndex++;
		}
		return quoteIndex;
	}

	private void enableRefreshButton()  {
		refreshButton.setEnabled(true);
		refreshButton.setBackgroundResource(R.drawable.bt_selector);
	}

	private void disableRefreshButton() {
		refreshButton.setEnabled(false);
		refreshButton.setBackgroundResource(R.drawable.sl_disable);
	}

	/**
	 * Clearing busy here lets back navigation work again after an update ends or fails.
	 */
	private void hideProgress() {
		busy = false;
		enableRefreshButton();
		ProgressBar loadingSpinner = (ProgressBar) findViewById(R.id.pb_loading);
		loadingSpinner.setVisibility(View.GONE);
	}

	/**
	 * Re-reads the stored records and overwrites existing row maps in place, appending maps only
	 * past the current end and stopping at pageSize. Rows left over are then dropped. For example,
	 * if 5 rows exist and 3 records come back, rows 0–2 are rewritten and rows 3 and 4 are
	 * removed.
	 */
	private void refreshStockList() {
		int quoteCount = 0;
		String defaultIndices = DEFAULT_INDICES;
		if (stockStorage.countIndexEntries(defaultIndices) > 0) {
			for (String singleQuote : stockStorage.resolveStockIndex(defaultIndices).split("@@")) {
				if (quoteCount >= StockConstants.pageSize) break;
				// Parse quote data
				String[] fields = singleQuote.split(";");
				String stockId = fields[0];
				String exchange = fields[1];
				String ticker = fields[2];
				String name = fields[3];
				String price = fields[4];
				String change = fields[5];
				String changePercent = fields[6];
				String saleTime = fields[7];
				// update the entry at this position if it exists,
				// else append a new one.
				if ("".equals(price)) price = "-";
				// Empty fields become "-" so every row shows a placeholder rather than a blank.
				if ("".equals(change)) change = "-";
				if ("".equals(changePercent)) changePercent = "-";
				if ("".equals(saleTime)) saleTime = "-";
				// "1" marks the row as pending, because a quote fetch follows this reload in
				// refreshQuotes.
				String uiChange = "1";
				if (quoteCount < stockItems.size()) {
					Map<String, String> quoteEntry = (Map<String, String>) stockItems.get(quoteCount);
					quoteEntry.put("tvStockId", stockId);
					quoteEntry.put("tvStockType", exchange);
					quoteEntry.put("tvStockNumber", ticker);
					quoteEntry.put("tvStockName", name);
					quoteEntry.put("tvTime", saleTime);
					quoteEntry.put("tvStrikePrice", price);
					quoteEntry.put("tvChange", change);
					quoteEntry.put("uiChange", uiChange);
					quoteEntry.put("tvChangePercent", changePercent);
				} else {
					Map<String, String> quoteEntry = new HashMap<String, String>();
					quoteEntry.put("tvStockId", stockId);
					quoteEntry.put("tvStockType", exchange);
					quoteEntry.put("tvStockNumber", ticker);
					quoteEntry.put("tvStockName", name);
					quoteEntry.put("tvTime", saleTime);
					quoteEntry.put("tvStrikePrice", price);
					quoteEntry.put("tvChange", change);
					quoteEntry.put("uiChange", uiChange);
					quoteEntry.put("tvChangePercent", changePercent);
					stockItems.add(quoteEntry);
				}
				quoteCount++;
			}
		}
		// remove rest of the items
        int removeIndex = quoteCount;
		// Removing at a fixed index shifts the next row into that slot, so the loop keeps removing
		// until the size equals quoteCount.
		while (removeIndex < stockItems.size() && stockItems.get(removeIndex) != null) {
	        stockItems.remove(removeIndex);
		}
		adapter.notifyDataSetChanged();
	}
	
	/**
	 * Begin update of the data. This marks every row as updating and
	 * disables the refresh button.
	 */
	private void beginUpdate() {
		refreshing = true;		
		disableRefreshButton();
        int quoteIndex = 0;
		// Only the first pageSize rows are marked, matching the cap used when rows are built.
		while(quoteIndex < StockConstants.pageSize && quoteIndex < stockItems.size()) {
			Map<String, String> quoteEntry = (Map<String, String>) stockItems.get(quoteIndex);
			quoteEntry.put("uiChange", "1");
            quoteIndex++;
		}
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}
	
	@Override
	public void onBackPressed() {
        // Leaving is blocked while a fetch is showing progress, so the update can finish and save.
        if (busy) {
        	showBusyToast();
        	return;
        }
		// Reports the back result code to the activity that started this one.
		setResult(StockConstants.resultBack);
		super.onBackPressed();
	}
	
	private void showBusyToast() {
		Toast.makeText(this, R.string.dialog_update_message, Toast.LENGTH_LONG).show();
		return;	
	}
	
	/**
	 * Sets fixed white and gradient resources on the top bar; the passed theme value does not
	 * change the colours chosen here.
	 */
	public void applyTheme(int theme) {
		LinearLayout topBarSlice = (LinearLayout) findViewById(R.id.ll_top_bar_frame);
		LinearLayout swatchLeft = (LinearLayout) findViewById(R.id.ll_top_bar_gradiant_left);
		LinearLayout swatchRight = (LinearLayout) findViewById(R.id.ll_top_bar_gradiant_right);
		TextView headerText = (TextView) findViewById(R.id.tv_bar_title);

		topBarSlice.setBackgroundColor(Color.WHITE);
		swatchLeft.setBackgroundResource(R.color.top_bar_gradient_left);
		swatchRight.setBackgroundResource(R.color.top_bar_gradient_right);
		headerText.setTextColor(Color.WHITE);
	}

	/**
	 * For each row, finds that row's id among the fetched quotes and copies in the time, price,
	 * percent change and change. Rows with no match keep their values. Field keys are the row's
	 * bundle position plus a name from basicFieldNames at keyColumn; for example, a match at
	 * position 2 reads "2_" followed by that name. Saving and finishing run even if the loop
	 * throws.
	 */
	private void applyQuotes(Bundle quoteData) {
		try {
			int chgIndex = 0;
			int keyColumn = StockConstants.keyColumn;
			NumberFormat usFormat = NumberFormat.getInstance();
			usFormat.setMinimumFractionDigits(2);
			int bucketCount = stockItems.size();
			for (; chgIndex < bucketCount; chgIndex++) {
				Map<String, String> quoteEntry = (Map<String, String>) stockItems.get(chgIndex);
				String tickerSymbol = (String) quoteEntry.get("tvStockId");
				int quoteIndex = findStockIndex(quoteData, tickerSymbol);
				// 100 is the not-found result from findStockIndex.
				if (quoteIndex == 100) continue;
                String entryPrefix = quoteIndex + "_";
				// update this quote
                String uiChange = "2";
				// update values
				quoteEntry.put("uiChange", uiChange);
				// If a key is absent, getString returns null and the equals call throws. The catch
				// below then ends the loop and leaves later rows untouched.
				String fieldValue = quoteData.getString(entryPrefix + StockConstants.basicFieldNames[StockConstants.timeFieldRow][keyColumn]);	// sale time
				if (fieldValue.equals(""))
					quoteEntry.put("tvTime", "-");							
				else 
					quoteEntry.put("tvTime", quoteData.getString(entryPrefix + StockConstants.basicFieldNames[StockConstants.timeFieldRow][keyColumn]));
				fieldValue = quoteData.getString(entryPrefix + StockConstants.basicFieldNames[StockConstants.priceFieldRow][keyColumn]);	// last
				if (fieldValue.equals(""))  
					quoteEntry.put("tvStrikePrice", "-");
				else
					quoteEntry.put("tvStrikePrice", quoteData.getString(entryPrefix + StockConstants.basicFieldNames[StockConstants.priceFieldRow][keyColumn]));
				fieldValue = quoteData.getString(entryPrefix + StockConstants.basicFieldNames[StockConstants.percentFieldRow][keyColumn]);	// percent change
				if (fieldValue.equals("")) 
					quoteEntry.put("tvChangePercent", "-");
				else
					quoteEntry.put("tvChangePercent", quoteData.getString(entryPrefix + StockConstants.basicFieldNames[StockConstants.percentFieldRow][keyColumn]));
				fieldValue = quoteData.getString(entryPrefix + StockConstants.basicFieldNames[StockConstants.changeFieldRow][keyColumn]);	// change
				if (fieldValue.equals("")) 
					quoteEntry.put("tvChange", "-");
				else
					quoteEntry.put("tvChange", quoteData.getString(entryPrefix + StockConstants.basicFieldNames[StockConstants.changeFieldRow][keyColumn]));
			}			
			if (adapter != null)
				adapter.notifyDataSetChanged();
		} catch (Exception transformFailure) {}
		// Save the updated stock list.
		saveStocks();
		// Clear 'refreshing' flag and re-enable refresh button
		finishUpdate();
		hideProgress();
	}

	/**
	 * Serialises the rows back into the "@@"-joined record format and writes it to storage. For
	 * example, a row with id X, exchange E, ticker T, name N, price 1.00 and empty other fields
	 * becomes "X;E;T;N;1.00;-;-;-@@". An empty or null list writes nothing, so stored records
	 * survive before the list is filled.
	 */
	private void saveStocks() {
		int quoteCount = 0;
		if (stockItems != null) {
			quoteCount = stockItems.size();
		}
		/* If the list has not been filled yet, the stored
		   stocks are not overwritten */
		if (quoteCount == 0) return;

		String records = "";
		int quoteIndex = 0;
		while (quoteIndex < quoteCount) {
			Map<String, String> quoteEntry = (Map<String, String>) stockItems.get(quoteIndex);
			String stockId = quoteEntry.get("tvStockId");		
			String ticker = quoteEntry.get("tvStockNumber");
			String name = quoteEntry.get("tvStockName");
			String price = quoteEntry.get("tvStrikePrice");
			String change = quoteEntry.get("tvChange");	
			String exchange = quoteEntry.get("tvStockType");	
			String changePercent = quoteEntry.get("tvChangePercent");
			String saleTime = quoteEntry.get("tvTime");
			// The index is advanced before the possible continue, so skipping a row with an empty
			// id cannot stall the loop.
			quoteIndex++;
			if (stockId.equals("")) continue;
			// Fix up so that the stock fields are not blank
			if ("".equals(price)) price = "-";
			if ("".equals(change)) change = "-";
			if ("".equals(changePercent)) changePercent = "-";
			if ("".equals(saleTime)) saleTime = "-";
			records += stockId + ";" + exchange + ";" + ticker + ";" + name + ";" + price + ";" + change + ";" + changePercent + ";" + saleTime + "@@";
		}
		if (stockStorage != null) {
			stockStorage.setStockIndex(records);
		}
	}

	/**
	 * Returns the pending markers of the first pageSize rows to "0" and re-enables the refresh
	 * button.
	 */
	private void finishUpdate() {
	    int quoteIndex = 0;
		refreshing = false;		
		enableRefreshButton();
		while(quoteIndex < StockConstants.pageSize && quoteIndex < stockItems.size()) {
			Map<String, String> quoteEntry = (Map<String, String>) stockItems.get(quoteIndex);
			quoteEntry.put("uiChange", "0");
            quoteIndex++;
		}
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}


    @Override
	public void onClick(View v) {
		// A manual refresh starts with a fresh retry budget.
		if (v.getId() == R.id.galleryrefresh) {
			retryCount = 0;
			beginUpdate();
			refreshQuotes();
		}
	}
    

	/**
	 * Bound to the main looper so handleMessage runs on the UI thread, even though the quote task
	 * posts from elsewhere.
	 */
	public class MainHandler extends Handler {
		public MainHandler() {
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message message) {
			switch (message.what) {				
				case 1:
					// Apply the received quotes to the list items
		            Bundle results = message.getData();
					applyQuotes(results);
					break;
				// Codes 3, 5 and 8 are handled alike as a failed fetch that may be retried.
				case 3:
				case 5:
				case 8:
					// The counter rises after each check, so failures 1 to 5 (count 0–4) each
					// start another fetch. The sixth failure, or any failure after onDestroy, ends
					// the update and hides the spinner.
					if (destroyed == false && retryCount < 5) {						
						refreshQuotes();
					} else {
						finishUpdate();
						hideProgress();
					}
					retryCount++;

					break;
			}
		}
	}  // handler
	

	/**
	 * The title and message are not shown by this body; it sets busy, disables the button and
	 * shows an indeterminate spinner.
	 */
	private void showProgress(String title, String message) {
		busy = true;
		disableRefreshButton();
		ProgressBar loadingSpinner = (ProgressBar) findViewById(R.id.pb_loading);
		loadingSpinner.setVisibility(View.VISIBLE);
		loadingSpinner.setIndeterminate(true);
	}  
	
	/**
	 * Builds a fresh row list from the stored records, capped at pageSize, with every row marked
	 * "0", then binds a StockPriceAdapter over it. This must run before refreshQuotes, which
	 * indexes into stockItems.
	 */
	private void initStockList() {
		int quoteCount = stockStorage.countIndexEntries(DEFAULT_INDICES);
		stockItems = new ArrayList();
		// parse each quote record and create a row for each
		if (quoteCount > 0) {
		    int listPosition = 0;
			String defaultIndices = DEFAULT_INDICES;
			for (String singleQuote : stockStorage.resolveStockIndex(defaultIndices).split("@@")) {
				if (listPosition >= StockConstants.pageSize) break;				
				String[] fields = singleQuote.split(";");
				// String.split drops trailing empty strings, so "a;b;c;d;1;2;3;" yields 7 fields
				// and that record is skipped rather than read past its end.
				if (fields.length != 8) continue;
				String stockId = fields[0];
				String exchange = fields[1]; 
				String ticker = fields[2];
				String name = fields[3];
				String price = fields[4];
				String change = fields[5];
				String changePercent = fields[6];
				String saleTime = fields[7];
				// Fix up so that the stock fields are not blank
				if ("".equals(price)) price = "-";
				if ("".equals(change)) change = "-";
				if ("".equals(changePercent)) changePercent  = "-";
				if ("".equals(saleTime)) saleTime = "-";
		        Map listItem = new HashMap();
		        listItem.put("tvStockId", stockId);
		        listItem.put("tvStockType", exchange);
		        listItem.put("tvStockNumber", ticker);
			    listItem.put("tvStockName", name);
			    listItem.put("tvStrikePrice", price);
			    listItem.put("tvChange", change);			   
			    listItem.put("uiChange", "0");				
			    listItem.put("tvChangePercent", changePercent);	
			    listItem.put("tvTime", saleTime);
		        stockItems.add(listItem);
				listPosition++;
			}
		}

		// setup list
		String[] sourceFields = new String[] { "tvStockId", "tvStockType", "tvStockNumber", "tvStockName",
				"tvStrikePrice", "tvChange", "tvPricePercentage", "tvTime", "tvChangePercent",
				"tvPricePercentage", "tvTime" };
		int[] destinationFields = new int[] { R.id.tvStockId, R.id.tvStockType, R.id.tvStockNumber, R.id.tvStockName,
				R.id.tvStrikePrice, R.id.tvChange };

		adapter = new StockPriceAdapter(this, stockItems, R.layout.list_quote,
				sourceFields,
				destinationFields,
				theme);
		stockListView.setAdapter(adapter);
	}  // initStockList

	private void setupItemClick() {
		// A tapped row opens the quote page for that row's exchange and ticker.
		stockListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView parent, View v, final int position, long id) {
				Map<String, String> quoteEntry = (Map<String, String>) stockItems.get(position);
				String exchange = (String) quoteEntry.get("tvStockType");		
				String ticker = (String) quoteEntry.get("tvStockNumber");	
				openQuotePage(exchange, ticker);
			}
		});
	}

	/**
	 * Builds the quote address as symbol, a colon and the exchange. With cacheEnabled it opens the
	 * in-app web view with JavaScript on and its button bar and ads off. Otherwise it sends a
	 * browsable VIEW intent whose selector is a bare http intent, so the intent resolves to an app
	 * that handles plain web links. A failure to start either intent is ignored.
	 */
	private void openQuotePage(String exchange, String symbol) {
		String quoteUrl = "https://www.google.com.au/finance/quote/" + symbol + ":" + exchange;
		if (StockConstants.cacheEnabled) {			
			 Intent quoteIntent = new Intent();
			 Bundle quoteArgs = new Bundle();
			 quoteArgs.putString("url", quoteUrl);	 
			 quoteArgs.putString("company", "Google");	 
			 quoteArgs.putBoolean("enableAdmob", false);	 
			 quoteArgs.putBoolean("isJavaScript", true);
			 quoteArgs.putBoolean("buttonLayoutVisibility", false);
			 quoteIntent.putExtras(quoteArgs);
			 quoteIntent.setClass(this, xWebViewActivity.class);
		     this.startActivity(quoteIntent);
		} else {
			try {
				Intent basicIntent = new Intent();
				basicIntent.setAction(Intent.ACTION_VIEW).addCategory(
						Intent.CATEGORY_BROWSABLE)
						.setData(Uri.fromParts("http", "", null));
				Intent quoteIntent = new Intent().setAction(
						Intent.ACTION_VIEW).addCategory(
						Intent.CATEGORY_BROWSABLE).setData(
						Uri.parse(quoteUrl));
				quoteIntent.setSelector(basicIntent);
				this.startActivity(quoteIntent);
			} catch (Exception e) {}
		}
	}
	

	/**
	 * With no stored entries it only clears the pending state. Otherwise it reloads the rows,
	 * marks them pending and joins their ids with "|"; for example, ids A, B and C become "A|B|C".
	 */
	private void refreshQuotes() {
		int quoteCount = stockStorage.countIndexEntries(DEFAULT_INDICES);
		if (quoteCount <= 0) {
			// Reset 'updating' flags if no stocks exist
			finishUpdate();
			return; 
		}
	
		// Update the list in memory
        refreshStockList();
        
		// Mark rows as updating and disable refresh button
		beginUpdate();
		
		// Build single string of all the stocks (separated by | chars)
		String symbolString = "";
		for (int i = 0; i < quoteCount; i++) {
			Map<String, String> quoteEntry = (Map<String, String>) stockItems.get(i);
			String symbol = (String) quoteEntry.get("tvStockId");
			symbolString += symbol;
			if (i < quoteCount -1)
				symbolString += "|";
		}
		fetchQuotes(symbolString);
		return;		
	}  // refreshQuotes
	
	/**
	 * An empty symbol string starts nothing, so progress is only shown when a task actually runs.
	 * The task delivers its results through handler.
	 */
	private void fetchQuotes(String symbols) {
		// Let user know we're trying to update stocks
		if (symbols.length() > 0) {
			showProgress(getResString(R.string.dialog_update_title), getResString(R.string.dialog_update_message));

			new PriceUpdateTask(handler, symbols).start();
		}		
	}  // fetchQuotes

    public String getResString(int textId) {
		return getString(textId);
	}

	/**
	 * Order matters here: the handler exists before any fetch, stockStorage before reading the
	 * theme and records, and the list view before initStockList binds its adapter.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quote_main);
		ToolbarHelper.setupToolbar(this, R.id.ll_top_bar_frame);

        // Initialize 
		handler = new MainHandler();

		// Setup listeners
	    refreshButton = (Button) findViewById(R.id.galleryrefresh);	
	    refreshButton.setOnClickListener(this);	 

		// Load preferences
		stockStorage = new StockPrefs(this);
		theme = stockStorage.getDefaultMode();
		
		// Setup view objects
		stockListView = (ListView) findViewById(R.id.lv_stockdata);
		applyTheme(theme);
		// Load up stock items and create adapter
		initStockList();
		setupItemClick();
		// Start a quote refresh automatically
		retryCount = 0;
		refreshQuotes();		
		if (adsEnabled) {
			adManager = new AdManager(this);
			adManager.load();
		}
	}  // onCreate
	

	@Override
	public void onDestroy() {
		// Stops the handler from starting new fetches after this point.
		destroyed = true;
		if (adsEnabled && adManager != null) {
			adManager.destroy();
		}
		super.onDestroy();	
		// Reset the busy state and hide the progress bar
		hideProgress();
		// Persists the latest row values so the next launch starts from them.
		saveStocks();
	}
	

	@Override
	public void onPause() {
		if (adsEnabled && adManager != null) {
			adManager.pause();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		// Clears the flag so retries are allowed again while the activity is in use.
		destroyed = false;
		super.onResume();
		if (adsEnabled && adManager != null) {
			adManager.resume();
		}
	}
}
