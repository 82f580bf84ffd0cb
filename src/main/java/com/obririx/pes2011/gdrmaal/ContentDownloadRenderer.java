/*
 * Second-stage renderer that draws nothing. Its surface creation on the GL thread starts the
 * content download through MainActivity.
 */
package com.obririx.pes2011.gdrmaal;

import android.content.Context;
import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class ContentDownloadRenderer implements GLSurfaceView.Renderer {
	MainActivity mainActivity;
	GL10 glContext;
	
	
	public ContentDownloadRenderer (Context context) {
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
		// Because this runs on the GL thread, downloadFiles is started from that thread, not from
		// the main thread.
		mainActivity.startDownloadActivity();
		glContext = glctx;
	}
}
