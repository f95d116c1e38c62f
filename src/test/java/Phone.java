import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.microemu.app.Headless;

/**
 * The game started in MicroEmulator's headless host, in the test's JVM, and driven on the host's
 * event thread, where the game's loop and key handlers run too.
 */
final class Phone {
    /**
     * One game runs for the whole JVM and is shared by every test class, so its state carries from
     * test to test.
     */
    static GameScreen game;

    static GameScreen start() {
        if (game == null) {
            // Record stores live in memory, so every JVM starts without stores. The system class
            // loader makes the game's classes the ones whose static fields the tests read.
            Headless.main(new String[]{"--usesystemclassloader", "--rms", "memory", "--device", "phone/device.xml", "GameMidlet"});
            waitFor("the game screen", () -> GameMidlet.midlet != null && current() instanceof GameScreen);
            game = (GameScreen) current();
        }
        return game;
    }

    // The main menu, reached from the sound prompt the first time and through the game's own
    // way back to the menu afterwards.
    static GameScreen mainMenu() {
        start();
        if (GameScreen.screenState == 19) {
            // Once after start the game shows the sound prompt, which takes these keys before the
            // menu.
            key(-6);
            key(53);
            waitForState(16);
            key(53);
        } else if (GameScreen.screenState != 2) {
            // the high-score screen's soft key leads back to the menu: after the name, if one is
            // asked, the table
            while (current() instanceof DialogScreen) {
                // One soft key for each screen in turn, the name entry first and then the table;
                // the pause lets the display change.
                onPhone(() -> ((DialogScreen) current()).keyPressed(-6));
                sleep(100);
            }
            onPhone(() -> game.returnToMainMenu());
        }
        waitForState(2);
        return game;
    }

    // Record 1 of store "A", the options: sound effects on, their volume, music on, its volume,
    // vibration on, the highest stage unlocked.
    static DataInputStream options() throws Exception {
        RecordStore store = RecordStore.openRecordStore("A", false);
        // getRecord hands back its own byte array, so the stream still reads after the store is
        // closed.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        return in;
    }

    static Displayable current() {
        return Display.getDisplay(GameMidlet.midlet).getCurrent();
    }

    static void onPhone(Runnable action) {
        CountDownLatch done = new CountDownLatch(1);
        // The action runs on the event thread between the game's own events, so it never races the
        // game's loop.
        Display.getDisplay(GameMidlet.midlet).callSerially(() -> {
            try {
                action.run();
            } finally {
                done.countDown();
            }
        });
        try {
            done.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    // A key pressed and let go on the game screen.
    static void key(int code) {
        onPhone(() -> {
            // Press and release happen in one call on the event thread, so no tick of the game's
            // loop falls between them.
            game.keyPressed(code);
            game.keyReleased(code);
        });
    }

    // A key held down for some ticks of the game's loop, as a thumb would, until it has done what
    // it should.
    static void hold(int code, String what, BooleanSupplier done) {
        // Some keys act only in a tick of the loop while they are held, so the key stays down
        // until the condition holds.
        onPhone(() -> game.keyPressed(code));
        try {
            waitFor(what, done);
        } finally {
            onPhone(() -> game.keyReleased(code));
        }
        // Gives the loop time to see the release before the next key.
        sleep(60);
    }

    // The map cursor moved by one cell with a number key.
    static void move(int code) {
        int x = GameScreen.cursorX;
        int y = GameScreen.cursorY;
        hold(code, "the cursor to move", () -> GameScreen.cursorX != x || GameScreen.cursorY != y);
    }

    // Fire on the map cursor's cell, until a panel opens.
    static void fireOnMap() {
        // State 22 leads on to 20, so whichever is reached first is accepted before waiting for
        // 20.
        hold(53, "a panel to open", () -> GameScreen.screenState == 22 || GameScreen.screenState == 20);
        waitForState(20);
    }

    // A tower of the kind built on the cursor's cells through the build panel; its slot.
    static int build(int kind) {
        fireOnMap();
        while (GameScreen.panelCursor < kind) {
            key(54);
        }
        key(53);
        waitForState(5);
        return GameScreen.selectedUnit;
    }

    // Plays the stage from the stage list, past its message and its opening text.
    static GameScreen play(int stage) {
        mainMenu();
        // Three stages unlocked, so the stage list is shown and any of stages 0 to 3 can be
        // chosen.
        GameScreen.highestStage = 3;
        while (GameScreen.menuSelection != 1) {
            key(54);
        }
        key(53);
        waitForState(8);
        GameScreen.selectedStage = stage;
        key(53);
        waitForState(13);
        // Fire on the stage's message, then its opening text.
        key(53);
        readText();
        waitForState(5);
        return game;
    }

    // A text shown over the game, read to its end and closed with fire.
    static void readText() {
        waitForState(23);
        key(53);
    }

    // Leaves one enemy that waits to walk for good, so that no wave ends while a test plays.
    static void holdWaves() {
        onPhone(() -> {
            for (int i = 0; i < 40; i++) {
                // -1979 ends a list or marks an emptied slot in the game's arrays.
                GameScreen.enemyX[i] = -1979;
            }
            GameScreen.enemyX[39] = 0;
            // The last enemy stays in its slot and its spawn delay never runs out within a test.
            GameScreen.enemySpawnDelay[39] = Integer.MAX_VALUE;
        });
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void tap(int x, int y) {
        onPhone(() -> game.pointerPressed(x, y));
    }

    static void waitFor(String what, BooleanSupplier condition) {
        // Waits at most 30 seconds, checking every 20 milliseconds.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    static void waitForState(int state) {
        // The state in the message is the one when the wait began, not when it timed out.
        waitFor("state " + state + " (now " + GameScreen.screenState + ")", () -> GameScreen.screenState == state);
    }
}
