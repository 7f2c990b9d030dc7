/*
 * An item Actor of type 4 that carries a single-frame icon sprite and acts only on attach, where
 * it picks a death animation and a flip state on the Role from the Role's facing. finish marks it
 * collidable, which isDone reports; paint, onTick and end do nothing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Glove item actor. It paints and updates nothing; isDone reports collidable, and isRunning reports
 * solid.
 */
public final class GloveItem extends Actor {
	public GloveItem() {
		try {
			// The frame size is the whole image, so the Sprite has one frame. If loading throws,
			// the exception is printed, sprite stays unset and type is never set to 4.
			Image image = Image.createImage("/images/item01_icon.png");
			sprite = new Sprite(
					image,
					image.getWidth(),
					image.getHeight());
			type = 4;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The new icon shares the same Sprite and renderer objects as source. Damage and type
	 * overwrite the values set by resetFields.
	 */
	public GloveItem(Actor source) {
		resetFields();
		sprite = source.sprite;
		renderer = source.renderer;
		// Velocity is the same array object, so a change to one actor's velocity shows in the
		// other.
		velocity = source.velocity;
		damage = source.damage;
		type = source.type;
	}

	private void resetFields() {
		hitPoints = 0;
		solid = false;
		collidable = false;
		damage = 0;
		type = 4;
	}

	@Override
	public final void paint(Graphics g, int screenX, int screenY) {
	}

	@Override
	public final void end(Role sprite) {
	}

	@Override
	public final boolean hasTag(String msg) {
		return false;
	}

	@Override
	public final boolean isDone() {
		return collidable;
	}

	@Override
	public final boolean isRunning() {
		return solid;
	}

	@Override
	public final void finish(Role sprite) {
		if (solid) {
			end(sprite);
		}
		// The first hit makes the icon report active.
		collidable = true;
	}

	@Override
	public final void onAttach(Role sprite) {
		boolean flag = false;
		// facing 8 and 2 keep the flip state. Facing 4 unflips, 6 flips, and any other facing
		// does nothing.
		if (sprite.facing == 8) {
			sprite.playDeath(2, false);
		} else {
			if (sprite.facing == 4) {
				sprite.playDeath(3, false);
			} else if (sprite.facing == 2) {
				sprite.playDeath(1, false);
				return;
			} else if (sprite.facing != 6) {
				return;
			} else {
				sprite.playDeath(3, false);
				flag = true;
			}
			sprite.setFlipped(flag);
		}
	}

	@Override
	public final void onTick(Role sprite) {
	}
}
