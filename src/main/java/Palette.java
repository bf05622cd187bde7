/**
 * Constructing a Palette sets basic mode, seeds the first two buffer entries, loads two save
 * records and plays a click.
 */
public final class Palette
{
	/*
	 * Constants.
	 */
	
	public static final int TYPE_BASIC = 2;
	
	/**
	 * Sized 80 times 120, giving 9600 entries.
	 */
	private int[] pixels = new int[ 80 * 120 ];
	private int mode;
	
	public Palette(ResourceUtil resources)
	{
		this.mode = TYPE_BASIC;
		
		pixels[1] = 30;
        pixels[0] = 8;

		ResourceUtil.loadSaveRecord(60);
		ResourceUtil.loadSaveRecord(80);
		ResourceUtil.playClick();
	}
}
