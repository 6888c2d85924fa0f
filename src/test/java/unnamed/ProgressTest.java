package unnamed;

import static org.junit.Assert.*;
import static unnamed.Emulated.*;

import org.junit.Test;

/** The progress GameCore keeps: defaults, quest unlocks, rewards, and the saved record. */
public class ProgressTest {
	static boolean is(String method, Object... args) throws Exception {
		return (Boolean) call("GameCore", method, args);
	}

	@Test
	public void progressIsKeptThroughTheRecordStore() throws Exception {
		start();
		stopLoop();
		// an empty store: the defaults, only the first quest open
		assertTrue(is("isSaveReady"));
		assertTrue(is("isSoundOn"));
		assertEquals(-1, call("GameCore", "getSaveSlot"));
		assertTrue(is("isRegionUnlocked", 0));
		assertFalse(is("isRegionUnlocked", 1));
		assertEquals(-1, ((int[]) get("GameCore", "levelStars"))[0]);
		// the sixth level of the first quest clears it at Silver and opens the next quest
		for (int level = 0; level < 5; level++)
			assertFalse(is("markLevelCleared", 0, level, 0));
		assertTrue(is("markLevelCleared", 0, 5, 0));
		assertTrue(is("isRegionCleared", 0, 0));
		assertTrue(is("isRegionUnlocked", 1));
		assertEquals((byte) 1, call("GameCore", "pickNextMode", (byte) 0));
		// rewards: the quest's Silver list, none for an uncleared difficulty, then the Hidden list
		call("GameCore", "setLastGameMode", (byte) 1);
		call("GameCore", "setLastQuestRegion", (byte) 0);
		call("GameCore", "setLastDifficulty", (byte) 2);
		assertEquals(-1, call("GameCore", "applyRegionRewards"));
		call("GameCore", "setLastDifficulty", (byte) 0);
		assertEquals(4, call("GameCore", "applyRegionRewards"));
		assertTrue(is("isItemUnlocked", 4));
		assertFalse(is("isItemUnlocked", 9));
		assertTrue(is("markLevelCleared", 0, -1, 1));
		call("GameCore", "setLastDifficulty", (byte) 1);
		assertEquals(9, call("GameCore", "applyRegionRewards"));
		assertTrue(is("isItemUnlocked", 9));
		call("GameCore", "setSaveReady", false);
		call("GameCore", "setSaveSlot", 0);
		call("GameCore", "raiseRank", 0);
		call("GameCore", "recordRegionScore", 0, 2, 0, (short) 4);

		restart();
		assertFalse(is("isSaveReady"));
		assertEquals(0, call("GameCore", "getSaveSlot"));
		assertTrue(is("isRegionCleared", 0, 0));
		assertTrue(is("isRegionCleared", 0, 1));
		assertTrue(is("isRegionUnlocked", 1));
		assertTrue(is("isItemUnlocked", 4));
		assertTrue(is("isItemUnlocked", 9));
		assertEquals(1, call("GameCore", "getRank"));
		assertEquals((short) 4, call("GameCore", "getRegionScore", 0, 2, 0));
		assertTrue(is("isLevelBitSet", 0, 3, 0));
	}
}
