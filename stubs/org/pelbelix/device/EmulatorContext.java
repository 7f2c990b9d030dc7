// Stand-in for the fork's org.pelbelix.device.EmulatorContext; AndroidDevice hands it on to
// MicroEmulator 2.0.4 as an org.microemu.EmulatorContext.
package org.pelbelix.device;

import java.io.InputStream;

import javax.microedition.io.ConnectionNotFoundException;

import org.microemu.DisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;

/**
 * What the emulator gets from its host: the device's parts, resources and platform requests.
 */
public interface EmulatorContext {

	DisplayComponent getDisplayComponent();

	InputMethod getDeviceInputMethod();

	DeviceDisplay getDeviceDisplay();

	FontManager getDeviceFontManager();

	/** A resource; relative names resolve under origClass's package. Null when missing. */
	InputStream getResourceAsStream(Class origClass, String resourceName);

	boolean platformRequest(String URL) throws ConnectionNotFoundException;
}
