/*
 * The timed arcade variant adds a row once the row timer is set to 11900 and half a second passes.
 * The third variant plays with six colours and adds a row on the fifth straight-up shot.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ArcadeVariantsTest extends GameTest {

    @Test
    public void timedVariantAddsARowByTheClockFrenzyEveryFifthShotWithSixColours() {
        startMidlet();
        toMainMenu(RIGHT_SOFT);
        playArcade(1);
        int shift = getInt(level(), "rowShift");
        set(level(), "rowTimer", 11900);
        pause(500);
        assertEquals(1 - shift, getInt(level(), "rowShift"));
        boardToTheLauncher();
        press(FIRE);
        waitForResult(19);
        press(RIGHT_SOFT);
        waitFor(3);

        playArcade(2);
        assertEquals(6, getInt(level(), "colors"));
        shift = getInt(level(), "rowShift");
        board(new String[] {"rgbyprgb"});
        for (int shot = 1; shot <= 5; shot++) {
            set(level(), "angle", 90);
            set(level(), "current", 5);
            shoot();
        }
        assertEquals(1 - shift, getInt(level(), "rowShift"));
    }
}
