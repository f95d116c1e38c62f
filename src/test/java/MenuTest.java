/*
 * Drives the main menu of the shared emulated game by number keys, soft keys and taps, and checks
 * each entry by GameScreen's static state numbers: 2 for the menu, 8 for the stage list, 12 for
 * the instructions, 9 for the options, 13 for a stage's message. Options are also checked in
 * record store A, and a saved game is made by a record in store C. The z test ends the MIDlet, so
 * the name order keeps it last.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * Steps right with 6, which wraps, until the wanted entry is selected, then fires with 5.
     */
    private static void choose(int entry) {
        while (GameScreen.menuSelection != entry) {
            Phone.key(54);
        }
        Phone.key(53);
    }

    @Test
    public void a_leftAndRightWrapAndOfferContinueOnlyWithASavedGame() throws Exception {
        Phone.mainMenu();
        // Without a saved game the entries run 1 to 5: left, 4, wraps from 1 to 5 and right, 6,
        // back to 1.
        assertEquals(1, GameScreen.menuSelection);
        Phone.key(52);
        assertEquals(5, GameScreen.menuSelection);
        Phone.key(54);
        assertEquals(1, GameScreen.menuSelection);
        // a tap on the left arrow is left too
        Phone.tap(20, 135);
        assertEquals(5, GameScreen.menuSelection);

        // With a record in store C the menu offers entry 0 too: right now lands on 0 and left
        // wraps from there to 5.
        RecordStore save = RecordStore.openRecordStore("C", true);
        save.addRecord(new byte[]{0}, 0, 1);
        save.closeRecordStore();
        Phone.onPhone(() -> Phone.game.returnToMainMenu());
        Phone.waitForState(2);
        Phone.key(54);
        assertEquals(0, GameScreen.menuSelection);
        Phone.key(52);
        assertEquals(5, GameScreen.menuSelection);
        // The store is deleted and the menu rebuilt so that later tests again find no saved game.
        RecordStore.deleteRecordStore("C");
        Phone.onPhone(() -> Phone.game.returnToMainMenu());
        Phone.waitForState(2);
    }

    @Test
    public void b_newGameWithNoStageUnlockedStartsStageZeroAtOnce() {
        Phone.mainMenu();
        // With only stage 0 unlocked, New game skips the stage list: the stage becomes 0 whatever
        // was chosen, the message state 13 shows and play, state 5, comes next.
        GameScreen.highestStage = 0;
        GameScreen.selectedStage = 2;
        choose(1);
        Phone.waitForState(13);
        assertEquals(0, GameScreen.selectedStage);
        assertEquals(5, GameScreen.nextState);
    }

    @Test
    public void c_theStageListChoosesAmongTheUnlockedStagesByKeysAndTaps() {
        Phone.mainMenu();
        GameScreen.highestStage = 2;
        GameScreen.selectedStage = 0;
        choose(1);
        Phone.waitForState(8);
        // Down, 8, steps through the unlocked stages 0 to 2 and wraps from 2 to 0; up, 2, wraps
        // from 0 to 2. -6 leaves for the menu, still on New game, so fire reopens the list.
        Phone.key(56);
        assertEquals(1, GameScreen.selectedStage);
        Phone.key(56);
        Phone.key(56);
        assertEquals(0, GameScreen.selectedStage);
        Phone.key(50);
        assertEquals(2, GameScreen.selectedStage);
        Phone.key(-6);
        Phone.waitForState(2);

        Phone.key(53);
        Phone.waitForState(8);
        // rows: title row, then a row of fontHeight + 3 a stage, the block centred on the screen
        int rowHeight = GameScreen.fontHeight + 3;
        // For a fontHeight of 10: rowHeight is 13, the block 13 * 4 - 1 + 6 = 57 high, its top
        // (160 - 57) / 2 = 51, and stage 1's row 51 + 13 + 5 + 13 + 2 = 84.
        int row1 = (160 - (rowHeight * 4 - 1 + 6)) / 2 + rowHeight + 5 + rowHeight + 2;
        // The first tap only selects the row; a second tap on the selected row starts that stage.
        Phone.tap(64, row1);
        assertEquals(1, GameScreen.selectedStage);
        assertEquals(8, GameScreen.screenState);
        Phone.tap(64, row1);
        Phone.waitForState(13);
        assertEquals(1, GameScreen.selectedStage);
        // highestStage is static and outlives the test, so it goes back to 0.
        GameScreen.highestStage = 0;
    }

    @Test
    public void d_instructionsArePagedAndReturnToTheirEntry() {
        GameScreen game = Phone.mainMenu();
        choose(2);
        Phone.waitForState(12);
        assertTrue(game.pageCount > 1);
        assertEquals(0, game.pageIndex);
        // Two more downs than there are pages: the index stops at the last page instead of
        // wrapping.
        for (int i = 0; i < game.pageCount + 2; i++) {
            Phone.key(56);
        }
        assertEquals(game.pageCount - 1, game.pageIndex);
        Phone.key(50);
        assertEquals(game.pageCount - 2, game.pageIndex);
        // the top half of the screen pages up
        Phone.tap(64, 20);
        assertEquals(game.pageCount - 3, game.pageIndex);
        // Fire leaves the instructions for the menu, still on entry 2.
        Phone.key(53);
        Phone.waitForState(2);
        assertEquals(2, GameScreen.menuSelection);
    }

    /**
     * Store A's record holds sound on, its volume, music on, its volume, then vibration on; the
     * volumes are skipped and the switches returned in the order the options screen lists them.
     */
    private static String savedOptions() throws Exception {
        DataInputStream in = Phone.options();
        boolean effects = in.readBoolean();
        in.readByte();
        boolean music = in.readBoolean();
        in.readByte();
        return "vibration " + in.readBoolean() + ", music " + music + ", sound " + effects;
    }

    @Test
    public void e_optionsAreSwitchedSavedByTheRightSoftKeyAndDroppedByTheLeft() throws Exception {
        Phone.mainMenu();
        choose(3);
        Phone.waitForState(9);
        assertEquals("vibration true, music true, sound true", savedOptions());
        // The cursor starts on vibration: right switches it, down then fire switches music, down
        // then left switches sound, so all three keys toggle.
        Phone.key(54);
        assertFalse(GameScreen.vibrationEnabled);
        Phone.key(56);
        Phone.key(53);
        assertFalse(GameScreen.musicEnabled);
        Phone.key(56);
        Phone.key(52);
        assertFalse(GameScreen.soundEnabled);
        // -7 keeps the changes and writes them to store A, and the menu is back on entry 3.
        Phone.key(-7);
        Phone.waitForState(2);
        assertEquals(3, GameScreen.menuSelection);
        assertEquals("vibration false, music false, sound false", savedOptions());

        Phone.key(53);
        Phone.waitForState(9);
        // Fire turns sound on again, but -6 leaves without saving, and sound is off as stored.
        Phone.key(53);
        assertTrue(GameScreen.soundEnabled);
        Phone.key(-6);
        Phone.waitForState(2);
        assertFalse(GameScreen.soundEnabled);

        // a new start of the game screen reads the saved options back
        GameScreen.musicEnabled = true;
        Phone.onPhone(() -> {
            new GameScreen();
            // Sets the static screenState back to 2, the menu state, after the constructor has
            // run.
            GameScreen.screenState = 2;
        });
        assertFalse(GameScreen.musicEnabled);
        assertFalse(GameScreen.vibrationEnabled);
    }

    @Test
    public void f_highScoresHandTheDisplayToTheTableAndItsSoftKeyBackToTheMenu() {
        GameScreen game = Phone.mainMenu();
        choose(4);
        Phone.waitFor("the high-score screen", () -> Phone.current() instanceof DialogScreen);
        DialogScreen table = (DialogScreen) Phone.current();
        // -6 over the table hands the display back to the game, whose menu is still on entry 4.
        Phone.onPhone(() -> table.keyPressed(-6));
        Phone.waitFor("the game screen", () -> Phone.current() == game);
        Phone.waitForState(2);
        assertEquals(4, GameScreen.menuSelection);
    }

    @Test
    public void z_exitEndsTheMidlet() {
        Phone.mainMenu();
        choose(5);
        // Exit destroys the MIDlet; the emulator then drops its context, and screenState is left
        // at 0.
        Phone.waitFor("the MIDlet to end", () -> MIDletBridge.getMIDletContext(GameMidlet.midlet) == null);
        assertEquals(0, GameScreen.screenState);
    }
}
