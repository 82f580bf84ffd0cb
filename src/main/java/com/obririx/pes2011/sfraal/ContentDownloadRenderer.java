/*
 * Hosts the content download on a GL surface that draws nothing. When the GL context has been
 * created, this renderer asks the owning MainActivity to start downloading. It also logs the event
 * under the tag "GL".
 */
package com.obririx.pes2011.sfraal;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

class ContentDownloadRenderer implements GLSurfaceView.Renderer {
	MainActivity mainActivity;
	GL10 glContext;
	
	
	public ContentDownloadRenderer (Context context) {
		super();
		// The Context must be this package's MainActivity, or the cast throws ClassCastException.
		mainActivity = (MainActivity)context;
	}

	@Override
	public void onDrawFrame(GL10 glctx) {
		
	}
	
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {}

	@Override
	public void onSurfaceCreated(GL10 glctx, EGLConfig config) {
		Log.e("GL", "onSurfaceCreated");
		// The GL context is handed to startDownloadActivity, which does not use it.
		mainActivity.startDownloadActivity(glctx);
		glContext = glctx;
	}
}
