package com.lorrilix.yourstock;

import finance.symbol.AppPrefs;
import finance.symbol.QuoteConstants;
import finance.symbol.ToolbarHelper;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.lorrilix.yourstock.webview.WebViewActivity;

public class RateActivity extends AppCompatActivity {

	/**
	 * Created in onCreate, so every handler below needs onCreate to have run first.
	 */
	private AppPrefs settings;

	@Override
	public void onBackPressed() {
		this.settings.postponeRating();
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settings = new AppPrefs(this);
		int theme = settings.getThemeMode();
		if(theme == QuoteConstants.themeLight) {
			setContentView(R.layout.rate);
		} else {
			setContentView(R.layout.rate_night);
		}
		// Setup toolbar
		ToolbarHelper.setupToolbar(this, R.id.toolbar);
	}

	/**
	 * OnLater onRate onNever
	 */
	public void onLater(View view) {
		this.settings.postponeRating();
		finish();
	}

	public void onNever(View view) {
		this.settings.setRatingDismissed(true);
		finish();
	}

	public void onRate(View view) {

		try {
			// The dismissal is stored before the launch, so the prompt stays dismissed even when
			// the store link fails and the web fallback runs.
			this.settings.setRatingDismissed(true);
			Uri uri = Uri.parse("market://details?id=" + getPackageName());
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		} catch (Exception e) {
			openUrl("https://play.google.com/store/apps/details?id=" + getPackageName(), "Google");
		} finally {
		    // Runs in every case, so the prompt closes whether the store, the fallback or neither
		    // of them opened.
		    finish();
		}
	}

	/**
	 * Open a web page for user to view
	 */
	private void openUrl(String url, String company) {
		// allowRetry picks the in-app WebViewActivity, which gets the page through its extras;
		// otherwise an external browser is used.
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
				// The selector holds a bare http URI, so only browsers are matched, while the
				// outer intent still carries the real URL; a failed launch is ignored.
				outerIntent.setSelector(innerIntent);
				startActivity(outerIntent);
			} catch (Exception e) {
			}
		}
	}

}
