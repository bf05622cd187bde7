/*
 * Plays games on a fresh phone and checks the scoring, the guaranteed level, the lifelines, the
 * fastest-finger round and the in-game menu. The tests jump ahead by setting currentLevel directly
 * before an answer. They wait on gameState values: 2 for a question, 13 for the cheque, 4 for the
 * ladder and 10 for the summary.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PlayTest
{
	private static Object game()
	{
		return Phone.game();
	}

	private static int level()
	{
		return (Integer) Phone.get("GameScreen.currentLevel");
	}

	@Test
	public void rightAnswerScoresByTimeLifelinesAndLevelThenClimbs()
	{
		Phone.toMainMenu();
		Phone.newGame();
		Phone.answer(true);
		Phone.waitFor("the next level", () -> level() == 1);
		int timeLeft = (Integer) Phone.get(game(), "timeLeft");
		assertTrue(timeLeft < 40000);
		// A right answer scores 1000, plus up to 800 for the time left out of 40000, plus 1000 for
		// each of the three unused lifelines, plus 100 per level (here 0). With 30000 left that is
		// 1000 + 600 + 3000 = 4600.
		assertEquals(1000 + 800 * timeLeft / 40000 + 3 * 1000 + 0 * 100, Phone.get(game(), "score"));
		Phone.waitForQuestion();
		assertEquals("$200", ((String[]) Phone.get("GameScreen.prizeLabels"))[ level() + 1 ]);
	}

	@Test
	public void guaranteedLevelShowsChequeAndLadderThenWrongAnswerFallsBackToIt()
	{
		Phone.toMainMenu();
		Phone.newGame();
		// Answering level 4 right reaches the guaranteed level 5, which banks the score shown on
		// the cheque.
		Phone.set("GameScreen.currentLevel", 4);
		Phone.answer(true);
		Phone.waitFor("the cheque", () -> (Byte) Phone.get(game(), "gameState") == 13);
		int banked = (Integer) Phone.get(game(), "score");
		Phone.waitFor("the ladder", () -> (Byte) Phone.get(game(), "gameState") == 4 && (Boolean) Phone.get(game(), "showingPopup"));
		Phone.press(Phone.SELECT);
		Phone.waitForQuestion();
		assertEquals(5, level());
		// A wrong answer from level 9 falls back to level 5 and leaves the banked score.
		Phone.set("GameScreen.currentLevel", 9);
		Phone.answer(false);
		Phone.waitFor("the summary", () -> (Byte) Phone.get(game(), "gameState") == 10);
		assertEquals(5, level());
		assertEquals(banked, Phone.get(game(), "score"));
		Phone.waitForMenu("GameScreen.highScoreNotice");
	}

	@Test
	public void lifelinesHalveAnswersCallAFriendPollTheAudienceOnce()
	{
		Phone.toMainMenu();
		Phone.newGame();
		Object question = Phone.get(game(), "currentQuestion");
		Object[] buttons = (Object[]) Phone.get(game(), "answerButtons");
		Object[] icons = (Object[]) Phone.get(game(), "lifelineIcons");

		Phone.focus(0);
		Phone.press(Phone.SELECT);
		// After 50:50, only the right answer and the alternate one keep their text.
		for(int i = 0; i < 4; i++)
		{
			boolean kept = i == (Integer) Phone.get(question, "correctIndex") || i == (Integer) Phone.get(question, "alternateIndex");
			assertEquals(kept, Phone.get(buttons[ i ], "text") != null);
		}

		Phone.focus(1);
		Phone.press(Phone.SELECT);
		Phone.waitForMenu("ResourceUtil.currentScreen");
		// Right moves the call's choice to prizeMode 1 before it is confirmed.
		Phone.press(Phone.RIGHT);
		assertEquals(1, Phone.get(game(), "prizeMode"));
		Phone.press(Phone.SELECT);
		Phone.waitFor("the friend's hint", () -> (Integer) Phone.get(game(), "subState") == 2);
		assertEquals(1, Phone.get(game(), "friendIndex"));
		Phone.press(Phone.SELECT);
		Phone.waitForQuestion();

		Phone.focus(2);
		Phone.press(Phone.SELECT);
		Phone.waitFor("the poll", () -> (Boolean) Phone.get(game(), "showingPollBar"));
		int[] votes = (int[]) Phone.get(game(), "audienceYs");
		int total = 0;
		// The poll gives votes only to answers still shown, and the votes add up to 100.
		for(int i = 0; i < 4; i++)
		{
			total += votes[ i ];
			assertTrue(votes[ i ] >= 0 && (votes[ i ] == 0 || Phone.get(buttons[ i ], "text") != null));
		}
		assertEquals(100, total);
		Phone.press(Phone.SELECT);
		Phone.waitForQuestion();

		// Frame 2 marks a used lifeline; with all three used, up cannot move the focus off the
		// answers.
		for(int i = 0; i < 3; i++)
		{
			assertEquals(2, Phone.get(icons[ i ], "frame"));
		}
		Phone.press(Phone.UP, Phone.UP);
		assertTrue((Integer) Phone.get(game(), "selectedIndex") >= 4);
	}

	@Test
	public void fastestFingerScoresTheRightOrderByTimeLeftAndAWrongOrderZero()
	{
		Phone.toMainMenu();
		Phone.choose(3);
		Phone.waitForMenu("ResourceUtil.currentScreen");
		// Settings row 1 turns on the fastest-finger round, which newGame then starts at level 15.
		Phone.chooseRow(1);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitForMenu("GameScreen.mainMenu");
		Phone.newGame();
		assertEquals(15, level());
		byte[] order = (byte[]) Phone.get(game(), "correctOrder");
		for(int i = 0; i < 3; i++)
		{
			Phone.focus(order[ i ] + 4);
			Phone.press(Phone.SELECT);
		}
		Phone.waitFor("the result", () -> Phone.get(game(), "resultDialog") != null);
		int timeLeft = (Integer) Phone.get(game(), "timeLeft");
		// With the answers in the right order, the score is 2000 times the share of 15000 left:
		// 9000 left gives 1200.
		assertEquals(2000 * timeLeft / 15000, Phone.get(game(), "score"));
		assertTrue(timeLeft > 0);

		Phone.press(Phone.SELECT);
		Phone.waitForQuestion();
		Phone.leaveGame();
		Phone.choose(131);
		Phone.waitForMenu("GameScreen.profileMenu");
		Phone.press(Phone.SELECT);
		Phone.waitFor("the continue question", () -> Phone.get(game(), "continueMenu") == Phone.get("ResourceUtil.currentScreen"));
		Phone.waitForMenu("ResourceUtil.currentScreen");
		Phone.choose(162);
		Phone.waitForQuestion();
		order = (byte[]) Phone.get(game(), "correctOrder");
		// The second round, started by choosing 162 at the continue question, takes the answers in
		// reverse and scores 0.
		for(int i = 2; i >= 0; i--)
		{
			Phone.focus(order[ i ] + 4);
			Phone.press(Phone.SELECT);
		}
		Phone.waitFor("the result", () -> Phone.get(game(), "resultDialog") != null);
		assertEquals(0, Phone.get(game(), "score"));
		// The second round read the first one's question order back and counted on from it.
		assertEquals(2, ((byte[]) Phone.call("ResourceUtil.loadIndexedRecord", "qqq", 15))[ 4 ]);
	}

	@Test
	public void inGameMenuContinuesAndTakesTheMoneyFromLevelOne()
	{
		Phone.toMainMenu();
		Phone.newGame();
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor("the game menu", () -> Phone.get(game(), "gameMenu") == Phone.get("ResourceUtil.currentScreen"));
		Object[] items = (Object[]) Phone.get(Phone.get(game(), "gameMenu"), "items");
		assertEquals(Phone.text(130), Phone.get(items[ 0 ], "text"));
		assertEquals(Phone.text(1), Phone.get(items[ 1 ], "text"));
		assertEquals(Phone.text(147), Phone.get(items[ items.length - 1 ], "text"));
		Phone.waitForMenu("ResourceUtil.currentScreen");
		Phone.press(Phone.SELECT);
		Phone.waitFor("the game", () -> Phone.currentIs("ResourceUtil.gameEngine"));

		Phone.answer(true);
		Phone.waitForQuestion();
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor("the game menu", () -> Phone.get(game(), "gameMenu") == Phone.get("ResourceUtil.currentScreen"));
		Phone.waitForMenu("ResourceUtil.currentScreen");
		// Taking the money after one right answer ends the game at level 1.
		Phone.choose(7);
		Phone.waitFor("the summary", () -> (Byte) Phone.get(game(), "gameState") == 10);
		assertEquals(1, level());
		Phone.waitForMenu("GameScreen.highScoreNotice");
	}
}
