// Stand-in for the fork's org.pelbelix.android.device.AndroidInputMethod, handing on to MicroEmulator
// 2.0.4's org.microemu.device.j2se.J2SEInputMethod.
package org.pelbelix.android.device;

import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Key codes and game actions of the default device (UP -1, DOWN -2, LEFT -3, RIGHT -4, SELECT -5,
 * soft keys -6 and -7, digits as their characters).
 */
public class AndroidInputMethod extends J2SEInputMethod {
}
