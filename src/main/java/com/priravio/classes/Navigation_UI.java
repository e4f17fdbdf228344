/*
 * Produces the voice, sound and on-screen sign output for turn-by-turn navigation. Spoken prompts
 * go through the platform TextToSpeech engine, or for locale 1 through TTSbg, which renders a wav
 * file that a MediaPlayer then plays. Alert sounds are wav files under OFRM.Path, and a shared
 * one-minute timestamp spaces out speed warnings. Turn, road and speed signs are drawn into new
 * bitmaps from arrow bitmaps decoded once in the constructor. A junction view is read from
 * jcv.sqlite3, edited as SVG text, rendered into jcv_bitmap on a worker thread, and then composed
 * into an ImageView by DrawJCV. The constructor and then Init must run before anything is spoken
 * or shown.
 */
package com.priravio.classes;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGExternalFileResolver;
import com.caverock.androidsvg.SVGParseException;
import com.priravio.Main_UI;
import com.priravio.OFRM;
import com.priravio.R;
import com.priravio.views.GLMapView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.sqlite.database.sqlite.SQLiteDatabase;

/**
 * Most state belongs to the instance, but speak_text, speak_priority, speaking, mp and
 * jcv_preparing are static, so every instance shares them.
 */
public class Navigation_UI {
	
	/**
	 * The no-argument Handler constructor binds to the Looper of the thread that constructs this
	 * object, so the blink loop runs on that thread.
	 */
	Handler aHandler = new Handler();
	/**
	 * Holds the blink runnable, which re-posts itself through this field every 500 ms.
	 */
	Runnable aRunnable;
	
	/**
	 * Once this is true, the blink runnable stops re-posting itself after its current run, and
	 * nothing in this class sets it back to false.
	 */
	public boolean stopping_runnables = false;
	
	/**
	 * Created in Init. Every locale except 1 calls it directly, so Init must have run before the
	 * first prompt.
	 */
	public TextToSpeech mTts;    
	SVG svg;
	/**
	 * PrepareJCV sets it true before its worker thread starts, and prepare_jcv clears it when it
	 * finishes, including after an SVG parse failure. Because it is static, all instances share
	 * it.
	 */
	public static boolean jcv_preparing;
	public boolean jcv_shown = false;
	/**
	 * Voice locale code, set in Init from OFRM.UILang: 0 US English, 1 wav files rendered by
	 * TTSbg, 2 French, 3 German, 4 Spanish, 5 Italian, 6 Turkish. Any other code leaves the engine
	 * speaking in whatever language it already has.
	 */
	public int locale = 0;
	public OFRM app;
	/**
	 * While this is true, the blink runnable flips draw_speed_limit every 500 ms.
	 */
	public boolean speed_limit_flashing = false;
	/**
	 * DrawSpeedLimitSign draws the sign only while this is true, so flashing alternates between a
	 * filled bitmap and a transparent one.
	 */
	public boolean draw_speed_limit = true;
	/**
	 * The last requested text after abbreviation replacement. It is static, so speak threads
	 * running at the same time overwrite each other's value.
	 */
	static String speak_text = "";
	
	/**
	 * Renders the speak_text set when the task was made to voice.wav and plays it. mp_rendering stays 1 if rendering fails, and
	 * mp_playing is cleared only when playback completes.
	 */
	public class SayTask implements Runnable {
			// taken when the task is made, before another request can change speak_text
			String text = speak_text;

			public void run() {
				// The name passed to RenderBGVoiceToFile below is written to this same path, so
				// the player opens the file that was just rendered.
				File file = new File(OFRM.Path + "/voice.wav" );
				OFRM.mp_rendering = 1;

				if(RenderBGVoiceToFile(text, "voice.wav"))
				{
					OFRM.mp_rendering = 0;

					try{
						OFRM.mp_playing= 1;
						// A new player is created for each utterance and stored in the shared
						// static mp. Its completion listener releases it and clears mp_playing.
						mp = MediaPlayer.create(ctx, Uri.fromFile(file));
						// PARTIAL_WAKE_LOCK keeps the CPU awake until playback ends. It requires
						// the WAKE_LOCK permission.
						mp.setWakeMode(ctx, PowerManager.PARTIAL_WAKE_LOCK);
						mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								if(mp != null)
								{
									OFRM.mp_playing=0;
									mp.release();
								}
								
								OFRM.Log("MEDIA PLAYER RELEASE: " + speak_text);
							}
						});
						mp.start();
					}
					catch (Exception ex)
					{
						OFRM.Log("MEDIA PLAYER: Exception in media player  - " + ex.getMessage());
						ex.printStackTrace();
					}

				}
			}

    }
	
	
	/**
	 * Carries a text and its target file name to a background thread, where SayStringFromFileTask
	 * voices them with priority 0.
	 */
	public class PlayStringFromFile implements Runnable {
        private String text;
        private String filename;         


        public PlayStringFromFile(String text, String filename) {
            this.text = text;
            this.filename = filename;
        }

		public void run() {
			SayStringFromFileTask(filename, text, 0);
		}
    }
	/**
	 * Same as renderBGWav, except that filename goes to TTSbg.makeWav as given instead of being
	 * joined to OFRM.Path. A return value of 0 from makeWav counts as success.
	 */
	public boolean renderBGWavTest(String text, String filename)
	{
		if(TTSbg.makeWav(text, locale, OFRM.Path + "/", filename) == 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	/**
	 * Voices the text argument. The "/" URI path places the file at OFRM.Path + "/" + filename.
	 */
	public boolean renderBGWav(String text, String filename)
	{
		Uri wavUri = Uri.fromFile(new File("/"));
		
		if(TTSbg.makeWav(text, locale, OFRM.Path + "/", OFRM.Path + wavUri.getPath() + filename) == 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	/**
	 * Returns whatever renderBGWav returns. Every background render started by the speak methods
	 * goes through here.
	 */
	public boolean RenderBGVoiceToFile(String text,String filename)
	{
		if(renderBGWav(text, filename))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Voices text unless it is null or empty. For locale 1 the work goes to a SayTask on a
	 * maximum-priority thread and the method returns at once. For the other locales it sets the
	 * engine language on the calling thread and speaks through mTts.
	 */
	private void SayStr(String text, int priority)
	{

		if(text != null && !text.equals(""))
		{
			// speak_text must be assigned before the SayTask below is constructed, because the
			// task copies it in its field initializer.
			speak_text = OFRM.ReplaceAbbvsForVoicing(locale, text);
			speak_priority = priority;
			
			// Starting at LANG_AVAILABLE means a locale code that no case matches still reaches
			// speak, in the engine's current language.
			int result = TextToSpeech.LANG_AVAILABLE;
			switch(locale)
			{
				case 0:
					result = mTts.setLanguage(Locale.US);
					break;
				case 1:
					// rendered in the background to a wav file and played from there
					Thread speak_thread = new Thread(new SayTask());
					speak_thread.setPriority(Thread.MAX_PRIORITY);
					speak_thread.start();
					
					return;
				case 2:
					result = mTts.setLanguage(Locale.FRENCH);
					break;
				case 3:
					result = mTts.setLanguage(Locale.GERMAN);
					break;
				case 4:
					Locale myLocale = new Locale("es", "ES");  
					
					result = mTts.setLanguage(myLocale); 
					break;
				case 5:
					
					Locale myItLocale = new Locale("it", "IT");  
					result = mTts.setLanguage(Locale.ITALIAN); 
					break;
				case 6:
					Locale myTrLocale = new Locale("tr", "TR");  
					result = mTts.setLanguage(myTrLocale); 
					break;
					
			}
	      
	        // When language data is missing, the platform's voice data installer is opened and the
	        // text is not spoken.
	        if (result == TextToSpeech.LANG_MISSING_DATA) {
	          // Language data is missing.
	          Intent installIntent = new Intent();
	          installIntent.setAction(
	          TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
	          ctx.startActivity(installIntent);
	         } else if (result == TextToSpeech.LANG_NOT_SUPPORTED) {
	          // Language is not supported.
	          Log.e("TTS",
	          "This Language is not supported");

	        } else {
	          // Language is available.
	  	           HashMap<String, String> myHashAlarm = new HashMap();

	  	           myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,
	  	           "OUTPUT");

	  	           // QUEUE_FLUSH drops anything the engine still has queued or playing, so each
	  	           // new prompt cuts off the one before it.
	  	           mTts.speak(text, TextToSpeech.QUEUE_FLUSH,  myHashAlarm);
	        }  
	      
		}
	}
	void PrepareStr(String text)
	{
		
	}
	/**
	 * Init first fills this with a blank bitmap the size of the screen. prepare_jcv replaces it
	 * with the rendered junction view, or sets it to null after a parse failure, in which case
	 * DrawSVG draws nothing.
	 */
	Bitmap jcv_bitmap;
	/**
	 * Screen size in pixels from display.getSize. It is read in Init and again in each
	 * prepare_jcv, so a rotation is picked up before the next junction view is composed.
	 */
	int width;
	int height;
	public Canvas jcv_canvas;
	/**
	 * Every size in the sign drawing methods is multiplied by this. Nothing in this class assigns
	 * it, so it stays 0 until set from outside. A 0 makes the scaled bitmap sizes 0, and
	 * Bitmap.createBitmap rejects a zero size.
	 */
	public float scale;
	/**
	 * Selects which split preference DrawSVG reads.
	 */
	public boolean is3d;
	
	public Context ctx;
	
	/**
	 * Each playback overwrites this with a new player. Each completion listener releases the
	 * player it was given, not necessarily the one held here.
	 */
	static MediaPlayer mp;
	Display display;
	Point size;
	/**
	 * 0 when the last junction view was prepared in portrait, 1 otherwise. DrawSVG and DrawJCV lay
	 * out by this recorded value, not by the current configuration.
	 */
	int orientation = 0;
	
	
	/**
	 * Looks up each arrow drawable by name with getIdentifier and decodes it once, so the sign
	 * methods only need to copy bitmaps that are already decoded. ctx supplies the package name
	 * and p_app supplies the Resources used for decoding.
	 */
	public Navigation_UI(Context p_ctx, OFRM p_app)
	{
		ctx = p_ctx;
		app = p_app;
		

		int imm_id_arrow_left = ctx.getResources().getIdentifier("arrow_left",
		        "drawable", ctx.getPackageName());
		int imm_id_arrow_right = ctx.getResources().getIdentifier("arrow_right",
		        "drawable", ctx.getPackageName());
		int imm_id_arrow_up = ctx.getResources().getIdentifier("arrow_up",
		        "drawable", ctx.getPackageName());
		int imm_arrow_left_90 = ctx.getResources().getIdentifier("nav_arrow_left_90",
		        "drawable", ctx.getPackageName());
		int imm_arrow_right_90 = ctx.getResources().getIdentifier("nav_arrow_right_90",
		        "drawable", ctx.getPackageName());
		int imm_arrow_straight = ctx.getResources().getIdentifier("nav_arrow_straight",
		        "drawable", ctx.getPackageName());
		int imm_arrow_left_45 = ctx.getResources().getIdentifier("nav_arrow_left_45",
		        "drawable", ctx.getPackageName());
		int imm_arrow_right_45 = ctx.getResources().getIdentifier("nav_arrow_right_45",
		        "drawable", ctx.getPackageName());
		int imm_arrow_left_135 = ctx.getResources().getIdentifier("nav_arrow_left_135",
		        "drawable", ctx.getPackageName());
		int imm_arrow_right_135 = ctx.getResources().getIdentifier("nav_arrow_right_135",
		        "drawable", ctx.getPackageName());
		
		int imm_roundabout_exit_left = ctx.getResources().getIdentifier("nav_roundabout_exit_left",
		        "drawable", ctx.getPackageName());
		int imm_roundabout_exit_right = ctx.getResources().getIdentifier("nav_roundabout_exit_right",
		        "drawable", ctx.getPackageName());
		
		int imm_roundabout_exit_straight = ctx.getResources().getIdentifier("nav_roundabout_exit_straight",
		        "drawable", ctx.getPackageName());
		
		int imm_roundabout_exit_45 = ctx.getResources().getIdentifier("roundabout_exit_45_deg",
		        "drawable", ctx.getPackageName());
		int imm_id_roundabout_exit_90 = ctx.getResources().getIdentifier("roundabout_exit_90_deg",
		        "drawable", ctx.getPackageName());
		int imm_id_roundabout_exit_135 = ctx.getResources().getIdentifier("roundabout_exit_135_deg",
		        "drawable", ctx.getPackageName());
		int imm_id_roundabout_exit_180 = ctx.getResources().getIdentifier("roundabout_exit_180_deg",
		        "drawable", ctx.getPackageName());
		int imm_id_roundabout_exit_225 = ctx.getResources().getIdentifier("roundabout_exit_225_deg",
		        "drawable", ctx.getPackageName());
		int imm_id_roundabout_exit_270 = ctx.getResources().getIdentifier("roundabout_exit_270_deg",
		        "drawable", ctx.getPackageName());
		int imm_id_roundabout_exit_315 = ctx.getResources().getIdentifier("roundabout_exit_315_deg",
		        "drawable", ctx.getPackageName());
		int imm_id_roundabout_exit_360 = ctx.getResources().getIdentifier("roundabout_exit_360_deg",
		        "drawable", ctx.getPackageName());
		
		int imm_id_uturn_left = ctx.getResources().getIdentifier("uturn_left",
		        "drawable", ctx.getPackageName());
		int imm_id_uturn_right = ctx.getResources().getIdentifier("uturn_right",
		        "drawable", ctx.getPackageName());
		
		int imm_id_ramp_enter = ctx.getResources().getIdentifier("nav_ramp_enter",
		        "drawable", ctx.getPackageName());
		
		int imm_id_arrow_midpoint = ctx.getResources().getIdentifier("arrow_midpoint",
		        "drawable", ctx.getPackageName());
		int imm_id_navigation_finish = ctx.getResources().getIdentifier("navigation_finish",
		        "drawable", ctx.getPackageName());
		int imm_id_arrow_up_left = ctx.getResources().getIdentifier("arrow_up_left",
		        "drawable", ctx.getPackageName());
		int imm_id_arrow_up_right = ctx.getResources().getIdentifier("arrow_up_right",
		        "drawable", ctx.getPackageName());
		int imm_id_arrow_crossing = ctx.getResources().getIdentifier("arrow_crossing",
		        "drawable", ctx.getPackageName());
		
		
		Resources resources = this.app.getResources();
		immbitmap_arrow_left = BitmapFactory.decodeResource(resources, imm_id_arrow_left);
		immbitmap_arrow_right = BitmapFactory.decodeResource(resources, imm_id_arrow_right);
		immbitmap_arrow_up = BitmapFactory.decodeResource(resources, imm_id_arrow_up);
		immbitmap_arrow_left_90 = BitmapFactory.decodeResource(resources, imm_arrow_left_90);
		immbitmap_arrow_right_90 = BitmapFactory.decodeResource(resources, imm_arrow_right_90);
		immbitmap_arrow_straight = BitmapFactory.decodeResource(resources, imm_arrow_straight);
		immbitmap_arrow_left_45 = BitmapFactory.decodeResource(resources, imm_arrow_left_45);
		immbitmap_arrow_right_45 = BitmapFactory.decodeResource(resources, imm_arrow_right_45);
		
		immbitmap_arrow_left_135 = BitmapFactory.decodeResource(resources, imm_arrow_left_135);
		immbitmap_arrow_right_135 = BitmapFactory.decodeResource(resources, imm_arrow_right_135);
		
		immbitmap_roundabout_exit_left = BitmapFactory.decodeResource(resources, imm_roundabout_exit_left);
		immbitmap_roundabout_exit_right = BitmapFactory.decodeResource(resources, imm_roundabout_exit_right);
		immbitmap_roundabout_exit_straight = BitmapFactory.decodeResource(resources, imm_roundabout_exit_straight);
		immbitmap_roundabout_exit_45 = BitmapFactory.decodeResource(resources, imm_roundabout_exit_45);
		immbitmap_roundabout_exit_90 = BitmapFactory.decodeResource(resources, imm_id_roundabout_exit_90);
		immbitmap_roundabout_exit_135 = BitmapFactory.decodeResource(resources, imm_id_roundabout_exit_135);
		immbitmap_roundabout_exit_180 = BitmapFactory.decodeResource(resources, imm_id_roundabout_exit_180);
		immbitmap_roundabout_exit_225 = BitmapFactory.decodeResource(resources, imm_id_roundabout_exit_225);
		immbitmap_roundabout_exit_270 = BitmapFactory.decodeResource(resources, imm_id_roundabout_exit_270);
		immbitmap_roundabout_exit_315 = BitmapFactory.decodeResource(resources, imm_id_roundabout_exit_315);
		immbitmap_roundabout_exit_360 = BitmapFactory.decodeResource(resources, imm_id_roundabout_exit_360);
		immbitmap_uturn_left = BitmapFactory.decodeResource(resources, imm_id_uturn_left);
		immbitmap_uturn_right = BitmapFactory.decodeResource(resources, imm_id_uturn_right);
		
		immbitmap_ramp_enter = BitmapFactory.decodeResource(resources, imm_id_ramp_enter);
		immbitmap_arrow_midpoint = BitmapFactory.decodeResource(resources, imm_id_arrow_midpoint);
		immbitmap_navigation_finish = BitmapFactory.decodeResource(resources, imm_id_navigation_finish);
		immbitmap_arrow_up_left = BitmapFactory.decodeResource(resources, imm_id_arrow_up_left);
		immbitmap_arrow_up_right = BitmapFactory.decodeResource(resources, imm_id_arrow_up_right);
		immbitmap_arrow_crossing = BitmapFactory.decodeResource(resources, imm_id_arrow_crossing);
	}
	
	/**
	 * Created in Init. DrawSVG switches it to a 5 px blue stroke on every call before using it for
	 * both the frame and the bitmap draw.
	 */
	Paint paint_rect;
	
	/**
	 * Must be called once, after the constructor and before any speaking or junction-view call. It
	 * creates the TTS engine, finds the junction ImageView, reads the screen size and sets locale.
	 * ctx must be an Activity, because it is cast to one here.
	 */
	public void Init()
	{
		
		// The init listener does nothing with the status it receives.
		mTts = new TextToSpeech(ctx, new TextToSpeech.OnInitListener() 
		{
			
			@Override
			public void onInit(int status) {
				
			}
		});
			
		JCVView = (ImageView)((Activity)ctx).findViewById(R.id.navviewmainjcv);
		// Tapping the junction view hides it.
		JCVView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) {
				HideJCV();
			}
		});
		// The view stays hidden until DrawJCV shows it.
		JCVView.setVisibility(View.GONE);
        
		display = ((Activity)ctx).getWindowManager().getDefaultDisplay();
		size = new Point();
		
		display.getSize(size);
		width = size.x;
		height = size.y;
		
		paint_rect = new Paint();
		paint_rect.setColor(Color.argb(255, 255, 128, 128));
		paint_rect.setAntiAlias(true);
		paint_rect.setFilterBitmap(true);
		paint_rect.setDither(true);
		paint_rect.setAlpha(255);
		// A placeholder the size of the screen, until prepare_jcv renders a junction at the SVG's
		// own size.
		jcv_bitmap = Bitmap.createBitmap (width, height, Bitmap.Config.ARGB_8888);
		locale = OFRM.localeStr_to_int(OFRM.UILang);
		jcv_canvas = new Canvas(jcv_bitmap);
		
		// A first player exists before any sound is played, and each playback replaces it.
		mp = new MediaPlayer();
	}

	/**
	 * Filled by getJCVData. When a lookup finds no row, these keep the previous junction's values.
	 */
	String jcv_text = "";
    Bitmap jcv_b = null;
    Bitmap jcv_left = null;
    Bitmap jcv_right = null;
    
    // supplies the images referenced from the junction view SVG
    SVGExternalFileResolver resolver = new SVGExternalFileResolver()
    {
    	@Override
    	public Bitmap resolveImage(String filename)
    	{
    		// Matching is by substring and "left" is tested first, so a name containing both words
    		// gets jcv_left. Any other name gets jcv_b.
    		if(filename.contains("left"))
    			return jcv_left;
    		if(filename.contains("right"))
    			return jcv_right;
    		return jcv_b;
    	}
    };
    
    /**
     * Decoded once in the constructor. The turn sign methods draw mutable ARGB_8888 copies of
     * these, never the originals.
     */
    Bitmap immbitmap_arrow_left;
    Bitmap immbitmap_arrow_right;
    Bitmap immbitmap_arrow_up;
    Bitmap immbitmap_arrow_left_90;
	Bitmap immbitmap_arrow_right_90;
	Bitmap immbitmap_arrow_straight;
	Bitmap immbitmap_arrow_left_45;
	Bitmap immbitmap_arrow_right_45;	
	Bitmap immbitmap_arrow_left_135;
	Bitmap immbitmap_arrow_right_135;	
	Bitmap immbitmap_roundabout_exit_left;
	Bitmap immbitmap_roundabout_exit_right;
	Bitmap immbitmap_roundabout_exit_straight;
	Bitmap immbitmap_roundabout_exit_45;
	Bitmap immbitmap_roundabout_exit_90;
	Bitmap immbitmap_roundabout_exit_135;
	Bitmap immbitmap_roundabout_exit_180;
	Bitmap immbitmap_roundabout_exit_225;
	Bitmap immbitmap_roundabout_exit_270;
	Bitmap immbitmap_roundabout_exit_315;
	Bitmap immbitmap_roundabout_exit_360;	
	Bitmap immbitmap_uturn_left;
	Bitmap immbitmap_uturn_right;	
	Bitmap immbitmap_ramp_enter;	
	Bitmap immbitmap_arrow_midpoint;
	Bitmap immbitmap_navigation_finish;
	Bitmap immbitmap_arrow_up_left;
	Bitmap immbitmap_arrow_up_right;
	Bitmap immbitmap_arrow_crossing;
	
	/**
	 * Loads row jcv_id of table jcv in OFRM.Path/jcv.sqlite3 into jcv_text, jcv_b, jcv_left and
	 * jcv_right. The database is opened and closed on every call. An error while reading the row
	 * is logged with the line number of its first stack frame, and the fields not yet assigned
	 * keep their old values.
	 */
	public void getJCVData(String jcv_id)
	{
		SQLiteDatabase sd = SQLiteDatabase.openOrCreateDatabase(OFRM.Path + "/jcv.sqlite3", null);
		sd.execSQL("PRAGMA KEY='" + OFRM.DeviceID + "';");
		String SQL = "SELECT rowid,* FROM jcv where rowid=?";
        // The id is bound as a query parameter rather than spliced into the SQL text.
        Cursor c = sd.rawQuery(SQL, new String[] { String.valueOf(jcv_id) });
		try
		{
	        if(c.moveToFirst())
	        {
	        	int ID = c.getInt(c.getColumnIndex("rowid"));
	        	// The main image comes from the column named by OFRM.DefaultDomain, the side
	        	// images from columns l and r, and the SVG text from column svg.
	        	byte[] b = c.getBlob(c.getColumnIndex(OFRM.DefaultDomain));
	        	byte[] left = c.getBlob(c.getColumnIndex("l"));
	        	byte[] right = c.getBlob(c.getColumnIndex("r"));
	        	
	        	jcv_text = c.getString(c.getColumnIndex("svg"));
	        	// A null blob makes .length throw here. The catch below logs it, leaving jcv_text
	        	// set while the bitmaps keep their old values.
	        	jcv_b = BitmapFactory.decodeByteArray(b, 0, b.length);
	        	jcv_left = BitmapFactory.decodeByteArray(left, 0, left.length);
	        	jcv_right = BitmapFactory.decodeByteArray(right, 0, right.length);
	        }
	        else
	        {
	        	OFRM.Log("WARNING: no JCV in database");
	        }
		}
		catch(Exception e)
		{
			OFRM.Log(e.getStackTrace()[0].getLineNumber() + ": " + e.toString());
		}
		finally
		{
			// Closed in finally, so the cursor is released even when reading throws.
			if(c != null)
				c.close();
		}
        // The database is closed only after the cursor has been closed.
        sd.close();
	}
	/**
	 * Reads no file. It returns jcv_text as getJCVData last loaded it.
	 */
	public String readTextFile()
	{
	   return jcv_text;
	}
	
	/**
	 * Runs prepare_jcv off the UI thread. PrepareJCV starts one of these per request.
	 */
	class JCVDrawTask implements Runnable
	{

        String ID;       
        boolean left, right;

        JCVDrawTask(String jcv_id,boolean p_left, boolean p_right) 
        {
            ID = jcv_id;    
            left = p_left;
            right = p_right;
        }

        @Override
        public void run()
        {
        	prepare_jcv(ID, left, right);
        }
	}
	
	/**
	 * Builds jcv_bitmap for junction jcv_id. left and right say whether each branch stays
	 * highlighted: a side passed as false loses its arrow group and has its sign recoloured
	 * darker. The SVG is rendered at its document size, and DrawSVG scales it later. This runs on
	 * a JCVDrawTask thread, so it touches no views.
	 */
	public void prepare_jcv(String jcv_id, boolean left, boolean right)
	{
		jcv_preparing = true;
		
		// The screen size is read again here, so DrawSVG composes at the size that matches the
		// orientation recorded below.
		display.getSize(size);
		width = size.x;
		height = size.y;
		getJCVData(jcv_id);
		
		String svg_text =  readTextFile();
		
		if(!left)
		{
			// remove the left arrow and dim the left sign
            int start_arrowleft = svg_text.indexOf("<g id=\"arrowleft\"", 0);
            // The end offset is relative to start_arrowleft because it is searched in the
            // substring. It marks the first "</g>" after the group opens, so this assumes the
            // arrow group holds no nested group. A missing group leaves the text as it is.
            int end_arrowleft = svg_text.substring(Math.max(start_arrowleft, 0), svg_text.length()).indexOf("</g>");
            // Example: the group starts at 100 and its first "</g>" is 40 characters into the
            // substring, so characters 100 to 143 are removed, the last 4 being "</g>". replace
            // removes every occurrence of that exact text.
            if(start_arrowleft != -1 && end_arrowleft != -1)
            svg_text = svg_text.replace(svg_text.substring(start_arrowleft,end_arrowleft + start_arrowleft + 4), "");
            
            // The left sign's markup is taken as everything from the signleft group up to the
            // start of the signright group, so signleft must come before signright in the SVG.
            int start_signleft = svg_text.indexOf("<g id=\"signleft\"", 0);
            int end_signleft = svg_text.indexOf("<g id=\"signright\"", 0);
            if(start_signleft != -1 && end_signleft != -1)
            {
	            String sign_text = svg_text.substring(start_signleft,end_signleft);
	            // Three fill colours are swapped for darker ones. replaceAll treats each one as a
	            // regular expression, and these plain hex strings match literally.
	            String sign_fg = sign_text.replaceAll("#EFEFEF", "#9E9E9E");
	            sign_fg = sign_fg.replaceAll("#006837", "#004817");
	            sign_fg = sign_fg.replaceAll("#0040E0", "#0020C0");
	            
	            svg_text = svg_text.replace(sign_text, sign_fg);
            }
		}
		// Same edit for the right side. It runs after the left edit, on the text that edit
		// produced.
		if(!right)
		{
			// remove the right arrow and dim the right sign
            int start_arrowright = svg_text.indexOf("<g id=\"arrowright\"", 0);
            int end_arrowright = svg_text.substring(Math.max(start_arrowright, 0), svg_text.length()).indexOf("</g>");
            if(start_arrowright != -1 && end_arrowright != -1)
            svg_text = svg_text.replace(svg_text.substring(start_arrowright,end_arrowright + start_arrowright + 4), "");
            
            int start_signright = svg_text.indexOf("<g id=\"signright\"", 0);
            // The right sign is taken to end where the Guide group begins, so Guide must follow
            // signright.
            int end_signright = svg_text.indexOf("<g id=\"Guide\">", 0);
            
            if(start_signright != -1 && end_signright != -1)
            {
            String sign_text = svg_text.substring(start_signright,end_signright);
            
            String sign_fg = sign_text.replaceAll("#EFEFEF", "#9E9E9E");
            sign_fg = sign_fg.replaceAll("#006837", "#004817");
            sign_fg = sign_fg.replaceAll("#0040E0", "#0020C0");
            svg_text = svg_text.replace(sign_text, sign_fg);
            }
		}
        
        try
        {
			// External images in the SVG are resolved through resolver, which returns the bitmaps
			// getJCVData has just loaded.
			svg = SVG.getFromString(svg_text);
			svg.registerExternalFileResolver(resolver);
		}
        catch (SVGParseException | IllegalArgumentException e)
        {
			e.printStackTrace();
			// nothing is drawn for a junction whose SVG does not parse
			jcv_bitmap = null;
			jcv_preparing = false;
			return;
		}
        
        // Both branches render the whole SVG into a bitmap of its document size, rounded to whole
        // pixels. orientation records which layout DrawSVG and DrawJCV will use.
        if(ctx.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)
        {
        	orientation  = 0;
        	// Example: a document of 800.4 by 600.6 units gives an 800 by 601 bitmap.
        	jcv_bitmap = Bitmap.createBitmap (Math.round(svg.getDocumentWidth()), Math.round(svg.getDocumentHeight()), Bitmap.Config.ARGB_8888);
    		Canvas bittest_Canvas = new Canvas(jcv_bitmap);	
    		svg.renderToCanvas(bittest_Canvas);
    		bittest_Canvas.scale(width/2, height);
    			
        }
        else
        {
	        	orientation  = 1;
	        	jcv_bitmap = Bitmap.createBitmap (Math.round(svg.getDocumentWidth()), Math.round(svg.getDocumentHeight()), Bitmap.Config.ARGB_8888);
	    		Canvas bittest_Canvas = new Canvas(jcv_bitmap);	
	    		svg.renderToCanvas(bittest_Canvas);
	        	bittest_Canvas.scale(width, height/2);
        	
        }
        
        // Cleared only after jcv_bitmap holds the new render, so code that waits for false finds
        // the finished bitmap.
        jcv_preparing = false;
	}
	/**
	 * Found in Init by id navviewmainjcv. DrawSVG sets its image, and DrawJCV and HideJCV set its
	 * visibility.
	 */
	ImageView JCVView;
	
	
	/**
	 * Plays ding.wav on the thread that Ding starts. DingBell blocks that thread until the sound
	 * ends.
	 */
	public class DingBellTask implements Runnable {

		public void run() {
			DingBell("ding.wav");
		}

    }
	
	/**
	 * Same as DingBellTask but plays camera.wav. DingSpeed starts it.
	 */
	public class DingSpeedTask implements Runnable {

		public void run() {
			DingBell("camera.wav");
		}

    }
	/**
	 * Draws a direction sign with one centred line per entry in text, white on blue inside a white
	 * outline. shape 0 points left and shape 2 points right. Any other shape returns a transparent
	 * bitmap of the computed size.
	 */
	public Bitmap DrawRoadSign(ArrayList<String> text, int width, int height, int shape, Context ctx)
	{
		int text_width = 0;
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setAntiAlias(true);
		paint.setStrokeWidth(0.5f*scale);
		paint.setColor(Color.WHITE);
		paint.setTextSize(17*scale);
		paint.setShadowLayer(2, 2, 2, Color.GRAY);

			if(text.size() > 0)
			for( int i = 0; i < text.size(); i++)
			{
				// text_width ends as the width of the widest line, measured with the same 17 *
				// scale paint that later draws the lines.
				int sign_text_width = Math.round (paint.measureText(text.get(i)));
				if(sign_text_width > text_width)
					text_width = Math.round(sign_text_width);
			}
			// A compound assignment to an int truncates: a widest line of 95 px becomes 104, not
			// 104.5.
			text_width *= 1.1f;
			int text_height = Math.round(paint.getTextSize());
			int roadsign_shadow_pad = Math.round(1*scale);
			
			// Example with scale 2 and two lines: text_height 34 and pad 2 give a height of (2 +
			// 34) * 2 + 10 = 82, a width of text_width + 84 and a full height of 82 + 24 = 106. An
			// empty list gives a height of just the padding, 10 here, and nothing is drawn.
			int road_sign_height = Math.round((1.0f*scale + text_height) * text.size() + roadsign_shadow_pad * 5);
			int road_sign_width = Math.round(text_width + road_sign_height + 2);
			int road_sign_full_height = Math.round(road_sign_height + 12*scale);
			
			Bitmap road = Bitmap.createBitmap (road_sign_width, road_sign_full_height, Bitmap.Config.ARGB_8888);
			if(text.size() > 0)
			{				
				Paint paint_circ = new Paint(Paint.ANTI_ALIAS_FLAG);
				paint_circ.setAntiAlias(true);
				paint_circ.setColor(Color.BLUE);
				paint_circ.setStyle(Paint.Style.FILL);

				Paint paint_text = new Paint(Paint.ANTI_ALIAS_FLAG);

				paint_text.setAntiAlias(true);
				paint_text.setColor(Color.WHITE);
				paint_text.setTextSize(10*scale);
				paint_text.setStyle(Paint.Style.FILL);
				paint_text.setShadowLayer(2, 2, 2, Color.BLACK);
				
				Canvas road_canvas = new Canvas(road);
				Path path1 = new Path();
				Path path2 = new Path();
				if(shape == 0)
				{
					// arrow pointing left: triangle on the left, text box on the right
					int triangle_width = road_sign_height/2;
					// The division is done in int before widening to float, so an odd full height
					// such as 107 gives 53.
					float center_y = road_sign_full_height/2;
					int rect_right = text_width + triangle_width;
					
					path1.moveTo(0, center_y); //triangle tip
					path1.lineTo(triangle_width, 0);
					path1.lineTo(rect_right, 0);
					path1.lineTo(rect_right, road_sign_full_height);
					path1.lineTo(triangle_width, road_sign_full_height);
				    path1.lineTo(0, center_y);
					
					// The white outer shape is filled with its shadow turned off, and the shadow
					// is set back afterwards.
					paint_text.setShadowLayer(0, 2, 2, Color.BLACK);
					road_canvas.drawPath(path1, paint_text);
					paint_text.setShadowLayer(2, 2, 2, Color.BLACK);
					
					// inner sign, inset by 6 px
					path2.moveTo(6, center_y);
					path2.lineTo(triangle_width + 6, 6);
					path2.lineTo(rect_right - 6, 6);
					path2.lineTo(rect_right - 6, road_sign_full_height - 6);
					path2.lineTo(triangle_width + 6, road_sign_full_height - 6);
					path2.lineTo(6, center_y);
					
					// The blue inner shape drawn over the outline leaves a white border 6 px wide
					// at any scale.
					road_canvas.drawPath(path2, paint_circ);
					
					
					for( int i = 1; i <= text.size(); i++)
					{
						int sign_text_width = Math.round (paint.measureText(text.get(i-1)));
						// Each line is centred over the text box to the right of the triangle.
						// Line i has its baseline at pad * 5 + (scale + text_height) * i, so with
						// scale 2 the first two baselines sit at 46 and 82.
						road_canvas.drawText(text.get(i-1), text_width/2 + triangle_width - sign_text_width/2, roadsign_shadow_pad*5 + (1.0f*scale + text_height)*i, paint);
					}
		
				}
				else if(shape == 2)
				{
					// arrow pointing right: text box on the left, triangle on the right
					int triangle_width = road_sign_height/2;
					float center_y = road_sign_full_height/2;
					
					// The box spans 0 to text_width, and the tip sits triangle_width further
					// right, at mid height.
					path1.moveTo(0, 0);
					path1.lineTo(text_width, 0);
					path1.lineTo(text_width + triangle_width, center_y); //triangle tip
					path1.lineTo(text_width, road_sign_full_height);
					path1.lineTo(0, road_sign_full_height);
				    path1.lineTo(0, 0);
					
					paint_text.setShadowLayer(0, 2, 2, Color.BLACK);
					road_canvas.drawPath(path1, paint_text);
					paint_text.setShadowLayer(2, 2, 2, Color.BLACK);
					
					// inner sign, inset by 6 px
					path2.moveTo(6, 6);
					path2.lineTo(text_width, 6);
					path2.lineTo(text_width - 6 + triangle_width, center_y);
					path2.lineTo(text_width, road_sign_full_height - 6);
					path2.lineTo(6, road_sign_full_height - 6);
					path2.lineTo(6, 6);
					
					road_canvas.drawPath(path2, paint_circ);
					
					
					for( int i = 1; i <= text.size(); i++)
					{
						int sign_text_width = Math.round (paint.measureText(text.get(i-1)));
						// Here the lines are centred over the box alone, which starts at x 0.
						road_canvas.drawText(text.get(i-1), text_width/2 - sign_text_width/2, roadsign_shadow_pad*5 + (1.0f*scale + text_height)*i, paint);
					}

				}
		}

		return road;
		
	}
	/**
	 * Draws a round speed-limit sign: a red disc, a smaller white disc on top and sign_text
	 * centred in black, in a width by height bitmap multiplied by scale. sign_size sets the
	 * diameter before scaling. While draw_speed_limit is false the bitmap stays transparent, which
	 * produces the blink.
	 */
	public Bitmap DrawSpeedLimitSign( String sign_text, int width, int height, int sign_size,Context ctx) {
		
		Paint paint_circ = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint_circ.setAntiAlias(true);
        paint_circ.setColor(Color.WHITE);
        paint_circ.setStyle(Paint.Style.FILL);
        
        Paint paint_red_circ = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint_red_circ.setAntiAlias(true);
        paint_red_circ.setColor(Color.RED);
        paint_red_circ.setStyle(Paint.Style.FILL);
        paint_red_circ.setShadowLayer(2, 2, 2, Color.BLACK);

        Paint paint_text = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint_text.setAntiAlias(true);
        paint_text.setColor(Color.BLACK);
        paint_text.setStrokeWidth(0.5f*scale);
        paint_text.setTextSize(17*scale);
        paint_text.setShadowLayer(2, 2, 2, Color.GRAY);
        
        Bitmap speed_sign_bitmap = Bitmap.createBitmap (Math.round(width*scale), Math.round(height*scale), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(speed_sign_bitmap);
        if(draw_speed_limit)
        {
        	// sign_size / 2 is integer division done before scaling. With sign_size 75 and scale 2
        	// the centre is at 74, the red radius is (70 / 2) * 2 = 70 and the white radius is (65
        	// / 2) * 2 = 64, leaving a red ring 6 px wide.
        	float center_x = ((sign_size/2)*scale);
        	float center_y = ((sign_size/2)*scale);
        	
        	
        	int sign_text_width = Math.round (paint_text.measureText(sign_text));
        	int sign_font_height = Math.round(paint_text.getTextSize());
    		canvas.drawCircle(center_x, center_y, (((sign_size-5)/2))*scale, paint_red_circ);
    		canvas.drawCircle(center_x, center_y, (((sign_size-10)/2))*scale, paint_circ);
    	
    		
    		// The baseline sits a third of the font height below the centre, which puts the digits
    		// near the middle of the disc.
    		canvas.drawText(sign_text, ((sign_size*scale) - sign_text_width)/2, (sign_size*scale)/2+(sign_font_height/3), paint_text);
        }
        
        
        return speed_sign_bitmap;
	}
	
	/**
	 * Draws the current-speed box: a grey square inset 6 units, a white square inset 10 units on
	 * top, and sign_text centred in black. All insets and the text size are multiplied by scale.
	 */
	public Bitmap DrawCurrentSpeedSign( String sign_text, int width, int height, int sign_size,Context ctx) {
		
		Paint paint_circ = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint_circ.setAntiAlias(true);
        paint_circ.setColor(Color.WHITE);
        paint_circ.setStyle(Paint.Style.FILL);
        
        Paint paint_red_circ = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint_red_circ.setAntiAlias(true);
        paint_red_circ.setColor(Color.GRAY);
        paint_red_circ.setTextSize(10*scale);
        paint_red_circ.setStyle(Paint.Style.FILL);
        paint_red_circ.setShadowLayer(2, 2, 2, Color.BLACK);

        Paint paint_text = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint_text.setAntiAlias(true);
        paint_text.setColor(Color.BLACK);
        paint_text.setStrokeWidth(0.5f*scale);
        paint_text.setTextSize(17*scale);
        paint_text.setShadowLayer(2, 2, 2, Color.GRAY);
        
        Bitmap speed_sign_bitmap = Bitmap.createBitmap (Math.round(width*scale), Math.round(height*scale), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(speed_sign_bitmap);
		canvas.drawRect(6*scale, 6*scale, (sign_size-6)*scale,( sign_size-6)*scale, paint_red_circ);
		canvas.drawRect(10*scale, 10*scale, (sign_size-10)*scale, ( sign_size-10)*scale, paint_circ);
        
    	
    	int sign_text_width = Math.round (paint_text.measureText(sign_text));
    	int sign_font_height = Math.round(paint_text.getTextSize());
		
		// The baseline is half the font height below the centre, rather than the third used on the
		// round limit sign.
		canvas.drawText(sign_text, ((sign_size*scale) - sign_text_width)/2, ((sign_size*scale)/2)+(sign_font_height/2), paint_text);
        
        
        return speed_sign_bitmap;
	}
	
	/**
	 * Draws the next-turn panel: a half-transparent white square with a shadow, the arrow named by
	 * arrow_id in its upper part and text centred below it. A null or empty arrow_id returns a
	 * transparent bitmap with no text. An id that matches no name still gets the square and the
	 * text, but no arrow.
	 */
	public Bitmap DrawTurnSign( String arrow_id, String text, int width, int height, int arrow_size,Context ctx) {
		
		Paint paint_circ = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint_circ.setAntiAlias(true);
        paint_circ.setColor(Color.BLUE);
        paint_circ.setStyle(Paint.Style.FILL);
        
        Paint paint_shadow_circ = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint_shadow_circ.setAntiAlias(true);
        paint_shadow_circ.setColor(Color.WHITE);
        paint_shadow_circ.setAlpha(128);
        paint_shadow_circ.setStyle(Paint.Style.FILL);
        paint_shadow_circ.setShadowLayer(2, 2, 2, Color.BLACK);

        
        Paint paint_text = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint_text.setAntiAlias(true);
        paint_text.setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        paint_text.setStrokeWidth(0.8f*scale);
        paint_text.setColor(Color.WHITE);
        paint_text.setTextSize(23*scale);
        paint_text.setShadowLayer(2, 2, 2, Color.BLACK);
        
        Bitmap turn_sign_bitmap = Bitmap.createBitmap (Math.round(width*scale), Math.round(height*scale), Bitmap.Config.ARGB_8888);
        
        if(arrow_id != null && !arrow_id.equals(""))
        {
        	float center_x = ((arrow_size/2)*scale);
        	float center_y = ((arrow_size/3)*scale);
        	Canvas canvas = new Canvas(turn_sign_bitmap);
        	
        	int sign_text_width = 0;
        	
        	// This inset is 5 raw pixels, while the square's size is multiplied by scale.
        	canvas.drawRect(new Rect(5,5,Math.round((arrow_size)*scale)-5, Math.round(arrow_size*scale)-5), paint_shadow_circ);
        	
        	Resources resources = app.getResources();
        	Bitmap arrow = null;
        	// The id is compared against each name in turn, and the matching decoded bitmap is
        	// copied. arrow_left_90 and arrow_right_90 map to the plain arrow_left and arrow_right
        	// images.
        	if(arrow_id.equals("nav_arrow_left_90"))
        		arrow = immbitmap_arrow_left_90.copy(Bitmap.Config.ARGB_8888, true);
        	if(arrow_id.equals("nav_arrow_right_90"))
        		arrow = immbitmap_arrow_right_90.copy(Bitmap.Config.ARGB_8888, true);
        	if(arrow_id.equals("nav_arrow_straight"))
        		arrow = immbitmap_arrow_straight.copy(Bitmap.Config.ARGB_8888, true);
        	
        	if(arrow_id.equals("arrow_left_90"))
        		arrow = immbitmap_arrow_left.copy(Bitmap.Config.ARGB_8888, true);
        	if(arrow_id.equals("arrow_right_90"))
        		arrow = immbitmap_arrow_right.copy(Bitmap.Config.ARGB_8888, true);
        	
        	
        	if(arrow_id.equals("arrow_up"))
        		arrow = immbitmap_arrow_up.copy(Bitmap.Config.ARGB_8888, true);
        	
        	if(arrow_id.equals("nav_arrow_left_45"))
        		arrow = immbitmap_arrow_left_45.copy(Bitmap.Config.ARGB_8888, true);
        	if(arrow_id.equals("nav_arrow_right_45"))
        		arrow = immbitmap_arrow_right_45.copy(Bitmap.Config.ARGB_8888, true);
        	
        	if(arrow_id.equals("nav_arrow_left_135"))
        		arrow = immbitmap_arrow_left_135.copy(Bitmap.Config.ARGB_8888, true);
        	if(arrow_id.equals("nav_arrow_right_135"))
        		arrow = immbitmap_arrow_right_135.copy(Bitmap.Config.ARGB_8888, true);
        	
        	if(arrow_id.equals("nav_roundabout_exit_left"))
        		arrow = immbitmap_roundabout_exit_left.copy(Bitmap.Config.ARGB_8888, true);
        	if(arrow_id.equals("nav_roundabout_exit_right"))
        		arrow = immbitmap_roundabout_exit_right.copy(Bitmap.Config.ARGB_8888, true);
        	if(arrow_id.equals("nav_roundabout_exit_straight"))
        		arrow = immbitmap_roundabout_exit_straight.copy(Bitmap.Config.ARGB_8888, true);
        	
        	if(arrow_id.equals("roundabout_exit_45_deg"))
        		arrow = immbitmap_roundabout_exit_45.copy(Bitmap.Config.ARGB_8888, true);
        	
        	if(arrow_id.equals("roundabout_exit_90_deg"))
        		arrow = immbitmap_roundabout_exit_90.copy(Bitmap.Config.ARGB_8888, true);
        	
        	if(arrow_id.equals("roundabout_exit_135_deg"))
        		arrow = immbitmap_roundabout_exit_135.copy(Bitmap.Config.ARGB_8888, true);
        	
        	if(arrow_id.equals("roundabout_exit_180_deg"))
        		arrow = immbitmap_roundabout_exit_180.copy(Bitmap.Config.ARGB_8888, true);
        	
        	if(arrow_id.equals("roundabout_exit_225_deg"))
        		arrow = immbitmap_roundabout_exit_225.copy(Bitmap.Config.ARGB_8888, true);
        	
        	if(arrow_id.equals("roundabout_exit_270_deg"))
        		arrow = immbitmap_roundabout_exit_270.copy(Bitmap.Config.ARGB_8888, true);
        	
        	if(arrow_id.equals("roundabout_exit_315_deg"))
        		arrow = immbitmap_roundabout_exit_315.copy(Bitmap.Config.ARGB_8888, true);
        	
        	if(arrow_id.equals("roundabout_exit_360_deg"))
        		arrow = immbitmap_roundabout_exit_360.copy(Bitmap.Config.ARGB_8888, true);
        	
        	if(arrow_id.equals("uturn_left"))
        		arrow = immbitmap_uturn_left.copy(Bitmap.Config.ARGB_8888, true);
        	if(arrow_id.equals("uturn_right"))
        		arrow = immbitmap_uturn_right.copy(Bitmap.Config.ARGB_8888, true);
        	
        	if(arrow_id.equals("nav_ramp_enter"))
        		arrow = immbitmap_ramp_enter.copy(Bitmap.Config.ARGB_8888, true);
        	
        	
        	if(arrow_id.equals("arrow_midpoint"))
        		arrow = immbitmap_arrow_midpoint.copy(Bitmap.Config.ARGB_8888, true);
        	
        	
        	if(arrow_id.equals("navigation_finish"))
        		arrow = immbitmap_navigation_finish.copy(Bitmap.Config.ARGB_8888, true);
        	
        	
        	if(arrow_id.equals("arrow_up_left"))
        		arrow = immbitmap_arrow_up_left.copy(Bitmap.Config.ARGB_8888, true);
        	if(arrow_id.equals("arrow_up_right"))
        		arrow = immbitmap_arrow_up_right.copy(Bitmap.Config.ARGB_8888, true);
        	
        	
        	if(arrow_id.equals("arrow_crossing"))
        		arrow = immbitmap_arrow_crossing.copy(Bitmap.Config.ARGB_8888, true);
        	
        	
        	// arrow_size / 2 is integer division. Example: arrow_size 100 and scale 1.5 give
        	// center_x 75, center_y 33 * 1.5 = 49.5 and pixel_size 75, so the arrow is scaled into
        	// the square from (38, 13) to (112, 87).
        	int pixel_size = Math.round(arrow_size/2*scale);
        	if(arrow != null)
        		canvas.drawBitmap(arrow,
        				new Rect(0,0,arrow.getWidth(), arrow.getHeight()),
        				new Rect(Math.round(center_x-pixel_size/2),Math.round(center_y-pixel_size/2),Math.round(center_x+pixel_size/2),Math.round(center_y+pixel_size/2)),
    					null);
        	
        	sign_text_width = Math.round (paint_text.measureText(text));
        	// The text baseline sits another third of arrow_size, plus one text size, below
        	// center_y: 49.5 + 49.5 + 34.5 = 133.5 in the example, with 23 * scale bold text.
        	canvas.drawText(text, center_x -(sign_text_width/2), center_y+((arrow_size/3)*scale) + paint_text.getTextSize(), paint_text);
        }
        
        return turn_sign_bitmap;
	}
	
	/**
	 * A variant of DrawTurnSign that draws a blue disc ringed in white instead of a square, with
	 * smaller regular text. It recognises only the plain arrows, the up-left, up-right, midpoint,
	 * finish and crossing ids.
	 */
	public Bitmap DrawTurnSignExploring( String arrow_id, String text, int width, int height, int arrow_size,Context ctx) {
		
		Paint paint_circ = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint_circ.setAntiAlias(true);
        paint_circ.setColor(Color.BLUE);
        paint_circ.setStyle(Paint.Style.FILL);
        
        Paint paint_shadow_circ = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint_shadow_circ.setAntiAlias(true);
        paint_shadow_circ.setColor(Color.WHITE);
        paint_shadow_circ.setStyle(Paint.Style.FILL);
        paint_shadow_circ.setShadowLayer(2, 2, 2, Color.BLACK);

        
        Paint paint_text = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint_text.setAntiAlias(true);
        paint_text.setStrokeWidth(0.5f*scale);
        paint_text.setColor(Color.WHITE);
        paint_text.setTextSize(17*scale);
        paint_text.setShadowLayer(2, 2, 2, Color.BLACK);
        
        Bitmap turn_sign_bitmap = Bitmap.createBitmap (Math.round(width*scale), Math.round(height*scale), Bitmap.Config.ARGB_8888);
        
        if(arrow_id != null && !arrow_id.equals(""))
        {
        	float center_x = ((arrow_size/2)*scale);
        	float center_y = ((arrow_size/3)*scale);
        	Canvas canvas = new Canvas(turn_sign_bitmap);
        	
        	// With arrow_size 90 and scale 1, the white disc has radius 25 and the blue one radius
        	// 22, both centred a third of the way down.
        	canvas.drawCircle(center_x, ((arrow_size/3)*scale), ((arrow_size/3)-5)*scale, paint_shadow_circ);
        	canvas.drawCircle(center_x, ((arrow_size/3)*scale), ((arrow_size/3)-8)*scale, paint_circ);
        	
        	Resources resources = app.getResources();
        	Bitmap arrow = null;
        	if(arrow_id.equals("arrow_left"))
        		arrow = immbitmap_arrow_left.copy(Bitmap.Config.ARGB_8888, true);
        	if(arrow_id.equals("arrow_right"))
        		arrow = immbitmap_arrow_right.copy(Bitmap.Config.ARGB_8888, true);
        	if(arrow_id.equals("arrow_up"))
        		arrow = immbitmap_arrow_up.copy(Bitmap.Config.ARGB_8888, true);
        	if(arrow_id.equals("arrow_midpoint"))
        		arrow = immbitmap_arrow_midpoint.copy(Bitmap.Config.ARGB_8888, true);
        	
        	if(arrow_id.equals("navigation_finish"))
        		arrow = immbitmap_navigation_finish.copy(Bitmap.Config.ARGB_8888, true);
        	
        	
        	if(arrow_id.equals("arrow_up_left"))
        		arrow = immbitmap_arrow_up_left.copy(Bitmap.Config.ARGB_8888, true);
        	if(arrow_id.equals("arrow_up_right"))
        		arrow = immbitmap_arrow_up_right.copy(Bitmap.Config.ARGB_8888, true);
        	
        	
        	if(arrow_id.equals("arrow_crossing"))
        		arrow = immbitmap_arrow_crossing.copy(Bitmap.Config.ARGB_8888, true);
        	
        	
        	// The arrow fills a square one third of arrow_size wide, 30 px in that example. The
        	// text baseline sits that far below the centre, plus one text size.
        	int pixel_size = Math.round((arrow_size/3)*scale);
        	if(arrow != null)
        		canvas.drawBitmap(arrow,
        				new Rect(0,0,arrow.getWidth(), arrow.getHeight()),
        				new Rect(Math.round(center_x-pixel_size/2),Math.round(center_y-pixel_size/2),Math.round(center_x+pixel_size/2),Math.round(center_y+pixel_size/2)),
    					null);
        	
        	int sign_text_width = Math.round (paint_text.measureText(text));
        	canvas.drawText(text, center_x -(sign_text_width/2), center_y+(pixel_size) + paint_text.getTextSize(), paint_text);
        }
        
        return turn_sign_bitmap;
	}
	
	/**
	 * bearing is in degrees. Any value outside the bands below, including up to 22.5, above 337.5,
	 * or a negative value, yields N.
	 */
	public String getBearingInLetters(double bearing)
	{
		// Each band excludes its lower bound and includes its upper one: 67.5 gives NE, 67.6 gives
		// E, and 350 falls through to the N default.
		Context app_ctx = ctx.getApplicationContext();
		String direction = app_ctx.getResources().getString(R.string.navigation_N);
		if(bearing > 22.5 && bearing <= 67.5)
			direction = app_ctx.getResources().getString(R.string.navigation_NE);
		if(bearing > 67.5 && bearing <= 112.5)
			direction = app_ctx.getResources().getString(R.string.navigation_E);
		if(bearing > 112.5 && bearing <= 157.5)
			direction = app_ctx.getResources().getString(R.string.navigation_SE);
		if(bearing > 157.5 && bearing <= 202.5)
			direction = app_ctx.getResources().getString(R.string.navigation_S);
		if(bearing > 202.5 && bearing <= 247.5)
			direction = app_ctx.getResources().getString(R.string.navigation_SW);
		if(bearing > 247.5 && bearing <= 292.5)
			direction = app_ctx.getResources().getString(R.string.navigation_W);
		if(bearing > 292.5 && bearing <= 337.5)
			direction = app_ctx.getResources().getString(R.string.navigation_NW);
		return direction;
	}
	
	/**
	 * Composes jcv_bitmap into a new screen-size bitmap with a blue frame and puts it into
	 * JCVView. It sets a view's image, so it must run on the UI thread.
	 */
	public void DrawSVG()
	{
		paint_rect.setColor(Color.BLUE);
		paint_rect.setStrokeWidth(5);
		paint_rect.setStyle(Paint.Style.STROKE);
		if(jcv_bitmap == null)
			return;
		
		// a split preference other than 0 shows the junction view on half of the screen only
		int split;
		// The preference is stored as a string and parsed with Integer.valueOf, so a value that is
		// not a number throws NumberFormatException. The default "1" means half the screen.
		if(is3d)
			split = Integer.valueOf(app.dlg_prefs.getString("prefs_jcv_3d_split", "1"));
		else
			split = Integer.valueOf(app.dlg_prefs.getString("prefs_jcv_2d_split", "1"));
		boolean full_screen = split == 0;
		
		Bitmap jcv_view_bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas jcv_view_canvas = new Canvas(jcv_view_bitmap);
		Rect src = new Rect(0, 0, jcv_bitmap.getWidth(), jcv_bitmap.getHeight());
		// In portrait, the half view takes the top half of the screen; in landscape, the right
		// half. Either way the junction image is stretched to fill its target rect, so its aspect
		// ratio is not kept.
		if(orientation == 0)
		{
			if(full_screen)
			{
				jcv_view_canvas.drawBitmap(jcv_bitmap, src, new Rect(2, 2, width - 2, height - 2), paint_rect);
				jcv_view_canvas.drawRect(1, 1, width, height, paint_rect);
			}
			else
			{
				jcv_view_canvas.drawBitmap(jcv_bitmap, src, new Rect(2, 2, width - 2, height/2 - 2), paint_rect);
				jcv_view_canvas.drawRect(1, 1, width, height/2, paint_rect);
			}
		}
		else if(full_screen)
		{
			jcv_view_canvas.drawBitmap(jcv_bitmap, src, new Rect(2, 2, width - 2, height - 2), paint_rect);
			jcv_view_canvas.drawRect(1, 1, width, height, paint_rect);
		}
		else
		{
			jcv_view_canvas.drawBitmap(jcv_bitmap, src, new Rect(width/2, 2, width - 2, height - 2), paint_rect);
			jcv_view_canvas.drawRect(width/2, 1, width, height, paint_rect);
		}
		if(jcv_view_bitmap != null)
			JCVView.setImageBitmap(jcv_view_bitmap);
	}
	
	/**
	 * Sets jcv_preparing on the caller's thread, so the flag is already true when this returns,
	 * then builds the view on a new thread. DrawJCV is meant to follow once jcv_preparing turns
	 * false.
	 */
	public void PrepareJCV(int jcv_id, boolean left, boolean right)
	{
		jcv_preparing = true;
		new Thread(new JCVDrawTask(String.valueOf(jcv_id), left, right)).start();
	}
	
	/**
	 * Shows the junction view only when it is not already shown, so repeated calls do nothing
	 * until HideJCV resets jcv_shown. The map centre is offset along the axis the view takes: x in
	 * landscape, y in portrait.
	 */
	public void DrawJCV()
	{
		if(!jcv_shown)
		{
			jcv_shown = true;
			DrawSVG();
			JCVView.setVisibility(View.VISIBLE);
			if(orientation == 1)
				GLMapView.native_set_center_offset(-0.5f, 0.0f);
			else
				GLMapView.native_set_center_offset(0.0f, -0.5f);
		}
	}
	
	/**
	 * Also runs when the view is tapped. After hiding, the map centre is handed back to
	 * Main_UI.fixCenterOffset, and the next DrawJCV composes the bitmap again.
	 */
	public void HideJCV()
	{
		jcv_shown = false;
		JCVView.setVisibility(View.GONE);
		Main_UI.fixCenterOffset();
		OFRM.Log("HIDE JCV");
	}
	
	static boolean speaking = false;
	/**
	 * Set together with speak_text by each speak method.
	 */
	static int speak_priority = 0;
	
	/**
	 * Voices a speeding warning at most once per minute, and only while speed_limit_beeped is
	 * false. Example: at 65 with a limit of 50, it speaks speeding_1, the voiced number 15 and
	 * speeding_2 at priority 255. The timestamp and flag are set even when audible warnings or the
	 * alarm preference are off, so a muted warning still uses up the minute.
	 */
	public void TellSpeed(int current_speed, int max_speed)
	{
		try
		{
			if(!speed_limit_beeped && System.currentTimeMillis() > last_time_beeped+60000)
			{
				if(audio_visual_warnings == avw_audible_visible && prefs_nav_ring_alarm)
				{
					String gen_string = ctx.getResources().getString(R.string.navigation_move_speeding_1) + " " + OFRM.SayNumVoiced(locale, current_speed-max_speed, false) + " " + ctx.getResources().getString(R.string.navigation_move_speeding_2);

					SayStringFromHash(gen_string, 255);
				}
				
				
				last_time_beeped = System.currentTimeMillis();
				speed_limit_beeped = true;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Voices the lost-signal string on a new thread at priority 255, with no rate limit.
	 */
	public void TellGpsSignalLost()
	{
		try
		{
			String gen_string = ctx.getResources().getString(R.string.navigation_gps_signal_lost);
			
			SayStringFromHash(gen_string, 255);

		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Voices the given text at priority 0. A null or empty text is dropped later, in
	 * SayStringFromHashThread.
	 */
	public void TellAlarm(String alarm_text)
	{
		try
		{
			SayStringFromHash(alarm_text, 0);

		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Holds one request for SayStringFromHashThread. The text is captured here, so later changes
	 * to speak_text do not affect it.
	 */
	public class SayStringFromHashTask implements Runnable {
        private String text;
        private int priority;         

        public SayStringFromHashTask(String new_text, int new_priority) {
            text = new_text;
            priority = new_priority;
        }

		public void run() {
			SayStringFromHashThread(text, priority);
		}
    }
	
	/**
	 * Starts a new maximum-priority thread for each call, so prompts are not queued against each
	 * other here. The threads share the static speak_text and mp, and the engine's QUEUE_FLUSH
	 * lets the newest prompt cut in.
	 */
	public void SayStringFromHash(String text, int priority)
	{
		Thread speak_thread = new Thread(new SayStringFromHashTask(text, priority));
		speak_thread.setPriority(Thread.MAX_PRIORITY);
		speak_thread.start();
	}
	
	/**
	 * Voices text on the calling thread. For locale 1 it plays a cached wav named after
	 * OFRM.HashVoice of the raw text, rendering the file first when it is missing. The other
	 * locales go through mTts, as in SayStr.
	 */
	public void SayStringFromHashThread(String text, int priority)
	{
		
		if(text != null && !text.equals(""))
		{			
			
			// speak_text and speak_priority are static and shared, so the render below is handed
			// its own text.
			speak_text = OFRM.ReplaceAbbvsForVoicing(locale, text);
			speak_priority = priority;
			int result = TextToSpeech.LANG_AVAILABLE;

			switch(locale)
			{
				case 0:
					result = mTts.setLanguage(Locale.US);
					break;
				case 1:
					// voice files are cached under the hash of the text
					String voice_filename = OFRM.HashVoice(text) + ".wav";
					// playFile waits for any queued render of the same name before opening the
					// file.
					if(OFRM.FileExistsPath(OFRM.Path + "/" + voice_filename))
					{
						playFile(voice_filename);
					}
					else
					{
						// The file is named by the hash of the original text but rendered from the
						// text with abbreviations replaced. Nothing is played when rendering
						// fails.
						if(RenderBGVoiceToFile(OFRM.ReplaceAbbvsForVoicing(locale, text), voice_filename))
						playFile(voice_filename);
					}
					
					return;
				case 2:
					result = mTts.setLanguage(Locale.FRENCH);
					break;
				case 3:
					result = mTts.setLanguage(Locale.GERMAN);
					break;
				case 4:
					Locale myLocale = new Locale("es", "ES");  
					
					result = mTts.setLanguage(myLocale); 
					break;
				case 5:
					
					Locale myItLocale = new Locale("it", "IT");  
					result = mTts.setLanguage(Locale.ITALIAN); 
					break;
				case 6:
					Locale myTrLocale = new Locale("tr", "TR");  
					result = mTts.setLanguage(myTrLocale); 
					break;
					
			}
	      
	        if (result == TextToSpeech.LANG_MISSING_DATA) {
	          // Language data is missing.
	          Intent installIntent = new Intent();
	          installIntent.setAction(
	          TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
	          ctx.startActivity(installIntent);
	         } else if (result == TextToSpeech.LANG_NOT_SUPPORTED) {
	          // Language is not supported.
	          Log.e("TTS",
	          "This Language is not supported");

	        } else {
	          // Language is available.
	  	           HashMap<String, String> myHashAlarm = new HashMap();

	  	           myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,
	  	           "OUTPUT");

	  	           mTts.speak(text, TextToSpeech.QUEUE_FLUSH,  myHashAlarm);
	        }  
	      
		}
	}
	/**
	 * Plays OFRM.Path/filename if it exists with a size above zero, and otherwise returns without
	 * a sound. While a matching entry in OFRM.soundQ is still rendering, it blocks the calling
	 * thread first.
	 */
	public void playFile(String filename)
	{
		File soundFile = new File(OFRM.Path + "/" + filename);

		// wait for a pending render of this file to finish
		for(int i = 0; i < OFRM.soundQ.size(); i++)
		{

			OFRM.RenderQ r = OFRM.soundQ.get(i);
			if(r.filename.equals(filename) && !r.done)
			{

				int retry_count = 0;
				// Polls every 100 ms for up to 150 rounds, about 15 s, then tries the file anyway.
				// An entry that is neither done nor yet rendering is not waited for. An
				// interrupted sleep does not count as a round.
				while(r.done == false && r.rendering == true && retry_count < 150)
				{
					try
					{
						Thread.sleep(100);
						OFRM.Log("TTS: rendering: wait for file " + r.filename + " -> " + r.text);
						retry_count++;
					}
					catch (InterruptedException e)
					{
						e.printStackTrace();
					}
				}
			}
		}

		if(OFRM.FileExistsPath(OFRM.Path + "/" + filename) && OFRM.FileSizePath(OFRM.Path + "/" + filename) > 0)
		{
			// Each play replaces the shared mp. The completion listener releases this player and
			// clears mp_playing.
			mp = MediaPlayer.create(ctx, Uri.fromFile(soundFile));
			mp.setWakeMode(ctx, PowerManager.PARTIAL_WAKE_LOCK);
			mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					if(mp != null)
					{
						OFRM.mp_playing=0;
						mp.release();

					}
				}
			});
			mp.start();
		}

	}
	/**
	 * Only plays a file that already exists. Unlike SayStringFromFileTask, it renders nothing.
	 */
	public void SayStringFromFile(String filename, String text, int priority)
	{
		playFile(filename);
	}
	/**
	 * Like SayStringFromHashThread, but for locale 1 the caller chooses the file name: the wav is
	 * reused when present and rendered otherwise. On devices listed in OFRM.beta_ids a ding
	 * follows, even when nothing could be rendered or played.
	 */
	public void SayStringFromFileTask(String filename, String text, int priority)
	{

		if(text != null && !text.equals(""))
		{
			speak_text = OFRM.ReplaceAbbvsForVoicing(locale, text);
			speak_priority = priority;
			int result = TextToSpeech.LANG_AVAILABLE;

			switch(locale)
			{
				case 0:
					result = mTts.setLanguage(Locale.US);
					break;
				case 1:
					
					if(OFRM.FileExistsPath(OFRM.Path + "/" + filename))
					{
						playFile(filename);
					}
					else
					{
						if(RenderBGVoiceToFile(OFRM.ReplaceAbbvsForVoicing(locale, text), filename))
							playFile(filename);
					}
					if(OFRM.beta_ids.contains(OFRM.DeviceID))
						Ding();
					return;
				case 2:
					result = mTts.setLanguage(Locale.FRENCH);
					break;
				case 3:
					result = mTts.setLanguage(Locale.GERMAN);
					break;
				case 4:
					Locale myLocale = new Locale("es", "ES");  
					
					result = mTts.setLanguage(myLocale); 
					break;
				case 5:
					
					Locale myItLocale = new Locale("it", "IT");  
					result = mTts.setLanguage(Locale.ITALIAN); 
					break;
				case 6:
					Locale myTrLocale = new Locale("tr", "TR");  
					result = mTts.setLanguage(myTrLocale); 
					break;
					
			}
	      
	        if (result == TextToSpeech.LANG_MISSING_DATA) {
	          // Language data is missing.
	          Intent installIntent = new Intent();
	          installIntent.setAction(
	          TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
	          ctx.startActivity(installIntent);
	         } else if (result == TextToSpeech.LANG_NOT_SUPPORTED) {
	          // Language is not supported.
	          Log.e("TTS",
	          "This Language is not supported");

	        } else {
	          // Language is available.
	  	           HashMap<String, String> myHashAlarm = new HashMap();

	  	           myHashAlarm.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID,
	  	           "OUTPUT");

	  	           mTts.speak(text, TextToSpeech.QUEUE_FLUSH,  myHashAlarm);
	        }  
	      
		}
	}
	
	/**
	 * Public entry point to SayStr. It voices str at the given priority, on this thread for most
	 * locales and on a new thread for locale 1.
	 */
	public void SayString( String str, int priority)
	{
		SayStr(str, priority);
	}
    
	/**
	 * Time in ms of the last ding or speed warning. It starts at 0, so the first warning is never
	 * held back by the one-minute window.
	 */
	long last_time_beeped = 0;
	/**
	 * Set by TellSpeed and DingBell. While it is true, neither TellSpeed nor RingSpeedBell sounds
	 * again, and nothing in this class clears it.
	 */
	public boolean speed_limit_beeped = false;
	
	/**
	 * Values for audio_visual_warnings.
	 */
	final public int avw_audible_visible = 0;
	final public int avw_visible = 1;
	final public int avw_none = 2;
	
	public int audio_visual_warnings = avw_audible_visible;
	public boolean prefs_nav_ring_alarm = true;
	
	/**
	 * Plays ding.wav on a new thread when warnings are audible-and-visible or the ring-alarm
	 * preference is on. Either condition is enough here.
	 */
	public void Ding()
	{
		if(audio_visual_warnings == avw_audible_visible || prefs_nav_ring_alarm)
		{
			Thread ding_thread = new Thread(new DingBellTask());
			ding_thread.start();
		}
	}
	/**
	 * Same gate as Ding, but plays camera.wav.
	 */
	public void DingSpeed()
	{
		if(audio_visual_warnings == avw_audible_visible || prefs_nav_ring_alarm)
		{
			Thread ding_thread = new Thread(new DingSpeedTask());
			ding_thread.start();
		}
	}
	/**
	 * Dings only when no speed warning is pending and the last one was more than 60 000 ms ago.
	 * Ding then applies its own gate on top of this.
	 */
	public void RingSpeedBell()
	{
		if(!speed_limit_beeped)
		if(System.currentTimeMillis() > last_time_beeped+1*60*1000)
			Ding();
	}
	

	/**
	 * Plays OFRM.Path/file and blocks the calling thread until playback ends, so call it from a
	 * worker thread, as the ding tasks do. The one-minute timestamp and speed_limit_beeped are set
	 * before playback starts.
	 */
	public void DingBell(String file)
	{
		File ding_file = new File(OFRM.Path + "/" + file);
		last_time_beeped = System.currentTimeMillis();
		speed_limit_beeped = true;
		
		{
			// The new player replaces the shared mp.
			mp = MediaPlayer.create(ctx, Uri.fromFile(ding_file));
			
			try {
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						if(mp != null)
							mp.release();
					}
				});
				
				mp.start();
				// block until the sound has finished playing
				if(mp != null)
				while(mp != null && mp.isPlaying())
				{
					try
					{
						Thread.sleep(150);
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}

				}
			}
			catch (Exception e) 
			{
				// MediaPlayer.create returns null when the file cannot be played. The call that
				// follows then fails inside this try and is logged here, and the timestamp set
				// above stays set.
				Log.e(OFRM.TAG, "exception in DingBell");
				e.printStackTrace();
			}
		}
		
	}
	/**
	 * Starts a 500 ms loop on aHandler that toggles draw_speed_limit while speed_limit_flashing is
	 * set, giving one on-off blink per second. The loop keeps running while not flashing and ends
	 * only once stopping_runnables is true.
	 */
	public void StartAnimationRunnable() 
	{
		 aRunnable = new Runnable() {
                 @Override
                 public void run() {
                	 if(speed_limit_flashing)
                	 {
                		 if(draw_speed_limit)
                			 draw_speed_limit = false;
                		 else
                			 draw_speed_limit = true;
                	 }

                 // The runnable re-posts itself through the field, so each run stays on aHandler's
                 // thread.
                 if(!stopping_runnables)
                     aHandler.postDelayed(aRunnable, 500);
                 }                  

           };  

        //Start our own animation runnable by adding it to the message queue    
        aHandler.postDelayed(aRunnable, 500);

	}

}
