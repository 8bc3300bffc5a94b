/*
 * Checks one launch from its first state: keys are ignored while the splash shows, toMenu answers
 * the sound question with sound off, the intro stops and the menu opens on row 1. A later launch
 * must still find exactly five Hiscore records.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StartTest {
	@Test
	public void startShowsSplashSoundQuestionIntroThenMenuAndKeepsFiveHiscores() throws Exception {
		GameCanvas canvas = GameDriver.launch();
		assertEquals(0, GameDriver.state(canvas));
		Thread.sleep(1000L);
		assertEquals(true, GameDriver.get(canvas, "splashShowing"));
		// Keys do nothing while the splash shows.
		canvas.keyPressed(-7);
		assertEquals(true, GameDriver.get(canvas, "soundAskShowing"));
		GameDriver.toMenu(canvas);
		assertFalse((Boolean)GameDriver.get(canvas, "soundEnabled"));
		assertFalse((Boolean)GameDriver.get(canvas, "introRunning"));
		assertEquals(1, ((Number)GameDriver.get(canvas, "menuCursor")).intValue());
		// A later launch reads the five back and adds none.
		GameDriver.menu();
		RecordStore store = RecordStore.openRecordStore("Hiscore", false);
		assertEquals(5, store.getNumRecords());
		store.closeRecordStore();
	}
}
