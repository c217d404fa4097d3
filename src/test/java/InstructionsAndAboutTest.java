import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

public class InstructionsAndAboutTest extends GameTest {

    @BeforeClass
    public static void start() {
        startMidlet();
        toMainMenu(RIGHT_SOFT);
    }

    @Test
    public void instructionsTurnPagesAndGoBack() {
        select(1);
        press(FIRE);
        waitFor(7);
        assertTrue(((Integer) get(MainMidlet.gameCanvas, "pageCount")).intValue() > 1);
        press(DOWN);
        assertEquals(1, get(MainMidlet.gameCanvas, "pageIndex"));
        press(UP);
        assertEquals(0, get(MainMidlet.gameCanvas, "pageIndex"));
        press(RIGHT_SOFT);
        waitFor(3);
    }

    @Test
    public void aboutShowsTheVersionOfTheManifest() {
        select(3);
        press(FIRE);
        waitFor(34);
        Vector lines = (Vector) get(MainMidlet.gameCanvas, "textLines");
        assertTrue(lines.toString(), lines.contains("v 1.0.0"));
        press(RIGHT_SOFT);
        waitFor(3);
    }
}
