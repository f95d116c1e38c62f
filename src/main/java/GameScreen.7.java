import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    public static Image image;
    public static final StringBuffer textBuffer = new StringBuffer();
    public static Image[] images = new Image[49];
    public static Sprite[] sprites = null;
    public Hashtable resourceTable = new Hashtable();

    // Current screen & input state
    public static int screenState;
    public static int returnState;
    public static int stateTimer = 9999;
    public static int keyMask = 0;
    public static boolean keyHeld = false;
    public static boolean firePressed;
    public static boolean upPressed;
    public static boolean downPressed;
    public static boolean backPressed;

    public int canvasWidth;
    public int canvasHeight;

    // Touch control areas
    public int arrowPressRemaining = 0;
    public int leftArrowX;
    public int rightArrowX;
    public int arrowRowY;

    // Game area height (beneath top HUD bar)
    public int gameAreaHeight = 120;

    // Sound players
    private Player[] players = new Player[2];
    private String[] soundNames = new String[2];
    private Player currentPlayer = null;

    // Dialog element
    public DialogScreen dialog = null;

    public int margin = 5;
    /**
     * This is the 128-px screen width minus a margin on each side, 118 px.
     */
    public int innerWidth = 128 - 2 * margin;

    public static int menuSelection;
    public static int menuScroll = 0;
    public static int menuItemCount;
    public static int menuTop;
    public static int menuLeft;
    public static int menuHeight;
    public static Sprite[] spritePool = new Sprite[200];
    public static int emptySlot;
    public static int towerCol;
    public static int towerRow;
    public static int columnWidth;
    public static int spare;
    public static int weaponBonus;
    public static int armorBonus;
    public static int lastScore;
    public static int bonusTimer2;

    // Sliding text panel
    public static int panelX;
    public static int panelY;
    public static int panelWidth;
    public static int panelHeight;
    public static boolean panelClosing;
    public static int bannerX;
    public static int bannerWidth;
    public static boolean bannerClosing;
    public static int textOffsetX;
    public static int textOffsetY;
    public static int textWidth;
    public static int textHeight;
    public static boolean textCentered;

    // Cursor, camera and player stats
    public static int cursorX;
    public static int cursorY;
    public static int cameraX;
    public static int cameraY;
    public static int gold;
    public static int experience;
    public static int lives;
    public static int bonusTimer;
    public static int bonusTargetPos;
    public static int cursorFrame;
    public static int cursorBlinkTimer;
    public static int cameraMargin = 56;
    public static int cursorSpriteSize;
    public static int keyRepeatTimer = 0;

    // Enemy slots
    public static int[] blockerX = new int[40];
    public static int[] blockerY = new int[40];
    public static byte[] blockerOffsetX = new byte[40];
    public static byte[] blockerOffsetY = new byte[40];
    public static int[] blockerWidth = new int[40];
    public static int[] blockerHeight = new int[40];
    public static byte[] enemyType = new byte[40];
    public static int[] enemyState = new int[40];
    public static byte[] enemyHPScaled = new byte[40];
    public static int[] enemyPosX10 = new int[40];
    public static int[] enemyPosY10 = new int[40];
    public static byte[] moveDirection2 = new byte[40];
    public static byte[] blockerFlags = new byte[40];
    public static byte[] targetIndex2 = new byte[40];
    public static int[] enemyHealth = new int[40];
    public static Sprite[] enemyFrames2 = new Sprite[40];
    public static int[] enemyStun = new int[40];
    public static int maxTarget;
    public static int animTick2;
    public static int frameIndex;

    // Wave events
    public static int[] eventTime = new int[60];
    public static byte[] eventType = new byte[60];
    public static byte[] eventArg1 = new byte[60];
    public static byte[] eventNext = new byte[60];
    public static byte[] eventArg2 = new byte[60];
    public static int eventIndex;
    public static int[] enemyIds = new int[30];

    // Direction and fire keys held
    public static boolean leftHeld;
    public static boolean rightHeld;
    public static boolean upHeld;
    public static boolean downHeld;
    public static boolean fireHeld;

    public static int level;
    public static int mapWidth;
    public static int mapHeight;
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    public static boolean dirtyFlag;
    public static boolean bottomBarDirty;
    public static int barHeight = 14;

    // Path waypoints
    public static int[] collected = new int[15];
    public static int[] bonusTable = new int[15];

    // Paged text list
    public Vector items;
    public int linesPerPage;
    public int currentPage;
    public int pageCount;
    public TextRenderer textRenderer = null;

    /* ========================================================================
     *  ANIMATE TEXT PANEL
     * ======================================================================== */

    private void animatePanel() {
        if (screenState != 24) {
            return;
        }
        // A panelX of -1979 means the panel is off screen, so the banner alone animates. The full
        // sequence is: the banner slides in, the panel slides in (state 23), the panel slides out,
        // then the banner slides out and returnState is restored.
        if (panelX == -1979) {
            if (!bannerClosing) {
                bannerX += 30;
                if (bannerX >= 0) {
                    bannerX = 0;
                    panelX = -panelWidth;
                }
                repaint();
                serviceRepaints();
                // This early return skips setting bottomBarDirty while the banner is still sliding
                // in.
                return;
            }
            bannerX -= 30;
            if (bannerX <= -bannerWidth) {
                bannerX = -bannerWidth;
                // The panel is gone once the banner is fully off screen, so control goes back to
                // whichever state opened it.
                screenState = returnState;
            }
            bottomBarDirty = true;
        } else if (panelClosing) {
            // Panel sliding out
            panelX -= 30;
            if (panelX <= -panelWidth) {
                // Here the panel is parked at the off-screen marker, and the banner is set to
                // close on the following ticks.
                panelX = -1979;
                bannerClosing = true;
            }
            bottomBarDirty = true;
        } else {
            // Panel sliding in
            panelX += 30;
            // The panel comes to rest a third of the banner width to the right of the banner's
            // left edge. Reaching that point moves the list into its interactive state.
            if (panelX >= bannerX + bannerWidth / 3) {
                panelX = bannerX + bannerWidth / 3;
                screenState = 23;
            }
        }
        repaint();
        serviceRepaints();
    }

    /* ========================================================================
     *  LIST SCREEN INPUT
     * ======================================================================== */

    private void updateListInput(int type) {
        if (screenState != 23) {
            return;
        }

        setKeyFlags(type);

        if (upPressed) {
            if (currentPage > 0) {
                currentPage--;
            }
            resetAndRepaint();
        }
        if (downPressed) {
            if (currentPage < pageCount - 1) {
                currentPage++;
            }
            resetAndRepaint();
        }
        if (firePressed) {
            showResults();
            resetAndRepaint();
        }
    }

    /* ========================================================================
     *  TOUCH INPUT
     * ======================================================================== */

    private boolean handlePointerPress(int x, int y) {
        if (screenState == 23) {
            // Tapping the top quarter of the panel acts as key '2' (page up), and the bottom
            // quarter as key '8' (page down). Tapping above the panel acts as '5' (fire).
            if (pointInRect(x, y, 0, panelY, 128, panelHeight / 4)
                    && currentPage > 0) {
                keyPressed(50);
            }
            if (pointInRect(x, y, 0, panelY + panelHeight / 4 * 3, 128, panelHeight / 4)
                    && currentPage < pageCount - 1) {
                keyPressed(56);
            }
            if (pointInRect(x, y, 0, 0, 128, panelY)) {
                keyPressed(53);
            }
            // While the list is shown, every press is consumed, including presses outside these
            // zones.
            return true;
        }
        return false;
    }

    /* ========================================================================
     *  TEXT PANEL DRAWING
     * ======================================================================== */

    private static void drawPanelFrame(Graphics g) {
        // Background fill
        g.setColor(0x6B5138);
        g.fillRect(panelX, panelY, panelWidth, panelHeight);

        // Black border
        g.setColor(0x000000);
        g.drawLine(panelX + 1, panelY, panelX + panelWidth - 1, panelY);                                   // top
        g.drawLine(panelX, panelY + 1, panelX, panelY + panelHeight - 1);                                  // left
        g.drawLine(panelX + panelWidth, panelY + 1, panelX + panelWidth, panelY + panelHeight - 1);        // right
        g.drawLine(panelX + 1, panelY + panelHeight, panelX + panelWidth - 1, panelY + panelHeight);       // bottom

        // Inner decorative lines (light color)
        g.setColor(0xC0B8BA);
        g.drawLine(panelX + 1, panelY + 2, panelX + panelWidth - 2, panelY + 2);
        g.drawLine(panelX + 1, panelY + 4, panelX + panelWidth - 2, panelY + 4);
        g.drawLine(panelX + 2, panelY + 1, panelX + 2, panelY + panelHeight - 2);
        g.drawLine(panelX + 4, panelY + 1, panelX + 4, panelY + panelHeight - 2);
        g.drawLine(panelX + 6, panelY + 1, panelX + 6, panelY + panelHeight - 2);
        g.drawLine(panelX + panelWidth - 2, panelY + 2, panelX + panelWidth - 2, panelY + panelHeight - 2);
        g.drawLine(panelX + 2, panelY + panelHeight - 2, panelX + panelWidth - 2, panelY + panelHeight - 2);

        // Decorations at the panel's top corners
        g.drawImage(images[0x26], panelX - 1, panelY - 1, Graphics.TOP | Graphics.LEFT);
        g.drawImage(images[0x12], panelX + panelWidth + 2, panelY - 1, Graphics.TOP | Graphics.RIGHT);
    }

    private void drawList(Graphics g) {
        // Scroll arrows
        if (currentPage > 0) {
            sprites[47].setFrame(1); // up arrow
            sprites[47].setPosition(panelX + panelWidth / 2, panelY + 6);
            sprites[47].paint(g);
        }
        if (currentPage < pageCount - 1) {
            sprites[47].setFrame(0); // down arrow
            sprites[47].setPosition(panelX + panelWidth / 2, panelY + panelHeight - 4 - 6);
            sprites[47].paint(g);
        }

        // Display the current page
        int lineFrom = currentPage * linesPerPage;
        // The clip is widened to the whole screen so text is not cut by the game-area clip.
        g.setClip(0, 0, 128, 160);
        g.setColor(0xFFFFFF);

        if (textCentered) {
            // Centered mode
            textRenderer.centered = true;
            textRenderer.style = 1;
            textRenderer.drawText(items, lineFrom,
                    panelX + textOffsetX, panelY + panelHeight / 3,
                    textWidth, textHeight, g);
            return;
        }
        textRenderer.centered = false;
        textRenderer.style = 1;
        textRenderer.drawText(items, lineFrom,
                panelX + textOffsetX, panelY + textOffsetY,
                textWidth, textHeight, g);
    }

    private void drawPanel2(Graphics g) {
        g.setClip(0, barHeight, 128, 160 - barHeight);

        if (panelX != -1979) {
            drawPanelFrame(g);
            drawList(g);
        }

        // Restore clip for game canvas drawing area
        g.setClip(0, barHeight, 128, 160 - 2 * barHeight);
    }

    /* ========================================================================
     *  CURSOR MANAGEMENT
     * ======================================================================== */

    private static void resetCursor() {
        cursorX = cameraMargin;
        cursorY = cameraMargin;
        cameraX = 0;
        cameraY = 0;
        experience = 200;
        lives = 100;
        bonusTimer = 0;
        bonusTargetPos = 0;
        cursorFrame = 0;
        cursorBlinkTimer = 120;
        cursorSpriteSize = sprites[37].getWidth();
    }

    private static void moveCursorTo(int x, int y) {
        cursorX = x;
        cursorY = y;
        if (cursorX < 0) cursorX = 0;
        // The limit of 28 keeps the whole 2x2-tile cursor inside the map.
        if (cursorX > mapPixelWidth - 28) cursorX = mapPixelWidth - 28;
        if (cursorY < 0) cursorY = 0;
        if (cursorY > mapPixelHeight - 28) cursorY = mapPixelHeight - 28;

        cameraX = cursorX - cameraMargin;
        cameraY = cursorY - cameraMargin;
        if (cameraX < 0) cameraX = 0;
        if (cameraX > mapPixelWidth - 128) cameraX = mapPixelWidth - 128;
        if (cameraY < 0) cameraY = 0;
        // The view is 128 px wide and 160 px tall minus the top and bottom bars, so the camera
        // stops where the map's far edge meets the view edge.
        if (cameraY > mapPixelHeight - 160 + 2 * barHeight) cameraY = mapPixelHeight - 160 + 2 * barHeight;
    }

    private static void addGold(int amount) {
        gold += amount;
        bottomBarDirty = true;
    }

    private static void addExperience(int amount) {
        experience += amount;
        dirtyFlag = true;
    }

    private static void damagePlayer(int amount) {
        vibrate2(200);
        lives -= amount;
        if (lives < 0) lives = 0;
        dirtyFlag = true;
    }

    private static boolean isCellFree(boolean forTower) {
        // Check the 2x2 tiles under the cursor for tile types 1 and 2
        boolean blocked = hasCellType(cursorX / 14, cursorY / 14, 2, 2, (byte) 1);
        boolean tree    = hasCellType(cursorX / 14, cursorY / 14, 2, 2, (byte) 2);

        if (forTower) {
            // Type 2 tiles are accepted when something already occupies the cell
            int tower = getCellAt(cursorX, cursorY) == -1979 ? 0 : 1;
            return !blocked && (!tree || tower != 0);
        } else {
            return !blocked && !tree;
        }
    }

    /* ========================================================================
     *  INPUT PROCESSING
     * ======================================================================== */

    private void updateInput() {
        // Advance cursor animation: 0 -> 1 -> 2 -> -1 -> 0
        cursorBlinkTimer -= 40;
        if (cursorBlinkTimer < 0) {
            cursorBlinkTimer = 120;
            if (cursorFrame == 2) cursorFrame = -1;
            else if (cursorFrame == -1) cursorFrame = 0;
            else cursorFrame = (cursorFrame + 1) % 3;
        }

        // Read direction keys
        leftHeld  = (keyMask & 4) != 0;
        rightHeld = (keyMask & 0x20) != 0;
        upHeld    = (keyMask & 2) != 0;
        downHeld  = (keyMask & 0x40) != 0;
        fireHeld  = (keyMask & 0x100) != 0;

        // Key repeat while held
        if (keyRepeatTimer > 0) keyRepeatTimer--;
        // A held key moves the cursor on the tick the timer is set to 5, which is straight away
        // and then every 5 ticks.
        if (keyRepeatTimer <= 0 && keyHeld) keyRepeatTimer = 5;
        if (!keyHeld) keyRepeatTimer = 0;

        // D-pad cursor movement
        if (leftHeld && keyRepeatTimer == 5) { moveCursorTo(cursorX - 14, cursorY); touchCell(getCellAt(cursorX, cursorY)); }
        if (rightHeld && keyRepeatTimer == 5) { moveCursorTo(cursorX + 14, cursorY); touchCell(getCellAt(cursorX, cursorY)); }
        if (upHeld && keyRepeatTimer == 5) { moveCursorTo(cursorX, cursorY - 14); touchCell(getCellAt(cursorX, cursorY)); }
        if (downHeld && keyRepeatTimer == 5) { moveCursorTo(cursorX, cursorY + 14); touchCell(getCellAt(cursorX, cursorY)); }

        if (fireHeld) {
            // Clearing the mask makes fire act once per press rather than on every tick.
            keyMask = 0;
            // A non-empty slot queues action 3. Otherwise action 0 is queued only on a free cell.
            if (emptySlot != -1979) {
                queueAction(3);
            } else if (isCellFree(false)) {
                queueAction(0);
            }
        }

        if (backPressed) {
            keyMask = 0;
            queueAction(5);
            resetAndRepaint();
        }
    }

    /* ========================================================================
     *  HUD AND CURSOR RENDERING
     * ======================================================================== */

    private void drawWorld(Graphics g) {
        // Bottom HUD bar (skipped for states 17, 18 and 3)
        if (screenState != 17 && screenState != 18 && screenState != 3) {
            // The clip is opened to the bottom of the screen so the bar image, anchored at y =
            // 160, can draw.
            g.setClip(0, barHeight, 128, 160);
            g.drawImage(images[33], 0, 160, Graphics.LEFT | Graphics.BOTTOM);
            sprites[35].setFrame(screenState == 5 ? 0 : 1);
            sprites[35].setPosition(5, 149);
            sprites[35].paint(g);
            g.setClip(0, barHeight, 128, 160 - 2 * barHeight);
        }

        // Cursor (only in game state)
        if (screenState == 5) {
            // Math.abs turns the sequence 0, 1, 2, -1 into frames 0, 1, 2, 1, a ping-pong. Frame 3
            // marks a cell where a tower cannot go.
            sprites[37].setFrame(isCellFree(true) ? Math.abs(cursorFrame) : 3);
            sprites[37].setPosition(
                cursorX - cameraX + (28 - cursorSpriteSize) / 2,
                barHeight + cursorY - cameraY + (28 - cursorSpriteSize) / 2);
            sprites[37].paint(g);
        }
    }

    /* ========================================================================
     *  ENEMY MANAGEMENT
     * ======================================================================== */

    private static void resetEnemies() {
        fillEmpty(blockerX);
        fillEmpty(enemyStun);
        maxTarget = 0;
        animTick2 = 0;
        frameIndex = 0;
    }

    private static byte getEnemyKind(byte type) {
        switch (type) {
            // Types 5 and 7 are kind 2 and all others are kind 1, which is what findEnemyAt
            // compares against.
            case 5: case 7: return 2;
            default:           return 1;
        }
    }

    private static int getEnemyScore(byte type) {
        switch (type) {
            case 1:  return 15;
            case 2:  return 50;
            case 3:  return 100;
            case 4:  return 250;
            case 5:  return 275;
            case 6:  return 450;
            case 7:  return 600;
            case 8:  return 900;
            default: return 0;
        }
    }

    private static int getEnemyHealth(byte type) {
        switch (type) {
            case 1:  return 5;
            case 2:  return 22;
            case 3:  return 38;
            case 4:  return 52;
            case 5:  return 62;
            case 6:  return 125;
            case 7:  return 130;
            case 8:  return 160;
            default: return 0;
        }
    }

    private static void setEnemyFrame(int idx) {
        Sprite[] s = sprites;
        switch (enemyType[idx]) {
            case  1: enemyFrames2[idx] = s[11]; return;
            case  2: enemyFrames2[idx] = s[13]; return;
            case  3: enemyFrames2[idx] = s[15]; return;
            case  4: enemyFrames2[idx] = s[17]; return;
            case  5: enemyFrames2[idx] = s[19]; return;
            case  6: enemyFrames2[idx] = s[21]; return;
            case  7: enemyFrames2[idx] = s[23]; return;
            case  8: enemyFrames2[idx] = s[25]; break;
            default: break;
        }
    }

    /** Compute the enemy's movement direction by comparing its position to the next waypoint. */
    private static void updateEnemyDir(int idx) {
        // The waypoint index is advanced before aiming. At spawn this places the enemy on the
        // given waypoint and aims it at the next one. maxTarget tracks the farthest waypoint any
        // enemy has reached.
        targetIndex2[idx]++;
        if (maxTarget < targetIndex2[idx]) maxTarget = targetIndex2[idx];
        // A -1979 waypoint ends the route. The enemy keeps its last direction until it leaves the
        // map and is removed as escaped.
        if (collected[targetIndex2[idx]] == -1979) return;

        int z = 0;
        // For types above 3, the target Y is offset by half the sprite height, so these enemies
        // aim their center half a sprite below the waypoint.
        if (enemyType[idx] > 3) z = blockerHeight[idx] / 2;

        // Compare horizontal vs vertical distance to decide primary axis
        boolean horizontal = Math.abs(blockerX[idx] + blockerWidth[idx] / 2 - collected[targetIndex2[idx]])
                           > Math.abs(blockerY[idx] + blockerHeight[idx] / 2 - bonusTable[targetIndex2[idx]] - z);

        if (horizontal) {
            // Directions are 1 = left, 2 = right, 3 = up, 4 = down. The movement, the off-map
            // start and the frame choice all use this mapping.
            moveDirection2[idx] = (blockerX[idx] > collected[targetIndex2[idx]]) ? (byte) 1 : (byte) 2;
        } else {
            moveDirection2[idx] = (blockerY[idx] < bonusTable[targetIndex2[idx]]) ? (byte) 4 : (byte) 3;
        }
    }

    private static void updateEnemySize(int idx) {
        blockerWidth[idx]  = enemyFrames2[idx].getWidth();
        blockerHeight[idx] = enemyFrames2[idx].getHeight();
    }

    private static void spawnEnemy(byte type, byte subtype, byte targetIdx) {
        int slot;
        if ((slot = findFreeSlot(blockerX)) == -1) return;

        enemyType[slot]     = type;
        // Spawn delay
        enemyState[slot]    = subtype * 14 + randomInt(14) / (subtype == 1 ? 2 : 1);
        enemyHPScaled[slot] = 7;
        targetIndex2[slot]  = targetIdx;

        setEnemyFrame(slot);
        updateEnemySize(slot);

        // The enemy is centered on its entry waypoint before the direction is computed, because
        // updateEnemyDir measures from that center.
        blockerX[slot] = collected[targetIdx] - blockerWidth[slot] / 2;
        blockerY[slot] = bonusTable[targetIdx] - blockerHeight[slot] / 2;
        updateEnemyDir(slot);

        // Random drawing offset
        blockerOffsetX[slot] = (byte) randomInt(3);
        blockerOffsetY[slot] = (byte) randomInt(3);

        // Start just outside the map edge the enemy enters from
        switch (moveDirection2[slot]) {
            case 1: blockerX[slot] = mapWidth * 14; break;
            case 2: blockerX[slot] = -blockerWidth[slot]; break;
            case 3: blockerY[slot] = mapHeight * 14; break;
            case 4: blockerY[slot] = -blockerHeight[slot]; break;
            default: break;
        }

        enemyPosX10[slot]  = blockerX[slot] * 10;
        enemyPosY10[slot]  = blockerY[slot] * 10;
        blockerFlags[slot] = getEnemyKind(type);
        // Starting health comes from the score table, so the bar ratio above begins at exactly 1.
        // getEnemyHealth is used only as the experience reward on a kill.
        enemyHealth[slot]  = getEnemyScore(type);
    }

    /**
     * Find the first active enemy whose center lies strictly inside the given box.
     * @param minX      Left bound
     * @param minY      Top bound
     * @param maxX      Right bound
     * @param maxY      Bottom bound
     * @param kind      Required kind; 3 = any
     * @param startIdx  Starting index for the search
     */
    private static int findEnemyAt(int minX, int minY, int maxX, int maxY, int kind, int startIdx) {
        for (int i = startIdx; i < 40; i++) {
            if (enemyState[i] != 0) continue;
            // Only active slots (state 0) are matched, and only when their center lies strictly
            // inside the box, so a center on the border is not a hit.
            if (blockerX[i] + blockerWidth[i] / 2 > minX
             && blockerY[i] + blockerHeight[i] / 2 > minY
             && blockerX[i] + blockerWidth[i] / 2 < maxX
             && blockerY[i] + blockerHeight[i] / 2 < maxY
             && (blockerFlags[i] == kind || kind == 3)) {
                return i;
            }
        }
        return -1;
    }

    private void hitEnemy(int idx, int nameId, int damage) {
        // Hits on a slot already marked dead are ignored, so a kill is rewarded only once.
        if (blockerX[idx] == -1979) return;

        enemyHealth[idx] -= damage;
        if (enemyHealth[idx] <= 0) {
            // Enemy killed: reward based on remaining route length
            addGold(enemyType[idx] * (countActive(collected) - targetIndex2[idx]) * (level + 1));
            addExperience(getEnemyHealth(enemyType[idx]));

            // Death effect for every type but 1
            if (enemyType[idx] != 1) {
                addEffect(1, blockerX[idx] + blockerWidth[idx] / 2 - 8,
                          blockerY[idx] + blockerHeight[idx] / 2 - 7, 0, 4);
            }

            // The slot is marked before the sound plays. From then on updateEnemies, the drawing
            // loops and findFreeSlot treat it as empty.
            blockerX[idx] = -1979; // Mark dead

            if (enemyType[idx] == 1) {
                playSound(1, 3, 0);
                return;
            }
            playSound(1, 2, 0);
            return;
        }
        switch (nameId) {
            case 5: // Slows the enemy down
                // The slowdown lasts 20 ticks per point of damage. It only applies when the hit
                // did not kill.
                enemyStun[idx] = 20 * damage;
                break;
            default:
                break;
        }
    }

    private static void updateEnemies() {
        if (screenState != 5) return;

        animTick2 += 7;
        frameIndex = (frameIndex + 1) % 6;

        boolean animDone = true;
        for (int i = 0; i < 40; i++) {
            if (blockerX[i] == -1979) continue;

            if (enemyState[i] == 0) {
                // Apply slowdown: skip every third frame
                if (enemyStun[i] > 0) {
                    enemyStun[i]--;
                    // While stunned, the enemy skips frames whose remaining stun count is a
                    // multiple of 3, so it moves on about two frames in three.
                    if (enemyStun[i] % 3 == 0) continue;
                }

                // Fixed-point movement (speed/10 per frame)
                switch (moveDirection2[i]) {
                    // Positions are kept in tenths of a pixel, so the value 7 set at spawn moves
                    // the enemy 0.7 px per tick.
                    case 1: enemyPosX10[i] -= enemyHPScaled[i]; break;
                    case 2: enemyPosX10[i] += enemyHPScaled[i]; break;
                    case 3: enemyPosY10[i] -= enemyHPScaled[i]; break;
                    case 4: enemyPosY10[i] += enemyHPScaled[i]; break;
                    default: break;
                }

                blockerX[i] = enemyPosX10[i] / 10;
                blockerY[i] = enemyPosY10[i] / 10;

                // Check if reached target waypoint -> recompute direction
                if (collected[targetIndex2[i]] >= blockerX[i] + blockerWidth[i] / 2 - enemyHPScaled[i] / 10 &&
                    collected[targetIndex2[i]] <= blockerX[i] + blockerWidth[i] / 2 + enemyHPScaled[i] / 10 &&
                    bonusTable[targetIndex2[i]] >= blockerY[i] + blockerHeight[i] / 2 - enemyHPScaled[i] / 10 &&
                    bonusTable[targetIndex2[i]] <= blockerY[i] + blockerHeight[i] / 2 + enemyHPScaled[i] / 10) {
                    // Snap to target position to prevent drift
                    blockerX[i] = collected[targetIndex2[i]] - blockerWidth[i] / 2;
                    blockerY[i] = bonusTable[targetIndex2[i]] - blockerHeight[i] / 2;
                    updateEnemyDir(i);
                }

                // Remove enemy if it escaped the map
                if (blockerX[i] < -blockerWidth[i] || blockerY[i] < -blockerHeight[i] ||
                    blockerX[i] > mapWidth * 14 || blockerY[i] > mapHeight * 14) {
                    // An escaping enemy costs lives equal to its type number.
                    damagePlayer(enemyType[i]);
                    blockerX[i] = -1979;
                }
            } else {
                // Only the first waiting enemy counts down its spawn delay
                if (!animDone) continue;
                animDone = false;
                // animTick2 grows by 7 per tick and is compared in tenths, so a delay of 28
                // releases once animTick2 reaches 290, about 42 ticks. Resetting animTick2
                // measures each delay from the previous release.
                if (enemyState[i] < animTick2 / 10) {
                    enemyState[i] = 0;
                    animTick2    = 0;
                }
            }
        }
    }

    /* ========================================================================
     *  ENEMY RENDERING
     * ======================================================================== */

    private static void drawEnemyHealthBars(Graphics g) {
        for (int i = 0; i < 40; i++) {
            if (blockerX[i] == -1979 || enemyState[i] != 0) continue;
            // The health bar is culled separately from the sprite, because it sits 8 px above it.
            if (!isNearView(
                blockerX[i] + blockerOffsetX[i] - 1,
                blockerY[i] + blockerOffsetY[i] - 8 - 1,
                11 + enemyType[i] + 1, 3)) continue;

            // Outer black border
            g.setColor(0);
            g.drawRect(blockerX[i] + blockerOffsetX[i] - cameraX - 1,
                       blockerY[i] + blockerOffsetY[i] - cameraY + barHeight - 8 - 1,
                       11 + enemyType[i] + 1, 3);
            // Red filled bar (proportional to remaining HP)
            g.setColor(0xFF0000);
            g.fillRect(blockerX[i] + blockerOffsetX[i] - cameraX,
                       blockerY[i] + blockerOffsetY[i] - cameraY + barHeight - 8,
                       (enemyHealth[i] << 8 << 8) / (getEnemyScore(enemyType[i]) << 8) * (11 + enemyType[i] << 8) >> 8 >> 8,
                       2);
        }
    }

    private static void drawEnemies(Graphics g) {
        for (int i = 0; i < 40; i++) {
            if (blockerX[i] == -1979 || enemyState[i] != 0) continue;

            // Type 1 cycles its animation frames; others show a frame per direction
            if (enemyType[i] == 1) {
                // Frame index cycles 0 to 5, so dividing by 3 shows each of two frames for three
                // ticks.
                enemyFrames2[i].setFrame(frameIndex / 3);
            } else {
                switch (moveDirection2[i]) {
                    case 1: enemyFrames2[i].setFrame(0); break;
                    case 2: enemyFrames2[i].setFrame(2); break;
                    case 3: enemyFrames2[i].setFrame(3); break;
                    case 4: enemyFrames2[i].setFrame(1); break;
                    default: break;
                }
            }

            if (!isNearView(blockerX[i] + blockerOffsetX[i], blockerY[i] + blockerOffsetY[i],
                            blockerWidth[i], blockerHeight[i])) continue;
            enemyFrames2[i].setPosition(
                blockerX[i] + blockerOffsetX[i] - cameraX,
                blockerY[i] + blockerOffsetY[i] - cameraY + barHeight);
            enemyFrames2[i].paint(g);
        }
    }

    /* ========================================================================
     *  WAVE / LEVEL MANAGEMENT
     * ======================================================================== */

    private static void resetEvents() {
        fillEmpty(eventTime);
        eventIndex = -1;
    }

    private static void addEvent(int idx, int count, byte type,
            byte delay, byte chainDelay, byte targetIdx) {
        eventTime[idx] = count;
        eventType[idx] = type;
        eventArg1[idx] = delay;
        eventNext[idx] = chainDelay;
        eventArg2[idx] = targetIdx;
    }

    private static int nextEvent() {
        // Starting a wave clears every enemy slot and resets maxTarget and the release timer.
        resetEnemies();

        boolean first = false;
        byte prevDelay = 0;
        // Events with a nonzero chain delay are spawned together with the following one
        do {
            eventIndex++;
            if (eventIndex == 0) first = true;
            // The bound must be tested before indexing, or index 60 would read past the arrays. A
            // -1979 time ends the wave list.
            if (eventIndex == 60 || eventTime[eventIndex] == -1979) return -1;

            for (int i = 0; i < eventTime[eventIndex]; i++) {
                byte w = eventArg1[eventIndex];
                // The first enemy of an event takes the delay passed on by the previous chained
                // event, and the other enemies use the event's own delay. The last enemy records
                // this event's chain delay for the next group.
                if (i == 0) w = prevDelay;
                if (i == eventTime[eventIndex] - 1) {
                    prevDelay = eventNext[eventIndex];
                }
                spawnEnemy(eventType[eventIndex], w, eventArg2[eventIndex]);
            }
        } while (eventNext[eventIndex] != 0);

        // A wave that started at the first event reports 0 even if chaining moved eventIndex
        // further on. A return of -1 means no events remain.
        if (first) return 0;
        return eventIndex;
    }

    private static void resetScratch() {
        fillEmpty(enemyIds);
    }
}
