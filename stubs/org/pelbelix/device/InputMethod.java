// Stand-in for the fork's org.pelbelix.device.InputMethod. MicroEmulator 2.0.4's
// org.microemu.device.InputMethod is a class, so this marks its subclasses (AndroidInputMethod).
package org.pelbelix.device;

/**
 * Implemented only by subclasses of org.microemu.device.InputMethod; AndroidDevice hands it on as
 * one.
 */
public interface InputMethod {
}
