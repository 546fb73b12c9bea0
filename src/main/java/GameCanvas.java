import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas that also runs as a thread and keeps nearly all game state in static fields. Only
 * frameTime, lastTime and backBuffer belong to each instance, so every instance reads and writes
 * the same static data.
 */
public final class GameCanvas extends Canvas implements Runnable
{
	public static int canvasWidth;
	public static int canvasHeight;
	public static boolean isVibrationOn = false;
	public static boolean debugEnabled = false;
	public static boolean isMuted = false;
	public static boolean isFrozen = false;
	public static boolean isMenuOpen = false;
	public static boolean paused = false;
	/**
	 * Key codes that must be freshly pressed in this order to unlock the choice in handleInput.
	 * The same code may appear more than once. The last step is 2, which is also the mute choice.
	 */
	public static int[] bitmaskSteps = { 2, 8, 128, 512, 2, 2 };
	/**
	 * Progress through bitmaskSteps. It stays below the sequence length because it is reset to 0
	 * when the sequence completes.
	 */
	public static int keySequenceIndex = 0;

	// Follows the key sequence one fresh press at a time; true once the whole sequence has been entered
	private static boolean matchKeySequence(int[] sequence) {
		// Frames with no fresh press leave the progress unchanged, so the sequence may be entered
		// slowly.
		if (anyKeyJustPressed()) {
			// A wrong press resets progress and does not count as a first step. For example, 2, 2,
			// 8 fails: the second 2 resets the index, and 8 then fails to match 2.
			if (!isKeyJustPressed(sequence[keySequenceIndex])) {
				keySequenceIndex = 0;
				return false;
			} else {
				keySequenceIndex++;
				if (keySequenceIndex >= sequence.length) {
					keySequenceIndex = 0;
					// Key state is cleared on completion. The final press of the sequence is key
					// 2, the same key as the mute choice.
					resetKeys();
					return true;
				}
			}
		}
		return false;
	}

	// After the key sequence has been entered, the next key press picks one cheat effect
	private static void handleInput()
	{
		// While not paused, every call only tracks the sequence.
		if (!paused) {
			paused = matchKeySequence(bitmaskSteps);
			// Returning here means the press that completes the sequence is never also read as a
			// choice in the same call.
			return;
		}
		// Once paused, it stays set until one of these four keys is pressed. Any other key is
		// ignored and leaves the choice open.
		if (isKeyJustPressed(2))
		{
			isMuted = !isMuted;
			paused = false;
		}
		else if (isKeyJustPressed(8))
		{
			isMenuOpen = true;
			paused = false;
		}
		else if (isKeyJustPressed(128))
		{
			// levelData holds shorts and += narrows without a check, so values above 32767 wrap.
			// For example, 32000 + 1000 stores -32536. currentSlot must stay below
			// levelData.length, which is 4.
			levelData[currentSlot][21] += 1000;
			questFinished = true;
			paused = false;
		}
		else if (isKeyJustPressed(512)) {
			// The short at column 11 widens to int as the last argument.
			player.performAction(null, 17, 0, 0, levelData[currentSlot][11]);
			questFinished = true;
			paused = false;
		}
	}
	public static boolean isMusicOn = false;
	public static byte currentSlot = 0;
	public static int minItemCount = 0;
	public static int equippedFlag = 1;

	/**
	 * Each row has 19 ints. minItemCount and equippedFlag are declared above, so their values at
	 * class load (0 and 1) are copied into the rows. Changing those fields later does not change
	 * this table. Column 8 holds equippedFlag only in the first row of each run that shares a
	 * column 1 value.
	 */
	public static int[][] itemRows = {
		{
			minItemCount,
			5,
			1232,
			12,
			0,
			1,
			10,
			15,
			equippedFlag,
			-1,
			0,
			0,
			0,
			0,
			0,
			0,
			0,
			0,
			0
		},
		{
			minItemCount,
			6,
			1143,
			6,
			17,
			1,
			5,
			15,
			minItemCount,
			-1,
			0,
			0,
			0,
			0,
			0,
			0,
			0,
			0,
			0
		},
		{
			minItemCount,
			6,
			1143,
			6,
			17,
			1,
			10,
			15,
			minItemCount,
			-1,
			0,
			0,
			0,
			0,
			0,
			0,
			0,
			0,
			0
		},
		{
			minItemCount,
			6,
			1143,
			6,
			17,
			1,
			15,
			15,
			minItemCount,
			-1,
			0,
			0,
			0,
			0,
			0,
			0,
			0,
			0,
			0
		},
		{
			minItemCount,
			6,
			1143,
			6,
			17,
			1,
			20,
			15,
			minItemCount,
			-1,
			0,
			0,
			0,
			0,
			0,
			0,
			0,
			0,
			0
		},
		{
			minItemCount,
			6,
			1143,
			6,
			17,
			1,
			30,
			15,
			minItemCount,
			-1,
			0,
			0,
			0,
			0,
			0,
			0,
			0,
			0,
			0
		},
		{
			minItemCount,
			6,
			1143,
			6,
			17,
			1,
			40,
			15,
			minItemCount,
			-1,
			0,
			0,
			0,
			0,
			0,
			0,
			0,
			0,
			0
		},
		{
			minItemCount,
			2,
			1233,
			12,
			2,
			1,
			0,
			300,
			equippedFlag,
			-1,
			10,
			0,
			10,
			0,
			0,
			0,
			0,
			0,
			0
		},
		{
			minItemCount,
			2,
			1234,
			12,
			2,
			3,
			1,
			500,
			minItemCount,
			-1,
			20,
			0,
			20,
			0,
			0,
			0,
			0,
			0,
			0
		},
		{
			minItemCount,
			2,
			1235,
			12,
			2,
			5,
			2,
			700,
			minItemCount,
			-1,
			30,
			0,
			20,
			0,
			0,
			0,
			0,
			0,
			0
		},
		{
			minItemCount,
			2,
			1236,
			12,
			2,
			7,
			3,
			900,
			minItemCount,
			-1,
			40,
			0,
			30,
			0,
			0,
			0,
			0,
			0,
			0
		},
		{
			minItemCount,
			2,
			1237,
			12,
			2,
			10,
			4,
			1100,
			minItemCount,
			-1,
			50,
			0,
			30,
			0,
			0,
			0,
			0,
			0,
			0
		},
		{
			minItemCount,
			4,
			1238,
			12,
			2,
			1,
			0,
			300,
			equippedFlag,
			-1,
			0,
			3,
			0,
			10,
			0,
			0,
			0,
			0,
			0
		},
		{
			minItemCount,
			4,
			1239,
			12,
			2,
			3,
			1,
			500,
			minItemCount,
			-1,
			0,
			9,
			0,
			20,
			0,
			0,
			0,
			0,
			0
		},
		{
			minItemCount,
			4,
			1240,
			12,
			2,
			5,
			2,
			700,
			minItemCount,
			-1,
			0,
			12,
			0,
			30,
			0,
			0,
			0,
			0,
			0
		},
		{
			minItemCount,
			4,
			1241,
			12,
			2,
			7,
			3,
			900,
			minItemCount,
			-1,
			0,
			17,
			0,
			50,
			0,
			0,
			0,
			0,
			0
		},
		{
			minItemCount,
			4,
			1242,
			12,
			2,
			10,
			4,
			1100,
			minItemCount,
			-1,
			0,
			23,
			0,
			50,
			0,
			0,
			0,
			0,
			0
		},
		{
			minItemCount,
			0,
			1254,
			12,
			2,
			1,
			0,
			300,
			equippedFlag,
			-1,
			0,
			5,
			0,
			0,
			20,
			0,
			0,
			0,
			0
		},
		{
			minItemCount,
			0,
			1255,
			12,
			2,
			3,
			1,
			500,
			minItemCount,
			-1,
			0,
			10,
			0,
			0,
			30,
			0,
			0,
			0,
			0
		},
		{
			minItemCount,
			0,
			1256,
			12,
			2,
			5,
			2,
			700,
			minItemCount,
			-1,
			0,
			15,
			0,
			0,
			40,
			0,
			0,
			0,
			0
		},
		{
			minItemCount,
			0,
			1257,
			12,
			2,
			7,
			3,
			900,
			minItemCount,
			-1,
			0,
			20,
			0,
			0,
			60,
			0,
			0,
			0,
			0
		},
		{
			minItemCount,
			0,
			1258,
			12,
			2,
			10,
			4,
			1100,
			minItemCount,
			-1,
			0,
			25,
			0,
			0,
			100,
			0,
			0,
			0,
			0
		},
		{
			minItemCount,
			3,
			1243,
			12,
			2,
			1,
			0,
			300,
			equippedFlag,
			-1,
			0,
			0,
			0,
			0,
			0,
			20,
			0,
			0,
			10
		},
		{
			minItemCount,
			3,
			1244,
			12,
			2,
			3,
			1,
			500,
			minItemCount,
			-1,
			0,
			0,
			0,
			0,
			0,
			30,
			0,
			0,
			20
		},
		{
			minItemCount,
			3,
			1245,
			12,
			2,
			5,
			2,
			700,
			minItemCount,
			-1,
			0,
			0,
			0,
			0,
			0,
			40,
			0,
			0,
			30
		},
		{
			minItemCount,
			3,
			1246,
			12,
			2,
			7,
			3,
			900,
			minItemCount,
			-1,
			0,
			0,
			0,
			0,
			0,
			60,
			0,
			0,
			50
		},
		{
			minItemCount,
			3,
			1247,
			12,
			2,
			10,
			4,
			1100,
			minItemCount,
			-1,
			0,
			0,
			0,
			0,
			0,
			100,
			0,
			0,
			50
		},
		{
			minItemCount,
			1,
			1248,
			12,
			2,
			1,
			0,
			500,
			equippedFlag,
			0,
			10,
			0,
			0,
			0,
			20,
			0,
			0,
			0,
			0
		},
		{
			minItemCount,
			1,
			1249,
			12,
			2,
			10,
			1,
			2000,
			minItemCount,
			0,
			30,
			0,
			0,
			0,
			50,
			0,
			0,
			0,
			0
		},
		{
			minItemCount,
			1,
			1252,
			12,
			2,
			1,
			0,
			500,
			equippedFlag,
			1,
			10,
			0,
			0,
			0,
			20,
			0,
			0,
			0,
			0
		},
		{
			minItemCount,
			1,
			1253,
			12,
			2,
			10,
			1,
			2000,
			minItemCount,
			1,
			30,
			0,
			0,
			0,
			50,
			0,
			0,
			0,
			0
		},
		{
			minItemCount,
			1,
			1250,
			12,
			2,
			1,
			0,
			500,
			equippedFlag,
			2,
			10,
			0,
			0,
			0,
			20,
			0,
			0,
			0,
			0
		},
		{
			minItemCount,
			1,
			1251,
			12,
			2,
			10,
			1,
			2000,
			minItemCount,
			2,
			30,
			0,
			0,
			0,
			50,
			0,
			0,
			0,
			0
		}
	};
	public static int classStride = 2;
	public static int equipSlots2 = 5;
	public static int itemTypeColumn = 0;
	public static int STATE_MENU = 1;
	public static int STATE_PLAY = 2;
	public static int STATE_OPTIONS = 3;
	/**
	 * Four columns per row. Column 0 equals the row index, and only the last row has a column 3
	 * value other than -1.
	 */
	public static int[][] categoryTable = {
		{
			0,
			9,
			1224,
			-1
		},
		{
			1,
			10,
			1225,
			-1
		},
		{
			2,
			12,
			1227,
			-1
		},
		{
			3,
			13,
			1228,
			-1
		},
		{
			4,
			16,
			1231,
			-1
		},
		{
			5,
			17,
			1232,
			0
		}
	};
	public static int energyStep = 0;
	public static int TOTAL_SLOTS = 2;
	public static int helmetSlot = 3;
	public static int SLOT_EMPTY = 0;
	public static int SLOT_USED = 1;

	/**
	 * final fixes only the reference. Both 17-byte rows can still be written.
	 */
	public static final byte[][] equipSlots = {
			{
				0,
				0,
				0,
				0,
				0,
				0,
				0,
				0,
				0,
				0,
				0,
				0,
				0,
				0,
				0,
				0,
				0
			},
			{
				4,
				0,
				3,
				2,
				0,
				4,
				0,
				0,
				0,
				0,
				0,
				0,
				0,
				0,
				0,
				0,
				0
			}
	};
	public static int coinCount = 0;
	public static int currentPage = 0;
	public static int levelCount = 0;
	public static int categoryIndex = 0;
	public static boolean browsing = true;
	public static boolean detailsVisible = false;
	public static int actionIndex = 0;
	public static int coins = 0;
	public static int keys = 0;
	public static boolean confirming = false;
	public static boolean isWon = false;
	public static int itemIndex = 0;
	public static int[] itemList = null;
	public static int playerState = 2;
	public static byte cursorX = 0;
	/**
	 * Three rows of four byte entries.
	 */
	public static byte[][] costTable = {
		{
			5,
			3,
			4,
			2
		},
		{
			3,
			5,
			3,
			3
		},
		{
			2,
			4,
			3,
			5
		}
	};
	public static short attackScaleA = 2;
	public static short buttonState = 2;
	public static short cursorX2 = 2;
	public static short gravity = 25;
	public static short hpPerLevel = 5;
	public static short cursorY = 2;
	public static short menuPage = 2;
	public static short maxFallSpeed = 15;
	public static short mpPerVitality = 2;
	public static short fontSizeXL = 3;
	public static short atkPerStat = 3;
	public static short defPerStat = 2;
	public static int heroClassIndex = 0;
	public static int modeTitle = 1;
	public static int leftBorder = 2;
	public static int maxDepth = 3;
	public static int modeOver = 4;
	public static int hpIndex = 5;
	public static int freePointsIndex = 6;
	public static int itemSlot = 8;
	public static int mapIndexB = 9;
	public static int mapIndexC = 10;
	public static int mappedKey = 11;
	/**
	 * Twelve bytes, so indexes 0 to 11 are valid. Only entry 8 is non-zero. itemSlot is also 8.
	 */
	public static byte[] emptyHeroState = {
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		1,
		0,
		0,
		0
	};
	public static byte[][] heroStates = null;

	public static int itemScroll = 0;
	public static int noSelection = -1;
	public static int visibleRows;
	public static int[] itemIds = null;

	public static boolean isOver = false;

	public static int[] keyStates = new int[4];

	public static int panelX = 88;

	public static int frameCount = 0;
	public static int animFrame = 0;
	public static int loadCounter = 0;
	public static int extraCounter = 0;
	public static int lastKey = 0;
	public static int keyHeld = 0;
	public static int iconIndex = 0;
	public static String statusText = "";
	public static boolean isMusicOn2 = true;
	public static int listIndex = 0;
	public static int pendingAction;
	public static int lastKey2 = -1;
	public static boolean isDirty = false;
	public static int alignPlayerTiles = 0;
	public static int cancelCode = 1;
	public static int saveSlot = 0;
	public static int difficulty = 1;

	/**
	 * Eleven columns per row. Columns 5 and 6 hold the same value in every row. The last column
	 * groups the rows in threes: 0, 1, 2.
	 */
	public static int[][] statRows = {
		{
			21,
			1118,
			1119,
			603,
			-1,
			251,
			251,
			3,
			10,
			1,
			0
		},
		{
			25,
			1124,
			1125,
			606,
			-1,
			260,
			260,
			5,
			20,
			5,
			0
		},
		{
			31,
			1130,
			1131,
			611,
			-1,
			275,
			275,
			15,
			25,
			15,
			0
		},
		{
			27,
			1132,
			1133,
			608,
			-1,
			266,
			266,
			3,
			10,
			1,
			1
		},
		{
			29,
			1134,
			1135,
			610,
			-1,
			272,
			272,
			5,
			20,
			5,
			1
		},
		{
			41,
			1116,
			1117,
			621,
			-1,
			305,
			305,
			25,
			20,
			15,
			1
		},
		{
			42,
			1136,
			1137,
			622,
			-1,
			308,
			308,
			3,
			10,
			1,
			2
		},
		{
			47,
			1128,
			1129,
			627,
			-1,
			323,
			323,
			5,
			20,
			5,
			2
		},
		{
			49,
			1140,
			1141,
			629,
			-1,
			329,
			329,
			25,
			25,
			15,
			2
		}
	};
	public static int enemiesLeft = 0;

	public static byte[][] directionTable = {
		{
			-1,
			1
		},
		{
			-1,
			1
		}
	};

	/**
	 * final fixes only the reference. The 30 entries can still be written.
	 */
	public static final int[] itemExtras = {
		1,
		1,
		1,
		1,
		1,
		8,
		1,
		1,
		1,
		5,
		5,
		1,
		1,
		1,
		1,
		1,
		1,
		1,
		1,
		1,
		1,
		1,
		1,
		1,
		1,
		1,
		1,
		1,
		1,
		2
	};

	/**
	 * Thirty-five entries, all -1.
	 */
	public static byte[] blankRow = {
		-1,
		-1,
		-1,
		-1,
		-1,
		-1,
		-1,
		-1,
		-1,
		-1,
		-1,
		-1,
		-1,
		-1,
		-1,
		-1,
		-1,
		-1,
		-1,
		-1,
		-1,
		-1,
		-1,
		-1,
		-1,
		-1,
		-1,
		-1,
		-1,
		-1,
		-1,
		-1,
		-1,
		-1,
		-1
	};

	public static int bonusTimer = 0;
	public static int bonusCount = 0;

	/**
	 * Ids 0 to 34 are split into consecutive groups of unequal size: 6+6+2+5+3+4+2+3+3+1 = 35.
	 * Each id appears exactly once. The total matches the 35 entries of blankRow.
	 */
	public static int[][] questGroups = {
		{
			0,
			1,
			2,
			3,
			4,
			5
		},
		{
			6,
			7,
			8,
			9,
			10,
			11
		},
		{
			12,
			13
		},
		{
			14,
			15,
			16,
			17,
			18
		},
		{
			19,
			20,
			21
		},
		{
			22,
			23,
			24,
			25
		},
		{
			26,
			27
		},
		{
			28,
			29,
			30
		},
		{
			31,
			32,
			33
		},
		{
			34
		}
	};

	public static int colorCode1 = 79;
	public static int buttonY = 76;
	public static int colorCode3 = 75;
	public static int colorShadow = 78;
	public static int colorBack = 84;
	public static int actionY = 91;
	public static int colorAccent = 93;
	public static byte[][][] mapLayers;
	public static short[] objectTypes;
	public static short[] scriptTimers;
	public static short[] scriptMaxCmd;
	public static byte[] scriptFlags;
	public static int bonusTimer2;
	public static int cameraY;
	public static int actionCount;
	public static int targetX = -1;
	public static int pendingMusic = -1;
	public static int targetY = -1;
	public static int score1 = 0;
	public static int score2 = 0;
	public static String statusText2 = "";
	public static boolean isFlashing = false;
	public static boolean isGameOver = false;
	public static byte[] readBuffer = new byte[1024];
	public static byte[] buffer = new byte[2048];
	/**
	 * Created during class initialization, before any instance exists.
	 */
	public static CharMap charMap = new CharMap();
	public static boolean initialized = false;
	public static int nextState = -1;
	public static boolean gameOver;
	public static int dirtyCount;
	public static final int[] messageIds = {
		1006,
		1007,
		1008,
		1038,
		1000,
		1002
	};
	public static int bufferWidth;
	public static int bufferHeight;
	public static int bufferX;
	public static int bufferY;
	public static int lifeLimit = 3;
	public static Sprite[] fonts = new Sprite[2];
	/**
	 * A fixed 60 entries. Indexes from 60 up throw.
	 */
	public static Sprite[] sprites = new Sprite[60];

	public static byte[] entityKindIds;
	public static byte[][] tileData;
	public static Sprite[] activeObjects = new Sprite[3];

	public static byte[] activeTiles;
	public static int checkpointCounter;
	public static boolean isSpawning;
	public static int cameraOriginX;
	public static int cameraOriginY;
	public static Actor player;
	public static Actor2 focusActor;
	public static Actor2 previousFocus;
	public static Random random = new Random();
	public static Vector activeList = new Vector(20);
	public static Vector activeActors = new Vector(10);
	public static int focusedItem = -1;
	public static String[] stringTable;
	public static String[] extraStrings;
	public static int[] scratch = new int[16];
	public static int scratchIndex;
	public static Graphics screenGraphics;
	public long frameTime = 0L;
	public long lastTime = 0L;
	public static int soundState = 0;
	public static Player musicPlayer = null;
	public static int lastKey3 = -1;
	public Image backBuffer;

	/**
	 * menuItemsB differs from this list only in its first entry.
	 */
	public static int[] menuItemsA = {
		1026,
		1027,
		1028,
		1146,
		1038,
		1030,
		1002
	};
	public static int[] menuItemsB = {
		1219,
		1027,
		1028,
		1146,
		1038,
		1030,
		1002
	};
	public static int menuCursor = 0;
	public static final int[] menuLabels = {
		1039,
		1040,
		1041,
		1042,
		1043
	};
	public static int menuSelected = 1;
	public static final int[] optionSet1 = {
		1007,
		1008
	};
	/**
	 * Same as optionSet1 with one more entry appended.
	 */
	public static final int[] optionSet2 = {
		1007,
		1008,
		1147
	};
	public static int optionIndex = 0;
	public static int[] objectFlags;
	public static boolean gameOver2 = false;
	public static int[] actionTable;
	public static int menuLevel = 0;
	public static boolean isCheatOn = false;
	public static boolean isHelpOpen = false;
	public static boolean exitAck = false;
	public static int bgColor = 0;
	public static int fgColor = 0;
	public static boolean isNameEntry = false;
	public static boolean hasSound = true;
	public static boolean enterRequested = true;
	public static int languageIndex = 0;
	public static byte languageCode = 0;
	public static String[] fileNames = { "XXX", "XXX", "XXX", "XXX" };
	public static byte currentItemKind = 0;
	private static long elapsedMs = 0L;
	private static long frameMs = 1000L;
	private static int letterGroup = -1;
	private static int letterIndex = 0;
	private static char separatorChar = '_';
	private static boolean confirmingName = false;
	/**
	 * Row i holds letters followed by the digit (i + 1) % 10. For example, row 6 ends with '7',
	 * and row 9 holds only '0'.
	 */
	private static char[][] charTable = {
		{ '1' },
		{ 'a', 'b', 'c', '2' },
		{ 'd', 'e', 'f', '3' },
		{ 'g', 'h', 'i', '4' },
		{ 'j', 'k', 'l', '5' },
		{ 'm', 'n', 'o', '6' },
		{ 'p', 'q', 'r', 's', '7' },
		{ 't', 'u', 'v', '8' },
		{ 'w', 'x', 'y', 'z', '9' },
		{ '0' }
	};
	public static long frameTime2;
	public static int pressCount = 0;
	public static int bonusCoins = 0;
	public static int bonusLives = 0;
	public static int minFrameMillis = 1000;
	public static String inputBuffer = "";
	public static int cursorPos = -1;
	public static boolean isTutorialShown = false;
	public static int pendingCoins = 0;
	public static int pendingLives = 0;
	/**
	 * Fixed at 20 rows of 7 ints. eventList starts with room for 20, but a Vector grows past that,
	 * while this array does not.
	 */
	public static int[][] eventData = new int[20][7];
	public static int eventCount;
	public static Vector eventList = new Vector(20);
	public static long lastEventTime = 0L;
	// digits and letters plus the accented and symbol characters listed here
	public static final int charsetLength = 29 + "\u00a1\u00a9\u00bf\u00c0\u00c1\u00c2\u00c3\u00c4\u00c7\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00cf\u00d1\u00d2\u00d3\u00d4\u00d5\u00d6\u00d9\u00da\u00db\u00dc\u00df\u00fc\u2190\u2191\u2192\u2193\u2640\u2642"
			.length();
	/**
	 * Ten entries each, in step with codeTable.
	 */
	public static byte[] bytesTable = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };
	public static int[] codeTable = { 1280, 1281, 1282, 1281, 1283, 1283, 1281, 1283, 1283, 1284 };
	public static String currentSoundName;
	public static String pendingSoundName;
	public static String nextSoundName;
	public static short[] drawOps;
	public static short[] drawOpOffsets;
	public static int drawOpCount;

	public static DataInputStream dataStream;
	public static Sprite activeEntry = null;

	/**
	 * Sized from fileNames.length when the class loads, which gives 4 rows of 29 shorts. Adding
	 * file names later does not add rows. Columns 11 and 21 used in handleInput fall inside the
	 * 29.
	 */
	public static short[][] levelData = new short[fileNames.length][29];
	public static boolean endFlag;
	public static boolean isClipped;
	public static int animationTimer;
	public static int animTick;
	public static long costPerTick;
	public static MIDlet midlet;
	public static GameCanvas instance;

	public static Image[] images = new Image[1];
	public static Graphics[] graphicsBuffers = new Graphics[1];

	public static int cacheHits;
	public static int cacheMisses;

	public static boolean isDrawing;
	private static int[] clipX = new int[1];
	private static int[] clipY = new int[1];
	private static int[] clipW = new int[1];
	private static int[] clipH = new int[1];

	public static int[] tileStartX = new int[1];
	public static int[] tileStartY = new int[1];

	public static int[] mapWidths = new int[1];
	public static int[] mapHeights = new int[1];

	private static int lastScrollX;
	private static int lastScrollY;
	private static int pendingScrollX;
	private static int pendingScrollY;
	public static int drawX;
	public static int drawY;
	public static int cinematicState;
	public static int cameraX;
	public static int cameraY2;
	public static int drawColor;
	public static int drawAlpha;
	public static int drawStyle;
	public static int drawDepth;
	public static int cameraMinX;

	public static int cameraMaxX;
	public static int cameraMinY;
	public static int cameraMaxY;

	public static GameObject currentLevel;
	public static GameObject previousScene;
	public static boolean cameraDirty;
	public static Actor2 cameraLevel;
	public static int[] playerTile = new int[4];

	public static int hudX;
	public static int hudY;
	public static int bufferSize;

	public static int hudH;
	public static int hudAlpha;
	public static int hudTimer;
	public static int eventType;
	public static int eventParam;

	private static int animFrame2;
	public static int pendingDialog = -1;
	public static boolean bossActive;
	public static boolean cinematicAllowed;
	public static int hudColor = -1;
	public static int hudIndex;

	public static int hudCount;
	public static Vector pendingList = new Vector(10);
	public static int focusItem;
	public static int focusCount;
	public static boolean questFinished = true;
	public static int bonusA;
	public static int bonusB;
	public static int enemyType;
	public static GameObject[] objects;
	public static int minObjectId;
	public static int objectCount;
	public static int[][] hitTable;
	public static int hitIndex;
	public static long flagBits;
	public static int[] dirtyTiles;
	public static int tickCounter;
	public static int tickLimit;
	public static int currentMask;

	/**
	 * Both hold 22 entries. A key index must be below 22.
	 */
	private static long[] keyPressTimes = new long[22];
	private static long[] keyHoldTimes = new long[22];
	private static int releasedKeys;
	private static int clearedKeys;
	private static int heldKeys = 0;
	private static int prevHeldKeys = 0;
	private static int justPressedKeys = 0;
	private static int justReleasedKeys = 0;
	private static int keyLockCount;
	private static int keyLockMask;

	public static int stateIdle = 1;
	public static int flagsA = 2;
	public static int flagsB = 4;
	/**
	 * Copies the value of stateIdle (1) at class load. It does not track later changes to
	 * stateIdle.
	 */
	private static int keyMask = stateIdle;
	private static Player bgPlayer;
	private static int bgIndex = -1;
	private static ByteArrayInputStream[] soundBuffers;
	private static String[] soundNames;
	public static boolean isSoundReady = false;
	public static int lastSound = -1;

	/**
	 * Two entries, one per entry of fonts.
	 */
	public static final int[] charWidths = {
			10,
			10
	};
	public static Dialog currentDialog = null;
	public static int dialogIndex = -1;

	public static char[] charBuffer = new char[16];
	public static int[] lineBounds = new int[500];

	public static int charCount;
	public static String fileName;
	public static int fileIndex = -1;
	public static String fileLabel = "";
	public static int fileMode = 2;
	public static int curColorIndex;

	private static String[] fileNames2 = new String[20];

	public static int[] sinTable;
	public static int[] tanTable;
	public static boolean hidden;

	static {
		int[] menuItemsShort = { 1026, 1027, 1146, 1028, 1038, 1002 };
		int[] menuItemsLong = { 1026, 1027, 1146, 1028, 1278, 1038, 1002 };
		int[] altMenuItemsShort = { 1219, 1027, 1146, 1028, 1038, 1002 };
		int[] altMenuItemsLong = { 1219, 1027, 1146, 1028, 1278, 1038, 1002 };
		int[] spriteIds = { 275, 277, 278, 279, 280 };
		int[] keyMasks = { 16416, 1028, 2304, 8256 };
		int[] keyCodes = { 53, 50, 56, 54 };
	}
}
