// Stand-in for the fork's org.pelbelix.DisplayAccess, handing on to MicroEmulator 2.0.4's
// org.microemu.DisplayAccess (the MIDlet's Display), with the fork's hideNotify and showNotify.
package org.pelbelix;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import org.microemu.device.ui.DisplayableUI;
import org.pelbelix.log.Logger;

/**
 * The MIDlet's display access, looked up at each call. Until the MIDlet calls Display.getDisplay
 * there is none, and then the calls do nothing (getters answer null or false).
 */
public class DisplayAccess implements org.microemu.DisplayAccess {

	private final org.microemu.MIDletAccess access;

	DisplayAccess(org.microemu.MIDletAccess access) {
		this.access = access;
	}

	private org.microemu.DisplayAccess da() {
		return access.getDisplayAccess();
	}

	/**
	 * Tells the current displayable it is hidden (the app went to the background). Runs on the
	 * event thread, as Display does it.
	 */
	public void hideNotify() {
		notifyCurrent("hideNotify", false);
	}

	/**
	 * Tells the current displayable it is shown again, then repaints it. Runs on the event thread.
	 */
	public void showNotify() {
		notifyCurrent("showNotify", true);
	}

	private void notifyCurrent(final String name, final boolean repaint) {
		final org.microemu.DisplayAccess d = da();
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
					// Displayable's hideNotify(Display) / showNotify(Display) are package private.
					Method m = Displayable.class.getDeclaredMethod(name, Display.class);
					m.setAccessible(true);
					m.invoke(current, d.getDisplay());
				} catch (Exception e) {
					Logger.error(e);
				}
				if (repaint) {
					d.repaint();
				}
			}
		});
	}

	public void commandAction(Command c, Displayable d) {
		org.microemu.DisplayAccess a = da();
		if (a != null) a.commandAction(c, d);
	}

	public Display getDisplay() {
		org.microemu.DisplayAccess a = da();
		return a == null ? null : a.getDisplay();
	}

	public void keyPressed(int keyCode) {
		org.microemu.DisplayAccess a = da();
		if (a != null) a.keyPressed(keyCode);
	}

	public void keyRepeated(int keyCode) {
		org.microemu.DisplayAccess a = da();
		if (a != null) a.keyRepeated(keyCode);
	}

	public void keyReleased(int keyCode) {
		org.microemu.DisplayAccess a = da();
		if (a != null) a.keyReleased(keyCode);
	}

	public void pointerPressed(int x, int y) {
		org.microemu.DisplayAccess a = da();
		if (a != null) a.pointerPressed(x, y);
	}

	public void pointerReleased(int x, int y) {
		org.microemu.DisplayAccess a = da();
		if (a != null) a.pointerReleased(x, y);
	}

	public void pointerDragged(int x, int y) {
		org.microemu.DisplayAccess a = da();
		if (a != null) a.pointerDragged(x, y);
	}

	public void paint(Graphics g) {
		org.microemu.DisplayAccess a = da();
		if (a != null) a.paint(g);
	}

	public boolean isFullScreenMode() {
		org.microemu.DisplayAccess a = da();
		return a != null && a.isFullScreenMode();
	}

	public void serviceRepaints() {
		org.microemu.DisplayAccess a = da();
		if (a != null) a.serviceRepaints();
	}

	public Displayable getCurrent() {
		org.microemu.DisplayAccess a = da();
		return a == null ? null : a.getCurrent();
	}

	public DisplayableUI getCurrentUI() {
		org.microemu.DisplayAccess a = da();
		return a == null ? null : a.getCurrentUI();
	}

	public void setCurrent(Displayable d) {
		org.microemu.DisplayAccess a = da();
		if (a != null) a.setCurrent(d);
	}

	public void sizeChanged() {
		org.microemu.DisplayAccess a = da();
		if (a != null) a.sizeChanged();
	}

	public void repaint() {
		org.microemu.DisplayAccess a = da();
		if (a != null) a.repaint();
	}

	public void clean() {
		org.microemu.DisplayAccess a = da();
		if (a != null) a.clean();
	}
}
