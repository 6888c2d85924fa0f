/*
 * Runs the game's front-end screens as a state machine keyed by the byte `state`:
 * `update(elapsed)` and `paint(painter)` each switch on it, and `setState` does the exit work of
 * the old state and the entry work of the new one. Screens with a menu panel get there through
 * `startTransition`, which parks the machine in state 20 while `updateTransition` slides the panel
 * and cursor in or out and then lands on `targetState`. Loading (state 2) runs on a background
 * thread. It first marks the needed sprites in the `pendingResources` bitmap, frees every other
 * sprite, and then loads one stage per three ticks while the curtains are drawn. Fields such as
 * `selection`, `wrappedLines`, `dialogType`, `questIndex`, `gameMode` and `difficulty` are set by
 * one state's entry or input code and then read by the same state's draw code and by later states.
 * `GameCore`, `SpriteLoader`, `Font2` and `Keys` supply saved progress, sprites, text and key
 * input.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

public final class GameScreen{

	/**
	 * Current screen code that `update` and `paint` dispatch on. `setState` assigns it, and
	 * `startTransition` sets it to 20 for the length of a menu slide.
	 */
	private byte state;
	/**
	 * Screen a menu transition is leaving. `updateTransition` copies `targetState` into it once an
	 * entry slide completes, so the next leave knows which panel side and background to animate.
	 */
	private byte previousState;
	/**
	 * Screen that the transition running in state 20 will hand over to through `setState`, or
	 * through a chained `startTransition`.
	 */
	private byte targetState;
	/**
	 * Which overlay dialog is open; -1 means none. While it is not -1, the update method of the
	 * current screen handles only the dialog keys, and the draw method calls `drawDialog`, which
	 * picks its title text from this value.
	 */
	private byte dialogType;
	/**
	 * Cursor index shared by every list screen. `setState` zeroes it, then restores it from
	 * `questIndex` or `achievementIndex` where a screen must reopen on the same entry.
	 */
	private byte selection;
	/**
	 * Wraps back to 0 once it reaches 268435455, so it never overflows.
	 */
	private int frameCounter = 0;
	private byte mainMenuSize;
	private byte optionsMenuSize;
	private byte questCount;
	private byte modeCursor;
	private byte modeCount;
	/**
	 * Holds 10000 when no arrow is highlighted. Quest input stores the key mask 2052 or 8200 here,
	 * and `drawQuestSelect` shows the pressed arrow for one frame and then resets it.
	 */
	private int arrowHighlight = 10000;
	/**
	 * Set by the constructor. True makes loading start at progress 0 and, once done, open the
	 * language or splash screens; false starts at 10 and returns to the screen recorded in
	 * `GameCore`.
	 */
	private boolean coldStart = true;
	/**
	 * Milliseconds spent in the current splash state, summed from the elapsed values passed to
	 * `update`.
	 */
	public long splashTimer;
	public byte blinkCounter = 0;
	private MoreGames moreGames;
	private SDKString text;
	private SDKString progressText;
	public SDKString starsText;
	private SDKString unlockMessage;
	public SDKString recordsTotalText;
	/**
	 * Line layout returned by the wrap and layout helpers. `drawDialog` reads element 0 as the
	 * number of lines.
	 */
	private short[] wrappedLines;
	private int textId;
	/**
	 * Loading ticks. Every third tick runs one stage, so stage = `loadingProgress` / 3, and
	 * loading is done at 51 (17 stages × 3). A warm start at 10 makes the first loaded stage 4,
	 * which skips the palette, overlay and main sprite stages.
	 */
	public int loadingProgress = 0;
	/**
	 * Top curtain edge. After loading it moves up 10 px per tick until it passes 0, while
	 * `bottomCurtainY` moves down by the same amount.
	 */
	public int topCurtainY = 0;
	public int bottomCurtainY = 0;
	private SpriteSet loadingSprite;
	public int animationTick = 0;
	public boolean enteringMenu = false;
	public boolean leavingMenu = false;
	public boolean menuShown = false;
	public int menuX = 0;
	private int menuY = 0;
	/**
	 * Index into `menuSlideOffsets` (0 to 9). Entry slides count it up and exit slides count it
	 * down.
	 */
	public int transitionStep = 0;
	public int cursorX = 0;
	public int cursorY = 0;
	/**
	 * Text ids of the rows in the menu currently shown or sliding. `drawMenu` and the menu update
	 * methods read it.
	 */
	public int[] menuItems = null;
	public int menuTitleId = 0;
	/**
	 * Background slide between the main and play menus: 0 is none, 1 plays `slideOffsets` forward,
	 * and 2 plays it backwards. `slideStep` is the index.
	 */
	public byte slideMode = 0;
	public int slideStep = 0;
	public int backgroundTick = 0;
	public SpriteSet backgroundSprite;
	public SpriteSet menuSprite;
	private boolean slidingPanel = false;
	public byte questIndex = 0;
	/**
	 * Mode of play. Value 1 uses per-difficulty level bits and star ratings, 2 uses bonus bits, 3
	 * uses the ranked level list of state 17, and -1 means not yet chosen.
	 */
	public byte gameMode = -1;
	/**
	 * Row chosen on quest select (0, 1 or 2). It selects which completion bits, texts and level
	 * icons apply.
	 */
	public byte difficulty = 0;
	public byte levelIndex = -1;
	public int resultTextId = -1;
	public int resultSpriteId = -1;
	/**
	 * Sprite id shown on the result screen for each level of quest index 2 at difficulty 0,
	 * indexed by `levelIndex`.
	 */
	private int[] characterSprites = {89, 90, 89, 90, 89, 90, 90};
	private SpriteSet uiSprite;
	private SpriteSet levelIconSprite;
	public int panelX;
	/**
	 * Whether the quest under the cursor may be entered. It is recomputed on entering state 14 and
	 * whenever the quest cursor moves.
	 */
	public boolean questUnlocked = false;
	/**
	 * Set on entering quest select when `GameCore.pendingX` is 9. `blinkFrames` then counts 30
	 * frames, during which the newly earned marks flash at `blinkFrames % 8 < 4`.
	 */
	public boolean unlockBlinking = false;
	public int blinkFrames = 0;
	public int questTitleId = -1;
	public int questTextId = -1;
	public int unlockTextId = -1;
	public byte achievementIndex = -1;
	/**
	 * When true, level select lets only level 0 of quest 0 at difficulty 0 be started, and other
	 * slots show the locked icon.
	 */
	public boolean firstLevelOnly = false;
	public byte progressTotal = 0;
	public byte progressDone = 0;
	public boolean showProgress = false;
	public int progressBarWidth = 0;
	public int progressFill = 0;
	public int progressPercent = 0;
	/**
	 * Why the result screen (state 16) was opened. Values 13, 17, 21 and 9 pick different texts
	 * and exits, -1 is a normal level start, and 25 sends the language menu back to settings.
	 */
	public byte returnReason = -1;
	public boolean returnToQuests = false;
	private boolean showingQuestInfo = false;
	public byte themeOption = -1;
	public byte gemOption = -1;
	public byte speedOption = -1;
	public byte themeCount = -1;
	public byte gemCount = -1;
	public byte speedCount = -1;
	public int cursorTargetX = 0;
	public int cursorTargetY = 0;
	public byte levelCursor = -1;
	/**
	 * Index of the last matched entry of `cheatSequence`; -1 means nothing has been matched.
	 */
	public byte cheatStep = -1;
	/**
	 * Key masks that must be pressed in this order on the main menu to open state 23.
	 */
	public int[] cheatSequence = {131072, 131072, 8192, 1024, 8192, 32768, 131072};
	private final String[] cheatItems = {"Unlock all Silver Quest", "Unlock all Hidden Quest", "Unlock all Gold Quest",
			"Unlock all Puzzle Levels", "Unlock all Speed Mode Levels", "Unlock all Achievements"};
	/**
	 * Main menu rows as text ids. The constructor picks between the list with id 22 and
	 * `defaultMainMenuItems` depending on `MoreGames` content.
	 */
	private int[] mainMenuItems;
	private final int[] defaultMainMenuItems = {17, 16, 57, 58, 19, 14};
	private final int[] playMenuItems = {52, 51, 54, 55, 56, 504};
	private final int[] questTitleIds = {32, 29, 33, 31, 30};
	/**
	 * Twelve copies of one text id. `drawMenu` formats each row with its level number, so only the
	 * count and the id matter.
	 */
	private final int[] speedLevelItems = {37, 37, 37, 37, 37, 37, 37, 37, 37, 37, 37, 37};
	/**
	 * Per quest, six text ids: columns 0–2 are used before play at difficulty 0–2, and columns 3–5
	 * after clearing, as chosen by `getQuestTextId`.
	 */
	private final int[][] questTextIds = {{287, 291, 289, 288, 292, 290}, {293, 297, 295, 294, 298, 296},
			{299, 303, 301, 300, 304, 302}, {305, 309, 307, 306, 310, 308}, {311, 315, 313, 312, 316, 314}};
	/**
	 * Per achievement: title id, text while locked, text once unlocked, and sprite id to load for
	 * it. There are 23 rows, matching the wrap at 23 in `updateAchievements`.
	 */
	private final int[][] achievementTexts = {{334, 335, 336, 93}, {337, 338, 339, 94}, {340, 341, 342, 95}, {343, 344, 345, 96},
			{346, 347, 348, 54}, {349, 350, 351, 55}, {352, 353, 354, 56}, {355, 356, 357, 57}, {358, 359, 360, 58},
			{361, 362, 363, 51}, {364, 365, 366, 61}, {367, 368, 369, 60}, {370, 371, 372, 59}, {373, 374, 375, 53},
			{376, 377, 378, 62}, {379, 380, 381, 50}, {382, 383, 384, 52}, {385, 386, 387, 85}, {388, 389, 390, 83},
			{391, 392, 393, 82}, {394, 395, 396, 87}, {397, 398, 399, 84}, {400, 401, 402, 86}};
	private final int[] themeNames = {447, 448, 449, 450};
	private final int[] gemNames = {439, 440, 441, 442};
	private final int[] speedNames = {443, 444, 445};
	private final int[] optionsMenuItems = {24, 476, 25};
	/**
	 * Eight background x offsets stepped through during the main/play background slide. The last
	 * entry is also the resting offset `drawBackground` uses for style 18.
	 */
	private final int[] slideOffsets;
	/**
	 * Ten offsets applied to the 142 px menu panel. For a right-side menu, step 0 puts `menuX` at
	 * `screenWidth` (off-screen) and step 9 at `screenWidth` - 142. For a left-side menu, step 0
	 * gives -142 and step 9 gives 0.
	 */
	public static final int[] menuSlideOffsets;
	/**
	 * Per quest and level, four one-based neighbour levels packed as nibbles and unpacked by
	 * `getLinkedLevel`.
	 */
	public final short[][] levelLinks;
	/**
	 * False during the first loading pass, when `requestSprite` only records ids in
	 * `pendingResources`. True afterwards, when requests load sprites immediately.
	 */
	public boolean resourcesReady;
	/**
	 * Bitmap of 4 × 64 = 256 sprite ids that the loading stages asked for; `startLoading` frees
	 * every id below 105 that is not set here.
	 */
	public long[] pendingResources;
	public Thread loadingThread;
	/**
	 * Reset to true on every update outside the main menu, and cleared in the main menu once sound
	 * is enabled and channel 0 is idle.
	 */
	public static boolean menuMusicPending;
	/**
	 * Bronze, silver and gold values per record. Rising triples are scores where more is better,
	 * and falling ones are values where less is better.
	 */
	private final int[][] recordThresholds;
	private final int[] recordTitleIds;
	private final int[] recordTextIds;
	private SDKString recordText;
	private int recordCursor;
	private int recordsPerPage;
	private int recordPage;
	private int recordPageCount;
	public static ImageWrapper legalImage;
	/**
	 * Horizontal offset of the unlock panel. It starts at -`screenWidth` and `updateUnlock` raises
	 * it by 40 per tick until 0.
	 */
	private int unlockSlideX;
	/**
	 * Display names for the language menu, built once by `loadLanguageNames`. `drawMenu` uses
	 * their count as the row count when the language menu is involved.
	 */
	public SDKString[] languageNames;

	static {
		// Entry 0 stays 0, so step 0 places the panel exactly at its off-screen starting edge.
		int[] offsets = new int[10];
		offsets[1] = -8;
		offsets[2] = -23;
		offsets[3] = -65;
		offsets[4] = -88;
		offsets[5] = -111;
		offsets[6] = -133;
		offsets[7] = -138;
		offsets[8] = -140;
		offsets[9] = -142;
		menuSlideOffsets = offsets;
		menuMusicPending = true;
	}

	/**
	 * Builds the lookup tables, sets up the `MoreGames` view with its content and fonts, and sizes
	 * the menus. It also places both curtains near the middle of the screen for the loading
	 * animation.
	 */
	public GameScreen(boolean coldStart){
		int[] offsets = new int[8];
		offsets[1] = 1;
		offsets[2] = -17;
		offsets[3] = -49;
		offsets[4] = -80;
		offsets[5] = -118;
		offsets[6] = -112;
		offsets[7] = -117;
		slideOffsets = offsets;
		// each entry packs the neighbouring level per direction into four bit nibbles
		levelLinks = new short[][]{{8470, 12580, 12852, 13349, 13638, 26198}, {4627, 5157, 25109, 21540, 25655, 25911, 25943},
				{4631, 12837, 5140, 13622, 17702, 30070, 30231}, {4626, 5141, 9012, 9271, 9254, 26454, 26439},
				{4884, 12837, 4662, 4884, 13608, 18230, 26712, 30808}};
		resourcesReady = false;
		pendingResources = new long[4];
		loadingThread = null;
		recordThresholds = new int[][]{{40, 80, 120}, {100, 120, 150}, {120, 110, 100}, {1, 2, 3}, {5, 10, 15}, {5, 6, 7},
				{70000, 150000, 200000}, {15, 10, 5}, {180, 240, 300}, {60, 40, 30}, {10, 20, 30}};
		recordTitleIds = new int[]{493, 494, 495, 496, 497, 498, 499, 500, 501, 502, 503};
		recordTextIds = new int[]{505, 506, 507, 508, 509, 510, 511, 512, 513, 514, 515};
		recordText = new SDKString();
		recordCursor = 0;
		recordsPerPage = 0;
		recordPage = 0;
		recordPageCount = 0;
		// `MoreGames` is sized to the full screen and given the content of the `/moregames`
		// resource before its fonts are set.
		moreGames = new MoreGames(GameCore.screenWidth, GameCore.screenHeight);
		moreGames.setContent(ResourceLoader.loadResource("/moregames"));
		Object[] fonts;
		(fonts = new Object[5])[0] = GameCore.fonts[0];
		fonts[2] = GameCore.fonts[2];
		fonts[3] = GameCore.fonts[0];
		fonts[4] = GameCore.fonts[0];
		fonts[1] = GameCore.fonts[1];
		moreGames.setFonts(fonts);
		// The entry with id 22 is added as the third main menu row only when `MoreGames` has
		// content; input and drawing look items up by id, so the shift in positions does not
		// change behaviour.
		if (!moreGames.isEmpty()) {
			mainMenuItems = new int[]{17, 16, 22, 57, 58, 19, 14};
		} else {
			mainMenuItems = defaultMainMenuItems;
		}
		mainMenuSize = (byte) mainMenuItems.length;
		optionsMenuSize = (byte) optionsMenuItems.length;
		questCount = (byte) questTitleIds.length;
		themeCount = (byte) themeNames.length;
		gemCount = (byte) gemNames.length;
		speedCount = (byte) speedNames.length;
		text = new SDKString("");
		progressText = new SDKString(50, 1);
		dialogType = -1;
		panelX = GameCore.screenWidth;
		// Curtains start around mid-screen: with a height of 320, `topCurtainY` = 160 - 54 = 106
		// and `bottomCurtainY` = 190.
		topCurtainY = (GameCore.screenHeight >> 1) - 44 - 10;
		bottomCurtainY = (GameCore.screenHeight >> 1) + 30;
		loadingSprite = null;
		this.coldStart = coldStart;
		cursorTargetX = GameCore.screenWidth >> 1;
		cursorTargetY = GameCore.screenHeight >> 1;
		resultTextId = -1;
		resultSpriteId = -1;
		questTitleId = -1;
		questTextId = -1;
		unlockTextId = -1;
		showingQuestInfo = false;
		starsText = null;
		recordsTotalText = null;
		modeCount = 2;
		modeCursor = 0;
	}

	/**
	 * Drops this screen's sprite references and frees the sprite ids its menus load, so they do
	 * not stay cached after the front end is left.
	 */
	public final void release(){
		text = null;
		backgroundSprite = null;
		levelIconSprite = null;
		menuSprite = null;
		uiSprite = null;
		SpriteLoader.freeSprite(7);
		SpriteLoader.freeSprite(8);
		SpriteLoader.freeSprite(102);
		SpriteLoader.freeSprite(10);
		SpriteLoader.freeSprite(3);
		SpriteLoader.freeSprite(2);
		SpriteLoader.freeSprite(1);
		SpriteLoader.freeSprite(4);
		SpriteLoader.freeSprite(5);
		SpriteLoader.freeSprite(92);
		SpriteLoader.freeSprite(103);
		SpriteLoader.freeSprite(88);
	}

	/**
	 * Runs one loading stage. Stages 1–3 act only once `resourcesReady` is true, so they do
	 * nothing in the marking pass. The other stages go through `requestSprite`, which marks ids in
	 * that pass and loads them later. Fields cached right after a request are assigned again when
	 * the same stage runs in the loading pass.
	 */
	public final void loadStage(int stage){
		switch (stage) {
			case 1:
				if (resourcesReady) {
					SpriteLoader.loadPalette();
					return;
				}
				break;
			case 2:
				if (resourcesReady) {
					SpriteLoader.loadOverlay();
					return;
				}
				break;
			case 3:
				if (resourcesReady) {
					SpriteLoader.loadMainSprites();
					return;
				}
				break;
			case 4:
				requestSprite(19);
				requestSprite(17);
				return;
			case 5:
				requestSprite(8);
				backgroundSprite = SpriteLoader.sprites[8];
				return;
			case 6:
				return;
			case 7:
				requestSprite(7);
				menuSprite = SpriteLoader.sprites[7];
				return;
			case 8:
				requestSprite(9);
				uiSprite = SpriteLoader.sprites[9];
				return;
			case 9:
				requestSprite(10);
				return;
			case 15:
				requestSprite(102);
				requestSprite(88);
				levelIconSprite = SpriteLoader.sprites[102];
				return;
			case 16:
				requestSprite(92);
				requestSprite(103);
				break;
			default:
				break;
		}
	}

	/**
	 * First loading pass. It clears the bitmap, marks the three sprites the loader itself draws,
	 * lets every remaining stage mark its ids, frees each unmarked sprite below id 105, and then
	 * flips `resourcesReady` so later stages really load.
	 */
	private void startLoading(){
		resetPending();
		requestSprite(0);
		requestSprite(6);
		requestSprite(104);
		// Starting at `loadingProgress` / 3 means a warm start (10) marks from stage 3, the same
		// stage range the loading pass will later run.
		for (int stage = loadingProgress / 3; stage < 17; stage++) {
			loadStage(stage);
		}
		// release every sprite that no loading stage asked for
		for (int id = 0; id < 256 && id < 105; id++) {
			if (!isPending(id)) {
				SpriteLoader.freeSprite(id);
			}
		}
		resourcesReady = true;
	}

	private void resetPending(){
		for (int i = 0; i < pendingResources.length; i++) {
			pendingResources[i] = 0L;
		}
	}

	private void setPending(int id){
		// The id's upper bits pick the long and its low six bits pick the bit: id 104 sets bit 40
		// of word 1.
		pendingResources[id >> 6] |= 1L << (id & 0x3f);
	}

	private void clearPending(int id){
		pendingResources[id >> 6] &= ~(1L << (id & 0x3f));
	}

	private boolean isPending(int id){
		if ((pendingResources[id >> 6] & 1L << (id & 0x3f)) != 0L) {
			return true;
		}
		return false;
	}

	/**
	 * After the marking pass, a sprite is loaded only if its slot is still empty, and its pending
	 * bit is then cleared. Before that pass ends, the id is only marked.
	 */
	private void requestSprite(int id){
		if (resourcesReady) {
			if (SpriteLoader.sprites[id] == null) {
				SpriteLoader.loadSprite(id);
				clearPending(id);
				return;
			}
		} else {
			setPending(id);
		}
	}

	/**
	 * While stages remain, it draws eight animated pieces 30 px apart and a filled rectangle whose
	 * left edge is `LayoutConstants.centerX` × `loadingProgress` / 51. That edge is 0 at the start
	 * and `centerX` at progress 51. The two curtain groups are drawn last so they sit on top.
	 */
	private void drawLoading(GraphicsWrapper painter){
		if (loadingProgress / 3 < 17) {
			animationTick++;
			int unusedX = 0;
			int barY = topCurtainY + 44 - 5;
			loadingSprite.drawPiece(1, animationTick % 7, 0, barY, 0);
			loadingSprite.drawPiece(0, animationTick % 7, 30, barY, 0);
			loadingSprite.drawPiece(2, animationTick % 8, 60, barY, 0);
			loadingSprite.drawPiece(1, animationTick % 7, 90, barY, 0);
			loadingSprite.drawPiece(0, animationTick % 7, 120, barY, 0);
			loadingSprite.drawPiece(2, animationTick % 8, 150, barY, 0);
			loadingSprite.drawPiece(1, animationTick % 7, 180, barY, 0);
			loadingSprite.drawPiece(0, animationTick % 7, 210, barY, 0);
			barY -= 5;
			painter.setColor(2626311);
			painter.fillRect(LayoutConstants.centerX * loadingProgress / 51, barY, GameCore.screenWidth, bottomCurtainY - barY);
		}
		SpriteSet curtain;
		(curtain = SpriteLoader.sprites[6]).drawGroup(7, 0, topCurtainY, 0);
		curtain.drawGroup(1, 0, bottomCurtainY, 0);
	}

	/**
	 * Runs in two phases: first the exit work of the current state, then the entry work of
	 * `newState`. `selection` and the soft key codes are reset first, so any entry case that needs
	 * them must set them again.
	 */
	public final void setState(byte newState){
		selection = 0;
		GameCore.setKeyCodes((byte) -1, (byte) -1);
		// Coming back to quest select (14) from these states puts the quest cursor back on the
		// quest that was being played.
		switch (this.state) {
			case 2:
				if (newState == 14) {
					selection = questIndex;
				}
				break;
			case 14:
				// Leaving quest select drops the unlock ticker message and resets
				// `GameCore.pendingY`, which the blink drawing compares against.
				unlockMessage = null;
				GameCore.pendingY = -1;
				break;
			case 15:
				if (newState == 14) {
					selection = questIndex;
				}
				break;
			case 18:
				if (newState == 14) {
					selection = questIndex;
				}
				break;
			case 21:
				if (newState == 14) {
					selection = questIndex;
				}
				// After clearing the last played quest region at difficulty 0, when a next quest
				// exists, text 596 gets that quest's title substituted and becomes the ticker.
				if (questIndex < questTitleIds.length - 1 && GameCore.isRegionCleared(GameCore.getLastQuestRegion(), GameCore.getLastDifficulty()) && GameCore.getLastDifficulty() == 0) {
					unlockMessage = new SDKString();
					Font2.loadText(596, unlockMessage);
					Font2.loadText(questTitleIds[questIndex + 1], text);
					unlockMessage = unlockMessage.replaceWith(text);
					GameCore.setTicker(unlockMessage);
				}
				break;
			default:
				break;
		}
		this.state = newState;
		switch (this.state) {
			case 0:
				// State 0 only caches the loader sprite and moves straight on to loading.
				loadingSprite = SpriteLoader.sprites[104];
				setState((byte) 2);
				return;
			case 1:
				GameCore.setKeyCodes((byte) 0, (byte) -1);
				return;
			case 2:
				// A warm start skips the first ten ticks, so stages 1–3, which are only used by
				// the splash screens, never run.
				if (!coldStart) {
					loadingProgress = 10;
				} else {
					loadingProgress = 0;
				}
				resourcesReady = false;
				startLoadingThread();
				return;
			case 3:
				GameCore.setKeyCodes((byte) 0, (byte) 1);
				return;
			case 4:
				splashTimer = 0L;
				return;
			case 5:
				splashTimer = 0L;
				return;
			case 6:
				splashTimer = 0L;
				return;
			case 7:
				// Entering the main menu releases the splash-only resources and discards any
				// partly entered key sequence.
				SpriteLoader.unloadPalette();
				SpriteLoader.freeOverlay();
				SpriteLoader.freeMainSprites();
				cheatStep = -1;
				GameCore.setKeyCodes((byte) 0, (byte) 4);
				return;
			case 8:
				// Each of the three options starts from the next value that `GameCore` hands out
				// for it.
				themeOption = GameCore.nextFromBagA();
				gemOption = GameCore.nextFromBagB();
				speedOption = GameCore.nextFromBagC();
				GameCore.setKeyCodes((byte) 0, (byte) 3);
				return;
			case 10:
			case 11:
				GameCore.setKeyCodes((byte) -1, (byte) 3);
				return;
			case 13:
				updateProgressInfo(selection);
				GameCore.setKeyCodes((byte) 0, (byte) 3);
				return;
			case 14:
				// Quest select entry. It loads the sprite of the quest under the cursor and gets
				// the difficulty from `GameCore.pickNextMode`. Quest 0 is always open; other
				// quests at difficulty 0 open only if the previous quest was cleared at difficulty
				// 0, and mode 2 also opens quests `GameCore` reports unlocked. Difficulty 2 puts
				// `modeCursor` on the second row. `updateQuestSelect` repeats this logic when the
				// cursor moves.
				loadQuestSprite(selection);
				blinkFrames = 0;
				if (GameCore.pendingX == 9) {
					unlockBlinking = true;
				}
				difficulty = GameCore.pickNextMode(selection);
				questUnlocked = true;
				if (selection != 0) {
					switch (difficulty) {
						case 0:
							if (GameCore.isRegionCleared(selection - 1, 0)) {
								questUnlocked = true;
							} else {
								questUnlocked = false;
							}
							modeCursor = 0;
							break;
						case 1:
							modeCursor = 0;
							break;
						case 2:
							modeCursor = 1;
							break;
						default:
							break;
					}
				} else {
					questUnlocked = true;
					switch (difficulty) {
						case 2:
							modeCursor = 1;
							break;
						default:
							break;
					}
				}
				if (gameMode == 2 && !questUnlocked && GameCore.isRegionUnlocked(selection)) {
					questUnlocked = true;
					return;
				}
				break;
			case 15:
				{
					cursorTargetX = GameCore.screenWidth >> 1;
					cursorTargetY = GameCore.screenHeight >> 1;
					SpriteSet questSprite = null;
					loadQuestSprite(questIndex);
					// In mode 1, when `pickNextMode` for quest 0 gives difficulty 0, only level 0
					// is offered until its difficulty 0 bit is set. For other difficulties the
					// flag keeps its previous value.
					if (gameMode == 1) {
						if (GameCore.pickNextMode((byte) 0) == 0) {
							firstLevelOnly = !GameCore.isLevelBitSet(0, 0, 0);
						}
					} else {
						firstLevelOnly = false;
					}
					// Quest indexes map to sprite ids 4, 1, 5, 3, 2 and to the title ids of
					// `questTitleIds`. Mode 1 takes the intro text for the chosen difficulty, and
					// other modes use the fixed texts 317–321.
					switch (questIndex) {
						case 0:
							questSprite = SpriteLoader.sprites[4];
							questTitleId = 32;
							if (gameMode == 1) {
								questTextId = getQuestTextId(questIndex, difficulty, true);
								break;
							}
							questTextId = 317;
							break;
						case 1:
							questSprite = SpriteLoader.sprites[1];
							questTitleId = 29;
							if (gameMode == 1) {
								questTextId = getQuestTextId(questIndex, difficulty, true);
								break;
							}
							questTextId = 318;
							break;
						case 2:
							questSprite = SpriteLoader.sprites[5];
							questTitleId = 33;
							if (gameMode == 1) {
								questTextId = getQuestTextId(questIndex, difficulty, true);
								break;
							}
							questTextId = 319;
							break;
						case 3:
							questSprite = SpriteLoader.sprites[3];
							questTitleId = 31;
							if (gameMode == 1) {
								questTextId = getQuestTextId(questIndex, difficulty, true);
								break;
							}
							questTextId = 320;
							break;
						case 4:
							questSprite = SpriteLoader.sprites[2];
							questTitleId = 30;
							if (gameMode == 1) {
								questTextId = getQuestTextId(questIndex, difficulty, true);
								break;
							}
							questTextId = 321;
							break;
						default:
							break;
					}
					int unusedIndex = 0;
					levelCursor = -1;
					if (gameMode == 1) {
						wrappedLines = GameCore.layoutTextIdsWithNumber(GameCore.screenWidth, 200, questTitleId, questTextId, 0, 0, false, -1);
					} else {
						wrappedLines = GameCore.layoutTextIdsWithNumber(GameCore.screenWidth, 200, questTitleId, questTextId, 0, 0, false, -1);
					}
					int slotSize = questSprite.getPartWidth(1, 0);
					// place the cursor on the first level that is not finished yet
					for (int level = 0; level < GameCore.getRegionSize(questIndex, gameMode); level++) {
						// Each slot position comes from part 1 of the quest sprite, laid out from
						// a panel origin centred horizontally at y 49. The cursor target is that
						// slot's top-left corner plus half the slot size.
						int[] position = questSprite.computePartOffset(1, GameCore.screenWidth - questSprite.getPartWidth(0, 0) >> 1, 49, level);
						if (gameMode == 1) {
							if (!GameCore.isLevelBitSet(questIndex, level, difficulty)) {
								cursorTargetX = position[0] + (slotSize >> 1);
								cursorTargetY = position[1] + (slotSize >> 1);
								levelCursor = (byte) level;
								break;
							}
						} else if (gameMode == 2 && !GameCore.isBonusBitSet(questIndex, level)) {
							cursorTargetX = position[0] + (slotSize >> 1);
							cursorTargetY = position[1] + (slotSize >> 1);
							levelCursor = (byte) level;
							break;
						}
					}
					// When every level is finished, the search above leaves -1 and the cursor
					// falls back to level 0.
					if (levelCursor == -1) {
						levelCursor = 0;
						int[] position = questSprite.computePartOffset(1, GameCore.screenWidth - questSprite.getPartWidth(0, 0) >> 1, 49, 0);
						cursorTargetX = position[0] + (slotSize >> 1);
						cursorTargetY = position[1] + (slotSize >> 1);
					}
					short stars = GameCore.getRegionRating(questIndex, difficulty);
					// The maximum is five per level of the mode 1 region, so a region of 6 levels
					// shows, for example, "17/30".
					int maxStars = GameCore.getRegionSize(questIndex, 1) * 5;
					this.starsText = new SDKString(new StringBuffer().append(stars).append("/").append(maxStars).toString());
					int hintId;
					// The flag index is `questIndex` × 3 + `difficulty` (quest 2 at difficulty 1
					// gives 7). The first visit in mode 1 opens the info box with only one soft
					// key and sets the flag, so later visits open straight onto the map.
					if (!GameCore.isFlagSet(hintId = questIndex * 3 + difficulty) && gameMode == 1) {
						showingQuestInfo = true;
						GameCore.setFlag(hintId);
						GameCore.setKeyCodes((byte) 0, (byte) -1);
					} else {
						GameCore.setKeyCodes((byte) 0, (byte) 3);
					}
					SDKString banner = new SDKString();
					Font2.loadText(520, banner);
					GameCore.setTicker(banner);
					return;
				}
			case 16:
				// Result screen entry. Reasons 13, 21 and 9 show fixed texts per mode. Any other
				// reason shows the text for the chosen level from `GameBoard.readShortValue`,
				// using column 2 for difficulty 2 and column 0 otherwise. Quest index 2 in mode 1
				// also gets a character sprite.
				resultSpriteId = -1;
				if (returnReason == 13) {
					if (gameMode == 1) {
						resultTextId = 533;
						resultSpriteId = 89;
					} else if (gameMode == 2) {
						resultTextId = 535;
					} else if (gameMode == 3) {
						resultTextId = 537;
					}
				} else if (returnReason == 21) {
					resultTextId = 534;
				} else if (returnReason == 9) {
					if (GameCore.getLastGameMode() == 2) {
						resultTextId = 536;
					} else if (GameCore.getLastGameMode() == 3) {
						resultTextId = 538;
					}
				} else {
					selection = questIndex;
					if (gameMode == 1) {
						resultTextId = GameBoard.readShortValue(gameMode, difficulty == 2 ? 2 : 0, questIndex, levelIndex);
						if (questIndex == 2) {
							if (difficulty == 0) {
								resultSpriteId = characterSprites[levelIndex];
							} else if (difficulty == 2) {
								resultSpriteId = 91;
							} else if (difficulty == 1) {
								resultSpriteId = 90;
							}
						}
					} else {
						resultTextId = GameBoard.readShortValue(gameMode, -1, questIndex, levelIndex);
					}
				}
				// Reason 13 sets the mode's toggle and reason 9 clears the last mode's toggle.
				// `updatePlayMenu` checks toggles 2 and 3, and once one is set, that mode opens
				// its own screen instead of passing through this result screen.
				if (returnReason == 13) {
					if (gameMode != 1 && gameMode != 2) {
						if (gameMode == 3) {
							GameCore.setToggle(3, true);
						}
					} else if (gameMode == 2) {
						GameCore.setToggle(2, true);
					} else if (gameMode == 1) {
						GameCore.setToggle(1, true);
					}
				} else if (returnReason == 9) {
					if (GameCore.getLastGameMode() == 2) {
						GameCore.setToggle(2, false);
					} else if (GameCore.getLastGameMode() == 3) {
						GameCore.setToggle(3, false);
					}
				}
				// The title is 431 for a normal level start and 539 for every other reason;
				// `updateResult` and `drawResult` make the same choice so scrolling and drawing
				// stay aligned.
				wrappedLines = GameCore.layoutTextIdsWithNumber(GameCore.screenWidth - 8, LayoutConstants.upperY, returnReason == -1 ? 431 : 539, resultTextId, 0, 0, false, -1);
				if (returnReason != 9) {
					GameCore.setKeyCodes((byte) 0, (byte) 3);
				} else {
					GameCore.setKeyCodes((byte) 0, (byte) -1);
				}
				// The character sprite loaded here is freed by `updateResult` when the player
				// backs out to level select.
				if (resultSpriteId != -1) {
					SpriteLoader.loadSprite(resultSpriteId);
					return;
				}
				break;
			case 17:
				GameCore.setKeyCodes((byte) 0, (byte) 3);
				return;
			case 18:
				// Opens on `achievementIndex`. The badge sprite is loaded and the unlocked text is
				// laid out only when that item is unlocked; otherwise the locked text is laid out.
				selection = achievementIndex;
				if (GameCore.isItemUnlocked(selection)) {
					if (achievementTexts[selection][3] != -1) {
						SpriteLoader.loadSprite(achievementTexts[selection][3]);
					}
					wrappedLines = GameCore.layoutTextIdsWithNumber(GameCore.screenWidth, 80, achievementTexts[selection][0], achievementTexts[selection][2], 0, 0, false, -1);
				} else {
					wrappedLines = GameCore.layoutTextIdsWithNumber(GameCore.screenWidth, 80, achievementTexts[selection][0], achievementTexts[selection][1], 0, 0, false, -1);
				}
				GameCore.setKeyCodes((byte) -1, (byte) 3);
				return;
			case 19:
				// The total is five per possible entry: twice the mode 1 level count plus 12. With
				// 30 levels that gives (60 + 12) × 5 = 360.
				recordsTotalText = new SDKString(new StringBuffer().append(GameCore.getTotalScore()).append("/").append(((GameCore.sumRegionSizes(1) << 1) + 12) * 5).toString());
				recordPage = 0;
				recordCursor = 0;
				GameCore.setKeyCodes((byte) -1, (byte) 3);
				return;
			case 21:
				// Unlock screen entry. When both checks pass, the second one sets `unlockTextId`
				// last, so its text is the one shown. The reward index from `applyRegionRewards`
				// is saved before the text is laid out.
				if (GameCore.isRegionCleared(GameCore.getLastQuestRegion(), 1) && GameCore.getLastGameMode() == 1 && GameCore.getLastDifficulty() == 0) {
					unlockTextId = getQuestTextId(GameCore.getLastQuestRegion(), 1, false);
				}
				if (GameCore.isRegionCleared(GameCore.getLastQuestRegion(), GameCore.getLastDifficulty()) && GameCore.getLastGameMode() == 1) {
					unlockTextId = getQuestTextId(GameCore.getLastQuestRegion(), GameCore.getLastDifficulty(), false);
				}
				achievementIndex = (byte) GameCore.applyRegionRewards();
				GameCore.save();
				wrappedLines = GameCore.layoutTextIdsWithNumber(GameCore.screenWidth - 8, LayoutConstants.lowerY, 431, unlockTextId, 0, 0, false, -1);
				GameCore.setKeyCodes((byte) 0, (byte) -1);
				return;
			case 22:
				// The `MoreGames` view is opened with the key `"mnu"`; its key input arrives
				// through `onMoreGamesKey` while this state lasts.
				moreGames.open("mnu");
				return;
			case 23:
				GameCore.setKeyCodes((byte) 0, (byte) 1);
				break;
			case 25:
				GameCore.setKeyCodes((byte) 0, (byte) 3);
				return;
			default:
				break;
		}
	}

	/**
	 * Frees the map sprite of a quest, using the same quest-to-sprite mapping as
	 * `loadQuestSprite`. Unknown quest numbers free nothing.
	 */
	public final void unloadQuestSprite(int quest){
		switch (quest) {
			case 0:
				SpriteLoader.freeSprite(4);
				return;
			case 1:
				SpriteLoader.freeSprite(1);
				return;
			case 2:
				SpriteLoader.freeSprite(5);
				return;
			case 3:
				SpriteLoader.freeSprite(3);
				return;
			case 4:
				SpriteLoader.freeSprite(2);
				break;
			default:
				break;
		}
	}

	/**
	 * Loads a quest map sprite (quest 0→4, 1→1, 2→5, 3→3, 4→2). A quest number outside 0–4 leaves
	 * the loop after one pass without loading anything.
	 */
	public final void loadQuestSprite(int quest){
		int loaded = 0;
		// retry after freeing memory until the sprite fits
		while (loaded == 0) {
			try {
				switch (quest) {
					case 0:
						SpriteLoader.loadSprite(4);
						break;
					case 1:
						SpriteLoader.loadSprite(1);
						break;
					case 2:
						SpriteLoader.loadSprite(5);
						break;
					case 3:
						SpriteLoader.loadSprite(3);
						break;
					case 4:
						SpriteLoader.loadSprite(2);
						break;
					default:
						break;
				}
				loaded = 1;
			} catch (OutOfMemoryError e) {
				GameCore.collectGarbage();
			}
		}
	}

	/**
	 * Loading runs on a low priority thread that ticks every 50 ms for as long as the state stays
	 * 2. It pauses while GameCore.pauseLongTime is set.
	 */
	public final void startLoadingThread(){
		loadingThread = new Thread(new Runnable() {
			public final void run() {
				while (state == 2) {
					if (!GameCore.pauseLongTime) {
						updateLoading();
					}
					Thread.yield();
					try {
						Thread.sleep(50L);
					} catch (Exception e) {
						System.out.println("ER:updateLoading");
					}
				}
			}
		});
		loadingThread.start();
		// Priority 1 keeps the loader from taking time away from drawing the loading animation.
		loadingThread.setPriority(1);
	}

	/**
	 * Advances loading by one tick. The first call runs the marking pass, then each third tick
	 * loads a stage, and after the last stage each call opens the curtains by 10 px and finally
	 * routes to the next screen.
	 */
	public final void updateLoading(){
		if (!resourcesReady) {
			startLoading();
		} else if (loadingProgress / 3 < 17) {
			// Counting from 0, ticks 1 and 2 do nothing and tick 3 loads stage 1. Tick 51 asks for
			// stage 17, which no case handles.
			if (++loadingProgress % 3 == 0) {
				loadStage(loadingProgress / 3);
			}
		} else {
			topCurtainY -= 10;
			bottomCurtainY += 10;
			// Once the curtains are open, a cold start goes to language choice (if no language is
			// set yet) or to the splash screens. A warm start goes back to the screen recorded in
			// GameCore.pendingMode.
			if (topCurtainY < 0) {
				topCurtainY = 0;
				if (coldStart) {
					// With no language saved, the language menu comes first; from there the flow
					// is sound prompt (3), then splash states 4, 5 and 6, then the main menu. With
					// a language saved, it starts at splash state 5.
					if (GameCore.getSaveSlot() == -1) {
						enteringMenu = true;
						loadLanguageNames();
						startTransition((byte) 1);
						return;
					}
					setState((byte) 5);
				} else {
					GameCore.collectGarbage();
					try {
						Thread.sleep(200L);
					} catch (Exception e) {}
					// The mode and quest that `updateResult` stored before the game started are
					// read back here, so the screen restored below shows the same quest.
					gameMode = GameCore.getLastGameMode();
					if (gameMode == 1) {
						questIndex = GameCore.getLastQuestRegion();
					} else if (gameMode == 2) {
						questIndex = GameCore.getLastPuzzleRegion();
					}
					// Menu screens (7, 13, 17) are re-entered through a sliding transition. Quest
					// and level select open with the panel centred, and states 21, 8 and 16 are
					// set directly; state 16 also takes over `GameCore.pendingX` as its reason.
					if (GameCore.pendingMode != 7 && GameCore.pendingMode != 13 && GameCore.pendingMode != 17) {
						if (GameCore.pendingMode == 15) {
							panelX = GameCore.screenWidth >> 1;
							difficulty = GameCore.getLastDifficulty();
							setState((byte) 15);
						} else if (GameCore.pendingMode == 14) {
							panelX = GameCore.screenWidth >> 1;
							setState((byte) 14);
						} else if (GameCore.pendingMode == 21 || GameCore.pendingMode == 8 || GameCore.pendingMode == 16) {
							if (GameCore.pendingMode == 16) {
								returnReason = (byte) GameCore.pendingX;
								GameCore.pendingX = -1;
							}
							setState(GameCore.pendingMode);
						}
					} else {
						enteringMenu = true;
						startTransition(GameCore.pendingMode);
					}
				}
			}
		}
		// Collected after every tick, since each one may have just loaded or freed sprites.
		GameCore.collectGarbage();
	}

	/**
	 * Advances the current screen by one frame. Every state other than the timed splash screens
	 * and the slide in state 20 forwards to its own update method.
	 */
	public final void update(long elapsed){
		if (state != 7) {
			menuMusicPending = true;
		}
		frameCounter++;
		if (frameCounter >= 268435455) {
			frameCounter = 0;
		}
		switch (state) {
			case 1:
				updateLanguageMenu();
				return;
			case 2:
				return;
			case 3:
				updateSoundPrompt();
				return;
			case 4:
				splashTimer += elapsed;
				// Splash states 4 and 5 each last 3000 ms before moving to the next.
				if (splashTimer >= 3000L) {
					setState((byte) 5);
					return;
				}
				break;
			case 5:
				splashTimer += elapsed;
				if (splashTimer >= 3000L) {
					setState((byte) 6);
					return;
				}
				break;
			case 6:
				{
					// The timer stops growing once it passes 3000 ms. A key press is accepted only
					// from 1500 ms (15 tenths), the same moment `drawSplash` starts blinking the
					// prompt.
					if (splashTimer <= 3000L) {
						splashTimer += elapsed;
					}
					int tenths;
					if (Keys.isKeyPressed(8388607) && (tenths = (int) (splashTimer / 100L)) >= 15) {
						this.enteringMenu = true;
						startTransition((byte) 7);
						return;
					}
					break;
				}
			case 7:
				updateMainMenu();
				// The flag is cleared once sound is enabled and channel 0 is not playing; any
				// other state sets it again.
				if (GameCore.isSoundEnabled() && menuMusicPending && !GameCore.isSoundPlaying(0)) {
					menuMusicPending = false;
					return;
				}
				break;
			case 8:
				updateGameOptions();
				return;
			case 10:
			case 11:
				updateTextScreen();
				return;
			case 13:
				updatePlayMenu();
				return;
			case 14:
				updateQuestSelect();
				return;
			case 15:
				updateLevelSelect();
				return;
			case 16:
				updateResult();
				return;
			case 17:
				updateSpeedMenu();
				return;
			case 18:
				updateAchievements();
				return;
			case 19:
				updateRecords();
				return;
			case 20:
				// While a background slide runs, it steps through the eight `slideOffsets` and
				// then starts the entry transition into `targetState`; without a slide, the panel
				// transition runs.
				if (slideMode != 0) {
					if (slideStep < slideOffsets.length - 1) {
						slideStep++;
						return;
					}
					slideMode = 0;
					startTransition(targetState);
					return;
				}
				updateTransition();
				return;
			case 21:
				updateUnlock();
				return;
			case 22:
				updateMoreGamesPrompt();
				return;
			case 23:
				updateCheatMenu();
				return;
			case 24:
				updateQuitPrompt();
				return;
			case 25:
				updateSettingsMenu();
				return;
			default:
				return;
		}
	}

	/**
	 * Draws the records list paged to the screen height. The selected row expands to 70 px with
	 * its value and three medal slots, and other rows take one text line. This also recomputes
	 * `recordsPerPage` and `recordPageCount`, which `updateRecords` relies on.
	 */
	private void drawRecords(){
		GraphicsWrapper painter;
		(painter = SpriteSet.getCanvas()).setColor(1969920);
		painter.fillRect(0, 0, GameCore.screenWidth, GameCore.screenHeight);
		GameCore.drawScreenFrame(true);
		painter.setColor(16572445);
		Font2.setFont(GameCore.fonts[0]);
		int titleX = LayoutConstants.quarterX - 10;
		int unusedOffset = 0;
		Font2.loadText(491, recordText);
		Font2.drawString(recordText, titleX, 51, 20);
		int totalX = LayoutConstants.quarterX + Font2.stringWidth(recordText) + 2;
		Font2.drawString(recordsTotalText, totalX, 51, 20);
		Font2.stringWidth(recordsTotalText);
		painter.setColor(5386256);
		Font2.setFont(GameCore.fonts[0]);
		int rowY = 70;
		int count = recordTitleIds.length;
		// With a height of 320 and a line height of 16, (320 - 142) / 20 = 8 rows per page, so 11
		// records take 2 pages.
		recordsPerPage = (GameCore.screenHeight - 70 - 2 - 70) / (Font2.getLineHeight() + 4);
		recordPageCount = count / recordsPerPage;
		if (count % recordsPerPage != 0) {
			recordPageCount++;
		}
		int end;
		// The last page stops at the record count instead of a full page.
		if ((end = recordPage * recordsPerPage + recordsPerPage) >= count) {
			end = count;
		}
		int belowY = 0;
		int aboveY = 0;
		for (int index = recordPage * recordsPerPage; index < end; index++) {
			SpriteSet icons = SpriteLoader.sprites[9];
			if (index == recordCursor) {
				painter.setColor(16640865);
				Font2.setFont(GameCore.fonts[2]);
				painter.setColor(3415822);
				painter.fillRect(0, rowY, GameCore.screenWidth, 70);
				painter.setColor(5451792);
				painter.fillRect(0, rowY, GameCore.screenWidth, Font2.getLineHeight() - 2);
				GameCore.drawTiled(7, 20, GameCore.screenWidth, true, 0, rowY);
				painter.setColor(16572193);
				painter.drawLine(0, rowY, GameCore.screenWidth, rowY);
				painter.drawLine(0, rowY + Font2.getLineHeight() - 2, GameCore.screenWidth, rowY + Font2.getLineHeight() - 2);
				painter.drawLine(0, rowY + 70, GameCore.screenWidth, rowY + 70);
				Font2.loadText(recordTitleIds[index], recordText);
				System.out.println(new StringBuffer().append(recordText).append("aaaaa").toString());
				painter.setColor(16777215);
				Font2.drawString(recordText, 10, rowY - 1 + 4, 20);
				Font2.setFont(GameCore.fonts[3]);
				Font2.loadText(recordTextIds[index], recordText);
				Font2.drawString(recordText, 10, rowY + Font2.getLineHeight() + 4, 20);
				// A stored value of -1 means no record yet and is shown as 0 with no medals.
				if (GameCore.levelStars[index] == -1) {
					GameCore.drawNumber(0L, GameCore.screenWidth >> 3, rowY + 30 + 8 + 5);
				} else {
					GameCore.drawNumber(GameCore.levelStars[index], GameCore.screenWidth >> 3, rowY + 30 + 8 + 5);
				}
				int iconWidth = icons.getPartWidth(2, 0);
				// Three empty medal slots are spaced 1.5 icon widths apart, and earned medals are
				// drawn over them below.
				for (int medal = 0; medal < 3; medal++) {
					icons.drawGroup(2, (GameCore.screenWidth >> 1) + medal * (iconWidth + (iconWidth >> 1)), rowY + 30, 0);
				}
				int medalsX = GameCore.screenWidth >> 1;
				// Thresholds are read for `recordCursor`, which equals `index` inside this branch.
				int bronze = recordThresholds[recordCursor][0];
				int silver = recordThresholds[recordCursor][1];
				int gold = recordThresholds[recordCursor][2];
				// thresholds rise for scores and fall for times
				if (silver > bronze && GameCore.levelStars[index] != -1) {
					// For a rising triple such as {40, 80, 120}, a value of 90 earns the first two
					// medals.
					if (GameCore.levelStars[index] >= bronze) {
						icons.drawGroup(22, medalsX, rowY + 30, 0);
					}
					if (GameCore.levelStars[index] >= silver) {
						icons.drawGroup(4, medalsX + (iconWidth + (iconWidth >> 1)), rowY + 30, 0);
					}
					if (GameCore.levelStars[index] >= gold) {
						icons.drawGroup(6, medalsX + (iconWidth + (iconWidth >> 1) << 1), rowY + 30, 0);
					}
				} else if (silver < bronze && GameCore.levelStars[index] != -1) {
					// For a falling triple such as {120, 110, 100}, a value of 105 earns the first
					// two medals.
					if (GameCore.levelStars[index] <= bronze) {
						icons.drawGroup(22, medalsX, rowY + 30, 0);
					}
					if (GameCore.levelStars[index] <= silver) {
						icons.drawGroup(4, medalsX + (iconWidth + (iconWidth >> 1)), rowY + 30, 0);
					}
					if (GameCore.levelStars[index] <= gold) {
						icons.drawGroup(6, medalsX + (iconWidth + (iconWidth >> 1) << 1), rowY + 30, 0);
					}
				}
				String bronzeValue = Integer.toString(bronze);
				String silverValue = Integer.toString(silver);
				String goldValue = Integer.toString(gold);
				// The label x shifts by the digit count of the silver value. Six digits ("150000")
				// move it left by 24 and widen the gaps by 6, three digits move it left by 3, and
				// one digit moves it right by 1.
				int digits = silverValue.length();
				int labelX = (GameCore.screenWidth >> 1) + 8;
				int extraOffset = 0;
				if (digits > 4) {
					labelX -= digits << 2;
					extraOffset = digits;
				}
				if (digits > 2 && digits < 4) {
					labelX -= digits;
				}
				if (digits < 2) {
					labelX += digits;
				}
				int labelY = rowY + 60 - 4;
				SDKString bronzeLabel = new SDKString(bronzeValue);
				System.out.println(new StringBuffer().append(bronzeLabel).append("bbbbb").toString());
				Font2.drawString(bronzeLabel, labelX, labelY, 20);
				SDKString silverLabel;
				// The values "150000" and "200000" get their own vertical or horizontal shift.
				if ((silverLabel = new SDKString(silverValue)).toString().equals("150000")) {
					Font2.drawString(silverLabel, labelX + (iconWidth + (iconWidth >> 1)) + extraOffset, labelY - 38, 20);
				} else {
					Font2.drawString(silverLabel, labelX + (iconWidth + (iconWidth >> 1)) + extraOffset, labelY, 20);
				}
				SDKString goldLabel = new SDKString(goldValue);
				System.out.println(new StringBuffer().append(goldLabel).append("dddddd").toString());
				if (goldLabel.toString().equals("200000")) {
					Font2.drawString(goldLabel, labelX + (iconWidth + (iconWidth >> 1) << 1) + (extraOffset << 1) - 5, labelY, 20);
				} else {
					Font2.drawString(goldLabel, labelX + (iconWidth + (iconWidth >> 1) << 1) + (extraOffset << 1), labelY, 20);
				}
				// Page arrows are drawn with the selected row, so they show only on the page that
				// holds the cursor.
				if (recordPage != 0) {
					icons.drawGroup(17, 15, GameCore.screenHeight - 32, 0);
				}
				if (recordPage != recordPageCount - 1) {
					icons.drawGroup(16, GameCore.screenWidth - 15, GameCore.screenHeight - 32, 0);
				}
				belowY = rowY + 70 + 2;
				aboveY = rowY - 2;
				rowY += 74;
			} else {
				painter.setColor(16572445);
				Font2.setFont(GameCore.fonts[0]);
				painter.setColor(2759179);
				painter.fillRect(0, rowY, GameCore.screenWidth, Font2.getLineHeight() - 2);
				painter.setColor(11769119);
				Font2.loadText(recordTitleIds[index], recordText);
				System.out.println(new StringBuffer().append(recordText).append("eeeeeeeee").toString());
				Font2.drawString(recordText, LayoutConstants.quarterX, rowY, 20);
				rowY += Font2.getLineHeight();
			}
			// `belowY` and `aboveY` stay 0 until the selected row has been drawn. The down hint is
			// skipped on the last record or the page's last row, and the up hint on the page's
			// first row.
			if (recordCursor < recordTitleIds.length - 1 && belowY != 0 && recordCursor != recordPage * recordsPerPage + (recordsPerPage - 1)) {
				icons.drawGroup(18, GameCore.screenWidth - 30, belowY, 0);
			}
			if (aboveY != 0 && recordCursor != recordPage * recordsPerPage) {
				icons.drawGroup(19, GameCore.screenWidth - 30, aboveY, 0);
			}
		}
	}

	/**
	 * Moves the records cursor. Up and down keys keep it inside the current page. Keys 2052 and
	 * 8200 change page and put the cursor on that page's first row. With 8 rows per page on page
	 * 1, pressing up at record 8 leaves it at 8.
	 */
	public final void updateRecords(){
		if (Keys.isKeyPressed(524352)) {
			enteringMenu = true;
			startTransition((byte) 13);
			return;
		}
		if (Keys.isKeyPressed(513)) {
			if (recordCursor >= 0 && --recordCursor < recordPage * recordsPerPage) {
				recordCursor = recordPage * recordsPerPage;
				return;
			}
		} else if (Keys.isKeyPressed(32770)) {
			if (recordCursor < recordTitleIds.length - 1 && ++recordCursor >= recordPage * recordsPerPage + recordsPerPage) {
				recordCursor = recordPage * recordsPerPage + recordsPerPage - 1;
				return;
			}
		} else if (Keys.isKeyPressed(2052)) {
			if (recordPage > 0) {
				recordPage--;
				recordCursor = recordPage * recordsPerPage;
				return;
			}
		} else if (Keys.isKeyPressed(8200) && recordPage < recordPageCount - 1) {
			recordPage++;
			recordCursor = recordPage * recordsPerPage;
		}
	}

	/**
	 * Draws the prompt screen over a black fill using the shared legal image, which is loaded on
	 * first use and then kept in the static field that `drawQuitPrompt` also uses.
	 */
	public final void drawMoreGamesPrompt(GraphicsWrapper painter){
		painter.setColor(0);
		painter.fillRect(0, 0, GameConstants.getScreenWidth(), GameConstants.getScreenHeight());
		painter.setColor(16777215);
		if (legalImage == null) {
			legalImage = ByteReader.loadImage(25);
		}
		painter.drawImage(legalImage, GameConstants.getScreenWidth() >> 1, GameConstants.getScreenHeight() >> 1, 3);
		new SDKString("");
		String notice;
		// the notice holds two lines separated by '|'
		String firstLine = (notice = GameCore.menuStrs[0]).substring(0, notice.indexOf(124, 0));
		// `notice` must contain a '|' character, since `indexOf` returning -1 would make
		// `substring` fail.
		String secondLine = notice.substring(firstLine.length() + 1);
		char[] firstChars = firstLine.toCharArray();
		Font2.drawString(new SDKString(firstChars, 0, firstChars.length), GameConstants.getScreenWidth() / 2, GameConstants.getScreenHeight() / 2 - 40, 17);
		char[] secondChars = secondLine.toCharArray();
		Font2.drawString(new SDKString(secondChars, 0, secondChars.length), GameConstants.getScreenWidth() / 2, GameConstants.getScreenHeight() / 2 - 20, 17);
		char[] leftChars = GameCore.okStr.toCharArray();
		Font2.drawString(new SDKString(leftChars, 0, leftChars.length), 5, GameConstants.getScreenHeight() - 4, 36);
		char[] rightChars = GameCore.backStr.toCharArray();
		Font2.drawString(new SDKString(rightChars, 0, rightChars.length), GameConstants.getScreenWidth() - 5, GameConstants.getScreenHeight() - 4, 40);
	}

	/**
	 * Draws the final prompt: the shared legal image, three lines from `GameCore.menuStrs[1..3]`,
	 * and the OK and exit labels at the bottom corners.
	 */
	public final void drawQuitPrompt(GraphicsWrapper painter){
		if (legalImage == null) {
			legalImage = ByteReader.loadImage(25);
		}
		painter.setColor(0);
		painter.fillRect(0, 0, GameCore.screenWidth, GameCore.screenHeight);
		painter.drawImage(legalImage, GameConstants.getScreenWidth() >> 1, GameConstants.getScreenHeight() >> 1, 3);
		new SDKString("");
		painter.setColor(16777215);
		char[] firstChars = GameCore.menuStrs[1].toCharArray();
		Font2.drawString(new SDKString(firstChars, 0, firstChars.length), GameConstants.getScreenWidth() / 2, GameConstants.getScreenHeight() / 2 - 40, 17);
		GameCore.exitStrgame.toCharArray();
		char[] secondChars = GameCore.menuStrs[2].toCharArray();
		Font2.drawString(new SDKString(secondChars, 0, secondChars.length), GameConstants.getScreenWidth() / 2, GameConstants.getScreenHeight() / 2 - 20, 17);
		GameCore.exitStrgame.toCharArray();
		char[] thirdChars = GameCore.menuStrs[3].toCharArray();
		Font2.drawString(new SDKString(thirdChars, 0, thirdChars.length), GameConstants.getScreenWidth() / 2, GameConstants.getScreenHeight() / 2, 17);
		char[] leftChars = GameCore.okStr.toCharArray();
		Font2.drawString(new SDKString(leftChars, 0, leftChars.length), 5, GameConstants.getScreenHeight() - 4, 36);
		char[] rightChars = GameCore.exitStr.toCharArray();
		Font2.drawString(new SDKString(rightChars, 0, rightChars.length), GameConstants.getScreenWidth() - 5, GameConstants.getScreenHeight() - 4, 40);
	}

	/**
	 * Draws the current screen, mirroring the dispatch in `update`; several menu states share
	 * `drawMenu`.
	 */
	public final void paint(GraphicsWrapper painter){
		switch (state) {
			case 1:
				drawLanguageMenu(painter);
				return;
			case 2:
				drawLoading(painter);
				return;
			case 3:
				drawSoundPrompt(painter);
				return;
			case 4:
			case 5:
			case 6:
				drawSplash(painter, state);
				return;
			case 7:
				drawMenu(painter);
				return;
			case 8:
				drawGameOptions(painter);
				return;
			case 10:
			case 11:
				drawTextScreen(painter);
				return;
			case 13:
				drawMenu(painter);
				return;
			case 14:
				drawQuestSelect(painter);
				return;
			case 15:
				drawLevelSelect(painter);
				return;
			case 16:
				drawResult(painter);
				return;
			case 17:
				drawMenu(painter);
				return;
			case 18:
				drawAchievements(painter);
				return;
			case 19:
				drawRecords();
				return;
			case 20:
				// During a background slide, mode 1 steps forward through `slideOffsets` and mode
				// 2 steps backwards over the same offsets.
				if (slideMode != 0) {
					if (slideMode == 1) {
						backgroundSprite.drawGroup(0, slideOffsets[slideStep], 0, 0);
					} else {
						int reversed = slideOffsets.length - 1 - slideStep;
						backgroundSprite.drawGroup(0, slideOffsets[reversed], 0, 0);
					}
					drawBackground(-1, slideOffsets[slideMode == 1 ? slideStep : slideOffsets.length - 1 - slideStep]);
					GameCore.drawScreenFrame(true);
					return;
				}
				// A text screen (10 or 11) is drawn during its own slide in or out, while other
				// panels use `drawMenu`.
				if (this.enteringMenu && (targetState == 11 || targetState == 10) || leavingMenu && (previousState == 11 || previousState == 10)) {
					drawTextScreen(painter);
					return;
				}
				drawMenu(painter);
				return;
			case 21:
				drawUnlock(painter);
				return;
			case 22:
				drawMoreGamesPrompt(painter);
				return;
			case 23:
				drawCheatMenu(painter);
				return;
			case 24:
				drawQuitPrompt(painter);
				return;
			case 25:
				drawMenu(painter);
				return;
			default:
				return;
		}
	}

	/**
	 * Matches one key per call against the next entry of `cheatSequence`. Matching the seventh
	 * opens state 23 and restarts the count; a key outside the expected mask throws away the
	 * partial match.
	 */
	private void checkCheatInput(){
		int lastStep = cheatSequence.length - 1;
		int expectedKey;
		if (Keys.isKeyPressed(expectedKey = cheatSequence[cheatStep + 1])) {
			cheatStep++;
			if (cheatStep == lastStep) {
				cheatStep = -1;
				setState((byte) 23);
				return;
			}
		} else if (Keys.isKeyPressed(~expectedKey)) {
			cheatStep = -1;
		}
	}

	/**
	 * Applies the chosen unlock and returns to the main menu, or moves the cursor with wraparound
	 * over the six entries.
	 */
	public final void updateCheatMenu(){
		if (Keys.isKeyPressed(4144)) {
			switch (selection) {
				case 0:
					GameCore.unlockAllRegions();
					break;
				case 1:
					GameCore.unlockAllRegionsB();
					break;
				case 2:
					GameCore.unlockAllRegionsC();
					break;
				case 3:
					GameCore.unlockAllMaps();
					break;
				case 4:
					GameCore.maxRank();
					break;
				case 5:
					GameCore.unlockAllItems();
					break;
				default:
					break;
			}
			if (selection >= 0 && selection <= 5) {
				startTransition((byte) 7);
				return;
			}
		} else {
			if (Keys.isKeyPressed(524352)) {
				startTransition((byte) 7);
				return;
			}
			if (Keys.isKeyPressed(513)) {
				if (--selection < 0) {
					selection = (byte) (cheatItems.length - 1);
					return;
				}
			} else if (Keys.isKeyPressed(32770)) {
				selection = (byte) ((selection + 1) % cheatItems.length);
			}
		}
	}

	/**
	 * Centres a box of (6 + 1) rows, with the title in the first row and a highlight behind the
	 * row under `selection`.
	 */
	public final void drawCheatMenu(GraphicsWrapper painter){
		Font2.setFont(GameCore.fonts[0]);
		int count = cheatItems.length;
		int lineHeight;
		int rowHeight = (lineHeight = Font2.getLineHeight()) + 2;
		int boxHeight = (count + 1) * rowHeight;
		int boxY;
		int firstRowY = (boxY = GameCore.screenHeight - boxHeight >> 1) + lineHeight;
		painter.setColor(1708040);
		painter.fillRect(0, boxY, GameCore.screenWidth, boxHeight);
		painter.setColor(11769119);
		painter.drawRect(-5, boxY, GameCore.screenWidth + 5, boxHeight);
		Font2.drawString(new SDKString("CHEAT MENU"), GameCore.screenWidth >> 1, boxY, 17);
		int rowY = firstRowY;
		for (int row = 0; row < count; row++) {
			if (row == selection) {
				painter.setColor(10368552);
				painter.fillRect(0, rowY + 2, GameCore.screenWidth, rowHeight);
				painter.setColor(11769119);
			}
			Font2.drawString(new SDKString(cheatItems[row]), GameCore.screenWidth >> 1, rowY, 17);
			rowY += rowHeight;
		}
	}

	/**
	 * Handles main menu input. While the exit dialog is open only its two keys count; otherwise
	 * the key sequence is checked and the confirm key acts on the id of the row under the cursor.
	 */
	public final void updateMainMenu(){
		int exitRequested = 0;
		if (dialogType == 1) {
			if (Keys.isKeyPressed(4144)) {
				GameCore.setKeyCodes((byte) -1, (byte) -1);
				setState((byte) 24);
			} else if (Keys.isKeyPressed(524352)) {
				dialogType = -1;
				GameCore.setKeyCodes((byte) 0, (byte) 4);
			}
		} else {
			checkCheatInput();
			if (Keys.isKeyPressed(4144)) {
				slidingPanel = false;
				// Items are matched by text id rather than by position, so the optional entry 22
				// does not shift the other actions.
				switch (mainMenuItems[selection]) {
					case 14:
						exitRequested = 1;
						break;
					case 16:
						leavingMenu = true;
						startTransition((byte) 13);
						break;
					case 17:
						leavingMenu = true;
						startTransition((byte) 8);
						gameMode = 0;
						break;
					case 19:
						leavingMenu = true;
						slidingPanel = true;
						startTransition((byte) 11);
						break;
					case 22:
						setState((byte) 22);
						break;
					case 57:
						leavingMenu = true;
						startTransition((byte) 25);
						break;
					case 58:
						leavingMenu = true;
						slidingPanel = true;
						startTransition((byte) 10);
						break;
					default:
						break;
				}
			} else if (Keys.isKeyPressed(524352)) {
				exitRequested = 1;
			} else if (Keys.isKeyPressed(513)) {
				if (--selection < 0) {
					selection = (byte) (mainMenuSize - 1);
				}
			} else if (Keys.isKeyPressed(32770)) {
				selection = (byte) ((selection + 1) % mainMenuSize);
			}
		}
		if (exitRequested != 0) {
			// Both the exit entry and the back key lay out text 15 and open dialog 1, which the
			// next frames handle at the top of this method.
			Font2.loadText(15, text);
			wrappedLines = Font2.wrapText(text, null, GameCore.screenWidth - 12, (short) 124);
			textId = 15;
			GameCore.setKeyCodes((byte) 0, (byte) 3);
			dialogType = 1;
		}
	}

	/**
	 * Draws the dialog box sized to the wrapped text: height = (line height + 4) × (lines + 2), so
	 * 3 lines at a line height of 16 give 100 px. Dialogs 4 and 5 sit one row above the bottom
	 * edge; all others are centred.
	 */
	public final void drawDialog(GraphicsWrapper painter){
		Font2.setFont(GameCore.fonts[0]);
		int lineHeight;
		int rowHeight;
		int boxHeight = (rowHeight = (lineHeight = Font2.getLineHeight()) + 4) * (wrappedLines[0] + 2);
		int unusedX = 0;
		int boxY;
		if (dialogType == 5) {
			boxY = GameCore.screenHeight - boxHeight - rowHeight - 5;
		} else if (dialogType == 4) {
			boxY = GameCore.screenHeight - boxHeight - rowHeight - 5;
		} else {
			boxY = GameCore.screenHeight - boxHeight >> 1;
		}
		int textY = boxY + rowHeight;
		painter.setColor(1708040);
		painter.fillRect(0, boxY, GameCore.screenWidth, boxHeight);
		painter.setColor(11769119);
		painter.drawRect(-5, boxY, GameCore.screenWidth + 5, boxHeight);
		painter.setColor(10368552);
		painter.fillRect(0, textY + 4, GameCore.screenWidth, rowHeight * wrappedLines[0]);
		switch (dialogType) {
			case 0:
				{
					Font2.loadText(25, text);
					break;
				}
			case 1:
				{
					Font2.loadText(14, text);
					break;
				}
			case 2:
				{
					Font2.loadText(51, text);
					break;
				}
			case 3:
				{
					Font2.loadText(51, text);
					break;
				}
			case 4:
				{
					Font2.loadText(489, text);
					break;
				}
			case 5:
				{
					Font2.loadText(590, text);
					break;
				}
			default:
				break;
		}
		// Dialog 1 covers the upper screen with a black fill and fixed strings instead of the box
		// text, and clears the soft keys on every draw.
		if (dialogType == 1) {
			GameCore.setKeyCodes((byte) -1, (byte) -1);
			painter.setColor(0);
			painter.fillRect(0, 0, GameCore.screenWidth, 320);
			painter.setColor(16777215);
			String question = "\u786e\u8ba4\u9000\u51fa";
			String yes = "\u662f";
			String no = "\u5426";
			new SDKString("");
			yes.toCharArray();
			char[] questionChars = question.toCharArray();
			Font2.drawString(new SDKString(questionChars, 0, questionChars.length), GameConstants.getScreenWidth() / 2, GameConstants.getScreenHeight() / 2 - 40, 17);
			char[] yesChars = yes.toCharArray();
			Font2.drawString(new SDKString(yesChars, 0, yesChars.length), 5, GameConstants.getScreenHeight() - 4, 36);
			char[] noChars = no.toCharArray();
			Font2.drawString(new SDKString(noChars, 0, noChars.length), GameConstants.getScreenWidth() - 5, GameConstants.getScreenHeight() - 4, 40);
			return;
		}
		painter.setColor(11769119);
		Font2.setFont(GameCore.fonts[0]);
		Font2.drawString(text, GameCore.screenWidth >> 1, boxY + 2, 17);
		Font2.setFont(GameCore.fonts[0]);
		Font2.loadText(textId, text);
		Font2.drawWrapped(text, wrappedLines, 1, wrappedLines[0], GameCore.screenWidth >> 1, textY + 4, 17);
	}

	/**
	 * Handles the options screen: confirm starts play with the three chosen values, and back
	 * returns to the main menu. Up and down pick one of three rows, and keys 2052 and 8200 cycle
	 * that row's value with wraparound.
	 */
	public final void updateGameOptions(){
		if (Keys.isKeyPressed(4144)) {
			GameCore.resumeGame((byte) 0, themeOption, speedOption, gemOption);
			return;
		}
		if (Keys.isKeyPressed(524352)) {
			enteringMenu = true;
			startTransition((byte) 7);
			return;
		}
		if (Keys.isKeyPressed(513)) {
			if (--selection < 0) {
				selection = 2;
				return;
			}
		} else {
			if (Keys.isKeyPressed(32770)) {
				selection = (byte) ((selection + 1) % 3);
				return;
			}
			if (Keys.isKeyPressed(2052)) {
				switch (selection) {
					case 0:
						// Adding the count before taking the modulo keeps the result non-negative:
						// theme 0 stepped back gives (4 - 1) % 4 = 3.
						themeOption = (byte) ((themeCount + --themeOption) % themeCount);
						return;
					case 1:
						gemOption = (byte) ((gemCount + --gemOption) % gemCount);
						return;
					case 2:
						speedOption = (byte) ((speedCount + --speedOption) % speedCount);
						break;
					default:
						break;
				}
				return;
			}
			if (Keys.isKeyPressed(8200)) {
				switch (selection) {
					case 0:
						themeOption = (byte) (++themeOption % themeCount);
						return;
					case 1:
						gemOption = (byte) (++gemOption % gemCount);
						return;
					case 2:
						speedOption = (byte) (++speedOption % speedCount);
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Draws the three option boxes with their current names and the gem preview. The arrows of the
	 * selected row switch frames on each draw through the parity of `animationTick`.
	 */
	public final void drawGameOptions(GraphicsWrapper painter){
		painter.setColor(0);
		painter.fillRect(0, 0, GameCore.screenWidth, GameCore.screenHeight);
		drawBackground(0, 0);
		GameCore.drawScreenFrame(true);
		int centerX = GameCore.screenWidth >> 1;
		Font2.setFont(GameCore.fonts[0]);
		Font2.loadText(60, text);
		Font2.drawString(text, centerX, 64, 33);
		painter.setColor(2758406);
		painter.fillRect(centerX - 85, 64, 170, 22);
		painter.setColor(11769119);
		painter.drawRect(centerX - 85, 64, 170, 22);
		Font2.setFont(GameCore.fonts[0]);
		Font2.loadText(themeNames[themeOption], text);
		Font2.drawString(text, centerX, 64, 17);
		animationTick++;
		if (selection == 0) {
			if (animationTick % 2 == 0) {
				uiSprite.drawGroup(12, centerX - 85 - 4, 64, 0);
				uiSprite.drawGroup(13, centerX + 85 + 4, 64, 0);
			} else {
				uiSprite.drawGroup(14, centerX - 85 - 4, 64, 0);
				uiSprite.drawGroup(15, centerX + 85 + 4, 64, 0);
			}
		}
		SpriteSet gems;
		(gems = SpriteLoader.sprites[10]).drawGroup(gemOption, centerX, 116, 0);
		painter.setColor(2758406);
		painter.fillRect(centerX - 55, 186, 110, 20);
		painter.setColor(11769119);
		painter.drawRect(centerX - 55, 186, 110, 20);
		Font2.setFont(GameCore.fonts[0]);
		Font2.loadText(gemNames[gemOption], text);
		Font2.drawString(text, centerX, 186, 17);
		if (selection == 1) {
			if (animationTick % 2 == 0) {
				uiSprite.drawGroup(12, centerX - 55 - 4, 146, 0);
				uiSprite.drawGroup(13, centerX + 55 + 4, 146, 0);
			} else {
				uiSprite.drawGroup(14, centerX - 55 - 4, 146, 0);
				uiSprite.drawGroup(15, centerX + 55 + 4, 146, 0);
			}
		}
		Font2.setFont(GameCore.fonts[0]);
		Font2.loadText(521, text);
		Font2.drawString(text, centerX, 236, 33);
		painter.setColor(2758406);
		painter.fillRect(centerX - 55, 236, 110, 20);
		painter.setColor(11769119);
		painter.drawRect(centerX - 55, 236, 110, 20);
		Font2.setFont(GameCore.fonts[0]);
		Font2.loadText(speedNames[speedOption], text);
		Font2.drawString(text, centerX, 236, 17);
		if (selection == 2) {
			if (animationTick % 2 == 0) {
				uiSprite.drawGroup(12, centerX - 55 - 4, 236, 0);
				uiSprite.drawGroup(13, centerX + 55 + 4, 236, 0);
				return;
			}
			uiSprite.drawGroup(14, centerX - 55 - 4, 236, 0);
			uiSprite.drawGroup(15, centerX + 55 + 4, 236, 0);
		}
	}

	/**
	 * Only entries up to `GameCore.getRank()` can be started. Starting one records it as
	 * `levelIndex` and opens the result screen with reason 17, whose back key returns here.
	 */
	public final void updateSpeedMenu(){
		if (Keys.isKeyPressed(4144)) {
			if (selection <= GameCore.getRank()) {
				levelIndex = selection;
				leavingMenu = true;
				returnReason = 17;
				startTransition((byte) 16);
				return;
			}
		} else {
			if (Keys.isKeyPressed(524352)) {
				leavingMenu = true;
				startTransition((byte) 13);
				return;
			}
			if (Keys.isKeyPressed(513)) {
				if (--selection < 0) {
					selection = (byte) (speedLevelItems.length - 1);
					return;
				}
			} else if (Keys.isKeyPressed(32770)) {
				selection = (byte) ((selection + 1) % speedLevelItems.length);
			}
		}
	}

	/**
	 * Handles the settings menu. With dialog 0 open, confirm resets and saves progress and either
	 * key closes it; otherwise the confirm key acts on the id of the row under the cursor. Leaving
	 * saves the settings first.
	 */
	private void updateSettingsMenu(){
		if (dialogType == 0) {
			if (Keys.isKeyPressed(4144)) {
				GameCore.resetProgress();
				GameCore.save();
				dialogType = -1;
				return;
			}
			if (Keys.isKeyPressed(524352)) {
				dialogType = -1;
			}
			return;
		}
		if (Keys.isKeyPressed(4144)) {
			if (optionsMenuItems[selection] == 23) {
				GameCore.setSoundEnabled(!GameCore.isSoundEnabled());
				if (!GameCore.isSoundEnabled()) {
					GameCore.stopAllSounds();
				}
			}
			if (optionsMenuItems[selection] == 476) {
				GameCore.setSoundOn(!GameCore.isSoundOn());
			}
			if (optionsMenuItems[selection] == 24) {
				GameCore.setSaveReady(!GameCore.isSaveReady());
				if (GameCore.isSaveReady()) {
					GameCore.vibrate(100);
				}
			}
			if (optionsMenuItems[selection] == 604) {
				leavingMenu = true;
				returnReason = 25;
				loadLanguageNames();
				startTransition((byte) 1);
			}
			if (optionsMenuItems[selection] == 25) {
				dialogType = 0;
				Font2.loadText(28, text);
				wrappedLines = Font2.wrapText(text, null, GameCore.screenWidth - 12, (short) 124);
				textId = 28;
				GameCore.setKeyCodes((byte) 0, (byte) 1);
				return;
			}
		} else {
			if (Keys.isKeyPressed(524352)) {
				leavingMenu = true;
				GameCore.save();
				startTransition((byte) 7);
				return;
			}
			if (Keys.isKeyPressed(513)) {
				if (--selection < 0) {
					selection = (byte) (optionsMenuSize - 1);
					return;
				}
			} else if (Keys.isKeyPressed(32770)) {
				selection = (byte) ((selection + 1) % optionsMenuSize);
			}
		}
	}

	/**
	 * Handles the achievement viewer. Back returns either to quest select for the last played
	 * quest, when opened from a result or unlock screen, or to the play menu. Keys 2052 and 8200
	 * free the current badge sprite, move through the 23 entries with wraparound, and load and lay
	 * out the new one. The text scrolls every frame.
	 */
	public final void updateAchievements(){
		if (Keys.isKeyPressed(524352)) {
			if (returnToQuests) {
				gameMode = GameCore.getLastGameMode();
				questIndex = GameCore.getLastQuestRegion();
				setState((byte) 14);
				panelX = GameCore.screenWidth;
				returnToQuests = false;
			} else {
				enteringMenu = true;
				startTransition((byte) 13);
			}
		} else if (Keys.isKeyPressed(2052)) {
			if (achievementTexts[selection][3] != -1) {
				SpriteLoader.freeSprite(achievementTexts[selection][3]);
			}
			if (--selection < 0) {
				selection = 22;
			}
			if (achievementTexts[selection][3] != -1) {
				SpriteLoader.loadSprite(achievementTexts[selection][3]);
			}
			if (GameCore.isItemUnlocked(selection)) {
				wrappedLines = GameCore.layoutTextIdsWithNumber(GameCore.screenWidth, 80, achievementTexts[selection][0], achievementTexts[selection][2], 0, 0, false, -1);
			} else {
				wrappedLines = GameCore.layoutTextIdsWithNumber(GameCore.screenWidth, 80, achievementTexts[selection][0], achievementTexts[selection][1], 0, 0, false, -1);
			}
		} else if (Keys.isKeyPressed(8200)) {
			if (achievementTexts[selection][3] != -1) {
				SpriteLoader.freeSprite(achievementTexts[selection][3]);
			}
			selection = (byte) ((selection + 1) % 23);
			if (achievementTexts[selection][3] != -1) {
				SpriteLoader.loadSprite(achievementTexts[selection][3]);
			}
			if (GameCore.isItemUnlocked(selection)) {
				wrappedLines = GameCore.layoutTextIdsWithNumber(GameCore.screenWidth, 80, achievementTexts[selection][0], achievementTexts[selection][2], 0, 0, false, -1);
			} else {
				wrappedLines = GameCore.layoutTextIdsWithNumber(GameCore.screenWidth, 80, achievementTexts[selection][0], achievementTexts[selection][1], 0, 0, false, -1);
			}
		}
		GameCore.scrollTextWithNumber(wrappedLines, 80, achievementTexts[selection][0]);
	}

	/**
	 * Draws one achievement. Entries 4–16 use the framed layout with a badge and ribbon when
	 * unlocked; the others show the badge directly. Locked entries show the empty frame and the
	 * locked text. The position counter and side arrows are drawn last.
	 */
	public final void drawAchievements(GraphicsWrapper painter){
		painter.setColor(2758406);
		painter.fillRect(0, 0, GameCore.screenWidth, GameCore.screenHeight);
		GameCore.drawScreenFrame(true);
		int unusedX = 0;
		animationTick++;
		SpriteSet frameSprite = SpriteLoader.sprites[92];
		if (selection > 3 && selection < 17) {
			if (GameCore.isItemUnlocked(selection)) {
				SpriteSet badgeSprite = SpriteLoader.sprites[achievementTexts[selection][3]];
				frameSprite.drawGroup(1, GameCore.screenWidth >> 1, 74, 0);
				if (achievementTexts[selection][3] != -1) {
					badgeSprite.drawGroup(0, (GameCore.screenWidth >> 1) - (badgeSprite.getPartWidth(0, 0) >> 1) - 3, 89, 0);
				}
				SpriteSet ribbonSprite;
				(ribbonSprite = SpriteLoader.sprites[103]).drawGroup(0, GameCore.screenWidth >> 1, 106, 0);
				GameCore.drawTextBoxIdsWithNumber(painter, 0, GameCore.screenHeight - 24 - 80, GameCore.screenWidth, 80, wrappedLines, achievementTexts[selection][0], achievementTexts[selection][2], 0, 0, 2758406, 11769119, 0, false, -1,
						true, false);
			} else {
				frameSprite.drawGroup(0, GameCore.screenWidth >> 1, 74, 0);
				GameCore.drawTextBoxIdsWithNumber(painter, 0, GameCore.screenHeight - 24 - 80, GameCore.screenWidth, 80, wrappedLines, achievementTexts[selection][0], achievementTexts[selection][1], 0, 0, 2758406, 11769119, 0, false, -1,
						true, false);
			}
		} else if (GameCore.isItemUnlocked(selection)) {
			SpriteSet badgeSprite = SpriteLoader.sprites[achievementTexts[selection][3]];
			if (selection <= 3) {
				badgeSprite.drawGroup(0, (GameCore.screenWidth >> 1) - (badgeSprite.getPartWidth(0, 0) >> 1) - 3, 89, 0);
			} else {
				badgeSprite.drawGroup(0, GameCore.screenWidth >> 1, 89, 0);
			}
			uiSprite.drawGroup(0, GameCore.screenWidth >> 1, 44, 0);
			GameCore.drawTextBoxIdsWithNumber(painter, 0, GameCore.screenHeight - 24 - 80, GameCore.screenWidth, 80, wrappedLines, achievementTexts[selection][0], achievementTexts[selection][2], 0, 0, 2758406, 11769119, 0, false, -1,
					true, false);
		} else {
			frameSprite.drawGroup(0, GameCore.screenWidth >> 1, 74, 0);
			GameCore.drawTextBoxIdsWithNumber(painter, 0, GameCore.screenHeight - 24 - 80, GameCore.screenWidth, 80, wrappedLines, achievementTexts[selection][0], achievementTexts[selection][1], 0, 0, 2758406, 11769119, 0, false, -1,
					true, false);
		}
		Font2.setFont(GameCore.fonts[0]);
		SDKString counter;
		(counter = new SDKString(10, 1)).appendInt(selection + 1);
		counter.appendString("/");
		counter.appendInt(23);
		Font2.drawString(counter, GameCore.screenWidth - Font2.stringWidth(counter) - 5, GameCore.screenHeight - 24 - 80, 20);
		if (animationTick % 2 == 0) {
			uiSprite.drawGroup(13, GameCore.screenWidth - 32, 104, 0);
			uiSprite.drawGroup(12, 32, 104, 0);
			return;
		}
		uiSprite.drawGroup(13, GameCore.screenWidth - 30, 104, 0);
		uiSprite.drawGroup(12, 30, 104, 0);
	}

	/**
	 * Handles the play menu. Dialog 2 confirms a reset of region progress and then shows the intro
	 * result. Other input routes by the id of the row under the cursor, and moving the cursor
	 * refreshes the progress bar.
	 */
	public final void updatePlayMenu(){
		if (dialogType == 2) {
			if (Keys.isKeyPressed(4144)) {
				GameCore.resetRegionProgress();
				leavingMenu = true;
				returnReason = 13;
				startTransition((byte) 16);
				gameMode = 1;
				dialogType = -1;
				GameCore.save();
				return;
			}
			if (Keys.isKeyPressed(524352)) {
				dialogType = -1;
				GameCore.setKeyCodes((byte) 0, (byte) 1);
				return;
			}
		} else if (Keys.isKeyPressed(4144)) {
			if (menuItems[selection] == 52) {
				leavingMenu = true;
				startTransition((byte) 14);
				panelX = GameCore.screenWidth;
				gameMode = 1;
				return;
			}
			if (menuItems[selection] == 51) {
				// Row 0 holds id 51 only when `startTransition` dropped the first entry because no
				// progress exists, so starting over needs no confirmation there.
				if (selection == 0) {
					leavingMenu = true;
					returnReason = 13;
					startTransition((byte) 16);
					gameMode = 1;
					return;
				}
				Font2.loadText(53, text);
				wrappedLines = Font2.wrapText(text, null, GameCore.screenWidth - 12, (short) 124);
				textId = 53;
				GameCore.setKeyCodes((byte) 0, (byte) 3);
				dialogType = 2;
				return;
			}
			if (menuItems[selection] == 54) {
				leavingMenu = true;
				// Once toggle 2 is set, this mode goes straight to quest select; until then it
				// shows its intro result with reason 13, whose entry sets the toggle.
				if (GameCore.isToggleSet(2, true)) {
					startTransition((byte) 14);
					panelX = GameCore.screenWidth;
				} else {
					returnReason = 13;
					startTransition((byte) 16);
				}
				gameMode = 2;
				return;
			}
			if (menuItems[selection] == 55) {
				leavingMenu = true;
				if (GameCore.isToggleSet(3, true)) {
					startTransition((byte) 17);
				} else {
					returnReason = 13;
					startTransition((byte) 16);
				}
				gameMode = 3;
				return;
			}
			if (menuItems[selection] == 56) {
				achievementIndex = 0;
				leavingMenu = true;
				startTransition((byte) 18);
				return;
			}
			if (menuItems[selection] == 504) {
				leavingMenu = true;
				startTransition((byte) 19);
				return;
			}
		} else {
			if (Keys.isKeyPressed(524352)) {
				leavingMenu = true;
				startTransition((byte) 7);
				return;
			}
			if (Keys.isKeyPressed(513)) {
				if (--selection < 0) {
					selection = (byte) (menuItems.length - 1);
				}
				updateProgressInfo(selection);
				return;
			}
			if (Keys.isKeyPressed(32770)) {
				selection = (byte) ((selection + 1) % menuItems.length);
				updateProgressInfo(selection);
			}
		}
	}

	/**
	 * Fills the progress bar data for the row under the cursor, or hides the bar for rows without
	 * progress. The bar is two thirds of the screen width. `progressFill` keeps two extra decimal
	 * digits: with width 240 (bar 160), 3 of 12 gives 25 percent and a fill of 160 × 100 / 12 × 3
	 * = 3999, drawn as 39 px.
	 */
	public final void updateProgressInfo(int item){
		showProgress = true;
		if (menuItems[item] == 52) {
			progressTotal = (byte) (GameCore.sumRegionSizes(1) << 1);
			progressDone = (byte) GameCore.countClearedLevels();
		} else if (menuItems[item] == 54) {
			progressTotal = (byte) GameCore.sumRegionSizes(2);
			progressDone = (byte) GameCore.countBonuses();
		} else if (menuItems[item] == 55) {
			progressTotal = 12;
			progressDone = (byte) GameCore.getRank();
		} else {
			showProgress = false;
		}
		if (showProgress) {
			System.out.println("$$$$$$$");
			progressBarWidth = (GameCore.screenWidth << 1) / 3;
			progressPercent = progressDone * 100 / progressTotal;
			progressFill = progressBarWidth * 100 / progressTotal * progressDone;
			Font2.loadText(589, progressText);
			System.out.println(new StringBuffer().append(Font2.loadText(589, progressText)).append("====").toString());
			progressText = progressText.replaceWithInt(progressPercent);
		}
	}

	/**
	 * Scrolls the open text and, on the back key, slides the panel back out to the main menu.
	 */
	public final void updateTextScreen(){
		if (Keys.isKeyPressed(524352)) {
			leavingMenu = true;
			slidingPanel = true;
			startTransition((byte) 7);
		}
		GameCore.scrollTextWithNumber(wrappedLines, LayoutConstants.panelBottomY, -1);
	}

	/**
	 * Draws the help or about panel over the background. Text 20 is laid out with the
	 * `"MIDlet-Version"` application property, and other texts get placeholders filled from texts
	 * 614 and 615, as `prepareText` did when it wrapped them.
	 */
	public final void drawTextScreen(GraphicsWrapper painter){
		painter.setColor(0);
		painter.fillRect(0, 0, GameCore.screenWidth, GameCore.screenHeight);
		drawBackground(0, 0);
		GameCore.drawScreenFrame(true);
		Font2.setFont(GameCore.fonts[0]);
		Font2.loadText(menuTitleId, text);
		painter.setColor(16777215);
		Font2.drawString(text, menuX + 117 + 12, LayoutConstants.labelY1, 20);
		menuSprite.drawGroup(4, menuX, this.menuY, 0);
		menuSprite.drawGroup(5, menuX, this.menuY + LayoutConstants.panelBottomY, 0);
		painter.setColor(2112382);
		painter.fillRect(menuX + 1, this.menuY, LayoutConstants.panelX, LayoutConstants.panelBottomY);
		int rowY = this.menuY;
		int tileHeight = menuSprite.getPartHeight(12, 0);
		for (int row = 0; row < LayoutConstants.panelBottomY / tileHeight; row++) {
			menuSprite.drawGroup(12, menuX + 1, rowY, 0);
			rowY += tileHeight + 1;
		}
		Font2.setFont(GameCore.fonts[0]);
		if (textId == 20) {
			String version = SDKMIDlet.a("MIDlet-Version");
			GameCore.drawTextBoxIds(painter, menuX + 6, this.menuY, LayoutConstants.panelX - 12, LayoutConstants.panelBottomY, wrappedLines, -1, textId, 0, 0, 2758406, 11769119, 1, true, version, false, false);
			return;
		}
		Font2.loadText(textId, text);
		SDKString[] arguments;
		(arguments = new SDKString[2])[0] = new SDKString();
		arguments[1] = new SDKString();
		Font2.loadText(614, arguments[0]);
		Font2.loadText(615, arguments[1]);
		text = text.replace(arguments);
		System.out.println(new StringBuffer().append(text).append("$$$$").toString());
		// Some help texts, recognised by their opening words, are replaced by GameCore.helpStr.
		if (text.substring(0, 4).toString().equals("\u4f60\u5c06\u626e\u6f14")
				|| text.substring(0, 6).toString().equals("\u5feb\u901f\u6e38\u620f\u662f\u6700")
				|| text.substring(0, 6).toString().equals("\u4e3a\u4e86\u627e\u5230\u6551\u6cbb")
				|| text.substring(0, 6).toString().equals("\u8c1c\u9898\u5b9d\u77f3\u76d8\u662f")
				|| text.substring(0, 6).toString().equals("\u7ade\u901f\u5b9d\u77f3\u76d8\u662f")
				|| text.substring(0, 6).toString().equals("\u6bcf\u6d88\u9664\u4e00\u9897\u5b9d")) {
			char[] chars = GameCore.helpStr.toCharArray();
			text = new SDKString(chars, 0, chars.length);
		}
		GameCore.drawTextBoxWithNumber(painter, menuX + 6, this.menuY, LayoutConstants.panelX - 12, LayoutConstants.panelBottomY, wrappedLines, null, text, 0, 0, 2758406, 11769119, 1, false, -1, false, false);
	}

	/**
	 * Handles quest select. First the panel slides in 20 px per frame, then any unlock blink runs
	 * its 30 frames and may open the unlock screen, and only after that is key input read.
	 */
	public final void updateQuestSelect(){
		if (dialogType == 5) {
			if (Keys.isKeyPressed(4144)) {
				dialogType = -1;
				GameCore.setKeyCodes((byte) 0, (byte) 3);
				return;
			}
		} else {
			int changed = 0;
			if (panelX > GameCore.screenWidth >> 1) {
				panelX -= 20;
				if (panelX <= GameCore.screenWidth >> 1) {
					GameCore.setKeyCodes((byte) 0, (byte) 3);
					panelX = GameCore.screenWidth >> 1;
				}
				return;
			}
			if (unlockBlinking) {
				if (blinkFrames < 30) {
					blinkFrames++;
					return;
				}
				unlockBlinking = false;
				if (GameCore.pendingX == 9) {
					// The unlock panel starts one screen width to the left and slides in from
					// there.
					unlockSlideX = -GameCore.screenWidth;
					GameCore.pendingX = -1;
					setState((byte) 21);
				}
			}
			if (Keys.isKeyPressed(4144)) {
				if (questUnlocked) {
					questIndex = selection;
					// When both difficulty rows are offered, the second row means difficulty 2 and
					// the first difficulty 0; otherwise the difficulty comes from `GameCore`.
					if (GameCore.pickNextMode(questIndex) == 2) {
						if (modeCursor == 1) {
							difficulty = 2;
						} else {
							difficulty = modeCursor;
						}
					} else {
						difficulty = GameCore.pickNextMode(questIndex);
					}
					unloadQuestSprite(questIndex);
					setState((byte) 15);
				} else if (gameMode == 2) {
					// A locked mode 2 quest shows dialog 5 with text 575 instead of opening.
					GameCore.pendingMode = -1;
					Font2.loadText(575, text);
					wrappedLines = Font2.wrapText(text, null, GameCore.screenWidth - 12, (short) 124);
					textId = 575;
					GameCore.setKeyCodes((byte) 0, (byte) -1);
					dialogType = 5;
				}
			} else if (Keys.isKeyPressed(524352)) {
				panelX = GameCore.screenWidth;
				this.enteringMenu = true;
				startTransition((byte) 13);
			} else if (Keys.isKeyPressed(2052)) {
				unloadQuestSprite(selection);
				selection = (byte) ((selection + questCount - 1) % questCount);
				arrowHighlight = 2052;
				changed = 1;
				loadQuestSprite(selection);
			} else if (Keys.isKeyPressed(8200)) {
				unloadQuestSprite(selection);
				selection = (byte) ((selection + 1) % questCount);
				arrowHighlight = 8200;
				changed = 1;
				loadQuestSprite(selection);
			} else if (Keys.isKeyPressed(513)) {
				modeCursor = (byte) ((modeCursor + modeCount - 1) % modeCount);
			} else if (Keys.isKeyPressed(32770)) {
				modeCursor = (byte) ((modeCursor + 1) % modeCount);
			}
			// After the quest cursor moves, the lock and row state are recomputed with the same
			// rules as on entering the screen.
			if (changed != 0) {
				difficulty = GameCore.pickNextMode(selection);
				if (selection != 0) {
					switch (difficulty) {
						case 0:
							if (GameCore.isRegionCleared(selection - 1, 0)) {
								questUnlocked = true;
							} else {
								questUnlocked = false;
							}
							modeCursor = 0;
							break;
						case 1:
							modeCursor = 0;
							break;
						case 2:
							modeCursor = 1;
							break;
						default:
							break;
					}
				} else {
					questUnlocked = true;
					switch (difficulty) {
						case 0:
							modeCursor = 0;
							break;
						case 1:
							modeCursor = 0;
							break;
						case 2:
							modeCursor = 1;
							break;
						default:
							break;
					}
				}
				if (gameMode == 2 && !questUnlocked && GameCore.isRegionUnlocked(selection)) {
					questUnlocked = true;
				}
			}
		}
	}

	/**
	 * Draws quest select: the quest map at `panelX`, the open or locked banner, the quest name
	 * between arrows and, in mode 1, the difficulty rows. An open dialog is drawn on top.
	 */
	public final void drawQuestSelect(GraphicsWrapper painter){
		painter.setColor(0);
		painter.fillRect(0, 0, GameCore.screenWidth, GameCore.screenHeight);
		drawBackground(18, 0);
		GameCore.drawScreenFrame(true);
		Font2.setFont(selection == 0 ? GameCore.fonts[0] : GameCore.fonts[1]);
		Font2.loadText(questTitleIds[selection], text);
		SpriteSet questSprite = null;
		// The map sprite is found by title id, pairing the same sprites with each quest as
		// `loadQuestSprite`.
		switch (questTitleIds[selection]) {
			case 29:
				questSprite = SpriteLoader.sprites[1];
				break;
			case 30:
				questSprite = SpriteLoader.sprites[2];
				break;
			case 31:
				questSprite = SpriteLoader.sprites[3];
				break;
			case 32:
				questSprite = SpriteLoader.sprites[4];
				break;
			case 33:
				questSprite = SpriteLoader.sprites[5];
				break;
			default:
				break;
		}
		questSprite.drawGroup(0, panelX, 49, 0);
		int top = 44;
		if (questUnlocked) {
			uiSprite.drawGroup(0, panelX, 44, 0);
		} else {
			uiSprite.drawGroup(1, panelX, 44, 0);
			if (gameMode == 2) {
				uiSprite.drawGroup(11, panelX, GameCore.screenHeight >> 1, 0);
			} else {
				uiSprite.drawGroup(11, panelX, GameCore.screenHeight >> 1, 0);
			}
		}
		if (gameMode == 2) {
			top = 99;
		}
		// The name row starts 130 px plus the banner height below `top`, which mode 2 moves down
		// from 44 to 99.
		int rowY = top + (130 + uiSprite.getPartHeight(1, 0));
		painter.setColor(2758406);
		int panelHeight = GameCore.screenHeight - rowY - SpriteLoader.sprites[6].getPartHeight(1, 0);
		painter.fillRect(0, rowY, GameCore.screenWidth, panelHeight);
		rowY += 5;
		painter.setColor(2758406);
		painter.fillRect(panelX - (LayoutConstants.sideX >> 1), rowY, LayoutConstants.sideX, 20);
		painter.setColor(11769119);
		painter.drawRect(panelX - (LayoutConstants.sideX >> 1), rowY, LayoutConstants.sideX, 20);
		Font2.setFont(GameCore.fonts[0]);
		Font2.loadText(questTitleIds[selection], text);
		Font2.drawString(text, panelX, rowY, 17);
		if (arrowHighlight == 2052) {
			uiSprite.drawGroup(10, panelX - (LayoutConstants.sideX >> 1) - 18, rowY - 1, 0);
			uiSprite.drawGroup(7, panelX + (LayoutConstants.sideX >> 1) + 4, rowY - 1, 0);
			arrowHighlight = 10000;
		} else if (arrowHighlight == 8200) {
			uiSprite.drawGroup(9, panelX - (LayoutConstants.sideX >> 1) - 15, rowY - 1, 0);
			uiSprite.drawGroup(8, panelX + (LayoutConstants.sideX >> 1) + 7, rowY - 1, 0);
			arrowHighlight = 10000;
		} else {
			uiSprite.drawGroup(9, panelX - (LayoutConstants.sideX >> 1) - 15, rowY - 1, 0);
			uiSprite.drawGroup(7, panelX + (LayoutConstants.sideX >> 1) + 4, rowY - 1, 0);
		}
		if (gameMode == 1) {
			rowY += 22;
			int barWidth = uiSprite.getPartWidth(26, 0);
			int barHeight = uiSprite.getPartHeight(26, 0);
			int barX = GameCore.screenWidth - barWidth >> 1;
			int iconWidth = uiSprite.getPartWidth(4, 0);
			int iconX = barX - (iconWidth >> 1) - 5;
			int iconHeight = uiSprite.getPartHeight(4, 0);
			int rowHeight = barHeight + 4;
			if (questUnlocked) {
				// The medal for clearing difficulty 1 appears once the panel has settled. While
				// that unlock is blinking (`pendingY` 1) it is drawn only when `blinkFrames % 8 <
				// 4`.
				if (GameCore.isRegionCleared(selection, 1) && panelX <= GameCore.screenWidth >> 1) {
					int medalX = GameCore.screenWidth - questSprite.getPartWidth(0, 0) >> 1;
					if (unlockBlinking && GameCore.pendingY == 1 && blinkFrames % 8 < 4 || !unlockBlinking || GameCore.pendingY != 1) {
						uiSprite.drawGroup(5, medalX, 69, 0);
						Font2.setFont(GameCore.fonts[0]);
						Font2.loadText(36, text);
						Font2.drawString(text, medalX + 30, 69, 20);
						Font2.loadText(519, text);
						Font2.drawString(text, medalX + 30, 49 + Font2.getLineHeight() + 20, 20);
					}
				}
				// At difficulty 0 or 1, only the first row can be chosen and the second is drawn
				// locked, so `modeCursor` is forced back to 0 on each draw.
				if (difficulty == 0 || difficulty == 1) {
					if (difficulty == 1 && panelX <= GameCore.screenWidth >> 1) {
						int boxY = rowY - 50;
						painter.setColor(11769119);
						painter.fillRect(panelX - (LayoutConstants.sideX >> 1), boxY - 20, LayoutConstants.sideX, 40);
						painter.setColor(2758406);
						painter.fillRect(panelX - (LayoutConstants.sideX >> 1) + 2, boxY - 20 + 2, LayoutConstants.sideX - 4, 36);
						boxY -= 10;
						uiSprite.drawGroup(5, panelX - (LayoutConstants.sideX >> 1) + 30, boxY - 5, 0);
						Font2.loadText(36, text);
						Font2.drawString(text, panelX - (LayoutConstants.sideX >> 1) + 60, boxY, 20);
					}
					if (modeCursor == 0) {
						painter.setColor(11125446);
						painter.fillRect(barX, rowY + 4, barWidth + 2 + 1, rowHeight);
					}
					uiSprite.drawGroup(26, GameCore.screenWidth >> 1, rowY + 5 + 1, 0);
					if (GameCore.isRegionCleared(selection, 0)) {
						if (unlockBlinking && GameCore.pendingY == 0) {
							if (blinkFrames % 8 < 4) {
								uiSprite.drawGroup(25, barX + barWidth + 5, rowY + 5 + 2, 0);
							}
						} else {
							uiSprite.drawGroup(25, barX + barWidth + 5, rowY + 5 + 2, 0);
						}
					}
					uiSprite.drawGroup(4, iconX, rowY, 0);
					Font2.loadText(34, text);
					Font2.drawString(text, iconX + iconWidth + 5, rowY + 5, 20);
					modeCursor = 0;
					rowY += iconHeight + 2;
					painter.setColor(0);
					painter.fillRect(barX, rowY + 4, barWidth, rowHeight);
					painter.setColor(1380864);
					painter.fillRect(barX, rowY + 4 + 2 + 1, barWidth - 3, rowHeight - 6);
					uiSprite.drawGroup(2, iconX, rowY, 0);
					Font2.setFont(GameCore.fonts[1]);
					Font2.loadText(35, text);
					Font2.drawString(text, iconX + iconWidth + 5, rowY + 5, 20);
					uiSprite.drawGroup(24, barX + barWidth + 5, rowY + 5 + 2 + 1, 0);
				}
				// At difficulty 2, both rows are active and `modeCursor` picks the highlighted
				// one.
				if (difficulty == 2) {
					if (modeCursor == 0) {
						painter.setColor(11125446);
						painter.fillRect(barX, rowY + 4, barWidth + 2 + 1, rowHeight);
					}
					uiSprite.drawGroup(26, GameCore.screenWidth >> 1, rowY + 5 + 1, 0);
					if (unlockBlinking && GameCore.pendingY == 0) {
						if (blinkFrames % 8 < 4) {
							uiSprite.drawGroup(25, barX + barWidth + 5, rowY + 5 + 2, 0);
						}
					} else {
						uiSprite.drawGroup(25, barX + barWidth + 5, rowY + 5 + 2, 0);
					}
					uiSprite.drawGroup(4, iconX, rowY, 0);
					Font2.setFont(GameCore.fonts[0]);
					Font2.loadText(34, text);
					Font2.drawString(text, iconX + iconWidth + 5, rowY + 5, 20);
					int secondRowY = rowY + (iconHeight + 2);
					if (modeCursor == 1) {
						painter.setColor(12694274);
						painter.fillRect(barX, secondRowY + 4, barWidth + 2 + 1, rowHeight);
					}
					uiSprite.drawGroup(27, GameCore.screenWidth >> 1, secondRowY + 5 + 1, 0);
					if (GameCore.isRegionCleared(selection, 2)) {
						if (unlockBlinking && GameCore.pendingY == 2) {
							if (blinkFrames % 8 < 4) {
								uiSprite.drawGroup(25, barX + barWidth + 5, secondRowY + 5 + 2, 0);
							}
						} else {
							uiSprite.drawGroup(25, barX + barWidth + 5, secondRowY + 5 + 2, 0);
						}
					}
					uiSprite.drawGroup(6, iconX, secondRowY, 0);
					Font2.loadText(35, text);
					Font2.drawString(text, iconX + iconWidth + 5, secondRowY + 5, 20);
				}
			} else {
				// A locked quest shows both rows locked and resets the row cursor.
				modeCursor = 0;
				painter.setColor(0);
				painter.fillRect(barX, rowY + 4, barWidth, rowHeight);
				painter.setColor(1380864);
				painter.fillRect(barX, rowY + 4 + 2 + 1, barWidth - 3, rowHeight - 6);
				uiSprite.drawGroup(2, iconX, rowY, 0);
				Font2.setFont(GameCore.fonts[1]);
				Font2.loadText(34, text);
				Font2.drawString(text, iconX + iconWidth + 5, rowY + 5, 20);
				uiSprite.drawGroup(24, barX + barWidth + 5, rowY + 5 + 2 + 1, 0);
				int secondRowY = rowY + (iconHeight + 2);
				painter.setColor(0);
				painter.fillRect(barX, secondRowY + 4, barWidth, rowHeight);
				painter.setColor(1380864);
				painter.fillRect(barX, secondRowY + 4 + 2 + 1, barWidth - 3, rowHeight - 6);
				uiSprite.drawGroup(2, iconX, secondRowY, 0);
				Font2.loadText(35, text);
				Font2.drawString(text, iconX + iconWidth + 5, secondRowY + 5, 20);
				uiSprite.drawGroup(24, barX + barWidth + 5, secondRowY + 5 + 2 + 1, 0);
			}
			if (unlockMessage != null && GameCore.isRegionCleared(GameCore.getLastQuestRegion(), GameCore.getLastDifficulty()) && GameCore.getLastDifficulty() == 0) {
				GameCore.drawTicker();
			}
		}
		if (dialogType != -1) {
			drawDialog(painter);
		}
	}

	/**
	 * Handles level select. Key 128 opens the info box, which then scrolls until confirm closes
	 * it. Otherwise confirm starts the level under the cursor, back returns to quest select, and
	 * the four direction keys move the cursor along the level links.
	 */
	public final void updateLevelSelect(){
		if (Keys.isKeyPressed(128)) {
			showingQuestInfo = true;
			GameCore.setKeyCodes((byte) 0, (byte) -1);
		}
		if (showingQuestInfo) {
			GameCore.scrollTextWithNumber(wrappedLines, 200, questTitleId);
			if (Keys.isKeyPressed(4144)) {
				showingQuestInfo = false;
				GameCore.setKeyCodes((byte) 0, (byte) 3);
				return;
			}
		} else {
			SpriteSet questSprite = null;
			switch (questTitleIds[questIndex]) {
				case 29:
					questSprite = SpriteLoader.sprites[1];
					break;
				case 30:
					questSprite = SpriteLoader.sprites[2];
					break;
				case 31:
					questSprite = SpriteLoader.sprites[3];
					break;
				case 32:
					questSprite = SpriteLoader.sprites[4];
					break;
				case 33:
					questSprite = SpriteLoader.sprites[5];
					break;
				default:
					break;
			}
			int slotSize = questSprite.getPartWidth(1, 0);
			int direction = 0;
			if (Keys.isKeyPressed(4144)) {
				// With `firstLevelOnly` set, only level 0 of quest 0 at difficulty 0 can be
				// started.
				if (firstLevelOnly && levelCursor == 0 && questIndex == 0 && difficulty == 0) {
					levelIndex = levelCursor;
					setState((byte) 16);
				} else if (!firstLevelOnly) {
					levelIndex = levelCursor;
					setState((byte) 16);
				}
			} else if (Keys.isKeyPressed(524352)) {
				setState((byte) 14);
				GameCore.setKeyCodes((byte) 0, (byte) 3);
			} else if (Keys.isKeyPressed(513)) {
				// Directions 1 to 4 name the nibble `getLinkedLevel` reads from the packed link
				// entry.
				direction = 1;
			} else if (Keys.isKeyPressed(32770)) {
				direction = 4;
			} else if (Keys.isKeyPressed(2052)) {
				direction = 2;
			} else if (Keys.isKeyPressed(8200)) {
				direction = 3;
			}
			if (direction != 0) {
				int target = getLinkedLevel(direction, questIndex, levelCursor) - 1;
				// In mode 2, links to levels beyond that mode's region size leave the cursor where
				// it is.
				if (gameMode == 2 && target >= GameCore.getRegionSize(questIndex, 2)) {
					target = levelCursor;
				}
				int[] position = questSprite.computePartOffset(1, GameCore.screenWidth - questSprite.getPartWidth(0, 0) >> 1, 49, target);
				levelCursor = (byte) target;
				cursorTargetX = position[0] + (slotSize >> 1);
				cursorTargetY = position[1] + (slotSize >> 1);
			}
		}
	}

	/**
	 * Unpacks one neighbour from a packed link entry. For 8470 (0x2116), direction 1 gives 1, 2
	 * gives 2, 3 gives 1 and 4 gives 6. The result is one-based, and 0 comes back for a direction
	 * outside 1–4.
	 */
	public final int getLinkedLevel(int direction, int quest, int level){
		short links = levelLinks[quest][level];
		int linked = 0;
		switch (direction) {
			case 1:
				linked = (links & 0xf0) >> 4;
				break;
			case 2:
				linked = (links & 0xf000) >> 12;
				break;
			case 3:
				linked = (links & 0xf00) >> 8;
				break;
			case 4:
				linked = links & 0xf;
				break;
			default:
				break;
		}
		return linked;
	}

	/**
	 * Draws the level map in two passes, the icons first and then the label of the level under the
	 * cursor, so the label stays above neighbouring icons. The title bar, star total, cursor and
	 * either the info box or the ticker follow.
	 */
	public final void drawLevelSelect(GraphicsWrapper painter){
		painter.setColor(0);
		painter.fillRect(0, 0, GameCore.screenWidth, GameCore.screenHeight);
		GameCore.drawScreenFrame(true);
		SpriteSet questSprite = null;
		switch (questIndex) {
			case 0:
				questSprite = SpriteLoader.sprites[4];
				break;
			case 1:
				questSprite = SpriteLoader.sprites[1];
				break;
			case 2:
				questSprite = SpriteLoader.sprites[5];
				break;
			case 3:
				questSprite = SpriteLoader.sprites[3];
				break;
			case 4:
				questSprite = SpriteLoader.sprites[2];
				break;
			default:
				break;
		}
		questSprite.drawGroup(0, panelX, 49, 0);
		int slotSize = questSprite.getPartWidth(1, 0);
		for (int level = 0; level < GameCore.getRegionSize(questIndex, gameMode); level++) {
			int[] position = questSprite.computePartOffset(1, GameCore.screenWidth - questSprite.getPartWidth(0, 0) >> 1, 49, level);
			if (levelCursor == level) {
				levelIconSprite.drawGroup(4, position[0] + (slotSize >> 1), position[1] + (slotSize >> 1), 0);
			}
			if (gameMode == 1) {
				// Finished levels show group 3, or group 2 at difficulty 2. Unfinished ones at
				// difficulty 0 show group 0, or group 1 when only the first level is offered, and
				// group 3 at higher difficulties.
				if (GameCore.isLevelBitSet(questIndex, level, difficulty)) {
					if (difficulty != 0 && difficulty != 1) {
						if (difficulty == 2) {
							levelIconSprite.drawGroup(2, position[0] + (slotSize >> 1), position[1] + (slotSize >> 1), 0);
						}
					} else {
						levelIconSprite.drawGroup(3, position[0] + (slotSize >> 1), position[1] + (slotSize >> 1), 0);
					}
				} else if (difficulty == 0) {
					if (firstLevelOnly && level != 0) {
						levelIconSprite.drawGroup(1, position[0] + (slotSize >> 1), position[1] + (slotSize >> 1), 0);
					} else {
						levelIconSprite.drawGroup(0, position[0] + (slotSize >> 1), position[1] + (slotSize >> 1), 0);
					}
				} else if (difficulty == 1) {
					levelIconSprite.drawGroup(3, position[0] + (slotSize >> 1), position[1] + (slotSize >> 1), 0);
				} else if (difficulty == 2) {
					levelIconSprite.drawGroup(3, position[0] + (slotSize >> 1), position[1] + (slotSize >> 1), 0);
				}
			} else if (gameMode == 2) {
				if (GameCore.isBonusBitSet(questIndex, level)) {
					levelIconSprite.drawGroup(3, position[0] + (slotSize >> 1), position[1] + (slotSize >> 1), 0);
				} else {
					levelIconSprite.drawGroup(0, position[0] + (slotSize >> 1), position[1] + (slotSize >> 1), 0);
				}
			}
		}
		for (int level = 0; level < GameCore.getRegionSize(questIndex, gameMode); level++) {
			int[] position = questSprite.computePartOffset(1, GameCore.screenWidth - questSprite.getPartWidth(0, 0) >> 1, 49, level);
			if (levelCursor == level) {
				int nameId = -1;
				switch (questIndex) {
					case 0:
						nameId = 540 + level;
						break;
					case 1:
						nameId = 546 + level;
						break;
					case 2:
						nameId = 553 + level;
						break;
					case 3:
						nameId = 560 + level;
						break;
					case 4:
						nameId = 567 + level;
						break;
					default:
						break;
				}
				Font2.loadText(nameId, text);
				int unusedX = 0;
				int anchor;
				if (gameMode == 1) {
					short stars = GameCore.getRegionScore(questIndex, levelCursor, difficulty);
					int starWidth = uiSprite.getPartWidth(23, 0);
					int unusedOffset = 0;
					// show the label on the left when it would run off the right edge
					if (position[0] + 10 + 16 + stars * starWidth <= GameCore.screenWidth && position[0] + slotSize + Font2.stringWidth(text) <= GameCore.screenWidth) {
						anchor = 36;
					} else {
						anchor = 40;
					}
					int starsX;
					if (anchor == 36) {
						starsX = position[0] + 10 + 16;
					} else {
						starsX = position[0] - (21 + (stars - 1) * starWidth);
					}
					for (int star = 0; star < stars; star++) {
						uiSprite.drawGroup(23, starsX + starWidth * star, position[1] + 5, 0);
					}
				} else {
					// Outside mode 1, the label flips to the other anchor when it would pass the
					// right edge.
					anchor = 0x20 | (position[0] + slotSize + Font2.stringWidth(text) > GameCore.screenWidth ? 8 : 4);
				}
				Font2.setFont(GameCore.fonts[0]);
				if (firstLevelOnly) {
					// Under `firstLevelOnly`, other levels of quest 0 at difficulty 0 get group 24
					// of the UI sprite before their name, as locked rows elsewhere do.
					if (levelCursor != 0 && difficulty == 0 && questIndex == 0) {
						uiSprite.drawGroup(24, position[0] + slotSize, position[1] - Font2.getLineHeight(), 0);
						Font2.drawString(text, position[0] + slotSize + uiSprite.getPartWidth(24, 0) + 5, position[1], anchor);
					} else {
						Font2.drawString(text, position[0] + slotSize, position[1], anchor);
					}
				} else {
					Font2.drawString(text, position[0] + slotSize, position[1], anchor);
				}
			}
		}
		uiSprite.drawGroup(0, panelX, 44, 0);
		Font2.setFont(GameCore.fonts[0]);
		int titleY = GameCore.screenHeight - 24 - 30;
		painter.setColor(2758406);
		painter.fillRect(2, titleY, GameCore.screenWidth - 4, Font2.getLineHeight() + 2);
		Font2.loadText(questTitleId, text);
		Font2.drawString(text, 7, titleY, 20);
		if (gameMode == 1) {
			int starsY = GameCore.screenHeight - 24 - 30;
			int starWidth = uiSprite.getPartWidth(21, 0);
			int starsTextX = GameCore.screenWidth - Font2.stringWidth(this.starsText) - starWidth - 10 - 1;
			Font2.drawString(this.starsText, starsTextX, starsY, 20);
			int starX = GameCore.screenWidth - starWidth - 4;
			uiSprite.drawGroup(21, starX, starsY + 4, 0);
		}
		painter.setColor(11769119);
		painter.drawRect(2, GameCore.screenHeight - 24 - 30, GameCore.screenWidth - 4, Font2.getLineHeight() + 2);
		// The cursor sprite is centred on the target point, 10 px each way.
		SpriteLoader.sprites[17].drawGroup(3, cursorTargetX - 10, cursorTargetY - 10, 0);
		if (showingQuestInfo) {
			GameCore.drawTextBoxIdsWithNumber(painter, 0, GameCore.screenHeight - 24 - 200 + 4, GameCore.screenWidth, 200, wrappedLines, questTitleId, questTextId, 0, 0, 2758406, 11769119, 0, false, -1, true, false);
			if (gameMode == 1) {
				int starsY = GameCore.screenHeight - 24 - 200;
				int starWidth = uiSprite.getPartWidth(21, 0);
				int starsTextX = GameCore.screenWidth - Font2.stringWidth(this.starsText) - starWidth - 10 - 1;
				Font2.drawString(this.starsText, starsTextX, starsY, 20);
				int starX = GameCore.screenWidth - starWidth - 4;
				uiSprite.drawGroup(21, starX, starsY + 4, 0);
				return;
			}
		} else {
			GameCore.drawTicker();
		}
	}

	/**
	 * Handles the result screen. Dialog 4 offers the achievement viewer or the play menu.
	 * Otherwise the text scrolls, and confirm or back picks the next screen from `returnReason`
	 * and `gameMode`.
	 */
	private void updateResult(){
		if (dialogType == 4) {
			if (Keys.isKeyPressed(4144)) {
				dialogType = -1;
				returnReason = -1;
				setState((byte) 18);
				returnToQuests = true;
				GameCore.setToggle(1, false);
				return;
			}
			if (Keys.isKeyPressed(524352)) {
				dialogType = -1;
				returnReason = -1;
				enteringMenu = true;
				startTransition((byte) 13);
				return;
			}
		} else {
			GameCore.scrollTextWithNumber(wrappedLines, LayoutConstants.upperY, returnReason == -1 ? 431 : 539);
			if (Keys.isKeyPressed(4144)) {
				if (returnReason == 13) {
					returnReason = -1;
					if (gameMode == 1 || gameMode == 2) {
						setState((byte) 14);
						panelX = GameCore.screenWidth;
						return;
					}
					if (gameMode == 3) {
						enteringMenu = true;
						startTransition((byte) 17);
						return;
					}
				} else {
					// After the final quest the achievement prompt comes first, when a reward was
					// given.
					if (returnReason == 21 && achievementIndex != -1) {
						Font2.loadText(490, text);
						wrappedLines = Font2.wrapText(text, null, GameCore.screenWidth - 12, (short) 124);
						textId = 490;
						GameCore.setKeyCodes((byte) 0, (byte) 1);
						dialogType = 4;
						return;
					}
					if (returnReason == 9 || returnReason == 21) {
						returnReason = -1;
						enteringMenu = true;
						startTransition((byte) 13);
						return;
					}
					// The mode, region and difficulty are stored before the game starts;
					// `updateLoading` reads them back on a warm start to reopen the same quest.
					GameCore.setLastGameMode(gameMode);
					if (gameMode == 1) {
						GameCore.setLastQuestRegion(questIndex);
					} else if (gameMode == 2) {
						GameCore.setLastPuzzleRegion(questIndex);
					}
					GameCore.setLastDifficulty(difficulty);
					if (gameMode == 1 || gameMode == 2) {
						GameCore.startGame(gameMode, questIndex, levelIndex, difficulty);
						return;
					}
					if (gameMode == 3) {
						GameCore.startGame(gameMode, (byte) -1, levelIndex, (byte) -1);
						return;
					}
				}
			} else if (Keys.isKeyPressed(524352) && returnReason != 9) {
				if (returnReason == 13) {
					returnReason = -1;
					enteringMenu = true;
					startTransition((byte) 13);
					return;
				}
				if (returnReason == 17) {
					returnReason = -1;
					enteringMenu = true;
					startTransition((byte) 17);
					return;
				}
				if (returnReason == 21) {
					returnReason = -1;
					setState((byte) 21);
					return;
				}
				// A normal back returns to level select with the panel centred and frees the
				// character sprite loaded on entry.
				panelX = GameCore.screenWidth >> 1;
				setState((byte) 15);
				GameCore.setKeyCodes((byte) 0, (byte) 3);
				if (resultSpriteId != -1) {
					SpriteLoader.freeSprite(resultSpriteId);
				}
			}
		}
	}

	/**
	 * Draws the result screen: the frame sprite and optional character sprite at three quarters of
	 * the screen width (180 for a width of 240), and the text box below them, titled as in
	 * `setState`.
	 */
	private void drawResult(GraphicsWrapper painter){
		painter.setColor(0);
		painter.fillRect(0, 0, GameCore.screenWidth, GameCore.screenHeight);
		drawBackground(18, 0);
		GameCore.drawScreenFrame(true);
		int width = GameCore.screenWidth;
		Font2.setFont(GameCore.fonts[0]);
		int panelTop = (GameCore.screenWidth >> 1) + (GameCore.screenWidth >> 2);
		SpriteSet frameSprite;
		(frameSprite = SpriteLoader.sprites[88]).drawGroup(1, GameCore.screenWidth, panelTop - 20, 0);
		if (resultSpriteId != -1) {
			SpriteSet characterSprite;
			(characterSprite = SpriteLoader.sprites[resultSpriteId]).drawGroup(1, 0, panelTop - 20, 1);
		}
		GameCore.drawTextBoxIdsWithNumber(painter, 0, panelTop + 5, width, LayoutConstants.upperY, wrappedLines, returnReason == -1 ? 431 : 539, resultTextId, 0, 0, 2233609, 5386256, 0, false, -1, true, true);
		if (dialogType != -1) {
			drawDialog(painter);
		}
	}

	/**
	 * Handles the unlock screen. The panel slides in 40 px per tick (six ticks from -240), and
	 * after that confirm or back picks the next screen.
	 */
	private void updateUnlock(){
		GameCore.scrollTextWithNumber(wrappedLines, LayoutConstants.lowerY, 431);
		if (unlockSlideX < 0) {
			unlockSlideX += 40;
			if (unlockSlideX > 0) {
				unlockSlideX = 0;
				return;
			}
		} else if (dialogType == 4) {
			if (Keys.isKeyPressed(4144)) {
				dialogType = -1;
				setState((byte) 18);
				returnToQuests = true;
				return;
			}
			if (Keys.isKeyPressed(524352)) {
				dialogType = -1;
				gameMode = GameCore.getLastGameMode();
				if (gameMode == 1) {
					questIndex = GameCore.getLastQuestRegion();
				} else if (gameMode == 2) {
					questIndex = GameCore.getLastPuzzleRegion();
				}
				setState((byte) 14);
				GameCore.setKeyCodes((byte) 0, (byte) 3);
				return;
			}
		} else if (Keys.isKeyPressed(4144)) {
			// Confirm moves the stored difficulty one step past what is now cleared: from 0 to 1,
			// or to 2 when 1 is also cleared.
			if (difficulty == 0 && GameCore.isRegionCleared(questIndex, 0)) {
				if (!GameCore.isRegionCleared(questIndex, 1)) {
					difficulty = 1;
				} else {
					difficulty = 2;
				}
			} else if (difficulty == 1 && GameCore.isRegionCleared(questIndex, 1)) {
				difficulty = 2;
			}
			// Clearing region 4 at difficulty 2 leads to the result screen with reason 21, which
			// shows text 534.
			if (GameCore.getLastQuestRegion() == 4 && GameCore.isRegionCleared(questIndex, 2)) {
				returnReason = 21;
				setState((byte) 16);
				return;
			}
			if (achievementIndex != -1) {
				Font2.loadText(490, text);
				wrappedLines = Font2.wrapText(text, null, GameCore.screenWidth - 12, (short) 124);
				textId = 490;
				GameCore.setKeyCodes((byte) 0, (byte) 1);
				dialogType = 4;
				return;
			}
			// Without a reward, it returns to quest select on the last played quest.
			gameMode = GameCore.getLastGameMode();
			if (gameMode == 1) {
				questIndex = GameCore.getLastQuestRegion();
			} else if (gameMode == 2) {
				questIndex = GameCore.getLastPuzzleRegion();
			}
			setState((byte) 14);
			GameCore.setKeyCodes((byte) 0, (byte) 3);
		}
	}

	/**
	 * Draws quest select for the last quest underneath, then the sliding unlock panel and text box
	 * offset by `unlockSlideX`.
	 */
	private void drawUnlock(GraphicsWrapper painter){
		selection = questIndex;
		drawQuestSelect(painter);
		int width = GameCore.screenWidth;
		Font2.setFont(GameCore.fonts[0]);
		int panelTop = (GameCore.screenWidth >> 1) + (GameCore.screenWidth >> 2);
		SpriteSet frameSprite;
		(frameSprite = SpriteLoader.sprites[88]).drawGroup(2, (GameCore.screenWidth >> 1) + (GameCore.screenWidth >> 2) + unlockSlideX, (GameCore.screenHeight >> 1) + (GameCore.screenHeight >> 2), 1);
		GameCore.drawTextBoxIdsWithNumber(painter, unlockSlideX, panelTop, width, LayoutConstants.lowerY, wrappedLines, 431, unlockTextId, 0, 0, 2758406, 11769119, 0, false, -1, true, false);
		if (dialogType != -1) {
			drawDialog(painter);
		}
	}

	private int getQuestTextId(int quest, int difficulty, boolean intro){
		// The intro text is column `difficulty`, and the cleared text is column `difficulty` + 3:
		// quest 1 cleared at difficulty 2 gives id 296.
		return questTextIds[quest][difficulty + (intro ? 0 : 3)];
	}

	private void updateSoundPrompt(){
		// Either key records the sound choice and continues to the first splash.
		if (Keys.isKeyPressed(4144)) {
			GameCore.setSoundEnabled(true);
			setState((byte) 4);
			return;
		}
		if (Keys.isKeyPressed(524352)) {
			GameCore.setSoundEnabled(false);
			setState((byte) 4);
		}
	}

	private void updateMoreGamesPrompt(){
		// Key 32 hands the address in `GameCore.gameCompstr` to `GameCore.openUrl`, and back
		// returns to the main menu.
		if (Keys.isKeyPressed(32)) {
			GameCore.openUrl(GameCore.gameCompstr);
			return;
		}
		if (Keys.isKeyPressed(524352)) {
			setState((byte) 7);
		}
	}

	/**
	 * Progress is saved before either key's action runs.
	 */
	private void updateQuitPrompt(){
		if (Keys.isKeyPressed(32)) {
			GameCore.save();
			GameCore.openUrl(GameCore.ActivationStr);
			return;
		}
		if (Keys.isKeyPressed(524352)) {
			GameCore.save();
			SDKMIDlet.c();
		}
	}

	private void drawSoundPrompt(GraphicsWrapper painter){
		painter.setColor(0);
		painter.fillRect(0, 0, GameCore.screenWidth, GameCore.screenHeight);
		GameCore.drawScreenFrame(true);
		Font2.setFont(GameCore.fonts[1]);
		Font2.loadText(8, text);
		painter.setColor(11769119);
		Font2.drawString(text, GameCore.screenWidth >> 1, GameCore.screenHeight >> 1, 17);
	}

	/**
	 * Draws the splash screens. State 4 shows the loaded image and state 5 the overlay logo on a
	 * flat fill. State 6 animates by tenths of a second: from 5 to 9 two parts slide in by
	 * `slideIn` × width / 5, from 10 to 14 another part slides in the same way, and from 15 the
	 * prompt blinks.
	 */
	private void drawSplash(GraphicsWrapper painter, int splashState){
		switch (splashState) {
			case 4:
				painter.drawImage(SpriteLoader.palette, GameCore.screenWidth >> 1, GameCore.screenHeight >> 1, 3);
				return;
			case 5:
				{
					painter.setColor(103423);
					painter.fillRect(0, 0, GameCore.screenWidth, GameCore.screenHeight);
					SpriteSet logo;
					(logo = SpriteLoader.overlaySprites).drawGroup(0, GameCore.screenWidth >> 1, GameCore.screenHeight >> 1, 0);
					break;
				}
			case 6:
				{
					int tenths = (int) (splashTimer / 100L);
					int slideIn = 0;
					int slideOut = 0;
					// At 7 tenths, `slideIn` is 3, so with a width of 240 the middle part is drawn
					// 144 px further left than its resting x of 1.
					if (tenths >= 5 && tenths < 10) {
						slideIn = 10 - tenths;
					}
					if (tenths >= 10 && tenths < 15) {
						slideOut = 15 - tenths;
					}
					SpriteLoader.headerSprites.drawGroup(0, 0, 0, 0);
					if (tenths >= 10) {
						SpriteLoader.sprites[88].drawGroup(1, 230 - slideOut * GameCore.screenWidth / 5, 142, 0);
					}
					if (tenths >= 5) {
						SpriteLoader.bodySprites.drawGroup(0, 1 - slideIn * GameCore.screenWidth / 5, 153, 0);
						SpriteLoader.footerSprites.drawGroup(0, 63 + slideIn * GameCore.screenWidth / 5, 242, 0);
					}
					if (tenths >= 15) {
						if (++blinkCounter > 120) {
							blinkCounter = 1;
						}
						// `blinkCounter` bit 1 shows the prompt for two draws and hides it for the
						// next two.
						if ((blinkCounter >> 1 & 1) == 0) {
							Font2.loadText(7, text);
							Font2.setFont(GameCore.fonts[0]);
							painter.setColor(11769119);
							Font2.drawString(text, GameCore.screenWidth >> 1, GameCore.screenHeight - 22, 17);
							return;
						}
					}
					break;
				}
			default:
				break;
		}
	}

	/**
	 * Wraps a help text for the text panel and stores its id so `drawTextScreen` draws the same
	 * text. Text 20 is laid out with the application version, and others after the 614/615
	 * substitution.
	 */
	public final void prepareText(int id){
		if (id == 20) {
			System.out.println("11111111111");
			String version = SDKMIDlet.a("MIDlet-Version");
			wrappedLines = GameCore.layoutTextIds(LayoutConstants.panelX, LayoutConstants.panelBottomY, -1, id, 0, 0, true, version);
		} else {
			System.out.println(new StringBuffer("1222222222222").append(text).toString());
			Font2.loadText(id, text);
			SDKString[] arguments;
			(arguments = new SDKString[2])[0] = new SDKString();
			arguments[1] = new SDKString();
			Font2.loadText(614, arguments[0]);
			Font2.loadText(615, arguments[1]);
			text = text.replace(arguments);
			wrappedLines = GameCore.layoutTextWithNumber(LayoutConstants.panelX, LayoutConstants.panelBottomY, null, text, 0, 0, false, -1);
		}
		this.textId = id;
	}

	/**
	 * Starts a menu slide by switching to state 20. With `enteringMenu` set, it fills the target
	 * menu's rows and title, resets the cursor, and puts the panel off-screen at step 0. With
	 * `leavingMenu` set, it starts at the last step and counts back. Exactly one of the two flags
	 * should be set by the caller.
	 */
	public final void startTransition(byte newState){
		slideMode = 0;
		GameCore.setKeyCodes((byte) -1, (byte) -1);
		state = 20;
		this.targetState = newState;
		menuY = LayoutConstants.labelY2;
		if (this.enteringMenu) {
			menuItems = null;
			menuTitleId = 0;
			switch (this.targetState) {
				case 1:
					menuItems = mainMenuItems;
					menuTitleId = -1;
					break;
				case 7:
					previousState = 6;
					menuItems = mainMenuItems;
					menuTitleId = -1;
					break;
				case 10:
					menuTitleId = 58;
					menuY = LayoutConstants.labelY1 + 26;
					prepareText(59);
					break;
				case 11:
					menuTitleId = 19;
					menuY = LayoutConstants.labelY1 + 26;
					prepareText(20);
					break;
				case 13:
					{
						menuItems = playMenuItems;
						boolean started = false;
						int level = 0;
						// without any progress the first entry is left out
						while (true) {
							// Scans level bits of region 0 at difficulty 0 until one is set or the
							// region ends.
							if (level >= GameCore.getRegionSize(0, 1) || (started = GameCore.isLevelBitSet(0, level, 0))) {
								if (!started && !GameCore.isRegionCleared(0, 1)) {
									int[] items = new int[menuItems.length - 1];
									for (int item = 0; item < menuItems.length - 1; item++) {
										items[item] = menuItems[item + 1];
									}
									menuItems = items;
								}
								menuTitleId = -1;
								break;
							}
							level++;
						}
						break;
					}
				// The speed list starts as a window of six copies of the single row id; `drawMenu`
				// rebuilds the window around the cursor.
				case 17:
					{
						menuTitleId = 55;
						menuItems = speedLevelItems;
						int[] items = new int[6];
						int slot = 0;
						for (int row = 0; row < 6; row++) {
							items[slot] = speedLevelItems[0];
							slot++;
						}
						menuItems = items;
						break;
					}
				case 25:
					menuItems = optionsMenuItems;
					menuTitleId = 57;
					break;
				default:
					break;
			}
			selection = 0;
			transitionStep = 0;
			menuShown = false;
			cursorY = menuY;
			// Sliding panels sit `LayoutConstants.panelY` further left than the menu panels they
			// replace.
			if (slidingPanel) {
				menuX = GameCore.screenWidth + menuSlideOffsets[transitionStep] - LayoutConstants.panelY;
				return;
			}
			if (isRightMenu(this.targetState)) {
				menuX = GameCore.screenWidth + menuSlideOffsets[transitionStep];
				cursorX = menuX - 15;
				return;
			}
			// Left-side panels start one panel width (142) off the left edge.
			menuX = -1 * (142 + menuSlideOffsets[transitionStep]);
			cursorX = menuX - 15;
			return;
		}
		if (leavingMenu) {
			transitionStep = menuSlideOffsets.length - 1;
			menuShown = true;
			if (slidingPanel && this.targetState != 11 && this.targetState != 10) {
				menuY = LayoutConstants.labelY1 + 26;
				menuX = GameCore.screenWidth + menuSlideOffsets[transitionStep] - LayoutConstants.panelY;
				return;
			}
			if (isRightMenu(previousState)) {
				menuX = GameCore.screenWidth + menuSlideOffsets[transitionStep];
				cursorX = menuX - 15;
				return;
			}
			menuX = -1 * (142 + menuSlideOffsets[transitionStep]);
			cursorX = menuX;
		}
	}

	/**
	 * Steps the running menu slide. On entry the panel slides in first; then, for non-panel
	 * screens, the cursor slides in over the same steps before `setState`. On exit the panel
	 * slides out, and then the next transition or state begins.
	 */
	private void updateTransition(){
		if (enteringMenu) {
			transitionStep++;
			if (transitionStep > menuSlideOffsets.length - 1) {
				enteringMenu = false;
				previousState = targetState;
				// Sliding text panels enter their state as soon as the panel is in, without the
				// cursor pass below.
				if (slidingPanel) {
					menuShown = true;
					setState(targetState);
				} else {
					menuShown = true;
				}
				transitionStep = 0;
				return;
			}
		} else if (leavingMenu) {
			transitionStep--;
			if (transitionStep < 0) {
				leavingMenu = false;
				menuShown = false;
				enteringMenu = true;
				// Going from main menu to play menu, or back, first plays the background slide;
				// `update` then starts the entry transition when it completes.
				if (targetState == 13 && previousState == 7) {
					slideStep = 0;
					slideMode = 1;
					return;
				}
				if (previousState == 13 && targetState == 7) {
					slideStep = 0;
					slideMode = 2;
					return;
				}
				if (slidingPanel && targetState != 11 && targetState != 10) {
					slidingPanel = false;
				}
				// Targets with a panel get a fresh entry slide, and others are entered directly.
				if (hasMenuTransition(targetState)) {
					startTransition(targetState);
					return;
				}
				setState(targetState);
				return;
			}
		}
		// After the panel is in, the cursor slides in over the same ten steps, and past the last
		// step the target state is entered.
		if (menuShown && !leavingMenu) {
			if (slidingPanel) {
				return;
			}
			transitionStep++;
			if (transitionStep > menuSlideOffsets.length - 1) {
				setState(targetState);
				return;
			}
			if (isRightMenu(targetState)) {
				cursorX = GameCore.screenWidth + menuSlideOffsets[transitionStep] - 15;
				return;
			}
			cursorX = -1 * (142 + menuSlideOffsets[transitionStep]);
			return;
		}
		if (slidingPanel) {
			if (targetState != 11 && targetState != 10) {
				menuX = GameCore.screenWidth + menuSlideOffsets[transitionStep] - LayoutConstants.panelY;
			} else {
				menuX = GameCore.screenWidth + menuSlideOffsets[transitionStep] - (leavingMenu ? 0 : LayoutConstants.panelY);
			}
			if (leavingMenu) {
				cursorX = menuX - 15;
				return;
			}
		} else if (isRightMenu(enteringMenu ? targetState : previousState)) {
			menuX = GameCore.screenWidth + menuSlideOffsets[transitionStep];
			if (leavingMenu) {
				cursorX = menuX - 15;
				return;
			}
		} else {
			menuX = -1 * (142 + menuSlideOffsets[transitionStep]);
			if (leavingMenu) {
				cursorX = menuX;
			}
		}
	}

	/**
	 * Draws the panel menu for the current, incoming or outgoing screen. Right-side menus use
	 * background style 0 and sprite groups 0/1/8/10, and left-side ones use style 18 and groups
	 * 2/3/9/11. Rows are 20 px high and 142 px wide; the speed list gets a six-row window and the
	 * language menu draws names instead of text ids.
	 */
	private void drawMenu(GraphicsWrapper painter){
		int count = menuItems.length;
		// Any time the language menu is shown, entering or leaving, the row count comes from the
		// language names rather than `menuItems`.
		if (state == 1 || targetState == 1 && !leavingMenu && (this.enteringMenu || menuShown) || previousState == 1 && leavingMenu) {
			count = languageNames.length;
		}
		painter.setColor(0);
		painter.fillRect(0, 0, GameCore.screenWidth, GameCore.screenHeight);
		if (isRightMenu(this.enteringMenu ? targetState : previousState)) {
			drawBackground(0, 0);
		} else {
			drawBackground(18, 0);
		}
		GameCore.drawScreenFrame(true);
		Font2.setFont(GameCore.fonts[0]);
		if (isRightMenu(this.enteringMenu ? targetState : previousState)) {
			if (menuTitleId != -1) {
				Font2.loadText(menuTitleId, text);
				painter.setColor(16777215);
				Font2.drawString(text, menuX + 32 + 12, LayoutConstants.centerY, 20);
			}
			menuSprite.drawGroup(0, menuX, this.menuY, 0);
		} else {
			if (menuTitleId != -1) {
				Font2.loadText(menuTitleId, text);
				painter.setColor(16777215);
				Font2.drawString(text, menuX + 12, LayoutConstants.centerY, 20);
			}
			menuSprite.drawGroup(2, menuX, this.menuY, 0);
		}
		if (isRightMenu(this.enteringMenu ? targetState : previousState)) {
			menuSprite.drawGroup(1, menuX, this.menuY + 20 * count, 0);
		} else {
			menuSprite.drawGroup(3, menuX, this.menuY + 20 * count, 0);
		}
		int rowY = this.menuY;
		if (state != 17 && (targetState != 17 || leavingMenu || !this.enteringMenu && !menuShown) && (previousState != 17 || !leavingMenu)) {
			for (int row = 0; row < count; row++) {
				if (isRightMenu(this.enteringMenu ? targetState : previousState)) {
					painter.setColor(2112382);
					painter.fillRect(menuX + 1, rowY, 142, 20);
					menuSprite.drawGroup(8, menuX, rowY, 0);
				} else {
					painter.setColor(8269088);
					painter.fillRect(menuX - 1, rowY, 142, 20);
					menuSprite.drawGroup(9, menuX + 142 - 5, rowY, 0);
				}
				painter.setColor(0);
				painter.drawLine(menuX + 1, rowY + 20 - 1, menuX + 142, rowY + 20 - 1);
				if (this.selection == row && menuShown) {
					cursorY = rowY;
					if (isRightMenu(this.enteringMenu ? targetState : previousState)) {
						menuSprite.drawGroup(10, cursorX, cursorY - 2, 0);
					} else {
						// In the play menu, the selected row also draws the progress bar prepared
						// by `updateProgressInfo`, with `progressFill` divided by 100 to get
						// pixels.
						if (state == 13 && showProgress) {
							int barY = GameCore.screenHeight - 24 - 10 - (menuSprite.getPartHeight(19, 0) - 5);
							int barX = (GameCore.screenWidth - progressBarWidth >> 1) - 10;
							menuSprite.drawGroup(19, barX, barY, 0);
							menuSprite.drawGroup(19, barX + progressBarWidth + 20, barY, 1);
							barY += 2;
							Font2.setFont(GameCore.fonts[0]);
							System.out.println(new StringBuffer().append(progressText).append("m_mutablestring").toString());
							Font2.drawString(progressText, barX + 10, barY + 3, 20);
							painter.setColor(0);
							painter.fillRect(barX + 10, barY + Font2.getLineHeight(), progressBarWidth, 6);
							painter.setColor(12694274);
							painter.fillRect(barX + 10, barY + Font2.getLineHeight(), progressFill / 100, 6);
							painter.setColor(0);
							painter.drawRect(barX + 10 - 1, barY + Font2.getLineHeight() - 1, progressBarWidth + 1, 7);
						}
						menuSprite.drawGroup(11, cursorX, cursorY - 2, 0);
					}
				}
				Font2.loadText(menuItems[row], text);
				if (menuItems[row] == 22 && (targetState == 7 || previousState == 7 || state == 7)) {
					Font2.setFont(GameCore.fonts[2]);
				} else {
					Font2.setFont(GameCore.fonts[0]);
				}
				// Ids 23, 24 and 476 are toggle rows whose label gets the on or off text (26 or
				// 27) appended.
				if (menuItems[row] != 23 && menuItems[row] != 24 && menuItems[row] != 476) {
					if (state != 1 && (targetState != 1 || leavingMenu || !this.enteringMenu && !menuShown) && (previousState != 1 || !leavingMenu)) {
						if (text.toString().equals("\u66f4\u591a\u6e38\u620f")) {
							painter.setColor(16711680);
							Font2.drawString(text, menuX + 12, rowY, 20);
						} else {
							painter.setColor(0);
							Font2.drawString(text, menuX + 12, rowY, 20);
						}
					} else {
						Font2.drawString(languageNames[row], menuX + 12, rowY, 20);
					}
				} else {
					// toggle entries show their on/off state after the label
					SDKString label = new SDKString(20, 0);
					if (menuItems[row] == 23) {
						SDKString stateText = new SDKString("");
						Font2.loadText(GameCore.isSoundEnabled() ? 26 : 27, stateText);
						label.append(text);
						label.append(stateText);
					} else if (menuItems[row] == 24) {
						SDKString stateText = new SDKString("");
						Font2.loadText(GameCore.isSaveReady() ? 26 : 27, stateText);
						label.append(text);
						label.append(stateText);
					} else if (menuItems[row] == 476) {
						SDKString stateText = new SDKString("");
						Font2.loadText(GameCore.isSoundOn() ? 26 : 27, stateText);
						label.append(text);
						label.append(stateText);
					}
					Font2.drawString(label, menuX + 12, rowY, 20);
				}
				rowY += 20;
			}
		} else {
			// the speed level list shows a window of six entries around the selection
			byte current = this.selection;
			int unusedIndex = 0;
			int[] visible = new int[6];
			int slot = 0;
			byte cursorRow;
			// With selection 8, the cursor stays on row 5 and the window starts at level 3, so
			// rows show levels 4 to 9.
			if ((cursorRow = this.selection) >= 6) {
				cursorRow = 5;
			}
			int first;
			if (current >= 6) {
				first = this.selection - 5;
			} else {
				first = 0;
			}
			int levelNumber = first;
			for (int row = 0; row < 6; row++) {
				visible[slot] = speedLevelItems[first];
				first++;
				slot++;
			}
			menuItems = visible;
			for (int row = 0; row < menuItems.length; row++) {
				painter.setColor(8269088);
				painter.fillRect(menuX - 1, rowY, 142, 20);
				menuSprite.drawGroup(9, menuX + 142 - 5, rowY, 0);
				painter.setColor(0);
				painter.drawLine(menuX + 1, rowY + 20 - 1, menuX + 142, rowY + 20 - 1);
				if (cursorRow == row && menuShown) {
					cursorY = this.menuY + 20 * cursorRow;
					menuSprite.drawGroup(11, cursorX, cursorY - 2, 0);
				}
				// Levels beyond `GameCore.getRank()` use the second font and get sprite group 24
				// at the right of the row.
				if (levelNumber <= GameCore.getRank()) {
					Font2.setFont(GameCore.fonts[0]);
				} else {
					Font2.setFont(GameCore.fonts[1]);
				}
				Font2.loadText(menuItems[row], text);
				text = text.replaceWithInt(levelNumber + 1);
				Font2.drawString(text, menuX + 12, rowY, 20);
				if (levelNumber > GameCore.getRank()) {
					uiSprite.drawGroup(24, menuX + menuSprite.getPartWidth(11, 0) - uiSprite.getPartWidth(24, 0) - 24, rowY, 0);
				}
				levelNumber++;
				SDKString edgeText = new SDKString("");
				int arrowY = rowY;
				animationTick++;
				// `animationTick` advances once per row, so the edge arrows move up and down
				// between frames.
				if (animationTick % 5 == 0) {
					arrowY += 2;
				} else {
					arrowY -= 2;
				}
				if (row == 0) {
					Font2.loadText(speedLevelItems[0], edgeText);
					edgeText.replaceWithInt(1);
					int arrowCenterY = arrowY + (Font2.getLineHeight() >> 1);
					menuSprite.drawGroup(14, menuX + 12 + Font2.stringWidth(text) + 15 - 5, arrowCenterY, 0);
				} else if (row == 5) {
					Font2.loadText(speedLevelItems[speedLevelItems.length - 1], edgeText);
					edgeText.replaceWithInt(12);
					int arrowCenterY = arrowY + (Font2.getLineHeight() >> 1);
					menuSprite.drawGroup(13, menuX + 12 + Font2.stringWidth(text) + 15 - 5, arrowCenterY, 0);
				}
				rowY += 20;
			}
		}
		short stars;
		// The speed list shows the stars earned on the selected entry, centred at the bottom;
		// entries with none show nothing.
		if (state == 17 && (stars = GameCore.getAdventureScore(this.selection)) != 0) {
			int starWidth = uiSprite.getPartWidth(23, 0);
			int starsX = (GameCore.screenWidth >> 1) - (starWidth * stars >> 1);
			for (int star = 0; star < stars; star++) {
				uiSprite.drawGroup(23, starsX + starWidth * star, GameCore.screenHeight - 24 + 5, 0);
			}
		}
		if (dialogType != -1) {
			drawDialog(painter);
		}
	}

	/**
	 * Screens whose panel enters from the right edge: text screens 10 and 11, main menu 7,
	 * settings 25 and language menu 1.
	 */
	private boolean isRightMenu(int menuState){
		if (menuState != 11 && menuState != 10 && menuState != 7 && menuState != 25 && menuState != 1) {
			return false;
		}
		return true;
	}

	/**
	 * Screens reached through an entry slide: the right-side menus plus the play menu 13 and speed
	 * list 17.
	 */
	private boolean hasMenuTransition(int menuState){
		if (menuState != 11 && menuState != 10 && menuState != 7 && menuState != 25 && menuState != 1 && menuState != 13 && menuState != 17) {
			return false;
		}
		return true;
	}

	/**
	 * Draws the background, pinning style 18 to the last slide offset so left-side menus match the
	 * end of the forward slide. The tick counter restarts at 0 if it overflows.
	 */
	private void drawBackground(int style, int offsetX){
		backgroundTick++;
		if (backgroundTick < 0) {
			backgroundTick = 0;
		}
		int x = offsetX;
		switch (style) {
			case 18:
				x = slideOffsets[slideOffsets.length - 1];
				break;
			default:
				break;
		}
		backgroundSprite.drawGroup(0, x, 0, 0);
	}

	/**
	 * Draws each soft key whose `GameCore` code is not -1: the key frame first, then label group 2
	 * plus the code.
	 */
	public final void drawSoftKeys(){
		SpriteSet keys = SpriteLoader.sprites[0];
		byte leftKey = GameCore.leftSoftKey;
		byte rightKey = GameCore.rightSoftKey;
		int keyWidth = keys.getPartWidth(0, 0);
		int keyHeight = keys.getPartHeight(0, 0);
		int unusedX = 0;
		int rightX = GameCore.screenWidth - keyWidth;
		int keyY = GameCore.screenHeight - keyHeight;
		if (leftKey != -1) {
			keys.drawGroup(0, 0, keyY, 0);
			keys.drawGroup(2 + leftKey, 0, keyY, 0);
		}
		if (rightKey != -1) {
			keys.drawGroup(1, rightX, keyY, 0);
			keys.drawGroup(2 + rightKey, rightX, keyY, 0);
		}
	}

	/**
	 * Builds the language name list only on the first call; its size comes from
	 * `GameCore.headerValue`.
	 */
	private void loadLanguageNames(){
		if (languageNames == null) {
			SDKString[] names = new SDKString[GameCore.headerValue];
			for (int language = 0; language < GameCore.headerValue; language++) {
				names[language] = Font2.getLanguageName(language, 0, null);
			}
			languageNames = names;
			return;
		}
	}

	/**
	 * Confirm applies and saves the language under the cursor. Reason 25 returns to settings;
	 * otherwise the flow goes on to the sound prompt.
	 */
	private void updateLanguageMenu(){
		System.out.println("11111111111111");
		if (Keys.isKeyPressed(4144)) {
			Font2.setLanguage(selection);
			GameCore.setSaveSlot(selection);
			leavingMenu = true;
			if (returnReason == 25) {
				startTransition((byte) 25);
				return;
			}
			System.out.println("&&&&&&&&&&&");
			startTransition((byte) 3);
			return;
		}
		if (Keys.isKeyPressed(513)) {
			if (--selection < 0) {
				selection = (byte) (languageNames.length - 1);
				return;
			}
		} else if (Keys.isKeyPressed(32770)) {
			selection = (byte) ((selection + 1) % languageNames.length);
		}
	}

	private void drawLanguageMenu(GraphicsWrapper painter){
		drawMenu(painter);
	}

	/**
	 * Forwards key codes to the `MoreGames` view only while state 22 shows it.
	 */
	public final void onMoreGamesKey(int key){
		if (state == 22) {
			moreGames.keyPressed(key);
		}
	}
}
