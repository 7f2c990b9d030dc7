// Stand-in for the fork's org.pelbelix.app.util.MIDletSystemProperties, handing on to MicroEmulator
// 2.0.4's org.microemu.app.util.MIDletSystemProperties.
package org.pelbelix.app.util;

public class MIDletSystemProperties {

	/** Sets a MIDP permission: 1 allowed, 0 denied. MIDlet.checkPermission answers it. */
	public static void setPermission(String permission, int value) {
		org.microemu.app.util.MIDletSystemProperties.setPermission(permission, value);
	}
}
