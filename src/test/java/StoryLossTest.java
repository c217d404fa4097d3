/*
 * Loses the first level twice: once by using its last shot without a match, once by a pearl
 * sticking at the launcher's line. Left soft on the loss screen (22) retries, and right soft goes
 * back to the map.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StoryLossTest extends GameTest {

    @Test
    public void outOfShotsFailsThenRetryOrMap() {
        startMidlet();
        toMainMenu(RIGHT_SOFT);
        playLevel(0);
        // One row of red and green gives the yellow shot nothing to pop, so with one shot left the
        // level is lost.
        board(new String[] {"rgrgrgrg"});
        set(level(), "shots", 1);
        set(level(), "angle", 90);
        set(level(), "current", 1);
        press(FIRE);
        waitForResult(22);
        press(LEFT_SOFT);
        waitFor(14);
        assertEquals(0, level().levelId);
        press(FIRE);
        pause(800);
        press(FIRE);
        waitForPlay();
        boardToTheLauncher();
        press(FIRE);
        waitForResult(22);
        press(RIGHT_SOFT);
        waitFor(11);
    }
}
