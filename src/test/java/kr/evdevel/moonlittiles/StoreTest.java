/*
 * Tests Store's prices and journey unlocks, buying and equipping, the garden, win rewards, quest
 * claims and restoring a saved game. Each store() call builds a new Store on the same Robolectric
 * application, so a fresh Store reads what an earlier one saved. The quest and restore tests rely
 * on this.
 */
package kr.evdevel.moonlittiles;

import static kr.evdevel.moonlittiles.Host.saved;
import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    static Store store() { return new Store(RuntimeEnvironment.getApplication()); }

    /**
     * A price of 0 and an unlockStage of 0 go together: (3,0) costs nothing and (1,2) needs no
     * stage. (1,5) and (3,3) unlock at stage 18.
     */
    @Test public void pricesAndJourneyUnlocks() {
        assertEquals(1600, Store.price(0, 2));
        assertEquals(2400, Store.price(3, 2));
        assertEquals(0, Store.price(3, 0));
        assertEquals(6, Store.unlockStage(1, 3));
        assertEquals(18, Store.unlockStage(1, 5));
        assertEquals(18, Store.unlockStage(3, 3));
        assertEquals(0, Store.unlockStage(1, 2));
    }

    @Test public void buyOrEquipRefusesJourneyItemsAndShortCoins() {
        Store s = store();
        s.coins = 5000;
        // Item (1,3) unlocks at stage 6, so it can't be bought even with 5000 coins.
        assertFalse(s.buyOrEquip(1, 3));
        // 799 coins is refused and 800 is accepted, so item (0,1) costs exactly 800.
        s.coins = 799;
        assertFalse(s.buyOrEquip(0, 1));
        s.coins = 800;
        assertTrue(s.buyOrEquip(0, 1));
        assertTrue(s.buyOrEquip(0, 0));
        assertTrue("an owned item equips for free", s.buyOrEquip(0, 1));
        assertEquals(0, s.coins);
        assertEquals(1, s.equipped[0]);
    }

    /**
     * Garden piece 0 costs 1200. Placement is clamped: x runs from .1 to .9 and y from .4 to .9,
     * so (-1, 0) lands at (.1, .4) and (2, 2) at (.9, .9).
     */
    @Test public void gardenRefusesShortCoinsAndClampsPlacement() {
        Store s = store();
        s.coins = 1199;
        assertFalse(s.buyGarden(0));
        s.placeGarden(0, .5f, .5f);
        assertFalse("an unowned piece is not placed", s.gardenPlaced[0]);
        s.coins = 1200;
        assertTrue(s.buyGarden(0));
        s.placeGarden(0, -1, 0);
        assertEquals(.1f, s.gardenX[0], 0);
        assertEquals(.4f, s.gardenY[0], 0);
        s.placeGarden(0, 2, 2);
        assertEquals(.9f, s.gardenX[0], 0);
        assertEquals(.9f, s.gardenY[0], 0);
    }

    /**
     * Only the won flag is set, so reward sees a finished win without the board being played.
     */
    static Game won(Game g) { g.won = true; return g; }

    /**
     * The daily bonus is paid once per day: rewarding the same game twice, or a fresh game for day
     * 100, pays no second bonus, and dailyWins stays 1. Stage 17 pays 60 and grants the two items
     * whose unlockStage is 18. There are five reward calls but wins ends at 4, and the coins equal
     * the sum of the four games' paidCoins, so repeating the call on one game adds nothing.
     */
    @Test public void firstClearBonusesArePaidOnce() {
        Store s = store();
        Game daily = won(Progress.daily(100));
        s.reward(daily);
        assertEquals(80, daily.dailyBonus);
        s.reward(daily);
        Game again = won(Progress.daily(100));
        s.reward(again);
        assertEquals(0, again.dailyBonus);
        assertEquals(1, s.dailyWins);
        Game stage = won(Progress.stage(17));
        s.reward(stage);
        assertEquals(60, stage.stageBonus);
        assertTrue(s.owned[1][5] && s.owned[3][3]);
        Game replay = won(Progress.stage(17));
        s.reward(replay);
        assertEquals(0, replay.stageBonus);
        assertEquals(4, s.wins);
        assertEquals(daily.paidCoins + again.paidCoins + stage.paidCoins + replay.paidCoins, s.coins);
    }

    @Test public void aQuestIsClaimedOnceAndOnlyWhenReached() {
        Store s = store();
        assertFalse(s.claim(0));
        s.wins = 1;
        assertTrue(s.claim(0));
        assertFalse(s.claim(0));
        // Fresh Stores show the 40-coin payout and the claim, so claiming is saved at once.
        assertEquals(40, store().coins);
        assertTrue(store().claimed(0));
    }

    @Test public void restoreDropsAnUnreadableOrOldSave() throws Exception {
        Store s = store();
        Game g = new Game(1000, Board.Difficulty.MEDIUM, false);
        s.persist(g, false, true);
        String json = saved().getString("game", null);
        assertNotNull(store().restore());
        org.json.JSONObject shorter = new org.json.JSONObject(json);
        shorter.getJSONArray("tiles").remove(0);
        // The three bad saves are text that isn't JSON, a layoutVersion of 1 where 3 was saved,
        // and a tiles array one entry short. The version swap depends on the exact text
        // "layoutVersion":3 in the saved JSON.
        String[] bad = {"not json", json.replace("\"layoutVersion\":3", "\"layoutVersion\":1"), shorter.toString()};
        for (String save : bad) {
            saved().edit().putString("game", save).commit();
            assertNull(save, store().restore());
        }
    }
}
