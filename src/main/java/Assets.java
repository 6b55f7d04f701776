/*
 * Shared static state with no methods of its own: images and sprite sheets (null until assigned),
 * font glyph tables, menu text id lists, pixel layout for a 240x320 screen, eight board presets,
 * match state and name-entry state. Every field is public and mutable, so any code can read or
 * change it.
 */
import javax.microedition.lcdui.Image;

public final class Assets {
	//Imagenes
	public static Image fontDim;
	public static Image fontBright;
	public static Image kitmakerImage;
	public static Image coverImage;
	public static Image menuBackground;
	public static Image okIcon;
	public static Image undoIcon;
	public static Image titleImage;
	public static Image separatorImage;
	public static Image graphicsImage;
	public static Image girlsImage;
	public static Image tilesImage;
	public static Image gemsImage;
	public static Image starCursor;
	public static Image shuffleIcon;
	public static Image selectorImage;
	public static Image starsImage;
	public static Image timeBarImage;
	public static Image timeBarModule;
	public static Image gameOverImage;
	public static Image digitsImage;

	//Tiras de fotogramas
	public static SpriteSheet tileSheet;
	public static SpriteSheet gemsSheet;
	public static SpriteSheet selectorSheet;
	public static SpriteSheet starsSheet;
	public static SpriteSheet timeBarSheet;

	//Fuentes: caracteres en filas de 26 y ancho de cada columna
	public static char[][] alphabet;
	/**
	 * TextDrawer.drawText indexes widths by column (place % stride), so this needs one entry per
	 * alphabet column; at 8 px each, a centred 5-character text is 40 px wide and starts 20 px
	 * left of x.
	 */
	public static int[] glyphWidths = {8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8, 8};
	/**
	 * A single row, so stride is 10 and each digit's place equals its value: '7' is place 7, and
	 * its glyph starts 7 * 10 = 70 px into the image.
	 */
	public static char[][] digitGlyphs = {{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'}};
	public static int[] digitWidths = {10, 10, 10, 10, 10, 10, 10, 10, 10, 10};

	//Menus (ids de los textos)
	public static int[] mainMenuItems = {0, 1, 4, 2, 3};
	public static int[] modeMenuItems = {5, 6};
	public static int[] optionsMenuItems = {9, 7, 8};
	public static int[] helpMenuItems = {10, 11};
	public static int[] pauseMenuItems = {13, 9, 2, 14};
	public static int[] loadMenuItems = {13, 19};
	public static int[] languageMenuItems = {0, 1, 2, 3, 4, 5};

	//Fondo comun de los menus (pantalla de 240x320)
	public static int titleX = 20;
	public static int titleY = 6;
	public static int girlsX = 176;
	public static int girlsY = 150;
	public static int separatorStartY = 50;
	public static int separatorCount = 2;
	public static int stripeCount = 27;
	public static int upperStripeY = 46;
	public static int lowerStripeY = 270;
	public static int okX = 6;
	public static int undoX = 210;
	public static int buttonsY = 288;

	//Barras y textos de los menus
	public static int menuBarX = 20;
	public static int menuBarY = 70;
	public static int menuBarSegments = 25;
	public static int menuBarHeight = 22;
	public static int menuTextX = 95;
	public static int menuTextY = 75;
	public static int menuSpacing = 32;
	public static int languageMenuShift = 10;

	//Mensajes, ayuda, ranking y nombre
	public static int messageTextY = 100;
	public static int aboutTextY = 70;
	public static int helpTextY = 62;
	public static int helpVisibleRows = 10;
	public static int rankingTitleY = 64;
	public static int rankingRowsY = 100;
	public static int rankingNameX = 70;
	public static int rankingScoreX = 160;
	public static int rankingRowSpacing = 28;
	public static int rankingEmptyX = 113;
	public static int nameTitleY = 80;
	public static int nameTextY = 120;
	public static int[] nameUnderline = {65, 136, 96, 2};
	public static int nameHintY = 170;

	//Tablero de 8x8 a la derecha del panel izquierdo de 37 pixeles
	public static int boardRows = 8;
	/**
	 * Eight 24 px cells span 192 px, so tiles from x 42 end at 234, inside the 240 px width.
	 */
	public static int boardCols = 8;
	public static int cellSize = 24;
	public static int swapStep = 4;
	public static int tileOriginX = 42;
	public static int tileOriginY = 36;
	/**
	 * Gems sit 2 px right of and 2 px below the tile origin (44 - 42, 38 - 36), inset within each
	 * cell.
	 */
	public static int gemOriginX = 44;
	public static int gemOriginY = 38;
	public static int hudBarX = 37;
	public static int hudBarY = 0;
	public static int hudBarSegments = 41;
	public static int scoreX = 138;
	public static int scoreY = 8;
	public static int shuffleX = 6;
	public static int shuffleY = 290;
	public static int gameOverX = 36;
	public static int gameOverY = 110;
	public static int gameOverTextY = 134;

	//Barra del tiempo
	public static int timeBarX = 42;
	public static int timeBarY = 236;
	/**
	 * Segments start 3 px right of and 3 px below the bar frame (45 - 42, 239 - 236).
	 */
	public static int timeSegmentX = 45;
	public static int timeSegmentY = 239;
	public static int timeSegmentSpacing = 3;

	//Patrones del tablero: ninguna combinacion de ellos tiene linea hecha y todas tienen movimiento
	public static int[] presetA = {5, 2, 4, 6, 5, 4, 7, 3};
	public static int[] presetB = {4, 5, 4, 3, 3, 2, 7, 2};
	public static int[] presetC = {6, 7, 2, 1, 5, 3, 5, 4};
	public static int[] presetD = {3, 6, 4, 3, 5, 1, 1, 5};
	public static int[] presetE = {4, 2, 7, 3, 2, 4, 4, 1};
	public static int[] presetF = {6, 1, 7, 5, 5, 7, 7, 3};
	public static int[] presetG = {3, 6, 3, 5, 4, 5, 7, 4};
	public static int[] presetH = {1, 7, 1, 3, 4, 6, 6, 1};

	//Partida
	public static int score = 0;
	public static int timeLeft = 0;
	/**
	 * With a decrement of 1, a full bar of 60 takes 60 decrements to reach zero.
	 */
	public static int maxTime = 60;
	public static int timeDecrement = 1;
	public static boolean timedMode = false;
	public static boolean soundOn = false;

	//Letras de cada tecla para escribir el nombre, con el numero al final
	public static char[][] keyChars = {
			{'0'},
			{'1'},
			{'A', 'B', 'C', '2'},
			{'D', 'E', 'F', '3'},
			{'G', 'H', 'I', '4'},
			{'J', 'K', 'L', '5'},
			{'M', 'N', 'O', '6'},
			{'P', 'Q', 'R', 'S', '7'},
			{'T', 'U', 'V', '8'},
			{'W', 'X', 'Y', 'Z', '9'}
	};

	//Estado de la escritura del nombre
	public static String entryText = "";
	public static StringBuffer entryBuffer = new StringBuffer();
	/**
	 * The -1 starting values lie outside every keyChars index, so they cannot match a real key or
	 * letter position.
	 */
	public static int entryIndex = -1;
	public static byte lastEntryKey = -1;
	public static int entryCharIndex = -1;
	public static long lastEntryTime = 10L;
	public static int maxEntryLength = 6;
}
