/*
 * Drives a stage with key presses to check the glove, the raincoat and the bomb kick. Each test
 * gets a StageRun with the enemies held still, puts the player on a cell found by a predicate, and
 * lays bombs with fire(). For a moving bomb, the test first reads moveDir and then waits in
 * settled() for the bomb to be put down again. The item found after that wait, not the one laid,
 * carries the final cell and the fuse that is left.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pelbelix.android.AppHost;

/** Held items used with the item key (glove, raincoat) and kicks, in a stage driven with keys. */
@RunWith(org.pelbelix.android.EmulatorTestRunner.class)
public class HeldItemsTest {

	/**
	 * Built fresh in setUp for each test and stopped in tearDown, so every test starts from a
	 * just-started stage.
	 */
	private StageRun run;
	private Role player;

	@Before
	public void setUp() {
		run = new StageRun(0);
		run.holdEnemies();
		player = run.manager.target;
	}

	@After
	public void tearDown() {
		run.stop();
	}

	/**
	 * Presses fire and allows ten passes for the player's bomb to appear. The bomb is looked up
	 * again after the wait rather than kept from inside the condition.
	 */
	private Item fire() {
		run.host.press(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue("bomb laid", run.frames(10, () -> run.bomb() != null));
		return run.bomb();
	}

	/** Waits for a moving bomb to come to rest: it is put down again on the cell it stopped in. */
	private Item settled(Item moving) {
		assertTrue(run.frames(60, () -> moving.consumed && run.bomb() != null));
		Item bomb = run.bomb();
		assertFalse("a hidden tile under it", run.map.tiles[bomb.tileY][bomb.tileX].visible);
		return bomb;
	}

	@Test
	public void theGlovePushesTheBombInFrontOfThePlayerOneCell() {
		// Three empty cells to the right: the bomb is laid on the first and pushed onto the
		// second, with room beyond to show it moves only one cell.
		int[] at = run.find((c, r) -> run.empty(c + 1, r) && run.empty(c + 2, r) && run.empty(c + 3, r));
		assertNotNull(at);
		run.place(player, at[0] + 1, at[1]);
		run.give("Glove");
		Item bomb = fire();
		// The player is moved back to the bomb's left so that pressing right faces it.
		run.place(player, at[0], at[1]);
		run.host.press(KeyEvent.KEYCODE_DPAD_RIGHT); // faces the bomb, stops against it
		run.frames(10, () -> false);
		// The glove acts on key 9 here.
		run.host.press(KeyEvent.KEYCODE_9);
		assertTrue("pushed", run.frames(4, () -> bomb.moveDir == 6));
		// Once the bomb moves, the cell it was laid on holds no tile.
		assertNull(run.map.tiles[at[1]][at[0] + 1]);
		// One cell on from where it was laid: from at[0] + 1 to at[0] + 2.
		assertEquals(at[0] + 2, settled(bomb).tileX);
		assertTrue("the glove is kept", player.behavior instanceof GloveItem);
	}

	@Test
	public void theRaincoatPutOnWithTheItemKeyKeepsBlastsOffUntilItWearsOut() {
		// Any empty cell far from enemies serves, since the bomb is laid under the player.
		int[] at = run.find((c, r) -> true);
		run.place(player, at[0], at[1]);
		run.give("Waterproof");
		Actor coat = player.behavior;
		assertTrue(coat instanceof RaincoatItem);
		// Putting the coat on moves it out of the held slot and into the player's active
		// behaviors.
		run.host.press(KeyEvent.KEYCODE_SOFT_RIGHT);
		assertTrue("worn", run.frames(4, () -> player.behavior == null));
		assertTrue(player.behaviors.contains(coat));
		assertNull("the HUD shows no item", AppHost.field(StageScreen.class, run.screen, "imgResource"));
		// Hearts and the statusFlags bit with value 2 are read here; while the coat is worn, both
		// stay unchanged through the player's own blast.
		int hearts = player.lifeCounter;
		Item bomb = fire();
		assertTrue(run.frames(bomb.lifeTicks + 10, () -> bomb.consumed));
		run.frames(30, () -> false);
		assertEquals(hearts, player.lifeCounter);
		assertEquals(0, player.statusFlags & 2);
		// Allows up to 400 passes for the coat to leave the behaviors list by itself; after that
		// the bit is set.
		assertTrue("worn out", run.frames(400, () -> !player.behaviors.contains(coat)));
		assertEquals(2, player.statusFlags & 2);
	}

	@Test
	public void walkingOffABombKicksItThreeToFiveCellsWhereItSettlesWithItsFuse() {
		int[] at = run.find((c, r) -> {
			for (int k = 0; k <= 6; k++) {
				// Each of the seven cells from c to c + 6 must be inside the map, be empty or a
				// brick, and be far from enemies.
				if (c + k >= run.map.columns || !run.empty(c + k, r) && !run.brick(c + k, r) || !run.farFromEnemies(c + k, r)) {
					return false;
				}
			}
			return true;
		});
		assertNotNull(at);
		// Bricks on the six cells to the right are removed, so nothing stops the bomb before its
		// widest reach of five cells.
		for (int k = 1; k <= 6; k++) {
			run.map.tiles[at[1]][at[0] + k] = null;
		}
		run.place(player, at[0], at[1]);
		Item bomb = fire();
		int fuse = bomb.lifeTicks;
		// Walking right off the bomb's cell kicks it the same way.
		run.host.press(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertTrue("kicked", run.frames(20, () -> bomb.moveDir == 6));
		assertNull(run.map.tiles[at[1]][at[0]]);
		Item rest = settled(bomb);
		assertEquals(at[1], rest.tileY);
		assertTrue(rest.tileX >= at[0] + 3 && rest.tileX <= at[0] + 5);
		// The fuse keeps burning during the kick: the settled bomb has fewer ticks left than at
		// laying, but more than zero.
		assertTrue(rest.lifeTicks > 0 && rest.lifeTicks < fuse);
		assertEquals(0, player.currentCount);
		assertTrue("goes off where it rests", run.frames(rest.lifeTicks + 10, () -> rest.consumed));
	}
}
