/*
 * Loads an animated figure from two resources: a descriptor holding sizes, offsets and four named
 * animation sets, and a SpriteRenderer file chosen by the descriptor's name. load reads each set
 * as action names and then replaces each name with the ObjectList array read for that action. The
 * play methods copy one array into frames, nextFrame advances frameIndex by each frame's hold,
 * computeScreen turns position into screen coordinates, and paint pushes the mirror state, origin
 * and current frame into the renderer just before drawing.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import org.microemu.MIDletBridge;

/**
 * Animated figure drawn through a SpriteRenderer. Clones share the renderer and the four animation
 * sets.
 */
public final class Effect {
  /**
   * The current animation, one ObjectList per frame, each carrying a hold and a spriteFrame; null
   * until a play call finds a non-empty set.
   */
  public ObjectList[] frames;

  public SpriteRenderer renderer = null;
  public boolean facingRight   = true;
  public short hitMask        = 0;
  public byte layer          = 0;
  public byte group          = 0;
  public byte priority       = 0;
  public boolean visible        = true;
  public boolean mirrored       = false;
  public boolean finished       = false;

  public byte offsetX        = 0;
  public byte offsetY        = 0;

  /**
   * Added to the y side in computeScreen along with offsetY; reset zeroes it, and neither load nor
   * the copies set it.
   */
  public short pivotX         = 0;
  public short screenX        = 0;
  public short screenY        = 0;

  public short cellX          = 0;
  public short cellY          = 0;

  public boolean skipFrame     = false;
  /**
   * Position within frames and the ticks already spent on that frame; setFrames zeroes both.
   */
  public short frameIndex      = 0;
  public short frameTimer      = 0;

  public Rect position       = null;
  public Rect bounds         = null;

  public String name;

  public Vector idleAnims;		//待機
  public Vector walkAnims;		//移動
  public Vector  attackAnims;
  public Vector deathAnims;

  public Effect() {}

  /**
   * 繁殖用
   */
  public Effect(Effect src) {
    // reset runs first so fields that are not copied, such as pivotX, cells and priority, start at
    // their defaults. Exceptions are only printed.
    try {
      // The Rects are created first because reset and the copies below write into them.
      position = new Rect();
      bounds = new Rect();
      reset();
      name   = src.name;
      facingRight=src.facingRight;
      renderer  =src.renderer;
      // Only the size is taken; x and y stay as reset left them.
      position.width  = src.position.width;
      position.height = src.position.height;
      bounds.x  = src.bounds.x;
      bounds.y  = src.bounds.y;
      bounds.width  = src.bounds.width;
      bounds.height = src.bounds.height;
      hitMask  = src.hitMask;
      layer  = src.layer;
      group  = src.group;
      offsetX= src.offsetX;
      offsetY= src.offsetY;
      idleAnims   = src.idleAnims;
      walkAnims   = src.walkAnims;
      attackAnims = src.attackAnims;
      deathAnims  = src.deathAnims;
      // Starts the first idle animation; if the source's idle set is empty, frames stays null.
      playIdle(0);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * The file named fileName supplies name, and that name then selects the renderer file under
   * path, so load must run before the second stream opens.
   */
  public Effect(String path, String fileName) {
    position = new Rect();
    bounds   = new Rect();

    try {
      DataInputStream stream = new DataInputStream(MIDletBridge.getResourceAsStream(this.getClass(), fileName));
      load(stream, this);
      stream.close();
      //path組合路徑還有檔名
      stream = new DataInputStream(MIDletBridge.getResourceAsStream(this.getClass(),new StringBuffer().append(path).append(name).toString()));
      this.renderer  =new SpriteRenderer(stream, path);
      stream.close();

      playIdle(0);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Stream order: name, two skipped bytes, size, bounds, layer, group, offsets, facing byte,
   * speed, four name lists, then the actions with their frames.
   */
  private static void load (DataInputStream stream, Effect target) {
    final boolean flagOn = true;
    try {
      target.name    = stream.readUTF();
      // Two bytes that are read and not used
      stream.readByte();stream.readByte();
      // position gets only its size here; x and y come from setPosX and setPosY.
      target.position.width    = stream.readShort();
      target.position.height   = stream.readShort();
      target.bounds.x    = stream.readShort();
      target.bounds.y    = stream.readShort();
      target.bounds.width    = stream.readShort();
      target.bounds.height   = stream.readShort();

      target.layer     = stream.readByte();
      target.group     = stream.readByte();
      target.offsetX   = stream.readByte();
      target.offsetY   = stream.readByte();
      // Any non-zero byte means facing right.
      target.facingRight = (stream.readByte() == 0)?false:flagOn;
      target.hitMask     = stream.readShort();

      // Holders for the four sets in stream order, assigned to idle, walk, attack and death at the
      // end.
      Vector[] vector = new Vector[4];

      for (int i = 0; i < vector.length; i++) {
        // The count is a signed byte, so a value above 127 reads as negative and that list gets no
        // names.
        final short size = (short)stream.readByte();
        // Every set gets a Vector, possibly empty, so after a full load the sets are never null.
        vector[i] = new Vector();
        if (size > 0) {
          for (int j = 0; j < size; j++) {
            vector[i].addElement(stream.readUTF());
          }
        }
      }

      // Each action is a UTF name, a short frame count and that many ObjectList records.
      byte actionAmount = (byte) stream.readByte();
      String[] array = new String[actionAmount];

      for (int i = 0; i < actionAmount; i++) {
        array[i] = stream.readUTF();

        ObjectList[] objectList= new ObjectList[stream.readShort()];

        for (int j = 0; j < objectList.length; j++) {
          objectList[j] = new ObjectList(stream);
        }

        // Replace each action name with its loaded frame list
        for (int j = 0; j < vector.length; j++) {
          for (int k = 0; k < vector[j].size(); k++) {
            // The instanceof test skips slots already holding a frame array, so names matched
            // earlier are not compared again.
            if (  vector[j].elementAt(k) instanceof String
               && array[i].equals((String)vector[j].elementAt(k))) {
              // Inserting and then removing k+1 swaps the name for its frame list in place. One
              // action may fill several slots.
              vector[j].insertElementAt(objectList, k);
              vector[j].removeElementAt(k + 1);
            }
          }
        }
      }

      // Unmatched names are only reported. Choosing one later fails the cast in setFrames.
      for (int j = 0; j < vector.length; j++) {
        for (int k = 0; k < vector[j].size(); k++) {
          if (vector[j].elementAt(k) instanceof String) {
            System.out.println(new StringBuffer()
              .append("某些動作未被對應!! ")
              .append((String)vector[j].elementAt(k)).toString());
          }
        }
      }

      // The sets are stored only here, so a read failure part-way leaves all four unset on a newly
      // built Effect.
      target.idleAnims = vector[0];
      target.walkAnims = vector[1];
      target.attackAnims = vector[2];
      target.deathAnims = vector[3];

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public final void playIdle(int index) {
    setFrames(idleAnims, index);
  }

  public final void playWalk(int index) {
    setFrames(walkAnims, index);
  }

  public final void playAttack(int index) {
    setFrames(attackAnims, index);
  }

  public final void playDeath(int index) {
    setFrames(deathAnims, index);
  }

  private void setFrames(Vector list, int index) {
    // A bad index or an empty set leaves the current animation playing.
    if (list != null && list.size() > 0 && index < list.size()) {
      this.frames = (ObjectList[])((ObjectList[])list.elementAt(index));
      this.frameIndex = 0;
      this.frameTimer = 0;
    }
  }

  private void reset() {
    this.facingRight = true;
    this.layer     = 0;
    this.group     = 0;
    this.position.reset();
    this.bounds.reset();
    this.hitMask     = 0;
    this.priority  = 0;
    this.visible      = true;
    this.mirrored     = false;
    this.finished     = false;
    this.pivotX       = 0;
    this.cellX        = 0;
    this.cellY        = 0;
    this.skipFrame    = false;

    this.frameIndex   = 0;
    this.frameTimer   = 0;
  }

  /**
   * frames must be set before this runs, since the timer test indexes it.
   */
  public final void nextFrame() {
    // skipFrame swallows exactly one tick and then clears itself.
    if (this.skipFrame) {
      this.skipFrame = false;
    } else {
      // Each frame is held for hold+1 calls.
      if (this.frameTimer++ >= this.frames[this.frameIndex].hold) {
        this.frameTimer = 0;
        // The post-increment wraps to 0 after the last frame, so these animations always loop and
        // never set finished.
        if (this.frameIndex++ >= this.frames.length - 1) {
          this.frameIndex = 0;
        }
      }
    }
  }

  public final void setPosX(int x) {
    position.setX(x);
  }

  public final void setPosY(int y) {
    position.setY(y);
  }

  /**
   * Cells come from integer division, so x 50 with a cell width of 16 gives cell 3. A zero cell
   * size throws, and screen values are truncated to short.
   */
  public final void computeScreen(int originX, int originY, int cellWidth, int cellHeight) {
    cellX = (short)(this.position.x / cellWidth);
    cellY = (short)(this.position.y / cellHeight);
    // E.g. position.x 50, originX -20 and offsetX 4 give screenX 34.
    this.screenX = (short)((this.position.x + originX) + this.offsetX);
    this.screenY = (short)(((this.position.y + originY) + this.pivotX) + this.offsetY);
  }

  /**
   * Reuses the existing Rect objects. With the no-arg constructor they are null, and the copy
   * stops at the printed exception.
   */
  public final void copyFrom(Effect src) {
    try {
      // reset clears priority, pivotX, the cells and the frame counters, none of which are taken
      // from src.
      this.reset();
      this.name = src.name;
      this.facingRight = src.facingRight;
      this.renderer = src.renderer;
      this.position.reset();
      this.position.width  = src.position.width;
      this.position.height = src.position.height;
      this.bounds.reset();
      this.bounds.x      = src.bounds.x;
      this.bounds.y      = src.bounds.y;
      this.bounds.width  = src.bounds.width;
      this.bounds.height = src.bounds.height;
      this.hitMask        = src.hitMask;
      this.layer        = src.layer;
      this.group        = src.group;
      this.offsetX      = src.offsetX;
      this.offsetY      = src.offsetY;
      this.layer        = src.layer;
      this.group        = src.group;
      this.mirrored     = false;
      this.visible      = true;
      this.finished     = false;
      this.idleAnims     = src.idleAnims;
      this.walkAnims     = src.walkAnims;
      this.attackAnims   = src.attackAnims;
      this.deathAnims   = src.deathAnims;
      this.playIdle(0);

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public final void paint(Graphics g) {
    // Culling is horizontal only, against a 240-pixel width; screenY is not checked.
    if(this.visible && (this.screenX > -this.renderer.width && this.screenX < 240)) {
      byte blend;
      // blend is 0 when mirrored equals facingRight and 2 otherwise, so toggling either one flips
      // the drawing.
      if(this.mirrored == this.facingRight) {
        blend = 0;
      } else {
        blend = 2;
      }

      // The renderer is shared between copies, so blend, origin and frame are all set on each
      // paint right before drawing, overwriting whatever another Effect left there.
      this.renderer.blendArg =blend;
      this.renderer.setOrigin(this.screenX, this.screenY);
      // Needs frames to be set; paint reads the current frame without a null check.
      this.renderer.currentFrame = this.frames[this.frameIndex].spriteFrame;
      this.renderer.paint(g);
    }
  }

  /**
   * Writes only when the value changes.
   */
  public final void setMirrored(boolean value) {
    if(this.mirrored != value){
      this.mirrored = value;
    }
  }
}
