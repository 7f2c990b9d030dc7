/*
 * An in-game overlay with four modes: a four-item pause menu, a scrolling text panel, a yes/no
 * message box and a volume slider, chosen by mode and subMode. A caller opens it with open, then
 * calls update with key states and key code and render with a Graphics on each frame while showing
 * is true. Closing only clears showing and restores the clip given to open. The menu leads into
 * the other modes and also watches direction keys for two fixed sequences, whose flags applyFlags
 * later spends on a Role.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

public final class OptionPanel
{
    /**
     * Chooses the input handler in update and the painting in render; any other value gets
     * neither.
     */
    private short mode; // 1: pause menu, 2: text panel, 3: messagebox, 4: sliderbox

    /**
     * Top-left given to open; -1 for both asks applyMode to centre the text panel or bottom-align
     * the frame.
     */
    private short originX;
    private short originY;

    /**
     * In the menu 0 to 3 (0 closes, 1 volume, 2 help, 3 message box); in the yes/no box 0 or 1.
     */
    public short selectedIndex = 0;

    private Sprite frameSprite;
    private Sprite itemSprite;
    private Sprite volumeSprite;
    private Sprite volumeMarkSprite;
    private Sprite arrowSprite;
    private Sprite messageSprite;
    private Sprite yesNoSprite;

    /**
     * Positions of the yes and no buttons relative to the frame sprite.
     */
    private short[][] yesNoOffsets = {{35, 55}, {67, 55}};

    /**
     * 0 to 5, each step worth 20 volume units.
     */
    private short volumeLevel = 0;

    // for text box
    private String lines[]; // to be scrolled
    /**
     * Scratch list used while wrapping text, emptied again once lines is built.
     */
    private Vector lineBuffer;
    private short scrollOffset = 0;
    /**
     * Recomputed from the panel height by setText and setLines.
     */
    private short visibleLineCount = 10; // lines to be displayed at once
    private short lineHeight = 15;
    private byte scrollDelay = 3;
    private byte scrollTimer = 0;
    // for both text and messege box
    private short[] textColor = {26, 112, 174};
    private short panelWidth = 0;
    private short panelHeight = 0;

    /**
     * Set when handleMenuInput completes patternA or patternB; applyFlags uses and clears them.
     */
    private boolean sequenceADone = false;
    private boolean sequenceBDone = false;
    /**
     * Values are the direction codes handleMenuInput stores in lastDirection: 8 up, 2 down, 4
     * left, 6 right.
     */
    private final byte[] patternA = {8, 8, 2, 2, 4, 6, 4, 6, 2, 8};
    private final byte[] patternB = {4, 6, 4, 6, 4,4,4,2,8};
    /**
     * Pattern entries matched so far; reset when the menu opens.
     */
    private byte matchA = 0;
    private byte matchB = 0;

    private byte lastDirection = 0;

    /**
     * Graphics from the constructor; applyMode and closePanel change its clip, and the panel
     * background is drawn through it.
     */
    private Graphics graphics = null;

    public boolean showing = false;
    /**
     * Clip to restore on close, stored by open as x, y, width, height.
     */
    private short[] clipRect = {0,0,0,0};
    /**
     * update handles input only when frameCounter exceeds this value.
     */
    private short frameInterval = 1;
    private short frameCounter = 0;

    public short subMode = 0; // 1, 2: message frames, 4: volume slider, 5: text panel

    public SaveData saveData;

    /**
     * Frame counts follow how each sheet is split: items 8 frames stacked, message 2, yes/no 4,
     * volume marks 5 side by side, arrow 2, with paintText using 0 for up and 1 for down. A failed
     * load is only printed, so the matching sprite stays null.
     */
    private void loadImages () {

        try {

            Image imgTemp = Image.createImage("/images/ing_menu.png");
            frameSprite = new Sprite(imgTemp, imgTemp.getWidth(), imgTemp.getHeight());

            imgTemp = Image.createImage("/images/ing_menuw.png");
            itemSprite = new Sprite(imgTemp, imgTemp.getWidth(), imgTemp.getHeight()/8);

            imgTemp = Image.createImage("/images/msg.png");
            messageSprite = new Sprite(imgTemp, imgTemp.getWidth(), imgTemp.getHeight()/2);

            imgTemp = Image.createImage("/images/yesno.png");
            yesNoSprite = new Sprite(imgTemp, imgTemp.getWidth(), imgTemp.getHeight()/4);

            imgTemp = Image.createImage("/images/volume.png");
            volumeSprite = new Sprite(imgTemp, imgTemp.getWidth(), imgTemp.getHeight());

            imgTemp = Image.createImage("/images/volume_mark.png");
            volumeMarkSprite = new Sprite(imgTemp, imgTemp.getWidth()/5, imgTemp.getHeight());

            imgTemp = Image.createImage("/images/arrow_small.png");
            arrowSprite = new Sprite(imgTemp, imgTemp.getWidth()/2, imgTemp.getHeight());

            imgTemp = null;
            System.gc();

        } catch (IOException e) {
            System.err.println("Failed loading images in InjectScreen");
        } catch (Exception Ex) {
            Ex.printStackTrace();
        }
    }

    /**
     * The stored Graphics is the one whose clip applyMode and closePanel change; render draws into
     * whatever Graphics it is passed.
     */
    public OptionPanel(Graphics _g, SaveData _saveData)
    {
        graphics = _g;

        saveData = _saveData;
        lineBuffer = new Vector();

        loadImages();
    }

    /**
     * Up and down wrap the selection over 0 to 3, so up from 0 goes to 3. The checks are
     * exclusive, so up wins over any other key held at once. Fire acts on the selection and leaves
     * lastDirection at 0, so it never counts toward a key sequence.
     */
    private void handleMenuInput(int _keyStates, int _code)
    {
        lastDirection = 0;
        if ((_keyStates & GameCanvas.UP_PRESSED) != 0) {
            selectedIndex--;
            if (selectedIndex < 0) {
                selectedIndex = 3;
            }
            lastDirection = 8;
        }
        else if ((_keyStates & GameCanvas.DOWN_PRESSED) != 0) {
            selectedIndex++;
            if (selectedIndex > 3) {
                selectedIndex = 0;
            }
            lastDirection = 2;
        }
        else if ((_keyStates & GameCanvas.LEFT_PRESSED) != 0) {
            lastDirection = 4;
        }
        else if ((_keyStates & GameCanvas.RIGHT_PRESSED) != 0) {
            lastDirection = 6;
        }
        else if ((_keyStates & GameCanvas.FIRE_PRESSED) != 0 ) {
            if (selectedIndex == 0) {
                // close the menu
                closePanel();
            }
            else if (selectedIndex == 1) {
                // volume slider
                mode = 4;
                subMode = 4;
                applyMode();
            }
            else if (selectedIndex == 2) {
                // help text panel
                mode = 2;
                subMode = 5;
                // Help text is wrapped only on the first request and reused afterwards.
                if (lines == null) {
                    setLines(GameConfig.helpLines, 128, 128);
                }
                applyMode();
            }
            else if (selectedIndex == 3) {
                // message box
                mode = 3;
                subMode = 2;
                applyMode();
            }
        }

        // track direction key sequences
        if (lastDirection > 0) {
            // A mismatching key may itself start the pattern again.
            if (patternA[matchA] == lastDirection) {
                matchA++;
            } else {
                matchA = (byte) ((patternA[0] == lastDirection) ? 1 : 0);
            }
            if (patternB[matchB] == lastDirection) {
                matchB++;
            } else {
                matchB = (byte) ((patternB[0] == lastDirection) ? 1 : 0);
            }
            // Reaching the pattern length sets the flag and restarts the count; patternB has 9
            // entries, so its ninth correct key in a row sets sequenceBDone.
            if (matchA == patternA.length) {
                sequenceADone = true;
                matchA = 0;
            }
            if (matchB == patternB.length) {
                sequenceBDone = true;
                matchB = 0;
            }
        }
    }

    /**
     * For yes, frame 0 marks it chosen and frame 2 not chosen; for no, frame 1 is chosen and frame
     * 3 not.
     */
    private void paintYesNo(Graphics _g)
    {
        // yes sprite
        yesNoSprite.setPosition(frameSprite.getX() + yesNoOffsets[0][0], frameSprite.getY() + yesNoOffsets[0][1]);
        if (selectedIndex == 0) {
            yesNoSprite.setFrame(0);
        }
        else {
            yesNoSprite.setFrame(2);
        }
        yesNoSprite.paint(_g);

        // no sprite
        yesNoSprite.setPosition(frameSprite.getX() + yesNoOffsets[1][0], frameSprite.getY() + yesNoOffsets[1][1]);
        if (selectedIndex == 0) {
            yesNoSprite.setFrame(3);
        }
        else {
            yesNoSprite.setFrame(1);
        }
        yesNoSprite.paint(_g);
    }

    private void applyMode()
    {
        // Both -1 means no position was given: the text panel then centres on the 240x273 layout,
        // and other modes bottom-align the frame 13 pixels above the lower edge.
        if (originX == -1 && originY == -1) {
            if (subMode == 5) {
                // for panel
                originX = (short)(240 - panelWidth >> 1);
                originY = (short)(273 - panelHeight >> 1);
            } else {
                // for menu and boxes - aligned at bottom
                frameSprite.setPosition(0, 273 - frameSprite.getHeight() - 13);
            }
        } else {
            // A given origin places the frame sprite for every mode.
            frameSprite.setPosition(originX, originY);
        }

        switch (mode) {
            case 1:
                // Opening the menu resets the selection and any partly entered key sequence.
                selectedIndex = 0;
                matchA = 0;
                matchB = 0;
                break;
            
            case 4:
                switch (subMode) {
                    case 4:
                        volumeSprite.setPosition(frameSprite.getX() + 33, frameSprite.getY() + 26);
                        // Slider steps are 20 apart, so a volume of 60 gives level 3.
                        volumeLevel = (short)(saveData.volume / 20);
                        break;
                }

                break;
            
            case 3:
                selectedIndex = 0;
                messageSprite.setPosition(frameSprite.getX() + 31, frameSprite.getY() + 15);
                switch (subMode) {
                    case 1:
                        messageSprite.setFrame(0);
                        break;
                    case 2:
                        messageSprite.setFrame(1);
                        break;
                }
                break;
            
            case 2:
                // The panel is drawn here once, as a white fill and a three-pixel border from
                // three nested rectangles 5 pixels in. The clip stays on the panel for paintText,
                // and the early return skips the frame clip below.
                graphics.setClip(originX, originY, panelWidth, panelHeight);
                graphics.setColor(250, 250, 250);
                graphics.fillRect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
                graphics.setColor(textColor[0], textColor[1], textColor[2]);
                for (int i = 0; i < 3; i++) {
                    graphics.drawRect(graphics.getClipX() + 5 - i, graphics.getClipY() + 5 - i, graphics.getClipWidth() - 10 + i*2, graphics.getClipHeight() - 10 + i*2);
                }
                // The arrow keeps this x; paintText moves it only vertically.
                arrowSprite.setPosition(originX + panelWidth - 15, originY + 10);
                return;

            default:
                return;
        }

        // Clipping to the frame keeps later painting inside it until closePanel restores the saved
        // clip.
        graphics.setClip(frameSprite.getX(), frameSprite.getY(), frameSprite.getWidth(), frameSprite.getHeight());
    }

    /**
     * Down is clamped so the last screen stays full: with 12 lines and 6 visible, scrollOffset
     * stops at 6, and with fewer lines than fit it stays 0. Fire or the right soft key close the
     * panel only when neither left nor right is held.
     */
    private void handleScrollInput(int _keyStates, int _code)
    {
        if ((_keyStates & GameCanvas.UP_PRESSED) != 0) {
            scrollOffset--;
            if (scrollOffset < 0) {
                scrollOffset = 0;
            }
        }
        else if ((_keyStates & GameCanvas.DOWN_PRESSED) != 0) {
            scrollOffset++;
            if (scrollOffset + visibleLineCount > lines.length) {
                scrollOffset--;
            }
        }
        else if ((_keyStates & GameCanvas.LEFT_PRESSED) == 0 &&
                 (_keyStates & GameCanvas.RIGHT_PRESSED) == 0 &&
                 ((_keyStates & GameCanvas.FIRE_PRESSED) != 0 ||
                 (_code == GameConfig.KEY_RIGHT_SOFT))) {
            closePanel();
        }
    }

    /**
     * Stacks the four entries down the frame; frame i is an entry's plain form and i + 4 its
     * selected form.
     */
    private void paintItems(Graphics _g)
    {
        for (int i = 0; i < 4; i++) {
            itemSprite.setPosition(frameSprite.getX() + 33, frameSprite.getY() + 3 + itemSprite.getHeight() * i);
            if (selectedIndex == i) {
                itemSprite.setFrame(i+4);
            }
            else {
                itemSprite.setFrame(i);
            }

            itemSprite.paint(_g);
        }
    }

    /**
     * Leaves mode as it was, so callers must check showing to know the panel is closed.
     */
    private void closePanel()
    {
        showing = false;
        graphics.setClip(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
    }

    /**
     * Left and right toggle between 0 and 1, while up and down are ignored. Fire closes the box,
     * and only subMode 1 writes volume: 0 for index 0, otherwise 40. A soft key picks an index and
     * closes the box, and any other key leaves it open.
     */
    private void handleOptionInput(int _keyStates, int _code)
    {
        if ((_keyStates & GameCanvas.UP_PRESSED) != 0 ||
            (_keyStates & GameCanvas.DOWN_PRESSED) != 0) {
            // do nothing
        }
        else if ((_keyStates & GameCanvas.LEFT_PRESSED) != 0) {
            selectedIndex++;
            if (selectedIndex > 1) {
                selectedIndex = 0;
            }
        }
        else if ((_keyStates & GameCanvas.RIGHT_PRESSED) != 0) {
            selectedIndex--;
            if (selectedIndex < 0) {
                selectedIndex = 1;
            }
        }
        else {
            if ((_keyStates & GameCanvas.FIRE_PRESSED) != 0) {
                if (subMode == 1) {
                    saveData.volume = (short)((selectedIndex == 0) ? 0 : 40);

                    // Code 11 is sent after every volume write, here and in handleVolumeInput.
                    GameScreen.sendEvent(11);
                }
            } else {
                if (_code == GameConfig.KEY_RIGHT_SOFT) {
                    selectedIndex = 0;
                } else if (_code == GameConfig.KEY_LEFT_SOFT) {
                    selectedIndex = 1;
                } else {
                    return;
                }
            }
            closePanel();
        }
    }

    /**
     * Refills the area 5 pixels inside the current clip and draws up to visibleLineCount lines
     * from scrollOffset, lineHeight apart; it relies on the panel clip applyMode set.
     */
    private void paintText(Graphics _g)
    {
        graphics.setColor(250, 250, 250);
        graphics.fillRect(graphics.getClipX() + 5, graphics.getClipY() + 5, graphics.getClipWidth() - 10, graphics.getClipHeight() - 10);
        graphics.setColor(textColor[0], textColor[1], textColor[2]);
        for (int i = 0; i < visibleLineCount; i++) {
            if (scrollOffset + i >= 0 && scrollOffset + i < lines.length) {
                _g.drawString(lines[scrollOffset + i], graphics.getClipX() + 7, graphics.getClipY() + 10 + lineHeight*i, Graphics.LEFT|Graphics.TOP);
            }
        }

        // draw arrows
        if (scrollTimer++ >= scrollDelay) {
            if (scrollOffset > 0) {
                arrowSprite.setPosition(arrowSprite.getX(), graphics.getClipY() + 10);
                arrowSprite.setFrame(0);
                arrowSprite.paint(_g);
            }
            // The down arrow shows while lines remain below: with 12 lines and 6 visible, offsets
            // 0 to 5 show it and 6 does not.
            if (scrollOffset + visibleLineCount <= lines.length - 1) {
                arrowSprite.setPosition(arrowSprite.getX(), graphics.getClipY() + graphics.getClipHeight() - 15);
                arrowSprite.setFrame(1);
                arrowSprite.paint(_g);
            }

            if (scrollTimer >= scrollDelay*2) {
                scrollTimer = 0;
            }
        }
    }

    /**
     * Left and right step the level within 0 to 5. Each step immediately writes volume = level *
     * 20 (level 3 gives 60) and sends code 11 to the scene. The right soft key closes without
     * writing.
     */
    private void handleVolumeInput(int _keyStates, int _code)
    {
        if ((_keyStates & GameCanvas.UP_PRESSED) != 0 ||
            (_keyStates & GameCanvas.DOWN_PRESSED) != 0) {
            // do nothing
        }
        else if ((_keyStates & GameCanvas.LEFT_PRESSED) != 0) {
            volumeLevel--;
            if (volumeLevel < 0) {
                volumeLevel = 0;
            }

            saveData.volume = (short)(volumeLevel*20);
            GameScreen.sendEvent(11);
        }
        else if ((_keyStates & GameCanvas.RIGHT_PRESSED) != 0) {
            volumeLevel++;
            if (volumeLevel > 5) {
                volumeLevel = 5;
            }
            
            saveData.volume = (short)(volumeLevel*20);
            GameScreen.sendEvent(11);
        }
        else {
            // Fire writes the level again but notifies the scene only in subMode 4; fire or the
            // right soft key close, and any other key keeps the slider open.
            if ((_keyStates & GameCanvas.FIRE_PRESSED) != 0) {
                saveData.volume = (short)(volumeLevel*20);
                if (subMode == 4) {
                    GameScreen.sendEvent(11);
                }
            } else if (_code != GameConfig.KEY_RIGHT_SOFT) {
                return;
            }
            closePanel();
        }
    }

    // public methods
    public final void applyFlags(Role _role)
    {
        // Sequence A calls increaseLives twice; sequence B sets move step, attackRange, maxCount
        // and currentCount to 4 and statusFlags to 16. Each flag is cleared after use, so one
        // completed sequence applies once.
        if (sequenceADone) {
            _role.increaseLives();
            _role.increaseLives();
            sequenceADone = false;
        }
        if (sequenceBDone) {
            _role.setMoveStep((short)4);
            _role.attackRange = 4;
            _role.maxCount = 4;
            _role.currentCount = 4;
            _role.statusFlags = 16;
            sequenceBDone = false;
        }
    }

    /**
     * Wraps one string into lines fitting _width in the default font and resets scrolling; null
     * leaves the current lines in place.
     */
    public final void setText(String _text, int _width, int _height)
    {
        if (_text != null) {
            String strSrc = new String(_text);
            panelWidth = (short)_width;
            panelHeight = (short)_height;
            scrollOffset = 0;
            lineHeight = (short)Font.getDefaultFont().getHeight();
            // Two lines fewer than fit are shown: a 128-high panel with a 16-pixel font shows 128
            // / 16 - 2 = 6 lines.
            visibleLineCount = (short)(panelHeight / lineHeight);
            visibleLineCount -= 2;

            lineBuffer.removeAllElements();

            int lineWidth = 0;

            for (int i = 0; i < strSrc.length(); i++) {
                lineWidth += Font.getDefaultFont().charWidth(strSrc.charAt(i));
                // Breaks before character i once the running width, including i, reaches _width
                // minus i's own width. With 6-pixel characters and a width of 128 the break comes
                // at i = 20, giving 20 characters or 120 pixels. Setting i to -1 restarts the scan
                // at 0 on the remaining text.
                if (lineWidth >= _width - Font.getDefaultFont().charWidth(strSrc.charAt(i))) {

                    lineBuffer.addElement(strSrc.substring(0,i));
                    
                    strSrc = strSrc.substring(i);

                    i = -1;
                    lineWidth = 0;
                }
            }

            if (strSrc.length() > 0) {
                lineBuffer.addElement(strSrc);
            }

            String[] temp = new String[lineBuffer.size()];

            for (int i = 0; i < lineBuffer.size(); i++) {
                temp[i] = (String)lineBuffer.elementAt(i);
            }

            lineBuffer.removeAllElements();
            lines = temp;
        }
    }

    /**
     * Works like setText, but for an array of paragraphs: each entry is wrapped on its own, so
     * every entry starts a new line.
     */
    public final void setLines(String[] _text, int _width, int _height)
    {
        if (_text != null) {
            String[] strSrc = new String[_text.length];
            for (int j = 0; j < _text.length; j++) {
                if (_text[j] == "") {
                    strSrc[j] = "";
                } else {
                    strSrc[j] = new String(_text[j]);
                }
            }
            
            panelWidth = (short)_width;
            panelHeight = (short)_height;
            scrollOffset = 0;
            lineHeight = (short)Font.getDefaultFont().getHeight();
            visibleLineCount = (short)(panelHeight / lineHeight);
            visibleLineCount -= 2;

            lineBuffer.removeAllElements();
            for (int m = 0; m < strSrc.length; m++) {
                int lineWidth = 0;

                for (int i = 0; i < strSrc[m].length(); i++) {
                    lineWidth += Font.getDefaultFont().charWidth(strSrc[m].charAt(i));
                    if (lineWidth >= _width - Font.getDefaultFont().charWidth(strSrc[m].charAt(i))) {

                        lineBuffer.addElement(strSrc[m].substring(0,i));
                        
                        strSrc[m] = strSrc[m].substring(i);

                        i = -1;
                        lineWidth = 0;
                    }
                }

                // add a new sentence or line break
                if (strSrc[m].length() > 0 || strSrc[m] == "") {
                    lineBuffer.addElement(strSrc[m]);
                }
            }
            
            // convert buffer to array line
            String[] temp = new String[lineBuffer.size()];

            for (int i = 0; i < lineBuffer.size(); i++) {
                temp[i] = (String)lineBuffer.elementAt(i);
            }

            lineBuffer.removeAllElements();

            lines = temp;
        }
    }

    /**
     * Call before update and render: it sets mode, subMode and origin, saves the clip to restore
     * on close, and lays out the sprites through applyMode.
     */
    public final void open(short _state, short _subState, int _x, int _y, int _clipX, int _clipY, int _clipWidth, int _clipHeight)
    {
        mode = _state;
        subMode = _subState;
        originX = (short)_x;
        originY = (short)_y;
        clipRect[0] = (short)_clipX;
        clipRect[1] = (short)_clipY;
        clipRect[2] = (short)_clipWidth;
        clipRect[3] = (short)_clipHeight;
        showing = true;

        applyMode();
    }

    /**
     * With frameInterval 1 the counter goes 1 then 2 and resets at 2, so keys are handled on every
     * second call; the result is false in every case.
     */
    public final boolean update(int _keyStates, int _code)
    {
        frameCounter++;

        if (frameCounter > frameInterval) {
            frameCounter = 0;

            switch (mode) {
                case 1:
                    handleMenuInput(_keyStates, _code);
                    break;
                
                case 4:
                    handleVolumeInput(_keyStates, _code);
                    break;
                
                case 3:
                    handleOptionInput(_keyStates, _code);
                    break;
                
                case 2:
                    handleScrollInput(_keyStates, _code);
                    break;
            }
        }
        
        return false;
    }

    /**
     * After painting the current mode it asks GameScreen to flush this frame.
     */
    public final boolean render(Graphics _g)
    {
        switch (mode) {
            case 1:
                frameSprite.paint(_g);
                paintItems(_g);
                break;
            case 4:
                frameSprite.paint(_g);

                volumeSprite.paint(_g);

                // Each mark sits 3 pixels past the previous one and uses frame i, so level 5 draws
                // all five frames of the mark sheet.
                if (volumeLevel > 0) {
                    for (int i = 0; i < volumeLevel; i++) {
                        volumeMarkSprite.setPosition(volumeSprite.getX() + 24 + (volumeMarkSprite.getWidth() + 3)*i, volumeSprite.getY() + 21);
                        volumeMarkSprite.setFrame(i);
                        volumeMarkSprite.paint(_g);
                    }
                }
                break;

            case 3:
                frameSprite.paint(_g);
                messageSprite.paint(_g);
                paintYesNo(_g);
                break;

            case 2:
                paintText(_g);
                break;
        }

        GameScreen.instance.requestRedraw();

        return false;
    }
}
