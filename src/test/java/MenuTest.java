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
    private static void choose(int entry) {
        while (GameScreen.dirtyMinX != entry) {
            Phone.key(54);
        }
        Phone.key(53);
    }

    @Test
    public void a_leftAndRightWrapAndOfferContinueOnlyWithASavedGame() throws Exception {
        Phone.mainMenu();
        assertEquals(1, GameScreen.dirtyMinX);
        Phone.key(52);
        assertEquals(5, GameScreen.dirtyMinX);
        Phone.key(54);
        assertEquals(1, GameScreen.dirtyMinX);
        // a tap on the left arrow is left too
        Phone.tap(20, 135);
        assertEquals(5, GameScreen.dirtyMinX);

        RecordStore save = RecordStore.openRecordStore("C", true);
        save.addRecord(new byte[]{0}, 0, 1);
        save.closeRecordStore();
        Phone.onPhone(() -> Phone.game.finishLoading());
        Phone.waitForState(2);
        Phone.key(54);
        assertEquals(0, GameScreen.dirtyMinX);
        Phone.key(52);
        assertEquals(5, GameScreen.dirtyMinX);
        RecordStore.deleteRecordStore("C");
        Phone.onPhone(() -> Phone.game.finishLoading());
        Phone.waitForState(2);
    }

    @Test
    public void b_newGameWithNoStageUnlockedStartsStageZeroAtOnce() {
        Phone.mainMenu();
        GameScreen.menuCount = 0;
        GameScreen.dialogX = 2;
        choose(1);
        Phone.waitForState(13);
        assertEquals(0, GameScreen.dialogX);
        assertEquals(5, GameScreen.nextState);
    }

    @Test
    public void c_theStageListChoosesAmongTheUnlockedStagesByKeysAndTaps() {
        Phone.mainMenu();
        GameScreen.menuCount = 2;
        GameScreen.dialogX = 0;
        choose(1);
        Phone.waitForState(8);
        Phone.key(56);
        assertEquals(1, GameScreen.dialogX);
        Phone.key(56);
        Phone.key(56);
        assertEquals(0, GameScreen.dialogX);
        Phone.key(50);
        assertEquals(2, GameScreen.dialogX);
        Phone.key(-6);
        Phone.waitForState(2);

        Phone.key(53);
        Phone.waitForState(8);
        // rows: title row, then a row of fontHeight + 3 a stage, the block centred on the screen
        int rowHeight = GameScreen.fontHeight + 3;
        int row1 = (160 - (rowHeight * 4 - 1 + 6)) / 2 + rowHeight + 5 + rowHeight + 2;
        Phone.tap(64, row1);
        assertEquals(1, GameScreen.dialogX);
        assertEquals(8, GameScreen.screenState);
        Phone.tap(64, row1);
        Phone.waitForState(13);
        assertEquals(1, GameScreen.dialogX);
        GameScreen.menuCount = 0;
    }

    @Test
    public void d_instructionsArePagedAndReturnToTheirEntry() {
        GameScreen game = Phone.mainMenu();
        choose(2);
        Phone.waitForState(12);
        assertTrue(game.pageCount > 1);
        assertEquals(0, game.pageIndex);
        for (int i = 0; i < game.pageCount + 2; i++) {
            Phone.key(56);
        }
        assertEquals(game.pageCount - 1, game.pageIndex);
        Phone.key(50);
        assertEquals(game.pageCount - 2, game.pageIndex);
        // the top half of the screen pages up
        Phone.tap(64, 20);
        assertEquals(game.pageCount - 3, game.pageIndex);
        Phone.key(53);
        Phone.waitForState(2);
        assertEquals(2, GameScreen.dirtyMinX);
    }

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
        Phone.key(54);
        assertFalse(GameScreen.optionOneOn);
        Phone.key(56);
        Phone.key(53);
        assertFalse(GameScreen.musicEnabled2);
        Phone.key(56);
        Phone.key(52);
        assertFalse(GameScreen.musicEnabled);
        Phone.key(-7);
        Phone.waitForState(2);
        assertEquals(3, GameScreen.dirtyMinX);
        assertEquals("vibration false, music false, sound false", savedOptions());

        Phone.key(53);
        Phone.waitForState(9);
        Phone.key(53);
        assertTrue(GameScreen.musicEnabled);
        Phone.key(-6);
        Phone.waitForState(2);
        assertFalse(GameScreen.musicEnabled);

        // a new start of the game screen reads the saved options back
        GameScreen.musicEnabled2 = true;
        Phone.onPhone(() -> {
            new GameScreen();
            GameScreen.screenState = 2;
        });
        assertFalse(GameScreen.musicEnabled2);
        assertFalse(GameScreen.optionOneOn);
    }

    @Test
    public void f_highScoresHandTheDisplayToTheTableAndItsSoftKeyBackToTheMenu() {
        GameScreen game = Phone.mainMenu();
        choose(4);
        Phone.waitFor("the high-score screen", () -> Phone.current() instanceof DialogScreen);
        DialogScreen table = (DialogScreen) Phone.current();
        Phone.onPhone(() -> table.keyPressed(-6));
        Phone.waitFor("the game screen", () -> Phone.current() == game);
        Phone.waitForState(2);
        assertEquals(4, GameScreen.dirtyMinX);
    }

    @Test
    public void z_exitEndsTheMidlet() {
        Phone.mainMenu();
        choose(5);
        Phone.waitFor("the MIDlet to end", () -> MIDletBridge.getMIDletContext(GameMidlet.midlet) == null);
        assertEquals(0, GameScreen.screenState);
    }
}
