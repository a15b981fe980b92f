/*
 * Checks the rating prompt that the main screen shows after a refresh. The first refresh opens the
 * reminder and records a rate state that the other mode's store reads too. The second refresh
 * opens the rate page. Choosing Later on that page means the third refresh opens nothing. Each
 * step runs refreshed(), which waits for the load and returns what the screen started.
 */
package com.lorrilix.yourstock.goo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.lorrilix.yourstock.RateActivity;
import com.lorrilix.yourstock.RemindingActivity;

import finance.symbol.AppPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import quoteserver.QuoteServer;
import start.Screens;

@RunWith(RobolectricTestRunner.class)
public class xRatingPromptTest {

    @Before
    public void startServer() throws Exception {
        // The refresh this test waits on loads quotes from this server.
        QuoteServer.start();
    }

    /** Lets the running refresh complete and returns what the main screen opened, if anything. */
    private static Intent refreshed(xStockMainActivity main) throws InterruptedException {
        // Waits a fixed three seconds, then checks that the progress bar is hidden, so the refresh
        // is known to have finished before the started activity is read.
        Screens.settle(3000);
        assertEquals(View.GONE, main.findViewById(R.id.progress_bar).getVisibility());
        // Null when the refresh started no activity.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void reminderOnceThenRatePageUntilLater() throws Exception {
        xStockMainActivity main = Robolectric.buildActivity(xStockMainActivity.class).setup().get();
        assertEquals(RemindingActivity.class.getName(), refreshed(main).getComponent().getClassName());
        // The reminder is recorded in the store mode 1 reads too.
        assertEquals(169, new AppPrefs(RuntimeEnvironment.getApplication()).getRateState());

        main.findViewById(R.id.ib_main_refresh).performClick();
        Intent rateIntent = refreshed(main);
        assertEquals(RateActivity.class.getName(), rateIntent.getComponent().getClassName());
        RateActivity rate = Robolectric.buildActivity(RateActivity.class, rateIntent).setup().get();
        ArrayList<View> later = new ArrayList<>();
        // Finds the button by its visible text, since the test has no id for it.
        rate.getWindow().getDecorView().findViewsWithText(later, "Later", View.FIND_VIEWS_WITH_TEXT);
        later.get(0).performClick();

        main.findViewById(R.id.ib_main_refresh).performClick();
        // After Later, a refresh starts no screen at all.
        assertNull(refreshed(main));
    }
}
