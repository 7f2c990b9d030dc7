/*
 * A timed effect. The no-argument constructor loads an icon image and an effect SpriteRenderer,
 * and onAttach starts the effect by setting solid. Each onTick lowers damage from 300, and when it
 * reaches zero, end restores the Role's flag bit. Meanwhile paint draws one renderer frame per
 * call and keeps the frame number in hitPoints. Its type 1 lacks bit 8, so Item.releaseItem passes
 * it to setBehavior.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.microemu.MIDletBridge;

/**
 * A timed effect: while solid, bit 2 of the role's statusFlags stays cleared, and ending the
 * effect sets it again.
 */
public final class RaincoatItem extends Actor {

	/**
	 * Shares the icon, the renderer and the labels with the source actor.
	 */
	public RaincoatItem(final Actor actor) {
		// resetDefaults sets damage, velocity and type, so none of these values come from actor.
		resetDefaults();

		sprite = actor.sprite;
		renderer = actor.renderer;
		labels = actor.labels;

	}
	public RaincoatItem() {
		try {
			// icon sprite
			final Image image = Image.createImage("/images/item00_icon.png");
			sprite = new Sprite(image, image.getWidth(), image.getHeight());

			// effect renderer
			final DataInputStream dis = new DataInputStream(MIDletBridge.getResourceAsStream(getClass(), "/file/newsprite/eff02_s"));
			renderer = new SpriteRenderer(dis, "/file/newsprite/");
			dis.close();
			
			// default actor behavior status
			damage = 300;
			type = 1;
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Set outside the try, so labels exists even if loading the resources fails, and hasTag
		// never loops over a null array.
		labels = new String[] { "role.state.GetHurt" };
	}

	private void resetDefaults() {
		hitPoints = 0;
		visible = true;
		solid = false;
		collidable = false;
		// subclass variables
		damage = 300;
		// velocity holds the paint offset from the role origin here, not a speed.
		velocity[0] = 3;
		// default position offset
		velocity[1] = 20;

		type = 1;
	}

	@Override
	public final void onAttach(final Role raider) {
		if (solid == false) {
			solid = true;

			// The solid guard means bit 2 is cleared only on the first attach.
			raider.statusFlags &= ~2;
		}
	}

	@Override
	public final void paint(final Graphics g, final int minX, final int minY) {
		if (solid && renderer!= null  && visible) {
			// paint actor
			renderer.currentFrame = hitPoints;
			renderer.setOrigin(velocity[0] + minX, velocity[1] + minY);
			renderer.paint(g);
			renderer.nextFrame();
			hitPoints = (short) renderer.currentFrame;
		}
	}

	@Override
	public final boolean isRunning() {
		return solid;
	}

	@Override
	public final boolean hasTag(final String label) {
		boolean contained = false;

		for (int i=0; i<labels.length; i++)
			if (labels[i].equals(label)) {
				contained = true;
				break;
			}

		return contained;
	}

	@Override
	public final void onTick(final Role raider) {

		if (solid) {
			// damage counts down once per tick from 300. Below 40 the effect blinks by toggling
			// visible every tick.
			if (--damage <= 0)
			end(raider);
			if (damage < 40) visible = !visible;
		}
	}

	@Override
	public final boolean isDone() {
		// Done only after the effect has ended, which lets Role call finish and then remove it.
		return (damage <= 0) && solid == false;
	}

	@Override
	public final void end(final Role raider) {
		// subclass specific behaviors
		raider.statusFlags |= 2;

		// Zeroing damage makes isDone true even when finish calls end before the countdown is
		// over.
		damage = 0;
		solid = false;
	}

	@Override
	public final void finish(final Role raider) {
		if (solid)
			end(raider);
		// Setting collidable tells the owning role to drop this behavior.
		collidable = true;
	}
}
