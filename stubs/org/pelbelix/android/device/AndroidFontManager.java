// Stand-in for the fork's org.pelbelix.android.device.AndroidFontManager, handing on to MicroEmulator
// 2.0.4's org.microemu.device.j2se.J2SEFontManager.
package org.pelbelix.android.device;

import android.util.DisplayMetrics;

import org.microemu.device.j2se.J2SEFontManager;

/**
 * AWT fonts as the default device names them. They are sized for the 240 x 320 display image,
 * not the phone's screen, so the metrics are not used.
 */
public class AndroidFontManager extends J2SEFontManager {

	public AndroidFontManager(DisplayMetrics metrics) {
	}
}
