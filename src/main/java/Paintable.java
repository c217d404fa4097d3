import javax.microedition.lcdui.Graphics;

public interface Paintable {

    void paint2(Graphics g);

    String textAt(int idx);

    void paintRegion(Graphics ctx, int x, int y, int w, int h);

    void paintCell(Graphics ctx, int col, int x, int y, boolean isActive, boolean isHidden);

    void tick();

    void paintOverlay(Graphics ctx);

    void drawText(Graphics ctx, String text);

    boolean isActive();
}
