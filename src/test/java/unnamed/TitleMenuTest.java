/*
 * Drives the running app through AppHost with Android D-pad keys, then checks the logo splash, the
 * title menu wheel and where each menu entry leads. It reads the screens' private fields by name
 * through get and num. Each test gets a fresh AppHost from setUp, and tearDown stops it. title()
 * waits for the TitleScreen, and show() turns the wheel with turn() until the wanted entry sits in
 * menuFrames[1], where FIRE then selects it. Every wait goes through pressUntil or waitFor with a
 * limit, and a limit that runs out fails the enclosing assertTrue.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.KeyEvent;

import javax.microedition.media.MidiAudioPlayer;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pelbelix.android.AppHost;
import org.pelbelix.android.EmulatorTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The logo and the title menu of the running app, driven by its keys. */
@RunWith(EmulatorTestRunner.class)
public class TitleMenuTest {

	/**
	 * FIRE is the centre key: in the tests below it selects the shown menu entry and also closes
	 * an open popup.
	 */
	static final int UP = KeyEvent.KEYCODE_DPAD_UP, DOWN = KeyEvent.KEYCODE_DPAD_DOWN,
			LEFT = KeyEvent.KEYCODE_DPAD_LEFT, RIGHT = KeyEvent.KEYCODE_DPAD_RIGHT, FIRE = KeyEvent.KEYCODE_DPAD_CENTER;

	private AppHost host;

	@Before
	public void setUp() {
		host = new AppHost();
	}

	@After
	public void tearDown() {
		// Runs after every test, failed ones included, so a host is never left running into the
		// next test.
		host.stop();
	}

	/**
	 * Looks the field up through AppHost.field, keyed on the owner's runtime class; used for
	 * private screen state such as menuFrames, popup and state.
	 */
	static Object get(Object owner, String name) {
		return AppHost.field(owner.getClass(), owner, name);
	}

	static int num(Object owner, String name) {
		// Goes through Number, so a byte, short or int field all compare as int; a field holding
		// no Number fails with ClassCastException.
		return ((Number) get(owner, name)).intValue();
	}

	/** The game's own SaveData. */
	static SaveData save() {
		// The SaveData the running game holds, not a new one, so values the menus change (volume,
		// currentLevel, saveSlot) show up here.
		return (SaveData) AppHost.field(GameScreen.class, GameScreen.instance, "saveData");
	}

	public static TitleScreen title() {
		// Fails the test unless the scene becomes a TitleScreen, so callers can use the result
		// without a check.
		assertTrue(AppHost.waitForScene(TitleScreen.class, 2));
		return (TitleScreen) AppHost.scene();
	}

	/** Turns the menu wheel one entry with the key and waits until it rests. */
	public static void turn(AppHost host, TitleScreen title, int key) {
		// Pressing stops as soon as menuScrollTarget is non-zero, so one call moves one entry;
		// waiting for it to fall back to 0 lets the next read of menuFrames see the wheel at rest.
		assertTrue(host.pressUntil(key, 10000, () -> num(title, "menuScrollTarget") != 0));
		assertTrue(AppHost.waitFor(5000, () -> num(title, "menuScrollTarget") == 0));
	}

	/** Turns the wheel down until the entry is shown. */
	static void show(AppHost host, TitleScreen title, int entry) {
		// menuFrames[1] is the entry in the selected slot: a fresh title shows 0 there and 1 after
		// one DOWN, so entry 2 takes two turns.
		while (((short[]) get(title, "menuFrames"))[1] != entry) {
			turn(host, title, DOWN);
		}
	}

	static MediaPlayer mediaPlayer(SoundPlayer sound) {
		// Two hops: the SoundPlayer's activePlayer, then that player's MediaPlayer in its field
		// player.
		return (MediaPlayer) get(get(sound, "activePlayer"), "player");
	}

	@Test
	public void logoSplashPlaysItsMusicThenTheTitleFollows() {
		assertTrue(AppHost.waitFor(10000, () -> AppHost.scene() instanceof LogoScreen));
		LogoScreen logo = (LogoScreen) AppHost.scene();
		Player logoMusic = (Player) get(logo.music, "activePlayer");
		assertTrue(logoMusic instanceof MidiAudioPlayer);
		assertEquals(Player.STARTED, logoMusic.getState());
		assertTrue(mediaPlayer(logo.music).isPlaying());
		// Waits for a painted frame whose pixel (2, 2) has red of at least 240, and the next line
		// requires the logo to still be the scene, so the splash is drawn before the title
		// replaces it.
		assertTrue(AppHost.waitFor(5000, () -> host.frame() != null && Color.red(host.frame().getPixel(2, 2)) >= 240));
		assertSame(logo, AppHost.scene());

		TitleScreen title = title();
		// Once the title is the scene, the logo's player is closed, not merely stopped.
		assertEquals(Player.CLOSED, logoMusic.getState());
		assertEquals(Player.STARTED, ((Player) get(title.music, "activePlayer")).getState());
		assertTrue(mediaPlayer(title.music).isLooping());
	}

	@Test
	public void upAndDownTurnTheMenuWheelAndStartBeginsTheIntroStory() {
		TitleScreen title = title();
		// A clone, so the snapshot keeps this moment even if the screen later changes its own
		// array.
		short[] start = ((short[]) get(title, "menuFrames")).clone();
		assertEquals(0, start[1]);
		turn(host, title, DOWN);
		short[] down = ((short[]) get(title, "menuFrames")).clone();
		// rotateLeft gets a clone, so start stays intact whatever it does to its argument; one
		// DOWN must equal that rotation.
		assertArrayEquals(new Animator().rotateLeft(start.clone()), down);
		assertEquals(1, down[1]);
		turn(host, title, UP);
		assertArrayEquals(new Animator().rotateRight(down.clone()), (short[]) get(title, "menuFrames"));
		// UP after DOWN is a full round trip back to the first snapshot.
		assertArrayEquals(start, (short[]) get(title, "menuFrames"));

		// State 2 is the menu, as the continue test sees while the title waits; FIRE repeats until
		// the title leaves it.
		assertTrue(host.pressUntil(FIRE, 10000, () -> num(title, "state") != 2));
		assertTrue(AppHost.waitFor(10000, () -> AppHost.scene() instanceof StoryScene));
		StoryScene story = (StoryScene) AppHost.scene();
		// The story begins at its start script, and the game at level 0 in slot 0.
		assertSame(get(story, "startScript"), get(story, "script"));
		assertEquals(0, save().currentLevel);
		assertEquals(0, save().saveSlot);
	}

	@Test
	public void continueStaysOnTheMenuWithoutSavedProgressAndOpensTheStageMapWithIt() {
		TitleScreen title = title();
		show(host, title, 1);
		assertTrue(host.pressUntil(FIRE, 10000, () -> num(title, "menuAction") == 1));
		// Lets the app run on, so any transition the press started has time to show before the
		// scene is checked.
		AppHost.run(1000);
		assertSame(title, AppHost.scene());
		assertEquals(2, num(title, "state"));

		// A separate SaveData writes level 2 through saveProgress; the second FIRE then finds that
		// progress and opens the stage map.
		SaveData progress = new SaveData();
		progress.setCurrentLevel(2);
		progress.saveProgress();
		assertTrue(host.pressUntil(FIRE, 10000, () -> num(title, "state") != 2));
		assertTrue(AppHost.waitFor(10000, () -> AppHost.scene() instanceof StageMapScreen));
		// The stage map's field state holds the loaded SaveData, which must carry the level
		// written above.
		assertEquals(2, ((SaveData) get(AppHost.scene(), "state")).currentLevel);
	}

	@Test
	public void optionsSliderLeftAndRightSetTheMusicStreamVolume() {
		TitleScreen title = title();
		show(host, title, 2);
		OptionPanel popup = (OptionPanel) get(title, "popup");
		assertTrue(host.pressUntil(FIRE, 10000, () -> popup.showing));
		assertEquals(4, popup.subMode);
		AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

		// Volume moves in steps of 20: RIGHT up to 60, then LEFT twice down to 20.
		assertTrue(host.pressUntil(RIGHT, 10000, () -> save().volume == 60));
		// The stream follows round(max × level %): with a max of 15, level 60 gives 9 and level 20
		// gives 3.
		assertEquals(Math.round(max * 0.6f), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertTrue(host.pressUntil(LEFT, 10000, () -> save().volume == 40));
		assertTrue(host.pressUntil(LEFT, 10000, () -> save().volume == 20));
		assertEquals(Math.round(max * 0.2f), audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		assertTrue(host.pressUntil(FIRE, 10000, () -> !popup.showing));
		assertEquals(20, save().volume);
	}

	@Test
	public void aboutShowsTheJadsNameVendorVersionAndCorpUrl() {
		TitleScreen title = title();
		show(host, title, 4);
		OptionPanel popup = (OptionPanel) get(title, "popup");
		assertTrue(host.pressUntil(FIRE, 10000, () -> popup.showing));
		assertEquals(5, popup.subMode);
		// The lines are joined with no separator, so the expected text runs its fields together;
		// the message argument prints the real text on failure.
		String text = String.join("", (String[]) get(popup, "lines"));
		assertTrue(text, text.contains("遊戲名稱：  openBomber廠商：fenvinix遊戲版本：1.30.2gamesite網址：   http://localhost:8080/"));

		assertTrue(host.pressUntil(FIRE, 10000, () -> !popup.showing));
		assertFalse(popup.showing);
		// Closing the about panel returns the title to its menu state 2.
		assertEquals(2, num(title, "state"));
	}
}
