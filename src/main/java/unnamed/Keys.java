/*
 * Collects key callbacks into pending bit masks and a 16-slot ring buffer of timestamped events.
 * pollKeys folds the masks into down, pressed and held states, which the static isKey methods
 * read, and forwards press events to GameCore.handleKey. init creates GameCore and the graphics
 * wrapper once, and paint renders the world through them.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class Keys extends GameCanvas {
	private static Keys instance = null;
	private static int keysDown;
	private static int keysHeld;
	private static int keysPressed;
	private static int pendingPressed;
	private static int pendingReleased;
	private static int pendingRepeated;
	private static int inputLockTicks;
	private int[] keyCodes;
	private int[] keyTranslated;
	private long[] keyTimes;
	private int writeIndex;
	private int readIndex;
	private static String logPrefix;
	public GameCore world;
	private GraphicsWrapper graphicsWrapper;
	private long paintStartTime;
	private Graphics graphics;
	private boolean initialized;
	static {

		logPrefix = null;
		if (SdkFlags.isLoggingEnabled())
			logPrefix = "SDKCanvas::";

	}

	public final int getWidth() {
		return GameConstants.getScreenWidth();
	}

	public final int getHeight() {
		return GameConstants.getScreenHeight();
	}

	public Keys() {
		super(false);
		keyCodes = new int[16];
		keyTranslated = new int[16];
		keyTimes = new long[16];
		writeIndex = 0;
		readIndex = 0;
		paintStartTime = 0L;
		initialized = false;
		setFullScreenMode(true);
		graphics = getGraphics();
		instance = this;
	}

	public final void pollKeys() {
		if (inputLockTicks > 0)
			inputLockTicks--;

		// Take bit 1 pressed since the last poll: down, pressed and held all become 1. At the next
		// poll with no events it stays down, pressed drops to 0, and held is 1 only on polls that
		// saw a repeat.
		int previousDown = keysDown;
		keysDown &= ~pendingReleased;
		keysDown |= pendingPressed;
		keysPressed = keysDown & ~previousDown;
		keysHeld = keysPressed | keysDown & pendingRepeated;
		// A release that arrives in the same poll as its press is kept, so the key shows as
		// pressed now and is released at the next poll.
		pendingReleased &= pendingPressed;
		pendingPressed = 0;
		pendingRepeated = 0;
		// drain the ring buffer of queued key events
		while (writeIndex != readIndex) {
			int keyEvent = keyCodes[readIndex];
			// keyCodes holds the event kind and keyTranslated the native code; kinds other than 3
			// and 4 are turned into bit masks, and only kind 1 reaches the game.
			int keyCode = keyCodes[readIndex] != 3 && keyCodes[readIndex] != 4 ? translateKey(keyTranslated[readIndex]) : keyTranslated[readIndex];
			long time = keyTimes[readIndex];
			if (SdkFlags.isLoggingEnabled()) {
				Font2.log(logPrefix + "updateKeys::processing key event type: " + keyEvent, 1);
			}
			readIndex++;
			if (readIndex == 16)
				readIndex = 0;

			if (keyEvent == 1)
				world.handleKey(keyCode, time);
		}
	}

	// maps a native key code to the game's key bit mask
	private static int translateKey(int code) {
		if (code == GameConstants.getMinusOne())
			return 1;
		if (code == GameConstants.getMinusTwo())
			return 2;
		if (code == GameConstants.getMinusThree())
			return 4;
		if (code == GameConstants.getMinusFour())
			return 8;
		if (code == GameConstants.getMinusFive())
			return 16;
		if (code == GameConstants.getMinusSix())
			return 32;
		if (code == GameConstants.getMinusEight())
			return 524288;
		if (code == GameConstants.getMinusSeven())
			return 64;
		// Digits take consecutive bits from 128, so '3' gives 1024 and '9' gives 65536; unmatched
		// codes return 0 and set no bit.
		if (code >= '0' && code <= '9')
			return 128 << code - 48;
		if (code == '*')
			return 131072;
		if (code == '#')
			return 262144;

		return 0;
	}

	public static final boolean isKeyDown(int keyMask) {
		if ((keysDown & keyMask) != 0)
			return true;

		return false;
	}

	public static final boolean isKeyPressed(int keyMask) {
		if ((keysPressed & keyMask) != 0)
			return true;

		return false;
	}

	public static final boolean isKeyHeld(int keyMask) {
		if ((keysHeld & keyMask) != 0)
			return true;

		return false;
	}

	/**
	 * This also empties the ring buffer by moving writeIndex onto readIndex, so a Keys instance
	 * must already exist; callbacks are ignored until pollKeys counts inputLockTicks down to 0.
	 */
	public static final void resetInput(int lockTicks) {
		inputLockTicks = lockTicks;
		keysHeld = 0;
		pendingReleased = 0;
		pendingRepeated = 0;
		pendingPressed = 0;
		keysPressed = 0;
		keysDown = 0;
		instance.writeIndex = instance.readIndex;
	}

	public final void keyPressed(int nativeKey) {
		if (inputLockTicks > 0)
			return;

		// The press is queued before its mask bit is set; keyReleased does the reverse, and
		// repeats set a bit but queue nothing.
		pushKeyEvent(1, nativeKey, System.currentTimeMillis() - SDKMIDlet.a.d);
		int translatedKey = translateKey(nativeKey);
		pendingPressed |= translatedKey;
	}

	public final void keyReleased(int nativeKey) {
		if (inputLockTicks > 0)
			return;

		int translatedKey = translateKey(nativeKey);
		pendingReleased |= translatedKey;
		pushKeyEvent(2, nativeKey, System.currentTimeMillis() - SDKMIDlet.a.d);
	}

	public final void keyRepeated(int nativeKey) {
		if (inputLockTicks > 0)
			return;

		int translatedKey = translateKey(nativeKey);
		pendingRepeated |= translatedKey;
	}

	private void pushKeyEvent(int keyEvent, int keyCode, long time) {
		if (SdkFlags.isLoggingEnabled()) {
			Font2.log(logPrefix + "updateKeys::push(event=" + keyEvent + ", nativeCode=" + keyCode + " (translatedCode=" + translateKey(keyCode) + "), time=" + time + ")", 1);
		}
		keyCodes[writeIndex] = keyEvent;
		keyTranslated[writeIndex] = keyCode;
		keyTimes[writeIndex] = time;

		writeIndex++;
		if (writeIndex == 16)
			writeIndex = 0;

		// When writing catches up with reading, the oldest event is dropped, so at most 15 events
		// wait between polls.
		if (writeIndex == readIndex) {
			if (SdkFlags.isLoggingEnabled()) {
				Font2.log(logPrefix + "key buffer is dropping one key", 1);
			}
			readIndex++;
			if (readIndex == 16)
				readIndex = 0;

		}
	}

	/**
	 * Nothing is drawn until init has set world and graphicsWrapper; exceptions from rendering are
	 * caught, and logged only when logging is on.
	 */
	public final void paint() {

		if (world == null || graphicsWrapper == null)
			return;

		if (!isShown()) {
			SDKMIDlet.a.b();
			SDKMIDlet.a.a();
		}

		if (SDKMIDlet.a.c)
			return;
		if (SdkFlags.isLoggingEnabled())
			paintStartTime = System.currentTimeMillis();
		graphicsWrapper.setGraphics(graphics);
		graphicsWrapper.setClipRect(0, 0, getWidth(), getHeight());
		try {

			world.paint(graphicsWrapper);

		} catch (Exception exception) {
			if (SdkFlags.isLoggingEnabled()) {
				Font2.log(logPrefix + "paint/myPaint::Exception thrown by client app while drawing: " + exception.getMessage(), 4);
			}
		}
		if (SdkFlags.isLoggingEnabled())
			SDKMIDlet.a.b += System.currentTimeMillis() - paintStartTime;

	}

	public final void init() {
		if (initialized)
			return;

		world = new GameCore(this);
		world.init();
		graphicsWrapper = Font2.createGraphicsWrapper();
		initialized = true;
	}

	public final void hideNotify() {
		SDKSoundManager.getInstance().stopCurrent();
		SDKMIDlet.a.b();

	}

	public final void showNotify() {
		SDKMIDlet.a.a();
	}
}
