/*
 * With the first 49 levels saved as silver, wins the last level and checks the story's flags and
 * trophies on the win screen (30), the final stats (31) and the way back to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StoryEndTest extends GameTest {

    @Test
    public void winningTheLastLevelShowsTheWinScreenTheFinalStatsThenTheMenu() {
        startMidlet();
        // Level index 49 is reached by playLevel with four ups (49 / 10) and nine rights (49 %
        // 10).
        unlockTo(49);
        toMainMenu(RIGHT_SOFT);
        winLevel(49);
        press(LEFT_SOFT);
        waitFor(30);
        assertTrue(level().storyWon);
        assertEquals("the story's achievement flies in", 1, level().trophies[10]);
        assertEquals("ten levels won", 1, level().trophies[6]);
        assertEquals("25 levels won", 1, level().trophies[7]);
        press(RIGHT_SOFT);
        waitFor(31);
        assertEquals(MainMidlet.strings.getString2("TBUBBLES"), MainMidlet.gameCanvas.menuLabels.elementAt(0));
        assertEquals("x1", MainMidlet.gameCanvas.menuValues.elementAt(2));
        press(RIGHT_SOFT);
        waitFor(3);
    }
}
