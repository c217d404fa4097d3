/*
 * Holds the game's shared images and sprites in static fields and loads them in groups (menu,
 * page, init, award, game and effect sets). Each loader also stores frame sizes and screen
 * positions derived from Common.screenWidth and Common.screenHeight. The init, award, game and
 * effect loaders set BubbleCanvas.loading and call MainMidlet.gameCanvas.repaintNow between
 * batches, then clear the flag at the end. Release methods null the references and call System.gc
 * or ResourceLoader.clear. Because the fields are public and static, a value means something only
 * after its loader has run and before it is released. The parallax strip has its own fade state,
 * advanced by updateFade and drawn by paintParalax.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

final class GameAssets {

    public static Sprite langSprite = null;
    public static int langWidth;
    public static int langHeight;
    public static Sprite btnYellowSprite = null;
    public static Sprite btnRedSprite = null;
    public static Sprite btnPurpleSprite = null;
    public static Sprite btnGreenSprite = null;
    public static Sprite btnBlueSprite = null;
    public static Sprite trophySprite = null;
    public static Sprite yellowArrows = null;
    public static Sprite greenArrows = null;
    public static Sprite blueArrows = null;
    public static int trophyWidth;
    public static int trophyHeight;
    public static Sprite awardSprite = null;
    public static int awardWidth;
    public static int awardHeight;
    public static Sprite inkSprite = null;
    public static Sprite electricSprite = null;
    public static Sprite pearlSprite = null;
    public static int pearlWidth;
    public static int pearlHalfWidth;
    public static Sprite rockSprite;
    public static Sprite shellSprite;
    public static Sprite ptrSprite = null;
    public static int ptrWidth;
    public static Sprite swSprite = null;
    public static Sprite ptSprite = null;
    public static Sprite frozenSprite = null;
    public static Sprite bubbleSprite = null;
    public static int bubbleWidth;
    public static int bubbleHalfWidth;
    public static int bubbleHeight;
    public static Sprite explosionSprite = null;
    public static int explosionWidth;
    public static int explosionHeight;
    public static Sprite pcsrSprite;
    public static Sprite pcssSprite;
    public static int swOffsetX;
    public static int swOffsetY;
    public static Sprite sasSprite = null;
    public static Sprite starSprite = null;
    public static int starWidth;
    public static int starHeight;
    public static Sprite hedSprite = null;
    public static int hedWidth;
    public static int hedHeight;
    public static Sprite fish2Sprite;
    public static Sprite fish1Sprite;
    public static int fish1Width;
    public static Sprite horSprite = null;
    private static int horHeight;
    public static Sprite blueFishSprite;
    public static int blueFishWidth;
    public static int blueFishHeight;
    public static Sprite redFishSprite;
    public static Sprite shrSprite;
    public static int shrWidth;
    public static int shrHeight;
    public static Sprite crabSprite;
    public static Sprite anchorSprite;
    public static int anchorWidth;
    public static int anchorHeight;
    public static Image birdImage = null;
    public static Image plantImage = null;
    public static Image sfImage;
    public static int sfCharWidth;
    public static int sfHeight;
    public static Image yellowNumsImage;
    public static Image redNumsImage;
    public static Image numImage;
    public static int numberWidth;
    public static int numberHeight;
    public static int numberDigitWidth;
    public static int yellowNumsWidth;
    public static int yellowNumsHeight;
    public static int numsOffsetY;
    /**
     * Chosen by exact screen width in loadGameImages; a width with no case keeps the previous
     * value, which starts at 0.
     */
    public static int screenMargin;
    public static Sprite slpSprite;
    public static Sprite slbSprite;
    public static Sprite slnSprite;
    public static Sprite slluSprite;
    public static Sprite ssSprite;
    public static Sprite slSprite;
    public static int slWidth;
    public static int slHeight;
    public static Image ribbonImage;
    public static Image ringImage;
    public static Image stoneImage;
    public static int stoneWidth;
    public static int stoneHeight;
    public static Sprite winSasSprite;
    public static int winSasWidth;
    public static Sprite iconsSprite;
    public static int iconsWidth;
    public static int iconsHeight;
    public static Sprite windowSprite;
    public static int windowWidth;
    public static int windowHeight;
    public static Image sImage = null;
    public static Image squareButtonGrImage = null;
    public static Image squareButtonFrImage = null;
    private static Image rotationImage;
    public static Image pageImage;
    public static int pageImageWidth;
    public static int pageImageHeight;
    public static Image secondPageImage;
    public static int secondPageImageWidth;
    public static int secondPageImageHeight;
    public static Image thirdPageImage;
    public static int secondPageFrameWidth;
    public static int secondPageFrameHeight;
    public static int pageImageX;
    public static int secondPageX;
    public static int thirdPageX;
    public static int pageImageY;
    public static int secondPageY;
    public static int thirdPageY;
    public static int sfLineHeight;
    private static Image pauseImage;
    private static Image offImage;
    public static Image muslaOpenImage;
    public static Image muslaLockedImage;
    public static Image muslaOpenSelImage;
    public static Image muslaLockedSelImage;
    public static int muslaWidth;
    /**
     * Set in loadInitSprites to three window frame heights.
     */
    public static int windowTotalHeight;
    public static int chatWidth;
    public static Sprite arrowSprite = null;
    public static int arrowWidth;
    public static int arrowHeight;
    /**
     * Horizontal offset for the menu layout: 24 by default, raised to 45 by loadMenuImages on a
     * 320-wide screen, and never lowered again.
     */
    public static int menuOffset = 24;
    public static Image bgImage;
    public static Image dno1Image;
    public static Image dno2Image;
    public static Image starImage;
    public static int bgHeight;
    public static int dno1Height;
    public static int dno2Height;
    public static Image spareImage;
    public static Image levelImage;
    private static int levelImageWidth;
    private static int levelImageHeight;
    public static int levelImageX;
    public static int levelImageY;
    public static int spareValue;
    public static int winBubbleCount;
    public static Sprite starsSprite;
    public static int starsWidth;
    private static Image parallaxImage;
    private static int parallaxWidth;
    /**
     * Frame height of the blue button sprite, set in loadInitSprites; it stays 0 until that load
     * gets that far.
     */
    public static int buttonHeight = 0;
    private static int parallaxX;
    private static int parallaxY;
    public static int textCols;
    public static int textColWidth;
    public static int textAreaHeight;
    /**
     * Fade state for the parallax strip: startFade arms it, updateFade advances fadeTimer and
     * clears fadeActive once the strip has moved far enough.
     */
    private static boolean fadeActive = false;
    private static int fadeTimer = 0;

    /**
     * Loads the menu graphics and derives their sizes and the centred level-image position;
     * loadAwardSprites also calls it. It reads sizes from numImage, muslaOpenImage, dno1Image,
     * levelImage and the sprites right after loading them, so each of those loads must succeed.
     */
    public static void loadMenuImages() {
        // Only the 320-wide layout changes menuOffset; other widths keep whatever value it already
        // holds.
        if (Common.screenWidth == 320) {
            menuOffset = 45;
        }
        numImage = ResourceLoader.loadImage("/gui/num.png");
        muslaOpenImage = ResourceLoader.loadImage("/gui/MuslaOpn.png");
        muslaLockedImage = ResourceLoader.loadImage("/gui/MuslaLck.png");
        muslaOpenSelImage = ResourceLoader.loadImage("/gui/MuslaOpnSel.png");
        muslaLockedSelImage = ResourceLoader.loadImage("/gui/MuslaLckSel.png");
        // num.png is treated as ten equal digit cells side by side, so a 120-pixel strip gives
        // 12-pixel digits.
        numberDigitWidth = numImage.getWidth() / 10;
        muslaWidth = muslaOpenImage.getWidth();
        numberWidth = numImage.getWidth();
        numberHeight = numImage.getHeight();
        // The Chat sprite is loaded only to read its frame width; the sprite itself is not kept.
        chatWidth = ResourceLoader.loadSprite("/gui/Chat.png", 3, 1).getWidth();
        starImage = ResourceLoader.loadImage("/star.png");
        bgImage = ResourceLoader.loadImage("/bg.png");
        dno1Image = ResourceLoader.loadImage("/dno1.png");
        dno2Image = ResourceLoader.loadImage("/dno2.png");
        // When bg.png yields no image, the background height falls back to the screen height minus
        // dno1's height; a 320-high screen with a 60-high dno1 gives 260.
        bgHeight = bgImage != null ? bgImage.getHeight() : Common.screenHeight - dno1Image.getHeight();
        dno2Height = dno2Image.getHeight();
        dno1Height = dno1Image.getHeight();
        levelImageWidth = (levelImage = ResourceLoader.loadImage("/l0.png")).getWidth();
        levelImageHeight = levelImage.getHeight();
        starsWidth = (starsSprite = ResourceLoader.loadSprite("/gui/stars.png", 2, 1)).getWidth();
        muslaOpenSelImage.getWidth();
        // Subtraction binds tighter than the shift, so this centres the image: a 240-wide screen
        // and a 100-wide image give 140 >> 1 = 70.
        levelImageX = Common.screenWidth - levelImageWidth >> 1;
        // The level image sits 10 pixels above the bottom edge.
        levelImageY = Common.screenHeight - levelImageHeight - 10;
        arrowWidth = (arrowSprite = ResourceLoader.loadSprite("/gui/arrow.png", 2, 1)).getWidth();
        arrowHeight = arrowSprite.getHeight();
        collectGarbageAgain();
    }

    /**
     * Drops only the menu-only references before System.gc; numImage, the background and dno
     * images, levelImage and arrowSprite stay loaded.
     */
    public static void releaseMenuImages() {
        muslaOpenImage = null;
        muslaLockedImage = null;
        muslaOpenSelImage = null;
        muslaLockedSelImage = null;
        starImage = null;
        starsSprite = null;
        System.gc();
    }

    /**
     * Loads up to three images for the given page index and places them using their sizes. Pages 0
     * to 2 set every coordinate and run System.gc. Pages 3 and 4 only load images and keep the
     * previous page's coordinates. Any other index only prints the console line.
     */
    public static void loadPageImages(int page) {
        System.out.println("-----------------------: " + page);
        if (page == 0) {
            pageImage = ResourceLoader.loadImage("/p1.png");
            pageImageWidth = pageImage.getWidth();
            pageImageHeight = pageImage.getHeight();
            // A negative x leaves three quarters of the image off the left edge: a 100-wide image
            // starts at -75.
            pageImageX = -(3 * pageImageWidth / 4);
            secondPageX = Common.screenWidth - (2 * pageImageWidth) / 3;
            // Unary minus applies before the shift, and an arithmetic shift rounds down: a width
            // of 101 gives -101 >> 1 = -51.
            thirdPageX = -pageImageWidth >> 1;
            // Example: screen height 320 and image height 40 give 320 - 40 - 30 - 25 = 225.
            pageImageY = Common.screenHeight - pageImageHeight - (3 * pageImageHeight) / 4 - 25;
            secondPageY = Common.screenHeight - (6 * pageImageHeight) / 4;
            thirdPageY = Common.screenHeight - pageImageHeight - 25;
            // Page 0 uses a single image, so the other two references are dropped before
            // collection.
            secondPageImage = null;
            thirdPageImage = null;
            System.gc();
            return;
        }
        if (page == 1) {
            pageImage = ResourceLoader.loadImage("/p2.png");
            pageImageWidth = pageImage.getWidth();
            pageImageHeight = pageImage.getHeight();
            secondPageImage = ResourceLoader.loadImage("/p11.png");
            secondPageImageWidth = secondPageImage.getWidth();
            secondPageImageHeight = secondPageImage.getHeight();
            thirdPageImage = ResourceLoader.loadImage("/p3.png");
            // Here the frame size equals the full size of p11.png, as it does for p6.png on page
            // 4.
            secondPageFrameWidth = secondPageImage.getWidth();
            secondPageFrameHeight = secondPageImage.getHeight();
            pageImageX = Common.screenWidth >> 1;
            secondPageX = Common.screenWidth >> 1;
            // Example: a width of 90 gives x = -30, a third of the image off the left edge.
            thirdPageX = -pageImageWidth / 3;
            pageImageY = Common.screenHeight - (9 * pageImageHeight) / 5;
            secondPageY = Common.screenHeight - (9 * secondPageImageHeight) / 4;
            thirdPageY = Common.screenHeight - (6 * pageImageHeight) / 4;
            System.gc();
            return;
        }
        if (page == 2) {
            pageImage = ResourceLoader.loadImage("/p10.png");
            pageImageWidth = pageImage.getWidth();
            pageImageHeight = pageImage.getHeight();
            secondPageImage = ResourceLoader.loadImage("/p11.png");
            secondPageImageWidth = secondPageImage.getWidth();
            secondPageImageHeight = secondPageImage.getHeight();
            pageImageX = Common.screenWidth - (6 * pageImageWidth) / 4;
            // The image sits three of its own heights above the bottom: height 50 on a 320-high
            // screen gives y = 170.
            pageImageY = Common.screenHeight - pageImageHeight * 3;
            secondPageX = 0;
            secondPageY = Common.screenHeight - (7 * secondPageImageHeight) / 3;
            thirdPageImage = null;
            System.gc();
            return;
        }
        // Page 3 neither positions images nor clears thirdPageImage, so whatever page set them
        // last stays in effect.
        if (page == 3) {
            pageImage = ResourceLoader.loadImage("/p7.png");
            pageImageWidth = pageImage.getWidth();
            pageImageHeight = pageImage.getHeight();
            secondPageImage = ResourceLoader.loadImage("/p8.png");
            secondPageImageWidth = secondPageImage.getWidth();
            secondPageImageHeight = secondPageImage.getHeight();
            return;
        }
        if (page == 4) {
            pageImage = ResourceLoader.loadImage("/p2.png");
            pageImageWidth = pageImage.getWidth();
            pageImageHeight = pageImage.getHeight();
            secondPageImage = ResourceLoader.loadImage("/p6.png");
            secondPageImageWidth = secondPageImage.getWidth();
            secondPageImageHeight = secondPageImage.getHeight();
            thirdPageImage = ResourceLoader.loadImage("/p10.png");
            secondPageFrameWidth = secondPageImage.getWidth();
            secondPageFrameHeight = secondPageImage.getHeight();
        }
    }

    public static void checkPaths(String path) {
        path.compareTo("/b1.png");
        path.compareTo("/b2.png");
        path.compareTo("/b3.png");
        path.compareTo("/b4.png");
        path.compareTo("/b5.png");
    }

    /**
     * Only slSprite and its frame size are set here; the other sl-prefixed sprites come from
     * loadGameImages.
     */
    public static void loadSlSprites() {
        slWidth = (slSprite = ResourceLoader.loadSprite("/gui/sl.png", 4, 1)).getWidth();
        slHeight = slSprite.getHeight();
    }

    public static void loadRotationImage() {
        rotationImage = ResourceLoader.loadImage("/gui/rotation.png");
    }

    public static void loadLangSprite() {
        langWidth = (langSprite = ResourceLoader.loadSprite("/gui/lang.png", 5, 1)).getWidth();
        langHeight = langSprite.getHeight();
    }

    /**
     * Clears the language sprite and then calls ResourceLoader.clear; langWidth and langHeight
     * keep their old values.
     */
    public static void unloadLang() {
        langSprite = null;
        ResourceLoader.clear();
    }

    /**
     * Loads the shared GUI set: window frame, coloured buttons, trophies, arrows, icons, fish and
     * the parallax strip. BubbleCanvas.loading is set first, and repaintNow is called between
     * batches so the canvas can be redrawn while loading continues.
     */
    public static void loadInitSprites() {
        Log.log("initLoad - in()");
        try {
            BubbleCanvas.loading = true;
            MainMidlet.gameCanvas.repaintNow();
            parallaxWidth = (parallaxImage = ResourceLoader.loadImage("/gui/paralax.png")).getWidth();
            // Resets the strip to the top, so paintParalax draws at y = 0 until a fade moves it.
            parallaxY = 0;
            if (sImage == null) {
                checkPaths("/s.png");
                MainMidlet.gameCanvas.repaintNow();
            }
            windowWidth = (windowSprite = ResourceLoader.loadSprite("/gui/window.png", 3, 3)).getWidth();
            // The chained assignment stores the frame height, then triples it: 20-pixel frames
            // give a total of 60.
            windowTotalHeight = (windowHeight = windowSprite.getHeight()) * 3;
            btnYellowSprite = ResourceLoader.loadSprite("/gui/btny.png", 3, 3);
            btnRedSprite = ResourceLoader.loadSprite("/gui/btnr.png", 3, 3);
            MainMidlet.gameCanvas.repaintNow();
            btnPurpleSprite = ResourceLoader.loadSprite("/gui/btnp.png", 3, 3);
            btnGreenSprite = ResourceLoader.loadSprite("/gui/btng.png", 3, 3);
            MainMidlet.gameCanvas.repaintNow();
            btnBlueSprite = ResourceLoader.loadSprite("/gui/btnb.png", 3, 1);
            ResourceLoader.loadSprite("/gui/btnpu.png", 3, 3);
            MainMidlet.gameCanvas.repaintNow();
            // Button height is read from the blue sprite, after all the button sprites have
            // loaded.
            buttonHeight = btnBlueSprite.getHeight();
            trophyWidth = (trophySprite = ResourceLoader.loadSprite("/gui/trphs.png", 12, 1)).getWidth();
            trophyHeight = trophySprite.getHeight();
            MainMidlet.gameCanvas.repaintNow();
            squareButtonGrImage = ResourceLoader.loadImage("/gui/btnsqrgr.png");
            btnGreenSprite.getHeight();
            yellowArrows = ResourceLoader.loadSprite("/gui/sarwsy.png", 1, 2);
            blueArrows = ResourceLoader.loadSprite("/gui/sarwsb.png", 1, 2);
            greenArrows = ResourceLoader.loadSprite("/gui/sarwsg.png", 2, 1);
            MainMidlet.gameCanvas.repaintNow();
            bubbleSprite = ResourceLoader.loadSprite("/obj/bub.png", 3, 1);
            (offImage = ResourceLoader.loadImage("/gui/off.png")).getWidth();
            offImage.getHeight();
            iconsWidth = (iconsSprite = ResourceLoader.loadSprite("/gui/icons.png", 7, 1)).getWidth();
            iconsHeight = iconsSprite.getHeight();
            fish1Sprite = ResourceLoader.loadSprite("/fig/fish1.png", 1, 2);
            fish2Sprite = ResourceLoader.loadSprite("/fig/fish2.png", 1, 2);
            fish1Width = fish1Sprite.getWidth();
            squareButtonFrImage = ResourceLoader.loadImage("/gui/btnsqrfr.png");
            textColWidth = 8;
            // Text columns are 8 pixels wide with 40 pixels of total horizontal margin: a 240-wide
            // screen gives (240 - 40) / 8 = 25 columns.
            textCols = (Common.screenWidth - 40) / textColWidth;
            // Integer arithmetic: a 320-high screen gives 640 / 3 = 213.
            textAreaHeight = Common.screenHeight * 2 / 3;
            // If any load above throws, the empty catch swallows it. Later fields stay unset, and
            // BubbleCanvas.loading stays true because this reset is skipped.
            BubbleCanvas.loading = false;
            MainMidlet.gameCanvas.repaintNow();
        } catch (Exception e) {
        }
        Log.log("initLoad - out()");
    }

    /**
     * After this, paintParalax must not run until loadInitSprites loads the strip again, because
     * drawImage rejects a null image.
     */
    public static void releaseParalax() {
        parallaxImage = null;
        System.gc();
    }

    /**
     * Loads the award sprite and the full menu set under one loading flag, so the canvas sees a
     * single loading phase covering both.
     */
    public static void loadAwardSprites() {
        BubbleCanvas.loading = true;
        MainMidlet.gameCanvas.repaintNow();
        awardWidth = (awardSprite = ResourceLoader.loadSprite("/gui/award.png", 2, 1)).getWidth();
        awardHeight = awardSprite.getHeight();
        System.out.println("----------------------------------------------->");
        loadMenuImages();
        BubbleCanvas.loading = false;
        MainMidlet.gameCanvas.repaintNow();
    }

    public static void collectGarbage() {
        System.gc();
    }

    public static void collectGarbageAgain() {
        System.gc();
    }

    /**
     * Loads the in-game sprites and number images, then derives their sizes, centring offsets and
     * the width-dependent margin. Every size read below uses a sprite loaded above. There is no
     * catch here, so an exception leaves BubbleCanvas.loading set.
     */
    public static void loadGameImages() {
        BubbleCanvas.loading = true;
        MainMidlet.gameCanvas.repaintNow();
        pearlSprite = ResourceLoader.loadSprite("/obj/perls.png", 17, 1);
        inkSprite = ResourceLoader.loadSprite("/obj/ink.png", 3, 1);
        electricSprite = ResourceLoader.loadSprite("/obj/electric.png", 3, 1);
        // pearlWidth is the frame width and pearlHalfWidth its integer half: 25 gives 12.
        pearlHalfWidth = (pearlWidth = pearlSprite.getWidth()) / 2;
        rockSprite = ResourceLoader.loadSprite("/obj/rock.png", 3, 1);
        shellSprite = ResourceLoader.loadSprite("/obj/shell.png", 2, 1);
        ptrSprite = ResourceLoader.loadSprite("/obj/ptr.png", 9, 1);
        swSprite = ResourceLoader.loadSprite("/obj/sw.png", 3, 1);
        ptSprite = ResourceLoader.loadSprite("/obj/pt.png", 3, 1);
        frozenSprite = ResourceLoader.loadSprite("/obj/frozen.png", 5, 1);
        // Centres the sw frame inside a pearl frame: a 24-wide pearl and a 16-wide sw give (24 -
        // 16) >> 1 = 4.
        swOffsetX = pearlSprite.getWidth() - swSprite.getWidth() >> 1;
        swOffsetY = pearlSprite.getHeight() - swSprite.getHeight() >> 1;
        MainMidlet.gameCanvas.repaintNow();
        bubbleSprite = ResourceLoader.loadSprite("/obj/bub.png", 3, 1);
        explosionSprite = ResourceLoader.loadSprite("/obj/expl.png", 2, 1);
        pcsrSprite = ResourceLoader.loadSprite("/obj/pcsr.png", 4, 1);
        pcssSprite = ResourceLoader.loadSprite("/obj/pcss.png", 4, 1);
        MainMidlet.gameCanvas.repaintNow();
        sasSprite = ResourceLoader.loadSprite("/fig/sas1.png", 5, 1);
        starSprite = ResourceLoader.loadSprite("/fig/star1.png", 6, 1);
        hedSprite = ResourceLoader.loadSprite("/fig/hed1.png", 1, 1);
        horSprite = ResourceLoader.loadSprite("/fig/hor1.png", 2, 1);
        MainMidlet.gameCanvas.repaintNow();
        blueFishSprite = ResourceLoader.loadSprite("/fig/fi_blue.png", 2, 1);
        redFishSprite = ResourceLoader.loadSprite("/fig/fi_red.png", 2, 1);
        shrSprite = ResourceLoader.loadSprite("/fig/shr.png", 4, 1);
        crabSprite = ResourceLoader.loadSprite("/fig/crab.png", 2, 1);
        MainMidlet.gameCanvas.repaintNow();
        anchorSprite = ResourceLoader.loadSprite("/obj/anchor.png", 5, 1);
        birdImage = ResourceLoader.loadImage("/fig/bird.png");
        plantImage = ResourceLoader.loadImage("/obj/plant.png");
        MainMidlet.gameCanvas.repaintNow();
        // Line height is the sf strip height plus 4 pixels of spacing.
        sfLineHeight = (sfImage = ResourceLoader.loadImage("/gui/sf.png")).getHeight() + 4;
        redNumsImage = ResourceLoader.loadImage("/gui/nmsr.png");
        yellowNumsWidth = (yellowNumsImage = ResourceLoader.loadImage("/gui/nmsy.png")).getWidth();
        yellowNumsHeight = yellowNumsImage.getHeight();
        MainMidlet.gameCanvas.repaintNow();
        slpSprite = ResourceLoader.loadSprite("/gui/slp.png", 7, 1);
        slbSprite = ResourceLoader.loadSprite("/gui/slb.png", 9, 1);
        slnSprite = ResourceLoader.loadSprite("/gui/sln.png", 4, 1);
        slluSprite = ResourceLoader.loadSprite("/gui/sllu.png", 7, 1);
        ssSprite = ResourceLoader.loadSprite("/gui/ss.png", 2, 1);
        MainMidlet.gameCanvas.repaintNow();
        ptrWidth = ptrSprite.getWidth();
        // Halving by a shift equals dividing by 2 for a non-negative width: 31 gives 15.
        bubbleHalfWidth = (bubbleWidth = bubbleSprite.getWidth()) >> 1;
        bubbleHeight = bubbleSprite.getHeight();
        explosionWidth = explosionSprite.getWidth();
        explosionHeight = explosionSprite.getHeight();
        MainMidlet.gameCanvas.repaintNow();
        sasSprite.getWidth();
        sasSprite.getHeight();
        starWidth = starSprite.getWidth();
        starHeight = starSprite.getHeight();
        hedWidth = hedSprite.getWidth();
        hedHeight = hedSprite.getHeight();
        horHeight = horSprite.getHeight();
        MainMidlet.gameCanvas.repaintNow();
        blueFishWidth = blueFishSprite.getWidth();
        blueFishHeight = blueFishSprite.getHeight();
        shrWidth = shrSprite.getWidth();
        shrHeight = shrSprite.getHeight();
        crabSprite.getWidth();
        crabSprite.getWidth();
        MainMidlet.gameCanvas.repaintNow();
        anchorWidth = anchorSprite.getWidth();
        anchorHeight = anchorSprite.getHeight();
        MainMidlet.gameCanvas.repaintNow();
        // sf.png is split into 12 cells, plus one extra pixel per character: a 96-wide strip gives
        // 96 / 12 + 1 = 9.
        sfCharWidth = sfImage.getWidth() / 12 + 1;
        sfHeight = sfImage.getHeight();
        // Centres the yellow digits vertically against the hor sprite: heights 30 and 12 give 18
        // >> 1 = 9.
        numsOffsetY = horHeight - yellowNumsHeight >> 1;
        if (Common.screenWidth == 480) {
            screenMargin = 65;
        }
        if (Common.screenWidth == 360) {
            screenMargin = 50;
        }
        if (Common.screenWidth == 320) {
            screenMargin = 25;
        }
        if (Common.screenWidth == 240) {
            screenMargin = 35;
        }
        if (Common.screenWidth == 176) {
            screenMargin = 25;
        }
        if (Common.screenWidth == 128) {
            screenMargin = 16;
            // On a 128-wide screen the digits move up a further 8 pixels, so the example above
            // becomes 1.
            numsOffsetY -= 8;
        }
        // pauseImage is loaded last and gates paintIcons, so icons appear only once this method
        // gets this far.
        pauseImage = ResourceLoader.loadImage("/gui/pause.png");
        BubbleCanvas.loading = false;
        MainMidlet.gameCanvas.repaintNow();
    }

    /**
     * Nulls the in-game references, then calls ResourceLoader.clear. inkSprite, electricSprite,
     * plantImage, slluSprite and pauseImage stay assigned, so paintIcons keeps drawing, and the
     * cached sizes keep their values.
     */
    public static void releaseGameImages() {
        pearlSprite = null;
        rockSprite = null;
        shellSprite = null;
        ptrSprite = null;
        swSprite = null;
        ptSprite = null;
        frozenSprite = null;
        bubbleSprite = null;
        explosionSprite = null;
        pcsrSprite = null;
        pcssSprite = null;
        sasSprite = null;
        starSprite = null;
        hedSprite = null;
        horSprite = null;
        blueFishSprite = null;
        redFishSprite = null;
        shrSprite = null;
        crabSprite = null;
        anchorSprite = null;
        birdImage = null;
        sfImage = null;
        yellowNumsImage = null;
        redNumsImage = null;
        slpSprite = null;
        slbSprite = null;
        slnSprite = null;
        ssSprite = null;
        ResourceLoader.clear();
    }

    /**
     * Only ribbon, ring, stone and win_sas are stored in fields; the three figure images are
     * loaded without keeping a reference here.
     */
    public static void loadEffectSprites() {
        BubbleCanvas.loading = true;
        MainMidlet.gameCanvas.repaintNow();
        ResourceLoader.loadImage("/fig/e_sas.png");
        ResourceLoader.loadImage("/fig/e_oct.png");
        MainMidlet.gameCanvas.repaintNow();
        ResourceLoader.loadImage("/fig/e_star.png");
        ribbonImage = ResourceLoader.loadImage("/obj/ribbon.png");
        MainMidlet.gameCanvas.repaintNow();
        ringImage = ResourceLoader.loadImage("/obj/ring.png");
        stoneWidth = (stoneImage = ResourceLoader.loadImage("/fig/stone.png")).getWidth();
        stoneHeight = stoneImage.getHeight();
        winSasWidth = (winSasSprite = ResourceLoader.loadSprite("/fig/win_sas.png", 2, 1)).getWidth();
        // A fixed count, not derived from any image.
        winBubbleCount = 5;
        BubbleCanvas.loading = false;
        MainMidlet.gameCanvas.repaintNow();
    }

    /**
     * Builds the bitmap font from fnt.png and the CharTables arrays. On any exception the message
     * is logged and BubbleCanvas.fontMetrics keeps its previous value.
     */
    public static void createFont() {
        try {
            BubbleCanvas.fontMetrics = new BitmapFont(ResourceLoader.loadImage("/font/fnt.png"), CharTables.charCodes, CharTables.charOffsets, CharTables.charWidths, 1, false);
        } catch (Exception e) {
            Log.log("font Exception: " + e.toString());
        }
    }

    /**
     * Draws frame 3 of the icons sprite in the bottom-right corner, 2 pixels in from both edges.
     * It returns early until pauseImage is loaded. The clip it sets is still in place on return,
     * so callers must reset it before drawing elsewhere.
     */
    public static void paintIcons(Graphics g) {
        if (pauseImage == null) {
            return;
        }
        // On a 240 by 320 screen with 20 by 16 icon frames, the icon goes at (218, 302).
        int x = Common.screenWidth - iconsWidth - 2;
        int y = Common.screenHeight - iconsHeight - 2;
        if (iconsSprite != null) {
            g.setClip(x, y, iconsWidth, iconsHeight);
            iconsSprite.setFrame(3);
            iconsSprite.setPosition(x, y);
            iconsSprite.paint(g);
        }
    }

    /**
     * Arms the fade and restarts its timer; parallaxY is not reset here and keeps its value until
     * the next updateFade recomputes it.
     */
    public static void startFade() {
        fadeActive = true;
        fadeTimer = 0;
    }

    // Moves the parallax strip down until it reaches half the screen width.
    public static void updateFade() {
        if (!fadeActive) {
            return;
        }
        // The timer grows by 5 per call and parallaxY is recomputed from it each time, so the
        // strip's speed depends on how often updateFade is called.
        fadeTimer += 5;
        parallaxY = GameConfig.mulFixed(fadeTimer, 320, 160);
        // The fade ends once parallaxY reaches half the screen width (120 on a 240-wide screen);
        // updateFade then returns early until startFade runs again.
        if (parallaxY >= Common.screenWidth / 2) {
            fadeActive = false;
        }
    }

    /**
     * Fills the whole screen, black while parallaxY is negative and a fixed colour otherwise, then
     * tiles the strip to the right from x = 0. MIDP Graphics treats anchor 0 as TOP | LEFT.
     */
    public static void paintParalax(Graphics ctx) {
        if (parallaxY < 0) {
            ctx.setColor(0);
        } else {
            ctx.setColor(4439989);
        }
        ctx.fillRect(0, 0, Common.screenWidth, Common.screenHeight);
        parallaxX = 0;
        // Draws 120 copies parallaxWidth apart whatever the screen width, leaving parallaxX at 120
        // strip widths after the loop.
        for (int i = 0; i < 120; i++) {
            ctx.drawImage(parallaxImage, parallaxX, parallaxY, 0);
            parallaxX += parallaxWidth;
        }
    }
}
