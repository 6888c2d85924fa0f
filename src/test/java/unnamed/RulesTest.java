package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulated.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the jobs rest on: text, saved progress, rewards, the board and the data, each through
 * the game's own classes. The MIDlet's frame loop is stopped at once, and the test runs frames.
 */
public class RulesTest {
	@BeforeClass
	public static void startGame() throws Exception {
		start();
		stopLoop();
	}

	static Object text(String s) throws Exception {
		return make("SDKString", s);
	}

	@Test
	public void textWrapsAtTheWidthAndAtTheBar() throws Exception {
		call("Font2", "setFont", ((Object[]) get("GameCore", "fonts"))[0]);
		Object text = text("one two three|four");
		int width = (Integer) call("Font2", "stringWidth", text("one two "));
		short[] lines = (short[]) call("Font2", "wrapText", text, null, width, (short) '|');
		// "one two " fits, "three" goes on the next line, and the bar starts a third
		assertArrayEquals(new short[] {3, 0, 8, 14, 18, 0}, lines);
		assertArrayEquals(new short[] {1, 0, 3, 0}, (short[]) call("Font2", "wrapText", text("abc"), null, 1000, (short) '|'));
	}

	@Test
	public void textLoadsWithItsArgumentsReplaced() throws Exception {
		Object level = call("Font2", "loadText", 37, text(""));
		assertEquals("Level 7", call(call(level, "replaceWithInt", 7), "toString"));
		Object help = call("Font2", "loadText", 59, null);
		Object[] args = (Object[]) java.lang.reflect.Array.newInstance(type("SDKString"), 2);
		args[0] = call("Font2", "loadText", 614, null);
		args[1] = call("Font2", "loadText", 615, null);
		String replaced = (String) call(call(help, "replace", (Object) args), "toString");
		assertTrue(replaced, replaced.contains("Press the fire key or the 5 key"));
		// the header names one language, and its name is text 0
		assertEquals(1, get("GameCore", "headerValue"));
		assertEquals("English", call(call("Font2", "getLanguageName", 0, 0, null), "toString"));
		assertEquals("two", call(make("SDKString", "one two".toCharArray(), 4, 3), "toString"));
	}

	@Test
	public void everySpriteSlotLoads() throws Exception {
		Object[] sprites = (Object[]) get("SpriteLoader", "sprites");
		for (int slot = 0; slot < sprites.length; slot++) {
			call("SpriteLoader", "loadSprite", slot);
			Object set = sprites[slot];
			assertNotNull("groups of slot " + slot, field(set, "groupOffsets"));
			assertNotNull("pieces of slot " + slot, field(set, "pieceOffsets"));
			// slot 97 reads the frame stream of 26-32 as an image, which gives none
			assertTrue("frames of slot " + slot, slot == 97 || field(set, "frameImages") != null || field(set, "pixelData") != null);
		}
		for (int chapter = 0; chapter < 5; chapter++) {
			call("SpriteLoader", "loadPaletteEntry", 33, chapter);
			assertNotNull(field(sprites[33], "frameImages"));
		}
	}

	@Test
	public void shadedPixelsKeepAFullWeightAndScaleByAnyOther() throws Exception {
		call("SpriteLoader", "loadSprite", 0);
		Object set = ((Object[]) get("SpriteLoader", "sprites"))[0];
		// colour 0 has the full weight 255, colour 1 the weight 200 and a red offset of 128
		byte[] shades = {(byte) 255, 0, 0, 0, (byte) 200, (byte) 128, 0, 0};
		int[] dest = {0x102030, 0x102030, 0x102030};
		// a run of two of colour 0, then one pixel of colour 1
		call(set, "shadeRlePixels", new int[] {0xff0000, 0xff00}, shades, new byte[] {(byte) 0x81, 0, 1}, 0, 3, dest, 0, 0, 1, 1, 0, 3);
		assertArrayEquals(new int[] {0x102030, 0x102030, 0x0c1926}, dest);
	}

	static Object board() throws Exception {
		return get("GameCore", "board");
	}

	static int b(String name) throws Exception {
		return ((Number) field(board(), name)).intValue();
	}

	/** Runs the board's loading phases as GameCore does, surfacing what they throw. */
	static void load() throws Exception {
		for (int i = 0; i < 20 && b("loadPhase") != 15; i++)
			call(board(), "update", 50L);
		assertEquals(15, b("loadPhase"));
	}

	@Test
	public void everyLevelOfEveryModeLoads() throws Exception {
		int[] levels = {6, 7, 7, 7, 8};
		for (byte quest = 0; quest < 5; quest++) {
			for (byte level = 0; level < levels[quest]; level++) {
				for (byte difficulty = 0; difficulty < 3; difficulty++) {
					call("GameCore", "startGame", (byte) 1, quest, level, difficulty);
					load();
					assertEquals(0, b("goalType"));
					assertTrue(b("maxTime") > 0);
					// loadCellData reads the whole record as tags 0 to 2 and must end on the goal
					call(board(), "loadCellData", difficulty == 2 ? 2 : 0, (int) quest, (int) level);
					assertEquals("quest " + quest + " level " + level, b("goalType"), b("hintKind"));
					assertEquals(b("goalCount"), b("hintColor"));
				}
				int[] size = {quest == 0 ? 6 : quest == 4 ? 8 : 7};
				assertEquals(size[0], b("rows"));
				assertEquals(size[0], b("cols"));
			}
			for (byte level = 0; level < 6; level++) {
				call("GameCore", "startGame", (byte) 2, quest, level, (byte) 0);
				load();
				assertEquals(9, b("goalType"));
				assertTrue(b("goalCount") > 0);
				assertEquals(8, b("rows"));
			}
		}
		for (byte level = 0; level < 12; level++) {
			call("GameCore", "startGame", (byte) 3, (byte) -1, level, (byte) -1);
			load();
			assertEquals(13, b("goalType"));
			assertTrue(b("maxTime") > 10000);
		}
		byte[] goals = {0, 1, 6, 3};
		for (byte gem = 0; gem < 4; gem++) {
			for (byte theme = 0; theme < 4; theme++) {
				for (byte speed = 0; speed < 3; speed++) {
					call("GameCore", "resumeGame", (byte) 0, theme, speed, gem);
					load();
					assertEquals(goals[theme], b("goalType"));
					assertEquals(7, b("rows"));
				}
			}
		}
	}

	/** A quest board as the game starts it, run by frames until it waits for a move. */
	static void playQuestBoard() throws Exception {
		call("GameCore", "startGame", (byte) 1, (byte) 1, (byte) 0, (byte) 0);
		frames(20);
		tap(FIRE);
		waitForMove();
	}

	static void waitForMove() throws Exception {
		for (int i = 0; i < 600 && !(b("mode") == 4 && b("state") == 1); i++) {
			if (b("mode") == 5)
				tap(FIRE);
			frame();
		}
		assertEquals(4, b("mode"));
		assertEquals(1, b("state"));
	}

	/** Picks the piece at (row, col) with the cursor keys and fire, then pushes it towards dir. */
	static void swap(int row, int col, int dir) throws Exception {
		while (b("cursorRow") != row)
			tap(b("cursorRow") < row ? DOWN : UP);
		while (b("cursorCol") != col)
			tap(b("cursorCol") < col ? RIGHT : LEFT);
		frames(4);
		tap(FIRE);
		frames(4);
		tap(dir);
	}

	static byte[][] pieces() throws Exception {
		byte[][] grid = (byte[][]) field(board(), "assigned");
		byte[][] copy = new byte[grid.length][];
		for (int r = 0; r < grid.length; r++)
			copy[r] = grid[r].clone();
		return copy;
	}

	static int clearedCells() throws Exception {
		int n = 0;
		for (Object[] row : (Object[][]) field(board(), "cells"))
			for (Object cell : row)
				n += ((Number) field(cell, "state")).intValue() == 6 ? 1 : 0;
		return n;
	}

	@Test
	public void theHintedSwapClearsItsLineScoresAndTheBoardRefills() throws Exception {
		playQuestBoard();
		int hint = ((int[]) field(board(), "hintMoves"))[0];
		int dir = hint >> 8;
		swap(hint >> 4 & 15, hint & 15, (dir & 1) != 0 ? UP : (dir & 2) != 0 ? DOWN : (dir & 4) != 0 ? RIGHT : LEFT);
		waitForMove();
		assertTrue(b("baseReward") > 0);
		assertTrue(clearedCells() >= 3);
		for (byte[] row : pieces())
			for (byte piece : row)
				assertTrue(piece >= 0);
	}

	@Test
	public void aSwapThatMakesNoLineIsUndone() throws Exception {
		playQuestBoard();
		byte[][] before = pieces();
		// a rightward swap is valid when either cell's hint names it: right on the left cell,
		// left on the right one
		int[] hints = (int[]) field(board(), "hintMoves");
		for (int r = 0; r < before.length; r++) {
			for (int c = 0; c + 1 < before[r].length; c++) {
				boolean valid = before[r][c] == before[r][c + 1];
				for (int h : hints)
					valid |= (h & 0xff) == (r << 4 | c) && (h >> 8 & 4) != 0 || (h & 0xff) == (r << 4 | c + 1) && (h >> 8 & 8) != 0;
				if (!valid) {
					swap(r, c, RIGHT);
					waitForMove();
					assertArrayEquals(before, pieces());
					assertEquals(0, b("baseReward"));
					return;
				}
			}
		}
		fail("no invalid swap on the board");
	}

	@Test
	public void aBoardWithNoMoveIsRefilled() throws Exception {
		playQuestBoard();
		Object[][] cells = (Object[][]) field(board(), "cells");
		byte[][] grid = (byte[][]) field(board(), "assigned");
		// diagonal stripes of five kinds leave no swap that makes a line of three
		for (int r = 0; r < grid.length; r++) {
			for (int c = 0; c < grid[r].length; c++) {
				grid[r][c] = (byte) ((2 * r + c) % 5);
				call(cells[r][c], "setAnimation", grid[r][c]);
			}
		}
		assertEquals(false, call(board(), "findHints"));
		call(board(), "setState", 0);
		waitForMove();
		assertEquals(true, call(board(), "findHints"));
		for (byte[] row : pieces())
			for (byte piece : row)
				assertTrue(piece >= 0);
	}

	@Test
	public void aCollectGoalIsLostOnlyWhenTooFewOfItsPiecesAreLeft() throws Exception {
		playQuestBoard();
		set(board(), "goalType", (byte) 11);
		set(board(), "goalParam", (byte) 0);
		set(board(), "currentCount", 0);
		set(board(), "goalCount", 2);
		byte[][] grid = (byte[][]) field(board(), "assigned");
		for (int c = 0; c < 3; c++)
			grid[0][c] = 0;
		assertEquals(1, call(board(), "chooseAction"));
		for (byte[] row : grid)
			for (int c = 0; c < row.length; c++)
				if (row[c] == 0)
					row[c] = 1;
		grid[0][0] = grid[0][1] = 0;
		assertEquals(4, call(board(), "chooseAction"));
	}

	@Test
	public void aTextQueuedBehindATipShowsItsOwnTextWhereItWasAsked() throws Exception {
		playQuestBoard();
		Object sound = get("GameCore", "soundOn");
		// tips are shown only with the sound on
		set(type("GameCore"), "soundOn", true);
		set(type("GameBoard"), "hintMask", 2048);
		set(type("GameBoard"), "shownHints", 0);
		set(type("GameBoard"), "bonusCount", 0);
		set(board(), "eventCount", 0);
		call(board(), "addEvent", new int[] {2048, 10, 10});
		call(board(), "showText", text("Game over"), 160);
		call(board(), "popEvent");
		assertEquals(call(call("Font2", "loadText", 461, null), "toString"), call(get("GameBoard", "cache"), "toString"));
		call(board(), "popEvent");
		assertEquals("Game over", call(get("GameBoard", "cache"), "toString"));
		assertEquals(160, b("baseY"));
		set(type("GameCore"), "soundOn", sound);
	}

	@Test
	public void anItemLeavesTheListFromItsNewerEnd() throws Exception {
		Object older = make("ListItem"), newer = make("ListItem");
		set(older, "next", newer);
		set(newer, "previous", older);
		call(newer, "unlink");
		assertNull(field(older, "next"));
	}
}
