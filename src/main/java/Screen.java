import javax.microedition.lcdui.Graphics;

/**
 * Base for game screens; the methods do nothing unless overridden.
 */
public class Screen
{
	/*
	 * Static fields.
	 */

	public static int pointerX = -99, pointerY = -99;

	/*
	 * Game data.
	 */

	// Main application link.
	public static ResourceUtil app;

	/*
	 * Screen properties.
	 */

	// Screen size.
	public int width, height, centerX, centerY;

	/*
	 * Constructors.
	 */
    
	public Screen(ResourceUtil resources)
	{
		// Every new screen overwrites the shared app reference.
		Screen.app = resources;
		
		//Fixed canvas size.
		width = 240;
		height = 320;
		centerX = width >> 1;
		centerY = height >> 1;
	}
    
	/*
	 * Resource initialisation methods.
	 */

    public void reset()
    {
    }

    public void setActive(boolean paused)
    {
    }

	/*
	 * Game loop methods.
	 */

	public void update()
	{
	}

	public void paint(Graphics g)
	{
	}

	/*
	 * Screen actions.
	 */

	public void onItemAction(MenuScreen menu, int itemIndex, String label, byte action) {}
}
