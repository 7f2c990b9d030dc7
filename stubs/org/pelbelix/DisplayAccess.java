// Stand-in for the fork's org.pelbelix.DisplayAccess, handing on to MicroEmulator 2.0.4's
// org.microemu.DisplayAccess (the MIDlet's Display), with the fork's hideNotify.
package org.pelbelix;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.log.Logger;

/**
 * The MIDlet's display access, looked up at each call. Until the MIDlet calls Display.getDisplay
 * there is none, and then the calls do nothing.
 */
public class DisplayAccess {

	private final org.microemu.MIDletAccess access;

	DisplayAccess(org.microemu.MIDletAccess access) {
		this.access = access;
	}

	/**
	 * Tells the current displayable it is hidden (the app went to the background). Runs on the
	 * event thread, as Display does it.
	 */
	public void hideNotify() {
		final org.microemu.DisplayAccess d = access.getDisplayAccess();
		if (d == null) {
			return;
		}
		d.getDisplay().callSerially(new Runnable() {
			public void run() {
				Displayable current = d.getCurrent();
				if (current == null) {
					return;
				}
				try {
					// Displayable's hideNotify(Display) is package private.
					Method m = Displayable.class.getDeclaredMethod("hideNotify", Display.class);
					m.setAccessible(true);
					m.invoke(current, d.getDisplay());
				} catch (Exception e) {
					Logger.error(e);
				}
			}
		});
	}

	public void keyPressed(int keyCode) {
		org.microemu.DisplayAccess a = access.getDisplayAccess();
		if (a != null) a.keyPressed(keyCode);
	}

	public void keyReleased(int keyCode) {
		org.microemu.DisplayAccess a = access.getDisplayAccess();
		if (a != null) a.keyReleased(keyCode);
	}

	public void pointerPressed(int x, int y) {
		org.microemu.DisplayAccess a = access.getDisplayAccess();
		if (a != null) a.pointerPressed(x, y);
	}

	public void pointerReleased(int x, int y) {
		org.microemu.DisplayAccess a = access.getDisplayAccess();
		if (a != null) a.pointerReleased(x, y);
	}

	public void pointerDragged(int x, int y) {
		org.microemu.DisplayAccess a = access.getDisplayAccess();
		if (a != null) a.pointerDragged(x, y);
	}
}
