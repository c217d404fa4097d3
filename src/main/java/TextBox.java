import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Text in the phone's own font, wrapped into lines and drawn a page at a time.
 * A wrapped text starts and ends with an empty line that frames it and is never drawn.
 */
final class TextBox {
    Font font;
    boolean centered = false;
    int lineGap = 0;
    private int spaceWidth;

    final void setFont(Font font) {
        this.font = font;
    }

    final void layout() {
        spaceWidth = font.charWidth(' ');
    }

    /** Breaks the text at its newlines and between words into lines no wider than width. */
    final Vector wrap(String text, int width) {
        Vector lines = new Vector();
        lines.addElement("");
        int maxWidth = width - 2 * lineGap;
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            StringBuffer line = new StringBuffer();
            int lineWidth = 0;
            int pos = start;
            while (pos < end) {
                int wordEnd = text.indexOf(' ', pos);
                if (wordEnd < 0 || wordEnd > end) {
                    wordEnd = end;
                }
                String word = text.substring(pos, wordEnd);
                int wordWidth = font.stringWidth(word);
                if (line.length() > 0 && lineWidth + spaceWidth + wordWidth > maxWidth) {
                    lines.addElement(line.toString());
                    line.setLength(0);
                    lineWidth = 0;
                }
                if (line.length() > 0) {
                    line.append(' ');
                    lineWidth += spaceWidth;
                }
                line.append(word);
                lineWidth += wordWidth;
                pos = wordEnd + 1;
            }
            lines.addElement(line.toString());
            start = end + 1;
        }
        lines.addElement("");
        return lines;
    }

    /** Cuts the lines that are still too wide (one long word) between characters. */
    final Vector rewrap(Vector lines, int width) {
        Vector result = new Vector();
        int maxWidth = width - 2 * lineGap;
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            while (line.length() > 1 && font.stringWidth(line) > maxWidth) {
                int cut = line.length() - 1;
                while (cut > 1 && font.substringWidth(line, 0, cut) > maxWidth) {
                    cut--;
                }
                result.addElement(line.substring(0, cut));
                line = line.substring(cut);
            }
            result.addElement(line);
        }
        return result;
    }

    /** Draws the lines from firstLine on that fit into the height h. */
    final void drawPage(Vector lines, int firstLine, int x, int y, int w, int h, Graphics g) {
        g.setFont(font);
        int lineHeight = font.getHeight();
        for (int i = firstLine + 1; i < lines.size() - 1 && (i - firstLine) * lineHeight <= h; i++) {
            String line = (String) lines.elementAt(i);
            if (centered) {
                g.drawString(line, x + w / 2, y, Graphics.TOP | Graphics.HCENTER);
            } else {
                g.drawString(line, x + lineGap, y, Graphics.TOP | Graphics.LEFT);
            }
            y += lineHeight;
        }
    }
}
