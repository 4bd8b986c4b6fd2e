/*
 * Opens the settings from the menu and changes four preferences in the settings activity. It then
 * hands the main activity the result of that activity and checks that the new level, board and
 * piece styles have taken effect. Robolectric doesn't launch the started activity, so the test
 * builds SettingsActivity from the captured intent and feeds the result back itself.
 */
package com.brilanor.jqmq;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    @Test
    public void settingsApplyOnReturn() throws Exception {
        JqmqActivity activity = Host.start(false);
        shadowOf(activity).clickMenuItem(R.id.menu_set);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(1, started.requestCode);
        // Building from started.intent gives SettingsActivity the same intent the main activity
        // sent.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, started.intent).setup().get();
        ((ListPreference) settings.findPreference("list_power")).setValue("2");
        ((ListPreference) settings.findPreference("list_board")).setValue("1");
        ((ListPreference) settings.findPreference("list_piece")).setValue("3");
        ((CheckBoxPreference) settings.findPreference("next_screen_checkbox_ASR")).setChecked(false);
        settings.finish();
        // RESULT_CANCELED with no data, as after a plain back press, still makes the main activity
        // re-read the settings, as the asserts below show.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertEquals(2, activity.gameView.level);
        assertEquals(1, GameView.boardStyle);
        assertEquals(3, GameView.pieceStyle);
        // With the ASR checkbox cleared, the move input field is left empty.
        assertEquals("", activity.fenInput.getText().toString());
    }
}
