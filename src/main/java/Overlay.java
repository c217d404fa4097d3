/*
 * Draws and steers a one-row character picker whose state is all static, so init must supply the
 * width and font before paint reads them. onKey steps the picked index around the 36-character
 * ring using the arrow bits of BubbleCanvas.keyFlags, and currentChar returns the picked
 * character. setArrows and release only change the colour of the two arrows drawn beside the row,
 * and setCenterY places the row vertically.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The character picker of the high score forms: a row of characters, the picked one in the middle,
 * moved by the held left or right arrow.
 */
final class Overlay {
    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static int picked = 0;
    private static int width;
    private static Font font;
    private static int centerY;
    private static boolean leftHeld;
    private static boolean rightHeld;

    static void init(int w, Font f) {
        width = w;
        font = f;
    }

    static void setArrows(boolean left, boolean right) {
        leftHeld = left;
        rightHeld = right;
    }

    static void setCenterY(int y) {
        centerY = y;
    }

    /** Moves the picked character by the arrow held now (BubbleCanvas.keyFlags: 0x04 left, 0x20 right). */
    static void onKey() {
        if ((BubbleCanvas.keyFlags & 0x04) != 0) {
            // Adding the length minus one instead of subtracting one keeps the sum positive, so
            // from index 0 the pick wraps to 35.
            picked = (picked + CHARS.length() - 1) % CHARS.length();
        } else if ((BubbleCanvas.keyFlags & 0x20) != 0) {
            picked = (picked + 1) % CHARS.length();
        }
    }

    static String currentChar() {
        return CHARS.substring(picked, picked + 1);
    }

    static void release() {
        leftHeld = false;
        rightHeld = false;
    }

    static void paint(Graphics g) {
        int cell = font.getHeight() + 4;
        // Setting the lowest bit makes the count odd so one cell sits in the middle: width 176
        // with cell 16 gives 11 - 2 = 9 cells.
        int shown = (width / cell - 2) | 1;
        int x = (Common.screenWidth - shown * cell) / 2;
        int y = centerY - cell / 2;
        g.setClip(0, 0, Common.screenWidth, Common.screenHeight);
        g.setFont(font);
        for (int i = 0; i < shown; i++) {
            // Adding twice the length keeps the index positive before the remainder: picked 0, i
            // 0, shown 9 gives (0 - 4 + 72) % 36 = 32.
            int c = (picked + i - shown / 2 + CHARS.length() * 2) % CHARS.length();
            g.setColor(i == shown / 2 ? 0xFFFFFF : 0xC0D8F0);
            g.fillRect(x + 1, y + 1, cell - 2, cell - 2);
            g.setColor(0x12D31);
            g.drawString(CHARS.substring(c, c + 1), x + cell / 2, y + 2, Graphics.TOP | Graphics.HCENTER);
            x += cell;
        }
        g.drawRect((Common.screenWidth - cell) / 2, y, cell - 1, cell - 1);
        drawArrow(g, (Common.screenWidth - shown * cell) / 2 - cell / 2, -1, leftHeld);
        drawArrow(g, (Common.screenWidth + shown * cell) / 2 + cell / 2, 1, rightHeld);
    }

    private static void drawArrow(Graphics g, int x, int dir, boolean held) {
        int size = font.getHeight() / 2;
        g.setColor(held ? 0xFF0000 : 0x12D31);
        g.fillTriangle(x + dir * size, centerY, x - dir * size, centerY - size, x - dir * size, centerY + size);
    }
}
