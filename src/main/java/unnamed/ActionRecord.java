/*
 * Reads three bytes from a stream at construction and, through apply, plays them on a Role, gated
 * by the StageManager's mode, which apply then clears.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/** Stream-deserialized action that dispatches to one of Role's play methods. */
public final class ActionRecord {

    public byte flag = 0;
    public byte type = 0;
    public byte value = 0;

    /** Load from stream. */
    public ActionRecord(DataInputStream in) {
        this.readFields(in);
    }

    private void runAction(Role target) {
        // Types 0 through 6 each select one play method, always given value and false; any other
        // type does nothing.
        switch (this.type) {
            case 0:
                target.playIdle(this.value, false);
                break;
            case 1:
                target.playWalk(this.value, false);
                break;
            case 2:
                target.playAttack(this.value, false);
                break;
            case 3:
                target.playJump(this.value, false);
                break;
            case 4:
                target.playHurt(this.value, false);
                break;
            case 5:
                target.playDeath(this.value, false);
                break;
            case 6:
                target.playSkill(this.value, false);
                break;
        }
    }

    private void readFields(DataInputStream in) {
        try {
            // Stream order is type, value, flag; on IOException the trace is printed and the
            // failed field and any later ones stay 0.
            this.type = in.readByte();
            this.value = in.readByte();
            this.flag = in.readByte();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * When flag is 0: runs the action if the stage mode is 0, then resets
     * the stage mode to 0.
     */
    public final void apply(Role target, StageManager stage) {
        if ((this.flag == (byte) 0)) {
            if ((stage.mode == (byte) 0)) {
                this.runAction(target);
            }
            // Mode is cleared even when a non-zero mode skipped the action; a non-zero flag leaves
            // mode untouched.
            stage.mode = 0;
        }
    }
}
