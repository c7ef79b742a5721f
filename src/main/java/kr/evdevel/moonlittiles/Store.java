/*
 * Keeps the player's local progress in a private SharedPreferences file: coins, experience, win
 * counters, cosmetic item ownership and equipment per category, garden decorations with normalized
 * positions, stage and daily stars, quest claims, and one in-progress game saved as JSON. The
 * constructor loads the cached fields into memory. Mutating methods change those fields and then
 * call persist, which writes every cached field back through one editor and applies it. reward
 * folds a won Game into counters and coins, and restore rebuilds a paused Game from the stored
 * JSON, returning null when it cannot read it. Stage stars, daily stars and quest claims are not
 * cached; they are read straight from preferences each time.
 */
package kr.evdevel.moonlittiles;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Store {
    /**
     * Rows line up with the four categories of owned and equipped, and the row lengths 3, 6, 3 and
     * 4 match the owned rows.
     */
    static final String[][] NAMES = {
        {"초승달", "연꽃", "학"},
        {"비취 정원", "먹빛 밤", "매화빛", "달빛 뜰", "연꽃 연못", "학의 정원"},
        {"금빛 여운", "비취 물결", "은빛 숨결"},
        {"비취 격자", "금빛 마름모", "별빛 밤", "정원의 인장"}
    };
    /**
     * These share the index space 0..5 with GARDEN_PRICES, gardenOwned, gardenPlaced, gardenX and
     * gardenY.
     */
    static final String[] GARDEN_NAMES = {"달빛 석등", "비단잉어 연못", "벚꽃나무", "붉은 아치교", "구름 소나무", "달빛 정자"};
    static final int[] GARDEN_PRICES = {1200, 3000, 2000, 2600, 1800, 4000};

    final SharedPreferences preferences;
    /**
     * Each counter is mirrored under a preference key of the same name; best, bestCombo and
     * bestCross are only ever raised through Math.max.
     */
    int coins, xp, wins, best, masterWins, dailyWins, threeStarWins, bestCombo, bestCross;
    final int[] equipped = new int[4];
    /**
     * Item 0 of each category starts owned and is never loaded or stored, because the constructor
     * and persist loop from item 1, so it stays true.
     */
    final boolean[][] owned = {
        {true, false, false}, {true, false, false, false, false, false},
        {true, false, false}, {true, false, false, false}
    };
    final boolean[] gardenOwned = new boolean[6];
    final boolean[] gardenPlaced = new boolean[6];
    /**
     * Default positions as fractions of the garden area; values stored in preferences replace them
     * on load.
     */
    final float[] gardenX = {.22f, .52f, .78f, .47f, .2f, .77f};
    final float[] gardenY = {.68f, .8f, .6f, .53f, .48f, .45f};

    Store(Context context) {
        preferences = context.getSharedPreferences("moonlit-local", Context.MODE_PRIVATE);
        coins = preferences.getInt("coins", 0); xp = preferences.getInt("xp", 0);
        wins = preferences.getInt("wins", 0); best = preferences.getInt("best", 0);
        masterWins = preferences.getInt("masterWins", 0);
        dailyWins = preferences.getInt("dailyWins", 0);
        threeStarWins = preferences.getInt("threeStarWins", 0);
        bestCombo = preferences.getInt("bestCombo", 0);
        bestCross = preferences.getInt("bestCross", 0);
        for (int index = 0; index < 6; index++) {
            gardenOwned[index] = preferences.getBoolean("gardenOwned" + index, false);
            gardenPlaced[index] = preferences.getBoolean("gardenPlaced" + index, false);
            gardenX[index] = preferences.getFloat("gardenX" + index, gardenX[index]);
            gardenY[index] = preferences.getFloat("gardenY" + index, gardenY[index]);
        }
        for (int category = 0; category < owned.length; category++) {
            // A missing key gives 0, the free starting item of the category.
            equipped[category] = preferences.getInt("equipped" + category, 0);
            for (int item = 1; item < owned[category].length; item++) owned[category][item] = preferences.getBoolean("owned" + category + item, false);
        }
    }

    /**
     * Example: xp 1499 gives 1 + 2 = level 3.
     */
    int level() { return 1 + xp / 500; }

    /**
     * Equipping an owned item costs nothing; an unowned item is paid for once and then owned. A
     * false result leaves coins, ownership and equipment unchanged. A true result persists without
     * touching the saved game.
     */
    boolean buyOrEquip(int category, int item) {
        // Items unlocked by journey progress cannot be bought.
        if (!owned[category][item] && unlockStage(category, item) > 0) return false;
        int cost = price(category, item);
        if (!owned[category][item] && coins < cost) return false;
        if (!owned[category][item]) { coins -= cost; owned[category][item] = true; }
        equipped[category] = item; persist(null, false, false); return true;
    }

    /**
     * Category 3 costs 0, 1600, 2400, 3200 for items 0 to 3; other categories cost 800 per index,
     * so item 0 is free and item 5 costs 4000.
     */
    static int price(int category, int item) {
        if (category == 3) return item == 0 ? 0 : 800 + item * 800;
        return item * 800;
    }

    /**
     * Returns how many journey stages must be cleared before the item is granted: category 1 items
     * 3, 4, 5 give 6, 12, 18, and category 3 item 3 gives 18. This agrees with reward, which
     * grants them on clearing stage indices 5, 11 and 17.
     */
    static int unlockStage(int category, int item) {
        if (category == 1 && item >= 3) return (item - 2) * 6;
        if (category == 3 && item == 3) return 18;
        return 0;
    }

    /**
     * Coins are taken only on the first purchase; an owned piece is simply placed again. With too
     * few coins it returns false and nothing is placed.
     */
    boolean buyGarden(int index) {
        if (!gardenOwned[index]) {
            int cost = GARDEN_PRICES[index];
            if (coins < cost) return false;
            coins -= cost; gardenOwned[index] = true;
        }
        gardenPlaced[index] = true;
        persist(null, false, false); return true;
    }

    /**
     * Unowned pieces are ignored. Positions are clamped to x in 0.1..0.9 and y in 0.4..0.9, so
     * (1.2, 0.1) becomes (0.9, 0.4).
     */
    void placeGarden(int index, float x, float y) {
        if (!gardenOwned[index]) return;
        gardenX[index] = Math.max(.1f, Math.min(.9f, x));
        gardenY[index] = Math.max(.4f, Math.min(.9f, y));
        gardenPlaced[index] = true;
        persist(null, false, false);
    }

    /**
     * Only hides the piece; ownership and its position are kept.
     */
    void removeGarden(int index) { gardenPlaced[index] = false; persist(null, false, false); }
    int stageStars(int stage) { return preferences.getInt("stageStars" + stage, 0); }
    /**
     * Stage n opens once stage n - 1 has at least one star.
     */
    boolean stageOpen(int stage) { return stage == 0 || stageStars(stage - 1) > 0; }
    int totalStars() { int sum = 0; for (int i = 0; i < Progress.STAGES; i++) sum += stageStars(i); return sum; }

    /**
     * The count includes the four starting items, so a fresh store reports 4 of 22, the 22 being 3
     * + 6 + 3 + 4 items plus 6 garden pieces.
     */
    int collected() {
        int count = 0;
        for (boolean[] values : owned) for (boolean value : values) if (value) count++;
        for (boolean value : gardenOwned) if (value) count++;
        return count;
    }

    int collectionSize() {
        int count = gardenOwned.length;
        for (boolean[] values : owned) count += values.length;
        return count;
    }

    /**
     * Quests 0 and 1 both read wins and quest 7 reads the collection count; an index of 8 or more
     * throws ArrayIndexOutOfBoundsException.
     */
    int questValue(int quest) {
        return new int[]{wins, wins, masterWins, bestCombo, bestCross, dailyWins, threeStarWins, collected()}[quest];
    }

    boolean claimed(int quest) { return preferences.getBoolean("quest" + quest, false); }

    /**
     * The claimed flag and the added coins go into the same editor, so they are applied together.
     */
    boolean claim(int quest) {
        if (claimed(quest) || questValue(quest) < Progress.GOALS[quest]) return false;
        coins += Progress.REWARDS[quest];
        persist(preferences.edit().putBoolean("quest" + quest, true), null, false, false);
        return true;
    }

    /**
     * game.rewarded is set before any change and is written with the saved game, so a restored or
     * repeated call cannot pay twice. Example: multiplier 2, comboCoins 15 and a first daily clear
     * give paidCoins 60 + 15 + 80 = 155 and xp + 200.
     */
    void reward(Game game) {
        if (!game.won || game.rewarded) return;
        game.rewarded = true; wins++;
        if (game.board.difficulty == Board.Difficulty.MASTER) masterWins++;
        if (game.stars() == 3) threeStarWins++;
        bestCombo = Math.max(bestCombo, game.maxCombo);
        bestCross = Math.max(bestCross, game.crossLayerMatches);
        SharedPreferences.Editor editor = preferences.edit();
        // Daily stars are kept per challengeDay; only the first win that day pays 80 and counts a
        // daily win, and replays can only raise the stored stars.
        if (game.mode.equals("daily")) {
            String key = "dailyStars" + game.challengeDay;
            int current = preferences.getInt(key, 0);
            if (current == 0) { game.dailyBonus = 80; dailyWins++; }
            editor.putInt(key, Math.max(current, game.stars()));
        }
        if (game.mode.equals("journey")) {
            // Both stageStars reads happen before the editor is applied, so they see the value
            // from before this win; the 60 bonus is paid only on a first clear.
            if (stageStars(game.stage) == 0) game.stageBonus = 60;
            editor.putInt("stageStars" + game.stage, Math.max(stageStars(game.stage), game.stars()));
            // Clearing the last stage of each group of six unlocks an item.
            if (game.stage % 6 == 5) {
                // Stage 5 grants item 3, stage 11 item 4 and stage 17 item 5.
                owned[1][game.stage / 6 + 3] = true;
                if (game.stage == 17) owned[3][3] = true;
            }
        }
        game.paidCoins = game.board.difficulty.multiplier * 30 + game.comboCoins() + game.dailyBonus + game.stageBonus;
        coins += game.paidCoins;
        xp += game.board.difficulty.multiplier * 100;
        best = Math.max(best, game.score);
        // The compact flag saved here comes from the lowest bit of the seed, and saveGame true
        // stores the finished game so its rewarded flag survives a restart.
        persist(editor, game, (game.board.seed & 1L) != 0, true);
    }

    /**
     * Starts a fresh editor; reward and claim use the private overload so their own pending keys
     * are applied in the same batch.
     */
    void persist(Game game, boolean compact, boolean saveGame) {
        persist(preferences.edit(), game, compact, saveGame);
    }

    private void persist(SharedPreferences.Editor editor, Game game, boolean compact, boolean saveGame) {
        if (game != null) best = Math.max(best, game.score);
        editor.putInt("coins", coins).putInt("xp", xp).putInt("wins", wins).putInt("best", best)
            .putInt("masterWins", masterWins).putInt("dailyWins", dailyWins).putInt("threeStarWins", threeStarWins)
            .putInt("bestCombo", bestCombo).putInt("bestCross", bestCross);
        for (int category = 0; category < owned.length; category++) {
            editor.putInt("equipped" + category, equipped[category]);
            for (int item = 1; item < owned[category].length; item++) editor.putBoolean("owned" + category + item, owned[category][item]);
        }
        for (int index = 0; index < 6; index++) editor.putBoolean("gardenOwned" + index, gardenOwned[index])
            .putBoolean("gardenPlaced" + index, gardenPlaced[index])
            .putFloat("gardenX" + index, gardenX[index]).putFloat("gardenY" + index, gardenY[index]);
        // With saveGame false the stored game is left as it is.
        if (saveGame) {
            // With saveGame set and no game, the saved game is cleared.
            if (game == null) editor.remove("game");
            else {
                try {
                    JSONObject object = new JSONObject();
                    // restore accepts only versions 2 and 3 and passes version 2 as the legacy
                    // layout flag.
                    object.put("layoutVersion", game.board.legacyLayout ? 2 : 3);
                    object.put("goldTypes", new JSONArray(game.goldTypes))
                        .put("missionFamilies", new JSONArray(game.missionFamilies));
                    object.put("goldPairs", game.goldPairs).put("missionStep", game.missionStep)
                        .put("missionFailed", game.missionFailed).put("specialScore", game.specialScore);
                    object.put("mode", game.mode).put("stage", game.stage)
                        .put("challengeDay", game.challengeDay);
                    object.put("maxCombo", game.maxCombo).put("crossLayerMatches", game.crossLayerMatches)
                        .put("hintsUsed", game.hintsUsed);
                    object.put("paidCoins", game.paidCoins).put("dailyBonus", game.dailyBonus)
                        .put("stageBonus", game.stageBonus);
                    object.put("seed", game.board.seed).put("difficulty", game.board.difficulty.ordinal())
                        .put("compact", compact);
                    object.put("score", game.score).put("combo", game.combo).put("hints", game.hints)
                        .put("shuffles", game.shuffles).put("rearrangements", game.rearrangements);
                    object.put("remaining", game.remainingMs).put("match", game.matchMs)
                        .put("selected", game.selected).put("elapsed", game.elapsedSincePair);
                    object.put("won", game.won).put("lost", game.lost).put("rewarded", game.rewarded);
                    JSONArray tiles = new JSONArray();
                    // Each tile becomes a [type ordinal, removed 0/1] pair in board order; restore
                    // depends on the same order and count.
                    for (Board.Tile tile : game.board.tiles) tiles.put(new JSONArray(new int[]{tile.type.ordinal(), tile.removed ? 1 : 0}));
                    object.put("tiles", tiles);
                    editor.putString("game", object.toString());
                } catch (JSONException cause) { throw new IllegalStateException(cause); }
            }
        }
        // apply commits in memory at once and writes to disk in the background.
        editor.apply();
    }

    /**
     * With no save the default "{}" yields false, and an unparsable save also yields false.
     */
    boolean savedCompact() {
        try { return new JSONObject(preferences.getString("game", "{}")).optBoolean("compact", false); }
        catch (JSONException ignored) { return false; }
    }

    /**
     * Returns null when there is no save, the layout version is not 2 or 3, the tile count differs
     * from the rebuilt board, or a required key is missing or the JSON cannot be parsed.
     */
    Game restore() {
        String raw = preferences.getString("game", null);
        if (raw == null) return null;
        try {
            JSONObject object = new JSONObject(raw);
            // Version 2 is the legacy layout, version 3 the current one; older saves are dropped.
            int layoutVersion = object.optInt("layoutVersion", 1);
            if (layoutVersion != 2 && layoutVersion != 3) return null;
            // The board is regenerated from seed, difficulty, compact and layout flag, then the
            // stored tile types and removed flags overwrite it.
            Game game = new Game(object.getLong("seed"), Board.Difficulty.values()[object.getInt("difficulty")],
                object.getBoolean("compact"), layoutVersion == 2);
            JSONArray tiles = object.getJSONArray("tiles");
            if (tiles.length() != game.board.tiles.size()) return null;
            for (int index = 0; index < tiles.length(); index++) {
                JSONArray tile = tiles.getJSONArray(index);
                game.board.tile(index).type = Board.TileType.values()[tile.getInt(0)];
                game.board.tile(index).removed = tile.getInt(1) == 1;
            }
            game.score = object.getInt("score"); game.combo = object.getInt("combo");
            game.hints = object.getInt("hints"); game.shuffles = object.getInt("shuffles");
            game.rearrangements = object.getInt("rearrangements");
            game.remainingMs = object.getLong("remaining"); game.matchMs = object.getLong("match");
            game.selected = object.getInt("selected"); game.elapsedSincePair = object.getLong("elapsed");
            game.won = object.getBoolean("won"); game.lost = object.getBoolean("lost");
            game.rewarded = object.getBoolean("rewarded");
            // Keys read with opt fall back for saves written without them, for example hintsUsed
            // becomes the difficulty's hints minus the hints left, and a rewarded save without
            // paidCoins gets 30 times the multiplier.
            game.mode = object.optString("mode", "free"); game.stage = object.optInt("stage", -1);
            game.challengeDay = object.optLong("challengeDay", 0);
            game.maxCombo = object.optInt("maxCombo", game.combo);
            game.crossLayerMatches = object.optInt("crossLayerMatches", 0);
            game.hintsUsed = object.optInt("hintsUsed", game.board.difficulty.hints - game.hints);
            game.paidCoins = object.optInt("paidCoins", game.rewarded ? 30 * game.board.difficulty.multiplier : 0);
            game.dailyBonus = object.optInt("dailyBonus", 0); game.stageBonus = object.optInt("stageBonus", 0);
            JSONArray goldTypes = object.optJSONArray("goldTypes");
            JSONArray missionFamilies = object.optJSONArray("missionFamilies");
            if (goldTypes != null) {
                game.goldTypes = new int[goldTypes.length()];
                for (int index = 0; index < goldTypes.length(); index++) game.goldTypes[index] = goldTypes.getInt(index);
            }
            if (missionFamilies != null) {
                game.missionFamilies = new int[missionFamilies.length()];
                for (int index = 0; index < missionFamilies.length(); index++)
                    game.missionFamilies[index] = missionFamilies.getInt(index);
            }
            game.goldPairs = object.optInt("goldPairs", 0);
            game.missionStep = object.optInt("missionStep", 0);
            game.missionFailed = object.optBoolean("missionFailed", false);
            game.specialScore = object.optInt("specialScore", 0);
            JSONArray match = object.optJSONArray("matching");
            if (match != null) game.finishMatch(match.getInt(0), match.getInt(1));
            // A restored game always starts paused.
            game.paused = true;
            return game;
        } catch (JSONException | IllegalArgumentException unreadable) { return null; }
    }
}
