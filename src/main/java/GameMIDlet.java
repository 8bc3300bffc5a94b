import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/*
 * The MIDlet the phone starts: it shows the one GameCanvas and ends the game when asked.
 */
public final class GameMIDlet extends MIDlet {
	private GameCanvas canvas = null;

	protected void startApp() {
		if(this.canvas == null) {
			this.canvas = new GameCanvas(this);
		}

		Display.getDisplay(this).setCurrent(this.canvas);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	public void exitMIDlet() {
		this.destroyApp(true);
		this.notifyDestroyed();
	}
}
