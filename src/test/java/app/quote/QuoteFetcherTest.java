/*
 * Runs QuoteFetcher straight against QuoteServer and checks the Bundle it posts to a main-looper
 * Handler. The first fetch takes the crumb from the home page, and the second points the home URL
 * at a page with no crumb. Each reply is copied into a list, and fetch starts one fetcher and
 * waits for the list to grow, so replies.get(n) holds the answer to the n-th fetch.
 */
package app.quote;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import finance.symbol.QuoteConstants;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import quoteserver.QuoteServer;
import start.Screens;

/**
 * The launcher's fallback after a failed spark reply: no program path fails it against the stand-in
 * server, so the fetcher is run directly.
 */
@RunWith(RobolectricTestRunner.class)
public class QuoteFetcherTest {

    private final List<Message> replies = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message message) {
            // The Looper recycles a message once handleMessage returns, so the list keeps a copy
            // rather than the message itself.
            Message copy = new Message();
            copy.copyFrom(message);
            replies.add(copy);
        }
    };

    @Before
    public void startServer() throws Exception {
        QuoteServer.start();
    }

    @Test
    public void crumbFromTheHomePageOrGetcrumbOpensTheQuoteReply() throws Exception {
        // NOSUCH gets no quote, so two entries come back. ^AORD changes by 9355.5 − 9321.5 =
        // +34.00, which is 34 / 9321.5 = 0.36 %, and AUDUSD=X shows 1 / 1.524 = 0.6562.
        fetch("^AORD,AUDUSD=X,NOSUCH");
        // ^AORD closes 9321.5 then 9355.5 in market-data.txt; AUD is 1.524 a dollar, unchanged.
        assertEquals(1, replies.get(0).what);
        Bundle data = replies.get(0).getData();
        assertEquals(2, data.getInt("StockSize"));
        assertEquals("^AORD 9355.50 +34.00 0.36", data.getString("0_t") + " " + data.getString("0_l") + " "
                + data.getString("0_c") + " " + data.getString("0_cp"));
        assertEquals("AUDUSD=X 0.6562 0.00 0.00", data.getString("1_t") + " " + data.getString("1_l") + " "
                + data.getString("1_c") + " " + data.getString("1_cp"));

        // A home page without a crumb: the crumb comes from /v1/test/getcrumb.
        String home = QuoteConstants.yahooHomeUrl;
        QuoteConstants.yahooHomeUrl = "https://finance.yahoo.com/rss/";
        try {
            fetch("^AORD");
        } finally {
            QuoteConstants.yahooHomeUrl = home;
        }
        assertEquals(1, replies.get(1).what);
        assertEquals("9355.50", replies.get(1).getData().getString("0_l"));
    }

    private void fetch(String symbols) throws InterruptedException {
        int before = replies.size();
        new QuoteFetcher(handler, QuoteConstants.quoteUrlV7Template + symbols, QuoteConstants.listQuoteMode,
                QuoteConstants.quoteQueryType, "").start();
        // Polls up to 200 times with Screens.settle(100) and does not fail on timeout; a missing
        // reply shows up as an index error in the caller.
        for (int i = 0; i < 200 && replies.size() == before; i++) {
            Screens.settle(100);
        }
    }
}
