/*
 * Starts the phone with extra descriptor properties and checks what the main menu offers in demo
 * and upsell modes, reading menus and texts through Phone. rows collects the text of each item of
 * a menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class DemoTest
{
	private static String[] rows(Object menu)
	{
		Object[] items = (Object[]) Phone.get(menu, "items");
		String[] texts = new String[ items.length ];
		for(int i = 0; i < items.length; i++)
		{
			texts[ i ] = (String) Phone.get(items[ i ], "text");
		}
		return texts;
	}

	@Test
	public void demoOffersItsEntriesAndEndsAtTheDemoLimit()
	{
		Phone.toMainMenu("ms-demoMode: 1");
		String[] rows = rows(Phone.get("GameScreen.mainMenu"));
		assertEquals(Phone.text(248), rows[ 0 ]);
		assertEquals(Phone.text(145), rows[ 1 ]);
		assertFalse(java.util.Arrays.asList(rows).contains(Phone.text(131)));
		// In demo mode the new-game row is absent, so the game starts from row 145 through the
		// demo screen, state 30. It ends after one right answer, with the result menu at level 1.
		Phone.choose(145);
		Phone.waitFor("the demo screen", () -> (Integer) Phone.get("ResourceUtil.state") == 30);
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitForMenu("GameScreen.profileMenu");
		Phone.press(Phone.SELECT);
		Phone.waitFor("name entry", () -> (Integer) Phone.get("ResourceUtil.activeInputMode") == 0);
		Phone.press('2');
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitForQuestion();
		Phone.answer(true);
		Phone.waitForMenu("ResourceUtil.resultMenu");
		assertEquals(1, Phone.get("GameScreen.currentLevel"));
	}

	@Test
	public void upsellShowsTheOfferOrOpensTheUrl()
	{
		Phone.toMainMenu("ms-upSell: 1");
		assertEquals(Phone.text(124), rows(Phone.get("GameScreen.mainMenu"))[ 0 ]);
		Phone.choose(124);
		Phone.waitForMenu("ResourceUtil.currentScreen");
		Object[] items = (Object[]) Phone.get(Phone.get("ResourceUtil.currentScreen"), "items");
		assertEquals(Phone.text(125), Phone.get(items[ 0 ], "text"));

		Phone.toMainMenu("ms-upSell: 2", "ms-upSellUrl: http://localhost/full");
		Object main = MIDletBridge.getCurrentMIDlet();
		Phone.choose(124);
		// With upsell mode 2, the running MIDlet changing is taken as the sign that the
		// descriptor's URL was opened.
		Phone.waitFor("the URL to open", () -> MIDletBridge.getCurrentMIDlet() != main);
	}
}
