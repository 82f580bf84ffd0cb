/*
 * First-stage renderer that draws nothing. When its GL surface is created, it starts the SKT check
 * through MainActivity.
 */
package com.obririx.pes2011.skt;

import android.content.Context;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class ContentDrmRenderer implements GLSurfaceView.Renderer {
	MainActivity mainActivity;
	GL10 glContext;
	
	
	public ContentDrmRenderer (Context context) {
		super();
		mainActivity = (MainActivity)context;
	}

	@Override
	public void onDrawFrame(GL10 glctx) {
		
	}
	
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {}

	@Override
	public void onSurfaceCreated(GL10 glctx, EGLConfig config) {
		// start DRM
		mainActivity.startDrmActivity();
		// The context is kept in a field, and onDrawFrame issues no GL calls, so the surface stays
		// blank during the check.
		glContext = glctx;
	}
}
