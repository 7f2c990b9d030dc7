/*
 * A record type with no fields or methods, built from a stream.
 */
package unnamed;

import java.io.DataInputStream;

/**
 * Reads nothing, so the next entry's type tag follows directly in the stream.
 */
public final class ExplodeRecord
{
	public ExplodeRecord(DataInputStream stream )
	{
	}
}
