/*
 * Searches stock symbols and adds one holding, with a quantity and price, to a stored portfolio
 * string. A search click builds a URL from the encoded term and hands it to SymbolSearchTask
 * together with a SearchHandler. That handler, bound to the main looper, routes a results message
 * to loadResults and error messages to onSearchError. loadResults fills four index-aligned lists
 * of raw values and a list of display rows that the adapter shows. On Add, submitStock validates
 * the inputs, matches the typed code against the display rows and appends the record through
 * saveStock. It then finishes with a result code.
 */
package com.lorrilix.yourstock.portfolios;

import app.stock.adapter.StockListAdapter;
import app.stock.PortfolioPrefs;
import app.quote.SymbolSearchTask;
import finance.symbol.AppPrefs;
import finance.symbol.QuoteConstants;
import finance.symbol.SymbolSuffixStripper;
import finance.symbol.ToolbarHelper;

import com.lorrilix.yourstock.R;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class StockPortfoliosSearchActivity extends AppCompatActivity implements View.OnClickListener {

    private final String TAG = "StockSearchActivity";
    private int layoutMode;
    private EditText stockNumberInput, searchInput, quantityInput, priceInput;
    /**
     * Switching the radio group rewrites the search hint and saves the regional-search choice,
     * which onClick reads again when it builds the next search.
     */
    public RadioGroup.OnCheckedChangeListener radioChangeListener = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            if (checkedId == R.id.radioEn) {
                searchInput.setHint(getLabel(R.string.find_stock) + " " + getLabel(R.string.srch_en));
                settings.setRegionalSearch(false);
            }
            else if (checkedId == R.id.radioTw) {
                searchInput.setHint(getLabel(R.string.find_stock) + " " + getLabel(R.string.srch_tw));
                settings.setRegionalSearch(true);
            }
        }
    };
    private ListView resultList;

    private Button searchButton, addButton;
    /**
     * Rows of display values, one map per result. The adapter holds this same list object, so it
     * is cleared and refilled but never replaced after setupResultList.
     */
    private List resultRows;
    private StockListAdapter resultAdapter;
    private NumberFormat numberFormat;
    private AppPrefs settings;
    private PortfolioPrefs portfolioStore;

    private SearchHandler handler;
    private ProgressDialog progressDialog;

    /**
     * These parallel lists hold raw per-result values; index i in each list and in resultRows
     * refers to the same search result.
     */
    private ArrayList stockNumbers, stockNames, stockTypes, stockExchanges;
    /**
     * Code, type and name of the chosen result. The item click sets them, and findStockNumber sets
     * them again before saveStock reads them.
     */
    private String stockNumber, stockType, stockName;
    private String[] specialChars = {"\u3105", "\u3106", "\u3107", "\u3108", "\u3109", "\u310a", "\u310b", "\u310c", "\u310d",
            "\u310e", "\u310f", "\u3110", "\u3111", "\u3112", "\u3113", "\u3114", "\u3115", "\u3116", "\u3117",
            "\u3118", "\u3119", "\u3127", "\u3128", "\u3129", "\u311a", "\u311b", "\u311c", "\u311d", "\u311e",
            "\u311f", "\u3120", "\u3121", "\u3122", "\u3123", "\u3124", "\u3125", "\u3126", "~", "!", "@", "#", "$",
            "^", "&", "*", "(", ")", "=", "|", "{", "}", "'", ":", ";", "/", "[", "?", "%", "+", "\uff0c", "\u3001",
            "\uff1b", "\uff1a", "\uff01", "\uff1f", "-", ".", ",", "\u3002", "\u2026", "\uff08", "\uff09", "\u201d",
            "\u201c"};


    public class SearchHandler extends Handler {

        public SearchHandler() {
            // Bound to the main looper, so handleMessage runs on the main thread whatever thread
            // sends the message, and it may touch views.
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            int what = msg.what;

            // Code 1 carries results in the message data; codes 5 and 8 are errors. Any other code
            // is ignored, and the progress dialog stays up.
            switch (what) {
                case 1:
                    Bundle results = msg.getData();
                    loadResults(results);
                    break;
                case 5:
                    onSearchError(5);
                    break;
                case 8:
                    onSearchError(8);
                    break;
            }
        }
    }

    private void submitStock() {
        // First we validate the data entered by the user
        String quantityText, priceText;
        String stockCodeText;
        long quantity;
        float purchasePrice;

        quantityText = quantityInput.getText().toString().trim();
        priceText = priceInput.getText().toString().trim();
        stockCodeText = stockNumberInput.getText().toString().trim();

        // parseQuantity returns -1 for empty text and -2 for text that does not parse; zero is
        // rejected separately below.
        quantity = parseQuantity(quantityText);

        if (quantity == -1) {
            Toast.makeText(getApplicationContext(), getLabel(R.string.pfs_qc_missing_data), Toast.LENGTH_SHORT).show();
            return;
        }
        if (quantity == -2) {
            Toast.makeText(getApplicationContext(), getLabel(R.string.pfs_qc_missing_invalid), Toast.LENGTH_SHORT).show();
            return;
        }
        if (quantity == 0) {
            Toast.makeText(getApplicationContext(), getLabel(R.string.pfs_qc_missing_zero_data), Toast.LENGTH_SHORT).show();
            return;
        }

        // Uses the same sentinels: -1 for empty and -2 for unparsable.
        purchasePrice = parsePrice(priceText);

        if (purchasePrice == -1) {
            Toast.makeText(getApplicationContext(), getLabel(R.string.pfs_pc_missing_data), Toast.LENGTH_SHORT).show();
            return;
        }
        if (purchasePrice == -2) {
            Toast.makeText(getApplicationContext(), getLabel(R.string.pfs_pc_missing_invalid), Toast.LENGTH_SHORT).show();
            return;
        }

        String theStockCode = "";
        // Besides validating the code, this sets stockNumber, stockType and stockName from the
        // matched row. saveStock depends on those fields, so this call must come before it.
        theStockCode = findStockNumber(stockCodeText);
        if (theStockCode.equals("")) {
            Toast.makeText(getApplicationContext(), getLabel(R.string.pfs_invalid_stock_number), Toast.LENGTH_SHORT).show();
            return;
        }

        // Now that the data has been vetted, save it into the portfolio list
        saveStock(stockNumber, purchasePrice, quantity);
        finishWithResult();
    }

    /**
     * Appends one record to the single portfolio string. Fields are separated by ';', the fifth
     * field is left empty, and "@@" ends the record. For example, type T, code C, name N, price
     * 1234.5 and quantity 100 under en-US give "T;C;N;1,234.5;;100@@", because grouping is on.
     * Code, type and name come from the row findStockNumber matched.
     */
    private void saveStock(String stockCode, float price, long quantity) {
        String newStock = "";
        String allPortfolios = portfolioStore.getAllPortfolios();

        newStock = stockType + ";" +
                stockCode + ";" +
                stockName + ";" +
                numberFormat.format(price) + ";" +
                ";" +
                String.valueOf(quantity) + "@@";

        allPortfolios += newStock;
        portfolioStore.setAllPortfolios(allPortfolios);
    }

    /**
     * Compares the input with each display row's stripped "stock_number" and takes the first
     * match. It returns "" for null or empty input or when nothing matches. On a match, it copies
     * the unstripped code, the type and the name at that index from the parallel lists.
     */
    private String findStockNumber(String stockCode) {
        String theCode = "";

        int maxValue, scan;
        Map row;
        maxValue = resultRows.size();
        if ((stockCode == null) || (stockCode.length() == 0)) {
            return "";
        }

        String aCode;
        for (scan = 0; scan < maxValue; scan++) {
            row = (Map) resultRows.get(scan);
            aCode = (String) row.get("stock_number");
            if (aCode.equals(stockCode)) {
                // The record takes the matched row's code, type and name.
                stockNumber = (String) stockNumbers.get(scan);
                stockType = (String) stockTypes.get(scan);
                stockName = (String) stockNames.get(scan);
                theCode = (String) row.get("stock_number");
                return theCode;
            }
        }

        // We could not find the stock symbol in the list of returned stocks
        return "";
    }

    private float parsePrice(String thePrice) {
        float thePriceValue;

        try {
            if ((thePrice == null) || (thePrice.length() == 0)) {
                return -1;
            }
            else {
                // Parses with the portfolio locale, so under en-US "1,234.5" gives 1234.5. Text
                // that NumberFormat rejects throws and becomes -2.
                thePriceValue = Float.valueOf(numberFormat.parse(thePrice).floatValue());
                return thePriceValue;
            }
        } catch (Exception exp) {
            return -2;
        }
    }

    private long parseQuantity(String quantity) {
        long countValue;

        try {
            if ((quantity == null) || (quantity.length() == 0)) {
                return -1;
            }
            else {
                // Integer.parseInt accepts only plain digits with an optional sign, so "1,000" or
                // a value above the int range throws and becomes -2.
                countValue = Integer.parseInt(quantity);
                return countValue;
            }
        } catch (Exception exp) {
            return -2;
        }
    }

    private void finishWithResult() {
        // Returns a result code from QuoteConstants rather than RESULT_OK.
        setResult(QuoteConstants.resultHoldingAdded);
        finish();
    }

    private void dismissProgress() {
        try {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    // The field is reset only when the dialog was showing. Any exception is
                    // swallowed, so calling this with no dialog does nothing.
                    progressDialog = null;
                }
            }
        }
        catch (Exception exp) {
        }
    }

    private void loadResults(Bundle theBundle) {
        int rowMax, rowScan;
        Map theRow;
        String rowIndex, stockNumberValue = "", stockNameValue, stockTypeValue, stockExchangeValue, rowKey, theValue;

        // If the bundle has no "StockSize" key, getInt returns 0. That clears the list and shows
        // the no-match message.
        rowMax = theBundle.getInt("StockSize");

        stockNumbers.clear();
        stockNames.clear();
        stockTypes.clear();
        stockExchanges.clear();
        resultRows.clear();

        for (rowScan = 0; rowScan < rowMax; rowScan++) {
            theRow = new HashMap();
            // Each field is stored under the row index, an underscore and the field name taken
            // from searchFieldNames, so row 3's name sits under "3_" followed by that name.
            rowIndex = rowScan + "_";

            rowKey = QuoteConstants.searchFieldNames[QuoteConstants.searchSymbolRow][0];
            stockNumberValue = theBundle.getString(rowIndex + rowKey);

            rowKey = QuoteConstants.searchFieldNames[QuoteConstants.nameFieldIndex][0];
            theValue = theBundle.getString(rowIndex + rowKey);
            if (theValue != null) {
                // The name may contain HTML markup or entities, so it is converted to plain text;
                // a missing name becomes "".
                stockNameValue = Html.fromHtml(theValue).toString();
            }
            else {
                stockNameValue = "";
            }

            rowKey = QuoteConstants.searchFieldNames[QuoteConstants.searchTypeRow][0];
            stockTypeValue = theBundle.getString(rowIndex + rowKey);

            rowKey = QuoteConstants.searchFieldNames[QuoteConstants.searchExchangeRow][0];
            stockExchangeValue = theBundle.getString(rowIndex + rowKey);

            stockNumbers.add(stockNumberValue);
            stockNames.add(stockNameValue);
            stockTypes.add(stockTypeValue);
            stockExchanges.add(stockExchangeValue);

            // The display row keeps the code stripped of its exchange suffix, while stockNumbers
            // keeps the raw code. findStockNumber matches on the stripped form but saves the raw
            // one.
            theRow.put("stock_number", SymbolSuffixStripper.stripExchangeSuffix(stockNumberValue, stockTypeValue));
            theRow.put("stock_name", stockNameValue);
            theRow.put("stock_type", stockTypeValue);
            theRow.put("stock_exch_disp", stockExchangeValue);
            resultRows.add(theRow);
        }

        // The adapter already holds resultRows, so notifying it is enough to redraw the refilled
        // list.
        if (resultAdapter != null) {
            resultAdapter.notifyDataSetChanged();
        }

        dismissProgress();

        if (rowMax == 0) {
            Toast.makeText(getApplicationContext(), getLabel(R.string.no_match_stocks), Toast.LENGTH_SHORT).show();

        }
    }

    private void bindInputs() {
        searchInput = (EditText) findViewById(R.id.edtNumber);
        stockNumberInput = (EditText) findViewById(R.id.edtFindStock);
        quantityInput = (EditText) findViewById(R.id.edtQuantity);
        priceInput = (EditText) findViewById(R.id.edtPrice);
    }

    private void setupRadioGroup() {
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioType);
        RadioButton twSearch = (RadioButton) radioGroup.findViewById(R.id.radioTw);
        RadioButton enSearch = (RadioButton) radioGroup.findViewById(R.id.radioEn);
        // The listener is attached before setChecked below, so the initial check also runs it and
        // re-saves the stored setting unchanged.
        radioGroup.setOnCheckedChangeListener(radioChangeListener);

        if (settings.isRegionalSearch()) {
            searchInput.setHint(getLabel(R.string.find_stock) + " " + getLabel(R.string.srch_tw));
            twSearch.setChecked(true);
        }
        else {
            searchInput.setHint(getLabel(R.string.find_stock) + " " + getLabel(R.string.srch_en));
            enSearch.setChecked(true);
        }
    }

    private void setupResultList() {
        // This list object is the one the adapter keeps. loadResults and onSearchError must clear
        // it in place rather than assign a new list.
        resultRows = new ArrayList();
        stockNumbers.clear();
        stockNames.clear();
        stockTypes.clear();
        stockExchanges.clear();

        // The four keys map in order to the four text views. layoutMode passes the theme choice
        // through to the adapter.
        resultAdapter = new StockListAdapter(this, resultRows,
                R.layout.stock_two_line_stock_list_item,
                new String[]{"stock_number", "stock_name", "stock_type", "stock_exch_disp"},
                new int[]{R.id.t2_code, R.id.t2_name, R.id.t2_type, R.id.t2_exchange_disp}, layoutMode);

        resultList.setAdapter(resultAdapter);
    }

    private void setupItemClick() {
        resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {

                String theStockNumber, theStockName, theStockType;
                String stNumber = "";
                int maxCount = stockNumbers.size();

                // Guards against a position outside the raw lists, for example when a click
                // arrives after the lists were cleared.
                if ((position < 0) || (position >= maxCount)) {
                    return;
                }

                theStockNumber = (String) (stockNumbers.get(position));
                theStockName = (String) (stockNames.get(position));
                theStockType = (String) (stockTypes.get(position));

                stockNumber = theStockNumber;
                stNumber = SymbolSuffixStripper.stripExchangeSuffix(theStockNumber, theStockType);
                // The input shows the stripped code, the same form findStockNumber later compares
                // against the display rows.
                stockNumberInput.setText(stNumber);

                stockType = (String) stockTypes.get(position);
                stockName = theStockName;
            }
        });
    }

    private void showProgress(String theProgress) {
        if (progressDialog == null) {
            // A new dialog is created only when none is kept. Otherwise the existing one just gets
            // the new message.
            progressDialog = ProgressDialog.show(this, null, theProgress);
        }
        else {
            progressDialog.setMessage(theProgress);
        }
    }

    public String getLabel(int stringId) {
        return getString(stringId);
    }

    /**
     * Clears every list so that the raw lists and display rows stay aligned and the screen shows
     * no stale results. Codes 5 and 8 each get their own message; any other code only clears.
     */
    public void onSearchError(int error) {
        dismissProgress();
        stockNumbers.clear();
        stockNames.clear();
        stockTypes.clear();
        stockExchanges.clear();
        resultRows.clear();

        if (error == 5) {
            Toast.makeText(getApplicationContext(), getLabel(R.string.download_fail), Toast.LENGTH_SHORT).show();
        }
        else if (error == 8) {
            Toast.makeText(getApplicationContext(), getLabel(R.string.invalid_query), Toast.LENGTH_SHORT).show();
        }

        if (resultAdapter != null) {
            resultAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnStockSearch) {
            String stockName = searchInput.getText().toString().trim();
            String encodedName;
            int hostNumber = 1;
            String searchUrl;
            if (stockName.length() <= 0) {
                Toast.makeText(getApplicationContext(), getLabel(R.string.no_call_without_key), Toast.LENGTH_SHORT).show();
            }
            else {
                showProgress(getLabel(R.string.symbol_search));
                // Encoded (a space becomes %20) before the term goes into the URL template.
                encodedName = Uri.encode(stockName);

                if (QuoteConstants.trackAnalytics) {
                    if (settings.isRegionalSearch()) {
                        // Only for a regional search, the first entry of australianSuffixes is
                        // appended after encoding, so it is not escaped.
                        encodedName += QuoteConstants.australianSuffixes[0];
                    }
                }

                CheckBox checkRemove;
                boolean removeFunds = false;

                if (QuoteConstants.showAds) {
                    checkRemove = (CheckBox) findViewById(R.id.cbxRemoveFund);
                    // The checkbox is consulted only when ads are shown; otherwise funds are never
                    // removed from the results.
                    removeFunds = checkRemove.isChecked();
                }
                // Math.random() is in [0, 1), so this yields 1 or 2: 0.7 gives 2.4, which
                // truncates to 2. The template receives the host number first and the encoded term
                // second.
                hostNumber = (int) (Math.random() * 2 + 1);
                searchUrl = String.format(QuoteConstants.searchUrlTemplate, hostNumber, encodedName);

                // Results and errors come back only through the handler as message codes 1, 5 and
                // 8.
                SymbolSearchTask loader = new SymbolSearchTask(handler, searchUrl, removeFunds);
                loader.start();
            }
        }
        else if ((v.getId() == R.id.btnAddStock)) {
            submitStock();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        settings = new AppPrefs(this);
        // Read before setContentView because it picks the layout and is later passed to the list
        // adapter.
        layoutMode = settings.getThemeMode();

        // Any mode other than themeLight uses the night layout.
        if (layoutMode == QuoteConstants.themeLight) {
            setContentView(R.layout.activity_stock_search);
        }
        else {
            setContentView(R.layout.activity_stock_search_night);
        }

        ToolbarHelper.setupToolbar(this, R.id.toolbar_search);

        portfolioStore = new PortfolioPrefs(this);

        CheckBox removeFundCheck = (CheckBox) findViewById(R.id.cbxRemoveFund);
        // The box starts from the saved setting; its click listener at the end of onCreate saves
        // each change.
        removeFundCheck.setChecked(settings.isRemoveFunds());

        String theLocale = portfolioStore.getLangCountry();
        String[] localeParts;

        // Expects a "language-country" string: "en-US" becomes Locale("en", "US"). Both saveStock
        // and parsePrice format and parse with this locale.
        localeParts = (theLocale).split("-");
        numberFormat = NumberFormat.getNumberInstance(new Locale(localeParts[0], localeParts[1]));
        // Prices are written with at most two decimals, so 1234.567 formats as "1,234.57" under
        // en-US.
        numberFormat.setMaximumFractionDigits(2);

        LinearLayout ad = (LinearLayout) findViewById(R.id.layoutAd);
        if (QuoteConstants.showAds) {
            ad.setVisibility(View.VISIBLE);
        }
        else {
            ad.setVisibility(View.GONE);
        }

        resultList = (ListView) findViewById(R.id.lvResult);
        // The parallel lists must exist before setupResultList clears them and before any search
        // result arrives.
        stockNumbers = new ArrayList();
        stockNames = new ArrayList();
        stockTypes = new ArrayList();
        stockExchanges = new ArrayList();
        handler = new SearchHandler();
        searchButton = (Button) findViewById(R.id.btnStockSearch);
        searchButton.setOnClickListener(this);
        bindInputs();
        // The radio group is set up only when trackAnalytics is on; otherwise it is hidden, and
        // the stored regional setting is left unchanged.
        if (QuoteConstants.trackAnalytics) {
            setupRadioGroup();
        }
        else {
            LinearLayout radioLayout = (LinearLayout) findViewById(R.id.approp_lang_symbol);
            radioLayout.setVisibility(View.GONE);
        }

        setupResultList();
        setupItemClick();
        addButton = (Button) findViewById(R.id.btnAddStock);
        addButton.setOnClickListener(this);

        removeFundCheck.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                // Remember the remove-funds choice
                boolean removeState = ((CheckBox) view).isChecked();
                settings.setRemoveFunds(removeState);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        dismissProgress();

        // Each list is checked for null before it is cleared.
        if (resultRows != null) {
            resultRows.clear();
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

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
