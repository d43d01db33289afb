package Objects;

/** What the objects made from one frame item share: the identifier of an extension's kind. */
public class CObjectCommon
{
	/**
	 * CRun gives the engine object BOX2D_IDENTIFIER; other objects keep 0.
	 */
	public int ocIdentifier = 0;
}
