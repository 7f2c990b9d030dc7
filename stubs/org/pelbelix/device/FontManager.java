// Stand-in for the fork's org.pelbelix.device.FontManager, handing on to MicroEmulator 2.0.4's
// org.microemu.device.impl.FontManagerImpl.
package org.pelbelix.device;

public interface FontManager extends org.microemu.device.impl.FontManagerImpl {
}
