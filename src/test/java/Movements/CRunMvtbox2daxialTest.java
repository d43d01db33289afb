/*
 * Runs the axial physics movement through CRun and its engine, then checks the results through the
 * engine's conversions or directly in Box2D. JUnit builds a new instance for each test, so every
 * test gets its own CRun, world and image bank. mvt writes the data files, add places objects
 * named o1, o2 and so on, and frames runs the frame loop. Bodies exist only after the first frame,
 * so most tests run one frame before they act.
 */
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
	/**
	 * The order of the fields in the data file; mvt writes them in this order.
	 */
	static final String FIELDS = "dirs friction gravity density restitution flags shape length elasticity frequency offsetX offsetY torque damping identifier jointType jointAnchor jointName jointObject rLower rUpper dFrequency dDamping pLower pUpper";

	/** A movement data file: the defaults, then the fields that spec sets, as "name=value ...". */
	static byte[] mvt(String spec)
	{
		// 135 bytes: one leading zero byte, two 24-byte names, three shorts and twenty ints (1 +
		// 48 + 6 + 80).
		ByteBuffer b = ByteBuffer.allocate(135).order(ByteOrder.LITTLE_ENDIAN).put((byte)0);
		// Each field appears first as empty, then with any default, then as spec gives it.
		// lastIndexOf picks the last one, so spec overrides the defaults. The leading space keeps
		// " frequency=" from matching inside " dFrequency=".
		String all = " " + FIELDS.replace(" ", "= ") + "= dirs=1 friction=20 gravity=100 density=100 restitution=20 flags=1 length=100 identifier=1 " + spec + " ";
		for (String field : FIELDS.split(" ")) {
			// The value runs up to the next space; an empty value is written as 0.
			String v = all.substring(all.lastIndexOf(" " + field + "=") + field.length() + 2).split(" ")[0];
			// Names are padded or cut to 24 bytes with zeros, which readString treats as the end
			// of the text.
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
	CRunBox2DBasePosAndAngle pos = new CRunBox2DBasePosAndAngle();

	CRunMvtbox2daxial add(String spec)
	{
		// rhNObjects is read before the object is added, so the first object is "o1" and the
		// second "o2".
		return rh.addObject("o" + rh.rhNObjects, mvt(spec), null);
	}

	void frames(int n)
	{
		for (int i = 0; i < n; i++)
			rh.frame();
	}

	@Test
	public void startPrintsEachObjectEachFrame() throws Exception
	{
		File file = File.createTempFile("swing", ".mvt");
		Files.write(file.toPath(), mvt(""));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream old = System.out;
		System.setOut(new PrintStream(out));
		CRun.main(new String[] {"3", file.getPath()});
		System.setOut(old);
		String[] lines = out.toString().split("\n");
		// One object over three frames gives three lines.
		assertEquals(3, lines.length);
		assertEquals("1 " + file.getName().replace(".mvt", "") + " x=200 y=200 angle=0.0 dir=0", lines[0]);
	}

	@Test
	public void initializeReadsEachField()
	{
		// dirs=256 sets only bit 8, and 8 × 11.25 gives the expected 90 degrees; rLower=-90 is
		// expected back as radians.
		CRunMvtbox2daxial m = add("dirs=256 friction=50 frequency=100 rLower=-90 dDamping=30 jointName=hinge jointObject=other");
		assertEquals(90.0f, m.m_angle, 0.0f);
		assertEquals(0.5f, m.m_friction, 1e-6f);
		assertEquals(3.0f, m.m_frequency, 1e-6f);
		assertEquals(-Math.PI / 2, m.m_rJointLLimit, 1e-6);
		assertEquals(0.3f, m.m_dJointDamping, 1e-6f);
		assertEquals("hinge other", m.m_jointName + " " + m.m_jointObject);
		assertSame(engine, m.m_base);
		// One of several allowed start directions
		float angle = add("dirs=" + ((1 << 4) | (1 << 12))).m_angle;
		assertTrue(angle == 45.0f || angle == 135.0f);
	}

	@Test
	public void firstMoveMakesBodyAxisAndJoint()
	{
		CRunMvtbox2daxial m = add("dirs=256 offsetX=10 torque=100 damping=50");
		assertTrue(m.move());
		assertEquals(BodyDef.BodyType.DynamicBody, m.m_body.getType());
		// Direction 8 is 90 degrees: the axis is 100 pixels below
		engine.rGetBodyPosition(m.m_bodyAxe, pos);
		assertEquals("200 300", pos.x + " " + pos.y);
		// The offset (10, 0) turned by 90 degrees
		Vector2 offset = m.m_body.getJointList().first().joint.getAnchorA().sub(m.m_body.getPosition()).scl(30);
		assertEquals("0 10", Math.round(offset.x) + " " + Math.round(offset.y));
		assertEquals(-35.0f, m.m_body.getAngularVelocity(), 1e-4f);
		// damping=50 is expected as 0.5.
		assertEquals(0.5f, m.m_body.getAngularDamping(), 1e-6f);
	}

	@Test
	public void shapesFromImage()
	{
		// Only the pixels inside the disc are opaque.
		BufferedImage ball = new BufferedImage(40, 40, BufferedImage.TYPE_INT_ARGB);
		ball.createGraphics().fillOval(0, 0, 40, 40);
		CRunMvtbox2daxial circle = rh.addObject("circle", mvt("shape=1"), ball);
		CRunMvtbox2daxial traced = rh.addObject("traced", mvt("shape=2"), ball);
		// Has no opaque pixel, so rBodyCreateShapeFixture falls back to a box.
		CRunMvtbox2daxial empty = rh.addObject("empty", mvt("shape=2"), new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB));
		frames(1);
		// A 20-pixel radius, half the image, is 20/30 metres.
		assertEquals(20.0f / 30.0f, circle.m_fixture.getShape().getRadius(), 1e-6f);
		assertEquals(8, ((PolygonShape)traced.m_fixture.getShape()).getVertexCount());
		// About the disc's area in square metres, at density 1
		assertEquals(1256.0f / 900.0f, traced.m_body.getMass(), 0.15f);
		// A 10 by 10 pixel box is 100/900 square metres.
		assertEquals(100.0f / 900.0f, empty.m_body.getMass(), 1e-4f);
	}

	@Test
	public void noEngineOfItsIdentifierMakesNothing()
	{
		// No engine has identifier 2, since the only engine has identifier 1.
		CRunMvtbox2daxial m = add("identifier=2");
		assertFalse(m.move());
		assertNull(m.m_body);
	}

	@Test
	public void eachFrameFollowsTheBody()
	{
		CRunMvtbox2daxial swinging = add("");
		CRunMvtbox2daxial plain = add("flags=0 torque=100");
		// Sixty steps of 1/60 second make one second of world time.
		frames(60);
		engine.rGetBodyPosition(swinging.m_body, pos);
		assertEquals(pos.x + " " + pos.y, swinging.ho.hoX + " " + swinging.ho.hoY);
		assertNotEquals(200, pos.x);
		// The body is expected to stay within 1.5 pixels of the 100-pixel length from its axis.
		assertEquals(100.0f, swinging.m_body.getPosition().dst(swinging.m_bodyAxe.getPosition()) * 30, 1.5f);
		assertEquals(0.0f, plain.ho.roc.rcAngle, 0.0f);
		assertEquals(plain.AngleToDir(plain.m_currentAngle), plain.ho.roc.rcDir);
		plain.ho.roc.rcScaleX = 2.0f;
		frames(1);
		// A scale of 2 on the 32 by 32 box gives 2048 square pixels, so the mass is expected to
		// follow the scale after one frame.
		assertEquals(2048.0f / 900.0f, plain.m_body.getMass(), 1e-3f);
		// rStep returns early while paused, so the body stays where it is.
		engine.m_paused = true;
		int y = swinging.ho.hoY;
		frames(5);
		assertEquals(y, swinging.ho.hoY);
	}

	@Test
	public void angleToDirectionPast360AndBelow0()
	{
		CRunMvtbox2daxial m = add("flags=0");
		m.move();
		// -11.25 / 11.25 rounds to -1, and floorMod gives 31; 371 / 11.25 is about 32.98, which
		// rounds to 33, and floorMod gives 1.
		m.setAngle(-11.25f);
		assertEquals(31, m.ho.roc.rcDir);
		m.setAngle(371.0f);
		assertEquals(1, m.getDir());
	}

	@Test
	public void jointsToANamedObject()
	{
		add("");
		// The last spec names an object that does not exist, so rJointCreate returns without
		// making a joint.
		for (String spec : new String[] {"jointType=1 rUpper=60", "jointType=2 dFrequency=4", "jointType=3 pUpper=40", "jointType=1 jointObject=nobody"})
			add("jointObject=o1 jointName=j " + spec);
		// rCreateBody queues each owner, so bodies made in frame 1 are joined by the CreateJoint
		// calls in the rStep of frame 2.
		frames(2);
		Array<Joint> joints = new Array<Joint>();
		engine.m_world.getJoints(joints);
		// Five distance joints to the axes, three joints to o1
		assertEquals(8, joints.size);
		// Only rJointCreate sets user data on a joint; the axis joints have none.
		for (Joint j : joints.select(j -> j.getUserData() != null)) {
			if (j instanceof RevoluteJoint)
				assertEquals(Math.toRadians(60), ((RevoluteJoint)j).getUpperLimit(), 1e-6);
			else if (j instanceof DistanceJoint)
				assertEquals(4.0f, ((DistanceJoint)j).getFrequency(), 1e-6f);
			else
				assertEquals(40.0f / 30.0f, ((PrismaticJoint)j).getUpperLimit(), 1e-6f);
		}
	}

	@Test
	public void setPositionMovesTheAxisToo()
	{
		CRunMvtbox2daxial m = add("gravity=0");
		frames(1);
		m.setPosition(300, 250);
		m.setXPosition(350);
		assertEquals(350, m.ho.hoX);
		engine.rGetBodyPosition(m.m_bodyAxe, pos);
		// The axis keeps its offset from the body: x is 350 less 100, and y is the earlier 250.
		assertEquals("250 250", pos.x + " " + pos.y);
	}

	@Test
	public void impulsesForcesAndTorques()
	{
		CRunMvtbox2daxial m = add("gravity=0 length=2000");
		frames(1);
		m.actionEntry(17920, 100, 90);
		assertEquals(19.0f / m.m_body.getMass(), m.m_body.getLinearVelocity().y, 1e-4f);
		m.actionEntry(18176, 100, 0);
		assertEquals(0.1f / m.m_body.getInertia(), m.m_body.getAngularVelocity(), 1e-4f);
		m.actionEntry(18432, 100, 90);
		m.actionEntry(18688, 100, 0);
		frames(10);
		// The one-argument actionEntry reads an expression without setting parameters.
		double speed = m.actionEntry(9728), spin = m.actionEntry(11008);
		m.actionEntry(19968, 0, 0);
		m.actionEntry(20224, 0, 0);
		frames(10);
		assertTrue(speed > 100.0 / 20.5);
		// After the two actions above, ten more frames are expected to leave the speed and spin as
		// they were read.
		assertEquals(speed, m.actionEntry(9728), 0.5);
		assertEquals(spin, m.actionEntry(11008), 1e-3);
	}

	@Test
	public void velocitiesReadBack()
	{
		CRunMvtbox2daxial m = add("gravity=0");
		frames(1);
		// Expected to be -1 while the body is not moving.
		assertEquals(-1.0, m.actionEntry(9984), 0.0);
		m.actionEntry(18944, 100, 135);
		assertEquals(100.0, m.actionEntry(9728), 1e-3);
		assertEquals(135.0, m.actionEntry(9984), 1e-3);
		m.actionEntry(19200, 100, 0);
		assertEquals(100.0, m.actionEntry(11008), 1e-3);
	}

	@Test
	public void materialActionsAndExpressions()
	{
		CRunMvtbox2daxial m = add("");
		frames(1);
		m.actionEntry(17408, 50, 0);
		m.actionEntry(20480, 200, 0);
		m.actionEntry(17664, 30, 0);
		m.actionEntry(20736, 40, 0);
		assertEquals(0.5f, m.m_fixture.getFriction(), 1e-6f);
		assertEquals(0.3f, m.m_fixture.getRestitution(), 1e-6f);
		assertEquals(0.4f, m.m_body.getGravityScale(), 1e-6f);
		// The default box is 1024 square pixels, so 2048/900 is twice its area in square metres.
		assertEquals(2048.0 / 900.0, m.actionEntry(10752), 1e-4);
		assertEquals("50 200 30", (int)m.actionEntry(8960) + " " + (int)m.actionEntry(9472) + " " + (int)m.actionEntry(9216));
	}

	@Test
	public void hostControls()
	{
		CRunMvtbox2daxial m = add("gravity=0");
		CRunMvtbox2daxial plain = add("flags=0");
		frames(1);
		m.setDir(8);
		frames(1);
		assertEquals(8, m.getDir());
		assertEquals(90.0f, m.getAngle(), 1e-3f);
		assertEquals(1.2345679f, plain.getAngle(), 0.0f);
		m.setSpeed(100);
		assertEquals(100.0, m.actionEntry(9728), 1e-3);
		m.setGravity(50);
		assertEquals(50, m.getGravity());
		// A gravity of 50 is expected as a gravity scale of 0.5.
		assertEquals(0.5f, m.m_body.getGravityScale(), 0.0f);
	}

	@Test
	public void fineCollisionsRecordTheCycleAndStopKeepsItsVelocity()
	{
		CRunMvtbox2daxial a = add("gravity=0 flags=5");
		CRunMvtbox2daxial b = add("gravity=0");
		CRunMvtbox2daxial c = add("gravity=0 flags=4");
		frames(1);
		// Moves a onto b, which sits at x=400.
		a.setPosition(400, 200);
		frames(1);
		assertEquals(rh.rh4EventCount, a.m_eventCount);
		assertEquals(-1, b.m_eventCount);
		assertEquals(-1, c.m_eventCount);
		for (CRunMvtbox2daxial m : new CRunMvtbox2daxial[] {a, c}) {
			m.actionEntry(18944, 100, 0);
			m.stop(false);
		}
		assertEquals(100.0, a.actionEntry(9728), 1e-3);
		assertEquals(0.0, c.actionEntry(9728), 0.0);
	}

	@Test
	public void killRemovesBodyAndAxis()
	{
		add("");
		frames(1);
		add("");
		int bodies = engine.m_world.getBodyCount();
		rh.kill();
		// Only the first object has a body and an axis; the second was added after the last frame,
		// so it has neither.
		assertEquals(bodies - 2, engine.m_world.getBodyCount());
	}
}
