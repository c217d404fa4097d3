/*
 * Checks four arcade trophies, each expected to read 2 rather than the story game's 1. One shot
 * drops ten pearls and clears the board, a score lifted to 1990 passes 2000 after one more shot,
 * and a play time set near five minutes passes it during a wait.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AchievementRulesTest extends GameTest {

    @Test
    public void droppingTenClearingTheBoardScoringAndPlayingLongInTheArcade() {
        startMidlet();
        toMainMenu(RIGHT_SOFT);
        playArcade(1);
        board(new String[] {"...yy...", "....rrr", ".....rrr", ".....rr", ".....rrr"});
        set(level(), "angle", 90);
        set(level(), "current", 1);
        set(level(), "rowTimer", -60000);
        press(FIRE);
        waitFor(24);
        assertEquals("dropped ten with one shot", 2, level().trophies[1]);
        assertEquals("cleared the whole board", 2, level().trophies[4]);
        press(RIGHT_SOFT);
        waitFor(20);
        level().player.score = 1990;
        shootYellowUp();
        waitFor(24);
        assertEquals("2000 points", 2, level().trophies[8]);
        press(RIGHT_SOFT);
        waitFor(20);
        set(level(), "playTime", 299000);
        waitFor(24);
        assertEquals("five minutes", 2, level().trophies[9]);
    }
}
