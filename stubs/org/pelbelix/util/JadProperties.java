// Stand-in for the fork's org.pelbelix.util.JadProperties, handing on to MicroEmulator 2.0.4's
// org.microemu.util.JadProperties.
package org.pelbelix.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The JAD's "Name: value" lines; getProperty(name) answers them.
 */
public class JadProperties extends org.microemu.util.JadProperties {

	private static final long serialVersionUID = 1L;

	/**
	 * Like Manifest.read, which would drop or refuse a last line without its line end: one is
	 * added.
	 */
	public void read(InputStream is) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int len;
		while ((len = is.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		out.write('\n');
		super.read(new ByteArrayInputStream(out.toByteArray()));
	}
}
