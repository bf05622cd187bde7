/*
 * Checks the help and about screens reached from the main menu: each help topic's wrapped text and
 * how it scrolls, and the version line taken from the descriptor.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest
{
	private static Object current()
	{
		return Phone.get("ResourceUtil.currentScreen");
	}

	private static String[] lines()
	{
		return (String[]) Phone.get(((Object[]) Phone.get(current(), "items"))[ 0 ], "lines");
	}

	@Test
	public void helpHasThreeTopicsOfWrappedScrollingText()
	{
		Phone.toMainMenu();
		Phone.choose(4);
		Phone.waitForMenu("ResourceUtil.currentScreen");
		Object help = current();
		assertEquals(3, ((Object[]) Phone.get(help, "items")).length);
		for(int topic = 0; topic < 3; topic++)
		{
			Phone.chooseRow(topic);
			Phone.waitForMenu("ResourceUtil.currentScreen");
			String[] lines = lines();
			StringBuffer text = new StringBuffer();
			for(int i = 0; i < lines.length; i++)
			{
				assertTrue(lines[ i ].length() > 0 && lines[ i ].indexOf("%U") == -1);
				text.append(i > 0 ? " " : "").append(lines[ i ]);
			}
			// Joining the lines with single spaces gives back the topic's text with %U filled in
			// from string 104, so the wrapping must break only at spaces and drop them.
			assertEquals(Phone.text(127 + topic).replaceAll("%U", Phone.text(104)), text.toString());

			int visible = (Integer) Phone.get(current(), "visibleCount");
			assertTrue(lines.length > visible);
			Phone.press(Phone.DOWN);
			assertEquals(1, Phone.get(((Object[]) Phone.get(current(), "items"))[ 0 ], "scrollIndex"));
			// One press per line is enough to reach the end, where the first visible line stops:
			// with 10 lines and 6 visible it rests at 4, and up then brings it to 3.
			for(int i = 0; i < lines.length; i++)
			{
				Phone.press(Phone.DOWN);
			}
			assertEquals(lines.length - visible, Phone.get(current(), "firstVisible"));
			Phone.press(Phone.UP);
			assertEquals(lines.length - visible - 1, Phone.get(current(), "firstVisible"));
			Phone.press(Phone.SOFT_RIGHT);
			Phone.waitFor("the topics", () -> current() == help && (Byte) Phone.get(help, "state") == 1);
		}
	}

	@Test
	public void aboutShowsTheDescriptorsVersion()
	{
		// This line is written after the default version 1.0.0, and the about screen is expected
		// to show it.
		Phone.toMainMenu("MIDlet-Version: 2.3.4");
		Phone.choose(5);
		Phone.waitForMenu("ResourceUtil.currentScreen");
		assertEquals("Quiz", lines()[ 0 ]);
		assertEquals("Version 2.3.4", lines()[ 1 ]);
	}
}
