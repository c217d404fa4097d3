/*
 * Opens the high score screen from the Play menu and checks that left and right stop at the first
 * and last of the three tables and that up and down move the row highlight. It then leaves to the
 * Play menu and reads the tables back from the record store.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class HighScoreTableTest extends GameTest {

    @Test
    public void threeTablesOfDefaultRowsKeptInTheRecordStore() throws Exception {
        startMidlet();
        toMainMenu(RIGHT_SOFT);
        fromPlayMenu(3, 10);
        HighScores table = (HighScores) get(BubbleCanvas.class, "scrollPanel");
        assertEquals(0, table.tableIndex);
        // Left at the first table has nowhere to go, and three rights from it stop at the third
        // table, index 2.
        press(LEFT);
        assertEquals(0, table.tableIndex);
        press(RIGHT);
        press(RIGHT);
        press(RIGHT);
        assertEquals(2, table.tableIndex);
        press(DOWN);
        press(DOWN);
        press(UP);
        assertEquals(1, HighScores.selectedRowOf(table));
        press(RIGHT_SOFT);
        waitFor(38);

        // Expects one record store besides the three high score tables, four in all.
        assertEquals(3, RecordStore.listRecordStores().length - 1);
        HighScores stored = new HighScores(GameConfig.title, MainMidlet.gameCanvas, Font.getDefaultFont(), 0, 0, 100, 100);
        stored.tableIndex = 2;
        // A new HighScores reads the rows back from the record store, where the third table's row
        // at index 8 still holds its default name and score.
        assertEquals("GAMER", HighScores.namesOf(stored)[2][8]);
        assertEquals(310, ((int[][]) get(stored, "scores"))[2][8]);
    }
}
