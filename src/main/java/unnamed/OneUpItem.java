/*
 * A one-shot pickup: onAttach adds a life to the Role and sets solid, after which isRunning and
 * isDone both report true. It draws nothing and does no work per tick, and finish only sets
 * collidable because end is empty. With the default type 8, Item.releaseItem calls onAttach and,
 * because isDone is then true, never adds it as a behavior.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * OneUp item. Attaching increments the role's lives and sets solid. solid makes isRunning true,
 * so tryUseItem drops it from the role after one push.
 */
public final class OneUpItem extends Actor
{

	public OneUpItem()
	{
		type = 8;
	}
	
	/**
	 * Fields are reset first. The given actor's sprite, renderer, velocity and damage are copied,
	 * and its type replaces the 8 set by resetFields.
	 */
	public OneUpItem(Actor player)
	{
		resetFields();
		sprite = player.sprite;
        renderer = player.renderer;
        velocity[0] = player.velocity[0];
        velocity[1] = player.velocity[1];
        damage = player.damage;
        // If the template's type lacks bit 8, releaseItem passes the item to setBehavior instead
        // of calling onAttach.
        type = player.type;
	}

    @Override
    public final void onAttach(Role pc)
    {
        pc.increaseLives();
        solid = true;
    }

    @Override
    public final boolean isDone()
    {

        return solid;
    }

    @Override
    public final boolean isRunning() {
    	return solid;
    }

    @Override
    public final void paint(Graphics g, int x, int y)
    {
    }

    @Override
    public final void end(Role pc)
    {
    	
    }

    @Override
    public final void finish(Role pc)
    {
    	// end does nothing here, so finish only sets collidable.
    	if(solid) {
    		end(pc);
    	}
    	collidable = true;
    }

    @Override
    public final void onTick(Role pc)
    {
    }

    @Override
    public final boolean hasTag(String s)
    {
        return false;
    }

	private void resetFields() {
		hitPoints = 0;
		solid = false;
		collidable = false;
		damage = 0;
		type = 8;
	}
}
