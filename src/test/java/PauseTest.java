/*
 * Plays the first story level and goes through the pause menu (screen 9): the music item, the
 * instructions and back, then restart, the map and the main menu. Each of the last three asks
 * first on screen 23, confirmed with left soft. pauseAndChoose opens the menu with right soft and
 * fires the item.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest extends GameTest {

    static void pauseAndChoose(int item) {
        press(RIGHT_SOFT);
        waitFor(9);
        select(item);
        press(FIRE);
    }

    @Test
    public void resumeMusicInstructionsRestartMapAndMenu() {
        startMidlet();
        toMainMenu(RIGHT_SOFT);
        playLevel(0);
        // The music was off from the right soft answer, so item 4 switches it on.
        pauseAndChoose(4);
        assertTrue(SoundSettings.musicOn);
        select(3);
        press(FIRE);
        waitFor(7);
        press(RIGHT_SOFT);
        waitFor(9);
        press(RIGHT_SOFT);
        waitFor(20);

        pauseAndChoose(0);
        waitFor(23);
        press(LEFT_SOFT);
        waitFor(14);
        assertEquals("a restart is a second try", 2, ((int[]) get(level(), "attempts"))[0]);
        // After the restart the intro screens (14, then 39) come again before play.
        press(FIRE);
        waitFor(39);
        press(FIRE);
        waitForPlay();

        pauseAndChoose(1);
        waitFor(23);
        press(LEFT_SOFT);
        waitFor(11);
        press(FIRE);
        waitFor(14);
        press(FIRE);
        waitFor(39);
        press(FIRE);
        waitForPlay();

        pauseAndChoose(2);
        waitFor(23);
        press(LEFT_SOFT);
        waitFor(3);
    }
}
