//Tableros y jugadas para las pruebas: lo que un jugador ve en el tablero
public final class Board {
	//Sin lineas ni movimientos
	public static final String STUCK = "12345671 23456712 34567123 45671234 56712345 67123456 71234567 12345671";

	/**
	 * Each row is 8 digits plus one separator, so row r starts at index r * 9. A digit d becomes
	 * the gem value d, and '0' becomes 0, the value hasEmptyCell looks for. Input shorter than 71
	 * characters throws.
	 */
	public static int[][] parse(String rows) {
		int[][] board = new int[8][8];
		for (int r = 0; r < 8; r++) {
			for (int c = 0; c < 8; c++) {
				board[r][c] = rows.charAt(r * 9 + c) - '0';
			}
		}
		return board;
	}

	/**
	 * Each row is cloned, so changing the copy leaves the source board unchanged.
	 */
	public static int[][] copy(int[][] board) {
		int[][] copy = new int[8][];
		for (int r = 0; r < 8; r++) {
			copy[r] = (int[]) board[r].clone();
		}
		return copy;
	}

	//Numero de lineas de 3 o mas gemas iguales
	public static int lines(int[][] b) {
		int count = 0;
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 6; j++) {
				if (b[i][j] == b[i][j + 1] && b[i][j] == b[i][j + 2] && (j == 0 || b[i][j - 1] != b[i][j])) {
					count++;
				}
				if (b[j][i] == b[j + 1][i] && b[j][i] == b[j + 2][i] && (j == 0 || b[j - 1][i] != b[j][i])) {
					count++;
				}
			}
		}
		return count;
	}

	//Un intercambio que hace linea: {fila, columna, tecla de direccion}, o null
	public static int[] move(int[][] board) {
		for (int r = 0; r < 8; r++) {
			for (int c = 0; c < 8; c++) {
				// d = 0 tries the right-hand neighbour and d = 1 the one below. Pairs past the
				// edge are skipped, so each adjacent pair is tried once.
				for (int d = 0; d < 2; d++) {
					int r2 = r + d;
					int c2 = c + 1 - d;
					if (r2 < 8 && c2 < 8) {
						// The swap is tried on a copy so the caller's board is never changed.
						int[][] b = copy(board);
						b[r][c] = board[r2][c2];
						b[r2][c2] = board[r][c];
						if (lines(b) > 0) {
							return new int[] {r, c, d == 0 ? Phone.RIGHT : Phone.DOWN};
						}
					}
				}
			}
		}
		return null;
	}

	public static boolean hasEmptyCell(int[][] board) {
		for (int r = 0; r < 8; r++) {
			for (int c = 0; c < 8; c++) {
				if (board[r][c] == 0) {
					return true;
				}
			}
		}
		return false;
	}

	//Espera a que no haya intercambio, explosion, caida ni comprobacion pendiente
	public static void idle(Phone phone) {
		final GameCanvas c = phone.canvas;
		phone.until("the board to settle", () -> !c.swapping && !c.matchFound && !c.fillingGems && !c.checkPending);
	}

	//Lleva el cursor a la gema, la selecciona y la mueve en esa direccion
	public static void swap(Phone phone, int row, int col, int direction) {
		idle(phone);
		// Seven steps are enough to reach the top-left corner from any cell of the 8x8 board, so
		// row and col count from there.
		for (int i = 0; i < 7; i++) {
			phone.press(Phone.UP, Phone.LEFT);
		}
		for (int i = 0; i < row; i++) {
			phone.press(Phone.DOWN);
		}
		for (int i = 0; i < col; i++) {
			phone.press(Phone.RIGHT);
		}
		// FIRE selects the gem, and the direction key names the neighbour it swaps with.
		phone.press(Phone.FIRE, direction);
	}

	//Desde el menu principal, una partida con tiempo que termina con esos puntos
	public static Phone gameOver(Phone phone, int score) {
		// Option 0 and then option 1 start the timed mode. A clock at 1 runs out with the given
		// score.
		phone.choose(0);
		phone.choose(1);
		idle(phone);
		phone.run(() -> {
			Assets.score = score;
			Assets.timeLeft = 1;
		});
		phone.until("the end of the game", () -> phone.canvas.screenState != Phone.PLAYING);
		return phone;
	}
}
