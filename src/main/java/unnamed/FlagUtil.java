package unnamed;

/**
 * Each helper sets one boolean on its argument to true, and a null argument throws.
 */
public final class FlagUtil
{
    public static void enableEnemy(Character _enemy)
    {
        _enemy.finished = true;
    }

    public static void enableActor(Role _role)
    {
        _role.locked = true;
    }
    
    public static void enableItem(Actor2 _traveller)
    {
        _traveller.consumed = true;
    }
}
