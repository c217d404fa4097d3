import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Loads the images and sprites of the jar, and keeps the random numbers and the sine table.
 */
final class ResourceLoader {

    static Class resourceClass = null;
    // sine of each whole degree, 64 = 1.0
    static final int[] sinTable = new int[360];
    private static Random random = new Random();

    static {
        for (int i = 0; i < 360; i++) {
            sinTable[i] = (int) (Math.sin(Math.toRadians(i)) * 64.0);
        }
    }

    static void init(int seed) {
        random = new Random(System.currentTimeMillis() + seed);
    }

    /** Returns the image, or null when the jar does not hold it. */
    static Image loadImage(String path) {
        InputStream is = null;
        try {
            is = (resourceClass != null ? resourceClass : ResourceLoader.class).getResourceAsStream(path);
            if (is == null) {
                Log.log("missing image " + path);
                return null;
            }
            return Image.createImage(is);
        } catch (Throwable t) {
            Log.log("cannot load " + path + ": " + t.toString());
            return null;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Throwable t) {
            }
        }
    }

    /** The image cut into cols x rows frames. */
    static Sprite loadSprite(String path, int cols, int rows) {
        Image img = loadImage(path);
        if (img == null) {
            return null;
        }
        return new Sprite(img, img.getWidth() / cols, img.getHeight() / rows);
    }

    static void clear() {
        System.gc();
    }

    /** 0 .. n-1 */
    static int randomInt(int n) {
        return random.nextInt(n);
    }

    /** -(n-1) .. n-1 */
    static int randomSigned(int n) {
        return random.nextInt(2 * n - 1) - (n - 1);
    }

    /** 256 = 1.0 */
    static int sin(long deg) {
        int d = (int) (deg % 360L);
        if (d < 0) {
            d += 360;
        }
        return sinTable[d] << 2;
    }

    static int cos(long deg) {
        return sin(deg + 90L);
    }
}
