package eu.cyrerix.androidar;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Worker that takes the latest frame left in m_Data, runs the tracker and caches detected
 * trackables for other threads. The loop ends on the first frame with detections or when
 * setRunning(false) is called.
 */
class ProcessTrackingFrame implements Runnable
{
	public byte[] m_Data;
	private byte[] m_DataForTracker;
	public int m_Width,  m_Height;
	private volatile boolean m_TrackingEnabled;
	private List<Trackable> m_Trackables = Collections.synchronizedList(new ArrayList<Trackable>());
	private volatile boolean m_Finished = false;
	private volatile boolean m_Running = true;
	
	public ProcessTrackingFrame()
	{
		
	}
	
	/**
	 * Call this before each reuse, because run leaves m_Running false and m_Finished true.
	 */
	public void setupForRun()
	{
		m_Finished = false;
		m_Running = true;
	}
	
	public void setTrackingEnabled( boolean trackingEnabled )
	{
		m_TrackingEnabled = trackingEnabled;
		
		// Cancel any results if tracking is disabled
		if (m_TrackingEnabled ==  false )
		{
			// Cleared under the list lock so it cannot interleave with UpdateTrackables or
			// getTrackable.
			synchronized (m_Trackables)
			{
				m_Trackables.clear();
			}
		}
	} // end setTrackingEnabled
	
	public boolean getTrackingEnabled( )
	{
		return( m_TrackingEnabled );
	}
	
	public Trackable getTrackable( int index )
	{
		// Adding a lock here. We don't want the list to be lost from under us whilst accessing it.
		synchronized ( m_Trackables )
		{
			if ( index < m_Trackables.size() )
			{
				return m_Trackables.get(index);
			}
		}
		
		// An index past the end returns the shared empty trackable rather than null.
		return Trackable.s_Empty;
	}
	
	public void setRunning( boolean running )
	{
		m_Running = running;
	}
	
	public boolean getFinished()
	{
		return( m_Finished );
	}
	
	public void run()
	{
		int detectCount = 0;
		while ( m_Running == true )
		{
			detectCount = 0;
			
			if ( m_Data != null)
			{
				// Copy our reference of the data
				synchronized (this)
				{
					m_DataForTracker = m_Data;
					// Clearing m_Data under the lock the camera thread writes it under means each
					// frame handed in is processed at most once, and one written after is kept for
					// the next pass.
					m_Data = null;
				}
				
				detectCount = processFrame( m_DataForTracker );
			}
			
			// If something was detected, swap the frame back out and stop
			if (detectCount > 0)
			{
				// On detection, the processed frame goes back into m_Data, unless a newer one came.
				synchronized (this)
				{
					if (m_Data == null)
					{
						m_Data = m_DataForTracker;
					}
				}
				m_DataForTracker = null;
				m_Running = false;
				Log.d("Cyrerix", "ProcessFrame in app update loop");
			}
			else
			{
				Thread.yield();
			}
		} // end 'while ( m_Running == true )'
		m_Finished = true;
	}
	
	/**
	 * Runs the tracker on one frame on the caller's thread: the worker's, or the host's when
	 * frames are not processed asynchronously. Returns how many trackables were detected.
	 */
	public int processFrame( byte[] data )
	{
		int detectCount = 0;
		
		// Process the frame as long as all the data is in there
		if (m_TrackingEnabled && data != null && m_Width > 0 && m_Height > 0 )
		{
			// Update the framerate at the rate we try to process frames
			CyrerixAR.getInstance().UpdateTrackingFrameRate();
			
			// Update gyro data for pose (position and rotation) before AR processing
			CyrerixAR.getInstance().updateGyro();
			
			// Pass the frame to the tracker
			CyrerixAR.getInstance().ProcessFrame(data, m_Width, m_Height, 0, CyrerixAR.getInstance().GetActiveTrackerMedthods() );
			
			// Get trackables
			detectCount = UpdateTrackables();
		}
		return( detectCount );
	}
	
	/**
	 * Replaces entries in place, appends new ones and trims the tail. The returned size equals the
	 * native detected count.
	 */
	public int UpdateTrackables( )
	{
		// Adding a lock here. We don't want the list to be lost from under us whilst accessing it.
		synchronized ( m_Trackables )
		{
			// Get trackables
			int i, trackableCount;
			trackableCount = CyrerixAR.getInstance().GetNumberOfDetectedTrackables();
			for (i = 0; i < trackableCount; i++)
			{
				Trackable trackable = (Trackable) CyrerixAR.getInstance().GetTrackableFromLibrary(i);
				
				// Update the instance holding the data that C# will interrogate to find out what is happening
				if (i < m_Trackables.size())
				{
					// Save the orientation
					Quaternion orient = m_Trackables.get(i).getOrientation();
					// orient still refers to the replaced object, whose values are copied into the
					// new entry below.
					m_Trackables.set(i, trackable);
					
					// If the orientation data is not valid, reset to last good orientation
					if ( trackable.getOrientation().validate() == false)
					{
						// Reset it back to a valid value
						m_Trackables.get(i).setOrientation( orient );
					}
				}
				else
				{
					// This is a new trackable not previously in the list
					m_Trackables.add(trackable);
				}
			} // end for loop
			
			// Remove trackables no longer detected
			int diff = m_Trackables.size() - trackableCount;
			for (i = diff; i > 0; i--)
			{
				// Removing at trackableCount repeatedly drops the tail. For example, size 5 and
				// count 3 gives diff 2, which removes index 3 twice.
				m_Trackables.remove(trackableCount);
			}
			
			return( m_Trackables.size() );
		}
	} // end UpdateTrackables
} // end class ProcessTrackingFrame
