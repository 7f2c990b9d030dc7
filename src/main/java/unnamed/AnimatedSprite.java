/*
 * Loads a sprite sheet and its animations from a binary resource, then plays them frame by frame.
 * The stream gives the image, frame grid, countdown, size, draw offsets, a mirror flag, three
 * groups of action names and each action's frame list; load swaps each name for its frame list and
 * stores the groups as idle, finish and extra animations. Callers tick nextFrame and
 * updateCountdown and draw with paint. When the countdown reaches zero, the first finish animation
 * starts and nextFrame raises finished at its last frame. paint and nextFrame need frames to be
 * set, so the first idle animation must have loaded.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.microemu.MIDletBridge;

public final class AnimatedSprite {
   private byte offsetX        = 0;
   private byte offsetY        = 0;
   private byte frameIndex     = 0;
   private byte frameTimer     = 0;
   /**
    * Ticks left before the finish animation starts; 0 or less means no countdown is running.
    */
   public byte countdown      = 0;
   public byte hiddenItem      = -1;
   public boolean visible       = true;
   /**
    * Set only by updateCountdown; it makes nextFrame stop on the last frame instead of wrapping
    * back to frame 0.
    */
   private boolean finishing       = false;
   public boolean finished      = false;
   public Rect position      = new Rect();
   public Sprite sprite;
   private ObjectList[] frames;
   private Vector idleAnims;
   private Vector finishAnims;
   private Vector extraAnims;

   /**
    * Copies size, offsets and countdown but shares the sprite and animation Vectors with source by
    * reference, so changing the shared sprite's transform affects both; position x and y are not
    * copied, and playback restarts at the first idle animation.
    */
   public AnimatedSprite(AnimatedSprite source) {
      this.position.setWidth(source.position.width);
      this.position.setHeight(source.position.height);
      this.sprite     = source.sprite; 
      this.frames     = source.frames;
      this.offsetX    = source.offsetX;
      this.offsetY    = source.offsetY;
      this.frameIndex = 0;
      this.frameTimer = 0;
      this.countdown  = source.countdown;
      this.hiddenItem  = -1;
      this.visible    = true;
      this.finishing    = false;
      this.finished   = false;
      this.idleAnims   = source.idleAnims;
      this.finishAnims = source.finishAnims;
      this.extraAnims = source.extraAnims;
      this.playIdle(0);
   }

   public AnimatedSprite(String path) {
      try {
         // Any exception, such as a missing resource, is caught and printed, so the object can be
         // left with no sprite or frames.
         DataInputStream stream = new DataInputStream(MIDletBridge.getResourceAsStream(this.getClass(), path));
         load(this, stream);
         stream.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   private void playIdle(int index) {
      this.setFrames(this.idleAnims, index);
   }

   private static void load(AnimatedSprite target, DataInputStream stream) {
      try {
         Image image    = Image.createImage(new StringBuffer().append("/images/").append(stream.readUTF()).toString());
         // Two bytes give the number of frame columns and rows, so a 96-pixel-wide image with 3
         // columns gives 32-pixel frames.
         target.sprite   = new Sprite(image, image.getWidth() / stream.readByte(), image.getHeight() / stream.readByte());
         target.countdown = (byte)stream.readByte();
         target.position.setWidth(stream.readByte());
         target.position.setHeight(stream.readByte());
         target.offsetX  =(byte)stream.readByte();
         target.offsetY  =(byte)stream.readByte();

         // A flag byte of exactly 1 mirrors the whole sprite; any other value leaves it
         // unmirrored.
         if(stream.readByte() == 1) {
            target.sprite.setTransform(Sprite.TRANS_MIRROR);
         }

         Vector[] anims = new Vector[3];

         int i;
         int j;
         for(i = 0; i < anims.length; ++i) {
            j = stream.readByte();
            if(j > 0) {
               anims[i] = new Vector();
               for(int k = 0; k < j; ++k) {
                  anims[i].addElement(stream.readUTF());
               }
            }
         }

         byte actionCount = (byte)stream.readByte();
         String[] names = new String[actionCount];
         for(i = 0; i < actionCount; ++i) {
            names[i] = stream.readUTF();
            // A short gives the frame count, and each ObjectList then reads its own record from
            // the stream.
            ObjectList[] frameList = new ObjectList[stream.readShort()];
            for(j = 0; j < frameList.length; ++j) {
               frameList[j] = new ObjectList(stream);
            }

            // Replace each action name with its loaded frame list
            for(j = 0; j < anims.length; ++j) {
               if(anims[j] != null) {
                  for (int k = 0; k < anims[j].size(); k++) {
                     if (  anims[j].elementAt(k) instanceof String
                        && names[i].equals((String)anims[j].elementAt(k))) {
                        // Inserting at k and then removing k+1 replaces the name in place and
                        // keeps the order. When a name appears more than once, every match gets
                        // the same array.
                        anims[j].insertElementAt(frameList, k);
                        anims[j].removeElementAt(k + 1);
                     }
                  }
               }
            }
         }

         // Any name still a String had no action with that name, and it is only printed; setFrames
         // would later fail its cast if it selected that entry.
         for(i = 0; i < anims.length; ++i) {
            if(anims[i] != null) {
               for(j = 0; j < anims[i].size(); ++j) {
                  if(anims[i].elementAt(j) instanceof String) {
                     System.out.println(new StringBuffer().append("某些動作未被對應!! ").append((String)anims[i].elementAt(j)).toString());
                  }
               }
            }
         }

         target.idleAnims    = anims[0];
         target.finishAnims  = anims[1];
         target.extraAnims   = anims[2];
         target.playIdle(0);

      } catch (Exception e) {
         System.err.println("Tile Error ");
         e.printStackTrace();
      }
   }

   /**
    * A null or empty list or an index past the end changes nothing and keeps the current frames
    * and position; a valid one restarts at frame 0.
    */
   private void setFrames(Vector list, int index) {
      if(list != null && list.size() > 0 && index < list.size()) {
         this.frames    =(ObjectList[])((ObjectList[])list.elementAt(index));
         this.frameIndex = 0;
         this.frameTimer = 0;
      }
   }


   private void playFinish(int index) {
      this.setFrames(this.finishAnims, index);
   }

   public final void nextFrame() {
      // The post-increment holds each frame for hold+1 calls. With hold 2 it advances on the
      // third call.
      if (this.frameTimer++ >= this.frames[this.frameIndex].hold) {
         // Once updateCountdown sets finishing, the end of the list only raises finished and holds
         // the last frame. Otherwise playback wraps to frame 0.
         if (++this.frameIndex >= this.frames.length) {
            if (this.finishing) {
               this.finished = true;
               this.frameIndex = (byte) (this.frames.length - 1);
            } else {
               this.frameIndex = 0;
            }
         }
         this.frameTimer = 0;
      }
   }

   public final void paint(Graphics g, int x, int y) {
      if(this.visible) {
         // Calls setFrame only when the frame differs, so an unchanged frame is not set again.
         if(this.sprite.getFrame() != this.frames[this.frameIndex].spriteFrame) {
            this.sprite.setFrame(this.frames[this.frameIndex].spriteFrame);
         }
         this.sprite.setPosition(this.offsetX + x, this.offsetY + y);
         this.sprite.paint(g);
      }
   }

   /**
    * Returns true only on the call that takes countdown from 1 to 0: with countdown 3, three calls
    * return false, false, true, and later calls return false because countdown stays at 0.
    */
   public final boolean updateCountdown() {
      boolean expired = true;
      if (this.countdown > 0 && --this.countdown <= 0) {
         this.finishing = true;
         this.playFinish(0);
      } else {
         expired = false;
      }
      return expired;
   }
}
