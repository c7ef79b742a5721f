/*
 * Drives Game directly, with no view, through taps that select, deselect, replace and match, and
 * through the combo window, the selection timeout and the overall clock. It also covers the star
 * rating, the hint and shuffle limits, the free rearrangement of a stuck board, and the golden
 * mode's gold pairs and chain mission. Tests set public fields such as combo, remainingMs or
 * goldTypes by hand. They call finishMatch and tick with exact millisecond values to hit each
 * boundary.
 */
package kr.evdevel.moonlittiles;

import static org.junit.Assert.*;

import java.util.List;
import java.util.stream.Collectors;

import kr.evdevel.moonlittiles.Board.Difficulty;
import kr.evdevel.moonlittiles.Board.Tile;
import kr.evdevel.moonlittiles.Board.TileType;

import org.junit.Test;

public class GameTest {
    /**
     * Seed 31337 on EASY gives every test the same board, so pairs().get(0) and the free tiles are
     * repeatable.
     */
    static Game game() { return new Game(31337, Difficulty.EASY, false); }

    static List<Tile> free(Game g) { return g.board.open(); }

    @Test public void tapsSelectDeselectReplaceAndMatch() {
        Game g = game();
        int[] pair = g.board.pairs().get(0);
        // other is a free tile whose face differs from the first pair's, so tapping it after
        // pair[0] cannot make a match.
        Tile other = free(g).stream().filter(t -> t.type != g.board.tile(pair[0]).type).findFirst().get();
        g.tap(pair[0]);
        g.tap(pair[0]);
        assertEquals("tapped again: deselected", -1, g.selected);
        // combo is set by hand to show that replacing a selection resets it to 0.
        g.combo = 3;
        g.tap(pair[0]);
        g.tap(other.position.id);
        assertEquals("another face replaces the selection", other.position.id, g.selected);
        assertEquals(0, g.combo);
        g.tap(pair[0]);
        g.tap(pair[1]);
        assertTrue(g.board.tile(pair[0]).removed && g.board.tile(pair[1]).removed);
        assertEquals(-1, g.selected);
        // The combo was reset by the replacement, so this match scores only the base 100.
        assertEquals(100, g.score);
    }

    @Test public void comboHoldsWithinTheMatchWindowAndBreaksPastIt() {
        Game g = game();
        // The match window in ms. A tick(window) between two matches keeps the combo and the
        // second match scores 120. A tick(window + 1) breaks it, so the third match restarts at
        // combo 1 while maxCombo keeps 2.
        int window = Difficulty.EASY.matchSeconds * 1000;
        g.finishMatch(g.board.pairs().get(0)[0], g.board.pairs().get(0)[1]);
        g.tick(window);
        // pairs() is read again after each match, because the removed tiles change which pair
        // comes first.
        g.finishMatch(g.board.pairs().get(0)[0], g.board.pairs().get(0)[1]);
        assertEquals(2, g.combo);
        assertEquals(100 + 120, g.score);
        g.tick(window + 1);
        g.finishMatch(g.board.pairs().get(0)[0], g.board.pairs().get(0)[1]);
        assertEquals(1, g.combo);
        assertEquals(2, g.maxCombo);
    }

    @Test public void anUnmatchedSelectionTimesOutAndTheClockLoses() {
        Game g = game();
        g.combo = 4;
        g.tap(g.board.pairs().get(0)[0]);
        // Exactly matchSeconds of waiting drops the selection and the combo. The later tick covers
        // the whole time limit, and remainingMs is expected to stop at 0.
        g.tick(Difficulty.EASY.matchSeconds * 1000L);
        assertEquals(-1, g.selected);
        assertEquals(0, g.combo);
        g.tick(Difficulty.EASY.seconds * 1000L);
        assertTrue(g.lost);
        assertEquals(0, g.remainingMs);
        // Once the game is lost, taps no longer select.
        g.tap(g.board.pairs().get(0)[0]);
        assertEquals(-1, g.selected);
    }

    @Test public void starsCountTheWinTheTargetAndNoHints() {
        Game g = game();
        // An unfinished game has no stars.
        assertEquals(0, g.stars());
        g.won = true;
        // Remaining time is set so that exactly targetMs has elapsed, which gives 3 stars. One
        // more elapsed ms gives 2, and a used hint then drops the rating to 1.
        g.remainingMs = Difficulty.EASY.seconds * 1000L - g.targetMs();
        assertEquals(3, g.stars());
        g.remainingMs--;
        assertEquals(2, g.stars());
        g.hintsUsed = 1;
        assertEquals(1, g.stars());
    }

    @Test public void hintsAndShufflesStopAtTheirLimits() {
        Game g = new Game(5, Difficulty.MASTER, false);
        // MASTER hands out its hint allowance as non-null pairs. The next call returns null and
        // hintsUsed stops at the limit.
        for (int i = 0; i < Difficulty.MASTER.hints; i++) assertNotNull(g.hint());
        assertNull(g.hint());
        assertEquals(Difficulty.MASTER.hints, g.hintsUsed);
        // The first paid shuffle succeeds and the second is refused, so one is allowed here.
        // shuffle(false) goes ahead anyway and still counts as a rearrangement. A paused game
        // refuses even with a shuffle restored.
        assertTrue(g.shuffle(true));
        assertFalse(g.shuffle(true));
        assertTrue("a free rearrangement ignores the count", g.shuffle(false));
        assertEquals(2, g.rearrangements);
        g.paused = true;
        g.shuffles = 1;
        assertFalse(g.shuffle(true));
    }

    /** Gives the board faces so that once pair a, b is gone no free pair is left. */
    static int[] stuck(Game g) {
        // Removing a and b first shows which tiles become free once they are gone; their flags are
        // put back afterwards.
        int[] pair = g.board.pairs().get(0);
        Tile a = g.board.tile(pair[0]), b = g.board.tile(pair[1]);
        a.removed = b.removed = true;
        List<Tile> open = free(g), closed = g.board.tiles.stream()
                .filter(t -> !t.removed && !open.contains(t)).collect(Collectors.toList());
        a.removed = b.removed = false;
        int face = 0;
        // a and b share the first face. Each newly free tile then shares a face with one tile
        // taken from the front of closed. The rest of closed get faces two by two, with the index
        // wrapped modulo 34. This needs closed to hold at least as many tiles as open, with an
        // even number left over.
        a.type = b.type = TileType.values()[face++];
        for (Tile t : open) { t.type = TileType.values()[face]; closed.remove(0).type = TileType.values()[face++]; }
        for (int i = 0; i < closed.size(); i += 2) closed.get(i).type = closed.get(i + 1).type = TileType.values()[face++ % 34];
        return pair;
    }

    @Test public void aBoardWithNoPairLeftIsRearrangedForFree() {
        Game g = game();
        int[] pair = stuck(g);
        // Matching the pair leaves no free pair, so Game rearranges on its own. The result is one
        // rearrangement with no shuffle spent, and pairs are available again.
        g.tap(pair[0]);
        g.tap(pair[1]);
        assertEquals(1, g.rearrangements);
        assertEquals(Difficulty.EASY.shuffles, g.shuffles);
        assertFalse(g.board.pairs().isEmpty());
    }

    @Test public void goldenGoldPairsScoreAndTheChainCompletesInOrder() {
        Game g = Game.golden(77, Difficulty.HARD, false);
        assertNotEquals(g.goldTypes[0], g.goldTypes[1]);
        assertEquals(3, g.missionFamilies.length);
        // The random mission and gold faces are replaced, and faces are set by index: tiles 0–1
        // EAST, 2–3 MAN_1, 4–5 DOT_1, and the rest BAMBOO_1.
        g.missionFamilies = new int[]{0, 1, 2};
        g.goldTypes = new int[]{TileType.EAST.ordinal(), TileType.WEST.ordinal()};
        TileType[] faces = {TileType.EAST, TileType.MAN_1, TileType.DOT_1, TileType.BAMBOO_1};
        for (int i = 0; i < g.board.tiles.size(); i++) g.board.tile(i).type = faces[Math.min(i / 2, 3)];
        g.finishMatch(0, 1);
        assertEquals(1, g.goldPairs);
        // Matching the EAST pair at HARD scores the base 100 and the gold 300, each multiplied by
        // 3.
        assertEquals(100 * 3 + 300 * 3, g.score);
        int before = g.score;
        g.finishMatch(2, 3);
        g.finishMatch(4, 5);
        g.finishMatch(6, 7);
        // Three matches in a row follow the three families in order and complete the chain, adding
        // at least 600 × 3.
        assertEquals(3, g.missionStep);
        assertEquals("연쇄 미션 완료!", g.missionText());
        assertTrue(g.score - before >= 600 * 3);
        assertFalse(g.missionFailed);
    }

    @Test public void theChainFailsOnceItsPairsRunOut() {
        Game g = Game.golden(77, Difficulty.HARD, false);
        // Families {1, 0, 0} call for one DOT pair and then two MAN pairs. Only tiles 0 and 1 are
        // MAN, so after the DOT match at step 1 the chain is marked failed. Matching the MAN pair
        // afterwards must not advance it.
        g.missionFamilies = new int[]{1, 0, 0};
        g.goldTypes = new int[]{TileType.WHITE.ordinal(), TileType.RED.ordinal()};
        for (Tile t : g.board.tiles) t.type = TileType.BAMBOO_1;
        g.board.tile(0).type = g.board.tile(1).type = TileType.MAN_1;
        g.board.tile(2).type = g.board.tile(3).type = TileType.DOT_1;
        g.finishMatch(2, 3);
        assertEquals(1, g.missionStep);
        assertTrue(g.missionFailed);
        assertEquals("연쇄 미션 종료 · 목표 패 소진", g.missionText());
        g.finishMatch(0, 1);
        assertEquals("a failed chain moves no further", 1, g.missionStep);
    }
}
