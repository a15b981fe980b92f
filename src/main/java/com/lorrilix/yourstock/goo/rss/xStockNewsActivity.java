/*
 * Shows a list of news articles for one stock, or a general news feed, depending on the "from"
 * extra. In onCreate, a "from" of 0 builds a stock-specific feed URL for NewsFeedTask. Any other
 * value loads a fixed RSS URL with RssFeedTask. The task fills newsList and reports through
 * NewsHandler, which hides the progress bar. Tapping an item asks the task for that position's
 * link and opens it either in the in-app web view or in an external browser. When ads are enabled,
 * the AdManager follows the activity's resume, pause and destroy calls.
 */
package com.lorrilix.yourstock.goo.rss;

import feed.NewsFeedTask;
import feed.RssFeedTask;
import ads.AdManager;
import finance.symbol.ToolbarHelper;
import stock.ExchangeSuffixes;
import stock.StockConstants;
import stock.StockPrefs;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lorrilix.yourstock.goo.R;
import com.lorrilix.yourstock.goo.webview.xWebViewActivity;

public class xStockNewsActivity extends AppCompatActivity {
    private StockPrefs settings;
    private NewsFeedTask newsLoader;
    private String stockNumber;
    private String stockName;
    private String stockType;
    /**
     * Recomputed in onCreate for the stock feed: it is false when the stock type is one of the
     * index exchanges.
     */
    private boolean symbolFeed = true;
    private ListView newsList;
    private NewsHandler newsHandler;
    private int themeIndex;
    /**
     * Copied from the constant when the activity is built, so it is fixed for this instance.
     */
    private boolean adsEnabled = StockConstants.adsEnabled;
    private AdManager adManager;

    @Override
    public void onDestroy() {
        // The ad is released before super.onDestroy runs.
        if (adsEnabled && adManager != null)
            adManager.destroy();
        super.onDestroy();
        hideProgress();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adsEnabled && adManager != null)
            adManager.resume();
    }

    @Override
    public void onPause() {
        // Ads pause before the activity pauses and resume after it resumes.
        if (adsEnabled && adManager != null)
            adManager.pause();
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.settings = new StockPrefs(this);
        themeIndex = settings.getDefaultMode();

        setContentView(R.layout.activity_news);

        ToolbarHelper.setupToolbar(this, R.id.toolbar);

        Bundle extras = getIntent().getExtras();
        // The extras bundle and the "stockNumber" string must be present; the symbol is trimmed
        // before it goes into the URL.
        stockNumber = extras.getString("stockNumber").trim();
        stockName = extras.getString("stockName");
        stockType = extras.getString("stockType");
        int feedType = extras.getInt("from");

        TextView nameView = findViewById(R.id.text_name);
        nameView.setText(stockName);

        newsList = findViewById(R.id.rss_list);
        setupItemClick();

        newsHandler = new NewsHandler();
        showProgress(getResString(R.string.dlg_text_news_feed));
        String url = "";
        if (feedType == 0) {
            newsLoader = new NewsFeedTask(newsList, this, newsHandler, themeIndex);
            symbolFeed = true;
            String[] indexExchanges = StockConstants.indexExchanges;
            // A stock type equal to any entry of indexExchanges switches to the index-style
            // category.
            for (String commodityExchange : indexExchanges) {
                if (commodityExchange.equals(stockType)) {
                    symbolFeed = false;
                    break;
                }
            }
            if (symbolFeed) {
                String symbol = stockNumber;
                // Example: "BRK.B" becomes "BRK-B", and then the suffix for stockType is appended.
                if (symbol.contains("."))
                    symbol = symbol.replace(".", "-");
                symbol += ExchangeSuffixes.getExchangeSuffix(stockType);
                url = "https://finance.mobile.yahoo.com/dp/newsfeed?all_content=1&category=" + symbol + "&device_os=2&region=AU&lang=en-AU";
            } else {
                // Index types use the symbol returned by ExchangeSuffixes.toYahooIndexSymbol and
                // ignore the dot replacement and suffix.
                url = "https://finance.mobile.yahoo.com/dp/newsfeed?all_content=1&category=" +
                        ExchangeSuffixes.toYahooIndexSymbol(stockType, stockNumber) + "&device_os=2&region=AU&lang=en-AU";
            }
        } else {
            newsLoader = new RssFeedTask(newsList, this, newsHandler, themeIndex);
            url = "https://au.finance.yahoo.com/rss/";
        }
        // The loader fetches the URL, fills newsList and later sends its status to newsHandler.
        newsLoader.execute(url);
        if (adsEnabled) {
            adManager = new AdManager(this);
            adManager.load();
        }
    }

    private void openArticle(String url, String company) {
        // With cacheEnabled the article opens in xWebViewActivity, with extras that set the ad,
        // JavaScript and button-layout flags.
        if (StockConstants.cacheEnabled) {
            Intent intent = new Intent();
            Bundle extras = new Bundle();
            extras.putString("url", url);
            extras.putString("company", company);
            extras.putBoolean("enableAdmob", true);
            extras.putBoolean("isJavaScript", false);
            extras.putBoolean("buttonLayoutVisibility", false);
            intent.putExtras(extras);
            intent.setClass(this, xWebViewActivity.class);
            startActivity(intent);
        } else {
            try {
                // The selector limits resolution to apps that handle browsable http links, while
                // the article URL stays the data that is opened; any launch exception is ignored.
                Intent service = new Intent().setAction(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_BROWSABLE).setData(Uri.fromParts("http", "", null));
                Intent browser = new Intent().setAction(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_BROWSABLE).setData(Uri.parse(url));
                browser.setSelector(service);
                startActivity(browser);
            } catch (Exception e) {
            }
        }
    }

    private void hideProgress() {
        ProgressBar progress = findViewById(R.id.progress_load);
        progress.setVisibility(View.GONE);
    }

    public String getResString(int resourceId) {
        return this.getString(resourceId);
    }

    private void setupItemClick() {
        newsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                String articleUrl = newsLoader.getLink(position);
                String company = newsLoader.getCompany(position);
                // An item with an empty link opens nothing.
                if (!articleUrl.equals(""))
                    openArticle(articleUrl, company);
            }
        });
    }

    private void showProgress(String message) {
        ProgressBar progress = findViewById(R.id.progress_load);
        progress.setVisibility(View.VISIBLE);
        progress.setIndeterminate(true);
    }

    public class NewsHandler extends Handler {

        public NewsHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message message) {
            // Values 1, 5 and 15 all hide the progress bar, and other values are ignored.
            switch (message.what) {
                case 1:
                    hideProgress();
                    break;
                case 5:
                    hideProgress();
                    break;
                case 15:
                    hideProgress();
                    break;
                default:
                    break;
            }
        }
    }
}
