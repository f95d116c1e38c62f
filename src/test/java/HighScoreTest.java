/*
 * Checks the high-score table on the shared emulated game: the menu opens it on the default five
 * rows and a soft key leaves it, and a score good enough takes a typed name, lands in order in the
 * game's vectors and in record store B, and is read back by a new GameScreen. The tests share one
 * game, so their names fix the order they run in.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HighScoreTest {
    private static DialogScreen table() {
        Phone.waitFor("the high-score screen", () -> Phone.current() instanceof DialogScreen);
        return (DialogScreen) Phone.current();
    }

    private static void press(DialogScreen table, int key) {
        Phone.onPhone(() -> table.keyPressed(key));
    }

    /**
     * Reads store B's records from id 1 upwards as "name score, " text; enter deletes and
     * recreates the store, so its rows are numbered from 1.
     */
    private static String storeB() throws Exception {
        RecordStore store = RecordStore.openRecordStore("B", false);
        StringBuilder rows = new StringBuilder();
        for (int id = 1; id < store.getNextRecordID(); id++) {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
            rows.append(in.readUTF()).append(' ').append(in.readInt()).append(", ");
        }
        store.closeRecordStore();
        return rows.toString();
    }

    @Test
    public void a_theTableShowsTheDefaultScoresAndItsSoftKeyReturnsToTheMenu() {
        GameScreen game = Phone.mainMenu();
        while (GameScreen.menuSelection != 4) {
            Phone.key(54);
        }
        Phone.key(53);
        DialogScreen table = table();
        assertEquals("[player, player, player, player, player]", game.highScoreNames.toString());
        assertEquals("[20000, 15000, 10000, 5000, 1000]", game.highScoreValues.toString());
        // Paints the table with no name pending onto an off-screen 128 by 160 image.
        Phone.onPhone(() -> table.paint(Image.createImage(128, 160).getGraphics()));
        press(table, -7);
        Phone.waitFor("the game screen", () -> Phone.current() == game);
        Phone.waitForState(2);
    }

    @Test
    public void b_aNewHighScoreTakesANameLetterByLetterAndIsKeptInStoreB() throws Exception {
        GameScreen game = Phone.play(0);
        GameScreen.score = 12000;
        GameScreen.health = 0;
        Phone.readText();
        DialogScreen table = table();
        // From the start name "A": 2 makes "B", 6 appends "BA", 8 steps A back to Z for "BZ", 6
        // gives "BZA", 4 drops back to "BZ", and two 2s wrap Z to A, then B: "BB".
        press(table, 50);
        press(table, 54);
        press(table, 56);
        press(table, 54);
        press(table, 52);
        press(table, 50);
        press(table, 50);
        Phone.onPhone(() -> table.paint(Image.createImage(128, 160).getGraphics()));
        press(table, 53);
        // 12000 goes in below 15000 at row 2, and the old lowest row, 1000, falls off the five.
        assertEquals("[player, player, BB, player, player]", game.highScoreNames.toString());
        assertEquals("[20000, 15000, 12000, 10000, 5000]", game.highScoreValues.toString());
        assertEquals("player 20000, player 15000, BB 12000, player 10000, player 5000, ", storeB());

        // With the name entered, result is -1 again, so a soft key now leaves the table.
        press(table, -6);
        Phone.waitFor("the game screen", () -> Phone.current() == game);
        Phone.waitForState(2);

        // a new start of the game screen reads the table back
        Phone.onPhone(() -> {
            GameScreen restarted = new GameScreen();
            GameScreen.screenState = 2;
            assertEquals(game.highScoreNames, restarted.highScoreNames);
            assertEquals(game.highScoreValues, restarted.highScoreValues);
        });
    }
}
