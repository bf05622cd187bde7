/**
 * A list menu of the canvas's own state 10.
 */
public final class Menu
{
	public String[] items;
	public int selectedIndex, type;
	public Menu parent, child;

	public Menu(String title, String[] items, int type)
	{
		this.items = items;
		this.type = type;
	}

	/**
	 * Overwrites the focused row's text; selectedIndex must be inside items.
	 */
	public void setSelectedText(String text)
	{
		items[ selectedIndex ] = text;
	}
}
