import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;

/**
 * Base of the game canvas: the font table, the key masks, touch, sound and the platform calls.
 */
public class FontTable extends Canvas
{
	/*
	 * Font table: kind 1 draws with the phone's own fonts.
	 */

	public static int[] kinds = { 1, 1, 1, 1 };
	// Per font slot: the font, then a patch resource (-1 for none).
	public static int[] fontIds = { 0, -1, 1, -1, 2, -1, 0, -1 };
	// Per font: bottom and top padding.
	public static int[] paddings = { 0, 0, 0, 0, 0, 0 };
	/**
	 * Indexed by the even entries of fontIds: slot k uses fonts[fontIds[2 * k]], so slots 0 and 3
	 * share the medium plain font.
	 */
	public static Font[] fonts = { Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
			Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE),
			Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL) };
	public static int[] glyphDataIds = { -1, -1, -1, -1, -1, -1 };
	public static boolean useCustomGlyphs = false;
	public static boolean emulated = false;

	/*
	 * Layout.
	 */

	// Prize ladder row pitch and gap.
	public static int lineHeight = 17, lineGap = 1;
	// Where the typed name is drawn.
	public static int baseline = 173;

	/*
	 * Settings: sound, fastest-finger round.
	 */

	public static boolean[] settings = { true, false };
	public static String[] settingNames;

	/*
	 * Keys.
	 */

	public static boolean backKeyEnabled = false;
	/**
	 * Negative codes, as the soft keys below use; a key that is neither passes through keyMask as
	 * 32.
	 */
	public static int keyBack = -11, keyClear = -8;
	private static final int KEY_SOFT_LEFT = -6, KEY_SOFT_RIGHT = -7;

	public FontTable(Main midlet)
	{
		// The cast throws ClassCastException unless this object is a ResourceUtil; the same call
		// stores the canvas in the MIDlet.
		midlet.canvas = (ResourceUtil) this;
		setFullScreenMode(true);
	}

	/**
	 * One bit per key: directions 1, 2, 4, 8, fire 16, any other 32, soft keys 64 and 128. Touch
	 * uses 16384, so the bits never overlap.
	 */
	public int keyMask(int keyCode)
	{
		switch(keyCode)
		{
			// The soft keys are matched before getGameAction, which throws
			// IllegalArgumentException for a code the device does not know.
			case KEY_SOFT_LEFT: return 64;
			case KEY_SOFT_RIGHT: return 128;
			case KEY_NUM2: return 1;
			case KEY_NUM8: return 2;
			case KEY_NUM4: return 4;
			case KEY_NUM6: return 8;
			case KEY_NUM5: return 16;
		}
		switch(getGameAction(keyCode))
		{
			case UP: return 1;
			case DOWN: return 2;
			case LEFT: return 4;
			case RIGHT: return 8;
			case FIRE: return 16;
		}
		// Any other key still counts as a key press.
		return 32;
	}

	protected void pointerPressed(int x, int y)
	{
		// The position is stored before the touch bit is set, so whoever sees the bit finds
		// coordinates already in place.
		Screen.pointerX = x;
		Screen.pointerY = y;
		ResourceUtil.pressedKeys |= 16384;
	}

	protected void hideNotify()
	{
		ResourceUtil.needsRefresh = true;
	}

	protected void paint(Graphics g)
	{
	}

	/*
	 * Sound: a tone per sound id while sound is on.
	 */

	public static void playSound(int channel, int id)
	{
		// With sound off nothing is recorded as pending, so a resume after a call replays nothing.
		if(!settings[ 0 ])
		{
			return;
		}
		ResourceUtil.pendingSound = id;
		try
		{
			// Note 60 + id for 120 ms at volume 60; id 3 gives note 63. A failing tone is ignored
			// so the game goes on silent.
			Manager.playTone(60 + id, 120, 60);
		}
		catch(Exception ex)
		{
		}
	}

	public static void stopSound(int channel)
	{
		ResourceUtil.pendingSound = -1;
	}

	public static void playClick()
	{
		try
		{
			if(settings[ 0 ])
			{
				Manager.playTone(84, 20, 40);
			}
		}
		catch(Exception ex)
		{
		}
	}

	/**
	 * 1 stops the sound (a call), 2 resumes it; non-zero when done.
	 */
	public static int platformOp(int op)
	{
		// A resume replays the last sound unless stopSound cleared it to -1.
		if(op == 2 && ResourceUtil.pendingSound != -1)
		{
			playSound(3, ResourceUtil.pendingSound);
		}
		// Every op reports done.
		return 1;
	}

	public static void vibrate(int ms)
	{
		ResourceUtil.display.vibrate(ms);
	}

	/**
	 * 0 opens a URL on the phone, 1 names the program.
	 */
	public static void sendEvent(int event, String value) throws Exception
	{
		if(event == 0)
		{
			ResourceUtil.midlet.platformRequest(value);
		}
		else
		{
			Main.app.canvas.setTitle(value);
		}
	}
}
