/*
 * Pairs a name with an attached data object and a byte age that starts at 0; matchesName compares
 * names with equals and returns false for a null candidate.
 */
package unnamed;

public final class NamedEntry
{
	public String name;
	public Object data;
	public byte age;
	
	public NamedEntry()
	{
		this.age = 0;
	}
	
	public NamedEntry(String name)
	{
		this.age = 0;
		this.name = name;
	}
	
	public final boolean matchesName(String candidate)
	{
		if( candidate == null )
		{
			return false;
		}
		
		return this.name.equals(candidate);
	}
}
