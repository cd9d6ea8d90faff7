/*
 * Holds one tracked item's name, size, detection flag, position and orientation.
 * ProcessTrackingFrame keeps a list of these, filled from objects returned by the native library,
 * and falls back to s_Empty for an index with no entry.
 */
package eu.cyrerix.androidar;

public class Trackable
{
	private String m_Name;
	private int m_Width, m_Height;
	private boolean m_Detected;
	private Vector3 m_Position = new Vector3();
	private Quaternion m_Orientation = new Quaternion();
	/**
	 * A single shared default instance: changes made through any caller's reference are seen by
	 * every other caller.
	 */
	static public Trackable s_Empty = new Trackable();
	
	public Trackable()
	{
		m_Name = new String("");
		m_Width = 0;
		m_Height = 0;
		m_Detected = false;
		m_Position.zero();
		m_Orientation.identity();
	}
	
	public Trackable(String name, int width, int height, boolean detected, Vector3 position, Quaternion orientation)
	{
		m_Name = new String(name);
		m_Width = width;
		m_Height = height;
		m_Detected = detected;
		// The given position and orientation objects are stored as they are, so the caller and
		// this trackable share them; the setters below copy components instead.
		m_Position = position;
		m_Orientation = orientation;
	}
	
	public void setName( String name )
	{
		m_Name = new String( name );
	}
	
	public void setWidth(int newWidth )
	{
		m_Width = newWidth;
	}
	
	public void setHeight( int newHeight )
	{
		m_Height = newHeight;
	}
	
	public void setWidthHeight( int newWidth, int newHeight )
	{
		m_Width = newWidth;
		m_Height = newHeight;
	}
	
	public void setDetected( boolean detected )
	{
		m_Detected = detected;
	}
	
	public void setPosition( float x, float y, float z )
	{
		m_Position.set( x, y, z );
	}
	
	public void setPosition( Vector3 position )
	{
		m_Position.set( position.x, position.y, position.z );
	}
	
	public void setOrientation( float x, float y, float z, float w )
	{
		m_Orientation.set( x, y, z, w );
	}
	
	public void setOrientation( Quaternion orientation )
	{
		m_Orientation.set( orientation.x, orientation.y, orientation.z, orientation.w );
	}
	
	public String getName( )
	{
		return( m_Name );
	}
	
	public int getWidth()
	{
		return( m_Width );
	}
	
	public int getHeight()
	{
		return( m_Height );
	}
	
	/**
	 * Takes no argument and reads m_Detected; it is the counterpart of the overload that sets it.
	 */
	public boolean setDetected()
	{
		return( m_Detected  );
	}
	
	public Vector3 getPosition()
	{
		return( m_Position );
	}

	public Quaternion getOrientation( )
	{
		// Returns the held object itself, so changes made through it alter this trackable.
		return( m_Orientation );
	}
}
