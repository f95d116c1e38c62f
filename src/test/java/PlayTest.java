/*
 * Plays stages on the shared emulated game through Phone and checks the rules of play by reading
 * and setting GameScreen's static arrays and counters between key presses: maps and routes, the
 * stage message and texts, cursor and camera, the build, tower, info and shop panels, shots,
 * kills, escapes, and the end of a stage or the game. Groups of fields are changed inside
 * Phone.onPhone, so they change on the event thread the game's loop runs on, between its ticks.
 * Map positions are in pixels, 14 to a cell, and the tests write -1979 to empty a slot and read it
 * as a list's end.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class PlayTest {
    /**
     * Counts the 30 mover slots whose type is kind; the tests take type 1 as a gun's shot and type
     * 5 as a mortar's, the kind numbers of those towers.
     */
    private static int countShots(int kind) {
        int shots = 0;
        for (int i = 0; i < 30; i++) {
            if (GameScreen.moverType[i] == kind) {
                shots++;
            }
        }
        return shots;
    }

    /**
     * Divides pixels by 14 into cells and tells whether the cell is in the map's outer columns or
     * rows.
     */
    private static boolean edge(int x, int y) {
        return x / 14 == 0 || y / 14 == 0 || x / 14 == GameScreen.mapColumns - 1 || y / 14 == GameScreen.mapRows - 1;
    }

    @Test
    public void eachStageHasAMapARouteFromEdgeToEdgeAndAWaveAtEachOfItsTexts() {
        // For each stage, the event indexes at which a text shows; each must be a real event whose
        // previous event has a chain delay of 0.
        int[][] texts = {{20, 22, 36}, {24, 27}, {19, 22}, {18, 20}};
        for (int stage = 0; stage < 4; stage++) {
            Phone.play(stage);
            // Counts cells by value; the array only has room for values 0 to 2, so any other value
            // fails the test with an index error.
            int[] cells = new int[3];
            for (int c = 0; c < GameScreen.mapColumns; c++) {
                for (int r = 0; r < GameScreen.mapRows; r++) {
                    cells[GameScreen.mapData[c][r]]++;
                }
            }
            assertTrue("free and blocked cells", cells[0] > 0 && cells[1] > 0);
            // The width must pass 128, the view width that scrollX stops at in the cursor test, so
            // every map scrolls.
            assertTrue("a map larger than the screen", GameScreen.mapWidth > 128 && GameScreen.mapHeight > 132);
            int points = 0;
            // Walks the waypoints up to the -1979 end mark: each lies on a cell of value 1 and
            // shares its x or its y with the point before, so the route runs in straight legs.
            while (GameScreen.waypointX[points] != -1979) {
                int x = GameScreen.waypointX[points];
                int y = GameScreen.waypointY[points];
                assertEquals("the road under the route", 1, GameScreen.mapData[x / 14][y / 14]);
                if (points > 0) {
                    assertTrue("straight legs", x == GameScreen.waypointX[points - 1] || y == GameScreen.waypointY[points - 1]);
                }
                points++;
            }
            // The route starts and ends in the map's outer ring of cells.
            assertTrue(edge(GameScreen.waypointX[0], GameScreen.waypointY[0]));
            assertTrue(edge(GameScreen.waypointX[points - 1], GameScreen.waypointY[points - 1]));
            Set<Byte> types = new HashSet<>();
            // The events run up to -1979 in eventEnemyCount, and their enemy types must take more
            // than one value.
            for (int event = 0; GameScreen.eventEnemyCount[event] != -1979; event++) {
                types.add(GameScreen.eventType[event]);
            }
            assertTrue("several enemy types", types.size() > 1);
            for (int text : texts[stage]) {
                assertNotEquals(-1979, GameScreen.eventEnemyCount[text]);
                assertEquals("a wave starts at " + text, 0, GameScreen.eventChainDelay[text - 1]);
            }
        }
    }

    @Test
    public void theStageOpensWithItsMessageAndFireStartsPlay() {
        Phone.mainMenu();
        GameScreen.highestStage = 0;
        Phone.key(53);
        Phone.waitForState(13);
        // After 300 ms the message is still up, so it waits for fire and not for a timer.
        Phone.sleep(300);
        assertEquals(13, GameScreen.screenState);
        Phone.key(53);
        // Fire switches to play, state 5, within the same key handling.
        assertEquals(5, GameScreen.screenState);
        // the stage's opening text follows as soon as its first wave is out
        Phone.readText();
        Phone.waitForState(5);
    }

    @Test
    public void theCursorMovesByKeysAndTapsTheCameraFollowsItAndDraggingScrolls() {
        GameScreen game = Phone.play(0);
        Phone.holdWaves();
        // The cursor starts on cell (4, 4), 56 pixels, and each move is one 14-pixel cell: 6
        // right, 8 down, 1 up and left, 9 down and right.
        assertEquals(56, GameScreen.cursorX);
        assertEquals(56, GameScreen.cursorY);
        Phone.move(54);
        Phone.move(56);
        assertEquals(70, GameScreen.cursorX);
        assertEquals(70, GameScreen.cursorY);
        Phone.move(49);
        assertEquals(56, GameScreen.cursorX);
        assertEquals(56, GameScreen.cursorY);
        Phone.move(57);
        assertEquals(70, GameScreen.cursorX);
        assertEquals(70, GameScreen.cursorY);
        // Moving right until the cursor is two cells from the right edge leaves scrollX at its
        // limit, mapWidth - 128.
        while (GameScreen.cursorX < GameScreen.mapWidth - 28) {
            Phone.move(54);
        }
        assertEquals(GameScreen.mapWidth - 128, GameScreen.scrollX);

        // The tap's y is 14 more than its x, yet both expected values use 10, so the map's view
        // starts 14 pixels below the screen top; the tap is moved back 7 pixels, half a cell,
        // before rounding down to a cell: for scrollX 300, (10 + 300 - 7) / 14 * 14 = 294.
        Phone.tap(10, 14 + 10);
        assertEquals((10 + GameScreen.scrollX - 7) / 14 * 14, GameScreen.cursorX);
        assertEquals((10 + GameScreen.scrollY - 7) / 14 * 14, GameScreen.cursorY);
        // A drag to x 40, 30 pixels right of the tap, scrolls the view 30 pixels left.
        Phone.onPhone(() -> game.pointerDragged(40, 24));
        assertEquals(GameScreen.mapWidth - 128 - 30, GameScreen.scrollX);
    }

    @Test
    public void theBuildPanelChoosesAKindBuildsItAndShowsItsRefusals() {
        GameScreen game = Phone.play(0);
        Phone.holdWaves();
        Phone.fireOnMap();
        // panelMode 0 is the build panel.
        assertEquals(0, GameScreen.panelMode);
        Phone.key(54);
        Phone.key(54);
        // no upgrade points yet: the generator and the gun
        assertEquals(1, GameScreen.panelCursor);
        Phone.key(53);
        // The gun needs a generator, so the panel shows result 2 in state 21 and then returns to
        // state 20.
        assertEquals("no generator, no power", 2, game.panelResult);
        assertEquals(21, GameScreen.screenState);
        Phone.waitForState(20);
        // Left goes back to the generator, kind 0; building it leaves money at 150 and the balance
        // at 10.
        Phone.key(52);
        Phone.key(53);
        Phone.waitForState(5);
        int slot = GameScreen.selectedUnit;
        assertEquals(0, GameScreen.unitKinds[slot]);
        assertEquals(150, GameScreen.money);
        assertEquals(10, GameScreen.balance);
        // A value from cells (4, 4), (5, 5) and (5, 4) around the cursor must come to 2 after the
        // build; the sale test finds (4, 4) and (5, 5) summing to 0 again.
        assertEquals(2, GameScreen.mapData[4][4] + GameScreen.mapData[5][5] - GameScreen.mapData[5][4]);

        Phone.move(54);
        Phone.move(54);
        // Two cells right and with only 30 money, the same choice fails with result 1, and -6
        // closes the panel.
        GameScreen.money = 30;
        Phone.fireOnMap();
        Phone.key(53);
        assertEquals("not enough money", 1, game.panelResult);
        Phone.waitForState(20);
        Phone.key(-6);
        Phone.waitForState(5);
    }

    @Test
    public void theTowerMenuUpgradesAndSellsATower() {
        Phone.play(0);
        Phone.holdWaves();
        int slot = Phone.build(0);
        Phone.fireOnMap();
        // Fire on a built tower opens the tower menu, mode 3; right turns it to the upgrade view,
        // mode 1, and the test waits for state 20 again before firing.
        assertEquals(3, GameScreen.panelMode);
        Phone.key(54);
        assertEquals(1, GameScreen.panelMode);
        Phone.waitForState(20);
        Phone.key(53);
        Phone.waitForState(5);
        // The upgrade costs 50, raises the level to 1 and takes the balance from 10 to 20.
        assertEquals(1, GameScreen.unitLevels[slot]);
        assertEquals(150 - 50, GameScreen.money);
        assertEquals(20, GameScreen.balance);

        Phone.fireOnMap();
        // Left from the tower menu gives the sell view, mode 4; selling empties the slot's x,
        // clears its cells, pays back 75 and brings the balance to 0.
        Phone.key(52);
        assertEquals(4, GameScreen.panelMode);
        Phone.key(53);
        Phone.waitForState(5);
        assertEquals(-1979, GameScreen.unitX[slot]);
        assertEquals("three quarters of 100 back", 100 + 75, GameScreen.money);
        assertEquals(0, GameScreen.mapData[4][4] + GameScreen.mapData[5][5]);
        assertEquals(0, GameScreen.balance);
    }

    @Test
    public void aGunShootsGroundEnemiesInRangeKillsPayAndEscapesCostHealth() {
        Phone.play(0);
        // A generator first, then, two cells right, a gun of kind 1, which needs it.
        Phone.build(0);
        Phone.move(54);
        Phone.move(54);
        int gun = Phone.build(1);
        // Every type-1 mover must come from the gun's slot.
        Phone.waitFor("a shot", () -> countShots(1) > 0);
        for (int i = 0; i < 30; i++) {
            if (GameScreen.moverType[i] == 1) {
                assertEquals(gun, GameScreen.moverSource[i]);
            }
        }
        // A hit shows as an enemy that exists, has finished its spawn delay and has fallen below
        // 15 health.
        Phone.waitFor("a hit", () -> {
            for (int i = 0; i < 40; i++) {
                if (GameScreen.enemyX[i] != -1979 && GameScreen.enemySpawnDelay[i] == 0 && GameScreen.enemyHealth[i] < 15) {
                    return true;
                }
            }
            return false;
        });

        // flyers are not the gun's kind
        Phone.onPhone(() -> {
            for (int i = 0; i < 40; i++) {
                GameScreen.enemyKind[i] = 2;
            }
            for (int i = 0; i < 30; i++) {
                GameScreen.moverType[i] = -1979;
            }
        });
        Phone.sleep(1500);
        assertEquals(0, countShots(1));

        // One-element arrays let the event-thread lambdas hand back the victim's slot and the
        // values read before the kill.
        int[] victim = new int[1];
        int[] before = new int[3];
        Phone.onPhone(() -> {
            // Takes the first enemy that exists and has finished its spawn delay, and makes it a
            // kind-1 walker of type 2 with 1 health, so the next shot kills it.
            while (GameScreen.enemyX[victim[0]] == -1979 || GameScreen.enemySpawnDelay[victim[0]] != 0) {
                victim[0]++;
            }
            GameScreen.enemyKind[victim[0]] = 1;
            GameScreen.enemyType[victim[0]] = 2;
            GameScreen.enemyHealth[victim[0]] = 1;
            before[0] = GameScreen.score;
            before[1] = GameScreen.money;
            before[2] = GameScreen.enemyWaypoint[victim[0]];
        });
        Phone.waitFor("the kill", () -> GameScreen.enemyX[victim[0]] == -1979);
        // The kill adds 2 * (6 - waypoint) to score, 2 * 5 = 10 at waypoint 1, adds 22 to money,
        // and leaves one of the 50 effect slots in use.
        assertEquals(before[0] + 2 * (6 - before[2]), GameScreen.score);
        assertEquals(before[1] + 22, GameScreen.money);
        int effects = 0;
        for (int i = 0; i < 50; i++) {
            effects += GameScreen.effectX[i] != -1979 ? 1 : 0;
        }
        assertEquals(1, effects);

        Phone.onPhone(() -> {
            int e = 0;
            while (GameScreen.enemyX[e] == -1979 || GameScreen.enemySpawnDelay[e] != 0) {
                e++;
            }
            victim[0] = e;
            before[0] = GameScreen.enemyType[e];
            // enemyPosX10 holds tenths of a pixel, as the mortar test's x * 10 shows; 20 pixels
            // past the right edge the enemy escapes, and health drops from 100 by its type.
            GameScreen.enemyPosX10[e] = (GameScreen.mapWidth + 20) * 10;
        });
        Phone.waitFor("the escape", () -> GameScreen.enemyX[victim[0]] == -1979);
        assertEquals(100 - before[0], GameScreen.health);
    }

    @Test
    public void theMortarHitsEveryEnemyAroundItsShotAndSlowsThem() {
        Phone.play(0);
        Phone.holdWaves();
        // Money and 75 upgrade points are given so the build panel reaches kind 5; the generator
        // is upgraded, then 3 and 6 move the cursor to where the mortar goes.
        GameScreen.money = 1000;
        GameScreen.upgradePoints = 75;
        Phone.build(0);
        Phone.fireOnMap();
        Phone.key(54);
        Phone.waitForState(20);
        Phone.key(53);
        Phone.waitForState(5);
        Phone.move(51);
        Phone.move(54);
        int mortar = Phone.build(5);
        assertEquals(5, GameScreen.unitKinds[mortar]);
        // two walkers on the road just above it, the second out of reach of a single shot's aim
        Phone.onPhone(() -> {
            // Two type-3 walkers of 13 by 13 pixels at y 29, at x 85 and 105, 20 pixels apart,
            // with 100 health, no stun, no spawn delay and waypoint 1 next.
            for (int e = 0; e < 2; e++) {
                GameScreen.enemyType[e] = 3;
                GameScreen.enemySprites[e] = GameScreen.sprites[15];
                GameScreen.enemyWidth[e] = 13;
                GameScreen.enemyHeight[e] = 13;
                GameScreen.enemyX[e] = 85 + 20 * e;
                GameScreen.enemyY[e] = 29;
                GameScreen.enemyPosX10[e] = GameScreen.enemyX[e] * 10;
                GameScreen.enemyPosY10[e] = 290;
                GameScreen.enemyDirection[e] = 0;
                GameScreen.enemyWaypoint[e] = 1;
                GameScreen.enemyKind[e] = 1;
                GameScreen.enemySpawnDelay[e] = 0;
                GameScreen.enemyStun[e] = 0;
                GameScreen.enemyHealth[e] = 100;
            }
        });
        Phone.waitFor("a mortar shot", () -> countShots(5) > 0);
        Phone.waitFor("its landing", () -> GameScreen.enemyHealth[0] < 100 && GameScreen.enemyHealth[1] < 100);
        // One landing gives both the same damage and stuns both, which is the slowing.
        assertEquals(GameScreen.enemyHealth[0], GameScreen.enemyHealth[1]);
        assertTrue(GameScreen.enemyStun[0] > 0 && GameScreen.enemyStun[1] > 0);
    }

    @Test
    public void keyZeroAndTheBottomLeftButtonOpenTheInfoPanel() {
        Phone.play(0);
        Phone.holdWaves();
        // Key 0 is held until the info panel's opening state 22 comes, then the panel, mode 5,
        // shows in state 20; 0 again closes it, and a tap at (5, 150) opens it too.
        Phone.hold(48, "the info panel", () -> GameScreen.screenState == 22);
        Phone.waitForState(20);
        assertEquals(5, GameScreen.panelMode);
        Phone.key(48);
        Phone.waitForState(5);
        Phone.tap(5, 150);
        Phone.waitForState(20);
        assertEquals(5, GameScreen.panelMode);
        Phone.key(-6);
        Phone.waitForState(5);
    }

    // Ends the first wave with every walker stopped before the second of the route's six points,
    // which opens the shop after the wave's text.
    private static void openTheShop() {
        // Clearing every enemy ends the wave, and farthestWaypoint 1 records that none got past
        // the route's second point.
        Phone.onPhone(() -> {
            for (int i = 0; i < 40; i++) {
                GameScreen.enemyX[i] = -1979;
            }
            GameScreen.farthestWaypoint = 1;
        });
        Phone.readText();
        Phone.waitForState(20);
    }

    @Test
    public void betweenWavesHeldBackEnemiesOpenTheShopWithinItsAllowance() {
        Phone.play(0);
        // Health is lowered to 90 so that there is health to buy.
        GameScreen.health = 90;
        int money = GameScreen.money;
        openTheShop();
        assertEquals(2, GameScreen.panelMode);
        assertEquals(5, GameScreen.purchaseLimit);
        // The shop allows five purchases in all: three rights buy 3 upgrade points, down moves to
        // health, and of the next five rights only 2 are taken.
        for (int i = 0; i < 3; i++) {
            Phone.key(54);
        }
        Phone.key(56);
        for (int i = 0; i < 5; i++) {
            Phone.key(54);
        }
        assertEquals(3, GameScreen.pointsToBuy);
        assertEquals("the allowance of five", 2, GameScreen.healthToBuy);
        Phone.key(53);
        Phone.waitForState(5);
        // Each point costs 15 and each health 10: money drops by 45 + 20 = 65, and health goes
        // from 90 to 92.
        assertEquals(money - 3 * 15 - 2 * 10, GameScreen.money);
        assertEquals(3, GameScreen.upgradePoints);
        assertEquals(92, GameScreen.health);
    }

    @Test
    public void withTheUpgradePointsFullTheShopShowsHealthOnTopWithItsButtonsBesideIt() {
        Phone.play(0);
        GameScreen.health = 90;
        GameScreen.upgradePoints = 75;
        openTheShop();
        // With 75 upgrade points the shop puts health in its top row and the cursor starts at 1.
        assertEquals(1, GameScreen.panelCursor);
        // the health row's + button, right of its two boxes, in the panel's top row
        int plusX = 12 + 33 + 2 + 2 * (GameScreen.valueBoxWidth + 4) + 12;
        Phone.tap(GameScreen.towerPanelX + plusX + 5, GameScreen.towerPanelY + 13 + 5);
        assertEquals(1, GameScreen.healthToBuy);
    }

    private static int savedHighestStage() throws Exception {
        DataInputStream in = Phone.options();
        // Skips the two switches with their volumes and the vibration switch, five bytes, and
        // reads the highest stage unlocked as an int.
        in.skip(5);
        return in.readInt();
    }

    private static void beatTheLastWave(int lastEvent) {
        Phone.onPhone(() -> {
            // Jumping eventIndex to the stage's last event and clearing every enemy ends that wave
            // at once.
            GameScreen.eventIndex = lastEvent;
            for (int i = 0; i < 40; i++) {
                GameScreen.enemyX[i] = -1979;
            }
        });
    }

    @Test
    public void aStageBeatenShowsItsTextThenStartsAndUnlocksTheNext() throws Exception {
        Phone.play(0);
        GameScreen.highestStage = 0;
        // 36 is stage 0's last text event; after its text, stage 1's message opens, stage 1 is
        // unlocked and store A keeps the unlock.
        beatTheLastWave(36);
        Phone.readText();
        Phone.waitForState(13);
        assertEquals(1, GameScreen.selectedStage);
        assertEquals(1, GameScreen.highestStage);
        assertEquals(1, savedHighestStage());
    }

    @Test
    public void healthAtZeroEndsTheGameWithItsTextAndAHighScoreGoesToTheTable() {
        Phone.play(0);
        // A score of 0 never enters the table, since accepts needs more than 0, so the game goes
        // back to its menu without the dialog.
        GameScreen.score = 0;
        GameScreen.health = 0;
        Phone.readText();
        // a score too low for the table goes straight back to the main menu
        Phone.waitForState(2);
        assertEquals(Phone.game, Phone.current());

        Phone.play(1);
        // 30000 beats the top row, so the name entry opens.
        GameScreen.score = 30000;
        GameScreen.health = 0;
        Phone.readText();
        Phone.waitFor("the name entry", () -> Phone.current() instanceof DialogScreen);
    }

    @Test
    public void theLastStageBeatenIsTheWin() {
        Phone.play(3);
        // A score of 0 keeps the high-score dialog away; after stage 3's last event, 20, the win,
        // state 14 or 3, leads back to the menu.
        GameScreen.score = 0;
        beatTheLastWave(20);
        Phone.readText();
        Phone.waitFor("the win", () -> GameScreen.screenState == 14 || GameScreen.screenState == 3);
        Phone.waitForState(2);
    }
}
