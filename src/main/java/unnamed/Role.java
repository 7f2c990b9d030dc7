/*
 * Holds one game character: its geometry, combat counters and seven lists of animation clips, and
 * draws it through a SpriteRenderer. The two-string constructor reads an attribute stream and then
 * the sprite resource that stream names; the copy constructor resets its state and takes the
 * prototype's sprite and clip Vectors by reference, so copies share them. Each game step is
 * expected to call tick, which runs attached Actor behaviors and advances the frame, then
 * updatePosition to compute screen coordinates, then paint. The play methods choose which clip the
 * frame counters walk over, and addBehavior, setBehavior and applyPendingBehavior manage attached
 * Actors.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import org.microemu.MIDletBridge;

public final class Role {
	public boolean visible = true;
	
	/**
	 * Row computed by updatePosition as position.y divided by its maxY argument.
	 */
	public short cellY;
	
	public Rect position;
	public Rect hitBox;
	public byte team;
	public byte group;
	/**
	 * Screen coordinates written by updatePosition and read by paint, which skips drawing when
	 * screenX is 240 or more or at or left of minus the sprite width.
	 */
	public short screenX;
	public short screenY;
	
	public SpriteRenderer sprite = null;
	
	/**
	 * Current clip chosen by selectFrames; each entry's spriteFrame is the sprite frame to draw
	 * and its hold is the extra ticks to stay on it.
	 */
	public ObjectList[] frames;
	public short frameIndex;
	public short frameTick;
	
	/**
	 * paint mirrors the sprite (blendArg 2) whenever facingFlipped differs from this.
	 */
	public boolean defaultFacing = true;
	public boolean facingFlipped;
	public boolean autoPlay = true;
	public boolean locked;
	public boolean dead;
	public byte actionType;
	public byte facing;
	public byte lives;
	public short lifeCounter;
	public short maxLife;
	/**
	 * Hit cool-down: tick counts it down to no lower than 0, takeHit sets it to 30 and ignores
	 * hits until it is back at 0.
	 */
	public byte frameTimer;
	public short hitMask;
	public short scale = 1;
	public short statusFlags;
	public byte aiRoutine = 1;
	public short gravity;
	public byte offsetX;
	public byte offsetY;       // position offset of sprite
	// attack
	public byte attackRange = 2;
	/**
	 * increaseCount and decreaseCount keep this between 0 and maxCount, and maxCount is held
	 * between 1 and maxCountCap.
	 */
	public byte currentCount = 1;
	public byte maxCount = 1;
	public byte maxCountCap = 0;
	public byte minStep = 1;
	public byte maxStep = 1;
	/**
	 * Length of the current move; advanceMove adds to moveTimer and compares it with this.
	 */
	public short moveTime;
	public short moveTimer;
	
	public short fuseStep = 10;
	
	public short bodyOffsetY;
	
	public String resourceName;
	public Vector behaviors;
	/**
	 * Pending Actor stored by setBehavior and consumed by applyPendingBehavior.
	 */
	public Actor behavior;
	
	public Role() {
	}
	
	/**
	 * The first stream supplies resourceName, which names the sprite stream, so the two reads must
	 * happen in this order. Any exception is printed and leaves the role partly built, for example
	 * with sprite still null.
	 */
	public Role(final String filepath, final String filename) {
		position = new Rect();
		hitBox = new Rect();
		try {
			DataInputStream dis = new DataInputStream(MIDletBridge.getResourceAsStream(getClass(), filename));
			Role.readFromStream(dis, this);
			dis.close();
			
			dis = new DataInputStream(MIDletBridge.getResourceAsStream(getClass(), filepath + resourceName));
			sprite = new SpriteRenderer(dis, filepath);
			dis.close();
			
			playIdle(0, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Rects are fresh and start from resetState, but sprite and the seven clip Vectors are the
	 * same objects as the prototype's, so changing one clip list affects every copy. Lives and the
	 * attached behaviors are not copied.
	 */
	public Role(final Role prototype) {
		try {
			position = new Rect();
			hitBox = new Rect();
			
			// attributes
			resetState();
			defaultFacing = prototype.defaultFacing;
			// resources
			sprite = prototype.sprite;
			position.width = prototype.position.width;
			position.height = prototype.position.height;
			hitBox.x = prototype.hitBox.x;
			hitBox.y = prototype.hitBox.y;
			hitBox.width = prototype.hitBox.width;
			hitBox.height = prototype.hitBox.height;
			offsetX = prototype.offsetX;
			offsetY = prototype.offsetY;
			// status
			team = prototype.team;
			group = prototype.group;
			lifeCounter = prototype.lifeCounter;
			maxLife = prototype.maxLife;
			gravity = prototype.gravity;
			maxStep = prototype.maxStep;
			// Called after maxStep is copied because setMoveStep clamps against it and also sets
			// moveTime.
			setMoveStep(prototype.minStep);
			moveTimer = prototype.moveTimer;
			attackRange = prototype.attackRange;
			maxCountCap = prototype.maxCountCap;
			// currentCount starts full, equal to maxCount.
			maxCount = prototype.maxCount;			currentCount = prototype.maxCount;
			aiRoutine = prototype.aiRoutine;
			hitMask = prototype.hitMask;
			scale = prototype.scale;
			statusFlags = prototype.statusFlags;
			// static action containers
			idleActions = prototype.idleActions;
			walkActions = prototype.walkActions;
			attackActions = prototype.attackActions;
			jumpActions = prototype.jumpActions;
			hurtActions = prototype.hurtActions;
			deathActions = prototype.deathActions;
			skillActions = prototype.skillActions;
			
			// Starting on idle clip 0 sets frames, which tick and paint index without a null
			// check.
			playIdle(0, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * private functions
	 */
	private static void readFromStream(final DataInputStream dis, final Role actor) {
		// Fields are read in fixed stream order: a UTF resource name, two skipped bytes, size and
		// offsets, team values, a facing byte, step values, then shorts for flags and the hit box.
		// Any exception is printed and the fields not yet read keep their prior values.
		try {
			actor.resourceName = dis.readUTF();
			dis.readByte();
			dis.readByte();
			
			actor.position.width = dis.readShort();
			actor.position.height = dis.readShort();
			actor.offsetX = dis.readByte();
			actor.offsetY = dis.readByte();
			
			actor.team = dis.readByte();
			actor.group = dis.readByte();
			// Life values are read as single signed bytes into shorts.
			actor.lifeCounter = dis.readByte();
			actor.maxLife = dis.readByte();
			
			actor.defaultFacing = (dis.readByte()!=0)?true:false;

			// The step is clamped against maxStep, which follows it in the stream.
			final int step = dis.readByte();
			actor.maxStep = dis.readByte();
			actor.setMoveStep(step);
			actor.maxCountCap = dis.readByte();
			actor.attackRange = dis.readByte();
			actor.aiRoutine = dis.readByte();
			actor.hitMask = dis.readShort();
			actor.scale = dis.readShort();
			actor.statusFlags = dis.readShort();
			actor.hitBox.x = dis.readShort();
			actor.hitBox.y = dis.readShort();
			actor.hitBox.width = dis.readShort();
			actor.hitBox.height = dis.readShort();
			
			// container
			Vector[]actions = new Vector[7];
			// Seven lists of clip labels follow, each prefixed by a byte count; a count of 0 or
			// less, which a signed byte can give, yields an empty list.
			for (int i=0; i<actions.length; i++) {
				final short size = (short) dis.readByte();
				actions[i] = new Vector();
				if (size > 0) {
					for (int j=0; j<size; j++) {
						actions[i].addElement(dis.readUTF());
					}
				}
			}
			
			// Then come labelled frame tables: each label is followed by a short count of
			// ObjectList entries, and every matching label string in any of the seven lists is
			// replaced by that array, so one array can fill several slots.
			String[] resource_labels = new String[dis.readByte()];
			ObjectList[] objectlists;
			for (int i=0; i<resource_labels.length; i++) {
				resource_labels[i] = dis.readUTF();
				objectlists = new ObjectList[dis.readShort()];
				
				for (int j=0; j<objectlists.length; j++) 
					objectlists[j] = new ObjectList(dis);
				
				for (int j=0; j<actions.length; j++)  
					for (int k=0; k<actions[j].size(); k++)
						if (actions[j].elementAt(k) instanceof String && 
								resource_labels[i].equals((String) actions[j].elementAt(k))) {
							// Inserting at k and removing k+1 swaps the label for the array in
							// place, so later indexes do not shift.
							actions[j].insertElementAt((Object)objectlists, k);
							actions[j].removeElementAt(k+1);
						}
			}
			
			// report action labels left without frames
			for (int j=0; j<actions.length; j++)  
				for (int k=0; k<actions[j].size(); k++)
					 if (actions[j].elementAt(k) instanceof String) {
						 System.out.println("某些動作未被對應!! " + (String) actions[j].elementAt(k));
					 }
			
			// List order in the stream is idle, walk, attack, jump, hurt, death, skill.
			actor.idleActions = actions[0];
			actor.walkActions = actions[1];
			actor.attackActions = actions[2];
			actor.jumpActions = actions[3];
			actor.hurtActions = actions[4];
			actor.deathActions = actions[5];
			actor.skillActions = actions[6];
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public Vector idleActions;
	public Vector walkActions;
	public Vector attackActions;
	public Vector jumpActions;
	public Vector hurtActions;
	public Vector deathActions;
	public Vector skillActions;
	/**
	 * Switches to the entry at index and restarts at frame 0, tick 0; a null or empty list or an
	 * index past the end leaves the current clip running, and the same array is not restarted
	 * unless force is set. Each chosen entry is cast to ObjectList[], so a label left unmatched by
	 * readFromStream throws ClassCastException here.
	 */
	private void selectFrames(final Vector alleleActions, final int index, final boolean force) {
		if (alleleActions!=null && 
			alleleActions.size()>0 && 
			index<alleleActions.size() &&						//check index bound
			(force || frames!=(ObjectList[])alleleActions.elementAt(index))) {		//skip same action
			frames = (ObjectList[]) alleleActions.elementAt(index);
			frameIndex = 0;
			frameTick = 0;
		}
	}
	/**
	 * public actions
	 */
	public final void resetAction() {
		actionType = 0;
		moveTimer = 0;
	}
	/**
	 * The cast keeps only the low 16 bits of duration.
	 */
	public final void setAction(final byte action, final int duration) {
		actionType = action;
		moveTime = (short) duration;
		moveTimer = 0;
	}
	/**
	 * Clamps minStep to 1..maxStep and sets moveTime from the unclamped step: 2 times it for a
	 * step of 4 up to maxStep, otherwise 3 times it. Example: with maxStep 6, step 5 gives
	 * moveTime 10; step 9 gives minStep 6 and moveTime 27.
	 */
	public final void setMoveStep(final int step) {
		minStep = (byte) step;				
		int offset = 3;
			if (minStep < 1) 		minStep = 1;
		else	if (minStep < 4)		offset = 3;
		else	if (minStep <= maxStep)	offset = 2;
		else							minStep = maxStep;
		moveTime = (short) (offset * step);
	}
	/**
	 * minX and minY are added to the position as a scroll offset; maxY must be non-zero since it
	 * divides position.y. Example: y 50, maxY 16 gives cellY 3.
	 */
	public final void updatePosition(final int minX, final int minY, final int maxX, final int maxY) {
		cellY = (short)(position.y / maxY);
		
		// send to renderer
		screenX = (short)(position.x + minX + offsetX);
		screenY = (short)(position.y + minY + bodyOffsetY + offsetY);
	}
	public final void playIdle(final int index, final boolean force) {
		selectFrames(idleActions, index, force);
	}
	/**
	 * A previous pending behavior that is still running is ended first; the new one is only
	 * stored, not attached.
	 */
	public final void setBehavior(final Actor prototype) {
		if (behavior != null && behavior.isRunning()) {
			behavior.end(this);
		}
		behavior = prototype;
	}
	
	public final void setX(final int positionX) {
		position.setX(positionX);
	}
	public final void setY(final int positionY) {
		position.setY(positionY);
	}
	public final void setFlipped(final boolean mirror) {
		if (facingFlipped != mirror) {
			facingFlipped = mirror;
		}
	}
	
	/**
	 * Requires sprite and frames to be set; the off-screen test uses a 240-pixel-wide view.
	 * Behaviors are drawn after the body, at the same screen point.
	 */
	public final void paint(final Graphics g) {
		if (visible && (screenX>-sprite.width && screenX<240))  {
			// render actor
			sprite.blendArg = (facingFlipped==defaultFacing) ? 0 : 2;
			sprite.setOrigin(screenX, screenY);
			// frames must be set; each ObjectList's spriteFrame is the sprite frame number.
			if (sprite.currentFrame != frames[frameIndex].spriteFrame)
				sprite.currentFrame = frames[frameIndex].spriteFrame;
			sprite.paint(g);
			// behavior
			paintBehaviors(g, screenX, screenY);
		}
	}
	
	public final void increaseLives() {
		// The lives are kept within 0..9.
		if (++lives > 9)	lives = 9;
	}
	
	/**
	 * The move ends (actionType back to 0) once moveTimer reaches moveTime, or at once when time
	 * is zero, negative or below minStep. Example: moveTime 9, minStep 3: calls with time 3 reach
	 * 3, 6, 9 and end on the third.
	 */
	public final void advanceMove(final int time) {
		moveTimer += time;
		if (moveTimer >= moveTime || time <= 0 || time < minStep) {
			moveTimer = 0;
			resetAction();
		}
	}
	
	public final void playWalk(final int index, final boolean force) {
		selectFrames(walkActions, index, force);
	}
	
	// behavior functions
	public final void addBehavior(final Actor prototype) {
		int i;
		if (behaviors != null)
			for (i=0; i<behaviors.size(); i++) {
				final Actor actor = (Actor) behaviors.elementAt(i);
				if (prototype.getClass() == actor.getClass()) {
					actor.end(this);
					behaviors.removeElementAt(i--);
				}
				// behaviors may also be replaced by tag
				else if (prototype.hasTag(actor.getClass().getName())) {
					actor.end(this);
					behaviors.removeElementAt(i--);
				}
			}
		else		behaviors = new Vector();
		prototype.onAttach(this);
		behaviors.addElement((Object)prototype);
	}
	/**
	 * onTick runs every tick as the per-frame hook. A behavior that reports done gets finish,
	 * and it is removed once it sets collidable.
	 */
	private void  updateBehaviors() {
		// A done behavior that is not collidable stays in the list and keeps receiving onTick.
		if (behaviors != null)
			for (int i=0; i<behaviors.size(); i++) {
				final Actor actor = (Actor) behaviors.elementAt(i);
				
				// notify behaviors
				actor.onTick(this);
				
				if (actor.isDone()) {							
					actor.finish(this);
					if (actor.collidable) behaviors.removeElementAt(i--);
				}
			}
	}
	/**
	 * Drawn in attach order, so later behaviors paint over earlier ones; minX and minY are the
	 * role's screen point.
	 */
	private void paintBehaviors(final Graphics g, final int minX, final int minY){
		if (behaviors != null)
			for (int i=0; i<behaviors.size(); i++)
				 ((Actor) behaviors.elementAt(i)).paint(g, minX, minY);
	}
	
	public final void decreaseLives() {
		if (--lives < 0) lives = 0;
	}
	
	public final void playAttack(final int index, final boolean force) {
		selectFrames(attackActions, index, force);
	}
	
	public final void decreaseCount() {
		if (--currentCount < 0) currentCount = 0;
	}
	
	/**
	 * Resets attributes to defaults before the copy constructor overwrites them; sprite, frames,
	 * behaviors and the clip lists are left as they are.
	 */
	private void resetState() {
		defaultFacing = true;
		
		actionType = 0;
		facing = 0;
		
		position.reset();
		hitBox.reset();
		
		lives = 0;
		team = 0;
		group = 0;
		lifeCounter = 0;
		maxLife = 0;
		
		hitMask = 0;
		statusFlags = 0;
		scale = 1;
		
		behavior = null;
		
		visible = true;
		dead = false;
		facingFlipped = false;
		locked = false;
		gravity = 0;
		
		bodyOffsetY = 0;
		
		cellY = 0;
		minStep = 1;
		maxStep = 1;
		moveTimer = moveTime = 0;
		
		aiRoutine = 1;
		autoPlay = true;
		
		attackRange = 2;
		currentCount = 1;
		maxCount = 1;
		maxCountCap = 1;
		
		// frame index
		frameIndex = 0;
		frameTick = 0;
	}
	
	public final void playJump(final int index, final boolean force) {
		selectFrames(jumpActions, index, force);
	}
	
	public final void increaseCount() {
		if (++currentCount > maxCount)	currentCount = maxCount;
	}
	
	/**
	 * The byte cast happens before clamping to 2..6, so 300 wraps to 44 and then becomes 6.
	 */
	public final void setAttackRange(final int range) {
		attackRange = (byte)range;
		if (attackRange < 2) 		attackRange = 2;
		else if (attackRange > 6) 	attackRange = 6;
	}
	
	/**
	 * A frame stays up for hold+1 ticks; with hold 2 it advances on the third tick. Playback
	 * wraps to frame 0 after the last frame. frames must be non-empty.
	 */
	public final void tick() {
		// update attached behaviors
		updateBehaviors();
		// Counts down the hit cool-down used by takeHit.
		if((--frameTimer)<0) frameTimer = 0;
		// calculate frame transition
		if ((frameTick++) >= frames[frameIndex].hold) {
			frameTick = 0;
			// Post-increment compares the old index: from the last frame playback returns to 0,
			// otherwise it moves one step on.
			if ((frameIndex++) >= (frames.length-1)) 
				frameIndex = 0;
		}
	}
	
	public final void playHurt(final int index, final boolean force) {
		selectFrames(hurtActions, index, force);
	}
	/**
	 * A pending Actor with type bits 0x01, 0x02 and 0x10 all set runs in place instead of being
	 * attached: it stays pending while not done, and after finish it is cleared only if
	 * collidable. Any other type is attached through addBehavior and cleared.
	 */
	public final void applyPendingBehavior() {
		if (behavior != null) {
			if ((behavior.type&0x01) != 0 
			 && (behavior.type&0x02) != 0  
			 && (behavior.type&0x10) != 0) {
				behavior.onAttach(this);
				if (behavior.isDone()) behavior.finish(this);
				else return;
				
				if (!behavior.collidable) return;
			}
			else addBehavior(behavior);
			behavior = null;
		}
	}
	
	/**
	 * While frameTimer is above 0 the hit is ignored. Otherwise one life is taken and a 30-tick
	 * cool-down starts; with life left a jump clip is chosen by actionType (0 or 2 to clip 0, 8 to
	 * 1, 4 to 2 unflipped, 6 to 0 flipped, others unchanged), and at 0 or below the hurt clip
	 * plays.
	 */
	public final void takeHit() {
		if (frameTimer == 0) {
			--lifeCounter;
			frameTimer = 30;
			if (lifeCounter > 0) {
				switch (actionType) {
					case 0:
					case 2:
						playJump(0, false);
						break;
					case 8:
						playJump(1, false);
						break;
					case 4:
						playJump(2, false);
						setFlipped(false);
						break;
					case 6:
						playJump(0, false);
						setFlipped(true);
						break;
				}	
			}
			else playHurt(0, false);
		}
	}
	
	public final void playDeath(final int index, final boolean force) {
		selectFrames(deathActions, index, force);
	}
	
	/**
	 * Raises maxCount but not past maxCountCap, then adds one to currentCount. Example: maxCount
	 * 3, cap 2 gives maxCount 2.
	 */
	public final void increaseMaxCount() {
		if (++maxCount > maxCountCap)	maxCount = maxCountCap;
		increaseCount();
	}
	
	public final void playSkill(final int index, final boolean force) {
		selectFrames(skillActions, index, force);
	}
	
	/**
	 * maxCount only drops by one, so one decrease of currentCount is enough to bring it back to at
	 * most maxCount.
	 */
	public final void decreaseMaxCount() {
		if (--maxCount < 1)	maxCount = 1;
		if (currentCount > maxCount)
			decreaseCount();
	}
}
