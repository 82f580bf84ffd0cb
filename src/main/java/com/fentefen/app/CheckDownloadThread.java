/*
 * Worker thread that reports through the inherited IResult whether content is already downloaded.
 */
package com.fentefen.app;

import android.app.Activity;
import android.os.Handler;

public class CheckDownloadThread extends DownloadManagerThread {

	
	public CheckDownloadThread(Activity activity, IResult result, Handler handler)
	{
		super(activity, result, handler);
	}
	
	@Override
    public void run()
    {
    	// The message string is empty.
    	iResult.onResult("", super.isDownloaded());
    }
}
