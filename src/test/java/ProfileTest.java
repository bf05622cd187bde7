/*
 * Each test plays, then restarts the phone with Phone.restart, which keeps the record store, and
 * checks what comes back. endGameWith sets finalScore, loses a game at level 7, then passes the
 * high-score notice and the next screen back to the main menu. At the continue and confirm
 * questions, choice 161 continues or agrees and 162 declines.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * What is kept across runs: saved games, high scores, settings and profiles.
 */
public class ProfileTest
{
	private static Object game()
	{
		return Phone.game();
	}

	private static void toProfile()
	{
		Phone.choose(131);
		Phone.waitForMenu("GameScreen.profileMenu");
		Phone.press(Phone.SELECT);
	}

	/** Ends the running game with a wrong answer at level 7, with the given banked score. */
	private static void endGameWith(int banked)
	{
		Phone.set("GameScreen.currentLevel", 7);
		Phone.set(game(), "finalScore", banked);
		Phone.answer(false);
		Phone.waitForMenu("GameScreen.highScoreNotice");
		Phone.press(Phone.SELECT);
		Phone.waitForMenu("ResourceUtil.currentScreen");
		Phone.press(Phone.SELECT);
		Phone.waitForMenu("GameScreen.mainMenu");
	}

	@Test
	public void savedGameContinuesAfterARestart()
	{
		Phone.toMainMenu();
		Phone.newGame();
		Phone.focus(0);
		Phone.press(Phone.SELECT);
		Phone.answer(true);
		Phone.waitForQuestion();
		int score = (Integer) Phone.get(game(), "score");

		Phone.restart();
		Phone.passIntro();
		Phone.choose(131);
		Phone.waitForMenu("GameScreen.profileMenu");
		// The second profile has no name yet, so selecting it opens name entry in mode 0; soft
		// right leaves it unnamed and returns to the profile list.
		Phone.press(Phone.DOWN, Phone.SELECT);
		Phone.waitFor("name entry", () -> (Integer) Phone.get("ResourceUtil.activeInputMode") == 0);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitForMenu("GameScreen.profileMenu");
		Phone.press(Phone.UP, Phone.SELECT);
		continueSavedGame();
		assertEquals(1, Phone.get("GameScreen.currentLevel"));
		assertEquals(score, Phone.get(game(), "score"));
		Object[] icons = (Object[]) Phone.get(game(), "lifelineIcons");
		// The saved game brings back the used 50:50 at frame 2, with the call still unused at
		// frame 0.
		assertEquals(2, Phone.get(icons[ 0 ], "frame"));
		assertEquals(0, Phone.get(icons[ 1 ], "frame"));
		assertNotNull(Phone.call("ResourceUtil.loadRecord", "TEMPLATE0"));

		// Lifelines used and cheating after the save don't come back with it.
		Phone.focus(2);
		Phone.press(Phone.SELECT);
		Phone.waitFor("the poll", () -> (Boolean) Phone.get(game(), "showingPollBar"));
		Phone.press(Phone.SELECT);
		Phone.waitForQuestion();
		// These keys, pressed during a game, set cheating.
		Phone.press('1', '2', '3', '7', '8', '9', '0');
		assertTrue((Boolean) Phone.get(game(), "cheating"));
		Phone.leaveGame();
		toProfile();
		continueSavedGame();
		// icons is the array read before the second continue, so this check expects the continue
		// to reset those same objects: the poll used after the save is unused again.
		assertEquals(0, Phone.get(icons[ 2 ], "frame"));
		assertFalse((Boolean) Phone.get(game(), "cheating"));
	}

	private static void continueSavedGame()
	{
		Phone.waitFor("the continue question", () -> Phone.get(game(), "continueMenu") == Phone.get("ResourceUtil.currentScreen"));
		Phone.waitForMenu("ResourceUtil.currentScreen");
		Phone.choose(161);
		Phone.waitForQuestion();
	}

	@Test
	public void highScoresAreSortedKeptAndShowPrizes()
	{
		Phone.toMainMenu();
		Phone.newGame();
		endGameWith(500);
		toProfile();
		Phone.waitForQuestion();
		endGameWith(800);
		toProfile();
		Phone.waitForQuestion();
		endGameWith(500);

		Phone.restart();
		Phone.passIntro();
		Phone.choose(1);
		Phone.waitForMenu("ResourceUtil.currentScreen");
		Object[] rows = (Object[]) Phone.get(Phone.get("ResourceUtil.currentScreen"), "items");
		// Scores sit at odd rows, each after its name row, highest first, with 0 for an empty
		// slot; both 500 games are kept.
		assertEquals(20, rows.length);
		assertEquals("B", Phone.get(rows[ 0 ], "text"));
		assertEquals("800", Phone.get(rows[ 1 ], "text"));
		assertEquals("500", Phone.get(rows[ 3 ], "text"));
		assertEquals("500", Phone.get(rows[ 5 ], "text"));
		assertEquals("0", Phone.get(rows[ 7 ], "text"));
		// Left switches the table to prizes, where the top 800 entry shows as $1000.
		Phone.press(Phone.LEFT);
		Phone.waitForMenu("ResourceUtil.currentScreen");
		rows = (Object[]) Phone.get(Phone.get("ResourceUtil.currentScreen"), "items");
		assertEquals("$1000", Phone.get(rows[ 1 ], "text"));
	}

	@Test
	public void settingsAreKeptAcrossRuns()
	{
		Phone.toMainMenu();
		Phone.choose(3);
		Phone.waitForMenu("ResourceUtil.currentScreen");
		Phone.chooseRow(1);
		// Sound was turned off by answering no at start, so this toggle turns it back on; both
		// settings are then expected to be true after the restart.
		Phone.chooseRow(0);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitForMenu("GameScreen.mainMenu");

		Phone.restart();
		Phone.waitFor("the settings", () -> Phone.get("GameScreen.exitMenu") != null);
		boolean[] settings = (boolean[]) Phone.get("FontTable.settings");
		assertTrue(settings[ 0 ]);
		assertTrue(settings[ 1 ]);
	}

	@Test
	public void profileIsRenamedAndItsStatisticsResetAfterYes()
	{
		Phone.toMainMenu();
		Phone.newGame();
		Phone.answer(false);
		Phone.waitForMenu("GameScreen.mainMenu");
		assertEquals(1, ((int[]) Phone.get("Progress.gamesPlayed"))[ 0 ]);

		Phone.choose(191);
		Phone.waitForMenu("ResourceUtil.currentScreen");
		Phone.choose(199);
		Phone.waitForMenu("GameScreen.profileMenu");
		Phone.press(Phone.SELECT);
		Phone.waitFor("name entry", () -> (Integer) Phone.get("ResourceUtil.activeInputMode") == 1);
		// Three presses of 5 type the single letter L.
		Phone.press('5', '5', '5');
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitForMenu("GameScreen.profileMenu");
		assertEquals("L", ((String[]) Phone.get("Progress.names"))[ 0 ]);

		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitForMenu("ResourceUtil.currentScreen");
		Phone.choose(202);
		Phone.waitForMenu("GameScreen.profileMenu");
		Phone.press(Phone.SELECT);
		Phone.waitForMenu("GameScreen.confirmExitMenu");
		// Declining the reset keeps the one game played; agreeing below clears it to 0.
		Phone.choose(162);
		Phone.waitFor("the more menu", () -> Phone.get("ResourceUtil.currentScreen") != Phone.get("GameScreen.confirmExitMenu"));
		assertEquals(1, ((int[]) Phone.get("Progress.gamesPlayed"))[ 0 ]);
		Phone.waitForMenu("ResourceUtil.currentScreen");
		Phone.choose(202);
		Phone.waitForMenu("GameScreen.profileMenu");
		Phone.press(Phone.SELECT);
		Phone.waitForMenu("GameScreen.confirmExitMenu");
		Phone.choose(161);
		Phone.waitForMenu("GameScreen.profileMenu");
		assertEquals(0, ((int[]) Phone.get("Progress.gamesPlayed"))[ 0 ]);
	}
}
