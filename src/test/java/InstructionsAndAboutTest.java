/*
 * Starts the game once for the whole class and checks the instructions' pages, the About text
 * against the built jar's manifest, and the clipping of text drawn by the game's font. The two
 * menu tests end back on the main menu (screen 3), so they work in either order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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
        // A second page is needed for down to have a page to turn to.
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
        // The failure message lists the lines, so a wrong version shows what the screen held
        // instead.
        assertTrue(lines.toString(), lines.contains("v 1.0.0"));
        press(RIGHT_SOFT);
        waitFor(3);
    }

    @Test
    public void textIsCutAtTheClipThatTheScreenSet() {
        // The clip is 8 pixels wide on a 60 by 20 image, and six W's run far past it, so any drawn
        // pixel at x 8 or more means the text ignored the clip.
        Image image = Image.createImage(60, 20);
        Graphics g = image.getGraphics();
        g.setClip(0, 0, 8, 20);
        BubbleCanvas.fontMetrics.drawText(g, 0, 0, "WWWWWW");
        int[] row = new int[60];
        boolean inside = false;
        for (int y = 0; y < 20; y++) {
            image.getRGB(row, 0, 60, 0, y, 60, 1);
            for (int x = 0; x < 60; x++) {
                // Alpha is masked off, and a new mutable image is white, so only pixels the text
                // drew differ from white.
                if ((row[x] & 0xFFFFFF) != 0xFFFFFF) {
                    assertTrue("drawn at x " + x + ", right of the clip", x < 8);
                    inside = true;
                }
            }
        }
        // Without this, a font that drew nothing at all would pass.
        assertTrue(inside);
    }
}
