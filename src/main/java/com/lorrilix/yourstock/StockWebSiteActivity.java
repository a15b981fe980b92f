/*
 * Shows a screen of buttons, one per market or finance website, and opens the chosen site's URL
 * from string resources. Each click looks up a URL and a display label and passes them to
 * openWebsite. That method starts the in-app WebViewActivity with these values as extras, or, when
 * QuoteConstants.allowRetry is false, sends a VIEW intent limited to browser apps. When adsEnabled
 * is set, onCreate creates an AdManager, and the pause, resume and destroy callbacks keep it in
 * step with the activity.
 */
package com.lorrilix.yourstock;

import finance.symbol.AppPrefs;
import finance.symbol.QuoteConstants;
import finance.symbol.ToolbarHelper;
import ads.AdManager;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.lorrilix.yourstock.webview.WebViewActivity;

public class StockWebSiteActivity extends AppCompatActivity implements View.OnClickListener {

	private AdManager adHelper;
	private AppPrefs settings;
	/**
	 * Fixed from the constant when the activity is built. adHelper exists only when this is true,
	 * so every lifecycle call to adHelper is guarded by it.
	 */
	private boolean adsEnabled = false || QuoteConstants.adsEnabled;
    private int layoutStyle;
	
	private void openWebsite(String url, String website, boolean allowJavaScript) {
      if(QuoteConstants.allowRetry){  
		Intent intent = new Intent();
		Bundle bundle = new Bundle();
		bundle.putString("url", url);
		bundle.putString("company", website);
		// Ads are always off in the web view, the buttons layout is always shown, and only the
		// JavaScript flag comes from the caller.
		bundle.putBoolean("enableAdmob", false);
		bundle.putBoolean("isJavaScript", allowJavaScript);
		bundle.putBoolean("buttonLayoutVisibility", true);
		intent.putExtras(bundle);
		intent.setClass(this, WebViewActivity.class);
		startActivity(intent);
      }else{
        try{
          
          // Selector restricts the chooser to browser apps
          Intent catIntent = new Intent();
          catIntent.setAction("android.intent.action.VIEW")
            .addCategory("android.intent.category.BROWSABLE")
            .setData(Uri.fromParts("http", "", null));
          // The target carries the real URL, while the selector (an empty http URI in the
          // BROWSABLE category) decides which apps may handle it. If startActivity throws, for
          // example when no app matches, the exception is caught and the click does nothing.
          Intent webIntent = new Intent().setAction("android.intent.action.VIEW")
            .addCategory("android.intent.category.BROWSABLE")
            .setData(Uri.parse(url));
          
          webIntent.setSelector(catIntent);
          startActivity(webIntent);  
        }catch(Exception e){
        }
      }
	}
	  
    private void bindSiteButtons() {
		((Button)findViewById(R.id.asx_website)).setOnClickListener(this);
		((Button)findViewById(R.id.nsx_website)).setOnClickListener(this);
		((Button)findViewById(R.id.pad_website)).setOnClickListener(this);
		((Button)findViewById(R.id.google_website)).setOnClickListener(this);
		((Button)findViewById(R.id.bloomberg_website)).setOnClickListener(this);
		((Button)findViewById(R.id.msn_website)).setOnClickListener(this);
		((Button)findViewById(R.id.yahoo_website)).setOnClickListener(this);
	}


	public String getLocalizedString(int stringId){
		return  getString(stringId);
	}
	
	
	/**
	 * An id that matches none of the branches leaves url and website empty, and openWebsite is
	 * still called with them.
	 */
	public void onClick(View view) {
		String url = "";
		String website = "";
		
		if(view.getId() == R.id.asx_website){
		    url = getLocalizedString(R.string.asx_url);
		    website = "Australian Securities Exchange";
		}else if(view.getId() == R.id.nsx_website){
			url = getLocalizedString(R.string.nsx_url);
		    website = "National Stock Exchange of Australia";
		}else if(view.getId() == R.id.pad_website){
			url = getLocalizedString(R.string.pad_url);
		    website = "Nationwide News Pty Ltd";
		}else if(view.getId() == R.id.google_website){
			url = getLocalizedString(R.string.google_url);
		    website = "Google";
		}else if(view.getId() == R.id.bloomberg_website){
			url = getLocalizedString(R.string.bloomberg_url);
		    website = "Bloomberg";
		}else if(view.getId() == R.id.msn_website){
			url = getLocalizedString(R.string.msn_url);
		    website = "MSN Money";
		}else if(view.getId() == R.id.yahoo_website){
			url = getLocalizedString(R.string.yahoo_url);
		    website = "Yahoo";
		}

		openWebsite(url, website, true);
	}
	
    /**
     * The theme mode picks the light layout or the alternative one; bindSiteButtons must run after
     * setContentView, since it looks up the buttons in that layout.
     */
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      settings = new AppPrefs(this);
      layoutStyle = settings.getThemeMode();
      
      if( layoutStyle == QuoteConstants.themeLight ) 
    	 setContentView(R.layout.stock_website);
      else setContentView(R.layout.stock_website_kenko);
      ToolbarHelper.setupToolbar(this, R.id.toolbar);
      
      bindSiteButtons();
      
      if (adsEnabled){
			this.adHelper = new AdManager(this);
			this.adHelper.load();
	  }
    }

    public void onDestroy() {
        if (this.adsEnabled) this.adHelper.destroy();
        super.onDestroy();
    }
    
    public void onPause() {
        // The ad is paused before super.onPause and resumed after super.onResume, so it only runs
        // while the activity is in the foreground.
        if (this.adsEnabled)  this.adHelper.pause();
        super.onPause();
    }
    
    public void onResume() {
        super.onResume();
        if (this.adsEnabled) this.adHelper.resume();
    }
}
