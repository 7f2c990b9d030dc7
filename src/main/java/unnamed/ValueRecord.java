/*
 * Reads one byte, and applyTo sets the visible field of an Effect, Role or Item to whether that
 * byte is nonzero.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class ValueRecord 
{
	// ======================== members
	
	public byte value;
	
	// ======================== methods

	public ValueRecord(DataInputStream stream )
	{
		// Starts at 1, so a failed read leaves the target visible; for example, a byte of 0 hides
		// it and 5 shows it.
		this.value = 1;
		readFields(stream);
	}
	
	private void readFields(DataInputStream stream )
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

	public final void applyTo(Effect character)
	{
		character.visible = this.value != 0;
	}

	public final void applyTo(Role role)
	{
		role.visible = this.value != 0;
	}

	public final void applyTo(Item actor)
	{
		actor.visible = this.value != 0;
	}

}
