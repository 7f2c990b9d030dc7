/*
 * Holds a kind byte and a value byte read in that order from a stream. applyTo maps the kind to an
 * animation call on an Effect, Role or Item and passes the value along. Each overload accepts a
 * different range of kinds, and any kind it does not handle does nothing.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class EventTrigger
{
	// ======================== members

	public byte kind;
	public byte value;

	// ======================== methods

	public EventTrigger(DataInputStream stream)
	{
		// Both fields stay 0 if the read below fails, because the IOException is only printed.
		this.kind = 0;
		this.value = 0;
		readFields(stream);
	}

	private void readFields(DataInputStream stream)
	{
		try
		{
			this.kind = stream.readByte();
			this.value = stream.readByte();
		}
		catch (IOException exception)
		{
			exception.printStackTrace();
		}
	}

	public final void applyTo(Effect character)
	{
		// Kinds outside 0..3 do nothing for a Effect.
		switch (this.kind)
		{
			case 0:
				character.playIdle(this.value);
				break;
			case 1:
				character.playWalk(this.value);
				break;
			case 2:
				character.playAttack(this.value);
				break;
			case 3:
				character.playDeath(this.value);
		}
	}

	/**
	 * Role accepts kinds 0 to 6 and always passes false as the second argument; for example, kind
	 * 4 with value 2 calls playHurt(2, false).
	 */
	public final void applyTo(Role role)
	{
		switch(this.kind)
		{
			case 0:
				role.playIdle(this.value, false);
				break;
			case 1:
				role.playWalk(this.value, false);
				break;
			case 2:
				role.playAttack(this.value, false);
				break;
			case 3:
				role.playJump(this.value, false);
				break;
			case 4:
				role.playHurt(this.value, false);
				break;
			case 5:
				role.playDeath(this.value, false);
				break;
			case 6:
				role.playSkill(this.value, false);
				break;
		}
	}

	public final void applyTo(Item actor)
	{
		// For Item, kind 1 maps to playMove, and kinds above 3 are ignored.
		switch(this.kind)
		{
			case 0:
				actor.playIdle(this.value);
				break;
			case 1:
				actor.playMove(this.value);
				break;
			case 2:
				actor.playAttack(this.value);
				break;
			case 3:
				actor.playDeath(this.value);
				break;
		}
	}
}
