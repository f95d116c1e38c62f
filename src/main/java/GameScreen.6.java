import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas
        implements Runnable, PlayerListener {
    // ── display / game state ──────────────────────────────────────────────────

    public static Image backgroundImage;

    // ── font / digit rendering ────────────────────────────────────────────────
    public static final StringBuffer strNumberSB   = new StringBuffer();
    public static final StringBuffer strNumberSB2  = new StringBuffer();

    // ── sprite system ─────────────────────────────────────────────────────────
    public  static       Image[]  images       = new Image[49];
    public  static       Sprite[] sprites      = null;

    public static int NUMB_WIDTH;
    public static int NUMB_HEIGHT;

    public static Font CUSTOM_FONT =
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int FONT_HEIGHT  = CUSTOM_FONT.getHeight();

    // ── state machine ─────────────────────────────────────────────────────────
    public static int screenState;

    public int tick = 0;
    public int scrollX;
    public int scrollY;
    public int step;
    public int delay = 120;
    public int margin = 5;
    public int innerWidth = 128 - 2 * margin;

    public static int visibleBulletCount;
    public static int level;
    public static int cursorRow;
    public static int ammo;
    public static int bonusTimer;
    public static int comboCount;

    public static int[] bulletKinds = new int[200];
    public static int[] bulletLevels = new int[200];
    public static int[] barPattern = {1,0,0, 1,0,0, 1,0,0,0, 1,0,0,0,0, 1};

    public static int emptySlot;
    public static int frameCount;
    public static int cursor;
    public static int killCount;
    public static int bonusCount;
    public static int frameWidth;
    public static int frameHeight;
    public static int bannerX;
    public static int bannerOffsetY;
    public static int colorIndex;
    public static int cameraX;
    public static int columnWidth;
    public static int starCount;
    public static int attackValue;
    public static int defenseValue;
    public static int lastScore;
    public static int comboCount2;
    public static int comboTimer;
    public static int maxCombo;
    public static int maxSpeed;
    public static int columnCount;
    public static int arcCount;
    public static int arcX;
    public static int arcY;
    public static int arcRadiusX;
    public static int arcRadiusY;
    public static int arcStartAngle;

    public static String statusText;
    public static boolean gameWon;
    public static boolean gameLost;
    public static int arcSweepAngle;
    public static Image cursorImage = null;
    public static Image bannerImage = null;
    public byte dialogActive;

    public static int arcGroup;
    public static int ammo2;
    public static int ammoMax;
    public static int arcDeltaAngle;
    public static int gold2;
    public static int ownedXOne;
    public static int ownedXTwo;
    public static int ownedYOne;
    public static int ownedYTwo;
    public static int lastAction;
    public static int panelY;
    public static int canvasWidth;
    public static int canvasHeight;
    public static boolean audioOn;
    public static int panelOffset;
    public static int panelMaxOffset;
    public static int scrollStartY;
    public static boolean helpShown2;
    public static int listOffsetX;
    public static int cameraX2;
    public static int cameraY2;
    public static int listHeight;
    public static boolean cameraLocked;
    public static int experience;
    public static int bonusA;
    public static int bonusB;

    public static int barHeight = 14;

    public Vector       items;
    public int          linesPerPage;
    public int          pageIndex;
    public int          pageCount;

    public TextRenderer textLayout   = null;

    /** Draws the dialog frame on the off-screen buffer. */
    private static void drawFrame(Graphics graphics) {
        graphics.setColor(0x6B5138);
        graphics.fillRect(0, 0, frameWidth + 1, frameHeight + 1);
        graphics.setColor(0x000000);
        graphics.drawLine(1, 0, frameWidth - 1, 0);
        graphics.drawLine(0, 1, 0, frameHeight - 1);
        graphics.drawLine(frameWidth, 1, frameWidth, frameHeight - 1);
        graphics.drawLine(1, frameHeight, frameWidth - 1, frameHeight);
        graphics.setColor(0xC0B8BA);
        graphics.drawLine(1, 2, frameWidth - 2, 2);
        graphics.drawLine(1, 4, frameWidth - 2, 4);
        graphics.drawLine(2, 1, 2, frameHeight - 2);
        graphics.drawLine(4, 1, 4, frameHeight - 2);
        graphics.drawLine(6, 1, 6, frameHeight - 2);
        graphics.drawLine(frameWidth - 2, 2, frameWidth - 2, frameHeight - 2);
        graphics.drawLine(2, frameHeight - 2, frameWidth - 2, frameHeight - 2);
        if (frameCount == 1) {
            // open the right edge towards the side panel
            graphics.setColor(0x6B5138);
            // In layout 1 a strip of the right border is painted over in the fill colour, cameraX
            // - 1 px tall, the same height drawSidePanel uses, so the frame and side panel join
            // without a line.
            graphics.fillRect(frameWidth - 2, bannerOffsetY + 1, 3, cameraX - 1);
            // The four markers are 13 px apart, which matches the 13 px row pitch of the stat
            // boxes in drawStatsPanel.
            int rowY = bannerOffsetY + 4 + 4;
            // Anchor 20 is TOP|LEFT. It is used for every image placed by its corner.
            graphics.drawImage(images[39], frameWidth - 4, rowY + 3, 20);
            graphics.drawImage(images[39], frameWidth - 4, 13 + rowY + 3, 20);
            graphics.drawImage(images[39], frameWidth - 4, 26 + rowY + 3, 20);
            graphics.drawImage(images[39], frameWidth - 4, 39 + rowY + 3, 20);
        }
    }

    /** Draws the side panel background, open on its left edge. */
    private static void drawSidePanel(Graphics graphics) {
        graphics.setColor(0x6B5138);
        graphics.fillRect(0, 0, colorIndex + 1, cameraX + 1);
        graphics.setColor(0x000000);
        graphics.drawLine(0, 0, colorIndex - 1, 0);
        graphics.drawLine(colorIndex, 1, colorIndex, cameraX - 1);
        graphics.drawLine(0, cameraX, colorIndex - 1, cameraX);
    }

    private void drawPriceTag(Graphics g, String title3, String price3, boolean titleAsLink) {
        // ── layout ────────────────────────────────────────────────────
        strNumberSB.setLength(0);
        strNumberSB.append(price3);
        // Each price character takes NUMB_WIDTH plus 1 px of gap. With NUMB_WIDTH 5, "120" is 3*6
        // = 18 px wide. An empty price gives 0, which drops segment 2 and uses the smaller 11 px
        // inset.
        int digitsW        = strNumberSB.length() * (NUMB_WIDTH + 1);
        int priceSegW      = CUSTOM_FONT.stringWidth(title3);
        // Worked example: a 40 px title and an 18 px price give outerW = 40 + 18 + 20 = 78.
        // paddingRight is then 78/5 = 15, so the right padding grows with the tag.
        int outerW         = priceSegW + digitsW + (digitsW > 0 ? 20 : 11);
        int outerH         = FONT_HEIGHT + 4;                 // 4 px border headroom
        final int paddingRight = outerW / 5;  // right-side padding
        int outerX         = (killCount + frameWidth) - outerW - paddingRight;
        // The tag sits directly above the box at bonusCount. Its border has no bottom line, so its
        // sides run down to bonusCount and join the box's top edge.
        int outerY         = bonusCount  - outerH;             // top edge of outer box
        int titleSegW      = priceSegW + 10;                          // segment 1 fits text + inset on each side

        // ── outer border (1 px black frame, open at the bottom) ───────
        g.setColor(0x000000);
        // Top edge
        g.drawLine(outerX+1, outerY,              outerX+outerW-1, outerY);
        // Left edge
        g.drawLine(outerX,   outerY+1,            outerX,            bonusCount);
        // Right edge
        g.drawLine(outerX+outerW, outerY+1,       outerX+outerW,     bonusCount);

        // ── interior fill ─────────────────────────────────────────────
        g.setColor(0x6B5138);
        g.fillRect(outerX+1, outerY + 1, outerW - 1, outerH - 1);

        // ── segment 1 — dark red border, red fill ─────────────────────
        g.setColor(0xA5071E);
        g.drawRect(outerX + 2, outerY + 2, titleSegW - 3, outerH - 3);
        g.setColor(0xFF0800);
        g.fillRect(outerX+3, outerY + 3, titleSegW - 4, outerH - 3);

        // ── segment 2 — brown border, brown fill ──────────────────────
        if (digitsW > 0) {
            g.setColor(0x3D2A16);
            g.drawRect(outerX + titleSegW + 1, outerY + 2,     outerW - titleSegW - 3, outerH - 3);
            g.setColor(0x50371D);
            g.fillRect(outerX + titleSegW + 2, outerY + 3, outerW - titleSegW - 4, outerH - 3);
        }

        // ── title text — centred within segment 1 ─────────────────────
        g.setColor(0xffffff);
        g.drawString(title3,
            outerX + (titleSegW - priceSegW) / 2,
            outerY + 3,
            Graphics.TOP | Graphics.LEFT);

        // ── price digits — centred within segment 2, vertically centred
        if (digitsW > 0) {
            // Horizontal centring uses the digit-cell width, not the font width, because
            // drawNumber draws its own digit images.
            drawNumber(strNumberSB.toString(),
                outerX + titleSegW + (outerW - titleSegW - digitsW) / 2,
                outerY + 2 + (outerH - 2 - NUMB_HEIGHT) / 2, g);
        }

        // ── selected: red rectangle around segment 2 ──────────────────
        if (titleAsLink && screenState == 20) {
            g.setColor(0xff0000); // red
            g.drawRect(outerX + titleSegW + 2, outerY + 3, outerW - titleSegW - 5, outerH - 4);
        }
    }

    /** Draws the title bar with its left/right arrows and centred status text. */
    private static void drawTitleBanner(Graphics graphics, int bx, int by, int bw, int bh) {
        // ── arrow positions ───────────────────────────────────────────────────
        arcGroup = bx;
        // The arrows are 13 px wide on each side; the text band below starts at bx+13 and is bw-26
        // wide. The arrow positions are kept in statics for use after painting.
        ammo2 = bx + bw - 13; // interior right edge
        // Arrows are centred vertically assuming they are 9 px tall.
        ammoMax = by+(bh - 9)/2;
        // draw arrows
        if((frameCount == 0 && cursor-1>=0) ||
                (frameCount == 1) || (frameCount == 3)){
            sprites[40].setFrame(0);
            sprites[40].setPosition(arcGroup, ammoMax);
            sprites[40].paint(graphics);
        }

        // The right arrow shows in layout 0 while cursor+1 does not pass arcSweepAngle, always in
        // layout 4, and in layout 3 while the slot's level is below 2.
        if((frameCount == 0 && cursor+1<=arcSweepAngle)||
              (frameCount == 4) || (frameCount == 3 && bulletLevels[emptySlot]+1<3)){
            sprites[40].setFrame(1);
            sprites[40].setPosition(ammo2, ammoMax);
            sprites[40].paint(graphics);
        }

        // filled background
        graphics.setColor(0x3D2A16);
        graphics.drawLine(bx + 13, by, bx + bw - 13 - 1, by);
        graphics.drawLine(bx + 13, by + FONT_HEIGHT + 2, bx + bw - 13 - 1, by + FONT_HEIGHT + 2);

        graphics.setColor(0x50371D);
        graphics.fillRect(bx + 13, by + 1, bw - 26, FONT_HEIGHT+1);

        // ── centred text (white) ──────────────────────────────────────────────
        int tw = CUSTOM_FONT.stringWidth(statusText);
        graphics.setColor(0xffffff);
        // The status text is centred on the whole banner width, arrows included, not on the inner
        // band.
        graphics.drawString(statusText,
                         bx + (bw - tw) / 2,
                         by + (bh - FONT_HEIGHT) / 2,
                         Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws a filled label box with the given border colour and a
     * right-aligned number inside.
     */
    private void drawLabelBox(Graphics graphics, int bx, int by, int bw, int bh, String str, int borderColor) {
        // dark fill
        graphics.setColor(0x3D2A16);
        // The fill and border share the same rectangle, so the border is drawn over the fill's
        // outer pixels.
        graphics.fillRect(bx + 1, by,    bw - 2, bh - 1);
        // border
        graphics.setColor(borderColor);
        graphics.drawRect(bx + 1, by,    bw - 2, bh - 1);
        // bottom shadow line
        graphics.setColor(0x50371D);
        graphics.drawLine(bx + 1, by + bh, bx + bw - 1, by + bh);
        // left and right caps
        drawTiledSprite(graphics,48,0, bx, by, -1979, bh, false);
        drawTiledSprite(graphics,48,1, bx + bw, by, -1979, bh, false);

        graphics.setColor(0xffffff);
        strNumberSB.setLength(0);
        strNumberSB.append(str);
        int digitsW        = strNumberSB.length() * (NUMB_WIDTH + 1);
        // Digits are right-aligned 1 px inside the box, each taking NUMB_WIDTH+1 px.
        drawNumber(strNumberSB.toString(), bx + bw - digitsW - 1, by + 1, graphics);
    }

    private void drawStatsPanel(Graphics graphics, int x, int y, int width) {
        int starW   = 6;
        int bracketW = 18;

        // star rating at the top right
        sprites[42].setFrame(0);
        sprites[42].setPosition(x + width - bracketW - 1, y);
        sprites[42].paint(graphics);

        // Stars 2 and 3 use frame 0 once starCount reaches 1 and 2 respectively, and frame 1
        // before that. The first star always uses frame 0.
        sprites[42].setFrame(starCount>= 1 ? 0:1);
        sprites[42].setPosition(x + width - bracketW + starW, y);
        sprites[42].paint(graphics);

        sprites[42].setFrame(starCount>= 2 ? 0:1);
        sprites[42].setPosition(x + width - bracketW + starW * 2 + 1, y);
        sprites[42].paint(graphics);

        // straight line to panel
        graphics.setColor(0x000000);
        graphics.drawLine(x+0, y + sprites[42].getHeight()/2, x + width - bracketW-3, y + 2);

        y += 4 + 1;
        if(arcY == 4){
            // Anchor 24 is TOP|RIGHT, so the image's right edge sits just left of the value
            // column.
            graphics.drawImage(images[44], x + width - columnWidth -1, y, 24);
        } else {
            graphics.drawImage(images[46], x + width - columnWidth -1, y, 24);
        }

        // stat label boxes
        drawLabelBox(graphics, x + width - columnWidth, y + (13 - NUMB_HEIGHT - 2)/2, columnWidth, NUMB_HEIGHT+2, attackValue+"", 0x000000);
        drawLabelBox(graphics, x + width - columnWidth, y + 13 + (13 - NUMB_HEIGHT - 2)/2, columnWidth, NUMB_HEIGHT+2, defenseValue+"", 0x000000);
        drawLabelBox(graphics, x + width - columnWidth, y + 26 + (13 - NUMB_HEIGHT - 2)/2, columnWidth, NUMB_HEIGHT+2, lastScore+"", 0x000000);
        // last box turns red when the value cannot be afforded
        int unitv = emptySlot == -1979? cursor: bulletKinds[emptySlot];
        // This turns red only in layout 0, when bonusB is below comboCount2 and the selected value
        // is nonzero.
        drawLabelBox(graphics, x + width - columnWidth, y + 39 + (13 - NUMB_HEIGHT - 2)/2, columnWidth, NUMB_HEIGHT+2, comboCount2+"", bonusB < comboCount2 && unitv!=0 && frameCount == 0? 0xff0000:0x000000);

        // picture area
        int panicW = width - columnWidth - 1 - 29 - 2;
        int panicH = 55 + FONT_HEIGHT + 2;
        graphics.setColor(0x50371D);
        graphics.fillRect(x + 1, y + 1, panicW-1, panicH-1);
        // 1px border
        graphics.setColor(0x3D2A16);
        graphics.drawLine(x + 1,    y,   x + panicW-1, y );     // top
        graphics.drawLine(x,   y + 1,      x ,            y + panicH - 1 ); // left
        graphics.drawLine(x + panicW,   y + 1,      x + panicW,            y + panicH - 1 ); // rt
        graphics.drawLine(x + 1,   y + panicH,      x + panicW-1,   y + panicH ); //bottom

        // tiled border
        drawTiledImage(graphics,45, x + 1, y + 1, panicW-1, -1979, true);
        drawTiledImage(graphics,43, x + 1, y + 1, -1979, panicH-1, false);
        drawTiledImage(graphics,43, x + panicW-1, y + 1, -1979, panicH-1, false);
        drawTiledImage(graphics,45, x + 1 , y + panicH-2, panicW-1, -1979, true);

        // The picture is centred inside the framed area using arcRadiusX and arcRadiusY as its
        // size. Its top-left corner is kept in statics.
        arcDeltaAngle = x + (panicW-arcRadiusX)/2;
        gold2 = y + (panicH-arcRadiusY)/2;

        // Layout 1 moves to the next sprite frame.
        sprites[arcY].setFrame(starCount+ (frameCount == 1?1:0));
        sprites[arcY].setPosition(arcDeltaAngle,gold2);
        sprites[arcY].paint(graphics);

        // move buttons
        int buttonWidth = width - (panicW + 1 + 9 + 1);
        int buttonHeight = FONT_HEIGHT + 2; // height
        int prevx = x + panicW + 2 + 9;
        int posY = y + 52 + 3;

        drawLabelBox(graphics, prevx, posY, buttonWidth, buttonHeight, "", 0x000000);
        // Value 3 turns on both buttons, 1 only the left and 2 only the right.
        if(arcStartAngle == 1 || arcStartAngle == 3){ // active case
            sprites[41].setFrame(1);
        } else { // inactive case
            sprites[41].setFrame(0);
        }
        // Each button image is assumed to be 17x7 and is centred in its half of the box.
        sprites[41].setPosition(prevx + (buttonWidth/2-17)/2,(posY+(buttonHeight-7)/2)); // centred in the left half
        sprites[41].paint(graphics);

        if(arcStartAngle == 2 || arcStartAngle == 3){ // active case
            sprites[41].setFrame(3);
        } else { // inactive case
            sprites[41].setFrame(2);
        }
        sprites[41].setPosition(prevx + buttonWidth/2 + (buttonWidth/2-17)/2,(posY+(buttonHeight-7)/2)); // centred in the right half
        sprites[41].paint(graphics);
    }

    private void drawStatColumn(Graphics graphics) {
        // draw stars
        sprites[42].setFrame(0);
        sprites[42].setPosition(1, 3);
        sprites[42].paint(graphics);

        // The thresholds here are 0 and 1, one lower than in drawStatsPanel, so the second star is
        // lit whenever starCount is not negative.
        sprites[42].setFrame(starCount>= 0 ? 0:1);
        sprites[42].setPosition(8, 3);
        sprites[42].paint(graphics);

        sprites[42].setFrame(starCount>= 1 ? 0:1);
        sprites[42].setPosition(15, 3);
        sprites[42].paint(graphics);

        drawLabelBox(graphics, 0, 8 + (13 - NUMB_HEIGHT - 2)/2, columnWidth, NUMB_HEIGHT+2, comboTimer+"", 0x000000);
        drawLabelBox(graphics, 0, 21 + (13 - NUMB_HEIGHT - 2)/2, columnWidth, NUMB_HEIGHT+2, maxCombo+"", 0x000000);
        drawLabelBox(graphics, 0, 34 + (13 - NUMB_HEIGHT - 2)/2, columnWidth, NUMB_HEIGHT+2, maxSpeed+"", 0x000000);
        // last box turns red when the value cannot be afforded
        int unitv = emptySlot == -1979? cursor: bulletKinds[emptySlot];
        // Here the limit is columnCount minus comboCount2, and there is no layout check, unlike
        // the stats panel.
        drawLabelBox(graphics, 0, 47 + (13 - NUMB_HEIGHT - 2)/2, columnWidth, NUMB_HEIGHT+2, columnCount+"", bonusB < columnCount - comboCount2 && unitv!=0? 0xff0000:0x000000);
    }

    private void drawOwnedRows(Graphics graphics, int x, int y, int width) {
        int advanceY = 0;
        if(!gameWon){
            if(cursor == 0){ // first row selected
                graphics.setColor(0x3D2A16);
                graphics.drawRect(x - 2, y - 2, width+3, NUMB_HEIGHT + 5);
                graphics.setColor(0x50371D);
                graphics.fillRect(x - 1, y - 1, width+2, NUMB_HEIGHT + 4);
            }
            // The second row moves down 15 px only when the first row is drawn. When gameWon is
            // set, it takes the top position.
            advanceY = 15;
            graphics.drawImage(images[36], x, y, 20);

            // price label box
            drawLabelBox(graphics, x + 33 + 2, y, columnWidth, NUMB_HEIGHT + 2, comboCount+"$", 0x000000);
            // units label box
            drawLabelBox(graphics, x + 33 + 2 + columnWidth + 4, y, columnWidth, NUMB_HEIGHT + 2, ammo+"x", 0x000000);

            // Both rows use the button x positions computed here. They stay at their last values
            // when the first row is skipped.
            ownedXOne = x + 33 + 2 + 2*(columnWidth + 4);
            ownedXTwo = x + 33 + 2 + 2*(columnWidth + 4) + 10+2;
            ownedYOne = y;
            ownedYTwo = y + 15;
            sprites[32].setFrame(0);
            sprites[32].setPosition(ownedXOne,ownedYOne);
            sprites[32].paint(graphics);

            sprites[32].setFrame(1);
            sprites[32].setPosition(ownedXTwo,ownedYOne);
            sprites[32].paint(graphics);
        }
        if(!gameLost){
            if(cursor == 1){ // second row selected
                graphics.setColor(0x3D2A16);
                graphics.drawRect(x - 2, y + advanceY - 2, width+3, NUMB_HEIGHT + 5);
                graphics.setColor(0x50371D);
                graphics.fillRect(x - 1, y + advanceY - 1, width+2, NUMB_HEIGHT + 4);
            }
            graphics.drawImage(images[34], x, y + advanceY, 20);

            // price label box
            drawLabelBox(graphics, x + 33 + 2, y + advanceY, columnWidth, NUMB_HEIGHT + 2, bonusTimer+"$", 0x000000);
            // units label box
            drawLabelBox(graphics, x + 33 + 2 + columnWidth + 4, y + advanceY, columnWidth, NUMB_HEIGHT + 2, cursorRow+"x", 0x000000);

            sprites[32].setFrame(0);
            sprites[32].setPosition(ownedXOne,ownedYTwo);
            sprites[32].paint(graphics);

            sprites[32].setFrame(1);
            sprites[32].setPosition(ownedXTwo,ownedYTwo);
            sprites[32].paint(graphics);
        }
    }

    private void drawDetailPanel(Graphics g, int x, int y, int w) {
        g.drawImage(images[36], x, y, 20);
        drawLabelBox(g, x + w - columnWidth-2, y, columnWidth, NUMB_HEIGHT + 2, bonusA+"", 0x000000);
        {
            int vx = x;
            int vy = y + 9 + 4;

            // The 16 entries of barPattern contain five wide bars of 7 px and eleven narrow bars
            // of 4 px, so the strip is 5*7 + 11*4 = 79 px wide. The array must keep at least 16
            // entries.
            for (int i = 0; i < 16; i++) {
                if (barPattern[i] == 1) {
                    // wide bar
                    sprites[30].setFrame((bonusA/5) >= i ? 0 : 1);
                    sprites[30].setPosition(vx, vy);
                    sprites[30].paint(g);
                    vx += 7;
                } else {
                    // narrow bar
                    sprites[28].setFrame((bonusA/5) >= i ? 0 : 1);
                    sprites[28].setPosition(vx, vy);
                    sprites[28].paint(g);
                    vx += 4;
                }
            }
        }

        // This local variable hides the static panelY, and only the local is used below.
        int panelY = y + 9 + 4 + 8;

        // divider
        g.setColor(0x000000);
        g.drawLine(x, panelY, x + w, panelY);

        g.drawImage(images[26], x, panelY+4, 20);

        drawLabelBox(g, x +  w - columnWidth-2, panelY+4 + (13 - NUMB_HEIGHT - 2)/2, columnWidth, NUMB_HEIGHT + 2, getStatText(true)+"", 0x000000);
        drawLabelBox(g, x +  w - columnWidth-2, panelY+4 + 13 + (13 - NUMB_HEIGHT - 2)/2, columnWidth, NUMB_HEIGHT + 2, getStatText(false)+"", 0x000000);
        drawLabelBox(g, x +  w - columnWidth-2, panelY+4 + 26 + (13 - NUMB_HEIGHT - 2)/2 + 4, columnWidth, NUMB_HEIGHT + 2, bonusB+"", 0x000000);

        // separator above the last value
        g.setColor(0x000000);
        g.drawLine(x + 36, panelY+4 + 26 + (13 - NUMB_HEIGHT - 2)/2, x + w, panelY+4 + 26 + (13 - NUMB_HEIGHT - 2)/2);
    }

    private void paintBody() {
        // All panel drawing goes to the cursorImage off-screen buffer. drawScreen later copies it
        // to the screen at killCount, bonusCount.
        Graphics graphics = cursorImage.getGraphics();
        graphics.setFont(CUSTOM_FONT);
        switch (GameScreen.frameCount) {
            case 0:
            case 1:
            case 3:
            case 4: {
                drawFrame(graphics);
                drawTitleBanner(graphics, 12, 9, frameWidth-18, FONT_HEIGHT+4);
                // A nonzero dialogActive replaces the stats panel with wrapped text from items, so
                // items must be set by then.
                if(this.dialogActive!=0){
                    // dialog text instead of the stats panel
                    graphics.setColor(0xff0000);
                    this.textLayout.clipEnabled = true;
                    this.textLayout.scrollY     = 0;
                    this.textLayout.drawLines(this.items, 0, 21, (frameHeight-FONT_HEIGHT)/2, (frameWidth-36), (frameHeight)/2, graphics);
                } else {
                    int panY = 9 + FONT_HEIGHT+4;
                    drawStatsPanel(graphics, 12  , panY, frameWidth-18);
                }
            }
            break;
            case 2:
                drawFrame(graphics);
                drawOwnedRows(graphics, 12, 13, frameWidth-18);
                break;
            case 5:
                drawFrame(graphics);
                drawDetailPanel(graphics, 12, 9, frameWidth-18);
                break;
            default:
                break;
        }
    }

    private void drawButtons(Graphics graphics){
        switch (GameScreen.frameCount) {
            case 0:
                drawPriceTag(graphics, readResourceString("22"), arcCount+"$", arcCount>experience);
            break;
            case 1:
                // In layout 1 the price is the difference arcX - arcCount. The highlight shows
                // when it exceeds experience.
                drawPriceTag(graphics, readResourceString("21"), (arcX-arcCount)+"$", (arcX-arcCount)>experience);
            break;
            case 3:
                drawPriceTag(graphics, readResourceString("18"), "", false);
            break;
            case 4:
                // Division comes before multiplication, so arcCount 10 gives 2*3 = 6, not 7.
                drawPriceTag(graphics, readResourceString("19"), (arcCount/4*3)+"$", false);
            break;
            default:
            break;
        }
        graphics.drawImage(cursorImage, GameScreen.killCount, GameScreen.bonusCount, 20);
        // The overlay is drawn 1 px up and to the left of the buffer so it surrounds it. It must
        // be drawn after the buffer.
        graphics.drawImage(images[38], GameScreen.killCount-1, GameScreen.bonusCount-1, 20);
    }

    /**
     * Draws the banner image.
     */
    private static void drawBanner(Graphics graphics){
        // The banner is placed relative to the box top, bonusCount, so it moves with the box.
        graphics.drawImage(bannerImage, bannerX, bonusCount+bannerOffsetY, 20);
    }

    /**
     * Draws the count tag, then the dialog buffer and its frame overlay.
     */
    private void drawGoldInfo(Graphics graphics) {
        // The tag shows the total of ammo and cursorRow against level.
        drawPriceTag(graphics, readResourceString("20"), (ammo+cursorRow)+"/"+level, false);
        graphics.drawImage(cursorImage, GameScreen.killCount, GameScreen.bonusCount, 20);
        graphics.drawImage(images[38], GameScreen.killCount-1, GameScreen.bonusCount-1, 20);
    }

    /**
     * Draws the dialog buffer and its frame overlay.
     */
    private static void drawPanelLabel(Graphics graphics){
        graphics.drawImage(cursorImage, GameScreen.killCount, GameScreen.bonusCount, 20);
        graphics.drawImage(images[38], GameScreen.killCount-1, GameScreen.bonusCount-1, 20);
    }

    // ════════════════════════════════════════════════════════════════════════
    //  Main screen paint
    // ════════════════════════════════════════════════════════════════════════

    private void drawScreen(Graphics g) {
        // Reset the clip to the full 128x160 screen first, because the previous frame leaves it
        // narrowed to the inner area. Without this, the tag above the box and the bottom bar would
        // be cut off.
        g.setClip(0, 0, 128, 160);

        switch (GameScreen.frameCount) {
            case 0:
            case 3:
            case 4:
                drawButtons(g);
            break;
            case 1:
                drawBanner(g);
                drawButtons(g);
            break;
            case 2:
                drawGoldInfo(g);
            break;
            case 5:
                drawPanelLabel(g);
            break;
            default:
            break;
        }

        // Layout 2 draws no bottom bar image or sprite 35.
        if(GameScreen.frameCount!=2)
        {
            // Anchor 36 is BOTTOM|LEFT, so the image's bottom edge sits on y 160 whatever its
            // height. This must come after the full-screen clip.
            g.drawImage(images[33], 0, 160, 36);
            sprites[35].setFrame(1);
            sprites[35].setPosition(5, 149);
            sprites[35].paint(g);
        }

        // ── Inner game area clipped to visible region ──────────────────────
        g.setClip(0, barHeight, 128, 160-barHeight*2);
    }

    private static void initLayout() {
        canvasWidth   = 128;
        // Inner height is the screen minus a top and bottom bar of barHeight each: 160 - 2*14 =
        // 132.
        canvasHeight  = 160-barHeight*2;
        panelMaxOffset   = 0;
        scrollStartY     = 0;

        listOffsetX      = 13;
        // Usable text width is 128 - 13 - 4 = 111 px. It is passed to the wrapper as the line
        // width.
        cameraY2        = canvasWidth - listOffsetX - 4;
        listHeight     = canvasHeight - 24;
        // round down to whole text lines
        listHeight     = (listHeight / (FONT_HEIGHT + 1))*(FONT_HEIGHT + 1);
        cameraX2       = (canvasHeight - listHeight) / 2;
    }

    private void loadText(boolean showBoomSprite2, boolean clipActive) {
        cameraLocked      = clipActive;
        // Drop the old wrapped list and request a collection before wrapping, so the old and new
        // line lists are not held at the same time.
        this.items        = null;
        System.gc();
        // Each line takes the font height plus 1 px of spacing. This must match the rounding in
        // initLayout so a page holds a whole number of lines.
        this.linesPerPage   = listHeight / (FONT_HEIGHT + 1);
        this.textLayout.reset();
        // The text source is the shared strNumberSB. Callers must fill it just before this call,
        // since the drawing helpers clear and reuse the same buffer.
        if (!GameMidlet.frameImages) {
            this.items = this.textLayout.wrapText(strNumberSB.toString(), cameraY2);
        } else {
            this.items = this.textLayout.wrapTextAlt(strNumberSB.toString(), cameraY2);
        }
        // Whole pages of linesPerPage after leaving out two lines, rounded up. With 13 items and 5
        // lines per page: 11/5 = 2, plus 1 for the remainder, so 3 pages. With 12 items there are
        // 2 pages. With 0 to 2 items the count is 0, because integer division and the remainder
        // both give 0 or less.
        this.pageCount     = (this.items.size() - 2) / linesPerPage
                             + ((this.items.size() - 2) % linesPerPage > 0 ? 1 : 0);
        this.pageIndex     = 0;
        lastAction    = -1979;
        // Both loadText and showResults switch to state 24. loadText also resets paging and the
        // panel position.
        screenState      = 24;
        panelOffset       = -panelMaxOffset;
        panelY       = 160 - canvasHeight;
        audioOn           = false;
        helpShown2        = false;
        if (showBoomSprite2) {
            playSound(1, 0, 0);
        }
    }

    private void showResults() {
        audioOn     = true;
        screenState = 24;
        // Sound is started after the state changes.
        playSound(1, 1, 0);
    }

}
