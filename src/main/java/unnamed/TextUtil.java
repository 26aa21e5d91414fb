package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

/** Breaks text into lines. */
public final class TextUtil {
    private TextUtil() {
    }

    /**
     * Lines of text: a new line at each br character and wherever the next character would pass
     * width. The text has no spaces to break at, so lines break between any two characters.
     */
    public static String[] wrap(String text, Font font, int width, char br) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        int lineWidth = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == br) {
                lines.addElement(line.toString());
                line.setLength(0);
                lineWidth = 0;
                continue;
            }
            int w = font.charWidth(c);
            if (lineWidth + w > width && line.length() > 0) {
                lines.addElement(line.toString());
                line.setLength(0);
                lineWidth = 0;
            }
            line.append(c);
            lineWidth += w;
        }
        if (line.length() > 0) {
            lines.addElement(line.toString());
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
