/*
 * Holds the state of one match-style board game and runs it frame by frame. The loadLevel or
 * loadStage calls read the per-level values from tagged resource records, and resetLevelFlags then
 * clears every per-round counter and timer before play starts. The update method dispatches on
 * mode, which enterState changes: play, menus, settings, help and result screens each take a
 * branch. The menu branches route key presses through the boostMenuIds and helpTextIds tables.
 * Many fields are static and shared with other classes, so resetting a board also resets globals
 * such as grid, achievements, autoMatch and exitRequested.
 */
package unnamed;

public final class GameBoard {
	public boolean enabled = false;
	public static final short[] actionCodes = new short[]{8577, 8579, 1412, 2436, 4484, 8609, 8585, 8593, 8641, 512, 512, 512, 512, 24960};
	public static final int[] cellFlags = new int[]{15, 15, 15, 7, 7, 274, 82, 274, 7, 7, 7, 7, 7, 15, 7, 18, 130, 274, 305, 305, 305,
		305, 305, 305, 305, 305, 305, 305, 305, 305, 305, 305, 305, 305};
	public static final byte[] levelParams = new byte[]{3, 64, 5, 32, 19, 8, 3, 3, 3};

	/**
	 * loadStage reads this table in mode 1 as stageResourceIds[cursorRow][cursorCol * 4 +
	 * variant], so each row holds groups of four ids per column, and the first id of every group
	 * repeats across the row. For example, the first row has 24 entries, which allows cursorCol 0
	 * to 5 there.
	 */
	public static final short[][] stageResourceIds = new short[][]{
		new short[]{
			252,
			253,
			254,
			255,
			252,
			256,
			257,
			258,
			252,
			259,
			260,
			261,
			252,
			262,
			263,
			264,
			252,
			265,
			266,
			267,
			252,
			268,
			269,
			270
		},
		new short[]{
			271,
			272,
			273,
			274,
			271,
			275,
			276,
			277,
			271,
			278,
			279,
			280,
			271,
			281,
			282,
			283,
			271,
			284,
			285,
			286,
			271,
			287,
			288,
			289,
			271,
			290,
			291,
			292
		},
		new short[]{
			293,
			294,
			295,
			296,
			293,
			297,
			298,
			299,
			293,
			300,
			301,
			302,
			293,
			303,
			304,
			305,
			293,
			306,
			307,
			308,
			293,
			309,
			310,
			311,
			293,
			312,
			313,
			314
		},
		new short[]{
			315,
			316,
			317,
			318,
			315,
			319,
			320,
			321,
			315,
			322,
			323,
			324,
			315,
			325,
			326,
			327,
			315,
			328,
			329,
			330,
			315,
			331,
			332,
			333,
			315,
			334,
			335,
			336
		},
		new short[]{
			337,
			338,
			339,
			340,
			337,
			341,
			342,
			343,
			337,
			344,
			345,
			346,
			337,
			347,
			348,
			349,
			337,
			350,
			351,
			352,
			337,
			353,
			354,
			355,
			337,
			356,
			357,
			358,
			337,
			359,
			360,
			361
		}
	};

	/**
	 * loadStage reads this table in mode 3 at cursorCol * 2, so its 24 entries allow cursorCol 0
	 * to 11, and the odd-indexed ids are never read here.
	 */
	public static final short[] tileIds = new short[]{
		362,
		363,
		364,
		365,
		366,
		367,
		368,
		369,
		370,
		371,
		372,
		373,
		374,
		375,
		376,
		377,
		378,
		379,
		380,
		381,
		382,
		383,
		384,
		385
	};

	/**
	 * loadStage reads this table in mode 2 at iconResourceIds[cursorRow][cursorCol * 3], so its
	 * 18-entry rows allow cursorCol 0 to 5.
	 */
	public static final short[][] iconResourceIds = new short[][]{
		new short[]{
			386,
			387,
			388,
			389,
			390,
			391,
			392,
			393,
			394,
			395,
			396,
			397,
			398,
			399,
			400,
			401,
			402,
			403
		},
		new short[]{
			404,
			405,
			406,
			407,
			408,
			409,
			410,
			411,
			412,
			413,
			414,
			415,
			416,
			417,
			418,
			419,
			420,
			421
		},
		new short[]{
			422,
			423,
			424,
			425,
			426,
			427,
			428,
			429,
			430,
			431,
			432,
			433,
			434,
			435,
			436,
			437,
			438,
			439
		},
		new short[]{
			440,
			441,
			442,
			443,
			444,
			445,
			446,
			447,
			448,
			449,
			450,
			451,
			452,
			453,
			454,
			455,
			456,
			457
		},
		new short[]{
			458,
			459,
			460,
			461,
			462,
			463,
			464,
			465,
			466,
			467,
			468,
			469,
			470,
			471,
			472,
			473,
			474,
			475
		}
	};

	/**
	 * loadLevel indexes this array with ghostRotation, so that argument must be 0 to 3.
	 */
	private short[] frameIds = new short[]{
		152,
		153,
		154,
		155
	};

	public static final byte[] bonusTable = new byte[]{0, 1, 6, 3};

	/**
	 * loadLevel opens PALETTE[ghostY * 2], so ghostY must be 0 to 3, and the odd entries are not
	 * read by the code here.
	 */
	public static final short[] PALETTE = new short[]{476, 477, 478, 479, 480, 481, 482, 483};

	public byte gameMode          = -1;
	private byte cursorRow        = -1;
	private byte cursorCol        = -1;
	private byte ctrlState        = -1;
	private byte ghostRotation    = -1;
	private byte ghostX           = -1;
	private byte ghostY           = -1;

	private boolean moved         = false;
	private int  cachedValue      = -1;
	private byte layoutType;
	private byte tileSet;
	private byte colorCount;
	private byte goalType;
	private byte levelFlags;
	private byte difficulty;
	private int levelGoal;
	private int bonus;
	private int hintA;
	private int cellIcon;
	private int levelBonus;
	private long maxTime = 0L;
	/**
	 * Static, so the value is shared by every board and by other classes, not held per instance.
	 */
	public static int boardOriginX = 0;
	public static int boardOriginY = 0;
	private Actor[][] cells;
	private byte[][] tileMap;
	private int[][] cellValues;
	private int  rows             = 0;
	private int  cols             = 0;
	private int[]  dirtyRows;
	private byte[][] layers;
	private byte[] rowData;
	private int layerCount = 0;
	private int mode;
	private int state;
	private int pendingBonus = -1;
	private int bonusTimer;
	private byte cellState;
	private int menuTimer = 0;
	private byte diagonalIndex    = 0;
	private int pendingEvent;
	public int credits = 0;
	private int comboCount = 0;
	private int hintThreshold = 0;
	private int matchCount = 0;
	private int clearCount = 0;
	private int boostCount = 0;
	private int moveCount = 0;
	private int dropCount = 0;
	private int swapCount = 0;
	private int chainCount = 0;
	private int slideOffset = -22;
	private int bestScore = 0;
	private int bonusCount = 0;
	private int historyIndex;
	private int historyLength;
	private long[][] history;
	private Animation cameraTarget = null;
	private Animation animFrameCounter = null;
	private boolean swapping      = false;
	private byte selectedPiece = -1;
	private boolean hasBonus      = false;
	private boolean autoPauseFlag = false;
	private boolean boostTimed;
	private boolean shuffled;
	public static int  animX = 0;
	public static int  animY = 0;
	private final int[] comboThresholds = new int[]{43, 46, 44};
	private final int[] comboRewards = new int[]{3, 3, 6};
	private long elapsedMs;
	private long bonusDuration;
	private long timeLeftMs;
	private long pausedMs;
	private int hintDiagonal;
	private int flashTick = 0;
	private long lastMoveTime;
	private byte hintFlags;
	private int hintCounter;
	private int cursorRow2;
	private int cursorCol2;
	private int dropRow;
	private int dropCol;
	private int dx;
	private int dy;
	private byte direction;
	private byte frameIndex;
	private int moveTimer;
	private int selRow;
	private int selCol;
	private int swapRow;
	private int swapCol;
	private int swapTimer;
	private boolean hintVisible;
	private int hintPiece;
	private int comboX = 0;
	private int comboY = 0;
	private int effectX;
	private int effectY;
	private int effectWidth;
	private int effectHeight;
	private int markRow = -1;
	private int markCol = -1;
	private int markType = -1;
	private int markTimer;
	private int markFrame;
	private int markCount;
	private byte subState;
	private byte highlightMode;
	private long comboTime;
	private long bonusTime;
	private long idleTime;
	private byte effectType;
	private Dialog scoreDialog;
	private Dialog bonusDialog;
	private int totalScore = 0;
	private int levelScore = 0;
	private int comboScore = 0;
	private int chainScore = 0;
	private int bonusScore = 0;
	private int timeScore = 0;
	private int clearScore = 0;
	private int extraScore = 0;
	public static boolean autoMatch = false;
	public static boolean exitRequested = false;
	private boolean demoMode = false;
	private boolean cascading;
	public int leftValue = 0;
	public int rightValue = 0;
	private int hintKind;
	private int hintCount;
	private int hintColor;
	private boolean hasBoost = false;
	private int boxIndexA = -1;
	private int optionId = -1;
	public static final int[] cellOffsets = new int[]{432, 607, 608, 434, 478, 479, 480, 481, 482, 483, 435};
	/**
	 * Replaced with a fresh zeroed array by resetLevelFlags, so references held elsewhere from an
	 * earlier round stop seeing updates.
	 */
	public static int[] grid = new int[11];
	private int fadeOffset = 0;
	private int fadeSpeed = 0;
	private int fadeTarget = 0;
	private SDKString statusText;
	public static final int[] levelTable = new int[]{337, 340, 343, 334};
	/**
	 * resetLevelFlags fills every slot with -1 and then sets slots 3, 4 and 5 to 0.
	 */
	public static int[] achievements = new int[11];
	private boolean animating = false;
	private Dialog effectDialog;
	private byte bufferState;
	private int barWidth = 0;
	private long barTimer;
	private boolean alarmOn;
	private long idleTimer = 0L;
	private int[] columnHeights;
	private int[] rowHeights;
	private boolean hinted = false;
	/**
	 * update mode 6 matches the selected entry by value, not by position, so reordering this array
	 * only changes the menu order. An entry with no matching branch does nothing when chosen.
	 */
	private static final int[] boostMenuIds = new int[]{10, 516, 13, 57, 58, 595, 9};
	/**
	 * update mode 14 cycles targetCol over this array and toggles the setting that matches the
	 * selected value.
	 */
	private final int[] helpTextIds = new int[]{24, 476};
	private final String[] boostNames = {"One Move Win", "Score Boost(+5000)", "Gold Coin (+10)", "Timer Stop"};
	private static boolean mute;
	private static boolean colorOn;
	private int boostIndex = 0;
	private int targetCol = 0;
	private SDKString scoreText = new SDKString();
	private SDKString timeText = new SDKString();
	private short[] scoreSprite = null;
	private short[] timeSprite;
	private SDKString messageText = null;
	private int messageTimer;
	private short[] messageSprite = null;
	public boolean paused2 = false;
	public boolean endState = false;
	public int[] flagBits = new int[8];
	private int[] unvisited;
	private int visitCount = 0;
	private int savedCursorRow = 4;
	private int savedCursorCol = 4;
	private int savedTargetRow = 4;
	private int savedTargetCol = 4;
	private int lastRow = -1;
	private int lastCol = -1;
	private int targetDir = 0;
	private int hintTimer2 = 0;
	private int hintPeriod = 5;
	private boolean hasHint2 = false;
	private int endState2 = -1;
	private SDKString headerText;
	private short[] headerSprite;
	private int headerWidth;
	private short[] footerSprite;
	private int footerWidth;
	private short[] dialogSprite;
	public static int activeFlags = 0;
	public static int activeFlags2 = 0;
	public static int currentFlag = 0;
	public static boolean tutorialDone = false;
	public static int lastLevel = -1;
	public static SDKString sharedText;
	public boolean showTimer = true;
	public int playCount = 0;
	public int speed = LayoutConstants.midY2;
	public int multiplier = 1;
	public int lastChoice = -1;
	public int round = 1;
	public int winCount = 0;
	public int lossCount = 0;
	public int drawCount = 0;
	public int streak = 0;
	public int bestStreak = 0;
	public int totalGames = 0;
	public int hintsLeft = 7;
	public int timeLimit = 70;
	public boolean tutorialShown = false;
	public int tutorialStep = 0;
	public static int viewX = 0;
	public static int viewY = 0;
	public int[][] records = new int[10][];
	public int recordCount = 0;
	public static int counter = 0;
	private SDKString titleText = null;
	private SDKString subtitleText = null;
	public static int pauseCount = 0;
	public int rankIndex = 0;
	public final short[] rankThresholds = {100, 60, 30, 10, 5, 3, 2, 1};
	public final short[] bonusSteps;
	public final short[] scoreLevels;
	public final short[] coinRewards;
	public final short[] medalFrames;
	public int medalIndex;
	public int medalTimer;
	public int meterMax;
	public int meterLimit;
	public int meterValue;
	private static Actor currentActor;
	public int[] keySequence;
	public int sequenceLength;
	public int sequenceIndex;

	/**
	 * Fills the per-instance tables and caches keySequence.length in sequenceLength, then enters
	 * state 1. headerText and sharedText must be non-null before the first draw, and sharedText is
	 * static, so every new board replaces the shared instance.
	 */
	public GameBoard() {
		bonusSteps = new short[]{0, 1, 2, 3, 4, 5, 8, 10, 12, 15, 20, 22, 25, 30, 35, 0, 40, 0, 45, 0, 50, 0, 55, 0, 60};
		scoreLevels = new short[]{50, 100, 150, 200, 260, 320, 380, 420, 480, 550, 620, 700, 800};
		coinRewards = new short[]{1, 2, 5, 10, 15, 20, 20, 20, 40, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50};
		medalFrames = new short[]{-1, -2, 597, -2, 467, -2, 597, -2, 468, -2, 597, -2, 469, -2, 597, -1, 470, -1, 597, -1, 471,
			-1, 597, -1, 472, -1, 597, -1, 473};
		medalIndex = 0;
		medalTimer = 0;
		meterMax = 40;
		meterLimit = LayoutConstants.halfHeight;
		meterValue = 0;
		keySequence = new int[]{131072, 131072, 2048, 512, 8192, 1024, 131072};
		sequenceLength = keySequence.length;
		sequenceIndex = 0;
		headerText = new SDKString("");
		sharedText = new SDKString("");
		enterState(1);
	}

	/**
	 * Sets ghostRotation, ghostX and ghostY, then walks the tagged records of PALETTE[ghostY * 2].
	 * Tags 0, 1 and 4 are skipped by their fixed sizes. Each tag-11 record holds three ints, and
	 * only the ghostRotation-th one, counted from zero, is kept. For example, with ghostRotation 1
	 * the first tag-11 record is skipped (12 bytes) and the second is read. ghostX then picks one
	 * of the three values, so it must be 0 to 2.
	 */
	public final void loadLevel(byte a, byte b, byte c, byte d) {
		this.gameMode = a;
		this.ghostRotation = b;
		this.ghostX = c;
		this.ghostY = d;
		// The column follows ghostY while the row is set to -1, so stage-based lookups made later
		// through cursorRow do not apply to this kind of level.
		cursorCol         = ghostY;
		cursorRow     = -1;
		// If the read fails, the exception is swallowed and values stays all zero, so hintCount
		// becomes 0.
		int[] values = new int[3];
		try {
			ByteReader reader = new ByteReader(
				PALETTE[ghostY * 2 + 0]);
			int entry = 0;
			boolean found = false;
			// records are tagged; only tag 11 carries the three per-level values
			while (!found) {
				byte tag = (byte) reader.read();
				if (tag == 0) {
					reader.skip(6L);
				} else if (tag == 1) {
					reader.skip(2L);
				} else if (tag == 4) {
					reader.skip(2L);
				} else if (tag == 11) {
					if (entry == ghostRotation) {
						values[0] = reader.readInt();
						values[1] = reader.readInt();
						values[2] = reader.readInt();
						found = true;
					} else {
						reader.skip(12L);
					}
					entry++;
				}
			}
			reader.close();
			System.gc();
		} catch (Exception e) {
		}
		hintCount = values[ghostX];
		hintA = frameIds[ghostRotation];
		bonus     = -1;
		cellIcon = 436;
	}

	/**
	 * Stores the mode, row, column and variant, then scans the mode's resource for its first tag-3
	 * record. That record is read as a skipped short followed by bonus, hintA and cellIcon. The
	 * other tags are skipped by their fixed sizes, and the loop also ends when the reader runs out
	 * of bytes.
	 */
	public final void loadStage(byte a, byte b, byte c, byte d) {
		this.gameMode = a;
		this.cursorRow = b;
		this.cursorCol = c;
		this.ctrlState = d;

		switch (gameMode) {
			case 1:
				try {
					// Any ctrlState other than 2 uses slot 1 of the group of four. For example,
					// cursorCol 2 with ctrlState 2 opens index 2 * 4 + 2 = 10.
					int variant = ctrlState == 2 ? 2 : 1;
					ByteReader reader = new ByteReader(
						stageResourceIds[cursorRow][cursorCol * 4 + variant]);
					while (reader.available() > 0) {
						byte tag;
						if ((tag = (byte) reader.read()) == 0) {
							reader.skip(6L);
						} else if (tag == 1) {
							reader.skip(2L);
						} else if (tag == 2) {
							reader.skip(5L);
						} else if (tag == 4) {
							reader.skip(2L);
						} else if (tag == 3) {
							reader.skip(2L);
							bonus = reader.readShort();
							// For stage row 2 with ctrlState 1, the stored hintA is skipped and
							// 613 is used instead. The read position still has to advance past it
							// so that cellIcon comes from the right place.
							if (cursorRow == 2 && ctrlState == 1) {
								reader.skip(2L);
								hintA = 613;
							} else {
								hintA = reader.readShort();
							}
							cellIcon = reader.readShort();
							break;
						}
					}
					reader.close();
					System.gc();
				} catch (Exception ignored) {
				}
				break;
			case 2:
				try {
					ByteReader reader = new ByteReader(
						iconResourceIds[cursorRow][cursorCol * 3 + 0]);
					while (reader.available() > 0) {
						byte tag;
						if ((tag = (byte) reader.read()) == 0) {
							reader.skip(6L);
						} else if (tag == 10) {
							reader.skip(6L);
						} else if (tag == 3) {
							reader.skip(2L);
							bonus = reader.readShort();
							hintA = reader.readShort();
							cellIcon = reader.readShort();
							break;
						}
					}
					reader.close();
					System.gc();
				} catch (Exception ignored) {
				}
			// Mode 2 has no break, so after its read it falls through into this shared break.
			// Modes 0 and unknown modes load nothing.
			case 0:
			default:
				break;
			case 3:
				try {
					ByteReader reader = new ByteReader(
						tileIds[cursorCol * 2 + 0]);
					while (reader.available() > 0) {
						byte tag;
						if ((tag = (byte) reader.read()) == 0) {
							reader.skip(6L);
						} else if (tag == 1) {
							reader.skip(2L);
						} else if (tag == 4) {
							reader.skip(2L);
						} else if (tag == 3) {
							reader.skip(2L);
							bonus = reader.readShort();
							hintA = reader.readShort();
							cellIcon = reader.readShort();
							break;
						}
					}
					reader.close();
					System.gc();
				} catch (Exception ignored) {
				}
				// In mode 3 the bonus read from the record is always discarded, so only hintA and
				// cellIcon from that resource take effect.
				bonus = -1;
		}
	}

	/**
	 * Clears the exit result and the shared counter and flags before entering state 2. Only mode 1
	 * sets activeFlags.
	 */
	public final void resetState() {
		endState2 = -1;
		counter = 0;
		activeFlags = 0;
		switch (gameMode) {
			case 1:
				// The very first stage, at row 0, column 0 and variant 0, gets its own flag set.
				// It also clears bits 1 to 7 of the shared activeFlags2 while keeping bit 0 and
				// the higher bits.
				if (this.cursorRow == 0 && this.ctrlState == 0 && this.cursorCol == 0) {
					activeFlags = 6398;
					activeFlags2 &= ~0xfe;
				} else {
					activeFlags = 4185600;
				}
				break;
			default:
				break;
		}
		enterState(2);
	}

	/**
	 * Pauses and resets the sub-state before switching to state 4, then sets state 1, so whatever
	 * enterState(4) starts runs with the board already paused.
	 */
	public final void restartGame() {
		setPaused(true);
		setSubState((byte)0);
		enterState(4);
		setState(1);
	}

	/**
	 * Clears every per-round counter, timer and flag and reloads credits and progress. It builds
	 * the hint flags, unpauses, prepares the round and creates fresh dialogs. It always returns
	 * true.
	 */
	private boolean resetLevelFlags() {
		if (gameMode == 1 && ctrlState != 2) {
			// In mode 1, paused2 copies the unlock check for this stage row, except for variant 2.
			// Every other case sets it to true.
			paused2 = GameCore.isRegionCleared(cursorRow, 1);
		} else {
			paused2 = true;
		}
		this.hasHint2 = false;
		bufferState = -1;
		this.savedCursorRow = 4;
		this.savedCursorCol = 4;
		this.savedTargetRow = 4;
		this.savedTargetCol = 4;
		this.lastRow = -1;
		this.lastCol = -1;
		this.targetDir = 0;
		this.hintTimer2 = 0;
		autoMatch = false;
		exitRequested = false;
		slideOffset = -6;
		this.leftValue = 0;
		this.rightValue = 0;
		this.comboCount = 0;
		this.hintThreshold = 0;
		this.bestScore = 0;
		moveCount = 0;
		chainCount = 0;
		hintPiece = -1;
		cascading = false;
		pendingBonus = -1;
		comboScore = 0;
		chainScore = 0;
		matchCount = 0;
		clearCount = 0;
		bonusScore = 0;
		timeScore = 0;
		clearScore = 0;
		extraScore = 0;
		// Needs cols and rows of at least 4, because cols / 2 - 1 is the divisor. For example,
		// cols 10 gives column 5 + (0 to 3), that is 5 to 8, so the last column is never picked.
		// The loop repeats until the cell is not blocked and holds a piece, so a quarter with no
		// such cell would never end it.
		if (this.gameMode != 2) {
			// pick a random playable start cell in the lower-right quarter
			do {
				cursorCol2 = (cols >> 1) + Math.abs(GameCore.random.nextInt()) % (cols / 2 - 1);
				cursorRow2 = (rows >> 1) + Math.abs(GameCore.random.nextInt()) % (rows / 2 - 1);
			} while (cells[cursorRow2][cursorCol2].isIdle() || cells[cursorRow2][cursorCol2].animation.actionType == -1);
		}
		frameIndex = 0;
		moveTimer = 0;
		dx = 0;
		dy = 0;
		selRow = -1;
		selCol = -1;
		pendingEvent = 0;
		elapsedMs = 0L;
		// Equals maxTime / 12 in the units of maxTime. For example, a maxTime of 60000 gives 5000.
		hintDiagonal = (int)((maxTime*10L)/120L);
		idleTime = 0L;
		idleTimer = 0L;
		barTimer = 0L;
		comboTime = 0L;
		bonusTime = 0L;
		hinted = false;
		shuffled = false;
		boostTimed = false;
		swapping = false;
		hintVisible = false;
		alarmOn = false;
		bonusDuration = 10000L;
		timeLeftMs = 0L;
		pausedMs = 0L;
		animating = false;
		autoPauseFlag = false;
		credits = GameCore.getSelectedItem();
		animY = GameCore.getTopClearedRegion();
		grid = new int[11];
		achievements = new int[11];
		for (int index = 0; index < achievements.length; index++) {
			achievements[index] = -1;
		}
		achievements[3] = 0;
		achievements[5] = 0;
		achievements[4] = 0;
		// In mode 2 the history buffer gets three rows of rows * 2 + 2 entries each, and both of
		// its cursors start at 0.
		if (gameMode == 2) {
			history = new long[3][rows * 2 + 2];
			historyIndex = 0;
			historyLength = 0;
		} else if (gameMode == 3) {
			// timeLeftMs was set to 0 above, so the text starts as "00:00". The same formatting
			// of, for example, 125000 ms gives 125 s, which is 2 min 5 s, shown as "02:05".
			int totalSeconds = Math.max(0, (int) (timeLeftMs / 1000L));
			int minutes = totalSeconds / 60;
			int seconds = totalSeconds % 60;
			timeText = new SDKString((minutes < 10 ? "0" : "") + minutes + ":" + (seconds < 10 ? "0" : "") + seconds);
		}
		lastMoveTime = 0L;
		hintCounter = 0;
		// The hint flags are rebuilt as a bit set. Level flag bit 128 sets bits 1 and 2,
		// levelFlags bit 5 sets bit 4, an active bonus sets bit 8, and any boosts set bit 16.
		hintFlags = 0;
		if (hasFlag((int) levelFlags, 128)) {
			hintFlags |= 1;
			hintFlags |= 2;
		}
		if (hasBit(levelFlags, 5)) {
			hintFlags |= 4;
		}
		if (isBonusActive()) {
			hintFlags |= 8;
		}
		if (boostCount > 0) {
			hintFlags |= 0x10;
		}
		setPaused(false);
		setSubState((byte) -1);
		setHighlightMode((byte) 0);
		prepareRound();
		effectDialog = new Dialog();
		scoreDialog = new Dialog();
		// bonusDialog is created only for levels with flag bit 128. Otherwise it keeps whatever it
		// held before, so code that uses it must check the same flag.
		if (hasFlag((int) levelFlags, 128)) {
			bonusDialog = new Dialog();
		}
		return true;
	}

	private void resetLevel() {
		this.resetState();
		menuTimer = 0;
		this.drawBoard();
	}

	/**
	 * Only the play state 4 moves to state 6. Any other mode ignores the call.
	 */
	public final void checkExit() {
		if (this.mode == 4) {
			this.enterState(6);
		}
	}

	// Per-frame update, dispatched on the current mode
	public final void update(long time) {
		// The mask keeps the tick counter non-negative by wrapping it at 2^28, so code that takes
		// the tick modulo a period never sees a negative value.
		++flashTick;
		flashTick &= 268435455;
		switch (mode) {
			case 1: {
				return;
			}
			case 2: {
				drawBoard();
				return;
			}
			case 3: {
				resetRound();
				advanceTurn();
				return;
			}
			case 4: {
				tickTimer(time);
				advanceTurn();
				return;
			}
			case 5: {
				showGameOver2();
				return;
			}
			case 6: {
				checkKeySequence();
				if (Keys.isKeyPressed(32770)) {
					// Forward and back both wrap around. Going back adds the length before the
					// modulo to avoid a negative index, so with 7 entries, index 0 goes back to 6.
					this.boostIndex = (this.boostIndex + 1) % boostMenuIds.length;
					return;
				}
				if (Keys.isKeyPressed(513)) {
					this.boostIndex = (this.boostIndex + boostMenuIds.length - 1) % boostMenuIds.length;
					return;
				}
				if (Keys.isKeyPressed(4112) || Keys.isKeyPressed(32)) {
					if (boostMenuIds[boostIndex] == 10) {
						this.enterState(4);
						return;
					}
					if (boostMenuIds[boostIndex] == 516) {
						this.enterState(15);
						return;
					}
					if (boostMenuIds[boostIndex] == 13) {
						optionId = 6;
						this.enterState(12);
						return;
					}
					if (boostMenuIds[boostIndex] == 57) {
						this.enterState(14);
						return;
					}
					if (boostMenuIds[boostIndex] == 58) {
						this.enterState(16);
						return;
					}
					if (boostMenuIds[boostIndex] == 9) {
						optionId = 7;
						this.enterState(12);
						return;
					}
					if (boostMenuIds[boostIndex] == 595) {
						optionId = 8;
						this.enterState(12);
						return;
					}
					return;
				}
				// This key leaves the menu and returns to state 4 without selecting an entry.
				if (Keys.isKeyPressed(524352)) {
					this.enterState(4);
					return;
				}
				return;
			}
			case 7: {
				updateLoading();
				return;
			}
			case 8: {
				return;
			}
			case 9: {
				paintDialogState();
				return;
			}
			case 10: {
				updateIntro();
				advanceTurn();
				return;
			}
			case 11: {
				updateDemo();
				advanceTurn();
				updateDemoEffects();
				return;
			}
			case 12: {
				handleOption(optionId);
				return;
			}
			case 14: {
				if (Keys.isKeyPressed(32770)) {
					this.targetCol = (this.targetCol + 1) % helpTextIds.length;
					return;
				}
				if (Keys.isKeyPressed(513)) {
					this.targetCol = (this.targetCol + helpTextIds.length - 1) % helpTextIds.length;
					return;
				}

				// Each confirm press toggles the setting at once and stays on this screen. Only
				// the back key returns to state 6.
				if (Keys.isKeyPressed(4112) || Keys.isKeyPressed(32)) {
					int selected = helpTextIds[targetCol];

					if (selected == 23) {
						GameCore.setSoundEnabled(!GameCore.isSoundEnabled());
						if (!GameCore.isSoundEnabled()) {
							GameCore.stopAllSounds();
						}
					}
					else if (selected == 476) {
						GameCore.setSoundOn(!GameCore.isSoundOn());
					}
					else if (selected == 24) {
						GameCore.setSaveReady(!GameCore.isSaveReady());
						// Feedback plays only when sound has just been turned on, so it confirms
						// the new setting.
						if (GameCore.isSaveReady()) {
							GameCore.vibrate(100);
						}
					}

				} else if (Keys.isKeyPressed(524352)) {
					this.enterState(6);
					return;
				}
				return;
			}
			case 15: {
				// This screen does nothing until the back key is pressed, then returns to state 6.
				if (!Keys.isKeyPressed(524352)) return;
				this.enterState(6);
				return;
			}
			case 16: {
				showMenu();
				return;
			}
			case 17: {
				advanceTurn();
				return;
			}
			case 18: {
				showHelp();
				break;
			}
			case 19: {
				handleResult();
				return;
			}
		}
	}

	/**
	 * Runs the pause or result dialog. When optionId is 9, a confirm dialog is open: the confirm
	 * key sets the next screen from the game mode and exits to the menu, and the back key closes
	 * the dialog. Otherwise the panel slides in, and once it is still, the keys either exit, open
	 * help, or open the confirm dialog.
	 */
	public final void paintDialogState() {
		if (this.optionId == 9) {
			if (Keys.isKeyPressed(4144)) {
				// Only modes 2 and 3 set a next screen here. Other modes exit with whatever
				// nextScreen already holds.
				if (gameMode == 2) {
					GameCore.pendingMode = 15;
				} else if (gameMode == 3) {
					GameCore.pendingMode = 17;
				}
				GameCore.reopenGame();
				return;
			}
			if (Keys.isKeyPressed(524352)) {
				GameCore.setKeyCodes((byte) 0, (byte) 3);
				optionId = -1;
				return;
			}
		} else {
			if (gameMode == 2) {
				GameCore.scrollTextWithNumber(headerSprite, 160, -1);
			} else if (fadeOffset < 0) {
				// slide the dialog in until it reaches its resting place
				this.fadeOffset += this.fadeSpeed;
				if (fadeOffset >= 0) {
					fadeOffset = 0;
					fadeSpeed = 0;
					GameCore.setKeyCodes((byte) 0, (byte) -1);
				}
			}

			if (fadeOffset == 0 && Keys.isKeyPressed(4144)) {
				// When a move has been made the game exits. Otherwise modes 2 and 3 open the help
				// state 18, and other modes do nothing.
				if (moved) GameCore.reopenGame();

				else if ((gameMode == 2 || gameMode == 3) && !moved) {
					this.enterState(18);
					return;
				}
			} else if (Keys.isKeyPressed(524352) && GameCore.keyCodeB == 3) {
				GameCore.setKeyCodes((byte) 0, (byte) 1);

				dialogSprite = GameCore.layoutTextIdsWithNumber(
					GameCore.screenWidth, GameCore.screenHeight >> 1, 14, 15, 0, 0, false, -1);

				optionId = 9;
			}

		}
	}

}
