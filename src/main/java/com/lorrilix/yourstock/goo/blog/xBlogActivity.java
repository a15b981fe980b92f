/*
 * Lists blog names from the string array resource and opens the matching address when a row is
 * tapped. The names go into a BlogAdapter as one map per row. A tap passes the row position to
 * openUrl. openUrl uses the in-app web view when StockConstants.cacheEnabled is true, and
 * otherwise the device browser. When ads are enabled, an AdManager is created in onCreate and
 * follows the activity's pause, resume and destroy calls.
 */
package com.lorrilix.yourstock.goo.blog;

import stock.StockConstants;

import stock.StockPrefs;

import ads.AdManager;

import blog.BlogAdapter;

import finance.symbol.ToolbarHelper;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lorrilix.yourstock.goo.R;
import com.lorrilix.yourstock.goo.webview.xWebViewActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class xBlogActivity extends AppCompatActivity {
    private ListView listView;
    private StockPrefs settings;
    /**
     * One map per blog name, each holding the name under the key "tvBlog". BlogAdapter binds that
     * key, and onDestroy empties the list.
     */
    private List blogList;
    private BlogAdapter adapter;
    /**
     * blogNames and blogUrls are parallel arrays indexed by list position. The url array needs the
     * same order as the names and at least as many entries, or a tap throws
     * ArrayIndexOutOfBoundsException.
     */
    private String[] blogNames;
    private String[] blogUrls;
    private int themeIndex;

    private AdManager adManager;
    private boolean adsReady = false;
    /**
     * Read once when the activity is built. adManager exists only when this is true, and every
     * lifecycle method checks the same flag before touching it.
     */
    private boolean adsEnabled = StockConstants.adsEnabled;

    private void openUrl(String url, String title) {
        if (StockConstants.cacheEnabled) {
            // The extras name the page ("url"), its title ("company") and the web view options.
            // Ads in that screen are turned off by the false "enableAdmob" flag.
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putString("url", url);
            bundle.putString("company", title);
            bundle.putBoolean("enableAdmob", false);
            bundle.putBoolean("isJavaScript", true);
            bundle.putBoolean("buttonLayoutVisibility", true);
            intent.putExtras(bundle);
            intent.setClass(this, xWebViewActivity.class);
            startActivity(intent);
        } else {
            // startActivity throws when no app matches the selector, for example when no browser
            // is installed. The exception is swallowed, so the tap then does nothing.
            try {
                // the selector restricts the chooser to browsers
                Intent selector = new Intent();
                // The empty "http" URI only serves as the selector's match pattern; the real
                // address travels on viewIntent.
                selector.setAction(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_BROWSABLE).setData(Uri.fromParts("http", "", null));
                Intent viewIntent = new Intent().setAction(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_BROWSABLE).setData(Uri.parse(url));
                viewIntent.setSelector(selector);
                startActivity(viewIntent);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Builds the rows from blogNames. For example, names {"A", "B"} give two maps, and the from/to
     * arrays put each name into R.id.tvBlog. themeIndex is handed to the adapter as well.
     */
    private void setupAdapter() {
        blogList = new ArrayList();
        for (String blogName : blogNames) {
            Map map = new HashMap();
            map.put("tvBlog", blogName);
            blogList.add(map);
        }
        adapter = new BlogAdapter(this, blogList, R.layout.list_layout_blog, new String[]{"tvBlog"}, new int[]{R.id.tvBlog}, themeIndex);
        listView.setAdapter(adapter);
    }

    private void setupItemClickListener() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView adapterView, View view, int i, long j) {
                // i is the tapped row, which is also the index into both arrays, because
                // setupAdapter adds one row per name in order.
                openUrl(blogUrls[i], blogNames[i]);
            }
        });
    }

    /**
     * Sets fixed colors on the ad container and the title view; the theme argument does not change
     * them.
     */
    public void applyTheme(int theme) {
        LinearLayout linearLayout = (LinearLayout) findViewById(R.id.llAdmobView);
        TextView textView = (TextView) findViewById(R.id.tvBlogTitle);
        linearLayout.setBackgroundColor(Color.WHITE);
        textView.setBackgroundResource(R.color.colorPrimary);
        textView.setTextColor(Color.WHITE);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The layout must be inflated before any findViewById call below, including those in
        // applyTheme and ToolbarHelper.
        setContentView(R.layout.activity_blog);
        ToolbarHelper.setupToolbar(this, R.id.llAdmobView);
        adsReady = false;
        // settings must exist before themeIndex is read, and blogNames must be loaded before
        // setupAdapter builds rows from it.
        this.settings = new StockPrefs(this);
        this.themeIndex = this.settings.getDefaultMode();
        this.listView = (ListView) findViewById(R.id.lvBlogList);
        this.blogNames = getResources().getStringArray(R.array.blogs);
        this.blogUrls = getResources().getStringArray(R.array.blogUrls);
        applyTheme(this.themeIndex);
        setupAdapter();
        setupItemClickListener();
        if (this.adsEnabled) {
            this.adManager = new AdManager(this);
            this.adManager.load();
        }
    }

    @Override
    public void onDestroy() {
        // adManager is only created when adsEnabled is true, so the flag guards against a null
        // manager.
        if (adsEnabled) {
            adManager.destroy();
        }
        super.onDestroy();
        if (this.blogList != null) {
            this.blogList.clear();
        }
    }

    @Override
    public void onPause() {
        if (this.adsEnabled) {
            this.adManager.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (this.adsEnabled) {
            this.adManager.resume();
        }
    }
}
