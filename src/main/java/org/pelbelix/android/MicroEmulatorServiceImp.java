/*
 * Lifecycle calls the bound Activity makes on the service: MicroEmulator calls start from the
 * connection and from onResume, pause from onPause and destroy from onDestroy.
 */
package org.pelbelix.android;

import org.pelbelix.NotifyDestroyedImp;

/**
 * What the bound Activity asks of MicroEmulatorService over the app's lifecycle.
 */
public interface MicroEmulatorServiceImp {

	void Initialization();

	/** The Activity is shown: tells the music players (APP_START broadcast). */
	void start();

	/** The Activity is paused: the MIDlet is paused and its game view taken out. */
	void pause();

	/** The Activity ends. */
	void destroy();

	void resume();

	/** Told when the MIDlet calls notifyDestroyed. */
	void setNotifyDestroyedImp(NotifyDestroyedImp impl);
}
