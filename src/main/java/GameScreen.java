/*
 * Runs a grid-based defence game on a 128 by 160 canvas: towers are built on a 14 px grid, enemies
 * walk waypoint routes, shots fly between them, and menus, options, saves and scores surround the
 * play. A single run tick, requeued through callSerially about every 40 ms, dispatches on
 * screenState, while key and pointer events are turned into flags and passed to several handlers
 * in a fixed order. paint draws the game first, then panels and menus, then full-screen states.
 * Nearly all state lives in static parallel arrays whose slots count as free while their marker
 * holds -1979, and persistence uses three record stores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.LayerManager;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    /**
     * Backdrop loaded from /s.png when the splash countdown ends; the splash, loading and menu
     * screens draw it centred and simply skip it while it is null.
     */
    public static Image sheetImage;
    /**
     * Shared text scratch: loadText leaves decoded resource text here, the text screens wrap it,
     * and many drawing helpers clear and refill it, so its content lasts only until the next such
     * call.
     */
    public static final StringBuffer textBuffer = new StringBuffer();
    /**
     * Separate scratch used by the HUD tabs to turn a counter into digits without disturbing
     * textBuffer, which may still hold text waiting to be wrapped.
     */
    public static final StringBuffer scratchBuffer = new StringBuffer();
    /**
     * Images indexed by resource number: loadImages fills slot n from the resource named /n, and a
     * slot stays null if that resource failed to load.
     */
    public static Image[] images = new Image[49];
    /**
     * Sprite sheets cut from images; the array is null until createSpriteArray runs inside
     * loadResources, so nothing that draws sprites may run before resources are loaded.
     */
    public static Sprite[] sprites = null;
    /**
     * Number of images to load and index of the one being loaded; the progress bar in state 16
     * divides by loadTotal - 1 and hides itself once loadProgress reaches that value.
     */
    public int loadTotal = 0;
    public int loadProgress = 0;
    /**
     * Width of one glyph in the digit strip image and the strip's height, set in loadResources;
     * the HUD, value boxes and price tags size their number fields with these.
     */
    public static int digitWidth;
    public static int digitHeight;
    /**
     * Cache for readResourceString; only found keys are stored, so a missing key rereads the whole
     * /s.b resource on every request.
     */
    public Hashtable stringCache = new Hashtable();
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int fontHeight = font.getHeight();
    /**
     * Current screen. Values used in this class: 0 quit, 1 splash, 2 main menu, 3 menu-bar
     * transition, 5 play, 6 next stage, 7 shop, 8 stage list, 9 options, 10 high scores, 12
     * instructions, 13 start message, 14 all stages cleared, 15 game over, 16 loading, 17 pause
     * menu, 18 options over the game, 19 sound prompt, 20 panel open, 21 panel failure message, 22
     * panel sliding, 23 text panel open, 24 text panel sliding.
     */
    public static int screenState;
    /**
     * Screen to switch to when a transition, the start message or a text panel finishes.
     */
    public static int nextState;
    /**
     * Screen the pause menu's resume entry returns to; updateLevelProgress also stores the
     * post-wave screen here, and it is written into the saved game.
     */
    public static int pausedState;
    /**
     * Milliseconds left on the splash or loading screen; run subtracts 40 per tick, so 3000 lasts
     * 75 ticks, and a fire press or a tap sets it to 0.
     */
    public static int timer = 3000;
    /**
     * Time the last full tick finished; run requeues itself without doing any work while less than
     * 40 ms have passed since then.
     */
    private static long lastTickTime = 0L;
    /**
     * Game action of the last key, or 9999 when none applies; the soft keys always leave it at
     * 9999.
     */
    public static int gameAction = 9999;
    /**
     * Bitmask of held directions built from the GameCanvas key-state constants; updateInput reads
     * it on every play tick to move the cursor.
     */
    public static int keyStates = 0;
    /**
     * True between a key press and its release; every press flag requires it, and updateInput uses
     * it to drive key repeat.
     */
    public static boolean keyDown = false;
    public static int lastKeyCode = 0;
    /**
     * Press flags recomputed by updateKeyFlags from the last key code and game action; each is
     * true only while keyDown is set.
     */
    public static boolean leftSoftPressed;
    public static boolean rightSoftPressed;
    public static boolean firePressed;
    public static boolean leftPressed;
    public static boolean rightPressed;
    public static boolean upPressed;
    public static boolean downPressed;
    public static boolean zeroPressed;
    /**
     * Last pointer position; handleDrag scrolls by the difference between it and the new position,
     * then stores the new one.
     */
    public int pointerX;
    public int pointerY;
    /**
     * Left inset of menu boxes and twice that value; drawMenuBackground sets them to 16 and 32 and
     * the other menu helpers read them afterwards.
     */
    public int sideMargin = 0;
    public int doubleMargin = 0;
    /**
     * Image shown when the canvas is wider than tall, loaded on first need by paint.
     */
    public Image rotateImage = null;
    /**
     * Arrow positions written by drawMainMenuBar so hitTestMenu can test taps against where the
     * arrows were last drawn.
     */
    public int arrowLeftX;
    public int arrowRightX;
    public int arrowY;
    public int menuDelay = 120;
    /**
     * Record store handles: options live in store A as a single record and the saved game in store
     * C; each store is opened and closed around every use.
     */
    public static RecordStore optionsStore = null;
    public static RecordStore savedGameStore = null;
    /**
     * High-score names and values kept as two parallel vectors with matching indices; sortScores
     * orders them by value, highest first, and keeps five.
     */
    public Vector highScoreNames = new Vector();
    public Vector highScoreValues = new Vector();
    public static final Random random = new Random();
    /**
     * Sound effect switch and volume; the volume is passed straight to VolumeControl.setLevel,
     * which takes 0 to 100, and both are stored in the options record.
     */
    public static boolean soundEnabled;
    public static byte soundVolume;
    /**
     * Duration of the last started effect; playSound compares each new request against it.
     */
    private int soundDuration = 0;
    /**
     * Two effect channels, each with its cached player, the resource path it was created from and
     * whether it is currently sounding.
     */
    private Player[] players = new Player[2];
    private String[] soundNames = new String[2];
    private boolean[] playerSounding = new boolean[2];
    /**
     * Music switch and volume, both stored in the options record; musicPlayer is null whenever no
     * music has been started or stopMusic has released it.
     */
    public static boolean musicEnabled;
    public static byte musicVolume;
    private Player musicPlayer = null;
    /**
     * Vibration switch; vibrate does nothing while it is false.
     */
    public static boolean vibrationEnabled;
    /**
     * High-score dialog built by createHighScoreDialog and shown in place of this canvas.
     */
    public DialogScreen dialog = null;
    /**
     * Outer margin and inner width of the high-score dialog.
     */
    public int margin = 5;
    public int innerWidth = 128 - 2 * margin;
    public static int viewX;
    public static int lives;
    /**
     * Map cells indexed [column][row], each 14 px square: 0 free, 1 road or rock, 2 tower;
     * loadLevel allocates it for the stage's size.
     */
    public static byte[][] mapData = null;
    /**
     * Layer stack built by loadLevel and drawn by drawGameScreen offset by the camera; tiledLayer
     * is its ground layer.
     */
    public LayerManager layers;
    public TiledLayer tiledLayer;
    /**
     * Effect pool of 50 slots; a slot is free when effectX holds -1979, effectFrame counts the
     * start delay and effectTimer the visible ticks.
     */
    public static int[] effectX = new int[50];
    public static int[] effectY = new int[50];
    public static int[] effectType = new int[50];
    public static int[] effectFrame = new int[50];
    public static int[] effectTimer = new int[50];
    public static int effectCount = 0;
    /**
     * Most units the shop lets the player buy this round; set by updateLevelProgress from how far
     * the last wave's enemies got along the route.
     */
    public static int purchaseLimit;
    /**
     * Amounts chosen so far in the shop and the price of one unit of each; confirmPurchase charges
     * and applies them.
     */
    public static int healthToBuy;
    public static int pointsToBuy;
    public static int healthPrice;
    public static int pointPrice;
    /**
     * Tower pool of 200 parallel slots; a slot is in use when unitX is not -1979, and positions
     * are world pixels of the sprite's top-left corner.
     */
    public static int[] unitX = new int[200];
    public static int[] unitY = new int[200];
    public static int[] unitWidth = new int[200];
    public static int[] unitHeight = new int[200];
    /**
     * Row of frames used in the tower's sprite sheet, chosen per slot by assignTowerSprite.
     */
    public static int[] unitFrameBase = new int[200];
    public static int[] unitKinds = new int[200];
    public static int[] unitLevels = new int[200];
    /**
     * Per-tower combat values derived from kind and level through the get tables; readState
     * rebuilds them instead of loading them.
     */
    public static int[] unitRange = new int[200];
    public static int[] unitDamage = new int[200];
    public static int[] unitDelay = new int[200];
    /**
     * Countdown to the next shot; it keeps running below 0 while no target is found, which makes
     * the tower search on every tick.
     */
    public static int[] unitTimer = new int[200];
    public static int[] unitShotSpeed = new int[200];
    /**
     * Cumulative capacity value of the tower; netBalance adds it for kind 0 and subtracts it for
     * every other kind.
     */
    public static int[] unitCapacity = new int[200];
    public static int[] unitTargetKind = new int[200];
    /**
     * Ticks before a tower starts working and is drawn; buildTower sets it to 0.
     */
    public static int[] unitBuildTimer = new int[200];
    /**
     * Set while kinds 4 and 5 wind up for a shot; updateUnits clears it when the shot leaves or
     * the target is lost.
     */
    public static boolean[] unitFiring = new boolean[200];
    /**
     * Sixteen upgrade bars, 1 for a wide bar and 0 for a narrow one; the five wide bars, at
     * indices 0, 3, 6, 10 and 15, each unlock one more tower kind.
     */
    public static int[] barPattern = {1, 0, 0, 1, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0, 1};
    /**
     * Sprite per tower; these are shared entries of sprites, so frame and position are set right
     * before every paint.
     */
    public static Sprite[] unitSprites = new Sprite[200];
    /**
     * Draw order: tower slot indices packed at the front and ordered by unitY so lower towers
     * paint over higher ones; the rest hold -1979.
     */
    public static int[] unitOrder = new int[200];
    /**
     * Index of the selected tower; its range ring is the arc group tagged with that same index.
     */
    public static int selectedUnit;
    /**
     * Layout of the slide-up panel; the comment on openPanel lists the values.
     */
    public static int panelMode;
    /**
     * Cursor inside the panel: the tower kind in build layout 0, the shop row in layout 2 (0
     * upgrade points, 1 health).
     */
    public static int panelCursor;
    /**
     * Slide-up panel position and size; towerPanelY runs from 160 up to the open position and
     * back.
     */
    public static int towerPanelX;
    public static int towerPanelY;
    public static int towerPanelWidth;
    public static int towerPanelHeight;
    /**
     * Set when the panel should slide down and close; animateBuildPanel reads it each tick.
     */
    public static boolean panelClosing;
    /**
     * Upgrade side dialog: sideDialogX is -1979 while it is absent, otherwise it slides between
     * sideDialogRestX minus its width and sideDialogRestX, sideDialogOffsetY below the panel's
     * top.
     */
    public static int sideDialogX;
    public static int sideDialogOffsetY;
    public static int sideDialogWidth;
    public static int sideDialogHeight;
    public static int sideDialogRestX;
    public static boolean sideDialogClosing;
    /**
     * Width of a value box, four glyphs with a 1 px gap each, set by resetPanelLayout.
     */
    public static int valueBoxWidth;
    /**
     * Values of the tower shown in the panel, filled by refreshSelectionInfo; the next fields hold
     * the level above and feed the upgrade dialog and its price.
     */
    public static int shownLevel;
    public static int shownDamage;
    public static int shownRange;
    public static int shownSpeed;
    public static int shownCapacity;
    public static int nextDamage;
    public static int nextRange;
    public static int nextSpeed;
    public static int nextCapacity;
    public static int shownPrice;
    public static int nextPrice;
    /**
     * Sprite index and size of the tower picture shown in the panel.
     */
    public static int iconSprite;
    public static int iconWidth;
    public static int iconHeight;
    public static int shownTargetKind;
    public static String towerName;
    /**
     * Shop rows hidden because upgrade points or health are already at their caps of 75 and 100.
     */
    public static boolean pointsRowHidden;
    public static boolean healthRowHidden;
    /**
     * Highest tower kind the build panel may show, from getMaxTowerType at the time the panel
     * opened.
     */
    public static int maxTowerType;
    /**
     * Off-screen images the panel and the side dialog are rendered into; they are recreated each
     * time a panel or the dialog opens.
     */
    public static Image panelImage = null;
    public static Image sideDialogImage = null;
    /**
     * Result code of the last panel action: 0 success, 1 not enough money, 2 not enough balance;
     * nonzero values make renderPanel show the message instead of the stats.
     */
    public byte panelResult;
    /**
     * Milliseconds left on a failure message in state 21.
     */
    public int failureTimer;
    /**
     * Extra distance the open panel keeps above the screen bottom; resetPanelLayout sets it to 0.
     */
    public static int panelOpenOffset;
    /**
     * Hit areas recorded while rendering the panel, relative to its top-left corner;
     * handlePanelPointer adds towerPanelX and towerPanelY before testing taps.
     */
    public static int titleLeftArrowX;
    public static int titleRightArrowX;
    public static int titleArrowY;
    public static int pictureX;
    public static int pictureY;
    public static int minusButtonX;
    public static int plusButtonX;
    public static int pointsButtonY;
    public static int healthButtonY;
    /**
     * Text panel rectangle; panelX is -1979 while the panel is off screen.
     */
    public static int panelX;
    public static int panelY;
    public static int panelWidth;
    public static int panelHeight;
    /**
     * Set by closeTextScreen so animateTextPanel slides the panel out.
     */
    public static boolean textPanelClosing;
    /**
     * Slide offset of the banner phase; with bannerWidth 0, as initLayout sets it, the phase lasts
     * a single tick.
     */
    public static int panelOffset;
    public static int bannerWidth;
    public static int scrollStartY;
    public static boolean bannerClosing;
    /**
     * Text area inside the text panel, relative to the panel; listHeight is rounded down to whole
     * lines by initLayout.
     */
    public static int textLeft;
    public static int textTop;
    public static int textWidth;
    public static int listHeight;
    /**
     * Whether the text panel centres its lines, as for the one-line wave message.
     */
    public static boolean textCentered;
    /**
     * Top-left of the 2 by 2 cell cursor in world pixels, always a multiple of 14, and the camera
     * offset in world pixels.
     */
    public static int cursorX;
    public static int cursorY;
    public static int scrollX;
    public static int scrollY;
    /**
     * Player counters; changing any of them must also set the matching dirty flag so its HUD bar
     * is redrawn.
     */
    public static int score;
    public static int money;
    public static int health;
    public static int upgradePoints;
    /**
     * Cached netBalance: capacity produced by kind-0 towers minus capacity used by other kinds;
     * building and upgrading check against it.
     */
    public static int balance;
    /**
     * Cursor animation frame, cycling 0, 1, 2, -1, and the milliseconds until the next step.
     */
    public static int cursorFrame;
    public static int cursorBlinkTimer;
    /**
     * Distance moveCursorTo keeps between the cursor and the camera's top-left corner where the
     * map allows.
     */
    public static int cameraMargin = 56;
    public static int cursorSpriteSize;
    /**
     * Ticks until a held direction moves the cursor again.
     */
    public static int keyRepeatTimer = 0;
    /**
     * Enemy pool of 40 parallel slots; a slot is free when enemyX is -1979, and enemySpawnDelay
     * stays nonzero until the enemy is released onto the map.
     */
    public static int[] enemyX = new int[40];
    public static int[] enemyY = new int[40];
    public static byte[] enemyOffsetX = new byte[40];
    public static byte[] enemyOffsetY = new byte[40];
    public static int[] enemyWidth = new int[40];
    public static int[] enemyHeight = new int[40];
    public static byte[] enemyType = new byte[40];
    public static int[] enemySpawnDelay = new int[40];
    public static byte[] enemySpeed = new byte[40];
    /**
     * Position in tenths of a pixel, so the speed of 7 moves an enemy 0.7 px per tick; enemyX and
     * enemyY are these divided by 10.
     */
    public static int[] enemyPosX10 = new int[40];
    public static int[] enemyPosY10 = new int[40];
    /**
     * Direction codes as updateEnemies applies them: 1 left, 2 right, 3 up, 4 down.
     */
    public static byte[] enemyDirection = new byte[40];
    /**
     * Enemy kind from getEnemyKind, matched against a tower's target kind.
     */
    public static byte[] enemyKind = new byte[40];
    /**
     * Index of the route point the enemy is heading for.
     */
    public static byte[] enemyWaypoint = new byte[40];
    public static int[] enemyHealth = new int[40];
    public static Sprite[] enemySprites = new Sprite[40];
    /**
     * Slow-down ticks left, set by hits from kind-5 shots.
     */
    public static int[] enemyStun = new int[40];
    /**
     * Highest route point index any enemy of the current wave has headed for; updateLevelProgress
     * turns it into the shop limit.
     */
    public static int farthestWaypoint;
    /**
     * Release timer for waiting enemies, increased by 7 per tick and compared in tenths.
     */
    public static int spawnTimer;
    /**
     * Animation counter from 0 to 5 for type-1 enemies.
     */
    public static int enemyAnimFrame;
    /**
     * Wave event table of 60 entries; an entry whose count is -1979 ends the table, and eventIndex
     * is the last event started, -1 before the first.
     */
    public static int[] eventEnemyCount = new int[60];
    public static byte[] eventType = new byte[60];
    public static byte[] eventSpawnDelay = new byte[60];
    public static byte[] eventChainDelay = new byte[60];
    public static byte[] eventWaypoint = new byte[60];
    public static int eventIndex;
    /**
     * Projectile pool of 30 slots; moverType is -1979 when free, otherwise the firing tower's
     * kind, which decides how the shot moves, draws and hits.
     */
    public static int[] moverType = new int[30];
    public static int[] moverStartX = new int[30];
    public static int[] moverStartY = new int[30];
    public static int[] moverTargetX = new int[30];
    public static int[] moverTargetY = new int[30];
    /**
     * Travel accumulated so far; stepProjectile turns it into a position along the line from start
     * to target.
     */
    public static int[] moverTicks = new int[30];
    public static int[] moverX = new int[30];
    public static int[] moverY = new int[30];
    public static int[] moverSpeed = new int[30];
    public static int[] moverDamage = new int[30];
    /**
     * Slot of the firing tower and slot of the target enemy.
     */
    public static int[] moverSource = new int[30];
    public static int[] moverTarget = new int[30];
    /**
     * Debris pool of 200 slots; debrisX -1979 marks a free slot, velocities are tenths of a pixel
     * per tick, and an image, when set, replaces the coloured square.
     */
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
    /**
     * Arc pool of 200 slots drawn as ellipse arcs: arcPosX -1979 marks free, a lifetime of -1979
     * means no expiry, and spin and blink timers of -1979 mean off.
     */
    public static int[] arcPosX = new int[200];
    public static int[] arcPosY = new int[200];
    public static int[] arcRadiusXs = new int[200];
    public static int[] arcRadiusYs = new int[200];
    public static int[] arcAngles = new int[200];
    public static int[] arcSweeps = new int[200];
    public static int[] arcColors = new int[200];
    public static int[] arcLifetimes = new int[200];
    public static boolean[] arcVisible = new boolean[200];
    /**
     * Group tag of the arc, -1979 by default; range rings carry the tower index so removeArcGroup
     * can drop them.
     */
    public static int[] arcGroupIds = new int[200];
    public static int[] arcSpinPeriods = new int[200];
    public static int[] arcSpinTimers = new int[200];
    public static int[] arcSpinSteps = new int[200];
    public static int[] arcBlinkOnTimes = new int[200];
    public static int[] arcBlinkOffTimes = new int[200];
    public static int[] arcBlinkTimers = new int[200];
    /**
     * Set once loadResources has finished, so the loading work runs only once.
     */
    public static boolean resourcesLoaded = false;
    /**
     * Per-tick copies of the keyStates bits made by updateInput.
     */
    public static boolean leftHeld;
    public static boolean rightHeld;
    public static boolean upHeld;
    public static boolean downHeld;
    public static boolean fireHeld;
    /**
     * Whether store C held a record at the last returnToMainMenu; decides whether the continue
     * entry can be chosen.
     */
    public static boolean hasSave;
    /**
     * Stage being played, 0 to 3; it selects route, events, prices and texts.
     */
    public static int selectedStage;
    public static int wave;
    /**
     * Highest stage unlocked, stored in the options record; the stage list shows entries 0 up to
     * this value.
     */
    public static int highestStage = 0;
    /**
     * Map size in cells and in pixels, set by loadLevel; the camera and cursor clamps use the
     * pixel sizes.
     */
    public static int mapColumns;
    public static int mapRows;
    public static int mapWidth;
    public static int mapHeight;
    /**
     * Set when a HUD value changes; drawGameScreen redraws the top or bottom bar only then and
     * clears the flag.
     */
    public static boolean topBarDirty;
    public static boolean bottomBarDirty;
    /**
     * Height of each HUD bar; the play area between them is 160 - 2 * barHeight, 132 px.
     */
    public static int barHeight = 14;
    /**
     * Route points in world pixels at cell centres; unused entries hold -1979, so countActive
     * gives the number of route points.
     */
    public static int[] waypointX = new int[15];
    public static int[] waypointY = new int[15];
    /**
     * Wrapped lines of the current text and the paging over them.
     */
    public Vector textLines;
    public int linesPerPage;
    public int pageIndex;
    public int pageCount;
    /**
     * Wave event code waiting to show its text once play resumes; -1979 means none.
     */
    public int pendingEvent;
    /**
     * Line wrapper and drawer shared by the instructions, the text panel and the panel failure
     * message.
     */
    public TextRenderer textLayout = null;
    /**
     * Selected entry of the main or pause menu, and selected options row.
     */
    public static int menuSelection;
    public static int optionsSelection;
    /**
     * Entry labels read from the string resource in the constructor.
     */
    private Vector menuItems = null;
    private Vector pauseMenuItems = null;
    /**
     * Transition state: fadeOffset moves the menu bar, whose top sits at 135 - fadeOffset, and
     * fadeIn picks the direction of movement.
     */
    public static boolean fadeIn;
    public static int fadeOffset;
    /**
     * Set after a saved game is read, so the first play tick shows the loaded message.
     */
    public static boolean pendingLoad;
    /**
     * Loads each listed image by number, repainting and servicing the repaint before every load so
     * the progress bar moves while the loading work holds this thread.
     */
    private void loadImages(byte[] ids) {
        int length = ids.length;
        loadTotal = length;
        for (int i = 0; i < length; i++) {
            loadProgress = i;
            repaint();
            serviceRepaints();
            System.gc();
            images[ids[i]] = loadImage(new StringBuffer().append("/").append(ids[i]).toString());
        }
    }

    /**
     * Loads all images, then cuts the sprite sheets; each createSprite call splits an image into
     * the given columns and rows of equal frames.
     */
    private void loadResources() {
        playMenuMusic();
        loadImages(new byte[]{0, 10, 11, 13, 15, 17, 19, 21, 23, 25, 4, 6, 8, 7, 5, 3, 29, 31, 33, 35, 38, 40, 47, 42, 44, 46,
                48, 45, 43, 41, 39, 37, 36, 34, 32, 30, 28, 26, 24, 22, 20, 18, 16, 1, 9, 14, 12});
        // The sprite array has to exist before any sheet is assigned below.
        createSpriteArray();
        // image 10 is a strip of 14 digit glyphs
        digitWidth = images[10].getWidth() / 14;
        // digitWidth and digitHeight match what drawNumber works out, so callers can size number
        // fields without the image.
        digitHeight = images[10].getHeight();
        // Enemy sheets: 11 has two frames for type 1, and 13 to 25 have four, one per direction,
        // as drawEnemies picks them.
        sprites[11] = createSprite(images[11], 2, 1);
        sprites[13] = createSprite(images[13], 4, 1);
        sprites[15] = createSprite(images[15], 4, 1);
        sprites[17] = createSprite(images[17], 4, 1);
        sprites[19] = createSprite(images[19], 4, 1);
        sprites[21] = createSprite(images[21], 4, 1);
        sprites[23] = createSprite(images[23], 4, 1);
        sprites[25] = createSprite(images[25], 4, 1);
        // Tower sheets 3 to 8 have three frames per row, one per level; sheet 7 has three rows,
        // which assignTowerSprite hands out as variants.
        sprites[4] = createSprite(images[4], 3, 1);
        sprites[6] = createSprite(images[6], 3, 1);
        sprites[8] = createSprite(images[8], 3, 1);
        sprites[7] = createSprite(images[7], 3, 3);
        sprites[5] = createSprite(images[5], 3, 1);
        sprites[3] = createSprite(images[3], 3, 1);
        // Five HUD icons, one per tab, selected by frame in drawHudTab.
        sprites[29] = createSprite(images[29], 5, 1);
        sprites[35] = createSprite(images[35], 2, 1);
        sprites[40] = createSprite(images[40], 2, 1);
        sprites[47] = createSprite(images[47], 2, 1);
        sprites[42] = createSprite(images[42], 2, 1);
        sprites[48] = createSprite(images[48], 2, 1);
        sprites[41] = createSprite(images[41], 2, 2);
        sprites[32] = createSprite(images[32], 2, 1);
        sprites[37] = createSprite(images[37], 4, 1);
        sprites[30] = createSprite(images[30], 2, 1);
        sprites[28] = createSprite(images[28], 2, 1);
        sprites[20] = createSprite(images[20], 2, 1);
        sprites[16] = createSprite(images[16], 2, 1);
        // Shot sheets: 1 and 9 have one frame per tower level, 14 has three frames cycled for
        // kind-1 shots.
        sprites[1] = createSprite(images[1], 3, 1);
        sprites[9] = createSprite(images[9], 3, 1);
        sprites[14] = createSprite(images[14], 3, 1);
        // Four-frame explosion played by drawEffects for kills.
        sprites[12] = createSprite(images[12], 4, 1);
        // Set last, so a failure partway through loading leaves the flag false and loading runs
        // again on the next screenState-16 tick.
        resourcesLoaded = true;
    }

    private static void createSpriteArray() {
        sprites = new Sprite[49];
    }

    // Looks up a text entry in the /s.b resource, a count followed by key/value pairs.
    private String readString(String key) {
        // The resource is reopened and scanned from the start on every call, stopping at the first
        // matching key; a missing resource, a short file or no match all give null.
        InputStream stream = null;
        try {
            stream = getClass().getResourceAsStream("/s.b");
            DataInputStream in = new DataInputStream(stream);
            // The first int gives how many key/value pairs follow.
            int count = in.readInt();
            while (count > 0) {
                String name = in.readUTF();
                String value = in.readUTF();
                if (name.equals(key)) {
                    return value.trim();
                }
                count--;
            }
            return null;
        } catch (Throwable ex) {
            return null;
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (Throwable ex) {
                }
            }
        }
    }

    /**
     * Returns the cached value when present, otherwise reads it from /s.b and caches it unless it
     * was not found.
     */
    private String readResourceString(String key) {
        if (stringCache.containsKey(key)) {
            return (String) stringCache.get(key);
        }
        String value = readString(key);
        if (value != null) {
            stringCache.put(key, value);
        }
        return value;
    }

    /**
     * Maps an effect id to its wave resource; ids 0 to 5 are defined, and playSound passes the
     * result straight to getResourceAsStream.
     */
    private static String getSoundPath(int index) {
        if (index == 0) {
            return "/mu.wav";
        }
        if (index == 1) {
            return "/md.wav";
        }
        if (index == 2) {
            return "/e.wav";
        }
        if (index == 3) {
            return "/s.wav";
        }
        if (index == 4) {
            return "/b.wav";
        }
        if (index == 5) {
            return "/c.wav";
        }
        return "";
    }

    /**
     * Level-complete and game-over tunes play once, while the menu tune loops without end and is
     * not restarted while it still plays.
     */
    private void playLevelCompleteMusic() {
        playMusic("/mlc.mid", 1);
    }

    private void playGameOverMusic() {
        playMusic("/mgo.mid", 1);
    }

    private void playMenuMusic() {
        if (!isMusicPlaying()) {
            playMusic("/mm.mid", -1);
        }
    }

    private static void drawCenteredString(String text, int y, Graphics graphics) {
        // The x value centres the text in the current clip using the shared font, so a different
        // font on the Graphics would draw it off centre.
        graphics.drawString(text, graphics.getClipX() + (graphics.getClipWidth() - font.stringWidth(text)) / 2, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws text 3 px in from the clip's left edge.
     */
    private static void drawLeftString(String text, int y, Graphics graphics) {
        graphics.drawString(text, graphics.getClipX() + 3, y, Graphics.TOP | Graphics.LEFT);
    }

    private static void drawRightString(String text, int y, Graphics graphics) {
        // Leaves a 3 pixel right margin, the same as drawLeftString on the left side.
        graphics.drawString(text, graphics.getClipX() + (graphics.getClipWidth() - font.stringWidth(text) - 3), y, Graphics.TOP | Graphics.LEFT);
    }

    // Draws text with the digit glyph strip; characters without a glyph leave a small gap.
    private static void drawNumber(String text, int x, int y, Graphics graphics) {
        // The clip is saved so each glyph can be cut out of the strip by narrowing the clip, and
        // is restored at the end.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        Image image = images[10];
        int glyphWidth = images[10].getWidth() / 14;
        int height = images[10].getHeight();
        for (int i = 0; i < text.length(); i++) {
            // The glyph index is the character's position in this list, so '1' is cell 0 and '0'
            // is cell 9.
            int glyph = "1234567890/x$%".indexOf(text.charAt(i));
            if (glyph < 0) {
                x += 3;
            } else {
                graphics.setClip(x, y, glyphWidth, height);
                // The whole strip is drawn shifted left by glyph cells, so only the wanted cell
                // falls inside the clip; with 5 px glyphs, '0' draws the strip at x - 45.
                graphics.drawImage(image, x - glyphWidth * glyph, y, Graphics.TOP | Graphics.LEFT);
                // Glyphs advance by their width plus a 1 px gap, the spacing the callers use to
                // measure a number's width.
                x += glyphWidth + 1;
            }
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Decodes UTF-8 bytes with one-, two- and three-byte sequences into chars; the result is never
     * longer than the input, so a char array of the byte count suffices.
     */
    private static String decodeUtf8(byte[] bytes) {
        int length = bytes.length;
        char[] chars = new char[length];
        int count = 0;
        for (int i = 0; i < length; i++) {
            int ch = bytes[i] & 0xff;
            // A lead byte below 224 starts a two-byte sequence: 0xC3 0xA9 gives (0x03 << 6) | 0x29
            // = 0xE9.
            if (ch >= 128) {
                if (ch < 224) {
                    i++;
                    ch = (ch & 0x1f) << 6 | bytes[i] & 0x3f;
                } else {
                    i++;
                    // Three-byte sequences take 4 bits from the lead byte and 6 from each of the
                    // next two bytes.
                    int high = (ch & 0xf) << 12 | (bytes[i] & 0x3f) << 6;
                    i++;
                    ch = high | bytes[i] & 0x3f;
                    // skip the byte order mark
                    if (ch == 0xFEFF) {
                        continue;
                    }
                }
            }
            chars[count++] = (char) ch;
        }
        return new String(chars, 0, count);
    }

    /**
     * One game tick, always queued through callSerially so it runs on the UI thread. Animated
     * states requeue it at the end; idle states such as the menus, an open panel or an open text
     * panel do not, so play is frozen there and a key or tap restarts the loop through
     * resetAndRepaint.
     */
    public final void run() {
        Thread.yield();
        // Ticks closer than 40 ms are put back on the queue unchanged, which caps the loop at
        // about 25 updates per second.
        if (System.currentTimeMillis() - lastTickTime < 40L) {
            Display.getDisplay(GameMidlet.midlet).callSerially(this);
            return;
        }
        // When another screen is current, the loop stops without requeueing; showNotify starts it
        // again.
        if (Display.getDisplay(GameMidlet.midlet).getCurrent() != this) {
            return;
        }
        switch (screenState) {
            case 1:
                if (timer > 0) {
                    timer -= 40;
                } else {
                    // The old backdrop is dropped and collected before the new one is loaded, so
                    // only one copy is held at a time.
                    sheetImage = null;
                    System.gc();
                    sheetImage = loadImage("/s.png");
                    screenState = 16;
                    timer = 3000;
                    repaint();
                }
                Display.getDisplay(GameMidlet.midlet).callSerially(this);
                break;
            // Transition: updateTransition moves the menu bar every tick until it switches
            // screens.
            case 3:
                updateTransition();
                repaint();
                Display.getDisplay(GameMidlet.midlet).callSerially(this);
                break;
            case 5:
            case 6:
            case 7:
            case 21:
            case 22:
            case 24:
                // Play and animation states update first, then fall through to the shared repaint
                // and requeue of state 13.
                updateScreen();
            case 13:
                repaint();
                Display.getDisplay(GameMidlet.midlet).callSerially(this);
                break;
            case 14:
            case 15:
                // Transition states do not reschedule here, so endGame must queue the
                // next tick itself or the loop stops.
                endGame();
                break;
            case 16:
                // Resources load once on the first tick of screenState 16; resourcesLoaded stays true
                // afterwards, so later visits only run the timer.
                if (!resourcesLoaded) {
                    playMenuMusic();
                    loadResources();
                }
                if (timer > 0) {
                    timer -= 40;
                    Display.getDisplay(GameMidlet.midlet).callSerially(this);
                    break;
                }
                // Once the wait is over, the main menu takes over; returnToMainMenu queues the
                // next tick itself, so this path returns before lastTickTime is updated.
                returnToMainMenu();
                return;
            default:
                break;
        }
        lastTickTime = System.currentTimeMillis();
    }

    /**
     * Soft keys are compared by absolute value, so codes 6 and -6 both count as the left soft key;
     * the number keys count as directions and fire alongside the game actions.
     */
    private static void updateKeyFlags(int keyCode) {
        leftSoftPressed = keyDown && Math.abs(keyCode) == Math.abs(-6);
        rightSoftPressed = keyDown && Math.abs(keyCode) == Math.abs(-7);
        firePressed = keyDown && (keyCode == KEY_NUM5 || gameAction == FIRE);
        leftPressed = keyDown && (keyCode == KEY_NUM4 || gameAction == LEFT);
        rightPressed = keyDown && (keyCode == KEY_NUM6 || gameAction == RIGHT);
        upPressed = keyDown && (keyCode == KEY_NUM2 || gameAction == UP);
        downPressed = keyDown && (keyCode == KEY_NUM8 || gameAction == DOWN);
        zeroPressed = keyDown && keyCode == KEY_NUM0;
    }

    /**
     * 9999 matches no key code or game action, so every press flag ends up false.
     */
    private void clearKeys() {
        lastKeyCode = 9999;
        gameAction = 9999;
        updateKeyFlags(9999);
    }

    /**
     * Clears the press flags so one press acts only once, then repaints and queues a tick, which
     * restarts the loop in states where run does not requeue itself.
     */
    private void resetAndRepaint() {
        clearKeys();
        repaint();
        Display.getDisplay(GameMidlet.midlet).callSerially(this);
    }

    // Key bits: 0x02 up, 0x04 left, 0x20 right, 0x40 down; fire adds 256.
    private void handleKey(int keyCode) {
        // Flags are recomputed from the code passed in, which is 9999 when an earlier handler
        // already consumed the press.
        updateKeyFlags(keyCode);
        switch (screenState) {
            case 5:
            case 20:
            case 23:
                if (keyCode == KEY_NUM9) {
                    // Number keys 9, 3, 7 and 1 each set two direction bits and clear the opposite
                    // ones. For example, 9 sets down and right and clears up and left.
                    keyStates = keyStates | DOWN_PRESSED | RIGHT_PRESSED;
                    keyStates &= ~(UP_PRESSED | LEFT_PRESSED);
                } else if (keyCode == KEY_NUM3) {
                    keyStates = keyStates | UP_PRESSED | RIGHT_PRESSED;
                    keyStates &= ~(LEFT_PRESSED | DOWN_PRESSED);
                } else if (keyCode == KEY_NUM7) {
                    keyStates = keyStates | DOWN_PRESSED | LEFT_PRESSED;
                    keyStates &= ~(UP_PRESSED | RIGHT_PRESSED);
                } else if (keyCode == KEY_NUM1) {
                    keyStates = keyStates | UP_PRESSED | LEFT_PRESSED;
                    keyStates &= ~(RIGHT_PRESSED | DOWN_PRESSED);
                } else if (keyCode == KEY_NUM8 || gameAction == DOWN) {
                    // Plain up and down only add their bit, while plain left and right also clear
                    // the opposite bit.
                    keyStates |= DOWN_PRESSED;
                } else if (keyCode == KEY_NUM2 || gameAction == UP) {
                    keyStates |= UP_PRESSED;
                } else if (keyCode == KEY_NUM4 || gameAction == LEFT) {
                    keyStates |= LEFT_PRESSED;
                    keyStates &= ~RIGHT_PRESSED;
                } else if (keyCode == KEY_NUM6 || gameAction == RIGHT) {
                    keyStates |= RIGHT_PRESSED;
                    keyStates &= ~LEFT_PRESSED;
                } else if (keyCode == KEY_NUM5 || gameAction == FIRE) {
                    keyStates += 256;
                }
                // Pausing is skipped in screenState 23, and the check against 24 never matches, since
                // only states 5, 20 and 23 reach this line.
                if (rightSoftPressed && screenState != 23 && screenState != 24) {
                    pauseGame();
                    return;
                }
                break;
            case 13:
                // Fire closes the start message that enterLoading shows.
                if (firePressed) {
                    // Closing this screen returns to screenState 7 if that was the previous screenState; any
                    // other previous screenState goes to screenState 5.
                    screenState = nextState;
                    if (screenState != 7) {
                        screenState = 5;
                    }
                    resetAndRepaint();
                    return;
                }
                break;
            default:
                break;
        }
    }

    private void onKeyReleased(int keyCode) {
        updateKeyFlags(keyCode);
    }

    /**
     * Drag scrolling in play: the camera moves opposite the finger by the distance since the last
     * pointer event and is clamped to the map; an axis the view already covers is left alone.
     */
    private void handleDrag(int x, int y) {
        if (screenState != 5) {
            return;
        }
        if (mapWidth > 128) {
            scrollX += pointerX - x;
            if (scrollX < 0) {
                scrollX = 0;
            }
            if (scrollX > mapWidth - 128) {
                scrollX = mapWidth - 128;
            }
        }
        // The visible play height is 132 px; a 12-row map is 168 px high, so scrollY is clamped to
        // 0..36.
        if (mapHeight > 160 - 2 * barHeight) {
            scrollY += pointerY - y;
            if (scrollY < 0) {
                scrollY = 0;
            }
            if (scrollY > mapHeight - 160 + 2 * barHeight) {
                scrollY = mapHeight - 160 + 2 * barHeight;
            }
        }
        pointerX = x;
        pointerY = y;
        repaint();
    }

    /**
     * In play, a tap on the bottom-left corner opens the bars panel, a tap on the map moves the
     * cursor or confirms it, and a tap on either HUD bar pauses; other states only record the
     * position for a later drag. Returns whether the tap was used.
     */
    private boolean handleTap(int x, int y) {
        switch (screenState) {
            case 5:
                if (pointInRect(x, y, 0, 142, 20, 18)) {
                    openPanel(5);
                    resetAndRepaint();
                    return true;
                }
                if (!pointInRect(x, y, 0, 0, 128, barHeight) && !pointInRect(x, y, 0, 160 - barHeight, 128, barHeight)) {
                    pointerX = x;
                    pointerY = y;
                    int oldCursorX = cursorX;
                    int oldCursorY = cursorY;
                    // snap to the 14 pixel grid
                    cursorX = (x + scrollX - 7) / 14 * 14;
                    // Subtracting 7 before rounding down centres the 28 px cursor block on the
                    // tap: a tap at x 40 with scrollX 0 gives 33 / 14 * 14 = 28, a block covering
                    // 28 to 56. The y value first drops the top bar's height.
                    cursorY = (y - barHeight + scrollY - 7) / 14 * 14;
                    if (cursorX < 0) {
                        cursorX = 0;
                    }
                    if (cursorX > mapWidth - 28) {
                        cursorX = mapWidth - 28;
                    }
                    if (cursorY < 0) {
                        cursorY = 0;
                    }
                    if (cursorY > mapHeight - 28) {
                        cursorY = mapHeight - 28;
                    }
                    // Tapping the block the cursor already covers acts as a fire press; a new
                    // position only updates the selection, to the tower there or to none.
                    if (oldCursorX == cursorX && oldCursorY == cursorY) {
                        keyPressed(KEY_NUM5);
                    } else {
                        selectUnit(findUnitAt(cursorX, cursorY));
                    }
                    return true;
                }
                // A tap on either HUD bar sends the right soft key, which pauses in play.
                keyPressed(-7);
                return true;
            case 13:
                keyPressed(KEY_NUM5);
                return true;
            default:
                pointerX = x;
                pointerY = y;
                return false;
        }
    }

    /**
     * Records the key, maps it to a game action except for the two soft keys, and offers it to
     * each handler in turn.
     */
    public final void keyPressed(int keyCode) {
        keyDown = true;
        lastKeyCode = keyCode;
        gameAction = 9999;
        if (Math.abs(lastKeyCode) != Math.abs(-6) && Math.abs(lastKeyCode) != Math.abs(-7)) {
            gameAction = getGameAction(lastKeyCode);
        }
        // Every handler gets each key press in this order; handleKey is last, so screenState changes
        // made earlier decide what it does.
        handlePanelKey(lastKeyCode);
        handleTextPanelKey(lastKeyCode);
        // Each call reads lastKeyCode afresh; a handler that called resetAndRepaint has set it and
        // gameAction to 9999, so the later handlers see no key and a press is handled once.
        handleMenuKey(lastKeyCode);
        handleKey(lastKeyCode);
    }

    /**
     * Called on key release. The press flags still hold their press-time values here, because
     * onKeyReleased clears them only after this runs.
     */
    private void handleSplashKey(int keyCode) {
        switch (screenState) {
            case 1:
            case 16:
                // Fire ends the splash or loading wait early; run sees the zero timer on its next
                // tick.
                if (firePressed) {
                    timer = 0;
                    return;
                }
                break;
            case 19:
                // The left soft key turns music and sound on and the right one turns both off; the
                // choice is saved and the splash starts with a fresh 3000 ms.
                if (Math.abs(keyCode) == Math.abs(-6)) {
                    musicEnabled = true;
                    soundEnabled = true;
                    saveOptions();
                    screenState = 1;
                    timer = 3000;
                }
                if (Math.abs(keyCode) == Math.abs(-7)) {
                    musicEnabled = false;
                    soundEnabled = false;
                    saveOptions();
                    screenState = 1;
                    timer = 3000;
                }
                // Any key in the prompt restarts the tick loop, which stopped while this screen
                // waited.
                resetAndRepaint();
                return;
            default:
                break;
        }
    }

    /**
     * A tap during the splash or loading screen ends the wait and reports the tap as used, so no
     * other tap handler sees it.
     */
    private static boolean skipLoadingWait() {
        switch (screenState) {
            case 1:
            case 16:
                timer = 0;
                return true;
        }
        return false;
    }

    /**
     * Acts on the main menu entry in menuSelection. Most entries do not switch screens directly: they
     * set nextState and go through transition state 3.
     */
    private void selectMainMenuEntry() {
        // Continue: loadGame reads the save, and the resetGame call inside readState switches to
        // the start message; if nothing can be read the screen stays as it was.
        if (menuSelection == 0) {
            stopMusic();
            loadGame();
            topBarDirty = true;
            bottomBarDirty = true;
            repaint();
            Display.getDisplay(GameMidlet.midlet).callSerially(this);
        }
        if (menuSelection == 1) {
            // Reached again from the stage list with menuSelection 1, so the stage picked there
            // starts at once.
            if (screenState == 8) {
                stopMusic();
                startNewGame();
                return;
            }

            // With only the first stage unlocked the stage list is skipped.
            if (highestStage == 0) {
                selectedStage = 0;
                stopMusic();
                startNewGame();
                return;
            }

            nextState = 8;
            screenState = 3;
            return;
        }
        // Loads the instructions text and splits it into pages.
        if (menuSelection == 2) {
            textLines = null;
            System.gc();

            loadText("/ins.d");
            int lineHeight = fontHeight + 1;
            // Lines that fit between the frame, title row and back button: with fontHeight 13 the
            // line height is 14 and (160 - 45 - 12) / 14 gives 7 lines per page.
            linesPerPage = (160 - (5 + (lineHeight + 6) + (fontHeight + 2) + 5) - 12) / lineHeight;
            textLayout.reset();
            if (!GameMidlet.charWrapping) {
                textLines = textLayout.wrapByWords(textBuffer.toString(), 116);
            } else {
                textLines = textLayout.wrapByChars(textBuffer.toString(), 116);
                for (int index = 0; index < textLines.size(); index++) {
                    System.out.println(new StringBuffer().append(index).append(": ").append(textLines.elementAt(index)).toString());
                }
            }

            // Two lines are left out of the count and the rest is divided by page size, rounding
            // up: 30 lines at 7 per page give 28 / 7 = 4 pages.
            pageCount = (textLines.size() - 2) / linesPerPage + ((textLines.size() - 2) % linesPerPage > 0 ? 1 : 0);
            pageIndex = 0;
            nextState = 12;
            screenState = 3;
            return;
        }
        if (menuSelection == 3) {
            nextState = 9;
            screenState = 3;
            return;
        }
        if (menuSelection == 4) {
            nextState = 10;
            screenState = 3;
            return;
        }
        if (menuSelection == 5) {
            // State 0 matches no case in run, paint or the handlers, so nothing else happens while
            // the midlet quits.
            screenState = 0;
            GameMidlet.quit();
            return;
        }
    }

    /**
     * Acts on the pause menu entry in menuSelection.
     */
    private void selectPauseMenuEntry() {
        // Returns to the state saved in pausedState.
        if (menuSelection == 0) {
            bottomBarDirty = true;
            screenState = pausedState;
            // pauseGame is also called when leaving the options opened from the pause menu, which
            // stores 18; resuming from there goes back to play.
            if (screenState == 18) {
                screenState = 5;
            }
            repaint();
            Display.getDisplay(GameMidlet.midlet).callSerially(this);
        }

        // Restart: resetGame rebuilds the current stage and shows the start message, after which
        // play begins in state 5.
        if (menuSelection == 1) {
            nextState = 5;
            resetGame();
            repaint();
            Display.getDisplay(GameMidlet.midlet).callSerially(this);
        }

        // Options over the paused game, reached through a transition.
        if (menuSelection == 2) {
            nextState = 18;
            screenState = 3;
            repaint();
            Display.getDisplay(GameMidlet.midlet).callSerially(this);
        }

        if (menuSelection == 3) {
            // Save and quit: the game is written to store C before the main menu opens, and the
            // cursor then rests on continue when a save exists.
            saveGame();
            stopMusic();
            returnToMainMenu();
            menuSelection = hasSave ? 0 : 1;
        }
        return;
    }

    /**
     * Handles keys in the menu screens: main menu, stage list, options, instructions and pause
     * menu.
     */
    private void handleMenuKey(int keyCode) {
        updateKeyFlags(keyCode);

        switch (screenState) {
            // --- main menu ---
            case 2: {
                if (leftPressed) {
                    // Without a save the continue entry at 0 is skipped: from entry 1, left wraps
                    // to the last entry, 5.
                    if (menuSelection > (hasSave ? 0 : 1)) {
                        --menuSelection;
                    } else {
                        menuSelection = menuItems.size() - 1;
                    }
                    resetAndRepaint();
                    return;
                }
                if (rightPressed) {
                    menuSelection = (menuSelection < menuItems.size() - 1 ? (menuSelection + 1) : (hasSave ? 0 : 1));
                    resetAndRepaint();
                    return;
                }
                if (firePressed) {
                    selectMainMenuEntry();
                    // Quit leaves screenState at 0, and the loop is not restarted then.
                    if (screenState != 0) {
                        resetAndRepaint();
                    }
                }
                break;
            }

            // --- stage list ---
            case 8: {
                if (downPressed) {
                    // The cursor wraps between 0 and highestStage, both ends included.
                    if (selectedStage < highestStage) {
                        ++selectedStage;
                    } else {
                        selectedStage = 0;
                    }
                    resetAndRepaint();
                    return;
                }
                if (upPressed) {
                    if (selectedStage > 0) {
                        --selectedStage;
                    } else {
                        selectedStage = highestStage;
                    }
                    resetAndRepaint();
                    return;
                }
                if (firePressed) {
                    // Picks the stage and runs the new-game entry, which starts at once because
                    // the screen is 8.
                    menuSelection = 1;
                    selectMainMenuEntry();
                    resetAndRepaint();
                    return;
                }
                // Back to the main menu through a transition.
                if (leftSoftPressed) {
                    nextState = 2;
                    screenState = 3;
                    resetAndRepaint();
                    return;
                }
                break;
            }

            // --- options menu ---
            case 9:
            case 18: {
                // Three rows, 0 vibration, 1 music, 2 sound, wrapping in both directions.
                if (upPressed) {
                    if (optionsSelection > 0) {
                        --optionsSelection;
                    } else {
                        optionsSelection = 2;
                    }
                    resetAndRepaint();
                }

                if (downPressed) {
                    if (optionsSelection < 2) {
                        ++optionsSelection;
                    } else {
                        optionsSelection = 0;
                    }
                    resetAndRepaint();
                }

                // Right, left and fire all toggle the selected setting; turning music on from the
                // main options restarts the menu tune, while over a paused game it is not started.
                if (rightPressed) {
                    if (optionsSelection == 1) {
                        musicEnabled = !musicEnabled;
                        if (!musicEnabled) {
                            stopMusic();
                        } else if (screenState == 9) {
                            playMenuMusic();
                        }
                    }
                    if (optionsSelection == -1) {
                        if (musicVolume < 100) {
                            musicVolume += 5;
                        }
                        setMusicVolume(musicVolume);
                    }
                    // previewSound plays a clip only when sound is now on, so switching it on is
                    // heard at once.
                    if (optionsSelection == 2) {
                        soundEnabled = !soundEnabled;
                        previewSound();
                    }
                    if (optionsSelection == -1) {
                        if (soundVolume < 100) {
                            soundVolume += 5;
                        }
                        previewSound();
                    }
                    if (optionsSelection == 0) {
                        // Vibrates once as feedback when vibration is switched on.
                        vibrationEnabled = !vibrationEnabled;
                        if (vibrationEnabled) {
                            vibrate(200);
                        }
                    }
                    resetAndRepaint();
                }

                if (leftPressed) {
                    if (optionsSelection == 1) {
                        musicEnabled = !musicEnabled;
                        if (!musicEnabled) {
                            stopMusic();
                        } else if (screenState == 9) {
                            playMenuMusic();
                        }
                    }
                    if (optionsSelection == -1) {
                        if (musicVolume > 0) {
                            musicVolume -= 5;
                        }
                        setMusicVolume(musicVolume);
                    }
                    if (optionsSelection == 2) {
                        soundEnabled = !soundEnabled;
                    }
                    if (optionsSelection == -1) {
                        if (soundVolume > 0) {
                            soundVolume -= 5;
                        }
                        previewSound();
                    }
                    if (optionsSelection == 0) {
                        vibrationEnabled = !vibrationEnabled;
                    }
                    resetAndRepaint();
                }

                if (firePressed) {
                    if (optionsSelection == 0) {
                        vibrationEnabled = !vibrationEnabled;
                        if (vibrationEnabled) {
                            vibrate(200);
                        }
                    }
                    if (optionsSelection == 1) {
                        musicEnabled = !musicEnabled;
                        if (!musicEnabled) {
                            stopMusic();
                        } else if (screenState == 9) {
                            playMenuMusic();
                        }
                    }
                    if (optionsSelection == 2) {
                        soundEnabled = !soundEnabled;
                    }
                    resetAndRepaint();
                }

                // Cancel: music stops, the stored options are read back over the changes, and the
                // calling menu returns; going back to the main menu restarts the menu tune if
                // music is still enabled.
                if (leftSoftPressed) {
                    stopMusic();
                    loadOptions();
                    if (screenState == 9) {
                        menuSelection = 3;
                        returnToMainMenu();
                    }
                    if (screenState == 18) {
                        pauseGame();
                    }
                    resetAndRepaint();
                }

                // Confirm: the settings are written to the options record and the calling menu
                // returns.
                if (rightSoftPressed) {
                    saveOptions();
                    if (screenState == 9) {
                        menuSelection = 3;
                        returnToMainMenu();
                    }
                    if (screenState == 18) {
                        pauseGame();
                    }
                }
                break;
            }

            // --- paged text ---
            case 12: {
                // Down and up move one page within 0..pageCount - 1; at either end the key is
                // ignored and the loop is not restarted.
                if (downPressed) {
                    if (pageIndex < pageCount - 1) {
                        ++pageIndex;
                        resetAndRepaint();
                        return;
                    }
                    break;
                }
                if (upPressed) {
                    if (pageIndex > 0) {
                        --pageIndex;
                        resetAndRepaint();
                        return;
                    }
                    break;
                }
                if (!firePressed && !leftSoftPressed) {
                    break;
                }
                // Back to the main menu with the instructions entry selected.
                menuSelection = 2;
                returnToMainMenu();
                resetAndRepaint();
                return;
            }

            // --- pause menu ---
            case 17: {
                if (leftPressed) {
                    if (menuSelection > 0) {
                        --menuSelection;
                    } else {
                        // The pause menu has no entry that is skipped, so the cursor wraps
                        // over the full range.
                        menuSelection = pauseMenuItems.size() - 1;
                    }
                    resetAndRepaint();
                }
                if (rightPressed) {
                    if (menuSelection < pauseMenuItems.size() - 1) {
                        ++menuSelection;
                    } else {
                        menuSelection = 0;
                    }
                    resetAndRepaint();
                }
                // The chosen entry is run and the loop restarted, since the pause menu itself does
                // not tick.
                if (firePressed) {
                    selectPauseMenuEntry();
                    resetAndRepaint();
                    return;
                }
                break;
            }
        }
    }

    private boolean hitTestMenu(int x, int y) {
        // Turns taps into key presses, depending on the screen.
        int fontH = fontHeight + 2;
        int bottomBarY = 160 - fontH - 4;
        switch (screenState) {
            // --- menu arrows; falls through to the stage list ---
            case 2:
            case 17: {
                // Arrow hit boxes start 6 px left of and 4 px above the arrow positions drawn by
                // drawMainMenuBar; the space between the two arrows counts as fire.
                if (pointInRect(x, y, arrowLeftX - 6, arrowY - 4, 26, 18)) {
                    keyPressed(KEY_NUM4);
                    return true;
                }
                if (pointInRect(x, y, arrowRightX - 6, arrowY - 4, 26, 18)) {
                    keyPressed(KEY_NUM6);
                    return true;
                }
                if (pointInRect(x, y, arrowLeftX + 26, arrowY - 4, arrowRightX - 6 - (arrowLeftX + 26), 18)) {
                    keyPressed(KEY_NUM5);
                    return true;
                }
            }

            // --- stage list ---
            case 8: {
                // Rows are laid out as in drawStageList: the box is centred and the first row sits
                // rowH + 5 below its top, one rowH per stage.
                int rowH = fontHeight + 3;
                int startY = (160 - (rowH * (highestStage + 2) - 1 + 4 + 2)) / 2;
                int rowY = startY + (rowH + 5);
                for (int idx = 0; idx <= highestStage; ++idx) {
                    if (pointInRect(x, y, 0, rowY, 128, rowH)) {
                        // Tapping the selected row confirms it; tapping another row only selects
                        // it.
                        if (selectedStage == idx) {
                            keyPressed(KEY_NUM5);
                            return true;
                        } else {
                            selectedStage = idx;
                            repaint();
                        }
                    }
                    rowY += rowH;
                }
                break;
            }

            // --- paged text; falls through to the option rows ---
            case 12: {
                // The upper half pages up, the lower half above the button bar pages down, and the
                // left button goes back.
                if (pointInRect(x, y, 0, 0, 128, 80)) {
                    keyPressed(KEY_NUM2);
                    return true;
                }
                if (pointInRect(x, y, 0, 80, 128, 80 - (160 - bottomBarY))) {
                    keyPressed(KEY_NUM8);
                    return true;
                }
                if (pointInRect(x, y, 0, bottomBarY, 50, 160 - bottomBarY)) {
                    keyPressed(-6);
                    return true;
                }
            }

            // --- options menu ---
            case 9:
            case 18: {
                // These sizes add up to drawOptionsMenu's box height, 4 * fontH + 6, and the first
                // row starts fontH + 5 below the top as there, so the three tap rows line up with
                // the drawn rows.
                int rowGap = fontH + 4 + 2;
                int labelH = fontH;
                int sliderH = fontH;
                int toggleH = fontH;
                int startY = (160 - (rowGap + labelH + sliderH + toggleH)) / 2;
                int rowY = startY + (fontH + 5);
                if (pointInRect(x, y, 0, rowY, 128, fontH)) {
                    if (optionsSelection == 0) {
                        keyPressed(KEY_NUM5);
                    } else {
                        optionsSelection = 0;
                        repaint();
                    }
                }
                rowY += fontH;
                if (pointInRect(x, y, 0, rowY, 128, fontH)) {
                    if (optionsSelection == 1) {
                        keyPressed(KEY_NUM5);
                    } else {
                        optionsSelection = 1;
                        repaint();
                    }
                }
                rowY += fontH;
                if (pointInRect(x, y, 0, rowY, 128, fontH)) {
                    if (optionsSelection == 2) {
                        keyPressed(KEY_NUM5);
                    } else {
                        optionsSelection = 2;
                        repaint();
                    }
                }
                // The bottom-left and bottom-right buttons act as the cancel and confirm soft
                // keys.
                if (pointInRect(x, y, 0, bottomBarY, 50, 160 - bottomBarY)) {
                    keyPressed(-6);
                    return true;
                }
                if (pointInRect(x, y, 78, bottomBarY, 50, 160 - bottomBarY)) {
                    keyPressed(-7);
                    return true;
                }
                break;
            }
        }
        return false;
    }

    /**
     * The soft keys (-6 and -7, compared by absolute value) get no game action, so gameAction stays
     * 9999 for them. Any other key is mapped through getGameAction before the mask is updated.
     */
    public final void keyReleased(int keyCode) {
        // The key's game action; the soft keys leave it at 9999.
        gameAction = 9999;
        if (Math.abs(keyCode) != Math.abs(-6) && Math.abs(keyCode) != Math.abs(-7)) {
            gameAction = getGameAction(keyCode);
        }

        // Clears the released key's bits from the mask.
        if (keyCode == KEY_NUM9) {
            keyStates &= ~(RIGHT_PRESSED | DOWN_PRESSED);
        } else if (keyCode == KEY_NUM3) {
            keyStates &= ~(UP_PRESSED | RIGHT_PRESSED);
        } else if (keyCode == KEY_NUM7) {
            keyStates &= ~(LEFT_PRESSED | DOWN_PRESSED);
        } else if (keyCode == KEY_NUM1) {
            keyStates &= ~(UP_PRESSED | LEFT_PRESSED);
        } else if (keyCode == KEY_NUM8 || gameAction == DOWN) {
            keyStates &= ~DOWN_PRESSED;
        } else if (keyCode == KEY_NUM2 || gameAction == UP) {
            keyStates &= ~UP_PRESSED;
        } else if (keyCode == KEY_NUM4 || gameAction == LEFT) {
            keyStates &= ~LEFT_PRESSED;
        } else if (keyCode == KEY_NUM6 || gameAction == RIGHT) {
            keyStates &= ~RIGHT_PRESSED;
        } else if (keyCode == KEY_NUM5 || gameAction == FIRE) {
            // A fire press adds 256 and its release clears that bit, the value of
            // GameCanvas.FIRE_PRESSED.
            keyStates &= ~FIRE_PRESSED;
        }

        // keyDown is cleared before the release handlers run, so updateKeyFlags in onKeyReleased
        // turns every flag off.
        keyDown = false;
        handleSplashKey(keyCode);
        onKeyReleased(keyCode);
    }

    public final void pointerDragged(int x, int y) {
        handleDrag(x, y);
    }

    /**
     * Tap handlers are tried in priority order, and the first one that claims the tap stops the
     * chain.
     */
    public final void pointerPressed(int x, int y) {
        boolean handled = skipLoadingWait();
        if (!handled) {
            handled = hitTestMenu(x, y);
        }
        if (!handled) {
            handled = handlePanelPointer(x, y);
        }
        if (!handled) {
            handled = handleTextPanelPointer(x, y);
        }
        if (!handled) {
            handleTap(x, y);
        }
        // The bottom corners, 32 by 40 px, also act as releases of the left and right soft keys,
        // which the sound prompt in state 19 reacts to.
        if (pointInRect(x, y, 0, 120, 32, 40)) {
            keyReleased(-6);
        }
        if (pointInRect(x, y, 96, 120, 32, 40)) {
            keyReleased(-7);
        }
    }

    /**
     * Draws a jagged beam: it walks the straight line in 8-bit fixed point and, after a random
     * number of steps below spacing, draws a segment to a point on the line jittered by up to 3
     * px; each segment's colour is picked at random from the two given.
     */
    private static void drawWobblyLine(Graphics graphics, int spacing, int x0, int y0, int x1, int y1, int color1, int color2) {
        int dx = x1 - x0;
        int dy = y1 - y0;
        int steps;
        if (Math.abs(dx) > Math.abs(dy)) {
            steps = Math.abs(dx);
        } else {
            steps = Math.abs(dy);
        }

        int countdown = randomIndex(spacing);
        // The step along the longer axis is exactly one pixel: dx 20 over 20 steps gives (20 <<
        // 16) / (20 << 8) = 256, which is 1.0 in this format.
        int stepX = (dx << 8 << 8) / (steps << 8);
        int stepY = (dy << 8 << 8) / (steps << 8);
        int fixedX = x0 << 8;
        int fixedY = y0 << 8;

        for (int step = 1; step <= steps; ++step) {
            fixedX += stepX;
            fixedY += stepY;
            if (countdown > 0) {
                --countdown;
            } else {
                countdown = randomIndex(spacing);
                int nextX = (fixedX >> 8) + randomInt(4);
                int nextY = (fixedY >> 8) + randomInt(4);
                graphics.setColor(randomIndex(2) == 0 ? color1 : color2);
                // Each segment starts where the previous one ended, so the beam stays connected.
                graphics.drawLine(x0, y0, nextX, nextY);
                x0 = nextX;
                y0 = nextY;
            }
        }
    }

    /**
     * Repeats an image along a row or column; the clip limits drawing to the requested length and
     * lets the last tile overrun it. The size on the other axis comes from the tile, so callers
     * pass -1979 for it.
     */
    private static void drawTiledImage(Graphics graphics, int imageIndex, int x, int y, int width, int height, boolean horizontal) {
        int tileW = images[imageIndex].getWidth();
        int tileH = images[imageIndex].getHeight();
        int pos;
        if (horizontal) {
            graphics.setClip(x, y, width, tileH);

            pos = x;
            while (true) {
                graphics.drawImage(images[imageIndex], pos, y, Graphics.TOP | Graphics.LEFT);
                if (pos >= x + width) {
                    break;
                }
                pos += tileW;
            }
        } else {
            graphics.setClip(x, y, tileW, height);

            pos = y;
            while (true) {
                graphics.drawImage(images[imageIndex], x, pos, Graphics.TOP | Graphics.LEFT);
                if (pos >= y + height) {
                    break;
                }
                pos += tileH;
            }
        }

        // The clip is reset to the full screen, not to what it was before, so callers set their
        // own clip again when they need one.
        graphics.setClip(0, 0, 128, 160);
    }

    /**
     * Same as drawTiledImage, but tiles one frame of a sprite.
     */
    private static void drawTiledSprite(Graphics graphics, int spriteIndex, int frame, int x, int y, int width, int height, boolean horizontal) {
        int tileW = sprites[spriteIndex].getWidth();
        int tileH = sprites[spriteIndex].getHeight();
        int pos;
        if (horizontal) {
            graphics.setClip(x, y, width, tileH);

            pos = x;
            while (true) {
                sprites[spriteIndex].setFrame(frame);
                sprites[spriteIndex].setPosition(pos, y);
                sprites[spriteIndex].paint(graphics);
                if (pos >= x + width) {
                    break;
                }
                pos += tileW;
            }
        } else {
            graphics.setClip(x, y, tileW, height);

            pos = y;
            while (true) {
                sprites[spriteIndex].setFrame(frame);
                sprites[spriteIndex].setPosition(x, pos);
                sprites[spriteIndex].paint(graphics);
                if (pos >= y + height) {
                    break;
                }
                pos += tileH;
            }
        }

        graphics.setClip(0, 0, 128, 160);
    }

    // paintState draws whole screens; paintPanels draws backgrounds and menus.
    private void paintState(Graphics graphics) {
        switch (screenState) {
            // --- splash screen ---
            case 1: {
                // Splash: the backdrop on black while the timer runs.
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 160);
                if (sheetImage != null) {
                    graphics.drawImage(sheetImage, 64, 80, Graphics.HCENTER | Graphics.VCENTER);
                    return;
                }
                break;
            }

            // --- loading screen with progress bar ---
            case 16: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 160);
                if (sheetImage != null) {
                    graphics.drawImage(sheetImage, 64, 80, Graphics.HCENTER | Graphics.VCENTER);
                }
                // The bar is drawn only while images remain to load.
                if (loadTotal > 0 && loadProgress < loadTotal - 1) {
                    graphics.setColor(0);
                    graphics.drawLine(13, 143, 115, 143);
                    graphics.drawLine(13, 152, 115, 152);
                    graphics.drawLine(12, 144, 12, 152);
                    graphics.drawLine(115, 144, 115, 152);
                    graphics.setColor(7033144);
                    graphics.fillRect(13, 144, 102, 8);
                    // This is fixed-point arithmetic: loadProgress / (loadTotal - 1) is scaled by
                    // 24576, which is 96 << 8, and then shifted back down. The result is a width
                    // from 0 to 96 pixels. For example, loadProgress 5 with loadTotal 11 gives 5/10 of
                    // 96, which is 48. The guard above keeps the divisor positive, and it never
                    // draws a completely full bar.
                    int barWidth = (loadProgress << 8 << 8) / (loadTotal - 1 << 8) * 24576 >> 8 >> 8;
                    graphics.setColor(16429315);
                    graphics.fillRect(16, 145, barWidth, 6);
                    graphics.setColor(16711679);
                    graphics.fillRect(16, 146, barWidth, 2);
                    graphics.setColor(4008470);
                    graphics.fillRect(16 + barWidth, 145, 96 - barWidth, 2);
                    graphics.setColor(5256989);
                    graphics.fillRect(16 + barWidth, 146, 96 - barWidth, 5);
                }
                return;
            }

            // --- centred prompt with two soft keys ---
            case 19: {
                // The sound prompt: a centred question and two soft-key labels in the bottom
                // corners.
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 160);
                graphics.setColor(16777215);
                drawCenteredString(readResourceString("59"), (160 - fontHeight) / 2, graphics);
                textBuffer.setLength(0);
                textBuffer.append(readResourceString("62"));
                drawLeftString(textBuffer.toString(), 160 - fontHeight - 1, graphics);
                textBuffer.setLength(0);
                textBuffer.append(readResourceString("63"));
                drawRightString(textBuffer.toString(), 160 - fontHeight - 1, graphics);
                return;
            }
        }
        return;
    }

    /**
     * Draws menu backgrounds and boxes; during a transition it draws the bar of the target screen
     * so that the bar slides with fadeOffset.
     */
    private void paintPanels(Graphics graphics) {
        switch (screenState) {
            // --- main menu ---
            case 2: {
                drawMenuBackground(graphics);
                drawMainMenuBar(graphics);
                return;
            }

            // --- transition: drawn by target state ---
            case 3: {
                switch (nextState) {
                    case 2:
                    case 8:
                    case 9:
                    case 10:
                    case 12: {
                        drawMenuBackground(graphics);
                        drawMainMenuBar(graphics);
                        return;
                    }
                    case 17:
                    case 18: {
                        drawPauseMenu(graphics);
                    }
                    default:
                        return;
                }
            }

            // --- stage list ---
            case 8: {
                drawMenuBackground(graphics);
                drawStageList(graphics);
                break;
            }

            // --- options menu ---
            case 9: {
                drawMenuBackground(graphics);
                drawOptionsMenu(graphics);
                return;
            }

            // --- paged text ---
            case 12: {
                drawMenuBackground(graphics);
                drawInstructionsPanel(graphics);
                return;
            }

            // --- pause menu ---
            case 17: {
                drawPauseMenu(graphics);
                return;
            }

            // --- options without background ---
            case 18: {
                // Options opened from the pause menu are drawn over the game, with no backdrop.
                drawOptionsMenu(graphics);
                return;
            }
        }
        return;
    }

    // Soft-key button in the bottom bar: on the left if left is true, otherwise on the right.
    private void drawSideButton(Graphics graphics, String label, boolean left) {
        // The button is 50 px wide and fontHeight + 6 high in a bottom corner; the label is
        // centred by clipping to the button.
        int buttonH = fontHeight + 2;
        int buttonX = left ? 0 : 78;
        int buttonY = 160 - buttonH - 4;
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(7033144);
        graphics.fillRect(buttonX, buttonY, 50, buttonH + 4);
        graphics.setClip(buttonX, buttonY, 50, buttonH + 4);
        graphics.setColor(16777215);
        drawCenteredString(label.toLowerCase(), 160 - buttonH + 1, graphics);
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(0);
        graphics.drawLine(buttonX, buttonY, buttonX + 50 - 1, buttonY);
        graphics.drawLine(buttonX, buttonY + 1, buttonX + 50 - 1, buttonY + 1);
        graphics.setColor(16777215);
        graphics.drawLine(buttonX, buttonY + 3, buttonX + 50 - 1, buttonY + 3);
        // With a small font a corner sprite finishes the button's inner edge; a taller font gets
        // two dark vertical lines instead.
        if (fontHeight + 3 < 25) {
            if (left) {
                sprites[20].setFrame(1);
                sprites[20].setPosition(buttonX + 50, buttonY);
            } else {
                sprites[20].setFrame(0);
                sprites[20].setPosition(buttonX - 14, buttonY);
            }
            sprites[20].paint(graphics);
            return;
        }
        if (left) {
            graphics.setColor(0);
            graphics.drawLine(buttonX + 50 - 1, buttonY, buttonX + 50 - 1, 160);
            graphics.drawLine(buttonX + 50, buttonY, buttonX + 50, 160);
        } else {
            graphics.setColor(0);
            graphics.drawLine(buttonX, buttonY, buttonX, 160);
            graphics.drawLine(buttonX + 1, buttonY, buttonX + 1, 160);
            return;
        }
    }

    private void drawBackButton(Graphics graphics) {
        drawSideButton(graphics, readResourceString("52"), true);
    }

    private void drawMessageBox(Graphics graphics, String message) {
        // The box is centred vertically, moved down by half of barHeight. It is at least 19
        // pixels high, so the corner images fit.
        int centerY = (160 - fontHeight + barHeight) / 2;
        // The box spans the screen minus the menu margins, so sideMargin must already be set by
        // drawMenuBackground.
        int boxW = 128 - doubleMargin;
        int boxH = fontHeight + 8;
        if (boxH < 19) {
            boxH = 19;
        }

        int boxY = centerY - (boxH - fontHeight) / 2 - 2;
        graphics.setColor(7033144);
        graphics.fillRect(sideMargin, boxY, boxW, boxH);
        graphics.setColor(0);
        graphics.drawLine(sideMargin + 1, boxY, sideMargin + boxW - 1, boxY);
        graphics.drawLine(sideMargin, boxY + 1, sideMargin, boxY + boxH - 1);
        graphics.drawLine(sideMargin + boxW, boxY + 1, sideMargin + boxW, boxY + boxH - 1);
        graphics.drawLine(sideMargin + 1, boxY + boxH, sideMargin + boxW - 1, boxY + boxH);
        graphics.setColor(12630202);
        graphics.drawLine(sideMargin + 1, boxY + 2, sideMargin + boxW - 2, boxY + 2);
        graphics.drawLine(sideMargin + 1, boxY + 4, sideMargin + boxW - 2, boxY + 4);
        graphics.drawLine(sideMargin + 2, boxY + 1, sideMargin + 2, boxY + boxH - 2);
        graphics.drawLine(sideMargin + 4, boxY + 1, sideMargin + 4, boxY + boxH - 2);
        graphics.drawLine(sideMargin + 6, boxY + 1, sideMargin + 6, boxY + boxH - 2);
        graphics.drawLine(sideMargin + boxW - 2, boxY + 2, sideMargin + boxW - 2, boxY + boxH - 2);
        graphics.drawLine(sideMargin + 2, boxY + boxH - 2, sideMargin + boxW - 2, boxY + boxH - 2);
        graphics.drawImage(images[38], sideMargin - 1, boxY - 1, Graphics.TOP | Graphics.LEFT);
        // The corner images are anchored top-left and top-right on the two outer edges of the box.
        graphics.drawImage(images[18], sideMargin + boxW + 2, boxY - 1, Graphics.TOP | Graphics.RIGHT);
        graphics.setColor(16777215);
        drawCenteredString(message.toLowerCase(), centerY, graphics);
    }

    /**
     * Clears the screen, draws the backdrop and sets the menu margins that the other menu helpers
     * read, so it runs first in each menu paint.
     */
    private void drawMenuBackground(Graphics g) {
        this.sideMargin = 16;
        this.doubleMargin = this.sideMargin * 2;
        g.setClip(0, 0, 128, 160);
        g.setColor(0);
        g.fillRect(0, 0, 128, 160);
        if (sheetImage != null) {
            g.drawImage(sheetImage, 64, 80, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Centres lower-case text inside a column by clipping to it; the clip is left narrowed for the
     * caller.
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
     * Menu row with a separator above it; the selected row gets a coloured fill and white text,
     * the others keep black text.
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

    /**
     * Option row with its label at the left of the inner column and its value at the right of the
     * box column.
     */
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
        g.setClip(this.sideMargin, 0, 128 - this.doubleMargin, 160);
        drawRightString(value.toLowerCase(), y, g);
        g.setColor(0);
    }

    /**
     * Main menu bar: a 25 px bar at y 135 - fadeOffset with the current entry between two arrows.
     * fadeOffset ranges from -37 to 10, so the bar runs from y 172, off screen, up to y 125, and
     * sits at 135 when it is 0.
     */
    private void drawMainMenuBar(Graphics g) {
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
        int textY = menuPosY + ((25 - fontHeight) / 2);
        g.setColor(5256989);
        g.fillRect(29, textY - 1, 70, fontHeight + 1);
        g.setColor(4008470);
        g.drawLine(29, textY - 1, 98, textY - 1);
        g.drawLine(29, textY + fontHeight, 98, textY + fontHeight);
        g.setClip(29, menuPosY, 70, 25);
        g.setColor(16777215);
        // menuSelection must be a valid index into menuItems, and menuItems must be set before
        // this state is drawn.
        drawCenteredString(this.menuItems.elementAt(menuSelection).toString(), textY, g);
        g.setClip(0, 0, 128, 160);
        // Arrow positions are stored for hitTestMenu.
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

    /**
     * Instructions page inside a framed box: title, an up arrow, linesPerPage lines starting at
     * pageIndex * linesPerPage, a down arrow, the back button and a page counter.
     */
    private void drawInstructionsPanel(Graphics g) {
        int firstLine = this.pageIndex * this.linesPerPage;
        this.textLines.size();
        int lineHeight = fontHeight + 1;
        // The box height follows the page size: with fontHeight 13 and 7 lines, 98 + 20 + 12 + 7 =
        // 137 px, so the box ends at y 142.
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
        g.drawImage(images[38], 0, 4, Graphics.TOP | Graphics.LEFT);
        g.drawImage(images[18], 129, 4, Graphics.TOP | Graphics.RIGHT);
        drawClippedText(g, readResourceString("41"), 9, 1, 126);
        g.setColor(0);
        g.drawLine(8, 11 + lineHeight, 124, 11 + lineHeight);
        int listTop = 4 + (lineHeight + 4);
        sprites[47].setFrame(1);
        sprites[47].setPosition(59, 5 + listTop);
        sprites[47].paint(g);
        g.setClip(0, 0, 128, 160);
        g.setColor(16777215);
        this.textLayout.centered = false;
        this.textLayout.lineSpacing = 1;
        this.textLayout.drawLines(this.textLines, firstLine, 11, 5 + listTop + 6, 116, panelH - lineHeight - 7 - 12, g);
        sprites[47].setFrame(0);
        sprites[47].setPosition(59, 5 + listTop + 6 + this.linesPerPage * lineHeight);
        sprites[47].paint(g);
        drawBackButton(g);
        // The page counter appears in the right button only when there is more than one page.
        if (this.pageCount > 1) {
            textBuffer.setLength(0);
            textBuffer.append(this.pageIndex + 1);
            textBuffer.append("/");
            textBuffer.append(this.pageCount);
            drawSideButton(g, textBuffer.toString(), false);
        }
    }

    /**
     * Options box: title and three rows, centred vertically, with back and confirm buttons below.
     */
    private void drawOptionsMenu(Graphics g) {
        int cellH = fontHeight + 2;
        int footerOffset = 4;
        int footerHeight = 2;
        int menuHeight = footerOffset + cellH + (3 * cellH) + footerHeight;
        drawBackButton(g);
        String saveLabel = readResourceString("51");
        drawSideButton(g, saveLabel, false);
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
        g.drawImage(images[38], this.sideMargin - 1, boxY - 1, Graphics.TOP | Graphics.LEFT);
        g.drawImage(images[18], this.sideMargin + boxW + 2, boxY - 1, Graphics.TOP | Graphics.RIGHT);
        String title = readResourceString("39");
        drawMenuLabel(g, title, boxY + 4);
        int menuYStart = 5;
        int rowY = boxY + menuYStart + cellH;
        System.out.println("buttonIndex: " + optionsSelection);
        g.setColor(61440);
        getWidth();
        getWidth();
        // A row is highlighted when its y falls in highlightY..highlightY + cellH; rows are cellH
        // apart, so only row optionsSelection qualifies.
        int highlightY = rowY + (optionsSelection * cellH) - 1;
        g.setColor(0);
        String vibrationLabel = readResourceString("46");
        String vibrationValue = vibrationEnabled ? readResourceString("53") : readResourceString("54");
        drawOptionRow(g, vibrationLabel, vibrationValue, rowY, rowY >= highlightY && rowY <= highlightY + cellH);
        rowY += cellH;
        String musicLabel = readResourceString("47");
        String musicValue = musicEnabled ? readResourceString("53") : readResourceString("54");
        drawOptionRow(g, musicLabel, musicValue, rowY, rowY >= highlightY && rowY <= highlightY + cellH);
        rowY += cellH;
        String soundLabel = readResourceString("49");
        String soundValue = soundEnabled ? readResourceString("53") : readResourceString("54");
        drawOptionRow(g, soundLabel, soundValue, rowY, rowY >= highlightY && rowY <= highlightY + cellH);
    }

    /**
     * Pause menu bar, drawn like the main menu bar but from pauseMenuItems; its arrows sit at 16
     * and 99, the same x values drawMainMenuBar stores for hitTestMenu.
     */
    private void drawPauseMenu(Graphics g) {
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
        // menuSelection indexes pauseMenuItems here, so it must also fit that list's size.
        drawCenteredString(this.pauseMenuItems.elementAt(menuSelection).toString(), textY, g);
        g.setClip(0, 0, 128, 160);
        this.arrowY = menuPosY + 8;
        sprites[40].setFrame(0);
        sprites[40].setPosition(16, this.arrowY);
        sprites[40].paint(g);
        sprites[40].setFrame(1);
        sprites[40].setPosition(99, this.arrowY);
        sprites[40].paint(g);
    }

    private void drawStageList(Graphics g) {
        int cellH = fontHeight + 3;
        // Room for the title row plus highestStage + 1 item rows, one pixel less per row, plus border
        // padding. With fontHeight 13 and highestStage 3: 16 * 5 - 1 + 6 = 85, and boxY = (160 - 85)
        // / 2 = 37.
        int menuHeight = cellH * (highestStage + 2) - 1 + 4 + 2;
        drawBackButton(g);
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
        g.drawImage(images[38], this.sideMargin - 1, boxY - 1, Graphics.TOP | Graphics.LEFT);
        g.drawImage(images[18], this.sideMargin + boxW + 2, boxY - 1, Graphics.TOP | Graphics.RIGHT);
        String title = readResourceString("11");
        drawMenuLabel(g, title, boxY + 4);
        int rowY = boxY + (cellH + 5);
        // The loop runs through highestStage inclusive, but only indices 0 to 3 draw a row. Higher
        // indices still advance rowY, leaving blank space.
        for (int i = 0; i <= highestStage; i++) {
            switch (i) {
                case 0:
                    drawMenuRow(g, readResourceString("8"), rowY, i == selectedStage);
                    break;
                case 1:
                    drawMenuRow(g, readResourceString("7"), rowY, i == selectedStage);
                    break;
                case 2:
                    drawMenuRow(g, readResourceString("6"), rowY, i == selectedStage);
                    break;
                case 3:
                    drawMenuRow(g, readResourceString("5"), rowY, i == selectedStage);
                    break;
            }
            rowY += cellH;
        }
    }

    /**
     * Draws the play field for the game-related states, then their overlay; during a transition it
     * does so only when the pause menu or its options are the target, and state 21 draws only the
     * panel.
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
                drawTextPanel(g);
                return;
            case 24:
                drawGameScreen(g);
                drawTextPanel(g);
                return;
            default:
                return;
        }
    }

    /**
     * HUD tab: an icon 15 px left of the bar, a dark bar with an outline, and an end cap image on
     * its right edge.
     */
    private static void drawHudTab(Graphics g, int iconFrame, int barX, int barY, int barW, int barH) {
        sprites[29].setFrame(iconFrame);
        sprites[29].setPosition(barX - 15, barY);
        sprites[29].paint(g);
        g.setColor(4008470);
        g.fillRect(barX, barY, barW, barH);
        g.setColor(0);
        g.drawLine(barX, barY, barX + barW, barY);
        g.drawLine(barX, (barY + barH) - 1, barX + barW, (barY + barH) - 1);
        g.drawLine(barX + barW, barY, barX + barW, (barY + barH) - 1);
        g.drawImage(images[31], barX + barW, barY, Graphics.TOP | Graphics.LEFT);
    }

    private void drawWaveTab(Graphics g, int y, int barW) {
        scratchBuffer.setLength(0);
        scratchBuffer.append(wave + 1);
        int len = scratchBuffer.length();
        drawHudTab(g, 0, 20, y, barW, 10);
        // Centres the digits in the bar, each taking digitWidth + 1 pixels. For level index 9 the
        // text is "10" (len 2); with digitWidth 4 and barW 16, numX = 20 + (16 - 10) / 2 = 23.
        int numX = 20 + ((barW - len * (digitWidth + 1)) / 2);
        drawNumber(scratchBuffer.toString(), numX, y + ((10 - digitHeight) / 2), g);
    }

    private void drawHealthTab(Graphics g, int y, int barW) {
        scratchBuffer.setLength(0);
        scratchBuffer.append(health);
        int len = scratchBuffer.length();
        // The health tab is centred together with its icon: (128 - 16 + 15) / 2 = 63 for a 16 px
        // bar.
        int barX = (128 - barW + 15) / 2;
        drawHudTab(g, 1, barX, y, barW, 10);
        int numX = barX + ((barW - len * (digitWidth + 1)) / 2);
        drawNumber(scratchBuffer.toString(), numX, y + ((10 - digitHeight) / 2), g);
    }

    private void drawMoneyTab(Graphics g, int y, int barW) {
        scratchBuffer.setLength(0);
        scratchBuffer.append(money);
        int len = scratchBuffer.length();
        // Money ends 5 px from the right edge: a 16 px bar starts at 107.
        int barX = 123 - barW;
        drawHudTab(g, 2, barX, y, barW, 10);
        int numX = barX + ((barW - len * (digitWidth + 1)) / 2);
        drawNumber(scratchBuffer.toString(), numX, y + ((10 - digitHeight) / 2), g);
    }

    private void drawUpgradePointsTab(Graphics g, int y, int barW) {
        scratchBuffer.setLength(0);
        scratchBuffer.append(upgradePoints);
        int len = scratchBuffer.length();
        // Points start at 61 - barW but never right of the centred position; for a 16 px bar that
        // is 45.
        int barX = 61 - barW;
        if (barX > (128 - barW + 15) / 2) {
            barX = (128 - barW + 15) / 2;
        }
        drawHudTab(g, 3, barX, y, barW, 10);
        int numX = barX + ((barW - len * (digitWidth + 1)) / 2);
        drawNumber(scratchBuffer.toString(), numX, y + ((10 - digitHeight) / 2), g);
    }

    private void drawScoreTab(Graphics g, int y, int barW) {
        scratchBuffer.setLength(0);
        scratchBuffer.append(score);
        int len = scratchBuffer.length();
        // Score uses a 32 px bar ending 5 px from the right edge, so it starts at 91.
        int barX = 123 - barW;
        drawHudTab(g, 4, barX, y, barW, 10);
        int numX = barX + ((barW - len * (digitWidth + 1)) / 2);
        drawNumber(scratchBuffer.toString(), numX, y + ((10 - digitHeight) / 2), g);
    }

    /**
     * Draws one frame of play: map layers through the camera, then towers, enemies, shots, effects
     * and arcs clipped to the area between the bars, the bars when dirty, the corner button and
     * cursor, enemy health bars and debris.
     */
    private void drawGameScreen(Graphics g) {
        g.setClip(0, barHeight, 128, 160 - 2 * barHeight);
        g.setClip(0, barHeight, 128, 160 - 2 * barHeight);
        // Layers are shifted by the camera and moved down by barHeight, so world row scrollY lands
        // on the first row below the top bar.
        this.layers.paint(g, -scrollX, -scrollY + barHeight);
        g.setClip(0, barHeight, 128, 160 - 2 * barHeight);
        drawUnits(g);
        drawEnemies(g);
        drawProjectiles(g);
        drawEffects(g);
        drawArcs(g);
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
            // Top bar: wave, health and money.
            drawWaveTab(g, 1, 16);
            drawHealthTab(g, 1, 16);
            drawMoneyTab(g, 1, 16);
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
            // Bottom bar: upgrade points and score.
            drawUpgradePointsTab(g, 160 - barHeight + 3, 16);
            drawScoreTab(g, 160 - barHeight + 3, 32);
            bottomBarDirty = false;
        }
        drawBottomBarAndCursor(g);
        drawEnemyHealthBars(g);
        drawDebris(g);
    }

    private void drawCenteredMessage(Graphics g) {
        g.setColor(0);
        drawMessageBox(g, readResourceString("61"));
    }

    /**
     * Sets the shared font and draws in three passes: game, then menus and panels, then
     * full-screen states. A canvas wider than tall shows only the rotate image.
     */
    public final void paint(Graphics g) {
        g.setFont(font);
        if (getWidth() <= getHeight()) {
            drawByState(g);
            paintPanels(g);
            paintState(g);
            return;
        }
        // Landscape orientation: show the rotate-device image
        if (this.rotateImage == null) {
            // Loaded once; if loading fails it stays null and only the black screen is shown, with
            // another try on the next paint.
            this.rotateImage = loadImage("/rot.png");
        }
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (this.rotateImage != null) {
            g.drawImage(this.rotateImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Defaults: every switch on and both volumes at 50.
     */
    private static void resetOptions() {
        soundEnabled = true;
        soundVolume = 50;
        musicEnabled = true;
        musicVolume = 50;
        vibrationEnabled = true;
    }

    // Writes the current settings as the first record when the store is still empty
    private static void createOptionsRecord() {
        try {
            // Opened with create, so the store exists after this call even if writing fails.
            optionsStore = RecordStore.openRecordStore("A", true);
            if (optionsStore.getNumRecords() == 0) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(baos);
                // Record layout: sound on, sound volume, music on, music volume, vibration on,
                // highest stage; loadOptions and saveOptions use the same order.
                dos.writeBoolean(soundEnabled);
                dos.writeByte(soundVolume);
                dos.writeBoolean(musicEnabled);
                dos.writeByte(musicVolume);
                dos.writeBoolean(vibrationEnabled);
                dos.writeInt(highestStage);
                byte[] optionsData = baos.toByteArray();
                optionsStore.addRecord(optionsData, 0, optionsData.length);
            }
            optionsStore.closeRecordStore();
        } catch (Exception e) {
            try {
                optionsStore.closeRecordStore();
            } catch (Exception closeException) {
            }
        }
    }

private void loadOptions()
	{
		// Any failure, such as a missing store or a record too short, falls back to the defaults
		// and writes them as a new record.
		boolean optionsLoaded = true;

		try {
			// Opened without create, so the first run throws here and takes the default path.
			optionsStore = RecordStore.openRecordStore("A", false);
			RecordEnumeration optionsEnumeration = optionsStore.enumerateRecords(null, null, false);
			// The first enumerated record is taken; the store only ever holds one.
			int optionsRecordId = optionsEnumeration.nextRecordId();

			byte[] rawOptions = optionsStore.getRecord(optionsRecordId);
			DataInputStream optionsStream = new DataInputStream(new ByteArrayInputStream(rawOptions));

			soundEnabled = optionsStream.readBoolean();
			soundVolume = optionsStream.readByte();
			musicEnabled = optionsStream.readBoolean();
			musicVolume = optionsStream.readByte();
			vibrationEnabled = optionsStream.readBoolean();
			// The field order must match saveOptions exactly: boolean, byte, boolean, byte,
			// boolean, int.
			highestStage = optionsStream.readInt();

			optionsStore.closeRecordStore();
		}
		catch(Exception exception) {
			optionsLoaded = false;
			try {
				optionsStore.closeRecordStore();
			}
			catch(Exception closeException) {
			}
		}
 
		if(!optionsLoaded) {
			resetOptions();
			createOptionsRecord();
		}
	}

/**
 * Overwrites record 1, the first id a new record store hands out, which createOptionsRecord adds;
 * any failure is swallowed and the settings stay only in memory.
 */
private static void saveOptions()
	{
		try {
			optionsStore = RecordStore.openRecordStore("A", false);
			
			ByteArrayOutputStream optionsDataStream = new ByteArrayOutputStream();
			DataOutputStream optionsStream = new DataOutputStream(optionsDataStream);
			
			optionsStream.writeBoolean(soundEnabled);
			optionsStream.writeByte(soundVolume);
			optionsStream.writeBoolean(musicEnabled);
			optionsStream.writeByte(musicVolume);
			optionsStream.writeBoolean(vibrationEnabled);
			optionsStream.writeInt(highestStage);
			
			optionsStore.setRecord(1, optionsDataStream.toByteArray(), 0, optionsDataStream.toByteArray().length);
			optionsStore.closeRecordStore();
		}
		catch(Exception exception) {
			try {
				optionsStore.closeRecordStore();
			}
			catch(Exception closeException) {
			}
		}
	}

/**
 * Writes the running game: header counters, each enemy, projectile and tower slot, the map cells
 * and two trailing values. Free slots write only their -1979 marker, so the record length depends
 * on how many slots are in use.
 */
private void writeState(DataOutputStream stateStream) throws IOException
	{
		stateStream.writeInt(selectedStage);
		stateStream.writeInt(wave);
		stateStream.writeInt(pausedState);
		stateStream.writeInt(cursorX);
		stateStream.writeInt(cursorY);
		stateStream.writeInt(scrollX);
		stateStream.writeInt(scrollY);
		stateStream.writeInt(score);
		stateStream.writeInt(money);
		stateStream.writeInt(health);
		stateStream.writeInt(upgradePoints);
		stateStream.writeInt(eventIndex);

		// -1979 marks an unused slot; only its marker is stored
		for(int i = 0; i < 40; i++) {
			// An active enemy takes 24 bytes and a free slot 4.
			stateStream.writeInt(enemyX[i]);

			if(enemyX[i] == -1979) {
				continue;
			}

			stateStream.writeInt(enemyY[i]);
			stateStream.writeByte(enemyOffsetX[i]);
			stateStream.writeByte(enemyOffsetY[i]);
			stateStream.writeByte(enemyType[i]);
			// enemySpawnDelay is an int but goes out as one byte, so only its low 8 bits are kept,
			// and readByte gives back values from -128 to 127.
			stateStream.writeByte(enemySpawnDelay[i]);
			stateStream.writeByte(enemySpeed[i]);
			stateStream.writeByte(enemyDirection[i]);
			stateStream.writeByte(enemyKind[i]);
			stateStream.writeByte(enemyWaypoint[i]);
			stateStream.writeInt(enemyHealth[i]);
			stateStream.writeInt(enemyStun[i]);
		}

		stateStream.writeInt(spawnTimer);

		// An active projectile takes 44 bytes, its type and ten ints; moverTicks is not stored, so
		// a loaded shot restarts its travel count at whatever the slot held.
		for(int i = 0; i < 30; i++) {
			stateStream.writeInt(moverType[i]);

			if(moverType[i] == -1979) {
				continue;
			}

			stateStream.writeInt(moverStartX[i]);
			stateStream.writeInt(moverStartY[i]);
			stateStream.writeInt(moverTargetX[i]);
			stateStream.writeInt(moverTargetY[i]);
			stateStream.writeInt(moverX[i]);
			stateStream.writeInt(moverY[i]);
			stateStream.writeInt(moverSpeed[i]);
			stateStream.writeInt(moverDamage[i]);
			stateStream.writeInt(moverSource[i]);
			stateStream.writeInt(moverTarget[i]);
		}

		for(int i = 0; i < 200; i++) {
			stateStream.writeInt(unitX[i]);

			if(unitX[i] == -1979) {
				continue;
			}

			stateStream.writeInt(unitY[i]);
			// Kind, level and build timer are written as single bytes; an active tower takes 16
			// bytes.
			stateStream.writeByte(unitKinds[i]);
			stateStream.writeByte(unitLevels[i]);
			stateStream.writeInt(unitTimer[i]);
			stateStream.writeByte(unitBuildTimer[i]);
			stateStream.writeBoolean(unitFiring[i]);
		}

		// The grid size comes from mapColumns and mapRows at save time and is not written to the
		// stream. readState must see the same sizes.
		for(int i = 0; i < mapColumns; i++) {
			for(int j = 0; j < mapRows; j++) {
				stateStream.writeByte(mapData[i][j]);
			}
		}

		// purchaseLimit and pendingEvent come last, so a pending shop limit or wave text is
		// restored with the game.
		stateStream.writeInt(purchaseLimit);
		stateStream.writeInt(pendingEvent);
	}

/**
 * Replaces the saved game: store C is deleted and recreated so it holds exactly one record, the
 * one loadGame reads.
 */
private void saveGame()
	{
		deleteSave();
		try {
			savedGameStore = RecordStore.openRecordStore("C", true);
			ByteArrayOutputStream stateBuffer = new ByteArrayOutputStream();
			DataOutputStream stateStream = new DataOutputStream(stateBuffer);

			writeState(stateStream);
			byte[] rawState = stateBuffer.toByteArray();
			savedGameStore.addRecord(rawState, 0, rawState.length);
			savedGameStore.closeRecordStore();
		}
		catch(Exception exception) {
			// A failed write removes the store, so no half-written record remains to be loaded.
			deleteSave();
		}
		finally {
			if(savedGameStore != null) {
				try {
					savedGameStore.closeRecordStore();
				}
				catch(Exception exception) {
				}
			}

		}
	}

/**
 * Deletes the saved game; a missing store is ignored.
 */
private static void deleteSave()
	{
		try {
			RecordStore.deleteRecordStore("C");
		}
		catch(Exception exception) {
		}
	}

private void readState(DataInputStream stateStream) throws IOException
	{
		// The stage comes first because resetGame rebuilds that stage's map, which sets mapColumns
		// and mapRows before the map bytes are read.
		selectedStage = stateStream.readInt();
		// resetGame runs after selectedStage is read but before the other fields, so whatever it clears
		// is overwritten by the stored values that follow.
		resetGame();
		wave = stateStream.readInt();
		// The third int written by writeState is pausedState, but it is read back into nextState
		// here, so pausedState is not restored by a load.
		nextState = stateStream.readInt();
		cursorX = stateStream.readInt();
		cursorY = stateStream.readInt();
		scrollX = stateStream.readInt();
		scrollY = stateStream.readInt();
		score = stateStream.readInt();
		money = stateStream.readInt();
		health = stateStream.readInt();
		upgradePoints = stateStream.readInt();
		eventIndex = stateStream.readInt();

		for(int i = 0; i < 40; i++) {
			enemyX[i] = stateStream.readInt();

			if(enemyX[i] == -1979) {
				continue;
			}

			enemyY[i] = stateStream.readInt();
			enemyOffsetX[i] = stateStream.readByte();
			enemyOffsetY[i] = stateStream.readByte();
			enemyType[i] = stateStream.readByte();
			enemySpawnDelay[i] = stateStream.readByte();
			enemySpeed[i] = stateStream.readByte();
			enemyDirection[i] = stateStream.readByte();
			enemyKind[i] = stateStream.readByte();
			enemyWaypoint[i] = stateStream.readByte();
			enemyHealth[i] = stateStream.readInt();
			enemyStun[i] = stateStream.readInt();
			// The tenths positions are rebuilt from whole pixels, so any fraction of a pixel is
			// lost on load.
			enemyPosX10[i] = enemyX[i] * 10;
			enemyPosY10[i] = enemyY[i] * 10;
			// Sprite and size come from the type, as at spawn.
			assignEnemySprite(i);
			updateEnemySize(i);
		}

		spawnTimer = stateStream.readInt();

		for(int i = 0; i < 30; i++) {
			moverType[i] = stateStream.readInt();

			if(moverType[i] == -1979) {
				continue;
			}

			moverStartX[i] = stateStream.readInt();
			// Each saved projectile is a block of ints in a fixed order, and these reads
			// mirror writeState. A field added, dropped or reordered on one side breaks every save
			// already on the device.
			moverStartY[i] = stateStream.readInt();
			moverTargetX[i] = stateStream.readInt();
			moverTargetY[i] = stateStream.readInt();
			moverX[i] = stateStream.readInt();
			moverY[i] = stateStream.readInt();
			moverSpeed[i] = stateStream.readInt();
			moverDamage[i] = stateStream.readInt();
			moverSource[i] = stateStream.readInt();
			moverTarget[i] = stateStream.readInt();
		}

		// The draw order is rebuilt from scratch as each tower is read.
		fillEmpty(unitOrder);

		for(int i = 0; i < 200; i++) {
			unitX[i] = stateStream.readInt();

			if(unitX[i] == -1979) {
				continue;
			}

			unitY[i] = stateStream.readInt();
			unitKinds[i] = stateStream.readByte();
			unitLevels[i] = stateStream.readByte();
			unitTimer[i] = stateStream.readInt();
			unitBuildTimer[i] = stateStream.readByte();
			unitFiring[i] = stateStream.readBoolean();
			// Only the position, kind, level, firing countdown, build countdown and firing flag are
			// stored. Range, damage, delay, shot speed, capacity and target kind are rebuilt from
			// kind and level, so changing those tables changes loaded entries too.
			unitRange[i] = getTowerRange(unitKinds[i], unitLevels[i]);
			unitDamage[i] = getTowerDamage(unitKinds[i], unitLevels[i]);
			unitDelay[i] = getTowerDelay(unitKinds[i], unitLevels[i]);
			unitShotSpeed[i] = getShotSpeed(unitKinds[i]);
			unitCapacity[i] = getTowerCapacity(unitKinds[i], unitLevels[i]);
			unitTargetKind[i] = getTowerTargetKind(unitKinds[i]);
			assignTowerSprite(i);
			measureTower(i);

			// The slot is entered in unitOrder before insertTowerSorted is called with its
			// index.
			unitOrder[i] = i;
			insertTowerSorted(i);
		}

		// The grid is read as mapColumns by mapRows bytes, so both must already hold the same values
		// they had at save time. If they don't, the reads are misaligned and throw at end of
		// stream.
		for(int i = 0; i < mapColumns; i++) {
			for(int j = 0; j < mapRows; j++) {
				mapData[i][j] = stateStream.readByte();
			}
		}

		purchaseLimit = stateStream.readInt();
		pendingEvent = stateStream.readInt();
		// balance is not saved; it is always recomputed after everything else has been loaded.
		balance = netBalance();
	}

/**
 * Reads the first record of store C into the game, reporting nothing on failure. pendingLoad is
 * set only after the whole record was read, so the loaded message appears only for a complete
 * load.
 */
private void loadGame()
	{
		try {
			savedGameStore = RecordStore.openRecordStore("C", false);
			RecordEnumeration gameEnumeration = savedGameStore.enumerateRecords(null, null, false);
			int gameRecordId = gameEnumeration.nextRecordId();
			byte[] rawData = savedGameStore.getRecord(gameRecordId);
			DataInputStream stateStream = new DataInputStream(new ByteArrayInputStream(rawData));
			readState(stateStream);
			pendingLoad = true;

			savedGameStore.closeRecordStore();
		}
		catch(Exception exception) {
		}
		finally {
			if(savedGameStore != null) {
				try {
					savedGameStore.closeRecordStore();
				}
				catch(Exception exception) {
				}
			}
		}
	}

/**
 * True only if store C opens and holds at least one record; a missing store counts as no save.
 */
private static boolean hasSavedGame()
	{
		boolean saveExists = true;

		try {
			savedGameStore = RecordStore.openRecordStore("C", false);
			RecordEnumeration saveEnumeration = savedGameStore.enumerateRecords(null, null, false);
			// Counted through an enumeration over all records.
			saveExists = saveEnumeration.numRecords() > 0;
			savedGameStore.closeRecordStore();
			savedGameStore = null;
			System.gc();
		}
		catch(Exception exception) {
			saveExists = false;
		}

		if(savedGameStore != null) {
			try {
				savedGameStore.closeRecordStore();
			}
			catch(Exception exception) {
			}
		}

		savedGameStore = null;
		System.gc();
		return saveExists;
	}

private void clearScores()
	{
		highScoreNames.removeAllElements();
		highScoreValues.removeAllElements();
	}

/**
 * Fills the table with five default entries; loadScores replaces them when stored scores exist.
 */
private void resetDefaultScores()
	{
		clearScores();
		addScore("player", 1000);
		addScore("player", 5000);
		addScore("player", 10000);
		addScore("player", 15000);
		addScore("player", 20000);
		sortScores(highScoreValues, highScoreNames);
	}

private void addScore(String playerName, int score)
	{
		highScoreNames.addElement(playerName);
		highScoreValues.addElement(new Integer(score));
	}

/**
 * Swaps the entries at two indices in both vectors, keeping each name paired with its value.
 */
private static void swapScores(Vector scoreValues, Vector scoreNames, int firstIndex, int secondIndex)
	{
		Integer firstScore = (Integer)scoreValues.elementAt(firstIndex);
		Integer secondScore = (Integer)scoreValues.elementAt(secondIndex);
		String firstName = (String)scoreNames.elementAt(firstIndex);
		String secondName = (String)scoreNames.elementAt(secondIndex);
		Integer firstScoreCopy = new Integer(firstScore.intValue());
		String firstNameCopy = new String(firstName);
		scoreValues.setElementAt(secondScore, firstIndex);
		scoreNames.setElementAt(secondName, firstIndex);
		scoreValues.setElementAt(firstScoreCopy, secondIndex);
		scoreNames.setElementAt(firstNameCopy, secondIndex);
		System.gc();
	}

/**
 * Sorts by value, highest first: each position i is compared with every later position and swapped
 * whenever the later value is higher, then entries beyond the fifth are dropped. For 1000, 5000,
 * 10000 the first pass leaves 10000 at index 0.
 */
private void sortScores(Vector scoreValues, Vector scoreNames)
	{
		for(int i = 0; i < scoreValues.size() - 1; i++) {
			for(int j = i + 1; j < scoreValues.size(); j++) {
				Integer baseScore = (Integer)scoreValues.elementAt(i);
				Integer nextScore = (Integer)scoreValues.elementAt(j);

				if(nextScore.intValue() > baseScore.intValue()) {
					swapScores(scoreValues, scoreNames, i, j);
				}
			}
		}

		if(scoreValues.size() > 5) {
			do {
				scoreValues.removeElementAt(5);
				scoreNames.removeElementAt(5);
			}
			while(scoreValues.size() > 5);
		}
	}

/**
 * Replaces the score table with the records of store B, one UTF name and one int per record, when
 * the store exists and is not empty; otherwise the defaults stay.
 */
private void loadScores()
	{
		RecordStore scores = null;
		ByteArrayInputStream scoreBytes = null;
		DataInputStream scoreStream = null;

		try {
			scores = RecordStore.openRecordStore("B", false);

			if(scores.getNumRecords() > 0) {
				clearScores();

				try {
					RecordEnumeration scoreEnumeration = scores.enumerateRecords(null, null, false);

					do {
						int recordId = scoreEnumeration.nextRecordId();
						byte[] rawScore = scores.getRecord(recordId);
						scoreBytes = new ByteArrayInputStream(rawScore);
						scoreStream = new DataInputStream(scoreBytes);
						scoreStream.reset();
						String playerName = scoreStream.readUTF();
						int scoreValue = scoreStream.readInt();
						addScore(playerName, scoreValue);
						scoreBytes = null;
						scoreStream = null;
					}
					while(scoreEnumeration.hasNextElement());

					System.gc();
					// Stored scores are sorted and cut to five like the defaults.
					sortScores(highScoreValues, highScoreNames);
				}
				catch(RecordStoreNotOpenException notOpenException) {
				}
			}
		}
		catch(IOException ioException) {
		}
		catch(RecordStoreException recordStoreException) {
		}
		finally {
			if(scoreStream != null) {
				try {
					scoreStream.close();
				}
				catch(IOException ioException) {
				}
			}

			if(scoreBytes != null) {
				try {
					scoreBytes.close();
				}
				catch(IOException ioException) {
				}
			}

			if(scores != null) {
				try {
					scores.closeRecordStore();
				}
				catch(RecordStoreException recordStoreException) {
				}
			}
		}
	}

private static void runGc()
	{
		System.gc();
	}

/**
 * Loads an image resource, collecting garbage before and after; returns null instead of failing.
 */
private static Image loadImage(String imageName)
	{
		Image loadedImage = null;
		runGc();

		try {
			loadedImage = Image.createImage(imageName);
		}
		catch(Throwable throwable) {
		}

		runGc();
		return loadedImage;
	}

/**
 * Cuts an image into columns by rows of equal frames; a 56 px wide image with 4 columns gives 14
 * px frames. A null image makes it return null.
 */
private static Sprite createSprite(Image sourceImage, int columns, int rows)
	{
		Sprite sprite = null;

		try {
			int cellWidth = sourceImage.getWidth() / columns;
			int cellHeight = sourceImage.getHeight() / rows;
			sprite = new Sprite(sourceImage, cellWidth, cellHeight);
		}
		catch(Exception exception) {
			sprite = null;
		}

		return sprite;
	}

/**
 * Reads a text resource into textBuffer and decodes it as UTF-8. Returns false if reading failed,
 * and textBuffer then holds whatever was read before the failure.
 */
private boolean loadText(String resourcePath)
	{
		InputStreamReader streamReader = null;
		InputStream sourceStream = null;
		boolean loaded = false;
		textBuffer.setLength(0);

		try {
			sourceStream = getClass().getResourceAsStream(resourcePath);
			streamReader = new InputStreamReader(sourceStream);
			int c = streamReader.read();

			while(c != -1) {
				textBuffer.append((char)c);
				c = streamReader.read();
			}

			loaded = true;
			runGc();
		}
		catch(Exception exception) {
		}
		finally {
			if(sourceStream != null) {
				try {
					sourceStream.close();
				}
				catch(Exception exception) {
				}
			}
		}

		// The chars read are turned back into bytes with the platform encoding and decoded by
		// decodeUtf8.
		String converted = decodeUtf8(textBuffer.toString().getBytes());
		textBuffer.setLength(0);
		textBuffer.append(converted);
		runGc();
		return loaded;
	}

private static boolean isNearView(int x, int y, int width, int height)
	{
		// The view is 128 by (160 - barHeight) pixels, offset by the camera. Anything touching
		// its edges counts as in view.
		if(x > scrollX + 128) {
			return false;
		}

		if(x + width < scrollX) {
			return false;
		}

		if(y > scrollY + 160 - barHeight) {
			return false;
		}

		if(y + height < scrollY) {
			return false;
		}

		return true;
	}

/**
 * Edges are inclusive on both sides, so a 20 px wide rectangle accepts 21 x values, rx to rx + 20.
 */
public static final boolean pointInRect(int px, int py, int rx, int ry, int rw, int rh)
	{
		return px >= rx && px <= rx + rw && py >= ry && py <= ry + rh;
	}

/**
 * Keeps the sign of nextInt, so randomInt(4) gives -3 to 3; randomIndex takes the absolute value
 * and gives 0 to limit - 1.
 */
private static int randomInt(int limit)
	{
		return random.nextInt() % limit;
	}

private static int randomIndex(int limit)
	{
		return Math.abs(random.nextInt() % limit);
	}

public final void playerUpdate(Player player, String event, Object data)
	{
		// playerSounding[i] tracks whether players[i] is currently sounding. It is set on start and
		// cleared at end of media.
		if(event == PlayerListener.STARTED) {
			for(int i = 0; i < 2; i++) {
				if(player == players[i]) {
					playerSounding[i] = true;
				}
			}
		}

		if(event == PlayerListener.END_OF_MEDIA) {
			for(int i = 0; i < 2; i++) {
				if(player == players[i]) {
					playerSounding[i] = false;
				}
			}
		}
	}

/**
 * Plays effect soundId on channel soundSlot unless sound is off. A channel keeps its player while
 * the same path is requested and rebuilds it for a new path; any failure is ignored.
 */
private void playSound(int soundSlot, int soundId, int duration)
	{
		if(!soundEnabled) {
			return;
		}

		String soundPath = getSoundPath(soundId);
		InputStream soundStream = null;

		try {
			// While any player is sounding, a new sound only interrupts it if its duration is
			// longer than the one stored in soundDuration.
			for(int i = 0; i < 2; i++) {
				// Every call in this class passes duration 0, so with soundDuration at 0 a new
				// effect is skipped whenever either channel is still sounding.
				if(players[i] != null && playerSounding[i] && duration <= soundDuration) {
					return;
				}
			}

			// getSoundPath returns the same literal for the same id, so comparing references is
			// enough to spot a changed path.
			if(soundNames[soundSlot] != soundPath && players[soundSlot] != null) {
				stopPlayer(players[soundSlot]);
				closePlayer(players[soundSlot]);
				players[soundSlot] = null;
			}

			if(players[soundSlot] == null) {
				soundStream = getClass().getResourceAsStream(soundPath);
				soundNames[soundSlot] = soundPath;
				players[soundSlot] = Manager.createPlayer(soundStream, "audio/x-wav");
				players[soundSlot].addPlayerListener(this);
				players[soundSlot].realize();
				players[soundSlot].prefetch();
			}
			else {
				// A cached player is stopped before it is started again.
				stopPlayer(players[soundSlot]);
			}

			VolumeControl volumeControl = (VolumeControl)players[soundSlot].getControl("VolumeControl");
			// The sound volume is taken from soundVolume, a 0-100 volume
			// level.
			volumeControl.setLevel(soundVolume);
			players[soundSlot].start();
			soundDuration = duration;
		}
		catch(Exception exception) {
		}
	}

/**
 * Starts a MIDI resource after stopping any current music; loopCount -1 repeats it without end.
 * Does nothing while music is off.
 */
private void playMusic(String musicPath, int loopCount)
	{
		if(!musicEnabled) {
			return;
		}

		stopMusic();

		try {
			musicPlayer = Manager.createPlayer(getClass().getResourceAsStream(musicPath), "audio/midi");
			musicPlayer.realize();
			musicPlayer.prefetch();
			setMusicVolume(musicVolume);
			musicPlayer.setLoopCount(loopCount);
			musicPlayer.start();
		}
		catch(Exception exception) {
		}
	}

private void setMusicVolume(int volume)
	{
		if(musicPlayer == null) {
			return;
		}

		VolumeControl volumeControl = (VolumeControl)musicPlayer.getControl("VolumeControl");
		volumeControl.setLevel(volume);
	}

/**
 * True while the music player is in the started state.
 */
private boolean isMusicPlaying()
	{
		if(musicPlayer == null) {
			return false;
		}

		int state = musicPlayer.getState();

		if((state & Player.STARTED) == Player.STARTED) {
			return true;
		}

		return false;
	}

private static void vibrate(int duration)
	{
		if(!vibrationEnabled) {
			return;
		}

		try {
			Display.getDisplay(GameMidlet.midlet).vibrate(duration);
		}
		catch(Exception exception) {
		}
	}

/**
 * Stops and releases the music player; afterwards isMusicPlaying is false, so playMenuMusic will
 * create a new one.
 */
public final void stopMusic()
	{
		try {
			if(musicPlayer != null) {
				musicPlayer.stop();
				musicPlayer.deallocate();
				musicPlayer.close();
				musicPlayer = null;
				runGc();
			}
		}
		catch(Exception exception) {
		}
	}

/**
 * Stops a started player and returns only once it has left the started state.
 */
private static void stopPlayer(Player player)
	{
		if(player != null)
		{
			if(player.getState() == Player.STARTED)
			{
				try
				{
					player.stop();
				}
				catch(Exception e) {}
			}

			while(player.getState() == Player.STARTED) {}
		}
	}	
	
private static void closePlayer(Player player)
	{
		player.close();
	}

/**
 * Builds the high-score dialog: a row is the font height plus padding, as many rows as fit in 120
 * px up to six, and the box is centred vertically. With fontHeight 13 a row is 15 px, six rows
 * give 90 px and the box starts at y 35.
 */
private void createHighScoreDialog()
	{
		innerWidth = 128 - 2 * margin;
		
		int charHeight = font.getHeight();
		int lineHeight = charHeight + (getRowPadding() << 1);
		int rowCount = 120 / lineHeight;
		int totalHeight = 6 > rowCount ? rowCount : 6;
		totalHeight *= lineHeight;
		dialog = new DialogScreen("StarDefence", this, font, -6, -7, 1, margin, (160 - totalHeight) / 2, innerWidth, totalHeight, getWidth(), getHeight());
		dialog.setContentX(margin + 7);
		dialog.setContentY((160 - totalHeight) / 2 + fontHeight + 3 + 1);
		dialog.setListX(margin + 7);
		dialog.setListY(dialog.contentY + (getPadding() << 1) + font.getHeight() + 2);
		dialog.textColor = 0xFFFFFF;
		dialog.highlightColor = 0xFFFFFF;
		dialog.footerX = margin + 10;
		dialog.footerY = 160 - totalHeight + 3 * font.getHeight() + fontHeight + 3;
		dialog.footerWidth = innerWidth - 20;
		dialog.footerColor = 16419586;
	}

    // Returns 0 on success, 1 when money is short, 2 when the balance limit is exceeded.
    private byte upgradeUnit(int unit) {
        // Capacity values are cumulative per level, so the difference is what the upgrade adds:
        // kind 2 from level 0 to 1 needs 16 - 8 = 8.
        int nextValue = GameScreen.getTowerCapacity(GameScreen.unitKinds[unit], GameScreen.unitLevels[unit] + 1);
        int currentValue = GameScreen.getTowerCapacity(GameScreen.unitKinds[unit], GameScreen.unitLevels[unit]);
        // Only units whose kind is not 0 are limited here: the value they add must fit within
        // balance, the net balance. If it does not fit, the code returns 2 before any money is
        // checked.
        if (GameScreen.balance < nextValue - currentValue && GameScreen.unitKinds[unit] != 0) {
            return 2;
        }
        // The price is the difference of cumulative prices: kind 1 from level 0 to 1 costs 80 - 40
        // = 40.
        int price = GameScreen.getTowerPrice(GameScreen.unitKinds[unit], GameScreen.unitLevels[unit] + 1) - GameScreen.getTowerPrice(GameScreen.unitKinds[unit], GameScreen.unitLevels[unit]);
        if (GameScreen.money < price) {
            return 1;
        }
        // Callers offer an upgrade only while the level is below 2, so the new level stays within
        // 0..2.
        GameScreen.unitLevels[unit]++;
        GameScreen.unitRange[unit] = GameScreen.getTowerRange(GameScreen.unitKinds[unit], GameScreen.unitLevels[unit]);
        GameScreen.unitDamage[unit] = GameScreen.getTowerDamage(GameScreen.unitKinds[unit], GameScreen.unitLevels[unit]);
        GameScreen.unitDelay[unit] = GameScreen.getTowerDelay(GameScreen.unitKinds[unit], GameScreen.unitLevels[unit]);
        GameScreen.unitShotSpeed[unit] = GameScreen.getShotSpeed(GameScreen.unitKinds[unit]);
        // The stored value becomes the new cumulative build cost, so netBalance and sumUnitCapacity
        // count this upgrade.
        GameScreen.unitCapacity[unit] = nextValue;
        GameScreen.addMoney(-price);
        GameScreen.selectUnit(unit);
        // balance is recomputed only after unitCapacity has changed, so it includes this unit's new
        // value.
        GameScreen.balance = GameScreen.netBalance();
        // Four glow effects stacked 11 px apart upwards, each starting later and lasting less the
        // higher it is.
        addEffect(0, GameScreen.unitX[unit] + GameScreen.unitWidth[unit] / 2 - 20, GameScreen.unitY[unit] + GameScreen.unitHeight[unit] - 11, 0, 8);
        addEffect(0, GameScreen.unitX[unit] + GameScreen.unitWidth[unit] / 2 - 20, GameScreen.unitY[unit] + GameScreen.unitHeight[unit] - 22, 1, 6);
        addEffect(0, GameScreen.unitX[unit] + GameScreen.unitWidth[unit] / 2 - 20, GameScreen.unitY[unit] + GameScreen.unitHeight[unit] - 33, 2, 4);
        addEffect(0, GameScreen.unitX[unit] + GameScreen.unitWidth[unit] / 2 - 20, GameScreen.unitY[unit] + GameScreen.unitHeight[unit] - 44, 3, 2);
        playSound(0, 4, 0);
        return 0;
    }
    
    /**
     * Sells the tower: refunds three quarters of its cumulative price, frees its four map cells
     * and its slots, and clears the selection. Returns 2 when the balance check fails, otherwise
     * 0.
     */
    private static byte sellUnit(int unit) {
        // Removing a kind-0 unit lowers netBalance by its value, so the removal is refused when
        // balance is smaller than that value.
        if (unitKinds[unit] == 0 && balance < GameScreen.getTowerCapacity(GameScreen.unitKinds[unit], GameScreen.unitLevels[unit])) {
            return 2;
        }
        // Division comes first: a kind-1 tower at level 1, price 80, refunds 80 / 4 * 3 = 60.
        GameScreen.addMoney(GameScreen.getTowerPrice(GameScreen.unitKinds[unit], GameScreen.unitLevels[unit]) / 4 * 3);
        // The cells are found back from the tower's centre: buildTower put the centre at the
        // block's x + 14 and y + 14, so (centre - 14) / 14 and centre / 14 are the two columns and
        // rows it covered.
        GameScreen.setMapCell((GameScreen.unitX[unit] + GameScreen.unitWidth[unit] / 2 - 14) / 14, (GameScreen.unitY[unit] + 2 + GameScreen.unitHeight[unit] / 2 - 14) / 14, (byte)0);
        GameScreen.setMapCell((GameScreen.unitX[unit] + GameScreen.unitWidth[unit] / 2) / 14, (GameScreen.unitY[unit] + 2 + GameScreen.unitHeight[unit] / 2 - 14) / 14, (byte)0);
        GameScreen.setMapCell((GameScreen.unitX[unit] + GameScreen.unitWidth[unit] / 2 - 14) / 14, (GameScreen.unitY[unit] + 2 + GameScreen.unitHeight[unit] / 2) / 14, (byte)0);
        GameScreen.setMapCell((GameScreen.unitX[unit] + GameScreen.unitWidth[unit] / 2) / 14, (GameScreen.unitY[unit] + 2 + GameScreen.unitHeight[unit] / 2) / 14, (byte)0);
        GameScreen.unitX[unit] = -1979;
        GameScreen.removeFromOrder(unit);
        GameScreen.selectUnit(-1979);
        // balance is recomputed after the slot is freed, so the removed unit no longer counts.
        GameScreen.balance = GameScreen.netBalance();
        return 0;
    }
    
    /**
     * Shows the selected tower's range as a spinning ring of 300 to 329 degrees around its centre,
     * with no lifetime, tagged with the tower index so selectUnit can remove it. Kind 0, with
     * range 0, gets no ring.
     */
    private static void showRangeArc(int unit) {
        int range = GameScreen.unitRange[unit];
        if (range >= 14) {
            int arc = addArc(GameScreen.unitX[unit] + GameScreen.unitWidth[unit] / 2, GameScreen.unitY[unit] + GameScreen.unitHeight[unit] / 2, range, range, randomIndex(360), 300 + randomIndex(30), 65280, -1979, true);
            // The ring turns 10 degrees every 2 ticks, one way when the range is a multiple of 14,
            // such as 42, and the other way otherwise.
            GameScreen.setArcSpin(arc, 2, 10 * (range % 14 == 0 ? -1 : 1));
            setArcGroup(unit, arc);
        }
    }
    
    /**
     * selectedUnit holds the selected unit index, or -1979 when nothing is selected.
     */
    private static void selectUnit(int unit) {
        GameScreen.removeArcGroup(selectedUnit);
        if (unit != -1979) {
            showRangeArc(unit);
        }
        selectedUnit = unit;
    }
    
    private static int sumUnitCapacity(boolean own) {
        int total = 0;
        for (int i = 0; i < 200; ++i) {
            if (GameScreen.unitX[i] != -1979) {
                if (GameScreen.unitKinds[i] == 0 && own) {
                    total += GameScreen.unitCapacity[i];
                }
                else if (GameScreen.unitKinds[i] != 0 && !own) {
                    total += GameScreen.unitCapacity[i];
                }
            }
        }
        return total;
    }
    
    /**
     * Kind-0 units add their value and all other kinds subtract theirs. The result is the balance
     * checked in upgradeUnit and sellUnit.
     */
    private static int netBalance() {
        int total = 0;
        for (int i = 0; i < 200; ++i) {
            if (GameScreen.unitX[i] != -1979) {
                if (GameScreen.unitKinds[i] == 0) {
                    total += GameScreen.unitCapacity[i];
                }
                else {
                    total -= GameScreen.unitCapacity[i];
                }
            }
        }
        return total;
    }
    
    private static int findUnitAt(int x, int y) {
        for (int i = 0; i < 200; ++i) {
            if (GameScreen.unitX[i] == x + 14 - GameScreen.unitWidth[i] / 2 && GameScreen.unitY[i] == y + 14 - GameScreen.unitHeight[i] / 2 - 2) {
                return i;
            }
        }
        return -1979;
    }
    
    private static void measureGap(int unit, int target) {
        int dx = GameScreen.unitX[unit] - GameScreen.enemyX[target];
        int dy = GameScreen.unitY[unit] - GameScreen.enemyY[target];
        Math.abs(dx);
        Math.abs(dy);
    }
    
    private static void launchMover(int unit, int target) {
        int px = GameScreen.unitX[unit];
        int py = GameScreen.unitY[unit];
        int tx = GameScreen.enemyX[target] + GameScreen.enemyWidth[target] / 2;
        int ty = GameScreen.enemyY[target] + GameScreen.enemyHeight[target] / 2;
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
            tx = GameScreen.unitX[unit] + GameScreen.unitWidth[unit] /  2 + GameScreen.unitRange[unit];
            ty = GameScreen.unitY[unit] + GameScreen.unitHeight[unit] /  2 + GameScreen.unitRange[unit] -  7;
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
        spawnProjectile(px, py, tx, ty, GameScreen.unitKinds[unit], GameScreen.unitDamage[unit], GameScreen.unitShotSpeed[unit], unit, target);
    }
    
    /**
     * Each active unit either counts down its unitBuildTimer delay or, once that reaches 0, runs its
     * firing timer.
     */
    private static void updateUnits() {
        for (int i = 0; i < 200; ++i) {
            if (GameScreen.unitX[i] != -1979) {
                // While unitBuildTimer is above 0, the unit neither fires nor is drawn by drawUnits.
                if (GameScreen.unitBuildTimer[i] > 0) {
                    --GameScreen.unitBuildTimer[i];
                }
                else {
                    --GameScreen.unitTimer[i];
                    if (GameScreen.unitTimer[i] <= 0 || GameScreen.unitTimer[i] == GameScreen.unitDelay[i] / 2) {
                        int hit = findEnemyAt(GameScreen.unitX[i] + GameScreen.unitWidth[i] / 2 - GameScreen.unitRange[i], GameScreen.unitY[i] + GameScreen.unitHeight[i] / 2 - GameScreen.unitRange[i], GameScreen.unitX[i] + GameScreen.unitWidth[i] / 2 + GameScreen.unitRange[i], GameScreen.unitY[i] + GameScreen.unitHeight[i] / 2 + GameScreen.unitRange[i], GameScreen.unitTargetKind[i], 0);
                        if (hit != -1) {
                            measureGap(i, hit);
                            if (!GameScreen.unitFiring[i] && (GameScreen.unitKinds[i] == 4 || GameScreen.unitKinds[i] == 5) && GameScreen.unitTimer[i] <= GameScreen.unitDelay[i] / 3) {
                                GameScreen.unitFiring[i] = true;
                                if (GameScreen.unitTimer[i] != GameScreen.unitDelay[i] / 3) {
                                    GameScreen.unitTimer[i] = GameScreen.unitDelay[i] / 3;
                                }
                            }
                            if (GameScreen.unitTimer[i] <= 0 && (GameScreen.unitFiring[i] || (GameScreen.unitKinds[i] != 4 && GameScreen.unitKinds[i] != 5))) {
                                launchMover(i, hit);
                                GameScreen.unitTimer[i] = GameScreen.unitDelay[i];
                                GameScreen.unitFiring[i] = false;
                            }
                        }
                        else {
                            if (GameScreen.unitFiring[i]) {
                                GameScreen.unitFiring[i] = false;
                            }
                        }
                    }
                }
            }
        }
    }
    
    private static void drawUnits(final Graphics graphics) {
        for (int i = 0; i < 200; ++i) {
            if (GameScreen.unitOrder[i] != -1979 && GameScreen.unitBuildTimer[GameScreen.unitOrder[i]] == 0 && isNearView(GameScreen.unitX[GameScreen.unitOrder[i]], GameScreen.unitY[GameScreen.unitOrder[i]], GameScreen.unitWidth[GameScreen.unitOrder[i]], GameScreen.unitHeight[GameScreen.unitOrder[i]])) {
                unitSprites[GameScreen.unitOrder[i]].setFrame(GameScreen.unitLevels[GameScreen.unitOrder[i]] + GameScreen.unitFrameBase[GameScreen.unitOrder[i]] * 3);
                unitSprites[GameScreen.unitOrder[i]].setPosition(GameScreen.unitX[GameScreen.unitOrder[i]] - GameScreen.scrollX, GameScreen.unitY[GameScreen.unitOrder[i]] - GameScreen.scrollY + GameScreen.barHeight);
                unitSprites[GameScreen.unitOrder[i]].paint(graphics);
            }
        }
    }

    private void refreshSelectionInfo() {
        int kind = GameScreen.selectedUnit == -1979 ? GameScreen.panelCursor : GameScreen.unitKinds[GameScreen.selectedUnit];
        int lvl = GameScreen.selectedUnit == -1979 ? 0 : GameScreen.unitLevels[GameScreen.selectedUnit];
        GameScreen.shownLevel = lvl;
        GameScreen.iconSprite = GameScreen.getTowerSpriteIndex(kind);
        GameScreen.iconWidth = GameScreen.sprites[GameScreen.iconSprite].getWidth();
        GameScreen.iconHeight = GameScreen.sprites[GameScreen.iconSprite].getHeight();
        GameScreen.towerName = getTowerName(kind);
        GameScreen.shownTargetKind = GameScreen.getTowerTargetKind(kind);
        GameScreen.shownDamage = GameScreen.getTowerDamage(kind, lvl);
        GameScreen.shownRange = GameScreen.getTowerRange(kind, lvl);
        GameScreen.shownSpeed = kind == 0 ? 0 : 200 - GameScreen.getTowerDelay(kind, lvl);
        GameScreen.shownCapacity = GameScreen.getTowerCapacity(kind, lvl);
        GameScreen.shownPrice = GameScreen.getTowerPrice(kind, lvl);
        // stats of the next level, shown only while one exists
        if (lvl + 1 < 3) {
            GameScreen.nextDamage = GameScreen.getTowerDamage(kind, lvl + 1);
            GameScreen.nextRange = GameScreen.getTowerRange(kind, lvl + 1);
            GameScreen.nextSpeed = 200 - GameScreen.getTowerDelay(kind, lvl + 1);
            GameScreen.nextCapacity = GameScreen.getTowerCapacity(kind, lvl + 1);
            GameScreen.nextPrice = GameScreen.getTowerPrice(kind, lvl + 1);
        }
    }

    private static void resetPanelLayout() {
        GameScreen.towerPanelX = 20;
        GameScreen.towerPanelX = 0;
        GameScreen.panelOpenOffset = 0;
        GameScreen.textBuffer.setLength(0);
        GameScreen.textBuffer.append("0000");
        GameScreen.valueBoxWidth = GameScreen.textBuffer.length() * (GameScreen.digitWidth + 1);
    }

    /**
     * The mode is kept in panelMode. Mode 0 is build, 1 upgrade, 2 purchase, 3 unit menu, 4
     * removal and 5 bars.
     */
    private void openPanel(int mode) {
        panelResult = 0;
        failureTimer = 0;
        GameScreen.panelMode = mode;
        GameScreen.panelCursor = 0;
        refreshSelectionInfo();
        GameScreen.maxTowerType = GameScreen.getMaxTowerType();
        switch (GameScreen.panelMode) {
            case 0:
            case 3:
                GameScreen.towerPanelWidth = 128 - GameScreen.images[33].getWidth() - (GameScreen.valueBoxWidth + 5);
                GameScreen.towerPanelWidth += 20;
                GameScreen.towerPanelHeight = 18 + GameScreen.fontHeight + 4 + 4 + 1 + 52 + 3 + GameScreen.fontHeight + 2;
                break;
            case 2:
                GameScreen.towerPanelWidth = 35 + 2 * (GameScreen.valueBoxWidth + 4) + 20 + 2 + 18;
                GameScreen.towerPanelHeight = 45;
                // Once upgradePoints reaches 75 or health reaches 100, one row is hidden and the panel
                // loses 13 px. The cursor is then forced onto the row that is still usable.
                GameScreen.pointsRowHidden = GameScreen.upgradePoints >= 75;
                GameScreen.healthRowHidden = GameScreen.health >= 100;
                if (!GameScreen.pointsRowHidden && !GameScreen.healthRowHidden) {
                    break;
                }
                GameScreen.towerPanelHeight -= 13;
                GameScreen.panelCursor = GameScreen.pointsRowHidden ? 1 : 0;
                break;
            case 5:
                {
                    int width = 0;
                    for (int i = 0; i < 16; i++) {
                        if (GameScreen.barPattern[i] == 1) {
                            width += 7;
                        } else {
                            width += 4;
                        }
                    }
                    GameScreen.towerPanelWidth = 18 + width;
                    GameScreen.towerPanelHeight = 82;
                    break;
                }
            default:
                break;
        }
        // The panel starts at y = 160, below the visible area, and animateBuildPanel slides it up.
        GameScreen.towerPanelY = 160;
        GameScreen.screenState = 22;
        GameScreen.sideDialogX = -1979;
        if (GameScreen.panelImage != null) {
            GameScreen.panelImage = null;
            System.gc();
        }
        GameScreen.panelImage = Image.createImage(GameScreen.towerPanelWidth + 1, GameScreen.towerPanelHeight + 1);
        renderPanel();
        GameScreen.panelClosing = false;
        GameScreen.sideDialogClosing = false;
        playSound(1, 0, 0);
    }

    private void closePanel(boolean withSound) {
        // Closing only sets flags. animateBuildPanel then slides the panel down and returns to state 5.
        GameScreen.panelClosing = true;
        GameScreen.sideDialogClosing = true;
        GameScreen.screenState = 22;
        if (withSound) {
            playSound(1, 1, 0);
        }
    }

    private void openUpgradeDialog() {
        GameScreen.panelMode = 1;
        renderPanel();
        GameScreen.sideDialogOffsetY = 9 + GameScreen.fontHeight + 1;
        GameScreen.sideDialogRestX = GameScreen.towerPanelX + GameScreen.towerPanelWidth + 1;
        GameScreen.sideDialogWidth = GameScreen.valueBoxWidth + 2;
        GameScreen.sideDialogHeight = 60;
        GameScreen.sideDialogX = GameScreen.sideDialogRestX - GameScreen.sideDialogWidth;
        GameScreen.screenState = 22;
        if (GameScreen.sideDialogImage != null) {
            GameScreen.sideDialogImage = null;
            System.gc();
        }
        GameScreen.sideDialogImage = Image.createImage(GameScreen.sideDialogWidth + 1, GameScreen.sideDialogHeight + 1);
        Graphics graphics = GameScreen.sideDialogImage.getGraphics();
        graphics.setFont(GameScreen.font);
        GameScreen.drawSidePanel(graphics);
        drawStatColumn(graphics);
        GameScreen.sideDialogClosing = false;
    }

    private static void closeUpgradeDialog() {
        GameScreen.screenState = 22;
        GameScreen.sideDialogClosing = true;
    }

    private void animateBuildPanel() {
        if (GameScreen.screenState == 21) {
            // State 21 keeps a failure message up. failureTimer counts down 40 per call from 920, so
            // it lasts about 24 calls before the panel is redrawn without it.
            failureTimer -= 40;
            if (failureTimer < 0) {
                failureTimer = 0;
                panelResult = 0;
                renderPanel();
                GameScreen.screenState = 20;
                repaint();
                Display.getDisplay(GameMidlet.midlet).callSerially(this);
            }
        }
        if (GameScreen.screenState != 22) {
            return;
        }
        // panel slides vertically
        if (GameScreen.sideDialogX == -1979) {
            if (GameScreen.panelClosing) {
                if (GameScreen.towerPanelY == 160 - GameScreen.towerPanelHeight - GameScreen.panelOpenOffset) {
                    GameScreen.topBarDirty = true;
                }
                GameScreen.bottomBarDirty = true;
                GameScreen.towerPanelY += 30;
                if (GameScreen.towerPanelY >= 160) {
                    GameScreen.towerPanelY = 160;
                    GameScreen.screenState = 5;
                }
                repaint();
                serviceRepaints();
            } else {
                GameScreen.towerPanelY -= 30;
                // The open position is 160 minus the panel height minus panelOpenOffset. The panel stops
                // there and becomes interactive in state 20.
                if (GameScreen.towerPanelY <= 160 - GameScreen.towerPanelHeight - GameScreen.panelOpenOffset) {
                    GameScreen.towerPanelY = 160 - GameScreen.towerPanelHeight - GameScreen.panelOpenOffset;
                    GameScreen.screenState = 20;
                }
                GameScreen.bottomBarDirty = true;
                repaint();
                serviceRepaints();
            }
        }
        // upgrade dialog slides horizontally
        if (GameScreen.sideDialogX != -1979) {
            if (GameScreen.sideDialogClosing) {
                GameScreen.sideDialogX -= 5;
                if (GameScreen.sideDialogX > GameScreen.sideDialogRestX - GameScreen.sideDialogWidth) {
                    return;
                }
                GameScreen.sideDialogX = -1979;
                GameScreen.panelMode = 3;
                if (GameScreen.towerPanelY == 160 - GameScreen.towerPanelHeight - GameScreen.panelOpenOffset) {
                    GameScreen.topBarDirty = true;
                }
                renderPanel();
            } else {
                // While opening, the dialog moves 5 px per call until its x reaches sideDialogRestX.
                GameScreen.sideDialogX += 5;
                if (GameScreen.sideDialogX >= GameScreen.sideDialogRestX) {
                    GameScreen.sideDialogX = GameScreen.sideDialogRestX;
                    GameScreen.screenState = 20;
                }
            }
            repaint();
            serviceRepaints();
        }
    }

    private void handlePanelKey(int key) {
        if (panelResult != 0) {
            panelResult = 0;
            failureTimer = 0;
            renderPanel();
            resetAndRepaint();
        }
        if (GameScreen.screenState != 20) {
            return;
        }
        GameScreen.updateKeyFlags(key);
        if (GameScreen.leftPressed) {
            switch (GameScreen.panelMode) {
                case 0:
                    if (GameScreen.panelCursor - 1 >= 0) {
                        GameScreen.panelCursor--;
                    }
                    refreshSelectionInfo();
                    break;
                case 1:
                    GameScreen.closeUpgradeDialog();
                    break;
                case 2:
                    if (GameScreen.panelCursor == 1 && GameScreen.healthToBuy > 0) {
                        GameScreen.healthToBuy--;
                        break;
                    }
                    if (GameScreen.panelCursor == 0 && GameScreen.pointsToBuy > 0) {
                        GameScreen.pointsToBuy--;
                    }
                    break;
                case 3:
                    GameScreen.panelMode = 4;
                    break;
                default:
                    break;
            }
            renderPanel();
            GameScreen.topBarDirty = true;
            resetAndRepaint();
        }
        if (GameScreen.rightPressed) {
            switch (GameScreen.panelMode) {
                case 0:
                    if (GameScreen.panelCursor + 1 <= GameScreen.maxTowerType) {
                        GameScreen.panelCursor++;
                    }
                    refreshSelectionInfo();
                    break;
                case 2:
                    {
                        // spent is the cost of the amounts already chosen. Each increase must
                        // still be affordable, keep the total within purchaseLimit, and stay below the
                        // caps of 100 and 75 that openPanel uses to hide rows.
                        int spent = GameScreen.healthPrice * GameScreen.healthToBuy + GameScreen.pointPrice * GameScreen.pointsToBuy;
                        int count = GameScreen.healthToBuy + GameScreen.pointsToBuy;
                        if (GameScreen.panelCursor == 1 && GameScreen.money - spent >= GameScreen.healthPrice && count < GameScreen.purchaseLimit && GameScreen.health + GameScreen.healthToBuy < 100) {
                            GameScreen.healthToBuy++;
                            break;
                        }
                        if (GameScreen.panelCursor == 0 && GameScreen.money - spent >= GameScreen.pointPrice && count < GameScreen.purchaseLimit && GameScreen.upgradePoints + GameScreen.pointsToBuy < 75) {
                            GameScreen.pointsToBuy++;
                        }
                        break;
                    }
                case 3:
                    if (GameScreen.unitLevels[GameScreen.selectedUnit] + 1 < 3) {
                        openUpgradeDialog();
                    }
                    break;
                case 4:
                    GameScreen.panelMode = 3;
                    break;
                default:
                    break;
            }
            renderPanel();
            GameScreen.topBarDirty = true;
            resetAndRepaint();
        }
        if (GameScreen.upPressed) {
            switch (GameScreen.panelMode) {
                case 2:
                    if (!GameScreen.pointsRowHidden && !GameScreen.healthRowHidden) {
                        GameScreen.panelCursor--;
                        if (GameScreen.panelCursor < 0) {
                            GameScreen.panelCursor = 1;
                        }
                    }
                    break;
                default:
                    break;
            }
            renderPanel();
            resetAndRepaint();
        }
        if (GameScreen.downPressed) {
            switch (GameScreen.panelMode) {
                case 2:
                    if (!GameScreen.pointsRowHidden && !GameScreen.healthRowHidden) {
                        GameScreen.panelCursor++;
                        if (GameScreen.panelCursor > 1) {
                            GameScreen.panelCursor = 0;
                        }
                    }
                    break;
                default:
                    break;
            }
            renderPanel();
            resetAndRepaint();
        }
        if (GameScreen.firePressed) {
            switch (GameScreen.panelMode) {
                case 0:
                    panelResult = buildTower(GameScreen.cursorX, GameScreen.cursorY, GameScreen.panelCursor);
                    break;
                case 1:
                    panelResult = upgradeUnit(GameScreen.selectedUnit);
                    break;
                case 2:
                    GameScreen.confirmPurchase();
                    break;
                case 4:
                    panelResult = GameScreen.sellUnit(GameScreen.selectedUnit);
                    break;
                default:
                    break;
            }
            if (panelResult == 0) {
                closePanel(GameScreen.panelMode == 4 || GameScreen.panelMode == 2);
            } else {
                // show the reason the action failed
                GameScreen.textBuffer.setLength(0);
                if (panelResult == 1) {
                    GameScreen.textBuffer.append(readResourceString("10").toLowerCase());
                } else {
                    GameScreen.textBuffer.append(readResourceString("9").toLowerCase());
                }
                textLayout.reset();
                if (!GameMidlet.charWrapping) {
                    textLines = textLayout.wrapByWords(GameScreen.textBuffer.toString(), GameScreen.towerPanelWidth - 36);
                } else {
                    textLines = textLayout.wrapByChars(GameScreen.textBuffer.toString(), GameScreen.towerPanelWidth - 36);
                }
                renderPanel();
                // This starts the countdown of state 21 in animateBuildPanel.
                failureTimer = 920;
                GameScreen.screenState = 21;
            }
            resetAndRepaint();
        }
        if (GameScreen.leftSoftPressed || GameScreen.zeroPressed && GameScreen.panelMode == 5) {
            closePanel(true);
            resetAndRepaint();
        }
    }

    private boolean handlePanelPointer(int x, int y) {
        if (GameScreen.screenState != 20) {
            return false;
        }
        switch (GameScreen.panelMode) {
            case 0:
            case 3:
                if (pointInRect(x, y, GameScreen.towerPanelX + GameScreen.titleLeftArrowX, GameScreen.towerPanelY + GameScreen.titleArrowY, 13, 9)) {
                    keyPressed(KEY_NUM4);
                }
                if (pointInRect(x, y, GameScreen.towerPanelX + GameScreen.titleRightArrowX, GameScreen.towerPanelY + GameScreen.titleArrowY, 13, 9)) {
                    keyPressed(KEY_NUM6);
                }
                if (pointInRect(x, y, GameScreen.towerPanelX + GameScreen.pictureX, GameScreen.towerPanelY + GameScreen.pictureY, GameScreen.sprites[GameScreen.iconSprite].getWidth(), GameScreen.sprites[GameScreen.iconSprite].getHeight())) {
                    keyPressed(KEY_NUM5);
                }
                if (pointInRect(x, y, 0, 142, 20, 18)) {
                    keyPressed(-6);
                }
                return true;
            case 1:
                if (pointInRect(x, y, GameScreen.towerPanelX + GameScreen.titleLeftArrowX, GameScreen.towerPanelY + GameScreen.titleArrowY, 13, 9)) {
                    keyPressed(KEY_NUM4);
                }
                if (pointInRect(x, y, GameScreen.towerPanelX + GameScreen.pictureX, GameScreen.towerPanelY + GameScreen.pictureY, GameScreen.sprites[GameScreen.iconSprite].getWidth(), GameScreen.sprites[GameScreen.iconSprite].getHeight())) {
                    keyPressed(KEY_NUM5);
                }
                if (pointInRect(x, y, 0, 142, 20, 18)) {
                    keyPressed(-6);
                }
                return true;
            case 2:
                if (pointInRect(x, y, 0, 142, 20, 18)) {
                    keyPressed(KEY_NUM5);
                }
                if (pointInRect(x, y, GameScreen.towerPanelX + GameScreen.minusButtonX, GameScreen.towerPanelY + GameScreen.pointsButtonY, 10, 10)) {
                    GameScreen.panelCursor = 0;
                    keyPressed(KEY_NUM4);
                }
                if (pointInRect(x, y, GameScreen.towerPanelX + GameScreen.plusButtonX, GameScreen.towerPanelY + GameScreen.pointsButtonY, 10, 10)) {
                    GameScreen.panelCursor = 0;
                    keyPressed(KEY_NUM6);
                }
                if (pointInRect(x, y, GameScreen.towerPanelX + GameScreen.minusButtonX, GameScreen.towerPanelY + GameScreen.healthButtonY, 10, 10)) {
                    GameScreen.panelCursor = 1;
                    keyPressed(KEY_NUM4);
                }
                if (pointInRect(x, y, GameScreen.towerPanelX + GameScreen.plusButtonX, GameScreen.towerPanelY + GameScreen.healthButtonY, 10, 10)) {
                    GameScreen.panelCursor = 1;
                    keyPressed(KEY_NUM6);
                }
                break;
            case 4:
                if (pointInRect(x, y, GameScreen.towerPanelX + GameScreen.titleRightArrowX, GameScreen.towerPanelY + GameScreen.titleArrowY, 13, 9)) {
                    keyPressed(KEY_NUM6);
                }
                if (pointInRect(x, y, GameScreen.towerPanelX + GameScreen.pictureX, GameScreen.towerPanelY + GameScreen.pictureY, GameScreen.sprites[GameScreen.iconSprite].getWidth(), GameScreen.sprites[GameScreen.iconSprite].getHeight())) {
                    keyPressed(KEY_NUM5);
                }
                if (pointInRect(x, y, 0, 142, 20, 18)) {
                    keyPressed(-6);
                }
                return true;
            case 5:
                break;
            default:
                if (GameScreen.screenState == 23) {
                    GameScreen.sprites[47].getWidth();
                    GameScreen.sprites[47].getHeight();
                    if (pointInRect(x, y, 0, GameScreen.panelY, 128, GameScreen.panelHeight / 4) && pageIndex > 0) {
                        keyPressed(KEY_NUM2);
                    }
                    if (pointInRect(x, y, 0, GameScreen.panelY + GameScreen.panelHeight / 4 * 3, 128, GameScreen.panelHeight / 4) && pageIndex < pageCount - 1) {
                        keyPressed(KEY_NUM8);
                    }
                    if (pointInRect(x, y, 0, 0, 128, GameScreen.panelY)) {
                        keyPressed(KEY_NUM5);
                    }
                    return true;
                }
                return false;
        }
        if (pointInRect(x, y, 0, 142, 20, 18)) {
            keyPressed(KEY_NUM5);
        }
        return true;
    }

    /** Draws the dialog frame on the off-screen buffer. */
    private static void drawFrame(Graphics graphics) {
        graphics.setColor(0x6B5138);
        graphics.fillRect(0, 0, towerPanelWidth + 1, towerPanelHeight + 1);
        graphics.setColor(0x000000);
        graphics.drawLine(1, 0, towerPanelWidth - 1, 0);
        graphics.drawLine(0, 1, 0, towerPanelHeight - 1);
        graphics.drawLine(towerPanelWidth, 1, towerPanelWidth, towerPanelHeight - 1);
        graphics.drawLine(1, towerPanelHeight, towerPanelWidth - 1, towerPanelHeight);
        graphics.setColor(0xC0B8BA);
        graphics.drawLine(1, 2, towerPanelWidth - 2, 2);
        graphics.drawLine(1, 4, towerPanelWidth - 2, 4);
        graphics.drawLine(2, 1, 2, towerPanelHeight - 2);
        graphics.drawLine(4, 1, 4, towerPanelHeight - 2);
        graphics.drawLine(6, 1, 6, towerPanelHeight - 2);
        graphics.drawLine(towerPanelWidth - 2, 2, towerPanelWidth - 2, towerPanelHeight - 2);
        graphics.drawLine(2, towerPanelHeight - 2, towerPanelWidth - 2, towerPanelHeight - 2);
        if (panelMode == 1) {
            // open the right edge towards the side panel
            graphics.setColor(0x6B5138);
            // In layout 1 a strip of the right border is painted over in the fill colour, sideDialogHeight
            // - 1 px tall, the same height drawSidePanel uses, so the frame and side panel join
            // without a line.
            graphics.fillRect(towerPanelWidth - 2, sideDialogOffsetY + 1, 3, sideDialogHeight - 1);
            int rowY = sideDialogOffsetY + 4 + 4;
            graphics.drawImage(images[39], towerPanelWidth - 4, rowY + 3, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(images[39], towerPanelWidth - 4, 13 + rowY + 3, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(images[39], towerPanelWidth - 4, 26 + rowY + 3, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(images[39], towerPanelWidth - 4, 39 + rowY + 3, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Draws the side panel background, open on its left edge. */
    private static void drawSidePanel(Graphics graphics) {
        graphics.setColor(0x6B5138);
        graphics.fillRect(0, 0, sideDialogWidth + 1, sideDialogHeight + 1);
        graphics.setColor(0x000000);
        graphics.drawLine(0, 0, sideDialogWidth - 1, 0);
        graphics.drawLine(sideDialogWidth, 1, sideDialogWidth, sideDialogHeight - 1);
        graphics.drawLine(0, sideDialogHeight, sideDialogWidth - 1, sideDialogHeight);
    }

    private void drawPriceTag(Graphics g, String title, String price, boolean unaffordable) {
        // ── layout ────────────────────────────────────────────────────
        textBuffer.setLength(0);
        textBuffer.append(price);
        // Each price character takes digitWidth plus 1 px of gap. With digitWidth 5, "120" is 3*6
        // = 18 px wide. An empty price gives 0, which drops segment 2 and uses the smaller 11 px
        // inset.
        int digitsW        = textBuffer.length() * (digitWidth + 1);
        int titleTextW      = font.stringWidth(title);
        int outerW         = titleTextW + digitsW + (digitsW > 0 ? 20 : 11);
        int outerH         = fontHeight + 4;                 // 4 px border headroom
        final int paddingRight = outerW / 5;  // right-side padding
        int outerX         = (towerPanelX + towerPanelWidth) - outerW - paddingRight;
        // The tag sits directly above the box at towerPanelY. Its border has no bottom line, so its
        // sides run down to towerPanelY and join the box's top edge.
        int outerY         = towerPanelY  - outerH;             // top edge of outer box
        int titleSegW      = titleTextW + 10;                          // segment 1 fits text + inset on each side

        // ── outer border (1 px black frame, open at the bottom) ───────
        g.setColor(0x000000);
        // Top edge
        g.drawLine(outerX+1, outerY,              outerX+outerW-1, outerY);
        // Left edge
        g.drawLine(outerX,   outerY+1,            outerX,            towerPanelY);
        // Right edge
        g.drawLine(outerX+outerW, outerY+1,       outerX+outerW,     towerPanelY);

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
        g.drawString(title,
            outerX + (titleSegW - titleTextW) / 2,
            outerY + 3,
            Graphics.TOP | Graphics.LEFT);

        // ── price digits — centred within segment 2, vertically centred
        if (digitsW > 0) {
            drawNumber(textBuffer.toString(),
                outerX + titleSegW + (outerW - titleSegW - digitsW) / 2,
                outerY + 2 + (outerH - 2 - digitHeight) / 2, g);
        }

        // ── unaffordable: red rectangle around segment 2 ──────────────
        if (unaffordable && screenState == 20) {
            g.setColor(0xff0000); // red
            g.drawRect(outerX + titleSegW + 2, outerY + 3, outerW - titleSegW - 5, outerH - 4);
        }
    }

    /** Draws the title bar with its left/right arrows and centred status text. */
    private static void drawTitleBanner(Graphics graphics, int bx, int by, int bw, int bh) {
        // ── arrow positions ───────────────────────────────────────────────────
        titleLeftArrowX = bx;
        titleRightArrowX = bx + bw - 13; // interior right edge
        titleArrowY = by+(bh - 9)/2;
        // draw arrows
        if((panelMode == 0 && panelCursor-1>=0) ||
                (panelMode == 1) || (panelMode == 3)){
            sprites[40].setFrame(0);
            sprites[40].setPosition(titleLeftArrowX, titleArrowY);
            sprites[40].paint(graphics);
        }

        // The right arrow shows in layout 0 while panelCursor+1 does not pass maxTowerType, always in
        // layout 4, and in layout 3 while the slot's level is below 2.
        if((panelMode == 0 && panelCursor+1<=maxTowerType)||
              (panelMode == 4) || (panelMode == 3 && unitLevels[selectedUnit]+1<3)){
            sprites[40].setFrame(1);
            sprites[40].setPosition(titleRightArrowX, titleArrowY);
            sprites[40].paint(graphics);
        }

        // filled background
        graphics.setColor(0x3D2A16);
        graphics.drawLine(bx + 13, by, bx + bw - 13 - 1, by);
        graphics.drawLine(bx + 13, by + fontHeight + 2, bx + bw - 13 - 1, by + fontHeight + 2);

        graphics.setColor(0x50371D);
        graphics.fillRect(bx + 13, by + 1, bw - 26, fontHeight+1);

        // ── centred text (white) ──────────────────────────────────────────────
        int tw = font.stringWidth(towerName);
        graphics.setColor(0xffffff);
        graphics.drawString(towerName,
                         bx + (bw - tw) / 2,
                         by + (bh - fontHeight) / 2,
                         Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws a filled label box with the given border colour and a
     * right-aligned number inside.
     */
    private void drawLabelBox(Graphics graphics, int bx, int by, int bw, int bh, String valueText, int borderColor) {
        // dark fill
        graphics.setColor(0x3D2A16);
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
        textBuffer.setLength(0);
        textBuffer.append(valueText);
        int digitsW        = textBuffer.length() * (digitWidth + 1);
        // Digits are right-aligned 1 px inside the box, each taking digitWidth+1 px.
        drawNumber(textBuffer.toString(), bx + bw - digitsW - 1, by + 1, graphics);
    }

    private void drawStatsPanel(Graphics graphics, int x, int y, int width) {
        int starW   = 6;
        int bracketW = 18;

        // star rating at the top right
        sprites[42].setFrame(0);
        sprites[42].setPosition(x + width - bracketW - 1, y);
        sprites[42].paint(graphics);

        // Stars 2 and 3 use frame 0 once shownLevel reaches 1 and 2 respectively, and frame 1
        // before that. The first star always uses frame 0.
        sprites[42].setFrame(shownLevel>= 1 ? 0:1);
        sprites[42].setPosition(x + width - bracketW + starW, y);
        sprites[42].paint(graphics);

        sprites[42].setFrame(shownLevel>= 2 ? 0:1);
        sprites[42].setPosition(x + width - bracketW + starW * 2 + 1, y);
        sprites[42].paint(graphics);

        // straight line to panel
        graphics.setColor(0x000000);
        graphics.drawLine(x, y + sprites[42].getHeight()/2, x + width - bracketW-3, y + 2);

        y += 4 + 1;
        if(iconSprite == 4){
            // Anchored top-right, so the image's right edge sits just left of the value column.
            graphics.drawImage(images[44], x + width - valueBoxWidth -1, y, Graphics.TOP | Graphics.RIGHT);
        } else {
            graphics.drawImage(images[46], x + width - valueBoxWidth -1, y, Graphics.TOP | Graphics.RIGHT);
        }

        // stat label boxes
        drawLabelBox(graphics, x + width - valueBoxWidth, y + (13 - digitHeight - 2)/2, valueBoxWidth, digitHeight+2, shownDamage+"", 0x000000);
        drawLabelBox(graphics, x + width - valueBoxWidth, y + 13 + (13 - digitHeight - 2)/2, valueBoxWidth, digitHeight+2, shownRange+"", 0x000000);
        drawLabelBox(graphics, x + width - valueBoxWidth, y + 26 + (13 - digitHeight - 2)/2, valueBoxWidth, digitHeight+2, shownSpeed+"", 0x000000);
        // last box turns red when the value cannot be afforded
        int kind = selectedUnit == -1979? panelCursor: unitKinds[selectedUnit];
        // This turns red only in layout 0, when balance is below shownCapacity and the selected value
        // is nonzero.
        drawLabelBox(graphics, x + width - valueBoxWidth, y + 39 + (13 - digitHeight - 2)/2, valueBoxWidth, digitHeight+2, shownCapacity+"", balance < shownCapacity && kind!=0 && panelMode == 0? 0xff0000:0x000000);

        // picture area
        int pictureW = width - valueBoxWidth - 1 - 29 - 2;
        int pictureH = 55 + fontHeight + 2;
        graphics.setColor(0x50371D);
        graphics.fillRect(x + 1, y + 1, pictureW-1, pictureH-1);
        // 1px border
        graphics.setColor(0x3D2A16);
        graphics.drawLine(x + 1,    y,   x + pictureW-1, y );     // top
        graphics.drawLine(x,   y + 1,      x ,            y + pictureH - 1 ); // left
        graphics.drawLine(x + pictureW,   y + 1,      x + pictureW,            y + pictureH - 1 ); // rt
        graphics.drawLine(x + 1,   y + pictureH,      x + pictureW-1,   y + pictureH ); //bottom

        // tiled border
        drawTiledImage(graphics,45, x + 1, y + 1, pictureW-1, -1979, true);
        drawTiledImage(graphics,43, x + 1, y + 1, -1979, pictureH-1, false);
        drawTiledImage(graphics,43, x + pictureW-1, y + 1, -1979, pictureH-1, false);
        drawTiledImage(graphics,45, x + 1 , y + pictureH-2, pictureW-1, -1979, true);

        // The picture is centred inside the framed area using iconWidth and iconHeight as its
        // size. Its top-left corner is kept in statics.
        pictureX = x + (pictureW-iconWidth)/2;
        pictureY = y + (pictureH-iconHeight)/2;

        sprites[iconSprite].setFrame(shownLevel+ (panelMode == 1?1:0));
        sprites[iconSprite].setPosition(pictureX,pictureY);
        sprites[iconSprite].paint(graphics);

        // move buttons
        int buttonWidth = width - (pictureW + 1 + 9 + 1);
        int buttonHeight = fontHeight + 2; // height
        int buttonX = x + pictureW + 2 + 9;
        int buttonY = y + 52 + 3;

        drawLabelBox(graphics, buttonX, buttonY, buttonWidth, buttonHeight, "", 0x000000);
        if(shownTargetKind == 1 || shownTargetKind == 3){ // active case
            sprites[41].setFrame(1);
        } else { // inactive case
            sprites[41].setFrame(0);
        }
        sprites[41].setPosition(buttonX + (buttonWidth/2-17)/2,(buttonY+(buttonHeight-7)/2)); // centred in the left half
        sprites[41].paint(graphics);

        if(shownTargetKind == 2 || shownTargetKind == 3){ // active case
            sprites[41].setFrame(3);
        } else { // inactive case
            sprites[41].setFrame(2);
        }
        sprites[41].setPosition(buttonX + buttonWidth/2 + (buttonWidth/2-17)/2,(buttonY+(buttonHeight-7)/2)); // centred in the right half
        sprites[41].paint(graphics);
    }

    private void drawStatColumn(Graphics graphics) {
        // draw stars
        sprites[42].setFrame(0);
        sprites[42].setPosition(1, 3);
        sprites[42].paint(graphics);

        // The thresholds here are 0 and 1, one lower than in drawStatsPanel, so the second star is
        // lit whenever shownLevel is not negative.
        sprites[42].setFrame(shownLevel>= 0 ? 0:1);
        sprites[42].setPosition(8, 3);
        sprites[42].paint(graphics);

        sprites[42].setFrame(shownLevel>= 1 ? 0:1);
        sprites[42].setPosition(15, 3);
        sprites[42].paint(graphics);

        drawLabelBox(graphics, 0, 8 + (13 - digitHeight - 2)/2, valueBoxWidth, digitHeight+2, nextDamage+"", 0x000000);
        drawLabelBox(graphics, 0, 21 + (13 - digitHeight - 2)/2, valueBoxWidth, digitHeight+2, nextRange+"", 0x000000);
        drawLabelBox(graphics, 0, 34 + (13 - digitHeight - 2)/2, valueBoxWidth, digitHeight+2, nextSpeed+"", 0x000000);
        // last box turns red when the value cannot be afforded
        int kind = selectedUnit == -1979? panelCursor: unitKinds[selectedUnit];
        // Here the limit is nextCapacity minus shownCapacity, and there is no layout check, unlike
        // the stats panel.
        drawLabelBox(graphics, 0, 47 + (13 - digitHeight - 2)/2, valueBoxWidth, digitHeight+2, nextCapacity+"", balance < nextCapacity - shownCapacity && kind!=0? 0xff0000:0x000000);
    }

    private void drawShopRows(Graphics graphics, int x, int y, int width) {
        int advanceY = 0;
        // Both rows use the button x positions computed here.
        minusButtonX = x + 33 + 2 + 2*(valueBoxWidth + 4);
        plusButtonX = x + 33 + 2 + 2*(valueBoxWidth + 4) + 10+2;
        if(!pointsRowHidden){
            if(panelCursor == 0){ // first row selected
                graphics.setColor(0x3D2A16);
                graphics.drawRect(x - 2, y - 2, width+3, digitHeight + 5);
                graphics.setColor(0x50371D);
                graphics.fillRect(x - 1, y - 1, width+2, digitHeight + 4);
            }
            // The second row moves down 15 px only when the first row is drawn. When pointsRowHidden is
            // set, it takes the top position.
            advanceY = 15;
            graphics.drawImage(images[36], x, y, Graphics.TOP | Graphics.LEFT);

            // price label box
            drawLabelBox(graphics, x + 33 + 2, y, valueBoxWidth, digitHeight + 2, pointPrice+"$", 0x000000);
            // units label box
            drawLabelBox(graphics, x + 33 + 2 + valueBoxWidth + 4, y, valueBoxWidth, digitHeight + 2, pointsToBuy+"x", 0x000000);

            pointsButtonY = y;
            sprites[32].setFrame(0);
            sprites[32].setPosition(minusButtonX,pointsButtonY);
            sprites[32].paint(graphics);

            sprites[32].setFrame(1);
            sprites[32].setPosition(plusButtonX,pointsButtonY);
            sprites[32].paint(graphics);
        }
        if(!healthRowHidden){
            if(panelCursor == 1){ // second row selected
                graphics.setColor(0x3D2A16);
                graphics.drawRect(x - 2, y + advanceY - 2, width+3, digitHeight + 5);
                graphics.setColor(0x50371D);
                graphics.fillRect(x - 1, y + advanceY - 1, width+2, digitHeight + 4);
            }
            graphics.drawImage(images[34], x, y + advanceY, Graphics.TOP | Graphics.LEFT);

            // price label box
            drawLabelBox(graphics, x + 33 + 2, y + advanceY, valueBoxWidth, digitHeight + 2, healthPrice+"$", 0x000000);
            // units label box
            drawLabelBox(graphics, x + 33 + 2 + valueBoxWidth + 4, y + advanceY, valueBoxWidth, digitHeight + 2, healthToBuy+"x", 0x000000);

            healthButtonY = y + advanceY;
            sprites[32].setFrame(0);
            sprites[32].setPosition(minusButtonX,healthButtonY);
            sprites[32].paint(graphics);

            sprites[32].setFrame(1);
            sprites[32].setPosition(plusButtonX,healthButtonY);
            sprites[32].paint(graphics);
        }
    }

    private void drawDetailPanel(Graphics g, int x, int y, int w) {
        g.drawImage(images[36], x, y, Graphics.TOP | Graphics.LEFT);
        drawLabelBox(g, x + w - valueBoxWidth-2, y, valueBoxWidth, digitHeight + 2, upgradePoints+"", 0x000000);
        {
            int vx = x;
            int vy = y + 9 + 4;

            for (int i = 0; i < 16; i++) {
                if (barPattern[i] == 1) {
                    // wide bar
                    sprites[30].setFrame((upgradePoints/5) >= i ? 0 : 1);
                    sprites[30].setPosition(vx, vy);
                    sprites[30].paint(g);
                    vx += 7;
                } else {
                    // narrow bar
                    sprites[28].setFrame((upgradePoints/5) >= i ? 0 : 1);
                    sprites[28].setPosition(vx, vy);
                    sprites[28].paint(g);
                    vx += 4;
                }
            }
        }

        int valuesY = y + 9 + 4 + 8;

        // divider
        g.setColor(0x000000);
        g.drawLine(x, valuesY, x + w, valuesY);

        g.drawImage(images[26], x, valuesY+4, Graphics.TOP | Graphics.LEFT);

        drawLabelBox(g, x +  w - valueBoxWidth-2, valuesY+4 + (13 - digitHeight - 2)/2, valueBoxWidth, digitHeight + 2, sumUnitCapacity(true)+"", 0x000000);
        drawLabelBox(g, x +  w - valueBoxWidth-2, valuesY+4 + 13 + (13 - digitHeight - 2)/2, valueBoxWidth, digitHeight + 2, sumUnitCapacity(false)+"", 0x000000);
        drawLabelBox(g, x +  w - valueBoxWidth-2, valuesY+4 + 26 + (13 - digitHeight - 2)/2 + 4, valueBoxWidth, digitHeight + 2, balance+"", 0x000000);

        // separator above the last value
        g.setColor(0x000000);
        g.drawLine(x + 36, valuesY+4 + 26 + (13 - digitHeight - 2)/2, x + w, valuesY+4 + 26 + (13 - digitHeight - 2)/2);
    }

    private void renderPanel() {
        // All panel drawing goes to the panelImage off-screen buffer. drawOverlayPanel later copies it
        // to the screen at towerPanelX, towerPanelY.
        Graphics graphics = panelImage.getGraphics();
        graphics.setFont(font);
        switch (GameScreen.panelMode) {
            case 0:
            case 1:
            case 3:
            case 4: {
                drawFrame(graphics);
                drawTitleBanner(graphics, 12, 9, towerPanelWidth-18, fontHeight+4);
                // A nonzero panelResult replaces the stats panel with wrapped text from textLines, so
                // textLines must be set by then.
                if(this.panelResult!=0){
                    // dialog text instead of the stats panel
                    graphics.setColor(0xff0000);
                    this.textLayout.centered = true;
                    this.textLayout.lineSpacing     = 0;
                    this.textLayout.drawLines(this.textLines, 0, 21, (towerPanelHeight-fontHeight)/2, (towerPanelWidth-36), (towerPanelHeight)/2, graphics);
                } else {
                    int panY = 9 + fontHeight+4;
                    drawStatsPanel(graphics, 12  , panY, towerPanelWidth-18);
                }
            }
            break;
            case 2:
                drawFrame(graphics);
                drawShopRows(graphics, 12, 13, towerPanelWidth-18);
                break;
            case 5:
                drawFrame(graphics);
                drawDetailPanel(graphics, 12, 9, towerPanelWidth-18);
                break;
            default:
                break;
        }
    }

    private void drawPanelWithPriceTag(Graphics graphics){
        switch (GameScreen.panelMode) {
            case 0:
                drawPriceTag(graphics, readResourceString("22"), shownPrice+"$", shownPrice>money);
            break;
            case 1:
                // In layout 1 the price is the difference nextPrice - shownPrice. The highlight shows
                // when it exceeds money.
                drawPriceTag(graphics, readResourceString("21"), (nextPrice-shownPrice)+"$", (nextPrice-shownPrice)>money);
            break;
            case 3:
                drawPriceTag(graphics, readResourceString("18"), "", false);
            break;
            case 4:
                // Division comes before multiplication, so shownPrice 10 gives 2*3 = 6, not 7.
                drawPriceTag(graphics, readResourceString("19"), (shownPrice/4*3)+"$", false);
            break;
            default:
            break;
        }
        graphics.drawImage(panelImage, GameScreen.towerPanelX, GameScreen.towerPanelY, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(images[38], GameScreen.towerPanelX-1, GameScreen.towerPanelY-1, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the banner image.
     */
    private static void drawBanner(Graphics graphics){
        // The banner is placed relative to the box top, towerPanelY, so it moves with the box.
        graphics.drawImage(sideDialogImage, sideDialogX, towerPanelY+sideDialogOffsetY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the count tag, then the dialog buffer and its frame overlay.
     */
    private void drawPanelWithCountTag(Graphics graphics) {
        // The tag shows the total of pointsToBuy and healthToBuy against purchaseLimit.
        drawPriceTag(graphics, readResourceString("20"), (pointsToBuy+healthToBuy)+"/"+purchaseLimit, false);
        graphics.drawImage(panelImage, GameScreen.towerPanelX, GameScreen.towerPanelY, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(images[38], GameScreen.towerPanelX-1, GameScreen.towerPanelY-1, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the dialog buffer and its frame overlay.
     */
    private static void drawPanelImage(Graphics graphics){
        graphics.drawImage(panelImage, GameScreen.towerPanelX, GameScreen.towerPanelY, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(images[38], GameScreen.towerPanelX-1, GameScreen.towerPanelY-1, Graphics.TOP | Graphics.LEFT);
    }

    private void drawOverlayPanel(Graphics g) {
        g.setClip(0, 0, 128, 160);

        switch (GameScreen.panelMode) {
            case 0:
            case 3:
            case 4:
                drawPanelWithPriceTag(g);
            break;
            case 1:
                drawBanner(g);
                drawPanelWithPriceTag(g);
            break;
            case 2:
                drawPanelWithCountTag(g);
            break;
            case 5:
                drawPanelImage(g);
            break;
            default:
            break;
        }

        if(GameScreen.panelMode!=2)
        {
            // Anchored bottom-left, so the image's bottom edge sits on y 160 whatever its height.
            // This must come after the full-screen clip.
            g.drawImage(images[33], 0, 160, Graphics.LEFT | Graphics.BOTTOM);
            sprites[35].setFrame(1);
            sprites[35].setPosition(5, 149);
            sprites[35].paint(g);
        }

        // ── Inner game area clipped to visible region ──────────────────────
        g.setClip(0, barHeight, 128, 160-barHeight*2);
    }

    private static void initLayout() {
        panelWidth   = 128;
        panelHeight  = 160-barHeight*2;
        bannerWidth   = 0;
        scrollStartY     = 0;

        textLeft      = 13;
        textWidth        = panelWidth - textLeft - 4;
        listHeight     = panelHeight - 24;
        // round down to whole text lines
        listHeight     = (listHeight / (fontHeight + 1))*(fontHeight + 1);
        textTop       = (panelHeight - listHeight) / 2;
    }

    private void showTextScreen(boolean playOpenSound, boolean centered) {
        textCentered      = centered;
        this.textLines        = null;
        System.gc();
        this.linesPerPage   = listHeight / (fontHeight + 1);
        this.textLayout.reset();
        // The text source is the shared textBuffer. Callers must fill it just before this call,
        // since the drawing helpers clear and reuse the same buffer.
        if (!GameMidlet.charWrapping) {
            this.textLines = this.textLayout.wrapByWords(textBuffer.toString(), textWidth);
        } else {
            this.textLines = this.textLayout.wrapByChars(textBuffer.toString(), textWidth);
        }
        this.pageCount     = (this.textLines.size() - 2) / linesPerPage
                             + ((this.textLines.size() - 2) % linesPerPage > 0 ? 1 : 0);
        this.pageIndex     = 0;
        panelX    = -1979;
        // Both showTextScreen and closeTextScreen switch to state 24. showTextScreen also resets paging and the
        // panel position.
        screenState      = 24;
        panelOffset       = -bannerWidth;
        panelY       = 160 - panelHeight;
        textPanelClosing           = false;
        bannerClosing        = false;
        if (playOpenSound) {
            playSound(1, 0, 0);
        }
    }

    private void closeTextScreen() {
        textPanelClosing     = true;
        screenState = 24;
        playSound(1, 1, 0);
    }

    /* ========================================================================
     *  ANIMATE TEXT PANEL
     * ======================================================================== */

    private void animateTextPanel() {
        if (screenState != 24) {
            return;
        }
        // A panelX of -1979 means the panel is off screen, so the banner alone animates. The full
        // sequence is: the banner slides in, the panel slides in (state 23), the panel slides out,
        // then the banner slides out and nextState is restored.
        if (panelX == -1979) {
            if (!bannerClosing) {
                panelOffset += 30;
                if (panelOffset >= 0) {
                    panelOffset = 0;
                    panelX = -panelWidth;
                }
                repaint();
                serviceRepaints();
                return;
            }
            panelOffset -= 30;
            if (panelOffset <= -bannerWidth) {
                panelOffset = -bannerWidth;
                screenState = nextState;
            }
            bottomBarDirty = true;
        } else if (textPanelClosing) {
            // Panel sliding out
            panelX -= 30;
            if (panelX <= -panelWidth) {
                panelX = -1979;
                bannerClosing = true;
            }
            bottomBarDirty = true;
        } else {
            // Panel sliding in
            panelX += 30;
            if (panelX >= panelOffset + bannerWidth / 3) {
                panelX = panelOffset + bannerWidth / 3;
                screenState = 23;
            }
        }
        repaint();
        serviceRepaints();
    }

    /* ========================================================================
     *  LIST SCREEN INPUT
     * ======================================================================== */

    private void handleTextPanelKey(int keyCode) {
        if (screenState != 23) {
            return;
        }

        updateKeyFlags(keyCode);

        if (upPressed) {
            if (pageIndex > 0) {
                pageIndex--;
            }
            resetAndRepaint();
        }
        if (downPressed) {
            if (pageIndex < pageCount - 1) {
                pageIndex++;
            }
            resetAndRepaint();
        }
        if (firePressed) {
            closeTextScreen();
            resetAndRepaint();
        }
    }

    /* ========================================================================
     *  TOUCH INPUT
     * ======================================================================== */

    private boolean handleTextPanelPointer(int x, int y) {
        if (screenState == 23) {
            if (pointInRect(x, y, 0, panelY, 128, panelHeight / 4)
                    && pageIndex > 0) {
                keyPressed(KEY_NUM2);
            }
            if (pointInRect(x, y, 0, panelY + panelHeight / 4 * 3, 128, panelHeight / 4)
                    && pageIndex < pageCount - 1) {
                keyPressed(KEY_NUM8);
            }
            if (pointInRect(x, y, 0, 0, 128, panelY)) {
                keyPressed(KEY_NUM5);
            }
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
        g.drawImage(images[38], panelX - 1, panelY - 1, Graphics.TOP | Graphics.LEFT);
        g.drawImage(images[18], panelX + panelWidth + 2, panelY - 1, Graphics.TOP | Graphics.RIGHT);
    }

    private void drawList(Graphics g) {
        // Scroll arrows
        if (pageIndex > 0) {
            sprites[47].setFrame(1); // up arrow
            sprites[47].setPosition(panelX + panelWidth / 2, panelY + 6);
            sprites[47].paint(g);
        }
        if (pageIndex < pageCount - 1) {
            sprites[47].setFrame(0); // down arrow
            sprites[47].setPosition(panelX + panelWidth / 2, panelY + panelHeight - 4 - 6);
            sprites[47].paint(g);
        }

        // Display the current page
        int lineFrom = pageIndex * linesPerPage;
        g.setClip(0, 0, 128, 160);
        g.setColor(0xFFFFFF);

        if (textCentered) {
            // Centered mode
            textLayout.centered = true;
            textLayout.lineSpacing = 1;
            textLayout.drawLines(textLines, lineFrom,
                    panelX + textLeft, panelY + panelHeight / 3,
                    textWidth, listHeight, g);
            return;
        }
        textLayout.centered = false;
        textLayout.lineSpacing = 1;
        textLayout.drawLines(textLines, lineFrom,
                panelX + textLeft, panelY + textTop,
                textWidth, listHeight, g);
    }

    private void drawTextPanel(Graphics g) {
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

    private static void resetPlayer() {
        cursorX = cameraMargin;
        cursorY = cameraMargin;
        scrollX = 0;
        scrollY = 0;
        money = 200;
        health = 100;
        upgradePoints = 0;
        balance = 0;
        cursorFrame = 0;
        cursorBlinkTimer = 120;
        cursorSpriteSize = sprites[37].getWidth();
    }

    private static void moveCursorTo(int x, int y) {
        cursorX = x;
        cursorY = y;
        if (cursorX < 0) cursorX = 0;
        if (cursorX > mapWidth - 28) cursorX = mapWidth - 28;
        if (cursorY < 0) cursorY = 0;
        if (cursorY > mapHeight - 28) cursorY = mapHeight - 28;

        scrollX = cursorX - cameraMargin;
        scrollY = cursorY - cameraMargin;
        if (scrollX < 0) scrollX = 0;
        if (scrollX > mapWidth - 128) scrollX = mapWidth - 128;
        if (scrollY < 0) scrollY = 0;
        if (scrollY > mapHeight - 160 + 2 * barHeight) scrollY = mapHeight - 160 + 2 * barHeight;
    }

    private static void addToScore(int amount) {
        score += amount;
        bottomBarDirty = true;
    }

    private static void addMoney(int amount) {
        money += amount;
        topBarDirty = true;
    }

    private static void damagePlayer(int amount) {
        vibrate(200);
        health -= amount;
        if (health < 0) health = 0;
        topBarDirty = true;
    }

    private static boolean isCellFree(boolean forTower) {
        // Check the 2x2 tiles under the cursor for tile types 1 and 2
        boolean blocked = hasCellType(cursorX / 14, cursorY / 14, 2, 2, (byte) 1);
        boolean towerTile    = hasCellType(cursorX / 14, cursorY / 14, 2, 2, (byte) 2);

        if (forTower) {
            // Type 2 tiles are accepted when something already occupies the cell
            int towerHere = findUnitAt(cursorX, cursorY) == -1979 ? 0 : 1;
            return !blocked && (!towerTile || towerHere != 0);
        } else {
            return !blocked && !towerTile;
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
        leftHeld  = (keyStates & LEFT_PRESSED) != 0;
        rightHeld = (keyStates & RIGHT_PRESSED) != 0;
        upHeld    = (keyStates & UP_PRESSED) != 0;
        downHeld  = (keyStates & DOWN_PRESSED) != 0;
        fireHeld  = (keyStates & FIRE_PRESSED) != 0;

        // Key repeat while held
        if (keyRepeatTimer > 0) keyRepeatTimer--;
        if (keyRepeatTimer <= 0 && keyDown) keyRepeatTimer = 5;
        if (!keyDown) keyRepeatTimer = 0;

        // D-pad cursor movement
        if (leftHeld && keyRepeatTimer == 5) { moveCursorTo(cursorX - 14, cursorY); selectUnit(findUnitAt(cursorX, cursorY)); }
        if (rightHeld && keyRepeatTimer == 5) { moveCursorTo(cursorX + 14, cursorY); selectUnit(findUnitAt(cursorX, cursorY)); }
        if (upHeld && keyRepeatTimer == 5) { moveCursorTo(cursorX, cursorY - 14); selectUnit(findUnitAt(cursorX, cursorY)); }
        if (downHeld && keyRepeatTimer == 5) { moveCursorTo(cursorX, cursorY + 14); selectUnit(findUnitAt(cursorX, cursorY)); }

        if (fireHeld) {
            keyStates = 0;
            if (selectedUnit != -1979) {
                openPanel(3);
            } else if (isCellFree(false)) {
                openPanel(0);
            }
        }

        if (zeroPressed) {
            keyStates = 0;
            openPanel(5);
            resetAndRepaint();
        }
    }

    /* ========================================================================
     *  HUD AND CURSOR RENDERING
     * ======================================================================== */

    private void drawBottomBarAndCursor(Graphics g) {
        // Bottom HUD bar (skipped for states 17, 18 and 3)
        if (screenState != 17 && screenState != 18 && screenState != 3) {
            g.setClip(0, barHeight, 128, 160);
            g.drawImage(images[33], 0, 160, Graphics.LEFT | Graphics.BOTTOM);
            sprites[35].setFrame(screenState == 5 ? 0 : 1);
            sprites[35].setPosition(5, 149);
            sprites[35].paint(g);
            g.setClip(0, barHeight, 128, 160 - 2 * barHeight);
        }

        // Cursor (only in game state)
        if (screenState == 5) {
            sprites[37].setFrame(isCellFree(true) ? Math.abs(cursorFrame) : 3);
            sprites[37].setPosition(
                cursorX - scrollX + (28 - cursorSpriteSize) / 2,
                barHeight + cursorY - scrollY + (28 - cursorSpriteSize) / 2);
            sprites[37].paint(g);
        }
    }

    /* ========================================================================
     *  ENEMY MANAGEMENT
     * ======================================================================== */

    private static void resetEnemies() {
        fillEmpty(enemyX);
        fillEmpty(enemyStun);
        farthestWaypoint = 0;
        spawnTimer = 0;
        enemyAnimFrame = 0;
    }

    private static byte getEnemyKind(byte type) {
        switch (type) {
            case 5: case 7: return 2;
            default:           return 1;
        }
    }

    private static int getEnemyMaxHealth(byte type) {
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

    private static int getEnemyReward(byte type) {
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

    private static void assignEnemySprite(int idx) {
        switch (enemyType[idx]) {
            case  1: enemySprites[idx] = sprites[11]; return;
            case  2: enemySprites[idx] = sprites[13]; return;
            case  3: enemySprites[idx] = sprites[15]; return;
            case  4: enemySprites[idx] = sprites[17]; return;
            case  5: enemySprites[idx] = sprites[19]; return;
            case  6: enemySprites[idx] = sprites[21]; return;
            case  7: enemySprites[idx] = sprites[23]; return;
            case  8: enemySprites[idx] = sprites[25]; break;
            default: break;
        }
    }

    /** Compute the enemy's movement direction by comparing its position to the next waypoint. */
    private static void updateEnemyDir(int idx) {
        // The waypoint index is advanced before aiming. At spawn this places the enemy on the
        // given waypoint and aims it at the next one. farthestWaypoint tracks the farthest waypoint any
        // enemy has reached.
        enemyWaypoint[idx]++;
        if (farthestWaypoint < enemyWaypoint[idx]) farthestWaypoint = enemyWaypoint[idx];
        if (waypointX[enemyWaypoint[idx]] == -1979) return;

        int yOffset = 0;
        if (enemyType[idx] > 3) yOffset = enemyHeight[idx] / 2;

        // Compare horizontal vs vertical distance to decide primary axis
        boolean horizontal = Math.abs(enemyX[idx] + enemyWidth[idx] / 2 - waypointX[enemyWaypoint[idx]])
                           > Math.abs(enemyY[idx] + enemyHeight[idx] / 2 - waypointY[enemyWaypoint[idx]] - yOffset);

        if (horizontal) {
            enemyDirection[idx] = (enemyX[idx] > waypointX[enemyWaypoint[idx]]) ? (byte) 1 : (byte) 2;
        } else {
            enemyDirection[idx] = (enemyY[idx] < waypointY[enemyWaypoint[idx]]) ? (byte) 4 : (byte) 3;
        }
    }

    private static void updateEnemySize(int idx) {
        enemyWidth[idx]  = enemySprites[idx].getWidth();
        enemyHeight[idx] = enemySprites[idx].getHeight();
    }

    private static void spawnEnemy(byte type, byte delay, byte targetIdx) {
        int slot = findFreeSlot(enemyX);
        if (slot == -1) return;

        enemyType[slot]     = type;
        // Spawn delay
        enemySpawnDelay[slot]    = delay * 14 + randomInt(14) / (delay == 1 ? 2 : 1);
        enemySpeed[slot] = 7;
        enemyWaypoint[slot]  = targetIdx;

        assignEnemySprite(slot);
        updateEnemySize(slot);

        enemyX[slot] = waypointX[targetIdx] - enemyWidth[slot] / 2;
        enemyY[slot] = waypointY[targetIdx] - enemyHeight[slot] / 2;
        updateEnemyDir(slot);

        // Random drawing offset
        enemyOffsetX[slot] = (byte) randomInt(3);
        enemyOffsetY[slot] = (byte) randomInt(3);

        // Start just outside the map edge the enemy enters from
        switch (enemyDirection[slot]) {
            case 1: enemyX[slot] = mapColumns * 14; break;
            case 2: enemyX[slot] = -enemyWidth[slot]; break;
            case 3: enemyY[slot] = mapRows * 14; break;
            case 4: enemyY[slot] = -enemyHeight[slot]; break;
            default: break;
        }

        enemyPosX10[slot]  = enemyX[slot] * 10;
        enemyPosY10[slot]  = enemyY[slot] * 10;
        enemyKind[slot] = getEnemyKind(type);
        // Starting health comes from the maximum health table, so the bar ratio above begins at
        // exactly 1.
        // getEnemyReward is used only as the money reward on a kill.
        enemyHealth[slot]  = getEnemyMaxHealth(type);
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
            if (enemySpawnDelay[i] != 0) continue;
            if (enemyX[i] + enemyWidth[i] / 2 > minX
             && enemyY[i] + enemyHeight[i] / 2 > minY
             && enemyX[i] + enemyWidth[i] / 2 < maxX
             && enemyY[i] + enemyHeight[i] / 2 < maxY
             && (enemyKind[i] == kind || kind == 3)) {
                return i;
            }
        }
        return -1;
    }

    private void hitEnemy(int idx, int shotType, int damage) {
        if (enemyX[idx] == -1979) return;

        enemyHealth[idx] -= damage;
        if (enemyHealth[idx] <= 0) {
            // Enemy killed: reward based on remaining route length
            addToScore(enemyType[idx] * (countActive(waypointX) - enemyWaypoint[idx]) * (selectedStage + 1));
            addMoney(getEnemyReward(enemyType[idx]));

            // Death effect for every type but 1
            if (enemyType[idx] != 1) {
                addEffect(1, enemyX[idx] + enemyWidth[idx] / 2 - 8,
                          enemyY[idx] + enemyHeight[idx] / 2 - 7, 0, 4);
            }

            enemyX[idx] = -1979; // Mark dead

            if (enemyType[idx] == 1) {
                playSound(1, 3, 0);
                return;
            }
            playSound(1, 2, 0);
            return;
        }
        switch (shotType) {
            case 5: // Slows the enemy down
                enemyStun[idx] = 20 * damage;
                break;
            default:
                break;
        }
    }

    private static void updateEnemies() {
        if (screenState != 5) return;

        spawnTimer += 7;
        enemyAnimFrame = (enemyAnimFrame + 1) % 6;

        boolean firstWaiting = true;
        for (int i = 0; i < 40; i++) {
            if (enemyX[i] == -1979) continue;

            if (enemySpawnDelay[i] == 0) {
                // Apply slowdown: skip every third frame
                if (enemyStun[i] > 0) {
                    enemyStun[i]--;
                    if (enemyStun[i] % 3 == 0) continue;
                }

                // Fixed-point movement (speed/10 per frame)
                switch (enemyDirection[i]) {
                    case 1: enemyPosX10[i] -= enemySpeed[i]; break;
                    case 2: enemyPosX10[i] += enemySpeed[i]; break;
                    case 3: enemyPosY10[i] -= enemySpeed[i]; break;
                    case 4: enemyPosY10[i] += enemySpeed[i]; break;
                    default: break;
                }

                enemyX[i] = enemyPosX10[i] / 10;
                enemyY[i] = enemyPosY10[i] / 10;

                // Check if reached target waypoint -> recompute direction
                if (waypointX[enemyWaypoint[i]] >= enemyX[i] + enemyWidth[i] / 2 - enemySpeed[i] / 10 &&
                    waypointX[enemyWaypoint[i]] <= enemyX[i] + enemyWidth[i] / 2 + enemySpeed[i] / 10 &&
                    waypointY[enemyWaypoint[i]] >= enemyY[i] + enemyHeight[i] / 2 - enemySpeed[i] / 10 &&
                    waypointY[enemyWaypoint[i]] <= enemyY[i] + enemyHeight[i] / 2 + enemySpeed[i] / 10) {
                    // Snap to target position to prevent drift
                    enemyX[i] = waypointX[enemyWaypoint[i]] - enemyWidth[i] / 2;
                    enemyY[i] = waypointY[enemyWaypoint[i]] - enemyHeight[i] / 2;
                    updateEnemyDir(i);
                }

                // Remove enemy if it escaped the map
                if (enemyX[i] < -enemyWidth[i] || enemyY[i] < -enemyHeight[i] ||
                    enemyX[i] > mapColumns * 14 || enemyY[i] > mapRows * 14) {
                    // An escaping enemy costs health equal to its type number.
                    damagePlayer(enemyType[i]);
                    enemyX[i] = -1979;
                }
            } else {
                // Only the first waiting enemy counts down its spawn delay
                if (!firstWaiting) continue;
                firstWaiting = false;
                // spawnTimer grows by 7 per tick and is compared in tenths, so a delay of 28
                // releases once spawnTimer reaches 290, about 42 ticks. Resetting spawnTimer
                // measures each delay from the previous release.
                if (enemySpawnDelay[i] < spawnTimer / 10) {
                    enemySpawnDelay[i] = 0;
                    spawnTimer    = 0;
                }
            }
        }
    }

    /* ========================================================================
     *  ENEMY RENDERING
     * ======================================================================== */

    private static void drawEnemyHealthBars(Graphics g) {
        for (int i = 0; i < 40; i++) {
            if (enemyX[i] == -1979 || enemySpawnDelay[i] != 0) continue;
            if (!isNearView(
                enemyX[i] + enemyOffsetX[i] - 1,
                enemyY[i] + enemyOffsetY[i] - 8 - 1,
                11 + enemyType[i] + 1, 3)) continue;

            // Outer black border
            g.setColor(0);
            g.drawRect(enemyX[i] + enemyOffsetX[i] - scrollX - 1,
                       enemyY[i] + enemyOffsetY[i] - scrollY + barHeight - 8 - 1,
                       11 + enemyType[i] + 1, 3);
            // Red filled bar (proportional to remaining HP)
            g.setColor(0xFF0000);
            g.fillRect(enemyX[i] + enemyOffsetX[i] - scrollX,
                       enemyY[i] + enemyOffsetY[i] - scrollY + barHeight - 8,
                       (enemyHealth[i] << 8 << 8) / (getEnemyMaxHealth(enemyType[i]) << 8) * (11 + enemyType[i] << 8) >> 8 >> 8,
                       2);
        }
    }

    private static void drawEnemies(Graphics g) {
        for (int i = 0; i < 40; i++) {
            if (enemyX[i] == -1979 || enemySpawnDelay[i] != 0) continue;

            // Type 1 cycles its animation frames; others show a frame per direction
            if (enemyType[i] == 1) {
                enemySprites[i].setFrame(enemyAnimFrame / 3);
            } else {
                switch (enemyDirection[i]) {
                    case 1: enemySprites[i].setFrame(0); break;
                    case 2: enemySprites[i].setFrame(2); break;
                    case 3: enemySprites[i].setFrame(3); break;
                    case 4: enemySprites[i].setFrame(1); break;
                    default: break;
                }
            }

            if (!isNearView(enemyX[i] + enemyOffsetX[i], enemyY[i] + enemyOffsetY[i],
                            enemyWidth[i], enemyHeight[i])) continue;
            enemySprites[i].setPosition(
                enemyX[i] + enemyOffsetX[i] - scrollX,
                enemyY[i] + enemyOffsetY[i] - scrollY + barHeight);
            enemySprites[i].paint(g);
        }
    }

    /* ========================================================================
     *  WAVE / LEVEL MANAGEMENT
     * ======================================================================== */

    private static void resetEvents() {
        fillEmpty(eventEnemyCount);
        eventIndex = -1;
    }

    private static void addEvent(int idx, int count, byte type,
            byte delay, byte chainDelay, byte targetIdx) {
        eventEnemyCount[idx] = count;
        eventType[idx] = type;
        eventSpawnDelay[idx] = delay;
        eventChainDelay[idx] = chainDelay;
        eventWaypoint[idx] = targetIdx;
    }

    private static int startNextWave() {
        // Starting a wave clears every enemy slot and resets farthestWaypoint and the release timer.
        resetEnemies();

        boolean first = false;
        byte prevDelay = 0;
        // Events with a nonzero chain delay are spawned together with the following one
        do {
            eventIndex++;
            if (eventIndex == 0) first = true;
            if (eventIndex == 60 || eventEnemyCount[eventIndex] == -1979) return -1;

            for (int i = 0; i < eventEnemyCount[eventIndex]; i++) {
                byte delay = eventSpawnDelay[eventIndex];
                if (i == 0) delay = prevDelay;
                if (i == eventEnemyCount[eventIndex] - 1) {
                    prevDelay = eventChainDelay[eventIndex];
                }
                spawnEnemy(eventType[eventIndex], delay, eventWaypoint[eventIndex]);
            }
        } while (eventChainDelay[eventIndex] != 0);

        if (first) return 0;
        return eventIndex;
    }

    private static void resetProjectiles() {
        fillEmpty(moverType);
    }

  private static void spawnProjectile(int startX, int startY, int targetX, int targetY, int type, int damage,
      int speed, int source, int target)
  {
    int slot = findFreeSlot(moverType);
    if (slot == -1) {
      return;
    }
    moverStartX[slot] = startX;
    moverStartY[slot] = startY;
    moverTargetX[slot] = targetX;
    moverTargetY[slot] = targetY;
    moverTicks[slot] = 0;
    moverX[slot] = startX;
    moverY[slot] = startY;
    moverType[slot] = type;
    moverSpeed[slot] = speed;
    moverDamage[slot] = damage;
    moverSource[slot] = source;
    moverTarget[slot] = target;
  }

  private static void stepProjectile(int index, int ticks)
  {
    int dx = moverTargetX[index] - moverStartX[index];
    int dy = moverTargetY[index] - moverStartY[index];
    int steps;
    if (Math.abs(dx) > Math.abs(dy)) {
      steps = Math.abs(dx);
    } else {
      steps = Math.abs(dy);
    }
    // Once the ticks cover the whole line, the current position snaps to the target. updateProjectiles
    // treats position == target as the impact, so this snap is what makes a hit happen.
    if (ticks >= steps) {
      moverX[index] = moverTargetX[index];
      moverY[index] = moverTargetY[index];
      return;
    }
    int stepX = (dx << 8 << 8) / (steps << 8);
    int stepY = (dy << 8 << 8) / (steps << 8);
    int x = moverStartX[index] << 8;
    int y = moverStartY[index] << 8;
    for (int i = 1; i <= ticks; i++) {
      x += stepX;
      y += stepY;
    }
    moverX[index] = x >> 8;
    moverY[index] = y >> 8;
  }

  private void updateProjectiles()
  {
    for (int i = 0; i < 30; i++) {
      if (moverType[i] != -1979) {
        if (moverX[i] == moverTargetX[i] && moverY[i] == moverTargetY[i]) {
          hitEnemy(moverTarget[i], moverType[i], moverDamage[i]);
          if (moverType[i] == 5) {
            // Splash damage to every enemy in the area around the impact point
            int enemy = moverTarget[i];
            while ((enemy = findEnemyAt(moverStartX[i] - (moverTargetX[i] - moverStartX[i]),
                moverStartY[i] - (moverTargetY[i] - moverStartY[i]),
                moverStartX[i] + (moverTargetX[i] - moverStartX[i]),
                moverStartY[i] + (moverTargetY[i] - moverStartY[i]), 3, enemy + 1)) != -1) {
              hitEnemy(enemy, moverType[i], moverDamage[i]);
            }
          }
          moverType[i] = -1979;
        } else {
          // Types 2, 3 and 4 home on the centre of their target enemy for as long as that
          // enemy is alive. If the target dies, the last aim point is kept, except for type 4,
          // which is dropped below.
          if ((moverType[i] == 2 || moverType[i] == 3 || moverType[i] == 4) && enemyX[moverTarget[i]] != -1979) {
            moverTargetX[i] = enemyX[moverTarget[i]] + enemyWidth[moverTarget[i]] / 2;
            moverTargetY[i] = enemyY[moverTarget[i]] + enemyHeight[moverTarget[i]] / 2;
          }
          if (moverType[i] == 5 && moverX[i] - moverStartX[i] > 7) {
            addArc(moverStartX[i], moverStartY[i], moverX[i] - moverStartX[i],
                moverY[i] - moverStartY[i], 0, 360, 65535, 3, true);
          }
          if (moverType[i] == 4 && enemyX[moverTarget[i]] == -1979) {
            moverType[i] = -1979;
          }
          // moverTicks is the accumulated tick count, and each frame adds the projectile's
          // speed to it. Type 4 is a beam and never travels. Once its count reaches 15, it snaps
          // onto the target and hits on the next update.
          moverTicks[i] += moverSpeed[i];
          if (moverType[i] != 4) {
            stepProjectile(i, moverTicks[i]);
          }
          if (moverType[i] == 4 && moverTicks[i] >= 15) {
            moverX[i] = moverTargetX[i];
            moverY[i] = moverTargetY[i];
          }
        }
      }
    }
  }

  private static void drawProjectiles(Graphics graphics)
  {
    for (int i = 0; i < 30; i++) {
      switch (moverType[i]) {
      case 1:
      {
        int dx;
        int dy;
        if (moverX[i] > moverStartX[i]) {
          if (moverY[i] > moverStartY[i]) {
            dx = 7;
            dy = 6;
          } else {
            dx = 7;
            dy = -1;
          }
        } else if (moverY[i] > moverStartY[i]) {
          dx = 1;
          dy = 6;
        } else {
          dx = 1;
          dy = -1;
        }
        if (isNearView(unitX[moverSource[i]] + dx, unitY[moverSource[i]] + dy, 6, 7)) {
          sprites[14].setFrame(moverTicks[i] / moverSpeed[i] % 3);
          sprites[14].setPosition(unitX[moverSource[i]] - scrollX + dx,
              unitY[moverSource[i]] - scrollY + barHeight + dy);
          sprites[14].paint(graphics);
        }
        break;
      }
      case 2:
        if (isNearView(moverX[i] - 3, moverY[i] - 3, 7, 7)) {
          sprites[1].setFrame(unitLevels[moverSource[i]]);
          sprites[1].setPosition(moverX[i] - scrollX - 3, moverY[i] - scrollY + barHeight - 3);
          sprites[1].paint(graphics);
        }
        break;
      case 3:
        if (isNearView(moverX[i] - 3, moverY[i] - 3, 7, 7)) {
          sprites[9].setFrame(unitLevels[moverSource[i]]);
          sprites[9].setPosition(moverX[i] - scrollX - 3, moverY[i] - scrollY + barHeight - 3);
          sprites[9].paint(graphics);
        }
        break;
      case 4:
        for (int j = 0; j <= unitLevels[moverSource[i]]; j++) {
          drawWobblyLine(graphics, 8, moverStartX[i] - scrollX, moverStartY[i] - scrollY + barHeight,
              moverTargetX[i] - scrollX, moverTargetY[i] - scrollY + barHeight, 16759127, 16777215);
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
          graphics.drawImage(debrisImages[i], debrisX[i] - scrollX, debrisY[i] - scrollY + barHeight, Graphics.HCENTER | Graphics.VCENTER);
        } else {
          graphics.setColor(debrisColor[i]);
          graphics.fillRect(debrisX[i] - scrollX - debrisSize[i] / 2,
              debrisY[i] - scrollY + barHeight - debrisSize[i] / 2, debrisSize[i], debrisSize[i]);
        }
      }
    }
  }

  private static void resetArcs()
  {
    fillEmpty(arcPosX);
    runGc();
  }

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
    arcSpinPeriods[index] = period;
    arcBlinkOffTimes[index] = arcSpinPeriods[index];
    arcSpinSteps[index] = step;
    arcSpinTimers[index] = arcSpinPeriods[index];
  }

  private static void updateArcs()
  {
    for (int i = arcPosX.length - 1; i >= 0; i--) {
      if (arcPosX[i] != -1979) {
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
        graphics.drawArc(arcPosX[i] - arcRadiusXs[i] - scrollX, arcPosY[i] - arcRadiusYs[i] - scrollY + barHeight,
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
    textLayout.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));

    menuSelection = 0;
    optionsSelection = 0;
    resetOptions();
    loadOptions();

    menuItems = new Vector();
    menuItems.addElement(readResourceString("38"));
    menuItems.addElement(readResourceString("37"));
    menuItems.addElement(readResourceString("41"));
    menuItems.addElement(readResourceString("39"));
    menuItems.addElement(readResourceString("42"));
    menuItems.addElement(readResourceString("43"));
    pauseMenuItems = new Vector();
    pauseMenuItems.addElement(readResourceString("38"));
    pauseMenuItems.addElement(readResourceString("44"));
    pauseMenuItems.addElement(readResourceString("39"));
    pauseMenuItems.addElement(readResourceString("45"));
    resetDefaultScores();
    loadScores();
    screenState = 1;
    screenState = 19;
  }

  public final void showNotify()
  {
    repaint();
    serviceRepaints();
    Display.getDisplay(GameMidlet.midlet).callSerially(this);
  }

  public final void hideNotify()
  {
    if (screenState == 5) {
      topBarDirty = true;
      bottomBarDirty = true;
      pauseGame();
    }
  }

  private void startNewGame() {
    resetGame();
    nextState = 5;
  }

  private void resetGame() {
    stopMusic();
    wave = 0;
    score = 0;
    pendingLoad = false;
    topBarDirty = true;
    bottomBarDirty = true;
    enterLoading();
  }

  private void enterLoading() {
    System.gc();
    initGame();
    screenState = 13;
    repaint();
    Display.getDisplay(GameMidlet.midlet).callSerially(this);
  }

  void returnToMainMenu() {
    hasSave = hasSavedGame();
    if ((menuSelection == 0) && (!hasSave)) {
      menuSelection = 1;
    }
    playMenuMusic();
    startTransition();
    nextState = 2;
    repaint();
    serviceRepaints();
    Display.getDisplay(GameMidlet.midlet).callSerially(this);
  }

  private void pauseGame()
  {
    topBarDirty = true;
    menuSelection = 0;

    // pausedState holds the state to return to after the pause. States 20 and 22 map back to 7 or 5
    // depending on panelMode.
    pausedState = screenState;

    if ((pausedState == 20) || (pausedState == 22)) {
      pausedState = (panelMode == 2) ? 7 : 5;
    }

    startTransition();
    nextState = 17;
    repaint();
    Display.getDisplay(GameMidlet.midlet).callSerially(this);
  }

  private static void clearArray(Object[] array)
  {
    for (int i = 0; i < array.length; i++)
      array[i] = null;
  }

  private static void fillEmpty(int[] array)
  {
    for (int i = 0; i < array.length; i++)
      array[i] = -1979;
  }

  private static int countActive(int[] array)
  {
    int count = 0;
    for (int value : array) {
      if (value != -1979) {
        count++;
      }
    }
    return count;
  }

  private static void swapElements(int[] array, int i, int j) {
    int temp = array[i];
    array[i] = array[j];
    array[j] = temp;
  }

  private static void compactArray(int[] array) {
    int dst = 0;
    for (int src = 0; src < array.length; 
      src++)
      if (array[src] != -1979) {
        if (dst != src) {
          array[dst] = array[src];
          array[src] = -1979;
        }
        dst++;
      }
  }

  private static int findFreeSlot(int[] array)
  {
    for (int i = 0; i < array.length; i++)
      if (array[i] == -1979)
        return i;
    return -1;
  }

  private void initLevelObjects()
  {
    resetDebris();
    resetArcs();
    fillEmpty(waypointX);
    loadLevel(selectedStage);
  }

  private void initGame()
  {
    pendingEvent = -1979;
    resetEvents();
    resetEnemies();
    initLevelObjects();
    resetHeldKeys();
    resetPlayer();
    resetTowers();
    resetPanelLayout();
    initLayout();
    resetProjectiles();
    clearEffects();
    topBarDirty = true;
    bottomBarDirty = true;
  }

  private static void startTransition()
  {
    fadeOffset = -25;
    fadeIn = false;
    screenState = 3;
  }

  private String loadStageEndText()
  {
    String path = null;
    switch (selectedStage) {
    case 0:
      path = "/6.d";
      break;
    case 1:
      path = "/8.d";
      break;
    case 2:
      path = "/10.d";
      break;
    case 3:
      path = "/12.d";
      break;
    }
    if (path != null) {
      loadText(path);
    }
    return path;
  }

  private String loadWaveText(int code)
  {
    String path = null;
    switch (selectedStage) {
    case 0:
      switch (code) {
      case 0:
        path = "/1.d";
        break;
      case 20:
        path = "/3.d";
        break;
      case 22:
        path = "/4.d";
        break;
      case 36:
        path = "/5.d";
      }

      break;
    case 1:
      switch (code) {
      case 0:
        path = "/7.d";
        break;
      case 24:
        path = "/3.d";
        break;
      case 27:
        path = "/4.d";
      }

      break;
    case 2:
      switch (code) {
      case 0:
        path = "/9.d";
        break;
      case 19:
        path = "/3.d";
        break;
      case 22:
        path = "/4.d";
      }

      break;
    case 3:
      switch (code) {
      case 0:
        path = "/11.d";
        break;
      case 18:
        path = "/3.d";
        break;
      case 20:
        path = "/4.d";
      }

    }

    if (path != null) {
      loadText(path);
    }
    return path;
  }

  private void updateLevelProgress()
  {
    // Running out of health ends the game before anything else is checked. Apart from that,
    // progress waits until no enemies and no effects remain.
    if (health <= 0) {
      nextState = 15;
      loadText("/13.d");
      playGameOverMusic();
      showTextScreen(false, false);
      return;
    }if ((countActive(enemyX) != 0) || (countActiveEffects() != 0)) {
      return;
    }
    clearEffects();

    // purchaseLimit is the number of waypointX entries minus farthestWaypoint. A positive value can route to
    // state 7 instead of straight back into play.
    purchaseLimit = countActive(waypointX) - farthestWaypoint;
    // startNextWave returning -1 means the stage is finished. Stages below 3 lead to state 6, which
    // is the next stage, and the last one leads to state 14. A return of 0 only saves the game.
    int eventCode = startNextWave();
    if (eventCode == -1) {
      nextState = (selectedStage < 3) ? 6 : 14;
      loadStageEndText();

      playLevelCompleteMusic();
      showTextScreen(false, false);
      return;
    }if (eventCode != 0)
    {
      resetProjectiles();
      boolean centered = false;

      if ((selectedStage == 0) && (wave == 0))
      {
        loadText("/2.d");
      }
      else if ((selectedStage == 0) && (wave == 1))
        loadText("/14.d");
      else {
        textBuffer.setLength(0);
        textBuffer.append(readResourceString("58").toLowerCase());
        centered = true;
      }

      if ((purchaseLimit > 0) && ((upgradePoints < 75) || (health < 100)))
        nextState = 7;
      else {
        nextState = 5;
      }

      // pausedState remembers the state that follows, and pendingEvent keeps the event code so that state
      // 5 can show matching text first.
      wave += 1;
      pausedState = nextState;
      pendingEvent = eventCode;
      showTextScreen(true, centered);
      saveGame();
      topBarDirty = true;
      bottomBarDirty = true;
    }
    else {
      saveGame();
      pendingEvent = eventCode;
    }
  }

  private void endGame() {
    switch (screenState)
    {
    default:
      break;
    case 14:
    case 15:
      deleteSave();
      createHighScoreDialog();
      if (dialog.accepts(score)) {
        dialog.setResult(score);
        Display.getDisplay(GameMidlet.midlet).setCurrent(dialog);
        dialog.show();
        Thread.yield();
      } else {
        dialog = null;
        runGc();
      }
      returnToMainMenu();
      menuSelection = (hasSave ? 0 : 1);
    }
  }

  private void updateScreen()
  {
    switch (screenState) {
    case 5:
      // A pending event code is shown once through loadWaveText and then cleared. Codes with no
      // text are simply cleared, and play goes on.
      if (pendingEvent != -1979)
      {
        if (loadWaveText(pendingEvent) != null) {
          pendingEvent = -1979;
          nextState = 5;

          showTextScreen(true, false);
          return;
        }

        pendingEvent = -1979;
      } else if (pendingLoad) {
        textBuffer.setLength(0);
        textBuffer.append(readResourceString("4"));
        pendingLoad = false;
        nextState = 5;
        showTextScreen(true, true);
      }

      updateInput();
      updateUnits();
      updateLevelProgress();
      updateEnemies();
      updateProjectiles();
      updateEffects();
      updateDebris();
      updateArcs();
      break;
    case 6:
      selectedStage += 1;
      if (highestStage < selectedStage) {
        highestStage = selectedStage;
        saveOptions();
      }
      wave = 0;
      nextState = 5;

      enterLoading();
      return;
    case 7:
      initShop();

      openPanel(2);
      return;
    case 21:
    case 22:
      animateBuildPanel();
      return;
    case 24:
      animateTextPanel();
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
      if (fadeOffset <= -37) {
        fadeIn = false;
        screenState = nextState;
      }
    }

    if (screenState == 10)
    {
      screenState = 0;
      createHighScoreDialog();
      Display.getDisplay(GameMidlet.midlet).setCurrent(dialog);
      dialog.show();
      Thread.yield();
    }
  }

    // Tower kinds run from 0 to getMaxTowerType() and levels from 0 to 2. Kind 0 produces the
    // capacity balance that every other kind uses up; kinds 1 to 5 fire shots of their own kind.

    // Range in px: the half side of the square searched for targets. Kind 0 never fires.
    private static int getTowerRange(int kind, int lvl) {
        switch (kind) {
            case 0:  return 0;
            case 1:  return 35 + 7 * lvl;
            case 2:  return 42 + 7 * lvl;
            case 3:  return 56 + 7 * lvl;
            default: return 28 + 7 * lvl;
        }
    }

    private static int getTowerDamage(int kind, int lvl) {
        switch (kind) {
            case 0:  return 0;
            case 1:  return 2 + 2 * lvl;
            case 2:  return 4 + 3 * lvl;
            case 3:  return 10 + 6 * lvl;
            case 4:  return 6 + 4 * lvl;
            default: return 3 + 2 * lvl;
        }
    }

    // Ticks between two shots.
    private static int getTowerDelay(int kind, int lvl) {
        switch (kind) {
            case 0:  return 100;
            case 1:  return 24 - 4 * lvl;
            case 2:  return 40 - 6 * lvl;
            case 3:  return 36 - 6 * lvl;
            case 4:  return 60 - 10 * lvl;
            default: return 90 - 15 * lvl;
        }
    }

    // Shot speed: the ticks a shot advances per update. Never 0, drawProjectiles divides by it.
    private static int getShotSpeed(int kind) {
        switch (kind) {
            case 1:  return 6;
            case 2:  return 4;
            case 3:
            case 4:  return 5;
            default: return 3;
        }
    }

    // Capacity value up to the level: what kind 0 adds to the balance and other kinds take from it.
    private static int getTowerCapacity(int kind, int lvl) {
        switch (kind) {
            case 0:  return 10 * (lvl + 1);
            case 1:  return 5 * (lvl + 1);
            case 2:  return 8 * (lvl + 1);
            case 3:  return 10 * (lvl + 1);
            case 4:  return 15 * (lvl + 1);
            default: return 20 * (lvl + 1);
        }
    }

    // Money paid for the tower up to the level.
    private static int getTowerPrice(int kind, int lvl) {
        switch (kind) {
            case 0:  return 50 * (lvl + 1);
            case 1:  return 40 * (lvl + 1);
            case 2:  return 60 * (lvl + 1);
            case 3:  return 80 * (lvl + 1);
            case 4:  return 100 * (lvl + 1);
            default: return 120 * (lvl + 1);
        }
    }

    // Enemy kinds the tower can hit: 1 ground, 2 air, 3 both, 0 none.
    private static int getTowerTargetKind(int kind) {
        switch (kind) {
            case 0:  return 0;
            case 3:  return 2;
            case 2:
            case 5:  return 3;
            default: return 1;
        }
    }

    // Sprite of the tower kind, three frames per level.
    private static int getTowerSpriteIndex(int kind) {
        switch (kind) {
            case 0:  return 4;
            case 1:  return 3;
            default: return kind + 3;
        }
    }

    private String getTowerName(int kind) {
        return readResourceString(String.valueOf(12 + kind));
    }

    // Each wide bar of the upgrade points that is lit opens one more tower kind.
    private static int getMaxTowerType() {
        int max = 0;
        for (int i = 0; i < 16; i++) {
            if (barPattern[i] == 1 && upgradePoints / 5 >= i) {
                max++;
            }
        }
        return max;
    }

    // Builds a tower of the kind on the 2x2 cells at (x, y). Returns 0 on success, 1 when money
    // is short, 2 when the balance is short, the codes of upgradeUnit.
    private byte buildTower(int x, int y, int kind) {
        if (kind != 0 && balance < getTowerCapacity(kind, 0)) {
            return 2;
        }
        int slot = findFreeSlot(unitX);
        if (money < getTowerPrice(kind, 0) || slot == -1) {
            return 1;
        }
        unitKinds[slot] = kind;
        unitLevels[slot] = 0;
        unitRange[slot] = getTowerRange(kind, 0);
        unitDamage[slot] = getTowerDamage(kind, 0);
        unitDelay[slot] = getTowerDelay(kind, 0);
        unitTimer[slot] = 0;
        unitShotSpeed[slot] = getShotSpeed(kind);
        unitCapacity[slot] = getTowerCapacity(kind, 0);
        unitTargetKind[slot] = getTowerTargetKind(kind);
        unitBuildTimer[slot] = 0;
        unitFiring[slot] = false;
        assignTowerSprite(slot);
        measureTower(slot);
        unitX[slot] = x + 14 - unitWidth[slot] / 2;
        unitY[slot] = y + 14 - unitHeight[slot] / 2 - 2;
        unitOrder[findFreeSlot(unitOrder)] = slot;
        insertTowerSorted(slot);
        for (int i = 0; i < 4; i++) {
            setMapCell(x / 14 + i % 2, y / 14 + i / 2, (byte) 2);
        }
        addMoney(-getTowerPrice(kind, 0));
        balance = netBalance();
        selectUnit(slot);
        playSound(0, 4, 0);
        return 0;
    }

    private static void assignTowerSprite(int slot) {
        unitSprites[slot] = sprites[getTowerSpriteIndex(unitKinds[slot])];
        // A sprite with more than one row of frames gives the towers its rows in turn.
        unitFrameBase[slot] = slot % (unitSprites[slot].getRawFrameCount() / 3);
    }

    private static void measureTower(int slot) {
        unitWidth[slot] = unitSprites[slot].getWidth();
        unitHeight[slot] = unitSprites[slot].getHeight();
    }

    // The slot stands last in unitOrder; it moves in front of every tower lower on the map, so
    // towers further down are painted over those above them.
    private static void insertTowerSorted(int slot) {
        compactArray(unitOrder);
        for (int i = countActive(unitOrder) - 1; i > 0 && unitY[unitOrder[i - 1]] > unitY[slot]; i--) {
            swapElements(unitOrder, i, i - 1);
        }
    }

    private static void removeFromOrder(int slot) {
        for (int i = 0; i < 200; i++) {
            if (unitOrder[i] == slot) {
                unitOrder[i] = -1979;
            }
        }
        compactArray(unitOrder);
    }

    private static void resetTowers() {
        fillEmpty(unitX);
        fillEmpty(unitOrder);
        clearArray(unitSprites);
        selectedUnit = -1979;
    }

    // Drops direction and fire keys still held from before the stage, so the cursor starts still.
    private static void resetHeldKeys() {
        keyStates = 0;
        keyRepeatTimer = 0;
    }

    // Cells: 0 free, 1 blocked, 2 taken by a tower.
    private static void setMapCell(int col, int row, byte type) {
        mapData[col][row] = type;
    }

    private static boolean hasCellType(int col, int row, int width, int height, byte type) {
        for (int i = 0; i < width; i++) {
            for (int j = 0; j < height; j++) {
                if (mapData[col + i][row + j] == type) {
                    return true;
                }
            }
        }
        return false;
    }

    // Builds the stage: its map of free and blocked cells, the route the enemies walk from edge
    // to edge, the waves, and the three tiled layers of ground, road and rock.
    private void loadLevel(int stage) {
        // Columns and rows, then the route as tile column and row pairs.
        int[] route = new int[][]{
                {12, 12, 0, 2, 8, 2, 8, 6, 3, 6, 3, 10, 11, 10},
                {14, 12, 0, 9, 4, 9, 4, 2, 9, 2, 9, 8, 13, 8},
                {12, 14, 2, 0, 2, 5, 9, 5, 9, 9, 4, 9, 4, 13},
                {16, 14, 0, 3, 6, 3, 6, 11, 11, 11, 11, 4, 15, 4}}[stage];
        mapColumns = route[0];
        mapRows = route[1];
        mapWidth = mapColumns * 14;
        mapHeight = mapRows * 14;
        mapData = new byte[mapColumns][mapRows];
        TiledLayer[] layer = new TiledLayer[3];
        layers = new LayerManager();
        for (int i = 2; i >= 0; i--) {
            layer[i] = new TiledLayer(mapColumns, mapRows, images[i == 0 ? 0 : 20 + 2 * i], 14, 14);
            layers.append(layer[i]);
        }
        tiledLayer = layer[0];
        tiledLayer.fillCells(0, 0, mapColumns, mapRows, 1);
        for (int i = 2; i < route.length; i += 2) {
            waypointX[i / 2 - 1] = route[i] * 14 + 7;
            waypointY[i / 2 - 1] = route[i + 1] * 14 + 7;
            // The road runs straight from the previous point to this one.
            int from = i > 2 ? i - 2 : i;
            for (int c = Math.min(route[from], route[i]); c <= Math.max(route[from], route[i]); c++) {
                for (int r = Math.min(route[from + 1], route[i + 1]); r <= Math.max(route[from + 1], route[i + 1]); r++) {
                    mapData[c][r] = 1;
                    layer[1].setCell(c, r, 1);
                }
            }
        }
        for (int c = 0; c < mapColumns; c++) {
            for (int r = 0; r < mapRows; r++) {
                if (mapData[c][r] == 0 && (c * 5 + r * 3 + stage) % 17 == 0) {
                    mapData[c][r] = 1;
                    layer[2].setCell(c, r, 1);
                }
            }
        }
        // One wave per event, from the route's entry. The stages end at events 36, 27, 22 and 20,
        // and each brings more enemy types.
        int last = new int[]{36, 27, 22, 20}[stage];
        for (int i = 0; i <= last; i++) {
            addEvent(i, 2 + i / 4 + stage, (byte) (1 + (3 * i + stage) % (2 + 2 * stage)), (byte) 2, (byte) 0, (byte) 0);
        }
    }

    // Effects play one frame every three ticks: type 0 the upgrade glow (sprite 16), type 1 the
    // explosion of a kill (sprite 12). The effect waits delay steps, then shows for steps steps.
    private static void addEffect(int type, int x, int y, int delay, int steps) {
        int slot = findFreeSlot(effectX);
        if (slot == -1) {
            return;
        }
        effectType[slot] = type;
        effectX[slot] = x;
        effectY[slot] = y;
        effectFrame[slot] = delay * 3;
        effectTimer[slot] = steps * 3;
    }

    private static void updateEffects() {
        for (int i = 0; i < 50; i++) {
            if (effectX[i] != -1979) {
                if (effectFrame[i] > 0) {
                    effectFrame[i]--;
                } else if (--effectTimer[i] <= 0) {
                    effectX[i] = -1979;
                }
            }
        }
    }

    private static void drawEffects(Graphics graphics) {
        for (int i = 0; i < 50; i++) {
            if (effectX[i] != -1979 && effectFrame[i] == 0) {
                Sprite sprite = sprites[effectType[i] == 0 ? 16 : 12];
                int frames = sprite.getRawFrameCount();
                sprite.setFrame(frames - 1 - (effectTimer[i] - 1) / 3 % frames);
                sprite.setPosition(effectX[i] - scrollX, effectY[i] - scrollY + barHeight);
                sprite.paint(graphics);
            }
        }
    }

    private static void clearEffects() {
        fillEmpty(effectX);
    }

    private static int countActiveEffects() {
        return countActive(effectX);
    }

    // The shop between waves: prices of one upgrade point and of one health point grow with the
    // stage, and no amount is chosen yet.
    private static void initShop() {
        pointPrice = 15 * (selectedStage + 1);
        healthPrice = 10 * (selectedStage + 1);
        pointsToBuy = 0;
        healthToBuy = 0;
    }

    private static void confirmPurchase() {
        addMoney(-(pointPrice * pointsToBuy + healthPrice * healthToBuy));
        upgradePoints += pointsToBuy;
        health += healthToBuy;
        pointsToBuy = 0;
        healthToBuy = 0;
        topBarDirty = true;
        bottomBarDirty = true;
    }

    // Plays one clip, so a new sound setting is heard at once (silent when switched off).
    private void previewSound() {
        playSound(1, 0, 0);
    }

    // Layout of the high-score dialog: the space around a row's text, and around its title.
    private static int getRowPadding() {
        return 1;
    }

    private static int getPadding() {
        return 1;
    }
}
