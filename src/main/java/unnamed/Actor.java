/*
 * Abstract base for game objects: it holds a sprite, renderer, labels and combat and physics
 * state, while subclasses supply painting, tag checks and the lifecycle hooks, most of which
 * receive the Role they act on.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public abstract class Actor {
  public Sprite sprite;
  public SpriteRenderer renderer;
  public String[] labels;
  public short hitPoints     = 0;
  public short[] velocity    = new short[]{0, 0};
  public boolean visible        = true;
  public boolean solid          = false;
  public boolean collidable     = false;
  public short damage        = 0;
  public byte type          = 0;

  public abstract void end(Role role);
  public abstract void onAttach(Role role);
  public abstract void paint(Graphics g, int x, int y);
  public abstract boolean isRunning();
  public abstract boolean hasTag(String tag);
  public abstract void onTick(Role role);
  public abstract boolean isDone();
  public abstract void finish(Role role);
}
