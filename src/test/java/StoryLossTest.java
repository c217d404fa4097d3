import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StoryLossTest extends GameTest {

    @Test
    public void outOfShotsFailsThenRetryOrMap() {
        startMidlet();
        toMainMenu(RIGHT_SOFT);
        playLevel(0);
        board(new String[] {"rgrgrgrg"});
        set(level(), "shots", 1);
        set(level(), "angle", 90);
        set(level(), "current", 1);
        press(FIRE);
        waitForResult(22);
        press(LEFT_SOFT);
        waitFor(14);
        assertEquals(0, level().levelId);
        press(FIRE);
        pause(800);
        press(FIRE);
        waitForPlay();
        String[] deep = new String[getInt(level(), "maxRows")];
        for (int i = 0; i < deep.length; i++) {
            deep[i] = i % 2 == 0 ? "rgrgrgrg" : "grgrgrg";
        }
        board(deep);
        set(level(), "current", 1);
        press(FIRE);
        waitForResult(22);
        press(RIGHT_SOFT);
        waitFor(11);
    }
}
