/*
 * Reads one modified-UTF-8 string from the stream into text at construction.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/** UTF-string wrapper read from DataInputStream. */
public final class NamedString {

    public String text;

    /** Load from stream. */
    public NamedString(DataInputStream in) {
        this.readFields(in);
    }

    private void readFields(DataInputStream in) {
        try {
            // On IOException the trace is printed and text stays null.
            this.text = in.readUTF();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
