/*
 * Runs the title menu: the scene is built in a 240x273 off-screen buffer with drifting clouds and
 * a one-entry menu window that scrolls between entries. The screen fades in from black, and once a
 * choice is made it fades to black and reports a next state. update reads keys on every second
 * call, step moves the clouds and the scroll offset and finishes, and paint draws the scene or
 * runs a blocking fade. These three share the state field. An OptionPanel drawing into the same
 * buffer takes over input, painting and stepping while it is showing.
 */
package unnamed;

import game.GameMIDlet;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

public final class TitleScreen extends Screen {
    public SoundPlayer music;
    private Sprite cloud1;
    private Sprite cloud2;
    private Sprite cloud3;
    private Sprite titleBanner;
    private Sprite ground;
    private Sprite menu;
    private Sprite arrow;
    /**
     * Working menu order: index 1 is the entry shown at rest and the one selectMenu acts on, and
     * the array is replaced after each finished scroll.
     */
    private short[] menuFrames;
    private OptionPanel popup;
    /**
     * Off-screen canvas shared by the title scene and the popup; it keeps its last frame between
     * paints.
     */
    private Image buffer;
    public Graphics bufferGraphics;
    private Sprite background;
    private Screen overlay = null;
    private SaveData app = null;
    /**
     * With frameInterval 1, the tick goes to 1 and then 2, which exceeds 1 and resets, so keys are
     * handled on every second update.
     */
    private byte frameTick = 0;
    private byte frameInterval = 1;
    /**
     * Compared against scrollInterval 2 before its post-increment, so it passes at 3 and the
     * clouds move on every fourth step call.
     */
    private byte scrollTick = 0;
    private byte scrollInterval = 2;
    private short menuGap = 1;
    private short menuAction = 0;
    private short menuBaseY = 0;
    /**
     * Current pixel shift of the menu strip, moved by step toward menuScrollTarget. A target of 0
     * means idle, a positive target slides the previous entry down into view, and a negative
     * target slides the next entry up.
     */
    private short menuOffset = 0;
    private short menuScrollTarget = 0;
    /**
     * Phase code: 20 fade-in, 2 menu, 22 fade-out, 6 finish. paint moves 20 to 2 and 22 to 6,
     * selectMenu sets 22, and step acts on 2 and 6.
     */
    private byte state = 0;
    private byte nextState = 0;
    private Animator animator;
    private int[] fadeBuffer;
    private Rect clipRect;

    public TitleScreen(SaveData data) {
        app = data;
        animator = new Animator();
        fadeBuffer = new int[256];
        state = 20; // 淡入狀態
        clipRect = new Rect();
        // 從 GameConfig 設定剪裁區域（選單文字位置與大小）
        clipRect.set(GameConfig.menuPos[0], GameConfig.menuPos[1], 80, 20);
        loadAssets();
    }

    private void loadAssets()
    {
        try
        {
            // 從資源載入背景音樂
            music = new SoundPlayer("/sounds/title.mid", "audio/midi");
            // 從資源載入背景圖片並轉換為 Sprite
            Image titleBk = Image.createImage("/images/title_bk.png");
            background = new Sprite(titleBk, titleBk.getWidth(), titleBk.getHeight());
            // 從資源載入標題橫幅圖片
            Image titleBanner = Image.createImage("/images/title.png");
            this.titleBanner = new Sprite(titleBanner, titleBanner.getWidth(), titleBanner.getHeight());
            // 從資源載入背景雲朵圖片
            Image c1 = Image.createImage("/images/title_c1.png");
            this.cloud1 = new Sprite(c1, c1.getWidth(), c1.getHeight());
            Image c2 = Image.createImage("/images/title_c2.png");
            this.cloud2 = new Sprite(c2, c2.getWidth(), c2.getHeight());
            Image c3 = Image.createImage("/images/title_c3.png");
            this.cloud3 = new Sprite(c3, c3.getWidth(), c3.getHeight());
            // 從資源載入底部地面圖片（使用上半部）
            Image dn = Image.createImage("/images/title_dn.png");
            this.ground = new Sprite(dn, dn.getWidth(), dn.getHeight() / 2);
            // 選單圖集：共七個畫格
            Image menu = Image.createImage("/images/title_menu.png");
            this.menu = new Sprite(menu, menu.getWidth(), menu.getHeight() / 7);
            // 選單左右箭頭圖片
            Image arrow = Image.createImage("/images/title_arr.png");
            this.arrow = new Sprite(arrow, arrow.getWidth(), arrow.getHeight());

            // 建立雙緩衝圖片並取得其 Graphics 供繪製使用
            buffer = Image.createImage(240, 273);
            bufferGraphics = buffer.getGraphics();
        }
        catch (IOException ex)
        {
            System.err.println("Failed loading images! 1");
        }

        // 建立彈出面板
        popup = new OptionPanel(bufferGraphics, app);

        // 設定各元素的位置
        titleBanner.setPosition(0, 0);
        ground.setPosition(0, 273 - ground.getHeight());
        // A shift binds looser than a minus, so y is (273 - h) >> 1; for a 60x40 cloud the
        // position is (190, 116).
        cloud1.setPosition((240 - cloud1.getWidth() >> 1) + 100, 273 - cloud1.getHeight() >> 1);
        cloud2.setPosition((240 - cloud2.getWidth() >> 1) - 20, cloud2.getHeight() + 40);
        cloud3.setPosition((240 - cloud3.getWidth() >> 1) + 70, (273 - cloud3.getHeight() >> 1) - 20);

        // 複製選單順序陣列（用於雙向滾動選單）
        menuFrames = new short[GameConfig.menuFrameOrder.length];
        // Copied element by element, so the working order is an array separate from
        // GameConfig.menuFrameOrder.
        for (int i = 0; i < GameConfig.menuFrameOrder.length; i++) {
            menuFrames[i] = GameConfig.menuFrameOrder[i];
        }

        // 計算選單起始基準位置
        menuBaseY = (short)(GameConfig.menuPos[1] - menu.getHeight() - menuGap);
        // 設定選單位置
        menu.setPosition(GameConfig.menuPos[0], menuBaseY);

        // 指定剪裁矩形高度以對應選單圖形帧高
        clipRect.setHeight(menu.getHeight());

        // 將箭頭放在選單左側
        arrow.setPosition(GameConfig.menuPos[0] - arrow.getWidth() - 1,
                GameConfig.menuPos[1] + 4);


        // 啟動背景音樂並設定音量
        music.setLooping(true);
        music.setVolume(app.volume);
        music.play(1);
    }

    /**
     * Keys are tested in a fixed order, so UP wins over DOWN, and a held LEFT or RIGHT blocks FIRE
     * and the right soft key in the same call.
     */
    private void handleKey(int keyStates, int keyCode) {
        if (overlay != null) {
            overlay.update();
        } else {
            // 依按鍵捲動選單
            if ((keyStates & GameCanvas.UP_PRESSED) != 0) {
                // One slot pitch is the frame height plus menuGap; step then animates menuOffset
                // toward this target.
                menuScrollTarget = (short)(menu.getHeight() + menuGap);
            } else if ((keyStates & GameCanvas.DOWN_PRESSED) != 0) {
                menuScrollTarget = (short)(-(menu.getHeight() + menuGap));
            }
            else if ((keyStates & GameCanvas.LEFT_PRESSED) != 0 ||
                    (keyStates & GameCanvas.RIGHT_PRESSED) != 0) {
                // 這些按鍵不處理
            } else if ((keyStates & GameCanvas.FIRE_PRESSED) != 0 ||
                    keyCode == GameConfig.KEY_RIGHT_SOFT) {
                selectMenu();
            }
        }
    }

    /**
     * Draws back to front into the off-screen buffer: the ground comes before the clouds, and the
     * banner and menu cover both. The buffer is then copied to g at app.offsetX, app.offsetY.
     */
    private void paintTitle(Graphics g) {
        background.paint(bufferGraphics);
        ground.paint(bufferGraphics);

        cloud1.paint(bufferGraphics);
        cloud2.paint(bufferGraphics);
        cloud3.paint(bufferGraphics);


        titleBanner.paint(bufferGraphics);
        paintMenu(bufferGraphics);

        // draws arrows on top.
        arrow.setPosition(GameConfig.menuPos[0] - arrow.getWidth() - 1, arrow.getY());
        arrow.setTransform(Sprite.TRANS_MIRROR);
        arrow.paint(bufferGraphics);

        arrow.setPosition(GameConfig.menuPos[0] + menu.getWidth() + 1, arrow.getY());
        arrow.setTransform(Sprite.TRANS_NONE);
        arrow.paint(bufferGraphics);

        // 將緩衝區的內容繪製到螢幕
        g.drawImage(buffer, app.offsetX, app.offsetY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * 255 / 10 is 25, so the black overlays have alpha 0, 25, …, 225 over ten flushed frames, and
     * the title is not repainted beneath them.
     */
    private void fadeToBlack(Graphics g, int steps) {
        int color = 0;
        int alpha = 0;
        for (int i = 0; i < steps; i++) {
            fillBuffer(g, fadeBuffer, color);
            GameScreen.instance.flushFrame();
            alpha += 255 / steps;
            color = (alpha << 24) + 0x000000;
        }
    }

    /**
     * Stamps one 16x16 tile across app.screenWidth by app.screenHeight in 16 px steps; edge tiles
     * overhang and are clipped. The tile is refilled only when its first pixel differs from color.
     */
    private void fillBuffer(Graphics g, int[] buffer, int color) {
        short width = app.screenWidth;
        short height = app.screenHeight;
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

    /**
     * Works only in state 2 and acts on menuFrames[1]. Choices that leave set state 22, so paint
     * fades to black and step then finishes with nextState. Action values without a branch, such
     * as 3, do nothing.
     */
    private void selectMenu() {
        if (state == 2) {  // 選單狀態
            menuAction = menuFrames[1];  // 依據目前選取的索引動作
            if (menuAction == 0) {  // 開始遊戲
                state = 22;  // 切換狀態
                nextState = 3;
                // A new game starts from level 0 in slot 0 with maxBombs set to 5.
                app.setCurrentLevel(0);
                app.selectSlot(0);
                app.maxBombs = 5;
            } else if (menuAction == 1) {
                app.resetSave();
                // The screen leaves for state 4 only when recordExists is true after resetSave;
                // otherwise it stays on the menu.
                if (app.recordExists) {  // 有存檔時
                    state = 22;
                    nextState = 4;
                }
            } else if (menuAction == 2) {
                // Opens the popup over the full 240x273 area with the arguments 4, 4. Until
                // showing turns false, update, paint and step serve the popup instead of the menu.
                popup.open((short)4, (short)4,  // 顯示選項
                        -1, -1,
                        0, 0, 240, 273);
            } else if (menuAction == 4) {
                String[] info = new String[GameConfig.gameInfoLines.length];
                info[0] = GameConfig.gameInfoLines[0];
                info[1] = new String(GameConfig.gameInfoLines[1] +
                        GameMIDlet.current.getAppProperty("MIDlet-Name"));
                info[2] = GameConfig.gameInfoLines[2] + GameMIDlet.current.getAppProperty("MIDlet-Vendor");
                info[3] = GameConfig.gameInfoLines[3] + GameMIDlet.current.getAppProperty("MIDlet-Version");
                info[4] = GameConfig.gameInfoLines[4];
                info[5] = GameConfig.gameInfoLines[5] + GameMIDlet.current.getAppProperty("Corp-URL");
                info[6] = GameConfig.gameInfoLines[6];
                info[7] = GameConfig.gameInfoLines[7];

                popup.setLines(info, GameConfig.popupSize[0], GameConfig.popupSize[1]);
                popup.open((short)2, (short)5, -1, -1,
                        0, 0, 240, 273);
            } else if (menuAction == 5) {
                // State and nextState are set before the request, so the screen still fades and
                // leaves if the request throws. The popup shows first, because paint serves an
                // open popup before any state.
                state = 22;
                nextState = 50;  // 開啟 URL 連結
                try {
                    GameMIDlet.current.platformRequest(GameMIDlet.current.getAppProperty("Corp-URL"));
                }
                catch (Exception e) {
                    e.printStackTrace();
                    // 顯示訊息
                    popup.setText("您的手機未開通網路或是無法連線，請檢查手機和網路設定是否正確。",
                            GameConfig.popupSize[0], GameConfig.popupSize[1]);
                    // 顯示提示
                    popup.open((short)2, (short)5, -1, -1,
                            0, 0, 240, 273);
                }
            } else if (menuAction == 6) {
                // Leaves for state 50 after the fade, without any platform request.
                state = 22;
                nextState = 50;
            }
        }
    }

    /**
     * Slot i sits at menuBaseY + (h + menuGap) * i, and menuBaseY is menuPos[1] - h - menuGap, so
     * slot 1 lands exactly on menuPos[1]. With h 20, a gap of 1 and menuPos[1] 200, slots 0, 1 and
     * 2 sit at 179, 200 and 221. Drawing is clipped to clipRect, so only the slot-1 window shows.
     */
    private void paintMenu(Graphics g) {
        // 選單繪製
        bufferGraphics.setClip(clipRect.x, clipRect.y,
                clipRect.width, clipRect.height);
        // Idle: only slot 1 is drawn, unshifted.
        if (menuScrollTarget == 0) {
            for (int i = 1; i < 2; i++) {
                menu.setPosition(menu.getX(), menuBaseY +
                        (menu.getHeight() + menuGap) * i);
                // With a seven-frame strip and i at most 2, the first branch is not taken, and
                // menuFrames[i] gives the frame.
                menu.setFrame((i >= menu.getRawFrameCount() ?
                        menuFrames[i - menu.getRawFrameCount() - 1] : menuFrames[i]));
                menu.paint(g);
            }
        } else if (menuScrollTarget < 0) {
            for (int i = 1; i < 3; i++) {
                menu.setPosition(menu.getX(), menuBaseY +
                        (menu.getHeight() + menuGap) * i + menuOffset);
                menu.setFrame((i >= menu.getRawFrameCount() ?
                        menuFrames[i - menu.getRawFrameCount() - 1] : menuFrames[i]));
                menu.paint(g);
            }
            // Completion is detected here once step has made menuOffset equal the target. The
            // order array is then replaced with animator.rotateLeft's result and both values
            // return to 0, so the next paint draws the idle branch.
            if (menuOffset == menuScrollTarget) {
                menuOffset = 0;
                menuScrollTarget = 0;
                menuFrames = animator.rotateLeft(menuFrames);
            }
        } else {
            // Scrolling after UP: slots 1 and 0 move by the positive offset, so slot 0 slides down
            // into the window.
            for (int i = 1; i >= 0; i--) {
                menu.setPosition(menu.getX(), menuBaseY +
                        (menu.getHeight() + menuGap) * i + menuOffset);
                menu.setFrame((i >= menu.getRawFrameCount() ?
                        menuFrames[i - menu.getRawFrameCount() - 1] : menuFrames[i]));
                menu.paint(g);
            }
            if (menuOffset == menuScrollTarget) {
                menuOffset = 0;
                menuScrollTarget = 0;
                menuFrames = animator.rotateRight(menuFrames);
            }
        }
        // Restores the full-buffer clip, so the arrows and later drawing are not cut to the menu
        // window.
        bufferGraphics.setClip(0, 0, buffer.getWidth(), buffer.getHeight());
    }

    @Override
    public final byte getNextState() {
        return nextState;
    }

    /**
     * Starts fully black at alpha 255 and subtracts 25 per step, so the title shows through
     * overlays of alpha 255, 230, …, 30 across ten frames, with the title repainted under each.
     */
    private void fadeFromBlack(Graphics g, int steps) {
        int color = 0xFF000000;
        int alpha = 0xFF;
        for (int i = 0; i < steps; i++) {
            paintTitle(g);
            fillBuffer(g, fadeBuffer, color);
            GameScreen.instance.flushFrame();
            alpha -= 255 / steps;
            color = (alpha << 24) + 0x000000;
        }
    }

    @Override
    public final void onEvent(int eventId) {
        // Events 10 and 11 reapply the volume from app.volume; all others are ignored.
        switch (eventId) {
            case 10:
            case 11:
                music.setVolume(app.volume);
                break;
        }
    }

    @Override
    public final boolean update() {
        frameTick++;  // 累加畫格計數
        if (frameTick > frameInterval) {
            frameTick = 0;
            // An open popup takes the keys first; the menu reads keys only in state 2.
            if (popup.showing) {
                popup.update(app.keyStates, app.keyCode);
            } else {
                switch(state) {
                    case 2:  // 等待
                        handleKey(app.keyStates, app.keyCode);  // 處理按鍵
                        break;
                }
            }
        }
        return false;
    }

    @Override
    public final boolean paint(Graphics g) {
        if (popup.showing) {
            // The title scene is not redrawn here: the popup renders into the buffer, and the
            // whole buffer is then copied to the screen.
            popup.render(bufferGraphics);
            g.drawImage(buffer, app.offsetX, app.offsetY, Graphics.TOP | Graphics.LEFT);
        } else if (overlay != null) {
            overlay.paint(g);
        } else {
            switch (state) {
                case 2:
                    paintTitle(g);
                    GameScreen.instance.requestRedraw();
                    break;
                case 20:
                    // The whole fade runs inside this call before state becomes 2, so keys reach
                    // handleKey only after it ends.
                    fadeFromBlack(g, 10);
                    state = 2;
                    break;
                case 22:
                    fadeToBlack(g, 10);
                    // State 6 lets the next step call finish the screen.
                    state = 6;
                    break;
            }
        }
        return false;
    }

    @Override
    public final boolean step() {
        // 正在使用彈出面板不作處理
        if (!popup.showing) {
            if (state == 2) {  // 等待
                if (scrollTick++ > scrollInterval) {
                    scrollTick = 0;
                    cloud1.setPosition(cloud1.getX() - 1, cloud1.getY());
                    cloud2.setPosition(cloud2.getX() - 1, cloud2.getY());
                    cloud3.setPosition(cloud3.getX() - 2, cloud3.getY());
                    // A cloud fully past the left edge (x below -width) reappears at width + 240,
                    // past the right edge. cloud3 moves 2 px per move, twice as fast as the
                    // others.
                    if (cloud1.getX() < -cloud1.getWidth()) {
                        cloud1.setPosition(cloud1.getWidth() + 240, cloud1.getY());
                    }
                    if (cloud2.getX() < -cloud2.getWidth()) {
                        cloud2.setPosition(cloud2.getWidth() + 240, cloud2.getY());
                    }
                    if (cloud3.getX() < -cloud3.getWidth()) {
                        cloud3.setPosition(cloud3.getWidth() + 240, cloud3.getY());
                    }
                }
                // 更新選項的動畫
                if (menuOffset != menuScrollTarget) {
                    // The offset moves by Animator.scrollStep on each step until it equals the
                    // target; paintMenu then resets both values.
                    menuOffset += Animator.scrollStep(
                            menuOffset, menuScrollTarget);
                }
            } else if (state == 6) finish();  // 結束
        }
        return false;
    }

    @Override
    public final boolean isDone() {
        // Reads the inherited finished field, which finish sets once step sees state 6.
        return this.finished;
    }

    private void finish() {
        finished = true;  // 結束狀態
        music.stop();
    }
}
