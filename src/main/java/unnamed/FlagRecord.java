/*
 * Reads one byte, where any nonzero value means true, and applyTo copies the flag into a Role's
 * dead field.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class FlagRecord
{
	// ======================== members

	public boolean enabled;

	// ======================== methods

	public FlagRecord(DataInputStream stream)
	{
		// If the read fails the flag stays false.
		this.enabled = false;
		readFields(stream);
	}

	private void readFields(DataInputStream stream)
	{
		try
		{
			if (stream.readByte() == 0)
				this.enabled = false;
			else
				this.enabled = true;
		}
		catch (IOException exception)
		{
			exception.printStackTrace();
		}
	}

	public final void applyTo(Role actor)
	{
		actor.dead = this.enabled;
	}
}
