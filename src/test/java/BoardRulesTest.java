/*
 * On level 40, one shot pops two yellow pearls, thaws the frozen pearl beside them instead of
 * popping it, and makes the rock below fall, for a score of 50. A second board shows the pearl
 * picked as current 6 popping only the pair it meets.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BoardRulesTest extends GameTest {

    @Test
    public void frozenPearlsThawBesideAPopRocksOnlyFallTheClearPearlPopsItsColour() {
        startMidlet();
        unlockTo(40);
        toMainMenu(RIGHT_SOFT);
        playLevel(40);
        board(new String[] {"..yyfy..", "..k...."});
        set(level(), "angle", 90);
        set(level(), "current", 1);
        shoot();
        int[] cells = (int[]) get(level(), "cells");
        assertEquals(-1, cells[2]);
        assertEquals(-1, cells[3]);
        assertEquals("the frozen pearl did not pop but thawed", 1, cells[4]);
        // Index 8 + 2 is row 1, column 2, so every row takes eight slots even though the second
        // board string has seven characters.
        assertEquals("the rock fell", -1, cells[8 + 2]);
        assertEquals(3 * 10 + 20, level().player.score);

        board(new String[] {"gg.rr.gg", "g.....g"});
        set(level(), "current", 6);
        shoot();
        cells = (int[]) get(level(), "cells");
        assertEquals(-1, cells[3]);
        assertEquals(-1, cells[4]);
        assertEquals("other colours stay", 2, cells[0]);
        assertEquals(2, cells[8 + 6]);
    }
}
