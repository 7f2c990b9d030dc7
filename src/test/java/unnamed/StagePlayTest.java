/*
 * Plays stages through StageRun to check bombs and their blasts. It covers what blasts do to
 * bricks, enemies, the boss and the player, how taken power-ups show on the HUD, and what comes
 * next when a stage ends. Most tests start a run on a slot, hold the enemies, place roles by cell,
 * then step frames until a condition holds within a bound. HUD checks compare pixel rectangles of
 * the painted picture before and after a change. A test sets either run or restarted, and tearDown
 * stops whichever is set.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.io.File;
import java.util.Arrays;
import java.util.function.ToIntFunction;

import javax.microedition.lcdui.game.Sprite;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pelbelix.android.AppHost;
import org.robolectric.RuntimeEnvironment;

/** A stage as the game plays it, the player driven with keys. */
@RunWith(org.pelbelix.android.EmulatorTestRunner.class)
public class StagePlayTest {

	private StageRun run;
	private AppHost restarted;

	@After
	public void tearDown() {
		if (run != null) {
			run.stop();
		}
		if (restarted != null) {
			restarted.stop();
		}
	}

	/**
	 * Every cache entry is cast to NamedEntry and asked whether it matches the name.
	 */
	private static boolean cached(StageManager manager, String name) {
		for (Object o : manager.spriteCache) {
			if (((NamedEntry) o).matchesName(name)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void fireLaysABombWhoseBlastBreaksTheBrickBesideItAndRevealsItsItem() {
		run = new StageRun(0);
		run.holdEnemies();
		// A brick on the right-hand neighbour is caught by a blast from this cell.
		int[] at = run.find((c, r) -> run.brick(c + 1, r));
		assertNotNull("an empty cell beside a brick", at);
		Role player = run.manager.target;
		run.place(player, at[0], at[1]);
		AnimatedSprite brick = run.map.tiles[at[1]][at[0] + 1];
		brick.hiddenItem = 0; // hides the stage's first power-up under it

		Item bomb = fire();
		// Laying the bomb has put the sprite named item10 into the manager's cache.
		assertTrue(cached(run.manager, "item10"));
		assertEquals(at[0], bomb.tileX);
		assertEquals(at[1], bomb.tileY);
		// The bomb holds its cell with a tile that is not shown.
		assertFalse("the bomb's cell is held by a hidden tile", run.map.tiles[at[1]][at[0]].visible);
		// Until one pass short of the fuse, the bomb has not gone off and the brick's countdown
		// has not reached 0; the blast then comes within ten passes.
		assertFalse("fuse burning", run.frames(bomb.lifeTicks - 1, () -> bomb.consumed || brick.countdown == 0));
		assertTrue("blast", run.frames(10, () -> bomb.consumed));
		assertEquals(0, brick.countdown);
		// Within 30 passes the broken brick's cell empties, and the item it hid becomes the last
		// entry of itemList on that same cell.
		assertTrue("brick removed", run.frames(30, () -> run.map.tiles[at[1]][at[0] + 1] == null));
		Item revealed = (Item) run.manager.itemList.lastElement();
		assertEquals(at[0] + 1, revealed.tileX);
		assertEquals(at[1], revealed.tileY);
		assertNotNull(revealed.powerUp);
	}

	/** A power-up revealed on the player's cell, then taken; tells whether the HUD region changed. */
	private boolean take(String name, int x, int y, int w, int h) {
		// A frame is painted first so the region shows the current state before it is read.
		run.frame();
		int[] before = run.pixels(x, y, w, h);
		run.give(name);
		run.frame();
		return !Arrays.equals(before, run.pixels(x, y, w, h));
	}

	/**
	 * Checks that the digits at x on row 18 were redrawn and that the player's value moved by
	 * exactly change.
	 */
	private void counter(String name, Sprite digits, int x, ToIntFunction<Role> value, int change) {
		Role player = run.manager.target;
		int before = value.applyAsInt(player);
		assertTrue(name + " on the HUD", take(name, x, 18, digits.getWidth(), digits.getHeight()));
		assertEquals(name, before + change, value.applyAsInt(player));
	}

	private void held(String name, Class<?> type) {
		Role player = run.manager.target;
		// Held items show in a 20 x 20 box at 103, 0, and the HUD's item picture is the held
		// item's own sprite.
		assertTrue(name + " on the HUD", take(name, 103, 0, 20, 20));
		assertTrue(name, type.isInstance(player.behavior));
		assertSame(player.behavior.sprite, AppHost.field(StageScreen.class, run.screen, "imgResource"));
	}

	@Test
	public void takenPowerUpsChangeTheirHudCounters() {
		run = new StageRun(0);
		run.holdEnemies();
		int[] at = run.find((c, r) -> true);
		run.place(run.manager.target, at[0], at[1]);
		// Green digits show the bomb count; red digits show lives, speed and range.
		Sprite green = (Sprite) AppHost.field(StageScreen.class, run.screen, "spNumG");
		Sprite red = (Sprite) AppHost.field(StageScreen.class, run.screen, "spNumR");
		// Each down power-up follows its up one, so each value returns to where it started and its
		// digits change both times.
		counter("IncBomb", green, 92, r -> r.maxCount, 1);
		counter("DecBomb", green, 92, r -> r.maxCount, -1);
		counter("OneUp", red, 155, r -> r.lives, 1);
		counter("Speedup", red, 183, r -> r.minStep, 1);
		counter("Slowdown", red, 183, r -> r.minStep, -1);
		counter("Powerup", red, 212, r -> r.attackRange, 1);
		counter("Powerdown", red, 212, r -> r.attackRange, -1);
		held("Glove", GloveItem.class);
		held("Waterproof", RaincoatItem.class);
	}

	/** Lays a bomb with the fire key on the cell the player stands on. */
	private Item fire() {
		run.host.press(KeyEvent.KEYCODE_DPAD_CENTER);
		assertTrue("bomb laid", run.frames(10, () -> run.bomb() != null));
		return run.bomb();
	}

	/** The player on an empty cell with an empty cell to its right, where the given role is put. */
	private void besideThePlayer(Role role) {
		// find keeps the player's cell at a Manhattan distance of 3 or more from every enemy; the
		// test applies the same rule to the cell on its right.
		int[] at = run.find((c, r) -> run.empty(c + 1, r) && run.farFromEnemies(c + 1, r));
		run.place(run.manager.target, at[0], at[1]);
		run.place(role, at[0] + 1, at[1]);
	}

	@Test
	public void anEnemyInTheBlastDies() {
		run = new StageRun(0);
		run.holdEnemies();
		Role enemy = run.enemies().get(0);
		besideThePlayer(enemy);
		int enemies = run.manager.enemyList.size();
		Item bomb = fire();
		// Within 60 passes after the fuse, the enemy beside the bomb is gone from enemyList, while
		// the stage stays at stageStatus 0.
		assertTrue(run.frames(bomb.lifeTicks + 60, () -> !run.manager.enemyList.contains(enemy)));
		assertEquals(0, enemy.lifeCounter);
		assertEquals(enemies - 1, run.manager.enemyList.size());
		assertEquals(0, run.manager.stageStatus);
	}

	@Test
	public void aBlastTakesOnePointOffTheBossLifeBar() {
		// Slot 3's stage has a boss.
		run = new StageRun(3);
		run.holdEnemies();
		Role boss = run.manager.boss;
		assertNotNull(boss);
		besideThePlayer(boss);
		// The boss's cell is kept so it can be put back after the blast, and the bar is then drawn
		// at the same spot.
		int[] cell = run.cell(boss);
		assertEquals(boss.maxLife, boss.lifeCounter);
		assertTrue(boss.maxLife > 1);
		Sprite bar = (Sprite) AppHost.field(StageScreen.class, run.screen, "spBar");
		run.frame();
		// The bar is centred on a 54-pixel span over the sprite; a 30-pixel sprite gives (54 - 30)
		// >> 1 = 12, so it starts 12 pixels to the left.
		int x = boss.screenX - (54 - boss.sprite.width >> 1), y = boss.screenY;
		int[] full = run.pixels(x, y, 27 * bar.getWidth(), bar.getHeight());
		Item bomb = fire();
		assertTrue(run.frames(bomb.lifeTicks + 20, () -> boss.lifeCounter < boss.maxLife));
		run.frames(20, () -> false); // the blast is over
		// The hit may set the boss acting, so it is held again and put back on its cell before the
		// bar is compared.
		run.holdEnemies();
		assertEquals(boss.maxLife - 1, boss.lifeCounter);
		assertSame(boss, run.manager.boss);
		run.place(boss, cell[0], cell[1]);
		run.frame();
		assertFalse(Arrays.equals(full, run.pixels(x, y, 27 * bar.getWidth(), bar.getHeight())));
	}

	@Test
	public void aBlastCostsThePlayerStandingInItOneHeart() {
		run = new StageRun(0);
		run.holdEnemies();
		Role player = run.manager.target;
		int[] at = run.find((c, r) -> true);
		run.place(player, at[0], at[1]);
		Sprite heart = (Sprite) AppHost.field(StageScreen.class, run.screen, "spHeart");
		// The last heart drawn: hearts start at x 28 and each takes its width plus one, so with 3
		// hearts of width 10 that is 28 + 11 * 2 = 50.
		int x = 28 + (heart.getWidth() + 1) * (player.lifeCounter - 1);
		run.frame();
		int[] full = run.pixels(x, 17, heart.getWidth(), heart.getHeight());
		int hearts = player.lifeCounter;
		Item bomb = fire();
		assertTrue(run.frames(bomb.lifeTicks + 10, () -> bomb.consumed));
		// Extra passes let the hit land and the HUD redraw.
		run.frames(60, () -> false);
		assertEquals(hearts - 1, player.lifeCounter);
		assertFalse(Arrays.equals(full, run.pixels(x, 17, heart.getWidth(), heart.getHeight())));
		assertEquals(0, run.manager.stageStatus);
	}

	/** The player on his last heart with the given lives stands in his own blast; the stage ends. */
	private void lastHeart(int lives) {
		run = new StageRun(0);
		run.holdEnemies();
		Role player = run.manager.target;
		int[] at = run.find((c, r) -> true);
		run.place(player, at[0], at[1]);
		player.lives = (byte) lives;
		player.lifeCounter = 1;
		Item bomb = fire();
		// The 200 passes after the fuse give the stage time to end and report done.
		assertTrue(run.frames(bomb.lifeTicks + 200, () -> run.screen.isDone()));
	}

	@Test
	public void losingTheLastHeartWithALifeLeftCostsTheLifeAndPlaysTheStageAgain() {
		lastHeart(1);
		assertEquals(0, run.manager.target.lives);
		assertEquals(1, run.manager.stageStatus);
		assertEquals(4, run.screen.getNextState()); // the stage map, on the same stage
		// Losing the stage leaves the save slot where it was.
		assertEquals(0, run.save.saveSlot);
	}

	@Test
	public void losingTheLastHeartWithNoLifeLeftIsGameOver() {
		lastHeart(0);
		assertEquals(3, run.manager.stageStatus);
		assertEquals(6, run.screen.getNextState()); // the game-over story
	}

	/** Every enemy takes its last hit, as from a blast; the stage is cleared. */
	private void clear(int slot) {
		run = new StageRun(slot);
		run.holdEnemies();
		for (Role e : run.enemies()) {
			e.lifeCounter = 1;
			// With lifeCounter at 1, this hit is the last one.
			e.takeHit();
		}
		assertTrue(run.frames(300, () -> run.screen.isDone()));
		assertEquals(2, run.manager.stageStatus);
	}

	@Test
	public void aClearedStageSavesProgressThatSurvivesARestartAndGoesOnToTheNextStage() {
		clear(0);
		assertEquals(4, run.screen.getNextState()); // the stage map
		assertEquals(1, run.save.saveSlot);
		run.stop();
		run = null;
		// The record-store files must exist under the app's files directory before the app
		// restarts.
		File stores = new File(RuntimeEnvironment.getApplication().getFilesDir(), "recordstores");
		assertTrue(stores.list().length > 0);
		// A new host is a fresh app start; once GameScreen.instance exists, its SaveData reloads
		// the record.
		restarted = new AppHost();
		assertTrue(AppHost.waitFor(10000, () -> GameScreen.instance != null));
		SaveData save = (SaveData) AppHost.field(GameScreen.class, GameScreen.instance, "saveData");
		save.resetSave();
		assertTrue(save.recordExists);
		// Clearing slot 0 saved level 1.
		assertEquals(1, save.currentLevel);
	}

	@Test
	public void clearingTheFourthStageGoesOnToTheStory() {
		clear(3);
		// After slot 3 the next state is 7 instead of the map, and the slot moves on to 4.
		assertEquals(7, run.screen.getNextState());
		assertEquals(4, run.save.saveSlot);
	}
}
