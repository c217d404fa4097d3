/*
 * Contract for a component that paints its own panel, cells, edit box and soft keys, and supplies
 * text by index.
 */
import javax.microedition.lcdui.Graphics;

public interface Paintable {

    void paintPanel(Graphics g);

    String textAt(int idx);

    void paintEditBox(Graphics ctx, int x, int y, int w, int h);

    void paintCell(Graphics ctx, int y, int width, int height, boolean active, boolean selected);

    void closeTable();

    void paintLeftKey(Graphics ctx);

    void paintRightKey(Graphics ctx, String label);

    boolean isActive();
}
