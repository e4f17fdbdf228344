package com.priravio;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.priravio.views.GLMapView;

/**
 * The map screen: joins the map view, the search bar, the guidance engine and the menus.
 */
public class Main_UI extends Activity {

	public static Context thiscontext;

	GLMapView glview;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		thiscontext = this;
		setContentView(R.layout.main);
		glview = (GLMapView) findViewById(R.id.glmapview);
		glview.setRenderer(glview.mRenderer);
		GLMapView.surface = glview;
		GLMapView.GLInit(GLMapView.lastLat, GLMapView.lastLon);
	}
}
