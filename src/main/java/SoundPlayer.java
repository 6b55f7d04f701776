import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class SoundPlayer {
	//Estado que devuelve getState mientras el canal suena
	public static final int PLAYING = 2;
	//Un reproductor por canal
	public Player[] players = new Player[0];

	//Reserva los canales
	public void open(byte channels) {
		this.players = new Player[channels];
	}

	//Crea el reproductor del canal a partir del recurso y lo prepara
	public void load(String name, byte channel) {
		close(channel);
		try {
			InputStream in = getClass().getResourceAsStream(name);
			this.players[channel] = Manager.createPlayer(in, "audio/midi");
			this.players[channel].prefetch();
		} catch (IOException e) {
		} catch (MediaException e) {
		}
	}

	public void play(byte channel) {
		try {
			if (this.players[channel] != null) {
				this.players[channel].start();
			}
		} catch (MediaException e) {
		}
	}

	public void stop(byte channel) {
		try {
			if (this.players[channel] != null) {
				this.players[channel].stop();
			}
		} catch (MediaException e) {
		}
	}

	//Vuelve al principio
	public void rewind(byte channel) {
		try {
			if (this.players[channel] != null) {
				this.players[channel].setMediaTime(0L);
			}
		} catch (MediaException e) {
		}
	}

	//Cierra y suelta el reproductor del canal
	public void close(byte channel) {
		if (this.players[channel] != null) {
			this.players[channel].close();
			this.players[channel] = null;
		}
	}

	//PLAYING mientras el canal suena; otro valor parado, al final, cerrado o sin cargar
	public int getState(byte channel) {
		if (this.players[channel] != null && this.players[channel].getState() == Player.STARTED) {
			return PLAYING;
		}
		return 0;
	}
}
