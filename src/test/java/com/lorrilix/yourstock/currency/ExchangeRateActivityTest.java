/*
 * Walks the launcher's exchange-rate screen through a full cycle. It checks the first load for
 * base AUD and the stored update time. It then checks the base picker's highlight and a reload for
 * the picked IDR. Last, a reopened screen, whose fetch is held back, must show the kept rows and
 * time and refuse Back until that fetch completes. The helpers read rows, the update time and a
 * picker row's background through the adapters, so they do not depend on layout.
 */
package com.lorrilix.yourstock.currency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrilix.yourstock.R;
import com.lorrilix.yourstock.StockMainActivity;

import finance.symbol.AppPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import quoteserver.QuoteServer;
import start.Screens;

@RunWith(RobolectricTestRunner.class)
public class ExchangeRateActivityTest {

    @Before
    public void startServer() throws Exception {
        QuoteServer.start();
    }

    @Test
    public void ratesOfTheBaseAreShownKeptAndFetchedAgainForTheChosenBase() throws Exception {
        StockMainActivity main = Robolectric.buildActivity(StockMainActivity.class).setup().get();
        // Lets the main screen's start-up loads finish before its menu is used.
        Screens.settle(3000);
        Screens.pickMenuItem(main.findViewById(R.id.b_menu), R.id.idm_exchangerate);
        Intent opened = shadowOf(main).getNextStartedActivity();
        ExchangeRateActivity rates = Robolectric.buildActivity(ExchangeRateActivity.class, opened).setup().get();
        // Waits until the first fetch's indicator is no longer shown, so the rows read next are
        // the fetched ones.
        settleLoad(rates);

        // market-data.txt: units per dollar AUD 1.524, USD 1, JPY 151.2, IDR 15815; every code but the base
        List<String> shown = rows(rates);
        assertEquals(18, shown.size());
        // One AUD in USD is 1 / 1.524 = 0.65617, shown to four places as 0.6562.
        assertEquals("AUD/USD United States 0.6562", shown.get(0));
        // AUD/JPY is 151.2 / 1.524 = 99.2126.
        assertEquals("AUD/JPY Japan 99.2126", shown.get(6));
        AppPrefs prefs = new AppPrefs(rates);
        // The stored update time must equal the one on screen, and must not be empty.
        assertEquals(updated(rates), prefs.getLastUpdated());
        assertFalse(prefs.getLastUpdated().isEmpty());

        // the picker marks the base, AUD, and the tapped IDR becomes the base
        rates.findViewById(R.id.btnPicker).performClick();
        // The picker is started for a result, and its intent is kept so receiveResult can route
        // the answer back to the same request.
        Intent pick = shadowOf(rates).getNextStartedActivityForResult().intent;
        BaseCurrencyActivity picker = Robolectric.buildActivity(BaseCurrencyActivity.class, pick).setup().get();
        ListView codes = picker.findViewById(R.id.lv_simple);
        // Row 0 is the current base, AUD, and carries the highlight colour; row 12 does not.
        assertEquals(0xFFFFB300, background(codes, 0));
        assertNotEquals(0xFFFFB300, background(codes, 12));
        // setSelection and a 100 ms idle of the main looper make row 12 a laid-out child. Its
        // child index is the position minus the first visible position.
        codes.setSelection(12);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        codes.performItemClick(codes.getChildAt(12 - codes.getFirstVisiblePosition()), 12, 12);
        // Hands the picker's result code and intent back to the rates screen as if the picker had
        // finished.
        shadowOf(rates).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        settleLoad(rates);

        shown = rows(rates);
        assertEquals("IDR", prefs.getBaseCurrency());
        // IDR/AUD is 1.524 / 15815 = 0.0000964, which rounds to 0.0001 at four places.
        assertEquals("IDR/AUD Australia 0.0001", shown.get(0));
        // IDR/JPY is 151.2 / 15815 = 0.00956, shown as 0.0096; AUD now has a row, which moves JPY
        // from position 6 to 7.
        assertEquals("IDR/JPY Japan 0.0096", shown.get(7));

        // the next open shows the kept rates (0.0001 comes as 1.0E-4) and time before its own
        // fetch answers, and refuses Back until it has
        List<Runnable> held = new ArrayList<>();
        // Every AsyncTask submitted from here on is only added to held, so the new screen's fetch
        // cannot run until the test runs it.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        ExchangeRateActivity again = Robolectric.buildActivity(ExchangeRateActivity.class, opened).setup().get();
        // Comparing with the rows shown before the reopen proves the kept rates are redrawn with
        // the same formatting.
        assertEquals(shown, rows(again));
        assertEquals(prefs.getLastUpdated(), updated(again));
        // While the fetch is held, Back shows the loading message and the screen stays open.
        again.onBackPressed();
        assertEquals(again.getString(R.string.loadingMessage), ShadowToast.getTextOfLatestToast());
        assertFalse(again.isFinishing());
        // Running the held tasks lets the fetch proceed; once its indicator is gone, Back closes
        // the screen.
        held.forEach(Runnable::run);
        settleLoad(again);
        again.onBackPressed();
        assertTrue(again.isFinishing());
    }

    private static void settleLoad(ExchangeRateActivity activity) throws InterruptedException {
        // Waits while the view R.id.ratingBar is shown, which is how each load is awaited here.
        Screens.settleWhileShown(activity.findViewById(R.id.ratingBar));
    }

    private static String updated(ExchangeRateActivity activity) {
        return ((TextView) activity.findViewById(R.id.tvUpdated)).getText().toString();
    }

    /**
     * Reads the row's background as a ColorDrawable, so a row with another kind of background
     * would fail with a cast error.
     */
    private static int background(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((ColorDrawable) row.getBackground()).getColor();
    }

    /** Each row as shown: "pair country rate". */
    private static List<String> rows(ExchangeRateActivity activity) {
        // Builds every row through the adapter with a null convertView and joins currency, country
        // and rate with spaces.
        ListView list = activity.findViewById(R.id.lv_simple);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            shown.add(((TextView) row.findViewById(R.id.tvCurrency)).getText() + " "
                    + ((TextView) row.findViewById(R.id.tvCountry)).getText() + " "
                    + ((TextView) row.findViewById(R.id.tvRate)).getText());
        }
        return shown;
    }
}
