package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulated.*;

import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The game modes and the in-game menus, played with keys on the running game from the menus. The
 * tests run in order, each starting and ending on the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameModesTest {
	@BeforeClass
	public static void startGame() throws Exception {
		toMainMenu();
	}

	/** The debug menu's switches are static: each test starts with them off. */
	@Before
	public void debugSwitchesOff() throws Exception {
		set(type("GameBoard"), "forceFlag", false);
		set(type("GameBoard"), "gameOver", false);
	}

	static Object board() throws Exception {
		return get("GameCore", "board");
	}

	static int b(String field) throws Exception {
		return ((Number) field(board(), field)).intValue();
	}

	static boolean on(String field) throws Exception {
		return (Boolean) field(board(), field);
	}

	/** Waits for the board to load, starts it and waits until it takes a move. */
	static void play() throws Exception {
		waitFor(30000, () -> screen() == -1 && board() != null && b("mode") == 2 && b("loadPhase") == 15);
		press(FIRE);
		untilMove();
	}

	/** The messages closed on the way to a move. */
	static int messages;

	/** Waits until the board takes a move, closing the messages on the way. */
	static void untilMove() throws Exception {
		waitFor(30000, () -> {
			if (b("mode") == 5) {
				messages++;
				press(FIRE);
			}
			return b("mode") == 4 && b("state") == 1;
		});
	}

	/** Picks the piece at (row, col) with the cursor keys and fire, then pushes it towards dir. */
	static void swap(int row, int col, int dir) throws Exception {
		while (b("cursorRow") != row)
			press(b("cursorRow") < row ? DOWN : UP);
		while (b("cursorCol") != col)
			press(b("cursorCol") < col ? RIGHT : LEFT);
		Thread.sleep(200);
		press(FIRE);
		Thread.sleep(200);
		press(dir);
	}

	/** Makes the first move the board's hints name. */
	static void hintedSwap() throws Exception {
		int hint = ((int[]) field(board(), "hintMoves"))[0];
		int dir = hint >> 8;
		swap(hint >> 4 & 15, hint & 15, (dir & 1) != 0 ? UP : (dir & 2) != 0 ? DOWN : (dir & 4) != 0 ? RIGHT : LEFT);
	}

	/**
	 * With One Move Win on, makes the hinted move until the won round's end sequence starts,
	 * closing the messages on the way: a move that leaves no move only reshuffles the board.
	 */
	static void hintedWin() throws Exception {
		waitFor(30000, () -> {
			if (b("mode") == 5)
				press(FIRE);
			else if (b("mode") == 4 && b("state") == 1)
				hintedSwap();
			return b("mode") == 11;
		});
	}

	static void pauseMenu() throws Exception {
		press(RIGHT_SOFT);
		waitFor(5000, () -> b("mode") == 6);
	}

	/** From play, opens the debug menu through the pause menu. */
	static void debugMenu() throws Exception {
		pauseMenu();
		press(STAR, STAR, '4', '2', '6', '3', STAR);
		waitFor(5000, () -> b("mode") == 19);
	}

	/** From the pause menu, chooses the entry of this text id. */
	static void pauseEntry(int textId) throws Exception {
		int[] ids = (int[]) get("GameBoard", "boostMenuIds");
		while (ids[b("boostIndex")] != textId)
			press(DOWN);
		press(FIRE);
	}

	/** On a won result, confirm shows the next level's panel, and confirm again plays it. */
	static void playSecondLevel() throws Exception {
		press(FIRE);
		waitFor(5000, () -> b("mode") == 18);
		press(FIRE);
		play();
		assertEquals(1, b("level"));
	}

	/** From the play menu, the speed levels (after the mode's intro the first time) and the first level. */
	static void playFirstSpeedLevel() throws Exception {
		choose(55);
		waitFor(30000, () -> screen() == 16 || screen() == 17);
		if (screen() == 16)
			press(FIRE);
		waitScreen(17);
		press(FIRE);
		waitScreen(16);
		press(FIRE);
		play();
	}

	/** From play, the pause menu's "main menu", confirmed. */
	static void quitToMainMenu() throws Exception {
		pauseMenu();
		pauseEntry(9);
		press(FIRE);
		waitScreen(7);
	}

	static boolean is(String method, Object... args) throws Exception {
		return (Boolean) call("GameCore", method, args);
	}

	@Test
	public void t01PlayMovesThePickSwapsShowsHintsAndMarkersAndScores() throws Exception {
		choose(17);
		waitScreen(8);
		press(FIRE);
		play();
		int col = b("cursorCol");
		press(RIGHT);
		assertEquals((col + 1) % b("cols"), b("cursorCol"));
		press(FIRE);
		assertEquals(b("cursorRow"), b("selRow"));
		press(FIRE);
		assertEquals(-1, b("selRow"));
		// a hint after five idle seconds
		waitFor(8000, () -> on("hinted"));
		// '*' held shows the markers
		Object canvas = get("GameCore", "gameCanvas");
		Object cell = ((Object[][]) field(board(), "cells"))[0][0];
		call(canvas, "keyPressed", STAR);
		Thread.sleep(200);
		assertEquals(true, field(field(cell, "animation"), "active"));
		call(canvas, "keyReleased", STAR);
		Thread.sleep(200);
		assertEquals(false, field(field(cell, "animation"), "active"));
		hintedSwap();
		Thread.sleep(300);
		untilMove();
		assertTrue(b("baseReward") > 0);
		quitToMainMenu();
	}

	/** Confirms the result and the messages before it until the menus show this screen. */
	static void leaveResult(int screen) throws Exception {
		waitFor(30000, () -> {
			if (screen() == -1 && (b("mode") == 9 || b("mode") == 5))
				press(FIRE);
			return screen() != -1;
		});
		waitScreen(screen);
	}

	@Test
	public void t02QuickGameTakesItsOptionsPlaysToTheResultAndReturnsToThem() throws Exception {
		choose(17);
		waitScreen(8);
		int theme = menu("themeOption");
		press(RIGHT, DOWN, RIGHT, DOWN, RIGHT);
		assertEquals((theme + 1) % 4, menu("themeOption"));
		press(FIRE);
		play();
		assertEquals(new int[] {0, 1, 6, 3}[(theme + 1) % 4], b("goalType"));
		assertEquals(0, b("gameMode"));
		oneMoveWin();
		hintedWin();
		leaveResult(8);
		back(7);
	}

	/** On the debug menu, moves to an entry and applies it. */
	static void debugEntry(int index) throws Exception {
		while (b("menuSelect") != index)
			press(DOWN);
		press(FIRE);
	}

	/** From play, turns on the debug menu's One Move Win and goes back to play. */
	static void oneMoveWin() throws Exception {
		debugMenu();
		debugEntry(0);
		press(RIGHT_SOFT, RIGHT_SOFT);
		untilMove();
	}

	/** From the quest select or its level map, the briefing of the level under the cursor, then play. */
	static void toQuestLevel() throws Exception {
		waitFor(30000, () -> screen() == 14 && menu("panelX") == 120 || screen() == 15);
		if (screen() == 14) {
			press(FIRE);
			waitScreen(15);
		}
		if (Boolean.TRUE.equals(field(menus(), "showingQuestInfo")))
			press(FIRE);
		press(FIRE);
		waitScreen(16);
		press(FIRE);
		play();
	}

	/** With these levels of the first quest cleared at Silver, continues the quest from the main menu and plays. */
	static void continueQuest(int from, int to) throws Exception {
		for (int level = from; level <= to; level++)
			call("GameCore", "markLevelCleared", 0, level, 0);
		choose(16);
		waitScreen(13);
		choose(52);
		toQuestLevel();
	}

	@Test
	public void t03QuestLevelShowsTheTipsWinsCountsUpAndOpensTheNextLevelForGood() throws Exception {
		choose(16);
		waitScreen(13);
		choose(51);
		waitScreen(16);
		press(FIRE);
		messages = 0;
		toQuestLevel();
		assertTrue(messages > 0);
		assertEquals(1, b("gameMode"));
		oneMoveWin();
		hintedWin();
		// a coin that lands in the won round's end sequence leaves its tip for play, and the result still shows
		Object coin = make("ListItem");
		call(coin, "init", 1, 0, 100, 200, 0, 0, 0);
		call("GameBoard", "addFirst", coin);
		leaveResult(15);
		assertTrue(is("isLevelBitSet", 0, 0, 0));
		assertEquals(1, menu("levelCursor"));
		back(14, 13, 7);
		restart();
		untilMainMenu();
		assertTrue(is("isLevelBitSet", 0, 0, 0));
	}

	/** Waits for the unlock panel of a cleared quest to come to rest. */
	static void waitUnlock() throws Exception {
		waitScreen(21);
		waitFor(5000, () -> menu("unlockSlideX") == 0);
	}

	@Test
	public void t04ClearingAQuestShowsTheUnlockAndTheAchievement() throws Exception {
		continueQuest(1, 4);
		assertEquals(5, b("level"));
		oneMoveWin();
		hintedWin();
		leaveResult(14);
		assertTrue(is("isRegionCleared", 0, 0));
		waitUnlock();
		press(FIRE);
		assertEquals(4, menu("dialogType"));
		press(FIRE);
		waitScreen(18);
		assertEquals(4, menu("selection"));
		assertTrue(is("isItemUnlocked", 4));
		back(14, 13, 7);
	}

	/** Lays the pieces out so that moving (1, 2) up makes a line of four in the top row, and no other line. */
	static void rigLineOfFour() throws Exception {
		Object[][] cells = (Object[][]) field(board(), "cells");
		byte[][] pieces = (byte[][]) field(board(), "assigned");
		for (int r = 0; r < pieces.length; r++) {
			for (int c = 0; c < pieces[r].length; c++) {
				pieces[r][c] = (byte) (r == 0 && c < 4 ? (c == 2 ? 1 : 0) : r == 1 && c == 2 ? 0 : (2 * r + c) % 5);
				call(cells[r][c], "setAnimation", pieces[r][c]);
			}
		}
	}

	@Test
	public void t05TheHiddenGoalClearsTheHiddenQuestThenGoldIsOffered() throws Exception {
		// the rounds before may have met the hidden goal by chance, which clears the Hidden quest
		set(type("GameCore"), "achievementB", (byte) 0);
		continueQuest(0, 5);
		assertEquals(1, b("modeOption"));
		// a line of four meets the hidden goal, unless the refill makes a line after it; then again
		for (int tries = 0; tries < 5 && b("mode") != 5; tries++) {
			rigLineOfFour();
			swap(1, 2, UP);
			Thread.sleep(300);
			waitFor(10000, () -> b("mode") == 5 || b("mode") == 4 && b("state") == 1);
		}
		assertEquals(5, b("mode"));
		// the Hidden quest is cleared at once; the round goes on to its end, here through One Move Win
		assertTrue(is("isRegionCleared", 0, 1));
		untilMove();
		oneMoveWin();
		hintedWin();
		leaveResult(14);
		waitUnlock();
		press(FIRE);
		assertEquals(4, menu("dialogType"));
		press(RIGHT_SOFT);
		waitScreen(14);
		back(13);
		choose(52);
		waitScreen(14);
		assertEquals(1, menu("modeCursor"));
		press(FIRE);
		waitScreen(15);
		assertEquals(2, menu("difficulty"));
		toQuestLevel();
		assertEquals(2, b("modeOption"));
		assertEquals(220000, b("maxTime"));
		pauseMenu();
		pauseEntry(595);
		press(FIRE);
		waitScreen(15);
		back(14, 13, 7);
	}

	@Test
	public void t06PuzzleUndoesMovesIsSolvedWithinItsMovesAndOffersTheNext() throws Exception {
		choose(16);
		waitScreen(13);
		choose(54);
		waitScreen(16);
		press(FIRE);
		toQuestLevel();
		assertEquals(2, b("gameMode"));
		assertEquals(9, b("goalType"));
		// a gem moved into the empty cell above it, then taken back
		swap(6, 0, UP);
		Thread.sleep(300);
		untilMove();
		assertEquals(1, b("historySize"));
		assertEquals(1, b("currentCount"));
		press(LEFT_SOFT);
		assertEquals(0, b("historySize"));
		assertEquals(0, b("currentCount"));
		// the middle gems swapped make two lines that clear the board
		swap(6, 1, DOWN);
		waitFor(30000, () -> b("mode") == 9);
		assertTrue(is("isBonusBitSet", 0, 0));
		// the result screen paints whole, without the timed modes' sprites
		call(board(), "paint", field(get("GameCore", "gameCanvas"), "graphicsWrapper"));
		// its result text stands in whole lines inside the panel's text box
		short[] lines = (short[]) field(board(), "fontWidths");
		Object text = call("Font2", "loadText", b("bonus"), null);
		for (int line = 1; line <= lines[0]; line++) {
			assertTrue(lines[line + 1] - lines[line] > 1);
			Object shown = call(text, "substring", (int) lines[line], (int) lines[line + 1]);
			assertTrue((Integer) call("Font2", "stringWidth", shown) <= (Integer) get("GameCore", "screenWidth") - 8 - 12);
		}
		playSecondLevel();
		quitToMainMenu();
	}

	@Test
	public void t07SpeedIsLostWhenTheBarEmptiesWonWhenItFillsAndGoesOnToTheNextLevel() throws Exception {
		choose(16);
		waitScreen(13);
		playFirstSpeedLevel();
		assertEquals(13, b("goalType"));
		// without a move the bar empties: the popup, and confirm plays the level again
		waitFor(30000, () -> b("mode") == 17);
		assertEquals(1, b("endState"));
		press(FIRE);
		play();
		assertEquals(0, b("level"));
		// each line adds time until the bar is full
		for (int moves = 0; moves < 40 && b("mode") == 4; moves++) {
			waitFor(10000, () -> b("mode") != 4 || b("state") == 1);
			if (b("mode") == 4)
				hintedSwap();
			Thread.sleep(300);
		}
		waitFor(30000, () -> b("mode") == 9);
		assertEquals(0, b("endState"));
		assertEquals(1, call("GameCore", "getRank"));
		playSecondLevel();
		pauseMenu();
		pauseEntry(595);
		press(FIRE);
		waitScreen(17);
		back(13, 7);
	}

	@Test
	public void t08PauseMenuResumesShowsTheGoalOptionsAndHelpAndRestartsOrLeavesWhenConfirmed() throws Exception {
		choose(17);
		waitScreen(8);
		press(FIRE);
		play();
		pauseMenu();
		pauseEntry(10);
		waitFor(5000, () -> b("mode") == 4);
		pauseMenu();
		pauseEntry(516);
		waitFor(5000, () -> b("mode") == 15);
		press(RIGHT_SOFT);
		pauseEntry(57);
		waitFor(5000, () -> b("mode") == 14);
		boolean vibration = is("isSaveReady");
		press(FIRE);
		assertEquals(!vibration, is("isSaveReady"));
		press(RIGHT_SOFT);
		pauseEntry(58);
		waitFor(5000, () -> b("mode") == 16);
		press(RIGHT_SOFT);
		// restart: back keeps the game, confirm starts it again
		pauseEntry(13);
		waitFor(5000, () -> b("mode") == 12);
		press(RIGHT_SOFT);
		waitFor(5000, () -> b("mode") == 6);
		pauseEntry(13);
		press(FIRE);
		play();
		assertEquals(!vibration, is("isSaveReady"));
		quitToMainMenu();
	}

	@Test
	public void t09PowerUpsAreBoughtWithCoinsAndTheHammerSmashesTheGemUnderTheCursor() throws Exception {
		continueQuest(0, 5);
		debugMenu();
		debugEntry(2);
		press(RIGHT_SOFT, RIGHT_SOFT);
		untilMove();
		int coins = b("credits");
		assertTrue(coins >= 10);
		// the first quest cleared at Silver: the hammer alone is offered
		assertEquals(0, get("GameBoard", "topClearedRegion"));
		press(LEFT_SOFT);
		waitFor(5000, () -> b("mode") == 7);
		press(FIRE);
		waitFor(5000, () -> b("mode") == 4 && b("state") == 6);
		assertEquals(coins - 3, b("credits"));
		press(FIRE);
		waitFor(5000, () -> b("state") != 6);
		assertEquals(true, on("powerUpBought"));
		untilMove();
		quitToMainMenu();
	}

	@Test
	public void t10DebugMenuEntriesWinScoreAddCoinsAndStopTheTimer() throws Exception {
		choose(17);
		waitScreen(8);
		while (menu("themeOption") != 0)
			press(RIGHT);
		press(FIRE);
		play();
		int score = b("baseReward"), coins = b("credits");
		debugMenu();
		for (int entry = 0; entry < 4; entry++)
			debugEntry(entry);
		assertEquals(true, get("GameBoard", "forceFlag"));
		assertEquals(score + 5000, b("baseReward"));
		assertEquals(coins + 10, b("credits"));
		assertEquals(true, get("GameBoard", "gameOver"));
		press(RIGHT_SOFT, RIGHT_SOFT);
		untilMove();
		long time = (Long) field(board(), "startTime");
		Thread.sleep(500);
		assertEquals(time, field(board(), "startTime"));
		debugMenu();
		debugEntry(3);
		assertEquals(false, get("GameBoard", "gameOver"));
		press(RIGHT_SOFT);
		pauseEntry(9);
		press(FIRE);
		waitScreen(7);
	}

	@Test
	public void t11ResultsCountUpKeepTheRecordsAndTheLossPopupQuits() throws Exception {
		int[] records = ((int[]) get("GameCore", "levelStars")).clone();
		continueQuest(0, 5);
		oneMoveWin();
		hintedWin();
		waitFor(30000, () -> b("mode") == 9);
		assertTrue(b("scoreOffset") < 0);
		waitFor(10000, () -> b("scoreOffset") == 0);
		assertTrue((Short) call("GameCore", "getRegionRating", 0, b("modeOption")) > 0);
		assertFalse(Arrays.equals(records, (int[]) get("GameCore", "levelStars")));
		leaveResult(15);
		back(14, 13);
		// a speed level lost: quit goes back to the play menu
		playFirstSpeedLevel();
		waitFor(30000, () -> b("mode") == 17);
		press(RIGHT_SOFT);
		waitScreen(13);
		back(7);
	}
}
