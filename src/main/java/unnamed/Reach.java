package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads a single short. On a Role it sets scale, on an Item it sets range.
 */
public final class Reach {
    public short value = 0;

    public Reach(DataInputStream is) {
        readFrom(is);
    }

    private void readFrom(DataInputStream is) {
        try {
            value = is.readShort();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public final void applyToPlayer(Role player) {
        player.scale = value;
    }

    public final void applyToActor(Item actor) {
        actor.range = value;
    }
}
