import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * The application: creates the one GameScreen, makes it current and ends the program on request.
 */
public final class GameMidlet extends MIDlet {
    /**
     * Set in the constructor; the high-score screen and quit reach the display and the application
     * through it.
     */
    public static GameMidlet midlet;
    // Texts wrap at words; set, they wrap at any character, for languages written without spaces.
    public static boolean charWrapping = false;
    private GameScreen screen = null;

    public GameMidlet() {
        midlet = this;
    }

    protected void startApp() {
        // On a resume the display keeps whatever was current, the game or the high-score dialog.
        if (screen == null) {
            screen = new GameScreen();
            // MicroEmulator's serviceRepaints, which GameScreen.showNotify calls, fails while no
            // screen has been current yet, so a blank form is current for a moment first.
            Display.getDisplay(this).setCurrent(new Form(""));
            Display.getDisplay(this).setCurrent(screen);
        }
    }

    /**
     * Nothing is released on a pause.
     */
    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (screen != null) {
            screen.stopMusic();
        }
    }

    public static void quit() {
        // notifyDestroyed does not call destroyApp, so it is called here to stop the music first.
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
    }
}
