/*
 * Stand-in for the VR SDK's head tracker, which no registry here serves: a small working
 * replacement with only the members CyrerixAR calls. It follows the game rotation vector sensor
 * and hands out the latest reading as a 4x4 rotation matrix.
 */
package com.google.vrtoolkit.cardboard.sensors;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.Matrix;

public class HeadTracker implements SensorEventListener
{
	private final SensorManager m_SensorManager;
	// Written on the sensor's thread and read on others, always under its own lock.
	private final float[] m_HeadView = new float[16];

	public HeadTracker( Context context )
	{
		m_SensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		Matrix.setIdentityM(m_HeadView, 0);
	}

	public void startTracking()
	{
		// This stub reads only the game rotation vector; the SDK tracker fuses accelerometer and
		// gyroscope.
		Sensor sensor = m_SensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
		if (sensor != null)
		{
			m_SensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	public void stopTracking()
	{
		m_SensorManager.unregisterListener(this);
	}

	public void getLastHeadView( float[] headView, int offset )
	{
		synchronized (m_HeadView)
		{
			System.arraycopy(m_HeadView, 0, headView, offset, 16);
		}
	}

	@Override
	public void onSensorChanged( SensorEvent event )
	{
		synchronized (m_HeadView)
		{
			SensorManager.getRotationMatrixFromVector(m_HeadView, event.values);
		}
	}

	@Override
	public void onAccuracyChanged( Sensor sensor, int accuracy )
	{
	}
}
