/*
 * Sends the arcade game's high score row to the local score server, which the game reaches through
 * the JVM's HTTP proxy properties. The submit first asks for a password, then fails against the
 * server's password, then fails with the server stopped, and succeeds against a new server on the
 * same port.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SubmitTest extends GameTest {

    static void submit() {
        press(LEFT_SOFT);
        pause(300);
    }

    @Test
    public void wrongPasswordThenNoServerThenANewNameIsRegisteredAndSent() throws Exception {
        ScoreServer server = startScoreServer(0);
        int port = server.port();
        // Registers the name A with the password BB before the game runs, so the password A typed
        // later is wrong.
        server.answer("valid,A,BB");
        startMidlet();
        toMainMenu(RIGHT_SOFT);
        HighScores table = qualifyingArcadeGame();
        // Fire picks A and left soft confirms, so the name is A.
        press(FIRE);
        press(LEFT_SOFT);
        waitForMode(table, 2);
        submit();
        // The first submit has no password yet, and leads through mode 4 to the form (mode 1),
        // where fire and left soft enter A.
        waitForMode(table, 4);
        press(FIRE);
        waitForMode(table, 1);
        press(FIRE);
        press(LEFT_SOFT);
        waitForMode(table, 2);
        assertEquals("the password typed is kept", "A", HighScores.tagsOf(table)[0][8]);

        submit();
        waitForMode(table, 7);
        press(FIRE);
        waitForMode(table, 2);
        assertFalse(HighScores.lockedOf(table)[0][8]);

        server.stop();
        submit();
        waitForMode(table, 6);
        press(FIRE);
        waitForMode(table, 2);

        // A new server on the same port starts with empty tables, so A is registered now with the
        // password A.
        server = startScoreServer(port);
        submit();
        waitForMode(table, 2);
        pause(500);
        assertTrue("sent", HighScores.lockedOf(table)[0][8]);
        assertEquals("ss:OK", server.answer("valid,A,A"));
        // The row the game sent is the new server's first, so its id is 1.
        assertEquals("ss:OK1", server.answer("synchronize,,,BublexMania").substring(0, 6));
    }
}
