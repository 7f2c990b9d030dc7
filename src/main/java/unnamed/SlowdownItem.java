/*
 * A pickup that lowers a Role's minStep through setMoveStep when attached. onAttach also sets
 * solid, so isDone is true straight away, and Item.releaseItem with type 8 attaches it without
 * keeping it as a behavior. It has no timer and draws nothing; the copy constructor takes sprite,
 * renderer, velocity, damage and type from another actor.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Actor that lowers the owner's minStep by one when attached and sets
 * the solid flag. Counterpart of SpeedupItem.
 */
public final class SlowdownItem extends Actor {

    /** Blank constructor. */
    public SlowdownItem() {
        super();
        // Bit 8 of this type sends the item through onAttach in Item.releaseItem rather than
        // through setBehavior.
        this.type = 8;
    }

    /** Copy constructor. */
    public SlowdownItem(Actor template) {
        super();
        // resetState runs first so hitPoints, solid and collidable start cleared; the template
        // then supplies the rest, and its type replaces the default 8.
        this.resetState();
        this.sprite = template.sprite;
        this.renderer = template.renderer;
        this.velocity[0] = template.velocity[0];
        this.velocity[1] = template.velocity[1];
        this.damage = template.damage;
        // If the template's type lacks bit 8, releaseItem gives the item to setBehavior, and
        // onAttach is not called from there.
        this.type = template.type;
    }

    private void resetState() {
        this.hitPoints = 0;
        this.solid = false;
        this.collidable = false;
        this.damage = 0;
        this.type = 8;
    }

    /** Decrease minStep by 1 and mark as active. */
    @Override
    public final void onAttach(Role owner) {
        // Each attach subtracts one more, so attaching twice lowers minStep by two.
        owner.setMoveStep(owner.minStep - 1);
        this.solid = true;
    }

    /** No rendering. */
    @Override
    public final void paint(Graphics g, int x, int y) {
    }

    @Override
    public final boolean isRunning() {
        // Both isRunning and isDone report solid, which only onAttach sets.
        return this.solid;
    }

    @Override
    public final boolean hasTag(String tag) {
        return false;
    }

    @Override
    public final void onTick(Role arg) {
    }

    /** Returns solid state. */
    @Override
    public final boolean isDone() {
        return this.solid;
    }

    @Override
    public final void end(Role owner) {
    }

    /** Runs update while solid, then marks the actor as collided. */
    @Override
    public final void finish(Role owner) {
        // end is empty here, so finish's only visible effect is setting collidable.
        if (this.solid) {
            this.end(owner);
        }
        this.collidable = true;
    }
}
