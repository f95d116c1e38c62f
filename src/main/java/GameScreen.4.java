import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class GameScreen extends GameCanvas implements Runnable, PlayerListener
{
	public static Image mainImage;
	public static final StringBuffer textBuffer = new StringBuffer();
	public static final StringBuffer stringBuffer = new StringBuffer();
	public static Sprite[] sprites = null;
	public int screenState = 0;
	public static int gameMode;
	public Hashtable resources = new Hashtable();
	public static Font font = Font.getFont(0, 0, 8);
	public static int fontHeight = font.getHeight();
	public static int frameCount;
	public static int selection;
	public static int coins;
	public static int delay = 3000;
	private static long lastTime = 0L;
	public static int tickCount = 0;
	public static boolean paused;
	public static boolean running;
	public static boolean repaintNeeded;
	public int pointerX;
	public int pointerY;
	public int scrollX = 0;
	public int scrollY = 0;
	public int keyCode;
	public int lastKeyCode;
	public int keyTimer;
	public int tickLimit = 120;
	public static RecordStore saveStore = null;
	public static RecordStore settingsStore = null;
	public Vector effects = new Vector();
	public Vector effects2 = new Vector();
	public static final Random random = new Random();
	public static boolean musicEnabled;
	public static byte difficulty;
	private int frameTicks = 0;
	private Player[] players = new Player[2];
	private String[] soundNames = new String[2];
	private boolean[] keyStates = new boolean[2];
	public static boolean musicEnabled2;
	public static byte musicVolume;
	private Player musicPlayer = null;
	public static boolean optionOneOn;
	public DialogScreen dialog = null;
	public int margin = 5;
	public int panelWidth = 128 - 2 * margin;
	public static int mapWidth;
	public static int lives;
	public static byte[][] mapData = null;
	public static int[] waypointX = new int[50];
	public static int[] waypointY = new int[50];
	public static int level;
	public static int[] bulletIds = new int[200];
	public static int[] bulletTargets = new int[200];
	public static int[] bulletKinds = new int[200];
	public static int[] bulletLevels = new int[200];
	public static int[] bulletPixelX = new int[200];
	public static int[] bulletPixelY = new int[200];
	public static int[] bulletAngles = new int[200];
	public static int[] bulletDamage = new int[200];
	public static int[] bulletFrames = new int[200];
	public static int[] bulletSpeeds = new int[200];
	public static int[] bulletSprites = new int[200];
	public static int[] bulletTypes = new int[200];
	public static boolean[] bulletActive = new boolean[200];
	public static int[] bulletOrder = new int[200];
	public static int waveCounter;
	public static int cursorTileX;
	public static int cursorTileY;
	public static int cameraX3;
	public static int cameraY3;
	public static int gold;
	public static int experience;
	public static int energy;
	public static int bonusA;
	public static int bonusB;
	public static int[] blockerX = new int[40];
	public static int[] blockerY = new int[40];
	public static byte[] enemyOffsetX = new byte[40];
	public static byte[] enemyOffsetY = new byte[40];
	public static byte[] enemyType = new byte[40];
	public static int[] enemyState = new int[40];
	public static byte[] enemySpeed = new byte[40];
	public static int[] enemyPosX10 = new int[40];
	public static int[] enemyPosY10 = new int[40];
	public static byte[] enemyDir = new byte[40];
	public static byte[] blockerFlags = new byte[40];
	public static byte[] enemyTarget = new byte[40];
	public static int[] enemyHealth = new int[40];
	public static int[] enemyStun = new int[40];
	public static int animTick2;
	public static int eventIndex;
	public static int[] enemyIds = new int[30];
	public static int[] enemySpeeds = new int[30];
	public static int[] enemyPathIndex = new int[30];
	public static int[] enemyHealth2 = new int[30];
	public static int[] enemyMaxHealth = new int[30];
	public static int[] enemyRewards = new int[30];
	public static int[] enemyPixelX = new int[30];
	public static int[] enemyPixelY = new int[30];
	public static int[] enemyFrames = new int[30];
	public static int[] enemyStates = new int[30];
	public static int[] enemyTimers = new int[30];
	public static int dialogX;
	public static int currentLevel;
	public static int menuCount = 0;
	public static int hudYOffset = 14;
	public int bonusPoints;

private void loadOptions()
	{
		boolean optionsLoaded = true;

		try {
			// Opened with create=false, so if the store is missing the call throws and the catch
			// falls back to defaults. A record that is too short (EOF) does the same.
			saveStore = RecordStore.openRecordStore("A", false);
			RecordEnumeration optionsEnumeration;
			
			optionsEnumeration = saveStore.enumerateRecords(null, null, false);
			int optionsRecordId = optionsEnumeration.nextRecordId();

			byte[] rawOptions = saveStore.getRecord(optionsRecordId);
			DataInputStream optionsStream1;
			optionsStream1 = new DataInputStream(new ByteArrayInputStream(rawOptions));

			musicEnabled = optionsStream1.readBoolean();
			difficulty = optionsStream1.readByte();
			musicEnabled2 = optionsStream1.readBoolean();
			musicVolume = optionsStream1.readByte();
			optionOneOn = optionsStream1.readBoolean();
			// The field order must match saveOptions2 exactly: boolean, byte, boolean, byte,
			// boolean, int.
			menuCount = optionsStream1.readInt();

			saveStore.closeRecordStore();
		}
		catch(Exception exception) {
			optionsLoaded = false;
		}
 
		if(!optionsLoaded) {
			resetOptions();
			saveOptions();
		}
	}

private static void saveOptions2()
	{
		try {
			saveStore = RecordStore.openRecordStore("A", false);
			
			ByteArrayOutputStream optionsDataStream;
			optionsDataStream = new ByteArrayOutputStream();
			DataOutputStream optionsStream;
			optionsStream = new DataOutputStream(optionsDataStream);
			
			optionsStream.writeBoolean(musicEnabled);
			optionsStream.writeByte(difficulty);
			optionsStream.writeBoolean(musicEnabled2);
			optionsStream.writeByte(musicVolume);
			optionsStream.writeBoolean(optionOneOn);
			optionsStream.writeInt(menuCount);
			
			// This overwrites record id 1 in place. The store must already exist because it is
			// opened with create=false; otherwise the failure is silently ignored.
			saveStore.setRecord(1, optionsDataStream.toByteArray(), 0, optionsDataStream.toByteArray().length);
			saveStore.closeRecordStore();
		}
		catch(Exception exception) {
		}
	}

private void writeState(DataOutputStream stateStream) throws IOException
	{
		stateStream.writeInt(dialogX);
		stateStream.writeInt(currentLevel);
		stateStream.writeInt(coins);
		stateStream.writeInt(cursorTileX);
		stateStream.writeInt(cursorTileY);
		stateStream.writeInt(cameraX3);
		stateStream.writeInt(cameraY3);
		stateStream.writeInt(gold);
		stateStream.writeInt(experience);
		stateStream.writeInt(energy);
		stateStream.writeInt(bonusA);
		stateStream.writeInt(eventIndex);

		// -1979 marks an unused slot; only its marker is stored
		for(int i = 0; i < 40; i++) {
			stateStream.writeInt(blockerX[i]);

			if(blockerX[i] == -1979) {
				continue;
			}

			stateStream.writeInt(blockerY[i]);
			stateStream.writeByte(enemyOffsetX[i]);
			stateStream.writeByte(enemyOffsetY[i]);
			stateStream.writeByte(enemyType[i]);
			stateStream.writeByte(enemyState[i]);
			stateStream.writeByte(enemySpeed[i]);
			stateStream.writeByte(enemyDir[i]);
			stateStream.writeByte(blockerFlags[i]);
			stateStream.writeByte(enemyTarget[i]);
			stateStream.writeInt(enemyHealth[i]);
			stateStream.writeInt(enemyStun[i]);
		}

		stateStream.writeInt(animTick2);

		for(int i = 0; i < 30; i++) {
			stateStream.writeInt(enemyIds[i]);

			if(enemyIds[i] == -1979) {
				continue;
			}

			stateStream.writeInt(enemySpeeds[i]);
			stateStream.writeInt(enemyPathIndex[i]);
			stateStream.writeInt(enemyHealth2[i]);
			stateStream.writeInt(enemyMaxHealth[i]);
			stateStream.writeInt(enemyRewards[i]);
			stateStream.writeInt(enemyPixelX[i]);
			stateStream.writeInt(enemyPixelY[i]);
			stateStream.writeInt(enemyFrames[i]);
			stateStream.writeInt(enemyStates[i]);
			stateStream.writeInt(enemyTimers[i]);
		}

		for(int i = 0; i < 200; i++) {
			stateStream.writeInt(bulletIds[i]);

			if(bulletIds[i] == -1979) {
				continue;
			}

			stateStream.writeInt(bulletTargets[i]);
			stateStream.writeByte(bulletKinds[i]);
			stateStream.writeByte(bulletLevels[i]);
			stateStream.writeInt(bulletDamage[i]);
			stateStream.writeByte(bulletTypes[i]);
			stateStream.writeBoolean(bulletActive[i]);
		}

		// The grid size comes from mapWidth and lives at save time and is not written to the
		// stream. readState must see the same sizes.
		for(int i = 0; i < mapWidth; i++) {
			for(int j = 0; j < lives; j++) {
				stateStream.writeByte(mapData[i][j]);
			}
		}

		stateStream.writeInt(level);
		stateStream.writeInt(bonusPoints);
	}

private void saveGame()
	{
		// The old store is removed first, so the new save ends up as the only record in "C". If
		// writing fails, the catch deletes it again, so no partial save is left behind.
		deleteSave();
		ByteArrayOutputStream stateBuffer;
		DataOutputStream stateStream;

		try {
			settingsStore = RecordStore.openRecordStore("C", true);
			stateBuffer = new ByteArrayOutputStream();
			stateStream = new DataOutputStream(stateBuffer);

			writeState(stateStream);
			byte[] rawState = stateBuffer.toByteArray();
			// addRecord on an empty store gives the only record, which loadGame then reads with
			// the first id from an enumeration.
			settingsStore.addRecord(rawState, 0, rawState.length);
			settingsStore.closeRecordStore();
		}
		catch(Exception exception) {
			deleteSave();
		}
		finally {
			if(settingsStore != null) {
				try {
					settingsStore.closeRecordStore();
				}
				catch(Exception exception) {
				}
			}

		}
	}

private static void deleteSave()
	{
		try {
			RecordStore.deleteRecordStore("C");
		}
		catch(Exception exception) {
		}
	}

private void readState(DataInputStream stateStream) throws IOException
	{
		dialogX = stateStream.readInt();
		// resetState runs after dialogX is read but before the other fields, so whatever it clears
		// is overwritten by the stored values that follow.
		resetState();
		currentLevel = stateStream.readInt();
		// The second int written by writeState is coins, but it is read back into selection here,
		// so coins is not restored by a load.
		selection = stateStream.readInt();
		cursorTileX = stateStream.readInt();
		cursorTileY = stateStream.readInt();
		cameraX3 = stateStream.readInt();
		cameraY3 = stateStream.readInt();
		gold = stateStream.readInt();
		experience = stateStream.readInt();
		energy = stateStream.readInt();
		bonusA = stateStream.readInt();
		eventIndex = stateStream.readInt();

		for(int i = 0; i < 40; i++) {
			blockerX[i] = stateStream.readInt();

			if(blockerX[i] == -1979) {
				continue;
			}

			blockerY[i] = stateStream.readInt();
			enemyOffsetX[i] = stateStream.readByte();
			enemyOffsetY[i] = stateStream.readByte();
			enemyType[i] = stateStream.readByte();
			enemyState[i] = stateStream.readByte();
			enemySpeed[i] = stateStream.readByte();
			enemyDir[i] = stateStream.readByte();
			blockerFlags[i] = stateStream.readByte();
			enemyTarget[i] = stateStream.readByte();
			enemyHealth[i] = stateStream.readInt();
			enemyStun[i] = stateStream.readInt();
			// Positions are kept a second time, multiplied by ten (enemyPosX10/Y10), and are
			// rebuilt from the stored coordinates instead of being saved. A slot at x=12 gets
			// enemyPosX10=120.
			enemyPosX10[i] = blockerX[i] * 10;
			enemyPosY10[i] = blockerY[i] * 10;
			setEnemyFrame(i);
			updateEnemySize(i);
		}

		animTick2 = stateStream.readInt();

		for(int i = 0; i < 30; i++) {
			enemyIds[i] = stateStream.readInt();

			if(enemyIds[i] == -1979) {
				continue;
			}

			enemySpeeds[i] = stateStream.readInt();
			// Each saved unit is a block of ints and bytes in a fixed order, and these reads
			// mirror writeState. A field added, dropped or reordered on one side breaks every save
			// already on the device.
			enemyPathIndex[i] = stateStream.readInt();
			enemyHealth2[i] = stateStream.readInt();
			enemyMaxHealth[i] = stateStream.readInt();
			enemyRewards[i] = stateStream.readInt();
			enemyPixelX[i] = stateStream.readInt();
			enemyPixelY[i] = stateStream.readInt();
			enemyFrames[i] = stateStream.readInt();
			enemyStates[i] = stateStream.readInt();
			enemyTimers[i] = stateStream.readInt();
		}

		// The order table is refilled before any slot is read, so it only lists the entries loaded
		// from this save.
		fillEmpty(bulletOrder);

		for(int i = 0; i < 200; i++) {
			bulletIds[i] = stateStream.readInt();

			if(bulletIds[i] == -1979) {
				continue;
			}

			bulletTargets[i] = stateStream.readInt();
			bulletKinds[i] = stateStream.readByte();
			bulletLevels[i] = stateStream.readByte();
			bulletDamage[i] = stateStream.readInt();
			bulletTypes[i] = stateStream.readByte();
			bulletActive[i] = stateStream.readBoolean();
			// Only the kind, level, damage, type and active flag are stored. Reach, upkeep, delay,
			// speed, cost and slot are rebuilt from kind and level, so changing those tables
			// changes loaded entries too.
			bulletPixelX[i] = getTowerReach(bulletKinds[i], bulletLevels[i]);
			bulletPixelY[i] = getTowerUpkeep(bulletKinds[i], bulletLevels[i]);
			bulletAngles[i] = getTowerDelay(bulletKinds[i], bulletLevels[i]);
			bulletFrames[i] = getTowerSpeed(bulletKinds[i]);
			bulletSpeeds[i] = getTowerBuildCost(bulletKinds[i], bulletLevels[i]);
			bulletSprites[i] = getTowerSlot(bulletKinds[i]);
			assignTowerSprite(i);
			measureTower(i);

			// The slot is entered in bulletOrder before insertTowerSorted is called with its
			// index.
			bulletOrder[i] = i;
			insertTowerSorted(i);
		}

		// The grid is read as mapWidth by lives bytes, so both must already hold the same values
		// they had at save time. If they don't, the reads are misaligned and throw at end of
		// stream.
		for(int i = 0; i < mapWidth; i++) {
			for(int j = 0; j < lives; j++) {
				mapData[i][j] = stateStream.readByte();
			}
		}

		level = stateStream.readInt();
		bonusPoints = stateStream.readInt();
		// bonusB is not saved; it is always recomputed after everything else has been loaded.
		bonusB = computeBonusB();
	}

private void loadGame()
	{
		DataInputStream stateStream;

		try {
			// If no save exists, opening throws and the catch leaves the current state as it was.
			// The finally closes the store again even after a successful close, and that second
			// close's exception is swallowed.
			settingsStore = RecordStore.openRecordStore("C", false);
			RecordEnumeration gameEnumeration;
			gameEnumeration = settingsStore.enumerateRecords(null, null, false);
			int gameRecordId = gameEnumeration.nextRecordId();
			byte[] rawData = settingsStore.getRecord(gameRecordId);
			stateStream = new DataInputStream(new ByteArrayInputStream(rawData));
			readState(stateStream);

			settingsStore.closeRecordStore();
		}
		catch(Exception exception) {
		}
		finally {
			if(settingsStore != null) {
				try {
					settingsStore.closeRecordStore();
				}
				catch(Exception exception) {
				}
			}
		}
	}

private static boolean hasSavedGame()
	{
		boolean hasSave = true;

		try {
			settingsStore = RecordStore.openRecordStore("C", false);
			RecordEnumeration saveEnumeration;
			saveEnumeration = settingsStore.enumerateRecords(null, null, false);
			int saveCount = saveEnumeration.numRecords();
			hasSave = saveCount > 0;
			settingsStore.closeRecordStore();
			// Cleared here so the check after the catch only closes a store left open by an
			// exception.
			settingsStore = null;
			System.gc();
		}
		catch(Exception exception) {
			hasSave = false;
		}

		if(settingsStore != null) {
			try {
				settingsStore.closeRecordStore();
			}
			catch(Exception exception) {
			}
		}

		settingsStore = null;
		System.gc();
		return hasSave;
	}

private void clearScores()
	{
		effects.removeAllElements();
		effects2.removeAllElements();
	}

private void resetDefaultScores()
	{
		clearScores();
		addScore("player", 1000);
		addScore("player", 5000);
		addScore("player", 10000);
		addScore("player", 15000);
		addScore("player", 20000);
		sortScores(effects2, effects);
	}

private void addScore(String playerName, int score)
	{
		effects.addElement(playerName);
		effects2.addElement(new Integer(score));
	}

private static void swapScores(Vector scoreValues, Vector scoreNames, int firstIndex, int secondIndex)
	{
		Integer temp = (Integer)scoreValues.elementAt(firstIndex);
		Integer replacement = (Integer)scoreValues.elementAt(secondIndex);
		String name1 = (String)scoreNames.elementAt(firstIndex);
		String name2 = (String)scoreNames.elementAt(secondIndex);
		Integer tempCopy = new Integer(temp.intValue());
		String nameCopy = new String(name1);
		scoreValues.setElementAt(replacement, firstIndex);
		scoreNames.setElementAt(name2, firstIndex);
		scoreValues.setElementAt(tempCopy, secondIndex);
		scoreNames.setElementAt(nameCopy, secondIndex);
		System.gc();
	}

private void sortScores(Vector scoreValues, Vector scoreNames)
	{
		// A selection sort in descending order. Swaps keep scoreNames lined up with scoreValues.
		for(int i = 0; i < scoreValues.size() - 1; i++) {
			for(int j = i + 1; j < scoreValues.size(); j++) {
				Integer baseScore = (Integer)scoreValues.elementAt(i);
				Integer nextScore = (Integer)scoreValues.elementAt(j);

				if(nextScore.intValue() > baseScore.intValue()) {
					swapScores(scoreValues, scoreNames, i, j);
				}
			}
		}

		// Only the top five scores are kept; any below the fifth place are dropped.
		if(scoreValues.size() > 5) {
			do {
				scoreValues.removeElementAt(5);
				scoreNames.removeElementAt(5);
			}
			while(scoreValues.size() > 5);
		}
	}

private void loadScores()
	{
		RecordStore scores = null;
		ByteArrayInputStream scoreBytes = null;
		DataInputStream scoreStream = null;

		try {
			scores = RecordStore.openRecordStore("B", false);

			// The current list is only cleared when the store has records, so an empty or missing
			// store leaves the defaults in place.
			if(scores.getNumRecords() > 0) {
				clearScores();

				try {
					RecordEnumeration scoreEnumeration;
					scoreEnumeration = scores.enumerateRecords(null, null, false);

					// This is a do-while, so it reads one record before checking hasNextElement.
					// That is only valid because getNumRecords() > 0 was checked above.
					do {
						int recordId = scoreEnumeration.nextRecordId();
						byte[] rawScore = scores.getRecord(recordId);
						scoreBytes = new ByteArrayInputStream(rawScore);
						scoreStream = new DataInputStream(scoreBytes);
						// Each record is laid out as a UTF name followed by an int score.
						scoreStream.reset();
						String playerName = scoreStream.readUTF();
						int scoreValue = scoreStream.readInt();
						addScore(playerName, scoreValue);
						scoreBytes = null;
						scoreStream = null;
					}
					while(scoreEnumeration.hasNextElement());

					System.gc();
					sortScores(effects2, effects);
				}
				catch(RecordStoreNotOpenException notOpenException) {
				}
			}
		}
		catch(IOException ioException) {
		}
		catch(RecordStoreException recordStoreException) {
		}
		finally {
			if(scoreStream != null) {
				try {
					scoreStream.close();
				}
				catch(IOException ioException) {
				}
			}

			if(scoreBytes != null) {
				try {
					scoreBytes.close();
				}
				catch(IOException ioException) {
				}
			}

			if(scores != null) {
				try {
					scores.closeRecordStore();
				}
				catch(RecordStoreException recordStoreException) {
				}
			}
		}
	}

private static void runGc()
	{
		System.gc();
	}

private static Image loadImage(String imageName)
	{
		Image loadedImage = null;
		runGc();

		try {
			loadedImage = Image.createImage(imageName);
		}
		catch(Throwable throwable) {
		}

		runGc();
		return loadedImage;
	}

private static Sprite createSprite(Image sourceImage, int frameWidth, int frameHeight)
	{
		Sprite sprite = null;

		try {
			int cellWidth = sourceImage.getWidth() / frameWidth;
			int cellHeight = sourceImage.getHeight() / frameHeight;
			sprite = new Sprite(sourceImage, cellWidth, cellHeight);
		}
		catch(Exception exception) {
			sprite = null;
		}

		return sprite;
	}

private boolean loadText(String resourcePath)
	{
		InputStreamReader streamReader = null;
		InputStream sourceStream = null;
		boolean loaded = false;
		textBuffer.setLength(0);

		try {
			sourceStream = getClass().getResourceAsStream(resourcePath);
			streamReader = new InputStreamReader(sourceStream);
			int c = streamReader.read();

			while(c != -1) {
				textBuffer.append((char)c);
				c = streamReader.read();
			}

			loaded = true;
			runGc();
		}
		catch(Exception exception) {
		}

		String converted;
		// The text is read one byte per char with the default reader and then re-decoded as UTF-8
		// from the resulting bytes.
		converted = decodeUtf8(textBuffer.toString().getBytes());
		textBuffer.setLength(0);
		textBuffer.append(converted);
		runGc();
		return loaded;
	}

private static boolean isNearView(int x, int y, int width, int height)
	{
		// The view is 128 by (160 - hudYOffset) pixels, offset by the camera. Anything touching
		// its edges counts as in view.
		if(x > cameraX3 + 128) {
			return false;
		}

		if(x + width < cameraX3) {
			return false;
		}

		if(y > cameraY3 + 160 - hudYOffset) {
			return false;
		}

		if(y + height < cameraY3) {
			return false;
		}

		return true;
	}

public static final boolean pointInRect(int px, int py, int rx, int ry, int rw, int rh)
	{
		return px >= rx && px <= rx + rw && py >= ry && py <= ry + rh;
	}

private static int randomInt(int limit)
	{
		// The result can be negative: it ranges from -(limit-1) to limit-1. limit must not be
		// zero.
		return random.nextInt() % limit;
	}

private static int randomIndex(int limit)
	{
		// Returns 0..limit-1. limit must not be zero.
		return Math.abs(random.nextInt() % limit);
	}

public final void playerUpdate(Player player, String event, Object data)
	{
		// keyStates[i] tracks whether players[i] is currently sounding. It is set on start and
		// cleared at end of media.
		if(event == PlayerListener.STARTED) {
			for(int i = 0; i < 2; i++) {
				if(player == players[i]) {
					keyStates[i] = true;
				}
			}
		}

		if(event == PlayerListener.END_OF_MEDIA) {
			for(int i = 0; i < 2; i++) {
				if(player == players[i]) {
					keyStates[i] = false;
				}
			}
		}
	}

private void playSound(int soundSlot, int soundId, int duration)
	{
		if(!musicEnabled) {
			return;
		}

		String soundPath = getSoundPath(soundId);
		InputStream soundStream = null;

		try {
			// While any player is sounding, a new sound only interrupts it if its duration is
			// longer than the one stored in frameTicks.
			for(int i = 0; i < 2; i++) {
				if(players[i] != null && keyStates[i] && duration <= frameTicks) {
					return;
				}
			}

			// The names are compared by reference, not by content. A different path string closes
			// the old player so a new one can be built for the new clip.
			if(soundNames[soundSlot] != soundPath && players[soundSlot] != null) {
				stopPlayer(players[soundSlot]);
				closePlayer(players[soundSlot]);
				players[soundSlot] = null;
			}

			soundStream = getClass().getResourceAsStream(soundPath);

			if(players[soundSlot] == null) {
				soundNames[soundSlot] = soundPath;
				players[soundSlot] = Manager.createPlayer(soundStream, "audio/x-wav");
				players[soundSlot].addPlayerListener(this);
				players[soundSlot].realize();
				players[soundSlot].prefetch();
			}
			else {
				stopPlayer(players[soundSlot]);
			}

			VolumeControl volumeControl;
			volumeControl = (VolumeControl)players[soundSlot].getControl("VolumeControl");
			// The sound volume is taken from difficulty, so that byte is used as a 0-100 volume
			// level.
			volumeControl.setLevel(difficulty);
			players[soundSlot].start();
			frameTicks = duration;
		}
		catch(Exception exception) {
		}
	}

private void playMusic(String musicPath, int loopCount)
	{
		if(!musicEnabled2) {
			return;
		}

		stopMusic();

		try {
			musicPlayer = Manager.createPlayer(getClass().getResourceAsStream(musicPath), "audio/midi");
			musicPlayer.realize();
			musicPlayer.prefetch();
			setMusicVolume(musicVolume);
			musicPlayer.setLoopCount(loopCount);
			musicPlayer.start();
		}
		catch(Exception exception) {
		}
	}

private void setMusicVolume(int level)
	{
		if(musicPlayer == null) {
			return;
		}

		VolumeControl volumeControl;
		volumeControl = (VolumeControl)musicPlayer.getControl("VolumeControl");
		volumeControl.setLevel(level);
	}

private boolean isMusicPlaying()
	{
		if(musicPlayer == null) {
			return false;
		}

		int state = musicPlayer.getState();

		if((state & Player.STARTED) == Player.STARTED) {
			return true;
		}

		return false;
	}

private static void vibrate2(int duration)
	{
		if(!optionOneOn) {
			return;
		}

		try {
			Display disp = Display.getDisplay(GameMidlet.instance);
			disp.vibrate(duration);
		}
		catch(Exception exception) {
		}
	}

public final void stopMusic()
	{
		try {
			if(musicPlayer != null) {
				musicPlayer.stop();
				musicPlayer.deallocate();
				musicPlayer.close();
				musicPlayer = null;
				runGc();
			}
		}
		catch(Exception exception) {
		}
	}

private static void stopPlayer(Player player)
	{
		if(player != null)
		{
			if(player.getState() == Player.STARTED)
			{
				try
				{
					player.stop();
				}
				catch(Exception e) {}
			}

			// This busy-waits until the player leaves STARTED, and it would spin forever if stop
			// never takes effect.
			while(player.getState() == Player.STARTED) {}
		}
	}	
	
private static void closePlayer(Player player)
	{
		player.close();
	}

private void createHud()
	{
		int charHeight;
		int lineHeight;
		int totalHeight;
		int rowCount;
		panelWidth = 128 - 2 * margin;
		
		charHeight = font.getHeight();
		lineHeight = charHeight + (getBorderSize() << 1);
		// As many rows as fit in 120 pixels, capped at six. The panel is centred vertically on a
		// 160-pixel screen.
		rowCount = 120 / lineHeight;
		totalHeight = 6 > rowCount ? rowCount : 6;
		totalHeight *= lineHeight;
		GameScreen gameCanvas;
		gameCanvas = this;
		gameCanvas.dialog = new DialogScreen("StarDefence", gameCanvas, font, -6, -7, 1, gameCanvas.margin, (160 - totalHeight) / 2, gameCanvas.panelWidth, totalHeight, gameCanvas.getWidth(), gameCanvas.getHeight());
		gameCanvas.dialog.setContentX(gameCanvas.margin + 7);
		gameCanvas.dialog.setContentY((160 - totalHeight) / 2 + fontHeight + 3 + 1);
		gameCanvas.dialog.setListX(gameCanvas.margin + 7);
		gameCanvas.dialog.setListY(gameCanvas.dialog.contentY + (getPadding() << 1) + font.getHeight() + 2);
		gameCanvas.dialog.textColor = 0xFFFFFF;
		gameCanvas.dialog.highlightColor = 0xFFFFFF;
		gameCanvas.dialog.footerX = gameCanvas.margin + 10;
		gameCanvas.dialog.footerY = 160 - totalHeight + 3 * font.getHeight() + fontHeight + 3;
		gameCanvas.dialog.footerWidth = gameCanvas.panelWidth - 20;
		gameCanvas.dialog.footerColor = 16419586;
	}
}
