/*
 * Leaves an arcade game after one shot and checks that it was saved. It then continues the game
 * and finds the same score and board, and finally picks the second entry to start fresh, which
 * clears the save and the score.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ArcadeContinueTest extends GameTest {

    /**
     * Pauses, picks the first entry, confirms and waits until the menu is back.
     */
    static void leaveToTheMenu() {
        press(RIGHT_SOFT);
        waitFor(9);
        select(1);
        press(FIRE);
        waitFor(23);
        press(LEFT_SOFT);
        waitFor(3);
    }

    @Test
    public void leavingSavesContinueResumesNewGameStartsFresh() {
        startMidlet();
        toMainMenu(RIGHT_SOFT);
        playArcade(0);
        shootYellowUp();
        // Cloned so the snapshot keeps the board as it was, even if the live array changes later.
        int[] board = (int[]) ((int[]) get(level(), "cells")).clone();
        leaveToTheMenu();
        assertTrue(Progress.isSaved("ARCADE"));

        fromPlayMenu(1, 37);
        press(FIRE);
        waitFor(28);
        press(FIRE);
        waitFor(18);
        assertEquals(70, level().player.score);
        assertArrayEquals(board, (int[]) get(level(), "cells"));
        leaveToTheMenu();

        fromPlayMenu(1, 37);
        press(FIRE);
        waitFor(28);
        // DOWN moves from continuing to the new-game entry.
        press(DOWN);
        press(FIRE);
        waitFor(23);
        press(LEFT_SOFT);
        waitFor(16);
        assertFalse(Progress.isSaved("ARCADE"));
        assertEquals(0, level().player.score);
    }
}
