package eu.cyrerix.androidar;

/**
 * A position as three floats, the plug-in's own type for a trackable's pose.
 */
public class Vector3
{
	public float x, y, z;
	
	/**
	 * Java zeroes the fields, so this equals zero().
	 */
	public Vector3()
	{
		
	}
	
	public void zero()
	{
		set( 0.0f, 0.0f, 0.0f );
	}
	
	public void set( float x, float y, float z )
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
