/*
 * Implements SDKSoundManager's platform hooks on the MIDP Media API. It builds a Player from raw
 * sound bytes, realizes and prefetches it, starts it with the stored loop count and volume, and
 * stops, deallocates and closes it. loadedId tracks the sound whose player last started, or -1
 * when there is none; setVolume, onStopping and isPlaying act only on that player. Failures are
 * logged through Font2.log when SdkFlags enables logging, and are otherwise ignored.
 */
package unnamed;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer extends SDKSoundManager {
	
	public SoundPlayer() {
		// A null protocol lists the content types for all protocols. Wav data later uses
		// audio/x-wav only if it appears here, otherwise audio/wav.
		String[] array = Manager.getSupportedContentTypes(null);
		for (int i = 0; i < array.length; i++) {
			if (array[i].equals("audio/x-wav")) {
				wavSupported = true;
				break;
			}
		}
	}
	
	/**
	 * The stored level is applied to the running player only; later players take it in
	 * onPlayStarted.
	 */
	public final void setVolume(int level) {
		super.setVolume(level);

		Player p = null;
		if (loadedId == -1)
			return;
		if ((p = (Player)getPlayer(loadedId)) == null)
			return;
		
		((VolumeControl)p.getControl("VolumeControl")).setLevel(volume);
	}
	
	public final Object createPlayer(byte[] soundData) {
		byte b = soundData[0];
		String contentType = null;

		// The first byte of the data selects the content type; any other value returns null
		// without creating a player.
		switch (b) {
		case 77:
			contentType = "audio/midi";
			break;
		case 82:
			if (wavSupported) {
				contentType = "audio/x-wav";
			} else {
				contentType = "audio/wav";
			}
			break;
		case 35:
			contentType = "audio/amr";
			break;
		default:
			if (SdkFlags.isLoggingEnabled())
				Font2.log("SDKSoundcreatePlayer::Content type of the sound not recognized", 4);
			return null;
		}
		
		if (SdkFlags.isLoggingEnabled())
			Font2.log(new StringBuffer().append("SDKSoundcreatePlayer::A valid content type detected :").append(
					contentType).toString(), 1);
		Player player = null;
		
		try {
			ByteArrayInputStream soundStream = null;
			soundStream = new ByteArrayInputStream(soundData);
			player = null;
			player = Manager.createPlayer(soundStream, contentType);
			soundStream.close();
			
		} catch (Exception exception) {
			if (SdkFlags.isLoggingEnabled())
				Font2.log(new StringBuffer().append("SDKSoundcreatePlayer::Exception while trying to create player: ").
						append(exception.getMessage()).toString(), 4);
		}
		// Null when Manager.createPlayer throws.
		return player;
	}
	
	public final void prefetchSound(int soundId) {
		super.prefetchSound(soundId);

		try {
			Player player = (Player)getPlayer(soundId);
			// A failed prefetch leaves the player realized. It is logged separately from a failure
			// to get or realize the player, both at level 3.
			player.realize();
			
			try {
				player.prefetch();
			} catch (Exception exception) {
				if (SdkFlags.isLoggingEnabled())
					Font2.log(new StringBuffer().append("SDKSound An error occured while trying to prefecth the sound  :"
							).append(soundId).append(" ").append(exception.getMessage()).toString(), 3);
			}
		} catch (Exception exception) {
			if (SdkFlags.isLoggingEnabled())
				Font2.log(new StringBuffer().append("SDKSound An error occured while trying to prefecth the sound  :"
						).append(soundId).append(" ").append(exception.getMessage()).toString(), 3);
		}
	}
	
	public final void onPlayStarted(int soundId) {
		Object player = null;
		
		if ((player = getPlayer(soundId)) == null)
			return;
		try {
			((Player)player).setLoopCount(loopCount);
			((Player)player).setMediaTime(0L);

		} catch (Exception exception) { };
		
		try {
			((Player)player).start();
			((VolumeControl)((Player)player).getControl("VolumeControl")).setLevel(getVolumePercent());
			
			// Set only after a successful start; if start throws, the previous loadedId stays.
			loadedId = soundId;
		} catch (Exception exception) {
			return;
		}
	}
	
	public final void onStopping(int soundId) {
		if (SdkFlags.isLoggingEnabled())
			Font2.log(new StringBuffer().append("SDKSound[SDKSoundManagerMIDP2.stopSoundInternal] stop sound ID: ").
					append(soundId).toString(), 1);

		Player player = null;
		
		if (loadedId == -1)
			return;
		if ((player = (Player)getPlayer(soundId)) == null)
			return;
		try {
			// 400 and 300 are Player.STARTED and Player.PREFETCHED. A running player is stopped,
			// and one holding prefetched resources is deallocated before close.
			if (player.getState() == 400) {
				if (SdkFlags.isLoggingEnabled())
					Font2.log(new StringBuffer().append("SDKSound Stop the sound ID :").append(soundId).toString(),
								1);
				player.stop();
			}
			
			if (player.getState() == 300)
				player.deallocate();

			player.close();
			loadedSound = null;

		} catch (Exception exception) {
			if (SdkFlags.isLoggingEnabled())
				Font2.log(new StringBuffer().append("SDKSound An error occured while stopping the sound :").
						append(soundId).append(":").append(exception.getMessage()).toString(), 4);

			return;
		}
		
		// Reached only when the stop succeeded; after an exception, loadedId keeps its value.
		loadedId = -1;
	}
	
	public final boolean isPlaying() {
		if (loadedId == -1)
			return false;
		
		// Playing means the loaded player is in the STARTED state.
		if (((Player)getPlayer(loadedId)).getState() == 400)
			return true;
		
		return false;
	}
	
	public final void vibrate(int time) {
		// time is scaled by the ratio of GameConstants.getOneAlt() to getOne(), multiplying first
		// so that integer division loses less.
		int duration = time * GameConstants.getOneAlt() / GameConstants.getOne();
		Display display = null;
		
		display = Display.getDisplay(Font2.midlet);
		display.vibrate(duration);
	}
}
