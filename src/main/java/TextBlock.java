import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One block of text in the game's bitmap font (/font/fnt.png), shown centred on the screen.
 * Mode 0 aligns the lines left inside the block, mode 1 centres each line.
 */
final class TextBlock {
    private static BitmapFont font;
    private static Vector lines = new Vector();
    private static int blockWidth;
    private static int mode;

    TextBlock(Image image) {
        font = new BitmapFont(image, CharTables.charCodes, CharTables.charOffsets, CharTables.charWidths, 1, false);
    }

    /** Wraps the text into the width, keeping the lines that fit into the height. */
    static void show(String text, int width, int height, int alignMode) {
        lines.removeAllElements();
        blockWidth = width;
        mode = alignMode;
        String rest = text.toUpperCase();
        int maxLines = height / lineHeight();
        while (rest.length() > 0 && lines.size() < maxLines) {
            int end = rest.indexOf('\n');
            if (end < 0) {
                end = rest.length();
            }
            int cut = end;
            while (font.measureWidth(rest.substring(0, cut)) > width && rest.lastIndexOf(' ', cut - 1) > 0) {
                cut = rest.lastIndexOf(' ', cut - 1);
            }
            lines.addElement(rest.substring(0, cut).trim());
            rest = cut < rest.length() ? rest.substring(cut + 1) : "";
        }
    }

    static int lineCount() {
        return lines.size();
    }

    static int lineHeight() {
        return font.glyphHeight + 2;
    }

    static int spacing() {
        return font.glyphHeight + 4;
    }

    static void drawLines(Graphics g, int y) {
        int left = (Common.screenWidth - blockWidth) / 2;
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            if (mode == 1) {
                drawLine(g, line, y);
            } else {
                font.drawText(g, left, y, line);
            }
            y += lineHeight();
        }
    }

    static void drawLine(Graphics g, String text, int y) {
        font.drawText(g, (Common.screenWidth - font.measureWidth(text)) / 2, y, text);
    }
}
