// Stand-in for the fork's org.pelbelix.MIDletAccess, handing on to MicroEmulator 2.0.4's
// org.microemu.MIDletAccess.
package org.pelbelix;

import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Calls the MIDlet's lifecycle methods and reaches its Display.
 */
public class MIDletAccess {

	private final org.microemu.MIDletAccess access;

	MIDletAccess(org.microemu.MIDletAccess access) {
		this.access = access;
	}

	public void startApp() throws MIDletStateChangeException {
		access.startApp();
	}

	public void pauseApp() {
		access.pauseApp();
	}

	/**
	 * Never null: before the MIDlet has a Display (and after it is destroyed) its calls do
	 * nothing.
	 */
	public DisplayAccess getDisplayAccess() {
		return new DisplayAccess(access);
	}
}
