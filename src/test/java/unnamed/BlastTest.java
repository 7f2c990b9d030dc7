/*
 * Lays bombs through Bench on a laid-out stage, ticks until they go off, then reads blast pieces,
 * tiles, bomb counts and enemy lives. After laying, the player is moved to the far corner. A
 * second bomb gets a long life so that only the first bomb's blast can set it off.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** StageManager.explode: how a blast's arms run, what they break and set off, whom it hurts. */
@RunWith(org.pelbelix.android.EmulatorTestRunner.class)
public class BlastTest {

	private Bench bench;

	@Before
	public void setUp() {
		bench = new Bench();
	}

	@After
	public void tearDown() {
		bench.stop();
	}

	@Test
	public void armsStopAtAPillarBreakTheFirstBrickAndSetOffABomb() {
		Role player = bench.manager.target;
		// Two bombs allowed and two in hand, so both can be laid.
		player.maxCount = player.currentCount = 2;
		player.setAttackRange(4);
		AnimatedSprite pillar = bench.put(bench.pillar, 5, 4);
		AnimatedSprite near = bench.put(bench.brick, 8, 4);
		AnimatedSprite far = bench.put(bench.brick, 9, 4);
		Item first = bench.layBomb(6, 4);
		Item second = bench.layBomb(6, 6);
		second.setLifeTicks(1000);
		away(player);

		assertTrue(bench.ticks(100, () -> first.consumed));
		// Up: open, three cells (range 4).
		assertTrue(bench.blastAt(6, 3) && bench.blastAt(6, 2) && bench.blastAt(6, 1));
		assertFalse(bench.blastAt(6, 0));
		// Left: the pillar stops the arm and stays.
		assertFalse(bench.blastAt(5, 4) || bench.blastAt(4, 4));
		assertSame(pillar, bench.map.tiles[4][5]);
		// Right: one cell, then the first brick breaks; the brick behind it is not reached.
		assertTrue(bench.blastAt(7, 4));
		// The near brick's countdown is down to 0, while the far one keeps 1.
		assertEquals(0, near.countdown);
		assertEquals(1, far.countdown);
		// Down: the blast reaches the other bomb, which goes off at once.
		assertTrue(bench.blastAt(6, 5));
		assertTrue(bench.ticks(5, () -> second.consumed));
		// Its life is still above 900 of 1000, so the blast set it off, not its own fuse.
		assertTrue(second.lifeTicks > 900);
		assertTrue(bench.blastAt(6, 7));
		// The broken brick leaves its cell within 20 ticks; the brick behind stays untouched.
		assertTrue(bench.ticks(20, () -> bench.map.tiles[4][8] == null));
		assertSame(far, bench.map.tiles[4][9]);
	}

	@Test
	public void aBurntOutBombGivesItsOwnerOneBombBack() {
		Role player = bench.manager.target;
		player.maxCount = player.currentCount = 2;
		Item first = bench.layBomb(2, 2);
		bench.layBomb(10, 8).setLifeTicks(1000);
		away(player);
		// Both bombs are out, so the count is 0; after the first burns out it returns to 1 while
		// the second still waits.
		assertEquals(0, player.currentCount);
		assertTrue(bench.ticks(200, () -> first.consumed));
		bench.ticks(10, () -> false);
		assertEquals(1, player.currentCount);
	}

	private void away(Role player) {
		player.setX(bench.map.columnToPixel(12));
		player.setY(bench.map.rowToPixel(10));
	}

	@Test
	public void blastHurtsAlongTheOpenArmsWhenTheRightAndDownArmsAreBlocked() {
		// Range 3 with pillars right of and below the bomb at (6, 4), and the enemies left of and
		// above it.
		bench.manager.target.setAttackRange(3);
		bench.put(bench.pillar, 7, 4);
		bench.put(bench.pillar, 6, 5);
		Role left = bench.enemy("mon01", 5, 4);
		Role up = bench.enemy("mon01", 6, 3);
		Item bomb = bench.layBomb(6, 4);
		away(bench.manager.target);
		assertTrue(bench.ticks(200, () -> bomb.consumed));
		bench.ticks(10, () -> false);
		// One blast brings both enemies' lives to 0.
		assertEquals(0, left.lifeCounter);
		assertEquals(0, up.lifeCounter);
	}
}
