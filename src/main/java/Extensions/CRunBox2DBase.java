package Extensions;

import Banks.CImage;

import RunLoop.CRun;
import RunLoop.CRunMBase;

import com.badlogic.gdx.math.ConvexHull;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.JointDef;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.Shape;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.physics.box2d.joints.DistanceJointDef;
import com.badlogic.gdx.physics.box2d.joints.PrismaticJointDef;
import com.badlogic.gdx.physics.box2d.joints.RevoluteJointDef;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.FloatArray;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The physics engine object: one Box2D world for the frame. Positions are frame pixels (y grows
 * downward), turned into metres by PIXELS_PER_METRE with y flipped, so angles count
 * counter-clockwise on screen. Every angle given or returned is in degrees.
 */
public class CRunBox2DBase
{
    public static final float PIXELS_PER_METRE = 30.0f;

    public CRun rh;
    public int identifier;
    public World m_world;
    public boolean m_paused = false;
    // Movements whose body was made since the last step, to be joined at the next one
    public ArrayList<CRunMBase> m_newOwners = new ArrayList<CRunMBase>();
    public HashMap<Body, Vector2> m_forces = new HashMap<Body, Vector2>();
    public HashMap<Body, Float> m_torques = new HashMap<Body, Float>();

    /** gravity is the world's, in metres per second squared, downward. */
    public CRunBox2DBase(CRun rh, int identifier, float gravity)
    {
        this.rh = rh;
        this.identifier = identifier;
        m_world = new World(new Vector2(0.0f, -gravity), true);
    }

    public boolean isPaused()
    {
        return m_paused;
    }

    /** One frame: joins the new bodies, applies the forces and torques in force, steps the world. */
    public void rStep()
    {
        if (m_paused)
            return;
        for (CRunMBase owner : m_newOwners)
            owner.CreateJoint();
        m_newOwners.clear();
        m_forces.forEach((body, force) -> body.applyForceToCenter(force, true));
        m_torques.forEach((body, torque) -> body.applyTorque(torque, true));
        m_world.step(1.0f / rh.rhApp.gaFrameRate, 8, 3);
    }

    Vector2 toWorld(float x, float y)
    {
        return new Vector2(x / PIXELS_PER_METRE, -y / PIXELS_PER_METRE);
    }

    Vector2 polar(float length, float angle)
    {
        double a = Math.toRadians(angle);
        return new Vector2((float)(length * Math.cos(a)), (float)(length * Math.sin(a)));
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
        body.setUserData(owner);
        if (owner != null)
            m_newOwners.add(owner);
        return body;
    }

    public void rDestroyBody(Body body)
    {
        if (body == null)
            return;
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
        pos.angle = Math.toDegrees(body.getAngle());
    }

    public void rBodySetPosition(Body body, int x, int y)
    {
        body.setTransform(toWorld(x, y), body.getAngle());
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
        shape.dispose();
        return fixture;
    }

    /** The point (x, y) of the frame in the body's own coordinates. */
    Vector2 localPoint(Body body, int x, int y)
    {
        return new Vector2(body.getLocalPoint(toWorld(x, y)));
    }

    PolygonShape box(Body body, int x, int y, int w, int h)
    {
        PolygonShape shape = new PolygonShape();
        shape.setAsBox(w / 2.0f / PIXELS_PER_METRE, h / 2.0f / PIXELS_PER_METRE, localPoint(body, x, y), 0.0f);
        return shape;
    }

    public Fixture rBodyCreateBoxFixture(Body body, CRunMBase owner, int x, int y, int w, int h, float density, float friction, float restitution)
    {
        return createFixture(body, owner, box(body, x, y, w, h), density, friction, restitution);
    }

    public Fixture rBodyCreateCircleFixture(Body body, CRunMBase owner, int x, int y, int radius, float density, float friction, float restitution)
    {
        CircleShape shape = new CircleShape();
        shape.setRadius(radius / PIXELS_PER_METRE);
        shape.setPosition(localPoint(body, x, y));
        return createFixture(body, owner, shape, density, friction, restitution);
    }

    /**
     * A convex shape around the opaque pixels of the image, scaled, of 8 vertices at most. An image
     * with no opaque pixel gets a box of its size.
     */
    public Fixture rBodyCreateShapeFixture(Body body, CRunMBase owner, int x, int y, short image, float density, float friction, float restitution, float scaleX, float scaleY)
    {
        CImage img = rh.rhApp.imageBank.getImageFromHandle(image);
        int w = img.getWidth(), h = img.getHeight();
        Vector2 centre = localPoint(body, x, y);
        FloatArray corners = new FloatArray();
        for (int py = 0; py < h; py++) {
            // The first and last opaque pixels of a row are all that the hull needs
            int first = 0, last = w - 1;
            while (first < w && (img.bitmap.getRGB(first, py) >>> 24) == 0)
                first++;
            while (last > first && (img.bitmap.getRGB(last, py) >>> 24) == 0)
                last--;
            if (first == w)
                continue;
            for (int px : new int[] {first, last + 1})
                for (int cy : new int[] {py, py + 1})
                    corners.addAll((px - w / 2.0f) * scaleX / PIXELS_PER_METRE + centre.x, -(cy - h / 2.0f) * scaleY / PIXELS_PER_METRE + centre.y);
        }
        if (corners.size == 0)
            return rBodyCreateBoxFixture(body, owner, x, y, (int)(w * scaleX), (int)(h * scaleY), density, friction, restitution);
        // The hull closes on its first point, which is left out
        FloatArray hull = new ConvexHull().computePolygon(corners, false);
        int n = hull.size / 2 - 1;
        int count = Math.min(n, 8);
        float[] vertices = new float[count * 2];
        for (int i = 0; i < count; i++) {
            int k = i * n / count;
            vertices[i * 2] = hull.get(k * 2);
            vertices[i * 2 + 1] = hull.get(k * 2 + 1);
        }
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
        body.applyLinearImpulse(polar(impulse, angle), body.getWorldCenter(), true);
    }

    public void rBodyApplyAngularImpulse(Body body, float impulse)
    {
        body.applyAngularImpulse(impulse, true);
    }

    /** The force stays in force, frame after frame, until rBodyStopForce. */
    public void rBodyApplyForce(Body body, float force, float angle)
    {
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
        def.initialize(body1, body2, new Vector2(body1.getPosition()).add(x / PIXELS_PER_METRE, y / PIXELS_PER_METRE), body2.getPosition());
        def.frequencyHz = frequency;
        def.dampingRatio = elasticity;
        m_world.createJoint(def);
    }

    /**
     * A joint named name between the owner's body and the body of the object named objectName,
     * anchored at the owner's position for anchor 0 and at the other's otherwise. Type 1 is
     * revolute (a, b: angle limits in radians), 2 distance (a: frequency, b: damping ratio), 3
     * prismatic along the owner's angle (a, b: translation limits in pixels).
     */
    public void rJointCreate(CRunMBase owner, short type, short anchor, String name, String objectName, float a, float b)
    {
        Array<Body> bodies = new Array<Body>();
        m_world.getBodies(bodies);
        Body other = null;
        for (Body body : bodies) {
            if (body != owner.m_body && body.getUserData() instanceof CRunMBase && ((CRunMBase)body.getUserData()).ho.hoName.equals(objectName))
                other = body;
        }
        if (other == null)
            return;
        Body mine = owner.m_body;
        Vector2 at = (anchor == 0 ? mine : other).getPosition();
        JointDef def;
        switch (type) {
            case 1: {
                RevoluteJointDef revolute = new RevoluteJointDef();
                revolute.initialize(mine, other, at);
                revolute.enableLimit = true;
                revolute.lowerAngle = a;
                revolute.upperAngle = b;
                def = revolute;
                break;
            }
            case 2: {
                DistanceJointDef distance = new DistanceJointDef();
                distance.initialize(mine, other, mine.getPosition(), other.getPosition());
                distance.frequencyHz = a;
                distance.dampingRatio = b;
                def = distance;
                break;
            }
            case 3: {
                PrismaticJointDef prismatic = new PrismaticJointDef();
                prismatic.initialize(mine, other, at, polar(1.0f, rBodyGetAngle(mine)));
                prismatic.enableLimit = true;
                prismatic.lowerTranslation = a / PIXELS_PER_METRE;
                prismatic.upperTranslation = b / PIXELS_PER_METRE;
                def = prismatic;
                break;
            }
            default:
                return;
        }
        m_world.createJoint(def).setUserData(name);
    }
}
