// Stand-in for the fork's org.pelbelix.NotifyDestroyedImp: own interface, reached from MicroEmulator
// 2.0.4's MIDlet.notifyDestroyed through org.pelbelix.app.Common.
package org.pelbelix;

/**
 * Told when the MIDlet calls notifyDestroyed. It is called on the MIDlet's thread.
 */
public interface NotifyDestroyedImp {

	void notifyDestroyed();
}
