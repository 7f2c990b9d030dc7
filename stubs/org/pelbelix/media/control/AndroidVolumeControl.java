// Stand-in for the fork's org.pelbelix.media.control.AndroidVolumeControl: MicroEmulator 2.0.4's
// javax.microedition.media.control.VolumeControl on Android's music stream volume.
package org.pelbelix.media.control;

import javax.microedition.media.control.VolumeControl;

import android.content.Context;
import android.media.AudioManager;

import org.pelbelix.android.MicroEmulatorService;

/**
 * Level 0..100 maps onto the music stream's 0..max, rounded; getLevel reads it back the same
 * way, so steps of 20 come back as they were set.
 */
public class AndroidVolumeControl implements VolumeControl {

	private final AudioManager audio = (AudioManager) MicroEmulatorService.context
			.getSystemService(Context.AUDIO_SERVICE);
	private int mutedLevel = -1;

	public void setMute(boolean mute) {
		if (mute && mutedLevel < 0) {
			mutedLevel = getLevel();
			setStreamLevel(0);
		} else if (!mute && mutedLevel >= 0) {
			setStreamLevel(mutedLevel);
			mutedLevel = -1;
		}
	}

	public boolean isMuted() {
		return mutedLevel >= 0;
	}

	public int setLevel(int level) {
		level = Math.max(0, Math.min(100, level));
		if (mutedLevel >= 0) {
			// Muted: the level applies when unmuted.
			mutedLevel = level;
			return level;
		}
		setStreamLevel(level);
		return getLevel();
	}

	public int getLevel() {
		if (mutedLevel >= 0) {
			return mutedLevel;
		}
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		return max <= 0 ? 0 : (audio.getStreamVolume(AudioManager.STREAM_MUSIC) * 100 + max / 2) / max;
	}

	private void setStreamLevel(int level) {
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, (level * max + 50) / 100, 0);
	}
}
