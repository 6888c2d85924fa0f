/*
 * Builds a game board (a grid of Actor objects plus a parallel grid of piece types) and fills it
 * with starting pieces, spreading the work over many calls. updateLoading is called repeatedly and
 * advances loadPhase one step at a time: board layout, then piece set, then piece placement, then
 * nine asset phases, then images, extras and a final wait for input. The steps share the cells,
 * pieces and pieceCounts arrays and the bag used for random draws, so they must run in that order.
 * Pieces are drawn from a shuffled bag so that no new piece completes a run of three, and the fill
 * is redone if no move is possible.
 */
package unnamed;

public final class GameBoard {
    public boolean enabled = false;
    /**
     * Flag bits for each piece type, indexed by type and tested through pieceHas.
     */
    public static final int[] PIECE_FLAGS = {15, 15, 15, 7, 7, 274, 82, 274, 7, 7, 7, 7, 7, 15, 7, 18, 130, 274, 305,
            305, 305, 305, 305, 305, 305, 305, 305, 305, 305, 305, 305, 305, 305, 305};
    public static final byte[] PARAMS = {3, 64, 5, 32, 19, 8, 3, 3, 3};
    /**
     * Stored in pairs per bonus stage: index stage*2 is the piece set id and stage*2+1 is the
     * board layout id.
     */
    public static final short[] BONUS_RESOURCES = {362, 363, 364, 365, 366, 367, 368, 369, 370, 371, 372, 373, 374,
            375, 376, 377, 378, 379, 380, 381, 382, 383, 384, 385};
    public static final byte[] BYTE_TABLE;
    public static final short[] CHALLENGE_RESOURCES;
    /**
     * Selects the resource table used for the board: 0 challenge, 1 stage, 2 puzzle, 3 bonus; -1
     * means unset.
     */
    public byte mode = -1;
    private byte chapter = -1;
    private byte stage = -1;
    private byte variant = -1;
    private byte subMode = -1;
    private byte option = -1;
    private byte challenge = -1;
    private byte backgroundAsset;
    private byte assetStep;
    private byte themeAsset;
    private byte assetOffset;
    private byte features;
    public static int boardX;
    public static int boardY;
    private Actor[][] cells;
    /**
     * Piece type at each cell, with -1 for an empty cell; filled by allocateBoard and the
     * placement methods.
     */
    private byte[][] pieces;
    private int[][] cellStates;
    private int rows = 0;
    private int cols = 0;
    private int[] rowFill;
    // one entry per piece type on the board: {type, count}
    private byte[][] pieceCounts;
    /**
     * Pool of piece types; slots above bagTop have already been drawn in the current round.
     */
    private byte[] bag;
    private int bagTop = 0;
    /**
     * Step of the loading state machine in updateLoading, from 0 up to 15.
     */
    private int loadPhase = 0;
    public int stepCount = 0;
    private int removedCount = 0;
    private int removedBonus = 0;
    /**
     * Number of layout cells with flag 32 counted by loadBoard; reset to 0 on every board load.
     */
    private int specialCells = 0;
    private int specialCleared = 0;
    /**
     * Number of distinct piece types with flag 32 placed by placeInitialPieces; a nonzero value
     * makes loadAssets queue two extra assets.
     */
    private int lockedTypes = 0;
    private int lowestLockedType = 0;
    private Overlay overlay = null;
    public static int startStamp;
    public static boolean locked;
    public int result = 0;
    public static final int[] VALUES;
    private SDKString loadingGraphic;
    private short[] loadingFrames;
    // one bit per asset id that still has to be loaded
    public int[] pendingAssets = new int[8];
    public static int hintMask;
    public static int shownHints;
    public static int hintIndex;
    public static boolean hintActive;
    public static int hintTimer;
    public static SDKString hintGraphic;
    public int total = 0;

    /**
     * Runs one loading step per call and moves loadPhase forward only when that step returns true,
     * so each frame does a bounded amount of work and redraws the loading bar first.
     */
    private void updateLoading() {
        // The bar's vertical position is the screen height minus the fixed margins reserved below
        // it.
        int barY = GameCore.screenHeight - 44 - 24 - 12 - 20;
        GameCore.scrollText(loadingFrames, barY, loadingGraphic);
        switch (loadPhase) {
            case 0:
                if (loadBoard()) {
                    loadPhase = 1;
                    return;
                }
                break;
            case 1:
                if (loadPieceSetup()) {
                    loadPhase = 2;
                    return;
                }
                break;
            case 2:
                if (fillBoard()) {
                    loadPhase = 3;
                    return;
                }
                break;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                // Phases 3 to 11 all go to loadAssets, which reads loadPhase itself to decide
                // which part of the asset work to do.
                if (loadAssets()) {
                    loadPhase++;
                    return;
                }
                break;
            case 12:
                // Cached screen data is flushed before the board images are loaded.
                GameCore.collectGarbage();
                if (loadImages()) {
                    loadPhase = 13;
                    return;
                }
                break;
            case 13:
                if (prepareExtras()) {
                    loadPhase = 14;
                    return;
                }
                break;
            case 14:
                // Phase 14 falls through into phase 15 in the same call, so the transition is set
                // as soon as the remaining data is loaded.
                if (loadRemaining()) {
                    loadPhase = 15;
                }
                // falls through to the final step
            case 15:
                GameCore.setKeyCodes((byte) 0, (byte) -1);
                // The loading screen stays in phase 15 until the key mask is pressed, and only
                // then moves to state 3.
                if (Keys.isKeyPressed(4144)) {
                    setState(3);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Picks the layout resource for the current mode, sizes the board to that layout and creates
     * one Actor per position. Stage tables hold 4 ids per stage (layout at +3), puzzle tables 3
     * (layout +1, fixed pieces +2), bonus and challenge tables 2 (layout +1). For example, bonus
     * stage 2 reads BONUS_RESOURCES[5], which is 367.
     */
    public final boolean loadBoard() {
        short layoutId = -1;
        short pieceLayoutId = -1;
        if (mode == 1) {
            prepareStage((int) stage);
            layoutId = STAGE_RESOURCES[chapter][stage * 4 + 3];
        } else if (mode == 2) {
            layoutId = PUZZLE_RESOURCES[chapter][stage * 3 + 1];
            pieceLayoutId = PUZZLE_RESOURCES[chapter][stage * 3 + 2];
        } else if (mode == 3) {
            layoutId = BONUS_RESOURCES[stage * 2 + 1];
        } else if (mode == 0) {
            layoutId = CHALLENGE_RESOURCES[challenge * 2 + 1];
        }
        byte[][] layout;
        if ((layout = loadMap(layoutId)) != null) {
            allocateBoard(layout.length, layout[0].length);
        }
        // Only puzzle mode has a fixed piece layout; it replaces the empty pieces grid that
        // allocateBoard just made.
        if (pieceLayoutId != -1) {
            pieces = loadMap(pieceLayoutId);
        }
        // The special cell counters start again from zero because the same object can load a new
        // board.
        specialCells = 0;
        specialCleared = 0;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                byte cellType = layout[row][col];
                cells[row][col] = new Actor(row, col);
                cells[row][col].state = cellType;
                cellStates[row][col] = 0;
                // Cells with flag 32 are turned into plain cells in challenge sub-modes 0 and 3;
                // otherwise they are counted in specialCells.
                if (cellHas(cellType, 32)) {
                    if (mode == 0 && (subMode == 0 || subMode == 3)) {
                        cells[row][col].state = 0;
                    } else {
                        specialCells++;
                        // A hint is shown at most while its bit is set in hintMask and clear in
                        // shownHints; its position is the cell's x and y offset by 13.
                        if ((hintMask & 0x4000) != 0 && (shownHints & 0x4000) == 0) {
                            // hint: {id, x, y}
                            int[] hint = new int[3];
                            hint[1] = cells[row][col].x + 13;
                            hint[2] = cells[row][col].y + 13;
                            hint[0] = 16384;
                            showHint(hint);
                        }
                    }
                } else if (cellHas(cellType, 4) && (hintMask & 0x40000) != 0 && (shownHints & 0x40000) == 0) {
                    int[] hint = new int[3];
                    hint[1] = cells[row][col].x + 13;
                    hint[2] = cells[row][col].y + 13;
                    hint[0] = 262144;
                    showHint(hint);
                }
            }
        }
        return true;
    }

    /**
     * Allocates every grid for the new size and sets the shared screen origin of the board.
     * Columns are 27 pixels apart, so boardX centres the grid: with a screen width of 240 and 8
     * columns, (240 - 216) >> 1 gives 12. The shift binds more loosely than the subtraction, so
     * the whole difference is halved.
     */
    private void allocateBoard(int rowCount, int colCount) {
        this.rows = rowCount;
        this.cols = colCount;
        cells = new Actor[this.rows][this.cols];
        pieces = new byte[this.rows][this.cols];
        cellStates = new int[this.rows][this.cols];
        rowFill = new int[this.rows];
        boardX = GameCore.screenWidth - this.cols * 27 >> 1;
        // Boards with fewer than 8 rows start lower on the screen than taller ones.
        boardY = this.rows < 8 ? 73 : 46;
        for (int row = 0; row < this.rows; row++) {
            for (int col = 0; col < this.cols; col++) {
                // Every position starts empty (-1) so that the fill methods treat it as free.
                pieces[row][col] = -1;
            }
            rowFill[row] = 0;
        }
    }

    /**
     * Chooses the piece set id by mode and passes it to loadPieceSet. Stage mode uses column 2 of
     * the stage's four entries when variant is 2 and column 1 otherwise.
     */
    public final boolean loadPieceSetup() {
        short pieceSetId = -1;
        if (mode == 1) {
            int column = variant == 2 ? 2 : 1;
            pieceSetId = STAGE_RESOURCES[chapter][stage * 4 + column];
        } else if (mode == 2) {
            pieceSetId = PUZZLE_RESOURCES[chapter][stage * 3 + 0];
        } else if (mode == 3) {
            pieceSetId = BONUS_RESOURCES[stage * 2 + 0];
        } else if (mode == 0) {
            pieceSetId = CHALLENGE_RESOURCES[challenge * 2 + 0];
        }
        loadPieceSet(pieceSetId);
        return true;
    }

    /**
     * Puzzle mode keeps the pieces read from its piece layout; every other mode generates them in
     * placeInitialPieces, which reads pieceCounts. In both cases each Actor then receives the type
     * stored at its position.
     */
    public final boolean fillBoard() {
        if (mode != 2) {
            placeInitialPieces();
        }
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                cells[row][col].setAnimation(pieces[row][col]);
            }
        }
        return true;
    }

    /**
     * In phase 3, works out which asset ids the board needs. In phases 4 to 11, loads the pending
     * ids in batches. Phase 3 always returns true, so each call advances exactly one phase.
     */
    public final boolean loadAssets() {
        if (loadPhase == 3) {
            GameCore.stopSound(6);
            // Starts from an empty set, so only ids marked below stay pending.
            clearAllPending();
            markPending(104);
            markPending(6);
            markPending(0);
            markPending(15);
            markPending(17);
            markPending(18);
            markPending(19);
            markPending(14);
            markPending(34);
            markPending(42);
            markPending(43);
            markPending(44);
            markPending(37);
            markPending(88);
            markPending(98);
            // Each piece type present on the board needs its own asset, id 45 plus the type.
            for (int n = 0; n < pieceCounts.length; n++) {
                markPending(45 + pieceCounts[n][0]);
            }
            assetStep = 0;
            // assetOffset is stage*3 by default; puzzle mode overrides it with (chapter*6 +
            // stage)*2.
            assetOffset = (byte) (stage * 3);
            if (mode == 0) {
                backgroundAsset = 25;
                themeAsset = 31;
            } else if (mode == 3) {
                backgroundAsset = 25;
                themeAsset = 32;
            } else if (mode == 2) {
                backgroundAsset = (byte) (20 + chapter);
                themeAsset = 97;
                assetOffset = (byte) ((chapter * 6 + stage) * 2);
            } else {
                backgroundAsset = (byte) (20 + chapter);
                themeAsset = (byte) (26 + chapter);
            }
            markPending((int) backgroundAsset);
            markPending((int) themeAsset);
            markPending(33);
            if (hasSeedCells()) {
                markPending(35);
            }
            if (hasBarrierCells()) {
                markPending(38);
                markPending(41);
            }
            if (hasIceCells()) {
                markPending(40);
            }
            if (specialCells > 0) {
                markPending(36);
            }
            if (lockedTypes > 0) {
                markPending(79);
                markPending(80);
            }
            if (hasPieceTypeFive()) {
                markPending(81);
            }
            if (hasBits(features, 16512)) {
                markPending(9);
                markPending(16);
            }
            if (hasTargets()) {
                markPending(39);
                if (hasBits(features, 1024)) {
                    markPending(89);
                } else if (hasBits(features, 2048)) {
                    markPending(90);
                } else if (hasBits(features, 4096)) {
                    markPending(91);
                }
            }
            // The screen's current stamp is saved while the asset list is being built.
            startStamp = GameCore.getTopClearedRegion();
            if (hasSwapPieces()) {
                markPending(11);
            }
            if (hasBlockingPieces() || hasBarrierCells()) {
                markPending(12);
            }
            if (hasTimedPieces()) {
                markPending(13);
            }
            // drop every loaded asset that this board does not need
            for (int id = 0; id < 256 && id < 105; id++) {
                // Any id not needed by this board is unloaded and its bit cleared, so later phases
                // skip it.
                if (!isPending(id)) {
                    SpriteLoader.freeSprite(id);
                    clearPending(id);
                }
            }
            // Id 33 is unloaded even though it stays pending, so a later batch passes it to
            // loadAsset again, which loads it with the chapter in stage and puzzle modes.
            SpriteLoader.freeSprite(33);
            return true;
        }
        // assets are loaded in batches of 13, one batch per phase
        if (loadPhase >= 4 && loadPhase < 11) {
            int batch;
            // Batch n covers ids n*13 to n*13+12; for example, phase 6 is batch 2 and loads ids 26
            // to 38.
            int first = (batch = loadPhase - 4) * 13;
            int last = (batch + 1) * 13;
            for (int id = first; id < last; id++) {
                if (isPending(id)) {
                    loadAsset(id);
                    clearPending(id);
                }
            }
            return true;
        }
        // The last phase is batch 7 and runs up to id 104, so it covers ids 91 to 104, which is 14
        // ids instead of 13.
        if (loadPhase == 11) {
            int batch;
            int first = (batch = loadPhase - 4) * 13;
            int last = 0;
            for (int id = first; id < 105; id++) {
                if (isPending(id)) {
                    loadAsset(id);
                    clearPending(id);
                }
            }
            return true;
        }
        return true;
    }

    private void clearAllPending() {
        for (int n = 0; n < pendingAssets.length; n++) {
            pendingAssets[n] = 0;
        }
    }

    /**
     * The pending set is a bitmap of 8 ints, so ids 0 to 255 fit. For example, id 45 is word 1,
     * bit 13.
     */
    private void markPending(int id) {
        int word = id / 32;
        int bit = id % 32;
        pendingAssets[word] |= 1 << bit;
    }

    /**
     * Clears the same word and bit that markPending sets, leaving the other ids in that word
     * unchanged.
     */
    private void clearPending(int id) {
        int word = id / 32;
        int bit = id % 32;
        pendingAssets[word] &= ~(1 << bit);
    }

    /**
     * True when the id's bit is set; it uses the same word and bit layout as markPending.
     */
    private boolean isPending(int id) {
        int word = id / 32;
        int bit = id % 32;
        if ((pendingAssets[word] & 1 << bit) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Ids that are already cached are left alone; asset 33 gets the chapter as an extra argument
     * in stage and puzzle modes.
     */
    private void loadAsset(int id) {
        if (SpriteLoader.sprites[id] == null) {
            if (id == 33 && (mode == 1 || mode == 2)) {
                SpriteLoader.loadPaletteEntry(id, chapter);
                return;
            }
            SpriteLoader.loadSprite(id);
        }
    }

    /**
     * Loads the fixed group of screen images that every board uses, whatever the mode.
     */
    public final boolean loadImages() {
        GameCore.playSound((short) 1);
        GameCore.playSound((short) 2);
        GameCore.playSound((short) 3);
        GameCore.playSound((short) 7);
        GameCore.playSound((short) 8);
        GameCore.playSound((short) 9);
        GameCore.playSound((short) 12);
        GameCore.playSound((short) 13);
        GameCore.playSound((short) 15);
        return true;
    }

    public final boolean prepareExtras() {
        return true;
    }

    public final boolean hasTargets() {
        return hasBits(features, 4);
    }

    /**
     * When a match is found, the loop counters are set to their limits so both loops end at once;
     * found keeps true because no further test runs.
     */
    public final boolean hasBarrierCells() {
        boolean found = false;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                byte cellType;
                if (found = cellHasAny(cellType = cells[row][col].state, 24)) {
                    row = rows;
                    col = cols;
                }
            }
        }
        return found;
    }

    /**
     * Scans with the same early exit as hasBarrierCells, but tests cell types against mask 64.
     */
    public final boolean hasIceCells() {
        boolean found = false;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                byte cellType;
                if (found = cellHasAny(cellType = cells[row][col].state, 64)) {
                    row = rows;
                    col = cols;
                }
            }
        }
        return found;
    }

    /**
     * Looks for layout cells with flag 4; placeInitialPieces gives these cells pieces from the
     * seed bag.
     */
    public final boolean hasSeedCells() {
        boolean found = false;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                byte cellType;
                if (found = cellHas(cellType = cells[row][col].state, 4)) {
                    row = rows;
                    col = cols;
                }
            }
        }
        return found;
    }

    public final boolean hasPieceTypeFive() {
        boolean found = false;
        // The loop condition both stores the test and stops at the first entry of type 5.
        for (int n = 0; n < pieceCounts.length && !(found = pieceCounts[n][0] == 5); n++) {}
        return found;
    }

    /**
     * True as soon as any piece type on the board has flag 256.
     */
    public final boolean hasHeavyPieces() {
        for (int n = 0; n < pieceCounts.length; n++) {
            if (pieceHas(pieceCounts[n][0], 256)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Replaces the bag with each type repeated by its count, in table order, and marks every slot
     * as undrawn. For example, {{2,3},{5,1}} gives the bag [2,2,2,5] with bagTop 3.
     */
    public final void fillBag(byte[][] counts) {
        int size = 0;
        for (int n = 0; n < counts.length; n++) {
            size += counts[n][1];
        }
        bag = new byte[size];
        bagTop = size - 1;
        int next = 0;
        for (int n = 0; n < counts.length; n++) {
            byte type = counts[n][0];
            byte count = counts[n][1];
            for (byte k = 0; k < count; k++) {
                bag[next++] = type;
            }
        }
    }

    /**
     * Draws without replacement. It swaps a random slot below bagTop into bagTop, returns it and
     * shrinks the undrawn range. When bagTop has reached 0, the last piece is returned and the
     * whole bag becomes available again. A bag of 4 therefore gives 4 draws per round, each type
     * appearing as often as its count.
     */
    public final byte drawFromBag() {
        int spare = 0;
        byte drawn;
        if (bagTop == 0) {
            drawn = bag[bagTop];
            bagTop = bag.length - 1;
        } else {
            // The pick is taken modulo bagTop, so it always lands strictly below bagTop.
            int pick = Math.abs(GameCore.random.nextInt()) % bagTop;
            byte swap = bag[bagTop];
            bag[bagTop] = bag[pick];
            bag[pick] = swap;
            drawn = bag[bagTop];
            bagTop--;
        }
        return drawn;
    }

    /**
     * Tallies the types already in the pieces grid into pieceCounts, with room for ten distinct
     * types. If the grid holds no pieces, pieceCounts is left as it was.
     */
    private void countPieces() {
        byte[][] found = new byte[10][2];
        int typeCount = 0;
        int spare = 0;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                if (pieces[row][col] >= 0) {
                    int known = 0;
                    for (int n = 0; n < typeCount; n++) {
                        if (pieces[row][col] == found[n][0]) {
                            found[n][1]++;
                            known = 1;
                            break;
                        }
                    }
                    if (known == 0) {
                        found[typeCount][0] = pieces[row][col];
                        found[typeCount][1] = 1;
                        typeCount++;
                    }
                }
            }
        }
        if (typeCount > 0) {
            pieceCounts = new byte[typeCount][2];
            for (int n = 0; n < typeCount; n++) {
                pieceCounts[n][0] = found[n][0];
                pieceCounts[n][1] = found[n][1];
            }
            return;
        }
    }

    /**
     * Sorts the board's piece types by flags. Flag 32 types are locked, flag 1 types are base,
     * base types that also have flag 8 are seed, and flag 2 types are late; one type can be in
     * base and late at once. Seed cells are filled first, then one piece of each locked type, then
     * every remaining free cell from the base bag. The late bag is left as the current bag for any
     * later draws.
     */
    private void placeInitialPieces() {
        int baseCount = 0;
        int lateCount = 0;
        int lockedCount = 0;
        int seedCount = 0;
        byte[][] basePieces = (byte[][]) null;
        byte[][] latePieces = (byte[][]) null;
        byte[][] seedPieces = (byte[][]) null;
        byte[][] lockedPieces = (byte[][]) null;
        for (int n = 0; n < pieceCounts.length; n++) {
            if (pieceHas(pieceCounts[n][0], 32)) {
                if (++lockedCount == 1) {
                    (lockedPieces = new byte[1][2])[0] = pieceCounts[n];
                    lockedPieces[0][1] = 1;
                } else {
                    byte[][] previous = lockedPieces;
                    lockedPieces = new byte[lockedCount][2];
                    System.arraycopy(previous, 0, lockedPieces, 0, lockedCount - 1);
                    lockedPieces[lockedCount - 1] = pieceCounts[n];
                    lockedPieces[lockedCount - 1][1] = 1;
                }
            } else if (pieceHas(pieceCounts[n][0], 1)) {
                if (++baseCount == 1) {
                    (basePieces = new byte[1][2])[0] = pieceCounts[n];
                } else {
                    byte[][] previous = basePieces;
                    basePieces = new byte[baseCount][2];
                    System.arraycopy(previous, 0, basePieces, 0, baseCount - 1);
                    basePieces[baseCount - 1] = pieceCounts[n];
                }
                if (pieceHas(pieceCounts[n][0], 8)) {
                    if (++seedCount == 1) {
                        (seedPieces = new byte[1][2])[0] = pieceCounts[n];
                    } else {
                        byte[][] previous = seedPieces;
                        seedPieces = new byte[seedCount][2];
                        System.arraycopy(previous, 0, seedPieces, 0, seedCount - 1);
                        seedPieces[seedCount - 1] = pieceCounts[n];
                    }
                }
            }
            if (pieceHas(pieceCounts[n][0], 2)) {
                if (++lateCount == 1) {
                    (latePieces = new byte[1][2])[0] = pieceCounts[n];
                } else {
                    byte[][] previous = latePieces;
                    latePieces = new byte[lateCount][2];
                    System.arraycopy(previous, 0, latePieces, 0, lateCount - 1);
                    latePieces[lateCount - 1] = pieceCounts[n];
                }
            }
        }
        if (seedCount > 0) {
            fillBag(seedPieces);
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < cols; col++) {
                    byte cellType;
                    if (cellHas(cellType = cells[row][col].state, 4)) {
                        pieces[row][col] = drawFromBag();
                    }
                }
            }
        }
        if (lockedPieces != null) {
            // lowestLockedType ends up as the smallest locked type id.
            lowestLockedType = lockedPieces[0][0];
            for (int n = 0; n < lockedPieces.length; n++) {
                if (lowestLockedType > lockedPieces[n][0]) {
                    lowestLockedType = lockedPieces[n][0];
                }
            }
        }
        lockedTypes = lockedCount;
        if (lockedCount > 0) {
            fillBag(lockedPieces);
            // spread the locked pieces over the top three rows
            int length;
            // Locked piece n aims at column offset + n*cols/lockedCount, moved by up to half a
            // spacing either way. For example, 9 columns and 3 locked types give spacing 3, and
            // with offset 1 the targets are 1, 4 and 7, each shifted by -1 to +1.
            int spacing = (length = cells[0].length) / lockedCount;
            int spare = 0;
            int offset = Math.abs(GameCore.random.nextInt()) % spacing;
            int lastRow = -1;
            for (int n = 0; n < lockedCount; n++) {
                int spareA = 0;
                int spareB = 0;
                int row;
                int col;
                do {
                    // The row is random among the top three rows; retries repeat until the chosen
                    // cell can hold a piece.
                    row = Math.abs(GameCore.random.nextInt()) % 3;
                    col = offset + n * length / lockedCount;
                    // A new random column shift is applied only when the row differs from the
                    // previous piece's row; the result is clamped to the board.
                    if (lastRow != row) {
                        if ((col += Math.abs(GameCore.random.nextInt()) % spacing - (spacing >> 1)) < 0) {
                            col = 0;
                        }
                        if (col > length - 1) {
                            col = length - 1;
                        }
                        if (col < 0) {
                            col = 0;
                        } else if (col >= cols) {
                            col = cols - 1;
                        }
                    }
                } while (!cells[row][col].isStateLocked());
                lastRow = row;
                pieces[row][col] = drawFromBag();
                if ((hintMask & 0x400) != 0 && (shownHints & 0x400) == 0) {
                    int[] hint = new int[3];
                    hint[1] = cells[row][col].x + 13;
                    hint[2] = cells[row][col].y + 13;
                    hint[0] = 1024;
                    showHint(hint);
                }
            }
        }
        fillBag(basePieces);
        fillEmptyCells();
        fillBag(latePieces);
    }

    /**
     * Fills every empty cell that can hold a piece, drawing from the current bag until the piece
     * passes four tests: no run of three vertically, no run of three horizontally, not excluded
     * and not blocked. Each row test checks three windows: two cells before, one before and one
     * after, and two after. If the finished board has no possible move, every free unlocked cell
     * is emptied and the whole fill runs again.
     */
    public final void fillEmptyCells() {
        int spare = 0;
        int refill;
        do {
            for (int row = 0; row < rows; row++) {
                for (int col = 0; col < cols; col++) {
                    Actor cell = cells[row][col];
                    int empty;
                    if ((empty = pieces[row][col] == -1 && cell.isStateLocked() ? 1 : 0) != 0) {
                        byte piece = -1;
                        int horizontalRun = 1;
                        // draw again while the piece would complete a run of three
                        for (int verticalRun = 1; verticalRun != 0 || horizontalRun != 0; verticalRun = row > 1
                                && piece == pieces[row - 1][col] && piece == pieces[row - 2][col]
                                || row > 0 && row < rows - 1 && piece == pieces[row - 1][col]
                                        && piece == pieces[row + 1][col]
                                || row < rows - 2 && piece == pieces[row + 1][col] && piece == pieces[row + 2][col]
                                        ? 1 : 0, horizontalRun = col > 1
                                && piece == pieces[row][col - 1] && piece == pieces[row][col - 2]
                                || col > 0 && col < cols - 1 && piece == pieces[row][col - 1]
                                        && piece == pieces[row][col + 1]
                                || col < cols - 2 && piece == pieces[row][col + 1] && piece == pieces[row][col + 2]
                                        ? 1 : 0) {
                            do {
                                piece = drawFromBag();
                            } while (isExcluded(piece) || isBlocked(row, col, piece));
                        }
                        pieces[row][col] = piece;
                        // Every placed piece is added to the running count for its type.
                        addPieceCount(piece, 1);
                    }
                }
            }
            if ((refill = hasPossibleMove() ? 0 : 1) != 0) {
                clearFreeCells(true);
            }
        } while (refill != 0);
    }

    /**
     * Returns true when the piece may not sit at this cell. Flag 16 and flag 128 pieces need a
     * cell with a type other than -1 directly below, so they are refused on the bottom row. Flag
     * 64 and flag 128 pieces may not sit above a cell with flag 8.
     */
    public final boolean isBlocked(int row, int col, int piece) {
        int spare = 0;
        int fits = 1 & (pieceHas(piece, 16)
                && (row >= rows - 1 || row < rows - 1 && cells[row + 1][col].state == -1) ? 0 : 1);
        fits &= pieceHas(piece, 64) && row < rows - 1 && cellHas(cells[row + 1][col].state, 8) ? 0 : 1;
        fits &= pieceHas(piece, 128) && row < rows - 1 && cellHas(cells[row + 1][col].state, 8) ? 0 : 1;
        fits &= pieceHas(piece, 128)
                && (row >= rows - 1 || row < rows - 1 && cells[row + 1][col].state == -1) ? 0 : 1;
        if (fits != 0) {
            return false;
        }
        return true;
    }

    /**
     * Resets removedCount and removedBonus, then acts on every cell that can hold a piece unless
     * its piece has flag 32. With reset true, the cell is reset and emptied; otherwise only
     * animation 10 starts, so the pieces stay in place.
     */
    public final void clearFreeCells(boolean reset) {
        removedCount = 0;
        removedBonus = 0;
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                boolean free;
                boolean clearable;
                // The non-short-circuit & means pieceHas is called even for cells that cannot hold
                // a piece.
                if (clearable = (free = cells[row][col].isStateLocked()) & !pieceHas(pieces[row][col], 32)) {
                    if (reset) {
                        cells[row][col].reset(row, col);
                        pieces[row][col] = -1;
                    } else {
                        cells[row][col].animation.setMode(10);
                    }
                }
            }
        }
    }

    // bit mask of the positions along the line that belong to runs of three or more
    private int findRunMask(int x, int y, int dx, int dy, byte[][] grid) {
        // Walks from (x,y) in steps of (dx,dy) up to the board edge, setting one bit per position:
        // the column for horizontal scans and the row for vertical ones. A run grows while the
        // next piece equals the previous one, neither is -1 and the next cell has flag 1. When a
        // run shorter than 3 ends, its bits are cleared again. For example, a row [2,2,2,5,5]
        // scanned from x 0 returns 7 (bits 0 to 2).
        int spare = 0;
        if (x >= 0 && x < cols && y >= 0 && y < rows) {
            byte run = 1;
            byte current = grid[y][x];
            int spareA = 0;
            int mask;
            if (dx != 0) {
                mask = 1 << x;
            } else {
                mask = 1 << y;
            }
            int nextX = x + dx;
            int nextY = y + dy;
            do {
                byte previous = current;
                current = grid[nextY][nextX];
                if (previous == current && cellHas(cells[nextY][nextX].state, 1) && previous != -1 && current != -1) {
                    run++;
                    if (dx != 0) {
                        mask |= 1 << nextX;
                    } else {
                        mask |= 1 << nextY;
                    }
                } else {
                    // The run that just ended is shorter than three, so its cells lose their bits.
                    // They sit behind nextX or nextY, one step per k.
                    if (run < 3) {
                        for (int k = 1; k <= run; k++) {
                            if (dx != 0) {
                                mask &= ~(1 << nextX - dx * k);
                            } else {
                                mask &= ~(1 << nextY - dy * k);
                            }
                        }
                    }
                    // The cell that broke the run starts a new run of length 1 with its own bit
                    // set.
                    if (dx != 0) {
                        mask |= 1 << nextX;
                    } else {
                        mask |= 1 << nextY;
                    }
                    run = 1;
                }
                nextX += dx;
                nextY += dy;
            } while (nextX >= 0 && nextX < cols && nextY >= 0 && nextY < rows);
            // The final run is checked once more after the edge is reached, because no breaking
            // cell follows it.
            if (run < 3) {
                for (int k = 1; k <= run; k++) {
                    if (dx != 0) {
                        mask &= ~(1 << nextX - dx * k);
                    } else {
                        mask &= ~(1 << nextY - dy * k);
                    }
                }
                return mask;
            }
            return mask;
        }
        // A start position outside the board gives an empty mask.
        return 0;
    }
}
