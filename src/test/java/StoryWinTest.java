import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * Wins the first level with one shot and checks the star panel's score, pearls, gold medal, trophy
 * and bonus line. Fire unlocks the next level, and left soft opens its intro.
 */
public class StoryWinTest extends GameTest {

    @Test
    public void enoughPearlsWinTheStarPanelUnlocksAndLeftSoftPlaysTheNext() {
        startMidlet();
        toMainMenu(RIGHT_SOFT);
        winLevel(0);
        Vector values = MainMidlet.gameCanvas.menuValues;
        assertEquals("score", "70", values.elementAt(1));
        // winLevel sets the goal to 5, met exactly by three pearls popped and two fallen.
        assertEquals("pearls", "5", values.elementAt(2));
        assertEquals("gold", "#m0", values.elementAt(3));
        assertEquals("the gold medal's achievement", 1, level().trophies[2]);
        assertTrue(MainMidlet.gameCanvas.menuLabels.contains(MainMidlet.strings.getString2("BONUS_FT")));
        press(FIRE);
        assertTrue(level().isLevelUnlocked(1));
        press(LEFT_SOFT);
        waitFor(14);
        assertEquals(1, level().levelId);
    }
}
