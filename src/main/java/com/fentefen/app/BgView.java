/*
 * Shows the logo.png asset as a plain background: the constructor decodes it once from the app's
 * assets and onDraw paints it unscaled at the view's top-left corner.
 */
package com.fentefen.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.Log;
import android.view.View;

import java.io.InputStream;

class BgView extends View {
    
	Bitmap bmp;
	Context context;

	public BgView(Context c)
    {
        super(c);
        context = c;
        try
        {
        	InputStream is = context.getAssets().open("logo.png");
        	bmp = BitmapFactory.decodeStream(is); 
        	is.close();
        	bmp = Bitmap.createBitmap(bmp);
        	if (bmp == null)
        	{
        		Log.e("BG", "bmp null");
        	}
        }
        catch(Exception e)
        {
        	Log.e("BG", "exc " + e.toString());
        }
    }

    protected void onDraw(Canvas canvas)
    {
    	Log.e("BG", "onDraw");
    	try
		{
			// Any drawing exception is only logged, so the view stays blank instead of crashing.
			canvas.drawBitmap(bmp, 0, 0, null);
		}
		catch(Exception e)
		{
			Log.e("BG", "draw " + e.toString());
		}
    }
}
