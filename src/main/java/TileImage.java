import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An image, or a rectangle of a shared image given by offset and size.
 */
public final class TileImage
{
	/*
	 * Fields.
	 */
	
	// Main image.
	public Image image;
	
	// Inner image.
	public int offsetX, offsetY, width, height;
	
	/*
	 * Constructors.
	 */

    public TileImage(TileImage src, int offsetX, int offsetY, int width, int height)
    {
        // The image is shared, not copied; tiles from one source share it.
        this.image = src.image;
        this.width = width;
        this.height = height;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

	public TileImage(byte[] data)
	{
		// A decode failure is passed on to the caller, as in the name constructor.
		image = Image.createImage(data, 0, data.length);
		width = image.getWidth();
		height = image.getHeight();
	}

	public TileImage(TileImage img)
	{
		image = img.image;
		offsetX = img.offsetX;
		offsetY = img.offsetY;
		width = img.width;
		height = img.height;
	}

	public TileImage(String name)
	{
		byte[] data = ResourceUtil.readResourceBytes(name, false);
		image = Image.createImage(data, 0, data.length);
		width = image.getWidth();
		height = image.getHeight();
	}

	/*
	 * Drawing.
	 */

	public final void drawClipped(Graphics g, int x, int y) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		// Intersects the clip with the tile so only its rectangle shows, then restores the
		// caller's clip.
		g.clipRect(x, y, width, height);
		g.drawImage(image, x-offsetX, y-offsetY, Graphics.TOP | Graphics.LEFT);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public final void draw(Graphics g, int x, int y) {
		g.drawImage(image, x-offsetX, y-offsetY, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Cuts the image into size equal columns of full height, e.g. 90 px by 3 gives three 30 px
	 * tiles; offsets are relative to this object, so splitting a sub-tile shifts them wrongly. A
	 * width below size gives tiles of width 0.
	 */
	public final TileImage[] split(int size) {
		int tileWidth = this.width / size;
		int tileHeight = this.height;

		TileImage[] images = new TileImage[size*(this.height/tileHeight)];

		int index = 0;
		for (int y = 0; y < this.height/tileHeight; y++) {
			for (int x = 0; x < size; x++) {
				images[index] = new TileImage(this, x*tileWidth, y*tileHeight, tileWidth, tileHeight);
				index++;
			}
		}

		return images;
	}
}
