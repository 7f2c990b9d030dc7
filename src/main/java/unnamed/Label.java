package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class Label {
    public String text;

    public Label(DataInputStream is) {
        readFrom(is);
    }

    private void readFrom(DataInputStream is) {
        try {
            // If the read fails, text stays null.
            text = is.readUTF();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
