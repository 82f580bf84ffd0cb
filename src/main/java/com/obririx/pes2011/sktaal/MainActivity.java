/*
 * Drives startup in three stages. A GLSurfaceView's renderer starts the license check when its
 * surface appears. The first success swaps in a new GLSurfaceView whose renderer starts the
 * download. A later -1 switches to the game layout. Results arrive through onResult and are posted
 * to the handler, and any other result ends the process.
 */
package com.obririx.pes2011.sktaal;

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

public class MainActivity extends AirplayActivity implements IResult {
	
    private static MainActivity m_Activity;
	private String TAG = "MainActivity";
	private DownloadActivity downloadActivity;
	private SKTWrapper drmActivity;
	private boolean drmChecked = false;
	
	private static ContentDrmRenderer drmRenderer;
	private static ContentDownloadRenderer downloadRenderer;
	private GLSurfaceView glSurfaceView;
	
	/**
	 * Created with the activity, so handleMessage runs on the UI thread whichever thread calls
	 * onResult.
	 */
	private Handler handler = new Handler()
	{	
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == -1)
			{
				Log.e(TAG, "handleMessage " + msg.what);
				m_Activity.downloadComplete();
			}
			else if (msg.what == 1)
			{
				// user has DRM allowed, start download activity
				
				glSurfaceView = null;
				// A new view is needed because a GLSurfaceView accepts setRenderer only once.
				glSurfaceView = new GLSurfaceView(m_Activity);
				glSurfaceView.setRenderer(downloadRenderer);
				setContentView(glSurfaceView);
			}
			else
			{
				Log.e(TAG, "handleMessage " + msg.what);
				m_Activity.finish();
				m_Activity = null;
				// Ends the whole process after finishing the activity.
				System.exit(0);
				
			}
		}	
	};
	
	public void onCreate(Bundle icicle) 
	{
		super.onCreate(icicle);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		m_Activity = this;
		
		glSurfaceView = new GLSurfaceView(this);
		drmRenderer = new ContentDrmRenderer(this);
		downloadRenderer = new ContentDownloadRenderer(this);
		
		glSurfaceView.setRenderer(drmRenderer);
		setContentView(glSurfaceView);
		
		// Both must exist before the renderers' onSurfaceCreated calls startDrmActivity or
		// startDownloadActivity.
		downloadActivity = new DownloadActivity(this,this);
		drmActivity = new SKTWrapper(this,this);
	}
	
	@Override
	public void onResult(String what, int result) {
		// The first -1 (the check passed) leads to the download view, a later -1 (content ready)
		// to the game view; any other result, such as 0, ends the app.
		if (result == -1 && !drmChecked)
		{
			drmChecked = true;
			handler.sendEmptyMessage(1);
		}
		else
			handler.sendEmptyMessage(result);
	}
	
    @Override
    public void onResume()
    {
        super.onResume();
        if (downloadActivity != null)
        	{
        	}
        
        // GLSurfaceView must be told about pause and resume; this reaches whichever view the
        // handler installed last.
        glSurfaceView.onResume();
    }
    
    @Override
    public void onPause()
    {
        super.onPause();
        glSurfaceView.onPause();
    }
    
    @Override
    public void onBackPressed()
    {
    	finish();
    }
    
    @Override
    public void onWindowFocusChanged (boolean hasFocus)
    {
    	super.onWindowFocusChanged(hasFocus);
    	if (hasFocus)
    	{
	    	if (downloadActivity != null)
	    	{
	    	}
    	}
    }

    public void downloadComplete()
    {
    	// Swaps the GL view out for the parent of the inherited m_FrameLayout.
    	setContentView((View)m_FrameLayout.getParent());
    }
    
    public void startDrmActivity()
    {
    	drmActivity.startSKT();
    }
    
    public void startDownloadActivity()
    {
    	downloadActivity.downloadFiles();
    }
}
