/**
 * Display dimensions, read once from the game canvas.
 */
public final class Common {

    /**
     * Read once, when the class is first used, so the canvas must exist and have its size by then.
     */
    static int screenWidth = MainMidlet.gameCanvas.getWidth();
    static int screenHeight = MainMidlet.gameCanvas.getHeight();

}
