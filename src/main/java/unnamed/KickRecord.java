/*
 * Construction reads exactly one byte from the given stream, so a caller reading a sequence of
 * records finds the next record at the following byte.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Holds one raw signed byte from the stream, or 0 if the read fails.
 */
public final class KickRecord
{
	// ======================== members

	public byte value;

	// ======================== methods

	public KickRecord(DataInputStream stream)
	{
		this.value = 0;
		readFields(stream);
	}

	private void readFields(DataInputStream stream)
	{
		try
		{
			this.value = stream.readByte();
		}
		catch (IOException exception)
		{
			exception.printStackTrace();
		}
	}
}
