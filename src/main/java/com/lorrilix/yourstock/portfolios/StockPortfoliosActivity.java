/*
 * Shows the user's stock holdings in a list, fetches live quotes for them and works out profit and
 * loss for each row and for the whole portfolio. Holdings are stored by PortfolioPrefs as one
 * string: records are separated by "@@" and hold type;code;name;buyPrice;presentPrice;quantity. On
 * start, the stored prices are reformatted when the saved locale differs from the current one. The
 * records are then loaded into parallel arrays and into row maps for the adapter, and a quote
 * request of one or two pages is sent. Replies arrive as messages on MessageHandler on the main
 * thread, and applyResults fills the rows and the running totals from each reply. Edits, deletions
 * and onDestroy rewrite the whole stored string from the arrays, always with an empty
 * present-price field.
 */
package com.lorrilix.yourstock.portfolios;

import ads.AdManager;
import finance.symbol.AppPrefs;
import finance.symbol.QuoteConstants;
import finance.symbol.SymbolSuffixStripper;
import finance.symbol.ToolbarHelper;
import app.quote.QuoteFetchTask;
import app.quote.QuoteFetcher;
import app.stock.PortfolioPrefs;
import app.stock.StockListAdapter;

import com.lorrilix.yourstock.R;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * 자산관리 화면. 로컬 홀딩 읽기/쓰기와 더불어 시세 조회, 손익 계산을 담당합니다.
 */
public class StockPortfoliosActivity extends AppCompatActivity implements View.OnClickListener {
    private final String tag = "StockPortfoliosActivity";

    /**
     * Copied once when the activity is constructed; onCreate, onPause, onResume and onDestroy use
     * it to decide whether adManager exists, so it must not change after onCreate.
     */
    private boolean adsEnabled = QuoteConstants.adsEnabled;

    /**
     * Current-locale formatter with at most two fraction digits; it formats every price and
     * quantity shown and saved, and parses prices typed into the edit popup.
     */
    private NumberFormat numberFormat;

    private TextView profitView;
    private TextView profitPercentView;
    private TextView totalBuyView;
    private TextView totalCurrentView;

    private Button refreshButton, addButton, deleteButton;
    protected CharSequence[] itemLabels;
    private boolean ready = false;
    private AppPrefs settings;
    private PopupWindow popupWindow;
    private int theme;
    private String locale;
    /**
     * Receives quote replies from the fetch threads; built in onCreate before any request is sent.
     */
    private Handler handler;
    private PortfolioPrefs storage;
    /**
     * Row maps keyed by the adapter's "tv..." names; the adapter holds this same list, so it is
     * cleared and refilled in place rather than replaced.
     */
    private List items;
    private ListView listView;
    /**
     * These parallel arrays share one index with items. Positions at or beyond maxHoldings are
     * never filled, so holdings past that limit are not loaded.
     */
    private String[] stockTypes = new String[QuoteConstants.maxHoldings];
    private String[] stockCodes = new String[QuoteConstants.maxHoldings];
    private String[] stockNames = new String[QuoteConstants.maxHoldings];
    private int[] quantities = new int[QuoteConstants.maxHoldings];
    private float[] buyPrices = new float[QuoteConstants.maxHoldings];
    private float[] marketPrices = new float[QuoteConstants.maxHoldings];
    /**
     * Running sums that applyResults adds each priced row onto; they are zeroed only by
     * refreshList and MessageHandler.
     */
    float totalProfit;
    float totalBuyValue;
    private StockListAdapter adapter;
    /**
     * Array index of the holding opened in the edit popup; saveEditedStock writes the popup values
     * at this index.
     */
    private int selectedIndex;
    /**
     * Set in onDestroy and cleared in onResume; the retry branch of MessageHandler stops
     * requesting quotes while it is set.
     */
    private boolean destroyed = false;
    private AdManager adManager;
    private QuoteFetcher requestThread;
    /**
     * Retries made since the last manual refresh or added holding; MessageHandler allows a retry
     * only while it is below 6.
     */
    private int retryCount = 0;
    /**
     * Keys of the rows ticked in the delete dialog, each built as the row index followed by the
     * stock code, for example index 3 with code "ABC" gives "3ABC".
     */
    private ArrayList selectedKeys = new ArrayList();
    /**
     * True between showLoading and hideProgress; onBackPressed refuses to leave while it is set.
     */
    private boolean loading = false;

    /**
     * Registered as a field initialiser because result launchers must be registered before the
     * activity is started; results go to onSearchResult.
     */
    ActivityResultLauncher<Intent> searchLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                    this::onSearchResult);

    /* ================ 生命周期 Lifecycle ================ */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Settings are read before setContentView because the theme mode chooses which layout is
        // inflated.
        settings = new AppPrefs(this);
        theme = settings.getThemeMode();
        if (theme == QuoteConstants.themeLight) {
            setContentView(R.layout.activity_portfolios_light);
        } else {
            setContentView(R.layout.activity_portfolios_dark);
        }
        ToolbarHelper.setupToolbar(this, R.id.toolbar);

        locale = settings.getLocale();

        profitView = (TextView) findViewById(R.id.stock_total_profit);
        profitPercentView = (TextView) findViewById(R.id.stock_total_profit_percent);
        totalBuyView = (TextView) findViewById(R.id.stock_total_buy);
        totalCurrentView = (TextView) findViewById(R.id.stock_total_current_value);

        // The stored locale string must have a language and a country joined by "-", for example
        // "en-US"; the two parts build the locale for every price shown.
        String[] parts = locale.split("-");
        numberFormat = NumberFormat.getNumberInstance(new Locale(parts[0], parts[1]));
        numberFormat.setMaximumFractionDigits(2);
        listView = (ListView) findViewById(R.id.stock_list);
        // The handler has to exist before refreshList sends the first request, since the fetch
        // task is given it.
        handler = new MessageHandler();

        storage = new PortfolioPrefs(this);

        // Stored prices are converted to the current locale before anything reads them, so later
        // parsing with numberFormat matches the stored text.
        normalizeStoredData();
        initList();

        // The buttons must be looked up before refreshList, because showLoading changes their
        // backgrounds as soon as a request starts.
        refreshButton = (Button) findViewById(R.id.refresh_button);
        refreshButton.setOnClickListener(this);
        addButton = (Button) findViewById(R.id.add_button);
        addButton.setOnClickListener(this);
        deleteButton = (Button) findViewById(R.id.delete_button);
        deleteButton.setOnClickListener(this);
        setupListListener();
        retryCount = 0;
        updateCountLabel();
        // Loads the holdings and sends the first quote request; with no holdings it only empties
        // the list.
        refreshList();

        if (adsEnabled) {
            adManager = new AdManager(this);
            adManager.load();
        }
    }

    @Override
    public void onDestroy() {
        // Set first so that a retry message arriving during teardown no longer sends a new
        // request.
        destroyed = true;
        if (adsEnabled) {
            adManager.destroy();
        }
        super.onDestroy();
        // Persists the in-memory holdings on every destroy, including configuration changes; the
        // present price is written empty, so it is fetched again next time.
        saveAll();
    }

    @Override
    public void onPause() {
        if (adsEnabled) {
            adManager.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        // Cleared again because the same instance can resume after the flag was set, and retries
        // should work once more.
        destroyed = false;
        super.onResume();
        if (adsEnabled) {
            adManager.resume();
        }
    }

    /**
     * 스토리지를 확인하고 현재 로케일과 맞지 않는다면 통화 형식을 모두 현지화한다.
     */
    private void normalizeStoredData() {
        // When the saved locale equals the current one the stored numbers are already in the right
        // format and nothing is rewritten.
        String storedLocale = storage.getLangCountry();
        if (locale.equals(storedLocale)) {
            return;
        }

        // Any failure here, such as a record with fewer than six fields or a price the old locale
        // cannot parse, empties the whole portfolio and marks it as the current locale.
        try {
            if (storage.getPortfolioCount() <= 0) {
                return;
            }

            String[] localeParts = storedLocale.split("-");
            NumberFormat storageFormat = NumberFormat.getNumberInstance(new Locale(localeParts[0], localeParts[1]));
            // The stored locale's formatter reads the old text and numberFormat writes the new
            // one; for example "1.234,5" saved under "de-DE" parses to 1234.5 and becomes
            // "1,234.5" under "en-US".
            String[] records = storage.getAllPortfolios().split("@@");
            int total = records.length;
            String normalizedRecords = "";

            for (int i = 0; i < total && QuoteConstants.maxHoldings > 0; i++) {
                String[] fields = records[i].split(";");
                String stockType = fields[0];
                String stockCode = fields[1];
                String stockName = fields[2];
                String purchasePrice = fields[3];
                String presentPrice = fields[4];
                String quantity = fields[5];

                // Empty price fields are written as "0" rather than left empty.
                if (purchasePrice.length() > 0) {
                    float priceValue = storageFormat.parse(purchasePrice).floatValue();
                    purchasePrice = numberFormat.format(priceValue);
                } else {
                    purchasePrice = "0";
                }
                if (presentPrice.length() > 0) {
                    float priceValue = storageFormat.parse(presentPrice).floatValue();
                    presentPrice = numberFormat.format(priceValue);
                } else {
                    presentPrice = "0";
                }
                // Each record gets the "@@" terminator, so the rebuilt string ends with "@@" just
                // like the strings the save methods write.
                normalizedRecords += stockType + ";" + stockCode + ";" + stockName + ";"
                        + purchasePrice + ";" + presentPrice + ";" + quantity + "@@";
            }
            storage.setAllPortfolios(normalizedRecords);
            storage.setLangCountry(locale);
        } catch (Exception e) {
            // The stored locale is updated even on failure, so the emptied store is not converted
            // again on the next start.
            storage.setAllPortfolios("");
            storage.setLangCountry(locale);
        }
    }

    /** 자산 추가 화면 실행 */
    private void launchSearch() {
        Intent intent = new Intent();
        intent.setClass(this, StockPortfoliosSearchActivity.class);
        searchLauncher.launch(intent);
    }

    /** 팝업에서 입력한 값을 반영 */
    private void saveEditedStock(String qtyStr, String priceStr) {
        // Rebuilds every record from the arrays, so it relies on the arrays and items matching the
        // stored holdings, which loadItems guarantees after each refresh.
        int size = items.size();
        String all = "";
        for (int i = 0; i < size; i++) {
            String type = stockTypes[i];
            String code = stockCodes[i];
            String name = stockNames[i];
            String savedPrice;
            String savedQty;
            if (i == selectedIndex) {
                savedPrice = priceStr;
                savedQty = qtyStr;
            } else {
                savedPrice = numberFormat.format(buyPrices[i]);
                savedQty = String.valueOf(quantities[i]);
            }
            // The selected row keeps the popup's price text as typed in the current locale, and
            // the empty field between ";;" drops any saved present price.
            all += type + ";" + code + ";" + name + ";" + savedPrice + ";;" + savedQty + "@@";
        }
        storage.setAllPortfolios(all);
        // The locale is saved with the records because every price written here is in
        // numberFormat's format.
        storage.setLangCountry(locale);
        refreshList();
    }

    /**
     * 시가/평가금액 수집 및 자산 변화량 계산.
     */
    private void applyResults(Bundle bundle, boolean showProgress, boolean resetProgress) {
        // Matches each holding to the reply bundle by code. Matched rows get price, change, values
        // and profit; unmatched rows are reset only when resetProgress is true, so the first page
        // of a two-page reply leaves the rows of the other page unchanged. With showProgress false
        // the totals still add up but the summary and the list are not repainted.
        int keyColumn = QuoteConstants.keyColumn;
        int total = items.size();
        String[] localeParts = locale.split("-");
        NumberFormat summaryFormat = NumberFormat.getNumberInstance(new Locale(localeParts[0], localeParts[1]));
        summaryFormat.setMaximumFractionDigits(2);
        int i = 0;
        try {
            while (i < total) {
                // Returns 100 when the code is not in this bundle, which happens for every holding
                // of the other page in a paged reply.
                int matchIndex = findBundleIndex(bundle, stockCodes[i], stockTypes[i]);
                Map currentRow = (Map) items.get(i);
                String displayCode = SymbolSuffixStripper.stripExchangeSuffix(stockCodes[i], stockTypes[i]);

                currentRow.put("tvStockName", stockNames[i]);
                currentRow.put("tvStockType", stockTypes[i]);
                currentRow.put("tvStockNumber", displayCode);

                // Only a full result (resetProgress) marks missing codes with "-" and "e"; a paged
                // reply leaves those rows as they were.
                if (matchIndex == 100) {
                    if (resetProgress) {
                        float buySnapshot = buyPrices[i] * quantities[i];
                        currentRow.put("tvStockPrice", "-");
                        currentRow.put("tvStockChange", "e");
                        currentRow.put("tvTotalBuyValue", numberFormat.format(buySnapshot));
                        currentRow.put("tvTotalCurrentValue", "-");
                        currentRow.put("tvProfitChange", "e");
                        currentRow.put("tvTotalProfit", "-");
                        currentRow.put("tvBuyQty1", numberFormat.format(quantities[i]));
                    }
                } else {
                    // Bundle keys take the form "<bundle index>_<field name>", the same form
                    // findBundleIndex uses for the symbol field.
                    String prefix = matchIndex + "_";
                    String priceKey = prefix + QuoteConstants.chartFieldNames[QuoteConstants.priceFieldRow][keyColumn];
                    String changeKey = prefix + QuoteConstants.chartFieldNames[QuoteConstants.changeFieldRow][keyColumn];
                    String priceStr = bundle.getString(priceKey);
                    // A missing price key yields null and throws here, which sends the whole call
                    // to the catch block; an empty price marks only this row.
                    if (priceStr.equals("")) {
                        float buySnapshot = buyPrices[i] * quantities[i];
                        currentRow.put("tvStockPrice", "-");
                        currentRow.put("tvStockChange", "e");
                        currentRow.put("tvTotalBuyValue", numberFormat.format(buySnapshot));
                        currentRow.put("tvTotalCurrentValue", "-");
                        currentRow.put("tvProfitChange", "e");
                        currentRow.put("tvTotalProfit", "-");
                        currentRow.put("tvBuyQty1", numberFormat.format(quantities[i]));
                        // 시세가 비어 있으면 합계 갱신 없이 다음 종목으로
                        if (showProgress) {
                            adapter.notifyDataSetChanged();
                            hideProgress();
                        }
                        i++;
                        continue;
                    } else {
                        // The reply price is parsed with the current locale's formatter, so a
                        // price string in another format throws and every row becomes unavailable.
                        float priceValue = numberFormat.parse(priceStr).floatValue();
                        currentRow.put("tvStockPrice", bundle.getString(priceKey));
                        String changeStr = bundle.getString(changeKey);
                        if (changeStr.equals("")) {
                            currentRow.put("tvStockChange", "e");
                        } else {
                            currentRow.put("tvStockChange", bundle.getString(changeKey));
                        }

                        int qty = quantities[i];
                        float buyPrice = buyPrices[i];
                        // For example 10 shares bought at 100 and now priced at 110 give profit
                        // 10*110 - 10*100 = 100 and buyTotal 1000, so the row shows "+100" and
                        // "+10%".
                        float profit = qty * priceValue - qty * buyPrice;
                        float buyTotal = buyPrice * qty;
                        totalProfit += profit;
                        totalBuyValue += buyTotal;

                        currentRow.put("tvTotalBuyValue", numberFormat.format(buyTotal));
                        currentRow.put("tvTotalCurrentValue", numberFormat.format(priceValue * quantities[i]));
                        currentRow.put("tvBuyQty1", numberFormat.format(quantities[i]));
                        // The sign is added by hand around the absolute value so that positive
                        // rows get "+" and negative rows exactly one "-".
                        if (profit > 0.0f) {
                            currentRow.put("tvTotalProfit", "+" + summaryFormat.format(Math.abs(profit)));
                            currentRow.put("tvProfitChange", "+" + summaryFormat.format(Math.abs(profit * 100.0f / buyTotal)) + "%");
                        } else if (profit < 0.0f) {
                            currentRow.put("tvTotalProfit", "-" + summaryFormat.format(Math.abs(profit)));
                            currentRow.put("tvProfitChange", "-" + summaryFormat.format(Math.abs(profit * 100.0f / buyTotal)) + "%");
                        } else {
                            currentRow.put("tvTotalProfit", summaryFormat.format(Math.abs(profit)));
                            currentRow.put("tvProfitChange", summaryFormat.format(Math.abs(profit * 100.0f / buyTotal)) + "%");
                        }
                    }
                }

                if (showProgress) {
                    // Totals build up across calls, so the caller must zero totalProfit and
                    // totalBuyValue before the first page. The summary is repainted after every
                    // row, so only the last row's pass shows the full sum. The minus sign is
                    // stripped from the percentage, which leaves the sign to the colour and to
                    // profitView. While totalBuyValue is still 0, the percentage shows 0.
                    String totalProfitPercentStr = summaryFormat.format(totalBuyValue == 0.0f ? 0.0f : totalProfit * 100.0f / totalBuyValue) + "%";
                    totalProfitPercentStr = totalProfitPercentStr.replace("-", "");
                    totalProfitPercentStr = "(" + totalProfitPercentStr + ")";
                    totalBuyView.setText(numberFormat.format(totalBuyValue));
                    totalCurrentView.setText(numberFormat.format(totalBuyValue + totalProfit));
                    if (theme == QuoteConstants.themeLight) {
                        if (totalProfit > 0.0f) {
                            profitView.setTextColor(-16744448);
                            profitPercentView.setTextColor(-16744448);
                            profitView.setText("+" + summaryFormat.format(totalProfit));
                            profitPercentView.setText(totalProfitPercentStr);
                        } else if (totalProfit < 0.0f) {
                            profitView.setTextColor(-49152);
                            profitPercentView.setTextColor(-49152);
                            profitView.setText(summaryFormat.format(totalProfit));
                            profitPercentView.setText(totalProfitPercentStr);
                        } else {
                            profitView.setTextColor(Color.BLACK);
                            profitPercentView.setTextColor(Color.BLACK);
                            profitView.setText("+" + summaryFormat.format(totalProfit));
                            profitPercentView.setText(totalProfitPercentStr);
                        }
                    } else if (totalProfit > 0.0f) {
                        profitView.setTextColor(Color.GREEN);
                        profitPercentView.setTextColor(Color.GREEN);
                        profitView.setText("+" + summaryFormat.format(totalProfit));
                        profitPercentView.setText(totalProfitPercentStr);
                    } else if (totalProfit < 0.0f) {
                        profitView.setTextColor(Color.RED);
                        profitPercentView.setTextColor(Color.RED);
                        profitView.setText(summaryFormat.format(totalProfit));
                        profitPercentView.setText(totalProfitPercentStr);
                    } else {
                        profitView.setTextColor(Color.WHITE);
                        profitPercentView.setTextColor(Color.WHITE);
                        profitView.setText("+" + summaryFormat.format(totalProfit));
                        profitPercentView.setText(totalProfitPercentStr);
                    }
                    adapter.notifyDataSetChanged();
                    hideProgress();
                }
                i++;
            }
        } catch (Exception e) {
            // Any failure in the loop, such as a missing bundle key or an unparsable price, hides
            // the spinner, resets every row to unavailable and shows one toast.
            hideProgress();
            markPricesUnavailable();
            Toast.makeText(getApplicationContext(), resString(R.string.nstklist), Toast.LENGTH_LONG).show();
        }
    }

    /** 시세 조회 요청(자동 호출 포함) */
    private void requestQuotes() {
        // Requests quotes for all holdings in one query; MessageHandler uses it for retries and
        // for message 212, while refreshList uses the paged path.
        int count = storage.getPortfolioCount();
        profitView.setText("");
        profitPercentView.setText("");
        totalBuyView.setText("");
        totalCurrentView.setText("");
        if (count <= 0) {
            items.clear();
            adapter.notifyDataSetChanged();
            updateCountLabel();
            return;
        }
        loadItems();

        String codes = "";
        for (int i = 0; i < count && i < QuoteConstants.maxHoldings; i++) {
            String code = stockCodes[i];
            String type = stockTypes[i];
            // With enableCache the query lists bare codes; otherwise each entry is "type:code", so
            // with two holdings it becomes "type1:code1,type2:code2".
            if (QuoteConstants.enableCache) {
                codes += code;
                if (i < count - 1) {
                    codes += ",";
                }
                continue;
            }
            codes += type + ":" + code;
            if (i < count - 1) {
                codes += ",";
            }
        }
        // Both the primary and the backup URL are the templates with the same code list appended.
        queryQuotes(codes, count);
        updateCountLabel();
    }

    /** 시세 조회 요청(페이지 단위) */
    private void requestPage(Boolean singlePage, int sendCount, int index) {
        // The code list is rebuilt from the arrays for the given page, 1 or 2, each time a page is
        // requested.
        String codes = buildCodeRange(storage.getPortfolioCount(), index);
        startQuoteRequest(codes, singlePage, sendCount, index);
        updateCountLabel();
    }

    /**
     * Shows one toast for the first problem found and returns false; quantity is checked before
     * price, and a price of 0 is accepted.
     */
    private boolean validateInput(String qty, String price) {
        // Maps -1 to an empty field and -2 to unparsable text, so these two values can never be
        // accepted as a quantity.
        long quantity = parseLongOrError(qty);
        if (quantity == -1) {
            Toast.makeText(getApplicationContext(), resString(R.string.empty_quantity), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (quantity == -2) {
            Toast.makeText(getApplicationContext(), resString(R.string.invalid_quantity), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (quantity == 0) {
            Toast.makeText(getApplicationContext(), resString(R.string.zero_quantity), Toast.LENGTH_SHORT).show();
            return false;
        }
        // -1.0 means an empty field and -2.0 unparsable text; any other value, including 0,
        // passes.
        float priceValue = parseFloatOrError(price);
        if (priceValue == -1.0f) {
            Toast.makeText(getApplicationContext(), resString(R.string.empty_price), Toast.LENGTH_SHORT).show();
            return false;
        }
        if (priceValue == -2.0f) {
            Toast.makeText(getApplicationContext(), resString(R.string.invalid_price), Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    private float parseFloatOrError(String value) {
        try {
            if (value == null || value.length() == 0) {
                return -1.0f;
            }
            // NumberFormat accepts grouping separators and stops at the first character it cannot
            // use, so "1,234.5abc" gives 1234.5 under "en-US"; text with no leading number throws
            // and becomes -2.0.
            return numberFormat.parse(value).floatValue();
        } catch (Exception e) {
            return -2.0f;
        }
    }

    private long parseLongOrError(String value) {
        try {
            if (value == null || value.length() == 0) {
                return -1;
            }
            // Integer.parseInt takes plain digits only, so "1,000" or a value beyond the int range
            // returns -2.
            return Integer.parseInt(value);
        } catch (Exception e) {
            return -2;
        }
    }

    /** 삭제 버튼 클릭 */
    private void onDeleteClicked() {
        showDeleteDialog();
    }

    /**
     * Ends the loading state begun by showLoading: it clears the flag, restores the normal button
     * images and hides the spinner.
     */
    private void hideProgress() {
        loading = false;
        setButtonsIdle();
        ((ProgressBar) findViewById(R.id.pf_progress)).setVisibility(View.GONE);
    }

    private void setButtonsIdle() {
        refreshButton.setEnabled(true);
        refreshButton.setBackgroundResource(R.drawable.pf_button_img_03);
        addButton.setEnabled(true);
        addButton.setBackgroundResource(R.drawable.pf_button_img_04);
        deleteButton.setEnabled(true);
        deleteButton.setBackgroundResource(R.drawable.pf_button_img_05);
    }

    /**
     * The buttons stay enabled while loading; only their images change to the disabled versions.
     */
    private void setButtonsLoading() {
        refreshButton.setEnabled(true);
        refreshButton.setBackgroundResource(R.drawable.pf_button_img_03_disabled);
        addButton.setEnabled(true);
        addButton.setBackgroundResource(R.drawable.pf_button_img_04_disabled);
        deleteButton.setEnabled(true);
        deleteButton.setBackgroundResource(R.drawable.pf_button_img_05_disabled);
    }

    /** 번들에서 종목 코드의 위치를 찾는다. 없으면 100 */
    private int findBundleIndex(Bundle bundle, String code, String type) {
        // The bundle holds "StockSize" entries, each with its symbol at key "<i>_<symbol field>".
        int size = bundle.getInt("StockSize");
        int keyColumn = QuoteConstants.keyColumn;
        for (int i = 0; i < size; i++) {
            String keyPrefix = i + "_";
            String field = QuoteConstants.chartFieldNames[QuoteConstants.symbolFieldRow][keyColumn];
            String bundleCode = bundle.getString(keyPrefix + field);
            // Compares against the raw stored code, not the code with its exchange suffix removed,
            // so the reply must carry symbols exactly as stored.
            if (bundleCode.equals(code)) {
                return i;
            }
        }
        // 100 can only be read as "not found" while the bundle holds no more than 100 entries,
        // since real matches run from 0 to StockSize - 1.
        return 100;
    }

    private String buildCodeRange(int count, int page) {
        String codes = "";
        int start = 0;
        int end = 0;
        // Page 1 covers indices 0 to 18 and page 2 starts at index 19; with 25 holdings page 1
        // sends indices 0..18 and page 2 sends 19..24, since end = 25 - 20 + 19 = 24.
        if (page == 1) {
            start = 0;
            end = count >= 19 ? 18 : count - 1;
        } else {
            start = 19;
            end = count <= 38 ? count - 20 : 18;
            end += 19;
        }

        // Codes are joined by commas with no type prefix; the comma goes only between entries, so
        // one holding gives a single bare code.
        for (int i = start; i <= end && i < QuoteConstants.maxHoldings; i++) {
            codes += stockCodes[i];
            if (i < end && count > 1) {
                codes += ",";
            }
        }
        return codes;
    }

    /**
     * Rebuilds the parallel arrays and the row maps from storage, up to maxHoldings records, and
     * then shows the rows with empty price fields until a reply arrives.
     */
    private void loadItems() {
        try {
            int count = storage.getPortfolioCount();
            // Every slot's strings are emptied first so no code from an earlier, longer portfolio
            // stays behind a shorter one.
            for (int i = 0; i < QuoteConstants.maxHoldings; i++) {
                stockCodes[i] = "";
                stockTypes[i] = "";
                stockNames[i] = "";
            }
            if (count <= 0) {
                return;
            }

            // Stored prices are read with the saved locale, which can differ from the current one
            // if normalizeStoredData failed to convert them.
            String[] localeParts = storage.getLangCountry().split("-");
            NumberFormat localeFormat = NumberFormat.getNumberInstance(new Locale(localeParts[0], localeParts[1]));
            // 레코드 형식: 종류;코드;이름;매입가;현재가;수량@@
            String[] records = storage.getAllPortfolios().split("@@");
            int total = records.length;
            items.clear();

            // j and index always move together, so each array slot matches the record and the row
            // at the same position.
            int j = 0;
            int index = 0;
            while (index < total && index < QuoteConstants.maxHoldings) {
                Map row = new HashMap();
                String[] fields = records[index].split(";");
                String type = fields[0];
                String code = fields[1];
                String name = fields[2];
                String priceStr = fields[3];
                String presentPriceStr = fields[4];
                String qtyStr = fields[5];

                stockTypes[j] = type;
                stockCodes[j] = code;
                stockNames[j] = name;

                if (priceStr.length() <= 0) {
                    buyPrices[j] = 0.0f;
                } else {
                    // Formatting and parsing again with numberFormat rounds the price to two
                    // fraction digits, for example 10.126 becomes "10.13" and then 10.13.
                    float parsedPrice = localeFormat.parse(priceStr).floatValue();
                    String savedPrice = numberFormat.format(parsedPrice);
                    buyPrices[j] = numberFormat.parse(savedPrice).floatValue();
                }
                if (presentPriceStr.length() <= 0) {
                    marketPrices[j] = 0.0f;
                } else {
                    float presentPrice = localeFormat.parse(presentPriceStr).floatValue();
                    String savedPrice = numberFormat.format(presentPrice);
                    marketPrices[j] = numberFormat.parse(savedPrice).floatValue();
                }
                // A quantity that is not a plain integer throws, which empties the stored
                // portfolio in the catch block below.
                quantities[j] = Integer.parseInt(qtyStr);

                row.put("tvStockNumber", SymbolSuffixStripper.stripExchangeSuffix(code, type));
                row.put("tvStockPrice", "");
                row.put("tvStockChange", "");
                row.put("tvTotalBuyValue", "");
                row.put("tvTotalCurrentValue", "");
                row.put("tvTotalProfit", "");
                row.put("tvProfitChange", "");
                row.put("tvStockType", stockTypes[j]);
                row.put("tvStockName", stockNames[j]);
                row.put("tvBuyQty1", numberFormat.format(quantities[j]));

                items.add(row);
                j++;
                index++;
            }
        } catch (Exception e) {
            // On any parse failure the stored portfolio is wiped, while rows already added to
            // items are kept for this screen.
            storage.setAllPortfolios("");
            storage.setLangCountry(locale);
        }
    }

    private void onSearchResult(androidx.activity.result.ActivityResult result) {
        // Only the result code for a newly added holding triggers a reload; any other result
        // leaves the list as it is.
        if (result.getResultCode() == QuoteConstants.resultHoldingAdded) {
            retryCount = 0;
            refreshList();
        }
    }

    private void saveSelectedDeletions() {
        int total = items.size();
        String all = "";
        for (int i = 0; i < total; i++) {
            // The key must be built exactly as in the dialog listener, index first and code
            // second, or the ticked rows would not match.
            String key = i + stockCodes[i];
            if (!selectedKeys.contains(key)) {
                String code = stockCodes[i];
                String type = stockTypes[i];
                String name = stockNames[i];
                String buyPriceStr = numberFormat.format(buyPrices[i]);
                String qtyStr = String.valueOf(quantities[i]);
                all += type + ";" + code + ";" + name + ";" + buyPriceStr
                        + ";;" + qtyStr + "@@";
            }
        }
        // Deleted holdings are dropped by writing only the unticked records; refreshList then
        // reloads the arrays so the indices move up to fill the gaps.
        storage.setAllPortfolios(all);
        storage.setLangCountry(locale);
        refreshList();
    }

    /**
     * Clears the summary, reloads holdings from storage and starts a paged quote request; with no
     * holdings it only empties the list and the count.
     */
    private void refreshList() {
        int count = storage.getPortfolioCount();
        profitView.setText("");
        profitPercentView.setText("");
        totalBuyView.setText("");
        totalCurrentView.setText("");
        if (count <= 0) {
            items.clear();
            adapter.notifyDataSetChanged();
            updateCountLabel();
            return;
        }
        loadItems();

        // More than 19 holdings need two pages; for example 20 holdings give sendCount 2 with
        // indices 0..18 on page 1 and index 19 on page 2.
        Boolean singlePage = Boolean.TRUE;
        int sendCount = 1;
        if (count > 19) {
            singlePage = Boolean.FALSE;
            sendCount = 2;
        }
        // Totals are zeroed here, in the full-result message and at a reply's first page, because
        // applyResults adds each page onto them.
        totalProfit = 0.0f;
        totalBuyValue = 0.0f;
        requestPage(singlePage, sendCount, 1);
    }

    private void initList() {
        items = new ArrayList();
        String storedLine = storage.getAllPortfolios();
        String[] records = storedLine.split("@@");
        int total = records.length;
        // Splitting an empty string still gives one empty element, so the count is forced to 0 to
        // avoid reading fields from it.
        if (storedLine.length() <= 0) {
            total = 0;
        }

        for (int i = 0; i < total && i < QuoteConstants.maxHoldings; i++) {
            Map map = new HashMap();
            String[] fields = records[i].split(";");
            String type = fields[0];
            String code = fields[1];
            String name = fields[2];
            String priceStr = fields[3];
            String presentPriceStr = fields[4];
            String qtyStr = fields[5];
            String displayCode = SymbolSuffixStripper.stripExchangeSuffix(code, type);

            map.put("tvStockName", name);
            map.put("tvStockType", type);
            map.put("tvStockNumber", displayCode);
            map.put("tvStockPrice", "");
            map.put("tvStockChange", "");
            map.put("tvTotalBuyValue", "");
            map.put("tvTotalCurrentValue", "");
            map.put("tvTotalProfit", "");
            map.put("tvProfitChange", "");
            items.add(map);
        }

        // The key array and the view-id array pair up by position, so a key and its view must be
        // added or removed at the same index in both.
        adapter = new StockListAdapter(this, items, R.layout.list_portfolios_item,
                new String[]{"tvStockNumber", "tvStockName", "tvStockPrice", "tvStockChange",
                        "tvTotalBuyValue", "tvTotalCurrentValue", "tvTotalProfit", "tvProfitChange",
                        "tvBuyQty1", "tvBuyQty2"},
                new int[]{R.id.stock_number, R.id.stock_name, R.id.stock_price, R.id.stock_change,
                        R.id.stock_total_buy_value, R.id.stock_total_current_value,
                        R.id.stock_profit, R.id.stock_total_profit_change,
                        R.id.stock_buy_quantity_1, R.id.stock_buy_quantity_2}, theme);
        listView.setAdapter(adapter);
    }

    private void setupListListener() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView adapterView, View view, int position, long id) {
                // Taps on rows past the stored count are ignored, so the arrays are only read at
                // indices that were loaded.
                if (position >= storage.getPortfolioCount()) {
                    return;
                }
                selectedIndex = position;
                showEditPopup(stockCodes[position], stockNames[position], stockTypes[position],
                        buyPrices[position], quantities[position]);
            }
        });
    }

    /**
     * Marks every row as having no price, with "-" and "e", while keeping its buy value and
     * quantity; used after a failed parse and when retries run out.
     */
    private void markPricesUnavailable() {
        int total = items.size();
        for (int i = 0; i < total; i++) {
            Map row = (Map) items.get(i);
            float totalBuyValue = buyPrices[i] * quantities[i];
            String displayCode = SymbolSuffixStripper.stripExchangeSuffix(stockCodes[i], stockTypes[i]);
            row.put("tvStockName", stockNames[i]);
            row.put("tvStockType", stockTypes[i]);
            row.put("tvStockNumber", displayCode);
            row.put("tvStockPrice", "-");
            row.put("tvStockChange", "e");
            row.put("tvTotalBuyValue", numberFormat.format(totalBuyValue));
            row.put("tvTotalCurrentValue", "-");
            row.put("tvProfitChange", "e");
            row.put("tvTotalProfit", "-");
            row.put("tvBuyQty1", numberFormat.format(quantities[i]));
        }
        adapter.notifyDataSetChanged();
    }

    private void updateCountLabel() {
        // items is still null before initList runs.
        if (items != null) {
            ((TextView) findViewById(R.id.stock_count)).setText(items.size() + "/" + QuoteConstants.maxHoldings);
        }
    }

    protected void showDeleteDialog() {
        int count = items.size();
        if (count <= 0) {
            return;
        }
        boolean[] checked = new boolean[count];
        itemLabels = new CharSequence[count];
        // Ticks from an earlier dialog are dropped, since every box starts unchecked.
        selectedKeys.clear();
        for (int i = 0; i < count; i++) {
            String code = SymbolSuffixStripper.stripExchangeSuffix(stockCodes[i], stockTypes[i]);
            itemLabels[i] = code;
        }

        DialogInterface.OnMultiChoiceClickListener listener = new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                // Stored on each toggle and removed on untick, so selectedKeys always matches the
                // boxes that are ticked.
                String key = which + stockCodes[which];
                if (isChecked) {
                    selectedKeys.add(key);
                    return;
                }
                selectedKeys.remove(key);
            }
        };

        int themeId = (theme == QuoteConstants.themeLight) ?
                R.style.portfolios_theme_light : R.style.portfolios_theme_dark;

        AlertDialog.Builder builder = new AlertDialog.Builder(this, themeId);
        // The dialog cannot be cancelled by tapping outside, so it closes only through its two
        // buttons and the delete runs only from the positive one.
        builder.setTitle(resString(R.string.register_option))
                .setMultiChoiceItems(itemLabels, checked, listener)
                .setCancelable(false)
                .setPositiveButton(resString(R.string.delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveSelectedDeletions();
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(resString(R.string.check), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void startQuery(String url, String backupUrl) {
        // A new QuoteFetcher thread is started for every request; the primary URL and the backup
        // URL both go to it along with the handler.
        requestThread = new QuoteFetcher(handler, url, QuoteConstants.listQuoteMode, QuoteConstants.quoteQueryType, backupUrl);
        requestThread.start();
    }

    private void queryQuotes(String codes, int count) {
        // An empty code list sends no request.
        if (codes.length() > 0) {
            String url = QuoteConstants.quoteUrlV7Template + codes;
            String backupUrl = QuoteConstants.quoteUrlV6Template + codes;
            startQuery(url, backupUrl);
        }
    }

    private void startQuoteRequest(String codes, Boolean singlePage, int sendCount, int index) {
        if (codes.length() > 0) {
            // The spinner starts only for a one-page request or for page 1 of two, so it stays
            // visible without restarting while page 2 is fetched.
            if (sendCount == 1 || (sendCount == 2 && index == 1)) {
                String title = resString(R.string.loading);
                String message = resString(R.string.wait);
                showLoading(title, message);
            }
            // sendCount and index go to the task so that the reply carries them back to
            // MessageHandler, which uses them to decide whether to fetch page 2.
            new QuoteFetchTask(handler, QuoteConstants.listQuoteMode, QuoteConstants.quoteQueryType, codes, singlePage, sendCount, index).start();
        }
    }

    /**
     * Writes the same record layout as saveEditedStock with no row changed, using buy prices
     * rounded by numberFormat.
     */
    private void saveAll() {
        int total = items.size();
        String all = "";
        for (int i = 0; i < total; i++) {
            String code = stockCodes[i];
            String type = stockTypes[i];
            String name = stockNames[i];
            String buyPriceStr = numberFormat.format(buyPrices[i]);
            String qtyStr = String.valueOf(quantities[i]);
            all += type + ";" + code + ";" + name + ";" + buyPriceStr
                    + ";;" + qtyStr + "@@";
        }
        storage.setAllPortfolios(all);
        storage.setLangCountry(locale);
    }

    private void showError() {
        Toast.makeText(this, R.string.wait, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onBackPressed() {
        // Leaving is refused while a request is running and a toast asks the user to wait.
        if (loading) {
            showError();
            return;
        }
        setResult(QuoteConstants.resultBack);
        super.onBackPressed();
    }

    private void showEditPopup(String code, String name, String type, float price, int qty) {
        // Only one edit popup may be open; a second tap while it is showing is ignored.
        if (popupWindow != null && popupWindow.isShowing()) {
            return;
        }

        View popupView;
        if (theme == QuoteConstants.themeLight) {
            popupView = getLayoutInflater().inflate(R.layout.portfolios_edit_light, null);
        } else {
            popupView = getLayoutInflater().inflate(R.layout.portfolios_edit_dark, null);
        }

        final EditText quantityInput = (EditText) popupView.findViewById(R.id.stock_buy_quantity);
        final EditText priceInput = (EditText) popupView.findViewById(R.id.stock_buy_price);
        TextView nameView = (TextView) popupView.findViewById(R.id.stock_edit_name);
        Button confirmButton = (Button) popupView.findViewById(R.id.confirm_button);
        Button closeButton = (Button) popupView.findViewById(R.id.close_button);

        // The popup starts with the stored quantity and the buy price formatted in the current
        // locale, the same format parseFloatOrError reads back.
        quantityInput.setText(String.valueOf(qty));
        priceInput.setText(numberFormat.format(price));
        nameView.setText(name);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String quantityText = quantityInput.getText().toString().trim();
                String priceText = priceInput.getText().toString().trim();
                if (!validateInput(quantityText, priceText)) {
                    return;
                }
                // Storing the text fields as typed works because validateInput has already parsed
                // both.
                saveEditedStock(quantityText, priceText);
                popupWindow.dismiss();
                popupWindow = null;
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });

        // On this one SDK level the popup fills the screen; on all others it wraps its content.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.N) {
            popupWindow = new PopupWindow(popupView,
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT,
                    false);
        } else {
            popupWindow = new PopupWindow(popupView,
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    false);
        }
        popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);
        // Focus is turned on after the popup is shown, and update() is needed so a showing
        // PopupWindow applies the change and the text fields can take input.
        popupWindow.setFocusable(true);
        popupWindow.update();
    }

    private void showLoading(String title, String message) {
        // Only marks the loading state and shows an indeterminate spinner; title and message are
        // not displayed.
        loading = true;
        setButtonsLoading();
        ProgressBar progress = (ProgressBar) findViewById(R.id.pf_progress);
        progress.setVisibility(View.VISIBLE);
        progress.setIndeterminate(true);
    }

    public String resString(int id) {
        return getString(id);
    }

    @Override
    public void onClick(View view) {
        // A manual refresh resets the retry budget before reloading.
        if (view.getId() == R.id.refresh_button) {
            retryCount = 0;
            refreshList();
            return;
        }
        if (view.getId() == R.id.add_button) {
            // The count comes from storage, not from items, so the limit holds even while the list
            // is still loading.
            int current = storage.getPortfolioCount();
            // Adding stops at maxHoldings, which is the size of the holding arrays.
            if (current >= QuoteConstants.maxHoldings) {
                Toast.makeText(getApplicationContext(),
                        getString(R.string.str_alert_3) + " " + QuoteConstants.maxHoldings, Toast.LENGTH_SHORT).show();
            } else {
                launchSearch();
            }
            return;
        }
        if (view.getId() == R.id.delete_button) {
            onDeleteClicked();
            return;
        }
    }

    /**
     * Bound to the main looper so handleMessage runs on the UI thread and can update views and the
     * shared totals and arrays.
     */
    public class MessageHandler extends Handler {
        public MessageHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            Bundle bundle;
            switch (msg.what) {
                // A full result: totals restart from 0 and applyResults runs with resetProgress,
                // so rows with no quote are marked unavailable.
                case 1:
                    bundle = msg.getData();
                    hideProgress();
                    totalProfit = 0.0f;
                    totalBuyValue = 0.0f;
                    applyResults(bundle, true, true);
                    return;
                // A paged reply, carrying the sendCount and index it was requested with.
                case 211:
                    bundle = msg.getData();
                    int sendCount = bundle.getInt("sendCount");
                    int index = bundle.getInt("index");
                    // The first page of a reply starts the totals afresh, as a full result does.
                    if (index == 1) {
                        totalProfit = 0.0f;
                        totalBuyValue = 0.0f;
                    }
                    // Page 1 of two only adds to the totals without repainting; page 2, or a
                    // single page, repaints the summary and the list.
                    if (sendCount == 2 && index == 1) {
                        applyResults(bundle, false, false);
                    } else {
                        applyResults(bundle, true, false);
                    }
                    // Page 2 is requested only after page 1 has been applied, so the totals from
                    // both pages add up in order.
                    if (sendCount == 2 && index == 1) {
                        requestPage(Boolean.TRUE, sendCount, 2);
                        return;
                    }
                    return;
                case 3:
                case 5:
                case 8:
                    // Messages 3, 5 and 8 are all retried with a one-query requestQuotes, at most
                    // six times in a row; after that, or once the activity is destroyed, every row
                    // is marked unavailable.
                    if (!destroyed && retryCount < 6) {
                        requestQuotes();
                    } else {
                        markPricesUnavailable();
                        hideProgress();
                    }
                    // The counter goes on rising after giving up and goes back to 0 only on a
                    // manual refresh or an added holding.
                    retryCount++;
                    return;
                // Requests all quotes in one query without touching the retry count.
                case 212:
                    requestQuotes();
                    return;
                default:
                    return;
            }
        }
    }
}
