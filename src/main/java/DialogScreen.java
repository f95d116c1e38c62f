import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The high-score screen: the table of the five best names and scores, which the game keeps in
 * its highScoreNames and highScoreValues and record store "B", and the entry of a name for a
 * new score that makes the table. Leaving it hands the display back to the game's main menu.
 */
public final class DialogScreen extends Canvas {
    public int contentY;
    public int textColor;
    public int highlightColor;
    public int footerX;
    public int footerY;
    public int footerWidth;
    public int footerColor;
    private final String title;
    private final GameScreen owner;
    private final Font font;
    private final int leftSoftKey;
    private final int rightSoftKey;
    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private final int screenWidth;
    private final int screenHeight;
    private int contentX;
    private int listX;
    private int listY;
    // The score waiting for a name, -1 while the table is shown; the row of the newest entry.
    private int result = -1;
    private int place = -1;
    // The name being entered: its last letter is the one the keys change.
    private final StringBuffer name = new StringBuffer();

    // The game always passes mode 1, the table with its name entry; no other mode exists.
    public DialogScreen(String title, GameScreen owner, Font font, int leftSoftKey, int rightSoftKey, int mode,
            int x, int y, int width, int height, int screenWidth, int screenHeight) {
        // The screen covers the whole display, and paint fills all of it black before drawing the
        // box.
        setFullScreenMode(true);
        this.title = title;
        this.owner = owner;
        this.font = font;
        this.leftSoftKey = leftSoftKey;
        this.rightSoftKey = rightSoftKey;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
    }

    public void setContentX(int contentX) {
        this.contentX = contentX;
    }

    public void setContentY(int contentY) {
        this.contentY = contentY;
    }

    public void setListX(int listX) {
        this.listX = listX;
    }

    public void setListY(int listY) {
        this.listY = listY;
    }

    // A score enters the table when the table is not full or the score beats its lowest entry.
    public boolean accepts(int score) {
        Vector scores = owner.highScoreValues;
        // An empty table accepts any positive score, since the size check comes first and
        // lastElement is never asked of an empty vector. A score of zero never enters.
        return score > 0 && (scores.size() < 5 || score > ((Integer) scores.lastElement()).intValue());
    }

    public void setResult(int score) {
        result = score;
        // The name always starts as the single letter A, so it is never empty; keyPressed and
        // paint both rely on it having a last letter.
        name.setLength(0);
        name.append('A');
    }

    public void show() {
        repaint();
    }

    // While a name is entered, up and down change its last letter, right adds a letter, left takes
    // one back, and fire or a soft key enters the name. Over the table, fire or a soft key leaves.
    // The number keys 2, 4, 5, 6 and 8 act as the directions and fire, as in the game.
    protected void keyPressed(int key) {
        boolean soft = key == leftSoftKey || key == rightSoftKey;
        // Soft keys get no game action, so they count only as fire.
        int action = soft ? 0 : getGameAction(key);
        boolean fire = soft || key == KEY_NUM5 || action == FIRE;
        if (result < 0) {
            if (fire) {
                Display.getDisplay(GameMidlet.midlet).setCurrent(owner);
                owner.returnToMainMenu();
            }
            return;
        }
        int last = name.length() - 1;
        if (key == KEY_NUM2 || action == UP || key == KEY_NUM8 || action == DOWN) {
            // Stepping by 25 is stepping back one, modulo 26: down from A gives (0 + 25) % 26 =
            // 25, which is Z, and up from Z gives (25 + 1) % 26 = 0, which is A.
            int step = key == KEY_NUM2 || action == UP ? 1 : 25;
            name.setCharAt(last, (char) ('A' + (name.charAt(last) - 'A' + step) % 26));
        } else if ((key == KEY_NUM6 || action == RIGHT) && name.length() < 8) {
            name.append('A');
        } else if ((key == KEY_NUM4 || action == LEFT) && last > 0) {
            name.setLength(last);
        } else if (fire) {
            enter();
        }
        repaint();
    }

    // Places the score under every score as high, keeps five, and writes the table to record
    // store "B", one record a row: the name in UTF, then the score as an int.
    private void enter() {
        Vector names = owner.highScoreNames;
        Vector scores = owner.highScoreValues;
        place = 0;
        // Ties go below: with 20000, 15000, 10000 in the table, a new 15000 takes row 2, under the
        // older 15000.
        while (place < scores.size() && ((Integer) scores.elementAt(place)).intValue() >= result) {
            place++;
        }
        names.insertElementAt(name.toString(), place);
        scores.insertElementAt(new Integer(result), place);
        // Any sixth row falls off, and the scores are cut to the same length so the two lists stay
        // paired.
        names.setSize(Math.min(5, names.size()));
        scores.setSize(names.size());
        // From here on the table is shown, with the row at place highlighted.
        result = -1;
        try {
            // The whole store is dropped first so that the rows of the new table get record ids 1
            // to 5 in order. It fails when no store exists yet, which is ignored.
            RecordStore.deleteRecordStore("B");
        } catch (Exception e) {
        }
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("B", true);
            for (int i = 0; i < names.size(); i++) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeUTF((String) names.elementAt(i));
                out.writeInt(((Integer) scores.elementAt(i)).intValue());
                byte[] record = bytes.toByteArray();
                store.addRecord(record, 0, record.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // Any failure while writing leaves the table in memory as entered. If opening failed,
            // store is null, and the exception from this call is swallowed too.
            try {
                store.closeRecordStore();
            } catch (Exception closeException) {
            }
        }
    }

    protected void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setFont(font);
        g.setColor(0x6B5138);
        g.fillRect(x, y, width, height);
        g.setColor(0);
        g.drawRect(x, y, width, height);
        g.setColor(textColor);
        // The title is centred in the box, 2 pixels below its top.
        g.drawString(title, x + (width - font.stringWidth(title)) / 2, y + 2, Graphics.TOP | Graphics.LEFT);
        // Scores end as far in from the right edge as the list starts from the left: with x 4,
        // width 120 and listX 10, right is 118.
        int right = x + width - (listX - x);
        if (result >= 0) {
            // The name so far, its last letter underlined, and the score it is for.
            g.drawString(name.toString(), contentX, contentY, Graphics.TOP | Graphics.LEFT);
            // The underline starts after every letter but the last and is as wide as that last
            // letter.
            int underX = contentX + font.stringWidth(name.toString().substring(0, name.length() - 1));
            g.drawLine(underX, contentY + font.getHeight(), underX + font.charWidth(name.charAt(name.length() - 1)), contentY + font.getHeight());
            g.drawString(String.valueOf(result), right, contentY, Graphics.TOP | Graphics.RIGHT);
        }
        Vector names = owner.highScoreNames;
        Vector scores = owner.highScoreValues;
        // The area below listY is always split into five rows, so a shorter table leaves the lower
        // rows empty.
        int rowHeight = (y + height - listY) / 5;
        for (int i = 0; i < names.size(); i++) {
            g.setColor(i == place ? highlightColor : textColor);
            g.drawString((i + 1) + " " + names.elementAt(i), listX, listY + i * rowHeight, Graphics.TOP | Graphics.LEFT);
            g.drawString(scores.elementAt(i).toString(), right, listY + i * rowHeight, Graphics.TOP | Graphics.RIGHT);
        }
        g.setColor(footerColor);
        // The footer is a bar 2 pixels high.
        g.fillRect(footerX, footerY, footerWidth, 2);
    }
}
