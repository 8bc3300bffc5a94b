import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/*
 * Starts GameMIDlet in MicroEmulator's Headless as the phone does, and reads or sets the
 * canvas's private fields. The first start in a JVM plays the splash, the sound question and
 * the intro; a later start launches the MIDlet again in the same emulator, RMS kept.
 */
final class GameDriver {
	private static GameCanvas last = null;

	private GameDriver() {
	}

	/** Launches the MIDlet (again) and returns its new canvas, still in its first state. */
	static GameCanvas launch() throws Exception {
		if(last == null) {
			Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "GameMIDlet"});
		} else {
			((Common)MIDletBridge.getMicroEmulator()).initMIDlet(true);
		}

		long end = System.currentTimeMillis() + 10000L;
		while(System.currentTimeMillis() < end) {
			MIDlet midlet = MIDletBridge.getCurrentMIDlet();
			Object current = midlet instanceof GameMIDlet ? Display.getDisplay(midlet).getCurrent() : null;
			if(current instanceof GameCanvas && current != last) {
				last = (GameCanvas)current;
				return last;
			}
			Thread.sleep(20L);
		}
		throw new AssertionError("GameMIDlet showed no new GameCanvas");
	}

	/** Launches and waits for the main menu. */
	static GameCanvas menu() throws Exception {
		return toMenu(launch());
	}

	/** Answers the sound question, where it is asked, with sound off, then waits for the main menu. */
	static GameCanvas toMenu(GameCanvas canvas) throws Exception {
		while(state(canvas) == 0 && (Boolean)get(canvas, "soundAskShowing")) {
			if(!(Boolean)get(canvas, "splashShowing")) {
				canvas.keyPressed(-7);
			}
			Thread.sleep(20L);
		}
		waitState(canvas, 2);
		return canvas;
	}

	/** Launches with no save and starts a new game from menu row 1, then waits for play. */
	static GameCanvas play() throws Exception {
		deleteStore("GameRecord");
		GameCanvas canvas = menu();
		keys(canvas, -5);
		waitState(canvas, 3);
		return canvas;
	}

	static void deleteStore(String name) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception e) {
			;
		}
	}

	/** Writes a GameRecord save of the level, as the game stores it: one int in a record. */
	static void saveLevel(int level) throws Exception {
		RecordStore store = RecordStore.openRecordStore("GameRecord", true);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new DataOutputStream(bytes).writeInt(level);
		store.addRecord(bytes.toByteArray(), 0, 4);
		store.closeRecordStore();
	}

	static int state(GameCanvas canvas) throws Exception {
		return ((Number)get(canvas, "gameState")).intValue();
	}

	static void waitState(GameCanvas canvas, int state) throws Exception {
		long end = System.currentTimeMillis() + 20000L;
		while(state(canvas) != state) {
			if(System.currentTimeMillis() > end) {
				throw new AssertionError("state " + state(canvas) + ", waited for " + state);
			}
			Thread.sleep(10L);
		}
	}

	/** Presses and releases each key in turn. */
	static void keys(GameCanvas canvas, int... keyCodes) throws Exception {
		for(int i = 0; i < keyCodes.length; ++i) {
			canvas.keyPressed(keyCodes[i]);
			canvas.keyReleased(keyCodes[i]);
		}
	}

	static Object get(GameCanvas canvas, String name) throws Exception {
		return field(name).get(canvas);
	}

	static void set(GameCanvas canvas, String name, Object value) throws Exception {
		field(name).set(canvas, value);
	}

	/** Calls a private method of the canvas. */
	static Object call(GameCanvas canvas, String name, Class[] types, Object... args) throws Exception {
		Method method = GameCanvas.class.getDeclaredMethod(name, types);
		method.setAccessible(true);
		return method.invoke(canvas, args);
	}

	private static Field field(String name) throws Exception {
		Field field = GameCanvas.class.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}
}
