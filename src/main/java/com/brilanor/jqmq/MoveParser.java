/*
 * Converts between move codes and Chinese move text. notation builds the text for a move in the
 * current position, and parse normalises typed or spoken input. toMove finds the legal move whose
 * normalised notation equals the normalised input, so both sides are compared in the same form.
 */
package com.brilanor.jqmq;

/**
 * 中文记谱着法：棋子、列号、进退平、步数或到达的列，如 炮二平五、马８进７、前车退一
 * 红方列号用一..九，黑方用全角或半角数字，都从本方右手数起
 */
public class MoveParser {
    static final String RED_DIGITS = "一二三四五六七八九";
    static final String BLACK_DIGITS = "１２３４５６７８９";

    // 统一写法：去掉空白，黑方棋子名按红方，列号与步数统一为全角数字
    public static String parse(String text) {
        StringBuilder sb = new StringBuilder();
        for (char ch : text.toCharArray()) {
            int i = GameView.BLACK_NAMES.indexOf(ch);
            // Index 0 is a space, so only real piece names are mapped; a black name becomes the
            // red name at the same index.
            if (i > 0) ch = GameView.RED_NAMES.charAt(i);
            // Red numerals and ASCII digits both become the full-width digit of the same value,
            // e.g. "马8进7" becomes "马８进７" and "炮二平五" becomes "炮２平５".
            if ((i = RED_DIGITS.indexOf(ch)) >= 0 || (i = "123456789".indexOf(ch)) >= 0)
                ch = BLACK_DIGITS.charAt(i);
            if (!Character.isWhitespace(ch)) sb.append(ch);
        }
        return sb.toString();
    }

    // 在走方的合法着法中找出记谱相同的一步，找不到返回0
    public static int toMove(String parsed, Position position) {
        for (int move : position.legalMoves()) {
            // The first legal move whose text matches wins; 0 means none matched.
            if (parse(notation(move, position)).equals(parsed)) return move;
        }
        return 0;
    }

    // 着法的中文记谱，须在走子之前调用
    public static String notation(int move, Position position) {
        int from = move >> 8, to = move & 255;
        int piece = position.squares[from], type = piece & 7, side = piece >> 3;
        String digits = side == 0 ? RED_DIGITS : BLACK_DIGITS;
        int fromRow = from / 9, fromCol = from % 9, toCol = to % 9;
        // Files count from each side's right: for red, column 8 is file 1; for black, column 0 is
        // file 1.
        int file = side == 0 ? 9 - fromCol : fromCol + 1, toFile = side == 0 ? 9 - toCol : toCol + 1;
        // Red moves toward row 0, so its forward steps are fromRow minus the target row.
        int forward = side == 0 ? fromRow - to / 9 : to / 9 - fromRow; // 向前的步数
        char name = (side == 0 ? GameView.RED_NAMES : GameView.BLACK_NAMES).charAt(type);
        // 同一列有同种棋子时用前、中、后
        int count = 0, ahead = 0;
        for (int r = 0; r < 10; r++) {
            if (position.squares[r * 9 + fromCol] != piece) continue;
            count++;
            // For red, a smaller row is further forward; for black, a larger row is.
            if (side == 0 ? r < fromRow : r > fromRow) ahead++;
        }
        // With two or more of the same piece on the file, the file number is dropped: the front
        // piece has none ahead, the rear one has all the others ahead, and any other piece is the
        // middle one.
        String head = count < 2 ? "" + name + digits.charAt(file - 1)
                : (ahead == 0 ? "前" : ahead == count - 1 ? "后" : "中") + name;
        // Example: a red cannon moving from 70 to 67 goes from column 7 (file 2) to column 4 (file
        // 5) on the same row, giving "炮二平五".
        if (forward == 0) return head + "平" + digits.charAt(toFile - 1);
        boolean straight = type == Position.ROOK || type == Position.CANNON || type == Position.PAWN || type == Position.KING;
        // Straight movers give the number of steps; knight, bishop and advisor give the target
        // file.
        return head + (forward > 0 ? "进" : "退") + digits.charAt(straight ? Math.abs(forward) - 1 : toFile - 1);
    }
}
