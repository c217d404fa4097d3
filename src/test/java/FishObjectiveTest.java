/*
 * Sets level 10 one fish short of its goal, with 19 fishes already freed, and checks that one shot
 * wins the level, labels the result with the fishes text, and sets trophy slot 3 for the twentieth
 * fish.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FishObjectiveTest extends GameTest {

    @Test
    public void freeingTheFishesWins() {
        startMidlet();
        unlockTo(10);
        toMainMenu(RIGHT_SOFT);
        playLevel(10);
        // Type 2 is the fish objective that level 10 uses.
        assertEquals(2, Level.objectiveType(10));
        board(new String[] {"bb.rF.bb", "..y.y.."});
        set(level(), "fishesLeft", 1);
        set(level(), "fishesFreed", 19);
        set(level(), "angle", 90);
        set(level(), "current", 0);
        press(FIRE);
        waitForResult(21);
        assertEquals("fishes", MainMidlet.strings.getString2("LFISHES"), MainMidlet.gameCanvas.menuLabels.elementAt(2));
        assertEquals("the twentieth fish freed", 1, level().trophies[3]);
    }
}
