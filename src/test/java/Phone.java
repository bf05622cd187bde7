import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet Main in MicroEmulator without a window, as the README's start
 * command does with one, and presses the phone's keys.
 */
public final class Phone
{
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	public static void start()
	{
		Headless.main(new String[] { "--usesystemclassloader", "--device", "org/microemu/device/large/device.xml",
				"Main", "--propertiesjad", "src/main/jad/Main.jad" });
		waitFor("the main menu", () -> ResourceUtil.currentScreen == GameScreen.exitMenu && GameScreen.exitMenu.state == 1);
	}

	private static DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Presses and releases keys, waiting a few frames after each. */
	public static void press(int... keys)
	{
		for(int key : keys)
		{
			display().keyPressed(key);
			display().keyReleased(key);
			sleep(200);
		}
	}

	public static void tap(int x, int y)
	{
		display().pointerPressed(x, y);
		display().pointerReleased(x, y);
		sleep(200);
	}

	public static void waitFor(String what, java.util.function.BooleanSupplier condition)
	{
		long end = System.currentTimeMillis() + 10000;
		while(!holds(condition))
		{
			if(System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out waiting for " + what);
			}
			sleep(50);
		}
	}

	private static boolean holds(java.util.function.BooleanSupplier condition)
	{
		try
		{
			return condition.getAsBoolean();
		}
		catch(RuntimeException ex)
		{
			return false;
		}
	}

	public static void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch(InterruptedException ex)
		{
		}
	}
}
