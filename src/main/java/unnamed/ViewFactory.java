package unnamed;

import javax.microedition.lcdui.Graphics;

/** Makes the Painter for a Graphics: the screen's on each paint, or the map buffer's. */
public final class ViewFactory {
    private ViewFactory() {
    }

    public static Painter create(Graphics g) {
        return new Painter(g) {
        };
    }
}
