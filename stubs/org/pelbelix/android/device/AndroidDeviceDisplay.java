// Stand-in for the fork's org.pelbelix.android.device.AndroidDeviceDisplay, handing on to
// MicroEmulator 2.0.4's org.microemu.device.j2se.J2SEDeviceDisplay.
package org.pelbelix.android.device;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import android.content.Context;

import org.microemu.MIDletBridge;
import org.microemu.device.MutableImage;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEMutableImage;
import org.microemu.log.Logger;
import org.pelbelix.android.util.AndroidRepaintListener;
import org.pelbelix.device.EmulatorContext;

/**
 * A width x height display, all of it paintable (a full-screen Canvas and a normal one are the
 * same size). A repaint paints the current displayable into the display image, as
 * NoUiDisplayComponent does, and hands its pixels to the repaint listener. Images by name are
 * read through the EmulatorContext (the app's assets).
 */
public class AndroidDeviceDisplay extends J2SEDeviceDisplay {

	private final EmulatorContext context;
	private final J2SEMutableImage displayImage;
	private volatile AndroidRepaintListener repaintListener;

	public AndroidDeviceDisplay(Context androidContext, EmulatorContext context, int width, int height) {
		// J2SEDeviceDisplay uses its context only in getDisplayImage and repaint, both replaced.
		super(null);
		this.context = context;
		super.setDisplayRectangle(new Rectangle(0, 0, width, height));
		super.setDisplayPaintable(new Rectangle(0, 0, width, height));
		displayImage = new J2SEMutableImage(width, height);
	}

	/** A listener set after the MIDlet has started is handed the display as it stands. */
	public void setRepaintListener(AndroidRepaintListener l) {
		repaintListener = l;
		if (l != null) {
			handOn(l);
		}
	}

	private void handOn(AndroidRepaintListener l) {
		int w = getFullWidth();
		int h = getFullHeight();
		int[] pixels = new int[w * h];
		((BufferedImage) displayImage.getImage()).getRGB(0, 0, w, h, pixels, 0, w);
		l.onRepaint(pixels, w, h);
	}

	/** The device.xml's sizes give way to the size given when made. */
	public void setDisplayRectangle(Rectangle rectangle) {
	}

	public void setDisplayPaintable(Rectangle rectangle) {
	}

	public MutableImage getDisplayImage() {
		return displayImage;
	}

	/**
	 * Runs on MicroEmulator's event thread. Nothing may escape: flushGraphics waits on that thread.
	 */
	public void repaint(int x, int y, int width, int height) {
		try {
			Graphics g = displayImage.getImage().getGraphics();
			try {
				paintDisplayable(g, x, y, width, height);
			} finally {
				g.dispose();
			}
			AndroidRepaintListener l = repaintListener;
			if (l != null) {
				handOn(l);
			}
		} catch (Throwable t) {
			Logger.error(t);
		}
	}

	public Image createImage(String name) throws IOException {
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		InputStream is = context.getResourceAsStream(midlet != null ? midlet.getClass() : getClass(), name);
		if (is == null) {
			throw new IOException(name + " could not be found.");
		}
		try {
			return createImage(is);
		} finally {
			is.close();
		}
	}
}
