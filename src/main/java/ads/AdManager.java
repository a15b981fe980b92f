package ads;

import android.app.Activity;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import com.lorrilix.yourstock.R;

import finance.symbol.QuoteConstants;

/**
 * The banner of one screen: load puts it into the screen's bannerAd layout, if it has one, and
 * asks for an ad; pause, resume and destroy follow the screen's lifecycle.
 */
public class AdManager {
    private final Activity activity;
    private AdView adView;

    public AdManager(Activity activity) {
        this.activity = activity;
    }

    public void load() {
        adView = new AdView(activity);
        adView.setAdUnitId(QuoteConstants.bannerAdUnitId);
        adView.setAdSize(AdSize.BANNER);
        ViewGroup container = activity.findViewById(R.id.bannerAd);
        if (container != null) {
            container.addView(adView);
        }
        adView.loadAd(new AdRequest.Builder().build());
    }

    public void pause() {
        if (adView != null) {
            adView.pause();
        }
    }

    public void resume() {
        if (adView != null) {
            adView.resume();
        }
    }

    public void destroy() {
        if (adView != null) {
            adView.destroy();
        }
    }
}
