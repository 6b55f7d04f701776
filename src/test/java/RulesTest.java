/*
 * Checks the rules that the player tests rely on: points and time for lines of three, four and
 * five, the clock speeding up as the score grows, a swap with no line going back, new boards and a
 * stuck board, the four-record ranking, keypad name entry, and every language painting every
 * screen. lineOn puts a known board in place on the event thread, with a line one swap away, and
 * makes that swap by key presses.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

//Las reglas en que descansan los trabajos
public class RulesTest {
	private Phone phone;

	@After
	public void stop() {
		// Stops the game thread so the next test starts a fresh MIDlet.
		if (this.phone != null && this.phone.canvas.gameThread != null) {
			this.phone.stop();
		}
	}

	//Pone el tablero y los puntos, con el reloj parado, y hace el intercambio de la fila 1 con la fila 2
	private void lineOn(String rows, int col, int score, int timeLeft) {
		// Waits first so the board is not replaced during an animation.
		Board.idle(this.phone);
		this.phone.run(() -> {
			this.phone.canvas.boardMatrix = Board.parse(rows);
			// A delay no elapsed time reaches, counted from now, means the clock does not tick, so
			// timeLeft changes only by the line bonus.
			this.phone.canvas.delay = Integer.MAX_VALUE;
			this.phone.canvas.timeStartTime = System.currentTimeMillis();
			Assets.score = score;
			Assets.timeLeft = timeLeft;
		});
		Board.swap(this.phone, 1, col, Phone.DOWN);
		// Waiting on the score changing means each board passed in must score.
		this.phone.until("the line to score", () -> Assets.score != score);
	}

	@Test
	public void linesOfThreeFourAndFiveScoreAddTimeUpToTheMaximumAndSpeedUpTheClock() {
		this.phone = Phone.mainMenu(false);
		this.phone.choose(0);
		this.phone.choose(1);
		// Swapping column 0 of rows 1 and 2 turns row 1 into 11156712, three 1s: 10 points and 40
		// to 47 seconds.
		String three = "12345671 21156712 14567123 45671234 56712345 67123456 71234567 12345671";
		lineOn(three, 0, 0, 40);
		assertEquals(10, Assets.score);
		assertEquals(47, Assets.timeLeft);
		// Column 1 gives 11116712, four 1s: 20 more points, for 30, and 40 to 52 seconds.
		lineOn("12345671 13116712 31567123 45671234 56712345 67123456 71234567 12345671", 1, 0, 40);
		assertEquals(30, Assets.score);
		assertEquals(52, Assets.timeLeft);
		// Column 2 gives 11111712, five 1s: 40 more points, for 70, and 40 to 58 seconds.
		lineOn("12345671 11411712 34167123 45671234 56712345 67123456 71234567 12345671", 2, 0, 40);
		assertEquals(70, Assets.score);
		assertEquals(58, Assets.timeLeft);

		// maxTime - 2 plus 7 is capped at maxTime.
		lineOn(three, 0, 0, Assets.maxTime - 2);
		assertEquals(Assets.maxTime, Assets.timeLeft);
		// Each score plus 10 lands past a step: 305 gives delay 900, 505 gives 800, 1005 gives 700
		// and 1505 gives 500.
		lineOn(three, 0, 295, 40);
		assertEquals(900, this.phone.canvas.delay);
		lineOn(three, 0, 495, 40);
		assertEquals(800, this.phone.canvas.delay);
		lineOn(three, 0, 995, 40);
		assertEquals(700, this.phone.canvas.delay);
		lineOn(three, 0, 1495, 40);
		assertEquals(500, this.phone.canvas.delay);
	}

	@Test
	public void aSwapThatMakesNoLineSwapsBack() {
		this.phone = Phone.mainMenu(false);
		this.phone.choose(0);
		this.phone.choose(0);
		Board.idle(this.phone);
		// STUCK has no line and no move, so no swap on it can score.
		this.phone.run(() -> this.phone.canvas.boardMatrix = Board.parse(Board.STUCK));
		Board.swap(this.phone, 0, 0, Phone.RIGHT);
		// The swap starts at once, then runs back, leaving the board as it was and the score at 0.
		assertTrue(this.phone.canvas.swapping);
		this.phone.until("the swap back", () -> !this.phone.canvas.swapping);
		assertTrue(Arrays.deepEquals(Board.parse(Board.STUCK), this.phone.canvas.boardMatrix));
		assertEquals(0, Assets.score);
	}

	@Test
	public void newBoardsHaveNoLineAndAMoveAndAStuckBoardEndsTheUntimedGame() {
		this.phone = Phone.mainMenu(false);
		this.phone.choose(0);
		// Eight new games, each left through pause item 3 and FIRE, must all start with no line
		// and at least one move.
		for (int i = 0; i < 8; i++) {
			this.phone.choose(0);
			this.phone.is(Phone.PLAYING);
			assertEquals(0, Board.lines(this.phone.canvas.boardMatrix));
			assertNotNull(Board.move(this.phone.canvas.boardMatrix));
			Board.idle(this.phone);
			this.phone.press(Phone.LEFT_SOFT);
			this.phone.choose(3);
			this.phone.press(Phone.FIRE);
			this.phone.is(Phone.MODE_MENU);
		}
		this.phone.choose(0);
		Board.idle(this.phone);
		this.phone.draw();
		assertFalse(this.phone.canvas.partidaTerminada);

		// A stuck board with checkPending set makes the game look for a move, find none and end.
		this.phone.run(() -> {
			this.phone.canvas.boardMatrix = Board.parse(Board.STUCK);
			this.phone.canvas.checkPending = true;
		});
		this.phone.until("game over", () -> this.phone.canvas.partidaTerminada);
		this.phone.draw();
	}

	@Test
	public void theRankingKeepsFourAndANewRecordReplacesTheLowest() {
		this.phone = Phone.mainMenu(false);
		// Four records; the two lowest tie at 5040.
		String[] best = {"ANA,5300", "BEA,5040", "CAT,5040", "DAN,5100"};
		for (int i = 0; i < best.length; i++) {
			this.phone.canvas.rankingStore.write(best[i]);
		}
		// 30 is below all four, so the game goes to the ranking without asking for a name.
		Board.gameOver(this.phone, 30);
		this.phone.is(Phone.RANKING);
		// FIRE goes to the mode menu and the right soft key back to the main menu, where gameOver
		// starts.
		this.phone.press(Phone.FIRE, Phone.RIGHT_SOFT);

		Board.gameOver(this.phone, 5150);
		this.phone.is(Phone.NAME_ENTRY);
		this.phone.press(Canvas.KEY_NUM5, Phone.LEFT_SOFT);
		this.phone.is(Phone.RANKING);
		// 5150 replaces the first of the tied lowest in store order, BEA, in its own place; the
		// records are not sorted.
		assertEquals(Arrays.asList("ANA,5300", "J,5150", "CAT,5040", "DAN,5100"), Arrays.asList(this.phone.canvas.rankingStore.readAll()));
	}

	@Test
	public void theKeypadCyclesLettersWithinASecondAndAHalfDeletesWithZeroAndStopsAtSix() throws Exception {
		this.phone = Board.gameOver(Phone.mainMenu(false), 20);
		this.phone.is(Phone.NAME_ENTRY);
		// The left soft key does nothing while the name is empty.
		this.phone.press(Phone.LEFT_SOFT);
		this.phone.is(Phone.NAME_ENTRY);

		// Five presses of 7 within the time limit go P, Q, R, S and back to P.
		this.phone.press(Canvas.KEY_NUM7, Canvas.KEY_NUM7, Canvas.KEY_NUM7, Canvas.KEY_NUM7, Canvas.KEY_NUM7);
		assertEquals("P", Assets.entryText);
		// Waiting past a second and a half makes the next 7 start a new letter.
		Thread.sleep(1600L);
		this.phone.press(Canvas.KEY_NUM7);
		assertEquals("PP", Assets.entryText);
		this.phone.press(Canvas.KEY_NUM0);
		assertEquals("P", Assets.entryText);
		// These keys bring the name to PADGJW, six letters, where it stops.
		this.phone.press(Canvas.KEY_NUM2, Canvas.KEY_NUM3, Canvas.KEY_NUM4, Canvas.KEY_NUM5, Canvas.KEY_NUM6, Canvas.KEY_NUM8, Canvas.KEY_NUM9);
		assertEquals("PADGJW", Assets.entryText);
		this.phone.press(Phone.LEFT_SOFT);
		// The store was emptied by the fresh start, so this is the first record.
		assertEquals("PADGJW,20", this.phone.canvas.rankingStore.readAll()[0]);
	}

	@Test
	public void everyLanguageDrawsEveryScreenAndItsHelpToTheLastLine() {
		this.phone = Phone.mainMenu(false);
		String[] languages = {"unicode_en", "unicode_ru", "unicode_fr", "unicode_pt", "unicode_it", "unicode_pl"};
		for (int i = 0; i < languages.length; i++) {
			// Options item 1 opens the languages, whose order matches the array.
			this.phone.choose(1);
			this.phone.choose(1);
			this.phone.choose(i);
			assertEquals(languages[i], this.phone.canvas.language);
			this.phone.draw();
			this.phone.choose(2);
			this.phone.draw();
			// No to the reset question, then back to the main menu.
			this.phone.press(Phone.RIGHT_SOFT, Phone.RIGHT_SOFT);
			this.phone.draw();
			this.phone.choose(2);
			this.phone.draw();
			this.phone.press(Phone.FIRE);
			// Help menu item 1 is about, item 0 is help.
			this.phone.choose(3);
			this.phone.choose(1);
			this.phone.draw();
			this.phone.press(Phone.FIRE);
			this.phone.choose(0);
			this.phone.draw();
			// Forty DOWNs reach the last page of help in each language.
			for (int k = 0; k < 40; k++) {
				this.phone.press(Phone.DOWN);
				this.phone.draw();
			}
			assertEquals(this.phone.canvas.rowsCount - Assets.helpVisibleRows, this.phone.canvas.scrollOffset);
			this.phone.press(Phone.FIRE, Phone.RIGHT_SOFT);
			this.phone.press(Phone.RIGHT_SOFT);
			this.phone.is(Phone.EXIT_CONFIRM);
			this.phone.draw();
			this.phone.press(Phone.RIGHT_SOFT);
			this.phone.is(Phone.MAIN_MENU);
		}
	}
}
