/*
 * Picks the second language with right and fire and answers yes to the music with left soft. It
 * checks the German menu and the music, then restarts to see the music choice read back from the
 * record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class StartTest extends GameTest {

    @Test
    public void deutschGivesGermanMenusAndTheMusicChoiceIsKept() {
        startMidlet();
        press(RIGHT);
        press(FIRE);
        waitFor(2);
        press(LEFT_SOFT);
        waitFor(3);
        Vector items = (Vector) get(MainMidlet.gameCanvas, "mainMenuItems");
        assertEquals("Spielen", items.elementAt(0));
        // getString2 gives null for a key the table lacks.
        assertNull("a text the table lacks", MainMidlet.strings.getString2("MENU_9"));
        assertTrue(SoundSettings.musicOn);
        restart();
        assertTrue("the music choice is read back at the next start", SoundSettings.musicOn);
    }
}
