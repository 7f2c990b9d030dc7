// Stand-in for the fork's org.pelbelix.app.Common: a small own org.microemu.MicroEmulator that wires
// MicroEmulator 2.0.4 (MIDletBridge, MIDletContext, DeviceFactory, JAD, record stores) for one MIDlet.
package org.pelbelix.app;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.util.MIDletSystemProperties;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;
import org.microemu.log.Logger;
import org.microemu.util.JadProperties;
import org.pelbelix.NotifyDestroyedImp;
import org.pelbelix.device.EmulatorContext;

/**
 * Runs one MIDlet: its class comes from the class loader of this class (as --usesystemclassloader
 * asks), getAppProperty answers from jad, resources and platform requests go to the
 * EmulatorContext, and notifyDestroyed reaches the NotifyDestroyedImp.
 */
public class Common implements MicroEmulator {

	/** The JAD read by the caller; null when there is none. */
	public JadProperties jad;

	private final EmulatorContext emulatorContext;
	private RecordStoreManager recordStoreManager;
	private NotifyDestroyedImp notifyDestroyedImp;
	private String midletClassName;
	private MIDlet midlet;

	public Common(EmulatorContext context) {
		emulatorContext = context;
		// MicroEmulator's bridge is static: a MIDlet left from an earlier emulator is stopped.
		MIDletAccess previous = MIDletBridge.getMIDletAccess();
		if (previous != null && previous.getDisplayAccess() != null) {
			previous.getDisplayAccess().clean();
		}
		MIDletBridge.clear();
		MIDletBridge.setMicroEmulator(this);
	}

	public void setRecordStoreManager(RecordStoreManager manager) {
		recordStoreManager = manager;
	}

	/** The device must be ready (AndroidDevice loads its configuration when made). */
	public void setDevice(Device device) {
		DeviceFactory.setDevice(device);
	}

	/**
	 * Takes the last argument that is not an option as the MIDlet class. The options the service
	 * gives hold anyway: --usesystemclassloader (no other loader here) and --quit (the MIDlet's
	 * end goes to the NotifyDestroyedImp). The device is set beforehand, so the others are unused.
	 */
	public void initParams(List<String> params, Object defaultDevice, Class defaultDeviceClass) {
		for (String param : params) {
			if (!param.startsWith("--")) {
				midletClassName = param;
			}
		}
	}

	/**
	 * Optional APIs (the fork's file connection) are not emulated; the game only reads its own
	 * resources. Nothing is registered.
	 */
	public void registerImplementation(String implClassName, Map properties, boolean notFoundError) {
	}

	/** Nothing to do: the record stores already live in the app's own files. */
	public void setSuiteName(String name) {
	}

	public void setNotifyDestroyedImp(NotifyDestroyedImp impl) {
		notifyDestroyedImp = impl;
	}

	/**
	 * Makes the MIDlet (and starts it when start is true). It becomes the current MIDlet, so
	 * org.pelbelix.MIDletBridge.getMIDletAccess() finds it from any thread. Throws when the
	 * MIDlet cannot be made.
	 */
	public MIDlet initMIDlet(boolean start) {
		MIDletBridge.setMicroEmulator(this);
		if (recordStoreManager != null) {
			recordStoreManager.init(this);
		}
		// The MIDlet constructor registers its access in this thread's context.
		MIDletBridge.setThreadMIDletContext(new MIDletContext());
		try {
			Class<?> midletClass = Class.forName(midletClassName, true, Common.class.getClassLoader());
			midlet = (MIDlet) midletClass.getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new IllegalStateException("cannot make MIDlet " + midletClassName, e);
		} finally {
			MIDletBridge.setThreadMIDletContext(null);
		}
		MIDletBridge.setCurrentMIDlet(midlet);
		if (start) {
			try {
				MIDletBridge.getMIDletAccess(midlet).startApp();
			} catch (MIDletStateChangeException e) {
				Logger.error(e);
			}
		}
		return midlet;
	}

	/** A resource through the EmulatorContext (the app's assets). */
	public InputStream getResourceAsStream(Class origClass, String name) {
		return emulatorContext.getResourceAsStream(origClass, name);
	}

	// MicroEmulator 2.0.4 calls these.

	public RecordStoreManager getRecordStoreManager() {
		return recordStoreManager;
	}

	/** No launcher: the one MIDlet runs alone. */
	public Launcher getLauncher() {
		return null;
	}

	public String getAppProperty(String key) {
		return jad == null ? null : jad.getProperty(key);
	}

	public InputStream getResourceAsStream(String name) {
		return getResourceAsStream(midlet != null ? midlet.getClass() : Common.class, name);
	}

	public void notifyDestroyed(MIDletContext midletContext) {
		if (notifyDestroyedImp != null) {
			notifyDestroyedImp.notifyDestroyed();
		}
	}

	/** Stops the MIDlet's Display (its event thread and timer). */
	public void destroyMIDletContext(MIDletContext midletContext) {
		MIDletAccess access = midletContext == null ? null : midletContext.getMIDletAccess();
		if (access != null && access.getDisplayAccess() != null) {
			DisplayAccess displayAccess = access.getDisplayAccess();
			access.setDisplayAccess(null);
			displayAccess.clean();
		}
	}

	public int checkPermission(String permission) {
		return MIDletSystemProperties.getPermission(permission);
	}

	/** A ConnectionNotFoundException is printed and answered false. */
	public boolean platformRequest(String URL) {
		try {
			return emulatorContext.platformRequest(URL);
		} catch (ConnectionNotFoundException e) {
			Logger.error(e);
			return false;
		}
	}
}
