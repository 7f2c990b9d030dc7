/*
 * Drives the game on a canvas that makes itself the current display and owns the shared SaveData.
 * Its Runnable loop builds one scene at a time from pendingScene, then updates, steps and paints
 * it, and replaces it when it reports done. Key and pointer callbacks only store a code in
 * SaveData.keyCode, which the loop hands to the scene's next update and then clears. The static
 * instance and scene let other code, such as OptionPanel, ask for a flush or send an event to the
 * running scene.
 */
package unnamed;

import game.GameMIDlet;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable
{
    /**
     * Set last in the constructor; OptionPanel.render calls requestRedraw through it, so a
     * GameScreen must exist before any panel renders.
     */
    public static GameScreen instance;

    private short fps = 0;
            
    /**
     * Set by requestRedraw and cleared once the loop flushes, so a pass reaches the display only
     * when something asked for it during that pass.
     */
    private boolean repaintRequested;
    
    private short gcCounter;
    private short frameCount = 0;
    private long deltaTime = 0;
    private long now = 0;
    private long lastFrameTime = 0;
    private long fpsTimer = 0;

    /**
     * Scene code read by run when no scene is active: 1 logo, 2 title, 3 and 6 to 9 story, 4 stage
     * map, 5 stage, 50 quits.
     */
    public byte pendingScene = 0;

    /**
     * Static so sendEvent can reach it; null between scenes, which is run's signal to build the
     * next one.
     */
    private static Screen scene = null;

    private SaveData saveData = null;
    
    private boolean finished; // ends the game loop

    public GameScreen(Display _displayRef)
    {
        // false keeps game keys delivered to keyPressed rather than suppressed.
        super(false);
        _displayRef.setCurrent(this);

        setFullScreenMode(true);

        gcCounter = 0;
        pendingScene = 1;

        // create world object
        saveData = new SaveData();

        // game initialization
        saveData.resetVolume();

        getGraphics();

        finished = false;

        // Runs after SaveData exists, because it writes the screen size and offsets into it.
        updateLayout();

        instance = this;
    }
    /**
     * Drops the code when no scene exists, as during a scene change; the result is false in every
     * case.
     */
    public static boolean sendEvent(int code) {
        if (scene != null) {
            scene.onEvent(code);
        }
        
        return false;
    }
    /**
     * Example: a width of 320 gives an offsetX of (320 - 240) / 2 = 40, and a height of 320 gives
     * an offsetY of 23. A width of 200 gives -20, because the 176 to 240 branch uses the same
     * formula. At 176 or less, offsetX is left unchanged.
     */
    private void updateLayout() {
        saveData.screenWidth = (short)getWidth();
        saveData.screenHeight = (short)getHeight();
        // offsets that center the 240x273 layout on the screen
        if (saveData.screenWidth > 240) {
            saveData.offsetX = (short)((saveData.screenWidth - 240) / 2);
        } else if (saveData.screenWidth > 176) {
            saveData.offsetX = (short)((saveData.screenWidth - 240) / 2);
        }
        if ((saveData.screenHeight > 195 && saveData.screenHeight < 220) || saveData.screenHeight > 273) {
            saveData.offsetY = (short)((saveData.screenHeight - 273) / 2);
        }
    }
    /**
     * Setting finished ends run's loop after the current pass.
     */
    private void exitGame() {
        finished = true;
        GameMIDlet.quit();
    }
    public final void requestRedraw() {
        repaintRequested = true;
    }
    public final void flushFrame() {
        flushGraphics();
    }
    @Override
    public final void keyPressed(int keyCode) {
        // Only the latest code is kept; run passes it to the next update and then clears it.
        saveData.keyCode = keyCode;
    }
    @Override
    public final void pointerDragged(int x, int y) {
    }
    @Override
    public final void pointerPressed(int x, int y) {
    }
    @Override
    public final void pointerReleased(int px, int py) {
        // Each regions row holds left, top, right and bottom edges, all inclusive. The four checks
        // run in turn, so where regions overlap the later row's code wins.
        if (px >= GameConfig.regions[0][0] &&
            px <= GameConfig.regions[0][2] &&
            py >= GameConfig.regions[0][1] &&
            py <= GameConfig.regions[0][3]) {
            saveData.keyCode = GameConfig.KEY_LEFT_SOFT;
        }
        if (px >= GameConfig.regions[1][0] &&
            px <= GameConfig.regions[1][2] &&
            py >= GameConfig.regions[1][1] &&
            py <= GameConfig.regions[1][3]) {
            saveData.keyCode = GameConfig.KEY_RIGHT_SOFT;
        }
        if (px >= GameConfig.regions[2][0] &&
            px <= GameConfig.regions[2][2] &&
            py >= GameConfig.regions[2][1] &&
            py <= GameConfig.regions[2][3]) {
            saveData.keyCode = -8;
        }
        if (px >= GameConfig.regions[3][0] &&
            px <= GameConfig.regions[3][2] &&
            py >= GameConfig.regions[3][1] &&
            py <= GameConfig.regions[3][3]) {
            saveData.keyCode = -9;
        }
    }
    
    @Override
    public final void run()
    {
        // This one buffer Graphics is shared with every scene built below, so their paints appear
        // only when flushGraphics runs.
        Graphics _g = getGraphics();

        while (!finished) {
            // A pendingScene with no case leaves scene null, so the loop keeps passing through
            // here at the frame pace.
            if (scene == null) {
                switch (pendingScene) {
                    case 1:
                        scene = new LogoScreen(saveData);
                        break;
                    case 2:
                        scene = new TitleScreen(saveData);
                        // StoryScene is built for codes 3 and 6 to 9, and each copy is sent its
                        // own code as an event straight after creation.
                        scene.onEvent(2);
                        break;
                    case 3:
                        scene = new StoryScene(_g, saveData);
                        scene.onEvent(3);
                        break;
                    case 4:
                        scene = new StageMapScreen(_g, saveData);
                        break;
                    case 5:
                        scene = new StageScreen(_g, saveData);
                        break;
                    case 6:
                        scene = new StoryScene(_g, saveData);
                        scene.onEvent(6);
                        break;
                    case 7:
                        scene = new StoryScene(_g, saveData);
                        scene.onEvent(7);
                        break;
                    case 8:
                        scene = new StoryScene(_g, saveData);
                        scene.onEvent(8);
                        break;
                    case 9:
                        scene = new StoryScene(_g, saveData);
                        scene.onEvent(9);
                        break;
                    case 50:
                        exitGame();
                        break;
                }
            }
            else {
                // main game loop updating world
                if (saveData.passesSinceUpdate > GameConfig.updateSkip) {
                    saveData.keyStates = getKeyStates();
                    int pressed = saveData.keyCode;
                    scene.update();

                    // A code that keyPressed stored during the update waits for the next one.
                    if (saveData.keyCode == pressed)
                        saveData.keyCode = 0;
                    saveData.setPassesSinceUpdate(0);

                    // periodically run the garbage collector
                    if (gcCounter++ >= 100) {
                        System.gc();
                        gcCounter = 0;
                    }
                }

                saveData.setPassesSinceUpdate(saveData.passesSinceUpdate + 1);

                scene.step();
                scene.paint(_g);
                
                if (repaintRequested) {
                    flushGraphics();
                    repaintRequested = false;
                }

                // change pendingScene if completed scene
                if (scene.isDone()) {
                    // The next code is read before scene is cleared, and the next pass builds that
                    // scene.
                    pendingScene = scene.getNextState();
                    scene = null;
                    System.gc();
                }
            }
    
            frameCount++;
    
            now = System.currentTimeMillis();
            // On the first pass lastFrameTime is still 0, so deltaTime is the whole clock value
            // and the first FPS report fires at once.
            deltaTime = now - lastFrameTime; // delta
            fpsTimer += deltaTime;
            System.out.println( "< updeatTime:" + deltaTime );
            if (fpsTimer >= 1000) {
                fps = frameCount;
                
                frameCount = 0;
                fpsTimer = 0;
                System.out.println( "FPS:" + fps + ", updeatTime:" + deltaTime );
            }
            lastFrameTime = now;
    
            // A pass whose work took 20 ms sleeps 13 ms, keeping passes about 33 ms apart, near 30
            // per second. At 33 ms or more there is no sleep.
            if (deltaTime < 33) {
                try {
                    Thread.sleep( 33 - deltaTime );
                } catch ( InterruptedException ex ) {
                    ex.printStackTrace();
                }
                // The sleep is added to lastFrameTime so the next delta measures only that frame's
                // work; the FPS window counts it.
                lastFrameTime += 33 - deltaTime;
                fpsTimer += 33 - deltaTime;
            } else {
                System.out.println( "updeatTime:" + deltaTime );
            }
        }
    }
}
