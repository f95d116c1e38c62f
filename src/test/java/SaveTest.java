/*
 * Tests of pausing, the pause menu, and saving and reloading a game, driven through the Phone
 * helper, which sends keys and taps and waits for GameScreen states. Each test starts play with
 * Phone.play and then reads or sets GameScreen's static fields directly. game() turns the state a
 * save should restore into one string, so a snapshot taken while paused can be compared with the
 * state after Continue. saved() tells whether record store "C" exists, and the tests use it to
 * check when a save is written and when it is removed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Test;

public class SaveTest {
    /**
     * Steps the pause menu with key 54 until entry is selected, then picks it with key 53; entry
     * must be reachable by stepping, or the loop does not end.
     */
    private static void pauseMenuEntry(int entry) {
        while (GameScreen.menuSelection != entry) {
            Phone.key(54);
        }
        Phone.key(53);
    }

    // Everything a saved game holds, but the speeds and ticks of shots in flight.
    private static String game() {
        StringBuilder s = new StringBuilder();
        // The fixed values go first in a fixed order, so two snapshots are equal only if every one
        // of these matches.
        int[] values = {GameScreen.selectedStage, GameScreen.wave, GameScreen.cursorX, GameScreen.cursorY,
                GameScreen.scrollX, GameScreen.scrollY, GameScreen.score, GameScreen.money, GameScreen.health,
                GameScreen.upgradePoints, GameScreen.balance, GameScreen.eventIndex, GameScreen.spawnTimer, GameScreen.purchaseLimit};
        s.append(Arrays.toString(values));
        // Slots whose enemyX holds -1979 are skipped, and the slot index is not written, so only
        // the live enemies, in slot order, affect the string.
        for (int i = 0; i < 40; i++) {
            if (GameScreen.enemyX[i] != -1979) {
                s.append(" enemy ").append(Arrays.toString(new int[]{GameScreen.enemyX[i], GameScreen.enemyY[i],
                        GameScreen.enemyType[i], GameScreen.enemySpawnDelay[i], GameScreen.enemyDirection[i],
                        GameScreen.enemyWaypoint[i], GameScreen.enemyHealth[i], GameScreen.enemyStun[i]}));
            }
        }
        // Shot slots are filtered on moverType instead of the x position.
        for (int i = 0; i < 30; i++) {
            if (GameScreen.moverType[i] != -1979) {
                s.append(" shot ").append(Arrays.toString(new int[]{GameScreen.moverType[i], GameScreen.moverX[i],
                        GameScreen.moverY[i], GameScreen.moverTargetX[i], GameScreen.moverTargetY[i],
                        GameScreen.moverDamage[i], GameScreen.moverSource[i], GameScreen.moverTarget[i]}));
            }
        }
        // Towers are filtered on unitX, among 200 slots.
        for (int i = 0; i < 200; i++) {
            if (GameScreen.unitX[i] != -1979) {
                s.append(" tower ").append(Arrays.toString(new int[]{GameScreen.unitX[i], GameScreen.unitY[i],
                        GameScreen.unitKinds[i], GameScreen.unitLevels[i], GameScreen.unitRange[i], GameScreen.unitCapacity[i]}));
            }
        }
        // Every map column is written in full, so any changed tile changes the snapshot.
        for (byte[] column : GameScreen.mapData) {
            s.append(Arrays.toString(column));
        }
        return s.toString();
    }

    private static boolean saved() throws Exception {
        try {
            // Passing false opens the store without creating it. A missing store throws
            // RecordStoreNotFoundException, which means no save; any other failure propagates out
            // of the test.
            RecordStore.openRecordStore("C", false).closeRecordStore();
            return true;
        } catch (RecordStoreNotFoundException e) {
            return false;
        }
    }

    @Test
    public void theRightSoftKeyOrABarTapPausesAndContinueReturnsToPlay() {
        Phone.play(0);
        Phone.holdWaves();
        Phone.key(-7);
        Phone.waitForState(17);
        // The pause menu opens on entry 0, which picking returns to state 5.
        assertEquals(0, GameScreen.menuSelection);
        Phone.key(53);
        assertEquals(5, GameScreen.screenState);
        // A tap at (64, 5) pauses a second time, the bar tap from the test name.
        Phone.tap(64, 5);
        Phone.waitForState(17);
        Phone.key(52);
        assertEquals("the pause menu wraps", 3, GameScreen.menuSelection);
        // From 3, key 54 wraps forward to 0, so key 53 resumes play.
        Phone.key(54);
        Phone.key(53);
        assertEquals(5, GameScreen.screenState);
    }

    @Test
    public void restartStartsTheStageAgain() {
        Phone.play(1);
        Phone.holdWaves();
        Phone.move(54);
        Phone.build(0);
        // A nonzero score makes the reset visible.
        GameScreen.score = 500;
        Phone.key(-7);
        Phone.waitForState(17);
        pauseMenuEntry(1);
        Phone.waitForState(13);
        assertEquals(1, GameScreen.selectedStage);
        // Score 0, money 200 and an empty first tower slot show the stage started fresh, not just
        // resumed.
        assertEquals(0, GameScreen.score);
        assertEquals(200, GameScreen.money);
        assertEquals(-1979, GameScreen.unitX[0]);
        // Restart waits in state 13 until a key is pressed.
        Phone.key(53);
        assertEquals(5, GameScreen.screenState);
    }

    @Test
    public void optionsOverTheGameReturnToThePauseMenuSavedOrDropped() {
        Phone.play(0);
        Phone.holdWaves();
        boolean vibration = GameScreen.vibrationEnabled;
        Phone.key(-7);
        Phone.waitForState(17);
        pauseMenuEntry(2);
        Phone.waitForState(18);
        // Key 53 flips the first option, which the checks below show is vibration.
        Phone.key(53);
        // Leaving with key -7 keeps the flipped value.
        Phone.key(-7);
        Phone.waitForState(17);
        assertEquals(!vibration, GameScreen.vibrationEnabled);
        pauseMenuEntry(2);
        Phone.waitForState(18);
        Phone.key(53);
        // Leaving with key -6 after flipping again drops that change, so the value stays inverted.
        Phone.key(-6);
        Phone.waitForState(17);
        assertEquals(!vibration, GameScreen.vibrationEnabled);
        Phone.key(53);
        assertEquals(5, GameScreen.screenState);
    }

    @Test
    public void hidingTheMidletDuringPlayPausesIt() {
        GameScreen game = Phone.play(0);
        Phone.holdWaves();
        // Showing another Form hides the game canvas; the pause is only requested then, so the
        // test watches nextState rather than screenState.
        Phone.onPhone(() -> Display.getDisplay(GameMidlet.midlet).setCurrent(new Form("")));
        Phone.waitFor("the pause", () -> GameScreen.nextState == 17);
        Phone.onPhone(() -> Display.getDisplay(GameMidlet.midlet).setCurrent(game));
        Phone.waitForState(17);
        Phone.key(53);
        assertEquals(5, GameScreen.screenState);
    }

    @Test
    public void saveAndQuitThenContinueFindsTheSameGame() throws Exception {
        Phone.play(0);
        Phone.build(0);
        Phone.move(54);
        Phone.move(54);
        // Points are raised so the second tower can be built.
        GameScreen.upgradePoints = 40;
        Phone.build(1);
        // Waiting for a live, damaged target with a type 1 shot on its way makes the save hold a
        // shot in flight and a hurt enemy.
        Phone.waitFor("a shot in flight at a hurt enemy", () -> {
            for (int i = 0; i < 30; i++) {
                int target = GameScreen.moverTarget[i];
                if (GameScreen.moverType[i] == 1 && GameScreen.enemyX[target] != -1979 && GameScreen.enemyHealth[target] < 15) {
                    return true;
                }
            }
            return false;
        });
        Phone.key(-7);
        Phone.waitForState(17);
        String paused = game();
        pauseMenuEntry(3);
        // Save and quit leads to state 2 with Continue selected, which shows a save was found.
        Phone.waitForState(2);
        assertEquals("Continue chosen", 0, GameScreen.menuSelection);

        // The fields are wiped on the phone's thread, so matching values after Continue can only
        // come from the store.
        Phone.onPhone(() -> {
            Arrays.fill(GameScreen.unitX, -1979);
            Arrays.fill(GameScreen.enemyX, -1979);
            Arrays.fill(GameScreen.moverType, -1979);
            GameScreen.mapData = new byte[GameScreen.mapColumns][GameScreen.mapRows];
            GameScreen.score = GameScreen.money = GameScreen.health = GameScreen.upgradePoints = 0;
        });
        // Proves the wipe changed the snapshot, so the equality check below means something.
        assertNotEquals(paused, game());
        Phone.key(53);
        Phone.waitForState(13);
        assertEquals(paused, game());
        Phone.key(53);
        assertEquals(5, GameScreen.screenState);
        // the game says it was loaded
        Phone.readText();
        Phone.waitForState(5);
    }

    @Test
    public void aGameThatEndedLeavesNoSave() throws Exception {
        Phone.play(0);
        // Starting the first wave already writes store "C".
        assertTrue("the first wave saves", saved());
        GameScreen.score = 0;
        // Health 0 ends the game.
        GameScreen.health = 0;
        Phone.readText();
        Phone.waitForState(2);
        assertFalse(saved());
        // With no save, the menu starts on entry 1 instead of Continue.
        assertEquals(1, GameScreen.menuSelection);
        if (GameScreen.hasSave) {
            fail("Continue still offered");
        }
    }
}
