/*
 * Runs a sound worker thread that the constructor starts, so the shared instance built in the
 * static initializer is already waiting for commands. queuePlay and queueStop append commands to
 * pendingRequests under its monitor, and run dispatches them in order to startPlayback or
 * onStopping. Sound bytes are read through loader and cached by id. createPlayer, isPlaying and
 * the listener hooks return null or false, or do nothing here.
 */
package unnamed;

import java.util.Vector;

public class SDKSoundManager extends Thread {
	private static int masterScale;
	public int volume;
	private static final SDKSoundManager nullPlayer;
	private Vector pendingRequests;
	private int playState;
	public int loadedId;
	public boolean wavSupported;
	public int loopCount;
	public boolean soundEnabled;
	public Object loadedSound;
	public GameCore loader;
	private Vector sounds;
	private Vector soundIds;

	static {
		masterScale = GameConstants.getSixty();
		nullPlayer = new SoundPlayer();
	}

	/**
	 * Every caller gets the same instance.
	 */
	public static final SDKSoundManager getInstance() {

		return nullPlayer;
	}

	/**
	 * Counts below 1 other than -1 only trigger a log warning; the value is stored anyway.
	 */
	public final void setLoopCount(int count) {
		if (SdkFlags.isLoggingEnabled() && count < 1 && count != -1)
			Font2.log("SDKSound::setCurrentLoop::count: " + count + " will result in undefined behavior", 4);

		loopCount = count;
	}

	/**
	 * The value is scaled against masterScale with integer division, so getVolumePercent may
	 * return slightly less than the percent set here.
	 */
	public void setVolume(int percent) {
		volume = masterScale * percent / 100;
	}

	public final int getVolumePercent() {
		return volume * 100 / masterScale;
	}

	public void loadSound(int resourceId) {
		if (SdkFlags.isLoggingEnabled()) {
			Font2.log("SDKSound Loading the sound with the resource Id :" + resourceId, 1);
		}
		if (loadedId == resourceId) {
			if (SdkFlags.isLoggingEnabled())
				Font2.log("SDKSound Sound ID :" + resourceId + "is already loaded(the request is ignored)", 1);

		} else {
			byte[] data = loadResource(resourceId);

			if (SdkFlags.isLoggingEnabled() && data == null)
				Font2.log("SDKSound::loadSound::loadResource() returned null for sound " + resourceId, 4);

			loadedSound = createPlayer(data);
		}
	}

	/**
	 * Loads the sound so that getPlayer returns it before it is first played.
	 */
	public void prefetchSound(int soundId) {
		loadSound(soundId);
	}

	public void vibrate(int time) {

	}

	public final void queuePlay(int soundId) {

		synchronized (pendingRequests) {
			// in ignore mode a new request is dropped while something is playing or queued
			if (playState == 1 && (isPlaying() || !pendingRequests.isEmpty()))
				return;

			// Each command is {kind, id}: kind 0 plays and kind 1 stops, and notify wakes run,
			// which waits on the same Vector.
			pendingRequests.addElement(new int[]{0, soundId});
			pendingRequests.notify();
		}
	}

	public final void queueStop(int soundId) {

		if (SdkFlags.isLoggingEnabled()) {
			Font2.log("SDKSound[SDKSoundManager.stopSound] stop sound ID: " + soundId, 1);
		}
		synchronized (pendingRequests) {
			pendingRequests.addElement(new int[]{1, soundId});
			pendingRequests.notify();
		}
	}

	public final void stopCurrent() {
		if (loadedId == -1)
			return;
		queueStop(loadedId);
	}

	public void onStopped(int sound_id_for_listener) {

	}

	public final void setSoundEnabled(boolean enabled) {
		if (SdkFlags.isLoggingEnabled()) {
			Font2.log("SDKSound[SDKSoundManager.setSoundEnabled] set sound enabled: " + enabled, 1);
		}
		soundEnabled = enabled;
		if (!enabled)
			stopCurrent();

	}

	public SDKSoundManager() {
		pendingRequests = new Vector();
		volume = masterScale;
		wavSupported = false;
		playState = 0;
		loadedId = -1;
		loopCount = 1;
		soundEnabled = true;
		loadedSound = null;
		loader = null;
		sounds = new Vector();
		soundIds = new Vector();
		start();
	}

	/**
	 * soundIds and sounds are parallel Vectors, so an id's bytes sit at the same index. A first
	 * request reads through loader, which must already be set, and the result is cached even when
	 * it is null.
	 */
	public final byte[] loadResource(int resourceId) {
		byte[] data = null;

		if (soundIds.contains(new Integer(resourceId)))
			data = (byte[]) sounds.elementAt(soundIds.indexOf(new Integer(resourceId)));
		else {
			if (SdkFlags.isLoggingEnabled() && loader == null)

				Font2.log("SDKSound:getResource:No loader set. ***** Don't forget to do setLoader() first! *****", 4);

			data = loader.loadBytes(resourceId);

			sounds.addElement(data);
			soundIds.addElement(new Integer(resourceId));
		}
		return data;
	}

	public Object createPlayer(byte[] data) {
		return null;
	}

	/**
	 * The lock stays held while commands are dispatched, so the queue methods block until the
	 * batch finishes; the loop then waits for the next notify and ignores interrupts.
	 */
	public final void run() {
		while (true) {
			synchronized (pendingRequests) {
				while (!pendingRequests.isEmpty()) {
					int[] command = (int[]) pendingRequests.elementAt(0);
					if (command[0] == 0)
						startPlayback(command[1]);
					else
						onStopping(command[1]);

					pendingRequests.removeElementAt(0);
				}
				try {
					pendingRequests.wait();
				} catch (InterruptedException interruptedexception) {
				}
			}
		}
	}

	public boolean isPlaying() {
		return false;
	}

	public void onPlayStarted(int sound_id_for_listener) {

	}

	/**
	 * The loaded sound is stopped before the new one is loaded, so the order is onStopping, then
	 * createPlayer via loadSound, then onPlayStarted; nothing happens while sound is disabled.
	 */
	public final void startPlayback(int soundId) {
		if (SdkFlags.isLoggingEnabled()) {
			Font2.log("SDKSound Try to start the playback for sound :" + soundId, 1);
		}
		if (!soundEnabled)
			return;
		if (isPlaying() && playState == 1) {
			if (SdkFlags.isLoggingEnabled()) {
				Font2.log("SDKSound The request of playing sound : " + soundId + "is ignored .The sound configuration is set to IGNORE", 1);
			}
		} else {
			onStopping(loadedId);
			loadSound(soundId);
			onPlayStarted(soundId);
		}
	}

	public final Object getPlayer(int soundId) {
		return loadedSound;
	}

	public void onStopping(int sound_id_for_listener) {

	}
}
