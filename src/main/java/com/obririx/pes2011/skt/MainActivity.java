/*
 * Runs an SKT check and then a content download, each started from a blank GL surface. onCreate
 * shows a surface driven by drmRenderer, and its creation calls startDrmActivity. onResult turns
 * the first -1 into 1, which swaps in a new surface driven by downloadRenderer; that surface's
 * creation calls startDownloadActivity. A later -1 shows the view that holds m_FrameLayout, and
 * any other state ends the process. The drmChecked flag is the only state that separates the two
 * meanings of -1.
 */
package com.obririx.pes2011.skt;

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
import com.fentefen.app.SKTWrapper;

public class MainActivity extends AirplayActivity implements IResult{
	private static MainActivity m_Activity;
	private static ContentDownloadRenderer downloadRenderer;
	private static ContentDrmRenderer drmRenderer;
	private GLSurfaceView glSurfaceView;
	private DownloadActivity downloadActivity;
	private SKTWrapper drmActivity;
	private String TAG = "MainActivity";
	/**
	 * This flag is false until the first -1 arrives and is never reset, so only one -1 is ever
	 * turned into 1.
	 */
	private boolean drmChecked = false;
	
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			// Contents download complete
				if(msg.what == -1) {
					Log.e(TAG, "handleMessage " + msg.what);
					m_Activity.downloadComplete();
				}
				else if(msg.what == 1) {
					//set content view to glSurfaceview
					glSurfaceView = null;
					glSurfaceView = new GLSurfaceView(m_Activity);
					// setRenderer may be called only once per GLSurfaceView, so the swap needs a
					// new view. Attaching it fires downloadRenderer.onSurfaceCreated.
					glSurfaceView.setRenderer(downloadRenderer);
					setContentView(glSurfaceView);
				}
				else {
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
		drmRenderer = new ContentDrmRenderer(this);
		downloadRenderer = new ContentDownloadRenderer(this);
		glSurfaceView.setRenderer(drmRenderer);
		setContentView(glSurfaceView);
					
		downloadActivity = new DownloadActivity(this, this);
		// The SKT wrapper and the downloader both report to this activity through
		// IResult.onResult.
		drmActivity = new SKTWrapper(this, this);
	}
	
	public void onResult(String message, int state) {
			// The first -1 (the check passed) goes on as 1, the download surface; a later -1
			// (content ready) goes on as -1.
			if(state == -1 && !drmChecked) {
				// The flag is set before posting. Example: the check gives -1 and the handler gets
				// 1. The download then gives -1, drmChecked is already true, and the handler gets
				// -1, which calls downloadComplete.
				drmChecked = true;
				handler.sendEmptyMessage(1);
			}
			else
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
		// glSurfaceView is replaced in the handler, so this pauses whichever surface is currently
		// shown.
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

	public void startDrmActivity() {
		// Called on the GL thread from ContentDrmRenderer.onSurfaceCreated.
		drmActivity.startSKT();
	}
	
	public void startDownloadActivity() {
		downloadActivity.downloadFiles();
	}
}
