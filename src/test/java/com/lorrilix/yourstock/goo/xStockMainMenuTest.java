/*
 * Checks that each entry in the main screen's menu, and the portfolios button, starts the screen
 * or link it should. The setup starts the quote server and builds the activity, and `tap` pulls
 * the next started intent from Robolectric's shadow. The news and holidays entries have their
 * extras, action and URLs checked, not only their target class.
 */
package com.lorrilix.yourstock.goo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.lorrilix.yourstock.RemindingActivity;
import com.lorrilix.yourstock.goo.blog.xBlogActivity;
import com.lorrilix.yourstock.goo.currency.xExchangeRateActivity;
import com.lorrilix.yourstock.goo.internationalindices.xStockIndicesMainActivity;
import com.lorrilix.yourstock.goo.portfolios.xStockPortfoliosActivity;
import com.lorrilix.yourstock.goo.rss.xStockNewsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import quoteserver.QuoteServer;
import start.Screens;

@RunWith(RobolectricTestRunner.class)
public class xStockMainMenuTest {
    private xStockMainActivity main;

    @Before
    public void setUp() throws Exception {
        // The quote server is started before the activity is built, so that the activity's first
        // load already has it.
        QuoteServer.start();
        main = Robolectric.buildActivity(xStockMainActivity.class).setup().get();
    }

    /** Opens the menu, taps the item and returns the screen it started. */
    private Intent tap(int item) {
        // `getNextStartedActivity` takes intents off a queue in the order they were started. It
        // returns whatever the activity started most recently and has not yet been taken, so each
        // tap must be read before the next one.
        Screens.pickMenuItem(main.findViewById(R.id.ib_main_menu), item);
        return shadowOf(main).getNextStartedActivity();
    }

    private String screen(int item) {
        return tap(item).getComponent().getClassName();
    }

    @Test
    public void menuItemsAndPortfoliosButtonOpenTheirScreens() throws Exception {
        // After the fixed wait, the activity may have started a screen of its own. Clearing the
        // queue stops that intent from being read as the result of the first menu tap.
        Screens.settle(3000);
        shadowOf(main).clearNextStartedActivities();

        assertEquals(xExchangeRateActivity.class.getName(), screen(R.id.menu_btn_exchange));
        assertEquals(xStockIndicesMainActivity.class.getName(), screen(R.id.menu_btn_indices));
        assertEquals(xStockWebSiteActivity.class.getName(), screen(R.id.menu_btn_website));
        assertEquals(xBlogActivity.class.getName(), screen(R.id.menu_btn_blog));
        assertEquals(RemindingActivity.class.getName(), screen(R.id.menu_btn_reminder));

        // The news entry is the only one that passes extras. It opens the news screen for a
        // "world" feed, with `from` set to 1.
        Intent news = tap(R.id.menu_btn_word);
        assertEquals(xStockNewsActivity.class.getName(), news.getComponent().getClassName());
        assertEquals("world", news.getStringExtra("stockNumber"));
        assertEquals("World", news.getStringExtra("stockName"));
        assertEquals("world", news.getStringExtra("stockType"));
        assertEquals(1, news.getIntExtra("from", 0));

        // The holidays entry opens a URL with `ACTION_VIEW` and no component. It also carries a
        // selector intent whose data is asserted separately.
        Intent holidays = tap(R.id.menu_btn_holidays);
        assertEquals(Intent.ACTION_VIEW, holidays.getAction());
        assertEquals("https://isstockmarketopen.com/market-holidays/australia/", holidays.getDataString());
        assertEquals("http:", holidays.getSelector().getDataString());

        // The portfolios button is clicked directly, not picked from the menu, and its intent is
        // read from the same queue.
        main.findViewById(R.id.ib_main_portfolios).performClick();
        assertEquals(xStockPortfoliosActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
