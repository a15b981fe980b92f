/*
 * Shows a list of market indices with their latest price and change, loaded from saved rows in
 * AppPrefs and refreshed from a quote service. Each row lives in three parallel structures kept
 * position-aligned: stockPairs (ticker and label), exchangeCodes, and the stockData maps bound to
 * StockPriceAdapter. A refresh goes fetchQuotes → startDelayedQuery → QuoteFetchTask, whose reply
 * arrives on MessageHandler and is merged by applyQuoteResults. A list of more than 19 rows is
 * fetched in two batches, the second started only after the first reply. Errors switch to
 * retryQuery's single full-list request through QuoteFetcher, and the final reply saves the rows
 * back through saveStockList.
 */
package com.lorrilix.yourstock.internationalindices;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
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

import com.lorrilix.yourstock.R;
import com.lorrilix.yourstock.webview.WebViewActivity;

import app.stock.adapter.StockPriceAdapter;
import ads.AdManager;
import finance.symbol.AppPrefs;
import finance.symbol.QuoteConstants;
import finance.symbol.ToolbarHelper;
import app.quote.QuoteFetchTask;
import app.quote.QuoteFetcher;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StockIndicesMainActivity extends AppCompatActivity implements View.OnClickListener{
	
	private AppPrefs appPrefs = null; 
	private int themeMode; 
	private ListView stockListView; 
	/**
	 * One map per displayed row, keyed by the names StockPriceAdapter binds; position i describes
	 * the same row as stockPairs[i] and exchangeCodes[i]. The "uiChange" value is "0" when idle,
	 * "1" while a refresh is running and "2" once a reply has filled the row.
	 */
	private List stockData; 
	private StockPriceAdapter stockAdapter; 
	private Button refreshButton; 
	/**
	 * Runs on the main looper, so replies from the worker threads it is handed to are applied to
	 * the list and views on the UI thread.
	 */
	private MessageHandler messageHandler; 
	private QuoteFetcher quoteFetcher; 
	private final String logTag = "StockIndicesActivity"; 
	/**
	 * handleMessage switches on these msg.what values; MSG_WHAT_IO_ERROR, MSG_WHAT_PROXY_ERROR and
	 * MSG_WHAT_UNKNOWN_ERROR share one retry branch.
	 */
	private static final int MSG_WHAT_CONNECT_SUCCESS = 1; 
	private static final int MSG_WHAT_IO_ERROR = 3; 
	private static final int MSG_WHAT_PROXY_ERROR = 5; 
	private static final int MSG_WHAT_UNKNOWN_ERROR = 8; 
	private static final int MSG_WHAT_DOWNLOAD_FINISHED = 211; 
	private static final int MSG_RETRY_QUERY = 212; 
	private int queryIndex = 0; 

	private int loadAttempts = 0; 

	private String savedStockList; 
	
	/**
	 * Column 0 holds the ticker and column 1 the display label; entries past the loaded rows are
	 * kept as empty strings.
	 */
	private String[][] stockPairs = new String[QuoteConstants.maxStocks][2]; 
	private String[] exchangeCodes = new String[QuoteConstants.maxStocks]; 
	private boolean refreshing = false; 
	/**
	 * Read once when the activity is built; when it is false adManager stays null and no lifecycle
	 * method touches it.
	 */
	private boolean adsEnabled = QuoteConstants.adsEnabled; 
	private AdManager adManager; 
	 
	private boolean pendingLoad = false; 
	private boolean busy = false; 
	private boolean destroyed = false; 
	/**
	 * True between showProgress and hideProgressBar; onBackPressed refuses to leave while it is
	 * set.
	 */
	private boolean loading = false; 
	/**
	 * Counts error replies since the last onCreate or refresh click; the error branch stops
	 * retrying once it reaches 6.
	 */
	private int refreshRetries = 0; 
 
	public String getResString(int resId) { 
		return getString(resId); 
	} 
	 
	/**
	 * Any mode other than themeLight takes the dark branch. stockListView must already be looked
	 * up, which is why onCreate finds it before calling this.
	 */
	public void applyTheme(int mode) { 
		LinearLayout rootPanel = (LinearLayout) findViewById(R.id.idPanelMain); 
		LinearLayout headerPanel = (LinearLayout) findViewById(R.id.idPanelHeader); 
		LinearLayout bodyPanel = (LinearLayout) findViewById(R.id.idPanelBody); 
		TextView titleText = (TextView) findViewById(R.id.idTxtTitle1); 
		int dividerHeight = getResources().getDimensionPixelSize(R.dimen.ranking_divider_height); 
	 
		if (mode == QuoteConstants.themeLight) { 
			rootPanel.setBackgroundColor(Color.WHITE); 
			headerPanel.setBackgroundColor(0xFF1E90FF); 
			bodyPanel.setBackgroundResource(R.color.sectorwebdlg_bg); 
			titleText.setTextColor(Color.WHITE); 
			stockListView.setDivider(new ColorDrawable(Color.parseColor("#FFCC00"))); 
			stockListView.setDividerHeight(dividerHeight); 
			stockListView.setSelector(R.drawable.listitemstock); 
		} else { 
			rootPanel.setBackgroundColor(Color.BLACK); 
			headerPanel.setBackgroundResource(R.color.ranking_bg); 
			titleText.setTextColor(Color.WHITE); 
			bodyPanel.setBackgroundResource(R.color.ranking_dlg_bg); 
			stockListView.setDivider(new ColorDrawable(Color.parseColor("#FFC8C7CE"))); 
			stockListView.setDividerHeight(dividerHeight); 
			stockListView.setSelector(R.drawable.listitem); 
		} 
	} 
	 
	/**
	 * Returns the position of ticker among the "StockSize" entries of a reply, or 100 when it is
	 * absent; applyQuoteResults treats 100 as "no data for this row".
	 */
	private int findStockIndex(Bundle result, String ticker, String exchangeCode) { 
		int totalCount = result.getInt("StockSize"); 
		int keyColumn = QuoteConstants.keyColumn; 
		String symbol = ticker; 
	 
		// A "/WS" or "~" suffix is cut only when it is not at the start, so "ABC~X" becomes "ABC"
		// while "~X" is left whole. retryQuery applies the same rewriting when it builds its
		// request, so the lookup matches the symbols that were sent.
		int cutPos = symbol.indexOf("/WS"); 
		if (cutPos > 0) symbol = symbol.substring(0, cutPos); 
		cutPos = symbol.indexOf("~"); 
		if (cutPos > 0) symbol = symbol.substring(0, cutPos); 
	 
		// Without the cache the symbols are rewritten as in the request, for example "^AORD"
		// becomes "-AORD".
		if (!QuoteConstants.enableCache) { 
			symbol = symbol.replace("^", "-"); 
			symbol = symbol.replace("/", "."); 
		} 
	 
		for (int i = 0; i < totalCount; i++) { 
			// Reply keys have the form "<entry index>_<field name>", so entry 3's symbol is read
			// from "3_" plus the symbol field name.
			String idxStr = i + "_"; 
			String key = QuoteConstants.chartFieldNames[QuoteConstants.symbolFieldRow][keyColumn]; 
			String sym = result.getString(idxStr + key); 
			if (!sym.equals(symbol)) continue; 
			return i; 
		} 
		return 100; 
	} 
	 
	// The first batch covers entries 0..18, the second one the entries from 19 on.
	private String buildSymbolList(int totalCount, int batchType) { 
		// Example with 28 rows: batch 1 covers 0..18 and batch 2 computes 28 - 20 = 8, plus 19
		// gives 27, so it covers 19..27. With 50 rows batch 2 is capped at 18 + 19 = 37, covering
		// 19..37.
		String symbolList = ""; 
		int maxThisBatch = 18; 
		int index = 19; 
	 
		if (batchType == 1) { 
			// With fewer than 19 rows the batch ends at the last row, e.g. 5 rows give indexes
			// 0..4.
			if (totalCount < 19) maxThisBatch = totalCount - 1; 
			index = 0; 
		} else { 
			maxThisBatch = totalCount - 20; 
			if (totalCount > 38) { 
				maxThisBatch = 18; 
			} 
			maxThisBatch += 19; 
		} 
	 
		// The maxStocks bound keeps the loop inside stockPairs even when the saved count is
		// larger.
		for (; index <= maxThisBatch && index < QuoteConstants.maxStocks; index++) { 
			symbolList = symbolList + stockPairs[index][0]; 
			// No comma follows the last entry, and a single-row list gets none, so 3 rows give
			// "A,B,C" and 1 row gives "A".
			if (index < maxThisBatch && totalCount > 1) symbolList = symbolList + ","; 
		} 
		return symbolList; 
	} 
	 
	/**
	 * Reloads the saved rows into the parallel arrays, updating the existing maps in place so the
	 * adapter keeps the same list object, and then trims rows that are no longer saved.
	 */
	private void refreshStockList() { 
		final String defaultIndices = "ASX;^AORD;ALL ORDINARIES;-;-@@" + 
				"ASX;^AXJO;S&P/ASX 200;-;-@@" + 
				"ASX;^ATOI;S&P/ASX 100;-;-@@" + 
				"ASX;^AXKO;S&P/ASX 300;-;-@@" + 
				"ASX;^AXMD;S&P/ASX MIDCAP50;-;-@@" + 
				"ASX;^AXSO;S&P/ASX SMALL ORDINARIES;-;-@@" + 
				"ASX;^AXVI;S&P/ASX 200 VIX INDEX;-;-@@" + 
				"ASX;^AXEJ;S&P/ASX 200 Energy;-;-@@" + 
				"NZE;^NZ50;S&P/NZX 50 INDEX GROSS;-;-@@" + 
				"DJI;^DJI;Dow Jones Industrial Average;-;-@@" + 
				"NIM;^IXIC;NASDAQ Composite;-;-@@" + 
				"SNP;^GSPC;S&P 500;-;-@@" + 
				"NIM;^SOX;PHLX Semiconductor;-;-@@" + 
				"WCB;^RUT;Russell 2000;-;-@@" + 
				"FGI;^FTSE;FTSE 100;-;-@@" + 
				"GER;^GDAXI;Germany DAX;-;-@@" + 
				"PAR;^FCHI;France CAC 40;-;-@@" + 
				"TAI;^TWII;TSEC weighted index;-;-@@" + 
				"OSA;^N225;Japan Nikkei 225;-;-;-@@" + 
				"SHH;000001.SS;SSE Composite Index;-;-@@" + 
				"SHZ;399001.SZ;Shenzhen Component;-;-@@" + 
				"SHZ;399107.SZ;SZSE A SHARE INDEX;-;-@@" + 
				"HKG;^HSI;Hang Seng Index;-;-@@" + 
				"KSC;^KS11;South Korea Composite Index;-;-@@" + 
				"SES;^STI;Singapore STI Index;-;-@@" + 
				"KLS;^KLSE;FTSE Bursa Malaysia KLCI;-;-@@" + 
				"NSI;^NSEI;NIFTY 50;-;-@@" + 
				"TOR;^GSPTSE;S&P/TSX Composite index;-;-@@"; 
	 
		// The same literal is passed to countEntries wherever the saved count is read, so every
		// path sees the same row count.
		int dbCount = appPrefs.countEntries(defaultIndices); 
	 
		// All slots are blanked first so rows removed since the last load do not keep old tickers
		// or exchange codes.
		for (int i = 0; i < QuoteConstants.maxStocks; i++) { 
			stockPairs[i][0] = ""; 
			stockPairs[i][1] = ""; 
			exchangeCodes[i] = ""; 
		} 
	 
		int index = 0; 
		if (dbCount > 0) { 
			String rawList = appPrefs.readEntries(defaultIndices); 
			// Rows use the "@@" separator and ";" between fields in the order exchange, ticker,
			// label, price, change, the same layout saveStockList writes.
			String[] rows = rawList.split("@@"); 
			index = 0; 
			for (String row : rows) { 
				// Rows beyond maxStocks are dropped, which keeps stockData the same length as
				// the parallel arrays.
				if (index >= QuoteConstants.maxStocks) break; 
				// Each row needs at least five fields; extra fields, such as the sixth one in the
				// Nikkei default row, are ignored.
				String[] cols = row.split(";"); 
				String exCode = cols[0]; 
				String ticker = cols[1]; 
				String label = cols[2]; 
				String price = cols[3]; 
				String change = cols[4]; 
	 
				stockPairs[index][0] = ticker; 
				stockPairs[index][1] = label; 
				exchangeCodes[index] = exCode; 
				if (price.equals("")) price = "-"; 
				if (change.equals("")) change = "-"; 
	 
				// A position beyond the current list gets a fresh map marked as updating; an
				// existing map keeps its time and percent values and only has its name, price and
				// change overwritten.
				if (index >= stockData.size()) { 
					Map item = new HashMap(); 
					item.put("tvStockNumber", ticker); 
					item.put("tvStockName", label); 
					if (QuoteConstants.debugMode) { 
						item.put("tvTime", ""); 
					} else { 
						item.put("tvTime", "-"); 
					} 
					item.put("tvStrikePrice", price); 
					item.put("tvChange", change); 
					item.put("uiChange", "1"); 
					stockData.add(item); 
				} else { 
					Map item = (Map) stockData.get(index); 
					item.put("tvStockNumber", ticker); 
					item.put("tvStockName", label); 
					item.put("tvStrikePrice", price); 
					item.put("tvChange", change); 
				} 
				index++; 
			} 
		} 
	 
		// Drops maps past the last row read, so a list that shrank from 10 saved rows to 7 loses
		// positions 7 to 9.
		while (index < stockData.size()) { 
			Object item = stockData.get(index); 
			if (item == null) break; 
			stockData.remove(index); 
		} 
		stockAdapter.notifyDataSetChanged(); 
	} 
	 
	/**
	 * Disables the refresh button and marks every row as updating before a request is sent;
	 * resetRefreshState undoes both.
	 */
	private void markStocksUpdating() { 
		refreshing = true; 
		disableRefreshButton(); 
		for (int i = 0; i < QuoteConstants.maxStocks && i < stockData.size(); i++) { 
			Map item = (Map) stockData.get(i); 
			item.put("uiChange", "1"); 
		} 
		if (stockAdapter != null) { 
			stockAdapter.notifyDataSetChanged(); 
		} 
	} 
	 
	/**
	 * With no saved rows nothing is requested and the button state is restored at once.
	 */
	private void fetchQuotes() { 
		String defaultIndices = "ASX;^AORD;ALL ORDINARIES;-;-@@" + 
				"ASX;^AXJO;S&P/ASX 200;-;-@@" + 
				"ASX;^ATOI;S&P/ASX 100;-;-@@" + 
				"ASX;^AXKO;S&P/ASX 300;-;-@@" + 
				"ASX;^AXMD;S&P/ASX MIDCAP50;-;-@@" + 
				"ASX;^AXSO;S&P/ASX SMALL ORDINARIES;-;-@@" + 
				"ASX;^AXVI;S&P/ASX 200 VIX INDEX;-;-@@" + 
				"ASX;^AXEJ;S&P/ASX 200 Energy;-;-@@" + 
				"NZE;^NZ50;S&P/NZX 50 INDEX GROSS;-;-@@" + 
				"DJI;^DJI;Dow Jones Industrial Average;-;-@@" + 
				"NIM;^IXIC;NASDAQ Composite;-;-@@" + 
				"SNP;^GSPC;S&P 500;-;-@@" + 
				"NIM;^SOX;PHLX Semiconductor;-;-@@" + 
				"WCB;^RUT;Russell 2000;-;-@@" + 
				"FGI;^FTSE;FTSE 100;-;-@@" + 
				"GER;^GDAXI;Germany DAX;-;-@@" + 
				"PAR;^FCHI;France CAC 40;-;-@@" + 
				"TAI;^TWII;TSEC weighted index;-;-@@" + 
				"OSA;^N225;Japan Nikkei 225;-;-;-@@" + 
				"SHH;000001.SS;SSE Composite Index;-;-@@" + 
				"SHZ;399001.SZ;Shenzhen Component;-;-@@" + 
				"SHZ;399107.SZ;SZSE A SHARE INDEX;-;-@@" + 
				"HKG;^HSI;Hang Seng Index;-;-@@" + 
				"KSC;^KS11;South Korea Composite Index;-;-@@" + 
				"SES;^STI;Singapore STI Index;-;-@@" + 
				"KLS;^KLSE;FTSE Bursa Malaysia KLCI;-;-@@" + 
				"NSI;^NSEI;NIFTY 50;-;-@@" + 
				"TOR;^GSPTSE;S&P/TSX Composite index;-;-@@"; 
	 
		int dbCount = appPrefs.countEntries(defaultIndices); 
	 
		if (dbCount <= 0) { 
			resetRefreshState(); 
			return; 
		} 
	 
		showProgress(getResString(R.string.msg_general_query), getResString(R.string.msg_stock_query)); 
		Boolean showDialog; 
		int batchType; 
		// The choice depends on the saved count: 19 rows go out as one batch of 0..18, while 20
		// rows set batch type 2, so the reply to the first batch triggers a second one for row 19.
		if (dbCount > 19) { 
			showDialog = false; 
			batchType = 2; 
		} else { 
			showDialog = true; 
			batchType = 1; 
		} 
		startDelayedQuery(showDialog, batchType, 1); 
	} 
	 
	/**
	 * Writes every row with a ticker back through AppPrefs in the format the loaders parse, so the
	 * last prices are shown on the next start. exchangeCodes is read by position, which relies on
	 * stockData and the arrays staying aligned.
	 */
	private void saveStockList() { 
		int noOfStock = stockData.size(); 
		if (appPrefs == null || noOfStock <= 0) return; 
	 
		String rowContent = ""; 
		for (int i = 0; i < noOfStock; i++) { 
			Map item = (Map) stockData.get(i); 
			String ticker = (String) item.get("tvStockNumber"); 
			String label = (String) item.get("tvStockName"); 
			String price = (String) item.get("tvStrikePrice"); 
			String change = (String) item.get("tvChange"); 
			String exCode = exchangeCodes[i]; 
			// Rows with an empty ticker are left out of the saved text.
			if (ticker.equals("")) continue; 
			if (price.equals("")) price = "-"; 
			if (change.equals("")) change = "-"; 
			rowContent = rowContent + exCode + ";" + ticker + ";" + 
					label + ";" + price + ";" + change + "@@"; 
		} 
		appPrefs.writeEntries(rowContent); 
	} 
	 
	/**
	 * Copies the reply fields into each row's map. allowReset is true only for retryQuery's
	 * full-list reply, where a missing symbol means no data and the row is reset to "-"; a reply
	 * to one batch lacks the other batch's rows, so those rows are left alone. An exception ends
	 * the loop where it occurs, and the finalBatch steps still run afterwards.
	 */
	private void applyQuoteResults(Bundle result, boolean finalBatch, boolean allowReset) { 
		int noOfStock; 
		try { 
			int keyColumn = QuoteConstants.keyColumn; 
			NumberFormat decimalFormat = NumberFormat.getInstance(); 
			decimalFormat.setMinimumFractionDigits(2); 
			String idxStr; 
			String percentKey; 
			String changeKey; 
			noOfStock = stockData.size(); 
			for (int i = 0; i < noOfStock; i++) { 
				// Each row is looked up by its own ticker, so rows may appear in the reply in any
				// order.
				int foundIndex = findStockIndex(result, stockPairs[i][0], exchangeCodes[i]); 
				Map item = (Map) stockData.get(i); 
				item.put("tvStockNumber", stockPairs[i][0]); 
				item.put("tvStockName", stockPairs[i][1]); 
				if (foundIndex == 100) { 
					if (allowReset) { 
						if (QuoteConstants.debugMode) { 
							item.put("tvTime", ""); 
						} else { 
							item.put("tvTime", "-"); 
						} 
						item.put("uiChange", "2"); 
						item.put("tvChangePercent", "-"); 
						item.put("tvStrikePrice", "-"); 
						item.put("tvChange", "-"); 
					} 
				} else { 
					idxStr = foundIndex + "_"; 
					item = (Map) stockData.get(i); 
					// Marks the row as filled before its fields are copied.
					item.put("uiChange", "2"); 
					String[][] fields = QuoteConstants.chartFieldNames; 
					// An empty value is shown as "-".
					String timeKey = fields[QuoteConstants.timeFieldRow][keyColumn]; 
					String priceKey = fields[QuoteConstants.priceFieldRow][keyColumn]; 
	 
					percentKey = fields[QuoteConstants.percentFieldRow][keyColumn]; 
					changeKey = fields[QuoteConstants.changeFieldRow][keyColumn]; 
	 
					if (result.getString(idxStr + timeKey).equals("")) { 
						if (QuoteConstants.debugMode) { 
							item.put("tvTime", ""); 
						} else { 
							item.put("tvTime", "-"); 
						} 
					} else { 
						item.put("tvTime", result.getString(idxStr + timeKey)); 
					} 
					if (result.getString(idxStr + priceKey).equals("")) { 
						item.put("tvStrikePrice", "-"); 
					} else { 
						item.put("tvStrikePrice", result.getString(idxStr + priceKey)); 
					} 
					if (result.getString(idxStr + percentKey).equals("")) { 
						item.put("tvChangePercent", "-"); 
					} else { 
						item.put("tvChangePercent", result.getString(idxStr + percentKey)); 
					} 
					if (result.getString(idxStr + changeKey).equals("")) { 
						item.put("tvChange", "-"); 
					} else { 
						item.put("tvChange", result.getString(idxStr + changeKey)); 
					} 
				} 
			} 
		} catch (Exception ex) { 
		} 
	 
		// Only the last reply of a refresh redraws the list, saves it and re-enables the button;
		// the first of two batches just updates the maps.
		if (finalBatch) { 
			stockAdapter.notifyDataSetChanged(); 
			saveStockList(); 
			resetRefreshState(); 
			hideProgressBar(); 
		} 
	} 
	 
	/**
	 * An empty symbol list sends no request.
	 */
	private void requestQuotes(String symbols) { 
		if (symbols.length() > 0) { 
			startFetchThread(QuoteConstants.quoteUrlV7Template + symbols, 
					QuoteConstants.quoteUrlV6Template + symbols); 
		} 
	} 
	 
	/**
	 * The handler, batch type and query type go with the task; handleMessage reads "sendCount" and
	 * "index" from the reply to decide whether another batch must follow.
	 */
	private void startQuoteBatch(String tickers, Boolean showDialog, int batchType, int queryType) { 
		if (tickers.length() > 0) { 
			QuoteFetchTask task = new QuoteFetchTask(messageHandler, QuoteConstants.listQuoteMode, 
					QuoteConstants.quoteQueryType, tickers, showDialog, batchType, queryType); 
			task.start(); 
		} 
	} 
	 
	/**
	 * Builds the list for the first time: a new stockData, the parallel arrays and the adapter are
	 * created together, so this must run before any method that reads them.
	 */
	private void initStockList() { 
		String defaultIndices = "ASX;^AORD;ALL ORDINARIES;-;-@@" + 
				"ASX;^AXJO;S&P/ASX 200;-;-@@" + 
				"ASX;^ATOI;S&P/ASX 100;-;-@@" + 
				"ASX;^AXKO;S&P/ASX 300;-;-@@" + 
				"ASX;^AXMD;S&P/ASX MIDCAP50;-;-@@" + 
				"ASX;^AXSO;S&P/ASX SMALL ORDINARIES;-;-@@" + 
				"ASX;^AXVI;S&P/ASX 200 VIX INDEX;-;-@@" + 
				"ASX;^AXEJ;S&P/ASX 200 Energy;-;-@@" + 
				"NZE;^NZ50;S&P/NZX 50 INDEX GROSS;-;-@@" + 
				"DJI;^DJI;Dow Jones Industrial Average;-;-@@" + 
				"NIM;^IXIC;NASDAQ Composite;-;-@@" + 
				"SNP;^GSPC;S&P 500;-;-@@" + 
				"NIM;^SOX;PHLX Semiconductor;-;-@@" + 
				"WCB;^RUT;Russell 2000;-;-@@" + 
				"FGI;^FTSE;FTSE 100;-;-@@" + 
				"GER;^GDAXI;Germany DAX;-;-@@" + 
				"PAR;^FCHI;France CAC 40;-;-@@" + 
				"TAI;^TWII;TSEC weighted index;-;-@@" + 
				"OSA;^N225;Japan Nikkei 225;-;-;-@@" + 
				"SHH;000001.SS;SSE Composite Index;-;-@@" + 
				"SHZ;399001.SZ;Shenzhen Component;-;-@@" + 
				"SHZ;399107.SZ;SZSE A SHARE INDEX;-;-@@" + 
				"HKG;^HSI;Hang Seng Index;-;-@@" + 
				"KSC;^KS11;South Korea Composite Index;-;-@@" + 
				"SES;^STI;Singapore STI Index;-;-@@" + 
				"KLS;^KLSE;FTSE Bursa Malaysia KLCI;-;-@@" + 
				"NSI;^NSEI;NIFTY 50;-;-@@" + 
				"TOR;^GSPTSE;S&P/TSX Composite index;-;-@@"; 
	 
		int dbCount = appPrefs.countEntries(defaultIndices); 
		// stockData is replaced here, so it must run before the adapter is constructed on it
		// below.
		stockData = new ArrayList(); 
	 
		for (int i = 0; i < QuoteConstants.maxStocks; i++) { 
			stockPairs[i][0] = ""; 
			stockPairs[i][1] = ""; 
			exchangeCodes[i] = ""; 
		} 
	 
		int index = 0; 
		if (dbCount > 0) { 
			String rawList = appPrefs.readEntries(defaultIndices); 
			String[] rows = rawList.split("@@"); 
			index = 0; 
			for (String row : rows) { 
				if (index >= QuoteConstants.maxStocks) break; 
				String[] cols = row.split(";"); 
				String exCode = cols[0]; 
				String ticker = cols[1]; 
				String label = cols[2]; 
				String price = cols[3]; 
				String change = cols[4]; 
				if (price.equals("")) price = "-"; 
				if (change.equals("")) change = "-"; 
				stockPairs[index][0] = ticker; 
				stockPairs[index][1] = label; 
				exchangeCodes[index] = exCode; 
	 
				Map item = new HashMap(); 
				item.put("tvStockNumber", ticker); 
				item.put("tvStockName", label); 
				if (QuoteConstants.debugMode) { 
					item.put("tvTime", ""); 
				} else { 
					item.put("tvTime", "-"); 
				} 
				item.put("tvStrikePrice", price); 
				item.put("tvChange", change); 
				// Rows start idle ("0") with no percent value until the first reply arrives.
				item.put("uiChange", "0"); 
				item.put("tvChangePercent", "-"); 
				stockData.add(item); 
				index++; 
			} 
		} 
	 
		stockAdapter = new StockPriceAdapter(this, stockData, R.layout.stockitem, new String[]{ 
				"tvStockNumber", "tvStockName", "tvStrikePrice", "tvChange", 
				"tvChangePercent"}, new int[]{R.id.tvStockNumber, R.id.tvStockName, R.id.tvStrikePrice, 
				R.id.tvChange, R.id.tvChangePerCent, R.id.ivUpDown}, themeMode); 
		stockListView.setAdapter(stockAdapter); 
	} 
	 
	private void setItemClickListener() { 
		stockListView.setOnItemClickListener(new AdapterView.OnItemClickListener() { 
			@Override 
			public void onItemClick(AdapterView parent, View view, int position, long id) { 
				// The clicked position indexes the parallel arrays directly, which holds as long
				// as they stay aligned with stockData.
				openQuotePage(exchangeCodes[position], stockPairs[position][QuoteConstants.keyColumn]); 
			} 
		}); 
	} 
	 
	private void showBusyMessage() { 
		Toast.makeText(this, R.string.msg_stock_query, Toast.LENGTH_LONG).show(); 
	} 
	 
	private void disableRefreshButton() { 
		refreshButton.setEnabled(false); 
		refreshButton.setBackgroundResource(R.drawable.refresh0); 
	} 
	 
	private void enableRefreshButton() { 
		refreshButton.setEnabled(true); 
		refreshButton.setBackgroundResource(R.drawable.refresh); 
	} 
	 
	/**
	 * Sets loading and shows an indeterminate spinner.
	 */
	private void showProgress(String title, String message) { 
		loading = true; 
		ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar); 
		progressBar.setVisibility(View.VISIBLE); 
		progressBar.setIndeterminate(true); 
	} 
	 
	private void hideProgressBar() { 
		loading = false; 
		ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar); 
		progressBar.setVisibility(View.GONE); 
	} 
	 
	@Override 
	public void onBackPressed() { 
		// While a query is running, back only shows a toast, so the activity is not left with a
		// request still pending.
		if (loading) { 
			showBusyMessage(); 
			return; 
		} 
		// QuoteConstants.resultBack is returned to the calling activity.
		setResult(QuoteConstants.resultBack); 
		super.onBackPressed(); 
	} 
	 
	@Override 
	public void onClick(View view) { 
		if (view.getId() != R.id.btnRefresh) return; 
		// A manual refresh starts with a fresh retry budget of 6.
		refreshRetries = 0; 
		markStocksUpdating(); 
		fetchQuotes(); 
	} 
	 
	@Override 
	public void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState); 
		setContentView(R.layout.list_stock); 
		ToolbarHelper.setupToolbar(this, R.id.idPanelMain); 
 
		messageHandler = new MessageHandler(); 
		refreshButton = (Button) findViewById(R.id.btnRefresh); 
		refreshButton.setOnClickListener(this); 
	 
		// The theme mode is read before applyTheme and initStockList, which both use it.
		appPrefs = new AppPrefs(this); 
		themeMode = appPrefs.getThemeMode(); 
		appPrefs.load(); 
		savedStockList = appPrefs.getSavedStockList(); 
		// The list view is looked up before applyTheme, initStockList and setItemClickListener,
		// each of which uses it.
		stockListView = (ListView) findViewById(R.id.stocklistView); 
		applyTheme(themeMode); 
		initStockList(); 
		setItemClickListener(); 
	 
		refreshRetries = 0; 
		// Runs after initStockList, because the no-rows path resets flags on stockData and the
		// adapter.
		fetchQuotes(); 
		if (adsEnabled) {
			adManager = new AdManager(this); 
			adManager.load();
		}
	} 
	 
	@Override 
public void onDestroy() { 
		// Setting destroyed makes the next error reply stop retrying instead of starting a new
		// request.
		destroyed = true; 
		if (adsEnabled) adManager.destroy(); 
		super.onDestroy(); 
		hideProgressBar(); 
		// The current rows, including any prices already received, are stored before the activity
		// goes away.
		saveStockList(); 
	} 
	 
	@Override 
public void onPause() { 
		if (adsEnabled) adManager.pause(); 
		super.onPause(); 
	} 
	 
	@Override 
public void onResume() { 
		// Cleared again so errors that arrive after a resume may retry.
		destroyed = false; 
		super.onResume(); 
		if (adsEnabled) adManager.resume(); 
	} 
	 
	/**
	 * Each call builds and starts a new fetch thread that reports back through messageHandler.
	 */
	private void startFetchThread(String url, String params) { 
		quoteFetcher = new QuoteFetcher(messageHandler, url, 
				QuoteConstants.listQuoteMode, QuoteConstants.quoteQueryType, params); 
		quoteFetcher.start(); 
	} 
	 
	/**
	 * Builds the quote page URL from the ticker and either opens it in the in-app WebViewActivity
	 * or hands it to an external browser, depending on QuoteConstants.allowRetry.
	 */
	private void openQuotePage(String exchange, String ticker) { 
		String quoteUrl = "https://au.finance.yahoo.com/quote/" + ticker; 
		if (QuoteConstants.allowRetry) { 
			Intent intent = new Intent(); 
				Bundle bundle = new Bundle(); 
	 
			// WebViewActivity gets the URL plus flags that turn off ads and the button row and
			// turn on JavaScript.
			bundle.putString("url", quoteUrl); 
			bundle.putString("company", "Yahoo"); 
			bundle.putBoolean("enableAdmob", false);
			bundle.putBoolean("isJavaScript", true); 
			bundle.putBoolean("buttonLayoutVisibility", false); 
			intent.putExtras(bundle); 
			intent.setClass(this, WebViewActivity.class); 
			startActivity(intent); 
		} else { 
			try
			{ 
				// The selector with an empty "http" URI limits resolution to browser apps, while
				// targetIntent carries the real URL; any exception from startActivity is caught
				// and the click does nothing.
				Intent selectorIntent = new Intent(); 
				selectorIntent.setAction(Intent.ACTION_VIEW) 
				.addCategory(Intent.CATEGORY_BROWSABLE) 
				.setData(Uri.fromParts("http","",null)); 
				Intent targetIntent = new Intent().setAction(Intent.ACTION_VIEW) 
				.addCategory(Intent.CATEGORY_BROWSABLE) 
				.setData(Uri.parse(quoteUrl)); 
				targetIntent.setSelector(selectorIntent); 
				startActivity(targetIntent); 
			} 
			catch(Exception e) { } 
		} 
	} 
	 
	/**
	 * Ends a refresh: re-enables the button and returns every row to the idle "0" state, then
	 * redraws when an adapter exists.
	 */
	private void resetRefreshState() { 
		refreshing = false; 
		queryIndex = 0; 
		enableRefreshButton(); 
		for (int i = 0; i < QuoteConstants.maxStocks && i < stockData.size(); i++) { 
			Map item = (Map) stockData.get(i); 
			item.put("uiChange", "0"); 
		} 
		if (stockAdapter != null) { 
			stockAdapter.notifyDataSetChanged(); 
		} 
	} 
	 
	/**
	 * Fallback after an error reply: reloads the saved rows and requests all of them in one call,
	 * whose reply comes back as MSG_WHAT_CONNECT_SUCCESS.
	 */
	private void retryQuery() { 
		String defaultIndices = "ASX;^AORD;ALL ORDINARIES;-;-@@" + 
				"ASX;^AXJO;S&P/ASX 200;-;-@@" + 
				"ASX;^ATOI;S&P/ASX 100;-;-@@" + 
				"ASX;^AXKO;S&P/ASX 300;-;-@@" + 
				"ASX;^AXMD;S&P/ASX MIDCAP50;-;-@@" + 
				"ASX;^AXSO;S&P/ASX SMALL ORDINARIES;-;-@@" + 
				"ASX;^AXVI;S&P/ASX 200 VIX INDEX;-;-@@" + 
				"ASX;^AXEJ;S&P/ASX 200 Energy;-;-@@" + 
				"NZE;^NZ50;S&P/NZX 50 INDEX GROSS;-;-@@" + 
				"DJI;^DJI;Dow Jones Industrial Average;-;-@@" + 
				"NIM;^IXIC;NASDAQ Composite;-;-@@" + 
				"SNP;^GSPC;S&P 500;-;-@@" + 
				"NIM;^SOX;PHLX Semiconductor;-;-@@" + 
				"WCB;^RUT;Russell 2000;-;-@@" + 
				"FGI;^FTSE;FTSE 100;-;-@@" + 
				"GER;^GDAXI;Germany DAX;-;-@@" + 
				"PAR;^FCHI;France CAC 40;-;-@@" + 
				"TAI;^TWII;TSEC weighted index;-;-@@" + 
				"OSA;^N225;Japan Nikkei 225;-;-;-@@" + 
				"SHH;000001.SS;SSE Composite Index;-;-@@" + 
				"SHZ;399001.SZ;Shenzhen Component;-;-@@" + 
				"SHZ;399107.SZ;SZSE A SHARE INDEX;-;-@@" + 
				"HKG;^HSI;Hang Seng Index;-;-@@" + 
				"KSC;^KS11;South Korea Composite Index;-;-@@" + 
				"SES;^STI;Singapore STI Index;-;-@@" + 
				"KLS;^KLSE;FTSE Bursa Malaysia KLCI;-;-@@" + 
				"NSI;^NSEI;NIFTY 50;-;-@@" + 
				"TOR;^GSPTSE;S&P/TSX Composite index;-;-@@"; 
 
		int dbCount = appPrefs.countEntries(defaultIndices); 
 
		if (dbCount <= 0) { 
			resetRefreshState(); 
			return; 
		} 
 
		queryIndex = 0; 
		// The arrays are reloaded from storage first so the request is built from the saved rows,
		// not a half-updated list.
		refreshStockList(); 
		markStocksUpdating(); 
 
		String quoteList = ""; 
		// Example: with the cache off, the row ASX ^AORD becomes "ASX:-AORD"; with the cache on,
		// only "^AORD" is sent. Entries are comma-separated with none after the last.
		for (int i = 0; i < dbCount; i++) { 
			if (i >= QuoteConstants.maxStocks) break; 
			String ticker = stockPairs[i][0]; 
			String exCode = exchangeCodes[i]; 
			int cutPos = ticker.indexOf("/WS"); 
			if (cutPos > 0) ticker = ticker.substring(0, cutPos); 
			cutPos = ticker.indexOf("~"); 
			if (cutPos > 0) ticker = ticker.substring(0, cutPos); 
			if (!QuoteConstants.enableCache) { 
				ticker = ticker.replace("^", "-"); 
				ticker = ticker.replace("/", "."); 
			} 
			if (QuoteConstants.enableCache) { 
				quoteList = quoteList + ticker; 
				if (i < dbCount - 1) quoteList = quoteList + ","; 
			} else { 
				quoteList = quoteList + exCode + ":" + ticker; 
				if (i < dbCount - 1) quoteList = quoteList + ","; 
			} 
		} 
		requestQuotes(quoteList); 
	} 
	 
	/**
	 * Starts the quote batch selected by queryType, 1 for rows 0..18 and 2 for rows from 19 on;
	 * batchType is passed through so the reply tells handleMessage whether a second batch must
	 * follow.
	 */
	private void startDelayedQuery(Boolean showDialog, int batchType, int queryType) { 
		String defaultIndices = "ASX;^AORD;ALL ORDINARIES;-;-@@" + 
				"ASX;^AXJO;S&P/ASX 200;-;-@@" + 
				"ASX;^ATOI;S&P/ASX 100;-;-@@" + 
				"ASX;^AXKO;S&P/ASX 300;-;-@@" + 
				"ASX;^AXMD;S&P/ASX MIDCAP50;-;-@@" + 
				"ASX;^AXSO;S&P/ASX SMALL ORDINARIES;-;-@@" + 
				"ASX;^AXVI;S&P/ASX 200 VIX INDEX;-;-@@" + 
				"ASX;^AXEJ;S&P/ASX 200 Energy;-;-@@" + 
				"NZE;^NZ50;S&P/NZX 50 INDEX GROSS;-;-@@" + 
				"DJI;^DJI;Dow Jones Industrial Average;-;-@@" + 
				"NIM;^IXIC;NASDAQ Composite;-;-@@" + 
				"SNP;^GSPC;S&P 500;-;-@@" + 
				"NIM;^SOX;PHLX Semiconductor;-;-@@" + 
				"WCB;^RUT;Russell 2000;-;-@@" + 
				"FGI;^FTSE;FTSE 100;-;-@@" + 
				"GER;^GDAXI;Germany DAX;-;-@@" + 
				"PAR;^FCHI;France CAC 40;-;-@@" + 
				"TAI;^TWII;TSEC weighted index;-;-@@" + 
				"OSA;^N225;Japan Nikkei 225;-;-;-@@" + 
				"SHH;000001.SS;SSE Composite Index;-;-@@" + 
				"SHZ;399001.SZ;Shenzhen Component;-;-@@" + 
				"SHZ;399107.SZ;SZSE A SHARE INDEX;-;-@@" + 
				"HKG;^HSI;Hang Seng Index;-;-@@" + 
				"KSC;^KS11;South Korea Composite Index;-;-@@" + 
				"SES;^STI;Singapore STI Index;-;-@@" + 
				"KLS;^KLSE;FTSE Bursa Malaysia KLCI;-;-@@" + 
				"NSI;^NSEI;NIFTY 50;-;-@@" + 
				"TOR;^GSPTSE;S&P/TSX Composite index;-;-@@"; 
 
		int dbCount = appPrefs.countEntries(defaultIndices); 
 
		queryIndex = 0; 
 
		// queryType, not batchType, picks the row range.
		String quoteList = buildSymbolList(dbCount, queryType); 
 
		startQuoteBatch(quoteList, showDialog, batchType, queryType); 
	} 
	 
	public class MessageHandler extends Handler { 
		public MessageHandler() { 
			// Bound to the main looper so handleMessage runs on the UI thread whichever thread
			// sends the message.
			super(Looper.getMainLooper()); 
		} 
	 
		@Override 
		public void handleMessage(Message msg) { 
			int batchType; 
			int index; 
			Bundle data; 
			int msgType; 
	 
			Bundle result; 
			switch (msg.what) { 
				case MSG_WHAT_CONNECT_SUCCESS: 
					data = msg.getData(); 
					// Replies carrying any other query type are dropped without touching the list.
					msgType = data.getInt("QueryType"); 
					// Only replies tagged with quoteQueryType, the type startFetchThread uses, are
					// applied. They come from retryQuery's full list, so missing rows are reset.
					if (msgType == QuoteConstants.quoteQueryType) { 
						applyQuoteResults(data, true, true); 
					} 
					break; 
	 
				case MSG_WHAT_IO_ERROR: 
				case MSG_WHAT_PROXY_ERROR: 
				case MSG_WHAT_UNKNOWN_ERROR: 
					// Retries happen while the counter is 0 to 5, so six retries are tried and the
					// seventh error ends the refresh; a destroyed activity stops at once.
					if (destroyed || refreshRetries >= 6) { 
						resetRefreshState(); 
						hideProgressBar(); 
					} else { 
						retryQuery(); 
					} 
					// The counter rises on every error, including the one that ends the refresh.
					refreshRetries++; 
					break; 
	 
				case MSG_WHAT_DOWNLOAD_FINISHED: 
					result = msg.getData(); 
					// "sendCount" carries the batch type set in fetchQuotes and "index" the batch
					// number, so batch type 2 with index 1 is the first of two replies.
					batchType = result.getInt("sendCount"); 
					index = result.getInt("index"); 
	 
					// Only the first of two replies is applied as non-final; every other reply
					// ends the refresh.
					if (batchType == 2 && index == 1) { 
						applyQuoteResults(result, false, false); 
					} else { 
						applyQuoteResults(result, true, false); 
					} 
	 
					if (batchType == 2 && 
							index == 1) { 
						// The second batch is requested only after the first reply is merged, so
						// at most one batch task runs at a time.
						startDelayedQuery(true, batchType, 2); 
					} 
					break; 
	 
				case MSG_RETRY_QUERY: 
					// Starts a full-list retry without changing the retry counter.
					retryQuery(); 
					break; 
			} 
		} 
	} 
}
