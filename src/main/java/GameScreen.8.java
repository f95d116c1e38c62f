import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas
  implements Runnable, PlayerListener
{
  public static Image backgroundImage;

  public static final StringBuffer textBuffer = new StringBuffer();

  public static final StringBuffer scratchBuffer = new StringBuffer();

  public static Image[] images = new Image[49];

  public static Sprite[] sprites = null;

  public int animTick = 0;

  public static int charSpacing;

  public static Font font = Font.getFont(0, 0, 8);

  public static int screenState;

  public static int nextState;

  public static int coins;

  public static boolean softLeftPressed;

  public static boolean dataLoaded;

  public static boolean leftHeld;

  public int keyCode;

  public int angle;

  public int angleTimer = 0;

  public int targetAngle = 0;

  public int cursorX;

  public int cursorY;

  private Player musicPlayer = null;

  public DialogScreen dialog = null;

  public int margin = 5;

  public int innerWidth = 128 - 2 * margin;

  public static int lastMaxTotal;

  public static int lives;

  public static byte[][] mapData = (byte[][]) null;

  public static int level;

  public static int cursorRow;

  public static int ammo;

  public static int scoreBonus;

  public static int bonusTimer;

  // Tower positions (x, y) and levels
  public static int[] bulletIds = new int[200];

  public static int[] bulletTargets = new int[200];

  public static int[] bulletLevels = new int[200];

  public static Sprite[] enemySprites = new Sprite[200];

  public static int emptySlot;

  public static int frameCount;

  public static int cursor;

  public static int bonusCount;

  public static int bannerTimer;

  public static int bannerX;

  public static int yellowCounter;

  public static int greenCounter;

  public static int redCounter;

  public static int yellowAmplitude;

  public static int greenAmplitude;

  public static int redAmplitude;

  public static int staticCounter;

  public static int colorIndex;

  public static int finished;

  public static int lastKey;

  public static int lineFadeIndex;

  public static int subState;

  public static int cameraY;

  public static int columnWidth;

  public static int enemyCount;

  public static int attackValue;

  public static int defenseValue;

  public int flashTimer;

  public static int cameraX2;

  public static int queuedScore;

  public static int lastScore;

  public static int queuedLives;

  public static int queuedCoins;

  public static int viewX;

  public static int viewY;

  public static int gold;

  public static int energy;

  public static int bonusA;

  public static int[] blockerX = new int[40];

  public static int[] blockerY = new int[40];

  public static int[] blockerWidth = new int[40];

  public static int[] blockerHeight = new int[40];

  public static byte[] blockerFlags = new byte[40];

  public static int maxTarget;

  // Projectile slots, in order: type, start x/y, target x/y, ticks,
  // current x/y, speed, damage, source tower, target
  public static int[] enemyIds = new int[30];

  public static int[] enemySpeeds = new int[30];

  public static int[] enemyPathIndex = new int[30];

  public static int[] enemyHealth2 = new int[30];

  public static int[] enemyMaxHealth = new int[30];

  public static int[] enemyImageIds = new int[30];

  public static int[] enemyRewards = new int[30];

  public static int[] enemyPixelX = new int[30];

  public static int[] enemyPixelY = new int[30];

  public static int[] enemyFrames = new int[30];

  public static int[] enemyStates = new int[30];

  public static int[] moverTarget = new int[30];

  public static int[] debrisX = new int[200];

  public static int[] debrisY = new int[200];

  public static int[] debrisVelX = new int[200];

  public static int[] debrisVelY = new int[200];

  public static int[] debrisAccelX = new int[200];

  public static int[] debrisAccelY = new int[200];

  public static int[] debrisColor = new int[200];

  public static int[] debrisSize = new int[200];

  public static int[] debrisLife = new int[200];

  public static Image[] debrisImages = new Image[200];

  public static int[] arcPosX = new int[200];

  public static int[] arcPosY = new int[200];

  public static int[] arcRadiusXs = new int[200];

  public static int[] arcRadiusYs = new int[200];

  public static int[] arcAngles = new int[200];

  public static int[] arcSweeps = new int[200];

  public static int[] arcColors = new int[200];

  public static int[] arcLifetimes = new int[200];

  public static boolean[] arcVisible = new boolean[200];

  public static int[] arcGroupIds = new int[200];

  public static int[] arcSpinPeriods = new int[200];

  public static int[] arcSpinTimers = new int[200];

  public static int[] arcSpinSteps = new int[200];

  public static int[] arcBlinkOnTimes = new int[200];

  public static int[] arcBlinkOffTimes = new int[200];

  public static int[] arcBlinkTimers = new int[200];

  public static boolean hasSave;

  public static int dialogX;

  public static int currentLevel;

  public static int menuCount = 0;

  public static boolean dirtyFlag;

  public static boolean bottomBarDirty;

  public static int verticalOffset = 14;

  public static int[] collected = new int[15];

  public int bonusPoints;

  public TextRenderer textLayout = null;

  public static int dirtyMinX;

  public static int buttonIndex;

  private Vector menuItems = null;

  private Vector altOptionKeys = null;

  public static boolean fadeIn;

  public static int fadeOffset;

  public static boolean pendingLoad;

  /**
   * Fills the first free projectile slot, with -1979 marking a free slot. If all 30 slots are
   * busy, the shot is silently dropped. The current position and the tick count start at the start
   * point and 0.
   */
  private static void spawnProjectile(int startX, int startY, int targetX, int targetY, int type, int damage,
      int speed, int source, int target)
  {
    int slot;
    if ((slot = findFreeSlot(enemyIds)) == -1) {
      return;
    }
    enemySpeeds[slot] = startX;
    enemyPathIndex[slot] = startY;
    enemyHealth2[slot] = targetX;
    enemyMaxHealth[slot] = targetY;
    enemyImageIds[slot] = 0;
    enemyRewards[slot] = startX;
    enemyPixelX[slot] = startY;
    enemyIds[slot] = type;
    enemyPixelY[slot] = speed;
    enemyFrames[slot] = damage;
    enemyStates[slot] = source;
    moverTarget[slot] = target;
  }

  // Moves a projectile along its line in 8.8 fixed point for the given number of ticks
  private static void stepProjectile(int index, int ticks)
  {
    // Moves a projectile along its line in 8.8 fixed point. The longer axis sets the step count,
    // so that axis moves exactly one pixel per tick and the other moves a fraction. For example,
    // dx = 10 and dy = 4 give steps = 10, stepX = 256 (1.0) and stepY = 102 (about 0.4).
    int dx = enemyHealth2[index] - enemySpeeds[index];
    int dy = enemyMaxHealth[index] - enemyPathIndex[index];
    int steps;
    if (Math.abs(dx) > Math.abs(dy)) {
      steps = Math.abs(dx);
    } else {
      steps = Math.abs(dy);
    }
    // Once the ticks cover the whole line, the current position snaps to the target. updateMovers
    // treats position == target as the impact, so this snap is what makes a hit happen.
    if (ticks >= steps) {
      enemyRewards[index] = enemyHealth2[index];
      enemyPixelX[index] = enemyMaxHealth[index];
      return;
    }
    // This divides (d << 16) by (steps << 8), which leaves one step in 8.8 form. A delta of 32768
    // pixels or more would overflow the shift.
    int stepX = (dx << 8 << 8) / (steps << 8);
    int stepY = (dy << 8 << 8) / (steps << 8);
    int x = enemySpeeds[index] << 8;
    int y = enemyPathIndex[index] << 8;
    // The position is rebuilt from the start point on every call rather than kept between calls.
    // In the 10/4 example, 5 ticks add 1280 and 510, which move the projectile 5 pixels and 1
    // pixel after the shift back.
    for (int i = 1; i <= ticks; i++) {
      x += stepX;
      y += stepY;
    }
    enemyRewards[index] = x >> 8;
    enemyPixelX[index] = y >> 8;
  }

  /**
   * Advances every live projectile slot, where -1979 marks a free slot. When the current position
   * equals the target, the projectile has landed. It deals its hit and then frees its slot in the
   * same frame.
   */
  private void updateMovers()
  {
    for (int i = 0; i < 30; i++) {
      if (enemyIds[i] != -1979) {
        if (enemyRewards[i] == enemyHealth2[i] && enemyPixelX[i] == enemyMaxHealth[i]) {
          hitEnemy(moverTarget[i], enemyIds[i], enemyFrames[i]);
          if (enemyIds[i] == 5) {
            // Splash damage to every enemy in the area around the impact point
            int enemy = moverTarget[i];
            while ((enemy = findEnemyInRect(enemySpeeds[i] - (enemyHealth2[i] - enemySpeeds[i]),
                enemyPathIndex[i] - (enemyMaxHealth[i] - enemyPathIndex[i]),
                enemySpeeds[i] + (enemyHealth2[i] - enemySpeeds[i]),
                enemyPathIndex[i] + (enemyMaxHealth[i] - enemyPathIndex[i]), 3, enemy + 1)) != -1) {
              hitEnemy(enemy, enemyIds[i], enemyFrames[i]);
            }
          }
          enemyIds[i] = -1979;
        } else {
          // Types 2, 3 and 4 home on the centre of their target blocker for as long as that
          // blocker is alive. If the target dies, the last aim point is kept, except for type 4,
          // which is dropped below.
          if ((enemyIds[i] == 2 || enemyIds[i] == 3 || enemyIds[i] == 4) && blockerX[moverTarget[i]] != -1979) {
            enemyHealth2[i] = blockerX[moverTarget[i]] + blockerWidth[moverTarget[i]] / 2;
            enemyMaxHealth[i] = blockerY[moverTarget[i]] + blockerHeight[moverTarget[i]] / 2;
          }
          // The expanding ring is drawn only after it has grown past 7 pixels. It lives for 3
          // ticks.
          if (enemyIds[i] == 5 && enemyRewards[i] - enemySpeeds[i] > 7) {
            addArc(enemySpeeds[i], enemyPathIndex[i], enemyRewards[i] - enemySpeeds[i],
                enemyPixelX[i] - enemyPathIndex[i], 0, 360, 65535, 3, true);
          }
          if (enemyIds[i] == 4 && blockerX[moverTarget[i]] == -1979) {
            enemyIds[i] = -1979;
          }
          // enemyImageIds is the accumulated tick count, and each frame adds the projectile's
          // speed to it. Type 4 is a beam and never travels. Once its count reaches 15, it snaps
          // onto the target and hits on the next update.
          enemyImageIds[i] += enemyPixelY[i];
          if (enemyIds[i] != 4) {
            stepProjectile(i, enemyImageIds[i]);
          }
          if (enemyIds[i] == 4 && enemyImageIds[i] >= 15) {
            enemyRewards[i] = enemyHealth2[i];
            enemyPixelX[i] = enemyMaxHealth[i];
          }
        }
      }
    }
  }

  private static void drawMovers(Graphics graphics)
  {
    for (int i = 0; i < 30; i++) {
      switch (enemyIds[i]) {
      case 1:
      {
        int startDx = 0;
        int startDy = 0;
        int dx;
        int dy;
        if (enemyRewards[i] > enemySpeeds[i]) {
          if (enemyPixelX[i] > enemyPathIndex[i]) {
            dx = 7;
            dy = 6;
          } else {
            dx = 7;
            dy = -1;
          }
        } else if (enemyPixelX[i] > enemyPathIndex[i]) {
          dx = 1;
          dy = 6;
        } else {
          dx = 1;
          dy = -1;
        }
        if (isOnScreen(bulletIds[enemyStates[i]] + dx, bulletTargets[enemyStates[i]] + dy, 6, 7)) {
          // The count divided by the speed gives the number of frames elapsed, and taking that
          // modulo 3 cycles through three sprite frames.
          sprites[14].setFrame(enemyImageIds[i] / enemyPixelY[i] % 3);
          sprites[14].setPosition(bulletIds[enemyStates[i]] - viewX + dx,
              bulletTargets[enemyStates[i]] - viewY + verticalOffset + dy);
          sprites[14].paint(graphics);
        }
        break;
      }
      case 2:
        if (isOnScreen(enemyRewards[i] - 3, enemyPixelX[i] - 3, 7, 7)) {
          sprites[1].setFrame(bulletLevels[enemyStates[i]]);
          sprites[1].setPosition(enemyRewards[i] - viewX - 3, enemyPixelX[i] - viewY + verticalOffset - 3);
          sprites[1].paint(graphics);
        }
        break;
      case 3:
        if (isOnScreen(enemyRewards[i] - 3, enemyPixelX[i] - 3, 7, 7)) {
          sprites[9].setFrame(bulletLevels[enemyStates[i]]);
          sprites[9].setPosition(enemyRewards[i] - viewX - 3, enemyPixelX[i] - viewY + verticalOffset - -3);
          sprites[9].paint(graphics);
        }
        break;
      case 4:
        for (int j = 0; j <= bulletLevels[i]; j++) {
          drawBeam(graphics, 8, enemySpeeds[i] - viewX, enemyPathIndex[i] - viewY + verticalOffset,
              enemyHealth2[i] - viewX, enemyMaxHealth[i] - viewY + verticalOffset, 16759127, 16777215);
        }
        break;
      default:
        break;
      }
    }
  }

  private static void resetDebris()
  {
    fillEmpty(debrisX);
    clearArray(debrisImages);
    runGc();
  }

  /**
   * Velocities are stored in tenths of a pixel per tick. Each tick moves the debris by the old
   * velocity and then applies the acceleration. A slot whose life has reached 0 is freed on the
   * following tick.
   */
  private static void updateDebris()
  {
    for (int i = debrisX.length - 1; i >= 0; i--) {
      if (debrisX[i] != -1979) {
        if (debrisLife[i] <= 0) {
          debrisX[i] = -1979;
        } else {
          debrisLife[i]--;
          debrisX[i] += debrisVelX[i] / 10;
          debrisY[i] += debrisVelY[i] / 10;
          debrisVelX[i] += debrisAccelX[i];
          debrisVelY[i] += debrisAccelY[i];
        }
      }
    }
  }

  private static void drawDebris(Graphics graphics)
  {
    for (int i = debrisX.length - 1; i >= 0; i--) {
      if (debrisX[i] != -1979) {
        if (debrisImages[i] != null) {
          graphics.drawImage(debrisImages[i], debrisX[i], debrisY[i], 3);
        } else {
          graphics.setColor(debrisColor[i]);
          graphics.fillRect(debrisX[i] - viewX - debrisSize[i] / 2,
              debrisY[i] - viewY + verticalOffset - debrisSize[i] / 2, debrisSize[i], debrisSize[i]);
        }
      }
    }
  }

  private static void resetArcs()
  {
    fillEmpty(arcPosX);
    runGc();
  }

  /**
   * Arcs are taken from the top of the array down, and the index of the arc is returned, or -1
   * when the array is full. Grouping, spin and blink all start off. A lifetime of -1979 makes the
   * arc permanent.
   */
  private static int addArc(int x, int y, int radiusX, int radiusY, int startAngle, int sweep, int color,
      int lifetime, boolean visible)
  {
    for (int i = arcPosX.length - 1; i >= 0; i--) {
      if (arcPosX[i] == -1979) {
        arcPosX[i] = x;
        arcPosY[i] = y;
        arcRadiusXs[i] = radiusX;
        arcRadiusYs[i] = radiusY;
        arcAngles[i] = startAngle;
        arcSweeps[i] = sweep;
        arcColors[i] = color;
        arcLifetimes[i] = lifetime;
        arcVisible[i] = visible;
        arcGroupIds[i] = -1979;
        arcSpinTimers[i] = -1979;
        arcBlinkTimers[i] = -1979;
        return i;
      }
    }
    return -1;
  }

  private static void setArcSpin(int index, int period, int step)
  {
    // Spin setup also sets the blink-off time to the period. This only matters if a blink timer is
    // later armed for the arc.
    arcSpinPeriods[index] = period;
    arcBlinkOffTimes[index] = arcSpinPeriods[index];
    arcSpinSteps[index] = step;
    arcSpinTimers[index] = arcSpinPeriods[index];
  }

  private static void updateArcs()
  {
    for (int i = arcPosX.length - 1; i >= 0; i--) {
      if (arcPosX[i] != -1979) {
        // The lifetime counts down only while the arc is visible, so an arc that is blinking lasts
        // longer in wall time.
        if (arcLifetimes[i] != -1979) {
          if (arcLifetimes[i] <= 0) {
            arcPosX[i] = -1979;
            continue;
          }
          if (arcVisible[i]) {
            arcLifetimes[i]--;
          }
        }
        if (arcBlinkTimers[i] != -1979 && --arcBlinkTimers[i] <= 0) {
          arcVisible[i] = !arcVisible[i];
          arcBlinkTimers[i] = arcVisible[i] ? arcBlinkOnTimes[i] : arcBlinkOffTimes[i];
        }
        if (arcSpinTimers[i] != -1979 && --arcSpinTimers[i] <= 0) {
          // A step of 0 means a random angle each period
          arcAngles[i] = arcSpinSteps[i] == 0 ? randomInt(360) : (arcAngles[i] + arcSpinSteps[i]) % 360;
          arcSpinTimers[i] = arcSpinPeriods[i];
        }
      }
    }
  }

  private static void drawArcs(Graphics graphics)
  {
    for (int i = arcPosX.length - 1; i >= 0; i--) {
      if (arcPosX[i] != -1979 && arcVisible[i]) {
        graphics.setColor(arcColors[i]);
        graphics.drawArc(arcPosX[i] - arcRadiusXs[i] - viewX, arcPosY[i] - arcRadiusYs[i] - viewY + verticalOffset,
            arcRadiusXs[i] * 2, arcRadiusYs[i] * 2, arcAngles[i], arcSweeps[i]);
      }
    }
  }

  private static void setArcGroup(int group, int index)
  {
    arcGroupIds[index] = group;
  }

  private static void removeArcGroup(int group)
  {
    for (int i = arcPosX.length - 1; i >= 0; i--) {
      if (arcGroupIds[i] == group) {
        arcPosX[i] = -1979;
      }
    }
  }

  public GameScreen()
  {
    super(false);

    setFullScreenMode(true);


    textLayout = new TextRenderer();
    textLayout.setFont(Font.getFont(0, 0, 8));

    dirtyMinX = 0;
    buttonIndex = 0;
    resetOptions();
    loadOptions();

    menuItems = new Vector();
    menuItems.addElement(readResourceString("38"));
    menuItems.addElement(readResourceString("37"));
    menuItems.addElement(readResourceString("41"));
    menuItems.addElement(readResourceString("39"));
    menuItems.addElement(readResourceString("42"));
    menuItems.addElement(readResourceString("43"));
    altOptionKeys = new Vector();
    altOptionKeys.addElement(readResourceString("38"));
    altOptionKeys.addElement(readResourceString("44"));
    altOptionKeys.addElement(readResourceString("39"));
    altOptionKeys.addElement(readResourceString("45"));
    resetDefaultScores();
    loadScores();
    screenState = 1;
    screenState = 19;
  }

  /**
   * Each time the screen becomes visible, it paints once and then queues run() on the UI thread.
   */
  public final void showNotify()
  {
    repaint();
    serviceRepaints();
    Display.getDisplay(GameMidlet.midlet).callSerially(this);
  }

  public final void hideNotify()
  {
    // Only live gameplay, which is state 5, gets paused when the screen is hidden.
    if (screenState == 5) {
      dirtyFlag = true;
      bottomBarDirty = true;
      pauseGame();
    }
  }

  private void restartLevel() {
    resetState();
    nextState = 5;
  }

  private void resetState() {
    stopMusic();
    currentLevel = 0;
    gold = 0;
    pendingLoad = false;
    dirtyFlag = true;
    bottomBarDirty = true;
    enterLoading();
  }

  private void enterLoading() {
    // The collector runs before the level is built, so the old level's arrays and images can be
    // freed first.
    System.gc();
    initGame();
    screenState = 13;
    repaint();
    Display.getDisplay(GameMidlet.midlet).callSerially(this);
  }

  private void finishLoading() {
    hasSave = hasSavedGame();
    if ((dirtyMinX == 0) && (!hasSave)) {
      dirtyMinX = 1;
    }
    playMenuMusic();
    resetTransition();
    nextState = 2;
    repaint();
    serviceRepaints();
    Display.getDisplay(GameMidlet.midlet).callSerially(this);
  }

  private void pauseGame()
  {
    dirtyFlag = true;
    dirtyMinX = 0;

    // coins holds the state to return to after the pause. States 20 and 22 map back to 7 or 5
    // depending on frameCount.
    coins = screenState;

    if ((coins == 20) || (coins == 22)) {
      coins = (frameCount == 2) ? 7 : 5;
    }

    resetTransition();
    nextState = 17;
    repaint();
    Display.getDisplay(GameMidlet.midlet).callSerially(this);
  }

  private static void clearArray(Object[] paramArray)
  {
    for (int i = 0; i < paramArray.length; i++)
      paramArray[i] = null;
  }

  private static void fillEmpty(int[] array)
  {
    int n = 0; for (int length = array.length; n < length; n++)
      array[n] = -1979;
  }

  private static int countActive(int[] paramArray)
  {
    int i = 0;
    for (int j : paramArray) {
      if (j != -1979) {
        i++;
      }
    }
    return i;
  }

  private static void swapElements(int[] array, int i, int j) {
    int k = array[i];
    array[i] = array[j];
    array[j] = k;
  }

  /**
   * Moves live entries to the front while keeping their order, and fills the tail with -1979.
   */
  private static void compactArray(int[] array) {
    int i = 0;
    for (int m = 0; m < array.length; 
      m++)
      if (array[m] != -1979) {
        if (i != m) {
          array[i] = array[m];
          array[m] = -1979;
        }
        i++;
      }
  }

  private static int findFreeSlot(int[] array)
  {
    int n = 0; for (int length = array.length; n < length; 
      n++)
      if (array[n] == -1979)
        return n;
    return -1;
  }

  private void initLevelObjects()
  {
    resetDebris();
    resetArcs();
    fillEmpty(collected);
    loadLevel(dialogX);
  }

  private void initGame()
  {
    bonusPoints = -1979;
    resetEvents();
    resetEnemies();
    initLevelObjects();
    resetDrag();
    resetCursor();
    resetTowers();
    resetBonuses();
    initLayout();
    resetScratch();
    clearEffects();
    dirtyFlag = true;
    bottomBarDirty = true;
  }

  private static void resetTransition()
  {
    // The transition starts at -25 and rises by 5 per frame to 10, which takes 7 frames. The state
    // switches at that point, and the fade then falls back to -37.
    fadeOffset = -25;
    fadeIn = false;
    screenState = 3;
  }

  private String levelFileName()
  {
    String str = null;
    switch (dialogX) {
    case 0:
      str = "/6.d";
      break;
    case 1:
      str = "/8.d";
      break;
    case 2:
      str = "/10.d";
      break;
    case 3:
      str = "/12.d";
      break;
    }
    if (str != null) {
      loadText(str);
    }
    return str;
  }

  private String levelFileFor(int code)
  {
    String str = null;
    switch (dialogX) {
    case 0:
      switch (code) {
      case 0:
        str = "/1.d";
        break;
      case 20:
        str = "/3.d";
        break;
      case 22:
        str = "/4.d";
        break;
      case 36:
        str = "/5.d";
      }

      break;
    case 1:
      switch (code) {
      case 0:
        str = "/7.d";
        break;
      case 24:
        str = "/3.d";
        break;
      case 27:
        str = "/4.d";
      }

      break;
    case 2:
      switch (code) {
      case 0:
        str = "/9.d";
        break;
      case 19:
        str = "/3.d";
        break;
      case 22:
        str = "/4.d";
      }

      break;
    case 3:
      switch (code) {
      case 0:
        str = "/11.d";
        break;
      case 18:
        str = "/3.d";
        break;
      case 20:
        str = "/4.d";
      }

    }

    if (str != null) {
      loadText(str);
    }
    return str;
  }

  private void updateLevelProgress()
  {
    // Running out of energy ends the game before anything else is checked. Apart from that,
    // progress waits until no blockers and no effects remain.
    if (energy <= 0) {
      nextState = 15;
      loadText("/13.d");
      playGameOverMusic();
      showTextScreen(false, false);
      return;
    }if ((countActive(blockerX) != 0) || (countActiveEffects() != 0)) {
      return;
    }
    clearEffects();

    // The level is the number of collected entries minus maxTarget. A positive value can route to
    // state 7 instead of straight back into play.
    level = countActive(collected) - maxTarget;
    int i;
    // nextEvent returning -1 means the stage is finished. Stages below 3 lead to state 6, which is
    // the next stage, and the last one leads to state 14. A return of 0 only saves the game.
    if ((i = nextEvent()) == -1) {
      nextState = (dialogX < 3) ? 6 : 14;
      levelFileName();

      playClearMusic();
      showTextScreen(false, false);
      return;
    }if (i != 0)
    {
      resetScratch();
      boolean flag = false;

      if ((dialogX == 0) && (currentLevel == 0))
      {
        loadText("/2.d");
      }
      else if ((dialogX == 0) && (currentLevel == 1))
        loadText("/14.d");
      else {
        textBuffer.setLength(0);
        textBuffer.append(readResourceString("58").toLowerCase());
        flag = true;
      }

      if ((level > 0) && ((bonusA < 75) || (energy < 100)))
        nextState = 7;
      else {
        nextState = 5;
      }

      // coins remembers the state that follows, and bonusPoints keeps the event code so that state
      // 5 can show matching text first.
      currentLevel += 1;
      coins = nextState;
      bonusPoints = i;
      showTextScreen(true, flag);
      saveGame();
      dirtyFlag = true;
      bottomBarDirty = true;
    }
    else {
      saveGame();
      bonusPoints = i;
    }
  }

  private void updateDialog() {
    switch (screenState)
    {
    default:
      break;
    case 14:
    case 15:
      deleteSave();
      createHud();
      if (dialog.accepts(gold)) {
        dialog.setResult(gold);
        Display.getDisplay(GameMidlet.midlet).setCurrent(dialog);
        dialog.show();
        Thread.yield();
      } else {
        dialog = null;
        runGc();
      }
      finishLoading();
      dirtyMinX = (hasSave ? 0 : 1);
    }
  }

  private void updateScreen()
  {
    switch (screenState) {
    case 5:
      // A pending event code is shown once through levelFileFor and then cleared. Codes with no
      // text are simply cleared, and play goes on.
      if (bonusPoints != -1979)
      {
        if (levelFileFor(bonusPoints) != null) {
          bonusPoints = -1979;
          nextState = 5;

          showTextScreen(true, false);
          return;
        }

        bonusPoints = -1979;
      } else if (pendingLoad) {
        textBuffer.setLength(0);
        textBuffer.append(readResourceString("4"));
        pendingLoad = false;
        nextState = 5;
        showTextScreen(true, true);
      }

      // The update order matters because progress is checked against this frame's spawns and
      // before enemies and projectiles move.
      updateWorld();
      updateSpawns();
      updateLevelProgress();
      updateEnemies();
      updateMovers();
      updateEffects();
      updateDebris();
      updateArcs();
      break;
    case 6:
      // Advances the stage and records the highest stage reached in the options save. Play then
      // restarts from the first wave.
      dialogX += 1;
      if (menuCount < dialogX) {
        menuCount = dialogX;
        saveOptions2();
      }
      currentLevel = 0;
      nextState = 5;

      enterLoading();
      return;
    case 7:
      computeScale();

      selectOption(2);
      return;
    case 21:
    case 22:
      updateLanguageMenu();
      return;
    case 24:
      updateHelp();
      return;
    default:
      break;
    }
  }

  private void updateTransition()
  {
    if (!fadeIn) {
      fadeOffset += 5;
      bottomBarDirty = true;
      if (fadeOffset >= 10) {
        fadeIn = true;
        screenState = nextState;
      }
    }
    else {
      fadeOffset -= 5;
      bottomBarDirty = true;
      // The fade goes down to -37, which is lower than its starting point of -25, before the next
      // state takes over.
      if (fadeOffset <= -37) {
        fadeIn = false;
        screenState = nextState;
      }
    }

    // State 10 hands the display to the dialog, and the canvas state drops to 0.
    if (screenState == 10)
    {
      screenState = 0;
      createHud();
      Display.getDisplay(GameMidlet.midlet).setCurrent(dialog);
      dialog.show();
      Thread.yield();
    }
  }
}
