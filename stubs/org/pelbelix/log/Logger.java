// Stand-in for the fork's org.pelbelix.log.Logger: prints what it is given (MicroEmulator 2.0.4's
// org.microemu.log.Logger is not needed for this).
package org.pelbelix.log;

public class Logger {

	/** Prints the throwable with its stack trace. */
	public static void error(Throwable t) {
		t.printStackTrace();
	}

	/** Prints one line, e.g. for a missing asset. */
	public static void debug(Throwable t) {
		System.out.println("debug: " + t);
	}
}
