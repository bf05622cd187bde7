/*
 * Loads name.png and cuts it into square frames: a 96 by 32 image gives 3 frames, and one narrower
 * than it is tall still gives 1. The copy constructor shares the frame array but keeps its own
 * position and frame. nextFrame steps through the sequence, if one is set, wrapping at its end;
 * otherwise it cycles through all frames.
 */
import javax.microedition.lcdui.Graphics;

/**
 * An image cut into square frames (frame count = width / height, at least one), with a
 * position and a current frame.
 */
public final class Sprite
{
	public TileImage[] frames;
	public int frame;
	public short x, y;
	private byte[] sequence;
	private int sequenceIndex;

	public Sprite(String name)
	{
		TileImage image = new TileImage(name + ".png");
		frames = image.split(Math.max(1, image.width / image.height));
	}

	public Sprite(Sprite sprite)
	{
		frames = sprite.frames;
	}

	public void setFrame(int frame)
	{
		this.frame = frame;
	}

	public void setSequence(byte[] sequence)
	{
		this.sequence = sequence;
		sequenceIndex = 0;
		frame = sequence[ 0 ];
	}

	public void nextFrame()
	{
		if(sequence != null)
		{
			sequenceIndex = (sequenceIndex + 1) % sequence.length;
			frame = sequence[ sequenceIndex ];
			return;
		}
		frame = (frame + 1) % frames.length;
	}

	public void setPosition(int x, int y)
	{
		this.x = (short) x;
		this.y = (short) y;
	}

	public int getWidth()
	{
		return frames[ 0 ].width;
	}

	public int getHeight()
	{
		return frames[ 0 ].height;
	}

	public void paint(Graphics g, int dx, int dy)
	{
		paintFrame(g, frame, dx, dy);
	}

	public void paintFrame(Graphics g, int f, int dx, int dy)
	{
		frames[ f ].drawClipped(g, x + dx, y + dy);
	}
}
