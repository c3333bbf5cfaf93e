/*
 * Renders offscreen into an EGL pixel-buffer surface with an OpenGL ES 2 context and reads the
 * result back as RGBA bytes. The constructor sets up display, config, context and surface and
 * makes the context current on the calling thread, whose name it records. setRenderer and
 * getBitmap check that name, so both must run on that same thread, and setRenderer must come
 * before getBitmap. getBitmap has the renderer draw one frame and copies the pixels out. cleanup
 * releases and destroys the EGL objects at the end.
 */
package com.dordator.expenses;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

public class GLPixelBuffer {
	
    static final boolean LIST_CONFIGS = true;
    /**
     * Drains the queued GL error flags, logging each until glGetError reports GL_NONE, because GL
     * can hold several flags at once; eglGetError is called first, which reads and resets the EGL
     * error state.
     */
    private void checkGlError(String op) {
    	int error;
    	mEGL.eglGetError();
    	while ((error = GLES20.glGetError()) != GLES20.GL_NONE) {
    		if(error != EGL10.EGL_SUCCESS) {
    			Util.writeLog(op + ": glError " + error);
    		}
    	}
    }

    /**
     * Attribute key passed with the value 2 in the context attribute list to ask for an OpenGL ES
     * 2 context.
     */
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    /**
     * Bit used for EGL_RENDERABLE_TYPE in chooseConfig, so only configs that can render OpenGL ES
     * 2 match.
     */
    private static final int EGL_OPENGL_ES2_BIT = 4;

    /**
     * Requested surface size, reused for the renderer's viewport and for the read-back buffer
     * size.
     */
    int mWidth;
    int mHeight;
    Bitmap mBitmap;
    EGL10 mEGL;
    EGLDisplay mEGLDisplay;
    EGLConfig	mEGLConfig;
    EGLContext mEGLContext;
    EGLConfig[] mEGLConfigs;
    EGLSurface mEGLSurface;
    GL10 mGL;
    GLRenderer mRenderer;
    /**
     * Name of the thread that made the context current; setRenderer and getBitmap compare the
     * current thread's name against it.
     */
    String mThreadOwner;
    static final String TAG = "PixelBuffer";

    public GLPixelBuffer(int width, int height) {

        mWidth = width;
        mHeight = height;
        int[] version = {2, 0};

        // EGL_LARGEST_PBUFFER set to 0 asks for exactly width by height, so EGL does not hand back
        // a smaller surface when that size is unavailable.
        int[] attribList = {
                EGL10.EGL_WIDTH, width,
                EGL10.EGL_HEIGHT, height,
                EGL10.EGL_LARGEST_PBUFFER, 0,
                EGL10.EGL_NONE
        };
        int[] contextAttribList = {
        		EGL_CONTEXT_CLIENT_VERSION, 2,
        		EGL10.EGL_NONE
        };

        Util.writeLog("<GLPixelBuffer>: EGLContext.getEGL()\n");
        mEGL = (EGL10) EGLContext.getEGL();
        Util.writeLog("<GLPixelBuffer>: mEGL.eglGetDisplay\n");
        mEGLDisplay = mEGL.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

        Util.writeLog("<GLPixelBuffer>: mEGL.eglInitialize\n");
        mEGL.eglInitialize(mEGLDisplay, version);
        Util.writeLog("<GLPixelBuffer>: chooseConfig()\n");
        mEGLConfig = chooseConfig();
        
        Util.writeLog("<GLPixelBuffer>: mEGL.eglCreateContext\n");
        // EGL_NO_CONTEXT as the share context means no textures or buffers are shared with any
        // other context.
        mEGLContext = mEGL.eglCreateContext(mEGLDisplay, mEGLConfig, EGL10.EGL_NO_CONTEXT, contextAttribList);

        if (mEGLContext.equals(EGL10.EGL_NO_CONTEXT)) {
            Util.writeLog("No Context: " + mEGL.eglGetError());
        }
        Util.writeLog("<GLPixelBuffer>: mEGL.eglCreatePbufferSurface\n");
        mEGLSurface = mEGL.eglCreatePbufferSurface(mEGLDisplay, mEGLConfig, attribList);
        if (mEGLSurface.equals(EGL10.EGL_NO_SURFACE)) {
            Util.writeLog("No Surface: " + mEGL.eglGetError());
        }

        Util.writeLog("<GLPixelBuffer>: mEGL.eglMakeCurrent\n");
        // Binding the surface for both draw and read is required before any GL call here,
        // including the glReadPixels in convertToBitmap.
        if (!mEGL.eglMakeCurrent(mEGLDisplay, mEGLSurface, mEGLSurface, mEGLContext)) {
            Util.writeLog("Couldn't set current context: " + mEGL.eglGetError());
        }

        int[] surfaceWidth = new int[1];
        int[] surfaceHeight = new int[1];
        // Queries the size EGL actually gave the surface, so the log shows it next to the
        // requested mWidth and mHeight.
        mEGL.eglQuerySurface(mEGLDisplay, mEGLSurface, EGL10.EGL_WIDTH, surfaceWidth);
        mEGL.eglQuerySurface(mEGLDisplay, mEGLSurface, EGL10.EGL_HEIGHT, surfaceHeight);
		Util.writeLog("GL Surface: width=" + surfaceWidth[0] + " height=" + surfaceHeight[0] +"\n");

		Util.writeLog("<GLPixelBuffer>: mEGLContext.getGL\n");
        mGL = (GL10) mEGLContext.getGL();

        Util.writeLog("<GLPixelBuffer>: mEGL.eglGetCurrentContext\n");
        if(mEGL.eglGetCurrentContext().equals(EGL10.EGL_NO_CONTEXT)) {
        	Util.writeLog("No Current Context: " + mEGL.eglGetError());
        }
        mThreadOwner = Thread.currentThread().getName();
    }

    /**
     * Releases the context from this thread, destroys the surface, then the context, then terminates the display.
     */
    public void cleanup() {
        // Unbinds the context from this thread first; EGL defers destroying a surface or context
        // that is still current, so releasing it lets the following destroy calls take effect.
        mEGL.eglMakeCurrent(mEGLDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
    	Util.writeLog("GLPixelBuffer: mEGL.eglDestroySurface\n");
        mEGL.eglDestroySurface(mEGLDisplay, mEGLSurface);
        Util.writeLog("GLPixelBuffer: mEGL.eglDestroyContext\n");
        mEGL.eglDestroyContext(mEGLDisplay, mEGLContext);
        Util.writeLog("GLPixelBuffer: mEGL.eglTerminate\n");
        mEGL.eglTerminate(mEGLDisplay);
    }

    /**
     * The renderer is stored before the thread check, so a call from another thread still sets it
     * but skips both surface callbacks.
     */
    public void setRenderer(GLRenderer renderer) {
        mRenderer = renderer;

        // Does this thread own the OpenGL context?
        if(Thread.currentThread().getName().equals(mThreadOwner) == false) {
            Util.writeLog("setRenderer: This thread does not own the OpenGL context.");
            return;
        }

        mRenderer.onSurfaceCreated(mGL, mEGLConfig);
        mRenderer.onSurfaceChanged(mGL, mWidth, mHeight);
    }

    /**
     * Returns null without drawing when no renderer is set or when called off the owning thread.
     * The renderer's texture is deleted only after convertToBitmap has copied the frame out.
     */
    public ByteBuffer getBitmap() {
        if (mRenderer == null) {
            Log.e(TAG, "getBitmap: Renderer was not set.");
            return null;
        }
        if(Thread.currentThread().getName().equals(mThreadOwner) == false) {
            Log.e(TAG, "getBitmap: This thread does not own the OpenGL context.");
            return null;
        }
        
        ByteBuffer buffer = null;
        
        Util.writeLog("Memory 0: max:"+Runtime.getRuntime().maxMemory()+" total:"+Runtime.getRuntime().totalMemory() + " free:"+ Runtime.getRuntime().freeMemory() + "\n");
        mRenderer.onDrawFrame(mGL);
        mRenderer.deleteBitmap();
        Util.writeLog("Memory 1: max:"+Runtime.getRuntime().maxMemory()+" total:"+Runtime.getRuntime().totalMemory() + " free:"+ Runtime.getRuntime().freeMemory() + "\n");
        
        buffer = convertToBitmap();
        mRenderer.deleteTexture();
        Util.writeLog("Memory 2: max:"+Runtime.getRuntime().maxMemory()+" total:"+Runtime.getRuntime().totalMemory() + " free:"+ Runtime.getRuntime().freeMemory() + "\n");
        return buffer;
    }

    /**
     * Calls eglChooseConfig twice: first with a null array to learn how many configs match, then
     * with an array of that size to fetch them. Returns the first match, which the log line below
     * describes.
     */
    private EGLConfig chooseConfig() {
        int[] attribList = new int[] {
                EGL10.EGL_DEPTH_SIZE, 0,
                EGL10.EGL_STENCIL_SIZE, 0,
                EGL10.EGL_RED_SIZE, 8,
                EGL10.EGL_GREEN_SIZE, 8,
                EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_ALPHA_SIZE, 8,
                EGL10.EGL_SURFACE_TYPE, EGL10.EGL_PBUFFER_BIT,
                EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
                EGL10.EGL_NONE
        };
        int[] numConfigs = new int[1];
        mEGL.eglChooseConfig(mEGLDisplay, attribList, null, 0, numConfigs);
        int configSize = numConfigs[0];

        if (configSize<=0) {
            Util.writeLog("No Configs match\n");
        }

        mEGLConfigs = new EGLConfig[configSize];
        mEGL.eglChooseConfig(mEGLDisplay, attribList, mEGLConfigs, configSize, numConfigs);

        if (LIST_CONFIGS) {
            listConfig();
        }

        Util.writeLog("using <d,s,r,g,b,a> = <"
                + getConfigAttrib(mEGLConfigs[0], EGL10.EGL_DEPTH_SIZE) + ","
                + getConfigAttrib(mEGLConfigs[0], EGL10.EGL_STENCIL_SIZE) + ","
                + getConfigAttrib(mEGLConfigs[0], EGL10.EGL_RED_SIZE) + ","
                + getConfigAttrib(mEGLConfigs[0], EGL10.EGL_GREEN_SIZE) + ","
                + getConfigAttrib(mEGLConfigs[0], EGL10.EGL_BLUE_SIZE) + ","
                + getConfigAttrib(mEGLConfigs[0], EGL10.EGL_ALPHA_SIZE) + ">\n");
        return mEGLConfigs[0];
    }

    private void listConfig() {
        Util.writeLog("Config List {\n");

        for (EGLConfig config : mEGLConfigs) {
            int d = getConfigAttrib(config, EGL10.EGL_DEPTH_SIZE);
            int s = getConfigAttrib(config, EGL10.EGL_STENCIL_SIZE);
            int r = getConfigAttrib(config, EGL10.EGL_RED_SIZE);
            int g = getConfigAttrib(config, EGL10.EGL_GREEN_SIZE);
            int b = getConfigAttrib(config, EGL10.EGL_BLUE_SIZE);
            int a = getConfigAttrib(config, EGL10.EGL_ALPHA_SIZE);
            Util.writeLog("<d,s,r,g,b,a> = <"+ d+","+s+","+r+","+g+","+b+","+a+">\n");
        }
        Util.writeLog("}\n");
    }

    /**
     * Returns 0 when the query fails, so a failed lookup logs the same as an attribute of size 0.
     */
    private int getConfigAttrib(EGLConfig config, int attribute) {
        int[] value = new int[1];
        return mEGL.eglGetConfigAttrib(mEGLDisplay, config, attribute, value)? value[0] : 0;
    }

    /**
     * Reads the whole surface as 4 bytes per pixel; for 100 by 50 that is 100*4*50 = 20000 bytes.
     * Per OpenGL, glReadPixels from origin (0,0) returns rows starting with the bottom row of the
     * image.
     */
    private ByteBuffer convertToBitmap() {
    	ByteBuffer pixelBuffer = null;
        Util.writeLog("convertToBitmap: mWidth="+mWidth + " mHeight="+mHeight+"\n");
        Util.writeLog("convertToBitmap1: max:"+Runtime.getRuntime().maxMemory()+" total:"+Runtime.getRuntime().totalMemory() + " free:"+ Runtime.getRuntime().freeMemory() + "\n");
        Util.writeLog("convertToBitmap2: max:"+Runtime.getRuntime().maxMemory()+" total:"+Runtime.getRuntime().totalMemory() + " free:"+ Runtime.getRuntime().freeMemory() + "\n");
        pixelBuffer = Util.allocNativeBuffer(mWidth*4*mHeight);
        Util.writeLog("convertToBitmap3: max:"+Runtime.getRuntime().maxMemory()+" total:"+Runtime.getRuntime().totalMemory() + " free:"+ Runtime.getRuntime().freeMemory() + "\n");
        pixelBuffer.order(ByteOrder.nativeOrder());
        // Pack alignment 1 means rows are stored back to back with no padding; with 4-byte RGBA
        // pixels every row is already a multiple of 4 bytes.
        mGL.glPixelStorei(GL10.GL_PACK_ALIGNMENT, 1);
        
        mGL.glReadPixels(0, 0, mWidth, mHeight, GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, pixelBuffer);
        
        Util.writeLog("done read pixels\n");
        Util.writeLog("done rgb conversion\n");
        
        // Rewinds the buffer so the caller reads the pixels from the first byte.
        pixelBuffer.position(0);
        
        return pixelBuffer;
    }
}
