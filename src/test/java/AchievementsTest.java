/*
 * Opens the trophy screen on slot 2 and checks that the first wrapped line of the slot's text
 * starts its TR string, then checks the same after stepping left to slot 11.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class AchievementsTest extends GameTest {

    @Test
    public void twelveSlotsEachWithItsText() {
        startMidlet();
        toMainMenu(RIGHT_SOFT);
        fromPlayMenu(2, 5);
        assertEquals("the slot of the item stays chosen", 2, get(MainMidlet.gameCanvas, "selectedIndex"));
        assertTrue(MainMidlet.strings.getString2("TR2").toUpperCase().startsWith(firstLine()));
        press(LEFT);
        press(LEFT);
        press(LEFT);
        // Three steps left from slot 2 pass 1 and 0 and wrap to 11, which shows twelve slots
        // numbered 0 to 11.
        assertEquals(11, get(MainMidlet.gameCanvas, "selectedIndex"));
        assertTrue(MainMidlet.strings.getString2("TR11").toUpperCase().startsWith(firstLine()));
        press(RIGHT_SOFT);
        waitFor(38);
    }

    private static String firstLine() {
        // Reads TextBlock's private static line list; TextBlock.show uppercases its text, hence
        // toUpperCase in the checks.
        return (String) ((Vector) get(TextBlock.class, "lines")).elementAt(0);
    }
}
