import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class GameScreen
extends GameCanvas
implements Runnable,
PlayerListener {
    public static Image backgroundImage;
    public static final StringBuffer textBuffer = new StringBuffer();
    public static final StringBuffer scratchBuffer = new StringBuffer();
    public static Image[] images = new Image[49];
    public static Sprite[] sprites = null;
    public static int charSpacing;
    public static int columnCount2;
    public static Font font = Font.getFont(0, 0, 8);
    public static int fontHeight = font.getHeight();
    public static int screenState;
    public static int nextState;
    public static int bestScore = 9999;
    public static int counterB = 0;
    public static boolean softLeftPressed;
    public static boolean dataLoaded;
    public static boolean leftHeld;
    public static boolean dirty;
    public static boolean leftHeld2;
    public static boolean downHeld;
    public static boolean backHeld;
    public int cursorX;
    public int cursorY;
    public int animFrame = 0;
    public int arrowLeftX;
    public int arrowRightX;
    public static RecordStore saveStore = null;
    public Vector effects = new Vector();
    public static final Random random = new Random();
    public static byte difficulty;
    public static byte musicVolume;
    private Player musicPlayer = null;
    public static int lastMaxTotal;
    public static int[] effectX = new int[50];
    public static int[] effectY = new int[50];
    public static int[] effectAge = new int[50];
    public static int[] effectLife = new int[50];
    public static int level;
    public static int cursorRow;
    public static int ammo;
    public static int bonusTimer;
    public static int comboCount;
    // -1979 in unitX marks a free unit slot
    public static int[] unitX = new int[200];
    public static int[] unitY = new int[200];
    public static int[] unitWidth = new int[200];
    public static int[] unitHeight = new int[200];
    public static int[] unitFrameBase = new int[200];
    public static int[] unitKinds = new int[200];
    public static int[] unitLevels = new int[200];
    public static int[] unitPixelX = new int[200];
    public static int[] unitPixelY = new int[200];
    public static int[] unitDelay = new int[200];
    public static int[] unitTimer = new int[200];
    public static int[] unitFrames = new int[200];
    public static int[] unitValues = new int[200];
    public static int[] unitTarget = new int[200];
    public static int[] unitTypes = new int[200];
    public static boolean[] unitFiring = new boolean[200];
    public static int[] barPattern = {1, 0, 0, 1, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0, 1};
    public static Sprite[] enemySprites = new Sprite[200];
    public static int[] unitOrder = new int[200];
    public static int emptySlot;
    public static int frameCount;
    public static int cursor;
    public static int killCount;
    public static int bonusCount;
    public static int frameWidth;
    public static int frameHeight;
    public static boolean panelClosing;
    public static int bannerX;
    public static int bannerOffsetY;
    public static int colorIndex;
    public static int cameraX;
    public static int cameraY;
    public static boolean bossActive;
    public static int columnWidth;
    public static int selectedLevel;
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
    public int faceOffset;
    public static int energy2;
    public static int arcGroup;
    public static int ammo2;
    public static int ammoMax;
    public static int arcDeltaAngle;
    public static int gold2;
    public static int ownedXOne;
    public static int ownedXTwo;
    public static int ownedYOne;
    public static int ownedYTwo;
    public static int panelY;
    public static int canvasHeight;
    public static int cursorTileX;
    public static int cursorTileY;
    public static int cameraX3;
    public static int cameraY3;
    public static int experience;
    public static int energy;
    public static int bonusA;
    public static int bonusB;
    public static int[] blockerX = new int[40];
    public static int[] blockerY = new int[40];
    public static int[] blockerWidth = new int[40];
    public static int[] blockerHeight = new int[40];
    public static byte[] enemyType = new byte[40];
    public static boolean dirtyFlag;
    public static boolean bottomBarDirty;
    public static int barHeight = 14;
    public Vector items;
    public int pageIndex;
    public int pageCount;
    public TextRenderer textLayout = null;

    // Returns 0 on success, 1 when money is short, 2 when the balance limit is exceeded.
    private byte upgradeUnit(int unit) {
        // The added value is the cumulative build cost of the next level minus that of the current
        // level.
        int nextValue = GameScreen.getTowerBuildCost(GameScreen.unitKinds[unit], GameScreen.unitLevels[unit] + 1);
        int currentValue = GameScreen.getTowerBuildCost(GameScreen.unitKinds[unit], GameScreen.unitLevels[unit]);
        // Only units whose kind is not 0 are limited here: the value they add must fit within
        // bonusB, the net balance. If it does not fit, the code returns 2 before any money is
        // checked.
        if (GameScreen.bonusB < nextValue - currentValue && GameScreen.unitKinds[unit] != 0) {
            return 2;
        }
        // The price is also a difference of cumulative costs. If the upgrade cost is 30 at the
        // current level and 50 at the next, the price is 20.
        int price = GameScreen.getTowerUpgradeCost(GameScreen.unitKinds[unit], GameScreen.unitLevels[unit] + 1) - GameScreen.getTowerUpgradeCost(GameScreen.unitKinds[unit], GameScreen.unitLevels[unit]);
        if (GameScreen.experience < price) {
            return 1;
        }
        // The level goes up first so that the range, damage and delay below are read for the new
        // level.
        GameScreen.unitLevels[unit]++;
        GameScreen.unitPixelX[unit] = GameScreen.getTowerRange(GameScreen.unitKinds[unit], GameScreen.unitLevels[unit]);
        GameScreen.unitPixelY[unit] = GameScreen.getTowerDamage(GameScreen.unitKinds[unit], GameScreen.unitLevels[unit]);
        GameScreen.unitDelay[unit] = GameScreen.getTowerDelay(GameScreen.unitKinds[unit], GameScreen.unitLevels[unit]);
        GameScreen.unitFrames[unit] = GameScreen.getShotKind(GameScreen.unitKinds[unit]);
        // The stored value becomes the new cumulative build cost, so netBalance and totalValue
        // count this upgrade.
        GameScreen.unitValues[unit] = nextValue;
        GameScreen.addExperience(-price);
        // Re-selecting the unit rebuilds its range arc at the new range.
        GameScreen.selectUnit(unit);
        // bonusB is recomputed only after unitValues has changed, so it includes this unit's new
        // value.
        GameScreen.bonusB = GameScreen.netBalance();
        // Four effects are stacked 11 px apart above the unit's base. Each one is centred 20 px
        // left of the unit's centre.
        addEffect(0, GameScreen.unitX[unit] + GameScreen.unitWidth[unit] / 2 - 20, GameScreen.unitY[unit] + GameScreen.unitHeight[unit] - 11, 0, 8);
        addEffect(0, GameScreen.unitX[unit] + GameScreen.unitWidth[unit] / 2 - 20, GameScreen.unitY[unit] + GameScreen.unitHeight[unit] - 22, 1, 6);
        addEffect(0, GameScreen.unitX[unit] + GameScreen.unitWidth[unit] / 2 - 20, GameScreen.unitY[unit] + GameScreen.unitHeight[unit] - 33, 2, 4);
        addEffect(0, GameScreen.unitX[unit] + GameScreen.unitWidth[unit] / 2 - 20, GameScreen.unitY[unit] + GameScreen.unitHeight[unit] - 44, 3, 2);
        playSound(0, 4, 0);
        return 0;
    }
    
    /**
     * Returns 0 after removing the unit, or 2 when removing a kind-0 unit would take away more
     * than the current balance.
     */
    private static byte repairUnit(int unit) {
        // Removing a kind-0 unit lowers netBalance by its value, so the removal is refused when
        // bonusB is smaller than that value.
        if (unitKinds[unit] == 0 && bonusB < GameScreen.getTowerBuildCost(GameScreen.unitKinds[unit], GameScreen.unitLevels[unit])) {
            return 2;
        }
        // The refund is three quarters of the cumulative upgrade cost. The division comes first,
        // so a cost of 50 gives 12 * 3 = 36.
        GameScreen.addExperience(GameScreen.getTowerUpgradeCost(GameScreen.unitKinds[unit], GameScreen.unitLevels[unit]) / 4 * 3);
        // These four calls clear the 2x2 block of 14-pixel map cells around the unit's centre. The
        // centre is taken 2 px lower than the sprite's middle.
        GameScreen.setMapCell((GameScreen.unitX[unit] + GameScreen.unitWidth[unit] / 2 - 14) / 14, (GameScreen.unitY[unit] + 2 + GameScreen.unitHeight[unit] / 2 - 14) / 14, (byte)0);
        GameScreen.setMapCell((GameScreen.unitX[unit] + GameScreen.unitWidth[unit] / 2) / 14, (GameScreen.unitY[unit] + 2 + GameScreen.unitHeight[unit] / 2 - 14) / 14, (byte)0);
        GameScreen.setMapCell((GameScreen.unitX[unit] + GameScreen.unitWidth[unit] / 2 - 14) / 14, (GameScreen.unitY[unit] + 2 + GameScreen.unitHeight[unit] / 2) / 14, (byte)0);
        GameScreen.setMapCell((GameScreen.unitX[unit] + GameScreen.unitWidth[unit] / 2) / 14, (GameScreen.unitY[unit] + 2 + GameScreen.unitHeight[unit] / 2) / 14, (byte)0);
        // Writing -1979 frees the slot. Every loop over the units skips slots marked this way.
        GameScreen.unitX[unit] = -1979;
        GameScreen.removeFromOrder(unit);
        // Passing -1979 clears the selection, so no arc stays on the removed unit.
        GameScreen.selectUnit(-1979);
        // bonusB is recomputed after the slot is freed, so the removed unit no longer counts.
        GameScreen.bonusB = GameScreen.netBalance();
        return 0;
    }
    
    private static void showUnitFx(int unit) {
        int n;
        // Only units whose range is at least one 14-px tile get a range arc.
        if ((n = GameScreen.unitPixelX[unit]) >= 14) {
            int arc;
            // When the range is an exact multiple of 14, the arc spins the other way.
            GameScreen.setArcSpin(arc = addArc(GameScreen.unitX[unit] + GameScreen.unitWidth[unit] / 2, GameScreen.unitY[unit] + GameScreen.unitHeight[unit] / 2, n, n, getTowerSpeed(360), 300 + getTowerSpeed(30), 65280, -1979, true), 2, 10 * (n % 14 == 0 ? -1 : 1));
            setArcGroup(unit, arc);
        }
    }
    
    /**
     * emptySlot holds the selected unit index, or -1979 when nothing is selected.
     */
    private static void selectUnit(int unit) {
        // The previous selection's arc group is removed before the new one is drawn, so only one
        // arc is ever shown.
        GameScreen.removeArcGroup(emptySlot);
        if (unit != -1979) {
            showUnitFx(unit);
        }
        emptySlot = unit;
    }
    
    /**
     * When own is true, this sums the values of kind-0 units. When it is false, it sums the values
     * of every other kind.
     */
    private static int totalValue(boolean own) {
        int total = 0;
        for (int i = 0; i < 200; ++i) {
            if (GameScreen.unitX[i] != -1979) {
                if (GameScreen.unitKinds[i] == 0 && own) {
                    total += GameScreen.unitValues[i];
                }
                else if (GameScreen.unitKinds[i] != 0 && !own) {
                    total += GameScreen.unitValues[i];
                }
            }
        }
        return total;
    }
    
    /**
     * Kind-0 units add their value and all other kinds subtract theirs. The result is the balance
     * checked in upgradeUnit and repairUnit.
     */
    private static int netBalance() {
        int total = 0;
        for (int i = 0; i < 200; ++i) {
            if (GameScreen.unitX[i] != -1979) {
                if (GameScreen.unitKinds[i] == 0) {
                    total += GameScreen.unitValues[i];
                }
                else {
                    total -= GameScreen.unitValues[i];
                }
            }
        }
        return total;
    }
    
    /**
     * Finds the unit whose sprite is centred on the 28-px area starting at (x, y), raised 2 px.
     * Returns -1979 when no unit matches.
     */
    private static int findUnitIndex(int x, int y) {
        for (int i = 0; i < 200; ++i) {
            if (GameScreen.unitX[i] == x + 14 - GameScreen.unitWidth[i] / 2 && GameScreen.unitY[i] == y + 14 - GameScreen.unitHeight[i] / 2 - 2) {
                return i;
            }
        }
        return -1979;
    }
    
    private static void measureGap(int unit, int target) {
        int dx = GameScreen.unitX[unit] - GameScreen.blockerX[target];
        int dy = GameScreen.unitY[unit] - GameScreen.blockerY[target];
        Math.abs(dx);
        Math.abs(dy);
    }
    
    /**
     * Kinds 4 and 5 fire from a fixed point inside the sprite that depends on their level. Every
     * other kind fires from the sprite's centre.
     */
    private static void launchMover(int unit, int target) {
        int px = GameScreen.unitX[unit];
        int py = GameScreen.unitY[unit];
        int tx = GameScreen.blockerX[target] + GameScreen.blockerWidth[target] / 2;
        int ty = GameScreen.blockerY[target] + GameScreen.blockerHeight[target] / 2;
        if (GameScreen.unitKinds[unit] == 5) {
            switch (GameScreen.unitLevels[unit]) {
                case 1: {
                    px += 10;
                    py +=  9;
                    break;
                }
                case 2: {
                    px += 10;
                    py +=  6;
                    break;
                }
                default: {
                    px += 10;
                    py +=  10;
                    break;
                }
            }
            // Kind 5 does not aim at the target's centre. It aims at a point one range right of
            // its own centre and one range minus 7 px below it.
            tx = GameScreen.unitX[unit] + GameScreen.unitWidth[unit] /  2 + GameScreen.unitPixelX[unit];
            ty = GameScreen.unitY[unit] + GameScreen.unitHeight[unit] /  2 + GameScreen.unitPixelX[unit] -  7;
        }
        else if (GameScreen.unitKinds[unit] == 4) {
            switch (GameScreen.unitLevels[unit]) {
                case 1: {
                    px += 12;
                    py += 9;
                    break;
                }
                case 2: {
                    px += 12;
                    py += 8;
                    break;
                }
                default: {
                    px += 12;
                    py += 11;
                    break;
                }
            }
        }
        else {
            px += GameScreen.unitWidth[unit] / 2;
            py += GameScreen.unitHeight[unit] / 2;
        }
        // The mover carries the unit's damage, shot kind, owner and target.
        addMover(px, py, tx, ty, GameScreen.unitKinds[unit], GameScreen.unitPixelY[unit], GameScreen.unitFrames[unit], unit, target);
    }
    
    /**
     * Each active unit either counts down its unitTypes delay or, once that reaches 0, runs its
     * firing timer.
     */
    private static void updateBullets() {
        for (int i = 0; i < 200; ++i) {
            if (GameScreen.unitX[i] != -1979) {
                // While unitTypes is above 0, the unit neither fires nor is drawn by drawBullets.
                if (GameScreen.unitTypes[i] > 0) {
                    final int[] unitTypes = GameScreen.unitTypes;
                    final int n3 = i;
                    --unitTypes[n3];
                }
                else {
                    final int[] unitTimer = GameScreen.unitTimer;
                    final int n5 = i;
                    --unitTimer[n5];
                    // Targets are searched only when the timer runs out and once at the halfway
                    // point of the delay.
                    if (GameScreen.unitTimer[i] <= 0 || GameScreen.unitTimer[i] == GameScreen.unitDelay[i] / 2) {
                        int hit;
                        // The search box is a square with sides of twice the range, centred on the
                        // unit.
                        if ((hit = findEnemyAt(GameScreen.unitX[i] + GameScreen.unitWidth[i] / 2 - GameScreen.unitPixelX[i], GameScreen.unitY[i] + GameScreen.unitHeight[i] / 2 - GameScreen.unitPixelX[i], GameScreen.unitX[i] + GameScreen.unitWidth[i] / 2 + GameScreen.unitPixelX[i], GameScreen.unitY[i] + GameScreen.unitHeight[i] / 2 + GameScreen.unitPixelX[i], GameScreen.unitTarget[i], 0)) != -1) {
                            measureGap(i, hit);
                            // Kinds 4 and 5 need a wind-up before they fire. The first time a
                            // target is seen at or below a third of the delay, the unit marks
                            // itself firing and snaps its timer to that third.
                            if (!GameScreen.unitFiring[i] && (GameScreen.unitKinds[i] == 4 || GameScreen.unitKinds[i] == 5) && GameScreen.unitTimer[i] <= GameScreen.unitDelay[i] / 3) {
                                GameScreen.unitFiring[i] = true;
                                if (GameScreen.unitTimer[i] != GameScreen.unitDelay[i] / 3) {
                                    GameScreen.unitTimer[i] = GameScreen.unitDelay[i] / 3;
                                }
                            }
                            // Kinds 4 and 5 fire only after their wind-up. The timer then restarts
                            // at the full delay.
                            if (GameScreen.unitTimer[i] <= 0 && (GameScreen.unitFiring[i] || (GameScreen.unitKinds[i] != 4 && GameScreen.unitKinds[i] != 5))) {
                                launchMover(i, hit);
                                GameScreen.unitTimer[i] = GameScreen.unitDelay[i];
                                GameScreen.unitFiring[i] = false;
                            }
                        }
                        else {
                            // Losing the target cancels a wind-up that is in progress.
                            if (GameScreen.unitFiring[i]) {
                                GameScreen.unitFiring[i] = false;
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Walks unitOrder, the drawing order, so that overlapping units are layered the same way every
     * frame. Entries of -1979 are skipped.
     */
    private static void drawBullets(final Graphics graphics) {
        for (int i = 0; i < 200; ++i) {
            if (GameScreen.unitOrder[i] != -1979 && GameScreen.unitTypes[GameScreen.unitOrder[i]] == 0 && isNearView(GameScreen.unitX[GameScreen.unitOrder[i]], GameScreen.unitY[GameScreen.unitOrder[i]], GameScreen.unitWidth[GameScreen.unitOrder[i]], GameScreen.unitHeight[GameScreen.unitOrder[i]])) {
                // Each frame base holds three frames, one per level, so the frame is level + base
                // * 3.
                enemySprites[GameScreen.unitOrder[i]].setFrame(GameScreen.unitLevels[GameScreen.unitOrder[i]] + GameScreen.unitFrameBase[GameScreen.unitOrder[i]] * 3);
                // Units are drawn relative to the camera and pushed down by barHeight, which keeps
                // them below the top bar.
                enemySprites[GameScreen.unitOrder[i]].setPosition(GameScreen.unitX[GameScreen.unitOrder[i]] - GameScreen.cameraX3, GameScreen.unitY[GameScreen.unitOrder[i]] - GameScreen.cameraY3 + GameScreen.barHeight);
                enemySprites[GameScreen.unitOrder[i]].paint(graphics);
            }
        }
    }

    private void refreshSelectionInfo() {
        // With no unit selected, the panel shows the tower kind under the cursor at level 0.
        int kind = GameScreen.emptySlot == -1979 ? GameScreen.cursor : GameScreen.unitKinds[GameScreen.emptySlot];
        int lvl;
        GameScreen.selectedLevel = lvl = GameScreen.emptySlot == -1979 ? 0 : GameScreen.unitLevels[GameScreen.emptySlot];
        GameScreen.arcY = GameScreen.getTowerIcon(kind);
        GameScreen.arcRadiusX = GameScreen.sprites[GameScreen.arcY].getWidth();
        GameScreen.arcRadiusY = GameScreen.sprites[GameScreen.arcY].getHeight();
        GameScreen.statusText = getTowerName(kind);
        GameScreen.arcStartAngle = GameScreen.getTowerTextId(kind);
        GameScreen.attackValue = GameScreen.getTowerDamage(kind, lvl);
        GameScreen.defenseValue = GameScreen.getTowerRange(kind, lvl);
        // Speed is shown as 200 minus the delay, so a shorter delay reads higher. Kind 0 always
        // shows 0.
        GameScreen.lastScore = kind == 0 ? 0 : 200 - GameScreen.getTowerDelay(kind, lvl);
        GameScreen.comboCount2 = GameScreen.getTowerBuildCost(kind, lvl);
        GameScreen.arcCount = GameScreen.getTowerUpgradeCost(kind, lvl);
        // stats of the next level, shown only while one exists
        if (lvl + 1 < 3) {
            GameScreen.comboTimer = GameScreen.getTowerDamage(kind, lvl + 1);
            GameScreen.maxCombo = GameScreen.getTowerRange(kind, lvl + 1);
            GameScreen.maxSpeed = 200 - GameScreen.getTowerDelay(kind, lvl + 1);
            GameScreen.columnCount = GameScreen.getTowerBuildCost(kind, lvl + 1);
            GameScreen.arcX = GameScreen.getTowerUpgradeCost(kind, lvl + 1);
        }
    }

    private static void resetPanelText() {
        GameScreen.killCount = 20;
        GameScreen.killCount = 0;
        GameScreen.energy2 = 0;
        GameScreen.textBuffer.setLength(0);
        GameScreen.textBuffer.append("0000");
        GameScreen.columnWidth = GameScreen.textBuffer.length() * (GameScreen.charSpacing + 1);
    }

    /**
     * The mode is kept in frameCount. Mode 0 is build, 1 upgrade, 2 purchase, 3 unit menu, 4
     * removal and 5 bars.
     */
    private void openPanel(int mode) {
        dialogActive = 0;
        faceOffset = 0;
        GameScreen.frameCount = mode;
        GameScreen.cursor = 0;
        refreshSelectionInfo();
        GameScreen.arcSweepAngle = GameScreen.getMaxTowerType();
        switch (GameScreen.frameCount) {
            case 0:
            case 3:
                GameScreen.frameWidth = 128 - GameScreen.images[33].getWidth() - (GameScreen.columnWidth + 5);
                GameScreen.frameWidth += 20;
                GameScreen.frameHeight = 18 + GameScreen.fontHeight + 4 + 4 + 1 + 52 + 3 + GameScreen.fontHeight + 2;
                break;
            case 2:
                GameScreen.frameWidth = 35 + 2 * (GameScreen.columnWidth + 4) + 20 + 2 + 18;
                GameScreen.frameHeight = 45;
                // Once bonusA reaches 75 or energy reaches 100, one row is hidden and the panel
                // loses 13 px. The cursor is then forced onto the row that is still usable.
                GameScreen.gameWon = GameScreen.bonusA >= 75;
                GameScreen.gameLost = GameScreen.energy >= 100;
                if (!GameScreen.gameWon && !GameScreen.gameLost) {
                    break;
                }
                GameScreen.frameHeight -= 13;
                GameScreen.cursor = GameScreen.gameWon ? 1 : 0;
                break;
            case 5:
                {
                    int width = 0;
                    // Each of the 16 bars takes 7 px when it is marked 1 and 4 px otherwise. The
                    // current pattern has five 1s: 5 * 7 + 11 * 4 = 79, so the width is 97.
                    for (int i = 0; i < 16; i++) {
                        if (GameScreen.barPattern[i] == 1) {
                            width += 7;
                        } else {
                            width += 4;
                        }
                    }
                    GameScreen.frameWidth = 18 + width;
                    GameScreen.frameHeight = 82;
                    break;
                }
            default:
                break;
        }
        // The panel starts at y = 160, below the visible area, and animatePanel slides it up.
        GameScreen.bonusCount = 160;
        GameScreen.screenState = 22;
        GameScreen.bannerX = -1979;
        // The old image is dropped and memory collected before the new buffer is allocated.
        if (GameScreen.cursorImage != null) {
            GameScreen.cursorImage = null;
            System.gc();
        }
        // The buffer is one pixel larger in each direction so that the frame's right and bottom
        // edges fit.
        GameScreen.cursorImage = Image.createImage(GameScreen.frameWidth + 1, GameScreen.frameHeight + 1);
        renderPanel();
        GameScreen.panelClosing = false;
        GameScreen.bossActive = false;
        playSound(1, 0, 0);
    }

    private void closePanel(boolean withSound) {
        // Closing only sets flags. animatePanel then slides the panel down and returns to state 5.
        GameScreen.panelClosing = true;
        GameScreen.bossActive = true;
        GameScreen.screenState = 22;
        if (withSound) {
            playSound(1, 1, 0);
        }
    }

    private void openUpgradeDialog() {
        // The upgrade info is drawn into its own image, which slides in horizontally from beside
        // the panel.
        GameScreen.frameCount = 1;
        renderPanel();
        GameScreen.bannerOffsetY = 9 + GameScreen.fontHeight + 1;
        GameScreen.cameraY = GameScreen.killCount + GameScreen.frameWidth + 1;
        GameScreen.colorIndex = GameScreen.columnWidth + 2;
        GameScreen.cameraX = 60;
        GameScreen.bannerX = GameScreen.cameraY - GameScreen.colorIndex;
        GameScreen.screenState = 22;
        if (GameScreen.bannerImage != null) {
            GameScreen.bannerImage = null;
            System.gc();
        }
        GameScreen.bannerImage = Image.createImage(GameScreen.colorIndex + 1, GameScreen.cameraX + 1);
        Graphics graphics;
        (graphics = GameScreen.bannerImage.getGraphics()).setFont(GameScreen.font);
        GameScreen.drawDialogFrame(graphics);
        drawUpgradeInfo(graphics);
        GameScreen.bossActive = false;
    }

    private static void closeUpgradeDialog() {
        GameScreen.screenState = 22;
        GameScreen.bossActive = true;
    }

    private void animatePanel() {
        if (GameScreen.screenState == 21) {
            // State 21 keeps a failure message up. faceOffset counts down 40 per call from 920, so
            // it lasts about 24 calls before the panel is redrawn without it.
            faceOffset -= 40;
            if (faceOffset < 0) {
                faceOffset = 0;
                dialogActive = 0;
                renderPanel();
                GameScreen.screenState = 20;
                repaint();
                Display.getDisplay(MainMidlet.instance).callSerially(this);
            }
        }
        if (GameScreen.screenState != 22) {
            return;
        }
        // panel slides vertically
        if (GameScreen.bannerX == -1979) {
            if (GameScreen.panelClosing) {
                // A close that starts from the fully open position also marks the area under the
                // panel for redraw.
                if (GameScreen.bonusCount == 160 - GameScreen.frameHeight - GameScreen.energy2 + 0) {
                    GameScreen.dirtyFlag = true;
                }
                GameScreen.bottomBarDirty = true;
                // The panel moves 30 px per call. It is clamped at 160, and the state then becomes
                // 5.
                GameScreen.bonusCount += 30;
                if (GameScreen.bonusCount >= 160) {
                    GameScreen.bonusCount = 160;
                    GameScreen.screenState = 5;
                }
                repaint();
                serviceRepaints();
            } else {
                GameScreen.bonusCount -= 30;
                // The open position is 160 minus the panel height minus energy2. The panel stops
                // there and becomes interactive in state 20.
                if (GameScreen.bonusCount <= 160 - GameScreen.frameHeight - GameScreen.energy2 + 0) {
                    GameScreen.bonusCount = 160 - GameScreen.frameHeight - GameScreen.energy2 + 0;
                    GameScreen.screenState = 20;
                }
                GameScreen.bottomBarDirty = true;
                repaint();
                serviceRepaints();
            }
        }
        // upgrade dialog slides horizontally
        if (GameScreen.bannerX != -1979) {
            if (GameScreen.bossActive) {
                // While closing, the dialog moves 5 px per call back to its starting x. The panel
                // then returns to the unit menu, mode 3.
                GameScreen.bannerX -= 5;
                if (GameScreen.bannerX > GameScreen.cameraY - GameScreen.colorIndex) {
                    return;
                }
                GameScreen.bannerX = -1979;
                GameScreen.frameCount = 3;
                if (GameScreen.bonusCount == 160 - GameScreen.frameHeight - GameScreen.energy2 + 0) {
                    GameScreen.dirtyFlag = true;
                }
                renderPanel();
            } else {
                // While opening, the dialog moves 5 px per call until its x reaches cameraY.
                GameScreen.bannerX += 5;
                if (GameScreen.bannerX >= GameScreen.cameraY) {
                    GameScreen.bannerX = GameScreen.cameraY;
                    GameScreen.screenState = 20;
                }
            }
            repaint();
            serviceRepaints();
        }
    }

    private void handlePanelKey(int key) {
        // Any key first clears a failure message that is showing.
        if (dialogActive != 0) {
            dialogActive = 0;
            faceOffset = 0;
            renderPanel();
            refreshScreen();
        }
        // Keys act only while the panel is fully open.
        if (GameScreen.screenState != 20) {
            return;
        }
        GameScreen.readKeys(key);
        if (GameScreen.leftHeld) {
            switch (GameScreen.frameCount) {
                case 0:
                    if (GameScreen.cursor - 1 >= 0) {
                        GameScreen.cursor--;
                    }
                    refreshSelectionInfo();
                    break;
                case 1:
                    GameScreen.closeUpgradeDialog();
                    break;
                case 2:
                    if (GameScreen.cursor == 1 && GameScreen.cursorRow > 0) {
                        GameScreen.cursorRow--;
                        break;
                    }
                    if (GameScreen.cursor == 0 && GameScreen.ammo > 0) {
                        GameScreen.ammo--;
                    }
                    break;
                case 3:
                    GameScreen.frameCount = 4;
                    break;
                default:
                    break;
            }
            renderPanel();
            GameScreen.dirtyFlag = true;
            refreshScreen();
        }
        if (GameScreen.dirty) {
            switch (GameScreen.frameCount) {
                case 0:
                    if (GameScreen.cursor + 1 <= GameScreen.arcSweepAngle) {
                        GameScreen.cursor++;
                    }
                    refreshSelectionInfo();
                    break;
                case 2:
                    {
                        // spent is the cost of the amounts already chosen. Each increase must
                        // still be affordable, keep the total within level, and stay below the
                        // caps of 100 and 75 that openPanel uses to hide rows.
                        int spent = GameScreen.bonusTimer * GameScreen.cursorRow + GameScreen.comboCount * GameScreen.ammo;
                        int count = GameScreen.cursorRow + GameScreen.ammo;
                        if (GameScreen.cursor == 1 && GameScreen.experience - spent >= GameScreen.bonusTimer && count < GameScreen.level && GameScreen.energy + GameScreen.cursorRow < 100) {
                            GameScreen.cursorRow++;
                            break;
                        }
                        if (GameScreen.cursor == 0 && GameScreen.experience - spent >= GameScreen.comboCount && count < GameScreen.level && GameScreen.bonusA + GameScreen.ammo < 75) {
                            GameScreen.ammo++;
                        }
                        break;
                    }
                case 3:
                    // An upgrade dialog opens only while the unit has a level above it.
                    if (GameScreen.unitLevels[GameScreen.emptySlot] + 1 < 3) {
                        openUpgradeDialog();
                    }
                    break;
                case 4:
                    GameScreen.frameCount = 3;
                    break;
                default:
                    break;
            }
            renderPanel();
            GameScreen.dirtyFlag = true;
            refreshScreen();
        }
        if (GameScreen.leftHeld2) {
            switch (GameScreen.frameCount) {
                case 2:
                    if (!GameScreen.gameWon && !GameScreen.gameLost) {
                        GameScreen.cursor--;
                        if (GameScreen.cursor < 0) {
                            GameScreen.cursor = 1;
                        }
                    }
                    break;
                default:
                    break;
            }
            renderPanel();
            refreshScreen();
        }
        if (GameScreen.downHeld) {
            switch (GameScreen.frameCount) {
                case 2:
                    if (!GameScreen.gameWon && !GameScreen.gameLost) {
                        GameScreen.cursor++;
                        if (GameScreen.cursor > 1) {
                            GameScreen.cursor = 0;
                        }
                    }
                    break;
                default:
                    break;
            }
            renderPanel();
            refreshScreen();
        }
        if (GameScreen.dataLoaded) {
            switch (GameScreen.frameCount) {
                case 0:
                    // Each action returns 0 on success or a failure code of 1 or 2, which selects
                    // the message below.
                    dialogActive = buildTower(GameScreen.cursorTileX, GameScreen.cursorTileY, GameScreen.cursor);
                    break;
                case 1:
                    dialogActive = upgradeUnit(GameScreen.emptySlot);
                    break;
                case 2:
                    GameScreen.confirmPurchase();
                    break;
                case 4:
                    dialogActive = GameScreen.repairUnit(GameScreen.emptySlot);
                    break;
                default:
                    break;
            }
            if (dialogActive == 0) {
                // closePanel plays its sound only for removal and purchase.
                closePanel(GameScreen.frameCount == 4 || GameScreen.frameCount == 2);
            } else {
                // show the reason the action failed
                GameScreen.textBuffer.setLength(0);
                if (dialogActive == 1) {
                    GameScreen.textBuffer.append(getText("10").toLowerCase());
                } else {
                    GameScreen.textBuffer.append(getText("9").toLowerCase());
                }
                textLayout.reset();
                if (!MainMidlet.charWrapping) {
                    // The text is wrapped to the panel width less 36 px of frame and face.
                    items = textLayout.wrapByWords(GameScreen.textBuffer.toString(), GameScreen.frameWidth - 36);
                } else {
                    items = textLayout.wrapByChars(GameScreen.textBuffer.toString(), GameScreen.frameWidth - 36);
                }
                renderPanel();
                // This starts the countdown of state 21 in animatePanel.
                faceOffset = 920;
                GameScreen.screenState = 21;
            }
            refreshScreen();
        }
        // Reads as soft-left, or back while in mode 5.
        if (GameScreen.softLeftPressed || GameScreen.backHeld && GameScreen.frameCount == 5) {
            closePanel(true);
            refreshScreen();
        }
    }

    /**
     * Turns taps into the key codes that handlePanelKey already handles. Returns false only when
     * the tap was not consumed.
     */
    private boolean handlePanelPointer(int x, int y) {
        if (GameScreen.screenState != 20) {
            return false;
        }
        switch (GameScreen.frameCount) {
            case 0:
            case 3:
                if (pointInRect(x, y, GameScreen.killCount + GameScreen.arcGroup, GameScreen.bonusCount + GameScreen.ammoMax, 13, 9)) {
                    keyPressed(52);
                }
                if (pointInRect(x, y, GameScreen.killCount + GameScreen.ammo2, GameScreen.bonusCount + GameScreen.ammoMax, 13, 9)) {
                    keyPressed(54);
                }
                if (pointInRect(x, y, GameScreen.killCount + GameScreen.arcDeltaAngle, GameScreen.bonusCount + GameScreen.gold2, GameScreen.sprites[GameScreen.arcY].getWidth(), GameScreen.sprites[GameScreen.arcY].getHeight())) {
                    keyPressed(53);
                }
                // The 20x18 area at the bottom-left corner acts as the soft-key press.
                if (pointInRect(x, y, 0, 142, 20, 18)) {
                    keyPressed(-6);
                }
                return true;
            case 1:
                if (pointInRect(x, y, GameScreen.killCount + GameScreen.arcGroup, GameScreen.bonusCount + GameScreen.ammoMax, 13, 9)) {
                    keyPressed(52);
                }
                if (pointInRect(x, y, GameScreen.killCount + GameScreen.arcDeltaAngle, GameScreen.bonusCount + GameScreen.gold2, GameScreen.sprites[GameScreen.arcY].getWidth(), GameScreen.sprites[GameScreen.arcY].getHeight())) {
                    keyPressed(53);
                }
                if (pointInRect(x, y, 0, 142, 20, 18)) {
                    keyPressed(-6);
                }
                return true;
            case 2:
                if (pointInRect(x, y, 0, 142, 20, 18)) {
                    keyPressed(53);
                }
                if (pointInRect(x, y, GameScreen.killCount + GameScreen.ownedXOne, GameScreen.bonusCount + GameScreen.ownedYOne, 10, 10)) {
                    // The cursor is set to the tapped row first, so the key press changes that
                    // row.
                    GameScreen.cursor = 0;
                    keyPressed(52);
                }
                if (pointInRect(x, y, GameScreen.killCount + GameScreen.ownedXTwo, GameScreen.bonusCount + GameScreen.ownedYOne, 10, 10)) {
                    GameScreen.cursor = 0;
                    keyPressed(54);
                }
                if (pointInRect(x, y, GameScreen.killCount + GameScreen.ownedXOne, GameScreen.bonusCount + GameScreen.ownedYTwo, 10, 10)) {
                    GameScreen.cursor = 1;
                    keyPressed(52);
                }
                if (pointInRect(x, y, GameScreen.killCount + GameScreen.ownedXTwo, GameScreen.bonusCount + GameScreen.ownedYTwo, 10, 10)) {
                    GameScreen.cursor = 1;
                    keyPressed(54);
                }
                break;
            case 4:
                if (pointInRect(x, y, GameScreen.killCount + GameScreen.ammo2, GameScreen.bonusCount + GameScreen.ammoMax, 13, 9)) {
                    keyPressed(54);
                }
                if (pointInRect(x, y, GameScreen.killCount + GameScreen.arcDeltaAngle, GameScreen.bonusCount + GameScreen.gold2, GameScreen.sprites[GameScreen.arcY].getWidth(), GameScreen.sprites[GameScreen.arcY].getHeight())) {
                    keyPressed(53);
                }
                if (pointInRect(x, y, 0, 142, 20, 18)) {
                    keyPressed(-6);
                }
                return true;
            case 5:
                break;
            default:
                // In state 23, a tap in the top quarter of the panel pages back and a tap in the
                // bottom quarter pages forward, each only when another page exists there.
                if (GameScreen.screenState == 23) {
                    GameScreen.sprites[47].getWidth();
                    GameScreen.sprites[47].getHeight();
                    if (pointInRect(x, y, 0, GameScreen.panelY, 128, GameScreen.canvasHeight / 4) && pageIndex > 0) {
                        keyPressed(50);
                    }
                    if (pointInRect(x, y, 0, GameScreen.panelY + GameScreen.canvasHeight / 4 * 3, 128, GameScreen.canvasHeight / 4) && pageIndex < pageCount - 1) {
                        keyPressed(56);
                    }
                    if (pointInRect(x, y, 0, 0, 128, GameScreen.panelY)) {
                        keyPressed(53);
                    }
                    return true;
                }
                return false;
        }
        if (pointInRect(x, y, 0, 142, 20, 18)) {
            keyPressed(53);
        }
        return true;
    }
}
