/*
 * Drives a tile grid after each clear. settleCells lets tiles fall into emptied cells and draws
 * new ones. It then pushes the decided types into the per-cell actors and picks the next state
 * from the moves found and the outcome bits of chooseAction. The arrays assigned, dirtyRows and
 * cellFlags are shared: gravity and refill edit assigned and dirtyRows before any actor changes,
 * and the settle stage sets cellFlags bits that applyMatches later consumes and spreads. Counters
 * kept across calls (bonusA, bonusB, currentCount, baseReward, leftValue, rightValue, pendingA)
 * feed the goal tests in chooseAction. showGameOver latches exitRequested, so the shown callers
 * never ask for the game-over text again.
 */
package unnamed;

public final class GameBoard
{

    public boolean paused = false;
    public static final int LIMITED_MODE_TILE_SETS[] = {15, 15, 15, 7, 7, 274, 82, 274, 7, 7, 7, 7, 7, 15, 7, 18, 130, 274, 305, 305, 305,
            305, 305, 305, 305, 305, 305, 305, 305, 305, 305, 305, 305, 305};
    public static final byte DOUBLE_CLEAR_TIMES[] = {
        3, 64, 5, 32, 19, 8, 3, 3, 3
    };
    public static final short TILE_ANIM_ID[] = {
        362, 363, 364, 365, 366, 367, 368, 369, 370, 371, 
        372, 373, 374, 375, 376, 377, 378, 379, 380, 381, 
        382, 383, 384, 385
    };
    public static final short GEM_COLORS[];

    public byte gameMode = -1;
    private byte cursorRow = -1;
    private byte ctrlState = -1;
    private int cachedValue = -1;

    /**
     * Level type: chooseAction and showGameOver test it both by equality and through
     * hasBlockFlag/hasAnyBlockFlag.
     */
    private byte flags;
    private byte cellData;
    /**
     * Threshold for several goal checks: it is compared with leftValue, rightValue, currentCount
     * and pendingA.
     */
    private int cellCount;
    private long targetTime = 0L;
    public static int boardOriginX;
    public static int boardOriginY;
    /**
     * One Actor per grid cell, indexed [row][column]; the settle stages read its state and
     * isIdle/isBusy/isStateLocked answers, and push the decided tile into it with setAction.
     */
    private Actor[][] cells;
    /**
     * Tile type decided for each cell, with -1 meaning empty; gravity and refill edit this array
     * first, and it reaches the actors only in stage 2 of settleCells.
     */
    private byte[][] assigned;
    /**
     * Per-cell bits: 1, 2, 8 and 4 link a cell upward, downward, left and right; 0x10 marks it for
     * clearing, 0x20 marks it handled in the current applyMatches pass, and 0x100 marks a hit.
     */
    private int[][] cellFlags;
    private int rows = 0;
    private int cols = 0;
    /**
     * One bitmask per row, with bit c set when that column's cell waits to be filled; Java masks
     * int shift distances to five bits, so the board must have at most 32 columns.
     */
    private int[] dirtyRows;
    /**
     * The first byte of each entry is read as a tile type by the goal checks in chooseAction.
     */
    private byte[][] pairs;
    
    private int subState = -1;
    /**
     * Stage counter for settleCells: 0 drops tiles, 1 refills, 2 applies the settled tiles and 3
     * looks for moves and picks the outcome; stages fall through within one call.
     */
    private int idleTicks;

    public int moves = 0;

    private int pendingA = 0;
    private int clearCount = 0;
    /**
     * Counts of tile types 5 and 16 on the board, kept by addBonus; at 5 the refill rerolls that
     * type, so refill never pushes either above five.
     */
    private int bonusA = 0;

    private int bonusB = 0;
    private int hintThreshold = 0;
    private int hitCount2 = 0;

    private int bestScore = 0;
    private int currentCount;
    private boolean bonusActive;
    private boolean autoPlay;
    private long deadline;
    private long bonusMs;
    private int idleTurns;
    /**
     * Score total added to by applyMatches; chooseAction compares it with cachedValue when flags
     * is 1.
     */
    private int baseReward = 0;
    private int bonusPending = 0;
    private int comboA = 0;
    private int comboB = 0;
    public static boolean autoMatch;
    public static boolean globalToggle;
    private boolean cascading = false;
    private boolean hintShown;

    /**
     * Counts of cells in states 6 and 7, recomputed in stage 2 of settleCells and compared with
     * cellCount in chooseAction.
     */
    public int leftValue = 0;
    public int rightValue = 0;
    public static final int levelTable[];

    private byte bufferState;
    private long hintTimer = 0L;
    private int[] hintMoves;
    private int[] cascadeMoves;
    private static boolean currentFlagForced;

    private SDKString headerText = new SDKString();
    public boolean exitRequested = false;
    public boolean finished = false;
    private boolean hasHint = false;
    private int endState = -1;
    public static int activeFlags;
    public static int flags2;
    public static boolean sharedFlag;
    public int offsetX = 0;
    public int baseY = LayoutConstants.midY2;
    public int direction = 1;

    public int animX = 0;
    public int animY = 0;
    public int animFlags = 0;
    public int cellCol = 0;
    public int bonusSlots = 0;
    public int ghostCount = 0;
    public static int frameDelay;
    public final short[] palette;

    /**
     * Advances the board through the idleTicks stages. Stages 0 and 1 always fall through to stage
     * 2 in the same call, which is how the local moveMask and justDroppedMask reach it. A call
     * then either ends in stage 2 with setState(4) or setState(1), or goes on into stage 3.
     */
    private void settleCells() {
        int moveMask[] = new int[rows];
        int justDroppedMask[] = new int[rows];
        // let tiles fall into emptied cells
        if(idleTicks == 0) {
            // Each column is scanned bottom-up; for an empty cell the scan looks upward for the
            // first tile it can pull down.
            for(int c = 0; c < cols; c++) {
                for(int r = rows - 1; r >= 0; r--) {
                    if((dirtyRows[r] & 1 << c) != 0) {
                        assigned[r][c] = -1;
                        for(int rr1 = r - 1; rr1 >= 0; rr1--)
                            if(cells[rr1][c].isIdle()) {
                                assigned[r][c] = -1;
                                r = rr1;
                                rr1 = 0;
                            } else
                            if((dirtyRows[rr1] & 1 << c) == 0) {
                                dirtyRows[rr1] |= 1 << c;
                                dirtyRows[r] ^= 1 << c;
                                assigned[r][c] = assigned[rr1][c];
                                moveMask[r] |= 1 << c;
                                assigned[rr1][c] = -1;
                                rr1 = 0;
                            } else {
                                assigned[rr1][c] = -1;
                                if(rr1 == 0)
                                    r = 0;
                            }
                        
                    }
                }

            }
            // Mode 2 skips the refill stage.
            if(gameMode == 2)
                idleTicks = 2;
            else
                idleTicks = 1;
        }
        // refill the remaining empty cells from the deck
        if(idleTicks == 1) {
            // Refill runs top-down, so upper empties are decided before lower ones.
            for(int r = 0; r < rows; r++) {
                for(int c = 0; c < cols; c++) {
                    if((dirtyRows[r] & 1 << c) != 0) {
                        if(cells[r][c].isIdle())
                            assigned[r][c] = -1;
                        else {
                            boolean blocked = false;
                            // A cell is refilled only when the column above it is clear. A busy
                            // actor blocks it, and so does an empty-state actor with any
                            // non-empty-state actor higher up. Example: row 0 holds a tile state
                            // and row 1 has state -1; refilling row 2 is blocked because r2 stops
                            // at row 0.
                            for(int r1 = r; r1 > 0 && assigned[r1][c] == -1;) {
                                if(cells[r1 - 1][c].isBusy()) {
                                    blocked = true;
                                    break;
                                }
                                if(cells[r1 - 1][c].state == -1) {
                                    int r2;
                                    for(r2 = r1 - 2; r2 >= 0 && cells[r2][c].state == -1; r2--);
                                    if(r2 != -1) {
                                        blocked = true;
                                        break;
                                    }
                                }
                                r1--;
                            }
                            if(!blocked) {
                                // Draws repeat while isBonusReady rejects the type, so types 5 and
                                // 16 are rerolled once five of them are counted.
                                do
                                    assigned[r][c] = drawFromDeck();
                                while(isBonusReady(assigned[r][c]));
                                // For the listed types an event is queued when the type's bit is
                                // on in activeFlags and off in flags2. The event holds the bit
                                // value, then x and y offset by 13, about half the 27-pixel cell
                                // pitch.
                                switch(assigned[r][c]) {
                                case 5: // '\005'
                                    if((activeFlags & 0x800) != 0 && 
                                            (flags2 & 0x800) == 0) {
                                        int evt[] = new int[3];
                                        evt[1] = cells[r][c].x + 13;
                                        evt[2] = cells[r][c].y + 13;
                                        evt[0] = 2048;
                                        addEvent(evt);
                                    }
                                    break;

                                case 6: // '\006'
                                    if((activeFlags & 0x8000) != 0 && 
                                            (flags2 & 0x8000) == 0) {
                                        int evt[] = new int[3];
                                        evt[1] = cells[r][c].x + 13;
                                        evt[2] = cells[r][c].y + 13;
                                        evt[0] = 32768;
                                        addEvent(evt);
                                    }
                                    break;

                                case 17: // '\021'
                                    if((activeFlags & 0x20000) != 0 && 
                                            (flags2 & 0x20000) == 0) {
                                        int evt[] = new int[3];
                                        evt[1] = cells[r][c].x + 13;
                                        evt[2] = cells[r][c].y + 13;
                                        evt[0] = 131072;
                                        addEvent(evt);
                                    }
                                    break;

                                case 16: // '\020'
                                    if((activeFlags & 0x200) != 0 && 
                                            (flags2 & 0x200) == 0) {
                                        int evt[] = new int[3];
                                        evt[1] = cells[r][c].x + 13;
                                        evt[2] = cells[r][c].y + 13;
                                        evt[0] = 512;
                                        addEvent(evt);
                                    }
                                    break;

                                case 15: // '\017'
                                    if((activeFlags & 0x10000) != 0 && 
                                            (flags2 & 0x10000) == 0) {
                                        int evt[] = new int[3];
                                        evt[1] = cells[r][c].x + 13;
                                        evt[2] = cells[r][c].y + 13;
                                        evt[0] = 65536;
                                        addEvent(evt);
                                    }
                                    break;

                                default:
                                    break;
                                }
                                // The new tile counts toward bonusA/bonusB and is marked both as
                                // moved and as newly dropped, for the stage-2 animations.
                                addBonus(assigned[r][c], 1);
                                moveMask[r] |= 1 << c;
                                justDroppedMask[r] |= 1 << c;
                            }
                        }
                    }
                }

            }

            idleTicks = 2;
        }
        boolean moved = false;
        if(idleTicks == 2) {
            // markMatches(1) runs before the settled types are pushed into the actors; its result
            // decides below whether a clear follows.
            boolean hadScoring = markMatches(1);
            boolean bottomLocked = false;
            cascading = false;
            leftValue = 0;
            rightValue = 0;
            for(int r = 0; r < rows; r++) {
                for(int c = 0; c < cols; c++) {
                    leftValue += cells[r][c].state != 6 ? 0 : 1;
                    rightValue += cells[r][c].state != 7 ? 0 : 1;
                    cells[r][c].setAction(assigned[r][c]);
                    // moved records any locked actor left without a tile; stage 3 then also
                    // searches for cascades.
                    moved |= cells[r][c].isStateLocked() && assigned[r][c] == -1;
                    if((moveMask[r] & 1 << c) != 0) {
                        cells[r][c].animation.setMode(5);
                        if((justDroppedMask[r] & 1 << c) != 0)
                            cells[r][c].animation.startJump(81);
                    }
                    // The shape checks below skip cells still waiting for a tile, and are all
                    // skipped in autoPlay.
                    if(autoPlay || (dirtyRows[r] & 1 << c) != 0)
                        continue;
                    // A shape-64 tile resting on a data-flag-8 cell flags both cells for refill
                    // and marks the lower one 0x100, which applyMatches treats as a hit; bestScore
                    // counts these.
                    if(hasAnyShapeFlag(assigned[r][c], 64) && r < rows - 1 && 
                            hasDataFlag(cells[r + 1][c].state, 8)) {
                        dirtyRows[r] |= 1 << c;
                        dirtyRows[r + 1] |= 1 << c;
                        cellFlags[r + 1][c] |= 0x100;
                        bestScore++;
                        bottomLocked = true;
                        ListItem pop;
                        pop = new ListItem();
                        pop.init(14, 41, (boardOriginX + 0) + c * 27, boardOriginY + r * 27, 0, 0, 0);
                        addFirst(pop);
                        ListItem fx;
                        fx = new ListItem();
                        fx.init(5, 12, (boardOriginX + 0) + c * 27, boardOriginY + r * 27, 0, 0, 0);
                        addFirst(fx);
                    }
                    // A shape-128 tile with nothing usable below (bottom row, empty state or data
                    // flag 8) marks itself hit and leaves the bonus count; continue skips the
                    // shape-16 check.
                    if(hasAnyShapeFlag(assigned[r][c], 128) && (r == rows - 1 || cells[r + 1][c].state == -1 || hasDataFlag(cells[r + 1][c].state, 8))) {
                        dirtyRows[r] |= 1 << c;
                        cellFlags[r][c] |= 256;
                        bottomLocked = true;
                        addBonus(assigned[r][c], -1);
                        ListItem fx;
                        fx = new ListItem();
                        fx.init(5, 12, (boardOriginX + 0) + c * 27, boardOriginY + r * 27, 0, 0, 0);
                        addFirst(fx);
                        continue;
                    }
                    // A shape-16 tile reaching the bottom or an empty-state cell is removed at
                    // once; with shape flag 32 it also counts in clearCount and calls addPenalty.
                    if(hasShapeFlag(assigned[r][c], 16) && (r == rows - 1 || cells[r + 1][c].state == -1)) {
                        dirtyRows[r] |= 1 << c;
                        cellFlags[r][c] = 64;
                        bottomLocked = true;
                        addBonus(assigned[r][c], -1);
                        if(hasShapeFlag(assigned[r][c], 32)) {
                            clearCount++;
                            addPenalty();
                        }
                        assigned[r][c] = -1;
                        cells[r][c].animation.setMode(6);
                    }
                }
            }

            // Order of outcomes: autoPlay wins, then a shape-triggered clear, then a scoring
            // match; only when none applies does the board go on to stage 3 in this same call.
            if(autoPlay)
                setState(1);
            else if(bottomLocked) {
                // cascading is true only for clears caused by the shape rules alone, without a
                // scoring match.
                cascading = !hadScoring && bottomLocked;
                // Locked actors with no tile are marked for refill, so the next settle fills them.
                for(int r = 0; r < rows; r++)
                    for(int c = 0; c < cols; c++)
                        if(assigned[r][c] == -1 && cells[r][c].isStateLocked())
                            dirtyRows[r] |= 1 << c;

                subState = 0;
                setState(4);
            } else
            if(hadScoring) {
                int action;
                // In mode 1 a scoring match can already end the round when chooseAction reports
                // bit 0x20 without bit 2; flags 4 and 5 are excluded here.
                if(!exitRequested && gameMode == 1 && flags != 5 && flags != 4 && ((action = chooseAction()) & 0x20) != 0 && (action & 2) == 0)
                    showGameOver();

                subState = 0;
                setState(4);
            } else 
                idleTicks = 3;
        }
        
        if(idleTicks == 3) {
            if(!bonusActive)
                hintTimer = 0L;
            if(bufferState == 0 || bufferState == 3)
                setBufferState((byte) 1);
            
            // findHints and findCascades leave their results in hintMoves and cascadeMoves; null
            // in both means no move was found.
            findHints();
            cascadeMoves = null;
            if(moved && (hintMoves == null || hintMoves.length < 3))
                findCascades();
            
            // With no move left outside mode 2, work is done only when subState is -1; otherwise
            // the call ends without a state switch.
            if(gameMode != 2 && hintMoves == null && cascadeMoves == null) {
                if(subState == -1) {
                    if(hasHint) {
                        endState = 2;
                        setState2(1);
                        subState = 1;
                        setState(4);
                        return;
                    }
                    if(hasSpecialFlag()) {
                        autoMatch = !autoMatch;
                        resetState2();
                    }
                    endHint();
                    clearUnmatched(false);
                    subState = 3;
                    setState2(2);
                    setState(4);
                    if(GameCore.isSaveReady())
                        GameCore.vibrate(200);
                }
            } else {
                if(moved && (hintMoves == null || hintMoves.length < 3))
                    findCascades();
                comboA = 0;
                comboB = 0;
                bonusPending = 0;
                
                // Bits from chooseAction: 1 keeps play going, 2 and 4 lead to endState 0 and 1,
                // and 0x20 adds the game-over text; currentFlagForced overrides the result to 2.
                int action = chooseAction();
                if(currentFlagForced)
                    action = 2;
                
                if((action & 0x20) != 0)
                    showGameOver();

                // Without bit 1 the hint ends, and frameDelay 2 or 4 becomes 5 and 1 becomes 0;
                // other values stay.
                if((action & 1) == 0) {
                    endHint();
                    if(frameDelay == 2 || frameDelay == 4)
                        frameDelay = 5;
                    else
                    if(frameDelay == 1)
                        frameDelay = 0;
                }
                if((action & 1) != 0) {
                    if(hasSpecialFlag()) {
                        autoMatch = !autoMatch;
                        resetState2();
                    }
                    setState(1);
                    return;
                }
                // Checks run in a fixed order: the exit case, then bit 2, then bit 4, then
                // hasHint, so bit 2 beats bit 4.
                if(exitRequested && gameMode == 1 && ctrlState == 1 && (action & 2) == 0) {
                    endState = 0;
                    setState2(6);
                    subState = 1;
                    setState(4);
                    return;
                }
                
                if((action & 2) != 0) {
                    if(hasBlockFlag((int) flags, 16384)) {
                        bonusMs = 0L;
                        setBufferState((byte) 1);
                    }
                    endState = 0;
                    setState2(0);
                    subState = 1;
                    setState(4);
                    return;
                }
                if((action & 4) != 0) {
                    endState = 1;
                    setState2(3);
                    subState = 1;
                    setState(4);
                    return;
                }
                if(hasHint) {
                    endState = 2;
                    setState2(1);
                    subState = 1;
                    setState(4);
                    return;
                }
            }
        }
    }

    /**
     * Stops input and sounds, then shows one line built from text 477, a separator and a goal text
     * chosen by flags, with cachedValue inserted. Setting exitRequested stops chooseAction and
     * settleCells, which test !exitRequested, from asking for it again.
     */
    private void showGameOver() {
        GameCore.markLevelCleared(cursorRow, -1, 1);
        GameCore.stopAllSounds();
        GameCore.save();
        exitRequested = true;
        finished = true;
        SDKString text = new SDKString(100, 0);
        Font2.loadText(477, headerText);
        text.append(headerText);
        text.appendString(" - ");
        // append the goal line for the current level type
        if(hasAnyBlockFlag(flags, 4)) {
            Font2.loadText(527, headerText);
            headerText = headerText.replaceWithInt(cachedValue);
            text.append(headerText);
        } else
        if(flags == 5) {
            Font2.loadText(528, headerText);
            headerText = headerText.replaceWithInt(cachedValue);
            text.append(headerText);
        } else
        if(flags == 0) {
            Font2.loadText(525, headerText);
            headerText = headerText.replaceWithInt(cachedValue);
            text.append(headerText);
        } else
        if(flags == 1) {
            Font2.loadText(526, headerText);
            headerText = headerText.replaceWithInt(cachedValue);
            text.append(headerText);
        } else
        if(flags == 6) {
            Font2.loadText(529, headerText);
            headerText = headerText.replaceWithInt(cachedValue);
            text.append(headerText);
        }
        showText(text, GameCore.screenHeight >> 1);
        endRound();
    }

    /**
     * Used by the refill to reroll draws: true once five tiles of type 5 (bonusA) or type 16
     * (bonusB) are counted.
     */
    private boolean isBonusReady(byte type) {
        if(type == 5 && bonusA >= 5)
            return true;
        if(type == 16 && bonusB >= 5)
            return true;
        return false;
    }

    /**
     * Counts calls in pendingA. Because hintShown latches, message 531 shows once per board: when
     * level bit 8 is set, pendingA reaches cellCount and the mode is 0, or 1 without ctrlState 1.
     * Example: cellCount 20 shows it on the 20th call.
     */
    public final void tickTimer() {
        pendingA++;
        if(!hintShown && hasBlockFlag((int) flags, 8) && pendingA >= cellCount && ((gameMode == 0) || (gameMode == 1 && ctrlState != 1))) {
            hintShown = true;
            showMessage(531, GameCore.screenHeight >> 1);
        }
    }

    /**
     * Types other than 5 and 16 are ignored; amount is +1 on refill and -1 on removal.
     */
    private void addBonus(byte type, int amount) {
        if(type == 5)
            bonusA += amount;
        if(type == 16)
            bonusB += amount;
    }

    /**
     * Consumes cellFlags in two passes. The first clears every cell flagged 0x10 or 0x100 and
     * marks it 0x20. The second spreads the clear to linked neighbours and resets handled cells to
     * 0.
     */
    private void applyMatches() {
        for(int r = 0; r < rows; r++)
            for(int c = 0; c < cols; c++) {
                if((cellFlags[r][c] & 0x10) != 0) {
                    // A 0x10 cell also flagged 0x80 only plays its effect and is cleared; it gets
                    // no score or bonus change, and it counts only when flags is 12.
                    if((cellFlags[r][c] & 0x80) != 0) {
                        if(flags == 12)
                            currentCount++;
                        ListItem fx = new ListItem();
                        fx.init(10, 35, (boardOriginX + 0) + c * 27, boardOriginY + r * 27, 0, 0, 0);
                        addFirst(fx);
                        cells[r][c].animation.hasHalo = false;
                        cells[r][c].setAction(2);
                        cellFlags[r][c] |= 0x20;
                        continue;
                    }
                    if(hasBlockFlag((int) flags, 8192)) {
                        int panelScore = 0;
                        int scoreAdded2 = 0;
                        int score;
                        // Score per cleared cell: type 15 while comboB is positive costs 25, or 75
                        // on a state-6 cell. Otherwise it is 50 plus bonusPending, with the 50
                        // dropped on state-6 cells or when flags is 13. Example: bonusPending 10
                        // on a normal cell gives 60.
                        if(assigned[r][c] == 15 && comboB > 0) {
                            score = (cells[r][c].state != 6 ? 0 : -50) - 25;
                        } else {
                            score = (cells[r][c].state != 6 && flags != 13 ? 50 : 0) + bonusPending;
                        }
                        baseReward += score;
                        ListItem fx = new ListItem();
                        fx.init(7, 19, (boardOriginX + 0) + c * 27, boardOriginY + r * 27, 0, 0, score);
                        addFirst(fx);
                    }
                    // Modes 2 and 3 keep the tile: no setAction, bonus change or event, though the
                    // cell is still counted and marked 0x20.
                    if(gameMode != 3 && gameMode != 2) {
                        if(!hasBlockFlag((int) flags, 4))
                            addBonus(assigned[r][c], -1);
                        cells[r][c].setAction(2);
                        if((activeFlags & 0x20) != 0 && (flags2 & 0x20) == 0) {
                            int evt[] = new int[3];
                            evt[1] = cells[r][c].x + 13;
                            evt[2] = cells[r][c].y + 13;
                            evt[0] = 32;
                            addEvent(evt);
                        }
                    }
                    // flags 10 counts every cleared cell; flags 11 counts only those whose type
                    // equals cellData.
                    if(flags == 10)
                        currentCount++;
                    else
                    if(flags == 11 && assigned[r][c] == cellData)
                        currentCount++;
                    cells[r][c].animation.setMode(7);
                    cellFlags[r][c] |= 0x20;
                    continue;
                }
                if((cellFlags[r][c] & 0x100) != 0) {
                    // Hits on data-flag-32 cells are counted; when level bit 2 is set, message 530
                    // shows on each such hit once hitCount2 has reached hintThreshold.
                    if(hasDataFlag(cells[r][c].state, 32)) {
                        hitCount2++;
                        if(((gameMode == 0) || (gameMode == 1 && ctrlState != 1)) && hitCount2 >= hintThreshold && hasBlockFlag((int) flags, 2))
                            showMessage(530, GameCore.screenHeight >> 1);
                    }
                    cells[r][c].setAction(2);
                    if(hasAnyShapeFlag(assigned[r][c], 128)) {
                        cells[r][c].startAttack();
                        cells[r][c].animation.setAction((byte) -1);
                    }
                    cellFlags[r][c] |= 0x20;
                }
            }

        // spread the clear to linked neighbours
        for(int r = 0; r < rows; r++) {
            for(int c = 0; c < cols; c++)
                if((cellFlags[r][c] & 0x20) != 0) {
                    // A neighbour is pulled in only when both cells carry the matching link bit
                    // and the neighbour is neither pending (0x10) nor handled (0x20). Newly marked
                    // cells hold only 0x10, so this pass skips them and the next call clears them,
                    // one ring per call.
                    if(r > 0 && (cellFlags[r][c] & 1) != 0 && (cellFlags[r - 1][c] & 1) != 0 && (cellFlags[r - 1][c] & 0x30) == 0)
                        cellFlags[r - 1][c] |= 0x10;
                    if(r < rows - 1 && (cellFlags[r][c] & 2) != 0 && (cellFlags[r + 1][c] & 2) != 0 && (cellFlags[r + 1][c] & 0x30) == 0)
                        cellFlags[r + 1][c] |= 0x10;
                    if(c > 0 && (cellFlags[r][c] & 8) != 0 && (cellFlags[r][c - 1] & 8) != 0 && (cellFlags[r][c - 1] & 0x30) == 0)
                        cellFlags[r][c - 1] |= 0x10;
                    if(c < cols - 1 && (cellFlags[r][c] & 4) != 0 && (cellFlags[r][c + 1] & 4) != 0 && (cellFlags[r][c + 1] & 0x30) == 0)
                        cellFlags[r][c + 1] |= 0x10;
                    cellFlags[r][c] = 0;
                }
            }
    }

    /**
     * Derives the outcome bits from flags. The groups are tried in order (bit 4, 16384, 1, 512)
     * and the first that applies decides; it returns 1 when nothing is decided.
     */
    private int chooseAction() {
        int extra = 0;
        if(hasAnyBlockFlag(flags, 4)) {
            // rightValue is checked before leftValue, so the result is 4 when both reach
            // cellCount. Example: cellCount 10, leftValue 10, rightValue 3 and cachedValue 5 in
            // mode 1 with bit 2048 give 0x22, since 10 - 3 >= 5.
            if(rightValue >= cellCount)
                return 4;
            if(leftValue >= cellCount) {
                if(!exitRequested && gameMode == 1 && hasAnyBlockFlag(flags, 2048) && (leftValue - rightValue) >= cachedValue) {
                    return 32 | 2;
                }
                return 2;
            }
            return 1;
        }
        if(hasBlockFlag((int) flags, 16384)) {
            // Once deadline reaches targetTime it is clamped to it and the result is 2.
            if(deadline >= targetTime) {
                deadline = targetTime;
                return 2;
            }
            return 1;
        }
        if(hasBlockFlag((int) flags, 1)) {
            // extra 0x20 comes from comparing idleTurns, baseReward or pendingA with cachedValue
            // for flags 0, 1 and 6; it is kept even when play goes on.
            if(!exitRequested && gameMode == 1) {
                if(flags == 0 && idleTurns >= cachedValue) {
                    extra = 32;
                } else
                if(flags == 1 && baseReward > cachedValue) {
                    extra = 32;
                } else
                if(flags == 6 && pendingA >= cachedValue) {
                    extra = 32;
                }
            }
            // Any cell not in state 6 for which hasAnyDataFlag(state, 33) holds keeps play going,
            // with extra ORed in.
            for(int r = 0; r < rows; r++)
                for(int c = 0; c < cols; c++)
                    if(cells[r][c].state != 6 && hasAnyDataFlag(cells[r][c].state, 33))
                        return extra | 1;

            // For flags 5, the 0x20 bit is set when bestScore stays at or below cachedValue.
            if(!exitRequested && gameMode == 1 && flags == 5) {
                if(bestScore <= cachedValue) 
                    extra = 32;
            }
            return extra | 2;
        }
        if(hasBlockFlag((int) flags, 512)) {
            boolean cleared = true;
            // flags 9 is complete when no cell holds a tile; flags 10, 11 and 12 are complete when
            // currentCount reaches cellCount.
            if(flags == 9) {
                for(int r = 0; cleared && r < rows; r++)
                        for(int c = 0; cleared && c < cols; c++)
                            if(assigned[r][c] != -1)
                                cleared = false;
    
            } else
            if(flags == 10) {
                cleared = currentCount >= cellCount;
            } else
            if(flags == 11) {
                cleared = currentCount >= cellCount;
            } else
            if(flags == 12) {
                cleared = currentCount >= cellCount;
            }
            if(cleared) {
                return 2;
            }
            if(flags == 9) {
                if(currentCount >= cellCount) {
                    return 4;
                }
            } else
            if(flags == 10) {
                // flags 10 fails when the remaining count exceeds the tiles of pair types present
                // at least three times. Example: cellCount 20, currentCount 12 and pair-type
                // counts 4, 2, 3 give visible 7 < 8, so the result is 4.
                int visible = 0;
                for(int col = 0; col < pairs.length; col++) {
                        int sameCount;
                        if((sameCount = countType(pairs[col][0])) >= 3)
                            visible += sameCount;
                }
    
                if(cellCount - currentCount > visible)
                    return 4;
            } else
            if(flags == 11) {
                // flags 11 fails when the cellData tiles on the board cannot close the gap, or
                // when fewer than 3 remain. Example: cellCount 15, currentCount 6 and five
                // cellData tiles give 6 < 10, so the result is 4.
                int sameCount = countType(cellData);
    
                if(currentCount < cellCount - sameCount || (cellCount - currentCount) < 3) {
                    return 4;
                }
                return 1;
            }
            if(flags == 12) {
                // flags 12 fails as soon as a data-flag-4 cell holds a pair type with fewer than
                // three tiles on the board.
                int counters[] = new int[pairs.length];
    
                for(int p = 0; p < pairs.length; p++)
                        counters[p] = countType(pairs[p][0]);
    
                for(int r = 0; r < rows; r++)
                        for(int c = 0; c < cols; c++)
                            if(hasDataFlag(cells[r][c].state, 4)) {
                                byte state = cells[r][c].getState();
                                for(int p = 0; p < pairs.length; p++)
                                    if(pairs[p][0] == state && counters[p] < 3) {
                                        return 4;
                                    }
    
                            }
                return 1;
            }
            return 1;
        }
        return 1;
    }

    /**
     * Linear scan of assigned; passing -1 counts empty cells.
     */
    private int countType(int type) {
        int count = 0;
        for(int r = 0; r < rows; r++)
            for(int col = 0; col < cols; col++)
                if(assigned[r][col] == type)
                    count++;

        return count;
    }
    
}
