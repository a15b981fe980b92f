/*
 * Shows a reminder screen, themed light or night, with a later button, a rate button and a fixed
 * feedback text. "Later" only closes the screen. Any other click opens the app's store listing,
 * with a web fallback, and then closes. Unlike the rating prompt, nothing is written to AppPrefs
 * here; the settings are read only to pick the theme.
 */
package com.lorrilix.yourstock;

import finance.symbol.AppPrefs;
import finance.symbol.QuoteConstants;
import finance.symbol.ToolbarHelper;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.lorrilix.yourstock.webview.WebViewActivity;

public class RemindingActivity extends AppCompatActivity implements View.OnClickListener {

	private Button laterButton;
	private Button rateButton;
	/**
	 * Read only in onCreate to pick the light or night layout.
	 */
	private AppPrefs settings;

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		if(viewId == R.id.remindingLaterButton) {
			finish();
		} else {
			// Any view other than the later button lands here; only the two buttons have this
			// listener registered in onCreate.
			openStoreListing();
			finish();
		}
	}

	/**
	 * Open the app's listing in the Google Play store
	 */
	private void openStoreListing() {
		try {
			Uri uri = Uri.parse("market://details?id=" + getPackageName());
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		} catch (Exception e) {
			openUrl("https://play.google.com/store/apps/details?id=" + getPackageName(), "Google");
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settings = new AppPrefs(this);
		int theme = settings.getThemeMode();
		if(theme == QuoteConstants.themeLight) {
			setContentView(R.layout.reminding);
		} else {
			setContentView(R.layout.reminding_night);
		}
		// Setup toolbar
		ToolbarHelper.setupToolbar(this, R.id.toolbar);

		// The buttons and the label are looked up after setContentView, because their ids come
		// from whichever layout was chosen; both layouts must define them.
		laterButton = (Button) findViewById(R.id.remindingLaterButton);
		laterButton.setOnClickListener(this);
		rateButton = (Button) findViewById(R.id.remindingRateButton);
		rateButton.setOnClickListener(this);
		TextView feedbackLabel = (TextView) findViewById(R.id.feedbackLabel);
		feedbackLabel.setText(R.string.closeSelfPromptGeneral);
	}

	/**
	 * Open a web page for user to view
	 */
	private void openUrl(String url, String company) {
		// The same split as on the rating screen: the in-app WebViewActivity when allowRetry is
		// true, otherwise an intent that only a browser can take.
		if(QuoteConstants.allowRetry) {
			Intent intent = new Intent();
			Bundle b = new Bundle();
			b.putString("url", url);
			b.putString("company", company);
			b.putBoolean("enableAdmob", false);
			b.putBoolean("isJavaScript", true);
			b.putBoolean("buttonLayoutVisibility", true);
			intent.putExtras(b);
			intent.setClass(this, WebViewActivity.class);
			startActivity(intent);
		} else {
			try {
				Uri uri = Uri.parse(url);
				Intent innerIntent = new Intent();
				innerIntent.setAction(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_BROWSABLE).setData(Uri.fromParts("http", "", null));

				Intent outerIntent = new Intent().setAction(Intent.ACTION_VIEW).addCategory(Intent.CATEGORY_BROWSABLE).setData(uri);
				// The selector's bare http URI limits resolution to browsers, while the outer
				// intent keeps the real URL; errors starting it are dropped.
				outerIntent.setSelector(innerIntent);
				startActivity(outerIntent);
			} catch (Exception e) {
			}
		}
	}

}
