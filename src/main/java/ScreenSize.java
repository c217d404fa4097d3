import javax.microedition.lcdui.Canvas;

/**
 * Display dimensions, read once from the game canvas.
 */
public final class ScreenSize {

    static int w = ((Canvas) MainMidlet.gameCanvas).getWidth();
    static int h = ((Canvas) MainMidlet.gameCanvas).getHeight();

}
