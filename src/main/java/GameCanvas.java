/*
 * Runs a match-three gem game on a MIDP canvas. The constructor starts a thread whose run method
 * opens sound, the three record stores, the text tables and the first images, then requests a
 * repaint every 100 ms until exitRequested is set. paint dispatches on screenState, and the draw
 * methods also advance timers and animations and change state. keyPressed dispatches on the same
 * state to per-screen handlers that change menus, settings and stored data. During play a move
 * goes through a fixed chain of flags: the swap animation, a delayed match check, explosions that
 * zero the matched cells, a cascade that refills them, then another check. Images and shared
 * settings live in static fields of Assets, and loadImages must be called whenever the new state
 * needs different images.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so the same object is both the screen and the body of gameThread; paint and
 * keyPressed are called by the platform, not by gameThread, and both read and write these public
 * fields.
 */
public final class GameCanvas extends Canvas implements Runnable {
	//Estados
	private static final byte STATE_SPLASH = 0;
	private static final byte STATE_COVER = 1;
	private static final byte STATE_LANGUAGE = 2;
	private static final byte STATE_MAIN_MENU = 3;
	private static final byte STATE_PLAYING = 4;
	private static final byte STATE_MODE_MENU = 5;
	private static final byte STATE_OPTIONS = 6;
	private static final byte STATE_HELP_MENU = 7;
	private static final byte STATE_RANKING = 8;
	private static final byte STATE_HELP = 9;
	private static final byte STATE_ABOUT = 10;
	private static final byte STATE_PAUSE = 11;
	private static final byte STATE_NAME_ENTRY = 12;
	private static final byte STATE_LOAD_MENU = 13;
	private static final byte STATE_EXIT_CONFIRM = 14;
	private static final byte STATE_RESET_CONFIRM = 15;
	private static final byte STATE_WARNING = 16;

	/**
	 * Top-left anchor used by every image in this class; only the cover prompt in drawCover is
	 * drawn with a centred anchor.
	 */
	private static final byte ANCHOR_LEFT = Graphics.LEFT | Graphics.TOP;

	//Variable para salir del MIDlet
	public boolean exitRequested = false;
	//Puntuaciones del ranking leidas al terminar la partida
	public int[] rankingScores = new int[4];
	//Parpadeo del texto y del cursor
	public boolean blinkOn = true;
	/**
	 * Set after fillBoard or a finished cascade; drawPlayfield runs checkMatches once, at the next
	 * 500 ms check tick, and then clears it.
	 */
	public boolean checkPending = false;
	//Indica si la pantalla se abrio desde el menu principal
	public boolean fromMainMenu = false;
	/**
	 * Flips on every gem that cascadeGems inserts, choosing between the 1..4 and 4..7 ranges; the
	 * flag is shared by all columns and keeps its value between cascades.
	 */
	public boolean highGemPhase = false;
	/**
	 * True from startSwap until swapTiles finishes, including an automatic swap back; while set,
	 * handleGameKey ignores selection and cursor keys.
	 */
	public boolean swapping = false;
	/**
	 * Set by checkMatches when any run is found; drawPlayfield then calls drawExplosions until the
	 * animation ends.
	 */
	public boolean matchFound = false;
	/**
	 * False once a gem has been picked with FIRE; swapTiles sets it true before undoing a move
	 * that formed no match, so a move is undone at most once.
	 */
	public boolean cursorHome = true;
	/**
	 * True while the board still has 0 cells after an explosion; cascadeGems clears it only when
	 * every cell is filled, and input is blocked until then.
	 */
	public boolean fillingGems = false;
	//Buffer de ranking en memoria
	public String[] scoreBuffer = new String[20];
	//Variables para animacion de explosiones
	public int explosionFrame = 1;
	/**
	 * Line count from the latest wrapText call; each text screen reads it right after wrapping,
	 * and handleInfoKey uses it to bound help scrolling.
	 */
	public int rowsCount = 0;
	/**
	 * Index of the first help line shown; handleInfoKey keeps it at 0 or above and stops it where
	 * scrollOffset plus helpVisibleRows would pass rowsCount.
	 */
	public int scrollOffset = 0;
	/**
	 * Number of valid entries in matchX and matchY; a cell that lies in both a horizontal and a
	 * vertical run is listed twice.
	 */
	public int matchCount = 0;
	/**
	 * Resource base name of the active language; it selects the /<language>.txt text file and the
	 * title image, and is the value languageStore saves.
	 */
	public String language = "unicode_es";
	/**
	 * Column (matchX) and row (matchY) of each matched cell, written in pairs by checkMatches and
	 * read by drawExplosions.
	 */
	public int[] matchX = new int[36];
	public int[] matchY = new int[36];
	//Columna y numero de huecos de cada columna
	public int[][] columnGaps = new int[8][2];
	/**
	 * Target cell of the current swap, copied from the cursor by startSwap.
	 */
	public int destCol = 0;
	public int destRow = 0;
	/**
	 * Time of the last explosion frame step; frames advance every 180 ms from it.
	 */
	public long explosionStartTime = 0L;
	/**
	 * Start of the 500 ms wait before a pending match check; fillBoard, cascadeGems and every
	 * timed-mode clock tick reset it.
	 */
	public long checkTime = 0L;
	/**
	 * Set when a pending check found no match; in untimed mode drawPlayfield then tests for
	 * remaining moves and clears it.
	 */
	public boolean checked = false;
	/**
	 * Time of the last cascade step; one gap per column is filled every 300 ms.
	 */
	public long cascadeTime = 0L;
	/**
	 * Time of the last clock tick, and once the game has ended, the moment it ended, which times
	 * the 2 s panel and the 4 s move to the next screen.
	 */
	public long timeStartTime = 0L;
	/**
	 * Milliseconds between clock ticks in timed mode; addScore shortens it as the score passes
	 * 300, 500, 1000 and 1500, and game over sets 30000.
	 */
	public int delay = 1000;
	/**
	 * Current pixel positions of the two gems that swapTiles slides past each other.
	 */
	public int destStartX = 0;
	public int destStartY = 0;
	public int srcStartY = 0;
	public int srcStartX = 0;
	/**
	 * Gem values lifted out of the two cells for the swap animation and written back when it ends.
	 */
	public int destGem = 0;
	public int srcGem = 0;
	/**
	 * True after FIRE picks the cursor cell; the next cursor move then swaps that cell with the
	 * one entered.
	 */
	public boolean selectedCell = false;
	/**
	 * Game-over flag; once set, drawPlayfield runs only the end-of-game timing and skips all other
	 * game logic.
	 */
	public boolean partidaTerminada = false;
	public Thread gameThread;
	/**
	 * Holds -1 until run sets STATE_SPLASH, so paint draws nothing before the thread has started
	 * loading.
	 */
	public byte screenState = -1;
	public Jewel midlet;
	/**
	 * Cursor cell, row and column, kept inside the board by handleGameKey.
	 */
	public int curY = 0;
	public int curX = 0;
	/**
	 * Cell picked with FIRE, the source of the next swap.
	 */
	public int srcRow = 0;
	public int srcCol = 0;
	public SoundPlayer soundPlayer = null;
	//Buffer para las traducciones de los mensajes
	public TextTable translation;
	/**
	 * Opened in run: languageStore keeps one language name, dataStore one saved game and
	 * rankingStore the name,score records, up to four through this code.
	 */
	public SaveStore languageStore = null;
	public SaveStore dataStore = null;
	public SaveStore rankingStore = null;
	/**
	 * Timer shared by the splash delay, the cover blink and the in-game blink, each resetting it
	 * when it fires; handleWarningKey also resets it when leaving the warning.
	 */
	public long startTime = 0L;
	public long swapTime = 0L;
	/**
	 * Highlighted entry of the current menu, kept between 0 and the last index of menuItems.
	 */
	public int menuIndex = 0;
	/**
	 * Selector animation frame, cycling from 1 to 4 on each 300 ms blink step.
	 */
	public int movingFrame = 1;
	//Items del menu
	public int[] menuItems = new int[6];
	//Datos correspondientes al tablero
	public int[][] boardMatrix = {
			{1, 1, 2, 4, 3, 4, 5, 4},
			{2, 4, 2, 6, 3, 6, 6, 1},
			{5, 1, 3, 6, 5, 4, 7, 6},
			{6, 1, 6, 4, 3, 4, 5, 4},
			{3, 5, 2, 5, 1, 1, 2, 4},
			{4, 1, 3, 7, 2, 4, 3, 1},
			{7, 3, 2, 6, 3, 6, 5, 4},
			{7, 3, 2, 5, 3, 4, 2, 1}
	};

	/**
	 * The setup work runs in run on the new thread, so fields such as soundPlayer, translation and
	 * the stores stay null until run reaches them.
	 */
	public GameCanvas(Jewel midlet) {
		this.midlet = midlet;
		this.setFullScreenMode(true);

		//Se crea e inicializa el hilo del juego
		this.gameThread = new Thread(this);
		this.gameThread.start();
	}

	//Metodo run con el bucle del juego
	public final void run() {
		this.soundPlayer = new SoundPlayer();
		this.soundPlayer.open((byte) 4);

		// The store names identify the stored records, so they must stay the same for a later
		// launch to find the saved language, game and ranking.
		this.languageStore = new SaveStore("Idioma_Jewwel1");
		this.dataStore = new SaveStore("Datos_Jewwel1");
		this.rankingStore = new SaveStore("Ranking_Jewwel1");

		this.startTime = System.currentTimeMillis();

		// The alphabet is read through the translation table, so the table must exist first, and
		// this happens before any language text is loaded into it.
		this.translation = new TextTable();
		Assets.alphabet = loadAlphabet();

		// The state is set before loadImages because loadImages picks the images by screenState.
		this.screenState = STATE_SPLASH;
		this.loadImages();

		//El bucle principal
		while (!this.exitRequested) {
			// Every timer, animation and state change in the paint path moves on only when a
			// repaint is served, so this 100 ms sleep sets the smallest step any of them can take.
			this.repaint();
			try {
				Thread.sleep(100L);
			} catch (InterruptedException e) {
			}
		}

		// Runs once the loop ends: the MIDlet is told to exit, then channel 0 of the sound player
		// is closed and references are dropped.
		this.midlet.exitMIDlet();
		this.midlet = null;
		this.soundPlayer.close((byte) 0);
		this.soundPlayer = null;
		this.gameThread = null;
	}

	//Carga y reproduce una musica si el sonido esta activado
	private void playMusic(byte music, String songName) {
		// Returns without doing anything when sound is off, so callers call it without checking;
		// otherwise it stops the channel, loads the new song on it, plays and then rewinds.
		if (Assets.soundOn) {
			this.soundPlayer.stop(music);
			this.soundPlayer.load(songName, music);
			this.soundPlayer.play(music);
			this.soundPlayer.rewind(music);
		}
	}

	//Carga de imagenes segun el estado del juego
	private void loadImages() {
		// Only splash, cover and gameplay images are cleared first; menu images such as
		// menuBackground, titleImage, girlsImage and the icons keep their old values, so the
		// playfield and the info screens, which load none of them, still find them.
		releaseImages();

		try {
			//Imagenes de fuentes
			Assets.fontDim = Image.createImage("/font_is2_btn.png");
			Assets.fontBright = Image.createImage("/font_is2_negra.png");

			switch (this.screenState) {
				case STATE_SPLASH:
					Assets.kitmakerImage = Image.createImage("/kitmaker.png");
					break;

				case STATE_COVER:
					Assets.coverImage = Image.createImage("/cover_ru.png");
					break;

				case STATE_LANGUAGE:
				case STATE_MAIN_MENU:
				case STATE_MODE_MENU:
				case STATE_OPTIONS:
				case STATE_HELP_MENU:
					Assets.menuBackground = Image.createImage("/menu_bg.png");
					Assets.okIcon = Image.createImage("/Icon_OK.png");
					Assets.undoIcon = Image.createImage("/Icon_UNDO.png");

					// The Russian language gets its own title image; every other language shares
					// one.
					if (this.language.equals("unicode_ru")) {
						Assets.titleImage = Image.createImage("/title_ru.png");
					} else {
						Assets.titleImage = Image.createImage("/title.png");
					}

					Assets.separatorImage = Image.createImage("/separador.png");
					Assets.graphicsImage = Image.createImage("/graficos1.png");
					Assets.girlsImage = Image.createImage("/chicas.png");
					break;

				case STATE_PLAYING:
					// Channel 0 is closed before playMusic starts the gameplay song on it.
					this.soundPlayer.close((byte) 0);
					playMusic((byte) 0, "/ACIERTO.mid");

					Assets.separatorImage = Image.createImage("/separador.png");
					Assets.graphicsImage = Image.createImage("/graficos1.png");

					//Fondo gemas
					Assets.tilesImage = Image.createImage("/Tiles_gamefield.png");
					Assets.tileSheet = new SpriteSheet(Assets.tilesImage);

					//Gemas
					Assets.gemsImage = Image.createImage("/gemas.png");
					Assets.gemsSheet = new SpriteSheet(Assets.gemsImage);

					//Cursor estrella
					Assets.starCursor = Image.createImage("/Star_cursor.png");

					Assets.shuffleIcon = Image.createImage("/Icon_SHUFFLE.png");

					//Cursor de seleccion
					Assets.selectorImage = Image.createImage("/Selector.png");
					Assets.selectorSheet = new SpriteSheet(Assets.selectorImage);

					//Estrellas
					Assets.starsImage = Image.createImage("/Stars_Animated.png");
					Assets.starsSheet = new SpriteSheet(Assets.starsImage);

					//Barra del tiempo (fondo)
					Assets.timeBarImage = Image.createImage("/barra_tiempo.png");

					//Barra del tiempo (modulos)
					Assets.timeBarModule = Image.createImage("/modulos_barra_tiempo.png");
					Assets.timeBarSheet = new SpriteSheet(Assets.timeBarModule);

					Assets.gameOverImage = Image.createImage("/panel_gameover.png");
					Assets.digitsImage = Image.createImage("/digits_score.png");
					break;

				// Loads the same set as the menus except that the right-hand icon comes from
				// Icon_NO; the next menu state loads the undo icon into the same field again.
				case STATE_WARNING:
					Assets.menuBackground = Image.createImage("/menu_bg.png");
					Assets.okIcon = Image.createImage("/Icon_OK.png");
					Assets.undoIcon = Image.createImage("/Icon_NO.png");

					if (this.language.equals("unicode_ru")) {
						Assets.titleImage = Image.createImage("/title_ru.png");
					} else {
						Assets.titleImage = Image.createImage("/title.png");
					}

					Assets.separatorImage = Image.createImage("/separador.png");
					Assets.graphicsImage = Image.createImage("/graficos1.png");
					Assets.girlsImage = Image.createImage("/chicas.png");
					break;

				default:
					break;
			}
		} catch (Exception e) {
			System.out.println("error al cargar");
		}
	}

	//Carga de los textos segun el idioma
	private void loadLanguageText() {
		// Builds the resource path from language, e.g. unicode_fr gives /unicode_fr.txt; the
		// numeric arguments are passed to TextTable as given and an IOException is ignored.
		try {
			InputStream in = getClass().getResourceAsStream(new StringBuffer().append("/").append(this.language).append(".txt").toString());
			this.translation.load(null, in, 3653, 80);
			in.close();
		} catch (IOException e) {
		}
	}

	private void loadRuEnText() {
		try {
			// Loads the table used while the language menu is shown, before a language has been
			// chosen; drawSplash and the Options menu call it right before entering that menu.
			InputStream in = getClass().getResourceAsStream("/unicode_ruen.txt");
			this.translation.load(null, in, 1453, 56);
			in.close();
		} catch (IOException e) {
		}
	}

	//Carga del alfabeto de las fuentes
	private char[][] loadAlphabet() {
		// Each table entry from index 2 on gives one character, its first char, stored 26 per row:
		// entry 2 lands at [0][0], entry 27 at [0][25] and entry 28 at [1][0]. Reading stops at
		// the first null entry, and the 10-row array holds up to 260 characters this way.
		int col = 0;
		int index = 2;
		char[][] glyphs = new char[10][34];
		int row = 0;

		try {
			InputStream in = getClass().getResourceAsStream("/Alfabeto_unicode.txt");
			this.translation.load(null, in, 58, 630);
			for (; this.translation.get(index) != null; index++) {
				if (col > 25) {
					row++;
					col = 0;
				}
				glyphs[row][col] = this.translation.get(index).charAt(0);
				col++;
			}
			in.close();
		} catch (IOException e) {
		}
		return glyphs;
	}

	//Libera las imagenes y fuerza el GC
	private static void releaseImages() {
		// System.gc at the end asks the VM to reclaim the dropped images before the next set is
		// loaded.
		Assets.coverImage = null;
		Assets.kitmakerImage = null;
		Assets.tilesImage = null;
		Assets.tileSheet = null;
		Assets.gemsImage = null;
		Assets.gemsSheet = null;
		Assets.starCursor = null;
		Assets.shuffleIcon = null;
		Assets.selectorImage = null;
		Assets.selectorSheet = null;
		Assets.starsImage = null;
		Assets.starsSheet = null;
		Assets.timeBarImage = null;
		Assets.timeBarModule = null;
		Assets.timeBarSheet = null;
		Assets.gameOverImage = null;
		Assets.digitsImage = null;
		System.gc();
	}

	//Menu de seleccion de idioma
	private void drawLanguageMenu(Graphics g) {
		g.drawImage(Assets.menuBackground, 0, 0, ANCHOR_LEFT);
		drawBackground(g);

		g.drawImage(Assets.okIcon, Assets.okX, Assets.buttonsY, ANCHOR_LEFT);

		//Musica del menu si no esta sonando
		if (SoundPlayer.PLAYING != this.soundPlayer.getState((byte) 0)) {
			playMusic((byte) 0, "/MENU.mid");
		}

		// Rows start languageMenuShift pixels higher than in drawMenu and sit 3 pixels closer,
		// e.g. with a menuSpacing of 30 they are 27 apart.
		int barY = Assets.menuBarY - Assets.languageMenuShift;
		int textY = Assets.menuTextY - Assets.languageMenuShift;

		for (int i = 0; i < this.menuItems.length; i++) {
			// The highlighted entry uses bar style 1 and the bright font; the others use style 2
			// and the dim font.
			if (i == this.menuIndex) {
				drawMenuBar(g, 1, barY);
				TextDrawer.drawText(g, Assets.menuTextX, textY, 1, Assets.fontBright, this.translation.get(this.menuItems[i]), Assets.glyphWidths, Assets.alphabet, 12);
			} else {
				drawMenuBar(g, 2, barY);
				TextDrawer.drawText(g, Assets.menuTextX, textY, 1, Assets.fontDim, this.translation.get(this.menuItems[i]), Assets.glyphWidths, Assets.alphabet, 12);
			}

			barY += Assets.menuSpacing - 3;
			textY += Assets.menuSpacing - 3;
		}

		// drawMenuBar leaves a narrow clip set, so the full screen clip is restored here.
		g.setClip(0, 0, getWidth(), getHeight());
	}

	//Metodo principal que pinta por pantalla
	public final void paint(Graphics g) {
		// Painting also drives the game, since several draw methods advance timers and change
		// screenState; a state changed during a paint is drawn on the next repaint. Pause and load
		// menus reuse drawMenu with their own items.
		switch (this.screenState) {
			case STATE_SPLASH:
				drawSplash(g);
				return;
			case STATE_COVER:
				drawCover(g);
				return;
			case STATE_LANGUAGE:
				drawLanguageMenu(g);
				return;
			case STATE_MAIN_MENU:
			case STATE_MODE_MENU:
			case STATE_OPTIONS:
			case STATE_HELP_MENU:
			case STATE_PAUSE:
			case STATE_LOAD_MENU:
				drawMenu(g);
				return;
			case STATE_PLAYING:
				drawPlayfield(g);
				return;
			case STATE_RANKING:
				drawRanking(g);
				return;
			case STATE_HELP:
				drawHelp(g);
				return;
			case STATE_ABOUT:
				drawAbout(g);
				return;
			case STATE_NAME_ENTRY:
				drawNameEntry(g);
				return;
			case STATE_EXIT_CONFIRM:
				drawConfirm(g);
				return;
			case STATE_RESET_CONFIRM:
				drawResetConfirm(g);
				return;
			case STATE_WARNING:
				drawWarning(g);
				break;
			default:
				break;
		}
	}

	//Confirmacion para borrar el ranking
	private void drawResetConfirm(Graphics g) {
		g.drawImage(Assets.menuBackground, 0, 0, ANCHOR_LEFT);
		drawBackground(g);

		// wrapText reads only the first count texts, here slot 0 with a width of 24 characters,
		// and stores its result lines and rowsCount, which the loop below reads together.
		String[] wrappedText = new String[26];
		int rowY = Assets.messageTextY;

		wrappedText[0] = this.translation.get(32);
		String[] lines = wrapText(wrappedText, 24, 1);

		for (int row = 0; row < this.rowsCount; row++) {
			TextDrawer.drawText(g, getWidth() / 2 - 7, rowY, 1, Assets.fontBright, lines[row].trim(), Assets.glyphWidths, Assets.alphabet, 12);
			rowY += 20;
		}

		g.drawImage(Assets.okIcon, Assets.okX, Assets.buttonsY, ANCHOR_LEFT);
		g.drawImage(Assets.undoIcon, Assets.undoX, Assets.buttonsY, ANCHOR_LEFT);
	}

	//Ventana de puntuaciones
	private void drawRanking(Graphics g) {
		g.drawImage(Assets.menuBackground, 0, 0, ANCHOR_LEFT);
		drawBackground(g);

		TextDrawer.drawText(g, getWidth() / 2 - 7, Assets.rankingTitleY, 1, Assets.fontBright, this.translation.get(4), Assets.glyphWidths, Assets.alphabet, 12);

		int rowY = Assets.rankingRowsY;

		// scoreBuffer must have been refreshed from rankingStore before this state is entered, as
		// the main menu, game over and name entry each do.
		if (this.rankingStore.n_reg != 0) {
			for (byte i = 0; i < this.rankingStore.n_reg; i++) {
				//Posicion de la coma que separa nombre y puntos
				int comma;
				// Each record is name,score: for ANA,120 the scan stops at index 3, comma becomes
				// 4, the name is substring(0, 3) and the score substring(4).
				for (comma = 0; this.scoreBuffer[i].charAt(comma) != ','; comma++) {
				}
				comma++;

				TextDrawer.drawText(g, Assets.rankingNameX, rowY, 1, Assets.fontBright, this.scoreBuffer[i].substring(0, comma - 1), Assets.glyphWidths, Assets.alphabet, 12);
				TextDrawer.drawText(g, Assets.rankingScoreX, rowY, 1, Assets.fontBright, this.scoreBuffer[i].substring(comma, this.scoreBuffer[i].length()), Assets.glyphWidths, Assets.alphabet, 12);

				rowY += Assets.rankingRowSpacing;
			}
		} else {
			//Vacio
			TextDrawer.drawText(g, Assets.rankingEmptyX, rowY, 1, Assets.fontBright, this.translation.get(29), Assets.glyphWidths, Assets.alphabet, 12);
		}

		g.drawImage(Assets.okIcon, Assets.okX, Assets.buttonsY, ANCHOR_LEFT);
	}

	//Introduccion del nombre para el ranking
	private void drawNameEntry(Graphics g) {
		g.drawImage(Assets.menuBackground, 0, 0, ANCHOR_LEFT);
		drawBackground(g);

		TextDrawer.drawText(g, getWidth() / 2 - 7, Assets.nameTitleY, 1, Assets.fontBright, this.translation.get(30), Assets.glyphWidths, Assets.alphabet, 12);
		// entryText is the name built so far by handleCharacterKey, so it is redrawn as each key
		// is pressed.
		TextDrawer.drawText(g, getWidth() / 2 - 7, Assets.nameTextY, 1, Assets.fontBright, Assets.entryText, Assets.glyphWidths, Assets.alphabet, 12);

		// nameUnderline holds x, y, width and height of the line drawn under the name.
		g.fillRect(Assets.nameUnderline[0], Assets.nameUnderline[1], Assets.nameUnderline[2], Assets.nameUnderline[3]);

		TextDrawer.drawText(g, getWidth() / 2 - 7, Assets.nameHintY, 1, Assets.fontBright, this.translation.get(31), Assets.glyphWidths, Assets.alphabet, 12);

		g.drawImage(Assets.okIcon, Assets.okX, Assets.buttonsY, ANCHOR_LEFT);
	}

	//Confirmacion de salida
	private void drawConfirm(Graphics g) {
		g.drawImage(Assets.menuBackground, 0, 0, ANCHOR_LEFT);
		drawBackground(g);

		String[] wrappedText = new String[26];
		int rowY = Assets.messageTextY;

		wrappedText[0] = this.translation.get(26);
		// When the prompt comes from the pause menu and the language is English, entry 16 replaces
		// entry 26; every other case shows entry 26.
		if (!this.fromMainMenu && this.language.equals("unicode_en")) {
			wrappedText[0] = this.translation.get(16);
		}

		String[] lines = wrapText(wrappedText, 24, 1);

		for (int row = 0; row < this.rowsCount; row++) {
			TextDrawer.drawText(g, getWidth() / 2 - 7, rowY, 1, Assets.fontBright, lines[row].trim(), Assets.glyphWidths, Assets.alphabet, 12);
			rowY += 20;
		}

		g.drawImage(Assets.okIcon, Assets.okX, Assets.buttonsY, ANCHOR_LEFT);
		g.drawImage(Assets.undoIcon, Assets.undoX, Assets.buttonsY, ANCHOR_LEFT);
	}

	private void drawAbout(Graphics g) {
		g.drawImage(Assets.menuBackground, 0, 0, ANCHOR_LEFT);
		drawBackground(g);

		// The size of this array does not limit the output; wrapText writes the lines into its own
		// 100-slot array.
		String[] wrappedText = new String[22];
		int rowY = Assets.aboutTextY;

		wrappedText[0] = this.translation.get(17);
		String[] lines = wrapText(wrappedText, 24, 1);

		for (int row = 0; row < this.rowsCount; row++) {
			TextDrawer.drawText(g, getWidth() / 2 - 7, rowY, 1, Assets.fontBright, lines[row].trim(), Assets.glyphWidths, Assets.alphabet, 12);
			rowY += 20;
		}

		g.drawImage(Assets.okIcon, Assets.okX, Assets.buttonsY, ANCHOR_LEFT);
	}

	//Texto de ayuda con desplazamiento
	private void drawHelp(Graphics g) {
		g.drawImage(Assets.menuBackground, 0, 0, ANCHOR_LEFT);
		drawBackground(g);

		String[] helpText = new String[20];
		int rowY = Assets.helpTextY;
		int[] textIds = {35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59,
				60, 61};

		// For Russian the help is built by joining table entries 35 through 61, all 27 textIds,
		// into one string; other languages use entry 15 as one text.
		if (this.language.equals("unicode_ru")) {
			helpText[0] = "";
			for (byte i = 0; i < 27; i++) {
				helpText[0] = new StringBuffer().append(helpText[0]).append(this.translation.get(textIds[i])).toString();
			}
		} else {
			helpText[0] = this.translation.get(15);
		}

		String[] lines = wrapText(helpText, 24, 1);

		// Draws helpVisibleRows lines starting at scrollOffset, which the help menu resets to 0
		// when the screen is opened.
		for (int row = this.scrollOffset; row < Assets.helpVisibleRows + this.scrollOffset; row++) {
			TextDrawer.drawText(g, getWidth() / 2 - 7, rowY, 1, Assets.fontBright, lines[row].trim(), Assets.glyphWidths, Assets.alphabet, 12);
			rowY += 20;
		}

		g.drawImage(Assets.okIcon, Assets.okX, Assets.buttonsY, ANCHOR_LEFT);
	}

	private void drawSplash(Graphics g) {
		// The check covers frames painted before loadImages has assigned the image.
		if (Assets.kitmakerImage != null) {
			g.drawImage(Assets.kitmakerImage, 0, 0, ANCHOR_LEFT);
		}

		//A los 2 segundos se pasa a la siguiente pantalla
		if (System.currentTimeMillis() - this.startTime >= 2000L) {
			this.startTime = System.currentTimeMillis();

			String[] records = this.languageStore.readAll();
			//No hay idioma guardado
			if (this.languageStore.n_reg == 0) {
				this.screenState = STATE_LANGUAGE;
				this.menuItems = Assets.languageMenuItems;
				loadRuEnText();
			} else {
				this.screenState = STATE_COVER;
				this.language = records[0];
				loadLanguageText();
			}

			// Images for the new state are loaded in the same frame as the state change.
			this.loadImages();
		}
	}

	private void drawCover(Graphics g) {
		g.drawImage(Assets.coverImage, 0, 0, ANCHOR_LEFT);

		//El parpadeo del texto
		if (this.blinkOn) {
			String[] wrappedText = new String[4];
			int rowY = getHeight() - 40;
			wrappedText[0] = this.translation.get(34);
			String[] lines = wrapText(wrappedText, 24, 1);

			g.setColor(0xFFFF00);
			g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));

			for (int row = 0; row < this.rowsCount; row++) {
				g.drawString(lines[row].trim(), getWidth() / 2, rowY, Graphics.HCENTER | Graphics.TOP);
				rowY += 20;
			}
		}

		// Toggling every 300 ms shows the prompt for about 300 ms out of each 600.
		if (System.currentTimeMillis() - this.startTime >= 300L) {
			this.startTime = System.currentTimeMillis();
			this.blinkOn = !this.blinkOn;
		}
	}

	//Fondo comun de los menus
	private void drawBackground(Graphics g) {
		g.drawImage(Assets.titleImage, Assets.titleX, Assets.titleY, ANCHOR_LEFT);

		// The girls image is clipped to its leftmost 61 pixels.
		g.setClip(Assets.girlsX, Assets.girlsY, 61, Assets.girlsImage.getHeight());
		g.drawImage(Assets.girlsImage, Assets.girlsX, Assets.girlsY, ANCHOR_LEFT);

		g.setClip(0, 0, getWidth(), getHeight());

		//Separadores
		int separatorY = Assets.separatorStartY;
		// Separators stack downward, each one starting where the previous image ended.
		for (byte j = 0; j < Assets.separatorCount; j++) {
			g.drawImage(Assets.separatorImage, 0, separatorY, ANCHOR_LEFT);
			separatorY += Assets.separatorImage.getHeight();
		}

		//Franjas superior e inferior en trozos de 9 pixeles
		int x = 0;
		// Both stripes are built from stripeCount slices 9 pixels wide: drawing the sheet at x -
		// 156 under a clip that starts at x puts sheet column 156 at screen x. The clip height is
		// the sheet height less 9.
		for (byte j = 0; j < Assets.stripeCount; j++) {
			g.setClip(x, Assets.upperStripeY, 9, Assets.graphicsImage.getHeight() - 9);
			g.drawImage(Assets.graphicsImage, x - 156, Assets.upperStripeY, ANCHOR_LEFT);

			g.setClip(x, Assets.lowerStripeY, 9, Assets.graphicsImage.getHeight() - 9);
			g.drawImage(Assets.graphicsImage, x - 156, Assets.lowerStripeY, ANCHOR_LEFT);
			x += 9;
		}

		g.setClip(0, 0, getWidth(), getHeight());
	}

	//Metodo que dibuja la advertencia
	private void drawWarning(Graphics g) {
		g.drawImage(Assets.menuBackground, 0, 0, ANCHOR_LEFT);
		drawBackground(g);

		// Unlike the other text screens this message is not wrapped and is drawn from the exact
		// centre x.
		TextDrawer.drawText(g, getWidth() / 2, Assets.messageTextY, 1, Assets.fontBright, this.translation.get(18), Assets.glyphWidths, Assets.alphabet, 12);

		g.drawImage(Assets.okIcon, Assets.okX, Assets.buttonsY, ANCHOR_LEFT);
		g.drawImage(Assets.undoIcon, Assets.undoX, Assets.buttonsY, ANCHOR_LEFT);
	}

	//Menus con sus elementos
	private void drawMenu(Graphics g) {
		// Draws the same title, girls, separators and stripes as drawBackground, then restarts
		// menu music if it stopped, then the items.
		g.drawImage(Assets.menuBackground, 0, 0, ANCHOR_LEFT);

		g.drawImage(Assets.titleImage, Assets.titleX, Assets.titleY, ANCHOR_LEFT);

		g.setClip(Assets.girlsX, Assets.girlsY, 61, Assets.girlsImage.getHeight());
		g.drawImage(Assets.girlsImage, Assets.girlsX, Assets.girlsY, ANCHOR_LEFT);

		g.setClip(0, 0, getWidth(), getHeight());

		//Separadores
		int separatorY = Assets.separatorStartY;
		for (byte j = 0; j < Assets.separatorCount; j++) {
			g.drawImage(Assets.separatorImage, 0, separatorY, ANCHOR_LEFT);
			separatorY += Assets.separatorImage.getHeight();
		}

		int x = 0;
		for (byte j = 0; j < Assets.stripeCount; j++) {
			g.setClip(x, Assets.upperStripeY, 9, Assets.graphicsImage.getHeight() - 9);
			g.drawImage(Assets.graphicsImage, x - 156, Assets.upperStripeY, ANCHOR_LEFT);

			g.setClip(x, Assets.lowerStripeY, 9, Assets.graphicsImage.getHeight() - 9);
			g.drawImage(Assets.graphicsImage, x - 156, Assets.lowerStripeY, ANCHOR_LEFT);
			x += 9;
		}

		if (SoundPlayer.PLAYING != this.soundPlayer.getState((byte) 0)) {
			playMusic((byte) 0, "/MENU.mid");
		}

		// Bars start at menuBarY and text at menuTextY, and each row moves both down by
		// menuSpacing.
		int barY = Assets.menuBarY;
		int textY = Assets.menuTextY;

		for (int i = 0; i < this.menuItems.length; i++) {
			if (i == this.menuIndex) {
				drawMenuBar(g, 1, barY);
				TextDrawer.drawText(g, Assets.menuTextX, textY, 1, Assets.fontBright, this.translation.get(this.menuItems[i]), Assets.glyphWidths, Assets.alphabet, 12);
			} else {
				drawMenuBar(g, 2, barY);
				TextDrawer.drawText(g, Assets.menuTextX, textY, 1, Assets.fontDim, this.translation.get(this.menuItems[i]), Assets.glyphWidths, Assets.alphabet, 12);
			}

			barY += Assets.menuSpacing;
			textY += Assets.menuSpacing;
		}

		g.setClip(0, 0, getWidth(), getHeight());

		g.drawImage(Assets.okIcon, Assets.okX, Assets.buttonsY, ANCHOR_LEFT);
		if (this.screenState != STATE_LANGUAGE) {
			g.drawImage(Assets.undoIcon, Assets.undoX, Assets.buttonsY, ANCHOR_LEFT);
		}
	}

	//Barra de un elemento del menu (1: seleccionado, 2: normal)
	private static void drawMenuBar(Graphics g, int style, int y) {
		// Builds the bar from menuBarSegments slices 6 pixels wide; style 1 takes sheet columns
		// from 141 and style 2 from 132, e.g. the first slice at menuBarX shows columns 141 to
		// 146. The clip is left narrowed, so callers reset it.
		int x = Assets.menuBarX;

		for (byte j = 0; j < Assets.menuBarSegments; j++) {
			g.setClip(x, y, 6, Assets.menuBarHeight);

			if (style == 1) {
				g.drawImage(Assets.graphicsImage, x - 141, y, ANCHOR_LEFT);
			} else {
				g.drawImage(Assets.graphicsImage, x - 132, y, ANCHOR_LEFT);
			}
			x += 6;
		}
	}

	//Metodo que dibuja el tablero de juego
	private void drawPlayfield(Graphics g) {
		// Layers are drawn back to front: background and separators, left panel and HUD bar,
		// clock, board, cursor, score, then any running animation.
		drawStripes(g);

		if (SoundPlayer.PLAYING != this.soundPlayer.getState((byte) 0)) {
			playMusic((byte) 0, "/ACIERTO.mid");
		}

		// The image is offset by -194, so screen x 1 to 36 shows sheet columns 195 to 230.
		g.setClip(1, 0, 36, Assets.graphicsImage.getHeight());
		g.drawImage(Assets.graphicsImage, -194, 0, ANCHOR_LEFT);

		int hudX = Assets.hudBarX;
		// HUD bar slices are 5 pixels wide and start at sheet column 117.
		for (byte j = 0; j < Assets.hudBarSegments; j++) {
			g.setClip(hudX, Assets.hudBarY, 5, Assets.graphicsImage.getHeight());
			g.drawImage(Assets.graphicsImage, hudX - 117, Assets.hudBarY, ANCHOR_LEFT);
			hudX += 5;
		}

		g.setClip(0, 0, getWidth(), getHeight());

		if (Assets.timedMode) {
			//Fondo de la barra del tiempo
			g.drawImage(Assets.timeBarImage, Assets.timeBarX, Assets.timeBarY, ANCHOR_LEFT);

			int segmentX = Assets.timeSegmentX;
			// One segment per remaining time unit; the first 10 use frame 1 and the rest frame 2,
			// e.g. timeLeft 14 draws ten frame-1 and four frame-2 segments.
			for (byte j = 0; j < Assets.timeLeft; j++) {
				if (j < 10) {
					Assets.timeBarSheet.draw(g, 1, segmentX, Assets.timeSegmentY, Assets.timeBarModule.getHeight(), Assets.timeBarModule.getWidth() / 2);
				} else {
					Assets.timeBarSheet.draw(g, 2, segmentX, Assets.timeSegmentY, Assets.timeBarModule.getHeight(), Assets.timeBarModule.getWidth() / 2);
				}
				segmentX += Assets.timeSegmentSpacing;
			}

			// Each tick also resets checkTime, which pushes back any pending 500 ms match check.
			if (System.currentTimeMillis() - this.timeStartTime >= this.delay) {
				this.timeStartTime = this.checkTime = System.currentTimeMillis();
				Assets.timeLeft -= Assets.timeDecrement;
				if (Assets.timeLeft <= 0) {
					this.partidaTerminada = true;
					// The 30000 ms delay keeps the clock from ticking again during the end
					// sequence, and the timeStartTime just set marks when the game ended.
					this.delay = 30000;
				}
			}
		}

		drawTiles(g);
		drawGems(g);

		if (this.blinkOn) {
			// The star cursor blinks with blinkOn, and the selector over a picked cell animates
			// with movingFrame.
			g.drawImage(Assets.starCursor, Assets.tileOriginX + this.curX * Assets.cellSize, Assets.tileOriginY + this.curY * Assets.cellSize, ANCHOR_LEFT);
		}

		if (this.selectedCell) {
			Assets.selectorSheet.draw(g, this.movingFrame, Assets.tileOriginX + this.curX * Assets.cellSize, Assets.tileOriginY + this.curY * Assets.cellSize, Assets.selectorImage.getHeight(), Assets.selectorImage.getWidth() / 4);
		}

		g.drawImage(Assets.shuffleIcon, Assets.shuffleX, Assets.shuffleY, ANCHOR_LEFT);

		//Puntuacion de la partida
		TextDrawer.drawText(g, Assets.scoreX, Assets.scoreY, 1, Assets.digitsImage, String.valueOf(Assets.score), Assets.digitWidths, Assets.digitGlyphs, 14);

		// Swap, explosion and cascade steps run only while their flag is set and may set the next
		// flag, so one move plays out over many frames.
		if (this.swapping) {
			swapTiles(g);
		}
		if (this.matchFound) {
			drawExplosions(g);
		}
		if (this.fillingGems) {
			cascadeGems();
		}

		// After game over the panel and its text show for the first 2 seconds; from 4 seconds on,
		// the ranking decides the next screen.
		if (this.partidaTerminada) {
			if (System.currentTimeMillis() - this.timeStartTime < 2000L) {
				g.drawImage(Assets.gameOverImage, Assets.gameOverX, Assets.gameOverY, ANCHOR_LEFT);
				TextDrawer.drawText(g, getWidth() / 2 - 4, Assets.gameOverTextY, 1, Assets.fontBright, this.translation.get(21), Assets.glyphWidths, Assets.alphabet, 12);
			}

			if (System.currentTimeMillis() - this.timeStartTime >= 4000L) {
				String[] records = this.rankingStore.readAll();
				// With three or fewer stored records any score gets a name entry; otherwise it
				// qualifies if it beats any of the four, whose values stay in rankingScores for
				// handleCharacterKey to find the lowest.
				if (this.rankingStore.n_reg <= 3) {
					this.screenState = STATE_NAME_ENTRY;
					return;
				}

				boolean isNewRecord = false;
				for (byte t = 0; t < this.rankingStore.n_reg; t++) {
					//Los puntos van detras de la coma
					int comma;
					for (comma = 0; records[t].charAt(comma) != ','; comma++) {
					}
					comma++;

					// The score is the text after the comma, e.g. ANA,120 gives 120.
					this.rankingScores[t] = Integer.parseInt(records[t].substring(comma, records[t].length()));

					if (this.rankingScores[t] < Assets.score) {
						isNewRecord = true;
					}
				}

				this.screenState = isNewRecord ? STATE_NAME_ENTRY : STATE_RANKING;
				this.fromMainMenu = false;
				this.scoreBuffer = this.rankingStore.readAll();
			}
			// Returning here skips match checks, the moves test and blinking for as long as the
			// game stays over.
			return;
		}

		// The check runs at most once per 500 ms and only when checkPending is set; checked
		// becomes true when no match was found.
		if (System.currentTimeMillis() - this.checkTime >= 500L) {
			this.checkTime = System.currentTimeMillis();
			if (this.checkPending) {
				this.checked = !checkMatches();
				this.checkPending = false;
			}
		}

		//Sin tiempo, la partida termina cuando no quedan movimientos
		if (!Assets.timedMode && this.checked) {
			System.out.println("buscando game over");
			this.checked = false;
			this.partidaTerminada = !checkRemainingMoves();

			if (this.partidaTerminada) {
				this.timeStartTime = System.currentTimeMillis();
			}
			return;
		}

		// Blink and selector share one 300 ms step, so the selector shows its four frames in 1.2
		// s.
		if (System.currentTimeMillis() - this.startTime >= 300L) {
			this.startTime = System.currentTimeMillis();
			this.blinkOn = !this.blinkOn;
			this.movingFrame++;
			if (this.movingFrame > 4) {
				this.movingFrame = 1;
			}
		}
	}

	//Hace caer las gemas sobre los huecos y rellena la fila superior
	private void cascadeGems() {
		// Each 300 ms step fills the topmost 0 cell of every column by moving each cell above it
		// down one row and putting a new gem in row 0. With gaps at rows 5 to 7, the first step
		// moves rows 0-4 to 1-5 and the next two steps fill rows 6 and 7, taking 900 ms in all.
		if (System.currentTimeMillis() - this.cascadeTime >= 300L) {
			this.cascadeTime = System.currentTimeMillis();

			for (int c = 0; c < Assets.boardCols; c++) {
				for (int r = 0; r < Assets.boardRows; r++) {
					if (this.boardMatrix[r][c] == 0) {
						// Copying from the gap upward moves each cell before the one above
						// overwrites it.
						for (int fil = r - 1; fil >= 0; fil--) {
							this.boardMatrix[fil + 1][c] = this.boardMatrix[fil][c];
						}

						// New gems alternate between randomBetween(1, 4) and randomBetween(4, 7),
						// across all columns in turn.
						if (this.highGemPhase) {
							this.highGemPhase = false;
							this.boardMatrix[0][c] = randomBetween(1, 4);
						} else {
							this.highGemPhase = true;
							this.boardMatrix[0][c] = randomBetween(4, 7);
						}
						System.out.println(new StringBuffer().append(" fan ").append(this.boardMatrix[0][c]).toString());
						//Solo un hueco por columna en cada paso
						r += Assets.boardRows;
					}
				}
			}

			//Comprobamos si queda algun hueco sin rellenar
			this.fillingGems = false;
			for (byte col = 0; col < Assets.boardCols; col++) {
				for (byte row = 0; row < Assets.boardRows; row++) {
					if (this.boardMatrix[row][col] == 0) {
						this.fillingGems = true;
					}
				}
			}

			// Once no 0 is left, a match check is queued for 500 ms later, which may start another
			// explosion and cascade.
			if (!this.fillingGems) {
				this.checkPending = true;
				this.checkTime = System.currentTimeMillis();
			}
		}
	}

	//Dibuja las explosiones al sacar las gemas
	private void drawExplosions(Graphics g) {
		// Matched cells are set to 0 on every frame while the stars are drawn over them; each
		// frame is a quarter of the stars image wide, so frames run 1 to 4.
		for (int h = 0; h < this.matchCount; h++) {
			Assets.starsSheet.draw(g, this.explosionFrame, this.matchX[h] * Assets.cellSize + Assets.gemOriginX, this.matchY[h] * Assets.cellSize + Assets.gemOriginY, Assets.starsImage.getHeight(), Assets.starsImage.getWidth() / 4);
			this.boardMatrix[this.matchY[h]][this.matchX[h]] = 0;
		}

		// Frames step every 180 ms, so the explosion lasts about 720 ms before fillingGems hands
		// the board to cascadeGems.
		if (System.currentTimeMillis() - this.explosionStartTime >= 180L) {
			this.explosionStartTime = System.currentTimeMillis();
			this.explosionFrame++;

			if (this.explosionFrame > 4) {
				this.matchFound = false;
				this.explosionFrame = 1;

				//Huecos por columna
				for (byte col = 0; col < Assets.boardCols; col++) {
					int gaps = 0;
					this.columnGaps[col][0] = col;

					for (byte row = 0; row < Assets.boardRows; row++) {
						if (this.boardMatrix[row][col] == 0) {
							gaps++;
						}
					}

					this.columnGaps[col][1] = gaps;
				}
				this.fillingGems = true;
			}
		}
	}

	//Animacion del intercambio de 2 gemas
	private void swapTiles(Graphics g) {
		// Both gems are drawn at their moving positions while their own cells hold 0; each gem
		// frame is a seventh of the sheet width and is picked by the gem value.
		Assets.gemsSheet.draw(g, this.srcGem, this.srcStartX, this.srcStartY, Assets.gemsImage.getHeight(), Assets.gemsImage.getWidth() / 7);
		Assets.gemsSheet.draw(g, this.destGem, this.destStartX, this.destStartY, Assets.gemsImage.getHeight(), Assets.gemsImage.getWidth() / 7);

		// Every 10 ms each gem moves swapStep pixels on x and y toward the other's cell; with the
		// run loop sleeping 100 ms, that is about one step per frame. The finish test needs exact
		// equality, so the cell size must be a multiple of swapStep, e.g. 24 and 4 give 6 steps.
		if (System.currentTimeMillis() - this.swapTime >= 10L) {
			this.swapTime = System.currentTimeMillis();

			if (this.srcStartX > this.destCol * Assets.cellSize + Assets.gemOriginX) {
				this.srcStartX -= Assets.swapStep;
			} else if (this.srcStartX < this.destCol * Assets.cellSize + Assets.gemOriginX) {
				this.srcStartX += Assets.swapStep;
			}
			if (this.srcStartY > this.destRow * Assets.cellSize + Assets.gemOriginY) {
				this.srcStartY -= Assets.swapStep;
			} else if (this.srcStartY < this.destRow * Assets.cellSize + Assets.gemOriginY) {
				this.srcStartY += Assets.swapStep;
			}
			if (this.destStartX > this.srcCol * Assets.cellSize + Assets.gemOriginX) {
				this.destStartX -= Assets.swapStep;
			} else if (this.destStartX < this.srcCol * Assets.cellSize + Assets.gemOriginX) {
				this.destStartX += Assets.swapStep;
			}
			if (this.destStartY > this.srcRow * Assets.cellSize + Assets.gemOriginY) {
				this.destStartY -= Assets.swapStep;
			} else if (this.destStartY < this.srcRow * Assets.cellSize + Assets.gemOriginY) {
				this.destStartY += Assets.swapStep;
			}

			//Compruebo si se ha terminado el intercambio
			if (this.destStartX == this.srcCol * Assets.cellSize + Assets.gemOriginX && this.destStartY == this.srcRow * Assets.cellSize + Assets.gemOriginY && this.srcStartY == this.destRow * Assets.cellSize + Assets.gemOriginY && this.srcStartX == this.destCol * Assets.cellSize + Assets.gemOriginX) {
				// Both gems are written back before the match check below, which reads the board.
				this.boardMatrix[this.destRow][this.destCol] = this.srcGem;
				this.boardMatrix[this.srcRow][this.srcCol] = this.destGem;

				//Sin combinacion se deshace el intercambio una vez
				if (!checkMatches() && !this.cursorHome) {
					this.cursorHome = true;
					startSwap();
					return;
				}
				this.swapping = false;
			}
		}
	}

	//Metodo que dibuja las gemas por pantalla
	private void drawGems(Graphics g) {
		int y = Assets.gemOriginY;

		// Each cell's value is passed as the sheet frame, row by row from gemOriginX and
		// gemOriginY.
		for (byte row = 0; row < Assets.boardRows; row++) {
			int x = Assets.gemOriginX;

			for (byte col = 0; col < Assets.boardCols; col++) {
				Assets.gemsSheet.draw(g, this.boardMatrix[row][col], x, y, Assets.gemsImage.getHeight(), Assets.gemsImage.getWidth() / 7);
				x += Assets.cellSize;
			}
			y += Assets.cellSize;
		}
	}

	//Metodo que dibuja las baldosas del tablero alternando dos tipos
	private static void drawTiles(Graphics g) {
		int y = Assets.tileOriginY;
		boolean firstTile = true;

		for (byte row = 0; row < Assets.boardRows; row++) {
			int x = Assets.tileOriginX;

			for (byte col = 0; col < Assets.boardCols; col++) {
				// The two tile frames alternate along each row, and the extra flip at the row end
				// makes each row start with the other tile when the row length is even: with 8
				// columns row 0 starts with tile 1 and row 1 with tile 2.
				if (firstTile) {
					Assets.tileSheet.draw(g, 1, x, y, Assets.tilesImage.getHeight(), Assets.tilesImage.getWidth() / 2);
					firstTile = false;
				} else {
					Assets.tileSheet.draw(g, 2, x, y, Assets.tilesImage.getHeight(), Assets.tilesImage.getWidth() / 2);
					firstTile = true;
				}

				x += Assets.cellSize;
			}

			firstTile = !firstTile;

			y += Assets.cellSize;
		}
	}

	private void drawStripes(Graphics g) {
		int y = 0;

		// menuBackground is not loaded for STATE_PLAYING; it keeps the image loaded by the menus
		// before play.
		g.drawImage(Assets.menuBackground, 0, 0, ANCHOR_LEFT);

		// Draws screen height / separator height + 1 copies so a last partial copy reaches the
		// bottom, e.g. 320 and 30 give 11 copies covering 330 pixels.
		for (byte j = 0; j < getHeight() / Assets.separatorImage.getHeight() + 1; j++) {
			g.drawImage(Assets.separatorImage, 0, y, ANCHOR_LEFT);
			y += Assets.separatorImage.getHeight();
		}
	}

	//Metodo que controla las teclas
	public final void keyPressed(int code) {
		int action = 0;

		// If getGameAction throws, action stays 0; the soft-key tests accept action 0 for most of
		// their codes.
		try {
			action = getGameAction(code);
		} catch (Exception e) {
		}

		// Keys on the splash screen are ignored; name entry passes false, so only letters are
		// typed and key 0 deletes.
		switch (this.screenState) {
			case STATE_COVER:
				handleCoverKey(code, action);
				return;
			case STATE_LANGUAGE:
				handleLanguageKey(code, action);
				return;
			case STATE_MAIN_MENU:
			case STATE_MODE_MENU:
			case STATE_OPTIONS:
			case STATE_HELP_MENU:
			case STATE_PAUSE:
			case STATE_LOAD_MENU:
				handleMenuKey(code, action);
				return;
			case STATE_PLAYING:
				handleGameKey(code, action);
				return;
			case STATE_RANKING:
			case STATE_HELP:
			case STATE_ABOUT:
			case STATE_EXIT_CONFIRM:
			case STATE_RESET_CONFIRM:
				handleInfoKey(code, action);
				return;
			case STATE_NAME_ENTRY:
				handleCharacterKey(code, action, false);
				break;
			case STATE_WARNING:
				handleWarningKey(code, action);
				return;
			default:
				break;
		}
	}

	private void handleCoverKey(int code, int action) {
		// FIRE or 5 leaves the cover for the sound warning and loads its images.
		if (action == FIRE || code == KEY_NUM5) {
			this.screenState = STATE_WARNING;
			this.loadImages();
		}
	}

	//Advertencia de sonido: con la tecla derecha se juega sin sonido
	private void handleWarningKey(int code, int action) {
		// The right soft key turns sound off and FIRE, 5 or the left soft key turn it on; both go
		// to the main menu, and with sound off playMusic starts nothing.
		if (isRightSoftKey(code, action)) {
			Assets.soundOn = false;
			this.startTime = System.currentTimeMillis();
			this.screenState = STATE_MAIN_MENU;
			this.menuItems = Assets.mainMenuItems;
			this.soundPlayer.close((byte) 0);
			playMusic((byte) 0, "/MENU.mid");
			this.loadImages();
			return;
		}
		if (action == FIRE || code == KEY_NUM5 || isLeftSoftKey(code, action)) {
			this.startTime = System.currentTimeMillis();
			this.screenState = STATE_MAIN_MENU;
			this.menuItems = Assets.mainMenuItems;
			Assets.soundOn = true;
			this.soundPlayer.close((byte) 0);
			playMusic((byte) 0, "/MENU.mid");
			this.loadImages();
		}
	}

	//Escritura del nombre con el teclado numerico
	private void handleCharacterKey(int code, int action, boolean digitsAllowed) {
		int key = -1;

		// The left soft key with a non-empty name saves it: the entry state is reset for the next
		// name, the name,score record is stored, and the ranking is shown.
		if (isLeftSoftKey(code, action) && Assets.entryText.length() > 0) {
			Assets.entryIndex = -1;
			Assets.lastEntryKey = -1;
			Assets.entryCharIndex = -1;
			Assets.lastEntryTime = 10L;
			Assets.maxEntryLength = 6;
			Assets.entryBuffer.delete(0, Assets.entryBuffer.length());

			String[] records = this.rankingStore.readAll();
			// With four records the store is cleared and all four are rewritten in order, with the
			// new record in the slot of the lowest score, found in the rankingScores filled at
			// game over.
			if (this.rankingStore.n_reg > 3) {
				//Se sustituye la puntuacion mas baja
				int lowest = 0;
				for (byte l = 0; l < this.rankingStore.n_reg; l++) {
					if (this.rankingScores[l] < this.rankingScores[lowest]) {
						lowest = l;
					}
				}
				this.rankingStore.clear();
				for (byte l = 0; l < 4; l++) {
					if (l == lowest) {
						this.rankingStore.write(new StringBuffer().append(Assets.entryText).append(",").append(Assets.score).toString());
					} else {
						this.rankingStore.write(records[l]);
					}
				}
			} else {
				this.rankingStore.write(new StringBuffer().append(Assets.entryText).append(",").append(Assets.score).toString());
			}

			this.fromMainMenu = false;
			this.scoreBuffer = this.rankingStore.readAll();
			this.screenState = STATE_RANKING;
			Assets.entryText = "";
			this.loadImages();
		}

		// After a save the soft key still reaches this switch, but its code is not a digit key, so
		// it returns at default.
		switch (code) {
			case KEY_NUM0:
				if (digitsAllowed) {
					key = 0;
					break;
				}
				//Borrar
				if (Assets.entryIndex != -1) {
					Assets.entryIndex--;
					Assets.entryBuffer.setLength(Assets.entryIndex + 1);
					Assets.entryCharIndex = 0;
					Assets.lastEntryKey = 0;
				}
				break;
			// In name mode key 1 gives no character; key stays -1 and only entryText is rebuilt.
			case KEY_NUM1:
				if (digitsAllowed) {
					key = 1;
				}
				break;
			case KEY_NUM2:
				key = 2;
				break;
			case KEY_NUM3:
				key = 3;
				break;
			case KEY_NUM4:
				key = 4;
				break;
			case KEY_NUM5:
				key = 5;
				break;
			case KEY_NUM6:
				key = 6;
				break;
			case KEY_NUM7:
				key = 7;
				break;
			case KEY_NUM8:
				key = 8;
				break;
			case KEY_NUM9:
				key = 9;
				break;
			default:
				return;
		}

		if (key != -1) {
			// The same key within 1.5 s cycles through that key's characters in place; without
			// digits the last character in its list is skipped, e.g. a list of four wraps to the
			// first after the third.
			if (key == Assets.lastEntryKey && System.currentTimeMillis() - Assets.lastEntryTime <= 1500L) {
				//Misma tecla: siguiente caracter de esa tecla
				Assets.entryCharIndex++;
				int length = Assets.keyChars[Assets.lastEntryKey].length;
				if (!digitsAllowed) {
					length--;
				}
				if (Assets.entryCharIndex == length) {
					Assets.entryCharIndex = 0;
				}
			} else {
				// A different key or a slow press moves to the next position; at maxEntryLength
				// the index is held back, so with 6 it stays at 5 and further letters overwrite
				// the last one.
				Assets.entryIndex++;
				if (Assets.entryIndex == Assets.maxEntryLength) {
					Assets.entryIndex--;
				} else if (Assets.entryBuffer.length() < Assets.entryIndex + 1) {
					Assets.entryBuffer.setLength(Assets.entryIndex + 1);
				}
				Assets.lastEntryKey = (byte) key;
				Assets.entryCharIndex = 0;
			}

			Assets.entryBuffer.setCharAt(Assets.entryIndex, Assets.keyChars[Assets.lastEntryKey][Assets.entryCharIndex]);
			Assets.lastEntryTime = System.currentTimeMillis();
		}
		// entryText is rebuilt from the buffer after every digit key; drawNameEntry shows this
		// value.
		Assets.entryText = Assets.entryBuffer.toString();
	}

	//Menu de seleccion de idioma
	private void handleLanguageKey(int code, int action) {
		if (action == FIRE || code == KEY_NUM5 || isLeftSoftKey(code, action)) {
			// The menu position selects a language resource name; any other index keeps the
			// current one.
			switch (this.menuIndex) {
				case 0:
					this.language = "unicode_en";
					break;
				case 1:
					this.language = "unicode_ru";
					break;
				case 2:
					this.language = "unicode_fr";
					break;
				case 3:
					this.language = "unicode_pt";
					break;
				case 4:
					this.language = "unicode_it";
					break;
				case 5:
					this.language = "unicode_pl";
					break;
				default:
					break;
			}

			//Se guarda el idioma elegido
			this.languageStore.clear();
			this.languageStore.write(this.language);

			loadLanguageText();

			// A first-run choice goes on to the cover; a change made from Options returns there
			// with the options items.
			if (!this.fromMainMenu) {
				this.screenState = STATE_COVER;
			} else {
				this.screenState = STATE_OPTIONS;
				this.menuItems = Assets.optionsMenuItems;
			}
			loadImages();

			this.menuIndex = 0;
		} else if (action == UP || code == KEY_NUM2) {
			// Up and down stop at the first and last entries instead of wrapping.
			this.menuIndex--;
			if (this.menuIndex < 0) {
				this.menuIndex++;
			}
		} else if (action == DOWN || code == KEY_NUM8) {
			this.menuIndex++;
			if (this.menuIndex > this.menuItems.length - 1) {
				this.menuIndex--;
			}
		}
	}

	//Teclas en ranking, ayuda, creditos y confirmaciones
	private void handleInfoKey(int code, int action) {
		if (isLeftSoftKey(code, action) || action == FIRE || code == KEY_NUM5) {
			switch (this.screenState) {
				// Leaving a ranking reached after a game discards the saved game and goes to the
				// mode menu.
				case STATE_RANKING:
					if (!this.fromMainMenu) {
						this.dataStore.clear();
						this.dataStore.readAll();
						this.screenState = STATE_MODE_MENU;
						this.menuItems = Assets.modeMenuItems;
						break;
					}
					this.screenState = STATE_MAIN_MENU;
					return;
				case STATE_HELP:
				case STATE_ABOUT:
					if (!this.fromMainMenu) {
						this.screenState = STATE_PAUSE;
						break;
					}
					this.screenState = STATE_HELP_MENU;
					return;
				case STATE_EXIT_CONFIRM: {
					// From the main menu, confirming exits the MIDlet; from the pause menu it
					// saves the game and returns to the mode menu.
					if (this.fromMainMenu) {
						this.exitRequested = true;
						return;
					}
					//Se guarda la partida: tablero, modo, tiempo y puntos
					this.dataStore.clear();
					String board = "";
					for (byte row = 0; row < Assets.boardRows; row++) {
						for (byte col = 0; col < Assets.boardCols; col++) {
							board = new StringBuffer().append(board).append(this.boardMatrix[row][col]).toString();
						}
					}
					String withMode;
					if (Assets.timedMode) {
						withMode = new StringBuffer().append(board).append("1").toString();
					} else {
						withMode = new StringBuffer().append(board).append("0").toString();
					}
					this.dataStore.write(new StringBuffer().append(withMode).append(Assets.timeLeft).append(",").append(Assets.score).toString());
					this.menuItems = Assets.modeMenuItems;
					this.screenState = STATE_MODE_MENU;
					return;
				}
				case STATE_RESET_CONFIRM:
					// Confirming empties the ranking store; the right soft key below returns to
					// Options and leaves it unchanged.
					this.rankingStore.clear();
					this.screenState = STATE_OPTIONS;
					break;
				default:
					break;
			}
			return;
		}

		if (isRightSoftKey(code, action)) {
			switch (this.screenState) {
				case STATE_EXIT_CONFIRM:
					if (this.fromMainMenu) {
						this.screenState = STATE_MAIN_MENU;
						return;
					}
					this.screenState = STATE_PAUSE;
					break;
				case STATE_RESET_CONFIRM:
					this.screenState = STATE_OPTIONS;
					return;
				default:
					break;
			}
			return;
		}

		// Up and down scroll the help text, stopping where the last wrapped line reaches the
		// bottom row.
		if (action == UP || code == KEY_NUM2) {
			this.scrollOffset--;
			if (this.scrollOffset < 0) {
				this.scrollOffset++;
			}
		} else if (action == DOWN || code == KEY_NUM8) {
			this.scrollOffset++;
			if (this.scrollOffset + Assets.helpVisibleRows > this.rowsCount) {
				this.scrollOffset--;
			}
		}
	}

	//Metodo que se encarga de procesar las teclas durante el juego
	private void handleGameKey(int code, int action) {
		// The left soft key pauses; because menuItems refers to the Assets array, setting entry 1
		// to 9 or 12 by sound state changes pauseMenuItems itself.
		if (isLeftSoftKey(code, action)) {
			this.screenState = STATE_PAUSE;
			this.menuItems = Assets.pauseMenuItems;
			this.menuItems[1] = Assets.soundOn ? 9 : 12;
			return;
		}

		// FIRE or 5 marks the cursor cell as the swap source unless a swap or refill is running.
		if (action == FIRE || code == KEY_NUM5) {
			if (!this.swapping && !this.fillingGems) {
				this.selectedCell = true;
				this.cursorHome = false;
				this.srcRow = this.curY;
				this.srcCol = this.curX;
			}
		} else if (action == UP || code == KEY_NUM2) {
			// A move off the edge is undone and cancels the selection, so no swap starts;
			// otherwise a pending selection swaps with the cell just entered, always an orthogonal
			// neighbour.
			if (!this.swapping && !this.fillingGems) {
				this.curY--;
				if (this.curY < 0) {
					this.curY++;
					this.selectedCell = false;
					this.cursorHome = true;
				}
				if (this.selectedCell) {
					startSwap();
				}
			}
		} else if (action == DOWN || code == KEY_NUM8) {
			if (!this.swapping && !this.fillingGems) {
				this.curY++;
				if (this.curY > Assets.boardRows - 1) {
					this.curY--;
					this.selectedCell = false;
					this.cursorHome = true;
				}
				if (this.selectedCell) {
					startSwap();
				}
			}
		} else if (action == LEFT || code == KEY_NUM4) {
			if (!this.swapping && !this.fillingGems) {
				this.curX--;
				if (this.curX < 0) {
					this.curX++;
					this.selectedCell = false;
					this.cursorHome = true;
				}
				if (this.selectedCell) {
					startSwap();
				}
			}
		} else if (action == RIGHT || code == KEY_NUM6) {
			if (!this.swapping && !this.fillingGems) {
				this.curX++;
				if (this.curX > Assets.boardCols - 1) {
					this.curX--;
					this.selectedCell = false;
					this.cursorHome = true;
				}
				if (this.selectedCell) {
					startSwap();
				}
			}
		}
	}

	//Inicia el intercambio entre la gema seleccionada y la del cursor
	private void startSwap() {
		// Lifts both gems out of the board, leaving 0 in their cells, and starts each sprite at
		// its own cell; swapTiles then moves each toward the other and writes them back.
		this.selectedCell = false;
		this.srcGem = this.boardMatrix[this.srcRow][this.srcCol];
		this.boardMatrix[this.srcRow][this.srcCol] = 0;
		this.destCol = this.curX;
		this.destRow = this.curY;
		this.destGem = this.boardMatrix[this.destRow][this.destCol];
		this.boardMatrix[this.destRow][this.destCol] = 0;
		this.swapping = true;
		this.destStartX = this.destCol * Assets.cellSize + Assets.gemOriginX;
		this.destStartY = this.destRow * Assets.cellSize + Assets.gemOriginY;
		this.srcStartY = this.srcRow * Assets.cellSize + Assets.gemOriginY;
		this.srcStartX = this.srcCol * Assets.cellSize + Assets.gemOriginX;
	}

	//Busca 3 o mas gemas iguales en fila o columna; devuelve true si encuentra alguna
	private boolean checkMatches() {
		// Scans rows, then columns, for runs of three or more equal values; same counts the equal
		// cells after the start, so 2 means three in a line. Each run adds score, lists its cells
		// and skips past its end: in a row 1,1,1,4 the scan from column 0 stops z at 3, lists
		// columns 0 to 2 and resumes at column 3.
		boolean result = false;
		this.matchCount = 0;
		this.matchFound = false;

		for (int row = 0; row < Assets.boardRows; row++) {
			for (int col = 0; col < Assets.boardCols; col++) {
				int cur = this.boardMatrix[row][col];
				int same = 0;
				int z;
				// The bound 7 is the last index of the 8-wide board.
				for (z = col + 1; z <= 7 && cur == this.boardMatrix[row][z]; z++) {
					same++;
				}

				if (same >= 2) {
					addScore(same);
					result = true;

					for (int k = col; k < z; k++) {
						this.matchX[this.matchCount] = k;
						this.matchY[this.matchCount] = row;
						this.matchCount++;
					}

					col = z - 1;
					this.matchFound = true;
					// Each run found restarts explosionStartTime, so the first explosion frame is
					// timed from the last run listed.
					this.explosionStartTime = System.currentTimeMillis();
				}
			}
		}

		for (int col = 0; col < Assets.boardCols; col++) {
			for (int row = 0; row < Assets.boardRows; row++) {
				int cur = this.boardMatrix[row][col];
				int same = 0;
				int z;
				for (z = row + 1; z <= 7 && cur == this.boardMatrix[z][col]; z++) {
					same++;
				}

				if (same >= 2) {
					addScore(same);
					result = true;

					for (int k = row; k < z; k++) {
						this.matchX[this.matchCount] = col;
						this.matchY[this.matchCount] = k;
						this.matchCount++;
					}

					row = z - 1;
					this.matchFound = true;
					this.explosionStartTime = System.currentTimeMillis();
				}
			}
		}

		return result;
	}

	//Devuelve true si existe algun movimiento que forme una combinacion
	private boolean checkRemainingMoves() {
		// For each cell, tests neighbour patterns where two cells equal to it lie so that one
		// adjacent swap would line up three, returning true on the first hit; the r and c bounds
		// keep each pattern inside the board, and the printed words only trace which pattern is
		// tested.
		int rows = Assets.boardRows;
		int cols = Assets.boardCols;

		for (int r = 0; r < rows; r++) {
			for (int c = 0; c < cols; c++) {
				int src = this.boardMatrix[r][c];

				if (r > 0 && r < rows - 1) {
					System.out.println("izq");
					if (src == this.boardMatrix[r - 1][c]
							&& (c > 0 && src == this.boardMatrix[r + 1][c - 1] || c < cols - 1 && src == this.boardMatrix[r + 1][c + 1])) {
						return true;
					}
					System.out.println("der");
					if (src == this.boardMatrix[r + 1][c]
							&& (c > 0 && src == this.boardMatrix[r - 1][c - 1] || c < cols - 1 && src == this.boardMatrix[r - 1][c + 1])) {
						return true;
					}
					System.out.println("der++");
					if (r < rows - 2 && src == this.boardMatrix[r - 1][c] && src == this.boardMatrix[r + 2][c]) {
						return true;
					}
					System.out.println("izq--");
					if (r > 1 && src == this.boardMatrix[r + 1][c] && src == this.boardMatrix[r - 2][c]) {
						return true;
					}
				}

				if (c > 0 && c < cols - 1) {
					System.out.println("arr");
					if (src == this.boardMatrix[r][c - 1]
							&& (r > 0 && src == this.boardMatrix[r - 1][c + 1] || r < rows - 1 && src == this.boardMatrix[r + 1][c + 1])) {
						return true;
					}
					System.out.println("aba");
					if (src == this.boardMatrix[r][c + 1]
							&& (r > 0 && src == this.boardMatrix[r - 1][c - 1] || r < rows - 1 && src == this.boardMatrix[r + 1][c - 1])) {
						return true;
					}
					System.out.println("abb --");
					if (c < cols - 2 && src == this.boardMatrix[r][c - 1] && src == this.boardMatrix[r][c + 2]) {
						return true;
					}
					System.out.println("arr ++");
					if (c > 1 && src == this.boardMatrix[r][c + 1] && src == this.boardMatrix[r][c - 2]) {
						return true;
					}
				}

				if (c > 0 && c < cols - 1) {
					System.out.println("d izq");
					if (r > 0 && src == this.boardMatrix[r - 1][c - 1] && src == this.boardMatrix[r - 1][c + 1]) {
						return true;
					}
					System.out.println("d der");
					if (r < rows - 1 && src == this.boardMatrix[r + 1][c - 1] && src == this.boardMatrix[r + 1][c + 1]) {
						return true;
					}
				}

				if (r > 0 && r < rows - 1) {
					System.out.println("d arr");
					if (c > 0 && src == this.boardMatrix[r - 1][c - 1] && src == this.boardMatrix[r + 1][c - 1]) {
						return true;
					}
					System.out.println("d ab");
					if (c < cols - 1 && src == this.boardMatrix[r - 1][c + 1] && r < rows - 1 && src == this.boardMatrix[r + 1][c + 1]) {
						return true;
					}
				}
			}
		}

		return false;
	}

	//Sumamos los puntos y el tiempo, y recalculamos la velocidad del reloj
	private void addScore(int combo) {
		// combo is the number of equal cells after the first: 2, three gems, gives 10 points and 7
		// time; 3 gives 30 and 12; 4 gives 70 and 18; longer runs add nothing. Time is capped at
		// maxTime, then the tick delay follows the new score, e.g. 620 sets 800 ms, while at 300
		// or below delay keeps its value, 1000 after a new game.
		switch (combo) {
			case 2:
				Assets.score += 10;
				Assets.timeLeft += 7;
				break;
			case 3:
				Assets.score += 30;
				Assets.timeLeft += 12;
				break;
			case 4:
				Assets.score += 70;
				Assets.timeLeft += 18;
				break;
			default:
				break;
		}

		if (Assets.timeLeft > Assets.maxTime) {
			Assets.timeLeft = Assets.maxTime;
		}

		if (Assets.score > 1500) {
			this.delay = 500;
			return;
		}
		if (Assets.score > 1000) {
			this.delay = 700;
			return;
		}
		if (Assets.score > 500) {
			this.delay = 800;
			return;
		}
		if (Assets.score > 300) {
			this.delay = 900;
		}
	}

	//Metodo que procesa las teclas de los menus
	private void handleMenuKey(int code, int action) {
		// The right soft key goes back: the main menu asks to exit, the mode menu goes to the load
		// menu when a saved game exists, and pause asks before leaving the game.
		if (isRightSoftKey(code, action)) {
			switch (this.screenState) {
				case STATE_MAIN_MENU:
					this.screenState = STATE_EXIT_CONFIRM;
					this.menuIndex = 0;
					this.fromMainMenu = true;
					break;
				case STATE_MODE_MENU: {
					this.dataStore.readAll();
					if (this.dataStore.n_reg == 0) {
						this.screenState = STATE_MAIN_MENU;
						this.menuItems = Assets.mainMenuItems;
						break;
					}
					this.screenState = STATE_LOAD_MENU;
					this.menuItems = Assets.loadMenuItems;
					break;
				}
				case STATE_OPTIONS:
				case STATE_HELP_MENU:
				case STATE_RANKING:
					this.screenState = STATE_MAIN_MENU;
					this.menuItems = Assets.mainMenuItems;
					break;
				case STATE_PAUSE:
					this.screenState = STATE_EXIT_CONFIRM;
					this.menuIndex = 0;
					this.fromMainMenu = false;
					break;
				case STATE_LOAD_MENU:
					this.screenState = STATE_MAIN_MENU;
					this.menuItems = Assets.mainMenuItems;
					break;
				default:
					break;
			}
			this.menuIndex = 0;
			return;
		}

		// FIRE, 5 or the left soft key acts on the highlighted entry; the loadImages call at the
		// end reloads images for whatever state was chosen, including gameplay images when play
		// starts or resumes.
		if (action == FIRE || code == KEY_NUM5 || isLeftSoftKey(code, action)) {
			switch (this.screenState) {
				case STATE_MAIN_MENU:
					switch (this.menuIndex) {
						case 0: {
							//Si hay partida guardada se pregunta si cargarla
							this.dataStore.readAll();
							if (this.dataStore.n_reg == 0) {
								this.screenState = STATE_MODE_MENU;
								this.menuItems = Assets.modeMenuItems;
								break;
							}
							this.screenState = STATE_LOAD_MENU;
							this.menuItems = Assets.loadMenuItems;
							break;
						}
						case 1:
							this.screenState = STATE_OPTIONS;
							this.menuItems = Assets.optionsMenuItems;
							// menuItems refers to optionsMenuItems, so its entry 0 is itself
							// rewritten to 9 or 12 to show the sound state.
							this.menuItems[0] = Assets.soundOn ? 9 : 12;
							break;
						case 2:
							// With no records, table entry 29 is put in scoreBuffer[0];
							// drawRanking shows the same entry itself when the store is empty.
							this.scoreBuffer = this.rankingStore.readAll();
							if (this.rankingStore.n_reg == 0) {
								this.scoreBuffer[0] = this.translation.get(29);
							}
							this.fromMainMenu = true;
							this.screenState = STATE_RANKING;
							break;
						case 3:
							this.screenState = STATE_HELP_MENU;
							this.menuItems = Assets.helpMenuItems;
							this.fromMainMenu = true;
							break;
						case 4:
							// The result of the platform request does not matter; in both paths
							// the MIDlet then exits.
							try {
								this.midlet.platformRequest("http://wap.games.example/?srcinfo=GMG");
							} catch (ConnectionNotFoundException e) {
								this.exitRequested = true;
							}
							this.exitRequested = true;
							break;
						default:
							break;
					}
					this.menuIndex = 0;
					break;

				case STATE_MODE_MENU: {
					//Modo sin tiempo o con tiempo
					switch (this.menuIndex) {
						case 0:
							Assets.timedMode = false;
							break;
						case 1:
							Assets.timedMode = true;
							break;
						default:
							break;
					}
					// Starting a game resets score, clock and tick delay and builds a fresh board,
					// which fillBoard queues for a match check.
					Assets.score = 0;
					Assets.timeLeft = Assets.maxTime;
					this.delay = 1000;
					this.partidaTerminada = false;
					this.selectedCell = false;
					this.soundPlayer.close((byte) 0);
					this.screenState = STATE_PLAYING;
					this.menuIndex = 0;
					fillBoard();
					break;
				}

				case STATE_OPTIONS:
					switch (this.menuIndex) {
						case 0: {
							// Turning sound off closes channel 0; turning it on closes it and
							// starts the menu music again.
							if (Assets.soundOn) {
								this.menuItems[0] = 12;
								Assets.soundOn = false;
								this.soundPlayer.close((byte) 0);
								break;
							}
							this.menuItems[0] = 9;
							Assets.soundOn = true;
							this.soundPlayer.close((byte) 0);
							playMusic((byte) 0, "/MENU.mid");
							break;
						}
						case 1:
							// The language menu gets its own text table, and fromMainMenu true
							// makes handleLanguageKey return to Options.
							this.screenState = STATE_LANGUAGE;
							loadRuEnText();
							this.menuItems = Assets.languageMenuItems;
							this.menuIndex = 0;
							this.fromMainMenu = true;
							break;
						case 2:
							this.screenState = STATE_RESET_CONFIRM;
							break;
						default:
							break;
					}
					break;

				case STATE_HELP_MENU:
					switch (this.menuIndex) {
						case 0:
							this.scrollOffset = 0;
							this.screenState = STATE_HELP;
							break;
						case 1:
							this.screenState = STATE_ABOUT;
							break;
						default:
							break;
					}
					break;

				case STATE_PAUSE:
					switch (this.menuIndex) {
						case 0:
							// Resuming goes through the loadImages call at the end, which reloads
							// gameplay images and restarts the game music.
							this.screenState = STATE_PLAYING;
							loadImages();
							break;
						case 1: {
							if (Assets.soundOn) {
								this.menuItems[1] = 12;
								Assets.soundOn = false;
								this.soundPlayer.close((byte) 0);
								break;
							}
							this.menuItems[1] = 9;
							Assets.soundOn = true;
							this.soundPlayer.close((byte) 0);
							playMusic((byte) 0, "/MENU.mid");
							break;
						}
						case 2:
							this.fromMainMenu = false;
							this.scrollOffset = 0;
							this.screenState = STATE_HELP;
							break;
						case 3:
							this.screenState = STATE_EXIT_CONFIRM;
							this.menuIndex = 0;
							this.fromMainMenu = false;
							break;
						default:
							break;
					}
					break;

				case STATE_LOAD_MENU:
					switch (this.menuIndex) {
						case 0: {
							//Se lee la partida guardada: 64 gemas, modo, tiempo y puntos
							String[] saved = this.dataStore.readAll();
							// i and j bound a one-character window: 64 windows fill the board in
							// row order and the 65th is the mode flag. j then scans to the comma,
							// so with 45,120 after the flag timeLeft is substring(65, 67), 45, and
							// score is the 120 after the comma.
							int i = 0;
							int j = 1;
							for (byte row = 0; row < Assets.boardRows; row++) {
								for (byte col = 0; col < Assets.boardCols; col++) {
									this.boardMatrix[row][col] = Integer.parseInt(saved[0].substring(i, j));
									i++;
									j++;
								}
							}

							Assets.timedMode = saved[0].substring(i, j).equals("1");
							i++;
							j++;

							for (; saved[0].charAt(j) != ','; j++) {
							}
							Assets.timeLeft = Integer.parseInt(saved[0].substring(i, j));
							System.out.println(new StringBuffer().append("Reloj ").append(Assets.timeLeft).toString());

							Assets.score = Integer.parseInt(saved[0].substring(j + 1, saved[0].length()));
							System.out.println(new StringBuffer().append("puntos ").append(Assets.score).toString());

							this.screenState = STATE_PLAYING;
							break;
						}
						case 1:
							this.screenState = STATE_MODE_MENU;
							this.menuItems = Assets.modeMenuItems;
							this.menuIndex = 0;
							break;
						default:
							break;
					}
					break;

				default:
					break;
			}

			loadImages();
		} else if (action == UP || code == KEY_NUM2) {
			this.menuIndex--;
			if (this.menuIndex < 0) {
				this.menuIndex++;
			}
		} else if (action == DOWN || code == KEY_NUM8) {
			this.menuIndex++;
			if (this.menuIndex > this.menuItems.length - 1) {
				this.menuIndex--;
			}
		}
	}

	//Divide los textos en lineas de un ancho maximo de caracteres
	private String[] wrapText(String[] texts, int width, int count) {
		// Splits each of the first count texts into lines of width characters and stores the total
		// in rowsCount. A line not ending in a space is cut at its last space, padded back to
		// width, and the next line starts at that space; shift adds the cut-off amount so
		// fullLines is recomputed. E.g. width 24 and a 30-character text with a space at 20 give
		// the first 20 characters, then the 10 from index 20 as the last line, so rowsCount is 2.
		String[] lines = new String[100];
		int lineCount = 0;

		for (byte t = 0; t < count; t++) {
			int shift = 0;
			int start = 0;
			int end = width;
			int fullLines = texts[t].length() / width;

			for (int line = 0; line < fullLines; line++) {
				lines[lineCount] = texts[t].substring(start, end);

				if (lines[lineCount].charAt(width - 1) != ' ') {
					//Se corta en el ultimo espacio y se rellena con espacios
					for (int cut = width - 1; cut > 0; cut--) {
						if (lines[lineCount].charAt(cut) == ' ') {
							lines[lineCount] = lines[lineCount].substring(0, cut);
							for (byte pad = 0; pad < width - cut; pad++) {
								lines[lineCount] = new StringBuffer().append(lines[lineCount]).append(" ").toString();
							}
							end = (start = cut + start) + width;
							shift += width - cut;
							fullLines = (texts[t].length() + shift) / width;
							break;
						}
					}
				} else {
					start = end;
					end += width;
				}

				int lead;
				// Leading spaces are removed here; the padded tail stays, and callers trim each
				// line before drawing.
				for (lead = 0; lines[lineCount].charAt(lead) == ' '; lead++) {
				}
				lines[lineCount] = lines[lineCount].substring(lead, width);
				lineCount++;
			}

			// The remainder starts where the last full line ended, since end is always start plus
			// width.
			int restStart = end - width;
			int length = texts[t].length();
			lines[lineCount] = texts[t].substring(restStart, length);
			lineCount++;
		}

		this.rowsCount = lineCount;
		return lines;
	}

	//Genera el tablero a partir de los patrones con desplazamientos aleatorios
	private void fillBoard() {
		// Picks a random pattern and offset; each row takes the next of the eight patterns,
		// wrapping from presetH to presetA, and reads it from base, wrapping after index 7, so
		// each pattern needs 8 entries. With 8 columns base comes back to the same value after
		// every row, so every row starts at the same offset.
		int[] preset = new int[7];
		int presetIndex = randomBetween(0, 7);
		int base = randomBetween(0, 7);

		for (byte row = 0; row < Assets.boardRows; row++) {
			switch (presetIndex) {
				case 0:
					preset = Assets.presetA;
					break;
				case 1:
					preset = Assets.presetB;
					break;
				case 2:
					preset = Assets.presetC;
					break;
				case 3:
					preset = Assets.presetD;
					break;
				case 4:
					preset = Assets.presetE;
					break;
				case 5:
					preset = Assets.presetF;
					break;
				case 6:
					preset = Assets.presetG;
					break;
				case 7:
					preset = Assets.presetH;
					break;
				default:
					break;
			}

			if (++presetIndex > 7) {
				presetIndex = 0;
			}

			for (byte col = 0; col < Assets.boardCols; col++) {
				this.boardMatrix[row][col] = preset[base];
				if (++base > 7) {
					base = 0;
				}
			}
		}

		// Any runs the pattern produces are cleared by the check queued here, 500 ms later.
		this.checkPending = true;
		this.checkTime = System.currentTimeMillis();
	}

	//Numero aleatorio entre limMin y limMax
	private static int randomBetween(int limMin, int limMax) {
		// nextInt() % (limMax + 1) lies between -limMax and limMax; values below limMin are drawn
		// again, so the result is in limMin..limMax, e.g. randomBetween(4, 7) retries on -7 to 3
		// and returns 4 to 7.
		Random rand = new Random();
		int a;

		do {
			a = rand.nextInt() % (limMax + 1);
			System.out.println("");
		} while (a < limMin);
		return a;
	}

	//Tecla de la derecha (atras) segun el modelo de telefono
	private static boolean isRightSoftKey(int code, int action) {
		// Recognises the right soft key by raw key code, accepting -7, -22, -4, 57346, 22 and
		// -203, each only with the game actions listed beside it, mostly 0, which getGameAction
		// returns for keys without a game action.
		if (action == 0 && code == -22 || (action == Integer.MIN_VALUE || action == 0) && code == -7 || (action == FIRE || action == 0) && code == -4
				|| action == 0 && code == 57346 || action == FIRE && code == -7 || action == 0 && code == 22 || action == 0 && code == -203) {
			return true;
		}
		return false;
	}

	//Tecla de la izquierda (aceptar) segun el modelo de telefono
	private static boolean isLeftSoftKey(int code, int action) {
		// Same test for the left soft key, with codes -6, -21, -1, 57345, 21 and -202.
		if (action == 0 && code == -21 || (action == Integer.MIN_VALUE || action == 0) && code == -6 || (action == FIRE || action == 0) && code == -1
				|| action == 0 && code == 57345 || action == FIRE && code == -6 || action == 0 && code == 21 || action == 0 && code == -202) {
			return true;
		}
		return false;
	}
}
