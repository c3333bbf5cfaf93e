/*
 * A SurfaceView that owns the back camera for a capture screen: it opens and configures the camera
 * when its surface changes, starts and stops the preview, drives focus, torch and flash, and hands
 * a JPEG to the CameraActivity. init(activity) must run before any surface callback, because it
 * registers this view with the holder and stores the mActivity that initCamera, orientation and
 * capture code dereference. surfaceChanged runs initCamera, adds one preview buffer and the stored
 * preview callback, then reports back to the activity. The flags cameraStopped, snapTriggered and
 * takingPicture are shared by the preview, focus and snap methods. destroy, surfaceDestroyed and
 * the JPEG callback each release the camera and null mCamera.
 */
package com.dordator.expenses;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class Preview extends SurfaceView implements SurfaceHolder.Callback {
	SurfaceHolder mHolder;
	Camera mCamera;
	Context mContext;
	CameraActivity mActivity;
	Camera.Size size;
	int afCtr = 0;
	/**
	 * Cleared by initCamera when the camera offers none of continuous-picture, auto, macro or edof
	 * focus.
	 */
	boolean autofocusAvailable = true;
	/**
	 * Starts true. startPreview clears it and stopPreview sets it, so repeated calls are no-ops.
	 * cameraFocus acts only while it is false.
	 */
	boolean cameraStopped = true;
	/**
	 * Set by snap so that further taps are ignored while a focus-then-capture sequence is pending;
	 * the snap focus callback clears it only when focusing fails.
	 */
	boolean snapTriggered = false;
	/**
	 * Set just before takePicture is issued; while it is true, cameraFocus does nothing, so no
	 * autofocus competes with the capture.
	 */
	boolean takingPicture = false;
	
	/**
	 * Installed on the camera only inside surfaceChanged, so it has to be set before the surface
	 * changes to take effect.
	 */
	private Camera.PreviewCallback mCallback = null;
	
	public Preview(Context context) {
		super(context);
	}

	public Preview(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void setPreviewCallback(Camera.PreviewCallback callBack){
		Util.writeLog("Preview: setPreviewCallback\n");
		
		mCallback = callBack;
		
		Util.writeLog("Preview: done setPreviewCallback\n");
	}
	
	/**
	 * Stops the preview before releasing. Removing the holder callback first means
	 * surfaceDestroyed will not run for this view later and try to release the camera a second
	 * time.
	 */
	public void destroy(){
		
		if (mCamera != null)
		{
			mCamera.stopPreview();
		}
		
		if (mHolder != null)
		{
			mHolder.removeCallback(this);
		}
		
		if (mCamera != null)
		{
			mCamera.release();
			mCamera = null;
		}
	}

	public void init(CameraActivity activity)
	{
		Util.writeLog("Preview: init\n");
		
		mHolder = getHolder();
		mHolder.addCallback(this);
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		// The application context is kept, while mActivity holds the activity itself for window,
		// preference and dialog access.
		mContext = activity.getApplicationContext();
 
		mActivity = activity;
		
		Util.writeLog("Preview: init done\n");
	}
	
	/**
	 * Reads the raw "focus-mode" parameter. The result is true only when a camera is open, a mode
	 * is reported, and that mode is not continuous-picture, continuous-video or fixed. For
	 * example, "auto" or "macro" gives true, so snap runs an autofocus pass before capturing,
	 * while "continuous-picture" gives false. A null camera, null parameters or a missing mode all
	 * give false.
	 */
	public boolean requiresExplicitFocus()
	{
		boolean retVal = false;
		if (mCamera != null)
		{
			Camera.Parameters params = mCamera.getParameters();
		
			if (params != null)
			{
				String focusMode = params.get("focus-mode");
				if (focusMode != null)
				{
					Util.writeLog("requiresExplicitFocus: focus-mode: " + focusMode + "\n");
					if (focusMode.contains("continuous-picture"))
						retVal = false;
					else if (focusMode.contains("continuous-video"))
						retVal = false;
					else if (focusMode.contains("fixed"))
						retVal = false;
					else
						retVal = true;
				}
			}
		}
		if (retVal)
			Util.writeLog("requiresExplicitFocus: return: true\n");
		else
			Util.writeLog("requiresExplicitFocus: return: false\n");
		return retVal;
	}
	
	/**
	 * Turning it on prefers torch and falls back to auto. Turning it off sets auto, not off. Any
	 * pending autofocus is cancelled before the change, failures are swallowed, and a fresh focus
	 * is requested afterwards either way.
	 */
	public void toggleTorch(boolean enable){
		if (mCamera != null) 
		{
			try
			 {
				 mCamera.cancelAutoFocus();

				 Camera.Parameters params = mCamera.getParameters();
				 if (params != null)
				 {
					 List<String> flashModes = params.getSupportedFlashModes();
					 if (flashModes != null)
					 {
						 if (enable == true)
						 {
							 if (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH))
							 {
								 params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
								 mCamera.setParameters(params);
							 }
							 else
							 if (flashModes.contains(Camera.Parameters.FLASH_MODE_AUTO))
							 {
								 params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
								 mCamera.setParameters(params);
							 }
						 }
						 else
						 {
							 if (flashModes.contains(Camera.Parameters.FLASH_MODE_AUTO))
							 {
								 params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
								 mCamera.setParameters(params);
							 }
						 }
					 }
				 }
			 }
			 catch(Exception e){}
			cameraFocus();
		}
	}
	
	public void initCamera(SurfaceHolder holder) throws IOException
	{
		Util.writeLog("###### Preview: initCamera\n");
		try
         {
			 Util.writeLog("Preview: Camera.open()\n");
			 String MS = android.os.Build.MANUFACTURER;
			 String MD = android.os.Build.MODEL;
			 String model = MS + " " + MD;
			 String version = android.os.Build.VERSION.RELEASE;
			 Util.writeLog("Model: " + model + " " + version + "\n");
			 // Asks for the back-facing camera only when there is more than one camera; otherwise
			 // the default camera is opened.
			 if (Camera.getNumberOfCameras() > 1)
			    mCamera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
			 else
			    mCamera = Camera.open();
			 if (mCamera != null)
			 {
				 Util.writeLog("Preview: initCamera: mCamera != null\n");
				 Camera.Parameters params = mCamera.getParameters();
				 if (params != null)
				 {
					 // Focus modes are left untouched on BB10. Elsewhere the priority is
					 // continuous-picture, then auto, then macro, then edof.
					 if (!Util.isBB10())
					 {
						 List<String> focusModes = params.getSupportedFocusModes();
						 if (focusModes != null)
						 {
							 Log.d("ABK AF", focusModes.toString());
							 if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
								 params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
			                 else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
			                     params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
			                 else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_MACRO))
							     params.setFocusMode(Camera.Parameters.FOCUS_MODE_MACRO);
			                 else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_EDOF))
							     params.setFocusMode(Camera.Parameters.FOCUS_MODE_EDOF);
							 else
								 autofocusAvailable = false;
						 }
					 }
					 
					 List<String> flashModes = params.getSupportedFlashModes();
					 if (flashModes != null)
					 {
						 // Mirrors toggleTorch, using the activity's torch_on flag, so the initial
						 // flash matches the torch state the user last chose.
						 if (mActivity.torch_on == true)
						 {
							 if (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH))
								 params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
							 else if (flashModes.contains(Camera.Parameters.FLASH_MODE_AUTO))
								 params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
						 }
						 else
						 {
						     if (flashModes.contains(Camera.Parameters.FLASH_MODE_AUTO))
						         params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
						 }
					 }
					 
					 // get copyscan mode....
					 SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
					 boolean copyscanMode = false;
					 if (sharedPrefs.getString("copyscan", "").compareTo("YES") == 0)
						 copyscanMode = true;

					 // Picks the preview size. In copyscan mode it keeps the largest area up to
					 // 480*320 whose width*10/height, truncated, lies in 13..18. For example,
					 // 480x320 gives 15 and is kept, while 640x480 is over the area cap.
					 // Otherwise, size.width is fitted to the display height minus 40 and
					 // size.height to the display width, since preview sizes are landscape and the
					 // screen is portrait. A fitting entry wins when its width and height are at
					 // least the current pick's. On a 1080x1920 display, 1920x1080 fails (1920 >
					 // 1880) and 1280x720 fits with ratio 17.
					 List<Camera.Size> sizes = params.getSupportedPreviewSizes(); 
					 int ww=0;
					 int wh=0;
					 for (Camera.Size size : sizes)
					 {
						 Util.writeLog("preview-size-values: width=" + size.width + " height=" + size.height + "\n");
						 Display display = mActivity.getWindowManager().getDefaultDisplay();
						 int display_height = display.getHeight()-40;
						 int display_width = display.getWidth();
						 int area = size.width * size.height;
						 int area1 = ww*wh;
						 int iratio = size.width*10/size.height;
						 if (copyscanMode == true)
						 {
							 if ( (area <= 480 * 320) && (area > area1) &&
									 (iratio <= 18) && (iratio >= 13)
								)
							 {
								ww = size.width;
								wh = size.height;
							 }
						 }
						 else
						 {
							 int h_dist = display_height - size.width;
							 int curr_dist = display_height - ww;
							 int h_dist1 = display_width - size.height;
							 int curr_dist1 = display_width - wh;
							 if (
								 (h_dist >= 0) && 
								 (h_dist <= curr_dist)
								)
							 {
								 if (	
									( (h_dist1 >= 0) && (h_dist1 <= curr_dist1) &&
									      (iratio <= 18) && (iratio >= 13) 
									)										
								 )
								 {
									ww = size.width;
									wh = size.height;
								 }
							 }	
						 }
					 }
					 // If no entry qualified, ww and wh are still 0 and 0x0 is passed here.
					 params.setPreviewSize(ww, wh);
					 Util.writeLog("preview-size: " + ww + " " + wh + "\n");

					 List<Camera.Size> image_sizes = params.getSupportedPictureSizes();
					 int w1=0;
					 int h1=0;
					 int ww2=0;
					 int wh2=0;
					 int ww3=0;
					 int wh3=0;
					 
					 // Sorts picture sizes under an area cap of 3072*1728 = 5,308,416 (3264*1836
					 // on BB10) into three slots by width*10/height. Ratio 13 (e.g. 1600x1200, a
					 // 4:3 size) goes to w1/h1, ratio 14..18 (e.g. 1920x1080 gives 17) goes to
					 // ww2/wh2, and anything else goes to ww3/wh3. The area check compares only
					 // against the w1/h1 slot, so the other two slots hold the last qualifying
					 // entry in list order.
					 for (Camera.Size size : image_sizes)
					 {
						 Util.writeLog("picture-size-values: width=" + size.width + " height=" + size.height + "\n");
						 int area = size.width * size.height;
						 int maxArea = 3072 * 1728;
						 int area2 = w1 * h1;
						 if (Util.isBB10())
						     maxArea = 3264 * 1836;
						 int ratio = size.width*10/size.height;
						 Util.writeLog("cmp image size: " + area + " " + maxArea + "\n");
						 Util.writeLog(" image ratio: " + ratio + "\n");
						 if ( (area <= maxArea) && (area >= area2) )
						 {
							 if (ratio == 13)
							 {
								 Util.writeLog("rat1: " + size.width + " " + size.height + "\n");
								 w1 = size.width;
								 h1 = size.height;
							 }
							 else if ( (ratio > 13) && (ratio <=18) )
							 {
								 Util.writeLog("rat2: " + size.width + " " + size.height + "\n");
								 ww2 = size.width;
								 wh2 = size.height;
							 }
							 else
							 {
								 Util.writeLog("rat3: " + size.width + " " + size.height + "\n");
								 ww3 = size.width;
								 wh3 = size.height;
							 }
						 }
					 }
					
					 // The ratio-13 slot is preferred, then 14..18, then the rest. w1/h1 are
					 // updated so the size logged and stored below is the one actually set, or 0x0
					 // if none was.
					 if ( (w1 > 0) && (h1 > 0) )
					     params.setPictureSize(w1, h1);
					 else if ( (ww2 > 0) && (wh2 > 0) )
					 {
						 params.setPictureSize(ww2, wh2);
						 w1 = ww2;
						 h1 = wh2;
					 }
					 else if ( (ww3 > 0) && (wh3 > 0) )
					 {
						 params.setPictureSize(ww3, wh3);
						 w1 = ww3;
						 h1 = wh3;
					 }

					 Util.writeLog("picture-size: " + w1 + " " + h1 + "\n");
					 // The chosen size is published through ExpensesClient's static fields and
					 // saved as a "WxH" string under "imageresolution" for other code to read.
					 ExpensesClient.imageWidth = w1;
					 ExpensesClient.imageHeight = h1;
					 SharedPreferences.Editor ed;
					 ed = sharedPrefs.edit();
					 String imageRes = w1 + "x" + h1;
					 ed.putString("imageresolution", imageRes);
					 ed.commit();
					 // rotate the captured image by 90 degrees (not on BB10 or the HTC G2)
					 if ( (!Util.isBB10() ) && (model.indexOf("HTC T-Mobile G2") == -1) )
					     params.setRotation(90);
					 params.setJpegQuality(80);
					 
					 Util.writeLog("Preview: mCamera.setParameters(params): " + params.flatten() + "\n");
					 Log.d("CameraParams", "" + params.flatten());
					 mCamera.setParameters(params);
					 Util.writeLog("Preview: mCamera.setDisplayOrientation(90)\n");
					 // Despite the log text, the display orientation comes from
					 // updateCameraOrientation, which also saves it to preferences.
					 updateCameraOrientation();
			         // Both branches attach the same holder; only the log text differs.
			         if (sharedPrefs.getString("copyscan", "").indexOf("YES") > -1)
			         {
						 Util.writeLog("Preview: mCamera.setPreviewDisplay(null)\n");
			             mCamera.setPreviewDisplay(holder);
			         }
			         else
			         {
						 Util.writeLog("Preview: mCamera.setPreviewDisplay(holder)\n");
			             mCamera.setPreviewDisplay(holder);
			         }
				 }
			 }	
          }
         catch (Exception e)
         {
        	// Any failure here, including Camera.open, is logged and swallowed, so the caller
        	// continues and mCamera may be null.
        	Util.writeLog("Preview:  initCamera Exception: " + e.toString() + "\n");
         }
		Util.writeLog("------ Preview: done initCamera\n");
	}
	
	public void surfaceCreated(SurfaceHolder holder) {
		Util.writeLog("###### Preview: surfaceCreated\n");
		// when the surface is created, no preview will be taking place....
		Util.writeLog("------ Preview: done surfaceCreated\n");
    }

    /**
     * Opens and configures the camera on every surface change; the preview itself is not started
     * here, since that is left to startPreview. If initCamera left mCamera null, the getParameters
     * call throws and the catch below skips cameraInitialized.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    	Util.writeLog("Preview: surfaceChanged\n");
    	try
        {
    		initCamera(holder);
    	 	Camera.Parameters params = mCamera.getParameters();
			Camera.Size size = params.getPreviewSize();
			// Buffer size is bits per pixel * width * height / 8. For example, NV21 (12 bits) at
			// 640x480 gives 460,800 bytes. With setPreviewCallbackWithBuffer, frames arrive only
			// while a buffer is queued, so the callback has to hand this buffer back with
			// addCallbackBuffer.
			int dataBufferSize = ImageFormat.getBitsPerPixel(params.getPreviewFormat()) * size.height
					* size.width / 8;
			mCamera.addCallbackBuffer(new byte[dataBufferSize]);

    		if (mCallback != null)
    			mCamera.setPreviewCallbackWithBuffer(mCallback);
	        
    		mActivity.cameraInitialized();
         }
        catch (Exception e)
        {
        	Util.writeLog("Preview: surfaceChanged Exception: " + e.toString() + "\n");
        }
    	Util.writeLog("Preview: done surfaceChanged\n");
    }

    /**
     * Stops and releases the camera because the surface it draws on is about to go away; errors
     * are logged so the teardown never throws out of the callback.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Surface will be destroyed when we return, so stop the preview.
    	Util.writeLog("Preview: surfaceDestroyed\n");
    	try
        {
    	   if (mCamera != null) 
           {
    		   Util.writeLog("stop preview\n");
               mCamera.stopPreview();
    		   Util.writeLog("release\n");
               mCamera.release();
		       mCamera = null;
           }
        }
        catch (Exception e)
        {
        	Util.writeLog("Preview: surfaceDestroyed Exception: " + e.toString() + "\n");
        }
    	
    	Util.writeLog("Preview: done surfaceDestroyed\n");
    }
	
    /**
     * Despite the name, it sets flash to off in copyscan mode and to auto otherwise. It tests the
     * raw "flash-mode-values" list with a substring check.
     */
    public void toggleFlash()
    {
    	Util.writeLog("Preview: toggleFlash\n");
        Camera.Parameters cp = mCamera.getParameters();
        String flashlist = cp.get("flash-mode-values");
        if (flashlist != null)
		{
			// get copyscan mode....
			SharedPreferences sharedPrefs = null;
			sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
				
			if (sharedPrefs.getString("copyscan", "").compareTo("YES") == 0)
			{
				if (flashlist.contains("off"))
	                cp.set("flash-mode", "off");
			}
			else
			{
				if (flashlist.contains("auto"))
					cp.set("flash-mode", "auto");
			}
		}
			
        try
        {
            mCamera.setParameters(cp);
        }
        catch (Exception a){}
        Util.writeLog("Preview: done toggleFlash\n");
    }
			
    public void updateCameraOrientationOld()
    {
    	if (mCamera != null)
    	{
	    	// Display orientation 0 maps to 90 degrees; every other orientation maps to 0.
	    	if (mActivity.getWindow().getWindowManager().getDefaultDisplay().getOrientation() == 0)
	    		mCamera.setDisplayOrientation(90);
	    	else
	    		mCamera.setDisplayOrientation(0);
    	}
    }
    
    /**
     * Uses the first back-facing camera's sensor orientation and subtracts the display rotation,
     * adding 360 so the value stays non-negative. With a sensor at 90: rotation 0 gives 90,
     * rotation 90 gives 0, and rotation 270 gives (90-270+360)%360 = 180. The value goes to both
     * setDisplayOrientation and the "camerarotation" preference. If there is no back camera,
     * nothing changes.
     */
    public void updateCameraOrientation()
    {
    	if (mCamera != null)
    	{
			int numberOfCameras = Camera.getNumberOfCameras();
			int id = -1;
			for (int i =0; i < numberOfCameras; i++)
			{
				Camera.CameraInfo info = new Camera.CameraInfo();
				Camera.getCameraInfo(i, info);
				if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK)
				{
					// found it.
					id = i;
					break;
				}
			}
			if (id > -1)
			{
				Camera.CameraInfo info = new Camera.CameraInfo();
				Camera.getCameraInfo(id, info);
				int rotation = mActivity.getWindow().getWindowManager().getDefaultDisplay().getRotation();
				int degrees = 0;
				switch (rotation) {
		            case Surface.ROTATION_0: degrees = 0; break;
		            case Surface.ROTATION_90: degrees = 90; break;
		            case Surface.ROTATION_180: degrees = 180; break;
		            case Surface.ROTATION_270: degrees = 270; break;
				}
				int result = (info.orientation - degrees + 360) % 360;
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mActivity);
				SharedPreferences.Editor ed;
				ed = sp.edit();
				ed.putInt("camerarotation", result);
				ed.commit();
				mCamera.setDisplayOrientation(result);
			}
    	}
    }
    
    public void exitCamera(View view)
    {
    	Util.writeLog("###### Preview: exitCamera\n");
		mActivity.exitCamera(view);
    	Util.writeLog("------ Preview: done exitCamera\n");
    }
    
    public void stopPreview()
    {
    	Util.writeLog("###### Preview: stopPreview\n");
    	if ( (!cameraStopped) && (mCamera != null) )
    	{
    		Util.writeLog("stop preview\n");
	        mCamera.stopPreview();
    		Util.writeLog("stop preview finished\n");
	        cameraStopped = true;
    	}
    	Util.writeLog("------ Preview: done stopPreview\n");
    }
    
    public void startPreview()
    {
    	Util.writeLog("###### Preview: startPreview\n");
    	if ( (cameraStopped) && (mCamera != null) )
    	{
			Util.writeLog("start preview\n");
        	mCamera.startPreview();
    		Util.writeLog("start preview finished\n");
        	cameraStopped = false;
    	}
    	Util.writeLog("------ Preview: done startPreview\n");
    }
    
    public void takeCameraPicture()
    {
    	Util.writeLog("###### Preview: takeCameraPicture\n");
    	// Runs once the JPEG is ready. It reads the picture size before releasing, because the
    	// camera cannot be queried afterwards. It then stops the preview, releases and nulls
    	// mCamera, and passes the bytes and size to the activity.
    	Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
			
			@Override
			public void onPictureTaken(byte[] data, Camera cam) {
		    	Util.writeLog("###### Preview: onPictureTaken\n");
				int height = cam.getParameters().getPictureSize().height;
				int width = cam.getParameters().getPictureSize().width;
				Util.writeLog("Preview: onPictureTaken: width=" + width + " height=" + height + "\n");
				Util.writeLog("Preview: onPictureTaken: data=" + data.length + "\n");
				// release the camera...
				stopPreview();
				mCamera.release();
				mCamera = null;
				
				// hand the image over to the activity
				mActivity.launchImageActivity(data, width, height);
				mActivity.stopGLPreview();
			}
		};
		
		Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() {

			@Override
			public void onShutter() {
			}};
			
		Camera.PictureCallback rawCallback = new Camera.PictureCallback() {

			@Override
			public void onPictureTaken(byte[] data, Camera camera) {
			}};
		
		if (mCamera != null)
		{
			if (mCamera != null)
			{
				try
		        {
					// Order matters: the flag blocks new focus requests, the cover hides the
					// frozen preview, and the preview callback is cleared so no frames are
					// delivered during capture.
					takingPicture = true;
					// pause the preview window
					mActivity.addPreviewCover();
					stopCallback();
					Util.writeLog("take picture\n");
					mCamera.takePicture(shutterCallback, rawCallback, jpegCallback);
		        }
				catch (Exception e)
				{
		        	Util.writeLog("take picture exception: " + e.toString() + "\n");
				}
			}
		}
		Util.writeLog("Preview: done takeCameraPicture\n");
    }
    
    /**
     * Locks the camera for this process, lets CameraFocusAreas apply the rectangle, then starts a
     * focus pass, which runs only if cameraFocus's conditions hold.
     */
    public void setFocusAreas(Rect focusArea)
    {
    	mCamera.lock();
    	CameraFocusAreas.setFocusAreas(focusArea, mCamera);
    	cameraFocus();
    }
    
    /**
     * Focuses only while the preview runs, no capture is in progress, the focus mode needs
     * explicit focus, and no snap is pending. Any earlier autofocus is cancelled first, and the
     * callback only logs the result. Exceptions are swallowed.
     */
    public void cameraFocus()
    {
    	Util.writeLog("###### Preview: cameraFocus\n");
		try
		{
			if (cameraStopped == false)
			{
				if (takingPicture == false)
				{
					if (requiresExplicitFocus() == true)
					{
						if (snapTriggered == false)
						{
							mCamera.cancelAutoFocus();
							Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback(){
						         @Override
						         public void onAutoFocus(boolean success, Camera camera) {
							    	Util.writeLog("onAutoFocus: success=" + success + "\n");
								 }
							};

							if (mCamera != null)
							{
								Util.writeLog("auto focus (1)\n");
								if (mCamera != null)
								{
									Util.writeLog("Preview: starting focus\n");
									mCamera.autoFocus(autoFocusCallback);
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e){}
		Util.writeLog("------ Preview: done cameraFocus\n");
    }
    
    public void stopCallback()
    {
    	if (mCamera != null)
    		mCamera.setPreviewCallback(null);
    }
    
    /**
     * The guard makes repeated taps harmless until the pending sequence ends.
     */
    public void snap()
    {
    	Util.writeLog("###### Preview: snap\n");
    	
    	if (snapTriggered == true)
    		return;
    	
    	snapTriggered = true;
    	
    	try
        {
    		Camera.AutoFocusCallback focusCallback =  new Camera.AutoFocusCallback(){
             @Override
		     public void onAutoFocus(boolean success, Camera camera) {
		    	Util.writeLog("onAutoFocus snap: success=" + success + "\n");
		    	// The focusing dialog is dismissed whether or not focus succeeded.
		    	mActivity.removeDialog(CameraActivity.DIALOG_FOCUSING);
		        // A failed focus clears snapTriggered so the user can tap again; a successful one
		        // goes straight to capture.
		        if(success)
		        	takeCameraPicture();
		        else
		        	snapTriggered = false;
	         }
			};
				
        	if (mCamera != null) 
        	{
        		// When the mode needs explicit focus, capture waits for the autofocus result.
        		// Otherwise the calling thread sleeps 500 ms before capturing directly.
        		if (requiresExplicitFocus() == true)
        		{
					Util.writeLog("snap: cancel autofocus\n");
	        		mCamera.cancelAutoFocus();
					
	        		Util.writeLog("snap: start autofocus\n");
					mCamera.autoFocus(focusCallback);
				}
				else
				{
					Util.writeLog("snap: start take camera picture\n");
					try
					{
						Thread.sleep(500);
					}
					catch(Exception e){}
					takeCameraPicture();
				}
        	}
        }
    	catch (Exception e)
    	{
            Util.writeLog("Preview Exception: " + e.getMessage() + "\n");
    	}
        finally
        {
        	Util.writeLog("------ Preview: done snap\n");
        }
    }

    /**
     * Parses the comma-separated "preview-size-values" string of WxH entries rather than using the
     * typed size list. For an 800x480 area and the list "640x480,480x320,352x288": 640x480 exceeds
     * the cap, 480x320 (153,600) is taken, and 352x288 is smaller, so it is not taken. The result
     * stays null when nothing fits.
     */
    private Camera.Size getBestPreviewSize(int width, int height, Camera.Parameters parameters) 
    {
        List<Integer> formats = parameters.getSupportedPreviewFormats();
        Util.writeLog("Preview Area: " + width + " " + height + "\n");
        for (Integer format : formats)
        {
        	Util.writeLog("Preview Formats: " + format.intValue() + "\n");
        }
        Util.writeLog("Preview Sizes: " + parameters.get("preview-size-values") + "\n");
        String[] sizeValues = parameters.get("preview-size-values").split(",");
        Camera.Size result = null;
        for (int i = 0; i < sizeValues.length; i++)
        {
        	String[] dims = sizeValues[i].split("x");
        	int w = Integer.parseInt(dims[0]);
        	int h = Integer.parseInt(dims[1]);
        	// 320x240 is taken as soon as it is listed
        	if ( (w == 320) && (h == 240) )
        	{
        		result = mCamera.new Size(w, h);
        		break;
        	}
        	// otherwise the largest size that fits the area and is no bigger than 480x320
        	if ( (w <= width) && (h <= height) )
        	{
        		int area = w * h;
        		if (area <= 480 * 320)
        		{
        			if (result == null)
        				result = mCamera.new Size(w, h);
        			else if (area > result.width * result.height)
        			{
        				// Camera.Size fields are public, so the current best is overwritten in
        				// place instead of creating a new object.
        				result.width = w;
        				result.height = h;
        			}
        		}
        	}
        }
        return result;
    }
}
