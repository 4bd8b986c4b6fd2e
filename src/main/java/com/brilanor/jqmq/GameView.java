/*
 * Draws the board and pieces, turns taps into moves, and lets the computer answer straight after
 * each player move. Board state lives in the static position, which the set-up screen shares; fen
 * and lastFen are string snapshots of it used to reload and undo. A tap goes through onTouchEvent
 * to makeMove, which checks legality, plays the move, then calls getResult and, if play goes on,
 * computerMove, all on the calling thread. Squares are numbered row*9+col, with row 0 at the top
 * when the board is not flipped.
 */
package com.brilanor.jqmq;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 棋盘视图：画棋盘棋子，处理点击走子，调用电脑应着
 */
public class GameView extends View {
    public static Position position; // 主界面与设杀界面共用的棋局
    public static int boardStyle = 0; // 棋盘样式 0..2
    public static int pieceStyle = 0; // 棋子样式 0..3
    public static boolean editMode = false; // 设杀状态
    public static boolean gameOver = false; // 局终
    public static boolean soundEnabled = true; // 音效
    public static int displayMode = 2; // 2 棋盘和棋子，1 只显示棋盘，0 都不显示（盲棋）
    public static float shortSide, longSide; // 屏幕短边与长边

    /**
     * Indexed by piece type 1..7, so index 0 is a space; the red and black names differ only for
     * king, advisor, bishop and pawn.
     */
    static final String RED_NAMES = " 帅仕相马车炮兵";
    static final String BLACK_NAMES = " 将士象马车炮卒";
    static final int[] BOARD_COLORS = {0xFFE8C07D, 0xFFC8A165, 0xFFB0BEC5};
    static final int[] PIECE_COLORS = {0xFFFFF3D6, 0xFFF2C94C, 0xFFE3F2FD, 0xFFCFD8DC};

    public int level = 0; // 0 初级，1 中级，2 高级
    public boolean flipped = false; // 黑方在下
    public String fen; // 当前局面
    public String lastFen; // 玩家上一步之前的局面
    /**
     * -1 means nothing is selected; otherwise it holds a square index 0..89.
     */
    private int selected = -1; // 选中的棋子位置
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public GameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only the first view created loads the start position; later views, such as the set-up
        // board, reuse the same static position.
        if (position == null) {
            position = new Position();
            position.fromFen(context.getString(R.string.txt_start_fen));
        }
        fen = position.toFen();
        lastFen = fen;
    }

    private JqmqActivity activity() {
        return (JqmqActivity) getContext();
    }

    /**
     * The side drawn at the bottom, which is treated as the player's side; 0 is red.
     */
    private int bottomSide() {
        return flipped ? 1 : 0;
    }

    /**
     * Rebuilds the shared position from fen and clears any selection, so the caller sets fen
     * first.
     */
    public void loadFen() {
        position.fromFen(fen);
        selected = -1;
        invalidate();
    }

    // 走一步棋并播放走子、吃子或将军的声音
    private void play(int move) {
        int side = position.sideToMove;
        // Read before make, because make overwrites the target square.
        boolean capture = position.squares[move & 255] != 0;
        position.make(move);
        fen = position.toFen();
        // After make, sideToMove is the opponent, so the check test asks whether the mover gave
        // check. The id is 6 for a check, 4 for a capture and 2 for a plain move, plus 1 when
        // black moved.
        activity().playSound((position.inCheck(position.sideToMove) ? 6 : capture ? 4 : 2) + side, 0);
        invalidate();
    }

    public void makeMove(int move) {
        if (move == 0 || !position.isLegal(move)) {
            activity().playSound(1, 0); // 着法不合法
            return;
        }
        // Saved before the player's move, so undo returns past both this move and the computer's
        // reply.
        lastFen = fen;
        play(move);
        // The reply is searched synchronously, and a finished game gets none.
        if (!getResult()) computerMove();
    }

    public void computerMove() {
        // Search depth is level+2, so 2, 3 or 4 plies.
        int move = position.bestMove(level + 2);
        if (move == 0) return;
        // When the side to move is the bottom side, this is a hint move for the player, so undo
        // goes back to before the hint.
        if (position.sideToMove == bottomSide()) lastFen = fen; // 电脑替玩家走（支招）
        // Computed before play, because notation reads the moving piece from its start square.
        String text = MoveParser.notation(move, position);
        play(move);
        activity().fenInput.setText(text);
        activity().speechEngine.speak(text);
        getResult();
    }

    // 走方无着可走即负，局终
    public boolean getResult() {
        // An empty set of legal moves means the side to move has lost; true is returned on every
        // call once that holds.
        if (position.legalMoves().length > 0) return false;
        if (!gameOver) {
            gameOver = true;
            // Sound 10 when the bottom side is the one stuck, 8 otherwise; the gameOver flag keeps
            // it from repeating.
            activity().playSound(position.sideToMove == bottomSide() ? 10 : 8, 0);
        }
        return true;
    }

    /**
     * One grid step is the smaller of a tenth of the short screen side and an eleventh of the view
     * height; e.g. shortSide 1080 and height 1600 give min(108, 145.4) = 108.
     */
    private float cell() {
        return Math.min(shortSide / 10, getHeight() / 11f);
    }

    /**
     * Centres the line grid, which is 8 cells wide and 9 cells tall, inside the view.
     */
    private float left() {
        return (getWidth() - 8 * cell()) / 2;
    }

    private float top() {
        return (getHeight() - 9 * cell()) / 2;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (displayMode == 0) return;
        float cell = cell(), x0 = left(), y0 = top();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(BOARD_COLORS[boardStyle]);
        // The board rectangle reaches half a cell past the outer lines on every side.
        canvas.drawRect(x0 - cell / 2, y0 - cell / 2, x0 + 8.5f * cell, y0 + 9.5f * cell, paint);
        paint.setColor(Color.DKGRAY);
        paint.setStrokeWidth(2);
        for (int r = 0; r < 10; r++) canvas.drawLine(x0, y0 + r * cell, x0 + 8 * cell, y0 + r * cell, paint);
        for (int c = 0; c < 9; c++) {
            boolean edge = c == 0 || c == 8;
            // Inner vertical lines stop at row 4 and resume at row 5, which leaves the river
            // blank; the edge columns run the full height.
            canvas.drawLine(x0 + c * cell, y0, x0 + c * cell, y0 + (edge ? 9 : 4) * cell, paint);
            if (!edge) canvas.drawLine(x0 + c * cell, y0 + 5 * cell, x0 + c * cell, y0 + 9 * cell, paint);
        }
        for (int r : new int[]{0, 7}) { // 九宫斜线
            canvas.drawLine(x0 + 3 * cell, y0 + r * cell, x0 + 5 * cell, y0 + (r + 2) * cell, paint);
            canvas.drawLine(x0 + 5 * cell, y0 + r * cell, x0 + 3 * cell, y0 + (r + 2) * cell, paint);
        }
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(cell * 0.6f);
        canvas.drawText(flipped ? "汉界          楚河" : "楚河          汉界", x0 + 4 * cell, y0 + 4.7f * cell, paint);
        // Mode 0 has already returned and mode 1 stops here, so only mode 2 draws pieces.
        if (displayMode < 2) return;
        for (int sq = 0; sq < 90; sq++) {
            int piece = position.squares[sq];
            if (piece == 0) continue;
            // Flipping turns the board 180 degrees, e.g. square 0 is drawn at row 9, column 8.
            int r = flipped ? 9 - sq / 9 : sq / 9, c = flipped ? 8 - sq % 9 : sq % 9;
            float x = x0 + c * cell, y = y0 + r * cell;
            // Bit 3 of the piece code is the side; 0 is red.
            int color = piece >> 3 == 0 ? 0xFFC62828 : 0xFF212121;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(PIECE_COLORS[pieceStyle]);
            canvas.drawCircle(x, y, cell * 0.45f, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(sq == selected ? Color.BLUE : color);
            paint.setStrokeWidth(sq == selected ? 5 : 2);
            canvas.drawCircle(x, y, cell * 0.42f, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(color);
            canvas.drawText(String.valueOf((piece >> 3 == 0 ? RED_NAMES : BLACK_NAMES).charAt(piece & 7)),
                    x, y + cell * 0.2f, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_DOWN) return true;
        // Rounds the touch to the nearest intersection; touches more than half a cell off the grid
        // fail onBoard and are ignored.
        int c = Math.round((event.getX() - left()) / cell()), r = Math.round((event.getY() - top()) / cell());
        if (!Position.onBoard(r, c)) return true;
        // The inverse of the mapping in onDraw, so a tap on a flipped board hits the rotated
        // square.
        int sq = flipped ? (9 - r) * 9 + 8 - c : r * 9 + c, piece = position.squares[sq];
        if (editMode) { // 摆棋：任意移动棋子，不按规则
            if (selected < 0) {
                if (piece != 0) selected = sq;
            } else {
                if (sq != selected) {
                    // Saved before the edit so the set-up undo can restore it; tapping the
                    // selected square again only deselects.
                    lastFen = position.toFen();
                    position.squares[sq] = position.squares[selected];
                    position.squares[selected] = 0;
                }
                selected = -1;
            }
        } else if (piece != 0 && piece >> 3 == position.sideToMove) {
            selected = sq;
        } else if (selected >= 0) {
            // Encoded as from*256+to; makeMove rejects it with a sound if it is not legal.
            int move = selected << 8 | sq;
            selected = -1;
            makeMove(move);
        }
        invalidate();
        return true;
    }
}
