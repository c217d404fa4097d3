/*
 * Saves gold for the first 49 levels, then wins the fiftieth, so the all-gold trophy (11) shows on
 * screen 24 before the win screen (30).
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StoryAllGoldEndTest extends GameTest {

    @Test
    public void goldInEveryLevelShowsItsAchievementBeforeTheWinScreen() {
        startMidlet();
        Level progress = new Level();
        for (int i = 0; i < 49; i++) {
            progress.levelMedals[i] = 0;
        }
        progress.saveGame("STATS", true);
        toMainMenu(RIGHT_SOFT);
        winLevel(49);
        press(LEFT_SOFT);
        waitFor(24);
        assertEquals(11, MainMidlet.gameCanvas.iconFrame);
        assertEquals(1, level().trophies[11]);
        press(RIGHT_SOFT);
        waitFor(30);
    }
}
