import javax.microedition.lcdui.Canvas;

/**
 * Display dimensions, read once from the game canvas.
 */
public final class Common {

    static int screenWidth = ((Canvas) MainMidlet.gameCanvas).getWidth();
    static int screenHeight = ((Canvas) MainMidlet.gameCanvas).getHeight();

}
