/*
 * Wraps a single MIDP media Player created from a resource stream. load closes any previous player
 * and builds, realizes and prefetches a new one, then reapplies the remembered volume and looping
 * settings to it. play starts the player if it is not already started, and stop stops and closes
 * it. Content of type audio/x-tone-seq is skipped by the volume and looping code.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.microemu.MIDletBridge;

public final class SoundPlayer {
	private javax.microedition.media.Player player = null;
	private javax.microedition.media.Player activePlayer = null;
	private InputStream stream = null;

	private short volume;
	private boolean looping;
	private VolumeControl volControl;

	public SoundPlayer() {
		volume = 0;
		looping = false;
	}

	public SoundPlayer(String resource, String format) {
		volume = 0;
		looping = false;
		if (format == "audio/x-tone-seq") {
			System.out.println("SoundObj Error !!");
		} else {
			// A load failure is only printed. If createPlayer succeeded but prefetch threw, the
			// unprefetched player is still kept below.
			try {
				stream = MIDletBridge.getResourceAsStream(getClass(), resource);
				player = Manager.createPlayer(stream, format);
				player.prefetch();
			} catch (IOException ioException) {
				System.out.println("Loading Media files failed ! I/O");
			} catch (MediaException mediaException) {
				System.out.println("Loading Media files failed ! mediaError");
			}
			activePlayer = player;
			if (activePlayer != null)
				volControl = (VolumeControl) activePlayer
						.getControl("javax.microedition.media.control.VolumeControl");
		}
	}

	public final void load(String resource, String format) {
		try {
			if (activePlayer != null) {
				// A player that is already closed is not stopped or closed again.
				if (activePlayer.getState() != Player.CLOSED) {
					activePlayer.stop();
					if (stream != null) {
						stream.close();
						stream = null;
					}
					activePlayer.close();
				}
			}
			// The fields are cleared before the new player is created, so if createPlayer fails
			// the player stays null and the later calls become no-ops.
			activePlayer = null;
			player = null;
			volControl = null;
			stream = MIDletBridge.getResourceAsStream(getClass(), resource );
			player = Manager.createPlayer(stream, format);
			player.realize();
			player.prefetch();
		} catch (IOException ioException) {
			System.out.println("Loading Media files failed ! I/O");
		} catch (MediaException mediaException) {
			System.out.println("Loading Media files failed ! mediaError");
		}
		activePlayer = player;
		if (activePlayer != null)
			volControl = (VolumeControl) activePlayer
					.getControl("javax.microedition.media.control.VolumeControl");
		// Volume and looping are remembered across loads; before any setVolume call the remembered
		// volume is 0.
		setVolume(volume);
		setLooping(looping);
		// Requests garbage collection after the old player and stream are released.
		System.gc();
	}

	public final void setLooping(boolean loop) {
		looping = loop;
		if (activePlayer != null
				&& !activePlayer.getContentType().equals("audio/x-tone-seq")) {
			// The loop count cannot be changed while started, so a started player is first
			// stopped and rewound to 0.
			if (activePlayer.getState() != Player.STARTED) {
				if (looping == true) {
					// A loop count of -1 repeats without end, and 1 plays the media once.
					activePlayer.setLoopCount(-1);
				} else {
					activePlayer.setLoopCount(1);
				}
			} else {
				try {
					activePlayer.stop();
					activePlayer.setMediaTime(0);
				} catch (MediaException mediaException) {
					System.out.println("Stopping media files failed !");
				}
				if (looping == true) {
					activePlayer.setLoopCount(-1);
				} else {
					activePlayer.setLoopCount(1);
				}
			}
		}
	}

	/**
	 * Returns false only on a MediaException. An IOException while closing the stream is printed,
	 * and true is still returned.
	 */
	public final boolean stop() {
		try {
			if (activePlayer != null) {
				if (activePlayer.getState() != Player.CLOSED) {
					activePlayer.stop();
					activePlayer.close();
					if (stream != null) {
						stream.close();
					}
				}
			}
		} catch (MediaException mediaException) {
			System.out.println("Stopping media files failed !");
			return false;
		} catch (IOException ioException) {
			System.out.println("Loading Media files failed !");
		}
		return true;
	}

	/**
	 * times is used only in the error message. A player that is already started is left running,
	 * no player plays nothing, and the method always returns true.
	 */
	public final boolean play(int times) {
		try {
			if (activePlayer != null && activePlayer.getState() != Player.STARTED) {
				activePlayer.start();
			}
		} catch (MediaException mediaException) {
			System.out.println((new StringBuffer()).append(
					"Playing media files failed !").append(times).toString());
		}
		return true;
	}

	public final boolean setVolume(int vol) {
		if (activePlayer != null
				&& !activePlayer.getContentType().equals("audio/x-tone-seq")) {
			// Values outside 0..100 return false without change. With no player or with
			// tone-sequence content the value is not stored, so a later load does not apply it.
			if (vol < 0 || vol > 100)
				return false;
			volume = (short) vol;
			if (volControl != null) {
				volControl.setLevel(volume);
				return true;
			}
			// The volume control is fetched lazily when the constructor or load did not obtain
			// one.
			volControl = (VolumeControl) activePlayer
					.getControl("javax.microedition.media.control.VolumeControl");
			volControl.setLevel(volume);
			return true;
		} else {
			return false;
		}
	}
}
