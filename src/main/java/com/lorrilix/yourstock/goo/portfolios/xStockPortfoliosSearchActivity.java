/*
 * Lets the user search for stocks, pick one result, enter a quantity and unit price, and add that
 * holding to the stored portfolio string before finishing with RESULT_OK. The search button starts
 * a SearchSuggestTask that reports back through SearchHandler. That handler either loads the
 * result bundle into stockMaps, which the adapter displays, and into five parallel lists, or it
 * clears them. Tapping a row copies its symbol into the symbol field and records the selection.
 * The Add button checks the typed symbol against the current results, then checks quantity, then
 * price, using a number format built from the locale preference. The selected* fields are shared
 * state: row taps and findStockNumber write them, and saveToPortfolio reads them.
 */
package com.lorrilix.yourstock.goo.portfolios;

import app.stock.adapter.StockListAdapter;
import finance.symbol.ToolbarHelper;
import finance.web.SearchSuggestTask;
import stock.StockConstants;
import stock.StockPrefs;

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

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class xStockPortfoliosSearchActivity extends AppCompatActivity implements View.OnClickListener {

    private final String logTag = "StockSearchActivity";
    /**
     * Preference store used for the display mode, the locale, the automap flag and the stored
     * portfolio string.
     */
    private StockPrefs settings;
    private int themeIndex;
    private EditText symbolInput;
    private EditText quantityInput;
    private EditText priceInput;
    private Button addButton;
    private EditText searchInput;
    private Button searchButton;
    private ListView resultsList;
    private StockListAdapter stockAdapter;
    /**
     * Holds one map per result row, keyed stock_id, stock_number, stock_name, stock_type and
     * stock_exch_disp. The adapter holds this same list instance, so it is cleared and refilled in
     * place and then followed by notifyDataSetChanged, not replaced.
     */
    private List stockMaps;
    private SearchHandler searchHandler;
    private ProgressDialog progressDialog;
    /**
     * These lists run parallel to stockMaps: index i in each list describes the same result row,
     * and row taps read them by list position.
     */
    private ArrayList stockIds;
    private ArrayList stockNumbers;
    private ArrayList stockNames;
    private ArrayList stockTypes;
    private ArrayList stockExchanges;
    /**
     * Fields of the last selected row, set by a row tap or by a successful findStockNumber and
     * read when the entry is saved; they keep their values until the next selection.
     */
    private String selectedId;
    private String selectedNumber;
    private String selectedName;
    private String selectedType;
    /**
     * The same format parses the typed price and formats the stored price, so both use the
     * preference locale's decimal separator.
     */
    private NumberFormat numberFormat;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this.settings = new StockPrefs(this);
        themeIndex = settings.getDefaultMode();

        this.setContentView(R.layout.activity_stocksearch);

        ToolbarHelper.setupToolbar(this, R.id.toolbar);

        CheckBox automap = findViewById(R.id.stocksearch_automap);
        // The checkbox starts from the stored flag; the click listener below writes each change
        // back at once.
        automap.setChecked(settings.isUsStockSupported());

        // Locale setting is stored as "language-country"
        String[] localeParts = this.settings.getLocale().split("-");
        // Example: "de-DE" gives Locale("de", "DE"), in which "12,5" parses as 12.5.
        Locale numberLocale = new Locale(localeParts[0], localeParts[1]);
        this.numberFormat = NumberFormat.getNumberInstance(numberLocale);
        // Formatted prices keep at most two fraction digits, so 3.14159 becomes "3.14" in an
        // English locale.
        numberFormat.setMaximumFractionDigits(2);

        LinearLayout progressLayout = findViewById(R.id.stock_search_progress_layout);
        // The progress layout is shown only when StockConstants.verboseLog is set.
        if (StockConstants.verboseLog)
            progressLayout.setVisibility(View.VISIBLE);
        else
            progressLayout.setVisibility(View.GONE);

        resultsList = findViewById(R.id.stock_search_list);

        stockIds = new ArrayList();
        stockNumbers = new ArrayList();
        stockNames = new ArrayList();
        stockTypes = new ArrayList();
        stockExchanges = new ArrayList();
        searchHandler = new SearchHandler();
        searchButton = (Button) findViewById(R.id.search_button);
        searchButton.setOnClickListener(this);

        // Order matters: resultsList and the lists must exist before setupAdapter clears the lists
        // and binds the adapter, and setupItemClick's listener reads those same lists.
        bindViews();
        setupAdapter();
        setupItemClick();

        addButton = (Button) findViewById(R.id.addentry_button);
        addButton.setOnClickListener(this);

        automap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckBox button = (CheckBox) view;
                settings.setUsStockSupported(button.isChecked());
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses any open dialog so it does not outlive the activity, then empties the result
        // lists.
        dismissProgress();
        if (stockMaps != null) {
            stockMaps.clear();
        }
        if (stockIds != null) {
            stockIds.clear();
        }
        if (stockNumbers != null) {
            stockNumbers.clear();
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

    // On error response received
    public void onSearchError(int error) {
        // Empties the result rows and refreshes the adapter so no stale rows stay on screen; only
        // error code 5 shows the no-result toast, and other codes clear silently.
        dismissProgress();
        stockNumbers.clear();
        stockNames.clear();
        stockTypes.clear();
        stockExchanges.clear();
        stockMaps.clear();
        if (error == 5) {
            Toast toast = Toast.makeText(getApplicationContext(), getResString(R.string.message_noresult_search), Toast.LENGTH_SHORT);
            toast.show();
        }
        if (stockAdapter != null)
            stockAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.search_button) {
            String query = searchInput.getText().toString().trim();
            // A query that is blank after trimming shows a toast and starts no search.
            if (query.length() > 0) {
                showProgress(getResString(R.string.refreshing_string));
                // The result comes back later through searchHandler; the dialog stays up until
                // loadResults or onSearchError dismisses it.
                new SearchSuggestTask(searchHandler, query).start();
            } else {
                Toast toast = Toast.makeText(getApplicationContext(), getResString(R.string.message_null_search), Toast.LENGTH_SHORT);
                toast.show();
            }
        } else if (view.getId() == R.id.addentry_button) {
            saveEntry();
        }
    }

    /**
     * Checks run in a fixed order (symbol, then quantity, then price), and each failure shows its
     * own toast and keeps the activity open. Example: symbol "ABC" with three results but no row
     * numbered "ABC" gives the invalid-search toast, while the same symbol with no results gives
     * the null-symbol toast.
     */
    private void saveEntry() {
        String stockQty = quantityInput.getText().toString().trim();
        String unitPrice = priceInput.getText().toString().trim();
        String symbolText = symbolInput.getText().toString().trim();
        long qty = parseQuantity(stockQty);
        int resultCount = stockMaps.size();
        String matchedSymbol = findStockNumber(symbolText);
        if (matchedSymbol.equals("") && resultCount > 0) {
            Toast invalidSearch = Toast.makeText(this, getResString(R.string.message_invalid_search), Toast.LENGTH_SHORT);
            invalidSearch.show();
            return;
        }
        if (matchedSymbol.equals("") && resultCount == 0) {
            Toast missingSymbol = Toast.makeText(this, getResString(R.string.message_null_symbol), Toast.LENGTH_SHORT);
            missingSymbol.show();
            return;
        }
        // parseQuantity returns -1 for empty input and -2 for unparseable input, and zero is
        // rejected separately.
        if (qty == -1L) {
            Toast missingQty = Toast.makeText(this, getResString(R.string.message_null_quantity), Toast.LENGTH_SHORT);
            missingQty.show();
            return;
        }
        if (qty == -2L) {
            Toast invalidQty = Toast.makeText(this, getResString(R.string.message_invalid_quantity), Toast.LENGTH_SHORT);
            invalidQty.show();
            return;
        }
        if (qty == 0L) {
            Toast zeroQty = Toast.makeText(this, getResString(R.string.message_zero_quantity), Toast.LENGTH_SHORT);
            zeroQty.show();
            return;
        }
        // The price is parsed only after the quantity passes: -1.0 means empty and -2.0 means
        // unparseable.
        float price = parsePrice(unitPrice);
        if (price == -1.0f) {
            Toast missingPrice = Toast.makeText(this, getResString(R.string.message_null_price), Toast.LENGTH_SHORT);
            missingPrice.show();
        } else if (price == -2.0f) {
            Toast invalidPrice = Toast.makeText(this, getResString(R.string.message_invalid_price), Toast.LENGTH_SHORT);
            invalidPrice.show();
        } else {
            // Id, type and name come from the result row findStockNumber matched.
            saveToPortfolio(selectedNumber, price, qty);
            // The entry has already been written to preferences at this point, so the caller
            // receives RESULT_OK after the change.
            finishWithResult();
        }
    }

    /**
     * Builds "id;type;number;name;price;;quantity" with an empty field between price and quantity,
     * then puts it in front of the existing string after an "@@" separator. Example: price 3.5 and
     * quantity 10 give "…;3.5;;10@@" followed by the previous portfolios.
     */
    private void saveToPortfolio(String number, float cost, long qty) {
        String allPortfolios = settings.getAllPortfolios();
        String stockType = selectedType;
        String stockName = selectedName;
        String priceString = numberFormat.format(cost);
        String quantityString = String.valueOf(qty);
        String entry = selectedId + ";" + stockType + ";" + number + ";" + stockName + ";" + priceString + ";;" + quantityString + "@@" + allPortfolios;
        settings.setAllPortfolios(entry);
    }

    /**
     * Returns "" for a null or empty symbol, or when no result row matches. A match selects its
     * row for the entry.
     */
    private String findStockNumber(String symbol) {
        int resultCount = stockMaps.size();
        if (symbol == null || symbol.length() == 0)
            return "";
        // The comparison is an exact, case-sensitive string match ("AAPL" does not match "aapl"),
        // and the first matching row wins when numbers repeat.
        for (int index = 0; index < resultCount; index++) {
            Map resultMap = (Map) stockMaps.get(index);
            String number = (String) resultMap.get("stock_number");
            String id = (String) resultMap.get("stock_id");
            String type = (String) resultMap.get("stock_type");
            if (number.equals(symbol)) {
                // The entry takes the matched row's id, type and name.
                selectedNumber = number;
                selectedId = id;
                selectedType = type;
                selectedName = (String) resultMap.get("stock_name");
                return (String) resultMap.get("stock_number");
            }
        }
        return "";
    }

    /**
     * Parsing is locale-aware through numberFormat, and any parse exception maps to -2.0.
     */
    private float parsePrice(String price) {
        try {
            if (price == null || price.length() == 0)
                return -1.0f;
            return numberFormat.parse(price).floatValue();
        } catch (Exception e) {
            return -2.0f;
        }
    }

    /**
     * Integer.parseInt accepts only whole numbers, so "1.5" or "abc" returns -2; the int is then
     * widened to long.
     */
    private long parseQuantity(String quantity) {
        try {
            if (quantity == null || quantity.length() == 0)
                return -1L;
            return Integer.parseInt(quantity);
        } catch (Exception e) {
            return -2L;
        }
    }

    private void finishWithResult() {
        setResult(RESULT_OK);
        finish();
    }

    private void dismissProgress() {
        try {
            // The field is set to null only after a dismiss, so the next showProgress creates a
            // fresh dialog; any exception from dismissing is ignored.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Rebuilds every result row from a bundle that holds a count under "StockSize" and, for each
     * row, values under keys of the form "<index>_<field name>".
     */
    private void loadResults(Bundle bundle) {
        String[][] searchFields = StockConstants.searchFieldNames;
        int resultCount = bundle.getInt("StockSize");
        stockIds.clear();
        stockNumbers.clear();
        stockNames.clear();
        stockTypes.clear();
        stockExchanges.clear();
        stockMaps.clear();
        stockIds.clear();
        for (int index = 0; index < resultCount; index++) {
            Map resultMap = new HashMap();
            String prefix = index + "_";
            // Example: for index 2 the symbol key is "2_" followed by the field name at
            // searchFields[searchSymbolRow][0].
            String number = bundle.getString(prefix + searchFields[StockConstants.searchSymbolRow][0]);
            String rawName = bundle.getString(prefix + searchFields[StockConstants.searchNameRow][0]);
            // Names may contain HTML, so they are converted to plain text; a missing name becomes
            // "".
            String name = rawName != null ? Html.fromHtml(rawName).toString() : "";
            String type = bundle.getString(prefix + searchFields[StockConstants.searchTypeRow][0]);
            String exchange = bundle.getString(prefix + searchFields[StockConstants.searchExchangeRow][0]);
            String id = bundle.getString(prefix + "id");
            stockIds.add(id);
            stockNumbers.add(number);
            stockNames.add(name);
            stockTypes.add(type);
            stockExchanges.add(exchange);
            resultMap.put("stock_id", id);
            resultMap.put("stock_number", number);
            resultMap.put("stock_name", name);
            resultMap.put("stock_type", type);
            resultMap.put("stock_exch_disp", exchange);
            stockMaps.add(resultMap);
        }
        // The adapter is refreshed only after all rows are added, then the dialog is dismissed; a
        // count of zero also shows the no-result toast.
        if (stockAdapter != null)
            stockAdapter.notifyDataSetChanged();
        dismissProgress();
        if (resultCount == 0) {
            Toast noResult = Toast.makeText(getApplicationContext(), getResString(R.string.message_noresult_search), Toast.LENGTH_SHORT);
            noResult.show();
        }
    }

    private void bindViews() {
        searchInput = (EditText) findViewById(R.id.search_input);
        symbolInput = (EditText) findViewById(R.id.symbol_input);
        quantityInput = (EditText) findViewById(R.id.quantity_input);
        priceInput = (EditText) findViewById(R.id.price_input);
    }

    private void setupAdapter() {
        // stockMaps is created only here, so this must run before any search, error or save
        // touches it.
        stockMaps = new ArrayList();
        stockIds.clear();
        stockNumbers.clear();
        stockNames.clear();
        stockTypes.clear();
        stockExchanges.clear();
        // Each key in the String array fills the view id at the same index in the int array;
        // themeIndex passes the stored display mode.
        stockAdapter = new StockListAdapter(this, stockMaps, R.layout.searchresultfmt,
                new String[]{"stock_number", "stock_name", "stock_type", "stock_exch_disp"},
                new int[]{R.id.stock_number, R.id.stock_name, R.id.stock_type, R.id.stock_exch_disp}, themeIndex);
        resultsList.setAdapter(stockAdapter);
    }

    private void setupItemClick() {
        resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                int count = stockNumbers.size();
                String number;
                // Taps outside the current list range are ignored.
                if (position >= 0 && position < count) {
                    number = (String) stockNumbers.get(position);
                    String name = (String) stockNames.get(position);
                    String type = (String) stockTypes.get(position);
                    selectedNumber = number;
                    selectedId = (String) stockIds.get(position);
                    // Putting the symbol in the input lets saveEntry match this row again through
                    // findStockNumber, unless the user edits the text.
                    symbolInput.setText(number);
                    selectedType = (String) stockTypes.get(position);
                    selectedName = name;
                }
            }
        });
    }

    private void showProgress(String message) {
        // Reuses an open dialog and only changes its message, so repeated searches do not stack
        // dialogs.
        if (progressDialog == null)
            progressDialog = ProgressDialog.show(this, null, message);
        else
            progressDialog.setMessage(message);
    }

    public class SearchHandler extends Handler {

        public SearchHandler() {
            // Bound to the main looper, so results are applied on the UI thread that owns the
            // views and adapter.
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message message) {
            // What value 1 carries the result bundle; 5 and 8 both clear the results, and any
            // other value is ignored.
            switch (message.what) {
                case 1:
                    Bundle searchResult = message.getData();
                    loadResults(searchResult);
                    break;
                case 5:
                    onSearchError(5);
                    break;
                case 8:
                    onSearchError(8);
                    break;
                default:
                    break;
            }
        }
    }

    public String getResString(int resourceId) {
        return getString(resourceId);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }
}
