/*
 * Plain JUnit checks, with no Android runtime, of Position's FEN reading and writing, move
 * legality, check handling and search, and of MoveParser's reading of Chinese move notation.
 * Positions are built from FEN by at(). Moves are packed by move() into the int form that Position
 * and MoveParser return, so expected and actual moves compare as ints. A result of 0 from parsed()
 * stands for text that yields no move.
 */
package com.brilanor.jqmq;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules, notation and search that the jobs rest on. */
public class RulesTest {
    /**
     * Rows run 0 to 9 from black's side in these FEN strings, and the trailing w or b names the
     * side to move.
     */
    static Position at(String fen) {
        Position position = new Position();
        position.fromFen(fen);
        return position;
    }

    /**
     * Squares are numbered row * 9 + column, 0 to 89; the from square sits above bit 8 and the to
     * square in the low byte, e.g. move(7, 1, 0, 1) = 64 << 8 | 1 = 16385.
     */
    static int move(int fromRow, int fromCol, int toRow, int toCol) {
        return (fromRow * 9 + fromCol) << 8 | (toRow * 9 + toCol);
    }

    /**
     * Returns 0 both when the text can't be parsed and when the move it names isn't legal here.
     */
    static int parsed(String text, Position position) {
        return MoveParser.toMove(MoveParser.parse(text), position);
    }

    @Test
    public void fenBothWays() {
        assertEquals(GameTest.START, at(GameTest.START).toFen());
        // H is read as the horse, but writing always gives N.
        assertEquals("4k4/9/9/9/9/9/9/9/4N4/4K4 b", at("4k4/9/9/9/9/9/9/9/4H4/4K4 b").toFen());
        assertEquals(44, at(GameTest.START).legalMoves().length);
    }

    @Test
    public void eachPieceMovesAndIsBlockedByTheRules() {
        Position p = at("3k5/9/9/9/P8/2B6/9/9/1P7/1N1AK4 w");
        // Red's horse at 9,1 would pass over 8,1, where its own soldier stands.
        assertFalse(p.isLegal(move(9, 1, 7, 2))); // horse blocked at its leg
        assertTrue(p.isLegal(move(9, 1, 8, 3)));
        // The elephant at 5,2 may not cross to row 4 or beyond.
        assertFalse(p.isLegal(move(5, 2, 3, 0))); // elephant stays on its side of the river
        assertTrue(p.isLegal(move(5, 2, 7, 4)));
        assertFalse(p.isLegal(move(9, 3, 8, 2))); // advisor keeps to the palace
        assertTrue(p.isLegal(move(9, 3, 8, 4)));
        assertTrue(p.isLegal(move(4, 0, 4, 1))); // a soldier over the river goes sideways
        assertFalse(p.isLegal(move(4, 0, 5, 0))); // but never back
        // The soldier at 8,1 has not crossed the river, so only forward is allowed.
        assertFalse(p.isLegal(move(8, 1, 8, 2))); // not before the river
        Position eye = at("3k5/9/9/9/9/9/9/9/3P5/2B1K4 w");
        // The soldier at 8,3 sits on the midpoint between 9,2 and 7,4.
        assertFalse(eye.isLegal(move(9, 2, 7, 4))); // elephant blocked at its eye
        assertTrue(eye.isLegal(move(9, 2, 7, 0)));

        Position start = at(GameTest.START);
        // Column 1 holds exactly one piece between 7,1 and 0,1, which serves as the screen for the
        // capture.
        assertTrue(start.isLegal(move(7, 1, 0, 1))); // cannon captures over one screen
        assertFalse(start.isLegal(move(7, 1, 2, 1))); // not without one
        assertFalse(start.isLegal(move(7, 1, 1, 1))); // nor moves past it
        assertFalse(start.isLegal(move(9, 4, 8, 3))); // general goes straight only
        assertFalse(at("4k4/9/9/9/9/9/9/3K5/9/9 w").isLegal(move(7, 3, 6, 3))); // and keeps to the palace
    }

    @Test
    public void generalsMayNotFaceOnAnOpenFile() {
        // Black's general is at 0,4, and moving to 9,4 would leave no piece between them on file
        // 4.
        assertFalse(at("4k4/9/9/9/9/9/9/9/9/3K5 w").isLegal(move(9, 3, 9, 4)));
        Position between = at("4k4/9/9/9/4R4/9/9/9/9/4K4 w");
        // The rook is the only piece on file 4 between the generals, so it may leave the file
        // sideways but may still move along it.
        assertFalse(between.isLegal(move(4, 4, 4, 0)));
        assertTrue(between.isLegal(move(4, 4, 3, 4)));
    }

    @Test
    public void inCheckOnlyMovesThatMeetItAreLegal() {
        // Black's rook at 5,4 checks red's general at 9,4.
        Position p = at("3k5/9/9/9/9/4r4/9/R8/9/4K4 w");
        assertTrue(p.inCheck(0));
        // The order counts as well as the set: 8,4 stays on the rook's file, and 9,3 would face
        // black's general at 0,3, so only the block and 9,5 remain.
        assertArrayEquals(new int[]{move(7, 0, 7, 4), move(9, 4, 9, 5)}, p.legalMoves());
    }

    @Test
    public void searchFindsTheMateInOne() {
        Position p = at(GameTest.MATE_IN_ONE);
        p.make(p.bestMove(3));
        // No legal reply after the searched move, which this test accepts as the mate being found.
        assertEquals(0, p.legalMoves().length);
    }

    @Test
    public void notationReadsBothColours() {
        Position red = at(GameTest.START);
        // Red files count from red's right, so file n is column 9 - n: 二 is column 7 and 五 is
        // column 4.
        assertEquals(move(7, 7, 7, 4), parsed("炮二平五", red));
        assertEquals(move(9, 7, 7, 6), parsed("马二进三", red)); // 马, 相, 仕 name the target file
        assertEquals(move(9, 6, 7, 4), parsed("相三进五", red));
        assertEquals(move(9, 5, 8, 4), parsed("仕四进五", red));
        // This parses, but the target square holds red's own piece, so the move isn't legal.
        assertEquals(0, parsed("车一进三", red)); // onto its own soldier
        assertEquals(0, parsed("你好", red));

        Position black = at("rnbakabnr/9/1c5c1/p1p1p1p1p/9/9/P1P1P1P1P/1C2C4/9/RNBAKABNR b");
        // File n is column n - 1 for black, so ８ is column 7 and ５ is column 4.
        assertEquals(move(2, 7, 2, 4), parsed("炮８平５", black)); // black files from black's right
        // Full-width and ASCII digits read alike.
        assertEquals(move(2, 7, 2, 4), parsed("炮8平5", black));
        assertEquals(move(0, 2, 2, 4), parsed("象３进５", black));
        // For black, 退 lowers the row number, so 5 becomes 3.
        assertEquals(move(5, 0, 3, 0), parsed("车1退2", at("3k5/9/9/9/9/r8/9/9/9/4K4 b")));

        Position twoRooks = at("3k5/9/9/9/9/9/R8/9/R8/4K4 w");
        // 前 is the rook nearer the enemy, at row 6; 后 is the one at row 8.
        assertEquals(move(6, 0, 5, 0), parsed("前车进一", twoRooks));
        assertEquals(move(6, 0, 7, 0), parsed("前车退一", twoRooks));
        assertEquals(move(8, 0, 8, 7), parsed("后车平二", twoRooks));
        // Two rooks share file 九, so the bare piece name is ambiguous and gives no move.
        assertEquals(0, parsed("车九进一", twoRooks));
    }
}
