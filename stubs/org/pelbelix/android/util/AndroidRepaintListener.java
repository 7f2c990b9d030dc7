// Stand-in for the fork's org.pelbelix.android.util.AndroidRepaintListener: own interface, told by
// AndroidDeviceDisplay after MicroEmulator 2.0.4 paints the display.
package org.pelbelix.android.util;

/**
 * The game view. Both calls come from MicroEmulator's event thread.
 */
public interface AndroidRepaintListener {

	/** The app is paused (MicroEmulatorService.pause). */
	void onPause();

	/**
	 * A new frame: width x height ARGB pixels, row by row. The array is fresh for each call, so it
	 * may be kept.
	 */
	void onRepaint(int[] argbPixels, int width, int height);
}
