/*
 * JUnit tests that drive the running MIDlet through the Phone helper. Each test starts with
 * Phone.toMainMenu, then presses keys, taps screen points or pauses the app, and checks static and
 * instance fields read by name with Phone.get. Waits poll a condition, and fixed sleeps are used
 * only where timing is what the test checks.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest
{
	@Test
	public void startsThroughSoundQuestionAndTitleToMainMenu()
	{
		Phone.toMainMenu();
		// Reaching the menu by the startup path leaves the first settings flag off.
		assertFalse(((boolean[]) Phone.get("FontTable.settings"))[ 0 ]);
		Object[] items = (Object[]) Phone.get(Phone.get("GameScreen.mainMenu"), "items");
		// The first main-menu row shows text 131, the same entry the name-entry test chooses.
		assertEquals(Phone.text(131), Phone.get(items[ 0 ], "text"));
	}

	@Test
	public void newGameTakesAMultiTapNameButNotAnEmptyOne()
	{
		Phone.toMainMenu();
		Phone.choose(131);
		Phone.waitForMenu("GameScreen.profileMenu");
		Phone.press(Phone.SELECT);
		Phone.waitFor("name entry", () -> (Integer) Phone.get("ResourceUtil.activeInputMode") == 0);
		Phone.press(Phone.SOFT_LEFT);
		assertEquals(0, Phone.get("ResourceUtil.activeInputMode"));
		Phone.press('2', '2', '2');
		// Waiting 1300 ms lets the pending multi-tap letter settle before the next key starts a
		// new one.
		Phone.sleep(1300);
		Phone.press('9', '3');
		Phone.sleep(1300);
		Phone.press(Phone.SOFT_RIGHT);
		assertEquals("CW", new String((char[]) Phone.get("ResourceUtil.inputBuffer")).trim());
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitForQuestion();
		// The entered name becomes the first stored name, and play begins at level 0.
		assertEquals("CW", ((String[]) Phone.get("Progress.names"))[ 0 ]);
		assertEquals(0, Phone.get("GameScreen.currentLevel"));
	}

	@Test
	public void exitAsksThenEndsTheMidlet()
	{
		Phone.toMainMenu();
		Phone.choose(6);
		Phone.waitForMenu("ResourceUtil.currentScreen");
		assertTrue(Phone.get("ResourceUtil.running").equals(true));
		Phone.press(Phone.SELECT);
		Phone.waitFor("the end", () -> Phone.get("ResourceUtil.running").equals(false));
	}

	@Test
	public void pauseWaitsForAKey() throws Exception
	{
		Phone.toMainMenu();
		Phone.newGame();
		// Pausing and restarting through the emulator's MIDlet access makes the game show state 4
		// instead of resuming at once.
		MIDletBridge.getMIDletAccess().pauseApp();
		Phone.sleep(300);
		MIDletBridge.getMIDletAccess().startApp();
		Phone.waitFor("the pause screen", () -> (Integer) Phone.get("ResourceUtil.state") == 4);
		int timeLeft = (Integer) Phone.get(Phone.game(), "timeLeft");
		Phone.sleep(500);
		// While in state 4 the game's timeLeft must not change over 500 ms.
		assertEquals(timeLeft, Phone.get(Phone.game(), "timeLeft"));
		Phone.press('1');
		// The key press switches to state 100 before press returns, so no wait is needed here.
		assertEquals(100, Phone.get("ResourceUtil.state"));
		Phone.sleep(300);
		assertTrue((Integer) Phone.get(Phone.game(), "timeLeft") < timeLeft);
	}

	@Test
	public void tapsChooseRowsScrollAnswersAndLifelines()
	{
		Phone.toMainMenu();
		Object menu = Phone.get("GameScreen.mainMenu");
		Object row = ((Object[]) Phone.get(menu, "items"))[ 4 ];
		// Tapping 5 pixels below a row's y coordinate lands inside that row.
		Phone.tap(120, (Integer) Phone.get(row, "y") + 5);
		Phone.waitFor("help", () -> Phone.get("ResourceUtil.currentScreen") != menu);
		Phone.waitForMenu("ResourceUtil.currentScreen");
		Phone.tap(120, (Integer) Phone.get(((Object[]) Phone.get(Phone.get("ResourceUtil.currentScreen"), "items"))[ 0 ], "y") + 5);
		Phone.waitForMenu("ResourceUtil.currentScreen");
		Object help = Phone.get("ResourceUtil.currentScreen");
		// A tap just below contentBottom scrolls the help text so firstVisible moves from 0 to 1.
		Phone.tap(125, (Integer) Phone.get(help, "contentBottom") + 5);
		assertEquals(1, Phone.get(help, "firstVisible"));

		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitForMenu("ResourceUtil.currentScreen");
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitForMenu("GameScreen.mainMenu");
		Phone.newGame();
		Phone.tap(80, 20);
		assertEquals(2, Phone.get(((Object[]) Phone.get(Phone.game(), "lifelineIcons"))[ 0 ], "frame"));
		// Setting level 14, then tapping the correct answer and confirming with the yes icon,
		// moves play to level 15.
		Phone.set("GameScreen.currentLevel", 14);
		int correct = (Integer) Phone.get(Phone.get(Phone.game(), "currentQuestion"), "correctIndex");
		Phone.tap(120, (Integer) Phone.get(((Object[]) Phone.get(Phone.game(), "answerButtons"))[ correct ], "y") + 5);
		Phone.waitFor("are you sure", () -> (Byte) Phone.get(Phone.game(), "gameState") == 5);
		Object yes = Phone.get(Phone.game(), "yesIcon");
		Phone.tap((Short) Phone.get(yes, "x") + 5, (Short) Phone.get(yes, "y") + 5);
		Phone.waitFor("the final level", () -> (Integer) Phone.get("GameScreen.currentLevel") == 15);
	}
}
