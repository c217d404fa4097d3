/*
 * Runs a pearl-shooter game on an offset grid: a map over 50 story levels in five worlds of ten, a
 * board built per level, arcade games, per-level results, trophies and saving to the record store.
 * Each frame update() turns the launcher and moves a shot through advance(). On contact settle()
 * places it, pops same-coloured groups found by flood(), drops pearls cut off from the top with
 * dropLoose() and checks the goal, ending in finish(). All board methods share the cells array.
 * resetLevel() must run before loadStoryLevel() or loadArcadeLevel(), since it sets the geometry
 * and empties the board they fill.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.rms.RecordStore;

/**
 * The gameplay: the board of pearls, the launcher, the story's 50 levels and their results,
 * the arcade, the achievements and the saved progress ("STATS") and arcade game ("ARCADE").
 * The board is a grid of 8 columns whose every other row is shifted by half a pearl.
 */
final class Level {

    /**
     * Five worlds of ten levels; cursorLevel() and setCursor() rely on ten levels per world and
     * five per map page.
     */
    static final int LEVELS = 50;
    /**
     * Cells are stored row after row, so a cell index is row * COLS + col; shifted rows use only
     * their first seven slots.
     */
    private static final int COLS = 8;
    /**
     * Rows held in the array; resetLevel() keeps the playable rows at least two below this, so
     * rows past the loss line exist.
     */
    private static final int MAX_ROWS = 24;
    /**
     * A cell packs a pearl: the low byte is the colour (0 to 5, CLEAR, ROCK), the bits above are
     * the fish and frozen flags, and any negative value is an empty cell. Example: colour 2 with a
     * red fish is 0x202.
     */
    private static final int EMPTY = -1;
    private static final int CLEAR = 6;
    private static final int ROCK = 7;
    private static final int FISH_BLUE = 0x100;
    private static final int FISH_RED = 0x200;
    private static final int FROZEN = 0x400;
    /**
     * Values of state; only finish() moves it away from PLAYING, and the arcade always ends as
     * OVER.
     */
    private static final int PLAYING = 0;
    private static final int WON = 1;
    private static final int LOST = 2;
    private static final int OVER = 3;
    /**
     * Number of effect slots; addEffect() drops an effect when every slot is busy.
     */
    private static final int FX = 48;
    /**
     * Indexed by world (0 to 4) on the map and in story play, and by arcadeVariant (0 to 2) in the
     * arcade.
     */
    private static final int[] WORLD_COLORS = {0x0D3B66, 0x125E8A, 0x1B4A5B, 0x3C2A4D, 0x0B4F6C};

    /**
     * When set, paint() draws the canvas fish behind the board.
     */
    static boolean fishShown = false;
    /**
     * Last level chosen or unlocked; saved with the stats and used by initLevel() to place the map
     * cursor.
     */
    static int selectedLevel = 0;
    static int[] starData = new int[LEVELS];
    /**
     * Figure beside the launcher; paint() falls back to GameAssets.starSprite while this is null.
     */
    static Sprite starSprite = null;
    static int starType = 0;
    // what the level shows and limits: [0] fishes, [1] the clock, [2] the shots left
    static int[] levelLimits = new int[3];
    // 0 no aim guide, 1 a short one, 2 the whole path
    static int aimGuide = 0;

    /**
     * Mirrors levelId and the shots left for code outside this class.
     */
    LevelState levelState = new LevelState();
    PlayerState player = new PlayerState();
    /**
     * Chooses the arcade rules throughout play; resetLevel() clears it.
     */
    boolean arcadeMode = false;
    int arcadeVariant = 0;
    /**
     * Makes update() restart its clock on the first frame, so time spent before play does not
     * count.
     */
    boolean firstFrame = true;
    boolean hudDirty = false;
    /**
     * Set by award() for trophies below 10; while set, update() holds back the end of a finished
     * level.
     */
    boolean trophyPending = false;
    boolean storyWon = false;
    int levelId = 0;
    int world = 0;
    /**
     * Map cursor: world, page of five within the world, and index on the page; setCursor() keeps
     * them in step.
     */
    int menuPage = 0;
    int menuIndex = 0;
    int storyRow = 0;
    int currentLevel = 0;
    /**
     * Figure's x on the map, eased towards the chosen marker by moveFigure().
     */
    int mapFigureX = 0;
    int poppedBubbles = 0;
    int playTime = 0;
    // story results of each level; a medal of -1: not won yet
    int[] levelScores = new int[LEVELS];
    int[] levelPenalties = new int[LEVELS];
    int[] levelBubbles = new int[LEVELS];
    int[] levelTimes = new int[LEVELS];
    int[] levelMedals = new int[LEVELS];
    int[] levelFirstTry = new int[LEVELS];
    int[] levelStars = new int[LEVELS];
    /**
     * Times each level was chosen or restarted; a win with at most one attempt counts as a first
     * try.
     */
    private int[] attempts = new int[LEVELS];
    // 0 not earned, 1 earned in the story, 2 earned in the arcade
    int[] trophies = new int[12];
    // arcade stats: pearls shot, time played, games played, best score
    int arcadeShots = 0;
    long totalTime = 0L;
    int arcadeRuns = 0;
    int bestRun = 0;
    private int shotsFired = 0;
    private long storyTime = 0L;
    private int fishesFreed = 0;

    /**
     * The board, MAX_ROWS rows of COLS cells; row 0 is the top row that holds the rest up.
     */
    private int[] cells = new int[MAX_ROWS * COLS];
    /**
     * Flips with each addRow(), so rows keep their offset when they move down one row.
     */
    private int rowShift = 0;
    /**
     * Rows above the loss line; a pearl in row maxRows or below ends the game.
     */
    private int maxRows;
    private int pearlSize;
    private int rowHeight;
    private int boardX;
    private int boardTop;
    private int launchX;
    private int launchY;
    private int state = PLAYING;
    /**
     * Frames since the level ended; update() changes screens once it passes 25.
     */
    private int endTimer = 0;
    private long lastTime = 0L;
    /**
     * Aim in degrees, 90 straight up; update() keeps it between 9 and 171 in steps of 3.
     */
    private int angle = 90;
    /**
     * current sits on the launcher, and next is held by the figure; shoot() moves next to current
     * and draws a new next.
     */
    private int current;
    private int next;
    private boolean shotMoving = false;
    /**
     * Shot position and speed in 1/256 of a pixel: shifted left by 8 when set, and right by 8 when
     * drawn or tested.
     */
    private int shotX;
    private int shotY;
    private int shotVX;
    private int shotVY;
    private int shotColor;
    // story: shots left of shotsTotal; fired: shots of this level or game
    private int shots = 0;
    private int shotsTotal = 0;
    private int fired = 0;
    /**
     * goal is pearls to pop on pop levels or fishes to free on fish levels; done counts pearls
     * popped and dropped.
     */
    private int goal = 0;
    private int done = 0;
    private int fishesLeft = 0;
    /**
     * Milliseconds allowed on timed levels, 0 otherwise; levelTime counts up against it.
     */
    private int timeLimit = 0;
    private int levelTime = 0;
    /**
     * Milliseconds towards the next row in arcade variant 1.
     */
    private int rowTimer = 0;
    /**
     * Level just won, -1 when none; updateUnlocks() acts on it once.
     */
    private int wonLevel = -1;
    /**
     * Colours used to fill rows, and to draw a pearl when the board is empty.
     */
    private int colors = 3;
    /**
     * Five per story shot that scores nothing; subtracted from the level's score in its results.
     */
    private int missPenalty = 0;
    /**
     * Frame counter that paces the figure, fish, frozen overlay and trophy blink.
     */
    private int figureFrame = 0;
    /**
     * Effect slots: position, vertical speed, kind in the low 4 bits with a colour above them, and
     * frames left (0 marks a free slot).
     */
    private int[] fxX = new int[FX];
    private int[] fxY = new int[FX];
    private int[] fxSpeed = new int[FX];
    private int[] fxKind = new int[FX];
    private int[] fxLife = new int[FX];
    /**
     * Scratch of flood(): mark flags the cells reached, and queue lists them in the order reached.
     */
    private int[] mark = new int[MAX_ROWS * COLS];
    private int[] queue = new int[MAX_ROWS * COLS];

    /**
     * Starts from empty progress, then loadGame() overwrites it with the saved stats when a save
     * exists.
     */
    Level() {
        resetStory();
        resetStats();
        loadGame("STATS", true);
    }

    // ---------------------------------------------------------------- rules of the levels

    /** 0: pop a number of pearls, 2: free the fishes, 1: clear the board in time. */
    static int objectiveType(int level) {
        // Levels 0-9 are pop levels; 10-19 alternate, with even levels fish and odd levels pop.
        // From 20 on, level % 3 decides: 2 is timed, 0 is fish, 1 is pop. Example: 22 is pop, 23
        // is timed, 24 is fish.
        if (level < 10) {
            return 0;
        }
        if (level < 20) {
            return level % 2 == 0 ? 2 : 0;
        }
        return level % 3 == 2 ? 1 : level % 3 == 0 ? 2 : 0;
    }

    static int trophyPoints(int trophy) {
        // Points grow with the index: trophy 0 gives 100 and trophy 11 gives 1200.
        return (trophy + 1) * 100;
    }

    static void formatTime(long millis) {
        // Writes m:ss into the shared BubbleCanvas.timeText, which callers read afterwards: 65000
        // ms gives 1:05, 75000 gives 1:15. Minutes are not capped at 59.
        long seconds = millis / 1000L;
        BubbleCanvas.timeText.setLength(0);
        BubbleCanvas.timeText.append(seconds / 60L).append(':');
        if (seconds % 60L < 10L) {
            BubbleCanvas.timeText.append('0');
        }
        BubbleCanvas.timeText.append(seconds % 60L);
    }

    final int timeBonus(int level) {
        // 150 extra points for a won timed level finished in half its limit or less. Example:
        // level 20 has 80000 ms, so a time of 40000 ms or below earns it.
        if (objectiveType(level) != 1 || levelMedals[level] < 0) {
            return 0;
        }
        return levelTimes[level] * 2 <= timeLimitOf(level) ? 150 : 0;
    }

    private static int timeLimitOf(int level) {
        // Level 0 gets 40 s, and each level adds 2 s, so level 49 gets 138 s.
        return (40 + level * 2) * 1000;
    }

    final int totalScore() {
        // Sums over won levels: score minus penalties, 100 for a first-try win, and the time
        // bonus. Levels played but not won add nothing.
        int sum = 0;
        for (int i = 0; i < LEVELS; i++) {
            if (levelMedals[i] >= 0) {
                sum += levelScores[i] - levelPenalties[i] + 100 * levelFirstTry[i] + timeBonus(i);
            }
        }
        return sum;
    }

    final int countStars(int medal) {
        // Medal 0 is the best and 2 the lowest; passing -1 counts the levels not won.
        int count = 0;
        for (int i = 0; i < LEVELS; i++) {
            if (levelMedals[i] == medal) {
                count++;
            }
        }
        return count;
    }

    /** Share of the story won, in percent. */
    final int percentWon() {
        // Integer percent, rounded down: 10 levels not won gives 40 * 100 / 50 = 80.
        return (LEVELS - countStars(-1)) * 100 / LEVELS;
    }

    final int pearlsShot() {
        return shotsFired;
    }

    /** Time played in the story, in milliseconds. */
    final int timePlayed() {
        return (int) storyTime;
    }

    final boolean isLevelUnlocked(int level) {
        // Unlocking is not stored: a level is open when it is the first or the one before it has a
        // medal. The level must be in 0..49.
        return level == 0 || levelMedals[level - 1] >= 0;
    }

    final boolean isCurrentUnlocked() {
        return isLevelUnlocked(cursorLevel());
    }

    final int currentLevelId() {
        return levelId;
    }

    // ---------------------------------------------------------------- progress

    final void resetStory() {
        // Medals go back to -1, so only level 0 stays open; trophies and arcade totals are kept.
        for (int i = 0; i < LEVELS; i++) {
            levelScores[i] = 0;
            levelPenalties[i] = 0;
            levelBubbles[i] = 0;
            levelTimes[i] = 0;
            levelMedals[i] = -1;
            levelFirstTry[i] = 0;
            levelStars[i] = 0;
            attempts[i] = 0;
        }
        shotsFired = 0;
        storyTime = 0L;
        fishesFreed = 0;
        storyWon = false;
    }

    final void resetStats() {
        // Clears trophies and arcade totals; story results stay.
        for (int i = 0; i < trophies.length; i++) {
            trophies[i] = 0;
        }
        arcadeShots = 0;
        totalTime = 0L;
        arcadeRuns = 0;
        bestRun = 0;
    }

    static void deleteSavedGame(String name) {
        try {
            // Any failure, such as no store of that name, is ignored.
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
            // nothing saved under that name
        }
    }

    /** Saves the progress (stats) or the board of the arcade game under the name. */
    final void saveGame(String name, boolean stats) {
        RecordStore rs = null;
        try {
            // The record carries no tags, so the field order here must match loadGame() exactly.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            if (stats) {
                out.writeInt(selectedLevel);
                for (int i = 0; i < LEVELS; i++) {
                    out.writeInt(levelScores[i]);
                    out.writeInt(levelPenalties[i]);
                    out.writeInt(levelBubbles[i]);
                    out.writeInt(levelTimes[i]);
                    out.writeInt(levelMedals[i]);
                    out.writeInt(levelFirstTry[i]);
                    out.writeInt(levelStars[i]);
                    out.writeInt(attempts[i]);
                }
                for (int i = 0; i < trophies.length; i++) {
                    out.writeInt(trophies[i]);
                }
                out.writeInt(shotsFired);
                out.writeLong(storyTime);
                out.writeInt(fishesFreed);
                out.writeInt(arcadeShots);
                out.writeLong(totalTime);
                out.writeInt(arcadeRuns);
                out.writeInt(bestRun);
            } else {
                out.writeInt(arcadeVariant);
                out.writeInt(rowShift);
                for (int i = 0; i < cells.length; i++) {
                    out.writeInt(cells[i]);
                }
                out.writeInt(player.score);
                out.writeInt(poppedBubbles);
                out.writeInt(playTime);
                out.writeInt(fired);
                out.writeInt(current);
                out.writeInt(next);
            }
            byte[] data = bytes.toByteArray();
            // Deleting first leaves the store holding this one record, which loadGame() reads as
            // record 1, the first ID a new record store hands out.
            deleteSavedGame(name);
            rs = RecordStore.openRecordStore(name, true);
            rs.addRecord(data, 0, data.length);
        } catch (Exception e) {
            // A failure is only logged; if it comes after the delete, nothing remains saved under
            // the name.
            Log.log("cannot save " + name + ": " + e.toString());
        } finally {
            Progress.close(rs);
        }
    }

    final void loadGame(String name, boolean stats) {
        RecordStore rs = null;
        try {
            // With false, a missing store throws, and every field keeps the value it had.
            rs = RecordStore.openRecordStore(name, false);
            // A record shorter than this layout stops the read with an exception, keeping the
            // fields read before it.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
            if (stats) {
                selectedLevel = in.readInt();
                for (int i = 0; i < LEVELS; i++) {
                    levelScores[i] = in.readInt();
                    levelPenalties[i] = in.readInt();
                    levelBubbles[i] = in.readInt();
                    levelTimes[i] = in.readInt();
                    levelMedals[i] = in.readInt();
                    levelFirstTry[i] = in.readInt();
                    levelStars[i] = in.readInt();
                    attempts[i] = in.readInt();
                }
                for (int i = 0; i < trophies.length; i++) {
                    trophies[i] = in.readInt();
                }
                shotsFired = in.readInt();
                storyTime = in.readLong();
                fishesFreed = in.readInt();
                arcadeShots = in.readInt();
                totalTime = in.readLong();
                arcadeRuns = in.readInt();
                bestRun = in.readInt();
            } else {
                arcadeVariant = in.readInt();
                rowShift = in.readInt();
                for (int i = 0; i < cells.length; i++) {
                    cells[i] = in.readInt();
                }
                player.score = in.readInt();
                poppedBubbles = in.readInt();
                playTime = in.readInt();
                fired = in.readInt();
                current = in.readInt();
                next = in.readInt();
            }
        } catch (Exception e) {
            // nothing saved yet
        } finally {
            Progress.close(rs);
        }
    }

    // ---------------------------------------------------------------- the map

    /** Puts the map's cursor on the last level chosen. */
    final void initLevel() {
        // The cursor lands on the saved selectedLevel, clamped into 0..49.
        setCursor(selectedLevel);
    }

    private int cursorLevel() {
        // Example: world 3, page 1, index 2 is level 37.
        return world * 10 + menuPage * 5 + menuIndex;
    }

    private void setCursor(int level) {
        // Clamps to 0..49 and splits the level: 37 gives world 3, page 7 / 5 = 1, index 2,
        // storyRow 3 and currentLevel 7.
        int oldWorld = world;
        if (level < 0) {
            level = 0;
        }
        if (level > LEVELS - 1) {
            level = LEVELS - 1;
        }
        world = level / 10;
        menuPage = level % 10 / 5;
        menuIndex = level % 5;
        storyRow = world;
        currentLevel = level % 10;
        // World images are reloaded only when the world changes while screen 11 is showing.
        if (world != oldWorld && BubbleCanvas.screenId == 11) {
            GameAssets.levelImage = ResourceLoader.loadImage("/l" + world + ".png");
            GameAssets.levelImageX = Common.screenWidth - GameAssets.levelImage.getWidth() >> 1;
            GameAssets.levelImageY = Common.screenHeight - GameAssets.levelImage.getHeight() - 10;
            GameAssets.loadPageImages(world);
        }
    }

    /** Moves the cursor one level back or on, across the pages and worlds. */
    final void stepLevel(boolean back) {
        // Crosses page and world edges: from 9 (world 0, page 1, index 4) it moves on to 10 (world
        // 1, page 0, index 0). At 0 or 49 the clamp keeps it in place.
        setCursor(cursorLevel() + (back ? -1 : 1));
    }

    /** Moves the cursor to the next (up) or the previous world. */
    final void stepWorld(boolean up) {
        // The clamp applies at the ends: from 45 up goes to 49, not to a sixth world.
        setCursor(cursorLevel() + (up ? 10 : -10));
    }

    final void selectLevelIndex() {
        // Also counts the attempt used later for the first-try bonus, and saves the choice as
        // selectedLevel.
        levelId = cursorLevel();
        levelState.levelIndex = levelId;
        selectedLevel = levelId;
        attempts[levelId]++;
    }

    /** The text under the map: the level, its goal and, once won, its score. */
    final void drawLevelText(int level) {
        StringBuffer text = new StringBuffer();
        // Level numbers show 1-based; the score shown is net of the miss penalties.
        text.append(level + 1).append('\n');
        if (!isLevelUnlocked(level)) {
            text.append(MainMidlet.strings.getString2("AC_LOCKED"));
        } else {
            int type = objectiveType(level);
            text.append(MainMidlet.strings.getString2(type == 0 ? "LBUBBLES" : type == 2 ? "LFISHES" : "LTIME"));
            if (levelMedals[level] >= 0) {
                text.append('\n').append(MainMidlet.strings.getString2("LSCORE")).append(' ')
                        .append(levelScores[level] - levelPenalties[level]);
            }
        }
        TextBlock.show(text.toString(), Common.screenWidth - 40, Common.screenHeight / 3, 1);
    }

    /** Glides the figure over the map to the chosen level. */
    final void moveFigure() {
        // Covers a third of the gap each call, and the whole gap once a third rounds to zero, so
        // it always arrives. Example: from 40 to 100 it moves to 60, 73, 82, 88, 92, 94, 96, 97,
        // 98, then 100.
        int target = markerX(menuIndex) + GameAssets.muslaWidth / 2;
        int step = (target - mapFigureX) / 3;
        if (step == 0) {
            step = target - mapFigureX;
        }
        mapFigureX += step;
    }

    private int markerX(int i) {
        // Spreads five markers evenly from x 16 to screenWidth - 16 - muslaWidth. Example: width
        // 240 and a marker width of 32 give 16, 60, 104, 148 and 192.
        return 16 + i * (Common.screenWidth - 32 - GameAssets.muslaWidth) / 4;
    }

    private int markerY() {
        return Common.screenHeight / 8 + 8;
    }

    private void paintMap(Graphics g) {
        BubbleCanvas canvas = MainMidlet.gameCanvas;
        BitmapFont font = BubbleCanvas.fontMetrics;
        // Draws the five markers of the cursor's page, each with its 1-based number centred and
        // one star per earned star. Then come the figure, the page arrows, the text frame and the
        // right soft-key icon.
        g.setClip(0, 0, Common.screenWidth, Common.screenHeight);
        g.setColor(WORLD_COLORS[world]);
        g.fillRect(0, 0, Common.screenWidth, Common.screenHeight);
        drawImage(g, GameAssets.pageImage, GameAssets.pageImageX, GameAssets.pageImageY);
        drawImage(g, GameAssets.secondPageImage, GameAssets.secondPageX, GameAssets.secondPageY);
        drawImage(g, GameAssets.thirdPageImage, GameAssets.thirdPageX, GameAssets.thirdPageY);
        drawImage(g, GameAssets.levelImage, GameAssets.levelImageX, GameAssets.levelImageY);
        canvas.drawFish(g, true);
        // Level range of the world, e.g. "11 - 20" for world 1.
        font.drawText(g, 4, 4, (world * 10 + 1) + " - " + (world * 10 + 10));
        for (int i = 0; i < 5; i++) {
            int level = world * 10 + menuPage * 5 + i;
            boolean open = isLevelUnlocked(level);
            int x = markerX(i);
            int y = markerY();
            if (i == menuIndex) {
                g.drawImage(open ? GameAssets.muslaOpenSelImage : GameAssets.muslaLockedSelImage, x, y, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawImage(open ? GameAssets.muslaOpenImage : GameAssets.muslaLockedImage, x, y, Graphics.TOP | Graphics.LEFT);
            }
            String number = String.valueOf(level + 1);
            font.drawText(g, x + (GameAssets.muslaWidth - font.measureWidth(number)) / 2,
                    y + (GameAssets.muslaWidth - font.glyphHeight) / 2, number);
            // Stars overlap, each placed two thirds of a star width after the one before.
            for (int s = 0; s < levelStars[level]; s++) {
                GameAssets.starsSprite.setFrame(0);
                GameAssets.starsSprite.setPosition(x + s * GameAssets.starsWidth * 2 / 3, y + GameAssets.muslaWidth);
                GameAssets.starsSprite.paint(g);
            }
        }
        g.drawImage(GameAssets.starImage, mapFigureX - GameAssets.starImage.getWidth() / 2,
                markerY() - GameAssets.starImage.getHeight(), Graphics.TOP | Graphics.LEFT);
        // The left arrow shows from level 5 on and the right arrow up to level 44, that is, while
        // another page lies that way.
        if (cursorLevel() > 4) {
            GameAssets.arrowSprite.setFrame(0);
            GameAssets.arrowSprite.setPosition(2, markerY() + (GameAssets.muslaWidth - GameAssets.arrowHeight) / 2);
            GameAssets.arrowSprite.paint(g);
        }
        if (cursorLevel() < LEVELS - 5) {
            GameAssets.arrowSprite.setFrame(1);
            GameAssets.arrowSprite.setPosition(Common.screenWidth - GameAssets.arrowWidth - 2, markerY() + (GameAssets.muslaWidth - GameAssets.arrowHeight) / 2);
            GameAssets.arrowSprite.paint(g);
        }
        // The frame is sized from the lines last given to TextBlock and sits 4 pixels above the
        // world image.
        int textHeight = TextBlock.lineCount() * TextBlock.lineHeight() + 16;
        int textY = GameAssets.levelImageY - textHeight - 4;
        BubbleCanvas.drawFrame9(g, 10, textY, Common.screenWidth - 20, textHeight);
        g.setClip(0, 0, Common.screenWidth, Common.screenHeight);
        TextBlock.drawLines(g, textY + 8);
        canvas.drawRightIcon(g, 2);
        canvas.advanceTransition();
    }

    private static void drawImage(Graphics g, Image image, int x, int y) {
        // Images not loaded are skipped.
        if (image != null) {
            g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    // ---------------------------------------------------------------- starting a level

    final void resetLevel() {
        // Rows are 7/8 of a pearl apart, so offset rows nest. Example: a pearl of 24 on a 240x320
        // screen gives rowHeight 21, boardX 24, launchY 284 and maxRows (284 - 24 - 16) / 21 = 11.
        pearlSize = GameAssets.pearlWidth;
        rowHeight = pearlSize * 7 / 8;
        boardX = (Common.screenWidth - COLS * pearlSize) / 2;
        boardTop = 16;
        launchX = Common.screenWidth / 2;
        launchY = Common.screenHeight - pearlSize - 12;
        maxRows = (launchY - pearlSize - boardTop) / rowHeight;
        // The cap leaves the last two array rows below the loss line.
        if (maxRows > MAX_ROWS - 2) {
            maxRows = MAX_ROWS - 2;
        }
        for (int i = 0; i < cells.length; i++) {
            cells[i] = EMPTY;
        }
        for (int i = 0; i < FX; i++) {
            fxLife[i] = 0;
        }
        rowShift = 0;
        arcadeMode = false;
        state = PLAYING;
        endTimer = 0;
        angle = 90;
        shotMoving = false;
        shots = 0;
        fired = 0;
        goal = 0;
        done = 0;
        fishesLeft = 0;
        timeLimit = 0;
        levelTime = 0;
        rowTimer = 0;
        missPenalty = 0;
        player.score = 0;
        poppedBubbles = 0;
        playTime = 0;
        firstFrame = true;
        trophyPending = false;
        MainMidlet.gameCanvas.clearFloatText();
        MainMidlet.gameCanvas.clearSprites();
        // Clears the bits above the low byte, which update() reads as a fire request, so a press
        // made before the level fires nothing.
        BubbleCanvas.keyFlags &= 0xFF;
    }

    /** The board, shots and goal of levelId: more rows and colours as the levels go on. */
    final void loadStoryLevel() {
        storyWon = false;
        levelState.levelIndex = levelId;
        // Levels below 30, or a released figure, get the default figure.
        if (levelId < 30 || starSprite == null) {
            starSprite = GameAssets.starSprite;
            starType = 0;
        }
        // Seeded by the level, so a level gets the same board each time: level 5 uses 5 * 7919 +
        // 13 = 39608.
        Random random = new Random(levelId * 7919L + 13L);
        // Colours: 3 for levels 0-11, 4 for 12-23, 5 for 24-35, and 6 from 36 on.
        colors = 3 + levelId / 12;
        if (colors > 6) {
            colors = 6;
        }
        // Rows: 3 + level / 6, so level 0 has 3 and level 49 has 11, but never more than maxRows -
        // 4, leaving room to play.
        int rows = 3 + levelId / 6;
        if (rows > maxRows - 4) {
            rows = maxRows - 4;
        }
        fillRows(0, rows, random);
        // Counted before rocks replace pearls, so the shot and goal counts include those cells.
        int count = countPearls();
        if (levelId >= 30) {
            // From level 30, level % 3 + 1 rocks replace pearls below the top row: level 31 gets
            // 2.
            for (int i = levelId % 3; i >= 0; i--) {
                cells[randomCell(random, 1)] = ROCK;
            }
        }
        if (levelId >= 40) {
            // From level 40, level % 3 + 2 picks are frozen, e.g. 4 for level 41; a cell can be
            // picked twice, leaving fewer frozen pearls.
            for (int i = 1 + levelId % 3; i >= 0; i--) {
                int c = randomCell(random, 0);
                cells[c] |= FROZEN;
            }
        }
        int type = objectiveType(levelId);
        // Example for a pop level with 24 pearls: 18 shots and a goal of 16.
        shotsTotal = count / 2 + 6;
        if (type == 0) {
            goal = count * 2 / 3;
        } else if (type == 2) {
            // Fishes number 2 + level % 4, alternate blue and red, each sit on their own pearl,
            // and never sit on a rock.
            goal = 2 + levelId % 4;
            for (int i = 0; i < goal; i++) {
                int c;
                do {
                    c = randomCell(random, 0);
                } while ((cells[c] & (FISH_BLUE | FISH_RED)) != 0);
                cells[c] |= (i % 2 == 0) ? FISH_BLUE : FISH_RED;
            }
            fishesLeft = goal;
        } else {
            // Timed levels get more shots: the pearl count plus 10.
            shotsTotal = count + 10;
            timeLimit = timeLimitOf(levelId);
        }
        shots = shotsTotal;
        levelState.bubbles = shots;
        levelLimits[0] = type == 2 ? 1 : 0;
        levelLimits[1] = type == 1 ? 1 : 0;
        levelLimits[2] = 1;
        // Drawn after the board is built, since nextColor() picks among the colours on it.
        current = nextColor();
        next = nextColor();
    }

    /** Arcade variant 0 (a row every 8 shots), 1 (a row every 12 seconds) or 2 (six colours, a row every 5 shots). */
    final void loadArcadeLevel(int mode) {
        // Fills five rows from a time-seeded generator, so each game differs; the HUD shows no
        // fish, clock or shot limit.
        arcadeVariant = mode;
        colors = mode == 2 ? 6 : 5;
        fillRows(0, 5, new Random(System.currentTimeMillis()));
        levelLimits[0] = 0;
        levelLimits[1] = 0;
        levelLimits[2] = 0;
        levelState.bubbles = 0;
        current = nextColor();
        next = nextColor();
    }

    final void onStoryRestart() {
        // Counts a replay as another attempt, which rules out the first-try bonus.
        attempts[levelId]++;
    }

    /** A new arcade game: the saved one is gone. */
    final void onArcadeRestart() {
        deleteSavedGame("ARCADE");
    }

    /** Unlocks the level after the one just won and makes it the next to play; ends the story after the last. */
    final void updateUnlocks() {
        // Does nothing unless finish() recorded a win.
        if (wonLevel < 0) {
            return;
        }
        if (wonLevel == LEVELS - 1) {
            storyWon = true;
            award(10);
            // Trophy 11 is given only when all 50 levels hold medal 0.
            if (countStars(0) == LEVELS) {
                award(11);
            }
        } else {
            levelId = wonLevel + 1;
            levelState.levelIndex = levelId;
            selectedLevel = levelId;
            // The next level's first attempt is counted here.
            attempts[levelId]++;
            setCursor(levelId);
        }
        // Reset so a repeated call does nothing.
        wonLevel = -1;
        saveGame("STATS", true);
    }

    /** Drops the images the level holds. */
    final void release() {
        // paint() then uses GameAssets.starSprite.
        starSprite = null;
        starType = 0;
    }

    // ---------------------------------------------------------------- the board

    private boolean shifted(int row) {
        // Whether a row sits half a pearl to the right. Because it depends on rowShift, each old
        // row keeps its layout at its new index after addRow(). Example: row 0, unshifted at
        // rowShift 0, becomes row 1 at rowShift 1, and (1 + 1) & 1 = 0.
        return ((row + rowShift) & 1) == 1;
    }

    private int rowLength(int row) {
        // Shifted rows hold 7 pearls, since the eighth would stick out past the board.
        return shifted(row) ? COLS - 1 : COLS;
    }

    private int cellX(int row, int col) {
        return boardX + col * pearlSize + (shifted(row) ? pearlSize / 2 : 0);
    }

    private int cellY(int row) {
        return boardTop + row * rowHeight;
    }

    private void fillRows(int from, int to, Random random) {
        for (int r = from; r < to; r++) {
            for (int c = 0; c < COLS; c++) {
                // Half the time a pearl copies its left neighbour's colour, without its flags, to
                // make clusters; the unused eighth slot of a shifted row is set EMPTY.
                int color = random.nextInt(colors);
                if (c > 0 && random.nextInt(2) == 0 && cells[r * COLS + c - 1] >= 0) {
                    color = cells[r * COLS + c - 1] & 0xFF;
                }
                cells[r * COLS + c] = c < rowLength(r) ? color : EMPTY;
            }
        }
    }

    private int randomCell(Random random, int firstRow) {
        // Picks from row firstRow to the last row, retrying until it hits a pearl that is not a
        // rock; there must be one, or the loop never ends.
        int c;
        do {
            c = firstRow * COLS + random.nextInt(cells.length - firstRow * COLS);
        } while (cells[c] < 0 || (cells[c] & 0xFF) == ROCK);
        return c;
    }

    private int countPearls() {
        int count = 0;
        for (int i = 0; i < cells.length; i++) {
            if (cells[i] >= 0) {
                count++;
            }
        }
        return count;
    }

    /** A colour that is still on the board, so every pearl can be matched. */
    private int nextColor() {
        // From level 35 in the story, a CLEAR pearl is drawn when fired % 8 == 7. Since shoot()
        // calls this before counting the shot, the pearl drawn during the 8th, 16th and later such
        // shots is CLEAR.
        if (!arcadeMode && levelId >= 35 && fired % 8 == 7) {
            return CLEAR;
        }
        int[] present = new int[6];
        int kinds = 0;
        // Collects the colours 0 to 5 present on the board, counting frozen and fish pearls but
        // not rocks.
        for (int i = 0; i < cells.length; i++) {
            int color = cells[i] & 0xFF;
            if (cells[i] >= 0 && color < CLEAR && present[color] == 0) {
                present[color] = 1;
                kinds++;
            }
        }
        // When the board is empty, any of the level's colours may come.
        if (kinds == 0) {
            return ResourceLoader.randomInt(colors);
        }
        // Uniform among the present colours: with colours 1 and 4 present, a pick of 1 returns 4.
        int pick = ResourceLoader.randomInt(kinds);
        for (int color = 0; color < 6; color++) {
            if (present[color] == 1 && pick-- == 0) {
                return color;
            }
        }
        return 0;
    }

    /** The neighbour cells of a cell, -1 where there is none. */
    private void neighbours(int cell, int[] out) {
        int row = cell / COLS;
        int col = cell % COLS;
        // Order: left, right, the two above, the two below. A shifted row touches columns col and
        // col+1 of the rows beside it, and an unshifted row touches col-1 and col. Example with
        // rowShift 0: cell 11 (row 1, col 3) has 3 and 4 above and 19 and 20 below.
        int left = shifted(row) ? col : col - 1;
        out[0] = col > 0 ? cell - 1 : -1;
        out[1] = col < rowLength(row) - 1 ? cell + 1 : -1;
        for (int k = 0; k < 2; k++) {
            int c = left + k;
            int up = row - 1;
            int down = row + 1;
            out[2 + k] = up >= 0 && c >= 0 && c < rowLength(up) ? up * COLS + c : -1;
            out[4 + k] = down < MAX_ROWS && c >= 0 && c < rowLength(down) ? down * COLS + c : -1;
        }
    }

    /** Marks the cells reached from start through cells that pass the test; returns how many. */
    private int flood(int start, int color) {
        // A start below 0 seeds every pearl of the top row instead. A colour below 0 accepts any
        // pearl; otherwise only unfrozen pearls of that colour pass. The start cell is taken
        // without the test.
        for (int i = 0; i < mark.length; i++) {
            mark[i] = 0;
        }
        int[] around = new int[6];
        int head = 0;
        int tail = 0;
        if (start >= 0) {
            queue[tail++] = start;
            mark[start] = 1;
        } else {
            for (int c = 0; c < COLS; c++) {
                if (cells[c] >= 0) {
                    queue[tail++] = c;
                    mark[c] = 1;
                }
            }
        }
        // Breadth-first: queue[0..tail) ends up holding every reached cell and mark flags them.
        // settle() and dropLoose() read these right after, so no other flood() may run in between.
        while (head < tail) {
            neighbours(queue[head++], around);
            for (int k = 0; k < 6; k++) {
                int n = around[k];
                if (n >= 0 && mark[n] == 0 && cells[n] >= 0
                        && (color < 0 || ((cells[n] & 0xFF) == color && (cells[n] & FROZEN) == 0))) {
                    mark[n] = 1;
                    queue[tail++] = n;
                }
            }
        }
        return tail;
    }

    // ---------------------------------------------------------------- play

    /** One frame of play: aims, moves the pearl, counts the time and checks the goal. */
    final void update() {
        long now = System.currentTimeMillis();
        // The first frame only sets the clock, so its delta is 0 and any earlier fire press is
        // dropped.
        if (firstFrame) {
            lastTime = now;
            firstFrame = false;
            BubbleCanvas.keyFlags &= 0xFF;
        }
        int delta = (int) (now - lastTime);
        lastTime = now;
        figureFrame++;
        moveEffects();
        // Effects keep moving after the end; the screen changes on the 26th frame after finish(),
        // or later while a trophy is pending.
        if (state != PLAYING) {
            if (++endTimer > 25 && !trophyPending) {
                endLevel();
            }
            return;
        }
        // Arcade time and story time count separately; story time also goes into the saved total.
        if (arcadeMode) {
            playTime += delta;
        } else {
            levelTime += delta;
            storyTime += delta;
        }
        int keys = BubbleCanvas.keyFlags;
        // Bit 0x04 raises the angle and 0x20 lowers it, by 3 a frame.
        if ((keys & 0x04) != 0 && angle < 170) {
            angle += 3;
        }
        if ((keys & 0x20) != 0 && angle > 10) {
            angle -= 3;
        }
        // Any bit above the low byte is a fire request; it is cleared even while a shot flies, so
        // presses during flight are lost.
        if (keys >= 256) {
            BubbleCanvas.keyFlags &= 0xFF;
            if (!shotMoving) {
                shoot();
            }
        }
        if (shotMoving) {
            // Up to four advance() steps run per frame; settle() clears shotMoving, which stops
            // the loop.
            for (int step = 0; step < 4 && shotMoving; step++) {
                if (advance()) {
                    settle();
                }
            }
        }
        if (arcadeMode) {
            if (playTime >= 300000) {
                award(9);
            }
            // rowTimer only counts in variant 1, since the addition sits inside the
            // short-circuited test.
            if (arcadeVariant == 1 && (rowTimer += delta) >= 12000) {
                rowTimer = 0;
                addRow();
            }
        } else if (timeLimit > 0 && levelTime >= timeLimit && !shotMoving) {
            finish(false);
        }
    }

    private void shoot() {
        shotMoving = true;
        shotColor = current;
        current = next;
        next = nextColor();
        // The speed is three times ResourceLoader's cosine and sine values, with y negated because
        // screen y grows downwards.
        shotX = launchX << 8;
        shotY = launchY << 8;
        shotVX = ResourceLoader.cos(angle) * 3;
        shotVY = -ResourceLoader.sin(angle) * 3;
        // fired counts every shot of this level or game and drives arcade rows and CLEAR pearls.
        fired++;
        if (arcadeMode) {
            arcadeShots++;
        } else {
            shotsFired++;
            shots--;
            levelState.bubbles = shots;
        }
    }

    /** Moves the flying pearl 3 pixels; bounces off the side walls; true when it touches the top or a pearl. */
    private boolean advance() {
        shotX += shotVX;
        shotY += shotVY;
        // Walls are the board sides less half a pearl, measured at the pearl's centre; a wall hit
        // clamps x and reverses vx.
        int half = pearlSize / 2;
        if (shotX < (boardX + half) << 8) {
            shotX = (boardX + half) << 8;
            shotVX = -shotVX;
        }
        if (shotX > (boardX + COLS * pearlSize - half) << 8) {
            shotX = (boardX + COLS * pearlSize - half) << 8;
            shotVX = -shotVX;
        }
        // Reaching the top row's centre line counts as contact even where no pearl hangs.
        if (shotY <= (boardTop + half) << 8) {
            return true;
        }
        int x = shotX >> 8;
        int y = shotY >> 8;
        // Contact is when centres are closer than 13/16 of a pearl: for a pearl of 24 that is 19,
        // tested as a squared distance below 361.
        int touch = pearlSize * 13 / 16;
        for (int i = 0; i < cells.length; i++) {
            if (cells[i] >= 0) {
                int dx = cellX(i / COLS, i % COLS) + half - x;
                int dy = cellY(i / COLS) + half - y;
                if (dx * dx + dy * dy < touch * touch) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Sticks the pearl into the nearest free cell, then pops, drops and checks the goal. */
    private void settle() {
        shotMoving = false;
        int x = (shotX >> 8) - pearlSize / 2;
        int y = (shotY >> 8) - pearlSize / 2;
        int best = -1;
        int bestDistance = Integer.MAX_VALUE;
        // Nearest row, rounded: with boardTop 16 and rowHeight 21, y 46 gives (30 + 10) / 21 = 1.
        // That row and the rows beside it are searched for the closest empty cell.
        int row = (y - boardTop + rowHeight / 2) / rowHeight;
        for (int r = row - 1; r <= row + 1; r++) {
            // The r >= 0 check in the loop test skips rows above the board.
            for (int c = 0; r >= 0 && r < MAX_ROWS && c < rowLength(r); c++) {
                int dx = cellX(r, c) - x;
                int dy = cellY(r) - y;
                int distance = dx * dx + dy * dy;
                if (cells[r * COLS + c] < 0 && distance < bestDistance) {
                    best = r * COLS + c;
                    bestDistance = distance;
                }
            }
        }
        // With no free cell nearby, the shot is lost with no score, penalty or goal check.
        if (best < 0) {
            return;
        }
        int popped = 0;
        // A CLEAR shot takes the colour of its first coloured neighbour, in neighbours() order,
        // and pops every unfrozen pearl of that colour on the board. The CLEAR pearl itself is not
        // placed, and with no coloured neighbour nothing pops.
        if (shotColor == CLEAR) {
            int[] around = new int[6];
            neighbours(best, around);
            int color = -1;
            for (int k = 0; k < 6 && color < 0; k++) {
                if (around[k] >= 0 && cells[around[k]] >= 0 && (cells[around[k]] & 0xFF) < CLEAR) {
                    color = cells[around[k]] & 0xFF;
                }
            }
            addEffect(cellX(best / COLS, best % COLS), cellY(best / COLS), 0, 0);
            for (int i = 0; color >= 0 && i < cells.length; i++) {
                if (cells[i] >= 0 && (cells[i] & 0xFF) == color && (cells[i] & FROZEN) == 0) {
                    pop(i, 0);
                    popped++;
                }
            }
        } else {
            cells[best] = shotColor;
            int group = flood(best, shotColor);
            // Groups of three or more, counting the new pearl, pop. Each member first thaws its
            // neighbours, so frozen pearls beside the group can be matched by later shots.
            if (group >= 3) {
                for (int i = 0; i < group; i++) {
                    thaw(queue[i]);
                }
                for (int i = 0; i < group; i++) {
                    pop(queue[i], 0);
                }
                popped = group;
            }
        }
        // Scores 10 per popped and 20 per dropped pearl, e.g. 70 for a group of 3 that drops 2.
        // Each freed fish adds 50 more inside pop(), outside the floating value.
        int dropped = dropLoose();
        int points = popped * 10 + dropped * 20;
        if (points > 0) {
            player.score += points;
            MainMidlet.gameCanvas.addFloatValue(cellX(best / COLS, best % COLS), cellY(best / COLS), points);
        } else if (!arcadeMode) {
            missPenalty += 5;
        }
        // Trophy 0 for 10 popped by one shot, 1 for 10 dropped, 4 for an emptied board.
        if (popped >= 10) {
            award(0);
        }
        if (dropped >= 10) {
            award(1);
            MainMidlet.gameCanvas.addSprite(0, 0, GameAssets.slbSprite);
        }
        boolean empty = countPearls() == 0;
        if (empty) {
            award(4);
        }
        if (arcadeMode) {
            poppedBubbles += popped + dropped;
            if (player.score >= 2000) {
                award(8);
            }
            // An emptied arcade board is refilled with five rows.
            if (empty) {
                fillRows(0, 5, new Random(System.currentTimeMillis()));
            }
            // Variant 0 adds a row on shots 8, 16 and so on, and variant 2 on every fifth; variant
            // 1 adds rows by time in update().
            if (arcadeVariant != 1 && fired % (arcadeVariant == 0 ? 8 : 5) == 0) {
                addRow();
            }
            if (reachesLauncher()) {
                finish(false);
            }
            return;
        }
        done += popped + dropped;
        int type = objectiveType(levelId);
        // The win test comes first, so a last shot that meets the goal wins. Pop levels win at the
        // goal or on an empty board, fish levels when no fish remains, and timed levels only on an
        // empty board.
        if ((type == 0 && (done >= goal || empty)) || (type == 2 && fishesLeft == 0) || (type == 1 && empty)) {
            finish(true);
        } else if (shots <= 0 || reachesLauncher()) {
            finish(false);
        }
    }

    private void thaw(int cell) {
        // Clears the frozen flag of each occupied neighbour, keeping its colour and fish.
        int[] around = new int[6];
        neighbours(cell, around);
        for (int k = 0; k < 6; k++) {
            if (around[k] >= 0 && cells[around[k]] >= 0) {
                cells[around[k]] &= ~FROZEN;
            }
        }
    }

    /** Takes a pearl off the board (kind 0 pops it, 1 lets it fall) and frees its fish. */
    private void pop(int cell, int kind) {
        // Reads the fish flags before the cell is emptied; a falling effect carries the pearl's
        // colour, while a burst does not need it.
        int x = cellX(cell / COLS, cell % COLS);
        int y = cellY(cell / COLS);
        int fish = cells[cell] & (FISH_BLUE | FISH_RED);
        addEffect(x, y, kind, kind == 0 ? 0 : cells[cell] & 0xFF);
        if (fish != 0) {
            // Each fish freed adds 50 points and lowers fishesLeft; trophy 3 comes at 20 fishes
            // freed, counted only in the story.
            addEffect(x, y, fish == FISH_BLUE ? 2 : 3, 0);
            fishesLeft--;
            fishesFreed++;
            player.score += 50;
            if (!arcadeMode && fishesFreed >= 20) {
                award(3);
            }
        }
        cells[cell] = EMPTY;
    }

    /** Lets every pearl fall that no path of pearls holds to the top row. */
    private int dropLoose() {
        // Floods from every top-row pearl through any pearl; unmarked rocks and frozen pearls fall
        // like the rest.
        flood(-1, -1);
        int dropped = 0;
        for (int i = 0; i < cells.length; i++) {
            if (cells[i] >= 0 && mark[i] == 0) {
                pop(i, 1);
                dropped++;
            }
        }
        return dropped;
    }

    private boolean reachesLauncher() {
        // Looks for any pearl at row maxRows or below; with maxRows 11, that is cell 88 on.
        for (int i = maxRows * COLS; i < cells.length; i++) {
            if (cells[i] >= 0) {
                return true;
            }
        }
        return false;
    }

    /** Pushes the board down by one row and fills a new top row. */
    private void addRow() {
        // Copies from the bottom up, so no cell is overwritten before it is moved; the last row's
        // contents are lost.
        for (int i = cells.length - 1; i >= COLS; i--) {
            cells[i] = cells[i - COLS];
        }
        // The toggle keeps the moved rows' offsets, and the new row 0 takes the offset opposite
        // the old row 0.
        rowShift ^= 1;
        fillRows(0, 1, new Random(System.currentTimeMillis()));
        if (reachesLauncher()) {
            finish(false);
        }
    }

    /** Down key: swaps the pearl on the launcher with the one the figure holds. */
    final void swapPearls() {
        // Only while playing with no shot in flight, so a flying pearl's colour is never affected.
        if (state == PLAYING && !shotMoving) {
            int swap = current;
            current = next;
            next = swap;
        }
    }

    private void finish(boolean won) {
        // Only the first call of a level counts; later calls return at once.
        if (state != PLAYING) {
            return;
        }
        state = arcadeMode ? OVER : won ? WON : LOST;
        endTimer = 0;
        if (arcadeMode) {
            arcadeRuns++;
            totalTime += playTime;
            if (player.score > bestRun) {
                bestRun = player.score;
            }
            // Only variant 0's saved game is deleted when the game is over.
            if (arcadeVariant == 0) {
                deleteSavedGame("ARCADE");
            }
        } else if (won) {
            int left;
            // Share left, in percent, of the time or the shots: medal 0 at 35 or more, 1 at 15 or
            // more, else 2. Example: 7 of 18 shots left gives 38, medal 0 and 3 stars.
            if (timeLimit > 0) {
                left = (timeLimit - levelTime) * 100 / timeLimit;
            } else {
                left = shots * 100 / shotsTotal;
            }
            int medal = left >= 35 ? 0 : left >= 15 ? 1 : 2;
            // Score, time and counts are overwritten by each win, while the medal and stars change
            // only for a better, that is lower, medal.
            levelScores[levelId] = player.score;
            levelPenalties[levelId] = missPenalty;
            levelBubbles[levelId] = objectiveType(levelId) == 2 ? goal : done;
            levelTimes[levelId] = levelTime;
            if (levelMedals[levelId] < 0 || medal < levelMedals[levelId]) {
                levelMedals[levelId] = medal;
                levelStars[levelId] = 3 - medal;
            }
            if (attempts[levelId] <= 1) {
                levelFirstTry[levelId] = 1;
            }
            wonLevel = levelId;
            MainMidlet.gameCanvas.addSprite(0, 0, GameAssets.slpSprite);
            if (medal == 0) {
                award(2);
            }
            if (timeLimit > 0 && levelTime * 2 <= timeLimit) {
                award(5);
            }
            // Trophies 6 and 7 come at 10 and 25 levels won.
            if (LEVELS - countStars(-1) >= 10) {
                award(6);
            }
            if (LEVELS - countStars(-1) >= 25) {
                award(7);
            }
        }
        // Saved on every end, won or lost, so story time and arcade totals persist.
        saveGame("STATS", true);
    }

    private void endLevel() {
        BubbleCanvas canvas = MainMidlet.gameCanvas;
        // Screen 21 after a win, 22 after a loss, 19 when an arcade game is over.
        if (state == WON) {
            canvas.changeScreen(21, false);
        } else if (state == LOST) {
            canvas.changeScreen(22, false);
        } else {
            canvas.changeScreen(19, false);
        }
    }

    /** Earns an achievement: it flashes during play and then opens its screen. */
    private void award(int trophy) {
        // Each trophy is earned once, marked 1 in the story or 2 in the arcade, and saved right
        // away.
        if (trophies[trophy] != 0) {
            return;
        }
        trophies[trophy] = arcadeMode ? 2 : 1;
        BubbleCanvas canvas = MainMidlet.gameCanvas;
        canvas.iconFrame = trophy;
        canvas.titleText = MainMidlet.strings.getString2("ACHIEVEMENTS");
        // Trophies 10 and 11, given at the story's end, neither flash nor hold back the end of the
        // level.
        if (trophy < 10) {
            canvas.flashTimer = 1500;
            trophyPending = true;
        }
        saveGame("STATS", true);
    }

    // ---------------------------------------------------------------- effects and drawing

    /** kind 0 burst, 1 falling pearl of the colour, 2 and 3 a freed blue or red fish. */
    private void addEffect(int x, int y, int kind, int color) {
        // Takes the first free slot; when all 48 are busy, the effect is not shown.
        for (int i = 0; i < FX; i++) {
            if (fxLife[i] <= 0) {
                fxX[i] = x;
                fxY[i] = y;
                fxKind[i] = kind | (color << 4);
                // Falling pearls start at 1 pixel a frame downwards and gain 1 each frame, while
                // bursts and fishes rise 2 a frame. Bursts last 6 frames, the others 30.
                fxSpeed[i] = kind == 1 ? 1 : -2;
                fxLife[i] = kind == 0 ? 6 : 30;
                return;
            }
        }
    }

    private void moveEffects() {
        // Runs once per update(), even after the level ends, so effects finish.
        for (int i = 0; i < FX; i++) {
            if (fxLife[i] > 0) {
                fxLife[i]--;
                fxY[i] += fxSpeed[i];
                if ((fxKind[i] & 15) == 1) {
                    fxSpeed[i] += 1;
                }
            }
        }
    }

    final void paint(Graphics g) {
        int screen = BubbleCanvas.screenId;
        // Screens 11 to 13 show the map instead of the board.
        if (screen >= 11 && screen <= 13) {
            paintMap(g);
            return;
        }
        int width = Common.screenWidth;
        int height = Common.screenHeight;
        g.setClip(0, 0, width, height);
        g.setColor(WORLD_COLORS[arcadeMode ? arcadeVariant : levelId / 10]);
        g.fillRect(0, 0, width, height);
        drawImage(g, GameAssets.dno1Image, 0, height - GameAssets.dno1Height);
        if (fishShown) {
            MainMidlet.gameCanvas.drawFish(g, false);
        }
        g.setColor(0x0A2540);
        // The board area reaches down to a red line at the loss limit, maxRows rows plus a quarter
        // pearl.
        g.fillRect(boardX, boardTop, COLS * pearlSize, maxRows * rowHeight + pearlSize / 4);
        g.setColor(0xFF4040);
        g.drawLine(boardX, boardTop + maxRows * rowHeight + pearlSize / 4, boardX + COLS * pearlSize,
                boardTop + maxRows * rowHeight + pearlSize / 4);
        for (int i = 0; i < cells.length; i++) {
            if (cells[i] >= 0) {
                drawPearl(g, cells[i], cellX(i / COLS, i % COLS), cellY(i / COLS));
            }
        }
        if (aimGuide > 0 && !shotMoving && state == PLAYING) {
            drawGuide(g);
        }
        // Pointer frame 0 at angle 170, 4 at 90 and 8 at 10, e.g. (170 - 90) * 8 / 160 = 4; the
        // limits 171 and 9 still give 0 and 8.
        GameAssets.ptrSprite.setFrame((170 - angle) * 8 / 160);
        GameAssets.ptrSprite.setPosition(launchX - GameAssets.ptrWidth / 2, launchY - GameAssets.ptrSprite.getHeight() / 2);
        GameAssets.ptrSprite.paint(g);
        drawPearl(g, current, launchX - pearlSize / 2, launchY - pearlSize / 2);
        // The figure steps a frame every 4 counts and holds the next pearl above its head.
        Sprite figure = starSprite != null ? starSprite : GameAssets.starSprite;
        int figureX = launchX + pearlSize * 2;
        figure.setFrame(figureFrame / 4 % figure.getRawFrameCount());
        figure.setPosition(figureX, launchY - figure.getHeight() / 2);
        figure.paint(g);
        drawPearl(g, next, figureX + (figure.getWidth() - pearlSize) / 2, launchY - figure.getHeight() / 2 - pearlSize);
        if (shotMoving) {
            drawPearl(g, shotColor, (shotX >> 8) - pearlSize / 2, (shotY >> 8) - pearlSize / 2);
        }
        for (int i = 0; i < FX; i++) {
            if (fxLife[i] > 0) {
                drawEffect(g, i);
            }
        }
        drawStatus(g);
        MainMidlet.gameCanvas.drawFloatText(g);
        MainMidlet.gameCanvas.drawSprites(g);
        // The trophy blinks, drawn on 2 of every 4 frames while flashTimer runs.
        if (MainMidlet.gameCanvas.flashTimer > 0 && figureFrame % 4 < 2) {
            GameAssets.trophySprite.setFrame(MainMidlet.gameCanvas.iconFrame);
            GameAssets.trophySprite.setPosition((width - GameAssets.trophyWidth) / 2, height / 3);
            GameAssets.trophySprite.paint(g);
        }
        g.setClip(0, 0, width, height);
    }

    private void drawPearl(Graphics g, int cell, int x, int y) {
        // The colour is the sprite frame, so the pearl sprite needs a frame for CLEAR (6); rocks
        // use frame 0 of their own sprite, with the frozen and fish overlays on top.
        int color = cell & 0xFF;
        Sprite sprite = GameAssets.pearlSprite;
        if (color == ROCK) {
            sprite = GameAssets.rockSprite;
            color = 0;
        }
        sprite.setFrame(color);
        sprite.setPosition(x, y);
        sprite.paint(g);
        if ((cell & FROZEN) != 0) {
            GameAssets.frozenSprite.setFrame(figureFrame / 3 % 5);
            GameAssets.frozenSprite.setPosition(x, y);
            GameAssets.frozenSprite.paint(g);
        }
        if ((cell & (FISH_BLUE | FISH_RED)) != 0) {
            Sprite fish = (cell & FISH_BLUE) != 0 ? GameAssets.blueFishSprite : GameAssets.redFishSprite;
            fish.setFrame(figureFrame / 6 % 2);
            fish.setPosition(x + (pearlSize - GameAssets.blueFishWidth) / 2, y + (pearlSize - GameAssets.blueFishHeight) / 2);
            fish.paint(g);
        }
    }

    private void drawEffect(Graphics g, int i) {
        int kind = fxKind[i] & 15;
        if (kind == 0) {
            // The burst switches to its second frame for its last 3 frames.
            GameAssets.explosionSprite.setFrame(fxLife[i] > 3 ? 0 : 1);
            GameAssets.explosionSprite.setPosition(fxX[i] + (pearlSize - GameAssets.explosionWidth) / 2,
                    fxY[i] + (pearlSize - GameAssets.explosionHeight) / 2);
            GameAssets.explosionSprite.paint(g);
        } else if (kind == 1) {
            drawPearl(g, fxKind[i] >> 4, fxX[i], fxY[i]);
        } else {
            Sprite fish = kind == 2 ? GameAssets.blueFishSprite : GameAssets.redFishSprite;
            fish.setFrame(fxLife[i] / 3 % 2);
            fish.setPosition(fxX[i], fxY[i]);
            fish.paint(g);
        }
    }

    /** Dots along the path the pearl would fly: a few (view mode 1) or up to where it sticks (2). */
    private void drawGuide(Graphics g) {
        // Reuses the shot fields and advance() to trace the path, which is why paint() calls it
        // only while no shot flies. Mode 1 runs 20 steps, giving 5 dots; mode 2 runs up to 400,
        // stopping at the contact point.
        shotX = launchX << 8;
        shotY = launchY << 8;
        shotVX = ResourceLoader.cos(angle) * 3;
        shotVY = -ResourceLoader.sin(angle) * 3;
        int steps = aimGuide == 1 ? 20 : 400;
        g.setColor(0xFFFFFF);
        for (int i = 1; i <= steps; i++) {
            if (advance()) {
                break;
            }
            if (i % 4 == 0) {
                g.fillRect((shotX >> 8) - 1, (shotY >> 8) - 1, 2, 2);
            }
        }
    }

    /** The score on the left; the goal (pearls, fishes or time left) or the arcade time on the right. */
    private void drawStatus(Graphics g) {
        BitmapFont font = BubbleCanvas.fontMetrics;
        g.setClip(0, 0, Common.screenWidth, Common.screenHeight);
        font.drawText(g, 4, 2, String.valueOf(player.score));
        String status;
        // The arcade shows time played, timed levels the time left (not below 0), fish levels the
        // fishes left, and pop levels the pearls still needed.
        if (arcadeMode) {
            formatTime(playTime);
            status = BubbleCanvas.timeText.toString();
        } else if (timeLimit > 0) {
            formatTime(timeLimit > levelTime ? timeLimit - levelTime : 0);
            status = BubbleCanvas.timeText.toString();
        } else if (objectiveType(levelId) == 2) {
            status = String.valueOf(fishesLeft);
        } else {
            status = String.valueOf(goal > done ? goal - done : 0);
        }
        font.drawText(g, Common.screenWidth - 4 - font.measureWidth(status), 2, status);
    }
}
