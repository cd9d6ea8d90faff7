package eu.cyrerix.androidar;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;

import java.io.IOException;

/**
 * Previews the camera into a texture for the host to draw, counts the camera frame rate and hands
 * each frame to the tracking worker, on a thread of its own or on the host's.
 */
class CameraPreviewAndRender implements Camera.PreviewCallback
{
	private ProcessTrackingFrame m_ProcessTrackingFrame;
	private Thread m_TrackingThread;
	private SurfaceTexture m_SurfaceTexture;
	private Camera m_Camera;
	private int m_TextureHandle = 0;
	private int m_Width, m_Height;
	/**
	 * Set on the camera thread, cleared on the render thread.
	 */
	private volatile boolean m_NewImage = false;
	
	private float m_Camera_FrameRate;
	private long m_Camera_NumberFrames;
	private long m_Camera_StartSystemTimeMS;
	
	/**
	 * GL objects can only be made on the host's render thread, so the preview target starts
	 * detached and render attaches it to the texture.
	 */
	public void initialise( Context context )
	{
		m_ProcessTrackingFrame = new ProcessTrackingFrame();
		m_SurfaceTexture = new SurfaceTexture(false);
	}
	
	public void deinitialise()
	{
		m_SurfaceTexture.release();
		if (m_TextureHandle != 0)
		{
			GLES20.glDeleteTextures(1, new int[] { m_TextureHandle }, 0);
			m_TextureHandle = 0;
		}
	}
	
	/**
	 * For a camera that failed to open, only sets the size to 0 x 0. Otherwise previews NV21
	 * frames at the supported size nearest width x height.
	 */
	public void SetCamera( Camera camera, int width, int height )
	{
		if (camera == null)
		{
			m_Width = m_Height = 0;
			return;
		}
		
		Camera.Parameters parameters = camera.getParameters();
		Camera.Size nearest = null;
		for (Camera.Size size : parameters.getSupportedPreviewSizes())
		{
			// Score is the sum of width and height differences: for 600 x 470, 640 x 480 scores 40
			// + 10 = 50. Ties keep the first size listed.
			if (nearest == null || Math.abs(size.width - width) + Math.abs(size.height - height) < Math.abs(nearest.width - width) + Math.abs(nearest.height - height))
			{
				nearest = size;
			}
		}
		parameters.setPreviewSize(nearest.width, nearest.height);
		parameters.setPreviewFormat(ImageFormat.NV21);
		camera.setParameters(parameters);
		
		try
		{
			// On failure the camera is not kept, so Update does nothing.
			camera.setPreviewTexture(m_SurfaceTexture);
		}
		catch (IOException e)
		{
			Log.e("Cyrerix", "Camera preview texture could not be set", e);
			return;
		}
		camera.setPreviewCallback(this);
		m_Camera_NumberFrames = 0;
		m_Camera_StartSystemTimeMS = System.currentTimeMillis();
		camera.startPreview();
		
		// Kept only once previewing; Update and StopCamera go by this field.
		m_Camera = camera;
		m_Width = nearest.width;
		m_Height = nearest.height;
	}
	
	public void StopCamera()
	{
		m_ProcessTrackingFrame.setRunning(false);
		if (m_Camera != null)
		{
			// The callback goes first, so no frame arrives after the camera is dropped.
			m_Camera.setPreviewCallback(null);
			m_Camera.stopPreview();
			m_Camera = null;
		}
	}
	
	/**
	 * Camera thread. The frame is left for the worker, which takes the newest one it finds.
	 */
	@Override
	public void onPreviewFrame( byte[] data, Camera camera )
	{
		// Same rule as CyrerixAR.UpdateTrackingFrameRate: a rate once more than a second has passed
		long curSysTime = System.currentTimeMillis();
		m_Camera_NumberFrames++;
		if (curSysTime - m_Camera_StartSystemTimeMS > 1000)
		{
			// For example, 30 frames in 1200 ms give 30 * 1000 / 1200 = 25 fps.
			m_Camera_FrameRate = m_Camera_NumberFrames * 1000.0f / (curSysTime - m_Camera_StartSystemTimeMS);
			m_Camera_NumberFrames = 0;
			m_Camera_StartSystemTimeMS = curSysTime;
		}
		
		m_NewImage = true;
		
		// Size first, so the worker never sees a frame with another frame's size
		m_ProcessTrackingFrame.m_Width = m_Width;
		m_ProcessTrackingFrame.m_Height = m_Height;
		synchronized (m_ProcessTrackingFrame)
		{
			// A frame not yet taken is replaced, so a slow worker skips frames instead of queueing
			// them.
			m_ProcessTrackingFrame.m_Data = data;
		}
	}
	
	/**
	 * Host's render thread. Returns true when a new camera image was latched into the texture.
	 */
	public boolean render()
	{
		if (m_TextureHandle == 0)
		{
			int[] textures = new int[1];
			GLES20.glGenTextures(1, textures, 0);
			m_TextureHandle = textures[0];
			// Camera images reach a SurfaceTexture as an external texture, hence the OES target.
			GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, m_TextureHandle);
			m_SurfaceTexture.attachToGLContext(m_TextureHandle);
			
			CyrerixAR ar = CyrerixAR.getInstance();
			ar.nInitialiseWatermark(ar.m_ScreenWidth, ar.m_ScreenHeight, 0, 0);
		}
		
		if (m_NewImage == false)
		{
			return( false );
		}
		// Cleared before latching, so a frame arriving meanwhile raises it for the next render;
		// one update latches only the newest image.
		m_NewImage = false;
		m_SurfaceTexture.updateTexImage();
		return( true );
	}
	
	public void NativeRender()
	{
		render();
	}
	
	/**
	 * Once a host frame. Asynchronously, m_ProcessingFrame stays true while a worker run is under
	 * way, and a finished run (one that detected something) is followed by the next.
	 */
	public void Update( CyrerixAR ar )
	{
		if (m_Camera == null)
		{
			return;
		}
		
		if (ar.m_DoProcessFrameAsAsync)
		{
			if (ar.m_ProcessingFrame && m_ProcessTrackingFrame.getFinished())
			{
				ar.m_ProcessingFrame = false;
			}
			if (ar.m_ProcessingFrame == false)
			{
				ar.m_ProcessingFrame = true;
				m_ProcessTrackingFrame.setupForRun();
				// A new thread each run, as a Thread can be started only once.
				m_TrackingThread = new Thread(m_ProcessTrackingFrame);
				m_TrackingThread.start();
			}
		}
		else
		{
			byte[] data;
			synchronized (m_ProcessTrackingFrame)
			{
				data = m_ProcessTrackingFrame.m_Data;
				// Each frame is handed over once; with none since the last take, data is null and
				// passed on as it is.
				m_ProcessTrackingFrame.m_Data = null;
			}
			m_ProcessTrackingFrame.processFrame(data);
		}
	}
	
	public Trackable getTrackable( int index )
	{
		return( m_ProcessTrackingFrame.getTrackable(index) );
	}
	
	public void setTrackingEnabled( boolean trackingEnabled )
	{
		m_ProcessTrackingFrame.setTrackingEnabled(trackingEnabled);
	}
	
	public int getWidth()
	{
		return( m_Width );
	}
	
	public int getHeight()
	{
		return( m_Height );
	}
	
	public int getTextureHandle()
	{
		return( m_TextureHandle );
	}
	
	public float getCameraDisplayFrameRate()
	{
		return( m_Camera_FrameRate );
	}
}
