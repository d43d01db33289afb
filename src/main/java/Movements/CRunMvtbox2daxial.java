/*
 * Runs an object as a dynamic Box2D body tied by a distance joint to a small static anchor body,
 * so the object swings or springs around a fixed axis point. initialize reads the settings from
 * the binary file and looks up the matching base extension, but no bodies are built until move()
 * first calls CreateBody(). Each frame move() copies the simulated position and angle back to the
 * object and raises rcChanged when either differs. The position setters move both bodies together,
 * and actionEntry hands numbered actions and expressions to the base's helpers.
 */
package Movements;

import Banks.CImage;

import Extensions.CRunBox2DBase;
import Extensions.CRunBox2DBasePosAndAngle;

import Objects.CExtension;
import Objects.CObject;

import RunLoop.CRun;
import RunLoop.CRunMBase;

import Services.CBinaryFile;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.Fixture;

public class CRunMvtbox2daxial extends CRunMBase
{
    /**
     * Bit in m_flags that makes move() call collisions() every frame.
     */
    public static final int B2FLAG_FINECOLLISIONS = 4;
    /**
     * Bit in m_flags that makes the image turn with the body through rcAngle; without it the angle
     * is turned into a direction with AngleToDir and rcAngle is left alone.
     */
    public static final int B2FLAG_ROTATE = 1;

	/**
	 * Null until a base with a matching identifier exists; CreateBody() retries the lookup each
	 * time it is still null.
	 */
	public CRunBox2DBase	m_base;

	public float			m_friction			= 0.0f;
	public float			m_gravity			= 0.0f;
	public float			m_density			= 0.0f;
	public float			m_restitution		= 0.0f;
    public int     m_shape             = 0;
    public int     m_flags             = 0;

	public float			m_previousX			= 0.0f;
	public float			m_previousY			= 0.0f;
	public Fixture     	m_fixture			= null;
	/**
	 * initialize sets this to -1.0, so the first SetCurrentAngle call with any other angle counts
	 * as a change.
	 */
	public double			m_previousAngle		= 0.0;

	public int				m_length			= 0;
	public float			m_elasticity		= 0.0f;
	public float			m_frequency			= 0.0f;
	public int				m_offsetX			= 0;
	public int				m_offsetY			= 0;
	public float			m_torque			= 0.0f;
	public float			m_damping			= 0.0f;
	/**
	 * The static anchor body at the other end of the distance joint.
	 */
	public Body			m_bodyAxe			= null;
    /**
     * Reused buffer that rGetBodyPosition fills, so no new object is needed each frame.
     */
    public CRunBox2DBasePosAndAngle	m_posAndAngle	= new CRunBox2DBasePosAndAngle();

    public int             m_imgWidth          = 0;
    public int             m_imgHeight         = 0;
    /**
     * The scale the current fixture was built with; move() rebuilds the fixture when the object's
     * scale stops matching it.
     */
    public float           m_scaleX            = 1.0f;
    public float           m_scaleY            = 1.0f;

    public short m_jointType=0;
    public short m_jointAnchor=0;
    public float m_rJointLLimit=0;
    public float m_rJointULimit=0;
    public float m_dJointFrequency=0;
    public float m_dJointDamping=0;
    public float m_pJointLLimit=0;
    public float m_pJointULimit=0;
    public String m_jointName=null;
    public String m_jointObject=null;

    /**
     * Becomes true the first time the simulated position differs from the object's. Until then,
     * position and angle setters also write to the object directly.
     */
    public boolean m_started=false;

    /**
     * Walks rhObjectList and counts down rhNObjects on each non-null entry, so the walk stops once
     * every live object has been seen. Returns the first Box2D base extension whose identifier
     * equals m_identifier, or null.
     */
    private CRunBox2DBase GetBase()
    {
        for(int i=0,count=rh.rhNObjects, l=rh.rhObjectList.length; i<l; ++i) {
            CObject pObject = rh.rhObjectList[i];
            if(pObject!=null) {
                --count;
                if(pObject.hoType >= 32) {
                    // Identifier of the Box2D base extension
                    if (pObject.hoCommon.ocIdentifier == CRun.BOX2D_IDENTIFIER) {
                        CRunBox2DBase base = (CRunBox2DBase)((CExtension)pObject).ext;
                        if (base.identifier == m_identifier) {
                            return base;
                        }
                    }
                }
            }
            if(count==0)
                break;
        }
        return null;
    }

    @Override
    public void initialize(CBinaryFile file)
	{
		// The reads below must follow the file layout exactly; each one moves the read position
		// forward.
		file.skipBytes(1);
		// Each direction step is 180/16 = 11.25 degrees, so start direction 8 becomes 90 degrees.
		m_angle=dirAtStart(file.readInt())*180.0f/16.0f;
		m_friction=file.readInt()/100.0f;
		m_gravity=file.readInt()/100.0f;
		m_density=file.readInt()/100.0f;
		m_restitution=file.readInt()/100.0f;
		m_flags=file.readInt();
		m_shape=file.readShort();
		m_length=file.readInt();
		m_elasticity=file.readInt()/100.0f;
		// Scaled by frame rate over 20, e.g. a stored 50 at 60 fps gives 0.5*3 = 1.5.
		m_frequency=file.readInt()/100.0f*rh.rhApp.gaFrameRate/20.0f;
		m_offsetX=file.readInt();
		m_offsetY=file.readInt();
		// A stored 100 becomes 35.
		m_torque=file.readInt()/100.0f*35.0f;
		m_damping=file.readInt()/100.0f;
		m_identifier=file.readInt();
        m_jointType=file.readShort();
        m_jointAnchor=file.readShort();
        m_jointName=file.readString(24);
        m_jointObject=file.readString(24);
        // The revolute limits are stored in degrees and kept in radians.
        m_rJointLLimit=(float)(file.readInt()*Math.PI/180.0);
        m_rJointULimit=(float)(file.readInt()*Math.PI/180.0);
        m_dJointFrequency=file.readInt();
        m_dJointDamping=file.readInt()/100.0f;
        m_pJointLLimit=file.readInt();
        m_pJointULimit=file.readInt();

		m_previousAngle=-1.0;
        m_started = false;
		// This may return null if the base object is not created yet; CreateBody() then looks
		// again.
		m_base=GetBase();
		m_body=null;
		m_bodyAxe=null;
		InitBase(ho, 3);
	}
	
	@Override
	public void kill()
	{
        // Looks the base up again rather than using m_base, and destroys nothing if no base is
        // found.
        CRunBox2DBase pBase = GetBase();
        if(pBase!=null) {
            pBase.rDestroyBody(m_bodyAxe);
            pBase.rDestroyBody(m_body);
        }
	}

	@Override
	public boolean CreateBody()
	{
 		// Body already created?
		if(m_body!=null)
			return true;

		// Search for the base
 		if(m_base==null)
		{
			m_base=GetBase();
			if(m_base==null)
				return false;
		}
		
		// Create the main body
		m_body=m_base.rCreateBody(BodyDef.BodyType.DynamicBody, ho.hoX, ho.hoY, m_angle, m_gravity, this, 0, 0.0f);
		
		// Create fixture
		if(ho.roa == null) {
            m_shape = 0;
            m_imgWidth=ho.hoImgWidth;
            m_imgHeight=ho.hoImgHeight;
        }
        else {
            m_image = ho.roc.rcImage;
            CImage img = rh.rhApp.imageBank.getImageFromHandle(m_image);
            m_imgWidth = img.getWidth();
            m_imgHeight = img.getHeight();
        }

        // This must run after m_body exists and the image size is known, because CreateFixture
        // uses both.
        CreateFixture();

		// Create the second body
		int x=(int)(ho.hoX-m_length*Math.cos(m_angle*Math.PI/180.0));
		int y=(int)(ho.hoY+m_length*Math.sin(m_angle*Math.PI/180.0));	
		m_bodyAxe=m_base.rCreateBody(BodyDef.BodyType.StaticBody, x, y, 0.0f, 0.0f, null, 0, 0.0f);
		// A 16x16 box with zero density, friction and restitution and no owner, so the anchor only
		// serves as the joint end.
		m_base.rBodyCreateBoxFixture(m_bodyAxe, null, x, y, 16, 16 , 0.0f, 0.0f, 0.0f);
		
		// Create joint
		int xOffset=(int)(m_offsetX*Math.cos(m_angle*Math.PI/180.0)-m_offsetY*Math.sin(m_angle*Math.PI/180.0));
		int yOffset=(int)(m_offsetX*Math.sin(m_angle*Math.PI/180.0)+m_offsetY*Math.cos(m_angle*Math.PI/180.0));
		m_base.rCreateDistanceJoint(m_body, m_bodyAxe, m_elasticity, m_frequency, xOffset, yOffset);

		// Init physic values
		m_body.setAngularVelocity(-m_torque);
		m_body.setAngularDamping(m_damping);
		
		return true;
	}

    /**
     * Replaces any existing fixture and records the scale it is built with. A box uses the stored
     * image size times the scale. A circle uses a radius of (width+height)/4 times the average
     * scale: 64x32 at scale 1 gives 24. Automatic builds the shape from the current image.
     */
    private void CreateFixture() {
        if(m_fixture!=null)
            m_body.destroyFixture(m_fixture);
        m_scaleX = ho.roc.rcScaleX;
        m_scaleY = ho.roc.rcScaleY;
        switch (m_shape) {
            case 0: {       // Box
                m_fixture=m_base.rBodyCreateBoxFixture(m_body, this, ho.hoX, ho.hoY, (int)(m_imgWidth*m_scaleX), (int)(m_imgHeight*m_scaleY), m_density, m_friction, m_restitution);
                break;
            }
            case 1: {       // Circle
                m_fixture=m_base.rBodyCreateCircleFixture(m_body, this, ho.hoX, ho.hoY, (int)((ho.hoImgWidth+ho.hoImgHeight)/4*(m_scaleX+m_scaleY)/2.0f), m_density, m_friction, m_restitution);
                break;
            }
            case 2: {       // Automatic
                m_fixture=m_base.rBodyCreateShapeFixture(m_body, this, ho.hoX, ho.hoY, ho.roc.rcImage, m_density, m_friction, m_restitution, m_scaleX, m_scaleY);
                break;
            }

        }
    }

    /**
     * Only joint types 1 to 3 create a joint, each passing its own pair of settings: revolute
     * limits in radians, distance frequency and damping, or prismatic limits as read.
     */
    @Override
    public void CreateJoint()
    {
        switch (m_jointType) {
            case 1: // Revolute
                m_base.rJointCreate(this, m_jointType, m_jointAnchor, m_jointName, m_jointObject, m_rJointLLimit, m_rJointULimit);
                break;

            case 2: // Distance
                m_base.rJointCreate(this, m_jointType, m_jointAnchor, m_jointName, m_jointObject, m_dJointFrequency, m_dJointDamping);
                break;

            case 3: // Prismatic
                m_base.rJointCreate(this, m_jointType, m_jointAnchor, m_jointName, m_jointObject, m_pJointLLimit, m_pJointULimit);
                break;
        }
    }

    @Override
    public boolean move()
	{
        // Bodies are built on the first call. The method returns false with nothing changed if no
        // base exists or the base is paused.
        if(!CreateBody())
            return false;
        if(m_base.isPaused())
            return false;

        // Scale change?
        if(ho.roc.rcScaleX!=m_scaleX || ho.roc.rcScaleY!=m_scaleY)
            CreateFixture();
	
		// Update velocities
        m_base.rBodyAddVelocity(m_body, m_addVX , m_addVY);
		ResetAddVelocity();
	
		// Get position
		m_base.rGetBodyPosition(m_body, m_posAndAngle);
		m_currentAngle=m_posAndAngle.angle;
        // The object only counts as moved when the body's position differs from the object's own
        // coordinates.
        if(m_posAndAngle.x!=ho.hoX || m_posAndAngle.y!=ho.hoY)
        {
            ho.hoX=m_posAndAngle.x;
            ho.hoY=m_posAndAngle.y;
            m_started = true;
            ho.roc.rcChanged=true;
        }
		SetCurrentAngle(m_currentAngle);
		
		// Do animations
		animations(0);

        // Call collision
        if( (m_flags&B2FLAG_FINECOLLISIONS) != 0 )
            collisions();
		// rcChanged may also have been set by SetCurrentAngle or by scale handling above.
		return ho.roc.rcChanged;
	}

    /**
     * Does nothing when the angle equals the last one applied, so an unchanged angle does not set
     * rcChanged.
     */
    private void SetCurrentAngle(double angle)
    {
        if(angle!=m_previousAngle) {
            m_currentAngle = angle;
            m_previousAngle = angle;
            ho.roc.rcChanged=true;
            if( (m_flags&B2FLAG_ROTATE) != 0) {
                ho.roc.rcAngle = (float)angle;
                ho.roc.rcDir = 0;
            } else {
                ho.roc.rcDir = AngleToDir(m_currentAngle);
            }
        }
    }

	/**
	 * Moves both bodies by the same amount so the anchor keeps its place relative to the body and
	 * the joint is not stretched. Body (100,100) with anchor (0,100), moved to (200,150), puts the
	 * anchor at (100,150).
	 */
	public void SetPos(int x, int y)
	{
		m_base.rGetBodyPosition(m_body, m_posAndAngle);
		CRunBox2DBasePosAndAngle posAndAngleAxe = new CRunBox2DBasePosAndAngle();
		m_base.rGetBodyPosition(m_bodyAxe, posAndAngleAxe);
		int deltaX=posAndAngleAxe.x-m_posAndAngle.x;
		int deltaY=posAndAngleAxe.y-m_posAndAngle.y;

        // 1448633650 means "keep the current coordinate"
        if(x==1448633650)
            x=m_posAndAngle.x;
        if(y==1448633650)
            y=m_posAndAngle.y;
        m_base.rBodySetPosition(m_body, x, y);
        m_base.rBodySetPosition(m_bodyAxe, x + deltaX, y + deltaY);
        // Before the simulation has moved the object, its coordinates are set too, so they match
        // the body at once.
        if(!m_started) {
            ho.hoX = x;
            ho.hoY = y;
        }
	}
	
	@Override
	public void SetFriction(int friction)
	{
		m_friction=friction/100.0f;
		m_fixture.setFriction(m_friction);
	}
	
	@Override
	public void SetGravity(int gravity)
	{
		m_gravity=gravity/100.0f;
		m_body.setGravityScale(m_gravity);
	}

	@Override
	public void SetDensity(int density)
	{
		m_density=density/100.0f;
        m_fixture.setDensity(m_density);
        // Changing a fixture's density does not change the body's mass until the mass data is
        // reset.
        m_base.rBodyResetMassData(m_body);
	}

	@Override
	public void SetRestitution(int restitution)
	{
		m_restitution=restitution/100.0f;
		m_fixture.setRestitution(m_restitution);
	}

	@Override
	public void setAngle(float angle)
	{
		m_base.rBodySetAngle(m_body, angle);
        if(!m_started)
            SetCurrentAngle(angle);
	}

	/**
	 * When the object rotates, the angle is wrapped into [0,360): -30 gives 330 and 725 gives 5.
	 */
	@Override
	public float getAngle()
	{
        float f;
        if( (m_flags&B2FLAG_ROTATE) != 0) {
            double a = m_currentAngle;
            while (a >= 360)
                a -= 360;
            while (a < 0)
                a += 360;
            f = (float) a;
        } else
            f = 1.2345679f;     // Special value returned when the object does not rotate
        return f;
	}

	@Override
	public void setPosition(int x, int y)
	{
		// SetPos runs only when the position actually changes.
		if(x!=ho.hoX || y!=ho.hoY) {
			SetPos(x, y);
		}
	}

	@Override
	public void setXPosition(int x)
	{
		if(x!=ho.hoX) {
			// The marker value keeps the body's current y.
			SetPos(x, 1448633650);
		}
	}

	@Override
	public void setYPosition(int y)
	{
		if(y!=ho.hoY) {
			// The marker value keeps the body's current x.
			SetPos(1448633650, y);
		}
	}

	@Override
	public void stop(boolean bCurrent)
	{
        SetStopFlag(true);
        // Velocity is cleared only when m_eventCount differs from the run's event counter; the
        // stop flag is set either way.
        if (m_eventCount != rh.rh4EventCount)
            m_base.rBodySetLinearVelocityAdd(m_body, 0.0f, 0.0f, 0.0f, 0.0f);
	}

	@Override
	public void setSpeed(int speed)
	{
        // Percent speed times 20.5, the same factor the velocity expression divides by, so 100
        // gives 20.5 along the body's current angle.
        float speedf=speed/100.0f*20.5f;
        float angle=m_base.rBodyGetAngle(m_body);
        m_base.rBodySetLinearVelocity(m_body, speedf, angle);
	}

	@Override
	public void setMaxSpeed(int speed)
	{
	}

	@Override
	public void setDir(int dir)
	{
        // One direction step is 11.25 degrees, so direction 8 is 90 degrees.
        m_base.rBodySetAngle(m_body, (float)(dir*11.25));
        if(!m_started)
            SetCurrentAngle(dir*11.25f);
	}

	@Override
	public int getDir()
	{
        int dir;
        if( (m_flags&B2FLAG_ROTATE) != 0)
            dir=AngleToDir(m_currentAngle);
        else
            dir=ho.roc.rcDir;
		return dir;
	}

	@Override
	public void setGravity(int gravity)
	{
        m_gravity=gravity/100.0f;
		m_body.setGravityScale(m_gravity);
	}

	@Override
	public int getSpeed()
	{
		return ho.roc.rcSpeed;
	}

	@Override
	public int getGravity()
	{
		// A scale of 0.5 reports 50.
		return (int)(m_gravity*100.0);
	}

	/**
	 * Action codes fall through to return 0.0, and expression codes return their value. Parameters
	 * come from getParam1 and getParam2, and each action scales the percentage by its own factor.
	 */
	@Override
	public double actionEntry(int code)
	{
		if(m_base==null)
			return 0.0;

		switch (code) {

			case 17920: {     // Linear impulse
                float force=(float)getParam1()/100.0f*19.0f;
                float angle=(float)getParam2();
                m_base.rBodyApplyMMFImpulse(m_body, force, angle);
                break;
            }

			case 18176: {     // Angular impulse
                float torque=(float)getParam1()/100.0f*0.1f;
                m_base.rBodyApplyAngularImpulse(m_body, torque);
                break;
            }

			case 18432: {     // Force
                float force=(float)getParam1()/100.0f*5.0f;
                float angle=(float)getParam2();
                m_base.rBodyApplyForce(m_body, force, angle);
                break;
            }

			case 18688: {     // Torque
                float torque=(float)getParam1()/100.0f;
                m_base.rBodyApplyTorque(m_body, torque);
                break;
            }

			case 18944: {     // Linear velocity
                float force=(float)getParam1()/100.0f*20.5f;
                float angle=(float)getParam2();
                m_base.rBodySetLinearVelocity(m_body, force, angle);
                break;
            }

			case 19200: {     // Angular velocity
                float torque=(float)getParam1()/100.0f*15.0f;
                m_base.rBodySetAngularVelocity(m_body, torque);
                break;
            }

			case 19968: {     // Stop force
                m_base.rBodyStopForce(m_body);
                break;
            }

			case 20224: {     // Stop torque
                m_base.rBodyStopTorque(m_body);
                break;
            }

			case 17408:     // Friction
				SetFriction((int)getParam1());
				break;

		 	case 20480:     // Density
				SetDensity((int)getParam1());
				break;

		 	case 17664:     // Restitution
				SetRestitution((int)getParam1());
				break;

		 	case 20736:     // Gravity
				SetGravity((int)getParam1());
				break;

			case 8960:     // Last friction
				return m_friction*100.0f;

			case 9472:     // Last density
				return m_density*100.0f;

			case 9216:     // Last restitution
				return m_restitution*100.0f;

			case 9728:     // Velocity
			{
				Vector2 v = m_body.getLinearVelocity();
				// Length of the velocity turned back into percent: (12.3, 16.4) has length 20.5
				// and gives 100. Values below 0.001 become 0.
				double r = Math.sqrt(v.x * v.x + v.y * v.y) * 100.0 / 20.5;
				if (r < 0.001)
					r = 0.0;
				return r;
			}

			case 9984:     // Direction
			{
				Vector2 v=m_body.getLinearVelocity();
				// -1 signals a body that is nearly still, because then it has no direction.
				if(Math.abs(v.x)<0.001 && Math.abs(v.y)<0.001)
					return -1.0;
				// atan2 in degrees, wrapped into [0,360): velocity (0,-1) gives -90, reported as
				// 270.
				float angle=(float)(Math.atan2(v.y, v.x)*180.0/Math.PI);
				if(angle<0.0f)
					angle+=360.0f;
				return angle;
			}

			case 11008:     // AngularVelocity
				// Reverses the factor of 15 used by the angular velocity action.
				return m_body.getAngularVelocity()*100.0/15.0;

			case 10752:     // Mass
				return m_body.getMass();
		}
		return 0.0;
	}
}
