/*
 * Holds one running stage for a test and gives it the helpers the tests share. The constructor
 * takes the app into a stage and takes over its loop, and frame and frames step it. The cell
 * helpers test the BattleMap's tiles array, which is indexed by row and then column. Roles are
 * placed and located by pixel through the map's conversions, and power-ups are spawned through
 * StageManager. Every frame paints into a private off-screen image that pixels reads. A StageRun
 * must be stopped, which stops its AppHost.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiPredicate;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.pelbelix.android.AppHost;

/**
 * A stage as the game plays it: the app is started as a launcher does, the title menu leaves for scene 5 with the
 * given slot (as its Start and Continue entries do), the game loop builds the StageScreen and runs it past its start
 * banner; then the loop is ended and the test runs the loop's passes itself, so that every frame is deterministic.
 */
final class StageRun {

	final AppHost host;
	final SaveData save;
	final StageScreen screen;
	final StageManager manager;
	final BattleMap map;
	/**
	 * Sized to the saved screen: frame paints into it and pixels reads from it.
	 */
	private final Image image;
	private final Graphics graphics;

	StageRun(int slot) {
		host = new AppHost();
		assertTrue("title menu", AppHost.waitForScene(TitleScreen.class, 2));
		save = (SaveData) AppHost.field(GameScreen.class, GameScreen.instance, "saveData");
		image = Image.createImage(save.screenWidth, save.screenHeight);
		graphics = image.getGraphics();
		// Both the level and the slot are set, so the title leaves for this slot.
		save.setCurrentLevel(slot);
		save.selectSlot(slot);
		// The title's nextState and state fields are set by reflection to 5 and 22, and the loop
		// follows from there.
		Screen title = AppHost.scene();
		set(TitleScreen.class, title, "nextState", (byte) 5);
		set(TitleScreen.class, title, "state", (byte) 22);
		// Allows up to 30 seconds for the scene to be a StageScreen with phase 4.
		assertTrue("stage in play", AppHost.waitFor(30000, () -> AppHost.scene() instanceof StageScreen
				&& ((Number) AppHost.field(StageScreen.class, AppHost.scene(), "phase")).intValue() == 4));
		screen = (StageScreen) AppHost.scene();
		// From here on, only frame advances the scene, so manager and map are read from a stage
		// that is standing still.
		AppHost.endLoop();
		manager = (StageManager) AppHost.field(StageScreen.class, screen, "manager");
		map = (BattleMap) AppHost.field(StageScreen.class, screen, "tileMap");
	}

	/**
	 * Writes a declared field by reflection, wrapping any reflection failure in an
	 * IllegalStateException.
	 */
	static void set(Class<?> type, Object owner, String name, Object value) {
		try {
			Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			f.set(owner, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** One pass of GameScreen's loop: keys are read and the scene updated on every second pass, then step and paint. */
	void frame() {
		// keyCode is cleared after the update, so one press is read only once; the pass count
		// restarts at 0 and is then raised to 1.
		if (save.passesSinceUpdate > GameConfig.updateSkip) {
			save.keyStates = ((GameCanvas) GameScreen.instance).getKeyStates();
			screen.update();
			save.keyCode = 0;
			save.setPassesSinceUpdate(0);
		}
		save.setPassesSinceUpdate(save.passesSinceUpdate + 1);
		screen.step();
		screen.paint(graphics);
	}

	/** Runs passes until the condition holds, at most the given number; tells whether it held. */
	boolean frames(int most, BooleanSupplier condition) {
		// The condition is tested before each pass and once more after the last, so it can hold
		// with no passes run, and at most most passes run.
		for (int i = 0; i < most; i++) {
			if (condition.getAsBoolean()) {
				return true;
			}
			frame();
		}
		return condition.getAsBoolean();
	}

	/**
	 * Holds every enemy still where it stands: its AI only runs with autoPlay, and idle drops an attack under way,
	 * whose last frame would turn the AI on again.
	 */
	void holdEnemies() {
		for (Role e : enemies()) {
			e.autoPlay = false;
			e.resetAction();
			e.playIdle(0, true);
		}
	}

	/**
	 * Ordinary enemies come first, then bosses, in a new list the caller may change.
	 */
	List<Role> enemies() {
		List<Role> all = new ArrayList<Role>();
		for (Object o : manager.enemyList) {
			all.add((Role) o);
		}
		for (Object o : manager.bossList) {
			all.add((Role) o);
		}
		return all;
	}

	/** Puts a role on a cell, as the stage places its actors. */
	void place(Role role, int col, int row) {
		role.setX(map.columnToPixel(col));
		role.setY(map.rowToPixel(row));
	}

	/** The cell under the centre of a role's box, as the game reckons it. */
	int[] cell(Role role) {
		// Pixel to cell through the map: for a box at x 40 that is 24 wide, the column is the one
		// holding pixel 52.
		return new int[] { map.toColumn(role.position.x + (role.position.width >> 1)),
				map.toRow(role.position.y + (role.position.height >> 1)) };
	}

	/** The first cell, row by row, that is empty, two cells or more from every enemy and meets the test; or null. */
	int[] find(BiPredicate<Integer, Integer> test) {
		for (int r = 0; r < map.rows; r++) {
			for (int c = 0; c < map.columns; c++) {
				// Cells are scanned row by row, left to right; emptiness and enemy distance are
				// checked first, so the test only sees empty cells.
				if (map.tiles[r][c] == null && farFromEnemies(c, r) && test.test(c, r)) {
					return new int[] { c, r };
				}
			}
		}
		return null;
	}

	boolean empty(int col, int row) {
		return col >= 0 && row >= 0 && col < map.columns && row < map.rows && map.tiles[row][col] == null;
	}

	boolean brick(int col, int row) {
		// A brick is a tile whose countdown is above 0, so a tile at countdown 0 is neither empty
		// nor a brick.
		return col >= 0 && row >= 0 && col < map.columns && row < map.rows && map.tiles[row][col] != null
				&& map.tiles[row][col].countdown > 0;
	}

	/** The screen's pixels in a rectangle of the stage's 240 x 273 picture. */
	int[] pixels(int x, int y, int w, int h) {
		int[] rgb = new int[w * h];
		// The rectangle is shifted by the save's offsets, where the stage's picture sits in the
		// full image.
		image.getRGB(rgb, 0, w, save.offsetX + x, save.offsetY + y, w, h);
		return rgb;
	}

	boolean farFromEnemies(int col, int row) {
		for (Role e : enemies()) {
			int[] at = cell(e);
			// Manhattan distance: an enemy at (5, 5) rules out (6, 6), at distance 2, but not (7,
			// 6), at distance 3.
			if (Math.abs(at[0] - col) + Math.abs(at[1] - row) < 3) {
				return false;
			}
		}
		return true;
	}

	/** The item file that hides a power-up, found in the stages' maps by the item's tag. */
	static String powerUpFile(String name) {
		// Each stage map's item labels are loaded and each item file is read until one names the
		// power-up; if none does, the test fails.
		for (String stage : GameConfig.stageNames) {
			for (String label : new TileMap("/file/" + stage).itemNames) {
				if (name.equals(new Item("/file/newsprite/", "/file/" + label).powerUpName)) {
					return label;
				}
			}
		}
		throw new AssertionError("no stage hides " + name);
	}

	/** A power-up is revealed on the player's cell, as a broken brick reveals it, and taken. */
	void give(String name) {
		int[] at = cell(manager.target);
		// The item is spawned on the player's own cell and must be taken within six passes.
		Item item = manager.spawnItemAt(at[0], at[1], powerUpFile(name));
		assertTrue(name + " taken", frames(6, () -> item.consumed));
	}

	/** The player's bomb in play, or null. */
	Item bomb() {
		for (Object o : manager.itemList) {
			Item a = (Item) o;
			// The first item owned by the player with mode 1 is taken to be its bomb.
			if (a.player == manager.target && a.mode == 1) {
				return a;
			}
		}
		return null;
	}

	void stop() {
		host.stop();
	}
}
