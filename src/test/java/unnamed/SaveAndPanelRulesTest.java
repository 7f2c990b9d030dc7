/*
 * Checks SaveData's record-store rules and OptionPanel's cursor, volume and text wrapping outside
 * the game loop. The app is started and brought to its title first. SaveData objects are created
 * directly: saveProgress writes the record, and savedLevel reads it back through a second
 * SaveData. The panel draws onto an off-screen 240 x 273 image and gets key masks through keys().
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.TitleMenuTest.get;
import static unnamed.TitleMenuTest.num;

import java.util.Arrays;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pelbelix.android.AppHost;
import org.pelbelix.android.EmulatorTestRunner;

/** SaveData's record rules and OptionPanel's cursor and line wrapping, with the app running under them. */
@RunWith(EmulatorTestRunner.class)
public class SaveAndPanelRulesTest {

	private AppHost host;

	@Before
	public void setUp() {
		host = new AppHost();
		TitleMenuTest.title();
	}

	@After
	public void tearDown() {
		host.stop();
	}

	/**
	 * A fresh SaveData proves what the record holds rather than what one instance remembers;
	 * resetSave must find a record here.
	 */
	private static int savedLevel() {
		SaveData load = new SaveData();
		load.resetSave();
		assertTrue(load.recordExists);
		return load.currentLevel;
	}

	@Test
	public void saveKeepsTheHighestLevelReachedWithinTheTwelveStages() {
		SaveData save = new SaveData();
		save.setCurrentLevel(4);
		// With no record yet, resetSave reports none and leaves the level set in memory at 4.
		save.resetSave();
		assertFalse(save.recordExists);
		assertEquals(4, save.currentLevel);

		save.saveProgress();
		assertEquals(4, savedLevel());
		// A lower level does not replace a higher one already saved: 2 after 4 still reads 4.
		save.setCurrentLevel(2);
		save.saveProgress();
		assertEquals(4, savedLevel());
		// A level past the last stage is stored as 11, the last of twelve slots counted from 0.
		save.setCurrentLevel(15);
		save.saveProgress();
		assertEquals(11, savedLevel());
	}

	@Test
	public void aDamagedRecordIsDroppedAndTheNextSaveWritesAfresh() throws Exception {
		// A three-byte record is planted in the store that SaveData reads.
		RecordStore store = RecordStore.openRecordStore("openBomber_RMS", true);
		store.addRecord(new byte[] { 0, 1, 7 }, 0, 3);
		store.closeRecordStore();
		SaveData save = new SaveData();
		save.setCurrentLevel(5);
		save.resetSave();
		// Reading it resets the level to 0, even though 5 was set, and the whole store is deleted.
		assertEquals(0, save.currentLevel);
		String[] stores = RecordStore.listRecordStores();
		assertTrue(stores == null || !Arrays.asList(stores).contains("openBomber_RMS"));

		// The next save creates the store again and reads back as written.
		save.setCurrentLevel(1);
		save.saveProgress();
		assertEquals(1, savedLevel());
	}

	private static OptionPanel panel(SaveData save) {
		return new OptionPanel(Image.createImage(240, 273).getGraphics(), save);
	}

	/** Gives the keys to the panel for the updates that read them. */
	private static void keys(OptionPanel panel, int keys) {
		panel.update(keys, 0);
		panel.update(keys, 0);
	}

	@Test
	public void cursorWrapsInTheMenuAndTheYesNoBoxAndTheVolumeStopsAtItsEnds() {
		SaveData save = new SaveData();
		OptionPanel panel = panel(save);
		// In this mode the cursor runs over four entries: up from 0 wraps to 3, and down from 3
		// wraps to 0.
		panel.open((short) 1, (short) 0, -1, -1, 0, 0, 240, 273);
		keys(panel, GameCanvas.UP_PRESSED);
		assertEquals(3, panel.selectedIndex);
		keys(panel, GameCanvas.DOWN_PRESSED);
		assertEquals(0, panel.selectedIndex);

		// Opened with the cursor at 2, left gives 1 and then 0, and right from 0 gives 1.
		panel.open((short) 3, (short) 2, -1, -1, 0, 0, 240, 273);
		keys(panel, GameCanvas.LEFT_PRESSED);
		assertEquals(1, panel.selectedIndex);
		keys(panel, GameCanvas.LEFT_PRESSED);
		assertEquals(0, panel.selectedIndex);
		keys(panel, GameCanvas.RIGHT_PRESSED);
		assertEquals(1, panel.selectedIndex);

		// Volume moves in steps of 20 and is held between 0 and 100: right at 100 stays at 100,
		// left at 0 stays at 0, and right from 0 gives 20.
		save.volume = 100;
		panel.open((short) 4, (short) 4, -1, -1, 0, 0, 240, 273);
		keys(panel, GameCanvas.RIGHT_PRESSED);
		assertEquals(100, save.volume);
		save.volume = 0;
		panel.open((short) 4, (short) 4, -1, -1, 0, 0, 240, 273);
		keys(panel, GameCanvas.LEFT_PRESSED);
		assertEquals(0, save.volume);
		keys(panel, GameCanvas.RIGHT_PRESSED);
		assertEquals(20, save.volume);
	}

	/**
	 * Each row must be strictly narrower than the wrap width, as measured with the default font.
	 */
	private static void assertNarrowerThan(int width, String[] rows) {
		for (String row : rows) {
			assertTrue(row, Font.getDefaultFont().stringWidth(row) < width);
		}
	}

	@Test
	public void textWrapsToThePanelWidthEntryByEntryAndScrollsWithinIt() {
		OptionPanel panel = panel(new SaveData());
		Font font = Font.getDefaultFont();
		// The message has no spaces, so wrapping must break between characters; joined back, the
		// rows must equal it, with nothing dropped or added.
		String message = "您的手機未開通網路或是無法連線，請檢查手機和網路設定是否正確。";
		panel.setText(message, 128, 128);
		String[] rows = (String[]) get(panel, "lines");
		assertTrue(rows.length > 1);
		assertEquals(message, String.join("", rows));
		assertNarrowerThan(128, rows);

		// Each help entry is wrapped on its own, so no row spans two entries and every row is used
		// exactly once.
		panel.setLines(GameConfig.helpLines, 128, 128);
		rows = (String[]) get(panel, "lines");
		assertNarrowerThan(128, rows);
		int r = 0;
		for (String entry : GameConfig.helpLines) {
			StringBuilder joined = new StringBuilder(rows[r++]);
			// Rows are appended until the joined text reaches the entry's length; a row that ran
			// into the next entry would break the equality.
			while (joined.length() < entry.length()) {
				joined.append(rows[r++]);
			}
			assertEquals(entry, joined.toString());
		}
		assertEquals(rows.length, r);
		assertTrue(rows.length > GameConfig.helpLines.length);

		// The visible row count is the 128-pixel height divided by the font height, less two.
		int visible = num(panel, "visibleLineCount");
		assertEquals(128 / font.getHeight() - 2, visible);
		// More down presses than there are rows push the scroll to its end, rows.length - visible;
		// as many up presses bring it back to 0.
		panel.open((short) 2, (short) 5, -1, -1, 0, 0, 240, 273);
		for (int i = 0; i < rows.length; i++) {
			keys(panel, GameCanvas.DOWN_PRESSED);
		}
		assertEquals(rows.length - visible, num(panel, "scrollOffset"));
		for (int i = 0; i < rows.length; i++) {
			keys(panel, GameCanvas.UP_PRESSED);
		}
		assertEquals(0, num(panel, "scrollOffset"));
		keys(panel, GameCanvas.FIRE_PRESSED);
		assertFalse(panel.showing);
	}
}
