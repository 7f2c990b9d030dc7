/*
 * Shows an animated logo on a near-white screen while its jingle plays: the logo fades in from
 * white, holds, then fades out to white before the screen reports its next state. paint runs each
 * fade as a blocking loop that flushes every frame through GameScreen.instance. step performs the
 * hold and the exit, and the two hand off through the shared state field. update does nothing.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class LogoScreen extends Screen {
    public SoundPlayer music;
    private Sprite logo;
    private Screen overlay = null;
    private SaveData app = null;
    private boolean done = false;
    /**
     * Phase code: paint handles 20 (fade-in) and 22 (fade-out), and step handles 2 (hold) and 6
     * (exit).
     */
    private byte state = 0;
    private byte nextState = 0;
    /**
     * One 16x16 ARGB tile of 256 ints, which fillBuffer stamps across the screen.
     */
    private int[] fadeBuffer;

    public LogoScreen(SaveData data) {
        app = data;
        fadeBuffer = new int[256];
        state = 20;  // fade-in
        loadAssets();
    }

    private void loadAssets() {
        try {
            music = new SoundPlayer("/sounds/logo.mid", "audio/midi");
            Image lightning = Image.createImage("/images/logo.png");
            // The frame width is a seventeenth of the image width, so the strip is cut into 17
            // columns that paintLogo steps through with nextFrame.
            logo = new Sprite(lightning, lightning.getWidth() / 17,
                    lightning.getHeight());
        } catch (IOException ex) {
            System.err.println("Failed loading images! 1");
        }

        // Centred in the 240x273 area, shifted by app.offsetX and app.offsetY.
        logo.setPosition(app.offsetX + (240 - logo.getWidth()) / 2,
                app.offsetY + (273 - logo.getHeight()) / 2);

        music.setLooping(false);
        music.setVolume(app.volume);
        music.play(1);
    }

    private void paintLogo(Graphics g) {
        g.setColor(250, 250, 250);
        g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
        logo.paint(g);
        logo.nextFrame();
    }

    private void fadeToWhite(Graphics g, int steps) {
        int color = 0xFFFFFF;
        int alpha = 0;
        for (int i = 0; i < steps; i++) {
            fillBuffer(g, fadeBuffer, color);
            GameScreen.instance.flushFrame();
            // 255 / 10 is 25, so the overlays drawn have alpha 0, 25, …, 225 over ten frames, and
            // the logo is not repainted between them.
            alpha += 255 / steps;
            color = (alpha << 24) + 0xFFFFFF;
        }
    }

    private void fillBuffer(Graphics g, int[] buffer, int color) {
        short width = app.screenWidth;
        short height = app.screenHeight;
        // The tile is refilled only when its first pixel differs from color; drawing then steps 16
        // px in both directions, and edge tiles overhang and are clipped.
        if (buffer[0] != color) {
            for (int i = buffer.length - 1; i >= 0; i--) {
                buffer[i] = color;
            }
        }
        for (int y = 0; y < height; y += 16) {
            int step = 16;
            for (int x = 0; x < width; x += step) {
                g.drawRGB(buffer, 0, 16, x, y, 16, 16, true);
            }
        }
    }

    private void finish() {
        done = true;
        music.stop();
    }

    private void fadeFromWhite(Graphics g, int steps) {
        int color = 0xFFFFFFFF;
        int alpha = 0xFFFFFFFF;

        for (int i = 0; i < steps; i++) {
            paintLogo(g);
            fillBuffer(g, fadeBuffer, color);
            GameScreen.instance.flushFrame();
            // alpha starts at -1, which shifted left by 24 gives 0xFF. Subtracting 255 / 17 = 15
            // per step yields overlay alphas 0xFF, 0xF0, 0xE1 … down to 0x0F on the 17th frame,
            // each over a freshly painted logo.
            alpha -= 255 / steps;
            color = (alpha << 24) + 0xFFFFFF;
        }
    }

    @Override
    public final byte getNextState() {
        return nextState;
    }

    @Override
    public final void onEvent(int eventId) {
        switch (eventId) {
            case 10:
            case 11:
                music.setVolume(app.volume);
                break;
        }
    }

    @Override
    public final boolean update() {
        return false;
    }

    @Override
    public final boolean paint(Graphics g) {
        if (overlay != null) {
            overlay.paint(g);
        } else {
            switch (state) {
                case 20:
                    fadeFromWhite(g, 17);
                    state = 2;
                    break;

                case 22:
                    fadeToWhite(g, 10);
                    state = 6;
                    break;
            }
        }
        return false;
    }

    @Override
    public final boolean step() {
        if (state == 2) {
            try {
                // Blocking hold of 1.5 s; an interrupt only shortens it.
                Thread.sleep(1500);
            } catch (InterruptedException e) {
            }
            state = 22;
        } else if (state == 6) {
            // Requests state 2 and stops the music, after which isDone returns true.
            nextState = 2;
            finish();
        }
        return false;
    }

    @Override
    public final boolean isDone() {
        return done;
    }
}
