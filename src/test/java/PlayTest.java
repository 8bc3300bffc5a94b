/*
 * Plays levels of a launched GameCanvas through GameDriver, steering it by keys and by writing its
 * private fields, and checks the outcome in fields, in the back buffer and in the GameRecord
 * store. Tests wait for events with polling loops that give up after a time limit, and several
 * refill lifeCount each round so falling items cannot end the game meanwhile. Helpers call the
 * private methods checkCarHit, loadCarMap and randomRange, read the save as one int in one record,
 * and compare the first pixel of backBuffer with the first pixel of the level's levelBack image.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class PlayTest {
	@Test
	public void newGameLoadsLevelOneWithFiveLives() throws Exception {
		GameDriver.deleteStore("GameRecord");
		GameCanvas canvas = GameDriver.menu();
		// With no save, -5 on row 1 starts a new game, passing through state 1 before play, state
		// 3.
		GameDriver.keys(canvas, -5);
		assertEquals(1, GameDriver.state(canvas));
		GameDriver.waitState(canvas, 3);
		assertEquals(1, ((Number)GameDriver.get(canvas, "currentLevel")).intValue());
		assertEquals(5, ((Number)GameDriver.get(canvas, "lifeCount")).intValue());
		// /data/car1 is "00abc": two empty cells, then three objects.
		assertEquals(5, ((Number)GameDriver.get(canvas, "carCount")).intValue());
		// Cells lie 27 pixels apart in x, so the object in cell 2 sits at x 76 and the one in cell
		// 4 at 130, both on row 0 at y 15.
		int[][] carMap = (int[][])GameDriver.get(canvas, "carMap");
		assertArrayEquals(new int[]{12, 76, 15}, carMap[2]);
		assertArrayEquals(new int[]{14, 130, 15}, carMap[4]);
		assertEquals(levelBackColor(1), backdropColor(canvas));
	}

	@Test
	public void aShotDestroysAnObjectAndMovingStopsAtTheLeftEdge() throws Exception {
		GameCanvas canvas = GameDriver.play();
		int[][] carMap = (int[][])GameDriver.get(canvas, "carMap");
		long end = System.currentTimeMillis() + 15000L;
		// Fires with -5 every 50 ms for up to 15 seconds until the first object is destroyed.
		while(((Number)GameDriver.get(canvas, "carsDestroyed")).intValue() == 0 && System.currentTimeMillis() < end) {
			// Falling items may hit the player meanwhile; keep the game going.
			GameDriver.set(canvas, "lifeCount", (byte)5);
			GameDriver.keys(canvas, -5);
			Thread.sleep(50L);
		}
		assertEquals(1, ((Number)GameDriver.get(canvas, "carsDestroyed")).intValue());
		// A destroyed object keeps a first value of 9 or less, so of level 1's three objects two
		// remain live.
		int live = 0;
		for(int i = 0; i < 5; ++i) {
			if(carMap[i][0] > 9) {
				++live;
			}
		}
		assertEquals(2, live);
		// A falling item that hits the player puts it back at x 120 with no key held: hold again.
		int[] playerX = (int[])GameDriver.get(canvas, "playerX");
		int x = playerX[0];
		end = System.currentTimeMillis() + 5000L;
		// The array fetched once is polled, so this loop sees the player move only while the
		// canvas writes the new x into that same array.
		while(playerX[0] <= x && System.currentTimeMillis() < end) {
			hold(canvas, "rightHeld", -4);
		}
		assertTrue(playerX[0] > x);
		canvas.keyReleased(-4);
		end = System.currentTimeMillis() + 5000L;
		// Holding left stops at x 5, and 200 ms more must leave it there, the left bound.
		while(playerX[0] != 5 && System.currentTimeMillis() < end) {
			hold(canvas, "leftHeld", -3);
		}
		Thread.sleep(200L);
		assertEquals(5, playerX[0]);
		canvas.keyReleased(-3);
	}

	@Test
	public void aFallingItemCostsALifeAndWithNoLivesEndsTheGame() throws Exception {
		GameCanvas canvas = GameDriver.play();
		int lives = ((Number)GameDriver.get(canvas, "lifeCount")).intValue();
		// The planted item must set playerHit; a new playerX moves the player away, after which
		// playerHit must clear.
		dropOnPlayer(canvas);
		waitHit(canvas, true);
		GameDriver.set(canvas, "playerX", new int[]{60, 0});
		waitHit(canvas, false);
		// One life is lost and the player is put back at x 120.
		assertEquals(lives - 1, ((Number)GameDriver.get(canvas, "lifeCount")).intValue());
		assertEquals(120, ((int[])GameDriver.get(canvas, "playerX"))[0]);
		// With no lives left, a hit ends the game: state 13, then the main menu.
		GameDriver.set(canvas, "lifeCount", (byte)0);
		dropOnPlayer(canvas);
		GameDriver.waitState(canvas, 13);
		GameDriver.waitState(canvas, 2);
	}

	@Test
	public void objectsSinkingToThePlayerEndTheGame() throws Exception {
		GameCanvas canvas = GameDriver.play();
		// Row 0 at y 15 lowered by 255 stays clear of the player at y 285; the next sink reaches it.
		GameDriver.set(canvas, "scrollOffset", 255);
		// A high scrollTick lets the next sink come without a long wait.
		GameDriver.set(canvas, "scrollTick", 100);
		GameDriver.waitState(canvas, 13);
		// One sink adds 15: 255 + 15 = 270, and row 0 at y 15 then reaches 15 + 270 = 285, the
		// player's y.
		assertEquals(270, ((Number)GameDriver.get(canvas, "scrollOffset")).intValue());
		GameDriver.waitState(canvas, 2);
	}

	@Test
	public void clearingEachLevelSavesTheNextAndTheLastReturnsToTheMenu() throws Exception {
		GameCanvas canvas = GameDriver.play();
		for(int level = 1; level <= 6; ++level) {
			assertEquals(level, ((Number)GameDriver.get(canvas, "currentLevel")).intValue());
			// Backdrops repeat every three levels, so levels 4 to 6 reuse the images of levels 1
			// to 3.
			assertEquals(levelBackColor(level), backdropColor(canvas));
			if(level < 6) {
				clearLevel(canvas, level + 1);
			}
		}
		destroyAll(canvas);
		GameDriver.set(canvas, "lifeCount", (byte)5);
		long end = System.currentTimeMillis() + 5000L;
		while(!(Boolean)GameDriver.get(canvas, "levelPassed") && System.currentTimeMillis() < end) {
			Thread.sleep(10L);
		}
		// The all-clear banner; fire cuts its wait, then state 12 hands back to the menu.
		GameDriver.keys(canvas, -5);
		GameDriver.waitState(canvas, 12);
		GameDriver.waitState(canvas, 2);
		// After the last level the save still reads 6.
		assertEquals(6, savedLevel());
	}

	@Test
	public void continueResumesTheSavedLevelWithFullLives() throws Exception {
		GameDriver.deleteStore("GameRecord");
		GameDriver.saveLevel(3);
		GameCanvas canvas = GameDriver.menu();
		// With a save the menu opens on row 0, whose -5 continues at the saved level with five
		// lives.
		assertEquals(0, ((Number)GameDriver.get(canvas, "menuCursor")).intValue());
		GameDriver.keys(canvas, -5);
		GameDriver.waitState(canvas, 3);
		assertEquals(3, ((Number)GameDriver.get(canvas, "currentLevel")).intValue());
		assertEquals(5, ((Number)GameDriver.get(canvas, "lifeCount")).intValue());
		assertEquals(levelBackColor(3), backdropColor(canvas));
	}

	@Test
	public void newGameOverASaveAsksThenKeepsOrClearsIt() throws Exception {
		GameCanvas canvas = GameDriver.play();
		// Clearing level 1 leaves a save of 2.
		clearLevel(canvas, 2);
		canvas = GameDriver.menu();
		// From row 0, -2 reaches the new-game row, which asks first, state 24; -6 declines and
		// keeps the save.
		GameDriver.keys(canvas, -2, -5);
		assertEquals(24, GameDriver.state(canvas));
		GameDriver.keys(canvas, -6);
		assertEquals(2, GameDriver.state(canvas));
		assertEquals(2, savedLevel());
		// Key -5 asks again and -7 accepts, starting at level 1, clearing hasSave and deleting the
		// store, which savedLevel reports as 0.
		GameDriver.keys(canvas, -5, -7);
		GameDriver.waitState(canvas, 3);
		assertEquals(1, ((Number)GameDriver.get(canvas, "currentLevel")).intValue());
		assertFalse((Boolean)GameDriver.get(canvas, "hasSave"));
		assertEquals(0, savedLevel());
	}

	@Test
	public void theMapReaderPlacesLettersSkipsCarriageReturnsAndStopsAfterNineRows() throws Exception {
		GameCanvas canvas = GameDriver.menu();
		// Test data /data/car18: "0a\r", "t", seven empty rows, then "b" on a tenth row.
		GameDriver.call(canvas, "loadCarMap", new Class[]{int.class}, 18);
		// The three cells are '0', 'a' and 't': the '\r' is skipped and the tenth row's 'b' is
		// never read.
		assertEquals(3, ((Number)GameDriver.get(canvas, "carCount")).intValue());
		int[][] carMap = (int[][])GameDriver.get(canvas, "carMap");
		// A '0' leaves its cell empty; 'a' in column 1 of row 0 lies at x 49, y 15, while 't' in
		// column 0 of row 1 lies at x 22, y 41.
		assertEquals(0, carMap[0][0]);
		assertArrayEquals(new int[]{12, 49, 15}, carMap[1]);
		assertArrayEquals(new int[]{11, 22, 41}, carMap[2]);
		int[][] levelCarTable = (int[][])GameDriver.get(canvas, "levelCarTable");
		// Level 18's entry sits at index 17 of levelCarTable.
		assertArrayEquals(new int[]{2, 5000}, levelCarTable[17]);
	}

	@Test
	public void aShotHitsALiveObjectOnceWithinItsSwayedAndLoweredWindow() throws Exception {
		GameCanvas canvas = GameDriver.play();
		// The pause menu stops the sway and the sinking.
		GameDriver.keys(canvas, -6);
		GameDriver.set(canvas, "swayOffset", 10);
		GameDriver.set(canvas, "scrollOffset", 15);
		GameDriver.set(canvas, "carsDestroyed", (byte)0);
		int[][] carMap = (int[][])GameDriver.get(canvas, "carMap");
		// The cell spans x 110 to 164 and y 55 to 75 once swayed and lowered; the shot's test point
		// lies 25 pixels right of its x.
		carMap[0] = new int[]{10, 100, 50};
		// Edges miss: 85 + 25 = 110 and 139 + 25 = 164 lie on the x bounds, and y 55 and 75 on the
		// y bounds, so only points strictly inside count.
		assertFalse(hit(canvas, 85, 65));
		assertFalse(hit(canvas, 139, 65));
		assertFalse(hit(canvas, 100, 55));
		assertFalse(hit(canvas, 100, 75));
		// A first value of 9 counts as destroyed and cannot be hit.
		carMap[0][0] = 9;
		assertFalse(hit(canvas, 100, 65));
		carMap[0][0] = 45;
		// At 86 + 25 = 111 and y 56, just inside, the live cell is hit, its first value becomes 4
		// and carsDestroyed rises to 1; a second shot at the same cell misses.
		assertTrue(hit(canvas, 86, 56));
		assertEquals(4, carMap[0][0]);
		assertEquals(1, ((Number)GameDriver.get(canvas, "carsDestroyed")).intValue());
		assertFalse(hit(canvas, 86, 56));
		assertEquals(1, ((Number)GameDriver.get(canvas, "carsDestroyed")).intValue());
	}

	@Test
	public void randomRangeTakesEitherOrderWithBothEndsInclusive() throws Exception {
		GameCanvas canvas = GameDriver.menu();
		boolean[] seen = new boolean[3];
		for(int i = 0; i < 300; ++i) {
			// Calls alternate the bound order, must stay within -3 to -1 and must produce all
			// three values; equal bounds return that bound.
			int value = (Integer)GameDriver.call(canvas, "randomRange", new Class[]{int.class, int.class}, i % 2 == 0 ? -1 : -3, i % 2 == 0 ? -3 : -1);
			assertTrue(value >= -3 && value <= -1);
			seen[value + 3] = true;
		}
		assertArrayEquals(new boolean[]{true, true, true}, seen);
		assertEquals(7, GameDriver.call(canvas, "randomRange", new Class[]{int.class, int.class}, 7, 7));
	}

	@Test
	public void loadingBuildsTheScaledDirectionTableFromIntegerSquareRoots() throws Exception {
		GameCanvas canvas = GameDriver.play();
		int[] unitVectorX = (int[])GameDriver.get(canvas, "unitVectorX");
		int[] unitVectorY = (int[])GameDriver.get(canvas, "unitVectorY");
		for(int i = 0; i < 30; ++i) {
			// Entry i is the vector (30, 2i) scaled to length 256 over an integer root, as 7680 is
			// 30 times 256: i = 20 gives root 50, x 7680 / 50 = 153 and y 10240 / 50 = 204.
			int root = (int)Math.sqrt(900 + 4 * i * i);
			assertEquals("i = " + i, 7680 / root, unitVectorX[i]);
			assertEquals("i = " + i, (2 * i << 8) / root, unitVectorY[i]);
		}
	}

	private static boolean hit(GameCanvas canvas, int x, int y) throws Exception {
		// Fires a test shot at (x, y) with 0 as the third argument and returns whether it hit.
		return (Boolean)GameDriver.call(canvas, "checkCarHit", new Class[]{int.class, int.class, int.class}, x, y, 0);
	}

	private static void hold(GameCanvas canvas, String held, int key) throws Exception {
		// Presses only when the canvas has cleared the held flag, so a hit that drops the key is
		// recovered without repeated presses.
		if(!(Boolean)GameDriver.get(canvas, held)) {
			canvas.keyPressed(key);
		}
		Thread.sleep(20L);
	}

	private static void dropOnPlayer(GameCanvas canvas) throws Exception {
		int[] playerX = (int[])GameDriver.get(canvas, "playerX");
		int[] playerY = (int[])GameDriver.get(canvas, "playerY");
		// Slot 19 lies past the 15 that spawnFallingItem fills.
		((int[][])GameDriver.get(canvas, "fallingItems"))[19] = new int[]{1, playerX[0] + 10, playerY[0] - 6};
	}

	private static void waitHit(GameCanvas canvas, boolean hit) throws Exception {
		long end = System.currentTimeMillis() + 5000L;
		while((Boolean)GameDriver.get(canvas, "playerHit") != hit && System.currentTimeMillis() < end) {
			Thread.sleep(5L);
		}
		// Fails here if the flag did not reach the wanted value within five seconds.
		assertEquals(hit, GameDriver.get(canvas, "playerHit"));
	}

	/** Marks every object of the level destroyed, as hits do. */
	private static void destroyAll(GameCanvas canvas) throws Exception {
		int[][] carMap = (int[][])GameDriver.get(canvas, "carMap");
		int carCount = ((Number)GameDriver.get(canvas, "carCount")).intValue();
		int destroyed = 0;
		for(int i = 0; i < carCount; ++i) {
			if(carMap[i][0] > 9) {
				// A first value of 0 marks the object destroyed, and carsDestroyed rises by the
				// same count.
				carMap[i][0] = 0;
				++destroyed;
			}
		}
		GameDriver.set(canvas, "carsDestroyed", (byte)(((Number)GameDriver.get(canvas, "carsDestroyed")).intValue() + destroyed));
	}

	/** The level in GameRecord, which holds one record; 0 without the store. */
	private static int savedLevel() throws Exception {
		// listRecordStores returns null when no store exists, so that case is checked before
		// asList.
		if(RecordStore.listRecordStores() == null || !Arrays.asList(RecordStore.listRecordStores()).contains("GameRecord")) {
			return 0;
		}
		RecordStore store = RecordStore.openRecordStore("GameRecord", false);
		try {
			assertEquals(1, store.getNumRecords());
			return new DataInputStream(new ByteArrayInputStream(store.getRecord(1))).readInt();
		} finally {
			store.closeRecordStore();
		}
	}

	/** Marks the level cleared and fires through the pass banner until the next level is saved. */
	private static void clearLevel(GameCanvas canvas, int next) throws Exception {
		destroyAll(canvas);
		long end = System.currentTimeMillis() + 10000L;
		// Fires with -5 for up to ten seconds until currentLevel reaches next.
		while(((Number)GameDriver.get(canvas, "currentLevel")).intValue() != next && System.currentTimeMillis() < end) {
			// Falling items may hit the player meanwhile; keep the game going.
			GameDriver.set(canvas, "lifeCount", (byte)5);
			GameDriver.keys(canvas, -5);
			Thread.sleep(20L);
		}
		// The save follows in the same tick. The emulator's store keeps one open flag, so it is
		// read only once the game is done with it.
		Thread.sleep(200L);
		assertEquals(next, savedLevel());
	}

	private static int backdropColor(GameCanvas canvas) throws Exception {
		int[] pixel = new int[1];
		((Image)GameDriver.get(canvas, "backBuffer")).getRGB(pixel, 0, 1, 0, 0, 1, 1);
		return pixel[0];
	}

	private static int levelBackColor(int level) throws Exception {
		int[] pixel = new int[1];
		// Level 5 gives (5 - 1) % 3 + 1 = 2, so levelBack2.
		Image.createImage("/levelBack" + ((level - 1) % 3 + 1) + ".png").getRGB(pixel, 0, 1, 0, 0, 1, 1);
		return pixel[0];
	}
}
