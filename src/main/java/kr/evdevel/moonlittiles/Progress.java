/*
 * Holds fixed journey and quest data and builds repeatable games from a calendar day or a stage
 * index. QUESTS, NOTES, GOALS and REWARDS each have eight entries and are read by the same index.
 */
package kr.evdevel.moonlittiles;

import java.time.LocalDate;

final class Progress {
    static final int STAGES = 18;
    static final String[] GARDENS = {"달빛 뜰", "연꽃 연못", "학의 정원"};
    static final String[] QUESTS = {"첫 달빛", "열 번의 산책", "달인의 첫걸음", "끊기지 않는 손길", "층을 넘어서", "매일의 약속", "별 수집가", "나만의 취향"};
    static final String[] NOTES = {"첫 판 완료", "10판 완료", "달인 난이도 완료", "15콤보를 달성하고 판 완료",
            "한 판에서 서로 다른 층 10쌍을 맞추고 완료", "서로 다른 날짜의 오늘의 도전 3회 완료",
            "3성으로 5판 완료", "기본품을 포함해 꾸미기 8개 수집"
    };
    static final int[] GOALS = {1, 10, 1, 15, 10, 3, 5, 8};
    static final int[] REWARDS = {40, 100, 100, 80, 80, 120, 120, 100};

    static long today() {
        return LocalDate.now().toEpochDay();
    }

    // Seed and difficulty are derived deterministically from the calendar day
    static Game daily(long day) {
        // floorMod keeps negative days in range, so the difficulty index cycles through 1, 2 and
        // 3; for example, day 4 gives 1+1 = 2.
        Game game = new Game(0x4d4f4f4eL ^ day * 0x9E3779B97F4A7C15L,
                Board.Difficulty.values()[1 + Math.floorMod(day, 3)], true);
        game.mode = "daily";
        game.challengeDay = day;
        return game;
    }

    static Game stage(int index) {
        if (index < 0 || index >= STAGES) throw new IllegalArgumentException("Invalid stage");
        // Has eighteen entries, one per stage, so any index passing the check above is valid.
        int[] levels = {0,0,1,1,2,2,1,1,2,2,2,3,2,2,2,3,3,3};
        // The seed depends only on the index, so a stage always gets the same board.
        Game game = new Game(5354592293955655936L + index * 104729L, Board.Difficulty.values()[levels[index]], true);
        game.mode = "journey";
        game.stage = index;
        return game;
    }

    static String stars(int stars) {
        // stars must be 0 to 3; for example, 2 gives "★★☆", and other values make substring throw.
        return "★★★".substring(0, stars) + "☆☆☆".substring(stars);
    }
}
