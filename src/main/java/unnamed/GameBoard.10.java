/*
 * Holds the state of one board level and the screens drawn around it. loadMap reads a stream of
 * command records from ByteReader into start and end positions, prop pairs, a goal record,
 * per-stage goal counts and a time limit. It then adjusts the goal using gameMode, stageIndex,
 * stageSlot and modeOption, so those must be set before it is called. The remaining methods draw
 * menus, the help text box, the info panel and the HUD, and react to key presses by setting
 * GameCore.pendingMode, opening options or calling enterState. gameMode, moves, hasBonus, listText
 * and the tile arrays are shared between the loading, input and drawing paths.
 */
package unnamed;

public final class GameBoard {
    public boolean paused = false;

    public static final int TILE_TYPES[] = {
            15, 15, 15, 7, 7, 274, 82, 274, 7, 7, 7, 7, 7, 15, 7, 18, 130, 274, 305, 305, 305, 305, 305,
            305, 305, 305, 305, 305, 305, 305, 305, 305, 305, 305
    };

    public static final byte[] PENALTY_TABLE = {3, 64, 5, 32, 19, 8, 3, 3, 3};

    /**
     * loadMap indexes this by stageIndex in mode 0 to pick the goal type.
     */
    public static final byte[] STAGE_TYPES;

    /**
     * Stays -1 until set. loadMap branches on 0, 2 and 3, handleOption picks the next screen from
     * it, and drawTextBox picks the help text from it.
     */
    public byte gameMode = -1;

    private byte cursorRow = -1;

    private byte cursorCol = -1;

    /**
     * In loadMap, a value of 1 together with isMode1(goalType, 4) turns the record's goal type
     * into 3.
     */
    private byte modeOption = -1;

    /**
     * Together with stageSlot this selects a goal count as scoreShow[3 * stageIndex + stageSlot],
     * so stageSlot is expected to be 0, 1 or 2.
     */
    private byte stageIndex = -1;

    private byte stageSlot = -1;

    private boolean tmpAnimationPlayed = false;
    private int tmpLastPropIndex = -1;
    private byte startX;
    private byte startY;
    private byte endX;
    private byte endY;
    private byte goalType;
    private byte goalParam;
    private int goalCount;
    private int cellOffset;

    /**
     * Time limit in milliseconds, taken from record 4 as seconds times 1000. It stays 0 when the
     * map has no such record.
     */
    private long maxTime = 0L;

    public static int boardOriginY;

    /**
     * Each row holds one two-byte pair from the type 1 records, in file order.
     */
    private byte[][] boardProps;

    /**
     * Drawn by the HUD when a key slot is mapped to 5. Menu option 2 adds 10 to it.
     */
    public int moves = 0;
    private Dialog animator = null;
    private boolean hasBonus = false;

    /**
     * Set only by record 13, with each byte sign-extended.
     */
    private int cursorRow2;
    private int cursorCol2;

    private Animation animator3;
    private int score = 0;

    public static int[] cachedValues;

    /**
     * Its length of four sets the wrap-around in handleResult, so adding a label adds a selectable
     * entry.
     */
    private final String[] menuLabels = {"One Move Win", "Score Boost(+5000)", "Gold Coin (+10)", "Timer Stop"};
    /**
     * This flag and gameOver are static, so toggling them in handleResult affects every instance.
     */
    private static boolean forceFlag;
    private static boolean gameOver;
    private int menuSelect = 0;
    private int helpTextId;

    private short[] menuTiles = null;

    public boolean stateFlag = false;
    public int[] counters = new int[8];
    private int selectedIndex = -1;
    private SDKString listText;
    private short[] backgroundTiles;
    public static int staticIndex;
    public static int staticOffset;
    public int stepCount = 0;
    /**
     * checkKeySequence compares presses against this array. eventTick is the position reached so
     * far and nextCol is the count that completes the sequence.
     */
    public int[] keySequence;
    public int nextCol;
    public int eventTick;


    public final void loadMap(int mapID) {
        // Every goal and position field is reset first, so a map that lacks a record leaves that
        // field at -1 or 0 rather than keeping the previous map's value.
        this.startX = -1;
        this.startY = -1;
        this.endX = -1;
        this.endY = -1;
        this.boardProps = null;
        this.goalType = -1;
        this.goalCount = -1;
        this.maxTime = 0;
        this.goalParam = -1;
        short[] spots = null;
        byte[] pieceNum = null;
        int[] p_mapProp = null;
        long timerDelay = 0;
        int[] scoreShow = null;

        // Any exception while reading ends parsing silently, and whatever was collected up to that
        // point is still used below.
        try {
            // repeat counts how many times in a row the same command has appeared. A different
            // command resets it to 0, so a run that is interrupted restarts its array instead of
            // appending to it.
            int repeat = 0;
            byte lastCmd = -1;

            ByteReader reader = new ByteReader(mapID);
            while (reader.available() > 0) {
                byte cmd = (byte) reader.read();
                if (lastCmd == cmd) {
                    repeat++;
                } else {
                    repeat = 0;
                }
                lastCmd = cmd;
                // consecutive records of the same kind are appended to each other
                switch (cmd) {
                    // position record: two shorts and two bytes
                    case 0 -> {
                        short[] temp = new short[4];
                        temp[0] = reader.readShort();
                        temp[1] = reader.readShort();
                        // The masks read both bytes as unsigned values from 0 to 255.
                        temp[2] = (short) (reader.read() & 0xff);
                        temp[3] = (short) (reader.read() & 0xff);
                        // Because the array grew by exactly four entries on each earlier repeat,
                        // (repeat + 1) * 4 equals backup.length + 4. For commands 0, 0, 0 the
                        // array lengths go 4, 8, 12.
                        if (repeat > 0) {
                            short[] backup = spots;
                            spots = new short[(repeat + 1) * 4];
                            System.arraycopy(backup, 0, spots, 0, backup.length);
                            System.arraycopy(temp, 0, spots, backup.length, temp.length);
                        } else {
                            spots = temp;
                        }
                    }
                    // board prop pair
                    case 1 -> {
                        byte[] tempMapProps = new byte[2];
                        tempMapProps[0] = (byte) reader.read();
                        tempMapProps[1] = (byte) reader.read();

                        if (repeat > 0) {
                            byte[] backup = pieceNum;
                            pieceNum = new byte[(repeat + 1) * 2];
                            System.arraycopy(backup, 0, pieceNum, 0, backup.length);
                            System.arraycopy(tempMapProps, 0, pieceNum, backup.length, tempMapProps.length);
                        } else {
                            pieceNum = tempMapProps;
                        }
                    }
                    // goal record without parameter
                    case 2 -> {
                        p_mapProp = new int[3];
                        // The byte cast sign-extends the value, so a read of 200 is stored as -56.
                        p_mapProp[0] = (byte) reader.read();
                        // -1 marks the parameterless form, which distinguishes it from record 10.
                        p_mapProp[1] = -1;
                        p_mapProp[2] = reader.readInt();
                    }
                    case 3 -> {
                        // This record's payload is skipped, so it has no effect on the board.
                        reader.skip(8L);
                    }
                    // time limit in seconds
                    case 4 -> {
                        // For example, a stored value of 90 gives 90000 ms. The largest short
                        // times 1000 still fits in an int.
                        timerDelay = reader.readShort() * 1000;
                    }
                    // goal record with parameter
                    case 10 -> {
                        p_mapProp = new int[3];
                        p_mapProp[0] = (byte) reader.read();
                        p_mapProp[1] = (byte) reader.read();
                        p_mapProp[2] = reader.readInt();
                    }
                    // goal counts, three per stage
                    case 11 -> {
                        int[] scoresToShow = new int[3];
                        scoresToShow[0] = reader.readInt();
                        scoresToShow[1] = reader.readInt();
                        scoresToShow[2] = reader.readInt();

                        if (repeat > 0) {
                            int[] backup = scoreShow;
                            scoreShow = new int[(repeat + 1) * 3];
                            System.arraycopy(backup, 0, scoreShow, 0, backup.length);
                            System.arraycopy(scoresToShow, 0, scoreShow, backup.length, scoresToShow.length);
                        } else {
                            scoreShow = scoresToShow;
                        }
                    }
                    case 12 -> {
                        reader.skip(4L);
                    }
                    case 13 -> {
                        cursorRow2 = (byte) reader.read();
                        cursorCol2 = (byte) reader.read();
                    }
                    // An unknown command consumes no payload, so the byte after it is read as the
                    // next command.
                    default -> {
                    }
                }
            }
            reader.close();
            System.gc();
        } catch (Exception e) {
        }

        try {
            // Indices 4 and 5 belong to the second position record, so at least two consecutive
            // type 0 records are needed. With fewer, indexing fails and the catch below skips the
            // rest of this setup.
            startX = (byte) spots[0];
            startY = (byte) spots[1];
            endX = (byte) spots[4];
            endY = (byte) spots[5];
            if (gameMode == 0) {
                goalType = STAGE_TYPES[stageIndex];
                // For example, stageIndex 2 with stageSlot 1 reads scoreShow[7].
                goalCount = scoreShow[3 * stageIndex + stageSlot];
                // Type 0 keeps only the first goalCount pairs and then clears the count. A goal
                // count of 3 keeps 6 bytes.
                if (goalType == 0) {
                    byte[] s = pieceNum;
                    pieceNum = new byte[goalCount << 1];
                    System.arraycopy(s, 0, pieceNum, 0, goalCount << 1);
                    goalCount = 0;
                } else if (goalType == 6) {
                    byte[] s = pieceNum;
                    pieceNum = new byte[pieceNum.length - 4];
                    System.arraycopy(s, 0, pieceNum, 0, pieceNum.length - 2);
                    System.arraycopy(s, s.length - 2, pieceNum, pieceNum.length - 2, 2);
                } else {
                    // All other types drop the last two pairs, keeping the first length - 4 bytes.
                    byte[] s = pieceNum;
                    pieceNum = new byte[pieceNum.length - 4];
                    System.arraycopy(s, 0, pieceNum, 0, pieceNum.length);
                }
            }

            if (pieceNum != null) {
                boardProps = new byte[pieceNum.length >> 1][2];
                // The array built on the line above is replaced by the result of decodePairs.
                boardProps = decodePairs(pieceNum);
            }

            // A goal record of type 2 or 10 overrides the goal chosen for mode 0 above.
            if (p_mapProp != null) {
                goalType = (byte) p_mapProp[0];
                if (modeOption == 1 && isMode1(goalType, 4)) {
                    goalType = 3;
                }
                goalParam = (byte) p_mapProp[1];
                goalCount = p_mapProp[2];
            }
            this.maxTime = timerDelay;

            // In mode 2 the record's first value is offset by 9, so values 0 to 3 become goal
            // types 9 to 12. Only 10 and 11 also take goalParam. Without a goal record, p_mapProp
            // is null and the catch below ends setup.
            if (gameMode == 2) {
                this.checkNonEmptyColumns();

                goalType = (byte) (9 + p_mapProp[0]);
                if (goalType == 9) {
                    goalCount = p_mapProp[2];
                } else if (goalType == 10) {
                    goalParam = (byte) p_mapProp[1];
                    goalCount = p_mapProp[2];
                } else if (goalType == 11) {
                    goalParam = (byte) p_mapProp[1];
                    goalCount = p_mapProp[2];
                } else if (goalType == 12) {
                    goalCount = p_mapProp[2];
                }
            }

            // Mode 3 always uses goal type 13, whatever the records say.
            if (gameMode == 3) {
                goalType = 13;
            }

        } catch (Exception e) {
            // On failure the fields keep whatever values were assigned before the exception.
            System.out.println("exc in mapping :" + e);
        }

    }

    /**
     * Splits a flat array into rows of two, each row a new array. For example, {a, b, c, d}
     * becomes {{a, b}, {c, d}}.
     */
    private byte[][] decodePairs(byte[] pieceNum) {

        byte[][] mapInfo = new byte[pieceNum.length >> 1][2];

        // split the flat array into pairs
        for (int i = 0; i < pieceNum.length; i += 2) {
            byte[] data = new byte[2];

            data[0] = pieceNum[i];
            data[1] = pieceNum[i + 1];

            mapInfo[i >> 1] = data;
        }


        return mapInfo;
    }

    public final void paintItem(GraphicsWrapper g, int state) {
        // States 6 to 9 each draw the menu with their own pair of ids. Any other state draws
        // nothing.
        switch (state) {
            case 6 -> paintMenu(g, 13, 517);
            case 7 -> paintMenu(g, 9, 612);
            case 8 -> paintMenu(g, 595, 612);
            case 9 -> paintMenu(g, 14, 15);
            default -> {
            }
        }
    }

    private void handleOption(int state) {
        // In every case the 4144 mask is tested before 524352, so it takes precedence when both
        // match. The 524352 mask returns to state 6.
        switch (state) {
            case 6 -> {
                if (Keys.isKeyPressed(4144)) {
                    GameCore.pendingMode = 7;
                    // nextScreen is set before the restart so the following screen is already
                    // chosen when the level restarts.
                    restartLevel();
                } else if (Keys.isKeyPressed(524352)) {
                    enterState(6);
                }
            }
            case 7 -> {
                if (Keys.isKeyPressed(4144)) {
                    GameCore.pendingMode = 7;
                    GameCore.reopenGame();
                } else if (Keys.isKeyPressed(524352)) {
                    enterState(6);
                }
            }
            // States 8 and 9 share handling. The next screen follows gameMode: 0 gives 8, 3 gives
            // 17, and 1 or 2 give 15. Any other mode leaves nextScreen unchanged before options
            // open.
            case 8,
                    9 -> {
                if (Keys.isKeyPressed(4144)) {
                    if (gameMode == 0) {
                        GameCore.pendingMode = 8;
                    } else if (gameMode == 3) {
                        GameCore.pendingMode = 17;
                    } else if (gameMode == 1 || gameMode == 2) {
                        GameCore.pendingMode = 15;
                    }
                    GameCore.reopenGame();
                } else if (Keys.isKeyPressed(524352)) {
                    enterState(6);
                }
            }
            default -> {
            }
        }
    }

    private void handleResult() {
        if (Keys.isKeyPressed(32770)) {
            // Selection wraps. With four labels, moving forward from 3 gives 0.
            menuSelect = (menuSelect + 1) % menuLabels.length;
        } else if (Keys.isKeyPressed(513)) {
            // Adding the length before subtracting keeps the operand non-negative, since Java's %
            // keeps the sign. Moving back from 0 gives (0 + 4 - 1) % 4 = 3.
            menuSelect = (menuSelect + menuLabels.length - 1) % menuLabels.length;
        } else if (Keys.isKeyPressed(4112) || Keys.isKeyPressed(32)) {
            switch (menuSelect) {
                case 0 -> forceFlag = !forceFlag;
                case 1 -> {
                    // The score boost applies only when isMode1 accepts the current goal type with
                    // mask 8192.
                    if (isMode1(this.goalType, 8192)) {
                        score += 5000;
                    }
                }
                case 2 -> moves += 10;
                case 3 -> gameOver = !gameOver;
                default -> {
                }
            }
        } else if (Keys.isKeyPressed(524352)) {
            enterState(6);
        }
    }

    private void checkKeySequence() {
        // Reads keySequence at eventTick, so nextCol must not exceed the array length. Otherwise
        // the index runs past the end before the reset happens.
        final int key = this.keySequence[this.eventTick];
        if (Keys.isKeyPressed(key)) {
            this.eventTick++;
            // For example, with nextCol 3, three matching presses in a row reset the progress and
            // enter state 19.
            if (this.eventTick == this.nextCol) {
                this.eventTick = 0;
                enterState(19);
            }
        } else if (Keys.isKeyPressed(~key)) {
            this.eventTick = 0;
        }
    }

    public final void showMenu() {
        if (Keys.isKeyPressed(524352)) {
            enterState(6);
        }
        Font2.setFont(GameCore.fonts[0]);
        // The layer is placed two font heights above the vertical centre. For a screen height of
        // 320 and a font height of 16, that is 160 - 32 = 128.
        GameCore.scrollTextWithNumber(menuTiles, (GameCore.screenHeight >> 1) - (Font2.getLineHeight() << 1), -1);
    }

    public final void drawTextBox(GraphicsWrapper g) {
        Font2.setFont(GameCore.fonts[0]);
        // Height of the header strip: one font line plus 2 pixels.
        int top = Font2.getLineHeight() + 2;
        int bottom = (GameCore.screenHeight >> 1);
        // The panel starts a quarter of the way down and is half the screen tall. For a height of
        // 320 it starts at 80 and is 160 tall.
        int top2 = (GameCore.screenHeight >> 2);

        g.setColor(0x1A1008);
        g.fillRect(0, top2, GameCore.screenWidth, bottom);

        g.setColor(0xB3951F);
        g.fillRect(0, top2, GameCore.screenWidth, top);

        g.setColor(0xB3951F);
        // Starting at -2 with the width extended by 2 pushes the left border off screen, so only
        // the right edge of the frame shows on that side.
        g.drawRect(-2, top2, GameCore.screenWidth + 2, bottom);

        Font2.setFont(GameCore.fonts[0]);
        Font2.loadText(58, listText);

        g.setColor(0xFFFFFF);

        Font2.drawString(listText, (GameCore.screenWidth >> 1), top2 + 2, 17);

        SDKString[] h_beginStringLength = new SDKString[2];
        h_beginStringLength[0] = new SDKString();
        h_beginStringLength[1] = new SDKString();

        switch (gameMode) {
            // Modes 0 and 3 fill in a single substitution from text 615. The other modes
            // substitute texts 614 and 615 together in the block below.
            case 0 -> {
                helpTextId = 594;
                Font2.loadText(helpTextId, listText);
                listText = listText.replaceWith(Font2.loadText(615, null));
            }
            case 1 -> helpTextId = 593;
            case 2 -> helpTextId = 591;
            case 3 -> {
                helpTextId = 592;
                Font2.loadText(helpTextId, listText);
                listText = listText.replaceWith(Font2.loadText(615, null));
            }

            default -> helpTextId = 59;
        }
        if (gameMode != 3 && gameMode != 0) {
            Font2.loadText(helpTextId, listText);
            Font2.loadText(614, h_beginStringLength[0]);
            Font2.loadText(615, h_beginStringLength[1]);
            listText = listText.replace(h_beginStringLength);
        }

        // texts starting with one of these openings are replaced by the shared help label
        if (listText.substring(0, 4).toString().equals("\u4f60\u5c06\u626e\u6f14")
                || listText.substring(0, 6).toString().equals("\u5feb\u901f\u6e38\u620f\u662f\u6700")
                || listText.substring(0, 6).toString().equals("\u4e3a\u4e86\u627e\u5230\u6551\u6cbb")
                || listText.substring(0, 6).toString().equals("\u8c1c\u9898\u5b9d\u77f3\u76d8\u662f")
                || listText.substring(0, 6).toString().equals("\u7ade\u901f\u5b9d\u77f3\u76d8\u662f")
                || listText.substring(0, 6).toString().equals("\u6bcf\u6d88\u9664\u4e00\u9897\u5b9d")

        ) {

            // The help label's characters are copied into a new SDKString, which replaces
            // listText.
            String s = GameCore.helpStr;
            char[] str1 = s.toCharArray();
            listText = new SDKString(str1, 0, str1.length);
        }

        // Subtraction binds tighter than shifts, so x is (screenWidth - ngonX) >> 1, which centres
        // the box. y is top2 + ((fontHeight - 2) << 1), so a font height of 16 adds 28.
        GameCore.drawTextBoxWithNumber(g, GameCore.screenWidth - LayoutConstants.panelX >> 1, top2 + (Font2.getLineHeight() - 2 << 1), LayoutConstants.panelX, bottom - (Font2.getLineHeight() << 1), menuTiles, null, listText,
                0, 0, 0x2A1706, 0xB3951F,
                1, false, -1, false, false);
    }

    public final void showHelp() {
        GameCore.scrollTextWithNumber(backgroundTiles, LayoutConstants.lowestY, 431);
        if (Keys.isKeyPressed(4112) || Keys.isKeyPressed(32)) {
            // Confirming starts a session with the current mode and cursor position, passing -1
            // for the last argument.
            GameCore.startGame(gameMode, cursorRow, cursorCol, (byte) -1);
        }
    }

    public final void drawInfo(GraphicsWrapper g) {
        drawHeader();
        GameCore.drawScreenFrame(false);
        int line_h = GameCore.screenWidth;//屏幕上放置文字的宽度
        Font2.setFont(GameCore.fonts[0]);
        int card_select_width = 0;
        SpriteLoader.sprites[88].drawGroup(1, GameCore.screenWidth, 104, card_select_width);

        // The panel spans the full screen width from y 144 down to LayoutConstants.lowestY and is
        // drawn with cellOffset.
        GameCore.drawTextBoxIdsWithNumber(g, 0, 144, line_h, LayoutConstants.lowestY, backgroundTiles,
                431, cellOffset, 0, 0, 0x221509, 0x523010, 0, false,
                -1, true, true);
    }

    /**
     * The left corner shows the item mapped to key A and the right corner the item mapped to key
     * B. Mapping 5 shows the move counter and 7 shows the bonus indicator. Any other index draws
     * icon group 2 + index, so index 3 draws group 5, and -1 leaves that corner empty.
     */
    private void drawHud() {
        SpriteSet sprite = SpriteLoader.sprites[0];
        final byte keyAMappingIndex = GameCore.keyCodeA;
        final byte keyBMappingIndex = GameCore.keyCodeB;


        int x = 0;
        int y;

        int hBg = sprite.getPartHeight(0, 0);
        // Corner icons are bottom-aligned using the height of part 0.
        y = GameCore.screenHeight - hBg;

        if (keyAMappingIndex != -1) {
            x = 0;
            if (keyAMappingIndex == 5) {
                int hBg2 = sprite.getPartHeight(7, 0);
                int yBg = GameCore.screenHeight - hBg2;
                sprite.drawGroup(7, x, yBg, 0);
                sprite.drawGroup(8, x, yBg, 0);
                // Counts below 100 are drawn as digits. From 100 upward, group 11 of sprite set 19
                // is drawn instead.
                if (moves < 100) {
                    GameCore.drawNumber(moves, 23, yBg + 5);
                } else {
                    SpriteSet stack = SpriteLoader.sprites[19];
                    stack.drawGroup(11, 26, yBg + 5, 0);
                }
            } else if (keyAMappingIndex == 7) {
                sprite.drawGroup(0, x, y, 0);
                if (hasBonus) {
                    sprite.drawGroup(9, x, y, 0);
                } else {
                    sprite.drawGroup(10, x, y, 0);
                }
            } else {
                sprite.drawGroup(0, x, y, 0);
                sprite.drawGroup(2 + keyAMappingIndex, x, y, 0);
            }
        }

        int wBg = sprite.getPartWidth(0, 0);
        hBg = sprite.getPartHeight(0, 0);
        y = GameCore.screenHeight - hBg;
        if (keyBMappingIndex != -1) {
            x = GameCore.screenWidth - wBg;
            if (keyBMappingIndex == 5) {
                int hBg2 = sprite.getPartHeight(7, 0);
                int wBg2 = sprite.getPartWidth(7, 0);
                int yCurrent = GameCore.screenHeight - hBg2;
                // Unlike the left side, this group is drawn at the screen width and passed 1 as
                // its last argument, while the plate and digits are offset from screenWidth -
                // wBg2.
                sprite.drawGroup(7, GameCore.screenWidth, yCurrent, 1);
                x = GameCore.screenWidth - wBg2;
                sprite.drawGroup(8, x, yCurrent, 0);
                if (moves < 100) {
                    GameCore.drawNumber(moves, x + 23, yCurrent + 5);
                } else {
                    SpriteSet stack = SpriteLoader.sprites[19];
                    stack.drawGroup(11, x + 23 + 3, yCurrent + 5, 0);
                }
            } else if (keyBMappingIndex == 7) {
                sprite.drawGroup(1, x, y, 0);
                if (hasBonus) {
                    sprite.drawGroup(9, x, y, 0);
                } else {
                    sprite.drawGroup(10, x, y, 0);
                }
            } else {
                sprite.drawGroup(1, x, y, 0);
                sprite.drawGroup(2 + keyBMappingIndex, x, y, 0);
            }
        }


    }

}
