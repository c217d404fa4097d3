/*
 * Seeds the server with two rows before the game starts, opens the high score screen and
 * synchronizes with left soft. It then checks the names, positions and score in the first table
 * after the server's answer.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SynchronizeTest extends GameTest {

    @Test
    public void theServersRowsTakeTheirPlacesWithTheirPositions() {
        // Port 0 lets the system choose a free port, which startScoreServer puts in the proxy
        // property.
        ScoreServer server = startScoreServer(0);
        server.answer("add,ZED,pw,BublexMania,5000");
        server.answer("add,AMY,pw2,BublexMania,155");
        startMidlet();
        toMainMenu(RIGHT_SOFT);
        fromPlayMenu(3, 10);
        HighScores table = (HighScores) get(BubbleCanvas.class, "scrollPanel");
        press(LEFT_SOFT);
        // Mode 2 shows the table again once the server has answered.
        waitForMode(table, 2);
        String[] names = HighScores.namesOf(table)[0];
        int[] positions = ((int[][]) get(table, "positions"))[0];
        assertEquals("ZED", names[0]);
        assertEquals(1, positions[0]);
        assertEquals("AMY", names[5]);
        assertEquals(6, positions[5]);
        assertEquals(155, ((int[][]) get(table, "scores"))[0][5]);
    }
}
