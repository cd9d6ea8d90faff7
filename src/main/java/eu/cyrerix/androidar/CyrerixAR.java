/*
 * Bridges an Android activity to a native marker and markerless tracker, mostly through one shared
 * instance reached by getInstance. Initialise must run first: it stores the context, creates the
 * head tracker and the CameraPreviewAndRender renderer, lists the camera indexes, and calls native
 * Init. The camera runs between startCamera and stopCamera. Each frame goes through ProcessFrame,
 * which refreshes the gyro quaternion for markerless tracking before handing the image to
 * nProcessFrame. Enabled tracking methods are kept as a bit mask that is passed with every frame.
 * The gyro orientation is written by updateGyro and read by updateArbi under this object's lock.
 */
package eu.cyrerix.androidar;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import com.google.vrtoolkit.cardboard.sensors.HeadTracker;
import com.jme3.math.FastMath;
import com.jme3.math.Matrix4f;
import com.jme3.math.Vector3f;

import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * Java side of the native Cyrerix plugin. One shared instance, reached through getInstance, owns the
 * camera, the head tracker and the calls into the native tracker.
 */
public class CyrerixAR
{
    /**
     * Runs when the class is first initialised, so both native libraries are loaded before any
     * native method below is called; if either load fails, class initialisation throws
     * UnsatisfiedLinkError.
     */
    static
    {
        System.loadLibrary("CyrerixPlugin");
        System.loadLibrary("CyrerixCV");
    }

    private HeadTracker m_HeadTracker;
    /**
     * Latest head-tracker rotation. It is null until updateGyro first runs, which is the case
     * updateArbi checks for.
     */
    private com.jme3.math.Quaternion mGyroOrientation;

    int m_ScreenHeight;
    int m_ScreenWidth;

    /**
     * Tracking frame-rate state, kept by UpdateTrackingFrameRate: frames and milliseconds counted
     * since the last rate was computed, and the time of the previous call.
     */
    public float   m_Tracking_FrameRate;
    public long    m_Tracking_NumberFrames;
    public float   m_Tracking_Rate;
    public long    m_Tracking_LastSystemTimeMS;

    /**
     * These are bit positions, not masks: EnableTrackingMethod shifts 1 by them, so STANDARD is
     * mask 2 and MARKERLESS is mask 4.
     */
    public final static int TRACKER_METHOD_STANDARD = 1;
    public final static int TRACKER_METHOD_MARKERLESS = 2;

    private static CyrerixAR m_Instance = null;
    private ArrayList<Integer>        m_aiCameraIndexes = new ArrayList<Integer>();
    private Camera                m_Camera;
    private CameraPreviewAndRender    m_CameraPreviewAndRender;
    private Context               m_Context;
    private Activity              m_Activity;

    public  boolean               m_ProcessingFrame = false;
    public  boolean               m_DoProcessFrameAsAsync = true;
    private int                   m_DeviceOrientation;

    /**
     * Bit mask of enabled tracking methods, sent with each frame to nProcessFrame.
     */
    private int                        m_iActiveTrackingMethods;
    
    public CyrerixAR() {
        // Each construction replaces the shared instance that getInstance returns.
        m_Instance = this;
    }


    public void updateGyro()
    {
        float [] headView = new float[16];

        // Needs Initialise to have created m_HeadTracker. The 16 floats form a 4x4 matrix, and
        // only its rotation is kept, as a quaternion.
        m_HeadTracker.getLastHeadView(headView, 0);

        Matrix4f mat = new Matrix4f(headView);
        com.jme3.math.Quaternion q = mat.toRotationQuat();

        synchronized (this) {

            // The lock pairs with the read in updateArbi, so that method sees either the old
            // quaternion or the new one.
            mGyroOrientation = q;
        }
    }

    public void updateArbi( float frameTime )
    {
        com.jme3.math.Quaternion tempQuat;

        // Get the gyro quaternion safely
        synchronized (this)
        {
            // A local snapshot is taken, so updateGyro can replace the field while the native call
            // below runs.
            tempQuat = mGyroOrientation;
        }

        if ( tempQuat != null )
        {
            // nGetArbi returns the ARBI position in [0..2] and the floor position in [7..9]
            float[] fResults = nGetArbi(tempQuat.getX(), tempQuat.getY(), tempQuat.getZ(), tempQuat.getW(), frameTime );

            // Rotate the gyro orientation 180 degrees about Z, then 180 degrees about X
            com.jme3.math.Quaternion qPhoneToArbi = new com.jme3.math.Quaternion();
            qPhoneToArbi.fromAngleAxis(FastMath.PI, Vector3f.UNIT_Z);
            // jME's multLocal right-multiplies in place, so the result is Rz(PI) * gyro * Rx(PI).
            qPhoneToArbi.multLocal(tempQuat);
            com.jme3.math.Quaternion qXRot = new com.jme3.math.Quaternion();
            qXRot.fromAngleAxis(FastMath.PI, Vector3f.UNIT_X);
            qPhoneToArbi.multLocal(qXRot);

            // The X and Z of the position are negated; the floor position below is copied
            // unchanged.
            mArbiPosition.set( -fResults[0], fResults[1], -fResults[2]);
            mArbiOrientation.set(qPhoneToArbi.getX(), qPhoneToArbi.getY(), qPhoneToArbi.getZ(), qPhoneToArbi.getW() );

            // The floor uses the same orientation as ARBI
            mFloorPosition.set( fResults[7], fResults[8], fResults[9] );
            mFloorOrientation.set(qPhoneToArbi.getX(), qPhoneToArbi.getY(), qPhoneToArbi.getZ(), qPhoneToArbi.getW() );
        }
        else
        {
            // Position reset
            mArbiPosition.set(0.0f, 0.0f, 0.0f);

            // Orientation reset
            mArbiOrientation.set(0.0f, 0.0f, 0.0f, 1.0f);

            // Only the position and orientation are reset here; the floor values keep their
            // previous contents.
            Log.e("Cyrerix","Failed to get Gyro Data. Does your device have a working Gyroscope?");
        }

    } // end updateArbi


    public void ProcessFrame(byte[] data, int width, int height, int imageQuality, int trackingMethod)
    {
        // Display the watermark only on the free version
        if ( CyrerixAR.getInstance().isFree() )
        {
            // Self-correct any change in orientation
            if ( m_DeviceOrientation != getOrientation() )
            {
                // The orientation is checked on every free-version frame, so a rotation is picked
                // up on the next frame, and the watermark matrices are rebuilt only when it
                // changes.
                m_DeviceOrientation = getOrientation();

                // Trigger the watermark matricies to update
                CyrerixAR.getInstance().nUpdateWatermarkMatricies( m_DeviceOrientation );
            }

            CyrerixAR.getInstance().nRenderWatermark(10);
        }

        // Update gyro data for the markerless tracker
        if ((trackingMethod & (1 << TRACKER_METHOD_MARKERLESS)) != 0)
        {
            updateGyro();
            // updateGyro has just assigned mGyroOrientation, so it holds the current head-tracker
            // rotation.
            float [] fGyroQuaternion = { mGyroOrientation.getX(), mGyroOrientation.getY(), mGyroOrientation.getZ(), mGyroOrientation.getW() };
            nSetSensedOrientation( fGyroQuaternion );
        }

        // Forward the image (and gyro if set above) to the tracker
        nProcessFrame(data, width, height, imageQuality, trackingMethod);
    }

    private int getOrientation() {
        // Goes through the shared instance's context, so the method only works after Initialise
        // has stored it. Rotations map to 0→1, 180→2, 270→3 and 90→4; any other value gives 0.
        switch (((WindowManager) CyrerixAR.getInstance().getM_Context().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_0:
                return 1;
            case Surface.ROTATION_90:
                return 4;
            case Surface.ROTATION_180:
                return 2;
            case Surface.ROTATION_270:
                return 3;
        }
        return 0;
    }

    public static CyrerixAR getInstance() {
        // Creates an instance lazily with no lock, but the instance has no context until
        // Initialise is called on it.
        if (m_Instance == null) {
            m_Instance = new CyrerixAR();
        }
        return m_Instance;
    }

    public boolean Initialise( Activity activity ) {
        Log.d("Cyrerix", "CyrerixAR initialise called");

        m_Context = activity;
        m_Activity = activity;

        // Reads the decor view's current size, which is 0 if the view has not been laid out yet.
        m_ScreenHeight = activity.getWindow().getDecorView().getHeight();
        m_ScreenWidth = activity.getWindow().getDecorView().getWidth();


        // MarkerLess / Gyro
        m_HeadTracker = new HeadTracker( m_Context );

        m_Tracking_FrameRate = 0.0f;
        m_Tracking_NumberFrames = 0;
        m_Tracking_Rate = 0.0f;
        // The first UpdateTrackingFrameRate interval is measured from this moment.
        m_Tracking_LastSystemTimeMS = System.currentTimeMillis( );

        // m_Context is assigned above, and getOrientation reads it through getInstance, so this
        // line depends on that order.
        m_DeviceOrientation = getOrientation();

        if (m_Context != null) {
            // Without a camera feature the index list stays empty, so startCamera ignores every
            // index.
            if (m_Context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                getCameraIndexes();
            }
            m_CameraPreviewAndRender = new CameraPreviewAndRender();
            if (m_CameraPreviewAndRender != null) {
                m_CameraPreviewAndRender.initialise(m_Context);
            }
        }

        // The return value is the native Init result; the Java setup above runs whether it
        // succeeds or not.
        return Init();
    } // end Initialise

    public void Deinitialise() {
        // The renderer is shut down first; stopCamera then releases the camera and stops head
        // tracking, and native Deinit runs last.
        if (m_CameraPreviewAndRender != null) {
            m_CameraPreviewAndRender.deinitialise();
        }
        stopCamera();
        Deinit();
    }

    public void startCamera(int cameraIndex, int width, int height) {
        // The index selects a position in m_aiCameraIndexes, and an out-of-range index opens
        // nothing. Head tracking still starts in that case.
        if (cameraIndex > -1 && cameraIndex < m_aiCameraIndexes.size()) {
            // A camera still open from an earlier start is stopped and released first
            stopCamera();
            setCameraFromIndex(m_aiCameraIndexes.get(cameraIndex), width, height);
        }
        m_HeadTracker.startTracking();

    }

    public void stopCamera() {
        Log.d("Cyrerix", "stopCamera() called");
        if (m_CameraPreviewAndRender != null) {
            // The renderer stops using the camera before releaseCamera frees it.
            m_CameraPreviewAndRender.StopCamera();
        }
        releaseCamera();

        Log.d("Cyrerix", "stopCamera() finished");

        m_HeadTracker.stopTracking();
    }

    public int[] getCameraResolution() {
        // Returns {0, 0} when no renderer exists.
        int ret[] = {0,0};
        if (m_CameraPreviewAndRender != null) {
            ret[0] = m_CameraPreviewAndRender.getWidth();
            ret[1] = m_CameraPreviewAndRender.getHeight();
        }
        return ret;
    }

    public int getTextureHandle() {
        return m_CameraPreviewAndRender != null	? m_CameraPreviewAndRender.getTextureHandle() : 0;
    }

    public float getCameraDisplayFrameRate() {
        return m_CameraPreviewAndRender != null	? m_CameraPreviewAndRender.getCameraDisplayFrameRate() : 0.0f;
    }

    public float getTrackerFrameRate( )
    {
        return m_Tracking_FrameRate;   
    }

    public int GetActiveTrackerMedthods()
    {
        return m_iActiveTrackingMethods;
    }

    public void setProcessingFrame( boolean processingFrame ) {
            this.m_ProcessingFrame = processingFrame;
    }

    public void setProcessFrameAsAsync( boolean processFrameAsAsync ) {
        this.m_DoProcessFrameAsAsync = processFrameAsAsync;
    }

    public int GetNumberOfCameras() {
        // An empty list triggers a fresh enumeration, so a device with no cameras is queried again
        // on every call.
        if (m_aiCameraIndexes.size() == 0) {
            getCameraIndexes();
        }
        return m_aiCameraIndexes.size();
    }

    public void update() {
        if (m_CameraPreviewAndRender != null) {
            m_CameraPreviewAndRender.Update(this);
        }
    }

    public void NativeRender() {
        if (m_CameraPreviewAndRender != null) {
            m_CameraPreviewAndRender.NativeRender();
        }
    }

    public boolean render() {
        if (m_CameraPreviewAndRender != null) {
            return( m_CameraPreviewAndRender.render());
        }
        return false;
    }

    public void UpdateTrackingFrameRate( )
    {
        long curSysTime = System.currentTimeMillis();
        // Accumulates the elapsed milliseconds. Once more than 1000 have built up, frames per
        // second are computed and both counters restart. For example, with calls 100 ms apart, the
        // 11th call reaches 1100 ms and sets the rate to 11 / 1.1 = 10.
        long iTimeDiff = curSysTime - m_Tracking_LastSystemTimeMS;
        m_Tracking_LastSystemTimeMS = curSysTime;
        
        m_Tracking_NumberFrames++;
        m_Tracking_Rate += iTimeDiff;
        
        if(m_Tracking_Rate > 1000.0f) // time in ms
        {
            m_Tracking_FrameRate = (m_Tracking_NumberFrames / (m_Tracking_Rate * 0.001f));
            m_Tracking_NumberFrames  = 0;
            m_Tracking_Rate = 0.0f;
        }
    } // end UpdateTrackingFrameRate()


    /**
     * An open failure is logged and leaves m_Camera null, so SetCamera starts no preview and the
     * resolution reads {0, 0}.
     */
    private void setCameraFromIndex(int index, int width, int height) {
        try {
            m_Camera = android.hardware.Camera.open(index);
        } catch (Exception e) {
            Log.e("Cyrerix", "Camera " + index + " could not be opened", e);
        } finally {
            if (m_CameraPreviewAndRender != null) {
                m_CameraPreviewAndRender.SetCamera(m_Camera, width, height);
            }
        }
    }

    private void releaseCamera() {
        Log.d("Cyrerix", "releaseCamera() called");
        if (m_Camera != null) {
            m_Camera.release();
            m_Camera = null;
        }
    }

    private void getCameraIndexes() {
        // Replaces the list rather than adding to it, so repeated calls never duplicate entries;
        // it holds 0 to count-1.
        m_aiCameraIndexes = new ArrayList<Integer>();

        int count = android.hardware.Camera.getNumberOfCameras();
        int i;
        for (i = 0; i < count; i++) {
            m_aiCameraIndexes.add( i );
        }
    }

    public Object GetTrackable( int selectedTracker )
    {
        if (m_CameraPreviewAndRender != null)
        {
            // The renderer's list is tried first; the library is queried directly only when no
            // renderer exists.
            return m_CameraPreviewAndRender.getTrackable(selectedTracker);
        }
        else
        {
            // No renderer, so query the library directly
            return GetTrackableFromLibrary(selectedTracker);
        }
    }

    public void SetTrackingEnabled(boolean trackingEnabled) {
    	// Only set the tracking flag if the renderer has already been instantiated
        if (m_CameraPreviewAndRender != null)
        {
        		m_CameraPreviewAndRender.setTrackingEnabled(trackingEnabled);
        }
    }

    public boolean EnableTrackingMethod( int iTrackerMethod )
    {
        // Setting the same method twice leaves the mask unchanged. Enabling 1 and then 2 gives 2 |
        // 4 = 6.
        m_iActiveTrackingMethods |= ( 1 << iTrackerMethod );

        Log.d("Cyrerix", "EnableTrackingMethod m_iActiveTrackingMethods: " + m_iActiveTrackingMethods);
        return true;
    }

    public boolean DisableTrackingMethod(int iTrackerMethod )
    {
        // Clears only that method's bit; with mask 6, disabling 2 leaves 2.
        m_iActiveTrackingMethods &= ~( 1 << iTrackerMethod );   // All bits except the one we want to remove

        Log.d("Cyrerix", "DisableTrackingMethod m_iActiveTrackingMethods: " + m_iActiveTrackingMethods);

        return true;
    }

    public void ArbiTrackStart(float x, float y, float z, float ox, float oy, float oz, float w) {
        nArbiTrackStart(x, y, z, ox, oy, oz, w);
    }

    Context getM_Context() {
        return m_Context;
    }

    /**
     * Written by updateArbi on each call: the ARBI and floor poses, with one shared orientation.
     */
    private Vector3                   mArbiPosition = new Vector3();
    private Quaternion                mArbiOrientation = new Quaternion();
    private Vector3                   mFloorPosition = new Vector3();
    private Quaternion                mFloorOrientation = new Quaternion();



    public void ArbiTrackStop() {
        nArbiTrackStop();
    }

    public boolean ArbiTrackIsTracking() {
        return nArbiTrackIsTracking();
    }

    boolean isFree()
    {
        return( nIsFree());
    }

    public float GetPluginVersion()
    {
        return( nGetPluginVersion());
    }


    public boolean Init() {
        return nInit();
    }

    public void Deinit() {
        nDeinit();
    }

    public boolean AddTrackableSet(byte[] markerSet, int length) {
        return nAddTrackableSet( markerSet, length );
    }

    public boolean GetMarkerRecoveryStatus() {
        return nGetMarkerRecoveryStatus();
    }

    public void SetMarkerRecoveryStatus(boolean status) {
        nSetMarkerRecoveryStatus(status);
    }

    public int GetNumberOfTrackables() {return nGetNumberOfTrackables(); }

    public int GetNumberOfDetectedTrackables() {
        return nGetNumberOfDetectedTrackables();
    }

    public float[] GetProjectionMatrix(float nearClip, float farClip) {
        return nGetProjectionMatrix(nearClip, farClip);
    }

    public Object GetTrackableFromLibrary(int index ) {
        return nGetTrackable(index);
    }

    public void Get(float[] buffer, byte[] outBuffer) {
        nGet( buffer, outBuffer);
    }

    public void SetApiKey(byte[] key) {
        // The key bytes are decoded as UTF-8, and the package name is passed as the second
        // argument. Needs m_Context, so Initialise must come first.
        nSetApiKey(new String(key, Charset.forName("UTF-8")), m_Context.getPackageName());
    }

    public boolean GetExtensibleMarkersStatus() {
        return nGetExtensibleMarkersStatus();
    }

    public void SetExtensibleMarkers( boolean enabled) {
        nSetExtensibleMarkers( enabled );
    }

     // Cyrerix Trackable/Marker Library
    private native boolean nIsFree();
    /**
     * These native declarations are bound from the libraries loaded in the static block; each
     * wrapper above forwards its arguments unchanged.
     */
    private native float nGetPluginVersion();
    private native boolean nInit();
    private native void nDeinit();
    private native void nProcessFrame(byte[] imageData, int width, int height, int imgQuality, int trackerMethod);
    private native boolean nAddTrackableSet( byte[] markerSet, int length );
    private native boolean nGetMarkerRecoveryStatus();
    private native void nSetMarkerRecoveryStatus( boolean markerRecoveryStatus );
    private native int nGetNumberOfTrackables();
    private native int nGetNumberOfDetectedTrackables();
    private native Object nGetTrackable(int index);
    private native void nGet(float[] buffer, byte[] outBuffer);
    private native float[] nGetProjectionMatrix(float nearClip, float farClip);
    private native boolean nGetExtensibleMarkersStatus();
    private native void nSetExtensibleMarkers(boolean extensibleMarkersStatus);
    private native void nSetApiKey(String sensorData, String projectID);

    // ARBI
    private native void nArbiTrackStart(float fInitialX, float fInitialY, float fInitialZ, float fInitialRotX, float fInitialRotY, float fInitialRotZ, float fInitialRotW);
    private native void nArbiTrackStop();
    private native boolean nArbiTrackIsTracking();
    /**
     * Returns an array that updateArbi reads at indexes 0-2 and 7-9.
     */
    private native float[] nGetArbi( float x, float y, float z, float w, float frameTime );

    // Watermark
    native void nRenderWatermark(double distanceFromCamera);
    /**
     * No caller in this class; nUpdateWatermarkMatricies is called by ProcessFrame when the
     * orientation changes.
     */
    native void nInitialiseWatermark(int width, int height, int evoWatermarkXOffset, int evoWatermarkYOffset);
    native void nUpdateWatermarkMatricies(int deviceOrientation);

    // Gyro call out
    private native void nSetSensedOrientation( float[] Gyro_Data);


}
