/*
 * Runs one game stage as a Screen: the constructor loads the stage file picked by save.saveSlot,
 * spawns its monsters into a StageManager, and loads the HUD sprites and the music. A phase byte
 * drives the flow: 2 after construction, 3 while a banner shows, 4 during play, and 7 when
 * leaving. step advances the game, update reads keys, and paint draws into a 240×273 off-screen
 * image and copies it out. While the options menu is showing, all three hand the frame to it.
 * Leaving stops the music, writes target.maxCount back to save.maxBombs and sets finished, and
 * getNextState then gives the next state.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

public final class StageScreen extends Screen
{

	/**
	 * Graphics given at construction. It is cleared once there and handed to manager.update on
	 * each stage step, while frames are drawn through the Graphics given to paint.
	 */
	private Graphics screenGraphics = null;
	/**
	 * When non-null, key handling goes to its update and no other branch of processKeyEvent runs.
	 */
	private Screen subScreen = null;
	
	private BattleMap tileMap;
	private StageManager manager;

	/**
	 * Flow state: 2 after construction, 3 while a banner is shown, 4 during play, 7 once leaving.
	 * paint and step switch on it, and other values do nothing.
	 */
	private byte phase = 0;
	/**
	 * Returned by getNextState. It stays 0 until a stage ends or the menu closes with subMode 2
	 * and selectedIndex 1.
	 */
	private byte nextState = 0;
	
	private SaveData save;
	private OptionPanel ctrlMenu;
	private Sprite spItemNo;
	/**
	 * Icon of the held item, drawn in the item slot instead of spItemNo. updateStage sets it from
	 * the behavior's sprite, and applying a RaincoatItem clears it.
	 */
	private Sprite imgResource;
	private Sprite spNumR;
	private Sprite spNumG;
	private Sprite spIngStage;
	private Sprite spIngUp;
	private Sprite spIngDown;
	private Sprite spBanner;
	private Sprite spBar;
	private Sprite spHeart;
		
	/**
	 * Off-screen 240×273 buffer. Each frame is drawn through grpScreen into it, then copied to the
	 * screen at save.offsetX, save.offsetY.
	 */
	private Image imgScreen;
	public Graphics grpScreen;
	
	public SoundPlayer audio;

	/**
	 * Passed to manager.update on each stage step.
	 */
	public Animator rand;

	public StageScreen(Graphics g, SaveData save)
	{
			
		screenGraphics = g;
		this.save = save;

		screenGraphics.setColor(0, 0, 0);
		// save.screenWidth and save.screenHeight give the size of the cleared area; the options menu is
		// opened with the same pair.
		screenGraphics.fillRect(0, 0, this.save.screenWidth, this.save.screenHeight);
		
		rand = new Animator();
		// Order matters: loadStage sets tileMap, which initManager reads for monsters and
		// initResource reads for the music file.
		loadStage();
		initManager();

		// Set before initGrpPos, which positions nothing for phase 2. The banner is centred once
		// step moves to phase 3.
		phase = 2;

		initResource();
		initGrpPos();
	}

	@Override
	public final byte getNextState()
	{
		return nextState;
	}

	private void initResource()
	{
		// One buffer is reused for every path, and each sb.delete empties it before the next
		// append.
		StringBuffer sb = new StringBuffer();

		// A failed load is only printed, and the fields assigned after it in this block stay null.
		try
		{
			sb.append("/sounds/").append(tileMap.musicFile);
			audio = new SoundPlayer(sb.toString(), "audio/midi");

			sb.delete(0, sb.length());
			sb.append("/images/ing_up.png");
			Image tIMg = Image.createImage(sb.toString());
			spIngUp = new Sprite(tIMg, tIMg.getWidth(), tIMg.getHeight());

			sb.delete(0, sb.length());
			sb.append("/images/ing_dn.png");
			tIMg = Image.createImage(sb.toString());
			spIngDown = new Sprite(tIMg, tIMg.getWidth(), tIMg.getHeight());

			sb.delete(0, sb.length());
			// Pinned to the bottom edge of the 273-pixel-high buffer.
			spIngDown.setPosition(0, 273 - spIngDown.getHeight());
			
			sb.append("/images/itemNo_icon.png");
			tIMg = Image.createImage(sb.toString());
			spItemNo = new Sprite(tIMg, tIMg.getWidth(), tIMg.getHeight());

			sb.delete(0, sb.length());
			spItemNo.setPosition(103, 0);
			
			sb.append("/images/num_r.png");
			tIMg = Image.createImage(sb.toString());
			// Sheets of ten equal frames, so frame n shows digit n for drawNumber.
			spNumR = new Sprite(tIMg, tIMg.getWidth() / 10, tIMg.getHeight());
			
			sb.delete(0, sb.length());
			sb.append("/images/num_g.png");
			tIMg = Image.createImage(sb.toString());
			spNumG = new Sprite(tIMg, tIMg.getWidth() / 10, tIMg.getHeight());
			
			sb.delete(0, sb.length());
			sb.append("/images/ing_stage.png");
			tIMg = Image.createImage(sb.toString());
			// Four frames, indexed by saveSlot / 4 and saveSlot % 4 in paintHud.
			spIngStage = new Sprite(tIMg, tIMg.getWidth() / 4, tIMg.getHeight());
			
			sb.delete(0, sb.length());
			sb.append("/images/start.png");
			tIMg = Image.createImage(sb.toString());
			// Start banner. updateStage replaces it with the fail or clear image.
			spBanner = new Sprite(tIMg, tIMg.getWidth(), tIMg.getHeight());
			
			sb.delete(0, sb.length());
			sb.append("/images/b_bar.png");
			tIMg = Image.createImage(sb.toString());
			// 27 columns by 2 rows give frames 0 to 53, the caps and segments that drawLifeBar
			// picks.
			spBar = new Sprite(tIMg, tIMg.getWidth() / 27, (tIMg.getHeight() / 2));
			
			sb.delete(0, sb.length());
			sb.append("/images/heart.png");
			tIMg = Image.createImage(sb.toString());
			// Frame 0 is drawn for a full heart and frame 1 for an empty one.
			spHeart = new Sprite(tIMg, tIMg.getWidth() / 2, tIMg.getHeight());

			sb.delete(0, sb.length());
			imgScreen = Image.createImage(240, 273);
			grpScreen = imgScreen.getGraphics();

			sb.delete(0, sb.length());
			System.gc();
		} catch (Exception exception)
		{
			exception.printStackTrace();
		}

		// Built after the buffer so it draws into the same grpScreen that paint copies out.
		ctrlMenu = new OptionPanel(grpScreen, save);

		// The stage music loops until processTransition stops it or updateStage loads an end
		// jingle into the same player.
		audio.setLooping(true);
		audio.setVolume(save.volume);
		audio.play(1);

	}

	private void loadStage()
	{
		tileMap = new BattleMap();
		// save.saveSlot indexes GameConfig.stageNames, so the slot picks which file under /file/
		// is loaded.
		tileMap.load(new TileMap("/file/" + GameConfig.stageNames[save.saveSlot]));
	}

	private void initGrpPos()
	{
		switch (phase)
		{
			case 3:
				spBanner.setPosition(240 - spBanner.getWidth() >> 1, 
						273 - spBanner.getHeight() >> 1);
				break;
		}

	}

	private void initManager()
	{
		manager = new StageManager();
		manager.setMap(tileMap);

		manager.setPlayer("role1");

		// Count carried in save.maxBombs. processTransition writes target.maxCount back, so it
		// carries from stage to stage.
		manager.target.maxCount = save.maxBombs;

		if (tileMap.monVector != null)
		{
			Vector monVector = tileMap.monVector;
			// Entries come in triples of column, row and monster name. The step of 3 and the reads
			// at i + 1 and i + 2 depend on that layout, and a trailing partial triple would throw.
			for(int i = 0; i < monVector.size(); i+=3) {
				String p = (String)monVector.elementAt(i + 2);
				// Only mon09, mon11 and mon05 go through addBoss; every other name goes
				// through addEnemy.
				if (!p.equals("mon09") && !p.equals("mon11") && !p.equals("mon05")) {
					manager.addEnemy(p);
					// newestEnemy is read right after addEnemy, so each enemy is placed at its own
					// tile, converted to pixels.
					manager.newestEnemy.setX(tileMap.columnToPixel(((Integer)monVector.elementAt(i)).intValue()));
					manager.newestEnemy.setY(tileMap.rowToPixel(((Integer)monVector.elementAt(i + 1)).intValue()));
				} else {
					manager.addBoss(p);
					manager.boss.setX(tileMap.columnToPixel(((Integer)monVector.elementAt(i)).intValue()));
					manager.boss.setY(tileMap.rowToPixel(((Integer)monVector.elementAt(i + 1)).intValue()));
				}
			}

			// Emptied after spawning, so a later pass over the same BattleMap spawns nothing.
			monVector.removeAllElements();
		}
	}

	@Override
	public final void onEvent(int cmdDown)
	{
		switch (cmdDown)
		{
			// Commands 10 and 11 reapply save.volume to the playing music, and other commands are
			// ignored.
			case 10:
			case 11:
			{
				audio.setVolume(save.volume);
			}
				break;
		}
	}

	private void processKeyEvent(int cmdDown, int cmdPressed)
	{

		// Only the first matching key bit is handled per call. Directions map to facing 8 up, 2
		// down, 4 left and 6 right, which is what tryUseItem tests.
		if (subScreen != null)
		{
			subScreen.update();
		}
        else if ((cmdDown & GameCanvas.UP_PRESSED) != 0)
        {
	          if (!manager.target.dead)
	          {
	             // Each direction sets mode 1 and a timed action toward the facing. Walk animation
	             // 1 is up and 0 is down, while 2 is the side walk, mirrored by setFlipped for
	             // right.
	             manager.mode = 1;
	             manager.target.facing = 8;
	             manager.target.setAction((byte)8, manager.target.moveTime);
	             manager.target.playWalk(1, false);
	          }
        }
        else if ((cmdDown & GameCanvas.DOWN_PRESSED) != 0)
        {
	          if (!manager.target.dead)
	          {
	             manager.mode = 1;
	             manager.target.facing = 2;
	             manager.target.setAction((byte)2, manager.target.moveTime);
	             manager.target.playWalk(0, false);
	          }
        }
        else if ((cmdDown & GameCanvas.LEFT_PRESSED) != 0)
        {
	          if (!manager.target.dead)
	          {
	             manager.mode = 1;
	             manager.target.facing = 4;
	             manager.target.setAction((byte)4, manager.target.moveTime);
	             manager.target.playWalk(2, false);
	             manager.target.setFlipped(false);
	          }
        }
        else if ((cmdDown & GameCanvas.RIGHT_PRESSED) != 0)
        {
	          if (!manager.target.dead)
	          {
	             manager.mode = 1;
	             manager.target.facing = 6;
	             manager.target.setAction((byte)6, manager.target.moveTime);
	             manager.target.playWalk(2, false);
	             manager.target.setFlipped(true);
	          }
        }
        else if ((cmdDown & GameCanvas.FIRE_PRESSED) != 0)
        {
	          if (!manager.target.dead)
	          {
	        	  // Acts only while currentCount is above zero. The grid is rebuilt first so it
	        	  // holds items at their current tiles.
	        	  if(manager.target.currentCount > 0) {
	        		  manager.rebuildItemGrid();
	        		  // Takes the centre of the player's box and converts it to a tile column and
	        		  // row.
	        		  int i = manager.target.position.x + (manager.target.position.width >> 1);
	        		  int j = manager.target.position.y + (manager.target.position.height >> 1);
	        		  i = tileMap.toColumn(i);
	        		  j = tileMap.toRow(j);
					  // Attack animation 0 starts only if no entry occupies that tile.
					  if(manager.itemGrid[j][i] == null)
						 manager.target.playAttack(0, false);
	        	  }
	          }
        }
        else if ((cmdPressed == GameConfig.KEY_RIGHT_SOFT) || (cmdPressed == Canvas.KEY_NUM9))
        {
		    if (manager.target.behavior != null)
		    {
			    // A GloveItem tries to push via tryUseItem. A RaincoatItem applies the pending
			    // behavior and clears the held-item icon, so spItemNo shows again.
			    if (manager.target.behavior instanceof GloveItem)
			    {
				    tryUseItem(manager.target);
			    }
			    else if (manager.target.behavior instanceof RaincoatItem)
			    {
				    manager.target.applyPendingBehavior();
				    imgResource = null;
			    }
		    }
        }
        else if (cmdPressed == GameConfig.KEY_LEFT_SOFT)
        {
	          if (ctrlMenu != null)
	          {
		        // Opens the menu over the full save.screenWidth by save.screenHeight area. From
		        // then on, update, paint and step all go to the menu.
		        ctrlMenu.open((short)1, (short)0, -1, -1, 0, 0, save.screenWidth, save.screenHeight);
	          }
        }
        
	
	}

	// Pushes the movable block the role is facing, if it lies next to it and its tile is free.
	private boolean tryUseItem(Role role)
	{
		// Rebuilt first so the lookups below see items at their current tiles. col and row are the
		// tile under the centre of the role.
		manager.rebuildItemGrid();
		short col = tileMap.toColumn(role.position.x + (role.position.width >> 1));
		short row = tileMap.toRow(role.position.y + (role.position.height >> 1));

		if (role.facing == 8)
		{
			// All four branches run the same test toward the facing. The adjacent cell must be
			// inside the grid and hold an entry with mode 1. The role's box shifted 4 px that way
			// must touch it, the other axis must line up within 5 px, and the map tile there must
			// exist and be invisible.
			if (row - 1 >= 0 && manager.itemGrid[row - 1][col] != null && manager.itemGrid[row - 1][col].mode == 1)
			{
				Rect self = role.position;
				Rect other = manager.itemGrid[row - 1][col].pos;
				if (Rect.intersects(self.x, self.y - 4, self, other.x, other.y, other.width, other.height)
						&& Math.abs(self.x - other.x) <= 5 && tileMap.tiles[row - 1][col] != null
						&& !tileMap.tiles[row - 1][col].visible)
				{
					// On success the behavior attaches and the map tile is removed, freeing the
					// cell. The item is scaled to 5 and moved one tile toward the facing with idle
					// animation 1, and a behavior whose isRunning is true is then dropped from the
					// role.
					role.behavior.onAttach(role);
					tileMap.tiles[row - 1][col] = null;
					manager.itemGrid[row - 1][col].maxScale = 5;
					manager.itemGrid[row - 1][col].setScale(5);
					manager.itemGrid[row - 1][col].setMove((byte)8, tileMap.tileHeight);
					manager.itemGrid[row - 1][col].playIdle(1);
					if (role.behavior.isRunning())
						role.behavior = null;
					return true;
				}
			}
		}
		else if (role.facing == 2)
		{
			if (row + 1 < manager.itemGrid.length && manager.itemGrid[row + 1][col] != null && manager.itemGrid[row + 1][col].mode == 1)
			{
				Rect self = role.position;
				Rect other = manager.itemGrid[row + 1][col].pos;
				if (Rect.intersects(self.x, self.y + 4, self, other.x, other.y, other.width, other.height)
						&& Math.abs(self.x - other.x) <= 5 && tileMap.tiles[row + 1][col] != null
						&& !tileMap.tiles[row + 1][col].visible)
				{
					role.behavior.onAttach(role);
					tileMap.tiles[row + 1][col] = null;
					manager.itemGrid[row + 1][col].maxScale = 5;
					manager.itemGrid[row + 1][col].setScale(5);
					manager.itemGrid[row + 1][col].setMove((byte)2, tileMap.tileHeight);
					manager.itemGrid[row + 1][col].playIdle(1);
					if (role.behavior.isRunning())
						role.behavior = null;
					return true;
				}
			}
		}
		else if (role.facing == 4)
		{
			if (col - 1 >= 0 && manager.itemGrid[row][col - 1] != null && manager.itemGrid[row][col - 1].mode == 1)
			{
				Rect self = role.position;
				Rect other = manager.itemGrid[row][col - 1].pos;
				if (Rect.intersects(self.x - 4, self.y, self, other.x, other.y, other.width, other.height)
						&& Math.abs(self.y - other.y) <= 5 && tileMap.tiles[row][col - 1] != null
						&& !tileMap.tiles[row][col - 1].visible)
				{
					role.behavior.onAttach(role);
					tileMap.tiles[row][col - 1] = null;
					manager.itemGrid[row][col - 1].maxScale = 5;
					manager.itemGrid[row][col - 1].setScale(5);
					manager.itemGrid[row][col - 1].setMove((byte)4, tileMap.tileWidth);
					manager.itemGrid[row][col - 1].playIdle(1);
					if (role.behavior.isRunning())
						role.behavior = null;
					return true;
				}
			}
		}
		else if (role.facing == 6 && col + 1 < manager.itemGrid[0].length && manager.itemGrid[row][col + 1] != null
				&& manager.itemGrid[row][col + 1].mode == 1)
		{
			Rect self = role.position;
			Rect other = manager.itemGrid[row][col + 1].pos;
			if (Rect.intersects(self.x + 4, self.y, self, other.x, other.y, other.width, other.height)
					&& Math.abs(self.y - other.y) <= 5 && tileMap.tiles[row][col + 1] != null
					&& !tileMap.tiles[row][col + 1].visible)
			{
				role.behavior.onAttach(role);
				tileMap.tiles[row][col + 1] = null;
				manager.itemGrid[row][col + 1].maxScale = 5;
				manager.itemGrid[row][col + 1].setScale(5);
				manager.itemGrid[row][col + 1].setMove((byte)6, tileMap.tileWidth);
				manager.itemGrid[row][col + 1].playIdle(1);
				if (role.behavior.isRunning())
					role.behavior = null;
				return true;
			}
		}
		// Reached when facing is not 8, 2, 4 or 6, or any check fails, and then nothing has been
		// changed.
		return false;
	}

	@Override
	public final boolean update()
	{

		// While the menu is open it gets the keys. If it closes during this frame with subMode 2
		// and selectedIndex 1, the screen moves to phase 7 with next state 2.
		if ((ctrlMenu != null) && (ctrlMenu.showing))
		{

			ctrlMenu.update(save.keyStates, save.keyCode);

			if(!ctrlMenu.showing) {
				if(ctrlMenu.subMode == 2 && ctrlMenu.selectedIndex == 1) {
					phase = 7;
					nextState = 2;	
				}
			}
		}
		else
		{

			switch (phase)
			{
				case 4:
					// save.keyStates and save.keyCode are passed as the down and pressed key
					// masks.
					processKeyEvent(save.keyStates, save.keyCode);
					break;
			}
			
		}

		return false;
	}
	
	private void renderGame(Graphics g)
	{

		// The map, actors, effects and items are drawn into the buffer first, so the boss bar and
		// HUD overlay them.
		tileMap.render(grpScreen, manager.activeActors, manager.sortedEffects, manager.sortedItems);


		if (manager.boss != null){
	        // Centres the life bar over the monster using (54 - width) / 2, since subtraction
	        // binds before >>.
	        drawLifeBar(grpScreen, manager.boss.screenX-(54 - manager.boss.sprite.width >> 1), manager.boss.screenY, manager.boss.lifeCounter, manager.boss.maxLife);
		}
		
		paintHud(grpScreen);
		printHUD(grpScreen);
		
		// The buffer is copied out only after everything is drawn, and then a redraw is requested.
		g.drawImage(imgScreen, save.offsetX, save.offsetY, Graphics.TOP | Graphics.LEFT);
		GameScreen.instance.requestRedraw();

	}
	
	@Override
	public final boolean paint(Graphics g)
	{

		if ((ctrlMenu != null) && (ctrlMenu.showing))
		{
			// The menu draws over whatever the buffer held from the last frame, then the buffer is
			// copied out.
			ctrlMenu.render(grpScreen);


			g.drawImage(imgScreen, save.offsetX, save.offsetY, Graphics.TOP | Graphics.LEFT);
			
		}
		else
		{
			switch (phase)
			{
				case 4:
					renderGame(g);
					break;
				case 3:
					// updateScreen flushes the frame before the sleeps below, so the banner stays
					// visible while this thread waits.
					updateScreen(g);
					if (manager.stageStatus == 1)
					{
						try {Thread.sleep(3500);} catch (InterruptedException e) {};
						// Status 1 holds the banner for 3.5 s, then leaves with state 4.
						nextState = 4;
						phase = 7;
					break;
					}
					else if (manager.stageStatus == 2)
					{
						try {Thread.sleep(3500);} catch (InterruptedException e) {};
						// After a clear, a slot that ends a group of four picks a special state:
						// slot 3 gives 7, slot 7 gives 8, and slot 11 gives 9. Slot 5 gives 6 % 4
						// = 2, so state 4.
						if(((save.saveSlot + 1) % 4) == 0)
						{
							nextState = (save.saveSlot == 3) ? (byte)7 : ((save.saveSlot == 7) ? (byte)8 : (byte)9);
						}
						else
							nextState = 4;
	
						// nextState is computed from the old slot before selectSlot is called with
						// the next one, and progress is saved in between.
						save.setCurrentLevel(save.saveSlot + 1);
						save.saveProgress();
						
						save.selectSlot(save.saveSlot + 1);
						phase = 7;
	
						break;
					}
					else if (manager.stageStatus == 3)
					{
						try {Thread.sleep(3500);} catch (InterruptedException e) {};
						// Status 3 shares the fail banner with status 1 but leaves with state 6.
						nextState = 6;
						phase = 7;
						break;
					}
					else 
					{
						// Status 0 is the start banner, held for 1.5 s before play begins in phase
						// 4.
						try {Thread.sleep(1500);} catch (InterruptedException e) {};
						phase = 4;
					}		
				break;

			}

		}
		
		return false;

	}
	
	private void updateStage()
	{

		// Spawns are collected and the view is scrolled to the player before manager.update moves
		// the actors.
		tileMap.collectSpawns(manager);
		tileMap.scrollTo(manager.target.position.x, manager.target.position.y);
		
		if(manager.update(tileMap, screenGraphics, rand)){

			// When update returns true and the held behavior has a sprite, that sprite becomes the
			// item-slot icon at spItemNo's position.
			if (manager.target.behavior != null && manager.target.behavior.sprite != null) {
				imgResource = manager.target.behavior.sprite;
				imgResource.setPosition(spItemNo.getX(), spItemNo.getY());
			}
		}
 		
		 // Outcomes 1 and 3 share the fail banner and jingle, and 2 gets the clear ones. Each
		 // switches to phase 3, where paint picks the next state.
		 if (manager.stageStatus == 1 || manager.stageStatus == 3)
		 {
			StringBuffer sb = new StringBuffer();
			
			 try
			 {
				 sb.append("/images/fail.png");
				 
				 Image tIMg = Image.createImage(sb.toString());
				 spBanner = new Sprite(tIMg, tIMg.getWidth(), tIMg.getHeight());
				 
					sb.delete(0, sb.length());
					sb.append("/sounds/fail.mid");
				 
				 // The stage music player is reloaded with the jingle and set not to loop.
				 audio.load(sb.toString(), "audio/midi");
				 audio.setLooping(false);
				 audio.setVolume(save.volume);				 
				 audio.play(1);
			 }
			 catch (Exception exception)
			 {
					 exception.printStackTrace();
			 }
					
			 // Calling initGrpPos after setting phase 3 centres the new banner.
			 phase = 3;
			 initGrpPos();
		 }
		 else if(manager.stageStatus == 2)
		 {
			StringBuffer sb = new StringBuffer();			
			
				try
				{
					sb.append("/images/clear.png");
					Image tIMg = Image.createImage(sb.toString());
					spBanner = new Sprite(tIMg, tIMg.getWidth(), tIMg.getHeight());
					
					sb.delete(0, sb.length());
					sb.append("/sounds/clear.mid");


					audio.load(sb.toString(), "audio/midi");
					audio.setLooping(false);
					audio.setVolume(save.volume);
					audio.play(1);
				}
				catch (Exception exception)
				{
						exception.printStackTrace();
				}
						
				phase = 3;
				initGrpPos();
		 }

	}
	
	private void updateScreen(Graphics g)
	{
		// Same drawing as renderGame but without the boss bar and with the banner on top.
		// flushFrame pushes it out at once because paint sleeps next.
		tileMap.render(grpScreen, manager.activeActors, manager.sortedEffects, manager.sortedItems);
		paintHud(grpScreen);
		printHUD(grpScreen);
		spBanner.paint(grpScreen);
		g.drawImage(imgScreen, save.offsetX, save.offsetY, Graphics.TOP | Graphics.LEFT);
		GameScreen.instance.flushFrame();
	}
	
	@Override
	public final boolean step()
	{

		if ((ctrlMenu != null) && (ctrlMenu.showing))
		{

			// While the menu is open the game does not advance; only the menu's flags are applied
			// to target.
			if (manager.target == null) ;
			else
			{
				ctrlMenu.applyFlags(manager.target);
			}
			
		}
		else
		{
			
			switch (phase)
			{
				case 2:
					// Phase 2 runs one stage step and then shows a banner in phase 3. That banner
					// is the start image unless this step already ended the stage and swapped it.
					updateStage();
					phase = 3;
					initGrpPos();
					break;
				case 4:
					updateStage();
					break;
				case 7:
					processTransition();
					break;
			}
			
			return false;
		}
		
		return false;
	}

	private void processTransition()
	{
		
    	if (audio != null)
		{
			audio.stop();		
		}

    	// Carries the count to the next stage, where initManager reads it back.
    	save.maxBombs = manager.target.maxCount;
    	
	    // finished is what isDone reports to the host.
	    finished = true;
	        
	}

	private void paintHud(Graphics g)
	{
		
		spIngUp.paint(g);
		
		if (imgResource == null)
		{
			spItemNo.paint(g);
		}
		else
		{
			imgResource.paint(g);
		}
		
		// Two frames form a two-digit readout of the slot: saveSlot 6 shows frame 1 at x 72 and 6
		// - 4 = 2 at x 90. The sheet has only 4 frames, so saveSlot must be below 16 or setFrame
		// throws.
		spIngStage.setFrame(save.saveSlot >> 2);
		spIngStage.setPosition(72, 2);
		spIngStage.paint(g);
		spIngStage.setFrame(save.saveSlot - (spIngStage.getFrame() << 2));
		spIngStage.setPosition(90, 2);
		spIngStage.paint(g);
		
		// maxLife hearts are drawn, and the first lifeCounter of them are full. Heart i sits at
		// spIngUp.x + 28 + (width + 1) * i, so with width 10, heart 2 is at +50.
		for(int i = 0; i < manager.target.maxLife; i++)
		{
			spHeart.setPosition(spIngUp.getX() + 28 + ((spHeart.getWidth() + 1) * i), 17);
			spHeart.setFrame((manager.target.lifeCounter > i) ? 0 : 1);
			spHeart.paint(g);
		}
		
		// Each value's last digit ends at the given x, and minStep and attackRange are shown minus
		// 1.
		drawNumber(g, spNumG, manager.target.maxCount, 92, 18);
		drawNumber(g, spNumR, manager.target.lives, 155, 18);
		drawNumber(g, spNumR, manager.target.minStep - 1, 183, 18);
		drawNumber(g, spNumR, manager.target.attackRange - 1, 212, 18);
		
	}

	private void printHUD(Graphics g)
	{
		spIngDown.paint(g);
	}

	@Override
	public final boolean isDone()
	{
		return finished;
	}

	// Draws a 25-segment bar filled in proportion to value / max.
	private void drawLifeBar(Graphics g, int x, int y, int value, int max)
	{
		int k = 0;
		// Example: value 3 and max 5 give 3 / 5 × 25 = 15 filled segments. Because the division is
		// in float, max 0 fills every segment when value is positive and none when value is 0.
		int filled = (int)((float)value / max * 25.0F);
		// Frame 0 is the left cap at x, and each later piece is placed one frame width to the
		// right of the previous one.
		spBar.setFrame(0);
		spBar.setPosition(x, y);
		spBar.paint(g);
		for (; k < 25; k++)
		{
			// Segment k uses frame 1 + k when filled and 28 + k when empty. With 15 filled, k = 15
			// takes frame 43, and frame 53 closes the bar.
			spBar.setFrame((k < filled ? 1 : 28) + k);
			spBar.setPosition(spBar.getX() + spBar.getWidth(), y);
			spBar.paint(g);
		}
		spBar.setFrame(53);
		spBar.setPosition(spBar.getX() + spBar.getWidth(), y);
		spBar.paint(g);
	}

    // Draws the digits of d from right to left, ending at x = k.
    private static void drawNumber(Graphics g, Sprite sprite, int d, int k, int l)
    {

        // Negative values are drawn as their magnitude.
        if(d < 0)
            d *= -1;
        // Zero draws a single 0 at x = k.
        if(d == 0)
        {
            sprite.setPosition(k, l);
            sprite.setFrame(d);
            sprite.paint(g);
            return;
        }
        do
        {
            sprite.setPosition(k, l);
            // Example: 305 draws 5 at k, then 0 one digit width plus 1 to its left, then 3. The
            // loop ends once the digits run out.
            sprite.setFrame(d % 10);
            sprite.paint(g);
            k -= sprite.getWidth()+1;

            d /= 10;
            if(d == 0)
                d -= 10;
            
        } while(d > 0);
    }
}
