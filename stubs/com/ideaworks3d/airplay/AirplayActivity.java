/*
 * Stand-in for the Airplay engine's activity, which ships with the engine and is not rebuilt here.
 * It is a plain Activity whose m_FrameLayout sits in a parent view: that parent is the engine's
 * view, which the apps show once their content is ready. Nothing else of the engine.
 */
package com.ideaworks3d.airplay;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public class AirplayActivity extends Activity {

	protected FrameLayout m_FrameLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_FrameLayout = new FrameLayout(this);
		new FrameLayout(this).addView(m_FrameLayout);
	}
}
