/*
 * Shows one of three saved pages of stock quotes and refreshes their prices over the network.
 * Saved rows are read from AppPrefs into two index-aligned arrays (stockRows for symbol and name,
 * stockTypes for type) and a list of row maps bound to StockPriceAdapter. A load sends symbol
 * lists to background fetch tasks that reply as Messages on MessageHandler, which merges each
 * reply into the row maps, saves the page and unlocks the buttons. Pages with more than 19 stocks
 * are fetched in two batches, the second requested when the first reply arrives, and failure
 * replies trigger whole-page requests up to a retry limit. The loading and refreshing flags gate
 * taps, back presses and some menu items while a load runs, and stored app mode 2 hands the screen
 * to xStockMainActivity at once.
 */
package com.lorrilix.yourstock;

import ads.AdManager;
import app.quote.QuoteFetchTask;
import app.quote.QuoteFetcher;
import app.stock.adapter.StockPriceAdapter;

import finance.symbol.AppPrefs;
import finance.symbol.QuoteConstants;
import common.QuoteHolder;
import finance.symbol.SymbolSuffixStripper;
import finance.symbol.ToolbarHelper;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import com.lorrilix.yourstock.blog.BlogActivity;
import com.lorrilix.yourstock.currency.ExchangeRateActivity;
import com.lorrilix.yourstock.edit.StockEditActivity;
import com.lorrilix.yourstock.goo.xStockMainActivity;
import com.lorrilix.yourstock.internationalindices.StockIndicesMainActivity;
import com.lorrilix.yourstock.portfolios.StockPortfoliosActivity;
import com.lorrilix.yourstock.rss.StockNewsActivity;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements View.OnClickListener so that one onClick method routes the refresh, edit, portfolio,
 * menu and three page buttons.
 */
public class StockMainActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Preference store holding each page's rows and saved percents, plus the theme, current page,
     * rate state and app mode.
     */
    private AppPrefs store;

    private boolean closing;
    private int attempts;

    private boolean ready;
    
    /** Below 169 the reminder page is opened next; otherwise the rate page. */
    private int rateState;

    /**
     * Theme for the screen; inside the theme popup, the radio listener changes it first, OK writes
     * it to the store, and Cancel reloads it from the store.
     */
    private int themeMode;

    /**
     * Loaded from the store in onCreate and changed by sortListener.
     */
    private int sortOrder;

    /**
     * Adapter built once in initList; reloadFromStore and the result handlers update its rows in
     * place and call notifyDataSetChanged.
     */
    private StockPriceAdapter adapter;
    /**
     * One map per shown row, keyed by the adapter's column names plus tvTime and uiChange; the map
     * at index k belongs to stockRows[k] and stockTypes[k].
     */
    private List stockItems;

    /**
     * Non-null while the theme chooser is showing, so that a second request to open it returns
     * early.
     */
    private PopupWindow popupWindow;

    private QuoteHolder holder = new QuoteHolder();

    /**
     * True from showProgress until hideProgress; while it is set, back presses, list taps and the
     * portfolio-mode, exchange-rate and indices menu items show the busy toast instead.
     */
    private boolean refreshing;

    private ListView stockList;

    private boolean freezeRequested;
    
    /**
     * Page number as a string from "1" to "3", used as the key for every per-page read and write
     * on the store.
     */
    private String currentPage;
    /**
     * Set by markLoading and cleared by resetListState; while true, list taps are ignored and
     * onResume returns before reapplying the toolbar theme.
     */
    private boolean loading;
    
    private final String tag = "StockMainActivity";
    
    /**
     * Toolbar buttons; disableButtons and enableButtons switch them, and their drawables,
     * together.
     */
    private android.widget.Button refreshButton;
    private android.widget.Button editButton;
    private android.widget.Button portfolioButton;
    private android.widget.Button menuButton;
    private android.widget.Button page1Button;
    private android.widget.Button page2Button;
    private android.widget.Button page3Button;

    /**
     * Created in onCreate before the first load, because every fetch task is handed this handler
     * to report back through.
     */
    private MessageHandler handler;
    
    /**
     * Most recent whole-page fetcher started by startFetch; each call replaces it.
     */
    private QuoteFetcher fetchTask;
    
    /**
     * Reset to 0 before each request and again in resetListState.
     */
    private int loadedCount = 0;
    private int scratch = 0;
    /**
     * Column 0 holds the full symbol used in requests, column 1 the name; sized to maxStocks and
     * filled with empty strings before each load, so unused slots hold empty symbols.
     */
    private String[][] stockRows = new String[QuoteConstants.maxStocks][2];
    /**
     * Stock type for each slot of stockRows, on the same index.
     */
    private String[] stockTypes = new String[QuoteConstants.maxStocks];
    /**
     * Number of filled rows; list taps at this index or beyond are ignored.
     */
    private int visibleCount = 0;

    private boolean hcApi11;
     
    private boolean firstLoad = true;
    private boolean initialized = true;

    /**
     * Copied from QuoteConstants when the activity is constructed; gates creating the AdManager
     * and forwarding destroy, pause and resume to it.
     */
    private boolean adsEnabled = QuoteConstants.adsEnabled;
    private boolean hasFeature = QuoteConstants.forceRefresh;

    private AdManager adManager;
    private boolean adsLoaded;
    private boolean paused = false;

    private long lastClickTime = 0;

    /**
     * Stays -1 until viewModeListener sets 0 for the small view or 1 for the large view.
     */
    private int viewMode = -1;
    private Toast toast = null;
    private Toast secondToast = null;
    
    /**
     * Set by onDestroy and by the exchange-rate and indices menu items; while it is set, a failure
     * message ends the load instead of requesting again. onResume and each new request clear it.
     */
    private boolean cancelled = false;
    /**
     * Cleared at the start of each request and set once the handler has applied a final reply.
     */
    private boolean dataReceived = false;

    /**
     * Counts failure messages since the last create, refresh tap or edit result; from 6 on,
     * failures stop the load instead of retrying.
     */
    private int retryCount = 0;

    private int defaultIndex = 100;

    private int sizeLimit = 134;

    private boolean stopped = false;

    // Change percents of the current page, joined with "_"
    private String previousSnapshot = "";

    /**
     * False when onCreate hands off to xStockMainActivity, so onDestroy skips hiding the progress
     * bar and saving rows for a screen that was never built.
     */
    private boolean active = true;

    /**
     * Registered in onCreate; while a refresh runs, back shows the busy toast instead of closing
     * the screen.
     */
    private OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {
            if (StockMainActivity.this.refreshing) {
                showBusyToast();
            } else {
                finish();
            }
        }
    };



    /**
     * Builds the screen, loads the saved page into the list and starts the first quote load; with
     * stored app mode 2 it opens xStockMainActivity and finishes instead, skipping all view,
     * button and handler setup.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_stocklist);

        store = new AppPrefs(this);

        // Scales 5 by the display density and rounds to nearest by adding 0.5 before the int cast;
        // e.g. density 2.0 gives 10.5, stored as 10, and density 1.5 gives 8.0, stored as 8.
        QuoteConstants.maxRetries =
                (int) (5 * getResources().getDisplayMetrics().density + 0.5f);

        // Apply per-platform dark/white theme
        ToolbarHelper.currentTheme = store.getThemeMode();
        ToolbarHelper.setupToolbar(this, R.id.header_bar);

        // openXStock stores mode 2 again, starts the other main screen and finishes this one, so
        // none of the fields set in the else branch are ready.
        if (store.getAppMode() == 2) {
            active = false;

            openXStock();
        } else {
            active = true;

            // Ads
            MobileAds.initialize(this, StockMainActivity::onAdsInitialized);

            adsLoaded = false;

            paused = false;
            // Must exist before startLoad below, since each fetch task is given this handler.
            handler = new MessageHandler();

            refreshButton = (Button) findViewById(R.id.b_refresh);
            refreshButton.setOnClickListener(this);
            editButton = (Button) findViewById(R.id.b_edit);
            editButton.setOnClickListener(this);
            portfolioButton = (Button) findViewById(R.id.b_portfolio);
            portfolioButton.setOnClickListener(this);
            menuButton = (Button) findViewById(R.id.b_menu);
            menuButton.setOnClickListener(this);
            page1Button = (Button) findViewById(R.id.b_page1);
            page1Button.setOnClickListener(this);
            page2Button = (Button) findViewById(R.id.b_page2);
            page2Button.setOnClickListener(this);
            page3Button = (Button) findViewById(R.id.b_page3);
            page3Button.setOnClickListener(this);

            // Rate state, theme and page are read before initList, which loads the rows of
            // currentPage and builds its adapter with themeMode.
            rateState = store.getRateState();
            themeMode = store.getThemeMode();
            currentPage = store.getCurrentPage();

            // Found before applyTheme and initList, both of which use stockList directly.
            stockList = (ListView) findViewById(R.id.lv);
            
            sortOrder = store.getSortOrder();

            // Update head
            TextView title = (TextView) findViewById(R.id.text_title);
            title.setText(R.string.app_name);

            // apply color/ theme
            applyTheme(themeMode);

            // Builds stockItems and the adapter; bindListClicks then attaches the tap handler to
            // the same list.
            initList();
            bindListClicks();

            firstLoad = false;
            initialized = true;

            // Marks the stored page's button before the load; the load disables all buttons and
            // resetListState restores this marking afterwards.
            updatePageButtons();

            QuoteConstants.allowRetry = false;
            retryCount = 0;
            // Shows the progress bar and sends the first batch request, or just reloads and resets
            // when the page is empty.
            startLoad();

            // Passing this activity as the lifecycle owner ties the callback to it, so the
            // dispatcher drops it when the activity is destroyed.
            getOnBackPressedDispatcher().addCallback(this, backCallback);

            if (adsEnabled) {
                adManager = new AdManager(this);
                adManager.load();
            }
        }
    }

    /**
     * Sets cancelled first, so a failure reply that arrives late ends the load instead of
     * retrying; then, only when the full screen was built, hides the progress bar and saves the
     * current rows.
     */
    @Override
    public void onDestroy() {
        cancelled = true;
        if (adsEnabled) {
            if (adManager != null) {
                adManager.destroy();
            }
        }
        super.onDestroy();
        if (active) {
            hideProgress();
            paused = true;
            saveState();
        }
    }

    /**
     * Forwards pause to the ad view when ads are on and marks the screen paused.
     */
    @Override
    public void onPause() {
        if (adsEnabled) {
            if (adManager != null) {
                adManager.pause();
            }
        }
        super.onPause();
        paused = true;
    }

    /**
     * Clears cancelled and resumes ads; unless a load is in progress, it then reapplies the
     * toolbar theme from the store.
     */
    @Override
    public void onResume() {
        cancelled = false;
        super.onResume();
        if (adsEnabled) {
            if (adManager != null) {
                adManager.resume();
            }
        }
        if (loading) {
            return;
        }
        paused = false;
        initialized = false;
        ToolbarHelper.currentTheme = store.getThemeMode();
        ToolbarHelper.applyTheme(this);
    }


    /**
     * Empty callback for ad SDK initialization; the ad itself is loaded separately through
     * adManager in onCreate.
     */
    private static void onAdsInitialized(InitializationStatus initializationStatus) {
    }

    /**
     * Request quotes for all symbols of the page in one call.
     */
    private void loadStocks(String quotes, int layoutMode) {
        // An empty symbol list sends nothing; otherwise the same comma-separated list is appended
        // to both templates, and the second address is given to the fetcher as its fallback.
        if (quotes.length() > 0) {
            startFetch(QuoteConstants.quoteUrlV7Template + quotes,
                    QuoteConstants.quoteUrlV6Template + quotes);
        }
    }


    /**
     * Request one batch of quotes.
     * step1 ==> rows 0 - 18
     * step2 ==> rows 19 - 37
     *
     * @param stepIndex
     */
    private void startBatchRequest(String quotes, Boolean firstStep, int layoutMode, int stepIndex) {
        // An empty symbol list sends nothing; otherwise the task gets the handler and the step
        // values, and case 211 of handleMessage expects its reply bundle to carry them back as
        // sendCount and index.
        if (quotes.length() > 0) {
            QuoteFetchTask fetch = new QuoteFetchTask(handler,
                    QuoteConstants.listQuoteMode, QuoteConstants.quoteQueryType, quotes, firstStep, layoutMode, stepIndex);
            fetch.start();
        }
    }

    /**
     * Init List
     */
    private void initList() {
        // Creates a new stockItems list and adapter from the store, so it is meant for onCreate;
        // later reloads go through reloadFromStore, which keeps the same list and adapter.
        int fieldCount = 6;
        int count = store.countStocks(currentPage);
        stockItems = new ArrayList();

        // Empties every slot first, so slots past the page's rows hold empty symbols, which
        // saveState skips.
        for (int i = 0; i < QuoteConstants.maxStocks; i++) {
            stockRows[i][0] = "";
            stockRows[i][1] = "";
            stockTypes[i] = "";
        }

        int j = 0;

        // Not empty
        if (count > 0) {
            String raw = store.getStockData(currentPage);
            // The stored page text is rows joined by "@@", each row
            // "type;symbol;name;price;change", the same format saveState writes.
            String[] items = raw.split("@@");
            int stockCount = items.length;

            HashMap<String, Object> row = null;

            // prices
            String savedPrices = store.getPrices(currentPage);
            // Saved percents are used only when their count equals the stored row count and the
            // string is not empty; e.g. 3 rows with "1.2_-0.5_0" match, while 3 rows with only 2
            // percents show "-" for every row.
            String[] arrayPrices = savedPrices.split("_");
            boolean hasPrices = false;
            if ((stockCount == arrayPrices.length) && !("".equals(savedPrices))) {
                hasPrices = true;
            }
            // Kept so that saveState writes the same percents back if no fresh reply replaces
            // them.
            this.previousSnapshot = savedPrices;



            String quote;                  // name
            String order = "";             // symbol
            String stockType = "";         // stock type
            String stockPrice = "";        // price
            String changes = "";           // change
            // Stops at maxStocks rows, and entries past that are not shown. j counts shown rows
            // and keeps stockRows, stockTypes and stockItems on the same index.
            for (int i = 0; ((i < stockCount) && (j < QuoteConstants.maxStocks)); i++) {
                String line = items[i];
                String[] arrayAll = line.split(";");
                // Rows with fewer than fieldCount - 1 = 5 fields are skipped without taking a
                // slot.
                if ((arrayAll != null) && (arrayAll.length >= fieldCount - 1)) {
                    stockType = arrayAll[0];
                    order = arrayAll[1];
                    quote = arrayAll[2];
                    stockPrice = arrayAll[3];
                    changes = arrayAll[4];
                    // With enableCache on, the XTO row of type INDEXASX is skipped, so it is not
                    // shown, requested or written back by saveState.
                    if (QuoteConstants.enableCache) {
                        if (stockType.equals("INDEXASX") && order.equals("XTO")) {
                            continue;
                        }
                    }

                    // Empty stored price or change is shown as "-"; saveState applies the same
                    // replacement when writing.
                    if ("".equals(stockPrice)) {
                        stockPrice = "-";
                    }

                    if ("".equals(changes)) {
                        changes = "-";
                    }


                    stockRows[j][0] = order;         // symbol ID
                    stockRows[j][1] = quote;         // name
                    stockTypes[j] = stockType;       // Stock type
                    // The displayed symbol has its exchange suffix removed, while stockRows keeps
                    // the full symbol for requests and the detail page.
                    String hSymbol = SymbolSuffixStripper.stripExchangeSuffix(order, stockType);
                    row = new HashMap();

                    row.put("tvStockType", stockType);
                    row.put("tvStockNumber", hSymbol);   // StockNumber
                    row.put("tvStockName", quote);   // StockName
                    // In debug mode the time starts blank rather than "-".
                    if(QuoteConstants.debugMode) {
                        row.put("tvTime", "");
                    }else{
                        row.put("tvTime", "-");          // Time
                    }
                    row.put("tvStrikePrice", stockPrice);// currentPrice
                    row.put("tvChange", changes); // change
                    // "0" marks an idle row; markLoading sets "1" on every row and applyResults
                    // sets "2" on rows it updates.
                    row.put("uiChange", "0");


                    if (hasPrices) {
                        row.put("tvChangePercent", arrayPrices[i]);   // changePercent, "-1.24",
                    } else {
                        row.put("tvChangePercent", "-");
                    }

                    stockItems.add(row);

                    j++;
                }
            }

        }
        // j counts only kept rows, so skipped and malformed rows do not leave gaps that list taps
        // could reach.
        visibleCount = j;


        // The key array and the view ID array pair up by position, mapping each map key to a view
        // in the row layout; tvTime and uiChange are not in the pairing, and themeMode selects the
        // row colours.
        adapter = new StockPriceAdapter(this,    // Screen
                (List) stockItems,     // col values
                R.layout.stocklist_row,  // row id
                new String[]{"tvStockType", "tvStockNumber", "tvStockName", "tvStrikePrice", "tvChange", "tvChangePercent"},
                new int[]{
                        R.id.tvStockType,
                        R.id.tvStockNumber, //StockNumber

                        R.id.tvStockName,   // tvStockQuote
                        R.id.tvStrikePrice, // tvStockPrice
                        R.id.tvChange,
                        R.id.tvChangePercent,

                }, themeMode);

        stockList.setAdapter(adapter);



    }


    /**
     * Sends the row's symbol and name, read from stockRows with keyColumn and rangeFlag1 as column
     * indices, plus its type and page; launched through activityLauncher so an edited list result
     * reloads this page on return.
     */
    private void openStockDetail(int index) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("stockNumber", stockRows[index][QuoteConstants.keyColumn]);
        bundle.putString("stockName", stockRows[index][QuoteConstants.rangeFlag1]);
        bundle.putString("stockType", stockTypes[index]);
        bundle.putString("page", currentPage);
        intent.putExtras(bundle);
        intent.setClass(this, SingleStockActivity.class);
        activityLauncher.launch(intent);
    }

    /**
     * override onItemClick()
     */
    private void bindListClicks() {
        // A running refresh shows the busy toast; while loading, or for a row at or past
        // visibleCount, the tap does nothing, otherwise rows are saved before the detail page
        // opens.
        stockList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View item, int position, long id) {
                if (refreshing) {
                    showBusyToast();
                    return;
                }

                if (loading || (position >= visibleCount)) {
                    return;
                }
                saveState();

                openStockDetail(position);
            }
        });
    }

    /**
     * Open Edit Page
     */
    private void openEditPage() {
        // Passes the current page number and launches for a result, so onEditResult can reload the
        // page after edits.
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("page", currentPage);
        intent.putExtras(bundle);
        intent.setClass(this, StockEditActivity.class);
        activityLauncher.launch(intent);
    }

    /**
     * Receives results from the detail, edit and portfolio pages.
     */
    ActivityResultLauncher<Intent> activityLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            result -> onEditResult(result));

    /**
     * The current page's button gets its activated drawable and is disabled so it cannot be chosen
     * again, while the other two are normal and enabled; any other page string leaves all three
     * enabled.
     */
    private void updatePageButtons() {
        if (currentPage.equals("1")) {
            page1Button.setBackgroundResource(R.drawable.page1activated);
            page1Button.setEnabled(false);
        } else {
            page1Button.setBackgroundResource(R.drawable.page1normal);
            page1Button.setEnabled(true);
        }
        if (currentPage.equals("2")) {
            page2Button.setBackgroundResource(R.drawable.page2activated);
            page2Button.setEnabled(false);
        } else {
            page2Button.setBackgroundResource(R.drawable.page2normal);
            page2Button.setEnabled(true);
        }
        if (currentPage.equals("3")) {
            page3Button.setBackgroundResource(R.drawable.page3activated);
            page3Button.setEnabled(false);
        } else {
            page3Button.setBackgroundResource(R.drawable.page3normal);
            page3Button.setEnabled(true);
        }
    }

    /**
     * Open Portfolios Page
     */
    private void openPortfolios() {
        // Launched through activityLauncher, so a resultListEdited reply from the portfolio screen
        // also reloads this page.
        Intent intent = new Intent();
        intent.setClass(this, StockPortfoliosActivity.class);
        activityLauncher.launch(intent);
    }


    /**
     * Shown whenever an action is refused because a refresh is running.
     */
    private void showBusyToast() {
        Toast.makeText(this, R.string.message_loading, Toast.LENGTH_LONG).show();
    }

    /**
     * Show Menu List
     */
    private void showMenu(View anchor) {  //Button is View
        // Builds a new popup menu from the menus resource on each call, anchored to the pressed
        // button.
        PopupMenu popup = new PopupMenu(this, anchor);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menus, popup.getMenu());

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuitem) {
                switch (menuitem.getItemId()) {
                    case R.id.idm_blog:
                        openBlog();
                        break;

                    case R.id.idm_news:
                        openNews();
                        break;

                    // Portfolio mode, exchange rate and indices are refused while refreshing; the
                    // last two also set cancelled, so a failure reply arriving while the other
                    // screen is open ends the load instead of retrying.
                    case R.id.idm_portfoliomode:
                        if (refreshing) {
                            StockMainActivity.this.showBusyToast();
                            break;
                        }

                        // Stores mode 2, starts the other main screen and finishes this one.
                        openXStock();
                        break;

                    case R.id.idm_webpage:
                        openWebSite();
                        break;

                    case R.id.idm_reminder:
                        openReminder();
                        break;

                    case R.id.idm_exchangerate:
                        if (refreshing) {
                            StockMainActivity.this.showBusyToast();
                            break;
                        }

                        StockMainActivity.this.cancelled = true;
                        openExchangeRate();
                        break;

                    case R.id.idm_indices:
                        if (refreshing) {
                            StockMainActivity.this.showBusyToast();
                            break;
                        }

                        StockMainActivity.this.cancelled = true;
                        openIndices();
                        break;

                    case R.id.idm_theme:
                        showThemePopup();
                        break;

                    default:
                        break;

                }
                // Returning true marks every item click, including unknown ones, as handled.
                return true;
            }
        });
        popup.show();
    }

    /**
     * Rate
     */
    private void openRate() {
        // Opens the rate screen only when a store exists and it allows showing; otherwise nothing
        // happens.
        if (store != null && store.canShowRate()) {
            Intent intent = new Intent();
            intent.setClass(this, RateActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Decide show reminder dialog or rate menu.
     */
    private void handleRateRequest() {
        // Called after each final quote reply; e.g. with rateState 0 the first reply opens the
        // reminder, which sets rateState to 169, so every later reply goes to openRate instead.
        if (rateState < 169) {
            openReminder();
        } else {
            openRate();
        }
    }

    /**
     * Reminder
     */
    private void openReminder() {
        // The new state is set before opening, so the reminder is shown once; without a store the
        // state is not saved and no screen opens.
        rateState = 169;
        if (store != null) {
            store.setRateState(rateState);
            Intent intent = new Intent();
            intent.setClass(this, RemindingActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Show the theme chooser popup.
     */
    private void showThemePopup() {
        // A second request while the chooser is showing returns without building another popup.
        if ((popupWindow != null) && (popupWindow.isShowing())) {
            return;
        }

        // The layout and the starting radio choice follow the stored theme, not the themeMode
        // field.
        int m = store.getThemeMode();
        View layout = null;
        if (m == QuoteConstants.themeLight) {
            layout = getLayoutInflater().inflate(R.layout.theme_light, null);
        } else {
            layout = getLayoutInflater().inflate(R.layout.theme_dark, null);
        }

        Button okButton = (Button) layout.findViewById(R.id.theme_ok);
        Button cancelButton = (Button) layout.findViewById(R.id.theme_cancel);
        RadioGroup themeGroup = (RadioGroup) layout.findViewById(R.id.theme_buttons);
        // The listener is attached before a button is checked, so the setChecked call below also
        // writes themeMode.
        themeGroup.setOnCheckedChangeListener(themeListener);
        RadioButton lightButton = (RadioButton) layout.findViewById(R.id.theme_button_light);
        RadioButton darkButton = (RadioButton) layout.findViewById(R.id.theme_button_dark);
        if (m == QuoteConstants.themeLight) {
            lightButton.setChecked(true);
        } else {
            darkButton.setChecked(true);
        }

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only a changed choice is stored and applied; the adapter gets the new mode and
                // redraws every row in the new colours.
                if (themeMode != store.getThemeMode()) {
                    store.setThemeMode(themeMode);
                    applyTheme(themeMode);

                    // Refresh adapter
                    if (adapter != null) {
                        adapter.setDisplayMode(themeMode);
                        adapter.notifyDataSetChanged();
                    }
                }
                popupWindow.dismiss();
                popupWindow = null;
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Discards the radio choice by reloading themeMode from the store before closing.
                themeMode = store.getThemeMode();
                popupWindow.dismiss();
                popupWindow = null;
            }
        });

        // On API level 24 the popup fills the screen; other levels size it to its content.
        if (Build.VERSION.SDK_INT == 24) {
            popupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
        } else {
            popupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        }
        // Focusability is set after showing, so update() is called to make the new flags take
        // effect on the shown popup.
        popupWindow.showAtLocation(layout, Gravity.CENTER, 0, 0);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(false);
        popupWindow.update();
    }

    /**
     * Listeners for the theme, view and sort choices.
     **/
    public RadioGroup.OnCheckedChangeListener themeListener = new RadioGroup.OnCheckedChangeListener() {
        // Only records the choice; nothing is applied until the OK button is pressed.
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            switch (checkedId) {
                case R.id.theme_button_light:
                    themeMode = QuoteConstants.themeLight;
                    break;
                case R.id.theme_button_dark:
                    themeMode = QuoteConstants.themeDark;
                    break;
            }
        }
    };

    /**
     * Maps the small and large radio buttons to view modes 0 and 1; other IDs leave viewMode
     * unchanged.
     */
    public RadioGroup.OnCheckedChangeListener viewModeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            switch (checkedId) {
                case R.id.view_button_small:
                    viewMode = 0;
                    break;
                case R.id.view_button_large:
                    viewMode = 1;
                    break;
            }
        }
    };

    /**
     * Maps the edit-order and alphabetical radio buttons to sort orders 0 and 1; other IDs leave
     * sortOrder unchanged.
     */
    public RadioGroup.OnCheckedChangeListener sortListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            switch (checkedId) {
                case R.id.sort_button_edit:
                    sortOrder = 0;
                    break;
                case R.id.sort_button_alphabetical:
                    sortOrder = 1;
                    break;
            }
        }
    };



    /**
     * Show the loading indicator.
     */
    private void showProgress(String title, String message) {
        // Sets refreshing, which gates back presses and taps, and shows the progress bar as an
        // indeterminate spinner.
        refreshing = true;
        ProgressBar p = (ProgressBar) this.findViewById(R.id.progressbar);
        p.setVisibility(View.VISIBLE);
        p.setIndeterminate(true);
    }

    /**
     * Open the xStock main screen and close this one.
     */
    private void openXStock() {
        // Mode 2 is stored first, so on the next launch onCreate goes straight to the other
        // screen.
        store.setAppMode(2);
        startActivity(new Intent(this, xStockMainActivity.class));
        finish();
    }

    /**
     * Open  exchange rate
     */
    private void openExchangeRate() {
        Intent intent = new Intent();
        intent.setClass(this, ExchangeRateActivity.class);
        startActivity(intent);
    }

    /**
     * Open  blog
     */
    private void openBlog() {
        Intent intent = new Intent();
        intent.setClass(this, BlogActivity.class);
        startActivity(intent);
    }

    /**
     * Open  News
     */
    private void openNews() {
        // Opens the news screen with the fixed value "world" as both symbol and type, the news
        // title as the name and from set to 1.
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("stockNumber", "world");
        bundle.putString("stockName", getString(R.string.root_title_news));
        bundle.putString("stockType", "world");
        bundle.putInt("from", 1);
        intent.putExtras(bundle);
        intent.setClass(this, StockNewsActivity.class);
        startActivity(intent);
    }

    /**
     * Open indices
     */
    private void openIndices() {
        Intent intent = new Intent();
        intent.setClass(this, StockIndicesMainActivity.class);
        startActivity(intent);
    }

    /**
     * Open Web site
     */
    private void openWebSite() {
        Intent intent = new Intent();
        intent.setClass(this, StockWebSiteActivity.class);
        startActivity(intent);
    }

    /**
     * Click event
     */
    @Override
    public void onClick(View v) {
        // Refresh restarts the retry count and locks the buttons before loading; edit and page
        // taps save the current rows first so fetched prices are kept for the page being left.
        if (v.getId() == R.id.b_refresh) {
            retryCount = 0;
            markLoading();
            startLoad();
        } else if (v.getId() == R.id.b_portfolio) {
            openPortfolios();
        } else if (v.getId() == R.id.b_edit) {
            saveState();
            openEditPage();
        } else if (v.getId() == R.id.b_page1) {
            saveState();
            switchPage("1");
        } else if (v.getId() == R.id.b_page2) {
            saveState();
            switchPage("2");
        } else if (v.getId() == R.id.b_page3) {
            saveState();
            switchPage("3");
        } else if (v.getId() == R.id.b_menu) {
            showMenu(v);
        }
    }

    /**
     * Switch page
     */
    private void switchPage(String number) {
        // The count is read for the new page before it becomes current; the page is then stored
        // and its rows reloaded, and a load starts only when the page has stocks.
        int stockCount = store.countStocks(number);
        store.setCurrentPage(number);
        currentPage = number;

        reloadFromStore();

        // No page data, do not reload data and uncheck button
        if (stockCount <= 0) {
            // An empty page sends no request, so only the page buttons are updated to mark the new
            // page.
            updatePageButtons();
        } else {
            startLoad();
        }
    }

    /**
     * Refresh list state
     */
    private void resetListState() {
        // Clears loading and re-enables every button, then updatePageButtons disables the current
        // page's button again; the order matters, since enableButtons resets all page buttons.
        loading = false;
        loadedCount = 0;

        enableButtons();
        updatePageButtons();

        int j = 0;
        // Sets every row's uiChange back to "0", stopping at the end of the list or at maxStocks.
        for (; j < QuoteConstants.maxStocks; j++) {
            if (j < stockItems.size()) {
                Map row = (Map) stockItems.get(j);
                row.put("uiChange", "0");
            } else {
                break;
            }
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }


    /**
     * Request quotes for the whole page again.
     */
    private void requestRefresh() {
        // Whole-page request used after failure replies and message 212; an empty page reloads and
        // resets the list instead of sending anything.
        int stockCount = store.countStocks(currentPage);

        // No page data
        if (stockCount <= 0) {
            reloadFromStore();
            resetListState();
            return;
        }

        cancelled = false;
        dataReceived = false;
        loadedCount = 0;

        markLoading();

        int i = 0;

        String quotes = "";
        String symbolCode = "";
        String countName = "";

        int max = stockCount;
        // With enableCache on, symbols are joined by commas, e.g. "AAA,BBB"; otherwise each entry
        // is "type:symbol", e.g. "T1:AAA,T2:BBB"; no more than maxStocks rows are read.
        while ((i < max) && (i < QuoteConstants.maxStocks)) {
            symbolCode = stockRows[i][0];
            countName = stockTypes[i];
            if (QuoteConstants.enableCache) {
                quotes = quotes + symbolCode;
                if (i < (max - 1)) {
                    quotes = quotes + ",";
                }
            } else {
                quotes = quotes + countName + ":" + symbolCode;
                if (i < (max - 1)) {
                    quotes = quotes + ",";
                }
            }
            i++;
        }


        loadStocks(quotes, max);
    }


    /**
     * @param firstStep
     * @param layoutMode
     * @param stepIndex
     */
    private void requestBatch(Boolean firstStep, int layoutMode, int stepIndex) {
        // Clears the cancel and received flags, locks the screen, builds the symbol list for
        // stepIndex and starts the batch task.
        int stockCount = store.countStocks(currentPage);

        cancelled = false;
        dataReceived = false;
        loadedCount = 0;

        markLoading();

        String codes = buildCodeList(stockCount, stepIndex);
        startBatchRequest(codes, firstStep, layoutMode, stepIndex);
    }

    /**
     * Disable buttons
     */
    private void disableButtons() {
        // During a load every button, page buttons included, shows its pressed drawable and is
        // disabled.
        refreshButton.setEnabled(false);
        refreshButton.setBackgroundResource(R.drawable.refresha);
        editButton.setEnabled(false);
        editButton.setBackgroundResource(R.drawable.edita);
        portfolioButton.setEnabled(false);
        portfolioButton.setBackgroundResource(R.drawable.portfoliosa);
        page1Button.setEnabled(false);
        page1Button.setBackgroundResource(R.drawable.page1activated);
        page2Button.setEnabled(false);
        page2Button.setBackgroundResource(R.drawable.page2activated);
        page3Button.setEnabled(false);
        page3Button.setBackgroundResource(R.drawable.page3activated);
        return;
    }

    /**
     * Hide the loading indicator.
     */
    private void hideProgress() {
        // Clears refreshing, so back presses, taps and menu items work again, and removes the
        // progress bar from the layout.
        refreshing = false;

        ProgressBar p = (ProgressBar) this.findViewById(R.id.progressbar);
        p.setVisibility(View.GONE);
    }

    /**
     * Enable buttons
     */
    private void enableButtons() {
        // Restores all buttons to their normal drawables; resetListState then re-marks the current
        // page.
        refreshButton.setEnabled(true);
        refreshButton.setBackgroundResource(R.drawable.refresh);
        editButton.setEnabled(true);
        editButton.setBackgroundResource(R.drawable.edit);
        portfolioButton.setEnabled(true);
        portfolioButton.setBackgroundResource(R.drawable.portfolios);
        page1Button.setEnabled(true);
        page1Button.setBackgroundResource(R.drawable.page1normal);
        page2Button.setEnabled(true);
        page2Button.setBackgroundResource(R.drawable.page2normal);
        page3Button.setEnabled(true);
        page3Button.setBackgroundResource(R.drawable.page3normal);
        return;
    }

    /**
     * Find list index by bundle
     * Return 100 if not found
     */
    private int findIndex(Bundle bundle, String stockNumber, String stockType) {
        // The reply bundle holds StockSize entries, each field keyed "i_" plus a name from
        // chartFieldNames; the first entry whose symbol field equals stockNumber wins, and 100
        // means not found, which applyResults checks.
        int stockCount = bundle.getInt("StockSize");
        String key = "";

        int keyColumn = QuoteConstants.keyColumn;
        for (int i = 0; i < stockCount; i++) {
            key = i + "_";
            if (bundle.getString(key + QuoteConstants.chartFieldNames[QuoteConstants.symbolFieldRow][keyColumn])
                    .equals(stockNumber)) {
                return i;
            }
        }
        return 100;
    }

    /**
     * Resolve string by resource ID
     */
    public String resolveString(int id) {
        // Looks up a string resource for showProgress's arguments.
        return getString(id);
    }

    /**
     * Build code list for one batch (max 19)
     *
     * @param totalCount total line count in page
     * @param stepIndex  1 => 0 - 18, 2 => 19 - 37
     */
    private String buildCodeList(int totalCount, int stepIndex) {
        // Step 1 covers rows 0 to 18, or 0 to totalCount - 1 when totalCount is below 19; e.g. 5
        // stocks give rows 0 to 4. Step 2 starts at row 19 and ends at 18 + 19 = 37 when
        // totalCount exceeds 38, else at (totalCount - 20) + 19 = totalCount - 1; e.g. 25 stocks
        // give rows 19 to 24.
        int current = 19;
        int start = 0;
        int overlap = 18;
        if (stepIndex == 1) {
            start = 0;
            current = overlap;
            if (totalCount < 19) {
                current = totalCount - 1;
            }
        } else {
            start = 19;
            int step = totalCount - 20;
            current = overlap;
            if (totalCount > 38) {
                current = current + 19;
            } else {
                current = step + 19;
            }
        }

        String quotes = "";
        // The maxStocks bound keeps reads inside the row arrays even when totalCount is larger.
        for (int k = start; (k <= current) && (k < QuoteConstants.maxStocks); k++) {
            quotes = quotes + stockRows[k][0];
            // No comma is added after the last symbol, and a one-stock page gets none, so three
            // rows give "A,B,C".
            if ((k < current) && (totalCount > 1)) {
                quotes = quotes + ",";
            }
        }
        return quotes;
    }

    /**
     * Reload list from storage
     */
    private void reloadFromStore() {
        // Unlike initList, updates the existing row maps in place, adding or removing maps to
        // match the page, and keeps the same adapter.
        int count = store.countStocks(currentPage);

        for (int i = 0; i < QuoteConstants.maxStocks; i++) {
            stockRows[i][0] = "";
            stockRows[i][1] = "";
            stockTypes[i] = "";
        }

        int index = 0;
        if (count > 0) {
            String raw = store.getStockData(currentPage);
            String[] items = raw.split("@@");
            int stockCount = items.length;

            String savedPrices = store.getPrices(currentPage);
            String[] arrayPrices = savedPrices.split("_");
            boolean hasPrices = false;
            if ((stockCount == arrayPrices.length) && !("".equals(savedPrices))) {
                hasPrices = true;
            }
            this.previousSnapshot = savedPrices;

            for (int i = 0; (i < stockCount) && (index < QuoteConstants.maxStocks); i++) {
                // Each stored row here must have at least five ";" fields, since they are read
                // without a length check.
                String arrayAll[] = items[i].split(";");

                String countName = arrayAll[0];
                String order = arrayAll[1];
                String quote = arrayAll[2];
                String stockPrice = arrayAll[3];
                String changes = arrayAll[4];

                if (QuoteConstants.enableCache) {
                    if (countName.equals("INDEXASX") && order.equals("XTO")) {
                        continue;
                    }
                }

                stockRows[index][0] = order;
                stockRows[index][1] = quote;
                stockTypes[index] = countName;

                if ("".equals(stockPrice)) {
                    stockPrice = "-";
                }

                if ("".equals(changes)) {
                    changes = "-";
                }


                String hSymbol = SymbolSuffixStripper.stripExchangeSuffix(order, countName);
                // New maps start with uiChange "1" and a default time; reused maps keep their
                // previous uiChange and tvTime.
                if (index >= stockItems.size()) {  // more rows than the list holds
                    HashMap<String, Object> row = new HashMap<String, Object>();
                    row.put("tvStockType", countName);
                    row.put("tvStockNumber", hSymbol);   // StockNumber
                    row.put("tvStockName", quote);    // tvStockQuote
                    if(QuoteConstants.debugMode) {
                        row.put("tvTime", "");
                    }else{
                        row.put("tvTime", "-");          // Time
                    }
                    row.put("tvStrikePrice", stockPrice);// currentPrice
                    row.put("tvChange", changes); // change
                    row.put("uiChange", "1");

                    if (hasPrices) {
                        row.put("tvChangePercent", arrayPrices[i]);   // changePercent  "-1.24"
                    } else {
                        row.put("tvChangePercent", "-");
                    }

                    stockItems.add(row);
                } else {
                    Map<String, Object> row = (Map<String, Object>) stockItems.get(index);
                    row.put("tvStockType", countName);
                    row.put("tvStockNumber", hSymbol);
                    row.put("tvStockName", quote);
                    row.put("tvStrikePrice", stockPrice);
                    row.put("tvChange", changes);
                    if (hasPrices) {
                        row.put("tvChangePercent", arrayPrices[i]);   // changePercent, "-1.24",
                    } else {
                        row.put("tvChangePercent", "-");
                    }
                }
                index++;
            }
        }

        // Removes maps past the last filled row; e.g. 8 maps and 5 rows removes indexes 5 to 7,
        // and because each removal shifts the rest down, j stays at 5.
        int j = index;
        while (j < (stockItems.size())) {
            if (stockItems.get(j) != null) {
                stockItems.remove(j);
            } else {
                break;
            }
        }
        visibleCount = index;
        // Redraws with the reloaded values before any new request is sent.
        adapter.notifyDataSetChanged();
    }

    /**
     * Callback when Edit/ more stock is finished
     */
    private void onEditResult(final ActivityResult result) {
        // Only resultListEdited from a child page triggers this. Saved percents are cleared, so
        // the reload shows "-" until fresh quotes arrive, and the retry count restarts.
        if (result.getResultCode() == QuoteConstants.resultListEdited) {
            if (store != null) {
                store.savePrices(currentPage, "");
            }
            reloadFromStore();
            retryCount = 0;
            startLoad();
        }
    }

    /**
     * Turn off item actions
     */
    private void markLoading() {
        // Sets loading, locks the buttons and marks every row with uiChange "1" before redrawing,
        // so the rows show as pending.
        loading = true;
        disableButtons();

        for (int i = 0; i < QuoteConstants.maxStocks; i++) {
            if (i < stockItems.size()) {
                Map row = (Map) stockItems.get(i);
                row.put("uiChange", "1");
            } else {
                break;
            }
        }

        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Start loading quotes for the current page.
     */
    private void startLoad() {
        // Pages with more than 19 stocks send step 1 with firstStep false and layoutMode 2, and
        // the handler requests step 2 when it replies; smaller pages send one batch with
        // layoutMode 1. E.g. 25 stocks fetch rows 0 to 18, then 19 to 24.
        int count0 = store.countStocks(currentPage);

        // No page data
        if (count0 <= 0) {
            reloadFromStore();
            resetListState();
            return;
        }

        // The progress bar is shown before the request, so refreshing is already set when the
        // reply arrives.
        showProgress(resolveString(R.string.message_title_loading),
                resolveString(R.string.message_loading));

        if (count0 > 19) {
            // Request first and wait for result
            requestBatch(false, 2, 1);
        } else {
            // Single batch
            requestBatch(true, 1, 1);
        }
    }

    /**
     * Save stock data
     */
    private void saveState() {
        // An empty list returns without writing, leaving the stored page as it was.
        int count0 = stockItems.size();
        if (count0 == 0) {
            return;
        }

        String order = "";
        String quote = "";
        String stockPrice = "";
        String changes = "";
        String stockType = "";
        String quotes = "";

        // Writes only slots with a symbol, taking the name, price and change from the displayed
        // row and the full symbol and type from the arrays; e.g. "T;AAA;Name;12.3;-0.4@@".
        for (int k = 0; k < count0; k++) {
            Map row = (Map) stockItems.get(k);
            order = (String) stockRows[k][0];
            quote = (String) row.get("tvStockName");
            stockPrice = (String) row.get("tvStrikePrice");
            changes = (String) row.get("tvChange");
            stockType = stockTypes[k];

            if (!order.equals("")) {
                if (stockPrice.equals("")) {
                    stockPrice = "-";
                }

                if (changes.equals("")) {
                    changes = "-";
                }

                quotes = quotes + stockType + ";" + order + ";" + quote + ";" + stockPrice + ";" + changes + "@@";
            }
        }

        if (store != null) {
            store.saveStockData(currentPage, quotes);
            // Percents are stored separately as previousSnapshot, the "_"-joined string that
            // initList and reloadFromStore split again.
            store.savePrices(currentPage, previousSnapshot);
        }
    }

    /**
     * Update list items from a quote result.
     *
     * @param bundle
     * @param state  Set false to prevent UI update
     * @param reset  Mark rows missing from the result with "-" if true
     */
    private void applyResults(Bundle bundle, boolean state, boolean reset) {
        // previousSnapshot is rebuilt as each row's percent followed by "_"; e.g. two rows give
        // "1.2%_-_", and split("_") drops the trailing empty entry, so the count again matches the
        // two rows.
        try {
            String key = "";

            String order = "";
            String changes = "";

            int keyColumn = QuoteConstants.keyColumn;

            int size = stockItems.size();
            int k = 0;

            int index = 0;
            this.previousSnapshot = "";

            // Each row also has its type, display symbol and name rewritten from the arrays before
            // the reply is consulted.
            for (k = 0; k < size; k++) {
                order = stockRows[k][0];
                index = findIndex(bundle, order, stockTypes[k]);
                Map data = (Map) stockItems.get(k);
                String hSymbol = SymbolSuffixStripper.stripExchangeSuffix(order, stockTypes[k]);
                data.put("tvStockType", stockTypes[k]);
                data.put("tvStockNumber", hSymbol);
                data.put("tvStockName", stockRows[k][1]);

                // With reset (whole-page replies), a missing row has every field set to "-";
                // without it (batch replies), the row keeps its values so rows belonging to the
                // other batch are not blanked.
                if (index == 100) {
                    // not found
                    changes = (String) data.get("tvChangePercent");
                    if (reset) {
                        data.put("tvTime", "-");
                        data.put("uiChange", "2");
                        data.put("tvChangePercent", "-");
                        data.put("tvStrikePrice", "-");
                        data.put("tvChange", "-");
                        changes = "-";
                    }
                } else {
                    key = index + "_";

                    // Found rows take time, price, percent and change from the reply, with empty
                    // fields shown as "-".
                    data.put("uiChange", "2");
                    if (bundle.getString(key + QuoteConstants.chartFieldNames[QuoteConstants.timeFieldRow][keyColumn]).equals("")) {
                        data.put("tvTime", "-");
                    } else {
                        data.put("tvTime", bundle.getString(key + QuoteConstants.chartFieldNames[QuoteConstants.timeFieldRow][keyColumn]));
                    }

                    if (bundle.getString(key + QuoteConstants.chartFieldNames[QuoteConstants.priceFieldRow][keyColumn]).equals("")) {
                        data.put("tvStrikePrice", "-");
                    } else {
                        data.put("tvStrikePrice", bundle.getString(key + QuoteConstants.chartFieldNames[QuoteConstants.priceFieldRow][keyColumn]));
                    }

                    if (bundle.getString(key + QuoteConstants.chartFieldNames[QuoteConstants.percentFieldRow][keyColumn]).equals("")) {// changePercent, "-1.28%"
                        data.put("tvChangePercent", "-");
                        changes = "-";
                    } else {
                        changes = bundle.getString(key + QuoteConstants.chartFieldNames[QuoteConstants.percentFieldRow][keyColumn]);
                        data.put("tvChangePercent", changes);
                    }

                    if (bundle.getString(key + QuoteConstants.chartFieldNames[QuoteConstants.changeFieldRow][keyColumn]).equals("")) {// change "-1.28", "-0.21",
                        data.put("tvChange", "-");
                    } else {
                        data.put("tvChange", bundle.getString(key + QuoteConstants.chartFieldNames[QuoteConstants.changeFieldRow][keyColumn]));
                    }
                }

                this.previousSnapshot = this.previousSnapshot + changes + "_";
            }

            // With state false (the first of two batches) rows are updated but neither redrawn nor
            // saved, and the screen stays locked.
            if (state) {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // Save
                saveState();
            }
        } catch (Exception e) {
        }

        // Runs even when the loop above threw, so a final reply unlocks the screen, hides the bar
        // and then handles the rate request.
        if (state) {
            resetListState();
            hideProgress();
            firstLoad = false;
            // Handle reminder notification
            handleRateRequest();
        }
    }

    /**
     * Apply the light or dark theme to the screen.
     */
    public void applyTheme(int mode) {
        // Apply toolbar theme via shared helper
        ToolbarHelper.currentTheme = mode;
        // The toolbar theme is set through ToolbarHelper before the content area colours below.
        ToolbarHelper.applyTheme(this);

        // Content area layouts
        LinearLayout graphicsLayoutLandscape = (LinearLayout) this.findViewById(R.id.header_bar);
        LinearLayout graphicsLayout_portrait = (LinearLayout) this.findViewById(R.id.graphics_layout_portrait);
        LinearLayout root = (LinearLayout) this.findViewById(R.id.root);

        // header
        TextView header_title = (TextView) this.findViewById(R.id.text_title);

        // The divider height comes from a dimension resource and is the same in both themes.
        int padding = this.getResources().getDimensionPixelSize(R.dimen.list_divider);

        // Light and dark modes differ in header, root and divider colours and in the list
        // selector; any mode other than themeLight takes the dark branch.
        if (mode == QuoteConstants.themeLight) {
            // Light
            graphicsLayoutLandscape.setBackgroundColor(0xFFFFFFFF);
            graphicsLayout_portrait.setBackgroundColor(-14774017);
            root.setBackgroundResource(R.color.lightshape);
            header_title.setTextColor(Color.WHITE);
            stockList.setDivider(new ColorDrawable(Color.parseColor("#FFFFCC00")));
            stockList.setDividerHeight(padding);
            stockList.setSelector(R.drawable.list_selector_light);
        } else {
            // Dark
            graphicsLayoutLandscape.setBackgroundColor(0xFF000000);
            graphicsLayout_portrait.setBackgroundResource(R.color.toolbar_bg);
            header_title.setTextColor(Color.WHITE);
            root.setBackgroundResource(R.color.midshape);
            stockList.setDivider(new ColorDrawable(Color.parseColor("#FFBDBDBD")));
            stockList.setDividerHeight(padding);
            stockList.setSelector(R.drawable.list_selector_dark);
        }


    }

    /**
     * Start a full quote request with a fallback address.
     */
    private void startFetch(String url, String fallbackUrl) {
        // The fetcher gets the handler and both addresses, and its replies arrive as message code
        // 1 or as failure codes.
        fetchTask = new QuoteFetcher(handler, url, QuoteConstants.listQuoteMode, QuoteConstants.quoteQueryType, fallbackUrl);
        fetchTask.start();
    }

    // Handles quote responses on the main thread
    public class MessageHandler extends Handler {

        /**
         * Bound to the main looper, so handleMessage can touch views whichever thread posts the
         * reply.
         */
        public MessageHandler() {
            super(android.os.Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                // Whole-page reply, applied as final with reset, so symbols missing from it show
                // "-".
                case 1:
                    Bundle bundle = message.getData();
                    applyResults(bundle, true, true);
                    dataReceived = true;
                    break;

                // Batch reply. For layoutMode 2 step 1 the rows update silently and step 2 is
                // requested at once; any other batch reply is final, without reset. E.g. 25
                // stocks: step 1 fills rows 0 to 18 quietly, then step 2 fills 19 to 24 and
                // redraws, saves and unlocks.
                case 211:
                    Bundle bundleNew = message.getData();
                    int layoutMode = bundleNew.getInt("sendCount");
                    int stepIndex = bundleNew.getInt("index");

                    if ((layoutMode == 2) && (stepIndex == 1)) {
                        applyResults(bundleNew, false, false);
                    } else {
                        applyResults(bundleNew, true, false);
                        dataReceived = true;
                    }

                    if ((layoutMode == 2) && (stepIndex == 1)) {
                        requestBatch(true, layoutMode, 2);
                    }
                    break;


                case 3:
                case 5:
                case 8:
                    // Retry after a failed request
                    if (cancelled || (retryCount >= 6)) {
                        hideProgress();
                        resetListState();
                    } else {
                        requestRefresh();
                    }
                    retryCount++;
                    break;

                // Asks for the whole page again without touching retryCount.
                case 212:
                    requestRefresh();
                    break;

                default:
                    break;
            }
        }
    }
}
