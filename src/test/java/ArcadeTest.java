import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Checks the scoring of the first arcade shot, then checks that the eighth shot brings a new row,
 * flipping rowShift between 0 and 1 and filling the top-left cell. Shooting pearls down to the
 * launcher ends the game with a message that holds the score and the popped count, each on its own
 * line.
 */
public class ArcadeTest extends GameTest {

    @Test
    public void rowsComeDownScoreGrowsAndTheGameEndsAtTheLauncher() {
        startMidlet();
        toMainMenu(RIGHT_SOFT);
        playArcade(0);
        assertTrue(level().arcadeMode);
        shootYellowUp();
        assertEquals(70, level().player.score);
        assertEquals(5, level().poppedBubbles);
        // This is the live cell array, so the check after the loop sees the board as the new row
        // left it.
        int[] cells = (int[]) get(level(), "cells");
        int shift = getInt(level(), "rowShift");
        // Shots 2 to 8 alternate between 60 and 120 degrees, giving seven more shots after the
        // first.
        for (int shot = 2; shot <= 8; shot++) {
            set(level(), "angle", shot % 2 == 0 ? 60 : 120);
            set(level(), "current", 5);
            shoot();
        }
        assertEquals("the eighth shot brings a new row", 1 - shift, getInt(level(), "rowShift"));
        assertTrue(cells[0] >= 0);

        boardToTheLauncher();
        press(FIRE);
        waitForResult(19);
        String over = get(BubbleCanvas.class, "messageText").toString();
        assertTrue(over, over.indexOf("\n" + level().player.score + "\n") > 0);
        assertTrue(over, over.indexOf("\n" + level().poppedBubbles + "\n") > 0);
        press(RIGHT_SOFT);
        waitFor(26);
    }
}
