package RunLoop;

import Objects.CObject;

import Services.CBinaryFile;

import com.badlogic.gdx.physics.box2d.Body;

import java.util.Random;

/**
 * The base of every physics movement: what it shares with its host, and the entry points that the
 * host calls. The host sets rh and ho before it calls initialize.
 */
public abstract class CRunMBase
{
	public CRun rh;
	public CObject ho;
	public float m_angle = 0.0f;
	public Body m_body = null;
	public short m_image = 0;
	public int m_identifier = 0;
	public float m_addVX = 0.0f;
	public float m_addVY = 0.0f;
	public double m_currentAngle = 0.0;
	// Event cycle of the last collision recorded for the object
	public int m_eventCount = -1;
	public int m_type = 0;
	public boolean m_stopFlag = false;
	/**
	 * These are set only by actionEntry(code, param1, param2).
	 */
	double m_param1 = 0.0;
	double m_param2 = 0.0;

	public abstract void initialize(CBinaryFile file);
	public abstract void kill();
	public abstract boolean move();
	public abstract boolean CreateBody();
	public abstract void CreateJoint();
	public abstract void SetFriction(int friction);
	public abstract void SetGravity(int gravity);
	public abstract void SetDensity(int density);
	public abstract void SetRestitution(int restitution);
	public abstract void setAngle(float angle);
	public abstract float getAngle();
	public abstract void setPosition(int x, int y);
	public abstract void setXPosition(int x);
	public abstract void setYPosition(int y);
	public abstract void stop(boolean bCurrent);
	public abstract void setSpeed(int speed);
	public abstract void setMaxSpeed(int speed);
	public abstract void setDir(int dir);
	public abstract int getDir();
	public abstract void setGravity(int gravity);
	public abstract int getGravity();
	public abstract int getSpeed();
	public abstract double actionEntry(int code);

	/** Runs an action or an expression with its two parameters. */
	public double actionEntry(int code, double param1, double param2)
	{
		// They are stored before the call so the one-argument actionEntry can read them through
		// getParam1 and getParam2.
		m_param1 = param1;
		m_param2 = param2;
		return actionEntry(code);
	}

	public double getParam1()
	{
		return m_param1;
	}

	public double getParam2()
	{
		return m_param2;
	}

	/** The stored value has a bit for each of the 32 directions allowed; one of them is taken. */
	public int dirAtStart(int dirs)
	{
		int n = Integer.bitCount(dirs);
		if (n == 0)
			return 0;
		// Each allowed direction is equally likely, and the Random is unseeded.
		int pick = new Random().nextInt(n);
		int dir = 0;
		// Cleared bits are skipped, and pick counts down only on set bits. With bits 4 and 12 set,
		// pick 1 gives 12.
		while ((dirs & (1 << dir)) == 0 || pick-- > 0)
			++dir;
		return dir;
	}

	public void InitBase(CObject pHo, int type)
	{
		ho = pHo;
		m_type = type;
		ResetAddVelocity();
		m_stopFlag = false;
	}

	public void ResetAddVelocity()
	{
		m_addVX = 0.0f;
		m_addVY = 0.0f;
	}

	/** The nearest of the 32 directions, 11.25 degrees a step, to an angle in degrees. */
	public int AngleToDir(double angle)
	{
		// floorMod keeps negative angles in 0 to 31: -11.25 gives 31, and 371 rounds to 33 and
		// gives 1.
		return Math.floorMod(Math.round(angle / 11.25), 32);
	}

	public void animations(int anim)
	{
		// Objects without animations are left alone.
		if (ho.roa != null)
			ho.roa.raAnimOn = anim;
	}

	/** Records the event cycle when the object's area overlaps another object's, extensions aside. */
	public void collisions()
	{
		for (CObject pObject : rh.rhObjectList) {
			// The objects overlap when twice the distance between centres is below the sum of the
			// scaled sizes. Two 32-pixel boxes overlap while their centres are under 32 apart. The
			// cycle is only ever set here, never cleared.
			if (pObject != null && pObject != ho && pObject.hoType < 32
					&& Math.abs(pObject.hoX - ho.hoX) * 2 < pObject.hoImgWidth * pObject.roc.rcScaleX + ho.hoImgWidth * ho.roc.rcScaleX
					&& Math.abs(pObject.hoY - ho.hoY) * 2 < pObject.hoImgHeight * pObject.roc.rcScaleY + ho.hoImgHeight * ho.roc.rcScaleY)
				m_eventCount = rh.rh4EventCount;
		}
	}

	public void SetStopFlag(boolean flag)
	{
		m_stopFlag = flag;
	}
}
