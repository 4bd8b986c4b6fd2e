/*
 * Covers the two ways the app opens, through the splash fade or straight to the main screen, and
 * the confirmation shown before leaving by the back key. Each test starts a fresh activity through
 * Host.start, which resets GameView's shared static state first.
 */
package com.brilanor.jqmq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void splashFadesIntoTheMainScreen() throws Exception {
        JqmqActivity activity = Host.start(true);
        assertNotNull(activity.gameView);
        assertTrue(activity.getActionBar().isShowing());
        // The game view starts from the FEN held in the txt_start_fen string resource.
        assertEquals(activity.getString(R.string.txt_start_fen), activity.gameView.fen);
    }

    @Test
    public void withoutAnimationTheMainScreenOpensAtOnce() throws Exception {
        JqmqActivity activity = Host.start(false);
        assertNotNull(activity.findViewById(R.id.gameview));
        // The first content child is the splash's SurfaceView only when the animation runs.
        assertFalse(((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof SurfaceView);
    }

    @Test
    public void backKeyAsksAndOkFinishes() throws Exception {
        JqmqActivity activity = Host.start(false);
        // Calling onKeyDown directly skips dispatch; the activity answers with a dialog rather
        // than finishing.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertFalse(activity.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs what the click posted, after which the activity is finishing.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
