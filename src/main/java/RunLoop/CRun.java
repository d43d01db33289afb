/*
 * Sets up one frame with the physics engine object in slot 0 and adds objects that are each driven
 * by a movement read from a data file. frame() counts the event cycle up, steps the engine, then
 * calls move on each movement in the order they were added. main prints each object's position,
 * angle and direction after every frame, then kills the movements. The engine has to stay at index
 * 0, because frame() casts rhObjectList[0] to reach it.
 */
package RunLoop;

import Application.CRunApp;

import Banks.CImage;

import Extensions.CRunBox2DBase;

import Movements.CRunMvtbox2daxial;

import Objects.CExtension;
import Objects.CObject;
import Objects.CRAni;

import Services.CBinaryFile;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.imageio.ImageIO;

/** The run header of one frame, and the start, which lays the frame out and runs it. */
public class CRun
{
	// Identifier of the Box2D base extension
	public static final int BOX2D_IDENTIFIER = 1110590791;
	/**
	 * Given to the engine as its identifier; movement data names the engine it uses by this value.
	 */
	public static final int ENGINE_IDENTIFIER = 1;
	/**
	 * Metres per second squared; the engine's constructor turns it into a downward world gravity.
	 */
	public static final float WORLD_GRAVITY = 10.0f;
	/**
	 * Width and height, in pixels, of an object added without an image.
	 */
	public static final int BOX_SIZE = 32;

	/**
	 * The engine plus up to 63 objects fit here; a 65th entry throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public CObject[] rhObjectList = new CObject[64];
	public int rhNObjects = 0;
	public CRunApp rhApp = new CRunApp();
	/**
	 * Incremented before the engine steps, so the first frame is cycle 1; collisions() copies this
	 * value.
	 */
	public int rh4EventCount = 0;
	public ArrayList<CRunMBase> rhMovements = new ArrayList<CRunMBase>();

	public CRun()
	{
		CExtension engine = new CExtension();
		// A type of 32 or above makes collisions() skip the engine.
		engine.hoType = 32;
		engine.hoCommon.ocIdentifier = BOX2D_IDENTIFIER;
		engine.ext = new CRunBox2DBase(this, ENGINE_IDENTIFIER, WORLD_GRAVITY);
		rhObjectList[rhNObjects++] = engine;
	}

	/** Adds the n-th object at (200 * n, 200), moved as data says; an image gives it animations. */
	public CRunMvtbox2daxial addObject(String name, byte[] data, BufferedImage image)
	{
		CObject ho = new CObject();
		ho.hoName = name;
		// The index is read before it is incremented, and the engine holds 0, so the first object
		// sits at x=200 and the second at x=400.
		ho.hoX = 200 * rhNObjects;
		ho.hoY = 200;
		ho.hoImgWidth = ho.hoImgHeight = BOX_SIZE;
		if (image != null) {
			ho.roa = new CRAni();
			// The handle is the image's index in the bank.
			ho.roc.rcImage = rhApp.imageBank.addImage(new CImage(image));
			ho.hoImgWidth = image.getWidth();
			ho.hoImgHeight = image.getHeight();
		}
		rhObjectList[rhNObjects++] = ho;
		CRunMvtbox2daxial movement = new CRunMvtbox2daxial();
		movement.rh = this;
		movement.ho = ho;
		// rh and ho must be set before initialize, as CRunMBase requires.
		movement.initialize(new CBinaryFile(data));
		rhMovements.add(movement);
		return movement;
	}

	/** One frame: the event cycle counts up, the engine steps, each movement moves. */
	public void frame()
	{
		rh4EventCount++;
		((CRunBox2DBase)((CExtension)rhObjectList[0]).ext).rStep();
		// Movements move after the world has stepped, so each one reads the positions of this
		// frame.
		for (CRunMBase movement : rhMovements)
			movement.move();
	}

	/**
	 * Movements stay in rhMovements after they are killed.
	 */
	public void kill()
	{
		for (CRunMBase movement : rhMovements)
			movement.kill();
	}

	public static void main(String[] args) throws Exception
	{
		// A digit-only frame count followed by at least one file is required.
		if (args.length < 2 || !args[0].matches("\\d+")) {
			System.err.println("usage: FRAMES FILE[:IMAGE.png] ...");
			System.exit(2);
		}
		CRun rh = new CRun();
		for (int i = 1; i < args.length; i++) {
			// The text after the first colon, up to any second colon, is the image path.
			String[] parts = args[i].split(":");
			File file = new File(parts[0]);
			// The object's name is the file name without its last extension, so "swing7.mvt"
			// becomes "swing7".
			rh.addObject(file.getName().replaceFirst("\\.[^.]*$", ""), Files.readAllBytes(file.toPath()), parts.length > 1 ? ImageIO.read(new File(parts[1])) : null);
		}
		// Frames are numbered from 1; a count beyond the int range throws NumberFormatException.
		for (int frame = 1; frame <= Integer.parseInt(args[0]); frame++) {
			rh.frame();
			for (CRunMBase movement : rh.rhMovements)
				System.out.printf("%d %s x=%d y=%d angle=%.1f dir=%d%n", frame, movement.ho.hoName, movement.ho.hoX, movement.ho.hoY, movement.ho.roc.rcAngle, movement.ho.roc.rcDir);
		}
		rh.kill();
	}
}
