// Stand-in for the fork's org.pelbelix.android.device.AndroidDevice, handing on to MicroEmulator
// 2.0.4's org.microemu.device.j2se.J2SEDevice.
package org.pelbelix.android.device;

import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;

import android.content.Context;

import org.microemu.DisplayComponent;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.log.Logger;
import org.pelbelix.device.EmulatorContext;

/**
 * MicroEmulator's default device (org/microemu/device/default/device.xml: keys, fonts, colours)
 * with the EmulatorContext's display, fonts and input method.
 */
public class AndroidDevice extends J2SEDevice {

	/** Loads the device's configuration at once; the service is not needed for it. */
	public AndroidDevice(EmulatorContext context, Context service) {
		init(adapt(context), DeviceImpl.DEFAULT_LOCATION);
	}

	/** The context as MicroEmulator 2.0.4 takes one. */
	private static org.microemu.EmulatorContext adapt(final EmulatorContext context) {
		return new org.microemu.EmulatorContext() {

			public DisplayComponent getDisplayComponent() {
				return context.getDisplayComponent();
			}

			public InputMethod getDeviceInputMethod() {
				return context.getDeviceInputMethod();
			}

			public DeviceDisplay getDeviceDisplay() {
				return context.getDeviceDisplay();
			}

			public FontManager getDeviceFontManager() {
				return context.getDeviceFontManager();
			}

			public InputStream getResourceAsStream(String name) {
				MIDlet midlet = MIDletBridge.getCurrentMIDlet();
				return context.getResourceAsStream(midlet != null ? midlet.getClass() : AndroidDevice.class, name);
			}

			public boolean platformRequest(String url) {
				try {
					return context.platformRequest(url);
				} catch (ConnectionNotFoundException e) {
					Logger.error(e);
					return false;
				}
			}
		};
	}
}
