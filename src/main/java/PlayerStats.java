/*
 * Keeps up to 40 rising bubbles in parallel arrays, of which the first count entries are live.
 * addBubble scatters new ones near a point with a random speed frame and wobble phase, and draw
 * both moves and paints them, so each draw call advances the animation by one step.
 */
import javax.microedition.lcdui.Graphics;

/**
 * The bubbles that rise and wobble over the splash and win screens.
 */
final class PlayerStats {
    private static final int MAX = 40;
    private int[] x = new int[MAX];
    private int[] y = new int[MAX];
    private int[] frame = new int[MAX];
    private int[] phase = new int[MAX];
    private int count;

    final void init() {
        count = 0;
    }

    /** Adds count bubbles around (bx, by), as many as there is room for. */
    final void addBubble(int bx, int by, int count) {
        for (int i = 0; i < count && this.count < MAX; i++) {
            x[this.count] = bx + ResourceLoader.randomSigned(6);
            y[this.count] = by + ResourceLoader.randomSigned(6);
            frame[this.count] = ResourceLoader.randomInt(3);
            phase[this.count] = ResourceLoader.randomInt(360);
            this.count++;
        }
    }

    final void draw(Graphics g) {
        if (GameAssets.bubbleSprite == null) {
            return;
        }
        g.setClip(0, 0, Common.screenWidth, Common.screenHeight);
        // Walking backwards lets a bubble that is gone above the top be replaced by the last live
        // one; that one was already moved in this pass.
        for (int i = count - 1; i >= 0; i--) {
            y[i] -= 2 + frame[i];
            phase[i] += 20;
            if (y[i] < -GameAssets.bubbleSprite.getHeight()) {
                count--;
                x[i] = x[count];
                y[i] = y[count];
                frame[i] = frame[count];
                phase[i] = phase[count];
                continue;
            }
            GameAssets.bubbleSprite.setFrame(frame[i]);
            // Sine is 256 for 1.0, so multiplying by 3 and shifting by 8 sways the bubble at most
            // 3 pixels sideways.
            GameAssets.bubbleSprite.setPosition(x[i] + (ResourceLoader.sin(phase[i]) * 3 >> 8), y[i]);
            GameAssets.bubbleSprite.paint(g);
        }
    }
}
