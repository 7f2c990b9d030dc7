/*
 * Builds a bare stage for the unit tests. The constructor waits for the game screen and ends the
 * game loop. It then loads the stg01 map into a fresh BattleMap and StageManager with role1 as the
 * player. It keeps one brick and one pillar as templates and empties every cell. The helpers place
 * tiles and enemies by cell, advance frames with tick and ticks, and lay bombs through the
 * player's attack.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.pelbelix.android.AppHost;

/**
 * A stage's map and manager built as StageScreen builds them, on the test thread: the app is started (the data loads
 * through its MIDletBridge) and its game loop ended. The map is then cleared, so that a test lays out the cells it
 * needs from the stage's own brick and pillar.
 */
final class Bench {

	final AppHost host;
	final BattleMap map;
	final StageManager manager;
	final Animator animator = new Animator();
	final AnimatedSprite brick;
	final AnimatedSprite pillar;

	Bench() {
		host = new AppHost();
		assertTrue(AppHost.waitFor(10000, () -> GameScreen.instance != null));
		// The loop is ended before the map is built, so only tick() advances this stage.
		AppHost.endLoop();
		map = new BattleMap();
		manager = new StageManager();
		map.load(new TileMap("/file/stg01"));
		manager.setMap(map);
		manager.setPlayer("role1");
		AnimatedSprite b = null, p = null;
		for (AnimatedSprite[] row : map.tiles) {
			for (AnimatedSprite t : row) {
				// A tile with a positive countdown is taken as a brick and any other non-null tile
				// as a pillar; the last of each in row order is kept.
				if (t != null && t.countdown > 0) {
					b = t;
				} else if (t != null) {
					p = t;
				}
			}
		}
		brick = b;
		pillar = p;
		// The cells are emptied only after the templates are read from them.
		for (AnimatedSprite[] row : map.tiles) {
			Arrays.fill(row, null);
		}
	}

	/** Puts a copy of a tile on a cell, as BattleMap.load does. */
	AnimatedSprite put(AnimatedSprite tile, int col, int row) {
		AnimatedSprite t = new AnimatedSprite(tile);
		// columnToPixel and rowToPixel give a cell's top-left pixel, e.g. column 3 is x 60;
		// map.tiles is indexed [row][col].
		t.position.setX(map.columnToPixel(col));
		t.position.setY(map.rowToPixel(row));
		map.tiles[row][col] = t;
		return t;
	}

	/** An enemy from the data on a cell, held still. */
	Role enemy(String name, int col, int row) {
		manager.addEnemy(name);
		Role e = manager.newestEnemy;
		e.autoPlay = false;
		e.setX(map.columnToPixel(col));
		e.setY(map.rowToPixel(row));
		return e;
	}

	/** One stage frame as StageScreen.updateStage runs it. */
	void tick() {
		map.collectSpawns(manager);
		manager.update(map, null, animator);
	}

	/**
	 * The condition is checked before each tick and once after the last, so at most `most` ticks
	 * run, and a condition already true costs none.
	 */
	boolean ticks(int most, BooleanSupplier condition) {
		for (int i = 0; i < most; i++) {
			if (condition.getAsBoolean()) {
				return true;
			}
			tick();
		}
		return condition.getAsBoolean();
	}

	/** The player lays a bomb on the given cell, as the fire key makes it. */
	Item layBomb(int col, int row) {
		Role p = manager.target;
		p.setX(map.columnToPixel(col));
		p.setY(map.rowToPixel(row));
		int items = manager.itemList.size();
		// Playing the first attack animation is what drops a bomb; the new item is found when the
		// list grows past its earlier size.
		p.playAttack(0, false);
		assertTrue("bomb laid", ticks(10, () -> manager.itemList.size() > items));
		// Then waits until the player's frames leave that attack animation.
		assertTrue(ticks(20, () -> p.frames != p.attackActions.elementAt(0)));
		// The bomb is the item at the old list size, the first one added.
		return (Item) manager.itemList.elementAt(items);
	}

	/** Whether a blast piece lies on the cell. */
	boolean blastAt(int col, int row) {
		for (Object o : manager.effectList) {
			Effect c = (Effect) o;
			// A blast piece is matched by sitting exactly on a cell's top-left pixel.
			if (c.position.x == map.columnToPixel(col) && c.position.y == map.rowToPixel(row)) {
				return true;
			}
		}
		return false;
	}

	/** Makes an Animator's rolls repeatable. */
	static void seed(Animator animator, long seed) {
		StageRun.set(Animator.class, animator, "random", new Random(seed));
	}

	void stop() {
		host.stop();
	}
}
