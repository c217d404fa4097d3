/*
 * Plays story level 0 on a set-up board and fires one pearl straight up. It checks that trophy
 * slot 0 reads 1, that closing the screen that follows returns play to screen 20, and that after
 * leaving through the pause menu and restarting, slot 0 still reads 1 and slot 1 still reads 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AchievementEarnedTest extends GameTest {

    @Test
    public void tenPearlsInOneShotOpenTheTrophyScreenThenPlayGoesOnAndItStays() {
        startMidlet();
        toMainMenu(RIGHT_SOFT);
        playLevel(0);
        board(new String[] {"byyyyyyb", "yyy.yyy"});
        set(level(), "angle", 90);
        set(level(), "current", 1);
        press(FIRE);
        waitFor(24);
        assertEquals(0, MainMidlet.gameCanvas.iconFrame);
        assertEquals(1, level().trophies[0]);
        press(RIGHT_SOFT);
        waitFor(20);
        pause(300);
        assertEquals("play goes on", 20, BubbleCanvas.screenId);
        press(RIGHT_SOFT);
        waitFor(9);
        select(2);
        press(FIRE);
        waitFor(23);
        press(LEFT_SOFT);
        waitFor(3);
        // The checks after this show that the trophy outlives a new start of the midlet.
        restart();
        toMainMenu(RIGHT_SOFT);
        fromPlayMenu(2, 5);
        assertEquals(1, level().trophies[0]);
        assertEquals(0, level().trophies[1]);
    }
}
