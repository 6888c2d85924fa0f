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
package unnamed;

public final class GameBoard {

    public boolean paused = false;
    public static final int[] flagBits = {15, 15, 15, 7, 7, 274, 82, 274, 7, 7, 7, 7, 7, 15, 7, 18, 130, 274, 305, 305, 305,
            305, 305, 305, 305, 305, 305, 305, 305, 305, 305, 305, 305, 305};
    public static final byte[] modeValues = {3, 64, 5, 32, 19, 8, 3, 3, 3};
    public static final short[] labelIds = {362, 363, 364, 365, 366, 367, 368, 369, 370, 371, 372, 373, 374, 375, 376, 377,
            378, 379, 380, 381, 382, 383, 384, 385};
    public byte gameMode = -1;
    private byte cursorRow = -1;
    private byte ctrlState = -1;
    /**
     * Bit set tested against single-bit masks through hasBlockFlag and hasAnyBlockFlag. It selects
     * the timer, penalty, idle and automatic-move behaviour.
     */
    private byte flags;
    private int cellCount;
    private long maxTime = 0L;
    public static int sharedCounter;
    private Actor[][] cells;
    /**
     * Tile id per cell, with -1 meaning empty. Clearing a cell writes -1 here, and picks or drops
     * check for values other than -1.
     */
    private byte[][] assigned;
    private int[][] cellFlags;
    private int rows = 0;
    private int cols = 0;
    /**
     * One int per row, where bit j marks column j as pending. State 3 and addPenalty set these
     * bits, and state 3 clears them as each cell finishes, so a row can hold at most 32 columns.
     */
    private int[] dirtyRows;
    private int state;
    private int subState = -1;
    private byte diagonalIndex = 0;
    public int total = 0;
    private int pendingA = 0;
    private int clearCount = 0;
    private int hintThreshold = 0;
    private int hitCount2 = 0;
    private int comboCount = 0;
    private int bonusA2 = 0;
    private Dialog activeAnimation = null;
    private boolean hasBonus = false;
    private long startTime;
    /**
     * Current cursor position. Movement wraps around the grid edges and always skips idle cells.
     */
    private int cursorRow2;
    private int cursorCol2;
    private int targetRow;
    private int targetCol;
    private int moveTimer;
    /**
     * selRow holds the selected column index and selCol the selected row; both are -1 when nothing
     * is selected. This crossed naming is kept consistently at every use.
     */
    private int selCol;
    private int selRow;
    private boolean active;
    private byte endPhase;
    private int busyCount = 0;
    private int baseReward = 0;
    public static boolean autoMatch;
    public static boolean paused2;
    public int roundCount = 0;
    public static final int[] valueTable;
    private boolean animating = false;
    private Animation animator2;
    private byte bufferState;
    /**
     * Each entry packs the direction bits in 0xf00, the row in 0xf0 and the column in 0xf, so rows
     * and columns fit only when they are below 16.
     */
    private int[] hintMoves;
    private static boolean gameOver;
    public boolean exitRequested = false;
    public boolean finished = false;
    public int[] slots = new int[8];
    /**
     * Target for automatic play, with -1 meaning no target. processInput reads targetDir 8 as
     * left, 4 as right, 1 as up and 2 as down.
     */
    private int lastRow = -1;
    private int lastCol = -1;
    private int targetDir = 0;
    /**
     * hintTimer2 counts modulo hintPeriod, and automatic input acts only when it wraps to 0. With
     * the default period of 5, that is one automatic action every fifth tick.
     */
    private int hintTimer2 = 0;
    private int hintPeriod = 5;
    private boolean hasHint = false;
    private int endState = -1;
    public static boolean globalSwitch;
    public int choiceIndex = -1;
    public int factor = 1;
    public int tally = 0;
    public int subtotal = 0;
    public int progress = 0;
    public int progressMax = 0;
    public static int layoutWidth;
    public static int layoutX;
    public int[][] rowBuffers = new int[10][];
    public int rowBufferCount = 0;
    public final short[] tileIds;
    public int tileCount;
    public int tileIndex;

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
            boolean canRight2;
            int direction;

            // no hints: find a free locked cell and pull a tile in from its left or right neighbour
            for (row = 0; row < this.rows; row++) {
                for (col = 0; col < this.cols; col++) {
                    if (this.cells[row][col].isStateLocked() && this.cells[row][col].getState() == -1) {
                        canLeft = false;
                        if (col > 0 && this.cells[row][col - 1].isStateLocked() && this.assigned[row][col - 1] != -1) {
                            canLeft = true;
                        }

                        canRight2 = false;
                        if (col < this.cols - 1 && this.cells[row][col + 1].isStateLocked() && this.assigned[row][col + 1] != -1) {
                            canRight2 = true;
                        }

                        direction = 0;
                        if (canLeft && canRight2) {
                            // Both neighbours hold tiles, so the parity of a random number picks
                            // the side.
                            direction = (Math.abs(GameCore.random.nextInt()) % 2 & 1) == 0 ? 1 : 2;
                        } else if (canLeft) {
                            direction = 1;
                        } else if (canRight2) {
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
        } else if (hasAnyBlockFlag(this.flags, 1024)) {
            // a hint move is encoded as direction bits (0xf00), row (0xf0) and column (0xf)
            int hintIndex = Math.abs(GameCore.random.nextInt()) % this.hintMoves.length;
            // Example: the hint 0x523 gives target 5, row 2 and column 3. The loop below keeps the
            // highest set bit, 4, so lastRow is 2, lastCol is 3 and targetDir is 4.
            int target = (this.hintMoves[hintIndex] & 3840) >> 8;
            int tmpRow = (this.hintMoves[hintIndex] & 255) >> 4;
            int tmpCol = this.hintMoves[hintIndex] & 15;

            int parts = 3;
            int tmpFlag = -1;

            // take the highest direction bit that is set
            while (parts >= 0 && tmpFlag == -1) {
                int index = target & (1 << parts);
                if (index != 0) {
                    tmpFlag = index;
                }
                parts--;
            }

            // A top bit of 1 shifts the start up one row, and a top bit of 8 shifts it one column
            // left. targetDir then becomes 4 for sideways moves and 2 for vertical ones, so the
            // move always goes right or down from the shifted start.
            this.lastRow = tmpRow + (tmpFlag == 1 ? -1 : 0);
            this.lastCol = tmpCol + (tmpFlag == 8 ? -1 : 0);
            this.targetDir = tmpFlag == 8 || tmpFlag == 4 ? 4 : 2;
        } else {
            int tmpRow = -1;
            int tmpCol = -1;
            int tmpFlag = 0;
            int count = 0;

            // try every hinted swap and keep the one that clears the most cells
            for (int parts3 = 0; parts3 < this.hintMoves.length; parts3++) {
                int target = (this.hintMoves[parts3] & 3840) >> 8;
                int tmpRow2 = (this.hintMoves[parts3] & 255) >> 4;
                int tmpCol2 = this.hintMoves[parts3] & 15;

                int[] parts2 = new int[4];
                parts2[0] = target & 1;
                parts2[1] = target & 2;
                parts2[2] = target & 4;
                parts2[3] = target & 8;

                byte[][] tileGrid = new byte[this.rows][this.cols];
                // arraycopy copies only the row references, so tileGrid's rows are the arrays of
                // assigned. The swap-back at the end of each trial is what returns assigned to its
                // earlier layout.
                System.arraycopy(this.assigned, 0, tileGrid, 0, this.rows);

                int i = 0;
                while (i < 4) {
                    int tmpIndex = tmpRow2;
                    int tmpIndex2 = tmpCol2;
                    int tmpFlag2 = tmpRow2;
                    int tmpFlag3 = tmpCol2;

                    // Bit 1 pairs the cell with the one above, 2 with the one below, 8 with the
                    // one to the left, and 4 with the one to the right. A clear bit skips that
                    // direction.
                    if (parts2[i] == 1) {
                        tmpFlag2 = tmpRow2 - 1;
                    } else if (parts2[i] == 2) {
                        tmpFlag2 = tmpRow2 + 1;
                    } else if (parts2[i] == 8) {
                        tmpFlag3 = tmpCol2 - 1;
                    } else {
                        if (parts2[i] != 4) {
                            i++;
                            continue;
                        }

                        tmpFlag3 = tmpCol2 + 1;
                    }

                    byte result = tileGrid[tmpIndex][tmpIndex2];
                    tileGrid[tmpIndex][tmpIndex2] = tileGrid[tmpFlag2][tmpFlag3];
                    tileGrid[tmpFlag2][tmpFlag3] = result;

                    int[] matchMask = new int[4];
                    // Each result is read as a bitmask: for a row, bit j stands for column j, and
                    // for a column, bit j stands for row j. Both rows and both columns touched by
                    // the swap are checked.
                    matchMask[0] = this.countLine(0, tmpIndex, 1, 0, tileGrid);
                    matchMask[1] = this.countLine(0, tmpFlag2, 1, 0, tileGrid);
                    matchMask[2] = this.countLine(tmpIndex2, 0, 0, 1, tileGrid);
                    matchMask[3] = this.countLine(tmpFlag3, 0, 0, 1, tileGrid);

                    int matchCount = 0;
                    boolean[][] bonus = new boolean[this.rows][this.cols];

                    for (int j = 0; j < this.cols; j++) {
                        bonus[tmpIndex][j] |= (matchMask[0] & 1 << j) != 0;
                        bonus[tmpFlag2][j] |= (matchMask[1] & 1 << j) != 0;
                    }

                    for (int j = 0; j < this.rows; j++) {
                        bonus[j][tmpIndex2] |= (matchMask[2] & 1 << j) != 0;
                        bonus[j][tmpFlag3] |= (matchMask[3] & 1 << j) != 0;
                    }

                    // Under flag 2048 every marked cell scores. Under flag 4096, only cells whose
                    // state is not 7 score.
                    for (int j = 0; j < this.rows; j++) {
                        for (int k = 0; k < this.cols; k++) {
                            if (bonus[j][k]) {
                                if (hasAnyBlockFlag(this.flags, 2048)) {
                                    matchCount++;
                                } else if (hasAnyBlockFlag(this.flags, 4096) && this.cells[j][k].state != 7) {
                                    matchCount++;
                                }
                            }
                        }
                    }

                    // The strict comparison keeps the first best swap. If no trial scores above
                    // zero, lastRow and lastCol become -1 and targetDir becomes 0.
                    if (matchCount > count) {
                        tmpRow = tmpRow2;
                        tmpCol = tmpCol2;
                        tmpFlag = parts2[i];
                        count = matchCount;
                    }

                    result = tileGrid[tmpIndex][tmpIndex2];
                    tileGrid[tmpIndex][tmpIndex2] = tileGrid[tmpFlag2][tmpFlag3];
                    tileGrid[tmpFlag2][tmpFlag3] = result;

                    i++;
                }
            }

            this.lastRow = tmpRow;
            this.lastCol = tmpCol;
            this.targetDir = tmpFlag;
        }
    }

    /**
     * Returns false when the return or select key is handled, and tickTimer then ends the tick
     * early. Otherwise it returns true after moving the cursor or picking.
     */
    private boolean processInput() {
        boolean update = true;
        byte selectKey = GameCore.keyCodeA;
        byte returnKey = GameCore.keyCodeB;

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
                } else if (this.gameMode == 1 && this.hasBonus) {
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
            if (!paused2) {
                hintTimer2++;
                hintTimer2 %= hintPeriod;

                if (hintTimer2 == 0) {
                    // One automatic action per period, in priority order. With a selection, push
                    // the stored direction. With a target, step toward it or pick it once reached.
                    // With neither, compute a new target. A full move therefore spans several
                    // periods.
                    if (this.selRow != -1 && this.selCol != -1) {
                        left = this.targetDir == 8;
                        right = this.targetDir == 4;
                        up = this.targetDir == 1;
                        down = this.targetDir == 2;
                    } else if (this.lastRow != -1 && this.lastCol != -1) {
                        if (this.lastRow == this.cursorRow2 && this.lastCol == this.cursorCol2) {
                            pick = true;
                        } else {
                            // step the cursor towards the target, going around idle cells
                            int dr = this.lastRow - this.cursorRow2;
                            int dc = this.lastCol - this.cursorCol2;

                            // The cursor moves along the axis with the larger distance. Example:
                            // cursor (2,1) and target (2,4) give dr 0 and dc 3, so the move is
                            // horizontal. If the right neighbour is idle and dr is 0, the cursor
                            // still moves right, and the wrapping loop below skips the idle cells.
                            if (Math.abs(dr) < Math.abs(dc)) {
                                if (dc < 0) {
                                    if (this.cells[this.cursorRow2][this.cursorCol2 - 1].isIdle()) {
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
                                } else if (this.cells[this.cursorRow2][this.cursorCol2 + 1].isIdle()) {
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
                                if (this.cells[this.cursorRow2 - 1][this.cursorCol2].isIdle()) {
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
                            } else if (this.cells[this.cursorRow2 + 1][this.cursorCol2].isIdle()) {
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
            if (!this.active && this.cells[this.cursorRow2][this.cursorCol2].isStateLocked()) {
                if (this.state == 6) {
                    if (this.moveTimer != 2) {
                        this.setDirection((byte) 5);
                    }
                } else if (this.state == 1 && this.assigned[this.cursorRow2][this.cursorCol2] != -1) {
                    // A second pick on the selected cell deselects it with animation mode 2. A
                    // pick elsewhere while a cell is selected leaves the selection unchanged. A
                    // first pick selects the cell with mode 1.
                    if (this.selRow != -1 && this.selCol != -1) {
                        if (this.selRow == this.cursorCol2 && this.selCol == this.cursorRow2) {
                            this.cells[this.selCol][this.selRow].animation.setMode(2);
                            this.selRow = -1;
                            this.selCol = -1;
                        }
                    } else {
                        this.selRow = this.cursorCol2;
                        this.selCol = this.cursorRow2;
                        this.cells[this.selCol][this.selRow].animation.setMode(1);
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
                this.targetRow = this.cursorRow2;
                this.targetCol = this.cursorCol2;

                do {
                    // Adding cols before taking the remainder keeps the index non-negative: with 8
                    // columns, column 0 wraps to 7. The loop relies on the line holding at least
                    // one non-idle cell.
                    this.cursorCol2 = (this.cursorCol2 + this.cols - 1) % this.cols;
                } while (this.cells[this.cursorRow2][this.cursorCol2].isIdle());

                this.setDirection((byte) 2);
                this.handleRelease();
            } else if (right) {
                this.targetRow = this.cursorRow2;
                this.targetCol = this.cursorCol2;

                do {
                    this.cursorCol2 = (this.cursorCol2 + 1) % this.cols;
                } while (this.cells[this.cursorRow2][this.cursorCol2].isIdle());

                this.setDirection((byte) 3);
                this.handleRelease();
            } else if (up) {
                this.targetRow = this.cursorRow2;
                this.targetCol = this.cursorCol2;

                do {
                    this.cursorRow2 = (this.cursorRow2 + this.rows - 1) % this.rows;
                } while (this.cells[this.cursorRow2][this.cursorCol2].isIdle());

                this.setDirection((byte) 1);
                this.handleRelease();
            } else if (down) {
                this.targetRow = this.cursorRow2;
                this.targetCol = this.cursorCol2;

                do {
                    this.cursorRow2 = (this.cursorRow2 + 1) % this.rows;
                } while (this.cells[this.cursorRow2][this.cursorCol2].isIdle());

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
        if (this.hasBlockFlag((int) this.flags, 128)) {
            if (!gameOver) {
                this.updateTimer(time);
            }

            if (this.startTime >= this.maxTime && (this.state == 1 || this.state == 6)) {
                this.hasHint = true;
                int flags = this.chooseAction();

                if (this.exitRequested && this.gameMode == 1 && this.ctrlState == 1 && (flags & 2) == 0) {
                    GameCore.markLevelCleared(this.cursorRow, -1, 1);
                    this.exitRequested = true;
                    this.finished = true;
                    GameCore.save();
                    this.endState = 0;
                    this.setState2(6);
                    this.subState = 1;
                    this.setState(4);
                } else if ((flags & 2) == 0) {
                    this.endState = 2;
                    this.setState2(1);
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
            if (!this.animator2.playing) {
                this.animating = false;
            }

            if (this.animating) {
                this.animator2.advance();
            }

            this.updateAllCells();
            this.refreshCells();
            this.updateAll();
            this.clearMarks();
            this.tickBonus(time);

            if (this.hasBlockFlag((int) this.flags, 256)) {
                this.tickIdle(time);
            }

            switch (this.state) {
            case 0:
                this.settleCells();
                return;

            case 1:
                // Under flag 2, when addPenalty marks cells, any selection is cancelled and the
                // drop pass in state 3 begins.
                if (this.hasBlockFlag((int) this.flags, 2) && this.addPenalty()) {
                    if (this.selCol != -1 && this.selRow != -1) {
                        this.cells[this.selCol][this.selRow].animation.setMode(2);
                        this.selRow = -1;
                        this.selCol = -1;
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
                int temp = 0;

                // wait until every dirty cell has finished and drop tiles into emptied cells
                while (true) {
                    if (temp >= this.rows) {
                        if (ready) {
                            this.finishMatches();
                            this.setState(0);
                            return;
                        }
                        break;
                    }

                    for (int i = 0; i < this.cols; i++) {
                        if ((this.dirtyRows[temp] & 1 << i) != 0) {
                            boolean tmp = this.cells[temp][i].canAct();
                            ready &= tmp;

                            if (tmp) {
                                // A cell leaving state flag 4 is cleared, and the empty locked
                                // cells directly below it are marked, stopping at the first filled
                                // one. Those rows are below temp, so the same pass visits them.
                                if (this.hasDataFlag(this.cells[temp][i].previousState, 4)) {
                                    this.cells[temp][i].clearPrevious();
                                    this.dirtyRows[temp] &= ~(1 << i);

                                    for (int j = temp + 1; j < this.rows && (this.cells[j][i].isStateLocked() && this.assigned[j][i] == -1); j++) {
                                        this.dirtyRows[j] |= 1 << i;
                                    }
                                } else if (this.hasDataFlag(this.cells[temp][i].state, 8)) {
                                    this.dirtyRows[temp] &= ~(1 << i);
                                    this.assigned[temp][i] = -1;
                                    this.cells[temp][i].setAnimation((byte) -1);
                                }

                                // addPenalty runs for each ready cell. If it marks more cells,
                                // ready is cleared so the pass repeats next tick.
                                if (this.addPenalty()) {
                                    ready = false;
                                }
                            }
                        }
                    }

                    temp++;
                }
                break;

            case 4:
                boolean temp1 = true;

                // Sub-state 1 waits until every cell can act, busyCount is 0 and bufferState is 0,
                // 2 or -1. It then runs processAll and branches on endState. With any endState
                // other than 0 to 3, it waits in place.
                if (this.subState == 1) {
                    for (int i = 0; i < this.rows; i++) {
                        for (int j = 0; j < this.cols; j++) {
                            temp1 &= this.cells[i][j].canAct();

                            if (!temp1) {
                                // Setting i and j to their limits stops both loops at the first
                                // cell that is not ready.
                                i = this.rows;
                                j = this.cols;
                            }
                        }
                    }

                    if (temp1 && this.busyCount == 0 && (this.bufferState == 0 || this.bufferState == 2 || this.bufferState == -1)) {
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
                            this.clearUnmatched(false);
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
                    boolean temp2 = true;

                    for (int i = 0; i < this.rows; i++) {
                        for (int j = 0; j < this.cols; j++) {
                            Dialog flags = this.cells[i][j].animation;

                            if (flags.actionType != -1 && flags.mode == 10) {
                                if (!flags.isAnimating()) {
                                    this.cells[i][j].reset(i, j);
                                    this.assigned[i][j] = -1;
                                    temp2 &= true;
                                } else {
                                    temp2 = false;
                                }
                            }
                        }
                    }

                    if (temp2) {
                        this.refillBoard();

                        for (int i = 0; i < this.rows; i++) {
                            for (int j = 0; j < this.cols; j++) {
                                Dialog flags = this.cells[i][j].animation;

                                if (flags.actionType == -1 && this.assigned[i][j] != -1) {
                                    flags.setActionAndMode(this.assigned[i][j], 11);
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
                    boolean temp2 = true;

                    for (int i = 0; i < this.rows; i++) {
                        for (int j = 0; j < this.cols; j++) {
                            Dialog flags = this.cells[i][j].animation;

                            if (flags.mode == 11) {
                                if (!flags.isAnimating()) {
                                    flags.setMode(0);
                                    temp2 &= true;
                                } else {
                                    temp2 = false;
                                }
                            }
                        }
                    }

                    if (temp2) {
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

    /**
     * Computes a target count from hintThreshold times a ratio chosen by flag 8, 64 or 2.
     * hitCount2 is lowered to that count if it is higher, and the gap is filled by marking that
     * many cells with state bit 32. Example: hintThreshold 10, baseReward 30 and cellCount 60
     * under flag 2 give a count of 5, so with hitCount2 at 2, three cells are marked. cellCount or
     * comboCount must be nonzero for the branch in use.
     */
    private boolean addPenalty() {
        if (this.hitCount2 >= this.hintThreshold) {
            return false;
        }

        int count = 0;

        if (this.hasBlockFlag((int) this.flags, 8)) {
            count = this.hintThreshold * (this.pendingA + this.bonusA2) / this.cellCount;
        } else if (this.hasBlockFlag((int) this.flags, 64)) {
            count = this.hintThreshold * this.clearCount / this.comboCount;
        } else if (this.hasBlockFlag((int) this.flags, 2)) {
            count = this.hintThreshold * this.baseReward / this.cellCount;
        }

        if (this.hitCount2 > count) {
            this.hitCount2 = count;
        }

        int rem = count - this.hitCount2;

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

}
