/*
 * Shows an empty GL surface while game content downloads, then replaces it with the view that
 * holds m_FrameLayout. onCreate installs the renderer and builds the DownloadActivity. The
 * renderer's onSurfaceCreated calls startDownloadActivity, and the downloader reports back through
 * onResult. onResult posts each state to the handler, so view changes and shutdown run on the
 * thread that created the handler: -1 means the content is ready, and any other state ends the
 * process.
 */
package com.obririx.pes2011.aal;

import android.content.pm.ActivityInfo;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.ideaworks3d.airplay.AirplayActivity;
import com.fentefen.app.DownloadActivity;
import com.fentefen.app.IResult;

import javax.microedition.khronos.opengles.GL10;

public class MainActivity extends AirplayActivity implements IResult{
	/**
	 * Static so that the handler can reach the activity. It is cleared just before the process
	 * exits.
	 */
	private static MainActivity m_Activity;
	private static ContentDownloadRenderer renderer;
	private GLSurfaceView glSurfaceView;
	private DownloadActivity downloadActivity;
	private String TAG = "MainActivity";
	
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			// Contents download complete
				if(msg.what == -1) {
					Log.e(TAG, "handleMessage " + msg.what);
					m_Activity.downloadComplete();
				}
				else {
					// Every state other than -1 (for example 0 or 1) is final: the activity
					// finishes and System.exit(0) kills the whole process.
					Log.e(TAG, "handleMessage " + msg.what);
					m_Activity.finish();
					m_Activity = null;
					System.exit(0);
				}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// force landscape
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE); 
		
		// set global activity reference
		m_Activity = this;

		glSurfaceView = new GLSurfaceView(this);
		renderer = new ContentDownloadRenderer(this);
		glSurfaceView.setRenderer(renderer);
		setContentView(glSurfaceView);
					
		// Nothing is downloaded yet. downloadFiles runs only when the GL thread creates the
		// surface, and that happens after this view is attached.
		downloadActivity = new DownloadActivity(this, this);
	}
	public void onResult(String message, int state) {
		// The state becomes msg.what, so handleMessage handles it later on the handler's thread
		// instead of on the caller's thread.
		handler.sendEmptyMessage(state);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if(downloadActivity != null) {
		}
		glSurfaceView.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Pausing the GLSurfaceView along with the activity stops its render thread, which starts
		// again in onResume.
		glSurfaceView.onPause();
	}
	
	@Override
	public void onBackPressed() {
		finish();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(hasFocus)
		{
			if(downloadActivity != null)
			{
			}
		}
	}
	
	public void downloadComplete() {
		//called when contents downloaded
		setContentView((View)m_FrameLayout.getParent());
	}

	public void startDownloadActivity(GL10 glctx) {
		downloadActivity.downloadFiles();
	}
}
