/*
 * Offers a fixed set of finance web sites, each button mapped to a URL string resource and a
 * display tag. Pages open in the in-app web view when StockConstants.cacheEnabled is set,
 * otherwise in an external browser. When ads are enabled, an AdManager is loaded in onCreate and
 * paused, resumed and destroyed with the activity.
 */
package com.lorrilix.yourstock.goo;

import stock.StockConstants;
import stock.StockPrefs;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import ads.AdManager;
import com.lorrilix.yourstock.goo.webview.xWebViewActivity;
import finance.symbol.ToolbarHelper;

public class xStockWebSiteActivity extends AppCompatActivity implements
        View.OnClickListener {

    private StockPrefs settings;
    private AdManager webAdHelper;
    /**
     * Holds the default mode read from preferences in onCreate.
     */
    private int theme;
    /**
     * Copied at instance creation; webAdHelper is created only when this is true, and every
     * lifecycle method checks it before using the manager.
     */
    private boolean adsEnabled = StockConstants.adsEnabled;

    /**
     * js sets whether the web view enables JavaScript, and the web view's button layout is shown.
     * On the external route, any exception from startActivity is swallowed and nothing opens.
     */
    private void openUrl(String url, String tag, boolean js) {
        if (StockConstants.cacheEnabled) {
            Intent intent = new Intent();
            Bundle bdl = new Bundle();
            bdl.putString("url", url);
            bdl.putString("company", tag);
            bdl.putBoolean("enableAdmob", false);
            bdl.putBoolean("isJavaScript", js);
            bdl.putBoolean("buttonLayoutVisibility", true);

            intent.putExtras(bdl);
            intent.setClass(xStockWebSiteActivity.this,
                    xWebViewActivity.class);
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

            } catch (Exception e) {

            }
        }
    }

    /**
     * Each of the seven buttons routes to onClick, so the layout must contain every one of these
     * ids.
     */
    private void bindButtons() {
        Button btn = (Button) findViewById(R.id.btnAsx);
        btn.setOnClickListener(this);
        btn = (Button) findViewById(R.id.btnNsx);
        btn.setOnClickListener(this);
        btn = (Button) findViewById(R.id.btnTheaustralian);
        btn.setOnClickListener(this);
        btn = (Button) findViewById(R.id.btnGoogle);
        btn.setOnClickListener(this);
        btn = (Button) findViewById(R.id.btnBloomberg);
        btn.setOnClickListener(this);
        btn = (Button) findViewById(R.id.btnMsn);
        btn.setOnClickListener(this);
        btn = (Button) findViewById(R.id.btnYahoo);
        btn.setOnClickListener(this);
    }
    
    
    /**
     * Resolves a string resource through the activity's own getString.
     */
    public String loadString(int id){
    	return this.getString(id);
    }
    
    @Override
	public void onClick(View v) {

		// A click from any other view leaves url and tag empty, and they are still passed to
		// openUrl.
		String url = "";
		String tag = "";
		// Always true here, so every site opens with JavaScript on when the in-app web view is
		// used.
		boolean js = true;

		if (v.getId() == R.id.btnAsx) {
			url = loadString(R.string.webASX);
			tag = "Asx.com";
		} else if (v.getId() == R.id.btnNsx) {
			url = loadString(R.string.webNSX);
			tag = "Nsx.com";
		} else if (v.getId() == R.id.btnTheaustralian) {
			url = loadString(R.string.webAustralian);
			tag = "Theaustralian.com";
		} else if (v.getId() == R.id.btnGoogle) {
			url = loadString(R.string.webGoogle);
			tag = "Google";
		} else if (v.getId() == R.id.btnBloomberg) {
			url = loadString(R.string.webBloomberg);
			tag = "Bloomberg";
		} else if (v.getId() == R.id.btnMsn) {
			url = loadString(R.string.webMsn);
			tag = "Msn.com";
		} else if (v.getId() == R.id.btnYahoo) {
			url = loadString(R.string.webYahoo);
			tag = "Yahoo";
		}

		this.openUrl(url, tag, js);
	}


	/**
	 * Preferences are read before the layout is set, and the ad manager is created last, after the
	 * buttons are bound.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.settings = new StockPrefs(this);
        this.theme = settings.getDefaultMode();
        setContentView(R.layout.x_webview_more);
        ToolbarHelper.setupToolbar(this, R.id.my_awesome_toolbar);
        bindButtons();
        if (adsEnabled) {
            webAdHelper = new AdManager(this);
            webAdHelper.load();
        }
    }

    /**
     * The ad manager is destroyed before the activity's own teardown.
     */
    @Override
    public void onDestroy() {
        if (adsEnabled) {
            webAdHelper.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        if (adsEnabled) {
            webAdHelper.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adsEnabled) {
            webAdHelper.resume();
        }
    }

}
