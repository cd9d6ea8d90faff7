package eu.cyrerix.androidar;

public final class R
{
	private R()
	{
	};
	
	public static final class string
	{
		public static final int app_name = 0x7f020000;
		
		private string()
		{
		}
	}
	
	public static final class mipmap
	{
		public static final int ic_launcher = 0x7f010002;
		
		private mipmap()
		{
		}
	}
	
	public static final class style
	{
		public static final int AppTheme = 0x7f030000;
		
		private style()
		{
		}
	}
}
