/*
 * Follows the real start: with providers installed, LoadActivity must hand on to MainActivity and
 * finish, and MainActivity is then built from that very Intent. After AppSupport.idle(1500) the
 * latest dialog must name level 1 and its score objective, every egg must be allowed to display,
 * and the egg types are printed row by row.
 */
package com.ralsavo.android.planetformula;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start: run alone, it prints what the first screen shows (dialog and board colours). */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void launcherHandsOnToTheGameWhichShowsLevelOne() throws Exception {
        AppSupport.installProviders();
        Activity load = Robolectric.buildActivity(LoadActivity.class).setup().get();
        Intent next = AppSupport.awaitStartedActivity(load);
        assertTrue(load.isFinishing());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        AppSupport.idle(1500);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String title = shadowOf(dialog).getTitle().toString();
        String message = shadowOf(dialog).getMessage().toString();
        StringBuilder board = new StringBuilder();
        for (int r = 0; r < 9; r++) {
            // Eggs is indexed [column][row], so the inner loop over c prints one board row per
            // line.
            for (int c = 0; c < 9; c++) board.append(' ').append(main.gameVw.Eggs[c][r].eggType);
            board.append('\n');
        }
        System.out.println(title + "\n" + message + "\n" + board);
        assertEquals("Level 1/125", title);
        assertEquals("Reach a score of " + main.mTarget, message);
        for (Egg[] column : main.gameVw.Eggs) {
            for (Egg egg : column) assertTrue(egg.isAllowedToDisplay);
        }
    }
}
