package unnamed;

/**
 * Persists the highest level reached as record 1 of a record store: a short marker 10000 followed
 * by the level byte.
 */
public final class SaveData {
	private RecordStoreManager store;
	public short health;
	public short bonus;
	public short coins;
	public short stage;
	public short kills;
	public int highScore;
	public int totalScore;
	public short ammo;
	
	public byte maxLevel;
	
	public byte saveSlot;
	
	public byte currentLevel;
	public short speed;
	public boolean recordExists;
	
	public SaveData()
	{
		health = 40;
		bonus = 0;
		coins = 0;
		stage = 0;
		kills = 0;
		highScore = 0;
		totalScore = 0;
		ammo = 0;
		
		recordExists = false;

		this.currentLevel = 0;
		this.maxLevel = 5;
		this.saveSlot = 0;
		this.speed = 0;
		
		this.store = new RecordStoreManager();
	}

	private byte loadSavedLevel()
	{
		// -1 means there is no usable record, either because none exists or because it was
		// damaged.
		byte result = -1;
		
		recordExists = this.store.hasRecords("openBomber_RMS");
		
		if (recordExists)
		{
			this.store.clear();
			this.store.addShort((short) 10000);
			this.store.addByte(this.currentLevel);

			this.store.load("openBomber_RMS", 1);
			
			// On a damaged record the result stays -1.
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

	public final void resetHealth()
	{
		health = 40;
	}

	public final void setCurrentLevel(int level)
	{
		// Clamps to 0..11, e.g. 15 becomes 11 and -3 becomes 0.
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
		// Slots above the current level are refused and saveSlot is left unchanged.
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

		if (!recordExists)
		{
			this.store.clear();
			this.store.addShort((short) 10000);
			this.store.addByte(this.currentLevel);
			this.store.save("openBomber_RMS", 1);
		}
		else
		{
			// A damaged record was deleted while recordExists stays true, and savedLevel is -1, so
			// any level from 0 up is written.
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

	public final void setAmmo(int ammo)
	{
		// Values outside the short range wrap, e.g. 40000 becomes -25536.
		this.ammo = (short) ammo;
	}

	/**
	 * Only acts when a record exists. currentLevel then becomes the stored level, or 0 if the
	 * record was damaged.
	 */
	public final void resetSave()
	{
		this.recordExists = this.store.hasRecords("openBomber_RMS");

    	if (this.recordExists)
		{
			this.currentLevel = 0;
			this.maxLevel = 5;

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
