/*
 * Starts the license check once its GL surface exists; it draws nothing itself.
 */
package com.obririx.pes2011.sktaal;

import android.content.Context;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class ContentDrmRenderer implements GLSurfaceView.Renderer {
	
	MainActivity mainActivity;
	/**
	 * context must be a MainActivity, or the cast throws.
	 */
	public ContentDrmRenderer(Context context) {
		mainActivity = (MainActivity)context;
	}
	GL10 glContext;
	
	@Override
	public void onDrawFrame(GL10 gl) {
		
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		
	}

	/**
	 * Runs on the render thread each time the surface is created, so the check start can repeat
	 * after context loss.
	 */
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		mainActivity.startDrmActivity();
		glContext = gl;
	}

}
