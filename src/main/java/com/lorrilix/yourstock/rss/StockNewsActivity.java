/*
 * Lists news for one stock or general finance news, and opens a tapped item. onCreate picks a
 * layout by theme, reads the stock extras, shows an indeterminate spinner, then starts a feed task
 * chosen by the "from" extra. The task gets the ListView, this activity and a main-thread
 * MessageHandler, and the handler hides the spinner when it receives a finishing code. Item clicks
 * ask that same task object for the link and company at the tapped position, and openLink shows
 * them either in WebViewActivity or in an external browser. Ad lifecycle calls are forwarded to
 * AdManager when adsEnabled is set.
 */
package com.lorrilix.yourstock.rss;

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

import com.lorrilix.yourstock.R;
import com.lorrilix.yourstock.webview.WebViewActivity;

import finance.symbol.AppPrefs;
import finance.symbol.QuoteConstants;
import finance.symbol.ToolbarHelper;

import ads.AdManager;

import feed.NewsFeedTask;
import feed.RssFeedTask;

public class StockNewsActivity extends AppCompatActivity {

    /**
     * Bound to the main looper, so handleMessage runs on the UI thread whichever thread sends the
     * message, which lets it change the progress bar.
     */
    public class MessageHandler extends Handler {
        public MessageHandler() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message message) {
            // Codes 1, 5 and 15 all end loading in the same way; any other code is ignored and the
            // spinner stays visible.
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
            }
        }
    }

    private MessageHandler messageHandler;

    private ListView listView;
    private AdManager adManager;

    private String stockNumber;
    private String stockName;
    private String stockType;
    /**
     * Set only here, so adManager is created in onCreate exactly when the lifecycle methods below
     * call into it.
     */
    private boolean adsEnabled = QuoteConstants.adsEnabled;

    private AppPrefs settings;
    private int themeMode;
    /**
     * Also holds a RssFeedTask for finance news, so that class must be assignable to NewsFeedTask.
     */
    private NewsFeedTask newsAdapter;
    private boolean loading = false, flagO = false;

    /**
     * With allowRetry on, opens WebViewActivity with the extras it reads: ads flag true,
     * JavaScript off and no navigation buttons. Otherwise it fires a browsable ACTION_VIEW intent
     * for the url.
     */
    private void openLink(String url, String company) {
        if (QuoteConstants.allowRetry) {
            Intent i = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("url", url);
            bundle.putString("company", company);
            bundle.putBoolean("enableAdmob", true);
            bundle.putBoolean("isJavaScript", false);
            bundle.putBoolean("buttonLayoutVisibility", false);
            i.putExtras(bundle);

            i.setClass(this, WebViewActivity.class);
            startActivity(i);
        } else {
            try {
                Intent defaultDomain = new Intent().setAction(Intent.ACTION_VIEW)
                        .addCategory(Intent.CATEGORY_BROWSABLE)
                        .setData(Uri.fromParts("http", "", null));

                Intent newIntent = new Intent()
                        .setAction(Intent.ACTION_VIEW)
                        .addCategory(Intent.CATEGORY_BROWSABLE)
                        .setData(Uri.parse(url));

                // The selector's bare http URI makes Android resolve the target the way it would a
                // generic web link, so a browser opens the url rather than an app registered for
                // its specific host, while newIntent still delivers the real url.
                newIntent.setSelector(defaultDomain);
                // If no activity can handle the intent, startActivity throws, the exception is
                // caught, and the tap does nothing.
                startActivity(newIntent);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Clears the loading flag and hides the spinner; called from the handler and from onDestroy.
     */
    private void hideProgress() {
        loading = false;
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setVisibility(View.GONE);
    }

    private void bindItemClick() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                // The position maps straight into the task's data, and items whose link is empty
                // are not opened.
                final String url = newsAdapter.getLink(position); // get link then open link
                final String company = newsAdapter.getCompany(position);
                if (!url.equals("")) {
                    openLink(url, company);
                }
            }
        });
    }

    /**
     * Marks loading and shows an indeterminate spinner, which stays until hideProgress runs.
     */
    private void showProgress(String title) {
        loading = true;
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setIndeterminate(true);
    }

    /**
     * Public wrapper over getString for string resource ids.
     */
    public String resourceText(int code) {
        return getString(code);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = new AppPrefs(this);
        themeMode = settings.getThemeMode();

        // themeLight selects news_layout. Any other theme value uses news_layout2, so both layouts
        // need every id looked up below.
        if (themeMode == QuoteConstants.themeLight)
            setContentView(R.layout.news_layout);
        else
            setContentView(R.layout.news_layout2);

        ToolbarHelper.setupToolbar(this, R.id.toolbar);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // A "stockNumber" extra is required, because trim dereferences it, and surrounding spaces
        // are stripped before it is encoded into the URL.
        stockNumber = bundle.getString("stockNumber").trim();
        stockName = bundle.getString("stockName");
        stockType = bundle.getString("stockType");
        // getInt returns 0 when "from" is absent, so a missing extra selects stock news.
        int from = bundle.getInt("from");

        final TextView stockNameView = (TextView) findViewById(R.id.stockName);
        stockNameView.setText(stockName);

        listView = (ListView) findViewById(R.id.newsList);
        bindItemClick();

        messageHandler = new MessageHandler();
        // Loading starts here and ends only when the handler gets code 1, 5 or 15, or in
        // onDestroy.
        showProgress(resourceText(R.string.loadingDialogNews));

        String url;
        if (from == 0) { // stock news
            newsAdapter = new NewsFeedTask(listView, this, messageHandler, themeMode);
            // The symbol is URL-encoded so characters such as '^' or '&' stay inside the category
            // value; for example "^AXJO" becomes "%5EAXJO".
            url = "https://finance.mobile.yahoo.com/dp/newsfeed?all_content=1&category=" + Uri.encode(stockNumber) +
                    "&device_os=2&region=AU&lang=en-AU";
        } else { // finance news
            newsAdapter = new RssFeedTask(listView, this, messageHandler, themeMode);
            url = "https://au.finance.yahoo.com/rss/"; // Finance news
        }

        // The task receives a single-element URL array, and the same object later answers getLink
        // and getCompany for clicks.
        newsAdapter.execute(new String[]{url});

        if (adsEnabled) {
            adManager = new AdManager(this);
            adManager.load();
        }
    }

    @Override
    public void onDestroy() {
        // The ad is destroyed before the framework teardown, and on pause it is paused before
        // super.onPause, mirroring onResume, which resumes it after super.onResume.
        if (adsEnabled)
            adManager.destroy();
        super.onDestroy();
        hideProgress();
    }

    @Override
    public void onPause() {
        if (adsEnabled)
            adManager.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adsEnabled)
            adManager.resume();
    }

}
