/*
 * Drives the rating prompt through the launcher and its two prompt screens, with AppPrefs holding
 * the state between launches. launch builds the launcher, waits for its load to end and returns
 * the activity it started. button finds a button by its caption, so the rate page can be clicked
 * without ids. The tests check the sequence reminder, rate page, then nothing; they also check
 * that "No, thanks" and "Rate now" each end the prompt while "Later" only holds it back.
 */
package com.lorrilix.yourstock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import finance.symbol.AppPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import quoteserver.QuoteServer;
import start.Screens;

@RunWith(RobolectricTestRunner.class)
public class RatingPromptTest {

    @Before
    public void startServer() throws Exception {
        QuoteServer.start();
    }

    /** Starts the launcher, lets its load complete and returns what it opened, if anything. */
    private static Intent launch() throws InterruptedException {
        StockMainActivity main = Robolectric.buildActivity(StockMainActivity.class).setup().get();
        Screens.settle(4000);
        // The progress bar must be gone, so the load, and any prompt it starts, has completed
        // before the started activity is read.
        assertEquals(View.GONE, main.findViewById(R.id.progressbar).getVisibility());
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Searches the view tree depth-first, and the first Button whose text equals text exactly
     * wins. Null means no match, which makes clickOnRatePage fail with a NullPointerException.
     */
    private static Button button(View view, String text) {
        if (view instanceof Button && ((Button) view).getText().toString().equals(text)) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static RateActivity clickOnRatePage(Intent intent, String text) {
        RateActivity rate = Robolectric.buildActivity(RateActivity.class, intent).setup().get();
        button(rate.getWindow().getDecorView(), text).performClick();
        // Each of the three choices closes the rate page.
        assertTrue(rate.isFinishing());
        return rate;
    }

    @Test
    public void reminderOnceThenRatePageUntilLater() throws Exception {
        // The first completed load opens the reminder screen, and its rate button opens the store
        // page of this app.
        Intent reminder = launch();
        assertEquals(RemindingActivity.class.getName(), reminder.getComponent().getClassName());
        RemindingActivity reminding = Robolectric.buildActivity(RemindingActivity.class, reminder).setup().get();
        reminding.findViewById(R.id.remindingRateButton).performClick();
        assertEquals("market://details?id=com.lorrilix.yourstock", shadowOf(reminding).getNextStartedActivity().getDataString());
        // The second load then opens the rate page, and after Later the third load opens nothing.
        Intent rate = launch();
        assertEquals(RateActivity.class.getName(), rate.getComponent().getClassName());
        clickOnRatePage(rate, "Later");
        assertNull(launch());
    }

    @Test
    public void neverAndRateEndThePrompt() {
        AppPrefs prefs = new AppPrefs(RuntimeEnvironment.getApplication());
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RateActivity.class);
        clickOnRatePage(intent, "No, thanks");
        assertFalse(prefs.canShowRate());

        // Clearing the dismissed flag brings the page back, so Rate now is checked from the same
        // starting state.
        prefs.setRatingDismissed(false);
        Activity rate = clickOnRatePage(intent, "Rate now");
        Intent store = shadowOf(rate).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.lorrilix.yourstock", store.getDataString());
        assertFalse(prefs.canShowRate());
    }

    @Test
    public void laterHoldsThePromptForThirtyCompletedLoads() {
        AppPrefs prefs = new AppPrefs(RuntimeEnvironment.getApplication());
        assertTrue(prefs.canShowRate());
        prefs.postponeRating();
        // Each canShowRate call counts as one load. After postponeRating the next 30 calls answer
        // no and the 31st answers yes, until the prompt is dismissed.
        for (int load = 1; load <= 30; load++) {
            assertFalse("load " + load, prefs.canShowRate());
        }
        assertTrue(prefs.canShowRate());
        prefs.setRatingDismissed(true);
        assertFalse(prefs.canShowRate());
    }
}
