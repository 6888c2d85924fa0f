/*
 * Runs one puzzle board's per-frame logic and drawing: a game clock, a combo bar that pays a
 * reward when drained, a transient popup, and a queue of one-shot messages with a pointer
 * animation. updateTimer advances the clocks by each frame's elapsed milliseconds and may switch
 * states. updatePopup steps the popup through its phases, and paint chooses the layers to draw
 * from the current screen value. The static bit masks bonusCount and awesome2 keep each message to
 * one queue entry and one showing: addEvent enqueues, popEvent dequeues into triggerFlag, and
 * triggerFlag lays out the text and switches to screen 5. Cells sit in cells[row][col] on a
 * 27-unit grid starting at boardX/boardY.
 */
package unnamed;

public final class GameBoard
{
    public boolean draw1 = false;
    public static final short[] cellFlags = {8577, 8579, 1412, 2436, 4484, 8609, 8585, 8593, 8641, 512, 512, 512, 512, 24960};
    public static final int[] itemFlags = {15, 15, 15, 7, 7, 274, 82, 274, 7, 7, 7, 7, 7, 15, 7, 18, 130, 274, 305, 305, 305,
            305, 305, 305, 305, 305, 305, 305, 305, 305, 305, 305, 305, 305};
    public static final byte[] stepCounts = {3, 64, 5, 32, 19, 8, 3, 3, 3};
    public static final short[] textIds = {362, 363, 364, 365, 366, 367, 368, 369, 370, 371, 372, 373, 374, 375, 376, 377,
            378, 379, 380, 381, 382, 383, 384, 385};
    private short[] menuTextIds = {152, 153, 154, 155};
    public static final byte[] levelData;
    public static final short[] frameIds;
    /**
     * When 3, updateTimer counts elapsedMs up and deadline down; any other value makes it count
     * startTime up toward maxTime.
     */
    public byte mode = -1;
    private byte cellA;
    private byte cellB;
    private byte cellC;
    private byte cellD;
    private byte flags;
    private int dialogSelection;
    /**
     * Upper bound for startTime; in mode 3, a deadline at or above it ends the run with endState
     * 0.
     */
    private long maxTime = 0L;
    public static int boardX;
    public static int boardY;
    private Actor[][] cells;
    private int boardRows = 0;
    private int boardCols = 0;
    private int screen;
    /**
     * Set to 1 when a mode-3 run ends, so updateBar drains the bar in fixed 1000 ms steps instead
     * of frame time.
     */
    private int fastForward = -1;
    private byte introStep;
    private int loadProgress = 0;
    private int introCount;
    public int count = 0;
    private boolean draw;
    public static int tick;
    private long startTime;
    /**
     * In mode 3 it drops by frame time only while below maxTime; reaching zero ends the run with
     * endState 1.
     */
    private long deadline;
    private long elapsedMs;
    private long firstPlayTime;
    /**
     * Length in ms of one timer segment; it must be at least 3, because updateTimer divides by
     * tickInterval / 3.
     */
    private int tickInterval;
    private int hintRow;
    private int hintCol;
    /**
     * Values 1 and 3 make a closing popup switch to screen 10.
     */
    private int outcome;
    /**
     * 0 means no popup; 1 moves to 2 after three ticks; 2 lasts until a timeout or a key; 3 closes
     * after three ticks and returns to 0.
     */
    private int popupState = 0;
    /**
     * When 1, the popup waits for a key instead of timing out.
     */
    private int popupMode = 0;
    private int popupType;
    private int popupSize;
    private int popupGrowth;
    private int popupColor;
    /**
     * Records the key group that closed a key-driven popup, 0 or 1; it starts at -1.
     */
    private int popupChoice = -1;
    private int popupOffset;
    private int popupSpeed;
    private int popupTicks;
    /**
     * 0 lets the clock run, 1 waits 30 s on counter, and 2 plays the bomb animation before
     * returning to 0.
     */
    private byte subState;
    private byte hintState;
    private long hintTime;
    private long counter;
    /**
     * 0 on screen 3, 2 between segment boundaries, 3 on the frame a boundary is crossed, and 4
     * once time is up.
     */
    private long tickPhase;
    private Animation bomb;
    private Animation timerIcon;
    private int rewardOffset = 0;
    private int rewardStep = 0;
    private int rewardTotal = 0;
    private int bestCombo = 0;
    private int combo = 0;
    private boolean sAlarm = false;
    private int lastFlag = -1;
    private int boxIndexB = -1;
    public static final int[] flagOrder;
    private SDKString panelTitle;
    public static final int[] bonusValues;
    /**
     * 0 fills the bar, 1 drains it, 2 pays the reward, 3 refills it, and -1 (set after a payout)
     * is ignored by updateBar.
     */
    private byte bufferState;
    /**
     * Bar fill from 0 to 78, derived from barTime over a 4000 ms span.
     */
    private int barValue = 0;
    private long barTime;
    private boolean overWall;
    private static final int[] boostMenuIds;
    private final int[] helpTextIds = {24, 476};
    private final String[] menuLabels = {"One Move Win", "Score Boost(+5000)", "Gold Coin (+10)", "Timer Stop"};
    private int boostIndex = 0;
    private int menuSelect = 0;
    private SDKString headerText = new SDKString();
    private SDKString footerText = new SDKString();
    private short[] dialogLines = null;
    private short[] panelLines;
    private SDKString panelFooter = null;
    public boolean finished = false;
    private boolean hasHint = false;
    private int endState = -1;
    private SDKString listText;
    private short[] fontWidths;
    private int lineCount;
    private short[] menuLines;
    /**
     * Bits of the messages that triggerFlag may show; awesome2 holds the bits already shown.
     */
    public static int tMove;
    public static int awesome2;
    public static int currentFlag;
    public static boolean currentFlagForced;
    public static int messageId;
    public static SDKString cache;
    public boolean allowMove = true;
    public int baseY = LayoutConstants.midY2;
    public int direction = 1;
    public int animIndex = -1;
    public int speed = 1;
    public int animX = 0;
    public int animY = 0;
    public int animFlags = 0;
    public int hintTargetCol = 0;
    public int hintTargetRow = 0;
    public int hintSide = 0;
    /**
     * Holds the text-box height that triggerFlag computes from the line count.
     */
    public int animDuration = 70;
    public boolean messageDone = false;
    public int tilesRemoved = 0;
    public static int samplingFreq;
    /**
     * Bits currently queued in eventQueue, so the same bit is never queued twice.
     */
    public static int bonusCount;
    /**
     * Each entry is {bit, x, y}; addEvent fills at most 9 of the 10 slots.
     */
    public int[][] eventQueue = new int[10][];
    public int moveCount = 0;
    public static int stateFlags;
    /**
     * Last warning threshold shown (60000, 30000 or 10000), so each warning fires once.
     */
    public int puvTimer = 0;
    public final short[] scoreSteps = {100, 60, 30, 10, 5, 3, 2, 1};
    public final short[] bigFrames;
    public final short[] palette;
    public final short[] coinTable;
    public int nextRow;
    public int nextCol;

    /**
     * Called once per frame; popupTicks counts frames, and the phase changes happen through
     * setPopupState.
     */
    private void updatePopup()
    {
        if(popupState != 0)
        {
            popupTicks++;
            if(popupState == 1)
            {
                if(popupTicks > 3)
                    setPopupState(2, 2);
            } else
            if(popupState == 3)
            {
                if(popupTicks > 3)
                {
                    if(outcome == 1 || outcome == 3)
                        setScreen(10);
                    setPopupState(0, 2);
                }
            } else
            if(popupState == 2)
            {
                // Timed closing applies only when the popup is not key-driven and the screen is
                // not 11; type 3 stays 15 ticks, the others 5.
                if(popupMode != 1 && screen != 11)
                {
                    int limit = popupType == 3 ? 15 : 5;
                    if(popupTicks > limit)
                        setPopupState(3, 2);
                }
                // Type 2 pulses through a new size every two ticks; for example, popupTicks 8
                // gives (8 >> 1) % 5 = 4, so size 18.
                if(popupType == 2)
                {
                    // Growth is zeroed so that the size set below is not changed by the per-frame
                    // growth step.
                    popupGrowth = 0;
                    // pulse through three sizes and colours
                    switch((popupTicks >> 1) % 5)
                    {
                    case 0:
                    case 3:
                        popupColor = 4194304;
                        popupSize = 16;
                        break;

                    case 1:
                    case 2:
                        popupColor = 3342336;
                        popupSize = 14;
                        break;

                    case 4:
                        popupColor = 4724480;
                        popupSize = 18;
                        break;

                    default:
                        break;
                    }
                }
            }
            // A key-driven popup checks the first key group first, so it wins with choice 0 if
            // both groups are held; the other group gives choice 1.
            if(popupMode == 1 && popupState != 3)
            {
                if(!Keys.isKeyPressed(4112) && !Keys.isKeyPressed(32))
                {
                    if(Keys.isKeyPressed(524352))
                    {
                        setPopupState(3, 2);
                        popupChoice = 1;
                    }
                } else
                {
                    setPopupState(3, 2);
                    popupChoice = 0;
                }
            }
            // Offset and size drift every frame in every phase; the size is clamped so it never
            // goes negative.
            popupOffset += popupSpeed;
            popupSize += popupGrowth;
            if(popupSize < 0)
                popupSize = 0;
        }
    }

    /**
     * Entering 1 restarts the 30 s counter; entering 2 plays sound 14 and starts the bomb
     * animation from sprite set 13. Entering 0 only stores the value.
     */
    private void setSubState(byte subState)
    {
        this.subState = subState;
        if(this.subState != 0)
        {
            if(this.subState == 1)
            {
                counter = 0L;
                return;
            }
            if(this.subState == 2)
            {
                GameCore.gameView.play(14);
                bomb.play(SpriteLoader.sprites[13], 0, true, false, false);
            }
        }
    }

    /**
     * Resetting hintTime makes it measure the time since the last change of hint state.
     */
    private void setHintState(byte hintState)
    {
        this.hintState = hintState;
        hintTime = 0L;
    }

    /**
     * l1 is the frame's elapsed time in ms; the clock advances only in subState 0, and the other
     * sub-states run their own timers.
     */
    private void updateTimer(long l1)
    {
        if(mode == 3)
        {
            // Ends the run once when deadline reaches maxTime; endState 0 keeps it from firing
            // again, and the bar starts draining.
            if(deadline >= maxTime && endState != 0)
            {
                firstPlayTime = 0L;
                setBufferState((byte)1);
                endState = 0;
                setState2(0);
                fastForward = 1;
                setState(4);
                return;
            }
            // Negative times are clamped to 0; for example, elapsedMs 75500 gives 75 s and the
            // footer "01:15".
            int seconds = Math.max(0, (int)(elapsedMs / 1000L));
            int k1 = seconds / 60;
            int l1_1 = seconds % 60;
            footerText = new SDKString((new StringBuffer()).append(k1 < 10 ? "0" : "").append(k1).append(":").append(l1_1 < 10 ? "0" : "").append(l1_1).toString());
            if(subState == 0)
            {
                elapsedMs += l1;
                // firstPlayTime decays four times faster than real time and stops at 0.
                firstPlayTime -= l1 << 2;
                if(firstPlayTime < 0L)
                    firstPlayTime = 0L;
                // A deadline at or above maxTime is frozen here and handled by the check above on
                // the next frame.
                if(deadline < maxTime)
                    deadline -= l1;
                // hasHint makes the timeout ending fire once; deadline is pinned at 0 and endState
                // becomes 1.
                if(deadline <= 0L && !hasHint)
                {
                    hasHint = true;
                    deadline = 0L;
                    endState = 1;
                    setState2(3);
                    fastForward = 1;
                    setState(4);
                    return;
                }
            }
        } else
        if(subState == 0)
        {
            // Once startTime reaches maxTime it stays clamped and nothing below runs for subState
            // 0.
            if(startTime >= maxTime)
            {
                startTime = maxTime;
                return;
            }
            startTime += l1;
            long remaining = maxTime - startTime;
            // Because remaining + l1 is last frame's remaining, different quotients mean a segment
            // boundary was crossed; for example, with an interval of 5000 going from 10200 to 9900
            // gives 2 then 1, so phase 3. A phase of 0 skips that check for one frame.
            if(screen == 3)
                tickPhase = 0L;
            else
            if(tickPhase != 0L && (remaining / tickInterval != (remaining + l1) / tickInterval || startTime >= maxTime))
                tickPhase = 3L;
            else
                tickPhase = 2L;
            timerIcon.advance();
            SpriteSet spriteset = SpriteLoader.sprites[16];
            if(tickPhase == 2L)
            {
                // Picks a frame from the third of the current segment; for example, interval 6000
                // and remaining 10000 give 4000 / 2000 = 2, so frame 2.
                int third = (int)(remaining % tickInterval) / (tickInterval / 3);
                if(third == 1)
                    timerIcon.play(spriteset, 3, false, true, false);
                else
                if(third == 2)
                    timerIcon.play(spriteset, 2, false, true, false);
                else
                    timerIcon.play(spriteset, 0, false, true, false);
            } else
            if(tickPhase == 3L)
            {
                // Spawns a Cloud at the slot of the segment just used up, 10 units per slot; for
                // example, ticks 1 with time left gives slot 2 at menuX + 33.
                int ticks = (int)(remaining / tickInterval);
                int pending = startTime >= maxTime ? 0 : 1;
                ListItem item = new ListItem();
                item.init(13, 16, LayoutConstants.menuX + 13 + (ticks + pending) * 10, LayoutConstants.topY + 6, 0, 0, 0);
                addAny(item);
                if(startTime >= maxTime)
                    tickPhase = 4L;
                else
                    tickPhase = 2L;
            }
            // The hint state toggles around the 20 s mark, and hintTime accumulates only while it
            // is 1.
            if(hintState == 1)
            {
                hintTime += l1;
                if(remaining >= 20000L)
                    setHintState((byte)0);
            } else
            if(hintState == 0 && remaining < 20000L)
                setHintState((byte)1);
            // Warnings at 60, 30 and 10 s left each fire once via puvTimer; if time jumps past
            // several thresholds, only the lowest is shown, e.g. remaining 25000 from puvTimer 0
            // gives text 523.
            if(remaining < 60000L)
            {
                int textId = -1;
                if(remaining < 10000L)
                {
                    if(puvTimer != 10000)
                    {
                        puvTimer = 10000;
                        textId = 524;
                    }
                } else
                if(remaining < 30000L)
                {
                    if(puvTimer != 30000)
                    {
                        puvTimer = 30000;
                        textId = 523;
                    }
                } else
                if(remaining < 60000L && puvTimer != 60000)
                {
                    puvTimer = 60000;
                    textId = 522;
                }
                if(textId != -1)
                {
                    Font2.setFont(GameCore.fonts[4]);
                    System.out.println((new StringBuffer()).append(headerText).append("m_tempSDKString").toString());
                    Font2.loadText(textId, headerText);
                    // The result's first entry is the line count and the following entries are
                    // character offsets of the lines.
                    fontWidths = Font2.wrapText(headerText, null, LayoutConstants.centerX2 - 20, (short)124);
                    lineCount = fontWidths[0];
                    // Multi-line text goes out as two pieces, from the first offset to the second
                    // and from the second to the second-to-last; single-line text is queued whole.
                    if(lineCount >= 2)
                    {
                        showSplitMessage(headerText.substring(fontWidths[1], fontWidths[2]), headerText.substring(fontWidths[2], fontWidths[fontWidths.length - 2]), 0);
                        return;
                    }
                    queueItem(textId, 0);
                    return;
                }
            }
        } else
        if(subState == 1)
        {
            // After 30 s in subState 1 it arms the bomb, stores the markMatches(2) result in draw1
            // and switches to state 3.
            counter += l1;
            if(counter > 30000L)
            {
                counter = 0L;
                setSubState((byte)2);
                draw = false;
                draw1 = markMatches(2);
                setState(3);
                return;
            }
        } else
        if(subState == 2)
        {
            // The clock pauses once the bomb animation has finished playing, then timing resumes
            // in subState 0.
            bomb.advance();
            if(!bomb.playing)
            {
                setPaused(true);
                setSubState((byte)0);
            }
        }
    }

    /**
     * Does nothing unless flags has bit 8192; each state resets barTime and barValue to the bar's
     * start point.
     */
    private void setBufferState(byte byte0)
    {
        if(!hasBlockFlag(flags, 8192))
            return;
        bufferState = byte0;
        if(bufferState == 0)
        {
            barTime = 0L;
            barValue = 0;
            return;
        }
        if(bufferState == 1)
        {
            barTime = 0L;
            barValue = 78;
            return;
        }
        // State 3 keeps the current barTime so that the refill starts where the bar stands.
        if(bufferState == 3)
            return;
        if(bufferState == 2)
        {
            try
            {
                // The payout records the best combo and adds computeReward(combo); for example, a
                // reward of 200 gives rewardOffset -200 and rewardStep 50.
                if(bestCombo < combo)
                    bestCombo = combo;
                int reward = computeReward(combo);
                rewardTotal += reward;
                rewardOffset = -reward;
                rewardStep = reward >> 2;
                // -1 leaves updateBar idle until a new state is set.
                bufferState = (byte)-1;
                barValue = 0;
                updateScore();
                return;
            }
            catch(Exception exception)
            {
                System.out.println((new StringBuffer("buffer over eeeeeeee:")).append(exception).toString());
            }
            return;
        }
    }

    /**
     * l is the frame time; only states 0, 1 and 3 move the bar.
     */
    private void updateBar(long l)
    {
        if(!hasBlockFlag(flags, 8192))
            return;
        try
        {
            // Filling ignores frame time and takes four calls: barTime 1000 gives barValue 1000 *
            // 78 / 4000 = 19, and 4000 gives 78.
            if(bufferState == 0 && barTime != 4000L)
            {
                if(barTime < 4000L)
                    barTime += 1000L;
                else
                    barTime = 4000L;
                barValue = (int)((barTime * 78L) / 4000L);
                return;
            }
            if(bufferState == 1)
            {
                // Draining uses frame time, or 1000 per call after a run ends; for example,
                // barTime 3000 gives 78 - 58 = 20. At 4000 the bar is empty and the reward is
                // paid.
                barTime += fastForward == 1 ? 1000L : l;
                if(barTime > 4000L)
                    barTime = 4000L;
                barValue = (int)(78L - (barTime * 78L) / 4000L);
                if(barTime >= 4000L)
                    setBufferState((byte)2);
                return;
            }
            if(bufferState == 3)
            {
                // The value is computed before barTime drops, so it lags one call; once barTime
                // reaches 0 the bar is pinned full at 78.
                barValue = (int)(78L - (barTime * 78L) / 4000L);
                if(barTime > 0L)
                    barTime -= 1000L;
                else
                {
                    barTime = 0L;
                    barValue = 78;
                }
                return;
            }
        }
        catch(Exception exception) { }
    }

    /**
     * Draws by screen value; flag records whether a branch already drew the HUD, so the fallback
     * at the end draws it only for the branches that did not.
     */
    public final void paint(GraphicsWrapper g)
    {
        boolean flag = false;
        switch(screen)
        {
        case 2: // '\002'
            g.setColor(0);
            g.fillRect(0, 0, GameCore.screenWidth, GameCore.screenHeight);
            GameCore.drawScreenFrame(true);
            Font2.setFont(GameCore.fonts[0]);
            // Screen 2 shows a text panel above a progress bar split into 16 steps.
            int i = GameCore.screenWidth - 8;
            GameCore.drawTextBoxWithNumber(g, 4, 54, i, GameCore.screenHeight - 44 - 24 - 12 - 20, panelLines, panelTitle, panelFooter, 0, 0, 0x2a1706, 0xb3951f, 0, sAlarm, lastFlag, true, false);
            int j = GameCore.screenHeight - 24 - 12 - 5;
            g.setColor(0xb3951f);
            g.drawRect(4, j, i, 12);
            g.drawRect(5, j + 1, i - 2, 12);
            int k = i - 5;
            // Each step is k / 16 wide; for example, k = 227 gives 14 per step, so progress 3
            // fills 56. The last step uses the full k to cover the rounding gap (224 versus 227).
            int l = (loadProgress + 1) * (k / 16);
            if(loadProgress + 1 == 16)
                l = k;
            g.fillRect(7, j + 3, l, 8);
            if(loadProgress + 1 != 16)
            {
                SDKString t2 = new SDKString("");
                Font2.setFont(GameCore.fonts[0]);
                Font2.loadText(6, t2);
                Font2.drawString(t2, GameCore.screenWidth >> 1, GameCore.screenHeight - Font2.getLineHeight() - 1 + 3, 17);
            }
            break;

        case 3: // '\003'
            drawHeader();
            drawStage(g);
            renderPopup(g);
            break;

        case 4: // '\004'
            drawHeader();
            renderHud();
            drawCursor(0);
            drawCells();
            flag = true;
            drawHud();
            setMarkersActive(Keys.isKeyDown(131072));
            drawPointer();
            refreshAll();
            renderPopup(g);
            drawPrompt(g);
            break;

        case 5: // '\005'
            render(g);
            break;

        case 6: // '\006'
            drawHeader();
            renderHud();
            drawCursor(0);
            drawCells();
            renderPopup(g);
            drawMenu(g, boostMenuIds, boostIndex, 611);
            break;

        case 7: // '\007'
            drawHeader();
            renderHud();
            drawCursor(0);
            drawCells();
            drawPointer();
            refreshAll();
            renderPopup(g);
            flag = true;
            drawHud();
            drawStats(g);
            break;

        default:
            break;

        case 9: // '\t'
            drawClearScreen(g);
            break;

        case 10: // '\n'
            drawHeader();
            renderHud();
            drawCursor(0);
            drawCells();
            flag = true;
            drawHud();
            setMarkersActive(false);
            renderPopup(g);
            drawPrompt(g);
            break;

        case 11: // '\013'
            drawHeader();
            // Intro screen 11 switches from the base cursor layer to repeated overlays at step 6,
            // drawing fewer overlays as introCount grows.
            if(introStep < 6)
            {
                renderHud();
                drawCursor(0);
            }
            if(introStep == 6)
            {
                for(int i1 = 0; i1 < 6 - introCount; i1++)
                    drawCursor(1);

            }
            drawCells();
            flag = true;
            drawHud();
            setMarkersActive(false);
            refreshAll();
            renderPopup(g);
            drawPrompt(g);
            break;

        case 12: // '\f'
            drawHeader();
            renderHud();
            renderPopup(g);
            drawCursor(0);
            drawCells();
            paintItem(g, boxIndexB);
            break;

        case 14: // '\016'
            drawHeader();
            renderHud();
            renderPopup(g);
            drawCursor(0);
            drawCells();
            drawMenu(g, helpTextIds, menuSelect, 57);
            break;

        case 15: // '\017'
            drawHeader();
            renderHud();
            renderPopup(g);
            drawCursor(0);
            drawCells();
            paintDialog(g);
            break;

        case 16: // '\020'
            drawHeader();
            renderHud();
            renderPopup(g);
            drawCursor(0);
            drawCells();
            drawTextBox(g);
            break;

        case 17: // '\021'
            drawHeader();
            renderHud();
            drawCursor(0);
            drawCells();
            setMarkersActive(false);
            refreshAll();
            renderPopup(g);
            drawPrompt(g);
            break;

        case 18: // '\022'
            drawInfo(g);
            break;

        case 19: // '\023'
            drawHeader();
            renderHud();
            renderPopup(g);
            drawCursor(0);
            drawCells();
            drawLabelMenu(g, menuLabels, menuSelect);
            break;
        }
        if(!flag)
            drawHud();
    }

    /**
     * dialogLines[0] is the line count; for example, a font height of 12 gives lineHeight 14, and
     * three lines give a box of 102, centred vertically.
     */
    public final void paintDialog(GraphicsWrapper g)
    {
        Font2.setFont(GameCore.fonts[0]);
        int lineHeight = Font2.getLineHeight() + 2;
        int titleHeight = lineHeight << 1;
        int boxHeight = 60 + lineHeight * dialogLines[0];
        int top = (GameCore.screenHeight >> 1) - (boxHeight >> 1);
        g.setColor(0x1a1008);
        g.fillRect(0, top, GameCore.screenWidth, boxHeight);
        g.setColor(0xb3951f);
        g.drawRect(-2, top, GameCore.screenWidth + 2, boxHeight);
        Font2.setFont(GameCore.fonts[0]);
        Font2.loadText(60, listText);
        Font2.drawString(listText, GameCore.screenWidth >> 1, top + 2, 17);
        Font2.setFont(GameCore.fonts[0]);
        // The list starts two line heights below the top, under the title loaded from text 60.
        GameCore.drawTextBoxIdsWithNumber(g, 4, top + titleHeight, GameCore.screenWidth - 8, 100, dialogLines, -1, dialogSelection, 0, 0, 0x2a1706, 0xb3951f, 1, sAlarm, lastFlag, false, false);
    }

    /**
     * menuLines[0] is the line count, and two extra line heights leave room for the title band;
     * drawLines starts at entry 1.
     */
    private void paintMenu(GraphicsWrapper g, int titleId, int textId)
    {
        Font2.setFont(GameCore.fonts[0]);
        int fontHeight = Font2.getLineHeight();
        int lineHeight = fontHeight + 2;
        int boxHeight = lineHeight * (menuLines[0] + 2);
        int top = (GameCore.screenHeight >> 1) - (boxHeight >> 1);
        g.setColor(0x1a1008);
        g.fillRect(0, top, GameCore.screenWidth, boxHeight);
        g.setColor(0xb3951f);
        g.fillRect(0, top, GameCore.screenWidth, fontHeight);
        g.setColor(0xb3951f);
        g.drawRect(-2, top, GameCore.screenWidth + 2, boxHeight);
        Font2.setFont(GameCore.fonts[0]);
        Font2.loadText(titleId, listText);
        g.setColor(0xffffff);
        Font2.drawString(listText, GameCore.screenWidth >> 1, top, 17);
        Font2.setFont(GameCore.fonts[0]);
        Font2.loadText(textId, listText);
        Font2.drawWrapped(listText, menuLines, 1, menuLines[0], GameCore.screenWidth >> 1, top + (lineHeight >> 1) + lineHeight, 17);
    }

    private void drawHeader()
    {
      // Draws group cellB of sprite set cellA at the screen origin.
      SpriteSet spriteset = SpriteLoader.sprites[cellA];
      spriteset.drawGroup(cellB, 0, 0, 0);
    }

    /**
     * Draws group cellD + i centred on the board; for example, 8 columns at 27 units put the
     * centre 108 units right of boardX. overWall adds group cellD + 2 at the same spot.
     */
    private void drawCursor(int i)
    {
      SpriteSet spriteset = SpriteLoader.sprites[cellC];
   spriteset.drawGroup(cellD + i, boardX + 0 + (boardCols * 27 >> 1), boardY + (boardRows * 27 >> 1), 0);
        if(overWall)
            spriteset.drawGroup(cellD + 2, boardX + 0 + (boardCols * 27 >> 1), boardY + (boardRows * 27 >> 1), 0);
    }

    /**
     * Builds the intro in layers by introStep: cells from 1, flood-filled cells at 2, introCount
     * overlays at 3, the base cursor and HUD from 4, markers off from 5, and the prompt at 8 and
     * 9.
     */
    private void drawStage(GraphicsWrapper g)
    {
        if(introStep >= 4)
            renderHud();
        if(introStep >= 1)
            drawCells();
        if(introStep == 3)
        {
            for(int i = 0; i < introCount; i++)
                drawCursor(1);

        } else
        if(introStep > 3)
            drawCursor(0);
        if(introStep >= 5)
            setMarkersActive(false);
        if(introStep == 2)
            drawBombSprites();
        if(introStep == 8 || introStep == 9)
            drawPrompt(g);
        refreshAll();
    }

    private void drawCells()
    {
        for(int i = 0; i < boardRows; i++)
        {
            for(int j = 0; j < boardCols; j++)
                cells[i][j].draw();

        }

    }

    /**
     * Redraws only flood-filled cells, on top of the full cell pass, during intro step 2.
     */
    private void drawBombSprites()
    {
        for(int i = 0; i < boardRows; i++)
        {
            for(int j = 0; j < boardCols; j++)
                if(cells[i][j].isBusy())
                    cells[i][j].draw();

        }

    }

    private void setMarkersActive(boolean active)
    {
        // Visits rows from bottom to top, left to right within each row.
        for(int i = boardRows - 1; i >= 0; i--)
        {
            for(int j = 0; j < boardCols; j++)
                cells[i][j].animation.setActive(active);

        }

    }

    /**
     * ai is {bit, x, y}; with sound off, only the 0x400000 text event passes. The bit is recorded
     * even when the queue is full and the entry is dropped.
     */
    private void addEvent(int ai[])
    {
        if(!GameCore.isSoundOn() && ai[0] != 0x400000)
            return;
        if((bonusCount & ai[0]) != 0)
        {
            return;
        } else
        {
            bonusCount |= ai[0];
            if(moveCount < 9)
            {
                eventQueue[moveCount] = ai;
                moveCount++;
            }
            return;
        }
    }

    /**
     * Takes the oldest entry: its x and y become the pointer position before triggerFlag, which
     * may overwrite them for some bits. The rest shift down one slot.
     */
    private void popEvent()
    {
        if(moveCount > 0)
        {
            animX = eventQueue[0][1];
            animY = eventQueue[0][2];
            triggerFlag(eventQueue[0][0], false);
            for(int i = 0; i < moveCount - 1; i++)
                eventQueue[i] = eventQueue[i + 1];

            moveCount--;
            return;
        }
    }

    private void showMessage(int i, int j)
    {
        messageId = i;
        SDKString t2 = new SDKString();
        Font2.loadText(messageId, t2);
        showText(t2, j);
    }

    /**
     * -1 selects the default box height; the text is kept in the static cache, and a 0x400000
     * event with position 0,0 is queued.
     */
    private void showText(SDKString t2, int i)
    {
        if(i == -1)
            baseY = LayoutConstants.midY2;
        else
            baseY = i;
        cache = t2;
        int ai[] = new int[3];
        ai[0] = 0x400000;
        addEvent(ai);
    }

    /**
     * flag marks a forced showing, which sets samplingFreq to 5 instead of 1.
     */
    private void triggerFlag(int i, boolean flag)
    {
        if(!GameCore.isSoundOn() && i != 0x400000)
            return;
        // Clearing the queued bit lets the same bit be queued again later.
        bonusCount &= ~i;
        // Shows only bits allowed by tMove and not yet shown; 0x400000 skips this check and can
        // show any number of times.
        if((((tMove & i) == 0 || (awesome2 & i) != 0) && i != 0x400000))
            return;

        tilesRemoved = 0;
        awesome2 |= i;
        if(!flag)
            samplingFreq = 1;
        else
            samplingFreq = 5;

        messageDone = false;
        currentFlag = i;
        currentFlagForced = flag;
        setScreen(5);
        animIndex = -1;
        speed = 1;
        animFlags = 0;
        direction = 0;
        allowMove = true;
        // Each bit picks its text id, pointer animation, pointer position and box height; the
        // default only resets baseY.
        switch(currentFlag)
        {
        default:
            baseY = LayoutConstants.midY2;
            break;

        case 0: // '\0'
            messageId = -1;
            break;

        case 4096:
            messageId = 462;
            animIndex = 6;
            animX = 10;
            animY = GameCore.screenHeight - 18;
            baseY = LayoutConstants.midY2 - 50;
            break;

        case 262144:
            messageId = 579;
            animIndex = 1;
            baseY = pickLayout();
            break;

        case 32768:
            messageId = 576;
            animIndex = 1;
            baseY = LayoutConstants.midY2;
            break;

        case 1048576:
            messageId = 581;
            animIndex = 6;
            animX = 10;
            animY = GameCore.screenHeight - 18;
            baseY = LayoutConstants.midY2 - 50;
            break;

        case 512:
            messageId = 459;
            animIndex = 1;
            baseY = LayoutConstants.midY2;
            break;

        case 2097152:
            messageId = 582;
            animIndex = 6;
            animX = 10;
            animY = GameCore.screenHeight - 18;
            baseY = LayoutConstants.midY2 - 50;
            break;

        case 128:
            messageId = 457;
            animIndex = 0;
            animX = 15;
            animY = 12;
            baseY = LayoutConstants.midY2 - 40;
            break;

        case 16: // '\020'
            messageId = 454;
            baseY = LayoutConstants.midY2 + 20;
            showHints();
            // The old hint cell's marker is reset before the hint moves to the target cell, whose
            // corner becomes the pointer origin.
            cells[hintRow][hintCol].animation.setMode(0);
            hintCol = hintTargetCol;
            hintRow = hintTargetRow;
            animX = cells[hintTargetRow][hintTargetCol].x;
            animY = cells[hintTargetRow][hintTargetCol].y;

            // A hint in either of the two middle columns turns off allowMove.
            if(hintCol == (boardCols >> 1) || hintCol == (boardCols >> 1) - 1)
                allowMove = false;

            // point at the side of the hinted cell
            switch (hintSide) {
                // Offsets of 13 (half of 27) and 27 aim at an edge midpoint: 1 the top, 2 the
                // bottom, 4 the right and 8 the left.
                case 1:
                    animX += 13;
                    animIndex = 5;
                    break;
                case 2:
                    animX += 13;
                    animY += 27;
                    animIndex = 2;
                    break;
                case 4:
                    animX += 27;
                    animY += 13;
                    animIndex = 4;
                    break;
                case 8:
                    animY += 13;
                    animIndex = 3;
                    break;
            }
            break;

        case 2048:
            messageId = 461;
            animIndex = 1;
            baseY = LayoutConstants.midY2;
            break;

        case 1024:
            messageId = 460;
            animIndex = 1;
            baseY = LayoutConstants.midY2;
            break;

        case 16384:
            messageId = 464;
            animIndex = 1;
            baseY = pickLayout();
            break;

        case 131072:
            messageId = 578;
            animIndex = 1;
            baseY = pickLayout();
            break;

        case 64: // '@'
            messageId = 456;
            animIndex = 0;
            animX = 54;
            animY = 16;
            baseY = LayoutConstants.midY2 - 40;
            break;

        case 32: // ' '
            messageId = 455;
            animIndex = 1;
            baseY = pickLayout();
            animFlags = 0;
            break;

        case 65536:
            messageId = 577;
            animIndex = 1;
            baseY = LayoutConstants.midY2;
            break;

        case 8: // '\b'
            messageId = 453;
            animIndex = 1;
            animX = LayoutConstants.menuX + 73;
            animY = LayoutConstants.topY + 13;
            baseY = LayoutConstants.midY2 - 40;
            break;

        case 256:
            messageId = 458;
            animIndex = 0;
            animX = 72;
            animY = 28;
            baseY = LayoutConstants.midY2;
            break;

        case 2: // '\002'
            messageId = 451;
            baseY = LayoutConstants.midY2;
            break;

        case 4: // '\004'
            messageId = 452;
            baseY = LayoutConstants.midY2;
            break;

        case 524288:
            messageId = 580;
            animIndex = 6;
            animX = 10;
            animY = GameCore.screenHeight - 18;
            baseY = LayoutConstants.midY2 - 50;
            break;
        }
        // A pointer in the left half of the screen sets direction to 1.
        if(animIndex != -1 && animX < GameCore.screenWidth >> 1)
            direction = 1;
        Font2.setFont(GameCore.fonts[0]);
        // Text events already hold their string in cache from showText; any other bit loads its
        // messageId into cache.
        if(currentFlag != 0x400000)
            Font2.loadText(messageId, cache);
        else
            allowMove = false;
        int j = 0;
        // the text box must end above the pointed spot when it points downwards
        if(baseY > animY || animIndex == -1)
            j = GameCore.screenHeight;
        else
            j = animY - 30;
        // A box whose baseY is below 165 turns off allowMove.
        if(baseY - 165 < 0)
            allowMove = false;
        // A first layout counts the lines; the height is 20 plus the lines, clamped to the room
        // above j. For example, baseY 100, j 250, font 12 and 13 lines give 176, clamped to 130,
        // then a second layout fits that height.
        fontWidths = GameCore.layoutTextWithNumber(LayoutConstants.centerX2 - 20, j - (20 + baseY), null, cache, -1, 0, false, -1);
        lineCount = fontWidths[0];
        animDuration = 20 + Font2.getLineHeight() * lineCount;
        if(baseY + animDuration > j)
            animDuration = j - (20 + baseY);
        fontWidths = GameCore.layoutTextWithNumber(LayoutConstants.centerX2 - 20, animDuration - 20, null, cache, -1, 0, false, -1);
    }
}
