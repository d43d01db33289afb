package Extensions;

/** A body's position in frame pixels and its angle in degrees. */
public class CRunBox2DBasePosAndAngle
{
	public int x = 0;
	public int y = 0;
	/**
	 * In degrees, counter-clockwise on screen, and not brought into 0 to 360.
	 */
	public double angle = 0.0;
}
