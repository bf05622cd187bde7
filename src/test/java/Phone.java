import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet Main in MicroEmulator without a window, as the README's start
 * command does with one, presses the phone's keys and reads the program's fields. Each start
 * loads the MIDlet's classes anew, as a new run of the phone does; the record store is a folder
 * under target/phone-home that start() empties and restart() keeps.
 */
public final class Phone
{
	/**
	 * The emulated device's key codes; the soft keys match those FontTable maps.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

	private static String[] descriptor = {};

	// The running MIDlet, whose classes the fields are read from.
	private static Object main;

	/** Starts with an empty record store; properties are added to the descriptor. */
	public static void start(String... properties)
	{
		stop();
		descriptor = properties;
		// Deletes the emulator's folder under user.home, which holds the record store that --rms
		// file keeps.
		delete(new File(System.getProperty("user.home"), ".microemulator"));
		launch();
	}

	/** Ends the running MIDlet and starts it again on the same record store. */
	public static void restart()
	{
		stop();
		launch();
	}

	private static void stop()
	{
		// Stops only a MIDlet still running; clearing ResourceUtil.running ends it, and the wait
		// sees it leave.
		if(main != null && MIDletBridge.getCurrentMIDlet() == main)
		{
			set("ResourceUtil.running", false);
			waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != main);
		}
	}

	private static void launch()
	{
		try
		{
			File jad = new File("target/test.jad");
			FileWriter out = new FileWriter(jad);
			// Base descriptor; the test's properties are appended one per line after it.
			out.write("MIDlet-Name: Quiz\nMIDlet-Version: 1.0.0\nMIDlet-Vendor: Quiz\nMIDlet-1: Quiz,,Main\n"
					+ "MicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n");
			for(String property : descriptor)
			{
				out.write(property + "\n");
			}
			out.close();
			Object old = main;
			Headless.main(new String[] { "--rms", "file", "--device", "org/microemu/device/large/device.xml", "Main",
					"--propertiesjad", jad.getPath() });
			// Waits for a new instance, not the one just stopped. The class is matched by name
			// because it comes from another class loader.
			waitFor("the MIDlet", () -> MIDletBridge.getCurrentMIDlet() != old && MIDletBridge.getCurrentMIDlet().getClass().getName().equals("Main"));
			main = MIDletBridge.getCurrentMIDlet();
		}
		catch(Exception ex)
		{
			throw new RuntimeException(ex);
		}
	}

	/** Starts, answers "no" to the sound question and passes the title: the main menu is up. */
	public static void toMainMenu(String... properties)
	{
		start(properties);
		passIntro();
	}

	/** Answers "no" to the sound question and passes the title. */
	public static void passIntro()
	{
		waitForMenu("GameScreen.exitMenu");
		press(SELECT);
		// State 2 is the title.
		waitFor("the title", () -> ((Integer) get("ResourceUtil.state")) == 2);
		press(SELECT);
		waitForMenu("GameScreen.mainMenu");
	}

	/** Main menu, new game, the first profile (typing its name if empty): level 1's question. */
	public static void newGame()
	{
		choose(131);
		waitForMenu("GameScreen.profileMenu");
		press(SELECT);
		waitFor("name entry or a game", () -> (Integer) get("ResourceUtil.activeInputMode") == 0 || currentIs("ResourceUtil.gameEngine"));
		if((Integer) get("ResourceUtil.activeInputMode") == 0)
		{
			press('2', '2');
			sleep(1300);
			press(SOFT_LEFT);
		}
		waitForQuestion();
	}

	/** From a game to the main menu through the game menu; the game stays saved. */
	public static void leaveGame()
	{
		press(SOFT_RIGHT);
		waitForMenu("ResourceUtil.currentScreen");
		choose(147);
		waitForMenu("ResourceUtil.currentScreen");
		press(SELECT);
		waitForMenu("GameScreen.mainMenu");
	}

	public static void waitForQuestion()
	{
		// A question is ready once the game screen is current, its state is 2 and the answer
		// buttons are shown.
		waitFor("a question", () -> currentIs("ResourceUtil.gameEngine") && (Byte) get(game(), "gameState") == 2
				&& (Boolean) get(game(), "buttonsShown"));
	}

	public static Object game()
	{
		return get("ResourceUtil.gameEngine");
	}

	public static boolean currentIs(String screen)
	{
		// Identity, not equality: the current screen must be that very object.
		return get("ResourceUtil.currentScreen") == get(screen);
	}

	public static void waitForMenu(String screen)
	{
		// A menu counts as up once it is current and its state is 1.
		waitFor(screen, () -> currentIs(screen) && (Byte) get(get(screen), "state") == 1);
	}

	public static String text(int index)
	{
		return ((String[]) get("ResourceUtil.strings"))[ index ];
	}

	/** Moves the focus of the current menu to the row showing strings[index] and selects it. */
	public static void choose(int index)
	{
		Object menu = get("ResourceUtil.currentScreen");
		Object[] items = (Object[]) get(menu, "items");
		// Rows hold the same String objects as the strings table, so != compares identity. The
		// loop stops after items.length + 1 presses, so a missing row selects whatever is focused.
		for(int i = 0; i <= items.length && get(items[ (Integer) get(menu, "selectedIndex") ], "text") != text(index); i++)
		{
			press(DOWN);
		}
		press(SELECT);
	}

	/** Moves the focus of the current menu to a row and selects it. */
	public static void chooseRow(int row)
	{
		Object menu = get("ResourceUtil.currentScreen");
		// The row must exist: this loop has no limit.
		while((Integer) get(menu, "selectedIndex") != row)
		{
			press(DOWN);
		}
		press(SELECT);
	}

	/** Focuses an answer, right or wrong, and locks it in, saying yes if asked whether sure. */
	public static void answer(boolean right)
	{
		int correct = (Integer) get(get(game(), "currentQuestion"), "correctIndex");
		Object[] buttons = (Object[]) get(game(), "answerButtons");
		int target = correct;
		// A wrong answer is the first one neither correct nor blanked by 50:50: with 0 correct and
		// 1 blanked, 2 is chosen.
		for(int i = 0; !right && (target == correct || get(buttons[ target ], "text") == null); i++)
		{
			target = i;
		}
		// Answers sit at focus 4 to 7.
		focus(target + 4);
		press(SELECT);
		// State 5 asks whether the player is sure; LEFT then SELECT answers yes.
		if((Byte) get(game(), "gameState") == 5)
		{
			press(LEFT, SELECT);
		}
	}

	/** Moves the game's focus: 0-2 the lifelines, 4-7 the answers. */
	public static void focus(int index)
	{
		// Lifelines lie above, answers below; eight presses reach any of them.
		for(int i = 0; i < 8 && (Integer) get(game(), "selectedIndex") != index; i++)
		{
			press(index < 3 ? UP : DOWN);
		}
	}

	private static DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Presses and releases keys, a few frames apart. */
	public static void press(int... keys)
	{
		for(int key : keys)
		{
			display().keyPressed(key);
			display().keyReleased(key);
			// 250 ms per key gives the game loop time to see the press and release apart.
			sleep(250);
		}
	}

	public static void tap(int x, int y)
	{
		display().pointerPressed(x, y);
		display().pointerReleased(x, y);
		sleep(250);
	}

	/*
	 * The program's fields, read from the classes of the running MIDlet.
	 */

	public static Object get(String name)
	{
		try
		{
			int dot = name.indexOf('.');
			// Names take the form Class.field and read a static field.
			return field(loader().loadClass(name.substring(0, dot)), name.substring(dot + 1)).get(null);
		}
		catch(Exception ex)
		{
			throw new RuntimeException(ex);
		}
	}

	public static Object get(Object target, String name)
	{
		try
		{
			return field(target.getClass(), name).get(target);
		}
		catch(Exception ex)
		{
			throw new RuntimeException(ex);
		}
	}

	public static void set(String name, Object value)
	{
		try
		{
			int dot = name.indexOf('.');
			field(loader().loadClass(name.substring(0, dot)), name.substring(dot + 1)).set(null, value);
		}
		catch(Exception ex)
		{
			throw new RuntimeException(ex);
		}
	}

	public static void set(Object target, String name, Object value)
	{
		try
		{
			field(target.getClass(), name).set(target, value);
		}
		catch(Exception ex)
		{
			throw new RuntimeException(ex);
		}
	}

	/** Calls a static method of the running MIDlet's classes. */
	public static Object call(String name, Object... args)
	{
		try
		{
			int dot = name.indexOf('.');
			for(Method method : loader().loadClass(name.substring(0, dot)).getDeclaredMethods())
			{
				// The first method with this name and argument count wins; overloads with the same
				// count are not told apart.
				if(method.getName().equals(name.substring(dot + 1)) && method.getParameterCount() == args.length)
				{
					method.setAccessible(true);
					return method.invoke(null, args);
				}
			}
			throw new NoSuchMethodException(name);
		}
		catch(Exception ex)
		{
			throw new RuntimeException(ex);
		}
	}

	private static ClassLoader loader()
	{
		return main.getClass().getClassLoader();
	}

	private static Field field(Class<?> type, String name) throws NoSuchFieldException
	{
		// Walks up the superclasses, so FontTable's fields are also found through ResourceUtil,
		// private ones included.
		for(Class<?> c = type; c != null; c = c.getSuperclass())
		{
			try
			{
				Field field = c.getDeclaredField(name);
				field.setAccessible(true);
				return field;
			}
			catch(NoSuchFieldException ex)
			{
			}
		}
		throw new NoSuchFieldException(name);
	}

	public static void waitFor(String what, BooleanSupplier condition)
	{
		// Fifteen seconds before giving up.
		long end = System.currentTimeMillis() + 15000;
		while(!holds(condition))
		{
			if(System.currentTimeMillis() > end)
			{
				throw new AssertionError("timed out waiting for " + what);
			}
			sleep(50);
		}
	}

	private static boolean holds(BooleanSupplier condition)
	{
		try
		{
			return condition.getAsBoolean();
		}
		catch(RuntimeException ex)
		{
			// A read that throws counts as not yet, as when a field is still null during startup
			// or the MIDlet is changing.
			return false;
		}
	}

	private static void delete(File file)
	{
		File[] children = file.listFiles();
		// Children go first, as File.delete does not remove a folder that still has contents.
		for(int i = 0; children != null && i < children.length; i++)
		{
			delete(children[ i ]);
		}
		file.delete();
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
