/*
 * Drives the whole app on the Robolectric phone through a new AppHost for each test. It covers
 * frames reaching the game view, title menu choices that finish the activity or start a view
 * intent, and pause and resume with their broadcasts. It also covers a touch mapped to a soft key
 * and MIDI players backed by Android's MediaPlayer. The tests reach that MediaPlayer through
 * MidiAudioPlayer's private field. Many checks wait with a time limit because the game acts on its
 * own ticks.
 */
package org.pelbelix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MidiAudioPlayer;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.microemu.MIDletBridge;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import unnamed.StoryScene;
import unnamed.TitleMenuTest;
import unnamed.TitleScreen;

@RunWith(EmulatorTestRunner.class)
public class MicroEmulatorTest {

	private AppHost host;

	@Before
	public void setUp() {
		host = new AppHost();
	}

	@After
	public void tearDown() {
		host.stop();
	}

	/**
	 * Scans every broadcast the application has sent so far and returns on the first exact action
	 * match; since the given action is the receiver of equals, an intent with a null action never
	 * matches.
	 */
	private boolean broadcast(String action) {
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (action.equals(i.getAction())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void startShowsTheMidletsFramesOnTheGameView() {
		assertTrue(host.waitFor(10000, () -> {
			Bitmap frame = host.frame();
			// 0xff000000 is opaque black in ARGB, so any other value at (120, 100) means the
			// MIDlet has drawn there.
			return frame != null && frame.getPixel(120, 100) != 0xff000000;
		}));
		// The frame bitmap keeps the 240 x 320 MIDP screen size, which the touch test below scales
		// to the view.
		assertEquals(240, host.frame().getWidth());
		assertEquals(320, host.frame().getHeight());
	}

	/** Turns the title's menu wheel up by the entries, as the menu tests turn it, then fire chooses the entry shown. */
	private void chooseUp(int turns) {
		TitleScreen title = TitleMenuTest.title();
		for (int i = 0; i < turns; i++) {
			TitleMenuTest.turn(host, title, KeyEvent.KEYCODE_DPAD_UP);
		}
		// Fire is pressed again and again, for up to 10 s, until the chosen entry has made the
		// activity finish.
		assertTrue(host.pressUntil(KeyEvent.KEYCODE_DPAD_CENTER, 10000, () -> host.activity.isFinishing()));
	}

	@Test
	public void exitInTheTitleMenuFinishesTheActivity() {
		// One turn up shows the exit entry, which finishes the activity without starting another.
		chooseUp(1);
		assertNull(shadowOf(host.activity).getNextStartedActivity());
	}

	@Test
	public void websiteOpensTheCorpUrlAndExits() {
		// Two turns up show the website entry, which both starts a view intent and finishes the
		// activity.
		chooseUp(2);
		Intent view = shadowOf(host.activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://localhost:8080/", view.getDataString());
	}

	@Test
	public void pauseTakesTheGameViewOutAndResumePutsItBack() {
		// Half a second of running lets the game view be attached before the pause is expected to
		// detach it.
		host.run(500);
		MicroEmulator.GameView view = host.gameView();
		host.controller.pause();
		assertNull(view.getParent());
		// The action names the app through its JAD file name, so only this app's pause broadcast
		// matches.
		assertTrue(broadcast("com.fenvinix.1.30.2_openBomber_Normal.jad.APP_PAUSE"));
		host.controller.resume();
		assertNotNull(view.getParent());
		assertTrue(broadcast("com.fenvinix.1.30.2_openBomber_Normal.jad.APP_RESUME"));
	}

	@Test
	public void destroyBroadcastsVolumeOff() {
		// The activity goes through pause and stop before destroy, in Android's lifecycle order.
		host.controller.pause().stop().destroy();
		assertTrue(broadcast("com.fenvinix.VOLUME_OFF"));
	}

	@Test
	public void touchInTheLowerRightCornerActsAsTheRightSoftKey() {
		assertTrue(AppHost.waitForScene(TitleScreen.class, 2));
		MicroEmulator.GameView view = host.gameView();
		// The point (230, 315) on the 240 x 320 screen is scaled to the view: on a 480 x 640 view
		// it becomes (460, 630).
		float x = 230f * view.getWidth() / 240, y = 315f * view.getHeight() / 320;
		// The game reads a touch's code on its input ticks only, so the player touches again until the menu takes it.
		assertTrue(host.waitFor(10000, () -> {
			long now = SystemClock.uptimeMillis();
			view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
			view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
			AppHost.run(100);
			return !AppHost.waitForScene(TitleScreen.class, 2, 0);
		}));
		// The right soft key selects the shown entry, Start: the intro story follows.
		assertTrue(host.waitFor(10000, () -> AppHost.scene() instanceof StoryScene));
	}

	private MediaPlayer mediaPlayer(Player player) {
		// Reads MidiAudioPlayer's private field named player; the cast throws if it holds anything
		// but a MediaPlayer.
		return (MediaPlayer) AppHost.field(MidiAudioPlayer.class, player, "player");
	}

	@Test
	public void midiAssetPlaysLoopsAndStops() throws Exception {
		// Each data source is given a 1000 ms length and no preparation delay, so the shadow
		// player can prepare and play at once.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		Player player = Manager.createPlayer(MIDletBridge.getResourceAsStream(getClass(), "/sounds/title.mid"), "audio/midi");
		assertTrue(player instanceof MidiAudioPlayer);
		player.realize();
		player.prefetch();
		// A loop count of -1 repeats without end, which shows as the MediaPlayer's looping flag.
		player.setLoopCount(-1);
		player.start();
		assertEquals(Player.STARTED, player.getState());
		assertTrue(mediaPlayer(player).isLooping());
		// After 1.5 s, longer than the 1000 ms clip, the player still plays because it loops.
		host.run(1500);
		assertTrue(mediaPlayer(player).isPlaying());
		player.stop();
		// Stopping returns the player to PREFETCHED, not REALIZED, and halts the MediaPlayer.
		assertEquals(Player.PREFETCHED, player.getState());
		assertFalse(mediaPlayer(player).isPlaying());
	}

	@Test
	public void aPlayingPlayerOpensAgainFromAStreamThatGivesNoSize() throws Exception {
		MidiAudioPlayer player = (MidiAudioPlayer) Manager.createPlayer(
				MIDletBridge.getResourceAsStream(getClass(), "/sounds/title.mid"), "audio/midi");
		player.start();
		assertTrue(mediaPlayer(player).isPlaying());
		// available() is 0, and a read into no room would copy nothing for ever.
		InputStream unsized = new FilterInputStream(MIDletBridge.getResourceAsStream(getClass(), "/sounds/story.mid")) {
			public int available() {
				return 0;
			}

			public int read(byte[] b, int off, int len) throws IOException {
				if (len == 0) {
					throw new IOException("read into no room");
				}
				return super.read(b, off, len);
			}
		};
		// open succeeds on a player that is still playing the first clip, and start then plays the
		// second stream.
		assertTrue(player.open(unsized, "audio/midi"));
		player.start();
		assertEquals(Player.STARTED, player.getState());
		assertTrue(mediaPlayer(player).isPlaying());
	}

	@Test
	public void lifecycleBroadcastsPauseAndRestartAPlayingPlayer() throws Exception {
		Player player = Manager.createPlayer(MIDletBridge.getResourceAsStream(getClass(), "/sounds/story.mid"), "audio/midi");
		player.start();
		host.controller.pause();
		host.run(50);
		// Pausing the activity drops a playing player back to PREFETCHED; resuming starts it again
		// because it was playing before.
		assertEquals(Player.PREFETCHED, player.getState());
		assertFalse(mediaPlayer(player).isPlaying());
		host.controller.resume();
		host.run(50);
		assertEquals(Player.STARTED, player.getState());
		assertTrue(mediaPlayer(player).isPlaying());

		// The pause broadcast alone, with no lifecycle change, also stops the player, and starting
		// the service again restarts it.
		host.activity.sendBroadcast(new Intent("com.fenvinix.1.30.2_openBomber_Normal.jad.APP_PAUSE"));
		host.run(50);
		assertEquals(Player.PREFETCHED, player.getState());
		host.service.start();
		host.run(50);
		assertEquals(Player.STARTED, player.getState());
	}
}
