/*
 * Runs the receipt camera screen and returns the captured picture to the calling activity through
 * its result. initializeCamera runs from onResume and picks a layout. When OpenGL ES 2.0 is usable
 * and the "copyscan" preference is "YES", a GLLayer draws the frames; otherwise a plain Preview is
 * used. It then calls initCamera. Preview startup continues in cameraInitialized when there is no
 * GLLayer, or in glSurfaceCreated (via the handler) when there is one. Both paths reach
 * launchCameraPreview, which wires sensors, tap-to-focus and buttons. The "copyscan", "gldisabled"
 * and multipage preferences carry state across restarts, and restartActivity ends this instance
 * with RESULT_OK after any mode change or pause.
 */
package com.dordator.expenses;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("deprecation")
public class CameraActivity extends Activity implements SensorEventListener {
    /**
     * Motion threshold for onSensorChanged's scaled speed value; only a speed above 100 triggers a
     * refocus.
     */
    static final int SHAKE_THRESHOLD = 100;

    private Preview mPreview;
    final int RESULT_CLOSE_ALL = 50;
    private static final int IMAGE_CALL = 3;
    /**
     * Last light-sensor values; -1 in slot 0 marks that no light reading has arrived yet.
     */
    protected float[] last_light = {-1,0,0,0,0,0,0,0,0,0};
    protected boolean torch_on = false;

    public static final int DIALOG_FOCUSING = 1;
    public static final int DIALOG_NOFOCUS = 2;

    private float last_x;
    private float last_y;
    private float last_z;
    private float x;
    private float y;
    private float z;
    private long lastUpdate;
    RelativeLayout previewArea = null;
    /**
     * While true, shake-triggered refocusing is suppressed; it is set on exit and during saving,
     * and cleared in onStop.
     */
    boolean _backKeyPressed = false;
    AlertDialog waitDialog;
	byte[] imageData;
	int imageWidth, imageHeight;
	GLLayer glView = null;
	/**
	 * enable_copyscan means the GL path is usable on this device; copyscan_activated means that
	 * path is currently chosen.
	 */
	public boolean enable_copyscan = false, copyscan_activated = false;
	DrawingView drawingView;
	SensorManager sensorMgr;
    private static final int MSG_HANDLER_COVER = 97;
    static final int MSG_HANDLER_SURFACE_CREATED = 98;
    private static final int MSG_HANDLER_DONE = 99;
    public static final int MSG_DISABLE_GL = 100;
    private TextView coverScreen = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	// Locking orientation is skipped only on API level 26 (Android O); every other version
    	// locks first.
    	if (Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
    		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    	}

        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        boolean isTablet = getResources().getBoolean(R.bool.isTablet);

        // Tablets follow the sensor within the orientation they started in; phones end with
        // NOSENSOR, the last request made.
        if (isTablet) {
        	int orientation = getResources().getConfiguration().orientation;
        	if (orientation == Configuration.ORIENTATION_LANDSCAPE)
        		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        	else
        		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        } else {
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        }

		Util.writeLog("camera onCreate\n");
		getWindow().setWindowAnimations(android.R.style.Animation_Toast);
		try {
	        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
	        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

			// Transparent overlay on which DrawingView outlines the tapped focus area;
			// initializeCamera replaces it once a layout is set.
			drawingView = new DrawingView(this);
			ViewGroup.LayoutParams layoutParamsDrawing = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			this.addContentView(drawingView, layoutParamsDrawing);

		} catch (Exception e) {
		}
	    Util.writeLog("done camera onCreate\n");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
       // Enter, D-pad center and the hardware camera key take a picture, but only once a Preview
       // exists; otherwise they fall through to the back-key check and default handling.
       if (event.getKeyCode()==KeyEvent.KEYCODE_ENTER || event.getKeyCode()==KeyEvent.KEYCODE_DPAD_CENTER || event.getKeyCode()==KeyEvent.KEYCODE_CAMERA) {
        	if (mPreview != null) {
        		if (mPreview != null) {
        			mPreview.snap();
        		}

        		return true;
        	}
        }

        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	_backKeyPressed = true;
        	mPreview.stopPreview();
            // RESULT_FIRST_USER lets the caller tell a back-key exit apart from the cancel
            // button's RESULT_CANCELED.
            setResult(Activity.RESULT_FIRST_USER, null);
        	finish();
        	return true;
        } else {
        	return super.onKeyDown(keyCode, event);
        }
    }

    private boolean paused = false;
    
    @Override
    public void onStop() {
        super.onStop();
        if (mPreview != null) {
            mPreview.stopPreview();
        }
        if (sensorMgr != null) {
        	sensorMgr.unregisterListener(this);
        }
        Util.writeLog("###### CameraActivity onStop\n");
        // Re-enables shake focus for the next time the screen is shown.
        _backKeyPressed = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Util.writeLog("###### CameraActivity onDestroy\n");
    	
    	Util.writeLog("------ CameraActivity onDestroy\n");
    }
    
    @Override
    protected void onPause() {
    	Util.writeLog("###### CameraActivity onPause\n");

    	// GL and camera resources are released here; since paused becomes true, the next onResume
    	// restarts rather than reinitializing.
    	if (glView!=null) {
    		glView.onPause();
    		glView = null;
    	}
    	if (mPreview != null)
    		mPreview.destroy();
    	
    	paused = true;
        super.onPause();
    	Util.writeLog("------ CameraActivity done onPause\n");
    }

    @Override
    protected void onResume() {
    	Util.writeLog("###### CameraActivity onResume\n");
    	if (glView!=null) {
    		glView.onResume();
    		glView = null;
    	}
    	// After any pause, the activity finishes with RESULT_OK instead of rebuilding the camera
    	// in place; only the first resume calls initializeCamera.
    	if (paused) {
    		paused = false;
    		restartActivity();
    	} else {
    		initializeCamera();
    	}
        super.onResume();
    	Util.writeLog("------ CameraActivity done onResume\n");
    }

    public void exitCamera(View v) {
    	Util.writeLog("###### exitCamera\n");
    	_backKeyPressed = true;
    	if (mPreview != null)
    		mPreview.stopPreview();
        setResult(Activity.RESULT_CANCELED, null);
        finish();
    }
    
    ImageButton copyscan_normal, copyscan_scan;

    /**
     * Does nothing unless the GL path is usable. Otherwise it persists "copyscan"="YES" and
     * restarts, so the next initializeCamera builds the GLLayer layout.
     */
    public void switchNormalToCopyScan(View v) {
    	Util.writeLog("###### switchNormalToCopyScan\n");
    	if (enable_copyscan) {
    		copyscan_normal.setVisibility(View.VISIBLE);
    		copyscan_scan.setVisibility(View.INVISIBLE);
    		copyscan_normal.setClickable(true);
    		copyscan_scan.setClickable(false);
    		copyscan_activated = true;
    		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
    		SharedPreferences.Editor editor = settings.edit();
    		editor.putString("copyscan", "YES");
    		editor.commit();
    		restartActivity();   
       	}
    }

    public void switchCopyScanToNormal(View v) {
    	Util.writeLog("###### switchCopyScanToNormal\n");

    	// GL drawing and the frame callback are stopped before the preference is cleared, so no
    	// frame is delivered to a GLLayer being discarded.
    	if (glView!=null) {
    		glView.stopPreviews();
    		glView = null;
    	}
    	if (mPreview!=null) {
    		mPreview.stopCallback();
    		mPreview.stopPreview();
    	}
        
		copyscan_normal.setVisibility(View.INVISIBLE);
		copyscan_scan.setVisibility(View.VISIBLE);
		copyscan_normal.setClickable(false);
		copyscan_scan.setClickable(true);
		copyscan_activated = false;
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("copyscan", "");
		editor.commit();
		restartActivity();   
    	Util.writeLog("------ done switchCopyScanToNormal\n");
    }
    
    /**
     * Stops GL drawing and frame delivery but keeps glView and the layout, unlike
     * switchCopyScanToNormal.
     */
    public void stopGLPreview() {
    	Util.writeLog("###### stopGLPreview\n");
    	if (glView!=null) {
    		glView.stopPreviews();
    	}
    	if (mPreview!=null) {
    		mPreview.stopCallback();
    	}
    	Util.writeLog("------ done stopGLPreview\n");
    }

	/**
	 * Chooses between the GL ("camera") and plain ("camera_nocs") layouts, builds the preview
	 * views, updates the page label and starts camera initialization. Any exception is logged and
	 * leaves the screen partly built.
	 */
	private void initializeCamera() {
    	Util.writeLog("###### 1 initializeCamera\n");
		try {
	    	copyscan_activated = false;
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			if (settings.getString("copyscan", "").compareTo("YES")==0) {
				copyscan_activated = true;
			}
	    	enable_copyscan = false;
            // The GL path requires Util.isBB10 to be false, OpenGL ES 2.0 to be detected and
            // "gldisabled" not to be "YES"; the last is set by MSG_DISABLE_GL.
            if (Util.isBB10()==false) {
            	if (Util.detectOpenGLES20(this))
            		enable_copyscan = true;
            }

	    	if (enable_copyscan) {
				settings = PreferenceManager.getDefaultSharedPreferences(this);
				if (settings.getString("gldisabled", "").compareTo("YES")==0) {
					enable_copyscan = false;
				}
	    	}

	    	if (enable_copyscan) {
	            setContentView(R.layout.camera);

				View myview = findViewById(android.R.id.content);
		        ViewCompat.setOnApplyWindowInsetsListener(myview, new OnApplyWindowInsetsListener(){
		            public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
			            Insets systemBarsInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());
			            Insets imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime());
			            // The content is padded by the system bars, with the bottom taking the
			            // larger of the navigation bar and keyboard insets, so the buttons stay
			            // visible.
			            v.setPadding(systemBarsInsets.left, systemBarsInsets.top, systemBarsInsets.right, Math.max(systemBarsInsets.bottom, imeInsets.bottom));
			            return insets;
		           }});
				mPreview = new Preview(this);
				previewArea = (RelativeLayout)findViewById(R.id.camera_preview_area);

		    	Util.writeLog("2 detected OpenGL ES 2.0");
		    	
		    	if ( (glView==null) && (previewArea != null) ) {
		    		Util.writeLog("3 previewArea exists\n");

	    			if (copyscan_activated) {
		    	    	glView = new GLLayer(CameraActivity.this);
						// In copy-scan mode the camera Preview only needs to exist as a 1x1 view
						// to feed frames; the full-size GLLayer draws them through the preview
						// callback.
						ViewGroup.LayoutParams layoutParamsPreview = new ViewGroup.LayoutParams(1, 1);
						previewArea.addView(mPreview, layoutParamsPreview);
		    	    	if (glView!=null) {
		    		    	Util.writeLog("4 glView != null\n");
		    	    		previewArea.addView(glView, -1, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
		    	    		
		    	    		if (previewArea.indexOfChild(glView)>=0) {
		    	    			Util.writeLog("5a previewArea.addView successful\n");
		    	    		} else {
		    	    			Util.writeLog("5b previewArea.addView unsuccessful\n");
		    	    		}
		    	    		
		    	    		mPreview.setPreviewCallback(glView);
		    	    		Util.writeLog("6 mPreview.setPreviewCallback\n");
		    	    		glView.setDrawPreview(true);
		    		    	Util.writeLog("7 glView.setDrawPreview\n");
		    	    	}
	    			} else {
	    				mPreview = new Preview(this);
	    				previewArea.addView(mPreview, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
	    			}
					copyscan_normal = (ImageButton)findViewById(R.id.copyscan_normal_button);
					if (copyscan_normal==null) {
						Util.writeLog("copyscan_normal = null\n");
					} else {
						Util.writeLog("copyscan_normal != null\n");
					}
		    		Util.writeLog("8 findViewById(R.id.copyscan_normal_button)\n");
					
					copyscan_scan = (ImageButton)findViewById(R.id.copyscan_scan_button);
					if (copyscan_scan==null) {
						Util.writeLog("copyscan_scan = null\n");
					} else {
						Util.writeLog("copyscan_scan != null\n");
					}
		    		Util.writeLog("9 findViewById(R.id.copyscan_scan_button)\n");
					// Exactly one of the two mode buttons is visible and clickable: the one that
					// switches away from the current mode.
					if (copyscan_activated) {
						copyscan_normal.setVisibility(View.VISIBLE);
						copyscan_normal.setClickable(true);
						copyscan_scan.setVisibility(View.INVISIBLE);
						copyscan_scan.setClickable(false);
					} else {
						copyscan_normal.setVisibility(View.INVISIBLE);
						copyscan_normal.setClickable(false);
						copyscan_scan.setVisibility(View.VISIBLE);
						copyscan_scan.setClickable(true);
					}
		    		Util.writeLog("10 after if\n");
		    	}
			}
			
	    	// The fallback clears "copyscan" so later launches do not try to start copy-scan on a
	    	// device where it is unavailable.
	    	if (enable_copyscan==false) {
		    	Util.writeLog("no OpenGL ES 2.0 detected or no preview frame");
	            setContentView(R.layout.camera_nocs);
				previewArea = (RelativeLayout)findViewById(R.id.camera_preview_area);
	            mPreview = (Preview) findViewById(R.id.camera_preview);
	            copyscan_activated = false;
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("copyscan", "");
				editor.commit();
	    	}
			
			TextView txtPageLabel = (TextView)findViewById(R.id.page_label);
		    SharedPreferences prop = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		    // In multipage mode the label shows the next page number: 1 plus the number of
		    // ';'-separated stored files. For example, "a.jpg;b.jpg" gives Page 3; a trailing ';'
		    // adds no page because split drops trailing empty strings.
		    if (prop.getBoolean("multipage", false)) {
		    	String imgsfiles = prop.getString("multipagefiles", "");
		    	int cpage=1;
		    	if (imgsfiles.length()>0) {
		    		String[] sfiles = imgsfiles.split(";");
		    		cpage += sfiles.length;
		    	}
		    	if (txtPageLabel!=null) {
		    		txtPageLabel.setText(getResources().getString(R.string.page) + " " + cpage);
		    	}
		    } else {
		    	if (txtPageLabel!=null)
		    		txtPageLabel.setText("");
		    }

			// setContentView above discarded the overlay added in onCreate, so it is added again
			// on top of the new layout.
			drawingView = new DrawingView(this);
			ViewGroup.LayoutParams layoutParamsDrawing = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
			this.addContentView(drawingView, layoutParamsDrawing);

	    	Util.writeLog("11 call init camera\n");
	        initCamera();
	    	Util.writeLog("12 call init camera\n");
	    	
	    	Util.writeLog("------ 13 done initializeCamera\n");
		} catch (Exception ex) {
			Util.writeLog("initializeCamera Exception:" + ex.toString() + "\n");
		}
    }

    /**
     * Starts the preview directly only on the plain path; with a GLLayer present,
     * launchCameraPreview waits for glSurfaceCreated instead.
     */
    public void cameraInitialized() {
    	Util.writeLog("###### CameraActivity: cameraInitialized\n");
    	if (glView==null) {
        	Util.writeLog("CameraActivity: cameraInitialized: launchCameraPreview\n");
        	launchCameraPreview();
    	} else {
    		Util.writeLog("CameraActivity: glView must be null, did not execute launchCameraPreview\n");
    	}
    	Util.writeLog("------ CameraActivity: done cameraInitialized\n");
    }
    
    /**
     * Starts the preview and registers this activity for light events. When the Preview needs
     * explicit focus, it also registers for accelerometer events to allow shake focus. It then
     * installs tap-to-focus and the shutter and cancel handlers. Calling it twice registers the
     * listeners again.
     */
    public void launchCameraPreview() {
		Util.writeLog("###### CameraActivity: launchCameraPreview\n");
		try {
	    	if (mPreview!=null) {
				Util.writeLog("CameraActivity: launchCameraPreview: mPreview!=null\n");
				mPreview.startPreview();
	
				sensorMgr = (SensorManager) getSystemService(SENSOR_SERVICE);
				Sensor lightSensor = sensorMgr.getDefaultSensor(Sensor.TYPE_LIGHT);
		    	if (lightSensor!=null) {
		    		sensorMgr.registerListener(this, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
		    	}
	
		    	if (mPreview.requiresExplicitFocus()) {
		    		Util.writeLog("CameraActivity: launchCameraPreview: enable motion sensor\n");
		    		Sensor sensor = sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		    		if (sensor != null) {
		    			sensorMgr.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
		    		}
		    	}
	
		    	Util.writeLog("CameraActivity: launchCameraPreview: enable focus on tap\n");
				mPreview.setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
		        		if (event.getAction()==MotionEvent.ACTION_DOWN) {
		        			float x = event.getX();
		        			float y = event.getY();
		        			float touchMajor = event.getTouchMajor();
		        			float touchMinor = event.getTouchMinor();
		
		        			// Builds a rectangle around the touch point sized by the contact
		        			// ellipse: x=500, y=800, major=40, minor=20 gives
		        			// Rect(480,790,520,810).
		        			Rect touchRect = new Rect((int)(x-touchMajor/2), (int)(y-touchMinor/2),(int)(x+touchMajor/2), (int)(y+touchMinor/2));
		        			touchFocus(touchRect);
		        		}
		        		return true;
		            }
		        });
		
		    	Util.writeLog("CameraActivity: launchCameraPreview: enable add picture button\n");
		        final ImageButton btnPicture = (ImageButton) findViewById(R.id.shutter_button);
		        if (btnPicture!=null) {
		            btnPicture.setOnClickListener(new View.OnClickListener() {
		                public void onClick(View v) {
		                	if (mPreview != null) {
		            			mPreview.snap();
		            		}
		                }
		            });
		        }
	
		    	Util.writeLog("CameraActivity: launchCameraPreview: enable cancel button\n");
		        final ImageButton btnCancel = (ImageButton) findViewById(R.id.cancel_button);
		        if (btnCancel!=null) {
		        	btnCancel.setOnClickListener(new View.OnClickListener() {
		        		public void onClick(View v) {
		        			exitCamera(null);
		        		}
		        	});
		        }
	    	}
		} catch (Exception ex) {
			Util.writeLog("CameraActivity: launchCameraPreview Exception: " + ex.toString() + "\n");
		}
    	Util.writeLog("------ CameraActivity: done launchCameraPreview\n");
    }

    /**
     * Reached through MSG_HANDLER_SURFACE_CREATED once the GL surface exists; on the GL path, this
     * is where the camera preview starts.
     */
    public void glSurfaceCreated() {
    	Util.writeLog("###### 1 CameraActivity: glSurfaceCreated\n");
		try {
	    	if (mPreview!=null) {
				Util.writeLog("2 CameraActivity: glSurfaceCreated: launchCameraPreview\n");
				launchCameraPreview();
	    	}
		} catch (Exception ex) {
			Util.writeLog("CameraActivity: glSurfaceCreated Exception: " + ex.toString() + "\n");
		}
    	Util.writeLog("------ 4 CameraActivity: done glSurfaceCreated\n");
    }
    
    public void initCamera(){
    	Util.writeLog("###### CameraActivity: initCamera\n");
    	if (mPreview!=null) {
    		mPreview.init(this);
    	}
    	Util.writeLog("------ CameraActivity: done initCamera\n");
    }

    public void pictureTaken() {
    	Util.writeLog("###### CameraActivity: pictureTaken\n");
    	Util.writeLog("------ CameraActivity: done pictureTaken\n");
    }

    /**
     * Converts the tapped rectangle from overlay pixels to the -1000..1000 focus space using
     * value*2000/size-1000. On a 1080-pixel-wide overlay, left=540 maps to 0 and left=0 maps to
     * -1000. It then draws the outline and passes the result to the Preview.
     */
    public void touchFocus(Rect area){
    	Log.v("aaa","Width="+drawingView.getWidth());

    	Util.writeLog("width=" + drawingView.getWidth() + " height=" + drawingView.getHeight() + "\n");
    	Util.writeLog("left=" + area.left + " top=" + area.top + " right=" + area.right + " bottom=" + area.bottom + "\n");

        Rect targetFocusRect = new Rect(
                area.left*2000/drawingView.getWidth()-1000,
                area.top*2000/drawingView.getHeight()-1000,
                area.right*2000/drawingView.getWidth()-1000,
                area.bottom*2000/drawingView.getHeight()-1000);
        drawingView.setHaveTouch(true, area);
        drawingView.invalidate();
        mPreview.setFocusAreas(targetFocusRect);
    }

    @SuppressWarnings({ "unchecked", "unused" })
    public void onSensorChanged(SensorEvent event) {
    	int type = event.sensor.getType();
    	float[] data;

    	data = event.values.clone();
    	if (type == Sensor.TYPE_ACCELEROMETER) {
        	long curTime = System.currentTimeMillis();
        	long diffTime = (curTime - lastUpdate);

        	// Accelerometer samples are evaluated at most every 100 ms; samples in between are
        	// dropped without updating the last values.
        	if (diffTime > 100) {
        		lastUpdate = curTime;
        		x = data[SensorManager.DATA_X];
        		y = data[SensorManager.DATA_Y];
        		z = data[SensorManager.DATA_Z];

        		// Speed is the change in x+y+z divided by the elapsed ms, times 10000. For
        		// example, a change of 2.0 over 150 ms gives about 133, which is above 100 and
        		// refocuses; a change of 1.5 gives exactly 100, which does not.
        		float speed = Math.abs(x + y + z - last_x - last_y - last_z)/diffTime * 10000;
        		if (speed > SHAKE_THRESHOLD && _backKeyPressed==false) {
        			if (mPreview!=null)
        				mPreview.cameraFocus();
        		}
        		last_x = x;
        		last_y = y;
        		last_z = z;
        	}
    	} else if (type==Sensor.TYPE_LIGHT) {
    		if (data.length>0) {
    			// On the first light reading, the torch is switched off unless the value lies
    			// strictly between -1 and 5 lux. For example, a first reading of 120 turns it off.
    			if (last_light[0]==-1) {
    				if (!(data[0]>-1 && data[0]<5)) {
    					mPreview.toggleTorch(false);
    					torch_on = false;
    				}
    			} else if ((Math.abs(data[0] - last_light[0]) > 5)) {
    				if (torch_on==false) {
    					if (data[0]<=5.0) {
    						// the torch is not switched on automatically
    					}
    				} else if (torch_on==true) {
    					if (data[0]>5) {
    						mPreview.toggleTorch(false);
    						torch_on = false;
    					}
    				}
    			}
	    		// The stored value is a copy, because the sensor framework may reuse the event's
	    		// array.
	    		last_light = data.clone();
    		}
    	}
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Transparent full-screen view that outlines the last tapped focus area; until a tap arrives
     * it draws nothing.
     */
    private class DrawingView extends View {
        boolean haveTouch;
        Rect touchArea;
        Paint drawingPaint;

        public DrawingView(Context context) {
        	super(context);
	        drawingPaint = new Paint();
	        drawingPaint.setColor(Color.GREEN);
	        drawingPaint.setStyle(Paint.Style.STROKE);
	        drawingPaint.setStrokeWidth(2);
	        haveTouch = false;
        }

		public void setHaveTouch(boolean val, Rect areaRect) {
            haveTouch = val;
            touchArea = areaRect;
        }

        @Override
        protected void onDraw(Canvas canvas) {
        	if(haveTouch) {
        		// The colour is reset on each draw, so the outline is always this orange rather
        		// than the green set in the constructor.
        		drawingPaint.setColor(0xffFFAD53);
        		canvas.drawRect(touchArea.left, touchArea.top, touchArea.right, touchArea.bottom, drawingPaint);
        	}
        }
    }

    /**
     * Ends this instance with RESULT_OK and no data; callers tell it apart from a capture by the
     * missing extras.
     */
    private void restartActivity() {
    	setResult(Activity.RESULT_OK);
    	finish();
    }

    /**
     * Created on the thread that builds the activity, so its messages run there; this lets Timer
     * and GL threads drive UI changes.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        	Util.writeLog("###### CameraActivity: handleMessage: " + msg.what + "\n");
        	switch (msg.what) {
        		case MSG_HANDLER_COVER:
        			if (coverScreen!=null) {
        				// The saving cover changes from opaque to a translucent grey (alpha 0xab).
        				coverScreen.setBackgroundColor(0xab444444);
        			}
        			break;
        		case MSG_HANDLER_SURFACE_CREATED:
        			glSurfaceCreated();
        			break;
        		// Persists "gldisabled"="YES" and restarts, so every later initializeCamera falls
        		// back to the plain layout.
        		case MSG_DISABLE_GL:
        			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(CameraActivity.this);
        			SharedPreferences.Editor editor = settings.edit();
        			editor.putString("gldisabled", "YES");
        			editor.commit();
        			restartActivity();
        			break;
        	}
        	Util.writeLog("------ CameraActivity: done handleMessage\n");
        }
    };

    /**
     * Covers the preview with an opaque grey "saving" panel, using camera_preview_screen when
     * present and the preview area otherwise; it does nothing when previewArea is null.
     */
    public void addPreviewCover() {
		if (previewArea != null) {
			coverScreen = new TextView(this);
			coverScreen.setGravity(Gravity.CENTER);
			coverScreen.setText(R.string.saving);
			coverScreen.setTextColor(0xffffffff);
			coverScreen.setTextSize(coverScreen.getTextSize() * 1);

			coverScreen.setBackgroundColor(0xff444444);
			
			RelativeLayout previewScreen = (RelativeLayout)findViewById(R.id.camera_preview_screen);
			if (previewScreen!=null) {
				previewScreen.addView(coverScreen, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			} else {
				previewArea.addView(coverScreen, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			}
			// On the GL path, a timer fires immediately, posts one MSG_HANDLER_COVER to the
			// handler and cancels itself, so the dimming runs on the handler's thread exactly
			// once.
			if (enable_copyscan) {
				Timer utimer = new Timer();
				utimer.schedule(new TimerTask() {
					@Override
					public void run() {
						handler.sendEmptyMessage(MSG_HANDLER_COVER);
						utimer.cancel(); //Terminate the timer thread	
					}
				}, 0, 1500);
			}
		}
    }
    
    /**
     * Saves the captured bytes and thumbnail under a date-based name, returns width, height, file
     * name and mode to the caller, and finishes. A RuntimeException from saveImage skips all of
     * this and shows an alert instead.
     */
    public void launchImageActivity(byte[] data, int width, int height) {
    	try {
    		Util.writeLog("CameraActivity: launchImageActivity width=" + width + " height=" + height + "\n");
    		Util.writeLog("CameraActivity: launchImageActivity data.length=" + data.length + "\n");

    		imageData = data;
        	imageWidth = width;
        	imageHeight = height;

    		// The name comes from Util.getCurrentDate; formatting with "%s" yields the same text.
    		// saveImage appends the extensions.
    		String filename = String.format("%s", Util.getCurrentDate());
    		
    		// save Image Intent
    		saveImage(data, filename);
    		
        	// return to ReceiptActivity
    		Util.writeLog("CameraActivity: return\n");
    		Intent extras = new Intent();
    		Bundle bundle = new Bundle();
    		bundle.putInt("ImageWidth", imageWidth);
    		bundle.putInt("ImageHeight", imageHeight);
    		bundle.putString("FileName", filename);
    		if (copyscan_activated)
    			bundle.putString("CopyScan", "YES");
    		else
    			bundle.putString("CopyScan", "NO");
    		extras.putExtras(bundle);
    		Util.writeLog("CameraActivity: setResult\n");
    		setResult(Activity.RESULT_OK, extras);
    		Util.writeLog("CameraActivity: pictureTaken\n");
    		pictureTaken();
    		SharedPreferences prop = PreferenceManager.getDefaultSharedPreferences(this);
            // The popup is added only for single-page captures; multipage pages are left to the
            // caller.
            if (prop.getBoolean("multipage", false)==false) {
            	Util.addPopupCF(getApplicationContext(), filename);
            }
    		Util.writeLog("CameraActivity: go back to ReceiptActivity\n");
    			finishAfterTransition();
    	} catch (Exception ex) {
    		showAlert(ex.getMessage());
    	}
    }
	
    /**
     * Writes the image as .JP0 next to the local file name. For a first or single page it also
     * writes data records (and XML when custom fields exist) and a blank .png thumbnail. It sets
     * _backKeyPressed so shake focus stays off while saving.
     */
    public void saveImage(byte[] data, String filename) {
		String errorstr="";
		try {
    		_backKeyPressed = true;
	    	
    		Util.writeLog("CameraActivity: saveImage: write data length=" + data.length + " filename=" + filename + "\n");
    		Log.d("saveImage length", "" + data.length);
	    	Log.d("saveImage filename", "" + filename);
	    	String fullfilename = Util.getLocalFilename(this, filename);

	    	SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
	    	// The out-of-pocket flag defaults to true; only when "OutOfPocket" is enabled does
	    	// "OutOfPocketDefaultOn" decide it, and that preference itself defaults to false.
	    	boolean isOutOfPocket = true;
			if (settings.getBoolean("OutOfPocket", false)==true) {
				isOutOfPocket = settings.getBoolean("OutOfPocketDefaultOn", false);
			}
			boolean is_multi_page = false;
		    SharedPreferences prop = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		    String imgsfiles = prop.getString("multipagefiles", "");
		    // A page counts as an added page only in multipage mode with files already stored;
		    // such pages skip the data, XML and thumbnail, and only the .JP0 is written.
		    if (prop.getBoolean("multipage", false)) {
		    	if (imgsfiles.length()>0) {
		    		is_multi_page = true;
		    	}
		    }

		    if (is_multi_page==false) {
	    		if (settings.getBoolean("hasCustomFields", false)) {
	    			Util.writeXML(getApplicationContext(), filename, null);
	    		}
	    		Util.writeData(getApplicationContext(), filename, "", isOutOfPocket, false);

	    		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
	    		int width = display.getWidth();
	    		int height = display.getHeight();
	    		int drawableResource;
	            InputStream in;
	    		// The thumbnail resource follows display width: up to 640 uses whitethumb_m, up to
	    		// 960 uses whitethumb_l, and wider uses whitethumb_xl. For example, a width of 720
	    		// selects whitethumb_l.
	    		if (width<=480) {
	    			drawableResource = R.drawable.whitethumb_m;
	                in = getResources().openRawResource(drawableResource);
	    		} else if (width<=640) {
	    			drawableResource = R.drawable.whitethumb_m;
	                in = getResources().openRawResource(drawableResource);
	    		} else if (width<=960) {
	    			drawableResource = R.drawable.whitethumb_l;
	                in = getResources().openRawResource(drawableResource);
	    		} else {
	    			drawableResource = R.drawable.whitethumb_xl;
	                in = getResources().openRawResource(drawableResource);
	    		}
	    		FileOutputStream fo1;
	    		fo1 = new FileOutputStream(fullfilename + ".png");
	    		byte[] byteArray = new byte[1024];
	            int i;
	            try {
	            	// Copies the raw resource in 1 KB chunks; the finally block closes both
	            	// streams even if a read or write fails.
	            	while((i = in.read(byteArray)) != -1) {
	            		fo1.write(byteArray, 0, i);
	            	}
	            } finally {
	            	fo1.close();
	            	in.close();
	            }
		    }
    		Log.d("saveImage write", "" + fullfilename);

			FileOutputStream fo = new FileOutputStream(fullfilename + ".JP0");
			try {
				fo.write(data);
			} finally {
				fo.close();
			}
		} catch (IOException e) {
			Log.d("saveImage error", "" + e.toString());
			Util.writeLog("CameraActivity: image activity: IOException: " + e.toString() + "\n");
			String errorMessage = "";
			String fullfilename;
    		// On any I/O failure the .DAT, .JP0 and .png files are deleted, so no partial entry is
    		// left behind.
    		fullfilename = Util.getLocalFilename(this, filename);
			File rfileD = new File(fullfilename + ".DAT");
			rfileD.delete();
			File rfileP = new File(fullfilename + ".JP0");
			rfileP.delete();
			File rfileW = new File(fullfilename + ".png");
			rfileW.delete();
			// A missing file or directory is reported as an authentication problem, and a full
			// disk gets its own message; other errors show their text.
			if (e instanceof FileNotFoundException) {
				errorMessage = "Please go to settings, authenticate again and re-try.";
			} else if (e.getMessage()!=null && e.getMessage().compareTo("No space left on device")==0) {
				errorMessage = "Error writing image data. Please free up some space and try again.";
			} else {
				errorMessage = "Error: " + e.getMessage();
			}
			if (errorMessage.length()>0) {
				Util.writeLog(errorMessage);
			}
			// launchImageActivity shows it and returns no picture
			throw new RuntimeException(errorMessage);
		} catch (Exception e) {
			// Errors other than I/O are only logged, so launchImageActivity still returns
			// RESULT_OK with the file name.
			errorstr = e.toString();
			Util.writeLog("CameraActivity: image activity: Exception: " + errorstr + "\n");
		} finally {
	    	if (errorstr.length()>0) {
	    		Util.writeLog(errorstr);
	    	}
			Util.writeLog("CameraActivity: image activity: done\n");
		}
    }

	/**
	 * Builds the message-only dialogs for the focusing and no-focus ids; any other id yields null.
	 */
	protected Dialog onCreateDialog(int id) {
		if (id == DIALOG_FOCUSING) {
			return new AlertDialog.Builder(this)
					.setMessage(R.string.dialog_focus_progress)
					.create();
		}
		if (id == DIALOG_NOFOCUS) {
			return new AlertDialog.Builder(this)
					.setMessage(R.string.dialog_no_focus)
					.create();
		}
		return null;
	}

    public void showAlert(String err) {
        // A null or empty message is replaced so the dialog never opens blank; the Ok button only
        // dismisses it.
        if (err==null || err.length()==0)
        	err = "Unknown Error";
		new AlertDialog.Builder(this)
		.setTitle("Receipt Scanner Error")
		.setMessage(err)
		.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).show();
    }
}
