package com.dorrivia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.dorrivia.act.stock.core.MainActivity;
import com.dorrivia.act.stock.core.SettingsActivity;
import com.dorrivia.utils.dialogs.AppSuggestionDialog;
import com.dorrivia.utils.dialogs.RateAppDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    private final Activity activity = Robolectric.setupActivity(SettingsActivity.class);

    private static Dialog shownDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** Answers the dialog on screen with which; false when none is showing. */
    private static boolean answer(int which) {
        AlertDialog dialog = (AlertDialog) shownDialog();
        if (dialog == null) {
            return false;
        }
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return true;
    }

    private RateAppDialog rate() {
        RateAppDialog dialog = new RateAppDialog(activity);
        dialog.setLaunchCount(3);
        dialog.setDays(2);
        return dialog;
    }

    private void installedDaysAgo(String prefs, int days) {
        activity.getSharedPreferences(prefs, 0).edit()
                .putLong("date", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days)).commit();
    }

    @Test
    public void mainActivityPromptsForSuggestionsOnTheThirdLaunchAndRatingOnTheFifth() {
        for (int launch = 1; launch <= 5; launch++) {
            Activity main = Robolectric.setupActivity(MainActivity.class);
            if (launch == 3) {
                assertTrue(answer(DialogInterface.BUTTON_POSITIVE));
                assertEquals(Uri.parse("market://search?q=pub:Sample+Studio"), shadowOf(main).getNextStartedActivity().getData());
            } else if (launch == 5) {
                assertEquals("Never", ((AlertDialog) shownDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).getText());
                assertTrue(answer(DialogInterface.BUTTON_POSITIVE));
                assertEquals(Uri.parse("market://details?id=com.dorrivia"), shadowOf(main).getNextStartedActivity().getData());
            } else {
                assertFalse(answer(DialogInterface.BUTTON_NEGATIVE));
            }
        }
    }

    @Test
    public void rateShowsEveryNthStartOnceTheDaysHavePassedUntilNever() {
        installedDaysAgo("rateThreshold", 1);
        rate().start();
        rate().start();
        rate().start();
        assertFalse("days not yet passed", answer(DialogInterface.BUTTON_NEGATIVE));

        installedDaysAgo("rateThreshold", 3);
        rate().start();
        rate().start();
        assertFalse(answer(DialogInterface.BUTTON_NEGATIVE));
        rate().start();
        assertTrue("Later", answer(DialogInterface.BUTTON_NEGATIVE));
        rate().start();
        rate().start();
        rate().start();
        assertTrue("Never", answer(DialogInterface.BUTTON_NEUTRAL));
        rate().start();
        rate().start();
        rate().start();
        assertFalse(answer(DialogInterface.BUTTON_NEGATIVE));
    }

    @Test
    public void withoutAStoreAppTheButtonsToastAndThePromptsKeepTheirOwnCounts() {
        shadowOf(activity.getApplication()).checkActivities(true);
        AppSuggestionDialog suggestion = new AppSuggestionDialog(activity);
        suggestion.setLaunchCount(2);
        RateAppDialog rate = rate();
        rate.start();
        rate.start();
        suggestion.start();
        assertFalse("rate's starts are not suggestion's", answer(DialogInterface.BUTTON_POSITIVE));
        suggestion.start();
        assertTrue(answer(DialogInterface.BUTTON_POSITIVE));
        assertEquals("Ehh!, Seems like PlayStore is Disabled or is not Found", ShadowToast.getTextOfLatestToast());
        suggestion.start();
        suggestion.start();
        assertFalse("Show Now ends the suggestions", answer(DialogInterface.BUTTON_POSITIVE));

        rate.start();
        assertTrue(answer(DialogInterface.BUTTON_POSITIVE));
        assertEquals("Ehh!, Seems like PlayStore is Disabled or is not Found", ShadowToast.getTextOfLatestToast());
    }
}
