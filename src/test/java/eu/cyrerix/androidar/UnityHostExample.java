package eu.cyrerix.androidar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;

/**
 * Does the Unity host's part: makes the game's activity on a device with one camera and a
 * rotation sensor, then calls CyrerixAR once a frame as the C# side does and prints what comes
 * back. The tests join the plug-in the same way, through the helpers here.
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample
{
	/**
	 * Fourteen bytes, written into the luminance plane of each test frame.
	 */
	static final byte[] PATTERN = "CYRERIX-MARKER".getBytes();
	
	/**
	 * The game's activity on a device with a camera and a game rotation vector sensor.
	 */
	static Activity device()
	{
		// setup() takes the activity through create, start and resume.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Without this feature the camera list starts empty until it is counted.
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		// One camera at index 0, so only startCamera(0, ...) opens one.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		// HeadTracker registers a listener only when this sensor exists.
		sensors(activity).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GAME_ROTATION_VECTOR));
		return activity;
	}
	
	static org.robolectric.shadows.ShadowSensorManager sensors( Context context )
	{
		return shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
	}
	
	/**
	 * One reading of the game rotation vector sensor (x, y, z, w of the device's rotation).
	 */
	static void turnDevice( Context context, float... rotation )
	{
		SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
		// The values reach the listeners as given, without normalising.
		sensors(context).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, rotation).build());
	}
	
	/**
	 * A 640x480 NV21 camera frame whose luminance shows the pattern at column, row.
	 */
	static byte[] frame( byte[] pattern, int column, int row )
	{
		// NV21 holds 640 * 480 luminance bytes plus half as many chroma bytes, 460,800 in all,
		// zero except for the pattern.
		byte[] data = new byte[640 * 480 * 3 / 2];
		if (pattern != null)
		{
			// The offset is row * 640 + column, so (200, 120) starts at 120 * 640 + 200 = 77,000.
			// A null pattern leaves a blank frame.
			System.arraycopy(pattern, 0, data, row * 640 + column, pattern.length);
		}
		return data;
	}
	
	/**
	 * Reads a field the way Unity reads Java fields, private or not.
	 */
	static Object field( Object owner, String name ) throws Exception
	{
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}
	
	/**
	 * The camera delivers a frame to the camera that CyrerixAR opened.
	 */
	static void showFrame( CyrerixAR ar, byte[] data ) throws Exception
	{
		// The shadow calls onPreviewFrame at once, on this thread.
		shadowOf((Camera) field(ar, "m_Camera")).invokePreviewCallback(data);
	}
	
	/**
	 * Host frames until the tracker has reported a trackable, at most ten seconds.
	 */
	static Trackable trackUntilFound( CyrerixAR ar, byte[] data ) throws Exception
	{
		long deadline = System.currentTimeMillis() + 10000;
		// Compares by identity with s_Empty; on timeout, s_Empty itself is returned.
		while (ar.GetTrackable(0) == Trackable.s_Empty && System.currentTimeMillis() < deadline)
		{
			showFrame(ar, data);
			ar.render();
			ar.update();
			// Gives an asynchronous worker time to run between host frames.
			Thread.sleep(5);
		}
		return (Trackable) ar.GetTrackable(0);
	}
	
	@Test
	public void runAsUnityDoes() throws Exception
	{
		Activity activity = device();
		// The shared instance, as the host gets it; the tests make their own.
		CyrerixAR ar = CyrerixAR.getInstance();
		System.out.println("Initialise: " + ar.Initialise(activity) + ", cameras: " + ar.GetNumberOfCameras());
		ar.SetApiKey("UNITY-GAME-KEY".getBytes());
		System.out.println("Plug-in " + ar.GetPluginVersion() + ", free version: " + ar.isFree());
		System.out.println("AddTrackableSet: " + ar.AddTrackableSet(PATTERN, PATTERN.length) + ", trackables: " + ar.GetNumberOfTrackables());
		ar.EnableTrackingMethod(CyrerixAR.TRACKER_METHOD_STANDARD);
		ar.startCamera(0, 640, 480);
		ar.SetTrackingEnabled(true);
		
		Trackable trackable = trackUntilFound(ar, frame(PATTERN, 200, 120));
		int[] resolution = ar.getCameraResolution();
		System.out.println("Camera " + resolution[0] + "x" + resolution[1] + ", texture " + ar.getTextureHandle());
		System.out.println("Detected: " + ar.GetNumberOfDetectedTrackables() + ", " + trackable.getName() + " size " + trackable.getWidth() + "x" + trackable.getHeight()
			+ " at (" + trackable.getPosition().x + ", " + trackable.getPosition().y + ", " + trackable.getPosition().z + ")");
		System.out.println("Tracker frame rate: " + ar.getTrackerFrameRate());
		System.out.println("Projection: " + Arrays.toString(ar.GetProjectionMatrix(0.1f, 100f)));
		// Only one set was added, so its trackable is trackable0.
		assertEquals("trackable0", trackable.getName());
		
		// Ninety degrees about z: sin 45° and cos 45° are both about 0.7071068.
		turnDevice(activity, 0f, 0f, 0.7071068f, 0.7071068f);
		ar.ArbiTrackStart(1, 2, 3, 0, 0, 0, 1);
		ar.updateGyro();
		ar.updateArbi(1 / 60f);
		for (String pose : new String[] { "mArbiPosition", "mArbiOrientation", "mFloorPosition", "mFloorOrientation" })
		{
			Object value = field(ar, pose);
			System.out.println(pose + ": " + Arrays.toString(value instanceof Vector3 ? new float[] { ((Vector3) value).x, ((Vector3) value).y, ((Vector3) value).z }
				: new float[] { ((Quaternion) value).x, ((Quaternion) value).y, ((Quaternion) value).z, ((Quaternion) value).w }));
		}
		ar.ArbiTrackStop();
		ar.Deinitialise();
	}
}
