/*
 * Plays MainActivity end to end under Robolectric on a landscape screen with native graphics. Each
 * job a player does gets its own test: home and resume, free play, tiles and scoring, hints,
 * shuffles, the pause menu and end screens. Further tests cover the daily, journey and golden
 * modes, achievements, the shop, the garden, options, help, seed replay, exit, persistence across
 * a restart, and sound. When a test needs progress, it writes the shared preferences through
 * Host.saved before launch. It reaches screens by pressing drawn labels or clicking tagged views,
 * then checks the Game, the store and the saved values.
 */
package kr.evdevel.moonlittiles;

import static kr.evdevel.moonlittiles.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** One test a job of shared/JOBS.md, each from MainActivity as a player works it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w780dp-h360dp-land-xhdpi")
public class JobsTest {
    @Test public void homeShowsProgressResumesAndBackLeaves() {
        // 1250 xp must show as level 3 beside the 70 coins. equipped0 = 2 picks the look whose
        // colour is sampled at 81 % across and 9.5 % down.
        saved().edit().putInt("xp", 1250).putInt("coins", 70).putInt("equipped0", 2).commit();
        MainActivity a = launch();
        assertTrue(a.gameView.home);
        Frame home = frame(a);
        assertTrue(home.shows("Lv. 3    ·    70 코인"));
        View v = a.gameView;
        assertEquals(Color.rgb(120, 200, 210), home.bitmap.getPixel((int) (v.getWidth() * .81f), (int) (v.getHeight() * .095f)));
        press(a, "시작하기");
        assertFalse(a.gameView.home);
        press(a, "메인");
        // A second launch reads the saved game, so home offers to resume it with its difficulty.
        // Back from home then finishes the activity.
        MainActivity again = launch();
        assertTrue(frame(again).shows("이어하기 · 초급"));
        back(again);
        assertTrue(again.isFinishing());
    }

    @Test public void freePlayStartsChosenDifficultyAndAsksBeforeReplacing() {
        MainActivity a = launch();
        // The difficulty chip is pressed before start. Later, starting a new game over one in play
        // raises a dialog, and only the positive answer replaces the Game.
        press(a, "중급");
        press(a, "시작하기");
        Game first = a.gameView.game;
        assertEquals(Board.Difficulty.MEDIUM, first.board.difficulty);
        press(a, "메인");
        press(a, "새 게임");
        assertEquals("진행 중인 판이 있습니다", title());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertNotSame(first, a.gameView.game);
        assertFalse(a.gameView.home);
    }

    @Test public void playRefusesBlockedTilesScoresCombosAndEndsInWinOrLoss() {
        MainActivity a = launch();
        press(a, "시작하기");
        Game g = a.gameView.game;
        // A tile that is not free; tapping it must leave nothing selected.
        Board.Tile blocked = g.board.tiles.stream().filter(t -> !Board.free(g.board.tiles, t)).findFirst().get();
        tapTile(a, blocked.position.id);
        assertEquals(-1, g.selected);
        tapTile(a, g.board.pairs().get(0)[0]);
        assertTrue(g.selected >= 0);
        // 12.1 s pass with a tile selected, which is past the EASY match window. A frame is drawn
        // before the checks. The 720,000 ms clock must have lost about that much, within 100 ms.
        pass(12_100);
        frame(a);
        assertEquals("the match window closed", -1, g.selected);
        assertEquals(720_000 - 12_100, g.remainingMs, 100);
        // Two quick matches build a combo of 2 and score 100 + 120.
        matchPair(a);
        matchPair(a);
        assertEquals(2, g.combo);
        assertEquals(100 + 120, g.score);
        Frame won = solve(a);
        assertTrue(won.shows("달빛을 모두 모았습니다"));
        // The win pays at least 30 coins and exactly 100 xp on a fresh store.
        assertTrue(a.store.coins >= 30);
        assertEquals(100, a.store.xp);
        press(a, "새로하기");
        // After the retry, the whole 720,000 ms run out and the loss screen follows.
        pass(720_000);
        assertTrue(frame(a).shows("달이 저물었습니다"));
        assertTrue(a.gameView.game.lost);
    }

    @Test public void hintShowsAFreePairAndSpendsOne() {
        MainActivity a = launch();
        press(a, "시작하기");
        press(a, "힌트");
        Game g = a.gameView.game;
        // The hint marks a free matching pair in hintPair. Spending one hint leaves 7, and that
        // count is drawn on screen.
        int[] pair = a.gameView.hintPair;
        assertEquals(g.board.tile(pair[0]).type, g.board.tile(pair[1]).type);
        assertTrue(Board.free(g.board.tiles, g.board.tile(pair[0])) && Board.free(g.board.tiles, g.board.tile(pair[1])));
        assertEquals(7, g.hints);
        assertTrue(frame(a).shows("7회"));
    }

    @Test public void shuffleSpendsOneAndIsRefusedAtZero() {
        MainActivity a = launch();
        // On MASTER the first shuffle rearranges and leaves 0 shuffles; the second press changes
        // nothing.
        press(a, "달인");
        press(a, "시작하기");
        Game g = a.gameView.game;
        press(a, "섞기");
        assertEquals(0, g.shuffles);
        assertEquals(1, g.rearrangements);
        press(a, "섞기");
        assertEquals(1, g.rearrangements);
    }

    @Test public void pauseMenuOpensEachEntry() {
        MainActivity a = launch();
        press(a, "시작하기");
        press(a, "일시");
        // Pausing opens the pause page and pauses the game, and resuming closes the screen. Each
        // entry then opens its own page, and back returns to the pause menu.
        assertEquals("pause", a.screen.page);
        assertTrue(a.gameView.game.paused);
        click(a, "계속하기");
        assertNull(a.screen);
        assertFalse(a.gameView.game.paused);
        back(a);
        String[][] entries = {{"꾸미기", "shop"}, {"옵션", "options"}, {"플레이 방법", "help"}, {"판 재현", "debug"}};
        for (String[] entry : entries) {
            click(a, entry[0]);
            assertEquals(entry[1], a.screen.page);
            back(a);
            assertEquals("pause", a.screen.page);
        }
        Game before = a.gameView.game;
        click(a, "새로하기");
        assertNotSame(before, a.gameView.game);
        // Restarting builds a new Game on the same seed.
        assertEquals(before.board.seed, a.gameView.game.board.seed);
        back(a);
        click(a, "메인으로");
        assertTrue(a.gameView.home);
    }

    @Test public void endScreenOffersRetryNextAndQuests() {
        MainActivity a = launch();
        press(a, "시작하기");
        // Letting the full time run out gives the loss screen. The quests page opens from there,
        // and back returns to the end screen.
        pass(720_000);
        assertTrue(frame(a).shows("다시 도전할 수 있습니다"));
        press(a, "도전 과제");
        assertEquals("achievements", a.screen.page);
        back(a);
        press(a, "새로하기");
        Game retried = a.gameView.game;
        assertFalse(retried.lost);
        solve(a);
        // After a win, the next board is a new, unfinished Game.
        press(a, "다음 판");
        assertNotSame(retried, a.gameView.game);
        assertFalse(a.gameView.game.won);
        press(a, "메인");
        assertTrue(a.gameView.home);
    }

    @Test public void dailyChallengeStartsResumesRestartsAndPaysOnce() {
        MainActivity a = launch();
        // The daily screen must state its first-completion bonus of 80 coins before play starts.
        press(a, "01   오늘의 도전");
        assertTrue(screen(a).contains("첫 완료 보상 +80코인 · 기본 보상 별도"));
        click(a, "daily-play");
        Game g = a.gameView.game;
        assertEquals("daily", g.mode);
        assertEquals(Progress.today(), g.challengeDay);
        press(a, "메인");
        press(a, "01   오늘의 도전");
        // daily-restart replaces the game in play, while daily-play afterwards resumes that same
        // Game.
        click(a, "daily-restart");
        assertNotSame(g, a.gameView.game);
        g = a.gameView.game;
        press(a, "메인");
        press(a, "01   오늘의 도전");
        click(a, "daily-play");
        assertSame(g, a.gameView.game);
        // The first win pays the +80 bonus. Replaying afterwards pays no bonus and leaves
        // dailyWins at 1. Today's saved stars are the better of the two ratings.
        assertTrue(solve(a).shows("첫 완료 +80"));
        int stars = g.stars();
        press(a, "오늘의 기록");
        assertEquals("daily", a.screen.page);
        assertTrue(screen(a).contains(Progress.stars(stars) + "  오늘의 최고 기록"));
        click(a, "daily-play");
        solve(a);
        assertEquals(0, a.gameView.game.dailyBonus);
        assertEquals(1, a.store.dailyWins);
        assertEquals(Math.max(stars, a.gameView.game.stars()), saved().getInt("dailyStars" + Progress.today(), 0));
    }

    @Test public void journeyOpensStagesPaysFirstClearAndUnlocksItems() {
        SharedPreferences.Editor editor = saved().edit();
        // Stages 0 to 4 are saved with one star each, so stage 5 is open and stage 6 is not.
        for (int s = 0; s < 5; s++) editor.putInt("stageStars" + s, 1);
        editor.commit();
        MainActivity a = launch();
        press(a, "02   정원 여정");
        click(a, "garden1");
        assertFalse(a.screen.findViewWithTag("stage6").isEnabled());
        click(a, "garden0");
        click(a, "stage5");
        Game g = a.gameView.game;
        assertEquals(5, g.stage);
        // Clearing stage 5 for the first time pays 60 coins, unlocks item 3 of category 1 and
        // opens stage 6.
        assertTrue(solve(a).shows("첫 완료 +60"));
        assertTrue(a.store.owned[1][3]);
        assertTrue(a.store.stageOpen(6));
        press(a, "다음 여정");
        Game next = a.gameView.game;
        assertEquals(6, next.stage);
        press(a, "메인");
        press(a, "02   정원 여정");
        click(a, "garden1");
        // stage6 resumes the game in play, while stage-restart6 replaces it with a new Game on the
        // same stage.
        click(a, "stage6");
        assertSame(next, a.gameView.game);
        press(a, "메인");
        press(a, "02   정원 여정");
        click(a, "garden1");
        click(a, "stage-restart6");
        assertNotSame(next, a.gameView.game);
        assertEquals(6, a.gameView.game.stage);
    }

    @Test public void goldenChallengeStartsAtEachDifficultyAndScoresGoldAndChain() {
        MainActivity a = launch();
        for (int d = 0; d < 4; d++) {
            if (d > 0) press(a, "메인");
            press(a, "03   황금 도전");
            click(a, "golden-" + d);
            // From the second difficulty on, a golden game is already in play, so the replace
            // dialog must be accepted first.
            if (d > 0) answer(DialogInterface.BUTTON_POSITIVE);
            assertEquals("golden", a.gameView.game.mode);
            assertEquals(Board.Difficulty.values()[d], a.gameView.game.board.difficulty);
        }
        Game g = a.gameView.game;
        // Gold tiles are counted before solving; every two of them must become one gold pair.
        long gold = g.board.tiles.stream().filter(t -> g.gold(t.type)).count();
        Frame end = solve(a);
        assertEquals(gold / 2, g.goldPairs);
        assertTrue(g.missionStep == 3 || g.missionFailed);
        // For the board left after the loop, each gold pair is worth 1200 special points and a
        // completed chain adds 2400; the end screen shows the total.
        assertEquals(g.goldPairs * 1200 + (g.missionStep == 3 ? 2400 : 0), g.specialScore);
        assertTrue(end.shows("도전 +" + g.specialScore));
    }

    @Test public void achievementPaysItsRewardOnce() {
        // One saved win shows the first quest at 1 of 10. Claiming it pays 40 coins once and
        // disables its button. A second claim(0) is refused, and the saved coins stay at 40.
        saved().edit().putInt("wins", 1).commit();
        MainActivity a = launch();
        press(a, "도전 과제");
        assertTrue(screen(a).contains("1 / 10"));
        click(a, "quest0");
        assertEquals(40, a.store.coins);
        assertTrue(screen(a).contains("수령 완료"));
        assertFalse(a.screen.findViewWithTag("quest0").isEnabled());
        assertFalse(a.store.claim(0));
        assertEquals(40, saved().getInt("coins", 0));
    }

    @Test public void shopBuysEquipsAndShowsTheLook() {
        saved().edit().putInt("coins", 2000).commit();
        MainActivity a = launch();
        press(a, "꾸미기");
        // Item 1 of the first category costs 800, taking the coins from 2000 to 1200, and is
        // equipped at once.
        click(a, "item1");
        click(a, "purchase");
        assertTrue(screen(a).contains("장착했습니다. 메인과 게임에 적용됩니다."));
        assertEquals(1, a.store.equipped[0]);
        assertEquals(1200, a.store.coins);
        click(a, "category1");
        click(a, "item3");
        // Item 3 of category 1 is locked behind the sixth journey stage, so purchase is disabled.
        // Item 1 there costs another 800, leaving 400, which is too few for item 2 of category 3.
        assertTrue(screen(a).contains("6번 여정 완료로 해금"));
        assertFalse(a.screen.findViewWithTag("purchase").isEnabled());
        click(a, "item1");
        click(a, "purchase");
        assertEquals(1, a.store.equipped[1]);
        click(a, "category3");
        click(a, "item2");
        click(a, "purchase");
        assertTrue(screen(a).contains("코인이 부족합니다. 판을 완성해 코인을 모으세요."));
        assertEquals(400, a.store.coins);
        back(a);
        View v = a.gameView;
        // Back home, the equipped look changes the sampled colour. In play, the pixel at the top
        // centre shows the second table colour.
        assertEquals(Color.rgb(236, 140, 180), frame(a).bitmap.getPixel((int) (v.getWidth() * .81f), (int) (v.getHeight() * .095f)));
        press(a, "시작하기");
        assertEquals(GameView.TABLE_COLORS[1], frame(a).bitmap.getPixel(v.getWidth() / 2, 2));
    }

    @Test public void gardenBuysPlacesDragsAndStoresAway() {
        saved().edit().putInt("coins", 1500).commit();
        MainActivity a = launch();
        press(a, "나의 정원");
        click(a, "garden-item1");
        click(a, "garden-buy");
        // Item 1 needs 3000 coins and is refused. Item 0 costs 1200, taking the coins from 1500 to
        // 300, and is placed.
        assertTrue(screen(a).contains("코인이 부족합니다. 3000코인이 필요합니다."));
        assertFalse(a.store.gardenOwned[1]);
        click(a, "garden-item0");
        click(a, "garden-buy");
        assertTrue(a.store.gardenPlaced[0]);
        assertEquals(300, a.store.coins);
        View scene = a.screen.findViewWithTag("garden-scene");
        long now = android.os.SystemClock.uptimeMillis();
        // Action codes 0 and 1 are ACTION_DOWN and ACTION_UP. Dragging from the centre to 30 %
        // across and 70 % down saves the position as fractions of the scene.
        scene.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, 0, scene.getWidth() * .5f, scene.getHeight() * .5f, 0));
        scene.dispatchTouchEvent(android.view.MotionEvent.obtain(now, now, 1, scene.getWidth() * .3f, scene.getHeight() * .7f, 0));
        assertEquals(.3f, saved().getFloat("gardenX0", 0), .01f);
        assertEquals(.7f, saved().getFloat("gardenY0", 0), .01f);
        // Storing the item away unplaces it but keeps it owned.
        click(a, "garden-remove");
        assertFalse(a.store.gardenPlaced[0]);
        assertTrue(a.store.gardenOwned[0]);
    }

    @Test public void optionsAreSaved() {
        MainActivity a = launch();
        press(a, "옵션");
        a.screen.sound.setChecked(false);
        a.screen.volume.setProgress(40);
        click(a, "music-toggle");
        SeekBar music = a.screen.findViewWithTag("music-volume");
        // The listener is called directly with fromUser true, as a user's drag would call it.
        shadowOf(music).getOnSeekBarChangeListener().onProgressChanged(music, 20, true);
        a.screen.screenOn.setChecked(true);
        assertFalse(a.music.playing());
        // A fresh launch must read every option back. Keep-screen-on appears on the game view once
        // a frame has been drawn.
        MainActivity again = launch();
        assertFalse(again.sounds.enabled());
        assertEquals(40, again.sounds.volume());
        assertFalse(again.music.enabled());
        assertEquals(20, again.music.volume());
        press(again, "시작하기");
        frame(again);
        assertTrue(again.gameView.getKeepScreenOn());
    }

    @Test public void helpShowsThreeIllustratedRules() {
        MainActivity a = launch();
        press(a, "플레이 방법");
        String text = screen(a);
        for (String rule : new String[]{"01  열린 패 찾기", "02  같은 문양 맞추기", "03  막히면 자동 재배치"})
            assertTrue(rule, text.contains(rule));
        // One pixel of the east tile drawable must appear exactly somewhere in the drawing of the
        // help screen.
        int east = BitmapFactory.decodeResource(a.getResources(), R.drawable.tile_east).getPixel(40, 56);
        Bitmap shown = new Frame(a.screen).bitmap;
        int[] pixels = new int[shown.getWidth() * shown.getHeight()];
        shown.getPixels(pixels, 0, shown.getWidth(), 0, 0, shown.getWidth(), shown.getHeight());
        assertTrue("the illustrations draw their tiles", java.util.Arrays.stream(pixels).anyMatch(p -> p == east));
    }

    @Test public void seedReplayStartsTheTypedBoardAndRefusesABadNumber() {
        MainActivity a = launch();
        press(a, "시작하기");
        back(a);
        click(a, "판 재현");
        EditText input = find(a.screen, EditText.class);
        // 1005 gives a HARD board, matching canonicalSeed in BoardTest, and the dialog appears
        // because a game is in play. An empty number is then refused with a message on the screen.
        input.setText("1005");
        click(a, "이 번호로 시작");
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1005, a.gameView.game.board.seed);
        assertEquals(Board.Difficulty.HARD, a.gameView.game.board.difficulty);
        back(a);
        click(a, "판 재현");
        find(a.screen, EditText.class).setText("");
        click(a, "이 번호로 시작");
        assertTrue(screen(a).contains("올바른 판 번호를 입력하세요."));
    }

    @Test public void exitClosesTheGame() {
        MainActivity a = launch();
        // Pressing the exit label finishes the activity.
        press(a, "게임 종료");
        assertTrue(a.isFinishing());
    }

    @Test public void progressAndTheGameInPlaySurviveARestart() {
        saved().edit().putInt("coins", 3000).commit();
        MainActivity a = launch();
        // Coins are spent through the store directly. Then a journey stage is won and a free game
        // is left with one pair matched.
        a.store.buyOrEquip(0, 1);
        a.store.buyGarden(0);
        press(a, "02   정원 여정");
        click(a, "stage0");
        solve(a);
        press(a, "메인으로");
        press(a, "시작하기");
        matchPair(a);
        Game g = a.gameView.game;
        press(a, "메인");
        // The relaunched activity must show the same coins, xp, stage stars and purchases, and
        // restore the game in play tile by tile.
        MainActivity again = launch();
        Store s = again.store;
        assertEquals(a.store.coins, s.coins);
        assertEquals(a.store.xp, s.xp);
        assertEquals(a.store.stageStars(0), s.stageStars(0));
        assertTrue(s.owned[0][1] && s.gardenPlaced[0]);
        Game r = again.gameView.game;
        assertEquals(g.score, r.score);
        for (int i = 0; i < g.board.tiles.size(); i++) {
            assertEquals(g.board.tile(i).type, r.board.tile(i).type);
            assertEquals(g.board.tile(i).removed, r.board.tile(i).removed);
        }
    }

    @Test public void soundsAndMusicFollowTheOptions() throws Exception {
        MainActivity a = launch();
        // The private pool field is read by reflection so that each effect can be marked loaded in
        // the shadow SoundPool.
        java.lang.reflect.Field field = Sounds.class.getDeclaredField("pool");
        field.setAccessible(true);
        org.robolectric.shadows.ShadowSoundPool pool = shadowOf((android.media.SoundPool) field.get(a.sounds));
        int[] effects = {R.raw.sfx_ui, R.raw.sfx_select, R.raw.sfx_deselect, R.raw.sfx_match, R.raw.sfx_mismatch,
                R.raw.sfx_blocked, R.raw.sfx_timeout, R.raw.sfx_hint, R.raw.sfx_shuffle, R.raw.sfx_win, R.raw.sfx_lose};
        for (int effect : effects) pool.notifyResourceLoaded(effect, true);
        assertTrue(a.sounds.loaded());
        assertTrue(a.music.playing());
        press(a, "시작하기");
        assertTrue(pool.wasResourcePlayed(R.raw.sfx_ui));
        tapTile(a, a.gameView.game.board.pairs().get(0)[0]);
        assertEquals(Sounds.Effect.SELECT, a.sounds.lastEffect);
        press(a, "일시");
        click(a, "옵션");
        // The preview plays the match sound. Once sound is off, a second preview must leave the
        // played count unchanged.
        click(a, "효과음 미리 듣기");
        assertTrue(pool.wasResourcePlayed(R.raw.sfx_match));
        a.screen.sound.setChecked(false);
        int played = a.sounds.played;
        click(a, "효과음 미리 듣기");
        assertEquals(played, a.sounds.played);
        click(a, "music-toggle");
        assertFalse(a.music.playing());
        click(a, "music-toggle");
        assertTrue(a.music.playing());
        // Pausing the activity through the controller stops the music.
        running.pause();
        assertFalse(a.music.playing());
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T find(View view, Class<T> type) {
        // Depth-first search that returns the first match in pre-order, or null when the tree has
        // none.
        if (type.isInstance(view)) return (T) view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                T found = find(((android.view.ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }
}
