/*
 * Drives the Jewel MIDlet through Phone, which starts it without a screen in MicroEmulator,
 * presses keys and waits on its event thread, with one test for each thing a player does, start to
 * finish. After each step a test checks screenState, canvas fields and the static Assets values.
 * Tests that begin with Phone.start(true) or Phone.mainMenu first delete the saved stores, so they
 * start with nothing saved. The second start in a test uses start(false) to read back what the
 * first run saved. Board supplies boards, a swap that makes a line, and the wait for the board to
 * settle.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

//Una prueba corta por cada cosa que hace el jugador, de principio a fin
public class JobsTest {
	/**
	 * The game of the current test; stays null if starting fails, which is why the cleanup checks
	 * it.
	 */
	private Phone phone;

	/**
	 * Ends the game thread after each test so the next start does not find the previous MIDlet
	 * still running; skipped when the thread has already ended.
	 */
	@After
	public void stop() {
		if (this.phone != null && this.phone.canvas.gameThread != null) {
			this.phone.stop();
		}
	}

	@Test
	public void startShowsTheSplashForTwoSecondsThenTheLanguageMenu() {
		// Taken before Phone.start, so the 2000 ms must cover the splash as well as the emulator
		// start.
		long start = System.currentTimeMillis();
		this.phone = Phone.start(true);
		this.phone.is(Phone.SPLASH);
		this.phone.draw();
		this.phone.until("the language menu", () -> this.phone.canvas.screenState == Phone.LANGUAGE);
		assertTrue(System.currentTimeMillis() - start >= 2000L);
		// Item 1 of the language menu names Russian in its own script.
		assertEquals("Русский", this.phone.canvas.translation.get(this.phone.canvas.menuItems[1]));
		this.phone.draw();
	}

	@Test
	public void theLanguageChosenIsShownSavedAndTheNextStartGoesToTheCover() {
		this.phone = Phone.start(true);
		this.phone.skipSplash();
		// Two DOWNs and FIRE pick the third language, French, which leads to the cover.
		this.phone.press(Phone.DOWN, Phone.DOWN, Phone.FIRE);
		this.phone.is(Phone.COVER);
		assertEquals("Appuyez sur 5", this.phone.canvas.translation.get(34));
		// The choice is kept as the first record of the language store, which is what lets the
		// second start skip the language menu.
		assertEquals("unicode_fr", this.phone.canvas.languageStore.readAll()[0]);
		this.phone.draw();
		// Stopped before starting again, so start can tell the new Jewel from this one.
		this.phone.stop();

		// fresh is false so the saved language survives and the splash goes straight to the cover.
		this.phone = Phone.start(false);
		this.phone.skipSplash();
		this.phone.is(Phone.COVER);
		assertEquals("unicode_fr", this.phone.canvas.language);
		assertEquals("Jouer", this.phone.canvas.translation.get(0));
	}

	@Test
	public void theCoverAsksForSoundAndTheAnswerSetsTheMenuTune() {
		this.phone = Phone.start(true);
		this.phone.skipSplash();
		// These keys lead from the cover to the sound warning.
		this.phone.press(Phone.FIRE, Canvas.KEY_NUM5);
		this.phone.is(Phone.WARNING);
		this.phone.draw();
		// The right soft key answers no: sound stays off and channel 0 is not PLAYING (2).
		this.phone.press(Phone.RIGHT_SOFT);
		this.phone.is(Phone.MAIN_MENU);
		assertFalse(Assets.soundOn);
		this.phone.draw();
		assertTrue(this.phone.canvas.soundPlayer.getState((byte) 0) != 2);
		this.phone.stop();

		this.phone = Phone.start(false);
		this.phone.skipSplash();
		// With the language kept, FIRE and the left soft key answer yes from the cover, so the
		// menu tune plays.
		this.phone.press(Phone.FIRE, Phone.LEFT_SOFT);
		this.phone.is(Phone.MAIN_MENU);
		assertTrue(Assets.soundOn);
		assertEquals(2, this.phone.canvas.soundPlayer.getState((byte) 0));
	}

	@Test
	public void theMainMenuOpensEachScreenAndTheRightKeyAsksToExit() {
		this.phone = Phone.mainMenu(false);
		// Six DOWNs on the main menu leave the cursor on index 4, the last item, rather than
		// moving past it.
		this.phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
		assertEquals(4, this.phone.canvas.menuIndex);
		this.phone.draw();
		// Each item opens its screen; the right soft key backs out of the mode, options and help
		// menus, and FIRE leaves the ranking.
		this.phone.choose(0);
		this.phone.is(Phone.MODE_MENU);
		this.phone.press(Phone.RIGHT_SOFT);
		this.phone.choose(1);
		this.phone.is(Phone.OPTIONS);
		this.phone.press(Phone.RIGHT_SOFT);
		this.phone.choose(2);
		this.phone.is(Phone.RANKING);
		this.phone.press(Phone.FIRE);
		this.phone.choose(3);
		this.phone.is(Phone.HELP_MENU);
		this.phone.press(Phone.RIGHT_SOFT);
		this.phone.is(Phone.MAIN_MENU);
		// On the main menu itself the right soft key asks whether to exit.
		this.phone.press(Phone.RIGHT_SOFT);
		this.phone.is(Phone.EXIT_CONFIRM);
	}

	@Test
	public void anUntimedGameSwapsGemsIntoALineThatExplodesScoresAndRefills() {
		this.phone = Phone.mainMenu(false);
		// Item 0 of the main menu, then item 0 of the mode menu, starts an untimed game.
		this.phone.choose(0);
		this.phone.choose(0);
		this.phone.is(Phone.PLAYING);
		assertFalse(Assets.timedMode);
		Board.idle(this.phone);
		int[][] board = this.phone.canvas.boardMatrix;
		// A new board has no line yet, but Board.move must find a swap that makes one.
		assertEquals(0, Board.lines(board));
		int[] move = Board.move(board);
		assertNotNull(move);

		// The cursor starts at (0, 0); RIGHT and DOWN move it one cell each.
		this.phone.press(Phone.RIGHT, Phone.DOWN);
		assertEquals(1, this.phone.canvas.curX);
		assertEquals(1, this.phone.canvas.curY);
		Board.swap(this.phone, move[0], move[1], move[2]);
		// Board.swap waits for the board to settle first; the score rising shows the line was
		// found.
		this.phone.until("the line to score", () -> Assets.score > 0);
		// Waiting again lets the explosion and the refill end, after which no line and no empty
		// cell (0) remain.
		Board.idle(this.phone);
		assertEquals(0, Board.lines(this.phone.canvas.boardMatrix));
		assertFalse(Board.hasEmptyCell(this.phone.canvas.boardMatrix));
		this.phone.draw();
	}

	@Test
	public void aTimedGameDrainsTheClockAndEndsWhenTimeRunsOut() {
		this.phone = Phone.mainMenu(false);
		this.phone.choose(0);
		this.phone.choose(1);
		this.phone.is(Phone.PLAYING);
		assertTrue(Assets.timedMode);
		// Going below maxTime - 1 shows the clock has ticked at least once.
		this.phone.until("the clock to tick", () -> Assets.timeLeft < Assets.maxTime - 1);
		this.phone.draw();
		// With one second left the next tick ends the game: partidaTerminada is set first, then
		// the name entry screen follows.
		Assets.timeLeft = 1;
		this.phone.until("game over", () -> this.phone.canvas.partidaTerminada);
		this.phone.draw();
		this.phone.until("the name entry", () -> this.phone.canvas.screenState == Phone.NAME_ENTRY);
	}

	@Test
	public void thePauseMenuContinuesTogglesSoundShowsHelpAndAsksToExit() {
		this.phone = Phone.mainMenu(false);
		this.phone.choose(0);
		this.phone.choose(0);
		// The left soft key during play opens the pause menu.
		this.phone.press(Phone.LEFT_SOFT);
		this.phone.is(Phone.PAUSE);
		// Item 1 shows text 12 with sound off and 9 once choosing it turns sound on, so the label
		// follows the setting.
		assertEquals(12, this.phone.canvas.menuItems[1]);
		this.phone.draw();
		this.phone.choose(1);
		assertTrue(Assets.soundOn);
		assertEquals(9, this.phone.canvas.menuItems[1]);
		this.phone.choose(1);
		assertFalse(Assets.soundOn);
		this.phone.choose(2);
		this.phone.is(Phone.HELP);
		this.phone.draw();
		// FIRE leaves help and returns to pause, not to the game.
		this.phone.press(Phone.FIRE);
		this.phone.is(Phone.PAUSE);
		this.phone.choose(0);
		this.phone.is(Phone.PLAYING);
		this.phone.press(Phone.LEFT_SOFT);
		this.phone.choose(3);
		this.phone.is(Phone.EXIT_CONFIRM);
		// The right soft key answers no to the exit question and returns to pause.
		this.phone.press(Phone.RIGHT_SOFT);
		this.phone.is(Phone.PAUSE);
	}

	@Test
	public void aGameLeftThroughThePauseMenuComesBackWhole() {
		this.phone = Phone.mainMenu(false);
		this.phone.choose(0);
		this.phone.choose(0);
		Board.idle(this.phone);
		// Set on the event thread, between paints, so the game loop does not see half of the
		// change.
		this.phone.run(() -> {
			Assets.score = 120;
			Assets.timeLeft = 37;
		});
		// Copied because boardMatrix is overwritten below.
		int[][] board = Board.copy(this.phone.canvas.boardMatrix);
		this.phone.press(Phone.LEFT_SOFT);
		// Pause item 3 and FIRE (yes) leave the game for the mode menu and keep it for loading.
		this.phone.choose(3);
		this.phone.press(Phone.FIRE);
		this.phone.is(Phone.MODE_MENU);
		this.phone.draw();

		// Board, score, time and mode are overwritten, so only a load can bring back the kept
		// values.
		this.phone.run(() -> {
			this.phone.canvas.boardMatrix = Board.parse("11111111 11111111 11111111 11111111 11111111 11111111 11111111 11111111");
			Assets.score = 0;
			Assets.timeLeft = 0;
			Assets.timedMode = true;
		});
		// The right soft key on the mode menu opens the load menu; the next two steps leave it and
		// show it again.
		this.phone.press(Phone.RIGHT_SOFT);
		this.phone.is(Phone.LOAD_MENU);
		this.phone.press(Phone.RIGHT_SOFT);
		this.phone.choose(0);
		this.phone.is(Phone.LOAD_MENU);
		this.phone.draw();
		// Item 0 loads the kept game: the board, untimed mode, 37 seconds and 120 points come
		// back.
		this.phone.choose(0);
		this.phone.is(Phone.PLAYING);
		assertTrue(java.util.Arrays.deepEquals(board, this.phone.canvas.boardMatrix));
		assertFalse(Assets.timedMode);
		assertEquals(37, Assets.timeLeft);
		assertEquals(120, Assets.score);

		this.phone.press(Phone.LEFT_SOFT);
		this.phone.choose(3);
		this.phone.press(Phone.FIRE);
		this.phone.press(Phone.RIGHT_SOFT);
		// Item 1 of the load menu returns to the mode menu.
		this.phone.choose(1);
		this.phone.is(Phone.MODE_MENU);
	}

	@Test
	public void aGameOverScoreIsNamedWithTheKeypadAndRanked() {
		// Board.gameOver ends a timed game with 250 points, which reaches the name entry.
		this.phone = Board.gameOver(Phone.mainMenu(false), 250);
		// A second 2 within the time limit turns A into B, and 3 starts a new letter, D.
		this.phone.press(Canvas.KEY_NUM2, Canvas.KEY_NUM2, Canvas.KEY_NUM3);
		assertEquals("BD", Assets.entryText);
		this.phone.draw();
		// The left soft key saves name and score as one record "BD,250" and shows the ranking.
		this.phone.press(Phone.LEFT_SOFT);
		this.phone.is(Phone.RANKING);
		String[] records = this.phone.canvas.rankingStore.readAll();
		assertEquals(1, this.phone.canvas.rankingStore.n_reg);
		assertEquals("BD,250", records[0]);
		this.phone.draw();
		// FIRE leaves the ranking for the mode menu when it was reached from a game.
		this.phone.press(Phone.FIRE);
		this.phone.is(Phone.MODE_MENU);
	}

	@Test
	public void theRankingShowsTheSavedScoresOrTheEmptyText() {
		this.phone = Phone.mainMenu(false);
		this.phone.choose(2);
		this.phone.is(Phone.RANKING);
		// With no records the first line of scoreBuffer holds the empty text.
		assertEquals("No scores yet", this.phone.canvas.scoreBuffer[0]);
		this.phone.draw();
		this.phone.press(Phone.FIRE);
		this.phone.is(Phone.MAIN_MENU);

		// Records written straight to the store show on the next visit, in the order they were
		// written.
		this.phone.canvas.rankingStore.write("ANA,300");
		this.phone.canvas.rankingStore.write("LUIS,90");
		this.phone.choose(2);
		assertEquals("ANA,300", this.phone.canvas.scoreBuffer[0]);
		assertEquals("LUIS,90", this.phone.canvas.scoreBuffer[1]);
		this.phone.draw();
	}

	@Test
	public void optionsToggleTheTuneChangeTheLanguageAndResetTheRanking() {
		// Sound starts on, so the first options item shows text 9.
		this.phone = Phone.mainMenu(true);
		this.phone.choose(1);
		this.phone.is(Phone.OPTIONS);
		assertEquals(9, this.phone.canvas.menuItems[0]);
		// Choosing item 0 toggles the tune: off stops channel 0, on plays it again.
		this.phone.choose(0);
		assertFalse(Assets.soundOn);
		this.phone.draw();
		assertTrue(this.phone.canvas.soundPlayer.getState((byte) 0) != 2);
		this.phone.choose(0);
		assertTrue(Assets.soundOn);
		assertEquals(2, this.phone.canvas.soundPlayer.getState((byte) 0));

		this.phone.choose(1);
		this.phone.is(Phone.LANGUAGE);
		this.phone.draw();
		// Item 4 of the language menu is Italian; it is saved as the first record and the options
		// labels change at once.
		this.phone.choose(4);
		this.phone.is(Phone.OPTIONS);
		assertEquals("unicode_it", this.phone.canvas.languageStore.readAll()[0]);
		assertEquals("Lingua", this.phone.canvas.translation.get(this.phone.canvas.menuItems[1]));

		this.phone.canvas.rankingStore.write("ANA,300");
		this.phone.choose(2);
		this.phone.is(Phone.RESET_CONFIRM);
		this.phone.draw();
		// No (right soft) keeps the one record and yes (FIRE) deletes it; readAll is called only
		// to refresh n_reg.
		this.phone.press(Phone.RIGHT_SOFT);
		this.phone.is(Phone.OPTIONS);
		this.phone.canvas.rankingStore.readAll();
		assertEquals(1, this.phone.canvas.rankingStore.n_reg);
		this.phone.choose(2);
		this.phone.press(Phone.FIRE);
		this.phone.is(Phone.OPTIONS);
		this.phone.canvas.rankingStore.readAll();
		assertEquals(0, this.phone.canvas.rankingStore.n_reg);
	}

	@Test
	public void helpScrollsToItsLastLineAndNoFurtherAndShowsAbout() {
		this.phone = Phone.mainMenu(false);
		this.phone.choose(3);
		this.phone.choose(0);
		this.phone.is(Phone.HELP);
		this.phone.draw();
		// Forty DOWNs are more than the help has lines; drawing after each press checks that every
		// offset paints.
		for (int i = 0; i < 40; i++) {
			this.phone.press(Phone.DOWN);
			this.phone.draw();
		}
		// Scrolling stops at rowsCount - helpVisibleRows, the last full page, and UP moves back
		// one row from there.
		assertEquals(this.phone.canvas.rowsCount - Assets.helpVisibleRows, this.phone.canvas.scrollOffset);
		assertTrue(this.phone.canvas.scrollOffset > 0);
		this.phone.press(Phone.UP);
		assertEquals(this.phone.canvas.rowsCount - Assets.helpVisibleRows - 1, this.phone.canvas.scrollOffset);
		this.phone.press(Phone.FIRE);
		this.phone.is(Phone.HELP_MENU);
		this.phone.choose(1);
		this.phone.is(Phone.ABOUT);
		this.phone.draw();
		this.phone.press(Phone.FIRE);
		this.phone.is(Phone.HELP_MENU);
	}

	@Test
	public void theExitQuestionGoesBackOnNoAndEndsTheMidletOnYes() {
		this.phone = Phone.mainMenu(false);
		// The right soft key asks, a second one answers no, and right then left soft answers yes.
		this.phone.press(Phone.RIGHT_SOFT);
		this.phone.draw();
		this.phone.press(Phone.RIGHT_SOFT);
		this.phone.is(Phone.MAIN_MENU);
		this.phone.press(Phone.RIGHT_SOFT, Phone.LEFT_SOFT);
		// Polls the emulator rather than running on the event thread, as the ended MIDlet no
		// longer serves its queue.
		Phone.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != this.phone.midlet);
	}

	@Test
	public void moreGamesAsksTheHostToOpenTheLinkAndEndsTheMidlet() {
		// Collects every message text the emulator shows while the test runs.
		final Vector shown = new Vector();
		Message.addListener((level, title, text, error) -> shown.addElement(text));
		this.phone = Phone.mainMenu(false);
		// Item 4 of the main menu ends the MIDlet and asks the emulator to open an address, which
		// shows up as a message.
		this.phone.choose(4);
		Phone.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != this.phone.midlet);
		Phone.waitFor("the link", () -> shown.toString().indexOf("http://wap.games.example/?srcinfo=GMG") != -1);
	}

	@Test
	public void theMenuTunePlaysOnceUntilAGameStartsItsOwnAndSoundOffStopsIt() {
		this.phone = Phone.mainMenu(true);
		// The player object in channel 0 identifies which tune is loaded.
		Object menuTune = this.phone.canvas.soundPlayer.players[0];
		assertNotNull(menuTune);
		this.phone.draw();
		this.phone.choose(0);
		this.phone.draw();
		// Going into the mode menu keeps the same player, so the menu tune is not restarted.
		assertSame(menuTune, this.phone.canvas.soundPlayer.players[0]);

		this.phone.choose(0);
		this.phone.draw();
		// Starting a game loads a new player into channel 0 and plays it.
		assertNotSame(menuTune, this.phone.canvas.soundPlayer.players[0]);
		assertEquals(2, this.phone.canvas.soundPlayer.getState((byte) 0));

		this.phone.press(Phone.LEFT_SOFT);
		// Pause item 1 turns sound off and closes channel 0, leaving it null.
		this.phone.choose(1);
		this.phone.draw();
		assertNull(this.phone.canvas.soundPlayer.players[0]);
	}
}
