package com.dordator.expenses;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.preference.PreferenceManager;

/**
 * The copy-scan preview: receives the camera's preview frames (NV21) and draws their luminance
 * through GLRenderer, the renderer that also writes the saved copy-scan image.
 */
public class GLLayer extends GLSurfaceView implements GLSurfaceView.Renderer, Camera.PreviewCallback {

	private final CameraActivity activity;
	private final GLRenderer renderer;
	private boolean drawPreview = false;
	private boolean stopped = false;
	private int[] pixels;
	private Bitmap frame;
	private Camera.Size size;
	private int rotation;

	public GLLayer(CameraActivity activity) {
		super(activity);
		this.activity = activity;
		renderer = new GLRenderer(activity);
		setEGLContextClientVersion(2);
		setRenderer(this);
		setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
	}

	public void setDrawPreview(boolean draw) {
		drawPreview = draw;
	}

	public void stopPreviews() {
		drawPreview = false;
		stopped = true;
	}

	// Preview uses one callback buffer, so it is handed back after each frame
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (!stopped && drawPreview) {
			// The preview size and the turn hold for the whole preview (a mode change restarts the camera screen)
			if (size == null) {
				size = camera.getParameters().getPreviewSize();
				rotation = PreferenceManager.getDefaultSharedPreferences(activity).getInt("camerarotation", 0);
			}
			int count = size.width * size.height;
			synchronized (this) {
				if (pixels == null || pixels.length != count)
					pixels = new int[count];
				for (int i = 0; i < count; i++) {
					int y = data[i] & 0xff;
					pixels[i] = 0xff000000 | (y << 16) | (y << 8) | y;
				}
				frame = Bitmap.createBitmap(pixels, size.width, size.height, Bitmap.Config.ARGB_8888);
				// The frames come in the sensor's orientation; turned as Preview turns its display
				if (rotation != 0) {
					Matrix turn = new Matrix();
					turn.setRotate(rotation);
					frame = Bitmap.createBitmap(frame, 0, 0, size.width, size.height, turn, false);
				}
			}
			requestRender();
		}
		if (!stopped)
			camera.addCallbackBuffer(data);
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		try {
			renderer.onSurfaceCreated(gl, config);
			activity.handler.sendEmptyMessage(CameraActivity.MSG_HANDLER_SURFACE_CREATED);
		} catch (RuntimeException ex) {
			Util.writeLog("GLLayer: onSurfaceCreated Exception: " + ex.toString() + "\n");
			activity.handler.sendEmptyMessage(CameraActivity.MSG_DISABLE_GL);
		}
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
		renderer.onSurfaceChanged(gl, width, height);
	}

	public void onDrawFrame(GL10 gl) {
		synchronized (this) {
			if (frame != null) {
				renderer.setInputBitmap(frame);
				frame = null;
			}
		}
		renderer.onDrawFrame(gl);
	}
}
