/*
 * Reads a hold byte, a sprite frame byte and a counted list of typed entries from a stream. The
 * entries are stored in a Vector in stream order. Each entry's short tag selects which record
 * class is built, and that class's constructor reads its own fields from the same stream.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Layout: hold byte (the ticks the frame is held, less one), sprite frame byte and count byte,
 * then for each entry a short type tag followed by that type's fields.
 */
public final class ObjectList
{
	public byte hold;
	public byte spriteFrame;
	public Vector entries;

	public ObjectList(DataInputStream stream)
	{
		spriteFrame = 0;
		hold = 0;
		// Fields are read into this instance through a static helper; any IOException is printed,
		// leaving whatever was read up to that point.
		readEntries(stream, this);
	}

	private static void readEntries(DataInputStream stream, ObjectList list)
	{
		try
		{
			byte entryCount;
			list.hold = stream.readByte();
			list.spriteFrame = stream.readByte();
			// The count is a signed byte, so only 1 to 127 entries can be described. A count of 0
			// or less leaves entries null rather than empty.
			entryCount = stream.readByte();
			if( entryCount > 0 )
			{
				list.entries = new Vector();
				for(int i = 0; i < entryCount; i++)
				{
					// Tags 3 and 14 build records that read no further bytes. A tag outside 1 to
					// 21 adds no entry and consumes only its two tag bytes.
					switch(stream.readShort())
					{
						case 1:
							list.entries.addElement(new PaddingRecord(stream));
							break;
						case 2:
							list.entries.addElement(new ValueRecord(stream));
							break;
						case 3:
							list.entries.addElement(new RemoveRecord());
							break;
						case 4:
							list.entries.addElement(new FrameOffset(stream));
							break;
						case 5:
							list.entries.addElement(new HitMaskRecord(stream));
							break;
						case 6:
							list.entries.addElement(new Offset(stream));
							break;
						case 7:
							list.entries.addElement(new Reach(stream));
							break;
						case 8:
							list.entries.addElement(new ExplodeRecord(stream));
							break;
						case 9:
							list.entries.addElement(new SpawnItemRecord(stream));
							break;
						case 10:
							list.entries.addElement(new EventTrigger(stream));
							break;
						case 11:
							list.entries.addElement(new FlagRecord(stream));
							break;
						case 12:
							list.entries.addElement(new ActionRecord(stream));
							break;
						case 13:
							list.entries.addElement(new ToggleRecord(stream));
							break;
						case 14:
							list.entries.addElement(new StopMoveRecord());
							break;
						case 15:
							list.entries.addElement(new ToggleFlag(stream));
							break;
						case 16:
							list.entries.addElement(new SettleRecord(stream));
							break;
						case 17:
							list.entries.addElement(new TakeBombRecord(stream));
							break;
						case 18:
							list.entries.addElement(new KickRecord(stream));
							break;
						case 19:
							list.entries.addElement(new SummonRecord(stream));
							break;
						case 20:
							list.entries.addElement(new Flags(stream));
							break;
						case 21:
							list.entries.addElement(new NamedString(stream));
							break;
					}
				}
			}
		}
		catch (IOException exception)
		{
			exception.printStackTrace();
		}
	}
}
