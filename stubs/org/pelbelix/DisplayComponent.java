// Stand-in for the fork's org.pelbelix.DisplayComponent, handing on to MicroEmulator 2.0.4's
// org.microemu.DisplayComponent.
package org.pelbelix;

/**
 * A display component as MicroEmulator knows it. The Android display paints by itself, so the
 * service has none.
 */
public interface DisplayComponent extends org.microemu.DisplayComponent {
}
