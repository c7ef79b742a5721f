/*
 * Checks that Progress.daily and Progress.stage deal the same board for the same day or stage
 * index, and that a stage index out of range is refused.
 */
package kr.evdevel.moonlittiles;

import static org.junit.Assert.*;

import org.junit.Test;

public class ProgressTest {
    /**
     * Boards count as the same when the seed, the layout and the tile type at each index of a's
     * tiles all match.
     */
    static void assertSameBoard(Game a, Game b) {
        assertEquals(a.board.seed, b.board.seed);
        assertEquals(a.board.layout, b.board.layout);
        for (int i = 0; i < a.board.tiles.size(); i++) assertEquals(a.board.tile(i).type, b.board.tile(i).type);
    }

    @Test public void dailyAndStageDealTheSameBoardForTheSameDayOrIndex() {
        assertSameBoard(Progress.daily(20_000), Progress.daily(20_000));
        assertNotEquals(Progress.daily(20_000).board.seed, Progress.daily(20_001).board.seed);
        // A negative day still deals a board, and at MEDIUM difficulty.
        assertEquals(Board.Difficulty.MEDIUM, Progress.daily(-3).board.difficulty);
        assertSameBoard(Progress.stage(7), Progress.stage(7));
        assertEquals(Board.Difficulty.MASTER, Progress.stage(17).board.difficulty);
        assertEquals("journey", Progress.stage(0).mode);
    }

    @Test public void stageRefusesAnIndexOutOfRange() {
        // -1 and STAGES lie just outside each end, so valid indices run from 0 to STAGES - 1.
        for (int index : new int[]{-1, Progress.STAGES}) {
            try { Progress.stage(index); fail(); } catch (IllegalArgumentException refused) { assertEquals("Invalid stage", refused.getMessage()); }
        }
    }
}
