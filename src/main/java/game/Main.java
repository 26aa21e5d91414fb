/*
 * Starts the game: the first startApp builds the one GameCanvas, every startApp shows it, and quit
 * runs destroyApp before telling the platform the MIDlet is done.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

/** The MIDlet: creates the game canvas once and shows it. */
public class Main extends MIDlet {
    public static GameCanvas canvas;

    protected void startApp() {
        // startApp runs again on resume after a pause; the null check keeps the existing canvas
        // and its state.
        if (canvas == null) {
            canvas = new GameCanvas(this);
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void quit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
