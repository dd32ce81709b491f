/*
 * Walks every level index from 0 to LEVEL_COUNT - 1 on one launched activity: each pass dismisses
 * the previous dialog, loads the level with initLevel, parses the same asset with Gson, and checks
 * the level's ranges, its objective dialog, and that the board built from it matches the asset's
 * tiles.
 */
package com.ralsavo.android.planetformula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.google.gson.Gson;
import com.ralsavo.android.planetformula.entities.Level;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Every level file loads through initLevel, shows its objective and starts its board. */
@RunWith(RobolectricTestRunner.class)
public class LevelsTest {
    @Test
    public void everyLevelLoadsAndStartsItsBoard() throws Exception {
        MainActivity main = AppSupport.launch().get();
        // Indexed by mode; String.format ignores the target where there is no %d, so mode 3 with
        // target 5000 gives "Break all the ice\n\nReach a score of 5000" and mode 2 just the ice
        // text.
        String[] objectives = {"", "Reach a score of %d", "Break all the ice",
                "Break all the ice\n\nReach a score of %d", "Bring the coins down"};
        for (int i = 0; i < ConstantsMatch3.LEVEL_COUNT; i++) {
            // The first pass dismisses the dialog shown at launch, each later pass the one the
            // previous level opened.
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
            AppSupport.idle(0);
            main.mLevelIndex = i;
            main.initLevel();
            Level level = new Gson().fromJson(main.loadJSONFromAsset(i), Level.class);
            String where = "level_" + i;
            assertEquals(where, i, level.getLevelIndex());
            assertTrue(where, level.getMoves() >= 15 && level.getMoves() <= 35);
            assertTrue(where, level.getNumOfColors() >= 4 && level.getNumOfColors() <= 6);
            assertTrue(where, level.getMode() != 4 || level.getNumOfCoins() > 0);

            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(where, "Level " + (i + 1) + "/125", shadowOf(dialog).getTitle().toString());
            assertEquals(where, String.format(objectives[level.getMode()], level.getTarget()),
                    shadowOf(dialog).getMessage().toString());

            GameView view = main.gameVw;
            int ices = 0;
            for (int r = 0; r < 9; r++) {
                for (int c = 0; c < 9; c++) {
                    // The asset's tiles are [row][column] while Eggs and Ices are [column][row];
                    // tile 0 must give EMPTY, 8 WALL and 9 the coin type COIN + 1, each both ways.
                    int tile = level.getTiles()[r][c];
                    int type = view.Eggs[c][r].eggType;
                    assertEquals(where, tile == 0, type == GameView.EMPTY);
                    assertEquals(where, tile == 8, type == GameView.WALL);
                    assertEquals(where, tile == 9, type == GameView.COIN + 1);
                    if (view.Ices[c][r].iceLevel > 0) ices++;
                }
            }
            assertEquals(where, main.mTargetIces, ices);
            assertTrue(where, (level.getMode() == 2 || level.getMode() == 3) == (ices > 0));
            assertEquals(where, level.getMoves(), view.moves);
        }
    }
}
