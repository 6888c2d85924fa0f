/*
 * Keeps the state of one puzzle board: a rows-by-cols grid of Actor cells with a parallel
 * cellFlags grid, plus timers, score fields and the text and tile buffers for each screen.
 * enterState changes the screen mode: it first does the exit work for the old mode, then builds
 * the buffers for the new one, then stores the mode and hands two soft-key ids to
 * GameCore.setKeyCodes. setState runs the play-state machine, where moving from state 2 or 4 into
 * state 3 can start the animator2 animation and, in gameMode 3, push the deadline back. setPhase
 * sets the animation stage and resets the cells. updateStats, reached from mode 9, fills the
 * static grid with result lines. startTransition sets up the values for the sliding overlay.
 */
package unnamed;

public final class GameBoard {
	public boolean paused = false;
	public static final int[] tileFlags = {15, 15, 15, 7,
		7, 274, 82, 274,
		7, 7, 7, 7,
		7, 15, 7, 18,
		130, 274, 305, 305,
		305, 305, 305, 305,
		305, 305, 305, 305,
		305, 305, 305, 305,
		305, 305
	};
	public static final byte[] PENALTY_TABLE = {3, 64, 5,
		32, 19, 8,
		3, 3, 3
	};
	/**
	 * Twenty-four consecutive ids from 362 to 385, so the entry at index i is 362 + i.
	 */
	public static final short[] tileIds = {362, 363, 364, 365, 366, 367, 368, 369, 370, 371, 372, 373, 374, 375, 376, 377, 378, 379, 380, 381, 382, 383, 384, 385};
	public static final byte[] bonusTable;
	public static final short[] PALETTE;
	public byte gameMode = -1;

	/**
	 * cursorRow and cursorCol pick the current level: in gameModes 1 and 2, cursorRow picks a text
	 * base and cursorCol is added to it. The starting -1 matches no case in those switches.
	 */
	private byte cursorRow = -1;
	private byte cursorCol = -1;
	private byte ctrlState = -1;
	private byte ghostRotation = -1;
	private byte ghostX = -1;
	private boolean moved = false;
	private byte cellA;
	private byte flags;
	private int cellCount;
	private int bonus;
	private int hintA;
	private int cellIcon;
	private int cellOffset;
	private long maxTime = 0L;
	/**
	 * cells and cellFlags are both walked as rows by cols. When state 3 is entered, each cell
	 * whose flag is nonzero gets a new animation sequence.
	 */
	private Actor[][] cells;
	private int[][] cellFlags;
	private int rows = 0;
	private int cols = 0;
	private int mode;
	private int state;
	private int subState = -1;
	private int idleTicks;
	private byte animStage;
	private byte diagonalIndex = 0;
	private int animStep;
	public int moves = 0;
	private int pendingA = 0;
	private int bestScore = 0;
	private int comboBase = 0;
	private byte pendingEvent = -1;
	private boolean hasBonus2 = false;
	private boolean bonusActive;
	private boolean autoPlay;
	public static int frameCounter;
	public static int counter2;
	private long startTime;
	private long deadline;
	private long elapsedMs;
	private long bonusMs;
	private int cursorRow2;
	private int cursorCol2;
	private int boardShape;
	private int boostType = 0;
	private int boostStage = 0;
	private int boostLevel;
	private int dialogHeight;
	private int fadeStep;
	private int color;
	private int dialogTextId = -1;
	private int offsetAccum;
	private int offsetStep;
	private int comboCount2;
	private int baseReward = 0;
	private int bonusPending = 0;
	private int baseScore = 0;
	private int comboA = 0;
	private int comboB = 0;
	public static boolean paused2;
	private boolean cascading = false;
	public int leftValue = 0;
	public int rightValue = 0;
	private int hintKind;
	private int hintColor;
	private int hintCount;
	private boolean hasBoost = false;
	private int boxIndexA = -1;
	private int boxIndexB = -1;
	/**
	 * Result lines are written by updateStats, and -1 marks a line that is not shown. Index 3
	 * holds the total in gameModes 0 and 1.
	 */
	public static int[] grid;
	private int scoreOffset = 0;
	private int scoreScale = 0;
	private int panelHeight = 0;
	private SDKString background;
	public static final int[] levelTable;
	public static int[] achievements;
	private boolean animating = false;
	private Animation animator2;
	private byte bufferState;
	private long hintTimer = 0L;
	private SDKString headerText = new SDKString();
	private SDKString footerText = new SDKString();
	private short[] frameA = null;
	private short[] boardTiles;
	private SDKString boardTitle = null;
	private int buttonId;
	private short[] menuTiles = null;
	public boolean exitRequested = false;
	public boolean finished = false;
	public int[] flagBits = new int[8];
	private int lastRow = -1;
	private int endState = -1;
	private SDKString listText;
	private short[] fontWidths;
	private short[] backgroundTiles;
	public static int activeFlags;
	public static int currentFlag;
	public static boolean currentFlagForced;
	public int speed = 1;
	public boolean holdUsed = false;
	public int ghostCount = 0;
	public static int frameDelay;
	public int hideTimer;

	/**
	 * Ids that a case leaves unset stay -1 when they reach setKeys, so modes without a case, such
	 * as 3 or 10, pass -1 for both keys.
	 */
	private void enterState(int newMode) {
		int keyA = -1;
		int keyB = -1;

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
				background = new SDKString(30, 0);
				// The title text id is baseId + cursorCol, with baseId chosen by cursorRow. For
				// example, row 1 and column 2 give 546 + 2 = 548. A row outside 0..4 leaves baseId
				// at -1.
				if (gameMode == 2 || gameMode == 1) {
					int baseId = -1;
					switch (cursorRow) {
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
					Font2.loadText(textId = baseId + cursorCol, background);
				} else {
					// Other modes show text 37 with the 1-based level number in it, so cursorCol 0
					// shows 1.
					Font2.loadText(37, background);
					background = background.replaceWithInt(cursorCol + 1);
				}

				boolean withIcon = false;
				int iconId = -1;
				// In gameMode 1, hintKind and hintColor come from loadCellData. Kinds 1 to 7 show
				// icon hintColor, and kinds 0 and 8 show none. Any other kind keeps the defaults
				// of no icon and -1.
				if (gameMode == 1) {
					loadCellData(ctrlState, cursorRow, cursorCol);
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
					// ghostRotation must be a valid index into bonusTable here; with its starting
					// value of -1 the array access throws.
					switch (bonusTable[ghostRotation]) {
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
				Font2.loadText(hintA, headerText);
				int widthB = widthA + headerText.length;
				if (ctrlState == 1 && gameMode == 1) {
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
				Font2.loadText(hintA, headerText);
				body.append(headerText);
				// gameMode 0 gets only text 60, a separator and the hint text. The measured size
				// still counts the remaining parts, so the buffer is never too small.
				if (gameMode != 0) {
					body.appendString("||");
					if (ctrlState == 1 && gameMode == 1) {
						Font2.loadText(36, headerText);
						body.append(headerText);
						body.appendString("|");
						// With ctrlState 1 in gameMode 1 and cursorRow 2, hintCount is put into
						// the cellIcon text through a separate buffer of capacity 100.
						if (cursorRow == 2) {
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

				boardTitle = body;
				// The box is 100 pixels shorter than the screen (44 + 24 + 12 + 20); a 320-pixel
				// screen gives 220. Its width is screenWidth - 8.
				int boxHeight = GameCore.screenHeight - 44 - 24 - 12 - 20;
				boardTiles = GameCore.layoutTextWithNumber(GameCore.screenWidth - 8, boxHeight, background, boardTitle, 0, 0, withIcon, iconId);
				// The icon choice is kept so that mode 15 redraws the hint frame with the same
				// icon.
				hasBoost = withIcon;
				boxIndexA = iconId;
				break;
			}
			case 3:
				setPhase((byte) 1);
				break;
			case 4:
				// keyA is 5 only when gameMode 1 has a bonus, 7 in gameMode 2, and -1 otherwise.
				// keyB is always 2.
				if (gameMode == 1) {
					if (hasBonus()) {
						keyA = 5;
					}
				} else if (gameMode == 2) {
					keyA = 7;
				} else {
					keyA = -1;
				}

				keyB = 2;
				break;
			case 5:
				// A mask test on the static currentFlag picks key pair (5, 3) or (0, -1).
				if ((currentFlag & 0x381000) != 0) {
					keyA = 5;
					keyB = 3;
				} else {
					keyA = 0;
					keyB = -1;
				}
				break;
			case 6:
				keyA = 0;
				keyB = 1;
				GameCore.stopAllSounds();
				break;
			case 7:
				frameCounter = 0;
				keyA = 0;
				keyB = 1;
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
					GameCore.setLevelBit(cursorRow, cursorCol, ctrlState);
					// When the bit for cursorRow and this ctrlState is not yet set and ctrlState
					// is not 1, a true result from setBit collects a reward with menuIndex 0 for
					// ctrlState 0 and 2 otherwise. If setBit returns false, ctrlState 0 with
					// variant 1 already done and finished set collects with menuIndex 1. Every
					// other outcome sets lastKey 15.
					if (!GameCore.isRegionCleared(cursorRow, ctrlState) && ctrlState != 1) {
						if (GameCore.markLevelCleared(cursorRow, cursorCol, ctrlState)) {
							GameCore.pendingX = 9;
							GameCore.pendingMode = 14;
							if (ctrlState == 0) {
								GameCore.pendingY = 0;
							} else {
								GameCore.pendingY = 2;
							}
							GameCore.applyRegionRewards();
						} else if (ctrlState == 0 && GameCore.isRegionCleared(cursorRow, 1) && finished) {
							GameCore.pendingX = 9;
							GameCore.pendingMode = 14;
							GameCore.pendingY = 1;
							GameCore.applyRegionRewards();
						} else {
							GameCore.pendingMode = 15;
						}
					} else if (ctrlState == 1 && GameCore.isRegionCleared(cursorRow, ctrlState)) {
						GameCore.pendingX = 9;
						GameCore.pendingMode = 14;
						GameCore.pendingY = 1;
						GameCore.applyRegionRewards();
					} else {
						GameCore.pendingMode = 15;
					}
				} else if (gameMode == 2) {
					byte slot = (byte)GameCore.setBonusBit(cursorRow, cursorCol);
					if (GameCore.markBonus(cursorRow, cursorCol)) {
						// Once a region is complete, lastKey 16 is used only when the region limit
						// sum equals the count of set entries and achievement 2 is not yet
						// recorded. Otherwise lastKey is 15.
						if (GameCore.sumRegionSizes(2) == GameCore.countBonuses() && !GameCore.isToggleSet(2, false)) {
							GameCore.pendingMode = 16;
							GameCore.pendingX = 9;
						} else {
							GameCore.pendingMode = 15;
						}
					} else {
						// For an incomplete region, cursorCol moves to the limit of the slot that
						// setRegionBit returned, and keyB 3 is offered.
						cursorCol = GameCore.findFirstMissing(cursorRow, (int) slot);
						moved = false;
					}
					updateStats();
					keyA = 0;
					if (!moved) {
						keyB = 3;
					} else {
						keyB = -1;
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
					keyA = 0;
					GameCore.pendingMode = 13;
					GameCore.raiseRank(cursorCol);
					// gameMode 3 moves cursorCol forward up to 11. From 11 on it ends with lastKey
					// 16, or 17 if achievement 3 is already set, and only 17 clears keyB.
					if (cursorCol < 11) {
						++cursorCol;
						moved = false;
					} else if (!GameCore.isToggleSet(3, false)) {
						GameCore.pendingMode = 16;
						GameCore.pendingX = 9;
					} else {
						GameCore.pendingMode = 17;
					}

					if (GameCore.pendingMode == 17) {
						keyB = -1;
					} else {
						keyB = 3;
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
				keyA = 0;
				keyB = 1;
				int spriteA = -1;
				int spriteB = -1;
				// Only boxIndexB values 6 to 9 pick ids; any other value passes -1 for both.
				switch (boxIndexB) {
				case 6:
					spriteA = 13;
					spriteB = 517;
					break;
				case 7:
					spriteA = 9;
					spriteB = 612;
					break;
				case 8:
					spriteA = 595;
					spriteB = 612;
					break;
				case 9:
					spriteA = 14;
					spriteB = 15;
					break;
				}

				backgroundTiles = GameCore.layoutTextIdsWithNumber(GameCore.screenWidth, GameCore.screenHeight >> 1, spriteA, spriteB, 0, 0, false, -1);
				break; }
			case 14:
				keyA = 0;
				keyB = 1;
				break;
			case 15:
				frameA = GameCore.layoutTextIdsWithNumber(GameCore.screenWidth - 8, 100, 60, hintA, 0, 0, hasBoost, boxIndexA);
				keyB = 1;
				break;
			case 16: {
				keyB = 1;
				Font2.setFont(GameCore.fonts[0]);
				SDKString[] parts;
				(parts = new SDKString[2])[0] = new SDKString();
				parts[1] = new SDKString();
				switch (gameMode) {
					case 0:
						buttonId = 594;
						Font2.loadText(buttonId, listText);
						listText = listText.replaceWith(Font2.loadText(615, (SDKString)null));
						break;
					case 1:
						buttonId = 593;
						break;
					case 2:
						buttonId = 591;
						break;
					case 3:
						buttonId = 592;
						Font2.loadText(buttonId, listText);
						listText = listText.replaceWith(Font2.loadText(615, (SDKString)null));
						break;
					default:
						buttonId = 59;
						break;
				}

				if (gameMode != 3 && gameMode != 0) {
					Font2.loadText(buttonId, listText);
					Font2.loadText(614, parts[0]);
					Font2.loadText(615, parts[1]);
					listText = listText.replace(parts);
				}

				System.out.println(new StringBuffer().append(listText).append("!!!!").toString());
				// The menu height is half the screen minus two line heights of font 0.
				menuTiles = GameCore.layoutTextWithNumber(LayoutConstants.panelX, (GameCore.screenHeight >> 1) - (Font2.getLineHeight() << 1), null, listText, 0, 0, false, -1);
				break; }
			case 17:
				// boardShape 0 leaves both keys at -1; shapes 1 to 3 use (0, 1).
				if (boardShape == 0) {
					;
				} else if (boardShape == 1) {
					keyA = 0;
					keyB = 1;
				} else if (boardShape == 2) {
					keyA = 0;
					keyB = 1;
				} else if (boardShape == 3) {
					keyA = 0;
					keyB = 1;
				}
				break;
			case 18:
				SpriteLoader.loadSprite(88);
				// cellA is set from gameMode: 25 for gameMode 3, and 20 to 24 for cursorRow 0 to 4
				// in gameMode 2. In other cases the previous cellA is loaded.
				cellOffset = readShortValue(gameMode, ctrlState, cursorRow, cursorCol);
				backgroundTiles = GameCore.layoutTextIdsWithNumber(GameCore.screenWidth - 8, LayoutConstants.lowestY, 431, cellOffset, 0, 0, false, -1);
				if (gameMode == 3) {
					cellA = 25;
				} else if (gameMode == 2) {
					if (cursorRow == 0) {
						cellA = 20;
					} else if (cursorRow == 1) {
						cellA = 21;
					} else if (cursorRow == 2) {
						cellA = 22;
					} else if (cursorRow == 3) {
						cellA = 23;
					} else if (cursorRow == 4) {
						cellA = 24;
					}
				}

				SpriteLoader.loadSprite(cellA);
				keyA = 0;
				keyB = -1;
				break;
			case 19:
				keyA = 0;
				keyB = 1;
				break;
		}

		// The mode is stored only after the entry work, so the exit switch at the top of the next
		// call sees this mode. The key ids are cast to byte for setKeys.
		this.mode = newMode;
		GameCore.setKeyCodes((byte) keyA, (byte) keyB);
	}

	// Fills the score breakdown lines and the stored stats, then sizes the result panel.
	private void updateStats() {
		int idx;
		// Every line is reset to -1 first, so lines from an earlier result never count toward the
		// panel height.
		for (idx = 0; idx < grid.length; ++idx) {
			grid[idx] = -1;
		}

		if (hasAnyBlockFlag(flags, 2)) {
			grid[4] = cellCount;
		}

		int levelValue;
		if (hasAnyBlockFlag(flags, 64)) {
			// Subtraction binds before the shift, so the index is (comboBase - 18) / 4; comboBase
			// 26 gives index 2. comboBase must be at least 18 here.
			levelValue = levelTable[comboBase - 18 >> 2];
			grid[5] = levelValue;
		}

		if (hasAnyBlockFlag(flags, 8) && !hasAnyBlockFlag(flags, 512)) {
			grid[6] = pendingA;
			achievements[1] = pendingA;
		}

		if (hasAnyBlockFlag(flags, 4)) {
			// flags 2 gives text 486, flags 3 gives 487, and any other value gives 488.
			levelValue = flags == 2 ? 486 : (flags == 3 ? 487 : 488);
			grid[7] = levelValue;
		}

		if (hasAnyBlockFlag(flags, 4)) {
			grid[8] = leftValue - rightValue;
		}

		if (hasAnyBlockFlag(flags, 32)) {
			grid[9] = bestScore;
		}

		if (gameMode != 2) {
			if (hasAnyBlockFlag(flags, 4)) {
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
			if (hasBonus() && gameMode == 1) {
				// The 15000 bonus applies only in gameMode 1 with a bonus and hasBonus2 false.
				bonusScore = hasBonus2 ? 0 : 15000;
				grid[2] = bonusScore;
			}

			grid[3] = grid[0] + grid[1] + bonusScore;
			// This overwrites the achievements[6] value set above with the full total.
			achievements[6] = grid[3];
			achievements[2] = (int) (startTime / 1000L);
			achievements[7] = (int) (maxTime / 1000L - startTime / 1000L);
		}

		if (gameMode == 1 && !hasAnyBlockFlag(flags, 4) && hasBonus()) {
			grid[10] = moves;
		}

		if (!hasAnyBlockFlag(flags, 516)) {
			achievements[0] = baseScore;
		}

		if (gameMode == 1 || gameMode == 0) {
			// The rating is total / 20000 capped at 5. For example, 87000 gives 4 and 130000 gives
			// 5.
			short rating = (short) (grid[3] / 20000 > 5 ? 5 : grid[3] / 20000);
			if (gameMode == 1) {
				GameCore.recordRegionScore(cursorRow, cursorCol, ctrlState, rating);
				GameCore.setSelectedItem(moves);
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
			footerText = new SDKString(buffer.toString());
			short stars;
			// stars = 5 - (seconds - 1) / 50 with truncation, and results below 1 become 0. For
			// example, 120 s gives 5 - 2 = 3, 1 to 50 s give 5, and 251 s gives 0.
			if ((stars = (short) (5 - (int) ((elapsedMs / 1000L - 1L) / 50L))) < 1) {
				stars = 0;
			}

			GameCore.recordAdventureScore((int) cursorCol, stars);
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
					if (hasBlockFlag(flags, 8192) && (pendingEvent == 0 || pendingEvent == 2)) {
						if (bufferState != -1 && bufferState != 2) {
							if (bufferState == 1) {
								tickCounter();
								animator2.play(SpriteLoader.sprites[15], 0, false, false, false);
								animating = true;
								setBufferState((byte) 3);
							}
						} else {
							tickCounter();
							animating = true;
							animator2.play(SpriteLoader.sprites[15], 0, false, false, false);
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
						if (!cascading && hasBlockFlag(flags, 8192)) {
							if (bufferState != -1 && bufferState != 2) {
								if (bufferState == 0) {
									tickCounter();
									animating = true;
									animator2.play(SpriteLoader.sprites[15], 0, false, false, false);
								} else if (bufferState == 1) {
									tickCounter();
									animating = true;
									animator2.play(SpriteLoader.sprites[15], 0, false, false, false);
									setBufferState((byte) 3);
								} else if (bufferState == 3) {
									tickCounter();
									animator2.play(SpriteLoader.sprites[15], 0, false, false, false);
									animating = true;
								}
							} else {
								tickCounter();
								animator2.play(SpriteLoader.sprites[15], 0, false, false, false);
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
				animator2.play(SpriteLoader.sprites[15], 0, false, false, false);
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
					setPaused(true);
				}

				// Hints are refreshed only while bonusActive and hintTimer is under 30000.
				if (bonusActive && hintTimer < 30000L && prevState != 2) {
					endHint();
					showHints();
				}

				lockCell(cursorRow2, cursorCol2);
				break;
			case 2:
				if (pendingEvent == 0 || pendingEvent == 2) {
					setPaused(false);
				}
				break;
			case 3:
				// Each entry adds (comboA - 2) * 5, floored at 0. For example, comboA 5 adds 15
				// and comboA 0 takes away 10.
				bonusPending += (comboA - 2) * 5;
				if (bonusPending < 0) {
					bonusPending = 0;
				}

				for (int row = 0; row < rows; ++row) {
					for (int col = 0; col < cols; ++col) {
						if (cellFlags[row][col] != 0) {
							cells[row][col].animation.variant = comboA + comboB;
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
				// Phases 8 and 9 switch the dialog through setState2 and clear the dialog text.
				setState2(4);
				dialogTextId = -1;
				break;
			case 9:
				setState2(5);
				dialogTextId = -1;
		}
	}

	// A type of 4 or a stage of 2 leaves that part unchanged.
	private void startTransition(int type, int stage) {
		// A stage of 1 also enters mode 17, which sets keys from boardShape.
		if (stage != 2) {
			this.boostStage = stage;
			if (this.boostStage == 1) {
				enterState(17);
			}
		}

		if (type != 4) {
			Font2.setFont(GameCore.fonts[4]);
			this.boostType = type;
			// Switching the overlay type selects font 4 and resets comboCount2.
			comboCount2 = 0;
			switch (this.boostType) {
				case 1:
					offsetAccum = 0;
					// Type 1 moves a third of half the screen width per step, 40 pixels on a
					// 240-wide screen. boardShape 0 reverses the direction and starts at the right
					// edge. boostLevel 1 or 2 sets fadeStep 3 or 6, and other levels keep the
					// earlier color and fadeStep.
					offsetStep = (GameCore.screenWidth >> 1) / 3;
					if (boardShape == 0) {
						offsetStep = -offsetStep;
						offsetAccum = GameCore.screenWidth;
					}

					dialogHeight = 0;
					if (boostLevel == 1) {
						color = 3342336;
						fadeStep = 3;
					} else if (boostLevel == 2) {
						color = 3342336;
						fadeStep = 6;
					}
					break;
				case 2:
					// Type 2 stays centered, with no movement and no fade.
					offsetAccum = GameCore.screenWidth >> 1;
					offsetStep = 0;
					fadeStep = 0;
					break;
				case 3:
					// Type 3 starts centered and moves a third of the screen width per step, 80 on
					// a 240-wide screen. Its fade step is negative: -3 for level 1 and -6 for
					// level 2.
					offsetAccum = GameCore.screenWidth >> 1;
					offsetStep = GameCore.screenWidth / 3;
					if (boardShape == 0) {
						offsetStep = -offsetStep;
					}

					if (boostLevel == 1) {
						fadeStep = -3;
					} else if (boostLevel == 2) {
						fadeStep = -6;
						color = 3342336;
					}
			}
		}

	}
}
