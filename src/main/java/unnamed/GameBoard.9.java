/*
 * Runs one puzzle board: a grid of cells with per-cell values, an event list drained each frame, a
 * paid power-up menu, and a three-deep undo history. Events are ListItem nodes hung off the static
 * sentinel eventList. updateAll steps and retires them, and dispatch applies each one's effect to
 * moves, combo bits, hints, timers or cells before unlinking it. pushHistory and popHistory pack
 * and restore assigned, cell states, the second cursor and currentCount. The static lookup tables
 * are read through the hasXxxFlag helpers, and the read/load methods scan tagged byte resources to
 * fill hint, icon, cost and grid fields.
 */
package unnamed;

public final class GameBoard {

	public static final byte[] PENALTY_TABLE = {
		0x3,
		0x40,
		0x5,
		0x20,
		0x13,
		0x8,
		0x3,
		0x3,
		0x3
	};

	/**
	 * Each table below is indexed by a small id; the hasXxxFlag helpers treat -1 as "no entry" and
	 * test bits in the matching row.
	 */
	public boolean paused = false;
	/**
	 * Row is chosen by the byte field flags in canHold, which tests bit 0x4 here.
	 */
	public static final short[] blockFlags = {
		8577,
		8579,
		1412,
		2436,
		4484,
		8609,
		8585,
		8593,
		8641,
		512,
		512,
		512,
		512,
		24960
	};
	public static final int[] tileFlags = {
		0xf,
		0xf,
		0xf,
		0x7,
		0x7,
		0x112,
		0x52,
		0x112,
		0x7,
		0x7,
		0x7,
		0x7,
		0x7,
		0xf,
		0x7,
		0x12,
		0x82,
		0x112,
		0x131,
		0x131,
		0x131,
		0x131,
		0x131,
		0x131,
		0x131,
		0x131,
		0x131,
		0x131,
		0x131,
		0x131,
		0x131,
		0x131,
		0x131,
		0x131
	};
	public static final short[] tileIds = {
		0x16a,
		0x16b,
		0x16c,
		0x16d,
		0x16e,
		0x16f,
		0x170,
		0x171,
		0x172,
		0x173,
		0x174,
		0x175,
		0x176,
		0x177,
		0x178,
		0x179,
		0x17a,
		0x17b,
		0x17c,
		0x17d,
		0x17e,
		0x17f,
		0x180,
		0x181
	};
	private short[] frameIds = {
		0x98,
		0x99,
		0x9a,
		0x9b
	};
	/**
	 * Compared against 1 in canHold and 3 in dispatch; drawMenu prints it in the header.
	 */
	public byte gameMode = -1;
	/**
	 * Used as the first index into stageResourceIds by loadPieceData, so it must be a valid stage
	 * index before that call.
	 */
	private byte cursorRow= -1;
	private byte cursorCol = -1;
	private byte ctrlState = -1;
	private byte ghostRotation = -1;
	private byte ghostX = -1;
	private byte ghostY = -1;
	/**
	 * Holds the int read after tag 9 by loadPieceData, or -1 when none was found.
	 */
	private int cachedValue = -1;
	private byte flags;
	private int cellIcon;
	private long maxTime = 0L;
	public static int boardOriginX;
	public static int boardOriginY;
	private Actor cells[][];
	private byte assigned[][];
	private int rows = 0;
	private int cols = 0;
	public int moves = 0;
	private int comboCount = 0;
	private int comboMask = 0;
	private int comboBase = 0;
	/**
	 * One snapshot per slot, each rows * 2 longs for the grid plus two trailing longs for cursor
	 * and count; at most three slots are live.
	 */
	private long history[][];
	/**
	 * Number of live snapshots, 0 to 3; also the slot the next pushHistory writes.
	 */
	private int historySize;
	private int currentCount;
	private Dialog animator = null;
	private boolean hasBonus2 = false;
	private boolean bonusActive;
	private boolean autoPlay;
	/**
	 * Index of the highlighted power-up option; -1 means none, and canHold returns false then.
	 */
	public static int frameCounter;
	/**
	 * Highest option index shown; menuCosts and menuLabelIds hold three entries, so it must stay
	 * at 2 or below.
	 */
	public static int counter2;
	private final int menuLabelIds[] = {
		43,
		46,
		44
	};
	/**
	 * Price of each option in moves; handlePause deducts it and drawStats switches font when moves
	 * is below it.
	 */
	private final int menuCosts[] = { 3, 3, 6 };
	private long startTime;
	private long deadline;
	private long bonusMs;
	private int cursorRow2;
	private int cursorCol2;
	private int moveTimer;
	private int selRow;
	private int selCol;
	private byte comboCount3;
	private int hintKind;
	private int hintColor;
	private int hintCount;
	public static final int cellOffsets[];
	public static final int levelTable[];
	private long hintTimer = 0L;
	private boolean hinted = false;
	private static boolean forceFlag;
	private static boolean gameOver;
	private SDKString headerText = new SDKString();
	public static int activeFlags;
	public static int activeFlags2;
	public boolean holdUsed = false;
	public int ghostCount = 0;
	public int lastAward;
	/**
	 * Sentinel node: its previous field holds the first live event, and the first event's next
	 * points back at it.
	 */
	private static ListItem eventList;
	public int auxValue;

	private void drawMenu(GraphicsWrapper gw, String options[], int sel) {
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
		// The header shows the raw values of gameMode, cursorRow and cursorCol.
		String headerStr = "M : " + gameMode + "   R : " + cursorRow + "   L : " + cursorCol;
		hdr = new SDKString(headerStr);
		gw.setColor(0xffffff);
		Font2.drawString(hdr, GameCore.screenWidth >> 1, firstBaseline - rowHeight, 17);
		for (int i = 0; i < len; i++)
		{
			if (sel == i)
			{
				gw.setColor(0x9e3628); //menu selected color
				gw.fillRect(0, firstBaseline + i * rowHeight + 2, GameCore.screenWidth , rowHeight);
			}
			String opt = options[i];
			// Option 0 reports forceFlag and option 3 reports gameOver; other rows show their text
			// unchanged.
			if (i == 0)
			{
				opt += forceFlag != true ? " : OFF" : " : ON";
			}
			if (i == 3)
			{
				opt += gameOver != true ? " : OFF" : " : ON";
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
		for (ListItem tmp = null; item != null;)
		{
			item.update();
			tmp = item;
			// The successor is read before dispatch because dispatch calls unlink on tmp.
			item = nextItem(tmp);
			if (tmp.active != true)
			{
				dispatch(tmp);
			}
		}
	}

	/**
	 * Walks through previous directly, returning at the first event of that type.
	 */
	public static final boolean containsCode(int tcode) {
		ListItem item = eventList.previous;
		while (item != null)
		{
			if (item.type == tcode)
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
	public final void removeCode(int tcode) {
		ListItem item = eventList.previous;
		for(ListItem tmp = null; item != null;)
		{
			tmp = item;
			item = nextItem(tmp);
			if (tmp.type == tcode)
			{
				dispatch(tmp);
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
			moves = moves + 1;
			if (((activeFlags & 0x1000) != 0) && ((activeFlags2 & 0x1000) == 0))
			{
				triggerFlag(0x1000, false);
			}
		}
		else
		{
			if (ti.type == 3)
			{
				// Each type-3 event sets one bit at value - comboBase; e.g. comboBase 0 and value
				// 2 sets bit 2 (mask 4).
				comboMask |= 1 << ti.value - comboBase;
				int fflag = 0x2d + comboBase;
				// Queues a new type-4 event for every set bit below comboCount; the loop stops
				// early only if the mask is zero or negative.
				for (int i = 0; i < comboCount; i++)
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
					if (bonusActive != true)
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
								comboCount3 = 3;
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
		// The second-to-last long packs cursorCol2 in bits 0-7 and cursorRow2 in bits 8-15; e.g.
		// col 3, row 5 gives 0x0503.
		history[historySize][history[historySize].length - 0x2] = cursorCol2 & 0xff;
		history[historySize][history[historySize].length - 0x2] |= (cursorRow2 & 0xff) << 8;
		history[historySize][history[historySize].length - 0x1] = currentCount;
		// currentCount is saved before the increment, so undo restores the pre-increment count.
		if (flags == 9)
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
			cursorCol2 = (int) (history[historySize][history[historySize].length - 0x2] & 0xff);
			// The shift works on the stored word itself; that slot is the next one pushHistory
			// overwrites, since historySize now points to it.
			history[historySize][history[historySize].length - 0x2] >>= 8;
			cursorRow2 = (int) (history[historySize][history[historySize].length - 0x2] & 0xff);
			currentCount = (int) history[historySize][history[historySize].length - 0x1];
			// Undo clears any selection before setState(3).
			selCol = -1;
			selRow = -1;
			setState(3);
		}
		return;
	}

	/**
	 * Draws a panel from sprite set 11, bottom-aligned: a top cap, counter2 + 2 middle slices and
	 * an end cap, then the moves line and one row per option.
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
		int numItems = counter2 + 0x2;
		int width = ss.getPartWidth( 1, 0);
		int startY = GameCore.screenHeight - (spriteStartHeight + (numItems * spriteMiddleHeight) + adj + spriteEnd2Height);
		int firstX = 0;
		int secondY = 0;
		ss.drawFrame( 0, 0, startY, (int) 0);
		y = startY + spriteStartHeight;
		for (int i = 0; i < numItems; i++)
		{
			ss.drawFrame( 1, 0, y, (int) 0);
			y += spriteMiddleHeight;
		}
		ss.drawFrame( 2, 0, y, (int) 0);
		ss.drawFrame( 4, 0x11, y + 0xd, (int) 0);
		// Same value as startY; text starts 13 pixels below the panel top.
		int movesFlag = GameCore.screenHeight - (spriteStartHeight + ((numItems) * spriteMiddleHeight) + adj + spriteEnd2Height);
		int movesStartY = movesFlag + 0xd;
		Font2.setFont(GameCore.fonts[0]);
		SDKString xt = new SDKString(20, 0);
		SDKString xt2 = new SDKString("  " + moves);
		Font2.loadText(47, headerText);
		xt.append(headerText);
		xt.append(xt2);
		Font2.drawString(xt, 0xf, movesStartY, 0x14);
		int moveXW = Font2.stringWidth(xt);
		ss.drawFrame(3, 0xf + moveXW + 3, movesStartY, (int) 0);
		movesStartY += 0x19;
		// Rows are 25 pixels apart; the highlighted one gets a filled bar, and an option costing
		// more than moves is drawn in the second cached font.
		for (int i = 0; i < counter2 + 1; i++)
		{
			if (i == frameCounter)
			{
				gw.setColor(0x42290a);
				gw.fillRect(0x4, (movesStartY + (i * 0x19) + 0x0) - 1, width - 8, 0x19 - 2);
			}
			if (moves < menuCosts[i])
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
			ss.drawFrame(3, 0xf + costW + 3, movesStartY + (i * 0x19), (int) 0);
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
		if ((frameCounter != -1) && (hasAnyBlockFlag(flags, 0x4) != true))
		{
			if ((hasLevelZero() == true) || (reachedLevelTwo() == true) || (reachedLevelOne() == true))
			{
				return true;
			}
		}
		return false;
	}

	private void handlePause() {
		// Keys 0x1010 or 0x20 buy the highlighted option; the other keys move the highlight or
		// leave.
		if ((Keys.isKeyPressed(0x1010) != true) && (Keys.isKeyPressed(0x20) != true))
		{
			if (Keys.isKeyPressed(0x8002) == true)
			{
				// The loop ends because menuCosts[0] is affordable; e.g. moves 4 and costs 3,3,6
				// step 1 -> 2 (6 too dear) -> 0.
				if (menuCosts[0] <= moves)
				{
					do
					{
						frameCounter = (frameCounter + 1) % (counter2 + 1);
					}
					while (menuCosts[frameCounter] > moves);
				}
			}
			else
			{
				if (Keys.isKeyPressed(0x201) == true)
				{
					if (menuCosts[0] <= moves)
					{
						do
						{
							// Steps backward, wrapping below 0 to counter2, and skips options that
							// cost more than moves.
							frameCounter = frameCounter - 1;
							if (frameCounter < 0)
							{
								frameCounter = counter2;
							}
						}
						while (menuCosts[frameCounter] > moves);
					}
				}
				else
				{
					if (Keys.isKeyPressed(0x80040) == true)
					{
						enterState(4);
						setPaused(true);
					}
				}
			}
		}
		else
		{
			// A purchase goes ahead only if it is affordable; otherwise the key press does
			// nothing.
			if (menuCosts[frameCounter] <= moves)
			{
				moves -= menuCosts[frameCounter];
				hasBonus2 = true;
				switch (frameCounter)
				{
					case 0x0:
						activeFlags2 |= 0x80000;
						setState(6);
						break;
					case 0x1:
						activeFlags2 |= 0x200000;
						bonusActive = true;
						hintTimer = 0L;
						endHint();
						showHints();
						break;
					case 0x2:
						activeFlags2 |= 0x100000;
						endHint();
						bonusActive = false;
						setSubState((byte) 1);
						autoPlay = true;
						break;
				}
				setPaused(false);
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
					en = new ByteReader(iconResourceIds[idx][(c * 0x3) + 0x0]);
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
					// Group 3 reads tileIds[c * 2] and ignores idx.
					en = new ByteReader(tileIds[(c * 0x2) + 0x0]);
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
	public final void loadCellData( int u, int a, int b) {
		try {
			ByteReader en = null;
			// Slot 2 when u is 2, slot 1 otherwise; each tag 2 overwrites hintKind and hintColor,
			// so the last one in the stream wins.
			int tt = (u == 0x2) ? 0x2 : 0x1;
			en = new ByteReader(stageResourceIds[a][(b * 0x4) + tt]);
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
			// Only for u == 1 is slot 0 scanned, where tag 9 sets hintKind, hintCount and
			// cellIcon.
			if (u == 0x1)
			{
				en = new ByteReader(stageResourceIds[a][(b * 0x4) + 0x0]);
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
				if (a == 0x2)
				{
					en = new ByteReader(stageResourceIds[a][(b * 0x4) + 0x1]);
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
	private byte[][] readGrid( int id) {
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
	 * Reads slot 0 of stage cursorRow, entry a, collecting the bytes after tags 5, 6 and 7 and
	 * taking the int after tag 9 as the cost.
	 */
	public final void loadPieceData( int a) {
		cachedValue = -1;
		byte dxs[] = (byte[]) null;
		byte dys[] = (byte[]) null;
		byte dzs[] = (byte[]) null;
		int cost = -0x1;
		try {
			int i = 0;
			int j = 0;
			byte t2 = -1;
			ByteReader en = new ByteReader(stageResourceIds[cursorRow][(a * 0x4) + 0x0]);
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

}
