/*
 * Plays an arcade game to a score worth a place, types a name on the entry form and checks that
 * the name lands in row index 8 of the first table, both on screen and in the record store.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Font;

import org.junit.Test;

public class NameEntryTest extends GameTest {

    @Test
    public void pickAddDeleteAndConfirmPutTheNameAtItsPlaceInTheRecordStore() {
        startMidlet();
        toMainMenu(RIGHT_SOFT);
        HighScores table = qualifyingArcadeGame();
        assertEquals(0, table.mode);
        // Fire picks A, right and fire add B, right soft deletes it, two rights and fire add D,
        // and left soft confirms, which leaves AD.
        press(FIRE);
        press(RIGHT);
        press(FIRE);
        press(RIGHT_SOFT);
        press(RIGHT);
        press(RIGHT);
        press(FIRE);
        press(LEFT_SOFT);
        waitForMode(table, 2);
        assertEquals("AD", HighScores.namesOf(table)[0][8]);
        assertEquals(8, HighScores.selectedRowOf(table));
        HighScores stored = new HighScores(GameConfig.title, MainMidlet.gameCanvas, Font.getDefaultFont(), 0, 0, 100, 100);
        assertEquals("AD", HighScores.namesOf(stored)[0][8]);
        assertEquals(70, ((int[][]) get(stored, "scores"))[0][8]);
    }
}
