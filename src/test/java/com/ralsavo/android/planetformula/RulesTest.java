/*
 * Each test works on a fresh MainActivity and builds its board with AppSupport.craft from nine row
 * strings, top to bottom, where character c of row r sets Eggs[c][r]: a digit such as 5 gives an
 * egg of that type, 0 a hole, W a wall, C a coin and M a magic egg, and an all-'.' board has no
 * line and, per the reshuffle test, no move. Moves are made with AppSupport.swap or two taps, the
 * view is advanced with AppSupport.until or frames, and the tests read back grid, score, moves,
 * collected ice and coins, and played sounds. Boards start with 20 moves and score 0.
 */
package com.ralsavo.android.planetformula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules of the board, on boards built cell by cell. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private MainActivity main;

    @Before
    public void launch() throws Exception {
        main = AppSupport.launch().get();
    }

    /**
     * The shadow keeps every play since launch, so a check also passes for a sound made earlier in
     * the same test, as after a loop or a second board.
     */
    private boolean played(int rawId) {
        return shadowOf(main.soundpool).wasResourcePlayed(rawId);
    }

    private int count(GameView view, int type) {
        int n = 0;
        for (Egg[] column : view.Eggs) {
            for (Egg egg : column) {
                if (egg.eggType == type) n++;
            }
        }
        return n;
    }

    /**
     * The 5 at column 4, row 3 sits above the gap after the two 5s in row 4; swapping it down with
     * (4,4) makes the line (2,4), (3,4), (4,4).
     */
    private static final String[] LINE = {
            ".........", ".........", ".........",
            "....5....",
            "..55.....",
            ".........", ".........", ".........", "........."};

    @Test
    public void lineOfThreeClearsScoresRefillsAndCostsAMove() {
        GameView view = AppSupport.craft(main, LINE);
        // The three eggs that form the line; afterwards none may be CLEARING or still sit in any
        // cell, so the refill must have put new eggs in their places.
        Egg[] line = {view.Eggs[2][4], view.Eggs[3][4], view.Eggs[4][3]};
        AppSupport.swap(view, 4, 3, 4, 4);
        assertEquals(19, view.moves);
        // At least rather than exactly, so points from any further lines after the refill do not
        // fail the check.
        assertTrue(view.score >= 3 * ConstantsMatch3.AWARD_CHAIN);
        assertTrue(played(R.raw.swap_3) && played(R.raw.swap_match_3));
        for (Egg egg : line) {
            assertNotEquals(GameView.CLEARING, egg.eggType);
            for (Egg[] column : view.Eggs) {
                for (Egg left : column) assertFalse(left == egg);
            }
        }
        assertEquals(0, count(view, GameView.EMPTY));
    }

    @Test
    public void swapWithoutLineSlidesBackForFree() {
        GameView view = AppSupport.craft(main, new String[]{
                ".........", ".........", ".........", ".........", ".........",
                ".........", ".........", ".........", "........."});
        // Kept to check that the failed swap leaves both objects in their own cells and a back at
        // its starting x, within 0.01, with no move or score spent.
        Egg a = view.Eggs[4][4], b = view.Eggs[5][4];
        float x = a.x;
        AppSupport.swap(view, 4, 4, 5, 4);
        assertSame(a, view.Eggs[4][4]);
        assertSame(b, view.Eggs[5][4]);
        assertEquals(x, a.x, 0.01);
        assertEquals(20, view.moves);
        assertEquals(0, view.score);
        assertTrue(played(R.raw.swap_invalid));
    }

    @Test
    public void iceBreaksOneLevelPerClearAndCountsWhenGone() {
        // Ice is set in IceArray before craft and sits under (2,4), the left end of the line;
        // level 2 drops to 1 without counting, level 1 drops to 0 and counts one collected ice.
        main.IceArray[2][4] = 2;
        GameView view = AppSupport.craft(main, LINE);
        AppSupport.swap(view, 4, 3, 4, 4);
        assertEquals(1, view.Ices[2][4].iceLevel);
        assertEquals(0, view.collectedIces);

        main.IceArray[2][4] = 1;
        view = AppSupport.craft(main, LINE);
        AppSupport.swap(view, 4, 3, 4, 4);
        assertEquals(0, view.Ices[2][4].iceLevel);
        assertEquals(1, view.collectedIces);
    }

    @Test
    public void lineOfFourLeavesASpecialThatClearsItsRow() {
        // Row 4 holds 5s in columns 1 to 3, so moving the 5 down from (4,3) to (4,4) makes a line
        // of four, columns 1 to 4.
        GameView view = AppSupport.craft(main, ".........", ".........", ".........",
                "....5....", ".555.....", ".........", ".........", ".........", ".........");
        Egg moved = view.Eggs[4][3];
        AppSupport.tap(view, moved);
        AppSupport.tap(view, view.Eggs[4][4]);
        AppSupport.until(view, GameView.FALLING);
        // The moved egg stays on the board as a SPECIAL of the same type 5, with
        // transformDirection 0.
        assertEquals(GameView.SPECIAL, moved.subType);
        assertEquals(5, moved.eggType);
        assertEquals(0, moved.transformDirection);
        assertTrue(played(R.raw.special_create_2));

        view = AppSupport.craft(main, LINE);
        // With the special inside the line of three, all nine cells of row 4 must be CLEARING at
        // CLEAR, six of them outside the match.
        view.Eggs[3][4].subType = GameView.SPECIAL;
        AppSupport.tap(view, view.Eggs[4][3]);
        AppSupport.tap(view, view.Eggs[4][4]);
        AppSupport.until(view, GameView.CLEAR);
        for (int c = 0; c < 9; c++) assertEquals(GameView.CLEARING, view.Eggs[c][4].eggType);
        assertTrue(played(R.raw.four_match_2));
    }

    @Test
    public void lineOfFiveLeavesAMagicEggThatClearsAColour() {
        // Row 4 holds 5s in columns 0, 1, 3 and 4; the 5 moved down from (2,3) fills column 2 for
        // a line of five.
        GameView view = AppSupport.craft(main, ".........", ".........", ".........",
                "..5......", "55.55....", ".........", ".........", ".........", ".........");
        Egg moved = view.Eggs[2][3];
        AppSupport.tap(view, moved);
        AppSupport.tap(view, view.Eggs[2][4]);
        AppSupport.until(view, GameView.FALLING);
        assertEquals(GameView.MAGIC, moved.eggType);
        assertTrue(played(R.raw.magic_create));

        view = AppSupport.craft(main, ".........", ".........", ".........", ".........",
                "....M....", ".........", ".........", ".........", ".........");
        // Swapping the magic egg at (4,4) with its right neighbour clears that neighbour's whole
        // colour: with 10 such eggs, 11 cells are CLEARING (the magic egg too) and the score is 10
        // × AWARD_CHAIN_MAGIC.
        int colour = view.Eggs[5][4].eggType;
        int eggsOfColour = count(view, colour);
        AppSupport.tap(view, view.Eggs[4][4]);
        AppSupport.tap(view, view.Eggs[5][4]);
        AppSupport.until(view, GameView.CLEAR);
        assertEquals(0, count(view, colour));
        assertEquals(eggsOfColour + 1, count(view, GameView.CLEARING));
        assertEquals(eggsOfColour * ConstantsMatch3.AWARD_CHAIN_MAGIC, view.score);
        assertTrue(played(R.raw.magic_destroy));
    }

    @Test
    public void lAndTShapesScoreTheirAward() {
        // Rows 3 to 6; moving the 6 down from (4,3) to (4,4) gives row 4 columns 4 to 6 plus
        // column 4 rows 4 to 6 (an L), or row 4 columns 3 to 5 plus that column (a T), five eggs
        // each.
        String[][] shapes = {
                {"....6....", ".....66..", "....6....", "....6...."},
                {"....6....", "...6.6...", "....6....", "....6...."}};
        int[] awards = {ConstantsMatch3.AWARD_CHAIN_L, ConstantsMatch3.AWARD_CHAIN_T};
        for (int i = 0; i < 2; i++) {
            String[] s = shapes[i];
            GameView view = AppSupport.craft(main, ".........", ".........", ".........",
                    s[0], s[1], s[2], s[3], ".........", ".........");
            AppSupport.tap(view, view.Eggs[4][3]);
            AppSupport.tap(view, view.Eggs[4][4]);
            AppSupport.until(view, GameView.CLEAR);
            // The score must equal the shape's award exactly.
            assertEquals(awards[i], view.score);
            assertEquals(5, count(view, GameView.CLEARING));
        }
        assertTrue(played(R.raw.t_and_l_shape_2));
    }

    @Test
    public void wallsGoBesideAMatchAndGrowAfterAMoveThatRemovedNone() {
        // The wall at (2,5) lies right under (2,4) in the line and is removed; on the second board
        // no wall is removed, so one grows from (8,8) into (7,8) or (8,7).
        GameView view = AppSupport.craft(main, ".........", ".........", ".........",
                "....5....", "..55.....", "..W......", ".........", ".........", "........W");
        AppSupport.swap(view, 4, 3, 4, 4);
        assertEquals(1, count(view, GameView.WALL));
        assertTrue(played(R.raw.wall_remove_2));
        assertFalse(played(R.raw.wall_grow_2));

        view = AppSupport.craft(main, ".........", ".........", ".........",
                "....5....", "..55.....", ".........", ".........", ".........", "........W");
        AppSupport.swap(view, 4, 3, 4, 4);
        assertEquals(2, count(view, GameView.WALL));
        assertTrue(played(R.raw.wall_grow_2));
        Egg grown = view.Eggs[7][8].eggType == GameView.WALL ? view.Eggs[7][8] : view.Eggs[8][7];
        // Read straight after the swap, the new wall's spawn animation has not yet finished.
        assertFalse(grown.wallSpawnAnimDone);
    }

    @Test
    public void eggsFallPastHolesAndCoinsLeaveAtTheEndTile() {
        // The swap lines up row 7 columns 2 to 4; the egg from (4,5) must fall past the hole at
        // (4,6) into (4,7), and the hole stays EMPTY and hidden.
        GameView view = AppSupport.craft(main, ".........", ".........", ".........", ".........",
                ".........", ".........", "....0....", "..55.....", "....5....");
        Egg above = view.Eggs[4][5];
        AppSupport.swap(view, 4, 8, 4, 7);
        assertSame(above, view.Eggs[4][7]);
        assertEquals(GameView.EMPTY, view.Eggs[4][6].eggType);
        assertFalse(view.Eggs[4][6].isAllowedToDisplay);

        view = AppSupport.craft(main, ".........", ".........", ".........", ".........",
                ".........", ".........", ".........", "..C.5....", "..55.....");
        AppSupport.swap(view, 4, 7, 4, 8);
        assertEquals(1, view.collectedCoins);
        assertEquals(0, count(view, GameView.COIN + 1));
        assertTrue(played(R.raw.coin));
    }

    @Test
    public void boardWithoutMovesIsReshuffled() {
        GameView view = AppSupport.craft(main, ".........", ".........", ".........", ".........",
                ".........", ".........", ".........", ".........", ".........");
        // With no move on the all-'.' board, waiting past MAX_KARMA_SHOW_HAND frames shows no
        // hint; after endOfMove the same wait must mark exactly two eggs for the hint animation.
        AppSupport.frames(view, ConstantsMatch3.MAX_KARMA_SHOW_HAND + 1);
        assertEquals(0, hinted(view));
        view.endOfMove();
        AppSupport.frames(view, ConstantsMatch3.MAX_KARMA_SHOW_HAND + 1);
        assertEquals(2, hinted(view));
    }

    private int hinted(GameView view) {
        int n = 0;
        for (Egg[] column : view.Eggs) {
            for (Egg egg : column) {
                if (egg.isAllowedToHintAnimate) n++;
            }
        }
        return n;
    }

    @Test
    public void eachModeIsWonByItsOwnObjective() {
        // level index, saved "target:ices:coins:spawned:moves:score", won after one move
        Object[][] cases = {
                {0, "1:0:0:0:20:0", true},
                {0, "999999:0:0:0:20:0", false},
                {1, "999999:ICES:0:0:20:0", true},
                {3, "999999:0:2:0:20:0", true},
                {4, "1:0:0:0:20:0", false},
                {4, "1:ICES:0:0:20:0", true}};
        for (Object[] c : cases) {
            int level = (Integer) c[0];
            main.mLevelIndex = level;
            main.initLevel();
            // The first initLevel makes mTargetIces known; with 6 target ices,
            // "999999:ICES:0:0:20:0" is stored as "999999:6:0:0:20:0###", and the second initLevel
            // starts from it.
            String saved = ((String) c[1]).replace("ICES", "" + main.mTargetIces) + "###";
            AppSupport.prefs().edit().putString(ConstantsMatch3.STORE_KEY + level, saved).commit();
            main.initLevel();
            AppSupport.playHint(main.gameVw);
            // A win moves mLevelIndex on by one; level 4 needs the ice field as well as a reached
            // target, as its two cases show.
            assertEquals(c[1].toString(), (Boolean) c[2] ? level + 1 : level, main.mLevelIndex);
        }
    }

    @Test
    public void runningOutOfMovesRestartsTheLevel() {
        // One move left: after the hint move none remain, so the level restarts with its 28 moves,
        // score 0, its saved state removed and the fail sound played.
        AppSupport.prefs().edit().putString(ConstantsMatch3.STORE_KEY + 0, "999999:0:0:0:1:0###").commit();
        main.initLevel();
        assertEquals(1, main.gameVw.moves);
        AppSupport.playHint(main.gameVw);
        assertEquals(0, main.mLevelIndex);
        assertEquals(28, main.gameVw.moves);
        assertEquals(0, main.gameVw.score);
        assertFalse(AppSupport.prefs().contains(ConstantsMatch3.STORE_KEY + 0));
        assertTrue(played(R.raw.level_fail));
    }
}
