/*
 * Plays sounds through the shared SDKSoundManager backend using a background thread. play only
 * records a pending id; the worker polls every 100 ms, hands that id to playInternal and then
 * clears it. The static helpers read and drive the same pending state from outside.
 */
package unnamed;

public final class SoundController {
	private int currentId = -1;
	private int pendingId = -1;
	private int pendingParam;
	private Thread worker = null;
	private boolean running = false;
	
	public static SDKSoundManager backend;
	
	public final void startWorker() {
		running = true;
		worker = new Thread() {
			public final synchronized void run() {
				for (; running; ) {
					// pendingParam becomes the loop count passed to the backend.
					if (pendingId != -1) {
						playInternal(pendingId, pendingParam);
						pendingId = -1;
					}
					
					Thread.yield();
					
					try {
						Thread.sleep(100L);
					} catch (InterruptedException ex) { }
				}
			}
		};
		
		worker.start();
	}
	
	public SoundController(GameCore game) {
		backend = SDKSoundManager.getInstance();
		// The backend gets the game as its loader before the worker starts.
		backend.loader = game;
		
		startWorker();
	}
	
	public final boolean isCurrent(int soundId) {
		// True only when soundId was the last sound started and the backend still reports
		// playback.
		if (soundId == currentId && backend.isPlaying())
			return true;
		
		return false;
	}
	
	/**
	 * Queues the sound for the worker, which plays it within 100 ms.
	 */
	public final void play(int soundId) {
		pendingId = soundId;
	}
	
	public final void prefetchSound(int soundId) {
		backend.prefetchSound(soundId);
	}
	
	private void playInternal(int soundId, int option) {
		backend.setLoopCount(option);
		backend.queuePlay(soundId);
		currentId = soundId;
	}
	
	/**
	 * Stops all currently playing sound effects.
	 */
	public final void stopAll() {
		backend.stopCurrent();
		
		// Clearing the pending id keeps the worker from starting a queued sound after the stop.
		pendingId = -1;
	}
	
	public final void vibrate(int time) {
		backend.vibrate(time);
	}
	
	public final void stopSound(int soundId) {
		backend.queueStop(soundId);
		
		// A different queued sound stays queued.
		if (pendingId == soundId)
			pendingId = -1;
	}
	
	public final void setVolume(int level) {
		backend.setVolume(level);
	}
	
	public final void setMuted(boolean enabled) {
		backend.setSoundEnabled(enabled);
	}
	
	public final boolean isAvailable() {
		return backend.soundEnabled;
	}
	
	public static final boolean isRunning(SoundController controller) {
		return controller.running;
	}
	
	public static final int getPendingId(SoundController controller) {
		return controller.pendingId;
	}
	
	public static final int getPendingParam(SoundController controller) {
		return controller.pendingParam;
	}
	
	public static final void playNow(SoundController controller, int soundId, int option) {
		controller.playInternal(soundId, option);
	}
	
	public static final void setPendingId(SoundController controller, int soundId) {
		controller.pendingId = soundId;
	}
}
