/*
 * Opens the news list screen from both places that reach it: the main screen's menu and a single
 * stock's screen. Each test first starts the local quote server. The clicks are followed as a user
 * makes them, and each started intent is read from the launching activity's shadow and built into
 * the next activity. open then waits for that activity's load to finish. Rows are read through the
 * list's adapter and compared in order, and a tap must produce an ACTION_VIEW intent carrying the
 * story's link. The static retry flag is put back after each test.
 */
package com.lorrilix.yourstock.rss;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrilix.yourstock.R;
import com.lorrilix.yourstock.SingleStockActivity;
import com.lorrilix.yourstock.StockMainActivity;

import finance.symbol.QuoteConstants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import quoteserver.QuoteServer;
import start.Screens;

@RunWith(RobolectricTestRunner.class)
public class StockNewsActivityTest {

    /**
     * JUnit makes a new instance for each test, so this holds the flag as it was before that test
     * ran, and restoreFlag writes it back whatever the screens changed.
     */
    private final boolean inApp = QuoteConstants.allowRetry;

    @Before
    public void startServer() throws Exception {
        QuoteServer.start();
    }

    @After
    public void restoreFlag() {
        QuoteConstants.allowRetry = inApp;
    }

    @Test
    public void worldNewsFromTheMenuListsTheFeedAndATapOpensTheStory() throws Exception {
        StockMainActivity main = Robolectric.buildActivity(StockMainActivity.class).setup().get();
        // Three seconds of looping lets the main screen's first quote replies land before the menu
        // is used.
        Screens.settle(3000);
        // Opens the popup from the menu button and picks the news item through the popup's own
        // click listener.
        Screens.pickMenuItem(main.findViewById(R.id.b_menu), R.id.idm_news);
        StockNewsActivity news = open(shadowOf(main).getNextStartedActivity());

        // market-data.txt's world items, newest first
        assertEquals(List.of("World news"), header(news));
        assertEquals(List.of("Asian shares edge up ahead of central bank week | Reuters",
                "Oil steadies as supply worries ease | Bloomberg", "ASX 200 finishes the week in the green | AAP"),
                rows(news));
        // Position 1 is the second row, the oil story, so its link is the one expected in the
        // intent's data.
        assertEquals("https://au.finance.yahoo.com/news/oil-steadies", tap(news, 1).getDataString());
    }

    @Test
    public void stockNewsFromTheStockScreenListsThatSymbolsItems() throws Exception {
        StockMainActivity main = Robolectric.buildActivity(StockMainActivity.class).setup().get();
        Screens.settle(3000);
        // Taps the fourth row of the main list; the header and rows checked below show it is BHP.
        shadowOf((ListView) main.findViewById(R.id.lv)).performItemClick(3);
        SingleStockActivity stock = Robolectric.buildActivity(SingleStockActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        // Lets the stock screen's own requests land before the news button is pressed.
        Screens.settle(2000);
        stock.findViewById(R.id.showStockNewsButton).performClick();
        StockNewsActivity news = open(shadowOf(stock).getNextStartedActivity());

        assertEquals(List.of("BHP Group Ltd"), header(news));
        assertEquals(List.of("BHP lifts copper output guidance | Market Index",
                "BHP shares close higher on iron ore rally | Reuters",
                "Is BHP a buy after its half-year update? | The Motley Fool"), rows(news));
        assertEquals("https://au.finance.yahoo.com/news/bhp-half-year-update", tap(news, 2).getDataString());
    }

    /**
     * Polls every 100 ms, at most 100 times (about 10 s), while the progress bar is visible. The
     * assertion then needs the bar GONE, so a bar that is still showing, or only INVISIBLE, fails
     * the test.
     */
    private static StockNewsActivity open(Intent intent) throws InterruptedException {
        StockNewsActivity news = Robolectric.buildActivity(StockNewsActivity.class, intent).setup().get();
        View progress = news.findViewById(R.id.progressBar);
        for (int i = 0; i < 100 && progress.getVisibility() == View.VISIBLE; i++) {
            Screens.settle(100);
        }
        assertEquals(View.GONE, progress.getVisibility());
        return news;
    }

    private static List<String> header(StockNewsActivity news) {
        // Takes only the toolbar's visible, non-empty texts, so the header comes out as just its
        // title.
        return Screens.texts(news.findViewById(R.id.toolbar));
    }

    /** Each row as "title | publisher"; the time is left out, as it is shown in the device's zone. */
    private static List<String> rows(StockNewsActivity news) {
        ListView list = news.findViewById(R.id.newsList);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Asks the adapter for a fresh row view instead of reading the list's children, so
            // every item is read even if it would not fit on screen.
            View row = list.getAdapter().getView(i, null, list);
            shown.add(((TextView) row.findViewById(R.id.news_title)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.news_publisher)).getText());
        }
        return shown;
    }

    /** Taps a row; the launcher has turned in-app pages off, so the story opens in a browser. */
    private static Intent tap(StockNewsActivity news, int position) {
        shadowOf((ListView) news.findViewById(R.id.newsList)).performItemClick(position);
        Intent page = shadowOf(news).getNextStartedActivity();
        // The intent must be a plain view action; callers compare its data string with the story's
        // link.
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        return page;
    }
}
