/*
 * Tests the enemy AI on a Bench stage. Each test places an enemy from the game data, selects a
 * routine through aiRoutine and calls decide many times. It checks only what the routine chose:
 * action type, move time, frames, facing and step. The moves themselves are not run. The AI's
 * random is reseeded before every test so the rolls repeat. The last test runs stage ticks to
 * watch a hit boss summon.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Set;
import java.util.TreeSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pelbelix.android.AppHost;

/** BattleAi's seven routines (Role.speed 1-7) on a map laid out by the test, with repeatable rolls; summons. */
@RunWith(org.pelbelix.android.EmulatorTestRunner.class)
public class BattleAiTest {

	private Bench bench;
	private BattleAi ai;

	@Before
	public void setUp() {
		bench = new Bench();
		ai = bench.manager.aiController;
		// Seed 11 fixes the sequence of rolls, so the counts over 200 or 300 decisions are the
		// same on every run.
		Bench.seed((Animator) AppHost.field(BattleAi.class, ai, "random"), 11);
	}

	@After
	public void tearDown() {
		bench.stop();
	}

	/** One decision from rest, as StageManager asks for it once the last move is over. */
	private void decide(Role agent) {
		// Resetting the action and playing idle puts the agent at rest, so each call is a fresh
		// decision and not the continuation of the last move.
		agent.resetAction();
		agent.playIdle(0, true);
		ai.update(agent, bench.manager.target, bench.map, bench.manager.itemGrid);
	}

	/** An enemy from the data on a cell, its AI on. */
	private Role agent(String name, int col, int row) {
		Role agent = bench.enemy(name, col, row);
		agent.autoPlay = true;
		return agent;
	}

	private static boolean attacks(Role agent) {
		// An attack is recognised by the agent's current frames being one of its attack
		// animations.
		return agent.attackActions.contains(agent.frames);
	}

	@Test
	public void everyRoutineWalksOnlyIntoAFreeCellAndNoneRunsWithoutItsAi() {
		Role agent = agent("mon02", 0, 0);
		bench.put(bench.pillar, 0, 1); // left and up are the map's edge: only the right is free
		for (int speed = 1; speed <= 7; speed++) {
			agent.aiRoutine = (byte) speed;
			int walks = 0;
			for (int i = 0; i < 200; i++) {
				decide(agent);
				// With only the right cell free, every routine must either rest (type 0) or walk
				// (type 6), and each must walk at least once.
				assertTrue("speed " + speed, agent.actionType == 0 || agent.actionType == 6);
				walks += agent.actionType == 6 ? 1 : 0;
			}
			assertTrue("speed " + speed + " walks", walks > 0);
		}
		// With autoPlay off, and then with routine 8, outside 1 to 7, every decision leaves the
		// agent at rest.
		agent.autoPlay = false;
		for (int i = 0; i < 50; i++) {
			decide(agent);
			assertEquals(0, agent.actionType);
		}
		agent.autoPlay = true;
		agent.aiRoutine = 8;
		for (int i = 0; i < 50; i++) {
			decide(agent);
			assertEquals(0, agent.actionType);
		}
	}

	@Test
	public void walksRunWholeCellsOneToFourOrThreeToEightWhenChasing() {
		Role agent = agent("mon02", 6, 5);
		int cell = bench.map.tileWidth;
		for (int speed = 1; speed <= 7; speed++) {
			agent.aiRoutine = (byte) speed;
			for (int i = 0; i < 300; i++) {
				decide(agent);
				if (agent.actionType != 0) {
					// A walk's moveTime must be a whole number of cells: with 20 px cells, 60 is
					// three cells; routine 6 chases for 3 to 8 cells, the others walk 1 to 4.
					int cells = agent.moveTime / cell;
					assertEquals("speed " + speed, cells * cell, agent.moveTime);
					assertTrue("speed " + speed + ": " + agent.moveTime, speed == 6 ? cells >= 3 && cells <= 8 : cells >= 1 && cells <= 4);
				}
			}
		}
	}

	/** The speeds whose routine attacks at least once in 300 decisions on an open cell. */
	private Set<Integer> attackers(Role agent, int bombs) {
		Set<Integer> speeds = new TreeSet<Integer>();
		for (int speed = 1; speed <= 7; speed++) {
			agent.aiRoutine = (byte) speed;
			for (int i = 0; i < 300; i++) {
				// The bomb count is set again before each decision, so an attack that lays a bomb
				// cannot change what the next decisions see.
				agent.currentCount = (byte) bombs;
				decide(agent);
				if (attacks(agent)) {
					speeds.add(speed);
				}
			}
		}
		return speeds;
	}

	@Test
	public void speedsFourSixAndSevenAttackAndOnlySevenWithoutABombOrFourAmongManyBricks() {
		Role agent = agent("mon02", 6, 6);
		bench.manager.target.setX(bench.map.columnToPixel(9));
		bench.manager.target.setY(bench.map.rowToPixel(6));
		// With the target three cells right on the same row, only routine 7 attacks without a
		// bomb; with one bomb, routines 4, 6 and 7 do.
		assertEquals(Set.of(7), attackers(agent, 0));
		assertEquals(Set.of(4, 6, 7), attackers(agent, 1));
		for (int r = 0; r < 3; r++) {
			for (int c = 0; c < bench.map.columns; c++) {
				bench.put(bench.brick, c, r); // 39 bricks: a quarter of the 143 cells or more
			}
		}
		// Once 39 bricks are placed, routine 4 stops attacking while 6 and 7 still do.
		assertEquals(Set.of(6, 7), attackers(agent, 1));
	}

	@Test
	public void speedSixAttacksFacingItsTarget() {
		Role agent = agent("mon02", 6, 5);
		agent.aiRoutine = 6;
		Role target = bench.manager.target;
		// One target is below and right of the agent at (6, 5) and one above and left, so both
		// facings and both vertical frames are tried.
		int[][] places = { { 9, 8 }, { 2, 1 } };
		for (int[] at : places) {
			target.setX(bench.map.columnToPixel(at[0]));
			target.setY(bench.map.rowToPixel(at[1]));
			boolean right = at[0] > 6, below = at[1] > 5;
			int hits = 0;
			for (int i = 0; i < 300; i++) {
				decide(agent);
				if (attacks(agent)) {
					hits++;
					// Frame index 2 is the side attack and must be flipped exactly when the target
					// is to the right; otherwise index 0 must be used for a target below and 1 for
					// one above.
					boolean side = agent.frames == agent.attackActions.elementAt(2);
					assertTrue(side ? agent.facingFlipped == right
							: agent.frames == agent.attackActions.elementAt(below ? 0 : 1));
				}
			}
			assertTrue(hits > 0);
		}
	}

	@Test
	public void speedsTwoAndFiveChangeTheirStep() {
		Role agent = agent("mon02", 6, 5);
		assertTrue(agent.maxStep > 1);
		Set<Integer> changers = new TreeSet<Integer>();
		for (int speed = 1; speed <= 7; speed++) {
			agent.aiRoutine = (byte) speed;
			for (int i = 0; i < 300; i++) {
				// The step is set back to 1 before each decision, so a minStep other than 1 was
				// set by the routine itself.
				agent.setMoveStep(1);
				decide(agent);
				if (agent.minStep != 1) {
					changers.add(speed);
					assertTrue(agent.minStep <= agent.maxStep);
				}
			}
		}
		assertEquals(Set.of(2, 5), changers);
	}

	@Test
	public void speedThreeEatsTheBombBesideItAndItsOwnerGetsItBack() {
		Role owner = bench.manager.target;
		Item bomb = bench.layBomb(6, 6);
		// A long life keeps the bomb from going off before the agent reaches it.
		bomb.setLifeTicks(1000);
		// The owner stands at cell (12, 10), far from the bomb and the agent.
		owner.setX(bench.map.columnToPixel(12));
		owner.setY(bench.map.rowToPixel(10));
		int count = owner.currentCount;
		Role agent = agent("mon03", 6, 5);
		agent.aiRoutine = 3;
		// Decisions repeat, at most 500, until the bomb's cell, row 6 column 6, is empty.
		for (int i = 0; i < 500 && bench.map.tiles[6][6] != null; i++) {
			decide(agent);
		}
		assertEquals(null, bench.map.tiles[6][6]);
		// The last decision is action type 2 with a move time of one cell, the step down onto the
		// bomb, played with an attack animation.
		assertEquals(2, agent.actionType);
		assertEquals(bench.map.tileHeight, agent.moveTime);
		assertTrue(attacks(agent));
		assertTrue(bench.ticks(60, () -> !bench.manager.itemList.contains(bomb)));
		// Within 60 ticks the eaten bomb leaves the item list and its owner's count rises by one.
		assertEquals(count + 1, owner.currentCount);
		assertFalse(bomb.consumed); // taken, not blown
	}

	@Test
	public void aHitBossSummonsAnEnemyOnItsCellWhileFewerThanFiveAreOut() {
		StageManager manager = bench.manager;
		manager.addBoss("mon05");
		Role boss = manager.boss;
		boss.autoPlay = false;
		boss.setX(bench.map.columnToPixel(6));
		boss.setY(bench.map.rowToPixel(5));
		boss.takeHit(); // what a blast does to it
		// The summon appears within 20 ticks, at the boss's exact position.
		assertTrue(bench.ticks(20, () -> manager.enemyList.size() == 1));
		assertEquals(boss.position.x, manager.newestEnemy.position.x);
		assertEquals(boss.position.y, manager.newestEnemy.position.y);
		// Fills the list to five enemies, the number at which the next hit must summon no more.
		while (manager.enemyList.size() < 5) {
			bench.enemy("mon01", 12, 10);
		}
		// The hit is over once autoPlay is back on and frameTimer is 0, within 100 ticks.
		assertTrue(bench.ticks(100, () -> boss.autoPlay && boss.frameTimer == 0)); // the hit is over
		boss.autoPlay = false;
		boss.resetAction();
		boss.playIdle(0, false);
		boss.takeHit();
		bench.ticks(20, () -> false);
		// The second hit still costs a life, two in all, but with five enemies out no sixth
		// appears.
		assertEquals(boss.maxLife - 2, boss.lifeCounter);
		assertEquals(5, manager.enemyList.size());
	}
}
