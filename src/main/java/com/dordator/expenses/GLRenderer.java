/*
 * Uploads its input bitmap to one texture and draws it on a full-surface quad with a shader that
 * turns it grey and steepens the contrast. GLLayer feeds it preview frames on screen, and
 * Util.renderCopyScan feeds it an image whose drawn pixels come back through toBitmap. The GL
 * calls need the context current on the rendering thread, and onSurfaceCreated must run before any
 * frame is drawn.
 */
package com.dordator.expenses;

import android.content.Context;
import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws its input bitmap as a texture over the whole surface with GLES20, in the copy-scan look:
 * grey levels with the contrast raised, as a photocopy shows a page. The image is drawn upright in
 * GL coordinates, so glReadPixels returns it bottom row first; writePNG turns it back.
 */
public class GLRenderer implements GLSurfaceView.Renderer {

	private static final String VERTEX_SHADER =
			"attribute vec4 aPosition;\n" +
			"attribute vec2 aTexCoord;\n" +
			"varying vec2 vTexCoord;\n" +
			"void main() {\n" +
			"  gl_Position = aPosition;\n" +
			"  vTexCoord = aTexCoord;\n" +
			"}\n";

	/**
	 * Luminance uses the 0.299/0.587/0.114 weights. smoothstep maps anything below 0.2 to black
	 * and above 0.8 to white, with an S-curve in between: l = 0.35 gives t = 0.25 and 3t² − 2t³ =
	 * 0.156.
	 */
	private static final String FRAGMENT_SHADER =
			"precision mediump float;\n" +
			"uniform sampler2D uTexture;\n" +
			"varying vec2 vTexCoord;\n" +
			"void main() {\n" +
			"  vec4 c = texture2D(uTexture, vTexCoord);\n" +
			"  float l = dot(c.rgb, vec3(0.299, 0.587, 0.114));\n" +
			"  l = smoothstep(0.2, 0.8, l);\n" +
			"  gl_FragColor = vec4(l, l, l, 1.0);\n" +
			"}\n";

	// x, y, s, t: the bitmap's top row (t = 0) goes to the top of the surface (y = 1)
	private static final float[] QUAD = {
			-1f, -1f, 0f, 1f,
			 1f, -1f, 1f, 1f,
			-1f,  1f, 0f, 0f,
			 1f,  1f, 1f, 0f,
	};

	private Context mContext;
	private Bitmap mBitmap;
	private int mProgram;
	/**
	 * One texture name, filled by glGenTextures and reused for every input bitmap.
	 */
	private int[] mTexture = new int[1];
	/**
	 * False until the current bitmap has been uploaded, so each bitmap is sent to GL only once.
	 */
	private boolean mTextureLoaded = false;
	private FloatBuffer mQuad;

	public GLRenderer(Context context) {
		mContext = context;
		// glVertexAttribPointer needs a direct buffer in native byte order: 16 floats of 4 bytes
		// each, 64 bytes in all. It is rewound so reads start at the first vertex.
		mQuad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		mQuad.put(QUAD).position(0);
	}

	/**
	 * Only records the bitmap. The upload happens on the GL thread at the next onDrawFrame.
	 */
	public void setInputBitmap(Bitmap bitmap) {
		mBitmap = bitmap;
		mTextureLoaded = false;
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		// The program and texture belong to this GL context, so a recreated surface builds them
		// again.
		mProgram = GLES20.glCreateProgram();
		GLES20.glAttachShader(mProgram, loadShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
		GLES20.glAttachShader(mProgram, loadShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
		GLES20.glLinkProgram(mProgram);
		int[] linked = new int[1];
		GLES20.glGetProgramiv(mProgram, GLES20.GL_LINK_STATUS, linked, 0);
		// Link failure throws, and GLLayer catches it to switch GL off. A shader that fails to
		// compile is only logged by loadShader and surfaces here.
		if (linked[0] == 0)
			throw new RuntimeException("GLRenderer: link failed: " + GLES20.glGetProgramInfoLog(mProgram));

		GLES20.glGenTextures(1, mTexture, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTexture[0]);
		// Linear filtering without mipmaps and clamped edges let GLES 2.0 sample textures whose
		// sides are not powers of two.
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		// A new context holds no image yet, so the bitmap is uploaded again.
		mTextureLoaded = false;
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// The quad fills the viewport, so the bitmap is stretched to the surface without keeping
		// its aspect ratio.
		GLES20.glViewport(0, 0, width, height);
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		GLES20.glClearColor(1f, 1f, 1f, 1f);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTexture[0]);
		if (!mTextureLoaded && mBitmap != null) {
			GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mBitmap, 0);
			mTextureLoaded = true;
		}
		GLES20.glUseProgram(mProgram);
		int position = GLES20.glGetAttribLocation(mProgram, "aPosition");
		int texCoord = GLES20.glGetAttribLocation(mProgram, "aTexCoord");
		mQuad.position(0);
		// Stride 16 bytes is one vertex of 4 floats. Positions start at float 0 and texture
		// coordinates at float 2.
		GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, mQuad);
		GLES20.glEnableVertexAttribArray(position);
		mQuad.position(2);
		GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, mQuad);
		GLES20.glEnableVertexAttribArray(texCoord);
		// The sampler reads texture unit 0, where the texture was bound.
		GLES20.glUniform1i(GLES20.glGetUniformLocation(mProgram, "uTexture"), 0);
		// Four strip vertices make the two triangles of the quad.
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		GLES20.glDisableVertexAttribArray(position);
		GLES20.glDisableVertexAttribArray(texCoord);
		// Blocks until drawing completes, so the frame is whole when this returns and its pixels
		// can be read.
		GLES20.glFinish();
	}

	// The texture keeps the image once drawn, so the bitmap can go
	public void deleteBitmap() {
		mBitmap = null;
	}

	public void deleteTexture() {
		GLES20.glDeleteTextures(1, mTexture, 0);
		mTexture[0] = 0;
		mTextureLoaded = false;
	}

	// rgba: w*h pixels as glReadPixels returns them, bottom row first
	public void writePNG(ByteBuffer rgba, int w, int h, String path) throws IOException {
		Bitmap bmp = toBitmap(rgba, w, h);
		FileOutputStream out = new FileOutputStream(path);
		try {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		} finally {
			out.close();
			// The bitmap is recycled even when writing fails.
			bmp.recycle();
		}
	}

	// An upright ARGB_8888 bitmap from glReadPixels' bottom-up RGBA rows
	static Bitmap toBitmap(ByteBuffer rgba, int w, int h) {
		// Example w = 2, h = 3: stride is 8 bytes, and rows are copied in the order 2, 1, 0, so
		// the top image row comes first.
		int stride = w * 4;
		ByteBuffer flipped = ByteBuffer.allocate(stride * h);
		byte[] row = new byte[stride];
		for (int y = h - 1; y >= 0; y--) {
			rgba.position(y * stride);
			rgba.get(row);
			flipped.put(row);
		}
		// Rewinds the caller's buffer so it can be read again from the start.
		rgba.position(0);
		flipped.position(0);
		Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		// copyPixelsFromBuffer takes ARGB_8888 pixels as R, G, B, A bytes, the order glReadPixels
		// gives for RGBA.
		bmp.copyPixelsFromBuffer(flipped);
		return bmp;
	}

	private static int loadShader(int type, String source) {
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		int[] compiled = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
		if (compiled[0] == 0)
			Util.writeLog("GLRenderer: shader failed: " + GLES20.glGetShaderInfoLog(shader) + "\n");
		return shader;
	}
}
