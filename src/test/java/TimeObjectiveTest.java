/*
 * On level index 20, a time level, it sets levelTime to timeLimit, which loses the level, then
 * retries and clears a board of two yellows with one straight shot to win. It checks the time line
 * on the star panel and the trophy for winning with half the time left.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TimeObjectiveTest extends GameTest {

    @Test
    public void timeLevelsAreLostWhenTheTimeRunsOutAndWonByClearingTheBoard() {
        startMidlet();
        unlockTo(20);
        toMainMenu(RIGHT_SOFT);
        // playLevel moves up twice (20 / 10) and right not at all (20 % 10).
        playLevel(20);
        assertEquals(1, Level.objectiveType(20));
        set(level(), "levelTime", getInt(level(), "timeLimit"));
        waitForResult(22);
        press(LEFT_SOFT);
        waitFor(14);
        press(FIRE);
        waitFor(39);
        press(FIRE);
        waitForPlay();
        // The yellow shot meets the two yellows at 3 and 4, and three pearls pop, which empties
        // the board.
        board(new String[] {"...yy..."});
        set(level(), "angle", 90);
        set(level(), "current", 1);
        press(FIRE);
        waitForResult(21);
        assertEquals(MainMidlet.strings.getString2("LTIME"), MainMidlet.gameCanvas.menuLabels.elementAt(2));
        assertEquals("won with half of the time left", 1, level().trophies[5]);
    }
}
