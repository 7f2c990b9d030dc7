/*
 * Describes one image resource. loadImage reads the descriptor named by prefix plus id, and
 * getImage later builds the Image from /images/man/ plus the stored name. When patch data was
 * present, the resource and that data go through PngImageBuilder; otherwise the PNG is created
 * directly. Each Image is cached on its instance, and the Class used for resource lookups is
 * cached in a static field shared by all instances.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;

/**
 * Image descriptor read from a resource: file name, frame regions, and optional patch data for
 * PngImageBuilder.
 */
public final class ImageContent {
    public String name;    // Image file name
    public Bounds[] parts; // Frame regions
    public byte[] packedPixels; // Patch data, null when the image is loaded as is
    public int packedSize;
    public Image image;
    /**
     * Filled by the first loadImage call and reused by every later one.
     */
    public static Class resourceClass;

    private ImageContent(DataInputStream dis) {
        read(dis);
    }

    /**
     * The resource name is prefix followed by the decimal id. Returns null when the resource is
     * missing; the Class lookup is cached after the first call.
     */
    public static ImageContent loadImage(int id, String prefix) {
        Class clazz;
        ImageContent img = null;
        if (resourceClass == null) {
            clazz = classForName("unnamed.ImageContent");
            resourceClass = clazz;
        } else {
            clazz = resourceClass;
        }
        // E.g. prefix "p" and id 12 name the resource "p12".
        InputStream is = MIDletBridge.getResourceAsStream(clazz,
                new StringBuffer().append(prefix).append(id).toString());
        if (is != null) {
            DataInputStream dis = new DataInputStream(is);
            // The constructor reads the whole descriptor, so the stream can be closed right after.
            img = new ImageContent(dis);
            try {
                dis.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            System.out.println(new StringBuffer().append("imagecontent error ").append(id).toString());
        }
        return img;
    }

    private static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException ex) {
            // Rethrown as an Error so loadImage need not declare a checked exception.
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }

    /**
     * Layout: UTF name, short frame count, that many Bounds, then a boolean. When it is true, an
     * int packedSize, an int byte count and the bytes follow. An IOException leaves the later
     * fields at their defaults.
     */
    private void read(DataInputStream dis) {
        try {
            int i;
            name = dis.readUTF();
            // The count is a short; each Bounds reads its own record from the stream in turn.
            parts = new Bounds[dis.readShort()];
            for (i = 0; i < parts.length; i++) {
                parts[i] = new Bounds(dis);
            }
            if (dis.readBoolean()) {
                packedSize = dis.readInt();
                // The second int is the byte count. A negative value throws
                // NegativeArraySizeException, which this catch does not handle, so it propagates
                // out of loadImage.
                packedPixels = new byte[dis.readInt()];
                for (i = 0; i < packedPixels.length; i++) {
                    packedPixels[i] = dis.readByte();
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Built once and cached; a failed load leaves image null, returns null, and is tried again on
     * the next call.
     */
    public final Image getImage() {
        try {
            if (image == null) {
                // Without patch data the PNG is loaded as is; with it, packedSize and packedPixels
                // go to PngImageBuilder together with the same path.
                if (packedPixels == null) {
                    image = Image.createImage(new StringBuffer().append("/images/man/").append(name).toString());
                } else {
                    PngImageBuilder pngDecoder = new PngImageBuilder();
                    pngDecoder.patchResource(new StringBuffer().append("/images/man/").append(name).toString(),
                            packedSize, packedPixels);
                    image = pngDecoder.toImage();
                }
            }
        } catch (IOException ex) {
            System.out.println(new StringBuffer().append(name).append(" 圖片找不到").toString());
        }
        return image;
    }
}
