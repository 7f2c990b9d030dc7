/*
 * Covers the scenes around a stage: the story typing its text and asking again after game over,
 * the stage map's cursor, the pause menu in a stage, and progress across a restart. StoryScene is
 * built here and driven by calling update and step directly, with SaveData.keyStates set. Scenes
 * reached from the title run in the app's own loop and are driven with host key presses and waits.
 * Progress is arranged by saving a level with a new SaveData before Continue is chosen, and fields
 * are read by name through TitleMenuTest's get and num.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static unnamed.TitleMenuTest.DOWN;
import static unnamed.TitleMenuTest.FIRE;
import static unnamed.TitleMenuTest.LEFT;
import static unnamed.TitleMenuTest.RIGHT;
import static unnamed.TitleMenuTest.UP;
import static unnamed.TitleMenuTest.get;
import static unnamed.TitleMenuTest.num;

import android.content.Context;
import android.media.AudioManager;
import android.view.KeyEvent;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;
import java.util.stream.Stream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pelbelix.android.AppHost;
import org.pelbelix.android.EmulatorTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Story scenes, the stage map, the pause menu in a stage and saved progress across a restart. */
@RunWith(EmulatorTestRunner.class)
public class StoryMapPauseTest {

	private AppHost host;

	@Before
	public void setUp() {
		host = new AppHost();
	}

	@After
	public void tearDown() {
		host.stop();
	}

	/** Chooses Continue on the title and waits for the stage map's play phase. */
	private StageMapScreen continueToMap() {
		TitleScreen title = TitleMenuTest.title();
		// Brings up the title's entry 1, then presses fire until the title leaves state 2.
		TitleMenuTest.show(host, title, 1);
		assertTrue(host.pressUntil(FIRE, 10000, () -> num(title, "state") != 2));
		assertTrue(AppHost.waitFor(20000, () -> AppHost.scene() instanceof StageMapScreen
				&& num(AppHost.scene(), "phase") == 2));
		return (StageMapScreen) AppHost.scene();
	}

	/** Saves progress up to the level, continues and plays the stage under the map's cursor. */
	private StageScreen playStage(int level) {
		// Saving first gives Continue a record at this level to find.
		SaveData progress = new SaveData();
		progress.setCurrentLevel(level);
		progress.saveProgress();
		StageMapScreen map = continueToMap();
		// Fire on the map starts the stage; the wait then runs until the StageScreen reaches phase
		// 4.
		assertTrue(host.pressUntil(FIRE, 10000, () -> num(map, "phase") != 2));
		assertTrue(AppHost.waitFor(20000, () -> AppHost.scene() instanceof StageScreen
				&& num(AppHost.scene(), "phase") == 4));
		return (StageScreen) AppHost.scene();
	}

	/** Gives the keys to a scene built here, for the updates that read them. */
	private static void keys(Screen scene, SaveData save, int keys) {
		// Both updates see the same key mask, which is cleared afterwards so later steps see no
		// keys.
		save.keyStates = keys;
		scene.update();
		scene.update();
		save.keyStates = 0;
	}

	/** Types the story until the state, paging with fire; checks each line's width and returns what was typed. */
	private static String typeUntil(StoryScene story, SaveData save, int state) {
		StringBuilder typed = new StringBuilder();
		Font font = (Font) get(story, "font");
		while (true) {
			int now = num(story, "state");
			Vector<?> lines = (Vector<?>) get(story, "lines");
			// Lines are collected only on a full page (state 6) or at the wanted state, and each
			// must fit within 200 pixels.
			for (int i = 0; (now == 6 || now == state) && i < lines.size(); i++) {
				assertTrue(font.stringWidth((String) lines.get(i)) <= 200);
				typed.append(lines.get(i));
			}
			if (now == state) {
				// At the end state, the line still being typed is added too.
				return typed.append(get(story, "currentLine")).toString();
			}
			if (now == 6) {
				// Paging with fire moves the scene to state 4 and empties lines, so no line is
				// counted twice.
				keys(story, save, GameCanvas.FIRE_PRESSED);
				assertEquals(4, num(story, "state"));
				assertTrue(lines.isEmpty());
			}
			// Each step types more of the text.
			story.step();
		}
	}

	@Test
	public void storyTypesItsTextOverTheIllustrationPageByPage() {
		TitleMenuTest.title();
		SaveData save = new SaveData();
		Image screen = Image.createImage(240, 273);
		StoryScene story = new StoryScene(screen.getGraphics(), save);
		story.onEvent(3);
		String text = ((String[]) get(story, "storyTexts"))[0];
		// Two steps type the first two characters.
		story.step();
		story.step();
		assertEquals(text.substring(0, 2), get(story, "currentLine").toString());

		assertEquals(text, typeUntil(story, save, 7));
		story.paint(screen.getGraphics());
		int[] argb = new int[240 * 273];
		screen.getRGB(argb, 0, 240, 0, 0, 240, 273);
		Role picture = (Role) get(story, "stage");
		// The illustration's middle row must have a pixel that is not black, and the band from row
		// 195 to 240 needs over 100 pixels with every channel at 0xC0 or above.
		int pictureRow = picture.screenY + picture.sprite.height / 2, white = 0, painted = 0;
		for (int x = 0; x < 240; x++) {
			painted += (argb[pictureRow * 240 + x] & 0xffffff) != 0 ? 1 : 0;
			for (int y = 195; y < 240; y++) {
				white += (argb[y * 240 + x] & 0xc0c0c0) == 0xc0c0c0 ? 1 : 0;
			}
		}
		assertTrue("illustration", painted > 0);
		assertTrue("text", white > 100);

		// Fire at the end of the text moves to segment 1, with a new illustration and the next
		// text.
		keys(story, save, GameCanvas.FIRE_PRESSED);
		assertEquals(1, num(story, "segment"));
		assertNotSame(picture, get(story, "stage"));
		assertEquals(((String[]) get(story, "storyTexts"))[1], typeUntil(story, save, 7));
		story.bgm.stop();
	}

	@Test
	public void gameOverStoryAsksAgainYesGoesToTheMapNoToTheTitle() {
		TitleMenuTest.title();
		SaveData save = new SaveData();
		Graphics g = Image.createImage(240, 273).getGraphics();
		// Each answer gets a fresh scene that shares one SaveData, and maxBombs is put back to 5
		// after each.
		for (boolean yes : new boolean[] { true, false }) {
			StoryScene story = new StoryScene(g, save);
			story.onEvent(6);
			typeUntil(story, save, 7);
			SoundPlayer music = story.bgm;
			keys(story, save, GameCanvas.FIRE_PRESSED);
			assertNotNull("again?", get(story, "againSprite"));
			assertSame("the same music plays on", music, story.bgm);
			assertEquals(7, num(story, "state"));
			// Left rests the cursor on selection 0; right is pressed only for yes.
			keys(story, save, GameCanvas.LEFT_PRESSED);
			assertEquals(0, num(story, "selection"));
			if (yes) {
				keys(story, save, GameCanvas.RIGHT_PRESSED);
			}
			story.paint(g);
			keys(story, save, GameCanvas.FIRE_PRESSED);
			story.step();
			assertTrue(story.isDone());
			assertEquals(yes ? 4 : 2, story.getNextState());
			// Yes leaves maxBombs at 3, while No leaves it at 5.
			assertEquals(yes ? 3 : 5, save.maxBombs);
			save.maxBombs = 5;
		}
	}

	@Test
	public void stageMapCursorWalksReachedNodesFirePlaysAndRightSoftGoesBack() {
		SaveData progress = new SaveData();
		progress.setCurrentLevel(2);
		progress.saveProgress();
		StageMapScreen map = continueToMap();
		SaveData save = (SaveData) get(map, "state");
		short[] cursor = (short[]) get(map, "cursorPos"), target = (short[]) get(map, "targetPos");
		// Left to slot 0, then right through 1 to 2, the level reached; the cursor glides to the
		// target, which has moved off slot 0's node.
		assertTrue(host.pressUntil(LEFT, 10000, () -> save.saveSlot == 0));
		short[] first = target.clone();
		assertTrue(host.pressUntil(RIGHT, 10000, () -> save.saveSlot == 1));
		assertTrue(host.pressUntil(RIGHT, 10000, () -> save.saveSlot == 2));
		assertTrue(AppHost.waitFor(5000, () -> cursor[0] == target[0] && cursor[1] == target[1]));
		assertFalse(first[0] == target[0] && first[1] == target[1]);
		// Holding right for a second at the highest level reached leaves the slot at 2.
		host.hold(RIGHT, 1000);
		assertEquals(2, save.saveSlot);
		assertTrue(host.pressUntil(LEFT, 10000, () -> save.saveSlot == 1));

		// The right soft key leaves the map for the title; continuing again returns on slot 1, and
		// fire plays that slot.
		assertTrue(host.pressUntil(KeyEvent.KEYCODE_SOFT_RIGHT, 10000, () -> num(map, "phase") != 2));
		TitleMenuTest.title();
		StageMapScreen again = continueToMap();
		assertEquals(1, save.saveSlot);
		assertTrue(host.pressUntil(FIRE, 10000, () -> num(again, "phase") != 2));
		assertTrue(AppHost.waitFor(20000, () -> AppHost.scene() instanceof StageScreen));
		assertEquals(1, save.saveSlot);
	}

	@Test
	public void pauseMenuResumesSetsVolumeShowsHelpAndQuitsToTheTitleOnYes() {
		StageScreen stage = playStage(0);
		OptionPanel menu = (OptionPanel) get(stage, "ctrlMenu");
		SaveData save = (SaveData) get(stage, "save");
		int softLeft = KeyEvent.KEYCODE_SOFT_LEFT;
		assertTrue(host.pressUntil(softLeft, 10000, () -> menu.showing));
		// Fire on the first entry closes the menu with the stage still in phase 4.
		assertTrue(host.pressUntil(FIRE, 10000, () -> !menu.showing));
		assertEquals(4, num(stage, "phase"));

		assertTrue(host.pressUntil(softLeft, 10000, () -> menu.showing));
		assertTrue(host.pressUntil(DOWN, 10000, () -> menu.selectedIndex == 1));
		assertTrue(host.pressUntil(FIRE, 10000, () -> menu.subMode == 4));
		assertTrue(host.pressUntil(RIGHT, 10000, () -> save.volume == 60));
		AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		// The music stream is set to the same share of its maximum, rounded: 60 percent of a
		// maximum of 15 gives 9.
		assertEquals(Math.round(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 0.6f),
				audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertTrue(host.pressUntil(FIRE, 10000, () -> !menu.showing));

		assertTrue(host.pressUntil(softLeft, 10000, () -> menu.showing));
		assertTrue(host.pressUntil(DOWN, 10000, () -> menu.selectedIndex == 1));
		assertTrue(host.pressUntil(DOWN, 10000, () -> menu.selectedIndex == 2));
		assertTrue(host.pressUntil(FIRE, 10000, () -> menu.subMode == 5));
		// The help panel holds the help entries, rewrapped but with the same text.
		assertEquals(String.join("", GameConfig.helpLines), String.join("", (String[]) get(menu, "lines")));
		assertTrue(host.pressUntil(FIRE, 10000, () -> !menu.showing));

		// No comes first, then yes: up from entry 0 wraps to the quit entry, which opens mode 3;
		// only yes moves the cursor left to 1.
		for (boolean yes : new boolean[] { false, true }) {
			assertTrue(host.pressUntil(softLeft, 10000, () -> menu.showing));
			assertTrue(host.pressUntil(UP, 10000, () -> menu.selectedIndex == 3));
			assertTrue(host.pressUntil(FIRE, 10000, () -> num(menu, "mode") == 3));
			if (yes) {
				assertTrue(host.pressUntil(LEFT, 10000, () -> menu.selectedIndex == 1));
			}
			assertTrue(host.pressUntil(FIRE, 10000, () -> !menu.showing));
			AppHost.run(300);
			// After AppHost.run(300), yes has left the stage in phase 7, while no is back in play
			// in phase 4.
			assertEquals(yes ? 7 : 4, num(stage, "phase"));
		}
		assertTrue(AppHost.waitForScene(TitleScreen.class, 2));
	}

	@Test
	public void pauseMenuKeySequencesGiveTwoLivesAndFullPower() {
		StageScreen stage = playStage(0);
		OptionPanel menu = (OptionPanel) get(stage, "ctrlMenu");
		Role player = ((StageManager) get(stage, "manager")).target;
		int lives = player.lives;
		assertTrue(host.pressUntil(KeyEvent.KEYCODE_SOFT_LEFT, 10000, () -> menu.showing));
		// Each press of sequence A must raise matchA by one, and the last press gives two more
		// lives.
		int[] a = { UP, UP, DOWN, DOWN, LEFT, RIGHT, LEFT, RIGHT, DOWN, UP };
		for (int i = 0; i < a.length; i++) {
			int done = i + 1;
			assertTrue(host.pressUntil(a[i], 10000, done < a.length ? () -> num(menu, "matchA") == done
					: () -> player.lives == lives + 2));
		}
		// Sequence B ends with attackRange 4 and statusFlags exactly 16, with a maximum and a
		// current count of 4.
		int[] b = { LEFT, RIGHT, LEFT, RIGHT, LEFT, LEFT, LEFT, DOWN, UP };
		for (int i = 0; i < b.length; i++) {
			int done = i + 1;
			assertTrue(host.pressUntil(b[i], 10000, done < b.length ? () -> num(menu, "matchB") == done
					: () -> player.attackRange == 4 && player.statusFlags == 16));
		}
		assertEquals(4, player.maxCount);
		assertEquals(4, player.currentCount);
	}

	@Test
	public void savedProgressSurvivesAnAppRestart() throws IOException {
		TitleMenuTest.title();
		SaveData game = TitleMenuTest.save();
		game.setCurrentLevel(3);
		game.saveProgress();
		host.stop();
		// The record store shows as a file under the app's files directory, found by walking the
		// whole tree.
		try (Stream<Path> files = Files.walk(RuntimeEnvironment.getApplication().getFilesDir().toPath())) {
			assertTrue(files.anyMatch(f -> f.getFileName().toString().startsWith("openBomber_RMS")));
		}

		// A new host restarts the app; Continue opens the map with level 3 read back from the
		// store.
		host = new AppHost();
		StageMapScreen map = continueToMap();
		assertEquals(3, ((SaveData) get(map, "state")).currentLevel);
	}
}
