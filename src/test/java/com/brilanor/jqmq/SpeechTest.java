/*
 * Checks that moves arrive by typed text and by recognised speech. SpeechTest uses GameTest.type
 * for text and the stub EventManagerFactory.hear for what the microphone picks up. After red's
 * move the engine answers at once. The answer is shown in fenInput and spoken through
 * TextToSpeech, so by the asserts red is to move again. Speech is acted on only when the side
 * shown at the bottom is to move. The return button's touches stop and restart listening.
 */
package com.brilanor.jqmq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.speech.EventManagerFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class SpeechTest {
    @Test
    public void typedMoveIsPlayedAndTheAnswerSpoken() throws Exception {
        JqmqActivity activity = Host.start(false);
        GameTest.type(activity, "炮二平五");
        // Square 7 * 9 + 4 is row 7, column 4, where 炮二平五 puts red's cannon.
        assertEquals(Position.CANNON, GameView.position.squares[7 * 9 + 4]);
        // Side 0 to move again shows that the engine has already replied.
        assertEquals(0, GameView.position.sideToMove);
        String answer = activity.fenInput.getText().toString();
        // The reply is black's notation: no character from 一 to 九, ending in a full-width digit
        // for the file.
        assertTrue(answer.matches("[^一-九]+[１-９]"));
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals(answer, shadowOf(tts).getLastSpokenText());
    }

    @Test
    public void heardPhraseIsMatchedOnlyOnTheBottomSidesTurn() throws Exception {
        JqmqActivity activity = Host.start(false);
        // 跑 is heard in place of 炮 and is still matched to the cannon move.
        assertTrue(EventManagerFactory.hear("跑二平五"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Position.CANNON, GameView.position.squares[7 * 9 + 4]);
        assertEquals(0, GameView.position.sideToMove);

        // With black at the bottom, red's move is not the bottom side's move, so heard text must
        // be ignored.
        shadowOf(activity).clickMenuItem(R.id.menuposupdown); // black at the bottom, red to move
        String fen = GameView.position.toFen();
        assertTrue(EventManagerFactory.hear("车一进一"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(fen, GameView.position.toFen());

        View exit = activity.findViewById(R.id.btnreturn);
        // Releasing the return button stops recognition, so hear returns false; pressing it starts
        // recognition again.
        exit.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        assertFalse(EventManagerFactory.hear("车一进一"));
        exit.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(EventManagerFactory.hear("车一进一"));
    }

    @Test
    public void garbledOrIllegalTextMovesNothing() throws Exception {
        JqmqActivity activity = Host.start(false);
        GameTest.type(activity, "你好");
        GameTest.type(activity, "车一进三");
        assertEquals(GameTest.START, GameView.position.toFen());
        // Each rejected text plays the illegal sound once, one for text that can't be parsed and
        // one for an illegal move.
        assertEquals(2, shadowOf(activity.soundPool).getResourcePlaybacks(R.raw.illegal).size());
    }
}
