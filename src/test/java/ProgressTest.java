/*
 * Wins the first level, backs out to the main menu and quits, then starts the MIDlet again with
 * its record stores kept. The story map then shows the gold medal, the 70 points and the next
 * level unlocked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ProgressTest extends GameTest {

    @Test
    public void wonLevelsAreThereAfterARestart() {
        startMidlet();
        toMainMenu(RIGHT_SOFT);
        winLevel(0);
        press(RIGHT_SOFT);
        waitFor(11);
        press(RIGHT_SOFT);
        waitFor(38);
        press(RIGHT_SOFT);
        waitFor(3);
        restart();
        toMainMenu(RIGHT_SOFT);
        fromPlayMenu(0, 11);
        assertEquals(0, level().levelMedals[0]);
        assertEquals(70, level().levelScores[0]);
        assertTrue(level().isLevelUnlocked(1));
        assertEquals("the map opens at the next level", 1, level().menuIndex);
    }
}
