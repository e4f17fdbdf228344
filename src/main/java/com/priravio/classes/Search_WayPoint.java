/*
 * Builds one waypoint row of a search panel, with buttons for country, city, kvartal, street,
 * number and POI and a marker icon. The constructor inflates the layout and styles the buttons,
 * Set_Icon picks the marker, and the caller must then pass its Main_UI to the set_*_Listener
 * methods to attach click handlers. Each handler makes the clicked row main_UI.searching_row,
 * records the level being searched in step, zeroes the ids of finer levels, hides their buttons
 * and opens Main_UI's shared search field. The public fields hold the row's choices; the only
 * place this class writes them is the resets in those handlers.
 */
package com.priravio.classes;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.priravio.Main_UI;
import com.priravio.R;

public class Search_WayPoint extends LinearLayout {
	/**
	 * Static, so it holds the application context of the last instance built; convertDpToPixel
	 * reads it and fails before any instance exists.
	 */
	public static Context context;
    /**
     * Set in the constructor before init runs, because init inflates the row's layout through it.
     */
    LayoutInflater mInflater;
    public Button btn_City, btn_Country, btn_WP_POI, btn_Kvartal, btn_Street, btn_Number;
	public ImageButton btn_Delete;
	public ImageButton btn_Counter;
    /**
     * The handlers zero these ids from the clicked level downward, so a new coarse choice never
     * keeps a finer id from an earlier one.
     */
    public long country_id, Object_ID = 0, street_id, kvartal_id, POI_ID = 0, city_id;
    public String poi_name, country, city, kvartal, street, street_number;
    public float Percent = 0;
    /**
     * 1000 lies outside any valid latitude or longitude in degrees.
     */
    public double lat = 1000;
    public double lon = 1000;
    public double s_lat, s_lon;
    public long poi_category = 0, poi_sub_category = 0;
    public HorizontalScrollView sv_Buttons;
    /**
     * Level the search field is filling for this row, as set by the handlers: 0 country, 1 city, 2
     * kvartal or street, 3 POI, 4 number.
     */
    public int 	step = 0;
    public int search_mode = 0;
    /**
     * Set only by the country handler; nothing in this class clears it.
     */
    public boolean force_country = false;
		
    public Search_WayPoint( Context context, int Step ) {
        super(context);
        this.mInflater = LayoutInflater.from( context );
        init(Step, context);
    }

	/**
	 * densityDpi over 160 is the pixels per dp, so on a 320 dpi screen 50dp becomes 50 * 2 = 100
	 * pixels.
	 */
	public static float convertDpToPixel(float dp) {
		return dp * (context.getResources().getDisplayMetrics().densityDpi / 160f);
	}

    /**
     * The static context is stored first because the icon sizing below calls convertDpToPixel,
     * which reads it.
     */
    public void init(int Step, Context context) {
    	Search_WayPoint.context = context.getApplicationContext();
        mInflater.inflate(R.layout.search_waypoint, this, true);
        // Each cast needs the id in search_waypoint to be that widget type; a missing id leaves
        // the field null and the filter calls below throw.
        btn_City =		(Button)findViewById(R.id.btn_search_city);
        btn_Country =	(Button)findViewById(R.id.btn_search_country);
        btn_Kvartal	=	(Button)findViewById(R.id.btn_search_kvartal);
        btn_Street =	(Button)findViewById(R.id.btn_search_street);
        btn_Delete = 	(ImageButton)findViewById(R.id.btn_del_point);		
		btn_Counter = 	(ImageButton)findViewById(R.id.btn_wp_counter);		
        btn_Number = 	(Button)findViewById(R.id.btn_search_number); 
        btn_WP_POI = 	(Button)findViewById(R.id.btn_search_wp_poi); 

	      	
		// Multiplying by white leaves every pixel's colour as it was, so these filters set no
		// visible tint.
		btn_Counter.getBackground().setColorFilter( Color.parseColor("#FFFFFF"), android.graphics.PorterDuff.Mode.MULTIPLY);
		btn_City.getBackground().setColorFilter( Color.parseColor("#FFFFFF"), android.graphics.PorterDuff.Mode.MULTIPLY);
		btn_Country.getBackground().setColorFilter( Color.parseColor("#FFFFFF"), android.graphics.PorterDuff.Mode.MULTIPLY);
		btn_Kvartal.getBackground().setColorFilter( Color.parseColor("#FFFFFF"), android.graphics.PorterDuff.Mode.MULTIPLY);
		btn_Street.getBackground().setColorFilter( Color.parseColor("#FFFFFF"), android.graphics.PorterDuff.Mode.MULTIPLY);
		btn_Delete.getBackground().setColorFilter( Color.parseColor("#FFFFFF"), android.graphics.PorterDuff.Mode.MULTIPLY);
		btn_Number.getBackground().setColorFilter( Color.parseColor("#FFFFFF"), android.graphics.PorterDuff.Mode.MULTIPLY);
		btn_WP_POI.getBackground().setColorFilter( Color.parseColor("#FFFFFF"), android.graphics.PorterDuff.Mode.MULTIPLY);		
    	
	      	// Scale the POI button's left icon to 50dp height, keeping it centred in its old bounds
	      	Drawable poi_image = btn_WP_POI.getCompoundDrawables()[0]; 

	      	// The button needs a left compound drawable, or getBounds throws; the bounds rect is
	      	// edited and then set back.
	      	Rect Draw_Rect = poi_image.getBounds();
	        int startWidth = poi_image.getIntrinsicWidth(); 
	        int startHeight = poi_image.getIntrinsicHeight(); 
	        float density = convertDpToPixel( 50 ); 
	        // Intrinsic height must be positive; with a 24x24 icon and 100 target pixels, scale is
	        // about 4.17 and the new size 100x100.
	        float scale = density / startHeight; 
	        int resizeWidth = (int)(startWidth * scale); 
	        int resizeHeight = (int)(startHeight * scale); 
	        // Shifts by half the size change to keep the centre: (24 - 100) * 0.5 moves left and
	        // top by -38.
	        Draw_Rect.left = Draw_Rect.left +  (int)((startWidth - resizeWidth) * 0.5);
	        Draw_Rect.top = Draw_Rect.top +  (int)((startHeight - resizeHeight) * 0.5); 
	        Draw_Rect.right = Draw_Rect.left + resizeWidth; 
	        Draw_Rect.bottom = Draw_Rect.top + resizeHeight;	      	
	      	poi_image.setBounds(Draw_Rect);
	        
        sv_Buttons = 	(HorizontalScrollView)findViewById(R.id.sv_buttons);
    }    
    

    /**
     * 0 and 2 pick the start and finish images; 1 or any other value keeps mwp_24.
     */
    public void Set_Icon(int icon_type) {
    	int icon = R.drawable.mwp_24;
		switch( icon_type ) {
			case 0: icon = R.drawable.start_24; break;
			case 1: icon = R.drawable.mwp_24; break;
			case 2: icon = R.drawable.finish_24; break;			
		}
		btn_Counter.setImageResource( icon );
		btn_Counter.getBackground().setColorFilter( Color.parseColor("#FFFFFF"), android.graphics.PorterDuff.Mode.MULTIPLY);

    }

    
    /**
     * Country is the coarsest level, so the handler zeroes every id and hides all choice buttons
     * before opening the search field.
     */
    public void set_Country_Listener( final Main_UI main_UI ) {
    	btn_Country.setOnClickListener( 
    		new View.OnClickListener() {
    		      @Override
    		      public void onClick( View view ) {
  		    	    // The cast needs the button to sit exactly four view levels below its
  		    	    // Search_WayPoint; any other nesting throws ClassCastException.
  		    	    Search_WayPoint parent = (Search_WayPoint)view.getParent().getParent().getParent().getParent();   		    	    
  		    	    main_UI.searching_row = parent;
    		    	// Only the country handler also hides Main_UI's l_Search_Buttons.
    		    	main_UI.l_Search_Buttons.setVisibility( View.GONE );
    		    	
    		    	parent.force_country = true;
    		    	parent.step = 0;
    				parent.street_id	= 0;
    				parent.kvartal_id 	= 0;
    				parent.city_id		= 0;
    				parent.country_id	= 0;    		    	
    				parent.POI_ID		= 0;
    		    	
    		    	
    		    	parent.btn_Country.setVisibility( View.GONE );
    		    	parent.btn_City.setVisibility( View.GONE );
    		    	parent.btn_Kvartal.setVisibility( View.GONE );
    		    	parent.btn_Street.setVisibility( View.GONE );
    		    	parent.btn_Number.setVisibility( View.GONE );
    		    	parent.btn_WP_POI.setVisibility( View.GONE );
    		    	
    		    	main_UI.et_Search.setVisibility( View.VISIBLE );
       		    	// getResources comes from the row that registered the listener, which gives
       		    	// the same strings as the clicked one.
       		    	main_UI.et_Search.setHint( getResources().getString( R.string.m_search_country ) );
    		    	main_UI.btn_Translate.setVisibility( View.VISIBLE );    		    	
    		    	main_UI.et_Search.setText( "" ); 		    	
    		    	
    		    	
    		      }
    		 }
    	);    		
    }    
    
    /**
     * Step 1 keeps country_id and the country button, and clears city and the finer ids.
     */
    public void set_City_Listener( final Main_UI main_UI ) {
    	btn_City.setOnClickListener( 
        	    new View.OnClickListener() {
      		      @Override
      		      public void onClick( View view ) {
  	  		    	    Search_WayPoint parent = (Search_WayPoint)view.getParent().getParent().getParent().getParent();  	  		    	    
  	  		    	    main_UI.searching_row = parent;
    	  		    	parent.step = 1;
  	    				parent.street_id	= 0;
  	    				parent.kvartal_id 	= 0;
  	    				parent.city_id		= 0;     		    	    
  	    		    	parent.btn_City.setVisibility( View.GONE );
  	    		    	parent.btn_Kvartal.setVisibility( View.GONE );
  	    		    	parent.btn_Street.setVisibility( View.GONE );
  	    		    	parent.btn_Number.setVisibility( View.GONE );
  	    		    	parent.btn_WP_POI.setVisibility( View.GONE );
    		    	
      	  		    	main_UI.et_Search.setVisibility( View.VISIBLE );
           		    	main_UI.et_Search.setHint( getResources().getString( R.string.m_search_city ) );
        		    	main_UI.btn_Translate.setVisibility( View.VISIBLE );    		    	
      	  		    	main_UI.et_Search.setText( "" );  	  		    	
      	  		    	
      		      }
      		 }
    	);    		
    }
      
    /**
     * Step 2 keeps city_id and the city button, and clears kvartal and street.
     */
    public void set_Kvartal_Listener( final Main_UI main_UI ) {
    	  btn_Kvartal.setOnClickListener( 
        	    new View.OnClickListener() {
      		      @Override
      		      public void onClick( View view ) {
  	  		    	    Search_WayPoint parent = (Search_WayPoint)view.getParent().getParent().getParent().getParent();  	  		    	    
  	  		    	    main_UI.searching_row = parent;
  	    		    	parent.step = 2;
  	    				parent.street_id	= 0;
  	    				parent.kvartal_id 	= 0;
    		    	
  	    		    	parent.btn_Kvartal.setVisibility( View.GONE );
  	    		    	parent.btn_Street.setVisibility( View.GONE );
  	    		    	parent.btn_Number.setVisibility( View.GONE ); 
  	    		    	parent.btn_WP_POI.setVisibility( View.GONE );  	    		    	
  	    		    	
      	  		    	main_UI.et_Search.setVisibility( View.VISIBLE );
		    		    main_UI.et_Search.setHint( getResources().getString( R.string.m_search_street ) ); 
	    		    	main_UI.btn_Translate.setVisibility( View.VISIBLE );    		    	
		    		    main_UI.et_Search.setText( "" );		    		    
		    		    
      		      }
      		 }
    	  ); 		
    }    
    
    /**
     * Uses the same step 2 and id resets as the kvartal handler but leaves the kvartal button
     * shown.
     */
    public void set_Street_Listener( final Main_UI main_UI )  {
        btn_Street.setOnClickListener( 
            	    new View.OnClickListener() {
          		      @Override
          		      public void onClick( View view ) {
    	  		    	    Search_WayPoint parent = (Search_WayPoint)view.getParent().getParent().getParent().getParent();
    	  		    	    main_UI.searching_row = parent;
    	    		    	parent.step = 2;
    	    				parent.street_id	= 0;
    	    				parent.kvartal_id 	= 0;
    		    	
    	    		    	parent.btn_Street.setVisibility( View.GONE );
    	    		    	parent.btn_Number.setVisibility( View.GONE );
    	    		    	parent.btn_WP_POI.setVisibility( View.GONE );  	    		    	
          	    		    	
          	  		    	main_UI.et_Search.setVisibility( View.VISIBLE );
 		    		    	main_UI.et_Search.setHint( getResources().getString( R.string.m_search_street ) ); 
 	    		    		main_UI.btn_Translate.setVisibility( View.VISIBLE );    		    	
 		    		    	main_UI.et_Search.setText( "" );
        		      }
        		 }
    	  );     		
    }

    /**
     * Step 4 touches no ids and hides only the number button, so earlier choices stay as they
     * were.
     */
    public void set_Number_Listener( final Main_UI main_UI )  {
        btn_Number.setOnClickListener( 
        	    new View.OnClickListener() {
      		      @Override
      		      public void onClick( View view ) {
  	  		    	main_UI.et_Search.setVisibility( View.VISIBLE );
		    		main_UI.et_Search.setHint( getResources().getString( R.string.m_search_street_number ) ); 
			    	main_UI.btn_Translate.setVisibility( View.VISIBLE );    		    	
  		    	    Search_WayPoint parent = (Search_WayPoint)view.getParent().getParent().getParent().getParent();      		    	      		    	    
  		    	    main_UI.searching_row = parent;
		    		parent.step = 4;
		    		parent.btn_Number.setVisibility( View.GONE );
		    		main_UI.et_Search.setText( "" );      		    	
      		    
      		      }
      		 }
    	);     		
	}

    /**
     * Step 3 keeps every id and hides only the POI button.
     */
    public void set_POI_Listener( final Main_UI main_UI ) {
    	btn_WP_POI.setOnClickListener( 
    		new View.OnClickListener() {
    		      @Override
    		      public void onClick( View view ) {
          		  	main_UI.et_Search.setVisibility( View.VISIBLE );
    		    	main_UI.et_Search.setHint( getResources().getString( R.string.m_search_btn_poi ) ); 
    		    	main_UI.btn_Translate.setVisibility( View.VISIBLE );   
    		    	
     		    	Search_WayPoint parent = (Search_WayPoint)view.getParent().getParent().getParent().getParent();
     		    	main_UI.searching_row = parent;
     		    	parent.step = 3;
     		    	parent.btn_WP_POI.setVisibility( View.GONE );
          		    main_UI.et_Search.setText( "" ); 		    	
           		      }
           		 }
    	);    
    }
    
}
