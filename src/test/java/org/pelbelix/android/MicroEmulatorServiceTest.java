/*
 * Checks the emulator service that Robolectric creates. Creating it launches the game MIDlet with
 * the JAD's properties. Its post and postDelayed calls behave differently on the test thread and
 * on another thread. Its emulator context resolves resource names against the assets. Each test
 * gets a freshly created service and stops the game afterwards.
 */
package org.pelbelix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pelbelix.device.EmulatorContext;
import org.robolectric.Robolectric;

import game.GameMIDlet;
import unnamed.GameScreen;

@RunWith(EmulatorTestRunner.class)
public class MicroEmulatorServiceTest {

	private MicroEmulatorService service;

	@Before
	public void setUp() {
		service = Robolectric.buildService(MicroEmulatorService.class).create().get();
	}

	@After
	public void tearDown() {
		AppHost.stopGame();
	}

	@Test
	public void startsTheMidletNamedInTheResourcesWithItsJad() {
		// The launch is awaited for up to 5 s rather than checked at once, so the MIDlet, its
		// display and its GameScreen may appear some time after create() returns.
		assertTrue(AppHost.waitFor(5000, () -> GameMIDlet.current != null && GameMIDlet.current.display != null
				&& GameMIDlet.current.display.getCurrent() instanceof GameScreen));
		assertEquals("openBomber", GameMIDlet.current.getAppProperty("MIDlet-Name"));
		assertEquals("1.30.2", GameMIDlet.current.getAppProperty("MIDlet-Version"));
	}

	@Test
	public void postRunsInlineOnTheActivityThreadAndQueuesOnOthers() throws Exception {
		List<String> ran = new ArrayList<String>();
		assertTrue(service.post(() -> ran.add("post")));
		// Even with a 60 s delay, the runnable has already run when postDelayed returns on this
		// thread, as the next assertion shows.
		assertTrue(service.postDelayed(() -> ran.add("delayed"), 60000));
		assertEquals(List.of("post", "delayed"), ran);

		Thread other = new Thread(() -> {
			service.post(() -> ran.add("queued"));
			service.postDelayed(() -> ran.add("queued later"), 100);
		});
		other.start();
		other.join();
		// Posts from the other thread are only queued: nothing of theirs has run after the thread
		// ends until the main looper is driven for 300 ms, and then they run in posting order.
		assertEquals(2, ran.size());
		AppHost.run(300);
		assertEquals(List.of("post", "delayed", "queued", "queued later"), ran);
	}

	@Test
	public void resourcePathsReadTheAssets() throws Exception {
		EmulatorContext context = service.getEmulatorContext();
		String jad = "1.30.2_openBomber_Normal.jad";
		try (InputStream absolute = context.getResourceAsStream(GameMIDlet.class, "/" + jad);
				InputStream doubled = context.getResourceAsStream(GameMIDlet.class, "//" + jad)) {
			assertNotNull(absolute);
			assertNotNull(doubled);
		}
		// A relative name is read under the class's package (game/...), or at the root for a class without one.
		assertNull(context.getResourceAsStream(GameMIDlet.class, jad));
		try (InputStream root = context.getResourceAsStream(int.class, jad)) {
			assertNotNull(root);
		}
		// A missing asset yields null, not an exception.
		assertNull(context.getResourceAsStream(GameMIDlet.class, "/missing.png"));
	}
}
