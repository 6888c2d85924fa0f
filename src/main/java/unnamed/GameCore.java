/*
 * GameCore holds the game's global state and drives its top-level loop. It runs a timed logo and a
 * scripted intro, then switches between a menu screen (GameScreen) and a level (GameBoard) through
 * setState, and update and paint dispatch on that state. Player progress is packed into bit masks
 * and score arrays, which save and load write to and read from one 260-byte little-endian buffer
 * in a fixed field order. Text helpers wrap strings through Font2 and share scroll fields:
 * layoutText sets them up, scrollText and updateScrollOffset move them, and drawTextBox and
 * drawScrollBar read them. The constructor must run before init, and init creates the sound
 * controller last.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;

public final class GameCore {

    public ImageWrapper splashImage;
    public ImageWrapper menuImage;
    public ImageWrapper logoImage;
    public ImageWrapper iconImage;
    /**
     * Six images loaded from ids 26 to 31; the intro script picks one of them by its column type
     * value, so a type must stay within 0..5.
     */
    public ImageWrapper[] digitImages = new ImageWrapper[6];
    /**
     * Counts update calls during the intro: it starts at 1, reaches 2, then 3 resets it to 1 and
     * advances splashStep, so each script row lasts two update calls.
     */
    public static int splashTick = 1;
    public static int screenWidth = GameConstants.getScreenWidth();
    public static int screenHeight = GameConstants.getScreenHeight();
    public static Keys gameCanvas;
    public static Object[] fonts;
    public static Random random = new Random();
    public static GameScreen gameScreen = null;
    public static GameBoard board = null;
    /**
     * Active mode: 26 for the logo and intro, 0 for a one-frame hand-off, 1 for the menu screen
     * and 2 for a level; init sets it to -1 first so setState releases nothing.
     */
    private static int state;
    /**
     * Time of the last completed update; -1 means no update has run yet, so the first elapsed
     * value is 0.
     */
    private static long lastTime = -1L;
    public static boolean pauseLongTime = false;
    public static byte leftSoftKey = -1;
    public static byte rightSoftKey = -1;
    public static boolean saveReady;
    public static boolean soundOn = true;
    public static int saveSlot;
    private static int saveRecordId = 1;
    /**
     * Sized to the exact byte count of save: 2 booleans, 1 int, 10 bytes, 10 level-mask shorts, 70
     * rating shorts, 12 adventure shorts, 11 star ints, 3 ints, 1 short and 2 bytes, giving
     * 2+4+10+20+140+24+44+12+2+2 = 260.
     */
    private static byte[] saveBuffer = new byte[260];
    /**
     * Shared read/write cursor into saveBuffer; save resets it to 0 before writing.
     */
    private static int saveOffset = 0;
    /**
     * Eleven per-slot results; resetProgress fills them with -1 to mean no value yet, and
     * updateLevelStars merges new results in.
     */
    public static int[] levelStars = new int[11];
    /**
     * These progress bytes start at -1 and are only meaningful after resetProgress or load has
     * run, which loadSettings does during init.
     */
    private static byte rankLevel = -1;
    private static byte mapUnlocked = -1;
    private static byte clearFlags = -1;
    private static byte bonusMask0 = -1;
    private static byte bonusMask1 = -1;
    private static byte bonusMask2 = -1;
    private static byte bonusMask3 = -1;
    private static byte bonusMask4 = -1;
    private static byte achievementA = -1;
    private static byte achievementB = -1;
    private static byte achievementC = -1;
    public static short lastScore = 0;
    /**
     * Two shorts per level across all regions (70 entries), laid out as getRatingIndex describes.
     */
    private static short[] regionRatings;
    /**
     * Best score for each of 12 adventure levels, indexed 0..11.
     */
    private static short[] adventureRatings;
    private static int selectedItem = -1;
    private static int itemFlags = -1;
    private static short flagsShort = -1;
    private static byte toggleFlags = -1;
    public static int headerValue = 0;
    /**
     * Scroll position in lines, starting at 1; with n wrapped lines and v visible lines it ranges
     * over 1..n-v+1.
     */
    private static int currentPage = 0;
    private static boolean scrollable = false;
    /**
     * Pixel height of the scroll-bar track; pageStep is the thumb movement per line in tenths of a
     * pixel, so dividing by 10 gives whole pixels.
     */
    private static int pageHeight = 0;
    private static int pageStep = 0;
    /**
     * Thumb top, in pixels, relative to the text box's top edge.
     */
    private static int scrollOffset = 0;
    private static byte lastGameMode = -1;
    private static byte lastQuestRegion = -1;
    private static byte lastPuzzleRegion = -1;
    private static byte lastDifficulty = -1;
    public static byte pendingMode = -1;
    public static int pendingX = -1;
    public static int pendingY = -1;
    /**
     * One bit per region 0..4; the value 31 has all five bits set.
     */
    private static final int[] regionBits = {1, 2, 4, 8, 16};
    /**
     * One bit per level or bonus index 0..7 inside a region's mask.
     */
    private static final int[] levelBits = {1, 2, 4, 8, 16, 32, 64, 128};
    /**
     * Per region, {level count, bonus count}; getRegionSize reads it with a 1-based column, so
     * column 1 gives 6,7,7,7,8 levels and column 2 gives 6 bonuses everywhere.
     */
    public static final int[][] regionSizes = {{6, 6}, {7, 6}, {7, 6}, {7, 6}, {8, 6}};
    /**
     * Level-completion masks indexed [kind][region]; save stores only kinds 0 and 2, so kind 1
     * bits are lost on reload.
     */
    public static final short[][] levelMasks = {{-1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1}};
    /**
     * Resource stream id per quest region, read by applyRegionRewards using getLastQuestRegion as
     * the index.
     */
    private static final int[] regionStreamIds = {252, 271, 293, 315, 337};
    public static SoundController soundController;
    public static boolean skipNextEvent = false;
    public static int splashStep = 0;
    public static int frameDelay = 40;
    public boolean showingSplash = true;
    public static boolean showingLogo = true;
    public static boolean askingSound = false;
    public static boolean playingIntro = false;
    /**
     * X positions of the three intro columns, measured after paintSplash translates the origin by
     * (32, 50).
     */
    public int[] columnX = {35, 88, 140};
    /**
     * Vertical offsets that the intro adds to a base y of 100; index 6 (value 2) is the resting
     * position.
     */
    public int[] offsetY = {16, 14, 5, 1, -3, -2, 2};
    /**
     * Markers compared against a type-5 script value to choose what to draw: 18 gives the logo, 15
     * a digit image, -2 the icon, and 0 (index 3) draws nothing.
     */
    public int[] frameKeys;
    public int[][] stageScript;
    /**
     * Rows of {sound id, second value}; playSound and isSoundPlaying use only element 0 and index
     * it by the caller's sound index.
     */
    public static final short[][] soundTable;
    public static SDKString[] tickerTexts;
    public static int tickerWidth;
    public static int tickerOffset;
    /**
     * Three draw bags used by nextFromBagA/B/C; each top index marks the last entry not yet drawn
     * in the current round.
     */
    private static byte[] bagA;
    private static byte[] bagB;
    private static byte[] bagC;
    public static int bagTopA;
    public static int bagTopB;
    public static int bagTopC;
    public static String gameTitleStr;
    public static String gameCompstr;
    public static String ActivationStr;
    public static String[] menuStrs;
    public static String okStr;
    public static String backStr;
    public static String exitStr;
    public static String exitStrgame;
    public static String helpStr;
    public static String aboutStr;

    static {
        // Seventeen sound entries; index 4 carries id -1.
        short[][] sounds = new short[17][];
        sounds[0] = new short[] {9, 2};
        sounds[1] = new short[] {12, 0};
        sounds[2] = new short[] {12, 0};
        sounds[3] = new short[] {12, 0};
        sounds[4] = new short[] {-1, 0};
        sounds[5] = new short[] {10, 2};
        sounds[6] = new short[] {11, 2};
        sounds[7] = new short[] {14, 0};
        sounds[8] = new short[] {13, 1};
        sounds[9] = new short[] {14, 0};
        sounds[10] = new short[] {15, 2};
        sounds[11] = new short[] {16, 2};
        sounds[12] = new short[] {17, 0};
        sounds[13] = new short[] {18, 0};
        sounds[14] = new short[] {19, 0};
        sounds[15] = new short[] {20, 0};
        sounds[16] = new short[] {35, 0};
        soundTable = sounds;
        tickerWidth = 0;
        tickerOffset = 0;
        bagA = new byte[] {0, 1, 2, 3};
        bagB = new byte[] {0, 1, 2, 3};
        bagC = new byte[] {0, 1, 2};
        // Each bag starts full, so its top points at the last element.
        bagTopA = bagA.length - 1;
        bagTopB = bagB.length - 1;
        bagTopC = bagC.length - 1;
        menuStrs = new String[4];
    }

    /**
     * Builds the intro script and loads images and texts; fonts and saved progress are only set up
     * later by init.
     */
    public GameCore(Keys canvas) {
        // frames[3] keeps the default 0, so a type-5 cell whose value is 0 matches frameKeys[3]
        // and draws nothing in paintSplash.
        int[] frames = new int[4];
        frames[0] = 18;
        frames[1] = 15;
        frames[2] = -2;
        frameKeys = frames;
        // Each of the 34 rows holds three (type, value) pairs for the columns at indices 0-5 and a
        // duration at index 6, 500 or 1000 for the first and last row; rows 3 and 10 carry an
        // extra eighth value.
        int[][] script = new int[34][];
        // Row 0 shows digit images 2, 0 and 1 resting at offset 2, so they are drawn at y 102 in
        // columns 0, 1 and 2.
        script[0] = new int[] {2, offsetY[6], 0, offsetY[6], 1, offsetY[6], 500};
        script[1] = new int[] {2, offsetY[2], 0, offsetY[2], 1, offsetY[2], frameDelay};
        script[2] = new int[] {2, offsetY[1], 0, offsetY[1], 1, offsetY[1], frameDelay};
        script[3] = new int[] {2, offsetY[0], 0, offsetY[0], 1, offsetY[0], frameDelay, 2};
        script[4] = new int[] {-1, frameKeys[0], -1, frameKeys[0], -1, frameKeys[0], frameDelay};
        // Type -1 leaves a column empty, and type 5 draws whatever frameKeys entry the value
        // matches.
        script[5] = new int[] {-1, frameKeys[0], 5, frameKeys[0], -1, frameKeys[0], frameDelay};
        script[6] = new int[] {-1, frameKeys[0], 5, frameKeys[1], -1, frameKeys[0], frameDelay};
        script[7] = new int[] {-1, frameKeys[0], 5, frameKeys[2], -1, frameKeys[0], frameDelay};
        script[8] = new int[] {-1, frameKeys[0], 5, frameKeys[3], -1, frameKeys[0], frameDelay};
        script[9] = new int[] {-1, frameKeys[0], 5, frameKeys[0], -1, frameKeys[0], frameDelay};
        script[10] = new int[] {-1, frameKeys[0], 5, frameKeys[1], 5, frameKeys[0], frameDelay, 1};
        script[11] = new int[] {-1, frameKeys[0], 5, frameKeys[2], 5, frameKeys[1], frameDelay};
        script[12] = new int[] {5, frameKeys[0], 5, frameKeys[3], 5, frameKeys[2], frameDelay};
        script[13] = new int[] {5, frameKeys[1], 5, frameKeys[0], 5, frameKeys[3], frameDelay};
        script[14] = new int[] {5, frameKeys[2], 5, frameKeys[1], 5, frameKeys[0], frameDelay};
        script[15] = new int[] {5, frameKeys[3], 5, frameKeys[2], 5, frameKeys[1], frameDelay};
        script[16] = new int[] {5, frameKeys[0], 5, frameKeys[3], 5, frameKeys[2], frameDelay};
        script[17] = new int[] {5, frameKeys[1], 5, frameKeys[0], 5, frameKeys[3], frameDelay};
        script[18] = new int[] {5, frameKeys[2], 2, offsetY[0], 5, frameKeys[0], frameDelay};
        script[19] = new int[] {5, frameKeys[3], 2, offsetY[1], 5, frameKeys[1], frameDelay};
        script[20] = new int[] {5, frameKeys[0], 2, offsetY[2], 5, frameKeys[2], frameDelay};
        script[21] = new int[] {5, frameKeys[1], 2, offsetY[3], 5, frameKeys[3], frameDelay};
        script[22] = new int[] {5, frameKeys[2], 2, offsetY[4], 5, frameKeys[0], frameDelay};
        script[23] = new int[] {5, frameKeys[3], 2, offsetY[5], 5, frameKeys[1], frameDelay};
        // Type 3 draws digit image 3 but moves it to column 0's x; type 4 (rows 30-33) does the
        // same with column 2.
        script[24] = new int[] {3, offsetY[0], 2, offsetY[6], 5, frameKeys[2], frameDelay};
        script[25] = new int[] {3, offsetY[1], 2, offsetY[6], 5, frameKeys[3], frameDelay};
        script[26] = new int[] {3, offsetY[2], 2, offsetY[6], 5, frameKeys[0], frameDelay};
        script[27] = new int[] {3, offsetY[3], 2, offsetY[6], 5, frameKeys[1], frameDelay};
        script[28] = new int[] {3, offsetY[4], 2, offsetY[6], 5, frameKeys[2], frameDelay};
        script[29] = new int[] {3, offsetY[5], 2, offsetY[6], 5, frameKeys[3], frameDelay};
        script[30] = new int[] {4, offsetY[0], 2, offsetY[6], 3, offsetY[6], frameDelay};
        script[31] = new int[] {4, offsetY[1], 2, offsetY[6], 3, offsetY[6], frameDelay};
        script[32] = new int[] {4, offsetY[2], 2, offsetY[6], 3, offsetY[6], frameDelay};
        script[33] = new int[] {4, offsetY[6], 2, offsetY[6], 3, offsetY[6], 1000};
        stageScript = script;
        loadImages();
        loadTexts();
        // Stored last; updateScreenSize reads it every frame, so update must not run before
        // construction finishes.
        GameCore.gameCanvas = canvas;
    }

    /**
     * Must run once after the constructor: fonts have to exist before any text layout, and
     * loadSettings allocates the rating arrays that save and load iterate.
     */
    public final void init() {
        createFonts();
        loadSettings();
        loadHeader();
        SpriteLoader.loadSprite(0);
        SpriteLoader.loadSprite(6);
        SpriteLoader.loadSprite(104);
        // Setting -1 before setState(26) keeps setState from releasing a GameScreen that does not
        // exist yet.
        state = -1;
        setState(26);
        // Created last, so nothing earlier in init may reach sound methods; handleKey checks for
        // null for that reason.
        soundController = new SoundController(this);
    }

    public final void pause() {
        pauseLongTime = true;
        // When a level is active, the board gets a chance to react before sounds stop.
        if (state == 2) {
            board.checkExit();
        }
        stopAllSounds();
    }

    public final void resume() {
        System.out.println("\u6765\u7535");
        // Only sets flags; the GameScreen reads menuMusicPending to restart music later.
        GameScreen.menuMusicPending = true;
        pauseLongTime = false;
    }

    public static final void collectGarbage() {
        // Requests a collection, then sleeps 100 ms to give it time; an interrupted sleep is
        // ignored.
        System.gc();
        try {
            Thread.sleep(100L);
        } catch (Exception ex) {
        }
    }

    public final void saveAndStop() {
        // Progress is written before sounds stop, so progress is saved even if stopping sounds
        // throws.
        save();
        soundController.stopAll();
    }

    private final void createFonts() {
        fonts = new Object[5];
        // All five slots hold the same small plain system font (face 0, style 0, size 8), and
        // callers pick a slot through titleFont or bodyFont.
        for (int i = 0; i < 5; ++i) {
            fonts[i] = Font.getFont(0, 0, 8);
        }
    }

    private final void loadHeader() {
        // Parses the "/hdr" resource, then checks the saved slot; a non-negative result becomes
        // the slot and selects the language, and a negative one clears the slot to -1.
        headerValue = Font2.parseHeader(ResourceLoader.loadResource("/hdr"));
        byte slot;
        if ((slot = (byte) Font2.checkSave(saveSlot)) >= 0) {
            saveSlot = slot;
            Font2.setLanguage(slot);
        } else {
            saveSlot = -1;
        }
        // Runs after the slot choice, whichever branch was taken.
        Font2.initialize(1);
    }

    public final void handleKey(int eventType, long time) {
        // One event is swallowed whenever skipNextEvent is set, and the flag clears itself.
        if (skipNextEvent) {
            skipNextEvent = false;
            return;
        }
        if (eventType == 2097152) { // 音量變大
            int volume;
            // The volume changes in steps of 10 and only while room remains: 85 becomes 95, while
            // 95 is refused because it is over 90, so the value stays within 0..100.
            if (soundController != null && (volume = SDKSoundManager.getInstance().getVolumePercent()) <= 90) {
                soundController.setVolume(volume + 10);
            }
        } else if (eventType == 4194304) { // 音量變小
            int volume;
            if (soundController != null && (volume = SDKSoundManager.getInstance().getVolumePercent()) >= 10) {
                soundController.setVolume(volume - 10);
            }
        }
        // While the splash runs, every key is consumed here; only events 32 and 64 do anything,
        // and only while the sound question is shown.
        if (showingSplash) {
            if (askingSound) {
                // Both answers end the question and start the intro; 32 passes true and 64 passes
                // false to setSoundEnabled.
                if (eventType == 32) {
                    askingSound = false;
                    playingIntro = true;
                    setSoundEnabled(true);
                    return;
                }
                if (eventType == 64) {
                    askingSound = false;
                    playingIntro = true;
                    setSoundEnabled(false);
                }
            }
            return;
        }
        if (gameScreen != null) {
            // After the splash, every key event goes to the menu screen if one exists.
            gameScreen.onMoreGamesKey(eventType);
        }
    }

    public final void update(long now) {
        // On the first call lastTime takes the current time, so elapsed starts at 0.
        if (lastTime < 0L) {
            lastTime = now;
        }
        long elapsed = now - lastTime;
        updateScreenSize(false);
        switch (state) {
            case 0:
                openGame();
                break;
            case 1:
                updateGameScreen(elapsed);
                break;
            case 2:
                updateBoard(elapsed);
                break;
            // The splash branches return before lastTime is updated, so lastTime stays at the
            // splash start and now - lastTime measures the whole logo time.
            case 26:
                if (showingSplash) {
                    if (showingLogo) {
                        // The logo stays up for just over 2000 ms of wall time, then the intro
                        // takes over.
                        if (now - lastTime > 2000L) {
                            System.out.println(now - lastTime);
                            showingLogo = false;
                            playingIntro = !showingLogo;
                        }
                        return;
                    }
                    if (playingIntro) {
                        // For the 34-row script splashStep stops at 33; each row takes two calls,
                        // and the call after the last row leaves the splash for state 0.
                        if (splashStep < stageScript.length - 1) {
                            splashTick++;
                            if (splashTick == 3) {
                                splashTick = 1;
                                splashStep++;
                                return;
                            }
                        } else {
                            showingSplash = false;
                            // State 0 lasts one update: openGame then moves to 1, and because
                            // state is already 0 at that point, setState builds a fresh
                            // GameScreen(true).
                            setState(0);
                        }
                        return;
                    }
                }
                break;
            default:
                break;
        }
        // Only states that break out of the switch record the time, so the next elapsed is
        // measured from here.
        lastTime = now;
    }

    public final void loadImages() {
        splashImage = ByteReader.loadImage(23);
        ByteReader.loadImage(34);
        menuImage = ByteReader.loadImage(22);
        logoImage = ByteReader.loadImage(32);
        iconImage = ByteReader.loadImage(33);
        for (int i = 0; i < 6; ++i) {
            digitImages[i] = ByteReader.loadImage(26 + i);
        }
        ByteReader.loadImage(24);
    }

    /**
     * The board must be assigned before setState(2), because entering state 2 calls
     * board.resetState.
     */
    public static final void startGame(byte mode, byte region, byte level, byte option) {
        board = new GameBoard();
        board.loadStage(mode, region, level, option);
        setState(2);
    }

    /**
     * Same order as startGame, but the board is built with loadLevel instead of loadStage.
     */
    public static final void resumeGame(byte mode, byte stage, byte slot, byte challenge) {
        board = new GameBoard();
        board.loadLevel(mode, stage, slot, challenge);
        setState(2);
    }

    public static final void drawNumber(long value, int x, int y) {
        // Each decimal character becomes a frame of sprite sheet 19 (character minus '0'); for
        // example 305 draws frames 3, 0 and 5. The value must not be negative, since '-' gives
        // frame -3.
        char[] charArray = String.valueOf(value).toCharArray();
        SpriteSet set = SpriteLoader.sprites[19];
        for (int i = 0; i < charArray.length; ++i) {
            int frame = charArray[i] - '0';
            // Widths are stored as bytes and masked to 0..255 so that widths of 128 or more do not
            // turn negative.
            int width = set.widths[frame] & 0xFF;
            set.drawFrame(frame, x, y, 0);
            x += width;
        }
    }

    /**
     * Same drawing as drawNumber but for a ready-made string, which must hold only the characters
     * '0'..'9'.
     */
    public static final void drawDigits(String s, int x, int y) {
        char[] charArray = s.toCharArray();
        SpriteSet set = SpriteLoader.sprites[19];
        for (int i = 0; i < charArray.length; ++i) {
            int frame = charArray[i] - '0';
            int width = set.widths[frame] & 0xFF;
            set.drawFrame(frame, x, y, 0);
            x += width;
        }
    }

    public static final void updateScreenSize(boolean force) {
        int width = gameCanvas.getWidth();
        int height = gameCanvas.getHeight();
        // Either way the fields end up equal to the canvas size; force only makes the assignment
        // run even when nothing has changed.
        if (screenWidth != width || screenHeight != height || force) {
            screenWidth = width;
            screenHeight = height;
        }
    }

    private void loadSettings() {
        // resetSettings first sets the defaults and allocates regionRatings and adventureRatings,
        // because load iterates over their lengths and only fills them in.
        resetSettings();
        load();
    }

    private void updateGameScreen(long elapsed) {
        gameScreen.update(elapsed);
    }

    private void updateBoard(long elapsed) {
        try {
            board.update(elapsed);
        } catch (Exception ex) {
            // An exception during a level update is logged and the frame continues, so a single
            // failure does not stop the loop.
            System.out.println(new StringBuffer(" ERROR @ LEVEL UPDATE  :: ").append(ex).toString());
        }
    }

    public final void paint(GraphicsWrapper graphics) {
        // Every frame starts black; state 0 shows only this cleared screen.
        clearScreen(graphics, 0);
        // The text and sprite helpers keep the current graphics in static fields, so they must be
        // set before any drawing below.
        Font2.setGraphics(graphics);
        SpriteSet.setCanvas(graphics);
        switch (state) {
            case 0:
                return;
            case 1:
                paintGameScreen(graphics);
                return;
            case 2:
                paintBoard(graphics);
                break;
            case 26:
                paintSplash(graphics);
                return;
            default:
                break;
        }
    }

    private void clearScreen(GraphicsWrapper graphics, int color) {
        // Resetting the clip first makes the fill cover the whole screen even if the previous
        // frame left a smaller clip.
        graphics.setClipRect(0, 0, screenWidth, screenHeight);
        graphics.setColor(color);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    private void paintGameScreen(GraphicsWrapper graphics) {
        gameScreen.paint(graphics);
        gameScreen.drawSoftKeys();
    }

    private void paintBoard(GraphicsWrapper graphics) {
        board.paint(graphics);
    }

    public static final void openGame() {
        setState(1);
    }

    public static final void reopenGame() {
        setState(1);
    }

    public final void paintSplash(GraphicsWrapper graphics) {
        // The logo phase shows splashImage centred on a black screen; the intro phase instead
        // shows menuImage with the script drawn on top.
        if (showingLogo) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameConstants.getScreenWidth(), GameConstants.getScreenHeight());
            graphics.drawImage(splashImage, GameConstants.getScreenWidth() >> 1, GameConstants.getScreenHeight() >> 1, 3);
            return;
        }
        if (playingIntro) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameConstants.getScreenWidth(), GameConstants.getScreenHeight());
            graphics.drawImage(menuImage, GameConstants.getScreenWidth() >> 1, GameConstants.getScreenHeight() >> 1, 3);
            // Column x values and the y values 72, 73 and 100 are relative to this shift, which is
            // undone at the end so later drawing is not offset.
            graphics.translate(32, 50);
            // Each script row holds (type, offset) pairs for the three columns.
            for (int i = 0; i < 3; ++i) {
                // A type of -1 skips the column; any other type draws an image for this row's
                // column.
                if (stageScript[splashStep][i * 2] != -1) {
                    int x = columnX[i];
                    if (stageScript[splashStep][i * 2] == 3) {
                        x = columnX[0];
                    } else if (stageScript[splashStep][i * 2] == 4) {
                        x = columnX[2];
                    }
                    if (stageScript[splashStep][i * 2] == 5) {
                        // Only columns 1 and 2 move one pixel left for the logo and icon images.
                        int[] shift = new int[3];
                        shift[1] = -1;
                        shift[2] = -1;
                        if (stageScript[splashStep][i * 2 + 1] == frameKeys[0]) {
                            graphics.drawImage(logoImage, x + shift[i], 73, 17);
                        } else if (stageScript[splashStep][i * 2 + 1] == frameKeys[1]) {
                            // Here the type is 5, so this always draws digitImages[5] at y 100.
                            graphics.drawImage(digitImages[stageScript[splashStep][i * 2]], x, 100, 3);
                        } else if (stageScript[splashStep][i * 2 + 1] == frameKeys[2]) {
                            graphics.drawImage(iconImage, x + shift[i], 72, 17);
                        }
                    } else {
                        // A plain type selects a digit image and its value is a y offset; for
                        // example (0, 14) draws digitImages[0] at y 114 in that column.
                        graphics.drawImage(digitImages[stageScript[splashStep][i * 2]], x, stageScript[splashStep][i * 2 + 1] + 100, 3);
                    }
                }
            }
            graphics.translate(-32, -50);
        }
    }

    public static final void setState(int newState) {
        // Soft-key labels are cleared on every transition; the new screen sets its own with
        // setKeyCodes.
        leftSoftKey = -1;
        rightSoftKey = -1;
        switch (state) {
            // Leaving the menu state releases the current GameScreen before anything else happens.
            case 1:
                gameScreen.release();
                break;
            default:
                break;
        }
        switch (newState) {
            case 1:
                // A GameScreen is only created when coming from state 0 (constructor argument
                // true) or from state 2 (false); other source states leave gameScreen as it was.
                if (state == 0) {
                    gameScreen = new GameScreen(true);
                    gameScreen.setState((byte) 0);
                    break;
                }
                if (state == 2) {
                    gameScreen = new GameScreen(false);
                    gameScreen.setState((byte) 0);
                }
                break;
            case 2:
                // Entering a level stops all sounds and resets the board, so board must already be
                // assigned.
                stopAllSounds();
                board.resetState();
                break;
            default:
                break;
        }
        // Assigned last, so both switches above compare against the previous state.
        state = newState;
    }

    public static final void setKeyCodes(byte left, byte right) {
        leftSoftKey = left;
        rightSoftKey = right;
    }

    public final byte[] loadBytes(int id) {
        return ByteReader.loadBytes(id);
    }

    public static final byte getTopClearedRegion() {
        // Only regions 2, 1 and 0 are checked, highest first, against their kind-0 bit; for
        // example achievementA = 3 gives 1, and no bit set gives -1.
        int region = -1;
        if (isRegionCleared(2, 0)) {
            region = 2;
        } else if (isRegionCleared(1, 0)) {
            region = 1;
        } else if (isRegionCleared(0, 0)) {
            region = 0;
        }
        return (byte) region;
    }

    public static final GameBoard getBoard() {
        return board;
    }

    public static final int getRegionSize(int region, int column) {
        // The column is 1-based: (4, 1) gives 8 levels and (4, 2) gives 6 bonuses.
        return regionSizes[region][column - 1];
    }

    public static final int sumRegionSizes(int column) {
        int total = 0;
        // With column 1 the sum is 6+7+7+7+8 = 35; with column 2 it is 30.
        for (int i = 0; i < 5; ++i) {
            total += getRegionSize(i, column);
        }
        return total;
    }

    public static final void setSaveSlot(int slot) {
        saveSlot = slot;
    }

    public static final int getSaveSlot() {
        return saveSlot;
    }

    public static final void setSoundOn(boolean on) {
        soundOn = on;
    }

    public static final boolean isSoundOn() {
        return soundOn;
    }

    public static final void setSaveReady(boolean ready) {
        saveReady = ready;
    }

    public static final boolean isSaveReady() {
        return saveReady;
    }

    public static final void setSoundEnabled(boolean enabled) {
        soundController.setMuted(enabled);
    }

    public static final boolean isSoundEnabled() {
        return soundController.isAvailable();
    }

    public static final boolean isSoundPlaying(int soundIndex) {
        // A negative index reports false without touching soundTable.
        if (soundIndex >= 0) {
            return soundController.isCurrent(soundTable[soundIndex][0]);
        }
        return false;
    }

    public static final void playSound(short soundIndex) {
        // The caller passes an index into soundTable, not a raw sound id; the id at element 0 is
        // what is prefetched.
        soundController.prefetchSound(soundTable[soundIndex][0]);
    }

    public static final void stopAllSounds() {
        soundController.stopAll();
    }

    public static final void stopSound(int soundId) {
        soundController.stopSound(soundId);
    }

    public static final void vibrate(int ms) {
        soundController.vibrate(ms);
    }

    public static final void drawScrollBar(GraphicsWrapper graphics, int x, int y, int width, int height, short[] lines,
            int visibleLines, int align) {
        SpriteSet set = SpriteLoader.sprites[6];
        int barX = 0;
        // Bar x for each align: 0 puts it 16 pixels inside the right edge, 1 at the horizontal
        // centre minus 2, and 2 at 10 pixels left of x; any other align leaves 0.
        switch (align) {
            case 0:
                barX = x + width - 10 - 6;
                break;
            case 1:
                barX = x + (width >> 1) - 2;
                break;
            case 2:
                barX = x - 10;
                break;
            default:
                break;
        }
        graphics.setColor(2758406);
        // The track starts 8 pixels below the box top, leaving room for the up arrow drawn at y+5.
        graphics.fillRect(barX, y + 8, 4, pageHeight);
        graphics.setColor(11769119);
        graphics.drawRect(barX - 1, y + 8, 5, pageHeight);
        // Once the page passes the last starting line, the thumb is pinned to the bottom of the
        // track, where its bottom meets the track end.
        if (currentPage > lines[0] - visibleLines) {
            scrollOffset = 8 + pageHeight - pageStep / 10;
        }
        graphics.fillRect(barX, scrollOffset + y, 4, pageStep / 10);
        int arrowX = barX - 2;
        // Page 1 shows only the down arrow (group 2) below the track.
        if (currentPage == 1) {
            set.drawGroup(2, arrowX, y + 8 + 3 + pageHeight, 0);
            return;
        }
        // Any later page shows the up arrow (group 3); the down arrow stays while the page is at
        // most n-v, meaning more lines remain below.
        set.drawGroup(3, arrowX, y + 8 - 3, 0);
        if (currentPage <= lines[0] - visibleLines) {
            set.drawGroup(2, arrowX, y + 8 + 3 + pageHeight, 0);
        }
    }

    public static final void updateScrollOffset() {
        // Thumb position in tenths of a pixel, converted to pixels, starting at the 8-pixel track
        // inset; with pageStep 168 and page 3 this gives (80+336)/10 = 41.
        scrollOffset = (80 + pageStep * (currentPage - 1)) / 10;
        // Clamped so the thumb's bottom never passes the track end: with pageHeight 84 and
        // pageStep 168 the limit is 8+84-16 = 76.
        if (scrollOffset > 8 + pageHeight - pageStep / 10) {
            scrollOffset = 8 + pageHeight - pageStep / 10;
        }
    }

    public static final short[] layoutTextWithNumber(int width, int height, SDKString title, SDKString body, int titleFont,
            int bodyFont, boolean withNumber, int number) {
        String string = null;
        if (withNumber) {
            // The number becomes decimal text, which layoutText substitutes into the body; with
            // withNumber false, null is passed on.
            string = new String(new StringBuffer().append(number).toString());
        }
        System.out.println(new StringBuffer(String.valueOf(string)).append("_string").toString());
        return layoutText(width, height, title, body, titleFont, bodyFont, withNumber, string);
    }

    public static final short[] layoutTextIdsWithNumber(int width, int height, int titleId, int bodyId, int titleFont,
            int bodyFont, boolean withNumber, int number) {
        String string = null;
        if (withNumber) {
            string = new String(new StringBuffer().append(number).toString());
        }
        return layoutTextIds(width, height, titleId, bodyId, titleFont, bodyFont, withNumber, string);
    }

    public static final short[] layoutTextIds(int width, int height, int titleId, int bodyId, int titleFont, int bodyFont,
            boolean withNumber, String number) {
        SDKString title = new SDKString();
        SDKString body = new SDKString();
        // A titleId of -1 means no title, which gives the body the full height in layoutText.
        if (titleId != -1) {
            Font2.loadText(titleId, title);
        } else {
            title = null;
        }
        Font2.loadText(bodyId, body);
        return layoutText(width, height, title, body, titleFont, bodyFont, withNumber, number);
    }

    public static final short[] layoutText(int width, int height, SDKString title, SDKString body, int titleFont,
            int bodyFont, boolean withNumber, String number) {
        new SDKString("");
        int textHeight = height;
        if (title != null) {
            Font2.setFont(fonts[titleFont]);
            // A title takes one line height plus 15 pixels off the space for body text.
            textHeight -= Font2.getLineHeight() + 15;
        }
        Font2.setFont(fonts[bodyFont]);
        // A body starting with any of these six fixed prefixes is replaced by helpStr from the
        // text resource, and one starting with the four-character prefix below is replaced by
        // aboutStr.
        if (body.substring(0, 4).toString().equals("\u4f60\u5c06\u626e\u6f14")
                || body.substring(0, 6).toString().equals("\u5feb\u901f\u6e38\u620f\u662f\u6700")
                || body.substring(0, 6).toString().equals("\u4e3a\u4e86\u627e\u5230\u6551\u6cbb")
                || body.substring(0, 6).toString().equals("\u8c1c\u9898\u5b9d\u77f3\u76d8\u662f")
                || body.substring(0, 6).toString().equals("\u7ade\u901f\u5b9d\u77f3\u76d8\u662f")
                || body.substring(0, 6).toString().equals("\u6bcf\u6d88\u9664\u4e00\u9897\u5b9d")) {
            char[] charArray = helpStr.toCharArray();
            body = new SDKString(charArray, 0, charArray.length);
        }
        if (body.substring(0, 4).toString().equals("\u6e38\u620f\u540d\u79f0")) {
            char[] charArray = aboutStr.toCharArray();
            body = new SDKString(charArray, 0, charArray.length);
        }
        SDKString text = body;
        if (withNumber) {
            text = text.replaceWithString(number);
        }
        System.out.println(new StringBuffer().append(text).append("@@@@@").toString());
        // Wrapping leaves 22 pixels of margin; element 0 of the result is the wrapped line count
        // that the scroll code compares against.
        short[] lines = Font2.wrapText(text, null, width - 12 - 10, (short) 124);
        // Every layout restarts at the first line, so a newly shown text never opens in
        // mid-scroll.
        currentPage = 1;
        int visibleLines;
        // Example: textHeight 91 at line height 14 shows 6 lines; 10 lines make it scrollable,
        // giving pageHeight 75 and pageStep 750/(10-6+1) = 150, a 15-pixel thumb.
        if ((visibleLines = textHeight / Font2.getLineHeight()) < lines[0]) {
            scrollable = true;
            // Sixteen pixels are kept for the arrows above and below the track.
            pageHeight = textHeight - 16;
            pageStep = pageHeight * 10 / (lines[0] - visibleLines + 1);
            // The thumb starts at the top of the track, 8 pixels down.
            scrollOffset = 8;
            // Re-wrap narrower to leave room for the scroll bar.
            lines = Font2.wrapText(text, null, width - 12 - 10 - 4, (short) 124);
        } else {
            scrollable = false;
        }
        return lines;
    }

    public static final void drawTextBoxWithNumber(GraphicsWrapper graphics, int x, int y, int width, int height,
            short[] lines, SDKString title, SDKString body, int titleFont, int bodyFont, int fillColor, int borderColor,
            int align, boolean withNumber, int number, boolean framed, boolean striped) {
        String string = null;
        if (withNumber) {
            // The number becomes decimal text for placeholder substitution; null when withNumber
            // is false.
            string = new String(new StringBuffer().append(number).toString());
        }
        drawTextBox(graphics, x, y, width, height, lines, title, body, titleFont, bodyFont, fillColor, borderColor, align,
                withNumber, string, framed, striped);
    }

    public static final void drawTextBoxIdsWithNumber(GraphicsWrapper graphics, int x, int y, int width, int height,
            short[] lines, int titleId, int bodyId, int titleFont, int bodyFont, int fillColor, int borderColor, int align,
            boolean withNumber, int number, boolean framed, boolean striped) {
        String string = null;
        if (withNumber) {
            string = new String(new StringBuffer().append(number).toString());
        }
        drawTextBoxIds(graphics, x, y, width, height, lines, titleId, bodyId, titleFont, bodyFont, fillColor, borderColor,
                align, withNumber, string, framed, striped);
    }

    public static final void drawTextBoxIds(GraphicsWrapper graphics, int x, int y, int width, int height, short[] lines,
            int titleId, int bodyId, int titleFont, int bodyFont, int fillColor, int borderColor, int align,
            boolean withNumber, String number, boolean framed, boolean striped) {
        SDKString title = new SDKString();
        SDKString body = new SDKString();
        // A titleId of -1 draws no title bar.
        if (titleId != -1) {
            Font2.loadText(titleId, title);
        } else {
            title = null;
        }
        Font2.loadText(bodyId, body);
        // Body text id 20 is always shown as aboutStr from the text resource instead of its stored
        // text.
        if (bodyId == 20) {
            char[] charArray = aboutStr.toCharArray();
            body = new SDKString(charArray, 0, charArray.length);
        }
        drawTextBox(graphics, x, y, width, height, lines, title, body, titleFont, bodyFont, fillColor, borderColor, align,
                withNumber, number, framed, striped);
    }

    public static final void drawTextBox(GraphicsWrapper graphics, int x, int y, int width, int height, short[] lines,
            SDKString title, SDKString body, int titleFont, int bodyFont, int fillColor, int borderColor, int align,
            boolean withNumber, String number, boolean framed, boolean striped) {
        new SDKString("");
        int anchor = 0;
        int textX = 0;
        // Each align chooses a text anchor and x: 0 uses anchor 20 at x+6, 1 uses anchor 17 at the
        // box centre, and 2 uses anchor 24 at x-width.
        switch (align) {
            case 0:
                anchor = 20;
                textX = x + 6;
                break;
            case 1:
                anchor = 17;
                textX = x + (width >> 1);
                break;
            case 2:
                anchor = 24;
                textX = x - width;
                break;
            default:
                break;
        }
        // Frames are drawn one pixel narrower than width, so the border's right edge stays inside
        // the box.
        if (framed) {
            graphics.setColor(fillColor);
            graphics.fillRect(x, y, width - 1, height);
            graphics.setColor(borderColor);
            graphics.drawRect(x, y, width - 1, height);
        }
        int textY = y;
        int textHeight = height;
        if (title != null) {
            Font2.setFont(fonts[titleFont]);
            // The title bar is filled with whatever color is current, which is borderColor when
            // framed is true.
            graphics.fillRect(x, y, width, Font2.getLineHeight() + 2);
            SDKString heading = title;
            graphics.setColor(16777215);
            Font2.drawString(heading, x + 5, y + 1, 20);
            // Body text starts below the title bar and its height shrinks by the same amount.
            textY += Font2.getLineHeight() + 3;
            textHeight -= Font2.getLineHeight() + 3;
        }
        Font2.setFont(fonts[bodyFont]);
        // This count must match the one layoutText computed for the same fonts and size, or the
        // scroll state would not fit these lines.
        int visibleLines = textHeight / Font2.getLineHeight();
        if (body != null) {
            SDKString text = body;
            if (withNumber) {
                text = text.replaceWithString(number);
            }
            // Stripes run across the screen width minus 4, one line height tall, with a one-pixel
            // gap between rows.
            if (striped) {
                int rowY = textY;
                int rows = textHeight / Font2.getLineHeight();
                graphics.setColor(2759179);
                for (int i = 0; i < rows; ++i) {
                    graphics.fillRect(2, rowY, screenWidth - 4, Font2.getLineHeight());
                    rowY += Font2.getLineHeight() + 1;
                }
            }
            // The lines array must come from layoutText for this same text, since lines[0] decides
            // whether the bar and paged drawing are used.
            if (visibleLines < lines[0]) {
                drawScrollBar(graphics, textX, textY, width - 8, textHeight, lines, visibleLines, align);
                graphics.setColor(11769119);
                // In this branch both conditions are true, so drawing starts at currentPage and
                // shows visibleLines lines.
                Font2.drawWrapped(text, lines, visibleLines < lines[0] ? currentPage : 1,
                        visibleLines < lines[0] ? visibleLines : lines[0], textX, textY, anchor);
                return;
            }
            System.out.println(new StringBuffer().append(text).append("aaaaa").toString());
            graphics.setColor(11769119);
            if (text.substring(0, 4).toString().equals("\u4f60\u5c06\u626e\u6f14")
                    || text.substring(0, 6).toString().equals("\u5feb\u901f\u6e38\u620f\u662f\u6700")
                    || text.substring(0, 6).toString().equals("\u4e3a\u4e86\u627e\u5230\u6551\u6cbb")
                    || text.substring(0, 6).toString().equals("\u8c1c\u9898\u5b9d\u77f3\u76d8\u662f")
                    || text.substring(0, 6).toString().equals("\u7ade\u901f\u5b9d\u77f3\u76d8\u662f")
                    || text.substring(0, 6).toString().equals("\u6bcf\u6d88\u9664\u4e00\u9897\u5b9d")) {
                char[] charArray = helpStr.toCharArray();
                text = new SDKString(charArray, 0, charArray.length);
            }
            Font2.drawWrapped(text, lines, visibleLines < lines[0] ? currentPage : 1,
                    visibleLines < lines[0] ? visibleLines : lines[0], textX, textY, anchor);
        }
    }

    public static final void scrollTextWithNumber(short[] lines, int height, int number) {
        SDKString title = null;
        // A number of -1 means no title; otherwise the title exists only so scrollText subtracts a
        // title line from the height.
        if (number != -1) {
            title = new SDKString(new StringBuffer().append(number).toString());
        }
        scrollText(lines, height, title);
    }

    public static final void scrollText(short[] lines, int height, SDKString title) {
        if (title != null) {
            // The title height is measured with font 0, so the caller's box must use font 0 for
            // its title.
            Font2.setFont(fonts[0]);
            height -= Font2.getLineHeight() + 3;
        }
        Font2.setFont(fonts[0]);
        int visibleLines;
        // Matches the layoutText test: with fewer visible lines than wrapped lines the text
        // scrolls, otherwise all lines show and paging is skipped.
        if ((visibleLines = height / Font2.getLineHeight()) < lines[0]) {
            scrollable = true;
            scrollOffset = 0;
        } else {
            scrollable = false;
            visibleLines = lines[0];
        }
        if (scrollable) {
            // Key state 513 moves up one line and 32770 moves down one; the page stays within
            // 1..n-v+1, so 10 lines with 6 visible allow pages 1 to 5.
            if (Keys.isKeyPressed(513)) {
                if (--currentPage < 1) {
                    currentPage = 1;
                }
            } else if (Keys.isKeyPressed(32770) && ++currentPage > lines[0] - visibleLines) {
                currentPage = lines[0] - visibleLines + 1;
            }
            // The thumb is moved to match the page only while the text is scrollable.
            updateScrollOffset();
        }
    }

    public static final byte getLastGameMode() {
        return lastGameMode;
    }

    public static final void setLastGameMode(byte mode) {
        lastGameMode = mode;
    }

    public static final byte getLastQuestRegion() {
        return lastQuestRegion;
    }

    public static final void setLastQuestRegion(byte region) {
        lastQuestRegion = region;
    }

    public static final byte getLastPuzzleRegion() {
        return lastPuzzleRegion;
    }

    public static final void setLastPuzzleRegion(byte region) {
        lastPuzzleRegion = region;
    }

    public static final byte pickNextMode(byte region) {
        // Kind 0 not cleared gives 0; kind 0 cleared without kind 1 gives 1; kind 2 cleared gives
        // 2.
        if (isRegionCleared(region, 0)) {
            if (isRegionCleared(region, 1)) {
                if (!isRegionCleared(region, 2)) {
                    // With kinds 0 and 1 cleared but not kind 2, region 0 or a region whose
                    // predecessor has kind 2 cleared gives 2, and any other region gives 0.
                    if (region == 0) {
                        return 2;
                    }
                    if (isRegionCleared(region - 1, 2)) {
                        return 2;
                    }
                    return 0;
                }
                return 2;
            }
            return 1;
        }
        return 0;
    }

    public static final byte getLastDifficulty() {
        return lastDifficulty;
    }

    public static final void setLastDifficulty(byte difficulty) {
        lastDifficulty = difficulty;
    }

    public static final void drawScreenFrame(boolean withTop) {
        SpriteSet set = SpriteLoader.sprites[6];
        // Group 0 is drawn at the top only on request, while group 1 is always drawn at the bottom
        // edge y.
        if (withTop) {
            set.drawGroup(0, 0, 0, 0);
        }
        set.drawGroup(1, 0, screenHeight, 0);
    }

    public static final boolean isRegionCleared(int region, int kind) {
        // The kind selects one achievement byte (0 gives A, 1 gives B, 2 gives C); any other kind
        // reports false, and the region must be 0..4.
        switch (kind) {
            case 0:
                return (achievementA & regionBits[region]) == regionBits[region];
            case 1:
                return (achievementB & regionBits[region]) == regionBits[region];
            case 2:
                return (achievementC & regionBits[region]) == regionBits[region];
            default:
                return false;
        }
    }

    public static final boolean markLevelCleared(int region, int level, int kind) {
        int mask = -1;
        // With level -1 no bit is set and the mask stays -1, so every level test below passes and
        // the region is marked at once.
        if (level != -1) {
            mask = setLevelBit(region, level, kind);
        }
        // Kind 1 marks the region as soon as any level is reported, without checking the other
        // levels.
        if (kind == 1) {
            achievementB |= regionBits[region];
            return true;
        }
        // Every level bit must be present, for example 0x3F for region 0's six levels; a -1
        // returned by setLevelBit also passes.
        for (int i = 0; i < getRegionSize(region, 1); ++i) {
            if ((mask & levelBits[i]) != levelBits[i]) {
                return false;
            }
        }
        if (kind == 0) {
            // Clearing a region in kind 0 also unlocks the next region through clearFlags; region
            // 4 has none.
            achievementA |= regionBits[region];
            if (region != 4) {
                clearFlags |= regionBits[region + 1];
            }
        } else {
            achievementC |= regionBits[region];
        }
        return true;
    }

    public static final int setLevelBit(int region, int level, int kind) {
        // The bound allows level indices 0 through the level count, after which the updated row
        // mask is returned widened to int.
        if (level > getRegionSize(region, 1)) {
            return -1;
        }
        levelMasks[kind][region] |= levelBits[level];
        return levelMasks[kind][region];
    }

    public static final boolean isLevelBitSet(int region, int level, int kind) {
        if (level > getRegionSize(region, 1)) {
            return false;
        }
        if ((levelMasks[kind][region] & levelBits[level]) == levelBits[level]) {
            return true;
        }
        return false;
    }

    public static final boolean markBonus(int region, int bonus) {
        // After the bit is set, the region's bitmap counts as complete only when all six bonus
        // bits are present (0x3F).
        int mask = setBonusBit(region, bonus);
        for (int i = 0; i < regionSizes[region][1]; ++i) {
            if ((mask & levelBits[i]) != levelBits[i]) {
                return false;
            }
        }
        mapUnlocked |= regionBits[region];
        return true;
    }

    public static final boolean isRegionUnlocked(int region) {
        // resetProgress sets clearFlags to 1, so region 0 is open from the start and later regions
        // open through markLevelCleared.
        return (clearFlags & regionBits[region]) == regionBits[region];
    }

    public static final byte findFirstMissing(byte region, int mask) {
        // Returns the lowest bonus index whose bit is clear in mask, or -1 when all six are set;
        // for example mask 0x0B gives 2.
        for (byte i = 0; i < regionSizes[region][1]; ++i) {
            if ((mask & levelBits[i]) != levelBits[i]) {
                return i;
            }
        }
        return -1;
    }

    public static final int setBonusBit(int region, int bonus) {
        // Indices up to the bonus count pass the bound; the byte mask is widened when returned,
        // and an unknown region returns 0.
        if (bonus > regionSizes[region][1]) {
            return -1;
        }
        byte mask = 0;
        switch (region) {
            case 0:
                bonusMask0 |= levelBits[bonus];
                mask = bonusMask0;
                break;
            case 1:
                bonusMask1 |= levelBits[bonus];
                mask = bonusMask1;
                break;
            case 2:
                bonusMask2 |= levelBits[bonus];
                mask = bonusMask2;
                break;
            case 3:
                bonusMask3 |= levelBits[bonus];
                mask = bonusMask3;
                break;
            case 4:
                bonusMask4 |= levelBits[bonus];
                mask = bonusMask4;
                break;
            default:
                break;
        }
        return mask;
    }

    public static final boolean isBonusBitSet(int region, int bonus) {
        // Same bound as setBonusBit; an index past it, or an unknown region, reports false.
        if (bonus > regionSizes[region][1]) {
            return false;
        }
        switch (region) {
            case 0:
                if ((bonusMask0 & levelBits[bonus]) == levelBits[bonus]) {
                    return true;
                }
                return false;
            case 1:
                if ((bonusMask1 & levelBits[bonus]) == levelBits[bonus]) {
                    return true;
                }
                return false;
            case 2:
                if ((bonusMask2 & levelBits[bonus]) == levelBits[bonus]) {
                    return true;
                }
                return false;
            case 3:
                if ((bonusMask3 & levelBits[bonus]) == levelBits[bonus]) {
                    return true;
                }
                return false;
            case 4:
                if ((bonusMask4 & levelBits[bonus]) == levelBits[bonus]) {
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    public static final void raiseRank(int level) {
        // A call raises the rank by one only when level is at least the current rank, capped at
        // 12: rank 3 with level 5 becomes 4, while level 2 changes nothing.
        if (level < rankLevel) {
            return;
        }
        if (++rankLevel > 12) {
            rankLevel = 12;
        }
    }

    public static final int getRank() {
        return rankLevel;
    }

    public static final int countBonuses() {
        int n = 0;
        for (int i = 0; i < 5; ++i) {
            // Column 2 gives six bonuses for each region, so the count is at most 30.
            for (int j = 0; j < getRegionSize(i, 2); ++j) {
                if (isBonusBitSet(i, j)) {
                    ++n;
                }
            }
        }
        return n;
    }

    public static final int countClearedLevels() {
        int n = 0;
        for (int i = 0; i < 5; ++i) {
            for (int j = 0; j < getRegionSize(i, 1); ++j) {
                // Kinds 0 and 2 are counted for each level, so the total is at most 2 x 35 = 70.
                if (isLevelBitSet(i, j, 0)) {
                    ++n;
                }
                if (isLevelBitSet(i, j, 2)) {
                    ++n;
                }
            }
        }
        return n;
    }

    public static final void recordRegionScore(int region, int level, int kind, short score) {
        // lastScore always takes the newest score, while the stored rating keeps only the best.
        lastScore = score;
        int index = getRatingIndex(region, level, kind);
        if (lastScore > regionRatings[index]) {
            regionRatings[index] = lastScore;
        }
    }

    public static final short getRegionScore(int region, int level, int kind) {
        int index = getRatingIndex(region, level, kind);
        return regionRatings[index];
    }

    public static final short getRegionRating(int region, int kind) {
        short total = 0;
        try {
            int offset = 0;
            // Skips the earlier regions' levels, then reads every second slot from this region's
            // first level: the odd slot for kind 2, the even one otherwise.
            for (int i = 0; i < region; ++i) {
                offset += getRegionSize(i, 1);
            }
            int index = (offset << 1) + (kind == 2 ? 1 : 0);
            int count = getRegionSize(region, 1);
            for (int j = 0; j < count; ++j) {
                total += regionRatings[index];
                index += 2;
            }
            return total;
        } catch (Exception ex) {
            System.out.println(new StringBuffer("getAdventureRegionRating:").append(ex).toString());
        }
        return total;
    }

    // Ratings are stored as pairs per level: even slot for kind 0, odd slot for kind 2.
    public static final int getRatingIndex(int region, int level, int kind) {
        // Example: region 2, level 3, kind 2 gives offset 6+7 = 13 and index (13+3)*2+1 = 33.
        int offset = 0;
        for (int i = 0; i < region; ++i) {
            offset += getRegionSize(i, 1);
        }
        return ((offset + level) << 1) + (kind == 2 ? 1 : 0);
    }

    public static final void recordAdventureScore(int level, short score) {
        lastScore = score;
        // Only a higher score replaces the stored best for this level, which must be 0..11.
        if (lastScore > adventureRatings[level]) {
            adventureRatings[level] = lastScore;
        }
    }

    public static final short getAdventureScore(int level) {
        return adventureRatings[level];
    }

    public static final short sumAdventureScores() {
        short n = 0;
        for (int i = 0; i < 12; ++i) {
            // The sum is kept as a short, the same type getTotalScore adds it to.
            n += adventureRatings[i];
        }
        return n;
    }

    public static final short getTotalScore() {
        short n = 0;
        for (int i = 0; i < regionRatings.length; ++i) {
            n += regionRatings[i];
        }
        return (short) (n + sumAdventureScores());
    }

    public static final void setSelectedItem(int item) {
        selectedItem = item;
    }

    public static final int getSelectedItem() {
        return selectedItem;
    }

    public static final void unlockItem(int item) {
        // Each item is one bit of an int, so item must be 0..31; the change is saved immediately.
        itemFlags |= 1 << item;
        save();
    }

    public static final boolean isItemUnlocked(int item) {
        if ((itemFlags & 1 << item) == 1 << item) {
            return true;
        }
        return false;
    }

    public static final int applyRegionRewards() {
        byte[] rewardsA = null;
        byte[] rewardsB = null;
        byte[] rewardsC = null;
        try {
            // The stream for the last quest region is a sequence of records, each made of one type
            // byte followed by a type-specific payload.
            ByteReader reader = new ByteReader(regionStreamIds[getLastQuestRegion()]);
            int repeat = 0;
            byte previous = -1;
            while (true) {
                if (reader.available() <= 0) {
                    reader.close();
                    System.gc();
                    break;
                }
                byte type = (byte) reader.read();
                // The repeat counter counts consecutive records of the same type: the second
                // record in a row gives 1, so the list grows to 2 entries.
                if (previous == type) {
                    repeat++;
                } else {
                    repeat = 0;
                }
                previous = type;
                // Consecutive records of the same type are appended to one list.
                switch (type) {
                    case 5: {
                        byte[] entry = new byte[1];
                        entry[0] = (byte) reader.read();
                        if (repeat > 0) {
                            byte[] old = rewardsA;
                            rewardsA = new byte[(repeat + 1) * 1];
                            System.arraycopy(old, 0, rewardsA, 0, old.length);
                            System.arraycopy(entry, 0, rewardsA, old.length, entry.length);
                            continue;
                        }
                        // The first record of a run starts a new list, so a type seen again after
                        // another type replaces its earlier list.
                        rewardsA = entry;
                        continue;
                    }
                    case 6: {
                        byte[] entry = new byte[1];
                        entry[0] = (byte) reader.read();
                        if (repeat > 0) {
                            byte[] old = rewardsB;
                            rewardsB = new byte[(repeat + 1) * 1];
                            System.arraycopy(old, 0, rewardsB, 0, old.length);
                            System.arraycopy(entry, 0, rewardsB, old.length, entry.length);
                            continue;
                        }
                        rewardsB = entry;
                        continue;
                    }
                    case 7: {
                        byte[] entry = new byte[1];
                        entry[0] = (byte) reader.read();
                        if (repeat > 0) {
                            byte[] old = rewardsC;
                            rewardsC = new byte[(repeat + 1) * 1];
                            System.arraycopy(old, 0, rewardsC, 0, old.length);
                            System.arraycopy(entry, 0, rewardsC, old.length, entry.length);
                            continue;
                        }
                        rewardsC = entry;
                        continue;
                    }
                    case 8: {
                        // Type 8 has a one-byte payload and type 9 has seven bytes; any other type
                        // consumes no payload.
                        reader.skip(1L);
                        continue;
                    }
                    case 9: {
                        reader.skip(1L);
                        reader.skip(4L);
                        reader.skip(2L);
                        continue;
                    }
                    default:
                        continue;
                }
            }
        } catch (Exception ex) {
        }
        byte result = -1;
        // Clearing kind 1 of the region in mode 1 at difficulty 0 unlocks every entry of list B
        // except -1 entries.
        if (isRegionCleared(getLastQuestRegion(), 1) && getLastGameMode() == 1 && getLastDifficulty() == 0) {
            for (int i = 0; i < rewardsB.length; ++i) {
                if (rewardsB[i] != -1) {
                    unlockItem(rewardsB[i]);
                }
            }
            result = rewardsB[0];
        }
        // The list matching the difficulty is unlocked when that region kind is cleared in mode 1;
        // its first entry becomes the result, overriding the value above.
        if (isRegionCleared(getLastQuestRegion(), getLastDifficulty()) && getLastGameMode() == 1) {
            switch (getLastDifficulty()) {
                case 0:
                    for (int i = 0; i < rewardsA.length; ++i) {
                        if (rewardsA[i] != -1) {
                            unlockItem(rewardsA[i]);
                        }
                    }
                    result = rewardsA[0];
                    break;
                case 1:
                    for (int i = 0; i < rewardsB.length; ++i) {
                        if (rewardsB[i] != -1) {
                            unlockItem(rewardsB[i]);
                        }
                    }
                    result = rewardsB[0];
                    break;
                case 2:
                    for (int i = 0; i < rewardsC.length; ++i) {
                        if (rewardsC[i] != -1) {
                            unlockItem(rewardsC[i]);
                        }
                    }
                    result = rewardsC[0];
                    break;
                default:
                    break;
            }
        }
        // -1 means no reward applied; otherwise the result is the first entry of the last list
        // unlocked.
        return result;
    }

    public static final void setFlag(int bit) {
        // Each flag is one bit of a short, and the change is saved immediately.
        flagsShort |= 1 << bit;
        save();
    }

    public static final boolean isFlagSet(int bit) {
        if ((flagsShort & 1 << bit) == 1 << bit) {
            return true;
        }
        return false;
    }

    public static final void setToggle(int toggle, boolean on) {
        int bit = 0;
        // Each toggle has an on bit and an off bit (1 gives 1/2, 2 gives 4/8, 3 gives 16/32); bits
        // are only added, so a toggle can hold both bits at once.
        switch (toggle) {
            case 1:
                bit = (on ? 1 : 2);
                break;
            case 2:
                bit = (on ? 4 : 8);
                break;
            case 3:
                bit = (on ? 16 : 32);
                break;
            default:
                break;
        }
        toggleFlags |= bit;
        save();
    }

    public static final boolean isToggleSet(int toggle, boolean on) {
        int bit = 0;
        // An unknown toggle leaves bit 0, and (x & 0) == 0, so it always reports true.
        switch (toggle) {
            case 1:
                bit = (on ? 1 : 2);
                break;
            case 2:
                bit = (on ? 4 : 8);
                break;
            case 3:
                bit = (on ? 16 : 32);
                break;
            default:
                break;
        }
        if ((toggleFlags & bit) == bit) {
            return true;
        }
        return false;
    }

    private static void resetSettings() {
        // Defaults are applied before load runs, so fields missing from a short or empty record
        // keep these values.
        saveReady = true;
        soundOn = true;
        saveSlot = -1;
        resetProgress();
    }

    public static final void resetProgress() {
        rankLevel = 0;
        mapUnlocked = 0;
        // Only region 0 starts unlocked.
        clearFlags = 1;
        bonusMask0 = 0;
        bonusMask1 = 0;
        bonusMask2 = 0;
        bonusMask3 = 0;
        bonusMask4 = 0;
        itemFlags = 0;
        GameBoard.shownHints = 0;
        levelStars = new int[11];
        for (int i = 0; i < levelStars.length; ++i) {
            // -1 marks each slot as having no result yet, which updateLevelStars relies on.
            levelStars[i] = -1;
        }
        adventureRatings = new short[12];
        toggleFlags = 0;
        resetRegionProgress();
    }

    public static final void resetRegionProgress() {
        achievementA = 0;
        achievementB = 0;
        achievementC = 0;
        for (int i = 0; i < 3; ++i) {
            for (int j = 0; j < 5; ++j) {
                levelMasks[i][j] = 0;
            }
        }
        // Removes only toggle 1's two bits; the subtractions are exact because each one runs only
        // when its bit is set.
        if (isToggleSet(1, true)) {
            toggleFlags--;
        }
        if (isToggleSet(1, false)) {
            toggleFlags -= 2;
        }
        // Reallocated with 2 x 35 = 70 entries, which must match what save writes and load reads.
        regionRatings = new short[sumRegionSizes(1) << 1];
        selectedItem = 0;
        itemFlags = 0;
        flagsShort = 0;
    }

    public static final void save() {
        // Fields are written in a fixed order, and load must read them in exactly the same order;
        // any new field needs both methods changed and the buffer enlarged.
        saveOffset = 0;
        writeBoolean(saveReady);
        writeBoolean(soundOn);
        writeInt(saveSlot);
        writeByte(rankLevel);
        writeByte(mapUnlocked);
        writeByte(bonusMask0);
        writeByte(bonusMask1);
        writeByte(bonusMask2);
        writeByte(bonusMask3);
        writeByte(bonusMask4);
        writeByte(achievementA);
        writeByte(achievementB);
        writeByte(achievementC);
        for (int i = 0; i < 5; ++i) {
            // Masks for kinds 0 and 2 are interleaved per region; kind 1 is not stored.
            writeShort(levelMasks[0][i]);
            writeShort(levelMasks[2][i]);
        }
        for (int j = 0; j < regionRatings.length; ++j) {
            writeShort(regionRatings[j]);
        }
        for (int k = 0; k < adventureRatings.length; ++k) {
            writeShort(adventureRatings[k]);
        }
        for (int l = 0; l < levelStars.length; ++l) {
            writeInt(levelStars[l]);
        }
        writeInt(selectedItem);
        writeInt(itemFlags);
        writeInt(GameBoard.shownHints);
        writeShort(flagsShort);
        writeByte(toggleFlags);
        writeByte(clearFlags);
        // The whole buffer goes to record saveRecordId in one call.
        Font2.saveRecord(saveRecordId, saveBuffer);
    }

    public static final void load() {
        // A missing or empty record is replaced by the current defaults and nothing is read.
        if (Font2.isRecordEmpty(saveRecordId)) {
            save();
            return;
        }
        saveBuffer = Font2.loadRecord(saveRecordId);
        // Reads start at saveOffset as it stands, which is 0 at startup before any save; each
        // reader returns 0 or false without moving once the buffer runs out.
        saveReady = readBoolean();
        soundOn = readBoolean();
        saveSlot = readInt();
        rankLevel = readByte();
        mapUnlocked = readByte();
        bonusMask0 = readByte();
        bonusMask1 = readByte();
        bonusMask2 = readByte();
        bonusMask3 = readByte();
        bonusMask4 = readByte();
        achievementA = readByte();
        achievementB = readByte();
        achievementC = readByte();
        for (int i = 0; i < 5; ++i) {
            levelMasks[0][i] = readShort();
            levelMasks[2][i] = readShort();
        }
        for (int j = 0; j < regionRatings.length; ++j) {
            regionRatings[j] = readShort();
        }
        for (int k = 0; k < adventureRatings.length; ++k) {
            adventureRatings[k] = readShort();
        }
        for (int l = 0; l < levelStars.length; ++l) {
            levelStars[l] = readInt();
        }
        selectedItem = readInt();
        itemFlags = readInt();
        GameBoard.shownHints = readInt();
        flagsShort = readShort();
        toggleFlags = readByte();
        clearFlags = readByte();
    }

    public static final void writeInt(int n) {
        // A value is dropped with a log line, and the offset does not move, once offset+4 reaches
        // the buffer length.
        if (saveOffset + 4 >= saveBuffer.length) {
            System.out.println(new StringBuffer("int Constants.BUFFER_SIZE too small!").append(saveOffset).toString());
            return;
        }
        for (int i = 0; i < 4; ++i) {
            // Little-endian: 0x01020304 is stored as the bytes 04 03 02 01.
            saveBuffer[saveOffset++] = (byte) (n >> 8 * i);
        }
    }

    public static final void writeBoolean(boolean b) {
        if (saveOffset >= saveBuffer.length) {
            System.out.println("bool Constants.BUFFER_SIZE too small!");
            return;
        }
        saveBuffer[saveOffset++] = (byte) (b ? 1 : 0);
    }

    public static final void writeShort(short n) {
        if (saveOffset + 2 >= saveBuffer.length) {
            System.out.println(new StringBuffer("short Constants.BUFFER_SIZE too small!").append(saveOffset).toString());
            return;
        }
        for (int i = 0; i < 2; ++i) {
            // Low byte first: 0x1234 is stored as the bytes 34 12.
            saveBuffer[saveOffset++] = (byte) (n >> 8 * i);
        }
    }

    public static final void writeByte(byte b) {
        if (saveOffset >= saveBuffer.length) {
            System.out.println(new StringBuffer("int Constants.BUFFER_SIZE too small!").append(saveOffset).toString());
            return;
        }
        saveBuffer[saveOffset++] = b;
    }

    public static final int readInt() {
        // Bounds test mirrors writeInt; out of range returns 0 without advancing.
        if (saveOffset + 4 >= saveBuffer.length) {
            return 0;
        }
        int n = 0;
        for (int i = 0; i < 4; ++i) {
            // Masking with 0xFF keeps each byte unsigned; bytes FF 00 00 00 give 255, not -1.
            n += (saveBuffer[saveOffset++] & 0xFF) << 8 * i;
        }
        return n;
    }

    public static final boolean readBoolean() {
        if (saveOffset >= saveBuffer.length) {
            return false;
        }
        if (saveBuffer[saveOffset++] == 1) {
            return true;
        }
        return false;
    }

    public static final short readShort() {
        if (saveOffset + 2 >= saveBuffer.length) {
            return 0;
        }
        short n = 0;
        for (int i = 0; i < 2; ++i) {
            // Bytes 34 12 rebuild 0x1234; the sum is kept as a short.
            n += (short) ((saveBuffer[saveOffset++] & 0xFF) << 8 * i);
        }
        return n;
    }

    public static final byte readByte() {
        if (saveOffset >= saveBuffer.length) {
            return 0;
        }
        return saveBuffer[saveOffset++];
    }

    // Slots 2, 7 and 9 keep the lowest non-negative value, the others the highest.
    public static final void updateLevelStars(int[] array) {
        for (int i = 0; i < levelStars.length; ++i) {
            if (i == 2 || i == 7 || i == 9) {
                // A -1 slot takes the incoming value even if that is also -1; afterwards a
                // non-negative incoming value replaces the stored one only if smaller, for example
                // 40 becomes 35.
                if (levelStars[i] == -1) {
                    levelStars[i] = array[i];
                } else if (levelStars[i] >= 0 && array[i] > -1 && array[i] < levelStars[i]) {
                    levelStars[i] = array[i];
                }
            } else if (array[i] > levelStars[i]) {
                levelStars[i] = array[i];
            }
        }
    }

    public static final void drawTiled(int sheet, int frame, int length, boolean horizontal, int x, int y) {
        GraphicsWrapper canvas = SpriteSet.getCanvas();
        SpriteSet set = SpriteLoader.sprites[sheet];
        int clipX = canvas.getClipX();
        int clipY = canvas.getClipY();
        int clipWidth = canvas.getClipWidth();
        int clipHeight = canvas.getClipHeight();
        int partWidth = set.getPartWidth(frame, 0);
        int partHeight = set.getPartHeight(frame, 0);
        int count;
        if (horizontal) {
            // One more tile than fits is counted, and the loop draws count+1 tiles: length 50 with
            // 16-pixel tiles draws 5 tiles over 80 pixels, and the clip trims the strip to 50.
            count = length / partWidth + 1;
            canvas.setClipRect(x, y, length, partHeight);
        } else {
            count = length / partHeight + 1;
            canvas.setClipRect(x, y, partWidth, length);
        }
        for (int i = 0; i <= count; ++i) {
            if (horizontal) {
                set.drawGroup(frame, x, y, 0);
                x += partWidth;
            } else {
                set.drawGroup(frame, x, y, 0);
                y += partHeight;
            }
        }
        // The caller's clip is restored so later drawing is not cut to this strip.
        canvas.setClipRect(clipX, clipY, clipWidth, clipHeight);
    }

    public static final void setTicker(SDKString text) {
        tickerTexts = new SDKString[1];
        tickerTexts[0] = text;
        tickerWidth = 0;
        tickerOffset = 0;
        Font2.setFont(fonts[0]);
        // Adding a screen width lets the text enter from the right edge and leave fully on the
        // left before the cycle repeats.
        tickerWidth = Font2.stringWidth(tickerTexts[0]) + screenWidth;
    }

    public static final void setRankTicker(int rating) {
        tickerTexts = new SDKString[2];
        tickerWidth = 0;
        tickerOffset = 0;
        SDKString secondText = new SDKString();
        SDKString firstText = new SDKString();
        // Requires board to be set; the game mode chooses which set of text ids is used.
        if (board.gameMode == 3) {
            if (rating >= 5) {
                Font2.loadText(585, firstText);
                tickerTexts[0] = firstText;
            } else {
                if (rating == 0) {
                    Font2.loadText(605, firstText);
                } else {
                    Font2.loadText(584, firstText);
                }
                // Placeholders get rank rating+1 and the points 50 x (5 - rating); rating 2 gives
                // 3 and 150.
                SDKString rankNumber = new SDKString(new StringBuffer().append(rating + 1).toString());
                SDKString pointsLeft = new SDKString(new StringBuffer().append(50 * (5 - rating)).toString());
                tickerTexts[0] = firstText.replace(new SDKString[] {rankNumber, pointsLeft});
            }
            Font2.loadText(583, secondText);
            tickerTexts[1] = secondText;
        } else {
            if (rating >= 5) {
                Font2.loadText(588, firstText);
                tickerTexts[0] = firstText;
            } else {
                if (rating == 0) {
                    Font2.loadText(606, firstText);
                } else {
                    Font2.loadText(587, firstText);
                }
                // Placeholders get the score 20000 x (rating+1) and rank rating+1; rating 2 gives
                // 60000 and 3.
                SDKString scoreNeeded = new SDKString(new StringBuffer().append(20000 * (rating + 1)).toString());
                SDKString rankNumber = new SDKString(new StringBuffer().append(rating + 1).toString());
                tickerTexts[0] = firstText.replace(new SDKString[] {scoreNeeded, rankNumber});
            }
            Font2.loadText(586, secondText);
            tickerTexts[1] = secondText;
        }
        Font2.setFont(fonts[0]);
        // The cycle length is both text widths plus the half-screen gap drawTicker puts between
        // them, plus one screen width for entering from the right.
        tickerWidth = Font2.stringWidth(tickerTexts[0]) + Font2.stringWidth(tickerTexts[1]) + 3 * (screenWidth >> 1);
    }

    public static final void drawTicker() {
        GraphicsWrapper canvas = SpriteSet.getCanvas();
        Font2.setFont(fonts[0]);
        int y = screenHeight - Font2.getLineHeight() - 1;
        // tickerWidth must be non-zero, so setTicker or setRankTicker must run first; with width
        // 300 and offset 320, x is screenWidth - 20.
        int x = screenWidth - tickerOffset % tickerWidth;
        int clipX = canvas.getClipX();
        int clipY = canvas.getClipY();
        int clipWidth = canvas.getClipWidth();
        int clipHeight = canvas.getClipHeight();
        int partWidth = SpriteLoader.sprites[0].getPartWidth(0, 0);
        // The clip excludes a border as wide as sprite sheet 0's first part on each side, so the
        // text only scrolls between the frame edges.
        canvas.setClipRect(partWidth, y, screenWidth - (partWidth << 1), screenHeight - y);
        for (int i = 0; i < tickerTexts.length; ++i) {
            if (i > 0) {
                // Each later text starts after the previous text's width plus half a screen.
                x += Font2.stringWidth(tickerTexts[i - 1]) + (screenWidth >> 1);
            }
            Font2.drawString(tickerTexts[i], x, y, 20);
        }
        // The text moves 4 pixels left per drawn frame.
        tickerOffset += 4;
        canvas.setClipRect(clipX, clipY, clipWidth, clipHeight);
    }

    public static final void unlockAllRegions() {
        // 31 sets the kind-0 bit for all five regions.
        achievementA = 31;
    }

    public static final void unlockAllRegionsB() {
        achievementB = 31;
    }

    public static final void unlockAllRegionsC() {
        achievementC = 31;
    }

    public static final void maxRank() {
        rankLevel = 11;
    }

    public static final void unlockAllMaps() {
        achievementA = 31;
        mapUnlocked = 31;
    }

    public static final void unlockAllItems() {
        // 8388607 is 2^23 - 1, which sets item bits 0 through 22.
        itemFlags = 8388607;
    }

    // Draws without repetition from a bag; refills once the last entry is taken.
    public static final byte nextFromBagA() {
        byte b;
        // With one entry left it is returned and the bag is refilled by resetting the top; entries
        // keep their shuffled order for the next round.
        if (bagTopA == 0) {
            b = bagA[bagTopA];
            bagTopA = bagA.length - 1;
        } else {
            // pick is in 0..top-1, so the entry now at top is always swapped away rather than
            // chosen in place; with top 3, one of indices 0-2 moves to index 3 and is returned.
            int pick = Math.abs(random.nextInt()) % bagTopA;
            byte swap = bagA[bagTopA];
            bagA[bagTopA] = bagA[pick];
            bagA[pick] = swap;
            b = bagA[bagTopA];
            --bagTopA;
        }
        return b;
    }

    public static final byte nextFromBagB() {
        byte b;
        if (bagTopB == 0) {
            b = bagB[bagTopB];
            bagTopB = bagB.length - 1;
        } else {
            // Same draw as bag A, over four entries.
            int pick = Math.abs(random.nextInt()) % bagTopB;
            byte swap = bagB[bagTopB];
            bagB[bagTopB] = bagB[pick];
            bagB[pick] = swap;
            b = bagB[bagTopB];
            --bagTopB;
        }
        return b;
    }

    public static final byte nextFromBagC() {
        byte b;
        if (bagTopC == 0) {
            b = bagC[bagTopC];
            bagTopC = bagC.length - 1;
        } else {
            // Same draw as bag A, over three entries.
            int pick = Math.abs(random.nextInt()) % bagTopC;
            byte swap = bagC[bagTopC];
            bagC[bagTopC] = bagC[pick];
            bagC[pick] = swap;
            b = bagC[bagTopC];
            --bagTopC;
        }
        return b;
    }

    public final void loadTexts() {
        try {
            InputStream resourceAsStream;
            // Lines of "/xjoys.txt" are read in a fixed order, and each position maps to one
            // field, so the file's line order must match this sequence.
            stripLabel(readLine(resourceAsStream = "".getClass().getResourceAsStream("/xjoys.txt")));
            gameTitleStr = stripLabel(readLine(resourceAsStream));
            gameCompstr = stripLabel(readLine(resourceAsStream));
            // Lines whose values are not kept are still read so the following lines stay aligned.
            stripLabel(readLine(resourceAsStream));
            ActivationStr = stripLabel(readLine(resourceAsStream));
            System.out.println(new StringBuffer(String.valueOf(ActivationStr)).append("        Activation_Str").toString());
            stripLabel(readLine(resourceAsStream));
            stripLabel(readLine(resourceAsStream)).equals("true");
            // The menu, button and help lines are used as read, with no label removed.
            for (int i = 0; i < menuStrs.length; ++i) {
                menuStrs[i] = readLine(resourceAsStream);
                System.out.println(new StringBuffer(String.valueOf(menuStrs[i])).append("=========").toString());
            }
            okStr = readLine(resourceAsStream);
            backStr = readLine(resourceAsStream);
            exitStr = readLine(resourceAsStream);
            exitStrgame = readLine(resourceAsStream);
            readLine(resourceAsStream);
            aboutStr = readLine(resourceAsStream);
            helpStr = readLine(resourceAsStream);
            resourceAsStream.close();
            System.out.println(new StringBuffer(String.valueOf(okStr)).append("           okStr").toString());
            System.out.println(new StringBuffer(String.valueOf(backStr)).append("        backStr ").toString());
            System.out.println(new StringBuffer(String.valueOf(exitStr)).append("         exitStr").toString());
            System.out.println(new StringBuffer(String.valueOf(exitStrgame)).append("exitStrgame").toString());
            System.out.println(new StringBuffer(String.valueOf(helpStr)).append("help").toString());
            System.out.println(new StringBuffer(String.valueOf(aboutStr)).append("about").toString());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    // Returns the text after the first colon of a "label:value" line.
    public final String stripLabel(String text) {
        // A line with no colon is returned whole, because indexOf gives -1; "a:b:c" gives "b:c".
        return text.substring(text.indexOf(":") + 1);
    }

    public static final String readLine(InputStream inputStream) throws IOException {
        try {
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            int read;
            // Bytes are read up to a line feed or the end of the stream; carriage returns are
            // dropped, so CRLF files work.
            while ((read = inputStream.read()) != -1 && read != 10) {
                if (read != 13) {
                    byteArrayOutputStream.write(read);
                }
            }
            byteArrayOutputStream.close();
            byte[] byteArray;
            // A non-empty line is decoded as UTF-8; an empty line gives "" and the end of the
            // stream gives null.
            if ((byteArray = byteArrayOutputStream.toByteArray()).length > 0) {
                return decodeUtf(byteArray);
            }
            if (read != -1) {
                return "";
            }
            return null;
        } catch (Exception ex) {
            // Any read or decode failure gives "x" instead of throwing.
            return "x";
        }
    }

    // Prefixes the two length bytes expected by DataInputStream.readUTF.
    public static final String decodeUtf(byte[] array) {
        if (array == null) {
            return null;
        }
        try {
            int length = array.length;
            byte[] withLength = new byte[length + 2];
            // The length goes in big-endian as readUTF expects: 300 bytes become 0x01 and 0x2C.
            withLength[0] = (byte) (length >>> 8);
            withLength[1] = (byte) length;
            System.arraycopy(array, 0, withLength, 2, length);
            return new DataInputStream(new ByteArrayInputStream(withLength)).readUTF();
        } catch (Exception ex) {
            // Malformed UTF-8 gives null.
            return null;
        }
    }

    public static final void openUrl(String url) {
        // The finally block runs whether or not platformRequest throws, so the MIDlet is always
        // destroyed after the request.
        try {
            ((MIDlet) SdkFlags.getSdkMIDlet()).platformRequest(url);
        } catch (Exception ex) {
            System.out.println(ex.toString());
            return;
        } finally {
            // Called before notifyDestroyed on both the success and the failure path.
            SDKMIDlet.c();
            ((MIDlet) SdkFlags.getSdkMIDlet()).notifyDestroyed();
        }
    }
}
