package Objects;

/** An object of the frame. hoX and hoY are its centre in frame pixels. */
public class CObject
{
	// Extension objects have a type of 32 or above
	public int hoType = 2;
	public String hoName = "";
	public CObjectCommon hoCommon = new CObjectCommon();
	public int hoX = 0;
	public int hoY = 0;
	/**
	 * Unscaled image size in pixels; CRun sets 32 for objects given no image.
	 */
	public int hoImgWidth = 0;
	public int hoImgHeight = 0;
	// null when the object has no animations
	public CRAni roa = null;
	public CRCom roc = new CRCom();
}
