/*
 * MIDlet entry point that keeps itself in a static field for quit and builds the string table when
 * constructed. On the first startApp it creates and starts the game canvas, then makes it the
 * current screen.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainMidlet extends MIDlet {
    static MainMidlet instance;
    public static StringResources strings = null;
    static BubbleCanvas gameCanvas = null;

    public MainMidlet() {
        instance = this;
        strings = new StringResources();
    }

    public void startApp() {
        // The canvas is built and started only once; later startApp calls, such as after a pause,
        // just make it current again.
        if (gameCanvas == null) {
            gameCanvas = new BubbleCanvas();
            // the display exists before the game loop asks for it
            Display.getDisplay(instance);
            gameCanvas.start();
        }
        try {
            Display.getDisplay(instance).setCurrent(gameCanvas);
        } catch (Throwable e) {
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean z) {
    }

    /**
     * Runs destroyApp before telling the platform that the app has ended.
     */
    static void quit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
