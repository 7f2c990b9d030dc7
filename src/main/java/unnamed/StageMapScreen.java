/*
 * Runs the stage map: the constructor calls loadImages once to build sprites, an off-screen buffer
 * and looping music, and to place the cursor on state.saveSlot. The host then calls update, which
 * reads keys on every second call in phase 2; paint, which draws the map or runs a blocking fade;
 * and step, which drifts the clouds, animates the question mark and glides the cursor. The phase
 * goes from 20 (fade in) to 2 (map), then 22 (fade out), then 6, where step calls finish so isDone
 * turns true and getNextState reports the chosen result. The SaveData passed in supplies screen
 * size, offsets, volume, key input and the slot the cursor moves through with selectSlot.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

/**
 * Level map shown over the title. A cursor walks between twelve nodes while clouds drift. A key or
 * a matching code ends the screen and leaves a result for getNextState.
 */
public final class StageMapScreen extends Screen {

    /**
     * Created in loadImages and stopped only in finish; onEvent changes its volume while it plays.
     */
    public SoundPlayer musicPlayer;
    /**
     * Each sprite is built once in loadImages; paintMap moves pathSprite, pathSpriteBig,
     * headSprite and questionSprite to each node before painting it, so their positions are only
     * valid inside one paint.
     */
    private Sprite mapSprite,
    cloudSprite1,
    cloudSprite2,
    cloudSprite3,
    headSprite,
    questionSprite,
    pathSprite,
    pathSpriteBig,
    logoSprite,
    pressSprite;
    /**
     * Every map frame is composed here first and then drawn in one call at state.offsetX,
     * state.offsetY.
     */
    private Image buffer;
    /**
     * Obtained from buffer, and the target of every sprite paint in paintMap.
     */
    public Graphics bufferGraphics;

    /**
     * Painted first in paintMap, so every other sprite layers over it.
     */
    private Sprite titleBackground;

    /**
     * When non-null, handleInput forwards to its update and paint forwards to its paint, so the
     * map neither reads keys nor draws.
     */
    private Screen subScene = null;
    private SaveData state = null;
    private byte tick = 0;
    /**
     * The body of update runs once per tickLimit + 1 calls.
     */
    private byte tickLimit = 1;
    private byte blink = 0;
    /**
     * Clouds move once per blinkLimit + 2 step calls, so raising this value slows them.
     */
    private byte blinkLimit = 2;
    /**
     * Set only by finish and read by isDone; nothing here resets it to false.
     */
    private boolean finished2 = false;

    /**
     * Per node, column 0 holds the direction value that moves to the next node and column 1 the
     * value that moves back. handleInput matches the values 8, 2, 4 and 6 against key bits 2, 64,
     * 4 and 32. A 0 means no move, so row 0 cannot go back and row 11 cannot go forward, which
     * keeps saveSlot in 0..11.
     */
    private byte[][] moveDirections = new byte[][]{
        {6, 0},
        {6, 4},
        {6, 4},
        {2, 4},
        {2, 8},
        {4, 8},
        {4, 6},
        {4, 6},
        {8, 2},
        {6, 2},
        {6, 4},
        {0, 4}
    };

    /**
     * Node positions relative to the map sprite's top-left corner, indexed by saveSlot. There are
     * twelve rows to match the loops in paintMap.
     */
    private short[][] nodePositions = new short[][]{
        {29, 48},
        {56, 48},
        {82, 48},
        {109, 47},
        {114, 82},
        {114, 113},
        {91, 127},
        {49, 123},
        {26, 113},
        {26, 82},
        {50, 69},
        {73, 87}
    };

    /**
     * Rows 0 and 1 are cursor offsets from a node, with row 1 used for nodes 3, 7 and 11. Rows 2
     * to 4 are head positions relative to the map origin, not to a node. Row 5 offsets the
     * question mark from its node. For slot 0 the cursor target is map + (29 - 11, 48 - 26) = map
     * + (18, 22).
     */
    private short[][] nodeOffsets = new short[][]{
        {-11, -26},
        {-7, -17},
        {102, 27},
        {36, 105},
        {64, 67},
        {-2, -14}
    };

    /**
     * Screen position of the cursor in buffer coordinates; each step moves it closer to targetPos.
     */
    private short[] cursorPos = new short[]{0, 0};
    /**
     * Set from map origin + node position + cursor offset in loadImages and after each move in
     * handleInput.
     */
    private short[] targetPos = new short[]{0, 0};

    /**
     * Takes the values 20, 2, 22 and 6; paint advances 20 to 2 and 22 to 6, and handleInput sets
     * 22.
     */
    private byte phase = 0;
    /**
     * handleInput sets this together with phase 22, so a result is only set once the fade out
     * starts.
     */
    private byte result = 0;
    /**
     * Shared by fadeToBlack and fadeFromBlack through fillPixels.
     */
    private int[] pixels;

    /**
     * saveData must already hold screen size, saveSlot, currentLevel and volume, because
     * loadImages reads them before the constructor returns.
     */
    public StageMapScreen(Graphics graphics, SaveData saveData) {
        this.state = saveData;
        // One 16x16 ARGB tile, reused by fillPixels for every fade step.
        this.pixels = new int[256];
        // Phase 20 makes the first paint run fadeFromBlack, then switch to the map phase 2.
        this.phase = 20;
        graphics.setColor(0, 0, 0);
        // Clears a state.screenWidth by state.screenHeight area, the same area fillPixels covers.
        graphics.fillRect(0, 0, this.state.screenWidth, this.state.screenHeight);
        // Loading happens after the black fill, so the screen stays black while the images are
        // read.
        this.loadImages();
    }

    // Step of the cursor towards its target: one pixel when close, a third of the distance otherwise.
    private static short stepToward(int current, int target) {
        int diff = target - current;
        if (diff == 0) {
            return 0;
        } else {
            // Division truncates toward zero, but any distance of 3 or more still gives a nonzero
            // step, so the cursor always arrives. For diff 10 the steps are 3, 2, 1, 1, 1, 1, 1.
            return (short) (diff <= 2 && diff >= -2 ? (diff > 0 ? 1 : -1) : diff / 3);
        }
    }

    /**
     * Loads every image and the music, lays the sprites out on the 240x273 buffer, then computes
     * the cursor start; state.saveSlot must be 0 to 11, since it indexes nodePositions.
     */
    private void loadImages() {
        try {
            // The player is set to loop and started at the end of this method, after the layout.
            this.musicPlayer = new SoundPlayer("/sounds/title.mid", "audio/midi");
            Image image;

            image = Image.createImage("/images/title_bk.png");
            // Frame size equals image size, so this and the other full-size sprites have a single
            // frame.
            titleBackground = new Sprite(image, image.getWidth(), image.getHeight());

            image = Image.createImage("/images/smap_bk.png");
            mapSprite = new Sprite(image, image.getWidth(), image.getHeight());

            image = Image.createImage("/images/title_c1.png");
            cloudSprite1 = new Sprite(image, image.getWidth(), image.getHeight());

            image = Image.createImage("/images/title_c2.png");
            cloudSprite2 = new Sprite(image, image.getWidth(), image.getHeight());

            image = Image.createImage("/images/title_c3.png");
            cloudSprite3 = new Sprite(image, image.getWidth(), image.getHeight());

            image = Image.createImage("/images/smap_head.png");
            // Four frames side by side. Frame 0 is the cursor and frames 1 to 3 are the heads at
            // nodes 3, 7 and 11.
            headSprite = new Sprite(image, image.getWidth() / 4, image.getHeight());

            image = Image.createImage("/images/q.png");
            // Frame width is a quarter of the image, giving the four frames the sequence below
            // steps through.
            questionSprite = new Sprite(image, image.getWidth() / 4, image.getHeight());
            // Each of the four frames is held for six nextFrame calls, one call per step in phase
            // 2.
            questionSprite.setFrameSequence(new int[]{0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 2, 2, 2, 2, 2, 2, 3, 3, 3, 3, 3, 3});

            image = Image.createImage("/images/smap_s.png");
            pathSprite = new Sprite(image, image.getWidth(), image.getHeight());

            image = Image.createImage("/images/smap_b.png");
            pathSpriteBig = new Sprite(image, image.getWidth(), image.getHeight());

            image = Image.createImage("/images/smap_logo.png");
            logoSprite = new Sprite(image, image.getWidth(), image.getHeight());

            image = Image.createImage("/images/title_dn.png");
            // Two frames stacked vertically; frame 1 is shown.
            pressSprite = new Sprite(image, image.getWidth(), image.getHeight() / 2);

            // Off-screen buffer sized to the 240x273 layout that every position below assumes.
            buffer = Image.createImage(240, 273);
            // Every paint in paintMap goes to this Graphics, not to the one passed to paint.
            bufferGraphics = buffer.getGraphics();
        } catch (IOException e) {
            // Execution continues past this message to the positioning code below.
            System.err.println("Failed loading images! 1");
        }

        // Subtraction binds before the shift, so this centers the map as (240 - w) >> 1.
        mapSprite.setPosition(240 - mapSprite.getWidth() >> 1, 273 - mapSprite.getHeight() >> 1);

        // The logo sits at the left edge, 13 pixels down, independent of the map's size.
        logoSprite.setPosition(0, 13);

        // Anchors the press sprite to the bottom edge, using its one-frame height, which is half
        // the image.
        pressSprite.setPosition(0, 273 - pressSprite.getHeight());
        pressSprite.setFrame(1);

        // Starts 100 pixels right of center and vertically centered.
        cloudSprite1.setPosition((240 - cloudSprite1.getWidth() >> 1) + 100, 273 - cloudSprite1.getHeight() >> 1);

        // This cloud is placed 20 pixels left of center, and its top edge is 40 pixels more than
        // its own height.
        cloudSprite2.setPosition((240 - cloudSprite2.getWidth() >> 1) - 20, cloudSprite2.getHeight() + 40);

        cloudSprite3.setPosition((240 - cloudSprite3.getWidth() >> 1) + 70, (273 - cloudSprite3.getHeight() >> 1) - 20);
        // Every fourth node uses a different cursor offset.
        if ((state.saveSlot + 1) % 4 == 0) {
            // For slot 3 the target is map + (-7 + 109, -17 + 47) = map + (102, 30).
            targetPos[0] = (short) (mapSprite.getX() + nodeOffsets[1][0] + nodePositions[state.saveSlot][0]);
            targetPos[1] = (short) (mapSprite.getY() + nodeOffsets[1][1] + nodePositions[state.saveSlot][1]);
        } else {
            targetPos[0] = (short) (mapSprite.getX() + nodeOffsets[0][0] + nodePositions[state.saveSlot][0]);
            targetPos[1] = (short) (mapSprite.getY() + nodeOffsets[0][1] + nodePositions[state.saveSlot][1]);
        }

        // The cursor starts on its target, so it does not glide in when the screen opens.
        cursorPos[0] = targetPos[0];
        cursorPos[1] = targetPos[1];

        // Looping is set before play, so the title music repeats until finish stops it.
        musicPlayer.setLooping(true);

        // Volume follows state.volume and is reapplied in onEvent.
        musicPlayer.setVolume(state.volume);
        musicPlayer.play(1);
    }

    /**
     * Runs on every second update in phase 2. Direction keys are tested first, and only one action
     * runs per call. A forward move needs saveSlot <= currentLevel, so the cursor can reach at
     * most currentLevel + 1.
     */
    private void handleInput(int keys, int code) {
        // Only one of the two paths runs per call, so while subScene is set the keys are never
        // read here.
        if (subScene != null) {
            subScene.update();
        } else {
            // Each direction first tries the forward move in column 0, then the back move in
            // column 1. For example, at slot 4 with row {2, 8}, DOWN asks selectSlot for 5 if
            // currentLevel is at least 4, and UP asks for 3.
            if ((keys & GameCanvas.UP_PRESSED) != 0) {
                // Forward moves are gated by currentLevel, so with currentLevel 2 the cursor can
                // step from 2 to 3 but not from 3 to 4.
                if (moveDirections[state.saveSlot][0] == 8 && state.saveSlot <= state.currentLevel) {
                    // The target is recomputed from state.saveSlot after selectSlot, so it follows
                    // whatever slot that call leaves selected.
                    state.selectSlot(state.saveSlot + 1);
                    if ((state.saveSlot + 1) % 4 == 0) {
                        targetPos[0] = (short) (mapSprite.getX() + nodeOffsets[1][0] + nodePositions[state.saveSlot][0]);
                        targetPos[1] = (short) (mapSprite.getY() + nodeOffsets[1][1] + nodePositions[state.saveSlot][1]);
                    } else {
                        targetPos[0] = (short) (mapSprite.getX() + nodeOffsets[0][0] + nodePositions[state.saveSlot][0]);
                        targetPos[1] = (short) (mapSprite.getY() + nodeOffsets[0][1] + nodePositions[state.saveSlot][1]);
                    }
                } else if (moveDirections[state.saveSlot][1] == 8) {
                    state.selectSlot(state.saveSlot - 1);
                    if ((state.saveSlot + 1) % 4 == 0) {
                        targetPos[0] = (short) (mapSprite.getX() + nodeOffsets[1][0] + nodePositions[state.saveSlot][0]);
                        targetPos[1] = (short) (mapSprite.getY() + nodeOffsets[1][1] + nodePositions[state.saveSlot][1]);
                    } else {
                        targetPos[0] = (short) (mapSprite.getX() + nodeOffsets[0][0] + nodePositions[state.saveSlot][0]);
                        targetPos[1] = (short) (mapSprite.getY() + nodeOffsets[0][1] + nodePositions[state.saveSlot][1]);
                    }
                }
            } else if ((keys & GameCanvas.DOWN_PRESSED) != 0) {
                // Same forward rule as UP, matching the direction value 2.
                if (moveDirections[state.saveSlot][0] == 2 && state.saveSlot <= state.currentLevel) {
                    state.selectSlot(state.saveSlot + 1);
                    if ((state.saveSlot + 1) % 4 == 0) {
                        targetPos[0] = (short) (mapSprite.getX() + nodeOffsets[1][0] + nodePositions[state.saveSlot][0]);
                        targetPos[1] = (short) (mapSprite.getY() + nodeOffsets[1][1] + nodePositions[state.saveSlot][1]);
                    } else {
                        targetPos[0] = (short) (mapSprite.getX() + nodeOffsets[0][0] + nodePositions[state.saveSlot][0]);
                        targetPos[1] = (short) (mapSprite.getY() + nodeOffsets[0][1] + nodePositions[state.saveSlot][1]);
                    }
                } else if (moveDirections[state.saveSlot][1] == 2) {
                    state.selectSlot(state.saveSlot - 1);
                    if ((state.saveSlot + 1) % 4 == 0) {
                        targetPos[0] = (short) (mapSprite.getX() + nodeOffsets[1][0] + nodePositions[state.saveSlot][0]);
                        targetPos[1] = (short) (mapSprite.getY() + nodeOffsets[1][1] + nodePositions[state.saveSlot][1]);
                    } else {
                        targetPos[0] = (short) (mapSprite.getX() + nodeOffsets[0][0] + nodePositions[state.saveSlot][0]);
                        targetPos[1] = (short) (mapSprite.getY() + nodeOffsets[0][1] + nodePositions[state.saveSlot][1]);
                    }
                }
            } else if ((keys & GameCanvas.LEFT_PRESSED) != 0) {
                // Forward on direction value 4, the leftward legs of the path.
                if (moveDirections[state.saveSlot][0] == 4 && state.saveSlot <= state.currentLevel) {
                    state.selectSlot(state.saveSlot + 1);
                    if ((state.saveSlot + 1) % 4 == 0) {
                        targetPos[0] = (short) (mapSprite.getX() + nodeOffsets[1][0] + nodePositions[state.saveSlot][0]);
                        targetPos[1] = (short) (mapSprite.getY() + nodeOffsets[1][1] + nodePositions[state.saveSlot][1]);
                    } else {
                        targetPos[0] = (short) (mapSprite.getX() + nodeOffsets[0][0] + nodePositions[state.saveSlot][0]);
                        targetPos[1] = (short) (mapSprite.getY() + nodeOffsets[0][1] + nodePositions[state.saveSlot][1]);
                    }
                } else if (moveDirections[state.saveSlot][1] == 4) {
                    state.selectSlot(state.saveSlot - 1);
                    if ((state.saveSlot + 1) % 4 == 0) {
                        targetPos[0] = (short) (mapSprite.getX() + nodeOffsets[1][0] + nodePositions[state.saveSlot][0]);
                        targetPos[1] = (short) (mapSprite.getY() + nodeOffsets[1][1] + nodePositions[state.saveSlot][1]);
                    } else {
                        targetPos[0] = (short) (mapSprite.getX() + nodeOffsets[0][0] + nodePositions[state.saveSlot][0]);
                        targetPos[1] = (short) (mapSprite.getY() + nodeOffsets[0][1] + nodePositions[state.saveSlot][1]);
                    }
                }
            } else if ((keys & GameCanvas.RIGHT_PRESSED) != 0) {
                // Forward on direction value 6, the rightward legs such as nodes 0 to 3.
                if (moveDirections[state.saveSlot][0] == 6 && state.saveSlot <= state.currentLevel) {
                    state.selectSlot(state.saveSlot + 1);
                    if ((state.saveSlot + 1) % 4 == 0) {
                        targetPos[0] = (short) (mapSprite.getX() + nodeOffsets[1][0] + nodePositions[state.saveSlot][0]);
                        targetPos[1] = (short) (mapSprite.getY() + nodeOffsets[1][1] + nodePositions[state.saveSlot][1]);
                    } else {
                        targetPos[0] = (short) (mapSprite.getX() + nodeOffsets[0][0] + nodePositions[state.saveSlot][0]);
                        targetPos[1] = (short) (mapSprite.getY() + nodeOffsets[0][1] + nodePositions[state.saveSlot][1]);
                    }
                } else if (moveDirections[state.saveSlot][1] == 6) {
                    state.selectSlot(state.saveSlot - 1);
                    if ((state.saveSlot + 1) % 4 == 0) {
                        targetPos[0] = (short) (mapSprite.getX() + nodeOffsets[1][0] + nodePositions[state.saveSlot][0]);
                        targetPos[1] = (short) (mapSprite.getY() + nodeOffsets[1][1] + nodePositions[state.saveSlot][1]);
                    } else {
                        targetPos[0] = (short) (mapSprite.getX() + nodeOffsets[0][0] + nodePositions[state.saveSlot][0]);
                        targetPos[1] = (short) (mapSprite.getY() + nodeOffsets[0][1] + nodePositions[state.saveSlot][1]);
                    }
                }
            } else if ((keys & GameCanvas.FIRE_PRESSED) != 0) {
                // Phase 22 makes paint fade to black, then phase 6 ends the screen in step.
                phase = 22;
                result = 5;
            } else if (code == GameConfig.KEY_RIGHT_SOFT) {
                phase = 22;
                result = 2;
            } else {
                // Any other code leaves phase and result unchanged.
                if (code != GameConfig.KEY_LEFT_SOFT) {
                    return;
                }
                // The left soft key ends the screen with the same result as fire.
                phase = 22;
                result = 5;
            }

        }
    }

    /**
     * Composes the whole screen into buffer, then draws it once. Paint order sets the stacking:
     * clouds go under the map, and node marks and heads go over it.
     */
    private void paintMap(Graphics graphics) {
        titleBackground.paint(bufferGraphics);
        pressSprite.paint(bufferGraphics);
        cloudSprite1.paint(bufferGraphics);
        cloudSprite2.paint(bufferGraphics);
        cloudSprite3.paint(bufferGraphics);

        mapSprite.paint(bufferGraphics);
        logoSprite.paint(bufferGraphics);
        int i;
        // First pass: path marks for every node up to currentLevel; with currentLevel 5, nodes 0
        // to 5 get marks and node 3 the big one.
        for (i = 0; i < 12; ++i) {
            if (state.currentLevel >= i) {
                Sprite nodeSprite;
                // Nodes 3, 7 and 11 use the big mark, matching the cursor offset rule.
                if ((i + 1) % 4 == 0) {
                    pathSpriteBig.setPosition(mapSprite.getX() + nodePositions[i][0], mapSprite.getY() + nodePositions[i][1]);
                    nodeSprite = pathSpriteBig;
                } else {
                    pathSprite.setPosition(mapSprite.getX() + nodePositions[i][0], mapSprite.getY() + nodePositions[i][1]);
                    nodeSprite = pathSprite;
                }

                nodeSprite.paint(bufferGraphics);
            }
        }

        // A second pass, so heads and question marks sit above every path mark. Reached nodes 3, 7
        // and 11 show a head at a fixed map position; unreached ones show the animated question
        // mark.
        for (i = 0; i < 12; ++i) {
            Sprite sprite;
            // Heads appear only at nodes 3, 7 and 11 once they are reached, each with its own
            // frame and fixed map position from nodeOffsets rows 2 to 4.
            if (state.currentLevel >= i) {
                if (i == 3) {
                    headSprite.setFrame(1);
                    headSprite.setPosition(mapSprite.getX() + nodeOffsets[2][0], mapSprite.getY() + nodeOffsets[2][1]);
                    headSprite.paint(bufferGraphics);
                }

                if (i == 7) {
                    headSprite.setFrame(2);
                    headSprite.setPosition(mapSprite.getX() + nodeOffsets[3][0], mapSprite.getY() + nodeOffsets[3][1]);
                    headSprite.paint(bufferGraphics);
                }

                if (i == 11) {
                    headSprite.setFrame(3);
                    headSprite.setPosition(mapSprite.getX() + nodeOffsets[4][0], mapSprite.getY() + nodeOffsets[4][1]);
                    sprite = headSprite;
                    sprite.paint(bufferGraphics);
                }
            } else {
                // Unreached nodes 3, 7 and 11 share the single questionSprite, moved to each in
                // turn, so all show the same animation frame.
                if (i == 3) {
                    questionSprite.setPosition(mapSprite.getX() + nodeOffsets[5][0] + nodePositions[i][0], mapSprite.getY() + nodeOffsets[5][1] + nodePositions[i][1]);
                    questionSprite.paint(bufferGraphics);
                }

                if (i == 7) {
                    questionSprite.setPosition(mapSprite.getX() + nodeOffsets[5][0] + nodePositions[i][0], mapSprite.getY() + nodeOffsets[5][1] + nodePositions[i][1]);
                    questionSprite.paint(bufferGraphics);
                }

                if (i == 11) {
                    questionSprite.setPosition(mapSprite.getX() + nodeOffsets[5][0] + nodePositions[i][0], mapSprite.getY() + nodeOffsets[5][1] + nodePositions[i][1]);
                    sprite = questionSprite;
                    sprite.paint(bufferGraphics);
                }
            }

            // The cursor is drawn inside the loop, so marks of later nodes are painted over it.
            if (state.saveSlot == i) {
                headSprite.setFrame(0);
                headSprite.setPosition(cursorPos[0], cursorPos[1]);
                headSprite.paint(bufferGraphics);
            }
        }

        // The offset places the 240x273 layout inside a larger screen.
        graphics.drawImage(buffer, state.offsetX, state.offsetY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Darkens the current picture with black overlays; nothing is repainted between steps. For
     * steps 10 the alpha runs 0, 25, ... 225, because 255 / 10 truncates to 25. Passing 127 still
     * works, since only the low 8 bits survive << 24: 125 + 25 gives 0x96000000.
     */
    private void fadeToBlack(Graphics graphics, int steps) {
        // The first overlay has alpha 0, so step one leaves the picture unchanged.
        int color = 0;

        // Each step stacks one more translucent layer on the previous ones, so darkening builds up
        // across steps.
        for (int frame = 0; frame < steps; ++frame) {
            this.fillPixels(graphics, this.pixels, color);
            // The frame is pushed out inside the loop, so the whole fade runs within one paint
            // call.
            GameScreen.instance.flushFrame();
            // Raise the alpha byte by one step.
            color = (color >> 24) + 255 / steps << 24;
        }

    }

    /**
     * Covers the screen with tile. The array is refilled only when tile[0] differs from color, so
     * it must stay uniform. The last row and column of tiles extend past width and height when
     * those are not multiples of 16.
     */
    private void fillPixels(Graphics graphics, int[] tile, int color) {
        // The tile grid spans the full screen size, not only the 240x273 buffer area.
        short width = state.screenWidth;
        short height = state.screenHeight;
        if (tile[0] != color) {
            for (int index = tile.length - 1; index >= 0; --index) {
                tile[index] = color;
            }
        }

        // Cover the screen with 16x16 translucent tiles.
        for (int y = 0; y < height; y += 16) {
            for (int x = 0; x < width; x += 16) {
                // Alpha processing is on, so a tile blends with what is already drawn instead of
                // replacing it.
                graphics.drawRGB(tile, 0, 16, x, y, 16, 16, true);
            }
        }

    }

    /**
     * Sets the flag isDone reports and stops the title music.
     */
    private void finish() {
        // Once set, isDone returns true on every later call.
        finished2 = true;
        // Stopping here ties the end of the music to the end of the screen.
        musicPlayer.stop();
    }

    /**
     * Reveals the map from black. Each step repaints the map, then overlays black at alpha 255,
     * 230, ... 30 for steps 10. For example, 0xFF000000 >> 24 is -1, -1 - 25 = -26, and -26 << 24
     * has top byte 0xE6 (230).
     */
    private void fadeFromBlack(Graphics graphics, int steps) {
        // Fully opaque black, so the first step shows nothing of the map.
        int color = -16777216;

        for (int frame = 0; frame < steps; ++frame) {
            // The map is repainted every step, so each overlay replaces the previous one instead
            // of stacking on it.
            this.paintMap(graphics);
            this.fillPixels(graphics, this.pixels, color);
            // As in fadeToBlack, this blocks the paint call until all steps are shown.
            GameScreen.instance.flushFrame();
            // Lower the alpha byte by one step.
            color = (color >> 24) - 255 / steps << 24;
        }

    }

    @Override
    public final byte getNextState() {
        // Stays 0 until input chooses 5 or 2.
        return this.result;
    }

    @Override
    public final void onEvent(int event) {
        // Events 10 and 11 both reapply the music volume from state.volume; other events are
        // ignored.
        switch (event) {
            case 10:
            case 11:
                this.musicPlayer.setVolume(this.state.volume);
        }

    }

    /**
     * Always returns false; the only work is reading input in phase 2.
     */
    @Override
    public final boolean update() {
        // With tickLimit 1 the body runs on every second call: tick goes to 1, then to 2 and
        // resets.
        if (++this.tick > this.tickLimit) {
            this.tick = 0;
            // Phases other than 2 ignore keys, so presses during a fade or after it have no
            // effect.
            switch (this.phase) {
                // state.keyStates is passed as the key bits and state.keyCode as the code.
                case 2 ->
                    this.handleInput(this.state.keyStates, this.state.keyCode);
            }
        }

        return false;
    }

    /**
     * Fades run inside this call, and the phase changes only after a fade has finished.
     */
    @Override
    public final boolean paint(Graphics graphics) {
        // When subScene is set, it takes over painting entirely.
        if (this.subScene != null) {
            this.subScene.paint(graphics);
        } else {
            switch (this.phase) {
                case 2 -> {
                    this.paintMap(graphics);
                    // Requests another redraw so the clouds, cursor and question marks keep
                    // moving.
                    GameScreen.instance.requestRedraw();
                    return false;
                }
                // After the fade in, the next paint in phase 2 draws the map; this case requests
                // no redraw itself.
                case 20 -> {
                    this.fadeFromBlack(graphics, 10);
                    this.phase = 2;
                }
                case 22 -> {
                    // In phase 6 no case matches, so later paints draw nothing and the black
                    // screen stays.
                    this.fadeToBlack(graphics, 10);
                    this.phase = 6;
                }
            }
        }

        return false;
    }

    @Override
    public final boolean step() {
        // Clouds, question mark and cursor move only in phase 2, so they are frozen during fades.
        if (this.phase == 2) {
            // Post-increment compares the old value, so clouds move on every fourth call: blink 0,
            // 1 and 2 pass, and 3 triggers.
            if (this.blink++ > this.blinkLimit) {
                this.blink = 0;
                this.cloudSprite1.setPosition(this.cloudSprite1.getX() - 1, this.cloudSprite1.getY());
                this.cloudSprite2.setPosition(this.cloudSprite2.getX() - 1, this.cloudSprite2.getY());
                // The third cloud moves twice as fast as the other two.
                this.cloudSprite3.setPosition(this.cloudSprite3.getX() - 2, this.cloudSprite3.getY());
                // Example: a 40 pixel cloud wraps once its x drops below -40 and reappears at x =
                // 280.
                if (this.cloudSprite1.getX() < -this.cloudSprite1.getWidth()) {
                    // Once fully past the left edge, a cloud wraps to x = 240 + its width.
                    this.cloudSprite1.setPosition(this.cloudSprite1.getWidth() + 240, this.cloudSprite1.getY());
                }

                if (this.cloudSprite2.getX() < -this.cloudSprite2.getWidth()) {
                    this.cloudSprite2.setPosition(this.cloudSprite2.getWidth() + 240, this.cloudSprite2.getY());
                }

                if (this.cloudSprite3.getX() < -this.cloudSprite3.getWidth()) {
                    this.cloudSprite3.setPosition(this.cloudSprite3.getWidth() + 240, this.cloudSprite3.getY());
                }
            }

            // The question mark and the cursor advance on every step, not only on cloud steps.
            this.questionSprite.nextFrame();
            // Each axis moves on its own, so a diagonal glide may finish one axis before the
            // other.
            if (this.cursorPos[0] != this.targetPos[0]) {
                this.cursorPos[0] = (short) (this.cursorPos[0] + stepToward(this.cursorPos[0], this.targetPos[0]));
            }

            if (this.cursorPos[1] != this.targetPos[1]) {
                this.cursorPos[1] = (short) (this.cursorPos[1] + stepToward(this.cursorPos[1], this.targetPos[1]));
            }

        } else if (this.phase == 6) {
            // Phase 6 comes only after fadeToBlack has painted, so the music stops after the fade.
            this.finish();
        }

        return false;
    }

    @Override
    public final boolean isDone() {
        // The host reads this to know when to take getNextState.
        return this.finished2;
    }
}
