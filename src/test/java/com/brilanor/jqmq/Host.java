/*
 * Each test gets a freshly started JqmqActivity from start(). It clears GameView's static game
 * state, stores the start-animation preference, then builds, sets up and shows the activity
 * through Robolectric. With animation on, start() also creates the splash's surface and pumps the
 * main looper until the game view exists. click, tap and played then drive and inspect the running
 * activity, and the first two leave the main looper idle so that work they post has already run.
 */
package com.brilanor.jqmq;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts JqmqActivity as Android does, doing the host's part that Robolectric leaves out. */
class Host {
    static JqmqActivity start(boolean animation) throws InterruptedException {
        // GameView holds its game in static fields, which outlive any one activity, so without
        // this reset a position, edit mode or style from an earlier test would carry into this
        // one.
        GameView.position = null;
        GameView.gameOver = false;
        GameView.editMode = false;
        GameView.displayMode = 2;
        GameView.boardStyle = 0;
        GameView.pieceStyle = 0;
        // commit() writes synchronously, so the preference is already stored when the activity is
        // created on the next line and reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("switch_startAnimotion", animation).commit();
        ActivityController<JqmqActivity> controller = Robolectric.buildActivity(JqmqActivity.class).setup().visible();
        JqmqActivity activity = controller.get();
        // Robolectric never creates the surface itself, so each callback registered on the fake
        // holder is given surfaceCreated by hand.
        if (animation) { // the window creates the splash's surface; the fade then runs on its own thread
            SurfaceView splash = (SurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
            for (SurfaceHolder.Callback callback : shadowOf(splash).getFakeSurfaceHolder().getCallbacks()) {
                callback.surfaceCreated(splash.getHolder());
            }
            // Waits at most 300 × 50 ms, about 15 s, idling the main looper each round so that
            // work the fade posts there runs; if gameView never appears the loop just ends and
            // start returns anyway.
            for (int i = 0; i < 300 && activity.gameView == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the board point of row r (0 at black's side) and column c, as the view is drawn. */
    static void tap(GameView view, int r, int c) {
        // The board is 8 cells wide and 9 high, centred in the view; e.g. width 480, height 800,
        // shortSide 480 give cell = min(48, 72.7) = 48, so r 0, c 4 lands at x = 48 + 192 = 240, y
        // = (800 - 432) / 2 = 184.
        float cell = Math.min(GameView.shortSide / 10, view.getHeight() / 11f);
        float x = (view.getWidth() - 8 * cell) / 2 + c * cell, y = (view.getHeight() - 9 * cell) / 2 + r * cell;
        // Only a down event is sent, straight to onTouchEvent, which is all the tests need to
        // select or move a piece.
        view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
    }

    static boolean played(JqmqActivity activity, int rawId) {
        // True if the sound pool played this raw resource at any time since the activity started,
        // not only on the last move.
        return shadowOf(activity.soundPool).wasResourcePlayed(rawId);
    }
}
