import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen game canvas for a fixed 128x160 layout: paints the current screen state and menus,
 * and receives media player events through PlayerListener.
 */
public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    public static Image sheetImage;
    public static final StringBuffer textBuffer = new StringBuffer();
    public static final StringBuffer scratchBuffer = new StringBuffer();
    public static Image[] images = new Image[49];
    public static Sprite[] sprites = null;
    public static int charSpacing;
    public static int charHeight;
    public static Font font = Font.getFont(0, 0, 8);
    public static int fontHeight = font.getHeight();
    public static int screenState;
    public static int nextState;
    public static int coins;
    public static int delayLimit = 3000;
    public static int bestScore = 9999;
    public static int keyMask = 0;
    public static int counterB = 0;
    public int cursorX;
    public int cursorY;
    public int sideMargin = 0;
    public int doubleMargin = 0;
    public Image rotateImage = null;
    public int arrowLeftX;
    public int arrowRightX;
    public int arrowY;
    public static RecordStore saveStore = null;
    public static boolean soundEnabled;
    public static byte soundVolume;
    public static boolean musicEnabled;
    public static byte musicVolume;
    public static boolean optionOneOn;
    public static int lastMaxTotal;
    public LayerManager layers;
    public static int level;
    public static int cursorRow;
    public static int selectedCell;
    public static int ammo;
    public static int bonusTimer;
    public static int comboCount;
    public static int emptySlot;
    public static int cameraX;
    public static int cameraY;
    public static int gold;
    public static int experience;
    public static int energy;
    public static int bonusCount;
    public static int menuSelection;
    public static int currentLevel;
    public static int menuCount = 0;
    public static boolean topBarDirty;
    public static boolean bottomBarDirty;
    public static int barHeight = 14;
    public Vector items;
    public int linesPerPage;
    public int pageIndex;
    public int pageCount;
    public TextRenderer textLayout = null;
    public static int selectorIndex;
    public static int selectedOptionsMenuItem;
    private Vector menuItems = null;
    private Vector altOptionKeys = null;
    public static int fadeOffset;

    /**
     * Fixes the 16-pixel side margins that every menu box uses later. It must run before those
     * boxes are drawn.
     */
    private void drawSplash(Graphics g) {
        this.sideMargin = 16;
        this.doubleMargin = this.sideMargin * 2;
        g.setClip(0, 0, 128, 160);
        g.setColor(0);
        g.fillRect(0, 0, 128, 160);
        if (sheetImage != null) {
            g.drawImage(sheetImage, 64, 80, 3);
        }
    }

    /**
     * Clip width covers the full screen height and the text is lower-cased before drawing. The
     * text is drawn one pixel below y.
     */
    private void drawClippedText(Graphics g, String text, int y, int clipX, int clipW) {
        g.setClip(clipX, 0, clipW, 160);
        textBuffer.setLength(0);
        textBuffer.append(text.toLowerCase());
        g.setColor(16777215);
        drawCenteredString(textBuffer.toString(), y + 1, g);
    }

    private void drawMenuLabel(Graphics g, String text, int y) {
        drawClippedText(g, text, y, this.sideMargin, 128 - this.doubleMargin);
    }

    /**
     * Two separator lines are drawn above the row. When highlighted, an orange fill replaces the
     * light line and the text turns white; otherwise it stays black.
     */
    private void drawMenuRow(Graphics g, String text, int y, boolean highlighted) {
        int x = this.sideMargin + 7;
        int w = (128 - this.doubleMargin) - 9;
        g.setColor(0);
        g.drawLine(x, y - 2, (128 - x) + 4, y - 2);
        g.setColor(10785407);
        g.drawLine(x, y - 1, (128 - x) + 4, y - 1);
        g.setColor(0);
        if (highlighted) {
            g.setColor(16419586);
            g.fillRect(x, y - 1, w, fontHeight + 2);
            g.setColor(15750144);
            g.drawLine(x, y - 1, (128 - x) + 4, y - 1);
            g.setColor(16777215);
        }
        drawCenteredString(text.toLowerCase(), y, g);
    }

    private void drawOptionRow(Graphics g, String label, String value, int y, boolean highlighted) {
        int x = this.sideMargin + 7;
        int w = (128 - this.doubleMargin) - 9;
        g.setClip(x, 0, w, 160);
        g.setColor(0);
        g.drawLine(x, y - 1, (128 - x) + 4, y - 1);
        g.setColor(10785407);
        g.drawLine(x, y, (128 - x) + 4, y);
        g.setColor(0);
        if (highlighted) {
            g.setColor(16419586);
            g.fillRect(x, y, w, fontHeight + 1);
            g.setColor(15750144);
            g.drawLine(x, y, (128 - x) + 4, y);
            g.setColor(16777215);
        }
        drawLeftString(label.toLowerCase(), y, g);
        // The value gets a wider clip than the label, so it is right-aligned against the box
        // margin and not the row's inner edge.
        g.setClip(this.sideMargin, 0, 128 - this.doubleMargin, 160);
        drawRightString(value.toLowerCase(), y, g);
        g.setColor(0);
    }

    private void drawSelectionMenu(Graphics g) {
        // fadeOffset moves the 25-pixel bar up from the bottom. At 0 it fills rows 135 to 159.
        int menuPosY = 135 - fadeOffset;
        sprites[20].setFrame(0);
        sprites[20].setPosition(0, menuPosY);
        sprites[20].paint(g);
        sprites[20].setFrame(1);
        sprites[20].setPosition(114, menuPosY);
        sprites[20].paint(g);
        g.setColor(7033144);
        g.fillRect(14, menuPosY, 100, 25);
        g.setColor(0);
        g.drawLine(14, menuPosY, 114, menuPosY);
        g.drawLine(14, menuPosY + 1, 114, menuPosY + 1);
        g.drawLine(14, (160 - fadeOffset) - 1, 114, (160 - fadeOffset) - 1);
        g.drawLine(14, (160 - fadeOffset) - 2, 114, (160 - fadeOffset) - 2);
        g.setColor(12630202);
        g.drawLine(14, menuPosY + 3, 114, menuPosY + 3);
        g.drawLine(14, (160 - fadeOffset) - 4, 114, (160 - fadeOffset) - 4);
        // Vertically centres one text line inside the 25-pixel bar. With fontHeight 13 it sits 6
        // pixels below menuPosY.
        int textY = menuPosY + ((25 - fontHeight) / 2);
        g.setColor(5256989);
        g.fillRect(29, textY - 1, 70, fontHeight + 1);
        g.setColor(4008470);
        g.drawLine(29, textY - 1, 98, textY - 1);
        g.drawLine(29, textY + fontHeight, 98, textY + fontHeight);
        g.setClip(29, menuPosY, 70, 25);
        g.setColor(16777215);
        // selectorIndex must be a valid index into menuItems, and menuItems must be set before
        // this state is drawn.
        drawCenteredString(this.menuItems.elementAt(selectorIndex).toString(), textY, g);
        g.setClip(0, 0, 128, 160);
        this.arrowLeftX = 16;
        this.arrowY = menuPosY + 8;
        sprites[40].setFrame(0);
        sprites[40].setPosition(this.arrowLeftX, this.arrowY);
        sprites[40].paint(g);
        this.arrowRightX = 99;
        sprites[40].setFrame(1);
        sprites[40].setPosition(this.arrowRightX, this.arrowY);
        sprites[40].paint(g);
    }

    private void drawItemPanel(Graphics g) {
        // Paging: page p starts at item p * linesPerPage. pageIndex must stay below pageCount, or
        // the first line falls past the item list.
        int firstLine = this.pageIndex * this.linesPerPage;
        this.items.size();
        int lineHeight = fontHeight + 1;
        // Panel height is the item lines plus a header row and fixed padding, then 7 more. With
        // fontHeight 13 and 5 lines: 70 + 20 + 12 + 7 = 109.
        int panelH = this.linesPerPage * lineHeight + (lineHeight + 6) + 12;
        panelH += 7;
        g.setColor(7033144);
        g.fillRect(1, 5, 126, panelH);
        g.setColor(0);
        g.drawLine(2, 5, 126, 5);
        g.drawLine(1, 6, 1, 5 + panelH - 1);
        g.drawLine(127, 6, 127, 5 + panelH - 1);
        g.drawLine(2, 5 + panelH, 126, 5 + panelH);
        g.setColor(12630202);
        g.drawLine(2, 7, 125, 7);
        g.drawLine(2, 9, 125, 9);
        g.drawLine(3, 6, 3, 5 + panelH - 2);
        g.drawLine(5, 6, 5, 5 + panelH - 2);
        g.drawLine(7, 6, 7, 5 + panelH - 2);
        g.drawLine(125, 7, 125, 5 + panelH - 2);
        g.drawLine(3, 5 + panelH - 2, 125, 5 + panelH - 2);
        g.drawImage(images[38], 0, 4, 20);
        g.drawImage(images[18], 129, 4, 24);
        drawClippedText(g, getString("41"), 9, 1, 126);
        g.setColor(0);
        g.drawLine(8, 11 + lineHeight, 124, 11 + lineHeight);
        int listTop = 4 + (lineHeight + 4);
        sprites[47].setFrame(1);
        sprites[47].setPosition(59, 5 + listTop);
        sprites[47].paint(g);
        g.setClip(0, 0, 128, 160);
        g.setColor(16777215);
        this.textLayout.wrapText = false;
        this.textLayout.lineSpacing = 1;
        this.textLayout.drawLines(this.items, firstLine, 11, 5 + listTop + 6, 116, panelH - lineHeight - 7 - 12, g);
        sprites[47].setFrame(0);
        sprites[47].setPosition(59, 5 + listTop + 6 + this.linesPerPage * lineHeight);
        sprites[47].paint(g);
        drawFooter(g);
        if (this.pageCount > 1) {
            textBuffer.setLength(0);
            // Shown one-based, for example "1/3", and only when there is more than one page.
            textBuffer.append(this.pageIndex + 1);
            textBuffer.append("/");
            textBuffer.append(this.pageCount);
            drawSideButton(g, textBuffer.toString(), false);
        }
    }

    private void drawOptionsMenu(Graphics g) {
        int cellH = fontHeight + 2;
        int footerOffset = 4;
        int footerHeight = 2;
        // Title row plus three option rows plus padding. With fontHeight 13, cellH is 15 and
        // menuHeight 4 + 15 + 45 + 2 = 66, centred at boxY 47.
        int menuHeight = footerOffset + cellH + (3 * cellH) + footerHeight;
        drawFooter(g);
        String backLabel = getString("51");
        drawSideButton(g, backLabel, false);
        g.setClip(this.sideMargin - 1, 0, (128 - this.sideMargin) + 2, 160);
        int boxY = (160 - menuHeight) / 2;
        int boxW = 128 - this.doubleMargin;
        g.setColor(7033144);
        g.fillRect(this.sideMargin, boxY, boxW, menuHeight);
        g.setColor(0);
        g.drawLine(this.sideMargin + 1, boxY, (this.sideMargin + boxW) - 1, boxY);
        g.drawLine(this.sideMargin, boxY + 1, this.sideMargin, (boxY + menuHeight) - 1);
        g.drawLine(this.sideMargin + boxW, boxY + 1, this.sideMargin + boxW, (boxY + menuHeight) - 1);
        g.drawLine(this.sideMargin + 1, boxY + menuHeight, (this.sideMargin + boxW) - 1, boxY + menuHeight);
        g.setColor(12630202);
        g.drawLine(this.sideMargin + 1, boxY + 2, (this.sideMargin + boxW) - 2, boxY + 2);
        g.drawLine(this.sideMargin + 1, boxY + 4, (this.sideMargin + boxW) - 2, boxY + 4);
        g.drawLine(this.sideMargin + 2, boxY + 1, this.sideMargin + 2, (boxY + menuHeight) - 2);
        g.drawLine(this.sideMargin + 4, boxY + 1, this.sideMargin + 4, (boxY + menuHeight) - 2);
        g.drawLine(this.sideMargin + 6, boxY + 1, this.sideMargin + 6, (boxY + menuHeight) - 2);
        g.drawLine((this.sideMargin + boxW) - 2, boxY + 2, (this.sideMargin + boxW) - 2, (boxY + menuHeight) - 2);
        g.drawLine(this.sideMargin + 2, (boxY + menuHeight) - 2, (this.sideMargin + boxW) - 2, (boxY + menuHeight) - 2);
        g.drawImage(images[38], this.sideMargin - 1, boxY - 1, 20);
        g.drawImage(images[18], this.sideMargin + boxW + 2, boxY - 1, 24);
        String title = getString("39");
        drawMenuLabel(g, title, boxY + 4);
        int menuYStart = 5;
        int rowY = boxY + menuYStart + cellH;
        System.out.println("selectedOptionsMenuItem: " + selectedOptionsMenuItem);
        g.setColor(61440);
        getWidth();
        getWidth();
        // A row counts as highlighted when its top lies within [highlightY, highlightY + cellH].
        // highlightY is one pixel above the selected row, so exactly one row matches.
        int highlightY = rowY + (selectedOptionsMenuItem * cellH) + -1;
        g.setColor(0);
        String option1Label = getString("46");
        String option1Value = optionOneOn ? getString("53") : getString("54");
        drawOptionRow(g, option1Label, option1Value, rowY, rowY >= highlightY && rowY <= highlightY + cellH);
        rowY += cellH;
        String option2Label = getString("47");
        String option2Value = musicEnabled ? getString("53") : getString("54");
        drawOptionRow(g, option2Label, option2Value, rowY, rowY >= highlightY && rowY <= highlightY + cellH);
        rowY += cellH;
        String option3Label = getString("49");
        String option3Value = soundEnabled ? getString("53") : getString("54");
        drawOptionRow(g, option3Label, option3Value, rowY, rowY >= highlightY && rowY <= highlightY + cellH);
    }

    private void drawSecondaryMenu(Graphics g) {
        g.setClip(0, 0, 128, 160);
        int menuPosY = 135 - fadeOffset;
        System.out.println("menuPosY: " + menuPosY);
        sprites[20].setFrame(0);
        sprites[20].setPosition(0, menuPosY);
        sprites[20].paint(g);
        sprites[20].setFrame(1);
        sprites[20].setPosition(114, menuPosY);
        sprites[20].paint(g);
        g.setColor(7033144);
        g.fillRect(14, menuPosY, 100, 25);
        g.setColor(0);
        g.drawLine(14, menuPosY, 114, menuPosY);
        g.drawLine(14, menuPosY + 1, 114, menuPosY + 1);
        g.drawLine(14, (160 - fadeOffset) - 1, 114, (160 - fadeOffset) - 1);
        g.drawLine(14, (160 - fadeOffset) - 2, 114, (160 - fadeOffset) - 2);
        g.setColor(12630202);
        g.drawLine(14, menuPosY + 3, 114, menuPosY + 3);
        g.drawLine(14, (160 - fadeOffset) - 4, 114, (160 - fadeOffset) - 4);
        int textY = menuPosY + ((25 - fontHeight) / 2);
        g.setColor(5256989);
        g.fillRect(29, textY - 1, 70, fontHeight + 1);
        g.setColor(4008470);
        g.drawLine(29, textY - 1, 98, textY - 1);
        g.drawLine(29, textY + fontHeight, 98, textY + fontHeight);
        g.setClip(29, menuPosY, 70, 25);
        g.setColor(16777215);
        // selectorIndex indexes altOptionKeys here, so it must also fit that list's size.
        drawCenteredString(this.altOptionKeys.elementAt(selectorIndex).toString(), textY, g);
        g.setClip(0, 0, 128, 160);
        this.arrowY = menuPosY + 8;
        sprites[40].setFrame(0);
        sprites[40].setPosition(16, this.arrowY);
        sprites[40].paint(g);
        sprites[40].setFrame(1);
        sprites[40].setPosition(99, this.arrowY);
        sprites[40].paint(g);
    }

    private void drawMainMenu(Graphics g) {
        int cellH = fontHeight + 3;
        // Room for the title row plus menuCount + 1 item rows, one pixel less per row, plus border
        // padding. With fontHeight 13 and menuCount 3: 16 * 5 - 1 + 6 = 85, and boxY = (160 - 85)
        // / 2 = 37.
        int menuHeight = cellH * (menuCount + 2) - 1 + 4 + 2;
        drawFooter(g);
        g.setClip(this.sideMargin - 1, 0, (128 - this.sideMargin) + 2, 160);
        int boxY = (160 - menuHeight) / 2;
        int boxW = 128 - this.doubleMargin;
        g.setColor(7033144);
        g.fillRect(this.sideMargin, boxY, boxW, menuHeight);
        g.setColor(0);
        g.drawLine(this.sideMargin + 1, boxY, (this.sideMargin + boxW) - 1, boxY);
        g.drawLine(this.sideMargin, boxY + 1, this.sideMargin, (boxY + menuHeight) - 1);
        g.drawLine(this.sideMargin + boxW, boxY + 1, this.sideMargin + boxW, (boxY + menuHeight) - 1);
        g.drawLine(this.sideMargin + 1, boxY + menuHeight, (this.sideMargin + boxW) - 1, boxY + menuHeight);
        g.setColor(12630202);
        g.drawLine(this.sideMargin + 1, boxY + 2, (this.sideMargin + boxW) - 2, boxY + 2);
        g.drawLine(this.sideMargin + 1, boxY + 4, (this.sideMargin + boxW) - 2, boxY + 4);
        g.drawLine(this.sideMargin + 2, boxY + 1, this.sideMargin + 2, (boxY + menuHeight) - 2);
        g.drawLine(this.sideMargin + 4, boxY + 1, this.sideMargin + 4, (boxY + menuHeight) - 2);
        g.drawLine(this.sideMargin + 6, boxY + 1, this.sideMargin + 6, (boxY + menuHeight) - 2);
        g.drawLine((this.sideMargin + boxW) - 2, boxY + 2, (this.sideMargin + boxW) - 2, (boxY + menuHeight) - 2);
        g.drawLine(this.sideMargin + 2, (boxY + menuHeight) - 2, (this.sideMargin + boxW) - 2, (boxY + menuHeight) - 2);
        g.drawImage(images[38], this.sideMargin - 1, boxY - 1, 20);
        g.drawImage(images[18], this.sideMargin + boxW + 2, boxY - 1, 24);
        String title = getString("11");
        drawMenuLabel(g, title, boxY + 4);
        int rowY = boxY + (cellH + 5);
        // The loop runs through menuCount inclusive, but only indices 0 to 3 draw a row. Higher
        // indices still advance rowY, leaving blank space.
        for (int i = 0; i <= menuCount; i++) {
            switch (i) {
                case 0:
                    drawMenuRow(g, getString("8"), rowY, i == menuSelection);
                    break;
                case 1:
                    drawMenuRow(g, getString("7"), rowY, i == menuSelection);
                    break;
                case 2:
                    drawMenuRow(g, getString("6"), rowY, i == menuSelection);
                    break;
                case 3:
                    drawMenuRow(g, getString("5"), rowY, i == menuSelection);
                    break;
            }
            rowY += cellH;
        }
    }

    /**
     * State 3 draws the game only when nextState is 17 or 18, otherwise nothing. States 21 and
     * unknown states draw no game view.
     */
    private void drawByState(Graphics g) {
        switch (screenState) {
            case 3:
                if (!(nextState == 17 || nextState == 18)) {
                    return;
                }
                drawGameScreen(g);
                return;

            case 5:
            case 17:
            case 18:
                drawGameScreen(g);
                return;
            case 13:
                drawGameScreen(g);
                drawCenteredMessage(g);
                return;
            case 20:
            case 22:
                drawGameScreen(g);
                drawOverlayPanel(g);
                return;
            case 21:
                drawOverlayPanel(g);
                return;
            case 23:
                drawGameScreen(g);
                drawSelectorPanel(g);
                return;
            case 24:
                drawGameScreen(g);
                drawSelectorPanel(g);
                return;
            default:
                return;
        }
    }

    /**
     * The icon frame is painted 15 pixels left of barX, so barX must be at least 15 to keep the
     * icon on screen. The end cap image goes at the bar's right edge.
     */
    private static void drawProgressBar(Graphics g, int frameIndex, int barX, int barY, int barW, int barH) {
        sprites[29].setFrame(frameIndex);
        sprites[29].setPosition(barX - 15, barY);
        sprites[29].paint(g);
        g.setColor(4008470);
        g.fillRect(barX, barY, barW, barH);
        g.setColor(0);
        g.drawLine(barX, barY, barX + barW, barY);
        g.drawLine(barX, (barY + barH) - 1, barX + barW, (barY + barH) - 1);
        g.drawLine(barX + barW, barY, barX + barW, (barY + barH) - 1);
        g.drawImage(images[31], barX + barW, barY, 20);
    }

    private void drawLevelTab(Graphics g, int y, int barW) {
        scratchBuffer.setLength(0);
        scratchBuffer.append(currentLevel + 1);
        int len = scratchBuffer.length();
        drawProgressBar(g, 0, 20, y, barW, 10);
        // Centres the digits in the bar, each taking charSpacing + 1 pixels. For level index 9 the
        // text is "10" (len 2); with charSpacing 4 and barW 16, numX = 20 + (16 - 10) / 2 = 23.
        int numX = 20 + ((barW - len * (charSpacing + 1)) / 2);
        drawNumber(scratchBuffer.toString(), numX, y + ((10 - charHeight) / 2), g);
    }

    private void drawScoreTab(Graphics g, int y, int barW) {
        scratchBuffer.setLength(0);
        scratchBuffer.append(energy);
        int len = scratchBuffer.length();
        // Centres the bar together with its 15-pixel icon. With barW 16, barX = (128 - 16 + 15) /
        // 2 = 63, so the icon starts at 48.
        int barX = (128 - barW + 15) / 2;
        drawProgressBar(g, 1, barX, y, barW, 10);
        int numX = barX + ((barW - len * (charSpacing + 1)) / 2);
        drawNumber(scratchBuffer.toString(), numX, y + ((10 - charHeight) / 2), g);
    }

    private void drawCountTab(Graphics g, int y, int barW) {
        scratchBuffer.setLength(0);
        scratchBuffer.append(experience);
        int len = scratchBuffer.length();
        int barX = 123 - barW;
        drawProgressBar(g, 2, barX, y, barW, 10);
        int numX = barX + ((barW - len * (charSpacing + 1)) / 2);
        drawNumber(scratchBuffer.toString(), numX, y + ((10 - charHeight) / 2), g);
    }

    private void drawBonusTab(Graphics g, int y, int barW) {
        scratchBuffer.setLength(0);
        scratchBuffer.append(bonusCount);
        int len = scratchBuffer.length();
        int barX;
        // The bar starts at 61 - barW, but never right of the centred position (143 - barW) / 2.
        // With barW 16 that gives min(45, 63) = 45.
        if ((barX = 61 - barW) > (128 - barW + 15) / 2) {
            barX = (128 - barW + 15) / 2;
        }
        drawProgressBar(g, 3, barX, y, barW, 10);
        int numX = barX + ((barW - len * (charSpacing + 1)) / 2);
        drawNumber(scratchBuffer.toString(), numX, y + ((10 - charHeight) / 2), g);
    }

    private void drawGoldTab(Graphics g, int y, int barW) {
        scratchBuffer.setLength(0);
        scratchBuffer.append(gold);
        int len = scratchBuffer.length();
        int barX = 123 - barW;
        drawProgressBar(g, 4, barX, y, barW, 10);
        int numX = barX + ((barW - len * (charSpacing + 1)) / 2);
        drawNumber(scratchBuffer.toString(), numX, y + ((10 - charHeight) / 2), g);
    }

    private void drawGameScreen(Graphics g) {
        // The play area leaves barHeight rows free at the top and the bottom for the two status
        // bars. With barHeight 14 it spans rows 14 to 145, a height of 132.
        g.setClip(0, barHeight, 128, 160 - 2 * barHeight);
        g.setClip(0, barHeight, 128, 160 - 2 * barHeight);
        // Layers are shifted by the camera and moved down by barHeight, so world row cameraY lands
        // on the first row below the top bar.
        this.layers.paint(g, -cameraX, -cameraY + barHeight);
        g.setClip(0, barHeight, 128, 160 - 2 * barHeight);
        drawGroundItems(g);
        drawUnits(g);
        drawProjectiles(g);
        drawEffects(g);
        drawCursor(g);
        // The status bars are repainted only when their values changed
        if (topBarDirty) {
            g.setClip(0, 0, 128, barHeight);
            g.setColor(7033144);
            g.fillRect(0, 0, 128, barHeight);
            g.setColor(12630202);
            g.drawLine(0, barHeight - 3, 128, barHeight - 3);
            g.setColor(0);
            g.drawLine(0, barHeight - 1, 128, barHeight - 1);
            g.setClip(0, 0, 128, barHeight);
            drawLevelTab(g, 1, 16);
            drawScoreTab(g, 1, 16);
            drawCountTab(g, 1, 16);
            topBarDirty = false;
        }
        if (bottomBarDirty) {
            g.setClip(0, 160 - barHeight, 128, barHeight);
            g.setColor(7033144);
            g.fillRect(0, 160 - barHeight, 128, barHeight);
            g.setColor(12630202);
            g.drawLine(0, 160 - barHeight + 2, 128, 160 - barHeight + 2);
            g.setColor(0);
            g.drawLine(0, 160 - barHeight, 128, 160 - barHeight);
            g.setClip(0, 160 - barHeight, 128, barHeight);
            drawBonusTab(g, 160 - barHeight + 3, 16);
            drawGoldTab(g, 160 - barHeight + 3, 32);
            bottomBarDirty = false;
        }
        drawHud(g);
        drawPopups(g);
        drawFadeOverlay(g);
    }

    private void drawCenteredMessage(Graphics g) {
        g.setColor(0);
        drawMessageBox(g, getString("61"));
    }

    public final void paint(Graphics g) {
        g.setFont(font);
        // Portrait or square screens draw the game. A landscape screen draws only the rotate
        // image, and none of the state or menu layers.
        if (getWidth() <= getHeight()) {
            drawByState(g);
            drawMenuLayer(g);
            drawTopLayer(g);
            return;
        }
        // Landscape orientation: show the rotate-device image
        if (this.rotateImage == null) {
            // Loaded on the first landscape paint and then kept. If loading yields null it is
            // tried again on every landscape paint, and only the black fill is shown.
            this.rotateImage = loadImage("/rot.png");
        }
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (this.rotateImage != null) {
            g.drawImage(this.rotateImage, getWidth() / 2, getHeight() / 2, 3);
        }
    }

    /**
     * Defaults: every switch on and both volumes at 50. Nothing is written to the record store
     * here.
     */
    private static void resetOptions() {
        soundEnabled = true;
        soundVolume = 50;
        musicEnabled = true;
        musicVolume = 50;
        optionOneOn = true;
    }

    // Writes the current settings as the first record when the store is still empty
    private static void saveOptions() {
        try {
            // Record store "A" is created if absent; the settings are written only when it holds
            // no records, so a store that already has records keeps its old first record
            // untouched.
            saveStore = RecordStore.openRecordStore("A", true);
            if (saveStore.getNumRecords() == 0) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                dos.writeBoolean(soundEnabled);
                dos.writeByte(soundVolume);
                dos.writeBoolean(musicEnabled);
                dos.writeByte(musicVolume);
                dos.writeBoolean(optionOneOn);
                // Record layout: boolean, byte, boolean, byte, boolean, then a 4-byte int, 9 bytes
                // in all. Anything that reads this record must use the same order and types.
                dos.writeInt(menuCount);
                byte[] optionsData = baos.toByteArray();
                saveStore.addRecord(optionsData, 0, optionsData.length);
            }
            // The store is closed whether or not a record was added. Any exception is swallowed,
            // so a failed save leaves no trace and the settings stay only in memory.
            saveStore.closeRecordStore();
        } catch (Exception e) {
        }
    }
}
