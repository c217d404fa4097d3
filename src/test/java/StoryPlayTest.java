/*
 * Enters the first story level through its intro screens, then checks the controls during play:
 * key 1 cycles the aim guide through three values, left turns the aim, down swaps the current and
 * next pearls, a straight yellow shot clears its cells and scores, and a shot at 30 degrees
 * bounces off the right wall.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StoryPlayTest extends GameTest {

    @Test
    public void introAimShootPopDropSwapAndViewMode() {
        startMidlet();
        toMainMenu(RIGHT_SOFT);
        fromPlayMenu(0, 11);
        press(FIRE);
        waitFor(14);
        press(FIRE);
        waitFor(39);
        assertEquals(MainMidlet.strings.getString2("INSTRUCTION_1"), get(BubbleCanvas.class, "messageText").toString());
        press(FIRE);
        waitForPlay();
        Level play = level();

        press('1');
        assertEquals(1, Level.aimGuide);
        press('1');
        press('1');
        assertEquals(0, Level.aimGuide);

        // Angle 90 is straight up, so a left turn gives a larger angle.
        hold(LEFT, 300);
        assertTrue("left aims to the left", getInt(play, "angle") > 90);
        int current = getInt(play, "current");
        int next = getInt(play, "next");
        press(DOWN);
        assertEquals(next, getInt(play, "current"));
        assertEquals(current, getInt(play, "next"));

        int shots = play.levelState.bubbles;
        shootYellowUp();
        assertEquals("one shot less on the HUD", shots - 1, play.levelState.bubbles);
        int[] cells = (int[]) get(play, "cells");
        // bb.yy.bb has its yellows at 3 and 4 between gaps at 2 and 5; the reds at 8 + 2 and 8 + 4
        // hung only from them.
        for (int i = 2; i < 6; i++) {
            assertEquals("popped or fallen: cell " + i, -1, cells[i]);
        }
        // Rows are 8 cells apart in the array even where a row uses 7, so 8 + 2 is the third cell
        // of the second row.
        assertEquals(-1, cells[8 + 2]);
        assertEquals(-1, cells[8 + 4]);
        assertEquals("three popped (10 each), two fallen (20 each)", 70, play.player.score);

        set(play, "angle", 30);
        press(FIRE);
        boolean bounced = false;
        for (int i = 0; i < 60 && !bounced; i++) {
            // A negative shotVX means the pearl now moves left, which after a shot to the right
            // can only come from the wall; 60 checks 10 ms apart allow about 0.6 s.
            bounced = getInt(play, "shotVX") < 0;
            pause(10);
        }
        assertTrue("the pearl bounces off the right wall", bounced);
    }
}
