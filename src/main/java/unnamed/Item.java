/*
 * Loads an animated actor from a binary data resource, then builds its SpriteRenderer from a
 * resource whose name is the prefix plus the name read from that data. The loader turns four lists
 * of action names into Vectors of ObjectList[] frame arrays. playIdle, playMove, playAttack and
 * playDeath pick one of those arrays into frames, and advanceFrame and render then step through it
 * and draw it. updateScreenPos must run before render, because render draws at screenX and
 * screenY. Movement is tracked by setMove, addStep and clearMove, and releaseItem hands a held
 * powerUp actor to a Role.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import org.microemu.MIDletBridge;

/**
 * Actor built from a binary data file and a sprite resource. Each of its four animation groups
 * holds ObjectList[] frame arrays, picked by index.
 */
public final class Item {
    /**
     * Only mode 1 is tested here: in that mode, playMove(1) and every playAttack call
     * increaseCount on player.
     */
    public byte mode = 0;
    public SpriteRenderer sprite = null;
    public boolean facingRight = true;
    public byte moveDir = 0;
    public byte speedX = 0, group = 0;
    /**
     * Read from the data file as a signed byte, so the file can give at most 127; takeBlast counts
     * it down.
     */
    public short blastsLeft = 0;
    /**
     * setMaxSteps keeps this within 2..7, and reset restores 2.
     */
    public short maxSteps = 2;
    /**
     * Counts down in advanceFrame only while timed is true; move animation 1 plays when it reaches
     * exactly zero.
     */
    public short lifeTicks = 0;
    public boolean timed = false;
    public short hitMask = 0;
    public short range = 0; 
    public boolean visible = true;
    /**
     * render compares flipped with facingRight: when they differ the sprite's blendArg is 2,
     * otherwise 0.
     */
    public boolean flipped = false;
    /**
     * Set by releaseItem after it hands over powerUp, and by RemoveRecord.removeItem.
     */
    public boolean consumed = false;
    /**
     * Read as signed bytes from the data file and added to screenX and screenY by updateScreenPos.
     */
    public byte bodyWidth = 0, bodyHeight = 0;
    public short offsetY = 0;
    /**
     * screenX and screenY are recomputed on every updateScreenPos call; tileX and tileY are pos
     * divided by the tile size.
     */
    public short screenX = 0, screenY = 0, tileX = 0, tileY = 0;
    /**
     * setScale clamps scale to 1..maxScale, and addStep ends a move on any step smaller than
     * scale.
     */
    public short scale = 1, maxScale = 1;
    /**
     * stepLength is the distance of one move, set by setMove or setScale; stepAccum sums the
     * addStep calls toward it.
     */
    public short stepLength = 0;
    public short stepAccum = 0;
    public boolean skipNextFrame = false;
    public short frameIndex = 0, frameTicks = 0;
    /**
     * The current frame array, taken from one of the animation Vectors; frameIndex indexes into it
     * and frameTicks counts calls on the current frame.
     */
    public ObjectList[] frames;
    public Rect pos, box;
    public String name, powerUpName;
    /**
     * After loading, each element is an ObjectList[] frame array, or still a String for a name
     * that no action matched.
     */
    public Vector idleAnims, moveAnims, attackAnims, deathAnims;
    /**
     * releaseItem passes this to a Role once and then sets it to null.
     */
    public Actor powerUp; 
    public Role player;

    /**
     * Leaves pos, box, sprite and frames null, so updateScreenPos and render need them assigned
     * before use.
     */
    public Item() {}

    /**
     * The data file is read first because the sprite resource name is spritePrefix followed by the
     * name read from that file. Any failure is printed and leaves the actor partly built.
     */
    public Item(String spritePrefix, String dataFile) {
        // pos and box must exist before loadFromStream writes the file's sizes into them.
        pos = new Rect();
        box = new Rect();
        try {
            DataInputStream is = new DataInputStream(MIDletBridge.getResourceAsStream(getClass(), dataFile));
            loadFromStream(is, this);
            is.close();
            DataInputStream spriteStream = new DataInputStream(MIDletBridge.getResourceAsStream(
                    getClass(), new StringBuffer().append(spritePrefix).append(name).toString()));
            sprite = new SpriteRenderer(spriteStream, spritePrefix);
            spriteStream.close();
            // Selects the first idle animation so frames is set before render or advanceFrame read
            // it.
            playIdle(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The copy shares sprite and the four animation Vectors with src by reference. Only the sizes
     * of pos are copied; its x and y stay as reset() leaves them.
     */
    public Item(Item src) {
        try {
            pos = new Rect();
            box = new Rect();
            // reset() calls pos.reset() and box.reset(), so both must be allocated first.
            reset();
            name = src.name;
            facingRight = src.facingRight;
            sprite = src.sprite;
            pos.width = src.pos.width;
            pos.height = src.pos.height;
            box.x = src.box.x;
            box.y = src.box.y;
            box.width = src.box.width;
            box.height = src.box.height;
            bodyWidth = src.bodyWidth;
            bodyHeight = src.bodyHeight;
            speedX = src.speedX;
            group = src.group;
            blastsLeft = src.blastsLeft;
            hitMask = src.hitMask;
            range = src.range;
            powerUpName = src.powerUpName;
            idleAnims = src.idleAnims;
            moveAnims = src.moveAnims;
            attackAnims = src.attackAnims;
            deathAnims = src.deathAnims;
            // Uses the shared Vectors, so the copy keeps its own frameIndex and frameTicks but
            // draws the same frame arrays as src.
            playIdle(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The read order here is the file layout: reading one field out of order shifts every later
     * value. The two bytes after the name are read and dropped.
     */
    private static void loadFromStream(DataInputStream is, Item actor) {
        try {
            // readUTF expects a two-byte length followed by modified UTF-8 bytes, the form
            // DataOutputStream.writeUTF writes.
            actor.name = is.readUTF();
            is.readByte();
            is.readByte();
            actor.blastsLeft = (short) is.readByte();
            actor.pos.width = is.readShort();
            actor.pos.height = is.readShort();
            actor.box.x = is.readShort();
            actor.box.y = is.readShort();
            actor.box.width = is.readShort();
            actor.box.height = is.readShort();
            actor.speedX = is.readByte();
            actor.group = is.readByte();
            actor.bodyWidth = is.readByte();
            actor.bodyHeight = is.readByte();
            // Any nonzero byte means facingRight is true.
            actor.facingRight = is.readByte() != 0;
            actor.hitMask = is.readShort();
            actor.range = is.readShort();
            actor.powerUpName = is.readUTF();
            // Groups in order: idle, move, attack, death. Each group first holds action names as
            // Strings.
            Vector[] animGroups = new Vector[4];
            final int GROUP_COUNT = animGroups.length;
            for (int i = 0; i < GROUP_COUNT; i++) {
                // This is a signed byte, so a count of zero or a negative count leaves the group
                // empty.
                short count = (short) is.readByte();
                // Each group gets a new Vector, so a group with no names ends up empty rather than
                // null.
                animGroups[i] = new Vector();
                if (count > 0) {
                    for (int j = 0; j < count; j++)
                        animGroups[i].addElement(is.readUTF());
                }
            }
            // This is a signed byte; a negative count makes the array allocation throw, and the
            // catch then leaves all four animation fields unset.
            byte actionCount = is.readByte();
            String[] actionNames = new String[actionCount];
            for (int i = 0; i < actionCount; i++) {
                actionNames[i] = is.readUTF();
                // Each action is a name followed by a short count of ObjectList frames.
                ObjectList[] objLists = new ObjectList[is.readShort()];
                for (int j = 0; j < objLists.length; j++)
                    objLists[j] = new ObjectList(is);
                // 以讀到的動作資料取代各組中同名的動作名稱
                for (int j = 0; j < GROUP_COUNT; j++) {
                    for (int k = 0; k < animGroups[j].size(); k++) {
                        // The instanceof check skips slots that an earlier action has already
                        // replaced.
                        if (animGroups[j].elementAt(k) instanceof String && 
                            actionNames[i].equals((String) animGroups[j].elementAt(k))) {
                            // Insert before remove so that index k still points at the replaced
                            // slot. One frame array can fill several slots or groups when names
                            // repeat.
                            animGroups[j].insertElementAt(objLists, k);
                            animGroups[j].removeElementAt(k + 1);
                        }
                    }
                }
            }
            // A name still held as a String matched no action. It is only printed, and selecting
            // that index would throw ClassCastException in selectAnim.
            for (int i = 0; i < GROUP_COUNT; i++) {
                for (int j = 0; j < animGroups[i].size(); j++) {
                    if (animGroups[i].elementAt(j) instanceof String)
                        System.out.println(new StringBuffer().append("某些動作未被對應!! ")
                                .append((String) animGroups[i].elementAt(j)).toString());
                }
            }
            // These are assigned only after the whole stream has been parsed, so a read failure
            // leaves all four null and playIdle then does nothing.
            actor.idleAnims = animGroups[0];
            actor.moveAnims = animGroups[1];
            actor.attackAnims = animGroups[2];
            actor.deathAnims = animGroups[3];
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null or empty group, or an index at or past the group's size, is ignored and the current
     * frames stay.
     */
    private void selectAnim(Vector animGroup, int index) {
        // A negative index passes this test and makes elementAt throw.
        if (animGroup != null && animGroup.size() > 0 && index < animGroup.size()) {
            frames = (ObjectList[]) (ObjectList[]) animGroup.elementAt(index);
            // The animation restarts at frame 0 with zero ticks even when the same array is
            // selected again.
            frameIndex = 0;
            frameTicks = 0;
        }
    }

    /**
     * Private and called only by the copy constructor. It leaves name, sprite, scale, stepLength,
     * bodyWidth, bodyHeight, screenX, screenY and the animation Vectors as they are.
     */
    private void reset() {
        mode = 0;
        facingRight = true;
        moveDir = 0;
        speedX = 0;
        group = 0;
        blastsLeft = 0;
        pos.reset();
        box.reset();
        player = null;
        maxSteps = 2;
        lifeTicks = 0;
        timed = false;
        powerUpName = null;
        powerUp = null;
        hitMask = 0;
        range = 0;
        visible = true;
        flipped = true;
        consumed = false;
        offsetY = 0;
        tileX = 0;
        tileY = 0;
        stepAccum = 0;
        skipNextFrame = false;
        frameIndex = 0;
        frameTicks = 0;
    }

    /**
     * Stops the current move by zeroing moveDir and stepAccum; stepLength is kept for the next
     * move.
     */
    public final void clearMove() {
        moveDir = 0;
        stepAccum = 0;
    }

    /**
     * Starts a move with a fresh accumulator; addStep ends it once stepAccum reaches stepSize.
     */
    public final void setMove(byte direction, int stepSize) {
        moveDir = direction;
        stepLength = (short) stepSize;
        stepAccum = 0;
    }

    public final void setMode(int newMode) {
        mode = (byte) newMode;
    }

    /**
     * Tile coordinates come from pos alone, e.g. pos.x 50 with tile size 16 gives tileX 3. The
     * parameter offsetY shadows the field, so this.offsetY is added separately.
     */
    public final void updateScreenPos(int offsetX, int offsetY, int tileSizeX, int tileSizeY) {
        tileX = (short) (pos.x / tileSizeX);
        tileY = (short) (pos.y / tileSizeY);
        // For example, pos.x 50, offsetX -20 and bodyWidth 4 give screenX 34.
        screenX = (short) (pos.x + offsetX + bodyWidth);
        screenY = (short) (pos.y + offsetY + this.offsetY + bodyHeight);
    }

    /**
     * Items with type bit 8 are attached to the player and added as a behavior only if they are
     * not active afterwards. Other items replace the player's behavior. In both cases the item is
     * dropped and consumed is set.
     */
    public final void releaseItem(Role player) {
        // With no powerUp held nothing happens, so a second call after a handover has no effect.
        if (powerUp != null) {
            if ((powerUp.type & 8) != 0) {
                powerUp.onAttach(player);
                if (!powerUp.isDone())
                    player.addBehavior(powerUp);
            } else {
                player.setBehavior(powerUp);
            }
            powerUp = null;
            consumed = true;
        }
    }

    public final void render(Graphics g) {
        // Drawing is skipped when the actor is hidden or when screenX is not strictly between
        // -sprite.width and 240.
        if (visible && (screenX > -sprite.width && screenX < 240)) {
            if (flipped != facingRight)
                sprite.blendArg = 2;
            else
                sprite.blendArg = 0;
            sprite.setOrigin(screenX, screenY);
            // The sprite frame comes from the spriteFrame of the current ObjectList.
            sprite.currentFrame = frames[frameIndex].spriteFrame;
            sprite.paint(g);
        }
    }

    public final void setFlipped(boolean isFlipped) {
        if (flipped != isFlipped)
            flipped = isFlipped;
    }

    /**
     * A pending skipNextFrame uses up the whole call, including the life countdown.
     */
    public final void advanceFrame() {
        if (skipNextFrame) {
            skipNextFrame = false;
        } else {
            // Post-increment makes each frame last hold+1 calls: with hold 2, it advances on
            // the third call.
            if (frameTicks++ >= frames[frameIndex].hold) {
                frameTicks = 0;
                // After the last frame the index wraps to 0: with 3 frames it runs 0, 1, 2, 0.
                if (frameIndex++ >= frames.length - 1)
                    frameIndex = 0;
            }
            // Timed actors switch to move animation 1 once, when lifeTicks counts down to zero.
            if (timed && --lifeTicks == 0)
                playMove(1);
        }
    }

    /**
     * scale is clamped to 1..maxScale. The factor is 3 below 4 or when clamped, and 2 otherwise.
     */
    public final void setScale(int newScale) {
        scale = (short) newScale;
        int factor;
        if (scale < 1) {
            scale = 1;
            factor = 3;
        } else if (scale < 4)
            factor = 3;
        else if (scale > maxScale) {
            scale = maxScale;
            factor = 3;
        } else
            factor = 2;
        // This uses the argument as passed: setScale(2) gives 6, and setScale(5) with maxScale 8
        // gives 10.
        stepLength = (short) (factor * newScale);
    }

    /**
     * Attack animation 0 starts once blastsLeft has counted down to zero or below.
     */
    public final void takeBlast() {
        if (--blastsLeft <= 0)
            playAttack(0);
    }

    public final void addStep(int step) {
        // For example, with stepLength 6 and scale 1, three steps of 2 end the move on the third
        // call, when stepAccum reaches 6.
        stepAccum += step;
        // The move ends when the accumulated distance reaches stepLength, or on a step that is
        // zero, negative or smaller than scale.
        if (stepAccum >= stepLength || step <= 0 || step < scale) {
            stepAccum = 0;
            clearMove();
        }
    }

    public final void moveX(int x) {
        pos.setX(x);
    }

    public final void moveY(int y) {
        pos.setY(y);
    }

    /**
     * Clamped to 2..7, e.g. 9 becomes 7 and 0 becomes 2.
     */
    public final void setMaxSteps(int steps) {
        maxSteps = (short) steps;
        if (maxSteps < 2)
            maxSteps = 2;
        else if (maxSteps > 7)
            maxSteps = 7;
    }

    /**
     * This does not set timed; advanceFrame counts lifeTicks down only when timed is true.
     */
    public final void setLifeTicks(int ticks) {
        lifeTicks = (short) ticks;
    }

    public final void addLifeTicks(int ticks) {
        lifeTicks = (short) (lifeTicks + ticks);
    }

    public final void playIdle(int index) {
        selectAnim(idleAnims, index);
    }

    public final void playMove(int index) {
        // In mode 1, entering move animation 1 counts on the player, so player must be set.
        if (mode == 1 && index == 1)
            player.increaseCount();
        selectAnim(moveAnims, index);
    }

    public final void playAttack(int index) {
        // In mode 1, every attack animation counts on the player.
        if (mode == 1)
            player.increaseCount();
        selectAnim(attackAnims, index);
    }

    public final void playDeath(int index) {
        selectAnim(deathAnims, index);
    }
}
