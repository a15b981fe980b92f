/*
 * Shows a themed list of blog titles and opens the matching address when one is tapped. onCreate
 * reads the theme and two parallel string arrays of names and addresses from resources, then
 * styles the screen, builds the adapter rows and installs the click listener. All three steps need
 * listView to be found first. A tap uses its position to index both arrays, so the arrays must
 * share length and order. When ads are enabled, an AdManager follows the activity's load, pause,
 * resume and destroy calls.
 */
package com.lorrilix.yourstock.blog;

import ads.AdManager;
import blog.BlogAdapter;
import finance.symbol.AppPrefs;
import finance.symbol.QuoteConstants;
import finance.symbol.ToolbarHelper;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lorrilix.yourstock.R;
import com.lorrilix.yourstock.webview.WebViewActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BlogActivity extends AppCompatActivity {
	/**
	 * Only QuoteConstants.themeLight gets the light palette; any other theme value falls to the
	 * dark branch. listView must already be assigned, since both branches style it.
	 */
	public void applyTheme(int theme) {
		LinearLayout layoutMain = findViewById(R.id.blog_main_layout);
		TextView textTitle = findViewById(R.id.blog_title);

		int dividerHeight = getResources().getDimensionPixelSize(
			R.dimen.list_divider_size);

		if (theme == QuoteConstants.themeLight) {
			layoutMain.setBackgroundColor(Color.WHITE);
			textTitle.setBackgroundColor(0xFF1E90FF);
			textTitle.setTextColor(Color.WHITE);
			listView.setSelector(R.drawable.listitem_selector_white);
			listView.setDivider(new ColorDrawable(Color.parseColor("#FFFFCC00")));
			listView.setDividerHeight(dividerHeight);
		} else {
			layoutMain.setBackgroundColor(Color.BLACK);
			textTitle.setBackgroundResource(R.color.title_bkg);
			textTitle.setTextColor(Color.WHITE);
			listView.setSelector(R.drawable.listitem_selector);
			listView.setDivider(new ColorDrawable(Color.parseColor("#FFC8C7CE")));
			listView.setDividerHeight(dividerHeight);
		}
	}

	private boolean adShown = false;
	/**
	 * Read once when the object is built. adHelper is created only when this is true, and every
	 * lifecycle call checks this flag instead of checking adHelper for null.
	 */
	private boolean adEnabled = QuoteConstants.adsEnabled;
	private AdManager adHelper;
	private BlogAdapter adapter;
	private List items;
	private int theme;
	private AppPrefs prefs;
	/**
	 * names and urls are parallel arrays: row i shows names[i] and opens urls[i].
	 */
	private String[] names;
	private String[] urls;
	private ListView listView;

	/**
	 * When QuoteConstants.allowRetry is set, the page opens inside WebViewActivity with the
	 * address and name as extras, ads off, and JavaScript and the button row on. Otherwise the
	 * address goes to an outside app through an ACTION_VIEW intent.
	 */
	private void openUrl(String url, String companyName) {
		if (QuoteConstants.allowRetry) {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("url", url);
			bundle.putString("company", companyName);
			bundle.putBoolean("enableAdmob", false);
			bundle.putBoolean("isJavaScript", true);
			bundle.putBoolean("buttonLayoutVisibility", true);
			intent.putExtras(bundle);
			intent.setClass(this , WebViewActivity.class);
			startActivity(intent);
		} else {
			try {
				// The selector carries an empty http URI, so Android picks an app that handles
				// browsable http links. The real address travels in uriIntent's data.
				Intent httpIntent = new Intent();
				httpIntent.setAction(Intent.ACTION_VIEW)
					.addCategory(Intent.CATEGORY_BROWSABLE)
					.setData(Uri.fromParts("http", "", null));
	
				Intent uriIntent = new Intent()
					.setAction(Intent.ACTION_VIEW)
					.addCategory(Intent.CATEGORY_BROWSABLE)
					.setData(Uri.parse(url));
				uriIntent.setSelector(httpIntent);
				startActivity(uriIntent);
			}
			catch(Exception error) { }
		}		
	}

	/**
	 * Each row is a map holding one name under the key tvBlog, which the adapter binds to
	 * R.id.tvBlog. Rows follow the order of names, so list positions line up with urls.
	 */
	private void populateList() {
		items = new ArrayList();
		Map map;
		int i;

		for(i = 0; i < names.length; i++) {
			map = new HashMap();
			map.put("tvBlog", names[i]);
			items.add(map);
		}

		adapter = new BlogAdapter(this ,
				items,
				R.layout.list_simple_item ,
				new String[] {"tvBlog"},
				new int[] {R.id.tvBlog},
				theme);

		listView.setAdapter(adapter);
	}

	private void setupClickListener() {
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // pos indexes both arrays directly, so blog_urls needs an entry for every entry in
            // blog_names.
            public void onItemClick(AdapterView adapter, View view, int pos, long is) {
            	openUrl(urls[pos], names[pos]);
            }
        });
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.blog);
		ToolbarHelper.setupToolbar(this, R.id.blog_main_layout);

		adShown = false;
		prefs = new AppPrefs(this);
		theme = prefs.getThemeMode();
		listView = findViewById(R.id.blog_list);
		names = getResources().getStringArray(R.array.blog_names);
		urls = getResources().getStringArray(R.array.blog_urls);
		
		applyTheme(theme);
		populateList();
		setupClickListener();

		if(adEnabled) {
			adHelper = new AdManager(this);
			adHelper.load();
		}
    }

    @Override
    public void onDestroy() {
    	// adHelper exists only when adEnabled was true in onCreate.
    	if(adEnabled) {
    		adHelper.destroy();
    	}

		super.onDestroy();

		// Drops the row maps the adapter was showing.
		if(items != null) {
			items.clear();
		}
	}

	@Override
	public void onPause() {
		if(adEnabled) {
    		adHelper.pause();
    	}
		
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		if(adEnabled) {
    		adHelper.resume();
    	}
	}
}
