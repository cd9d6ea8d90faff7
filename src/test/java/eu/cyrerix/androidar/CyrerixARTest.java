/*
 * Robolectric tests that drive CyrerixAR the way the host does, through the helpers in
 * UnityHostExample that deliver camera frames to the shadow camera, send rotation sensor readings
 * and read private fields by reflection. Each test gets a freshly initialised instance from setUp
 * and has it deinitialised in tearDown. The tests cover the camera and head tracker lifecycle,
 * preview size choice, camera and tracker frame rates, detection on the worker thread and on the
 * caller's thread, tracking method bits, gyro and arbi poses, and the calls passed straight to the
 * tracker.
 */
package eu.cyrerix.androidar;

import static eu.cyrerix.androidar.UnityHostExample.PATTERN;
import static eu.cyrerix.androidar.UnityHostExample.device;
import static eu.cyrerix.androidar.UnityHostExample.field;
import static eu.cyrerix.androidar.UnityHostExample.frame;
import static eu.cyrerix.androidar.UnityHostExample.sensors;
import static eu.cyrerix.androidar.UnityHostExample.showFrame;
import static eu.cyrerix.androidar.UnityHostExample.trackUntilFound;
import static eu.cyrerix.androidar.UnityHostExample.turnDevice;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.hardware.Camera;

import com.jme3.math.FastMath;
import com.jme3.math.Vector3f;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CyrerixARTest
{
	private Activity m_Activity;
	private CyrerixAR m_AR;
	
	@Before
	public void setUp()
	{
		m_Activity = device();
		// Each test builds its own instance instead of using getInstance, so its camera, worker
		// and sensor listener are its own.
		m_AR = new CyrerixAR();
		assertTrue(m_AR.Initialise(m_Activity));
	}
	
	@After
	public void tearDown()
	{
		m_AR.Deinitialise();
	}
	
	/**
	 * Reached by reflection so tests can read the renderer's private worker thread and timing
	 * fields.
	 */
	private Object renderer() throws Exception
	{
		return field(m_AR, "m_CameraPreviewAndRender");
	}
	
	/**
	 * The set is added and the method enabled before the camera starts, and tracking is enabled
	 * last; trackUntilFound then runs host frames for up to ten seconds.
	 */
	private Trackable startAndTrack( int method, byte[] data ) throws Exception
	{
		m_AR.AddTrackableSet(PATTERN, PATTERN.length);
		m_AR.EnableTrackingMethod(method);
		m_AR.startCamera(0, 640, 480);
		m_AR.SetTrackingEnabled(true);
		Trackable trackable = trackUntilFound(m_AR, data);
		// A run ends on its first detection; let it end before the test hands in more frames
		((Thread) field(renderer(), "m_TrackingThread")).join(10000);
		return trackable;
	}
	
	@Test
	public void startListsTheCameraAndDeinitialiseStopsTheWorkerPreviewAndHeadTracker() throws Exception
	{
		assertEquals(1, m_AR.GetNumberOfCameras());
		m_AR.startCamera(0, 640, 480);
		// Asynchronous processing is expected by default, so this update starts a worker; without
		// it m_TrackingThread stays null and join below would throw.
		m_AR.update();
		Camera camera = (Camera) field(m_AR, "m_Camera");
		Thread worker = (Thread) field(renderer(), "m_TrackingThread");
		assertTrue(shadowOf(camera).isPreviewing());
		assertTrue(sensors(m_Activity).hasListener((android.hardware.SensorEventListener) field(m_AR, "m_HeadTracker")));
		
		// tearDown calls Deinitialise again after this, so a second call has to be tolerated.
		m_AR.Deinitialise();
		worker.join(10000);
		assertFalse(worker.isAlive());
		assertFalse(shadowOf(camera).isPreviewing());
		assertTrue(sensors(m_Activity).getListeners().isEmpty());
	}
	
	@Test
	public void cameraFramePreviewsAtTheNearestSizeAndRendersOnceIntoTheTexture() throws Exception
	{
		// SetCamera takes the supported size with the least summed width and height difference;
		// 640x480 is 40 + 10 = 50 away from 600x470, and the test expects it to win.
		m_AR.startCamera(0, 600, 470);
		// The texture is only made on the first render, since GL objects belong to the render
		// thread.
		assertEquals(0, m_AR.getTextureHandle());
		showFrame(m_AR, frame(null, 0, 0));
		assertArrayEquals(new int[] { 640, 480 }, m_AR.getCameraResolution());
		assertTrue(m_AR.render());
		// render clears the new-image flag, so without another frame the second call latches
		// nothing.
		assertFalse(m_AR.render());
		assertNotEquals(0, m_AR.getTextureHandle());
		
		// The camera rate reads 0 until more than a second of frames has passed
		assertEquals(0.0f, m_AR.getCameraDisplayFrameRate(), 0.0f);
		java.lang.reflect.Field start = renderer().getClass().getDeclaredField("m_Camera_StartSystemTimeMS");
		start.setAccessible(true);
		// Moving the start back 2000 ms makes the next frame the second since startPreview over
		// about 2000 ms: 2 * 1000 / 2000 = 1.0, with 0.2 of slack for the elapsed milliseconds.
		start.setLong(renderer(), System.currentTimeMillis() - 2000);
		showFrame(m_AR, frame(null, 0, 0));
		assertEquals(1.0f, m_AR.getCameraDisplayFrameRate(), 0.2f);
	}
	
	@Test
	public void cameraIndexOutOfRangeOrUncountedOpensNoCamera() throws Exception
	{
		m_AR.startCamera(1, 640, 480);
		assertEquals(null, field(m_AR, "m_Camera"));
		assertArrayEquals(new int[] { 0, 0 }, m_AR.getCameraResolution());
		
		// Without the back camera feature the list starts empty, and counting fills it
		m_AR.Deinitialise();
		// The first instance is deinitialised before being replaced, so tearDown only has the new
		// one to clean up.
		shadowOf(m_Activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
		m_AR = new CyrerixAR();
		m_AR.Initialise(m_Activity);
		m_AR.startCamera(0, 640, 480);
		assertEquals(null, field(m_AR, "m_Camera"));
		assertEquals(1, m_AR.GetNumberOfCameras());
	}
	
	@Test
	public void trackingFindsTheSecondSetOnEitherThreadTrimsAndDropsResults() throws Exception
	{
		// Added before PATTERN, which is why the detected trackable is named trackable1.
		m_AR.AddTrackableSet("ANOTHER-SET".getBytes(), 11);
		assertFalse(m_AR.AddTrackableSet(PATTERN, 0));
		Trackable trackable = startAndTrack(CyrerixAR.TRACKER_METHOD_STANDARD, frame(PATTERN, 123, 45));
		assertEquals(2, m_AR.GetNumberOfTrackables());
		assertEquals(1, m_AR.GetNumberOfDetectedTrackables());
		assertEquals("trackable1", trackable.getName());
		assertEquals(123.0f, trackable.getPosition().x, 0.0f);
		assertEquals(45.0f, trackable.getPosition().y, 0.0f);
		// The results hold only detected trackables, so index 1 is empty with one detection.
		assertSame(Trackable.s_Empty, m_AR.GetTrackable(1));
		
		// In synchronous mode update takes and clears the latest frame on this thread, so each
		// update consumes exactly the frame shown before it.
		m_AR.setProcessFrameAsAsync(false);
		showFrame(m_AR, frame(null, 0, 0));
		m_AR.update();
		assertEquals(0, m_AR.GetNumberOfDetectedTrackables());
		assertSame(Trackable.s_Empty, m_AR.GetTrackable(0));
		
		showFrame(m_AR, frame(PATTERN, 1, 2));
		m_AR.update();
		assertEquals("trackable1", ((Trackable) m_AR.GetTrackable(0)).getName());
		m_AR.SetTrackingEnabled(false);
		assertSame(Trackable.s_Empty, m_AR.GetTrackable(0));
	}
	
	@Test
	public void validateRejectsNonFiniteAndAllZeroOrientations()
	{
		Quaternion quaternion = new Quaternion();
		assertTrue(quaternion.validate());
		for (float bad : new float[] { Float.NaN, Float.POSITIVE_INFINITY, Float.NEGATIVE_INFINITY })
		{
			quaternion.set(0, bad, 0, 1);
			assertFalse(quaternion.validate());
		}
		// The default identity passes on w = 1; NaN and both infinities fail the finite check and
		// all zeros fail the second check.
		quaternion.set(0, 0, 0, 0);
		assertFalse(quaternion.validate());
	}
	
	@Test
	public void trackingFrameRateIsZeroUntilMoreThanASecondThenFramesPerSecond()
	{
		m_AR.m_Tracking_LastSystemTimeMS = System.currentTimeMillis() - 600;
		m_AR.UpdateTrackingFrameRate();
		assertEquals(0.0f, m_AR.getTrackerFrameRate(), 0.0f);
		m_AR.m_Tracking_LastSystemTimeMS = System.currentTimeMillis() - 600;
		m_AR.UpdateTrackingFrameRate();
		// The expected 2 / 1.2 counts the two calls as two frames over 600 + 600 ms; the first
		// stays 0 because 600 ms is not more than a second.
		assertEquals(2 / 1.2f, m_AR.getTrackerFrameRate(), 0.3f);
	}
	
	@Test
	public void trackingMethodsAreBits()
	{
		m_AR.EnableTrackingMethod(CyrerixAR.TRACKER_METHOD_STANDARD);
		// STANDARD is expected to be bit 2 and MARKERLESS bit 4; enabling one twice leaves 6, and
		// clearing STANDARD leaves 4.
		assertEquals(2, m_AR.GetActiveTrackerMedthods());
		m_AR.EnableTrackingMethod(CyrerixAR.TRACKER_METHOD_MARKERLESS);
		m_AR.EnableTrackingMethod(CyrerixAR.TRACKER_METHOD_MARKERLESS);
		assertEquals(6, m_AR.GetActiveTrackerMedthods());
		m_AR.DisableTrackingMethod(CyrerixAR.TRACKER_METHOD_STANDARD);
		assertEquals(4, m_AR.GetActiveTrackerMedthods());
	}
	
	@Test
	public void markerlessSendsTheGyroToTheTrackerAndStandardDoesNot() throws Exception
	{
		startAndTrack(CyrerixAR.TRACKER_METHOD_STANDARD, frame(PATTERN, 0, 0));
		turnDevice(m_Activity, 0.5f, 0.5f, 0.5f, 0.5f);
		m_AR.setProcessFrameAsAsync(false);
		showFrame(m_AR, frame(PATTERN, 0, 0));
		m_AR.update();
		Quaternion orientation = ((Trackable) m_AR.GetTrackable(0)).getOrientation();
		// With only STANDARD the device turn does not reach the pose, which stays at w = 1.
		assertEquals(1.0f, orientation.w, 0.0f);
		
		m_AR.EnableTrackingMethod(CyrerixAR.TRACKER_METHOD_MARKERLESS);
		showFrame(m_AR, frame(PATTERN, 0, 0));
		m_AR.update();
		orientation = ((Trackable) m_AR.GetTrackable(0)).getOrientation();
		com.jme3.math.Quaternion gyro = (com.jme3.math.Quaternion) field(m_AR, "mGyroOrientation");
		// The gyro must have moved away from identity, otherwise the equality below would pass for
		// STANDARD too.
		assertNotEquals(1.0f, gyro.getW(), 0.01f);
		assertArrayEquals(new float[] { gyro.getX(), gyro.getY(), gyro.getZ(), gyro.getW() }, new float[] { orientation.x, orientation.y, orientation.z, orientation.w }, 0.0f);
	}
	
	@Test
	public void arbiTrackTurnsTheGyroIntoArbiAndFloorPoses() throws Exception
	{
		Vector3 floor = (Vector3) field(m_AR, "mFloorPosition");
		floor.set(5, 6, 7);
		m_AR.ArbiTrackStart(1, 2, 3, 0, 0, 0, 1);
		// No camera is open yet, so the arbi pose is expected to stay zero and the preset floor
		// position to stay untouched.
		m_AR.updateArbi(1 / 60f);
		Vector3 arbi = (Vector3) field(m_AR, "mArbiPosition");
		assertArrayEquals(new float[] { 0, 0, 0, 5, 6, 7 }, new float[] { arbi.x, arbi.y, arbi.z, floor.x, floor.y, floor.z }, 0.0f);
		assertEquals(1.0f, ((Quaternion) field(m_AR, "mArbiOrientation")).w, 0.0f);
		
		m_AR.startCamera(0, 640, 480);
		// A unit rotation, since 0.01 + 0.04 + 0.09 + 0.86 = 1.
		turnDevice(m_Activity, 0.1f, 0.2f, 0.3f, (float) Math.sqrt(0.86));
		m_AR.updateGyro();
		m_AR.updateArbi(1 / 60f);
		assertTrue(m_AR.ArbiTrackIsTracking());
		// From start position (1, 2, 3) the arbi position is expected with x and z negated and the
		// floor position at the start position itself.
		assertArrayEquals(new float[] { -1, 2, -3, 1, 2, 3 }, new float[] { arbi.x, arbi.y, arbi.z, floor.x, floor.y, floor.z }, 0.0f);
		// Both orientations are expected to be the gyro turned half a turn about z on the left and
		// half a turn about x on the right.
		com.jme3.math.Quaternion expected = new com.jme3.math.Quaternion().fromAngleAxis(FastMath.PI, new Vector3f(0, 0, 1))
			.mult((com.jme3.math.Quaternion) field(m_AR, "mGyroOrientation"))
			.mult(new com.jme3.math.Quaternion().fromAngleAxis(FastMath.PI, new Vector3f(1, 0, 0)));
		for (String name : new String[] { "mArbiOrientation", "mFloorOrientation" })
		{
			Quaternion orientation = (Quaternion) field(m_AR, name);
			assertArrayEquals(new float[] { expected.getX(), expected.getY(), expected.getZ(), expected.getW() }, new float[] { orientation.x, orientation.y, orientation.z, orientation.w }, 1e-6f);
		}
		m_AR.ArbiTrackStop();
		assertFalse(m_AR.ArbiTrackIsTracking());
	}
	
	@Test
	public void passThroughCallsReachTheTrackerAndComeBack()
	{
		m_AR.SetApiKey("SOME-KEY".getBytes());
		assertTrue(m_AR.isFree());
		assertEquals(1.0f, m_AR.GetPluginVersion(), 0.0f);
		
		m_AR.SetMarkerRecoveryStatus(true);
		assertTrue(m_AR.GetMarkerRecoveryStatus());
		assertFalse(m_AR.GetExtensibleMarkersStatus());
		m_AR.SetExtensibleMarkers(true);
		assertTrue(m_AR.GetExtensibleMarkersStatus());
		
		m_AR.AddTrackableSet(PATTERN, PATTERN.length);
		m_AR.ProcessFrame(frame(PATTERN, 7, 8), 640, 480, 0, 0);
		float[] buffer = new float[7];
		byte[] names = new byte[11];
		m_AR.Get(buffer, names);
		// Position 7, 8, 0 from the pattern's column and row, then identity orientation 0, 0, 0,
		// 1.
		assertArrayEquals(new float[] { 7, 8, 0, 0, 0, 0, 1 }, buffer, 0.0f);
		// Eleven bytes hold the ten-character name and its terminating zero.
		assertEquals("trackable0\0", new String(names));
		
		// 60 degrees vertically at the frame's 4:3
		float[] projection = m_AR.GetProjectionMatrix(1f, 3f);
		float focal = 1 / (float) Math.tan(Math.PI / 6);
		// focal = 1 / tan(30 degrees), about 1.732; [0] is focal divided by aspect 4/3; with near
		// 1 and far 3, [10] = -(3 + 1) / (3 - 1) = -2 and [14] = -2 * 3 * 1 / 2 = -3.
		assertArrayEquals(new float[] { focal * 0.75f, focal, -2f, -1f, -3f }, new float[] { projection[0], projection[5], projection[10], projection[11], projection[14] }, 1e-5f);
	}
}
