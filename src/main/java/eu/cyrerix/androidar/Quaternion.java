package eu.cyrerix.androidar;

/**
 * An orientation as four floats, the plug-in's own type for a trackable's pose.
 */
public class Quaternion
{
	public float x, y, z, w;
	
	public Quaternion()
	{
		// Starts as identity, which validate accepts.
		identity();
	}
	
	public void identity()
	{
		set( 0.0f, 0.0f, 0.0f, 1.0f );
	}
	
	public void set( float x, float y, float z, float w )
	{
		this.x = x;
		this.y = y;
		this.z = z;
		this.w = w;
	}
	
	/**
	 * True when all four components are finite and not all zero, so the orientation can be used.
	 */
	public boolean validate()
	{
		if ( !Float.isFinite(x) || !Float.isFinite(y) || !Float.isFinite(z) || !Float.isFinite(w) )
		{
			return( false );
		}
		// An all-zero quaternion has no direction to normalise to, so it is refused.
		return( x != 0.0f || y != 0.0f || z != 0.0f || w != 0.0f );
	}
}
