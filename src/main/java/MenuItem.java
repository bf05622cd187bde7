/*
 * Draws one text box and moves it through its states. update is called once a frame to advance the
 * slide and the blink count, and paint draws the box shifted by that slide and coloured by its
 * state, then the lines from scrollIndex on. The constructor reads the shared button image for a
 * one-line row's height, so loadImage has to run before any box is built. setText wraps the text
 * to the width fixed at construction and works out how many lines fit.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A text box: type 0 is a one-line row or button, type 1 a box of wrapped lines. States: 0
 * entering, 1 shown, 2 focused, 3 pressed or locked, 4 and 5 the right answer's reveal, 6
 * leaving, 7 hidden.
 */
public final class MenuItem
{
	/*
	 * Shared resources.
	 */

	public static Image image;
	public static Font font;
	public static Sprite bullet;

	private static final int PADDING = 8;
	// Frames an entry or exit slide takes.
	private static final int SLIDE_FRAMES = 4;

	/*
	 * Item data.
	 */

	public String label, text;
	public String[] lines;
	public int x, y, width, height, style, lineCount, scrollIndex, topMargin;
	public byte state, type;
	public boolean dirty;
	private byte layout = 2;
	private int slide, blink;

	public static void loadImage()
	{
		try
		{
			image = Image.createImage("/button.png");
		}
		catch(Exception ex)
		{
		}
		font = FontTable.fonts[ FontTable.fontIds[ 0 ] ];
	}

	public MenuItem(String label, String text, int x, int y, int style, byte type, int height, Screen owner)
	{
		this.x = x;
		this.y = y;
		this.style = style;
		this.type = type;
		topMargin = y;
		width = owner.width;
		// A one-line row is exactly as tall as the button image; the height argument is used only
		// by wrapped boxes.
		this.height = type == 0 ? image.getHeight() : height;
		setText(label, text, 0);
	}

	/**
	 * Rewraps the text, keeping reserve pixels free at the bottom.
	 */
	public void setText(String label, String text, int reserve)
	{
		this.label = label;
		this.text = text;
		if(type == 0 || text == null)
		{
			lines = new String[] { text };
			lineCount = 1;
		}
		else
		{
			lines = ResourceUtil.wrapText(text, width - (PADDING << 1), 0);
			// Lines that fit are the height left after the reserve and both paddings, divided by
			// the line pitch: with height 120, reserve 0 and a pitch of 20, (120 - 0 - 16) / 20
			// gives 5.
			lineCount = (height - reserve - (PADDING << 1)) / linePitch();
		}
		scrollIndex = 0;
	}

	private static int linePitch()
	{
		return FontRenderer.baseline[ 0 ] + 4;
	}

	public void setLayout(byte layout)
	{
		this.layout = layout;
	}

	public void setState(byte state)
	{
		this.state = state;
		// Only entry starts four frames away; any other state sets slide to 0, so a box set to 6
		// slides out from where it stands.
		slide = state == 0 ? SLIDE_FRAMES : 0;
	}

	public void setPosition(int x, int y)
	{
		this.x = x;
		this.y = y;
	}

	public int getWidth()
	{
		return width;
	}

	public int getHeight()
	{
		return height;
	}

	/**
	 * One frame: entry and exit slides advance, the reveal blinks.
	 */
	public void update()
	{
		blink++;
		if(state == 0 && --slide <= 0)
		{
			state = 1;
			slide = 0;
		}
		else if(state == 6 && ++slide >= SLIDE_FRAMES)
		{
			state = 7;
		}
	}

	public void paint(Graphics g)
	{
		if(state == 7)
		{
			return;
		}
		// Each slide frame shifts the box by a quarter of its width, leftward while entering and
		// rightward while leaving: width 200 entering at slide 4 starts at x - 200, then x - 150.
		int left = x + slide * (width / SLIDE_FRAMES) * (state == 0 ? -1 : 1);
		int color = 0x1a2a6c;
		if(state == 2)
		{
			color = 0xe08000;
		}
		else if(state == 3 || (state == 4 && (blink & 2) == 0))
		{
			// In state 4, bit 1 of blink swaps gold and green every two frames, so the revealed
			// answer flashes; state 5 stays green.
			color = 0xc0a000;
		}
		else if(state == 4 || state == 5)
		{
			color = 0x00a040;
		}
		g.setColor(color);
		g.fillRect(left, y, width, height);
		if(type == 0 && image != null)
		{
			g.drawImage(image, left, y, Graphics.TOP | Graphics.LEFT);
			g.fillRect(left + 4, y + 2, width - 8, height - 4);
		}
		if(state == 2 && bullet != null)
		{
			bullet.paint(g, left + 2, y + (height - bullet.getHeight()) / 2);
		}
		int textLeft = left + (PADDING << 1);
		int lineY = type == 0 ? y + (height - FontRenderer.lineHeight[ 0 ]) / 2 : y + PADDING;
		if(label != null)
		{
			FontRenderer.drawString(0, g, style == 1 ? label + ":" : label, textLeft, lineY, Graphics.TOP | Graphics.LEFT, 0xffd040);
			// A label takes the fixed width of "WW:", so the values of all labelled rows start at
			// the same x.
			textLeft += FontRenderer.stringWidth(0, "WW:");
		}
		int anchor = layout == 0 ? Graphics.TOP | Graphics.LEFT : layout == 1 ? Graphics.TOP | Graphics.RIGHT : Graphics.TOP | Graphics.HCENTER;
		int textX = layout == 0 ? textLeft : layout == 1 ? left + width - PADDING : (textLeft + left + width - PADDING) / 2;
		// At most lineCount lines are drawn, starting at scrollIndex; a null line is skipped but
		// still takes its pitch.
		for(int i = scrollIndex; i < lines.length && i < scrollIndex + lineCount; i++)
		{
			if(lines[ i ] != null)
			{
				FontRenderer.drawString(0, g, lines[ i ], textX, lineY, anchor);
			}
			lineY += linePitch();
		}
	}
}
