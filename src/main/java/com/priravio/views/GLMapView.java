/*
 * Binds a map view to a native rendering library: the static block loads "glbuffer", static native
 * methods expose the map engine, and static fields share the surface size and the last start
 * position across instances. GLInit starts the native map and records that position. The inner
 * GLRenderer forwards surface size changes, renders up to six frames after each change the native
 * side reports, and when the surface is recreated it releases, reloads and restarts the native
 * data at the recorded position.
 */
package com.priravio.views;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLMapView extends GLSurfaceView {
	 /**
	  * Shared surface that forceRender asks to redraw; while it is null, forceRender does nothing.
	  */
	 public static GLSurfaceView surface;
	
	 
	 /**
	  * Surface width and height in pixels, written by GLRenderer.onSurfaceChanged just before the
	  * native resize.
	  */
	 public static int s_w = 0;
	 public static int s_h = 0;
	 /**
	  * Position last passed to GLInit; onSurfaceCreated restarts the native map here after the GL
	  * surface is recreated.
	  */
	 public static double lastLat = 0;
	 public static double lastLon = 0;
	 /**
	  * These two are private and called only from the renderer and GLInit, which keeps them in
	  * step with s_w, s_h, lastLat and lastLon.
	  */
	 private static native void native_gl_resize(int w, int h);
	 private static native void native_start(double lat, double lon);
	 /**
	  * The remaining natives are public and static and can be called from any code; each needs the
	  * library from the static block, otherwise the call throws UnsatisfiedLinkError.
	  */
	 public static native void  native_initData();
	 public static native void  native_gl_render();
	 public static native float  native_get_scale();
	 public static native int  native_getRouteLevel(int pos);
	 public static native void  native_clear_cache();
	 public static native void  native_force_update();
	 public static native float  native_get_bearing();
	 public static native void  native_lowmem_condition();
	 public static native void  native_setfeaturesmoved(boolean b);
	 public static native float[]  native_fit_routes_in_window();
	 public static native void native_clear_routes();
	 public static native void native_show_terrain(boolean b);
	 public static native float[]  native_fit_track_in_window(int track);
	 public static native float[] native_getlatlon(float nnx,float nny);
	 public static native void native_setlang(String loc);
	 public static native void native_setkey(String loc);
	 public static native void native_setstylefile(String loc);
	 public static native void native_setpath(String path);
	 public static native void native_setaddonpath(String path);
	 public static native void native_release();
	 public static native int[] native_find_route_ex(int fo, int fu, int type,float length,float time,int sp,int dem,int[] constr);
	 public static native void native_set_text_scale(float tscale);
	 public static native float[]  native_get_position();
	 public static native void native_set_time_date(int hour,int sunrise,int sunset);
	 public static native void  native_set_map_detail(int m_detail);
	 public static native void  native_set_elevation_mode(boolean state);
	 public static native void  native_set_moving_method(int method);
	 public static native int[]  native_get_objects(float x1,float y1,float x2);
	 public static native int[]  native_get_objects_lonlat(float x1,float y1,float x2);
	 public static native int[]  native_get_line_point(int number,float position);
	 public static native void  native_set_day_color(boolean day);
	 public static native boolean  native_gl_changed();
	 public static native float  native_gl_get_roll();
	 public static native float  native_gl_get_view_angle();
	 public static native void  native_gl_set_roll(float roll);
	 public static native void  native_set_position(float xx, float yy,float orient,float speed);
	 public static native int[]  native_get_junction_objects(int ro);
	 public static native void  native_set_view_angle(float ang);
	 public static native int   native_getMaxSpeed(int id);
	 public static native void  native_set_bearing(float ang);
	 public static native  float[] native_get_center();
	 public static native boolean  native_isObjectTypePublicTransport(int id);
	 public static native void  native_set_accuracy(float accuracy);
	 public static native int[]  native_get_nearest_routable_object(float x,float y);
	 public static native float  native_set_zoom(float zoom);
	 public static native boolean  native_over_position(float x,float y);
	 public static native void  native_clear_userPOI(int type);
	 public static native int  native_get_zoom();
	 public static native  void  native_set_position_only(float x,float y); 
	 public static native  void native_add_userPOI(int type, float x,float y,String name,String info);
	 public static native boolean native_isObjectTypeRamp(int type);
	 public static native int[]  native_get_object_junctions(int id);
	 public static native void  native_enable_track(int n_bc);
	 public static native void  native_disable_track(int n_bc);
	 public static native void  native_set_center(float x,float y);
	 public static native void  native_set_center_offset(float x,float y);
	 public static native void  native_set_icon_scale(float icon_scale);
	 public static native boolean  native_isObjectTypeRoundabout(int id);
	 public static native boolean  native_isObjectTypeConnector(int id);
	 public static native void native_enable_track2(int bc,int length,int time,int[] constraints);
	 public static native void  native_set_center_zero(float x,float y);
	 public static native boolean  native_get_isForbidden(int id,int type);
	 public static native float  native_position_on_line(int type,float nn,float dist);
	 public static native int[]  native_find_route(boolean slower,int fr,int t,float x0,float y0,int type,int ped,int[] constraints);
	 public static native void  native_set_user_data_path(String sd);
	 public static native int  native_get_elevation(float x,float y);
	 public static native boolean  native_isIDLegalSpeed(int id);
	 public static native boolean  native_addDB(String name);
	 public static native void  native_addFeature(int id);
	 public static native void  native_removeFeature(int id);
	 public static native boolean  native_isIDOneWay(int id);
	 public static native boolean native_get_ignoreOneWay();
	 public static native boolean native_get_ignoreForbidden();
	 public static native boolean  native_isGLReady();
	 public static native void native_add_route_maneuvers(int[] maneuvers);
	 public static native void native_add_route(int[] ids,float tr_length,float tr_time);
	 public static native int native_getAccMask(int id);
	 public static native void native_add_routing_line(int id,float x0,float y0,float x1,float y1);
	 public static native void native_delete_routing_line(int id);
	 public static native int native_getUserPOI(float x,float y);
	 public static native int  native_get_NFZ_point(float x,float y);
	 public static native void  native_clear_NFZ_points();
	 public static native void  native_delete_NFZ_point(int number);
	 public static native void  native_add_NFZ_point(int id, float x,float y);
	 public static native int[]  native_get_hiddenPOIs(float x,float y);
	 
	
	 /**
	  * requestRender only queues a frame; onDrawFrame then decides whether native rendering
	  * actually runs.
	  */
	 public static void forceRender(){
		 if(GLMapView.surface != null)GLMapView.surface.requestRender();
	 }
	 
	 
	 
	 public class GLRenderer implements GLSurfaceView.Renderer {
		    /**
		     * Frames rendered since the native side last reported a change.
		     */
		    int timesDrawn = 0;
		    public void onSurfaceChanged(GL10 gl, int w, int h) {
		    	 Log.d("OFRM","GLMapView onBefore onSurfaceChanged(" + String.valueOf(w) + "," + String.valueOf(h)+")");
		    	 GLMapView.s_w = w;
		    	 GLMapView.s_h = h;
		    	 GLMapView.native_gl_resize(w, h);
		    	 Log.d("OFRM","GLMapView onSurfaceChanged");
		    	
		    }

		    public void onDrawFrame(GL10 gl) {
		    	// A reported change resets the count, so each change is followed by at most six
		    	// native renders: after a change, frames one to six render and later frames skip
		    	// until the next change.
		    	if (GLMapView.native_gl_changed()) timesDrawn = 0;
		    	if (timesDrawn < 6) {
		    		GLMapView.native_gl_render();
		    		timesDrawn++;
		        }
		    	
		    }

		    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		    	Log.d("OFRM","GLMapView onSurfaceCreated");
		    	// Nothing is reloaded unless the native side reports it is ready; otherwise the
		    	// old native GL data is released first.
		    	if(!GLMapView.native_isGLReady())return;
		    	GLMapView.native_release();
		    	
		    	//delay for up to 1500 ms while not free
		    	int c = 0;
		    	
		    	try{
		    		// Polls every 5 ms and stops as soon as native_isGLReady turns false, or after
		    		// 300 ready polls, about 300 × 5 = 1500 ms of sleep. An interrupt or any other
		    		// throwable just ends the wait, and loading goes on.
		    		while (c < 300) {
			    		Thread.sleep(5);
			    		if(GLMapView.native_isGLReady()) c++; else break;
			    	}
		    	} catch (Throwable e) { }
		    	// Data is loaded before the start call so the map restarts at lastLat and lastLon
		    	// with its data in place.
		    	GLMapView.native_initData();
		    	//if OpenGL surface was lost - resume all data, addFeatures etc
		    	GLMapView.native_start(lastLat, lastLon);
		    }
		}
	 
	 
	 /**
	  * One renderer per view, built in each constructor; being final, it is set exactly once.
	  */
	 public final GLRenderer mRenderer;

	 static {
		 // A failed load (UnsatisfiedLinkError) is caught too, so the class still initialises.
		 try{
	     // If this fails, the stack trace is printed and every later native call throws
	     // UnsatisfiedLinkError.
	     System.loadLibrary("glbuffer");
		 }
		 catch(Exception | UnsatisfiedLinkError e) {	    	 
	    	 e.printStackTrace();
	     }
	     }

	 
	 
	 

	 public GLMapView(Context context) {
	        super(context);
	        mRenderer = new GLRenderer();
	    }

	    public GLMapView(Context context, AttributeSet attrs) {
	        super(context, attrs);
	        mRenderer = new GLRenderer();
	    }
	    
	 /**
	  * The native start runs before the fields change, so lastLat and lastLon always hold the
	  * position of the latest GLInit call.
	  */
	 public static void GLInit(double latitude, double longitude){
		native_start(latitude, longitude);
		lastLat = latitude;
	    lastLon = longitude;
	 }
	    
	    
	
	}
