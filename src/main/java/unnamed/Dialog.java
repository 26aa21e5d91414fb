package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen SMS offer. show() is called on the game thread and blocks until the player answers on
 * this canvas; the key events arrive on the UI thread and wake it. Buying sends the offer's SMS
 * through the operator billing (SmsSender, a stand-in under stubs/ that always answers unpaid).
 */
public class Dialog extends Canvas {
    /** Id of the last show(). */
    public int result;

    private final Display display;
    private boolean bought;
    private String[] lines;
    /** 0 while waiting, 1 OK, 2 declined; set on the UI thread. */
    private volatile int answer;

    /** flags (GameCanvas.dialogFlags) is not needed: nothing reads it. */
    public Dialog(game.Main main, GameCanvas canvas, boolean[] flags) {
        display = Display.getDisplay(main);
    }

    /**
     * Shows text until OK or back is pressed; on OK sends smsCount SMS, then gives the display back
     * to canvas. title is always "".
     */
    public void show(GameCanvas canvas, int id, int smsCount, String title, String text) {
        result = id;
        bought = false;
        lines = TextUtil.wrap(text, Font.getDefaultFont(), 176, '^');
        answer = 0;
        // Not under the lock: a display switch may need the UI thread, which takes it in keyPressed.
        display.setCurrent(this);
        repaint();
        synchronized (this) {
            while (answer == 0) {
                try {
                    wait();
                } catch (InterruptedException e) {
                }
            }
        }
        if (answer == 1) {
            int sent = 0;
            while (sent < smsCount && SmsSender.send(id)) {
                sent++;
                GameCanvas.bonusCount++;
                // The level-4 unlock prompt (id 6) stops once bonusChoice is above 2.
                if (id == 6) {
                    GameCanvas.bonusChoice++;
                }
            }
            bought = sent == smsCount;
        }
        display.setCurrent(canvas);
    }

    /** True if the last offer was bought. */
    public boolean isFinished() {
        return bought;
    }

    protected void paint(Graphics g) {
        Font font = Font.getDefaultFont();
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        g.setFont(font);
        g.setColor(0xffffff);
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], 0, 2 + i * font.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
        g.drawString("确定", 2, 206, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString("返回", 174, 206, Graphics.BOTTOM | Graphics.RIGHT);
    }

    /** OK = left soft key (-6), 5 or FIRE; back = right soft key (-7). */
    protected synchronized void keyPressed(int code) {
        if (code == -7) {
            answer = 2;
        } else if (code == -6 || code == KEY_NUM5 || getGameAction(code) == FIRE) {
            answer = 1;
        }
        notifyAll();
    }
}
