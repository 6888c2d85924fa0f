/*
 * The MIDlet the host starts. The first startApp creates the canvas and the game, shows them and
 * starts the frame loop, which drops an update that throws as Keys.paint drops a paint that throws
 * (the loading thread enters a screen before that screen's sprites are loaded); pauseApp and a
 * later startApp pause and resume the game, and destroyApp saves, stops the sounds and ends the
 * loop.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

import javax.microedition.lcdui.Display;

public final class GameMIDlet extends SDKMIDlet implements Runnable {
	private static final long FRAME_TIME = 50L;
	private Keys keys;
	private volatile boolean running;

	protected void startApp() {
		if (keys != null) {
			keys.world.resume();
			a();
			return;
		}
		a = this;
		Font2.midlet = this;
		d = System.currentTimeMillis();
		keys = new Keys();
		keys.init();
		Display.getDisplay(this).setCurrent(keys);
		running = true;
		new Thread(this).start();
	}

	protected void pauseApp() {
		keys.world.pause();
		b();
	}

	protected void destroyApp(boolean unconditional) {
		if (!running)
			return;
		running = false;
		keys.world.saveAndStop();
	}

	public void run() {
		while (running) {
			long now = System.currentTimeMillis();
			keys.pollKeys();
			try {
				keys.world.update(now);
			} catch (Exception exception) {
				if (SdkFlags.isLoggingEnabled())
					Font2.log("run::Exception thrown by client app while updating: " + exception, 4);
			}
			keys.paint();
			keys.flushGraphics();
			try {
				Thread.sleep(Math.max(1L, FRAME_TIME - (System.currentTimeMillis() - now)));
			} catch (InterruptedException exception) {
			}
		}
	}
}
