/*
 * Holds game settings and progress and persists the highest level reached in a record store. The
 * stored record is a short marker of 10000 followed by the level byte, and a wrong marker causes
 * the store to be deleted. saveProgress reads the saved level first and writes only when the
 * current level is higher, so the stored level does not go down through this method.
 */
package unnamed;

public final class SaveData {
	private RecordStoreManager store;
	public short volume;
	public short screenWidth;
	public short screenHeight;
	public short offsetX;
	public short offsetY;
	public int keyStates;
	public int keyCode;
	public short passesSinceUpdate;
	
	public byte maxBombs;
	
	public byte saveSlot;
	
	public byte currentLevel;
	public short speed;
	public boolean recordExists;
	
	public SaveData()
	{
		volume = 40;
		screenWidth = 0;
		screenHeight = 0;
		offsetX = 0;
		offsetY = 0;
		keyStates = 0;
		keyCode = 0;
		passesSinceUpdate = 0;
		
		recordExists = false;

		this.currentLevel = 0;
		this.maxBombs = 5;
		this.saveSlot = 0;
		this.speed = 0;
		
		this.store = new RecordStoreManager();
	}

	private byte loadSavedLevel()
	{
		// -1 means no usable saved level, either because there are no records or because the
		// marker check failed.
		byte result = -1;
		
		recordExists = this.store.hasRecords("openBomber_RMS");
		
		if (recordExists)
		{
			this.store.clear();
			// The buffer is filled with the same short-then-byte shape that saveProgress writes
			// before the record is loaded, then read back through getShort(0) and getByte(1).
			this.store.addShort((short) 10000);
			this.store.addByte(this.currentLevel);

			this.store.load("openBomber_RMS", 1);
			
			// Any marker other than 10000 is treated as damage, so the store is deleted and -1 is
			// returned.
			if (this.store.getShort(0) != 10000)
			{
				//rms was damaged
				//kill it
				RecordStoreManager.deleteStore("openBomber_RMS");
			}
			else
			{
				result = this.store.getByte(1);
			}
		}
		
		return result;
	}

	public final void resetVolume()
	{
		volume = 40;
	}

	public final void setCurrentLevel(int level)
	{
		// Clamps to 0..11; for example 15 becomes 11 and -3 becomes 0.
		if (level > 11)
		{
			this.currentLevel = 11;
		}
		else if (level < 0)
		{
			this.currentLevel = 0;
		}
		else
		{
			this.currentLevel = (byte) level;
		}
	}

	public final boolean selectSlot(int slot)
	{
		// A slot is accepted only up to the current level, so level 3 allows slots 0 to 3.
		if( slot > this.currentLevel )
		{
			return false;
		}
		
		this.saveSlot = (byte) slot;
		return true;
	}

	public final void saveProgress()
	{
		byte savedLevel = -1;
		
		savedLevel = this.loadSavedLevel();

		// With no store a fresh record is written. Otherwise, for example, saved 5 and current 4
		// writes nothing, while saved 5 and current 7 writes 7. A store deleted as damaged gives
		// -1, so any level of 0 or more is written.
		if (!recordExists)
		{
			this.store.clear();
			this.store.addShort((short) 10000);
			this.store.addByte(this.currentLevel);
			this.store.save("openBomber_RMS", 1);
		}
		else
		{
			if (this.currentLevel > savedLevel)
			{
				//only overwrite rms entry
				//if the current Level reached is
				//larger than the one already saved
				
				this.store.clear();
				this.store.addShort((short) 10000);
				this.store.addByte(this.currentLevel);
				this.store.save("openBomber_RMS", 1);
			}
		}
	}

	public final void setPassesSinceUpdate(int passes)
	{
		// The cast keeps only the low 16 bits of the count.
		this.passesSinceUpdate = (short) passes;
	}

	public final void resetSave()
	{
		// Resets the in-memory level to 0 and the bomb limit to 5, then reloads the saved level
		// when the record is intact. Without a store, neither field is changed.
		this.recordExists = this.store.hasRecords("openBomber_RMS");

    	if (this.recordExists)
		{
			this.currentLevel = 0;
			this.maxBombs = 5;

			this.store.clear();
			this.store.addShort((short) 10000);
			this.store.addByte(this.currentLevel);

			this.store.load("openBomber_RMS", 1);
			if (this.store.getShort(0) != 10000)
			{
				//rms was damaged
				//kill it
				RecordStoreManager.deleteStore("openBomber_RMS");
			}
			else
			{
				this.currentLevel = this.store.getByte(1);
			}
		}
	}

}
