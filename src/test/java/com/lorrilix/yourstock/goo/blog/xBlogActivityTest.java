/*
 * Opens the mode-2 blog screen from the main menu. It collects the five blog names, then taps each
 * row and collects the address of the view intent it starts. Both halves are checked in one list:
 * names first, then addresses in row order.
 */
package com.lorrilix.yourstock.goo.blog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import com.lorrilix.yourstock.goo.R;
import com.lorrilix.yourstock.goo.xStockMainActivity;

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
public class xBlogActivityTest {

    @Before
    public void startServer() throws Exception {
        QuoteServer.start();
    }

    @Test
    public void menuListsTheBlogsAndEachTapOpensItsOwnSite() throws Exception {
        xStockMainActivity main = Robolectric.buildActivity(xStockMainActivity.class).setup().get();
        shadowOf(main).clearNextStartedActivities(); // the reminder, should the quotes be in already
        // Picks R.id.menu_btn_blog from the menu behind R.id.ib_main_menu; the blog screen is
        // built from the intent that pick started.
        Screens.pickMenuItem(main.findViewById(R.id.ib_main_menu), R.id.menu_btn_blog);
        xBlogActivity blog = Robolectric.buildActivity(xBlogActivity.class, shadowOf(main).getNextStartedActivity())
                .setup().get();

        ListView list = blog.findViewById(R.id.lvBlogList);
        // The list starts with the shown names, and the loop appends one address per row after
        // them.
        List<String> opened = new ArrayList<>(Screens.texts(list));
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each tap must start one view intent, read at once, so the addresses line up with the
            // rows.
            shadowOf(list).performItemClick(i);
            Intent site = shadowOf(blog).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, site.getAction());
            opened.add(site.getDataString());
        }
        assertEquals(List.of("The Motley Fool Australia", "Market Index", "Livewire Markets", "Seeking Alpha",
                "Calculated Risk", "https://www.fool.com.au/", "https://www.marketindex.com.au/",
                "https://www.livewiremarkets.com/", "https://seekingalpha.com/", "https://www.calculatedriskblog.com/"),
                opened);
        // A 2000 ms settle after the checks lets work still pending on the screens run before the
        // test ends.
        Screens.settle(2000);
    }
}
