/*
 * Draws and measures text with a proportional bitmap font whose glyphs sit side by side in one
 * image strip. It also supplies static helpers that treat an int array as a set of slots, with
 * -1979 marking an empty one. The constructor sorts the character codes and reorders the x-offset
 * and width tables to match, so every lookup binary-searches the codes and uses the same index
 * into the other tables. Measuring and drawing walk the text one char at a time, and a backslash
 * consumes itself and the char after it without any output.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {
    private Image fontImage;
    public int glyphHeight;
    private int spacing;
    /**
     * The constructor keeps the caller's arrays by reference and sorts and reorders them in place,
     * so the caller also sees the new order.
     */
    private short[] charCodes;
    private short[] charX;
    private byte[] charWidths;
    /**
     * Once the constructor has run, these point at the same arrays as charWidths and charCodes, so
     * measureChars reads the same sorted tables.
     */
    private byte[] sortedWidths;
    private short[] sortedChars;
    private int charSpacing;
    private int maxDigitWidth;
    private int maxSymbolWidth;

    /**
     * Sorts arr ascending in place by selection sort and returns the old position of each new
     * slot. For {67, 65, 66}, arr becomes {65, 66, 67} and the result is {1, 2, 0}.
     */
    private static short[] sortWithIndex(short[] arr, boolean b) {
        int i = arr.length;
        short[] indices = new short[i];
        while (i-- != 0) {
            indices[i] = (short) i;
        }
        for (int j = 0; j < arr.length - 1; j++) {
            int min = j;
            for (int k = j + 1; k < arr.length; k++) {
                if (arr[k] < arr[min]) {
                    min = k;
                }
            }
            short temp = arr[min];
            arr[min] = arr[j];
            arr[j] = temp;
            short temp2 = indices[min];
            indices[min] = indices[j];
            indices[j] = temp2;
        }
        return indices;
    }

    public BitmapFont(Image image, short[] charCodes, short[] charX, byte[] charWidths, int spacing, boolean lowercase) {
        this.fontImage = image;
        this.glyphHeight = image.getHeight();
        this.spacing = spacing;
        this.charCodes = charCodes;
        this.charX = charX;
        this.charWidths = charWidths;
        this.maxSymbolWidth = 0;
        this.maxDigitWidth = 0;
        
        // sorted maps each new position to an old one, so copies are taken first; reading charX
        // while overwriting it would mix the old and new orders.
        short[] sorted = sortWithIndex(this.charCodes, true);
        int i = sorted.length;
        short[] sortedCharX = new short[i];
        byte[] sortedWidthsTemp = new byte[i];
        System.arraycopy(this.charX, 0, sortedCharX, 0, i);
        System.arraycopy(this.charWidths, 0, sortedWidthsTemp, 0, i);
        while (i-- != 0) {
            this.charX[i] = sortedCharX[sorted[i]];
            this.charWidths[i] = sortedWidthsTemp[sorted[i]];
        }
        
        // Runs after the reorder so that each code is paired with its own width; digits and all
        // other glyphs keep separate maxima.
        for (int j = this.charCodes.length; j-- != 0;) {
            int width = this.charWidths[j];
            int c = this.charCodes[j];
            if (c >= '0' && c <= '9') {
                if (width > this.maxDigitWidth) {
                    this.maxDigitWidth = width;
                }
            } else if (width > this.maxSymbolWidth) {
                this.maxSymbolWidth = width;
            }
        }
        
        this.charSpacing = this.spacing;
        this.sortedWidths = charWidths;
        this.sortedChars = charCodes;
    }

    /**
     * Binary search over the sorted codes. A miss returns ~insertion point, which is at most -1,
     * so callers test idx >= 0.
     */
    private static int indexOfChar(short[] array, short key) {
        int low = 0;
        int high = array.length - 1;
        while (low <= high) {
            int mid = (low + high) >>> 1;
            int val = array[mid];
            if (val < key) {
                low = mid + 1;
            } else if (val <= key) {
                return mid;
            } else {
                high = mid - 1;
            }
        }
        return ~low;
    }

    /**
     * Adds glyph width plus spacing for each known char, then drops the last spacing: widths 5 and
     * 6 with spacing 1 give 5+1+6+1-1 = 12. Unknown chars add nothing, and an empty string gives
     * -spacing.
     */
    public final int measureWidth(String text) {
        int length = text.length();
        int i = 0;
        int totalWidth = 0;
        while (length-- > 0) {
            short ch = (short) text.charAt(i++);
            // A backslash also skips the next char, and length is decremented again so the loop
            // ends on time.
            if (ch != 92) {
                int idx = indexOfChar(charCodes, ch);
                if (idx >= 0) {
                    totalWidth += charWidths[idx] + spacing;
                }
            } else {
                i++;
                length--;
            }
        }
        return totalWidth - spacing;
    }

    /**
     * Works like measureWidth but over a slice of a char array, using the aliased sorted tables
     * and charSpacing, which equals spacing.
     */
    public final int measureChars(char[] chars, int offset, int length) {
        int totalWidth = 0;
        while (length-- > 0) {
            short ch = (short) chars[offset++];
            if (ch != 92) {
                int idx = indexOfChar(sortedChars, ch);
                if (idx >= 0) {
                    totalWidth += sortedWidths[idx] + charSpacing;
                }
            } else {
                offset++;
                length--;
            }
        }
        return totalWidth - charSpacing;
    }

    /**
     * Returns the pen x after the last glyph. Unlike measureWidth, this still includes the
     * trailing spacing.
     */
    public final int drawText(Graphics g, int x, int y, String text) {
        int length = text.length();
        int i = 0;
        // The caller's clip is saved so each glyph can be cut out of it, and the clip is restored
        // when drawing ends.
        int savedClipY = g.getClipY();
        int savedClipHeight = g.getClipHeight();
        int savedClipX = g.getClipX();
        int savedClipWidth = g.getClipWidth();
        int curX = x;
        while (length-- > 0) {
            short ch = (short) text.charAt(i++);
            if (ch != 92) {
                int idx = indexOfChar(charCodes, ch);
                if (idx >= 0) {
                    int charWidth = charWidths[idx];
                    // A space still advances the pen but draws nothing.
                    if (ch != 32) {
                        // The clip is reset first because clipRect only narrows it; otherwise each
                        // later glyph would be clipped to the previous glyph's cell.
                        g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
                        g.clipRect(curX, y, charWidth, glyphHeight);
                        // Shifting the whole strip left by the glyph's x-offset puts that glyph at
                        // curX, and the clip hides the rest of the strip.
                        g.drawImage(fontImage, curX - charX[idx], y, Graphics.TOP | Graphics.LEFT);
                    }
                    curX += charWidth + spacing;
                }
            } else {
                i++;
                length--;
            }
        }
        g.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
        return curX;
    }

    public BitmapFont() {
    }
    
    /**
     * Marks every slot empty with the -1979 sentinel, so a real value of -1979 cannot be stored
     * because it reads as empty.
     */
    static void clearAll(int[] arr) {
        for (int i = 0, len = arr.length; i < len; i++) {
            arr[i] = -1979;
        }
    }

    /**
     * Fills the first empty slot and returns its index, or returns -1 when no slot is empty.
     */
    static int addValue(int[] arr, int val) {
        for (int i = 0, len = arr.length; i < len; i++) {
            if (arr[i] == -1979) {
                arr[i] = val;
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the targetIndex-th occupied value, counting past gaps: for {7, -1979, 9}, index 1
     * gives 9. An index past the last value returns the sentinel.
     */
    static int getValue(int[] arr, int targetIndex) {
        int index = 0;
        for (int i = 0, len = arr.length; i < len; i++) {
            if (arr[i] != -1979) {
                if (index == targetIndex) {
                    return arr[i];
                }
                index++;
            }
        }
        return -1979;
    }

    /**
     * Overwrites the first occupied slot with val and leaves an all-empty array unchanged.
     */
    static void setFirst(int[] arr, int unusedIndex, int val) {
        for (int i = 0, len = arr.length; i < len; i++) {
            if (arr[i] != -1979) {
                arr[i] = val;
                return;
            }
        }
    }

    static int countValues(int[] arr) {
        int count = 0;
        for (int i = 0, len = arr.length; i < len; i++) {
            if (arr[i] != -1979) {
                count++;
            }
        }
        return count;
    }

    static boolean containsValue(int[] arr, int val) {
        for (int i = 0, len = arr.length; i < len; i++) {
            if (arr[i] == val) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds nothing when any slot already holds val.
     */
    static void addUnique(int[] arr, int val) {
        if (!containsValue(arr, val)) {
            addValue(arr, val);
        }
    }

    static void addAllUnique(int[] dest, int[] src) {
        for (int i = 0; i < src.length; i++) {
            addUnique(dest, src[i]);
        }
    }

    static void addAll(int[] dest, int[] src) {
        for (int i = 0; i < src.length; i++) {
            addValue(dest, src[i]);
        }
    }

    static void printValues(int[] arr) {
        int count = countValues(arr);
        for (int i = 0; i < count; i++) {
            System.out.print(getValue(arr, i) + ",");
        }
        System.out.println("");
    }

    /**
     * Scans from the end, so only the last slot holding val is emptied.
     */
    static void removeValue(int[] arr, int val) {
        for (int i = arr.length - 1; i >= 0; i--) {
            if (arr[i] == val) {
                arr[i] = -1979;
                return;
            }
        }
    }

    /**
     * Writes the occupied count, then the values in slot order, so gaps are squeezed out and
     * readValues restores them packed from slot 0.
     */
    static void writeValues(int[] arr, DataOutputStream dos) throws IOException {
        int count = countValues(arr);
        dos.writeInt(count);
        for (int i = 0; i < count; i++) {
            dos.writeInt(getValue(arr, i));
        }
    }

    /**
     * All slots are cleared before reading. count must not exceed arr.length, or the loop throws
     * ArrayIndexOutOfBoundsException.
     */
    static void readValues(int[] arr, DataInputStream dis) throws IOException {
        int count = dis.readInt();
        clearAll(arr);
        for (int i = 0; i < count; i++) {
            arr[i] = dis.readInt();
        }
    }
}
