/*
 * Checks BattleMap's collision helpers with the player's 15 x 15 box moved pixel by pixel.
 * clampBoxMove gives how far a box may go in one direction before a block or the map edge.
 * clampMonsterMove also nudges sideways around a corner. edgeMask reports a cell's free
 * neighbours. Directions are passed as 2 down, 4 left, 6 right and 8 up.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** BattleMap's moves and masks on a stage map laid out by the test (20 px cells, 13 x 11). */
@RunWith(org.pelbelix.android.EmulatorTestRunner.class)
public class BattleMapTest {

	private Bench bench;
	private BattleMap map;
	private Role role;

	@Before
	public void setUp() {
		bench = new Bench();
		map = bench.map;
		role = bench.manager.target; // a 15 x 15 box
	}

	@After
	public void tearDown() {
		bench.stop();
	}

	/** The role's box moved to the given pixel. */
	private Role at(int x, int y) {
		role.setX(x);
		role.setY(y);
		return role;
	}

	@Test
	public void clampBoxMoveStopsFlushBeforeABlockAndAtTheMapEdges() {
		bench.put(bench.pillar, 3, 2); // x 60..79, y 40..59
		assertEquals(10, map.clampBoxMove(6, 10, at(40, 20).position)); // the row beside is free
		assertEquals(4, map.clampBoxMove(6, 10, at(40, 40).position)); // right edge 44 + 15 = 59
		assertEquals(4, map.clampBoxMove(6, 10, at(40, 30).position)); // spans rows 1 and 2: the blocked one counts
		// Already at x 44, the box may not move right at all.
		assertEquals(0, map.clampBoxMove(6, 10, at(44, 40).position));
		// Left from x 84: 4 px bring the left edge to 80, just past the pillar's 79.
		assertEquals(4, map.clampBoxMove(4, 10, at(84, 40).position));
		// Down from y 20: 24 + 15 = 39, the same stop as the right move.
		assertEquals(4, map.clampBoxMove(2, 10, at(60, 20).position));
		// Up from y 64 the box stops at y 60, just below the pillar's 59.
		assertEquals(4, map.clampBoxMove(8, 10, at(60, 64).position));
		assertEquals(3, map.clampBoxMove(4, 10, at(3, 100).position)); // the map's left edge
		assertEquals(3, map.clampBoxMove(8, 10, at(100, 3).position)); // top
		// mapWidthPx - 18 + 3 + 15 = mapWidthPx, so at the far edges the box may end exactly on
		// the border.
		assertEquals(3, map.clampBoxMove(6, 10, at(map.mapWidthPx - 18, 100).position)); // right
		assertEquals(3, map.clampBoxMove(2, 10, at(100, map.mapHeightPx - 18).position)); // bottom
	}

	@Test
	public void clampMonsterMoveNudgesAroundACornerWithinReach() {
		bench.put(bench.pillar, 3, 1);
		// Up from x 48: the box reaches 3 px into column 3, whose upper cell is blocked; column 2 is free.
		assertEquals(0, map.clampBoxMove(8, 5, at(48, 40).position));
		// Blocked upward, the monster is nudged left instead, never by more than its step: -2 for
		// step 2, and for step 5 the 4 px that bring x to 44.
		assertEquals(-2, map.clampMonsterMove(8, 2, role));
		assertEquals(-4, map.clampMonsterMove(8, 5, role));
		assertTrue(map.clampBoxMove(8, 5, at(44, 40).position) > 0);
		// Up from x 70: its own upper cell is blocked, column 4 is 10 px away: nudged right.
		assertEquals(5, map.clampMonsterMove(8, 5, at(70, 40)));
		assertEquals(11, map.clampMonsterMove(8, 12, role));
		// Too far (20 px, more than 14) from a free column: no nudge.
		assertEquals(0, map.clampMonsterMove(8, 5, at(60, 40)));
		// Down toward a block below mirrors the up case.
		bench.put(bench.pillar, 3, 3);
		assertEquals(-4, map.clampMonsterMove(2, 5, at(48, 40)));
		// Sideways moves nudge vertically: right from y 48, the box reaches 3 px into row 3, blocked in column 3.
		assertEquals(-4, map.clampMonsterMove(6, 5, at(40, 48)));
	}

	@Test
	public void edgeMaskSetsABitForEachFreeNeighbourAndCountsTheMapEdgeAsBlocked() {
		// 8 up, 4 left, 2 down, 1 right.
		assertEquals(15, map.edgeMask(130, 110));
		assertEquals(2 | 1, map.edgeMask(5, 5)); // top-left corner
		assertEquals(8 | 4, map.edgeMask(map.mapWidthPx - 5, map.mapHeightPx - 5)); // bottom-right corner
		bench.put(bench.pillar, 7, 5);
		bench.put(bench.brick, 6, 6);
		map.placeTile(5, 5); // a bomb's hidden tile blocks too
		// From (130, 110), column 6 row 5, the right is the pillar at 7, down the brick at (6, 6)
		// and left the tile at (5, 5), so only up stays free.
		assertEquals(8, map.edgeMask(130, 110));
		// At (170, 110), column 8 row 5, the pillar at 7 blocks only the left.
		assertEquals(8 | 2 | 1, map.edgeMask(170, 110));
	}
}
