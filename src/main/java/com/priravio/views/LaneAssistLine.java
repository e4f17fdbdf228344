/*
 * Draws a lane guidance strip: a translucent orange rectangle with one arrow per lane from a
 * Navigation_Route.LanesConfig, using the active bitmap for lanes coded 3 and the inactive one for
 * lanes coded 2. load_lanes_config stores the config, shows the view and requests a redraw, and
 * hide removes it from layout. Both bitmaps are decoded once, in initView, from each constructor.
 */
package com.priravio.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.priravio.R;
import com.priravio.classes.Navigation_Route;

import java.io.IOException;
import java.io.InputStream;

public class LaneAssistLine extends View {
	
	
	/**
	 * Starting sizes; draw replaces la_w and la_h with the canvas size on every pass.
	 */
	int la_w = 160;
	int la_h = 60;
	int la_x = 1;
	int la_y = 0;
	/**
	 * Gap between arrows in pixels, and half the top and bottom margin.
	 */
	int la_b_w = 6;
	
	
	Navigation_Route.LanesConfig lanes_config;
	
	int id_arrow_left_active = 0;;
	int id_arrow_left_inactive =0;;
	
	int id_arrow_straight_active =0;;
	int id_arrow_straight_inactive =0;;
	
	int id_arrow_right_active =0;;
	int id_arrow_right_inactive =0;;
	
	
	Bitmap arrow_straight_active;
	Bitmap arrow_straight_inactive;
	
	InputStream is;
	
	
		
		Paint paint_rect;
		
	public LaneAssistLine(Context context) {
		super(context);
		initView(context);
	}
	
	public LaneAssistLine(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}
	
	public LaneAssistLine(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    initView(context);
	}
	
	public void load_lanes_config(Navigation_Route.LanesConfig lanes){
		lanes_config = lanes;
		setVisibility(VISIBLE);
		invalidate();
	}
	public void hide(){
		setVisibility(GONE);
	}
	
	private void initView(Context context) {
		
		
		paint_rect = new Paint();
		paint_rect.setColor(Color.argb(212, 255, 128,0));
		paint_rect.setAntiAlias(true);
		paint_rect.setFilterBitmap(true);
		paint_rect.setDither(false);
		
		id_arrow_straight_active = R.raw.arrow_straight_day_active;
		id_arrow_straight_inactive = R.raw.arrow_straight_day_inactive;

		// Each stream is closed once decoded. A missing resource leaves a null bitmap, and draw
		// then throws.
		arrow_straight_active =   BitmapFactory.decodeStream(is = context.getResources().openRawResource(id_arrow_straight_active));
		try { is.close(); } catch (IOException e) { e.printStackTrace(); }
		arrow_straight_inactive =  BitmapFactory.decodeStream(is = context.getResources().openRawResource(id_arrow_straight_inactive));
		try { is.close(); } catch (IOException e) { e.printStackTrace(); }
		
		
	}

	public void draw(Canvas canvas) {
		la_w = canvas.getWidth();
		la_h = canvas.getHeight();
		
		la_y = la_b_w*2;
		
		 // Background
		canvas.drawRect(new Rect(5, 5, la_w-5, la_h-5), paint_rect);
		 
		// Arrow slot width. For example, a 400 px canvas and a 94 px bitmap give 100 × 400 / ((94
		// + 6) × 4) = 100.
		int imAr = Math.round(100.0f * la_w / ((arrow_straight_inactive.getWidth()+la_b_w)*4));
		
		if(lanes_config != null){
		int lanes_size = lanes_config.lanes_path.size();
		 if(lanes_size>0){
			 
		
			 
		int il = 0;
		
		// Centres the row: 3 lanes with imAr 100 on 400 px give (400 − (12 + 100) × 3) / 2 = 32.
		// With more lanes the value turns negative.
		int leftMg = (la_w - ((la_b_w*2 + imAr) * lanes_size))/2;

		 // il advances for every entry, including codes other than 2 and 3, so any other code
		 // leaves an empty slot.
		 for(int i=0;i<lanes_size;i++){
			 int l = lanes_config.lanes_path.get(i);
			 switch(l){
			 case 2: //inactive straight lane
				 
				 // The slot left edge is la_x + 2·la_b_w + (imAr + la_b_w)·il + leftMg; with the
				 // numbers above, il = 1 gives 1 + 12 + 106 + 32 = 151, with the right edge at
				 // 251.
				 canvas.drawBitmap(arrow_straight_inactive, new Rect(0, 0, arrow_straight_inactive.getWidth(), arrow_straight_inactive.getHeight()),new Rect(la_x+la_b_w*2+(imAr+la_b_w)*il+leftMg,la_y,la_x+la_b_w*2+(imAr+la_b_w)*il+imAr+leftMg,la_h - la_y),paint_rect);
				
				 break;
			 case 3: //lane is active on current turn
				 canvas.drawBitmap(arrow_straight_active, new Rect(0, 0, arrow_straight_active.getWidth(), arrow_straight_active.getHeight()),new Rect(la_x+la_b_w*2+(imAr+la_b_w)*il+leftMg,la_y,la_x+la_b_w*2+imAr+(imAr+la_b_w)*il+leftMg,la_h - la_y),paint_rect);
				 break;
			 }
			 il++;
		 }
		 
		}
		}
		 
		 
		
		
		
		
		
		
		
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		draw(canvas);
	}
	
}
