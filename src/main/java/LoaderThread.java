/**
 * Worker thread that syncs the given HighScores, saves them, then calls setModeFor with mode 2, in
 * that order.
 */
final class LoaderThread extends Thread {
	private final HighScores scores;

	LoaderThread(HighScores highScores) {
		scores = highScores;
	}

	public final void run() {
		HighScores.syncScores(scores);
		scores.saveScores();
		HighScores.setModeFor(scores, 2);
	}
}
