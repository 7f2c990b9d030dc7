/*
 * Reads one byte as a flag, where any nonzero value means true. applyTo passes the flag to
 * setMirrored on an Effect and to setFlipped on a Role or an Item.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ToggleRecord
{
	// ======================== members

	public boolean enabled;

	// ======================== methods

	public ToggleRecord(DataInputStream stream)
	{
		// The flag starts as true, and that value is kept if the read below fails.
		this.enabled = true;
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

	public final void applyTo(Effect character)
	{
		character.setMirrored(this.enabled);
	}

	public final void applyTo(Role role)
	{
		role.setFlipped(this.enabled);
	}

	public final void applyTo(Item actor)
	{
		actor.setFlipped(this.enabled);
	}
}
