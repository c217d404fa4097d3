import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ArcadeStatsTest extends GameTest {

    @Test
    public void pearlsTimeGamesAndBestScoreAreKeptAcrossARestart() {
        startMidlet();
        toMainMenu(RIGHT_SOFT);
        playArcade(1);
        pause(1200);
        board(new String[] {"bb.yy.bb", "..r.r.."});
        set(level(), "current", 1);
        press(FIRE);
        pause(1000);
        boardToTheLauncher();
        press(FIRE);
        waitForResult(19);
        int score = level().player.score;
        press(RIGHT_SOFT);
        waitFor(26);
        press(LEFT_SOFT);
        press(RIGHT_SOFT);
        waitFor(38);
        press(RIGHT_SOFT);
        waitFor(3);
        restart();
        Level stats = new Level();
        assertEquals("pearls shot", 2, stats.startTime);
        assertTrue("time played", stats.totalTime >= 2000);
        assertEquals("games played", 1, stats.arcadeRuns);
        assertEquals("best score", score, stats.bestRun);
    }
}
