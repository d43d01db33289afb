package Banks;

import java.awt.image.BufferedImage;

/** An image of the bank, with its pixels. */
public class CImage
{
	/**
	 * Its alpha channel decides which pixels a traced shape covers.
	 */
	public BufferedImage bitmap;

	public CImage(BufferedImage bitmap)
	{
		this.bitmap = bitmap;
	}

	public int getWidth()
	{
		return bitmap.getWidth();
	}

	public int getHeight()
	{
		return bitmap.getHeight();
	}
}
