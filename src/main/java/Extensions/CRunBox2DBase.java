package Extensions;

import Banks.CImage;

import RunLoop.CRun;
import RunLoop.CRunMBase;

import com.badlogic.gdx.math.ConvexHull;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.*;
import com.badlogic.gdx.physics.box2d.joints.*;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.FloatArray;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The physics engine object: one Box2D world for the frame. Positions are frame pixels (y grows
 * downward), turned into metres with y flipped, so angles count counter-clockwise on screen.
 * Every angle given or returned is in degrees.
 */
public class CRunBox2DBase
{
	/**
	 * Thirty pixels make a metre, so a 32-pixel box is about 1.07 metres wide.
	 */
	public static final float PIXELS_PER_METRE = 30.0f;

	public CRun rh;
	public int identifier;
	public World m_world;
	public boolean m_paused = false;
	// Movements whose body was made since the last step
	public ArrayList<CRunMBase> m_newOwners = new ArrayList<CRunMBase>();
	// Forces and torques in force until they are stopped
	public HashMap<Body, Vector2> m_forces = new HashMap<Body, Vector2>();
	public HashMap<Body, Float> m_torques = new HashMap<Body, Float>();

	/** gravity is the world's, in metres per second squared, downward. */
	public CRunBox2DBase(CRun rh, int identifier, float gravity)
	{
		this.rh = rh;
		this.identifier = identifier;
		// Gravity points to negative y, which is downward on screen after the flip; the true lets
		// resting bodies sleep.
		m_world = new World(new Vector2(0.0f, -gravity), true);
	}

	public boolean isPaused()
	{
		return m_paused;
	}

	/** One frame: joins the new bodies, applies the forces and torques, steps the world. */
	public void rStep()
	{
		if (m_paused)
			return;
		// Owners whose bodies were made since the last step get their joints now. The list is then
		// cleared, so each owner joins only once.
		for (CRunMBase owner : m_newOwners)
			owner.CreateJoint();
		m_newOwners.clear();
		// Box2D clears applied forces after each step, so the maps are applied again every frame
		// until they are stopped.
		m_forces.forEach((body, force) -> body.applyForceToCenter(force, true));
		m_torques.forEach((body, torque) -> body.applyTorque(torque, true));
		// At 60 frames a second each step lasts 1/60 s, with 8 velocity and 3 position iterations.
		m_world.step(1.0f / rh.rhApp.gaFrameRate, 8, 3);
	}

	Vector2 toWorld(float x, float y)
	{
		// Pixel (60, 90) becomes (2, -3) metres.
		return new Vector2(x, -y).scl(1 / PIXELS_PER_METRE);
	}

	Vector2 polar(float length, float angle)
	{
		// Angle 90 gives (0, length), which is upward on screen once y is flipped back.
		return new Vector2(length, 0.0f).setAngleDeg(angle);
	}

	public Body rCreateBody(BodyDef.BodyType type, int x, int y, float angle, float gravity, CRunMBase owner, int flags, float deceleration)
	{
		BodyDef def = new BodyDef();
		def.type = type;
		def.position.set(toWorld(x, y));
		def.angle = (float)Math.toRadians(angle);
		def.gravityScale = gravity;
		def.linearDamping = deceleration;
		Body body = m_world.createBody(def);
		// The owner is queued so that its joint is made at the next step.
		body.setUserData(owner);
		if (owner != null)
			m_newOwners.add(owner);
		return body;
	}

	public void rDestroyBody(Body body)
	{
		if (body == null)
			return;
		// Dropping the owner and its forces keeps rStep from touching a destroyed body.
		m_newOwners.remove(body.getUserData());
		m_forces.remove(body);
		m_torques.remove(body);
		m_world.destroyBody(body);
	}

	public void rGetBodyPosition(Body body, CRunBox2DBasePosAndAngle pos)
	{
		Vector2 p = body.getPosition();
		pos.x = Math.round(p.x * PIXELS_PER_METRE);
		pos.y = Math.round(-p.y * PIXELS_PER_METRE);
		pos.angle = rBodyGetAngle(body);
	}

	public void rBodySetPosition(Body body, int x, int y)
	{
		body.setTransform(toWorld(x, y), body.getAngle());
		// The body is woken so that a sleeping body takes part in the next step.
		body.setAwake(true);
	}

	public void rBodySetAngle(Body body, float angle)
	{
		body.setTransform(body.getPosition(), (float)Math.toRadians(angle));
		body.setAwake(true);
	}

	public float rBodyGetAngle(Body body)
	{
		return (float)Math.toDegrees(body.getAngle());
	}

	public void rBodyResetMassData(Body body)
	{
		body.resetMassData();
	}

	Fixture createFixture(Body body, CRunMBase owner, Shape shape, float density, float friction, float restitution)
	{
		FixtureDef def = new FixtureDef();
		def.shape = shape;
		def.density = density;
		def.friction = friction;
		def.restitution = restitution;
		Fixture fixture = body.createFixture(def);
		fixture.setUserData(owner);
		// Box2D copies the shape into the fixture, so the native shape can be freed here.
		shape.dispose();
		return fixture;
	}

	public Fixture rBodyCreateBoxFixture(Body body, CRunMBase owner, int x, int y, int w, int h, float density, float friction, float restitution)
	{
		PolygonShape shape = new PolygonShape();
		// These are half extents in metres: a width of 32 gives 0.533. The centre is moved into
		// the body's local frame.
		shape.setAsBox(w / 2.0f / PIXELS_PER_METRE, h / 2.0f / PIXELS_PER_METRE, body.getLocalPoint(toWorld(x, y)), 0.0f);
		return createFixture(body, owner, shape, density, friction, restitution);
	}

	public Fixture rBodyCreateCircleFixture(Body body, CRunMBase owner, int x, int y, int radius, float density, float friction, float restitution)
	{
		CircleShape shape = new CircleShape();
		shape.setRadius(radius / PIXELS_PER_METRE);
		shape.setPosition(body.getLocalPoint(toWorld(x, y)));
		return createFixture(body, owner, shape, density, friction, restitution);
	}

	/** The convex hull of the image's opaque pixels, scaled, cut to 8 vertices; no opaque pixel gives a box. */
	public Fixture rBodyCreateShapeFixture(Body body, CRunMBase owner, int x, int y, short image, float density, float friction, float restitution, float scaleX, float scaleY)
	{
		CImage img = rh.rhApp.imageBank.getImageFromHandle(image);
		int w = img.getWidth(), h = img.getHeight();
		// Shape points are local to the body, around the frame point (x, y).
		Vector2 centre = new Vector2(body.getLocalPoint(toWorld(x, y)));
		FloatArray corners = new FloatArray();
		// Each opaque pixel adds its four corners. corner % 2 offsets x and corner / 2 offsets y,
		// around the image centre with y flipped. In a 40-pixel-wide image, pixel 0 starts 20
		// pixels left of the centre.
		for (int py = 0; py < h; py++)
			for (int px = 0; px < w; px++)
				if ((img.bitmap.getRGB(px, py) >>> 24) != 0)
					for (int corner = 0; corner < 4; corner++)
						corners.addAll(centre.x + (px + corner % 2 - w / 2.0f) * scaleX / PIXELS_PER_METRE, centre.y - (py + corner / 2 - h / 2.0f) * scaleY / PIXELS_PER_METRE);
		// A fully transparent image gives a box of the scaled image size.
		if (corners.size == 0)
			return rBodyCreateBoxFixture(body, owner, x, y, (int)(w * scaleX), (int)(h * scaleY), density, friction, restitution);
		// The hull ends on its first point again
		FloatArray hull = new ConvexHull().computePolygon(corners, false);
		// n counts the distinct hull points; a Box2D polygon holds at most 8 vertices.
		int n = hull.size / 2 - 1, count = Math.min(n, 8);
		float[] vertices = new float[count * 2];
		for (int i = 0; i < count * 2; i++)
			vertices[i] = hull.get(i / 2 * n / count * 2 + i % 2);
		PolygonShape shape = new PolygonShape();
		shape.set(vertices);
		return createFixture(body, owner, shape, density, friction, restitution);
	}

	public void rBodyAddVelocity(Body body, float vx, float vy)
	{
		body.setLinearVelocity(body.getLinearVelocity().add(vx, vy));
	}

	public void rBodySetLinearVelocity(Body body, float speed, float angle)
	{
		body.setLinearVelocity(polar(speed, angle));
	}

	/** The velocity becomes speed at angle plus (vx, vy). */
	public void rBodySetLinearVelocityAdd(Body body, float speed, float angle, float vx, float vy)
	{
		body.setLinearVelocity(polar(speed, angle).add(vx, vy));
	}

	public void rBodySetAngularVelocity(Body body, float velocity)
	{
		body.setAngularVelocity(velocity);
	}

	public void rBodyApplyMMFImpulse(Body body, float impulse, float angle)
	{
		// Applied at the centre of mass, the impulse adds no spin.
		body.applyLinearImpulse(polar(impulse, angle), body.getWorldCenter(), true);
	}

	public void rBodyApplyAngularImpulse(Body body, float impulse)
	{
		body.applyAngularImpulse(impulse, true);
	}

	public void rBodyApplyForce(Body body, float force, float angle)
	{
		// A later force on the same body replaces the earlier one.
		m_forces.put(body, polar(force, angle));
	}

	public void rBodyApplyTorque(Body body, float torque)
	{
		m_torques.put(body, torque);
	}

	public void rBodyStopForce(Body body)
	{
		m_forces.remove(body);
	}

	public void rBodyStopTorque(Body body)
	{
		m_torques.remove(body);
	}

	/** body1 is anchored at offset (x, y) from its centre, body2 at its centre. */
	public void rCreateDistanceJoint(Body body1, Body body2, float elasticity, float frequency, int x, int y)
	{
		DistanceJointDef def = new DistanceJointDef();
		// The offset goes from pixels to metres in world axes, so (30, 0) is one metre to the
		// right of body1.
		def.initialize(body1, body2, new Vector2(x, y).scl(1 / PIXELS_PER_METRE).add(body1.getPosition()), body2.getPosition());
		def.frequencyHz = frequency;
		// The elasticity is used as the damping ratio.
		def.dampingRatio = elasticity;
		m_world.createJoint(def);
	}

	/**
	 * A joint named name between the owner's body and the body of the object named objectName,
	 * anchored at the owner's position for anchor 0 and at the other's otherwise: type 1 revolute
	 * (a, b: angle limits), 2 distance (a: frequency, b: damping ratio), 3 prismatic along the
	 * owner's angle (a, b: translation limits in pixels).
	 */
	public void rJointCreate(CRunMBase owner, short type, short anchor, String name, String objectName, float a, float b)
	{
		Array<Body> bodies = new Array<Body>();
		m_world.getBodies(bodies);
		Body mine = owner.m_body, other = null;
		// The owner's own body is skipped. If several bodies share the name, the last one found
		// wins; none found means no joint.
		for (Body body : bodies)
			if (body != mine && body.getUserData() instanceof CRunMBase && ((CRunMBase)body.getUserData()).ho.hoName.equals(objectName))
				other = body;
		if (other == null)
			return;
		Vector2 at = (anchor == 0 ? mine : other).getPosition();
		JointDef def;
		if (type == 1) {
			RevoluteJointDef revolute = new RevoluteJointDef();
			revolute.initialize(mine, other, at);
			revolute.enableLimit = true;
			// Here a and b are taken as radians, unlike the degree angles elsewhere.
			revolute.lowerAngle = a;
			revolute.upperAngle = b;
			def = revolute;
		} else if (type == 2) {
			DistanceJointDef distance = new DistanceJointDef();
			distance.initialize(mine, other, mine.getPosition(), other.getPosition());
			distance.frequencyHz = a;
			distance.dampingRatio = b;
			def = distance;
		} else if (type == 3) {
			PrismaticJointDef prismatic = new PrismaticJointDef();
			// The slide axis is the unit vector along the owner's angle.
			prismatic.initialize(mine, other, at, polar(1.0f, rBodyGetAngle(mine)));
			prismatic.enableLimit = true;
			prismatic.lowerTranslation = a / PIXELS_PER_METRE;
			prismatic.upperTranslation = b / PIXELS_PER_METRE;
			def = prismatic;
		} else
			return;
		// The name is kept as the joint's user data.
		m_world.createJoint(def).setUserData(name);
	}
}
