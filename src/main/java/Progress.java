/*
 * Keeps the names and eleven integer statistics of three profiles, and stores them together in the
 * "profiles" record. init must run first: it builds the table all and points each named statistic
 * array at one of its rows, so gamesWon[p] and all[1][p] are the same value. save writes each
 * profile as its name in UTF followed by its eleven values in row order, and reset() reads that
 * same layout back. Reordering the rows therefore changes the stored format.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * The player profiles and their statistics, kept in the record store "profiles".
 */
public final class Progress
{
	public static final int COUNT = 3;

	public static String[] names;
	public static int current;
	public static int[] gamesPlayed, gamesWon, totalWinnings, bestScore, totalScore, totalTime, bestAverageTime, streak, bestStreak, moneyLost, bestFastestScore;

	// The statistics above, one array each, in the order they are stored.
	private static int[][] all;

	public static void init()
	{
		names = new String[ COUNT ];
		all = new int[ 11 ][ COUNT ];
		gamesPlayed = all[ 0 ]; gamesWon = all[ 1 ]; totalWinnings = all[ 2 ]; bestScore = all[ 3 ]; totalScore = all[ 4 ]; totalTime = all[ 5 ];
		bestAverageTime = all[ 6 ]; streak = all[ 7 ]; bestStreak = all[ 8 ]; moneyLost = all[ 9 ]; bestFastestScore = all[ 10 ];
		for(int i = 0; i < COUNT; i++)
		{
			names[ i ] = ResourceUtil.strings[ 192 ];
			reset(i);
		}
	}

	/**
	 * Reads the stored profiles back over the ones in memory.
	 */
	public static void reset()
	{
		try
		{
			// Reading stops at the first failure, such as a missing record; profiles read before
			// it take the stored values and the rest keep what was in memory.
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(ResourceUtil.loadRecord("profiles")));
			for(int i = 0; i < COUNT; i++)
			{
				names[ i ] = in.readUTF();
				for(int j = 0; j < all.length; j++)
				{
					all[ j ][ i ] = in.readInt();
				}
			}
			in.close();
		}
		catch(Exception ex)
		{
		}
	}

	public static void reset(int profile)
	{
		for(int j = 0; j < all.length; j++)
		{
			all[ j ][ profile ] = 0;
		}
		// A cleared profile's best average time starts above any real time rather than at 0.
		bestAverageTime[ profile ] = Integer.MAX_VALUE;
	}

	public static void save()
	{
		try
		{
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			for(int i = 0; i < COUNT; i++)
			{
				out.writeUTF(names[ i ]);
				for(int j = 0; j < all.length; j++)
				{
					out.writeInt(all[ j ][ i ]);
				}
			}
			ResourceUtil.saveRecord("profiles", bytes.toByteArray());
		}
		catch(Exception ex)
		{
		}
	}

	public static int slotKey()
	{
		return current;
	}

	public static String currentName()
	{
		return names[ current ];
	}

	/**
	 * Lets the player type the profile's new name, as a new profile's name is typed.
	 */
	public static void rename(int profile, MenuScreen menu)
	{
		current = profile;
		// Mode 1 is renaming; a new profile's name entry runs in mode 0.
		ResourceUtil.activeInputMode = 1;
		MenuScreen entry = ResourceUtil.gameEngine.nameEntryMenu = new MenuScreen(Main.app.canvas);
		entry.setItems(ResourceUtil.strings[ 194 ], null, new String[] { " " }, true, 0, ResourceUtil.gameEngine);
		entry.showOverlay(menu, Main.app.canvas);
		entry.enabled[ 0 ] = false;
		entry.enabled[ 1 ] = false;
		ResourceUtil.show(entry);
	}
}
