package Objects;

/** How a moving object is shown: its image, scale, angle, direction and speed. */
public class CRCom
{
	/**
	 * A handle into the image bank; 0 is also the first image's handle.
	 */
	public short rcImage = 0;
	public float rcScaleX = 1.0f;
	public float rcScaleY = 1.0f;
	public boolean rcChanged = false;
	public float rcAngle = 0.0f;
	public int rcDir = 0;
	public int rcSpeed = 0;
}
