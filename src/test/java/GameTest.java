import static org.junit.Assert.assertEquals;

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

    /**
     * Key codes as the emulated keypad sends them to the canvas.
     */
    static final int FIRE = -5;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    /** Starts the MIDlet with the application properties of the built jar's manifest; waits for the language choice. */
    static void startMidlet() {
        // A fresh folder each time, made user.home, so the record stores start empty.
        File home = new File("target/home-" + System.nanoTime());
        home.mkdirs();
        System.setProperty("user.home", home.getAbsolutePath());
        String jad = new File(home, "bublexmania.jad").getPath();
        try {
            JarFile jar = new JarFile("target/bublexmania.jar");
            OutputStream out = new FileOutputStream(jad);
            // The manifest doubles as the JAD, so the MIDlet sees the jar's application
            // properties.
            jar.getManifest().write(out);
            out.close();
            jar.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // The system class loader makes the game's static fields the same ones the tests read and
        // set.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "--propertiesjad", jad, "MainMidlet"});
        // 36 is the language screen.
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
        // The emulator drops the MIDlet's context once it has been destroyed.
        if (MIDletBridge.getMIDletContext(MainMidlet.instance) != null) {
            throw new AssertionError("the MIDlet did not quit");
        }
        // Static fields outlive the MIDlet in this JVM; clearing gameCanvas makes waitFor wait for
        // the new instance, and music is switched off again as after a first start.
        MainMidlet.gameCanvas = null;
        SoundSettings.musicOn = false;
        String[] args = {"--usesystemclassloader", "--rms", "file", "MainMidlet"};
        Headless.main(args);
        waitFor(36);
    }

    /** Moves the highlight of the menu shown to the item. */
    static void select(int item) {
        // At most twelve presses, so an item that is never reached cannot hang the test.
        for (int i = 0; i < 12 && ((Integer) get(MainMidlet.gameCanvas, "selectedIndex")).intValue() != item; i++) {
            press(DOWN);
        }
    }

    static void waitFor(int screen) {
        // Gives up after ten seconds with the screen that was reached.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            // the language screen and the arcade's play screen keep the mode of the screen before them
            if (MainMidlet.gameCanvas != null && BubbleCanvas.screenId == screen
                    && (MainMidlet.gameCanvas.screenMode == 0 || screen == 36 || screen == 18)) {
                // A short settle so the first key press reaches the new screen.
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
        // The hold and the gap after it let the game's loop see both the press and the release.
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

    /** Holds a key down for a while, as when aiming. */
    static void hold(int key, int millis) {
        DisplayAccess display = MIDletBridge.getMIDletAccess(MainMidlet.instance).getDisplayAccess();
        display.keyPressed(key);
        pause(millis);
        display.keyReleased(key);
        pause(80);
    }

    /** Unlocks the story up to the level (0-based) by saving its earlier levels as won with silver medals. */
    static void unlockTo(int level) {
        Level progress = new Level();
        for (int i = 0; i < level; i++) {
            progress.levelMedals[i] = 1;
            progress.levelStars[i] = 2;
        }
        progress.saveGame("STATS", true);
    }

    /** From the main menu: Play, Story, the level on the map, its intro texts, then play. */
    static void playLevel(int level) {
        fromPlayMenu(0, 11);
        // The map holds ten levels a row: level 40 is four UP and no RIGHT, level 10 one UP.
        for (int i = 0; i < level / 10; i++) {
            press(UP);
        }
        for (int i = 0; i < level % 10; i++) {
            press(RIGHT);
        }
        press(FIRE);
        waitFor(14);
        press(FIRE);
        pause(800);
        // Some levels show a second intro text, screen 39, that needs one more FIRE.
        if (BubbleCanvas.screenId == 39) {
            press(FIRE);
        }
        waitForPlay();
    }

    /** Starts the score server's stand-in on a free port of this machine and points the JVM's HTTP proxy at it. */
    static ScoreServer startScoreServer(int port) {
        try {
            ScoreServer server = new ScoreServer(port);
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.port()));
            return server;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** A straight shot of yellow into this board pops three pearls (10 points each) and lets two fall (20 each). */
    static void shootYellowUp() {
        // Three yellows pop for 3 × 10 and the two reds below fall for 2 × 20: 70 points.
        board(new String[] {"bb.yy.bb", "..r.r.."});
        set(level(), "angle", 90);
        set(level(), "current", 1);
        shoot();
    }

    /** Fire, then wait until the pearl has stuck. */
    static void shoot() {
        press(FIRE);
        long end = System.currentTimeMillis() + 5000;
        // Waits at most five seconds for the pearl to stop, then 100 ms more for the board to
        // settle.
        while (((Boolean) get(level(), "shotMoving")).booleanValue() && System.currentTimeMillis() < end) {
            pause(20);
        }
        pause(100);
    }

    /** From the main menu: plays the story level and wins it with one shot, up to its star panel. */
    static void winLevel(int level) {
        playLevel(level);
        set(level(), "goal", 5);
        shootYellowUp();
        waitForResult(21);
    }

    /** From the main menu: Play, then the item of the Play menu. */
    static void fromPlayMenu(int item, int screen) {
        press(FIRE);
        waitFor(38);
        select(item);
        press(FIRE);
        waitFor(screen);
    }

    /** Plays arcade variant 0 to a game over with 70 points, then opens the high score name form. */
    static HighScores qualifyingArcadeGame() {
        playArcade(0);
        shootYellowUp();
        boardToTheLauncher();
        press(FIRE);
        waitForResult(19);
        press(RIGHT_SOFT);
        waitFor(26);
        return (HighScores) get(BubbleCanvas.class, "scrollPanel");
    }

    /** Waits until the high score screen shows the mode (2 the table, 6 cannot connect, 7 wrong password). */
    static void waitForMode(HighScores table, int mode) {
        long end = System.currentTimeMillis() + 10000;
        while (table.mode != mode && System.currentTimeMillis() < end) {
            pause(20);
        }
        assertEquals(mode, table.mode);
    }

    /** From the main menu: Play, Arcade, the variant, its intro text, then play. */
    static void playArcade(int variant) {
        fromPlayMenu(1, 37);
        select(variant);
        press(FIRE);
        waitFor(16);
        press(FIRE);
        waitForPlay();
    }

    /** Fills the board down to the launcher's line, so that the next pearl that sticks ends the game. */
    static void boardToTheLauncher() {
        String[] rows = new String[getInt(level(), "maxRows")];
        for (int i = 0; i < rows.length; i++) {
            // Two colours in turn, and the next pearl, yellow, matches neither, so it sticks and
            // nothing pops.
            rows[i] = i % 2 == 0 ? "rgrgrgrg" : "grgrgrg";
        }
        board(rows);
        set(level(), "current", 1);
    }

    /** Waits for the play screen: 20 for the story, 18 for the arcade. */
    static void waitForPlay() {
        long end = System.currentTimeMillis() + 10000;
        while (BubbleCanvas.screenId != 18 && BubbleCanvas.screenId != 20 && System.currentTimeMillis() < end) {
            pause(20);
        }
        // Reached one of the play screens; now also wait for it to settle.
        waitFor(BubbleCanvas.screenId);
    }

    /**
     * Lays pearls on the board, top row first: one character a cell, '.' none, r y g b p w the six colours,
     * k a rock, F a red pearl with a fish, f a frozen yellow pearl; the second and every other row after it is shifted by half a pearl
     * and holds 7 cells.
     */
    static void board(String[] rows) {
        int[] cells = (int[]) get(level(), "cells");
        set(level(), "rowShift", 0);
        for (int i = 0; i < cells.length; i++) {
            int row = i / 8;
            // Eight cells a row; a short string leaves its last cells empty, as do rows past the
            // array given.
            char c = row < rows.length && i % 8 < rows[row].length() ? rows[row].charAt(i % 8) : '.';
            // A character outside the table gives -1, an empty cell.
            cells[i] = c == '.' ? -1 : c == 'k' ? 7 : c == 'F' ? 0x200 : c == 'f' ? 0x401 : "rygbpw".indexOf(c);
        }
    }

    static Level level() {
        return BubbleCanvas.gameData;
    }

    /** Changes a field of the game's state to set up a board or a moment of play. */
    static void set(Object owner, String name, int value) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            // setInt works only on int fields; any other field type ends the test.
            field.setInt(owner, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    static int getInt(Object owner, String name) {
        return ((Integer) get(owner, name)).intValue();
    }

    /** Waits until the level has ended on the result screen, passing the achievement screens on the way. */
    static void waitForResult(int screen) {
        long end = System.currentTimeMillis() + 15000;
        while (BubbleCanvas.screenId != screen && System.currentTimeMillis() < end) {
            // Passes each achievement screen with the right soft key once it has settled.
            if (BubbleCanvas.screenId == 24 && MainMidlet.gameCanvas.screenMode == 0) {
                press(RIGHT_SOFT);
            }
            pause(50);
        }
        waitFor(screen);
    }

    /** A field the game keeps private, read as the screen shows it. */
    static Object get(Object owner, String name) {
        try {
            // A Class as owner reads a static field.
            Class type = owner instanceof Class ? (Class) owner : owner.getClass();
            Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner instanceof Class ? null : owner);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
