/*
 * Checks the news list against a local quote server. It is reached two ways: from the watch list's
 * menu for world news, and from a stock screen's news button for one stock. Both tests build the
 * news screen from the intent that the opener started, wait a fixed two seconds for the feed, and
 * read the window's texts. The first test also taps a story and checks that a view intent for its
 * link is started.
 */
package com.lorrilix.yourstock.goo.rss;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.lorrilix.yourstock.goo.R;
import com.lorrilix.yourstock.goo.xStockMainActivity;
import com.lorrilix.yourstock.goo.alphabet.xGooSingleActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import quoteserver.QuoteServer;
import start.Screens;

@RunWith(RobolectricTestRunner.class)
public class xStockNewsActivityTest {

    /**
     * The feed is served locally, so the server must run before the news screen loads.
     */
    @Before
    public void startServer() throws Exception {
        QuoteServer.start();
    }

    /** The title, then each row's title and publisher (the times follow the device's zone). */
    private static String shown(xStockNewsActivity news) {
        // Walks every text in the window. The title comes first, then each story adds three texts:
        // headline, publisher and time.
        List<String> texts = Screens.texts(news.getWindow().getDecorView());
        StringBuilder rows = new StringBuilder(texts.get(0));
        // Steps three at a time and uses only headline and publisher, leaving out the
        // zone-dependent time. With 10 texts, i takes 1, 4 and 7, which gives three stories. The i
        // + 1 < size check stops a partial group at the end from being read.
        for (int i = 1; i + 1 < texts.size(); i += 3) {
            rows.append(" | ").append(texts.get(i)).append(" - ").append(texts.get(i + 1));
        }
        return rows.toString();
    }

    @Test
    public void worldNewsFromTheMenuListsTheFeedAndATapOpensTheStory() throws Exception {
        xStockMainActivity main = Robolectric.buildActivity(xStockMainActivity.class).setup().get();
        // Without this, the next started activity could be that reminder instead of the news
        // screen.
        shadowOf(main).clearNextStartedActivities(); // the reminder, should the quotes be in already
        Screens.pickMenuItem(main.findViewById(R.id.ib_main_menu), R.id.menu_btn_word);
        xStockNewsActivity news = Robolectric.buildActivity(xStockNewsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // Gives the feed a fixed two seconds to arrive and fill the list.
        Screens.settle(2000);

        assertEquals("World | Asian shares edge up ahead of central bank week - Reuters"
                + " | Oil steadies as supply worries ease - Bloomberg | ASX 200 finishes the week in the green - AAP",
                shown(news));
        // Item 1 is the second story. Its link is opened with a view intent, read here from the
        // news activity's shadow.
        shadowOf((ListView) news.findViewById(R.id.rss_list)).performItemClick(1);
        Intent story = shadowOf(news).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, story.getAction());
        assertEquals("https://au.finance.yahoo.com/news/oil-steadies", story.getDataString());
    }

    @Test
    public void theStockScreensNewsButtonListsThatStocksNews() throws Exception {
        // the extras the main screen's row gives the stock screen
        Intent open = new Intent(RuntimeEnvironment.getApplication(), xGooSingleActivity.class)
                .putExtra("stockId", "/g/1hbvp3rvb").putExtra("stockNumber", "BHP").putExtra("stockName", "BHP Group Ltd")
                .putExtra("stockType", "ASX").putExtra("page", "1");
        xGooSingleActivity stock = Robolectric.buildActivity(xGooSingleActivity.class, open).setup().get();
        // The news button starts the news screen for this stock, whose name becomes the list's
        // title.
        stock.findViewById(R.id.btnNews).performClick();
        xStockNewsActivity news = Robolectric.buildActivity(xStockNewsActivity.class,
                shadowOf(stock).getNextStartedActivity()).setup().get();
        Screens.settle(2000);

        assertEquals("BHP Group Ltd | BHP lifts copper output guidance - Market Index"
                + " | BHP shares close higher on iron ore rally - Reuters"
                + " | Is BHP a buy after its half-year update? - The Motley Fool", shown(news));
    }
}
