/*
 * Declares the calls every screen answers: events, input update, painting, stepping, completion
 * and the next state.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class Screen {
    public boolean finished = false;

    public abstract byte getNextState();

    public abstract void onEvent(int eventId);

    public abstract boolean update();

    public abstract boolean paint(Graphics g);

    public abstract boolean step();

    public abstract boolean isDone();
}
