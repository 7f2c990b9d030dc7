// Stand-in for the fork's org.pelbelix.MIDletBridge, handing on to MicroEmulator 2.0.4's
// org.microemu.MIDletBridge.
package org.pelbelix;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletContext;

public class MIDletBridge {

	/**
	 * The access to the given MIDlet, null when it has none (not made, or destroyed).
	 */
	public static MIDletAccess getMIDletAccess(MIDlet midlet) {
		MIDletContext context = org.microemu.MIDletBridge.getMIDletContext(midlet);
		return wrap(context == null ? null : context.getMIDletAccess());
	}

	/**
	 * The access to the current MIDlet, null when there is none.
	 */
	public static MIDletAccess getMIDletAccess() {
		return wrap(org.microemu.MIDletBridge.getMIDletAccess());
	}

	private static MIDletAccess wrap(org.microemu.MIDletAccess access) {
		return access == null ? null : new MIDletAccess(access);
	}
}
