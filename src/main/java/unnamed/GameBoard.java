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
	public boolean paused = false;
	public static final short[] blockFlags = new short[]{8577, 8579, 1412, 2436, 4484, 8609, 8585, 8593, 8641, 512, 512, 512, 512, 24960};
	public static final int[] tileFlags = new int[]{15, 15, 15, 7, 7, 274, 82, 274, 7, 7, 7, 7, 7, 15, 7, 18, 130, 274, 305, 305, 305,
		305, 305, 305, 305, 305, 305, 305, 305, 305, 305, 305, 305, 305};
	public static final byte[] PENALTY_TABLE = new byte[]{3, 64, 5, 32, 19, 8, 3, 3, 3};

	/**
	 * loadStage reads this table in mode 1 as stageResourceIds[region][level * 4 +
	 * variant], so each row holds groups of four ids per column, and the first id of every group
	 * repeats across the row. For example, the first row has 24 entries, which allows level 0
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
	 * loadStage reads this table in mode 3 at level * 2, so its 24 entries allow level 0
	 * to 11, and the odd-indexed ids are never read here.
	 */
	public static final short[] BONUS_RESOURCES = new short[]{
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
	 * loadStage reads this table in mode 2 at PUZZLE_RESOURCES[region][level * 3], so its
	 * 18-entry rows allow level 0 to 5.
	 */
	public static final short[][] PUZZLE_RESOURCES = new short[][]{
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
	 * loadLevel indexes this array with stageIndex, so that argument must be 0 to 3.
	 */
	private short[] menuTextIds = new short[]{
		152,
		153,
		154,
		155
	};

	public static final byte[] STAGE_TYPES = new byte[]{0, 1, 6, 3};

	/**
	 * loadLevel opens CHALLENGE_RESOURCES[challenge * 2], so challenge must be 0 to 3, and the odd
	 * entries are not read by the code here.
	 */
	public static final short[] CHALLENGE_RESOURCES = new short[]{476, 477, 478, 479, 480, 481, 482, 483};

	public byte gameMode          = -1;
	private byte region        = -1;
	private byte level        = -1;
	private byte modeOption        = -1;
	private byte stageIndex    = -1;
	private byte stageSlot           = -1;
	private byte challenge           = -1;

	private boolean moved         = false;
	private int  cachedValue      = -1;
	private byte backgroundAsset;
	private byte assetStep;
	private byte themeAsset;
	private byte assetOffset;
	private byte goalType;
	private byte goalParam;
	private int goalCount;
	private int bonus;
	private int goalTextId;
	private int cellIcon;
	private int cellOffset;
	private long maxTime = 0L;
	/**
	 * Static, so the value is shared by every board and by other classes, not held per instance.
	 */
	public static int boardOriginX = 0;
	public static int boardOriginY = 0;
	private Actor[][] cells;
	private byte[][] assigned;
	private int[][] cellFlags;
	private int  rows             = 0;
	private int  cols             = 0;
	private int[]  dirtyRows;
	private byte[][] pieceCounts;
	private byte[] bag;
	private int bagTop = 0;
	private int mode;
	private int state;
	private int subState = -1;
	private int idleTicks;
	private byte animStage;
	private int loadPhase = 0;
	private byte diagonalIndex    = 0;
	private int animStep;
	public int credits = 0;
	private int collectedCount = 0;
	private int clearCount = 0;
	private int type5Count = 0;
	private int type16Count = 0;
	private int specialCells = 0;
	private int specialCleared = 0;
	private int lockedTypes = 0;
	private int bonusA2 = 0;
	private int bestScore = 0;
	private int slideOffset = -22;
	private int comboMask = 0;
	private int lowestLockedType = 0;
	private int historySize;
	private int currentCount;
	private long[][] history;
	private PieceAnimator selAnimator = null;
	private PieceAnimator cursorAnimator = null;
	private boolean swapping      = false;
	private byte pendingEvent = -1;
	private boolean softKeyActive      = false;
	private boolean powerUpBought = false;
	private boolean bonusActive;
	private boolean autoPlay;
	public static int  frameCounter = 0;
	public static int  topClearedRegion = 0;
	private final int[] menuLabelIds = new int[]{43, 46, 44};
	private final int[] menuCosts = new int[]{3, 3, 6};
	private long startTime;
	private long deadline;
	private long elapsedMs;
	private long bonusMs;
	private int tickInterval;
	private int flashTick = 0;
	private long cascadeTimer;
	private byte hintFlags;
	private int hintDiagonal;
	private int cursorRow;
	private int cursorCol;
	private int targetRow;
	private int targetCol;
	private int dx;
	private int dy;
	private byte moveDirection;
	private byte frameIndex;
	private int moveTimer;
	private int selRow;
	private int selCol;
	private int selMatchCount;
	private int cursorMatchCount;
	private int idleTurns;
	private boolean active;
	private int outcome;
	private int popupState = 0;
	private int popupMode = 0;
	private int popupType;
	private int popupSize;
	private int popupGrowth;
	private int popupColor;
	private int popupChoice = -1;
	private int markCol = -1;
	private int markType = -1;
	private int popupOffset;
	private int popupSpeed;
	private int popupTicks;
	private byte endPhase;
	private byte hintState;
	private long hintTime;
	private long bonusTime;
	private long tickPhase;
	private byte effectType;
	private Animation bomb;
	private Animation timerIcon;
	private int lastDelta = 0;
	private int shakeStep = 0;
	private int baseReward = 0;
	private int bonusPending = 0;
	private int bestCombo = 0;
	private int combo = 0;
	private int matchedCount = 0;
	private int matchedTile15Count = 0;
	public static boolean autoMatch = false;
	public static boolean autoPlayPaused = false;
	private boolean cascading = false;
	private boolean hintShown;
	public int leftValue = 0;
	public int rightValue = 0;
	private int hintKind;
	private int hintColor;
	private int hintCount;
	private boolean goalHasIcon = false;
	private int goalIconId = -1;
	private int optionId = -1;
	public static final int[] cellOffsets = new int[]{432, 607, 608, 434, 478, 479, 480, 481, 482, 483, 435};
	/**
	 * Replaced with a fresh zeroed array by resetLevelFlags, so references held elsewhere from an
	 * earlier round stop seeing updates.
	 */
	public static int[] grid = new int[11];
	private int scoreOffset = 0;
	private int scoreScale = 0;
	private int panelHeight = 0;
	private SDKString panelTitle;
	public static final int[] levelTable = new int[]{337, 340, 343, 334};
	/**
	 * resetLevelFlags fills every slot with -1 and then sets slots 3, 4 and 5 to 0.
	 */
	public static int[] achievements = new int[11];
	private boolean animating = false;
	private Animation hudAnimation;
	private byte bufferState;
	private int barValue = 0;
	private long barTime;
	private boolean alarmOn;
	private long hintTimer = 0L;
	private int[] hintMoves;
	private int[] cascadeMoves;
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
	private final String[] menuLabels = {"One Move Win", "Score Boost(+5000)", "Gold Coin (+10)", "Timer Stop"};
	private static boolean forceFlag;
	private static boolean gameOver;
	private int boostIndex = 0;
	private int menuSelect = 0;
	private SDKString headerText = new SDKString();
	private SDKString timeText = new SDKString();
	private short[] dialogLines = null;
	private short[] panelLines;
	private SDKString panelFooter = null;
	private int helpTextId;
	private short[] menuTiles = null;
	public boolean exitRequested = false;
	public boolean finished = false;
	public int[] pendingAssets = new int[8];
	private int[] unvisited;
	private int groupSize = 0;
	private int savedCursorRow = 4;
	private int savedCursorCol = 4;
	private int savedTargetRow = 4;
	private int savedTargetCol = 4;
	private int lastRow = -1;
	private int lastCol = -1;
	private int targetDir = 0;
	private int autoPlayTick = 0;
	private int hintPeriod = 5;
	private boolean hasHint = false;
	private int endState = -1;
	private SDKString listText;
	private short[] fontWidths;
	private int lineCount;
	private short[] footerSprite;
	private int footerWidth;
	private short[] menuLines;
	public static int hintMask = 0;
	public static int shownHints = 0;
	public static int currentFlag = 0;
	public static boolean currentFlagForced = false;
	public static int messageId = -1;
	public static SDKString cache;
	public boolean allowMove = true;
	public int offsetX = 0;
	public int baseY = LayoutConstants.messagePanelY;
	private SDKString queuedText;
	private int queuedBaseY;
	public int direction = 1;
	public int animIndex = -1;
	public int speed = 1;
	public int animX = 0;
	public int animY = 0;
	public int animFlags = 0;
	public int hintTargetCol = 0;
	public int hintTargetRow = 0;
	public int hintSide = 0;
	public int difficulty = 7;
	public int maxHeight = 70;
	public boolean holdUsed = false;
	public int ghostCount = 0;
	public static int bonusTimer = 0;
	public static int bonusCount = 0;
	public int[][] eventQueue = new int[10][];
	public int eventCount = 0;
	public static int frameDelay = 0;
	private SDKString popupTop = null;
	private SDKString popupBottom = null;
	public static int bestTime = 0;
	public int puvTimer = 0;
	public final short[] scoreSteps = {100, 60, 30, 10, 5, 3, 2, 1};
	public final short[] bonusSteps;
	public final short[] scoreLevels;
	public final short[] coinRewards;
	public final short[] eventTable;
	public int lastAward;
	public int animPos;
	public int popupTextX;
	public int nextRow;
	public int hideTimer;
	private static ListItem eventList;
	public int[] keySequence;
	public int sequenceLength;
	public int sequenceIndex;

	/**
	 * Fills the per-instance tables and caches keySequence.length in sequenceLength, then enters
	 * state 1. headerText and cache must be non-null before the first draw, and cache is
	 * static, so every new board replaces the shared instance.
	 */
	public GameBoard() {
		bonusSteps = new short[]{0, 1, 2, 3, 4, 5, 8, 10, 12, 15, 20, 22, 25, 30, 35, 0, 40, 0, 45, 0, 50, 0, 55, 0, 60};
		scoreLevels = new short[]{50, 100, 150, 200, 260, 320, 380, 420, 480, 550, 620, 700, 800};
		coinRewards = new short[]{1, 2, 5, 10, 15, 20, 20, 20, 40, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50, 50};
		eventTable = new short[]{-1, -2, 597, -2, 467, -2, 597, -2, 468, -2, 597, -2, 469, -2, 597, -1, 470, -1, 597, -1, 471,
			-1, 597, -1, 472, -1, 597, -1, 473};
		lastAward = 0;
		animPos = 0;
		popupTextX = 40;
		nextRow = LayoutConstants.halfHeight;
		hideTimer = 0;
		keySequence = new int[]{131072, 131072, 2048, 512, 8192, 1024, 131072};
		sequenceLength = keySequence.length;
		sequenceIndex = 0;
		listText = new SDKString("");
		cache = new SDKString("");
		enterState(1);
	}

	/**
	 * Sets stageIndex, stageSlot and challenge, then walks the tagged records of
	 * CHALLENGE_RESOURCES[challenge * 2]. Tags 0, 1 and 4 are skipped by their fixed sizes. Each
	 * tag-11 record holds three ints, and only the stageIndex-th one, counted from zero, is kept.
	 * For example, with stageIndex 1 the first tag-11 record is skipped (12 bytes) and the second
	 * is read. stageSlot then picks one of the three values, so it must be 0 to 2.
	 */
	public final void loadLevel(byte mode, byte stage, byte slot, byte challengeId) {
		this.gameMode = mode;
		this.stageIndex = stage;
		this.stageSlot = slot;
		this.challenge = challengeId;
		// The column follows challenge while the row is set to -1, so stage-based lookups made
		// later through region do not apply to this kind of level.
		level         = challenge;
		region     = -1;
		// If the read fails, the exception is swallowed and values stays all zero, so hintCount
		// becomes 0.
		int[] values = new int[3];
		try {
			ByteReader reader = new ByteReader(
				CHALLENGE_RESOURCES[challenge * 2 + 0]);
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
					if (entry == stageIndex) {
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
		hintColor = values[stageSlot];
		goalTextId = menuTextIds[stageIndex];
		bonus     = -1;
		cellIcon = 436;
	}

	/**
	 * Stores the mode, row, column and variant, then scans the mode's resource for its first tag-3
	 * record. That record is read as a skipped short followed by bonus, goalTextId and cellIcon.
	 * The other tags are skipped by their fixed sizes, and the loop also ends when the reader runs
	 * out of bytes.
	 */
	public final void loadStage(byte mode, byte regionId, byte levelId, byte option) {
		this.gameMode = mode;
		this.region = regionId;
		this.level = levelId;
		this.modeOption = option;

		switch (gameMode) {
			case 1:
				try {
					// Any modeOption other than 2 uses slot 1 of the group of four. For example,
					// level 2 with modeOption 2 opens index 2 * 4 + 2 = 10.
					int variant = modeOption == 2 ? 2 : 1;
					ByteReader reader = new ByteReader(
						stageResourceIds[region][level * 4 + variant]);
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
							// For stage row 2 with modeOption 1, the stored goalTextId is skipped
							// and 613 is used instead. The read position still has to advance past
							// it so that cellIcon comes from the right place.
							if (region == 2 && modeOption == 1) {
								reader.skip(2L);
								goalTextId = 613;
							} else {
								goalTextId = reader.readShort();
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
						PUZZLE_RESOURCES[region][level * 3 + 0]);
					while (reader.available() > 0) {
						byte tag;
						if ((tag = (byte) reader.read()) == 0) {
							reader.skip(6L);
						} else if (tag == 10) {
							reader.skip(6L);
						} else if (tag == 3) {
							reader.skip(2L);
							bonus = reader.readShort();
							goalTextId = reader.readShort();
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
						BONUS_RESOURCES[level * 2 + 0]);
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
							goalTextId = reader.readShort();
							cellIcon = reader.readShort();
							break;
						}
					}
					reader.close();
					System.gc();
				} catch (Exception ignored) {
				}
				// In mode 3 the bonus read from the record is always discarded, so only goalTextId
				// and cellIcon from that resource take effect.
				bonus = -1;
		}
	}

	/**
	 * Clears the exit result and the shared counter and flags before entering state 2. Only mode 1
	 * sets hintMask.
	 */
	public final void resetState() {
		endState = -1;
		frameDelay = 0;
		hintMask = 0;
		switch (gameMode) {
			case 1:
				// The very first stage, at row 0, column 0 and variant 0, gets its own flag set.
				// It also clears bits 1 to 7 of the shared shownHints while keeping bit 0 and
				// the higher bits.
				if (this.region == 0 && this.modeOption == 0 && this.level == 0) {
					hintMask = 6398;
					shownHints &= ~0xfe;
				} else {
					hintMask = 4185600;
				}
				break;
			default:
				break;
		}
		enterState(2);
	}

	/**
	 * Turns the soft key on and resets the sub-state before switching to state 4, then sets state
	 * 1, so whatever enterState(4) starts runs with the soft key already on.
	 */
	public final void restartGame() {
		setSoftKeyActive(true);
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
		if (gameMode == 1 && modeOption != 2) {
			// In mode 1, exitRequested copies the unlock check for this stage row, except for
			// variant 2. Every other case sets it to true.
			exitRequested = GameCore.isRegionCleared(region, 1);
		} else {
			exitRequested = true;
		}
		this.hasHint = false;
		bufferState = -1;
		this.savedCursorRow = 4;
		this.savedCursorCol = 4;
		this.savedTargetRow = 4;
		this.savedTargetCol = 4;
		this.lastRow = -1;
		this.lastCol = -1;
		this.targetDir = 0;
		this.autoPlayTick = 0;
		autoMatch = false;
		autoPlayPaused = false;
		slideOffset = -6;
		this.leftValue = 0;
		this.rightValue = 0;
		this.collectedCount = 0;
		this.clearCount = 0;
		this.comboMask = 0;
		specialCleared = 0;
		bestScore = 0;
		outcome = -1;
		hintShown = false;
		subState = -1;
		baseReward = 0;
		bonusPending = 0;
		type5Count = 0;
		type16Count = 0;
		bestCombo = 0;
		combo = 0;
		matchedCount = 0;
		matchedTile15Count = 0;
		// Needs cols and rows of at least 4, because cols / 2 - 1 is the divisor. For example,
		// cols 10 gives column 5 + (0 to 3), that is 5 to 8, so the last column is never picked.
		// The loop repeats until the cell is not blocked and holds a piece, so a quarter with no
		// such cell would never end it.
		if (this.gameMode != 2) {
			// pick a random playable start cell in the lower-right quarter
			do {
				cursorCol = (cols >> 1) + Math.abs(GameCore.random.nextInt()) % (cols / 2 - 1);
				cursorRow = (rows >> 1) + Math.abs(GameCore.random.nextInt()) % (rows / 2 - 1);
			} while (cells[cursorRow][cursorCol].isIdle() || cells[cursorRow][cursorCol].animation.actionType == -1);
		}
		frameIndex = 0;
		moveTimer = 0;
		dx = 0;
		dy = 0;
		selRow = -1;
		selCol = -1;
		animStep = 0;
		startTime = 0L;
		// Equals maxTime / 12 in the units of maxTime. For example, a maxTime of 60000 gives 5000.
		tickInterval = (int)((maxTime*10L)/120L);
		tickPhase = 0L;
		hintTimer = 0L;
		barTime = 0L;
		hintTime = 0L;
		bonusTime = 0L;
		hinted = false;
		autoPlay = false;
		bonusActive = false;
		swapping = false;
		active = false;
		alarmOn = false;
		deadline = 10000L;
		elapsedMs = 0L;
		bonusMs = 0L;
		animating = false;
		powerUpBought = false;
		credits = GameCore.getSelectedItem();
		topClearedRegion = GameCore.getTopClearedRegion();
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
			historySize = 0;
			currentCount = 0;
		} else if (gameMode == 3) {
			// elapsedMs was set to 0 above, so the text starts as "00:00". The same formatting
			// of, for example, 125000 ms gives 125 s, which is 2 min 5 s, shown as "02:05".
			int totalSeconds = Math.max(0, (int) (elapsedMs / 1000L));
			int minutes = totalSeconds / 60;
			int seconds = totalSeconds % 60;
			timeText = new SDKString((minutes < 10 ? "0" : "") + minutes + ":" + (seconds < 10 ? "0" : "") + seconds);
		}
		cascadeTimer = 0L;
		hintDiagonal = 0;
		// The hint flags are rebuilt as a bit set. Level flag bit 128 sets bits 1 and 2,
		// goalType mask 5 sets bit 4, an active bonus sets bit 8, and any boosts set bit 16.
		hintFlags = 0;
		if (hasBlockFlag(goalType, 128)) {
			hintFlags |= 1;
			hintFlags |= 2;
		}
		if (hasAnyBlockFlag(goalType, 5)) {
			hintFlags |= 4;
		}
		if (hasHeavyPieces()) {
			hintFlags |= 8;
		}
		if (specialCells > 0) {
			hintFlags |= 0x10;
		}
		setSoftKeyActive(false);
		setSubState((byte) -1);
		setHintState((byte) 0);
		clearList();
		hudAnimation = new Animation();
		bomb = new Animation();
		// timerIcon is created only for levels with flag bit 128. Otherwise it keeps whatever it
		// held before, so code that uses it must check the same flag.
		if (hasBlockFlag(goalType, 128)) {
			timerIcon = new Animation();
		}
		return true;
	}

	private void restartLevel() {
		this.resetState();
		loadPhase = 0;
		this.updateLoading();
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
				updateLoading();
				return;
			}
			case 3: {
				runStage();
				advanceTurn();
				return;
			}
			case 4: {
				tickTimer(time);
				advanceTurn();
				return;
			}
			case 5: {
				slideMessagePanel();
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
				handlePause();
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
				finishMove();
				advanceTurn();
				return;
			}
			case 11: {
				finishRound();
				advanceTurn();
				clearMarks();
				return;
			}
			case 12: {
				handleOption(optionId);
				return;
			}
			case 14: {
				if (Keys.isKeyPressed(32770)) {
					this.menuSelect = (this.menuSelect + 1) % helpTextIds.length;
					return;
				}
				if (Keys.isKeyPressed(513)) {
					this.menuSelect = (this.menuSelect + helpTextIds.length - 1) % helpTextIds.length;
					return;
				}

				// Each confirm press toggles the setting at once and stays on this screen. Only
				// the back key returns to state 6.
				if (Keys.isKeyPressed(4112) || Keys.isKeyPressed(32)) {
					int selected = helpTextIds[menuSelect];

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
						// The phone vibrates only when vibration has just been turned on, so it
						// confirms the new setting.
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
				// GameCore.pendingMode already holds.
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
				GameCore.scrollTextWithNumber(fontWidths, 160, -1);
			} else if (scoreOffset < 0) {
				// slide the dialog in until it reaches its resting place
				this.scoreOffset += this.scoreScale;
				if (scoreOffset >= 0) {
					scoreOffset = 0;
					scoreScale = 0;
					GameCore.setKeyCodes((byte) 0, (byte) -1);
				}
			}

			if (scoreOffset == 0 && Keys.isKeyPressed(4144)) {
				// When a move has been made the game exits. Otherwise modes 2 and 3 open the help
				// state 18, and other modes do nothing.
				if (moved) GameCore.reopenGame();

				else if ((gameMode == 2 || gameMode == 3) && !moved) {
					this.enterState(18);
					return;
				}
			} else if (Keys.isKeyPressed(524352) && GameCore.rightSoftKey == 3) {
				GameCore.setKeyCodes((byte) 0, (byte) 1);

				menuLines = GameCore.layoutTextIdsWithNumber(
					GameCore.screenWidth, GameCore.screenHeight >> 1, 14, 15, 0, 0, false, -1);

				optionId = 9;
			}

		}
	}


	/*
	 * Builds a game board (a grid of Actor objects plus a parallel grid of piece types) and fills it
	 * with starting pieces, spreading the work over many calls. updateLoading is called repeatedly and
	 * advances loadPhase one step at a time: board layout, then piece set, then piece placement, then
	 * nine asset phases, then images, extras and a final wait for input. The steps share the cells,
	 * pieces and pieceCounts arrays and the bag used for random draws, so they must run in that order.
	 * Pieces are drawn from a shuffled bag so that no new piece completes a run of three, and the fill
	 * is redone if no move is possible.
	 */
    /**
     * Runs one loading step per call and moves loadPhase forward only when that step returns true,
     * so each frame does a bounded amount of work and redraws the loading bar first.
     */
    private void updateLoading() {
        // The bar's vertical position is the screen height minus the fixed margins reserved below
        // it.
        int barY = GameCore.screenHeight - 44 - 24 - 12 - 20;
        GameCore.scrollText(panelLines, barY, panelTitle);
        switch (loadPhase) {
            case 0:
                if (loadBoard()) {
                    loadPhase = 1;
                    return;
                }
                break;
            case 1:
                if (loadPieceSetup()) {
                    loadPhase = 2;
                    return;
                }
                break;
            case 2:
                if (fillBoard()) {
                    loadPhase = 3;
                    return;
                }
                break;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                // Phases 3 to 11 all go to loadAssets, which reads loadPhase itself to decide
                // which part of the asset work to do.
                if (loadAssets()) {
                    loadPhase++;
                    return;
                }
                break;
            case 12:
                // Cached screen data is flushed before the board images are loaded.
                GameCore.collectGarbage();
                if (loadImages()) {
                    loadPhase = 13;
                    return;
                }
                break;
            case 13:
                if (prepareExtras()) {
                    loadPhase = 14;
                    return;
                }
                break;
            case 14:
                // Phase 14 falls through into phase 15 in the same call, so the transition is set
                // as soon as the remaining data is loaded.
                if (resetLevelFlags()) {
                    loadPhase = 15;
                }
                // falls through to the final step
            case 15:
                GameCore.setKeyCodes((byte) 0, (byte) -1);
                // The loading screen stays in phase 15 until the key mask is pressed, and only
                // then moves to state 3.
                if (Keys.isKeyPressed(4144)) {
                    enterState(3);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Picks the layout resource for the current mode, sizes the board to that layout and creates
     * one Actor per position. Stage tables hold 4 ids per stage (layout at +3), puzzle tables 3
     * (layout +1, fixed pieces +2), bonus and challenge tables 2 (layout +1). For example, bonus
     * stage 2 reads BONUS_RESOURCES[5], which is 367.
     */
    public final boolean loadBoard() {
        short layoutId = -1;
        short pieceLayoutId = -1;
        if (gameMode == 1) {
            loadPieceData(level);
            layoutId = stageResourceIds[region][level * 4 + 3];
        } else if (gameMode == 2) {
            layoutId = PUZZLE_RESOURCES[region][level * 3 + 1];
            pieceLayoutId = PUZZLE_RESOURCES[region][level * 3 + 2];
        } else if (gameMode == 3) {
            layoutId = BONUS_RESOURCES[level * 2 + 1];
        } else if (gameMode == 0) {
            layoutId = CHALLENGE_RESOURCES[challenge * 2 + 1];
        }
        byte[][] layout;
        if ((layout = loadMap(layoutId)) != null) {
            allocateBoard(layout.length, layout[0].length);
        }
        // Only puzzle mode has a fixed piece layout; it replaces the empty pieces grid that
        // allocateBoard just made.
        if (pieceLayoutId != -1) {
            assigned = loadMap(pieceLayoutId);
        }
        // The special cell counters start again from zero because the same object can load a new
        // board.
        specialCells = 0;
        specialCleared = 0;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                byte cellType = layout[row][col];
                cells[row][col] = new Actor(row, col);
                cells[row][col].state = cellType;
                cellFlags[row][col] = 0;
                // Cells with flag 32 are turned into plain cells in challenge sub-modes 0 and 3;
                // otherwise they are counted in specialCells.
                if (hasDataFlag(cellType, 32)) {
                    if (gameMode == 0 && (stageIndex == 0 || stageIndex == 3)) {
                        cells[row][col].state = 0;
                    } else {
                        specialCells++;
                        // A hint is shown at most while its bit is set in hintMask and clear in
                        // shownHints; its position is the cell's x and y offset by 13.
                        if ((hintMask & 0x4000) != 0 && (shownHints & 0x4000) == 0) {
                            // hint: {id, x, y}
                            int[] hint = new int[3];
                            hint[1] = cells[row][col].x + 13;
                            hint[2] = cells[row][col].y + 13;
                            hint[0] = 16384;
                            addEvent(hint);
                        }
                    }
                } else if (hasDataFlag(cellType, 4) && (hintMask & 0x40000) != 0 && (shownHints & 0x40000) == 0) {
                    int[] hint = new int[3];
                    hint[1] = cells[row][col].x + 13;
                    hint[2] = cells[row][col].y + 13;
                    hint[0] = 262144;
                    addEvent(hint);
                }
            }
        }
        return true;
    }

    /**
     * Allocates every grid for the new size and sets the shared screen origin of the board. Columns
     * are 27 pixels apart, so boardOriginX centres the grid: with a screen width of 240 and 8
     * columns, (240 - 216) >> 1 gives 12. The shift binds more loosely than the subtraction, so the
     * whole difference is halved.
     */
    private void allocateBoard(int rowCount, int colCount) {
        this.rows = rowCount;
        this.cols = colCount;
        cells = new Actor[this.rows][this.cols];
        assigned = new byte[this.rows][this.cols];
        cellFlags = new int[this.rows][this.cols];
        dirtyRows = new int[this.rows];
        boardOriginX = GameCore.screenWidth - this.cols * 27 >> 1;
        // Boards with fewer than 8 rows start lower on the screen than taller ones.
        boardOriginY = this.rows < 8 ? 73 : 46;
        for (int row = 0; row < this.rows; row++) {
            for (int col = 0; col < this.cols; col++) {
                // Every position starts empty (-1) so that the fill methods treat it as free.
                assigned[row][col] = -1;
            }
            dirtyRows[row] = 0;
        }
    }

    /**
     * Chooses the piece set id by mode and passes it to loadPieceSet. Stage mode uses column 2 of
     * the stage's four entries when variant is 2 and column 1 otherwise.
     */
    public final boolean loadPieceSetup() {
        short pieceSetId = -1;
        if (gameMode == 1) {
            int column = modeOption == 2 ? 2 : 1;
            pieceSetId = stageResourceIds[region][level * 4 + column];
        } else if (gameMode == 2) {
            pieceSetId = PUZZLE_RESOURCES[region][level * 3 + 0];
        } else if (gameMode == 3) {
            pieceSetId = BONUS_RESOURCES[level * 2 + 0];
        } else if (gameMode == 0) {
            pieceSetId = CHALLENGE_RESOURCES[challenge * 2 + 0];
        }
        loadPieceSet(pieceSetId);
        return true;
    }

    /**
     * Puzzle mode keeps the pieces read from its piece layout; every other mode generates them in
     * placeInitialPieces, which reads pieceCounts. In both cases each Actor then receives the type
     * stored at its position.
     */
    public final boolean fillBoard() {
        if (gameMode != 2) {
            placeInitialPieces();
        }
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                cells[row][col].setAnimation(assigned[row][col]);
            }
        }
        return true;
    }

    /**
     * In phase 3, works out which asset ids the board needs. In phases 4 to 11, loads the pending
     * ids in batches. Phase 3 always returns true, so each call advances exactly one phase.
     */
    public final boolean loadAssets() {
        if (loadPhase == 3) {
            GameCore.stopSound(6);
            // Starts from an empty set, so only ids marked below stay pending.
            clearAllPending();
            markPending(104);
            markPending(6);
            markPending(0);
            markPending(15);
            markPending(17);
            markPending(18);
            markPending(19);
            markPending(14);
            markPending(34);
            markPending(42);
            markPending(43);
            markPending(44);
            markPending(37);
            markPending(88);
            markPending(98);
            // Each piece type present on the board needs its own asset, id 45 plus the type.
            for (int n = 0; n < pieceCounts.length; n++) {
                markPending(45 + pieceCounts[n][0]);
            }
            assetStep = 0;
            // assetOffset is stage*3 by default; puzzle mode overrides it with (chapter*6 +
            // stage)*2.
            assetOffset = (byte) (level * 3);
            if (gameMode == 0) {
                backgroundAsset = 25;
                themeAsset = 31;
            } else if (gameMode == 3) {
                backgroundAsset = 25;
                themeAsset = 32;
            } else if (gameMode == 2) {
                backgroundAsset = (byte) (20 + region);
                themeAsset = 97;
                assetOffset = (byte) ((region * 6 + level) * 2);
            } else {
                backgroundAsset = (byte) (20 + region);
                themeAsset = (byte) (26 + region);
            }
            markPending((int) backgroundAsset);
            markPending((int) themeAsset);
            markPending(33);
            if (hasSeedCells()) {
                markPending(35);
            }
            if (hasBarrierCells()) {
                markPending(38);
                markPending(41);
            }
            if (hasIceCells()) {
                markPending(40);
            }
            if (specialCells > 0) {
                markPending(36);
            }
            if (lockedTypes > 0) {
                markPending(79);
                markPending(80);
            }
            if (hasPieceTypeFive()) {
                markPending(81);
            }
            if (hasAnyBlockFlag(goalType, 16512)) {
                markPending(9);
                markPending(16);
            }
            if (hasSpecialFlag()) {
                markPending(39);
                if (hasAnyBlockFlag(goalType, 1024)) {
                    markPending(89);
                } else if (hasAnyBlockFlag(goalType, 2048)) {
                    markPending(90);
                } else if (hasAnyBlockFlag(goalType, 4096)) {
                    markPending(91);
                }
            }
            // The screen's current stamp is saved while the asset list is being built.
            frameCounter = GameCore.getTopClearedRegion();
            if (canHold()) {
                markPending(11);
            }
            if (hasBlockingPieces() || hasBarrierCells()) {
                markPending(12);
            }
            if (reachedLevelTwo()) {
                markPending(13);
            }
            // drop every loaded asset that this board does not need
            for (int id = 0; id < 256 && id < 105; id++) {
                // Any id not needed by this board is unloaded and its bit cleared, so later phases
                // skip it.
                if (!isPending(id)) {
                    SpriteLoader.freeSprite(id);
                    clearPending(id);
                }
            }
            // Id 33 is unloaded even though it stays pending, so a later batch passes it to
            // loadAsset again, which loads it with the chapter in stage and puzzle modes.
            SpriteLoader.freeSprite(33);
            return true;
        }
        // assets are loaded in batches of 13, one batch per phase
        if (loadPhase >= 4 && loadPhase < 11) {
            int batch;
            // Batch n covers ids n*13 to n*13+12; for example, phase 6 is batch 2 and loads ids 26
            // to 38.
            int first = (batch = loadPhase - 4) * 13;
            int last = (batch + 1) * 13;
            for (int id = first; id < last; id++) {
                if (isPending(id)) {
                    loadAsset(id);
                    clearPending(id);
                }
            }
            return true;
        }
        // The last phase is batch 7 and runs up to id 104, so it covers ids 91 to 104, which is 14
        // ids instead of 13.
        if (loadPhase == 11) {
            int batch;
            int first = (batch = loadPhase - 4) * 13;
            int last = 0;
            for (int id = first; id < 105; id++) {
                if (isPending(id)) {
                    loadAsset(id);
                    clearPending(id);
                }
            }
            return true;
        }
        return true;
    }

    private void clearAllPending() {
        for (int n = 0; n < pendingAssets.length; n++) {
            pendingAssets[n] = 0;
        }
    }

    /**
     * The pending set is a bitmap of 8 ints, so ids 0 to 255 fit. For example, id 45 is word 1,
     * bit 13.
     */
    private void markPending(int id) {
        int word = id / 32;
        int bit = id % 32;
        pendingAssets[word] |= 1 << bit;
    }

    /**
     * Clears the same word and bit that markPending sets, leaving the other ids in that word
     * unchanged.
     */
    private void clearPending(int id) {
        int word = id / 32;
        int bit = id % 32;
        pendingAssets[word] &= ~(1 << bit);
    }

    /**
     * True when the id's bit is set; it uses the same word and bit layout as markPending.
     */
    private boolean isPending(int id) {
        int word = id / 32;
        int bit = id % 32;
        if ((pendingAssets[word] & 1 << bit) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Ids that are already cached are left alone; asset 33 gets the chapter as an extra argument
     * in stage and puzzle modes.
     */
    private void loadAsset(int id) {
        if (SpriteLoader.sprites[id] == null) {
            if (id == 33 && (gameMode == 1 || gameMode == 2)) {
                SpriteLoader.loadPaletteEntry(id, region);
                return;
            }
            SpriteLoader.loadSprite(id);
        }
    }

    /**
     * Loads the fixed group of screen images that every board uses, whatever the mode.
     */
    public final boolean loadImages() {
        GameCore.playSound((short) 1);
        GameCore.playSound((short) 2);
        GameCore.playSound((short) 3);
        GameCore.playSound((short) 7);
        GameCore.playSound((short) 8);
        GameCore.playSound((short) 9);
        GameCore.playSound((short) 12);
        GameCore.playSound((short) 13);
        GameCore.playSound((short) 15);
        return true;
    }

    public final boolean prepareExtras() {
        return true;
    }

    public final boolean hasSpecialFlag() {
        return hasAnyBlockFlag(goalType, 4);
    }

    /**
     * When a match is found, the loop counters are set to their limits so both loops end at once;
     * found keeps true because no further test runs.
     */
    public final boolean hasBarrierCells() {
        boolean found = false;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                byte cellType;
                if (found = hasAnyDataFlag(cellType = cells[row][col].state, 24)) {
                    row = rows;
                    col = cols;
                }
            }
        }
        return found;
    }

    /**
     * Scans with the same early exit as hasBarrierCells, but tests cell types against mask 64.
     */
    public final boolean hasIceCells() {
        boolean found = false;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                byte cellType;
                if (found = hasAnyDataFlag(cellType = cells[row][col].state, 64)) {
                    row = rows;
                    col = cols;
                }
            }
        }
        return found;
    }

    /**
     * Looks for layout cells with flag 4; placeInitialPieces gives these cells pieces from the
     * seed bag.
     */
    public final boolean hasSeedCells() {
        boolean found = false;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                byte cellType;
                if (found = hasDataFlag(cellType = cells[row][col].state, 4)) {
                    row = rows;
                    col = cols;
                }
            }
        }
        return found;
    }

    public final boolean hasPieceTypeFive() {
        boolean found = false;
        // The loop condition both stores the test and stops at the first entry of type 5.
        for (int n = 0; n < pieceCounts.length && !(found = pieceCounts[n][0] == 5); n++) {}
        return found;
    }

    /**
     * True as soon as any piece type on the board has flag 256.
     */
    public final boolean hasHeavyPieces() {
        for (int n = 0; n < pieceCounts.length; n++) {
            if (hasShapeFlag(pieceCounts[n][0], 256)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True as soon as any piece type on the board has flag 64 or 128, the pieces that break on
     * data-flag-8 cells.
     */
    public final boolean hasBlockingPieces() {
        for (int n = 0; n < pieceCounts.length; n++) {
            if (hasAnyShapeFlag(pieceCounts[n][0], 192)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces the bag with each type repeated by its count, in table order, and marks every slot
     * as undrawn. For example, {{2,3},{5,1}} gives the bag [2,2,2,5] with bagTop 3.
     */
    public final void fillBag(byte[][] counts) {
        int size = 0;
        for (int n = 0; n < counts.length; n++) {
            size += counts[n][1];
        }
        bag = new byte[size];
        bagTop = size - 1;
        int next = 0;
        for (int n = 0; n < counts.length; n++) {
            byte type = counts[n][0];
            byte count = counts[n][1];
            for (byte k = 0; k < count; k++) {
                bag[next++] = type;
            }
        }
    }

    /**
     * Draws without replacement. It swaps a random slot below bagTop into bagTop, returns it and
     * shrinks the undrawn range. When bagTop has reached 0, the last piece is returned and the
     * whole bag becomes available again. A bag of 4 therefore gives 4 draws per round, each type
     * appearing as often as its count.
     */
    public final byte drawFromBag() {
        int spare = 0;
        byte drawn;
        if (bagTop == 0) {
            drawn = bag[bagTop];
            bagTop = bag.length - 1;
        } else {
            // The pick is taken modulo bagTop, so it always lands strictly below bagTop.
            int pick = Math.abs(GameCore.random.nextInt()) % bagTop;
            byte swap = bag[bagTop];
            bag[bagTop] = bag[pick];
            bag[pick] = swap;
            drawn = bag[bagTop];
            bagTop--;
        }
        return drawn;
    }

    /**
     * Tallies the types already in the pieces grid into pieceCounts, with room for ten distinct
     * types. If the grid holds no pieces, pieceCounts is left as it was.
     */
    private void countPieces() {
        byte[][] found = new byte[10][2];
        int typeCount = 0;
        int spare = 0;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                if (assigned[row][col] >= 0) {
                    int known = 0;
                    for (int n = 0; n < typeCount; n++) {
                        if (assigned[row][col] == found[n][0]) {
                            found[n][1]++;
                            known = 1;
                            break;
                        }
                    }
                    if (known == 0) {
                        found[typeCount][0] = assigned[row][col];
                        found[typeCount][1] = 1;
                        typeCount++;
                    }
                }
            }
        }
        if (typeCount > 0) {
            pieceCounts = new byte[typeCount][2];
            for (int n = 0; n < typeCount; n++) {
                pieceCounts[n][0] = found[n][0];
                pieceCounts[n][1] = found[n][1];
            }
            return;
        }
    }

    /**
     * Sorts the board's piece types by flags. Flag 32 types are locked, flag 1 types are base,
     * base types that also have flag 8 are seed, and flag 2 types are late; one type can be in
     * base and late at once. Seed cells are filled first, then one piece of each locked type, then
     * every remaining free cell from the base bag. The late bag is left as the current bag for any
     * later draws.
     */
    private void placeInitialPieces() {
        int baseCount = 0;
        int lateCount = 0;
        int lockedCount = 0;
        int seedCount = 0;
        byte[][] basePieces = (byte[][]) null;
        byte[][] latePieces = (byte[][]) null;
        byte[][] seedPieces = (byte[][]) null;
        byte[][] lockedPieces = (byte[][]) null;
        for (int n = 0; n < pieceCounts.length; n++) {
            if (hasShapeFlag(pieceCounts[n][0], 32)) {
                if (++lockedCount == 1) {
                    (lockedPieces = new byte[1][2])[0] = pieceCounts[n];
                    lockedPieces[0][1] = 1;
                } else {
                    byte[][] previous = lockedPieces;
                    lockedPieces = new byte[lockedCount][2];
                    System.arraycopy(previous, 0, lockedPieces, 0, lockedCount - 1);
                    lockedPieces[lockedCount - 1] = pieceCounts[n];
                    lockedPieces[lockedCount - 1][1] = 1;
                }
            } else if (hasShapeFlag(pieceCounts[n][0], 1)) {
                if (++baseCount == 1) {
                    (basePieces = new byte[1][2])[0] = pieceCounts[n];
                } else {
                    byte[][] previous = basePieces;
                    basePieces = new byte[baseCount][2];
                    System.arraycopy(previous, 0, basePieces, 0, baseCount - 1);
                    basePieces[baseCount - 1] = pieceCounts[n];
                }
                if (hasShapeFlag(pieceCounts[n][0], 8)) {
                    if (++seedCount == 1) {
                        (seedPieces = new byte[1][2])[0] = pieceCounts[n];
                    } else {
                        byte[][] previous = seedPieces;
                        seedPieces = new byte[seedCount][2];
                        System.arraycopy(previous, 0, seedPieces, 0, seedCount - 1);
                        seedPieces[seedCount - 1] = pieceCounts[n];
                    }
                }
            }
            if (hasShapeFlag(pieceCounts[n][0], 2)) {
                if (++lateCount == 1) {
                    (latePieces = new byte[1][2])[0] = pieceCounts[n];
                } else {
                    byte[][] previous = latePieces;
                    latePieces = new byte[lateCount][2];
                    System.arraycopy(previous, 0, latePieces, 0, lateCount - 1);
                    latePieces[lateCount - 1] = pieceCounts[n];
                }
            }
        }
        if (seedCount > 0) {
            fillBag(seedPieces);
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < cols; col++) {
                    byte cellType;
                    if (hasDataFlag(cellType = cells[row][col].state, 4)) {
                        assigned[row][col] = drawFromBag();
                    }
                }
            }
        }
        if (lockedPieces != null) {
            // lowestLockedType ends up as the smallest locked type id.
            lowestLockedType = lockedPieces[0][0];
            for (int n = 0; n < lockedPieces.length; n++) {
                if (lowestLockedType > lockedPieces[n][0]) {
                    lowestLockedType = lockedPieces[n][0];
                }
            }
        }
        lockedTypes = lockedCount;
        if (lockedCount > 0) {
            fillBag(lockedPieces);
            // spread the locked pieces over the top three rows
            int length;
            // Locked piece n aims at column offset + n*cols/lockedCount, moved by up to half a
            // spacing either way. For example, 9 columns and 3 locked types give spacing 3, and
            // with offset 1 the targets are 1, 4 and 7, each shifted by -1 to +1.
            int spacing = (length = cells[0].length) / lockedCount;
            int spare = 0;
            int offset = Math.abs(GameCore.random.nextInt()) % spacing;
            int lastRow = -1;
            for (int n = 0; n < lockedCount; n++) {
                int spareA = 0;
                int spareB = 0;
                int row;
                int col;
                do {
                    // The row is random among the top three rows; retries repeat until the chosen
                    // cell can hold a piece.
                    row = Math.abs(GameCore.random.nextInt()) % 3;
                    col = offset + n * length / lockedCount;
                    // A new random column shift is applied only when the row differs from the
                    // previous piece's row; the result is clamped to the board.
                    if (lastRow != row) {
                        if ((col += Math.abs(GameCore.random.nextInt()) % spacing - (spacing >> 1)) < 0) {
                            col = 0;
                        }
                        if (col > length - 1) {
                            col = length - 1;
                        }
                        if (col < 0) {
                            col = 0;
                        } else if (col >= cols) {
                            col = cols - 1;
                        }
                    }
                } while (!cells[row][col].isStateLocked());
                lastRow = row;
                assigned[row][col] = drawFromBag();
                if ((hintMask & 0x400) != 0 && (shownHints & 0x400) == 0) {
                    int[] hint = new int[3];
                    hint[1] = cells[row][col].x + 13;
                    hint[2] = cells[row][col].y + 13;
                    hint[0] = 1024;
                    addEvent(hint);
                }
            }
        }
        fillBag(basePieces);
        fillEmptyCells();
        fillBag(latePieces);
    }

    /**
     * Fills every empty cell that can hold a piece, drawing from the current bag until the piece
     * passes four tests: no run of three vertically, no run of three horizontally, not excluded
     * and not blocked. Each row test checks three windows: two cells before, one before and one
     * after, and two after. If the finished board has no possible move, every free unlocked cell
     * is emptied and the whole fill runs again.
     */
    public final void fillEmptyCells() {
        int spare = 0;
        int refill;
        do {
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < cols; col++) {
                    Actor cell = cells[row][col];
                    int empty;
                    if ((empty = assigned[row][col] == -1 && cell.isStateLocked() ? 1 : 0) != 0) {
                        byte piece = -1;
                        int horizontalRun = 1;
                        // draw again while the piece would complete a run of three
                        for (int verticalRun = 1; verticalRun != 0 || horizontalRun != 0; verticalRun = row > 1
                                && piece == assigned[row - 1][col] && piece == assigned[row - 2][col]
                                || row > 0 && row < rows - 1 && piece == assigned[row - 1][col]
                                        && piece == assigned[row + 1][col]
                                || row < rows - 2 && piece == assigned[row + 1][col] && piece == assigned[row + 2][col]
                                        ? 1 : 0, horizontalRun = col > 1
                                && piece == assigned[row][col - 1] && piece == assigned[row][col - 2]
                                || col > 0 && col < cols - 1 && piece == assigned[row][col - 1]
                                        && piece == assigned[row][col + 1]
                                || col < cols - 2 && piece == assigned[row][col + 1] && piece == assigned[row][col + 2]
                                        ? 1 : 0) {
                            do {
                                piece = drawFromBag();
                            } while (isBonusReady(piece) || isBlocked(row, col, piece));
                        }
                        assigned[row][col] = piece;
                        // Every placed piece is added to the running count for its type.
                        addBonus(piece, 1);
                    }
                }
            }
            if ((refill = findHints() ? 0 : 1) != 0) {
                clearFreeCells(true);
            }
        } while (refill != 0);
    }

    /**
     * Returns true when the piece may not sit at this cell. Flag 16 and flag 128 pieces need a
     * cell with a type other than -1 directly below, so they are refused on the bottom row. Flag
     * 64 and flag 128 pieces may not sit above a cell with flag 8.
     */
    public final boolean isBlocked(int row, int col, int piece) {
        int spare = 0;
        int fits = 1 & (hasShapeFlag(piece, 16)
                && (row >= rows - 1 || row < rows - 1 && cells[row + 1][col].state == -1) ? 0 : 1);
        fits &= hasShapeFlag(piece, 64) && row < rows - 1 && hasDataFlag(cells[row + 1][col].state, 8) ? 0 : 1;
        fits &= hasShapeFlag(piece, 128) && row < rows - 1 && hasDataFlag(cells[row + 1][col].state, 8) ? 0 : 1;
        fits &= hasShapeFlag(piece, 128)
                && (row >= rows - 1 || row < rows - 1 && cells[row + 1][col].state == -1) ? 0 : 1;
        if (fits != 0) {
            return false;
        }
        return true;
    }

    /**
     * Resets type5Count and type16Count, then acts on every cell that can hold a piece unless
     * its piece has flag 32. With reset true, the cell is reset and emptied; otherwise only
     * animation 10 starts, so the pieces stay in place.
     */
    public final void clearFreeCells(boolean reset) {
        type5Count = 0;
        type16Count = 0;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                boolean free;
                boolean clearable;
                // The non-short-circuit & means hasShapeFlag is called even for cells that cannot
                // hold a piece.
                if (clearable = (free = cells[row][col].isStateLocked()) & !hasShapeFlag(assigned[row][col], 32)) {
                    if (reset) {
                        cells[row][col].reset(row, col);
                        assigned[row][col] = -1;
                    } else {
                        cells[row][col].animation.setMode(10);
                    }
                }
            }
        }
    }

    // bit mask of the positions along the line that belong to runs of three or more
    private int countLine(int x, int y, int dx, int dy, byte[][] grid) {
        // Walks from (x,y) in steps of (dx,dy) up to the board edge, setting one bit per position:
        // the column for horizontal scans and the row for vertical ones. A run grows while the
        // next piece equals the previous one, neither is -1 and the next cell has flag 1. When a
        // run shorter than 3 ends, its bits are cleared again. For example, a row [2,2,2,5,5]
        // scanned from x 0 returns 7 (bits 0 to 2).
        int spare = 0;
        if (x >= 0 && x < cols && y >= 0 && y < rows) {
            byte run = 1;
            byte current = grid[y][x];
            int spareA = 0;
            int mask;
            if (dx != 0) {
                mask = 1 << x;
            } else {
                mask = 1 << y;
            }
            int nextX = x + dx;
            int nextY = y + dy;
            do {
                byte previous = current;
                current = grid[nextY][nextX];
                if (previous == current && hasDataFlag(cells[nextY][nextX].state, 1) && previous != -1 && current != -1) {
                    run++;
                    if (dx != 0) {
                        mask |= 1 << nextX;
                    } else {
                        mask |= 1 << nextY;
                    }
                } else {
                    // The run that just ended is shorter than three, so its cells lose their bits.
                    // They sit behind nextX or nextY, one step per k.
                    if (run < 3) {
                        for (int k = 1; k <= run; k++) {
                            if (dx != 0) {
                                mask &= ~(1 << nextX - dx * k);
                            } else {
                                mask &= ~(1 << nextY - dy * k);
                            }
                        }
                    }
                    // The cell that broke the run starts a new run of length 1 with its own bit
                    // set.
                    if (dx != 0) {
                        mask |= 1 << nextX;
                    } else {
                        mask |= 1 << nextY;
                    }
                    run = 1;
                }
                nextX += dx;
                nextY += dy;
            } while (nextX >= 0 && nextX < cols && nextY >= 0 && nextY < rows);
            // The final run is checked once more after the edge is reached, because no breaking
            // cell follows it.
            if (run < 3) {
                for (int k = 1; k <= run; k++) {
                    if (dx != 0) {
                        mask &= ~(1 << nextX - dx * k);
                    } else {
                        mask &= ~(1 << nextY - dy * k);
                    }
                }
                return mask;
            }
            return mask;
        }
        // A start position outside the board gives an empty mask.
        return 0;
    }

	/*
	 * Match-three board logic over a grid of tile codes (assigned), a parallel grid of Actor cells
	 * and per-cell flag bits (cellFlags). Matched cells are kept as one int bitmask per row
	 * (dirtyRows), with bit c set for column c. trySwap exchanges the selected and cursor tiles for
	 * a moment, lets markMatches find the lines, points flag bits toward the swap, and then puts
	 * the tiles back. markMatches also updates combo counters and achievement tallies, and uses the
	 * clearRegion flood fill to size connected groups. findHints and findCascades list candidate
	 * moves packed as flags << 8 | row << 4 | col, while setDirection and swapSavedCursor drive the
	 * cursor's movement state.
	 */
    /**
     * Accepts the swap only if the cursor lies within the 3x3 block around the selection. It
     * exchanges the two tiles, runs markMatches(0), and on a match turns each matched cell's 0x10
     * into direction bits that lead toward the swapped pair. It then restores both tiles, so the
     * grid is unchanged whatever the result and only dirtyRows, cellFlags and the counters carry
     * the outcome.
     */
    private boolean trySwap() {
        if (!(cursorCol >= selCol - 1 && cursorCol <= selCol + 1 && cursorRow >= selRow - 1 && cursorRow <= selRow + 1))
            return false;
        // Allocated fresh because markMatches clears and fills it row by row.
        dirtyRows = new int[rows];
        byte selTile = assigned[selRow][selCol], cursorTile = assigned[cursorRow][cursorCol];
        assigned[selRow][selCol] = cursorTile;
        assigned[cursorRow][cursorCol] = selTile;
        boolean valid;
        if ((valid = markMatches(0))) {
            int lo, hi;
            // Cursor and selection in different columns: a horizontal swap, so runs are directed
            // along the cursor row toward columns lo and hi.
            if (cursorCol != selCol) {
                if (cursorCol < selCol) {
                    lo = cursorCol;
                    hi = selCol;
                } else {
                    lo = selCol;
                    hi = cursorCol;
                }
                // Example: selCol 3 and cursorCol 4 give lo 3 and hi 4. A matched cell at column
                // 1 gets bit 8, and so does (cursorRow, 3); matched cells in columns 3 or 4 get 1
                // above the cursor row, 2 below it, and keep 0x10 on it.
                for (int r = 0; r < rows; r++)
                    for (int c = 0; c < cols; c++)
                        if ((cellFlags[r][c] & 0x10) != 0) {
                            cellFlags[r][c] &= ~0x10;
                            if ((dirtyRows[r] & (1 << c)) == 0) continue;
                            if (c < lo) {
                                cellFlags[r][c] |= 8;
                                cellFlags[cursorRow][lo] |= 8;
                            } else if (c == lo) {
                                if (r < cursorRow) {
                                    cellFlags[r][c] |= 1;
                                    cellFlags[cursorRow][c] |= 1;
                                } else if (r == cursorRow) {
                                    cellFlags[r][c] |= 0x10;
                                } else {
                                    cellFlags[r][c] |= 2;
                                    cellFlags[cursorRow][c] |= 2;
                                }
                            } else if (c > hi) {
                                cellFlags[r][c] |= 4;
                                cellFlags[cursorRow][hi] |= 4;
                            } else if (c == hi) {
                                if (r < cursorRow) {
                                    cellFlags[r][c] |= 1;
                                    cellFlags[cursorRow][c] |= 1;
                                } else if (r == cursorRow) {
                                    cellFlags[r][c] |= 0x10;
                                } else {
                                    cellFlags[r][c] |= 2;
                                    cellFlags[cursorRow][c] |= 2;
                                }
                            }
                        }
            } else {
                // Same column: the vertical mirror of the branch above, directing runs along the
                // cursor column toward rows lo and hi.
                if (cursorRow < selRow) {
                    lo = cursorRow;
                    hi = selRow;
                } else {
                    lo = selRow;
                    hi = cursorRow;
                }
                for (int r = 0; r < rows; r++)
                    for (int c = 0; c < cols; c++)
                        if ((cellFlags[r][c] & 0x10) != 0) {
                            cellFlags[r][c] &= ~0x10;
                            if ((dirtyRows[r] & (1 << c)) == 0) continue;
                            if (r < lo) {
                                cellFlags[r][c] |= 1;
                                cellFlags[lo][cursorCol] |= 1;
                            } else if (r == lo) {
                                if (c < cursorCol) {
                                    cellFlags[r][c] |= 8;
                                    cellFlags[r][cursorCol] |= 8;
                                } else if (c == cursorCol) {
                                    cellFlags[r][c] |= 0x10;
                                } else {
                                    cellFlags[r][c] |= 4;
                                    cellFlags[r][cursorCol] |= 4;
                                }
                            } else if (r > hi) {
                                cellFlags[r][c] |= 2;
                                cellFlags[hi][cursorCol] |= 2;
                            } else if (r == hi) {
                                if (c < cursorCol) {
                                    cellFlags[r][c] |= 8;
                                    cellFlags[r][cursorCol] |= 8;
                                } else if (c == cursorCol) {
                                    cellFlags[r][c] |= 0x10;
                                } else {
                                    cellFlags[r][c] |= 4;
                                    cellFlags[r][cursorCol] |= 4;
                                }
                            }
                        }
            }
        }
        // Undo the trial swap regardless of the result.
        assigned[selRow][selCol] = selTile;
        assigned[cursorRow][cursorCol] = cursorTile;
        return valid;
    }

    /**
     * Returns false, with flags untouched, when countLine finds no line in any row or column.
     * Otherwise it merges the row and column masks into dirtyRows, counts combos, and in modes 0
     * and 2 updates the statistics. In modes other than 0 it then lays out run flags. Under
     * autoPlay it only tests the board and wipes the marks.
     */
    private boolean markMatches(int mode) { // mode 0 checks a pending swap; modes 0 and 2 update match statistics
        for (int r = 0; r < rows; r++)
            dirtyRows[r] = 0;
        int anyRow = 0, anyCol = 0;
        int[] colHits = new int[cols], rowHits = new int[rows];
        for (int c = 0; c < cols; c++)
            anyCol |= (colHits[c] = countLine(c, 0, 0, 1, assigned)) != 0 ? 1 : 0;
        for (int r = 0; r < rows; r++)
            anyRow |= (rowHits[r] = countLine(0, r, 1, 0, assigned)) != 0 ? 1 : 0;
        if (anyRow == 0 && anyCol == 0) return false;
        matchedCount = 0;
        matchedTile15Count = 0;
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < cols; c++) {
                // Bit c comes from the row mask directly, or from bit r of column c's mask.
                // Example: colHits[2] = 0b11100 sets bit 2 in dirtyRows[2], [3] and [4].
                dirtyRows[r] |= (rowHits[r] & (1 << c)) | ((colHits[c] & (1 << r)) != 0 ? 1 : 0) << c;
                if ((dirtyRows[r] & (1 << c)) != 0) {
                    // Matched cells whose actor state has data flag 4 get 0x80 and are left out of
                    // both combo counts.
                    if (hasDataFlag(cells[r][c].state, 4)) {
                        cellFlags[r][c] |= 0x80;
                        cellFlags[r][c] |= 0x10;
                    } else {
                        if (assigned[r][c] == 15 && mode != 1)
                            matchedTile15Count++;
                        else matchedCount++;
                        cellFlags[r][c] |= 0x10;
                    }
                } else cellFlags[r][c] = 0;
            }
        // Working copy for clearRegion, which clears bits as it visits, so each connected group is
        // counted once.
        unvisited = new int[rows];
        System.arraycopy(dirtyRows, 0, unvisited, 0, rows);
        boolean result = true;
        if (autoPlay) {
            if (mode == 0) {
                // With autoPlay, a pending swap counts only if one of the two swapped cells is
                // itself matched.
                result = (dirtyRows[selRow] & (1 << selCol)) != 0 || (dirtyRows[cursorRow] & (1 << cursorCol)) != 0;
            }
            for (int r = 0; r < rows; r++) {
                dirtyRows[r] = 0;
                for (int c = 0; c < cols; c++)
                    cellFlags[r][c] = 0;
            }
        } else if (gameMode != 2 && (mode == 2 || mode == 0)) {
            selMatchCount = 0;
            cursorMatchCount = 0;
            for (int r = 0; r < rows; r++)
                for (int c = 0; c < cols; c++)
                    if ((dirtyRows[r] & (1 << c)) != 0) {
                        if (mode == 0) {
                            // During trySwap the tiles are exchanged, so assigned[selRow][selCol]
                            // holds the cursor's original code here, and the reverse for
                            // cursorMatchCount.
                            if (assigned[r][c] == assigned[selRow][selCol])
                                selMatchCount++;
                            if (assigned[r][c] == assigned[cursorRow][cursorCol])
                                cursorMatchCount++;
                        } else if ((unvisited[r] & (1 << c)) != 0) {
                            // Mode 2: flood-fill from each matched cell not yet visited;
                            // groupSize ends as the size of the group, e.g. 5 cells add to
                            // achievements[5].
                            groupSize = 0;
                            clearRegion(r, c);
                            // Holds the size of the last group in scan order, not the largest.
                            idleTurns = groupSize;
                            if (groupSize >= 7)
                                achievements[3]++;
                            else if (groupSize >= 5)
                                achievements[5]++;
                            else if (groupSize >= 4)
                                achievements[4]++;
                        }
                        if (assigned[r][c] == 15)
                            cells[r][c].queueJump();
                    }
            if (mode == 0) {
                if (selMatchCount >= 7)
                    achievements[3]++;
                else if (selMatchCount >= 5)
                    achievements[5]++;
                else if (selMatchCount >= 4)
                    achievements[4]++;
                if (cursorMatchCount >= 7)
                    achievements[3]++;
                else if (cursorMatchCount >= 5)
                    achievements[5]++;
                else if (cursorMatchCount >= 4)
                    achievements[4]++;
                // The larger count wins; a tie keeps cursorMatchCount.
                if (selMatchCount > cursorMatchCount)
                    idleTurns = selMatchCount;
                else idleTurns = cursorMatchCount;
            }
        }
        // Mode 0 leaves the layout to trySwap, and autoPlay has already cleared the flags.
        if (mode == 0 || !result || autoPlay) return result;
        // 0x10 survives only on matched cells with no matched cell to the left or above, i.e. each
        // run's first cell. The others get 2 or 4 toward a matched neighbour above or left, and
        // every matched cell adds 2 or 4 toward one below or right. Example: a run at row 3,
        // columns 1 to 3 leaves (3,1) with 0x10 and 4, and (3,2) and (3,3) with 4.
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < cols; c++)
                if ((cellFlags[r][c] & 0x10) != 0) {
                    cellFlags[r][c] &= ~0x10;
                    // Edge cells check only the neighbours that exist: row 0 checks left, column 0
                    // checks above.
                    if (r == 0 && c == 0)
                        cellFlags[r][c] |= 0x10;
                    else if (r == 0 && (dirtyRows[r] & (1 << (c - 1))) == 0)
                        cellFlags[r][c] |= 0x10;
                    else if (c == 0 && (dirtyRows[r - 1] & (1 << c)) == 0)
                        cellFlags[r][c] |= 0x10;
                    else if (c > 0 && (dirtyRows[r] & (1 << (c - 1))) == 0 && (dirtyRows[r - 1] & (1 << c)) == 0)
                        cellFlags[r][c] |= 0x10;
                    if ((cellFlags[r][c] & 0x10) == 0) {
                        if (r > 0 && (dirtyRows[r - 1] & (1 << c)) != 0)
                            cellFlags[r][c] |= 2;
                        if (c > 0 && (dirtyRows[r] & (1 << (c - 1))) != 0)
                            cellFlags[r][c] |= 4;
                    }
                    if (r < rows - 1 && (dirtyRows[r + 1] & (1 << c)) != 0)
                        cellFlags[r][c] |= 2;
                    if (c < cols - 1 && (dirtyRows[r] & (1 << (c + 1))) != 0)
                        cellFlags[r][c] |= 4;
                }
        return result;
    }

    /**
     * Recursive four-way flood fill over matched cells still marked in unvisited that hold the
     * same tile code. Each visit adds one to groupSize and clears its own bit before recursing,
     * so no cell is counted twice; recursion depth can reach the group size.
     */
    private void clearRegion(int r, int c) {
        byte tile = assigned[r][c];
        groupSize++;
        unvisited[r] &= ~(1 << c);
        if (r > 0)
            if ((unvisited[r - 1] & (1 << c)) != 0 && assigned[r - 1][c] == tile)
                clearRegion(r - 1, c);
        if (r < rows - 1)
            if ((unvisited[r + 1] & (1 << c)) != 0 && assigned[r + 1][c] == tile)
                clearRegion(r + 1, c);
        if (c > 0)
            if ((unvisited[r] & (1 << (c - 1))) != 0 && assigned[r][c - 1] == tile)
                clearRegion(r, c - 1);
        if (c < cols - 1)
            if ((unvisited[r] & (1 << (c + 1))) != 0 && assigned[r][c + 1] == tile)
                clearRegion(r, c + 1);
    }

    /**
     * For each code in pairs, it checks whether moving a cell of that code one step up, left, down
     * or right would complete three in a line at the new spot. Both actors involved must pass
     * isStateLocked. Found moves go into hintMoves, shuffled, with a hint on a state-0 cell
     * brought to the front. It returns false and leaves hintMoves null when none exist.
     */
    private boolean findHints() {
        boolean found = false;
        byte[][] marks = new byte[rows][cols];
        hintMoves = null;
        byte[] pairCodes = new byte[this.pieceCounts.length];
        for (int p = 0; p < pairCodes.length; p++)
            pairCodes[p] = pieceCounts[p][0];
        for (int p = 0; p < pairCodes.length; p++) {
            // Two spare slots and bits on each side keep windows such as c - 2 or r - 3 from
            // shifting by a negative count; bits go up to cols + 1, so cols must stay below 30.
            int[] rowBits = new int[rows + 4];
            int[] colBits = new int[cols + 4];
            for (int r = 0; r < rows; r++) {
                for (int c = 0; c < cols; c++) {
                    if (assigned[r][c] == pairCodes[p])
                        rowBits[r + 2] |= 1 << (c + 2);
                }
            }
            for (int c = 0; c < cols; c++) {
                for (int r = 0; r < rows; r++) {
                    if (assigned[r][c] == pairCodes[p])
                        colBits[c + 2] |= 1 << (r + 2);
                }
            }
            // r and c are padded coordinates; the real cell is (r - 2, c - 2).
            for (int r = 2; r < rows + 2; r++) {
                if (rowBits[r] == 0) continue;
                for (int c = 2; c < cols + 2; c++) {
                    if ((rowBits[r] & (1 << c)) == 0) {
                        continue;
                    }
                    int m1, m2, r1, r2, c1, c2;
                    // Up move: m1 takes 5 bits of the target row centred on column c with the
                    // mover forced in, and the three 3-bit windows cover every horizontal triple
                    // through it. m2 checks the target and the two cells above it. Example: the
                    // code at c - 2 and c - 1 gives m1 = 0b00111, a match.
                    if (r > 2) {
                        m1 = ((rowBits[r - 1] & (0x1F << (c - 2))) | (1 << c)) >> (c - 2);
                        m2 = ((colBits[c] & (0x7 << (r - 3))) | (1 << (r - 1))) >> (r - 3);
                        if ((m2 & 0x7) == 0x7 || (m1 & 0x7) == 0x7 || (m1 >> 1 & 0x7) == 0x7 || (m1 >> 2 & 0x7) == 0x7) {
                            r1 = r - 3;
                            c1 = c - 2;
                            r2 = r - 2;
                            c2 = c - 2;
                            if (cells[r1][c1].isStateLocked() && cells[r2][c2].isStateLocked()) {
                                // Mark bits on the moving cell: bit 0 up, bit 1 down, bit 2 right,
                                // bit 3 left.
                                marks[r2][c2] |= 1 << 0;
                                found = true;
                            }
                        }
                    }
                    // Left move: a row triple ending at column c - 1, or any vertical triple
                    // through it in column c - 1.
                    if (c > 2) {
                        m1 = ((rowBits[r] & (0x7 << (c - 3))) | (1 << (c - 1))) >> (c - 3);
                        m2 = ((colBits[c - 1] & (0x1F << (r - 2))) | (1 << r)) >> (r - 2);
                        if ((m1 & 0x7) == 0x7 || (m2 & 0x7) == 0x7 || (m2 >> 1 & 0x7) == 0x7 || (m2 >> 2 & 0x7) == 0x7) {
                            r1 = r - 2;
                            c1 = c - 3;
                            r2 = r - 2;
                            c2 = c - 2;
                            if (cells[r1][c1].isStateLocked() && cells[r2][c2].isStateLocked()) {
                                marks[r2][c2] |= 1 << 3;
                                found = true;
                            }
                        }
                    }
                    // Down move: same test against the row below, with m2 taking the target and
                    // the two cells beneath it.
                    if (r < rows + 1) {
                        m1 = ((rowBits[r + 1] & (0x1F << (c - 2))) | (1 << c)) >> (c - 2);
                        m2 = ((colBits[c] & (0x7 << (r + 1))) | (1 << (r + 1))) >> (r + 1);
                        if ((m2 & 0x7) == 0x7 || (m1 & 0x7) == 0x7 || (m1 >> 1 & 0x7) == 0x7 || (m1 >> 2 & 0x7) == 0x7) {
                            r1 = r - 2;
                            c1 = c - 2;
                            if (cells[r1][c1].isStateLocked() && cells[r - 1][c - 2].isStateLocked()) {
                                marks[r1][c1] |= 1 << 1;
                                found = true;
                            }
                        }
                    }
                    // Right move: a row triple starting at column c + 1, or any vertical triple
                    // through it in column c + 1.
                    if (c < cols + 1) {
                        m1 = ((rowBits[r] & (0x7 << (c + 1))) | (1 << (c + 1))) >> (c + 1);
                        m2 = ((colBits[c + 1] & (0x1F << (r - 2))) | (1 << r)) >> (r - 2);
                        if ((m1 & 0x7) == 0x7 || (m2 & 0x7) == 0x7 || (m2 >> 1 & 0x7) == 0x7 || (m2 >> 2 & 0x7) == 0x7) {
                            r1 = r - 2;
                            c1 = c - 2;
                            if (cells[r1][c1].isStateLocked() && cells[r - 2][c - 1].isStateLocked()) {
                                marks[r1][c1] |= 1 << 2;
                                found = true;
                            }
                        }
                    }
                }
            }
        }
        if (found) {
            hintMoves = new int[0];
            for (int r = 0; r < rows; r++)
                for (int c = 0; c < cols; c++)
                    if (marks[r][c] != 0) {
                        int[] old = hintMoves;
                        hintMoves = new int[old.length + 1];
                        System.arraycopy(old, 0, hintMoves, 0, old.length);
                        // Four bits each for row and column, so positions beyond 15 would be cut
                        // off by the packing.
                        hintMoves[old.length] = (marks[r][c] & 0xF) << 8 | (r & 0xF) << 4 | c & 0xF;
                    }
            // Random swaps from the end downward shuffle the list.
            for (int i = hintMoves.length; i > 1; ) {
                int index = Math.abs(GameCore.random.nextInt()) % i;
                int tmp = hintMoves[--i];
                hintMoves[i] = hintMoves[index];
                hintMoves[index] = tmp;
            }
            // Move the first hint on a cell in state 0 to the front.
            for (int i = 0; i < hintMoves.length; i++) {
                int r = (hintMoves[i] & 0xFF) >> 4, c = hintMoves[i] & 0xF;
                if (cells[r][c].state != 0) continue;
                if (i != 0) {
                    int swap = hintMoves[0];
                    hintMoves[0] = hintMoves[i];
                    hintMoves[i] = swap;
                }
                break;
            }
        }
        return found;
    }

    /**
     * Lists locked empty cells (code -1) that have a locked, filled neighbour on the left (flag 8)
     * or right (flag 4). Scanning runs column by column, so entries are ordered by column and then
     * row. cascadeMoves stays null when nothing is found.
     */
    private boolean findCascades() {
        boolean found = false;
        int flags;
        cascadeMoves = null;
        for (int c = 0; c < cols; c++)
            for (int r = 0; r < rows; r++) {
                if (cells[r][c].isStateLocked() && assigned[r][c] == -1) {
                    flags = 0;
                    if (c > 0 && cells[r][c - 1].isStateLocked() && assigned[r][c - 1] != -1)
                        flags = 8;
                    if (c < cols - 1 && cells[r][c + 1].isStateLocked() && assigned[r][c + 1] != -1)
                        flags |= 4;
                    if (flags != 0) {
                        if (cascadeMoves == null)
                            cascadeMoves = new int[0];
                        int[] old = cascadeMoves;
                        cascadeMoves = new int[old.length + 1];
                        System.arraycopy(old, 0, cascadeMoves, 0, old.length);
                        cascadeMoves[old.length] = (flags & 0xF) << 8 | (r & 0xF) << 4 | c & 0xF;
                        found = true;
                    }
                }
            }
        return found;
    }

    /**
     * Directions 1 to 4 set a 13-unit step: positive dy, positive dx, negative dx, negative dy.
     * Each also sets moveTimer to 1 and marks the move active with frame 0 when the target is not
     * beyond the cursor in that direction. Direction 5 stops movement with moveTimer 2. Other
     * values only store moveDirection.
     */
    private void setDirection(byte dir) {
        moveDirection = dir;
        switch (moveDirection) {
            case 1:
                dx = 0;
                dy = 13;
                moveTimer = 1;
                if (targetRow <= cursorRow) {
                    active = true;
                    frameIndex = 0;
                }
                break;
            case 2:
                dy = 0;
                dx = 13;
                moveTimer = 1;
                if (targetCol <= cursorCol) {
                    active = true;
                    frameIndex = 0;
                }
                break;
            case 3:
                dy = 0;
                dx = -13;
                moveTimer = 1;
                if (targetCol >= cursorCol) {
                    active = true;
                    frameIndex = 0;
                }
                break;
            case 4:
                dx = 0;
                dy = -13;
                moveTimer = 1;
                if (targetRow >= cursorRow) {
                    active = true;
                    frameIndex = 0;
                }
                break;
            case 5:
                dx = dy = 0;
                moveTimer = 2;
                if (state == 6)
                    frameIndex = 0;
        }
    }

    /**
     * Exchanges the live cursor and target with the saved set, so two calls restore the original
     * positions, and clears the selection and last cell to -1.
     */
    private void swapSavedCursor() {
        int oldRow = savedCursorRow, oldCol = savedCursorCol, oldTargetRow = savedTargetRow, oldTargetCol = savedTargetCol;
        savedCursorRow = cursorRow;
        savedCursorCol = cursorCol;
        savedTargetRow = targetRow;
        savedTargetCol = targetCol;
        cursorRow = oldRow;
        cursorCol = oldCol;
        targetRow = oldTargetRow;
        targetCol = oldTargetCol;
        selCol = selRow = lastRow = lastCol = -1;
        active = false;
        autoPlayPaused = false;
        frameIndex = 0;
    }

    /**
     * Skips empty cells and cells whose animation is not in mode 0, so only idle, filled cells are
     * switched to mode 2.
     */
    private void lockCell(int r, int c) {
        PieceAnimator anim = cells[r][c].animation;
        if (assigned[r][c] == -1 || anim.mode != 0) return;
        anim.setMode(2);
    }


	/*
	 * GameBoard runs one grid of tile cells where tiles are swapped, matched, dropped and refilled.
	 * Each tick, tickTimer reads player or automatic input through processInput, runs timers, advances
	 * animations and per-cell updates, then acts on the board's state value: 0 settles cells, 1 waits
	 * for swaps, 2 moves tiles, 3 drops tiles into emptied cells, and 4 runs the end-of-round
	 * sub-steps. The grid state is shared by every step: cells holds the Actor objects, assigned holds
	 * a tile id per cell with -1 for empty, and dirtyRows holds one bitmask per row of columns still
	 * to process. In automatic play, findBestMove stores a target in lastRow, lastCol and targetDir,
	 * and processInput then walks the cursor there, picks, and pushes the stored direction.
	 */
    // Picks the cell and direction of the next automatic move
    private void findBestMove() {
        // Three strategies are used here. With no hints, the scan finds an empty locked cell. With
        // block flag 1024, a random hint is taken. Otherwise every hinted swap is simulated and
        // the best one is kept. In the first strategy, if no cell qualifies, the previous target
        // fields stay as they were.
        if (this.hintMoves == null || this.hintMoves.length <= 0) {
            int row;
            int col;
            boolean canLeft;
            boolean canRight;
            int direction;

            // no hints: find a free locked cell and pull a tile in from its left or right neighbour
            for (row = 0; row < this.rows; row++) {
                for (col = 0; col < this.cols; col++) {
                    if (this.cells[row][col].isStateLocked() && this.cells[row][col].getState() == -1) {
                        canLeft = false;
                        if (col > 0 && this.cells[row][col - 1].isStateLocked() && this.assigned[row][col - 1] != -1) {
                            canLeft = true;
                        }

                        canRight = false;
                        if (col < this.cols - 1 && this.cells[row][col + 1].isStateLocked() && this.assigned[row][col + 1] != -1) {
                            canRight = true;
                        }

                        direction = 0;
                        if (canLeft && canRight) {
                            // Both neighbours hold tiles, so the parity of a random number picks
                            // the side.
                            direction = (Math.abs(GameCore.random.nextInt()) % 2 & 1) == 0 ? 1 : 2;
                        } else if (canLeft) {
                            direction = 1;
                        } else if (canRight) {
                            direction = 2;
                        }

                        // Direction 1 targets the left neighbour and moves it right (targetDir 4),
                        // and direction 2 targets the right neighbour and moves it left (8).
                        // Setting row and col to their limits ends both loops at the first cell
                        // that qualifies.
                        if (direction == 1) {
                            this.lastRow = row;
                            this.lastCol = col - 1;
                            this.targetDir = 4;
                            row = this.rows;
                            col = this.cols;
                        } else if (direction == 2) {
                            this.lastRow = row;
                            this.lastCol = col + 1;
                            this.targetDir = 8;
                            row = this.rows;
                            col = this.cols;
                        }
                    }
                }
            }
        } else if (hasAnyBlockFlag(this.goalType, 1024)) {
            // a hint move is encoded as direction bits (0xf00), row (0xf0) and column (0xf)
            int hintIndex = Math.abs(GameCore.random.nextInt()) % this.hintMoves.length;
            // Example: the hint 0x523 gives target 5, row 2 and column 3. The loop below keeps the
            // highest set bit, 4, so lastRow is 2, lastCol is 3 and targetDir is 4.
            int target = (this.hintMoves[hintIndex] & 3840) >> 8;
            int hintRow = (this.hintMoves[hintIndex] & 255) >> 4;
            int hintCol = this.hintMoves[hintIndex] & 15;

            int bit = 3;
            int dirBit = -1;

            // take the highest direction bit that is set
            while (bit >= 0 && dirBit == -1) {
                int index = target & (1 << bit);
                if (index != 0) {
                    dirBit = index;
                }
                bit--;
            }

            // A top bit of 1 shifts the start up one row, and a top bit of 8 shifts it one column
            // left. targetDir then becomes 4 for sideways moves and 2 for vertical ones, so the
            // move always goes right or down from the shifted start.
            this.lastRow = hintRow + (dirBit == 1 ? -1 : 0);
            this.lastCol = hintCol + (dirBit == 8 ? -1 : 0);
            this.targetDir = dirBit == 8 || dirBit == 4 ? 4 : 2;
        } else {
            int bestRow = -1;
            int bestCol = -1;
            int bestDir = 0;
            int bestCount = 0;

            // try every hinted swap and keep the one that clears the most cells
            for (int moveIndex = 0; moveIndex < this.hintMoves.length; moveIndex++) {
                int target = (this.hintMoves[moveIndex] & 3840) >> 8;
                int row = (this.hintMoves[moveIndex] & 255) >> 4;
                int col = this.hintMoves[moveIndex] & 15;

                int[] dirBits = new int[4];
                dirBits[0] = target & 1;
                dirBits[1] = target & 2;
                dirBits[2] = target & 4;
                dirBits[3] = target & 8;

                byte[][] tileGrid = new byte[this.rows][this.cols];
                // arraycopy copies only the row references, so tileGrid's rows are the arrays of
                // assigned. The swap-back at the end of each trial is what returns assigned to its
                // earlier layout.
                System.arraycopy(this.assigned, 0, tileGrid, 0, this.rows);

                int i = 0;
                while (i < 4) {
                    int otherRow = row;
                    int otherCol = col;

                    // Bit 1 pairs the cell with the one above, 2 with the one below, 8 with the
                    // one to the left, and 4 with the one to the right. A clear bit skips that
                    // direction.
                    if (dirBits[i] == 1) {
                        otherRow = row - 1;
                    } else if (dirBits[i] == 2) {
                        otherRow = row + 1;
                    } else if (dirBits[i] == 8) {
                        otherCol = col - 1;
                    } else {
                        if (dirBits[i] != 4) {
                            i++;
                            continue;
                        }

                        otherCol = col + 1;
                    }

                    byte tile = tileGrid[row][col];
                    tileGrid[row][col] = tileGrid[otherRow][otherCol];
                    tileGrid[otherRow][otherCol] = tile;

                    int[] matchMask = new int[4];
                    // Each countLine result is a bitmask: for a row, bit j stands for column j, and
                    // for a column, bit j stands for row j. Both rows and both columns touched by
                    // the swap are checked.
                    matchMask[0] = this.countLine(0, row, 1, 0, tileGrid);
                    matchMask[1] = this.countLine(0, otherRow, 1, 0, tileGrid);
                    matchMask[2] = this.countLine(col, 0, 0, 1, tileGrid);
                    matchMask[3] = this.countLine(otherCol, 0, 0, 1, tileGrid);

                    int matchCount = 0;
                    boolean[][] bonus = new boolean[this.rows][this.cols];

                    for (int j = 0; j < this.cols; j++) {
                        bonus[row][j] |= (matchMask[0] & 1 << j) != 0;
                        bonus[otherRow][j] |= (matchMask[1] & 1 << j) != 0;
                    }

                    for (int j = 0; j < this.rows; j++) {
                        bonus[j][col] |= (matchMask[2] & 1 << j) != 0;
                        bonus[j][otherCol] |= (matchMask[3] & 1 << j) != 0;
                    }

                    // Under flag 2048 every marked cell scores. Under flag 4096, only cells whose
                    // state is not 7 score.
                    for (int j = 0; j < this.rows; j++) {
                        for (int k = 0; k < this.cols; k++) {
                            if (bonus[j][k]) {
                                if (hasAnyBlockFlag(this.goalType, 2048)) {
                                    matchCount++;
                                } else if (hasAnyBlockFlag(this.goalType, 4096) && this.cells[j][k].state != 7) {
                                    matchCount++;
                                }
                            }
                        }
                    }

                    // The strict comparison keeps the first best swap. If no trial scores above
                    // zero, lastRow and lastCol become -1 and targetDir becomes 0.
                    if (matchCount > bestCount) {
                        bestRow = row;
                        bestCol = col;
                        bestDir = dirBits[i];
                        bestCount = matchCount;
                    }

                    tile = tileGrid[row][col];
                    tileGrid[row][col] = tileGrid[otherRow][otherCol];
                    tileGrid[otherRow][otherCol] = tile;

                    i++;
                }
            }

            this.lastRow = bestRow;
            this.lastCol = bestCol;
            this.targetDir = bestDir;
        }
    }

    /**
     * Returns false when the return or select key is handled, and tickTimer then ends the tick
     * early. Otherwise it returns true after moving the cursor or picking.
     */
    private boolean processInput() {
        boolean update = true;
        byte selectKey = GameCore.leftSoftKey;
        byte returnKey = GameCore.rightSoftKey;

        if (returnKey != -1 && Keys.isKeyPressed(524352)) {
            this.enterState(6);
            return false;
        }

        // In state 1, select pops the history in mode 2, or enters state 7 in mode 1 when a bonus
        // exists. In both cases the rest of the tick is skipped.
        if (selectKey != -1 && Keys.isKeyPressed(32)) {
            if (this.state == 1) {
                if (this.gameMode == 2) {
                    this.popHistory();
                } else if (this.gameMode == 1 && this.softKeyActive) {
                    this.enterState(7);
                }
            }
            return false;
        }

        boolean pick = false;
        boolean left = false;
        boolean right = false;
        boolean up = false;
        boolean down = false;

        // Automatic play replaces the keys when autoMatch is set and hasSpecialFlag holds. The
        // manual branch below reads the keys directly.
        if (autoMatch && hasSpecialFlag()) {
            if (!autoPlayPaused) {
                autoPlayTick++;
                autoPlayTick %= hintPeriod;

                if (autoPlayTick == 0) {
                    // One automatic action per period, in priority order. With a selection, push
                    // the stored direction. With a target, step toward it or pick it once reached.
                    // With neither, compute a new target. A full move therefore spans several
                    // periods.
                    if (this.selCol != -1 && this.selRow != -1) {
                        left = this.targetDir == 8;
                        right = this.targetDir == 4;
                        up = this.targetDir == 1;
                        down = this.targetDir == 2;
                    } else if (this.lastRow != -1 && this.lastCol != -1) {
                        if (this.lastRow == this.cursorRow && this.lastCol == this.cursorCol) {
                            pick = true;
                        } else {
                            // step the cursor towards the target, going around idle cells
                            int dr = this.lastRow - this.cursorRow;
                            int dc = this.lastCol - this.cursorCol;

                            // The cursor moves along the axis with the larger distance. Example:
                            // cursor (2,1) and target (2,4) give dr 0 and dc 3, so the move is
                            // horizontal. If the right neighbour is idle and dr is 0, the cursor
                            // still moves right, and the wrapping loop below skips the idle cells.
                            if (Math.abs(dr) < Math.abs(dc)) {
                                if (dc < 0) {
                                    if (this.cells[this.cursorRow][this.cursorCol - 1].isIdle()) {
                                        if (dr < 0) {
                                            up = true;
                                        } else if (dr > 0) {
                                            down = true;
                                        } else {
                                            left = true;
                                        }
                                    } else {
                                        left = true;
                                    }
                                } else if (this.cells[this.cursorRow][this.cursorCol + 1].isIdle()) {
                                    if (dr < 0) {
                                        up = true;
                                    } else if (dr > 0) {
                                        down = true;
                                    } else {
                                        right = true;
                                    }
                                } else {
                                    right = true;
                                }
                            } else if (dr < 0) {
                                if (this.cells[this.cursorRow - 1][this.cursorCol].isIdle()) {
                                    if (dc < 0) {
                                        left = true;
                                    } else if (dc > 0) {
                                        right = true;
                                    } else {
                                        up = true;
                                    }
                                } else {
                                    up = true;
                                }
                            } else if (this.cells[this.cursorRow + 1][this.cursorCol].isIdle()) {
                                if (dc < 0) {
                                    left = true;
                                } else if (dc > 0) {
                                    right = true;
                                } else {
                                    down = true;
                                }
                            } else {
                                down = true;
                            }
                        }
                    } else {
                        this.findBestMove();
                    }
                }
            }
        } else {
            pick = Keys.isKeyPressed(4112);
            left = Keys.isKeyHeld(2052);
            right = Keys.isKeyHeld(8200);
            up = Keys.isKeyHeld(513);
            down = Keys.isKeyHeld(32770);
        }

        if (pick) {
            // Picks count only on locked cells and only while no move is active. In state 6, a
            // pick only calls setDirection(5), and only when moveTimer is not 2.
            if (!this.active && this.cells[this.cursorRow][this.cursorCol].isStateLocked()) {
                if (this.state == 6) {
                    if (this.moveTimer != 2) {
                        this.setDirection((byte) 5);
                    }
                } else if (this.state == 1 && this.assigned[this.cursorRow][this.cursorCol] != -1) {
                    // A second pick on the selected cell deselects it with animation mode 2. A
                    // pick elsewhere while a cell is selected leaves the selection unchanged. A
                    // first pick selects the cell with mode 1.
                    if (this.selCol != -1 && this.selRow != -1) {
                        if (this.selCol == this.cursorCol && this.selRow == this.cursorRow) {
                            this.cells[this.selRow][this.selCol].animation.setMode(2);
                            this.selCol = -1;
                            this.selRow = -1;
                        }
                    } else {
                        this.selCol = this.cursorCol;
                        this.selRow = this.cursorRow;
                        this.cells[this.selRow][this.selCol].animation.setMode(1);
                    }

                    this.setDirection((byte) 5);
                }
            }
        } else if (!this.active && this.state != 0 && (this.state != 6 || this.moveTimer != 2)) {
            // Cursor moves are blocked while a move is active, in state 0, and in state 6 while
            // moveTimer is 2.
            if (left) {
                // The position before the move is saved in targetRow and targetCol for
                // handleRelease.
                this.targetRow = this.cursorRow;
                this.targetCol = this.cursorCol;

                do {
                    // Adding cols before taking the remainder keeps the index non-negative: with 8
                    // columns, column 0 wraps to 7. The loop relies on the line holding at least
                    // one non-idle cell.
                    this.cursorCol = (this.cursorCol + this.cols - 1) % this.cols;
                } while (this.cells[this.cursorRow][this.cursorCol].isIdle());

                this.setDirection((byte) 2);
                this.handleRelease();
            } else if (right) {
                this.targetRow = this.cursorRow;
                this.targetCol = this.cursorCol;

                do {
                    this.cursorCol = (this.cursorCol + 1) % this.cols;
                } while (this.cells[this.cursorRow][this.cursorCol].isIdle());

                this.setDirection((byte) 3);
                this.handleRelease();
            } else if (up) {
                this.targetRow = this.cursorRow;
                this.targetCol = this.cursorCol;

                do {
                    this.cursorRow = (this.cursorRow + this.rows - 1) % this.rows;
                } while (this.cells[this.cursorRow][this.cursorCol].isIdle());

                this.setDirection((byte) 1);
                this.handleRelease();
            } else if (down) {
                this.targetRow = this.cursorRow;
                this.targetCol = this.cursorCol;

                do {
                    this.cursorRow = (this.cursorRow + 1) % this.rows;
                } while (this.cells[this.cursorRow][this.cursorCol].isIdle());

                this.setDirection((byte) 4);
                this.handleRelease();
            }
        }

        return update;
    }

    /**
     * Under flag 128, the timer advances unless gameOver is set. Once startTime reaches maxTime in
     * state 1 or 6, chooseAction decides the outcome, and if its result lacks bit 2 the round
     * moves to state 4, sub-state 1. endState records which ending was taken, and state 4 later
     * reads it.
     */
    private void processTimers(long time) {
        if (this.hasBlockFlag(this.goalType, 128)) {
            if (!gameOver) {
                this.updateTimer(time);
            }

            if (this.startTime >= this.maxTime && (this.state == 1 || this.state == 6)) {
                this.hasHint = true;
                int goalType = this.chooseAction();

                if (this.exitRequested && this.gameMode == 1 && this.modeOption == 1 && (goalType & 2) == 0) {
                    GameCore.markLevelCleared(this.region, -1, 1);
                    this.exitRequested = true;
                    this.finished = true;
                    GameCore.save();
                    this.endState = 0;
                    this.setOutcome(6);
                    this.subState = 1;
                    this.setState(4);
                } else if ((goalType & 2) == 0) {
                    this.endState = 2;
                    this.setOutcome(1);
                    this.subState = 1;
                    this.setState(4);
                }
            }
        }

        // The bar is updated only while endPhase is 0.
        if (this.endPhase == 0) {
            this.updateBar(time);
        }
    }

    /**
     * The order within a tick is fixed: input, timers, animator, cell updates, bonus and idle
     * handling, then the state step. Input is skipped in state 4 unless subState is 0. Any
     * exception is printed with the current state, so one failing tick does not stop later ticks.
     */
    private void tickTimer(long time) {
        try {
            if ((this.state != 4 || this.subState == 0) && !this.processInput()) {
                return;
            }

            this.processTimers(time);

            // animating is cleared once the animator stops, and advance runs only while both are
            // set.
            if (!this.hudAnimation.playing) {
                this.animating = false;
            }

            if (this.animating) {
                this.hudAnimation.advance();
            }

            this.updateAllCells();
            this.refreshCells();
            this.updateAll();
            this.clearMarks();
            this.tickBonus(time);

            if (this.hasBlockFlag(this.goalType, 256)) {
                this.tickIdle(time);
            }

            switch (this.state) {
            case 0:
                this.settleCells();
                return;

            case 1:
                // Under flag 2, when addPenalty marks cells, any selection is cancelled and the
                // drop pass in state 3 begins.
                if (this.hasBlockFlag(this.goalType, 2) && this.addPenalty()) {
                    if (this.selRow != -1 && this.selCol != -1) {
                        this.cells[this.selRow][this.selCol].animation.setMode(2);
                        this.selCol = -1;
                        this.selRow = -1;
                    }

                    this.setState(3);
                    return;
                }
                break;

            case 2:
                this.updateMoving();
                return;

            case 3:
                this.applyMatches();
                boolean ready = true;
                int row = 0;

                // wait until every dirty cell has finished and drop tiles into emptied cells
                while (true) {
                    if (row >= this.rows) {
                        if (ready) {
                            this.finishMatches();
                            this.setState(0);
                            return;
                        }
                        break;
                    }

                    for (int i = 0; i < this.cols; i++) {
                        if ((this.dirtyRows[row] & 1 << i) != 0) {
                            boolean cellReady = this.cells[row][i].canAct();
                            ready &= cellReady;

                            if (cellReady) {
                                // A cell leaving state flag 4 is cleared, and the empty locked
                                // cells directly below it are marked, stopping at the first filled
                                // one. Those rows come after row, so the same pass visits them.
                                if (this.hasDataFlag(this.cells[row][i].previousState, 4)) {
                                    this.cells[row][i].clearPrevious();
                                    this.dirtyRows[row] &= ~(1 << i);

                                    for (int j = row + 1; j < this.rows && (this.cells[j][i].isStateLocked() && this.assigned[j][i] == -1); j++) {
                                        this.dirtyRows[j] |= 1 << i;
                                    }
                                } else if (this.hasDataFlag(this.cells[row][i].state, 8)) {
                                    this.dirtyRows[row] &= ~(1 << i);
                                    this.assigned[row][i] = -1;
                                    this.cells[row][i].setAnimation((byte) -1);
                                }

                                // addPenalty runs for each ready cell. If it marks more cells,
                                // ready is cleared so the pass repeats next tick.
                                if (this.addPenalty()) {
                                    ready = false;
                                }
                            }
                        }
                    }

                    row++;
                }
                break;

            case 4:
                boolean allReady = true;

                // Sub-state 1 waits until every cell can act, lastDelta is 0 and bufferState is 0,
                // 2 or -1. It then runs processAll and branches on endState. With any endState
                // other than 0 to 3, it waits in place.
                if (this.subState == 1) {
                    for (int i = 0; i < this.rows; i++) {
                        for (int j = 0; j < this.cols; j++) {
                            allReady &= this.cells[i][j].canAct();

                            if (!allReady) {
                                // Setting i and j to their limits stops both loops at the first
                                // cell that is not ready.
                                i = this.rows;
                                j = this.cols;
                            }
                        }
                    }

                    if (allReady && this.lastDelta == 0 && (this.bufferState == 0 || this.bufferState == 2 || this.bufferState == -1)) {
                        this.processAll();

                        if (this.endState == 0) {
                            this.enterState(11);
                            this.subState = -1;
                            return;
                        }

                        if (this.endState == 1) {
                            this.subState = -1;
                            this.startTransition(4, 1);
                            return;
                        }

                        if (this.endState == 2) {
                            this.subState = -1;
                            this.startTransition(4, 1);
                            return;
                        }

                        if (this.endState == 3) {
                            this.startTransition(2, 2);
                            this.clearFreeCells(false);
                            this.subState = 3;
                            return;
                        }
                    }
                    break;
                }

                // Sub-state 3 resets and empties each cell whose mode 10 animation has finished.
                // Once none is still animating, the board is refilled, every filled cell without
                // an action starts mode 11 with its tile id, and sub-state 4 begins.
                if (this.subState == 3) {
                    boolean allDone = true;

                    for (int i = 0; i < this.rows; i++) {
                        for (int j = 0; j < this.cols; j++) {
                            PieceAnimator anim = this.cells[i][j].animation;

                            if (anim.actionType != -1 && anim.mode == 10) {
                                if (!anim.isAnimating()) {
                                    this.cells[i][j].reset(i, j);
                                    this.assigned[i][j] = -1;
                                    allDone &= true;
                                } else {
                                    allDone = false;
                                }
                            }
                        }
                    }

                    if (allDone) {
                        this.fillEmptyCells();

                        for (int i = 0; i < this.rows; i++) {
                            for (int j = 0; j < this.cols; j++) {
                                PieceAnimator anim = this.cells[i][j].animation;

                                if (anim.actionType == -1 && this.assigned[i][j] != -1) {
                                    anim.setActionAndMode(this.assigned[i][j], 11);
                                }
                            }
                        }

                        this.subState = 4;
                        return;
                    }
                    break;
                }

                // Sub-state 4 waits for every mode 11 animation to end, returns those cells to
                // mode 0, then starts a transition and goes back to state 1.
                if (this.subState == 4) {
                    boolean allDone = true;

                    for (int i = 0; i < this.rows; i++) {
                        for (int j = 0; j < this.cols; j++) {
                            PieceAnimator anim = this.cells[i][j].animation;

                            if (anim.mode == 11) {
                                if (!anim.isAnimating()) {
                                    anim.setMode(0);
                                    allDone &= true;
                                } else {
                                    allDone = false;
                                }
                            }
                        }
                    }

                    if (allDone) {
                        this.startTransition(3, 2);
                        this.subState = -1;
                        this.setState(1);
                        return;
                    }
                    break;
                }

                // diagonalIndex counts from 0 to 4 over four ticks, and the fifth tick starts
                // state 3 and resets the counter.
                if (this.subState == 0) {
                    if (this.diagonalIndex < 4) {
                        this.diagonalIndex++;
                        return;
                    }

                    this.setState(3);
                    this.diagonalIndex = 0;
                    this.subState = -1;
                    return;
                }
                break;

            default:
                return;
            }
        } catch (Exception e) {
            System.out.println(new StringBuffer("ERROR ").append(this.state).append(" EX ").append(e).toString());
        }
    }

    // The cleared cells stay marked in dirtyRows for settleCells; nothing else is left to finish.
    private void finishMatches() {
    }

    /**
     * Computes a target count from specialCells times a ratio chosen by flag 8, 64 or 2.
     * specialCleared is lowered to that count if it is higher, and the gap is filled by marking
     * that many cells with state bit 32. Example: specialCells 10, baseReward 30 and goalCount 60
     * under flag 2 give a count of 5, so with specialCleared at 2, three cells are marked.
     * goalCount or lockedTypes must be nonzero for the branch in use.
     */
    private boolean addPenalty() {
        if (this.specialCleared >= this.specialCells) {
            return false;
        }

        int count = 0;

        if (this.hasBlockFlag(this.goalType, 8)) {
            count = this.specialCells * (this.collectedCount + this.bonusA2) / this.goalCount;
        } else if (this.hasBlockFlag(this.goalType, 64)) {
            count = this.specialCells * this.clearCount / this.lockedTypes;
        } else if (this.hasBlockFlag(this.goalType, 2)) {
            count = this.specialCells * this.baseReward / this.goalCount;
        }

        if (this.specialCleared > count) {
            this.specialCleared = count;
        }

        int rem = count - this.specialCleared;

        if (rem > 0) {
            // mark the lowest matching cells, and the empty cells below them, for dropping
            for (int i = this.rows - 1; i >= 0; i--) {
                for (int j = 0; j < this.cols; j++) {
                    if (this.hasDataFlag(this.cells[i][j].state, 32)) {
                        this.dirtyRows[i] |= 1 << j;
                        this.cellFlags[i][j] |= 256;

                        // k starts at i, and every empty locked cell below is marked, even past
                        // filled ones. This differs from the drop in state 3, which stops at the
                        // first filled cell.
                        for (int k = i; k < this.rows; k++) {
                            if (this.cells[k][j].isStateLocked() && this.assigned[k][j] == -1) {
                                this.dirtyRows[k] |= 1 << j;
                            }
                        }

                        --rem;

                        // Setting j to cols and i to 0 ends the inner loop, and the following
                        // decrement makes i -1, which ends the outer loop.
                        if (rem == 0) {
                            j = this.cols;
                            i = 0;
                        }
                    }
                }
            }

            // Returns true whenever the gap was positive, even if fewer cells with state bit 32
            // existed than the gap.
            return true;
        }

        return false;
    }


	/*
	 * Drives a tile grid after each clear. settleCells lets tiles fall into emptied cells and draws
	 * new ones. It then pushes the decided types into the per-cell actors and picks the next state
	 * from the moves found and the outcome bits of chooseAction. The arrays assigned, dirtyRows and
	 * cellFlags are shared: gravity and refill edit assigned and dirtyRows before any actor
	 * changes, and the settle stage sets cellFlags bits that applyMatches later consumes and
	 * spreads. Counters kept across calls (type5Count, type16Count, currentCount, baseReward,
	 * leftValue, rightValue, collectedCount) feed the goal tests in chooseAction. showGameOver
	 * latches exitRequested, so the shown callers never ask for the game-over text again.
	 */
    /**
     * Advances the board through the idleTicks stages. Stages 0 and 1 always fall through to stage
     * 2 in the same call, which is how the local moveMask and justDroppedMask reach it. A call
     * then either ends in stage 2 with setState(4) or setState(1), or goes on into stage 3.
     */
    private void settleCells() {
        int moveMask[] = new int[rows];
        int justDroppedMask[] = new int[rows];
        // let tiles fall into emptied cells
        if(idleTicks == 0) {
            // Each column is scanned bottom-up; for an empty cell the scan looks upward for the
            // first tile it can pull down.
            for(int c = 0; c < cols; c++) {
                for(int r = rows - 1; r >= 0; r--) {
                    if((dirtyRows[r] & 1 << c) != 0) {
                        assigned[r][c] = -1;
                        for(int rr1 = r - 1; rr1 >= 0; rr1--)
                            if(cells[rr1][c].isIdle()) {
                                assigned[r][c] = -1;
                                r = rr1;
                                rr1 = 0;
                            } else
                            if((dirtyRows[rr1] & 1 << c) == 0) {
                                dirtyRows[rr1] |= 1 << c;
                                dirtyRows[r] ^= 1 << c;
                                assigned[r][c] = assigned[rr1][c];
                                moveMask[r] |= 1 << c;
                                assigned[rr1][c] = -1;
                                rr1 = 0;
                            } else {
                                assigned[rr1][c] = -1;
                                if(rr1 == 0)
                                    r = 0;
                            }
                        
                    }
                }

            }
            // Mode 2 skips the refill stage.
            if(gameMode == 2)
                idleTicks = 2;
            else
                idleTicks = 1;
        }
        // refill the remaining empty cells from the deck
        if(idleTicks == 1) {
            // Refill runs top-down, so upper empties are decided before lower ones.
            for(int r = 0; r < rows; r++) {
                for(int c = 0; c < cols; c++) {
                    if((dirtyRows[r] & 1 << c) != 0) {
                        if(cells[r][c].isIdle())
                            assigned[r][c] = -1;
                        else {
                            boolean blocked = false;
                            // A cell is refilled only when the column above it is clear. A busy
                            // actor blocks it, and so does an empty-state actor with any
                            // non-empty-state actor higher up. Example: row 0 holds a tile state
                            // and row 1 has state -1; refilling row 2 is blocked because r2 stops
                            // at row 0.
                            for(int r1 = r; r1 > 0 && assigned[r1][c] == -1;) {
                                if(cells[r1 - 1][c].isBusy()) {
                                    blocked = true;
                                    break;
                                }
                                if(cells[r1 - 1][c].state == -1) {
                                    int r2;
                                    for(r2 = r1 - 2; r2 >= 0 && cells[r2][c].state == -1; r2--);
                                    if(r2 != -1) {
                                        blocked = true;
                                        break;
                                    }
                                }
                                r1--;
                            }
                            if(!blocked) {
                                // Draws repeat while isBonusReady rejects the type, so types 5 and
                                // 16 are rerolled once five of them are counted.
                                do
                                    assigned[r][c] = drawFromBag();
                                while(isBonusReady(assigned[r][c]));
                                // For the listed types an event is queued when the type's bit is
                                // on in hintMask and off in shownHints. The event holds the bit
                                // value, then x and y offset by 13, about half the 27-pixel cell
                                // pitch.
                                switch(assigned[r][c]) {
                                case 5: // '\005'
                                    if((hintMask & 0x800) != 0 && 
                                            (shownHints & 0x800) == 0) {
                                        int evt[] = new int[3];
                                        evt[1] = cells[r][c].x + 13;
                                        evt[2] = cells[r][c].y + 13;
                                        evt[0] = 2048;
                                        addEvent(evt);
                                    }
                                    break;

                                case 6: // '\006'
                                    if((hintMask & 0x8000) != 0 && 
                                            (shownHints & 0x8000) == 0) {
                                        int evt[] = new int[3];
                                        evt[1] = cells[r][c].x + 13;
                                        evt[2] = cells[r][c].y + 13;
                                        evt[0] = 32768;
                                        addEvent(evt);
                                    }
                                    break;

                                case 17: // '\021'
                                    if((hintMask & 0x20000) != 0 && 
                                            (shownHints & 0x20000) == 0) {
                                        int evt[] = new int[3];
                                        evt[1] = cells[r][c].x + 13;
                                        evt[2] = cells[r][c].y + 13;
                                        evt[0] = 131072;
                                        addEvent(evt);
                                    }
                                    break;

                                case 16: // '\020'
                                    if((hintMask & 0x200) != 0 && 
                                            (shownHints & 0x200) == 0) {
                                        int evt[] = new int[3];
                                        evt[1] = cells[r][c].x + 13;
                                        evt[2] = cells[r][c].y + 13;
                                        evt[0] = 512;
                                        addEvent(evt);
                                    }
                                    break;

                                case 15: // '\017'
                                    if((hintMask & 0x10000) != 0 && 
                                            (shownHints & 0x10000) == 0) {
                                        int evt[] = new int[3];
                                        evt[1] = cells[r][c].x + 13;
                                        evt[2] = cells[r][c].y + 13;
                                        evt[0] = 65536;
                                        addEvent(evt);
                                    }
                                    break;

                                default:
                                    break;
                                }
                                // The new tile counts toward type5Count/type16Count and is marked
                                // both as moved and as newly dropped, for the stage-2 animations.
                                addBonus(assigned[r][c], 1);
                                moveMask[r] |= 1 << c;
                                justDroppedMask[r] |= 1 << c;
                            }
                        }
                    }
                }

            }

            idleTicks = 2;
        }
        boolean moved = false;
        if(idleTicks == 2) {
            // markMatches(1) runs before the settled types are pushed into the actors; its result
            // decides below whether a clear follows.
            boolean hadScoring = markMatches(1);
            boolean bottomLocked = false;
            cascading = false;
            leftValue = 0;
            rightValue = 0;
            for(int r = 0; r < rows; r++) {
                for(int c = 0; c < cols; c++) {
                    leftValue += cells[r][c].state != 6 ? 0 : 1;
                    rightValue += cells[r][c].state != 7 ? 0 : 1;
                    cells[r][c].setAnimation(assigned[r][c]);
                    // moved records any locked actor left without a tile; stage 3 then also
                    // searches for cascades.
                    moved |= cells[r][c].isStateLocked() && assigned[r][c] == -1;
                    if((moveMask[r] & 1 << c) != 0) {
                        cells[r][c].animation.setMode(5);
                        if((justDroppedMask[r] & 1 << c) != 0)
                            cells[r][c].animation.startJump(81);
                    }
                    // The shape checks below skip cells still waiting for a tile, and are all
                    // skipped in autoPlay.
                    if(autoPlay || (dirtyRows[r] & 1 << c) != 0)
                        continue;
                    // A shape-64 tile resting on a data-flag-8 cell flags both cells for refill
                    // and marks the lower one 0x100, which applyMatches treats as a hit; bestScore
                    // counts these.
                    if(hasAnyShapeFlag(assigned[r][c], 64) && r < rows - 1 && 
                            hasDataFlag(cells[r + 1][c].state, 8)) {
                        dirtyRows[r] |= 1 << c;
                        dirtyRows[r + 1] |= 1 << c;
                        cellFlags[r + 1][c] |= 0x100;
                        bestScore++;
                        bottomLocked = true;
                        ListItem pop;
                        pop = new ListItem();
                        pop.init(14, 41, (boardOriginX + 0) + c * 27, boardOriginY + r * 27, 0, 0, 0);
                        addFirst(pop);
                        ListItem fx;
                        fx = new ListItem();
                        fx.init(5, 12, (boardOriginX + 0) + c * 27, boardOriginY + r * 27, 0, 0, 0);
                        addFirst(fx);
                    }
                    // A shape-128 tile with nothing usable below (bottom row, empty state or data
                    // flag 8) marks itself hit and leaves the bonus count; continue skips the
                    // shape-16 check.
                    if(hasAnyShapeFlag(assigned[r][c], 128) && (r == rows - 1 || cells[r + 1][c].state == -1 || hasDataFlag(cells[r + 1][c].state, 8))) {
                        dirtyRows[r] |= 1 << c;
                        cellFlags[r][c] |= 256;
                        bottomLocked = true;
                        addBonus(assigned[r][c], -1);
                        ListItem fx;
                        fx = new ListItem();
                        fx.init(5, 12, (boardOriginX + 0) + c * 27, boardOriginY + r * 27, 0, 0, 0);
                        addFirst(fx);
                        continue;
                    }
                    // A shape-16 tile reaching the bottom or an empty-state cell is removed at
                    // once; with shape flag 32 it also counts in clearCount and calls addPenalty.
                    if(hasShapeFlag(assigned[r][c], 16) && (r == rows - 1 || cells[r + 1][c].state == -1)) {
                        dirtyRows[r] |= 1 << c;
                        cellFlags[r][c] = 64;
                        bottomLocked = true;
                        addBonus(assigned[r][c], -1);
                        if(hasShapeFlag(assigned[r][c], 32)) {
                            clearCount++;
                            addPenalty();
                        }
                        assigned[r][c] = -1;
                        cells[r][c].animation.setMode(6);
                    }
                }
            }

            // Order of outcomes: autoPlay wins, then a shape-triggered clear, then a scoring
            // match; only when none applies does the board go on to stage 3 in this same call.
            if(autoPlay)
                setState(1);
            else if(bottomLocked) {
                // cascading is true only for clears caused by the shape rules alone, without a
                // scoring match.
                cascading = !hadScoring && bottomLocked;
                // Locked actors with no tile are marked for refill, so the next settle fills them.
                for(int r = 0; r < rows; r++)
                    for(int c = 0; c < cols; c++)
                        if(assigned[r][c] == -1 && cells[r][c].isStateLocked())
                            dirtyRows[r] |= 1 << c;

                subState = 0;
                setState(4);
            } else
            if(hadScoring) {
                int action;
                // In mode 1 a scoring match can already end the round when chooseAction reports
                // bit 0x20 without bit 2; flags 4 and 5 are excluded here.
                if(!exitRequested && gameMode == 1 && goalType != 5 && goalType != 4 && ((action = chooseAction()) & 0x20) != 0 && (action & 2) == 0)
                    showGameOver();

                subState = 0;
                setState(4);
            } else 
                idleTicks = 3;
        }
        
        if(idleTicks == 3) {
            if(!bonusActive)
                hintTimer = 0L;
            if(bufferState == 0 || bufferState == 3)
                setBufferState((byte) 1);
            
            // findHints and findCascades leave their results in hintMoves and cascadeMoves; null
            // in both means no move was found.
            findHints();
            cascadeMoves = null;
            if(moved && (hintMoves == null || hintMoves.length < 3))
                findCascades();
            
            // With no move left outside mode 2, work is done only when subState is -1; otherwise
            // the call ends without a state switch.
            if(gameMode != 2 && hintMoves == null && cascadeMoves == null) {
                if(subState == -1) {
                    if(hasHint) {
                        endState = 2;
                        setOutcome(1);
                        subState = 1;
                        setState(4);
                        return;
                    }
                    if(hasSpecialFlag()) {
                        autoMatch = !autoMatch;
                        swapSavedCursor();
                    }
                    endHint();
                    clearFreeCells(false);
                    subState = 3;
                    setOutcome(2);
                    setState(4);
                    if(GameCore.isSaveReady())
                        GameCore.vibrate(200);
                }
            } else {
                if(moved && (hintMoves == null || hintMoves.length < 3))
                    findCascades();
                matchedCount = 0;
                matchedTile15Count = 0;
                bonusPending = 0;
                
                // Bits from chooseAction: 1 keeps play going, 2 and 4 lead to endState 0 and 1,
                // and 0x20 adds the game-over text; forceFlag (One Move Win) makes it 2.
                int action = chooseAction();
                if(forceFlag)
                    action = 2;
                
                if((action & 0x20) != 0)
                    showGameOver();

                // Without bit 1 the hint ends, and frameDelay 2 or 4 becomes 5 and 1 becomes 0;
                // other values stay.
                if((action & 1) == 0) {
                    endHint();
                    if(frameDelay == 2 || frameDelay == 4)
                        frameDelay = 5;
                    else
                    if(frameDelay == 1)
                        frameDelay = 0;
                }
                if((action & 1) != 0) {
                    if(hasSpecialFlag()) {
                        autoMatch = !autoMatch;
                        swapSavedCursor();
                    }
                    setState(1);
                    return;
                }
                // Checks run in a fixed order: the exit case, then bit 2, then bit 4, then
                // hasHint, so bit 2 beats bit 4.
                if(exitRequested && gameMode == 1 && modeOption == 1 && (action & 2) == 0) {
                    endState = 0;
                    setOutcome(6);
                    subState = 1;
                    setState(4);
                    return;
                }
                
                if((action & 2) != 0) {
                    if(hasBlockFlag(goalType, 16384)) {
                        bonusMs = 0L;
                        setBufferState((byte) 1);
                    }
                    endState = 0;
                    setOutcome(0);
                    subState = 1;
                    setState(4);
                    return;
                }
                if((action & 4) != 0) {
                    endState = 1;
                    setOutcome(3);
                    subState = 1;
                    setState(4);
                    return;
                }
                if(hasHint) {
                    endState = 2;
                    setOutcome(1);
                    subState = 1;
                    setState(4);
                    return;
                }
            }
        }
    }

    /**
     * Stops input and sounds, then shows one line built from text 477, a separator and a goal text
     * chosen by flags, with cachedValue inserted. Setting exitRequested stops chooseAction and
     * settleCells, which test !exitRequested, from asking for it again.
     */
    private void showGameOver() {
        GameCore.markLevelCleared(region, -1, 1);
        GameCore.stopAllSounds();
        GameCore.save();
        exitRequested = true;
        finished = true;
        SDKString text = new SDKString(100, 0);
        Font2.loadText(477, headerText);
        text.append(headerText);
        text.appendString(" - ");
        // append the goal line for the current level type
        if(hasAnyBlockFlag(goalType, 4)) {
            Font2.loadText(527, headerText);
            headerText = headerText.replaceWithInt(cachedValue);
            text.append(headerText);
        } else
        if(goalType == 5) {
            Font2.loadText(528, headerText);
            headerText = headerText.replaceWithInt(cachedValue);
            text.append(headerText);
        } else
        if(goalType == 0) {
            Font2.loadText(525, headerText);
            headerText = headerText.replaceWithInt(cachedValue);
            text.append(headerText);
        } else
        if(goalType == 1) {
            Font2.loadText(526, headerText);
            headerText = headerText.replaceWithInt(cachedValue);
            text.append(headerText);
        } else
        if(goalType == 6) {
            Font2.loadText(529, headerText);
            headerText = headerText.replaceWithInt(cachedValue);
            text.append(headerText);
        }
        showText(text, GameCore.screenHeight >> 1);
        endRound();
    }

    // Shows the queued goal text at once, in the message panel.
    private void endRound() {
        popEvent();
    }

    /**
     * Used by the refill to reroll draws: true once five tiles of type 5 (type5Count) or type 16
     * (type16Count) are counted.
     */
    private boolean isBonusReady(byte type) {
        if(type == 5 && type5Count >= 5)
            return true;
        if(type == 16 && type16Count >= 5)
            return true;
        return false;
    }

    /**
     * Counts calls in collectedCount. Because hintShown latches, message 531 shows once per board:
     * when level bit 8 is set, collectedCount reaches goalCount and the mode is 0, or 1 without
     * modeOption 1. Example: goalCount 20 shows it on the 20th call.
     */
    public final void addCollected() {
        collectedCount++;
        if(!hintShown && hasBlockFlag(goalType, 8) && collectedCount >= goalCount && ((gameMode == 0) || (gameMode == 1 && modeOption != 1))) {
            hintShown = true;
            showMessage(531, GameCore.screenHeight >> 1);
        }
    }

    /**
     * Types other than 5 and 16 are ignored; amount is +1 on refill and -1 on removal.
     */
    private void addBonus(byte type, int amount) {
        if(type == 5)
            type5Count += amount;
        if(type == 16)
            type16Count += amount;
    }

    /**
     * Consumes cellFlags in two passes. The first clears every cell flagged 0x10 or 0x100 and
     * marks it 0x20. The second spreads the clear to linked neighbours and resets handled cells to
     * 0.
     */
    private void applyMatches() {
        for(int r = 0; r < rows; r++)
            for(int c = 0; c < cols; c++) {
                if((cellFlags[r][c] & 0x10) != 0) {
                    // A 0x10 cell also flagged 0x80 only plays its effect and is cleared; it gets
                    // no score or bonus change, and it counts only when flags is 12.
                    if((cellFlags[r][c] & 0x80) != 0) {
                        if(goalType == 12)
                            currentCount++;
                        ListItem fx = new ListItem();
                        fx.init(10, 35, (boardOriginX + 0) + c * 27, boardOriginY + r * 27, 0, 0, 0);
                        addFirst(fx);
                        cells[r][c].animation.hasHalo = false;
                        cells[r][c].setAction(2);
                        cellFlags[r][c] |= 0x20;
                        continue;
                    }
                    if(hasBlockFlag(goalType, 8192)) {
                        int panelScore = 0;
                        int scoreAdded2 = 0;
                        int score;
                        // Score per cleared cell: type 15 while matchedTile15Count is positive
                        // costs 25, or 75 on a state-6 cell. Otherwise it is 50 plus bonusPending,
                        // with the 50 dropped on state-6 cells or when flags is 13. Example:
                        // bonusPending 10 on a normal cell gives 60.
                        if(assigned[r][c] == 15 && matchedTile15Count > 0) {
                            score = (cells[r][c].state != 6 ? 0 : -50) - 25;
                        } else {
                            score = (cells[r][c].state != 6 && goalType != 13 ? 50 : 0) + bonusPending;
                        }
                        baseReward += score;
                        ListItem fx = new ListItem();
                        fx.init(7, 19, (boardOriginX + 0) + c * 27, boardOriginY + r * 27, 0, 0, score);
                        addFirst(fx);
                    }
                    // Modes 2 and 3 keep the tile: no setAction, bonus change or event, though the
                    // cell is still counted and marked 0x20.
                    if(gameMode != 3 && gameMode != 2) {
                        if(!hasBlockFlag(goalType, 4))
                            addBonus(assigned[r][c], -1);
                        cells[r][c].setAction(2);
                        if((hintMask & 0x20) != 0 && (shownHints & 0x20) == 0) {
                            int evt[] = new int[3];
                            evt[1] = cells[r][c].x + 13;
                            evt[2] = cells[r][c].y + 13;
                            evt[0] = 32;
                            addEvent(evt);
                        }
                    }
                    // flags 10 counts every cleared cell; flags 11 counts only those whose type
                    // equals goalParam.
                    if(goalType == 10)
                        currentCount++;
                    else
                    if(goalType == 11 && assigned[r][c] == goalParam)
                        currentCount++;
                    cells[r][c].animation.setMode(7);
                    cellFlags[r][c] |= 0x20;
                    continue;
                }
                if((cellFlags[r][c] & 0x100) != 0) {
                    // Hits on data-flag-32 cells are counted; when level bit 2 is set, message 530
                    // shows on each such hit once specialCleared has reached specialCells.
                    if(hasDataFlag(cells[r][c].state, 32)) {
                        specialCleared++;
                        if(((gameMode == 0) || (gameMode == 1 && modeOption != 1)) && specialCleared >= specialCells && hasBlockFlag(goalType, 2))
                            showMessage(530, GameCore.screenHeight >> 1);
                    }
                    cells[r][c].setAction(2);
                    if(hasAnyShapeFlag(assigned[r][c], 128)) {
                        cells[r][c].startAttack();
                        cells[r][c].animation.setAction((byte) -1);
                    }
                    cellFlags[r][c] |= 0x20;
                }
            }

        // spread the clear to linked neighbours
        for(int r = 0; r < rows; r++) {
            for(int c = 0; c < cols; c++)
                if((cellFlags[r][c] & 0x20) != 0) {
                    // A neighbour is pulled in only when both cells carry the matching link bit
                    // and the neighbour is neither pending (0x10) nor handled (0x20). Newly marked
                    // cells hold only 0x10, so this pass skips them and the next call clears them,
                    // one ring per call.
                    if(r > 0 && (cellFlags[r][c] & 1) != 0 && (cellFlags[r - 1][c] & 1) != 0 && (cellFlags[r - 1][c] & 0x30) == 0)
                        cellFlags[r - 1][c] |= 0x10;
                    if(r < rows - 1 && (cellFlags[r][c] & 2) != 0 && (cellFlags[r + 1][c] & 2) != 0 && (cellFlags[r + 1][c] & 0x30) == 0)
                        cellFlags[r + 1][c] |= 0x10;
                    if(c > 0 && (cellFlags[r][c] & 8) != 0 && (cellFlags[r][c - 1] & 8) != 0 && (cellFlags[r][c - 1] & 0x30) == 0)
                        cellFlags[r][c - 1] |= 0x10;
                    if(c < cols - 1 && (cellFlags[r][c] & 4) != 0 && (cellFlags[r][c + 1] & 4) != 0 && (cellFlags[r][c + 1] & 0x30) == 0)
                        cellFlags[r][c + 1] |= 0x10;
                    cellFlags[r][c] = 0;
                }
            }
    }

    /**
     * Derives the outcome bits from flags. The groups are tried in order (bit 4, 16384, 1, 512)
     * and the first that applies decides; it returns 1 when nothing is decided.
     */
    private int chooseAction() {
        int extra = 0;
        if(hasAnyBlockFlag(goalType, 4)) {
            // rightValue is checked before leftValue, so the result is 4 when both reach
            // goalCount. Example: goalCount 10, leftValue 10, rightValue 3 and cachedValue 5 in
            // mode 1 with bit 2048 give 0x22, since 10 - 3 >= 5.
            if(rightValue >= goalCount)
                return 4;
            if(leftValue >= goalCount) {
                if(!exitRequested && gameMode == 1 && hasAnyBlockFlag(goalType, 2048) && (leftValue - rightValue) >= cachedValue) {
                    return 32 | 2;
                }
                return 2;
            }
            return 1;
        }
        if(hasBlockFlag(goalType, 16384)) {
            // Once deadline reaches maxTime it is clamped to it and the result is 2.
            if(deadline >= maxTime) {
                deadline = maxTime;
                return 2;
            }
            return 1;
        }
        if(hasBlockFlag(goalType, 1)) {
            // extra 0x20 comes from comparing idleTurns, baseReward or collectedCount with
            // cachedValue for flags 0, 1 and 6; it is kept even when play goes on.
            if(!exitRequested && gameMode == 1) {
                if(goalType == 0 && idleTurns >= cachedValue) {
                    extra = 32;
                } else
                if(goalType == 1 && baseReward > cachedValue) {
                    extra = 32;
                } else
                if(goalType == 6 && collectedCount >= cachedValue) {
                    extra = 32;
                }
            }
            // Any cell not in state 6 for which hasAnyDataFlag(state, 33) holds keeps play going,
            // with extra ORed in.
            for(int r = 0; r < rows; r++)
                for(int c = 0; c < cols; c++)
                    if(cells[r][c].state != 6 && hasAnyDataFlag(cells[r][c].state, 33))
                        return extra | 1;

            // For flags 5, the 0x20 bit is set when bestScore stays at or below cachedValue.
            if(!exitRequested && gameMode == 1 && goalType == 5) {
                if(bestScore <= cachedValue) 
                    extra = 32;
            }
            return extra | 2;
        }
        if(hasBlockFlag(goalType, 512)) {
            boolean cleared = true;
            // flags 9 is complete when no cell holds a tile; flags 10, 11 and 12 are complete when
            // currentCount reaches goalCount.
            if(goalType == 9) {
                for(int r = 0; cleared && r < rows; r++)
                        for(int c = 0; cleared && c < cols; c++)
                            if(assigned[r][c] != -1)
                                cleared = false;
    
            } else
            if(goalType == 10) {
                cleared = currentCount >= goalCount;
            } else
            if(goalType == 11) {
                cleared = currentCount >= goalCount;
            } else
            if(goalType == 12) {
                cleared = currentCount >= goalCount;
            }
            if(cleared) {
                return 2;
            }
            if(goalType == 9) {
                if(currentCount >= goalCount) {
                    return 4;
                }
            } else
            if(goalType == 10) {
                // flags 10 fails when the remaining count exceeds the tiles of pair types present
                // at least three times. Example: goalCount 20, currentCount 12 and pair-type
                // counts 4, 2, 3 give visible 7 < 8, so the result is 4.
                int visible = 0;
                for(int col = 0; col < pieceCounts.length; col++) {
                        int sameCount;
                        if((sameCount = countType(pieceCounts[col][0])) >= 3)
                            visible += sameCount;
                }
    
                if(goalCount - currentCount > visible)
                    return 4;
            } else
            if(goalType == 11) {
                // flags 11 fails when the goalParam tiles on the board cannot close the gap, or
                // when fewer than 3 remain. Example: goalCount 15, currentCount 6 and five
                // goalParam tiles give 6 < 10, so the result is 4.
                int sameCount = countType(goalParam);
    
                if(currentCount < goalCount - sameCount || sameCount < 3) {
                    return 4;
                }
                return 1;
            }
            if(goalType == 12) {
                // flags 12 fails as soon as a data-flag-4 cell holds a pair type with fewer than
                // three tiles on the board.
                int counters[] = new int[pieceCounts.length];
    
                for(int p = 0; p < pieceCounts.length; p++)
                        counters[p] = countType(pieceCounts[p][0]);
    
                for(int r = 0; r < rows; r++)
                        for(int c = 0; c < cols; c++)
                            if(hasDataFlag(cells[r][c].state, 4)) {
                                byte state = cells[r][c].getState();
                                for(int p = 0; p < pieceCounts.length; p++)
                                    if(pieceCounts[p][0] == state && counters[p] < 3) {
                                        return 4;
                                    }
    
                            }
                return 1;
            }
            return 1;
        }
        return 1;
    }

    /**
     * Linear scan of assigned; passing -1 counts empty cells.
     */
    private int countType(int type) {
        int count = 0;
        for(int r = 0; r < rows; r++)
            for(int col = 0; col < cols; col++)
                if(assigned[r][col] == type)
                    count++;

        return count;
    }
    

	/*
	 * Runs a grid board's per-call animation and input logic. runStage, finishMove and finishRound are
	 * each a stage machine: animStage picks the phase, and animStep counts calls inside it. Several
	 * phases sweep the board one anti-diagonal (row + col) per call through diagonalIndex or
	 * hintDiagonal. handleRelease turns a cursor/selection pair into a swap and records in
	 * pendingEvent which kind it started; updateMoving then polls those swap animations until they end
	 * and moves the board to its next state. tickIdle and tickBonus accumulate elapsed time to show
	 * hints, end bonus periods and run timed lock sweeps.
	 */
    /**
     * Each call refreshes all cells and their animations first, so the phase checks below always
     * see this call's state; phases then run 1 to 9, with 8 and 9 waiting on popupState 3 and
     * popupTicks of at least 3.
     */
    private void runStage() {
        updateAll();
        updateAllCells();
        refreshCells();
        switch (this.animStage){
            case 1:
                // Kept as an int and narrowed with &=, so one unfinished cell clears it for the
                // whole pass.
                int allClear = 1;
                for (int r = 0; r < this.rows; r++) {
                    for (int c = 0; c < this.cols; c++) {
                        byte flags = this.cells[r][c].state;
                        if (hasDataFlag(flags, 1)) {
                            int actionCode = this.cells[r][c].action;
                            // Cells with data flag 1 that have no action yet are started one
                            // diagonal per call; on a 3 x 3 board diagonals 0 to 4 take five
                            // calls, and any unstarted cell keeps the phase open.
                            if (actionCode == -1) {
                                if (r + c == this.diagonalIndex) {
                                    this.cells[r][c].setAction(1);
                                }
                                allClear = 0;
                            } else if (actionCode == 1) {
                                // A started cell only counts as finished once its action has gone
                                // back to 0.
                                allClear &= this.cells[r][c].action == 0 ? 1 : 0;
                            }
                        }
                    }
                }
                // Advances even when no cell lies on the diagonal, so the sweep never stalls.
                this.diagonalIndex++;
                if (allClear != 0) {
                    int changed = 0;
                    for (int r = 0; r < this.rows; r++) {
                        for (int c = 0; c < this.cols; c++) {
                            // After the flagged cells, every other non-empty cell (state not -1)
                            // is started at once, with no diagonal sweep.
                            if (this.cells[r][c].state != -1 && !hasDataFlag(this.cells[r][c].state, 1)) {
                                changed = 1;
                                this.cells[r][c].setAction(1);
                            }
                        }
                    }
                    // Phase 2 only runs when something was started here; otherwise phase 3 follows
                    // at once.
                    if (changed != 0) {
                        setPhase((byte) 2);
                    } else {
                        setPhase((byte) 3);
                    }
                }
                break;
            case 2:
                allClear = 1;
                for (int r = 0; r < this.rows; r++) {
                    for (int c = 0; c < this.cols; c++) {
                        if (this.cells[r][c].state != -1 && !hasDataFlag(this.cells[r][c].state, 1)) {
                            allClear &= this.cells[r][c].action == 0 ? 1 : 0;
                        }
                    }
                }
                if (allClear != 0) {
                    for (int r = 0; r < this.rows; r++) {
                        for (int c = 0; c < this.cols; c++) {
                            // Before leaving phase 2, cells with data flag 4 have their animation
                            // reset to mode 0.
                            if (hasDataFlag(this.cells[r][c].state, 4)) {
                                this.cells[r][c].animation.setMode(0);
                            }
                        }
                    }
                    setPhase((byte) 3);
                }
                break;
            case 3:
                // Phases 3 and 4 each count animStep one per call until it reaches 6.
                if (this.animStep < 6) {
                    this.animStep++;
                } else {
                    setPhase((byte) 4);
                }
                break;
            case 4:
                if (this.animStep < 6) {
                    this.animStep++;
                } else {
                    setPhase((byte) 5);
                }
                break;
            case 5:
                // While any locked cell with an actionType has an animation mode other than 0,
                // rows start mode 8 from the bottom up.
                if (hasMismatch(0)) {
                    int r;
                    this.animStep++;
                    // Every third step adds one row: step 3 gives row rows - 1, step 6 gives rows
                    // - 2; once the result goes below 0 no row is touched.
                    if (this.animStep % 3 == 0 && (r = this.rows - this.animStep / 3) >= 0) {
                        for (int c = 0; c < this.cols; c++) {
                            // Only cells still at mode -1 are started, so running animations are
                            // not restarted.
                            if (hasDataFlag(this.cells[r][c].state, 1) && this.cells[r][c].animation.mode == -1) {
                                this.cells[r][c].animation.setMode(8);
                            }
                        }
                    }
                } else {
                    // Once animations settle, an item is queued at the pixel position of every
                    // non-empty cell with data flag 4, and phase 6 runs only if at least one was
                    // queued.
                    int anyFound = 0;
                    for (int r = 0; r < this.rows; r++) {
                        for (int c = 0; c < this.cols; c++) {
                            if (this.cells[r][c].state != -1 && hasDataFlag(this.cells[r][c].state, 4)) {
                                ListItem item = new ListItem();
                                item.init(9, 35, boardOriginX + 0 + c * 27, boardOriginY + r * 27, r, c, 0);
                                addFirst(item);
                                anyFound = 1;
                            }
                        }
                    }
                    this.animStep = 0;
                    if (anyFound != 0) {
                        setPhase((byte) 6);
                    } else if (this.gameMode == 2) {
                        this.startTime = 0L;
                        setPhase((byte) 8);
                    } else {
                        setPhase((byte) 7);
                    }
                }
                break;
            case 6:
                // Uses <= so this phase lasts one call longer than phases 3 and 4.
                if (this.animStep <= 6) {
                    this.animStep++;
                } else {
                    for (int r = 0; r < this.rows; r++) {
                        for (int c = 0; c < this.cols; c++) {
                            if (hasDataFlag(this.cells[r][c].state, 4)) {
                                this.cells[r][c].animation.setMode(0);
                            }
                        }
                    }
                    if (this.gameMode == 2) {
                        this.startTime = 0L;
                        setPhase((byte) 8);
                    } else {
                        setPhase((byte) 7);
                    }
                }
                break;
            case 7:
                if (this.startTime > 0L) {
                    // With maxTime 70000 each call removes 10000, and a negative result is clamped
                    // to 0; the call after reaching 0 moves on to phase 8.
                    this.startTime -= this.maxTime / 7L;
                    if (this.startTime < 0L) {
                        this.startTime = 0L;
                    }
                } else {
                    this.startTime = 0L;
                    setPhase((byte) 8);
                }
                break;
            case 8:
                if (this.popupState == 3 && this.popupTicks >= 3) {
                    setPhase((byte) 9);
                }
                break;
            case 9:
                if (this.popupState == 3 && this.popupTicks >= 3) {
                    restartGame();
                    triggerFlag(2, false);
                    if (canHold()) {
                        // Each event is queued only when its bit is set in hintMask but not in
                        // shownHints; slot 0 holds the same bit (0x80000 is 524288, 0x200000 is
                        // 2097152, 0x100000 is 1048576).
                        if (hasLevelZero() && (hintMask & 0x80000) != 0 && (shownHints & 0x80000) == 0) {
                            int[] events = new int[3];
                            events[0] = 524288;
                            addEvent(events);
                        }
                        if (reachedLevelOne() && (hintMask & 0x200000) != 0 && (shownHints & 0x200000) == 0) {
                            int[] events = new int[3];
                            events[0] = 2097152;
                            addEvent(events);
                        }
                        if (reachedLevelTwo() && (hintMask & 0x100000) != 0 && (shownHints & 0x100000) == 0) {
                            int[] events = new int[3];
                            events[0] = 1048576;
                            addEvent(events);
                        }
                    }
                    // Runs whether or not anything was queued above.
                    popEvent();
                }
                break;
        }
    }

    /**
     * Stage 1 clears cells in states 2 and 3 until a pass finds none, then jumps to stage 2 with
     * animStep already at 2; the later stage drops rows into mode 9, then picks the exit.
     */
    private void finishMove() {
        updateAllCells();
        refreshCells();
        if (this.animStage == 1) {
            int allClear = 1;
            for (int r = 0; r < this.rows; r++) {
                for (int c = 0; c < this.cols; c++) {
                    if (this.cells[r][c].state == 2 || this.cells[r][c].state == 3) {
                        allClear = 0;
                        // State, action and animation mode are reset together, so a cleared cell
                        // is left idle with its animation mode at -1.
                        this.cells[r][c].state = 0;
                        this.cells[r][c].setAction(0);
                        this.cells[r][c].animation.setMode(-1);
                    }
                }
            }
            if (allClear != 0) {
                this.animStage = 2;
                this.animStep = 2;
            }
            return;
        }
        // Runs at least until animStep reaches 3, then for as long as any locked cell's animation
        // is not at mode -1.
        if (hasMismatch(-1) || this.animStep < 3) {
            this.animStep++;
            if (this.animStep % 2 == 0) {
                for (int r = this.rows - 1; r >= 0; r--) {
                    // Only rows with index at least rows - animStep / 2 are touched; with 8 rows
                    // and animStep 4 that is rows 7 and 6, and the loop returns at the first row
                    // above them.
                    if (r < this.rows - this.animStep / 2) {
                        return;
                    }
                    for (int c = this.cols - 1; c >= 0; c--) {
                        // Cells already at mode 9, at mode -1 or without an actionType are
                        // skipped, so each drop starts once.
                        if (this.cells[r][c].animation.mode != 9 && this.cells[r][c].animation.mode != -1
                                && this.cells[r][c].animation.actionType != -1) {
                            this.cells[r][c].animation.setMode(9);
                        }
                    }
                }
                return;
            }
            return;
        }
        // Checked in this order: outcome 0 ends the round, popupChoice 0 restarts the level,
        // and otherwise pendingMode is chosen before options open.
        if (this.outcome == 0) {
            enterState(9);
            return;
        }
        if (this.popupChoice == 0) {
            restartLevel();
            return;
        }
        // gameMode 1 or 2 gives pendingMode 15, gameMode 3 gives 13, anything else 8.
        if (this.gameMode != 1 && this.gameMode != 2) {
            if (this.gameMode == 3) {
                GameCore.pendingMode = 13;
            } else {
                GameCore.pendingMode = 8;
            }
        } else {
            GameCore.pendingMode = 15;
        }
        GameCore.reopenGame();
    }

    /**
     * End-of-round sequence: a wait of 20 calls, a short step, the bottom-up row drop, a pause of
     * 10 calls, then a fall sweep and the final exit.
     */
    private void finishRound() {
        updateAllCells();
        refreshCells();
        updateAll();
        if (this.animStage < 7) {
            // Picks random cells until one has state 6 or 0, so at least one such cell must exist
            // for this loop to end; the item kind is 42, 43 or 44.
            int row = Math.abs(GameCore.random.nextInt()) % this.rows;
            int col = Math.abs(GameCore.random.nextInt()) % this.cols;
            while (this.cells[row][col].state != 6 && this.cells[row][col].state != 0) {
                row = Math.abs(GameCore.random.nextInt()) % this.rows;
                col = Math.abs(GameCore.random.nextInt()) % this.cols;
            }
            ListItem item = new ListItem();
            item.init(8, 42 + Math.abs(GameCore.random.nextInt()) % 3, boardOriginX + 0 + col * 27,
                    boardOriginY + row * 27, 0, 0, 0);
            addFirst(item);
        }
        switch (this.animStage) {
            case 1:
                // animStep counts from its current value to 20, then is reset so stage 2 sees 1 on
                // its first call.
                this.animStep++;
                if (this.animStep == 20) {
                    this.animStep = 0;
                    this.animStage = 2;
                    return;
                }
                return;
            case 2:
                this.animStep++;
                // On the first call of stage 2 animStep becomes 1, so the stage hands over at once
                // with animStep 2, the same start value finishMove uses.
                if (this.animStep == 1) {
                    this.animStage = 4;
                    this.animStep = 2;
                    return;
                }
                return;
            case 3:
            default:
                return;
            case 4:
                // Same bottom-up mode-9 drop as in finishMove; once it settles animStep is reset
                // for the pause of stage 5.
                if (hasMismatch(-1) || this.animStep < 3) {
                    this.animStep++;
                    if (this.animStep % 2 == 0) {
                        for (int r = this.rows - 1; r >= 0; r--) {
                            if (r < this.rows - this.animStep / 2) {
                                return;
                            }
                            for (int c = this.cols - 1; c >= 0; c--) {
                                if (this.cells[r][c].animation.mode != 9 && this.cells[r][c].animation.mode != -1
                                        && this.cells[r][c].animation.actionType != -1) {
                                    this.cells[r][c].animation.setMode(9);
                                }
                            }
                        }
                        return;
                    }
                    return;
                }
                this.animStep = 0;
                this.animStage = 5;
                return;
            case 5:
                if (this.animStep < 10) {
                    this.animStep++;
                    return;
                } else {
                    this.animStep = 0;
                    // gameMode 2 and 3 end after the pause; other modes continue into the fall
                    // sweep.
                    if (this.gameMode == 2 || this.gameMode == 3) {
                        enterState(9);
                        return;
                    } else {
                        this.animStep = 0;
                        this.animStage = 6;
                        return;
                    }
                }
            case 6:
                if (this.animStep < 6) {
                    this.animStep++;
                    return;
                }
                boolean fallDetected;
                this.diagonalIndex = 0;
                this.animStep = 1;
                fallDetected = false;
                for (int r = 0; r < this.rows; r++) {
                    for (int c = 0; c < this.cols; c++) {
                        // Every busy cell gets action 3 together; with none, stage 7 is skipped.
                        if (this.cells[r][c].isBusy()) {
                            fallDetected = true;
                            this.cells[r][c].setAction(3);
                        }
                    }
                }
                if (fallDetected) {
                    this.animStage = 7;
                    return;
                } else {
                    this.animStage = 8;
                    return;
                }
            case 7: {
                boolean allLanded = true;
                for (int r = 0; r < this.rows; r++) {
                    for (int c = 0; c < this.cols; c++) {
                        if (this.cells[r][c].isBusy() && this.cells[r][c].action != -1) {
                            // Stage 7 waits until every busy cell with an action reports canAct.
                            allLanded &= this.cells[r][c].canAct();
                        }
                    }
                }
                if (allLanded) {
                    this.diagonalIndex = 0;
                    this.animStep = 1;
                    this.animStage = 8;
                    return;
                }
                return;
            }
            case 8: {
                boolean allLanded = true;
                for (int r = 0; r < this.rows; r++) {
                    for (int c = 0; c < this.cols; c++) {
                        // Cells on the current diagonal that are neither idle nor already at
                        // action 3 or -1 get action 3.
                        if (r + c == this.diagonalIndex && this.cells[r][c].action != 3
                                && this.cells[r][c].action != -1 && !this.cells[r][c].isIdle()) {
                            this.cells[r][c].setAction(3);
                        }
                    }
                }
                this.diagonalIndex++;
                this.animStep++;
                // The full-board canAct check only starts once diagonalIndex reaches rows + cols -
                // 2; on an 8 x 8 board that is after the 14th call.
                if (allLanded = this.diagonalIndex >= this.rows + this.cols - 2) {
                    for (int r = 0; r < this.rows; r++) {
                        for (int c = 0; c < this.cols; c++) {
                            if (!this.cells[r][c].isIdle() && this.cells[r][c].action != -1) {
                                allLanded &= this.cells[r][c].canAct();
                            }
                        }
                    }
                }
                if (allLanded) {
                    // startTransition is called once, before stage 9 starts waiting on popupState
                    // and popupTicks.
                    startTransition(3, 2);
                    this.animStage = 9;
                    return;
                }
                return;
            }
            case 9:
                if (this.popupState == 3 && this.popupTicks >= 3) {
                    this.animStep = 0;
                    if (this.gameMode == 1) {
                        // The reward path runs only in gameMode 1 with modeOption 1, the
                        // isRegionCleared test passing and outcome 6; every other case ends through
                        // enterState(9).
                        if (this.modeOption == 1 && GameCore.isRegionCleared(this.region, this.modeOption) && this.outcome == 6) {
                            GameCore.pendingX = 9;
                            GameCore.pendingMode = 14;
                            GameCore.pendingY = 1;
                            GameCore.applyRegionRewards();
                            GameCore.save();
                            GameCore.reopenGame();
                        } else {
                            enterState(9);
                        }
                    } else {
                        enterState(9);
                    }
                }
        }
    }

    // Each hint entry packs direction bits (0xf00), row (0xf0) and column (0x0f).
    private void showHints() {
        // At most one hint normally and three during a bonus, counted across both lists.
        int limit = this.bonusActive ? 3 : 1;
        int found = 0;
        int unusedCount = 0;
        for (int pass = 0; pass < 2 && found < limit; pass++) {
            int[] list;
            if (pass == 0) {
                list = this.hintMoves;
            } else {
                list = this.cascadeMoves;
            }
            int offset = 0;
            while (list != null && found < limit && offset < list.length) {
                this.hinted = true;
                // For an entry 0x235 this gives bits 2, row 3 and column 5.
                int bits = (list[offset] & 0xf00) >> 8;
                int rowVal = (list[offset] & 0xff) >> 4;
                int colVal = list[offset] & 0xf;
                // Holds the masked values 1, 2, 4 and 8 rather than 0 or 1, so dirBit ends up as a
                // single bit value.
                int[] bitArray = {bits & 1, bits & 2, bits & 4, bits & 8};
                int bitIndex = 3;
                int dirBit = -1;
                // Scans from the highest bit down and stops at the first set one; bits 0x6 give
                // dirBit 4.
                while (bitIndex >= 0 && dirBit == -1) {
                    if (bitArray[bitIndex] != 0) {
                        dirBit = bitArray[bitIndex];
                        continue;
                    }
                    bitIndex--;
                }
                // In mode 5 each entry overwrites the same three fields, so only the last entry
                // read is kept.
                if (this.mode == 5) {
                    this.hintTargetCol = colVal;
                    this.hintTargetRow = rowVal;
                    this.hintSide = dirBit;
                } else {
                    // dirBit 1 moves the marker up one row and 8 left one column; row 3, column 5
                    // with dirBit 1 is drawn at (originX + 135, originY + 54).
                    int rowAdj = rowVal + (dirBit == 1 ? -1 : 0);
                    int colAdj = colVal + (dirBit == 8 ? -1 : 0);
                    int flagVal = 0;
                    if (dirBit == 1 || dirBit == 2) {
                        flagVal = 1;
                    }
                    ListItem item = new ListItem();
                    item.init(6, 14, boardOriginX + 0 + colAdj * 27, boardOriginY + rowAdj * 27,
                            0, this.bonusActive ? 1 : 0, flagVal);
                    addFirst(item);
                }
                // found rises by one per entry read, and unusedCount carries the running count
                // into the second pass.
                found = unusedCount + 1;
                offset++;
                unusedCount = found;
            }
            found = unusedCount;
        }
    }

    /**
     * Removes the code-6 items that showHints queues, and keeps hintTimer running while a bonus is
     * active so the bonus can still time out.
     */
    private void endHint() {
        if (this.hinted || this.bonusActive) {
            removeCode(6);
        }
        this.hinted = false;
        if (!this.bonusActive) {
            this.hintTimer = 0L;
        }
    }

    private void updateAllCells() {
        for (int r = 0; r < this.rows; r++) {
            for (int c = 0; c < this.cols; c++) {
                this.cells[r][c].update();
            }
        }
    }

    private void refreshCells() {
        Object placeholder = null;
        for (int r = 0; r < this.rows; r++) {
            for (int c = 0; c < this.cols; c++) {
                PieceAnimator anim;
                int before = (anim = this.cells[r][c].animation).mode;
                anim.update();
                int after = anim.mode;
                // lockCell is called when the cursor cell's animation has just changed to mode 0
                // in this call, except in mode 3.
                if (this.mode != 3 && after != before && after == 0 && this.cursorCol == c && this.cursorRow == r) {
                    lockCell(r, c);
                }
            }
        }
    }

    /**
     * Runs one diagonal of a lock sweep per call while any trigger holds, and finishes one sweep
     * per pass over the board.
     */
    private void tickBonus(long elapsed) {
        this.cascadeTimer += elapsed;
        this.cascadeTimer &= 0x7fffffffL;
        // timedA and timedB become 1 only after 30000 ms of cascadeTimer and when hint flag 8 or
        // 0x10 is set.
        int timedA = (this.hintFlags & 8) != 0 && this.cascadeTimer > 30000L ? 1 : 0;
        int timedB = (this.hintFlags & 0x10) != 0 && this.cascadeTimer > 30000L ? 1 : 0;
        // Returns unless flag 1 with startTime above 5000, flag 2 with startTime within 20000 of
        // maxTime, or a timed trigger applies.
        if (!((this.hintFlags & 1) != 0 && this.startTime > 5000L
                || (this.hintFlags & 2) != 0 && this.startTime > this.maxTime - 20000L
                || timedA != 0 || timedB != 0)) {
            return;
        }
        for (int row = 0; row < this.rows; row++) {
            for (int col = 0; col < this.cols; col++) {
                int shapeMatch = (timedA != 0 && hasShapeFlag(this.cells[row][col].animation.actionType, 256)) ? 1 : 0;
                int dataMatch = (timedB != 0 && hasDataFlag(this.cells[row][col].state, 32)) ? 1 : 0;
                if (row + col == this.hintDiagonal && this.cells[row][col].animation.actionType != -1
                        && this.cells[row][col].animation.mode == 0
                        && (timedA == 0 || (timedA != 0 && shapeMatch != 0))) {
                    this.cells[row][col].animation.setActive(true);
                    // Activated cells in state 6 or 7 are also locked.
                    if (this.cells[row][col].state == 6 || this.cells[row][col].state == 7) {
                        this.cells[row][col].setLocked(true);
                    }
                }
                // With timedB set, cells with data flag 32 are locked whatever their animation
                // mode.
                if (row + col == this.hintDiagonal && timedB != 0 && dataMatch != 0) {
                    this.cells[row][col].setLocked(true);
                }
            }
        }
        this.hintDiagonal++;
        // The last diagonal is rows + cols - 2, so an 8 x 8 sweep takes 15 calls; then
        // cascadeTimer is reset after a timed sweep and flag 1 is cleared, or flag 2 if flag 1 was
        // already clear.
        if (this.hintDiagonal == this.rows + this.cols - 1) {
            if (timedA != 0 || timedB != 0) {
                this.cascadeTimer = 0L;
            }
            this.hintDiagonal = 0;
            if ((this.hintFlags & 1) != 0) {
                this.hintFlags = (byte) (this.hintFlags & ~1);
            } else {
                this.hintFlags = (byte) (this.hintFlags & ~2);
            }
        }
    }

    /**
     * Call once per tick with the elapsed milliseconds; hints are cleared as soon as autoPlay is
     * on.
     */
    private void tickIdle(long elapsed) {
        if (this.autoPlay && this.hinted) {
            endHint();
            return;
        }
        // The idle timer only runs while no hint is shown, or during a bonus, so showing a hint
        // freezes it.
        if (!this.hinted || this.bonusActive) {
            this.hintTimer += elapsed;
            this.hintTimer &= 0x7fffffffL;
        }
        // A bonus ends after 30000 ms: hints are removed, the timer reset and
        // setSoftKeyActive(true) applied.
        if (this.bonusActive && this.hintTimer > 30000L) {
            endHint();
            this.hintTimer = 0L;
            this.bonusActive = false;
            setSoftKeyActive(true);
        }
        // Hints appear after 5000 ms idle, only in state 1 and never during autoPlay or a bonus.
        if (this.hintTimer > 5000L && !this.bonusActive && !this.autoPlay && !this.hinted && this.state == 1) {
            showHints();
        }
    }

    /**
     * Resolves a release into one of three outcomes: no selection, a cancelled selection, or a
     * swap started through updateMoving.
     */
    private void handleRelease() {
        if (this.selCol == -1 || this.selRow == -1) {
            int targetMode;
            if ((targetMode = this.cells[this.targetRow][this.targetCol].animation.mode) == 2) {
                this.cells[this.targetRow][this.targetCol].animation.setMode(0);
            }
            lockCell(this.cursorRow, this.cursorCol);
        } else if (this.selCol != this.cursorCol && this.selRow != this.cursorRow || this.active
                || Math.abs(this.selCol - this.cursorCol) > 1 || Math.abs(this.selRow - this.cursorRow) > 1) {
            this.cells[this.selRow][this.selCol].animation.setMode(0);
            lockCell(this.cursorRow, this.cursorCol);
            this.selCol = -1;
            this.selRow = -1;
        } else {
            // The two cells get opposite directions that add up to 5, e.g. moveDirection 2 gives
            // the cursor cell 3.
            this.cells[this.cursorRow][this.cursorCol].animation.direction = (byte) (5 - this.moveDirection);
            this.cells[this.selRow][this.selCol].animation.direction = this.moveDirection;
            // When either cell is unassigned the swap always goes ahead; trySwap is still called
            // but its result is ignored, and only the cursor cell's animation is watched.
            if (this.assigned[this.selRow][this.selCol] == -1 || this.assigned[this.cursorRow][this.cursorCol] == -1) {
                if (this.gameMode == 2) {
                    // History is pushed before assigned changes, so it holds the board as it was
                    // before the swap.
                    pushHistory();
                }
                trySwap();
                byte oldA = this.assigned[this.cursorRow][this.cursorCol];
                byte oldB = this.assigned[this.selRow][this.selCol];
                this.assigned[this.selRow][this.selCol] = oldA;
                this.assigned[this.cursorRow][this.cursorCol] = oldB;
                this.cells[this.selRow][this.selCol].animation.setAction(oldA);
                this.cells[this.cursorRow][this.cursorCol].animation.setAction(oldB);
                this.cursorAnimator = this.cells[this.cursorRow][this.cursorCol].animation;
                this.cursorAnimator.setMode(3);
                this.swapping = true;
                this.pendingEvent = 2;
                setState(2);
                if (autoMatch && hasSpecialFlag()) {
                    autoPlayPaused = true;
                }
                this.selCol = -1;
                this.selRow = -1;
                return;
            }
            // For two assigned cells trySwap decides: success swaps and animates both in mode 3
            // (pendingEvent 0), failure plays mode 4 on both and leaves assigned unchanged
            // (pendingEvent 1).
            if (trySwap()) {
                if (this.gameMode == 2) {
                    pushHistory();
                }
                byte oldA = this.assigned[this.cursorRow][this.cursorCol];
                byte oldB = this.assigned[this.selRow][this.selCol];
                this.assigned[this.selRow][this.selCol] = oldA;
                this.assigned[this.cursorRow][this.cursorCol] = oldB;
                this.cells[this.selRow][this.selCol].animation.setAction(oldA);
                this.cells[this.cursorRow][this.cursorCol].animation.setAction(oldB);
                this.selAnimator = this.cells[this.selRow][this.selCol].animation;
                this.selAnimator.setMode(3);
                this.cursorAnimator = this.cells[this.cursorRow][this.cursorCol].animation;
                this.cursorAnimator.setMode(3);
                this.swapping = true;
                this.pendingEvent = 0;
                this.selCol = -1;
                this.selRow = -1;
                if (autoMatch && hasSpecialFlag()) {
                    autoPlayPaused = true;
                }
                setState(2);
            } else {
                this.selAnimator = this.cells[this.selRow][this.selCol].animation;
                this.cursorAnimator = this.cells[this.cursorRow][this.cursorCol].animation;
                this.selAnimator.setMode(4);
                this.cursorAnimator.setMode(4);
                this.swapping = true;
                this.pendingEvent = 1;
                setState(2);
                this.selCol = -1;
                this.selRow = -1;
                if (GameCore.isSaveReady()) {
                    GameCore.vibrate(100);
                }
            }
        }
    }

    /**
     * Polls the swap animations each call; nothing changes until both watched animations have left
     * mode 3 (or 4 for a rejected swap).
     */
    private void updateMoving() {
        if (this.pendingEvent == 2) {
            this.swapping = (this.selAnimator != null && this.selAnimator.mode == 3) || (this.cursorAnimator != null && this.cursorAnimator.mode == 3);
            if (!this.swapping) {
                endHint();
                this.selAnimator = null;
                this.cursorAnimator = null;
                int anyMoves = 0;
                for (int row = 0; row < this.rows; row++) {
                    for (int col = 0; col < this.cols; col++) {
                        // Bits already set count as pending moves; unassigned locked cells are
                        // marked now and only count on a later pass.
                        if ((this.dirtyRows[row] & (1 << col)) != 0) {
                            anyMoves = 1;
                        } else if (this.assigned[row][col] == -1 && this.cells[row][col].isStateLocked()) {
                            this.dirtyRows[row] |= 1 << col;
                        }
                    }
                }
                if (!this.autoPlay) {
                    // pendingEvent stays 2 while a marked cell exists, otherwise it is cleared
                    // before state 3.
                    if (anyMoves == 0) {
                        this.pendingEvent = -1;
                    }
                    setState(3);
                } else {
                    setState(0);
                    this.pendingEvent = -1;
                }
            }
        } else if (this.pendingEvent == 0) {
            this.swapping = (this.selAnimator != null && this.selAnimator.mode == 3) || (this.cursorAnimator != null && this.cursorAnimator.mode == 3);
            if (!this.swapping) {
                endHint();
                this.selAnimator = null;
                this.cursorAnimator = null;
                if (this.autoPlay) {
                    setState(1);
                    this.pendingEvent = -1;
                } else {
                    // Without autoPlay pendingEvent stays 0 after state 3 is entered.
                    setState(3);
                }
            }
        } else if (this.pendingEvent == 1) {
            this.swapping = (this.selAnimator != null && this.selAnimator.mode == 4) || (this.cursorAnimator != null && this.cursorAnimator.mode == 4);
            if (!this.swapping) {
                this.selAnimator = null;
                this.cursorAnimator = null;
                // A rejected swap returns straight to state 1 without calling endHint.
                this.pendingEvent = -1;
                setState(1);
            }
        }
    }

    /**
     * True when any locked cell with an actionType has an animation mode other than code; code -1
     * therefore means "some animation still running".
     */
    private boolean hasMismatch(int code) {
        boolean found = false;
        for (int row = 0; row < this.rows; row++) {
            for (int col = 0; col < this.cols; col++) {
                PieceAnimator anim;
                if (this.cells[row][col].isStateLocked() && (anim = this.cells[row][col].animation).actionType != -1
                        && anim.mode != code) {
                    found = true;
                    // Pushing both indices to their limits ends both loops after the first hit.
                    row = this.rows;
                    col = this.cols;
                }
            }
        }
        return found;
    }

    private void setSoftKeyActive(boolean on) {
        // In gameMode 2 the argument is ignored and softKeyActive follows whether any history
        // exists.
        if (this.gameMode == 2) {
            if (this.historySize > 0) {
                this.softKeyActive = true;
            } else {
                this.softKeyActive = false;
            }
        } else {
            this.softKeyActive = on;
        }
    }

	/*
	 * Keeps the state of one puzzle board: a rows-by-cols grid of Actor cells with a parallel
	 * cellFlags grid, plus timers, score fields and the text and tile buffers for each screen.
	 * enterState changes the screen mode: it first does the exit work for the old mode, then builds
	 * the buffers for the new one, then stores the mode and hands two soft-key ids to
	 * GameCore.setKeyCodes. setState runs the play-state machine, where moving from state 2 or 4
	 * into state 3 can start hudAnimation and, in gameMode 3, push the deadline back. setPhase sets
	 * the animation stage and resets the cells. updateStats, reached from mode 9, fills the static
	 * grid with result lines. startTransition sets up the values for the sliding overlay.
	 */
	/**
	 * Ids that a case leaves unset stay -1 when they reach GameCore.setKeyCodes, so modes without a
	 * case, such as 3 or 10, pass -1 for both keys.
	 */
	private void enterState(int newMode) {
		int leftKey = -1;
		int rightKey = -1;

		// This is the exit step for the mode being left, and it runs before this.mode is replaced
		// at the end.
		switch (this.mode) {
			case 2:
				GameCore.stopAllSounds();
				break;
			default:
				break;
		}

		switch (newMode) {
			case 2: {
				panelTitle = new SDKString(30, 0);
				// The title text id is baseId + level, with baseId chosen by region. For
				// example, row 1 and column 2 give 546 + 2 = 548. A row outside 0..4 leaves baseId
				// at -1.
				if (gameMode == 2 || gameMode == 1) {
					int baseId = -1;
					switch (region) {
					case 0:
						baseId = 540;
						break;
					case 1:
						baseId = 546;
						break;
					case 2:
						baseId = 553;
						break;
					case 3:
						baseId = 560;
						break;
					case 4:
						baseId = 567;
						break;
					}
					int textId;
					Font2.loadText(textId = baseId + level, panelTitle);
				} else {
					// Other modes show text 37 with the 1-based level number in it, so level 0
					// shows 1.
					Font2.loadText(37, panelTitle);
					panelTitle = panelTitle.replaceWithInt(level + 1);
				}

				boolean withIcon = false;
				int iconId = -1;
				// In gameMode 1, hintKind and hintColor come from loadCellData. Kinds 1 to 7 show
				// icon hintColor, and kinds 0 and 8 show none. Any other kind keeps the defaults
				// of no icon and -1.
				if (gameMode == 1) {
					loadCellData(modeOption, region, level);
					switch (hintKind) {
					case 0:
					case 8:
						withIcon = false;
						iconId = -1;
						break;
					case 1:
					case 2:
					case 3:
					case 4:
					case 5:
					case 6:
					case 7:
						withIcon = true;
						iconId = hintColor;
						break;
					}
				} else if (gameMode == 0) {
					// stageIndex must be a valid index into STAGE_TYPES here; with its starting
					// value of -1 the array access throws.
					switch (STAGE_TYPES[stageIndex]) {
					case 0:
						withIcon = false;
						iconId = -1;
						break;
					case 1:
					case 3:
					case 6:
						withIcon = true;
						iconId = hintColor;
						break;
					}
				}

				int pad = 0;
				// Measure the text first to size the body buffer
				Font2.loadText(60, headerText);
				// The 4 covers the separator characters added later while building: "|", "||" and
				// "|" add up to four.
				int widthA = 4 + headerText.length;
				Font2.loadText(goalTextId, headerText);
				int widthB = widthA + headerText.length;
				if (modeOption == 1 && gameMode == 1) {
					Font2.loadText(36, headerText);
				} else {
					Font2.loadText(61, headerText);
				}

				int widthC = widthB + headerText.length;
				Font2.loadText(cellIcon, headerText);
				// Texts 66, 76 and 93 go through replaceWith, with text 615 for 66 and text 614
				// for the other two. The build step below does the same, so its length matches
				// this measurement.
				if (cellIcon == 66 || cellIcon == 76 || cellIcon == 93) {
					if (cellIcon == 66) {
						headerText = headerText.replaceWith(Font2.loadText(615, (SDKString)null));
					} else {
						headerText = headerText.replaceWith(Font2.loadText(614, (SDKString)null));
					}
				}

				int totalWidth = widthC + headerText.length;
				// The body is sized by the measuring pass. The build must append the same texts in
				// the same order, or the body would need more room than was measured.
				SDKString body = new SDKString(totalWidth, 0);
				Font2.loadText(60, headerText);
				body.append(headerText);
				body.appendString("|");
				Font2.loadText(goalTextId, headerText);
				body.append(headerText);
				// gameMode 0 gets only text 60, a separator and the hint text. The measured size
				// still counts the remaining parts, so the buffer is never too small.
				if (gameMode != 0) {
					body.appendString("||");
					if (modeOption == 1 && gameMode == 1) {
						Font2.loadText(36, headerText);
						body.append(headerText);
						body.appendString("|");
						// With modeOption 1 in gameMode 1 and region 2, hintCount is put into
						// the cellIcon text through a separate buffer of capacity 100.
						if (region == 2) {
							SDKString countText = new SDKString(100, 0);
							Font2.loadText(cellIcon, countText);
							countText.replaceWithInt(hintCount);
							headerText = new SDKString(countText.toString());
						} else {
							Font2.loadText(cellIcon, headerText);
						}
					} else {
						Font2.loadText(61, headerText);
						body.append(headerText);
						body.appendString("|");
						Font2.loadText(cellIcon, headerText);
						if (cellIcon == 66 || cellIcon == 76 || cellIcon == 93) {
							if (cellIcon == 66) {
								headerText = headerText.replaceWith(Font2.loadText(615, (SDKString)null));
							} else {
								headerText = headerText.replaceWith(Font2.loadText(614, (SDKString)null));
							}
						}
					}

					body.append(headerText);
				}

				panelFooter = body;
				// The box is 100 pixels shorter than the screen (44 + 24 + 12 + 20); a 320-pixel
				// screen gives 220. Its width is screenWidth - 8.
				int boxHeight = GameCore.screenHeight - 44 - 24 - 12 - 20;
				panelLines = GameCore.layoutTextWithNumber(GameCore.screenWidth - 8, boxHeight, panelTitle, panelFooter, 0, 0, withIcon, iconId);
				// The icon choice is kept so that mode 15 redraws the hint frame with the same
				// icon.
				goalHasIcon = withIcon;
				goalIconId = iconId;
				break;
			}
			case 3:
				setPhase((byte) 1);
				break;
			case 4:
				// leftKey is 5 only when gameMode 1 has a bonus, 7 in gameMode 2, and -1 otherwise.
				// rightKey is always 2.
				if (gameMode == 1) {
					if (canHold()) {
						leftKey = 5;
					}
				} else if (gameMode == 2) {
					leftKey = 7;
				} else {
					leftKey = -1;
				}

				rightKey = 2;
				break;
			case 5:
				// A mask test on the static currentFlag picks key pair (5, 3) or (0, -1).
				if ((currentFlag & 0x381000) != 0) {
					leftKey = 5;
					rightKey = 3;
				} else {
					leftKey = 0;
					rightKey = -1;
				}
				break;
			case 6:
				leftKey = 0;
				rightKey = 1;
				GameCore.stopAllSounds();
				break;
			case 7:
				frameCounter = 0;
				leftKey = 0;
				rightKey = 1;
				break;
			case 9:
				// moved starts true. The gameMode 2 and 3 branches set it to false when play goes
				// on to another column.
				moved = true;
				SpriteLoader.loadSprite(7);
				if (gameMode == 1) {
					updateStats();
					// The offset starts at minus the total and the scale is total / 16. For
					// example, a total of 32000 gives -32000 and 2000.
					scoreOffset = -grid[3];
					scoreScale = grid[3] >> 4;
					hideTimer = 0;
					GameCore.setRankTicker(GameCore.lastScore);
					GameCore.setLevelBit(region, level, modeOption);
					// When the bit for region and this modeOption is not yet set and modeOption is
					// not 1, a true result from markLevelCleared collects a reward with pendingY 0
					// for modeOption 0 and 2 otherwise. If markLevelCleared returns false,
					// modeOption 0 with variant 1 already done and finished set collects with
					// pendingY 1. Every other outcome sets pendingMode 15.
					if (!GameCore.isRegionCleared(region, modeOption) && modeOption != 1) {
						if (GameCore.markLevelCleared(region, level, modeOption)) {
							GameCore.pendingX = 9;
							GameCore.pendingMode = 14;
							if (modeOption == 0) {
								GameCore.pendingY = 0;
							} else {
								GameCore.pendingY = 2;
							}
							GameCore.applyRegionRewards();
						} else if (modeOption == 0 && GameCore.isRegionCleared(region, 1) && finished) {
							GameCore.pendingX = 9;
							GameCore.pendingMode = 14;
							GameCore.pendingY = 1;
							GameCore.applyRegionRewards();
						} else {
							GameCore.pendingMode = 15;
						}
					} else if (modeOption == 1 && GameCore.isRegionCleared(region, modeOption)) {
						GameCore.pendingX = 9;
						GameCore.pendingMode = 14;
						GameCore.pendingY = 1;
						GameCore.applyRegionRewards();
					} else {
						GameCore.pendingMode = 15;
					}
				} else if (gameMode == 2) {
					byte slot = (byte)GameCore.setBonusBit(region, level);
					if (GameCore.markBonus(region, level)) {
						// Once a region is complete, pendingMode 16 is used only when the region
						// limit sum equals the count of set entries and achievement 2 is not yet
						// recorded. Otherwise pendingMode is 15.
						if (GameCore.sumRegionSizes(2) == GameCore.countBonuses() && !GameCore.isToggleSet(2, false)) {
							GameCore.pendingMode = 16;
							GameCore.pendingX = 9;
						} else {
							GameCore.pendingMode = 15;
						}
					} else {
						// For an incomplete region, level moves to the limit of the slot that
						// setBonusBit returned, and rightKey 3 is offered.
						level = GameCore.findFirstMissing(region, slot);
						moved = false;
					}
					updateStats();
					leftKey = 0;
					if (!moved) {
						rightKey = 3;
					} else {
						rightKey = -1;
					}
					scoreOffset = 0;
					scoreScale = 0;
					SpriteSet sprite = SpriteLoader.sprites[7];
					// The panel width leaves 10 pixels plus two widths of sprite 7 part 17.
					fontWidths = GameCore.layoutTextIdsWithNumber(GameCore.screenWidth - 10 - (sprite.getPartWidth(17, 0) << 1), 160, -1, bonus, 0, 0, false, -1);
				} else if (gameMode == 3) {
					updateStats();
					scoreOffset = 0;
					scoreScale = 0;
					hideTimer = 0;
					GameCore.setRankTicker(GameCore.lastScore);
					leftKey = 0;
					GameCore.pendingMode = 13;
					GameCore.raiseRank(level);
					// gameMode 3 moves level forward up to 11. From 11 on it ends with pendingMode
					// 16, or 17 if achievement 3 is already set, and only 17 clears rightKey.
					if (level < 11) {
						++level;
						moved = false;
					} else if (!GameCore.isToggleSet(3, false)) {
						GameCore.pendingMode = 16;
						GameCore.pendingX = 9;
					} else {
						GameCore.pendingMode = 17;
					}

					if (GameCore.pendingMode == 17) {
						rightKey = -1;
					} else {
						rightKey = 3;
					}
				} else if (gameMode == 0) {
					updateStats();
					scoreOffset = -grid[3];
					scoreScale = grid[3] >> 4;
					hideTimer = 0;
					GameCore.setRankTicker(GameCore.lastScore);
					GameCore.pendingMode = 8;
				}

				// State is saved after every gameMode branch, including gameModes that match none
				// of them.
				GameCore.save();
				break;
			case 10:
				animStep = 0;
				animStage = 2;
				// The stage is 2 unless some cell is busy, in which case it is 1. The labelled
				// break stops at the first busy cell.
				search:
				for (int row = 0; row < rows; ++row) {
					for (int col = 0; col < cols; ++col) {
						if (cells[row][col].isBusy()) {
							animStage = 1;
							break search;
						}
					}
				}
				break;
			case 11:
				animStep = 0;
				animStage = 1;
				break;
			case 12: {
				leftKey = 0;
				rightKey = 1;
				int titleId = -1;
				int bodyId = -1;
				// Only optionId values 6 to 9 pick ids; any other value passes -1 for both.
				switch (optionId) {
				case 6:
					titleId = 13;
					bodyId = 517;
					break;
				case 7:
					titleId = 9;
					bodyId = 612;
					break;
				case 8:
					titleId = 595;
					bodyId = 612;
					break;
				case 9:
					titleId = 14;
					bodyId = 15;
					break;
				}

				menuLines = GameCore.layoutTextIdsWithNumber(GameCore.screenWidth, GameCore.screenHeight >> 1, titleId, bodyId, 0, 0, false, -1);
				break; }
			case 14:
				leftKey = 0;
				rightKey = 1;
				break;
			case 15:
				dialogLines = GameCore.layoutTextIdsWithNumber(GameCore.screenWidth - 8, 100, 60, goalTextId, 0, 0, goalHasIcon, goalIconId);
				rightKey = 1;
				break;
			case 16: {
				rightKey = 1;
				Font2.setFont(GameCore.fonts[0]);
				SDKString[] parts;
				(parts = new SDKString[2])[0] = new SDKString();
				parts[1] = new SDKString();
				switch (gameMode) {
					case 0:
						helpTextId = 594;
						Font2.loadText(helpTextId, listText);
						listText = listText.replaceWith(Font2.loadText(615, (SDKString)null));
						break;
					case 1:
						helpTextId = 593;
						break;
					case 2:
						helpTextId = 591;
						break;
					case 3:
						helpTextId = 592;
						Font2.loadText(helpTextId, listText);
						listText = listText.replaceWith(Font2.loadText(615, (SDKString)null));
						break;
					default:
						helpTextId = 59;
						break;
				}

				if (gameMode != 3 && gameMode != 0) {
					Font2.loadText(helpTextId, listText);
					Font2.loadText(614, parts[0]);
					Font2.loadText(615, parts[1]);
					listText = listText.replace(parts);
				}

				System.out.println(new StringBuffer().append(listText).append("!!!!").toString());
				// The menu height is half the screen minus two line heights of font 0.
				menuTiles = GameCore.layoutTextWithNumber(LayoutConstants.panelX, (GameCore.screenHeight >> 1) - (Font2.getLineHeight() << 1), null, listText, 0, 0, false, -1);
				break; }
			case 17:
				// outcome 0 leaves both keys at -1; outcomes 1 to 3 use (0, 1).
				if (outcome == 0) {
					;
				} else if (outcome == 1) {
					leftKey = 0;
					rightKey = 1;
				} else if (outcome == 2) {
					leftKey = 0;
					rightKey = 1;
				} else if (outcome == 3) {
					leftKey = 0;
					rightKey = 1;
				}
				break;
			case 18:
				SpriteLoader.loadSprite(88);
				// backgroundAsset is set from gameMode: 25 for gameMode 3, and 20 to 24 for region
				// 0 to 4 in gameMode 2. In other cases the previous backgroundAsset is loaded.
				cellOffset = readShortValue(gameMode, modeOption, region, level);
				menuLines = GameCore.layoutTextIdsWithNumber(GameCore.screenWidth - 8, LayoutConstants.lowestY, 431, cellOffset, 0, 0, false, -1);
				if (gameMode == 3) {
					backgroundAsset = 25;
				} else if (gameMode == 2) {
					if (region == 0) {
						backgroundAsset = 20;
					} else if (region == 1) {
						backgroundAsset = 21;
					} else if (region == 2) {
						backgroundAsset = 22;
					} else if (region == 3) {
						backgroundAsset = 23;
					} else if (region == 4) {
						backgroundAsset = 24;
					}
				}

				SpriteLoader.loadSprite(backgroundAsset);
				leftKey = 0;
				rightKey = -1;
				break;
			case 19:
				leftKey = 0;
				rightKey = 1;
				break;
		}

		// The mode is stored only after the entry work, so the exit switch at the top of the next
		// call sees this mode. The key ids are cast to byte for GameCore.setKeyCodes.
		this.mode = newMode;
		GameCore.setKeyCodes((byte) leftKey, (byte) rightKey);
	}

	// Fills the score breakdown lines and the stored stats, then sizes the result panel.
	private void updateStats() {
		int idx;
		// Every line is reset to -1 first, so lines from an earlier result never count toward the
		// panel height.
		for (idx = 0; idx < grid.length; ++idx) {
			grid[idx] = -1;
		}

		if (hasAnyBlockFlag(goalType, 2)) {
			grid[4] = goalCount;
		}

		int levelValue;
		if (hasAnyBlockFlag(goalType, 64)) {
			// Subtraction binds before the shift, so the index is (lowestLockedType - 18) / 4;
			// lowestLockedType 26 gives index 2. lowestLockedType must be at least 18 here.
			levelValue = levelTable[lowestLockedType - 18 >> 2];
			grid[5] = levelValue;
		}

		if (hasAnyBlockFlag(goalType, 8) && !hasAnyBlockFlag(goalType, 512)) {
			grid[6] = collectedCount;
			achievements[1] = collectedCount;
		}

		if (hasAnyBlockFlag(goalType, 4)) {
			// flags 2 gives text 486, flags 3 gives 487, and any other value gives 488.
			levelValue = goalType == 2 ? 486 : (goalType == 3 ? 487 : 488);
			grid[7] = levelValue;
		}

		if (hasAnyBlockFlag(goalType, 4)) {
			grid[8] = leftValue - rightValue;
		}

		if (hasAnyBlockFlag(goalType, 32)) {
			grid[9] = bestScore;
		}

		if (gameMode != 2) {
			if (hasAnyBlockFlag(goalType, 4)) {
				// For example, leftValue 3 and rightValue 1 give (3 - 1) * 5000 = 10000.
				grid[0] = (leftValue - rightValue) * 5000;
			} else {
				grid[0] = baseReward;
			}

			achievements[6] = grid[0];
		}

		int timeScore;
		int bonusScore;
		if (gameMode == 1 || gameMode == 0) {
			// Milliseconds become whole seconds before being multiplied by 100, so 45700 ms gives
			// 45 * 100 = 4500.
			timeScore = (int) ((maxTime - startTime) / 1000L * 100L);
			grid[1] = timeScore;
			bonusScore = 0;
			if (canHold() && gameMode == 1) {
				// The 15000 bonus applies only in gameMode 1 with a bonus and powerUpBought false.
				bonusScore = powerUpBought ? 0 : 15000;
				grid[2] = bonusScore;
			}

			grid[3] = grid[0] + grid[1] + bonusScore;
			// This overwrites the achievements[6] value set above with the full total.
			achievements[6] = grid[3];
			achievements[2] = (int) (startTime / 1000L);
			achievements[7] = (int) (maxTime / 1000L - startTime / 1000L);
		}

		if (gameMode == 1 && !hasAnyBlockFlag(goalType, 4) && canHold()) {
			grid[10] = credits;
		}

		if (!hasAnyBlockFlag(goalType, 516)) {
			achievements[0] = bestCombo;
		}

		if (gameMode == 1 || gameMode == 0) {
			// The rating is total / 20000 capped at 5. For example, 87000 gives 4 and 130000 gives
			// 5.
			short rating = (short) (grid[3] / 20000 > 5 ? 5 : grid[3] / 20000);
			if (gameMode == 1) {
				GameCore.recordRegionScore(region, level, modeOption, rating);
				GameCore.setSelectedItem(credits);
			} else {
				GameCore.lastScore = rating;
			}
		} else if (gameMode == 3) {
			achievements[8] = (int) (elapsedMs / 1000L);
			achievements[9] = (int) (elapsedMs / 1000L);
			int maxSec;
			// Negative elapsed time counts as 0. 125000 ms becomes 2 minutes and 5 seconds and is
			// shown as "02:05".
			int minutes = (maxSec = Math.max(0, (int) (elapsedMs / 1000L))) / 60;
			int seconds = maxSec % 60;
			StringBuffer buffer = new StringBuffer();
			if (minutes < 10) {
				buffer.append('0');
			}

			buffer.append(minutes);
			buffer.append(':');
			if (seconds < 10) {
				buffer.append('0');
			}

			buffer.append(seconds);
			timeText = new SDKString(buffer.toString());
			short stars;
			// stars = 5 - (seconds - 1) / 50 with truncation, and results below 1 become 0. For
			// example, 120 s gives 5 - 2 = 3, 1 to 50 s give 5, and 251 s gives 0.
			if ((stars = (short) (5 - (int) ((elapsedMs / 1000L - 1L) / 50L))) < 1) {
				stars = 0;
			}

			GameCore.recordAdventureScore(level, stars);
		} else if (gameMode == 2) {
			bonusScore = 0;

			// timeScore is reused here as the region index (0 to 4), and bonusScore counts the set
			// bits across all regions.
			for (timeScore = 0; timeScore < 5; ++timeScore) {
				int limit = GameCore.getRegionSize(timeScore, 2);

				for (int slot = 0; slot < limit; ++slot) {
					if (GameCore.isBonusBitSet(timeScore, slot)) {
						++bonusScore;
					}
				}
			}

			achievements[10] = bonusScore;
		}

		if (gameMode != 0) {
			GameCore.updateLevelStars(achievements);
		}

		Font2.setFont(GameCore.fonts[0]);
		int lineH = Font2.getLineHeight() + 1;
		int padH = Font2.getLineHeight() + 3;
		int extra = 0;
		int headerH;
		// The header is two padded lines plus 32. gameMode 3 adds one line for the time, and each
		// grid entry other than -1 adds lineH. With line height 12 and four lines this gives 62 +
		// 4 * 13 = 114.
		int totalH = (headerH = 0 + ((padH << 1) + 24 + 8)) + (gameMode == 3 ? lineH : 0);

		for (int k = 0; k < grid.length; ++k) {
			if (grid[k] != -1) {
				totalH += lineH;
			}
		}

		panelHeight = totalH;
	}

	/**
	 * The first switch is exit handling for the current state. The paused check follows, and the
	 * entry work for newState comes last.
	 */
	private void setState(int newState) {
		switch (this.state) {
			case 2:
				if (newState == 3) {
					// Going from state 2 to 3 with flag 8192 and pendingEvent 0 or 2: bufferState
					// -1 or 2 starts the animation and sets 0, bufferState 1 starts it and sets 3,
					// and bufferState 0 or 3 does nothing here.
					if (hasBlockFlag(goalType, 8192) && (pendingEvent == 0 || pendingEvent == 2)) {
						if (bufferState != -1 && bufferState != 2) {
							if (bufferState == 1) {
								tickCounter();
								hudAnimation.play(SpriteLoader.sprites[15], 0, false, false, false);
								animating = true;
								setBufferState((byte) 3);
							}
						} else {
							tickCounter();
							animating = true;
							hudAnimation.play(SpriteLoader.sprites[15], 0, false, false, false);
							setBufferState((byte) 0);
						}

						if (gameMode == 3 && animating) {
							// In gameMode 3 each started animation adds 2800 ms to the deadline,
							// capped at maxTime. bonusMs adds up the full extension, without the
							// cap.
							deadline += 2800L;
							bonusMs += 2800L;
							if (deadline > maxTime) {
								deadline = maxTime;
							}
						}
					}

					// pendingEvent is cleared on every move from 2 to 3, whether or not an
					// animation started.
					pendingEvent = -1;
				}
				break;
			case 4:
				if (subState == 0) {
					if (newState == 3) {
						// From substate 0 of state 4, a set cascading flag skips the animation and
						// is cleared. Unlike the state 2 path, bufferState 0 and 3 replay the
						// animation without changing it.
						if (!cascading && hasBlockFlag(goalType, 8192)) {
							if (bufferState != -1 && bufferState != 2) {
								if (bufferState == 0) {
									tickCounter();
									animating = true;
									hudAnimation.play(SpriteLoader.sprites[15], 0, false, false, false);
								} else if (bufferState == 1) {
									tickCounter();
									animating = true;
									hudAnimation.play(SpriteLoader.sprites[15], 0, false, false, false);
									setBufferState((byte) 3);
								} else if (bufferState == 3) {
									tickCounter();
									hudAnimation.play(SpriteLoader.sprites[15], 0, false, false, false);
									animating = true;
								}
							} else {
								tickCounter();
								hudAnimation.play(SpriteLoader.sprites[15], 0, false, false, false);
								animating = true;
								setBufferState((byte) 0);
							}

							if (gameMode == 3 && animating) {
								deadline += 2800L;
								bonusMs += 2800L;
								if (deadline > maxTime) {
									deadline = maxTime;
								}
							}
						} else {
							cascading = false;
						}
					}
				}
				break;
		}

		// A paused board entering state 3 always replays the animation and sets buffer 3. paused
		// is cleared for any newState.
		if (paused) {
			if (newState == 3) {
				tickCounter();
				animating = true;
				hudAnimation.play(SpriteLoader.sprites[15], 0, false, false, false);
				setBufferState((byte) 3);
			}

			paused = false;
		}

		// The previous state is kept so that entering state 1 can skip the hint refresh when
		// coming from state 2.
		int prevState = this.state;
		this.state = newState;
		switch (newState) {
			case 0:
				idleTicks = 0;
				break;
			case 1:
				endState = -1;
				if (!autoPlay && !bonusActive) {
					setSoftKeyActive(true);
				}

				// Hints are refreshed only while bonusActive and hintTimer is under 30000.
				if (bonusActive && hintTimer < 30000L && prevState != 2) {
					endHint();
					showHints();
				}

				lockCell(cursorRow, cursorCol);
				break;
			case 2:
				if (pendingEvent == 0 || pendingEvent == 2) {
					setSoftKeyActive(false);
				}
				break;
			case 3:
				// Each entry adds (matchedCount - 2) * 5, floored at 0. For example, matchedCount 5
				// adds 15 and matchedCount 0 takes away 10.
				bonusPending += (matchedCount - 2) * 5;
				if (bonusPending < 0) {
					bonusPending = 0;
				}

				for (int row = 0; row < rows; ++row) {
					for (int col = 0; col < cols; ++col) {
						if (cellFlags[row][col] != 0) {
							cells[row][col].animation.variant = matchedCount + matchedTile15Count;
						}
					}
				}
				break;
			case 6:
				endHint();
				break;
		}
	}

	private void setPhase(byte newPhase) {
		// animStep is reset for every phase. Phases 6 and 7 change nothing else.
		this.animStage = newPhase;
		animStep = 0;
		int row = 0;
		switch (this.animStage) {
			case 1:
				for (row = 0; row < rows; ++row) {
					for (int col = 0; col < cols; ++col) {
						cells[row][col].setAction(-1);
					}
				}

				diagonalIndex = 0;
				break;
			case 4:
				if (gameMode != 2 && gameMode != 3) {
					// gameModes 0 and 1 start timing from maxTime; gameModes 2 and 3 start from 0.
					startTime = maxTime;
				} else {
					startTime = 0L;
				}
				break;
			case 5:
				animStep = 0;

				for (row = 0; row < rows; ++row) {
					for (int col = 0; col < cols; ++col) {
						cells[row][col].animation.setMode(-1);
					}
				}
				break;
			case 6:
			case 7:
				break;
			case 8:
				// Phases 8 and 9 switch the dialog through setOutcome and clear the dialog text.
				setOutcome(4);
				popupChoice = -1;
				break;
			case 9:
				setOutcome(5);
				popupChoice = -1;
		}
	}

	/**
	 * Records how the round goes on and slides in its popup: 0 won, 1 time up, 2 no moves left, 3
	 * lost, 4 and 5 the two start prompts, 6 the hidden goal won. The popup closes by itself
	 * unless mode 17 or 11 holds it.
	 */
	private void setOutcome(int newOutcome) {
		outcome = newOutcome;
		popupType = newOutcome == 2 ? 3 : newOutcome == 0 || newOutcome == 5 || newOutcome == 6 ? 2 : 1;
		startTransition(1, 0);
	}

	// A type of 4 or a stage of 2 leaves that part unchanged.
	private void startTransition(int type, int stage) {
		// A stage of 1 also enters mode 17, which sets keys from outcome.
		if (stage != 2) {
			this.popupMode = stage;
			if (this.popupMode == 1) {
				enterState(17);
			}
		}

		if (type != 4) {
			Font2.setFont(GameCore.fonts[4]);
			this.popupState = type;
			// Switching the overlay type selects font 4 and resets popupTicks.
			popupTicks = 0;
			switch (this.popupState) {
				case 1:
					popupOffset = 0;
					// Type 1 moves a third of half the screen width per step, 40 pixels on a
					// 240-wide screen. outcome 0 reverses the direction and starts at the right
					// edge. popupType 1 or 2 sets popupGrowth 3 or 6, and other types keep the
					// earlier color and popupGrowth.
					popupSpeed = (GameCore.screenWidth >> 1) / 3;
					if (outcome == 0) {
						popupSpeed = -popupSpeed;
						popupOffset = GameCore.screenWidth;
					}

					popupSize = 0;
					if (popupType == 1) {
						popupColor = 3342336;
						popupGrowth = 3;
					} else if (popupType == 2) {
						popupColor = 3342336;
						popupGrowth = 6;
					}
					break;
				case 2:
					// Type 2 stays centered, with no movement and no fade.
					popupOffset = GameCore.screenWidth >> 1;
					popupSpeed = 0;
					popupGrowth = 0;
					break;
				case 3:
					// Type 3 starts centered and moves a third of the screen width per step, 80 on
					// a 240-wide screen. Its fade step is negative: -3 for level 1 and -6 for
					// level 2.
					popupOffset = GameCore.screenWidth >> 1;
					popupSpeed = GameCore.screenWidth / 3;
					if (outcome == 0) {
						popupSpeed = -popupSpeed;
					}

					if (popupType == 1) {
						popupGrowth = -3;
					} else if (popupType == 2) {
						popupGrowth = -6;
						popupColor = 3342336;
					}
			}
		}

	}

	/*
	 * Runs one puzzle board's per-frame logic and drawing: a game clock, a combo bar that pays a
	 * reward when drained, a transient popup, and a queue of one-shot messages with a pointer
	 * animation. updateTimer advances the clocks by each frame's elapsed milliseconds and may
	 * switch states. advanceTurn steps the popup through its phases, and paint chooses the layers
	 * to draw from the current screen value. The static bit masks bonusCount and shownHints keep
	 * each message to one queue entry and one showing: addEvent enqueues, popEvent dequeues into
	 * triggerFlag, and triggerFlag lays out the text and switches to screen 5. Cells sit in
	 * cells[row][col] on a 27-unit grid starting at boardOriginX/boardOriginY.
	 */
    /**
     * Called once per frame; popupTicks counts frames, and the phase changes happen through
     * startTransition.
     */
    private void advanceTurn()
    {
        if(popupState != 0)
        {
            popupTicks++;
            if(popupState == 1)
            {
                if(popupTicks > 3)
                    startTransition(2, 2);
            } else
            if(popupState == 3)
            {
                if(popupTicks > 3)
                {
                    if(outcome == 1 || outcome == 3)
                        enterState(10);
                    startTransition(0, 2);
                }
            } else
            if(popupState == 2)
            {
                // Timed closing applies only when the popup is not key-driven and the screen is
                // not 11; type 3 stays 15 ticks, the others 5.
                if(popupMode != 1 && mode != 11)
                {
                    int limit = popupType == 3 ? 15 : 5;
                    if(popupTicks > limit)
                        startTransition(3, 2);
                }
                // Type 2 pulses through a new size every two ticks; for example, popupTicks 8
                // gives (8 >> 1) % 5 = 4, so size 18.
                if(popupType == 2)
                {
                    // Growth is zeroed so that the size set below is not changed by the per-frame
                    // growth step.
                    popupGrowth = 0;
                    // pulse through three sizes and colours
                    switch((popupTicks >> 1) % 5)
                    {
                    case 0:
                    case 3:
                        popupColor = 4194304;
                        popupSize = 16;
                        break;

                    case 1:
                    case 2:
                        popupColor = 3342336;
                        popupSize = 14;
                        break;

                    case 4:
                        popupColor = 4724480;
                        popupSize = 18;
                        break;

                    default:
                        break;
                    }
                }
            }
            // A key-driven popup checks the first key group first, so it wins with choice 0 if
            // both groups are held; the other group gives choice 1.
            if(popupMode == 1 && popupState != 3)
            {
                if(!Keys.isKeyPressed(4112) && !Keys.isKeyPressed(32))
                {
                    if(Keys.isKeyPressed(524352))
                    {
                        startTransition(3, 2);
                        popupChoice = 1;
                    }
                } else
                {
                    startTransition(3, 2);
                    popupChoice = 0;
                }
            }
            // Offset and size drift every frame in every phase; the size is clamped so it never
            // goes negative.
            popupOffset += popupSpeed;
            popupSize += popupGrowth;
            if(popupSize < 0)
                popupSize = 0;
        }
    }

    /**
     * Entering 1 restarts the 30 s counter; entering 2 plays sound 14 and starts the bomb
     * animation from sprite set 13. Entering 0 only stores the value.
     */
    private void setSubState(byte endPhase)
    {
        this.endPhase = endPhase;
        if(this.endPhase != 0)
        {
            if(this.endPhase == 1)
            {
                bonusTime = 0L;
                return;
            }
            if(this.endPhase == 2)
            {
                GameCore.soundController.play(14);
                bomb.play(SpriteLoader.sprites[13], 0, true, false, false);
            }
        }
    }

    /**
     * Resetting hintTime makes it measure the time since the last change of hint state.
     */
    private void setHintState(byte hintState)
    {
        this.hintState = hintState;
        hintTime = 0L;
    }

    /**
     * elapsed is the frame's time in ms; the clock advances only in subState 0, and the other
     * sub-states run their own timers.
     */
    private void updateTimer(long elapsed)
    {
        if(gameMode == 3)
        {
            // Ends the run once when deadline reaches maxTime; endState 0 keeps it from firing
            // again, and the bar starts draining.
            if(deadline >= maxTime && endState != 0)
            {
                bonusMs = 0L;
                setBufferState((byte)1);
                endState = 0;
                setOutcome(0);
                subState = 1;
                setState(4);
                return;
            }
            // Negative times are clamped to 0; for example, elapsedMs 75500 gives 75 s and the
            // footer "01:15".
            int seconds = Math.max(0, (int)(elapsedMs / 1000L));
            int minutes = seconds / 60;
            int secs = seconds % 60;
            timeText = new SDKString((new StringBuffer()).append(minutes < 10 ? "0" : "").append(minutes).append(":").append(secs < 10 ? "0" : "").append(secs).toString());
            if(endPhase == 0)
            {
                elapsedMs += elapsed;
                // bonusMs decays four times faster than real time and stops at 0.
                bonusMs -= elapsed << 2;
                if(bonusMs < 0L)
                    bonusMs = 0L;
                // A deadline at or above maxTime is frozen here and handled by the check above on
                // the next frame.
                if(deadline < maxTime)
                    deadline -= elapsed;
                // hasHint makes the timeout ending fire once; deadline is pinned at 0 and endState
                // becomes 1.
                if(deadline <= 0L && !hasHint)
                {
                    hasHint = true;
                    deadline = 0L;
                    endState = 1;
                    setOutcome(3);
                    subState = 1;
                    setState(4);
                    return;
                }
            }
        } else
        if(endPhase == 0)
        {
            // Once startTime reaches maxTime it stays clamped and nothing below runs for subState
            // 0.
            if(startTime >= maxTime)
            {
                startTime = maxTime;
                return;
            }
            startTime += elapsed;
            long remaining = maxTime - startTime;
            // Because remaining + elapsed is last frame's remaining, different quotients mean a
            // segment boundary was crossed; for example, with an interval of 5000 going from 10200
            // to 9900 gives 2 then 1, so phase 3. A phase of 0 skips that check for one frame.
            if(mode == 3)
                tickPhase = 0L;
            else
            if(tickPhase != 0L && (remaining / tickInterval != (remaining + elapsed) / tickInterval || startTime >= maxTime))
                tickPhase = 3L;
            else
                tickPhase = 2L;
            timerIcon.advance();
            SpriteSet spriteset = SpriteLoader.sprites[16];
            if(tickPhase == 2L)
            {
                // Picks a frame from the third of the current segment; for example, interval 6000
                // and remaining 10000 give 4000 / 2000 = 2, so frame 2.
                int third = (int)(remaining % tickInterval) / (tickInterval / 3);
                if(third == 1)
                    timerIcon.play(spriteset, 3, false, true, false);
                else
                if(third == 2)
                    timerIcon.play(spriteset, 2, false, true, false);
                else
                    timerIcon.play(spriteset, 0, false, true, false);
            } else
            if(tickPhase == 3L)
            {
                // Spawns a Cloud at the slot of the segment just used up, 10 units per slot; for
                // example, ticks 1 with time left gives slot 2 at menuX + 33.
                int ticks = (int)(remaining / tickInterval);
                int pending = startTime >= maxTime ? 0 : 1;
                ListItem item = new ListItem();
                item.init(13, 16, LayoutConstants.menuX + 13 + (ticks + pending) * 10, LayoutConstants.topY + 6, 0, 0, 0);
                addFirst(item);
                if(startTime >= maxTime)
                    tickPhase = 4L;
                else
                    tickPhase = 2L;
            }
            // The hint state toggles around the 20 s mark, and hintTime accumulates only while it
            // is 1.
            if(hintState == 1)
            {
                hintTime += elapsed;
                if(remaining >= 20000L)
                    setHintState((byte)0);
            } else
            if(hintState == 0 && remaining < 20000L)
                setHintState((byte)1);
            // Warnings at 60, 30 and 10 s left each fire once via puvTimer; if time jumps past
            // several thresholds, only the lowest is shown, e.g. remaining 25000 from puvTimer 0
            // gives text 523.
            if(remaining < 60000L)
            {
                int textId = -1;
                if(remaining < 10000L)
                {
                    if(puvTimer != 10000)
                    {
                        puvTimer = 10000;
                        textId = 524;
                    }
                } else
                if(remaining < 30000L)
                {
                    if(puvTimer != 30000)
                    {
                        puvTimer = 30000;
                        textId = 523;
                    }
                } else
                if(remaining < 60000L && puvTimer != 60000)
                {
                    puvTimer = 60000;
                    textId = 522;
                }
                if(textId != -1)
                {
                    Font2.setFont(GameCore.fonts[4]);
                    System.out.println((new StringBuffer()).append(headerText).append("m_tempSDKString").toString());
                    Font2.loadText(textId, headerText);
                    // The result's first entry is the line count and the following entries are
                    // character offsets of the lines.
                    fontWidths = Font2.wrapText(headerText, null, LayoutConstants.messagePanelWidth - 20, (short)124);
                    lineCount = fontWidths[0];
                    // Multi-line text goes out as two pieces, from the first offset to the second
                    // and from the second to the second-to-last; single-line text is queued whole.
                    if(lineCount >= 2)
                    {
                        showPopup(headerText.substring(fontWidths[1], fontWidths[2]), headerText.substring(fontWidths[2], fontWidths[fontWidths.length - 2]), 0);
                        return;
                    }
                    queueItem(textId, 0);
                    return;
                }
            }
        } else
        if(endPhase == 1)
        {
            // After 30 s in subState 1 it arms the bomb, stores the markMatches(2) result in paused
            // and switches to state 3.
            bonusTime += elapsed;
            if(bonusTime > 30000L)
            {
                bonusTime = 0L;
                setSubState((byte)2);
                autoPlay = false;
                paused = markMatches(2);
                setState(3);
                return;
            }
        } else
        if(endPhase == 2)
        {
            // The clock pauses once the bomb animation has finished playing, then timing resumes
            // in subState 0.
            bomb.advance();
            if(!bomb.playing)
            {
                setSoftKeyActive(true);
                setSubState((byte)0);
            }
        }
    }

    /**
     * Does nothing unless flags has bit 8192; each state resets barTime and barValue to the bar's
     * start point.
     */
    private void setBufferState(byte newState)
    {
        if(!hasBlockFlag(goalType, 8192))
            return;
        bufferState = newState;
        if(bufferState == 0)
        {
            barTime = 0L;
            barValue = 0;
            return;
        }
        if(bufferState == 1)
        {
            barTime = 0L;
            barValue = 78;
            return;
        }
        // State 3 keeps the current barTime so that the refill starts where the bar stands.
        if(bufferState == 3)
            return;
        if(bufferState == 2)
        {
            try
            {
                // The payout records the best combo and adds computeReward(combo); for example, a
                // reward of 200 gives lastDelta -200 and shakeStep 50.
                if(bestCombo < combo)
                    bestCombo = combo;
                int reward = computeReward(combo);
                baseReward += reward;
                lastDelta = -reward;
                shakeStep = reward >> 2;
                // -1 leaves updateBar idle until a new state is set.
                bufferState = (byte)-1;
                barValue = 0;
                resetCounter();
                return;
            }
            catch(Exception exception)
            {
                System.out.println((new StringBuffer("buffer over eeeeeeee:")).append(exception).toString());
            }
            return;
        }
    }

    /**
     * elapsed is the frame time; only states 0, 1 and 3 move the bar.
     */
    private void updateBar(long elapsed)
    {
        if(!hasBlockFlag(goalType, 8192))
            return;
        try
        {
            // Filling ignores frame time and takes four calls: barTime 1000 gives barValue 1000 *
            // 78 / 4000 = 19, and 4000 gives 78.
            if(bufferState == 0 && barTime != 4000L)
            {
                if(barTime < 4000L)
                    barTime += 1000L;
                else
                    barTime = 4000L;
                barValue = (int)((barTime * 78L) / 4000L);
                return;
            }
            if(bufferState == 1)
            {
                // Draining uses frame time, or 1000 per call after a run ends; for example,
                // barTime 3000 gives 78 - 58 = 20. At 4000 the bar is empty and the reward is
                // paid.
                barTime += subState == 1 ? 1000L : elapsed;
                if(barTime > 4000L)
                    barTime = 4000L;
                barValue = (int)(78L - (barTime * 78L) / 4000L);
                if(barTime >= 4000L)
                    setBufferState((byte)2);
                return;
            }
            if(bufferState == 3)
            {
                // The value is computed before barTime drops, so it lags one call; once barTime
                // reaches 0 the bar is pinned full at 78.
                barValue = (int)(78L - (barTime * 78L) / 4000L);
                if(barTime > 0L)
                    barTime -= 1000L;
                else
                {
                    barTime = 0L;
                    barValue = 78;
                }
                return;
            }
        }
        catch(Exception exception) { }
    }

    /**
     * Draws by screen value; hudDrawn records whether a branch already drew the HUD, so the
     * fallback at the end draws it only for the branches that did not.
     */
    public final void paint(GraphicsWrapper g)
    {
        boolean hudDrawn = false;
        switch(mode)
        {
        case 2: // '\002'
            g.setColor(0);
            g.fillRect(0, 0, GameCore.screenWidth, GameCore.screenHeight);
            GameCore.drawScreenFrame(true);
            Font2.setFont(GameCore.fonts[0]);
            // Screen 2 shows a text panel above a progress bar split into 16 steps.
            int boxWidth = GameCore.screenWidth - 8;
            GameCore.drawTextBoxWithNumber(g, 4, 54, boxWidth, GameCore.screenHeight - 44 - 24 - 12 - 20, panelLines, panelTitle, panelFooter, 0, 0, 0x2a1706, 0xb3951f, 0, goalHasIcon, goalIconId, true, false);
            int barY = GameCore.screenHeight - 24 - 12 - 5;
            g.setColor(0xb3951f);
            g.drawRect(4, barY, boxWidth, 12);
            g.drawRect(5, barY + 1, boxWidth - 2, 12);
            int barWidth = boxWidth - 5;
            // Each step is barWidth / 16 wide; for example, barWidth = 227 gives 14 per step, so
            // progress 3 fills 56. The last step uses the full barWidth to cover the rounding gap
            // (224 versus 227).
            int filled = (loadPhase + 1) * (barWidth / 16);
            if(loadPhase + 1 == 16)
                filled = barWidth;
            g.fillRect(7, barY + 3, filled, 8);
            if(loadPhase + 1 != 16)
            {
                SDKString text = new SDKString("");
                Font2.setFont(GameCore.fonts[0]);
                Font2.loadText(6, text);
                Font2.drawString(text, GameCore.screenWidth >> 1, GameCore.screenHeight - Font2.getLineHeight() - 1 + 3, 17);
            }
            break;

        case 3: // '\003'
            drawHeader();
            drawStage(g);
            renderPopup(g);
            break;

        case 4: // '\004'
            drawHeader();
            renderHud();
            drawCursor(0);
            drawCells();
            hudDrawn = true;
            drawHud();
            setMarkersActive(Keys.isKeyDown(131072));
            drawPointer();
            refreshAll();
            renderPopup(g);
            drawPrompt(g);
            break;

        case 5: // '\005'
            render(g);
            break;

        case 6: // '\006'
            drawHeader();
            renderHud();
            drawCursor(0);
            drawCells();
            renderPopup(g);
            drawMenu(g, boostMenuIds, boostIndex, 611);
            break;

        case 7: // '\007'
            drawHeader();
            renderHud();
            drawCursor(0);
            drawCells();
            drawPointer();
            refreshAll();
            renderPopup(g);
            hudDrawn = true;
            drawHud();
            drawStats(g);
            break;

        default:
            break;

        case 9: // '\t'
            drawClearScreen(g);
            break;

        case 10: // '\n'
            drawHeader();
            renderHud();
            drawCursor(0);
            drawCells();
            hudDrawn = true;
            drawHud();
            setMarkersActive(false);
            renderPopup(g);
            drawPrompt(g);
            break;

        case 11: // '\013'
            drawHeader();
            // Intro screen 11 switches from the base cursor layer to repeated overlays at step 6,
            // drawing fewer overlays as animStep grows.
            if(animStage < 6)
            {
                renderHud();
                drawCursor(0);
            }
            if(animStage == 6)
            {
                for(int i1 = 0; i1 < 6 - animStep; i1++)
                    drawCursor(1);

            }
            drawCells();
            hudDrawn = true;
            drawHud();
            setMarkersActive(false);
            refreshAll();
            renderPopup(g);
            drawPrompt(g);
            break;

        case 12: // '\f'
            drawHeader();
            renderHud();
            renderPopup(g);
            drawCursor(0);
            drawCells();
            paintItem(g, optionId);
            break;

        case 14: // '\016'
            drawHeader();
            renderHud();
            renderPopup(g);
            drawCursor(0);
            drawCells();
            drawMenu(g, helpTextIds, menuSelect, 57);
            break;

        case 15: // '\017'
            drawHeader();
            renderHud();
            renderPopup(g);
            drawCursor(0);
            drawCells();
            paintDialog(g);
            break;

        case 16: // '\020'
            drawHeader();
            renderHud();
            renderPopup(g);
            drawCursor(0);
            drawCells();
            drawTextBox(g);
            break;

        case 17: // '\021'
            drawHeader();
            renderHud();
            drawCursor(0);
            drawCells();
            setMarkersActive(false);
            refreshAll();
            renderPopup(g);
            drawPrompt(g);
            break;

        case 18: // '\022'
            drawInfo(g);
            break;

        case 19: // '\023'
            drawHeader();
            renderHud();
            renderPopup(g);
            drawCursor(0);
            drawCells();
            drawLabelMenu(g, menuLabels, menuSelect);
            break;
        }
        if(!hudDrawn)
            drawHud();
    }

    /**
     * The popup of setOutcome: a band of popupColor, popupSize high on each side of the board's
     * middle, and the picture of the outcome from sprite set 18 at popupOffset.
     */
    private void drawPrompt(GraphicsWrapper g)
    {
        if(popupState == 0)
            return;
        int y = boardOriginY + (rows * 27 >> 1);
        g.setColor(popupColor);
        g.fillRect(0, y - popupSize, GameCore.screenWidth, popupSize << 1);
        SpriteLoader.sprites[18].drawGroup(outcome, popupOffset, y, 0);
    }

    /**
     * The cursor of sprite set 17 on the cursor cell: group 1 while a pick plays, group 0
     * otherwise. A move slides it in from the last cell by halving dx and dy each frame. A wrap
     * (active) and a pick (moveTimer 2) last four frames; a pick in state 6, the bought smash,
     * then clears the piece under the cursor.
     */
    private void drawPointer()
    {
        Actor cell = cells[cursorRow][cursorCol];
        SpriteLoader.sprites[17].drawGroup(moveTimer == 2 ? 1 : 0, cell.x + dx, cell.y + dy, 0);
        dx /= 2;
        dy /= 2;
        if(active || moveTimer == 2)
        {
            if(++frameIndex < 4)
                return;
            frameIndex = 0;
            active = false;
            if(moveTimer == 2 && state == 6)
            {
                cellFlags[cursorRow][cursorCol] |= 0x10;
                dirtyRows[cursorRow] |= 1 << cursorCol;
                setState(3);
            }
            moveTimer = 0;
        }
    }

    /**
     * A menu of text ids under the title text titleId, with entry sel highlighted. The sound,
     * vibration and tips entries show their setting after the label.
     */
    private void drawMenu(GraphicsWrapper g, int[] ids, int sel, int titleId)
    {
        Font2.setFont(GameCore.fonts[0]);
        int lineHeight = Font2.getLineHeight() + 2;
        int boxHeight = lineHeight * (ids.length + 2);
        int top = (GameCore.screenHeight >> 1) - (boxHeight >> 1);
        g.setColor(0x1a1008);
        g.fillRect(0, top, GameCore.screenWidth, boxHeight);
        g.setColor(0xb3951f);
        g.fillRect(0, top, GameCore.screenWidth, lineHeight);
        g.drawRect(-2, top, GameCore.screenWidth + 2, boxHeight);
        g.setColor(0xffffff);
        Font2.loadText(titleId, listText);
        Font2.drawString(listText, GameCore.screenWidth >> 1, top, 17);
        for(int i = 0; i < ids.length; i++)
        {
            int y = top + lineHeight * (i + 1) + (lineHeight >> 1);
            if(i == sel)
            {
                g.setColor(0x9e3628);
                g.fillRect(0, y, GameCore.screenWidth, lineHeight);
            }
            SDKString label = new SDKString(30, 0);
            label.append(Font2.loadText(ids[i], listText));
            if(ids[i] == 23 || ids[i] == 24 || ids[i] == 476)
            {
                boolean on = ids[i] == 23 ? GameCore.isSoundEnabled() : ids[i] == 24 ? GameCore.isSaveReady() : GameCore.isSoundOn();
                label.append(Font2.loadText(on ? 26 : 27, listText));
            }
            g.setColor(0xffffff);
            Font2.drawString(label, GameCore.screenWidth >> 1, y, 17);
        }
    }

    /**
     * The result screen of mode 9: the level title and the stars, the result lines of grid with
     * their titles from cellOffsets (the total counts up through scoreOffset), the time in speed
     * mode, the result text in puzzle mode, the ticker, and the exit dialog while optionId is 9.
     */
    private void drawClearScreen(GraphicsWrapper g)
    {
        g.setColor(0);
        g.fillRect(0, 0, GameCore.screenWidth, GameCore.screenHeight);
        GameCore.drawScreenFrame(true);
        Font2.setFont(GameCore.fonts[0]);
        int lineHeight = Font2.getLineHeight() + 1;
        int top = GameCore.screenHeight - panelHeight >> 1;
        g.setColor(0x1a1008);
        g.fillRect(4, top, GameCore.screenWidth - 8, panelHeight);
        g.setColor(0xb3951f);
        g.drawRect(4, top, GameCore.screenWidth - 8, panelHeight);
        int y = top + 3;
        if(panelTitle != null)
        {
            g.setColor(0xffffff);
            Font2.drawString(panelTitle, GameCore.screenWidth >> 1, y, 17);
        }
        y += (Font2.getLineHeight() + 3) << 1;
        int total = grid[3] + scoreOffset;
        int stars = gameMode == 3 ? GameCore.lastScore : total / 20000 > 5 ? 5 : total / 20000;
        SpriteSet icons = SpriteLoader.sprites[9];
        int starX = (GameCore.screenWidth >> 1) - 32;
        // Sprite 9 loads only for timed goals; a puzzle shows no stars.
        for(int i = 0; i < 5 && gameMode != 2; i++)
        {
            icons.drawGroup(20, starX + i * 13, y + 6, 0);
            if(i < stars)
                icons.drawGroup(21, starX + i * 13, y + 6, 0);
        }
        y += 32;
        if(gameMode == 3)
        {
            g.setColor(0xffffff);
            Font2.drawString(timeText, GameCore.screenWidth >> 1, y, 17);
            y += lineHeight;
        }
        for(int k = 0; k < grid.length; k++)
        {
            if(grid[k] == -1)
                continue;
            g.setColor(0xb3951f);
            Font2.drawString(Font2.loadText(cellOffsets[k], listText), 10, y, 20);
            g.setColor(0xffffff);
            SDKString value = k == 5 || k == 7 ? Font2.loadText(grid[k], null) : new SDKString(String.valueOf(k == 3 ? total : grid[k]));
            Font2.drawString(value, GameCore.screenWidth - 10, y, 24);
            y += lineHeight;
        }
        if(gameMode == 2)
            GameCore.drawTextBoxIdsWithNumber(g, 4, top + panelHeight + 2, GameCore.screenWidth - 8, 160, fontWidths, -1, bonus, 0, 0, 0x2a1706, 0xb3951f, 0, false, -1, true, false);
        else
            GameCore.drawTicker();
        if(optionId == 9)
            paintMenu(g, 14, 15);
    }


    /**
     * dialogLines[0] is the line count; for example, a font height of 12 gives lineHeight 14, and
     * three lines give a box of 102, centred vertically.
     */
    public final void paintDialog(GraphicsWrapper g)
    {
        Font2.setFont(GameCore.fonts[0]);
        int lineHeight = Font2.getLineHeight() + 2;
        int titleHeight = lineHeight << 1;
        int boxHeight = 60 + lineHeight * dialogLines[0];
        int top = (GameCore.screenHeight >> 1) - (boxHeight >> 1);
        g.setColor(0x1a1008);
        g.fillRect(0, top, GameCore.screenWidth, boxHeight);
        g.setColor(0xb3951f);
        g.drawRect(-2, top, GameCore.screenWidth + 2, boxHeight);
        Font2.setFont(GameCore.fonts[0]);
        Font2.loadText(60, listText);
        Font2.drawString(listText, GameCore.screenWidth >> 1, top + 2, 17);
        Font2.setFont(GameCore.fonts[0]);
        // The list starts two line heights below the top, under the title loaded from text 60.
        GameCore.drawTextBoxIdsWithNumber(g, 4, top + titleHeight, GameCore.screenWidth - 8, 100, dialogLines, -1, goalTextId, 0, 0, 0x2a1706, 0xb3951f, 1, goalHasIcon, goalIconId, false, false);
    }

    /**
     * menuLines[0] is the line count, and two extra line heights leave room for the title band;
     * Font2.drawWrapped starts at entry 1.
     */
    private void paintMenu(GraphicsWrapper g, int titleId, int textId)
    {
        Font2.setFont(GameCore.fonts[0]);
        int fontHeight = Font2.getLineHeight();
        int lineHeight = fontHeight + 2;
        int boxHeight = lineHeight * (menuLines[0] + 2);
        int top = (GameCore.screenHeight >> 1) - (boxHeight >> 1);
        g.setColor(0x1a1008);
        g.fillRect(0, top, GameCore.screenWidth, boxHeight);
        g.setColor(0xb3951f);
        g.fillRect(0, top, GameCore.screenWidth, fontHeight);
        g.setColor(0xb3951f);
        g.drawRect(-2, top, GameCore.screenWidth + 2, boxHeight);
        Font2.setFont(GameCore.fonts[0]);
        Font2.loadText(titleId, listText);
        g.setColor(0xffffff);
        Font2.drawString(listText, GameCore.screenWidth >> 1, top, 17);
        Font2.setFont(GameCore.fonts[0]);
        Font2.loadText(textId, listText);
        Font2.drawWrapped(listText, menuLines, 1, menuLines[0], GameCore.screenWidth >> 1, top + (lineHeight >> 1) + lineHeight, 17);
    }

    private void drawHeader()
    {
      // Draws group assetStep of sprite set backgroundAsset at the screen origin.
      SpriteSet spriteset = SpriteLoader.sprites[backgroundAsset];
      spriteset.drawGroup(assetStep, 0, 0, 0);
    }

    /**
     * Draws group assetOffset + i centred on the board; for example, 8 columns at 27 units put the
     * centre 108 units right of boardOriginX. alarmOn adds group assetOffset + 2 at the same spot.
     */
    private void drawCursor(int i)
    {
      SpriteSet spriteset = SpriteLoader.sprites[themeAsset];
   spriteset.drawGroup(assetOffset + i, boardOriginX + 0 + (cols * 27 >> 1), boardOriginY + (rows * 27 >> 1), 0);
        if(alarmOn)
            spriteset.drawGroup(assetOffset + 2, boardOriginX + 0 + (cols * 27 >> 1), boardOriginY + (rows * 27 >> 1), 0);
    }

    /**
     * Builds the intro in layers by animStage: cells from 1, flood-filled cells at 2, animStep
     * overlays at 3, the base cursor and HUD from 4, markers off from 5, and the prompt at 8 and
     * 9.
     */
    private void drawStage(GraphicsWrapper g)
    {
        if(animStage >= 4)
            renderHud();
        if(animStage >= 1)
            drawCells();
        if(animStage == 3)
        {
            for(int i = 0; i < animStep; i++)
                drawCursor(1);

        } else
        if(animStage > 3)
            drawCursor(0);
        if(animStage >= 5)
            setMarkersActive(false);
        if(animStage == 2)
            drawBombSprites();
        if(animStage == 8 || animStage == 9)
            drawPrompt(g);
        refreshAll();
    }

    private void drawCells()
    {
        for(int i = 0; i < rows; i++)
        {
            for(int j = 0; j < cols; j++)
                cells[i][j].draw();

        }

    }

    /**
     * Redraws only flood-filled cells, on top of the full cell pass, during intro step 2.
     */
    private void drawBombSprites()
    {
        for(int i = 0; i < rows; i++)
        {
            for(int j = 0; j < cols; j++)
                if(cells[i][j].isBusy())
                    cells[i][j].draw();

        }

    }

    private void setMarkersActive(boolean active)
    {
        // Visits rows from bottom to top, left to right within each row.
        for(int i = rows - 1; i >= 0; i--)
        {
            for(int j = 0; j < cols; j++)
                cells[i][j].animation.setActive(active);

        }

    }

    /**
     * event is {bit, x, y}; with sound off, only the 0x400000 text event passes. The bit is
     * recorded even when the queue is full and the entry is dropped.
     */
    private void addEvent(int event[])
    {
        if(!GameCore.isSoundOn() && event[0] != 0x400000)
            return;
        if((bonusCount & event[0]) != 0)
        {
            return;
        } else
        {
            bonusCount |= event[0];
            if(eventCount < 9)
            {
                eventQueue[eventCount] = event;
                eventCount++;
            }
            return;
        }
    }

    /**
     * Takes the oldest entry: its x and y become the pointer position before triggerFlag, which
     * may overwrite them for some bits. The rest shift down one slot.
     */
    private void popEvent()
    {
        if(eventCount > 0)
        {
            animX = eventQueue[0][1];
            animY = eventQueue[0][2];
            triggerFlag(eventQueue[0][0], false);
            for(int i = 0; i < eventCount - 1; i++)
                eventQueue[i] = eventQueue[i + 1];

            eventCount--;
            return;
        }
    }

    private void showMessage(int textId, int boxY)
    {
        messageId = textId;
        SDKString text = new SDKString();
        Font2.loadText(messageId, text);
        showText(text, boxY);
    }

    /**
     * -1 selects the default box height; the text and box position are kept until the 0x400000
     * event, queued with position 0,0, shows them.
     */
    private void showText(SDKString text, int boxY)
    {
        if(boxY == -1)
            queuedBaseY = LayoutConstants.messagePanelY;
        else
            queuedBaseY = boxY;
        queuedText = text;
        int event[] = new int[3];
        event[0] = 0x400000;
        addEvent(event);
    }

    /**
     * forced marks a forced showing, which sets bonusTimer to 5 instead of 1.
     */
    private void triggerFlag(int bit, boolean forced)
    {
        if(!GameCore.isSoundOn() && bit != 0x400000)
            return;
        // Clearing the queued bit lets the same bit be queued again later.
        bonusCount &= ~bit;
        // Shows only bits allowed by hintMask and not yet shown; 0x400000 skips this check and can
        // show any number of times.
        if((((hintMask & bit) == 0 || (shownHints & bit) != 0) && bit != 0x400000))
            return;

        ghostCount = 0;
        shownHints |= bit;
        if(!forced)
            bonusTimer = 1;
        else
            bonusTimer = 5;

        holdUsed = false;
        currentFlag = bit;
        currentFlagForced = forced;
        enterState(5);
        animIndex = -1;
        speed = 1;
        animFlags = 0;
        direction = 0;
        allowMove = true;
        // Each bit picks its text id, pointer animation, pointer position and box height; the
        // text event takes what showText kept, and the default only resets baseY.
        switch(currentFlag)
        {
        default:
            baseY = LayoutConstants.messagePanelY;
            break;

        case 0x400000:
            cache = queuedText;
            baseY = queuedBaseY;
            break;

        case 0: // '\0'
            messageId = -1;
            break;

        case 4096:
            messageId = 462;
            animIndex = 6;
            animX = 10;
            animY = GameCore.screenHeight - 18;
            baseY = LayoutConstants.messagePanelY - 50;
            break;

        case 262144:
            messageId = 579;
            animIndex = 1;
            baseY = pickLayout();
            break;

        case 32768:
            messageId = 576;
            animIndex = 1;
            baseY = LayoutConstants.messagePanelY;
            break;

        case 1048576:
            messageId = 581;
            animIndex = 6;
            animX = 10;
            animY = GameCore.screenHeight - 18;
            baseY = LayoutConstants.messagePanelY - 50;
            break;

        case 512:
            messageId = 459;
            animIndex = 1;
            baseY = LayoutConstants.messagePanelY;
            break;

        case 2097152:
            messageId = 582;
            animIndex = 6;
            animX = 10;
            animY = GameCore.screenHeight - 18;
            baseY = LayoutConstants.messagePanelY - 50;
            break;

        case 128:
            messageId = 457;
            animIndex = 0;
            animX = 15;
            animY = 12;
            baseY = LayoutConstants.messagePanelY - 40;
            break;

        case 16: // '\020'
            messageId = 454;
            baseY = LayoutConstants.messagePanelY + 20;
            showHints();
            // The old hint cell's marker is reset before the hint moves to the target cell, whose
            // corner becomes the pointer origin.
            cells[cursorRow][cursorCol].animation.setMode(0);
            cursorCol = hintTargetCol;
            cursorRow = hintTargetRow;
            animX = cells[hintTargetRow][hintTargetCol].x;
            animY = cells[hintTargetRow][hintTargetCol].y;

            // A hint in either of the two middle columns turns off allowMove.
            if(cursorCol == (cols >> 1) || cursorCol == (cols >> 1) - 1)
                allowMove = false;

            // point at the side of the hinted cell
            switch (hintSide) {
                // Offsets of 13 (half of 27) and 27 aim at an edge midpoint: 1 the top, 2 the
                // bottom, 4 the right and 8 the left.
                case 1:
                    animX += 13;
                    animIndex = 5;
                    break;
                case 2:
                    animX += 13;
                    animY += 27;
                    animIndex = 2;
                    break;
                case 4:
                    animX += 27;
                    animY += 13;
                    animIndex = 4;
                    break;
                case 8:
                    animY += 13;
                    animIndex = 3;
                    break;
            }
            break;

        case 2048:
            messageId = 461;
            animIndex = 1;
            baseY = LayoutConstants.messagePanelY;
            break;

        case 1024:
            messageId = 460;
            animIndex = 1;
            baseY = LayoutConstants.messagePanelY;
            break;

        case 16384:
            messageId = 464;
            animIndex = 1;
            baseY = pickLayout();
            break;

        case 131072:
            messageId = 578;
            animIndex = 1;
            baseY = pickLayout();
            break;

        case 64: // '@'
            messageId = 456;
            animIndex = 0;
            animX = 54;
            animY = 16;
            baseY = LayoutConstants.messagePanelY - 40;
            break;

        case 32: // ' '
            messageId = 455;
            animIndex = 1;
            baseY = pickLayout();
            animFlags = 0;
            break;

        case 65536:
            messageId = 577;
            animIndex = 1;
            baseY = LayoutConstants.messagePanelY;
            break;

        case 8: // '\b'
            messageId = 453;
            animIndex = 1;
            animX = LayoutConstants.menuX + 73;
            animY = LayoutConstants.topY + 13;
            baseY = LayoutConstants.messagePanelY - 40;
            break;

        case 256:
            messageId = 458;
            animIndex = 0;
            animX = 72;
            animY = 28;
            baseY = LayoutConstants.messagePanelY;
            break;

        case 2: // '\002'
            messageId = 451;
            baseY = LayoutConstants.messagePanelY;
            break;

        case 4: // '\004'
            messageId = 452;
            baseY = LayoutConstants.messagePanelY;
            break;

        case 524288:
            messageId = 580;
            animIndex = 6;
            animX = 10;
            animY = GameCore.screenHeight - 18;
            baseY = LayoutConstants.messagePanelY - 50;
            break;
        }
        // A pointer in the left half of the screen sets direction to 1.
        if(animIndex != -1 && animX < GameCore.screenWidth >> 1)
            direction = 1;
        Font2.setFont(GameCore.fonts[0]);
        // The text event's string is now in cache; any other bit loads its messageId into cache.
        if(currentFlag != 0x400000)
            Font2.loadText(messageId, cache);
        else
            allowMove = false;
        int j = 0;
        // the text box must end above the pointed spot when it points downwards
        if(baseY > animY || animIndex == -1)
            j = GameCore.screenHeight;
        else
            j = animY - 30;
        // A box whose baseY is below 165 turns off allowMove.
        if(baseY - 165 < 0)
            allowMove = false;
        // A first layout counts the lines; the height is 20 plus the lines, clamped to the room
        // above j. For example, baseY 100, j 250, font 12 and 13 lines give 176, clamped to 130,
        // then a second layout fits that height.
        fontWidths = GameCore.layoutTextWithNumber(LayoutConstants.messagePanelWidth - 20, j - (20 + baseY), null, cache, -1, 0, false, -1);
        lineCount = fontWidths[0];
        maxHeight = 20 + Font2.getLineHeight() * lineCount;
        if(baseY + maxHeight > j)
            maxHeight = j - (20 + baseY);
        fontWidths = GameCore.layoutTextWithNumber(LayoutConstants.messagePanelWidth - 20, maxHeight - 20, null, cache, -1, 0, false, -1);
    }

	/*
	 * Runs one puzzle board: a grid of cells with per-cell values, an event list drained each frame, a
	 * paid power-up menu, and a three-deep undo history. Events are ListItem nodes hung off the static
	 * sentinel eventList. updateAll steps and retires them, and dispatch applies each one's effect to
	 * moves, combo bits, hints, timers or cells before unlinking it. pushHistory and popHistory pack
	 * and restore assigned, cell states, the second cursor and currentCount. The static lookup tables
	 * are read through the hasXxxFlag helpers, and the read/load methods scan tagged byte resources to
	 * fill hint, icon, cost and grid fields.
	 */
	private void drawLabelMenu(GraphicsWrapper gw, String options[], int sel) {
		Font2.setFont(GameCore.fonts[0]);
		int len = options.length;
		int rowGap = 2;
		int rowHeight = Font2.getLineHeight() + rowGap;
		int boxHeight = (len + 2) * rowHeight;
		// Centers the box, which spans the options plus one header row above and one spare row
		// below.
		int boxY = GameCore.screenHeight - boxHeight >> 1;
		int firstBaseline = boxY + (rowHeight >> 1);
		gw.setColor(0x1a1008);
		gw.fillRect(0, boxY - rowHeight, GameCore.screenWidth , boxHeight);
		gw.setColor(0xb3951f);
		gw.drawRect(0 - 5, boxY - rowHeight, GameCore.screenWidth  + 10 / 2, boxHeight);
		gw.drawLine(0, firstBaseline, GameCore.screenWidth , firstBaseline);
		SDKString hdr = new SDKString("");
		// The header shows the raw values of gameMode, region and level.
		String headerStr = "M : " + gameMode + "   R : " + region + "   L : " + level;
		hdr = new SDKString(headerStr);
		gw.setColor(0xffffff);
		Font2.drawString(hdr, GameCore.screenWidth >> 1, firstBaseline - rowHeight, 17);
		for (int i = 0; i < len; i++)
		{
			if (sel == i)
			{
				gw.setColor(0x9e3628); //menu selected color
				gw.fillRect(0, firstBaseline + i * rowHeight + 2, GameCore.screenWidth , rowHeight);
				gw.setColor(0xffffff);
			}
			String opt = options[i];
			// Option 0 reports forceFlag and option 3 reports gameOver; other rows show their text
			// unchanged.
			if (i == 0)
			{
				opt += !forceFlag ? " : OFF" : " : ON";
			}
			if (i == 3)
			{
				opt += !gameOver ? " : OFF" : " : ON";
			}
			SDKString sopt = new SDKString(opt);
			Font2.drawString(sopt, GameCore.screenWidth >> 1, firstBaseline + i * rowHeight + 0x2, 17);
		}
	}

	/**
	 * Advances along the list, which runs through previous from the sentinel; a node with both
	 * links null is not in the list, so this throws.
	 */
	private ListItem nextItem(ListItem item)
	{
		if ((item.previous == null) && (item.next == null))
		{
			throw new IllegalArgumentException("ListItem: getNext from item not in list");
		}
		return item.previous;
	}

	/**
	 * Updates every live event, then retires those whose active flag went false.
	 */
	private void updateAll() {
		ListItem item = eventList.previous;
		for (ListItem current = null; item != null;)
		{
			item.update();
			current = item;
			// The successor is read before dispatch because dispatch calls unlink on current.
			item = nextItem(current);
			if (!current.active)
			{
				dispatch(current);
			}
		}
	}

	/**
	 * Walks through previous directly, returning at the first event of that type.
	 */
	public static final boolean containsCode(int itemType) {
		ListItem item = eventList.previous;
		while (item != null)
		{
			if (item.type == itemType)
			{
				return true;
			}
			else
			{
				item = item.previous;
			}
		}
		return false;
	}

	/**
	 * Dispatches, and so applies and unlinks, every event of the given type; other events stay
	 * queued.
	 */
	public final void removeCode(int itemType) {
		ListItem item = eventList.previous;
		for(ListItem current = null; item != null;)
		{
			current = item;
			item = nextItem(current);
			if (current.type == itemType)
			{
				dispatch(current);
			}
		}
	}

	/**
	 * Applies one event's effect by type, then unlinks it whatever the type; unknown types are
	 * only unlinked.
	 */
	public final void dispatch(ListItem ti) {
		if (ti.type == 1)
		{
			credits = credits + 1;
			// The coin tip shows only in play: closing it returns to play, so a tip shown in a
			// round's start or end sequence would cut that sequence off.
			if ((mode == 4) && ((hintMask & 0x1000) != 0) && ((shownHints & 0x1000) == 0))
			{
				triggerFlag(0x1000, false);
			}
		}
		else
		{
			if (ti.type == 3)
			{
				// Each type-3 event sets one bit at value - lowestLockedType; e.g. lowestLockedType
				// 0 and value 2 sets bit 2 (mask 4).
				comboMask |= 1 << ti.value - lowestLockedType;
				int fflag = 0x2d + lowestLockedType;
				// Queues a new type-4 event for every set bit below lockedTypes; the loop stops
				// early only if the mask is zero or negative.
				for (int i = 0; i < lockedTypes; i++)
				{
					if (comboMask <= 0)
					{
						break;
					}
					if ((comboMask & 1 << i) != 0)
					{
						ListItem ni = new ListItem();
						ni.init(4, i + fflag, 204, 2, 0, 0, 7);
						addFirst(ni);
					}
				}
				// All four low bits set (mask 15) shows message 532 at mid-screen height.
				if (comboMask == 15)
				{
					showMessage(532, GameCore.screenHeight >> 1);
				}
			}
			else
			{
				if (ti.type == 6)
				{
					hinted = false;
					// While the paid hint bonus is active the hint timer keeps running.
					if (!bonusActive)
					{
						hintTimer = 0L;
					}
				}
				else
				{
					if (ti.type == 9)
					{
						cells[ti.velX][ti.velY].animation.hasHalo = true;
					}
					else
					{
						if (ti.type == 11)
						{
							addShake(lastAward);
							lastAward = 0;
						}
						else if (ti.type == 12)
						{
							// In mode 3 the event adds 1500 to both deadline and bonusMs, with
							// deadline capped at maxTime; in other modes it pulls startTime back
							// 3000, clamped at 0.
							if (gameMode == 3)
							{
								deadline += 0x5dc;
								bonusMs += 0x5dc;
								if (deadline > maxTime)
								{
									deadline = maxTime;
								}
							}
							else
							{
								startTime -= 0xbb8;
								effectType = 3;
								if (startTime < 0)
								{
									startTime = 0L;
								}
							}
						}
					}
				}
			}
		}
		ti.unlink();
	}

	/**
	 * Dispatches every queued event in order, leaving the list empty.
	 */
	public final void processAll() {
		ListItem item = eventList.previous;
		ListItem tmp = null;
		while (item != null)
		{
			tmp = item;
			item = nextItem(tmp);
			dispatch(tmp);
		}
	}

	/**
	 * Creates the sentinel on first use; cutting its head link drops all queued events without
	 * dispatching them.
	 */
	public final void clearList() {
		if (eventList == null)
		{
			eventList = new ListItem();
		}
		eventList.previous = null;
	}

	/**
	 * Inserts at the head: the new node takes the old first node as its previous and the sentinel
	 * as its next, so later walks meet it first.
	 */
	public static final void addFirst(ListItem di) {
		if ((di.previous == null) && (di.next == null))
		{
			di.previous = eventList.previous;
			if (di.previous != null)
			{
				di.previous.next = di;
			}
			di.next = eventList;
			eventList.previous = di;
		}
		else
		{
			throw new IllegalArgumentException("DoublyLinkedList: addFirst item already in list");
		}
	}

	private void refreshAll()
	{
		ListItem item = eventList.previous;
		for (ListItem tmp = null; item != null; item = nextItem(tmp))
		{
			tmp = item;
			item.draw();
		}
	}

	// Each row is stored as two longs: the cell values packed in 4-bit nibbles and a bitmask of cells in state 2
	private void pushHistory() {
		// When all three slots are full the oldest is dropped by shifting slots 1 and 2 down one,
		// freeing slot 2.
		if (historySize == 3)
		{
			for (int i = 0; i < 2; i++)
			{
				System.arraycopy(history[i + 1], 0x0, history[i], 0x0, history[i + 1].length);
			}
			historySize = 2;
		}
		long hash = 0L;
		for (int i = 0; i < rows; i++)
		{
			long mask = 0L;
			for (int j = 0; j < cols; j++)
			{
				if (assigned[i][j] >= 0)
				{
					// Each column j takes bits 4j to 4j+3; a negative (empty) value is stored as
					// 0xf, so only values 0 to 14 come back unchanged.
					mask |= (assigned[i][j] & 0xf) << (j << 2);
				}
				else
				{
					mask |= 0xf << (j << 2);
				}
			}
			long status = 0L;
			for (int j = 0; j < cols; j++)
			{
				if (cells[i][j].state == 2)
				{
					status |= 1 << j;
				}
			}
			history[historySize][i * 2] = mask;
			history[historySize][(i * 2) + 1] = status;
		}
		// The second-to-last long packs cursorCol in bits 0-7 and cursorRow in bits 8-15; e.g.
		// col 3, row 5 gives 0x0503.
		history[historySize][history[historySize].length - 0x2] = cursorCol & 0xff;
		history[historySize][history[historySize].length - 0x2] |= (cursorRow & 0xff) << 8;
		history[historySize][history[historySize].length - 0x1] = currentCount;
		// currentCount is saved before the increment, so undo restores the pre-increment count.
		if (goalType == 9)
		{
			currentCount = currentCount + 1;
		}
		historySize = historySize + 1;
	}

	/**
	 * Restores the newest snapshot and discards it; with no snapshots it does nothing.
	 */
	public final void popHistory() {
		if (historySize > 0)
		{
			historySize = historySize - 1;
			long mask = 0L;
			long status = 0L;
			int bit = 0;
			for (int i = 0; i < rows; i++)
			{
				mask = history[historySize][i * 2];
				status = history[historySize][(i * 2) + 1];
				for (int j = 0; j < cols; j++)
				{
					bit = (byte) ((int) (mask & 0xf));
					mask >>= 4;
					// Nibbles are read from the low end in column order, mirroring pushHistory;
					// 0xf turns back into -1.
					assigned[i][j] = bit != 0xf ? (byte) bit : (byte) -1;
				}
				// Only cells whose status bit is set are changed, to state 2 with a halo; the loop
				// ends as soon as no higher bits remain.
				for (int j = 0; (j < cols) && (status != 0); status >>= 1)
				{
					if ((status & 1) != 0)
					{
						cells[i][j].state = 2;
						cells[i][j].animation.hasHalo = true;
					}
					j++;
				}
			}
			cursorCol = (int) (history[historySize][history[historySize].length - 0x2] & 0xff);
			// The shift works on the stored word itself; that slot is the next one pushHistory
			// overwrites, since historySize now points to it.
			history[historySize][history[historySize].length - 0x2] >>= 8;
			cursorRow = (int) (history[historySize][history[historySize].length - 0x2] & 0xff);
			currentCount = (int) history[historySize][history[historySize].length - 0x1];
			// Undo clears any selection before setState(3).
			selCol = -1;
			selRow = -1;
			setState(3);
		}
		return;
	}

	/**
	 * Draws a panel from sprite set 11, bottom-aligned: a top cap, topClearedRegion + 2 middle
	 * slices and an end cap, then the moves line and one row per option.
	 */
	private void drawStats(GraphicsWrapper gw) {
		SpriteSet ss = SpriteLoader.sprites[11];
		int spriteStartHeight = ss.getPartHeight( 0, 0);
		int spriteMiddleHeight = ss.getPartHeight( 1, 0);
		int spriteEndHeight = ss.getPartHeight( 2, 0);
		int adj = spriteEndHeight - 0x2;
		int spriteEnd2Height = ss.getPartHeight( 2, 1);
		int x = 0;
		int y = 0;
		int numItems = topClearedRegion + 0x2;
		int width = ss.getPartWidth( 1, 0);
		int startY = GameCore.screenHeight - (spriteStartHeight + (numItems * spriteMiddleHeight) + adj + spriteEnd2Height);
		int firstX = 0;
		int secondY = 0;
		ss.drawFrame( 0, 0, startY, 0);
		y = startY + spriteStartHeight;
		for (int i = 0; i < numItems; i++)
		{
			ss.drawFrame( 1, 0, y, 0);
			y += spriteMiddleHeight;
		}
		ss.drawFrame( 2, 0, y, 0);
		ss.drawFrame( 4, 0x11, y + 0xd, 0);
		// Same value as startY; text starts 13 pixels below the panel top.
		int movesFlag = GameCore.screenHeight - (spriteStartHeight + ((numItems) * spriteMiddleHeight) + adj + spriteEnd2Height);
		int movesStartY = movesFlag + 0xd;
		Font2.setFont(GameCore.fonts[0]);
		SDKString xt = new SDKString(20, 0);
		SDKString xt2 = new SDKString("  " + credits);
		Font2.loadText(47, headerText);
		xt.append(headerText);
		xt.append(xt2);
		Font2.drawString(xt, 0xf, movesStartY, 0x14);
		int moveXW = Font2.stringWidth(xt);
		ss.drawFrame(3, 0xf + moveXW + 3, movesStartY, 0);
		movesStartY += 0x19;
		// Rows are 25 pixels apart; the highlighted one gets a filled bar, and an option costing
		// more than moves is drawn in the second cached font.
		for (int i = 0; i < topClearedRegion + 1; i++)
		{
			if (i == frameCounter)
			{
				gw.setColor(0x42290a);
				gw.fillRect(0x4, (movesStartY + (i * 0x19) + 0x0) - 1, width - 8, 0x19 - 2);
			}
			if (credits < menuCosts[i])
			{
				Font2.setFont(GameCore.fonts[1]);
			}
			else
			{
				Font2.setFont(GameCore.fonts[0]);
			}
			gw.setColor(0xffff00);
			SDKString levelText = new SDKString(20, 0);
			SDKString costText = new SDKString("  " + menuCosts[i]);
			Font2.loadText(menuLabelIds[i], headerText);
			levelText.append(headerText);
			levelText.append(costText);
			Font2.drawString(levelText, 0xf, movesStartY + (i * 0x19), 0x14);
			int costW = Font2.stringWidth(levelText);
			ss.drawFrame(3, 0xf + costW + 3, movesStartY + (i * 0x19), 0);
		}
	}

	private boolean hasLevelZero() {
		return frameCounter >= 0;
	}

	private boolean reachedLevelTwo() {
		return 0x2 <= frameCounter;
	}

	private boolean reachedLevelOne() {
		return 0x1 <= frameCounter;
	}

	/**
	 * Only in gameMode 1, with an option selected and the block row for flags lacking bit 0x4;
	 * since hasLevelZero holds for any frameCounter of 0 or more, that alone decides the inner
	 * test.
	 */
	private boolean canHold() {
		if (gameMode != 0x1)
		{
			return false;
		}
		if ((frameCounter != -1) && !hasAnyBlockFlag(goalType, 0x4))
		{
			if (hasLevelZero() || reachedLevelTwo() || reachedLevelOne())
			{
				return true;
			}
		}
		return false;
	}

	private void handlePause() {
		// Keys 0x1010 or 0x20 buy the highlighted option; the other keys move the highlight or
		// leave.
		if (!Keys.isKeyPressed(0x1010) && !Keys.isKeyPressed(0x20))
		{
			if (Keys.isKeyPressed(0x8002))
			{
				// The loop ends because menuCosts[0] is affordable; e.g. moves 4 and costs 3,3,6
				// step 1 -> 2 (6 too dear) -> 0.
				if (menuCosts[0] <= credits)
				{
					do
					{
						frameCounter = (frameCounter + 1) % (topClearedRegion + 1);
					}
					while (menuCosts[frameCounter] > credits);
				}
			}
			else
			{
				if (Keys.isKeyPressed(0x201))
				{
					if (menuCosts[0] <= credits)
					{
						do
						{
							// Steps backward, wrapping below 0 to topClearedRegion, and skips
							// options that cost more than moves.
							frameCounter = frameCounter - 1;
							if (frameCounter < 0)
							{
								frameCounter = topClearedRegion;
							}
						}
						while (menuCosts[frameCounter] > credits);
					}
				}
				else
				{
					if (Keys.isKeyPressed(0x80040))
					{
						enterState(4);
						setSoftKeyActive(true);
					}
				}
			}
		}
		else
		{
			// A purchase goes ahead only if it is affordable; otherwise the key press does
			// nothing.
			if (menuCosts[frameCounter] <= credits)
			{
				credits -= menuCosts[frameCounter];
				powerUpBought = true;
				switch (frameCounter)
				{
					case 0x0:
						shownHints |= 0x80000;
						setState(6);
						break;
					case 0x1:
						shownHints |= 0x200000;
						bonusActive = true;
						hintTimer = 0L;
						endHint();
						showHints();
						break;
					case 0x2:
						shownHints |= 0x100000;
						endHint();
						bonusActive = false;
						setSubState((byte) 1);
						autoPlay = true;
						break;
				}
				setSoftKeyActive(false);
				// A pending selection is cancelled, its cell's animation reset to mode 2 if the
				// cell holds a value.
				if ((selRow != -1) && (selCol != -1))
				{
					if (assigned[selRow][selCol] != -1)
					{
						cells[selRow][selCol].animation.setMode(2);
					}
					selCol = -1;
					selRow = -1;
					moveTimer = 0;
				}
				enterState(4);
			}
		}
	}

	/**
	 * Flag helpers: index -1 yields false; the non-"Any" forms need every bit of test set, the
	 * "Any" forms need at least one. Other indexes must be inside the table.
	 */
	public static final boolean hasBlockFlag(int idx, int test) {
		return (idx != -1) && ((blockFlags[idx] & test) == test);
	}

	public static final boolean hasAnyBlockFlag(int idx, int test) {
		return (idx != -1) && ((blockFlags[idx] & test) != 0);
	}

	public static final boolean hasShapeFlag(int idx, int test) {
		return (idx != -1) && ((tileFlags[idx] & test) == test);
	}

	public static final boolean hasAnyShapeFlag(int idx, int test) {
		return (idx != -1) && ((tileFlags[idx] & test) != 0);
	}

	public static final boolean hasDataFlag(int idx, int test) {
		return (idx != -1) && ((PENALTY_TABLE[idx] & test) == test);
	}

	public static final boolean hasAnyDataFlag(int idx, int test) {
		return (idx != -1) && ((PENALTY_TABLE[idx] & test) != 0);
	}

/**
 * Scans one tagged byte resource for the first tag 3 and returns the short after it. Other known
 * tags are skipped by their fixed payload length; with no tag 3, or on any exception, the result
 * is -1.
 */
public static final int readShortValue( int group, int field, int idx, int c)
		{
			short val = (short) -1;
			try {
				ByteReader en = null;
				if (group == 1)
				{
					// Group 1 uses four resources per c, slot 1 when field is 0 and slot 2
					// otherwise.
					int tt = (field == 0) ? 1 : 2;
					en = new ByteReader(stageResourceIds[idx][(c * 0x4) + tt]);
					while (en.available() > 0)
					{
						byte tag = (byte) en.read();
						if (tag == 0)
						{
							en.skip(6);
						}
						else if (tag == 0x1)
						{
							en.skip(2);
						}
						else if (tag == 0x2)
						{
							en.skip(5);
						}
						else if (tag == 0x4)
						{
							en.skip(2);
						}
						else if (tag == 0x3)
						{
							val = en.readShort();
							break;
						}
					}
				}
				else if (group == 2)
				{
					// Group 2 uses three resources per c and reads slot 0.
					en = new ByteReader(PUZZLE_RESOURCES[idx][(c * 0x3) + 0x0]);
					while (en.available() > 0)
					{
						byte tag = (byte) en.read();
						if (tag == 0)
						{
							en.skip(6);
						}
						else if (tag == 0xa)
						{
							en.skip(6);
						}
						else if (tag == 0x3)
						{
							val = en.readShort();
							break;
						}
					}
				}
				else if (group == 3)
				{
					// Group 3 reads BONUS_RESOURCES[c * 2] and ignores idx.
					en = new ByteReader(BONUS_RESOURCES[(c * 0x2) + 0x0]);
					while (en.available() > 0)
					{
						byte tag = (byte) en.read();
						if (tag == 0)
						{
							en.skip(6);
						}
						else if (tag == 0x1)
						{
							en.skip(2);
						}
						else if (tag == 0x4)
						{
							en.skip(2);
						}
						else if (tag == 0x3)
						{
							val = en.readShort();
							break;
						}
					}
				}
				// A group other than 1 to 3 leaves en null, so this throws and the catch returns
				// -1.
				en.close();
				System.gc();
			}
			catch (Exception excep)
			{
				;
			}
			return val;
		}

	/**
	 * Fills hint fields from a stage entry's resources; exceptions are swallowed, leaving whatever
	 * fields were set before the failure.
	 */
	public final void loadCellData( int option, int regionId, int levelId) {
		try {
			ByteReader en = null;
			// Slot 2 when option is 2, slot 1 otherwise; each tag 2 overwrites hintKind and
			// hintColor, so the last one in the stream wins.
			int tt = (option == 0x2) ? 0x2 : 0x1;
			en = new ByteReader(stageResourceIds[regionId][(levelId * 0x4) + tt]);
			while (en.available() > 0)
			{
				byte tag = (byte) en.read();
				if (tag == 0)
				{
					en.skip(6);
				}
				else if (tag == 0x1)
				{
					en.skip(2);
				}
				else if (tag == 0x2)
				{
					hintKind = (byte) en.read();
					hintColor = en.readInt();
				}
			}
			// Only for option == 1 is slot 0 scanned, where tag 9 sets hintKind, hintCount and
			// cellIcon.
			if (option == 0x1)
			{
				en = new ByteReader(stageResourceIds[regionId][(levelId * 0x4) + 0x0]);
				byte bh = 0;
				short ss = 0;
				while (en.available() > 0)
				{
					byte tag = (byte) en.read();
					switch (tag)
					{
						case 0x5:
						case 0x6:
						case 0x7:
						case 0x8:
							en.skip(1);
							break;
						case 0x9:
							hintKind = (byte) en.read();
							hintCount = en.readInt();
							cellIcon = en.readShort();
							break;
					}
				}
				// For stage 2 a further pass over slot 1 overrides hintCount with the int after
				// each tag 2.
				if (regionId == 0x2)
				{
					en = new ByteReader(stageResourceIds[regionId][(levelId * 0x4) + 0x1]);
					while (en.available() > 0)
					{
						byte tag = (byte) en.read();
						if (tag == 0)
						{
							en.skip(6);
						}
						else if (tag == 0x1)
						{
							en.skip(2);
						}
						else if (tag == 0x2)
						{
							en.skip(1);
							hintCount = en.readInt();
						}
					}
				}
			}
			en.close();
			System.gc();
		}
		catch (Exception excep)
		{
			;
		}
	}

	/**
	 * After a 4-byte header the resource holds the column count, then the row count, then
	 * row-major cell bytes; any failure returns null.
	 */
	private byte[][] loadMap( int id) {
		try {
			byte rowCount = 0;
			byte colCount = 0;
			byte grid[][] = null;
			ByteReader en;
			(en = new ByteReader(id)).skip(4);
			colCount = (byte) en.read();
			rowCount = (byte) en.read();
			// Counts are read as signed bytes, so a count byte above 127 makes this throw and the
			// method return null.
			grid = new byte[rowCount][colCount];
			for (int i = 0; i < rowCount; i++)
			{
				for (int j = 0; j < colCount; j++)
				{
					grid[i][j] = (byte) en.read();
				}
			}
			return grid;
		}
		catch (Exception excep)
		{
			return null;
		}
	}

	/**
	 * Reads slot 0 of the region's stage entry, collecting the bytes after tags 5, 6 and 7 and
	 * taking the int after tag 9 as the cost.
	 */
	public final void loadPieceData( int entry) {
		cachedValue = -1;
		byte dxs[] = null;
		byte dys[] = null;
		byte dzs[] = null;
		int cost = -0x1;
		try {
			int i = 0;
			int j = 0;
			byte t2 = -1;
			ByteReader en = new ByteReader(stageResourceIds[region][(entry * 0x4) + 0x0]);
			while (true)
			{
				if (en.available() <= 0)
				{
					en.close();
					System.gc();
					break;
				}
				byte tag = (byte) en.read();
				// i counts how many times in a row the same tag has appeared; any other tag resets
				// it to 0.
				if ((t2 == tag))
				{
					i = i + 1;
				}
				else
				{
					i = 0;
				}
				t2 = tag;
				switch (tag)
				{
					case 0x5:
					{
						byte dxs2[] = new byte[1];
						dxs2[0] = (byte) en.read();
						// A repeated tag grows the array by one and appends; e.g. tags 5,5,5 end
						// with dxs of length 3. A run broken by another tag starts the array over
						// with a single entry.
						if (i > 0)
						{
							byte os[] = dxs;
							dxs = new byte[(i + 0x1) * 0x1];
							System.arraycopy(os, 0x0, dxs, 0, os.length);
							System.arraycopy(dxs2, 0x0, dxs, os.length, dxs2.length);
						}
						else
						{
							dxs = dxs2;
						}
						break;
					}
					case 0x6:
					{
						byte dys2[] = new byte[1];
						dys2[0] = (byte) en.read();
						if (i > 0)
						{
							byte os[] = dys;
							dys = new byte[(i + 0x1) * 0x1];
							System.arraycopy(os, 0x0, dys, 0, os.length);
							System.arraycopy(dys2, 0x0, dys, os.length, dys2.length);
						}
						else
						{
							dys = dys2;
						}
						break;
					}
					case 0x7:
					{
						byte dzs2[] = new byte[1];
						dzs2[0] = (byte) en.read();
						if (i > 0)
						{
							byte os[] = dzs;
							dzs = new byte[(i + 0x1) * 0x1];
							System.arraycopy(os, 0x0, dzs, 0, os.length);
							System.arraycopy(dzs2, 0x0, dzs, os.length, dzs2.length);
						}
						else
						{
							dzs = dzs2;
						}
						break;
					}
					case 0x8:
					{
						en.skip(1);
						break;
					}
					case 0x9:
					{
						en.skip(1);
						cost = en.readInt();
						en.skip(2);
						break;
					}
				}
			}
		}
		catch (Exception excep)
		{
			;
		}
		// Set even when the scan threw, so a cost read before the failure is kept; with no tag 9
		// it stays -1.
		cachedValue = cost;
	}


	/*
	 * Holds the state of one board level and the screens drawn around it. loadMap reads a stream of
	 * command records from ByteReader into start and end positions, prop pairs, a goal record,
	 * per-stage goal counts and a time limit. It then adjusts the goal using gameMode, stageIndex,
	 * stageSlot and modeOption, so those must be set before it is called. The remaining methods draw
	 * menus, the help text box, the info panel and the HUD, and react to key presses by setting
	 * GameCore.pendingMode, opening options or calling enterState. gameMode, moves, softKeyActive,
	 * listText and the tile arrays are shared between the loading, input and drawing paths.
	 */
    public final void loadPieceSet(int mapID) {
        // Every goal and position field is reset first, so a map that lacks a record leaves that
        // field at -1 or 0 rather than keeping the previous map's value.
        this.backgroundAsset = -1;
        this.assetStep = -1;
        this.themeAsset = -1;
        this.assetOffset = -1;
        this.pieceCounts = null;
        this.goalType = -1;
        this.goalCount = -1;
        this.maxTime = 0;
        this.goalParam = -1;
        short[] spots = null;
        byte[] pieceNum = null;
        int[] p_mapProp = null;
        long timerDelay = 0;
        int[] scoreShow = null;

        // Any exception while reading ends parsing silently, and whatever was collected up to that
        // point is still used below.
        try {
            // repeat counts how many times in a row the same command has appeared. A different
            // command resets it to 0, so a run that is interrupted restarts its array instead of
            // appending to it.
            int repeat = 0;
            byte lastCmd = -1;

            ByteReader reader = new ByteReader(mapID);
            while (reader.available() > 0) {
                byte cmd = (byte) reader.read();
                if (lastCmd == cmd) {
                    repeat++;
                } else {
                    repeat = 0;
                }
                lastCmd = cmd;
                // consecutive records of the same kind are appended to each other
                switch (cmd) {
                    // position record: two shorts and two bytes
                    case 0: {
                        short[] temp = new short[4];
                        temp[0] = reader.readShort();
                        temp[1] = reader.readShort();
                        // The masks read both bytes as unsigned values from 0 to 255.
                        temp[2] = (short) (reader.read() & 0xff);
                        temp[3] = (short) (reader.read() & 0xff);
                        // Because the array grew by exactly four entries on each earlier repeat,
                        // (repeat + 1) * 4 equals backup.length + 4. For commands 0, 0, 0 the
                        // array lengths go 4, 8, 12.
                        if (repeat > 0) {
                            short[] backup = spots;
                            spots = new short[(repeat + 1) * 4];
                            System.arraycopy(backup, 0, spots, 0, backup.length);
                            System.arraycopy(temp, 0, spots, backup.length, temp.length);
                        } else {
                            spots = temp;
                        }
                    } break;
                    // board prop pair
                    case 1: {
                        byte[] tempMapProps = new byte[2];
                        tempMapProps[0] = (byte) reader.read();
                        tempMapProps[1] = (byte) reader.read();

                        if (repeat > 0) {
                            byte[] backup = pieceNum;
                            pieceNum = new byte[(repeat + 1) * 2];
                            System.arraycopy(backup, 0, pieceNum, 0, backup.length);
                            System.arraycopy(tempMapProps, 0, pieceNum, backup.length, tempMapProps.length);
                        } else {
                            pieceNum = tempMapProps;
                        }
                    } break;
                    // goal record without parameter
                    case 2: {
                        p_mapProp = new int[3];
                        // The byte cast sign-extends the value, so a read of 200 is stored as -56.
                        p_mapProp[0] = (byte) reader.read();
                        // -1 marks the parameterless form, which distinguishes it from record 10.
                        p_mapProp[1] = -1;
                        p_mapProp[2] = reader.readInt();
                    } break;
                    case 3: {
                        // This record's payload is skipped, so it has no effect on the board.
                        reader.skip(8L);
                    } break;
                    // time limit in seconds
                    case 4: {
                        // For example, a stored value of 90 gives 90000 ms. The largest short
                        // times 1000 still fits in an int.
                        timerDelay = reader.readShort() * 1000;
                    } break;
                    // goal record with parameter
                    case 10: {
                        p_mapProp = new int[3];
                        p_mapProp[0] = (byte) reader.read();
                        p_mapProp[1] = (byte) reader.read();
                        p_mapProp[2] = reader.readInt();
                    } break;
                    // goal counts, three per stage
                    case 11: {
                        int[] scoresToShow = new int[3];
                        scoresToShow[0] = reader.readInt();
                        scoresToShow[1] = reader.readInt();
                        scoresToShow[2] = reader.readInt();

                        if (repeat > 0) {
                            int[] backup = scoreShow;
                            scoreShow = new int[(repeat + 1) * 3];
                            System.arraycopy(backup, 0, scoreShow, 0, backup.length);
                            System.arraycopy(scoresToShow, 0, scoreShow, backup.length, scoresToShow.length);
                        } else {
                            scoreShow = scoresToShow;
                        }
                    } break;
                    case 12: {
                        reader.skip(4L);
                    } break;
                    case 13: {
                        cursorRow = (byte) reader.read();
                        cursorCol = (byte) reader.read();
                    } break;
                    // An unknown command consumes no payload, so the byte after it is read as the
                    // next command.
                    default: {
                    } break;
                }
            }
            reader.close();
            System.gc();
        } catch (Exception e) {
        }

        try {
            // Indices 4 and 5 belong to the second position record, so at least two consecutive
            // type 0 records are needed. With fewer, indexing fails and the catch below skips the
            // rest of this setup.
            backgroundAsset = (byte) spots[0];
            assetStep = (byte) spots[1];
            themeAsset = (byte) spots[4];
            assetOffset = (byte) spots[5];
            if (gameMode == 0) {
                goalType = STAGE_TYPES[stageIndex];
                // For example, stageIndex 2 with stageSlot 1 reads scoreShow[7].
                goalCount = scoreShow[3 * stageIndex + stageSlot];
                // Type 0 keeps only the first goalCount pairs and then clears the count. A goal
                // count of 3 keeps 6 bytes.
                if (goalType == 0) {
                    byte[] s = pieceNum;
                    pieceNum = new byte[goalCount << 1];
                    System.arraycopy(s, 0, pieceNum, 0, goalCount << 1);
                    goalCount = 0;
                } else if (goalType == 6) {
                    byte[] s = pieceNum;
                    pieceNum = new byte[pieceNum.length - 4];
                    System.arraycopy(s, 0, pieceNum, 0, pieceNum.length - 2);
                    System.arraycopy(s, s.length - 2, pieceNum, pieceNum.length - 2, 2);
                } else {
                    // All other types drop the last two pairs, keeping the first length - 4 bytes.
                    byte[] s = pieceNum;
                    pieceNum = new byte[pieceNum.length - 4];
                    System.arraycopy(s, 0, pieceNum, 0, pieceNum.length);
                }
            }

            if (pieceNum != null) {
                pieceCounts = new byte[pieceNum.length >> 1][2];
                // The array built on the line above is replaced by the result of decodePairs.
                pieceCounts = decodePairs(pieceNum);
            }

            // A goal record of type 2 or 10 overrides the goal chosen for mode 0 above.
            if (p_mapProp != null) {
                goalType = (byte) p_mapProp[0];
                if (modeOption == 1 && hasAnyBlockFlag(goalType, 4)) {
                    goalType = 3;
                }
                goalParam = (byte) p_mapProp[1];
                goalCount = p_mapProp[2];
            }
            this.maxTime = timerDelay;

            // In mode 2 the record's first value is offset by 9, so values 0 to 3 become goal
            // types 9 to 12. Only 10 and 11 also take goalParam. Without a goal record, p_mapProp
            // is null and the catch below ends setup.
            if (gameMode == 2) {
                this.countPieces();

                goalType = (byte) (9 + p_mapProp[0]);
                if (goalType == 9) {
                    goalCount = p_mapProp[2];
                } else if (goalType == 10) {
                    goalParam = (byte) p_mapProp[1];
                    goalCount = p_mapProp[2];
                } else if (goalType == 11) {
                    goalParam = (byte) p_mapProp[1];
                    goalCount = p_mapProp[2];
                } else if (goalType == 12) {
                    goalCount = p_mapProp[2];
                }
            }

            // Mode 3 always uses goal type 13, whatever the records say.
            if (gameMode == 3) {
                goalType = 13;
            }

        } catch (Exception e) {
            // On failure the fields keep whatever values were assigned before the exception.
            System.out.println("exc in mapping :" + e);
        }

    }

    /**
     * Splits a flat array into rows of two, each row a new array. For example, {a, b, c, d}
     * becomes {{a, b}, {c, d}}.
     */
    private byte[][] decodePairs(byte[] pieceNum) {

        byte[][] mapInfo = new byte[pieceNum.length >> 1][2];

        // split the flat array into pairs
        for (int i = 0; i < pieceNum.length; i += 2) {
            byte[] data = new byte[2];

            data[0] = pieceNum[i];
            data[1] = pieceNum[i + 1];

            mapInfo[i >> 1] = data;
        }


        return mapInfo;
    }

    public final void paintItem(GraphicsWrapper g, int state) {
        // States 6 to 9 each draw the menu with their own pair of ids. Any other state draws
        // nothing.
        switch (state) {
            case 6: paintMenu(g, 13, 517); break;
            case 7: paintMenu(g, 9, 612); break;
            case 8: paintMenu(g, 595, 612); break;
            case 9: paintMenu(g, 14, 15); break;
            default: {
            } break;
        }
    }

    private void handleOption(int state) {
        // In every case the 4144 mask is tested before 524352, so it takes precedence when both
        // match. The 524352 mask returns to state 6.
        switch (state) {
            case 6: {
                if (Keys.isKeyPressed(4144)) {
                    GameCore.pendingMode = 7;
                    // GameCore.pendingMode is set before the restart so the following screen is
                    // already chosen when the level restarts.
                    restartLevel();
                } else if (Keys.isKeyPressed(524352)) {
                    enterState(6);
                }
            } break;
            case 7: {
                if (Keys.isKeyPressed(4144)) {
                    GameCore.pendingMode = 7;
                    GameCore.reopenGame();
                } else if (Keys.isKeyPressed(524352)) {
                    enterState(6);
                }
            } break;
            // States 8 and 9 share handling. The next screen follows gameMode: 0 gives 8, 3 gives
            // 17, and 1 or 2 give 15. Any other mode leaves GameCore.pendingMode unchanged before
            // options open.
            case 8:
                    case 9: {
                if (Keys.isKeyPressed(4144)) {
                    if (gameMode == 0) {
                        GameCore.pendingMode = 8;
                    } else if (gameMode == 3) {
                        GameCore.pendingMode = 17;
                    } else if (gameMode == 1 || gameMode == 2) {
                        GameCore.pendingMode = 15;
                    }
                    GameCore.reopenGame();
                } else if (Keys.isKeyPressed(524352)) {
                    enterState(6);
                }
            } break;
            default: {
            } break;
        }
    }

    private void handleResult() {
        if (Keys.isKeyPressed(32770)) {
            // Selection wraps. With four labels, moving forward from 3 gives 0.
            menuSelect = (menuSelect + 1) % menuLabels.length;
        } else if (Keys.isKeyPressed(513)) {
            // Adding the length before subtracting keeps the operand non-negative, since Java's %
            // keeps the sign. Moving back from 0 gives (0 + 4 - 1) % 4 = 3.
            menuSelect = (menuSelect + menuLabels.length - 1) % menuLabels.length;
        } else if (Keys.isKeyPressed(4112) || Keys.isKeyPressed(32)) {
            switch (menuSelect) {
                case 0: forceFlag = !forceFlag; break;
                case 1: {
                    // The score boost applies only when hasAnyBlockFlag accepts the current goal
                    // type with mask 8192.
                    if (hasAnyBlockFlag(this.goalType, 8192)) {
                        baseReward += 5000;
                    }
                } break;
                case 2: credits += 10; break;
                case 3: gameOver = !gameOver; break;
                default: {
                } break;
            }
        } else if (Keys.isKeyPressed(524352)) {
            enterState(6);
        }
    }

    private void checkKeySequence() {
        // Reads keySequence at sequenceIndex, so sequenceLength must not exceed the array length.
        // Otherwise the index runs past the end before the reset happens.
        final int key = this.keySequence[this.sequenceIndex];
        if (Keys.isKeyPressed(key)) {
            this.sequenceIndex++;
            // For example, with sequenceLength 3, three matching presses in a row reset the
            // progress and enter state 19.
            if (this.sequenceIndex == this.sequenceLength) {
                this.sequenceIndex = 0;
                enterState(19);
            }
        } else if (Keys.isKeyPressed(~key)) {
            this.sequenceIndex = 0;
        }
    }

    public final void showMenu() {
        if (Keys.isKeyPressed(524352)) {
            enterState(6);
        }
        Font2.setFont(GameCore.fonts[0]);
        // The layer is placed two font heights above the vertical centre. For a screen height of
        // 320 and a font height of 16, that is 160 - 32 = 128.
        GameCore.scrollTextWithNumber(menuTiles, (GameCore.screenHeight >> 1) - (Font2.getLineHeight() << 1), -1);
    }

    public final void drawTextBox(GraphicsWrapper g) {
        Font2.setFont(GameCore.fonts[0]);
        // Height of the header strip: one font line plus 2 pixels.
        int top = Font2.getLineHeight() + 2;
        int bottom = (GameCore.screenHeight >> 1);
        // The panel starts a quarter of the way down and is half the screen tall. For a height of
        // 320 it starts at 80 and is 160 tall.
        int top2 = (GameCore.screenHeight >> 2);

        g.setColor(0x1A1008);
        g.fillRect(0, top2, GameCore.screenWidth, bottom);

        g.setColor(0xB3951F);
        g.fillRect(0, top2, GameCore.screenWidth, top);

        g.setColor(0xB3951F);
        // Starting at -2 with the width extended by 2 pushes the left border off screen, so only
        // the right edge of the frame shows on that side.
        g.drawRect(-2, top2, GameCore.screenWidth + 2, bottom);

        Font2.setFont(GameCore.fonts[0]);
        Font2.loadText(58, listText);

        g.setColor(0xFFFFFF);

        Font2.drawString(listText, (GameCore.screenWidth >> 1), top2 + 2, 17);

        SDKString[] h_beginStringLength = new SDKString[2];
        h_beginStringLength[0] = new SDKString();
        h_beginStringLength[1] = new SDKString();

        switch (gameMode) {
            // Modes 0 and 3 fill in a single substitution from text 615. The other modes
            // substitute texts 614 and 615 together in the block below.
            case 0: {
                helpTextId = 594;
                Font2.loadText(helpTextId, listText);
                listText = listText.replaceWith(Font2.loadText(615, null));
            } break;
            case 1: helpTextId = 593; break;
            case 2: helpTextId = 591; break;
            case 3: {
                helpTextId = 592;
                Font2.loadText(helpTextId, listText);
                listText = listText.replaceWith(Font2.loadText(615, null));
            } break;

            default: helpTextId = 59; break;
        }
        if (gameMode != 3 && gameMode != 0) {
            Font2.loadText(helpTextId, listText);
            Font2.loadText(614, h_beginStringLength[0]);
            Font2.loadText(615, h_beginStringLength[1]);
            listText = listText.replace(h_beginStringLength);
        }

        // texts starting with one of these openings are replaced by the shared help label
        if (listText.substring(0, 4).toString().equals("\u4f60\u5c06\u626e\u6f14")
                || listText.substring(0, 6).toString().equals("\u5feb\u901f\u6e38\u620f\u662f\u6700")
                || listText.substring(0, 6).toString().equals("\u4e3a\u4e86\u627e\u5230\u6551\u6cbb")
                || listText.substring(0, 6).toString().equals("\u8c1c\u9898\u5b9d\u77f3\u76d8\u662f")
                || listText.substring(0, 6).toString().equals("\u7ade\u901f\u5b9d\u77f3\u76d8\u662f")
                || listText.substring(0, 6).toString().equals("\u6bcf\u6d88\u9664\u4e00\u9897\u5b9d")

        ) {

            // The help label's characters are copied into a new SDKString, which replaces
            // listText.
            String s = GameCore.helpStr;
            char[] str1 = s.toCharArray();
            listText = new SDKString(str1, 0, str1.length);
        }

        // Subtraction binds tighter than shifts, so x is (screenWidth - panelX) >> 1, which centres
        // the box. y is top2 + ((fontHeight - 2) << 1), so a font height of 16 adds 28.
        GameCore.drawTextBoxWithNumber(g, GameCore.screenWidth - LayoutConstants.panelX >> 1, top2 + (Font2.getLineHeight() - 2 << 1), LayoutConstants.panelX, bottom - (Font2.getLineHeight() << 1), menuTiles, null, listText,
                0, 0, 0x2A1706, 0xB3951F,
                1, false, -1, false, false);
    }

    public final void showHelp() {
        GameCore.scrollTextWithNumber(menuLines, LayoutConstants.lowestY, 431);
        if (Keys.isKeyPressed(4112) || Keys.isKeyPressed(32)) {
            // Confirming starts a session with the current mode and cursor position, passing -1
            // for the last argument.
            GameCore.startGame(gameMode, region, level, (byte) -1);
        }
    }

    public final void drawInfo(GraphicsWrapper g) {
        drawHeader();
        GameCore.drawScreenFrame(false);
        int line_h = GameCore.screenWidth;//屏幕上放置文字的宽度
        Font2.setFont(GameCore.fonts[0]);
        int card_select_width = 0;
        SpriteLoader.sprites[88].drawGroup(1, GameCore.screenWidth, 104, card_select_width);

        // The panel spans the full screen width from y 144 down to LayoutConstants.lowestY and is
        // drawn with cellOffset.
        GameCore.drawTextBoxIdsWithNumber(g, 0, 144, line_h, LayoutConstants.lowestY, menuLines,
                431, cellOffset, 0, 0, 0x221509, 0x523010, 0, false,
                -1, true, true);
    }

    /**
     * The left corner shows the item mapped to key A and the right corner the item mapped to key
     * B. Mapping 5 shows the move counter and 7 shows the bonus indicator. Any other index draws
     * icon group 2 + index, so index 3 draws group 5, and -1 leaves that corner empty.
     */
    private void drawHud() {
        SpriteSet sprite = SpriteLoader.sprites[0];
        final byte leftKey = GameCore.leftSoftKey;
        final byte rightKey = GameCore.rightSoftKey;


        int x = 0;
        int y;

        int hBg = sprite.getPartHeight(0, 0);
        // Corner icons are bottom-aligned using the height of part 0.
        y = GameCore.screenHeight - hBg;

        if (leftKey != -1) {
            x = 0;
            if (leftKey == 5) {
                int hBg2 = sprite.getPartHeight(7, 0);
                int yBg = GameCore.screenHeight - hBg2;
                sprite.drawGroup(7, x, yBg, 0);
                sprite.drawGroup(8, x, yBg, 0);
                // Counts below 100 are drawn as digits. From 100 upward, group 11 of sprite set 19
                // is drawn instead.
                if (credits < 100) {
                    GameCore.drawNumber(credits, 23, yBg + 5);
                } else {
                    SpriteSet stack = SpriteLoader.sprites[19];
                    stack.drawGroup(11, 26, yBg + 5, 0);
                }
            } else if (leftKey == 7) {
                sprite.drawGroup(0, x, y, 0);
                if (softKeyActive) {
                    sprite.drawGroup(9, x, y, 0);
                } else {
                    sprite.drawGroup(10, x, y, 0);
                }
            } else {
                sprite.drawGroup(0, x, y, 0);
                sprite.drawGroup(2 + leftKey, x, y, 0);
            }
        }

        int wBg = sprite.getPartWidth(0, 0);
        hBg = sprite.getPartHeight(0, 0);
        y = GameCore.screenHeight - hBg;
        if (rightKey != -1) {
            x = GameCore.screenWidth - wBg;
            if (rightKey == 5) {
                int hBg2 = sprite.getPartHeight(7, 0);
                int wBg2 = sprite.getPartWidth(7, 0);
                int yCurrent = GameCore.screenHeight - hBg2;
                // Unlike the left side, this group is drawn at the screen width and passed 1 as
                // its last argument, while the plate and digits are offset from screenWidth -
                // wBg2.
                sprite.drawGroup(7, GameCore.screenWidth, yCurrent, 1);
                x = GameCore.screenWidth - wBg2;
                sprite.drawGroup(8, x, yCurrent, 0);
                if (credits < 100) {
                    GameCore.drawNumber(credits, x + 23, yCurrent + 5);
                } else {
                    SpriteSet stack = SpriteLoader.sprites[19];
                    stack.drawGroup(11, x + 23 + 3, yCurrent + 5, 0);
                }
            } else if (rightKey == 7) {
                sprite.drawGroup(1, x, y, 0);
                if (softKeyActive) {
                    sprite.drawGroup(9, x, y, 0);
                } else {
                    sprite.drawGroup(10, x, y, 0);
                }
            } else {
                sprite.drawGroup(1, x, y, 0);
                sprite.drawGroup(2 + rightKey, x, y, 0);
            }
        }


    }


	/*
	 * Draws and steps three overlay layers for a board screen: a HUD whose parts are picked by bits
	 * of the flags field, a message panel that slides and grows through the states held in
	 * bonusTimer, and a score banner stepped through the states held in frameDelay. render draws
	 * all three layers each frame. slideMessagePanel advances the panel and clearMarks advances the
	 * banner, so both have to be called once per frame for the animations to move. tickCounter
	 * passes counter positions to spawnItem, which opens the banner on milestone positions. The
	 * panel and banner states are static, so every GameBoard instance shares them, and showPopup
	 * starts no new banner until frameDelay is back at 0.
	 */
    // Picks the panel's Y position from the piece's vertical position
    private int pickLayout() {
        // Returns quarterY when the piece's y minus 30 lies below the middle of the screen,
        // otherwise messagePanelY; with a screen height of 320, animY 200 gives 170 > 160 and so
        // quarterY, while animY 190 gives 160 and so messagePanelY.
        int layout = LayoutConstants.messagePanelY;
        if (animY - 0x1e > GameCore.screenHeight >> 1) {
            layout = LayoutConstants.quarterY;
        }
        return layout;
    }

    // Draws the board, HUD, score banner and, by panel state, the message panel
    private void render(GraphicsWrapper graphics) {
        drawHeader();
        renderHud();
        // Cursor style 1 is shown on 2 of every 6 ghostCount ticks while holdUsed is set, so the
        // cursor blinks only while message 4 is open.
        if (holdUsed && ghostCount % 6 < 2) {
            drawCursor(1);
        }  // draw selection cursor
        else {
            drawCursor(0);
        }
        drawCells();
        setMarkersActive(false);
        renderPopup(graphics);
        // States 0 and 1 draw nothing; states 3 and 5 fill the body at its current height and then
        // fall through to draw the edges that the sliding states 2 and 6 share.
        switch (bonusTimer) {
            case 0:  // panel hidden
            case 1:  // panel about to start
                break;
            case 3:  // panel growing or shrinking: draw its body
            case 5: {
                int panelHeight = difficulty;
                graphics.setColor(1708040); // dark red panel fill
                graphics.fillRect(offsetX, baseY, LayoutConstants.messagePanelWidth, panelHeight);
            }
            /* fall through */
            case 2:  // panel sliding: draw its edges only
            case 6: {
                SpriteSet sprite4 = SpriteLoader.sprites[98];
                sprite4.drawGroup(0, offsetX, baseY, 0);
                // The bottom edge is drawn at -offsetX, so the two edges come in from opposite
                // sides and meet when offsetX reaches 0.
                sprite4.drawGroup(0, -offsetX, baseY + difficulty, 0);
                // The sprite-88 marker sits a quarter width in from the left edge for direction 0,
                // and otherwise the same distance in from the right edge, drawn with last argument
                // 1.
                if (allowMove) {
                    SpriteSet sprite9 = SpriteLoader.sprites[88];
                    if (direction == 0) {
                        sprite9.drawGroup(2, offsetX + LayoutConstants.quarterWidth, baseY, 0);
                    } else {
                        sprite9.drawGroup(2, offsetX + (LayoutConstants.messagePanelWidth - LayoutConstants.quarterWidth), baseY, 1);
                    }
                }
                break;
            }
            case 4: { // panel fully open
                // Piece drawn under the text unless it is piece 6 or none
                if (animIndex != 6 && animIndex != -1) {
                    SpriteSet sprite0 = SpriteLoader.sprites[98];
                    sprite0.drawPiece(animIndex, speed, animX, animY, animFlags);
                }
                // Blinking frame around the selected cell
                if (currentFlag == 16 && ghostCount % 5 < 2) {
                    graphics.setColor(0xFFEE22); // bright yellow
                    graphics.drawRect(cells[hintTargetRow][hintTargetCol].x, cells[hintTargetRow][hintTargetCol].y, 27, 27);
                }
                // Panel body and edges
                {
                    int panelHeight = difficulty;
                    graphics.setColor(1708040); // dark red panel fill
                    graphics.fillRect(offsetX, baseY, LayoutConstants.messagePanelWidth, panelHeight);
                }
                SpriteSet sprite1 = SpriteLoader.sprites[98];
                sprite1.drawGroup(0, offsetX, baseY, 0);
                sprite1.drawGroup(0, -offsetX, baseY + difficulty, 0);
                if (allowMove) {
                    SpriteSet sprite10 = SpriteLoader.sprites[88];
                    if (direction == 0) {
                        sprite10.drawGroup(2, offsetX + LayoutConstants.quarterWidth, baseY, 0);
                    } else {
                        sprite10.drawGroup(2, offsetX + (LayoutConstants.messagePanelWidth - LayoutConstants.quarterWidth), baseY, 1);
                    }
                }
                // Panel text
                Font2.setFont(GameCore.fonts[0]);
                // The text box is inset 10 pixels on each side, with width messagePanelWidth - 20
                // and height maxHeight - 20; the height matches the
                // GameCore.layoutTextIdsWithNumber call in updateWaiting.
                GameCore.drawTextBoxWithNumber(graphics, 10, 10 + baseY, LayoutConstants.messagePanelWidth - 0x14, maxHeight - 0x14, fontWidths, null, cache, 0, 0, 0x2A1706, 0xB3951F, 0, false, -1, false, false);
                // Piece 6 is drawn over the text
                if (animIndex == 6 && animIndex != -1) {
                    SpriteSet sprite8 = SpriteLoader.sprites[98];
                    sprite8.drawPiece(animIndex, speed, animX, animY, animFlags);
                }
                break;
            }
        }
    }

    // Per-frame update of the sliding message panel
    private void slideMessagePanel() {
        switch (bonusTimer) {
            case 1: { // start: place the panel off-screen on its side
                // The panel starts fully off-screen on its own side, at the 7-pixel minimum
                // height.
                if (direction == 1) {
                    offsetX = LayoutConstants.messagePanelWidth;
                } else {
                    offsetX = -LayoutConstants.messagePanelWidth;
                }
                difficulty = 7;
                bonusTimer = 2;
                break;
            }
            case 2: { // slide the panel in
                if (direction == 1) {
                    // The panel moves 40 pixels per call and snaps to 0 once it passes; with
                    // messagePanelWidth at 130 the offsets run 90, 50, 10, -30, then 0 and state 3,
                    // so one frame shows a small overshoot.
                    if (offsetX > 0) {
                        offsetX -= 0x28;
                    } else {
                        offsetX = 0;
                        bonusTimer = 3;
                    }
                } else if (offsetX < 0) {
                    offsetX += 0x28;
                } else {
                    offsetX = 0;
                    bonusTimer = 3;
                }
                // A skip key while sliding in jumps straight to sliding out, so the panel never
                // grows or opens.
                if (Keys.isKeyPressed(0x1010) || Keys.isKeyPressed(0x20)) {
                    bonusTimer = 6;
                }
                break;
            }
            case 4: { // panel open: handle input
                updateWaiting();
                break;
            }
            case 3: { // grow the panel to full height
                // The panel grows 15 pixels per call; with maxHeight 70 the heights run 7, 22, 37,
                // 52, 67, 82, then clamp to 70 and open, so one frame is drawn 12 pixels too tall.
                if (difficulty < maxHeight) {
                    difficulty += 0xF;
                } else {
                    difficulty = maxHeight;
                    bonusTimer = 4;
                }
                // A skip key while growing switches to shrinking.
                if (Keys.isKeyPressed(0x1010) || Keys.isKeyPressed(0x20)) {
                    bonusTimer = 5;
                }
                break;
            }
            case 5: { // shrink the panel, then reopen it or slide it out
                // Shrinking mirrors growing; at the 7-pixel minimum the panel either grows again
                // for a forced message or slides out.
                if (difficulty > 7) {
                    difficulty -= 0xF;
                } else {
                    difficulty = 7;
                    if (currentFlagForced) {
                        currentFlagForced = false;
                        bonusTimer = 3;
                    } else {
                        bonusTimer = 6;
                    }
                }
                break;
            }
            case 6: { // slide the panel out
                // The panel leaves toward the side it came from, and finishSlide runs only once it
                // is fully off-screen.
                if (direction == 1) {
                    if (offsetX < LayoutConstants.messagePanelWidth) {
                        offsetX += 0x28;
                    } else {
                        finishSlide();
                    }
                } else if (offsetX > -LayoutConstants.messagePanelWidth) {
                    offsetX -= 0x28;
                } else {
                    finishSlide();
                }
                break;
            }
        }
        // Counted in every state, so the blink phases in render keep running even while the panel
        // is hidden.
        ghostCount++;
    }

    // Panel fully open: advance text and piece animation, handle confirm keys
    private void updateWaiting() {
        // Re-lays out the text every open frame with the same height that render uses to draw it.
        GameCore.scrollText(fontWidths, maxHeight - 0x14, null);
        if (animIndex != -1) {
            SpriteSet spinSprite = SpriteLoader.sprites[98];
            // Pre-increments and then wraps; with a group size of 4 the frames run 1, 2, 3, 0, 1.
            speed = ++speed % spinSprite.getPieceGroupSize(animIndex);
        }
        // Key handling depends on the current message flag
        switch (currentFlag) {
            case 64: // confirm leads to message 128
                if (Keys.isKeyPressed(0x1030)) {
                    triggerFlag(128, true);
                }
                break;
            case 2: // confirm leads to message 4
                if (Keys.isKeyPressed(0x1030)) {
                    triggerFlag(4, true);
                }
                break;
            case 8: // confirm closes the panel
                if (Keys.isKeyPressed(0x1030)) {
                    bonusTimer = 5;
                }
                break;
            case 4: // cursor blinks until confirm closes the panel
                // Set on every frame while message 4 is open, which keeps render's cursor blinking
                // until confirm clears it.
                holdUsed = true;
                if (Keys.isKeyPressed(0x1030)) {
                    bonusTimer = 5;
                    holdUsed = false;
                }
                break;
            case 4096:
            case 0x80000:
            case 0x100000:
            case 0x200000:
                if (Keys.isKeyPressed(0x1030) || Keys.isKeyPressed(0x80040)) {
                    bonusTimer = 5;
                }
                break;
            default:
                if (Keys.isKeyPressed(0x1030)) {
                    bonusTimer = 5;
                }
                break;
        }
    }

    // After the panel has slid out: chain to the next message or leave the panel state
    private void finishSlide() {
        // Runs once the panel is off-screen and chains 2→4→8→16 and 32→64→128 without forcing; any
        // other id pops a queued event while eventCount is positive, or else hides the panel, parks
        // it off the right side and enters state 4.
        switch (currentFlag) {
            case 2: triggerFlag(4, false); break;
            case 4: triggerFlag(8, false); break;
            case 8: triggerFlag(16, false); break;
            case 64: triggerFlag(0x80, false); break;
            case 32: triggerFlag(0x40, false); break;
            default: {
                if (eventCount > 0) {
                    popEvent();
                    break;
                }
                bonusTimer = 0;
                offsetX = LayoutConstants.messagePanelWidth;
                enterState(4);
                break;
            }
        }
    }

    /**
     * Zeroing the position also hides the counter and the combo bar, which renderHud draws only
     * when combo > 0.
     */
    public final void resetCounter() {
        combo = 0;
    }

    /**
     * The position always advances, but banners are spawned only outside game mode 2 and while
     * endState is -1.
     */
    public final void tickCounter() {
        combo++;
        if (gameMode == 2 || endState != -1) {
            return;
        }
        spawnItem(combo);
    }

    /**
     * baseReward takes the whole amount at once, while lastDelta starts at -amount so the HUD
     * still shows the old total and climbs by amount / 16 per frame, at least 1; an amount of 160
     * counts up in 16 frames of 10.
     */
    public final void addShake(int amount) {
        baseReward += amount;
        lastDelta = -amount;
        shakeStep = Math.max(1, amount >> 4);
    }

    // Value for a counter position between milestones (every 5th, past 70 every 10th)
    private int computeReward(int position) {
        int attackDmg = 0;
        int isBoundary = 0;
        int group = 0;
        int offset = 0;
        if (position < 0x46) {
            isBoundary = position % 5 == 0 ? 1 : 0;
            group = position / 5;
            offset = position % 5;
        } else if (position <= 0x8C) {
            isBoundary = position % 10 == 0 ? 1 : 0;
            group = position / 5;
            offset = position % 10;
        }
        if (isBoundary == 0) {
            attackDmg = scoreLevels[offset] * coinRewards[group];
        }
        return attackDmg;
    }

    // Value for a counter position on a milestone
    private int computeValue(int position) {
        int bestScore = 0;
        int isBoundary = 0;
        int group = 0;
        if (position < 0x46) {
            isBoundary = position % 5 == 0 ? 1 : 0;
            group = position / 5;
        } else if (position <= 0x8C) {
            isBoundary = position % 10 == 0 ? 1 : 0;
            group = position / 5;
        }
        if (isBoundary != 0) {
            bestScore = bonusSteps[group] * 1000;
        }
        return bestScore;
    }

    // On a milestone, shows the banner with its text and value
    private void spawnItem(int position) {
        SDKString topText = null;
        SDKString bottomText = null;
        int lineHeight = 0;
        int isBoundary = 0;
        int group = 0;
        if (position < 0x46) {
            isBoundary = position % 5 == 0 ? 1 : 0;
            group = position / 5;
        } else if (position <= 0x8C) {
            isBoundary = position % 10 == 0 ? 1 : 0;
            group = position / 5;
        }
        if (isBoundary != 0) {
            short font = eventTable[group];
            if (font != -2) {
                topText = new SDKString(0x1e, 0);
                Font2.loadText(font, topText);
                if (font == 0x255) {
                    topText = topText.replaceWithInt(position);
                } else {
                    bottomText = new SDKString();
                    Font2.loadText(0x256, bottomText);
                }
            }
            int value = computeValue(position);
            showPopup(topText, bottomText, value);
        }
    }

    /**
     * Drops the request while a banner is active or when itemId is -1; otherwise it fills the
     * popupTop buffer and shows it with no second line.
     */
    private void queueItem(int itemId, int value) {
        if (frameDelay != 0 || itemId == -1) {
            return;
        }
        popupTop = Font2.loadText(itemId, popupTop);
        showPopup(popupTop, null, value);
    }

    // Starts the banner unless one is already showing
    private void showPopup(SDKString top, SDKString bottom, int value) {
        if (frameDelay == 0) {
            popupTop = top;
            popupBottom = bottom;
            frameDelay = 1;
            if (value > 0) {
                bestTime = value;
            } else {
                bestTime = 0;
            }
        }
    }

    // Steps the banner: place, slide in, award the value, slide out
    private void clearMarks() {
        // A no-op while idle, so it is safe to call every frame.
        if (frameDelay == 0) return;
        switch (frameDelay) {
            case 1: {
                // The banner goes 108 pixels above the cursor cell when that cell is in the lower
                // half of the screen, and 108 pixels below it otherwise, and starts 40 pixels past
                // the right edge.
                if (cells[cursorRow][cursorCol].y > GameCore.screenHeight >> 1) {
                    nextRow = cells[cursorRow][cursorCol].y - 0x6C;
                } else {
                    nextRow = cells[cursorRow][cursorCol].y + 0x6C;
                }
                popupTextX = GameCore.screenWidth + 40;
                if (endState == -1) {
                    frameDelay = 2;
                } else {
                    popupTextX = -40;
                    frameDelay = 0;
                    popupTop = null;
                }
                animPos = 0;
                break;
            }
            case 2: {
                if (animPos < scoreSteps.length) {
                    int h = LayoutConstants.halfWidth;
                    // x = halfWidth + (screenWidth / 2 + 40) * percent / 100; with screenWidth 240
                    // and halfWidth 120, the steps 100, 60 and 1 give 280, 216 and 121.
                    popupTextX = h + ((GameCore.screenWidth >> 1) + 40) * scoreSteps[animPos] / 100;
                    animPos++;
                } else {
                    // After all 8 steps, animPos is set back to 7 so that the slide out reads
                    // scoreSteps from its last entry.
                    animPos = scoreSteps.length - 1;
                    popupTextX = LayoutConstants.halfWidth;
                    frameDelay = 4;
                }
                break;
            }
            case 4: {
                if (bestTime != 0) {
                    // The award effect is created once, placed under the value, and the value is
                    // saved in lastAward and then cleared, so renderPopup stops drawing the
                    // number.
                    ListItem effect = new ListItem();
                    effect.init(11, 19, popupTextX - 25, nextRow + Font2.getLineHeight() - 4, 34, 6, bestTime);
                    addFirst(effect);
                    lastAward = bestTime;
                    bestTime = 0;
                }
                frameDelay = 6;
                break;
            }
            case 6: {
                if (animPos > 0) {
                    int hw = LayoutConstants.halfWidth;
                    // Mirrors the slide in toward the left; animPos counts 7 down to 1, so the
                    // distance grows from 1 to 60 percent, and at 0 the banner parks at -40 and
                    // goes idle.
                    popupTextX = hw - ((GameCore.screenWidth >> 1) + 40) * scoreSteps[animPos] / 100;
                    animPos--;
                } else {
                    popupTextX = -40;
                    frameDelay = 0;
                    popupTop = null;
                }
                break;
            }
        }
    }

    // Draws the banner: background band, one or two text lines and the value
    private void renderPopup(GraphicsWrapper graphics) {
        // Only the moving and awarding states draw anything.
        switch (frameDelay) {
            case 1: break;
            case 0: break;
            case 3: break;
            case 5: break;
            case 2:
            case 4:
            case 6: {
                int textBarH = animPos;
                graphics.setColor(0x3E0000); // dark red
                if (popupTop == null) {
                    // The band is centred 32 pixels below nextRow when there is no text and 17
                    // below it with text, and grows and shrinks with animPos.
                    graphics.fillRect(0, nextRow + 32 - (textBarH >> 1), GameCore.screenWidth, textBarH);
                } else {
                    graphics.fillRect(0, nextRow + 17 - (textBarH >> 1), GameCore.screenWidth, textBarH);
                }
                int textY = nextRow;
                Font2.setFont(GameCore.fonts[4]);
                if (popupTop != null) {
                    if (popupBottom != null) {
                        graphics.setColor(0xFFFFFF);
                        int totalH = Font2.getLineHeight();
                        // With two lines the first one starts half a line above nextRow, so the
                        // pair sits around it.
                        textY -= totalH >> 1;
                        Font2.drawString(popupTop, popupTextX, textY, 0x11);
                        textY += Font2.getLineHeight();
                        Font2.drawString(popupBottom, popupTextX, textY, 0x11);
                    } else {
                        Font2.drawString(popupTop, popupTextX, textY, 0x11);
                    }
                }
                // The value is drawn under the text; without any text it is placed 24 pixels below
                // nextRow.
                if (bestTime != 0) {
                    textY += Font2.getLineHeight() - 4;
                    if (popupTop == null && popupBottom == null) {
                        textY = nextRow + 32 - 8;
                    }
                    GameCore.drawNumber(bestTime, popupTextX - 25, textY);
                }
                break;
            }
        }
    }

    /**
     * The clock of flag 0x80: the panel of sprite set 16 with one 10-pixel segment of the bar per
     * tickInterval left, and timerIcon on the last one.
     */
    private void drawSecondaryHud() {
        SpriteSet panelSprite = SpriteLoader.sprites[16];
        panelSprite.drawGroup(0, LayoutConstants.menuX, LayoutConstants.topY, 0);
        int segments = (int) ((maxTime - startTime + tickInterval - 1) / tickInterval);
        for (int i = 0; i < segments * 5; i++) {
            panelSprite.drawGroup(alarmOn ? 20 : 18, LayoutConstants.menuX + 13 + (i << 1), LayoutConstants.topY + 5, 0);
        }
        if (segments > 0) {
            timerIcon.draw(LayoutConstants.menuX + 13 + (segments - 1) * 10, LayoutConstants.topY + 6, 0);
        }
    }

    // The puzzle count of flag 0x200, in the colour already set: moves or cleared pieces, then the goal.
    private void drawStatus() {
        Font2.setFont(GameCore.fonts[0]);
        Font2.drawString(new SDKString(currentCount + " / " + goalCount), GameCore.screenWidth >> 1, 4, 17);
    }

    // Draws the HUD elements selected by the flags bitfield
    private void renderHud() {
        GraphicsWrapper canvas = SpriteSet.getCanvas();
        SpriteSet hudSprite = SpriteLoader.sprites[15];
        // Slide-in offsets in modes 3 and 11
        int animOffX = 0, animOffY = 0, animOffYTimer = 0;
        // In mode 3 stage 4 the offsets shrink as animStep rises to 6, sliding the HUD parts in
        // (animStep 2 gives animOffX -44); in mode 11 stage 5 they grow with animStep, sliding the
        // parts out.
        if (mode == 3 && animStage == 4) {
            animOffX = -11 * (6 - animStep);
            animOffY = LayoutConstants.rowSpacing * (6 - animStep);
            animOffYTimer = LayoutConstants.counterSlideStep * (6 - animStep);
        } else if (mode == 11) {
            int step = (animStage == 5) ? animStep : 0;
            animOffX = -11 * step;
            animOffY = LayoutConstants.rowSpacing * step;
            animOffYTimer = LayoutConstants.counterSlideStep * step;
        }
        // === Reward counter and combo bar ===
        if (hasAnyBlockFlag(goalType, 0x2000)) {
            hudSprite.drawGroup(0, -1 + animOffX, 0, 0);
            // While the reward is counting up, each frame adds shakeStep, clamps the delta at 0,
            // and flashes the band behind the number between two colours every 2 flashTick ticks.
            if (lastDelta < 0) {
                lastDelta += shakeStep;
                if (lastDelta > 0) {
                    lastDelta = 0;
                    shakeStep = 0;
                }
                if (flashTick % 4 < 2) canvas.setColor(0xFFCF00);
                else canvas.setColor(0xFF6300);
                canvas.fillRect(33, 5, 83, 15);
            }
            GameCore.drawNumber((long) (baseReward + lastDelta), 34 + animOffX, 6);
            if (combo > 0) {
                hudSprite.drawGroup(3 + (combo % 6), -1, 0, 0);
                if (animating) {
                    hudAnimation.draw(-1, 0, 0);
                }
                GameCore.drawNumber((long) combo, 15, 12);
                // The bar is 1.2 times barWidth, in integers, and starts at x 18, but the clip
                // rectangle begins at x 33, so the first 15 pixels stay hidden; the old clip is
                // restored afterward so later drawing is not cut.
                int barHeight = barValue * 12 / 10;
                int clipX = 33, clipY = 24, clipW = 78, clipH = 9;
                // Save existing clip bounds before modifying
                int savedClipX = canvas.getClipX();
                int savedClipY = canvas.getClipY();
                int savedClipWidth = canvas.getClipWidth();
                int savedClipHeight = canvas.getClipHeight();
                canvas.setClipRect(clipX, clipY, clipW, clipH);

                canvas.setColor(0xFF7800);
                canvas.fillRect(18, 24, barHeight, 9);
                canvas.setColor(0xFFF6D4);
                canvas.fillRect(18, 25, barHeight, 1);
                canvas.setColor(0xFFB757);
                canvas.fillRect(18, 26, barHeight, 6);
                canvas.setColor(0xFF7800);
                canvas.fillRect(18, 27, barHeight, 4);
                canvas.setClipRect(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
            }
        }
        // === Left/right counters ===
        else if (hasAnyBlockFlag(goalType, 0x4)) {
            int leftSprite, rightSprite;
            // Mode 3 fixes the offset; autoMatch slides the counters left by 6 per frame to -22,
            // and otherwise they slide right to 10, running from -22 through -16, -10, -4, 2, 8
            // and 14 before clamping.
            if (mode == 3) {
                slideOffset = -6;
                leftSprite = 12;
                rightSprite = 14;
            } else if (autoMatch) {
                leftSprite = 12;
                rightSprite = 15;
                if (slideOffset > -22) slideOffset -= 6;
                else slideOffset = -22;
            } else {
                leftSprite = 13;
                rightSprite = 14;
                if (slideOffset < 10) slideOffset += 6;
                else slideOffset = 10;
            }
            int leftX = 32 + slideOffset;
            int rightX = 140 + slideOffset;
            int leftSpriteY = 32;
            int leftTextX = leftX + 28;
            int leftTextY = leftSpriteY + 6;
            int rightTextX = rightX + 12;
            int rightTextY = leftSpriteY + 6;
            hudSprite.drawGroup(leftSprite, leftX, leftSpriteY, 0);
            hudSprite.drawGroup(rightSprite, rightX, leftSpriteY, 0);
            SpriteSet innerSprite = SpriteLoader.sprites[88];
            innerSprite.drawGroup(0, leftX, leftSpriteY, 0);
            GameCore.drawNumber((long) leftValue, leftTextX, leftTextY);
            GameCore.drawNumber((long) rightValue, rightTextX, rightTextY);
            // The right inner sprite is replaced by the first flag found among 0x400, 0x800 and
            // 0x1000, and otherwise stays sprite 88.
            if (hasBlockFlag(goalType, 0x400)) {
                innerSprite = SpriteLoader.sprites[89];
            } else if (hasBlockFlag(goalType, 0x800)) {
                innerSprite = SpriteLoader.sprites[90];
            } else if (hasBlockFlag(goalType, 0x1000)) {
                innerSprite = SpriteLoader.sprites[91];
            }
            innerSprite.drawGroup(0, rightX, leftSpriteY, 0);
        }
        // === Counter label ===
        if (hasBlockFlag(goalType, 0x8)) {
            hudSprite.drawGroup(2, LayoutConstants.counterPanelX + animOffYTimer, 0, 0);
            Font2.setFont(GameCore.fonts[0]);
            SpriteSet digitSprite = SpriteLoader.sprites[52];
            digitSprite.drawGroup(0, LayoutConstants.counterIconX + animOffYTimer, 3, 0);
            String numStr = new StringBuffer(": ").append(collectedCount).toString();
            SDKString countText = new SDKString(numStr);
            System.out.println(countText + "1111111");
            canvas.setColor(0xFFFFFF);
            Font2.drawString(countText, LayoutConstants.counterTextX + animOffYTimer, 8, 0x14);
        }

        // === Indicator row ===
        if (hasBlockFlag(goalType, 0x40)) {
            hudSprite.drawGroup(1, 195 + animOffYTimer, 2, 0);
            // Draws lockedTypes indicators from sprite sets 45 + lowestLockedType onward, all at
            // the same spot, using group 9 where the matching comboMask bit is set and group 28
            // where it is not.
            int spriteIdx = 45 + lowestLockedType;
            for (int i = 0; i < lockedTypes; i++) {
                SpriteSet digitSprite = SpriteLoader.sprites[spriteIdx + i];
                boolean isFilled = (comboMask & (1 << i)) != 0;
                if (isFilled) digitSprite.drawGroup(9, 204 + animOffYTimer, 2, 0);
                else digitSprite.drawGroup(28, 204 + animOffYTimer, 2, 0);
            }
        }
        // === Status ===
        if (hasBlockFlag(goalType, 0x200)) {
            canvas.setColor(0x9F9333);
            drawStatus();
        }
        // === Icons, footer text and timer bar ===
        if (hasBlockFlag(goalType, 0x4000)) {
            // seconds = 5 - (elapsedMs / 1000 - 1) / 50, floored at 0; 120000 ms gives 119 / 50 =
            // 2 and so 3 icons, and under one second Java's truncating division gives the full 5.
            short seconds = (short) (5 - (int) ((elapsedMs / 1000L - 1L) / 50L));
            if (seconds < 1) seconds = 0;
            boolean typeing = (mode == 4);
            // The countdown flash shows only in mode 4, in the last 5 seconds of each 50-second
            // period, and on alternate 250 ms spans, since bit 1 of deadline / 125 flips every 250
            // ms.
            boolean tick = (elapsedMs / 1000L % 50L) >= 45L && (deadline / 125L & 2L) == 0L;
            boolean showCountdown = typeing & tick;
            hudSprite.drawGroup(16, 162 + animOffYTimer, 1, 0);
            if (!showCountdown || seconds == 0) {
                GameCore.drawDigits(timeText.toString(), 194 + animOffYTimer, 21);
            }
            SpriteSet iconSprite = SpriteLoader.sprites[9];
            for (int i = 0; i < 5; i++) {
                iconSprite.drawGroup(20, 165 + animOffYTimer + (i * 13) + 3, 4, 0);
                if (i < seconds) {
                    iconSprite.drawGroup(21, 165 + animOffYTimer + (i * 13) + 3, 4, 0);
                }
                if (i == seconds - 1 && showCountdown) {
                    iconSprite.drawGroup(20, 165 + animOffYTimer + (i * 13) + 2, 4, 0);
                }
            }
            SpriteSet panelSprite = SpriteLoader.sprites[16];
            panelSprite.drawGroup(0, LayoutConstants.menuX, LayoutConstants.topY + animOffY, 0);
            // The bar is up to 120 pixels wide when deadline equals maxTime, drawn in 2-pixel
            // segments; deadline 30000 against maxTime 60000 gives 60 pixels and 30 segments.
            int timerWidth = (int) ((deadline * 120L) / (long) maxTime);
            if (timerWidth < 0) timerWidth = 0;
            if (timerWidth > 0) {
                int segCount = timerWidth >> 1;
                int timerSprite;
                // Blink the bar during the last five seconds
                if (mode != 3 && deadline - 5000L < 0L && (deadline / 125L & 2L) == 0L) {
                    timerSprite = 20;
                    alarmOn = true;
                } else {
                    timerSprite = 18;
                    alarmOn = false;
                }
                int tx = LayoutConstants.menuX + 13;
                int ty = LayoutConstants.topY + 6 + animOffY - 1;
                for (int i = 0; i < segCount; i++) {
                    panelSprite.drawGroup(timerSprite, tx, ty, 0);
                    tx += 2;
                }
                // Bonus time, drawn back from the end of the bar
                if (bonusMs > 0L) {
                    int remainW = (int) ((bonusMs * 120L) / maxTime);
                    if (remainW < 0) remainW = 0;
                    int remainSegs = (remainW >> 1) + 1;
                    for (int i = 0; i < remainSegs; i++) {
                        panelSprite.drawGroup(19, tx, ty, 0);
                        tx -= 2;
                    }
                }
            }
            // Returns early, so the 0x80 secondary HUD is skipped whenever the 0x4000 bit is set.
            return;
        }
        if (hasBlockFlag(goalType, 0x80)) {
            drawSecondaryHud();
        }
    }
}
