// Stand-in for the fork's org.pelbelix.device.DeviceDisplay, handing on to MicroEmulator 2.0.4's
// org.microemu.device.impl.DeviceDisplayImpl.
package org.pelbelix.device;

public interface DeviceDisplay extends org.microemu.device.impl.DeviceDisplayImpl {
}
