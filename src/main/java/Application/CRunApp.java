package Application;

import Banks.CImageBank;

/** The application: its frame rate and its image bank. */
public class CRunApp
{
	/**
	 * Frames per second; each engine step advances the world by its inverse.
	 */
	public int gaFrameRate = 60;
	public CImageBank imageBank = new CImageBank();
}
