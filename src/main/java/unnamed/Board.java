/*
 * Draws and steps three overlay layers for a board screen: a HUD whose parts are picked by bits of
 * the flags field, a message panel that slides and grows through the states held in bonusTimer,
 * and a score banner stepped through the states held in frameDelay. render draws all three layers
 * each frame. showGameOver2 advances the panel and clearMarks advances the banner, so both have to
 * be called once per frame for the animations to move. tickCounter passes counter positions to
 * spawnItem, which opens the banner on milestone positions. The panel and banner states are
 * static, so every Board instance shares them, and showPopup starts no new banner until frameDelay
 * is back at 0.
 */
package unnamed;

// Game board screen: HUD, sliding message panel and score banner
public final class Board {
    public boolean paused = false;
    public static final short[] blockFlags = {
            0x2181,
            0x2183,
            0x0584,
            0x0984,
            0x1184,
            0x21A1,
            0x2189,
            0x2191,
            0x21C1,
            0x0200,
            0x0200,
            0x0200,
            0x0200,
            0x6180
    };
    public static final int[] tileFlags = {
            0xF, 0xF, 0xF, 0x7, 0x7, 0x112, 0x52, 0x112, 0x7, 0x7, 0x7, 0x7,
            0x7, 0xF, 0x7, 0x12, 0x82, 0x112, 0x131, 0x131, 0x131, 0x131, 0x131, 0x131,
            0x131, 0x131, 0x131, 0x131, 0x131, 0x131, 0x131, 0x131, 0x131, 0x131
    };
    public static final byte[] PENALTY_TABLE = {
            0x03, 0x40, 0x05, 0x20, 0x13, 0x08, 0x03, 0x03, 0x03
    };
    public static final short[] tileIds = {
            0x016A, 0x016B, 0x016C, 0x016D, 0x016E, 0x016F, 0x0170, 0x0171,
            0x0172, 0x0173, 0x0174, 0x0175, 0x0176, 0x0177, 0x0178, 0x0179,
            0x017A, 0x017B, 0x017C, 0x017D, 0x017E, 0x017F, 0x0180, 0x0181
    };
    public static final byte[] byteTable;
    public static final short[] shortTable;
    public byte gameMode = -1;
    private byte flags;
    /**
     * Divisor for the timer bar width in renderHud, so it must be nonzero before the 0x4000 HUD
     * bit is drawn; long division by zero throws.
     */
    private long maxTime = 0;

    public static int boardOriginX;
    public static int boardOriginY;
    private Actor[][] cells;
    private int mode;
    private byte animStage;
    private int animStep;
    public int moves = 0;
    /**
     * Shown after ": " in the counter label of renderHud.
     */
    private int pendingA = 0;
    private int comboCount = 0;
    /**
     * Horizontal shift of the left/right counters; renderHud moves it 6 pixels per frame between
     * -22 and 10, and mode 3 pins it at -6.
     */
    private int slideOffset = -22;
    private int comboMask = 0;
    private int comboBase = 0;
    public static int counter2;
    /**
     * Remaining time in milliseconds; renderHud scales the timer bar by it and takes blink phases
     * from deadline / 125.
     */
    private long deadline;
    /**
     * Drives the five HUD icons in renderHud: one icon is lost every 50 seconds.
     */
    private long elapsedMs;
    /**
     * Bonus time, drawn in renderHud as segments running back from the end of the timer bar.
     */
    private long bonusMs;
    private int flashTick = 0;
    private int cursorRow2;
    private int cursorCol2;
    /**
     * Negative while the displayed reward is still counting up to baseReward; see addShake.
     */
    private int lastDelta = 0;
    private int shakeStep = 0;
    private int baseReward = 0;
    /**
     * Counter position that tickCounter passes to spawnItem; a value of 0 hides the counter and
     * the combo bar.
     */
    private int bufferSize = 0;
    public static boolean autoMatch;
    public static boolean paused2;
    public int leftValue = 0;
    public int rightValue = 0;
    public static final int[] cellOffsets;
    public static int[] grid;
    public static final int[] levelTable;
    private boolean animating = false;
    private Animation animator2;
    private int barWidth = 0;
    private boolean alarmOn;
    private SDKString footerText = new SDKString();
    /**
     * -1 while play runs; any other value stops tickCounter from spawning banners and makes
     * clearMarks cancel a banner in its first step.
     */
    private int endState = -1;
    private short[] fontWidths;
    /**
     * Id of the panel message; finishSlide and updateWaiting chain the ids 2→4→8→16 and 32→64→128.
     */
    public static int currentFlag;
    /**
     * When true, a panel that has finished shrinking grows again right away instead of sliding
     * out; showGameOver2 clears it, so it acts only once.
     */
    public static boolean currentFlagForced;
    /**
     * Text drawn inside the open panel.
     */
    public static SDKString cache;
    public boolean allowMove = true;
    /**
     * Horizontal slide offset of the panel; 0 means fully in place, ±centerX2 means off-screen.
     */
    public int offsetX = 0;
    public int baseY = LayoutConstants.midY2;
    /**
     * Side the panel slides from and back to: 1 uses the right side, any other value the left.
     */
    public int direction = 1;
    /**
     * Piece drawn in the open panel; -1 means none, and piece 6 is drawn over the text instead of
     * under it.
     */
    public int animIndex = -1;
    /**
     * Frame index within the piece's group, advanced in updateWaiting and wrapped at the group
     * size.
     */
    public int speed = 1;
    public int animX = 0;
    public int animY = 0;
    public int animFlags = 0;
    public int cellCol = 0;
    public int bonusSlots = 0;
    /**
     * Current panel body height in pixels; showGameOver2 keeps it between 7 and maxHeight and
     * changes it in steps of 15.
     */
    public int difficulty = 7;
    /**
     * Full panel height; the text box inside it gets maxHeight - 20.
     */
    public int maxHeight = 70;
    public boolean holdUsed = false;
    /**
     * Incremented on every showGameOver2 call; render takes its blink phases from it.
     */
    public int ghostCount = 0;
    /**
     * Panel state: 0 hidden, 1 starting, 2 sliding in, 3 growing, 4 open, 5 shrinking, 6 sliding
     * out.
     */
    public static int bonusTimer;
    public int moveCount = 0;
    /**
     * Banner state stepped by clearMarks: 0 idle, 1 placing, 2 sliding in, 4 awarding, 6 sliding
     * out.
     */
    public static int frameDelay;
    private SDKString popupTop = null;
    private SDKString popupBottom = null;
    /**
     * Value shown on the banner; clearMarks awards it once in state 4 and then zeroes it.
     */
    public static int bestTime;
    public int hitCount = 0;
    /**
     * Percent of the slide distance still left at each banner frame, from 100 (off-screen) down to
     * 1 (nearly centred), which gives the slide its easing.
     */
    public final short[] scoreSteps = {
            100, 60, 30, 10, 5, 3, 2, 1
    };
    public final short[] bigFrames;
    public final short[] palette;
    public final short[] coinTable;
    public final short[] eventTable;
    public int lastAward;
    /**
     * Index into scoreSteps while the banner slides, and also the height in pixels of the banner's
     * background band in renderPopup.
     */
    public int animPos;
    /**
     * Banner x position.
     */
    public int moveCount2;
    /**
     * Banner text y position, set in clearMarks from the cursor cell.
     */
    public int nextRow;
    public int hideTimer;
    public int[] keySequence;

    // Picks the panel's Y position from the piece's vertical position
    private int pickLayout() {
        // Returns quarterY when the piece's y minus 30 lies below the middle of the screen,
        // otherwise midY2; with a screen height of 320, animY 200 gives 170 > 160 and so quarterY,
        // while animY 190 gives 160 and so midY2.
        int layout = LayoutConstants.midY2;
        if (animY - 0x1e > GameCore.screenHeight >> 1) {
            layout = LayoutConstants.quarterY;
        }
        return layout;
    }

    // Draws the board, HUD, score banner and, by panel state, the message panel
    private void render(GraphicsWrapper graphics) {
        drawHeader();
        renderHud();
        // Cursor style 1 is shown on 2 of every 6 ghostCount ticks while holdUsed is set, so the
        // cursor blinks only while message 4 is open.
        if (holdUsed && ghostCount % 6 < 2) {
            drawCursor(1);
        }  // draw selection cursor
        else {
            drawCursor(0);
        }
        drawCells();
        setCellsVisible(false);
        renderPopup(graphics);
        // States 0 and 1 draw nothing; states 3 and 5 fill the body at its current height and then
        // fall through to draw the edges that the sliding states 2 and 6 share.
        switch (bonusTimer) {
            case 0:  // panel hidden
            case 1:  // panel about to start
                break;
            case 3:  // panel growing or shrinking: draw its body
            case 5: {
                int panelHeight = difficulty;
                graphics.setColor(1708040); // dark red panel fill
                graphics.fillRect(offsetX, baseY, LayoutConstants.centerX2, panelHeight);
            }
            /* fall through */
            case 2:  // panel sliding: draw its edges only
            case 6: {
                SpriteSet sprite4 = SpriteLoader.sprites[98];
                sprite4.drawGroup(0, offsetX, baseY, 0);
                // The bottom edge is drawn at -offsetX, so the two edges come in from opposite
                // sides and meet when offsetX reaches 0.
                sprite4.drawGroup(0, -offsetX, baseY + difficulty, 0);
                // The sprite-88 marker sits a quarter width in from the left edge for direction 0,
                // and otherwise the same distance in from the right edge, drawn with last argument
                // 1.
                if (allowMove) {
                    SpriteSet sprite9 = SpriteLoader.sprites[88];
                    if (direction == 0) {
                        sprite9.drawGroup(2, offsetX + LayoutConstants.quarterWidth, baseY, 0);
                    } else {
                        sprite9.drawGroup(2, offsetX + (LayoutConstants.centerX2 - LayoutConstants.quarterWidth), baseY, 1);
                    }
                }
                break;
            }
            case 4: { // panel fully open
                // Piece drawn under the text unless it is piece 6 or none
                if (animIndex != 6 && animIndex != -1) {
                    SpriteSet sprite0 = SpriteLoader.sprites[98];
                    sprite0.drawPiece(animIndex, speed, animX, animY, animFlags);
                }
                // Blinking frame around the selected cell
                if (currentFlag == 16 && ghostCount % 5 < 2) {
                    graphics.setColor(0xFFEE22); // bright yellow
                    graphics.drawRect(cells[bonusSlots][cellCol].x, cells[bonusSlots][cellCol].y, 27, 27);
                }
                // Panel body and edges
                {
                    int panelHeight = difficulty;
                    graphics.setColor(1708040); // dark red panel fill
                    graphics.fillRect(offsetX, baseY, LayoutConstants.centerX2, panelHeight);
                }
                SpriteSet sprite1 = SpriteLoader.sprites[98];
                sprite1.drawGroup(0, offsetX, baseY, 0);
                sprite1.drawGroup(0, -offsetX, baseY + difficulty, 0);
                if (allowMove) {
                    SpriteSet sprite10 = SpriteLoader.sprites[88];
                    if (direction == 0) {
                        sprite10.drawGroup(2, offsetX + LayoutConstants.quarterWidth, baseY, 0);
                    } else {
                        sprite10.drawGroup(2, offsetX + (LayoutConstants.centerX2 - LayoutConstants.quarterWidth), baseY, 1);
                    }
                }
                // Panel text
                Font2.setFont(GameCore.fonts[0]);
                // The text box is inset 10 pixels on each side, with width centerX2 - 20 and
                // height maxHeight - 20; the height matches the layoutTextBox call in
                // updateWaiting.
                GameCore.drawTextBoxWithNumber(graphics, 10, 10 + baseY, LayoutConstants.centerX2 - 0x14, maxHeight - 0x14, fontWidths, null, cache, 0, 0, 0x2A1706, 0xB3951F, 0, false, -1, false, false);
                // Piece 6 is drawn over the text
                if (animIndex == 6 && animIndex != -1) {
                    SpriteSet sprite8 = SpriteLoader.sprites[98];
                    sprite8.drawPiece(animIndex, speed, animX, animY, animFlags);
                }
                break;
            }
        }
    }

    // Per-frame update of the sliding message panel
    private void showGameOver2() {
        switch (bonusTimer) {
            case 1: { // start: place the panel off-screen on its side
                // The panel starts fully off-screen on its own side, at the 7-pixel minimum
                // height.
                if (direction == 1) {
                    offsetX = LayoutConstants.centerX2;
                } else {
                    offsetX = -LayoutConstants.centerX2;
                }
                difficulty = 7;
                bonusTimer = 2;
                break;
            }
            case 2: { // slide the panel in
                if (direction == 1) {
                    // The panel moves 40 pixels per call and snaps to 0 once it passes; with
                    // centerX2 at 130 the offsets run 90, 50, 10, -30, then 0 and state 3, so one
                    // frame shows a small overshoot.
                    if (offsetX > 0) {
                        offsetX -= 0x28;
                    } else {
                        offsetX = 0;
                        bonusTimer = 3;
                    }
                } else if (offsetX < 0) {
                    offsetX += 0x28;
                } else {
                    offsetX = 0;
                    bonusTimer = 3;
                }
                // A skip key while sliding in jumps straight to sliding out, so the panel never
                // grows or opens.
                if (Keys.isKeyPressed(0x1010) || Keys.isKeyPressed(0x20)) {
                    bonusTimer = 6;
                }
                break;
            }
            case 4: { // panel open: handle input
                updateWaiting();
                break;
            }
            case 3: { // grow the panel to full height
                // The panel grows 15 pixels per call; with maxHeight 70 the heights run 7, 22, 37,
                // 52, 67, 82, then clamp to 70 and open, so one frame is drawn 12 pixels too tall.
                if (difficulty < maxHeight) {
                    difficulty += 0xF;
                } else {
                    difficulty = maxHeight;
                    bonusTimer = 4;
                }
                // A skip key while growing switches to shrinking.
                if (Keys.isKeyPressed(0x1010) || Keys.isKeyPressed(0x20)) {
                    bonusTimer = 5;
                }
                break;
            }
            case 5: { // shrink the panel, then reopen it or slide it out
                // Shrinking mirrors growing; at the 7-pixel minimum the panel either grows again
                // for a forced message or slides out.
                if (difficulty > 7) {
                    difficulty -= 0xF;
                } else {
                    difficulty = 7;
                    if (currentFlagForced) {
                        currentFlagForced = false;
                        bonusTimer = 3;
                    } else {
                        bonusTimer = 6;
                    }
                }
                break;
            }
            case 6: { // slide the panel out
                // The panel leaves toward the side it came from, and finishSlide runs only once it
                // is fully off-screen.
                if (direction == 1) {
                    if (offsetX < LayoutConstants.centerX2) {
                        offsetX += 0x28;
                    } else {
                        finishSlide();
                    }
                } else if (offsetX > -LayoutConstants.centerX2) {
                    offsetX -= 0x28;
                } else {
                    finishSlide();
                }
                break;
            }
        }
        // Counted in every state, so the blink phases in render keep running even while the panel
        // is hidden.
        ghostCount++;
    }

    // Panel fully open: advance text and piece animation, handle confirm keys
    private void updateWaiting() {
        // Re-lays out the text every open frame with the same height that render uses to draw it.
        GameCore.scrollText(fontWidths, maxHeight - 0x14, null);
        if (animIndex != -1) {
            SpriteSet spinSprite = SpriteLoader.sprites[98];
            // Pre-increments and then wraps; with a group size of 4 the frames run 1, 2, 3, 0, 1.
            speed = ++speed % spinSprite.getPieceGroupSize(animIndex);
        }
        // Key handling depends on the current message flag
        switch (currentFlag) {
            case 64: // confirm leads to message 128
                if (Keys.isKeyPressed(0x1030)) {
                    triggerFlag(128, true);
                }
                break;
            case 2: // confirm leads to message 4
                if (Keys.isKeyPressed(0x1030)) {
                    triggerFlag(4, true);
                }
                break;
            case 8: // confirm closes the panel
                if (Keys.isKeyPressed(0x1030)) {
                    bonusTimer = 5;
                }
                break;
            case 4: // cursor blinks until confirm closes the panel
                // Set on every frame while message 4 is open, which keeps render's cursor blinking
                // until confirm clears it.
                holdUsed = true;
                if (Keys.isKeyPressed(0x1030)) {
                    bonusTimer = 5;
                    holdUsed = false;
                }
                break;
            case 4096:
            case 0x80000:
            case 0x100000:
            case 0x200000:
                if (Keys.isKeyPressed(0x1030) || Keys.isKeyPressed(0x80040)) {
                    bonusTimer = 5;
                }
                break;
            default:
                if (Keys.isKeyPressed(0x1030)) {
                    bonusTimer = 5;
                }
                break;
        }
    }

    // After the panel has slid out: chain to the next message or leave the panel state
    private void finishSlide() {
        // Runs once the panel is off-screen and chains 2→4→8→16 and 32→64→128 without forcing; any
        // other id pops a queued event while moveCount is positive, or else hides the panel, parks
        // it off the right side and enters state 4.
        switch (currentFlag) {
            case 2: triggerFlag(4, false); break;
            case 4: triggerFlag(8, false); break;
            case 8: triggerFlag(16, false); break;
            case 64: triggerFlag(0x80, false); break;
            case 32: triggerFlag(0x40, false); break;
            default: {
                if (moveCount > 0) {
                    popEvent();
                    break;
                }
                bonusTimer = 0;
                offsetX = LayoutConstants.centerX2;
                enterState(4);
                break;
            }
        }
    }

    /**
     * Zeroing the position also hides the counter and the combo bar, which renderHud draws only
     * when bufferSize > 0.
     */
    public final void resetCounter() {
        bufferSize = 0;
    }

    /**
     * The position always advances, but banners are spawned only outside game mode 2 and while
     * endState is -1.
     */
    public final void tickCounter() {
        bufferSize++;
        if (gameMode == 2 || endState != -1) {
            return;
        }
        spawnItem(bufferSize);
    }

    /**
     * baseReward takes the whole amount at once, while lastDelta starts at -amount so the HUD
     * still shows the old total and climbs by amount / 16 per frame; an amount of 160 counts up in
     * 16 frames of 10.
     */
    public final void addShake(int amount) {
        baseReward += amount;
        lastDelta = -amount;
        shakeStep = amount >> 4;
    }

    // Value for a counter position between milestones (every 5th, past 70 every 10th)
    private int computeWeight(int position) {
        int attackDmg = 0;
        int isBoundary = 0;
        int group = 0;
        int offset = 0;
        if (position < 0x46) {
            isBoundary = position % 5 == 0 ? 1 : 0;
            group = position / 5;
            offset = position % 5;
        } else if (position <= 0x8C) {
            isBoundary = position % 10 == 0 ? 1 : 0;
            group = position / 5;
            offset = position % 10;
        }
        if (isBoundary == 0) {
            attackDmg = palette[offset] * coinTable[group];
        }
        return attackDmg;
    }

    // Value for a counter position on a milestone
    private int computeValue(int position) {
        int bestScore = 0;
        int isBoundary = 0;
        int group = 0;
        if (position < 0x46) {
            isBoundary = position % 5 == 0 ? 1 : 0;
            group = position / 5;
        } else if (position <= 0x8C) {
            isBoundary = position % 10 == 0 ? 1 : 0;
            group = position / 5;
        }
        if (isBoundary != 0) {
            bestScore = bigFrames[group] * 1000;
        }
        return bestScore;
    }

    // On a milestone, shows the banner with its text and value
    private void spawnItem(int position) {
        SDKString topText = null;
        SDKString bottomText = null;
        int lineHeight = 0;
        int isBoundary = 0;
        int group = 0;
        if (position < 0x46) {
            isBoundary = position % 5 == 0 ? 1 : 0;
            group = position / 5;
        } else if (position <= 0x8C) {
            isBoundary = position % 10 == 0 ? 1 : 0;
            group = position / 5;
        }
        if (isBoundary != 0) {
            short font = eventTable[group];
            if (font != -2) {
                topText = new SDKString(0x1e, 0);
                Font2.loadText(font, topText);
                if (font == 0x255) {
                    topText = topText.replaceWithInt(position);
                } else {
                    bottomText = new SDKString();
                    Font2.loadText(0x256, bottomText);
                }
            }
            int value = computeValue(position);
            showPopup(topText, bottomText, value);
        }
    }

    /**
     * Drops the request while a banner is active or when itemId is -1; otherwise it fills the
     * popupTop buffer and shows it with no second line.
     */
    private void queueItem(int itemId, int value) {
        if (frameDelay != 0 || itemId == -1) {
            return;
        }
        popupTop = Font2.loadText(itemId, popupTop);
        showPopup(popupTop, null, value);
    }

    // Starts the banner unless one is already showing
    private void showPopup(SDKString top, SDKString bottom, int value) {
        if (frameDelay == 0) {
            popupTop = top;
            popupBottom = bottom;
            frameDelay = 1;
            if (value > 0) {
                bestTime = value;
            } else {
                bestTime = 0;
            }
        }
    }

    // Steps the banner: place, slide in, award the value, slide out
    private void clearMarks() {
        // A no-op while idle, so it is safe to call every frame.
        if (frameDelay == 0) return;
        switch (frameDelay) {
            case 1: {
                // The banner goes 108 pixels above the cursor cell when that cell is in the lower
                // half of the screen, and 108 pixels below it otherwise, and starts 40 pixels past
                // the right edge.
                if (cells[cursorRow2][cursorCol2].y > GameCore.screenHeight >> 1) {
                    nextRow = cells[cursorRow2][cursorCol2].y - 0x6C;
                } else {
                    nextRow = cells[cursorRow2][cursorCol2].y + 0x6C;
                }
                moveCount2 = GameCore.screenWidth + 40;
                if (endState == -1) {
                    frameDelay = 2;
                } else {
                    moveCount2 = -40;
                    frameDelay = 0;
                    popupTop = null;
                }
                animPos = 0;
                break;
            }
            case 2: {
                if (animPos < scoreSteps.length) {
                    int h = LayoutConstants.halfWidth;
                    // x = halfWidth + (screenWidth / 2 + 40) * percent / 100; with screenWidth 240
                    // and halfWidth 120, the steps 100, 60 and 1 give 280, 216 and 121.
                    moveCount2 = h + ((GameCore.screenWidth >> 1) + 40) * scoreSteps[animPos] / 100;
                    animPos++;
                } else {
                    // After all 8 steps, animPos is set back to 7 so that the slide out reads
                    // scoreSteps from its last entry.
                    animPos = scoreSteps.length - 1;
                    moveCount2 = LayoutConstants.halfWidth;
                    frameDelay = 4;
                }
                break;
            }
            case 4: {
                if (bestTime != 0) {
                    // The award effect is created once, placed under the value, and the value is
                    // saved in lastAward and then cleared, so renderPopup stops drawing the
                    // number.
                    ListItem effect = new ListItem();
                    effect.init(11, 19, moveCount2 - 25, nextRow + Font2.getLineHeight() - 4, 34, 6, bestTime);
                    popEntry(effect);
                    lastAward = bestTime;
                    bestTime = 0;
                }
                frameDelay = 6;
                break;
            }
            case 6: {
                if (animPos > 0) {
                    int hw = LayoutConstants.halfWidth;
                    // Mirrors the slide in toward the left; animPos counts 7 down to 1, so the
                    // distance grows from 1 to 60 percent, and at 0 the banner parks at -40 and
                    // goes idle.
                    moveCount2 = hw - ((GameCore.screenWidth >> 1) + 40) * scoreSteps[animPos] / 100;
                    animPos--;
                } else {
                    moveCount2 = -40;
                    frameDelay = 0;
                    popupTop = null;
                }
                break;
            }
        }
    }

    // Draws the banner: background band, one or two text lines and the value
    private void renderPopup(GraphicsWrapper graphics) {
        // Only the moving and awarding states draw anything.
        switch (frameDelay) {
            case 1: break;
            case 0: break;
            case 3: break;
            case 5: break;
            case 2:
            case 4:
            case 6: {
                int textBarH = animPos;
                graphics.setColor(0x3E0000); // dark red
                if (popupTop == null) {
                    // The band is centred 32 pixels below nextRow when there is no text and 17
                    // below it with text, and grows and shrinks with animPos.
                    graphics.fillRect(0, nextRow + 32 - (textBarH >> 1), GameCore.screenWidth, textBarH);
                } else {
                    graphics.fillRect(0, nextRow + 17 - (textBarH >> 1), GameCore.screenWidth, textBarH);
                }
                int textY = nextRow;
                Font2.setFont(GameCore.fonts[4]);
                if (popupTop != null) {
                    if (popupBottom != null) {
                        graphics.setColor(0xFFFFFF);
                        int totalH = Font2.getLineHeight();
                        // With two lines the first one starts half a line above nextRow, so the
                        // pair sits around it.
                        textY -= totalH >> 1;
                        Font2.drawString(popupTop, moveCount2, textY, 0x11);
                        textY += Font2.getLineHeight();
                        Font2.drawString(popupBottom, moveCount2, textY, 0x11);
                    } else {
                        Font2.drawString(popupTop, moveCount2, textY, 0x11);
                    }
                }
                // The value is drawn under the text; without any text it is placed 24 pixels below
                // nextRow.
                if (bestTime != 0) {
                    textY += Font2.getLineHeight() - 4;
                    if (popupTop == null && popupBottom == null) {
                        textY = nextRow + 32 - 8;
                    }
                    GameCore.drawNumber(bestTime, moveCount2 - 25, textY);
                }
                break;
            }
        }
    }

    // Draws the HUD elements selected by the flags bitfield
    private void renderHud() {
        GraphicsWrapper canvas = SpriteSet.getCanvas();
        SpriteSet sprite1 = SpriteLoader.sprites[15];
        // Slide-in offsets in modes 3 and 11
        int animOffX = 0, animOffY = 0, animOffYTimer = 0;
        // In mode 3 stage 4 the offsets shrink as animStep rises to 6, sliding the HUD parts in
        // (animStep 2 gives animOffX -44); in mode 11 stage 5 they grow with animStep, sliding the
        // parts out.
        if (mode == 3 && animStage == 4) {
            animOffX = -11 * (6 - animStep);
            animOffY = LayoutConstants.rowSpacing * (6 - animStep);
            animOffYTimer = LayoutConstants.buttonSpacing * (6 - animStep);
        } else if (mode == 11) {
            int step = (animStage == 5) ? animStep : 0;
            animOffX = -11 * step;
            animOffY = LayoutConstants.rowSpacing * step;
            animOffYTimer = LayoutConstants.buttonSpacing * step;
        }
        // === Reward counter and combo bar ===
        if (hasAnyBlockFlag(flags, 0x2000)) {
            sprite1.drawGroup(0, -1 + animOffX, 0, 0);
            // While the reward is counting up, each frame adds shakeStep, clamps the delta at 0,
            // and flashes the band behind the number between two colours every 2 flashTick ticks.
            if (lastDelta < 0) {
                lastDelta += shakeStep;
                if (lastDelta > 0) {
                    lastDelta = 0;
                    shakeStep = 0;
                }
                if (flashTick % 4 < 2) canvas.setColor(0xFFCF00);
                else canvas.setColor(0xFF6300);
                canvas.fillRect(33, 5, 83, 15);
            }
            GameCore.drawNumber((long) (baseReward + lastDelta), 34 + animOffX, 6);
            if (bufferSize > 0) {
                sprite1.drawGroup(3 + (bufferSize % 6), -1, 0, 0);
                if (animating) {
                    animator2.draw(-1, 0, 0);
                }
                drawNumber((long) bufferSize, 15, 12);
                // The bar is 1.2 times barWidth, in integers, and starts at x 18, but the clip
                // rectangle begins at x 33, so the first 15 pixels stay hidden; the old clip is
                // restored afterward so later drawing is not cut.
                int barHeight = barWidth * 12 / 10;
                int clipX = 33, clipY = 24, clipW = 78, clipH = 9;
                // Save existing clip bounds before modifying
                int savedClipX = canvas.getClipX();
                int savedClipY = canvas.getClipY();
                int savedClipWidth = canvas.getClipWidth();
                int savedClipHeight = canvas.getClipHeight();
                canvas.setClipRect(clipX, clipY, clipW, clipH);

                canvas.setColor(0xFF7800);
                canvas.fillRect(18, 24, barHeight, 9);
                canvas.setColor(0xFFF6D4);
                canvas.fillRect(18, 25, barHeight, 1);
                canvas.setColor(0xFFB757);
                canvas.fillRect(18, 26, barHeight, 6);
                canvas.setColor(0xFF7800);
                canvas.fillRect(18, 27, barHeight, 4);
                canvas.setClipRect(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
            }
        }
        // === Left/right counters ===
        else if (hasAnyBlockFlag(flags, 0x4)) {
            int leftSprite, rightSprite;
            // Mode 3 fixes the offset; autoMatch slides the counters left by 6 per frame to -22,
            // and otherwise they slide right to 10, running from -22 through -16, -10, -4, 2, 8
            // and 14 before clamping.
            if (mode == 3) {
                slideOffset = -6;
                leftSprite = 12;
                rightSprite = 14;
            } else if (autoMatch) {
                leftSprite = 12;
                rightSprite = 15;
                if (slideOffset > -22) slideOffset -= 6;
                else slideOffset = -22;
            } else {
                leftSprite = 13;
                rightSprite = 14;
                if (slideOffset < 10) slideOffset += 6;
                else slideOffset = 10;
            }
            int leftX = 32 + slideOffset;
            int rightX = 140 + slideOffset;
            int leftSpriteY = 32;
            int leftTextX = leftX + 28;
            int leftTextY = leftSpriteY + 6;
            int rightTextX = rightX + 12;
            int rightTextY = leftSpriteY + 6;
            sprite1.drawGroup(leftSprite, leftX, leftSpriteY, 0);
            sprite1.drawGroup(rightSprite, rightX, leftSpriteY, 0);
            SpriteSet innerSprite = SpriteLoader.sprites[88];
            innerSprite.drawGroup(0, leftX, leftSpriteY, 0);
            GameCore.drawNumber((long) leftValue, leftTextX, leftTextY);
            GameCore.drawNumber((long) rightValue, rightTextX, rightTextY);
            // The right inner sprite is replaced by the first flag found among 0x400, 0x800 and
            // 0x1000, and otherwise stays sprite 88.
            if (hasBlockFlag(flags, 0x400)) {
                innerSprite = SpriteLoader.sprites[89];
            } else if (hasBlockFlag(flags, 0x800)) {
                innerSprite = SpriteLoader.sprites[90];
            } else if (hasBlockFlag(flags, 0x1000)) {
                innerSprite = SpriteLoader.sprites[91];
            }
            innerSprite.drawGroup(0, rightX, leftSpriteY, 0);
        }
        // === Counter label ===
        if (hasBlockFlag(flags, 0x8)) {
            sprite1.drawGroup(2, LayoutConstants.buttonLeftX + animOffYTimer, 0, 0);
            Font2.setFont(GameCore.fonts[0]);
            SpriteSet digitSprite = SpriteLoader.sprites[52];
            digitSprite.drawGroup(0, LayoutConstants.buttonRowY1 + animOffYTimer, 3, 0);
            String numStr = new StringBuffer(": ").append(pendingA).toString();
            SDKString pauseStr = new SDKString(new String(numStr));
            System.out.println(pauseStr + "1111111");
            canvas.setColor(0xFFFFFF);
            Font2.drawString(pauseStr, LayoutConstants.buttonRowY2 + animOffYTimer, 8, 0x14);
        }

        // === Indicator row ===
        if (hasBlockFlag(flags, 0x40)) {
            sprite1.drawGroup(1, 195 + animOffYTimer, 2, 0);
            // Draws comboCount indicators from sprite sets 45 + comboBase onward, all at the same
            // spot, using group 9 where the matching comboMask bit is set and group 28 where it is
            // not.
            int spriteIdx = 45 + comboBase;
            for (int i = 0; i < comboCount; i++) {
                SpriteSet digitSprite = SpriteLoader.sprites[spriteIdx + i];
                boolean isFilled = (comboMask & (1 << i)) != 0;
                if (isFilled) digitSprite.drawGroup(9, 204 + animOffYTimer, 2, 0);
                else digitSprite.drawGroup(28, 204 + animOffYTimer, 2, 0);
            }
        }
        // === Status ===
        if (hasBlockFlag(flags, 0x200)) {
            canvas.setColor(0x9F9333);
            drawStatus();
        }
        // === Icons, footer text and timer bar ===
        if (hasBlockFlag(flags, 0x4000)) {
            // seconds = 5 - (elapsedMs / 1000 - 1) / 50, floored at 0; 120000 ms gives 119 / 50 =
            // 2 and so 3 icons, and under one second Java's truncating division gives the full 5.
            short seconds = (short) (5 - (int) ((elapsedMs / 1000L - 1L) / 50L));
            if (seconds < 1) seconds = 0;
            boolean typeing = (mode == 4);
            // The countdown flash shows only in mode 4, in the last 5 seconds of each 50-second
            // period, and on alternate 250 ms spans, since bit 1 of deadline / 125 flips every 250
            // ms.
            boolean tick = (elapsedMs / 1000L % 50L) >= 45L && (deadline / 125L & 2L) == 0L;
            boolean showCountdown = typeing & tick;
            sprite1.drawGroup(16, 162 + animOffYTimer, 1, 0);
            if (!showCountdown || seconds == 0) {
                GameCore.drawDigits(footerText.toString(), 194 + animOffYTimer, 21);
            }
            SpriteSet iconSprite = SpriteLoader.sprites[9];
            for (int i = 0; i < 5; i++) {
                iconSprite.drawGroup(20, 165 + animOffYTimer + (i * 13) + 3, 4, 0);
                if (i < seconds) {
                    iconSprite.drawGroup(21, 165 + animOffYTimer + (i * 13) + 3, 4, 0);
                }
                if (i == seconds - 1 && showCountdown) {
                    iconSprite.drawGroup(20, 165 + animOffYTimer + (i * 13) + 2, 4, 0);
                }
            }
            SpriteSet panelSprite = SpriteLoader.sprites[16];
            panelSprite.drawGroup(0, LayoutConstants.menuX, LayoutConstants.topY + animOffY, 0);
            // The bar is up to 120 pixels wide when deadline equals maxTime, drawn in 2-pixel
            // segments; deadline 30000 against maxTime 60000 gives 60 pixels and 30 segments.
            int timerWidth = (int) ((deadline * 120L) / (long) maxTime);
            if (timerWidth < 0) timerWidth = 0;
            if (timerWidth > 0) {
                int segCount = timerWidth >> 1;
                int timerSprite;
                // Blink the bar during the last five seconds
                if (mode != 3 && deadline - 5000L < 0L && (deadline / 125L & 2L) == 0L) {
                    timerSprite = 20;
                    alarmOn = true;
                } else {
                    timerSprite = 18;
                    alarmOn = false;
                }
                int tx = LayoutConstants.menuX + 13;
                int ty = LayoutConstants.topY + 6 + animOffY - 1;
                for (int i = 0; i < segCount; i++) {
                    panelSprite.drawGroup(timerSprite, tx, ty, 0);
                    tx += 2;
                }
                // Bonus time, drawn back from the end of the bar
                if (bonusMs > 0L) {
                    int remainW = (int) ((bonusMs * 120L) / maxTime);
                    if (remainW < 0) remainW = 0;
                    int remainSegs = (remainW >> 1) + 1;
                    for (int i = 0; i < remainSegs; i++) {
                        panelSprite.drawGroup(19, tx, ty, 0);
                        tx -= 2;
                    }
                }
            }
            // Returns early, so the 0x80 secondary HUD is skipped whenever the 0x4000 bit is set.
            return;
        }
        if (hasBlockFlag(flags, 0x80)) {
            drawSecondaryHud();
        }
    }
}
