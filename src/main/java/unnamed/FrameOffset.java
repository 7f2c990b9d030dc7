/*
 * Reads one short from a stream when constructed. Each apply method sets it as the target's frame
 * index and resets that target's frame counter to 0.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class FrameOffset {
    public short value = 0;

    public FrameOffset(DataInputStream is) {
        readFrom(is);
    }

    private void readFrom(DataInputStream is) {
        try {
            value = is.readShort();
        } catch (IOException e) {
            // If the read fails, value stays 0, so applying it selects frame 0.
            e.printStackTrace();
        }
    }

    public final void applyToMover(Effect mover) {
        mover.frameIndex = value;
        mover.frameTimer = 0;
    }

    public final void applyToPlayer(Role player) {
        player.frameIndex = value;
        player.frameTick = 0;
    }

    public final void applyToActor(Item actor) {
        actor.frameIndex = value;
        actor.frameTicks = 0;
    }
}
