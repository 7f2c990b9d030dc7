/*
 * Plays a story scene, showing each segment of a script as typewriter text under an animated Role.
 * The scene is drawn into a 240x273 back buffer and copied to the screen at the context offset.
 * onEvent picks the script and loads its segment; step types characters and animates the Role, and
 * paint draws according to state. update periodically polls keys that turn pages, advance segments
 * or answer the retry prompt. Confirming the last segment sets state 9, so the next step calls
 * finish, and getNextState then reports the result code. onEvent must select a script before the
 * first step or paint, since typing and drawing use script and stage.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

public final class StoryScene extends Screen {
	private Graphics graphics = null;

	private Screen pendingScene = null;

	/**
	 * Highlighted answer of the retry prompt: 1 leads to result 4 with maxBombs reset to 3, 0
	 * leads to result 2.
	 */
	private byte selection = 1;

	private OptionPanel overlay;

	private Role stage;

	private byte blinkTimer = 0;

	private byte blinkInterval = 1;

	private Sprite arrow;

	/**
	 * Index in the current story text of the next character to type; it is not advanced when that
	 * character wraps, so the same character is typed again on the new line.
	 */
	private short charIndex = 0;

	/**
	 * Finished lines of the current page, drawn from y 195; emptied on each page turn and in
	 * loadStory.
	 */
	private Vector lines;

	private StringBuffer currentLine;

	private short lineStart = 0;

	private String[] storyTexts = {
			"今天真是一個風和日麗的好天氣！咦？天空中怎麼會有一架奇怪的飛行船呢？它在商店街的上空，不斷環繞飛行著....呀～這不好的預感是怎麼回事啊....... ",
			"原來是傳說中駕著飛行船的搗蛋外星人！他們總是調皮的到處惡作劇！把商店街弄得亂七八糟，可是他們的拿手好戲！唉呀！這下居民們該怎麼辦啊？ ",
			"就在危機的時刻，OPEN小將變身成轟炸超人，勇敢地挺身而出！並且拿出王店長特製的汽水炸彈！哈哈！調皮搗蛋的外星人，一個都別想逃！ ",
			"OPEN小將順利打倒第一關的搗蛋外星人嚕！邁向第二關前進吧！加油加油！！ ",
			"勇敢的OPEN小將，終於闖進第三關了耶！繼續保持前兩關的實力，就能將討厭的搗蛋外星人通通趕回搗蛋星球囉！ ",
			"哇！恭喜OPEN小將成功打贏搗蛋外星人！並將他們通通送回搗蛋星球！商店街又恢復平日的乾淨與和諧囉！真是可喜可賀！ ",
			"喔哦！真糟糕，OPEN小將不小心失敗了。下次一定要打倒它們唷！ " };

	private String[] storyFileNames = {
			"story01",
			"story02",
			"story03",
			"story04",
			"story05",
			"story06",
			"story07" };

	private String[] midiFiles = {
			"story.mid",
			"story.mid",
			"story.mid",
			"story.mid",
			"story.mid",
			"story.mid",
			"story.mid" };

	/**
	 * Position within script of the segment being shown.
	 */
	private byte segment = 0;

	/**
	 * Scene phase: 4 types text, 6 waits at a full page, 7 waits after the last character, 9 ends
	 * on the next step; 1, 2 and 3 are transitions handled in paint.
	 */
	private byte state = 0;

	private Image frameImage;

	/**
	 * Value given by getNextState: 0 while the story runs, then 4, or 2 after the lose script or a
	 * 0 answer on the retry prompt.
	 */
	private byte result = 0;

	private SaveData context;

	private Font font;

	/**
	 * Indices into storyTexts, storyFileNames and midiFiles, one per segment; handleInput compares
	 * it by reference to tell which script is running.
	 */
	private byte[] script;

	/**
	 * 256 ARGB values, one 16x16 tile, reused by fillRows for the fades.
	 */
	private int[] rowBuffer;

	private Sprite againSprite;

	private Sprite choiceSprite;

	/**
	 * The opening script has three segments; each of the others has one.
	 */
	private byte[] startScript = {0, 1, 2};

	private byte[] battleScript = {3};

	private byte[] winScript = {4};

	private byte[] loseScript = {5};

	private byte[] retryScript = {6};

	public Graphics backGraphics;

	public SoundPlayer bgm;

	/**
	 * Starting in state 4 means typing begins at the first step once onEvent has loaded a script.
	 */
	public StoryScene(Graphics g, SaveData cs) {
		state = 4;
		graphics = g;
		context = cs;
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		graphics.setFont(font);
		rowBuffer = new int[256];
		initBuffers();
	}

	/**
	 * Any failure here is printed and swallowed, leaving the arrow and back buffer null.
	 */
	private void initBuffers() {
		StringBuffer stringBuffer = new StringBuffer();
		try {
			Image image = Image.createImage("/images/arrow_small.png");
			// The arrow image holds two frames side by side; it sits 5 pixels in from the bottom
			// right corner of the buffer.
			arrow = new Sprite(
					image,
					image.getWidth() / 2,
					image.getHeight());
			arrow.setPosition(
					240 - arrow.getWidth() - 5,
					273 - arrow.getHeight() - 5);
			arrow.setFrame(1);
			lines = new Vector();
			currentLine = new StringBuffer();
			frameImage = Image.createImage(240, 273);
			backGraphics = frameImage.getGraphics();
			backGraphics.setFont(font);
			stringBuffer.delete(0, stringBuffer.length());
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Keys are acted on only when neither UP nor DOWN is held.
	 */
	private void handleInput(int keys, int extra) {
		if (pendingScene != null) {
			pendingScene.update();
		} else if ((keys & GameCanvas.UP_PRESSED) == 0 && (keys & GameCanvas.DOWN_PRESSED) == 0) {
			if ((keys & GameCanvas.LEFT_PRESSED) != 0) {
				// LEFT and RIGHT both flip selection between 0 and 1, and only on the end-of-text
				// state.
				if (state == 7 && ++selection > 1) {
					selection = 0;
				}
			} else if ((keys & GameCanvas.RIGHT_PRESSED) != 0) {
				if (state == 7 && ++selection > 1) {
					selection = 0;
				}
			} else if ((keys & GameCanvas.FIRE_PRESSED) != 0) {
				// Clearing the lines and returning to state 4 continues typing from charIndex on a
				// fresh page.
				if (state == 6) {
					lines.removeAllElements();
					state = 4;
				} else if (state == 7) {
					int nextResult = 4;
					// The first confirm still has text lines, so it reloads in state 7, which
					// builds the yes/no prompt and clears the lines. The second confirm chooses:
					// selection 1 gives result 4 with maxBombs 3, and 0 gives result 2.
					if (script == retryScript) {
						if (lines.size() > 0) {
							loadStory();
							return;
						} else {
							state = 9;
							if (selection == 1) {
								context.maxBombs = 3;
							} else {
								nextResult = 2;
							}
						}
					} else {
						// With the opening script, segments 0, 1 and 2 each reload and retype;
						// after segment 2, segment becomes 3, equal to the script length, so the
						// scene ends with result 4.
						segment = (byte) (segment + 1);
						if (segment < script.length) {
							loadStory();
							state = 4;
							return;
						} else if (script == loseScript) {
							state = 9;
							nextResult = 2;
						} else {
							state = 9;
						}
					}
					result = (byte) nextResult;
				}
			}
		}
	}

	/**
	 * Applies every record attached to the Role's current frame to the Role, choosing the call by
	 * record type; records of other types, and a null Role, are skipped.
	 */
	private static void runEvents(Role sprite) {
		if (sprite != null) {
			Vector vector = sprite.frames[sprite.frameIndex].entries;
			if (vector != null && vector.size() > 0) {
				for (int i = 0; i < vector.size(); i++) {
					Object record = vector.elementAt(i);
					if (record instanceof ValueRecord) {
						((ValueRecord) record).applyTo(sprite);
					} else if (record instanceof FrameOffset) {
						((FrameOffset) record).applyToPlayer(sprite);
					} else if (record instanceof EventTrigger) {
						((EventTrigger) record).applyTo(sprite);
					} else if (record instanceof ToggleRecord) {
						((ToggleRecord) record).applyTo(sprite);
					}
				}
			}
		}
	}

	/**
	 * Redraws the whole buffer on each call: black fill, Role, white text, then either the retry
	 * prompt or the blinking arrow.
	 */
	private void drawScene(Graphics g) {
		backGraphics.setColor(0, 0, 0);
		backGraphics.fillRect(0, 0, frameImage.getWidth(), frameImage.getHeight());
		stage.paint(backGraphics);
		backGraphics.setColor(255, 255, 255);
		if (lines.size() == 0) {
			backGraphics.drawString(currentLine.toString(), 10, 195, Graphics.TOP | Graphics.LEFT);
		} else {
			for (int lineIndex = 0; lineIndex < lines.size(); lineIndex++) {
				backGraphics.drawString(
						(String) lines.elementAt(lineIndex),
						10,
						195 + (font.getHeight() + 2) * lineIndex,
						Graphics.TOP | Graphics.LEFT);
				// The unfinished currentLine goes one row below the last finished line; with font
				// height 13, rows fall at 195, 210, 225 and so on.
				if (lineIndex == lines.size() - 1) {
					backGraphics.drawString(
							currentLine.toString(),
							10,
							195 + (lineIndex + 1) * (font.getHeight() + 2),
							Graphics.TOP | Graphics.LEFT);
				}
			}
		}
		if (choiceSprite != null && againSprite != null) {
			againSprite.paint(backGraphics);
			// The yes/no image has four frames; the left option at x 95 uses frame 2 when
			// selection is 1 and frame 0 otherwise, so the highlight follows selection.
			if (selection == 1) {
				choiceSprite.setFrame(2);
			} else {
				choiceSprite.setFrame(0);
			}
			choiceSprite.setPosition(
					95,
					againSprite.getY() + againSprite.getHeight() + 20);
			choiceSprite.paint(backGraphics);
			if (selection == 1) {
				choiceSprite.setFrame(1);
			} else {
				choiceSprite.setFrame(3);
			}
			// The right option is placed from the left one's x, at 95 + 50 - frame width, and uses
			// frame 1 or 3.
			choiceSprite.setPosition(
					choiceSprite.getX() + 50 - choiceSprite.getWidth(),
					againSprite.getY() + againSprite.getHeight() + 20);
			choiceSprite.paint(backGraphics);
		} else if (state == 6 || state == 7) {
			arrow.paint(backGraphics);
		}
		g.drawImage(
				frameImage,
				context.offsetX,
				context.offsetY,
				Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * The scene is not redrawn between steps, so each translucent black layer covers the previous
	 * ones; with 10 steps the layer alpha runs 0, 25, 50, ..., 225.
	 */
	private void fadeToBlack(Graphics g, int steps) {
		int value = 0;
		for (int step = 0; step < steps; step++) {
			fillRows(g, rowBuffer, value);
			GameScreen.instance.flushFrame();
			// raise the alpha byte by one step
			value = ((value >> 24) +
					(255 / steps) << 24) + 0;
		}
	}

	// Covers the screen with 16x16 tiles of the given ARGB color.
	private void fillRows(Graphics g, int[] buffer, int color) {
		short width = context.screenWidth;
		short height = context.screenHeight;
		// The tile is refilled only when the color changes; a new int array holds 0, so the
		// transparent first fade step draws without refilling.
		if (buffer[0] != color) {
			for (int idx = buffer.length - 1; idx >= 0; idx--) {
				buffer[idx] = color;
			}
		}
		// Tiles cover the screenWidth x screenHeight area in 16-pixel steps, so the last row and column
		// may extend past it.
		for (int row = 0; row < height; row += 16) {
			for (int col = 0; col < width; col += 16) {
				g.drawRGB(buffer, 0, 16, col, row, 16, 16, true);
			}
		}
	}

	/**
	 * Loads the Role for script[segment] and resets the typing counters and text, so the segment
	 * starts from its first character.
	 */
	private void loadStory() {
		try {
			// The music starts only with segment 0, once, and loops until finish.
			if (segment == 0 && bgm == null) {
				bgm = new SoundPlayer(
						"/sounds/" + midiFiles[script[0]],
						"audio/midi");
				bgm.setLooping(true);
				bgm.setVolume(context.volume);
				bgm.play(1);
			}
			stage = new Role(
					"/file/illu/newsprite/",
					"/file/" + storyFileNames[script[segment]]);
			// Subtraction binds tighter than the shift, so this centers the Role: a 200-pixel-wide
			// sprite gets x = (240 - 200) >> 1 = 20.
			stage.screenX = (short) (240 - stage.sprite.width >> 1);
			stage.screenY = (short) (273 - stage.sprite.height >> 1);
			// The prompt images are created only when the retry script is reloaded from state 7,
			// which is the first confirm in handleInput.
			if (state == 7 && script == retryScript) {
				Image image = Image.createImage("/images/again.png");
				againSprite = new Sprite(
						image,
						image.getWidth(),
						image.getHeight());
				image = Image.createImage("/images/yn.png");
				choiceSprite = new Sprite(
						image,
						image.getWidth(),
						image.getHeight() / 4);
				againSprite.setPosition(
						240 - againSprite.getWidth() >> 1,
						stage.screenY + stage.sprite.height + 10);
				choiceSprite.setPosition(
						95,
						againSprite.getY() + againSprite.getHeight() + 20);
			}
			charIndex = 0;
			lineStart = 0;
			lines.removeAllElements();
			currentLine.delete(0, currentLine.length());
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same as fadeToBlack in reverse: the alpha runs 255, 230, ..., 30 over the scene, which is redrawn
	 * each frame.
	 */
	private void fadeFromBlack(Graphics g, int steps) {
		int value = -16777216;
		for (int i = 0; i < steps; i++) {
			drawScene(g);
			fillRows(g, rowBuffer, value);
			GameScreen.instance.flushFrame();
			// value >> 24 is the alpha as a signed byte: from -16777216 (0xFF000000) it gives -1,
			// minus 25 gives -26, and shifting back gives alpha 230.
			value = ((value >> 24) - (255 / steps) << 24) + 0;
		}
	}

	// Types the next character, wrapping lines wider than 200 pixels.
	private void typeNextChar() {
		currentLine.append(storyTexts[script[segment]].charAt(charIndex));
		String currentStr = currentLine.toString();
		if (font.stringWidth(currentStr) > 200) {
			currentLine.deleteCharAt(currentLine.length() - 1);
			lines.addElement(currentLine.toString());
			currentLine.delete(0, currentLine.length());
			// Each line takes font height + 2; with height 13, four lines need 60, more than 50,
			// so the fourth line fills the page and typing waits in state 6.
			if (lines.size() * (font.getHeight() + 2) > 50) {
				lines.lastElement();
				lineStart = (short) (charIndex - lineStart);
				state = 6;
			}
		} else {
			charIndex = (short) (charIndex + 1);
			// Reaching the end of the text moves to state 7; the text stays on screen until FIRE.
			if (charIndex == storyTexts[script[segment]].length()) {
				state = 7;
			}
		}
		// The Role animates on every typing step, just as in states 6 and 7.
		runEvents(stage);
		stage.tick();
	}

	/**
	 * Stops the music, if any was started, and marks the scene done for isDone.
	 */
	private void finish() {
		if (bgm != null) {
			bgm.stop();
		}
		super.finished = true;
	}

	@Override
	public final byte getNextState() {
		return result;
	}

	@Override
	public final void onEvent(int eventType) {
		// Each script event selects a script and loads the segment at the current segment index.
		switch (eventType) {
			case 3:
				script = startScript;
				loadStory();
				break;
			case 7:
				script = battleScript;
				loadStory();
				break;
			case 8:
				script = winScript;
				loadStory();
				break;
			case 9:
				script = loseScript;
				loadStory();
				break;
			case 6:
				script = retryScript;
				loadStory();
				break;
			case 10:
			case 11:
				// Reapplies context.volume to the music player.
				bgm.setVolume(context.volume);
				break;
		}
	}

	@Override
	public final boolean update() {
		// The blink also toggles the arrow that drawScene shows in states 6 and 7.
		blinkTimer = (byte) (blinkTimer + 1);
		// Input is polled only on blink ticks, every blinkInterval + 1 updates. Keys come from
		// context.keyStates.
		if (blinkTimer > blinkInterval) {
			blinkTimer = 0;
			arrow.setVisible(!arrow.isVisible());
			switch (state) {
				case 4:
				case 6:
				case 7:
					handleInput(context.keyStates, context.keyCode);
					break;
			}
		}
		return false;
	}

	@Override
	public final boolean paint(Graphics g) {
		// An overlay that is showing takes over painting.
		if (overlay != null && overlay.showing) {
			overlay.render(g);
			return false;
		}
		// States 4, 6 and 7 redraw and request another frame; the fade states run their whole fade
		// inside this one call, flushing each frame, then switch state.
		switch (state) {
			case 3:
				fadeToBlack(g, 10);
				state = 9;
				break;
			case 4:
				drawScene(g);
				GameScreen.instance.requestRedraw();
				return false;
			case 6:
				drawScene(g);
				GameScreen.instance.requestRedraw();
				return false;
			case 7:
				drawScene(g);
				GameScreen.instance.requestRedraw();
				return false;
			case 2:
				fadeFromBlack(g, 10);
				state = 4;
				break;
			case 1:
				state = 4;
				break;
			default:
				return false;
		}
		return false;
	}

	@Override
	public final boolean step() {
		// State 4 types one character, states 6 and 7 only animate the Role, state 9 ends the
		// scene, and other states do nothing.
		if (state != 1) {
			if (state == 4) {
				typeNextChar();
			} else if (state == 6) {
				runEvents(stage);
				stage.tick();
			} else if (state == 7) {
				runEvents(stage);
				stage.tick();
			} else if (state == 9) {
				finish();
			}
		}
		return false;
	}

	@Override
	public final boolean isDone() {
		return super.finished;
	}
}
