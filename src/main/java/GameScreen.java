import java.io.DataInputStream;
import java.io.InputStream;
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
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {
    public static Image splashImage;
    public static final StringBuffer textBuffer = new StringBuffer();
    public static final StringBuffer scratchBuffer = new StringBuffer();
    public static Image[] images = new Image[49];
    public static Sprite[] sprites = null;
    public int loadTotal = 0;
    public int loadProgress = 0;
    public static int digitWidth;
    public static int digitHeight;
    public Hashtable stringCache = new Hashtable();
    public static Font font = Font.getFont(0, 0, 8);
    public static int fontHeight = font.getHeight();
    public static int state;
    public static int previousState;
    public static int stateArg;
    public static int timer = 3000;
    private static long lastTickTime = 0L;
    public static int gameAction = 9999;
    public static int keyStates = 0;
    public static boolean keyDown = false;
    public static int lastKeyCode = 0;
    public static boolean leftSoftPressed;
    public static boolean rightSoftPressed;
    public static boolean firePressed;
    public static boolean leftPressed;
    public static boolean rightPressed;
    public static boolean upPressed;
    public static boolean downPressed;
    public static boolean zeroPressed;
    public int pointerX;
    public int pointerY;
    public int originX = 0;
    public int originY = 0;
    public Image bufferImage = null;
    public int menuIndex;
    public int menuScroll;
    public int menuSize;
    public int menuDelay = 120;
    public static RecordStore saveStore = null;
    public static RecordStore settingsStore = null;
    public Vector itemList = new Vector();
    public Vector extraList = new Vector();
    public static final Random random = new Random();
    public static boolean musicEnabled;
    public static byte musicVolume;
    private int currentTrack = 0;
    private Player[] players = new Player[2];
    private String[] playerResources = new String[2];
    private boolean[] playerLooping = new boolean[2];
    public static boolean soundEnabled;
    public static byte soundVolume;
    private Player currentPlayer = null;
    public static boolean paused;
    public GameMenu menu = null;
    public int margin = 5;
    public int innerWidth = 128 - 2 * margin;
    public static int viewX;
    public static int viewY;
    public static byte[][] mapData = (byte[][]) null;
    public LayerManager layerManager;
    public TiledLayer tiledLayer;
    public static int[] effectX = new int[50];
    public static int[] effectY = new int[50];
    public static int[] effectType = new int[50];
    public static int[] effectFrame = new int[50];
    public static int[] effectTimer = new int[50];
    public static int effectCount = 0;
    public static int worldLeft;
    public static int worldTop;
    public static int worldRight;
    public static int worldBottom;
    public static int worldId;
    public static int[] actorX = new int[200];
    public static int[] actorY = new int[200];
    public static int[] actorType = new int[200];
    public static int[] actorState = new int[200];
    public static int[] actorFrame = new int[200];
    public static int[] actorSpeedX = new int[200];
    public static int[] actorSpeedY = new int[200];
    public static int[] actorHealth = new int[200];
    public static int[] actorTimer = new int[200];
    public static int[] actorDirection = new int[200];
    public static int[] actorTarget = new int[200];
    public static int[] actorValue = new int[200];
    public static int[] actorWidth = new int[200];
    public static int[] actorHeight = new int[200];
    public static int[] actorDelay = new int[200];
    public static boolean[] actorActive = new boolean[200];
    public static int[] blinkPattern = {1, 0, 0, 1, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0, 1};
    public static Sprite[] actorSprites = new Sprite[200];
    public static int[] actorLayer = new int[200];
    public static int actorCount;
    public static int playerX;
    public static int playerY;
    public static int playerDir;
    public static int playerFrame;
    public static int playerSpeed;
    public static int playerLives;
    public static boolean playerDead;
    public static int score;
    public static int highScore;
    public static int level;
    public static int stageTime;
    public static int bonus;
    public static boolean levelCleared;
    public static int moveCount;
    public static int timeLeft;
    public static int timeLimit;
    public static int gold;
    public static int energy;
    public static int ammo;
    public static int ammoMax;
    public static int experience;
    public static int rank;
    public static int stage;
    public static int round;
    public static int combo;
    public static int maxCombo;
    public static int kills;
    public static int hits;
    public static int shots;
    public static String statusText;
    public static boolean gameWon;
    public static boolean gameLost;
    public static int resultCode;
    public static Image backgroundImage = null;
    public static Image overlayImage = null;
    public byte difficulty;
    public int frameCounter;
    public static int cameraX;
    public static int cameraY;
    public static int targetX;
    public static int targetY;
    public static int panelX;
    public static int panelY;
    public static int panelWidth;
    public static int panelHeight;
    public static int selectionX;
    public static int selectionY;
    public static int selectionIndex;
    public static int itemCount;
    public static int itemOffset;
    public static int itemPrice;
    public static boolean selectionActive;
    public static int dragStartX;
    public static int dragStartY;
    public static int dragTime;
    public static boolean dragging;
    public static int boardX;
    public static int boardY;
    public static int boardWidth;
    public static int boardHeight;
    public static boolean boardDirty;
    public static int cursorX;
    public static int cursorY;
    public static int scrollX;
    public static int scrollY;
    public static int tileCount;
    public static int columns;
    public static int rows;
    public static int hoverX;
    public static int hoverY;
    public static int hoverIndex;
    public static int selectedTile;
    public static int cellSize = 56;
    public static int cellCount;
    public static int pieceCount = 0;
    public static int[] pieceX = new int[40];
    public static int[] pieceY = new int[40];
    public static byte[] pieceType = new byte[40];
    public static byte[] pieceColor = new byte[40];
    public static int[] pieceTargetX = new int[40];
    public static int[] pieceTargetY = new int[40];
    public static byte[] pieceState = new byte[40];
    public static int[] pieceTimer = new int[40];
    public static byte[] pieceDirection = new byte[40];
    public static int[] pieceSpeedX = new int[40];
    public static int[] pieceSpeedY = new int[40];
    public static byte[] pieceOwner = new byte[40];
    public static byte[] pieceLevel = new byte[40];
    public static byte[] pieceFlags = new byte[40];
    public static int[] pieceValue = new int[40];
    public static Sprite[] pieceSprites = new Sprite[40];
    public static int[] pieceFrame = new int[40];
    public static int bulletCount;
    public static int bulletSpeed;
    public static int bulletDelay;
    public static int[] bulletValue = new int[60];
    public static byte[] bulletX = new byte[60];
    public static byte[] bulletY = new byte[60];
    public static byte[] bulletType = new byte[60];
    public static byte[] bulletDir = new byte[60];
    public static int particleCount;
    public static int[] particleX = new int[30];
    public static int[] particleY = new int[30];
    public static int[] particleSpeedX = new int[30];
    public static int[] particleSpeedY = new int[30];
    public static int[] particleColor = new int[30];
    public static int[] particleLife = new int[30];
    public static int[] particleSize = new int[30];
    public static int[] particleType = new int[30];
    public static int[] particleFrame = new int[30];
    public static int[] particleDelay = new int[30];
    public static int[] particleTargetX = new int[30];
    public static int[] particleTargetY = new int[30];
    public static int[] tileX = new int[200];
    public static int[] tileY = new int[200];
    public static int[] tileType = new int[200];
    public static int[] tileState = new int[200];
    public static int[] tileFrame = new int[200];
    public static int[] tileOwner = new int[200];
    public static int[] tileValue = new int[200];
    public static int[] tileTimer = new int[200];
    public static int[] tileLayer = new int[200];
    public static Image[] tileImages = new Image[200];
    public static int[] tileOffsetX = new int[200];
    public static int[] tileOffsetY = new int[200];
    public static int[] tileWidth = new int[200];
    public static int[] tileHeight = new int[200];
    public static int[] tileColor = new int[200];
    public static int[] tileGroup = new int[200];
    public static int[] tileLink = new int[200];
    public static int[] tileCost = new int[200];
    public static boolean[] tileVisible = new boolean[200];
    public static int[] tileStartX = new int[200];
    public static int[] tileStartY = new int[200];
    public static int[] tileEndX = new int[200];
    public static int[] tileEndY = new int[200];
    public static int[] tileSpeed = new int[200];
    public static int[] tileDelay = new int[200];
    public static int[] tileAngle = new int[200];
    public static boolean resourcesLoaded = false;
    public static boolean effectsOn;
    public static boolean vibrationOn;
    public static boolean helpShown;
    public static boolean tutorialDone;
    public static boolean saveExists;
    public static boolean continueAvailable;
    public static int optionIndex;
    public static int optionCount;
    public static int optionScroll = 0;
    public static int mapColumns;
    public static int mapRows;
    public static int mapWidth;
    public static int mapHeight;
    public static boolean mapLoaded;
    public static boolean mapChanged;
    public static int barHeight = 14;
    public static int[] slotX = new int[15];
    public static int[] slotY = new int[15];
    public Vector lines;
    public int textX;
    public int textY;
    public int textWidth;
    public int textHeight;
    public MessageBox messageBox = null;
    public static int scrollOffset;
    public static int scrollLimit;
    private Vector undoStack = null;
    private Vector redoStack = null;
    public static boolean confirmPending;
    public static int confirmChoice;
    public static boolean exitRequested;

    private void loadImages(byte[] ids) {
        int length = ids.length;
        loadTotal = length;
        for (int i = 0; i < length; i++) {
            // Progress is published and painted before each load, so the loading screen shows item
            // i while image i is still being read.
            loadProgress = i;
            repaint();
            serviceRepaints();
            // Collecting before each image keeps the memory peak to one new image at a time.
            System.gc();
            // Each image is loaded from a resource named "/" plus its decimal id, for example id
            // 29 loads "/29"; the id is also the slot in images.
            images[ids[i]] = loadImage(new StringBuffer().append("/").append(ids[i]).toString());
        }
    }

    private void loadResources() {
        playMenuMusic();
        // Every id here must be below 49, the size of images and sprites; an id that is missing
        // leaves its slot null.
        loadImages(new byte[]{0, 10, 11, 13, 15, 17, 19, 21, 23, 25, 4, 6, 8, 7, 5, 3, 29, 31, 33, 35, 38, 40, 47, 42, 44, 46,
                48, 45, 43, 41, 39, 37, 36, 34, 32, 30, 28, 26, 24, 22, 20, 18, 16, 1, 9, 14, 12});
        // The sprite array is created only after all images are in, so the sprites below index
        // images that are already loaded.
        createSpriteArray();
        // image 10 is a strip of 14 digit glyphs
        digitWidth = images[10].getWidth() / 14;
        // digitWidth and digitHeight match what drawDigits works out, so callers can size number
        // fields without the image.
        digitHeight = images[10].getHeight();
        // Each sprite splits its image into the given columns and rows of frames, so the image
        // size must divide evenly by these counts.
        sprites[11] = createSprite(images[11], 2, 1);
        sprites[13] = createSprite(images[13], 4, 1);
        sprites[15] = createSprite(images[15], 4, 1);
        sprites[17] = createSprite(images[17], 4, 1);
        sprites[19] = createSprite(images[19], 4, 1);
        sprites[21] = createSprite(images[21], 4, 1);
        sprites[23] = createSprite(images[23], 4, 1);
        sprites[25] = createSprite(images[25], 4, 1);
        sprites[4] = createSprite(images[4], 3, 1);
        sprites[6] = createSprite(images[6], 3, 1);
        sprites[8] = createSprite(images[8], 3, 1);
        sprites[7] = createSprite(images[7], 3, 3);
        sprites[5] = createSprite(images[5], 3, 1);
        sprites[3] = createSprite(images[3], 3, 1);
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
        sprites[1] = createSprite(images[1], 3, 1);
        sprites[9] = createSprite(images[9], 3, 1);
        sprites[14] = createSprite(images[14], 3, 1);
        sprites[12] = createSprite(images[12], 4, 1);
        // Set last, so a failure partway through loading leaves the flag false and loading runs
        // again on the next state-16 tick.
        resourcesLoaded = true;
    }

    private static void createSpriteArray() {
        sprites = new Sprite[49];
    }

    // Looks up a text entry in the /s.b resource, a count followed by key/value pairs.
    private String readString(String key) {
        InputStream stream = null;
        try {
            stream = getClass().getResourceAsStream("/s.b");
            DataInputStream in = new DataInputStream(stream);
            // The file is scanned from the start on every call; a missing key reads every pair and
            // returns null, and so does any read error.
            int count = in.readInt();
            while (count > 0) {
                String name = in.readUTF();
                String value = in.readUTF();
                if (name.equals(key)) {
                    // Values are trimmed, so leading or trailing spaces in the resource are never
                    // returned.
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

    private String getString(String key) {
        // Only found values are cached, so a missing key opens and scans the resource again on
        // every lookup.
        if (stringCache.containsKey(key)) {
            return (String) stringCache.get(key);
        }
        String value = readString(key);
        if (value != null) {
            stringCache.put(key, value);
        }
        return value;
    }

    private static String soundPath(int index) {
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
        // Any index outside 0 to 5 gives an empty path.
        return "";
    }

    private void resetAndStart() {
        newGame();
        startLevel(0, 0, 0);
    }

    private void playLevelCompleteMusic() {
        playMusic("/mlc.mid", 1);
    }

    private void playGameOverMusic() {
        playMusic("/mgo.mid", 1);
    }

    private void playMenuMusic() {
        if (!isMusicPlaying()) {
            // Passing -1 appears to request looping play, while the level-end and game-over tunes
            // pass 1; the menu tune only starts when no music is playing, so repeated calls do not
            // restart it.
            playMusic("/mm.mid", -1);
        }
    }

    private static void drawCentered(String text, int y, Graphics graphics) {
        // Anchor 20 is TOP|LEFT; the x value centres the text in the current clip using the shared
        // font, so a different font on the Graphics would draw it off centre.
        graphics.drawString(text, graphics.getClipX() + (graphics.getClipWidth() - font.stringWidth(text)) / 2, y, 20);
    }

    private static void drawLeft(String text, int y, Graphics graphics) {
        graphics.drawString(text, graphics.getClipX() + 3, y, 20);
    }

    private static void drawRight(String text, int y, Graphics graphics) {
        // Leaves a 3 pixel right margin, the same as drawLeft on the left side.
        graphics.drawString(text, graphics.getClipX() + (graphics.getClipWidth() - font.stringWidth(text) - 3), y, 20);
    }

    // Draws text with the digit glyph strip; characters without a glyph leave a small gap.
    private static void drawDigits(String text, int x, int y, Graphics graphics) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        Image image = images[10];
        // Glyphs are in the order "1234567890/x$%", 14 cells wide. For example, if the strip is 98
        // pixels wide, each glyph is 7 pixels and "2" starts at x offset 7.
        int glyphWidth = images[10].getWidth() / 14;
        int height = images[10].getHeight();
        for (int i = 0; i < text.length(); i++) {
            int glyph = "1234567890/x$%".indexOf(text.charAt(i));
            if (glyph < 0) {
                x += 3;
            } else {
                // Clipping to one cell and shifting the strip left by glyph times glyphWidth shows
                // only that glyph. The caller's clip is put back after the loop.
                graphics.setClip(x, y, glyphWidth, height);
                graphics.drawImage(image, x - glyphWidth * glyph, y, 20);
                // Drawn glyphs advance by their width plus 1 pixel of spacing.
                x += glyphWidth + 1;
            }
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static String decodeUtf8(byte[] bytes) {
        int length = bytes.length;
        // The output never has more chars than there are input bytes, so a buffer the size of the
        // input is enough.
        char[] chars = new char[length];
        int count = 0;
        for (int i = 0; i < length; i++) {
            int ch = bytes[i] & 0xff;
            // Only 1, 2 and 3 byte sequences are decoded: lead bytes below 224 are taken as 2 byte
            // sequences and all others as 3 byte ones. Input that ends partway through a sequence
            // throws ArrayIndexOutOfBoundsException.
            if (ch >= 128) {
                if (ch < 224) {
                    i++;
                    ch = (ch & 0x1f) << 6 | bytes[i] & 0x3f;
                } else {
                    i++;
                    int high = (ch & 0xf) << 12 | (bytes[i] & 0x3f) << 6;
                    i++;
                    ch = high | bytes[i] & 0x3f;
                    // skip the byte order mark
                    if (ch == 65279) {
                        continue;
                    }
                }
            }
            chars[count++] = (char) ch;
        }
        return new String(chars, 0, count);
    }

    public final void run() {
        Thread.yield();
        // The tick runs at most once every 40 ms; an early call only reschedules itself through
        // callSerially and returns without stamping lastTickTime, so the next attempt still
        // measures from the last real tick.
        if (System.currentTimeMillis() - lastTickTime < 40L) {
            Display.getDisplay(GameMidlet.instance).callSerially(this);
            return;
        }
        // When another Displayable is current the loop stops without rescheduling, so whatever
        // makes this canvas current again must call callSerially to restart it.
        if (Display.getDisplay(GameMidlet.instance).getCurrent() != this) {
            return;
        }
        switch (state) {
            case 1:
                // Each tick takes 40 ms off the timer, so a value of 3000 lasts about 75 ticks,
                // roughly three seconds.
                if (timer > 0) {
                    timer -= 40;
                } else {
                    // The old splash image is dropped and collected before the next one loads, so
                    // both are never held in memory at once.
                    splashImage = null;
                    System.gc();
                    splashImage = loadImage("/s.png");
                    state = 16;
                    timer = 3000;
                    repaint();
                }
                Display.getDisplay(GameMidlet.instance).callSerially(this);
                break;
            case 3:
                updateIntro();
                repaint();
                Display.getDisplay(GameMidlet.instance).callSerially(this);
                break;
            case 5:
            case 6:
            case 7:
            case 21:
            case 22:
            case 24:
                // The play states fall through into case 13 so they also repaint and reschedule;
                // case 13 alone only repaints and reschedules without updating.
                updatePlay();
            case 13:
                repaint();
                Display.getDisplay(GameMidlet.instance).callSerially(this);
                break;
            case 14:
            case 15:
                // Transition states do not reschedule here, so updateTransition must queue the
                // next tick itself or the loop stops.
                updateTransition();
                break;
            case 16:
                // Resources load once on the first tick of state 16; resourcesLoaded stays true
                // afterwards, so later visits only run the timer.
                if (!resourcesLoaded) {
                    playMenuMusic();
                    loadResources();
                }
                if (timer > 0) {
                    timer -= 40;
                    Display.getDisplay(GameMidlet.instance).callSerially(this);
                    break;
                }
                // Returns before lastTickTime is stamped, and the loop is not rescheduled from
                // here.
                showMainMenu();
                return;
            default:
                break;
        }
        lastTickTime = System.currentTimeMillis();
    }

    private static void updateKeyFlags(int keyCode) {
        // Soft keys are compared by absolute value, so both -6/-7 and 6/7 count. Every flag needs
        // keyDown to be set.
        leftSoftPressed = keyDown && Math.abs(keyCode) == Math.abs(-6);
        rightSoftPressed = keyDown && Math.abs(keyCode) == Math.abs(-7);
        firePressed = keyDown && (keyCode == 53 || gameAction == 8);
        leftPressed = keyDown && (keyCode == 52 || gameAction == 2);
        rightPressed = keyDown && (keyCode == 54 || gameAction == 5);
        upPressed = keyDown && (keyCode == 50 || gameAction == 1);
        downPressed = keyDown && (keyCode == 56 || gameAction == 6);
        zeroPressed = keyDown && keyCode == 48;
    }

    private void clearKeys() {
        // 9999 matches no key code or game action, so all flags end up false.
        lastKeyCode = 9999;
        gameAction = 9999;
        updateKeyFlags(9999);
    }

    private void clearKeysAndRepaint() {
        clearKeys();
        repaint();
        Display.getDisplay(GameMidlet.instance).callSerially(this);
    }

    // Key bits: 0x02 up, 0x04 left, 0x20 right, 0x40 down; fire adds 256.
    private void handleKey(int keyCode) {
        updateKeyFlags(keyCode);
        switch (state) {
            case 5:
            case 20:
            case 23:
                if (keyCode == 57) {
                    // Number keys 9, 3, 7 and 1 each set two direction bits and clear the opposite
                    // ones. For example, 9 sets down and right (0x60) and clears up and left
                    // (0x06).
                    keyStates = keyStates | 0x40 | 0x20;
                    keyStates &= ~6;
                } else if (keyCode == 51) {
                    keyStates = keyStates | 2 | 0x20;
                    keyStates &= ~0x44;
                } else if (keyCode == 55) {
                    keyStates = keyStates | 0x40 | 4;
                    keyStates &= ~0x22;
                } else if (keyCode == 49) {
                    keyStates = keyStates | 2 | 4;
                    keyStates &= ~0x60;
                } else if (keyCode == 56 || gameAction == 6) {
                    keyStates |= 0x40;
                } else if (keyCode == 50 || gameAction == 1) {
                    keyStates |= 2;
                } else if (keyCode == 52 || gameAction == 2) {
                    keyStates |= 4;
                    keyStates &= ~0x20;
                } else if (keyCode == 54 || gameAction == 5) {
                    keyStates |= 0x20;
                    keyStates &= ~4;
                } else if (keyCode == 53 || gameAction == 8) {
                    // Fire adds 256 instead of setting a bit, so each press raises the count in
                    // the bits above the direction bits.
                    keyStates += 256;
                }
                // Pausing is skipped in state 23, and the check against 24 never matches, since
                // only states 5, 20 and 23 reach this line.
                if (rightSoftPressed && state != 23 && state != 24) {
                    openPauseMenu();
                    return;
                }
                break;
            case 13:
                if (firePressed) {
                    // Closing this screen returns to state 7 if that was the previous state; any
                    // other previous state goes to state 5.
                    state = previousState;
                    if (state != 7) {
                        state = 5;
                    }
                    clearKeysAndRepaint();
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

    private void handleDrag(int x, int y) {
        if (state != 5) {
            return;
        }
        // Horizontal scrolling works only on maps wider than the 128 pixel screen, and stays
        // within 0 to mapWidth - 128.
        if (mapWidth > 128) {
            scrollX += pointerX - x;
            if (scrollX < 0) {
                scrollX = 0;
            }
            if (scrollX > mapWidth - 128) {
                scrollX = mapWidth - 128;
            }
        }
        // The vertical view is 160 pixels minus the top and bottom bars. With barHeight 14 that is
        // 132, so scrollY stays within 0 to mapHeight - 132.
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

    private boolean handleTap(int x, int y) {
        switch (state) {
            case 5:
                // The bottom-left 20 by 18 area acts as a button for action 5 before the general
                // map tap is handled.
                if (inRect(x, y, 0, 142, 20, 18)) {
                    runAction(5);
                    clearKeysAndRepaint();
                    return true;
                }
                if (!inRect(x, y, 0, 0, 128, barHeight) && !inRect(x, y, 0, 160 - barHeight, 128, barHeight)) {
                    pointerX = x;
                    pointerY = y;
                    int oldCursorX = cursorX;
                    int oldCursorY = cursorY;
                    // snap to the 14 pixel grid
                    cursorX = (x + scrollX - 7) / 14 * 14;
                    cursorY = (y - barHeight + scrollY - 7) / 14 * 14;
                    if (cursorX < 0) {
                        cursorX = 0;
                    }
                    // The cursor covers a 28 pixel block, so it is held at least 28 pixels from
                    // the map's right and bottom edges.
                    if (cursorX > mapWidth - 28) {
                        cursorX = mapWidth - 28;
                    }
                    if (cursorY < 0) {
                        cursorY = 0;
                    }
                    if (cursorY > mapHeight - 28) {
                        cursorY = mapHeight - 28;
                    }
                    // Tapping the cell that is already selected counts as fire, key 53; tapping
                    // any other cell selects it.
                    if (oldCursorX == cursorX && oldCursorY == cursorY) {
                        keyPressed(53);
                    } else {
                        selectCell(cellIndex(cursorX, cursorY));
                    }
                    return true;
                }
                // A tap on either bar is treated as the right soft key.
                keyPressed(-7);
                return true;
            case 13:
                keyPressed(53);
                return true;
            default:
                pointerX = x;
                pointerY = y;
                return false;
        }
    }

    public final void keyPressed(int keyCode) {
        keyDown = true;
        lastKeyCode = keyCode;
        gameAction = 9999;
        // Soft keys are not mapped to a game action, because getGameAction may not map them or may
        // map them differently on some devices.
        if (Math.abs(lastKeyCode) != Math.abs(-6) && Math.abs(lastKeyCode) != Math.abs(-7)) {
            gameAction = getGameAction(lastKeyCode);
        }
        // Every handler gets each key press in this order; handleKey is last, so state changes
        // made earlier decide what it does.
        handlePopupKey(lastKeyCode);
        handleListKey(lastKeyCode);
        handleScreenKey(lastKeyCode);
        handleKey(lastKeyCode);
    }

    private void handleSplashKey(int keyCode) {
        switch (state) {
            case 1:
            case 16:
                if (firePressed) {
                    timer = 0;
                    return;
                }
                break;
            case 19:
                // Left soft key turns sound and music on and right soft key turns them off; either
                // choice is saved and starts the splash over with a full 3000 ms timer.
                if (Math.abs(keyCode) == Math.abs(-6)) {
                    soundEnabled = true;
                    musicEnabled = true;
                    saveSettings();
                    state = 1;
                    timer = 3000;
                }
                if (Math.abs(keyCode) == Math.abs(-7)) {
                    soundEnabled = false;
                    musicEnabled = false;
                    saveSettings();
                    state = 1;
                    timer = 3000;
                }
                clearKeysAndRepaint();
                return;
            default:
                break;
        }
    }
}
