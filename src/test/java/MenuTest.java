/*
 * Drives the menus of a launched GameCanvas through GameDriver, sending key codes and then reading
 * the canvas's private fields, chiefly gameState, menuCursor, soundEnabled, helpPage and
 * midiPlayer. Each test launches the MIDlet again in the one emulator, so the GameRecord and
 * Hiscore stores carry over between tests unless a test deletes them first. The listener
 * registered in the static block collects the text of every emulator message, which
 * assertExitsWithLink clears and then searches to tell whether leaving the game showed the link.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class MenuTest {
	/**
	 * A synchronized list shared by every test in the class; only the messages posted after
	 * assertExitsWithLink clears it count.
	 */
	private static final List<String> messages = new Vector<String>();

	static {
		// Registered once, when the class loads, so messages from every later launch reach the
		// list.
		Message.addListener(new MessageListener() {
			public void showMessage(int level, String title, String text, Throwable throwable) {
				messages.add(text);
			}
		});
	}

	@Test
	public void mainMenuCursorWrapsOverItsRowsAndOpensTheChosenOne() throws Exception {
		// With no save the menu opens on row 1, and the continue row 0 is skipped.
		GameDriver.deleteStore("GameRecord");
		GameCanvas canvas = GameDriver.menu();
		// Without a save row 0 is skipped both ways.
		GameDriver.keys(canvas, -1);
		// Key -1 on row 1 wraps past the skipped row 0 to the last row, 6.
		assertEquals(6, cursor(canvas));
		// Key 56 on row 6 wraps down to row 1, again skipping row 0.
		GameDriver.keys(canvas, 56);
		assertEquals(1, cursor(canvas));
		// Key 50 goes up from 1 to 6, then two -2 presses go down through 1 to 2, so 50 and 56
		// move the cursor just as -1 and -2 do.
		GameDriver.keys(canvas, 50, -2, -2);
		assertEquals(2, cursor(canvas));
		// Key -6 opens the row under the cursor: row 2 is the sound setting, state 5.
		GameDriver.keys(canvas, -6);
		assertEquals(5, GameDriver.state(canvas));
		// Key -7 returns to the menu with the cursor still on row 2, so one -2 reaches row 3,
		// where -5 opens help, state 4.
		GameDriver.keys(canvas, -7, -2, -5);
		assertEquals(4, GameDriver.state(canvas));
		// One more -2 reaches row 4, and 53 opens it as -5 would, giving the about screen, state
		// 6.
		GameDriver.keys(canvas, -7, -2, 53);
		assertEquals(6, GameDriver.state(canvas));
		// With a save the cursor starts on row 0 and wraps through it.
		GameDriver.saveLevel(2);
		// The relaunch reads the save just written, which turns row 0 on.
		canvas = GameDriver.menu();
		assertEquals(0, cursor(canvas));
		// From row 0, -1 wraps to 6 and -2 wraps back to 0, so row 0 is part of the cycle.
		GameDriver.keys(canvas, -1);
		assertEquals(6, cursor(canvas));
		GameDriver.keys(canvas, -2);
		assertEquals(0, cursor(canvas));
	}

	@Test
	public void pauseMenuResumesOpensItsScreensAndReturnsToTheMainMenu() throws Exception {
		GameCanvas canvas = playWithSound();
		Player music = (Player)GameDriver.get(canvas, "midiPlayer");
		assertEquals(Player.STARTED, music.getState());
		// Key -6 during play opens the pause menu, state 7, and the music must stop; -5 on its
		// first row resumes play and restarts the same Player.
		GameDriver.keys(canvas, -6);
		assertEquals(7, GameDriver.state(canvas));
		assertFalse(music.getState() == Player.STARTED);
		GameDriver.keys(canvas, -5);
		assertEquals(3, GameDriver.state(canvas));
		assertEquals(Player.STARTED, music.getState());
		// Sub-screens return to the pause menu, not to the main menu, and the pause cursor keeps
		// its row, so each -2 reaches the next row: sound setting (5), help (4), then state 21.
		GameDriver.keys(canvas, -6, -2, -5);
		assertEquals(5, GameDriver.state(canvas));
		GameDriver.keys(canvas, -7, -2, -5);
		assertEquals(4, GameDriver.state(canvas));
		GameDriver.keys(canvas, -7, -2, -5);
		assertEquals(21, GameDriver.state(canvas));
		GameDriver.keys(canvas, -6);
		assertEquals(7, GameDriver.state(canvas));
		// The row after that asks the exit question, state 18, and -6 declines it back to the
		// pause menu.
		GameDriver.keys(canvas, -2, -5);
		assertEquals(18, GameDriver.state(canvas));
		GameDriver.keys(canvas, -6);
		assertEquals(7, GameDriver.state(canvas));
		// Key -7 on the pause menu itself resumes play, like -5 on its first row.
		GameDriver.keys(canvas, -7);
		assertEquals(3, GameDriver.state(canvas));
		// Leaving the pause menu with -7 lets the objects sway again.
		int sway = (Integer)GameDriver.get(canvas, "swayOffset");
		// The sway value changes only while play runs, so a new value after a second shows the
		// pause no longer holds it.
		Thread.sleep(1000);
		assertFalse(sway == (Integer)GameDriver.get(canvas, "swayOffset"));
		// This path from the pause menu ends on the main menu, which must also release the music
		// Player and leave midiPlayer null.
		GameDriver.keys(canvas, -6, -2, -2, -2, -5, -7);
		assertEquals(2, GameDriver.state(canvas));
		assertNull(GameDriver.get(canvas, "midiPlayer"));
	}

	@Test
	public void soundSettingTogglesAndGoesBack() throws Exception {
		GameCanvas canvas = GameDriver.menu();
		GameDriver.keys(canvas, -2, -6);
		assertEquals(5, GameDriver.state(canvas));
		// After -6 the setting is on, after -5 off, after 53 on again; -7 keeps the last value and
		// returns to the menu.
		GameDriver.keys(canvas, -6);
		assertTrue((Boolean)GameDriver.get(canvas, "soundEnabled"));
		GameDriver.keys(canvas, -5);
		assertFalse((Boolean)GameDriver.get(canvas, "soundEnabled"));
		GameDriver.keys(canvas, 53, -7);
		assertTrue((Boolean)GameDriver.get(canvas, "soundEnabled"));
		assertEquals(2, GameDriver.state(canvas));
	}

	@Test
	public void helpTurnsBetweenItsThreePagesAndGoesBack() throws Exception {
		GameCanvas canvas = GameDriver.menu();
		GameDriver.keys(canvas, -2, -2, -5);
		assertEquals(4, GameDriver.state(canvas));
		// Key -3 on page 1 leaves helpPage at 1, so turning back stops at the first page.
		GameDriver.keys(canvas, -3);
		assertEquals(1, GameDriver.get(canvas, "helpPage"));
		// Painting every page onto a 240 by 320 image checks that each one draws without an
		// exception.
		canvas.paint(Image.createImage(240, 320).getGraphics());
		GameDriver.keys(canvas, -4);
		canvas.paint(Image.createImage(240, 320).getGraphics());
		// Keys -4 and 54 both turn forward, reaching page 3; a further -4 stays on 3, and 52 turns
		// back to 2.
		GameDriver.keys(canvas, 54);
		assertEquals(3, GameDriver.get(canvas, "helpPage"));
		canvas.paint(Image.createImage(240, 320).getGraphics());
		GameDriver.keys(canvas, -4);
		assertEquals(3, GameDriver.get(canvas, "helpPage"));
		GameDriver.keys(canvas, 52);
		assertEquals(2, GameDriver.get(canvas, "helpPage"));
		GameDriver.keys(canvas, -7);
		assertEquals(2, GameDriver.state(canvas));
		// Leaving help resets helpPage to 1, so the next visit starts on the first page.
		assertEquals(1, GameDriver.get(canvas, "helpPage"));
	}

	@Test
	public void aboutShowsTheProviderPageAndGoesBack() throws Exception {
		GameCanvas canvas = GameDriver.menu();
		GameDriver.keys(canvas, -2, -2, -2, -5);
		assertEquals(6, GameDriver.state(canvas));
		// Painting checks the about page draws without an exception.
		canvas.paint(Image.createImage(240, 320).getGraphics());
		GameDriver.keys(canvas, -7);
		assertEquals(2, GameDriver.state(canvas));
	}

	@Test
	public void moreGamesGoesBackOrOpensTheLinkAndExits() throws Exception {
		GameCanvas canvas = GameDriver.menu();
		// With no save, two -1 presses from row 1 go to 6 and then to 5, whose -5 opens the
		// more-games question, state 17; -6 declines it.
		GameDriver.keys(canvas, -1, -1, -5);
		assertEquals(17, GameDriver.state(canvas));
		GameDriver.keys(canvas, -6);
		assertEquals(2, GameDriver.state(canvas));
		// The cursor is still on row 5, so -5 asks again and -7 accepts, which must end the MIDlet
		// and show the link.
		GameDriver.keys(canvas, -5);
		assertExitsWithLink(canvas, true, -7);
	}

	@Test
	public void exitGoesBackOrExitsWithOrWithoutTheLink() throws Exception {
		GameCanvas canvas = GameDriver.menu();
		// Row 6 asks the exit question, state 18, and -6 declines.
		GameDriver.keys(canvas, -1, -5);
		assertEquals(18, GameDriver.state(canvas));
		GameDriver.keys(canvas, -6);
		assertEquals(2, GameDriver.state(canvas));
		// Accepting with -7 leads to state 19; there -7 exits without the link, and on a fresh
		// launch -6 exits with it.
		GameDriver.keys(canvas, -5, -7);
		assertEquals(19, GameDriver.state(canvas));
		assertExitsWithLink(canvas, false, -7);
		canvas = GameDriver.menu();
		GameDriver.keys(canvas, -1, -5, -7);
		assertExitsWithLink(canvas, true, -6);
	}

	@Test
	public void interruptionStoresTheStateOnceAndStarReturnsToIt() throws Exception {
		// hideNotify during play moves to state 20 and pauses the music; the second call must not
		// overwrite the stored state, as 42 still returns to play.
		GameCanvas canvas = playWithSound();
		Player music = (Player)GameDriver.get(canvas, "midiPlayer");
		canvas.hideNotify();
		assertEquals(20, GameDriver.state(canvas));
		assertFalse(music.getState() == Player.STARTED);
		canvas.hideNotify();
		// Keys -7 and -5 do not leave state 20; only 42 does.
		GameDriver.keys(canvas, -7, -5);
		assertEquals(20, GameDriver.state(canvas));
		GameDriver.keys(canvas, 42);
		assertEquals(3, GameDriver.state(canvas));
		assertEquals(Player.STARTED, music.getState());
		// From the menu, '*' brings the menu back with no music.
		canvas = GameDriver.menu();
		canvas.hideNotify();
		GameDriver.keys(canvas, 42);
		assertEquals(2, GameDriver.state(canvas));
		assertNull(GameDriver.get(canvas, "midiPlayer"));
	}

	@Test
	public void musicPlaysOnlyWithSoundOnAndStopsWhenSoundIsTurnedOffOrTheGameEnds() throws Exception {
		// play() keeps sound off, so no Player is created.
		GameCanvas canvas = GameDriver.play();
		assertNull(GameDriver.get(canvas, "midiPlayer"));
		canvas = playWithSound();
		Player music = (Player)GameDriver.get(canvas, "midiPlayer");
		assertEquals(Player.STARTED, music.getState());
		// Sound off in the pause menu: resuming no longer starts the music.
		GameDriver.keys(canvas, -6, -2, -5, -6, -7, -1, -5);
		assertEquals(3, GameDriver.state(canvas));
		assertFalse((Boolean)GameDriver.get(canvas, "soundEnabled"));
		assertFalse(music.getState() == Player.STARTED);
		canvas = playWithSound();
		music = (Player)GameDriver.get(canvas, "midiPlayer");
		// Lowering the objects to 270 makes them reach the player, which ends the game, state 13,
		// and must stop the music.
		GameDriver.set(canvas, "scrollOffset", 270);
		GameDriver.waitState(canvas, 13);
		assertFalse(music.getState() == Player.STARTED);
	}

	@Test
	public void anUnreadableHiscoreStoreIsDeletedAndRebuiltOnTheNextLaunch() throws Exception {
		GameDriver.deleteStore("Hiscore");
		// A one-byte record cannot be read as a score, so the next launch must delete the whole
		// store.
		RecordStore store = RecordStore.openRecordStore("Hiscore", true);
		store.addRecord(new byte[]{1}, 0, 1);
		store.closeRecordStore();
		GameDriver.menu();
		assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("Hiscore"));
		// The launch after that finds no store and rebuilds it with five records.
		GameDriver.menu();
		store = RecordStore.openRecordStore("Hiscore", false);
		assertEquals(5, store.getNumRecords());
		store.closeRecordStore();
	}

	/** A new game with sound turned on in the sound setting. */
	private static GameCanvas playWithSound() throws Exception {
		GameDriver.deleteStore("GameRecord");
		GameCanvas canvas = GameDriver.menu();
		// Row 2 opens the sound setting with -6, -6 turns sound on, -7 returns, and -1 and -5
		// start a new game from row 1.
		GameDriver.keys(canvas, -2, -6, -6, -7, -1, -5);
		GameDriver.waitState(canvas, 3);
		return canvas;
	}

	/**
	 * Only the given key may end the MIDlet, and the list is cleared first so only messages from
	 * this exit decide whether the link was shown.
	 */
	private static void assertExitsWithLink(GameCanvas canvas, boolean link, int key) throws Exception {
		MIDlet midlet = (MIDlet)GameDriver.get(canvas, "midlet");
		assertSame(midlet, MIDletBridge.getCurrentMIDlet());
		messages.clear();
		GameDriver.keys(canvas, key);
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
		// Gives the emulator time to post any message from the exit before the list is read.
		Thread.sleep(300L);
		assertEquals(link, messages.toString().contains("http://games.example/go"));
	}

	private static int cursor(GameCanvas canvas) throws Exception {
		return ((Number)GameDriver.get(canvas, "menuCursor")).intValue();
	}
}
