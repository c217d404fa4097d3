final class LoaderThread extends Thread {
	private final HighScores canvas;

	LoaderThread(HighScores highScores) {
		canvas = highScores;
	}

	public final void run() {
		HighScores.syncScores(canvas);
		canvas.saveScores();
		HighScores.setModeFor(canvas, 2);
	}
}
