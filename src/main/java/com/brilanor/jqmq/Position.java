/*
 * Holds a board and the side to move, reads and writes FEN, generates moves and searches for the
 * computer's move. Each square holds 0 or a piece code whose low three bits are the type and whose
 * bit 3 is the side, so red pieces are 1..7 and black pieces 9..15. Move generation is
 * pseudo-legal. legalMoves and search filter it by making each move, testing the mover's king with
 * inCheck, then undoing the move, so make and unmake must stay exact inverses. search is a negamax
 * alpha-beta search and keeps its root choice in bestMove.
 */
package com.brilanor.jqmq;

/**
 * 象棋局面与电脑搜索
 * 棋盘10行9列，第0行为黑方底线；着法编码为 起点*256+终点，0表示无着法
 */
public class Position {
    // 棋子类型，红方为1..7，黑方加8
    public static final int KING = 1, ADVISOR = 2, BISHOP = 3, KNIGHT = 4, ROOK = 5, CANNON = 6, PAWN = 7;
    /**
     * The index equals the piece code, so index 0 is empty and index 8 is unused.
     */
    static final String FEN_PIECES = " KABNRCP kabnrcp";
    /**
     * Indexed by type; kings add nothing to material.
     */
    static final int[] VALUE = {0, 0, 200, 200, 400, 900, 450, 100};
    /**
     * Far above any material total evaluate can reach, so mate scores always dominate.
     */
    static final int MATE = 100000;
    static final int[][] STRAIGHT = {{-1, 0}, {1, 0}, {0, -1}, {0, 1}};
    static final int[][] DIAGONAL = {{-1, -1}, {-1, 1}, {1, -1}, {1, 1}};
    static final int[][] KNIGHT_STEPS = {{-2, -1}, {-2, 1}, {2, -1}, {2, 1}, {-1, -2}, {1, -2}, {-1, 2}, {1, 2}};

    public int[] squares = new int[90];
    public int sideToMove; // 0 红方走，1 黑方走
    private int bestMove;

    public void fromFen(String fen) {
        // A fresh array, so any square not named in the FEN is empty.
        squares = new int[90];
        int sq = 0;
        String[] parts = fen.trim().split(" ");
        for (char ch : parts[0].toCharArray()) {
            if (ch >= '1' && ch <= '9') {
                sq += ch - '0';
            } else if (ch != '/') {
                // The letters h and e are also accepted, as knight and bishop.
                int piece = FEN_PIECES.indexOf(ch == 'h' ? 'n' : ch == 'e' ? 'b' : ch == 'H' ? 'N' : ch == 'E' ? 'B' : ch);
                // An unknown character still takes up a square, and pieces past square 89 are
                // dropped.
                if (piece > 0 && sq < 90) squares[sq] = piece;
                sq++;
            }
        }
        // Any second field other than "b" means red to move, and later fields are ignored.
        sideToMove = parts.length > 1 && parts[1].equals("b") ? 1 : 0;
    }

    public String toFen() {
        StringBuilder sb = new StringBuilder();
        for (int r = 0; r < 10; r++) {
            int empty = 0;
            for (int c = 0; c < 9; c++) {
                int piece = squares[r * 9 + c];
                if (piece == 0) {
                    empty++;
                    continue;
                }
                if (empty > 0) sb.append(empty);
                empty = 0;
                sb.append(FEN_PIECES.charAt(piece));
            }
            if (empty > 0) sb.append(empty);
            if (r < 9) sb.append('/');
        }
        // Only the board and the side are written, e.g. the start position ends in "RNBAKABNR w".
        return sb.append(sideToMove == 0 ? " w" : " b").toString();
    }

    static boolean onBoard(int r, int c) {
        return r >= 0 && r < 10 && c >= 0 && c < 9;
    }

    static boolean inPalace(int r, int c, int side) {
        // The palace is columns 3..5, in rows 7..9 for red and rows 0..2 for black.
        return c >= 3 && c <= 5 && (side == 0 ? r >= 7 && r <= 9 : r >= 0 && r <= 2);
    }

    // 落点为空或对方棋子时加入着法
    private int add(int[] moves, int n, int from, int r, int c, int side) {
        int piece = squares[r * 9 + c];
        // The target must be empty or hold an enemy piece; own pieces block.
        if (piece == 0 || piece >> 3 != side) moves[n++] = from << 8 | (r * 9 + c);
        return n;
    }

    // 生成走方的全部着法（不检查是否送将）
    int generate(int[] moves) {
        int n = 0, side = sideToMove;
        for (int from = 0; from < 90; from++) {
            int piece = squares[from];
            if (piece == 0 || piece >> 3 != side) continue;
            int r = from / 9, c = from % 9;
            switch (piece & 7) {
                case KING:
                    for (int[] d : STRAIGHT)
                        if (inPalace(r + d[0], c + d[1], side)) n = add(moves, n, from, r + d[0], c + d[1], side);
                    break;
                case ADVISOR:
                    for (int[] d : DIAGONAL)
                        if (inPalace(r + d[0], c + d[1], side)) n = add(moves, n, from, r + d[0], c + d[1], side);
                    break;
                case BISHOP:
                    for (int[] d : DIAGONAL) {
                        int tr = r + 2 * d[0], tc = c + 2 * d[1];
                        // A bishop stays on its own side of the river (rows 5..9 for red) and
                        // needs the midpoint square empty.
                        if (onBoard(tr, tc) && (side == 0 ? tr >= 5 : tr <= 4) && squares[(r + d[0]) * 9 + c + d[1]] == 0)
                            n = add(moves, n, from, tr, tc, side);
                    }
                    break;
                case KNIGHT:
                    for (int[] d : KNIGHT_STEPS) {
                        int tr = r + d[0], tc = c + d[1];
                        // The leg square is one step along the long direction; Java division
                        // truncates, so (-2,-1)/2 gives (-1,0).
                        if (onBoard(tr, tc) && squares[(r + d[0] / 2) * 9 + c + d[1] / 2] == 0)
                            n = add(moves, n, from, tr, tc, side);
                    }
                    break;
                case ROOK:
                case CANNON:
                    for (int[] d : STRAIGHT) {
                        int tr = r + d[0], tc = c + d[1];
                        boolean screen = false;
                        for (; onBoard(tr, tc); tr += d[0], tc += d[1]) {
                            int target = squares[tr * 9 + tc];
                            // Before a screen, a rook takes every empty square and the first piece
                            // it meets, while a cannon takes only empty squares and uses the first
                            // piece as its screen.
                            if (!screen) {
                                if (target == 0 || (piece & 7) == ROOK) n = add(moves, n, from, tr, tc, side);
                                if (target != 0) {
                                    if ((piece & 7) == ROOK) break;
                                    screen = true;
                                }
                            } else if (target != 0) {
                                n = add(moves, n, from, tr, tc, side);
                                break;
                            }
                        }
                    }
                    break;
                case PAWN:
                    int forward = side == 0 ? -1 : 1;
                    if (onBoard(r + forward, c)) n = add(moves, n, from, r + forward, c, side);
                    // A pawn that has crossed the river (rows 0..4 for red) may also step
                    // sideways; no backward step is generated.
                    if (side == 0 ? r <= 4 : r >= 5) { // 过河兵可横走
                        if (c > 0) n = add(moves, n, from, r, c - 1, side);
                        if (c < 8) n = add(moves, n, from, r, c + 1, side);
                    }
                    break;
                default:
                    break;
            }
        }
        return n;
    }

    // side一方的将帅是否被将军（含将帅照面）；无将帅也算
    public boolean inCheck(int side) {
        int king = 0;
        while (king < 90 && squares[king] != (side << 3 | KING)) king++;
        // Treating a missing king as check means a side without its king has no legal move, so
        // search scores it as mated.
        if (king == 90) return true;
        int r = king / 9, c = king % 9, enemy = (1 - side) << 3;
        for (int[] d : STRAIGHT) {
            int tr = r + d[0], tc = c + d[1], found = 0;
            for (; onBoard(tr, tc); tr += d[0], tc += d[1]) {
                int piece = squares[tr * 9 + tc];
                if (piece == 0) continue;
                if (found++ == 0) {
                    // The first piece on a ray gives check if it is an enemy rook, or the enemy
                    // king on the same file (the kings face each other).
                    if (piece == (enemy | ROOK) || (piece == (enemy | KING) && d[1] == 0)) return true;
                } else {
                    // The second piece gives check if it is an enemy cannon using the first piece
                    // as its screen.
                    if (piece == (enemy | CANNON)) return true;
                    break;
                }
            }
        }
        for (int[] d : KNIGHT_STEPS) {
            // Works backwards: an enemy knight one knight step away would land on the king,
            // provided its own leg square is empty.
            int kr = r - d[0], kc = c - d[1];
            if (onBoard(kr, kc) && squares[kr * 9 + kc] == (enemy | KNIGHT)
                    && squares[(kr + d[0] / 2) * 9 + kc + d[1] / 2] == 0) return true;
        }
        // An enemy pawn attacks from one row toward the enemy side, or from either neighbour on
        // the same row.
        int pawnRow = r + (side == 0 ? -1 : 1);
        return (onBoard(pawnRow, c) && squares[pawnRow * 9 + c] == (enemy | PAWN))
                || (c > 0 && squares[king - 1] == (enemy | PAWN))
                || (c < 8 && squares[king + 1] == (enemy | PAWN));
    }

    int make(int move) {
        // Returns the captured code, or 0 if nothing was captured, which unmake needs to restore
        // the target.
        int from = move >> 8, to = move & 255, captured = squares[to];
        squares[to] = squares[from];
        squares[from] = 0;
        sideToMove = 1 - sideToMove;
        return captured;
    }

    /**
     * Must get the same move and captured value, and calls must undo make calls in reverse order.
     */
    void unmake(int move, int captured) {
        squares[move >> 8] = squares[move & 255];
        squares[move & 255] = captured;
        sideToMove = 1 - sideToMove;
    }

    // 走方的全部合法着法
    public int[] legalMoves() {
        int[] moves = new int[128];
        int n = generate(moves), legal = 0;
        for (int i = 0; i < n; i++) {
            int captured = make(moves[i]);
            // After make, 1 - sideToMove is the side that just moved, so a move leaving its own
            // king attacked or facing the other king is dropped. Kept moves are packed to the
            // front in place, which works because legal never passes i.
            if (!inCheck(1 - sideToMove)) moves[legal++] = moves[i];
            unmake(moves[i], captured);
        }
        return java.util.Arrays.copyOf(moves, legal);
    }

    public boolean isLegal(int move) {
        for (int m : legalMoves()) if (m == move) return true;
        return false;
    }

    // 局面评估：子力加位置分，以走方为正
    int evaluate() {
        int score = 0;
        for (int sq = 0; sq < 90; sq++) {
            int piece = squares[sq], type = piece & 7;
            if (piece == 0) continue;
            // advance counts rows from the piece's own back row (0..9); centre is 4 on the middle
            // file and falls to 0 at the edges.
            int advance = piece >> 3 == 0 ? 9 - sq / 9 : sq / 9, centre = 4 - Math.abs(sq % 9 - 4);
            int value = VALUE[type];
            // Example: a red pawn at row 3, column 4 has advance 6 and centre 4, so it is worth
            // 100+90+40 = 230; on the last row it loses 60.
            if (type == PAWN && advance >= 5) value += 90 + 10 * centre - (advance == 9 ? 60 : 0);
            // Example: a red rook at row 9, column 0 is worth 900; at row 3, column 4 it is worth
            // 900+24+24 = 948.
            if (type == KNIGHT || type == CANNON || type == ROOK) value += 6 * centre + 4 * Math.min(advance, 6);
            score += piece >> 3 == 0 ? value : -value;
        }
        // Negated for black so the score is always from the side to move, as negamax needs.
        return sideToMove == 0 ? score : -score;
    }

    private int search(int depth, int alpha, int beta, int ply) {
        // At depth 0 or below only captures are searched. The static score serves as a floor, and
        // the node stops there when that score reaches beta or the ply passes 12.
        boolean quiet = depth <= 0;
        if (quiet) {
            int stand = evaluate();
            if (stand >= beta || ply > 12) return stand;
            alpha = Math.max(alpha, stand);
        }
        int[] moves = new int[128];
        int n = generate(moves);
        // 吃子着法优先，按被吃子价值排序
        int[] keys = new int[n];
        for (int i = 0; i < n; i++) {
            int victim = squares[moves[i] & 255];
            // The key is the victim's value, with a king capture first at 9999; non-captures get
            // 0.
            keys[i] = victim == 0 ? 0 : (victim & 7) == KING ? 9999 : VALUE[victim & 7];
        }
        // Insertion sort by descending key, moving each move together with its key.
        for (int i = 1; i < n; i++) {
            for (int j = i; j > 0 && keys[j] > keys[j - 1]; j--) {
                int t = keys[j]; keys[j] = keys[j - 1]; keys[j - 1] = t;
                t = moves[j]; moves[j] = moves[j - 1]; moves[j - 1] = t;
            }
        }
        int legal = 0;
        for (int i = 0; i < n; i++) {
            // In the capture-only phase, sorting has put every non-capture last, so the first 0
            // key ends the loop.
            if (quiet && keys[i] == 0) break;
            int captured = make(moves[i]);
            if (inCheck(1 - sideToMove)) {
                unmake(moves[i], captured);
                continue;
            }
            legal++;
            // Negamax: the child's score, seen from the opponent, is negated with a swapped
            // window.
            int score = -search(depth - 1, -beta, -alpha, ply + 1);
            unmake(moves[i], captured);
            if (score > alpha) {
                alpha = score;
                // Only the root records the move; an improvement deeper down belongs to another
                // line.
                if (ply == 0) bestMove = moves[i];
                if (alpha >= beta) break;
            }
        }
        // A full-depth node with no legal move is a loss. Adding ply ranks faster mates higher,
        // e.g. a mate at ply 1 scores 99999 at the root and one at ply 3 scores 99997.
        if (!quiet && legal == 0) return -MATE + ply; // 无着可走即负
        return alpha;
    }

    // 以alpha-beta搜索depth层，返回最佳着法，无合法着法时返回0
    public int bestMove(int depth) {
        int[] moves = legalMoves();
        // Preset to the first legal move. The root window -MATE-1..MATE+1 lets the first legal
        // move searched raise alpha, so search then overwrites it.
        bestMove = moves.length > 0 ? moves[0] : 0;
        search(depth, -MATE - 1, MATE + 1, 0);
        return bestMove;
    }
}
