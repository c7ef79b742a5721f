/*
 * Exercises the static rules of Board and the boards it generates: when a tile is free, how a seed
 * carries its difficulty, which layouts validateGeometry refuses and with which message, and that
 * generated and reshuffled boards hold every face an even number of times. Small helpers build
 * tile lists by hand, with ids following list order, and count faces. clearable searches for a
 * full clearing order by marking tiles removed and restoring them, so each board is left as it was
 * found.
 */
package kr.evdevel.moonlittiles;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kr.evdevel.moonlittiles.Board.Difficulty;
import kr.evdevel.moonlittiles.Board.Position;
import kr.evdevel.moonlittiles.Board.Tile;
import kr.evdevel.moonlittiles.Board.TileType;

import org.junit.Test;

public class BoardTest {
    /**
     * Each int[] is x, y and layer, passed to Position after the id. Ids run 0, 1, 2… in argument
     * order and every tile gets the same face, so only geometry decides the results.
     */
    static List<Tile> tiles(int[]... positions) {
        List<Tile> tiles = new ArrayList<>();
        for (int[] p : positions) tiles.add(new Tile(new Position(tiles.size(), p[0], p[1], p[2]), TileType.MAN_1));
        return tiles;
    }

    @Test public void aTileIsFreeWithNothingAboveAndOneSideOpen() {
        // Three tiles sit on layer 0 two units apart, and one tile on layer 1 at x = 1 overlaps
        // tile 0. Tile 0 is free only after tile 3 is gone, tile 1 has neighbours at x = 0 and x =
        // 4, and tile 2 has nothing to its right.
        List<Tile> row = tiles(new int[]{0, 0, 0}, new int[]{2, 0, 0}, new int[]{4, 0, 0}, new int[]{1, 0, 1});
        assertFalse("covered", Board.free(row, row.get(0)));
        assertFalse("both sides blocked", Board.free(row, row.get(1)));
        assertTrue("right side open", Board.free(row, row.get(2)));
        row.get(3).removed = true;
        assertTrue("left side open once uncovered", Board.free(row, row.get(0)));
        assertFalse("a removed tile", Board.free(row, row.get(3)));
    }

    @Test public void theSeedCarriesDifficultyAndTutorialBits() {
        // Base 1000 with HARD and the flag set must give exactly 1005. The loop checks that
        // seedDifficulty reads each difficulty back, even from a negative base.
        assertEquals(1005, Board.canonicalSeed(1000, Difficulty.HARD, true));
        for (Difficulty d : Difficulty.values())
            assertEquals(d, Board.seedDifficulty(Board.canonicalSeed(-987654321L, d, false)));
    }

    @Test public void validateGeometryRefusesBadLayouts() {
        // Each layout breaks one rule. In order: empty; three tiles, an odd count; four tiles,
        // three on layer 0 and one on layer 1; two tiles sharing id 0; two overlapping tiles on
        // layer 0; a layer-1 tile at x = 4 with nothing under it. The messages in reasons must
        // match in the same order.
        List<List<Position>> bad = Arrays.asList(
                List.of(),
                List.of(new Position(0, 0, 0, 0), new Position(1, 2, 0, 0), new Position(2, 4, 0, 0)),
                List.of(new Position(0, 0, 0, 0), new Position(1, 2, 0, 0), new Position(2, 4, 0, 0), new Position(3, 1, 0, 1)),
                List.of(new Position(0, 0, 0, 0), new Position(0, 2, 0, 0)),
                List.of(new Position(0, 0, 0, 0), new Position(1, 1, 1, 0)),
                List.of(new Position(0, 0, 0, 0), new Position(1, 2, 0, 0), new Position(2, 0, 0, 1), new Position(3, 4, 0, 1)));
        String[] reasons = {"Even nonempty layout required", "Even nonempty layout required", "Even layer required",
                "Duplicate ID/layer", "Overlapping peers", "Unsupported upper tile"};
        for (int i = 0; i < bad.size(); i++) {
            try { Board.validateGeometry(bad.get(i)); fail(reasons[i]); }
            catch (IllegalArgumentException refused) { assertEquals(reasons[i], refused.getMessage()); }
        }
    }

    @Test public void everyLayoutOfEveryDifficultyIsValidAndDealsPairs() {
        for (Difficulty d : Difficulty.values())
            for (int type = 0; type < Board.LAYOUTS.length; type++)
                for (boolean compact : new boolean[]{false, true})
                    for (boolean legacy : new boolean[]{false, true})
                        Board.validateGeometry(Board.layout(d, type, compact, legacy));
        // Difficulty cycles through the first four values, and every third seed sets the boolean.
        // odd returns all zeros only when each face is left an even number of times.
        for (long seed = 0; seed < 40; seed++) {
            Board board = Board.generate(seed * 7919, Difficulty.values()[(int) seed % 4], seed % 3 == 0);
            assertFalse(board.pairs().isEmpty());
            assertArrayEquals(new int[TileType.values().length], odd(board));
        }
    }

    static int[] odd(Board board) {
        int[] counts = new int[TileType.values().length];
        // XOR toggles one bit per tile, so each entry ends as the parity of that face's count.
        for (Tile t : board.tiles) if (!t.removed) counts[t.type.ordinal()] ^= 1;
        return counts;
    }

    static int[] counts(Board board) {
        int[] counts = new int[TileType.values().length];
        for (Tile t : board.tiles) if (!t.removed) counts[t.type.ordinal()]++;
        return counts;
    }

    @Test public void reshuffleKeepsTheFacesAndRefusesAnOddCount() {
        Board board = Board.generate(424242, Difficulty.HARD, false);
        int[] pair = board.pairs().get(0);
        board.tile(pair[0]).removed = board.tile(pair[1]).removed = true;
        // The first pair is removed by hand so reshuffle works on a partly cleared board. The face
        // counts and the remaining count taken here must survive the reshuffle unchanged.
        int[] before = counts(board);
        int remaining = board.remaining();
        board.reshuffle(99);
        assertArrayEquals(before, counts(board));
        assertEquals(remaining, board.remaining());
        assertFalse(board.pairs().isEmpty());
        Tile one = board.tiles.stream().filter(t -> !t.removed).findFirst().get();
        // Switching one live tile between WHITE and RED makes two face counts odd, which reshuffle
        // must refuse with an IllegalStateException.
        one.type = one.type == TileType.WHITE ? TileType.RED : TileType.WHITE;
        try { board.reshuffle(100); fail(); } catch (IllegalStateException refused) { assertEquals("Odd type count", refused.getMessage()); }
    }

    // Depth-first over every matching free pair; states that failed once are not tried again.
    static boolean clearable(Board board, Set<BitSet> dead) {
        if (board.remaining() == 0) return true;
        // The set of removed ids is the memo key, so a position reached through different orders
        // is searched only once.
        BitSet state = new BitSet();
        for (Tile t : board.tiles) if (t.removed) state.set(t.position.id);
        if (dead.contains(state)) return false;
        for (int[] pair : board.pairs()) {
            board.tile(pair[0]).removed = board.tile(pair[1]).removed = true;
            boolean cleared = clearable(board, dead);
            // Both flags are restored before returning, which keeps the board unchanged for the
            // caller and for the next pair tried.
            board.tile(pair[0]).removed = board.tile(pair[1]).removed = false;
            if (cleared) return true;
        }
        dead.add(state);
        return false;
    }

    @Test public void reshuffleLeavesABoardThatCanBeCleared() {
        // Thirty EASY boards, alternately with the boolean set and each reshuffled with its own
        // seed, must all admit a full clearing.
        for (long seed = 0; seed < 30; seed++) {
            Board board = Board.generate(seed * 104729, Difficulty.EASY, seed % 2 == 0);
            board.reshuffle(seed);
            assertTrue("seed " + seed, clearable(board, new HashSet<>()));
        }
    }
}
