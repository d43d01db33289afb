package Movements;

import static org.junit.Assert.*;

import Extensions.CRunBox2DBase;
import Extensions.CRunBox2DBasePosAndAngle;
import Objects.CExtension;
import RunLoop.CRun;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.*;
import com.badlogic.gdx.physics.box2d.joints.*;
import com.badlogic.gdx.utils.Array;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;

public class CRunMvtbox2daxialTest
{
    static final String FIELDS = "dirs friction gravity density restitution flags shape length elasticity frequency offsetX offsetY torque damping identifier jointType jointAnchor jointName jointObject rLower rUpper dFrequency dDamping pLower pUpper";

    /** A movement data file: the defaults, then the fields that spec sets, as "name=value ...". */
    static byte[] mvt(String spec)
    {
        ByteBuffer b = ByteBuffer.allocate(135).order(ByteOrder.LITTLE_ENDIAN).put((byte)0);
        String all = " " + FIELDS.replace(" ", "= ") + "= dirs=1 friction=20 gravity=100 density=100 restitution=20 flags=1 length=100 identifier=1 " + spec + " ";
        for (String field : FIELDS.split(" ")) {
            String v = all.substring(all.lastIndexOf(" " + field + "=") + field.length() + 2).split(" ")[0];
            if (field.matches("jointName|jointObject"))
                b.put(Arrays.copyOf(v.getBytes(), 24));
            else if (field.matches("shape|jointType|jointAnchor"))
                b.putShort(v.isEmpty() ? 0 : Short.parseShort(v));
            else
                b.putInt(v.isEmpty() ? 0 : Integer.parseInt(v));
        }
        return b.array();
    }

    CRun rh = new CRun();
    CRunBox2DBase engine = (CRunBox2DBase)((CExtension)rh.rhObjectList[0]).ext;

    CRunMvtbox2daxial add(String spec)
    {
        return rh.addObject("o" + rh.rhNObjects, mvt(spec), null);
    }

    void frames(int n)
    {
        for (int i = 0; i < n; i++)
            rh.frame();
    }

    static float distance(Body a, Body b)
    {
        return a.getPosition().dst(b.getPosition()) * CRunBox2DBase.PIXELS_PER_METRE;
    }

    @Test
    public void startPrintsEachObjectEachFrame() throws Exception
    {
        File file = File.createTempFile("pendulum", ".mvt");
        Files.write(file.toPath(), mvt(""));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        System.setOut(new PrintStream(out));
        try {
            CRun.main(new String[] {"3", file.getPath()});
        } finally {
            System.setOut(old);
        }
        String[] lines = out.toString().split("\n");
        String name = file.getName().replace(".mvt", "");
        assertEquals(3, lines.length);
        assertEquals("1 " + name + " x=200 y=200 angle=0.0 dir=0", lines[0]);
        assertTrue(lines[2].startsWith("3 " + name + " x="));
    }

    @Test
    public void initializeReadsEachField()
    {
        CRunMvtbox2daxial m = add("dirs=256 friction=50 frequency=100 rLower=-90 rUpper=45 dDamping=30 jointName=hinge jointObject=other pLower=7");
        assertEquals(90.0f, m.m_angle, 0.0f);
        assertEquals(0.5f, m.m_friction, 1e-6f);
        assertEquals(3.0f, m.m_frequency, 1e-6f);
        assertEquals(-Math.PI / 2, m.m_rJointLLimit, 1e-6);
        assertEquals(Math.PI / 4, m.m_rJointULimit, 1e-6);
        assertEquals(0.3f, m.m_dJointDamping, 1e-6f);
        assertEquals(7.0f, m.m_pJointLLimit, 0.0f);
        assertEquals("hinge", m.m_jointName);
        assertEquals("other", m.m_jointObject);
        assertSame(engine, m.m_base);
        // Of several allowed start directions one is taken
        float angle = add("dirs=" + ((1 << 4) | (1 << 12))).m_angle;
        assertTrue(angle == 45.0f || angle == 135.0f);
    }

    @Test
    public void firstMoveMakesBodyAxisAndJoint()
    {
        CRunMvtbox2daxial m = add("dirs=256 offsetX=10 torque=100 damping=50");
        assertTrue(m.move());
        assertEquals(BodyDef.BodyType.DynamicBody, m.m_body.getType());
        assertEquals(BodyDef.BodyType.StaticBody, m.m_bodyAxe.getType());
        // Direction 8 is 90 degrees: the axis is 100 pixels below
        CRunBox2DBasePosAndAngle axis = new CRunBox2DBasePosAndAngle();
        engine.rGetBodyPosition(m.m_bodyAxe, axis);
        assertEquals(200, axis.x);
        assertEquals(300, axis.y);
        // The offset (10, 0) turned by 90 degrees
        Vector2 anchor = m.m_body.getJointList().first().joint.getAnchorA().sub(m.m_body.getPosition()).scl(CRunBox2DBase.PIXELS_PER_METRE);
        assertEquals(0.0f, anchor.x, 1e-3f);
        assertEquals(10.0f, anchor.y, 1e-3f);
        assertEquals(-35.0f, m.m_body.getAngularVelocity(), 1e-4f);
        assertEquals(0.5f, m.m_body.getAngularDamping(), 1e-6f);
        assertEquals(Shape.Type.Polygon, m.m_fixture.getType());
    }

    @Test
    public void shapesFromImage()
    {
        BufferedImage ball = new BufferedImage(40, 40, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < 40; y++)
            for (int x = 0; x < 40; x++)
                if ((x - 20) * (x - 20) + (y - 20) * (y - 20) <= 400)
                    ball.setRGB(x, y, 0xff000000);
        CRunMvtbox2daxial circle = rh.addObject("circle", mvt("shape=1"), ball);
        CRunMvtbox2daxial traced = rh.addObject("traced", mvt("shape=2"), ball);
        CRunMvtbox2daxial empty = rh.addObject("empty", mvt("shape=2"), new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB));
        frames(1);
        assertEquals(20.0f / CRunBox2DBase.PIXELS_PER_METRE, circle.m_fixture.getShape().getRadius(), 1e-6f);
        assertEquals(8, ((PolygonShape)traced.m_fixture.getShape()).getVertexCount());
        // About the disc's area, pi * 20 * 20 pixels, at density 1
        assertEquals(1256.0f / 900.0f, traced.m_body.getMass(), 0.15f);
        assertEquals(100.0f / 900.0f, empty.m_body.getMass(), 1e-4f);
    }

    @Test
    public void noEngineOfItsIdentifierMakesNothing()
    {
        CRunMvtbox2daxial m = add("identifier=2");
        assertFalse(m.move());
        assertNull(m.m_body);
        assertEquals(0.0, m.actionEntry(9728), 0.0);
    }

    @Test
    public void eachFrameFollowsTheBody()
    {
        CRunMvtbox2daxial swinging = add("");
        CRunMvtbox2daxial plain = add("flags=0 torque=100");
        frames(60);
        assertNotEquals(200, swinging.ho.hoX);
        assertEquals(100.0f, distance(swinging.m_body, swinging.m_bodyAxe), 1.5f);
        assertEquals(swinging.m_body.getPosition().y * -30, swinging.ho.hoY, 1.0f);
        assertEquals(0.0f, plain.ho.roc.rcAngle, 0.0f);
        assertEquals(plain.AngleToDir(plain.m_currentAngle), plain.ho.roc.rcDir);
        plain.ho.roc.rcScaleX = 2.0f;
        frames(1);
        assertEquals(2048.0f / 900.0f, plain.m_body.getMass(), 1e-3f);
        engine.m_paused = true;
        int x = swinging.ho.hoX, y = swinging.ho.hoY;
        frames(5);
        assertEquals(x, swinging.ho.hoX);
        assertEquals(y, swinging.ho.hoY);
    }

    @Test
    public void angleToDirectionPast360AndBelow0()
    {
        CRunMvtbox2daxial m = add("flags=0");
        m.move();
        m.setAngle(-11.25f);
        assertEquals(31, m.ho.roc.rcDir);
        m.setAngle(371.0f);
        assertEquals(1, m.getDir());
    }

    @Test
    public void jointsToANamedObject()
    {
        String[] specs = {"jointType=1 rLower=-30 rUpper=60", "jointType=2 dFrequency=4 dDamping=50", "jointType=3 pLower=-20 pUpper=40", "jointType=1 jointObject=nobody"};
        add("");
        for (String spec : specs)
            add("jointObject=o1 " + spec + " jointName=j");
        frames(2);
        Array<Joint> joints = new Array<Joint>();
        engine.m_world.getJoints(joints);
        // Five distance joints to the axes, three joints to o1
        assertEquals(8, joints.size);
        RevoluteJoint revolute = (RevoluteJoint)joints.select(j -> j instanceof RevoluteJoint).iterator().next();
        assertEquals(Math.toRadians(60), revolute.getUpperLimit(), 1e-6);
        assertEquals("j", revolute.getUserData());
        DistanceJoint distance = (DistanceJoint)joints.select(j -> j instanceof DistanceJoint && j.getUserData() != null).iterator().next();
        assertEquals(4.0f, distance.getFrequency(), 1e-6f);
        PrismaticJoint prismatic = (PrismaticJoint)joints.select(j -> j instanceof PrismaticJoint).iterator().next();
        assertEquals(40.0f / 30.0f, prismatic.getUpperLimit(), 1e-6f);
    }
}
