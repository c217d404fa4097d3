import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

/**
 * Core MIDlet canvas handling rendering, input, and screen flow.
 * UI-heavy state lives here; gameplay logic is kept in {@link Level}.
 */
final class BubbleCanvas extends GameCanvas implements Runnable, CommandListener, Paintable {

    /**
     * run loops only while this field refers to the thread executing it; start() creates and
     * stores that thread, so replacing or clearing the reference ends the loop after its current
     * pass.
     */
    private Thread gameThread;

    /**
     * Shared game and progress model. Several handlers create it on demand with new Level() and
     * initLevel(), and releaseLevel clears it when the main menu (screen 3) is entered, which is
     * why many handlers test it for null before use.
     */
    static Level gameData = null;
    /**
     * Bubble effect store created on loading screen 25; the splash and the final win screen call
     * addBubble and draw on it.
     */
    static PlayerStats bubbleField = null;
    /**
     * High-score panel for screens 10, 26 and 27; createScrollPanel builds a fresh one, and it is
     * set to null when leaving screen 10 and when screens 19 and 31 return to the main menu.
     */
    private static HighScores scrollPanel = null;
    /**
     * Wrapper for the current message text; setupText and the screen 34 setup replace it with a
     * new instance each time, and the text screens draw pages of textLines through it.
     */
    private static TextBox textBox = null;
    /**
     * Music player instance; the sound flags and volumes are static fields of SoundSettings and
     * are read and changed on the class directly.
     */
    static SoundSettings soundSettings = null;

    /**
     * Number of the screen being shown; keyPressed, keyReleased, run and paint each switch on it.
     * changeScreen sets it to 0 while the next screen is prepared and to the new number at the
     * end, so during setup every switch takes its default path.
     */
    static int screenId;

    /**
     * Countdown for the splash (screen 1) once the logo is fully revealed; run subtracts 30 per
     * pass, so the 2000 set after the language choice lasts about 67 passes before screen 2 is
     * set.
     */
    private static int splashTimer;
    /**
     * Passed to changeScreen as withMusic. The sound choice on screen 2 sets it, so entering
     * screen 3 releases the parallax and starts music; that same branch clears it again.
     */
    private static boolean transitioning = false;
    /**
     * Lines produced by TextBox.wrap (and rewrap in setupText). Paging and vertical centring count
     * size() - 2 of them as text lines.
     */
    private Vector textLines;
    /**
     * Lines shown per page; set by setupText, by the screen 34 setup and by the box-height capping
     * in paint cases 5 and 24.
     */
    private int linesPerPage;
    /**
     * Row labels of the stats table, kept parallel to menuValues (same index, same size). An entry
     * of "#m" followed by a digit stands for a medal and is shown as a star name by medalText.
     */
    Vector menuLabels;
    Vector menuValues;
    /**
     * Placement of the message box; handlers and changeScreen set these before setupText or
     * painting, and the gameplay intro screens put textOffsetX just right of the horSprite HUD.
     */
    private int textOffsetX;
    private int textOffsetY;
    private int textWidth;
    private int textHeight;
    /**
     * Page shown and number of pages of the current text; up and down handlers keep pageIndex
     * within 0..pageCount - 1, and setupText resets it to 0.
     */
    private int pageIndex;
    private int pageCount;
    /**
     * Phase of the HUD bob in drawHud: counts up to 9, then jumps back to -9.
     */
    private int scrollOffset;
    /**
     * Cursor shared by every menu and by the trophy grid; handlers set it when leaving a screen so
     * the next one starts on a known row, and on screen 5 it is also the trophy index 0..11.
     */
    private int selectedIndex;
    /**
     * Item labels of the main, stats and story menus, built by the language-selection handler
     * right after the language path is set.
     */
    private Vector mainMenuItems = null;
    private Vector statsMenuItems = null;
    private Vector storyMenuItems = null;
    /**
     * Item counts cached from the vectors; the menu handlers wrap the cursor with them.
     */
    private int mainMenuCount;
    private int statsMenuCount;
    /**
     * Row count of the arcade menu; screen 37 clamps the cursor to 0..2 instead of wrapping.
     */
    private int arcadeMenuCount = 3;
    /**
     * Shared scratch buffer: Level.formatTime results are read from it right after the call, the
     * float-text builders assemble their strings in it, and screen 30 prints its running total
     * through it, so its contents hold only until the next of these uses.
     */
    static final StringBuffer timeText = new StringBuffer();
    /**
     * Source text for setupText; filled by MainMidlet.strings.loadStringInto or assembled by hand
     * before a text screen is laid out.
     */
    private static StringBuffer messageText = new StringBuffer();
    // floating score texts; an x of -1979 marks a free slot
    private int[] floatX = new int[5];
    /**
     * Kept at four times the screen y: drawFloatText lowers it by 2 per paint and draws at y >> 2,
     * so the text rises half a pixel per paint. A start y of 100 is stored as 400 and, after its
     * 30 paints of life, is drawn at 85.
     */
    private int[] floatY = new int[5];
    /**
     * Paints left before the slot is freed; set to 30 when the text is added.
     */
    private int[] floatTimer = new int[5];
    private String[] floatString = new String[5];
    /**
     * true selects the yellow digit image, false the red one.
     */
    private boolean[] floatIsNumber = new boolean[5];
    /**
     * Number of occupied slots, kept in step with the -1979 markers by the add and draw methods.
     */
    int floatCount;
    /**
     * Number of paints a centred sprite banner lives, and the divisor that turns its remaining
     * life into a wave angle.
     */
    private static final int SPRITE_TTL = 40;
    /**
     * A single banner slot; -1979 in spriteX marks it free, as for the float texts.
     */
    private int[] spriteX = new int[1];
    private int[] spriteY = new int[1];
    private int[] spriteTimer = new int[1];
    private Sprite[] spriteImages = new Sprite[1];
    /**
     * Guard for paint: cleared when a paint enters its screen switch and set again at the end, so
     * a paint arriving before the previous one has finished draws nothing. The loading branch sets
     * it too, so the next normal paint is not skipped.
     */
    private static boolean needsRepaint = true;
    /**
     * While true, paint draws only the animated loading indicator in the bottom-right corner and
     * returns.
     */
    static boolean loading = false;
    /**
     * Loading indicator frame, cycling 0, 1, 2, 3.
     */
    private int animFrame = 0;
    /**
     * Trophy grid shape computed once in initLayout: the columns that fit between two red-button
     * widths, the rows needed for 12 trophies, and the panel's total width.
     */
    private int gridCols;
    private int gridRows;
    private int gridWidth;
    /**
     * Countdown on gameplay screens 18 and 20; run subtracts 30 per pass and, when it reaches 0 or
     * less, switches to the trophy popup, screen 24.
     */
    int flashTimer = 0;
    /**
     * Trophy shown by screen 24: selects the trophy sprite frame and the "TR" string of the same
     * number.
     */
    int iconFrame;
    String titleText;
    /**
     * Font height once initLayout has run; 0 means the layout sizes are not computed yet.
     */
    private int headerLoaded = 0;
    /**
     * Layout sizes set in initLayout: footerHeight is the small font height, rowHeight one menu
     * row, bottomHeight the space kept free at the bottom when panel heights are capped, and menuX
     * and menuWidth the span of menu buttons.
     */
    private int footerHeight = 0;
    private int rowHeight = 0;
    private int bottomHeight = 0;
    private int menuX = 0;
    private int menuWidth = 0;
    /**
     * Index into scrollCurve for the whole-screen slide: counts up from 0 while sliding in and
     * down from the last index while sliding out. keyPressed's second switch runs only while it is
     * 0.
     */
    int scrollStep = 0;
    /**
     * Transition state: 0 idle, 1 sliding in, 2 sliding out toward nextScreen. Most panels draw
     * their text only in state 0.
     */
    int screenMode = 1;
    /**
     * Screen that advanceTransition passes to changeScreen when a slide-out ends.
     */
    private int nextScreen = 0;
    /**
     * Pulse of the selected menu row, stepping from -10 to 10 and wrapping; its absolute value
     * widens the row.
     */
    private int blinkOffset = 0;
    /**
     * Action that the confirmation screen 23 performs on the left soft key: 0 restarts the story
     * level, 1 restarts arcade, 2 starts the story over on the map, 3 returns to the map, 4 resets
     * all progress, 5 returns to the main menu, 6 quits.
     */
    private int subMode;
    /**
     * Screen the confirmation goes back to on the right soft key.
     */
    private int returnScreen;
    /**
     * Slide profile indexed by scrollStep and orderPicks; each entry goes to GameConfig.mulFixed
     * with 100 and a distance to scale that distance. The values start below zero, pass 100 and
     * settle on 100 at the last index, and slide-outs run them backwards from that index.
     */
    final int[] scrollCurve = new int[]{-20, -10, 0, 10, 30, 50, 80, 105, 110, 120, 115, 95, 80, 95, 105, 100, 100};
    /**
     * Bitmap font whose glyphHeight is used to centre text vertically in buttons.
     */
    static BitmapFont fontMetrics = null;
    /**
     * Width in pixels of the splash logo revealed so far; grows by 5 per paint, and run waits for
     * it to reach the image width before counting down splashTimer.
     */
    private int paintProgress = 0;
    /**
     * Largest canvas height seen by paint or the constructor.
     */
    private static int maxHeight;
    /**
     * Per-trophy countdown for win screen 30: 0 means not animated; positive values shrink by 2
     * per paint and also serve as the distance from the ring centre, capped at 75.
     */
    int[] scoreAnims = new int[12];
    /**
     * Score shown on screen 30; starts at gameData.totalScore() and grows as each trophy lands.
     */
    private int totalScore;
    /**
     * Game action of the current key, or 9999 when none is mapped; soft keys are not passed to
     * getGameAction, so they leave 9999.
     */
    private static int lastKeyAction = 9999;
    /**
     * Bit set of held directions: 0x02 up, 0x04 left, 0x20 right, 0x40 down, 0x100 fire.
     * keyPressed sets at most one bit per press and clears the opposite horizontal bit;
     * keyReleased clears bits.
     */
    static int keyFlags = 0;
    /**
     * true between keyPressed and keyReleased; while it is false updateKeyFlags gives only false
     * values.
     */
    private static boolean keyHeld = false;
    private static int keyCode = 0;
    /**
     * Soft-key codes compared by absolute value; the constructor sets left to -6 and right to -7,
     * replacing these initial values.
     */
    private static int softLeftCode = -7;
    private static int softRightCode = -6;
    /**
     * Per-press meanings computed by updateKeyFlags from keyCode and lastKeyAction; only
     * keyPressed and resetKeys recompute them, and keyPressed does so before reading any.
     */
    private static boolean leftSoftPressed;
    private static boolean rightSoftPressed;
    private static boolean fireHeld;
    private static boolean leftHeld;
    private static boolean rightHeld;
    private static boolean upHeld;
    private static boolean downHeld;
    private static boolean pauseHeld;
    /**
     * Star count of the last finished level, 1 to 3, derived from its medal in changeScreen and
     * drawn by drawStarPanel.
     */
    private static int starRating = 1;
    /**
     * Upper-cased WIN text that drawStarPanel prints above the stars.
     */
    private static String winText;
    /**
     * Screen the instructions text (screen 7) goes back to: 3 from the main menu, 9 from the pause
     * menu.
     */
    private int menuReturn = 3;
    /**
     * Target picked on the arcade menu: 28 when variant 0 has a saved game, otherwise 16.
     */
    private int lastArcadeScreen;
    /**
     * Arcade variant chosen on screen 37 (0..2), later passed to loadArcadeLevel.
     */
    private static int selectedMode = 0;
    /**
     * Glyph height copied from fontMetrics when paintPanel places a table title above the tabs.
     */
    private int textHeightCache = 0;
    /**
     * Frame pacing: targetFrameMillis is computed once as 1000 / frameMillis, which is 25 for the
     * default 40, and run uses it as the wanted milliseconds per pass.
     */
    private static int frameMillis = 40;
    private static int targetFrameMillis = 1000 / frameMillis;
    /**
     * Time of the previous pass, the gap since then, and the sleep carried from pass to pass, all
     * in milliseconds.
     */
    private static long lastTimeMillis = 0L;
    private static long frameDelta = 0L;
    private static long sleepDelta;
    private static long sleepBudget;
    /**
     * Milliseconds gathered on gameplay screens toward the next fish reroll, every 8000.
     */
    private int frameAccum = 0;
    /**
     * Random choices made at each reroll: whether a shoal enters and from which side.
     */
    private boolean fishReturn = false;
    private boolean fishReturnLeft = false;
    /**
     * Cursor used while laying out the flag grid on screen 36.
     */
    private int flagX;
    private int flagY;
    /**
     * Orbit angle in degrees of the language cursor bubbles, advanced 5 per paint and kept within
     * 0..355.
     */
    private int angle = 0;
    /**
     * Ten fish per side, each row holding x, base y, bob phase in degrees, sprite frame and speed
     * in pixels per paint. Left-array fish swim leftward from beyond the right edge; right-array
     * fish swim rightward from beyond the left edge.
     */
    private int[][] leftFish = new int[10][5];
    private int[][] rightFish = new int[10][5];
    /**
     * Phase step and base speed of each shoal; a fish's speed is its base plus randomInt(2).
     */
    private int leftSpeed = 6;
    private int leftStep = 2;
    private int rightSpeed = 6;
    private int rightStep = 2;
    /**
     * Top of the band the left shoal spawns in; the right shoal's band starts at 15.
     */
    private int fishBaseYLeft = 90;
    /**
     * Last bob offset computed by updateFish.
     */
    private int fishOffset = 0;
    /**
     * Language grid cursor: column 0..1 and row 0..2, where row 2 holds one centred flag.
     */
    private int menuOffsetX = 0;
    private int menuOffsetY = 0;
    /**
     * Spacing between flags; paint lowers the vertical gap to 2 on 128-pixel-wide screens.
     */
    private int cellGapX = 10;
    private int cellGapY = 10;
    /**
     * HUD animation counter 0..29; hudFrame / 15 alternates two sprite frames every 15 paints.
     */
    private int hudFrame = 0;
    /**
     * HUD y position: 233 plus a bob of 0 to 3.
     */
    private int hudY;
    /**
     * Per-item slide step for staggered menus: -1 means idle (not started or already finished),
     * otherwise an index into scrollCurve. Ten slots cover up to ten items.
     */
    private static int[] orderPicks = new int[10];
    /**
     * Number of items in the staggered slide.
     */
    private static int orderCount = 0;
    /**
     * During a staggered slide-in, how many items have started; item orderIndex - 1 is the newest
     * one.
     */
    private static int orderIndex = 1;
    /**
     * During a staggered slide-out, index of the item started most recently; it drops below 0 once
     * item 0 has started.
     */
    private static int orderLast = 0;
    /**
     * true while a staggered slide runs; drawMenuItem, drawMenuScreen and the icon painters then
     * use orderPicks instead of scrollStep.
     */
    private static boolean orderActive = false;
    /**
     * Offset that centres a text line in a button: (buttonHeight - glyphHeight) >> 1.
     */
    private static int textCenterOffset = 0;
    /**
     * Column widths from measureMenuWidths, each padded by the width of the text "Game".
     */
    private int maxLabelWidth = 0;
    private int maxValueWidth = 0;
    /**
     * Row count of the story menu, screen 38.
     */
    private int menuCount;
    /**
     * Map figure position kept while the map is not shown; copied into gameData when screen 11
     * opens and copied back when the map is left.
     */
    static int mapFigureX = 0;

    /** Returns {@code true} when the supplied key code matches the left soft key. */
    static boolean isLeftKey(final int keyCode) {
        // Comparing absolute values lets a code of 6 or -6 match a soft key stored as -6.
        return Math.abs(keyCode) == Math.abs(softLeftCode);
    }

    /** Returns {@code true} when the supplied key code matches the right soft key. */
    static boolean isRightKey(final int keyCode) {
        return Math.abs(keyCode) == Math.abs(softRightCode);
    }

    /**
     * Turns the raw key into this press's meanings: digits 2, 4, 5, 6 and 8 or the matching game
     * actions give up, left, fire, right and down, and digit 1 gives pause. All results are false
     * unless keyHeld is set, so calling it after a release or with 9999 clears every flag.
     */
    private static void updateKeyFlags(final int keyCode) {
        leftSoftPressed = false;
        rightSoftPressed = false;
        leftSoftPressed = keyHeld && isLeftKey(keyCode);
        rightSoftPressed = keyHeld && isRightKey(keyCode);
        fireHeld = keyHeld && (keyCode == Canvas.KEY_NUM5 || lastKeyAction == Canvas.FIRE);
        leftHeld = keyHeld && (keyCode == Canvas.KEY_NUM4 || lastKeyAction == Canvas.LEFT);
        rightHeld = keyHeld && (keyCode == Canvas.KEY_NUM6 || lastKeyAction == Canvas.RIGHT);
        upHeld = keyHeld && (keyCode == Canvas.KEY_NUM2 || lastKeyAction == Canvas.UP);
        downHeld = keyHeld && (keyCode == Canvas.KEY_NUM8 || lastKeyAction == Canvas.DOWN);
        pauseHeld = keyHeld && keyCode == Canvas.KEY_NUM1;
    }

    /**
     * Forgets the current key: 9999 matches no digit, soft key or game action, so every flag
     * updateKeyFlags sets becomes false.
     */
    static final void resetKeys() {
        keyCode = 9999;
        lastKeyAction = 9999;
        updateKeyFlags(9999);
    }

    /**
     * Starts the same slide-out the handlers write inline: mode 2 from the last curve index toward
     * nextState.
     */
    private void startTransition(final int nextState) {
        System.out.println("set 1");
        screenMode = 2;
        System.out.println("set 2");
        scrollStep = scrollCurve.length - 1;
        System.out.println("set 3");
        nextScreen = nextState;
        System.out.println("set 4");
    }

    /**
     * Builds a new high-score panel with one green-button width of margin on each side, below the
     * title line, with a height rounded down to whole text lines. With screen height 320,
     * bottomHeight 40, panelY 30 and font height 14, 320 - 40 - 30 - 4 = 246 rounds down to 238,
     * which is 17 lines.
     */
    private void createScrollPanel() {
        final int titleHeight = StringResources.fontHeight + 2;
        final int panelX = GameAssets.btnGreenSprite.getWidth();
        final int panelY = GameAssets.btnGreenSprite.getHeight() + titleHeight + 2;
        final int panelHeight = (GameConfig.screenHeight - bottomHeight - panelY - 4)
                / StringResources.fontHeight * StringResources.fontHeight;
        scrollPanel = new HighScores(GameConfig.title, this, StringResources.currentFont,
                panelX, panelY,
                GameConfig.screenWidth - (panelX << 1), panelHeight);
        // Title and body move down by 10, and the list begins one font height plus 6 below the
        // body top.
        scrollPanel.titleY += 10;
        scrollPanel.bodyY += 10;
        scrollPanel.setListY(scrollPanel.bodyY + 6 + StringResources.currentFont.getHeight());
    }

    /**
     * Paintable method used while the high-score panel paints: background, a frame that slides
     * down from above during transitions, and, when idle, the title of the table shown for
     * tableIndex 0, 1 or 2; any other index gets no title.
     */
    public final void paintPanel(final Graphics g) {
        drawBackground(g);
        final int listHeight = GameConfig.screenHeight - GameAssets.iconsHeight;
        int listSlideY = 0;
        // listSlideY is minus the hidden part of the frame: 0 when the curve value is 100, so
        // lower values leave the frame partly above the screen.
        if (screenMode != 0) {
            listSlideY = 0 - (listHeight - GameConfig.mulFixed(scrollCurve[scrollStep], 100, listHeight));
        }
        g.setColor(15262930);
        drawFrame9(g, 0, listSlideY, GameConfig.screenWidth, listHeight);
        g.setColor(16777215);
        if (screenMode == 0) {
            StringResources.setFontSize(Font.SIZE_SMALL);
            final int textStartY = StringResources.fontHeight + 2;
            final int tabsStartY = GameAssets.btnGreenSprite.getHeight() + textStartY;
            g.setColor(15262930);
            g.setColor(16777215);
            textHeightCache = fontMetrics.glyphHeight;
            if (scrollPanel.tableIndex == 0) {
                StringResources.drawCentered(MainMidlet.strings.getString2("ARCADE_1"),
                        tabsStartY - textHeightCache, g, 0);
            } else if (scrollPanel.tableIndex == 1) {
                StringResources.drawCentered(MainMidlet.strings.getString2("ARCADE_2"),
                        tabsStartY - textHeightCache, g, 0);
            } else if (scrollPanel.tableIndex == 2) {
                StringResources.drawCentered(MainMidlet.strings.getString2("ARCADE_3"),
                        tabsStartY - textHeightCache, g, 0);
            }
        }
        // Leaves the small font active and hands it to the panel, so the table is drawn with it.
        StringResources.setFontSize(Font.SIZE_SMALL);
        scrollPanel.font = StringResources.currentFont;
    }

    /**
     * Draws an edit field as a filled interior inset by 2 and an outline inset by 1, then leaves
     * the text color set for the caller.
     */
    public final void paintEditBox(final Graphics g, final int x, final int y, final int width, final int height) {
        g.setColor(15653834);
        g.fillRect(x + 2, y + 2, width - 3, height - 3);
        g.setColor(5261894);
        g.drawRect(x + 1, y + 1, width - 2, height - 2);
        g.setColor(16777215);
    }

    /**
     * Draws left soft-key icon frame 2 with the clip reset to the whole screen.
     */
    public final void paintLeftKey(final Graphics g) {
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        drawLeftIcon(g, 2);
        StringResources.setFontSize(Font.SIZE_SMALL);
    }

    public final void paintRightKey(final Graphics g, final String s) {
        // An empty label draws no right icon.
        if (s.length() > 0) {
            drawRightIcon(g, 1);
            StringResources.setFontSize(Font.SIZE_SMALL);
        }
    }

    /**
     * Reports true only while no slide is in progress (screenMode 0).
     */
    public final boolean isActive() {
        return screenMode == 0;
    }

    /**
     * Fills a cell with one of three colors, selected taking precedence over active, then leaves
     * the color for the caller's next drawing: one color for active cells and the frame color
     * otherwise.
     */
    public final void paintCell(final Graphics g, final int y, final int width, final int height,
            final boolean active, final boolean selected) {
        if (selected) {
            g.setColor(13495416);
        } else if (active) {
            g.setColor(15653834);
        } else {
            g.setColor(16710636);
        }
        g.fillRect(2, y + 2, width - 4, height - 4);
        if (active) {
            g.setColor(16711680);
        } else {
            g.setColor(5261894);
        }
    }

    /**
     * Maps the panel's text indexes 0 to 13 to localized strings; any other index returns null.
     */
    public final String textAt(final int index) {
        switch (index) {
            case 0:
                return MainMidlet.strings.getString2("SC_ENTERNAME");
            case 1:
                return MainMidlet.strings.getString2("SC_ENTERPASS");
            case 2:
                return MainMidlet.strings.getString2("SC_OK");
            case 3:
                return MainMidlet.strings.getString2("SC_CLEAR");
            case 4:
                return MainMidlet.strings.getString2("SC_SEND");
            case 5:
                return MainMidlet.strings.getString2("SC_ENTER_PASS_FOR_USERNAME");
            case 6:
                return MainMidlet.strings.getString2("SC_VERIFYING_USER_PASS");
            case 7:
                return MainMidlet.strings.getString2("SC_CANNOT_CONNECT_TO_SRV");
            case 8:
                return MainMidlet.strings.getString2("SC_WRONG_PASSWORD");
            case 9:
                return MainMidlet.strings.getString2("SC_SENDING_SCORE");
            case 10:
                return MainMidlet.strings.getString2("BACK");
            case 11:
                return MainMidlet.strings.getString2("SC_SYNCHRONIZE");
            case 12:
                return MainMidlet.strings.getString2("SC_SYNCHRONIZING");
            case 13:
                return MainMidlet.strings.getString2("BUY_GAME_TEXT");
            default:
                break;
        }
        return null;
    }

    /**
     * Lets the panel close itself by sliding out to the story menu, screen 38.
     */
    public final void closeTable() {
        screenMode = 2;
        scrollStep = scrollCurve.length - 1;
        nextScreen = 38;
    }

    /**
     * Handles key-down input for menus, gameplay, and overlays.
     * Keeps input routing centralized: the actual game state lives in {@link Level}.
     */
    protected final void keyPressed(final int keyCode) {
        // The press is recorded before anything reads it: soft keys keep lastKeyAction at 9999,
        // all other keys take their game action, so either the digit or the mapped action can
        // trigger a direction below.
        keyHeld = true;
        BubbleCanvas.keyCode = keyCode;
        lastKeyAction = 9999;
        if (!isLeftKey(BubbleCanvas.keyCode)
                && !isRightKey(BubbleCanvas.keyCode)) {
            lastKeyAction = getGameAction(BubbleCanvas.keyCode);
        }
        // Only the first matching branch runs, so a press sets at most one bit, and left and right
        // clear each other so a press never leaves both set.
        if (keyCode == Canvas.KEY_NUM8 || lastKeyAction == Canvas.DOWN) {
            keyFlags |= 0x40;
        } else if (keyCode == Canvas.KEY_NUM2 || lastKeyAction == Canvas.UP) {
            keyFlags |= 0x02;
        } else if (keyCode == Canvas.KEY_NUM4 || lastKeyAction == Canvas.LEFT) {
            keyFlags |= 0x04;
            keyFlags &= ~0x20;
        } else if (keyCode == Canvas.KEY_NUM6 || lastKeyAction == Canvas.RIGHT) {
            keyFlags |= 0x20;
            keyFlags &= ~0x04;
        } else if (keyCode == Canvas.KEY_NUM5 || lastKeyAction == Canvas.FIRE) {
            keyFlags |= 256;
        }
        // Every handler below reads the booleans recomputed here rather than keyCode.
        updateKeyFlags(keyCode);
        // First dispatch: screens whose handlers work whatever the slide step. Most start a
        // slide-out by setting screenMode 2, scrollStep to the last curve index and nextScreen.
        switch (screenId) {
            // Sound question: the left soft key turns music and effects on, raising the effects
            // volume to 50 only when it was 0 or less; the right soft key turns everything off.
            case 2: {
                if (leftSoftPressed) {
                    SoundSettings.musicOn = true;
                    SoundSettings.musicVolume = 75;
                    SoundSettings.sfxOn = true;
                    if (SoundSettings.sfxVolume <= 0) {
                        SoundSettings.sfxVolume = 50;
                    }
                }
                if (rightSoftPressed) {
                    SoundSettings.musicOn = false;
                    SoundSettings.musicVolume = 0;
                    SoundSettings.sfxOn = false;
                    SoundSettings.sfxVolume = 0;
                }
                // Either choice saves and slides to the main menu with transitioning set, so
                // changeScreen(3, true) starts the menu music.
                if (leftSoftPressed || rightSoftPressed) {
                    Progress.save();
                    screenMode = 2;
                    scrollStep = scrollCurve.length - 1;
                    nextScreen = 3;
                    transitioning = true;
                    // Drops the splash image reference and asks for garbage collection before the
                    // menu assets load.
                    GameAssets.sImage = null;
                    System.gc();
                    GameAssets.checkPaths("/s.png");
                }
                break;
            }
            // Main menu: up and down wrap over mainMenuCount rows, and only while no slide runs.
            case 3: {
                if (screenMode == 0) {
                    if (upHeld) {
                        if (selectedIndex > 0) {
                            selectedIndex--;
                        } else {
                            selectedIndex = mainMenuCount - 1;
                        }
                    }
                    if (downHeld) {
                        if (selectedIndex < mainMenuCount - 1) {
                            selectedIndex++;
                        } else {
                            selectedIndex = 0;
                        }
                    }
                    // Fire acts by row: 0 story menu (38), 1 instructions text (7) returning to 3,
                    // 2 options (8), 3 about text (34). Every fire also starts the staggered
                    // slide-out of four items.
                    if (fireHeld) {
                        if (selectedIndex == 0) {
                            screenMode = 2;
                            scrollStep = scrollCurve.length - 1;
                            nextScreen = 38;
                        } else if (selectedIndex == 1) {
                            screenMode = 2;
                            scrollStep = scrollCurve.length - 1;
                            nextScreen = 7;
                            menuReturn = 3;
                        } else if (selectedIndex == 3) {
                            screenMode = 2;
                            scrollStep = scrollCurve.length - 1;
                            nextScreen = 34;
                        } else if (selectedIndex == 2) {
                            screenMode = 2;
                            scrollStep = scrollCurve.length - 1;
                            nextScreen = 8;
                        }
                        slideItemsOut(4);
                    }
                    // The right soft key asks for confirmation on screen 23 with subMode 6, whose
                    // left soft key quits the MIDlet.
                    if (rightSoftPressed) {
                        screenMode = 2;
                        scrollStep = scrollCurve.length - 1;
                        nextScreen = 23;
                        subMode = 6;
                        returnScreen = screenId;
                        MainMidlet.strings.loadStringInto("QUIT_CONF", messageText);
                        slideItemsOut(4);
                    }
                }
                break;
            }
            // Stats menu: the cursor wraps over statsMenuCount rows; the right soft key returns to
            // the main menu with its cursor left on row 2.
            case 4: {
                if (upHeld) {
                    if (selectedIndex > 0) {
                        selectedIndex--;
                    } else {
                        selectedIndex = statsMenuCount - 1;
                    }
                }
                if (downHeld) {
                    if (selectedIndex < statsMenuCount - 1) {
                        selectedIndex++;
                    } else {
                        selectedIndex = 0;
                    }
                }
                if (rightSoftPressed) {
                    selectedIndex = 2;
                    screenMode = 2;
                    scrollStep = scrollCurve.length - 1;
                    nextScreen = 3;
                } else if (fireHeld) {
                    switch (selectedIndex) {
                        // Row 0 fills the table with arcade totals (shots, time, runs, best run)
                        // and shows it on screen 6.
                        case 0: {
                            selectedIndex = 2;
                            screenMode = 2;
                            scrollStep = scrollCurve.length - 1;
                            nextScreen = 6;
                            menuLabels.removeAllElements();
                            menuValues.removeAllElements();
                            menuLabels.addElement(MainMidlet.strings.getString2("TBUBBLES"));
                            menuValues.addElement("" + gameData.arcadeShots);
                            Level.formatTime(gameData.totalTime);
                            menuLabels.addElement(MainMidlet.strings.getString2("TTIME"));
                            menuValues.addElement(timeText.toString());
                            menuLabels.addElement(MainMidlet.strings.getString2("GAMES_PLAYED"));
                            menuValues.addElement("" + gameData.arcadeRuns);
                            menuLabels.addElement(MainMidlet.strings.getString2("TSCORE"));
                            menuValues.addElement("" + gameData.bestRun);
                            measureMenuWidths();
                            break;
                        }
                        // Row 1 fills the story totals; the "#m0".."#m2" labels become star names
                        // in drawMenuTable and their values count levels with each medal.
                        // Completion reads 100% once the story is won, otherwise percentWon().
                        case 1: {
                            selectedIndex = 2;
                            screenMode = 2;
                            scrollStep = scrollCurve.length - 1;
                            nextScreen = 6;
                            menuLabels.removeAllElements();
                            menuValues.removeAllElements();
                            menuLabels.addElement(MainMidlet.strings.getString2("TBUBBLES"));
                            menuValues.addElement("" + gameData.pearlsShot());
                            Level.formatTime(gameData.timePlayed());
                            menuLabels.addElement(MainMidlet.strings.getString2("TTIME"));
                            menuValues.addElement(timeText.toString());
                            menuLabels.addElement("#m0");
                            menuValues.addElement("x" + gameData.countStars(0));
                            menuLabels.addElement("#m1");
                            menuValues.addElement("x" + gameData.countStars(1));
                            menuLabels.addElement("#m2");
                            menuValues.addElement("x" + gameData.countStars(2));
                            menuLabels.addElement(MainMidlet.strings.getString2("ASCORE"));
                            menuValues.addElement("" + gameData.totalScore());
                            if (gameData.storyWon) {
                                menuLabels.addElement(MainMidlet.strings.getString2("COMPLETED_AT"));
                                menuValues.addElement("100%");
                            } else {
                                menuLabels.addElement(MainMidlet.strings.getString2("COMPLETED_AT"));
                                menuValues.addElement(gameData.percentWon() + "%");
                            }
                            measureMenuWidths();
                            break;
                        }
                        // Row 2 opens the trophy viewer (screen 5) with selectedIndex still 2, so
                        // trophy 2 is selected and its TR2 description is laid out first.
                        case 2: {
                            textOffsetX = 0;
                            textWidth = GameConfig.screenWidth - 2 * (GameAssets.btnBlueSprite.getWidth() + textOffsetX);
                            MainMidlet.strings.loadStringInto("TR" + selectedIndex, messageText);
                            TextBlock.show(messageText.toString(),
                                    gridWidth - 2 * GameAssets.btnBlueSprite.getWidth(), 100, 0);
                            setupText(gridWidth - 2 * GameAssets.btnBlueSprite.getWidth(), -1);
                            textOffsetY = (GameConfig.screenHeight - (
                                    textHeight + 2 * GameAssets.btnBlueSprite.getHeight())) / 2;
                            screenMode = 2;
                            scrollStep = scrollCurve.length - 1;
                            nextScreen = 5;
                            break;
                        }
                        // Row 3 asks for confirmation of the progress reset, subMode 4.
                        case 3: {
                            screenMode = 2;
                            scrollStep = scrollCurve.length - 1;
                            nextScreen = 23;
                            subMode = 4;
                            returnScreen = screenId;
                            MainMidlet.strings.loadStringInto("CNF3", messageText);
                            break;
                        }
                        default:
                            break;
                    }
                }
                break;
            }
            // Trophy viewer: up and down page the description; left and right step through
            // trophies 0 to 11 with wrap-around and lay out the TR text of the new trophy.
            case 5: {
                if (upHeld && pageIndex > 0) {
                    pageIndex--;
                    repaintNow();
                }
                if (downHeld && pageIndex < pageCount - 1) {
                    pageIndex++;
                    repaintNow();
                }
                if (leftHeld) {
                    if (selectedIndex > 0) {
                        selectedIndex--;
                    } else {
                        selectedIndex = 11;
                    }
                    TextBlock.show(MainMidlet.strings.getString2("TR" + selectedIndex),
                            gridWidth - 2 * GameAssets.btnBlueSprite.getWidth(), 100, 0);
                }
                if (rightHeld) {
                    if (selectedIndex < 11) {
                        selectedIndex++;
                    } else {
                        selectedIndex = 0;
                    }
                    TextBlock.show(MainMidlet.strings.getString2("TR" + selectedIndex),
                            gridWidth - 2 * GameAssets.btnBlueSprite.getWidth(), 100, 0);
                }
                // falls through: the back key is handled like on the stats screen
            }
            // The right soft key leaves the statistics table, and by fall-through the trophy
            // viewer, for the story menu.
            case 6: {
                if (rightSoftPressed) {
                    screenMode = 2;
                    scrollStep = scrollCurve.length - 1;
                    nextScreen = 38;
                }
                break;
            }
            // Instructions text: up and down page within bounds; the right soft key returns to
            // menuReturn with the cursor on row 1.
            case 7: {
                if (downHeld) {
                    if (pageIndex < pageCount - 1) {
                        pageIndex++;
                    }
                } else if (upHeld && pageIndex > 0) {
                    pageIndex--;
                }
                if (rightSoftPressed) {
                    selectedIndex = 1;
                    screenMode = 2;
                    scrollStep = scrollCurve.length - 1;
                    nextScreen = menuReturn;
                }
                break;
            }
            // Options (8) and pause (9) share this code. Row indexes follow drawing order, and
            // rows a menu lacks keep -1, which a cursor of 0 or more cannot match: story pause has
            // restart 0, map 1, menu 2, instructions 3, sound 4; arcade pause drops the map, so
            // menu is 1, instructions 2 and sound 3; options has sound 0 and reset 1.
            case 8:
            case 9: {
                int itemCount = 0;
                int restartIndex = -1;
                int mapIndex = -1;
                int menuIndex = -1;
                int menu2Index = -1;
                int resetIndex = -1;
                if (screenId == 9) {
                    itemCount++;
                    restartIndex = 0;
                    if (!gameData.arcadeMode) {
                        itemCount++;
                        mapIndex = 1;
                    }
                    menuIndex = itemCount++;
                    menu2Index = itemCount++;
                }
                // Music and effects use one index, so a press on the sound row toggles both flags.
                final int soundRow = itemCount;
                itemCount++;
                // music and sound effects share one row
                final int musicIndex = soundRow;
                final int sfxIndex = soundRow;
                if (screenId != 9) {
                    itemCount++;
                    resetIndex = 1;
                }
                // Selection keys work only while no slide runs.
                if (screenMode == 0) {
                    if (upHeld) {
                        if (selectedIndex > 0) {
                            selectedIndex--;
                        } else {
                            selectedIndex = itemCount - 1;
                        }
                    }
                    if (downHeld) {
                        if (selectedIndex < itemCount - 1) {
                            selectedIndex++;
                        } else {
                            selectedIndex = 0;
                        }
                    }
                    // Fire or right both act on the sound row; the other rows need fire. The first
                    // matching row starts a slide-out to its screen and leaves the case.
                    if (fireHeld || rightHeld) {
                        if (selectedIndex == menu2Index && fireHeld) {
                            screenMode = 2;
                            scrollStep = scrollCurve.length - 1;
                            nextScreen = 7;
                            menuReturn = 9;
                            slideItemsOut(5);
                            break;
                        }
                        if (selectedIndex == resetIndex && fireHeld) {
                            screenMode = 2;
                            scrollStep = scrollCurve.length - 1;
                            nextScreen = 23;
                            subMode = 4;
                            returnScreen = screenId;
                            MainMidlet.strings.loadStringInto("CNF3", messageText);
                            slideItemsOut(5);
                            break;
                        }
                        if (selectedIndex == restartIndex && fireHeld) {
                            screenMode = 2;
                            scrollStep = scrollCurve.length - 1;
                            nextScreen = 23;
                            subMode = gameData.arcadeMode ? 1 : 0;
                            returnScreen = screenId;
                            MainMidlet.strings.loadStringInto("CNF1", messageText);
                            slideItemsOut(5);
                            break;
                        }
                        if (selectedIndex == mapIndex && fireHeld) {
                            Progress.save();
                            screenMode = 2;
                            scrollStep = scrollCurve.length - 1;
                            nextScreen = 23;
                            subMode = 3;
                            returnScreen = screenId;
                            MainMidlet.strings.loadStringInto("CNF2", messageText);
                            slideItemsOut(5);
                            break;
                        }
                        // Back to the main menu goes through confirmation subMode 5 in both modes;
                        // arcade variant 0 first saves its game under "ARCADE", which screen 37
                        // later checks to offer continuing.
                        if (selectedIndex == menuIndex && fireHeld) {
                            screenMode = 2;
                            scrollStep = scrollCurve.length - 1;
                            if (gameData.arcadeMode) {
                                if (gameData.arcadeVariant == 0) {
                                    gameData.saveGame("ARCADE", false);
                                }
                                nextScreen = 23;
                                subMode = 5;
                                returnScreen = screenId;
                                MainMidlet.strings.loadStringInto("CNF2", messageText);
                            } else {
                                nextScreen = 23;
                                subMode = 5;
                                returnScreen = screenId;
                                MainMidlet.strings.loadStringInto("CNF2", messageText);
                            }
                            slideItemsOut(5);
                            break;
                        }
                        // Turning music on sets its volume to 75, turning it off stops all sound;
                        // only the options menu starts music at once, the pause menu does not.
                        if (selectedIndex == musicIndex) {
                            SoundSettings.musicOn = !SoundSettings.musicOn;
                            SoundSettings.musicVolume = 75;
                            SoundSettings.applyVolume(75);
                            if (!SoundSettings.musicOn) {
                                SoundSettings.stopAll();
                            }
                            if (SoundSettings.musicOn && screenId != 9) {
                                soundSettings.playMusic();
                            }
                        }
                        if (selectedIndex == sfxIndex) {
                            SoundSettings.sfxOn = !SoundSettings.sfxOn;
                        }
                    }
                    // The right soft key saves; from pause it re-inits the player and resumes play
                    // on screen 20 with firstFrame set, from options it returns to the main menu
                    // with the cursor on row 2.
                    if (rightSoftPressed) {
                        Progress.save();
                        screenMode = 2;
                        scrollStep = scrollCurve.length - 1;
                        if (screenId == 9) {
                            gameData.player.init();
                            nextScreen = 20;
                            gameData.firstFrame = true;
                            slideItemsOut(5);
                        } else {
                            selectedIndex = 2;
                            nextScreen = 3;
                            slideItemsOut(2);
                        }
                    }
                    // Left toggles the sound row as well, keeping the stored music volume.
                    if (leftHeld) {
                        if (selectedIndex == musicIndex) {
                            SoundSettings.musicOn = !SoundSettings.musicOn;
                            SoundSettings.applyVolume(SoundSettings.musicVolume);
                        }
                        if (selectedIndex == sfxIndex) {
                            SoundSettings.sfxOn = !SoundSettings.sfxOn;
                        }
                    }
                }
                break;
            }
            // High-score screens hand every key to the panel.
            case 10:
            case 26:
            case 27: {
                scrollPanel.handleKey(keyCode);
                break;
            }
            // Confirmation: the right soft key returns to returnScreen, the left soft key performs
            // the subMode action.
            case 23: {
                if (rightSoftPressed) {
                    screenMode = 2;
                    scrollStep = scrollCurve.length - 1;
                    nextScreen = returnScreen;
                } else if (leftSoftPressed) {
                    // subMode 0 restarts the story level through its intro screen 14; subMode 1
                    // restarts arcade through 16, creating the Level first if there is none.
                    if (subMode == 0) {
                        screenMode = 2;
                        scrollStep = scrollCurve.length - 1;
                        nextScreen = 14;
                        gameData.onStoryRestart();
                    } else if (subMode == 1) {
                        screenMode = 2;
                        scrollStep = scrollCurve.length - 1;
                        nextScreen = 16;
                        if (gameData == null) {
                            gameData = new Level();
                            gameData.initLevel();
                        }
                        gameData.onArcadeRestart();
                    } else if (subMode == 2) {
                        screenMode = 2;
                        scrollStep = scrollCurve.length - 1;
                        nextScreen = 11;
                        if (gameData == null) {
                            gameData = new Level();
                            gameData.initLevel();
                        }
                        // The level number is world * 10 + menuPage * 5 + menuIndex, so world 1,
                        // page 1, index 2 gives 17.
                        gameData.drawLevelText(gameData.world * 10
                                + gameData.menuIndex + gameData.menuPage * 5);
                        gameData.resetStory();
                        mapFigureX = 0;
                    } else if (subMode == 3) {
                        screenMode = 2;
                        scrollStep = scrollCurve.length - 1;
                        nextScreen = 11;
                        gameData.drawLevelText(gameData.world * 10
                                + gameData.menuIndex + gameData.menuPage * 5);
                    } else if (subMode == 5) {
                        screenMode = 2;
                        scrollStep = scrollCurve.length - 1;
                        nextScreen = 3;
                        soundSettings.playMusic();
                    } else if (subMode == 4) {
                        if (gameData == null) {
                            gameData = new Level();
                            gameData.initLevel();
                        }
                        gameData.resetStory();
                        mapFigureX = 0;
                        Level.deleteSavedGame("STATS");
                        gameData.resetStats();
                        gameData.world = 0;
                        gameData.menuIndex = 0;
                        gameData.menuPage = 0;
                        Level.selectedLevel = gameData.menuPage * 5 + gameData.menuIndex;
                        createScrollPanel();
                        scrollPanel.resetTable();
                        screenMode = 2;
                        scrollStep = scrollCurve.length - 1;
                        nextScreen = 3;
                    } else if (subMode == 6) {
                        SoundSettings.stopAll();
                        MainMidlet.quit();
                    }
                }
                break;
            }
            // Continue-or-new prompts, 28 for arcade and 32 for story. Up or down toggles between
            // the two rows; fire on row 0 continues (29 loads the arcade save, 11 opens the map),
            // row 1 asks for confirmation with CNF1 and subMode 1 or CNF2 and subMode 2.
            case 28:
            case 32: {
                if (upHeld || downHeld) {
                    if (selectedIndex == 0) {
                        selectedIndex = 1;
                    } else {
                        selectedIndex = 0;
                    }
                }
                if (fireHeld) {
                    if (selectedIndex == 0) {
                        screenMode = 2;
                        scrollStep = scrollCurve.length - 1;
                        if (screenId == 28) {
                            nextScreen = 29;
                        } else {
                            nextScreen = 11;
                        }
                    } else if (selectedIndex == 1) {
                        screenMode = 2;
                        scrollStep = scrollCurve.length - 1;
                        nextScreen = 23;
                        if (screenId == 28) {
                            subMode = 1;
                            MainMidlet.strings.loadStringInto("CNF1", messageText);
                        } else {
                            subMode = 2;
                            MainMidlet.strings.loadStringInto("CNF2", messageText);
                        }
                        returnScreen = screenId;
                    }
                }
                // The right soft key goes back to the arcade menu 37, sliding two items out in
                // turn.
                if (rightSoftPressed) {
                    selectedIndex = 0;
                    screenMode = 2;
                    scrollStep = scrollCurve.length - 1;
                    nextScreen = 37;
                    slideItemsOut(2);
                }
                break;
            }
            // Help menu: its rows lead to the instructions text (7) and the about text (34); the
            // right soft key returns to the main menu on row 3. Only one of the three key groups
            // is handled per press.
            case 33: {
                if (upHeld || downHeld) {
                    if (selectedIndex == 0) {
                        selectedIndex = 1;
                    } else {
                        selectedIndex = 0;
                    }
                } else if (fireHeld) {
                    if (selectedIndex == 0) {
                        screenMode = 2;
                        scrollStep = scrollCurve.length - 1;
                        nextScreen = 7;
                    } else if (selectedIndex == 1) {
                        screenMode = 2;
                        scrollStep = scrollCurve.length - 1;
                        nextScreen = 34;
                    }
                } else if (rightSoftPressed) {
                    selectedIndex = 3;
                    screenMode = 2;
                    scrollStep = scrollCurve.length - 1;
                    nextScreen = 3;
                }
                break;
            }
            // About text: only the right soft key is handled, back to the main menu on row 3.
            case 34: {
                if (rightSoftPressed) {
                    selectedIndex = 3;
                    screenMode = 2;
                    scrollStep = scrollCurve.length - 1;
                    nextScreen = 3;
                }
                break;
            }
            // Language grid: fire applies the flag under the cursor, otherwise the arrows move the
            // cursor.
            case 36: {
                if (fireHeld) {
                    // Grid position to option: column + 2 * row, so the left flag of row 1 is 2
                    // and the single flag on row 2 is 4.
                    final int opt = menuOffsetX + (menuOffsetY << 1);
                    if (opt == 0) {
                        StringResources.langPath = "/en/";
                    }
                    if (opt == 1) {
                        StringResources.langPath = "/de/";
                    }
                    if (opt == 2) {
                        StringResources.langPath = "/es/";
                    }
                    if (opt == 3) {
                        StringResources.langPath = "/fr/";
                    }
                    if (opt == 4) {
                        StringResources.langPath = "/pt/";
                    }
                    if (opt == 5) {
                        StringResources.langPath = "/en/";
                    }
                    // The menus are rebuilt after the language path changes so their labels are
                    // fetched again.
                    StringResources.stringsFile = StringResources.langPath + "m.cs";
                    selectedIndex = 0;
                    menuLabels = new Vector();
                    menuValues = new Vector();
                    mainMenuItems = new Vector();
                    mainMenuItems.addElement(MainMidlet.strings.getString2("MENU_1"));
                    mainMenuItems.addElement(MainMidlet.strings.getString2("MENU_2"));
                    mainMenuItems.addElement(MainMidlet.strings.getString2("MENU_4"));
                    mainMenuItems.addElement(MainMidlet.strings.getString2("MENU_3"));
                    mainMenuCount = mainMenuItems.size();
                    statsMenuItems = new Vector();
                    statsMenuItems.addElement(MainMidlet.strings.getString2("STATS_ARCADE"));
                    statsMenuItems.addElement(MainMidlet.strings.getString2("STATS_STORY"));
                    statsMenuItems.addElement(MainMidlet.strings.getString2("ACHIEVEMENTS"));
                    statsMenuItems.addElement(MainMidlet.strings.getString2("RESET"));
                    statsMenuCount = statsMenuItems.size();
                    storyMenuItems = new Vector();
                    storyMenuItems.addElement(MainMidlet.strings.getString2("STORY_MODE"));
                    storyMenuItems.addElement(MainMidlet.strings.getString2("ARCADE_MODE"));
                    storyMenuItems.addElement(MainMidlet.strings.getString2("ACHIEVEMENTS"));
                    storyMenuItems.addElement(MainMidlet.strings.getString2("HIGHSCORE"));
                    menuCount = storyMenuItems.size();
                    // The flag sprites are released and the splash (screen 1) starts directly,
                    // without a slide, with a 2000 countdown.
                    GameAssets.unloadLang();
                    screenId = 1;
                    splashTimer = 2000;
                    GameAssets.startFade();
                    break;
                }
                // Arrows wrap, rows over 0..2 and columns over 0..1; only one direction is applied
                // per press.
                if (upHeld) {
                    menuOffsetY--;
                    if (menuOffsetY < 0) {
                        menuOffsetY = 2;
                    }
                } else if (downHeld) {
                    menuOffsetY++;
                    if (menuOffsetY > 2) {
                        menuOffsetY = 0;
                    }
                } else if (leftHeld) {
                    menuOffsetX--;
                    if (menuOffsetX < 0) {
                        menuOffsetX = 1;
                    }
                } else if (rightHeld) {
                    menuOffsetX++;
                    if (menuOffsetX > 1) {
                        menuOffsetX = 0;
                    }
                }
                // Row 2 has a single centred flag, so its column is forced to 0.
                if (menuOffsetY == 2) {
                    menuOffsetX = 0;
                }
                break;
            }
            // Arcade variant menu: the cursor is clamped to 0..2 instead of wrapping.
            case 37: {
                if (screenMode == 0) {
                    if (upHeld) {
                        selectedIndex--;
                        if (selectedIndex < 0) {
                            selectedIndex = 0;
                        }
                    }
                    if (downHeld) {
                        selectedIndex++;
                        if (selectedIndex > arcadeMenuCount - 1) {
                            selectedIndex = arcadeMenuCount - 1;
                        }
                    }
                    // Fire starts the chosen variant on 16, except variant 0 with a saved "ARCADE"
                    // game, which asks continue or new on screen 28.
                    if (fireHeld) {
                        selectedMode = selectedIndex;
                        lastArcadeScreen = 16;
                        if (selectedMode == 0) {
                            lastArcadeScreen = Progress.isSaved("ARCADE") ? 28 : 16;
                        }
                        startTransition(lastArcadeScreen);
                    }
                    // The right soft key returns to the story menu with the cursor on row 1.
                    if (rightSoftPressed) {
                        slideItemsOut(3);
                        selectedIndex = 1;
                        screenMode = 2;
                        scrollStep = scrollCurve.length - 1;
                        nextScreen = 38;
                    }
                }
                break;
            }
            // Story menu: up and down wrap over menuCount rows, and the right soft key returns to
            // the main menu.
            case 38: {
                if (screenMode == 0) {
                    if (upHeld) {
                        selectedIndex--;
                        if (selectedIndex < 0) {
                            selectedIndex = menuCount - 1;
                        }
                    } else if (downHeld) {
                        selectedIndex++;
                        if (selectedIndex > menuCount - 1) {
                            selectedIndex = 0;
                        }
                    } else if (rightSoftPressed) {
                        slideItemsOut(4);
                        selectedIndex = 0;
                        screenMode = 2;
                        scrollStep = scrollCurve.length - 1;
                        nextScreen = 3;
                    } else if (fireHeld) {
                        // Row 1 opens the arcade menu after re-initialising the Level, created if
                        // absent.
                        if (selectedIndex == 1) {
                            screenMode = 2;
                            scrollStep = scrollCurve.length - 1;
                            slideItemsOut(4);
                            if (gameData == null) {
                                gameData = new Level();
                            }
                            gameData.initLevel();
                            nextScreen = 37;
                        } else if (selectedIndex == 0) {
                            screenMode = 2;
                            scrollStep = scrollCurve.length - 1;
                            slideItemsOut(4);
                            gameData = new Level();
                            gameData.initLevel();
                            nextScreen = 11;
                        } else if (selectedIndex == 2) {
                            if (gameData == null) {
                                gameData = new Level();
                            }
                            textOffsetX = 0;
                            textWidth = GameConfig.screenWidth - 2
                                    * (GameAssets.btnBlueSprite.getWidth() + textOffsetX);
                            MainMidlet.strings.loadStringInto("TR" + selectedIndex, messageText);
                            TextBlock.show(messageText.toString(),
                                    gridWidth - 2 * GameAssets.btnBlueSprite.getWidth(), 100, 0);
                            textOffsetY = (GameConfig.screenHeight - (
                                    textHeight + 2 * GameAssets.btnBlueSprite.getHeight())) / 2;
                            screenMode = 2;
                            scrollStep = scrollCurve.length - 1;
                            nextScreen = 5;
                        } else if (selectedIndex == 3) {
                            screenMode = 2;
                            scrollStep = scrollCurve.length - 1;
                            nextScreen = 10;
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
        // Second dispatch, for screens that react only while scrollStep is 0.
        if (scrollStep == 0) {
            switch (screenId) {
                // Map: fire on an unlocked slot releases the menu images, selects the level and
                // jumps straight to its intro (14) without a slide, keeping the figure position.
                case 11: {
                    if (fireHeld && gameData.isCurrentUnlocked()) {
                        GameAssets.releaseMenuImages();
                        gameData.selectLevelIndex();
                        changeScreen(14, false);
                        mapFigureX = gameData.mapFigureX;
                        return;
                    }
                    // Right and left step the level selection, up and down the world; the
                    // description is laid out again after any key.
                    if (rightHeld) {
                        gameData.stepLevel(false);
                    } else if (leftHeld) {
                        gameData.stepLevel(true);
                    } else if (upHeld) {
                        gameData.stepWorld(true);
                    } else if (downHeld) {
                        gameData.stepWorld(false);
                    }
                    gameData.drawLevelText(gameData.world * 10
                            + gameData.menuIndex + gameData.menuPage * 5);
                    // The right soft key restarts the menu music, saves "STATS" and returns to the
                    // story menu.
                    if (rightSoftPressed) {
                        SoundSettings.stopAll();
                        soundSettings.playMusic();
                        gameData.saveGame("STATS", true);
                        mapFigureX = gameData.mapFigureX;
                        changeScreen(38, false);
                    }
                    // Left and right also rotate storyRow through 0..4 and reset currentLevel to
                    // 0.
                    if (leftHeld) {
                        if (gameData.storyRow > 0) {
                            gameData.storyRow--;
                        } else {
                            gameData.storyRow = 4;
                        }
                        gameData.currentLevel = 0;
                    }
                    if (rightHeld) {
                        if (gameData.storyRow < 4) {
                            gameData.storyRow++;
                        } else {
                            gameData.storyRow = 0;
                        }
                        gameData.currentLevel = 0;
                        return;
                    }
                    break;
                }
                // Level picker: left and right wrap currentLevel over 0..9; the left soft key
                // slides back to the map.
                case 12: {
                    if (leftSoftPressed) {
                        screenMode = 2;
                        scrollStep = scrollCurve.length - 1;
                        nextScreen = 11;
                        return;
                    }
                    if (leftHeld) {
                        if (gameData.currentLevel > 0) {
                            gameData.currentLevel--;
                            return;
                        }
                        gameData.currentLevel = 9;
                        return;
                    }
                    if (rightHeld) {
                        if (gameData.currentLevel < 9) {
                            gameData.currentLevel++;
                            return;
                        }
                        gameData.currentLevel = 0;
                        return;
                    }
                    // Fire: a won story goes to screen 13; otherwise only a level with no stars
                    // yet is started, at index storyRow * 10 + currentLevel, so row 2, level 3
                    // reads entry 23.
                    if (fireHeld) {
                        if (gameData.storyWon) {
                            screenMode = 2;
                            scrollStep = scrollCurve.length - 1;
                            nextScreen = 13;
                            return;
                        }
                        if (gameData.levelStars[gameData.storyRow * 10 + gameData.currentLevel] == 0) {
                            changeScreen(14, false);
                        }
                        return;
                    }
                    break;
                }
                // Screen 13 waits for fire or the left soft key, then slides back to the picker
                // (12).
                case 13: {
                    if (!fireHeld && !leftSoftPressed) {
                        break;
                    }
                    screenMode = 2;
                    scrollStep = scrollCurve.length - 1;
                    nextScreen = 12;
                    return;
                }
                // Intro text before a level: fire on the arcade intro (16) slides on to 17; on the
                // story intro (14) level ids 0, 10, 20, 30, 35, 40 and 90 first show a tutorial
                // page (39) with a matching string, the rest go to 15. Up and down page the intro.
                case 14:
                case 16: {
                    if (fireHeld) {
                        if (screenId == 16) {
                            startTransition(17);
                        }
                        if (screenId == 14) {
                            final int levelId = gameData.levelId;
                            if (levelId == 0) {
                                MainMidlet.strings.loadStringInto("INSTRUCTION_1", messageText);
                                startTransition(39);
                                return;
                            }
                            if (levelId == 10) {
                                MainMidlet.strings.loadStringInto("INSTRUCTION_2", messageText);
                                startTransition(39);
                                return;
                            }
                            if (levelId == 20) {
                                MainMidlet.strings.loadStringInto("INSTRUCTION_3", messageText);
                                startTransition(39);
                                return;
                            }
                            if (levelId == 30) {
                                MainMidlet.strings.loadStringInto("INSTRUCTION_4", messageText);
                                startTransition(39);
                                return;
                            }
                            if (levelId == 40) {
                                MainMidlet.strings.loadStringInto("INSTRUCTION_5", messageText);
                                startTransition(39);
                                return;
                            }
                            if (levelId == 35) {
                                MainMidlet.strings.loadStringInto("CLEARBALL", messageText);
                                startTransition(39);
                                return;
                            }
                            if (levelId == 90) {
                                MainMidlet.strings.loadStringInto("POINTER", messageText);
                                startTransition(39);
                                return;
                            }
                            startTransition(15);
                        }
                        return;
                    }
                    if (downHeld) {
                        if (pageIndex < pageCount - 1) {
                            pageIndex++;
                            return;
                        }
                        break;
                    }
                    if (upHeld && pageIndex > 0) {
                        pageIndex--;
                        return;
                    }
                    break;
                }
                // Pass-through screens 15 and 17 ignore keys; changeScreen slides them out at
                // once.
                case 15:
                case 17:
                    return;
                // Gameplay (20 after a story intro, 18 after an arcade one): the right soft key
                // pauses (9), down calls swapPearls, and digit 1 cycles Level.aimGuide.
                case 18:
                case 20: {
                    if (rightSoftPressed) {
                        changeScreen(9, false);
                    } else if (downHeld) {
                        gameData.swapPearls();
                    }
                    // The pre-increment moves aimGuide first, and only going past 2 resets it, so
                    // it cycles 0, 1, 2, 0.
                    if (pauseHeld && ++Level.aimGuide > 2) {
                        Level.aimGuide = 0;
                        return;
                    }
                    break;
                }
                // Game over: with the right soft key a score that qualifies opens name entry (26)
                // on the table of the current arcade variant; otherwise the panel and resources
                // are dropped and the main menu shown.
                case 19: {
                    if (rightSoftPressed) {
                        createScrollPanel();
                        scrollPanel.tableIndex = gameData.arcadeVariant;
                        if (scrollPanel.canSubmit(gameData.player.score)) {
                            scrollPanel.startEntry(gameData.player.score);
                            changeScreen(26, false);
                            return;
                        }
                        scrollPanel = null;
                        ResourceLoader.clear();
                        changeScreen(3, false);
                        return;
                    }
                    break;
                }
                // Level complete (21) and failed (22); on 21 every key press of an unwon story
                // calls updateUnlocks first.
                case 21:
                case 22: {
                    if (screenId == 21 && !gameData.storyWon) {
                        gameData.updateUnlocks();
                    }
                    // Failed: the left soft key restarts the level through its intro, the right
                    // soft key returns to the map.
                    if (screenId == 22) {
                        if (leftSoftPressed) {
                            gameData.onStoryRestart();
                            changeScreen(14, false);
                            return;
                        }
                        if (rightSoftPressed) {
                            changeScreen(11, false);
                            return;
                        }
                        break;
                    }
                    // Complete: the left soft key normally goes to the next intro (14). In a won
                    // story at or past the last level it shows the final trophy (24) when every
                    // level has countStars(0) and level 11 is unlocked, otherwise the win screen
                    // 30.
                    if (screenId == 21) {
                        if (leftSoftPressed) {
                            if (gameData.storyWon) {
                                if (gameData.levelState.levelIndex >= Level.LEVELS - 1) {
                                    if (gameData.countStars(0) == Level.LEVELS
                                            && gameData.isLevelUnlocked(11)) {
                                        changeScreen(24, false);
                                        return;
                                    }
                                    changeScreen(30, false);
                                    return;
                                }
                                changeScreen(14, false);
                                return;
                            }
                            changeScreen(14, false);
                            return;
                        }
                        // The right soft key returns to the map, except after the last level of a
                        // won story, where paint hides its icon too.
                        if (rightSoftPressed && (!gameData.storyWon
                                || gameData.levelState.levelIndex < Level.LEVELS - 1)) {
                            changeScreen(11, false);
                            return;
                        }
                    }
                    break;
                }
                // Trophy popup: up and down page its text; the right soft key clears trophyPending
                // and shows the win screen in a won story, or resumes play on 20 with a
                // re-initialised player.
                case 24: {
                    if (upHeld && pageIndex > 0) {
                        pageIndex--;
                        repaintNow();
                    }
                    if (downHeld && pageIndex < pageCount - 1) {
                        pageIndex++;
                        repaintNow();
                    }
                    if (rightSoftPressed) {
                        screenMode = 2;
                        scrollStep = scrollCurve.length - 1;
                        gameData.trophyPending = false;
                        if (gameData.storyWon) {
                            nextScreen = 30;
                            return;
                        }
                        gameData.player.init();
                        nextScreen = 20;
                        gameData.firstFrame = true;
                    }
                    break;
                }
                // Win screen: the right soft key lays out WIN_GAME_2 when countStars(0) covers
                // every level, WIN_GAME_1 otherwise, and moves to the final stats (31).
                case 30: {
                    if (rightSoftPressed) {
                        if (gameData.countStars(0) != Level.LEVELS) {
                            TextBlock.show(MainMidlet.strings.loadString("WIN_GAME_1"),
                                    GameAssets.textCols * GameAssets.textColWidth, GameAssets.textAreaHeight, 0);
                        } else {
                            TextBlock.show(MainMidlet.strings.loadString("WIN_GAME_2"),
                                    GameAssets.textCols * GameAssets.textColWidth, GameAssets.textAreaHeight, 0);
                        }
                        MainMidlet.gameCanvas.changeScreen(31, false);
                        return;
                    }
                    break;
                }
                // Final stats: the right soft key drops the panel and resources and returns to the
                // main menu.
                case 31: {
                    if (rightSoftPressed) {
                        scrollPanel = null;
                        ResourceLoader.clear();
                        changeScreen(3, false);
                        return;
                    }
                    break;
                }
                // Tutorial page: fire slides on to gameplay through 15; up and down page the text.
                case 39: {
                    if (fireHeld) {
                        startTransition(15);
                    }
                    if (downHeld) {
                        if (pageIndex < pageCount - 1) {
                            pageIndex++;
                            return;
                        }
                        break;
                    }
                    if (upHeld && pageIndex > 0) {
                        pageIndex--;
                        return;
                    }
                    break;
                }
                // Screen 40 slides to the level-complete screen on fire.
                case 40: {
                    if (fireHeld) {
                        screenMode = 2;
                        scrollStep = scrollCurve.length - 1;
                        nextScreen = 21;
                        return;
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /** Handles key-up events to clear held input flags and reset transient state. */
    protected final void keyReleased(final int keyCode) {
        // The game action is computed again for the released key so the direction bit it set can
        // be cleared.
        lastKeyAction = 9999;
        if (!isLeftKey(keyCode) && !isRightKey(keyCode)) {
            lastKeyAction = getGameAction(keyCode);
        }
        // Diagonal digits clear two bits each: 9 down and right, 3 right and up, 7 down and left,
        // 1 up and left.
        if (keyCode == Canvas.KEY_NUM9) {
            keyFlags &= ~0x60;
        } else if (keyCode == Canvas.KEY_NUM3) {
            keyFlags &= ~0x22;
        } else if (keyCode == Canvas.KEY_NUM7) {
            keyFlags &= ~0x44;
        } else if (keyCode == Canvas.KEY_NUM1) {
            keyFlags &= ~6;
        } else if (keyCode == Canvas.KEY_NUM8 || lastKeyAction == Canvas.DOWN) {
            keyFlags &= ~0x40;
        } else if (keyCode == Canvas.KEY_NUM2 || lastKeyAction == Canvas.UP) {
            keyFlags &= ~0x02;
        } else if (keyCode == Canvas.KEY_NUM4 || lastKeyAction == Canvas.LEFT) {
            keyFlags &= ~0x04;
        } else if (keyCode == Canvas.KEY_NUM6 || lastKeyAction == Canvas.RIGHT) {
            keyFlags &= ~0x20;
        } else if (keyCode == Canvas.KEY_NUM5 || lastKeyAction == Canvas.FIRE) {
            keyFlags &= ~0x100;
        }
        // Only keyHeld is cleared here; the per-press booleans keep their values until keyPressed
        // recomputes them.
        keyHeld = false;
        // High-score screens also tell the panel to drop its key overlay.
        switch (screenId) {
            case 10:
            case 26:
            case 27: {
                HighScores.releaseOverlay();
                break;
            }
            default:
                break;
        }
    }

    /**
     * Game loop on the thread from start(): works only while this canvas is the current
     * displayable, paces each pass, runs the per-screen update and asks for a repaint.
     */
    public final void run() {
        while (gameThread == Thread.currentThread()) {
            if (Display.getDisplay(MainMidlet.instance).getCurrent() == this) {
                // Pacing: sleepBudget gains the target minus the real gap since the last pass and
                // is floored at 0. With budget 0 and a 5 ms gap, it becomes 20 and the pass sleeps
                // 20 ms; the next gap is then about 25, adding nothing, so passes settle near 25
                // ms. A 40 ms gap takes 15 off the budget.
                frameDelta = System.currentTimeMillis() - lastTimeMillis;
                lastTimeMillis = System.currentTimeMillis();
                sleepDelta = targetFrameMillis - frameDelta;
                if ((sleepBudget += sleepDelta) < 0L) {
                    sleepBudget = 0L;
                }
                try {
                    Thread.sleep(sleepBudget);
                } catch (Throwable t) {
                }
                // Gap since the previous pass, for screens that count real time.
                final int deltaMs = (int) frameDelta;
                switch (screenId) {
                    // Splash: once the logo is fully revealed, splashTimer runs down by 30 per
                    // pass and then the sound question (2) is set directly, without a slide.
                    case 1: {
                        if (paintProgress >= GameAssets.sImage.getWidth()) {
                            if (splashTimer > 0) {
                                splashTimer -= 30;
                            } else {
                                screenId = 2;
                            }
                        }
                        GameAssets.updateFade();
                        repaintFrame();
                        break;
                    }
                    // Map: the figure is moved every pass.
                    case 11: {
                        gameData.moveFigure();
                        repaintFrame();
                        break;
                    }
                    // Gameplay: every 8000 ms two random tests decide whether a shoal enters and
                    // from which side; fishShown is drawn again after that test, so a shoal only
                    // spawns when the previous draw was false. The Level then updates, and a
                    // running flashTimer opens the trophy popup when it expires.
                    case 18:
                    case 20: {
                        frameAccum += deltaMs;
                        if (frameAccum >= 8000) {
                            fishReturn = ResourceLoader.randomInt(100) > 50;
                            fishReturnLeft = ResourceLoader.randomInt(100) > 50;
                            frameAccum -= 8000;
                            if (fishReturn && !Level.fishShown) {
                                for (int i = 0; i < 10; i++) {
                                    initFish(i, fishReturnLeft);
                                }
                            }
                            Level.fishShown = ResourceLoader.randomInt(100) > 50;
                        }
                        gameData.update();
                        if (flashTimer > 0) {
                            flashTimer -= 30;
                            if (flashTimer <= 0) {
                                changeScreen(24, false);
                                flashTimer = 0;
                            }
                        }
                        repaintFrame();
                        break;
                    }
                    // Loading screen: loads sprites, creates the Level and bubble field, then goes
                    // to the language grid (36) when /l.png loaded, or straight to the sound
                    // question (2) when it did not.
                    case 25: {
                        GameAssets.sImage = ResourceLoader.loadImage("/l.png");
                        GameAssets.loadSlSprites();
                        GameAssets.loadInitSprites();
                        gameData = new Level();
                        bubbleField = new PlayerStats();
                        bubbleField.init();
                        if (GameAssets.sImage == null) {
                            screenId = 2;
                        } else {
                            GameAssets.loadLangSprite();
                            screenId = 36;
                        }
                        repaintNow();
                        break;
                    }
                    // Language grid: advances the fade and paints synchronously.
                    case 36: {
                        GameAssets.updateFade();
                        repaintNow();
                        break;
                    }
                    case 37:
                    case 38: {
                        repaintFrame();
                        break;
                    }
                    case 40: {
                        repaintFrame();
                        break;
                    }
                    default: {
                        repaintFrame();
                        break;
                    }
                }
                // Yields after each pass; while another displayable is current the loop does not
                // sleep.
                Thread.yield();
            }
        }
    }

    /**
     * Frees every slot through BitmapFont.clearAll and zeroes the count.
     */
    final void clearFloatText() {
        BitmapFont.clearAll(floatX);
        floatCount = 0;
    }

    /**
     * Adds a yellow text such as "3x50" from startTime and basePrice in the highest free slot;
     * when all five slots are busy the text is dropped.
     */
    final void addFloatText(final int screenX, final int screenY, final int startTime, final int basePrice) {
        for (int i = floatX.length - 1; i >= 0; i--) {
            if (floatX[i] == -1979) {
                floatX[i] = screenX;
                // Scaled by 4 for the half-pixel rise in drawFloatText.
                floatY[i] = (screenY << 2);
                floatTimer[i] = 30;
                floatIsNumber[i] = true;
                // The string is built in timeText, which layoutFloatText reads for its length, so
                // these steps must stay together.
                timeText.setLength(0);
                timeText.append(startTime);
                timeText.append("x");
                timeText.append(basePrice);
                floatString[i] = timeText.toString();
                layoutFloatText(i);
                floatCount++;
                return;
            }
        }
    }

    /**
     * Adds an amount: values of 0 or more in yellow digits, negative ones in red with an "x"
     * before the minus sign, so -20 becomes "x-20".
     */
    final void addFloatValue(final int screenX, final int screenY, final int amount) {
        for (int i = floatX.length - 1; i >= 0; i--) {
            if (floatX[i] == -1979) {
                floatX[i] = screenX;
                floatY[i] = (screenY << 2);
                floatTimer[i] = 30;
                floatIsNumber[i] = amount >= 0;
                timeText.setLength(0);
                if (amount < 0) {
                    timeText.append("x");
                }
                timeText.append(amount);
                floatString[i] = timeText.toString();
                layoutFloatText(i);
                floatCount++;
                return;
            }
        }
    }

    /**
     * Adds "x" plus the value in yellow, so 4 becomes "x4".
     */
    final void addFloatNumber(final int screenX, final int screenY, final int value) {
        System.out.println("tramtadtadaaaaa");
        for (int i = floatX.length - 1; i >= 0; i--) {
            if (floatX[i] == -1979) {
                floatX[i] = screenX;
                floatY[i] = (screenY << 2);
                floatTimer[i] = 30;
                floatIsNumber[i] = true;
                timeText.setLength(0);
                timeText.append("x");
                timeText.append(value);
                floatString[i] = timeText.toString();
                layoutFloatText(i);
                floatCount++;
                return;
            }
        }
    }

    /**
     * Keeps a float text inside the right edge: each glyph is one eleventh of the digit strip, and
     * text running past screenWidth - 3 moves left. Width 240, 8-pixel glyphs and "3x50" make 32
     * pixels, so x 220 moves to 205.
     */
    private void layoutFloatText(final int i) {
        final int w = (floatIsNumber[i] ? GameAssets.yellowNumsImage.getWidth() : GameAssets.redNumsImage.getWidth()) / 11;
        final int textWidth = timeText.length() * w;
        final int screenWidth = GameConfig.screenWidth - 3;
        if (textWidth + floatX[i] > screenWidth) {
            floatX[i] = screenWidth - textWidth;
        }
    }

    /**
     * Draws and ages every used slot in the same pass, so the rise and the 30-frame life follow
     * the paint rate.
     */
    final void drawFloatText(Graphics g) {
        // The glyph order the digit strips are read in must be set before drawing.
        StringResources.scoreChars = "1234567890x";
        for (int i = floatX.length - 1; i >= 0; i--) {
            if (floatX[i] == -1979) {
                continue;
            }
            final int x = floatX[i];
            final int y = floatY[i];
            StringResources.drawImageText(g, floatIsNumber[i] ? GameAssets.yellowNumsImage
                    : GameAssets.redNumsImage, floatString[i], x, y >> 2);
            floatY[i] -= 2;
            floatTimer[i]--;
            if (floatTimer[i] <= 0) {
                floatX[i] = -1979;
                floatCount--;
            }
        }
    }

    /**
     * Frees the banner slot.
     */
    final void clearSprites() {
        BitmapFont.clearAll(spriteX);
    }

    /**
     * Shows a sprite as a banner with all its frames side by side, centred on screen; the slot is
     * cleared first, so a new banner replaces the old one.
     */
    final void addSprite(final int x, final int y, final Sprite sprite) {
        BitmapFont.clearAll(spriteX);
        // Centred on the whole strip: frame count times frame width, so 5 frames of 30 on a 240
        // screen start at x 45.
        final int left = (GameConfig.screenWidth - sprite.getRawFrameCount() * sprite.getWidth()) / 2;
        final int top = (GameConfig.screenHeight - sprite.getHeight()) / 2;
        for (int i = spriteX.length - 1; i >= 0; i--) {
            if (spriteX[i] == -1979) {
                spriteX[i] = left;
                spriteY[i] = top;
                spriteTimer[i] = SPRITE_TTL;
                spriteImages[i] = sprite;
                return;
            }
        }
    }

    /**
     * Paints each banner frame by frame from left to right, each shifted vertically by cos(angle)
     * / 80 with an angle that grows per frame and changes with the remaining life, giving a wave;
     * the slot frees after SPRITE_TTL paints.
     */
    final void drawSprites(Graphics graphics) {
        graphics.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        for (int i = spriteX.length - 1; i >= 0; i--) {
            if (spriteX[i] != -1979) {
                int x = spriteX[i];
                int y = spriteY[i];
                final Sprite spr = spriteImages[i];
                int count = spr.getRawFrameCount();
                final int angleStep = GameConfig.mulFixed(1, 7, 360);
                int angle = GameConfig.mulFixed(spriteTimer[i], SPRITE_TTL, 360);
                for (int j = 0; j < count; j++) {
                    spr.setFrame(j);
                    spr.setPosition(x, y + ResourceLoader.cos(angle) / 80);
                    spr.paint(graphics);
                    x += spr.getWidth();
                    angle += angleStep;
                }
                spriteTimer[i]--;
                if (spriteTimer[i] <= 0) {
                    spriteX[i] = -1979;
                }
            }
        }
    }

    /**
     * Requests a paint and then waits through serviceRepaints until pending paints are done, for
     * callers that need the picture updated before they continue.
     */
    public final void repaintNow() {
        repaintFrame();
        serviceRepaints();
    }

    /**
     * Asks for a paint from the game's thread. MicroEmulator 2.0.4 throws here when its event thread
     * takes the waiting paint at that moment.
     */
    private void repaintFrame() {
        try {
            repaint();
        } catch (NullPointerException e) {
            // that paint is being painted already
        }
    }

    /**
     * Respawns fish i off screen: left-array fish start beyond the right edge by up to three fish
     * widths plus a multiple of 4, right-array fish as far beyond the left edge. Base y is the
     * shoal's band plus randomInt(5) * 10 plus randomInt(20), and the phase is spread by index so
     * fish bob out of step.
     */
    private void initFish(final int i, final boolean left) {
        if (left) {
            leftFish[i][0] = ResourceLoader.randomInt(20) << 3;
            leftFish[i][1] = fishBaseYLeft + ResourceLoader.randomInt(5) * 10 + ResourceLoader.randomInt(20);
            leftFish[i][2] = i * 6 + ResourceLoader.randomInt(10);
            leftFish[i][3] = ResourceLoader.randomInt(2);
            leftFish[i][4] = ResourceLoader.randomInt(2) + leftStep;
            leftFish[i][0] = GameConfig.screenWidth
                    + ResourceLoader.randomInt(3) * GameAssets.fish1Width + (ResourceLoader.randomInt(GameAssets.fish1Width / 4) << 2);
        } else {
            rightFish[i][0] = ResourceLoader.randomInt(20) << 3;
            rightFish[i][1] = 15 + ResourceLoader.randomInt(5) * 10 + ResourceLoader.randomInt(20);
            rightFish[i][2] = i * 6 + ResourceLoader.randomInt(10);
            rightFish[i][3] = ResourceLoader.randomInt(2);
            rightFish[i][4] = ResourceLoader.randomInt(2) + rightStep;
            rightFish[i][0] = -GameAssets.fish1Width
                    - ResourceLoader.randomInt(3) * GameAssets.fish1Width - (ResourceLoader.randomInt(GameAssets.fish1Width / 4) << 2);
        }
    }

    /**
     * Moves fish i one step, advances its bob phase (wrapping to 0 past 359, so 357 + 6 gives 0)
     * and returns the bob offset. A fish that leaves the screen is respawned only when xRandom is
     * true; otherwise it keeps going.
     */
    private int updateFish(final int i, final boolean left, final boolean xRandom) {
        if (left) {
            // Bob offset: the sine of the phase times 15, shifted right by 8.
            fishOffset = ResourceLoader.sin(leftFish[i][2]) * 15 >> 8;
            leftFish[i][0] -= leftFish[i][4];
            if (leftFish[i][0] < -GameAssets.fish1Width) {
                if (xRandom) {
                    initFish(i, true);
                }
            }
            leftFish[i][2] += leftSpeed;
            if (leftFish[i][2] > 359) {
                leftFish[i][2] = 0;
            }
        } else {
            fishOffset = ResourceLoader.sin(rightFish[i][2]) * 15 >> 8;
            rightFish[i][0] += rightFish[i][4];
            if (rightFish[i][0] > GameConfig.screenWidth + GameAssets.fish1Width) {
                if (xRandom) {
                    initFish(i, false);
                }
            }
            rightFish[i][2] += rightSpeed;
            if (rightFish[i][2] > 359) {
                rightFish[i][2] = 0;
            }
        }
        return fishOffset;
    }

    /**
     * Moves and paints all twenty fish in one pass; drawBackground calls it on every paint with
     * respawning on.
     */
    final void drawFish(Graphics g, boolean xRandom) {
        for (int i = 0; i < 10; i++) {
            GameAssets.fish1Sprite.setFrame(leftFish[i][3]);
            GameAssets.fish1Sprite.setPosition(leftFish[i][0],
                    (leftFish[i][1] + updateFish(i, true, xRandom)));
            GameAssets.fish1Sprite.paint(g);
            GameAssets.fish2Sprite.setFrame(rightFish[i][3]);
            GameAssets.fish2Sprite.setPosition(rightFish[i][0], (rightFish[i][1]
                    + updateFish(i, false, xRandom)));
            GameAssets.fish2Sprite.paint(g);
        }
    }

    /**
     * Primary render entry point; dispatches to state-specific painters.
     * Keeps overlays (pause, popups) in sync with the active game state.
     */
    public final void paint(Graphics g) {
        final int h = getHeight();
        if (h > maxHeight) {
            maxHeight = h;
        }
        // The loading screen gets a black base.
        if (screenId == 25) {
            g.setColor(0);
            g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        }
        // While loading, only the bottom-right indicator advances one frame per paint; without its
        // sprite loaded the paint draws nothing.
        if (loading) {
            Sprite spr;
            if ((spr = GameAssets.slSprite) == null) {
                needsRepaint = true;
                return;
            }
            if (animFrame < 3) {
                animFrame++;
            } else {
                animFrame = 0;
            }
            spr.setFrame(animFrame);
            spr.setPosition(GameConfig.screenWidth - 5 - GameAssets.slWidth,
                    GameConfig.screenHeight - 5 - GameAssets.slHeight);
            g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            spr.paint(g);
            needsRepaint = true;
            Log.log("paint() - out [loading]");
            return;
        }
        // A paint overlapping an unfinished one returns here (see needsRepaint).
        if (!needsRepaint) {
            return;
        }
        needsRepaint = false;
        // Horizontal slide of the text box on the gameplay text screens.
        int slideX = 0;
        switch (screenId) {
            // Splash: the logo is drawn one pixel row at a time, each row shifted by a cosine of
            // twice its row index so it waves, and clipped to the revealed part plus 5 pixels on
            // each side.
            case 1: {
                g.setColor(0);
                g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                GameAssets.paintParalax(g);
                if (GameAssets.sImage != null) {
                    final int paintX = (GameConfig.screenWidth - GameAssets.sImage.getWidth()) / 2;
                    final int paintY = (GameConfig.screenHeight - GameAssets.sImage.getHeight()) / 2;
                    g.setClip(paintX - 5, paintY, paintProgress + 10, GameConfig.screenHeight);
                    for (int k = 0; k < GameAssets.sImage.getHeight(); k++) {
                        g.drawRegion(GameAssets.sImage, 0, k, GameAssets.sImage.getWidth(), 1, 0,
                                paintX + GameConfig.mulFixed(ResourceLoader.cos(k << 1), 255, 3), paintY + k, Graphics.TOP | Graphics.LEFT);
                    }
                    g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                    // Every 10 pixels of progress, bubbles are emitted along the reveal edge at
                    // every 13th row; with a step of 5 that is every other paint.
                    if (paintProgress % 10 == 0 && paintProgress < GameAssets.sImage.getWidth()) {
                        for (int k = 0; k < GameAssets.sImage.getHeight(); k += 13) {
                            bubbleField.addBubble(paintX + paintProgress,
                                    paintY + k + ResourceLoader.randomSigned(2), 5);
                        }
                    }
                    if (paintProgress < GameAssets.sImage.getWidth()) {
                        paintProgress += 5;
                    }
                    bubbleField.draw(g);
                }
                break;
            }
            // Sound question: centred text with both soft icons; the fish are seeded again on
            // every paint so they start fresh when the menu appears.
            case 2: {
                initLayout();
                GameAssets.paintParalax(g);
                g.setColor(15262930);
                drawCenteredText(g, GameAssets.btnYellowSprite, MainMidlet.strings.getString2("ASKMUSIC"), 5);
                g.setColor(15262930);
                drawLeftIcon(g, 0);
                drawRightIcon(g, 1);
                advanceTransition();
                for (int i = 0; i < 10; i++) {
                    initFish(i, true);
                    initFish(i, false);
                }
                break;
            }
            // Main menu: rows centred vertically, rowHeight + 5 apart. Four rows of 30 on a
            // 320-pixel screen start at (320 - 140) / 2 = 90.
            case 3: {
                drawBackground(g);
                initLayout();
                g.setColor(16711680);
                int itemY = (GameConfig.screenHeight - mainMenuCount * (rowHeight + 5)) / 2;
                int i = 0;
                final Sprite button = GameAssets.btnBlueSprite;
                while (i < mainMenuCount) {
                    drawMenuItem(g, menuX,
                            itemY, button, mainMenuItems.
                            elementAt(i).toString(), i, 0);
                    itemY += rowHeight + 5;
                    i++;
                }
                MainMidlet.gameCanvas.drawRightIcon(g, 4);
                advanceTransition();
                break;
            }
            // Stats menu, same layout with yellow buttons.
            case 4: {
                drawBackground(g);
                g.setColor(16711680);
                final int count = statsMenuCount;
                final Sprite button = GameAssets.btnYellowSprite;
                int itemY = (GameConfig.screenHeight - count * (rowHeight + 5)) / 2;
                for (int i = 0; i < count; ++i) {
                    drawMenuItem(g, menuX,
                            itemY, button, statsMenuItems.
                            elementAt(i).toString(), i, 5);
                    itemY += rowHeight + 5;
                }
                drawRightIcon(g, 2);
                advanceTransition();
                break;
            }
            // Trophy viewer: a 12-cell grid panel in the upper half and a description box under
            // it.
            case 5: {
                drawBackground(g);
                final int trophyRowStep = GameAssets.trophyHeight;
                // Grid height is two red-button heights of border plus one trophy height per row.
                final int gridHeight = 2 * GameAssets.btnRedSprite.getHeight() + gridRows * trophyRowStep;
                final int panelX = (GameConfig.screenWidth - gridWidth) / 2;
                // The grid panel ends at mid-screen.
                final int panelY = GameConfig.screenHeight / 2 - gridHeight;
                g.setColor(15262930);
                int listSlideY = 0;
                if (screenMode != 0) {
                    listSlideY = -(panelY + gridHeight)
                            + GameConfig.mulFixed(scrollCurve[scrollStep], 100, panelY + gridHeight);
                }
                drawFrame9(g, panelX, panelY + listSlideY, gridWidth, gridHeight);
                if (screenMode == 0) {
                    int rowX = panelX + GameAssets.btnPurpleSprite.getWidth();
                    int rowY = panelY + GameAssets.btnPurpleSprite.getHeight();
                    final Sprite trophySprite = GameAssets.trophySprite;
                    // Cells are filled row by row until all 12 trophies are placed, so the last
                    // row may be partly empty. Earned trophies show their own frame, the others a
                    // grey square, and the selected cell gets the frame overlay.
                    int remaining = 12;
                    for (int row = 0; row < gridRows && remaining > 0; row++) {
                        for (int column = 0; column < gridCols && remaining > 0; remaining--, column++) {
                            final int index = row * gridCols + column;
                            if (gameData.trophies[index] > 0) {
                                trophySprite.setFrame(index);
                                trophySprite.setPosition(rowX, rowY);
                                trophySprite.paint(g);
                            } else if (GameAssets.squareButtonGrImage != null) {
                                g.drawImage(GameAssets.squareButtonGrImage, rowX, rowY, Graphics.TOP | Graphics.LEFT);
                            }
                            if (selectedIndex == index && GameAssets.squareButtonFrImage != null) {
                                g.drawImage(GameAssets.squareButtonFrImage, rowX, rowY, Graphics.TOP | Graphics.LEFT);
                            }
                            rowX += GameAssets.trophyWidth;
                        }
                        rowX = panelX + GameAssets.btnPurpleSprite.getWidth();
                        rowY += trophyRowStep;
                    }
                }
                // The description box starts 5 pixels below the grid.
                final int descY = panelY + (gridHeight + 5);
                int descSlideY = 0;
                int lines = TextBlock.lineCount();
                final int paddingHeight = GameAssets.btnRedSprite.getHeight() << 1;
                final int lineHeight;
                int descHeight;
                // When the description does not fit above bottomHeight, lines are removed until
                // the box fits and the text is paged. Padding 20, line height 10, 9 lines and 80
                // pixels of room: heights 110, 100, 90 and then 80, which stops with lines at 5,
                // so linesPerPage is 5 and pageCount 2.
                if (paddingHeight + (lineHeight = TextBlock.lineHeight()) * lines
                        > GameConfig.screenHeight - bottomHeight - descY) {
                    int cappedHeight;
                    do {
                        cappedHeight = paddingHeight + lineHeight * lines;
                        lines--;
                    } while (cappedHeight > GameConfig.screenHeight - bottomHeight - descY);
                    descHeight = cappedHeight;
                    linesPerPage = lines;
                    pageCount = TextBlock.lineCount() / linesPerPage;
                    pageCount += TextBlock.lineCount() % linesPerPage > 0 ? 1 : 0;
                } else {
                    descHeight = paddingHeight + lineHeight * TextBlock.lineCount();
                }
                // The grid enters from above; this box is drawn at descY - descSlideY, so it
                // enters from below.
                if (screenMode != 0) {
                    descSlideY = -(descY + textHeight)
                            + GameConfig.mulFixed(scrollCurve[scrollStep], 100, descY + textHeight);
                }
                g.setColor(15262930);
                // A locked trophy gets a one-row box with AC_LOCKED, an earned one the full
                // description box.
                if (gameData.trophies[selectedIndex] == 0) {
                    drawFrame9Alt(g, panelX, descY - descSlideY, gridWidth, rowHeight);
                    if (screenMode == 0) {
                        g.setColor(16777215);
                        final int textX = panelX + GameAssets.btnRedSprite.getWidth();
                        g.setClip(textX, 0, GameConfig.screenWidth - (textX << 1), GameConfig.screenHeight);
                        StringResources.setFontSize(Font.SIZE_SMALL);
                        textCenterOffset = GameAssets.buttonHeight - fontMetrics.glyphHeight >> 1;
                        StringResources.drawCentered(MainMidlet.strings.getString2("AC_LOCKED"),
                                descY - descSlideY + textCenterOffset, g, 0);
                    }
                } else {
                    drawFrame9Alt(g, panelX, descY - descSlideY, gridWidth, descHeight);
                }
                if (screenMode == 0 && gameData.trophies[selectedIndex] > 0) {
                    final int frameHeight = GameAssets.btnPurpleSprite.getHeight();
                    g.setColor(5261894);
                    TextBlock.drawLines(g, descY + frameHeight);
                    // Arrows above and below the text show that earlier or later pages exist.
                    if (pageCount > 1) {
                        final int frameWidth = GameAssets.btnRedSprite.getWidth();
                        final Sprite arrowSprite = GameAssets.yellowArrows;
                        if (pageIndex > 0) {
                            arrowSprite.setFrame(0);
                            arrowSprite.setPosition(panelX + frameWidth + (textWidth - arrowSprite.getWidth()) / 2,
                                    descY);
                            arrowSprite.paint(g);
                        }
                        if (pageIndex < pageCount - 1) {
                            arrowSprite.setFrame(1);
                            arrowSprite.setPosition(panelX + frameWidth + (textWidth - arrowSprite.getWidth()) / 2,
                                    descY + descHeight - arrowSprite.getHeight());
                            arrowSprite.paint(g);
                        }
                    }
                }
                drawRightIcon(g, 2);
                advanceTransition();
                break;
            }
            // The statistics table (6) reuses the star panel layout.
            case 6: {
                drawStarPanel(g);
                advanceTransition();
                MainMidlet.gameCanvas.drawLeftIcon(g, 2);
                break;
            }
            // Instructions text: a frame sliding down from above between window-sized margins,
            // with pages and arrows once idle.
            case 7: {
                drawBackground(g);
                initLayout();
                // Leaves one window height above and below the frame and room for the icon row.
                final int listHeight = GameConfig.screenHeight - GameAssets.iconsHeight - (GameAssets.windowHeight << 1);
                int listY = GameAssets.windowHeight;
                if (screenMode != 0) {
                    listY -= listHeight
                            - GameConfig.mulFixed(scrollCurve[scrollStep], 100, listHeight);
                }
                g.setColor(15262930);
                drawFrame9(g, GameAssets.windowWidth, listY,
                        GameConfig.screenWidth - (GameAssets.windowWidth << 1), listHeight);
                drawRightIcon(g, 2);
                g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                if (screenMode == 0) {
                    final int textX = GameAssets.windowWidth + (GameAssets.windowWidth >> 2);
                    final int firstLine = pageIndex * linesPerPage;
                    g.setColor(16777215);
                    textBox.drawPage(textLines, firstLine, textX, listY + GameAssets.blueArrows.getHeight(),
                            textWidth, textHeight, g);
                    if (pageCount > 1) {
                        final Sprite arrowSprite = GameAssets.blueArrows;
                        if (pageIndex > 0) {
                            arrowSprite.setFrame(0);
                            arrowSprite.setPosition((GameConfig.screenWidth - arrowSprite.getWidth()) / 2,
                                    listY - 1);
                            arrowSprite.paint(g);
                        }
                        if (pageIndex < pageCount - 1) {
                            arrowSprite.setFrame(1);
                            arrowSprite.setPosition((GameConfig.screenWidth - arrowSprite.getWidth()) / 2,
                                    listY + listHeight - arrowSprite.getHeight() + 1);
                            arrowSprite.paint(g);
                        }
                    }
                }
                advanceTransition();
                break;
            }
            case 8: {
                drawMenuScreen(g);
                advanceTransition();
                break;
            }
            case 9: {
                drawMenuScreen(g);
                advanceTransition();
                break;
            }
            // High-score tables: the panel paints itself; in its mode 2 the arrows show whether a
            // neighbouring table exists on either side of the three.
            case 10:
            case 26:
            case 27: {
                scrollPanel.paint(g);
                if (screenMode == 0 && scrollPanel.mode == 2) {
                    g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                    final Sprite arrowSprite = GameAssets.greenArrows;
                    final int arrowY = (GameConfig.screenHeight - rowHeight - arrowSprite.getHeight()) / 2;
                    if (scrollPanel.tableIndex != 0) {
                        arrowSprite.setFrame(0);
                        arrowSprite.setPosition(0, arrowY);
                        arrowSprite.paint(g);
                    }
                    if (scrollPanel.tableIndex != 2) {
                        arrowSprite.setFrame(1);
                        arrowSprite.setPosition(GameConfig.screenWidth - arrowSprite.getWidth(), arrowY);
                        arrowSprite.paint(g);
                    }
                }
                advanceTransition();
                break;
            }
            // Map, level picker and screen 13 are drawn entirely by the Level.
            case 11:
            case 12:
            case 13: {
                gameData.paint(g);
                break;
            }
            // Level intro, tutorial and pointer screens: the Level and HUD, plus a text box
            // sliding in from the right edge as slideX falls from the full width to 0 when the
            // curve reaches 100.
            case 14:
            case 16:
            case 29:
            case 39:
            case 40: {
                gameData.paint(g);
                g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                drawHud(g);
                g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                final int frameHeight = GameAssets.btnBlueSprite.getHeight();
                if (screenMode != 0) {
                    slideX = GameConfig.screenWidth - textOffsetX
                            - GameConfig.mulFixed(scrollCurve[scrollStep], 100, GameConfig.screenWidth - textOffsetX);
                }
                g.setColor(15262930);
                // The box stands on the bottom edge, tall enough for the text plus a blue-button
                // border above and below.
                drawFrame9(g, textOffsetX + slideX, GameConfig.screenHeight - textHeight - (frameHeight << 1),
                        GameConfig.screenWidth - textOffsetX, textHeight + (frameHeight << 1));
                if (screenMode == 0) {
                    final int frameWidth = GameAssets.btnBlueSprite.getWidth();
                    if (pageCount > 1) {
                        final Sprite arrowSprite = GameAssets.yellowArrows;
                        if (pageIndex > 0) {
                            arrowSprite.setFrame(0);
                            arrowSprite.setPosition(textOffsetX + frameWidth + (textWidth - arrowSprite.getWidth()) / 2,
                                    GameConfig.screenHeight - textHeight - (frameHeight << 1) - (arrowSprite.getHeight() >> 1));
                            arrowSprite.paint(g);
                        }
                        if (pageIndex < pageCount - 1) {
                            arrowSprite.setFrame(1);
                            arrowSprite.setPosition(textOffsetX + frameWidth + (textWidth - arrowSprite.getWidth()) / 2,
                                    GameConfig.screenHeight - arrowSprite.getHeight() + (arrowSprite.getHeight() >> 1));
                            arrowSprite.paint(g);
                        }
                    }
                    g.setColor(16777215);
                    final int firstLine = pageIndex * linesPerPage;
                    textBox.drawPage(textLines, firstLine, textOffsetX + frameWidth,
                            GameConfig.screenHeight - textHeight - frameHeight,
                            textWidth, textHeight, g);
                    // Screen 40 also draws a pearl with the pointer sprite on the box; pointerX is
                    // (screenWidth - textOffsetX - pointer width) >> 1 because >> binds more
                    // loosely than -.
                    if (screenId == 40) {
                        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                        final int pointerX = GameConfig.screenWidth
                                - textOffsetX - GameAssets.ptSprite.getWidth() >> 1;
                        final int pointerY = GameConfig.screenHeight - textHeight - frameHeight
                                - GameAssets.pearlSprite.getHeight();
                        GameAssets.pearlSprite.setPosition(textOffsetX + slideX + pointerX, pointerY);
                        GameAssets.pearlSprite.setFrame(0);
                        GameAssets.pearlSprite.paint(g);
                        GameAssets.ptSprite.setPosition(textOffsetX + slideX + pointerX, pointerY);
                        GameAssets.ptSprite.setFrame(0);
                        GameAssets.ptSprite.paint(g);
                    }
                }
                advanceTransition();
                break;
            }
            // Screens 15 and 17 show the game and HUD while they slide out to play.
            case 15:
            case 17: {
                gameData.paint(g);
                g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                drawHud(g);
                advanceTransition();
                break;
            }
            // Gameplay: Level, HUD and icons, with no slide.
            case 18:
            case 20: {
                gameData.paint(g);
                g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                drawHud(g);
                GameAssets.paintIcons(g);
                break;
            }
            // Game over: the stats panel with right icon frame 0.
            case 19: {
                drawBackground(g);
                drawStatsPanel(g);
                drawRightIcon(g, 0);
                advanceTransition();
                break;
            }
            // Level complete: star panel; the right icon is hidden after the last level of a won
            // story, matching keyPressed.
            case 21: {
                drawBackground(g);
                drawStarPanel(g);
                advanceTransition();
                drawLeftIcon(g, 0);
                if (gameData.storyWon && gameData.levelState.levelIndex >= Level.LEVELS - 1) {
                    break;
                }
                drawRightIcon(g, 2);
                break;
            }
            // Level failed: centred LEVELFAILED text with both soft icons.
            case 22: {
                drawBackground(g);
                drawCenteredText(g, GameAssets.btnYellowSprite,
                        MainMidlet.strings.getString2("LEVELFAILED"), 5);
                drawLeftIcon(g, 6);
                drawRightIcon(g, 2);
                advanceTransition();
                break;
            }
            // Confirmation: the message box with both soft icons.
            case 23: {
                drawBackground(g);
                drawTextBox(g, GameAssets.btnYellowSprite);
                MainMidlet.gameCanvas.drawLeftIcon(g, 0);
                drawRightIcon(g, 1);
                advanceTransition();
                break;
            }
            // Trophy popup: a box 10 pixels in from each side holding the title, the trophy and
            // its paged description; the height is capped as on the trophy viewer.
            case 24: {
                drawBackground(g);
                final int padding = GameAssets.btnRedSprite.getHeight() << 1;
                final int titleHeight = StringResources.fontHeight + 2;
                final int fixedHeight = padding + titleHeight + (GameAssets.trophyHeight + 4);
                final int lineHeight;
                final int textBlockHeight = (lineHeight = TextBlock.lineHeight()) * TextBlock.lineCount();
                int lines = TextBlock.lineCount();
                int boxHeight;
                if (fixedHeight + textBlockHeight > GameConfig.screenHeight - bottomHeight) {
                    int cappedHeight;
                    do {
                        cappedHeight = fixedHeight + lineHeight * lines;
                        lines--;
                    } while (cappedHeight > GameConfig.screenHeight - bottomHeight);
                    boxHeight = cappedHeight;
                    linesPerPage = lines;
                    pageCount = TextBlock.lineCount() / linesPerPage;
                    pageCount += TextBlock.lineCount() % linesPerPage > 0 ? 1 : 0;
                } else {
                    boxHeight = fixedHeight + lineHeight * TextBlock.lineCount();
                }
                // Centred in the space above bottomHeight.
                final int boxY = (GameConfig.screenHeight - bottomHeight - boxHeight) / 2;
                final int boxWidth = GameConfig.screenWidth - 20;
                int slideY = 0;
                if (screenMode != 0) {
                    slideY = -(boxY + boxHeight)
                            + GameConfig.mulFixed(scrollCurve[scrollStep], 100, boxY + boxHeight);
                }
                g.setColor(15128735);
                drawFrame9(g, 10, boxY + slideY, boxWidth, boxHeight);
                if (screenMode == 0) {
                    final int top = boxY;
                    final int frameWidth = GameAssets.btnRedSprite.getWidth();
                    final int frameHeight = GameAssets.btnRedSprite.getHeight();
                    g.setColor(0);
                    StringResources.drawCentered(titleText,
                            boxY + frameHeight + titleHeight - 1 - fontMetrics.glyphHeight, g, 0);
                    final int iconBaseY = boxY + (frameHeight + titleHeight);
                    final Sprite trophySpr = GameAssets.trophySprite;
                    trophySpr.setFrame(iconFrame);
                    trophySpr.setPosition((GameConfig.screenWidth - GameAssets.trophyWidth) / 2, iconBaseY + 2);
                    trophySpr.paint(g);
                    final int linesY = iconBaseY + (GameAssets.trophyHeight + 4);
                    g.setColor(5261894);
                    // A wide clip so the text is not cut by the clip drawFrame9 leaves behind.
                    g.setClip(0, 0, 1000, 1000);
                    TextBlock.drawLines(g, linesY);
                    if (pageCount > 1) {
                        final Sprite arrowSprite = GameAssets.yellowArrows;
                        if (pageIndex > 0) {
                            arrowSprite.setFrame(0);
                            arrowSprite.setPosition(
                                    frameWidth + 10 + (textWidth - arrowSprite.getWidth()) / 2,
                                    top + slideY);
                            arrowSprite.paint(g);
                        }
                        if (pageIndex < pageCount - 1) {
                            arrowSprite.setFrame(1);
                            arrowSprite.setPosition(
                                    frameWidth + 10 + (textWidth - arrowSprite.getWidth()) / 2,
                                    top + boxHeight + slideY - arrowSprite.getHeight());
                            arrowSprite.paint(g);
                        }
                    }
                }
                advanceTransition();
                drawLeftIcon(g, 0);
                break;
            }
            // Continue-or-new prompts; on the story prompt a won story labels the first row
            // STATS_STORY instead of CONTINUE.
            case 28:
            case 32: {
                drawBackground(g);
                g.setColor(16711680);
                final Sprite button = GameAssets.btnYellowSprite;
                final int firstY = (GameConfig.screenHeight - 2 * (rowHeight + 5)) / 2;
                if (screenId == 32 && gameData.storyWon) {
                    drawMenuItem(g, menuX, firstY,
                            button, MainMidlet.strings.getString2("STATS_STORY"), 0, 5);
                } else {
                    drawMenuItem(g, menuX, firstY,
                            button, MainMidlet.strings.getString2("CONTINUE"), 0, 5);
                }
                final int secondY = firstY + (rowHeight + 5);
                drawMenuItem(g, menuX, secondY,
                        button, MainMidlet.strings.getString2("NEW_GAME"), 1, 5);
                drawRightIcon(g, 2);
                advanceTransition();
                break;
            }
            // Win screen: background, stone, sprite, ring and ribbon, the running total in the sf
            // digit font centred under the ring, and the trophies flying in.
            case 30: {
                final int centerX = GameConfig.screenWidth / 2;
                drawBackground(g);
                g.drawImage(GameAssets.stoneImage, GameConfig.screenWidth - GameAssets.stoneWidth >> 1,
                        GameConfig.screenHeight - GameAssets.stoneHeight - 10, 0);
                // Ring centre: half the ring height plus 2, so the ring sits at the top.
                final int ringY = (GameAssets.ringImage.getHeight() >> 1) + 2;
                GameAssets.winSasSprite.setFrame(0);
                GameAssets.winSasSprite.setPosition(
                        GameConfig.screenWidth - GameAssets.winSasWidth >> 1, 100);
                GameAssets.winSasSprite.paint(g);
                g.drawImage(GameAssets.ringImage, centerX, ringY, Graphics.HCENTER | Graphics.VCENTER);
                g.drawImage(GameAssets.ribbonImage, centerX, ringY + GameAssets.ringImage.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                timeText.setLength(0);
                timeText.append(totalScore);
                StringResources.drawImageText(g, GameAssets.sfImage,
                        timeText.toString(), centerX - timeText.length() * GameAssets.sfCharWidth / 2,
                        ringY + GameAssets.ringImage.getHeight() / 2);
                g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                int angleDeg = 0;
                final Sprite spr = GameAssets.trophySprite;
                int flying = 0;
                // Trophy i sits at i * 30 degrees, so twelve fill the circle; angleDeg advances
                // for every index whether or not that trophy is flying.
                for (int i = 0; i < 12; ++i) {
                    if (scoreAnims[i] <= 0) {
                        angleDeg += 30;
                    } else {
                        // The countdown is used as the distance but capped at 75, so a trophy
                        // waits on the circle until its countdown drops under 75 and then moves in
                        // by 2 per paint; countdowns of 75 and 115 start moving 0 and 20 paints
                        // in.
                        int radius = scoreAnims[i];
                        if (radius > 75) {
                            radius = 75;
                        }
                        final int x = centerX + (ResourceLoader.sin(angleDeg) * radius >> 8);
                        final int y = ringY + (ResourceLoader.cos(angleDeg) * radius >> 8);
                        spr.setPosition(x - GameAssets.trophyWidth / 2, y - GameAssets.trophyHeight / 2);
                        spr.setFrame(i);
                        spr.paint(g);
                        angleDeg += 30;
                        scoreAnims[i] -= 2;
                        // On arrival its points are added to the total, shown as float text near
                        // the centre, and two bubble bursts are emitted.
                        if (scoreAnims[i] <= 0) {
                            final int points = Level.trophyPoints(i);
                            totalScore += points;
                            addFloatValue(centerX + 10 * ResourceLoader.randomSigned(2), ringY, points);
                            bubbleField.addBubble(centerX
                                    + ResourceLoader.randomSigned(2), ringY + ResourceLoader.randomSigned(2), GameAssets.winBubbleCount);
                            bubbleField.addBubble(centerX
                                    + ResourceLoader.randomSigned(2), ringY + ResourceLoader.randomSigned(2), GameAssets.winBubbleCount);
                        }
                        ++flying;
                    }
                }
                bubbleField.draw(g);
                drawFloatText(g);
                // The slide advances only while at most one trophy is still flying, so it neither
                // finishes sliding in nor slides out before the trophies land.
                if (flying <= 1) {
                    advanceTransition();
                }
                drawLeftIcon(g, 0);
                break;
            }
            // Final stats: the stats panel with the table.
            case 31: {
                drawBackground(g);
                drawStatsPanel(g);
                advanceTransition();
                drawLeftIcon(g, 0);
                break;
            }
            // Help menu rows.
            case 33: {
                drawBackground(g);
                g.setColor(16711680);
                final Sprite button = GameAssets.btnYellowSprite;
                final int firstY = (GameConfig.screenHeight - 2 * (rowHeight + 5)) / 2;
                drawMenuItem(g, menuX, firstY,
                        button, MainMidlet.strings.getString2("INSTRUCTIONS"), 0, 5);
                final int secondY = firstY + (rowHeight + 5);
                drawMenuItem(g, menuX, secondY,
                        button, MainMidlet.strings.getString2("CREDITS"), 1, 5);
                drawRightIcon(g, 2);
                advanceTransition();
                break;
            }
            // About text: like the instructions frame, but centred vertically, with TextBox
            // centring switched on only for this draw.
            case 34: {
                drawBackground(g);
                initLayout();
                final int listHeight = GameConfig.screenHeight - GameAssets.iconsHeight - (GameAssets.windowHeight << 1);
                int listY = GameAssets.windowHeight;
                if (screenMode != 0) {
                    listY -= listHeight
                            - GameConfig.mulFixed(scrollCurve[scrollStep], 100, listHeight);
                }
                g.setColor(15262930);
                drawFrame9(g, GameAssets.windowWidth, listY,
                        GameConfig.screenWidth - (GameAssets.windowWidth << 1), listHeight);
                drawRightIcon(g, 2);
                g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                if (screenMode == 0) {
                    final int frameWidth = GameAssets.btnBlueSprite.getWidth();
                    final int frameHeight = GameAssets.btnBlueSprite.getHeight();
                    final int firstLine = pageIndex * linesPerPage;
                    // Vertical centring from size() - 2 lines at font height.
                    final int centerOffset = listHeight - (textLines.size() - 2) * StringResources.fontHeight >> 1;
                    g.setColor(16777215);
                    textBox.centered = true;
                    textBox.drawPage(textLines, firstLine, frameWidth, frameHeight + centerOffset, textWidth, textHeight, g);
                    textBox.centered = false;
                }
                advanceTransition();
                break;
            }
            // Screen 35 fills the display with one color.
            case 35: {
                g.setColor(16776960);
                g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                break;
            }
            // Language grid: flags in two columns and three rows with the fifth flag centred on
            // the last row, and three bubbles orbiting the flag under the cursor.
            case 36: {
                if (GameConfig.screenWidth == 128) {
                    cellGapY = 2;
                }
                g.setColor(0);
                g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                GameAssets.paintParalax(g);
                // Grid origin centred from two flag widths plus a gap and three flag heights plus
                // two gaps.
                final int gridX = GameConfig.screenWidth - ((GameAssets.langWidth << 1) + cellGapX) >> 1;
                final int gridY = GameConfig.screenHeight - (GameAssets.langHeight * 3 + (cellGapY << 1)) >> 1;
                flagX = gridX;
                flagY = gridY;
                for (int j = 0; j < 3; ++j) {
                    flagX = gridX;
                    for (int k = 0; k < 2; ++k) {
                        // Only indexes 0..4 are drawn; index 4 is centred instead of using the
                        // left column.
                        if ((j << 1) + k < 5) {
                            GameAssets.langSprite.setFrame((j << 1) + k);
                            if ((j << 1) + k == 4) {
                                GameAssets.langSprite.setPosition(
                                        GameConfig.screenWidth - GameAssets.langWidth >> 1, flagY);
                            } else {
                                GameAssets.langSprite.setPosition(flagX, flagY);
                            }
                            GameAssets.langSprite.paint(g);
                        }
                        flagX += GameAssets.langWidth + cellGapX;
                    }
                    flagY += GameAssets.langHeight + cellGapY;
                }
                // Orbit radius and inset for each supported screen width; any other width keeps 0,
                // so the bubbles rest near the flag centre.
                int radius = 0;
                int emboss = 0;
                if (GameConfig.screenWidth == 240) {
                    radius = 14;
                    emboss = 6;
                } else if (GameConfig.screenWidth == 176) {
                    radius = 8;
                    emboss = 2;
                } else if (GameConfig.screenWidth == 128) {
                    radius = 6;
                    emboss = 1;
                } else if (GameConfig.screenWidth == 220) {
                    radius = 7;
                    emboss = 1;
                } else if (GameConfig.screenWidth == 320) {
                    radius = 8;
                    emboss = 6;
                }
                // Cursor at the centre of the chosen flag minus the inset; row 2 uses the centred
                // flag's x.
                int cursorX = gridX + (GameAssets.langWidth >> 1) - emboss + menuOffsetX * (GameAssets.langWidth + cellGapX);
                final int cursorY = gridY + (GameAssets.langHeight >> 1) - emboss + menuOffsetY * (GameAssets.langHeight + cellGapY);
                if (menuOffsetY == 2) {
                    cursorX = (GameConfig.screenWidth - GameAssets.langWidth >> 1) + GameAssets.langWidth / 2 - emboss;
                }
                angle += 5;
                if (angle >= 360) {
                    angle = 0;
                }
                // Three bubbles trail each other by 15 degrees; x uses the sine 90 degrees ahead
                // of y, so each one circles the cursor point.
                for (int i = 0; i < 3; ++i) {
                    final int x = cursorX + (sinDeg(angle + i * 15 + 90L)
                            * radius >> 6) + (GameAssets.bubbleWidth >> 1);
                    final int y = cursorY + (sinDeg(angle + i * 15)
                            * radius >> 6) + (GameAssets.bubbleHeight >> 1);
                    GameAssets.bubbleSprite.setFrame(i);
                    GameAssets.bubbleSprite.setPosition(x, y);
                    GameAssets.bubbleSprite.paint(g);
                }
                break;
            }
            // Arcade menu: three variant rows.
            case 37: {
                drawBackground(g);
                g.setColor(16711680);
                final int count = arcadeMenuCount;
                final Sprite button = GameAssets.btnYellowSprite;
                final int firstY = (GameConfig.screenHeight - count * (rowHeight + 5)) / 2;
                drawMenuItem(g, menuX, firstY,
                        button, MainMidlet.strings.getString2("ARCADE_1"), 0, 5);
                final int secondY = firstY + (rowHeight + 5);
                drawMenuItem(g, menuX, secondY,
                        button, MainMidlet.strings.getString2("ARCADE_2"), 1, 5);
                final int thirdY = secondY + (rowHeight + 5);
                drawMenuItem(g, menuX, thirdY,
                        button, MainMidlet.strings.getString2("ARCADE_3"), 2, 5);
                drawRightIcon(g, 2);
                advanceTransition();
                break;
            }
            // Story menu: menuCount rows centred vertically.
            case 38: {
                drawBackground(g);
                final Sprite button = GameAssets.btnYellowSprite;
                int itemY = GameConfig.screenHeight - menuCount * (rowHeight + 5) >> 1;
                for (int i = 0; i < menuCount; ++i) {
                    drawMenuItem(g, menuX, itemY,
                            button, storyMenuItems.elementAt(i).toString(), i, 5);
                    itemY += rowHeight + 5;
                }
                drawRightIcon(g, 2);
                advanceTransition();
                break;
            }
            default:
                break;
        }
        // Lets the next paint draw.
        needsRepaint = true;
    }

    /**
     * Sine table lookup with the angle brought into 0..359, so -30 reads entry 330 and 370 reads
     * entry 10.
     */
    private static int sinDeg(final long degrees) {
        long n2 = degrees % 360L;
        if (n2 < 0L) {
            n2 += 360L;
        }
        return ResourceLoader.sinTable[(int) n2];
    }

    /**
     * Draws the bobbing HUD sprite at the left edge and the Level's bubble count over it; nothing
     * is drawn while Level.levelLimits[2] is 0.
     */
    private void drawHud(Graphics g) {
        if (Level.levelLimits[2] == 0) {
            return;
        }
        if (++hudFrame > 29) {
            hudFrame = 0;
        }
        if (scrollOffset < 9) {
            scrollOffset++;
        } else {
            scrollOffset = -9;
        }
        // For scrollOffset -9..9, scrollOffset >> 2 is -3..2, so the HUD bobs between y 233 and
        // 236.
        hudY = 233 + Math.abs(scrollOffset >> 2);
        final Sprite sprite = GameAssets.horSprite;
        // Frame 0 for counts 0..14, frame 1 for 15..29.
        sprite.setFrame(hudFrame / 15);
        sprite.setPosition(-6, hudY);
        sprite.paint(g);
        final LevelState state = gameData.levelState;
        StringResources.drawSmallNumber(g, state.bubbles + "", -6 + GameAssets.screenMargin, hudY + GameAssets.numsOffsetY + 15);
    }

    /**
     * Computes the layout on the first call only; afterwards headerLoaded holds a nonzero font
     * height and the call does nothing.
     */
    private void initLayout() {
        if (headerLoaded == 0) {
            StringResources.setFontSize(Font.SIZE_SMALL);
            headerLoaded = StringResources.fontHeight;
            // Row height: font height plus two yellow-button heights, and at least one blue-button
            // height.
            rowHeight = headerLoaded + 2 * GameAssets.btnYellowSprite.getHeight();
            if (rowHeight <= GameAssets.btnBlueSprite.getHeight()) {
                rowHeight = GameAssets.btnBlueSprite.getHeight();
            }
            menuX = GameConfig.screenWidth / 8;
            menuWidth = GameConfig.screenWidth - 2 * menuX;
            gridCols = (GameConfig.screenWidth - 2 * GameAssets.btnRedSprite.getWidth()) / GameAssets.trophyWidth;
            // Rows for 12 trophies, rounded up: 5 columns give 2 + 1 = 3 rows.
            gridRows = 12 / gridCols + (12 % gridCols > 0 ? 1 : 0);
            gridWidth = gridCols * GameAssets.trophyWidth + 2 * GameAssets.btnRedSprite.getWidth();
            StringResources.setFontSize(Font.SIZE_SMALL);
            footerHeight = StringResources.fontHeight;
            bottomHeight = footerHeight + 2 * GameAssets.btnYellowSprite.getHeight();
        }
    }

    /**
     * Nine-slice frame from the window sprite: frames 0, 2, 6 and 8 are corners, 1 and 7 top and
     * bottom edges, 3 and 5 the sides. A fixed color fills the inside, the edges are tiled one
     * tile at a time and the corners drawn last; the clip is left on the frame rectangle.
     */
    static void drawFrame9(final Graphics g, final int x, final int y, final int width, final int height) {
        final Sprite sprite;
        final int tileWidth = (sprite = GameAssets.windowSprite).getWidth();
        final int tileHeight = sprite.getHeight();
        g.setColor(12548278);
        g.setClip(x + tileWidth - 3, y, width - (tileWidth << 1) + 7, height);
        g.fillRect(x, y, width, height);
        // Edge tiles repeat while a whole tile fits before the right corner; the clip trims any
        // overlap.
        for (int i = x + tileWidth; i <= x + width - tileWidth; i += tileWidth) {
            sprite.setFrame(1);
            sprite.setPosition(i, y);
            sprite.paint(g);
            sprite.setFrame(7);
            sprite.setPosition(i, y + height - tileHeight);
            sprite.paint(g);
        }
        g.setClip(x, y + tileHeight, width, height - (tileHeight << 1));
        for (int i = y + tileHeight; i <= y + height - tileHeight; i += tileHeight) {
            sprite.setFrame(3);
            sprite.setPosition(x, i);
            sprite.paint(g);
            sprite.setFrame(5);
            sprite.setPosition(x + width - tileWidth, i);
            sprite.paint(g);
        }
        g.setClip(x, y, width, height);
        sprite.setFrame(0);
        sprite.setPosition(x, y);
        sprite.paint(g);
        sprite.setFrame(2);
        sprite.setPosition(x + width - tileWidth, y);
        sprite.paint(g);
        sprite.setFrame(0);
        sprite.setPosition(x, y);
        sprite.paint(g);
        sprite.setFrame(6);
        sprite.setPosition(x, y + height - tileHeight);
        sprite.paint(g);
        sprite.setFrame(8);
        sprite.setPosition(x + width - tileWidth, y + height - tileHeight);
        sprite.paint(g);
    }

    /**
     * Same nine-slice drawing with the purple button tiles and another fill color, used for the
     * trophy descriptions.
     */
    private static void drawFrame9Alt(final Graphics g, final int x, final int y, final int width, final int height) {
        final Sprite sprite;
        final int tileWidth = (sprite = GameAssets.btnPurpleSprite).getWidth();
        final int tileHeight = sprite.getHeight();
        g.setColor(15631261);
        g.setClip(x + tileWidth - 3, y, width - (tileWidth << 1) + 7, height);
        g.fillRect(x, y, width, height);
        for (int i = x + tileWidth; i <= x + width - tileWidth; i += tileWidth) {
            sprite.setFrame(1);
            sprite.setPosition(i, y);
            sprite.paint(g);
            sprite.setFrame(7);
            sprite.setPosition(i, y + height - tileHeight);
            sprite.paint(g);
        }
        g.setClip(x, y + tileHeight, width, height - (tileHeight << 1));
        for (int i = y + tileHeight; i <= y + height - tileHeight; i += tileHeight) {
            sprite.setFrame(3);
            sprite.setPosition(x, i);
            sprite.paint(g);
            sprite.setFrame(5);
            sprite.setPosition(x + width - tileWidth, i);
            sprite.paint(g);
        }
        g.setClip(x, y, width, height);
        sprite.setFrame(0);
        sprite.setPosition(x, y);
        sprite.paint(g);
        sprite.setFrame(2);
        sprite.setPosition(x + width - tileWidth, y);
        sprite.paint(g);
        sprite.setFrame(0);
        sprite.setPosition(x, y);
        sprite.paint(g);
        sprite.setFrame(6);
        sprite.setPosition(x, y + height - tileHeight);
        sprite.paint(g);
        sprite.setFrame(8);
        sprite.setPosition(x + width - tileWidth, y + height - tileHeight);
        sprite.paint(g);
    }

    /** Draws a single-row button; always uses the blue button tiles. */
    static void drawBox(final Graphics g, final Sprite sprite, final int x, final int y, final int width, final int height) {
        final Sprite btnBlueSprite;
        final int tileWidth = (btnBlueSprite = GameAssets.btnBlueSprite).getWidth();
        final int tileHeight = btnBlueSprite.getHeight();
        // Only the top row is drawn: end caps 0 and 2 with middle frame 1 tiled between them;
        // height only sets the clip, which is left on the box.
        g.setClip(x + tileWidth - 3, y, width - (tileWidth << 1) + 7, height);
        for (int n = x + tileWidth; n <= x + width - tileWidth; n += tileWidth) {
            btnBlueSprite.setFrame(1);
            btnBlueSprite.setPosition(n, y);
            btnBlueSprite.paint(g);
        }
        g.setClip(x, y + tileHeight, width, height - (tileHeight << 1));
        g.setClip(x, y, width, height);
        btnBlueSprite.setFrame(0);
        btnBlueSprite.setPosition(x, y);
        btnBlueSprite.paint(g);
        btnBlueSprite.setFrame(2);
        btnBlueSprite.setPosition(x + width - tileWidth, y);
        btnBlueSprite.paint(g);
        btnBlueSprite.setFrame(0);
        btnBlueSprite.setPosition(x, y);
        btnBlueSprite.paint(g);
    }

    /**
     * Left soft icon at the bottom-left; in a plain slide it moves in from the left with the
     * curve. In a staggered slide it stays in place until every item has started, then follows
     * scrollStep.
     */
    final void drawLeftIcon(Graphics g, int iconId) {
        final int width = GameAssets.iconsWidth + 2;
        int x = 0;
        final int y = GameConfig.screenHeight - GameAssets.iconsHeight - 2;
        if (!orderActive) {
            if (screenMode != 0) {
                x = 0 - (width - GameConfig.mulFixed(scrollCurve[scrollStep], 100, width));
            }
        } else if (screenMode != 0) {
            if (orderIndex >= orderCount) {
                x = 0 - (width - GameConfig.mulFixed(scrollCurve[scrollStep], 100, width));
            } else {
                x = 0;
            }
        }
        g.setClip(x, y, GameAssets.iconsWidth + 2, GameAssets.iconsHeight + 2);
        GameAssets.iconsSprite.setFrame(iconId);
        GameAssets.iconsSprite.setPosition(x, y);
        GameAssets.iconsSprite.paint(g);
        g.setColor(16777215);
    }

    /**
     * Right soft icon at the bottom-right, sliding out to the right. In a staggered slide it stays
     * just off screen until every item has started, then follows the last item's step.
     */
    final void drawRightIcon(Graphics g, int iconId) {
        final int width = GameAssets.iconsWidth + 2;
        int x = GameConfig.screenWidth - width;
        final int y = GameConfig.screenHeight - GameAssets.iconsHeight - 2;
        if (!orderActive) {
            if (screenMode != 0) {
                x += width - GameConfig.mulFixed(scrollCurve[scrollStep], 100, width);
            }
        } else if (screenMode != 0) {
            if (orderIndex >= orderCount) {
                x += width - GameConfig.mulFixed(scrollCurve[orderPicks[orderCount - 1]], 100, width);
            } else {
                x = GameConfig.screenWidth;
            }
        }
        g.setClip(x, y, GameAssets.iconsWidth + 2, GameAssets.iconsHeight + 2);
        GameAssets.iconsSprite.setFrame(iconId);
        GameAssets.iconsSprite.setPosition(x, y);
        GameAssets.iconsSprite.paint(g);
        g.setColor(16777215);
    }

    /**
     * A box centred around a text, as wide as the text plus four button widths; during a slide its
     * y becomes the curve-scaled fraction of the centred y, so it drops in from the top.
     */
    private void drawCenteredText(Graphics g, Sprite sprite, String str, int maxWidth) {
        int width = StringResources.measureText(str, 0) + 4 * sprite.getWidth();
        int x = (GameConfig.screenWidth - width) / 2;
        int y = (GameConfig.screenHeight - rowHeight) / 2;
        if (screenMode != 0) {
            y -= y - GameConfig.mulFixed(scrollCurve[scrollStep], 100, y);
        }
        g.setColor(15262930);
        drawBox(g, sprite, x, y, width, rowHeight);
        if (screenMode == 0) {
            g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
            g.setColor(16777215);
            StringResources.setFontSize(Font.SIZE_SMALL);
            textCenterOffset = GameAssets.buttonHeight - fontMetrics.glyphHeight
                    >> 1;
            StringResources.drawCentered(str, y + textCenterOffset, g, 0);
        }
    }

    /**
     * Layers back to front: white, the background image or a plain fill when it is missing, the
     * first seabed strip, the fish, and the second strip at the bottom.
     */
    private void drawBackground(Graphics g) {
        g.setColor(16777215);
        g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        if (GameAssets.bgImage != null) {
            g.drawImage(GameAssets.bgImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setColor(866662);
            g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        }
        g.drawImage(GameAssets.dno1Image, 0, GameAssets.bgHeight - GameAssets.dno1Height + 10, Graphics.TOP | Graphics.LEFT);
        drawFish(g, true);
        g.drawImage(GameAssets.dno2Image, 0, GameConfig.screenHeight - GameAssets.dno2Height, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Steps from -10 up to 10, then jumps to -10, so its absolute value falls to 0 and rises back
     * to 10.
     */
    private void advanceBlink() {
        if (blinkOffset < 10) {
            blinkOffset++;
            return;
        }
        blinkOffset = -10;
    }

    /**
     * Message box sliding in from the right like the intro box; its text appears only once idle.
     */
    final void drawTextBox(final Graphics g, final Sprite sprite) {
        int x = 0;
        if (screenMode != 0) {
            x = GameConfig.screenWidth - textOffsetX
                    - GameConfig.mulFixed(scrollCurve[scrollStep], 100, GameConfig.screenWidth - textOffsetX);
        }
        g.setColor(15262930);
        int height = GameAssets.windowHeight * 3;
        // The default height of three window heights gives way to the text's own height only when
        // that is over three times larger: with windowHeight 10 the box stays 30 until the lines
        // pass 90 pixels, and 10 lines of 12 give 120.
        if (height * 3 < textLines.size() * g.getFont().getHeight()) {
            height = textLines.size() * g.getFont().getHeight();
        }
        drawFrame9(g, textOffsetX + x, textOffsetY,
                GameConfig.screenWidth - textOffsetX, height);
        g.setColor(0);
        g.setClip(0, 0, Common.screenWidth, Common.screenHeight);
        if (screenMode == 0) {
            final int textStartX = sprite.getWidth();
            // Centres size() - 2 lines vertically in the box.
            final int centerOffset = height - (textLines.size() - 2) * g.getFont().getHeight() >> 1;
            g.setColor(16777215);
            final int page = pageIndex * linesPerPage;
            textBox.centered = true;
            textBox.drawPage(textLines, page, textOffsetX + textStartX, textOffsetY + centerOffset, textWidth, textHeight, g);
            textBox.centered = false;
        }
    }

    /**
     * Draws one menu button and, once idle, its centred label.
     */
    private void drawMenuItem(final Graphics g, int x, final int y, final Sprite sprite, final String s,
            final int index, final int frame) {
        int width = menuWidth;
        g.setColor(15262930);
        if (screenMode != 0) {
            // Plain slide: even rows enter from the right and odd rows from the left, so they
            // interleave.
            if (!orderActive) {
                if (index % 2 == 0) {
                    x += width - GameConfig.mulFixed(scrollCurve[scrollStep], 100, menuWidth);
                } else {
                    x -= width - GameConfig.mulFixed(scrollCurve[scrollStep], 100, menuWidth);
                }
            } else {
                // Staggered slide: an active row moves by its own step, entering from the left and
                // leaving to the right; rows at index orderIndex or above have not started and are
                // parked just off the left edge.
                if (orderPicks[index] != -1) {
                    if (screenMode == 1) {
                        x -= width - GameConfig.mulFixed(scrollCurve[orderPicks[index]], 100, menuWidth);
                    } else {
                        x += width - GameConfig.mulFixed(scrollCurve[orderPicks[index]], 100, menuWidth);
                    }
                }
                if (index > orderIndex - 1) {
                    x = -width;
                }
            }
        } else if (index == selectedIndex) {
            advanceBlink();
            x -= Math.abs(blinkOffset / 2);
            width += Math.abs(blinkOffset);
            g.setColor(16710636);
        }
        drawBox(g, sprite, x, y, width, rowHeight);
        if (screenMode != 0) {
            return;
        }
        g.setColor(16777215);
        final int textX = menuX + GameAssets.btnYellowSprite.getWidth();
        // Text is clipped to the inside of the button columns.
        g.setClip(textX, 0, GameConfig.screenWidth - (textX << 1), GameConfig.screenHeight);
        StringResources.setFontSize(Font.SIZE_SMALL);
        textCenterOffset = GameAssets.buttonHeight - fontMetrics.glyphHeight
                >> 1;
        StringResources.drawCentered(s, y + textCenterOffset, g, 0);
    }

    /**
     * Height of the table drawn by drawMenuTable: two red-button heights plus font height + 4 per
     * row; "#m" rows use the larger of 2 and font height + 2, plus 2.
     */
    final int measureMenu() {
        StringResources.setFontSize(Font.SIZE_SMALL);
        final int size = menuLabels.size();
        int total = 2 * GameAssets.btnRedSprite.getHeight();
        final int lineHeight = StringResources.fontHeight + 2;
        final int medalHeight = 2 < lineHeight ? lineHeight : 2;
        for (int i = 0; i < size; ++i) {
            if (menuLabels.elementAt(i).toString().indexOf("#m") <= -1
                    && menuValues.elementAt(i).toString().indexOf("#m") <= -1) {
                total += lineHeight + 2;
            } else {
                total += medalHeight + 2;
            }
        }
        return total;
    }

    /**
     * The rows of menuLabels and menuValues (see measureMenu) inside their panel (x 10, width screenWidth - 20), each
     * label on the left and its value on the right, as the settings rows; a "#m" medal entry is written as its medal's name.
     */
    private void drawMenuTable(Graphics g, int y) {
        StringResources.setFontSize(Font.SIZE_SMALL);
        g.setClip(10, 0, GameConfig.screenWidth - 20, GameConfig.screenHeight);
        y += GameAssets.btnRedSprite.getHeight();
        for (int i = 0; i < menuLabels.size(); ++i) {
            StringResources.drawLeft(medalText(menuLabels.elementAt(i).toString()), y, g, 0);
            StringResources.drawRight(medalText(menuValues.elementAt(i).toString()), y, g, 0);
            // Row step font height + 4, as measureMenu counts it.
            y += StringResources.fontHeight + 4;
        }
    }

    /**
     * "#m0", "#m1" and "#m2" become STAR_3, STAR_2 and STAR_1; any other text is returned
     * unchanged, and a "#m" suffix that is not a number makes Integer.parseInt throw.
     */
    private static String medalText(final String text) {
        if (text.startsWith("#m")) {
            return MainMidlet.strings.getString2("STAR_" + (3 - Integer.parseInt(text.substring(2))));
        }
        return text;
    }

    /**
     * Widest label and widest value of the table, the label padded by the width of "Game" and the
     * value by one and a half times it.
     */
    private void measureMenuWidths() {
        StringResources.setFontSize(Font.SIZE_SMALL);
        maxLabelWidth = 0;
        maxValueWidth = 0;
        final int size = menuLabels.size();
        for (int i = 0; i < size; ++i) {
            final int labelWidth = StringResources.measureText(menuLabels.elementAt(i).toString(), 0);
            final int valueWidth = StringResources.measureText(menuValues.elementAt(i).toString(), 0);
            if (maxLabelWidth < labelWidth) {
                maxLabelWidth = labelWidth;
            }
            if (maxValueWidth < valueWidth) {
                maxValueWidth = valueWidth;
            }
        }
        final int padding = StringResources.measureText("Game", 0);
        maxLabelWidth += padding;
        maxValueWidth += padding + padding / 2;
    }

    /**
     * Panel 10 pixels in from each side holding the TextBlock lines and, on final stats (31), the
     * table under them; it slides in from above.
     */
    private void drawStatsPanel(Graphics g) {
        int slideY = 0;
        int width = GameConfig.screenWidth - 20;
        final int x = (GameConfig.screenWidth - width) / 2;
        int height = TextBlock.lineCount() * TextBlock.lineHeight() + (GameAssets.btnYellowSprite.getHeight() << 1);
        if (screenId == 31) {
            height += measureMenu();
        }
        // Centred vertically; the >> 1 applies to the whole difference.
        int y = GameConfig.screenHeight - height >> 1;
        if (screenMode != 0) {
            slideY = -(y + height) + GameConfig.mulFixed(scrollCurve[scrollStep], 100, y + height);
        }
        drawBackground(g);
        drawFrame9(g, x, y + slideY, width, height);
        if (screenMode == 0) {
            g.setColor(0);
            TextBlock.drawLines(g, y + slideY + GameAssets.btnYellowSprite.getHeight());
            if (screenId == 31) {
                drawMenuTable(g, y + slideY + GameAssets.btnYellowSprite.getHeight() + TextBlock.lineCount() * TextBlock.lineHeight());
            }
        }
    }

    /**
     * Level result panel: three award stars, the earned ones jittered by a random offset each
     * paint, the result lines and the table, with winText and the score written above the stars.
     */
    private void drawStarPanel(Graphics g) {
        int slideY = 0;
        int width = GameConfig.screenWidth - 20;
        final int x = (GameConfig.screenWidth - width) / 2;
        // Four award heights of room, seven on 176-pixel-wide screens, plus the table height.
        int height = GameAssets.awardHeight << 2;
        if (GameConfig.screenWidth == 176) {
            height = GameAssets.awardHeight * 7;
        }
        height += measureMenu();
        int y = GameConfig.screenHeight - height >> 1;
        if (screenMode != 0) {
            slideY = -(y + height) + GameConfig.mulFixed(scrollCurve[scrollStep], 100, y + height);
        }
        drawBackground(g);
        drawFrame9(g, x, y + slideY, width, height);
        // Stores starRating for the current level in Level.starData on every paint.
        Level.starData[gameData.currentLevelId()] = starRating;
        g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
        // Stars are centred vertically together with the table height only.
        final int starsY = (GameConfig.screenHeight - GameAssets.awardHeight - measureMenu() >> 1) + slideY;
        final int startX = GameConfig.screenWidth - GameAssets.awardWidth * 3 - 20 >> 1;
        for (int index = 0; index < 3; ++index) {
            if (index < starRating) {
                GameAssets.awardSprite.setFrame(0);
                GameAssets.awardSprite.setPosition(startX + index * (GameAssets.awardWidth + 10) + ResourceLoader.randomSigned(2),
                        starsY + ResourceLoader.randomSigned(2));
            } else {
                GameAssets.awardSprite.setFrame(1);
                GameAssets.awardSprite.setPosition(startX + index * (GameAssets.awardWidth + 10), starsY);
            }
            GameAssets.awardSprite.paint(g);
        }
        TextBlock.drawLines(g, starsY + GameAssets.awardHeight + (TextBlock.spacing() >> 1));
        drawMenuTable(g, starsY + GameAssets.awardHeight + (TextBlock.spacing() >> 1) + TextBlock.lineCount() * TextBlock.lineHeight());
        // The win text sits one and a half spacings above the stars and the score one spacing
        // higher.
        TextBlock.drawLine(g, winText, starsY + slideY - TextBlock.spacing() - (TextBlock.spacing() >> 1));
        TextBlock.drawLine(g, "" + gameData.player.score, starsY + slideY
                - TextBlock.spacing() - (TextBlock.spacing() >> 1) - TextBlock.spacing());
    }

    /**
     * Advances the running slide by one step; each sliding screen's painter calls it once per
     * paint.
     */
    final void advanceTransition() {
        if (screenMode == 1) {
            // Staggered slide-in: each running item moves one step; when one reaches the middle
            // step 8, (17 - 1) >> 1, the next item starts at 0, so items follow 8 steps apart. An
            // item at the last step is marked idle, and the slide ends once all items have started
            // and the last is within a step of the end.
            if (orderActive) {
                for (int i = 0; i < orderCount; ++i) {
                    if (orderPicks[i] >= 0) {
                        if (orderPicks[i] < scrollCurve.length - 1) {
                            orderPicks[i]++;
                            if (orderPicks[i] == scrollCurve.length - 1 >> 1) {
                                orderIndex++;
                                orderPicks[orderIndex - 1] = 0;
                            }
                        } else {
                            if (orderIndex > orderCount
                                    && orderPicks[orderCount - 1] >= scrollCurve.length - 2) {
                                scrollStep = 0;
                                screenMode = 0;
                                orderActive = false;
                                return;
                            }
                            orderPicks[i] = -1;
                        }
                    }
                }
                return;
            }
            if (scrollStep < scrollCurve.length - 1) {
                scrollStep++;
                return;
            }
            scrollStep = 0;
            screenMode = 0;
            return;
        }
        // Slide-out runs the curve backwards.
        if (screenMode == 2) {
            // Staggered: each item counts down toward 0; when one reaches step 8, the item before
            // it starts at the last step, so the bottom item leaves first. The screen changes once
            // item 0 has started and reached 0.
            if (orderActive) {
                for (int i = 0; i < orderCount; ++i) {
                    if (orderPicks[i] > 0) {
                        orderPicks[i]--;
                    }
                    if (orderPicks[i] == scrollCurve.length - 1 >> 1 && --orderLast >= 0) {
                        orderPicks[orderLast] = scrollCurve.length - 1;
                    }
                    if (orderLast < 0 && orderPicks[0] == 0) {
                        changeScreen(nextScreen, transitioning);
                    }
                }
                return;
            }
            // Plain: scrollStep counts down to 0, then nextScreen is shown.
            if (scrollStep > 0) {
                scrollStep--;
                return;
            }
            changeScreen(nextScreen, transitioning);
        }
    }

    /** Paints the options/pause menu; the sound row shows its on/off state inline. */
    private void drawMenuScreen(Graphics g) {
        drawBackground(g);
        initLayout();
        // Rows: story pause 5, arcade pause 4 (no map), options 2, matching the indexes in
        // keyPressed.
        int rows = 0;
        if (screenId == 9) {
            rows = gameData.arcadeMode ? 4 : 5;
        }
        if (screenId != 9) {
            rows = 2;
        }
        int itemY = (GameConfig.screenHeight - rows * (rowHeight + 5)) / 2;
        final int x = menuX;
        final Sprite s = GameAssets.btnRedSprite;
        int index = 0;
        // Pause rows first: restart, map (story only), menu and instructions; index ends on the
        // sound row.
        if (screenId == 9) {
            drawMenuItem(g, x, itemY,
                    s, MainMidlet.strings.getString2("RESTART"), 0, 4);
            int nextY = itemY + (rowHeight + 5);
            ++index;
            if (!gameData.arcadeMode) {
                drawMenuItem(g, x, nextY,
                        s, MainMidlet.strings.getString2("MAP"), 1, 4);
                nextY += rowHeight + 5;
                ++index;
            }
            drawMenuItem(g, x, nextY,
                    s, MainMidlet.strings.getString2("MENU"), index, 4);
            final int lastY = nextY + (rowHeight + 5);
            ++index;
            drawMenuItem(g, x, lastY,
                    s, MainMidlet.strings.getString2("MENU_2"), index, 4);
            itemY = lastY + (rowHeight + 5);
            ++index;
        }
        // The sound row is drawn inline with drawMenuItem's slide rules, so it can show the label
        // on the left and the on/off value on the right.
        final String label = MainMidlet.strings.getString2("MUSIC");
        final String value = SoundSettings.musicOn ? MainMidlet.strings.getString2("OPT_ON") : MainMidlet.strings.getString2("OPT_OFF");
        int rowX = x;
        int rowWidth = menuWidth;
        g.setColor(15262930);
        if (screenMode != 0) {
            if (!orderActive) {
                if (index % 2 == 0) {
                    rowX += rowWidth - GameConfig.mulFixed(scrollCurve[scrollStep], 100, menuWidth);
                } else {
                    rowX -= rowWidth - GameConfig.mulFixed(scrollCurve[scrollStep], 100, menuWidth);
                }
            } else {
                if (orderPicks[index] != -1) {
                    if (screenMode == 1) {
                        rowX -= rowWidth - GameConfig.mulFixed(scrollCurve[orderPicks[index]], 100, menuWidth);
                    } else {
                        rowX += rowWidth - GameConfig.mulFixed(scrollCurve[orderPicks[index]], 100, menuWidth);
                    }
                }
                if (index > orderIndex - 1) {
                    rowX = -rowWidth;
                }
            }
        } else if (index == selectedIndex) {
            advanceBlink();
            final int shiftedX = rowX - Math.abs(blinkOffset / 2);
            final int grownWidth = rowWidth + Math.abs(blinkOffset);
            // The selected sound row grows by a further fiftieth of the screen width.
            final int extra = GameConfig.screenWidth / 50;
            rowX = shiftedX - extra / 2;
            rowWidth = grownWidth + extra;
            g.setColor(16710636);
        }
        drawBox(g, s, rowX, itemY, rowWidth, rowHeight);
        if (screenMode == 0) {
            g.setColor(77105);
            final int textX = menuX + GameAssets.btnRedSprite.getWidth();
            g.setClip(textX, 0, GameConfig.screenWidth - (textX << 1), GameConfig.screenHeight);
            textCenterOffset = GameAssets.buttonHeight - fontMetrics.glyphHeight >> 1;
            StringResources.drawLeft(label, itemY + textCenterOffset, g, 0);
            StringResources.drawRight(value, itemY + textCenterOffset, g, 0);
        }
        // Options menu: the reset row follows the sound row.
        if (screenId != 9) {
            ++index;
            drawMenuItem(g, x, itemY + (rowHeight + 5),
                    s, MainMidlet.strings.getString2("RESET"), index, 4);
        }
        drawRightIcon(g, 2);
    }

    /**
     * Sets up full-screen drawing, fonts, the text block font and the music object; nothing runs
     * until start().
     */
    public BubbleCanvas() {
        super(false);
        setFullScreenMode(true);
        maxHeight = getHeight();
        GameAssets.loadRotationImage();
        GameAssets.createFont();
        // From here on the left soft key is -6 and the right -7.
        softLeftCode = -6;
        softRightCode = -7;
        // The TextBlock is constructed without keeping a reference to it.
        new TextBlock(ResourceLoader.loadImage("/font/fnt.png"));
        StringResources.loadFonts();
        soundSettings = new SoundSettings();
        ResourceLoader.resourceClass = getClass();
        SoundSettings.musicVolume = 75;
        setCommandListener(this);
    }

    /**
     * Loads saved progress, selects loading screen 25, which the loop handles on its first pass,
     * and starts the game thread.
     */
    public final void start() {
        Progress.load();
        screenId = 25;
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Releases the Level if there is one, then clears loaded resources in either case.
     */
    private static void releaseLevel() {
        if (gameData != null) {
            gameData.release();
            gameData = null;
        }
        ResourceLoader.clear();
    }

    /** Menu items slide in one after another, starting with the first. */
    private static void slideItemsIn(final int count) {
        orderCount = count;
        orderIndex = 1;
        orderActive = true;
        // Only the first item starts; the others wait at -1 until advanceTransition starts them.
        for (int i = 0; i < 10; i++) {
            orderPicks[i] = i == 0 ? 0 : -1;
        }
    }

    /** Menu items slide out one after another, starting with the last. */
    private void slideItemsOut(final int count) {
        orderCount = count;
        orderActive = true;
        orderLast = count - 1;
        for (int i = 0; i < count; i++) {
            orderPicks[i] = -1;
        }
        // The last item starts from the fully shown step.
        orderPicks[orderLast] = scrollCurve.length - 1;
    }

    /**
     * Switches to screen next: releases what the old screen held, prepares assets, text and tables
     * for the new one, usually sets screenMode 1 so it slides in, and stores next in screenId.
     * withMusic is read only for screen 3.
     */
    final void changeScreen(int next, final boolean withMusic) {
        // A negative target only ends the slide where it stands.
        if (next < 0) {
            scrollStep = 0;
            screenMode = 0;
            return;
        }
        // Switching to the screen already shown does nothing, so repeated calls at the end of a
        // slide have no effect.
        if (next != screenId) {
            // Leaving the high-score screen drops its panel.
            if (screenId == 10) {
                scrollPanel = null;
                ResourceLoader.clear();
            }
            // Entering the main menu releases the Level, collects garbage and lets its items slide
            // in one by one.
            if (next == 3) {
                GameAssets.loadMenuImages();
                GameAssets.releaseMenuImages();
                GameAssets.collectGarbage();
                releaseLevel();
                slideItemsIn(mainMenuCount);
            }
            // Leaving game over, a confirmation or pause for the main menu also releases the game
            // images.
            if ((screenId == 19 || screenId == 23 || screenId == 9) && next == 3) {
                GameAssets.releaseGameImages();
                releaseLevel();
            }
            // Going to the map from a level result or a confirmation releases the game images.
            if ((screenId == 21 || screenId == 23) && next == 11) {
                GameAssets.releaseGameImages();
            }
            // Screens reached from gameplay keep the game images, so intros 14, 16 and 29 skip
            // loading them again.
            int keepGameImages = 0;
            if (screenId == 14 || screenId == 15 || screenId == 16 || screenId == 17 || screenId == 20
                    || screenId == 18 || screenId == 21 || screenId == 22 || screenId == 9
                    || screenId == 23 && subMode == 0) {
                keepGameImages = 1;
            }
            final int previous = screenId;
            // While the new screen is prepared screenId is 0, so keys, the loop and paint take
            // their default paths instead of touching a half-built screen.
            screenId = 0;
            switch (next) {
                // Sound question: the splash image is dropped.
                case 2:
                    GameAssets.sImage = null;
                    ResourceLoader.clear();
                    break;
                // Main menu slides in; with withMusic set the parallax is released and music
                // starts.
                case 3:
                    scrollStep = 0;
                    screenMode = 1;
                    if (withMusic) {
                        GameAssets.releaseParalax();
                        soundSettings.playMusic();
                        transitioning = false;
                    }
                    break;
                // Screen 4 makes sure a Level exists and then builds the same result table as
                // screen 21.
                case 4:
                    if (gameData == null) {
                        gameData = new Level();
                    }
                    // falls through
                case 21: {
                    // Result rows: completion, score minus penalties, the level's objective, the
                    // medal as "#m" plus its number, optional first-try and time bonuses, and the
                    // total score.
                    final int levelId = gameData.levelId;
                    menuLabels.removeAllElements();
                    menuValues.removeAllElements();
                    menuLabels.addElement(MainMidlet.strings.getString2("LCOMPLETED"));
                    menuValues.addElement("");
                    menuLabels.addElement(MainMidlet.strings.getString2("LSCORE"));
                    menuValues.addElement("" + (gameData.levelScores[levelId] - gameData.levelPenalties[levelId]));
                    // objectiveType 0 and 2 report levelBubbles under different labels; any other
                    // type reports the level time.
                    final int objective = Level.objectiveType(levelId);
                    if (objective == 0) {
                        menuLabels.addElement(MainMidlet.strings.getString2("LBUBBLES"));
                        menuValues.addElement("" + gameData.levelBubbles[levelId]);
                    } else if (objective == 2) {
                        menuLabels.addElement(MainMidlet.strings.getString2("LFISHES"));
                        menuValues.addElement("" + gameData.levelBubbles[levelId]);
                    } else {
                        Level.formatTime(gameData.levelTimes[levelId]);
                        menuLabels.addElement(MainMidlet.strings.getString2("LTIME"));
                        menuValues.addElement(timeText.toString());
                    }
                    menuLabels.addElement(MainMidlet.strings.getString2("LMEDAL"));
                    menuValues.addElement("#m" + gameData.levelMedals[levelId]);
                    if (gameData.levelFirstTry[levelId] == 1) {
                        menuLabels.addElement(MainMidlet.strings.getString2("BONUS_FT"));
                        menuValues.addElement("+100");
                    }
                    if (gameData.timeBonus(levelId) > 0) {
                        menuLabels.addElement(MainMidlet.strings.getString2("BONUS_TIME"));
                        menuValues.addElement("+150");
                    }
                    menuLabels.addElement(MainMidlet.strings.getString2("TOTAL_SCORE"));
                    menuValues.addElement("" + gameData.totalScore());
                    measureMenuWidths();
                    // Row 3 is the medal row, since three rows always come before it; "#m0" gives
                    // 3 stars, "#m1" 2, "#m2" or anything else 1.
                    final String medal = menuValues.elementAt(3).toString();
                    starRating = 1;
                    if (medal.indexOf("#m") > -1) {
                        if (medal.compareTo("#m0") == 0) {
                            starRating = 3;
                        } else if (medal.compareTo("#m1") == 0) {
                            starRating = 2;
                        } else if (medal.compareTo("#m2") == 0) {
                            starRating = 1;
                        }
                    }
                    // The star count picks the headline, laid out 40 pixels narrower than the
                    // screen, and the WIN text.
                    if (starRating == 1) {
                        TextBlock.show(MainMidlet.strings.getString2("STAR_1").toUpperCase(),
                                GameConfig.screenWidth - 40, GameConfig.screenHeight, 1);
                        winText = MainMidlet.strings.getString2("WIN_1").toUpperCase();
                    }
                    if (starRating == 2) {
                        TextBlock.show(MainMidlet.strings.getString2("STAR_2").toUpperCase(),
                                GameConfig.screenWidth - 40, GameConfig.screenHeight, 1);
                        winText = MainMidlet.strings.getString2("WIN_2").toUpperCase();
                    }
                    if (starRating == 3) {
                        TextBlock.show(MainMidlet.strings.getString2("STAR_3").toUpperCase(),
                                GameConfig.screenWidth - 40, GameConfig.screenHeight, 1);
                        winText = MainMidlet.strings.getString2("WIN_3").toUpperCase();
                    }
                    selectedIndex = 0;
                    scrollStep = 0;
                    screenMode = 1;
                    break;
                }
                // These screens only start sliding in; their content was prepared by the handler
                // that chose them.
                case 5:
                case 6:
                case 12:
                case 22:
                case 26:
                case 27:
                case 28:
                case 32:
                    scrollStep = 0;
                    screenMode = 1;
                    break;
                // Instructions: loads INS and lays it out between window margins, half a window
                // width narrower still.
                case 7:
                    orderActive = false;
                    scrollStep = 0;
                    screenMode = 1;
                    MainMidlet.strings.loadStringInto("INS", messageText);
                    setupText(GameConfig.screenWidth - (GameAssets.windowWidth << 1) - GameAssets.windowWidth / 2,
                            GameConfig.screenHeight - GameAssets.iconsHeight - GameAssets.windowHeight * 3);
                    break;
                // Options: two items slide in one by one.
                case 8:
                    orderActive = false;
                    scrollStep = 0;
                    screenMode = 1;
                    selectedIndex = 0;
                    slideItemsIn(2);
                    break;
                // Pause: five staggered slots; the arcade pause draws four rows.
                case 9:
                    slideItemsIn(5);
                    selectedIndex = 0;
                    scrollStep = 0;
                    screenMode = 1;
                    break;
                // High scores: a new panel each time.
                case 10:
                    scrollStep = 0;
                    screenMode = 1;
                    createScrollPanel();
                    break;
                // Map: loads award sprites and the page images for Level.selectedLevel / 10, makes
                // sure a Level exists, restores the figure, and loads the world image centred 10
                // pixels above the bottom.
                case 11:
                    GameAssets.loadAwardSprites();
                    GameAssets.loadPageImages(Level.selectedLevel / 10);
                    scrollStep = 0;
                    screenMode = 1;
                    if (gameData == null) {
                        gameData = new Level();
                        gameData.initLevel();
                    }
                    gameData.drawLevelText(gameData.world * 10 + gameData.menuIndex + gameData.menuPage * 5);
                    gameData.mapFigureX = mapFigureX;
                    GameAssets.levelImage = ResourceLoader.loadImage("/l" + gameData.world + ".png");
                    GameAssets.levelImageX = GameConfig.screenWidth - GameAssets.levelImage.getWidth() >> 1;
                    GameAssets.levelImageY = GameConfig.screenHeight - GameAssets.levelImage.getHeight() - 10;
                    soundSettings.playMenuMusic();
                    break;
                // Screen 13: TO text laid out full width and centred vertically.
                case 13:
                    selectedIndex = 0;
                    scrollStep = 0;
                    screenMode = 1;
                    MainMidlet.strings.loadStringInto("TO", messageText);
                    textOffsetX = 0;
                    textWidth = GameConfig.screenWidth - 2 * GameAssets.btnBlueSprite.getWidth();
                    setupText(textWidth, -1);
                    textOffsetY = (GameConfig.screenHeight - (textHeight + 2 * GameAssets.btnBlueSprite.getHeight())) / 2;
                    break;
                // Story intro: stops sound, loads game images if needed, resets and loads the
                // story level, and lays out its text in the box right of the HUD.
                case 14:
                    SoundSettings.stopAll();
                    if (keepGameImages == 0) {
                        GameAssets.loadGameImages();
                    }
                    gameData.resetLevel();
                    gameData.loadStoryLevel();
                    textOffsetY = GameConfig.screenHeight / 3;
                    textOffsetX = -6 + GameAssets.horSprite.getWidth() + 5;
                    if (gameData.levelId < Level.LEVELS) {
                        final int levelId = gameData.levelId;
                        // Levels in the first list have their own text keyed by the level id; the
                        // others show CONTINUE_KEY_ followed by randomInt(3) + 1.
                        final int hint = ResourceLoader.randomInt(3) + 1;
                        switch (levelId) {
                            case 0:
                            case 3:
                            case 4:
                            case 5:
                            case 7:
                            case 9:
                            case 10:
                            case 12:
                            case 14:
                            case 15:
                            case 18:
                            case 19:
                            case 20:
                            case 22:
                            case 24:
                            case 25:
                            case 26:
                            case 28:
                            case 29:
                            case 30:
                            case 34:
                            case 35:
                            case 39:
                            case 40:
                            case 45:
                                MainMidlet.strings.loadStringInto("" + levelId, messageText);
                                break;
                            case 1:
                            case 2:
                            case 6:
                            case 8:
                            case 11:
                            case 13:
                            case 16:
                            case 17:
                            case 21:
                            case 23:
                            case 27:
                            case 31:
                            case 32:
                            case 33:
                            case 36:
                            case 37:
                            case 38:
                            case 41:
                            case 42:
                            case 43:
                            case 44:
                            case 46:
                            case 47:
                            case 48:
                            case 49:
                                MainMidlet.strings.loadStringInto("CONTINUE_KEY_" + hint, messageText);
                                break;
                            default:
                                break;
                        }
                        setupText(GameConfig.screenWidth - 2 * GameAssets.btnBlueSprite.getWidth() - textOffsetX,
                                GameConfig.screenHeight - textOffsetY - 2 * GameAssets.btnBlueSprite.getHeight());
                    } else {
                        // Ids at or above Level.LEVELS use string "1".
                        MainMidlet.strings.loadStringInto("1", messageText);
                        setupText(GameConfig.screenWidth - 2 * GameAssets.btnBlueSprite.getWidth() - textOffsetX,
                                GameConfig.screenHeight - textOffsetY - 2 * GameAssets.btnBlueSprite.getHeight());
                    }
                    // A one-page text shrinks the box to its own lines.
                    if (pageCount == 1) {
                        final int lineHeight = textBox.font.getHeight();
                        linesPerPage = textLines.size() - 2;
                        textHeight = lineHeight * linesPerPage;
                    }
                    // Levels 30 and 40 switch to another star sprite sheet.
                    if (gameData.levelId == 30) {
                        Level.starType = 1;
                        GameAssets.starWidth = (Level.starSprite = ResourceLoader.loadSprite("/fig/star2.png", 6, 1)).getWidth();
                        GameAssets.starHeight = Level.starSprite.getHeight();
                    }
                    if (gameData.levelId == 40) {
                        Level.starType = 2;
                        GameAssets.starWidth = (Level.starSprite = ResourceLoader.loadSprite("/fig/star3.png", 6, 1)).getWidth();
                        GameAssets.starHeight = Level.starSprite.getHeight();
                    }
                    screenMode = 1;
                    break;
                // 15 and 17 start sliding out at once toward gameplay, 20 and 18, and start the
                // game music.
                case 15:
                case 17:
                    screenMode = 2;
                    scrollStep = scrollCurve.length - 1;
                    nextScreen = next == 15 ? 20 : 18;
                    soundSettings.playGameMusic();
                    break;
                // Arcade intro: like the story intro, but loads the arcade level for selectedMode
                // and shows the ARC text of the Level's variant.
                case 16:
                    SoundSettings.stopAll();
                    if (keepGameImages == 0) {
                        GameAssets.loadGameImages();
                    }
                    if (gameData == null) {
                        gameData = new Level();
                        gameData.initLevel();
                    }
                    gameData.resetLevel();
                    gameData.arcadeMode = true;
                    gameData.loadArcadeLevel(selectedMode);
                    textOffsetY = GameConfig.screenHeight / 3;
                    textOffsetX = -6 + GameAssets.horSprite.getWidth() + 5;
                    if (gameData.arcadeVariant == 0) {
                        MainMidlet.strings.loadStringInto("ARC_0", messageText);
                    }
                    if (gameData.arcadeVariant == 1) {
                        MainMidlet.strings.loadStringInto("ARC_1", messageText);
                    }
                    if (gameData.arcadeVariant == 2) {
                        MainMidlet.strings.loadStringInto("ARC_2", messageText);
                    }
                    setupText(GameConfig.screenWidth - 2 * GameAssets.btnBlueSprite.getWidth() - textOffsetX,
                            GameConfig.screenHeight - textOffsetY - 2 * GameAssets.btnBlueSprite.getHeight());
                    if (pageCount == 1) {
                        final int lineHeight = textBox.font.getHeight();
                        linesPerPage = textLines.size() - 2;
                        textHeight = lineHeight * linesPerPage;
                    }
                    screenMode = 1;
                    break;
                // Game over text: headline, score, popped bubbles and play time on separate lines.
                case 19:
                    messageText.setLength(0);
                    messageText.append(MainMidlet.strings.getString2("GAMEOVER")).append("\n \n");
                    messageText.append(MainMidlet.strings.getString2("PSCORE")).append("\n").append(gameData.player.score).append("\n");
                    messageText.append(MainMidlet.strings.getString2("BUBBLES")).append("\n").append(gameData.poppedBubbles).append("\n");
                    messageText.append(MainMidlet.strings.getString2("PTIME")).append("\n");
                    Level.formatTime(gameData.playTime);
                    messageText.append(timeText);
                    TextBlock.show(messageText.toString(), GameAssets.textCols * GameAssets.textColWidth,
                            GameAssets.textAreaHeight, 0);
                    selectedIndex = 0;
                    scrollStep = 0;
                    screenMode = 1;
                    break;
                // Gameplay starts idle with no slide; music restarts unless play resumes from
                // pause or the trophy popup.
                case 20:
                    scrollStep = 0;
                    screenMode = 0;
                    orderActive = false;
                    if (previous != 9 && previous != 24) {
                        soundSettings.playGameMusic();
                    }
                    break;
                // Confirmation: lays out the messageText the handler loaded, full width and
                // centred vertically.
                case 23:
                    orderActive = false;
                    textOffsetX = 0;
                    textWidth = GameConfig.screenWidth - 2 * GameAssets.btnBlueSprite.getWidth();
                    setupText(textWidth, -1);
                    textOffsetY = (GameConfig.screenHeight - (textHeight + 2 * GameAssets.btnBlueSprite.getHeight())) / 2;
                    selectedIndex = 0;
                    scrollStep = 0;
                    screenMode = 1;
                    break;
                // Trophy popup: plays a jingle and lays out the TR text of iconFrame 10 pixels in
                // from each side.
                case 24:
                    soundSettings.playJingle();
                    textOffsetX = 10;
                    textWidth = GameConfig.screenWidth - 2 * (GameAssets.btnBlueSprite.getWidth() + textOffsetX);
                    TextBlock.show(MainMidlet.strings.getString2("TR" + iconFrame), textWidth,
                            GameAssets.textAreaHeight, 0);
                    selectedIndex = 0;
                    scrollStep = 0;
                    screenMode = 1;
                    break;
                // Continue arcade: loads variant 0 and its "ARCADE" save, then stores 18 as the
                // target, so screenId becomes 18 rather than 29.
                case 29:
                    SoundSettings.stopAll();
                    if (keepGameImages == 0) {
                        GameAssets.loadGameImages();
                    }
                    if (gameData == null) {
                        gameData = new Level();
                        gameData.initLevel();
                    }
                    gameData.resetLevel();
                    gameData.arcadeMode = true;
                    gameData.loadArcadeLevel(0);
                    gameData.loadGame("ARCADE", false);
                    next = 18;
                    break;
                // Win screen: the k-th earned trophy (value 1) gets a countdown of 75 + 40 * k, so
                // they set off 20 paints apart, and the total starts at the current total score.
                case 30: {
                    scrollStep = 0;
                    screenMode = 1;
                    GameAssets.loadEffectSprites();
                    int shown = 0;
                    final int length = scoreAnims.length;
                    for (int i = 0; i < length; i++) {
                        scoreAnims[i] = 0;
                        if (gameData.trophies[i] == 1) {
                            scoreAnims[i] = 75 + shown * 40;
                            shown++;
                        }
                    }
                    totalScore = gameData.totalScore();
                    break;
                }
                // Final stats table: shots, time, medal counts and total score.
                case 31:
                    menuLabels.removeAllElements();
                    menuValues.removeAllElements();
                    menuLabels.addElement(MainMidlet.strings.getString2("TBUBBLES"));
                    menuValues.addElement("" + gameData.pearlsShot());
                    Level.formatTime(gameData.timePlayed());
                    menuLabels.addElement(MainMidlet.strings.getString2("TTIME"));
                    menuValues.addElement(timeText.toString());
                    menuLabels.addElement("#m0");
                    menuValues.addElement("x" + gameData.countStars(0));
                    menuLabels.addElement("#m1");
                    menuValues.addElement("x" + gameData.countStars(1));
                    menuLabels.addElement("#m2");
                    menuValues.addElement("x" + gameData.countStars(2));
                    menuLabels.addElement(MainMidlet.strings.getString2("TSCORE"));
                    menuValues.addElement("" + gameData.totalScore());
                    measureMenuWidths();
                    selectedIndex = 0;
                    scrollStep = 0;
                    screenMode = 1;
                    break;
                case 33:
                    scrollStep = 0;
                    selectedIndex = 0;
                    screenMode = 1;
                    break;
                // About text: built from fixed lines and the MIDlet-Version property, then laid
                // out the way setupText does it, without rewrap.
                case 34: {
                    orderActive = false;
                    scrollStep = 0;
                    screenMode = 1;
                    MainMidlet.strings.loadStringInto("ABOUT_GAME", messageText);
                    final int width = GameConfig.screenWidth - 2 * GameAssets.btnBlueSprite.getWidth();
                    final int height = GameConfig.screenHeight - rowHeight - 2 * GameAssets.btnBlueSprite.getHeight();
                    messageText.setLength(0);
                    messageText.append("Bubblex Mania 3 \n Example Studio \n");
                    messageText.append("v ");
                    messageText.append(MainMidlet.instance.getAppProperty("MIDlet-Version"));
                    textLines = null;
                    ResourceLoader.clear();
                    (textBox = new TextBox()).setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                    textBox.lineGap = 1;
                    textBox.layout();
                    if (messageText.length() != 0) {
                        final int lineHeight = textBox.font.getHeight();
                        textWidth = width;
                        textLines = textBox.wrap(messageText.toString(), width);
                        if (height < 0) {
                            textHeight = lineHeight * (textLines.size() - 1);
                            linesPerPage = textHeight / lineHeight;
                        } else {
                            linesPerPage = height / lineHeight;
                            textHeight = linesPerPage * lineHeight;
                        }
                        pageCount = (textLines.size() - 2) / linesPerPage + ((textLines.size() - 2) % linesPerPage > 0 ? 1 : 0);
                        pageIndex = 0;
                    }
                    break;
                }
                // Arcade menu: three items slide in one by one.
                case 37:
                    slideItemsIn(3);
                    scrollStep = 0;
                    selectedIndex = 0;
                    screenMode = 1;
                    break;
                // Story menu: four items slide in one by one.
                case 38:
                    slideItemsIn(4);
                    scrollStep = 0;
                    screenMode = 1;
                    break;
                // Tutorial page: lays out the messageText loaded by the intro handler in the box
                // right of the HUD.
                case 39:
                    textOffsetY = GameConfig.screenHeight / 3;
                    textOffsetX = -6 + GameAssets.horSprite.getWidth() + 5;
                    setupText(GameConfig.screenWidth - 2 * GameAssets.btnBlueSprite.getWidth() - textOffsetX,
                            GameConfig.screenHeight - textOffsetY - 2 * GameAssets.btnBlueSprite.getHeight());
                    if (pageCount == 1) {
                        final int lineHeight = textBox.font.getHeight();
                        linesPerPage = textLines.size() - 2;
                        textHeight = lineHeight * linesPerPage;
                    }
                    screenMode = 1;
                    break;
                // Screen 40 loads POINTER and lays it out the same way.
                case 40:
                    System.out.println("tu prejdeme trosku");
                    textOffsetY = GameConfig.screenHeight / 3;
                    textOffsetX = -6 + GameAssets.horSprite.getWidth() + 5;
                    MainMidlet.strings.loadStringInto("POINTER", messageText);
                    setupText(GameConfig.screenWidth - 2 * GameAssets.btnBlueSprite.getWidth() - textOffsetX,
                            GameConfig.screenHeight - textOffsetY - 2 * GameAssets.btnBlueSprite.getHeight());
                    if (pageCount == 1) {
                        final int lineHeight = textBox.font.getHeight();
                        linesPerPage = textLines.size() - 2;
                        textHeight = lineHeight * linesPerPage;
                    }
                    screenMode = 1;
                    break;
                default:
                    break;
            }
            // Stored last, after all the setup above.
            screenId = next;
        }
    }

    /**
     * Wraps messageText into textLines for a box of the given width and sets the paging fields. A
     * negative height fits all lines, textHeight covering size() - 1 lines; otherwise a page holds
     * height / font height lines. Twelve lines, height 100 and font 12 give 8 per page, textHeight
     * 96 and 10 / 8 + 1 = 2 pages.
     */
    private void setupText(final int width, final int height) {
        // A new TextBox with the small system font is created on every call.
        textLines = null;
        ResourceLoader.clear();
        (textBox = new TextBox()).setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        textBox.lineGap = 1;
        textBox.layout();
        // An empty message leaves textLines null and the paging values as they were.
        if (messageText.length() == 0) {
            return;
        }
        final int fontHeight = textBox.font.getHeight();
        textWidth = width;
        textLines = textBox.wrap(messageText.toString(), width);
        textLines = textBox.rewrap(textLines, width);
        if (height < 0) {
            textHeight = fontHeight * (textLines.size() - 1);
            linesPerPage = textHeight / fontHeight;
        } else {
            linesPerPage = height / fontHeight;
            textHeight = linesPerPage * fontHeight;
        }
        pageCount = (textLines.size() - 2) / linesPerPage + ((textLines.size() - 2) % linesPerPage > 0 ? 1 : 0);
        pageIndex = 0;
    }

    /**
     * Back in the foreground: the menu screens restart the menu music at volume 75 and the map its
     * own music; then a repaint is requested.
     */
    protected final void showNotify() {
        if (screenId == 3 || screenId == 38 || screenId == 7 || screenId == 34 || screenId == 8
                || screenId == 37 || screenId == 5) {
            SoundSettings.applyVolume(75);
            soundSettings.playMusic();
        }
        if (screenId == 11) {
            SoundSettings.applyVolume(75);
            soundSettings.playMenuMusic();
        }
        repaint();
    }

    /**
     * Going to the background mutes and stops all sound, and gameplay switches to the pause menu
     * without a slide.
     */
    protected final void hideNotify() {
        SoundSettings.applyVolume(0);
        SoundSettings.stopAll();
        if (screenId == 18 || screenId == 20) {
            changeScreen(9, false);
        }
    }

    /**
     * Size changes are ignored; layout comes from GameConfig.
     */
    protected final void sizeChanged(final int width, final int height) {
    }

    /**
     * Registered in the constructor but takes no action; soft keys are read in keyPressed.
     */
    public final void commandAction(final Command command, final Displayable displayable) {
    }
}
