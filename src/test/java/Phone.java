import java.io.File;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

//Arranca el MIDlet Jewel en MicroEmulator sin pantalla, como lo une el propio programa, y le pulsa teclas
public final class Phone {
	//Codigos de tecla de MicroEmulator
	public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;
	//Estados de GameCanvas
	public static final byte SPLASH = 0, COVER = 1, LANGUAGE = 2, MAIN_MENU = 3, PLAYING = 4, MODE_MENU = 5, OPTIONS = 6,
			HELP_MENU = 7, RANKING = 8, HELP = 9, ABOUT = 10, PAUSE = 11, NAME_ENTRY = 12, LOAD_MENU = 13, EXIT_CONFIRM = 14,
			RESET_CONFIRM = 15, WARNING = 16;

	public interface Condition {
		boolean holds();
	}

	public Jewel midlet;
	public GameCanvas canvas;

	//Arranca el juego; fresh borra antes los almacenes guardados
	public static Phone start(boolean fresh) {
		// Deleting the emulator's folder under the home directory makes the file stores start
		// empty.
		if (fresh) {
			delete(new File(System.getProperty("user.home"), ".microemulator"));
		}
		// Remembering the running MIDlet keeps the wait from accepting one left over from an
		// earlier start.
		final MIDlet before = MIDletBridge.getCurrentMIDlet();
		Headless.main(new String[] {"--resizableDevice", "240", "320", "--rms", "file", "--appclassloader", "system", "Jewel"});
		final Phone phone = new Phone();
		waitFor("the MIDlet Jewel to start", () -> {
			MIDlet m = MIDletBridge.getCurrentMIDlet();
			// The canvas is read only once it exists and screenState has left -1.
			return m != before && m instanceof Jewel && ((Jewel) m).canvas != null && ((Jewel) m).canvas.screenState != -1;
		});
		phone.midlet = (Jewel) MIDletBridge.getCurrentMIDlet();
		phone.canvas = phone.midlet.canvas;
		return phone;
	}

	//Hasta el menu principal: sin nada guardado, ingles, con o sin sonido
	public static Phone mainMenu(boolean sound) {
		Phone phone = start(true);
		phone.skipSplash();
		phone.is(LANGUAGE);
		// FIRE picks the first language, English. The next FIRE leaves the cover, and the soft key
		// answers the sound question.
		phone.press(FIRE);
		phone.press(FIRE);
		phone.press(sound ? LEFT_SOFT : RIGHT_SOFT);
		phone.is(MAIN_MENU);
		return phone;
	}

	//Hace pasar ya los 2 segundos de la presentacion
	public void skipSplash() {
		// A start time of 0 makes the splash look more than two seconds old.
		this.canvas.startTime = 0L;
		until("the splash to end", () -> this.canvas.screenState != SPLASH);
	}

	public void is(byte state) {
		if (this.canvas.screenState != state) {
			throw new AssertionError("screen " + this.canvas.screenState + ", expected " + state);
		}
	}

	//Pulsa las teclas y espera a que el juego las haya procesado
	public void press(int... codes) {
		DisplayAccess access = MIDletBridge.getMIDletAccess(this.midlet).getDisplayAccess();
		for (int i = 0; i < codes.length; i++) {
			access.keyPressed(codes[i]);
			access.keyReleased(codes[i]);
			// An empty run after each key waits until the event thread has handled it, so the next
			// key or assert sees its result.
			run(() -> {
			});
		}
	}

	//Elige la opcion index del menu actual
	public void choose(int index) {
		// Six UPs reach the first item from any index up to 6, since menus stop at the top.
		press(UP, UP, UP, UP, UP, UP);
		for (int i = 0; i < index; i++) {
			press(DOWN);
		}
		press(FIRE);
	}

	//Ejecuta r en el hilo de eventos, entre dos pintados del juego
	public void run(final Runnable r) {
		// An error on the event thread is kept and thrown again here, so it fails the test instead
		// of being lost.
		final Throwable[] error = new Throwable[1];
		final CountDownLatch done = new CountDownLatch(1);
		Display.getDisplay(this.midlet).callSerially(() -> {
			try {
				r.run();
			} catch (Throwable e) {
				error[0] = e;
			}
			done.countDown();
		});
		//Un MIDlet que ha terminado ya no atiende su cola de eventos
		waitFor("the event thread", () -> done.getCount() == 0 || MIDletBridge.getCurrentMIDlet() != this.midlet);
		if (error[0] != null) {
			throw new AssertionError(error[0]);
		}
	}

	//Pinta la pantalla actual en una imagen: falla si el pintado lanza una excepcion
	public void draw() {
		// 240x320 matches the device size given in start.
		run(() -> this.canvas.paint(Image.createImage(240, 320).getGraphics()));
	}

	//Espera la condicion y a que termine el pintado en curso
	public void until(String what, Condition condition) {
		waitFor(what, condition);
		// Waits for the frame being painted when the condition became true.
		run(() -> {
		});
	}

	public static void waitFor(String what, Condition condition) {
		// Polls every 20 ms for up to 10 seconds. An interrupt only ends one sleep.
		long end = System.currentTimeMillis() + 10000L;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			try {
				Thread.sleep(20L);
			} catch (InterruptedException e) {
			}
		}
	}

	//Termina el MIDlet como lo haria el bucle del juego
	public void stop() {
		// The game loop ends itself and sets gameThread to null.
		this.canvas.exitRequested = true;
		waitFor("the game thread to end", () -> this.canvas.gameThread == null);
	}

	private static void delete(File file) {
		// Children are deleted first, because File.delete fails on a folder that is not empty.
		// listFiles is null for a file or a missing path.
		File[] files = file.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			delete(files[i]);
		}
		file.delete();
	}
}
