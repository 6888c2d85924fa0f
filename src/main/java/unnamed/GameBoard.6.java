/*
 * Runs a grid board's per-call animation and input logic. runStage, finishMove and finishRound are
 * each a stage machine: animStage picks the phase, and animStep counts calls inside it. Several
 * phases sweep the board one anti-diagonal (row + col) per call through diagonalIndex or
 * hintDiagonal. handleRelease turns a cursor/selection pair into a swap and records in
 * pendingEvent which kind it started; updateMoving then polls those swap animations until they end
 * and moves the board to its next state. tickIdle and tickBonus accumulate elapsed time to show
 * hints, end bonus periods and run timed lock sweeps.
 */
package unnamed;

public final class GameBoard {
    public boolean paused = false;
    public static final int[] tileFlags = {
        15, 15, 15, 7, 7, 274, 82, 274, 7, 7,
        7, 7, 7, 15, 7, 18, 130, 274, 305, 305,
        305, 305, 305, 305, 305, 305, 305, 305, 305, 305,
        305, 305, 305, 305
    };
    public static final byte[] PENALTY_TABLE = {3, 64, 5, 32, 19, 8, 3, 3, 3};
    public static final short[] PALETTE;
    /**
     * Default -1; values 1, 2 and 3 change behaviour below, e.g. gameMode 2 pushes history before
     * swaps and skips the phase-7 timer drain.
     */
    public byte gameMode = -1;
    private byte cursorRow = -1;
    private byte cursorCol = -1;
    private byte ctrlState = -1;
    private byte ghostRotation = -1;
    private byte ghostX = -1;
    /**
     * Phase 7 of runStage drains startTime by maxTime / 7 per call, so a full startTime empties in
     * at most seven calls.
     */
    private long maxTime = 0L;
    /**
     * Pixel origin of the grid; cell (r, c) is drawn at (boardOriginX + c * 27, boardOriginY + r *
     * 27), e.g. r = 2, c = 3 gives an offset of (81, 54).
     */
    public static int boardOriginX;
    public static int boardOriginY;
    /**
     * Indexed [row][col]; every loop assumes at least rows x cols entries.
     */
    private Actor[][] cells;
    /**
     * Per-cell value swapped together with the animation actions on a move; -1 marks an unassigned
     * cell and makes handleRelease swap without trySwap's approval.
     */
    private byte[][] assigned;
    private int rows = 0;
    private int cols = 0;
    /**
     * One bitmask per row, bit col set when that cell has been marked by updateMoving.
     */
    private int[] dirtyRows;
    /**
     * Value 5 makes showHints store the hint in public fields instead of spawning an item; value 3
     * stops refreshCells from calling lockCell.
     */
    private int mode;
    private int state;
    /**
     * Current phase of whichever stage machine is running; the machines read it in different ways,
     * so its meaning depends on the caller.
     */
    private byte animStage;
    /**
     * Anti-diagonal being swept: a cell (r, c) is on it when r + c equals this value.
     */
    private byte diagonalIndex = 0;
    private int animStep;
    public int moves = 0;
    private int historySize;
    /**
     * movingA and animator are the two swap animations that updateMoving polls; either may be
     * null, and the pendingEvent 2 path sets only animator.
     */
    private Dialog movingA = null;
    private Dialog animator = null;
    private boolean swapping = false;
    /**
     * -1 none, 0 accepted swap, 1 rejected swap (animations play mode 4 and values stay put), 2
     * swap involving an unassigned cell.
     */
    private byte pendingEvent = -1;
    private boolean hasBonus = false;
    /**
     * While set, showHints shows up to three hints and tickIdle ends the bonus after 30000 ms of
     * accumulated time.
     */
    private boolean bonusActive;
    private boolean autoPlay;
    private long startTime;
    /**
     * Masked to 31 bits in tickBonus, so it stays non-negative when it wraps.
     */
    private long cascadeTimer;
    /**
     * Bits 1 and 2 request a sweep tied to startTime; bits 8 and 0x10 enable sweeps after 30000 ms
     * of cascadeTimer.
     */
    private byte hintFlags;
    private int hintDiagonal;
    private int cursorRow2;
    private int cursorCol2;
    private int targetRow;
    private int targetCol;
    private byte direction2;
    private int selRow;
    private int selCol;
    private boolean active;
    private int boardShape;
    private int boostType = 0;
    /**
     * A value of 0 makes finishMove call restartLevel instead of opening options.
     */
    private int bonusCounter = -1;
    private int comboCount2;
    public static boolean autoMatch;
    public static boolean paused2;
    public static final int[] levelTable;
    private long hintTimer = 0L;
    /**
     * hintMoves is read before cascadeMoves; either may be null, which simply skips that list.
     */
    private int[] hintMoves;
    private int[] cascadeMoves;
    private boolean hinted = false;
    public int[] flagBits = new int[8];
    public static int activeFlags;
    public static int activeFlags2;
    public boolean allowMove = true;
    public int cellCol = 0;
    public int bonusSlots = 0;
    public int cellDirection = 0;
    public int difficulty = 7;
    public int maxHeight = 70;
    public boolean holdUsed = false;
    public int ghostCount = 0;
    public static int bonusTimer;
    public static int bonusCount;
    public int[][] eventQueue = new int[10][];
    public int moveCount = 0;
    public final short[] palette;
    public int eventTick;

    /**
     * Each call refreshes all cells and their animations first, so the phase checks below always
     * see this call's state; phases then run 1 to 9, with 8 and 9 waiting on boostType 3 and
     * comboCount2 of at least 3.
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
                if (this.boostType == 3 && this.comboCount2 >= 3) {
                    setPhase((byte) 9);
                }
                break;
            case 9:
                if (this.boostType == 3 && this.comboCount2 >= 3) {
                    restartGame();
                    triggerFlag(2, false);
                    if (canHold()) {
                        // Each event is queued only when its bit is set in activeFlags but not in
                        // activeFlags2; slot 0 holds the same bit (0x80000 is 524288, 0x200000 is
                        // 2097152, 0x100000 is 1048576).
                        if (hasLevelZero() && (activeFlags & 0x80000) != 0 && (activeFlags2 & 0x80000) == 0) {
                            int[] events = new int[3];
                            events[0] = 524288;
                            addEvent(events);
                        }
                        if (reachedLevelOne() && (activeFlags & 0x200000) != 0 && (activeFlags2 & 0x200000) == 0) {
                            int[] events = new int[3];
                            events[0] = 2097152;
                            addEvent(events);
                        }
                        if (reachedLevelTwo() && (activeFlags & 0x100000) != 0 && (activeFlags2 & 0x100000) == 0) {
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
        // Checked in this order: boardShape 0 ends the round, bonusCounter 0 restarts the level,
        // and otherwise lastKey is chosen before options open.
        if (this.boardShape == 0) {
            enterState(9);
            return;
        }
        if (this.bonusCounter == 0) {
            restartLevel();
            return;
        }
        // gameMode 1 or 2 gives lastKey 15, gameMode 3 gives 13, anything else 8.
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
                    // startTransition is called once, before stage 9 starts waiting on boostType
                    // and comboCount2.
                    startTransition(3, 2);
                    this.animStage = 9;
                    return;
                }
                return;
            }
            case 9:
                if (this.boostType == 3 && this.comboCount2 >= 3) {
                    this.animStep = 0;
                    if (this.gameMode == 1) {
                        // The reward path runs only in gameMode 1 with ctrlState 1, the checkBit
                        // test passing and boardShape 6; every other case ends through
                        // enterState(9).
                        if (this.ctrlState == 1 && GameCore.isRegionCleared(this.cursorRow, this.ctrlState) && this.boardShape == 6) {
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
                    this.cellCol = colVal;
                    this.bonusSlots = rowVal;
                    this.cellDirection = dirBit;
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
                Dialog anim;
                int before = (anim = this.cells[r][c].animation).mode;
                anim.update();
                int after = anim.mode;
                // lockCell is called when the cursor cell's animation has just changed to mode 0
                // in this call, except in mode 3.
                if (this.mode != 3 && after != before && after == 0 && this.cursorCol2 == c && this.cursorRow2 == r) {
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
        // A bonus ends after 30000 ms: hints are removed, the timer reset and setPaused(true)
        // applied.
        if (this.bonusActive && this.hintTimer > 30000L) {
            endHint();
            this.hintTimer = 0L;
            this.bonusActive = false;
            setPaused(true);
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
            lockCell(this.cursorRow2, this.cursorCol2);
        } else if (this.selCol != this.cursorCol2 && this.selRow != this.cursorRow2 || this.active
                || Math.abs(this.selCol - this.cursorCol2) > 1 || Math.abs(this.selRow - this.cursorRow2) > 1) {
            this.cells[this.selRow][this.selCol].animation.setMode(0);
            lockCell(this.cursorRow2, this.cursorCol2);
            this.selCol = -1;
            this.selRow = -1;
        } else {
            // The two cells get opposite directions that add up to 5, e.g. direction2 2 gives the
            // cursor cell 3.
            this.cells[this.cursorRow2][this.cursorCol2].animation.direction = (byte) (5 - this.direction2);
            this.cells[this.selRow][this.selCol].animation.direction = this.direction2;
            // When either cell is unassigned the swap always goes ahead; trySwap is still called
            // but its result is ignored, and only the cursor cell's animation is watched.
            if (this.assigned[this.selRow][this.selCol] == -1 || this.assigned[this.cursorRow2][this.cursorCol2] == -1) {
                if (this.gameMode == 2) {
                    // History is pushed before assigned changes, so it holds the board as it was
                    // before the swap.
                    pushHistory();
                }
                trySwap();
                byte oldA = this.assigned[this.cursorRow2][this.cursorCol2];
                byte oldB = this.assigned[this.selRow][this.selCol];
                this.assigned[this.selRow][this.selCol] = oldA;
                this.assigned[this.cursorRow2][this.cursorCol2] = oldB;
                this.cells[this.selRow][this.selCol].animation.setAction(oldA);
                this.cells[this.cursorRow2][this.cursorCol2].animation.setAction(oldB);
                this.animator = this.cells[this.cursorRow2][this.cursorCol2].animation;
                this.animator.setMode(3);
                this.swapping = true;
                this.pendingEvent = 2;
                setState(2);
                if (autoMatch && hasSpecialFlag()) {
                    paused2 = true;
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
                byte oldA = this.assigned[this.cursorRow2][this.cursorCol2];
                byte oldB = this.assigned[this.selRow][this.selCol];
                this.assigned[this.selRow][this.selCol] = oldA;
                this.assigned[this.cursorRow2][this.cursorCol2] = oldB;
                this.cells[this.selRow][this.selCol].animation.setAction(oldA);
                this.cells[this.cursorRow2][this.cursorCol2].animation.setAction(oldB);
                this.movingA = this.cells[this.selRow][this.selCol].animation;
                this.movingA.setMode(3);
                this.animator = this.cells[this.cursorRow2][this.cursorCol2].animation;
                this.animator.setMode(3);
                this.swapping = true;
                this.pendingEvent = 0;
                this.selCol = -1;
                this.selRow = -1;
                if (autoMatch && hasSpecialFlag()) {
                    paused2 = true;
                }
                setState(2);
            } else {
                this.movingA = this.cells[this.selRow][this.selCol].animation;
                this.animator = this.cells[this.cursorRow2][this.cursorCol2].animation;
                this.movingA.setMode(4);
                this.animator.setMode(4);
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
            this.swapping = (this.movingA != null && this.movingA.mode == 3) || (this.animator != null && this.animator.mode == 3);
            if (!this.swapping) {
                endHint();
                this.movingA = null;
                this.animator = null;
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
            this.swapping = (this.movingA != null && this.movingA.mode == 3) || (this.animator != null && this.animator.mode == 3);
            if (!this.swapping) {
                endHint();
                this.movingA = null;
                this.animator = null;
                if (this.autoPlay) {
                    setState(1);
                    this.pendingEvent = -1;
                } else {
                    // Without autoPlay pendingEvent stays 0 after state 3 is entered.
                    setState(3);
                }
            }
        } else if (this.pendingEvent == 1) {
            this.swapping = (this.movingA != null && this.movingA.mode == 4) || (this.animator != null && this.animator.mode == 4);
            if (!this.swapping) {
                this.movingA = null;
                this.animator = null;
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
                Dialog dialog;
                if (this.cells[row][col].isStateLocked() && (dialog = this.cells[row][col].animation).actionType != -1
                        && dialog.mode != code) {
                    found = true;
                    // Pushing both indices to their limits ends both loops after the first hit.
                    row = this.rows;
                    col = this.cols;
                }
            }
        }
        return found;
    }

    private void setPaused(boolean flag) {
        // In gameMode 2 the flag is ignored and hasBonus follows whether any history exists.
        if (this.gameMode == 2) {
            if (this.historySize > 0) {
                this.hasBonus = true;
            } else {
                this.hasBonus = false;
            }
        } else {
            this.hasBonus = flag;
        }
    }
}
