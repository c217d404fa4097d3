/**
 * Submits the entered name and tag for the selected high score row in the
 * background and switches the score screen's mode to report the outcome.
 */
final class RecordSaveThread extends Thread {

    private final HighScores store;

    RecordSaveThread(HighScores store) {
        this.store = store;
    }

    public final void run() {
        // Mode moves to 3 before any check, and to 5 only once validateEntry returns 0.
        HighScores.setModeFor(store, 3);
        int result;
        if ((result = HighScores.validateEntry(store, HighScores.nameBufOf(store).toString(),
                HighScores.tagBufOf(store).toString())) == 0) {
            HighScores.setModeFor(store, 5);
            HighScores.namesOf(store)[store.tableIndex][HighScores.selectedRowOf(store)]
                    = HighScores.nameBufOf(store).toString();
            HighScores.tagsOf(store)[store.tableIndex][HighScores.selectedRowOf(store)]
                    = HighScores.tagBufOf(store).toString();
            // The row is locked only when postRow returns 0; the scores are saved whether or not
            // the post succeeded.
            if ((result = HighScores.postRow(store, HighScores.selectedRowOf(store))) == 0) {
                HighScores.lockedOf(store)[store.tableIndex][HighScores.selectedRowOf(store)] = true;
            }
            store.saveScores();
            if (result == 0) {
                HighScores.setModeFor(store, 2);
            }
        }
        // A positive result from validateEntry or postRow gives mode 7, and a negative one gives
        // mode 6. A zero result after a post leaves mode 2.
        if (result > 0) {
            HighScores.setModeFor(store, 7);
        } else if (result < 0) {
            HighScores.setModeFor(store, 6);
        }
    }
}
