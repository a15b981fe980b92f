/*
 * Searches for stocks by keyword and adds a chosen result to the watchlist page named by the page
 * extra. A search click shows a progress dialog and starts SearchSuggestTask with a SearchHandler
 * bound to the main looper. The task's messages come back there and either fill five parallel
 * lists plus the map list shown by StockListAdapter, or clear them all. Tapping a result checks
 * StockPrefs for a duplicate; if there is none, it puts an entry at the front of the page's stored
 * string and finishes with resultStockAdded.
 */
package com.lorrilix.yourstock.watchlist.edit;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.lorrilix.yourstock.goo.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import finance.symbol.ToolbarHelper;
import finance.web.SearchSuggestTask;
import app.stock.adapter.StockListAdapter;
import stock.StockConstants;
import stock.StockPrefs;

public class xStockSearchActivity extends AppCompatActivity implements View.OnClickListener {

	// ===== 成员变量 =====
	private List results;

	/**
	 * These lists share their indexes with results; item clicks read the tapped position from
	 * them.
	 */
	private ArrayList stockIds;
	private ArrayList stockCodes;
	private ArrayList stockNames;
	private ArrayList stockTypes;
	private ArrayList stockExchanges;

	private StockListAdapter adapter;
	private EditText searchBox;
	private ListView listView;
	private Button searchButton;

	private StockPrefs store;
	private String page;

	private ProgressDialog progressDialog;
	private SearchHandler handler;

	// ===== 工具方法 =====
	private void saveStockToPage(int position) {

		// Puts the chosen stock at the front so it becomes the first entry. The new entry is id,
		// type, code and name, then four '-' placeholders and the '@@' separator, placed ahead of
		// the existing string.
		String existed = store.getStockData(page);

		String code = (String) stockCodes.get(position);
		String name = (String) stockNames.get(position);
		String type = (String) stockTypes.get(position);
		String id = (String) stockIds.get(position);

		String newItem =
				id + ";" +
						type + ";" +
						code + ";" +
						name + ";" +
						"-;-;-;-@@" + existed;

		store.setStockData(page, newItem);
	}

	/**
	 * resultStockAdded tells the edit screen to reload its list.
	 */
	private void finishWithResult() {
		setResult(StockConstants.resultStockAdded);
		finish();
	}

	/**
	 * Nulls the field so showProgress builds a new dialog next time. Any exception from dismissing
	 * is ignored.
	 */
	private void dismissProgress() {
		try {
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		} catch (Exception ignored) {
		}
	}

	// ===== 核心方法 =====
	private void showResults(Bundle data) {

		// Results arrive in a Bundle. StockSize gives the count, and each field of result i is
		// stored under i plus '_' plus that field's name from searchFieldNames, with the id under
		// i_id.
		int stockSize = data.getInt("StockSize");

		// Clears the lists in place, which keeps the adapter's reference to results valid and
		// replaces any previous search.
		stockCodes.clear();
		stockNames.clear();
		stockTypes.clear();
		stockExchanges.clear();
		results.clear();
		stockIds.clear();

		for (int i = 0; i < stockSize; i++) {

			Map item = new HashMap();
			String prefix = i + "_";

			String code =
					data.getString(
							prefix +
									StockConstants.searchFieldNames[StockConstants.searchSymbolRow][0]);

			String nameHtml =
					data.getString(
							prefix +
									StockConstants.searchFieldNames[StockConstants.searchNameRow][0]);

			// Names may carry HTML, which Html.fromHtml reduces to plain text; a missing name
			// becomes empty.
			String name = "";

			if (nameHtml != null) {
				name = Html.fromHtml(nameHtml).toString();
			}

			String type =
					data.getString(
							prefix +
									StockConstants.searchFieldNames[StockConstants.searchTypeRow][0]);

			String exchange =
					data.getString(
							prefix +
									StockConstants.searchFieldNames[StockConstants.searchExchangeRow][0]);

			String id =
					data.getString(prefix + "id");

			stockCodes.add(code);
			stockNames.add(name);
			stockTypes.add(type);
			stockExchanges.add(exchange);
			stockIds.add(id);

			item.put("stock_number", code);
			item.put("stock_name", name);
			item.put("stock_type", type);
			item.put("stock_exch_disp", exchange);

			results.add(item);
		}

		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}

		dismissProgress();

		// Zero results is also reported to the user as a failed search.
		if (stockSize == 0) {
			Toast
					.makeText(
							getApplicationContext(),
							getMessage(R.string.dialog_search_failed),
							Toast.LENGTH_SHORT)
					.show();
		}
	}

	// ===== 初始化 =====
	private void bindViews() {

		searchBox = (EditText)
				findViewById(R.id.stock_search_autocomplete);
	}

	/**
	 * Must run after listView and defaultMode are set. results is created here and handed to the
	 * adapter, which binds the four map keys to the four row views in order.
	 */
	private void setupAdapter() {

		results = new ArrayList();

		stockCodes.clear();
		stockNames.clear();
		stockTypes.clear();
		stockExchanges.clear();
		stockIds.clear();

		adapter =
				new StockListAdapter(
						this,
						results,
						R.layout.layout_search_item,
						new String[]{
								"stock_number",
								"stock_name",
								"stock_type",
								"stock_exch_disp"
						},
						new int[]{
								R.id.search_tick,
								R.id.search_company,
								R.id.search_code,
								R.id.search_exchange
						},
						defaultMode);

		listView.setAdapter(adapter);
	}

	private void setupItemClick() {

		listView.setOnItemClickListener(
				new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(
							AdapterView parent,
							View view,
							int position,
							long id) {

						int total = stockCodes.size();

						// Positions outside the current results are ignored.
						if (position >= 0 && position < total) {

							String code = (String) stockCodes.get(position);
							String stockId = (String) stockIds.get(position);

							// Duplicates are matched by the result id, not the displayed code.
							boolean exist =
									store.containsStock(stockId, page);

							if (exist) {
								Toast
										.makeText(
												getApplicationContext(),
												code +
														" " +
														getMessage(R.string.dialog_dupicated),
												Toast.LENGTH_SHORT)
										.show();
							} else {
								saveStockToPage(position);

								Toast
										.makeText(
												getApplicationContext(),
												code +
														" " +
														getMessage(R.string.dialog_added),
												Toast.LENGTH_SHORT)
										.show();

								finishWithResult();
							}
						}
					}
				});
	}

	/**
	 * Reuses an open dialog by changing its message.
	 */
	private void showProgress(String message) {

		if (progressDialog == null) {

			getMessage(R.string.dialog_fetching);

			progressDialog =
					ProgressDialog
							.show(this, null, message);
		} else {
			progressDialog.setMessage(message);
		}
	}

	public String getMessage(int resId) {

		return (getString(resId));
	}

	/**
	 * Clears the results after a failed search; only code 5 shows a toast.
	 */
	public void onSearchError(int error) {

		dismissProgress();

		stockCodes.clear();
		stockNames.clear();
		stockTypes.clear();
		stockExchanges.clear();
		results.clear();
		stockIds.clear();

		if (error == 5) {
			Toast
					.makeText(
							getApplicationContext(),
							getMessage(R.string.toast_max_limit),
							Toast.LENGTH_SHORT)
					.show();
		}

		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Bound to the main looper, so the search task's messages are handled on the UI thread, where
	 * views may be changed.
	 */
	public class SearchHandler extends Handler {

		public SearchHandler() {
			super(Looper.getMainLooper());
		}

		@Override
		public void handleMessage(Message msg) {

			// Message 1 carries results; 5 and 8 are errors.
			switch (msg.what) {

				case 8: {
					onSearchError(8);
					break;
				}

				case 1: {
					Bundle data = msg.getData();
					showResults(data);
					break;
				}

				case 5: {
					onSearchError(5);
					break;
				}
			}
		}
	}

	public void onBackPressed() {

		setResult(RESULT_OK);
		super.onBackPressed();
	}

	public void onClick(View v) {

		if (v.getId() == R.id.stock_search_button) {

			String keyword =
					searchBox.getText().toString().trim();

			// A blank keyword is rejected before any task starts.
			if (keyword.length() <= 0) {
				Toast
						.makeText(
								getApplicationContext(),
								getMessage(R.string.dialog_invalid_search),
								Toast.LENGTH_SHORT)
						.show();
			} else {
				showProgress(
						getMessage(R.string.dialog_searching));

				// The task gets the handler so it can post its results back.
				SearchSuggestTask task =
						new SearchSuggestTask(handler, keyword);

				task.start();
			}
		}
	}

	/**
	 * Display mode from StockPrefs, passed to StockListAdapter. It is set in onCreate before
	 * setupAdapter reads it.
	 */
	private int defaultMode;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		store = new StockPrefs(this);
		defaultMode = store.getDefaultMode();

		setContentView(R.layout.layout_search_page);
		ToolbarHelper.setupToolbar(this, R.id.autotoolbar);


		Bundle extras = getIntent().getExtras();
		page = extras.getString("page");

		store = new StockPrefs(this);

		CheckBox usStockCheckbox = findViewById(R.id.stock_search_checkbox_us);
		// The checkbox shows the stored US-stock preference, and its click listener below writes
		// changes back at once.
		usStockCheckbox.setChecked(
				store.isUsStockSupported());

		LinearLayout debugLayout =
				findViewById(R.id.stock_search_debug);

		// The debug panel is shown only when verbose logging is on.
		if (StockConstants.verboseLog) {
			debugLayout.setVisibility(View.VISIBLE);
		} else {
			debugLayout.setVisibility(View.GONE);
		}

		listView = findViewById(R.id.stock_search_list);

		stockIds = new ArrayList();
		stockCodes = new ArrayList();
		stockNames = new ArrayList();
		stockTypes = new ArrayList();
		stockExchanges = new ArrayList();

		handler = new SearchHandler();

		searchButton = findViewById(R.id.stock_search_button);
		searchButton.setOnClickListener(this);

		// Order matters here: setupAdapter needs the lists created above and listView, and
		// setupItemClick attaches to that same listView.
		bindViews();
		setupAdapter();
		setupItemClick();

		usStockCheckbox.setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						CheckBox checkbox = (CheckBox) v;

						store.setUsStockSupported(checkbox.isChecked());
					}
				}
		);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Any open progress dialog is dismissed before the lists are cleared, and each list is
		// null-checked.
		dismissProgress();
		if (results != null) {
			results.clear();
		}

		if (stockIds != null) {
			stockIds.clear();
		}

		if (stockCodes != null) {
			stockCodes.clear();
		}

		if (stockNames != null) {
			stockNames.clear();
		}

		if (stockTypes != null) {
			stockTypes.clear();
		}

		if (stockExchanges != null) {
			stockExchanges.clear();
		}

	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
