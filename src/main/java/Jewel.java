import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class Jewel extends MIDlet {
	//El canvas del juego, creado una sola vez
	public GameCanvas canvas = null;

	//Al volver de una pausa el telefono llama otra vez a startApp
	public void startApp() {
		if (this.canvas == null) {
			this.canvas = new GameCanvas(this);
		}
		Display.getDisplay(this).setCurrent(this.canvas);
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}

	//Termina el MIDlet
	public void exitMIDlet() {
		destroyApp(true);
		notifyDestroyed();
	}
}
