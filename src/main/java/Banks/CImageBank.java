package Banks;

import java.util.ArrayList;

/** The application's images, each found by its handle. */
public class CImageBank
{
	public ArrayList<CImage> images = new ArrayList<CImage>();

	/** Adds an image and returns its handle. */
	public short addImage(CImage image)
	{
		images.add(image);
		// The handle is the image's index in the list, so the first image is 0.
		return (short)(images.size() - 1);
	}

	public CImage getImageFromHandle(short handle)
	{
		return images.get(handle);
	}
}
