/*
 * Paints and drives the game screen: the home menu while home is true, otherwise the tile board
 * with its HUD, match effects, pause overlay and end-of-game panel, all redrawn in onDraw from the
 * current Game. Each onDraw clears and refills the buttons list while painting. onTouchEvent
 * hit-tests that same list by index, so a button's index comes from the order it was drawn in.
 * fit() maps board positions to screen rects. transformed() adds the press animation on top of
 * those rects and is used by both drawing and hit(). Tile releases go through Game.tap, one or two
 * fingers at a time, and are followed by a sound, a save and a redraw.
 */
package kr.evdevel.moonlittiles;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;

/**
 * Fields fall into loaded bitmaps, game and menu state, paints and rects reused across draws,
 * layout results from fit(), animation timers, and per-pointer touch state.
 */
final class GameView extends View {
    /**
     * Indexed by store.equipped[1] for the table colour; drawTable also lays a faint avatar over
     * indices 3 to 5, taking avatars[index - 3], so these six entries line up with the three
     * avatars.
     */
    static final int[] TABLE_COLORS = {
            0xFF11312A, 0xFF16212B, 0xFF33232A, 0xFF152D43, 0xFF243B39, 0xFF3B3330
    };

    /**
     * Indexed by store.equipped[2] and used as the glow colour of the line drawn between a matched
     * pair.
     */
    static final int[] EFFECT_COLORS = {0xFFFFD878, 0xFF84E9BC, 0xFFDDEEFF};
    /**
     * Lifetime of one match effect; onDraw drops an effect once its elapsed time reaches this, and
     * the end panel waits for the list to empty, so a final match finishes animating first.
     */
    private static final long EFFECT_MS = 520L;
    /**
     * Time for a tile's pressedAmount to go from 0 to 1; each frame moves it by dt / 100, so a 16
     * ms frame advances it by 0.16.
     */
    private static final long PRESS_ANIMATION_MS = 100L;
    /**
     * Length of the deal animation, during which tiles are drawn face-down, the game clock does
     * not tick and taps are refused; it is only used when store.equipped[3] is above zero.
     */
    private static final long DEAL_ANIMATION_MS = 650L;
    /**
     * How long the combo-coin notice stays on screen after a tap raises comboCoins().
     */
    private static final long COMBO_NOTICE_MS = 1700L;
    /**
     * The HOME_* colours are used only by the home menu drawing.
     */
    private static final int HOME_DOT = 0xFFC8B174;
    private static final int HOME_TEXT = 0xFFEBE4CF;
    private static final int HOME_MUTED = 0xFF92AA9C;
    private static final int HOME_ACCENT = 0xFFC8B174;
    private static final int HOME_RULE = 0xFF435444;

    final MainActivity activity;
    final Store store;
    final float density;

    /**
     * One decoded bitmap per tile type, indexed by ordinal; the constructor fills every slot or
     * throws, so drawing and hit() can index it without a null check.
     */
    final Bitmap[] images = new Bitmap[Board.TileType.values().length];
    /**
     * Three avatar images: store.equipped[0] picks the one shown on the home header, and table
     * designs 3 to 5 reuse them as a watermark.
     */
    final Bitmap[] avatars = new Bitmap[3];
    final Bitmap homeGarden;
    final Bitmap homeWordmark;
    /**
     * Null only when no saved game was restored; fit, hit, suspend, resume and the home menu check
     * for it before use.
     */
    Game game;
    /**
     * True shows the home menu; installGame and resume set it false, and returnHome sets it true
     * again.
     */
    boolean home = true;
    /**
     * Layout flag handed to new Game instances; after installGame it always equals the low bit of
     * the board seed.
     */
    boolean compact;
    Board.Difficulty homeDifficulty = Board.Difficulty.EASY;
    /**
     * Remaining deal-animation time in ms; onDraw counts it down before letting the game clock run
     * again.
     */
    long dealMs;
    /**
     * Uptime in ms until which the combo notice is drawn, paired with comboNotice, the coin gain
     * it reports.
     */
    long comboNoticeUntil;
    int comboNotice;
    /**
     * Set once the end panel has been reached, so the end-of-game save in onDraw runs only once
     * per game; cleared on install and resume.
     */
    boolean terminalShown;

    /**
     * Shared by all shape and bitmap drawing; methods that switch its style, stroke cap or alpha
     * set them back, because the next drawer assumes fill style and full alpha.
     */
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Temporary rect reused by almost every draw and by hit(); any value in it must be copied
     * before the next helper call overwrites it.
     */
    final RectF scratch = new RectF();
    /**
     * Screen area the tiles are fitted into; fit() sets it, and the pause overlay and match
     * effects also use it.
     */
    final RectF boardArea = new RectF();
    /**
     * One rect per tile, indexed by position id, so ids must run from 0 to tile count minus 1;
     * fit() rewrites them in place.
     */
    RectF[] rects = new RectF[0];
    /**
     * Press animation amount per tile, from 0 (resting) to 1 (fully pressed), indexed like rects.
     */
    float[] pressedAmount = new float[0];
    /**
     * Tiles sorted by their position's draw order and painted in list order, so later entries
     * cover earlier ones; hit() walks it backwards to find the topmost tile.
     */
    final ArrayList<Board.Tile> drawOrder = new ArrayList<>();
    /**
     * Tappable regions registered during the last draw, in drawing order; downButton stores an
     * index into this list.
     */
    final ArrayList<Button> buttons = new ArrayList<>();
    final ArrayList<MatchEffect> effects = new ArrayList<>();
    /**
     * Tile size in pixels from fit(), kept at a 320:448 width-to-height ratio.
     */
    float tileW;
    float tileH;
    /**
     * Width of each side HUD rail in the wide layout, or 0 when the HUD sits above and below the
     * board.
     */
    float sideRail;
    /**
     * Uptime of the previous frame; onDraw takes the frame delta from it, and resetClock moves it
     * to now so a pause is not counted as elapsed time.
     */
    long lastTick;
    /**
     * Two tile ids returned by game.hint(), outlined until hintUntil; cleared on any tile release,
     * shuffle or new game.
     */
    int[] hintPair;
    long hintUntil;

    final int ivory = Color.rgb(235, 228, 207);
    final int gold = Color.rgb(200, 177, 116);
    final int muted = Color.rgb(146, 170, 156);

    /**
     * Touch state for up to two fingers: pointer and secondPointer are pointer ids, downTile and
     * secondTile are the tiles under them at touch-down, and pressed and secondPressed drive the
     * press animation; -1 means empty.
     */
    int pointer = -1;
    int downTile = -1;
    int pressed = -1;
    int downButton = -1;
    int secondPointer = -1;
    int secondTile = -1;
    int secondPressed = -1;
    /**
     * Set once both fingers hold distinct tiles; it lets a release on the already selected tile
     * refresh the match timer instead of deselecting it.
     */
    boolean twoFingerSelection;

    /**
     * Decodes every bitmap up front, then restores any saved game from the store; a restored game
     * also sets the home difficulty and builds its layout.
     */
    GameView(MainActivity activity, Store store) {
        super(activity);
        this.activity = activity;
        this.store = store;
        density = getResources().getDisplayMetrics().density;
        setFocusable(true);
        setContentDescription("월하패 마작 솔리테어 게임판");
        setSoundEffectsEnabled(false);
        homeGarden = BitmapFactory.decodeResource(getResources(), R.drawable.home_garden);
        homeWordmark = BitmapFactory.decodeResource(getResources(), R.drawable.home_wordmark);
        int[] avatarResources = {R.drawable.avatar_moon, R.drawable.avatar_lotus, R.drawable.avatar_crane};
        for (int i = 0; i < avatars.length; i++)
            avatars[i] = BitmapFactory.decodeResource(getResources(), avatarResources[i]);
        for (Board.TileType type : Board.TileType.values()) {
            // Tile assets are found by the name each TileType reports; getIdentifier returns 0
            // when no drawable has that name, so a missing image fails here at construction rather
            // than during drawing.
            int id = getResources().getIdentifier(type.asset(), "drawable", activity.getPackageName());
            if (id == 0) throw new IllegalStateException("Missing asset " + type);
            images[type.ordinal()] = BitmapFactory.decodeResource(getResources(), id);
        }
        game = store.restore();
        // Restored from the store, not from the seed as installGame does, so a resumed game keeps
        // the layout it was saved with.
        compact = store.savedCompact();
        if (game != null) { homeDifficulty = game.board.difficulty; prepareBoard(); }
    }

    /**
     * Chooses compact from the view's aspect ratio: 1080x720 gives 1.5, which is compact, while
     * 2400x1080 gives 2.22, which is not. Math.max(1, h) avoids dividing by zero before layout.
     * Game receives this value, and installGame then replaces compact with the seed's low bit.
     */
    void start(long seed, Board.Difficulty difficulty) {
        float w = getWidth() - getPaddingLeft() - getPaddingRight();
        float h = getHeight() - getPaddingTop() - getPaddingBottom();
        compact = w / Math.max(1, h) < 1.7f;
        startBoard(seed, difficulty);
    }

    /**
     * Rebuilds a game from its seed alone: difficulty comes from Board.seedDifficulty and compact
     * from the seed's low bit, the same bit installGame reads.
     */
    void replay(long seed) {
        Board.Difficulty difficulty = Board.seedDifficulty(seed);
        compact = (seed & 1L) != 0L;
        startBoard(seed, difficulty);
    }

    void startBoard(long seed, Board.Difficulty difficulty) {
        installGame(new Game(seed, difficulty, compact));
    }

    /**
     * Faces are randomized before the game is installed. Every transient view state (deal timer,
     * combo notice, hint, touches, end flag) is reset before the layout is rebuilt and the clock
     * restarted. The new game is saved at once, so a restart survives the process being killed.
     */
    void installGame(Game nextGame) {
        nextGame.board.randomizeFaces();
        game = nextGame;
        compact = (game.board.seed & 1L) != 0L;
        // store.equipped[3] also selects the back design in drawBack; only a non-zero selection
        // plays the deal animation.
        dealMs = store.equipped[3] > 0 ? DEAL_ANIMATION_MS : 0L;
        comboNoticeUntil = 0L;
        home = false;
        terminalShown = false;
        hintPair = null;
        resetPointer();
        prepareBoard();
        resetClock();
        save();
        invalidate();
        // Logs the seed, difficulty, layout and counts of tiles, open tiles and available pairs,
        // enough to reproduce a deal with replay.
        Log.i("MoonlitTiles", "seed=" + game.board.seed + " difficulty=" + game.board.difficulty + " layout=" + game.board.layout
                + " tiles=" + game.board.tiles.size() + " selectable=" + game.board.open().size()
                + " pairs=" + game.board.pairs().size());
    }

    /**
     * Replays the current board from its own seed.
     */
    void retry() { restartBoard(game.board.seed); }
    void restartRandom() { restartBoard(game.board.seed); }

    /**
     * Daily games are rebuilt from their challenge day and ignore the seed. Golden and other games
     * are rebuilt from the seed with the same difficulty, and mode and stage are copied, so the
     * HUD and next() keep treating the restarted game as the same mode and stage.
     */
    void restartBoard(long seed) {
        if (game.mode.equals("daily")) {
            installGame(Progress.daily(game.challengeDay));
            return;
        }
        Game restarted = game.mode.equals("golden") ? Game.golden(seed, game.board.difficulty, compact)
                : new Game(seed, game.board.difficulty, compact);
        restarted.mode = game.mode;
        restarted.stage = game.stage;
        installGame(restarted);
    }

    /**
     * Chooses what follows a won game. Golden starts a new golden board seeded by the clock.
     * Journey installs the next zero-based stage while stage + 1 is below Progress.STAGES and
     * otherwise opens the journey screen. Daily opens the daily screen. Any other mode starts a
     * new game at the same difficulty.
     */
    void next() {
        if (game.mode.equals("golden")) installGame(Game.golden(System.currentTimeMillis(), game.board.difficulty, compact));
        else if (game.mode.equals("journey")) {
            if (game.stage + 1 < Progress.STAGES) installGame(Progress.stage(game.stage + 1));
            else activity.openScreen("journey");
        } else if (game.mode.equals("daily")) activity.openScreen("daily");
        else start(System.currentTimeMillis(), game.board.difficulty);
    }

    /**
     * Must run whenever game changes, because rects, pressedAmount and drawOrder are sized and
     * ordered for one board. Old effects are dropped because they belong to the previous board.
     */
    void prepareBoard() {
        effects.clear();
        drawOrder.clear();
        drawOrder.addAll(game.board.tiles);
        // drawOrder() on the position decides paint order, so stacked tiles end up after the tiles
        // beneath them.
        drawOrder.sort(Comparator.comparingInt(tile -> tile.position.drawOrder()));
        rects = new RectF[game.board.tiles.size()];
        pressedAmount = new float[rects.length];
        for (int i = 0; i < rects.length; i++) rects[i] = new RectF();
        fit();
    }

    void resetClock() { lastTick = SystemClock.elapsedRealtime(); }

    /**
     * Pauses the game, turns keep-screen-on off, drops any finger state so a half-finished tap
     * cannot fire later, and saves.
     */
    void suspend() {
        setKeepScreenOn(false);
        if (game != null) game.paused = true;
        resetPointer();
        save();
        invalidate();
    }

    void returnHome() { suspend(); home = true; invalidate(); }

    /**
     * Does nothing without a game. resetClock is needed here: without it the first frame's dt
     * would include the whole paused period.
     */
    void resume() {
        if (game != null) {
            home = false;
            game.paused = false;
            terminalShown = false;
            resetClock();
            invalidate();
        }
    }

    void save() { store.persist(game, compact, true); }

    /**
     * fit is also called every frame from onDraw; this call refreshes the layout as soon as the
     * size is known.
     */
    @Override protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    // Places every tile inside the board area; very wide views move the HUD
    // into side rails and give the board the full height.
    void fit() {
        // Each tile's unit position is px = x * 0.455 + z * 0.04 and py = y * 0.457 - z * 0.054,
        // so higher layers shift right and up. The loop gathers the bounding box, adding one tile
        // in each direction for the tile's own extent.
        float screenWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float screenHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // Default area: 12 dp side margins, with the board between 14.5% and 86% of the height,
        // leaving bands for the top HUD and the bottom buttons.
        boardArea.set(getPaddingLeft() + 12 * density, getPaddingTop() + 0.145f * screenHeight,
                getPaddingLeft() + screenWidth - 12 * density, getPaddingTop() + 0.860f * screenHeight);
        sideRail = 0;
        // sideRail is reset before this early return, so without a game or a measured size the HUD
        // falls back to the top-and-bottom layout.
        if (game == null || screenWidth <= 0 || screenHeight <= 0) return;
        float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
        for (Board.Tile tile : game.board.tiles) {
            Board.Position p = tile.position;
            float px = p.x * 0.455f + p.z * 0.04f, py = p.y * 0.457f - p.z * 0.054f;
            minX = Math.min(minX, px); minY = Math.min(minY, py);
            maxX = Math.max(maxX, px + 1); maxY = Math.max(maxY, py + 1);
        }
        // Very wide views, at a width-to-height ratio of 1.9 or more, switch to two 58 dp rails
        // and let the board span 3.5% to 96.5% of the height; 2400x1080 (ratio 2.22) takes this
        // path.
        if (screenWidth / screenHeight >= 1.9f) {
            sideRail = 58 * density;
            boardArea.set(getPaddingLeft() + sideRail, getPaddingTop() + 0.035f * screenHeight,
                    getPaddingLeft() + screenWidth - sideRail, getPaddingTop() + 0.965f * screenHeight);
        }
        // Takes the largest tile height that fits both directions. Example: a 1000x600 area with a
        // span of 8 x 5 units gives a height limit of 600 / 5 = 120 and a width limit of 1000 / (8
        // * 0.714) = 175, so tileH is 120 and tileW is about 85.7.
        tileH = Math.min(boardArea.height() / (maxY - minY), boardArea.width() / ((maxX - minX) * (320f / 448f)));
        tileW = tileH * 320f / 448f;
        // Centres the scaled bounding box in boardArea, so the leftover space on the looser axis
        // is split evenly.
        float left = boardArea.centerX() - (maxX - minX) * tileW / 2f;
        float top = boardArea.centerY() - (maxY - minY) * tileH / 2f;
        for (Board.Tile tile : game.board.tiles) {
            Board.Position p = tile.position;
            float x = left + (p.x * 0.455f + p.z * 0.04f - minX) * tileW;
            float y = top + (p.y * 0.457f - p.z * 0.054f - minY) * tileH;
            rects[p.id].set(x, y, x + tileW, y + tileH);
        }
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The buttons list is rebuilt on every frame, so a button's index is only valid for the
        // layout that was last drawn.
        buttons.clear();
        canvas.drawColor(TABLE_COLORS[store.equipped[1]]);
        float bx = getPaddingLeft(), by = getPaddingTop();
        float bw = getWidth() - bx - getPaddingRight(), bh = getHeight() - by - getPaddingBottom();

        if (home) {
            setKeepScreenOn(false);
            drawHome(canvas, bx, by, bw, bh);
            return;
        }

        // Table
        RectF table = new RectF(bx, by, bx + bw, by + bh);
        // Paints the equipped table design over the whole content area, then a faint rounded frame
        // inset by 12 dp.
        drawTable(canvas, table, store.equipped[1]);
        paint.setColor(0x19CBB87E);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(density);
        scratch.set(bx + 12 * density, by + 12 * density, bx + bw - 12 * density, by + bh - 12 * density);
        canvas.drawRoundRect(scratch, 12 * density, 12 * density, paint);
        paint.setStyle(Paint.Style.FILL);

        // Frame delta from the previous draw, clamped at zero. While the deal animation runs, the
        // delta is spent on dealMs and the game clock does not advance. Example: dealMs 650 with a
        // 16 ms frame leaves 634.
        long now = SystemClock.elapsedRealtime();
        long dt = Math.max(0, now - lastTick);
        lastTick = now;
        // Loss and selection are captured before tick, so changes made by the tick can be told
        // apart: a new loss plays the lose sound, and a selection cleared by the tick plays the
        // timeout sound.
        boolean wasLost = game.lost;
        int previousSelection = game.selected;
        if (dealMs > 0) dealMs = Math.max(0, dealMs - dt);
        else game.tick(dt);
        // Keeps the screen on only during active, unpaused, unfinished play, and only when the
        // keepScreenOn preference is enabled.
        setKeepScreenOn(!home && game != null && !game.paused && !game.won && !game.lost
                && store.preferences.getBoolean("keepScreenOn", false));
        if (!wasLost && game.lost) activity.sounds.play(Sounds.Effect.LOSE);
        else if (previousSelection >= 0 && game.selected < 0) activity.sounds.play(Sounds.Effect.TIMEOUT);
        // Checked on every frame once the game is won; the reward is paid and saved when
        // game.rewarded is false.
        if (game.won && !game.rewarded) { store.reward(game); save(); }
        // Runs before the tiles are drawn, so rects always match the current view size for both
        // drawing and the next touch's hit test.
        fit();
        // Moves each tile's press amount linearly toward 1 while either finger holds it and back
        // toward 0 otherwise, never overshooting; a 16 ms frame moves it by 0.16.
        for (int i = 0; i < pressedAmount.length; i++) {
            float target = i == pressed || i == secondPressed ? 1 : 0;
            float step = dt / (float) PRESS_ANIMATION_MS;
            pressedAmount[i] = target > pressedAmount[i] ? Math.min(target, pressedAmount[i] + step)
                    : Math.max(target, pressedAmount[i] - step);
        }
        // Two passes: every tile first, then outlines for the selected and hinted tiles, so an
        // outline is never covered by a tile painted later in drawOrder.
        for (Board.Tile tile : drawOrder) if (!tile.removed) drawTile(canvas, tile, false);
        for (Board.Tile tile : drawOrder) if (!tile.removed && (tile.position.id == game.selected || isHint(tile.position.id)))
            drawTile(canvas, tile, true);
        // Effects age only while the game is unpaused, so a pause freezes them in place; expired
        // effects are removed in the same frame.
        if (!game.paused) for (MatchEffect effect : effects) effect.elapsed += dt;
        effects.removeIf(effect -> effect.elapsed >= EFFECT_MS);
        if (!effects.isEmpty()) drawMatchEffect(canvas);
        drawHud(canvas, bx, by, bw, bh);
        // The golden mission line goes here only in the top layout; the side layout shows the
        // mission inside the left rail.
        if (game.mode.equals("golden") && sideRail == 0)
            label(canvas, game.missionText() + "  ·  황금 " + game.goldPairs + "쌍",
                    bx + bw * 0.63f, by + bh * 0.116f, 12, gold, Paint.Align.CENTER);
        // The combo notice sits at the bottom of the left rail in the wide layout and under the
        // top HUD otherwise; it is suppressed in golden mode and after a win.
        if (!game.mode.equals("golden") && now < comboNoticeUntil && !game.won)
            label(canvas, game.maxCombo + " COMBO  ·  완료 보너스 +" + comboNotice,
                    sideRail > 0 ? bx + sideRail / 2f : bx + bw / 2f,
                    by + bh * (sideRail > 0 ? 0.86f : 0.125f),
                    sideRail > 0 ? 9 : 14, gold, Paint.Align.CENTER);
        // The pause overlay darkens only the board area and adds a continue button that calls
        // resume.
        if (game.paused && !game.won && !game.lost) {
            paint.setColor(0xC00C1C19);
            canvas.drawRect(boardArea, paint);
            label(canvas, "잠시 쉬어가기", bx + bw / 2f, by + bh * 0.430f, 26, ivory,
                    Paint.Align.CENTER);
            button(canvas, "계속하기", bx + bw / 2f - 74 * density, by + bh * 0.530f,
                    148 * density, 48 * density, true, this::resume);
        }
        // The end panel waits until match effects have finished.
        if ((game.won || game.lost) && effects.isEmpty()) {
            drawTerminal(canvas, bx, by, bw, bh);
        }
        // Redraws at display rate while anything animates, and every 100 ms during active play so
        // the timer keeps counting. Paused or finished games schedule nothing further and redraw
        // only when something calls invalidate.
        if (dealMs > 0 || pressed >= 0 || anyPressAnimation() || !effects.isEmpty()) postInvalidateOnAnimation();
        else if (!game.paused && !game.won && !game.lost) postInvalidateDelayed(100);
        // Saves once when the game first reaches an end state, guarded by terminalShown.
        if ((game.won || game.lost) && !terminalShown) {
            terminalShown = true;
            save();
        }
    }

    /**
     * True while any tile is still easing in or out of its pressed state, which keeps frames
     * coming until the animation settles.
     */
    boolean anyPressAnimation() {
        for (float value : pressedAmount) if (value > 0) return true;
        return false;
    }

    /**
     * True for either tile of the last hint until hintUntil, 1.6 s after it was requested.
     */
    boolean isHint(int id) {
        return hintPair != null && SystemClock.elapsedRealtime() < hintUntil &&
                (hintPair[0] == id || hintPair[1] == id);
    }

    // Shared by drawing and hit testing, so a pressed tile and its touch area
    // move together.
    RectF transformed(int id, RectF out) {
        // Fully pressed tiles shrink to 98% of their size around the centre.
        RectF base = rects[id];
        float press = pressedAmount[id];
        float scale = 1 - 0.02f * press;
        // Pressed tiles move down by 3% of the tile height, clamped to 2 to 6 dp, scaled by press.
        // Example: tileH 120 at density 2 gives 3.6 px, which is raised to the 4 px minimum.
        float normalLift = Math.max(2 * density, Math.min(6 * density, tileH * 0.03f)) * press;
        float cx = base.centerX(), cy = base.centerY();
        // Writes into out, which is often the shared scratch rect, so callers read the result
        // before the next scratch use.
        out.set(cx - base.width() * scale / 2, cy - base.height() * scale / 2 + normalLift,
                cx + base.width() * scale / 2, cy + base.height() * scale / 2 + normalLift);
        return out;
    }

    /**
     * Marks tiles that game.gold reports: an inset rounded frame and a two-tone dot near the
     * top-right corner, ending in fill style.
     */
    void drawGoldMark(Canvas canvas, float bx, float by, float tw, float th) {
        paint.setColor(0xFFFFC94C);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2.6f * density);
        scratch.set(bx + tw * 0.08f, by + th * 0.06f, bx + tw * 0.92f, by + th * 0.94f);
        canvas.drawRoundRect(scratch, tw * 0.07f, tw * 0.07f, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFF7B4D0E);
        canvas.drawCircle(bx + tw * 0.80f, by + th * 0.16f, tw * 0.075f, paint);
        paint.setColor(0xFFFFD56F);
        canvas.drawCircle(bx + tw * 0.80f, by + th * 0.16f, tw * 0.045f, paint);
    }

    /**
     * Draws either the tile face or, when selected is true, only the selection or hint outline.
     */
    void drawTile(Canvas canvas, Board.Tile tile, boolean selected) {
        int index = tile.position.id;
        transformed(index, scratch);
        float bx = scratch.left, by = scratch.top, tw = scratch.width(), th = scratch.height();
        // During the deal animation every face is drawn as a card back in the equipped design; the
        // outline pass still runs, so a restored selection stays visible.
        if (!selected && dealMs > 0) {
            drawBack(canvas, new RectF(scratch), store.equipped[3]);
            return;
        }
        // A hint gets a thick, fully opaque outline in its own colour; a normal selection gets a
        // thin gold one.
        if (selected) {
            boolean hint = isHint(index);
            paint.setColor(hint ? 0xFF007F95 : gold);
            paint.setAlpha(hint ? 255 : 240);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth((hint ? 4 : 1.7f) * density);
            scratch.set(bx + tw * 0.055f, by + th * 0.035f, bx + tw * 0.945f, by + th * 0.955f);
            canvas.drawRoundRect(scratch, tw * 0.075f, tw * 0.075f, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setAlpha(255);
            return;
        }

        float press = pressedAmount[index];
        // Soft drop shadow under the tile, flattened while the tile is pressed.
        paint.setColor(Color.BLACK);
        // Shadow alpha is 25% of 255 (63) at rest and falls to about 35 when fully pressed; blur
        // shrinks from 3 dp to 1 dp and the offset from 2 dp to 1 dp, so the tile looks closer to
        // the table.
        paint.setAlpha((int) (255 * 0.25f * (1 - press * 0.45f)));
        paint.setShadowLayer((3 - press * 2) * density, 0, (2 - press) * density, 0x3C000000);
        scratch.set(bx + tw * 0.065f, by + th * 0.07f + th * 0.018f * (1 - press),
                bx + tw * 0.96f, by + th * 0.965f + th * 0.020f * (1 - press));
        canvas.drawRoundRect(scratch, tw * 0.08f, tw * 0.08f, paint);
        // The shadow layer is cleared before the bitmap, otherwise the tile image itself would
        // also cast a shadow.
        paint.clearShadowLayer();
        scratch.set(bx, by, bx + tw, by + th);
        paint.setAlpha(255);
        canvas.drawBitmap(images[tile.type.ordinal()], null, scratch, paint);
        paint.setAlpha(255);
        if (game.gold(tile.type)) drawGoldMark(canvas, bx, by, tw, th);
        // A pressed tile gets a dark tint of at most alpha 20, on top of the shrink and lift from
        // transformed.
        if (press > 0) {
            paint.setColor(Color.BLACK);
            paint.setAlpha((int) (20 * press));
            scratch.set(bx + tw * 0.065f, by + th * 0.04f,
                    bx + tw * 0.94f, by + th * 0.92f);
            canvas.drawRoundRect(scratch, tw * 0.08f, tw * 0.08f, paint);
            paint.setAlpha(255);
        }
    }

    /**
     * Snapshot of one matched pair. The rects are copied because fit rewrites the rects array on
     * every frame; the copies keep the pair where it was when matched.
     */
    static final class MatchEffect {
        final RectF a;
        final RectF b;
        final Board.TileType type;
        long elapsed;

        MatchEffect(RectF a, RectF b, Board.TileType type) {
            this.a = new RectF(a);
            this.b = new RectF(b);
            this.type = type;
        }
    }

    // The matched pair pops, then both copies shrink toward their midpoint and fade.
    void drawMatchEffect(Canvas canvas) {
        // Effects are clipped to the board area so the pop and the particles do not spill over the
        // HUD.
        canvas.save();
        canvas.clipRect(boardArea);
        for (MatchEffect effect : effects) {
            // t runs from 0 to 1 over EFFECT_MS. Merging starts at t = 0.45 and eases in
            // quadratically, while a sine pop adds up to 12% size at mid-animation. Example at t =
            // 0.75: merge is 0.298 and pop is 0.085, so size is 0.846.
            float t = Math.min(1f, effect.elapsed / (float) EFFECT_MS);
            float merge = Math.max(0f, (t - 0.45f) / 0.55f);
            merge *= merge;
            float pop = (float) Math.sin(t * Math.PI) * 0.12f;
            float size = 1f - 0.80f * merge + pop;
            for (RectF rect : new RectF[]{effect.a, effect.b}) {
                // Both images slide toward the pair's midpoint in proportion to merge, so at t = 1
                // they overlap at 20% size.
                float cx = rect.centerX() + ((effect.a.centerX() + effect.b.centerX()) / 2 - rect.centerX()) * merge;
                float cy = rect.centerY() + ((effect.a.centerY() + effect.b.centerY()) / 2 - rect.centerY()) * merge;
                scratch.set(cx - rect.width() * size / 2, cy - rect.height() * size / 2,
                        cx + rect.width() * size / 2, cy + rect.height() * size / 2);
                // Opacity holds at full until t = 0.32 and then falls linearly to zero; at t =
                // 0.75 the alpha is about 93.
                paint.setAlpha((int) ((1 - Math.max(0, (t - 0.32f) / 0.68f)) * 255));
                canvas.drawBitmap(images[effect.type.ordinal()], null, scratch, paint);
                paint.setAlpha(255);
            }
            // Line thickness grows 16% for every five combo steps, capped at three steps, using
            // integer division: maxCombo 12 gives 1.32 × density and maxCombo 20 gives 1.48.
            float scale = density * (1 + 0.16f * Math.min(game.maxCombo / 5, 3));
            drawConnection(canvas, effect.a, effect.b, t, effect.a.width(), scale,
                    EFFECT_COLORS[store.equipped[2]]);
        }
        canvas.restore();
    }

    /**
     * Draws the link between a matched pair. Over the first 18% of t the line grows out from the
     * midpoint to both tiles, then everything fades linearly with 1 - t.
     */
    void drawConnection(Canvas canvas, RectF a, RectF b, float t, float size, float scale, int color) {
        float mx = (a.centerX() + b.centerX()) / 2, my = (a.centerY() + b.centerY()) / 2;
        float launch = Math.min(1f, t / 0.18f), fade = 1 - t;
        float ax = mx + (a.centerX() - mx) * launch, ay = my + (a.centerY() - my) * launch;
        float bx = mx + (b.centerX() - mx) * launch, by = my + (b.centerY() - my) * launch;
        canvas.save();
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(color);
        // Three stacked strokes, wide and faint, medium, then a thin white core, make a glow;
        // alphas scale with fade.
        paint.setAlpha((int) (90 * fade));
        paint.setStrokeWidth(15 * scale);
        canvas.drawLine(ax, ay, bx, by, paint);
        paint.setAlpha((int) (230 * fade));
        paint.setStrokeWidth(5 * scale);
        canvas.drawLine(ax, ay, bx, by, paint);
        paint.setColor(Color.WHITE);
        paint.setAlpha((int) (255 * fade));
        paint.setStrokeWidth(1.8f * scale);
        canvas.drawLine(ax, ay, bx, by, paint);

        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(color);
        paint.setAlpha((int) (220 * fade));
        paint.setStrokeWidth(2 * scale);
        // A ring around each tile grows from 16% to 76% of the tile width.
        for (RectF rect : new RectF[]{a, b})
            canvas.drawCircle(rect.centerX(), rect.centerY(), size * (0.16f + 0.60f * t), paint);
        paint.setStyle(Paint.Style.FILL);
        // Twenty particles spread on an ellipse squashed to 65% vertically; every third one is
        // white and larger, and all shrink as they fade.
        for (int i = 0; i < 20; i++) {
            double angle = Math.PI * 2 * i / 20;
            float radius = size * (0.12f + 1.10f * t);
            float x = mx + radius * (float) Math.cos(angle);
            float y = my + radius * 0.65f * (float) Math.sin(angle);
            paint.setColor(i % 3 == 0 ? Color.WHITE : color);
            paint.setAlpha((int) (255 * fade));
            canvas.drawCircle(x, y, (i % 3 == 0 ? 3 : 1.8f) * scale * fade, paint);
        }
        paint.setColor(Color.WHITE);
        paint.setAlpha((int) (180 * fade));
        canvas.drawCircle(mx, my, 7 * scale * fade, paint);
        // Alpha, stroke cap and fill style are put back on the shared paint; canvas.save and
        // restore do not reset paint state.
        paint.setAlpha(255);
        paint.setStrokeCap(Paint.Cap.BUTT);
        canvas.restore();
    }

    /**
     * In the wide layout this hands off to the side rails. Below 560 dp of width the labels
     * shorten and the layout name is hidden.
     */
    void drawHud(Canvas canvas, float bx, float by, float bw, float bh) {
        if (sideRail > 0) { drawSideHud(canvas, bx, by, bw, bh); return; }
        float y = by + bh * 0.071f;
        boolean tight = bw / density < 560;
        label(canvas, (game.mode.equals("golden") ? "황금 도전 · "
                : game.mode.equals("daily") ? "오늘의 도전 · "
                : game.mode.equals("journey") ? "여정 " + (game.stage + 1) + " · " : "")
                + game.board.difficulty.label + (!tight && game.mode.equals("free")
                ? "  /  " + game.board.layout : ""),
                bx + 24 * density, y, 13, muted, Paint.Align.LEFT);
        label(canvas, "★ 목표 " + game.targetMs() / 1000 + "초 · " + (game.hintsUsed == 0
                        ? "무힌트 진행 중" : "힌트 사용"),
                bx + 24 * density, by + bh * 0.116f, 10, muted, Paint.Align.LEFT);
        label(canvas, String.format(Locale.KOREA, "%,d", game.score), bx + bw * 0.36f, y, 19,
                ivory, Paint.Align.CENTER);
        label(canvas, (tight ? "패 " : "남은 패 ") + game.board.remaining(), bx + bw * 0.56f, y,
                13, ivory, Paint.Align.CENTER);
        label(canvas, (tight ? "× " : "콤보 ") + game.combo, bx + bw * 0.73f, y, 13, gold,
                Paint.Align.CENTER);
        // The remaining time is shown as mm:ss, so 125000 ms reads 02:05.
        label(canvas, String.format(Locale.ROOT, "%02d:%02d",
                        game.remainingMs / 60000, game.remainingMs / 1000 % 60),
                bx + bw - 28 * density, y, 19, ivory, Paint.Align.RIGHT);

        // Four bottom buttons, each at most 100 dp or 21% of the width, are centred as one row
        // with the gaps counted in.
        float buttonY = by + bh * 0.892f, buttonH = bh * 0.092f;
        float size = Math.min(100 * density, bw * 0.21f);
        float gap = Math.min(18 * density, bw * 0.025f);
        float buttonX = bx + bw / 2 - (size * 4 + 3 * gap) / 2;
        button(canvas, "◇ 힌트 " + game.hints, buttonX, buttonY, size, buttonH, () -> {
            if (!canTapTiles()) return;
            // A new hint is requested only after the previous one expires, so taps within its 1.6
            // s window do not call game.hint again; a null result plays the blocked sound.
            if (hintPair == null || SystemClock.elapsedRealtime() >= hintUntil) {
                hintPair = game.hint();
                hintUntil = SystemClock.elapsedRealtime() + 1600L;
                activity.sounds.play(hintPair == null ? Sounds.Effect.BLOCKED : Sounds.Effect.HINT);
                save();
            }
        });
        button(canvas, "↔ 섞기 " + game.shuffles, buttonX + size + gap, buttonY, size, buttonH, () -> {
            if (!canTapTiles()) return;
            // hintPair is cleared after a successful shuffle because the outlined ids may no
            // longer form a pair; a false result only plays the blocked sound.
            if (game.shuffle(true)) {
                hintPair = null;
                activity.sounds.play(Sounds.Effect.SHUFFLE);
                save();
            } else activity.sounds.play(Sounds.Effect.BLOCKED);
        });
        button(canvas, "Ⅱ 일시정지", buttonX + (size + gap) * 2, buttonY, size, buttonH, () -> {
            // Opens the pause menu only once the deal has finished and while the game is still
            // running.
            if (dealMs == 0 && !game.won && !game.lost) activity.pauseMenu();
        });
        button(canvas, "메인으로", buttonX + (size + gap) * 3, buttonY, size, buttonH, this::returnHome);
        // While a tile is selected, a gold bar under the score grows with matchMs as a share of
        // the difficulty's matchSeconds; for 8 s and 2000 ms it fills a quarter of its 28% width.
        if (game.selected >= 0) {
            float progress = game.matchMs / (game.board.difficulty.matchSeconds * 1000f);
            paint.setColor(gold);
            canvas.drawRect(bx + bw * 0.36f, by + bh * 0.108f,
                    bx + bw * 0.36f + bw * 0.28f * progress,
                    by + bh * 0.108f + 2 * density, paint);
        }
    }

    /**
     * The left rail shows mode, difficulty, score, remaining tiles, combo, timer, target time and
     * hint status. The right rail holds four buttons with the same actions as the bottom row.
     */
    void drawSideHud(Canvas canvas, float bx, float by, float bw, float bh) {
        paint.setColor(0xF20B201A);
        canvas.drawRect(bx, by, bx + sideRail, by + bh, paint);
        canvas.drawRect(bx + bw - sideRail, by, bx + bw, by + bh, paint);
        float x = bx + sideRail / 2;
        boolean narrow = sideRail < 44f * density;
        label(canvas, game.mode.equals("golden") ? "황금" : game.mode.equals("daily") ? "오늘"
                        : game.mode.equals("journey") ? "여정" : "자유", x, by + bh * 0.100f,
                narrow ? 9 : 11, gold, Paint.Align.CENTER);
        label(canvas, game.board.difficulty.label, x, by + bh * 0.170f, narrow ? 10 : 13, ivory,
                Paint.Align.CENTER);
        label(canvas, "점수", x, by + bh * 0.290f, narrow ? 9 : 10, muted, Paint.Align.CENTER);
        label(canvas, String.format(Locale.KOREA, "%,d", game.score), x, by + bh * 0.350f,
                narrow ? 12 : 17, ivory, Paint.Align.CENTER);
        label(canvas, "패 " + game.board.remaining(), x, by + bh * 0.450f, narrow ? 9 : 11, ivory,
                Paint.Align.CENTER);
        label(canvas, "콤보 " + game.combo, x, by + bh * 0.530f, narrow ? 9 : 11, gold,
                Paint.Align.CENTER);
        label(canvas, String.format(Locale.ROOT, "%02d:%02d",
                        game.remainingMs / 60000, game.remainingMs / 1000 % 60), x, by + bh * 0.630f,
                narrow ? 12 : 17, ivory, Paint.Align.CENTER);
        label(canvas, "★ " + game.targetMs() / 1000 + "초", x, by + bh * 0.720f, narrow ? 8 : 10, muted,
                Paint.Align.CENTER);
        label(canvas, game.hintsUsed == 0 ? "무힌트" : "힌트 사용", x, by + bh * 0.780f,
                narrow ? 8 : 10, muted, Paint.Align.CENTER);
        // Golden mode shows the mission as three steps: a check mark for each step below
        // missionStep and the family name from names for the rest, or a single ended or completed
        // message.
        if (game.mode.equals("golden")) {
            String[] names = {"만", "통", "삭", "자"};
            String order = "";
            if (game.missionFailed) order = "미션 종료";
            else if (game.missionStep == 3) order = "미션 완료";
            if (order.isEmpty())
                for (int i = 0; i < 3; i++)
                    order += (i == 0 ? "" : "→") + (i < game.missionStep ? "✓" : names[game.missionFamilies[i]]);
            label(canvas, order, x, by + bh * 0.860f, narrow ? 7 : 9, gold, Paint.Align.CENTER);
            label(canvas, "황금 " + game.goldPairs + "쌍", x, by + bh * 0.920f, 9, gold, Paint.Align.CENTER);
        }
        if (game.selected >= 0) {
            float progress = game.matchMs / (game.board.difficulty.matchSeconds * 1000f);
            paint.setColor(gold);
            canvas.drawRect(bx + 4 * density, by + bh * 0.820f,
                    bx + 4 * density + (sideRail - 8 * density) * progress,
                    by + bh * 0.820f + 2 * density, paint);
        }
        // Each side button is the rail width minus 4 dp on each side and 21% of the height tall.
        float buttonW = sideRail - 8 * density, buttonH = bh * 0.210f;
        float buttonX = bx + bw - sideRail + 4 * density;
        sideButton(canvas, "힌트\n" + game.hints + "회", buttonX, by + bh * 0.055f,
                buttonW, buttonH, () -> {
                    if (!canTapTiles()) return;
                    if (hintPair == null || SystemClock.elapsedRealtime() >= hintUntil) {
                        hintPair = game.hint();
                        hintUntil = SystemClock.elapsedRealtime() + 1600L;
                        activity.sounds.play(hintPair == null
                                ? Sounds.Effect.BLOCKED : Sounds.Effect.HINT);
                        save();
                    }
                });
        sideButton(canvas, "섞기\n" + game.shuffles + "회", buttonX, by + bh * 0.280f,
                buttonW, buttonH, () -> {
                    if (!canTapTiles()) return;
                    if (game.shuffle(true)) {
                        hintPair = null;
                        activity.sounds.play(Sounds.Effect.SHUFFLE);
                        save();
                    } else activity.sounds.play(Sounds.Effect.BLOCKED);
                });
        sideButton(canvas, "일시\n정지", buttonX, by + bh * 0.505f, buttonW, buttonH, () -> {
            if (dealMs == 0 && !game.won && !game.lost) activity.pauseMenu();
        });
        sideButton(canvas, "메인", buttonX, by + bh * 0.730f, buttonW, buttonH, this::returnHome);
    }

    void sideButton(Canvas canvas, String text, float x, float y, float w, float h,
                    Runnable action) {
        RectF rect = new RectF(x, y, x + w, y + h);
        buttons.add(new Button(rect, action));
        // Its pressed look is checked right after adding, so downButton is compared with its own
        // index.
        UiStyle.drawButton(canvas, paint, rect, density, false, downButton == buttons.size() - 1);
        textPaint.setTypeface(UiStyle.MEDIUM);
        String[] lines = text.split("\n");
        // Two-line labels shrink with the button height.
        float fit = Math.min(density, (h - 14 * density) / 30f);
        // fit / density cancels the density that label multiplies back in, so two-line text scales
        // with fit alone.
        label(canvas, lines[0], rect.centerX(),
                rect.centerY() - (lines.length > 1 ? 10 * fit : 0), lines.length > 1 ? 14 * fit / density : 14,
                Color.WHITE, Paint.Align.CENTER);
        // A second line reading "정지" is drawn white at the larger size; any other second line,
        // such as a remaining count, is gold.
        if (lines.length > 1) label(canvas, lines[1], rect.centerX(), rect.centerY() + 11 * fit,
                (lines[1].equals("정지") ? 14 : 12) * fit / density, lines[1].equals("정지") ? Color.WHITE : gold, Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.DEFAULT);
    }

    /**
     * Home menu. Every button is added in drawing order, and the order matters: the difficulty
     * tabs come first, so the play button's index equals the number of difficulties.
     */
    void drawHome(Canvas canvas, float bx, float by, float bw, float bh) {
        // Scales the garden image to cover the whole view, cropping the overflow evenly: a
        // 1600x900 image on a 2400x1080 view scales by 1.5 and is drawn 2400x1350, starting 135 px
        // above the top.
        float scale = Math.max(getWidth() / (float) homeGarden.getWidth(), getHeight() / (float) homeGarden.getHeight());
        float w = homeGarden.getWidth() * scale, h = homeGarden.getHeight() * scale;
        scratch.set((getWidth() - w) / 2, (getHeight() - h) / 2, (getWidth() + w) / 2,
                (getHeight() + h) / 2);
        paint.setAlpha(255);
        canvas.drawBitmap(homeGarden, null, scratch, paint);
        paint.setColor(0x6505120D);
        canvas.drawRect(bx, by, bx + bw, by + bh, paint);
        paint.setAlpha(255);
        // u is the home layout unit. It equals density unless the height is under 365 dp: bh 900
        // at density 3 gives 2.47, so the whole menu shrinks to fit short screens.
        float u = Math.min(density, bh / 365f);
        float margin = bx + 0.07f * bw, columnWidth = 0.34f * bw;
        paint.setColor(HOME_DOT);
        float headerY = by + 0.095f * bh;
        canvas.drawCircle(margin + 3 * u, headerY, 2.5f * u, paint);
        float label = 9.5f * u;
        homeText(canvas, "M O O N L I T   T I L E S", margin + 16 * u, headerY, label, HOME_DOT);
        canvas.save();
        float profileCenter = bx + 0.81f * bw;
        // The avatar is drawn at 58% size by scaling the canvas around its centre; save and
        // restore keep the scale from affecting anything else.
        canvas.scale(0.58f, 0.58f, profileCenter, headerY);
        drawAvatar(canvas, profileCenter, headerY, store.equipped[0]);
        canvas.restore();
        label(canvas, "Lv. " + store.level() + "    ·    " + store.coins + " 코인", bx + 0.94f * bw, headerY,
                10.5f * u / density, HOME_TEXT, Paint.Align.RIGHT);

        // The wordmark keeps its aspect ratio at 24.8% of the height, reduced if it would be wider
        // than the left column.
        float logoHeight = 0.248f * bh;
        float logoWidth = homeWordmark.getWidth() * logoHeight / homeWordmark.getHeight();
        if (logoWidth > columnWidth) {
            logoHeight *= columnWidth / logoWidth;
            logoWidth = columnWidth;
        }
        scratch.set(margin - 4 * u, by + 0.150f * bh, margin - 4 * u + logoWidth,
                by + 0.150f * bh + logoHeight);
        canvas.drawBitmap(homeWordmark, null, scratch, paint);
        float hero = 12 * u;
        homeText(canvas, "달빛이 머무는 곳, 패를 맞추는 시간.", margin, by + 0.432f * bh, hero, 0xFFC0C9B8);
        float rule = by + 0.507f * bh;
        paint.setColor(0xFF83764F);
        canvas.drawRect(margin, rule, margin + 26 * u, rule + u, paint);
        homeText(canvas, "자유 플레이", margin + 37 * u, rule, 9 * u, 0xFFABA991);
        float difficultyY = by + bh * 0.550f;
        // The column is split into one equal tab per difficulty; each tab only changes
        // homeDifficulty and redraws.
        float cell = columnWidth / Board.Difficulty.values().length;
        paint.setColor(0xFF455547);
        float underlineY = difficultyY + 33 * u;
        canvas.drawRect(margin, underlineY, margin + columnWidth, difficultyY + 34 * u, paint);
        for (Board.Difficulty difficulty : Board.Difficulty.values()) {
            RectF rect = new RectF(margin + difficulty.ordinal() * cell, difficultyY,
                    margin + (difficulty.ordinal() + 1) * cell, underlineY);
            buttons.add(new Button(rect, () -> {
                homeDifficulty = difficulty;
                invalidate();
            }));
            boolean selected = homeDifficulty == difficulty;
            label(canvas, difficulty.label, rect.centerX(), rect.centerY(), hero / density,
                    selected ? HOME_TEXT : 0xFF86968A, Paint.Align.CENTER);
            if (selected) {
                paint.setColor(HOME_ACCENT);
                canvas.drawRect(rect.centerX() - hero, rect.bottom - u, rect.centerX() + hero, rect.bottom, paint);
            }
        }
        // One description per difficulty, indexed by ordinal, so the array must keep the same
        // length and order as Board.Difficulty.
        String[] descriptions = {
                "여유로운 시작 · 긴 시간, 넉넉한 도움",
                "깊어지는 몰입 · 두 겹의 패를 풀어보세요",
                "고요한 도전 · 세 겹의 패, 더 큰 보상",
                "달인의 도전 · 네 겹의 패, 5분의 승부"
        };
        homeText(canvas, descriptions[homeDifficulty.ordinal()], margin,
                difficultyY + 49 * u, label, 0xFF8FA393);

        // A game counts as resumable when it exists and is neither won nor lost; the play button
        // then resumes it, and otherwise starts a new game at the chosen difficulty.
        boolean resumable = game != null && !game.won && !game.lost;
        float playTop = by + 0.705f * bh;
        RectF play = new RectF(margin, playTop, margin + columnWidth * 0.69f,
                playTop + 48 * u);
        buttons.add(new Button(play, () -> {
            if (resumable) resume();
            else start(System.currentTimeMillis(), homeDifficulty);
        }));
        // The pressed check uses the difficulty count because the tabs occupy indices 0 to count -
        // 1 and this button was added right after them.
        UiStyle.drawButton(canvas, paint, play, u, true, downButton == Board.Difficulty.values().length);
        textPaint.setTypeface(UiStyle.MEDIUM);
        label(canvas, resumable ? "이어하기 · " + game.board.difficulty.label : "시작하기",
                play.centerX() - 8 * u, play.centerY(), 14 * u / density, 0xFF1C362C, Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.DEFAULT);
        paint.setColor(0xFF38503C);
        paint.setStrokeWidth(1.5f * u);
        // Draws a small arrow made of three strokes near the right end of the play button.
        float arrowX = play.right - 21 * u;
        canvas.drawLine(arrowX - 7 * u, play.centerY(), arrowX, play.centerY(), paint);
        canvas.drawLine(arrowX - 3 * u, play.centerY() - 3 * u, arrowX, play.centerY(), paint);
        canvas.drawLine(arrowX - 3 * u, play.centerY() + 3 * u, arrowX, play.centerY(), paint);
        if (resumable) {
            RectF fresh = new RectF(play.right + 10 * u, play.top,
                    margin + columnWidth, play.bottom);
            // The new-game button, shown only next to a resumable game, goes through the
            // activity's confirmation before starting a new game.
            buttons.add(new Button(fresh, () -> activity.confirmNew(
                    () -> start(System.currentTimeMillis(), homeDifficulty))));
            UiStyle.drawButton(canvas, paint, fresh, u, false, downButton == buttons.size() - 1);
            label(canvas, "새 게임", fresh.centerX(), fresh.centerY(), hero / density, HOME_TEXT, Paint.Align.CENTER);
        }

        float right = bx + 0.55f * bw, modeW = 0.38f * bw, slotY = by + 0.240f * bh;
        homeText(canvas, "매일, 조금 다른 즐거움", right, by + 0.18f * bh, 11 * u, HOME_MUTED);
        homeMode(canvas, "01   오늘의 도전", "매일 새로운 한 판", right, slotY, modeW, u,
                () -> activity.openScreen("daily"));
        homeMode(canvas, "02   정원 여정", "별을 모으는 여정", right, slotY + 57 * u, modeW, u,
                () -> activity.openScreen("journey"));
        homeMode(canvas, "03   황금 도전", "황금패 연쇄 미션", right, slotY + 114 * u, modeW, u,
                () -> activity.openScreen("golden"));
        RectF quests = new RectF(right, slotY + 178 * u, right + modeW * 0.49f,
                slotY + 222 * u);
        buttons.add(new Button(quests, () -> activity.openScreen("achievements")));
        float linkSize = 13 * u;
        label(canvas, "도전 과제  ›", quests.left, quests.centerY(), linkSize / density,
                HOME_TEXT, Paint.Align.LEFT);
        RectF garden = new RectF(right + modeW * 0.54f, quests.top,
                right + modeW, quests.bottom);
        buttons.add(new Button(garden, () -> activity.openScreen("garden")));
        label(canvas, "나의 정원  ›", garden.left, garden.centerY(), linkSize / density,
                HOME_TEXT, Paint.Align.LEFT);

        paint.setColor(HOME_RULE);
        canvas.drawRect(margin, by + bh - 62 * u, bx + 0.93f * bw, by + bh - 61 * u, paint);
        // Five footer links share 90% of the width, with four 8u gaps between them.
        float linkY = by + bh - 56 * u, linkW = (0.9f * bw - 4 * 8 * u) / 5;
        float lx = bx + 0.05f * bw;
        homeLink(canvas, "꾸미기", lx, linkY, linkW, u, () -> activity.shop(0));
        homeLink(canvas, "플레이 방법", lx + (8 * u + linkW), linkY, linkW, u, activity::help);
        homeLink(canvas, "옵션", lx + (8 * u + linkW) * 2, linkY, linkW, u, activity::options);
        homeLink(canvas, "게임정보", lx + (8 * u + linkW) * 3, linkY, linkW, u, activity::gameInfo);
        homeLink(canvas, "게임 종료", lx + (8 * u + linkW) * 4, linkY, linkW, u, activity::exitGame);
    }

    /**
     * size is in pixels here, so it is divided by density before label multiplies it back.
     */
    void homeText(Canvas canvas, String text, float x, float y, float size, int color) {
        textPaint.setTypeface(Typeface.DEFAULT);
        label(canvas, text, x, y, size / density, color, Paint.Align.LEFT);
        textPaint.setTypeface(Typeface.DEFAULT);
    }

    void homeLink(Canvas canvas, String text, float x, float y, float w, float u, Runnable action) {
        RectF rect = new RectF(x, y, x + w, y + 48 * u);
        // Pressed state is worked out before adding, so downButton is compared with the index this
        // link is about to take.
        boolean pressed = downButton == buttons.size();
        buttons.add(new Button(rect, action));
        if (pressed) {
            paint.setColor(0x284C715A);
            canvas.drawRect(rect, paint);
        }
        textPaint.setTypeface(UiStyle.MEDIUM);
        label(canvas, text, rect.centerX(), rect.centerY(), 14 * u / density, HOME_TEXT, Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.DEFAULT);
    }

    void homeMode(Canvas canvas, String title, String subtitle, float x, float y, float w, float u,
                  Runnable action) {
        RectF rect = new RectF(x, y, x + w, y + 52 * u);
        if (downButton == buttons.size()) {
            paint.setColor(0x284C715A);
            canvas.drawRect(rect, paint);
        }
        buttons.add(new Button(rect, action));
        textPaint.setTypeface(UiStyle.MEDIUM);
        label(canvas, title, x, y + 16 * u, 17 * u / density, HOME_TEXT, Paint.Align.LEFT);
        textPaint.setTypeface(Typeface.DEFAULT);
        label(canvas, subtitle, x + 30 * u, y + 36 * u, 10 * u / density, HOME_MUTED, Paint.Align.LEFT);
        label(canvas, "›", rect.right - 8 * u, rect.centerY(), 22 * u / density, HOME_ACCENT, Paint.Align.RIGHT);
        paint.setColor(0xFF425546);
        canvas.drawRect(x, rect.bottom, x + w, rect.bottom + u, paint);
    }

    /**
     * Clears buttons first, so while the panel is up only its three buttons can be tapped, even
     * though the HUD buttons are still painted beneath it.
     */
    void drawTerminal(Canvas c, float bx, float by, float bw, float bh) {
        buttons.clear();
        paint.setColor(0xCE071510);
        c.drawRect(0, 0, getWidth(), getHeight(), paint);
        paint.setColor(0xF510251F);
        c.drawRect(bx + 0.12f * bw, by + 0.100f * bh, bx + 0.88f * bw, by + 0.870f * bh, paint);
        paint.setColor(0xFF6B7154);
        c.drawRect(bx + 0.44f * bw, by + 0.120f * bh, bx + 0.56f * bw,
                by + 0.120f * bh + density, paint);
        label(c, "M O O N L I T   T I L E S", bx + bw / 2, by + 0.170f * bh, 9,
                gold, Paint.Align.CENTER);
        textPaint.setTypeface(UiStyle.MEDIUM);
        label(c, game.won ? "달빛을 모두 모았습니다" : "달이 저물었습니다", bx + bw / 2,
                by + 0.245f * bh, 25, ivory, Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.DEFAULT);
        label(c, game.won ? Progress.stars(game.stars()) : "다시 도전할 수 있습니다", bx + bw / 2,
                by + 0.340f * bh, game.won ? 35 : 18, gold, Paint.Align.CENTER);
        // The target-time tick needs both a win and a play time within the target; the hint tick
        // needs zero hints used.
        label(c, "완료  ·  " + game.targetMs() / 1000 + "초 이내 " + (
                        game.won && game.playedMs() <= game.targetMs() ? "✓" : "—")
                        + "  ·  힌트 없이 " + (game.hintsUsed == 0 ? "✓" : "—"),
                bx + bw / 2, by + 0.430f * bh, 14, ivory, Paint.Align.CENTER);
        label(c, "점수 " + game.score + "  ·  최대 " + game.maxCombo + "콤보"
                + (game.mode.equals("golden") ? "  ·  도전 +" + game.specialScore
                : "  ·  " + game.playedMs() / 1000 + "초"), bx + bw / 2, by + 0.510f * bh,
                16, gold, Paint.Align.CENTER);
        // After a win, this line shows paidCoins alongside the combo coins and the
        // first-completion bonus (daily plus stage bonus).
        label(c, game.won ? "+" + game.paidCoins + " 코인  (콤보 +" + game.comboCoins()
                        + " · 첫 완료 +" + (game.dailyBonus + game.stageBonus) + ")"
                        : "콤보 코인은 판을 완료하면 지급됩니다",
                bx + bw / 2, by + 0.585f * bh, 13, muted, Paint.Align.CENTER);
        float buttonW = Math.min(135 * density, bw * 0.27f), gap = 10 * density;
        float buttonX = bx + bw / 2 - (buttonW * 3 + 2 * gap) / 2, buttonY = by + 0.680f * bh;
        button(c, "새로하기", buttonX, buttonY, buttonW, 48 * density, this::retry);
        // The middle button moves on with next() after a win, with its label depending on the
        // mode; after a loss it opens the achievements screen.
        button(c, game.won ? (game.mode.equals("journey") ? "다음 여정"
                        : game.mode.equals("daily") ? "오늘의 기록" : "다음 판")
                        : "도전 과제", buttonX + buttonW + gap, buttonY, buttonW, 48 * density, true,
                () -> { if (game.won) next(); else activity.openScreen("achievements"); });
        button(c, "메인으로", buttonX + (buttonW + gap) * 2, buttonY, buttonW, 48 * density,
                this::returnHome);
    }

    /**
     * size is in dp-like units and multiplied by density. y is the vertical centre of the text:
     * subtracting half of ascent plus descent moves the baseline so the glyphs are centred on y.
     */
    void label(Canvas canvas, String text, float x, float y, float size, int color, Paint.Align align) {
        textPaint.setTextSize(size * density);
        textPaint.setColor(color);
        textPaint.setTextAlign(align);
        canvas.drawText(text, x, y - (textPaint.ascent() + textPaint.descent()) / 2, textPaint);
    }

    void button(Canvas canvas, String text, float x, float y, float w, float h, Runnable action) {
        button(canvas, text, x, y, w, h, false, action);
    }

    void button(Canvas canvas, String text, float x, float y, float w, float h,
                boolean primary, Runnable action) {
        // The button is registered before drawing, so its pressed look compares downButton with
        // the index it just took.
        RectF rect = new RectF(x, y, x + w, y + h);
        buttons.add(new Button(rect, action));
        UiStyle.drawButton(canvas, paint, rect, density, primary, downButton == buttons.size() - 1);
        textPaint.setTypeface(UiStyle.MEDIUM);
        label(canvas, text, rect.centerX(), rect.centerY(), 13, primary ? 0xFF203C30 : ivory,
                Paint.Align.CENTER);
        textPaint.setTypeface(Typeface.DEFAULT);
    }

    /**
     * Draws the avatar as a 44 dp square centred on the point.
     */
    void drawAvatar(Canvas c, float cx, float cy, int index) {
        float r = 22 * density;
        paint.setAlpha(255);
        c.drawBitmap(avatars[index], null, new RectF(cx - r, cy - r, cx + r, cy + r), paint);
    }

    void drawTable(Canvas c, RectF r, int index) {
        paint.setColor(TABLE_COLORS[index]);
        paint.setAlpha(255);
        c.drawRect(r, paint);
        // Designs 3 to 5 add the matching avatar, at alpha 24 and 80% of the shorter side, centred
        // on the table.
        if (index >= 3) {
            float size = Math.min(r.width(), r.height()) * 0.80f;
            paint.setAlpha(24);
            c.drawBitmap(avatars[index - 3], null, new RectF(r.centerX() - size / 2, r.centerY() - size / 2,
                    r.centerX() + size / 2, r.centerY() + size / 2), paint);
            paint.setAlpha(255);
        }
    }

    /**
     * Card back: an ivory rounded card, a coloured window chosen by index from four colours, a
     * diagonal lattice clipped to the window, and a central medallion.
     */
    void drawBack(Canvas c, RectF r, int index) {
        int[] colors = {0xFF175143, 0xFF674E24, 0xFF182B50, 0xFF4B364C};
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xFFE8DFC4);
        c.drawRoundRect(r, r.width() * 0.08f, r.width() * 0.08f, paint);
        RectF window = new RectF(r);
        window.inset(r.width() * 0.07f, r.height() * 0.05f);
        paint.setColor(colors[index]);
        c.drawRoundRect(window, r.width() * 0.05f, r.width() * 0.05f, paint);
        c.save();
        c.clipRect(window);
        paint.setColor(0x77DCCB94);
        paint.setStrokeWidth(Math.max(1, r.width() * 0.012f));
        // Pairs of crossing lines one tile-width tall, spaced 24% of the width apart, start one
        // width above the window so the lattice also covers the top edge.
        for (float y = window.top - r.width(); y < window.bottom; y += r.width() * 0.24f) {
            c.drawLine(window.left, y, window.right, y + r.width(), paint);
            c.drawLine(window.left, y + r.width(), window.right, y, paint);
        }
        c.restore();
        paint.setColor(colors[index]);
        c.drawCircle(r.centerX(), r.centerY(), r.width() * 0.27f, paint);
        paint.setColor(0xFFE9D5A0);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(r.width() * 0.02f);
        c.drawCircle(r.centerX(), r.centerY(), r.width() * 0.23f, paint);
        paint.setStyle(Paint.Style.FILL);
        // Design 2 puts a ring of eight dots in the medallion; the others draw a crescent by
        // covering a light disc with an offset disc in the back colour.
        if (index == 2) {
            for (int i = 0; i < 8; i++) {
                double a = i * Math.PI / 4;
                c.drawCircle(r.centerX() + (float) Math.cos(a) * r.width() * 0.13f,
                        r.centerY() + (float) Math.sin(a) * r.width() * 0.13f, r.width() * 0.025f, paint);
            }
        } else {
            c.drawCircle(r.centerX(), r.centerY(), r.width() * 0.13f, paint);
            paint.setColor(colors[index]);
            c.drawCircle(r.centerX() + r.width() * 0.06f, r.centerY() - r.width() * 0.035f,
                    r.width() * 0.11f, paint);
        }
        paint.setAlpha(255);
    }

    /**
     * Returns the topmost non-removed tile under the point, or -1. It uses the same pressed
     * geometry as drawing, then samples the tile image's alpha so that transparent corners let
     * touches fall through to the tile below.
     */
    int hit(float x, float y) {
        if (game == null) return -1;
        for (int i = drawOrder.size() - 1; i >= 0; i--) {
            Board.Tile tile = drawOrder.get(i);
            if (tile.removed) continue;
            transformed(tile.position.id, scratch);
            if (!scratch.contains(x, y)) continue;
            Bitmap image = images[tile.type.ordinal()];
            // Maps the touch to image pixels: 30% across a tile drawn from a 320 px wide image
            // gives column 96. Alpha must exceed 32 out of 255 to count.
            int sx = (int) ((x - scratch.left) / scratch.width() * image.getWidth());
            int sy = (int) ((y - scratch.top) / scratch.height() * image.getHeight());
            if (Color.alpha(image.getPixel(sx, sy)) > 32) return tile.position.id;
        }
        return -1;
    }

    /**
     * A tappable rect with the action it runs on release, registered while drawing.
     */
    static final class Button {
        final RectF bounds;
        final Runnable action;

        Button(RectF bounds, Runnable action) {
            this.bounds = bounds;
            this.action = action;
        }
    }

    void resetPointer() {
        twoFingerSelection = false;
        pointer = -1;
        downTile = -1;
        pressed = -1;
        downButton = -1;
        secondPointer = -1;
        secondTile = -1;
        secondPressed = -1;
    }

    /**
     * Tiles accept input only after the deal, outside the home menu, and while a game exists and
     * is unpaused and unfinished.
     */
    boolean canTapTiles() {
        return dealMs == 0 && !home && game != null && !game.paused && !game.won && !game.lost;
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        int index = event.getActionIndex();
        // A fresh gesture clears all old pointer state. Buttons are checked from the last drawn,
        // so an overlay's buttons win, and a button hit stops tile handling; otherwise the tile
        // under the finger starts its press.
        if (action == MotionEvent.ACTION_DOWN) {
            resetPointer();
            pointer = event.getPointerId(0);
            float x = event.getX(), y = event.getY();
            for (int i = buttons.size() - 1; i >= 0; i--) {
                if (buttons.get(i).bounds.contains(x, y)) {
                    downButton = i;
                    invalidate();
                    return true;
                }
            }
            if (canTapTiles()) {
                pressed = downTile = hit(x, y);
                invalidate();
            }
            return true;
        }

        if (action == MotionEvent.ACTION_POINTER_DOWN) {
            // Extra fingers are ignored while a button is held. A finger landing on a tile already
            // held by the other finger gets no tile. If the primary slot was freed by an earlier
            // release, the new finger takes it, otherwise the secondary slot; third and later
            // fingers are ignored.
            if (downButton < 0 && canTapTiles()) {
                int pointerId = event.getPointerId(index);
                int candidate = hit(event.getX(index), event.getY(index));
                if (candidate == downTile || candidate == secondTile) candidate = -1;
                if (pointer < 0) {
                    pointer = pointerId;
                    downTile = candidate;
                    pressed = candidate;
                } else if (secondPointer < 0) {
                    secondPointer = pointerId;
                    secondTile = candidate;
                    secondPressed = candidate;
                }
                if (downTile >= 0 && secondTile >= 0) twoFingerSelection = true;
                invalidate();
            }
            return true;
        }

        if (action == MotionEvent.ACTION_CANCEL) {
            resetPointer();
            invalidate();
            return true;
        }

        if (action == MotionEvent.ACTION_MOVE) {
            // Sliding a finger off its tile cancels that tile's press. A held button is dropped
            // when the finger leaves it or when its index no longer exists in the rebuilt list.
            int primaryIndex = event.findPointerIndex(pointer);
            int secondaryIndex = event.findPointerIndex(secondPointer);
            if (primaryIndex >= 0) {
                float x = event.getX(primaryIndex), y = event.getY(primaryIndex);
                if (downTile >= 0 && hit(x, y) != downTile) { downTile = -1; pressed = -1; }
                if (downButton >= 0 && (downButton >= buttons.size()
                        || !buttons.get(downButton).bounds.contains(x, y))) downButton = -1;
            }
            if (secondaryIndex >= 0 && secondTile >= 0
                    && hit(event.getX(secondaryIndex), event.getY(secondaryIndex)) != secondTile) {
                secondTile = -1;
                secondPressed = -1;
            }
            invalidate();
            return true;
        }

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
            int releasedId = event.getPointerId(index);
            boolean primary = releasedId == pointer;
            // Releases from fingers that were never tracked are ignored.
            if (!primary && releasedId != secondPointer) return true;
            float x = event.getX(index), y = event.getY(index);
            // A button fires only for the primary finger, and only if it is released inside the
            // button. Pointer state is reset before the action runs, because the action may start
            // a new game or change screens.
            if (primary && downButton >= 0 && downButton < buttons.size()
                    && buttons.get(downButton).bounds.contains(x, y)) {
                Runnable runnable = buttons.get(downButton).action;
                boolean fromMainMenu = home;
                resetPointer();
                if (fromMainMenu) activity.sounds.play(Sounds.Effect.UI);
                runnable.run();
            } else {
                // The released finger's slot is cleared before the tap is applied. The tile counts
                // only if the finger is still over the tile it pressed and tiles are accepted.
                int releasedTile = primary ? downTile : secondTile;
                if (primary) {
                    pointer = -1;
                    downTile = -1;
                    pressed = -1;
                    downButton = -1;
                } else {
                    secondPointer = -1;
                    secondTile = -1;
                    secondPressed = -1;
                }
                if (releasedTile >= 0 && canTapTiles() && hit(x, y) == releasedTile) {
                    // Tile count, combo coins and rearrangements are captured before the tap, so
                    // the sounds and notices below can tell what the tap changed.
                    int previous = game.selected;
                    boolean valid = Board.free(game.board.tiles, game.board.tile(releasedTile));
                    int beforeCount = game.board.remaining();
                    int beforeCoins = game.comboCoins();
                    int beforeShuffles = game.rearrangements;
                    // The effect is built only for a would-be match (an earlier selection, a
                    // different free tile of the same type), using rects from before the tap,
                    // because the tap may remove the pair.
                    MatchEffect effect = previous < 0 || previous == releasedTile || !valid
                            || game.board.tile(previous).type != game.board.tile(releasedTile).type
                            ? null : new MatchEffect(rects[previous], rects[releasedTile],
                            game.board.tile(releasedTile).type);
                    // With two fingers down, releasing the tile that is already selected resets
                    // matchMs to the full matchSeconds value instead of calling tap, which would
                    // deselect it.
                    boolean secondarySelect = twoFingerSelection && previous == releasedTile && valid;
                    if (secondarySelect) {
                        game.matchMs = game.board.difficulty.matchSeconds * 1000L;
                    } else {
                        game.tap(releasedTile);
                    }
                    // A drop in remaining tiles means the tap cleared a pair; a change in
                    // rearrangements during that tap also plays the shuffle sound.
                    boolean cleared = game.board.remaining() < beforeCount;
                    if (cleared) {
                        effects.add(effect);
                        if (game.rearrangements != beforeShuffles)
                            activity.sounds.play(Sounds.Effect.SHUFFLE);
                    }
                    if (game.comboCoins() > beforeCoins) {
                        comboNotice = game.comboCoins() - beforeCoins;
                        comboNoticeUntil = SystemClock.elapsedRealtime() + COMBO_NOTICE_MS;
                    }
                    // Sound choice in order: blocked for a tile that is not free; win or match for
                    // a clear; otherwise deselect when re-tapping the selection, mismatch when
                    // another tile was selected, and select in every other case, including the
                    // two-finger timer reset.
                    Sounds.Effect sound = !valid ? Sounds.Effect.BLOCKED
                            : cleared ? (game.won ? Sounds.Effect.WIN : Sounds.Effect.MATCH)
                            : !secondarySelect ? (previous == releasedTile ? Sounds.Effect.DESELECT
                            : previous >= 0 ? Sounds.Effect.MISMATCH : Sounds.Effect.SELECT)
                            : Sounds.Effect.SELECT;
                    activity.sounds.play(sound);
                    // After a clear both fingers lose their tiles, so the remaining finger cannot
                    // later act on a removed tile.
                    if (cleared) {
                        downTile = -1;
                        pressed = -1;
                        secondTile = -1;
                        secondPressed = -1;
                    }
                    hintPair = null;
                    save();
                    // Reports the tap as a click for accessibility services.
                    performClick();
                }
                // The last finger lifting ends the gesture, so all pointer state is cleared.
                if (action == MotionEvent.ACTION_UP) resetPointer();
            }
            invalidate();
            return true;
        }
        return true;
    }

    /**
     * Overridden so accessibility clicks are accepted; the actual tile action is carried out in
     * onTouchEvent.
     */
    @Override public boolean performClick() {
        super.performClick();
        return true;
    }
}
