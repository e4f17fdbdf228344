/*
 * Draws a scale bar: a U-shaped bracket one fifth of the screen wide, a gray copy of it offset one
 * density unit down and right, and a distance label. Sizes come from the display density and the
 * full screen width, both read once when the view is built. Callers pass a new distance to
 * change_scale_value, which triggers a redraw. Normalize_Distance formats the label using the
 * metric flag from OFRM.
 */
package com.priravio.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.priravio.OFRM;
import com.priravio.classes.Normalize_Distance;

/**
 *Classs to show scale
 */
public class ScaleLine extends View {
		Paint shadowPaint, textshadowPaint;
		Paint circlePaint, textcirclePaint;
		/**
		 * Display density, which multiplies every offset, stroke width and text size so the bar
		 * looks alike across screens.
		 */
		float scale = 0;

	 	double scale_value = 0;
	 	int real_width = 0 ;
	 	int real_height = 0;
		static final int textSize = 18;
		OFRM app;
		
		/**
		 * Stores the distance shown as the label and invalidates the view so the next draw picks
		 * it up.
		 */
		public void change_scale_value(double v){
			scale_value = v;
			invalidate();
		}
		public ScaleLine(Context context, AttributeSet attrs) {
			super(context, attrs);
			initView(context);
		}

		public ScaleLine(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
			initView(context);
		}

		public ScaleLine(Context context) {
			super(context);
			initView(context);
		}

		private void initView(Context context) {
			scale = getResources().getDisplayMetrics().density;

			WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay(); 
			DisplayMetrics metrics = new DisplayMetrics();
			display.getMetrics(metrics);
			// The screen width, not the view width, sets the bar length; on a 1080 pixel wide
			// screen the bar spans 216 pixels.
			real_width = metrics.widthPixels;
			real_height = metrics.heightPixels;
			
			circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			circlePaint.setAntiAlias(true);
			circlePaint.setStyle(Paint.Style.STROKE);
			circlePaint.setStrokeWidth(scale*3);
			circlePaint.setColor(Color.BLACK);
			circlePaint.setTextSize(scale*textSize);
			
			shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			shadowPaint.setAntiAlias(true);
			shadowPaint.setStyle(Paint.Style.STROKE);
			shadowPaint.setStrokeWidth(scale*3);
			shadowPaint.setColor(Color.GRAY);
			shadowPaint.setTextSize(scale*textSize);
			
			textcirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			textcirclePaint.setAntiAlias(true);
			textcirclePaint.setStrokeWidth(scale*.5f);
			textcirclePaint.setColor(Color.BLACK);
			textcirclePaint.setTextSize(scale*textSize);
			
			textshadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			textshadowPaint.setAntiAlias(true);
			textshadowPaint.setStrokeWidth(scale*.5f);
			textshadowPaint.setColor(Color.GRAY);
			textshadowPaint.setTextSize(scale*textSize);
		}

		@Override
		public void draw(Canvas canvas) {
			float left;
			float top;
			// Integer division: 1080/5/4 gives 54, a left margin of a quarter of the bar length.
			left = real_width/5/4; 
			// Centres the 16 unit tall bracket vertically in the canvas.
			top = (canvas.getHeight() - 16*scale)/2;
			
			// The shadow is drawn first so the black bracket lands on top of it.
			canvas.drawLine(left+scale, top+scale,  left+scale,  top+16*scale, shadowPaint); 
 			canvas.drawLine(left+scale, top+16*scale,  left+real_width/5, top+16*scale, shadowPaint); 
 			canvas.drawLine(left+real_width/5, top+16*scale,  left+real_width/5, top+scale, shadowPaint); 
 						
			canvas.drawLine(left+0, top+0,  left+0,  top+15*scale, circlePaint); 
			
 			canvas.drawLine(left+0, top+15*scale,  left+real_width/5-1*scale, top+15*scale, circlePaint); 
 			canvas.drawLine(left+real_width/5-1*scale, top+15*scale,  left+real_width/5-1*scale, top+0*scale, circlePaint); 
 	  
 			String val = Normalize_Distance.Convert((float)scale_value, OFRM.metric_system);
			// The label is right-aligned inside the bracket, and the gray copy sits one unit right
			// of and below the black one.
			canvas.drawText(val, (left+real_width/5-circlePaint.measureText(val))-5*scale, top+13*scale, textshadowPaint);
			canvas.drawText(val, (left+real_width/5-circlePaint.measureText(val))-6*scale, top+12*scale, textcirclePaint);
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			draw(canvas);
		}
	}
