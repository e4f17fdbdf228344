/*
 * A SurfaceView that also implements View.OnTouchListener; both constructors run init, which takes
 * the surface holder and registers a SurfaceHolder.Callback on it. onTouch returns false, so when
 * set as a listener it leaves each event to the view's normal handling.
 */
package com.priravio.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.priravio.OFRM;

public class MapView extends SurfaceView implements View.OnTouchListener {
	private SurfaceHolder surfaceHolder;
	private Bitmap bmpIcon;
				
	OFRM app;
	
	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	
	public MapView(Context context) {
        super(context);
        init();
    }
	
	/**
	 * Called from both constructors, so the holder and its callback are set however the view is
	 * created.
	 */
	private void init(){
	
		surfaceHolder = getHolder();
		
	    
	    surfaceHolder.addCallback(new SurfaceHolder.Callback(){
	        @Override
	        public void surfaceChanged(SurfaceHolder holder, int format,
	                int width, int height) {
	        	
	        }
	        @Override
	        public void surfaceCreated(SurfaceHolder holder) {
	        }
	        @Override
	        public void surfaceDestroyed(SurfaceHolder holder) {
	        }

	    });
	}
	    
	    
	public void draw(){

	}

	protected void drawSomething(Canvas g) {
	}
	
	public void drawOrientation() {
	}
	
     public boolean onTouch (View view, MotionEvent event){

        return false;
    }
	
	
}
