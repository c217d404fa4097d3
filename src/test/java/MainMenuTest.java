/*
 * Walks the main menu with keys: up from the first item reaches About, whose right soft returns to
 * the menu. Right soft there asks before quitting (screen 23); right soft cancels the question,
 * and left soft confirms it, after which the MIDlet has no context left.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MainMenuTest extends GameTest {

    @Test
    public void arrowsMoveAroundFireOpensAndQuitAsksFirst() {
        startMidlet();
        toMainMenu(RIGHT_SOFT);
        press(UP);
        assertEquals("up from the first item wraps to the last", 3, get(MainMidlet.gameCanvas, "selectedIndex"));
        press(FIRE);
        waitFor(34);
        press(RIGHT_SOFT);
        waitFor(3);
        press(RIGHT_SOFT);
        waitFor(23);
        press(RIGHT_SOFT);
        waitFor(3);
        press(RIGHT_SOFT);
        waitFor(23);
        press(LEFT_SOFT);
        pause(300);
        assertNull("the MIDlet has quit", MIDletBridge.getMIDletContext(MainMidlet.instance));
    }
}
