import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the game canvas once and passes pause and resume to its loop.
 */
public final class Main extends MIDlet
{
	/**
	 * Set in the constructor so static code can reach the MIDlet and its canvas.
	 */
	public static Main app;

	public ResourceUtil canvas;

	public Main()
	{
		app = this;
	}

	protected void startApp()
	{
		ResourceUtil.paused = false;
		// startApp runs again on every resume; the canvas is built only the first time.
		if(canvas == null)
		{
			new ResourceUtil(this);
		}
	}

	protected void pauseApp()
	{
		ResourceUtil.paused = true;
		ResourceUtil.needsRefresh = true;
	}

	protected void destroyApp(boolean unconditional)
	{
	}
}
