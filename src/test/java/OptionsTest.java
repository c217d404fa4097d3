/*
 * Saves a trophy, a won level and a named high score row, then on the options screen switches the
 * music off and on and resets the progress. New Level and HighScores objects then read the record
 * stores back, checking that the reset cleared the earlier rows while a table saved after the
 * reset is kept.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.media.Player;

import org.junit.Test;

public class OptionsTest extends GameTest {

    @Test
    public void soundRowSwitchesTheMusicAndResetClearsProgress() {
        startMidlet();
        // Left soft answers yes to the music question, so the first fire on the sound row switches
        // the music off.
        toMainMenu(LEFT_SOFT);
        Level saved = new Level();
        saved.trophies[4] = 1;
        saved.levelMedals[0] = 0;
        saved.saveGame("STATS", true);
        HighScores scores = new HighScores(GameConfig.title, MainMidlet.gameCanvas, Font.getDefaultFont(), 0, 0, 100, 100);
        // A name other than the default gives the reset a row to clear; after the reset the row
        // reads GAMER again.
        HighScores.namesOf(scores)[0][0] = "ANNA";
        scores.saveScores();

        select(2);
        press(FIRE);
        waitFor(8);
        press(FIRE);
        assertFalse(SoundSettings.musicOn);
        assertNull(SoundSettings.player);
        press(FIRE);
        // the game's thread opens the MIDI player after the key: Java Sound takes from 50 ms to a second for it
        long end = System.currentTimeMillis() + 10000;
        while ((SoundSettings.player == null || SoundSettings.player.getState() != Player.STARTED)
                && System.currentTimeMillis() < end) {
            pause(20);
        }
        assertTrue(SoundSettings.musicOn);
        assertNotNull("the music plays", SoundSettings.player);
        assertEquals(Player.STARTED, SoundSettings.player.getState());

        // Down reaches the reset row, whose fire asks first (screen 23); left soft agrees and
        // returns to the main menu.
        press(DOWN);
        press(FIRE);
        waitFor(23);
        press(LEFT_SOFT);
        waitFor(3);
        // The panel the game keeps is used here, so its save happens after the reset and must
        // survive it.
        HighScores resetPanel = (HighScores) get(BubbleCanvas.class, "scrollPanel");
        resetPanel.tableIndex = 2;
        HighScores.namesOf(resetPanel)[2][0] = "BEN";
        resetPanel.saveScores();
        Level reset = new Level();
        assertEquals(0, reset.trophies[4]);
        // The reset leaves -1 where 0 had been saved for the first level's medal.
        assertEquals(-1, reset.levelMedals[0]);
        scores = new HighScores(GameConfig.title, MainMidlet.gameCanvas, Font.getDefaultFont(), 0, 0, 100, 100);
        assertEquals("GAMER", HighScores.namesOf(scores)[0][0]);
        assertEquals("a table saved after the reset is kept", "BEN", HighScores.namesOf(scores)[2][0]);
    }
}
