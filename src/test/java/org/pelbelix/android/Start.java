/*
 * Turns each WAIT_MS:KEY step into three actions: running for the wait, pressing the key and
 * saving a screenshot. The files are numbered in step order so that they sort by step. Key names
 * become Android key codes through keyCode.
 */
package org.pelbelix.android;

import android.view.KeyEvent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The README's start command: launches the app on the Robolectric phone, presses the keys given in -Dkeys
 * ("WAIT_MS:KEY ...", e.g. "2000:FIRE 500:DOWN") in real time and saves the screen into -Dshots after each key and,
 * -Dend milliseconds after the last one, at the end. Not a test: surefire runs it only when named with -Dtest=Start.
 */
@RunWith(EmulatorTestRunner.class)
public class Start {

	/**
	 * A single digit such as "7" gives KEYCODE_0 + 7, which is KEYCODE_7 because the digit codes
	 * are consecutive; any other unknown name throws.
	 */
	static int keyCode(String name) {
		switch (name) {
		case "UP": return KeyEvent.KEYCODE_DPAD_UP;
		case "DOWN": return KeyEvent.KEYCODE_DPAD_DOWN;
		case "LEFT": return KeyEvent.KEYCODE_DPAD_LEFT;
		case "RIGHT": return KeyEvent.KEYCODE_DPAD_RIGHT;
		case "FIRE": return KeyEvent.KEYCODE_DPAD_CENTER;
		case "LSOFT": return KeyEvent.KEYCODE_SOFT_LEFT;
		case "RSOFT": return KeyEvent.KEYCODE_SOFT_RIGHT;
		case "STAR": return KeyEvent.KEYCODE_STAR;
		case "POUND": return KeyEvent.KEYCODE_POUND;
		default:
			if (name.length() == 1 && Character.isDigit(name.charAt(0))) {
				return KeyEvent.KEYCODE_0 + name.charAt(0) - '0';
			}
			throw new IllegalArgumentException("unknown key " + name);
		}
	}

	@Test
	public void start() throws Exception {
		String keys = System.getProperty("keys", "").trim();
		File shots = new File(System.getProperty("shots", "target/shots"));
		long end = Long.parseLong(System.getProperty("end", "2000"));
		AppHost host = new AppHost();
		int n = 0;
		// An empty or unset keys property gives no steps, so only the end screen is saved.
		for (String step : keys.isEmpty() ? new String[0] : keys.split("\\s+")) {
			// A step without a colon leaves a single element, and wait[1] then throws.
			String[] wait = step.split(":");
			host.run(Long.parseLong(wait[0]));
			host.press(keyCode(wait[1]));
			// Files get two-digit numbers from 01 and the key name, e.g. 01-FIRE.png and
			// 02-DOWN.png; the end shot takes the next number.
			host.save(new File(shots, String.format("%02d-%s.png", ++n, wait[1])));
		}
		host.run(end);
		host.save(new File(shots, String.format("%02d-end.png", ++n)));
		System.out.println("Start: screens saved in " + shots.getAbsolutePath());
		host.stop();
	}
}
