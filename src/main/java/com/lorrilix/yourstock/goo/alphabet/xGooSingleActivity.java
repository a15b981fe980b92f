/*
 * Shows a quote for one listed stock, using the code, name and exchange taken from the launching
 * intent. A TitleFetchTask loads the quote page and replies through MessageHandler on the main
 * looper. Message 1 either fills up to nine label/value rows from semicolon-separated strings or,
 * when the value string is empty, opens the Google quote page and closes this screen. Message 5
 * restarts the fetch, up to a limit, and then also falls back to Google. The loading flag is set
 * by showLoading and cleared by hideProgress, and it gates the refresh button and back navigation.
 * A popup menu links to chart, Bloomberg, Yahoo and Google views.
 */
package com.lorrilix.yourstock.goo.alphabet;

import stock.StockConstants;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import ads.AdManager;
import com.lorrilix.yourstock.goo.R;
import com.lorrilix.yourstock.goo.combinechart.xCombineChartActivity;
import com.lorrilix.yourstock.goo.rss.xStockNewsActivity;
import com.lorrilix.yourstock.goo.webview.xWebViewActivity;
import finance.web.TitleFetchTask;
import finance.symbol.ToolbarHelper;

import java.lang.ref.WeakReference;
import java.util.Locale;

public class xGooSingleActivity extends AppCompatActivity implements View.OnClickListener {

    private String stockName;
    private String stockCode;
    private String stockId;
    private String exchange;
    private Button refreshButton;
    private Button newsButton;
    private Button moreButton;
    private AdManager adManager;
    private MessageHandler handler;
    /**
     * Copied from StockConstants when the instance is created; adManager exists only when this is
     * true.
     */
    private boolean adsEnabled = StockConstants.adsEnabled;
    // false for the exchanges listed in StockConstants.indexExchanges
    private boolean fetchEnabled = true;
    private boolean flagN = false;
    /**
     * True from showLoading until hideProgress; onBackPressed and the news/more button handlers
     * read it to decide whether refresh may be re-enabled or back allowed.
     */
    private boolean loading = false;
    /**
     * Set in onDestroy and cleared in onResume; MessageHandler checks it so the Google fallback is
     * not launched from a destroyed screen.
     */
    private boolean destroyed = false;
    /**
     * Counts restarts triggered by message 5; reset to 0 before each fetch started from onCreate
     * or the refresh button.
     */
    private int connectCount = 0;

    /**
     * Paired by index with labelViewIds; the nine slots cap how many quote rows fillQuote can
     * show.
     */
    private int[] valueViewIds = {R.id.g_value_1, R.id.g_value_2,
            R.id.g_value_3, R.id.g_value_4, R.id.g_value_5, R.id.g_value_6,
            R.id.g_value_7, R.id.g_value_8, R.id.g_value_9};

    private int[] labelViewIds = {R.id.g_label_1, R.id.g_label_2,
            R.id.g_label_3, R.id.g_label_4, R.id.g_label_5, R.id.g_label_6,
            R.id.g_label_7, R.id.g_label_8, R.id.g_label_9};

    /**
     * Paired by index with chineseLabels, so both arrays must keep the same order and length for
     * translateLabel.
     */
    private String[] englishLabels = {"Previous close", "Day range",
            "Year range", "Market cap", "Avg Volume", "Volume", "P/E ratio",
            "Dividend yield", "Primary exchange", "CDP Climate Change Score"
    };

    private String[] chineseLabels = {"前次收盤價", "當日股價範圍", "一年股價範圍",
            "總市值", "平均交易量", "成交量", "本益比", "殖利率", "證券交易所", "CDP氣候變遷分數"
    };

    /**
     * Any exception, such as a missing view, ends the loop silently and leaves later slots as they
     * were.
     */
    private void clearQuoteViews() {
        try {
            for (int i = 0; i < valueViewIds.length; ++i) {
                TextView tv = (TextView) findViewById(valueViewIds[i]);
                tv.setText("");
                tv = (TextView) findViewById(labelViewIds[i]);
                tv.setText("");
            }
        } catch (Exception e) {

        }

    }

    /**
     * The drawable is swapped together with the enabled state so the button looks disabled.
     */
    private void disableRefresh() {
        refreshButton.setEnabled(false);
        refreshButton.setBackgroundResource(R.drawable.btn_refresh_disable);
    }

    /**
     * Clearing loading here is what lets back navigation work again, so every path that ends a
     * fetch goes through this method.
     */
    private void hideProgress() {
        ProgressBar titleProgress = (ProgressBar) findViewById(R.id.progressBarTitle);
        titleProgress.setVisibility(View.GONE);
        this.loading = false;
        this.enableRefresh();
    }

    private void enableRefresh() {
        refreshButton.setEnabled(true);
        refreshButton.setBackgroundResource(R.drawable.btn_refresh);
    }

    /**
     * Exact, case-sensitive match, e.g. "P/E ratio" is index 6 and gives "本益比"; an unknown label
     * is returned unchanged.
     */
    private String translateLabel(String en) {
        for (int i = 0, j = englishLabels.length; i < j; ++i) {
            if (this.englishLabels[i].equals(en)) {
                return chineseLabels[i];
            }
        }

        return en;
    }

    /**
     * hideProgress runs first so loading is cleared before leaving. With caching on, the page
     * opens in the in-app web view with its buttons shown; otherwise openUrl sends it to an
     * external browser. finish() then closes this screen, so back returns to the caller rather
     * than to an empty quote.
     */
    private void openGoogleFallback() {
        String url = "https://www.google.com.au/finance/quote/" + stockCode
                + ":" + exchange;
        this.hideProgress();
        if (StockConstants.cacheEnabled) {
            Intent intent = new Intent();
            Bundle bdl = new Bundle();
            bdl.putString("url", url);
            bdl.putString("company", "Google");
            bdl.putBoolean("enableAdmob", false);
            bdl.putBoolean("isJavaScript", true);
            bdl.putBoolean("buttonLayoutVisibility", true);

            intent.putExtras(bdl);
            intent.setClass(xGooSingleActivity.this, xWebViewActivity.class);
            this.startActivity(intent);
        } else {
            this.openUrl(url, "Google");
        }
        this.finish();
    }

    /**
     * The row count follows the label list, capped at nine. For example, labels "Previous
     * close;Day range" with values "1.20;1.10 - 1.30" fill two rows, and under a Chinese locale
     * the labels become "前次收盤價" and "當日股價範圍". If values has fewer entries than labels, the index
     * exception is caught and the rows from that point keep their old text; a null argument is
     * caught the same way.
     */
    private void fillQuote(String values, String labels) {
        try {
            String[] rtnValues = values.split(";");
            String[] rtnLabels = labels.split(";");

            int len = rtnLabels.length;
            if (len > labelViewIds.length) {
                len = labelViewIds.length;
            }

            // A default locale such as "zh_TW" or "zh_CN" starts with "zh" and selects translated
            // labels.
            String lang = Locale.getDefault().toString();

            for (int i = 0; i < len; ++i) {

                if (i < labelViewIds.length) {
                    TextView tv = (TextView) findViewById(valueViewIds[i]);
                    tv.setText(rtnValues[i]);
                    tv = (TextView) findViewById(labelViewIds[i]);
                    tv.setText(lang.startsWith("zh") ? this
                            .translateLabel(rtnLabels[i]) : rtnLabels[i]);
                }

            }
        } catch (Exception e) {
        }

    }

    /**
     * Index exchanges return before showLoading, so their screen shows no spinner and keeps blank
     * rows. handler must already exist, because the task is given its reference.
     */
    private void startFetch() {

        if (!fetchEnabled) {
            return;
        }

        String name = stockCode + ": " + stockName;
        this.showLoading(name);
        String url = "https://www.google.com.au/finance/quote/" + stockCode
                + ":" + exchange;
        String[] urls = {url};
        // The task's result arrives later as a message on handler, not as a return value.
        TitleFetchTask task = new TitleFetchTask(xGooSingleActivity.this, handler);
        task.execute(urls);
    }

    private void bindButtons() {

        moreButton = (Button) this.findViewById(R.id.btnMore);
        moreButton.setOnClickListener(this);
        newsButton = (Button) this.findViewById(R.id.btnNews);
        newsButton.setOnClickListener(this);
        refreshButton = (Button) this.findViewById(R.id.btnRefresh);
        refreshButton.setOnClickListener(this);
    }

    /**
     * "XAO" in any case maps to "^AORD"; any other code gets ".AX" with its case kept, e.g. "bhp"
     * becomes "bhp.AX", unlike openYahoo, which upper-cases first.
     */
    private void openChart() {
        String number = stockCode;

        if ("XAO".equals(number.toUpperCase())) {
            number = "^AORD";
        } else {
            number = number + ".AX";
        }

        Intent intent = new Intent();
        Bundle bdl = new Bundle();
        bdl.putString("stockNumber", number);
        bdl.putString("stockName", stockName);
        bdl.putString("stockType", exchange);
        bdl.putString("page", "0");
        intent.putExtras(bdl);
        intent.setClass(xGooSingleActivity.this, xCombineChartActivity.class);
        this.startActivity(intent);
    }

    /**
     * Codes of two characters or fewer get "/:AU" and longer ones ":AU", e.g. "QR" gives "QR/:AU"
     * and "BHP" gives "BHP:AU".
     */
    private void openBloomberg() {
        String code = stockCode.toUpperCase();
        if (code.length() <= 2) {
            code = code + "/:AU";
        } else {
            code = code + ":AU";
        }
        String url = "https://www.bloomberg.com/quote/" + code;
        this.openUrl(url, "Bloomberg");
    }

    private void showNotReady() {
        Toast.makeText(this, R.string.waitMore, Toast.LENGTH_LONG).show();
    }

    private void openGoogle() {
        String url = "https://www.google.com.au/finance/quote/" + stockCode
                + ":" + exchange;
        this.openUrl(url, "Google");
    }

    /**
     * The listener returns true for every item, including ones not in the switch, so the menu
     * treats each click as handled.
     */
    private void showMoreMenu(View target) {
        PopupMenu pm = new PopupMenu(xGooSingleActivity.this, target);
        MenuInflater inflater = pm.getMenuInflater();
        inflater.inflate(R.menu.act_xaui_more, pm.getMenu());
        pm.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.menu_g_chart:
                        openChart();
                        break;
                    case R.id.menu_g_more_bloomberg:
                        openBloomberg();
                        break;
                    case R.id.menu_g_more_yahoo:
                        openYahoo();
                        break;
                    case R.id.menu_g_more_google:
                        openGoogle();
                        break;
                }
                return true;
            }

        });

        pm.show();
    }

    /**
     * The spinner is indeterminate because the fetch reports no progress, only a final message.
     */
    private void showLoading(String content) {
        this.disableRefresh();
        this.loading = true;
        ProgressBar titleProgress = (ProgressBar) findViewById(R.id.progressBarTitle);
        titleProgress.setVisibility(View.VISIBLE);
        titleProgress.setIndeterminate(true);
    }

    /**
     * Unlike openGoogleFallback, the in-app web view is opened with its button layout hidden. On
     * the external route, any exception from startActivity, such as ActivityNotFoundException when
     * no app can open the link, is swallowed and nothing opens.
     */
    private void openUrl(String url, String tag) {
        if (StockConstants.cacheEnabled) {
            Intent intent = new Intent();
            Bundle bdl = new Bundle();
            bdl.putString("url", url);
            bdl.putString("company", tag);
            bdl.putBoolean("enableAdmob", false);
            bdl.putBoolean("isJavaScript", true);
            bdl.putBoolean("buttonLayoutVisibility", false);

            intent.putExtras(bdl);
            intent.setClass(xGooSingleActivity.this, xWebViewActivity.class);
            this.startActivity(intent);
        } else {
            try {
                // selector limits the chooser to apps that handle http links
                Intent b = new Intent();
                b.setAction(Intent.ACTION_VIEW).addCategory(
                        Intent.CATEGORY_BROWSABLE).setData(
                        Uri.fromParts("http", "", null));

                Intent intent = new Intent().setAction(Intent.ACTION_VIEW)
                        .addCategory(Intent.CATEGORY_BROWSABLE).setData(
                                Uri.parse(url));

                intent.setSelector(b);
                this.startActivity(intent);

            } catch (Exception dpe) {

            }
        }
    }

    /**
     * Upper-cases before mapping, so "bhp" gives "BHP.AX" and "xao" gives "^AORD".
     */
    private void openYahoo() {
        String code = stockCode.toUpperCase();
        if ("XAO".equals(code)) {
            code = "^AORD";
        } else {
            code = code + ".AX";
        }
        String url = "https://au.finance.yahoo.com/quote/" + code;
        this.openUrl(url, "Yahoo");
    }

    /**
     * While a fetch runs, back only shows a toast; otherwise the caller receives
     * StockConstants.resultBack.
     */
    @Override
    public void onBackPressed() {
        if (this.loading) {
            this.showNotReady();
        } else {
            this.setResult(StockConstants.resultBack);
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        // Resetting the counter gives each manual refresh a fresh set of five restarts.
        if (v.getId() == R.id.btnRefresh) {
            this.connectCount = 0;
            this.startFetch();

        } else if (v.getId() == R.id.btnNews) {
            // Starting an activity does not block, so refresh is disabled only for the span of
            // this call, and stays disabled while a fetch runs.
            this.disableRefresh();
            Intent intent = new Intent();
            Bundle bdl = new Bundle();
            bdl.putString("stockNumber", stockCode);
            bdl.putString("stockName", stockName);
            bdl.putString("stockType", exchange);
            bdl.putInt("from", 0);

            intent.putExtras(bdl);
            intent.setClass(xGooSingleActivity.this, xStockNewsActivity.class);
            this.startActivity(intent);
            if (!this.loading) {
                this.enableRefresh();
            }
        } else if (v.getId() == R.id.btnMore) {
            // showMoreMenu returns as soon as the popup is shown, so, as with the news button,
            // refresh is disabled only during this call.
            this.disableRefresh();
            this.showMoreMenu(v);
            if (!this.loading) {
                this.enableRefresh();
            }
        }
    }

    /**
     * The launching intent is expected to carry stockNumber, stockName, stockType and stockId
     * extras. fetchEnabled and handler are both set before startFetch, which reads the first and
     * passes the second to the task.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.x_alphabet_single);
        ToolbarHelper.setupToolbar(this, R.id.my_awesome_toolbar);

        Bundle bdl = this.getIntent().getExtras();
        stockCode = bdl.getString("stockNumber");
        stockName = bdl.getString("stockName");
        exchange = bdl.getString("stockType");
        stockId = bdl.getString("stockId");

        this.fetchEnabled = true;
        // Exchange names are matched exactly; a match turns fetching off for the life of this
        // screen.
        String[] allExchanges = StockConstants.indexExchanges;
        for (String one : allExchanges) {
            if (one.equals(exchange)) {
                this.fetchEnabled = false;
                break;
            }
        }

        TextView tv = (TextView) this.findViewById(R.id.tv_company_g_name);
        tv.setText(stockName);
        this.bindButtons();
        this.clearQuoteViews();
        handler = new MessageHandler(this);

        this.connectCount = 0;
        this.startFetch();

        if (adsEnabled) {
            adManager = new AdManager(this);
            adManager.load();
        }
    }

    /**
     * destroyed is set before teardown so messages arriving afterwards skip the fallback, and
     * hideProgress still resets the loading state and the refresh button.
     */
    @Override
    public void onDestroy() {
        destroyed = true;
        if (adsEnabled) {
            if (adManager != null) {
                adManager.destroy();
            }
        }
        super.onDestroy();
        this.hideProgress();
    }

    @Override
    public void onPause() {
        if (adsEnabled) {
            if (adManager != null) {
                adManager.pause();
            }
        }
        super.onPause();
    }

    /**
     * Clears destroyed before the ad manager resumes.
     */
    @Override
    public void onResume() {
        this.destroyed = false;
        super.onResume();

        if (adsEnabled) {
            if (adManager != null) {
                adManager.resume();
            }
        }

    }

    /**
     * Static with a weak reference, so a pending message does not keep the activity alive; built
     * on the main looper so handleMessage can touch views directly.
     */
    public static class MessageHandler extends Handler {
        private final WeakReference activityRef;

        public MessageHandler(xGooSingleActivity activity) {
            super(Looper.getMainLooper());
            this.activityRef = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            xGooSingleActivity activity = (xGooSingleActivity) activityRef
                    .get();
            if (null == activity) {
                return;
            }
            switch (msg.what) {
                // An empty rtnValue leads to the Google fallback unless the screen is destroyed. A
                // missing rtnValue is not equal to "" and goes to fillQuote, whose catch leaves
                // the rows unchanged.
                case 1:
                    Bundle bdl = msg.getData();
                    String rtnValue = bdl.getString("rtnValue");
                    String rtnTitle = bdl.getString("rtnTitle");
                    if ("".equals(rtnValue)) {
                        if (!activity.destroyed) {
                            activity.openGoogleFallback();
                        }
                    } else {
                        activity.fillQuote(rtnValue, rtnTitle);
                        activity.hideProgress();

                    }
                    break;

                // On a destroyed screen only the spinner is stopped. Otherwise the check runs
                // before the increment: counts 0 to 4 restart the fetch, so the sixth message in a
                // row, seen at count 5, hides progress and opens the fallback.
                case 5:
                    if (activity.destroyed) {
                        activity.hideProgress();
                    } else {
                        Log.d("", "jdoe sing connectCount="
                                + activity.connectCount);
                        if (activity.connectCount < 5) {
                            activity.startFetch();
                        } else {
                            activity.hideProgress();
                            activity.openGoogleFallback();

                        }
                        activity.connectCount++;

                    }
                    break;
                default:
                    break;
            }

        }
    }

}
