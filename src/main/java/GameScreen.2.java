import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.PlayerListener;

// GameCanvas que maneja y enruta las distintas pantallas
public final class GameScreen extends GameCanvas implements Runnable, PlayerListener {

    // ------------------------------------------------------------------
    // 1. Campos
    //    Recursos compartidos: buffers de texto, imagenes, sprites, font y opciones.
    // ------------------------------------------------------------------

    // --- Imagen de la pantalla de carga
    public static Image sheetImage;

    // --- Buffers de texto reutilizables
    public static final StringBuffer textBuffer = new StringBuffer();
    public static final StringBuffer scratchBuffer = new StringBuffer();

    // imagenes y sprites compartidos
    public static Image[] images = new Image[49];
    public static Sprite[] sprites = null;

    // --- Estado de carga: total de pasos y paso actual
    public int animTick = 0;
    public int loadIndex = 0;

    public Hashtable cache = new Hashtable();

    // --- Recursos visuales comunes
    public static Font font = Font.getFont(0, 0, 8);
    public static int charSpacing;
    public static int fontHeight = font.getHeight();
    public static int columnCount2;

    // --- Estados principales del juego/menu
    // screenState => que pantalla se esta pintando ahora
    // nextState => que estado destino se activa despues de una transicion
    public static int screenState, nextState;

    // estado al que se vuelve al continuar; no es una moneda real
    public static int coins;
    // se pone en 0 al tocar la pantalla durante la carga
    public static int delayLimit = 3000;

    // --- Control de teclas
    public static int bestScore = 9999; // accion de juego de la tecla; 9999 si no hay ninguna
    public static int keyMask = 0; // bitmask de botones mantenidos

    // Se limpia al soltar una tecla
    public static boolean fireHeld = false;

    public static int counterB = 0;

    // Teclas de la pulsacion actual
    public static boolean softLeftPressed, softRightPressed, dataLoaded, leftHeld;
    public static boolean dirty, leftHeld2, downHeld;

    // X izquierda del cartel de mensajes
    public int animFrame = 0;

    // Margen derecho del cartel de mensajes
    public int animTick3 = 0;

    // --- Geometria de las flechas del menu principal
    public int arrowLeftX, arrowRightX, arrowY;

    // --- Opciones
    public static boolean musicEnabled;
    public static byte difficulty;
    public static boolean musicEnabled2;
    public static byte musicVolume;
    public static boolean optionOneOn;

    public static int arcX, arcY, arcRadiusY, arcStartAngle;

    public static byte[] enemyType = new byte[40];
    public static byte[] enemySpeed = new byte[40];

    // Indica si existe una partida guardada.
    public static boolean hasSave;

    // Fila seleccionada en la lista de la pantalla 8
    public static int dialogX;

    // Maximo indice de fila de esa lista
    public static int menuCount = 0;

    public static boolean dirtyFlag;

    public static boolean bottomBarDirty;

    // Desplazamiento vertical del cartel de mensajes
    public static int hudYOffset = 14;

    // --- Texto paginado
    public Vector items;
    public int linesPerPage;
    public int pageIndex;
    public int pageCount;

    // --- Motor de layout de texto principal
    public TextRenderer textLayout = null;

    // --- Seleccion actual en los menus
    public static int dirtyMinX;
    public static int buttonIndex;

    // --- Opciones de menu; comienzan en null ---
    private Vector menuItems = null;
    private Vector altOptionKeys = null;

    /**
     * Taps during the loading screens (1 and 16) only zero the wait, so the loading sequence can
     * go on sooner. Returning true stops pointerPressed from passing the tap to the other
     * handlers.
     */
    private static boolean consumeCancel() {
        switch (screenState) {
            case 1:
            case 16:
                delayLimit = 0;
                return true;
        }
        return false;
    }

    /**
     * Acts on the main menu entry in dirtyMinX. Most entries do not switch screens directly: they
     * set nextState and go through transition state 3.
     */
    private void advanceState() {
        if (dirtyMinX == 0) {
            stopMusic();
            loadGame();
            dirtyFlag = true;
            bottomBarDirty = true;
            repaint();
            Display.getDisplay(GameMidlet.midlet).callSerially(this);
        }
        if (dirtyMinX == 1) {
            if (screenState == 8) {
                stopMusic();
                restartLevel();
                return;
            }

            // With no rows to choose from, the list screen is skipped and the level restarts from
            // row 0.
            if (menuCount == 0) {
                dialogX = 0;
                stopMusic();
                restartLevel();
                return;
            }

            nextState = 8;
            screenState = 3;
            return;
        }
        // carga el texto y lo reparte en paginas
        if (dirtyMinX == 2) {
            // The old page list is dropped before the text is loaded and wrapped again, so that
            // both do not stay in memory at once.
            items = null;
            System.gc();

            loadText("/ins.d");
            int lineHeight = fontHeight + 1;
            // Lines of text that fit between the header, the title row, the bottom bar and the
            // margins. For example, with fontHeight 12 the lineHeight is 13, the reserved height
            // is 5 + 19 + 14 + 5 + 12 = 55, and (160 - 55) / 13 gives 8 lines per page.
            linesPerPage = (160 - (5 + (lineHeight + 6) + (fontHeight + 2) + 5) - 12) / lineHeight;
            textLayout.reset();
            if (!GameMidlet.debugLog) {
                items = textLayout.wrapPlain(textBuffer.toString(), 116);
            } else {
                items = textLayout.wrapDebug(textBuffer.toString(), 116);
                for (int index = 0; index < items.size(); index++) {
                    System.out.println(new StringBuffer().append(index).append(": ").append(items.elementAt(index)).toString());
                }
            }

            // The first two wrapped lines are left out of the page count, and the rest is rounded
            // up to whole pages. For example, 20 items at 8 lines per page gives 18 / 8 = 2, plus
            // 1 for the remainder, so 3 pages.
            pageCount = (items.size() - 2) / linesPerPage + ((items.size() - 2) % linesPerPage > 0 ? 1 : 0);
            pageIndex = 0;
            nextState = 12;
            screenState = 3;
            return;
        }
        if (dirtyMinX == 3) {
            nextState = 9;
            screenState = 3;
            return;
        }
        if (dirtyMinX == 4) {
            nextState = 10;
            screenState = 3;
            return;
        }
        if (dirtyMinX == 5) {
            // screenState is set to 0 before quitting, and handleMenuKey checks for that so it
            // does not repaint.
            screenState = 0;
            GameMidlet.quit();
            return;
        }
    }

    /**
     * Acts on the secondary menu entry in dirtyMinX.
     */
    private void resumeState() {
        // vuelve al estado guardado en coins.
        if (dirtyMinX == 0) {
            bottomBarDirty = true;
            screenState = coins;
            // State 18 is the options screen opened during play. Resuming from it goes to state 5
            // instead.
            if (screenState == 18) {
                screenState = 5;
            }
            repaint();
            Display.getDisplay(GameMidlet.midlet).callSerially(this);
        }

        if (dirtyMinX == 1) {
            nextState = 5;
            resetState();
            repaint();
            Display.getDisplay(GameMidlet.midlet).callSerially(this);
        }

        if (dirtyMinX == 2) {
            nextState = 18;
            screenState = 3;
            repaint();
            Display.getDisplay(GameMidlet.midlet).callSerially(this);
        }

        if (dirtyMinX == 3) {
            saveGame();
            stopMusic();
            finishLoading();
            // Afterwards the main menu cursor is left on the first entry that can be chosen: entry
            // 0 exists only when there is a save.
            dirtyMinX = hasSave ? 0 : 1;
        }
        return;
    }

    private void handleMenuKey(int score) {
        setKeyFlags(score);

        switch (screenState) {
            // --- menu principal ---
            case 2: {
                if (leftHeld) {
                    // Without a save, entry 0 is skipped, so wrapping runs between 1 and the last
                    // item.
                    if (dirtyMinX > (hasSave ? 0 : 1)) {
                        --dirtyMinX;
                    } else {
                        dirtyMinX = menuItems.size() - 1;
                    }
                    resetAndRepaint();
                    return;
                }
                if (dirty) {
                    dirtyMinX = (dirtyMinX < menuItems.size() - 1 ? (dirtyMinX + 1) : (hasSave ? 0 : 1));
                    resetAndRepaint();
                    return;
                }
                if (dataLoaded) {
                    advanceState();
                    if (screenState != 0) {
                        resetAndRepaint();
                    }
                }
                break;
            }

            // --- lista de filas ---
            case 8: {
                if (downHeld) {
                    // The cursor wraps between 0 and menuCount, both ends included.
                    if (dialogX < menuCount) {
                        ++dialogX;
                    } else {
                        dialogX = 0;
                    }
                    resetAndRepaint();
                    return;
                }
                if (leftHeld2) {
                    if (dialogX > 0) {
                        --dialogX;
                    } else {
                        dialogX = menuCount;
                    }
                    resetAndRepaint();
                    return;
                }
                if (dataLoaded) {
                    dirtyMinX = 1;
                    advanceState();
                    resetAndRepaint();
                    return;
                }
                if (softLeftPressed) {
                    nextState = 2;
                    screenState = 3;
                    resetAndRepaint();
                    return;
                }
                break;
            }

            // --- menu de opciones ---
            case 9:
            case 18: {
                if (leftHeld2) {
                    // The options menu has three rows, 0 to 2, and the cursor wraps at both ends.
                    if (buttonIndex > 0) {
                        --buttonIndex;
                    } else {
                        buttonIndex = 2;
                    }
                    resetAndRepaint();
                }

                if (downHeld) {
                    if (buttonIndex < 2) {
                        ++buttonIndex;
                    } else {
                        buttonIndex = 0;
                    }
                    resetAndRepaint();
                }

                if (dirty) {
                    if (buttonIndex == 1) {
                        musicEnabled2 = !musicEnabled2;
                        // Music starts again only on the options screen opened from the main menu
                        // (9). From in-game options (18), turning music on just sets the flag.
                        if (!musicEnabled2) {
                            stopMusic();
                        } else if (screenState == 9) {
                            playMenuMusic();
                        }
                    }
                    if (buttonIndex == -1) {
                        if (musicVolume < 100) {
                            musicVolume += 5;
                        }
                        setMusicVolume(musicVolume);
                    }
                    if (buttonIndex == 2) {
                        musicEnabled = !musicEnabled;
                        resetState2();
                    }
                    if (buttonIndex == -1) {
                        if (difficulty < 100) {
                            difficulty += 5;
                        }
                        resetState2();
                    }
                    if (buttonIndex == 0) {
                        optionOneOn = !optionOneOn;
                        if (optionOneOn) {
                            vibrate2(200);
                        }
                    }
                    resetAndRepaint();
                }

                if (leftHeld) {
                    if (buttonIndex == 1) {
                        musicEnabled2 = !musicEnabled2;
                        if (!musicEnabled2) {
                            stopMusic();
                        } else if (screenState == 9) {
                            playMenuMusic();
                        }
                    }
                    if (buttonIndex == -1) {
                        if (musicVolume > 0) {
                            musicVolume -= 5;
                        }
                        setMusicVolume(musicVolume);
                    }
                    if (buttonIndex == 2) {
                        musicEnabled = !musicEnabled;
                    }
                    if (buttonIndex == -1) {
                        if (difficulty > 0) {
                            difficulty -= 5;
                        }
                        resetState2();
                    }
                    if (buttonIndex == 0) {
                        optionOneOn = !optionOneOn;
                    }
                    resetAndRepaint();
                }

                if (dataLoaded) {
                    if (buttonIndex == 0) {
                        optionOneOn = !optionOneOn;
                        if (optionOneOn) {
                            vibrate2(200);
                        }
                    }
                    if (buttonIndex == 1) {
                        musicEnabled2 = !musicEnabled2;
                        if (!musicEnabled2) {
                            stopMusic();
                        } else if (screenState == 9) {
                            playMenuMusic();
                        }
                    }
                    if (buttonIndex == 2) {
                        musicEnabled = !musicEnabled;
                    }
                    resetAndRepaint();
                }

                // The left soft key reloads the options, which drops the changes. The right soft
                // key saves them. Either way, the screen returns to the screen it was opened from.
                if (softLeftPressed) {
                    stopMusic();
                    loadOptions();
                    if (screenState == 9) {
                        dirtyMinX = 3;
                        finishLoading();
                    }
                    if (screenState == 18) {
                        pauseGame();
                    }
                    resetAndRepaint();
                }

                if (softRightPressed) {
                    saveOptions2();
                    if (screenState == 9) {
                        dirtyMinX = 3;
                        finishLoading();
                    }
                    if (screenState == 18) {
                        pauseGame();
                    }
                }
                break;
            }

            // --- texto paginado ---
            case 12: {
                if (downHeld) {
                    // Paging stops at the first and last page and does not wrap.
                    if (pageIndex < pageCount - 1) {
                        ++pageIndex;
                        resetAndRepaint();
                        return;
                    }
                    break;
                }
                if (leftHeld2) {
                    if (pageIndex > 0) {
                        --pageIndex;
                        resetAndRepaint();
                        return;
                    }
                    break;
                }
                // Confirming or pressing the left soft key leaves the text and returns the main
                // menu cursor to entry 2.
                if (!dataLoaded && !softLeftPressed) {
                    break;
                }
                dirtyMinX = 2;
                finishLoading();
                resetAndRepaint();
                return;
            }

            // --- menu secundario ---
            case 17: {
                if (leftHeld) {
                    if (dirtyMinX > 0) {
                        --dirtyMinX;
                    } else {
                        // The secondary menu has no entry that is skipped, so the cursor wraps
                        // over the full range.
                        dirtyMinX = altOptionKeys.size() - 1;
                    }
                    resetAndRepaint();
                }
                if (dirty) {
                    if (dirtyMinX < altOptionKeys.size() - 1) {
                        ++dirtyMinX;
                    } else {
                        dirtyMinX = 0;
                    }
                    resetAndRepaint();
                }
                if (dataLoaded) {
                    resumeState();
                    resetAndRepaint();
                    return;
                }
                break;
            }
        }
    }

    private boolean hitTestMenu(int score, int y) {
        // Traduce toques en pulsaciones de tecla segun la pantalla.
        int fontH = fontHeight + 2;
        int panelY = 160 - fontH - 4;
        switch (screenState) {
            // --- flechas del menu; sigue con la lista ---
            case 2:
            case 17: {
                // Each arrow hit box is 26x18, set 6 pixels left of and 4 pixels above the arrow.
                // A tap there is fed in as keypad 4 (left) or 6 (right).
                if (pointInRect(score, y, arrowLeftX - 6, arrowY - 4, 26, 18)) {
                    keyPressed(52);
                    return true;
                }
                if (pointInRect(score, y, arrowRightX - 6, arrowY - 4, 26, 18)) {
                    keyPressed(54);
                    return true;
                }
                // The strip between the two arrow boxes acts as keypad 5, which selects the item.
                if (pointInRect(score, y, arrowLeftX + 26, arrowY - 4, arrowRightX - 6 - (arrowLeftX + 26), 18)) {
                    keyPressed(53);
                    return true;
                }
            }

            // --- lista de filas ---
            case 8: {
                // This must match the list layout when drawn: rows are fontHeight + 3 high, the
                // block is centred vertically, and the first row comes after a title row plus 5
                // pixels.
                int rowH = fontHeight + 3;
                int dataRelocStartY = 160 - ((rowH * (menuCount + 2) - 1 + 4 + 2));
                int startY = (dataRelocStartY) / 2;
                int rowY = startY + (rowH + 5);
                for (int idx = 0; idx <= menuCount; ++idx) {
                    if (pointInRect(score, y, 0, rowY, 128, rowH)) {
                        // A first tap on a row only moves the selection. A tap on the row that is
                        // already selected confirms it.
                        if (dialogX == idx) {
                            keyPressed(53);
                        } else {
                            dialogX = idx;
                            repaint();
                        }
                    }
                    rowY += rowH;
                }
                break;
            }

            // --- texto paginado; sigue con las filas de opciones ---
            case 12: {
                // The top half of the screen pages up (keypad 2). The area from the middle down to
                // the bottom bar pages down (keypad 8).
                if (pointInRect(score, y, 0, 0, 128, 80)) {
                    keyPressed(50);
                    return true;
                }
                if (pointInRect(score, y, 0, 80, 128, 80 - (160 - panelY))) {
                    keyPressed(56);
                    return true;
                }
                // The left 50 pixels of the bottom bar act as the left soft key.
                if (pointInRect(score, y, 0, panelY, 50, 160 - panelY)) {
                    keyPressed(-6);
                    return true;
                }
            }

            // --- menu de opciones ---
            case 9:
            case 18: {
                // The three option rows are centred the same way the options menu is drawn. Each
                // row is fontH high, so the tap rows follow one after another.
                int rowGap = fontH + 4 + 2;
                int labelH = fontH;
                int sliderH = fontH;
                int toggleH = fontH;
                int dataRelocStartY = 160 - (rowGap + labelH + sliderH + toggleH);
                int startY = (dataRelocStartY) / 2;
                int rowY = startY + (fontH + 5);
                if (pointInRect(score, y, 0, rowY, 128, fontH)) {
                    if (buttonIndex == 0) {
                        keyPressed(53);
                    } else {
                        buttonIndex = 0;
                        repaint();
                    }
                }
                rowY += fontH;
                if (pointInRect(score, y, 0, rowY, 128, fontH)) {
                    if (buttonIndex == 1) {
                        keyPressed(53);
                    } else {
                        buttonIndex = 1;
                        repaint();
                    }
                }
                rowY += fontH;
                if (pointInRect(score, y, 0, rowY, 128, fontH)) {
                    if (buttonIndex == 2) {
                        keyPressed(53);
                    } else {
                        buttonIndex = 2;
                        repaint();
                    }
                }
                if (pointInRect(score, y, 0, panelY, 50, 160 - panelY)) {
                    keyPressed(-6);
                    return true;
                }
                // The button on the right starts at x 78, which is 128 - 50, and mirrors
                // drawSideButton.
                if (pointInRect(score, y, 78, panelY, 50, 160 - panelY)) {
                    keyPressed(-7);
                    return true;
                }
                break;
            }
        }
        return false;
    }

    /**
     * The soft keys (-6 and -7, compared by absolute value) get no game action, so bestScore stays
     * 9999 for them. Any other key is mapped through getGameAction before the mask is updated.
     */
    public final void keyReleased(int score) {
        // accion de juego de la tecla; las teclas blandas quedan en 9999.
        bestScore = 9999;
        if (Math.abs(score) != Math.abs(-6) && Math.abs(score) != Math.abs(-7)) {
            bestScore = getGameAction(score);
        }

        // Limpia de la mascara los bits de la tecla soltada.
        if (score == 57) {
            // Keys 9, 3, 7 and 1 act as diagonals, so each one clears two direction bits together.
            // The chain stops at the first match, so only one key's bits are cleared per release.
            keyMask &= ~0x60;
        } else if (score == 51) {
            keyMask &= ~0x22;
        } else if (score == 55) {
            keyMask &= ~0x44;
        } else if (score == 49) {
            keyMask &= ~6;
        } else if (score == 56 || bestScore == 6) {
            keyMask &= ~0x40;
        } else if (score == 50 || bestScore == 1) {
            keyMask &= ~2;
        } else if (score == 52 || bestScore == 2) {
            keyMask &= ~4;
        } else if (score == 54 || bestScore == 5) {
            keyMask &= ~0x20;
        } else if (score == 53 || bestScore == 8) {
            keyMask &= ~0x100;
        }

        fireHeld = false;
        handleStateKey(score);
        updateKeys(score);
    }

    public final void pointerDragged(int score, int y) {
        dragScroll(score, y);
    }

    public final void pointerPressed(int score, int y) {
        // 1) Si la pantalla permite cortar el delay, ese toque tiene prioridad.
        // 2) Luego se prueban los demas manejadores hasta que uno lo consuma.
        // 3) Las esquinas inferiores actuan como teclas blandas.
        boolean handled;
        // The handlers are tried in order, and the first one that returns true stops the chain.
        if (!(handled = consumeCancel())) {
            handled = hitTestMenu(score, y);
        }
        if (!handled) {
            handled = handlePointerPressed(score, y);
        }
        if (!handled) {
            handled = handlePointerPress(score, y);
        }
        if (!handled) {
            handlePointerHit(score, y);
        }
        // The bottom-left and bottom-right 32x40 corners act as the left and right soft keys. This
        // happens even if a handler above already consumed the tap.
        if (pointInRect(score, y, 0, 120, 32, 40)) {
            keyReleased(-6);
        }
        if (pointInRect(score, y, 96, 120, 32, 40)) {
            keyReleased(-7);
        }
    }

    private static void drawWobblyLine(Graphics graphics, int spacing, int x0, int y0, int x1, int y1, int color1, int color2) {
        int dx = x1 - x0;
        int dy = y1 - y0;
        int steps;
        if (Math.abs(dx) > Math.abs(dy)) {
            steps = Math.abs(dx);
        } else {
            steps = Math.abs(dy);
        }

        // A segment is drawn only after a random countdown, so the line breaks into jittered
        // pieces. Each piece starts where the previous one ended.
        int countdown = randomIndex(spacing);
        // This is an 8.8 fixed-point step per iteration, equal to dx * 256 / steps. For example,
        // dx 10 over 20 steps gives 128, which is half a pixel per step. The two endpoints must
        // differ; otherwise steps is 0 and the division fails.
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
                // Each vertex is pushed off the exact line by randomInt(4), which gives the
                // wobble.
                int nextX = (fixedX >> 8) + randomInt(4);
                int nextY = (fixedY >> 8) + randomInt(4);
                graphics.setColor(randomIndex(2) == 0 ? color1 : color2);
                graphics.drawLine(x0, y0, nextX, nextY);
                x0 = nextX;
                y0 = nextY;
            }
        }
    }

    /**
     * Tiles along one axis within a clip rectangle. One more tile is drawn once pos reaches the
     * far edge, and the clip cuts off whatever spills past width or height.
     */
    private static void drawTiledImage(Graphics graphics, int imageIndex, int x, int y, int width, int height, boolean horizontal) {
        int tileW = images[imageIndex].getWidth();
        int tileH = images[imageIndex].getHeight();
        int pos;
        if (horizontal) {
            graphics.setClip(x, y, width, tileH);

            pos = x;
            while (true) {
                graphics.drawImage(images[imageIndex], pos, y, 20);
                if (pos >= x + width) {
                    break;
                }
                pos += tileW;
            }
        } else {
            graphics.setClip(x, y, tileW, height);

            pos = y;
            while (true) {
                graphics.drawImage(images[imageIndex], x, pos, 20);
                if (pos >= y + height) {
                    break;
                }
                pos += tileH;
            }
        }

        // The clip is reset to the full 128x160 screen, because the callers assume an unclipped
        // Graphics.
        graphics.setClip(0, 0, 128, 160);
    }

    /**
     * This uses the same tiling rule as drawTiledImage, but with a sprite frame. It moves the
     * shared sprite, so its position is left at the last tile.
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

    // 4. Rendering
    //    paintState(...) pinta pantallas completas.
    //    paintPanels(...) pinta fondos y menus.
    private void paintState(Graphics graphics) {
        switch (screenState) {
            // --- pantalla de carga ---
            case 1: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 160);
                if (sheetImage != null) {
                    graphics.drawImage(sheetImage, 64, 80, 3);
                    return;
                }
                break;
            }

            // --- carga con barra de progreso ---
            case 16: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 160);
                if (sheetImage != null) {
                    graphics.drawImage(sheetImage, 64, 80, 3);
                }
                // The bar is drawn only while there are several steps and the last one has not
                // been reached.
                if (animTick > 0 && loadIndex < animTick - 1) {
                    graphics.setColor(0);
                    graphics.drawLine(13, 143, 115, 143);
                    graphics.drawLine(13, 152, 115, 152);
                    graphics.drawLine(12, 144, 12, 152);
                    graphics.drawLine(115, 144, 115, 152);
                    graphics.setColor(7033144);
                    graphics.fillRect(13, 144, 102, 8);
                    // This is fixed-point arithmetic: loadIndex / (animTick - 1) is scaled by
                    // 24576, which is 96 << 8, and then shifted back down. The result is a width
                    // from 0 to 96 pixels. For example, loadIndex 5 with animTick 11 gives 5/10 of
                    // 96, which is 48. The guard above keeps the divisor positive, and it never
                    // draws a completely full bar.
                    int barWidth = (loadIndex << 8 << 8) / (animTick - 1 << 8) * 24576 >> 8 >> 8;
                    graphics.setColor(16429315);
                    graphics.fillRect(16, 145, barWidth, 6);
                    graphics.setColor(16711679);
                    graphics.fillRect(16, 146, barWidth, 2);
                    graphics.setColor(4008470);
                    // The rest of the 96-pixel track, to the right of the fill, is painted in the
                    // darker colours.
                    graphics.fillRect(16 + barWidth, 145, 96 - barWidth, 2);
                    graphics.setColor(5256989);
                    graphics.fillRect(16 + barWidth, 146, 96 - barWidth, 5);
                }
                return;
            }

            // --- texto centrado con dos teclas blandas ---
            case 19: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 160);
                graphics.setColor(16777215);
                // The strings are looked up by resource key, so the text on screen depends on the
                // loaded resource file.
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

    private void paintPanels(Graphics graphics) {
        switch (screenState) {
            // --- menu principal ---
            case 2: {
                drawSplash(graphics);
                drawSelectionMenu(graphics);
                return;
            }

            // --- transicion: segun el estado destino ---
            case 3: {
                // During a transition the screen behind the target is drawn, so the menu
                // background stays visible.
                switch (nextState) {
                    case 2:
                    case 8:
                    case 9:
                    case 10:
                    case 12: {
                        drawSplash(graphics);
                        drawSelectionMenu(graphics);
                        return;
                    }
                    case 17:
                    case 18: {
                        drawSecondaryMenu(graphics);
                    }
                    default:
                        return;
                }
            }

            // --- lista de filas ---
            case 8: {
                drawSplash(graphics);
                drawItemPanel(graphics);
                break;
            }

            // --- menu de opciones ---
            case 9: {
                drawSplash(graphics);
                drawOptionsMenu(graphics);
                return;
            }

            // --- texto paginado ---
            case 12: {
                drawSplash(graphics);
                drawMainMenu(graphics);
                return;
            }

            // --- menu secundario ---
            case 17: {
                drawSecondaryMenu(graphics);
                return;
            }

            // --- opciones sin fondo ---
            case 18: {
                drawOptionsMenu(graphics);
                return;
            }
        }
        return;
    }

    // --- Boton de tecla blanda en la barra inferior ---
    // A la izquierda si left es true, si no a la derecha.
    private void drawSideButton(Graphics graphics, String label, boolean left) {
        // The bar is one font line plus 2 pixels high and sits 4 pixels above the bottom edge. The
        // buttons are 50 pixels wide.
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
        // With small fonts, a corner sprite (frame 1 on the left, frame 0 on the right) finishes
        // the button. Larger fonts get a plain double border line instead.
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

    private void drawFooter(Graphics graphics) {
        drawSideButton(graphics, readResourceString("52"), true);
    }

    private void drawMessageBox(Graphics graphics, String message) {
        // The box is centred vertically, moved down by half of hudYOffset. It is at least 19
        // pixels high, so the corner images fit.
        int centerY = (160 - fontHeight + hudYOffset) / 2;
        int boxW = 128 - animTick3;
        int boxH;
        if ((boxH = fontHeight + 8) < 19) {
            boxH = 19;
        }

        int boxY = centerY - (boxH - fontHeight) / 2 - 2;
        graphics.setColor(7033144);
        graphics.fillRect(animFrame, boxY, boxW, boxH);
        graphics.setColor(0);
        graphics.drawLine(animFrame + 1, boxY, animFrame + boxW - 1, boxY);
        graphics.drawLine(animFrame, boxY + 1, animFrame, boxY + boxH - 1);
        graphics.drawLine(animFrame + boxW, boxY + 1, animFrame + boxW, boxY + boxH - 1);
        graphics.drawLine(animFrame + 1, boxY + boxH, animFrame + boxW - 1, boxY + boxH);
        graphics.setColor(12630202);
        graphics.drawLine(animFrame + 1, boxY + 2, animFrame + boxW - 2, boxY + 2);
        graphics.drawLine(animFrame + 1, boxY + 4, animFrame + boxW - 2, boxY + 4);
        graphics.drawLine(animFrame + 2, boxY + 1, animFrame + 2, boxY + boxH - 2);
        graphics.drawLine(animFrame + 4, boxY + 1, animFrame + 4, boxY + boxH - 2);
        graphics.drawLine(animFrame + 6, boxY + 1, animFrame + 6, boxY + boxH - 2);
        graphics.drawLine(animFrame + boxW - 2, boxY + 2, animFrame + boxW - 2, boxY + boxH - 2);
        graphics.drawLine(animFrame + 2, boxY + boxH - 2, animFrame + boxW - 2, boxY + boxH - 2);
        graphics.drawImage(images[38], animFrame - 1, boxY - 1, 20);
        // The corner images are anchored top-left (20) and top-right (24) on the two outer edges
        // of the box.
        graphics.drawImage(images[18], animFrame + boxW + 2, boxY - 1, 24);
        graphics.setColor(16777215);
        drawCenteredString(message.toLowerCase(), centerY, graphics);
    }
}
