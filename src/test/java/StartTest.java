/*
 * Tests the first launch: the sound prompt, its two answers and the stored sound settings, then
 * the splash and loading up to the main menu. NAME_ASCENDING runs the tests in order of their
 * letter prefixes, so a_ runs before b_.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import java.io.DataInputStream;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    // Record 1 of store "A": sound effects on, their volume, music on.
    private static boolean[] savedSound() throws Exception {
        DataInputStream in = Phone.options();
        boolean effects = in.readBoolean();
        // The volume byte is read only to skip it, so the next boolean is music.
        in.readByte();
        return new boolean[]{effects, in.readBoolean()};
    }

    @Test
    public void a_opensOnTheSoundPromptAndTheLeftSoftKeyGoesWithSoundOnToTheMainMenu() throws Exception {
        GameScreen game = Phone.start();
        Phone.waitForState(19);
        // The canvas returned by start is the one being shown.
        assertSame(game, Phone.current());

        Phone.key(-6);
        assertEquals(1, GameScreen.screenState);
        assertEquals("[true, true]", java.util.Arrays.toString(savedSound()));
        // fire skips the splash, then the wait after loading
        Phone.key(53);
        Phone.waitForState(16);
        Phone.key(53);
        Phone.waitForState(2);
        // Each of images 0 to 48 must be loaded, except 2 and 27.
        for (int id = 0; id < 49; id++) {
            if (id != 2 && id != 27) {
                assertNotNull("image " + id, GameScreen.images[id]);
            }
        }
        assertNotNull(GameScreen.sheetImage);
        // no saved game: the menu starts on New game, not on Continue
        assertEquals(1, GameScreen.menuSelection);
    }

    @Test
    public void b_aTapOnTheRightCornerOfThePromptTurnsSoundOffAndSavesIt() throws Exception {
        Phone.start();
        // The prompt state is forced on the phone's thread, so the tap lands on the prompt.
        Phone.onPhone(() -> GameScreen.screenState = 19);
        Phone.tap(120, 155);
        assertEquals(1, GameScreen.screenState);
        // The refusal stores both effects and music as off.
        assertEquals("[false, false]", java.util.Arrays.toString(savedSound()));
    }
}
