/*
 * Shows a watchlist of up to StockConstants.pageSize stocks on one of three pages and keeps its
 * quotes current. Each page is stored in StockPrefs as records split by "@@", each with eight ";"
 * fields: id, type, number, name, price, change, percent and time. The stored text is parsed into
 * row maps in stockRows, which the adapter displays. refreshStocks joins the row ids with "|" and
 * hands them to a PriceUpdateTask, which reports back through StockHandler on the main thread.
 * Success copies the quotes into the rows and saves them; the listed failure codes retry or give
 * up. While a fetch runs, isBusy is set and the navigation buttons are disabled until
 * resetStockRows and hideProgress restore them.
 */
package com.lorrilix.yourstock.goo;

import stock.StockConstants;
import stock.StockPrefs;
import finance.symbol.AppPrefs;
import finance.symbol.QuoteConstants;
import finance.symbol.ToolbarHelper;
import finance.web.PriceUpdateTask;
import ads.AdManager;
import app.stock.adapter.StockPriceAdapter;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.lorrilix.yourstock.R;
import com.lorrilix.yourstock.RateActivity;
import com.lorrilix.yourstock.RemindingActivity;
import com.lorrilix.yourstock.StockMainActivity;
import com.lorrilix.yourstock.goo.alphabet.xGooSingleActivity;
import com.lorrilix.yourstock.goo.blog.xBlogActivity;
import com.lorrilix.yourstock.goo.currency.xExchangeRateActivity;
import com.lorrilix.yourstock.watchlist.edit.xStockEditActivity;
import com.lorrilix.yourstock.goo.internationalindices.xStockIndicesMainActivity;
import com.lorrilix.yourstock.goo.portfolios.xStockPortfoliosActivity;
import com.lorrilix.yourstock.goo.rss.xStockNewsActivity;
import com.lorrilix.yourstock.goo.webview.xWebViewActivity;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements View.OnClickListener so that the seven footer and header buttons found in onCreate
 * share the single onClick dispatcher below.
 */
public class xStockMainActivity extends AppCompatActivity implements View.OnClickListener {

    private Button refreshButton;
    private Button editButton;
    private Button portfoliosButton;
    private Button menuButton;
    private Button firstPageButton;
    private Button secondPageButton;
    private Button thirdPageButton;

    /**
     * Holds row maps keyed "tvStockId", "tvStockType", "tvStockNumber", "tvStockName",
     * "tvStrikePrice", "tvChange", "tvChangePercent", "tvTime" and "uiChange". The same list
     * instance is passed to the adapter, so later loads change it in place and then call
     * notifyDataSetChanged instead of replacing it.
     */
    private List stockRows;
    private ListView stockListView;
    private StockPriceAdapter rowAdapter;

    /**
     * Stores each page's record text and the name of the page last selected.
     */
    private StockPrefs pageStore;
    /**
     * Receives the fetch results posted by PriceUpdateTask; created in onCreate before the first
     * refreshStocks call.
     */
    private StockHandler stockHandler;
    private int listIndex = 0;
    /**
     * Read from pageStore's default mode in onCreate and passed to the adapter and to applyTheme.
     */
    private int viewMode;
    /**
     * Number of rows filled by the last loadStockRows; only that method sets it, and list clicks
     * at or past this position are ignored.
     */
    private int visibleRowCount = 0;

    /**
     * Page name used as the pageStore key; the tab buttons set it to "1", "2" or "3", and onCreate
     * takes it from pageStore.getPage.
     */
    private String currentPage;

    /**
     * True from markRowsUpdating until resetStockRows ends the refresh.
     */
    private boolean isRefreshing = false;

    /**
     * Copied from StockConstants when the activity is constructed; it gates every AdManager call
     * in the lifecycle methods.
     */
    private boolean adsEnabled = StockConstants.adsEnabled;

    private long lastBackPress = 0;

    private Toast busyToast = null;
    private Toast exitToast = null;

    private AdManager adManager;

    private boolean firstLoad = true;
    /**
     * Set by showProgress and cleared by hideProgress. While it is true, back presses and the
     * classic, exchange and indices menu items only show a wait toast.
     */
    private boolean isBusy = false;
    /**
     * Set in onDestroy and before the exchange or indices screens open, and cleared in onResume;
     * the handler stops retrying failed fetches while it is true.
     */
    private boolean isPaused = false;

    private boolean initialized = false;

    private AppPrefs launchCounter;
    /**
     * Cached copy of launchCounter's rate state, compared with 169 in showRateOrReminder.
     */
    private int launchCount;

    /**
     * Counts failure messages from the handler. The refresh button, a successful edit result and
     * onCreate each reset it to 0.
     */
    private int retryCount = 0;
    private final int requestCode = 54;

    /**
     * Created enabled, so once onCreate registers it, every back press goes to handleBackPressed
     * rather than the default finish.
     */
    private OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            handleBackPressed();
        }
    };

    /**
     * Registered as a field initializer because AndroidX requires registerForActivityResult to be
     * called before the activity is started; results from the edit screen go to handleEditResult.
     */
    ActivityResultLauncher editLauncher =
        registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            result -> handleEditResult(result)
        );

    /**
     * Refuses to close while a fetch is in progress, so the activity is not finished with the
     * progress bar and disabled tabs still pending.
     */
    private void handleBackPressed() {
        if (isBusy) {
            showBusyToast();
            return;
        }
        finish();
    }

    /**
     * Only RESULT_OK reloads. It re-reads the stored page through refreshStocks and fetches new
     * quotes, with a fresh retry budget. Any other result leaves the list as it was.
     */
    private void handleEditResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            retryCount = 0;
            refreshStocks();
        }
    }

    /**
     * Empty callback handed to MobileAds.initialize in onCreate; the status is ignored.
     */
    private static void onAdsInitialized(InitializationStatus status) {}

    private void showRateOrReminder() {
        // After every complete quote update, a launch count below 169 opens the reminder.
        // openReminder sets the count to 169, so later updates show the rate screen instead, when
        // canShowRate allows it.
        if (launchCount < 169) {
            openReminder();
        } else {
            showRateDialog();
        }
    }

    /**
     * The title and message arguments are not shown. Setting visibility 0 (View.VISIBLE) and
     * isBusy together is what blocks back presses and some menu items.
     */
    private void showProgress(String title, String message) {
        isBusy = true;
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        progressBar.setVisibility(0);
        progressBar.setIndeterminate(true);
    }

    /**
     * Visibility 8 is View.GONE, so the bar takes no layout space once the fetch ends.
     */
    private void hideProgress() {
        isBusy = false;
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.progress_bar);
        progressBar.setVisibility(8);
    }

    /**
     * Opens RateActivity only when launchCounter exists and canShowRate returns true; otherwise it
     * does nothing.
     */
    public void showRateDialog() {
        if (launchCounter != null && launchCounter.canShowRate()) {
            Intent intent = new Intent();
            intent.setClass(this, RateActivity.class);
            startActivity(intent);
        }
    }

    /**
     * When launchCounter is null, only the cached launchCount changes and no screen opens.
     */
    public void openReminder() {
        launchCount = 169;
        if (launchCounter != null) {
            launchCounter.setRateState(169);
            Intent intent = new Intent();
            intent.setClass(this, RemindingActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Saves app mode 1 before starting StockMainActivity, then finishes so back does not return
     * here.
     */
    private void openClassicMain() {
        launchCounter.setAppMode(1);
        startActivity(new Intent(this, StockMainActivity.class));
        finish();
    }

    /**
     * Returns early when the list is empty; otherwise it passes the row's id, number, name, type
     * and the current page to the detail screen. The index is taken as given from the click
     * position.
     */
    private void openStockDetail(int index) {
        int count;
        if (stockRows != null) {
            count = stockRows.size();
        } else {
            count = 0;
        }
        if (count == 0) {
            return;
        }

        Map<String,Object> stockMap =
            (Map<String,Object>) stockRows.get(index);

        Intent intent = new Intent();
        Bundle extras = new Bundle();
        extras.putString("stockId", (String) stockMap.get("tvStockId"));
        extras.putString("stockNumber", (String) stockMap.get("tvStockNumber"));
        extras.putString("stockName", (String) stockMap.get("tvStockName"));
        extras.putString("stockType", (String) stockMap.get("tvStockType"));
        extras.putString("page", currentPage);

        intent.putExtras(extras);
        intent.setClass(this, xGooSingleActivity.class);
        startActivity(intent);
    }

    private void openExchangeRates() {
        Intent intent = new Intent();
        intent.setClass(this, xExchangeRateActivity.class);
        startActivity(intent);
    }

    /**
     * Started through editLauncher so its result comes back to handleEditResult. onClick saves the
     * rows first, so the stored page text holds the latest quotes when the editor starts.
     */
    private void openStockEdit() {
        Intent intent = new Intent();
        Bundle extras = new Bundle();
        extras.putString("page", currentPage);
        intent.putExtras(extras);
        intent.setClass(this, xStockEditActivity.class);
        editLauncher.launch(intent);
    }

    private void openBlog() {
        Intent intent = new Intent();
        intent.setClass(this, xBlogActivity.class);
        startActivity(intent);
    }

    private void openPortfolios() {
        Intent intent = new Intent();
        intent.setClass(xStockMainActivity.this, xStockPortfoliosActivity.class);
        startActivity(intent);
    }

    /**
     * Uses openUrl with JavaScript off, so the page opens either in the in-app web view or in an
     * external browser.
     */
    private void openMarketHolidays() {
        String holidayUrl = "https://isstockmarketopen.com/market-holidays/australia/";
        openUrl(holidayUrl, "isstockmarketopen.com", false);
    }

    /**
     * Opens the news screen with fixed "world" values instead of a row, marking the caller with
     * from = 1.
     */
    private void openWorldNews() {
        Intent intent = new Intent();
        Bundle extras = new Bundle();
        extras.putString("stockNumber", "world");
        extras.putString("stockName", getString(R.string.ticker_world));
        extras.putString("stockType", "world");
        extras.putInt("from", 1);
        intent.putExtras(extras);
        intent.setClass(this, xStockNewsActivity.class);
        startActivity(intent);
    }

    /**
     * Builds the quote address as symbol, ":" and exchange; for type "INDEXA" and number "ABC" the
     * path ends in "ABC:INDEXA". The web-view branch differs from openUrl in turning JavaScript on
     * and showing the button layout. With cacheEnabled false, as onCreate sets it, the address
     * goes to openUrl instead.
     */
    private void openGoogleFinance(String exchange, String symbol) {
        String googleUrl = "https://www.google.com.au/finance/quote/" + symbol + ":" + exchange;

        if (StockConstants.cacheEnabled) {
            Intent intent = new Intent();
            Bundle extras = new Bundle();
            extras.putString("url", googleUrl);
            extras.putString("company", "Google");
            extras.putBoolean("enableAdmob", false);
            extras.putBoolean("isJavaScript", true);
            extras.putBoolean("buttonLayoutVisibility", true);
            intent.putExtras(extras);
            intent.setClass(this, xWebViewActivity.class);
            startActivity(intent);
        } else {
            openUrl(googleUrl, "Google", false);
        }
    }

    /**
     * Case-sensitive prefix test: "INDEXA" gives true, while "index" or "EQ" give false. A null
     * type would throw NullPointerException, so rows must carry a type.
     */
    private boolean isIndexStock(String type) {
        if (type.startsWith("INDEX")) {
            return true;
        }
        return false;
    }

    private void openIndices() {
        Intent intent = new Intent();
        intent.setClass(this, xStockIndicesMainActivity.class);
        startActivity(intent);
    }

    private void openWebsite() {
        Intent intent = new Intent();
        intent.setClass(this, xStockWebSiteActivity.class);
        startActivity(intent);
    }

    /**
     * The in-app branch hands the address to xWebViewActivity with ads off. The other branch sets
     * a selector intent for a browsable http link, so the ACTION_VIEW intent resolves only to apps
     * that handle plain web links, such as a browser, rather than to an app that claims this
     * address. If no activity can take the intent, the exception is swallowed and nothing opens.
     */
    private void openUrl(String url, String title, boolean isJavaScript) {
        if (StockConstants.cacheEnabled) {
            Intent intent = new Intent();
            Bundle extras = new Bundle();
            extras.putString("url", url);
            extras.putString("company", title);
            extras.putBoolean("enableAdmob", false);
            extras.putBoolean("isJavaScript", isJavaScript);
            extras.putBoolean("buttonLayoutVisibility", false);
            intent.putExtras(extras);
            intent.setClass(this, xWebViewActivity.class);
            startActivity(intent);
        } else {
            try {
                Intent intentFilter = new android.content.Intent();
                intentFilter
                    .setAction(android.content.Intent.ACTION_VIEW)
                    .addCategory(android.content.Intent.CATEGORY_BROWSABLE)
                    .setData(android.net.Uri.fromParts("http", "", null));

                Intent intent = new android.content.Intent()
                    .setAction(android.content.Intent.ACTION_VIEW)
                    .addCategory(android.content.Intent.CATEGORY_BROWSABLE)
                    .setData(android.net.Uri.parse(url));

                intent.setSelector(intentFilter);
                startActivity(intent);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Persists the page choice before loading so pageStore and currentPage agree. A page with
     * entries goes through reloadAndRefresh and a quote fetch. An empty page only reloads, which
     * clears the rows, and updates the tab buttons, with no fetch.
     */
    private void switchPage(String pageName) {
        int count = pageStore.countStockEntries(pageName);
        pageStore.setPage(pageName);
        currentPage = pageName;

        if (count > 0) {
            reloadAndRefresh();
            return;
        }

        loadStockRows();
        updateTabButtons();
    }

    /**
     * Ends a refresh. enableTabs turns on all three page tabs, so updateTabButtons must follow it
     * to disable the current page's tab again. uiChange returns to "0" for the first pageSize
     * rows.
     */
    private void resetStockRows() {
        isRefreshing = false;
        listIndex = 0;
        enableTabs();
        updateTabButtons();
        for (int i = 0; i < StockConstants.pageSize && i < stockRows.size(); i++) {
            ((Map) stockRows.get(i)).put("uiChange", "0");
        }
        if (rowAdapter != null) {
            rowAdapter.notifyDataSetChanged();
        }
    }

    /**
     * An empty stored page is loaded, which clears the rows, then reset with no fetch. Otherwise
     * the rows are reloaded and count becomes the list size. For ids A, B and C the request text
     * is "A|B|C", with no separator after the last id.
     */
    private void refreshStocks() {
        int count;
        count = pageStore.countStockEntries(currentPage);

        if (count <= 0) {
            loadStockRows();
            resetStockRows();
            return;
        }

        listIndex = 0;
        loadStockRows();

        if (stockRows != null) {
            count = stockRows.size();
        }

        if (count == 0) {
            return;
        }

        markRowsUpdating();

        String requestText = "";
        for (int i = 0; i < count; i++) {
            Map<String,Object> stockMap =
                (Map<String,Object>) stockRows.get(i);
            String stockId = (String) stockMap.get("tvStockId");
            requestText = requestText + stockId;
            if (i < count - 1) {
                requestText = requestText + "|";
            }
        }

        fetchQuotes(requestText, count);
    }

    /**
     * Shows the busy drawables on every navigation button and disables them while quotes are
     * fetched; the menu button stays enabled.
     */
    private void disableTabs() {
        refreshButton.setEnabled(false);
        refreshButton.setBackgroundResource(R.drawable.p_main_refresh_1);
        editButton.setEnabled(false);
        editButton.setBackgroundResource(R.drawable.p_main_edit_1);
        portfoliosButton.setEnabled(false);
        portfoliosButton.setBackgroundResource(R.drawable.p_main_portfolios_1);
        firstPageButton.setEnabled(false);
        firstPageButton.setBackgroundResource(R.drawable.p_main_1_0);
        secondPageButton.setEnabled(false);
        secondPageButton.setBackgroundResource(R.drawable.p_main_2_0);
        thirdPageButton.setEnabled(false);
        thirdPageButton.setBackgroundResource(R.drawable.p_main_3_0);
    }

    /**
     * Restores the idle drawables and enables every navigation button, including the current page
     * tab, which updateTabButtons then disables again.
     */
    private void enableTabs() {
        refreshButton.setEnabled(true);
        refreshButton.setBackgroundResource(R.drawable.p_main_refresh_0);
        editButton.setEnabled(true);
        editButton.setBackgroundResource(R.drawable.p_main_edit_0);
        portfoliosButton.setEnabled(true);
        portfoliosButton.setBackgroundResource(R.drawable.p_main_portfolios_0);
        firstPageButton.setEnabled(true);
        firstPageButton.setBackgroundResource(R.drawable.p_main_1_1);
        secondPageButton.setEnabled(true);
        secondPageButton.setBackgroundResource(R.drawable.p_main_2_1);
        thirdPageButton.setEnabled(true);
        thirdPageButton.setBackgroundResource(R.drawable.p_main_3_1);
    }

    /**
     * Looks up "StockSize" and compares stockId with each "<i>_id" in order, returning the first
     * match. For example, with StockSize 2 and "1_id" equal to stockId, it returns 1. If nothing
     * matches it returns 100, which applyQuoteBundle treats as not found.
     */
    private int findStockIndex(Bundle bundle, String stockId) {
        int count = bundle.getInt("StockSize");
        for (int i = 0; i < count; i++) {
            String prefix = i + "_";
            String id = bundle.getString(prefix + "id");
            if (stockId.equals(id)) {
                return i;
            }
        }
        return 100;
    }

    private void loadStockRows() {
        int index;
        if (pageStore.countStockEntries(currentPage) > 0) {
            String[] parts = pageStore.getStockData(currentPage).split("@@");
            int partCount = parts.length;
            int i = 0;
            for (index = 0; i < partCount && index < StockConstants.pageSize; index++, i++) {
                String[] fields = parts[i].split(";");
                String stockId = fields[0];
                String stockType = fields[1];
                String stockNumber = fields[2];
                String stockName = fields[3];
                String price = fields[4];
                String change = fields[5];
                String percent = fields[6];
                String time = fields[7];

                // Empty fields become "-" so that saved records never end in empty fields, which
                // String.split would drop and so shorten the record below eight fields.
                if ("".equals(price)) {
                    price = "-";
                }

                if ("".equals(change)) {
                    change = "-";
                }

                if ("".equals(percent)) {
                    percent = "-";
                }

                if ("".equals(time)) {
                    time = "-";
                }

                if (index >= stockRows.size()) {
                    Map<String,Object> rowMap = new HashMap();
                    rowMap.put("tvStockId", stockId);
                    rowMap.put("tvStockType", stockType);
                    rowMap.put("tvStockNumber", stockNumber);
                    rowMap.put("tvStockName", stockName);
                    rowMap.put("tvTime", time);
                    rowMap.put("tvStrikePrice", price);
                    rowMap.put("tvChange", change);
                    rowMap.put("uiChange", "1");
                    rowMap.put("tvChangePercent", percent);
                    stockRows.add(rowMap);
                } else {
                    Map<String,Object> rowMap =
                        (Map<String,Object>) stockRows.get(index);
                    rowMap.put("tvStockId", stockId);
                    rowMap.put("tvStockType", stockType);
                    rowMap.put("tvStockNumber", stockNumber);
                    rowMap.put("tvStockName", stockName);
                    rowMap.put("tvTime", time);
                    rowMap.put("tvStrikePrice", price);
                    rowMap.put("tvChange", change);
                    rowMap.put("uiChange", "1");
                    rowMap.put("tvChangePercent", percent);
                }
            }
        } else {
            index = 0;
        }

        // drop rows left over beyond the stored entries
        while (index < stockRows.size() && (Map) stockRows.get(index) != null) {
            stockRows.remove(index);
        }
        // Clicks on positions at or past this count are ignored by setupListClicks.
        visibleRowCount = index;
        rowAdapter.notifyDataSetChanged();
    }

    /**
     * Starts a refresh: disables the tabs and sets uiChange to "1" on the first pageSize rows, the
     * same value loadStockRows assigns.
     */
    private void markRowsUpdating() {
        isRefreshing = true;
        disableTabs();
        for (int i = 0; i < StockConstants.pageSize && i < stockRows.size(); i++) {
            ((Map) stockRows.get(i)).put("uiChange", "1");
        }
        if (rowAdapter != null) {
            rowAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Marks the rows, loads the newly selected page, then calls refreshStocks, which reloads the
     * page and starts the fetch.
     */
    private void reloadAndRefresh() {
        markRowsUpdating();
        loadStockRows();
        refreshStocks();
    }

    /**
     * Writes the rows back in the same eight-field order that loadStockRows and setupStockList
     * parse. Every record, the last included, ends with "@@". Rows with an empty id are skipped.
     * An empty list returns before writing, so the stored text is left as it was.
     */
    private void saveStockRows() {
        int count = 0;
        if (stockRows != null) {
            count = stockRows.size();
        }
        if (count == 0) {
            return;
        }

        String stockText = "";
        for (int i = 0; i < count; i++) {
            Map<String,Object> stockMap =
                (Map<String,Object>) stockRows.get(i);
            String stockId = (String) stockMap.get("tvStockId");
            String stockNumber = (String) stockMap.get("tvStockNumber");
            String stockName = (String) stockMap.get("tvStockName");
            String price = (String) stockMap.get("tvStrikePrice");
            String change = (String) stockMap.get("tvChange");
            String stockType = (String) stockMap.get("tvStockType");
            String percent = (String) stockMap.get("tvChangePercent");
            String time = (String) stockMap.get("tvTime");
            if (stockId.equals("")) {
                continue;
            }

            if ("".equals(price)) {
                price = "-";
            }

            if ("".equals(change)) {
                change = "-";
            }

            if ("".equals(percent)) {
                percent = "-";
            }

            if ("".equals(time)) {
                time = "-";
            }

            stockText = stockText
                + stockId + ";"
                + stockType + ";"
                + stockNumber + ";"
                + stockName + ";"
                + price + ";"
                + change + ";"
                + percent + ";"
                + time + "@@";
        }

        if (pageStore != null) {
            pageStore.setStockData(currentPage, stockText);
        }
    }

    /**
     * Copies fetched quotes into rows that share an id with the bundle. A bundle value is read as
     * prefix + basicFieldNames[<field>FieldRow][keyColumn], so for bundle entry 2 the keys start with
     * "2_". Rows that are not found keep their old values.
     */
    private void applyQuoteBundle(Bundle bundle, boolean isComplete, boolean shouldSave) {
        try {
            int keyColumn = StockConstants.keyColumn;
            NumberFormat top5Format = NumberFormat.getInstance();
            top5Format.setMinimumFractionDigits(2);

            int rowCount = stockRows.size();

            for (int i = 0; i < rowCount; i++) {
                Map<String,Object> stockMap =
                    (Map<String,Object>) stockRows.get(i);
                String stockId = (String) stockMap.get("tvStockId");
                int bundleIndex = findStockIndex(bundle, stockId);

                if (bundleIndex == 100) {
                    continue;
                }

                String prefix = bundleIndex + "_";
                // Only rows matched in the bundle get uiChange "2"; unmatched rows keep "1" until
                // resetStockRows sets every row to "0".
                stockMap.put("uiChange", "2");

                // Each bundle key comes from the field's row in basicFieldNames at keyColumn,
                // after the "<index>_" prefix. A missing key makes getString return null, and
                // calling equals on it throws, which the catch below swallows.
                String keyTime = StockConstants.basicFieldNames[StockConstants.timeFieldRow][keyColumn];
                if (bundle.getString(prefix + keyTime).equals("")) {
                    stockMap.put("tvTime", "-");
                } else {
                    stockMap.put("tvTime", bundle.getString(prefix + keyTime));
                }

                String keyPrice = StockConstants.basicFieldNames[StockConstants.priceFieldRow][keyColumn];
                if (bundle.getString(prefix + keyPrice).equals("")) {
                    stockMap.put("tvStrikePrice", "-");
                } else {
                    stockMap.put("tvStrikePrice", bundle.getString(prefix + keyPrice));
                }

                String keyPercent = StockConstants.basicFieldNames[StockConstants.percentFieldRow][keyColumn];
                if (bundle.getString(prefix + keyPercent).equals("")) {
                    stockMap.put("tvChangePercent", "-");
                } else {
                    stockMap.put("tvChangePercent", bundle.getString(prefix + keyPercent));
                }

                String keyChange = StockConstants.basicFieldNames[StockConstants.changeFieldRow][keyColumn];
                if (bundle.getString(prefix + keyChange).equals("")) {
                    stockMap.put("tvChange", "-");
                } else {
                    stockMap.put("tvChange", bundle.getString(prefix + keyChange));
                }
            }

            if (rowAdapter != null) {
                rowAdapter.notifyDataSetChanged();
            }

            // Only a complete result is persisted, so that stored text reflects a finished update.
            if (isComplete) {
                saveStockRows();
            }
        } catch (Exception ignored) {
        }

        // Sits outside the try so that, even when copying fails part-way, the tabs are re-enabled,
        // the progress bar is hidden and the rate or reminder check still runs.
        if (isComplete) {
            resetStockRows();
            hideProgress();
            showRateOrReminder();
        }
    }

    /**
     * An empty request does nothing and leaves isBusy untouched. Otherwise the progress bar goes
     * up before the task starts, and the result arrives as a message on stockHandler.
     */
    private void fetchQuotes(String requestText, int quoteCount) {
        if (requestText.length() > 0) {
            String title = getStringById(R.string.progressRefreshTitle);
            String message = getStringById(R.string.toastWait);
            showProgress(title, message);

            PriceUpdateTask priceUpdate = new PriceUpdateTask(stockHandler, requestText);
            priceUpdate.start();
        }
    }

    /**
     * Builds the list and the adapter once, from onCreate. Unlike loadStockRows, it skips any
     * record that does not split into exactly eight fields, and it starts every row with uiChange
     * "0".
     */
    private void setupStockList() {
        int rowCount = pageStore.countStockEntries(currentPage);
        stockRows = new ArrayList();
        if (rowCount > 0) {
            String[] parts = pageStore.getStockData(currentPage).split("@@");
            int maxRows = StockConstants.pageSize;
            int index = 0;
            for (int i = 0; i < parts.length && index < maxRows; i++) {
                String record = parts[i];
                String[] fields = record.split(";");
                if (fields.length != 8) {
                    continue;
                }

                String stockId = fields[0];
                String stockType = fields[1];
                String stockNumber = fields[2];
                String stockName = fields[3];
                String price = fields[4];
                String change = fields[5];
                String percent = fields[6];
                String time = fields[7];

                if ("".equals(price)) {
                    price = "-";
                }

                if ("".equals(change)) {
                    change = "-";
                }

                if ("".equals(percent)) {
                    percent = "-";
                }

                if ("".equals(time)) {
                    time = "-";
                }

                Map<String,Object> rowMap = new HashMap();
                rowMap.put("tvStockId", stockId);
                rowMap.put("tvStockType", stockType);
                rowMap.put("tvStockNumber", stockNumber);
                rowMap.put("tvStockName", stockName);
                rowMap.put("tvStrikePrice", price);
                rowMap.put("tvChange", change);
                rowMap.put("uiChange", "0");
                rowMap.put("tvChangePercent", percent);
                rowMap.put("tvTime", time);
                stockRows.add(rowMap);
                index++;
            }
        }

        // The adapter gets the same stockRows instance, so every later update has to change that
        // list rather than assign a new one.
        rowAdapter = new StockPriceAdapter(
            this,
            stockRows,
            R.layout.templates,
            new String[] {
                "tvStockId", "tvStockType", "tvStockNumber", "tvStockName",
                "tvStrikePrice", "tvChange", "tvPricePercentage", "tvTime",
                "tvChangePercent", "tvPricePercentage", "tvTime"
            },
            new int[] {
                R.id.tvStockId, R.id.tvStockType, R.id.tvStockNumber, R.id.tvStockName,
                R.id.tvStrikePrice, R.id.tvChange
            },
            viewMode
        );
        stockListView.setAdapter(rowAdapter);
    }

    /**
     * Saves the rows before leaving, so fetched quotes are stored. Index rows open the web quote
     * page with the type as the exchange; other rows open the detail screen.
     */
    private void setupListClicks() {
        stockListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position >= visibleRowCount) {
                    return;
                }

                saveStockRows();

                Map<String,Object> stockMap =
                    (Map<String,Object>) stockRows.get(position);
                String stockType = (String) stockMap.get("tvStockType");
                String stockNumber = (String) stockMap.get("tvStockNumber");
                if (isIndexStock(stockType)) {
                    openGoogleFinance(stockType, stockNumber);
                } else {
                    openStockDetail(position);
                }
            }
        });
    }

    /**
     * Disables the current page's tab and shows its selected drawable, and enables the other two.
     * For currentPage "2", the first and third buttons get their _1 drawables and are enabled,
     * while the second is disabled with p_main_2_0.
     */
    private void updateTabButtons() {
        if (currentPage.equals("1")) {
            firstPageButton.setBackgroundResource(R.drawable.p_main_1_0);
            firstPageButton.setEnabled(false);
        } else {
            firstPageButton.setBackgroundResource(R.drawable.p_main_1_1);
            firstPageButton.setEnabled(true);
        }

        if (currentPage.equals("2")) {
            secondPageButton.setBackgroundResource(R.drawable.p_main_2_0);
            secondPageButton.setEnabled(false);
        } else {
            secondPageButton.setBackgroundResource(R.drawable.p_main_2_1);
            secondPageButton.setEnabled(true);
        }

        if (currentPage.equals("3")) {
            thirdPageButton.setBackgroundResource(R.drawable.p_main_3_0);
            thirdPageButton.setEnabled(false);
        } else {
            thirdPageButton.setBackgroundResource(R.drawable.p_main_3_1);
            thirdPageButton.setEnabled(true);
        }
    }

    private void showBusyToast() {
        Toast.makeText(this, R.string.toastWait, Toast.LENGTH_LONG).show();
    }

    /**
     * The classic, exchange and indices items are refused while busy. Exchange and indices also
     * set isPaused, so a failure message that arrives while the other screen is open stops the
     * retries. The remaining items open even during a fetch.
     */
    private void showMenu(View anchorView) {
        PopupMenu popup = new PopupMenu(this, anchorView);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.stock_menu_item_2, popup.getMenu());
        popup.setOnMenuItemClickListener(new android.widget.PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_btn_classic:
                        if (!isBusy) {
                            openClassicMain();
                        } else {
                            showBusyToast();
                        }
                        break;
                    case R.id.menu_btn_exchange:
                        if (isBusy) {
                            showBusyToast();
                            break;
                        } else {
                            isPaused = true;
                            openExchangeRates();
                            break;
                        }
                    case R.id.menu_btn_indices:
                        if (isBusy) {
                            showBusyToast();
                            break;
                        } else {
                            isPaused = true;
                            openIndices();
                            break;
                        }
                    case R.id.menu_btn_holidays:
                        openMarketHolidays();
                        break;
                    case R.id.menu_btn_word:
                        openWorldNews();
                        break;
                    case R.id.menu_btn_website:
                        openWebsite();
                        break;
                    case R.id.menu_btn_blog:
                        openBlog();
                        break;
                    case R.id.menu_btn_reminder:
                        openReminder();
                        break;
                    default:
                        break;
                }
                return true;
            }
        });
        popup.show();
    }

    public String getStringById(int resId) {
        return getString(resId);
    }

    /**
     * Refresh resets the retry budget before fetching. Edit and the page tabs save the rows first,
     * so quotes in memory reach pageStore before the stored text is read again.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.ib_main_refresh) {
            retryCount = 0;
            markRowsUpdating();
            refreshStocks();
        } else if (view.getId() == R.id.ib_main_portfolios) {
            openPortfolios();
        } else if (view.getId() == R.id.ib_main_edit) {
            saveStockRows();
            openStockEdit();
        } else if (view.getId() == R.id.ib_main_1) {
            saveStockRows();
            switchPage("1");
        } else if (view.getId() == R.id.ib_main_2) {
            saveStockRows();
            switchPage("2");
        } else if (view.getId() == R.id.ib_main_3) {
            saveStockRows();
            switchPage("3");
        } else if (view.getId() == R.id.ib_main_menu) {
            showMenu(view);
        }
    }

    /**
     * Order matters here. The buttons are bound first because markRowsUpdating disables them.
     * pageStore and currentPage come before setupStockList, and setupStockList must create
     * stockRows and the adapter before the first refreshStocks.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        int maxRetries = 5;
        float density = getResources().getDisplayMetrics().density;
        // Scales the base of 5 by screen density and rounds; at density 2.0 this gives (int)(5 ×
        // 2.0 + 0.5) = 10.
        QuoteConstants.maxRetries = (int) (maxRetries * density + 0.5f);

        ToolbarHelper.currentTheme = QuoteConstants.themeLight;
        ToolbarHelper.setupToolbar(this, R.id.header);

        MobileAds.initialize(this, status -> onAdsInitialized(status));
        firstLoad = true;
        stockHandler = new StockHandler();

        refreshButton = (Button) findViewById(R.id.ib_main_refresh);
        refreshButton.setOnClickListener(this);

        editButton = (Button) findViewById(R.id.ib_main_edit);
        editButton.setOnClickListener(this);

        portfoliosButton = (Button) findViewById(R.id.ib_main_portfolios);
        portfoliosButton.setOnClickListener(this);

        menuButton = (Button) findViewById(R.id.ib_main_menu);
        menuButton.setOnClickListener(this);

        firstPageButton = (Button) findViewById(R.id.ib_main_1);
        firstPageButton.setOnClickListener(this);

        secondPageButton = (Button) findViewById(R.id.ib_main_2);
        secondPageButton.setOnClickListener(this);

        thirdPageButton = (Button) findViewById(R.id.ib_main_3);
        thirdPageButton.setOnClickListener(this);

        pageStore = new StockPrefs(this);

        launchCounter = new AppPrefs(this);
        launchCount = launchCounter.getRateState();

        viewMode = pageStore.getDefaultMode();
        currentPage = pageStore.getPage();

        stockListView = (ListView) findViewById(R.id.android_lv);
        TextView titleView = (TextView) findViewById(R.id.tv_main_name);
        titleView.setText(R.string.app_name);

        applyTheme(viewMode);
        setupStockList();
        setupListClicks();

        // Forces openUrl and openGoogleFinance onto the external-browser branch for as long as
        // this static flag stays false.
        StockConstants.cacheEnabled = false;
        retryCount = 0;
        refreshStocks();

        getOnBackPressedDispatcher().addCallback(this, backCallback);

        if (adsEnabled) {
            adManager = new AdManager(this);
            adManager.load();
        }
    }

    /**
     * Setting isPaused means a failure message that arrives late does not start another fetch. The
     * rows are saved so the last quotes survive.
     */
    @Override
    public void onDestroy() {
        isPaused = true;
        if (adsEnabled && adManager != null) {
            adManager.destroy();
        }
        super.onDestroy();
        hideProgress();
        saveStockRows();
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
        isPaused = false;
        super.onResume();
        if (adsEnabled && adManager != null) {
            adManager.resume();
        }
    }

    /**
     * Applies fixed colors to the header, body, footer and title.
     */
    public void applyTheme(int mode) {
        LinearLayout headerLayout = (LinearLayout) findViewById(R.id.header);
        LinearLayout mainLayout = (LinearLayout) findViewById(R.id.mainLayout);
        LinearLayout footerLayout = (LinearLayout) findViewById(R.id.footer);
        TextView titleView = (TextView) findViewById(R.id.tv_main_name);
        headerLayout.setBackgroundColor(Color.WHITE);
        mainLayout.setBackgroundResource(R.color.screen_background);
        footerLayout.setBackgroundResource(R.color.heading);
        titleView.setTextColor(Color.WHITE);
    }

    /**
     * Bound to the main looper, so handleMessage runs on the UI thread and may touch views and
     * stockRows directly.
     */
    public class StockHandler extends Handler {
        public StockHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            int messageType = msg.what;

            switch (messageType) {
                // Message 1 carries the quote bundle and counts as a complete update, which saves
                // the rows and ends the refresh.
                case 1:
                    Bundle bundle = msg.getData();
                    applyQuoteBundle(bundle, true, true);
                    break;
                // Codes 3, 5 and 8 retry unless the activity is paused or retryCount has reached
                // 5, and the count goes up either way. Starting from 0, the first five failures
                // each refetch and the sixth ends the refresh.
                case 3:
                    // fall through
                case 5:
                case 8:
                    if (isPaused || retryCount >= 5) {
                        resetStockRows();
                        hideProgress();
                    } else {
                        refreshStocks();
                    }
                    retryCount++;
                    break;
                // Codes 101 and 103 end the refresh at once, without a retry.
                case 101:
                    // fall through
                case 103:
                    hideProgress();
                    resetStockRows();
                    break;
            }
        }
    }
}
