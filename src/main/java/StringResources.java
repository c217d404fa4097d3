/*
 * Loads localized strings from a key-value resource file and caches them. It draws text either
 * with the game's bitmap font or from digit strips cut out of images. Text is measured and drawn
 * in upper case through BubbleCanvas.fontMetrics, while the system fonts only set fontHeight. Each
 * strip method clips to one cell per char and shifts the image so that char's cell lands at the
 * pen, and the clip is left on the last cell.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class StringResources {
    public static String langPath = "/en/";
    /**
     * Built once when the class loads, so changing langPath later does not change which file is
     * read.
     */
    public static String stringsFile = langPath + "m.cs";
    private static Font mediumFont = null;
    private static Font smallFont = null;
    static Font currentFont = null;
    private Hashtable cache = new Hashtable();
    static String scoreChars = "0123456789:O";
    static int fontHeight;

    static final void loadFonts() {
        mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        setFontSize(Font.SIZE_SMALL);
    }

    /**
     * Sizes other than medium and small keep the previous font. loadFonts must run first, or
     * currentFont is null here.
     */
    static final void setFontSize(int size) {
        switch (size) {
            case Font.SIZE_MEDIUM:
                currentFont = mediumFont;
                break;
            case Font.SIZE_SMALL:
                currentFont = smallFont;
        }
        fontHeight = currentFont.getHeight();
    }

    /**
     * The width comes from the bitmap font, not from currentFont, and the text is upper-cased
     * first.
     */
    static final int measureText(String text, int flags) {
        return BubbleCanvas.fontMetrics.measureWidth(text.toUpperCase());
    }

    private static void drawTextAt(String text, int x, int y, Graphics g, int flags) {
        BubbleCanvas.fontMetrics.drawText(g, x, y, text.toUpperCase());
    }

    static final void drawCentered(String text, int y, Graphics g, int flags) {
        int width = measureText(text, 0);
        int cx = g.getClipX();
        int cw = g.getClipWidth();
        // Centres the text in the current clip: clip x 0, clip width 176 and text 50 wide give x =
        // 63.
        int x = cx + (cw - width) / 2;
        drawTextAt(text, x, y, g, 0);
    }

    static final void drawLeft(String text, int y, Graphics g, int flags) {
        int x = g.getClipX();
        // A negative clip x is pulled back to 0, then a 3-pixel margin is added.
        if (x < 0) {
            x = 0;
        }
        drawTextAt(text, x + 3, y, g, 0);
    }

    static final void drawRight(String text, int y, Graphics g, int flags) {
        int width = measureText(text, 0);
        int cx = g.getClipX();
        int cw = g.getClipWidth();
        // Leaves a 3-pixel right margin inside the clip.
        int x = cx + (cw - width - 3);
        drawTextAt(text, x, y, g, 0);
    }

    static final void drawImageText(Graphics g, Image img, String text, int x, int y) {
        // The image holds one equal-width cell per char of scoreChars, in that order, and glyphs
        // are drawn one pixel apart.
        int charWidth = img.getWidth() / scoreChars.length();
        int charHeight = img.getHeight();
        if (text != null) {
            for (int i = 0; i < text.length(); i++) {
                int idx = scoreChars.indexOf(text.charAt(i));
                g.setClip(x, y, charWidth, charHeight);
                g.drawImage(img, x - idx * charWidth, y, Graphics.TOP | Graphics.LEFT);
                x += charWidth + 1;
            }
        }
    }

    static final void drawSmallNumber(Graphics g, String text, int x, int y) {
        // The strip has eleven cells ordered as in chars; stepping by charWidth - 1 makes
        // neighbouring glyphs overlap by one pixel.
        int charWidth = GameAssets.yellowNumsWidth / 11;
        int charHeight = GameAssets.yellowNumsHeight;
        String chars = "1234567890x";
        for (int i = 0; i < text.length(); i++) {
            int idx = chars.indexOf(text.charAt(i));
            g.setClip(x, y, charWidth, charHeight);
            g.drawImage(GameAssets.yellowNumsImage, x - idx * charWidth, y, Graphics.TOP | Graphics.LEFT);
            x += charWidth - 1;
        }
    }

    static final void drawNumber(Graphics g, String text, int x, int y, int spacing) {
        // The strip has ten digit cells, and the step is charWidth - 1 + spacing, so numberWidth
        // 80 with spacing 2 gives 9-pixel steps.
        int charWidth = GameAssets.numberWidth / 10;
        int charHeight = GameAssets.numberHeight;
        String chars = "0123456789";
        for (int i = 0; i < text.length(); i++) {
            int idx = chars.indexOf(text.charAt(i));
            g.setClip(x, y, charWidth, charHeight);
            g.drawImage(GameAssets.numImage, x - idx * charWidth, y, Graphics.TOP | Graphics.LEFT);
            x += charWidth - 1 + spacing;
        }
    }

    /**
     * The buffer is emptied and then refilled; for a missing key the value is null, so the text
     * null is appended.
     */
    final void loadStringInto(String key, StringBuffer sb) {
        String value = getString2(key);
        sb.setLength(0);
        sb.append(value);
        System.gc();
    }

    /**
     * Reads the file from its start on every call: an int count, then that many UTF key and value
     * pairs. Returns the trimmed value of the first matching key, or null when no key matches or
     * reading fails, and the stream is closed either way.
     */
    final String loadString(String key) {
        InputStream is = null;
        try {
            is = getClass().getResourceAsStream(stringsFile);
            DataInputStream dis = new DataInputStream(is);
            int count = dis.readInt();
            while (count > 0) {
                String k = dis.readUTF();
                String v = dis.readUTF();
                if (k.equals(key)) {
                    return v.trim();
                }
                count--;
            }
        } catch (Throwable t) {
            System.out.println("ERROR executing getString: " + t.toString());
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (Throwable t) {
                }
            }
        }
        System.out.println("WARNING getString(" + key + ") returns null!");
        return null;
    }

    /**
     * Only values that were found are cached, so each request for a missing key rereads the whole
     * file.
     */
    final String getString2(String key) {
        if (cache.containsKey(key)) {
            return (String) cache.get(key);
        }
        String value = loadString(key);
        if (value != null) {
            cache.put(key, value);
        }
        return value;
    }
}
