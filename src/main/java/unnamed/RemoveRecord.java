/*
 * removeItem sets the same consumed flag that Item.releaseItem sets after handing over a powerUp.
 */
package unnamed;

/**
 * Each helper sets one boolean on its argument to true, and a null argument throws.
 */
public final class RemoveRecord
{
    public static void removeEffect(Effect _enemy)
    {
        _enemy.finished = true;
    }

    public static void removeRole(Role _role)
    {
        _role.locked = true;
    }
    
    public static void removeItem(Item _traveller)
    {
        _traveller.consumed = true;
    }
}
