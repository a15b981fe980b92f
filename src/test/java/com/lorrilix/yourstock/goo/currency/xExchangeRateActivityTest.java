/*
 * Exercises the mode-2 exchange-rate screen. It checks the rates and update time stored for base
 * AUD, picking USD as the base, and the picker's highlight on reopen. It also checks that a page
 * without a crumb still loads, and what a failed quote leaves on screen. openFromMenu reaches the
 * screen as the launcher would, and row and updateTime read what the list and header show. The
 * third test rewrites two static URLs, so restoreUrls puts both back after every test.
 */
package com.lorrilix.yourstock.goo.currency;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrilix.yourstock.goo.R;
import com.lorrilix.yourstock.goo.xStockMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import quoteserver.QuoteServer;
import start.Screens;
import stock.StockConstants;
import stock.StockPrefs;

@RunWith(RobolectricTestRunner.class)
public class xExchangeRateActivityTest {

    /**
     * Both URLs are copied when JUnit builds the instance before each test, so restoreUrls undoes
     * any change a test makes to StockConstants.
     */
    private final String pageUrl = StockConstants.yahooUrl;
    private final String quoteUrl = StockConstants.quoteUrlV7;

    @Before
    public void startServer() throws Exception {
        QuoteServer.start();
    }

    @After
    public void restoreUrls() {
        StockConstants.yahooUrl = pageUrl;
        StockConstants.quoteUrlV7 = quoteUrl;
    }

    /** Opens the rates from the mode-2 menu once the main screen's quotes are in. */
    private static xExchangeRateActivity openFromMenu() throws Exception {
        // The main screen's quotes are given 3000 ms to come in before the menu is used.
        xStockMainActivity main = Robolectric.buildActivity(xStockMainActivity.class).setup().get();
        Screens.settle(3000);
        shadowOf(main).clearNextStartedActivities(); // the reminder the finished load opened
        // Picks R.id.menu_btn_exchange from the menu behind R.id.ib_main_menu; the rates screen is
        // built from the intent that pick started.
        Screens.pickMenuItem(main.findViewById(R.id.ib_main_menu), R.id.menu_btn_exchange);
        xExchangeRateActivity rates = Robolectric.buildActivity(xExchangeRateActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        Screens.settle(2000);
        return rates;
    }

    /** The shown name and rate of the row at position. */
    private static String row(ListView list, int position) {
        // Inflates the row through the adapter with a null convertView, so any position can be
        // read whether or not it is on screen.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.tvName)).getText() + " "
                + ((TextView) row.findViewById(R.id.tvRate)).getText();
    }

    private static String updateTime(xExchangeRateActivity rates) {
        return ((TextView) rates.findViewById(R.id.tvUpdateTime)).getText().toString();
    }

    @Test
    public void showsTheBasesRatesStoresThemAndShowsTheTimeAgainAtTheNextOpen() throws Exception {
        xExchangeRateActivity rates = openFromMenu();
        ListView list = rates.findViewById(R.id.listCurrency);
        // one AUD in USD: 1.0 / 1.524 per dollar; a rate of 1000 or more gets two places
        assertEquals("AUD/USD 0.6562", row(list, 0));
        // One AUD in IDR is 15815 / 1.524 = 10377.297, shown with two places and grouping as
        // 10,377.30.
        assertEquals("AUD/IDR 10,377.30", row(list, 11));
        // Eighteen rows: every code except the base.
        assertEquals(18, list.getAdapter().getCount());
        StockPrefs prefs = new StockPrefs(rates);
        // The store holds "pair-rate" records joined by ";"; the stored rate keeps four places
        // here, 0.6562.
        assertEquals("AUD/USD-0.6562", prefs.getErData().split(";")[0]);
        String time = prefs.getErDateTime();
        assertFalse(time.isEmpty());
        assertEquals(time, updateTime(rates));

        // the next open shows the stored time before its own fetch answers
        xExchangeRateActivity again = Robolectric.buildActivity(xExchangeRateActivity.class).create().get();
        // Built with create only and no intent, the second screen already shows the stored time
        // before any fetch has run.
        assertEquals(time, updateTime(again));
        // Lets that second screen's fetch finish before the test ends.
        Screens.settle(2000);
    }

    @Test
    public void theChosenBaseIsMarkedAndItsRatesFetched() throws Exception {
        xExchangeRateActivity rates = openFromMenu();
        rates.findViewById(R.id.btnCurrencies).performClick();
        // The picker is read from getNextStartedActivity, and its result is then handed back
        // through receiveResult with the same intent.
        Intent pick = shadowOf(rates).getNextStartedActivity();
        xBaseCurrencyActivity picker = Robolectric.buildActivity(xBaseCurrencyActivity.class, pick).setup().get();
        ListView codes = picker.findViewById(R.id.listCurrency);
        // Row 1 of the picker is USD, and the tap sets RESULT_OK.
        shadowOf(codes).performItemClick(1);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        shadowOf(rates).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        Screens.settle(2000);

        ListView list = rates.findViewById(R.id.listCurrency);
        // USD/AUD is 1.524 / 1 = 1.524, shown to four places as 1.5240; the store keeps it as
        // "1.524".
        assertEquals("USD/AUD 1.5240", row(list, 0));
        assertEquals("USD", new StockPrefs(rates).getErCurrency());
        assertEquals("USD/AUD-1.524", new StockPrefs(rates).getErData().split(";")[0]);

        // the picker opened again marks USD, not the first row
        rates.findViewById(R.id.btnCurrencies).performClick();
        picker = Robolectric.buildActivity(xBaseCurrencyActivity.class, shadowOf(rates).getNextStartedActivity()).setup().get();
        ListAdapter marked = ((ListView) picker.findViewById(R.id.listCurrency)).getAdapter();
        // The reopened picker leaves row 0 transparent and highlights row 1, the stored base USD.
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) marked.getView(0, null, null).getBackground()).getColor());
        assertEquals(0xFFFFB300, ((ColorDrawable) marked.getView(1, null, null).getBackground()).getColor());
    }

    @Test
    public void aPageWithoutCrumbFallsBackToGetcrumbAndAFailedQuoteKeepsTheLastRates() throws Exception {
        // With the page address pointing at a path that does not exist, the rates still load and
        // row 0 reads 0.6562.
        StockConstants.yahooUrl = pageUrl + "/no-such-page";
        xExchangeRateActivity rates = Robolectric.buildActivity(xExchangeRateActivity.class).setup().get();
        Screens.settle(2000);
        assertEquals("AUD/USD 0.6562", row((ListView) rates.findViewById(R.id.listCurrency), 0));

        // the rows the store holds stay when the quote fails, a pair without a rate shows "-"
        StockPrefs prefs = new StockPrefs(rates);
        // Seeds two stored rows, the second with an empty rate after its "-".
        prefs.setErData("AUD/USD-0.7;AUD/EUR-");
        // Replacing "/v7/" with "/v0/" changes the quote path so the quote request fails.
        StockConstants.quoteUrlV7 = quoteUrl.replace("/v7/", "/v0/");
        rates = Robolectric.buildActivity(xExchangeRateActivity.class).setup().get();
        Screens.settle(2000);
        ListView list = rates.findViewById(R.id.listCurrency);
        // The stored 0.7 is shown as 0.7000, and the pair with no rate shows "-".
        assertEquals("AUD/USD 0.7000 AUD/EUR -", row(list, 0) + " " + row(list, 1));
        // The failed quote leaves the stored text exactly as seeded.
        assertEquals("AUD/USD-0.7;AUD/EUR-", prefs.getErData());
        // The update time is drawn in red after the failed quote.
        assertEquals(Color.RED, ((TextView) rates.findViewById(R.id.tvUpdateTime)).getCurrentTextColor());
    }
}
