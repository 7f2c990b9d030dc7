package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Holds one raw signed byte from the stream, or 0 if the read fails.
 */
public final class ByteRecord
{
	// ======================== members

	public byte value;

	// ======================== methods

	public ByteRecord(DataInputStream stream)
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
