package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulated.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarFile;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

/**
 * The front end's jobs, driven with keys on the running game. The tests run in order, each
 * starting and ending on the main menu; what one sets up, a later one may read.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FrontEndTest {
	@Test
	public void t1StartRunsTheSplashAndAsksLanguageAndSoundOnTheFirstRun() throws Exception {
		start();
		assertEquals(26, get("GameCore", "state"));
		waitFor(20000, () -> Boolean.FALSE.equals(get("GameCore", "showingLogo")));
		assertEquals(true, get("GameCore", "playingIntro"));
		List<Integer> screens = untilMainMenu();
		assertEquals("[2, 1, 3, 4, 5, 6, 7]", screens.toString());
		assertEquals(0, call("GameCore", "getSaveSlot"));
		assertEquals(true, call("GameCore", "isSoundEnabled"));
	}

	static boolean is(String method, Object... args) throws Exception {
		return (Boolean) call("GameCore", method, args);
	}

	@Test
	public void t2OptionsToggleAndTheResetClearsTheProgress() throws Exception {
		call("GameCore", "markLevelCleared", 0, 0, 0);
		choose(57);
		waitScreen(25);
		boolean vibration = is("isSaveReady"), effects = is("isSoundOn");
		choose(24);
		assertEquals(!vibration, is("isSaveReady"));
		choose(476);
		assertEquals(!effects, is("isSoundOn"));
		// the reset asks first: back keeps the progress, confirm clears it
		choose(25);
		assertEquals(0, menu("dialogType"));
		press(RIGHT_SOFT);
		assertEquals(-1, menu("dialogType"));
		assertTrue(is("isLevelBitSet", 0, 0, 0));
		choose(25);
		press(FIRE);
		assertFalse(is("isLevelBitSet", 0, 0, 0));
		back(7);
	}

	@Test
	public void t3HelpAndAboutWrapToTheScreenAndScroll() throws Exception {
		choose(58);
		waitScreen(10);
		short[] lines = (short[]) field(menus(), "wrappedLines");
		Object text = field(menus(), "text");
		assertTrue(lines[0] > 8);
		for (int line = 1; line <= lines[0]; line++)
			assertTrue((Integer) call("Font2", "stringWidth", call(text, "substring", (int) lines[line], (int) lines[line + 1]))
					<= (Integer) get("LayoutConstants", "panelX") - 26);
		press(DOWN, DOWN, DOWN, UP);
		assertEquals(3, get("GameCore", "currentPage"));
		back(7);
		choose(19);
		waitScreen(11);
		// the about text carries the version from the jar's manifest
		String version = new JarFile("target/gem-puzzle.jar").getManifest().getMainAttributes().getValue("MIDlet-Version");
		lines = (short[]) field(menus(), "wrappedLines");
		assertEquals(((String) get("GameCore", "aboutStr")).replace("\\0", version).length(), lines[lines[0] + 1]);
		back(7);
	}

	@Test
	public void t4PlayMenuLeadsToTheQuestsTheirLevelsAndTheSpeedLevelsWithTheirLocks() throws Exception {
		for (int level = 0; level < 6; level++)
			call("GameCore", "markLevelCleared", 0, level, 0);
		choose(16);
		waitScreen(13);
		assertEquals("[52, 51, 54, 55, 56, 504]", Arrays.toString((int[]) field(menus(), "menuItems")));
		press(DOWN, UP);
		assertEquals(6, menu("progressDone"));
		assertEquals(70, menu("progressTotal"));
		// continue: the first quest, cleared at Silver, goes on at Hidden; the second is open, the third locked
		choose(52);
		waitScreen(14);
		press(RIGHT);
		assertEquals(true, field(menus(), "questUnlocked"));
		press(RIGHT);
		assertEquals(false, field(menus(), "questUnlocked"));
		press(FIRE);
		assertEquals(14, screen());
		press(LEFT, LEFT, FIRE);
		waitScreen(15);
		assertEquals(1, menu("difficulty"));
		// the quest information opens by itself the first time, and again on '0'
		assertEquals(true, field(menus(), "showingQuestInfo"));
		press(FIRE, '0');
		assertEquals(true, field(menus(), "showingQuestInfo"));
		press(FIRE, FIRE);
		waitScreen(16);
		back(15, 14, 13);
		// a new quest asks first, then clears the progress
		choose(51);
		assertEquals(2, menu("dialogType"));
		press(RIGHT_SOFT, FIRE, FIRE);
		waitScreen(16);
		assertFalse(is("isLevelBitSet", 0, 0, 0));
		back(13);
		// puzzles: the land after a cleared one stays open, a locked land says so
		choose(54);
		waitScreen(16);
		press(FIRE);
		waitScreen(14);
		press(RIGHT);
		assertEquals(true, field(menus(), "questUnlocked"));
		press(RIGHT, FIRE);
		assertEquals(5, menu("dialogType"));
		press(FIRE, RIGHT_SOFT);
		waitScreen(13);
		// speed: only the reached level starts
		choose(55);
		waitScreen(16);
		press(FIRE);
		waitScreen(17);
		press(DOWN, FIRE);
		assertEquals(17, screen());
		press(UP, FIRE);
		waitScreen(16);
		assertEquals(0, menu("levelIndex"));
		back(17, 13, 7);
	}

	@Test
	public void t5TheCheatMenuUnlocksWhatEachEntryNames() throws Exception {
		for (int item = 0; item < 6; item++) {
			press(STAR, STAR, '6', '3', '6', '8', STAR);
			waitScreen(23);
			for (int i = 0; i < item; i++)
				press(DOWN);
			press(FIRE);
			waitScreen(7);
		}
		for (int quest = 0; quest < 5; quest++)
			for (int difficulty = 0; difficulty < 3; difficulty++)
				assertTrue(is("isRegionCleared", quest, difficulty));
		for (int item = 0; item < 23; item++)
			assertTrue(is("isItemUnlocked", item));
		// in the menus: the last quest opens at Gold, and the last speed level starts
		choose(16);
		waitScreen(13);
		choose(52);
		waitScreen(14);
		press(LEFT);
		assertEquals(true, field(menus(), "questUnlocked"));
		assertEquals(1, menu("modeCursor"));
		back(13);
		choose(55);
		waitScreen(17);
		press(UP, FIRE);
		waitScreen(16);
		assertEquals(11, menu("levelIndex"));
		back(17, 13, 7);
	}

	@Test
	public void t6AchievementsBrowseAndRecordsShowTheTotalOfStars() throws Exception {
		choose(16);
		waitScreen(13);
		choose(56);
		waitScreen(18);
		press(LEFT);
		assertEquals(22, menu("selection"));
		// unlocked by the cheat menu: the unlocked text
		assertArrayEquals((short[]) call("GameCore", "layoutTextIdsWithNumber", 240, 80, 400, 402, 0, 0, false, -1),
				(short[]) field(menus(), "wrappedLines"));
		press(RIGHT, RIGHT);
		assertEquals(1, menu("selection"));
		back(13);
		choose(504);
		waitScreen(19);
		assertEquals(call("GameCore", "getTotalScore") + "/410", call(field(menus(), "recordsTotalText"), "toString"));
		press(DOWN);
		assertEquals(1, menu("recordCursor"));
		press(UP, UP);
		assertEquals(0, menu("recordCursor"));
		back(13, 7);
	}

	@Test
	public void t7ExitAsksThenTheQuitPromptSavesAndTheNextRunSkipsTheQuestions() throws Exception {
		boolean vibration = is("isSaveReady"), effects = is("isSoundOn");
		press(RIGHT_SOFT);
		assertEquals(1, menu("dialogType"));
		press(RIGHT_SOFT);
		assertEquals(-1, menu("dialogType"));
		choose(14);
		press(FIRE);
		waitScreen(24);
		press(RIGHT_SOFT);
		waitFor(5000, Emulated::ended);
		launchAgain();
		assertEquals("[2, 5, 6, 7]", untilMainMenu().toString());
		assertEquals(vibration, is("isSaveReady"));
		assertEquals(effects, is("isSoundOn"));
		assertTrue(is("isItemUnlocked", 22));
	}

	static Object board() throws Exception {
		return get("GameCore", "board");
	}

	static int board(String field) throws Exception {
		return ((Number) field(board(), field)).intValue();
	}

	@Test
	public void t8AfterAGameTheMenusReturnToTheScreenItRecorded() throws Exception {
		choose(17);
		waitScreen(8);
		press(FIRE);
		waitFor(20000, () -> screen() == -1 && board("mode") == 2 && board("loadPhase") == 15);
		press(FIRE);
		waitFor(10000, () -> board("mode") == 4);
		press(RIGHT_SOFT);
		waitFor(5000, () -> board("mode") == 6);
		// the pause menu's "back to the levels" asks first, then leaves for the quick game's options
		press(UP, UP);
		assertEquals(595, ((int[]) get("GameBoard", "boostMenuIds"))[board("boostIndex")]);
		press(FIRE, FIRE);
		waitScreen(8);
		assertEquals(8, ((Number) get("GameCore", "pendingMode")).intValue());
		back(7);
	}

	@Test
	public void t9MoreGamesPromptsAndItsLinkLeavesTheGame() throws Exception {
		List<String> requests = new ArrayList<String>();
		Message.addListener((level, title, text, error) -> requests.add(text));
		choose(22);
		waitScreen(22);
		back(7);
		choose(22);
		waitScreen(22);
		press(LEFT_SOFT);
		waitFor(5000, Emulated::ended);
		waitFor(5000, () -> requests.toString().contains(": " + get("GameCore", "gameCompstr")));
	}
}
