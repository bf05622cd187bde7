import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
	@Test
	public void startsThroughSoundQuestionAndTitleToMainMenu()
	{
		Phone.start();
		Phone.press(Phone.UP, Phone.SELECT);
		Phone.waitFor("the title", () -> ResourceUtil.state == 2);
		assertTrue(FontTable.settings[ 0 ]);
		Phone.press(Phone.SELECT);
		Phone.waitFor("the main menu", () -> ResourceUtil.currentScreen == GameScreen.mainMenu && GameScreen.mainMenu.state == 1);
		assertEquals(ResourceUtil.strings[ 131 ], GameScreen.mainMenu.items[ 0 ].text);
	}
}
