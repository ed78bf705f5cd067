package com.ralnorex.BazarKG;

import android.app.Activity;
import android.os.Bundle;

/**
 * About screen: the about layout describes what the app offers.
 */
public class AboutActivity extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
	}
}
