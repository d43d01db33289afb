package Objects;

/** The animations of an object that has them. */
public class CRAni
{
	// The animation shown, 0 being stopped
	public int raAnimOn = 0;
}
