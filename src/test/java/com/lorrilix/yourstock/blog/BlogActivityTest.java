/*
 * Drives the launcher into its blog screen through the main menu, then checks the five blog names
 * the list shows in order. It then checks that tapping the second row starts a view intent for
 * that blog's site. QuoteServer.start runs before each test, and restoreFlag puts
 * QuoteConstants.allowRetry back afterwards.
 */
package com.lorrilix.yourstock.blog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrilix.yourstock.R;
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
public class BlogActivityTest {

    /**
     * Captured when JUnit builds the test instance, which happens before each test, so restoreFlag
     * always writes back the value the flag had when that test started.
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
    public void listsTheBlogsAndATapOpensItsPage() throws Exception {
        StockMainActivity main = Robolectric.buildActivity(StockMainActivity.class).setup().get();
        // Gives the main screen's start-up work 3000 ms to finish before its menu is used.
        Screens.settle(3000);
        Screens.pickMenuItem(main.findViewById(R.id.b_menu), R.id.idm_blog);
        // The intent the menu tap started is the one handed to buildActivity, so the blog screen
        // sees exactly the extras the launcher put in.
        BlogActivity blog = Robolectric.buildActivity(BlogActivity.class, shadowOf(main).getNextStartedActivity())
                .setup().get();

        ListView list = blog.findViewById(R.id.blog_list);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Passing a null convertView makes the adapter inflate a fresh row for each position,
            // so every row is read even if it was never laid out on screen.
            TextView row = (TextView) list.getAdapter().getView(i, null, list);
            shown.add(row.getText().toString());
        }
        assertEquals(List.of("The Motley Fool Australia", "Market Index", "Livewire Markets", "Seeking Alpha",
                "Calculated Risk"), shown);

        // the launcher has turned in-app pages off: the page opens in a browser
        shadowOf(list).performItemClick(1);
        // performItemClick(1) is the second row, "Market Index", so the started intent must carry
        // that site's address.
        Intent page = shadowOf(blog).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://www.marketindex.com.au/", page.getDataString());
    }
}
