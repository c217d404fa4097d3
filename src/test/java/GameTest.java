import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.jar.JarFile;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs BublexMania in MicroEmulator's Headless runner inside the test's JVM and drives it with keys,
 * as a player does. Each test class has a JVM of its own (pom.xml), with the record stores in a new folder.
 */
public abstract class GameTest {

    static final int FIRE = -5;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    /** Starts the MIDlet with the application properties of the built jar's manifest; waits for the language choice. */
    static void startMidlet() {
        File home = new File("target/home-" + System.nanoTime());
        home.mkdirs();
        System.setProperty("user.home", home.getAbsolutePath());
        String jad = new File(home, "bublexmania.jad").getPath();
        try {
            JarFile jar = new JarFile("target/bublexmania.jar");
            OutputStream out = new FileOutputStream(jad);
            jar.getManifest().write(out);
            out.close();
            jar.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "--propertiesjad", jad, "MainMidlet"});
        waitFor(36);
    }

    /** English, the given answer to the music question, then the main menu. */
    static void toMainMenu(int musicAnswer) {
        press(FIRE);
        waitFor(2);
        press(musicAnswer);
        waitFor(3);
    }

    /** Quits through the main menu's confirmation and starts the MIDlet again, keeping the record stores. */
    static void restart() {
        press(RIGHT_SOFT);
        waitFor(23);
        press(LEFT_SOFT);
        pause(300);
        if (MIDletBridge.getMIDletContext(MainMidlet.instance) != null) {
            throw new AssertionError("the MIDlet did not quit");
        }
        MainMidlet.gameCanvas = null;
        SoundSettings.musicOn = false;
        String[] args = {"--usesystemclassloader", "--rms", "file", "MainMidlet"};
        Headless.main(args);
        waitFor(36);
    }

    /** Moves the highlight of the menu shown to the item. */
    static void select(int item) {
        for (int i = 0; i < 12 && ((Integer) get(MainMidlet.gameCanvas, "selectedIndex")).intValue() != item; i++) {
            press(DOWN);
        }
    }

    static void waitFor(int screen) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            if (MainMidlet.gameCanvas != null && BubbleCanvas.screenId == screen
                    && (MainMidlet.gameCanvas.screenMode == 0 || screen == 36)) {
                pause(100);
                return;
            }
            pause(20);
        }
        throw new AssertionError("screen " + screen + " not reached, at " + BubbleCanvas.screenId);
    }

    /** Presses and releases a key through the emulator's display, as the phone's keypad does. */
    static void press(int key) {
        DisplayAccess display = MIDletBridge.getMIDletAccess(MainMidlet.instance).getDisplayAccess();
        display.keyPressed(key);
        pause(50);
        display.keyReleased(key);
        pause(80);
    }

    static void pause(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** A field the game keeps private, read as the screen shows it. */
    static Object get(Object owner, String name) {
        try {
            Class type = owner instanceof Class ? (Class) owner : owner.getClass();
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner instanceof Class ? null : owner);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
