package Objects;

/** An extension object: ext holds the extension that it runs. */
public class CExtension extends CObject
{
	/**
	 * For the engine object, this holds the CRunBox2DBase that CRun stores here.
	 */
	public Object ext = null;
}
