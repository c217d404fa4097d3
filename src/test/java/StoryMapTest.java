/*
 * With levels 0 and 1 saved as won, level index 2 is the last open one. The test leaves the map
 * and comes back, then walks it: five rights from the first level turn to the second page, up
 * changes the world and a locked level there does not open, and down with three lefts returns to
 * an open level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StoryMapTest extends GameTest {

    @Test
    public void arrowsMoveOverPagesAndWorldsOnlyUnlockedLevelsOpenRightSoftLeaves() {
        startMidlet();
        unlockTo(2);
        toMainMenu(RIGHT_SOFT);
        fromPlayMenu(0, 11);
        press(RIGHT_SOFT);
        waitFor(38);
        press(FIRE);
        waitFor(11);
        Level map = level();
        // Pages hold five levels, so the sixth is index 0 of page 1.
        for (int i = 0; i < 5; i++) {
            press(RIGHT);
        }
        assertEquals("the sixth level is on the second page", 1, map.menuPage);
        assertEquals(0, map.menuIndex);
        press(UP);
        assertEquals(1, map.world);
        press(FIRE);
        pause(300);
        assertEquals("a locked level does not open", 11, BubbleCanvas.screenId);
        assertFalse(map.isCurrentUnlocked());
        press(DOWN);
        // From the sixth level (index 5), three lefts reach index 2.
        press(LEFT);
        press(LEFT);
        press(LEFT);
        assertTrue(map.isCurrentUnlocked());
        press(FIRE);
        waitFor(14);
        assertEquals(2, level().levelId);
    }
}
