/*
 * Robolectric tests that drive JqmqActivity through its buttons, menu, typed moves and board taps.
 * Each test starts the activity through Host, and type submits move text with the editor's done
 * action. Results are checked in GameView's static fields and in its shared position.
 */
package com.brilanor.jqmq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
    /**
     * The standard start position, in the exact form Position.toFen writes.
     */
    static final String START = "rnbakabnr/9/1c5c1/p1p1p1p1p/9/9/P1P1P1P1P/1C5C1/9/RNBAKABNR w";
    /**
     * The red rook on column 8 moves two rows to row 0, while the other rook holds row 1, so the
     * black king has no legal move.
     */
    static final String MATE_IN_ONE = "4k4/R8/8R/9/9/9/9/9/9/3K5 w"; // 车一进二 mates

    static void type(JqmqActivity activity, String text) {
        activity.fenInput.setText(text);
        activity.fenInput.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Idling the main looper runs any work posted while the action was handled, before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void newGameAsksUnlessTheGameIsOver() throws Exception {
        JqmqActivity activity = Host.start(false);
        type(activity, "炮二平五");
        Host.click(activity, R.id.btnopengame);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The dialog only asks; the position stays as it is until the answer is confirmed.
        assertNotEquals(START, GameView.position.toFen());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(START, GameView.position.toFen());

        type(activity, "炮二平五");
        GameView.gameOver = true;
        Host.click(activity, R.id.btnopengame);
        // Once the game is over, the new-game button resets at once without asking and clears
        // gameOver.
        assertSame(dialog, ShadowAlertDialog.getLatestDialog()); // no new question
        assertEquals(START, GameView.position.toFen());
        assertFalse(GameView.gameOver);
    }

    @Test
    public void hintMovesForThePlayerThenAnswers() throws Exception {
        JqmqActivity activity = Host.start(false);
        Host.click(activity, R.id.btnprompt);
        // The hint moved for red and the computer answered, so red is to move again, and lastFen
        // still holds the start because computerMove saved it before the hint.
        assertEquals(0, GameView.position.sideToMove);
        assertNotEquals(START, activity.gameView.fen);
        assertEquals(START, activity.gameView.lastFen);
        // The text shown is the computer's black reply, whose digits are full width.
        assertTrue(activity.fenInput.getText().toString().matches(".*[１-９]$"));
    }

    @Test
    public void undoGoesBackToBeforeThePlayersMove() throws Exception {
        JqmqActivity activity = Host.start(false);
        // Row 7, column 7 holds the red cannon; the second tap moves it along the row to square
        // 67.
        Host.tap(activity.gameView, 7, 7); // the cannon, then its target: 炮二平五
        Host.tap(activity.gameView, 7, 4);
        assertEquals(Position.CANNON, GameView.position.squares[7 * 9 + 4]);
        // Red being to move again shows the reply already happened inside makeMove.
        assertEquals(0, GameView.position.sideToMove); // the computer has answered
        Host.click(activity, R.id.btnundo);
        assertEquals(START, GameView.position.toFen());
    }

    @Test
    public void showButtonCyclesToBlindPlayAndBack() throws Exception {
        JqmqActivity activity = Host.start(false);
        Button show = activity.findViewById(R.id.btnshowpiece);
        // Display mode cycles 2, 0, 1, 2, and the button label changes with each mode.
        Host.click(activity, R.id.btnshowpiece);
        assertEquals(0, GameView.displayMode);
        assertEquals(activity.getString(R.string.btn_txt_showboard), show.getText().toString());
        int background = shadowOf(activity.gameView.getBackground()).getCreatedFromResId();
        assertNotEquals(R.drawable.bg_field, background); // a new one each time
        Host.click(activity, R.id.btnshowpiece);
        assertEquals(1, GameView.displayMode);
        assertEquals(activity.getString(R.string.btn_txt_showpiece), show.getText().toString());
        Host.click(activity, R.id.btnshowpiece);
        assertEquals(2, GameView.displayMode);
        assertEquals(activity.getString(R.string.btn_txt_hideboard), show.getText().toString());
        Host.click(activity, R.id.btnshowpiece);
        assertNotEquals(background, shadowOf(activity.gameView.getBackground()).getCreatedFromResId());
    }

    @Test
    public void menuFlipsLevelsAndStyles() throws Exception {
        JqmqActivity activity = Host.start(false);
        // In the menu, flipping turns the board, the pro level sets level 2, the city board sets
        // style 2 and the stone pieces set style 3; saving a file only shows a toast.
        shadowOf(activity).clickMenuItem(R.id.menuposupdown);
        assertTrue(activity.gameView.flipped);
        shadowOf(activity).clickMenuItem(R.id.menulevelpro);
        assertEquals(2, activity.gameView.level);
        shadowOf(activity).clickMenuItem(R.id.menuboard_city);
        assertEquals(2, GameView.boardStyle);
        shadowOf(activity).clickMenuItem(R.id.menupiece_stone);
        assertEquals(3, GameView.pieceStyle);
        shadowOf(activity).clickMenuItem(R.id.menufilesave);
        assertEquals(activity.getString(R.string.txt_info_working), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mateEndsTheGameAndRefusesHintAndUndo() throws Exception {
        JqmqActivity activity = Host.start(false);
        activity.gameView.fen = MATE_IN_ONE;
        activity.gameView.loadFen();
        // Black has no reply, so getResult ends the game and the win sound plays.
        type(activity, "车一进二");
        assertTrue(GameView.gameOver);
        assertTrue(Host.played(activity, R.raw.win));
        String end = GameView.position.toFen();
        Host.click(activity, R.id.btnprompt);
        Host.click(activity, R.id.btnundo);
        // After the end, hint and undo are refused: the position stays the same and a toast
        // explains.
        assertEquals(end, GameView.position.toFen());
        assertEquals(activity.getString(R.string.txt_info_prompt_end), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setUpAPositionThenPlayFromIt() throws Exception {
        JqmqActivity activity = Host.start(false);
        Host.click(activity, R.id.btnendgame);
        assertTrue(GameView.editMode);
        GameView board = activity.findViewById(R.id.view_endgame);
        EditText fenText = activity.findViewById(R.id.edt_pos_fen);
        Host.click(activity, R.id.btn_pos_clear);
        assertEquals(activity.getString(R.string.txt_clear2_fen), GameView.position.toFen());
        Host.click(activity, R.id.btn_pos_start);
        assertEquals(START, GameView.position.toFen());
        fenText.setText(MATE_IN_ONE);
        // Paste loads the FEN field onto the board and copy writes the board back, so the round
        // trip returns the same text.
        Host.click(activity, R.id.btn_pos_paste);
        fenText.setText("");
        Host.click(activity, R.id.btn_pos_copy);
        assertEquals(MATE_IN_ONE, fenText.getText().toString());

        // In edit mode two taps move the piece directly, and red stays to move.
        Host.tap(board, 1, 0); // the rook on row 1 goes to row 5, no rules
        Host.tap(board, 5, 0);
        assertEquals("4k4/9/8R/9/9/R8/9/9/9/3K5 w", GameView.position.toFen());
        // The set-up undo restores the lastFen that onTouchEvent saved before the edit.
        Host.click(activity, R.id.btn_pos_undo);
        assertEquals(MATE_IN_ONE, GameView.position.toFen());
        Host.click(activity, R.id.btn_pos_rotate);
        assertTrue(board.flipped);
        Host.click(activity, R.id.btn_pos_rotate);
        // The first-move button toggles sideToMove and its label; pressing it again returns to
        // red.
        Host.click(activity, R.id.btn_pos_me_first);
        assertEquals(1, GameView.position.sideToMove);
        assertEquals("黑先走", ((Button) activity.findViewById(R.id.btn_pos_me_first)).getText().toString());
        Host.click(activity, R.id.btn_pos_me_first);

        // Completing hands the set-up to the main view's fen, so the typed mating move then works
        // there.
        Host.click(activity, R.id.btn_pos_complete);
        assertFalse(GameView.editMode);
        assertEquals(MATE_IN_ONE, activity.gameView.fen);
        type(activity, "车一进二");
        assertTrue(GameView.gameOver);
    }

    @Test
    public void actionBarUpLeavesTheSetUpScreen() throws Exception {
        JqmqActivity activity = Host.start(false);
        Host.click(activity, R.id.btnendgame);
        Host.click(activity, R.id.btn_pos_clear);
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        // Leaving through the action bar also ends edit mode and keeps the set-up position, here
        // the cleared board, as the main game.
        assertFalse(GameView.editMode);
        assertEquals(activity.getString(R.string.txt_clear2_fen), activity.gameView.fen);
        assertNotNull(activity.findViewById(R.id.btnprompt));
    }
}
