/*
 * Reads one byte as an on/off flag, nonzero meaning on, and applyTo copies it into a Role's
 * autoPlay.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ToggleFlag {
	
	public boolean enabled = true;
	
	public ToggleFlag(final DataInputStream dis) {
		readFlag(dis);
	}
	
	private void readFlag(final DataInputStream dis) {
		try {
			// A failed read leaves enabled at its default, true.
			enabled = (dis.readByte() == 0) ? false : true;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	public final void applyTo(final Role spirit) {
		spirit.autoPlay = enabled;
	}
}
