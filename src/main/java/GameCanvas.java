import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Canvas that also runs as a thread and keeps nearly all game state in static fields. Only
 * frameTime, lastTime and endScreenImage belong to each instance, so every instance reads and writes
 * the same static data.
 */
public final class GameCanvas extends Canvas implements Runnable
{
	public static int scrollViewHeight;
	public static int scrollViewBottom;
	public static boolean infoMenuFromTitle = false;
	public static boolean pauseMenuNeedsReset = false;
	public static boolean freeCameraMode = false;
	public static boolean isFrozen = false;
	public static boolean skipStagePending = false;
	public static boolean cheatChoiceOpen = false;
	/**
	 * Key codes that must be freshly pressed in this order to unlock the choice in handleCheatKeys.
	 * The same code may appear more than once. The last step is 2, which is also the free camera choice.
	 */
	public static int[] cheatKeySequence = { 2, 8, 128, 512, 2, 2 };
	/**
	 * Progress through cheatKeySequence. It stays below the sequence length because it is reset to 0
	 * when the sequence completes.
	 */
	public static int keySequenceIndex = 0;

	// Follows the key sequence one fresh press at a time; true once the whole sequence has been entered
	private static boolean matchKeySequence(int[] sequence) {
		// Frames with no fresh press leave the progress unchanged, so the sequence may be entered
		// slowly.
		if (anyKeyPressed()) {
			// A wrong press resets progress and does not count as a first step. For example, 2, 2,
			// 8 fails: the second 2 resets the index, and 8 then fails to match 2.
			if (!isKeyPressed(sequence[keySequenceIndex])) {
				keySequenceIndex = 0;
				return false;
			} else {
				keySequenceIndex++;
				if (keySequenceIndex >= sequence.length) {
					keySequenceIndex = 0;
					// Key state is cleared on completion. The final press of the sequence is key
					// 2, the same key as the free camera choice.
					resetKeys();
					return true;
				}
			}
		}
		return false;
	}

	// After the key sequence has been entered, the next key press picks one cheat effect
	private static void handleCheatKeys()
	{
		// While cheatChoiceOpen is false, every call only tracks the sequence.
		if (!cheatChoiceOpen) {
			cheatChoiceOpen = matchKeySequence(cheatKeySequence);
			// Returning here means the press that completes the sequence is never also read as a
			// choice in the same call.
			return;
		}
		// Once set, cheatChoiceOpen stays set until one of these four keys is pressed. Any other key is
		// ignored and leaves the choice open.
		if (isKeyPressed(2))
		{
			freeCameraMode = !freeCameraMode;
			cheatChoiceOpen = false;
		}
		else if (isKeyPressed(8))
		{
			skipStagePending = true;
			cheatChoiceOpen = false;
		}
		else if (isKeyPressed(128))
		{
			// slotStats holds shorts and += narrows without a check, so values above 32767 wrap.
			// For example, 32000 + 1000 stores -32536. currentSlot must stay below
			// slotStats.length, which is 4.
			slotStats[currentSlot][21] += 1000;
			hudDirty = true;
			cheatChoiceOpen = false;
		}
		else if (isKeyPressed(512)) {
			// The short at column 11 widens to int as the last argument.
			player.sendEvent(null, 17, 0, 0, slotStats[currentSlot][11]);
			hudDirty = true;
			cheatChoiceOpen = false;
		}
	}
	public static boolean noEnergyCost = false;
	public static byte currentSlot = 0;
	public static int minItemCount = 0;
	public static int starterItemFlag = 1;

	/**
	 * Each row has 19 ints. minItemCount and starterItemFlag are declared above, so their values at
	 * class load (0 and 1) are copied into the rows. Changing those fields later does not change
	 * this table. Column 8 holds starterItemFlag only in the first row of each run that shares a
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
			starterItemFlag,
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
			0,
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
			0,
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
			0,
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
			0,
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
			0,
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
			0,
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
			starterItemFlag,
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
			0,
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
			0,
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
			0,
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
			0,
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
			starterItemFlag,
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
			0,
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
			0,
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
			0,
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
			0,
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
			starterItemFlag,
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
			0,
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
			0,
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
			0,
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
			0,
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
			starterItemFlag,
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
			0,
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
			0,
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
			0,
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
			0,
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
			starterItemFlag,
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
			0,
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
			starterItemFlag,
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
			0,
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
			starterItemFlag,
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
			0,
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
	public static int mapIndexBCount = 2;
	public static int mapIndexCCount = 5;
	public static int itemTypeColumn = 0;
	public static int categoryIconColumn = 1;
	public static int categoryNameColumn = 2;
	public static int equippedItemColumn = 3;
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
	public static int type4ColorSet = 0;
	public static int type3ColorSet = 2;
	public static int type2ColorSet = 3;
	public static int heroRemapRow = 0;
	public static int secondRemapRow = 1;

	/**
	 * final fixes only the reference. Both 17-byte rows can still be written.
	 */
	public static final byte[][] paletteRemaps = {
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
	public static int potionItem = 0;
	public static int currentPage = 0;
	public static int selectedStatRow = 0;
	public static int categoryIndex = 0;
	public static boolean browsing = true;
	public static boolean detailsVisible = false;
	public static int selectedSkillSlot = 0;
	public static int listScrollTop = 0;
	public static int selectedSkillChoice = 0;
	public static boolean skillPickerOpen = false;
	public static boolean itemListMode = false;
	public static int itemIndex = 0;
	public static int[] itemList = null;
	public static int playerState = 2;
	public static byte chosenHeroClass = 0;
	/**
	 * Three rows of four byte entries.
	 */
	public static byte[][] classBaseStats = {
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
	public static short col25PerStat1 = 2;
	public static short hpRegenPerLevel = 2;
	public static short hpRegenPerStat3 = 2;
	public static short maxHpPerStat3 = 25;
	public static short hpPerLevel = 5;
	public static short mpRegenPerLevel = 2;
	public static short mpRegenPerStat4 = 2;
	public static short maxMpPerStat4 = 15;
	public static short maxMpPerLevel = 2;
	public static short col22PerStat2 = 3;
	public static short atkPerStat = 3;
	public static short defPerStat = 2;
	public static int heroClassIndex = 0;
	public static int stat1Column = 1;
	public static int stat2Column = 2;
	public static int stat3Column = 3;
	public static int stat4Column = 4;
	public static int checkpointSavedColumn = 5;
	public static int freePointsIndex = 6;
	public static int stageColumn = 8;
	public static int mapIndexB = 9;
	public static int mapIndexC = 10;
	public static int remapKeyIndex = 11;
	/**
	 * Twelve bytes, so indexes 0 to 11 are valid. Only entry 8 is non-zero. stageColumn is also 8.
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
	public static int dialogItem = -1;
	public static int visibleRows;
	public static int[] skillChoices = null;

	public static boolean pointsUnconfirmed = false;

	public static int[] spentPointsUndo = new int[4];

	public static int scrollX = 88;

	public static int scrollLeft = 0;
	public static int scrollY = 0;
	public static int scrollWidth = 0;
	public static int scrollHeight = 0;
	public static int scrollFont = 0;
	public static int scrollColor = 0;
	public static int scrollBackground = 0;
	public static String scrollText = "";
	public static boolean scrollActive = true;
	public static int listIndex = 0;
	public static int pendingMessageId;
	public static int pendingDialogAction = -1;
	public static boolean dialogPending = false;
	public static int keepPointsAction = 0;
	public static int statHelpAction = 1;
	public static int scriptQuestIndex = 0;
	public static int difficulty = 1;

	/**
	 * Eleven columns per row. Columns 5 and 6 hold the same value in every row. The last column
	 * groups the rows in threes: 0, 1, 2.
	 */
	public static int[][] skillTable = {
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
	public static int skillSlotColumn = 0;

	public static byte[][] skillSlots = {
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
	 * final fixes only the reference. The 35 entries, one per quest of questProgress, can still be
	 * written. Quests 5, 9, 10 and 30 take more than one step; paintQuestDetail shows their counts.
	 */
	public static final int[] questStepCounts = {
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
		1,
		2,
		1,
		1,
		1,
		1
	};

	/**
	 * Thirty-five entries, all -1.
	 */
	public static byte[] questProgress = {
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

	public static int announcedQuest = 0;
	public static int startedQuestCount = 0;

	/**
	 * Ids 0 to 34 are split into consecutive groups of unequal size: 6+6+2+5+3+4+2+3+3+1 = 35.
	 * Each id appears exactly once. The total matches the 35 entries of questProgress.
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

	public static int hudLeftButtonFrame = 79;
	public static int backButtonFrame = 76;
	public static int skipButtonFrame = 75;
	public static int menuButtonFrame = 78;
	public static int sellButtonFrame = 84;
	public static int okButtonFrame = 91;
	public static int infoButtonFrame = 93;
	public static byte[][][] scriptCommands;
	public static short[] scriptIds;
	public static short[] scriptTimers;
	public static short[] scriptMaxCmd;
	public static byte[] scriptFlags;
	public static int cinematicBarTimer;
	public static int blackoutFrames;
	public static int cameraTrackCount;
	public static int dialogFirstLine = -1;
	public static int dialogLine = -1;
	public static int dialogEndLine = -1;
	public static int dialogProgress = 0;
	public static int dialogProgressEnd = 0;
	public static String dialogSpeaker = "";
	public static boolean stripSpeakerOnce = false;
	public static boolean loadDialogLine = false;
	public static byte[] recordBuffer = new byte[1024];
	public static byte[] checkpointBuffer = new byte[2048];
	/**
	 * Created during class initialization, before any instance exists.
	 */
	public static CharMap charMap = new CharMap();
	public static boolean initialized = false;
	public static int gameState = -1;
	public static boolean gameOver;
	public static int pauseLayout;
	public static final int[] pauseMenuEntries = {
		1006,
		1007,
		1008,
		1038,
		1000,
		1002
	};
	public static int choiceIndex;
	public static int titleMenuIndex;
	public static int pauseMenuRow;
	public static int pauseMenuTop;
	public static int pauseMenuBottom = 3;
	public static Sprite[] fonts = new Sprite[2];
	/**
	 * A fixed 60 entries. Indexes from 60 up throw.
	 */
	public static Sprite[] sprites = new Sprite[60];

	public static byte[] defaultSpriteByType;
	public static byte[][] tileData;
	public static Sprite[] levelTilesets = new Sprite[3];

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
	public static int dialogLayoutId = -1;
	public static String[] stringTable;
	public static String[] extraStrings;
	public static int[] paramStack = new int[16];
	public static int paramStackSize;
	public static Graphics screenGraphics;
	public long frameTime = 0L;
	public long lastTime = 0L;
	public static int soundPromptStep = 0;
	public static Player musicPlayer = null;
	public static int lastKeyCode = -1;
	public Image endScreenImage;

	/**
	 * titleMenuNoSave differs from this list only in its first entry.
	 */
	public static int[] titleMenuWithSave = {
		1026,
		1027,
		1028,
		1146,
		1038,
		1030,
		1002
	};
	public static int[] titleMenuNoSave = {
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
	public static int pageCount = 1;
	public static final int[] optionsNoSave = {
		1007,
		1008
	};
	/**
	 * Same as optionsNoSave with one more entry appended.
	 */
	public static final int[] optionsWithSave = {
		1007,
		1008,
		1147
	};
	public static int optionIndex = 0;
	public static int[] optionEntries;
	public static boolean secondEndTextShown = false;
	public static int[] titleMenuItems;
	public static int titleMenuTop = 0;
	public static boolean menuMarkerEnabled = false;
	public static boolean skipNextConversation = false;
	public static boolean conversationSkipBlocked = false;
	public static int markerX = 0;
	public static int markerY = 0;
	public static boolean markerVisible = false;
	public static boolean redrawNeeded = true;
	public static boolean fullRedrawNeeded = true;
	public static int usedSlotCount = 0;
	public static byte heroClassCursor = 0;
	public static String[] fileNames = { "XXX", "XXX", "XXX", "XXX" };
	public static byte slotCursor = 0;
	private static long lastLetterPressTime = 0L;
	private static long letterCommitDelay = 1000L;
	private static int letterGroup = -1;
	private static int letterIndex = 0;
	private static char pendingChar = '_';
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
	public static long pauseMenuFrames;
	public static int returnLayout = 0;
	public static int bonusCoins = 0;
	public static int bonusPoints = 0;
	public static int minSaveScreenMillis = 1000;
	public static String messageBoxText = "";
	public static int messageBoxTitleId = -1;
	public static boolean menuMusicStarted = false;
	public static int pendingCoins = 0;
	public static int pendingPoints = 0;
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
	 * Ten entries each, in step with stageNameIds.
	 */
	public static byte[] stageNumbers = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };
	public static int[] stageNameIds = { 1280, 1281, 1282, 1281, 1283, 1283, 1281, 1283, 1283, 1284 };
	public static String loadedBackTileset;
	public static String backTilesetName;
	public static String frontTilesetName;
	public static short[] drawOps;
	public static short[] drawOpOffsets;
	public static int loadProgress;

	public static DataInputStream dataStream;
	public static Sprite splashSprite = null;

	/**
	 * Sized from fileNames.length when the class loads, which gives 4 rows of 29 shorts. Adding
	 * file names later does not add rows. Columns 11 and 21 used in handleCheatKeys fall inside the
	 * 29.
	 */
	public static short[][] slotStats = new short[fileNames.length][29];
	public static boolean endFlag;
	// volatile: run's loop only reads it while hidden, and a compiled loop would never see
	// showNotify clear it
	public static volatile boolean isHidden;
	public static int animationTimer;
	public static int animTick;
	public static long frameMillis;
	public static MIDlet midlet;
	public static GameCanvas instance;

	public static Image[] images = new Image[1];
	public static Graphics[] graphicsBuffers = new Graphics[1];

	public static int cacheWidth;
	public static int cacheHeight;

	public static boolean redrawAllTiles;
	private static int[] drawnTileLeft = new int[1];
	private static int[] drawnTileTop = new int[1];
	private static int[] drawnTileRight = new int[1];
	private static int[] drawnTileBottom = new int[1];

	public static int[] firstTileLayer = new int[1];
	public static int[] lastTileLayer = new int[1];

	public static int[] mapWidths = new int[1];
	public static int[] mapHeights = new int[1];

	private static int viewX;
	private static int viewY;
	private static int viewWidth;
	private static int viewHeight;
	public static int mapTilesWide;
	public static int mapTilesHigh;
	public static int cinematicState;
	public static int cameraX;
	public static int cameraY;
	public static int cameraTargetX;
	public static int cameraTargetY;
	public static int cameraSpeedX;
	public static int cameraSpeedY;
	public static int cameraMinX;

	public static int cameraMaxX;
	public static int cameraMinY;
	public static int cameraMaxY;

	public static GameObject cameraFocus;
	public static GameObject previousCameraFocus;
	public static boolean cameraDirty;
	public static Actor2 cameraDriver;
	public static int[] viewBounds = new int[4];

	public static int shakeX;
	public static int shakeY;
	public static int shakeSign;

	public static int focusTimeout;
	public static int cameraMaxStepX;
	public static int cameraMaxStepY;
	public static int eventType;
	public static int eventParam;

	private static int eventFrame;
	public static int loadingTipId = -1;
	public static boolean skippingCinematic;
	public static boolean cinematicSkippable;
	public static int overlayTextId = -1;
	public static int textScrollY;

	public static int hudCount;
	public static Vector drawList = new Vector(10);
	public static int blankFrames;
	public static int focusCount;
	public static boolean hudDirty = true;
	public static int shownHealth;
	public static int shownEnergy;
	public static int shownExperience;
	public static GameObject[] objects;
	public static int minObjectId;
	public static int objectCount;
	public static int[][] triggerAreas;
	public static int triggerAreaCount;
	public static long spriteLoadMask;
	public static int[] objectIdFilter;
	public static int startPosX;
	public static int startPosY;
	public static int startFacing;

	/**
	 * Both hold 22 entries. A key index must be below 22.
	 */
	private static long[] keyPressTimes = new long[22];
	private static long[] keyPressIntervals = new long[22];
	private static int releasedKeys;
	private static int clearedKeys;
	private static int heldKeys = 0;
	private static int prevHeldKeys = 0;
	private static int justPressedKeys = 0;
	private static int justReleasedKeys = 0;
	private static int keyLockCount;
	private static int keyLockMask;

	public static int initialSoundOptions = 1;
	public static int musicOnBit = 2;
	public static int soundOnBit = 4;
	/**
	 * Copies the value of initialSoundOptions (1) at class load. It does not track later changes to
	 * initialSoundOptions.
	 */
	private static int soundOptions = initialSoundOptions;
	private static Player soundPlayer;
	private static int currentSoundId = -1;
	private static ByteArrayInputStream[] soundBuffers;
	private static String[] soundContentTypes;
	public static boolean isSoundThreadBusy = false;
	public static int pendingSound = -1;

	/**
	 * Two entries, one per entry of fonts.
	 */
	public static final int[] fontHeights = {
			10,
			10
	};
	public static BitmapFont extendedFont = null;
	public static int charSpacing = -1;

	public static char[] charBuffer = new char[16];
	public static int[] lineBounds = new int[500];

	public static int lineBoundCount;
	public static String wrappedText;
	public static int cachedStringId = -1;
	public static String cachedString = "";
	public static int extraLineSpacing = 2;
	public static int curColorIndex;

	private static String[] registeredStrings = new String[20];

	public static int[] sinTable;
	public static int[] tanTable;
	public static boolean bottomBandOnly;
    public long lastFrameTime = 0L;
	/**
	 * Frames left of a white flash over the view (flashScreen); drawWorld counts it down.
	 */
	public static int flashFrames;

	static {
		int[] menuItemsShort = { 1026, 1027, 1146, 1028, 1038, 1002 };
		int[] menuItemsLong = { 1026, 1027, 1146, 1028, 1278, 1038, 1002 };
		int[] altMenuItemsShort = { 1219, 1027, 1146, 1028, 1038, 1002 };
		int[] altMenuItemsLong = { 1219, 1027, 1146, 1028, 1278, 1038, 1002 };
		int[] spriteIds = { 275, 277, 278, 279, 280 };
		int[] keyMasks = { 16416, 1028, 2304, 8256 };
		int[] keyCodes = { 53, 50, 56, 54 };
	} 
    
    private static void applyEquipmentStats() {
        // Stops one row short, so the equipped item in the last category row never adds stats.
        for (int row = 0; row < categoryTable.length - 1; row++) {
            if (categoryTable[row][equippedItemColumn] > -1) {
                slotStats[currentSlot][8] += itemRows[categoryTable[row][equippedItemColumn]][14];
                slotStats[currentSlot][9] += itemRows[categoryTable[row][equippedItemColumn]][15];
                slotStats[currentSlot][22] += itemRows[categoryTable[row][equippedItemColumn]][12];
                slotStats[currentSlot][23] += itemRows[categoryTable[row][equippedItemColumn]][13];
                slotStats[currentSlot][25] += itemRows[categoryTable[row][equippedItemColumn]][10];
                slotStats[currentSlot][24] += itemRows[categoryTable[row][equippedItemColumn]][11];
                slotStats[currentSlot][26] += itemRows[categoryTable[row][equippedItemColumn]][16];
                slotStats[currentSlot][27] += itemRows[categoryTable[row][equippedItemColumn]][17];
                slotStats[currentSlot][28] += itemRows[categoryTable[row][equippedItemColumn]][18];

            }
        }
        // Current HP and MP (columns 3 and 4) are clamped to the new maxima (8 and 9) and copied
        // to the player, since unequipping can lower the maxima.
        if (slotStats[currentSlot][3] > slotStats[currentSlot][8]) {
            slotStats[currentSlot][3] = slotStats[currentSlot][8];
        }
        if (slotStats[currentSlot][4] > slotStats[currentSlot][9]) {
            slotStats[currentSlot][4] = slotStats[currentSlot][9];
        }
        player.energy = slotStats[currentSlot][4];
        player.health = slotStats[currentSlot][3];
    }

    private static void initGameItems() {
        for (int item = 0; item < itemRows.length; item++) {
            if (isStarterItem(item)){
                itemRows[item][0] = 1;       
            } else {
                itemRows[item][0] = minItemCount;     
            }
        }
        // Item potionItem (index 0) starts with 9. usePotion, findHeldOrShopItems and drawItemSlots
        // all treat this same entry specially.
        itemRows[potionItem][0] = 9;
        for (int index = 0; index < paletteRemaps[heroRemapRow].length; index++) {
            paletteRemaps[heroRemapRow][index] = 0;
        }
        // Each category's equipped item is reset to the first flagged item of its type for the
        // current class, or -1 if none exists. heroStates[currentSlot] must already hold the
        // class.
        for (int index = 0; index < categoryTable.length; index++) {
            categoryTable[index][equippedItemColumn] = findItemOfType(categoryTable[index][itemTypeColumn]);
        }
        System.out.println("Init game item-----------------------------------DONE");
    }

    /**
     * The layout must match readItemState exactly: 4 bytes per itemRows count, then 1 byte per
     * paletteRemaps[heroRemapRow] entry (17), then 4 bytes per category row (6). That is
     * itemRows.length * 4 + 41 bytes. Returns the offset just past the data.
     */
    private static int writeItemState(byte[] buffer, int offset) {
        for (int index = 0; index < itemRows.length; index++) {
            writeInt(buffer, offset, itemRows[index][0]);
            offset += 4;
        }
        for (int index = 0; index < paletteRemaps[heroRemapRow].length; index++) {
            buffer[offset++] = paletteRemaps[heroRemapRow][index];
        }
        for (int index = 0; index < categoryTable.length; index++) {
            writeInt(buffer, offset, categoryTable[index][equippedItemColumn]);
            offset += 4;
        }
        return offset;
    }

    /**
     * Mirrors writeItemState field for field. Any change to one layout must be made in both.
     */
    private static int readItemState(byte[] buffer, int offset) {
        for (int index = 0; index < itemRows.length; index++) {
            itemRows[index][0] = readInt(buffer, offset);
            offset += 4;
        }
        for (int i = 0; i < paletteRemaps[heroRemapRow].length; i++) {
            paletteRemaps[heroRemapRow][i] = buffer[offset++];
        }
        for (int index = 0; index < categoryTable.length; index++) {
            categoryTable[index][equippedItemColumn] = readInt(buffer, offset);
            offset += 4;
        }
        return offset;
    }

    public static void addItem(int item) {
        // Type 5 items stop at a count of 20. Extra adds are dropped silently, and canAfford
        // applies the same cap.
        if (itemRows[item][1] == 5 && getItemCount(item) >= 20) {
            return;
        }
        itemRows[item][0]++;
        
    }

    private static void consumeItem(int item) {
        System.out.println("Pickup item -----------------------: " + item);
        itemRows[item][0]--;
        // A count never goes below minItemCount, so consuming at zero has no effect.
        if (itemRows[item][0] < minItemCount) {
            itemRows[item][0] = minItemCount;   
        }
    }

    private static boolean hasItem(int item) {
        // Holding an item means a count strictly above minItemCount.
        if (itemRows[item][0] > minItemCount) {
            return true;
        }
        return false;
    }

    public static int getItemCount(int item) {
        return itemRows[item][0];
    }

    private static boolean isStarterItem(int item) {
        if (itemRows[item][8] == starterItemFlag) {
            return true;
        }
        return false;
    }

    private static int findItemOfType(int type) {
        for(int index = 0; index  < itemRows.length; index++) {
            // Column 9 is the item's class. A value of -1 matches any class.
            if(itemRows[index][1] == type && (itemRows[index][9] == -1 || itemRows[index][9] == heroStates[currentSlot][heroClassIndex])) {
                if (isStarterItem(index)) {
                    return index;
                }
            }
        }
        return -1;
    }

    public static int getItemType(int item) {
        return itemRows[item][1];
    }

    private static int getItemPrice(int item) {
        return itemRows[item][7];
    }

    public static int findItemForSlot(int type, int level) {
        int[] candidates = new int[itemRows.length];
        int count = 0;
        for (int index = 0; index < itemRows.length; index++) {
            // Also requires the given level to be at least the item's column 5. Returns -1 when
            // nothing matches, otherwise one of the matches picked by randomBetween.
            if (itemRows[index][1] == type && level >= itemRows[index][5] && (itemRows[index][9] == -1 || itemRows[index][9] == heroStates[currentSlot][heroClassIndex])) {
                candidates[count++] = index;
            }
        }
        if (count == 0) {
            return -1;
        }
        return candidates[randomBetween(0, count - 1)];
    }

    public static int getItemNameId(int item) {
        return itemRows[item][2];
    }

    private static boolean isItemEquipped(int item) {
        for (int index = 0; index < categoryTable.length; index++) {
            if (categoryTable[index][equippedItemColumn] == item) {
                return true;
            }
        }
        return false;
    }

    private static void equipItem(int item) {
        int type = itemRows[item][1];
        for (int index = 0; index < categoryTable.length; index++) {
            if (categoryTable[index][itemTypeColumn] == type) {
                categoryTable[index][equippedItemColumn] = item;
                
                // Only the first category row with this type receives the item.
                break;
            }
        }
        recalcStats();
    }

    private static void unequipItem(int item) {
        for (int index = 0; index < categoryTable.length; index++) {
            if (categoryTable[index][equippedItemColumn] == item) {
                // Falls back to the default flagged item of the same type, which may be -1.
                categoryTable[index][equippedItemColumn] = findItemOfType(categoryTable[index][itemTypeColumn]);            
                break;
            }
        }
        recalcStats();
    }

    private static void applyHeroMapping() {
        for (int row = 0; row < categoryTable.length; row++) {
            int equipped;
            if ((equipped = categoryTable[row][equippedItemColumn]) != -1) {
                int type = itemRows[equipped][1];
                int value = itemRows[equipped][6];
                // Types 0 and 1 go into heroStates, and types 2, 3 and 4 go into
                // paletteRemaps[heroRemapRow] at indices 3, 2 and 0. Types 5 and 6 change nothing here.
                switch(type) {
                    case 0:
                        heroStates[currentSlot][mapIndexC] = (byte)value;
                        break;
                    case 1:
                        heroStates[currentSlot][mapIndexB] = (byte)value;
                        break; 
                    case 2:
                        paletteRemaps[heroRemapRow][type2ColorSet] = (byte)value;
                        break;
                    case 3:
                        paletteRemaps[heroRemapRow][type3ColorSet] = (byte)value;
                        break;
                    case 4:
                        paletteRemaps[heroRemapRow][type4ColorSet] = (byte)value;
                        break;
                    case 5:
                        break;
                    case 6:
                        break;
                    default:
                        System.out.println("----------HERO SKIN-------------NOT SUPPORT: "+type+"    "+value);
                        break;
                }
            }
        }
        
        // Packs class, mapIndexB and mapIndexC into one key, using mapIndexBCount * mapIndexCCount (2 *
        // 5 = 10) per class and mapIndexCCount (5) per mapIndexB step. For example, class 1, B 1, C 3
        // gives 10 + 5 + 3 = 18. The byte cast wraps any result above 127 to a negative value.
        int mapping = (heroStates[currentSlot][heroClassIndex] * mapIndexBCount * mapIndexCCount) + (heroStates[currentSlot][mapIndexB] * mapIndexCCount) + heroStates[currentSlot][mapIndexC];
        System.out.println("Set hero mapping-------------------------------------- " + mapping);
        heroStates[currentSlot][remapKeyIndex] = (byte)mapping;
    }

    private static int[] findHeldOrShopItems(int type, boolean sellMode) {
        int count = 0;
        int[] candidates = new int[itemRows.length];
        for (int index = 0; index < itemRows.length; index++) {
            if (itemRows[index][1] == type && (itemRows[index][9] == heroStates[currentSlot][GameCanvas.heroClassIndex] || itemRows[index][9] == -1)) {
                // Outside sell mode, unflagged items and the potionItem entry are listed whatever
                // their count, while flagged items need a count above zero. In sell mode every
                // listed item must be held.
                if (!sellMode && (!isStarterItem(index) || index == potionItem)) {
                    candidates[count] = index;
                    count++;
                } else if (hasItem(index)){
                    candidates[count] = index;
                    count++;
                }
            }
        }
        // Returns null rather than an empty array. Callers must check for it.
        if (count == 0) {
            return null;
        } 
        int[] result = new int[count];
        System.arraycopy(candidates, 0, result, 0, count);
        return result;
    }

    public static void usePotion() {
        // Only acts when the item is held and HP or MP is below its maximum.
        if (hasItem(potionItem) && (slotStats[currentSlot][3] < slotStats[currentSlot][8] || slotStats[currentSlot][4] < slotStats[currentSlot][9])) {
            System.out.println("Use Potion......................");
            queueSound(10);
            // Restores half of each maximum, clamped. With max HP 110, that is +55, capped at 110.
            slotStats[currentSlot][3] += slotStats[currentSlot][8] >> 1;
            if (slotStats[currentSlot][3] > slotStats[currentSlot][8]) {
                slotStats[currentSlot][3] = slotStats[currentSlot][8];    
            }
            player.health = slotStats[currentSlot][3];

            slotStats[currentSlot][4] += slotStats[currentSlot][9] >> 1;
            
            if (slotStats[currentSlot][4] > slotStats[currentSlot][9]) {
                slotStats[currentSlot][4] = slotStats[currentSlot][9];
            }
            player.energy = slotStats[currentSlot][4];
            
            consumeItem(potionItem);
            // The floating texts show half of each maximum, not the amount actually gained after
            // clamping.
            addEvent(5, -1, registerString(new StringBuffer().append(getString(1012)).append(" ").append(slotStats[currentSlot][8] >> 1).toString()), (player.posX >> 8), ((player.posY - player.posZ) >> 8) - 45, 12, 8);
            addEvent(5, -1, registerString(new StringBuffer().append(getString(1013)).append(" ").append(slotStats[currentSlot][9] >> 1).toString()), (player.posX >> 8), ((player.posY - player.posZ) >> 8) - 45 - 10, 12, 8);
            hudDirty  = true;
        }
    }

    private static void sellItem(int index, boolean halfPrice) {
        if (!hasItem(index) || itemRows[index][0] <= minItemCount) {
            return;
        } 
        
        if (halfPrice) {
            // Sale money goes to column 21. For a price of 25, the half rate gives 12 and the
            // other rate gives 25 * 30 / 100 = 7.
            slotStats[currentSlot][21] += itemRows[index][7] >> 1;
        } else {
            slotStats[currentSlot][21] += itemRows[index][7] * 30 / 100;
        }
        itemRows[index][0]--;
        System.out.println("Sell item id-----------------------------: " + index);
        // When the last copy of an equipped item is sold, the slot falls back and then takes the
        // last remaining held item of the same type.
        if (!hasItem(index) && isItemEquipped(index)) {
            unequipItem(index);
            int[] candidates;
            if ((candidates = findHeldOrShopItems(itemRows[index][1], true)) != null) {
               equipItem(candidates[candidates.length - 1]);
            }
        }
        // Runs after every sale so the mapping key matches what is equipped.
        applyHeroMapping();
    }

    private static void buyItem(int item) {
        // No count cap is checked here. Callers rely on canAfford for the type 5 limit.
        if (itemRows[item][7] <= slotStats[currentSlot][21]) {
             slotStats[currentSlot][21] -= itemRows[item][7];
            itemRows[item][0]++;
            System.out.println("Buy item id-----------------------------: " + item);
        }
    }
    
    private static boolean canAfford(int item) {
        boolean affordable = itemRows[item][7] <= slotStats[currentSlot][21];
        if (itemRows[item][1] == 5 && getItemCount(item) >= 20) {
            affordable = false;
        }
        
        return affordable;
    }

    private static boolean canSellItem(int item) {
        // && binds tighter than ||. Unflagged items need one copy, flagged items need two, and
        // type 5 items always qualify.
        if (!isStarterItem(item) && getItemCount(item) > 0 || isPotionItem(item) || (isStarterItem(item) && getItemCount(item) > 1)) {
            return true;
        }
        return false;
    }

    private static boolean isPotionItem(int item) {
        if (getItemType(item) == 5) {
            return true;
        }
        return false;
    }
    public static void regenerate() {
        // Adds columns 26 and 27 per call, clamped to the maxima. Nothing is added once a value is
        // full.
        if (slotStats[currentSlot][3] < slotStats[currentSlot][8]) {
             slotStats[currentSlot][3] += slotStats[currentSlot][26];
            if (slotStats[currentSlot][3] > slotStats[currentSlot][8]) {
                slotStats[currentSlot][3] = slotStats[currentSlot][8];
            }
            player.health = slotStats[currentSlot][3];
        }
        if (slotStats[currentSlot][4] < slotStats[currentSlot][9]) {
            slotStats[currentSlot][4] += slotStats[currentSlot][27];
            if (slotStats[currentSlot][4] > slotStats[currentSlot][9]) {
                slotStats[currentSlot][4] = slotStats[currentSlot][9];
            }
            player.energy = slotStats[currentSlot][4];
        }
    }
    
    public static void recalcStats() {
        // Rebuilds every derived stat from heroStates and the level in column 2 before equipment
        // is added. For example, heroStates[3] = 4 at level 2 gives max HP 4 * 25 + 2 * 5 = 110.
        // The order matters: applyEquipmentStats adds onto these fresh bases, so calling it again
        // without this reset would count gear twice.
        slotStats[currentSlot][8] = (short) (heroStates[currentSlot][stat3Column] * maxHpPerStat3 + slotStats[currentSlot][2] * hpPerLevel);
        slotStats[currentSlot][9] = (short) (heroStates[currentSlot][stat4Column] * maxMpPerStat4 + slotStats[currentSlot][2] * maxMpPerLevel);
        slotStats[currentSlot][22] = (short) (heroStates[currentSlot][stat2Column] * col22PerStat2);
        slotStats[currentSlot][23] = (short) (heroStates[currentSlot][stat2Column] * defPerStat);
        slotStats[currentSlot][24] = (short) (heroStates[currentSlot][stat3Column] * atkPerStat);
        slotStats[currentSlot][25] = (short) (heroStates[currentSlot][stat1Column] * col25PerStat1);
        slotStats[currentSlot][26] = (short) (slotStats[currentSlot][2] * hpRegenPerLevel + heroStates[currentSlot][stat3Column] * hpRegenPerStat3);
        slotStats[currentSlot][27] = (short) (slotStats[currentSlot][2] * mpRegenPerLevel + heroStates[currentSlot][stat4Column] * mpRegenPerStat4);
        slotStats[currentSlot][28] = 0;
        applyEquipmentStats();
        applyHeroMapping();
    }
    
    private static void initHeroInfo() {
        heroStates[currentSlot][heroClassIndex] = chosenHeroClass;
        // Copies classBaseStats[chosenHeroClass][0..3] into columns 1 to 4. chosenHeroClass must be 0, 1 or 2
        // because classBaseStats has three rows.
        for (int index = 0; index < stat4Column; index++) {
            heroStates[currentSlot][index + 1] = classBaseStats[chosenHeroClass][index];
        }
        resetSkillSlots();
        System.out.println("Init hero info-------------------------------------DONE");
    }
    private static void resetHeroInfo() {
        // Does nothing while the hero table is unallocated.
        if (heroStates == null) {

        } else {
            System.arraycopy(emptyHeroState, 0, heroStates[currentSlot], 0, emptyHeroState.length);
        }
    }

    private static void initHeroArray() {
        if (heroStates == null) {
            // Four hero slots, each starting as a copy of emptyHeroState.
            heroStates = new byte[4][emptyHeroState.length];    
        } 
        for(int index = 0; index < heroStates.length; index++) {
            System.arraycopy(emptyHeroState, 0, heroStates[index], 0, emptyHeroState.length);
       }
    }

    /**
     * Reads 4 slots of emptyHeroState.length (12) bytes, 48 in total, in the same row-major order
     * writeHeroState uses. The table is allocated first if it does not exist yet.
     */
    private static int readHeroState(byte[] buffer, int offset) {
        if (heroStates == null) {
            heroStates = new byte[4][emptyHeroState.length];
        }
        for (int row = 0; row < heroStates.length; row++) {
            for (int col = 0; col < heroStates[row].length; col++) {
                heroStates[row][col] = buffer[offset++];
            }
        }
        return offset;
    }

    /**
     * Writes every slot, not just currentSlot, so each save stores all four heroes.
     */
    private static int writeHeroState(byte[] buffer, int offset) {
        if (heroStates == null) {
            initHeroArray();
        }
        
        for(int row = 0; row < heroStates.length; row++) {
            for(int col = 0; col < heroStates[row].length; col++) {
                buffer[offset++] = heroStates[row][col];
            }
        }
        return offset;
    }

    private static void resetSaveSlot() {
        clearCheckpointRecord();
        // "XXX" marks an empty slot. hasSaveData tests for this exact string.
        fileNames[currentSlot] = "XXX";
        resetHeroInfo(); 
        saveRecords(1);
    }

    private static void resetAllSaves() {
        deleteRecords();
        for (int index = 0; index < fileNames.length; index++) {
            fileNames[index] = "XXX";
        }
        initHeroArray();
        saveRecords(1);
    }

    private static boolean hasSaveData() {
        for (int index = 0; index < fileNames.length; index++) {
            if (!fileNames[index].equals("XXX")) {
                return true;
            }
        }
        return false;
    }
    
    private static void drawItemSlots(Graphics graphics, boolean showAll) {
        for (int row = 0; row < categoryTable.length; row++) {
            sprites[28].drawModule(graphics, categoryTable[row][categoryIconColumn], 0, 45, 80 + row * 16, 0, 0, 3);
            int highlight;
            if (row == categoryIndex) {
                highlight = 1;
            } else {
                highlight = 0;
            }
            int nameId;
            if (showAll) {
                nameId = categoryTable[row][categoryNameColumn];
            } else {
                int equipped;
                // -1 shows string 1148. Category type 5 also shows 1148 unless the potionItem item
                // is held.
                if ((equipped = categoryTable[row][equippedItemColumn]) < 0) {
                    nameId = 1148;
                } else if (categoryTable[row][itemTypeColumn] == 5) {
                    if (hasItem(potionItem)) {
                        nameId = getItemNameId(equipped);
                    } else {
                        nameId = 1148;
                    }
                } else {
                    nameId = getItemNameId(equipped);
                }
            }
            drawString(graphics, getString(nameId), 55, 80 + row * 16 - 7, 6, 0, highlight);           
        }
    }

    private static void resetCursor() {
        itemScroll = 0;
        itemIndex = 0;
    }

    private static void drawItemDetail(Graphics graphics, int item) {
        graphics.setColor(16777215);
        graphics.fillRect(8, 155, 160, 2);
        // Page 5 shows the half price and page 1 the 30% price, matching the two rates in
        // sellItem. Other pages show the full price.
        drawString(graphics, new StringBuffer().append((getString(1223))).append(": ").append(currentPage == 5 ? getItemPrice(item) >> 1 : (currentPage == 1 ? getItemPrice(item) * 30 / 100 : getItemPrice(item))).toString(), 88, 160, 3, 1, 0);
        int y = 175;
        // Lists stat columns 10 to 17 only when positive, 12 pixels apart.
        for (int stat = 10; stat < 18; stat++) {
            if (itemRows[item][stat] > 0) {
                String label = new StringBuffer().append("").append(itemRows[item][stat]).toString();
                switch(stat) {
                    case 10:
                        label = new StringBuffer().append(label).append(" ").append(getString(1268)).toString();
                        break;
                    case 11:
                        label = new StringBuffer().append(label).append(" ").append(getString(1196)).toString();
                        break;
                    case 12:
                        label = new StringBuffer().append(label).append(" ").append(getString(1197)).toString();
                        break;
                    case 13:
                        label = new StringBuffer().append(label).append(" ").append(getString(1194)).toString();
                        break;
                    case 14:
                        label = new StringBuffer().append(label).append(" ").append(getString(1012)).toString();
                        break;
                    case 15:
                        label = new StringBuffer().append(label).append(" ").append(getString(1013)).toString();
                        break;
                    case 16:
                        label = new StringBuffer().append(label).append(" ").append(getString(1200)).toString();
                        break;
                    case 17:
                        label = new StringBuffer().append(label).append(" ").append(getString(1201)).toString();
                        break;
                }
                drawString(graphics, new StringBuffer().append("+ ").append(label).toString(), 88, y, 3, 0, 8);
                y += 12;
                }
        }
    }
    
    private static void drawShopList(Graphics graphics, int offsetY) {
        sprites[28].drawModule(graphics, categoryTable[categoryIndex][categoryIconColumn], 0, 74, 55, 0, 0, 3);
        drawString(graphics, getString(categoryTable[categoryIndex][categoryNameColumn]), 115, 47, 3, 0, 8);
        
        if (itemList != null) {
            if (itemList.length > 1) {
                sprites[24].drawModule(graphics, 86, 0, 90, offsetY + 90, 0, 0, 3);
                sprites[24].drawModule(graphics, 87, 0, 90, offsetY + 160, 0, 0, 3);
            }
            // At most three rows are drawn from itemScroll. itemScroll + visibleRows must stay
            // within itemList.length.
            visibleRows = itemList.length > 3 ? 3 : itemList.length;
            for (int index = itemScroll; index < itemScroll + visibleRows; index++) {
                int y = offsetY + 105 + (index - itemScroll) * 15;
                sprites[28].drawModule(graphics, 55, 0, 90, y, 0, 0, 3);
                int color;
                if (itemIndex == index) {
                    color = 4;
                } else {
                    color = 8;
                }
                String text = getString(getItemNameId(itemList[index]));
                // On page 4, items that canAfford rejects get colour 1 when selected or 6
                // otherwise. The other pages append the held count instead.
                if (currentPage == 4 && !canAfford(itemList[index])) {
                    if (itemIndex == index) {
                        color = 1;
                    } else {
                        color = 6;
                    }
                } 

                if (currentPage != 4) {
                    text = new StringBuffer().append(text).append(" (").append(getItemCount(itemList[index])).append(" )").toString();
                }
                drawString(graphics, text, 90, y + 1, 3, 0, color);              
                // The equipped marker is skipped for type 5 items and for items with zero copies.
                if (currentPage != 4 && isItemEquipped(itemList[index]) && !isPotionItem(itemList[index]) && getItemCount(itemList[index]) > 0) {
                    sprites[24].drawModule(graphics, 91, 0, 8, y, 0, 0, 3);
                }
            }
            drawItemDetail(graphics, itemList[itemIndex]);
        }
    }
    
    private static void drawHeroPortrait(Graphics graphics, int x, int y) {
        Sprite portrait = sprites[0];
        Sprite.colorRemap = paletteRemaps[heroRemapRow];
        portrait.setRemapIndex(heroStates[currentSlot][remapKeyIndex]);
        // The frame advances with animTick, wrapping at the frame count of animation 2.
        portrait.drawModule(screenGraphics, 2, animTick % portrait.getSequenceLength(2), x, y, 0, 0, 0);
        if (browsing) {
            sprites[6].drawModule(screenGraphics, 17, 0, 125, 28, 0, 0, 0);
            drawString(graphics, new StringBuffer().append("").append(slotStats[currentSlot][21]).toString(), 150, 23, 3, 0, 8);
        }
    }

    // Returns 1 for the first option, 0 for the second, -1 while undecided.
    private static int showConfirmDialog(Graphics graphics, String text, int firstOptionId, int secondOptionId) {
        // The static part is drawn once per opening. The caller sets redrawNeeded to true to redraw
        // it.
        if (redrawNeeded) {
            redrawNeeded = false;
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 220);
            sprites[24].drawModule(graphics, 92, 0, 88, 110, 0, 0, 0);
            drawLineRange(graphics, text, 88, 62, 17, 1, 0, 155, 0, 255);
            sprites[24].drawModule(graphics, (choiceIndex == 0) ? 70 : 55, 0, 88, 114, 0, 0, 0);
            sprites[24].drawModule(graphics, (choiceIndex == 1) ? 70 : 55, 0, 88, 137, 0, 0, 0);
            drawString(graphics, getString(firstOptionId), 88, 111, 3, 1, 0);
            drawString(graphics, getString(secondOptionId), 88, 135, 3, 1, 0);
        }
        
        drawButton(graphics, 0, okButtonFrame);
        if (isKeyPressed(3332)) {
            playSound(17);
            // Toggles choiceIndex between 0 and 1.
            choiceIndex = ++choiceIndex % 2;
            markDirty();
        }  else if (isKeyPressed(81952)) {
            playSound(18);
            if(choiceIndex == 0) {
                return 1;
            } 
            return 0;
        }
        return -1;
    }

    private static void drawSellDialog(Graphics g)
    {
        int action;

        // Confirmation for selling the item in dialogItem. Page 5 pays half the price and other
        // pages pay 30%, both rounded down: a price of 200 gives 100 on page 5 and 60 elsewhere. A
        // result of 1 sells, 0 backs out, and any other value leaves the dialog open for the next
        // frame.
        if ((action = showConfirmDialog(g, ((currentPage == 5 ? getString(1205) : getString(1211)) + "" + getString(getItemNameId(dialogItem)) + "" + getString(1265) + "获得" + (currentPage == 5 ? getItemPrice(dialogItem) >> 1 : (getItemPrice(dialogItem) * 30) / 100) + "" + getString(1143) + "?"), (currentPage == 5 ? 1205 : 1211), 1004)) == 0 || action == 1)
        {
            if (action == 1)
            {
                sellItem(dialogItem, (currentPage == 5));
                dialogItem = -1;
                // Rebuild the list after a sale. If nothing is left to show, drop out of list mode
                // so itemList is not indexed while null.
                itemList = findHeldOrShopItems(categoryIndex, (currentPage != 4));

                if (itemList == null)
                {
                    itemListMode = false;
                }
                resetCursor();
            }

            // Both outcomes return to the screen that opened the dialog: state 36 from page 5,
            // state 33 otherwise.
            if (currentPage == 5)
            {
                gameState = 36;
            }else
            {
                gameState = 33;
            }
            markDirty();
        }
    }

    private static void drawBuyDialog(Graphics g)
    {
        int action;

        // Confirmation for buying dialogItem at its full price. A result of 1 buys, 0 backs out,
        // and either one returns to state 36.
        if ((action = showConfirmDialog(g, (getString(1204) + "" + getString(getItemNameId(dialogItem)) + "" + getString(1265) + "花费" + getItemPrice(dialogItem) + "" + getString(1143) + "?"), 1204, 1004)) == 1 || action == 0)
        {
            if (action == 1)
            {
                buyItem(dialogItem);
                dialogItem = -1;
            }
            gameState = 36;
            markDirty();
        }
    }

    /**
     * Leaves browsing mode and returns focus to the page tabs, resetting the row indices of pages
     * 0, 1 and 3.
     */
    private static void resetSelection()
    {
        browsing = false;
        selectedStatRow = 0;
        categoryIndex = 0;
        listIndex = 0;
        playSound(16);
        markDirty();
    }

    /**
     * Menu with four tabbed pages (0 to 3). The static layout is only redrawn while redrawNeeded is
     * set, and handlers set it again to ask for one more redraw. Input is read every frame.
     */
    private static void paintMenu(Graphics g)
    {
        // While a dialog is pending, all menu input is blocked and only the dialog is drawn.
        if (dialogPending)
        {
            if (pendingDialogAction == keepPointsAction)
            {
                int option;

                // 1 keeps the spent points, so only the undo record is cleared. 0 reverts them.
                // Example: two points put into stat 0 leave spentPointsUndo[0] at -2, so the revert adds
                // -2 to the stat and subtracts -2 (adds 2) to the free points.
                if ((option = showPendingMessage(g, true)) == 1)
                {
                    pointsUnconfirmed = false;
                    for (int i = 0; i < spentPointsUndo.length; i++)
                    {
                        spentPointsUndo[i] = 0;
                    }
                    resetSelection();
                } else if (option == 0)
                {
                    // undo the points spent since the last confirmation
                    pointsUnconfirmed = false;
                    for (int i = 0; i < spentPointsUndo.length; i++)
                    {
                        heroStates[currentSlot][i + 1] += spentPointsUndo[i];
                        heroStates[currentSlot][freePointsIndex] -= spentPointsUndo[i];
                        spentPointsUndo[i] = 0;
                    }
                    recalcStats();
                    resetSelection();
                }

                return;
            }else if (pendingDialogAction == statHelpAction)
            {
                showPendingMessage(g, false);
            }

            return;
        } else if (redrawNeeded)
        {
            redrawNeeded = false;
            // Full-screen clip of 176 by 220, the size every layout coordinate below assumes.
            g.setClip(0, 0, 176, 220);
            fillGradient(g, 0, 0, 176, 220, 2234896, 5391404, false, false);
            drawString(g, getString(1104 + currentPage), 88, 10, 17, 1, 0);

            if (!browsing)
            {
                sprites[28].drawModule(g, 0, 0, 2, 10, 0, 0, 0);
                sprites[28].drawModule(g, 1, 0, 165, 10, 0, 0, 0);
            }

            g.setColor(16777215);

            if (!browsing)
            {
                g.drawRoundRect(20, 2, 135, 25, 6, 6);
                g.setColor(2103312);
            }
            g.drawRoundRect(2, 35, 172, 166, 10, 10);

            switch (currentPage)
            {
                case 0:

                    if (detailsVisible)
                    {
                        drawString(g, getString(1192), 88, 45, 3, 1, 0);

                        drawString(g, getString(1268), 15, 60, 6, 0, 8);
                        drawString(g, (slotStats[currentSlot][25]) + "", 161, 60, 10, 0, 8);

                        drawString(g, getString(1194), 15, 72, 6, 0, 8);
                        drawString(g, (slotStats[currentSlot][23]) + "", 161, 70, 10, 0, 8);

                        drawString(g, getString(1195), 88, 90, 3, 1, 0);

                        drawString(g, getString(1196), 15, 105, 6, 0, 8);
                        drawString(g, (slotStats[currentSlot][24]) + "", 161, 105, 10, 0, 8);

                        drawString(g, getString(1197), 15, 117, 6, 0, 8);
                        drawString(g, (slotStats[currentSlot][22]) + "", 161, 115, 10, 0, 8);

                        drawString(g, getString(1199), 88, 135, 3, 1, 0);

                        drawString(g, getString(1200), 15, 150, 6, 0, 8);
                        drawString(g, (slotStats[currentSlot][26]) + "", 161, 150, 10, 0, 8);

                        drawString(g, getString(1201), 15, 162, 6, 0, 8);
                        drawString(g, (slotStats[currentSlot][27]) + "", 161, 160, 10, 0, 8);
                    } else
                    {
                        drawString(g, fileNames[slotCursor].toUpperCase(), 5, 45, 6, 0, 1);
                        drawString(g, getString(1144), 135, 45, 3, 0, 1);

                        // The string id is 1186 plus the class index from heroStates column
                        // heroClassIndex, shifted by 3 once the level (column 2) reaches 10.
                        drawString(g, "\n" + getString(1186 + heroStates[currentSlot][heroClassIndex] + (slotStats[currentSlot][2] >= 10 ? 3 : 0)), 135, 30, 3, 0, 1);

                        drawString(g, getString(1012) + "：", 5, 71, 6, 0, 8);
                        drawString(g, slotStats[currentSlot][3] + "/" + slotStats[currentSlot][8], 70, 71, 3, 0, 8);

                        drawString(g, getString(1013) + "：", 5, 84, 6, 0, 8);
                        drawString(g, slotStats[currentSlot][4] + "/" + slotStats[currentSlot][9], 70, 84, 3, 0, 8);

                        drawString(g, "等级：", 122, 71, 3, 0, 8);
                        drawString(g, slotStats[currentSlot][2] + "", 150, 71, 3, 0, 8);

                        // The third stat line is only shown below 30, the highest value this
                        // screen accounts for.
                        if (slotStats[currentSlot][2] < 30)
                        {
                            drawString(g, getString(1014) + "", 135, 84, 3, 0, 8);
                            drawString(g, "\n" + slotStats[currentSlot][10] + "/" + slotStats[currentSlot][11], 135, 67, 3, 0, 8);
                        }

                        if (heroStates[currentSlot][freePointsIndex] > 0)
                        {
                            drawLineRange(g, getString(1145), 142, 114, 3, 0, 8, 50, 0, 255);
                            drawString(g, heroStates[currentSlot][freePointsIndex] + "", 142, 119, 3, 1, 0);
                        }

                        // Four stat rows, 20 pixels apart, starting at y 120. The stat values live
                        // in heroStates columns 1 to 4.
                        for (int i = 0; i < 4; i++)
                        {
                            sprites[28].drawModule(g, 7, 0, 6, 120 + i * 20, 0, 0, 6);
                            // The selected row's label is left out here and drawn highlighted
                            // further down, so it is not drawn twice.
                            if (selectedStatRow != i || !browsing)
                            {
                                drawString(g, getString(1112 + i), 9, 120 + i * 20 - 12 + 1, 6, 0, 4);

                            }
                            drawString(g, heroStates[currentSlot][i + 1] + "", 90, 109 + i * 20, 3, 0, 8);

                            if (heroStates[currentSlot][freePointsIndex] > 0)
                            {
                                sprites[28].drawModule(g, 8, 0, 106, 116 + i * 20, 0, 0, 3);
                            }
                        }
                    }

                    if (browsing)
                    {
                        drawString(g, getString((detailsVisible ? 1203 : 1202)), 88, 208, 3, 0, 8);

                        if (!detailsVisible)
                        {
                            drawString(g, getString(1112 + selectedStatRow), 9, 120 + selectedStatRow * 20 - 12 + 1, 6, 0, 1);
                            drawButton(g, 0, infoButtonFrame);
                        }
                    }
                    break;

                case 1:

                    if (itemListMode)
                    {
                        drawShopList(g, -20);
                        drawHeroPortrait(g, 20, 72);

                        // itemList is only indexed in list mode (itemListMode), where it was set non-null
                        // before itemListMode became true.
                        if (canSellItem(itemList[itemIndex]))
                        {
                            drawButton(g, 0, sellButtonFrame);
                        }
                    } else
                    {
                        drawItemSlots(g, false);
                        drawHeroPortrait(g, 20, 130);

                        if (browsing)
                        {
                            drawString(g, getString(1276), 88, 208, 3, 0, 0);
                        }
                    }
                    break;

                case 3:
                    paintQuestList(g);
                    break;

                case 2:

                    if (!skillPickerOpen)
                    {
                        // One slot per skillSlots row. That row count is also the wrap bound
                        // for selectedSkillSlot.
                        for (int i = 0; i < skillSlots.length; i++)
                        {
                            if (i == selectedSkillSlot)
                            {
                                sprites[28].drawModule(g, 23, 0, 75 + i * 35, 50, 0, 0, 0);
                            }
                            sprites[28].drawModule(g, getSkillIcon(getSlotSkill(i)), 0, 75 + i * 35, 50, 0, 0, 0);
                        }

                        sprites[28].drawModule(g, 0, 0, 25, 45, 0, 0, 0);
                        sprites[28].drawModule(g, 1, 0, 151, 45, 0, 0, 0);

                        // -1 marks an empty skill slot.
                        if (getSlotSkill(selectedSkillSlot) == -1)
                        {
                            drawString(g, getString(1266), 85, 125, 3, 0, 8);
                        } else
                        {
                            drawString(g, getString(getSkillNameId(getSlotSkill(selectedSkillSlot))), 85, 90, 3, 0, 8);
                            drawLineRange(g, getString(getSkillDescriptionId(getSlotSkill(selectedSkillSlot))), 85, 150, 3, 0, 8, 156, 0, 255);
                        }
                        drawString(g, getString(1142), 88, 65, 17, 0, 0);
                    }

                    if (skillPickerOpen)
                    {
                        // Skills the hero cannot use yet are still listed, but with a different
                        // text string and colours, and confirming them is refused below.
                        boolean available = isSkillAvailable(heroStates[currentSlot][heroClassIndex], slotStats[currentSlot][2], skillChoices[selectedSkillChoice]);

                        int textIdx = 1024;
                        int textCol = 4;

                        if (!available)
                        {
                            textIdx = 1275;
                            textCol = 7;
                        }
                        drawLineRange(g, getString(textIdx), 85, 65, 17, 0, textCol, 156, 0, 255);

                        sprites[28].drawModule(g, 0, 0, 50, 45, 0, 0, 0);
                        sprites[28].drawModule(g, 1, 0, 126, 45, 0, 0, 0);

                        // Switched only for this one skill icon and reset right after, so no other
                        // frame of sprites[28] is drawn with it.
                        sprites[28].currentPalette = available ? 0 : 1;
                        sprites[28].drawModule(g, getSkillIcon(skillChoices[selectedSkillChoice]), 0, 88, 50, 0, 0, 0);
                        drawString(g, getString(getSkillNameId(skillChoices[selectedSkillChoice])), 85, 90, 3, 0, 8);
                        drawString(g, getString(1207) + ": " + getSkillLevel(skillChoices[selectedSkillChoice]), 85, 105, 3, 0, 4);
                        drawLineRange(g, getString(getSkillDescriptionId(skillChoices[selectedSkillChoice])), 85, 150, 3, 0, (available ? 8 : 6), 156, 0, 255);

                        sprites[28].currentPalette = 0;

                    }
                    break;

                default:
                    break;
            }
        }

        drawButton(g, 2, backButtonFrame);

        if (!browsing)
        {
            drawButton(g, 0, okButtonFrame);
        }

        // The back key acts on the innermost level first: it closes the skill picker, then leaves
        // the menu from the tab bar, and otherwise leaves browsing. In page 1 list mode it is
        // handled by the page-1 branch instead.
        if (isKeyPressed(32768))
        {
            if (skillPickerOpen)
            {
                skillPickerOpen = false;
                markDirty();
                playSound(16);
            } else if (!browsing)
            {
                playSound(16);
                gameState = 2;
                currentPage = 0;
                skillChoices = null;
                resetSelection();
                // Leaving the menu forces a HUD redraw (hudDirty) and recalculates stats, so
                // changes made here show in state 2.
                hudDirty = true;
                recalcStats();
            } else if (!itemListMode)
            {
                // If unconfirmed stat points are outstanding, ask before leaving so they can be
                // kept or reverted.
                if (currentPage == 0 && pointsUnconfirmed)
                {
                    setPending(1259, keepPointsAction);
                } else
                {
                    resetSelection();
                }
                markDirty();
                playSound(16);
            }
        }

        if (!browsing)
        {
            if (isKeyPressed(4112))
            {
                playSound(17);
                // Page index wraps around within 0 to 3 in both directions.
                if (currentPage > 0)
                {
                    currentPage--;
                } else
                {
                    currentPage = 3;
                }
                markDirty();
            } else if (isKeyPressed(8256))
            {
                playSound(17);
                if (currentPage < 3)
                {
                    currentPage++;
                } else
                {
                    currentPage = 0;
                }
                markDirty();
            } else if (isKeyPressed(81952) || isKeyPressed(2304))
            {
                playSound(18);
                browsing = true;

                if (currentPage == 1)
                {
                    resetCursor();
                }
                redrawNeeded = true;
            }

            // The skill list is fetched lazily for the hero's class and released again when the
            // menu closes.
            if (currentPage == 2 && skillChoices == null)
            {
                skillChoices = findClassSkills(heroStates[currentSlot][heroClassIndex], -1);
            }
        } else if (browsing)
        {
            if (currentPage == 0)
            {
                if (isKeyPressed(1028))
                {
                    if (!detailsVisible)
                    {
                        // Moving up from the top row leaves browsing, asking first if stat points
                        // are unconfirmed.
                        if (selectedStatRow == 0)
                        {
                            if (pointsUnconfirmed)
                            {
                                setPending(1259, keepPointsAction);
                                markDirty();
                            } else
                            {
                                resetSelection();
                            }
                        } else
                        {
                            selectedStatRow--;
                            redrawNeeded = true;
                            playSound(17);
                        }
                    }
                } else if (isKeyPressed(2304))
                {
                    if (!detailsVisible)
                    {
                        selectedStatRow++;
                        redrawNeeded = true;
                        playSound(17);
                    }
                } else if (isKeyPressed(16416))
                {
                    // A point can only be spent while free points remain, so the free count never
                    // goes below zero here.
                    if (heroStates[currentSlot][freePointsIndex] > 0)
                    {
                        if (!detailsVisible)
                        {
                            // spentPointsUndo keeps the negated count so the allocation can be undone
                            heroStates[currentSlot][selectedStatRow + 1]++;
                            heroStates[currentSlot][freePointsIndex]--;
                            spentPointsUndo[selectedStatRow]--;
                            playSound(18);
                            pointsUnconfirmed = true;
                            recalcStats();
                            redrawNeeded = true;
                        }
                    }
                } else if (isKeyPressed(1))
                {
                    playSound(18);
                    detailsVisible = !detailsVisible;
                    markDirty();
                } else if (isKeyPressed(65536))
                {
                    if (!detailsVisible)
                    {
                        setPending(1260 + selectedStatRow, statHelpAction);
                        markDirty();
                    }
                }

                // Moving down is not bounded when pressed. Instead the row wraps here: 4 becomes
                // 0.
                if (!detailsVisible)
                {
                    if (selectedStatRow > 3)
                    {
                        selectedStatRow = 0;
                    }
                }
            } else if (currentPage == 1)
            {
                if (isKeyPressed(1028))
                {
                    playSound(17);

                    if (!itemListMode)
                    {
                        if (categoryIndex == 0)
                        {
                            resetSelection();
                            markDirty();
                            return;
                        }
                        categoryIndex--;
                        redrawNeeded = true;
                    } else
                    {
                        itemIndex--;
                        // Wrapping to the last item scrolls so it sits in the bottom visible row.
                        // With 10 items and 4 visible rows, index 9 gives itemScroll 6.
                        if (itemIndex < 0)
                        {
                            itemIndex = (itemList.length - 1);
                            itemScroll = itemList.length - visibleRows;
                        }

                        // Keeps the selection inside the window itemScroll to itemScroll +
                        // visibleRows - 1.
                        if (itemIndex < itemScroll)
                        {
                            itemScroll = itemIndex;
                        }
                        redrawNeeded = true;
                    }
                } else if (isKeyPressed(2304))
                {
                    playSound(17);

                    if (!itemListMode)
                    {
                        categoryIndex++;
                        if (categoryIndex > categoryTable.length - 1)
                        {
                            categoryIndex = 0;
                        }

                        redrawNeeded = true;
                    } else
                    {
                        itemIndex++;

                        if (itemIndex > itemList.length - 1)
                        {
                            itemIndex = 0;
                            itemScroll = 0;
                        }

                        if (itemIndex >= itemScroll + visibleRows)
                        {
                            itemScroll++;
                        }
                        redrawNeeded = true;
                    }
                } else if (isKeyPressed(16416))
                {
                    playSound(18);

                    if (!itemListMode)
                    {
                        itemList = findHeldOrShopItems(categoryIndex, true);

                        if (itemList != null)
                        {
                            itemListMode = true;
                            resetCursor();
                        }
                        markDirty();
                    } else
                    {
                        // Column equippedItemColumn of categoryTable holds the item id equipped in that
                        // category, or -1 for none. Selecting the equipped item takes it off, and
                        // selecting any other item equips it.
                        if (categoryTable[categoryIndex][equippedItemColumn] == itemList[itemIndex])
                        {
                            unequipItem(itemList[itemIndex]);
                        } else
                        {
                            equipItem(itemList[itemIndex]);
                        }
                        itemListMode = false;
                        markDirty();
                    }
                } else if (isKeyPressed(1))
                {
                    if (browsing && !itemListMode)
                    {
                        playSound(18);
                        autoEquipBestItems();
                        markDirty();
                        System.out.println("Auto equip item" + "--------------------------------Done");
                    }
                } else if (isKeyPressed(65536))
                {
                    if (itemListMode)
                    {
                        if (itemList == null)
                        {
                            return;
                        }

                        if (currentPage == 4 && !canAfford(itemList[itemIndex]))
                        {
                            return;
                        }

                        choiceIndex = 1;

                        if (currentPage == 4)
                        {
                            playSound(18);
                            gameState = 38;
                        } else
                        {
                            // Items that fail canSellItem cannot be opened, so no dialog state is
                            // entered for them.
                            if (!canSellItem(itemList[itemIndex]))
                            {
                                return;
                            }
                            playSound(18);
                            gameState = 37;
                        }
                        dialogItem = itemList[itemIndex];
                        markDirty();
                    }
                } else if (isKeyPressed(32768))
                {
                    playSound(16);
                    itemListMode = false;
                    itemList = null;
                    markDirty();
                }
            } else if (currentPage == 2)
            {
                if (isKeyPressed(4112))
                {
                    playSound(17);

                    if (skillPickerOpen)
                    {
                        selectedSkillChoice--;
                        if (selectedSkillChoice < 0)
                        {
                            selectedSkillChoice = skillChoices.length - 1;
                        }
                    } else
                    {
                        selectedSkillSlot--;
                        if (selectedSkillSlot < 0)
                        {
                            selectedSkillSlot = skillSlots.length - 1;
                        }
                    }
                    redrawNeeded = true;
                } else if (isKeyPressed(8256))
                {
                    playSound(17);

                    if (skillPickerOpen)
                    {
                        selectedSkillChoice++;
                        // Forward movement wraps with a modulo, and backward movement wraps by the
                        // explicit check above.
                        selectedSkillChoice %= skillChoices.length;
                    } else
                    {
                        selectedSkillSlot++;
                        selectedSkillSlot %= skillSlots.length;
                    }
                    redrawNeeded = true;
                } else if (isKeyPressed(1028))
                {
                    resetSelection();
                    skillPickerOpen = false;
                } else if (isKeyPressed(262144))
                {
                    playSound(18);
                    skillPickerOpen = true;
                    markDirty();
                } else if (isKeyPressed(16416))
                {
                    // The skill slot only changes when the highlighted skill passes
                    // isSkillAvailable. Otherwise the key is ignored and the picker stays open.
                    if (skillPickerOpen && isSkillAvailable(heroStates[currentSlot][heroClassIndex], slotStats[currentSlot][2], skillChoices[selectedSkillChoice]))
                    {
                        setSlotSkill(selectedSkillSlot, skillChoices[selectedSkillChoice]);
                        skillPickerOpen = false;
                        hudDirty = true;
                        markDirty();
                        playSound(18);
                    }
                }
            } else if (currentPage == 3)
            {
                // Called every frame rather than only on redraw, because the selected name scrolls
                // continuously.
                paintScrollText(g);

                if (isKeyPressed(1028))
                {
                    playSound(17);
                    resetTextScroll();

                    if (listIndex == 0)
                    {
                        resetSelection();
                    } else
                    {
                        listIndex--;
                        redrawNeeded = true;
                    }
                } else if (isKeyPressed(2304))
                {
                    playSound(17);
                    resetTextScroll();
                    listIndex++;
                    redrawNeeded = true;
                }

                // listIndex counts only the shown entries (startedQuestCount), not positions in
                // questProgress.
                if (listIndex > startedQuestCount - 1)
                {
                    listIndex = 0;
                }
            }
        }
    }

    /**
     * Restores the scroller's defaults. paintQuestList sets the real position, width and colours on
     * its next redraw.
     */
    private static void resetTextScroll()
    {
        scrollX = 88;
        scrollLeft = 0;
        scrollY = 0;
        scrollWidth = 0;
        scrollHeight = 0;
        scrollFont = 0;
        scrollColor = 1;
        scrollBackground = 3163474;
        scrollText = "";
        scrollActive = true;
    }

    private static void paintScrollText(Graphics g)
    {
        if (!scrollActive)
            return;

        int textWidth;

        // text that fits stays put, longer text scrolls left and wraps around
        if ((textWidth = measureText(scrollText, 0, scrollText.length(), scrollFont)) <= scrollWidth)
        {
            scrollActive = false;
            scrollX = scrollLeft;
        } else
        {
            scrollX--;
            // Once the right end passes the window's left edge it restarts from the right edge.
            // With scrollLeft 9 and width 158, it restarts at x 167.
            if (scrollX + textWidth < scrollLeft)
            {
                scrollX = scrollLeft + scrollWidth;
            }
        }
        // Fill the row background inside the window clip so the previous frame's text is erased,
        // then restore the full-screen clip.
        g.setClip(scrollLeft, scrollY - 4, scrollWidth, scrollHeight + 8);
        g.setColor(scrollBackground);
        g.fillRect(scrollLeft, scrollY - 4, scrollWidth, scrollHeight + 4);

        drawString(g, scrollText, scrollX, scrollY, 0, scrollFont, scrollColor);
        g.setClip(0, 0, 176, 220);
    }

    /**
     * Shows three rows of the questProgress entries that are not -1. Row r is drawn at y 55 + 20 *
     * r.
     */
    private static void paintQuestList(Graphics g)
    {
        int pos = 0;
        int selectedRow = 0;

        // The selection stays on its own row for the first three entries, and after that the list
        // scrolls so the selection sits on the last row. Example: listIndex 5 gives listScrollTop 3
        // and highlights row 2.
        if (listIndex < 3)
        {
            listScrollTop = 0;
            selectedRow = listIndex;
        } else
        {
            listScrollTop = listIndex - 3 + 1;
            selectedRow = 2;
        }

        for (int j = 0; j < questProgress.length; j++)
        {
            if (questProgress[j] != -1)
            {
                // Shown entries before the scroll offset are counted but not drawn.
                if (pos < listScrollTop)
                {
                    pos++;
                    continue;
                }

                String name = (getString(1151 + j));

                // The highlighted row also sets up paintScrollText to scroll its name over the
                // same row: x 9, width 158, height 14.
                if (selectedRow == pos - listScrollTop)
                {
                    g.setColor(3163474);
                    g.fillRect(7, 55 + 20 * selectedRow - 4, 162, 18);
                    paintQuestDetail(g, j);

                    scrollText = name;
                    scrollY = 55 + 20 * selectedRow;
                    scrollLeft = 9;
                    scrollBackground = 3163474;
                    scrollFont = 0;
                    scrollWidth = 158;
                    scrollHeight = 14;

                    // -2 entries use text colour 1, and other shown entries use 0.
                    if (questProgress[j] == -2)
                    {
                        scrollColor = 1;
                    } else
                    {
                        scrollColor = 0;
                    }
                }

                int col;

                if (questProgress[j] == -2)
                {
                    col = 1;
                } else
                {
                    col = 0;
                }
                // Each name is clipped to the list width, so long names are cut here and only the
                // selected one scrolls.
                g.setClip(9, 55 + 20 * (pos - listScrollTop) - 4, 158, 22);
                drawString(g, name, 9, 55 + 20 * (pos - listScrollTop), 0, 0, col);
                g.setClip(0, 0, 176, 220);

                pos++;
            }

            // Stop after the third visible row.
            if (pos - listScrollTop == 3)
            {
                break;
            }
        }

        // The scroll arrows only appear when there are more entries than rows. The up arrow is
        // hidden on the first entry.
        if (startedQuestCount > 3)
        {
            if (listIndex != 0)
            {
                sprites[24].drawModule(g, 86, 0, 88, 47, 0, 0, 0);
            }
            sprites[24].drawModule(g, 87, 0, 88, 109, 0, 0, 0);
        }
    }

    private static void paintQuestDetail(Graphics g, int quest)
    {
        g.setColor(16777215);
        g.fillRect(36, 130, 100, 2);
        String text = getString(1068 + quest);

        // These entries show a count after the text: their own questProgress value when it is 0 or
        // more, otherwise the default from questStepCounts. Example: quest 5 with value -2 shows " (8)".
        if (quest == 5 || quest == 9 || quest == 10 || quest == 30)
        {
            if (questProgress[quest] >= 0)
            {
                text += " (" + questProgress[quest] + ")";
            } else
            {
                text += " (" + questStepCounts[quest] + ")";
            }
        }

        drawLineRange(g, text, 88, 162, 3, 0, 8, 155, 0, 255);
    }

    /**
     * The message id and action are checked in paintMenu. A pending action equal to
     * keepPointsAction confirms or reverts spent stat points.
     */
    private static void setPending(int message, int action)
    {
        pendingMessageId = message;
        dialogPending = true;
        pendingDialogAction = action;
    }

    private static void clearPending()
    {
        pendingMessageId = -1;
        dialogPending = false;
        pendingDialogAction = -1;
    }

	/* Der Hauptspiellogik und Grafik-Code für das Spiel */

    private static int showPendingMessage(Graphics g, boolean allowConfirm) {
            // The background and text are drawn only when redrawNeeded is set; the buttons are drawn
            // always.
            if (redrawNeeded) {
                    redrawNeeded = true;
                    g.setColor(0);
                    g.fillRect(0, 0, 176, 220);
                    sprites[24].drawModule(g, 92, 0, 88, 110, 0, 0, 0);
                    drawLineRange(
                                g, getString(pendingMessageId), 88, 110, 3, 0,
                                    8, 155, 0, 255);
            }
            drawButton(g, 2, backButtonFrame);
            if (allowConfirm) {
                    drawButton(g, 0, okButtonFrame);
            }
            // Call this once per frame: it returns -1 until a key is pressed, 0 for key 32768, and
            // 1 for key 65536 only when allowConfirm is set.
            if (isKeyPressed(32768)) {
                    markDirty();
                    clearPending();
                    playSound(16);
                    return 0;
            }
            if (isKeyPressed(65536) && allowConfirm) {
                    playSound(18);
                    markDirty();
                    clearPending();
                    return 1;
            }
            return -1;
    }

    private static void autoEquipBestItems() {
        int i;
        int[] matches;
        for (i = 0; i < categoryTable.length; i++) {
            // A category with no held items keeps its current equipped item.
            if((matches = findHeldOrShopItems(i, true)) !=null) {
                if(matches.length == 1) {
                    categoryTable[i][equippedItemColumn] = matches[0];
                } else {
                    // teuerstes Item der Kategorie suchen
                    int maxWert = getItemPrice(matches[0]);
                    int maxId = matches[0];
                    for(int j = 1; j < matches.length; j++) {
                        // Strict comparison: on equal prices the earlier item stays the best.
                        if(maxWert < getItemPrice(matches[j])) {
                            maxWert = getItemPrice(matches[j]);
                            maxId = matches[j];
                        }
                    }
                    categoryTable[i][equippedItemColumn] = maxId;
                }
            }
        }
        // This runs after every category is updated, so stats see the new best items.
        recalcStats();
    }

    private static int getSkillLevel(int skill) {
        return skillTable[skill][9];
    }

    private static int writeSkillSlots(byte[] data, int offset) {
        int i, j;
        for (i = 0; i < skillSlots.length; i++) {
            // This writes 4 bytes for the 2×2 table, row by row, in the order readSkillSlots reads
            // them.
            for (j = 0; j < skillSlots[i].length; j++)
                data[offset++] = skillSlots[i][j];
        }
        return offset;
    }

     private static int readSkillSlots(byte[] data, int offset) {
        int i, j;
        for (i = 0; i < skillSlots.length; i++) {
            for (j = 0; j < skillSlots[i].length; j++)
                skillSlots[i][j] = data[offset++];
        }
        return offset;
    }

    private static void resetSkillSlots() {
        int[] matches = findClassSkills(heroStates[currentSlot][heroClassIndex], 1);
        // If no skill matches, the old value stays; the second row is always reset to -1.
        if (matches != null) skillSlots[0][0] = (byte) matches[0];
        skillSlots[1][0] = -1;
    }

    /**
     * Returns the indices of all skills of the given hero class and, unless -1, the given
     * required level, or null if there are none.
     */
    private static int[] findClassSkills(int heroClass, int level) {
        int i, count = 0;
        int[] found = new int[skillTable.length];
        for (i = 0; i < skillTable.length; i++) {
            // Matches are collected in ascending index order, so callers taking [0] get the lowest
            // index.
            if (skillTable[i][10] == heroClass
                    && (level == -1 || skillTable[i][9] == level))
                found[count++] = i;
        }
        if (count == 0) return null;
        int[] result = new int[count];
        System.arraycopy(found, 0, result, 0, count);
        return result;
    }

    private static boolean isSkillAvailable(int heroClass, int level, int skill) {
        if (skillTable[skill][10] == heroClass
                && skillTable[skill][9] <= level)
            return true;
        return false;
    }

    public static boolean hasEnergyForSkill(int skill, Actor caster) {
        // Energy equal to the cost is not enough; it must be strictly more.
        if (caster.energy > skillTable[skill][8]) {
            return true;
        }
        return false;
    }

    public static void castSkill(int skill, Actor caster, Actor2 relay) {
        if (caster.energy > skillTable[skill][8]) {
            queueSound(4);
            // Energy is taken only while noEnergyCost is false, but the skill still works.
            if (!noEnergyCost)
                caster.energy -= skillTable[skill][8];
            // Energy and health are saved into the current slot's stats (slotStats), cut to short.
            slotStats[currentSlot][4] = (short) caster.energy;
            slotStats[currentSlot][3] = (short) caster.health;
            // Skills with a value in column 4 go through the relay as an event, and the player
            // makes no area strike of its own.
            if (skillTable[skill][4] != -1 && relay != null) {
                // Positions are shifted right by 8 for addEvent, while sendEvent gets them
                // unshifted.
                addEvent(1, relay.id, skillTable[skill][4],
                        skillTable[skill][5], 0, relay.posX >> 8,
                        relay.posY >> 8);
                relay.sendEvent(caster, 0, relay.posX, relay.posY, skillTable[skill][7]);
                return;
            }
            player.areaStrike(skillTable[skill][7], 288380461637436576L);
        }
    }

    public static int getCategory(int skill) {
        return skillTable[skill][3];
    }

    private static int getSkillIcon(int skill) {
        if (skill >= 0 && skill < skillTable.length) {
            return skillTable[skill][0];
        } else {
            // Out-of-range skills (-1 = empty slot) fall back to module 24 instead of throwing.
            return 24;
        }
    }

    private static int getSkillNameId(int skill) {
        if (skill >= 0 && skill < skillTable.length) {
            return skillTable[skill][1];
        } else {
            return -1;
        }
    }

    private static int getSkillDescriptionId(int skill) {
        if (skill >= 0 && skill < skillTable.length) {
            return skillTable[skill][2];
        } else {
            return -1;
        }
    }

    private static void setSlotSkill(int slot, int skill) {
        // skillSlotColumn selects the column, so it must be 0 or 1 here.
        skillSlots[slot][skillSlotColumn] = (byte) skill;
    }

    public static int getSlotSkill(int slot) {
        return skillSlots[slot][skillSlotColumn];
    }

    public static boolean hasSkillAtLevel(int heroClass, int level) {
        int[] matches;
        if ((matches = findClassSkills(heroClass, -1))
                == null)
            return false;
        int i;
        for (i = 0; i < matches.length; i++) {
            // Same result as findClassSkills(heroClass, level) != null.
            if (skillTable[matches[i]][9] == level)
                return true;
        }
        return false;
    }

    private static void resetQuest() {
        for (int i = 0; i < questProgress.length; i++) {
            questProgress[i] = -1;
        }
        startedQuestCount = 0;
        System.out.println("Reset quest--------------------------DONE");
    }

    private static int writeQuestState(byte[] data, int offset) {
        // Layout: 35 progress bytes, then startedQuestCount as 4 bytes, 39 in all. readQuestState must
        // read in the same order.
        System.arraycopy(questProgress, 0, data, offset, questProgress.length);
        offset += questProgress.length;
        writeInt(data, offset, startedQuestCount);
        offset += 4;
        return offset;
    }

    private static int readQuestState(byte[] data, int offset) {
        System.arraycopy(data, offset, questProgress, 0, questProgress.length);
        offset += questProgress.length;
        startedQuestCount = readInt(data, offset);
        offset += 4;
        System.out.println("Load quest--------------------------DONE");
        return offset;
    }

    private static void drawTitledBox(Graphics g, int titleId, int textId) {
        String str = null;
        int offsetY = 0;
        if (textId > -1)
            str = getString(textId);
        else
            offsetY = 20;
        drawDialogPanel(g, titleId, str, offsetY);
    }

    private static void drawDialogPanel(Graphics g, int titleId, String str, int offsetY) {
        Sprite spr;
        int frame = (spr = sprites[13]).getModuleFrame(3, 0);
        spr.drawFrame(g, frame, 87, 110, 3);
        if (str != null) {
            sprites[24].drawModule(g, 4, 0, 169, 129, 0, 0, 0);
            drawLineRange(g, str, 88, 111, 3, 0, 0, 166, 0, 255);
        }
        drawString(g, getString(titleId), 88, 85 + offsetY, 3, 1, 0);
    }

    public static void advanceQuest(int questIndex, int action) {
        markDirty();
        // -2 (done) is final; no action changes it.
        if (questProgress[questIndex] == -2) return;
        switch (action) {
        case 0:
            if (questProgress[questIndex] == -1) {
                // startedQuestCount counts quests that were ever started, so it goes up only on the move
                // away from -1.
                startedQuestCount++;
                questProgress[questIndex] = 0;
                openPauseMenu(29);
            }
            break;
        case 1:
            if (questProgress[questIndex] == -1)
                startedQuestCount++;
            questProgress[questIndex] = -2;
            playSound(7);
            openPauseMenu(29);
            // The reward scales with the hero's stageColumn value: a value of 2 triples the roll.
            bonusCoins = randomBetween(10, 100)
                    * (heroStates[currentSlot][stageColumn] + 1);
            bonusPoints = randomBetween(10, 100)
                    * (heroStates[currentSlot][stageColumn] + 1);
            break;
        case 2:
            // Only started quests advance. A quest with a step count of 8 goes from 0 up to 7,
            // then becomes -2 on the eighth step.
            if (questProgress[questIndex] == -1) return;
            questProgress[questIndex]++;
            if (questProgress[questIndex] == questStepCounts[questIndex]) {
                questProgress[questIndex] = -2;
                announcedQuest = questIndex;
                openPauseMenu(29);
                bonusCoins = randomBetween(10, 100)
                        * (heroStates[currentSlot][stageColumn] + 1);
                bonusPoints = randomBetween(10, 100)
                        * (heroStates[currentSlot][stageColumn] + 1);
            }
        }
    }

    public static boolean isGroupDone(int group, boolean requireFinished) {
        int i, quests[] = questGroups[group];
        for (i = 0; i < quests.length; i++) {
            if (questProgress[quests[i]] == -1)
                return false;
            // With requireFinished, a quest still in progress (0 or more) fails.
            if (requireFinished && questProgress[quests[i]] >= 0)
                return false;
        }
        return true;
    }

    private static void drawButton(Graphics g, int pos, int sequence) {
        int x = 3;
        // Position 0 is left, 1 is center and 2 is right; any other value draws on the left. The
        // third argument is the sprite sequence drawn.
        switch (pos) {
        case 0:
            x = 3;
            break;
        case 1:
            x = 88;
            break;
        case 2:
            x = 160;
            break;
        }
        sprites[24].drawModule(
                g, sequence, 0, x, 207, 0, 0, 0);
    }

    public static short readShort(byte[] data, int offset) {
        // Little-endian: bytes {0x34, 0x12} give 0x1234. Values of 0x8000 and up come back
        // negative.
        return (short) ((data[offset++] & 0xFF) + ((data[offset] & 0xFF) << 8));
    }

    public static void writeShort(byte[] data, int offset, short val) {
        data[offset++] = (byte) (val & 0xFF);
        data[offset] = (byte) ((val & 0xFF00) >> 8);
    }

    public static int readInt(byte[] data, int offset) {
        return (data[offset++] & 0xFF) + ((data[offset++] & 0xFF) << 8)
                + ((data[offset++] & 0xFF) << 16)
                + ((data[offset] & 0xFF) << 24);
    }

    public static void writeInt(byte[] data, int offset, int val) {
        data[offset++] = (byte) (val & 0xFF);
        data[offset++] = (byte) ((val & 0xFF00) >> 8);
        data[offset++] = (byte) ((val & 0xFF0000) >> 16);
        // The arithmetic shift can fill the top bits with ones, but the byte cast drops them.
        data[offset] = (byte) ((val & 0xFF000000) >> 24);
    }

    private static String readString(byte[] data, int offset, int length) {
        byte buf[] = new byte[length];
        System.arraycopy(data, offset, buf, 0, length);
        // This reads no length prefix, though writeString writes one, so the caller must skip
        // those 2 bytes. Both use the platform default charset.
        return new String(buf);
    }

    private static int writeString(byte[] data, int offset, String str) {
        byte[] bytes = str.getBytes();
        // The prefix counts bytes, not characters.
        writeShort(data, offset, (short) bytes.length);
        offset += 2;
        System.arraycopy(bytes, 0, data, offset, bytes.length);
        offset += bytes.length;
        return offset;
    }

    /**
     * Parses the script blocks from the given data.
     * @param data raw script data
     */
    private static void loadScriptBlocks(byte[] data) {
        short sbCount;
        int scriptIdx, pos = 0;
        byte trackCount;
        scriptIdx = pos;
        pos++;
        // Layout: a count byte, then per block a 2-byte little-endian id, a track-count byte and
        // 2 unused bytes. The counts are read as signed bytes.
        scriptCommands = new byte[sbCount = data[scriptIdx]][][];
        scriptIds = new short[sbCount];
        scriptMaxCmd = new short[sbCount];
        for (scriptIdx = 0; scriptIdx < sbCount; scriptIdx++) {
            short maxKeyFrame = 0;
            scriptIds[scriptIdx] = readShort(data, pos);
            pos += 2;
            trackCount = data[pos++];
            // These two bytes are skipped without being read.
            pos += 2;
            scriptCommands[scriptIdx] = new byte[trackCount][];
            for (int trackIdx = 0; trackIdx < trackCount; trackIdx++) {
                int startPos = pos;
                byte trackType = data[pos++];
                // Each track is a type byte and a pad byte; only types 2 and 3 carry a 2-byte
                // value before the frame count.
                pos++;
                switch (trackType) {
                case 2: {
                    pos += 2;
                    break;
                }
                case 3: {
                    int varID = readShort(data, pos);
                    pos += 2;
                    // spriteLoadMask has 64 bits; Java masks a long shift to 6 bits, so only ids 0–63
                    // get their own bit.
                    spriteLoadMask |= 1L << varID;
                    break;
                }
                }
                int keyFrameCount = readShort(data, pos);
                pos += 2;
                for (int keyFrameIdx = 0; keyFrameIdx < keyFrameCount; keyFrameIdx++) {
                    short keyFrameTime = readShort(data, pos);
                    pos += 2;
                    if (keyFrameTime > maxKeyFrame) maxKeyFrame = keyFrameTime;
                    int commandCount = data[pos++];
                    // nur die Argumente jedes Befehls überspringen
                    for (int commandIdx = 0; commandIdx < commandCount; commandIdx++) {
                        // Each case must skip exactly its opcode's argument bytes, or every later
                        // command is misread. Opcodes not listed take no argument bytes.
                        switch (data[pos++] & 0xFF) {
                        case 11:
                        case 12: {
                            pos += 2;
                            pos += 2;
                            break;
                        }
                        case 21:
                            pos += 2; 
                            pos += 2;
                            break;
                        case 22:
                          pos++;
                            break;
                        case 24:
                            pos += 4;
                            break;
                        case 31:
                            pos += 2;
                            pos += 2;
                            break;
                        case 32:
                            pos += 2;
                            break;
                        // Falls through on purpose: opcode 39 takes 6 argument bytes, 2 more than
                        // 38.
                        case 39:
                            pos += 2;
                        case 38:
                        case 124:
                        case 125:
                            pos += 2;
                            pos += 2;
                            break;
                        case 23:
                            pos += 4;
                            break;
                        case 41:
                            pos += 2;  
                            pos += 2;
                            break;
                        case 42:
                            pos += 1;
                            break;
                        case 43:
                        case 44:
                            pos += 4;
                            break;
                        case 101:
                        case 102:
                        case 103:
                        case 104:
                        case 110: 
                        case 111: 
                        case 112: 
                        case 113: 
                        case 114:
                        case 121:
                            pos += 2;
                            break;
                        case 106:
                            pos += 2;
                            break;
                        case 116:
                            System.out.println("!!CCMD_NEW_START_MINIGAME, id =" + scriptIds[scriptIdx] + ", key_frame_time=" + keyFrameTime);
                            pos += 2;
                            pos += 2;
                            break;
                        case 130:
                        case 132:
                        case 133:
                        case 134:
                            pos += 2;
                            break;
                        case 131:
                        case 135:
                        case 136:
                            pos += 4;
                            break;
                        case 137:
                            pos += 4;
                            break;
                        }
                    }
                }
                int trackSize = pos - startPos;
                // zwei zusätzliche Bytes für die Kopfgröße des Befehls
                scriptCommands[scriptIdx][trackIdx] = new byte[trackSize + 2];
                System.arraycopy(data, startPos, scriptCommands[scriptIdx][trackIdx], 0, trackSize);
            }
            // The largest key-frame time in the block, kept as the script's length.
            scriptMaxCmd[scriptIdx] = maxKeyFrame;
        }
        scriptTimers = new short[sbCount];
        short timers[] = scriptTimers;
        // -1 marks a script that has not started. startScript sets 0, and endScript sets -2.
        for (int count = timers.length, j = 0; j < count; j++)
            timers[j] = -1;
        scriptFlags = new byte[sbCount];
    }

    public static int findScriptIndex(int id) {
        for (int i = 0, c = scriptIds.length; i < c; i++) {
            if (scriptIds[i] == id) return i;
        }
        return -1;
    }

    public static void startScript(int index) {
        // A dead player starts no scripts; timers and flags stay unchanged.
        if (player.health <= 0) return;
        byte tracks[][] = scriptCommands[index];
        scriptTimers[index] = 0;
        scriptFlags[index] |= 1;
        cinematicSkippable = true;
        int trackCount = tracks.length;
        dialogFirstLine = -1;
        dialogLine = -1;
        dialogEndLine = -1;
        for (int trackIdx = 0; trackIdx < trackCount; trackIdx++) {
            byte track[] = tracks[trackIdx];
            int headerSize = 4;
            switch (track[0]) {
            case 1:
                cinematicState = 1;
                break;
            case 2: {
                short objectId = readShort(track, 2);
                GameObject obj = findEntity(objectId);
                obj.flags |= 0x40000000;
                if (obj == player)
                    player.sendEvent(null, 28, 0, 0, 0);
                headerSize = 6;
                break;
            }
            case 3: {
                short spriteId = readShort(track, 2);
                // Flag 0x02 turns off spawning here and destroying in endScript, so both sides
                // stay paired.
                if ((scriptFlags[index] & 2) == 0) {
                    GameObject obj;
                    if (sprites[spriteId] == null) {
                        obj = spawnActor(24, 0, 0, 0);
                    } else {
                        obj = spawnActor(24, spriteId, 0, 0);
                        if (spriteId == 2) {
                            ((Actor2) obj).stateAnimations = ActiveObject.actorAnimations[0];
                        } else if (spriteId == 1) {
                            ((Actor2) obj).stateAnimations = ActiveObject.heroAnimations[0];
                        }
                    }
                    // die Sprite-ID wird durch die ID des erzeugten Objekts ersetzt
                    writeShort(track, 2, (short) obj.id);
                    obj.flags |= 0x40002300;
                }
                headerSize = 6;
                break;
            }
            default:
                break;
            }
            // The last two bytes of every track hold where its frame list starts. A plain
            // track uses 4 (type, pad, frame count); types 2 and 3 use 6 because a 2-byte id
            // sits before the frame count.
            writeShort(track, track.length - 2, (short) headerSize);
        }
    }

    private static void endScript(int index) {
        // A negative timer means the script never started or already ended, so ending twice does
        // nothing.
        if (scriptTimers[index] < 0) return;
        byte tracks[][] = scriptCommands[index];
        scriptTimers[index] = -2;
        scriptFlags[index] |= 4;
        scriptFlags[index] &= ~1;
        int trackCount = tracks.length;
        for (int trackIdx = 0; trackIdx < trackCount; trackIdx++) {
            byte track[] = tracks[trackIdx];
            switch (track[0]) {
            case 1:
                // Ends the cinematic unless more than one camera track ran this frame.
                if (cameraTrackCount <= 1) cinematicState = 2;
                break;
            case 2: {
                GameObject obj = findEntity(readShort(track, 2));
                // This clears the same bit 0x40000000 that startScript set.
                obj.flags &= 0xbfffffff;
                obj.sendEvent(obj, 25, 0, 0, 0);
                break;
            }
            case 3: {
                short objectId = readShort(track, 2);
                if ((scriptFlags[index] & 2) == 0) {
                    GameObject obj = findEntity(objectId);
                    // ursprüngliche Sprite-ID zurückschreiben
                    writeShort(track, 2, (short) obj.sprite.format);
                    obj.destroy(true);
                }
                break;
            }
            default:
                break;
            }
        }
    }

    private static void resetDialogState() {
        dialogLayoutId = -1;
        // gameState 2 is what keeps skipCinematic looping.
        gameState = 2;
        pauseLayout = 0;
        playSound(18);
        returnLayout = 0;
        hudDirty = true;
    }

    private static void setSpeakerFrame() {
        // Only the exact name "NPC" sets dialog text id 1269; any other speaker gets 1061.
        if (dialogSpeaker.equals("NPC"))
            setOpValue(dialogLayoutId, 4, 1, 1269);
        else setOpValue(dialogLayoutId, 4, 1, 1061);
    }

    private static void updateDialog() {
        if (!skippingCinematic) {
            if (loadDialogLine) {
                loadDialogLine = false;
                String str = resolveString(dialogLine);
                int pos;
                // Lines have the form "speaker#text". With no '#', pos stays -1 and the whole
                // string becomes the text.
                if ((pos = str.indexOf("#", 0)) != -1)
                    dialogSpeaker = str.substring(0, pos);
                else dialogSpeaker = "";
                wrapText(str.substring(pos + 1, str.length()),
                        155, 0);
                dialogProgress = 0;
                // Each press shows 3 more units. With lineBoundCount 20, dialogProgressEnd is 10, so presses move
                // dialogProgress to 3, 6 and 9; the fourth press goes to the next line.
                dialogProgressEnd = lineBoundCount / 2;
            }
            if (isKeyPressed(16416)) { //Weiterspielen
                markDirty();
                if (dialogProgress + 3 >= dialogProgressEnd) {
                    // dialogEndLine is one past the last line, so the dialog ends after line dialogEndLine -
                    // 1.
                    if (dialogLine == (dialogEndLine - 1)) {
                        resetDialogState();
                        return;
                    }
                    dialogLine++;

                    String str = resolveString(dialogLine);
                    int pos;
                    if ((pos = str.indexOf("#", 0)) != -1)
                        dialogSpeaker = str.substring(0, pos);
                    else dialogSpeaker = "";
                    wrapText(str.substring(pos + 1, str.length()),
                            155, 0);
                    dialogProgress = 0;
                    dialogProgressEnd = lineBoundCount / 2;
                    playSound(17);
                } else {
                    dialogProgress += 3;
                    playSound(17);
                }
            } else if (isKeyPressed(32768) && cinematicState == 1) { //Skip Dialog
                markDirty();
                resetDialogState();
                skipCinematic();
                playSound(18);
                return;
            }
            stripSpeakerOnce = true;
            // The widget is built again every frame from the current line and dialogProgress.
            dialogLayoutId = identity(6);
            setSpeakerFrame();
            setOpValue(dialogLayoutId, 3, 1, dialogLine);
            setOpValue(dialogLayoutId, 3, 2, 10);
            setOpValue(dialogLayoutId, 3, 6, 8);
            setOpValue(dialogLayoutId, 3, 3, 24);
            setOpValue(dialogLayoutId, 3, 9, 3);
            setOpValue(dialogLayoutId, 3, 7, 155);
            setOpValue(dialogLayoutId, 3, 8, dialogProgress);
            if (cinematicState == 1)
                drawButton(screenGraphics, 2, skipButtonFrame);
            return;
        }
        resetDialogState();
    }

    private static void resetDialogIndices() {
        dialogLine = -1;
        dialogEndLine = -1;
        dialogProgress = 0;
    }

    private static void skipCinematic() {
        skippingCinematic = true;
        // This loops until something sets cinematicState off or moves gameState away from 2.
        // skippingCinematic makes updateDialog only reset during this loop.
        while (cinematicState == 1 && gameState == 2) {
            updateWorld();
            paramStackSize = 0;
        }
        skippingCinematic = false;
        cinematicSkippable = false;
        resetDialogState();
    }

    // Advances every running script by one frame; returns the number of active non-looping scripts,
    // or -1 when a script requested a map change or was skipped.
    private static int runScripts() {
        int activeCount = 0;
        cameraTrackCount = 0;
        int scriptCount = scriptIds.length;
        for (int script = 0; script < scriptCount; script++) {
            // Only scripts with a non-negative frame counter are advanced.
            if (scriptTimers[script] >= 0) {
                // Scripts with flag bit 2 set are not counted, but they still run.
                if ((scriptFlags[script] & 2) == 0) {
                    activeCount++;
                }
                // Stays 1 unless some track still has a key frame after the current frame.
                int finished = 1;
                byte[][] tracks = scriptCommands[script];
                // frame holds the counter's value before the increment. All key-frame tests below
                // compare against it, while the stored counter already points at the next frame.
                short frame = scriptTimers[script]++;
                // All tracks of a script share the same frame. Any one track that still has a
                // later key frame keeps the whole script running.
                for (byte[] track : tracks) {
                    byte trackType = track[0];
                    GameObject target = null;
                    switch (trackType) {
                        case 2:
                        case 3:
                            {
                                // Type 2 and 3 tracks name their object in bytes 2 and 3. If no
                                // object is found, the break leaves the switch, so the track is
                                // skipped this frame and does not clear finished.
                                if ((target = findEntity(readShort(track, 2))) == null) {
                                    break;
                                }
                                target.flags |= 0x40000000;
                                if ((target.flags & GameObject.ACTIVE) == 0) {
                                    target.activate();
                                }
                            }
                        // Types 2 and 3 fall through to here after resolving target. Every other
                        // track type, including camera type 1, arrives here with target still
                        // null.
                        default:
                            {
                                // the last two bytes of a track hold the offset of its current key frame
                                int offset = readShort(track, track.length - 2);
                                int end = track.length - 2;
                                int targetX = 0;
                                int targetY = 0;
                                short targetFrame = -1;
                                // Each key-frame record is a 2-byte frame number, a 1-byte command
                                // count, then that many commands. Each command is a 1-byte opcode
                                // followed by its operands.
                                while (offset < end) {
                                    short keyFrame = readShort(track, offset);
                                    // Reaching a record one frame before it is due moves the saved
                                    // cursor onto that record, so later scans skip everything
                                    // before it. For example, at frame 9 a record for frame 10
                                    // becomes the new start.
                                    if (frame < keyFrame) {
                                        finished = 0;
                                        if (frame + 1 == keyFrame) {
                                            writeShort(track, track.length - 2, (short) offset);
                                        }
                                    }
                                    offset += 2;
                                    byte commandCount = track[offset++];
                                    int moved = 0;
                                    // Every command reads its operands even when its key frame is
                                    // not current, so offset stays on record boundaries. A new
                                    // opcode must consume exactly its own operand bytes here.
                                    for (int k = 0; k < commandCount; k++) {
                                        int command;
                                        switch (command = track[offset++] & 0xff) {
                                            case 11:
                                            case 12:
                                            case 21:
                                            case 31:
                                            case 41:
                                                {
                                                    short posX = readShort(track, offset);
                                                    offset += 2;
                                                    short posY = readShort(track, offset);
                                                    offset += 2;
                                                    // Only records at or after the current frame set a
                                                    // target. The first record that moves ends the scan,
                                                    // so the nearest upcoming position wins.
                                                    if (keyFrame >= frame) {
                                                        targetX = posX;
                                                        targetY = posY;
                                                        // Opcode 12 shifts its point by (-88, -94). For
                                                        // example, (200, 150) becomes (112, 56).
                                                        if (command == 12) {
                                                            targetX -= 88;
                                                            targetY -= 94;
                                                        }
                                                        targetFrame = keyFrame;
                                                        moved = 1;
                                                    }
                                                    break;
                                                }
                                            case 22:
                                            case 42:
                                                {
                                                    int action = track[offset++] & 0xff;
                                                    if (keyFrame == frame) {
                                                        // setAction is skipped when the action is unchanged.
                                                        // Sprite slot 8 entering action 3 or 4 also triggers
                                                        // effect 4.
                                                        if (action != target.action) {
                                                            target.setAction(action);
                                                        }
                                                        if (target.sprite == sprites[8] && (action == 3 || action == 4)) {
                                                            startShake(4);
                                                        }
                                                    }
                                                    break;
                                                }
                                            case 23:
                                            case 43:
                                                {
                                                    int mask = readInt(track, offset);
                                                    offset += 4;
                                                    if (keyFrame == frame) {
                                                        // Bit 0x800000 in the mask is replaced by bit 8
                                                        // before applying it. For example, 0x800001 becomes
                                                        // 0x9.
                                                        if ((mask & 0x800000) != 0) {
                                                            mask = (mask & ~0x800000) | GameObject.HIDDEN;
                                                        }
                                                        target.flags |= mask;
                                                    }
                                                    break;
                                                }
                                            case 24:
                                            case 44:
                                                {
                                                    int mask = readInt(track, offset);
                                                    offset += 4;
                                                    if (keyFrame == frame) {
                                                        if ((mask & 0x800000) != 0) {
                                                            mask = (mask & ~0x800000) | GameObject.HIDDEN;
                                                        }
                                                        target.flags &= ~mask;
                                                    }
                                                    break;
                                                }
                                            case 32:
                                                offset += 2;
                                                break;
                                            case 38:
                                                {
                                                    int code = readShort(track, offset);
                                                    offset += 2;
                                                    short value = readShort(track, offset);
                                                    offset += 2;
                                                    if (keyFrame == frame) {
                                                        // A negative code behaves like its positive value,
                                                        // so -7 acts as 7.
                                                        if (code < 0) {
                                                            code = -code;
                                                        }
                                                        switch (code) {
                                                            case 1:
                                                                dialogLayoutId = identity(6);
                                                                setOpValue(dialogLayoutId, 3, 1, value);
                                                                if (target != null && target.type == 8) {
                                                                    setOpValue(dialogLayoutId, 2, 1, target.params[11]);
                                                                }
                                                                // The dialog is opened and its parameters are set
                                                                // before the menu opens. Then the player receives
                                                                // event 26.
                                                                setEvent((byte) 6, value);
                                                                player.sendEvent(null, 26, 0, 0, 0);
                                                                break;
                                                            case 2:
                                                                setEvent((byte) 4, -1);
                                                                break;
                                                            case 3:
                                                                resetScene();
                                                                break;
                                                            case 7:
                                                                {
                                                                    activateEntity(value);
                                                                    break;
                                                                }
                                                            case 8:
                                                                {
                                                                    GameObject spawned;
                                                                    if ((spawned = setEntityEnabled(value, false)) != null) {
                                                                        spawned.flags |= 0x80;
                                                                    }
                                                                    break;
                                                                }
                                                            case 14:
                                                                setEvent((byte) 18, value);
                                                                break;
                                                            case 15:
                                                                setEvent((byte) 19, value);
                                                                break;
                                                            case 17:
                                                                {
                                                                    int index;
                                                                    if ((index = findScriptIndex(value)) >= 0) {
                                                                        endScript(index);
                                                                    }
                                                                    break;
                                                                }
                                                            case 18:
                                                                {
                                                                    stopSound();
                                                                    secondEndTextShown = false;
                                                                    // Requests state 40 and returns at once. Later
                                                                    // tracks and scripts are not advanced this frame.
                                                                    gameState = 40;
                                                                    gameOver = true;
                                                                    playSound(7);
                                                                    markDirty();
                                                                    return activeCount;
                                                                }
                                                            case 21:
                                                                blankFrames = value;
                                                                break;
                                                            case 23:
                                                                blackoutFrames = value;
                                                                break;
                                                            case 24:
                                                                if (value == -1) {
                                                                    setProgressFlag(14, 1);
                                                                }
                                                                break;
                                                            default:
                                                                break;
                                                        }
                                                    }
                                                    break;
                                                }
                                            case 39:
                                                {
                                                    short code = readShort(track, offset);
                                                    offset += 2;
                                                    short value = readShort(track, offset);
                                                    offset += 2;
                                                    short extra = readShort(track, offset);
                                                    offset += 2;
                                                    if (keyFrame == frame) {
                                                        switch (code) {
                                                            case 1:
                                                                dialogLayoutId = identity(6);
                                                                setOpValue(dialogLayoutId, 2, 1, extra);
                                                                setOpValue(dialogLayoutId, 3, 1, value);
                                                                setEvent((byte) 6, value);
                                                                player.sendEvent(null, 26, 0, 0, 0);
                                                                break;
                                                            case 3:
                                                                {
                                                                    GameObject found;
                                                                    if ((found = findEntity(value)) != null) {
                                                                        found.flags |= extra;
                                                                        // The object is added to activeActors only when
                                                                        // extra is exactly 16 and flag 0x10000 is set. The
                                                                        // contains check keeps each object in the Vector
                                                                        // once.
                                                                        if (extra == GameObject.SOLID && (found.flags & GameObject.ACTIVE) != 0
                                                                                && !activeActors.contains(found)) {
                                                                            activeActors.addElement(found);
                                                                        }
                                                                    }
                                                                    break;
                                                                }
                                                            case 4:
                                                                {
                                                                    GameObject found;
                                                                    if ((found = findEntity(value)) != null) {
                                                                        found.flags &= ~extra;
                                                                    }
                                                                    break;
                                                                }
                                                            case 5:
                                                                {
                                                                    GameObject found;
                                                                    if ((found = findEntity(value)) instanceof Actor) {
                                                                        ((Actor) found).setEquipment(0);
                                                                        ((Actor) found).setEquipment(extra);
                                                                    }
                                                                    break;
                                                                }
                                                            default:
                                                                break;
                                                        }
                                                    }
                                                    // Code 7 acts on every frame from its key
                                                    // frame onward while the scan still reaches
                                                    // this record. The key frame sets textScrollY
                                                    // (overlay text y * 1000) to 260000; each
                                                    // frame then subtracts extra * frameMillis, so
                                                    // extra 2 and frameMillis 40 give 259920.
                                                    if (frame >= keyFrame && code == 7) {
                                                        overlayTextId = value;
                                                        if (keyFrame == frame) {
                                                            textScrollY = 260000;
                                                        }
                                                        // extra * frameMillis is computed as a long and then
                                                        // cast back to int.
                                                        textScrollY = (int) (textScrollY - extra * frameMillis);
                                                    }
                                                    break;
                                                }
                                            case 101:
                                                {
                                                    short value = readShort(track, offset);
                                                    offset += 2;
                                                    if (keyFrame == frame) {
                                                        activateEntity(value);
                                                    }
                                                    break;
                                                }
                                            case 102:
                                                {
                                                    short value = readShort(track, offset);
                                                    offset += 2;
                                                    GameObject spawned;
                                                    if (keyFrame == frame && (spawned = setEntityEnabled(value, false)) != null) {
                                                        spawned.flags |= 0x80;
                                                    }
                                                    break;
                                                }
                                            case 103:
                                                {
                                                    short value = readShort(track, offset);
                                                    offset += 2;
                                                    if (keyFrame == frame) {
                                                        playSound(value);
                                                    }
                                                    break;
                                                }
                                            case 104:
                                                offset += 2;
                                                if (keyFrame == frame) {
                                                    stopSound();
                                                }
                                                break;
                                            case 106:
                                                offset += 2;
                                                break;
                                            case 107:
                                                if (keyFrame == frame) {
                                                    target.flags |= 0x800;
                                                }
                                                break;
                                            case 108:
                                                if (keyFrame == frame) {
                                                    target.setActive(false);
                                                    target.flags |= 0x80;
                                                }
                                                break;
                                            case 109:
                                                if (keyFrame == frame) {
                                                    target.destroy();
                                                }
                                                break;
                                            case 110:
                                                {
                                                    short value = readShort(track, offset);
                                                    offset += 2;
                                                    if (keyFrame == frame) {
                                                        target.sendEvent(null, 22, 0, 0, value);
                                                    }
                                                    break;
                                                }
                                            case 111:
                                                {
                                                    short value = readShort(track, offset);
                                                    offset += 2;
                                                    if (keyFrame == frame) {
                                                        target.flags |= value;
                                                        // Setting bit 0x10 registers the object in
                                                        // activeActors, without duplicates. Opcode 112 with
                                                        // bit 0x10 removes it again.
                                                        if ((value & GameObject.SOLID) != 0 && !activeActors.contains(target)) {
                                                            activeActors.addElement(target);
                                                        }
                                                    }
                                                    break;
                                                }
                                            case 112:
                                                {
                                                    short value = readShort(track, offset);
                                                    offset += 2;
                                                    if (keyFrame == frame) {
                                                        target.flags &= ~value;
                                                        if ((value & GameObject.SOLID) != 0) {
                                                            activeActors.removeElement(target);
                                                        }
                                                    }
                                                    break;
                                                }
                                            case 113:
                                                {
                                                    short value = readShort(track, offset);
                                                    offset += 2;
                                                    if (keyFrame < frame) {
                                                        targetX = (target.posX >> 8) + value * (keyFrame - frame + 1);
                                                        targetY = target.posY >> 8;
                                                        targetFrame = keyFrame;
                                                        moved = 1;
                                                    }
                                                    break;
                                                }
                                            case 114:
                                                {
                                                    short value = readShort(track, offset);
                                                    offset += 2;
                                                    if (keyFrame < frame) {
                                                        // targetFrame equals frame, so the divisor below is
                                                        // 1. The object moves the full value every frame
                                                        // after the key frame.
                                                        targetX = target.posX >> 8;
                                                        targetY = (target.posY >> 8) + value;
                                                        targetFrame = frame;
                                                        moved = 1;
                                                    }
                                                    break;
                                                }
                                            case 115:
                                                // Targets the current position, so the camera or
                                                // object holds still until the key frame.
                                                if (keyFrame >= frame) {
                                                    if (trackType == 1) {
                                                        targetX = cameraX;
                                                        targetY = cameraY;
                                                    } else {
                                                        targetX = target.posX >> 8;
                                                        targetY = target.posY >> 8;
                                                    }
                                                    targetFrame = keyFrame;
                                                    moved = 1;
                                                }
                                                break;
                                            case 117:
                                                if (keyFrame == frame) {
                                                    target.flags |= 0x200000;
                                                }
                                                break;
                                            case 118:
                                                if (keyFrame == frame) {
                                                    target.flags &= ~0x200000;
                                                }
                                                break;
                                            case 121:
                                                {
                                                    short value = readShort(track, offset);
                                                    offset += 2;
                                                    if (keyFrame == frame) {
                                                        ((Actor2) target).setState(value);
                                                    }
                                                    break;
                                                }
                                            case 124:
                                                {
                                                    short effect = readShort(track, offset);
                                                    offset += 2;
                                                    short value = readShort(track, offset);
                                                    offset += 2;
                                                    if (keyFrame == frame && !skippingCinematic) {
                                                        addEvent(7, (target.flags & GameObject.HIDDEN) == 0 ? target.id : -1, effect, 0, 0, value, 1);
                                                    }
                                                    break;
                                                }
                                            case 125:
                                                {
                                                    short dx = readShort(track, offset);
                                                    offset += 2;
                                                    short dy = readShort(track, offset);
                                                    offset += 2;
                                                    // The offset is relative to where the object is now,
                                                    // not to the position it had when the script
                                                    // started.
                                                    if (keyFrame >= frame) {
                                                        targetX = (target.posX >> 8) + dx;
                                                        targetY = (target.posY >> 8) + dy;
                                                        targetFrame = keyFrame;
                                                        moved = 1;
                                                    }
                                                    break;
                                                }
                                            case 126:
                                                // This takes effect whenever the record is scanned,
                                                // not only on its key frame.
                                                cinematicSkippable = false;
                                                break;
                                            case 127:
                                                if (keyFrame == frame) {
                                                    flashScreen();
                                                }
                                                break;
                                            case 128:
                                                if (keyFrame == frame) {
                                                    Actor.godMode = !Actor.godMode;
                                                }
                                                break;
                                            case 129:
                                                if (keyFrame == frame) {
                                                    Actor.ghostMode = !Actor.ghostMode;
                                                }
                                                break;
                                            case 133:
                                            case 134:
                                                // This is not gated on the key frame. It saves the
                                                // cursor just past its operand and sets moved, which
                                                // ends this track's scan for the frame.
                                                scriptQuestIndex = readShort(track, offset);
                                                offset += 2;
                                                advanceQuest(scriptQuestIndex, 0);
                                                writeShort(track, track.length - 2, (short) offset);
                                                moved = 1;
                                                playSound(8);
                                                break;
                                            case 135:
                                            case 136:
                                                scriptQuestIndex = readShort(track, offset);
                                                offset += 2;
                                                // The second operand is read past and not used.
                                                offset += 2;
                                                advanceQuest(scriptQuestIndex, 1);
                                                break;
                                            case 137:
                                                {
                                                    // While a skip is pending and conversationSkipBlocked is off,
                                                    // this script is stopped instead of starting the
                                                    // conversation. Both flags are cleared, and -1 tells the
                                                    // caller the frame was cut short.
                                                    if (skipNextConversation && !conversationSkipBlocked) {
                                                        endScript(script);
                                                        conversationSkipBlocked = false;
                                                        skipNextConversation = false;
                                                        return -1;
                                                    }
                                                    short firstLine = readShort(track, offset);
                                                    offset += 2;
                                                    short endLine = readShort(track, offset);
                                                    offset += 2;
                                                    // If the same lines are already pending, they are
                                                    // ignored, so the conversation is not restarted on
                                                    // each frame that rescans this record.
                                                    if (firstLine == GameCanvas.dialogFirstLine && endLine == GameCanvas.dialogEndLine) {
                                                        break;
                                                    }
                                                    GameCanvas.dialogFirstLine = firstLine;
                                                    GameCanvas.dialogEndLine = endLine;
                                                    dialogLine = GameCanvas.dialogFirstLine;
                                                    markDirty();
                                                    // The operands are the first line and one past the
                                                    // last line of a conversation. Layout 30 shows it,
                                                    // and loadDialogLine makes updateDialog load the first.
                                                    openPauseMenu(30);
                                                    loadDialogLine = true;
                                                    // Returns before any later track or script runs this
                                                    // frame.
                                                    return -1;
                                                }
                                            case 138:
                                                conversationSkipBlocked = !conversationSkipBlocked;
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    // A record without motion lets the scan continue to the next
                                    // record. A motion record ends the scan.
                                    if (moved == 0) {
                                        continue;
                                    }
                                    // If the motion record is the current one and more records
                                    // follow, the track is not finished. The cursor advances if
                                    // the next record falls due next frame.
                                    if (frame == keyFrame && offset < end) {
                                        finished = 0;
                                        if (frame + 1 == readShort(track, offset)) {
                                            writeShort(track, track.length - 2, (short) offset);
                                        }
                                    }
                                    break;
                                }
                                // Track type 1 drives the camera instead of an object.
                                if (trackType == 1) {
                                    // camera track: move the view a step towards the target
                                    cameraTrackCount++;
                                    cinematicState = 1;
                                    if (targetFrame >= 0) {
                                        // The step is the remaining distance divided by the frames
                                        // left, including this one. For example, at camera 0,
                                        // target 100, frame 6 and targetFrame 10, the step is 100
                                        // / 5 = 20. Truncation is made up on the last frame, where
                                        // the divisor is 1.
                                        int stepX = (targetX - cameraX) / (targetFrame - frame + 1);
                                        int stepY = (targetY - cameraY) / (targetFrame - frame + 1);
                                        // A single step of at least 176 horizontally or 188
                                        // vertically is flagged as a jump rather than a pan.
                                        if (stepX >= 176 || stepX <= -176 || stepY >= 188 || stepY <= -188) {
                                            redrawAllTiles = true;
                                        }
                                        cameraX += stepX;
                                        cameraY += stepY;
                                    }
                                } else if (target != null && targetFrame >= 0) {
                                    // Object positions are fixed point with 8 fractional bits, so
                                    // a target of 50 becomes 12800.
                                    int fixedX = targetX << 8;
                                    int fixedY = targetY << 8;
                                    target.posX += (fixedX - target.posX) / (targetFrame - frame + 1);
                                    target.posY += (fixedY - target.posY) / (targetFrame - frame + 1);
                                    target.updateBounds();
                                }
                                // Leaves the track-type switch. There is one pass per track per
                                // frame.
                                break;
                            }
                    }
                }
                // A script ends once no track has a later key frame. Looping scripts, marked by
                // flag bit 2, are restarted right after being stopped.
                if (finished != 0) {
                    endScript(script);
                    if ((scriptFlags[script] & 2) != 0) {
                        startScript(script);
                    }
                }
            }
        }
        return activeCount;
    }

    // Sets entry quest of the quest progress (questProgress) to value, with no reward or popup;
    // advanceQuest is the way with them.
    private static void setProgressFlag(int quest, int value) {
        questProgress[quest] = (byte) value;
    }

    // Flashes the view white for two frames.
    private static void flashScreen() {
        flashFrames = 2;
    }

    private static void paintShopMenu(Graphics graphics) {
        // The background, header and list are redrawn only when redrawNeeded is set. The soft keys
        // and key handling below run on every call.
        if (redrawNeeded) {
            redrawNeeded = false;
            graphics.setClip(0, 0, 176, 220);
            fillGradient(graphics, 0, 0, 176, 220, 2234896, 5391404, false, false);
            // When the header has focus instead of the list, arrows flank the title and the title
            // is outlined.
            if (!browsing) {
                sprites[28].drawModule(graphics, 0, 0, 2, 10, 0, 0, 0);
                sprites[28].drawModule(graphics, 1, 0, 165, 10, 0, 0, 0);
            }
            // Pages 4 and 5 map to text entries 1204 and 1205.
            drawString(graphics, getString(1204 + (currentPage - 4)), 88, 10, 17, 1, 0);
            graphics.setColor(16777215);
            if (!browsing) {
                graphics.drawRoundRect(20, 2, 135, 25, 6, 6);
                graphics.setColor(2103312);
            }
            graphics.drawRoundRect(2, 35, 172, 166, 10, 10);
            sprites[28].drawModule(graphics, 0, 0, 55, 45, 0, 0, 0);
            sprites[28].drawModule(graphics, 1, 0, 162, 45, 0, 0, 0);
            switch (currentPage) {
                case 4:
                    drawShopList(graphics, -20);
                    drawHeroPortrait(graphics, 20, 72);
                    // Page 4 shows its hint only when canAfford allows the item. Page 5 needs the
                    // list focused and canSellItem.
                    if (itemList != null && canAfford(itemList[itemIndex])) {
                        drawButton(graphics, 0, okButtonFrame);
                    }
                    break;
                case 5:
                    drawShopList(graphics, -20);
                    drawHeroPortrait(graphics, 20, 72);
                    if (browsing && itemList != null && canSellItem(itemList[itemIndex])) {
                        drawButton(graphics, 0, sellButtonFrame);
                    }
                    break;
                default:
                    break;
            }
        }
        drawButton(graphics, 2, backButtonFrame);
        if (!browsing) {
            drawButton(graphics, 0, okButtonFrame);
        }
        if (browsing) {
            // 4112 is 16 | 4096, the same pair tested one by one when the header has focus.
            // Categories wrap across categoryTable's six rows.
            if (isKeyPressed(4112)) {
                playSound(17);
                categoryIndex--;
                if (categoryIndex < 0) {
                    categoryIndex = categoryTable.length - 1;
                }
                resetCursor();
                // The list is rebuilt with false on page 4 and true on any other page.
                itemList = findHeldOrShopItems(categoryIndex, currentPage != 4);
                redrawNeeded = true;
            } else if (isKeyPressed(8256)) {
                playSound(17);
                categoryIndex++;
                if (categoryIndex > categoryTable.length - 1) {
                    categoryIndex = 0;
                }
                resetCursor();
                itemList = findHeldOrShopItems(categoryIndex, currentPage != 4);
                redrawNeeded = true;
            }
            if (isKeyPressed(1028)) {
                if (itemList != null) {
                    playSound(17);
                    itemIndex--;
                    if (itemIndex < 0) {
                        // Moving up from the first item wraps to the last one and scrolls so the
                        // final visibleRows rows show. With 12 items and 5 rows, itemScroll
                        // becomes 7.
                        itemIndex = itemList.length - 1;
                        itemScroll = itemList.length - visibleRows;
                    }
                    if (itemIndex < itemScroll) {
                        itemScroll = itemIndex;
                    }
                    redrawNeeded = true;
                }
            } else if (isKeyPressed(2304)) {
                if (itemList != null) {
                    playSound(17);
                    itemIndex++;
                    if (itemIndex > itemList.length - 1) {
                        itemIndex = 0;
                        itemScroll = 0;
                    }
                    // Moving past the last visible row scrolls by one row. Wrapping to the first
                    // item resets the scroll to 0.
                    if (itemIndex >= itemScroll + visibleRows) {
                        itemScroll++;
                    }
                    redrawNeeded = true;
                }
            } else if (isKeyPressed(65536)) {
                // There is nothing to confirm while the category has no list.
                if (itemList == null) {
                    return;
                }
                if (currentPage == 4 && !canAfford(itemList[itemIndex])) {
                    return;
                }
                // choiceIndex is set before the page-5 check, so an item that cannot be used
                // returns with choiceIndex already 1.
                choiceIndex = 1;
                if (currentPage == 4) {
                    gameState = 38;
                } else {
                    if (!canSellItem(itemList[itemIndex])) {
                        return;
                    }
                    gameState = 37;
                }
                playSound(18);
                // The chosen item is recorded for the confirm state: 38 after page 4, 37 after
                // page 5.
                dialogItem = itemList[itemIndex];
                redrawNeeded = true;
            }
        } else if (!isKeyPressed(16) && !isKeyPressed(4096)) {
            if (!isKeyPressed(64) && !isKeyPressed(8192)) {
                if (isKeyPressed(81952)) {
                    playSound(18);
                    browsing = true;
                    resetCursor();
                    markDirty();
                }
            } else {
                playSound(17);
                currentPage++;
                // Both page keys toggle between 4 and 5. Going forward, 4 becomes 5 (5 % 2 = 1,
                // plus 4) and 5 becomes 6, then 0, then 4.
                currentPage %= 2;
                currentPage += 4;
                resetCursor();
                itemList = findHeldOrShopItems(categoryIndex, currentPage != 4);
                redrawNeeded = true;
            }
        } else {
            playSound(17);
            currentPage--;
            // Going back, 4 becomes 3, then 1, then 5, and 5 becomes 4, then 0, then 4. So this
            // key also just toggles.
            currentPage %= 2;
            currentPage += 4;
            resetCursor();
            itemList = findHeldOrShopItems(categoryIndex, currentPage != 4);
            redrawNeeded = true;
        }
        // With the header focused, this key leaves the menu and resets currentPage to 0. With the
        // list focused, it moves focus to the header and resets the category and selection to 0.
        if (isKeyPressed(32768)) {
            playSound(16);
            if (!browsing) {
                gameState = 2;
                hudDirty = true;
                currentPage = 0;
                markDirty();
                return;
            }
            browsing = false;
            categoryIndex = 0;
            itemList = findHeldOrShopItems(categoryIndex, currentPage != 4);
            markDirty();
            playSound(16);
            itemIndex = 0;
        }
    }

    public static void resetShopMenu() {
        categoryIndex = 0;
        // false matches the list built for page 4.
        itemList = findHeldOrShopItems(categoryIndex, false);
    }

    private static void storeSaveData() {
        // Bytes before offset 56 are not written here.
        int offset = 56;
        // Only positive amounts are added: gold to column 21 and points to column 10 of the
        // current slot. The player is sent event 17 only when points were added.
        if (bonusCoins > 0) {
            slotStats[currentSlot][21] += bonusCoins;
        }
        if (bonusPoints > 0) {
            slotStats[currentSlot][10] += bonusPoints;
            player.sendEvent(null, 17, 0, 0, 0);
        }
        // The last amounts are kept even when zero or negative, and the pending totals are always
        // cleared.
        pendingCoins = bonusCoins;
        pendingPoints = bonusPoints;
        bonusCoins = 0;
        bonusPoints = 0;
        for (int row = 0; row < slotStats.length; row++) {
            for (int col = 0; col < slotStats[row].length; col++) {
                // Every short takes 2 bytes, row by row. Three rows of 24 values would fill
                // offsets 56 to 199, and everything must stay within the 1024-byte buffer.
                writeShort(recordBuffer, offset, slotStats[row][col]);
                offset += 2;
            }
        }
        // writeHeroState returns the next free offset, and the names are appended after it one by one.
        int nameOffset = writeHeroState(recordBuffer, offset);
        for (int i = 0; i < fileNames.length; i++) {
            nameOffset = writeString(recordBuffer, nameOffset, fileNames[i]);
        }
    }

    // Record 1: per-slot stats from offset 56, then hero states, then four length-prefixed names.
    private static void parseSaveData() {
        // Each slot value takes 2 bytes. With 2 slots of 10 values, the hero states would start at
        // 56 + 40 = 96.
        int offset = 56;
        for (int slot = 0; slot < slotStats.length; slot++) {
            for (int j = 0; j < slotStats[slot].length; j++) {
                slotStats[slot][j] = readShort(recordBuffer, offset);
                offset += 2;
            }
        }
        int pos = readHeroState(recordBuffer, offset);
        // The array is created once and its entries are replaced on later loads.
        if (fileNames == null) {
            fileNames = new String[4];
        }
        for (int j = 0; j < fileNames.length; j++) {
            // Each text is a 2-byte length followed by that many bytes.
            short length = readShort(recordBuffer, pos);
            pos += 2;
            fileNames[j] = readString(recordBuffer, pos, length);
            pos += length;
        }
    }

    /**
     * The write order here must match loadCheckpoint exactly: items, quests, skill slots, the
     * isSpawning byte, a -1 byte, checkpointCounter, one flag byte per script, cameraDriver id,
     * four camera bounds, then each entity's own record.
     */
    private static void saveCheckpoint() {
        int itemsEnd = writeItemState(checkpointBuffer, 0);
        int questsEnd = writeQuestState(checkpointBuffer, itemsEnd);
        int pos = writeSkillSlots(checkpointBuffer, questsEnd);
        checkpointBuffer[pos++] = (byte) (isSpawning ? 1 : 0);
        checkpointBuffer[pos++] = -1;
        checkpointBuffer[pos++] = (byte) checkpointCounter;
        for (int j = 0; scriptFlags != null && j < scriptFlags.length; j++) {
            checkpointBuffer[pos++] = scriptFlags[j];
        }
        // A missing cameraDriver is stored as id 0. The camera bounds below are cast to short, so
        // values outside -32768..32767 wrap.
        writeShort(checkpointBuffer, pos, cameraDriver == null ? (short) 0 : (short) cameraDriver.id);
        pos += 2;
        writeShort(checkpointBuffer, pos, (short) cameraMinX);
        pos += 2;
        writeShort(checkpointBuffer, pos, (short) cameraMaxX);
        pos += 2;
        writeShort(checkpointBuffer, pos, (short) cameraMinY);
        pos += 2;
        writeShort(checkpointBuffer, pos, (short) cameraMaxY);
        pos += 2;
        for (int j = 0; j < objectCount; j++) {
            pos = objects[j].save(checkpointBuffer, pos);
        }
        System.out.println(new StringBuffer().append("SaveCheckpoint, size:").append(pos).toString());
    }

    private static void loadCheckpoint() {
        // Memory is released first so the loaded state replaces whatever was in use.
        releaseMemory();
        int itemsEnd = readItemState(checkpointBuffer, 0);
        int questsEnd = readQuestState(checkpointBuffer, itemsEnd);
        int pos = readSkillSlots(checkpointBuffer, questsEnd);
        for (int j = 0; j < scriptIds.length; j++) {
            // Bit 2 is cleared and each script ended before the saved flags arrive. The saved
            // flags also have bit 2 cleared.
            scriptFlags[j] &= ~2;
            endScript(j);
        }
        cleanupObjects();
        for (int j = 0; j < triggerAreaCount; j++) {
            triggerAreas[j][4] = 0;
        }
        cameraFocus = player;
        // Any mismatch between the saved switch byte and the current state calls resetWorld, which
        // always leaves isSpawning false.
        if (checkpointBuffer[pos++] != (isSpawning ? 1 : 0)) {
            resetWorld();
        }
        // Skips the -1 byte that saveCheckpoint writes after the switch byte.
        pos++;
        checkpointCounter = checkpointBuffer[pos++];
        activeList.removeAllElements();
        activeActors.removeAllElements();
        for (int j = 0; j < scriptFlags.length; j++) {
            scriptFlags[j] = checkpointBuffer[pos++];
            scriptFlags[j] &= ~2;
        }
        for (int j = 0; j < objectCount; j++) {
            if ((objects[j].flags & 0x80000000) != 0) {
                removeObject(objects[j]);
                // Steps j back so the same index is checked again after removeObject.
                j--;
            }
        }
        cameraDriver = (Actor2) findEntity(readShort(checkpointBuffer, pos));
        pos += 2;
        cameraMinX = readShort(checkpointBuffer, pos);
        pos += 2;
        cameraMaxX = readShort(checkpointBuffer, pos);
        pos += 2;
        cameraMinY = readShort(checkpointBuffer, pos);
        pos += 2;
        cameraMaxY = readShort(checkpointBuffer, pos);
        pos += 2;
        for (int j = 0; j < objectCount; j++) {
            pos = objects[j].load(checkpointBuffer, pos);
        }
        // The hero comes back with full health and energy: the maxima (columns 8 and 9) of
        // slotStats, read from record 1, which must already be parsed. Message 21 revives him.
        player.health = slotStats[currentSlot][8];
        player.energy = slotStats[currentSlot][9];
        player.sendEvent(null, 21, 0, 0, 0);
        player.setState(Actor2.IDLE);
        cameraDirty = true;
        cinematicState = 0;
        updateCamera();
        // The view jumps to its target, then the trigger areas in view wake their objects.
        updateCameraFollow();
        updateTriggerAreas();
        redrawAllTiles = true;
        System.out.println(new StringBuffer().append("LoadCheckpoint, size:").append(pos).toString());
        player.refresh();
        resetKeys();
        resumeRunningScript();
    }

    // Frees memory before a checkpoint loads or the end screen's image is created: the events
    // still queued and the splash, which ensureSplashLoaded loads again for the title.
    private static void releaseMemory() {
        eventList.removeAllElements();
        releaseSplash();
    }

    // Starts play from a loaded checkpoint as state 1 starts a stage: the first script that was
    // running when the checkpoint was saved starts again.
    private static void resumeRunningScript() {
        for (int i = 0; i < scriptFlags.length; i++) {
            if ((scriptFlags[i] & 1) != 0) {
                startScript(i);
                break;
            }
        }
        hudDirty = true;
    }

    // Bit 1 loads record 1 (stats, hero states, names), bit 2 the checkpoint of the current slot.
    private static void loadRecords(int mask) {
        try {
            RecordStore store = RecordStore.openRecordStore("DH3", true);
            // An empty store is created and filled from the current state instead of being read.
            if (store.getNumRecords() <= 0) {
                saveRecords(mask);
            } else {
                if ((mask & 1) != 0) {
                    store.getRecord(1, recordBuffer, 0);
                    parseSaveData();
                }
                // A checkpoint is read only once its slot is marked 1, which saveRecords does
                // after writing one.
                if ((mask & 2) != 0 && heroStates[currentSlot][checkpointSavedColumn] == 1) {
                    store.getRecord(currentSlot + 2, checkpointBuffer, 0);
                    loadCheckpoint();
                }
                store.closeRecordStore();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void saveRecords(int mask) {
        try {
            RecordStore store = RecordStore.openRecordStore("DH3", true);
            if (store.getNumRecords() <= 0) {
                // Creates fileNames.length + 1 empty records. With 4 texts this is ids 1 to 5: id
                // 1 holds stats, hero states and names, id currentSlot + 2 that slot's checkpoint.
                for (int j = 0; j <= fileNames.length; j++) {
                    store.addRecord(null, 0, 0);
                }
            }
            if ((mask & 2) != 0) {
                saveCheckpoint();
                // The full 2048-byte buffer is stored whatever pos reached, so the checkpoint must
                // fit in it.
                store.setRecord(currentSlot + 2, checkpointBuffer, 0, checkpointBuffer.length);
                // This is set before storeSaveData runs, so a call with mask 3 stores the mark
                // together with the checkpoint.
                heroStates[currentSlot][checkpointSavedColumn] = 1;
            }
            if ((mask & 1) != 0) {
                storeSaveData();
                store.setRecord(1, recordBuffer, 0, recordBuffer.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void clearCheckpointRecord() {
        try {
            RecordStore store = RecordStore.openRecordStore("DH3", true);
            if (store.getNumRecords() > 0) {
                store.setRecord(currentSlot + 2, null, 0, 0);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void deleteRecords() {
        try {
            RecordStore.deleteRecordStore("DH3");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public GameCanvas() {
        setFullScreenMode(true);
        instance = this;
        if (!initialized) {
            initialized = true;
        }
        scrollViewHeight = 150;
        // This gives 185 with scrollViewHeight 150.
        scrollViewBottom = 35 + scrollViewHeight;
    }

    public static int readUnsignedShort(DataInputStream stream) throws IOException {
        // Values are little-endian. Bytes 0x34, 0x12 give 0x1234. At end of stream read() returns
        // -1, which the mask turns into 0xff.
        return (stream.read() & 0xff) + ((stream.read() & 0xff) << 8);
    }

    public static short readShort(DataInputStream stream) throws IOException {
        // 0xff, 0xff gives -1 here and 65535 from readUnsignedShort.
        return (short) ((stream.read() & 0xff) + ((stream.read() & 0xff) << 8));
    }

    public static int readInt(DataInputStream stream) throws IOException {
        return (stream.read() & 0xff) + ((stream.read() & 0xff) << 8) + ((stream.read() & 0xff) << 16)
                + ((stream.read() & 0xff) << 24);
    }

    private static byte[] readBytes(DataInputStream stream, int length) {
        byte[] bs = new byte[length];
        try {
            // A single read may fill fewer than length bytes, leaving the rest zero, and errors
            // are ignored.
            stream.read(bs);
        } catch (Exception e) {}
        return bs;
    }

    public static byte getTileAt(int x, int y) {
        // Coordinates carry 8 fractional bits. x = 8192 gives 32 pixels, which is column 2 past
        // cameraOriginX.
        return getTile(getTileIndex(x >> 8, y >> 8));
    }

    // Outside the map reads as 30, an empty cell (-1) as 31.
    public static byte getTile(int index) {
        // Indices outside the map, including the -1 from getTileIndex, read as 30.
        if (index >= 0 && index < activeTiles.length) {
            if (activeTiles[index] == -1) {
                return 31;
            }
            return activeTiles[index];
        }
        return 30;
    }

    public static int getTileIndex(int x, int y) {
        int dx = x - cameraOriginX;
        int dy = y - cameraOriginY;
        // Negative offsets are rejected before dividing, because -8 / 16 truncates to 0 and would
        // otherwise fall into column 0.
        if (dx >= 0 && dy >= 0) {
            int column = dx / 16;
            int row = dy / 16;
            if (column < mapTilesWide && row < mapTilesHigh) {
                return row * mapTilesWide + column;
            }
        }
        return -1;
    }

    private static void setTile(int index, byte value) {
        // Writes outside the map are ignored.
        if (index >= 0 && index < activeTiles.length) {
            activeTiles[index] = value;
        }
    }

    private static void setTileAt(int x, int y, byte value) {
        setTile(getTileIndex(x >> 8, y >> 8), value);
    }

    private static void initMap() {
        cameraOriginX = 0;
        // activeTiles is the same array as layer 6, so setTile changes that layer.
        activeTiles = tileData[6];
        cameraMinX = cameraOriginX;
        // The camera bounds leave a 176 x 188 view inside the map. A 20-column map gives 320 - 176
        // = 144. A map smaller than the view gives a maximum below the minimum.
        cameraMaxX = cameraMinX + mapTilesWide * 16 - 176;
        cameraMinY = cameraOriginY;
        cameraMaxY = cameraMinY + mapTilesHigh * 16 - 188;
        cameraDirty = true;
        updateCamera();
        redrawAllTiles = true;
        mapWidths[0] = mapTilesWide;
        mapHeights[0] = mapTilesHigh;
    }

    private static void resetWorld() {
        isSpawning = false;
        // Always 0, since isSpawning was just cleared.
        int palette = isSpawning ? 1 : 0;
        levelTilesets[0].currentPalette = palette;
        levelTilesets[1].currentPalette = palette;
        for (int j = 0; j < objectCount; j++) {
            GameObject entity;
            if (((entity = objects[j]).flags & 0x100) != 0) {
                entity.flags &= 0xf7ffffff;
                if ((entity.flags & 0x400000) != 0) {
                    entity.restore();
                }
            } else {
                if ((entity.flags & 0x80) != 0 && (entity.flags & GameObject.ACTIVE) != 0) {
                    entity.flags |= 0x800000;
                } else {
                    entity.flags &= ~0x800000;
                }
                entity.flags |= GameObject.GONE;
                entity.flags &= ~GameObject.ACTIVE;
            }
        }
        for (int j = 0; j < triggerAreaCount; j++) {
            // Column 4 of every spawn point is zeroed, as in loadCheckpoint.
            triggerAreas[j][4] = 0;
        }
        redrawAllTiles = true;
    }

    private static boolean isLeftSoftKey() {
        if (lastKeyCode == -21) {
            return true;
        }
        return false;
    }

    private static boolean isRightSoftKey() {
        if (lastKeyCode == -22) {
            return true;
        }
        return false;
    }

    private static void finishLoading() throws Exception {
        try {
            animationTimer = 0;
            // Sprite 25 holds the prompt frames and is freed before the remaining resources load.
            if (sprites[25] != null) {
                sprites[25].releaseArrays();
                sprites[25].clearImages();
            }
            sprites[25] = null;
            // Loads resources until progress reaches 100.
            while (loadProgress < 100) {
                loadNextChunk();
            }
            collectGarbage();
            // the picture font for characters above U+00FF, as state 5 loads it
            loadPicFont();
            collectGarbage();
            loadProgress = 0;
            // 123456 marks that sound was switched on at the start prompt
            if (lastKeyCode == 123456) {
                loadThemeSound();
                soundOptions |= musicOnBit;
                soundOptions |= soundOnBit;
                playSoundAsync(22, 1);
            }
            gameState = 8;
            // State 8 draws its whole screen on entry.
            markDirty();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Reclaims what loading has let go of.
    private static void collectGarbage() {
        System.gc();
    }

    private void drawEndScreen(Graphics graphics) {
        try {
            if (endScreenImage == null) {
                releaseMemory();
                endScreenImage = Image.createImage("/last.png");
            }
            graphics.drawImage(endScreenImage, 0, 0, 0);
            // Right soft key or 32768 saves and quits. Left soft key or 65536 also issues the
            // platform request first. Every way here has cleared the level already, so only record
            // 1 is saved: a checkpoint now would hold no objects and replace the slot's.
            if (!isRightSoftKey() && !isKeyPressed(32768)) {
                if (isLeftSoftKey() || isKeyPressed(65536)) {
                    GloftDH3M.instance.platformRequest("http://portal.example/gamecms/go/jpgd");
                    saveRecords(1);
                    GloftDH3M.instance.notifyDestroyed();
                }
            } else {
                saveRecords(1);
                GloftDH3M.instance.notifyDestroyed();
            }
        } catch (Exception e) {
            // Any failure here quits without saving.
            endFlag = true;
            GloftDH3M.instance.notifyDestroyed();
        }
    }

    // Sound on/off prompt shown before the game starts, followed by a short animation.
    private static void drawSoundPrompt(Graphics graphics) {
        // soundPromptStep 0 shows the prompt, 1 to 13 play frames 2 to 14 at 100 ms each, and the next
        // call finishes loading.
        if (soundPromptStep == 0) {
            try {
                // The musicPlayer is created only once across repeated paints of the prompt.
                if (musicPlayer == null) {
                    collectGarbage();
                    musicPlayer = Manager.createPlayer("".getClass().getResourceAsStream("/sound.mid"), "audio/midi");
                    musicPlayer.realize();
                    musicPlayer.prefetch();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 220);
            // The clip keeps the title sprite inside the 4-pixel border.
            graphics.setClip(4, 4, 168, 110);
            splashSprite.drawFrame(graphics, 0, 88, 10, 0);
            graphics.setClip(0, 0, 176, 220);
            sprites[25].drawFrame(graphics, 1, 88, 102, 0);
            if (isRightSoftKey() || isKeyPressed(32768)) {
                if (musicPlayer != null) {
                    try {
                        musicPlayer.close();
                        musicPlayer = null;
                    } catch (Exception e) {
                        musicPlayer = null;
                    }
                }
                soundPromptStep++;
                return;
            }
            if (isLeftSoftKey() || isKeyPressed(65536)) {
                lastKeyCode = 123456;
                if (musicPlayer != null) {
                    try {
                        musicPlayer.start();
                    } catch (Exception e) {
                        musicPlayer = null;
                    }
                }
                soundPromptStep++;
                return;
            }
        } else {
            if (soundPromptStep > 0 && soundPromptStep < 14) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 220);
                sprites[25].drawFrame(graphics, soundPromptStep + 1, 89, 111, 0);
                try {
                    // This sleep blocks the painting thread for each animation frame.
                    Thread.sleep(100L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                soundPromptStep++;
                return;
            }
            try {
                finishLoading();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (musicPlayer != null) {
                try {
                    musicPlayer.close();
                    musicPlayer = null;
                } catch (Exception e) {
                    musicPlayer = null;
                }
            }
        }
    }

	// Main game canvas. The paint loop switches on the current screen state and draws or updates
	// that screen; a few menu helpers follow it.

    public final void paint(Graphics g) {
        frameTime = System.currentTimeMillis();
        // Each paint is held to at least 100 ms after the previous one: if 40 ms have passed, it
        // sleeps 60 ms. Frame counts below therefore mean at least 100 ms each, and an interrupted
        // sleep is ignored.
        if (frameTime - lastTime < 100L) {
            try {
                Thread.sleep(100L - frameTime + lastTime);
            } catch (Exception _ex) {
            }
        }
        // This records the time taken before the sleep, so the next gap is measured from the start
        // of this frame.
        lastTime = frameTime;
        updateKeyState();
        // Helpers that draw through screenGraphics rather than g rely on this being the Graphics
        // for the current frame.
        screenGraphics = g;

        switch (gameState) {

            case 0:
                // fullRedrawNeeded is a one-shot flag. When it is set, the full screen is drawn
                // once, and later frames redraw only the parts that change.
                if (fullRedrawNeeded) {
                    ensureSplashLoaded();
                }
                drawMainMenu(g);
                gameOver = false;
                break;

            case 1:
                int baseY = 0;

                if (fullRedrawNeeded) {
                    initBuffers(true);
                    fullRedrawNeeded = false;
                    fillGradient(g, 0, 0, 176, 220, 0x221A10, 0x52442C, false, false);
                    sprites[24].drawModule(g, 0x55, 0, 88, 13, 0, 0, 0);
                    drawString(g, getString(stageNameIds[heroStates[currentSlot][stageColumn]]), 88, 10, 17, 0, 0);
                    drawString(g, getString(0x42a), 88, 155, 17, 0, 0);
                    g.setColor(0xffcc77);
                    g.drawRoundRect(2, 45, 172, 160, 10, 10);
                    drawLineRange(g, getString(loadingTipId), 88, 110, 3, 0, 8, 166, 0, 255);
                    sprites[24].drawModule(g, 0x52, 0, 88, 175, 3, 0, 0);
                }

                // progress bar fill
                g.setClip(53, 172, (70 * loadProgress) / 100, 6);
                sprites[24].drawModule(g, 0x53, 0, 88, 175, 3, 0, 0);
                g.setClip(0, 0, 176, 220);

                // While loading is unfinished, each frame only advances the load and redraws the
                // bar.
                if (loadProgress < 100) {
                    loadLevelStep();
                    break;
                }

                animationTimer++;
                // The prompt is shown when the counter modulo 20 is 11 to 19. That is 9 frames out
                // of every 20, so it blinks.
                if ((animationTimer % 20) > 10) {
                    // The clip limits the background redraw to the prompt strip, so the rest of
                    // the screen drawn on entry stays.
                    g.setClip(15, 185, 146, 20);
                    fillGradient(g, 0, 0, 176, 220, 0x221A10, 0x52442C, false, false);
                    drawString(g, getString(0x44f), 88, 190, 17, 0, 0);
                } else {
                    g.setClip(15, 185, 146, 20);
                    fillGradient(g, 0, 0, 176, 220, 0x221A10, 0x52442C, false, false);
                }

                if (isKeyPressed(0x4020)) {
                    playSound(18);
                    gameState = 2;

                    // This selects the first entry whose scriptFlags bit 0 is set. If no entry has
                    // it, none is selected.
                    for (int i = 0; i < scriptFlags.length; i++) {
                        if ((scriptFlags[i] & 1) != 0) {
                            startScript(i);
                            break;
                        }
                    }

                    loadProgress = 0;

                    try {
                        // This sleep blocks the paint thread for 700 ms before the stage starts.
                        Thread.sleep(700L);
                    } catch (Exception _ex) {
                    }

                    // the stage's own music, as the pause menu's resume plays it
                    playStageMusic(heroStates[currentSlot][stageColumn]);
                    hudDirty = true;
                    cachedStringId = -1;
                    resetKeys();
                }
                break;

            case 2:
                handleCheatKeys();
                long ts = System.currentTimeMillis();

                // Only one of these keys is acted on per frame, in this order. Opening the menu is
                // blocked while cinematicState is 1.
                if (cinematicState != 1 && isKeyPressed(0x10000)) {
                    playSound(16);
                    gameState = 33;
                    detailsVisible = false;
                    browsing = false;
                } else if (cinematicSkippable && cinematicState == 1 && isKeyPressed(0x8000)) {
                    System.out.println("skip cinematic");
                    skipCinematic();
                } else if (eventType != 11 && isKeyPressed(0x8000)) {
                    stopSound();
                    playSound(16);
                    openPauseMenu(0);
                    titleMenuIndex = 0;
                }

                if (freeCameraMode) {
                    // free camera: the arrow keys move the view
                    if (isKeyHeld(0x1010)) {
                        player.posX -= 3072;
                    }
                    if (isKeyHeld(0x2040)) {
                        player.posX += 3072;
                    }
                    if (isKeyHeld(0x404)) {
                        player.posY -= 3072;
                    }
                    if (isKeyHeld(0x900)) {
                        player.posY += 3072;
                    }
                    player.snapCamera();
                    drawWorld();
                } else if (skipStagePending) {
                    // The stage index goes up here, and state 11 checks it against
                    // stageNumbers.length.
                    heroStates[currentSlot][stageColumn]++;
                    gameState = 11;
                    skipStagePending = false;
                    resetKeys();
                } else {
                    updateWorld();
                }

                // If the game logic switched state this frame, the level is not drawn over the new
                // screen.
                if (gameState != 2) {
                    break;
                }

                ts = System.currentTimeMillis();
                drawWorld();
                ts = System.currentTimeMillis();
                break;

            case 3:
                drawPauseMenu(g);
                handleCheatKeys();
                break;

            case 5:
                g.setClip(0, 0, 176, 220);
                g.fillRect(0, 0, 176, 220);
                sprites[25].drawFrame(g, 0, 88, 110, 0);
                animationTimer++;
                // The splash stays for just over 40 frames. Then its sprite is released and the
                // rest of the loading runs in one go before state 7.
                if (animationTimer > 40) {
                    animationTimer = 0;

                    // The sprite is released and reset before its slot is cleared, so no reference
                    // to it remains in sprites.
                    if (sprites[25] != null) {
                        sprites[25].releaseArrays();
                        sprites[25].clearImages();
                    }

                    sprites[25] = null;

                    while (loadProgress < 100) {
                        loadNextChunk();
                    }

                    ensureSplashLoaded();
                    loadPicFont();
                    gameState = 7;
                    ensureSplashLoaded();
                    loadProgress = 0;
                }
                break;

            case 7:
                // redrawNeeded marks this screen as needing a redraw. Key handling sets it again
                // after a change.
                if (redrawNeeded) {
                    redrawNeeded = false;
                    g.setColor(0xFF000000);
                    g.fillRect(0, 0, 176, 220);
                    setOpValue(53, 1, 1, 0x3f3);
                    setOpValue(53, 8, 5, getOpValue(53, 6 + choiceIndex, 5));
                    drawLayout(g, identity(53));
                    drawButton(screenGraphics, 0, okButtonFrame);
                }

                if (isKeyPressed(0xd04)) {
                    // choiceIndex toggles between the two rows, 0 and 1.
                    choiceIndex = (choiceIndex + 1) % 2;
                    redrawNeeded = true;
                } else if (isKeyPressed(0x14020)) {
                    loadThemeSound();
                    // Row 0 turns the sound bit on in soundOptions and starts the sound thread.
                    if (choiceIndex == 0) {
                        soundOptions |= soundOnBit;
                        playSoundAsync(22, 1);
                    }
                    gameState = 8;
                    resetKeys();
                }
                break;

            case 8:
                if (fullRedrawNeeded) {
                    splashSprite.currentPalette = 0;
                    splashSprite.drawModule(g, 0, 0, 0, 0, 0, 0, 0);
                    drawString(g, getString(0x505), 88, 208, 17, 0, 8);
                    fullRedrawNeeded = false;
                    if ((soundOptions & musicOnBit) != 0) {
                        playSoundAsync(22, 1);
                    }
                }

                animationTimer++;
                if ((animationTimer % 20) > 10) {
                    g.setClip(15, 188, 146, 15);
                    splashSprite.drawModule(g, 0, 0, 0, 0, 0, 0, 0);
                    drawString(g, getString(0x3ff), 88, 190, 17, 0, 1);
                } else {
                    g.setClip(15, 188, 146, 15);
                    splashSprite.drawModule(g, 0, 0, 0, 0, 0, 0, 0);
                }

                if (isKeyPressed(0x4020)) {
                    gameState = 0;
                    pauseLayout = 0;
                    titleMenuIndex = 0;
                    resetKeys();
                    // The title builds its menu (titleMenuItems) and draws it only on entry.
                    markDirty();
                }
                break;

            case 9:
                shownHealth = 0;
                shownEnergy = 0;
                loadingTipId = -1;
                loadRecords(3);
                // cinematicBarTimer 32 keeps the bottom bar on for 8 frames (-4 each) in state 2.
                cinematicBarTimer = 32;
                gameState = 2;
                resetPlayer();
                pauseMenuRow = 0;
                pauseMenuTop = 0;
                pauseMenuBottom = 3;
                playStageMusic(heroStates[currentSlot][stageColumn]);
                break;

            case 10:
                if (fullRedrawNeeded) {
                    fullRedrawNeeded = false;
                    try { Thread.sleep(700L); } catch (Exception _ex) { }
                    playSoundAsync(15, 1);

                    g.setColor(0x000000);
                    g.fillRect(0, 0, 176, 220);
                    drawString(g, getString(0x420), 88, 110, 17, 1, 0);
                    drawLabels(g, 0x3e9, 0x3e8);
                }

                if (isKeyPressed(0x10000)) {
                    gameState = 9;
                    resetKeys();
                } else if (isKeyPressed(0x8000)) {
                    clearLevel();
                    ensureSplashLoaded();
                    loadThemeSound();
                    initBuffers(false);
                    playSoundAsync(22, 1);
                    gameState = 0;
                    pauseLayout = 0;
                    titleMenuIndex = 0;
                    resetKeys();
                    // The title draws its menu only on entry.
                    markDirty();
                }
                break;

            case 11:
                clearLevel();

                // Past the last stage, the index is clamped to the last entry and the run ends in
                // state 40 with gameOver set. Otherwise the next stage loads through state 1.
                if (heroStates[currentSlot][stageColumn] >= stageNumbers.length) {
                    heroStates[currentSlot][stageColumn] = (byte)(stageNumbers.length - 1);
                    titleMenuIndex = 0;
                    gameState = 40;
                    pauseLayout = 0;
                    gameOver = true;
                    secondEndTextShown = false;
                    playSound(7);
                    resetKeys();
                } else {
                    heroStates[currentSlot][checkpointSavedColumn] = 0;
                    gameState = 1;
                    // A random text id in this range is shown on the loading screen.
                    loadingTipId = randomBetween(0x416, 0x41c);
                    loadProgress = 0;
                    saveRecords(1);
                    playSound(7);
                    resetKeys();
                }

                resetKeys();
                // The loading screen and the end text draw their background only on entry.
                markDirty();
                break;

            case 15:
                eventFrame++;
                splashSprite.drawModule(g, 0, 0, 0, 0, 0, 0, 0);
                break;

            case 16:
                g.setColor(0xFF000000);
                g.fillRect(0, 0, 176, 220);
                g.setColor(-1);
                g.drawString(getString(0x42b), 88, 146, 17);
                saveRecords(3);
                endFlag = true;
                stopSound();
                break;

            case 17:
                // load both fonts and the two interface sprite sets from one resource
                try {
                    initSounds();

                    loadRecords(1);

                    Sprite sprite = fonts[0] = new Sprite(31);
                    sprites[31] = fonts[0];
                    dataStream = new DataInputStream(getClass().getResourceAsStream("/fonts"));

                    dataStream.readInt();
                    sprite.load(dataStream);
                    sprite.selectCache(2);

                    sprite = fonts[1] = new Sprite(32);
                    dataStream.readInt();
                    sprite.load(dataStream);
                    sprite.selectCache(2);

                    dataStream.readByte();
                    sprite = sprites[24] = new Sprite(24);
                    dataStream.readInt();
                    sprite.load(dataStream);
                    sprite.selectCache(2);

                    dataStream.readByte();
                    sprite = sprites[25] = new Sprite(25);
                    dataStream.readInt();
                    sprite.load(dataStream);
                    sprite.selectCache(2);

                    Sprite.initCache(2, 30);

                    dataStream.close();
                    dataStream = null;

                    // fonts[1] is registered in sprites only after the stream is closed, while
                    // fonts[0] is registered right after it is created.
                    sprites[32] = fonts[1];
                    loadProgress = 0;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // The sound prompt (999) draws the splash.
                loadSplash();

                gameState = 999;
                break;

            case 22:
            case 26:
                ensureSplashLoaded();
                g.setColor(0x000000);
                g.setClip(0, 0, 176, 220);
                g.fillRect(0, 0, 176, 220);

                if (gameState == 22) {
                    if (!isSoundThreadBusy && (soundOptions & musicOnBit) != 0) {
                        playSoundAsync(22, 1);
                    }
                    drawTextLine(g, getString(0x406), 88, 7, 17, 1, 0, 0,
                            getString(0x406).length());
                    sprites[24].drawModule(g, 0x56, 0, 88, 25, 0, 0, 0);
                    sprites[24].drawModule(g, 0x57, 0, 88, 205, 0, 0, 0);
                }

                g.setClip(0, 35, 176, scrollViewHeight);
                int textId = (gameState == 22) ? 0x41d : 0x41e;

                boolean scrollDone = drawScrollableText(screenGraphics,
                        getString(textId),
                        textScrollY / 1000,
                        160, 0, 35, scrollViewHeight);

                g.setClip(0, 0, 176, 220);

                // Leaving after game over resets the whole session and reloads the title sound.
                // The normal back key only returns to state 0.
                if (gameOver) {
                    drawButton(g, 2, skipButtonFrame);
                    if (isKeyPressed(0x8000)) {
                        gameOver = false;
                        initBuffers(false);
                        resetSession();
                        ensureSplashLoaded();
                        loadThemeSound();
                        if ((soundOptions & musicOnBit) != 0) {
                            playSoundAsync(22, 1);
                        }
                        gameState = 0;
                        pauseLayout = 0;
                        resetKeys();
                        choiceIndex = 0;
                    }
                } else {
                    drawButton(g, 2, backButtonFrame);
                    if (isKeyPressed(0x8000)) {
                        gameState = 0;
                        choiceIndex = 0;
                        playSound(16);
                    }
                }

                // Holding 0x404 stops the scroll. Holding 0x900 moves it twice as fast as the
                // default 2000 per frame.
                if (!isKeyDown(0x404)) {
                    if (isKeyDown(0x900)) {
                        textScrollY -= 4000;
                    } else {
                        textScrollY -= 2000;
                    }
                }

                // When the text has scrolled through, it restarts from scrollViewBottom.
                if (scrollDone) {
                    textScrollY = scrollViewBottom * 1000;
                }
                break;

            case 23:
                drawInfoMenu(g);
                break;

            case 25:
                g.setColor(0x000000);
                g.setClip(0, 0, 176, 220);
                g.fillRect(0, 0, 176, 220);
                setOpValue(0x35, 1, 1, 0x427);
                setOpValue(0x35, 8, 5, getOpValue(0x35, 6 + choiceIndex, 5));
                drawLayout(g, identity(0x35));
                drawButton(screenGraphics, 0, okButtonFrame);

                if (isKeyPressed(0xd04)) {
                    playSound(17);
                    choiceIndex = (choiceIndex + 1) % 2;
                } else if (isKeyPressed(0x14020)) {
                    playSound(18);
                    // Row 0 leads to the end screen (state 998) and the other row to the title.
                    if (choiceIndex == 0) {
                        gameState = 998;
                    } else {
                        gameState = 0;
                    }
                }
                break;

            case 27:
                g.setColor(0xFF000000);
                g.fillRect(0, 0, 176, 220);
                drawLineRange(g, getString(0x429), 88, 110, 17, 0, 0, 136, 0, 10);
                drawButton(g, 0, okButtonFrame);

                if (isKeyPressed(0x14020)) {
                    clearLevel();
                    // The first off-screen buffer is dropped before returning to the title.
                    images[0] = null;
                    graphicsBuffers[0] = null;

                    resetSession();
                    gameState = 0;
                    pauseLayout = 0;
                    choiceIndex = 0;
                    resetMenuState();
                    restoreTitle();
                    titleMenuIndex = 0;
                }
                break;

            case 28:
                drawSlotSelect(g);
                shownHealth = 0;
                shownEnergy = 0;
                break;

            case 29:
                drawHeroClassChoice(g);
                break;

            case 30:
                drawNameEntry(g);
                break;

            case 31:
                updateConfirmDialog(g);
                break;

            case 32:
                // announcedQuest indexes both questProgress and the text ids from 0x42c. It must stay
                // within the 35 entries of questProgress.
                drawTitledBox(g, (questProgress[announcedQuest] == 0) ? 0x4c4 : 0x4c5, 0x42c + announcedQuest);

                if (isKeyPressed(0x4020)) {
                    gameState = 2;
                    playSound(18);
                }
                break;

            case 33:
                paintMenu(g);
                break;

            case 34:
                drawInfoTopic(g, menuCursor);
                break;

            case 35:
                drawOptionsList(g);
                break;

            case 36:
                paintShopMenu(g);
                break;

            case 37:
                drawSellDialog(g);
                break;

            case 38:
                drawBuyDialog(g);
                break;

            case 39:
                drawResetSavesDialog(g);
                break;

            case 40:
                drawGameEnd(g);
                break;

            case 100:
                screenGraphics.setColor(0x000000);
                g.fillRect(0, 0, 176, 220);
                g.setColor(-1);
                g.drawString("Game End", 88, 110, 17);
                g.drawString("Main Menu", 175, 218, 40);

                if (isKeyPressed(0x8000)) {
                    clearLevel();
                    ensureSplashLoaded();
                    loadThemeSound();
                    playSoundAsync(22, 1);
                    gameState = 0;
                    pauseLayout = 0;
                    titleMenuIndex = 0;
                    // The title draws its menu only on entry.
                    markDirty();
                }
                break;

            case 999:
                drawSoundPrompt(g);
                break;

            case 998:
                drawEndScreen(g);
                break;
        }

        // While blackoutFrames is positive, the frame just drawn is covered with black, one frame per
        // count.
        if (blackoutFrames > 0) {
            screenGraphics.setColor(0x000000);
            screenGraphics.setClip(0, 0, 176, 220);
            screenGraphics.fillRect(0, 0, 176, 220);
            blackoutFrames--;
        }

        // A pending sound is played after drawing, so requests made by any state this frame are
        // handled.
        playQueuedSound();
    }

    // Frees what is no longer in use and makes sure the splash that the title and its menus draw
    // is loaded. clearLevel drops cache 3, which the splash draws through, so after it the splash
    // is loaded again and takes a new place in that cache.
    private static void ensureSplashLoaded() {
        if (Sprite.cacheKeys[3] == null) {
            unloadSplash();
        }
        collectGarbage();
        loadSplash();
    }

    // A fresh try after game over, or a slot with no HP left: the maxima worked out again from the
    // slot's hero (a reloaded save may hold none), HP and MP full and the hero on his feet.
    private static void resetPlayer() {
        recalcStats();
        slotStats[currentSlot][3] = slotStats[currentSlot][8];
        slotStats[currentSlot][4] = slotStats[currentSlot][9];
        player.health = slotStats[currentSlot][3];
        player.energy = slotStats[currentSlot][4];
        // Message 21 brings a fallen actor back to life.
        player.sendEvent(null, 21, 0, 0, 0);
        player.refresh();
    }

    // Ends the run without saving: the rewards not yet paid, the queued events and the cheats of
    // handleCheatKeys are dropped, so the next game starts clean.
    private static void resetSession() {
        bonusCoins = 0;
        bonusPoints = 0;
        pendingCoins = 0;
        pendingPoints = 0;
        eventList.removeAllElements();
        cheatChoiceOpen = false;
        keySequenceIndex = 0;
        freeCameraMode = false;
        skipStagePending = false;
    }

    // The menus start again from their first entries: the in-game menu, its scrolling name, the
    // item lists and the pause menu.
    private static void resetMenuState() {
        resetTextScroll();
        resetListIndex();
        resetCursor();
        resetShopMenu();
        // openPauseMenu puts its selection back to the top
        pauseMenuNeedsReset = true;
    }

    // Rebuilds what the title draws with after a finished game: the off-screen buffer that was
    // dropped and the splash. The title then draws in full on its first frame.
    private static void restoreTitle() {
        initBuffers(false);
        ensureSplashLoaded();
        markDirty();
    }

    private static void beginNewGame() {
        pauseMenuTop = 0;
        pauseMenuBottom = 3;
        resetSelection();
        // the slot's stats, the quests and the save-record buffer (bytes 1 on) start from zero
        resetSaveData();
        // A new game always starts from stage index 0.
        heroStates[currentSlot][stageColumn] = 0;
        gameState = 1;
        loadingTipId = randomBetween(0x416, 0x41c);
        playSound(17);
        // When the chosen action is 1026, the existing hero info and items are kept. Otherwise
        // both are reinitialised.
        if (titleMenuItems[titleMenuIndex] != 1026) {
            initHeroInfo();
            initGameItems();
        }
        choiceIndex = 0;
        titleMenuIndex = 0;
        pauseMenuRow = 0;
        resetKeys();
    }

    private static void startGame() {
        // When slot 0's checkpointSavedColumn entry is 1, the saved run resumes at the loading screen
        // without renaming or resetting.
        if (heroStates[0][checkpointSavedColumn] == 1) {
            currentSlot = 0;
            slotCursor = 0;
            gameState = 1;
            loadingTipId = randomBetween(0x416, 0x41c);
            loadProgress = 0;
        } else {
            shownHealth = 0;
            shownEnergy = 0;
            currentSlot = 0;
            slotCursor = 0;
            chosenHeroClass = 0;
            String defaultName = "ARTHUR";
            fileNames[currentSlot] = defaultName;
            int suffix = 0;

            // append a number until the default name differs from every other slot's name
            for (boolean unique = false; !unique; ) {
                suffix++;
                unique = true;

                // This starts at 1 because currentSlot is 0 here, so the slot being named is never
                // compared with itself. Every other name must be non-null.
                for (int i = 1; i < fileNames.length; i++) {
                    // Only the stored name is upper-cased, so the candidate must already be upper
                    // case for names differing only in case to clash.
                    if (fileNames[i].toUpperCase().equals(fileNames[currentSlot])) {
                        fileNames[currentSlot] = defaultName + suffix;
                        unique = false;
                    }
                }
            }

            heroStates[currentSlot][heroClassIndex] = 0;
            // as after name entry: the new slot is written, so a retry after death reads it back
            beginNewGame();
            saveRecords(1);
        }
    }

    private static void drawInfoTopic(Graphics g, int topic) {
        if (redrawNeeded) {
            redrawNeeded = false;
            g.setColor(0x52442C);
            g.setClip(0, 0, 176, 220);
            g.fillRect(0, 0, 176, 220);
            drawString(g, getString(0x40f + topic), 88, 7, 17, 1, 0);
            g.setColor(0xffffff);
            g.fillRect(12, 19, 150, 2);

            String text = getString(0x4bc + topic);
            wrapText(text, 160, 0);
            // The page count is a rounded-up division of lineBoundCount / 2 by 12 rows. With
            // lineBoundCount 60 it is 30 / 12 = 2, and since 24 < 30 it becomes 3.
            pageCount = (lineBoundCount / 2) / 12;
            if (pageCount * 12 < lineBoundCount / 2) {
                pageCount++;
            }
            // The line offset 12 * choiceIndex makes choiceIndex the page number while this menu
            // is open.
            drawLineRange(g, text, 85, 31, 17, 0, 0, 160, 12 * choiceIndex, 12);

            if (pageCount > 1) {
                drawString(g, (choiceIndex + 1) + " / " + pageCount, 88, 188, 17, 1, 0);
            }

            if (lineBoundCount > 24) {
                sprites[24].drawModule(g, 88, 0, 68, 193, 0, 0, 0);
                sprites[24].drawModule(g, 89, 0, 108, 193, 0, 0, 0);
            }

            drawButton(g, 2, backButtonFrame);
        }

        // Paging is allowed only with more than one page. This also keeps the modulo below from
        // dividing by zero when the text is empty.
        if (isKeyPressed(0x1010) && pageCount > 1) {
            playSound(17);
            redrawNeeded = true;
            choiceIndex = (choiceIndex - 1 + pageCount) % pageCount;
        } else if (isKeyPressed(0x2040) && pageCount > 1) {
            playSound(17);
            redrawNeeded = true;
            choiceIndex = (choiceIndex + 1) % pageCount;
        } else if (isKeyPressed(0x8000)) {
            resetKeys();
            // Back returns to the info menu only when this screen was opened from it, in state 34.
            if (gameState == 34) {
                gameState = 23;
                fullRedrawNeeded = true;
                redrawNeeded = true;
            }
            playSound(16);
        }
    }

    private static void drawInfoMenu(Graphics g) {
        // This centres the label rows, spaced 22 px apart, on the 220 px screen. With 5 labels it
        // is (220 - 88) / 2 = 66.
        int startY = (220 - (menuLabels.length - 1) * 22) / 2;

        if (redrawNeeded && fullRedrawNeeded) {
            fullRedrawNeeded = false;
            g.setColor(0x000000);
            g.setClip(0, 0, 176, 220);
            g.fillRect(0, 0, 176, 220);
            drawString(g, getString(0x40e), 88, 2, 17, 1, 0);
        }

        for (int i = 0; i < menuLabels.length; i++) {
            // Clearing the redraw flag inside the loop means the labels are drawn every frame, but
            // the background only when a key sets it again.
            redrawNeeded = false;
            int frame;
            int offset;

            // The highlighted row uses a different frame and shifts its text by 4 px.
            if (menuCursor == i) {
                frame = sprites[24].getModuleFrame(70, 0);
                offset = 4;
            } else {
                frame = sprites[24].getModuleFrame(55, 0);
                offset = 0;
            }

            sprites[24].drawFrame(g, frame, 88, startY + i * 22, 3);
            drawString(g, getString(menuLabels[i]), 88, startY + i * 22 - 6, 3, 0, offset);
        }

        sprites[24].drawModule(g, 0x56, 0, 88, 43, 0, 0, 0);
        sprites[24].drawModule(g, 0x57, 0, 88, 175, 0, 0, 0);

        drawButton(g, 0, okButtonFrame);
        drawButton(g, 2, backButtonFrame);

        // The cursor wraps at both ends of menuLabels.
        if (isKeyPressed(0x404)) {
            redrawNeeded = true;
            menuCursor--;
            if (menuCursor < 0) {
                menuCursor = menuLabels.length - 1;
            }
            playSound(17);
        } else if (isKeyPressed(0x900)) {
            redrawNeeded = true;
            menuCursor++;
            if (menuCursor > menuLabels.length - 1) {
                menuCursor = 0;
            }
            playSound(17);
        } else if (isKeyPressed(0x8000)) {
            // Back returns to the title only when the info menu (state 23) was opened from the
            // title (infoMenuFromTitle). Otherwise it goes to state 3.
            if (gameState == 23 && infoMenuFromTitle) {
                gameState = 0;
                redrawNeeded = true;
                choiceIndex = 0;
                menuCursor = 0;
                playSound(16);
            } else {
                gameState = 3;
                fullRedrawNeeded = true;
                redrawNeeded = true;
                pauseLayout = 0;
                menuCursor = 0;
                playSound(16);
            }
            resetKeys();
        } else if (isKeyPressed(0x4020) || isKeyPressed(0x10000)) {
            choiceIndex = 0;
            // the topic's text draws only while redrawNeeded is set
            redrawNeeded = true;
            gameState = 34;
            resetKeys();
            playSound(18);
        }
    }

	/**
	 * Each screen is a static method that repaints while redrawNeeded is set, then reads keys and requests
	 * a switch through gameState. Key mask 1028 steps a selection back, 2304 steps it forward, 81952
	 * confirms and 32768 goes back. The layout assumes 176 x 220 pixels.
	 */

    private static void drawOptionsList(Graphics g) {
        int x = 88, y;
        if (redrawNeeded) {
            redrawNeeded = false;
            if (hasSaveData()) optionEntries = optionsWithSave;
            else optionEntries = optionsNoSave;
            // Rows are 22 px apart and centred in the 220 px height. With 5 entries, y = (220 -
            // 4*22)/2 = 66.
            y = (220 - (optionEntries.length - 1) * 22) / 2;
            if (fullRedrawNeeded) {
                fullRedrawNeeded = false;
                splashSprite.currentPalette = 1;
                splashSprite.drawModule(g, 0, 0, 0, 0, 0, 0, 0);
                drawString(g, getString(1146), 88, 2, 17, 1, 0);
                sprites[24].drawModule(g, 86, 0, 88, y - 15, 0, 0, 0);
                sprites[24].drawModule(g, 87, 0, 88, 220 - y + 15, 0, 0, 0);
                drawButton(g, 0, okButtonFrame);
                drawButton(g, 2, backButtonFrame);
            }
            for (int i = 0; i < optionEntries.length; i++) {
                int frame;
                int style;
                if (optionIndex != i) {
                    frame = sprites[24].getModuleFrame(55, 0);
                    style = 0;
                } else {
                    frame = sprites[24].getModuleFrame(70, 0);
                    style = 4;
                }
                sprites[24].drawFrame(g, frame, x, y + i * 22, 3);

                String label = getString(optionEntries[i]);
                // music and sound entries show their on/off state
                switch (optionEntries[i]) {
                    case 1007:
                        if ((soundOptions & musicOnBit) != 0) {
                            label += ": " + getString(1010);
                        } else {
                            label += ": " + getString(1009);
                        }
                        break;
                    case 1008:
                        if ((soundOptions & soundOnBit) != 0) {
                            label += ": " + getString(1010);
                        } else {
                            label += ": " + getString(1009);
                        }
                        break;
                }

                // Text sits 5 px above the frame centre of its row.
                drawString(g, label, x, y + i * 22 - 6 + 1, 3, 0, style);
            }
        }

        // Movement wraps at both ends. Setting only redrawNeeded repaints the list without its
        // background.
        if (isKeyPressed(1028)) {
            optionIndex--;
            if (optionIndex < 0) {
                optionIndex = optionEntries.length - 1;
            }
            redrawNeeded = true;
            playSound(17);
            return;
        }
        if (isKeyPressed(2304)) {
            optionIndex++;
            if (optionIndex > optionEntries.length - 1) {
                optionIndex = 0;
            }
            redrawNeeded = true;
            playSound(17);
            return;
        }
        if (isKeyPressed(81952)) {
            if (optionEntries[optionIndex] == 1007) {
                // The bit soundOptions & musicOnBit holds the on state of entry 1007, and soundOptions & soundOnBit
                // holds that of 1008. Labels 1010 and 1009 follow these bits.
                if ((soundOptions & musicOnBit) != 0) {
                    soundOptions &= ~musicOnBit;
                    stopSound();
                } else {
                    // The track is loaded before the sound thread is started.
                    soundOptions |= musicOnBit;
                    loadThemeSound();
                    playSoundAsync(22, 1);
                }
            } else if (optionEntries[optionIndex] == 1008) {
                if ((soundOptions & soundOnBit) != 0) {
                    soundOptions &= ~soundOnBit;
                } else {
                    // The current sound is stopped, and a 200 ms pause comes before sound 18. An
                    // interrupted sleep is ignored.
                    stopSound();
                    soundOptions |= soundOnBit;
                    try {
                        Thread.sleep(200L);
                    } catch (Exception e) {
                    }
                    playSound(18);
                }
            } else if (optionEntries[optionIndex] == 1147) {
                playSound(18);
                gameState = 39;
                choiceIndex = 1;
                optionIndex = 0;
            } else if (optionEntries[optionIndex] == 1030) {
                // The sound thread restarts only when the 1007 bit is set.
                if ((soundOptions & musicOnBit) != 0) {
                    playSoundAsync(22, 1);
                } else {
                    stopSound();
                    playSound(18);
                }
                gameState = 22;
                textScrollY = scrollViewBottom * 1000;
            }
            markDirty();
            return;
        }
        if (isKeyPressed(32768)) {
            gameState = 0;
            choiceIndex = 0;
            markDirty();
            playSound(16);
        }
    }

    private static void drawResetSavesDialog(Graphics g) {
        if (redrawNeeded) {
            redrawNeeded = false;
            if (fullRedrawNeeded) {
                fullRedrawNeeded = false;
                splashSprite.currentPalette = 1;
                splashSprite.drawModule(g, 0, 0, 0, 0, 0, 0, 0);
                drawButton(g, 0, okButtonFrame);
            }
            setOpValue(53, 1, 1, 1218);
            setOpValue(53, 8, 5, getOpValue(53, 6 + choiceIndex, 5));
            drawLayout(g, identity(53));
        }
        if (isKeyPressed(3332)) {
            playSound(17);
            // choiceIndex toggles between 0 and 1. Choice 0 calls resetAllSaves on confirm, and
            // both choices go on to state 35.
            choiceIndex = ++choiceIndex % 2;
            redrawNeeded = true;
            return;
        }
        if (isKeyPressed(81952)) {
            playSound(18);
            if (choiceIndex == 0) {
                resetAllSaves();
            }
            gameState = 35;
            markDirty();
        }
    }

    private static void drawGameEnd(Graphics g) {
        if (redrawNeeded) {
            redrawNeeded = false;
            g.setColor(-16777216);
            g.fillRect(0, 0, 176, 220);
            if (!secondEndTextShown) {
                drawLineRange(g, getString(1286), 88, 20, 17, 0, 8, 136, 0, 10);
            } else {
                drawLineRange(g, getString(1270), 88, 94, 17, 1, 1, 136, 0, 10);
            }
            drawButton(g, 2, skipButtonFrame);
        }
        // Back acts in two steps. The first press switches to the second text. The second press
        // drops the cached screen image and its Graphics, resets the menu selection and enters
        // state 22.
        if (isKeyPressed(32768)) {
            if (secondEndTextShown) {
                clearLevel();
                images[0] = null;
                graphicsBuffers[0] = null;
                // the in-game menu's scrolling name and rows back to their start
                resetTextScroll();
                resetListIndex();
                loadThemeSound();
                initBuffers(false);
                playSoundAsync(22, 1);
                gameState = 22;
                textScrollY = scrollViewBottom * 1000;
                titleMenuIndex = 0;
                pauseLayout = 0;
            } else {
                secondEndTextShown = true;
            }
            markDirty();
        }
    }

    // The in-game menu (paintMenu) back on its first page, out of browsing, with the rows of its
    // pages at the top. Unlike resetSelection it plays no sound.
    private static void resetListIndex() {
        browsing = false;
        currentPage = 0;
        selectedStatRow = 0;
        categoryIndex = 0;
        listIndex = 0;
    }

    private static void drawMainMenu(Graphics g) {
        if (redrawNeeded) {
            int startY = 0, count = 0;
            if (fullRedrawNeeded) {
                fullRedrawNeeded = false;
                if (hasSaveData() == false) {
                    titleMenuItems = titleMenuNoSave;
                } else {
                    titleMenuItems = titleMenuWithSave;
                }
                count = Math.min(10, titleMenuItems.length);
                // Entries are 20 px apart and centred in the 220 px height. With the 7 entries of
                // either menu, startY = (220 - 6*20)/2 = 50.
                startY = (220 - (count - 1) * 20) / 2 + 0;
                // The full menu is drawn into images[0] only when fullRedrawNeeded is set. Later
                // frames blit that image and redraw just the highlighted entry.
                drawSplash(graphicsBuffers[0]);
                sprites[24].drawModule(graphicsBuffers[0], 86, 0, 88, startY - 10, 0, 0, 0);
                sprites[24].drawModule(graphicsBuffers[0], 87, 0, 88, 220 - startY + 18, 0, 0, 0);
                switch (pauseLayout) {
                    case 0:
                        // titleMenuTop is the first visible entry. When the selection lies past the
                        // first count rows, the list scrolls so the selection sits on the last
                        // visible row. For example, titleMenuIndex 11 with count 10 gives titleMenuTop
                        // 2.
                        if (titleMenuIndex < count) {
                            titleMenuTop = 0;
                        } else {
                            titleMenuTop = titleMenuIndex - count + 1;
                        }
                        for (int i = 0; i < count; i++) {
                            int style = 0;
                            if (titleMenuItems[titleMenuTop + i] == 1028) {
                                style = 3;
                                // markerX and markerY hold the position of the 1028 row,
                                // where the blinking marker is drawn.
                                markerX = 98;
                                markerY = startY + 0 + i * 20 + 0;
                            }
                            sprites[24].drawModule(graphicsBuffers[0], 55, 0, 87, startY + 5 + i * 20, 3, 0, 0);
                            drawString(graphicsBuffers[0], getString(titleMenuItems[titleMenuTop + i]), 87, startY + 0 + i * 20, 3, 0, style);
                        }
                        break;
                    default:
                        break;
                }
            }
            g.setClip(0, 0, 176, 220);
            g.drawImage(images[0], 0, 0, 0);
            // count and startY are locals that stay 0 when the menu was not redrawn this frame, so
            // they are recomputed here. The formula never gives 0 for count up to 10.
            if (count == 0) {
                count = Math.min(10, titleMenuItems.length);
            }
            if (startY == 0) {
                startY = (220 - (count - 1) * 20) / 2 + 0;
            }
            // highlight the selected entry over the cached menu image
            int frame = sprites[24].getModuleFrame(70, 0);
            int style = 4;
            if (menuMarkerEnabled) {
                if (titleMenuItems[titleMenuIndex] == 1028) {
                    style = 3;
                    markerX = 98;
                    markerY = startY + 0 + titleMenuIndex * 20 + 0;
                } else if (titleMenuItems[titleMenuIndex] == 1278) {
                    style = 3;
                }
            }
            sprites[24].drawFrame(g, frame, 87, startY + 5 + (titleMenuIndex - titleMenuTop) * 20, 3);
            drawString(g, getString(titleMenuItems[titleMenuIndex]), 87, startY + 0 + (titleMenuIndex - titleMenuTop) * 20, 3, 0, style);
        }

        // blinking marker next to the marked entry
        if (menuMarkerEnabled && recordBuffer[0] == 0) {
            // The marker shows while animationTimer % 10 is 6 to 9 and is drawn once per phase.
            // markerVisible tracks whether it is on screen.
            if (++animationTimer % 10 > 5) {
                if (!markerVisible) {
                    sprites[24].drawModule(g, 68, ++animationTimer % sprites[24].getSequenceLength(68), markerX, markerY, 0, 0, 0);
                    markerVisible = true;
                }
            } else if (markerVisible) {
                markerVisible = false;
                // A frame that already blitted the whole cached image has erased the marker, so
                // the clipped restore is needed only otherwise.
                if (!redrawNeeded) {
                    g.setClip(153, markerY, 23, 11);
                    if (splashSprite != null) {
                        g.drawImage(images[0], 0, 0, 0);
                    }
                    g.setClip(0, 0, 176, 220);
                }
            }
        }

        // redrawNeeded is cleared here, so the cached menu is not blitted again until a key sets it.
        redrawNeeded = false;
        drawButton(g, 0, okButtonFrame);
        if (isKeyPressed(1028)) {
            titleMenuIndex--;
            if (titleMenuIndex < 0) {
                titleMenuIndex = titleMenuItems.length - 1;
            }
            if (titleMenuIndex < 0) {
                titleMenuIndex = titleMenuItems.length - 1;
            }
            playSound(17);
            redrawNeeded = true;
            return;
        }
        if (isKeyPressed(2304)) {
            // Forward movement wraps to the first entry through the modulo; backward movement
            // wraps to the last.
            titleMenuIndex = ++titleMenuIndex % titleMenuItems.length;
            playSound(17);
            redrawNeeded = true;
            return;
        }
        if (isKeyPressed(81952)) {
            markDirty();
            if (titleMenuItems[titleMenuIndex] == 1219) {
                // "XXX" marks an empty save slot name.
                if (fileNames[0].equals("XXX")) {
                    skipNextConversation = true;
                } else {
                    skipNextConversation = false;
                }
                startGame();
            } else if (titleMenuItems[titleMenuIndex] != 1027 && titleMenuItems[titleMenuIndex] != 1026) {
                if (titleMenuItems[titleMenuIndex] == 1002) {
                    gameState = 25;
                    choiceIndex = 1;
                } else if (titleMenuItems[titleMenuIndex] == 1146) {
                    gameState = 35;
                    optionIndex = 0;
                } else if (titleMenuItems[titleMenuIndex] == 1278) {
                    stopSound();
                } else if (titleMenuItems[titleMenuIndex] == 1028) {
                    stopSound();
                    gameState = 998;
                } else if (titleMenuItems[titleMenuIndex] == 1030) {
                    if ((soundOptions & musicOnBit) != 0) {
                        playSoundAsync(22, 1);
                    } else {
                        playSound(18);
                    }
                    gameState = 22;
                    // textScrollY is the text's y times 1000; scrollViewBottom 185 becomes 185000.
                    textScrollY = scrollViewBottom * 1000;
                } else if (titleMenuItems[titleMenuIndex] == 1038) {
                    gameState = 23;
                    choiceIndex = 0;
                    infoMenuFromTitle = true;
                }
            } else {
                if (titleMenuItems[titleMenuIndex] == 1026) {
                    gameState = 28;
                    conversationSkipBlocked = false;
                    choiceIndex = 0;
                    slotCursor = 0;
                    // count the used save slots
                    usedSlotCount = 0;
                    for (int i = 0; i < fileNames.length; i++) {
                        if (!fileNames[i].equals("XXX")) {
                            usedSlotCount++;
                        }
                    }
                    // move to the first used slot
                    do {
                        // choiceIndex and slotCursor always move together so that choiceIndex
                        // equals 4 - slotCursor, with slotCursor in 0..3. Starting from
                        // 0 and 0, the first pass lands on 4 and 0, so slot 0 is checked first.
                        // The loop ends only at a slot whose name is not "XXX", so this path needs
                        // at least one used slot.
                        choiceIndex--;
                        slotCursor++;
                        if (choiceIndex <= 0) {
                            choiceIndex = 4;
                            slotCursor = 0;
                        }
                    } while (fileNames[slotCursor].equals("XXX"));
                } else {
                    gameState = 28;
                    choiceIndex = 4;
                    slotCursor = 0;
                }
                skipNextConversation = false;
                loadProgress = 0;
            }
            playSound(18);
        }
    }

    /**
     * redrawNeeded makes the current screen repaint its changing parts on the next frame, and
     * fullRedrawNeeded also repaints its background. The draw method that uses each flag clears it.
     */
    public static void markDirty() {
        redrawNeeded = true;
        fullRedrawNeeded = true;
    }

    private static void drawSlotSelect(Graphics g) {
        if (redrawNeeded) {
            redrawNeeded = false;
            if (fullRedrawNeeded) {
                fullRedrawNeeded = false;
                splashSprite.currentPalette = 1;
                splashSprite.drawModule(g, 0, 0, 0, 0, 0, 0, 0);
                sprites[24].drawModule(g, 81, 0, 88, 94, 0, 0, 0);
                // The scroll arrows are hidden only when the screen was entered through 1026 and
                // at most one slot is used.
                if (titleMenuItems[titleMenuIndex] != 1026 || titleMenuItems[titleMenuIndex] == 1026 && usedSlotCount > 1) {
                    sprites[24].drawModule(g, 86, 0, 88, 60, 0, 0, 0);
                    sprites[24].drawModule(g, 87, 0, 88, 165, 0, 0, 0);
                }
                drawButton(g, 2, backButtonFrame);
                drawButton(g, 0, okButtonFrame);
            }
            // 4 - choiceIndex equals slotCursor, so choiceIndex 4 selects row 0.
            setOpValue(71, 4, 5, getOpValue(71, 4 - choiceIndex, 5));
            if (titleMenuItems[titleMenuIndex] == 1026) {
                setOpValue(71, 5, 1, 1026);
            } else {
                setOpValue(71, 5, 1, 1027);
            }
            drawLayoutAt(g, identity(71), 0, 0);
            for (int i = 0; i < fileNames.length; i++) {
                if (!fileNames[i].equals("XXX")) {
                    drawString(g, fileNames[i].toUpperCase(), 88, 72 + i * 25, 17, 0, 0);
                } else {
                    if (titleMenuItems[titleMenuIndex] == 1026) {
                        drawString(g, (getString(1277) + " " + Integer.toString(i + 1)).toUpperCase(), 88, 72 + i * 25, 17, 0, 1);
                    } else {
                        drawString(g, (getString(1277) + " " + Integer.toString(i + 1)).toUpperCase(), 88, 72 + i * 25, 17, 0, 0);
                    }
                }
            }
        }
        if (isKeyPressed(81952)) {
            if (titleMenuItems[titleMenuIndex] == 1026) {
                gameState = 1;
                loadingTipId = randomBetween(1046, 1052);
            } else {
                // An occupied slot leads to state 31, and an empty one leads to state 29.
                if (!fileNames[slotCursor].equals("XXX")) {
                    gameState = 31;
                    choiceIndex = 1;
                } else {
                    gameState = 29;
                }
                heroClassCursor = 0;
            }
            playSound(18);
            // currentSlot records the chosen slot on both paths.
            currentSlot = slotCursor;
            markDirty();
        }
        if (isKeyPressed(32768)) {
            gameState = 0;
            choiceIndex = 0;
            markDirty();
            playSound(16);
        }
        if (isKeyPressed(2304)) {
            playSound(17);
            if (titleMenuItems[titleMenuIndex] == 1026) {
                // skip empty slots
                do {
                    choiceIndex--;
                    slotCursor++;
                    if (choiceIndex <= 0) {
                        choiceIndex = 4;
                        slotCursor = 0;
                    }
                } while (fileNames[slotCursor].equals("XXX"));
            } else {
                // Forward movement wraps from slot 3 to slot 0, with choiceIndex going from 1 back
                // to 4.
                choiceIndex--;
                slotCursor++;
                if (choiceIndex <= 0) {
                    choiceIndex = 4;
                    slotCursor = 0;
                }
            }
            redrawNeeded = true;
            return;
        }
        if (isKeyPressed(1028)) {
            playSound(17);
            if (titleMenuItems[titleMenuIndex] == 1026) {
                // skip empty slots
                do {
                    choiceIndex++;
                    slotCursor--;
                    if (choiceIndex >= 5) {
                        choiceIndex = 1;
                        slotCursor = 3;
                    }
                } while (fileNames[slotCursor].equals("XXX"));
            } else {
                // Backward movement wraps from slot 0 to slot 3. The bound is checked before
                // fileNames is indexed, so index -1 is never read.
                choiceIndex++;
                slotCursor--;
                if (choiceIndex >= 5) {
                    choiceIndex = 1;
                    slotCursor = 3;
                }
            }
            redrawNeeded = true;
        }
    }

    private static void drawHeroClassChoice(Graphics g) {
        if (redrawNeeded) {
            redrawNeeded = false;
            if (fullRedrawNeeded) {
                fullRedrawNeeded = false;
                splashSprite.currentPalette = 1;
                splashSprite.drawModule(g, 0, 0, 0, 0, 0, 0, 0);
                sprites[24].drawModule(g, 81, 0, 88, 94, 0, 0, 0);
                drawString(g, getString(1027), 88, 15, 17, 1, 0);
                drawLineRange(g, getString(1033), 88, 80, 3, 1, 2, 166, 0, 255);

                sprites[24].drawModule(g, 86, 0, 88, 98, 0, 0, 0);
                sprites[24].drawModule(g, 87, 0, 88, 167, 0, 0, 0);

                drawButton(g, 2, backButtonFrame);
                drawButton(g, 0, okButtonFrame);
            }

            // There are three choices, strings 1186 to 1188. heroClassCursor marks the highlighted
            // one and wraps within 0..2.
            for (int i = 0; i <= 2; i++) {
                if (i == heroClassCursor) {
                    sprites[24].drawModule(g, 70, 0, 88, 115 + i * 20, 3, 0, 0);
                    drawString(g, getString(1186 + i), 88, 110 + i * 20, 3, 1, 1);
                } else {
                    sprites[24].drawModule(g, 55, 0, 88, 115 + i * 20, 3, 0, 0);
                    drawString(g, getString(1186 + i), 88, 110 + i * 20, 3, 1, 2);
                }
            }
        }

        if (isKeyPressed(81952)) {
            // Confirming clears the slot name to "" and keeps the choice in chosenHeroClass before
            // switching to state 30.
            fileNames[slotCursor] = "";
            chosenHeroClass = heroClassCursor;
            gameState = 30;
            markDirty();
            playSound(18);
            return;
        }
        if (isKeyPressed(32768)) {
            // Back returns to the slot list at slot 0.
            gameState = 28;
            choiceIndex = 4;
            slotCursor = 0;
            markDirty();
            playSound(16);
            return;
        }
        if (isKeyPressed(1028)) {
            playSound(17);
            heroClassCursor--;
            if (heroClassCursor < 0) {
                heroClassCursor = 2;
            }
            redrawNeeded = true;
            return;
        }
        if (isKeyPressed(2304)) {
            playSound(17);
            heroClassCursor++;
            if (heroClassCursor > 2) {
                heroClassCursor = 0;
            }
            redrawNeeded = true;
        }
    }

    /**
     * Returns true when another slot holds the same name, ignoring case; the slot itself is
     * skipped. Names are shown upper-cased, so names that differ only in case would look
     * identical.
     */
    private static boolean isDuplicateName(int itemIndex) {
        for (int i = 0; i < fileNames.length; i++) {
            if (fileNames[i].toUpperCase().equals(fileNames[itemIndex].toUpperCase()) && i != itemIndex) {
                return true;
            }
        }
        return false;
    }

    private static void drawNameEntry(Graphics g) {
        int index = -1;
        // While confirmingName is set, only the message box is redrawn.
        if (confirmingName && redrawNeeded) {
            showPendingMessage(g, false);
            redrawNeeded = false;
        }
        if (redrawNeeded) {
            redrawNeeded = false;
            if (fullRedrawNeeded) {
                // The backdrop is drawn into images[0], so later frames blit it and draw only the
                // name.
                graphicsBuffers[0].setColor(0);
                graphicsBuffers[0].fillRect(0, 0, 176, 220);
                splashSprite.currentPalette = 1;
                splashSprite.drawModule(graphicsBuffers[0], 0, 0, 0, 0, 0, 0, 0);
                sprites[24].drawModule(graphicsBuffers[0], 81, 0, 88, 94, 0, 0, 0);
                drawString(graphicsBuffers[0], getString(1027), 88, 15, 17, 1, 0);
                drawLineRange(graphicsBuffers[0], getString(1034), 88, 80, 3, 0, 8, 120, 0, 255);
                fullRedrawNeeded = false;
            }
            g.drawImage(images[0], 0, 0, 0);
            // The confirm button appears once the committed name plus a pending character reaches
            // four characters.
            if (fileNames[slotCursor].length() + ((pendingChar != '_') ? 1 : 0) >= 4) {
                drawButton(g, 0, okButtonFrame);
            }
            drawButton(g, 2, backButtonFrame);
            // At eight characters the name is full, and a space replaces the cursor.
            if (fileNames[slotCursor].length() >= 8) {
                pendingChar = ' ';
            }
            drawString(g, (fileNames[slotCursor] + pendingChar).toUpperCase(), 88, 120, 3, 0, 0);
        }
        // map the number keys to rows of the character table
        if (isKeyPressed(2)) {
            index = 0;
        } else if (isKeyPressed(4)) {
            index = 1;
        } else if (isKeyPressed(8)) {
            index = 2;
        } else if (isKeyPressed(16)) {
            index = 3;
        } else if (isKeyPressed(32)) {
            index = 4;
        } else if (isKeyPressed(64)) {
            index = 5;
        } else if (isKeyPressed(128)) {
            index = 6;
        } else if (isKeyPressed(256)) {
            index = 7;
        } else if (isKeyPressed(512)) {
            index = 8;
        } else if (isKeyPressed(1)) {
            index = 9;
        }

        if (!confirmingName) {
            if (index != -1) {
                redrawNeeded = true;
                lastLetterPressTime = System.currentTimeMillis();
                if (letterGroup != index) {
                    if (letterGroup > -1 && fileNames[slotCursor].length() < 8) {
                        StringBuffer buf = new StringBuffer();
                        // A different key first commits the pending character of the previous row,
                        // then starts a new one. letterGroup -1 means nothing is pending, so the
                        // first key press only starts a character.
                        fileNames[slotCursor] = buf.append(fileNames[slotCursor]).append(charTable[letterGroup][letterIndex]).toString();
                        letterGroup = index;
                        letterIndex = 0;
                        pendingChar = charTable[letterGroup][letterIndex];
                    } else {
                        if (fileNames[slotCursor].length() >= 8) {
                            letterGroup = -1;
                            lastLetterPressTime = 0;
                        } else {
                            letterGroup = index;
                            letterIndex = 0;
                            pendingChar = charTable[letterGroup][letterIndex];
                        }
                    }
                } else if (fileNames[slotCursor].length() < 8) {
                    // Pressing the same key again cycles through that row of charTable and wraps
                    // to its first character.
                    letterIndex++;
                    if (letterIndex > charTable[letterGroup].length - 1) {
                        letterIndex = 0;
                    }
                    pendingChar = charTable[letterGroup][letterIndex];
                }
            }
            // commit the pending character after the key timeout
            if (lastLetterPressTime > 0 && lastLetterPressTime + letterCommitDelay < System.currentTimeMillis() && fileNames[slotCursor].length() < 8) {
                // After letterCommitDelay ms without a press, the pending character is appended.
                // pendingChar returns to '_', which marks that nothing is pending.
                StringBuffer buf = new StringBuffer();
                fileNames[slotCursor] = buf.append(fileNames[slotCursor]).append(charTable[letterGroup][letterIndex]).toString();
                letterGroup = -1;
                lastLetterPressTime = 0;
                pendingChar = '_';
                redrawNeeded = true;
            }
        }
        // Confirm needs at least four characters, a pending one included, as the button shows. A
        // pending character of a name not yet full is appended first, so the duplicate check sees
        // the whole name.
        if (isKeyPressed(65536) && fileNames[slotCursor].length() + ((pendingChar != '_') ? 1 : 0) >= 4) {
            if (pendingChar != '_' && fileNames[slotCursor].length() < 8) {
                StringBuffer buf = new StringBuffer();
                fileNames[slotCursor] = buf.append(fileNames[slotCursor]).append(pendingChar).toString();
            }
            playSound(18);
            // A duplicate raises message 1035. confirmingName then blocks typing, and the next back
            // press only dismisses the message.
            if (isDuplicateName(slotCursor)) {
                pendingMessageId = 1035;
                confirmingName = true;
                redrawNeeded = true;
                pendingChar = '_';
                resetKeys();
                letterGroup = -1;
                lastLetterPressTime = 0;
            } else {
                lastLetterPressTime = 0;
                letterGroup = -1;
                pendingChar = '_';
                // The game is started before saveRecords(1) writes the slot.
                beginNewGame();
                saveRecords(1);
            }
        }

        if (isKeyPressed(32768)) {
            if (confirmingName) {
                confirmingName = false;
                redrawNeeded = true;
            } else {
                resetKeys();
                letterGroup = -1;
                lastLetterPressTime = 0;
                // Back first discards a pending character, then deletes committed characters one
                // at a time. When the name is empty and nothing is pending, the slot is reset to
                // "XXX" and state 29 is shown again.
                if (fileNames[slotCursor].length() >= 1) {
                    // ' ' counts as nothing pending here, since it only fills the cursor position
                    // of a full eight-character name.
                    if (pendingChar != '_' && pendingChar != ' ') {
                        pendingChar = '_';
                        redrawNeeded = true;
                    } else {
                        fileNames[slotCursor] = fileNames[slotCursor].substring(0, fileNames[slotCursor].length() - 1);
                        letterGroup = -1;
                        lastLetterPressTime = 0;
                        pendingChar = '_';
                        redrawNeeded = true;
                    }
                } else {
                    if (pendingChar != '_') {
                        pendingChar = '_';
                        redrawNeeded = true;
                    } else {
                        fileNames[slotCursor] = "XXX";
                        gameState = 29;
                        choiceIndex = 4;
                        markDirty();
                    }
                }
            }
            playSound(16);
        }
    }

	/**
	 * Keeps all screen state in static fields. Events are drawn from a fixed table of at most 20 rows,
	 * fed directly by addEvent or at most one every 500 ms from eventList.
	 */

    private static void updateConfirmDialog(Graphics gfx) {
        if (redrawNeeded) {
            redrawNeeded = false;
            if (fullRedrawNeeded) {
                fullRedrawNeeded = false;
                splashSprite.currentPalette = 1;
                splashSprite.drawModule(gfx, 0, 0, 0, 0, 0, 0, 0);
                drawButton(gfx, 0, okButtonFrame);
            }
            setOpValue(53, 1, 1, 1059);
            setOpValue(53, 8, 5, getOpValue(53, 6 + choiceIndex, 5));
            drawLayout(gfx, identity(53));
        }
        if (isKeyPressed(3332)) {
            playSound(17);
            // choiceIndex alternates between 0 and 1. Here 0 selects the first choice.
            choiceIndex = ++choiceIndex % 2;
            redrawNeeded = true;
            return;
        }
        if (isKeyPressed(81952)) {
            playSound(18);
            if (choiceIndex == 0) {
                resetSaveSlot();
                gameState = 29;
            } else {
                gameState = 28;
                choiceIndex = 4;
                slotCursor = 0;
            }
            markDirty();
        }
    }

    private static void openPauseMenu(int layout) {
        // Only a return to the main pause list, layout 0, stops the sound.
        if (layout == 0) {
            stopSound();
        }
        titleMenuIndex = 0;
        gameState = 3;
        pauseLayout = layout;
        // After a new game, the menu selection and its four-row window go back to the top.
        if (pauseMenuNeedsReset) {
            pauseMenuRow = 0;
            pauseMenuTop = 0;
            pauseMenuBottom = 3;
        }
        pauseMenuNeedsReset = false;
        pauseMenuFrames = 0L;
        markDirty();
    }

    public static void setMessage(int messageId, String text) {
        messageBoxTitleId = messageId;
        messageBoxText = text;
    }

    private static void clearMessage() {
        // messageBoxTitleId -1 with an empty messageBoxText means no message is pending. Layout 33
        // shows the pending message and clears it on confirm.
        messageBoxTitleId = -1;
        messageBoxText = "";
    }

    private static void drawPauseMenu(Graphics gfx) {
        // Layouts 29 to 33 keep the top 32 rows and clear only the 188 rows below them. All other
        // layouts clear the full 176x220 screen.
        if (fullRedrawNeeded) {
            gfx.setColor(0);
            if (pauseLayout != 30 && pauseLayout != 29 && pauseLayout != 33
                    && pauseLayout != 31 && pauseLayout != 32) {
                gfx.fillRect(0, 0, 176, 220);
            } else {
                gfx.fillRect(0, 32, 176, 188);
            }
        }
        // This counts every call, even for layout 8, which draws nothing. openPauseMenu resets it
        // to 0.
        pauseMenuFrames += 1L;

        switch (pauseLayout) {
            case 8:
                return;

            case 23:
                if (redrawNeeded) {
                    redrawNeeded = false;
                    fullRedrawNeeded = false;
                    setOpValue(53, 1, 1, 1063);
                    setOpValue(53, 8, 5, getOpValue(53, 6 + choiceIndex, 5));
                    drawLayout(gfx, identity(53));
                    drawButton(gfx, 0, okButtonFrame);
                }
                if (isKeyPressed(3332)) {
                    redrawNeeded = true;
                    choiceIndex = ++choiceIndex % 2;
                    playSound(17);
                    return;
                }
                if (isKeyPressed(81952)) {
                    if (choiceIndex == 0) {
                        // Unload first, then drop the arrays, because the unload calls may still
                        // use them.
                        clearLevel();
                        unloadSprites();
                        releaseMainSounds();
                        images = null;
                        sprites = null;
                        fonts = null;
                        levelTilesets = null;
                        gameState = 998;
                    } else {
                        openPauseMenu(0);
                    }
                    markDirty();
                    playSound(18);
                    return;
                }
                break;

            case 24:
                if (redrawNeeded) {
                    redrawNeeded = false;
                    fullRedrawNeeded = false;
                    setOpValue(53, 1, 1, 1060);
                    setOpValue(53, 8, 5, getOpValue(53, 6 + choiceIndex, 5));
                    drawLayout(gfx, identity(53));
                    drawButton(gfx, 0, okButtonFrame);
                }
                if (isKeyPressed(3332)) {
                    redrawNeeded = true;
                    choiceIndex = ++choiceIndex % 2;
                    playSound(17);
                    return;
                }
                if (isKeyPressed(81952)) {
                    if (choiceIndex == 0) {
                        // Saves, reloads the level from scratch and starts a new game with state
                        // and layout both 0.
                        saveRecords(3);
                        clearLevel();
                        unloadSprites();
                        releaseMainSounds();
                        resetSession();
                        loadThemeSound();
                        if ((soundOptions & musicOnBit) != 0) {
                            playSoundAsync(22, 1);
                        }
                        initBuffers(false);
                        gameState = 0;
                        pauseLayout = 0;
                        titleMenuIndex = 0;
                        pauseMenuNeedsReset = true;
                    } else {
                        openPauseMenu(0);
                        pauseMenuNeedsReset = false;
                        playSound(18);
                    }
                    markDirty();
                    return;
                }
                break;

            case 28:
                fullRedrawNeeded = true;
                redrawNeeded = true;
                infoMenuFromTitle = false;
                drawInfoMenu(screenGraphics);
                return;

            case 29:
                cinematicSkippable = false;
                returnLayout = 29;
                hudDirty = true;
                if (redrawNeeded) {
                    drawWorld();
                    drawTitledBox(gfx, questProgress[announcedQuest] == 0 ? 1220 : 1221, 1068 + announcedQuest);
                    redrawNeeded = false;
                }
                fullRedrawNeeded = false;
                if (isKeyPressed(16416)) {
                    // A finished quest (questProgress -2) routes through the reward box, layout
                    // 32, before play resumes.
                    if (questProgress[announcedQuest] == -2) {
                        pauseLayout = 32;
                    } else {
                        gameState = 2;
                        pauseLayout = 0;
                    }
                    playSound(18);
                    returnLayout = 0;
                    hudDirty = true;
                    fullRedrawNeeded = true;
                    redrawNeeded = true;
                } else if (isKeyPressed(65536)) {
                    fullRedrawNeeded = true;
                    redrawNeeded = true;
                    gameState = 3;
                    pauseLayout = 0;
                }
                drawButton(screenGraphics, 0, menuButtonFrame);
                return;

            case 30:
                returnLayout = 30;
                updateDialog();
                // The transition runs only when an entry is pending, not on every repaint.
                if (redrawNeeded && dialogLayoutId != -1) {
                    redrawNeeded = false;
                    drawWorld();
                }
                fullRedrawNeeded = false;
                if (isKeyPressed(65536)) {
                    markDirty();
                    gameState = 3;
                    pauseLayout = 0;
                }
                drawButton(screenGraphics, 0, menuButtonFrame);
                return;

            case 31:
                {
                    returnLayout = 31;
                    if (fullRedrawNeeded) {
                        fullRedrawNeeded = false;
                        drawWorld();
                        drawTitledBox(gfx, 1222, -1);
                        return;
                    }
                    long saveStartTime = System.currentTimeMillis();
                    saveRecords(3);
                    // keep the saving screen up for at least the minimum time
                    if (System.currentTimeMillis() - saveStartTime < minSaveScreenMillis) {
                        try {
                            // This sleeps for the rest of the minimum time. For example, with
                            // minSaveScreenMillis 1000 and a save taking 300 ms, it sleeps 700 ms.
                            Thread.sleep(minSaveScreenMillis - System.currentTimeMillis() + saveStartTime);
                        } catch (Exception ignored) {}
                    }
                    gameState = 2;
                    pauseLayout = 0;
                    returnLayout = 0;
                    hudDirty = true;
                    markDirty();
                    return;
                }

            case 32:
                returnLayout = 32;
                hudDirty = true;
                drawWorld();
                drawDialogPanel(gfx, 1264,
                        "\n+" + bonusCoins + " " + getString(1143) + "\n"
                                + "+" + bonusPoints + " " + getString(1018), 0);
                if (isKeyPressed(16416)) {
                    gameState = 2;
                    pauseLayout = 0;
                    playSound(18);
                    returnLayout = 0;
                    hudDirty = true;
                    // The rewards are added back and then zeroed, so a second confirm adds
                    // nothing.
                    if (bonusCoins > 0) {
                        slotStats[currentSlot][21] += bonusCoins;
                    }
                    if (bonusPoints > 0) {
                        slotStats[currentSlot][10] += bonusPoints;
                    }
                    player.sendEvent(null, 17, 0, 0, 0);
                    bonusCoins = 0;
                    bonusPoints = 0;
                } else if (isKeyPressed(65536)) {
                    gameState = 3;
                    pauseLayout = 0;
                }
                drawButton(screenGraphics, 0, menuButtonFrame);
                return;

            case 33:
                returnLayout = 33;
                drawWorld();
                drawDialogPanel(gfx, messageBoxTitleId, messageBoxText, 0);
                if (isKeyPressed(16416)) {
                    player.setState(0);
                    gameState = 2;
                    pauseLayout = 0;
                    playSound(18);
                    returnLayout = 0;
                    hudDirty = true;
                    clearMessage();
                } else if (isKeyPressed(65536)) {
                    gameState = 3;
                    pauseLayout = 0;
                }
                drawButton(screenGraphics, 0, menuButtonFrame);
                return;

            default:
                if (redrawNeeded) {
                    redrawNeeded = false;
                    if (fullRedrawNeeded) {
                        fullRedrawNeeded = false;
                        if ((isMusicSound(currentSoundId) || isJingleSound(currentSoundId))
                                && (soundOptions & soundOnBit) != 0 && !menuMusicStarted) {
                            stopSound();
                            menuMusicStarted = false;
                        }
                        drawLayout(gfx, identity(72));
                        drawString(gfx, getString(1005), 88, 50, 3, 1, 0);
                    }
                    // A window of four rows, pauseMenuTop to pauseMenuBottom, is drawn at y = 79, 99,
                    // 119 and 139. The selected row, pauseMenuRow, uses clip 70 and text
                    // colour 4.
                    for (int row = pauseMenuTop; row <= pauseMenuBottom; row++) {
                        int textStyle;
                        int clip;
                        if (row != pauseMenuRow) {
                            textStyle = 0;
                            clip = 55;
                        } else {
                            textStyle = 4;
                            clip = 70;
                        }
                        // The frame is animTick modulo the clip's frame count, so this clip
                        // must have at least one frame.
                        int gfxFrames = sprites[24].getSequenceLength(clip);
                        int y = 79 + (row - pauseMenuTop) * 20;
                        sprites[24].drawModule(gfx, clip, animTick % gfxFrames, 88, y + 6, 3, 0, 0);
                        String s = getString(pauseMenuEntries[row]);
                        if (pauseMenuEntries[row] == 1007) {
                            // The label gets string 1010 while this item's bit is set in
                            // soundOptions, and 1009 otherwise.
                            if ((soundOptions & musicOnBit) != 0) s = s + ": " + getString(1010);
                            else s = s + ": " + getString(1009);
                        } else if (pauseMenuEntries[row] == 1008) {
                            if ((soundOptions & soundOnBit) != 0) s = s + ": " + getString(1010);
                            else s = s + ": " + getString(1009);
                        }
                        drawString(gfx, s, 88, y + 0 + 2, 3, 0, textStyle);
                    }
                }
                if (isKeyPressed(81952)) {
                    switch (pauseMenuEntries[pauseMenuRow]) {
                        case 1000:
                            pauseLayout = 24;
                            choiceIndex = 1;
                            playSound(18);
                            break;

                        case 1002:
                            pauseLayout = 23;
                            choiceIndex = 1;
                            break;

                        case 1006:
                            {
                                hudDirty = true;
                                if (returnLayout == 0) {
                                    gameState = 2;
                                } else {
                                    if (returnLayout == 32 || returnLayout == 29) {
                                        // The stakes are taken out of the slot's stats columns 21
                                        // and 10 and parked in the refund fields. Layout 32 adds
                                        // them back on confirm. Only positive stakes move, and
                                        // both stakes are zeroed so they are never taken twice.
                                        if (pendingCoins > 0) {
                                            bonusCoins = pendingCoins;
                                            slotStats[currentSlot][21] -= pendingCoins;
                                        }
                                        if (pendingPoints > 0) {
                                            bonusPoints = pendingPoints;
                                            slotStats[currentSlot][10] -= pendingPoints;
                                            player.sendEvent(null, 17, 0, 0, 0);
                                        }
                                        pendingCoins = 0;
                                        pendingPoints = 0;
                                    }
                                    // This returns to the dialog layout stored in returnLayout (29,
                                    // 30, 31, 32 or 33) rather than to play.
                                    openPauseMenu(returnLayout);
                                    returnLayout = 0;
                                }
                                stopSound();
                                // With the bit set, the slot's own track is taken from heroStates
                                // column stageColumn. Otherwise only sound 16 plays.
                                if ((soundOptions & musicOnBit) != 0) {
                                    playStageMusic(heroStates[currentSlot][stageColumn]);
                                    break;
                                }
                                playSound(16);
                                break;
                            }

                        case 1007:
                            if ((soundOptions & musicOnBit) != 0) {
                                // Toggles this item's bit in soundOptions. Turning it on waits
                                // 200 ms on this thread before the sound plays.
                                soundOptions &= ~musicOnBit;
                                stopSound();
                                break;
                            }
                            soundOptions |= musicOnBit;
                            try {
                                Thread.sleep(200L);
                            } catch (Exception ignored) {}
                            playSound(15);
                            menuMusicStarted = true;
                            break;

                        case 1008:
                            {
                                if ((soundOptions & soundOnBit) != 0) {
                                    soundOptions &= ~soundOnBit;
                                    break;
                                }
                                stopSound();
                                soundOptions |= soundOnBit;
                                try {
                                    Thread.sleep(200L);
                                } catch (Exception ignored) {}
                                playSound(18);
                                break;
                            }

                        case 1038:
                            pauseLayout = 28;
                            choiceIndex = 0;
                            playSound(18);
                            break;

                        default:
                            break;
                    }
                    markDirty();
                } else if (isKeyPressed(1028)) { // keyUp
                    pauseMenuRow--;
                    // Moving up from the first row wraps to the last, 5, and shows the window
                    // 2..5. Scrolling keeps the window four rows tall.
                    if (pauseMenuRow < 0) {
                        pauseMenuRow = pauseMenuEntries.length - 1;
                        pauseMenuBottom = pauseMenuRow;
                        pauseMenuTop = pauseMenuBottom - 3;
                    }
                    if (pauseMenuRow < pauseMenuTop) {
                        pauseMenuTop--;
                        pauseMenuBottom--;
                    }
                    redrawNeeded = true;
                    playSound(17);
                } else if (isKeyPressed(2304)) { // keyDown
                    // Moving down from the last row wraps to 0 and resets the window to 0..3.
                    pauseMenuRow = ++pauseMenuRow % pauseMenuEntries.length;
                    if (pauseMenuRow == 0) {
                        pauseMenuTop = 0;
                        pauseMenuBottom = 3;
                    }
                    if (pauseMenuRow > pauseMenuBottom) {
                        pauseMenuBottom++;
                        pauseMenuTop++;
                    }
                    redrawNeeded = true;
                    playSound(17);
                }
                drawButton(gfx, 0, okButtonFrame);
                break;
        }
    }

    // Frees the sprites that clearLevel keeps but the next screen does not draw: the level's
    // tilesets and the splash (ensureSplashLoaded loads the splash again for the title).
    private static void unloadSprites() {
        releaseTilesets(0, levelTilesets.length - 1);
        unloadSplash();
    }

    private static QueuedEvent pollEvent() {
        // Precondition: the list is not empty. processEventQueue checks its size before calling.
        QueuedEvent event = (QueuedEvent) eventList.elementAt(0);
        eventList.removeElementAt(0);
        return event;
    }

    private static void processEventQueue() {
        if (eventList.size() == 0) {
            return;
        }
        // queued events are released at most every 500 ms
        if (System.currentTimeMillis() - lastEventTime < 500L) {
            return;
        }
        QueuedEvent event = pollEvent();
        // The released event clears its owner's kind 6 and 13 rows whatever its own kind is. If
        // the table is full, the polled event is lost, yet lastEventTime still advances.
        removeEvents(event.ownerId, 6);
        removeEvents(event.ownerId, 13);
        if (eventCount < 20) {
            eventData[eventCount][0] = event.kind;
            eventData[eventCount][1] = event.ownerId;
            eventData[eventCount][2] = event.arg0;
            eventData[eventCount][3] = event.arg1;
            eventData[eventCount][4] = event.arg2;
            eventData[eventCount][5] = event.arg3;
            eventData[eventCount][6] = event.arg4;
            eventCount++;
        }
        lastEventTime = System.currentTimeMillis();
    }

    public static void addEvent(int kind, int ownerId, int arg0, int arg1, int arg2, int arg3, int arg4) {
        // For kinds 5, 6 and 13 with a real owner, that owner's earlier kind 6 and 13 rows are
        // cleared first. This leaves at most one floating label or number per owner. Older kind 5
        // rows are not cleared. Once eventCount reaches 20, the new event is dropped without
        // notice.
        if ((kind == 6 || kind == 5 || kind == 13) && ownerId != -1) {
            removeEvents(ownerId, 6);
            removeEvents(ownerId, 13);
        }
        if (eventCount < 20) {
            eventData[eventCount][0] = kind;
            eventData[eventCount][1] = ownerId;
            eventData[eventCount][2] = arg0;
            eventData[eventCount][3] = arg1;
            eventData[eventCount][4] = arg2;
            eventData[eventCount][5] = arg3;
            eventData[eventCount][6] = arg4;
            eventCount++;
        }
    }

    // Replaces the entry with the last one and returns the index to continue the scan from.
    private static int removeEvent(int index) {
        // Kinds 5 and 6 keep an index into registeredStrings in column 2, so that text is freed along
        // with the row. Kind 13 keeps its number in column 2 directly and has nothing to free.
        if (eventData[index][0] == 5 || eventData[index][0] == 6) {
            releaseString(eventData[index][2]);
        }
        // This removal does not keep order. The last live row is copied over the hole. The index
        // is then stepped back, so the caller's index++ visits the moved row next instead of
        // skipping it. If the removed row was already the last one, nothing is copied and the
        // shrunken eventCount ends the caller's loop.
        eventCount--;
        if (index < eventCount) {
            System.arraycopy(eventData[eventCount], 0, eventData[index], 0, eventData[eventCount].length);
            index--;
        }
        return index;
    }

    public static void removeEvents(int ownerId, int kind) {
        // The loop relies on removeEvent's returned index to stay on the same slot after a swap. A
        // kind of -1 matches every kind for this owner.
        for (int index = 0; index < eventCount; index++) {
            if (eventData[index][1] == ownerId && (kind == -1 || kind == eventData[index][0])) {
                index = removeEvent(index);
            }
        }
    }

    // An owner id of -1 also ages every event and drops the expired ones.
    public static void drawEvents(int ownerId) {
        if (eventCount > 0) {
            // Only the ownerId == -1 pass ages and expires rows. A call for one owner draws that
            // owner's rows and leaves them unchanged. A row is drawn only when its owner equals
            // the argument. So the -1 pass draws rows with no owner and only ages the owned ones.
            for (int index = 0; index < eventCount; index++) {
                if (ownerId == -1 || eventData[index][1] == ownerId) {
                    switch (eventData[index][0]) {
                        case 1:
                            {
                                int spriteIndex;
                                // Kind 1 row layout: column 2 is the sprite index, 3 the clip, 4
                                // the frame, 5 and 6 the position. Sprite 0 first loads the
                                // current palette into Sprite.colorRemap.
                                if ((spriteIndex = eventData[index][2]) == 0) {
                                    Sprite.colorRemap = paletteRemaps[heroRemapRow];
                                }
                                Sprite sprite = sprites[spriteIndex];
                                // A negative frame in column 4 is a delay. The row stays hidden
                                // while aging counts it up to 0. For example, -3 shows on the
                                // fourth aging pass.
                                if (eventData[index][1] == ownerId && eventData[index][4] >= 0) {
                                    GameObject entity = findEntity(ownerId);
                                    int facing = 0;
                                    if (entity != null && spriteIndex != 24) {
                                        // The low two bits of the owner's flags pick the facing.
                                        // Sprite 24 is always drawn with facing 0.
                                        facing = entity.flags & 3;
                                    }
                                    sprite.drawModule(screenGraphics, eventData[index][3], eventData[index][4],
                                            eventData[index][5], eventData[index][6], facing, 0, 0);
                                }
                                if (ownerId == -1) {
                                    eventData[index][4]++;
                                    // The row is removed once the frame reaches the clip's frame
                                    // count, so the last frame is shown for exactly one pass.
                                    if (eventData[index][4] >= sprite.getSequenceLength(eventData[index][3])) {
                                        index = removeEvent(index);
                                    }
                                }
                                break;
                            }
                        case 2:
                            if (eventData[index][1] == ownerId) {
                                screenGraphics.setColor(eventData[index][2]);
                                screenGraphics.drawLine(eventData[index][3], eventData[index][4],
                                        eventData[index][5], eventData[index][6]);
                            }
                            if (ownerId == -1) {
                                // A line lives for a single aging pass.
                                index = removeEvent(index);
                            }
                            break;
                        case 5:
                            if (eventData[index][1] == ownerId) {
                                int anchor = 33;
                                int playerX;
                                // posX carries 8 fractional bits, so >> 8 gives screen pixels.
                                // With a 176-pixel-wide screen, 58 and 117 split it into rough
                                // thirds, and the anchor passed to drawString changes with the third
                                // the player is in.
                                if ((playerX = player.posX >> 8) < 58) {
                                    anchor = 36;
                                } else if (playerX > 117) {
                                    anchor = 40;
                                }
                                drawString(screenGraphics, registeredStrings[eventData[index][2]], eventData[index][3],
                                        eventData[index][4], anchor, 0, eventData[index][6]);
                            }
                            if (ownerId == -1) {
                                // Column 4 is the y position and rises 3 pixels per pass. Column 5
                                // is a life countdown, and the row is removed when it drops below
                                // 0.
                                eventData[index][4] -= 3;
                                if (--eventData[index][5] < 0) {
                                    index = removeEvent(index);
                                }
                            }
                            break;
                        case 6:
                            if (eventData[index][1] == ownerId) {
                                int style = 0;
                                // Style 1 is used while more than 7 passes of life remain.
                                if (eventData[index][5] > 7) {
                                    style = 1;
                                }
                                GameObject entity;
                                // If the owning entity is gone, nothing is drawn, but the row
                                // still ages out below.
                                if ((entity = findEntity(ownerId)) != null) {
                                    int anchor = 33;
                                    int playerX;
                                    if ((playerX = player.posX >> 8) < 58) {
                                        anchor = 36;
                                    } else if (playerX > 117) {
                                        anchor = 40;
                                    }
                                    drawString(screenGraphics, registeredStrings[eventData[index][2]],
                                            (entity.posX >> 8) + eventData[index][3],
                                            (entity.posY - entity.height >> 8) + eventData[index][4],
                                            anchor, style, eventData[index][6]);
                                }
                            }
                            if (ownerId == -1) {
                                // Kinds 6 and 13 rise 2 pixels per pass. Kind 5 rises 3.
                                eventData[index][4] -= 2;
                                if (--eventData[index][5] < 0) {
                                    index = removeEvent(index);
                                }
                            }
                            break;
                        case 13:
                            if (eventData[index][1] == ownerId) {
                                int style = 0;
                                if (eventData[index][5] > 7) {
                                    style = 1;
                                }
                                GameObject entity;
                                if ((entity = findEntity(ownerId)) != null) {
                                    // Numbers always use anchor 33, whatever the player's
                                    // position.
                                    drawInteger(screenGraphics, eventData[index][2],
                                            (entity.posX >> 8) + eventData[index][3],
                                            (entity.posY - entity.height >> 8) + eventData[index][4], 33,
                                            style, eventData[index][6]);
                                }
                            }
                            if (ownerId == -1) {
                                eventData[index][4] -= 2;
                                if (--eventData[index][5] < 0) {
                                    index = removeEvent(index);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Runs the drawing commands of one layout; each command is a length followed by its opcode and arguments.
    private static void drawLayout(Graphics graphics, int layoutId) {
        int offsetX = 0;
        int offsetY = 0;
        // Layout data starts with a command count; each command is a length word (the number of
        // words after it) followed by the opcode and its arguments, so the argument k sits at pos
        // + 1 + k.
        int pos = drawOpOffsets[layoutId] + 1;
        for (int cmd = 0; cmd < drawOps[drawOpOffsets[layoutId]]; cmd++) {
            switch (drawOps[pos + 1]) {
                case 1:
                    // & binds tighter than |, so the high word is shifted up and the low word is
                    // masked to 16 bits first; high 0x00FF with low 0x8000 gives 0xFF8000.
                    graphics.setColor(drawOps[pos + 1 + 1] << 16 | drawOps[pos + 1 + 2] & 0xffff);
                    break;
                case 2:
                    graphics.drawLine(drawOps[pos + 1 + 1], drawOps[pos + 1 + 2], drawOps[pos + 1 + 3],
                            drawOps[pos + 1 + 4]);
                    break;
                case 3:
                case 15:
                    graphics.drawRect(drawOps[pos + 1 + 1], drawOps[pos + 1 + 2], drawOps[pos + 1 + 3],
                            drawOps[pos + 1 + 4]);
                    break;
                case 4:
                    graphics.fillRect(drawOps[pos + 1 + 1], drawOps[pos + 1 + 2], drawOps[pos + 1 + 3],
                            drawOps[pos + 1 + 4]);
                    break;
                case 5:
                    graphics.fillTriangle(drawOps[pos + 1 + 1], drawOps[pos + 1 + 2], drawOps[pos + 1 + 3],
                            drawOps[pos + 1 + 4], drawOps[pos + 1 + 5], drawOps[pos + 1 + 6]);
                    break;
                case 6:
                case 14:
                case 16:
                    {
                        if (pos == 110) {
                            graphics.setColor(3354920);
                            graphics.fillRect(0, -15, 176, 19);
                            graphics.setColor(8354163);
                            graphics.fillRect(0, -15, 176, 2);
                            drawString(graphics, getString(drawOps[pos + 1 + 1]), drawOps[pos + 1 + 2] - 4,
                                    drawOps[pos + 1 + 3] - 15, drawOps[pos + 1 + 4], drawOps[pos + 1 + 5],
                                    drawOps[pos + 1 + 6]);
                            break;
                        }
                        drawString(graphics, getString(drawOps[pos + 1 + 1]), drawOps[pos + 1 + 2],
                                drawOps[pos + 1 + 3], drawOps[pos + 1 + 4], drawOps[pos + 1 + 5],
                                drawOps[pos + 1 + 6]);
                        break;
                    }
                case 7:
                    if (drawOps[pos + 1 + 2] >= 0) {
                        int frameCount = sprites[drawOps[pos + 1 + 1]].getSequenceLength(drawOps[pos + 1 + 2]);
                        sprites[drawOps[pos + 1 + 1]].currentPalette = drawOps[pos + 1 + 7];
                        // The animation frame follows the global frame tick, wrapped by the frame
                        // count; an animation with no frames would divide by zero.
                        sprites[drawOps[pos + 1 + 1]]
                                .drawModule(graphics, drawOps[pos + 1 + 2], animTick % frameCount,
                                drawOps[pos + 1 + 4], drawOps[pos + 1 + 5], drawOps[pos + 1 + 6], 0, 0);
                    }
                    break;
                case 8:
                    graphics.setClip(drawOps[pos + 1 + 1], drawOps[pos + 1 + 2], drawOps[pos + 1 + 3],
                            drawOps[pos + 1 + 4]);
                    break;
                case 10:
                    {
                        drawInteger(graphics, drawOps[pos + 1 + 1], drawOps[pos + 1 + 2], drawOps[pos + 1 + 3],
                                drawOps[pos + 1 + 4], drawOps[pos + 1 + 5], drawOps[pos + 1 + 6]);
                        break;
                    }
                case 11:
                    {
                        drawString(graphics, String.valueOf((char) drawOps[pos + 1 + 1]), drawOps[pos + 1 + 2],
                                drawOps[pos + 1 + 3], drawOps[pos + 1 + 4], drawOps[pos + 1 + 5],
                                drawOps[pos + 1 + 6]);
                        break;
                    }
                case 12:
                    {
                        String text = getString(drawOps[pos + 1 + 1]);
                        // The alternative text is used for one drawing only; the flag is cleared
                        // as soon as it is read.
                        if (stripSpeakerOnce) {
                            // the alternative text follows the '#' in the raw entry
                            String raw = getString(drawOps[pos + 1 + 1]);
                            stripSpeakerOnce = false;
                            text = raw.substring(raw.indexOf("#", 0) + 1, raw.length());
                        }
                        if (pos == 99) {
                            drawString(graphics, text, drawOps[pos + 1 + 2] - 5, drawOps[pos + 1 + 3] - 17,
                                    drawOps[pos + 1 + 4], drawOps[pos + 1 + 5], drawOps[pos + 1 + 6]);
                            break;
                        }
                        drawLineRange(graphics, text, drawOps[pos + 1 + 2], drawOps[pos + 1 + 3],
                                drawOps[pos + 1 + 4], drawOps[pos + 1 + 5], drawOps[pos + 1 + 6],
                                drawOps[pos + 1 + 7], drawOps[pos + 1 + 8], drawOps[pos + 1 + 9]);
                        break;
                    }
                case 17:
                    graphics.translate(drawOps[pos + 1 + 1], drawOps[pos + 1 + 2]);
                    // Accumulate every translation so it can be undone once after the loop; nested
                    // layouts (opcode 19) undo their own.
                    offsetX += drawOps[pos + 1 + 1];
                    offsetY += drawOps[pos + 1 + 2];
                    break;
                case 18:
                    {
                        drawString(graphics, Integer.toString(slotStats[currentSlot][drawOps[pos + 1 + 1]]),
                                drawOps[pos + 1 + 2], drawOps[pos + 1 + 3], drawOps[pos + 1 + 4],
                                drawOps[pos + 1 + 5], drawOps[pos + 1 + 6]);
                        break;
                    }
                case 19:
                    drawLayout(graphics, identity(drawOps[pos + 1 + 1]));
                    break;
                case 20:
                    {
                        // The last argument is a percentage of the full width, e.g. 40 of a
                        // 120-pixel bar gives 40 * 120 / 100 = 48.
                        int barWidth = drawOps[pos + 1 + 5] * drawOps[pos + 1 + 3] / 100;
                        graphics.fillRect(drawOps[pos + 1 + 1], drawOps[pos + 1 + 2], barWidth,
                                drawOps[pos + 1 + 4]);
                        break;
                    }
                case 21:
                case 23:
                    {
                        // The clip is saved before and restored after, so a scrolling strip never
                        // narrows the clip for later commands; opcode 23 only performs that
                        // restore.
                        int clipX = graphics.getClipX();
                        int clipY = graphics.getClipY();
                        int clipWidth = graphics.getClipWidth();
                        int clipHeight = graphics.getClipHeight();
                        if (drawOps[pos + 1 + 0] == 21) {
                            short areaWidth = drawOps[pos + 1 + 7];
                            graphics.setClip(drawOps[pos + 1 + 5] + 0, drawOps[pos + 1 + 6], areaWidth,
                                    drawOps[pos + 1 + 8]);
                            int frameCount = sprites[drawOps[pos + 1 + 1]].getSequenceLength(drawOps[pos + 1 + 2]);
                            sprites[drawOps[pos + 1 + 1]]
                                    .drawModule(graphics, drawOps[pos + 1 + 2], animationTimer % frameCount,
                                    drawOps[pos + 1 + 3], drawOps[pos + 1 + 4], 0, 0, 0);
                        }
                        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                        break;
                    }
                case 22:
                    {
                        drawLineRange(graphics, getString(slotStats[currentSlot][drawOps[pos + 1 + 1]]),
                                drawOps[pos + 1 + 2], drawOps[pos + 1 + 3], drawOps[pos + 1 + 4],
                                drawOps[pos + 1 + 5], drawOps[pos + 1 + 6], drawOps[pos + 1 + 7],
                                drawOps[pos + 1 + 8], drawOps[pos + 1 + 9]);
                        break;
                    }
                case 100:
                    {
                        // The words after the opcode form (target, field) pairs, e.g. length 5
                        // gives (5 - 1) / 2 = 2 pairs, each taking one value from the parameter
                        // stack.
                        int pairCount = (drawOps[pos] - 1) / 2;
                        // Values are popped only when the stack holds enough for every pair;
                        // otherwise none are consumed and they stay for a later layout.
                        if (paramStackSize >= pairCount) {
                            for (int arg = 1; arg < drawOps[pos]; arg += 2) {
                                // Values pop from the top, so the first pair gets the value pushed
                                // last; targets are relative to the current command index.
                                setOpValue(layoutId, drawOps[pos + 1 + arg] + cmd, drawOps[pos + 1 + arg + 1],
                                        paramStack[--paramStackSize]);
                            }
                        }
                        break;
                    }
                default:
                    break;
            }
            // Skip the length word plus the words it counts; a wrong length desynchronises every
            // later command of this layout.
            pos += drawOps[pos] + 1;
        }
        if (offsetX != 0 || offsetY != 0) {
            graphics.translate(-offsetX, -offsetY);
        }
    }

    // Fills a rectangle with a colour gradient, optionally mirrored around its middle.
    private static void fillGradient(Graphics graphics, int x, int y, int width, int height, int fromColor,
            int toColor, boolean mirrored, boolean horizontal) {
        int start;
        int end;
        int turn;
        int length;
        if (horizontal) {
            start = x;
            end = x + width;
            // When mirrored, the gradient turns at the middle and runs back toward the start
            // colour; otherwise the turn is the end and never reached.
            turn = mirrored ? start + (width >> 1) : end;
            length = width;
        } else {
            start = y;
            end = y + height;
            turn = mirrored ? start + (height >> 1) : end;
            length = height;
        }
        int red = fromColor >> 16 & 0xff;
        int green = fromColor >> 8 & 0xff;
        int blue = fromColor >> 0 & 0xff;
        // Colours step in 7-bit fixed point; fading red from 0 to 255 over 128 pixels gives a step
        // of (255 << 7) / 128 = 255, about 2 units per pixel. A zero length throws an
        // ArithmeticException.
        int stepRed = ((toColor >> 16 & 0xff) - red << 7) / length;
        int stepGreen = ((toColor >> 8 & 0xff) - green << 7) / length;
        int stepBlue = ((toColor >> 0 & 0xff) - blue << 7) / length;
        int accRed = red << 7;
        int accGreen = green << 7;
        int accBlue = blue << 7;
        for (int p = start; p < end; p++) {
            // The pixel at the turn still uses the forward step; setting turn to end makes the
            // reversal happen only once.
            if (p > turn) {
                turn = end;
                stepRed = -stepRed;
                stepGreen = -stepGreen;
                stepBlue = -stepBlue;
            }
            graphics.setColor(0xff000000 | accRed >> 7 << 16 | accGreen >> 7 << 8 | accBlue >> 7);
            if (horizontal) {
                graphics.fillRect(p, y, 1, height);
            } else {
                graphics.fillRect(x, p, width, 1);
            }
            accRed += stepRed;
            accGreen += stepGreen;
            accBlue += stepBlue;
        }
    }

    /**
     * Draws a layout with its origin moved to (x, y), undoing the shift afterwards.
     */
    private static void drawLayoutAt(Graphics graphics, int layoutId, int x, int y) {
        graphics.translate(x, y);
        drawLayout(graphics, layoutId);
        graphics.translate(-x, -y);
    }

    /**
     * Reads a count followed by that many UTF strings; any read failure returns null instead of a
     * partial array.
     */
    private static String[] readStrings(DataInputStream stream) {
        try {
            String[] strings = new String[readShort(stream)];
            String heroName = "LOUIS";
            for (int idx = 0; idx < strings.length; idx++) {
                String line = stream.readUTF();
                int index;
                // replace every "\P1" placeholder with the hero's name
                while ((index = line.indexOf("\\P1")) >= 0) {
                    line = new StringBuffer().append(line.substring(0, index)).append(heroName)
                            .append(line.substring(index + 3)).toString();
                }
                int versionIndex;
                // Only entry 53 gets the version placeholder replaced, with the MIDlet-Version
                // application property.
                if (idx == 53 && (versionIndex = line.indexOf("X.X.X")) >= 0) {
                    line = new StringBuffer().append(line.substring(0, versionIndex))
                            .append(GloftDH3M.instance.getAppProperty("MIDlet-Version"))
                            .append(line.substring(versionIndex + 5)).toString();
                }
                strings[idx] = line;
            }
            System.gc();
            return strings;
        } catch (Exception ex) {
            return null;
        }
    }

    // Performs one step of level loading; steps 18..78 stream in the sprites.
    private static void loadLevelStep() {
        System.gc();
        try {
            if (loadProgress > 16 && loadProgress < 80) {
                // Decrementing here makes each sprite record a net advance of one step, so the
                // sprite phase runs once per record until the end marker.
                loadProgress--;
                if (GameCanvas.dataStream == null) {
                    GameCanvas.dataStream = new DataInputStream(instance.getClass().getResourceAsStream("/sprites"));
                }
                byte spriteId;
                if ((spriteId = GameCanvas.dataStream.readByte()) >= 0) {
                    int size;
                    if ((size = GameCanvas.dataStream.readInt()) > 0) {
                        // A sprite is loaded only if its bit is set in the sprite mask and it
                        // holds no data yet; otherwise its bytes are skipped.
                        if ((spriteLoadMask & 1L << spriteId) != 0L && spriteId < sprites.length) {
                            if (!sprites[spriteId].streamLoaded) {
                                System.out.println(new StringBuffer().append("Loading sprite id = ").append(spriteId)
                                        .toString());
                                sprites[spriteId].load(GameCanvas.dataStream);
                            } else {
                                GameCanvas.dataStream.skipBytes(size);
                            }
                        } else {
                            // Sprites not wanted by this level are released so their memory can be
                            // reclaimed before the next records load.
                            if (spriteId < sprites.length) {
                                if (sprites[spriteId] != null) {
                                    sprites[spriteId].releaseArrays();
                                    sprites[spriteId].clearImages();
                                }
                                sprites[spriteId] = null;
                            } else {
                                // An id beyond the sprite table gives a net advance of zero for
                                // this record.
                                loadProgress--;
                            }
                            GameCanvas.dataStream.skipBytes(size);
                        }
                        System.gc();
                    } else if (size == 0) {
                        // A zero-sized record makes the slot share sprite 0.
                        sprites[spriteId] = sprites[0];
                    }
                } else if (spriteId <= -2) {
                    // a negative id switches to the next sprite archive
                    GameCanvas.dataStream.close();
                    GameCanvas.dataStream = null;
                    System.gc();
                    System.out.println(new StringBuffer().append("Open stream: /sprites").append(-spriteId).toString());
                    GameCanvas.dataStream = new DataInputStream("".getClass()
                            .getResourceAsStream(new StringBuffer().append("/sprites").append(-spriteId).toString()));
                    // Archive 8 starts with module mappings: records of sprite id, count and
                    // length-prefixed byte arrays, ended by a negative id.
                    if (-spriteId == 8) {
                        byte mappedSpriteId;
                        do {
                            if ((mappedSpriteId = GameCanvas.dataStream.readByte()) >= 0) {
                                System.out.println(new StringBuffer().append("-----Load module mapping for sprite: ")
                                        .append(mappedSpriteId).toString());
                                byte mappingCount = GameCanvas.dataStream.readByte();
                                sprites[mappedSpriteId].enableRemap(mappingCount);
                                for (int idx = 0; idx < mappingCount; idx++) {
                                    byte[] mapping = new byte[GameCanvas.dataStream.readInt()];
                                    GameCanvas.dataStream.read(mapping);
                                    sprites[mappedSpriteId].setRemapTable(idx, mapping);
                                }
                            }
                        } while (mappedSpriteId >= 0);
                    }
                } else {
                    // The -1 end marker leaves the sprite phase; with the final increment loading
                    // resumes at step 82.
                    loadProgress = 80;
                    GameCanvas.dataStream.close();
                    GameCanvas.dataStream = null;
                    System.gc();
                    Sprite.initCache(0, 40);
                    Sprite.initCache(3, 35);
                }
            } else {
                switch (loadProgress) {
                    case 0:
                        {
                            releaseThemeSound();
                            releaseJingleSounds();
                            freeObjects();
                            freeMapAndScripts();
                            System.gc();
                            // Every empty slot gets a placeholder so the sprite phase can load
                            // into it and test its data size.
                            for (int idx = 0; idx < sprites.length; idx++) {
                                if (sprites[idx] == null) {
                                    sprites[idx] = new Sprite(idx);
                                }
                            }
                            eventCount = 0;
                            break;
                        }
                    case 2:
                        // The level file name is the level's file slot plus one, e.g. slot value 0
                        // opens "/l1".
                        GameCanvas.dataStream = new DataInputStream(instance.getClass().getResourceAsStream(
                                new StringBuffer().append("/l").append(heroStates[currentSlot][stageColumn] + 1)
                                        .toString()));
                        break;
                    case 4:
                        {
                            int size = GameCanvas.dataStream.readInt();
                            releaseTilesets(0, 2);
                            loadLevel(GameCanvas.dataStream, size);
                            break;
                        }
                    case 6:
                        {
                            int size = GameCanvas.dataStream.readInt();
                            loadScriptBlocks(readBytes(GameCanvas.dataStream, size));
                            break;
                        }
                    case 8:
                        stringTable = readStrings(GameCanvas.dataStream);
                        break;
                    case 10:
                        {
                            tileData = new byte[7][];
                            int mapSource = GameCanvas.dataStream.readUnsignedByte();
                            DataInputStream source = GameCanvas.dataStream;
                            if (mapSource == 2) {
                                // the map lives in a separate resource
                                String path = GameCanvas.dataStream.readUTF();
                                source = new DataInputStream(instance.getClass().getResourceAsStream(path));
                            }
                            // Source 0 reads the map inline and source 2 from the named resource;
                            // any other value leaves all layers empty and the collision layer
                            // null.
                            if (mapSource == 0 || mapSource == 2) {
                                mapTilesWide = readShort(source);
                                mapTilesHigh = readShort(source);
                                // The order of the layers and tileset names must match the
                                // resource layout: layers 0 and 3, back tileset, layers 1 and 4,
                                // front tileset, then the collision layer 6.
                                tileData[0] = readBytes(source, source.readInt());
                                tileData[3] = readBytes(source, source.readInt());
                                backTilesetName = source.readUTF();
                                tileData[1] = readBytes(source, source.readInt());
                                tileData[4] = readBytes(source, source.readInt());
                                frontTilesetName = source.readUTF();
                                activeTiles = tileData[6] = readBytes(source, source.readInt());
                            }
                            activeTiles = tileData[6];
                            firstTileLayer[0] = 0;
                            lastTileLayer[0] = 1;
                            mapWidths[0] = mapTilesWide;
                            mapHeights[0] = mapTilesHigh;
                            break;
                        }
                    case 12:
                        {
                            GameCanvas.dataStream.readUnsignedByte();
                            break;
                        }
                    case 16:
                        // The level stream is closed before step 18 opens the sprite archive on
                        // the same field.
                        GameCanvas.dataStream.close();
                        GameCanvas.dataStream = null;
                        break;
                    case 82:
                        {
                            Sprite tileset = new Sprite(200);
                            levelTilesets[0] = tileset;
                            tileset.loadFromResource(backTilesetName);
                            tileset.selectCache(1);
                            loadedBackTileset = backTilesetName;
                            backTilesetName = null;
                            break;
                        }
                    case 84:
                        // A front tileset with the same file as the back one shares its Sprite
                        // instead of loading it again.
                        if (loadedBackTileset != null && frontTilesetName.compareTo(loadedBackTileset) == 0) {
                            GameCanvas.levelTilesets[1] = GameCanvas.levelTilesets[0];
                        } else {
                            Sprite tileset = new Sprite(201);
                            levelTilesets[1] = tileset;
                            tileset.loadFromResource(frontTilesetName);
                            tileset.selectCache(1);
                        }
                        frontTilesetName = null;
                        break;
                    case 86:
                        System.out.println("Load level sound");
                        loadSounds();
                        break;
                    case 94:
                        Sprite.initCache(1, 30);
                        cameraMinX = 0;
                        // Tiles are 16 pixels and the view is 176 by 188, e.g. a 40-tile-wide map
                        // allows camera x from 0 to 640 - 176 = 464.
                        cameraMaxX = mapTilesWide * 16 - 176;
                        cameraMinY = 0;
                        cameraMaxY = mapTilesHigh * 16 - 188;
                        break;
                    case 96:
                        for (int idx = 0; idx < sprites.length; idx++) {
                            if (sprites[idx] != null && !sprites[idx].streamLoaded) {
                                sprites[idx] = null;
                            }
                        }
                        for (int idx = 0; idx < objectCount; idx++) {
                            GameObject obj = objects[idx];
                            obj.reset();
                            // Objects of type 1 start active and are marked with flag 0x80.
                            if (obj.type == 1) {
                                obj.activate();
                                obj.flags |= 0x80;
                            }
                            // A type 0 object with flag 0x10 sets tile 20 at its position, and the
                            // flag is cleared so this happens once.
                            if (obj.type == 0 && (obj.flags & 0x10) != 0) {
                                obj.flags &= ~0x10;
                                setTileAt(obj.posX, obj.posY, (byte) 20);
                            }
                        }
                        // A start position is used only when both coordinates are above zero, and
                        // it is cleared afterwards so it applies to one load only.
                        if (startPosX > 0 && startPosY > 0) {
                            // Pixels go to 8.8 fixed point, e.g. pixel 3 becomes 768.
                            player.setPosition(startPosX << 8, startPosY << 8);
                            startPosX = 0;
                            startPosY = 0;
                            // A negative facing keeps the player's current facing.
                            if (startFacing >= 0) {
                                player.facing = startFacing;
                                player.setState(0);
                            }
                        }
                        objectIdFilter = null;
                        cinematicState = 0;
                        break;
                    case 98:
                        focusCamera(-1, 1);
                        cameraDirty = true;
                        updateCamera();
                        // With a checkpoint saved for the slot, sound 3 plays at once; otherwise
                        // it is only queued. A slot with a checkpoint saved resumes there: state 9
                        // reads it back (loadRecords(3)) and goes on into play.
                        if (heroStates[currentSlot][checkpointSavedColumn] == 1) {
                            playSound(3);
                            gameState = 9;
                        } else {
                            queueSound(3);
                        }
                        if (sprites[20] != null) {
                            sprites[20].currentPalette = 0;
                        }
                        updateCamera();
                        applySlotToPlayer();
                        redrawAllTiles = true;
                        resetKeys();
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Every call advances two steps, also after an exception, so a failing step is skipped
        // rather than retried; only even steps therefore run outside the sprite phase.
        loadProgress += 2;
    }

    // Drops the previous level's objects and trigger areas, and the lists and references that
    // point at them, so the collector can reclaim them before the next level's are read.
    private static void freeObjects() {
        drawList.removeAllElements();
        activeList.removeAllElements();
        activeActors.removeAllElements();
        objects = null;
        objectCount = 0;
        triggerAreas = null;
        triggerAreaCount = 0;
        player = null;
        cameraFocus = null;
        previousCameraFocus = null;
        cameraDriver = null;
        focusActor = null;
        previousFocus = null;
    }

    // Drops the previous level's map layers, scripts and texts; steps 6 to 10 read the next
    // level's.
    private static void freeMapAndScripts() {
        tileData = null;
        activeTiles = null;
        scriptCommands = null;
        scriptIds = null;
        scriptTimers = null;
        scriptMaxCmd = null;
        scriptFlags = null;
        stringTable = null;
    }

    // Empties slots first to last of levelTilesets, the level's tilesets, freeing their data
    // before the next level loads its own into them (steps 82 and 84).
    private static void releaseTilesets(int first, int last) {
        for (int i = first; i <= last; i++) {
            if (levelTilesets[i] != null) {
                levelTilesets[i].releaseArrays();
                levelTilesets[i].clearImages();
            }
            levelTilesets[i] = null;
        }
    }

    // Puts the camera on object id, or for -1 back on the previous scene, which after a load is
    // the player; jump 1 moves it there at once instead of panning.
    private static void focusCamera(int id, int jump) {
        setCameraFocus(findEntity(id), jump == 1, 0);
    }

    // The hero's stats and look from the slot onto the new player, which the HUD draws on the
    // first frame. A slot with no HP left (a new game) starts with full HP and MP.
    private static void applySlotToPlayer() {
        recalcStats();
        if (slotStats[currentSlot][3] <= 0) {
            resetPlayer();
        } else {
            player.refresh();
        }
    }

    private static void playStageMusic(int stage) {
        playStageTrack(stage, false);
    }

    private static void playStageTrack(int stage, boolean negative) {
        int sign = -1;
        if (!negative) {
            sign = 1;
        }
        // Sounds play only while the sound flag shares a bit with the mask; the sign is -1 when
        // negative is set, else 1.
        if ((soundOptions & soundOnBit) != 0) {
            // Stage -1 plays nothing; stages 0 and 2 use sound 12, stages 1, 3 and 6 sound 11,
            // and stages 4, 5, 7, 8 and 9 sound 13.
            switch (stage + 1) {
                case 1:
                case 3:
                    playSoundAsync(12, sign);
                    return;
                case 2:
                case 4:
                case 7:
                    playSoundAsync(11, sign);
                    return;
                case 5:
                case 6:
                case 8:
                case 9:
                case 10:
                    playSoundAsync(13, sign);
                    break;
                default:
                    break;
            }
        }
    }

    private static void resetSaveData() {
        for (int idx = 0; idx < slotStats[currentSlot].length; idx++) {
            slotStats[currentSlot][idx] = 0;
        }
        // Byte 0 of the save buffer is kept; everything after it is zeroed.
        for (int idx = 1; idx < recordBuffer.length; idx++) {
            recordBuffer[idx] = 0;
        }
        resetQuest();
        // The -1 at offset 157 is written last so the clearing above cannot overwrite it.
        writeShort(recordBuffer, 157, (short) -1);
    }

    private static void resetScene() {
        setEvent((byte) 0, 0);
        cinematicSkippable = false;
        dialogLayoutId = -1;
        wrappedText = null;
        overlayTextId = -1;
        focusActor = null;
        ActiveObject.current = null;
        Actor.hasMoved = false;
        Actor.hasActed = false;
        Actor.lastHitObject = null;
        Actor.lastSkillSlot = -1;
        for (int i = 0; i < registeredStrings.length; i++)
            registeredStrings[i] = null;

        eventCount = 0;
        cameraFocus = null;
        previousCameraFocus = null;
        cameraDriver = null;
        shakeSign = 0;
        shakeX = 0;
        shakeY = 0;
        cameraMinX = cameraOriginX;
        // The right and bottom edges of the 176 by 188 view stop at the map edge. A map 20 tiles
        // wide gives 320 - 176 = 144 past the origin.
        cameraMaxX = (cameraOriginX + mapTilesWide * 16) - 176;
        cameraMinY = cameraOriginY;
        cameraMaxY = (cameraOriginY + mapTilesHigh * 16) - 188;
        infoMenuFromTitle = false;
        blankFrames = 0;
    }

    private static void clearLevel() {
        resetScene();
        Sprite.clearCache(1);
        Sprite.clearCache(0);
        // Slots 24, 31 and 32 survive a level change. drawSplash still draws from slot 24.
        for (int i = 0; i < sprites.length; i++)
            if (i != 24 && i != 31 && i != 32 && sprites[i] != null) {
                sprites[i].releaseArrays();
                sprites[i].clearImages();
                sprites[i] = null;
            }

        tileData = null;
        activeTiles = null;
        scriptCommands = null;
        scriptIds = null;
        scriptTimers = null;
        scriptMaxCmd = null;
        scriptFlags = null;
        objectCount = 0;
        objects = null;
        triggerAreaCount = 0;
        triggerAreas = null;
        drawList.removeAllElements();
        activeList.removeAllElements();
        activeActors.removeAllElements();
        player = null;
        stringTable = null;
        stopSound();
        isSpawning = false;
        cameraOriginX = 0;
        cameraOriginY = 0;
        // The caches are cleared to black so that no tiles from the previous level show before the
        // next full redraw.
        for (int j = 0; j < graphicsBuffers.length; j++)
            if (graphicsBuffers[j] != null) {
                graphicsBuffers[j].setColor(0);
                graphicsBuffers[j].fillRect(0, 0, cacheWidth, cacheHeight);
            }

        sprites[0] = null;
        sprites[23] = null;
        Sprite.clearCache(3);
        try {
            System.gc();
            Thread.sleep(1L);
        } catch (Exception exception) {

        }
        pendingCoins = 0;
        pendingPoints = 0;
        secondEndTextShown = false;
        System.gc();
    }

    private static int identity(int value) {
        return value;
    }

    // Records of a group are length-prefixed; skips opType records and returns the index of entry sub.
    private static int opIndex(int group, int opType, int sub) {
        // Worked example: with drawOpOffsets[group] = 10 and opType = 1, pos starts at 12. The count
        // at drawOps[11] is 3, which moves pos to 16, so the result is 16 + sub.
        int pos = drawOpOffsets[group];
        pos++;
        pos++;
        for (int i = 0; i < opType; i++) {
            pos += drawOps[pos - 1] + 1;
        }

        return pos + sub;
    }

    private static void setOpValue(int group, int opType, int sub, int value) {
        drawOps[opIndex(group, opType, sub)] = (short) value;
        if (opIndex(group, opType, sub) == 19)
            (new Exception()).printStackTrace();
    }

    private static void addOpValue(int group, int opType, int sub, int value) {
        // The sum is stored as a short, so it wraps past 16 bits.
        drawOps[opIndex(group, opType, sub)] += value;
    }

    private static short getOpValue(int group, int opType, int sub) {
        return drawOps[opIndex(group, opType, sub)];
    }

    /**
     * Staged loader: each call does one step, then advances loadProgress, even after an exception.
     * A failed step is therefore skipped, not retried.
     */
    private static void loadNextChunk() {
        try {
            if (loadProgress <= 0) {
                dataStream = new DataInputStream(instance.getClass().getResourceAsStream("/config"));
                // The reads must follow the byte order of the config resource exactly. A single
                // mismatch shifts every later field.
                defaultSpriteByType = new byte[dataStream.readUnsignedByte()];
                dataStream.read(defaultSpriteByType);
                extraStrings = readStrings(dataStream);
                short gridRows = dataStream.readShort();
                short gridCols = dataStream.readShort();
                Actor2.tileGrid = new short[gridRows][gridCols];
                for (int i = 0; i < gridRows; i++) {
                    for (int j = 0; j < gridCols; j++)
                        Actor2.tileGrid[i][j] = dataStream.readShort();

                }

                Actor2.rowCache = new short[3][gridCols];
                short cellRows = dataStream.readShort();
                short cellCols = dataStream.readShort();
                Actor2.cellGrid = new short[cellRows][cellCols];
                for (int i = 0; i < cellRows; i++) {
                    for (int j = 0; j < cellCols; j++)
                        Actor2.cellGrid[i][j] = dataStream.readShort();

                }

                short flagRows = dataStream.readShort();
                short flagCols = dataStream.readShort();
                Actor2.flagGrid = new short[flagRows][flagCols];
                for (int i = 0; i < flagRows; i++) {
                    for (int j = 0; j < flagCols; j++) {
                        Actor2.flagGrid[i][j] = dataStream.readShort();
                    }

                }

                Actor2.nodeIds = new short[dataStream.readShort()];
                for (int i = 0; i < Actor2.nodeIds.length; i++)
                    Actor2.nodeIds[i] = dataStream.readShort();

                Actor2.nodeFlags = new short[dataStream.readShort()];
                for (int i = 0; i < Actor2.nodeFlags.length; i++)
                    Actor2.nodeFlags[i] = dataStream.readShort();

                drawOpOffsets = new short[dataStream.readShort()];
                for (int i = 0; i < drawOpOffsets.length; i++)
                    drawOpOffsets[i] = dataStream.readShort();

                drawOps = new short[dataStream.readShort()];
                for (int i = 0; i < drawOps.length; i++)
                    drawOps[i] = dataStream.readShort();

                // Table lengths here are read as signed bytes, so each table can hold at most 127
                // entries.
                sinTable = new int[dataStream.readByte()];
                for (int i = 0; i < sinTable.length; i++)
                    sinTable[i] = dataStream.readInt();

                tanTable = new int[dataStream.readByte()];
                for (int i = 0; i < tanTable.length; i++)
                    tanTable[i] = dataStream.readInt();

                dataStream.close();
                dataStream = null;
            } else if (loadProgress <= 2)
                choiceIndex = 0;
            else if (loadProgress <= 80) {
                if (dataStream == null)
                    loadProgress = 80;
                else {
                    byte spriteId;
                    // id >= 0: sprite entry, id <= -2: switch to next sprite file, -1: end of data
                    if ((spriteId = dataStream.readByte()) >= 0) {
                        int size = dataStream.readInt();
                        System.out.println((new StringBuffer()).append("Loading common sprite id = ").append(spriteId).toString());
                        // A size of 0 makes this id share the sprite object in slot 0. A negative
                        // size leaves the slot as it was.
                        if (size > 0) {
                            sprites[spriteId] = new Sprite(spriteId);
                            sprites[spriteId].load(dataStream);
                        } else if (size == 0)
                            sprites[spriteId] = sprites[0];
                    } else if (spriteId <= -2) {
                        dataStream.close();
                        dataStream = null;
                        System.gc();
                        // A marker of -n opens the resource "/sprites" followed by n, so -2 opens
                        // /sprites2.
                        dataStream = new DataInputStream("".getClass().getResourceAsStream((new StringBuffer()).append("/sprites").append(-spriteId).toString()));
                    } else {
                        dataStream.close();
                        dataStream = null;
                        loadProgress = 80;
                    }
                }
            } else if (loadProgress <= 81) {
                loadExtraSounds();
            } else if (loadProgress <= 82)
                loadThemeSound();
            else if (loadProgress <= 83) {
                initBuffers(false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        loadProgress++;
    }

    private static void unloadSplash() {
        if (splashSprite != null) {
            splashSprite.releaseArrays();
            splashSprite.clearImages();
        }
        splashSprite = null;
    }

    private static void loadSplash() {
        try {
            // The splash is loaded only once until unloadSplash clears splashSprite.
            if (splashSprite == null) {
                splashSprite = new Sprite(-1);
                dataStream = new DataInputStream("".getClass().getResourceAsStream("/splash"));
                splashSprite.readFrom(dataStream);
                dataStream.close();
                dataStream = null;
                splashSprite.selectCache(3);
                Sprite.initCache(3, 35);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private static void drawSplash(Graphics g) {
        if (splashSprite != null) {
            splashSprite.currentPalette = 1;
            splashSprite.drawModule(g, 0, 0, 0, 0, 0, 0, 0);
        }
        Sprite sprite = sprites[24];
        sprite.drawFrame(g, sprite.getModuleFrame(71, 0), 0, 18, 0);
        // The four pieces are 88 pixels wide, so two side by side fill the 176-pixel width.
        sprite.drawFrame(g, sprite.getModuleFrame(72, 0), 88, 18, 0);
        sprite.drawFrame(g, sprite.getModuleFrame(73, 0), 0, 175, 0);
        sprite.drawFrame(g, sprite.getModuleFrame(74, 0), 88, 175, 0);
    }

    private static void releaseSplash() {
        unloadSplash();
        System.gc();
    }

    public final void run() {
        gameState = 17;
        endFlag = false;
        long nextTime = System.currentTimeMillis() + 83L;
        while (!endFlag) {
            // While the canvas is hidden, no frames are painted and the loop keeps checking this
            // flag.
            if (isHidden)
                continue;
            long timeStart = System.currentTimeMillis();
            animTick++;
            System.currentTimeMillis();
            repaint();
            serviceRepaints();
            Thread.yield();
            System.currentTimeMillis();
            // The rest of the 83 ms frame, about 12 frames per second, is waited out only while
            // loadProgress is 0, so loading steps run frame after frame without waiting. The last
            // test ends the wait if the clock reads earlier than the start of the frame.
            while (System.currentTimeMillis() < nextTime && loadProgress == 0 && System.currentTimeMillis() >= nextTime - 83L)
                Thread.yield();
            nextTime = System.currentTimeMillis() + 83L;
            // This covers the whole frame, including the wait.
            frameMillis = System.currentTimeMillis() - timeStart;
        }
        Display.getDisplay(midlet).setCurrent(null);
        midlet.notifyDestroyed();
    }

    public final void hideNotify() {
        super.hideNotify();
        isHidden = true;
        stopSoundKeepTheme();
        saveIfNeeded();
    }

    public static void saveIfNeeded() {
        // Only states 2 and 3 save, with mask 3: record 1 and the current slot's checkpoint.
        if (gameState == 3 || gameState == 2)
            saveRecords(3);
    }

    // Called by GloftDH3M.destroyApp: saves a game in play as hideNotify does, stops the sound and
    // ends run's loop.
    public static void shutdown() {
        saveIfNeeded();
        stopSound();
        endFlag = true;
    }

    public final void showNotify() {
        isHidden = false;
        resetKeys();
        // The && binds tighter than the ||. The pause menu opens for state 2 at any pauseLayout,
        // but for state 3 only when pauseLayout is 30.
        if (gameState == 2 || gameState == 3 && pauseLayout == 30) {
            if (pauseLayout == 30) {
                returnLayout = 30;
            }
            markDirty();
            openPauseMenu(0);
        } else {
            if (gameState == 3) {
                if (pauseLayout == 25 || pauseLayout == 24 || pauseLayout == 23)
                    choiceIndex = 1;
                else if (pauseLayout == 26)
                    choiceIndex = 0;
                else if (pauseLayout == 29 || pauseLayout == 30 || pauseLayout == 31 || pauseLayout == 32 || pauseLayout == 33)
                    openPauseMenu(0);
            } else if (gameState == 25 || gameState == 31 || gameState == 39)
                choiceIndex = 1;
            else if (gameState == 7)
                choiceIndex = 0;
            shownHealth = 0;
            shownEnergy = 0;
            resumeTheme();
            markDirty();
        }
    }

    private static void initBuffers(boolean shortCache) {
        viewX = 0;
        viewY = 32;
        viewWidth = 176;
        viewHeight = 188;
        // The cache is the view plus two tiles (32 pixels) in each direction, or just 20 pixels
        // taller when shortCache is set. An image is rebuilt only when its height differs, and only
        // buffer 0 is created here.
        cacheWidth = 208;
        if (!shortCache)
            cacheHeight = 220;
        else
            cacheHeight = 208;
        for (int i = 0; i < 1; i++)
            if (images[i] == null || cacheHeight != images[i].getHeight()) {
                images[i] = Image.createImage(cacheWidth, cacheHeight);
                graphicsBuffers[i] = images[i].getGraphics();
                graphicsBuffers[i].setColor(0);
                graphicsBuffers[i].fillRect(0, 0, cacheWidth, cacheHeight);
            }

    }

    // Draws only the newly exposed tile columns and rows into the wrap-around buffer,
    // then copies the visible part of it to the screen in up to four pieces.
    private static void drawScrollLayer(int x, int y, int id) {
        // Worked sizes with a 176 by 188 view: columns run from newX to newX + 12 and rows from
        // newY to newY + 12, both inclusive. That is 13 tiles, or 208 pixels, each way, which
        // fills the 208-pixel cache width exactly.
        int newX = x / 16;
        if (x < 0)
            newX -= 1;
        int newY = y / 16;
        if (y < 0)
            newY -= 1;
        int newRight = newX + viewWidth / 16 + 1;
        int newBottom = newY + viewHeight / 16 + 1;
        if (redrawAllTiles) {
            drawTileRegion(graphicsBuffers[id], newX, newY, newRight, newBottom, firstTileLayer[id], lastTileLayer[id], mapWidths[id], mapHeights[id]);
            drawnTileLeft[id] = newX;
            drawnTileTop[id] = newY;
            drawnTileRight[id] = newRight;
            drawnTileBottom[id] = newBottom;
            redrawAllTiles = false;
        } else {
            // Only the strip of columns that came into view is drawn. When the view moved left,
            // that strip runs from the new left edge up to one before the old left edge; otherwise
            // it runs from one past the old right edge to the new right edge.
            if (drawnTileLeft[id] != newX || drawnTileRight[id] != newRight) {
                int minX;
                int maxX;
                if (drawnTileLeft[id] >= newX && drawnTileRight[id] >= newRight) {
                    minX = newX;
                    maxX = drawnTileLeft[id] - 1;
                } else {
                    minX = drawnTileRight[id] + 1;
                    maxX = newRight;
                }
                drawTileRegion(graphicsBuffers[id], minX, newY, maxX, newBottom, firstTileLayer[id], lastTileLayer[id], mapWidths[id], mapHeights[id]);
                drawnTileLeft[id] = newX;
                drawnTileRight[id] = newRight;
            }
            if (drawnTileTop[id] != newY || drawnTileBottom[id] != newBottom) {
                int minY;
                int maxY;
                if (drawnTileTop[id] >= newY && drawnTileBottom[id] >= newBottom) {
                    minY = newY;
                    maxY = drawnTileTop[id] - 1;
                } else {
                    minY = drawnTileBottom[id] + 1;
                    maxY = newBottom;
                }
                drawTileRegion(graphicsBuffers[id], newX, minY, newRight, maxY, firstTileLayer[id], lastTileLayer[id], mapWidths[id], mapHeights[id]);
                drawnTileTop[id] = newY;
                drawnTileBottom[id] = newBottom;
            }
        }
        // The cache wraps around, so a world pixel x sits at x mod cacheWidth, made non-negative.
        // For example, x = 100 gives bufX = 100 and wrapX = (100 + 176) % 208 = 68. The view then
        // crosses the seam: 108 pixels are copied from bufX and 68 pixels from 0, and the second
        // piece lands at viewX + 108.
        int bufX = x % cacheWidth;
        if (bufX < 0)
            bufX += cacheWidth;
        int bufY = y % cacheHeight;
        if (bufY < 0)
            bufY += cacheHeight;
        int wrapX = (bufX + viewWidth) % cacheWidth;
        int wrapY = (bufY + viewHeight) % cacheHeight;
        if (wrapX > bufX) {
            if (wrapY > bufY) {
                // The screen copy is drawn at viewX, viewY, so the playfield starts 32
                // pixels below the top of the screen.
                screenGraphics.drawRegion(images[id], bufX, bufY, viewWidth, viewHeight, 0, viewX, viewY, 0);
            } else {
                screenGraphics.drawRegion(images[id], bufX, bufY, viewWidth, viewHeight - wrapY, 0, viewX, viewY, 0);
                screenGraphics.drawRegion(images[id], bufX, 0, viewWidth, wrapY, 0, viewX, (viewY + viewHeight) - wrapY, 0);
            }
        } else if (wrapY > bufY) {
            screenGraphics.drawRegion(images[id], bufX, bufY, viewWidth - wrapX, viewHeight, 0, viewX, viewY, 0);
            screenGraphics.drawRegion(images[id], 0, bufY, wrapX, viewHeight, 0, (viewX + viewWidth) - wrapX, viewY, 0);
        } else {
            screenGraphics.drawRegion(images[id], bufX, bufY, viewWidth - wrapX, viewHeight - wrapY, 0, viewX, viewY, 0);
            screenGraphics.drawRegion(images[id], bufX, 0, viewWidth - wrapX, wrapY, 0, viewX, (viewY + viewHeight) - wrapY, 0);
            screenGraphics.drawRegion(images[id], 0, bufY, wrapX, viewHeight - wrapY, 0, (viewX + viewWidth) - wrapX, viewY, 0);
            screenGraphics.drawRegion(images[id], 0, 0, wrapX, wrapY, 0, (viewX + viewWidth) - wrapX, (viewY + viewHeight) - wrapY, 0);
        }
    }

    private static void drawTileRegion(Graphics g, int startX, int startY, int endX, int endY, int firstLayer, int lastLayer, int mapWidth, int mapHeight) {
        int fromX = startX * 16 % cacheWidth;
        if (startX < 0 || startX >= mapWidth) {
            int wrappedX;
            if ((wrappedX = startX % mapWidth) < 0) {
                wrappedX += mapWidth;
                fromX = (cacheWidth + fromX) % cacheWidth;
            }
            endX = (wrappedX + endX) - startX;
            startX = wrappedX;
        }
        int fromY = startY * 16 % cacheHeight;
        if (startY < 0 || startY >= mapHeight) {
            int wrappedY;
            if ((wrappedY = startY % mapHeight) < 0) {
                wrappedY += mapHeight;
                fromY = (cacheHeight + fromY) % cacheHeight;
            }
            endY = (wrappedY + endY) - startY;
            startY = wrappedY;
        }
        // Rows past mapHeight wrap to the top, so the map repeats vertically.
        for (int row = startY; row <= endY; row++) {
            int mapRow = row;
            if (row >= mapHeight)
                mapRow %= mapHeight;
            int cellX = fromX;
            int index = mapRow * mapWidth + startX;
            for (int col = startX; col <= endX; col++) {
                // When the row passes the right edge of the map, index steps back one row width,
                // so columns repeat from the left side of the same row.
                if (col == mapWidth)
                    index -= mapWidth;
                // Every layer from index firstLayer through lastLayer, inclusive, is drawn into the
                // same cell, with lower indices drawn first and so lying underneath.
                for (int layer = firstLayer; layer <= lastLayer; layer++)
                    drawCell(g, layer, index, cellX, fromY);

                index++;
                cellX += 16;
                if (cellX >= cacheWidth)
                    cellX -= cacheWidth;
            }

            fromY += 16;
            if (fromY >= cacheHeight)
                fromY -= cacheHeight;
        }

    }

    private static void drawCell(Graphics g, int layer, int index, int cellX, int cellY) {
        int tile;
        // Tile values 240 to 255 are never drawn, so they leave the cached pixels as they are.
        if (((tile = tileData[layer][index] & 255) & 240) != 240) {
            int mirror = 0;
            int x = cellX;
            int y = cellY;
            // Two flip bits per tile, packed four tiles to a byte in the layer three rows further on
            byte flipBits = tileData[layer + 3][index >> 2];
            int orientationBit = 1 << 7 - ((index & 3) << 1);
            if ((flipBits & orientationBit) != 0) {
                mirror = 2;
                y += 16;
            }
            if ((flipBits & orientationBit >> 1) != 0) {
                mirror |= 1;
                x += 16;
            }
            levelTilesets[layer].drawFrame(g, tile, x, y, mirror);
        }
    }

    public static void startShake(int amount) {
        shakeSign = 1;
        shakeY = amount;
    }

    private static void updateCameraFollow() {
        switch (cinematicState) {
            // State 1 freezes following, but shake and the clamping below still apply.
            case 1:
                break;

            default:
                cameraMaxStepX = 11;
                cameraMaxStepY = 11;
                if (cameraDriver != null && cameraDriver.state != 0)
                    cameraDriver.snapCamera();
                else
                    updateCamera();
                // A dirty camera jumps straight to its target and its speed is reset.
                if (cameraDirty) {
                    cameraX = cameraTargetX;
                    cameraY = cameraTargetY;
                    cameraDirty = false;
                    cameraSpeedX = 0;
                    cameraSpeedY = 0;
                } else {
                    if (cameraFocus == player) {
                        if (cinematicState == 2) {
                            if (cameraX == cameraTargetX && cameraY == cameraTargetY)
                                cinematicState = 0;
                        } else if ((player.state == 0 || player.state == 156 || player.state == 111) && eventType != 7) {
                            if (animationTimer - player.lastActionFrame > 1) {
                                cameraSpeedX = 0;
                                cameraSpeedY = 0;
                                break;
                            }
                            if (cameraSpeedX == 0 && cameraSpeedY == 0 && animationTimer - player.lastActionFrame < 8)
                                break;
                            if (player.action == 0 || player.action == 156) {
                                // Positions are 8.8 fixed point. Subtracting 88 and 94, half of
                                // 176 and half of 188, centres the player. The extra 10 pixels and
                                // posZ lift the target by the player's height.
                                cameraTargetX = player.posX >> 8;
                                cameraTargetY = (player.posY >> 8) - 10 - (player.posZ >> 8);
                                cameraTargetX -= 88;
                                cameraTargetY -= 94;
                            }
                        }
                    }
                    int dx = cameraTargetX - cameraX;
                    int dy = cameraTargetY - cameraY;
                    // The speed cap starts at 11 each tick and drops to half the remaining
                    // distance near the target. A distance of 10 caps the step at 5, a distance of
                    // 1 caps it at 1, and a distance of 0 stops the camera.
                    if (Math.abs(dx) <= cameraMaxStepX * 2)
                        if (Math.abs(dx) > 1)
                            cameraMaxStepX = Math.abs(dx) / 2;
                        else
                            cameraMaxStepX = Math.abs(dx);
                    // The speed changes by 3 per tick toward the target, so the camera eases in
                    // rather than jumping.
                    cameraSpeedX += dx > 0 ? 3 : -3;
                    cameraSpeedX = clampInt(cameraSpeedX, -cameraMaxStepX, cameraMaxStepX);
                    if (cameraSpeedX != 0) {
                        // Stop scrolling at tiles of type 30
                        int sideX = cameraSpeedX > 0 ? 2 : 0;
                        int probeX;
                        if (getTileAt(probeX = viewBounds[sideX] + (cameraSpeedX << 8), viewBounds[1]) == 30 || getTileAt(probeX, viewBounds[3]) == 30) {
                            int pixelX = probeX >> 8;
                            // On a blocking tile, the camera snaps to the edge of that tile.
                            // Moving right with the probe at pixel 330 gives 330 - 10 - 176 = 144,
                            // which puts the right edge of the view at 320. Moving left gives 330
                            // + 16 - 10 = 336.
                            cameraX = cameraSpeedX > 0 ? (pixelX - pixelX % 16) - 176 : pixelX + 16 - (pixelX + 16) % 16;
                            cameraSpeedX = 0;
                        }
                    }
                    if (Math.abs(dy) <= cameraMaxStepY * 2)
                        if (Math.abs(dy) > 1)
                            cameraMaxStepY = Math.abs(dy) / 2;
                        else
                            cameraMaxStepY = Math.abs(dy);
                    cameraSpeedY += dy > 0 ? 3 : -3;
                    cameraSpeedY = clampInt(cameraSpeedY, -cameraMaxStepY, cameraMaxStepY);
                    if (cameraSpeedY != 0) {
                        int sideY = cameraSpeedY > 0 ? 3 : 1;
                        int probeY = viewBounds[sideY] + (cameraSpeedY << 8);
                        if (getTileAt(viewBounds[0], probeY) == 30 || getTileAt(viewBounds[2], probeY) == 30) {
                            int pixelY = probeY >> 8;
                            cameraY = cameraSpeedY > 0 ? (pixelY - pixelY % 16) - 188 : pixelY + 16 - (pixelY + 16) % 16;
                            cameraSpeedY = 0;
                        }
                    }
                    cameraX += cameraSpeedX;
                    cameraY += cameraSpeedY;
                }
                // The focus countdown runs only while the camera is still and the focused actor's
                // cameraHoldFrames is 0; at zero it hands the camera focus back to the player.
                if (focusTimeout > 0 && cameraSpeedX == 0 && cameraSpeedY == 0 && (!(cameraFocus instanceof Actor2) || ((Actor2) cameraFocus).cameraHoldFrames == 0) && --focusTimeout == 0)
                    setCameraFocus(player, true, 0);
                break;
        }
        // The shake offset changes sign every tick and shrinks by one on the positive side.
        // startShake(3) gives -3, 2, -2, 1, -1, 0, and then the shake stops.
        if (shakeSign != 0) {
            shakeSign = -shakeSign;
            shakeY = -shakeY;
            if (shakeY > 0)
                shakeY--;
            if (shakeY == 0)
                shakeSign = 0;
        }
        cameraX += shakeX;
        cameraY += shakeY;
        // Clamping comes last so that shake never shows anything outside the level bounds.
        cameraX = clampInt(cameraX, cameraMinX, cameraMaxX);
        cameraY = clampInt(cameraY, cameraMinY, cameraMaxY);
        // These hold the view rectangle in 8.8 fixed point, taken after shake and clamping: left,
        // top, right (cameraX + 175) and bottom (cameraY + 187). The blocking probes above read
        // the leading edge from them.
        viewBounds[0] = cameraX << 8;
        viewBounds[1] = cameraY << 8;
        viewBounds[2] = (cameraX + 175) << 8;
        viewBounds[3] = (cameraY + 187) << 8;
    }

	// Game canvas: camera, scene update, trigger areas, level loading, object spawning and HUD drawing.
    
    public static void updateCamera() {
        // Follows cameraFocus unless it is the player or freeCameraMode is set.
        if (GameCanvas.cameraFocus != GameCanvas.player && !GameCanvas.freeCameraMode) {
            GameCanvas.cameraTargetX = GameCanvas.cameraFocus.posX >> 8;
            // The subtraction binds before the shift, so this is ((y - z) >> 8) - 10 in whole
            // pixels.
            GameCanvas.cameraTargetY = (GameCanvas.cameraFocus.posY - GameCanvas.cameraFocus.posZ >> 8) - 10;
            GameCanvas.cameraMaxStepX = 22;
            GameCanvas.cameraMaxStepY = 22;
        }
        else {
            GameCanvas.cameraMaxStepX = 9;
            GameCanvas.cameraMaxStepY = 9;
            GameCanvas.cameraTargetX = GameCanvas.player.offsetX(5120) >> 8;
            GameCanvas.cameraTargetY = (GameCanvas.player.offsetY(5120) >> 8) - 10 - (GameCanvas.player.posZ >> 8);
            if (GameCanvas.freeCameraMode) {
                GameCanvas.cameraMaxStepX = 16;
                GameCanvas.cameraMaxStepY = 16;
            }
        }
        // Subtracting half the 176-pixel width and half the 188-pixel view height centres the
        // target. A target at pixel (200, 150) with no height gives cameraTargetX 112 and cameraTargetY
        // 46.
        GameCanvas.cameraTargetX -= 88;
        GameCanvas.cameraTargetY -= 94;
    }
    
    // Shifts the view rectangle past runs of tile 30 at its corners, 16 pixels (4096 in 8.8 fixed point) per step.
    private static void alignToTiles() {
        // viewBounds is a rectangle {left, top, right, bottom} in 8.8 fixed point, and each flag
        // tests one corner.
        final boolean topLeft = getTileAt(GameCanvas.viewBounds[0], GameCanvas.viewBounds[1]) == 30;
        final boolean topRight = getTileAt(GameCanvas.viewBounds[2], GameCanvas.viewBounds[1]) == 30;
        final boolean bottomLeft = getTileAt(GameCanvas.viewBounds[0], GameCanvas.viewBounds[3]) == 30;
        final boolean bottomRight = getTileAt(GameCanvas.viewBounds[2], GameCanvas.viewBounds[3]) == 30;
        final boolean leftBlocked = topLeft && bottomLeft;
        // The rectangle moves only when both corners on one side sit on tile 30; a single corner
        // leaves it in place.
        if (leftBlocked || (topRight && bottomRight)) {
            final int dir = leftBlocked ? 4096 : -4096;
            final int x = (dir > 0) ? GameCanvas.viewBounds[0] : GameCanvas.viewBounds[2];
            int dx;
            // Steps a whole tile at a time while both corners of the leading edge still read tile
            // 30.
            for (dx = dir; getTileAt(x + dx, GameCanvas.viewBounds[1]) == 30 && getTileAt(x + dx, GameCanvas.viewBounds[3]) == 30; dx += dir) {}
            // Snaps the moved edge to a 16-pixel tile boundary. Moving right with x=9088 and
            // dx=4096 gives dx=3200, so the left edge lands on 12288. Moving left with x=9088 and
            // dx=-4096 gives dx=-1152, so the right edge lands on 7936, one pixel (256) short of
            // the boundary at 8192.
            dx -= ((dir > 0) ? (x % dir) : (dir + x % dir + 256));
            GameCanvas.cameraX += dx >> 8;
            GameCanvas.viewBounds[0] += dx;
            GameCanvas.viewBounds[2] += dx;
        }
        final boolean topBlocked = topLeft && topRight;
        if (topBlocked || (bottomLeft && bottomRight)) {
            final int dir = topBlocked ? 4096 : -4096;
            final int y = (dir > 0) ? GameCanvas.viewBounds[1] : GameCanvas.viewBounds[3];
            int dy;
            for (dy = dir; getTileAt(GameCanvas.viewBounds[0], y + dy) == 30 && getTileAt(GameCanvas.viewBounds[2], y + dy) == 30; dy += dir) {}
            // Same snapping as for x, applied to the top or bottom edge.
            dy -= ((dir > 0) ? (y % dir) : (dir + y % dir + 256));
            GameCanvas.cameraY += dy >> 8;
            GameCanvas.viewBounds[1] += dy;
            GameCanvas.viewBounds[3] += dy;
        }
    }
    
    public static boolean isInView(final int[] area) {
        return GameObject.overlaps(area, GameCanvas.viewBounds);
    }
    
    /**
     * Passing null restores previousCameraFocus, falling back to the player when none was saved.
     * Passing the current object again changes nothing, including dirty and returnDelay.
     */
    public static void setCameraFocus(final GameObject object, final boolean dirty, final int returnDelay) {
        if (object == null) {
            GameCanvas.cameraFocus = GameCanvas.previousCameraFocus;
            GameCanvas.cameraDirty = dirty;
            if (GameCanvas.cameraFocus == null) {
                GameCanvas.cameraFocus = GameCanvas.player;
            }
            GameCanvas.focusTimeout = returnDelay;
        }
        else if (object != GameCanvas.cameraFocus) {
            GameCanvas.previousCameraFocus = GameCanvas.cameraFocus;
            GameCanvas.cameraFocus = object;
            GameCanvas.cameraDirty = dirty;
            GameCanvas.focusTimeout = returnDelay;
        }
    }
    
    public static int clampInt(final int min, final int value, final int max) {
        return Math.min(Math.max(min, value), max);
    }
    
    /**
     * Every event starts eventFrame at 0, except 18, which starts at 88 and counts down in
     * updateWorld.
     */
    public static void setEvent(final byte type, final int param) {
        GameCanvas.eventType = type;
        GameCanvas.eventParam = param;
        GameCanvas.eventFrame = 0;
        if (type == 18) {
            GameCanvas.eventFrame = 88;
        }
        else if (type != 10) {
            if (type == 11) {
                lockKeys(-1, 3);
            }
            else if (GameCanvas.eventType == 6) {
                setOpValue(GameCanvas.dialogLayoutId, 3, 8, 0);
                final short attribute = getOpValue(GameCanvas.dialogLayoutId, 2, 1);
                int match = -1;
                switch (attribute) {
                    case 1061: {
                        match = 36;
                        break;
                    }
                }
                // Attribute 1061 selects the values 32 and 128; any other selects 16 and 144.
                if (match >= 0) {
                    setOpValue(GameCanvas.dialogLayoutId, 2, 2, 32);
                    setOpValue(GameCanvas.dialogLayoutId, 3, 2, 32);
                    setOpValue(GameCanvas.dialogLayoutId, 3, 7, 128);
                }
                else {
                    setOpValue(GameCanvas.dialogLayoutId, 2, 2, 16);
                    setOpValue(GameCanvas.dialogLayoutId, 3, 2, 16);
                    setOpValue(GameCanvas.dialogLayoutId, 3, 7, 144);
                }
            }
        }
    }
    
    private static void updateWorld() {
        if (GameCanvas.eventType != 0) {
            boolean frozen = false;
            switch (GameCanvas.eventType) {
                // Event 4 moves to 5 for the next frame. With an object id, it animates that
                // object, and this frame only steps objects flagged 0x40000000 or 0x10000.
                case 4: {
                    setEvent((byte) 5, GameCanvas.eventParam);
                    if (GameCanvas.eventParam > 0) {
                        final GameObject object = findEntity(GameCanvas.eventParam);
                        object.animate();
                        frozen = true;
                    }
                    break;
                }
                case 5: {
                    setEvent((byte) 0, 0);
                    break;
                }
                // Event 6 returns without any update, animationTimer included, until more than
                // four frames have passed and the condition reads nonzero. While skipCinematic
                // fast-forwards a skipped cinematic (skippingCinematic), the wait ends at once.
                case 6: {
                    ++GameCanvas.eventFrame;
                    if (!GameCanvas.skippingCinematic && (GameCanvas.eventFrame <= 4 || advanceMessagePage(identity(6), 3, getOpValue(6, 3, 1)) == 0)) {
                        return;
                    }
                    setEvent((byte) 0, 0);
                    GameCanvas.dialogLayoutId = -1;
                    // the box covered the HUD strip, which drawHud repaints only when asked
                    GameCanvas.hudDirty = true;
                    if (GameCanvas.focusActor != null) {
                        GameCanvas.focusActor.sendEvent(GameCanvas.player, 1, 0, 0, 0);
                        // sendEvent may start a new event; if it does, the rest of this frame is
                        // skipped.
                        if (GameCanvas.eventType != 0) {
                            return;
                        }
                    }
                    break;
                }
                case 9: {
                    // Event 9 processes only movement and ends when both scroll offsets reach
                    // zero.
                    updateCameraFollow();
                    if (GameCanvas.cameraSpeedX == 0 && GameCanvas.cameraSpeedY == 0) {
                        setEvent((byte) 0, 0);
                    }
                    return;
                }
                // Counting 88 down to -32 in steps of 4 takes 30 frames; event 19 climbs from 0 to
                // 88 in 22.
                case 18: {
                    if (GameCanvas.eventFrame > -32) {
                        GameCanvas.eventFrame -= 4;
                        break;
                    }
                    setEvent((byte) 0, 0);
                    break;
                }
                case 19: {
                    if (GameCanvas.eventFrame < 88) {
                        GameCanvas.eventFrame += 4;
                        break;
                    }
                    setEvent((byte) 0, 0);
                    break;
                }
            }
            if (frozen) {
                for (int i = 0; i < GameCanvas.objectCount; ++i) {
                    final GameObject obj = GameCanvas.objects[i];
                    if ((obj.flags & 0x40010000) != 0x0) {
                        obj.step();
                    }
                }
                ++GameCanvas.animationTimer;
                return;
            }
        }
        ++GameCanvas.animationTimer;
        final int size = GameCanvas.activeList.size();
        for (int j = 0; j < size; ++j) {
            final GameObject obj = (GameObject)GameCanvas.activeList.elementAt(j);
            obj.step();
            obj.postStep();
        }
        // Trigger areas are checked after every active object has stepped and before dead entries
        // are pruned.
        updateTriggerAreas();
        int activeCount = GameCanvas.activeList.size();
        for (int j = 0; j < activeCount; ++j) {
            final GameObject obj = (GameObject)GameCanvas.activeList.elementAt(j);
            // An entry stays while its 0x8030000 bits are exactly 0x10000 or it reports alive.
            // Otherwise it leaves both lists.
            if ((obj.flags & 0x8030000) == 0x10000 || obj.isAlive()) {
                if ((obj.flags & 0x40000000) == 0x0 && (obj.flags & GameObject.ACTIVE) != 0x0) {
                    // During event 23, ActiveObjects and type 13 objects get neither AI nor
                    // animation.
                    final boolean runsAi = obj instanceof Actor2 && (GameCanvas.eventType != 23 || (!(obj instanceof ActiveObject) && obj.type != 13));
                    if (runsAi) {
                        final Actor2 actor = (Actor2)obj;
                        actor.updateState();
                        // A type-1 Actor2 keeps its state update but skips AI and movement while
                        // paused.
                        if (!GameCanvas.isFrozen || actor.type != 1) {
                            actor.updateAi();
                            actor.applyMovement();
                        }
                    }
                    if (GameCanvas.eventType != 23 || (!(obj instanceof ActiveObject) && obj.type != 13)) {
                        obj.animate();
                    }
                }
            }
            else {
                GameCanvas.activeActors.removeElement(obj);
                GameCanvas.activeList.removeElementAt(j);
                // Steps back after removeElementAt so the element that slid into slot j is not
                // skipped.
                --j;
                --activeCount;
            }
        }
        runScripts();
        updateCameraFollow();
        processEventQueue();
    }
    
    /**
     * Each area is {left, top, right, bottom, latch}. The latch is 65536 while the area overlaps
     * viewBounds and 0 otherwise, so waking and deactivating each fire once per crossing.
     */
    private static void updateTriggerAreas() {
        for (int i = 0; i < GameCanvas.triggerAreaCount; ++i) {
            final int[] triggerArea = GameCanvas.triggerAreas[i];
            if (isInView(triggerArea)) {
                if (GameCanvas.triggerAreas[i][4] == 0) {
                    GameCanvas.triggerAreas[i][4] = 65536;
                    for (int j = 0; j < GameCanvas.objectCount; ++j) {
                        final GameObject obj = GameCanvas.objects[j];
                        // Objects with any bit of 0x8030080 set are not woken.
                        if ((obj.flags & 0x8030080) == 0x0 && GameObject.isInside(obj.posX, obj.posY, triggerArea)) {
                            obj.activate();
                        }
                    }
                }
            }
            else if (GameCanvas.triggerAreas[i][4] != 0) {
                GameCanvas.triggerAreas[i][4] = 0;
                final int size = GameCanvas.activeList.size();
                for (int j = 0; j < size; ++j) {
                    final GameObject obj = (GameObject)GameCanvas.activeList.elementAt(j);
                    // On leaving, only the active list is scanned, and objects with 0x8000000 or
                    // 0x80 set stay active.
                    if ((obj.flags & 0x8000080) == 0x0 && GameObject.isInside(obj.posX, obj.posY, triggerArea)) {
                        obj.setActive(false);
                    }
                }
            }
        }
    }
    
    /**
     * Orders by smaller y first, then smaller z on a tie; equal keys give false.
     */
    private static boolean isBefore(final GameObject object1, final GameObject object2) {
        if (object1.posY < object2.posY) {
            return true;
        }
        if (object1.posY == object2.posY && object1.posZ < object2.posZ) {
            return true;
        }
        return false;
    }
    
    private static void drawSortedObjects() {
        GameCanvas.hudCount = 0;
        GameCanvas.drawList.removeAllElements();
        // drawList is rebuilt as the draw list in three bands. [0, firstBandEnd) holds 0x1000
        // objects, [firstBandEnd, topBandStart) ordinary ones and [topBandStart, end) 0x800 ones,
        // and later bands draw over earlier ones.
        int firstBandEnd = 0;
        int topBandStart = 0;
        int i = 0;
        while (i < GameCanvas.objectCount) {
            final GameObject obj = GameCanvas.objects[i];
            if (obj.sprite != null && (obj.flags & 0x8000008) == 0x0) {
                // Type 15 is drawn even when its bounds lie outside viewBounds.
                if (obj.type == 15 || isInView(obj.bounds())) {
                    final int y = obj.posY;
                    if ((obj.flags & 0x4000) != 0x0) {
                        // 0x4000 objects draw at once, so they end up beneath every listed object.
                        obj.draw(GameCanvas.screenGraphics);
                    }
                    else if ((obj.flags & 0x800) != 0x0) {
                        int j = topBandStart;
                        // The top band is ordered by y alone, and an equal y goes after existing
                        // entries.
                        while (j < GameCanvas.drawList.size() && y >= ((GameObject)GameCanvas.drawList.elementAt(j)).posY) {
                            ++j;
                        }
                        GameCanvas.drawList.insertElementAt(obj, j);
                    }
                    else if ((obj.flags & 0x1000) != 0x0) {
                        int j;
                        for (j = 0; j < firstBandEnd; ++j) {
                            if (isBefore(obj, (GameObject)GameCanvas.drawList.elementAt(j))) {
                                break;
                            }
                        }
                        GameCanvas.drawList.insertElementAt(obj, j);
                        // Inserting into the first band shifts the middle band, so both bounds
                        // advance.
                        ++firstBandEnd;
                        ++topBandStart;
                    }
                    else {
                        int j;
                        // isBefore is strict, so objects with equal y and z keep their scan order.
                        for (j = firstBandEnd; j < topBandStart; ++j) {
                            if (isBefore(obj, (GameObject)GameCanvas.drawList.elementAt(j))) {
                                break;
                            }
                        }
                        GameCanvas.drawList.insertElementAt(obj, j);
                        ++topBandStart;
                    }
                }
            }
            ++i;
        }
        final int size = GameCanvas.drawList.size();
        for (i = 0; i < size; ++i) {
            ((GameObject)GameCanvas.drawList.elementAt(i)).draw(GameCanvas.screenGraphics);
        }
    }
    
    private static void drawWorld() {
        // Event 20 skips the world view, so only the HUD layer is drawn.
        if (GameCanvas.eventType != 20) {
            // While blankFrames counts down, the view is blanked. On reaching 0, it moves to event 5
            // with eventFrame at 255.
            if (GameCanvas.blankFrames > 0) {
                GameCanvas.screenGraphics.setColor(0);
                GameCanvas.screenGraphics.fillRect(0, 32, 176, 188);
                --GameCanvas.blankFrames;
                if (GameCanvas.blankFrames == 0) {
                    setEvent((byte) 5, GameCanvas.eventParam);
                    GameCanvas.eventFrame = 255;
                }
            }
            else {
                drawScrollLayer(GameCanvas.cameraX - GameCanvas.cameraOriginX, GameCanvas.cameraY - GameCanvas.cameraOriginY, 0);
            }
            // The world view is 176x188 starting at screen row 32, and rows 0-31 hold the HUD.
            GameCanvas.screenGraphics.setClip(0, 32, 176, 188);
            // This maps world pixel (cameraX, cameraY) to screen (0, 32). translate adds to the
            // current origin, so the inverse call below must follow.
            GameCanvas.screenGraphics.translate(-GameCanvas.cameraX + 0, -GameCanvas.cameraY + 32);
            drawSortedObjects();
            drawEvents(-1);
            GameCanvas.screenGraphics.translate(GameCanvas.cameraX - 0, GameCanvas.cameraY - 32);
            // A flash (flashScreen) covers the view in white, one frame per count.
            if (GameCanvas.flashFrames > 0) {
                GameCanvas.screenGraphics.setColor(0xFFFFFF);
                GameCanvas.screenGraphics.fillRect(0, 32, 176, 188);
                --GameCanvas.flashFrames;
            }
        }
        GameCanvas.screenGraphics.setClip(0, 0, 176, 220);
        // Regeneration runs only with no event and gameState 2. slotStats[slot][8] and [9] cap
        // health and energy, and regeneration stops once both are reached.
        if (Actor.regenerating && GameCanvas.eventType == 0 && GameCanvas.gameState == 2) {
            if (GameCanvas.player.health < GameCanvas.slotStats[GameCanvas.currentSlot][8]) {
                GameCanvas.player.health += Actor.healthRegen;
            }
            if (GameCanvas.player.health >= GameCanvas.slotStats[GameCanvas.currentSlot][8]) {
                GameCanvas.player.health = GameCanvas.slotStats[GameCanvas.currentSlot][8];
            }
            if (GameCanvas.player.energy < GameCanvas.slotStats[GameCanvas.currentSlot][9]) {
                GameCanvas.player.energy += Actor.energyRegen;
            }
            // clamped as health is, so the last step cannot leave energy above the cap
            if (GameCanvas.player.energy >= GameCanvas.slotStats[GameCanvas.currentSlot][9]) {
                GameCanvas.player.energy = GameCanvas.slotStats[GameCanvas.currentSlot][9];
            }
            if (GameCanvas.player.health >= GameCanvas.slotStats[GameCanvas.currentSlot][8] && GameCanvas.player.energy >= GameCanvas.slotStats[GameCanvas.currentSlot][9]) {
                Actor.regenerating = false;
            }
        }
        // cinematicBarTimer: +4 a frame up to 32 while cinematicState is 1, else -4. The fixed
        // bottom bar shows while it is positive; at 0, loadingTipId is dropped and hudDirty set.
        if (GameCanvas.cinematicState == 1 && GameCanvas.cinematicBarTimer < 32) {
            GameCanvas.cinematicBarTimer += 4;
        }
        drawHud(GameCanvas.screenGraphics);
        if (GameCanvas.cinematicBarTimer > 0) {
            GameCanvas.screenGraphics.setColor(-16777216);
            GameCanvas.screenGraphics.fillRect(0, 200, 176, 20);
            if (GameCanvas.cinematicState != 1) {
                GameCanvas.cinematicBarTimer -= 4;
                if (GameCanvas.cinematicBarTimer > 94) {
                    if (GameCanvas.loadingTipId >= 0) {
                        drawLineRange(GameCanvas.screenGraphics, getString(GameCanvas.loadingTipId), 88, 78, 17, 1, 0, 144, 0, 255);
                    }
                }
                else if (GameCanvas.cinematicBarTimer <= 0) {
                    GameCanvas.loadingTipId = -1;
                    GameCanvas.hudDirty = true;
                }
            }
            else if (GameCanvas.cinematicBarTimer >= 32 && GameCanvas.cinematicSkippable) {
                drawButton(GameCanvas.screenGraphics, 2, GameCanvas.skipButtonFrame);
            }
            drawButton(GameCanvas.screenGraphics, 0, GameCanvas.menuButtonFrame);
        }
        if (GameCanvas.overlayTextId > 0) {
            GameCanvas.screenGraphics.setClip(0, 60, 176, 200);
            drawLineRange(GameCanvas.screenGraphics, getString(GameCanvas.overlayTextId), 88, GameCanvas.textScrollY / 1000, 17, 1, 0, 160, 0, 50);
            GameCanvas.screenGraphics.setClip(0, 32, 176, 188);
            // The overlay text shows for one frame only; script code 7 sets it again each frame.
            GameCanvas.overlayTextId = -1;
        }
        if (GameCanvas.dialogLayoutId != -1) {
            GameCanvas.screenGraphics.setClip(0, 0, 176, 220);
            int layout = GameCanvas.dialogLayoutId;
            // The popup grows over three frames through slots 18, 19 and 20, moving from the actor
            // toward (88, 0). An actor at screen x 40 sits at x 56 on frame 1. It plays only when
            // focusActor differs from previousFocus, and with no popup shown the two are kept
            // equal.
            if (GameCanvas.eventFrame < 3 && GameCanvas.previousFocus != GameCanvas.focusActor) {
                if (GameCanvas.eventFrame == 0) {
                    layout = identity(18);
                }
                else if (GameCanvas.eventFrame == 1) {
                    layout = identity(19);
                }
                else if (GameCanvas.eventFrame == 2) {
                    layout = identity(20);
                    GameCanvas.previousFocus = GameCanvas.focusActor;
                }
                if (GameCanvas.focusActor != null) {
                    final int popupX = (GameCanvas.focusActor.posX >> 8) - GameCanvas.cameraX;
                    int popupY = (GameCanvas.focusActor.posY >> 8) - GameCanvas.cameraY - 20;
                    // Keeps the popup start below the HUD strip.
                    if (popupY < 32) {
                        popupY = 32;
                    }
                    setOpValue(layout, 0, 1, popupX + (88 - popupX) * GameCanvas.eventFrame / 3);
                    setOpValue(layout, 0, 2, popupY + (0 - popupY) * GameCanvas.eventFrame / 3);
                }
            }
            drawLayout(GameCanvas.screenGraphics, layout);
        }
        else {
            GameCanvas.previousFocus = GameCanvas.focusActor;
        }
        if (GameCanvas.eventType == 18 || GameCanvas.eventType == 19) {
            int x;
            int y;
            // With no object, the spotlight centres on the view, half of 176 by 188.
            if (GameCanvas.eventParam > 0) {
                final GameObject object = findEntity(GameCanvas.eventParam);
                x = (object.posX >> 8) - GameCanvas.cameraX;
                y = (object.posY >> 8) - GameCanvas.cameraY;
            }
            else {
                x = 88;
                y = 94;
            }
            drawSpotlight(GameCanvas.screenGraphics, x, y, GameCanvas.eventFrame);
        }
    }
    
    private static void drawHud(final Graphics graphics) {
        if (GameCanvas.gameState == 2) {
            drawButton(graphics, 2, GameCanvas.menuButtonFrame);
            drawButton(graphics, 0, GameCanvas.hudLeftButtonFrame);
        }
        // The HUD strip is redrawn only when health, energy or slotStats[slot][10] change, or when
        // hudDirty forces it.
        if (GameCanvas.shownHealth != GameCanvas.player.health || GameCanvas.shownEnergy != GameCanvas.player.energy || GameCanvas.shownExperience != GameCanvas.slotStats[GameCanvas.currentSlot][10]) {
            GameCanvas.hudDirty = true;
        }
        if (GameCanvas.hudDirty) {
            graphics.setClip(0, 0, 176, 32);
            if (GameCanvas.shownHealth != GameCanvas.player.health) {
                GameCanvas.shownHealth = GameCanvas.player.health;
            }
            if (GameCanvas.shownEnergy != GameCanvas.player.energy) {
                GameCanvas.shownEnergy = GameCanvas.player.energy;
            }
            if (GameCanvas.shownExperience != GameCanvas.slotStats[GameCanvas.currentSlot][10]) {
                GameCanvas.shownExperience = GameCanvas.slotStats[GameCanvas.currentSlot][10];
            }
            // A zero focusCount goes to -1, so the slot 43 overlay below runs only while a positive
            // count remains, once per redraw.
            if (GameCanvas.focusCount == 0) {
                --GameCanvas.focusCount;
            }
            for (int i = 0; i < GameCanvas.skillSlots.length; ++i) {
                // A row whose skillSlots entry is -1 shows 24 and gets 1 in field 7. Otherwise it
                // shows the skill's icon and gets 1 only when the player lacks the energy for it.
                setOpValue(identity(22), i + 1, 2, (GameCanvas.skillSlots[i][0] < 0) ? 24 : getSkillIcon(getSlotSkill(i)));
                if (GameCanvas.skillSlots[i][0] != -1) {
                    setOpValue(identity(22), i + 1, 7, hasEnergyForSkill(GameCanvas.skillSlots[i][0], GameCanvas.player) ? 0 : 1);
                }
                else {
                    setOpValue(identity(22), i + 1, 7, 1);
                }
            }
            // Health and energy are written back to the slot as shorts.
            GameCanvas.slotStats[GameCanvas.currentSlot][3] = (short)GameCanvas.player.health;
            GameCanvas.slotStats[GameCanvas.currentSlot][4] = (short)GameCanvas.player.energy;
            // Bars are 67 units long, so 30 health against a cap of 60 gives 33.
            setOpValue(identity(23), 3, 7, GameCanvas.player.health * 67 / GameCanvas.slotStats[GameCanvas.currentSlot][8]);
            setOpValue(identity(23), 4, 7, GameCanvas.player.energy * 67 / GameCanvas.slotStats[GameCanvas.currentSlot][9]);
            int barLength;
            // A zero in [11] gives an empty bar instead of a division.
            if (GameCanvas.slotStats[GameCanvas.currentSlot][11] == 0) {
                barLength = 0;
            }
            else {
                // Splits 30 units between the two parts. [10]=5 and [11]=20 give 7 and 23, each
                // clamped to 0..30.
                barLength = GameCanvas.slotStats[GameCanvas.currentSlot][10] * 30 / GameCanvas.slotStats[GameCanvas.currentSlot][11];
            }
            final int restLength = 30 - barLength;
            setOpValue(identity(23), 5, 6, (restLength > 0) ? ((restLength > 30) ? 30 : restLength) : 0);
            setOpValue(identity(23), 5, 8, (barLength > 0) ? ((barLength > 30) ? 30 : barLength) : 0);
            drawLayout(graphics, identity(23));
            drawString(graphics, new StringBuffer().append("").append(getItemCount(GameCanvas.potionItem)).toString(), 167, 3, 5, 0, 8);
            drawString(graphics, new StringBuffer().append("").append(GameCanvas.slotStats[GameCanvas.currentSlot][21]).toString(), 85, 19, 5, 0, 8);
            if (GameCanvas.focusCount > 0) {
                --GameCanvas.focusCount;
                drawLayout(graphics, identity(43));
            }
            GameCanvas.hudDirty = false;
            graphics.setClip(0, 0, 176, 220);
        }
    }
    
    private static void drawLabels(final Graphics graphics, final int leftTextId, final int rightTextId) {
        final String text = getString(leftTextId);
        final String text2 = getString(rightTextId);
        drawString(graphics, text, 1, 210, 4, 0, 0);
        drawString(graphics, text2, 175, 210, 8, 0, 0);
    }
    
    /**
     * Each record is one count byte N followed by N little-endian shorts: type, id, then params x,
     * y, flags and an optional animation. For example, 05 01 00 05 00 40 00 20 00 00 00 is a
     * type-1 object with id 5 at pixel (64, 32). loadStep is a short, so the data must stay under
     * 32768 bytes.
     */
    private static void loadLevel(final DataInputStream stream, final int bytes) {
        try {
            GameCanvas.spriteLoadMask = 4714412352L;
            final byte[] data = new byte[bytes];
            stream.read(data);
            // There is room for 300 objects and 15 trigger areas. An index past either throws,
            // which ends the load in the catch below. Only earlier records are kept, and
            // sortEntities is not run.
            GameCanvas.objects = new GameObject[300];
            GameCanvas.objectCount = 0;
            GameCanvas.triggerAreas = new int[15][];
            GameCanvas.triggerAreaCount = 0;
            short loadStep = 0;
            while (loadStep < bytes) {
                final short countPos = loadStep;
                loadStep++;
                final short[] args = new short[data[countPos] & 0xFF];
                for (int l = 0; l < args.length; ++l) {
                    final short lowPos = loadStep;
                    final short highPos = (short)(loadStep + 1);
                    final int low = data[lowPos] & 0xFF;
                    loadStep = (short)(highPos + 1);
                    args[l] = (short)(low | (data[highPos] & 0xFF) << 8);
                }
                final GameObject obj = createObject(args);
                // When objectIdFilter is set, a non-player ActiveObject is kept only if its id
                // appears positively before any negated entry for it.
                if (GameCanvas.objectIdFilter != null && obj.type != 1 && obj instanceof ActiveObject) {
                    boolean kept = false;
                    for (int i = 0; i < GameCanvas.objectIdFilter.length; ++i) {
                        if (obj.id == GameCanvas.objectIdFilter[i]) {
                            kept = true;
                            break;
                        }
                        if (obj.id == -GameCanvas.objectIdFilter[i]) {
                            break;
                        }
                    }
                    if (!kept) {
                        continue;
                    }
                }
                // Type 83 records become trigger areas, not objects. params[3] and [4] give the
                // width and height in pixels.
                if (obj.type == 83) {
                    GameCanvas.triggerAreas[GameCanvas.triggerAreaCount] = new int[5];
                    GameCanvas.triggerAreas[GameCanvas.triggerAreaCount][0] = obj.posX;
                    GameCanvas.triggerAreas[GameCanvas.triggerAreaCount][1] = obj.posY;
                    GameCanvas.triggerAreas[GameCanvas.triggerAreaCount][2] = obj.posX + (obj.params[3] << 8);
                    GameCanvas.triggerAreas[GameCanvas.triggerAreaCount][3] = obj.posY + (obj.params[4] << 8);
                    ++GameCanvas.triggerAreaCount;
                }
                else {
                    GameCanvas.objects[GameCanvas.objectCount] = obj;
                    ++GameCanvas.objectCount;
                }
                if (obj.sprite != null) {
                    // Sets one bit per sprite index in use; 1L << n uses only the low six bits of
                    // n.
                    GameCanvas.spriteLoadMask |= 1L << obj.sprite.format;
                }
            }
            sortEntities(0);
        }
        catch (final Exception ex) {}
    }
    
    private static GameObject createObject(final short[] args) {
        int index = 0;
        GameObject obj = null;
        final short type = args[index++];
        final short id = args[index++];
        // args needs at least five entries, since params[0] to [2] are read below.
        final short[] params = new short[args.length - 2];
        for (int l = 0; l < params.length; ++l) {
            params[l] = args[index++];
        }
        switch (type) {
            case 1: {
                obj = (GameCanvas.player = new Actor());
                break;
            }
            case 0: {
                obj = new GameObject();
                break;
            }
            case 5:
            case 7:
            case 10:
            case 39:
            case 43:
            case 47:
            case 58: {
                obj = new ActiveObject();
                break;
            }
            case 2:
            case 8:
            case 15:
            case 21:
            case 28:
            case 31:
            case 44:
            case 48:
            case 63:
            case 86:
            case 90:
            case 108: {
                obj = new Actor2();
                break;
            }
            case 24: {
                // Type 24 becomes an Actor2 only when bit 0x10 of params[2] is set.
                if ((params[2] & 0x10) != 0x0) {
                    obj = new Actor2();
                    break;
                }
                obj = new GameObject();
                break;
            }
            default: {
                obj = new GameObject();
                break;
            }
        }
        obj.type = type;
        obj.id = id;
        obj.params = params;
        // Positions are stored in 8.8 fixed point, so pixel 64 becomes 16384.
        obj.startX = obj.posX = obj.params[0] << 8;
        obj.startY = obj.posY = obj.params[1] << 8;
        // The mask stops a negative short from setting the high flag bits; -32768 adds 0x8000, not
        // 0xFFFF8000.
        obj.flags |= (obj.params[2] & 0xFFFF);
        assignSprite(type, obj);
        // params[3], when present, is the starting animation. The sprite is checked only after
        // assignSprite has run.
        if (obj.params.length > 3 && obj.sprite != null) {
            obj.setAction(obj.params[3]);
        }
        return obj;
    }
    
    private static void cleanupObjects() {
        for (int i = 0; i < GameCanvas.objectCount; ++i) {
            final GameObject object = GameCanvas.objects[i];
            boolean reset = false;
            // An object is removed when its top two flag bits are exactly 0x80000000, unless it is
            // type 24. spawnActor sets that bit, so spawned actors are removed here.
            if ((object.flags & 0xC0000000) != 0x80000000 || object.type == 24) {
                if (object instanceof ActiveObject && object.type != 1) {
                    reset = false;
                    object.flags |= GameObject.SOLID;
                    object.setActive(false);
                }
                else if (object.type == 31) {
                    // Only type 31 is reset. createObject always builds type 31 as an Actor2,
                    // which the cast below relies on.
                    reset = true;
                }
                if (reset) {
                    assignSprite(object.type, object);
                    object.flags &= 0xFFFDFFFF;
                    object.flags &= 0xFFFFFFF7;
                    ((Actor2)object).setState(0);
                    object.reset();
                }
            }
            else {
                removeObject(object);
                // Re-examines slot i, which now holds the object moved in from the end.
                --i;
            }
        }
    }
    
    /**
     * Swaps the last object into the freed slot, so order is not kept, then re-sorts from the slot
     * before, or from slot 0.
     */
    public static void removeObject(final GameObject object) {
        int i = GameCanvas.objectCount;
        while (--i >= 0) {
            if (GameCanvas.objects[i] == object) {
                --GameCanvas.objectCount;
                GameCanvas.objects[i] = GameCanvas.objects[GameCanvas.objectCount];
                GameCanvas.objects[GameCanvas.objectCount] = null;
                sortEntities(Math.max(i - 1, 0));
                return;
            }
        }
    }
    
    /**
     * posX and posY are taken as 8.8 fixed point. The id is minObjectId plus the slot count. The
     * 0x80000080 flags make cleanupObjects remove the object and keep trigger areas from toggling
     * it.
     */
    public static Actor2 spawnActor(final int type, final int sprite, final int posX, final int posY) {
        Actor2 obj;
        // Type 10 becomes an ActiveObject with flag 0x10 and skips reset().
        if (type == 10) {
            final ActiveObject active = new ActiveObject();
            obj = active;
            active.flags |= GameObject.SOLID;
        }
        else {
            obj = new Actor2();
        }
        obj.id = GameCanvas.minObjectId + GameCanvas.objectCount;
        GameCanvas.objects[GameCanvas.objectCount++] = obj;
        obj.type = type;
        if (sprite != -1) {
            obj.sprite = GameCanvas.sprites[sprite];
        }
        obj.flags |= 0x80000080;
        obj.posX = posX;
        obj.posY = posY;
        if (type != 10) {
            obj.reset();
        }
        obj.init();
        obj.activate();
        obj.setState(0);
        return obj;
    }

   /**
    * Copies type, flags and params from the template into a new entity (targetId -1) or an
    * existing one. With no template, the copy is returned without those fields changed.
    */
   public static Actor2 cloneEntity(int templateId, int targetId) {
      GameObject template = findEntity(templateId);
      Actor2 copy;
      if (targetId == -1) {
         copy = new Actor2();
         // minObjectId + objectCount equals the last id plus one, so the new entity is appended in
         // sorted order and minObjectId still holds.
         copy.id = minObjectId + objectCount;
         objects[objectCount++] = copy;
      } else {
         copy = (Actor2) findEntity(targetId);
      }
      if (template != null) {
         copy.type = template.type;
         copy.baseType = template.type;
         copy.flags = template.flags;
         // The params array is a fresh copy, and the copy's link is cleared even when the template
         // has one.
         copy.params = new short[template.params.length];
         copy.link = null;
         System.arraycopy(template.params, 0, copy.params, 0, copy.params.length);
      }
      return copy;
   }

   public static void assignSprite(int kind, GameObject entity) {
      entity.sprite = null;
      if (1 == kind) {
         // Kind 1 also sets bit 23 of spriteLoadMask.
         spriteLoadMask |= 0x800000L;
      }
      if (0 == kind) {
         entity.sprite = sprites[entity.params[4]];
      } else if (8 == kind) {
         entity.sprite = sprites[entity.params[12]];
      } else if (28 == kind) {
         if (entity.params[4] == 1) {
            entity.sprite = sprites[6];
         } else {
            entity.sprite = sprites[9];
         }
      } else if (90 == kind) {
         entity.sprite = sprites[entity.params[4]];
      } else if (48 == kind) {
         entity.sprite = sprites[entity.params[4]];
      } else if (40 == kind) {
         if (entity.params[8] == 1) {
            entity.sprite = sprites[6];
         }
      } else if (23 == kind) {
         if (entity.params[9] != 1 && entity.params[9] != 2) {
            entity.sprite = sprites[24];
         }
      } else if (27 == kind) {
         if (entity.params[5] == 11) {}
      } else if (7 == kind) {
         entity.sprite = sprites[entity.params[10]];
      }
      // Fall back to the default sprite of the entity's type.
      byte defaultSprite = defaultSpriteByType[entity.type];
      // A negative entry means the type has no default sprite.
      if (entity.sprite == null && defaultSprite >= 0) {
         entity.sprite = sprites[defaultSprite];
      }
   }

   /**
    * Exchange sort of the entities from index from onward into ascending id order, which
    * findEntity requires.
    */
   private static void sortEntities(int from) {
      for (int i = from; i < objectCount - 1; i++) {
         for (int j = i; j < objectCount; j++) {
            if (objects[i].id > objects[j].id) {
               GameObject swap = objects[i];
               objects[i] = objects[j];
               objects[j] = swap;
            }
         }
      }
      // This keeps the findEntity bound valid: with ids {3, 5, 6}, minObjectId becomes 6 - 3 + 1 = 4.
      // It needs at least one entity.
      minObjectId = objects[objectCount - 1].id - objectCount + 1;
   }

   // Binary search over the entities sorted by id.
   public static GameObject findEntity(int id) {
      if (id <= 0) {
         return null;
      }
      // Ids are positive, unique and ascending, so the entity with this id can sit no higher than
      // index id - 1. The search starts at that upper bound.
      int high = Math.min(objectCount - 1, id);
      // Index k holds an id of at most minObjectId + k, so the wanted id cannot lie before index id -
      // minObjectId. With ids {3, 5, 6} and minObjectId 4, finding 5 searches indices 0..2 and hits on the
      // second probe.
      int low = Math.max(0, id - minObjectId - 1);
      int index = high;
      while (low <= high) {
         int currentId;
         if ((currentId = objects[index].id) > id) {
            // Bounds move to the probed index rather than past it, so the loop ends only on a hit
            // or when the midpoint stops changing.
            high = index;
         } else {
            if (currentId >= id) {
               return objects[index];
            }
            low = index;
         }
         int middle = (low + high) / 2;
         if (index == middle) {
            break;
         }
         index = middle;
      }
      return null;
   }

   public static GameObject activateEntity(int id) {
      if (id > 0) {
         GameObject entity;
         // An entity with bit 31 of flags set is not activated. In that case, or when no live
         // entity has the id, the script with this id is started if its timer is negative (not
         // running), and null is returned.
         if ((entity = findEntity(id)) != null && (entity.flags & 0x80000000) == 0) {
            entity.activate();
            return entity;
         }
         int slot;
         if ((slot = findScriptIndex(id)) >= 0 && scriptTimers[slot] < 0) {
            startScript(slot);
         }
      }
      return null;
   }

   public static GameObject setEntityEnabled(int id, boolean enabled) {
      if (id > 0) {
         GameObject entity;
         if ((entity = findEntity(id)) != null && (entity.flags & 0x80000000) == 0) {
            entity.setActive(enabled);
            return entity;
         }
         int slot;
         if ((slot = findScriptIndex(id)) >= 0) {
            // When no live entity takes the call, bit 1 of the slot flags is cleared whatever
            // enabled is.
            scriptFlags[slot] &= ~2;
         }
      }
      return null;
   }

   private static void updateKeyState() {
      // Releases deferred on the previous update take effect only now, after the press edge has
      // been reported for a whole update. A press and release between two updates gives
      // justPressedKeys on the first update and justReleasedKeys on the second.
      heldKeys &= ~clearedKeys;
      clearedKeys = releasedKeys;
      releasedKeys = 0;
      justPressedKeys = ~prevHeldKeys & heldKeys;
      justReleasedKeys = prevHeldKeys & ~heldKeys;
      prevHeldKeys = heldKeys;
      // This runs every update and can go below zero; a lock is active only while the count is
      // positive.
      keyLockCount--;
   }

   public final void keyPressed(int keyCode) {
      int mask = keyCodeToMask(keyCode);
      // While a lock runs, the locked keys are ignored on both press and release.
      if (keyLockCount > 0 && (keyLockMask & mask) != 0) {
         return;
      }
      heldKeys |= mask;
      // A new press cancels a deferred release of the same key.
      clearedKeys &= ~mask;
      int bit = bitIndex(mask);
      // Frames since the previous press of this key, stored under the key's bit position.
      keyPressIntervals[bit] = animationTimer - keyPressTimes[bit];
      keyPressTimes[bit] = animationTimer;
   }

   public final void keyRepeated(int keyCode) {}

   public final void keyReleased(int keyCode) {
      int mask = keyCodeToMask(keyCode);
      if (keyLockCount > 0 && (keyLockMask & mask) != 0) {
         return;
      }
      if ((mask & prevHeldKeys) == 0) {
         // This update has not seen the press yet. Clearing heldKeys now would lose the tap, so
         // the release waits until the update after next.
         releasedKeys |= mask;
         return;
      }
      heldKeys &= ~mask;
   }

   public static void lockKeys(int keyLockMask, int keyLockFrames) {
      GameCanvas.keyLockMask = keyLockMask;
      GameCanvas.keyLockCount = keyLockFrames;
      // Locked keys also lose their current held and edge state.
      clearKey(GameCanvas.keyLockMask);
   }

   private static boolean isKeyHeld(int mask) {
      if ((heldKeys & mask) != 0) {
         return true;
      }
      return false;
   }

   public static boolean isKeyPressed(int mask) {
      if ((justPressedKeys & mask) != 0) {
         return true;
      }
      return false;
   }

   public static boolean isKeyDown(int mask) {
      // Also true on the update that reports a key's press edge.
      if (((heldKeys | justPressedKeys) & mask) != 0) {
         return true;
      }
      return false;
   }

   public static boolean anyKeyPressed() {
      if (justPressedKeys != 0) {
         return true;
      }
      return false;
   }

   private static void resetKeys() {
      heldKeys = 0;
      prevHeldKeys = 0;
      justPressedKeys = 0;
      justReleasedKeys = 0;
      clearedKeys = 0;
      releasedKeys = 0;
   }

   private static void clearKey(int mask) {
      System.out.println(" clearKey " + mask);
      int keep = ~mask;
      heldKeys &= keep;
      prevHeldKeys &= keep;
      justPressedKeys &= keep;
      justReleasedKeys &= keep;
      clearedKeys &= keep;
      releasedKeys &= keep;
   }

   private static int keyCodeToMask(int keyCode) {
      // Negative codes fold onto positive ones, so -1 and 1 give the same mask.
      if (keyCode < 0) {
         keyCode = -keyCode;
      }
      switch (keyCode) {
         case 1:
            return 1024;
         case 2:
            return 2048;
         case 3:
            return 4096;
         case 4:
            return 8192;
         case 5:
            return 16384;
         case 6:
            return 65536;
         case 7:
            return 32768;
         case 9:
         case 11:
            return 2097152;
         case 35:
            return 524288;
         case 42:
            return 262144;
         // Codes 48 to 57 are the Canvas keys KEY_NUM0..KEY_NUM9 and take bits 0..9; 35 and 42 are
         // KEY_POUND and KEY_STAR. Each code maps to one bit, and unknown codes give 0.
         case 48:
            return 1;
         case 49:
            return 2;
         case 50:
            return 4;
         case 51:
            return 8;
         case 52:
            return 16;
         case 53:
            return 32;
         case 54:
            return 64;
         case 55:
            return 128;
         case 56:
            return 256;
         case 57:
            return 512;
         default:
            return 0;
      }
   }

   // Index of the highest set bit, found by binary search.
   private static int bitIndex(int mask) {
      int index;
      int limit;
      if (mask >= 65536) {
         index = 16;
         limit = 16777216;
      } else {
         index = 0;
         limit = 256;
      }
      int limit2;
      if (mask >= limit) {
         index += 8;
         limit2 = limit << 4;
      } else {
         limit2 = limit >> 4;
      }
      int limit3;
      if (mask >= limit2) {
         index += 4;
         limit3 = limit2 << 2;
      } else {
         limit3 = limit2 >> 2;
      }
      int limit4;
      if (mask >= limit3) {
         index += 2;
         limit4 = limit3 << 1;
      } else {
         limit4 = limit3 >> 1;
      }
      if (mask >= limit4) {
         index++;
      }
      return index;
   }

   public static int randomBetween(int min, int max) {
      if (max == min) {
         return min;
      }
      if (max < min) {
         int swap = min;
         min = max;
         max = swap;
      }
      int value;
      if ((value = random.nextInt()) < 0) {
         value = -value;
      }
      // Both ends are inclusive, and the bounds may come in either order: randomBetween(3, 5)
      // gives value % 3 + 3, i.e. 3, 4 or 5.
      return value % (max - min + 1) + min;
   }

   private static void initSounds() {
      soundBuffers = new ByteArrayInputStream[23];
      soundContentTypes = new String[23];
   }

   private static void loadSounds() {
      try {
         DataInputStream stream = new DataInputStream("/sound".getClass().getResourceAsStream("/sound"));
         for (int i = 0; i < 16; i++) {
            // Reclaims heap before each sound buffer is allocated.
            System.gc();
            // Each record is a UTF content type, an int length, then that many bytes. This file
            // fills slots 0..15, /sound3 fills 16..18 and /sound2 fills 22.
            soundContentTypes[i] = stream.readUTF();
            int length;
            byte[] bytes = new byte[length = stream.readInt()];
            stream.read(bytes, 0, length);
            soundBuffers[i] = new ByteArrayInputStream(bytes);
         }
         stream.close();
         currentSoundId = -1;
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   private static void loadExtraSounds() {
      try {
         DataInputStream stream = new DataInputStream("/sound3".getClass().getResourceAsStream("/sound3"));
         for (int i = 0; i < 3; i++) {
            System.gc();
            soundContentTypes[16 + i] = stream.readUTF();
            int length;
            byte[] bytes = new byte[length = stream.readInt()];
            stream.read(bytes, 0, length);
            soundBuffers[16 + i] = new ByteArrayInputStream(bytes);
         }
         stream.close();
         currentSoundId = -1;
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   private static void loadThemeSound() {
      // The theme is read only once until releaseThemeSound clears the slot.
      if (soundBuffers[22] != null) {
         return;
      }
      try {
         DataInputStream stream = new DataInputStream("/sound2".getClass().getResourceAsStream("/sound2"));
         for (int i = 0; i < 1; i++) {
            System.gc();
            soundContentTypes[22 + i] = stream.readUTF();
            int length;
            byte[] bytes = new byte[length = stream.readInt()];
            stream.read(bytes, 0, length);
            soundBuffers[22 + i] = new ByteArrayInputStream(bytes);
         }
         stream.close();
         currentSoundId = -1;
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   private static void releaseThemeSound() {
      soundBuffers[22] = null;
   }

   private static void releaseJingleSounds() {
      soundBuffers[19] = null;
      soundBuffers[20] = null;
      soundBuffers[21] = null;
   }

   private static void releaseMainSounds() {
      for (int i = 0; i < 16; i++) {
         soundBuffers[i] = null;
      }
      soundPlayer = null;
   }

   private static boolean isMusicSound(int sound) {
      if (sound >= 11 && sound <= 15) {
         return true;
      }
      return false;
   }

   private static boolean isJingleSound(int sound) {
      if (sound >= 19 && sound <= 21) {
         return true;
      }
      return false;
   }

   private static boolean isEffectSound(int sound) {
      if (sound != 12 && sound != 13 && sound != 11) {
         if (sound < 19) {
            return true;
         }
         return false;
      }
      return false;
   }

   public static void playSound(int sound) {
      playSoundAsync(sound, 1);
   }

   private static boolean isSoundEnabled() {
      if ((soundOptions & soundOnBit) == 0 && (soundOptions & musicOnBit) == 0) {
         return false;
      }
      return true;
   }

   private static boolean canPlaySound(int sound) {
      if (isSoundEnabled() && sound >= 0) {
         // With music off, music and jingles are refused. With sound off, effects are refused
         // except 15. Sound 14 counts as both, so it needs both options on. Sound 22 is in neither
         // group and plays if either option is on.
         if ((soundOptions & musicOnBit) == 0 && (isJingleSound(sound) || isMusicSound(sound))) {
            return false;
         }
         if ((soundOptions & soundOnBit) == 0 && isEffectSound(sound) && sound != 15) {
            return false;
         }
         // Do not interrupt music that is still playing.
         if (soundPlayer != null && soundPlayer.getState() == 400
               && (currentSoundId == 22 || isMusicSound(currentSoundId) || isJingleSound(currentSoundId))) {
            // 400 is Player.STARTED, so every request is dropped while the theme (22), music
            // (11..15) or a jingle (19..21) is playing.
            return false;
         }
         return true;
      }
      return false;
   }

   private static void playSoundAsync(int sound, int loops) {
      if (!canPlaySound(sound)) {
         return;
      }
      try {
         // Only one playback thread runs at a time. If it is still busy after one yield, the
         // request is dropped, not queued.
         if (isSoundThreadBusy) {
            Thread.yield();
            if (isSoundThreadBusy) {
               return;
            }
         }
         final int soundToPlay = sound;
         final int loopCount = loops;
         isSoundThreadBusy = true;
         new Thread(new Runnable() {
            public final void run() {
               GameCanvas.playSoundNow(soundToPlay, loopCount);
               GameCanvas.isSoundThreadBusy = false;
            }
         }).start();
      } catch (Exception e) {
      }
   }

   public static void playSoundNow(int currentSound, int loops) {
      stopSound();
      System.out.println("Play Sound-----------------------------------: " + currentSound);
      try {
         // The stream is rewound so the same bytes can be played again.
         soundBuffers[currentSound].reset();
         soundPlayer = Manager.createPlayer(soundBuffers[currentSound], soundContentTypes[currentSound]);
         // A count of zero or less becomes -1, which makes the Player loop forever.
         if (loops <= 0) {
            loops = -1;
         }
         soundPlayer.setLoopCount(loops);
         soundPlayer.start();
         Thread.yield();
         // The field is set only after start succeeds; on failure stopSound has left it at -1.
         GameCanvas.currentSoundId = currentSound;
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   private static int stopSound() {
      try {
         currentSoundId = -1;
         if (soundPlayer == null) {
            return -1;
         }
         // Only a started player needs stopping, but any player is closed and cleared.
         if (soundPlayer.getState() == 400) {
            soundPlayer.stop();
            System.out.println("Stop sound ---------------------------------------- :" + currentSoundId);
         }
         soundPlayer.close();
         soundPlayer = null;
      } catch (Exception e) {
         e.printStackTrace();
      }
      return -1;
   }

   // Stops playback but remembers the theme so it can be resumed.
   private static void stopSoundKeepTheme() {
      int sound = -1;
      if (currentSoundId == 22) {
         sound = 22;
      }
      stopSound();
      currentSoundId = sound;
   }

   private static void resumeTheme() {
      // Goes through canPlaySound and plays the theme once.
      if (currentSoundId == 22 && (soundOptions & musicOnBit) != 0) {
         playSound(currentSoundId);
      }
   }

   public static void queueSound(int queuedSound) {
      // Only one sound is queued. 16 never replaces a queued sound, and 9 does not replace a
      // queued 2; otherwise the newest request wins.
      if (queuedSound == 16 && GameCanvas.pendingSound != -1 || queuedSound == 9 && GameCanvas.pendingSound == 2
            || queuedSound == 16 && GameCanvas.pendingSound == 6) {
         return;
      }
      GameCanvas.pendingSound = queuedSound;
   }

   private static void playQueuedSound() {
      if (pendingSound == -1) {
         return;
      }
      playSound(pendingSound);
      // Cleared after the call, so each queued sound is tried once even if playback was refused.
      pendingSound = -1;
   }

   private static void loadPicFont() {
      InputStream stream = null;
      try {
         stream = "".getClass().getResourceAsStream("/FL12");
         extendedFont = new BitmapFont();
         extendedFont.load(stream);
         stream.close();
      } catch (Exception e) {
         e.printStackTrace();
         System.out.println("loading picfont error!");
      } finally {
         try {
            stream.close();
         } catch (Exception e) {}
      }
   }

   private static int drawString(Graphics g, String text, int x, int y, int anchor, int font, int color) {
      if (text == null) {
         return x;
      }
      text.length();
      return drawWrappedString(g, text, x, y, anchor, font, color);
   }

   private static int drawWrappedString(Graphics g, String text, int x, int y, int anchor, int font, int color) {
      // A negative colour draws nothing; x is returned unchanged either way.
      if (text != null && color >= 0) {
         try {
            // Wraps at width 140 before splitting on '\n'.
            String wrapped = Sprite.wrapText(text, font, 140);
            int lineCount = 0;
            int length = wrapped.length();
            // Room for up to 1000 wrapped lines.
            int[] lineEnds = new int[1000];
            for (int i = 0; i < length; i++) {
               if (wrapped.charAt(i) == '\n') {
                  lineEnds[lineCount++] = i;
               }
            }
            lineEnds[lineCount++] = length;
            int lineHeight = Sprite.textLineHeight;
            int spacing = Sprite.textLineSpacing + 1;
            // Each line is drawn top-anchored, keeping only the HCENTER, LEFT and RIGHT bits (0xd)
            // of the anchor.
            int lineAnchor = 0x10 | anchor & 0xd;
            for (int line = 0; line < lineCount; line++) {
               Sprite.wrappedLineStart = line > 0 ? lineEnds[line - 1] + 1 : 0;
               Sprite.wrappedLineEnd = lineEnds[line];
               // Lines step down by lineHeight + spacing.
               drawStringRange(g, wrapped, x, y + line * (lineHeight + spacing), lineAnchor, font, color,
                     Sprite.wrappedLineStart, Sprite.wrappedLineEnd);
            }
            Sprite.wrappedLineStart = -1;
            Sprite.wrappedLineEnd = -1;
         } catch (Exception e) {
            e.printStackTrace();
         }
         return x;
      }
      return x;
   }

   private static int drawStringRange(Graphics g, String text, int x, int y, int anchor, int font, int color,
         int start, int end) {
      if (text != null && color >= 0) {
         try {
            x += 2;
            // 9 is HCENTER | RIGHT, the only anchors that need the measured width. Centred text
            // moves left by half the width rounded up, so width 7 shifts by 4.
            if ((anchor & 9) != 0) {
               int width = measureText(text, start, end, font);
               if ((anchor & 1) != 0) {
                  x -= width + 1 >> 1;
               } else {
                  x -= width;
               }
            }
            if ((anchor & 0x20) != 0) {
               // BOTTOM (0x20) moves the text up by one font height.
               y -= fontHeights[font];
            }
            int lineStartX = x;
            fonts[font].currentPalette = color;
            curColorIndex = color;
            for (int i = start; i < end; i++) {
               char ch;
               if ((ch = text.charAt(i)) == '\n') {
                  // A newline returns to the x where this range started and moves down by the font
                  // height + 2.
                  x = lineStartX;
                  y += fontHeights[font] + 2;
               } else {
                  if (ch == '\\') {
                     // "\\" followed by a digit switches the colour.
                     i++;
                     // The digit after the backslash becomes the colour index, so "\3" gives 3.
                     // The backslash itself draws nothing, but x still advances by its width.
                     curColorIndex = text.charAt(i) - 48;
                     fonts[font].currentPalette = curColorIndex;
                  } else if (ch == '^') {
                     // '^' is replaced by the current player's name.
                     String before = text.substring(0, i);
                     String after = text.substring(i + 1, text.length());
                     text = before + fileNames[slotCursor].toUpperCase() + after;
                     // Steps back so the first character of the name is read next. end grows by
                     // the name length minus the one '^' removed.
                     i--;
                     end += fileNames[slotCursor].length() - 1;
                     continue;
                  }
                  if (ch != ' ' && ch != ' ' && ch != '\\') {
                     if (ch > '\u00ff') {
                        // Characters above U+00FF come from extendedFont, coloured from the color
                        // argument rather than from a backslash code.
                        switch (color) {
                           case 0:
                              g.setColor(16291864);
                              break;
                           case 1:
                              g.setColor(255);
                              break;
                           case 3:
                              g.setColor(16711680);
                              break;
                           case 4:
                              g.setColor(65280);
                              break;
                           default:
                              g.setColor(16291864);
                              break;
                        }
                        extendedFont.drawChar(g, ch, x, y - 2);
                     } else {
                        // All other characters are frames of the bitmap font, looked up through
                        // charMap.
                        fonts[font].drawFrame(g, charMap.indexOf(ch), x, y, 0);
                     }
                  }
                  if (ch == ' ') {
                     x += charAdvance(ch, font) + 0;
                  } else if (ch == '\u0e2d') {
                     x += charAdvance(ch, font) + 0;
                  } else {
                     x += charAdvance(ch, font);
                  }
               }
            }
         } catch (Exception e) {
            e.printStackTrace();
         }
         return x;
      }
      return x;
   }


   private static int drawTextLine(Graphics graphics, String text, int x, int y, int anchor, int fontIndex, int color, int start, int end) {
      if(text != null && color >= 0) {
         try {
            x += 2;
            if((anchor & 9) != 0) {
               int width = measureText(text, start, end, fontIndex);
               if((anchor & 1) != 0) {
                  // Shift binds after the addition, so this is (1 + width) / 2. For example, a
                  // width of 41 moves x left by 21.
                  x -= 1 + width >> 1;
               } else {
                  x -= width;
               }
            }

            if((anchor & 32) != 0) {
               y -= fontHeights[fontIndex];
            }

            int lineStartX = x;
            fonts[fontIndex].currentPalette = color;
            curColorIndex = color;

            for(int pos = start; pos < end; ++pos) {
               if(pos >= 0) {
                  char ch;
                  if((ch = text.charAt(pos)) == '\n') {
                     x = lineStartX;
                     // A newline returns to the starting x and moves down one glyph height plus 2
                     // pixels.
                     y += fontHeights[fontIndex] + 2;
                  } else {
                     // '\' followed by a digit switches the colour, '^' is replaced by the current name
                     if(ch == '\\') {
                        ++pos;
                        // The digit after '\' becomes the colour index, so '\3' selects colour 3.
                        curColorIndex = text.charAt(pos) - 48;
                        fonts[fontIndex].currentPalette = curColorIndex;
                     } else if(ch == '^') {
                        // The name is spliced into the text, and pos is stepped back so the loop
                        // reads the spliced name from this position. end grows by the name length
                        // minus the one '^' it replaces.
                        String head = text.substring(0, pos);
                        String tail = text.substring(pos + 1, text.length());
                        text = (new StringBuffer()).append(head).append(fileNames[slotCursor].toUpperCase()).append(tail).toString();
                        --pos;
                        end += fileNames[slotCursor].length() - 1;
                        continue;
                     }

                     int spacing = 0;
                     if(ch != 32 && ch != 12288 && ch != 92) {
                        if(ch > 255) {
                           switch(color) {
                           case 3:
                              // Characters above 255 come from the dialog glyph font: 0xFF0000 for
                              // colour 3, otherwise 0xF89818.
                              graphics.setColor(16711680);
                              break;
                           default:
                              graphics.setColor(16291864);
                           }

                           extendedFont.drawChar(graphics, ch, x, y - 2);
                        } else {
                           fonts[fontIndex].drawFrame(graphics, charMap.indexOf(ch), x, y, 0);
                        }
                     }

                     if(ch == 32) {
                        x += spacing + charAdvance(ch, fontIndex);
                     } else if(ch == '\u0e2d') {
                        x += spacing + charAdvance(ch, fontIndex);
                     } else {
                        x += charAdvance(ch, fontIndex);
                     }
                  }
               }
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

         return x;
      } else {
         return x;
      }
   }

   private static int drawInteger(Graphics graphics, int value, int x, int y, int anchor, int fontIndex, int color) {
      if(color < 0) {
         return x;
      } else {
         int digitCount = 0;
         int magnitude = value;
         if(value < 0) {
            magnitude = -value;
         }

         // digits are stored least significant first
         do {
            // Only the magnitude is stored, so -305 fills '5','0','3' and is drawn back to front.
            charBuffer[digitCount++] = (char)(48 + magnitude % 10);
         } while((magnitude /= 10) > 0);

         int width = 0;

         try {
            if((anchor & 9) != 0) {
               if(value < 0) {
                  width += charAdvance(45, fontIndex);
               }

               for(int digit = 0; digit < digitCount; ++digit) {
                  width += charAdvance(charBuffer[digit], fontIndex);
               }

               if((anchor & 1) != 0) {
                  x -= 1 + width >> 1;
               } else {
                  x -= width;
               }
            }

            if((anchor & 32) != 0) {
               y -= fontHeights[fontIndex];
            }

            Sprite font;
            (font = fonts[fontIndex]).currentPalette = color;
            if(value < 0) {
               // The minus sign is frame 12 and digits are frame char - 33, so '-' (45) and '0'
               // (48 gives 15) stay on one frame scale.
               font.drawFrame(graphics, 12, x, y, 0);
               x += charAdvance(45, fontIndex);
            }

            for(int digit = digitCount - 1; digit >= 0; --digit) {
               font.drawFrame(graphics, charBuffer[digit] - 33, x, y, 0);
               x += charAdvance(charBuffer[digit], fontIndex);
            }
         } catch (Exception e) {
            e.printStackTrace();
         }

         return x;
      }
   }

   public static int measureText(String text, int start, int end, int fontIndex) {
      int width = 0;

      for(int pos = start; pos < end; ++pos) {
         if(pos >= 0) {
            char ch;
            // Colour escapes add no width. '^' counts as the width of the current name.
            if((ch = text.charAt(pos)) == '\\') {
               ++pos;
            } else if(ch == '^') {
               width += measureText(fileNames[slotCursor], 0, fileNames[slotCursor].length(), fontIndex);
            } else {
               width += charAdvance(ch, fontIndex);
            }
         }
      }

      return width;
   }

   private static int charAdvance(int ch, int fontIndex) {
      // charSpacing is added to every character's advance. Characters above 255 all share the
      // fixed glyph size.
      return ch > 255?charSpacing + (extendedFont.glyphSize + 1):charSpacing + (fonts[fontIndex].getBoundsWidth(charMap.indexOf(ch)) + 1);
   }

   private static String[] splitByChar(String text, int separator) {
      int count = 0;
      int length = text.length();
      int found;

      // Consecutive separators give empty parts, a leading separator gives an empty first part,
      // and a trailing separator adds none. An empty text gives an empty array.
      for(int from = 0; from < length; from = found + 1) {
         found = text.indexOf(separator, from);
         ++count;
         if(found == -1) {
            break;
         }
      }

      String[] parts = new String[count];
      int partStart = 0;
      int searchFrom = 0;

      for(int index = 0; searchFrom < length; ++index) {
         // Past the last separator, indexOf returns -1, so the final part runs to the end of the
         // text.
         if((found = text.indexOf(separator, searchFrom)) < partStart) {
            found = length;
         }

         parts[index] = text.substring(partStart, found);
         partStart = searchFrom = found + 1;
      }

      return parts;
   }

   private static String replaceMarker(String text) {
      for(int pos = 0; pos < text.length(); ++pos) {
         char ch;
         if((ch = text.charAt(pos)) == '^') {
            String head = text.substring(0, pos);
            String tail = text.substring(pos + 1, text.length());
            // Every '^' is replaced by the same fixed two-character text, not by the current name.
            text = (new StringBuffer()).append(head).append("殿下").append(tail).toString();
         }
      }

      return text;
   }

   // Splits the text into rows no wider than maxWidth; lineBounds receives start/end pairs
   private static void wrapText(String text, int maxWidth, int fontIndex) {
      // The cache compares by reference, so only the same String object skips re-wrapping.
      // lineBoundCount holds two ints per row, not a row count.
      if(wrappedText != text && text != null) {
         wrappedText = text;
         text = text.toUpperCase();
         String[] lines = splitByChar(text, 10);
         int offset = 0;
         int boundCount = 0;
         int lineCount = lines.length;

         for(int line = 0; line < lineCount; ++line) {
            if(lines[line].length() == 0) {
               // An empty line becomes a row with bounds -2,-2, which drawTextLine skips because
               // it ignores negative positions.
               lineBounds[boundCount] = -2;
               lineBounds[boundCount + 1] = -2;
               boundCount += 2;
            } else {
               String[] words = splitByChar(lines[line], 32);
               int rowStart = 0;
               if(lines[line].charAt(0) == 32) {
                  // A leading space moves the first row's start back by one, onto the newline
                  // before it.
                  rowStart = -1;
               }

               int rowWidth = 0;
               int charsSoFar = 0;
               int wordCount = words.length;

               for(int word = 0; word < wordCount; ++word) {
                  charsSoFar += words[word].length();
                  rowWidth += charAdvance(32, fontIndex) + measureText(words[word], 0, words[word].length(), fontIndex);
                  if(word < words.length - 1) {
                     if(rowWidth + charAdvance(32, fontIndex) + measureText(words[word + 1], 0, words[word + 1].length(), fontIndex) > maxWidth) {
                        rowWidth = 0;
                        lineBounds[boundCount] = offset + line + rowStart;
                        // Row ends are exclusive indices into the original text: offset plus line
                        // counts the earlier lines' characters and one newline each, and
                        // charsSoFar plus word adds the spaces between words. For a single line
                        // "AB CD" broken after AB, the pairs are 0..2 and 3..5.
                        lineBounds[boundCount + 1] = offset + line + charsSoFar + word;
                        rowStart = charsSoFar + word + 1;
                        boundCount += 2;
                     }
                  } else {
                     if(lines[line].length() > 1 && lines[line].charAt(lines[line].length() - 1) == 32) {
                        ++charsSoFar;
                     }

                     lineBounds[boundCount] = offset + line + rowStart;
                     lineBounds[boundCount + 1] = offset + line + charsSoFar + word;
                     boundCount += 2;
                  }
               }

               offset += lines[line].length();
            }
         }

         lineBoundCount = boundCount;
      }
   }

   private static String resolveString(int id) {
      String text = "";
      String resolved;
      // Only the last resolved id is cached, and repeated requests return the same marker-replaced
      // String.
      if(id != cachedStringId) {
         int requested = id;
         if(id >= 1000) {
            id -= 1000;
            if(id < extraStrings.length) {
               text = extraStrings[id];
            }
         } else if(id >= 0 && id < stringTable.length) {
            text = stringTable[id];
         }

         cachedStringId = requested;
         cachedString = resolved = replaceMarker(text);
      } else {
         resolved = cachedString;
      }

      return resolved;
   }

   public static String getString(int id) {
      // Ids from 1000 up index extraStrings. Negative or out-of-range ids give null.
      if(id >= 1000) {
         id -= 1000;
         if(id < extraStrings.length) {
            return extraStrings[id];
         }
      } else if(id >= 0 && id < stringTable.length) {
         return stringTable[id];
      }

      return null;
   }

   private static int advanceMessagePage(int owner, int slot, int textId) {
      wrapText(getString(textId), getOpValue(owner, slot, 7), getOpValue(owner, slot, 5));
      setOpValue(owner, slot, 1, textId);
      if(isKeyPressed(32116)) {
         short pageStep = getOpValue(owner, slot, 9);
         short page = getOpValue(owner, slot, 8);
         // The page step is counted in rows, so multiplying by 2 compares it against the bound
         // count. When every row has been shown, the page resets to 0 and 1 is returned.
         if((page + pageStep) * 2 >= lineBoundCount) {
            setOpValue(owner, slot, 8, 0);
            lockKeys(16416, 4);
            return 1;
         }

         addOpValue(owner, slot, 8, pageStep);
         lockKeys(32116, 2);
      }

      return 0;
   }

   private static boolean drawLineRange(Graphics graphics, String text, int x, int y, int anchor, int fontIndex, int color, int maxWidth, int firstRow, int rowCount) {
      if(text == null) {
         return true;
      } else {
         wrapText(text, maxWidth, fontIndex);
         if(lineBoundCount <= 0) {
            return true;
         } else {
            if((anchor & 2) != 0) {
               // Anchor bit 2 centres the block vertically by half its height in rows (lineBoundCount /
               // 2). Bit 32 lifts it by the full height.
               y -= (fontHeights[fontIndex] + extraLineSpacing) * lineBoundCount / 2 / 2;
            } else if((anchor & 32) != 0) {
               y -= (fontHeights[fontIndex] + extraLineSpacing) * lineBoundCount / 2;
            }

            // The shift binds after the addition, so this is (firstRow + rowCount - 1) * 2: the
            // start index of the last requested row, capped at the last stored bound.
            int lastIndex = Math.min(firstRow + rowCount - 1 << 1, lineBoundCount - 1);
            // The end of the last row is the character budget. A row longer than what is left is
            // drawn only up to the budget, and the call then returns false.
            int remaining = lineBounds[lineBoundCount - 1];
            boolean finished = true;
            int drawn = 0;
            curColorIndex = color;

            for(int boundIndex = firstRow << 1; boundIndex <= lastIndex; boundIndex += 2) {
               if(lineBounds[boundIndex + 1] - lineBounds[boundIndex] + 1 < remaining) {
                  // Rows are drawn only inside the 0..220 screen band, or, when bottomBandOnly is
                  // set, only inside the 178..198 band.
                  if(y >= 0 && y <= 220 && !bottomBandOnly || bottomBandOnly && y > 178 && y < 198) {
                     drawn = drawTextLine(graphics, text, x, y, anchor, fontIndex, curColorIndex, lineBounds[boundIndex], lineBounds[boundIndex + 1]);
                     remaining -= lineBounds[boundIndex + 1] - lineBounds[boundIndex] + 1;
                  }

                  if(drawn != -1) {
                     y += fontHeights[fontIndex] + extraLineSpacing;
                  }
               } else {
                  if(y >= 0 && y <= 220 && !bottomBandOnly || bottomBandOnly && y > 178 && y < 198) {
                     drawTextLine(graphics, text, x, y, anchor, fontIndex, curColorIndex, lineBounds[boundIndex], lineBounds[boundIndex] + remaining);
                  }

                  finished = false;
                  break;
               }
            }

            return finished;
         }
      }
   }

   private static boolean drawLinesFromRow(Graphics graphics, String text, int x, int y, int anchor, int fontIndex, int color, int maxWidth, int firstRow, int rowCount) {
      if(text == null) {
         return true;
      } else {
         wrapText(text, maxWidth, fontIndex);
         if(lineBoundCount <= 0) {
            return true;
         } else {
            if((anchor & 2) != 0) {
               y -= (fontHeights[fontIndex] + extraLineSpacing) * lineBoundCount / 2 / 2;
            } else if((anchor & 32) != 0) {
               y -= (fontHeights[fontIndex] + extraLineSpacing) * lineBoundCount / 2;
            }

            int lastIndex = Math.min(firstRow + rowCount - 1 << 1, lineBoundCount - 1);
            int remaining = lineBounds[lineBoundCount - 1];
            boolean finished = true;
            int drawn = 0;
            curColorIndex = color;

            for(int boundIndex = firstRow << 1; boundIndex <= lastIndex; boundIndex += 2) {
               if(lineBounds[boundIndex + 1] - lineBounds[boundIndex] + 1 < remaining) {
                  if(y >= 0 && y <= 220 && !bottomBandOnly || bottomBandOnly && y > 178 && y < 198) {
                     // only this row's characters, as drawLineRange draws them
                     drawn = drawTextLine(graphics, text, x, y, anchor, fontIndex, curColorIndex, lineBounds[boundIndex], lineBounds[boundIndex + 1]);
                     remaining -= lineBounds[boundIndex + 1] - lineBounds[boundIndex] + 1;
                  }

                  if(drawn != -1) {
                     y += fontHeights[fontIndex] + extraLineSpacing;
                  }
               } else {
                  if(y >= 0 && y <= 220 && !bottomBandOnly || bottomBandOnly && y > 178 && y < 198) {
                     drawTextLine(graphics, text, x, y, anchor, fontIndex, curColorIndex, lineBounds[boundIndex], lineBounds[boundIndex] + remaining);
                  }

                  finished = false;
                  break;
               }
            }

            return finished;
         }
      }
   }

   // Renders one 15 pixel row into the off-screen buffer and blits the buffer, wrapping around its height
   private static boolean drawScrollableText(Graphics graphics, String text, int y, int maxWidth, int fontIndex, int top, int bottom) {
      // The buffer height is 15 * (scrollViewHeight / 15 + 1), so 150 gives 165, one row spare.
      int wrapHeight = 15 * (GameCanvas.scrollViewHeight / 15 + 1);
      wrapText(text, maxWidth, fontIndex);
      int row;
      // row is an index into lineBounds (two per row), taken from how far y lies below
      // scrollViewBottom. The ten rows past the text's last stay blank while it scrolls away.
      if((row = (scrollViewBottom - y) / 15 * 2) < lineBoundCount + 20 && row >= 0) {
         int bufferY = (row / 2 * 15) % wrapHeight;
         graphicsBuffers[0].setColor(0);
         graphicsBuffers[0].fillRect(0, bufferY, 176, 15);
         if(row < lineBoundCount) {
            drawTextLine(graphicsBuffers[0], text, 88, 2 + bufferY, 17, fontIndex, 0, lineBounds[row], lineBounds[row + 1]);
         }
         int drawY = (y - top) % wrapHeight;
         graphics.drawImage(images[0], 0, drawY + top, 20);
         // A second copy below covers the part of the window past the buffer's wrap point.
         if(drawY + wrapHeight < bottom) {
            graphics.drawImage(images[0], 0, drawY + top + wrapHeight, 20);
         }

         return false;
      } else {
         return true;
      }
   }

   public static int registerString(String text) {
      int index;
      for(index = 0; index < registeredStrings.length; ++index) {
         if(registeredStrings[index] == null) {
            registeredStrings[index] = text.toUpperCase();
            break;
         }
      }

      // When every slot is taken, this returns registeredStrings.length.
      return index;
   }

   private static void releaseString(int index) {
      registeredStrings[index] = null;
   }

   public static int getTrigValue(int angle, boolean sine) {
      int sign = 1;
      if(angle > 360 || angle < -360) {
         // Angles are folded into 0..90 so that the table only needs entries 0 through 90. For
         // example, sine of 210 gives -sinTable[30], and cosine of 120 gives -sinTable[30].
         angle %= 360;
      }

      if(angle < 0) {
         angle += 360;
      }

      if(sine) {
         if(angle > 180) {
            angle -= 180;
            sign = -1;
         }

         if(angle > 90) {
            angle = 180 - angle;
         }

         return sinTable[angle] * sign;
      } else {
         if(angle > 180) {
            angle = 360 - angle;
         }

         if(angle > 90) {
            angle = 180 - angle;
            sign = -1;
         }

         return sinTable[90 - angle] * sign;
      }
   }

   public static int computeAngle(int dx, int dy) {
      boolean negX = false;
      boolean negY = false;
      if(dx < 0) {
         dx = 0 - dx;
         negX = true;
      }

      if(dy < 0) {
         dy = 0 - dy;
         negY = true;
      }

      if(dx == 0) {
         // A zero vector (dx and dy both 0) returns 90.
         return negY?270:90;
      } else if(dy == 0) {
         return negX?180:0;
      } else {
         // 16.16 fixed point tangent looked up in the table
         int ratio = (dy << 16) / dx;

         int angle;
         // The result is the first angle from 1 to 90 whose table tangent exceeds the ratio. It is
         // then mirrored into the quadrant given by the signs.
         for(angle = 1; angle < 90 && ratio >= tanTable[angle]; ++angle) {
            ;
         }

         if(!negX) {
            return !negY?angle:360 - angle;
         } else {
            return !negY?180 - angle:180 + angle;
         }
      }
   }

   // Blacks out the screen except for a rounded window around the centre
   private static void drawSpotlight(Graphics graphics, int centerX, int centerY, int size) {
      // A negative size is treated as 0.
      int radius = Math.max(size, 0);
      // The corner is about 150/256 of the radius: radius 40 gives 23, and rings run from 40 to
      // 43.
      int corner = 150 * radius >> 8;
      graphics.setColor(-16777216);

      int leftRing;
      int ring;
      // The three ring passes are offset by 0, -1 and +1 in x, so that no pixels are left between
      // neighbouring circles.
      for(ring = radius; ring < radius * 277 >> 8; ++ring) {
         graphics.drawArc(centerX - ring, centerY - ring, 2 * ring, 2 * ring, 0, 360);
      }

      for(leftRing = radius; leftRing <= radius * 277 >> 8; ++leftRing) {
         graphics.drawArc(centerX - leftRing - 1, centerY - leftRing, 2 * leftRing, 2 * leftRing, 0, 360);
      }

      for(ring = radius; ring <= radius * 277 >> 8; ++ring) {
         graphics.drawArc(centerX - ring + 1, centerY - ring, 2 * ring, 2 * ring, 0, 360);
      }

      // The triangles black out the square corners that lie beyond the outermost ring.
      graphics.fillTriangle(centerX + radius - corner, centerY - radius, centerX + radius, centerY - radius, centerX + radius, centerY - radius + corner);
      graphics.fillTriangle(centerX + radius - corner, centerY + radius, centerX + radius, centerY + radius, centerX + radius, centerY + radius - corner);
      graphics.fillTriangle(centerX - radius + corner, centerY + radius, centerX - radius, centerY + radius, centerX - radius, centerY + radius - corner);
      graphics.fillTriangle(centerX - radius + corner, centerY - radius, centerX - radius, centerY - radius, centerX - radius, centerY - radius + corner);
      if(centerY - radius > 0) {
         graphics.fillRect(0, 0, 176, centerY - radius);
      }

      if(centerX - radius > 0) {
         graphics.fillRect(0, 0, centerX - radius, 220);
      }

      if(176 - centerX + radius > 0) {
         graphics.fillRect(centerX + radius, 0, 176 - centerX + radius, 220);
      }

      if(220 - centerY + radius > 0) {
         graphics.fillRect(0, centerY + radius, 176, 220 - centerY + radius);
      }

   }
}
