import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Plays one arcade game of two shots until it ends, then restarts the midlet and checks that a new
 * Level reads back the shots, time, run count and best score of that game.
 */
public class ArcadeStatsTest extends GameTest {

    @Test
    public void pearlsTimeGamesAndBestScoreAreKeptAcrossARestart() {
        startMidlet();
        toMainMenu(RIGHT_SOFT);
        playArcade(1);
        pause(1200);
        shootYellowUp();
        boardToTheLauncher();
        press(FIRE);
        waitForResult(19);
        int score = level().player.score;
        int played = level().playTime;
        press(RIGHT_SOFT);
        waitFor(26);
        press(LEFT_SOFT);
        press(RIGHT_SOFT);
        waitFor(38);
        press(RIGHT_SOFT);
        waitFor(3);
        restart();
        // A Level built after the restart exposes the stored totals that the asserts below read.
        Level stats = new Level();
        // shootYellowUp and the single FIRE make two shots.
        assertEquals("pearls shot", 2, stats.arcadeShots);
        assertTrue("time played", played >= 1200);
        assertEquals("time played", played, stats.totalTime);
        assertEquals("games played", 1, stats.arcadeRuns);
        assertEquals("best score", score, stats.bestRun);
    }
}
