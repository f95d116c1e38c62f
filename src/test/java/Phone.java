import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

/**
 * The game started in MicroEmulator's headless host, in the test's JVM, and driven on the host's
 * event thread, where the game's loop and key handlers run too.
 */
final class Phone {
    static GameScreen game;

    static GameScreen start() {
        if (game == null) {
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
            key(-6);
            key(53);
            waitForState(16);
            key(53);
        } else if (GameScreen.screenState != 2) {
            onPhone(() -> game.finishLoading());
        }
        waitForState(2);
        return game;
    }

    static Displayable current() {
        return Display.getDisplay(GameMidlet.midlet).getCurrent();
    }

    static void onPhone(Runnable action) {
        CountDownLatch done = new CountDownLatch(1);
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
            game.keyPressed(code);
            game.keyReleased(code);
        });
    }

    static void tap(int x, int y) {
        onPhone(() -> game.pointerPressed(x, y));
    }

    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static void waitForState(int state) {
        waitFor("state " + state + " (now " + GameScreen.screenState + ")", () -> GameScreen.screenState == state);
    }
}
