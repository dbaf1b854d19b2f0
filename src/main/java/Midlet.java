/*
 * Runs the game's lifecycle and keeps much of its shared state in public static fields. startApp
 * runs once: it shows the splash, loads the font, strings, payment texts, images and saved
 * settings, then steps through timed splash stages before handing control to the menu. Battles
 * start through showBattle and end through finishBattle. Each switches the Display and does the
 * slow part on a new thread while loading is true. Progress and the two top-five tables are
 * written by saveSettings and read back by loadSettings in the same field order.
 */
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class Midlet extends MIDlet {

	public static boolean appStarted = false;

	public static boolean loading = true;

	public static int key1 = 49;
	public static int key2 = 50;
	public static int key3 = 51;
	public static int key4 = 52;
	public static int key5 = 53;
	public static int key6 = 54;
	public static int key7 = 55;
	public static int key8 = 56;
	public static int key9 = 57;
	public static int frameDelay = 100;

	public static int screenWidth;
	public static int screenHeight;

	public static BitmapTextLayout font;
	public static String[] texts;

	public IntroScreen gameScreen;
	public BattleScreen battleScreen;
	public static boolean battleRunning;

	public Display display;

	public static String kpId = "MM";
	public static String version = "1.0";
	public static boolean debugMode;
	public static boolean playerWon;
	public String[] smsParams = new String[] { "", "", "" };
	public String paymentText;

	public PaymentSender smsSender;
	public static boolean smsAvailable = false;
	public boolean smsEnabled = true;

	public static byte playerLevel = 1;

	public static String[] scoreNames = new String[] {"Muromets", "Alesha", "Solovej", "Tugarin", "Zabava" };
	public static long[] scoreValues = new long[] { 20000L, 10000L, 5000L, 2000L, 1000L };
	public static String[] timeNames = new String[] {"Dobrynja", "Zabava", "Muromets", "Alesha", "Tugarin"};
	public static long[] timeValues = new long[] { 100000L, 50000L, 25000L, 10000L, 5000L };

	public static boolean musicEnabled = false;
	public Image menuIconsImage;
	public Image softImage;

	public static int stage = 0;
	public static int currentLevel;
	public static int selectedNpc = -1;
	public static int difficulty = -1;

	public static Image buttonImage;
	public static int buttonHeight;
	public static Image npcImage;

	public static boolean fightActive;
	public static int fightScore;
	public Image fireImage;
	public static byte fireFrame;
	public static int iconWidth;
	public static int fireWidth;
	public static int loadState = 1;

	public static long totalScore;
	/**
	 * Seven entries, one per npc index 0..6, allocated in startApp before loadSettings fills them.
	 */
	public static boolean[] defeated;
	public static boolean[] unlocked;
	public static Image enemyImage;

	public static int enemyNpc;

	/**
	 * Indexed by npc, giving its paired opponent: 0 and 5, 1 and 4, and 2 and 3 map to each other,
	 * and 6 maps to -1.
	 */
	public static final byte[] opponentMap = { 5, 4, 3, 2, 1, 0, -1 };

	public static int playerNpc;

	public static boolean paid = false;
	public long timeScore;
	public long score;
	private SmsCanvas payScreen;

	private Random random;

	// result passed from the battle to the menu screen
	private int battleResult;

	public void startApp() {
		// Guarded by appStarted because startApp is called again whenever the app resumes after
		// pauseApp.
		if (!appStarted) {
			display = Display.getDisplay(this);
			gameScreen = new IntroScreen(this);
			gameScreen.loadSplash();

			loading = false;
			gameScreen.splashStage = 1;
			display.setCurrent(gameScreen);
			gameScreen.refresh();

			version = getAppProperty("MIDlet-Version");
			if (version == null) {
				version = "1.0";
			}

			random = new Random();

			// These arrays must exist before loadSettings, which writes into them; otherwise the
			// failure is swallowed and no settings load.
			defeated = new boolean[7];
			unlocked = new boolean[7];

			loadFont();
			// loadPaymentTexts reads texts[53..70], so strings must be loaded before it runs.
			loadStrings();
			loadPaymentTexts();
			loadImages();

			loadSettings();
			// Without sms support smsSender stays null, so anything that calls into it relies on
			// smsEnabled being false.
			if (smsAvailable) {
				smsSender = new PaymentSender();
			} else {
				smsEnabled = false;
			}

			gameScreen.loadMenu();
			Audio.init();
			BattleScreen.scaleLayout();
			appStarted = true;
			loading = false;

			// splash screens
			gameScreen.splashStage = 2;
			gameScreen.refresh();
			try {
				Thread.sleep(2000L);
			} catch (Exception e) {
			}

			gameScreen.splashStage = 3;
			gameScreen.refresh();
			try {
				Thread.sleep(2000L);
			} catch (Exception e) {
			}

			gameScreen.splashStage = 4;
			gameScreen.refresh();
			try {
				Thread.sleep(3000L);
			} catch (Exception e) {
			}

			gameScreen.splashStage = 0;
			gameScreen.releaseSplash();
			gameScreen.handleMenuInput(38);
			gameScreen.startAnimation();
			gameScreen.enableAnimation();
			gameScreen.refresh();
		}
	}

	public void destroyApp(boolean unconditional) {
		display.setCurrent(null);
	}

	// random integer in range [min, max]
	public final int randomBetween(int min, int max) {
		if (min == max) {
			return min;
		}
		// Example: min 3, max 5 gives range 3, so the result is 3 plus a remainder 0..2, which is
		// 3..5.
		int range = max - min + 1;
		return min + Math.abs(random.nextInt()) % range;
	}

	public static void setScreenSize(int width, int height) {
		screenWidth = width;
		screenHeight = height;
		Menu.itemWidth = screenWidth;
	}

	// load menu icon images
	private void loadImages() {
		try {
			menuIconsImage = Image.createImage("/images/menuicons.png");
			// The sheet holds two icons side by side, the fire strip three frames, and the button
			// image three stacked rows.
			iconWidth = menuIconsImage.getWidth() / 2;
			fireImage = Image.createImage("/images/fire.png");
			fireWidth = fireImage.getWidth() / 3;
			softImage = Image.createImage("/images/soft.png");
			buttonImage = Image.createImage("/images/button.png");
			buttonHeight = buttonImage.getHeight() / 3;
			Menu.rowHeight = buttonHeight;
		} catch (Exception e) {
		}
	}

	// load string table from /strings.txt
	private static void loadStrings() {
		ResourceReader reader = new ResourceReader("/strings.txt");
		try {
			String data = reader.readText();
			reader.close();
			int count = TextUtils.countLines(data);
			texts = new String[count];
			// TextUtils.getLine counts lines from 1, so line i goes to texts[i - 1]. A null line
			// ends the loop and leaves the later entries null.
			for (int i = 1; i <= count; i++) {
				String line = TextUtils.getLine(data, i);
				if (line == null) break;
				texts[i - 1] = line;
			}
		} catch (Exception e) {
		}
	}

	// load bitmap font
	private static void loadFont() {
		String fontData = null;
		ResourceReader reader = new ResourceReader("/font.txt");
		try {
			fontData = reader.readText();
			reader.close();
		} catch (Exception e) {
		}
		// If reading font.txt fails, fontData is still null when it is passed to the layout.
		font = new BitmapTextLayout("/images/font.png", fontData, 5, 14, CharWidthTable.widths, 0, 0);
	}

	// load game settings from RMS record
	public static void loadSettings() {
		try {
			SaveDataBuffer data = new SaveDataBuffer("settings", "SETTINGS");
			data.loadRecord();
			// The fields below must be read in exactly the order saveSettings writes them;
			// changing one side requires changing the other.
			if (!data.isMismatch()) {
				playerLevel = data.readByte();
				musicEnabled = data.readBoolean();
				selectedNpc = data.readByte();
				difficulty = data.readByte();
				totalScore = data.readLong();

				for (int i = 0; i < 7; i++) {
					defeated[i] = data.readBoolean();
				}
				for (int i = 0; i < 7; i++) {
					unlocked[i] = data.readBoolean();
				}

				for (int i = 0; i < 5; i++) {
					scoreNames[i] = data.readString();
					// A name whose second character is '?' is replaced by a single space.
					if (scoreNames[i].startsWith("?", 1)) {
						scoreNames[i] = " ";
					}
					scoreValues[i] = data.readLong();
				}
				for (int i = 0; i < 5; i++) {
					timeNames[i] = data.readString();
					if (timeNames[i].startsWith("?", 1)) {
						timeNames[i] = " ";
					}
					timeValues[i] = data.readLong();
				}
			}
		} catch (Exception e) {
		}
	}

	// save game settings to RMS record
	public static void saveSettings() {
		try {
			SaveDataBuffer data = new SaveDataBuffer("settings", "SETTINGS");
			// The tag string is written before any field, ahead of the data loadSettings reads.
			data.appendString("SETTINGS");
			data.writeByte(playerLevel);
			data.writeBoolean(musicEnabled);
			data.writeByte((byte) selectedNpc);
			data.writeByte((byte) difficulty);
			data.writeLong(totalScore);

			for (int i = 0; i < 7; i++) {
				data.writeBoolean(defeated[i]);
			}
			for (int i = 0; i < 7; i++) {
				data.writeBoolean(unlocked[i]);
			}

			for (int i = 0; i < 5; i++) {
				data.writeString(scoreNames[i]);
				data.writeLong(scoreValues[i]);
			}
			for (int i = 0; i < 5; i++) {
				data.writeString(timeNames[i]);
				data.writeLong(timeValues[i]);
			}
			data.saveRecord();
		} catch (Exception e) {
		}
	}

	// start new game
	public final void startGame() {
		showBattle();
	}

	// show battle screen
	public final void showBattle() {
		// The screen is shown and refreshed while loading is true. The init work runs on a new
		// thread, which clears loading and resumes the battle when done, so the caller returns at
		// once.
		loading = true;
		gameScreen.disableAnimation();
		battleScreen = new BattleScreen(this);
		display.setCurrent(battleScreen);
		battleScreen.refresh();
		battleRunning = true;
		new Thread() {
			public final void run() {
				battleScreen.init();
				loading = false;
				battleScreen.resume();
			}
		}.start();
	}

	// destroy app completely
	public final void exitApp() {
		destroyApp(false);
		notifyDestroyed();
	}

	// finish battle and go to result
	public final void finishBattle(int result) {
		// The battle is paused first; the thread then drops the screen, runs the garbage collector
		// and returns to the menu with the stored result before clearing loading.
		loading = true;
		battleScreen.pause();
		battleResult = result;
		new Thread() {
			public final void run() {
				battleScreen = null;
				battleRunning = false;
				System.gc();
				showResult(battleResult);
				loading = false;
				gameScreen.refresh();
			}
		}.start();
	}

	// draw menu selector
	public final void drawSelector(Graphics g, int index, int x, int y) {
		g.drawImage(softImage, x, y, 0);
		// The icon frame at index is centred on the soft image, and the current fire frame is
		// drawn at the same x, 16 pixels above y.
		g.drawRegion(menuIconsImage, index * iconWidth, 0, iconWidth, menuIconsImage.getHeight(),
				0, x + (softImage.getWidth() - iconWidth) / 2,
				y + (softImage.getHeight() - menuIconsImage.getHeight()) / 2,
				0);
		g.drawRegion(fireImage, fireFrame * fireWidth, 0, fireWidth, fireImage.getHeight(),
				0, x + 0, y - 16,
				0);
	}

	// draw loading screen
	public static void drawLoading(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		// Failures such as a missing font or string table are swallowed, leaving only the black
		// fill.
		try {
			font.drawAligned(g, texts[0], screenWidth / 2, (screenHeight - font.lineHeight) / 2,
					1, false);
		} catch (Exception e) {
		}
	}

	// check if NPC and difficulty are selected
	public static boolean hasSavedGame() {
		// Both values start at -1 and become usable only once a saved game has been loaded or a
		// choice made.
		return selectedNpc > -1 && difficulty > -1;
	}

	// insert into top-5
	public static void addScore(long score, String name) {
		int pos = 4;
		boolean shifted = false;
		// Walks up from the last slot while the score beats the slot; ties do not move it. Example
		// with the defaults: 6000 beats 1000, 2000 and 5000 and stops at 10000, so pos is 1, then
		// 2 after the increment. Entries 2 and 3 shift down, and 6000 lands at index 2.
		while (pos >= 0 && score > scoreValues[pos]) {
			pos--;
			shifted = true;
		}
		// A score that beats nothing, or an empty or null name, leaves the table and the record
		// unchanged.
		if (shifted && name != null && !name.equals("")) {
			pos++;
			for (int i = 4; i > pos; i--) {
				scoreValues[i] = scoreValues[i - 1];
				scoreNames[i] = scoreNames[i - 1];
			}
			scoreValues[pos] = score;
			scoreNames[pos] = name;
			saveSettings();
		}
	}

	// insert into time top-5
	public static void addTimeScore(long score, String name) {
		int pos = 4;
		boolean shifted = false;
		// Same insertion as addScore, applied to the time table.
		while (pos >= 0 && score > timeValues[pos]) {
			pos--;
			shifted = true;
		}
		if (shifted && name != null && !name.equals("")) {
			pos++;
			for (int i = 4; i > pos; i--) {
				timeValues[i] = timeValues[i - 1];
				timeNames[i] = timeNames[i - 1];
			}
			timeValues[pos] = score;
			timeNames[pos] = name;
			saveSettings();
		}
	}

	public void pauseApp() {
		if (battleScreen != null) {
			battleScreen.pause();
		}
	}

	// show result screen
	public final void showResult(int action) {
		try {
			battleScreen.visible = true;
			battleScreen.pause();
		} catch (Exception e) {
		}
		display.setCurrent(gameScreen);
		gameScreen.handleMenuInput(action);
		gameScreen.enableAnimation();
		gameScreen.refresh();
	}

	// resume battle
	public final void resumeBattle() {
		gameScreen.disableAnimation();
		display.setCurrent(battleScreen);
		battleScreen.resume();
		battleScreen.refresh();
	}

	// send sms
	public final void sendPayment() {
		if (smsEnabled && isPaymentReady()) {
			smsSender.send(smsParams[0], smsParams[1]);
		}
	}

	// check if ready to send
	public final boolean isPaymentReady() {
		return smsSender.isSupported();
	}

	// load pay params from JAD
	public final void loadPaymentParams() {
		String[] names = { "Short-Number", "Code", "Payment-Text" };
		// Each name is tried as a plain property, then with a "MIDlet-" prefix. The first one
		// missing from both disables sms, pauses the sender and returns early, leaving later
		// params unset. Needs smsSender to exist.
		for (int i = 0; i < 3; i++) {
			smsParams[i] = getAppProperty(names[i]);
			System.out.println(names[i] + ": " + smsParams[i]);
			if (smsParams[i] == null || smsParams[i].length() == 0) {
				smsParams[i] = getAppProperty("MIDlet-" + names[i]);
				if (smsParams[i] == null || smsParams[i].length() == 0) {
					smsParams[i] = "";
					smsEnabled = false;
					smsSender.paused = true;
					paymentText = texts[75];
					return;
				}
			}
		}
		String noSms = null;
		try {
			noSms = getAppProperty("noSMS");
		} catch (Exception e) {
		}
		if (noSms != null) {
			// Only the value 1 pauses the sender. A non-numeric noSMS throws NumberFormatException
			// here, which is not caught.
			smsSender.paused = Integer.parseInt(noSms) == 1;
		} else {
			smsSender.paused = false;
		}
		paymentText = texts[72] + texts[73] + smsParams[1] + texts[74] + smsParams[0] + "~" + smsParams[2];
	}

	// pick random opponent
	public final int pickOpponent(int player) {
		byte bracket;
		// The bracket comes from the player's group (0..2, 3..5 or anything else) indexed by
		// difficulty, so difficulty must be 0..6. Example: player 1 at difficulty 4 gets bracket 2
		// and fights itself.
		if (player >= 0 && player <= 2) {
			bracket = new byte[] { 0, 1, 0, 1, 2, 3, 4 }[difficulty];
		} else if (player >= 3 && player <= 5) {
			bracket = new byte[] { 0, 0, 1, 1, 3, 2, 4 }[difficulty];
		} else {
			bracket = new byte[] { 0, 0, 0, 1, 1, 1, 2 }[difficulty];
		}

		if (bracket == 0) {
			int result = randomBetween(0, 2);
			// Rerolls until the pick is neither the player, nor its mapped opponent, nor already
			// defeated.
			while (result == player || result == opponentMap[player] || defeated[result]) {
				result = randomBetween(0, 2);
			}
			return result;
		}
		if (bracket == 1) {
			int result = randomBetween(3, 5);
			while (result == player || result == opponentMap[player] || defeated[result]) {
				result = randomBetween(3, 5);
			}
			return result;
		}
		if (bracket == 2) {
			return player;
		}
		if (bracket == 3) {
			return 6;
		}
		// Any other bracket, such as 4, gives the player's mapped opponent from opponentMap.
		return opponentMap[player];
	}

	public static boolean isAvailableStage() {
		if (!smsAvailable) {
			return false;
		}
		if (currentLevel == 0 && stage == 1) {
			return false;
		} else if (currentLevel == 2 && stage == 3) {
			return false;
		}
		return true;
	}

	public static boolean canAccessLevel() {
		// Example: levels 3, 4 and 5 check unlocked[2], [1] and [0] through opponentMap. Level 6
		// and above need all of unlocked[0..5].
		return stage >= 3 || currentLevel <= 2 || isUnlocked(currentLevel);
	}

	// check if level unlocked
	public static boolean isUnlocked(int level) {
		if (level < 3) {
			return true;
		} else if (level >= 3 && level <= 5) {
			return unlocked[opponentMap[level]];
		} else {
			for (int i = 0; i < 6; i++) {
				if (!unlocked[i]) {
					return false;
				}
			}
			return true;
		}
	}

	// load enemy sprite, or its silhouette while locked
	public static void loadEnemyImage() {
		// At stage 3 the sprite goes into enemyImage; otherwise npcImage gets the npc or
		// silhouette image depending on canAccessLevel. A failed load keeps the previous image.
		if (stage == 3) {
			loadNpcImage(currentLevel);
		} else if (canAccessLevel()) {
			try {
				npcImage = Image.createImage("/images/npc" + currentLevel + ".png");
			} catch (Exception e) {
			}
		} else {
			try {
				npcImage = Image.createImage("/images/siluet" + currentLevel + ".png");
			} catch (Exception e) {
			}
		}
	}

	// load npc image
	public static void loadNpcImage(int npcType) {
		try {
			enemyImage = Image.createImage("/images/npc" + npcType + ".png");
		} catch (Exception e) {
		}
	}

	public static int getBaseStrength() {
		if (fightActive) {
			// Example: playerLevel 1 and difficulty 2 give 2 + 3 + 2 = 7 in a fight, and 5 outside
			// one.
			return 2 + 3 * playerLevel + difficulty;
		}
		return 2 + 3 * playerLevel;
	}

	public final int getLayerIndex() {
		if (fightActive) {
			if (difficulty < 4) {
				return difficulty;
			} else if (difficulty == 4) {
				return randomBetween(0, 1) * 2;
			} else if (difficulty == 5) {
				return randomBetween(0, 1) * 2 + 1;
			} else {
				return 4;
			}
		} else {
			return 2;
		}
	}

	// start fight with selected NPC
	public final void startFight() {
		fightActive = true;
		playerNpc = selectedNpc;
		// The opponent is chosen before showBattle, so both sprites are loaded by the time the
		// battle screen is built.
		enemyNpc = pickOpponent(playerNpc);
		try {
			npcImage = Image.createImage("/images/npc" + playerNpc + ".png");
			enemyImage = Image.createImage("/images/npc" + enemyNpc + ".png");
		} catch (Exception e) {
		}
		showBattle();
	}

	// configure SmsCanvas with string resources and read the id_kp property
	private void loadPaymentTexts() {
		for (int i = 53; i <= 70; i++) {
			// Entries 53..70 lose their first character. Entry 61 is stripped but not assigned
			// below.
			texts[i] = texts[i].substring(1, texts[i].length());
		}
		SmsCanvas.titleText = texts[53];
		SmsCanvas.scorePrefix = texts[54];
		SmsCanvas.scoreSuffix = texts[55];
		SmsCanvas.scoreFooter = texts[56];
		SmsCanvas.okLabel = texts[57];
		SmsCanvas.leftSoftLabel = texts[58];
		SmsCanvas.rightSoftLabel = texts[59];
		SmsCanvas.backLabel = texts[60];
		SmsCanvas.menuItemOne = texts[62];
		SmsCanvas.menuItemTwo = texts[63];
		SmsCanvas.menuItemThree = texts[64];
		SmsCanvas.sendingMessage = texts[65];
		SmsCanvas.resultTitle = texts[66];
		SmsCanvas.resultLine = texts[67];
		SmsCanvas.failTitle = texts[68];
		SmsCanvas.failLine = texts[69];
		SmsCanvas.formTitle = texts[70];

		String idKp = null;
		try {
			idKp = getAppProperty("id_kp");
		} catch (Exception e) {
		}
		if (idKp != null) {
			kpId = idKp;
		}
		System.out.println("ID_KP='" + kpId + "'");
	}

	// show sms result
	public final void setScores(long timeScore, long score) {
		this.timeScore = timeScore;
		this.score = score;
		// A new SmsCanvas is built on each call; its level field receives timeScore and its score
		// field receives score.
		payScreen = new SmsCanvas();
		SmsCanvas.setHighlightColor(0xFD, 0x9F, 0x38);
		SmsCanvas.scoreValue = this.score;
		SmsCanvas.levelValue = this.timeScore;
		payScreen.show(display, gameScreen);
	}

	public static void addResult(long score, long timeVal, String text) {
		addScore(timeVal, text);
		addTimeScore(score, text);
	}

	public final class PaymentSender extends SmsSender implements Runnable {

		public PaymentSender() {
		}

		public final void onFailure() {
			if (gameScreen != null) {
				gameScreen.refresh();
			}
			if (battleScreen != null) {
				battleScreen.refresh();
			}
		}

		/**
		 * Switches the payment text to texts[71] and marks the game paid, then refreshes whichever
		 * screens exist so the change is drawn.
		 */
		public final void onSuccess() {
			paymentText = texts[71];
			paid = true;
			if (gameScreen != null) {
				gameScreen.refresh();
			}
			if (battleScreen != null) {
				battleScreen.refresh();
			}
		}
	}
}
