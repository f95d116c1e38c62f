import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Wraps a text into lines of a pixel width, at words or at any character, and draws a page of
 * them.
 */
public final class TextRenderer {
    // Draws each line centred in the width instead of from its left edge.
    public boolean centered = false;
    // Pixels between two lines.
    public int lineSpacing = 0;
    private Font font = Font.getDefaultFont();
    /**
     * Each wrap appends to this same list and returns it, so lines pile up across wraps until
     * reset.
     */
    private Vector lines = new Vector();

    public void setFont(Font font) {
        this.font = font;
    }

    // Starts a new line list; the next wrap fills it.
    public void reset() {
        lines = new Vector();
    }

    public Vector wrapByWords(String text, int width) {
        return wrap(text, width, true);
    }

    public Vector wrapByChars(String text, int width) {
        return wrap(text, width, false);
    }

    // A line break in the text always starts a new line. The list ends with two empty lines, which
    // the callers leave out when they count pages.
    private Vector wrap(String text, int width, boolean atWords) {
        StringBuffer line = new StringBuffer();
        int lastSpace = -1;
        // Leading and trailing spaces and line breaks are dropped, so the text never starts with
        // an empty line.
        text = text.trim();
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            // A carriage return is skipped, so a CR LF pair breaks the line once.
            if (ch == '\r') {
                continue;
            }
            if (ch == '\n') {
                lines.addElement(line.toString().trim());
                line.setLength(0);
                lastSpace = -1;
                continue;
            }
            line.append(ch);
            if (ch == ' ') {
                lastSpace = line.length() - 1;
            } else if (font.stringWidth(line.toString()) > width && line.length() > 1) {
                // A word that does not fit moves to the next line whole, unless it is the only
                // word on the line, which is then cut like any other text.
                int cut = atWords && lastSpace > 0 ? lastSpace + 1 : line.length() - 1;
                lines.addElement(line.toString().substring(0, cut).trim());
                line.delete(0, cut);
                // The carried text holds no space, so no earlier break point remains.
                lastSpace = -1;
            }
        }
        lines.addElement(line.toString().trim());
        lines.addElement("");
        lines.addElement("");
        return lines;
    }

    // Draws lines from first on, one under the other, as many as fit whole in the height, in the
    // graphics' current colour.
    public void drawLines(Vector lines, int first, int x, int y, int width, int height, Graphics graphics) {
        graphics.setFont(font);
        int lineHeight = font.getHeight() + lineSpacing;
        // The last line needs no spacing under it: with a 12-pixel font, spacing 2 and a height of
        // 40, three lines take 3 * 14 - 2 = 40 and fit.
        for (int i = first; i < lines.size() && (i - first + 1) * lineHeight - lineSpacing <= height; i++) {
            String text = lines.elementAt(i).toString();
            int left = centered ? x + (width - font.stringWidth(text)) / 2 : x;
            graphics.drawString(text, left, y + (i - first) * lineHeight, Graphics.TOP | Graphics.LEFT);
        }
    }
}
