/*
 * Match-three board logic over a grid of tile codes (assigned), a parallel grid of Actor cells and
 * per-cell flag bits (cellFlags). Matched cells are kept as one int bitmask per row (dirtyRows),
 * with bit c set for column c. trySwap exchanges the selected and cursor tiles for a moment, lets
 * markMatches find the lines, points flag bits toward the swap, and then puts the tiles back.
 * markMatches also updates combo counters and achievement tallies, and uses the clearRegion flood
 * fill to size connected groups. findHints and findCascades list candidate moves packed as flags
 * << 8 | row << 4 | col, while setDirection and resetState2 drive the cursor's movement state.
 */
package unnamed;

public final class GameBoard {
    private int state;
    public boolean paused = false;
    public static boolean paused2;
    public static final byte[] bonusTable;
    /**
     * Actor per cell, indexed [row][col] like assigned; its state, lock test and animation decide
     * which cells hints, cascades and lockCell may use.
     */
    private Actor[][] cells;
    /**
     * Tile code per cell; -1 marks an empty cell, and code 15 is tallied in comboB and makes the
     * actor queue a jump when matched.
     */
    private byte[][] assigned;
    public byte gameMode = -1;
    /**
     * Direction bits 1, 2, 4 and 8, plus 0x10 for a matched cell or run anchor and 0x80 for a
     * matched cell whose actor state carries data flag 4.
     */
    private int[][] cellFlags;
    private int rows = 0, cols = 0;
    /**
     * Bit c of entry r is set when cell (r, c) is in a match; because masks are built with 1 << c,
     * cols must stay below 32.
     */
    private int[] dirtyRows;
    /**
     * Only pairs[p][0] is read here, as the tile codes that findHints searches for.
     */
    private byte[][] pairs;
    public int moves = 0;
    private Dialog animator = null;
    private boolean autoPlay;
    /**
     * dx and dy hold the per-step offset of 13 in one axis, set by setDirection.
     */
    private int cursorRow2, cursorCol2, targetRow, targetCol, dx, dy;
    private byte frameIndex, direction2;
    /**
     * selRow and selCol are -1 when nothing is selected; countA and countB count matched cells
     * sharing each swapped tile's code.
     */
    private int moveTimer, selRow, selCol, countA, countB, idleTurns;
    private boolean active;
    private int comboA = 0, comboB = 0;
    /**
     * Slots 3, 5 and 4 are incremented for matched groups of at least 7, 5 and 4 cells, in that
     * order of precedence.
     */
    public static int[] achievements;
    // Entries pack direction flags, row and column as flags << 8 | row << 4 | col.
    private int[] hintMoves, cascadeMoves, unvisited;
    private int clearCount2 = 0;
    /**
     * Second cursor and target set; resetState2 exchanges it with the live one.
     */
    private int savedCursorRow = 4, savedCursorCol = 4, savedTargetRow = 4, savedTargetCol = 4;
    private int lastRow = -1, lastCol = -1;
    public static final short[] PALETTE;
    public boolean enabled = true;
    public int counter = 0;
    public int setting = LayoutConstants.midY2;
    public int step = 1;

    /**
     * Accepts the swap only if the cursor lies within the 3x3 block around the selection. It
     * exchanges the two tiles, runs markMatches(0), and on a match turns each matched cell's 0x10
     * into direction bits that lead toward the swapped pair. It then restores both tiles, so the
     * grid is unchanged whatever the result and only dirtyRows, cellFlags and the counters carry
     * the outcome.
     */
    private boolean trySwap() {
        if (!(cursorCol2 >= selCol - 1 && cursorCol2 <= selCol + 1 && cursorRow2 >= selRow - 1 && cursorRow2 <= selRow + 1))
            return false;
        // Allocated fresh because markMatches clears and fills it row by row.
        dirtyRows = new int[rows];
        byte tmp1 = assigned[selRow][selCol], tmp2 = assigned[cursorRow2][cursorCol2];
        assigned[selRow][selCol] = tmp2;
        assigned[cursorRow2][cursorCol2] = tmp1;
        boolean valid;
        if ((valid = markMatches(0))) {
            int lo, hi;
            // Cursor and selection in different columns: a horizontal swap, so runs are directed
            // along the cursor row toward columns lo and hi.
            if (cursorCol2 != selCol) {
                if (cursorCol2 < selCol) {
                    lo = cursorCol2;
                    hi = selCol;
                } else {
                    lo = selCol;
                    hi = cursorCol2;
                }
                // Example: selCol 3 and cursorCol2 4 give lo 3 and hi 4. A matched cell at column
                // 1 gets bit 8, and so does (cursorRow2, 3); matched cells in columns 3 or 4 get 1
                // above the cursor row, 2 below it, and keep 0x10 on it.
                for (int r = 0; r < rows; r++)
                    for (int c = 0; c < cols; c++)
                        if ((cellFlags[r][c] & 0x10) != 0) {
                            cellFlags[r][c] &= ~0x10;
                            if ((dirtyRows[r] & (1 << c)) == 0) continue;
                            if (c < lo) {
                                cellFlags[r][c] |= 8;
                                cellFlags[cursorRow2][lo] |= 8;
                            } else if (c == lo) {
                                if (r < cursorRow2) {
                                    cellFlags[r][c] |= 1;
                                    cellFlags[cursorRow2][c] |= 1;
                                } else if (r == cursorRow2) {
                                    cellFlags[r][c] |= 0x10;
                                } else {
                                    cellFlags[r][c] |= 2;
                                    cellFlags[cursorRow2][c] |= 2;
                                }
                            } else if (c > hi) {
                                cellFlags[r][c] |= 4;
                                cellFlags[cursorRow2][hi] |= 4;
                            } else if (c == hi) {
                                if (r < cursorRow2) {
                                    cellFlags[r][c] |= 1;
                                    cellFlags[cursorRow2][c] |= 1;
                                } else if (r == cursorRow2) {
                                    cellFlags[r][c] |= 0x10;
                                } else {
                                    cellFlags[r][c] |= 2;
                                    cellFlags[cursorRow2][c] |= 2;
                                }
                            }
                        }
            } else {
                // Same column: the vertical mirror of the branch above, directing runs along the
                // cursor column toward rows lo and hi.
                if (cursorRow2 < selRow) {
                    lo = cursorRow2;
                    hi = selRow;
                } else {
                    lo = selRow;
                    hi = cursorRow2;
                }
                for (int r = 0; r < rows; r++)
                    for (int c = 0; c < cols; c++)
                        if ((cellFlags[r][c] & 0x10) != 0) {
                            cellFlags[r][c] &= ~0x10;
                            if ((dirtyRows[r] & (1 << c)) == 0) continue;
                            if (r < lo) {
                                cellFlags[r][c] |= 1;
                                cellFlags[lo][cursorCol2] |= 1;
                            } else if (r == lo) {
                                if (c < cursorCol2) {
                                    cellFlags[r][c] |= 8;
                                    cellFlags[r][cursorCol2] |= 8;
                                } else if (c == cursorCol2) {
                                    cellFlags[r][c] |= 0x10;
                                } else {
                                    cellFlags[r][c] |= 4;
                                    cellFlags[r][cursorCol2] |= 4;
                                }
                            } else if (r > hi) {
                                cellFlags[r][c] |= 2;
                                cellFlags[hi][cursorCol2] |= 2;
                            } else if (r == hi) {
                                if (c < cursorCol2) {
                                    cellFlags[r][c] |= 8;
                                    cellFlags[r][cursorCol2] |= 8;
                                } else if (c == cursorCol2) {
                                    cellFlags[r][c] |= 0x10;
                                } else {
                                    cellFlags[r][c] |= 4;
                                    cellFlags[r][cursorCol2] |= 4;
                                }
                            }
                        }
            }
        }
        // Undo the trial swap regardless of the result.
        assigned[selRow][selCol] = tmp1;
        assigned[cursorRow2][cursorCol2] = tmp2;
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
        comboA = 0;
        comboB = 0;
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
                            comboB++;
                        else comboA++;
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
                result = (dirtyRows[selRow] & (1 << selCol)) != 0 || (dirtyRows[cursorRow2] & (1 << cursorCol2)) != 0;
            }
            for (int r = 0; r < rows; r++) {
                dirtyRows[r] = 0;
                for (int c = 0; c < cols; c++)
                    cellFlags[r][c] = 0;
            }
        } else if (gameMode != 2 && (mode == 2 || mode == 0)) {
            countA = 0;
            countB = 0;
            for (int r = 0; r < rows; r++)
                for (int c = 0; c < cols; c++)
                    if ((dirtyRows[r] & (1 << c)) != 0) {
                        if (mode == 0) {
                            // During trySwap the tiles are exchanged, so assigned[selRow][selCol]
                            // holds the cursor's original code here, and the reverse for countB.
                            if (assigned[r][c] == assigned[selRow][selCol])
                                countA++;
                            if (assigned[r][c] == assigned[cursorRow2][cursorCol2])
                                countB++;
                        } else if ((unvisited[r] & (1 << c)) != 0) {
                            // Mode 2: flood-fill from each matched cell not yet visited;
                            // clearCount2 ends as the group size, e.g. 5 cells add to
                            // achievements[5].
                            clearCount2 = 0;
                            clearRegion(r, c);
                            // Holds the size of the last group in scan order, not the largest.
                            idleTurns = clearCount2;
                            if (clearCount2 >= 7)
                                achievements[3]++;
                            else if (clearCount2 >= 5)
                                achievements[5]++;
                            else if (clearCount2 >= 4)
                                achievements[4]++;
                        }
                        if (assigned[r][c] == 15)
                            cells[r][c].queueJump();
                    }
            if (mode == 0) {
                if (countA >= 7)
                    achievements[3]++;
                else if (countA >= 5)
                    achievements[5]++;
                else if (countA >= 4)
                    achievements[4]++;
                if (countB >= 7)
                    achievements[3]++;
                else if (countB >= 5)
                    achievements[5]++;
                else if (countB >= 4)
                    achievements[4]++;
                // The larger count wins; a tie keeps countB.
                if (countA > countB)
                    idleTurns = countA;
                else idleTurns = countB;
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
     * same tile code. Each visit adds one to clearCount2 and clears its own bit before recursing,
     * so no cell is counted twice; recursion depth can reach the group size.
     */
    private void clearRegion(int r, int c) {
        byte tile = assigned[r][c];
        clearCount2++;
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
        byte[] pairCodes = new byte[this.pairs.length];
        for (int p = 0; p < pairCodes.length; p++)
            pairCodes[p] = pairs[p][0];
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
     * values only store direction2.
     */
    private void setDirection(byte dir2) {
        direction2 = dir2;
        switch (direction2) {
            case 1:
                dx = 0;
                dy = 13;
                moveTimer = 1;
                if (targetRow <= cursorRow2) {
                    active = true;
                    frameIndex = 0;
                }
                break;
            case 2:
                dy = 0;
                dx = 13;
                moveTimer = 1;
                if (targetCol <= cursorCol2) {
                    active = true;
                    frameIndex = 0;
                }
                break;
            case 3:
                dy = 0;
                dx = -13;
                moveTimer = 1;
                if (targetCol >= cursorCol2) {
                    active = true;
                    frameIndex = 0;
                }
                break;
            case 4:
                dx = 0;
                dy = -13;
                moveTimer = 1;
                if (targetRow >= cursorRow2) {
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
    private void resetState2() {
        int oldRow = savedCursorRow, oldCol = savedCursorCol, oldTargetRow = savedTargetRow, oldTargetCol = savedTargetCol;
        savedCursorRow = cursorRow2;
        savedCursorCol = cursorCol2;
        savedTargetRow = targetRow;
        savedTargetCol = targetCol;
        cursorRow2 = oldRow;
        cursorCol2 = oldCol;
        targetRow = oldTargetRow;
        targetCol = oldTargetCol;
        selCol = selRow = lastRow = lastCol = -1;
        active = false;
        paused2 = false;
        frameIndex = 0;
    }

    /**
     * Skips empty cells and cells whose animation is not in mode 0, so only idle, filled cells are
     * switched to mode 2.
     */
    private void lockCell(int r, int c) {
        Dialog anim = cells[r][c].animation;
        if (assigned[r][c] == -1 || anim.mode != 0) return;
        anim.setMode(2);
    }

}
