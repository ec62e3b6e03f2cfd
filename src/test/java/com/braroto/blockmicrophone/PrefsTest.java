/*
 * Robolectric tests of the Prefs settings activity and the HelpHtml screen it opens. They check
 * the six list entries and the ad view, and that pausing Prefs stops or starts the service's timer
 * from the stored interval. They also cover the help entry loading its bundled asset, the rating
 * and invitation dialogs across fifteen openings, and how the interval string is parsed and
 * clamped.
 */
package com.braroto.blockmicrophone;

import static com.braroto.blockmicrophone.TestHost.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.ListView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PrefsTest {

    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app());

    /**
     * The interval is written while the screen is open, then pause() runs the timer adjustment and
     * idle() runs anything it posted.
     */
    private void leaveSettingsWithInterval(String minutes) {
        ActivityController<Prefs> settings = Robolectric.buildActivity(Prefs.class).setup();
        preferences.edit().putString("periodic_mic_check", minutes).commit();
        settings.pause();
        idle();
    }

    @Test
    public void settingsListTheirEntriesAndLeavingWithNewIntervalStartsOrStopsTimer() {
        BlockMicrophoneService service = bindService();
        Prefs settings = Robolectric.setupActivity(Prefs.class);
        assertEquals(6, settings.getListView().getAdapter().getCount());
        assertNotNull(settings.findPreference("periodic_mic_check"));
        assertNotNull(settings.findViewById(R.id.adView));

        service.startPeriodTimer(app());
        // "0" stops the running timer and "5" starts it again, the same interval rule
        // BlockMicrophoneServiceTest shows for the periodic check.
        leaveSettingsWithInterval("0");
        assertFalse(service.isTimerRunning());
        leaveSettingsWithInterval("5");
        assertTrue(service.isTimerRunning());
    }

    @Test
    public void helpEntryOpensTheBundledHelpPage() throws Exception {
        Prefs settings = Robolectric.setupActivity(Prefs.class);
        ListView list = settings.getListView();
        // The help entry is found by its key rather than a fixed position, so reordering the list
        // does not break the click.
        for (int position = 0; position < list.getAdapter().getCount(); position++) {
            if ("help_text".equals(((Preference) list.getAdapter().getItem(position)).getKey())) {
                list.performItemClick(null, position, 0);
            }
        }
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(HelpHtml.class.getName(), intent.getComponent().getClassName());

        // HelpHtml is launched with the intent Prefs produced, so any extras it carries are used.
        HelpHtml help = Robolectric.buildActivity(HelpHtml.class, intent).setup().get();
        WebView page = help.findViewById(R.id.html_help_text);
        assertEquals("file:///android_asset/BlockMicHelpText.htm", shadowOf(page).getLastLoadedUrl());
        assertTrue(page.getSettings().getBuiltInZoomControls());
        assertNotNull(help.findViewById(R.id.adView));
        // Reads the asset directly to show the loaded URL names a bundled file containing help
        // text.
        try (InputStream asset = app().getAssets().open("BlockMicHelpText.htm")) {
            assertTrue(new String(asset.readAllBytes()).contains("UnBlock Mic"));
        }
    }

    @Test
    public void ratingOnEveryFifthAndInvitationOnEverySeventhOpeningUntilDnsta() {
        List<String> shown = new ArrayList<>();
        // Only create() runs, and openings without a new dialog are skipped. Opening 5 (rating,
        // positive) opens the store page, and the rating returns at 10. Neutral at 7 and at 10
        // stops each dialog, so neither appears at 14 or 15.
        for (int opening = 1; opening <= 15; opening++) {
            int before = ShadowDialog.getShownDialogs().size();
            Prefs settings = Robolectric.buildActivity(Prefs.class).create().get();
            if (ShadowDialog.getShownDialogs().size() == before) {
                continue;
            }
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            shown.add(opening + " " + shadowOf(dialog).getTitle());
            if (opening == 5) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                idle();
                Intent store = shadowOf(settings).getNextStartedActivity();
                assertEquals(Intent.ACTION_VIEW, store.getAction());
                assertEquals("https://play.google.com/store/apps/details?id=com.braroto.blockmicrophone", store.getDataString());
            } else {
                dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
                idle();
            }
        }
        assertEquals(Arrays.asList("5 PLEASE RATE", "7 IS SOMEONE SPYING ON YOU?", "10 PLEASE RATE"), shown);
    }

    @Test
    public void periodicIntervalOutsideZeroToTenThousandCountsAsOne() {
        // Pairs of stored string and expected interval: values from 0 to 10000 are kept, while -1,
        // 10001 and the empty string give 1.
        String[][] cases = {{"-1", "1"}, {"0", "0"}, {"10000", "10000"}, {"10001", "1"}, {"", "1"}};
        for (String[] interval : cases) {
            preferences.edit().putString("periodic_mic_check", interval[0]).commit();
            assertEquals(Integer.parseInt(interval[1]), Prefs.getPeriodicMicCheckInterval(app()));
        }
    }
}
