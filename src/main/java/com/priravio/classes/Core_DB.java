/*
 * Keeps one SQLite database file in the app's files directory, opened for writing in the
 * constructor and held in _db, which every query, insert and export method here uses. The file
 * stores a fixed translation dictionary, saved routes with their waypoints, recorded tracks with
 * their points, points of interest and search history. Rows are linked by rowid:
 * waypoints.route_id points to routes, points.TRACK points to tracks. Exporters read tracks,
 * points and POIs and produce GPX 1.1 text, either as a returned string or written straight to a
 * file. Route export also pulls map-object geometry and elevation from outside this class. Any
 * schema version change drops every table and rebuilds the schema from onCreate.
 */
package com.priravio.classes;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.text.TextUtils;
import android.util.Log;

import com.priravio.Main_UI;
import com.priravio.OFRM;
import com.priravio.R;
import com.priravio.models.Search_Row_Model;
import com.priravio.views.GLMapView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import org.sqlite.database.sqlite.SQLiteDatabase;
import org.sqlite.database.sqlite.SQLiteOpenHelper;

public class Core_DB extends SQLiteOpenHelper
{
	public  final static String		TAG							= "Core_DB";
	public  final static String		DB_NAME	 					= "core.db";	// database core file name

	/**
	 * Opening root element written right after XML_HEADER by every GPX producer in this class;
	 * each of them closes it with a literal "</gpx>", so the two must stay paired.
	 */
	private final static String		TAG_GPX						= "<gpx creator=\"PriraVio\" xmlns=\"http://www.topografix.com/GPX/1/1\" version=\"1.1\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:schemaLocation=\"http://www.topografix.com/GPX/1/1 http://www.topografix.com/GPX/1/1/gpx.xsd \">";
	/**
	 * Written as the first line of every GPX document built here, before TAG_GPX.
	 */
	private final static String		XML_HEADER					= "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>";

	// poi table fields
	public  final static String		f_POI_Alert					= "alert";
	/**
	 * These names match the columns created in onCreate, but the query and insert methods below
	 * spell column names as literals, so changing a constant here does not change what those
	 * methods read or write.
	 */
	public  final static String		f_POI_Alt					= "alt";
	public  final static String		f_POI_Description			= "description";
	public  final static String		f_POI_Lat					= "lat";
	public  final static String		f_POI_Lon					= "lon";
	public  final static String		f_POI_Mark					= "mark";
	public  final static String		f_POI_Name					= "name";
	public  final static String		f_POI_On_Date				= "on_date";
	public  final static String		f_POI_Sharing				= "sharing";
	public  final static String		f_POI_Type					= "type";

	// routes table fields
	public  final static String		f_Routes_DB_Version			= "db_version";
	public  final static String		f_Routes_Date				= "date";
	public  final static String		f_Routes_Description		= "description";
	public  final static String		f_Routes_Routing_Method		= "routing_method";
	public  final static String		f_Routes_Title				= "title";

	// tracks and points table fields
	public  final static String		f_Track_Points_Track_ID		= "TRACK";
	public  final static String		f_Tracks_Color				= "COLOR";
	public  final static String		f_Tracks_Meters				= "METERS";
	public  final static String		f_Tracks_On_Date			= "ON_DATE";
	public  final static String		f_Tracks_Thickness			= "THICKNESS";
	/**
	 * Unlike the other track columns, the title column is the lower-case "name" declared in the
	 * tracks table; the readers look it up with getColumnIndex("name") and check for a missing
	 * column.
	 */
	public  final static String		f_Tracks_Title				= "name";
	public  final static String		f_Tracks_Visible			= "VISIBLE";

	// waypoints table fields
	public  final static String		f_WayPoints_Lat				= "lat";
	public  final static String		f_WayPoints_Lon				= "lon";
	public  final static String		f_WayPoints_Object_ID		= "object_id";
	public  final static String		f_WayPoints_POI_ID			= "poi_id";
	public  final static String		f_WayPoints_Percent			= "percent";
	public  final static String		f_WayPoints_Route_ID		= "route_id";
	public  final static String		f_WayPoints_Segment			= "segment";

	// table names
	public  final static String		tbl_Dictionary				= "dictionary";
	public  final static String		tbl_POI						= "poi";
	public  final static String		tbl_Routes					= "routes";
	public  final static String		tbl_Track_Points			= "points";
	public  final static String		tbl_Tracks					= "tracks";
	public  final static String		tbl_WayPoints				= "waypoints";

	/**
	 * One formatter is shared by every GPX writer. SimpleDateFormat is not thread-safe, so these
	 * exports should not run on several threads at once. GPX times are in UTC.
	 */
	private final static SimpleDateFormat POINT_DATE_FORMATTER	= new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
	static { POINT_DATE_FORMATTER.setTimeZone(TimeZone.getTimeZone("UTC")); }

	/**
	 * Assigned in the constructor and again by Import_DB; close() closes it, and the other methods
	 * do not reopen it.
	 */
	public SQLiteDatabase 	 		_db;										// database pointer
	/**
	 * The constructor's context cast to Activity; get_Tracks_Title_Description reads its string
	 * resources through it.
	 */
	Activity						A;

	public Core_DB(Context context)
	{
		// An absolute path is passed as the name, so the file lives under getFilesDir rather than
		// the default databases folder. The last argument, 38, is the schema version: when the
		// file holds a different version, the helper calls onUpgrade, which drops all data.
		super(context, context.getFilesDir() + "/" + DB_NAME, null, 38);

	    // The cast throws ClassCastException if the context is not an Activity, so this class can
	    // only be built from an activity.
	    A = (Activity) context;
	    _db=getWritableDatabase();		// open first time, in order to create database, if needed
	    
		OFRM.Log("COREDB path:" + context.getFilesDir() + "/" + DB_NAME);
	}
	
	/**
	 * Import_DB uses this same handle path as the target of its copy.
	 */
	public String get_DB_Path()
	{
	    return _db.getPath();
	}
 
	/**
	 * Copies the whole input, from position 0 up to its current size, into the output with a
	 * single channel transfer. Both channels are closed in the finally block, so the files are
	 * released even when the transfer throws.
	 */
	public static void copyFile(FileInputStream in, FileOutputStream out) throws IOException
	{
	    FileChannel inChannel = null;
	    FileChannel outChannel = null;
	    
	    try
	    {
	        inChannel = in.getChannel();
	        outChannel = out.getChannel();
	        inChannel.transferTo(0, inChannel.size(), outChannel); 
	    }
	    finally
	    {
	        // A channel can still be null here if getChannel threw before it was assigned.
	        if ( inChannel != null )
	        {
	            inChannel.close();
	        }
	    if (outChannel != null)
	    {
	        outChannel.close();
	        }
	    }
	}
	
	/**
	 * Replaces the live database file with a copy of the file at sFrom, then reopens it. The
	 * helper and _db are closed first so no open handle refers to the file while its bytes are
	 * overwritten. After the copy, one open and close lets the helper check the copied file's
	 * version and run onCreate or onUpgrade as needed; the second open becomes the new _db. If the
	 * copy throws, the exception is logged and whatever file is now at the path is reopened, so
	 * _db is never left closed.
	 */
	public void Import_DB(String sFrom)
	{
		// The target path is read from the open handle before it is closed below.
		String sTo =  _db.getPath();
		
		// Copy the database file to destination                            
	    File fFrom = new File (sFrom);
	    File fTo = new File (sTo);
	                
		// If sFrom does not exist nothing is copied and _db stays open.
		if (fFrom.exists())
	    {
			// This class's close() closes _db and then the helper, so the copy below writes to a
			// file with no open handle.
			this.close();
	        try { copyFile(new FileInputStream(fFrom), new FileOutputStream(fTo));
	       
	              // This first open only triggers the helper's version check on the copied file;
	              // the handle is closed right away.
	              getWritableDatabase().close();
	         
	             // A fresh handle is needed because the handle held in _db was closed above.
	             _db=getWritableDatabase();
	             
	        }  catch (Exception e) {OFRM.Log_Exception(e); _db=getWritableDatabase();}

	     }
	}
	
	/**
	 * Builds the full schema on a new file: the dictionary and its fixed rows, then routes,
	 * waypoints, points, tracks, poi and history. onUpgrade also calls it after dropping
	 * everything, so anything added here must also be dropped there.
	 */
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// An FTS3 virtual table lets get_Translation look a word up with MATCH on one language
		// column. Each language column may hold several comma-separated forms, and only the text
		// before the first comma is returned.
		db.execSQL("CREATE VIRTUAL TABLE dictionary " +  
				" USING fts3 (" +
				"id_dictionary INTEGER PRIMARY KEY," +
				"`en` VARCHAR(50) NULL DEFAULT NULL," +
				"`bg` VARCHAR(50) NULL DEFAULT NULL," +
				"`tr` VARCHAR(50) NULL DEFAULT NULL," +
				"`de` VARCHAR(50) NULL DEFAULT NULL," +
				"`sp` VARCHAR(50) NULL DEFAULT NULL," +
				"`fr` VARCHAR(50) NULL DEFAULT NULL," +
				"`it` VARCHAR(50) NULL DEFAULT NULL" +
				")");



		// Each language cell is the translation of the en word; for example, a Bulgarian lookup of
		// "block" returns "блок", the text before the comma in "блок,бл.".
		db.execSQL("INSERT INTO dictionary (id_dictionary, en, bg, tr, de, sp, fr, it) VALUES (\"102726681\", \"block\", \"блок,бл.\", \"apartman\", \"Mietshaus\", \"casa de pisos\", \"immeuble d'habitation\", \"casamento\")");
		db.execSQL("INSERT INTO dictionary (id_dictionary, en, bg, tr, de, sp, fr, it) VALUES (\"108617963\", \"peak\", \"връх,вр.\", \"zirve\", \"Berggipfel\", \"cima\", \"bout\", \"cima\")");
		db.execSQL("INSERT INTO dictionary (id_dictionary, en, bg, tr, de, sp, fr, it) VALUES (\"103290771\", \"entrance\", \"вход,вх.\", \"giriş\", \"Eingang\", \"entrada\", \"entrée\", \"ingresso\")");
		db.execSQL("INSERT INTO dictionary (id_dictionary, en, bg, tr, de, sp, fr, it) VALUES (\"103542333\", \"hotel\", \"хотел\", \"otel\", \"Hotel\", \"hotel\", \"hôtel\", \"albergo\")");
		db.execSQL("INSERT INTO dictionary (id_dictionary, en, bg, tr, de, sp, fr, it) VALUES (\"104334599\", \"street\", \"улица,ул.\", \"sokak\", \"straße\", \"calle\", \"rue\", \"strada\")");
		db.execSQL("INSERT INTO dictionary (id_dictionary, en, bg, tr, de, sp, fr, it) VALUES (\"108225090\", \"neighborhood\", \"махала\", \"komsu\", \"Umgebung\", \"vecindario\", \"environs\", \"vicinato\")");
		db.execSQL("INSERT INTO dictionary (id_dictionary, en, bg, tr, de, sp, fr, it) VALUES (\"104081281\", \"restaurant\", \"ресторант\", \"restoran\", \"Restaurant\", \"restaurante\", \"restaurant\", \"ristorante\")");
		db.execSQL("INSERT INTO dictionary (id_dictionary, en, bg, tr, de, sp, fr, it) VALUES (\"103792048\", \"mound\", \"могила\", \"höyük\", \"Erdhügel\", \"montículo\", \"colline\", \"terrapieno\")");
		db.execSQL("INSERT INTO dictionary (id_dictionary, en, bg, tr, de, sp, fr, it) VALUES (\"104078747\", \"reservoir\", \"язовир,яз.\", \"rezervuar\", \"Künstlicher See\", \"embalse\", \"barrage\", \"bacino idrico\")");
		db.execSQL("INSERT INTO dictionary (id_dictionary, en, bg, tr, de, sp, fr, it) VALUES (\"109411430\", \"river\", \"река,p.\", \"nehir\", \"Fluß\", \"río\", \"rivière\", \"fiume\")");
		db.execSQL("INSERT INTO dictionary (id_dictionary, en, bg, tr, de, sp, fr, it) VALUES (\"109264599\", \"dell\", \"дол\", \"kuytu yer\", \"Talschlucht\", \"valle arbolado\", \"dingle\", \"conca\")");
		db.execSQL("INSERT INTO dictionary (id_dictionary, en, bg, tr, de, sp, fr, it) VALUES (\"102763472\", \"avenue\", \"булевард,бул.\", \"bulvar\", \"Boulevard\", \"bulevar\", \"boulevard\", \"viale\")");
		db.execSQL("INSERT INTO dictionary (id_dictionary, en, bg, tr, de, sp, fr, it) VALUES (\"108523483\", \"center\", \"център\", \"merkez\", \"Mittelpunkt\", \"centro\", \"centre\", \"centro\")");
		db.execSQL("INSERT INTO dictionary (id_dictionary, en, bg, tr, de, sp, fr, it) VALUES (\"108552138\", \"district\", \"квартал,кв.,ж.к.\", \"ilçe\", \"Kreis\", \"distrito\", \"district\", \"quartiere\")");
		db.execSQL("INSERT INTO dictionary (id_dictionary, en, bg, tr, de, sp, fr, it) VALUES (\"108615374\", \"park\", \"парк\", \"park\", \"Grünzone\", \"park\", \"espace vert\", \"giardino pubblico\")");
		db.execSQL("INSERT INTO dictionary (id_dictionary, en, bg, tr, de, sp, fr, it) VALUES (\"102977058\", \"atm\", \"банкомат\", \"otomatik vezne\", \"Geldautomat\", \"cajero automático\", \"atm\", \"bancomat\")");
		db.execSQL("INSERT INTO dictionary (id_dictionary, en, bg, tr, de, sp, fr, it) VALUES (\"109295946\", \"gulch\", \"дере\", \"derin ve dar derecik\", \"Schlucht\", \"quebrada\", \"ravin\", \"canale artificiale\")");
		db.execSQL("INSERT INTO dictionary (id_dictionary, en, bg, tr, de, sp, fr, it) VALUES (\"107929519\", \"coffee\", \"кафе\", \"kahve\", \"kaffee\", \"café\", \"café\", \"caffè\")");
		// Some cells are empty strings; get_Translation then finds an empty result and returns the
		// search word itself.
		db.execSQL("INSERT INTO dictionary (id_dictionary, en, bg, tr, de, sp, fr, it) VALUES (\"102914991\", \"complex\", \"комплекс\", \"\", \"Einrichtungen\", \"complejo\", \"complexe\", \"complesso\")");
		db.execSQL("INSERT INTO dictionary (id_dictionary, en, bg, tr, de, sp, fr, it) VALUES (\"104049098\", \"train station\", \"гара\", \"tren istasyonu\", \"Bahnhof\", \"estación de trenes\", \"gare\", \"stazione ferroviaria\")");
		db.execSQL("INSERT INTO dictionary (id_dictionary, en, bg, tr, de, sp, fr, it) VALUES (\"108420278\", \"bank\", \"банка\", \"banka\", \"Bank\", \"banco\", \"banque\", \"banca\")");
		db.execSQL("INSERT INTO dictionary (id_dictionary, en, bg, tr, de, sp, fr, it) VALUES (\"103547054\", \"hovel\", \"хижа\", \"kulübe\", \"Baracke\", \"chabola\", \"cabane\", \"tugurio\")");
		db.execSQL("INSERT INTO dictionary (id_dictionary, en, bg, tr, de, sp, fr, it) VALUES (\"104202417\", \"shop\", \"магазин\", \"mağaza\", \"Laden\", \"tienda\", \"magasin\", \"negozio\")");
		db.execSQL("INSERT INTO dictionary (id_dictionary, en, bg, tr, de, sp, fr, it) VALUES (\"103544360\", \"house\", \"къща\", \"ev\", \"Haus\", \"casa\", \"maison\", \"casa\")");
		db.execSQL("INSERT INTO dictionary (id_dictionary, en, bg, tr, de, sp, fr, it) VALUES (\"101032368\", \"church\", \"църква\", \"kilise\", \"Gottesdienst\", \"iglesia\", \"église\", \"chiesa\")");
		db.execSQL("INSERT INTO dictionary (id_dictionary, en, bg, tr, de, sp, fr, it) VALUES (\"102789487\", \"bar\", \"бар\", \"demir çubuk\", \"Bar\", \"barra\", \"bar\", \"barra\")");
		db.execSQL("INSERT INTO dictionary (id_dictionary, en, bg, tr, de, sp, fr, it) VALUES (\"103036022\", \"city hall\", \"кметство\", \"belediye\", \"Rathaus\", \"alcaldía\", \"hôtel de ville\", \"municipio\")");
		db.execSQL("INSERT INTO dictionary (id_dictionary, en, bg, tr, de, sp, fr, it) VALUES (\"103054311\", \"club\", \"клуб\", \"kulüp binası\", \"Klubhaus\", \"club\", \"club\", \"circolo\")");
		db.execSQL("INSERT INTO dictionary (id_dictionary, en, bg, tr, de, sp, fr, it) VALUES (\"104073948\", \"cloister\", \"манастир\", \"manastır\", \"Kloster\", \"claustro\", \"cloître\", \"chiostro\")");
		db.execSQL("INSERT INTO dictionary (id_dictionary, en, bg, tr, de, sp, fr, it) VALUES (\"108619620\", \"square\", \"площад,пл.\", \"Taksim\", \"Platz\", \"plaza\", \"carré\", \"piazza\")");
		db.execSQL("INSERT INTO dictionary (id_dictionary, en, bg, tr, de, sp, fr, it) VALUES (\"113831176\", \"north\", \"север\", \"şimal\", \"Nord\", \"veri\", \"septentrion\", \"mezzanotte\")");
		db.execSQL("INSERT INTO dictionary (id_dictionary, en, bg, tr, de, sp, fr, it) VALUES (\"103417345\", \"garden\", \"градина\", \"bahçe\", \"Garten\", \"jardín\", \"jardin\", \"giardino\")");
		db.execSQL("INSERT INTO dictionary (id_dictionary, en, bg, tr, de, sp, fr, it) VALUES (\"104395875\", \"tavern\", \"механа\", \"taverna\", \"Gasthaus\", \"taberna\", \"taverne\", \"taverna\")");
		db.execSQL("INSERT INTO dictionary (id_dictionary, en, bg, tr, de, sp, fr, it) VALUES (\"103249342\", \"drugstore\", \"аптека\", \"eczane\", \"Apotheke\", \"farmacia\", \"pharmacie\", \"farmacia\")");
		db.execSQL("INSERT INTO dictionary (id_dictionary, en, bg, tr, de, sp, fr, it) VALUES (\"104500866\", \"turnout\", \"разклон\", \"grev\", \"aufmachung\", \"concurrencia\", \"embranchement\", \"\")");
		db.execSQL("INSERT INTO dictionary (id_dictionary, en, bg, tr, de, sp, fr, it) VALUES (\"108509442\", \"zone\", \"зона\", \"bölge\", \"Bereich\", \"área\", \"zone\", \"area\")");
		db.execSQL("INSERT INTO dictionary (id_dictionary, en, bg, tr, de, sp, fr, it) VALUES (\"108682575\", \"west\", \"запад\", \"batı\", \"Westen\", \"oeste\", \"ouest\", \"ovest\")");
		db.execSQL("INSERT INTO dictionary (id_dictionary, en, bg, tr, de, sp, fr, it) VALUES (\"103709644\", \"mail\", \"поща\", \"posta\", \"post\", \"correo\", \"courrier\", \"posta\")");
		db.execSQL("INSERT INTO dictionary (id_dictionary, en, bg, tr, de, sp, fr, it) VALUES (\"109328904\", \"lake\", \"езеро,ез.\", \"göl\", \"See\", \"lago\", \"lac\", \"lago\")");
		db.execSQL("INSERT INTO dictionary (id_dictionary, en, bg, tr, de, sp, fr, it) VALUES (\"108615638\", \"parking lot\", \"паркинг\", \"otopark\", \"Parkhaus\", \"aparcamiento\", \"parking\", \"parco\")");
		db.execSQL("INSERT INTO dictionary (id_dictionary, en, bg, tr, de, sp, fr, it) VALUES (\"108672199\", \"township\", \"община\", \"nahiye\", \"Gemeinde\", \"municipio\", \"canton\", \"congreguari\")");
		db.execSQL("INSERT INTO dictionary (id_dictionary, en, bg, tr, de, sp, fr, it) VALUES (\"102926288\", \"bus station\", \"автогара\", \"otogar\", \"Autobusbahnhof\", \"estación de autobús\", \"autogare\", \"autostazione\")");
		db.execSQL("INSERT INTO dictionary (id_dictionary, en, bg, tr, de, sp, fr, it) VALUES (\"103316406\", \"factory\", \"фабрика\", \"fabrika\", \"Fabrik\", \"fábrica\", \"usine\", \"fabbrica\")");
		db.execSQL("INSERT INTO dictionary (id_dictionary, en, bg, tr, de, sp, fr, it) VALUES (\"108641113\", \"vicinity\", \"местност\", \"yer\", \"Örtlichkeit\", \"barrio\", \"quartier\", \"località\")");
		db.execSQL("INSERT INTO dictionary (id_dictionary, en, bg, tr, de, sp, fr, it) VALUES (\"103388043\", \"fountain\", \"чешма\", \"çeşme\", \"Springbrunnen\", \"fuente\", \"fontaine\", \"fontana\")");
		db.execSQL("INSERT INTO dictionary (id_dictionary, en, bg, tr, de, sp, fr, it) VALUES (\"103800563\", \"museum\", \"музей\", \"müze\", \"Museum\", \"museo\", \"musée\", \"museo\")");
		db.execSQL("INSERT INTO dictionary (id_dictionary, en, bg, tr, de, sp, fr, it) VALUES (\"104096066\", \"road\", \"шосе\", \"yol\", \"Autostraße\", \"carretera\", \"route\", \"strada\")");
		db.execSQL("INSERT INTO dictionary (id_dictionary, en, bg, tr, de, sp, fr, it) VALUES (\"108672738\", \"village\", \"село,с.\", \"köy\", \"Dorf\", \"pueblo\", \"village\", \"villaggio\")");
		db.execSQL("INSERT INTO dictionary (id_dictionary, en, bg, tr, de, sp, fr, it) VALUES (\"103386011\", \"fortress\", \"крепост\", \"kale\", \"Festung\", \"fortaleza\", \"forteresse\", \"fortezza\")");
		db.execSQL("INSERT INTO dictionary (id_dictionary, en, bg, tr, de, sp, fr, it) VALUES (\"109238926\", \"cave\", \"пещера\", \"mağara\", \"Höhle\", \"cueva\", \"grotte\", \"grotta\")");
		db.execSQL("INSERT INTO dictionary (id_dictionary, en, bg, tr, de, sp, fr, it) VALUES (\"104175380\", \"service\", \"сервиз\", \"dinsel tören\", \"Service\", \"servicio\", \"service\", \"servizio\")");
		db.execSQL("INSERT INTO dictionary (id_dictionary, en, bg, tr, de, sp, fr, it) VALUES (\"103952576\", \"pizzeria\", \"пицария\", \"pizzacı\", \"Pizzeria\", \"pizzería\", \"pizzeria\", \"pizzeria\")");
		db.execSQL("INSERT INTO dictionary (id_dictionary, en, bg, tr, de, sp, fr, it) VALUES (\"104358707\", \"supermarket\", \"супермаркет\", \"süpermarket\", \"Supermarkt\", \"supermercado\", \"supermarché\", \"supermercato\")");
		db.execSQL("INSERT INTO dictionary (id_dictionary, en, bg, tr, de, sp, fr, it) VALUES (\"108276720\", \"school\", \"училище\", \"okul\", \"Schule\", \"escuela\", \"école\", \"scuola\")");
		db.execSQL("INSERT INTO dictionary (id_dictionary, en, bg, tr, de, sp, fr, it) VALUES (\"103259505\", \"home\", \"дом\", \"ev\", \"Behausung\", \"vivienda\", \"habitation\", \"dimora\")");
		db.execSQL("INSERT INTO dictionary (id_dictionary, en, bg, tr, de, sp, fr, it) VALUES (\"104295881\", \"stadium\", \"стадион\", \"stadyum\", \"Stadion\", \"estadio\", \"stade\", \"stadio\")");
		db.execSQL("INSERT INTO dictionary (id_dictionary, en, bg, tr, de, sp, fr, it) VALUES (\"103425092\", \"gasoline station\", \"бензиностанция\", \"benzin istasyonu\", \"Tankstelle\", \"gasolinera\", \"station-service\", \"distributore dibenzina\")");
		db.execSQL("INSERT INTO dictionary (id_dictionary, en, bg, tr, de, sp, fr, it) VALUES (\"103007130\", \"chapel\", \"параклис\", \"küçük kilise\", \"Kirche\", \"capilla\", \"chapelle\", \"cappella\")");
		db.execSQL("INSERT INTO dictionary (id_dictionary, en, bg, tr, de, sp, fr, it) VALUES (\"108284481\", \"secondary school\", \"читалище\", \"lise\", \"Gymnasium\", \"liceo\", \"lycée\", \"liceo\")");
		db.execSQL("INSERT INTO dictionary (id_dictionary, en, bg, tr, de, sp, fr, it) VALUES (\"102797881\", \"base\", \"база\", \"kaide\", \"basis\", \"base\", \"marbre\", \"base\")");
		db.execSQL("INSERT INTO dictionary (id_dictionary, en, bg, tr, de, sp, fr, it) VALUES (\"108656893\", \"stop\", \"спирка\", \"durak\", \"Busstopp\", \"detención\", \"escale\", \"fermata\")");
		db.execSQL("INSERT INTO dictionary (id_dictionary, en, bg, tr, de, sp, fr, it) VALUES (\"104306080\", \"station\", \"станция\", \"istasyon\", \"Station\", \"estación\", \"station\", \"stazione\")");
		db.execSQL("INSERT INTO dictionary (id_dictionary, en, bg, tr, de, sp, fr, it) VALUES (\"104535524\", \"villa\", \"вила\", \"villa\", \"villa\", \"torre\", \"villa\", \"villa\")");
		db.execSQL("INSERT INTO dictionary (id_dictionary, en, bg, tr, de, sp, fr, it) VALUES (\"109303008\", \"hill\", \"баир\", \"tepe\", \"Hügel\", \"colina\", \"colline\", \"collina\")");
		db.execSQL("INSERT INTO dictionary (id_dictionary, en, bg, tr, de, sp, fr, it) VALUES (\"104295353\", \"stabling\", \"заслон\", \"ahır\", \"Stallung\", \"estabulación\", \"stabulation\", \"stallaggio\")");
		db.execSQL("INSERT INTO dictionary (id_dictionary, en, bg, tr, de, sp, fr, it) VALUES (\"104407435\", \"temple\", \"храм\", \"tapınak\", \"Tempel\", \"templo\", \"temple\", \"tempio\")");
		db.execSQL("INSERT INTO dictionary (id_dictionary, en, bg, tr, de, sp, fr, it) VALUES (\"103540595\", \"hospital\", \"болница\", \"hastane\", \"Hospital\", \"hospital\", \"hôpital\", \"ospedale\")");
		db.execSQL("INSERT INTO dictionary (id_dictionary, en, bg, tr, de, sp, fr, it) VALUES (\"108524735\", \"city\", \"град\", \"şehir\", \"Stadt\", \"ciudad\", \"ville\", \"città\")");
		db.execSQL("INSERT INTO dictionary (id_dictionary, en, bg, tr, de, sp, fr, it) VALUES (\"102913152\", \"building\", \"сграда\", \"büyük bina\", \"Gebäude\", \"edificio\", \"édifice\", \"edificio\")");
		db.execSQL("INSERT INTO dictionary (id_dictionary, en, bg, tr, de, sp, fr, it) VALUES (\"102993194\", \"cenotaph\", \"паметник\", \"anıt mezar\", \"Ehrenmal\", \"cenotafio\", \"cénotaphe\", \"cenotafio\")");
		db.execSQL("INSERT INTO dictionary (id_dictionary, en, bg, tr, de, sp, fr, it) VALUES (\"102844214\", \"bistro\", \"бистро\", \"\", \"bistro\", \"bistró\", \"bistro\", \"bistrot\")");
		db.execSQL("INSERT INTO dictionary (id_dictionary, en, bg, tr, de, sp, fr, it) VALUES (\"108057206\", \"agency\", \"агенция\", \"acente\", \"agentur\", \"oficina\", \"action\", \"agenzia\")");
		// "service" appears in the en column twice, so an English MATCH on it returns two rows and
		// get_Translation, which requires exactly one match, returns the search word unchanged.
		db.execSQL("INSERT INTO dictionary (id_dictionary, en, bg, tr, de, sp, fr, it) VALUES (\"108186047\", \"service\", \"автосервиз\", \"dinsel tören\", \"dienst\", \"servicio\", \"service\", \"servizio\")");
		db.execSQL("INSERT INTO dictionary (id_dictionary, en, bg, tr, de, sp, fr, it) VALUES (\"103965456\", \"shopping mall\", \"мол\", \"alışveriş merkezi\", \"Shopping-Zentrum\", \"centro comercial\", \"centre commercial\", \"centro commerciale\")");
		db.execSQL("INSERT INTO dictionary (id_dictionary, en, bg, tr, de, sp, fr, it) VALUES (\"108407330\", \"institute\", \"институт\", \"enstitü\", \"institut\", \"instituto\", \"institut\", \"istituto\")");
		db.execSQL("INSERT INTO dictionary (id_dictionary, en, bg, tr, de, sp, fr, it) VALUES (\"104572344\", \"well\", \"кладенец\", \"kuyu\", \"brunnen\", \"pozo\", \"puits\", \"pozzo\")");
		db.execSQL("INSERT INTO dictionary (id_dictionary, en, bg, tr, de, sp, fr, it) VALUES (\"108508361\", \"spring\", \"извор\", \"kaynak\", \"quelle\", \"fuente\", \"printemps\", \"fonte\")");
		db.execSQL("INSERT INTO dictionary (id_dictionary, en, bg, tr, de, sp, fr, it) VALUES (\"102807731\", \"bathroom\", \"баня\", \"tuvalet\", \"Toilette\", \"baño\", \"salle de bain\", \"bagno\")");
		db.execSQL("INSERT INTO dictionary (id_dictionary, en, bg, tr, de, sp, fr, it) VALUES (\"103478907\", \"hall\", \"зала\", \"hol\", \"Saal\", \"cámara\", \"Ulm\", \"aula\")");
		db.execSQL("INSERT INTO dictionary (id_dictionary, en, bg, tr, de, sp, fr, it) VALUES (\"103002341\", \"chairlift\", \"лифт\", \"telesiyej\", \"Sesselbahn\", \"telesilla\", \"télésiège\", \"seggiovia\")");
		db.execSQL("INSERT INTO dictionary (id_dictionary, en, bg, tr, de, sp, fr, it) VALUES (\"101097292\", \"market\", \"пазар\", \"pazar\", \"Absatzmarkt\", \"mercado\", \"marché\", \"mercato\")");
		db.execSQL("INSERT INTO dictionary (id_dictionary, en, bg, tr, de, sp, fr, it) VALUES (\"102693860\", \"aisle\", \"пътека\", \"koridor\", \"Gangway\", \"pasillo\", \"couloir\", \"corridoio\")");
		db.execSQL("INSERT INTO dictionary (id_dictionary, en, bg, tr, de, sp, fr, it) VALUES (\"109284015\", \"forest\", \"гора\", \"ormanlık arazi\", \"Forst\", \"bosque\", \"bois\", \"bosco\")");
		db.execSQL("INSERT INTO dictionary (id_dictionary, en, bg, tr, de, sp, fr, it) VALUES (\"104018399\", \"pub\", \"кръчма\", \"birahane\", \"Ausschank\", \"pub\", \"bar\", \"osteria\")");
		db.execSQL("INSERT INTO dictionary (id_dictionary, en, bg, tr, de, sp, fr, it) VALUES (\"109475292\", \"waterfall\", \"водопад\", \"çaðlayan\", \"Abstürze\", \"cascada\", \"cascade\", \"cascata\")");
		db.execSQL("INSERT INTO dictionary (id_dictionary, en, bg, tr, de, sp, fr, it) VALUES (\"102892499\", \"brasserie\", \"бирария\", \"birahane\", \"\", \"brasserie\", \"brasserie\", \"birreria\")");
		db.execSQL("INSERT INTO dictionary (id_dictionary, en, bg, tr, de, sp, fr, it) VALUES (\"104511002\", \"university\", \"университет\", \"birdem\", \"universität\", \"universidad\", \"université\", \"accademia\")");
		db.execSQL("INSERT INTO dictionary (id_dictionary, en, bg, tr, de, sp, fr, it) VALUES (\"102734217\", \"arch\", \"проход\", \"kemer\", \"Torbogen\", \"arco\", \"arc\", \"arcata\")");
		db.execSQL("INSERT INTO dictionary (id_dictionary, en, bg, tr, de, sp, fr, it) VALUES (\"105598147\", \"nose\", \"нос\", \"burun\", \"Geruchsorgan\", \"nariz\", \"nez\", \"naso\")");
		db.execSQL("INSERT INTO dictionary (id_dictionary, en, bg, tr, de, sp, fr, it) VALUES (\"103089624\", \"confectionery\", \"сладкарница\", \"pastane\", \"Konditorei\", \"confitería\", \"confiserie\", \"negozio di pasticceria\")");
		db.execSQL("INSERT INTO dictionary (id_dictionary, en, bg, tr, de, sp, fr, it) VALUES (\"108518171\", \"campsite\", \"къмпинг\", \"kamp yeri\", \"Zeltplatz\", \"campamento\", \"camping\", \"campeggio\")");
		db.execSQL("INSERT INTO dictionary (id_dictionary, en, bg, tr, de, sp, fr, it) VALUES (\"109217230\", \"beach\", \"плаж\", \"plaj\", \"Strand\", \"playa\", \"plage\", \"spiaggia\")");
		db.execSQL("INSERT INTO dictionary (id_dictionary, en, bg, tr, de, sp, fr, it) VALUES (\"109217231\", \"water\", \"вода\", \"su\", \"Wasser\", \"agua\", \"eau\", \"acqua\")");
		db.execSQL("INSERT INTO dictionary (id_dictionary, en, bg, tr, de, sp, fr, it) VALUES (\"104349077\", \"subway station\", \"метростанция\", \"metro istasyonu\", \"u-bahn-station\", \"estación de metro\", \"station de métro\", \"stazione della metropolitana\")");



		// Routes have no explicit id column: their rowid is the route id that save_Route returns
		// and that waypoints.route_id, load_Route and delete_route refer to.
		db.execSQL("CREATE TABLE routes (" +  // Table of routes
			   "date    INT,"+ 	   // routes insert date
			   "title VARCHAR (50)," +
			   "db_version VARCHAR(10), "+		// DB version of map
			   "routing_method INT, " + 	// routing method
			   "description TEXT)");		// route description as text.
	// lat and lon are INTEGER columns, read back with getInt. segment holds the route's map-object
	// ids as big-endian 4-byte integers produced by int2byte_array, and it stays NULL when a
	// waypoint has no segment.
	db.execSQL("CREATE TABLE waypoints (" + // Table of specific waypoints from route
			   "route_id    INTEGER, " +	// ID of route
			   "lat       INTEGER," +    	// LATITUDE
			   "lon       INTEGER, " +    	// LONGITUDE
			   "percent FLOAT, "+ 		// percent
			   "poi_id INTEGER, "+		// POI ID (if set)
			   "object_id INTEGER, "+     // map Object id to which this waypoint is related
			   "segment BLOB)");		// Ids of the map objects describing the route segment of this way point.

	// tracks
	db.execSQL(	"CREATE TABLE points (ON_DATE INTEGER, LATITUDE REAL, LONGITUDE REAL," +
			   "ALTITUDE REAL, ACCURACY REAL, SPEED REAL, BEARING REAL, TRACK INTEGER);");
	// Track rows are linked to their points by rowid stored in points.TRACK. add_Track starts
	// METERS at 0, and del_empty_Tracks deletes rows whose METERS is still 0.
	db.execSQL(	"CREATE TABLE IF NOT EXISTS tracks (VISIBLE BOOLEAN DEFAULT FALSE, COLOR INTEGER, THICKNESS INTEGER," +
			   " ON_DATE INTEGER, METERS REAL, name VARCHAR(100));");

	// Points of interest
	db.execSQL("CREATE TABLE poi (name VARCHAR (100), " +    // name
			   "description TEXT, " +    		// description
			   "lat REAL, " + 					// latitude
			   "lon REAL, "+ 					// longitude
			   "alt REAL, "+ 					// altitude
			   "type INTEGER, "+ 				// type
			   "on_date INTEGER, "+ 			// date in ms
			   "sharing INTEGER, "+ 			// if to share this POI false/true
			   "mark INTEGER, "+ 				// if to show this mark as label. false/true
			   "alert INTEGER);");		 	    // alert setting, 0 means do not alert for this POI.

		// One row per distinct search target: add_History matches every key column before
		// inserting, and get_History and get_POI_History order rows by last_access.
		db.execSQL("CREATE TABLE history (" +
				   "object_id INTEGER, "+  	// map Object id to which this entry is related
				   "last_access INTEGER, "+	// last access date in ms
				   "poi_id INTEGER, "+		// POI ID (if set)
				   "is_poi INTEGER, "+		// 1 - POI, 0 - address
				   "poi_category INTEGER, " + // Category ID
				   "poi_sub_category INTEGER, " + // Sub category ID
				   "percent REAL, "+  		// percent
				   "lat REAL, "+    		// LATITUDE
				   "lon REAL, "+    		// LONGITUDE
				   "city VARCHAR(100), "+ 	// City Name
				   "city_id INTEGER, "+ 	// City Id
				   "kvartal VARCHAR(100), "+// Kvartal Name
				   "kvartal_id INTEGER, "+ 	// Kvartal Id
				   "street VARCHAR(100), "+ // Street Name
				   "street_id INTEGER, "+ 	// Street Id
				   "poi_name VARCHAR(100), "+ 	// POI Name
				   "street_number VARCHAR(10))"); // Street Number
		OFRM.Log("NEW TABLES CREATED");
	}

	/**
	 * Ignores both version numbers and drops every table, including user routes, tracks, POIs and
	 * history, before rebuilding them. So any change to the version passed in the constructor
	 * empties the database.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
		// Delete all old tables and call onCreate again.

		db.execSQL("DROP TABLE IF EXISTS dictionary");
		db.execSQL("DROP TABLE IF EXISTS routes");
		db.execSQL("DROP TABLE IF EXISTS waypoints");
		db.execSQL("DROP TABLE IF EXISTS tracks");
		db.execSQL("DROP TABLE IF EXISTS points");
		db.execSQL("DROP TABLE IF EXISTS poi");
		db.execSQL("DROP TABLE IF EXISTS history");
		// Recreates the schema on the same handle the helper passed in, inside the helper's
		// upgrade step.
		onCreate(db);
	}

	/**
	 * _db is closed before the helper's own close; Import_DB relies on this method to release the
	 * file before overwriting it.
	 */
	@Override
	public synchronized void close()
	{
	    _db.close();
	    super.close();
	}
			
	public void beginTransaction() { _db.beginTransaction();}
	public void endTransaction() { _db.endTransaction();}
	/**
	 * Issues a raw COMMIT statement on _db instead of going through the handle's transaction
	 * methods used by the two methods above.
	 */
	public void commitTransaction() {_db.execSQL("COMMIT TRANSACTION;");}
  
	// Store a long integer in the array.
	public static void putLong(long x, byte[] buf, int off) 
	{
		  // Writes x as 8 bytes, most significant first, at buf[off..off+7]. For example x =
		  // 0x0102 gives bytes 0,0,0,0,0,0,1,2. The caller must ensure off+7 is inside buf.
		  buf[off]   = (byte)((x >> 56) & 0xff);
		  buf[off+1] = (byte)((x >> 48) & 0xff);
		  buf[off+2] = (byte)((x >> 40) & 0xff);
		  buf[off+3] = (byte)((x >> 32) & 0xff);
		  buf[off+4] = (byte)((x >> 24) & 0xff);
		  buf[off+5] = (byte)((x >> 16) & 0xff);
		  buf[off+6] = (byte)((x >> 8) & 0xff);
		  buf[off+7] = (byte)(x & 0xff);
	}
		
	// Get a long integer from the array.
	public static long getLong(byte[] buf, int off) 
	{
		long x;

		 // Reverses putLong. Each byte is masked with 0xff before shifting so negative bytes do
		 // not sign-extend into higher bits. For example bytes 0,0,0,0,0,0,1,2 give 258.
		 x = ((long)(buf[off] & 0xff) << 56) |
		 ((long)(buf[off+1] & 0xff) << 48) |
		 ((long)(buf[off+2] & 0xff) << 40) |
		 ((long)(buf[off+3] & 0xff) << 32) |
		 ((long)(buf[off+4] & 0xff) << 24) |
		 ((long)(buf[off+5] & 0xff) << 16) |
		 ((long)(buf[off+6] & 0xff) << 8) |
		  (long)(buf[off+7] & 0xff);
		 
		return(x);
	}
	
	
	/**
	 * Each element occupies 8 bytes starting at index i*8, so 3 longs give a 24-byte array.
	 */
	public static byte[] long2byte_array(long[] src)
	{
 		int len = src.length;
 		byte[] dst = new byte[len << 3];   // (len * 8)
 		for (int i=0; i<len; i++) 
 			{putLong(src[i], dst, i << 3);}
 		return dst;
 	}
	
	
	public static long[] byte2long_array(byte[] src)
	{
  		// Integer division drops trailing bytes: a 20-byte input yields 2 longs and the last 4
  		// bytes are ignored.
  		long[] dst = new long[src.length/8];
 		for (int i = 0; i < dst.length; i++) {
 				 dst[i] = getLong(src, i << 3);
 		}
  		return dst;
 	}
		

	/**
	 * Decodes big-endian 4-byte integers, the layout int2byte_array writes. A null input returns
	 * null, which is how a waypoint with no stored segment comes back with a null route_segment.
	 */
	public static int[] byte2int_array(byte[] src)
	{
			if (src==null)
				return null;
	  		int[] dst = new int[src.length/4];
	 		int j=0;
	 		for (int i = 0; i < dst.length; i++) {
	 				 // For example bytes 0,0,1,2 give (1 << 8) | 2 = 258. Trailing bytes beyond a
	 				 // multiple of 4 are ignored.
	 				 dst[i] = (src[j+3]&0xFF)|((src[j+2]&0xFF) << 8) | ((src[j+1]&0xFF) << 16) | ((src[j+0]&0xFF) << 24);
	 				 j+=4;
	 		}
	  		return dst;
	}
	
	/**
	 * ByteBuffer is big-endian by default, and the IntBuffer view writes into the same backing
	 * array, so the returned bytes decode correctly with byte2int_array.
	 */
	public byte[] int2byte_array(int[] IntArray)
	{
			ByteBuffer bb = ByteBuffer.allocate(IntArray.length * 4);
			IntBuffer ib = bb.asIntBuffer();
			ib.put(IntArray);
			return bb.array();
	}
	
	/**
	 * search_language and to_language are used as column names, so they must be one of en, bg, tr,
	 * de, sp, fr, it; only search_string is bound as the MATCH argument. Returns the text before
	 * the first comma of the target cell when exactly one row matches, otherwise the search word.
	 * If something inside the try throws, res stays empty and "" is returned instead.
	 */
	public String get_Translation(String search_string, String search_language, String to_language) 
	{
		String res="";

		Cursor c = _db.query("dictionary", null, search_language+" match ?", new String[] { String.valueOf(search_string) }, null, null, null);
		try
		{
			if  (c.getCount()==1)
			{
			   c.moveToNext();  
			   String options= c.getString(c.getColumnIndex(to_language)); // get result
			   Log.d(OFRM.TAG, options);
			   // Only idx > 0 cuts the text. A cell starting with a comma (idx 0) or containing no
			   // comma (idx -1) is returned whole; for example, "връх,вр." becomes "връх".
			   int idx = options.indexOf(',');
			   //cutting first option
			   if (idx>0) { res+= options.substring(0, idx); }
			   else res+=options;
			}
	
			// Zero matches, several matches, or an empty target cell all fall back to the original
			// word.
			if (res.length()==0) res=search_string;
	 	}
		catch (Exception e) {OFRM.Log_Exception(e);}
		finally
		{
		c.close();
		}
		return res;
	}



	/**
	 * Removes the route row and then every waypoint whose route_id equals that rowid.
	 */
	public void delete_route(long ID)
	{
	 	_db.delete("routes", "rowid = " + ID, null);
	 	_db.delete("waypoints", "route_id = " + ID, null);
	}
	
	/**
	 * Inserts the route stamped with the current time and stores the new rowid in r.id. It then
	 * saves each waypoint under that id, and save_WayPoint also sets each wp.id. If the route
	 * insert fails, r.id becomes -1 and the waypoints are still inserted with route_id -1.
	 */
	public long save_Route(Route r)
	{

	 	ContentValues cv = new ContentValues(); 
	 	cv.put("date", System.currentTimeMillis());
	 	cv.put("title", r.title); 
	 	cv.put("db_version", r.db_Version);
	 	cv.put("routing_method", r.routing_method); 
	 	cv.put("description", r.description); 
	    r.id = _db.insert("routes", null, cv);
	    
		for (WayPoint wp:r.waypoints)
		{
		   wp.id = save_WayPoint(r.id, wp);
		}

	    return r.id;

	}
	
	/**
	 * Always returns a Route object. When no row matches, the failure is logged and the object
	 * keeps its default fields, including id. Waypoints come back in the order the query returns
	 * them.
	 */
	public Route load_Route(long ID)
	{
		Route r = new Route();
		Cursor c = null;
		// "limit 0,1" takes at most the first row for that rowid.
		Cursor wc = _db.rawQuery("SELECT * FROM routes WHERE routes.rowid = " + ID + " limit 0,1", null);
		try
		{
			if (wc.moveToFirst()) 
			{
				r.id = ID;
				r.db_Version = wc.getString(wc.getColumnIndex("db_version")); 
				r.routing_method = wc.getInt(wc.getColumnIndex("routing_method"));
				r.title = wc.getString(wc.getColumnIndex("title")); 
				r.description = wc.getString(wc.getColumnIndex("description")); 
				r.date=wc.getLong(wc.getColumnIndex("date")); 
				
			   // Select now way points
				c = _db.rawQuery("SELECT rowid,* FROM waypoints WHERE route_id = " + ID, null);
				// "rowid,*" puts the waypoint rowid in column 0, where _load_WayPoint reads its
				// id. A route without waypoints is only logged and is returned with an empty list.
				if (c.getCount()>0)
				{
				   while (c.moveToNext()) 
				   { r.waypoints.add(_load_WayPoint(c));   }
				}
				else
				{
				  OFRM.Log("ERROR: No WayPoints found for route with id:" + ID);
				}
				c.close();
			} 
			else 
			{
			     OFRM.Log("ERROR: cannot find route with id:" + ID + ". in routes table.");
			}
		} 
		catch (Exception e) {OFRM.Log_Exception(e);}
		finally
		{ 
			      if (c != null) c.close();
			      wc.close();
		}
		 
		return r;
	}	
	
	/**
	 * Loads route metadata only; waypoints are not read. An empty table returns a zero-length
	 * array, never null, and an exception partway through leaves later slots null.
	 */
	public Route[] get_Available_Routes()
	{
	    Route[] lst = new Route[0]; 
	    Cursor c=null;
	    c = _db.rawQuery("SELECT rowid, * FROM routes" ,null);	
	    try
	    {
	      if (c.getCount()>0) 
	      {
	    	  lst = new Route[c.getCount()];
	    	  int i = 0;
	    	  while (c.moveToNext()) 
	    	  {
  	    	    lst[i] = new Route();
				// Column 0 is the rowid because the query selects "rowid, *".
				lst[i].id = c.getLong(0);
				lst[i].db_Version = c.getString(c.getColumnIndex("db_version")); 
				lst[i].routing_method = c.getInt(c.getColumnIndex("routing_method"));
				
				
				lst[i].title = c.getString(c.getColumnIndex("title")); 
				lst[i].description = c.getString(c.getColumnIndex("description")); 
				lst[i].date=c.getLong(c.getColumnIndex("date")); 
				i++;
	    	   }
	    	}
	    } 
	    catch (Exception e) {OFRM.Log_Exception(e);}
	    finally
	    {c.close();}

	    return lst;
	}
	
	/**
	 * Copies only id, title and description from get_Available_Routes; the result has the same
	 * length and order.
	 */
	public Title_Description[] get_Routes_Title_Description()
	{
		Route[] rts = get_Available_Routes();
		Title_Description[] res = new Title_Description[rts.length];
		int i=0;
		for (Route r:rts)
		{
			 res[i]=new Title_Description();
			 res[i].id = r.id;
			 res[i].title = r.title;
			 res[i].description = r.description;
			 i++;
		}
		return res;
	}
	
	/**
	 * Expects the current cursor row to have the waypoint rowid in column 0. The poi_id column is
	 * not read into the waypoint. A NULL segment becomes a null route_segment through
	 * byte2int_array.
	 */
	private WayPoint _load_WayPoint(Cursor c)
	{
		WayPoint wp1 = new WayPoint();
		wp1.id = c.getLong(0);
		wp1.lat = c.getInt(c.getColumnIndex("lat"));
		wp1.lon = c.getInt(c.getColumnIndex("lon"));
		wp1.object_id = c.getLong(c.getColumnIndex("object_id"));
		wp1.percent = c.getFloat(c.getColumnIndex("percent"));
		wp1.route_segment = byte2int_array(c.getBlob(c.getColumnIndex("segment")));
		return wp1;
	}
		
	// add one way point
	public long save_WayPoint(long Route_ID, WayPoint wp)
	{
		// route_id ties the new row to routes.rowid; the caller supplies it as returned by
		// save_Route.
		ContentValues values = new ContentValues();

		values.put("object_id", wp.object_id);
		values.put("poi_id", wp.poi_id);
		values.put("lat", wp.lat); 
		values.put("lon", wp.lon); 
		values.put("percent", wp.percent); 
		values.put("route_id", Route_ID); 
		// The segment column is left NULL when there is no segment, which load_Route turns back
		// into a null route_segment.
		if (wp.route_segment!=null) values.put("segment", int2byte_array(wp.route_segment));
			
	    // The new rowid is stored on the waypoint as well as returned.
	    wp.id=_db.insert("waypoints", null, values);
	    return wp.id;
	}

	// tracks methods
	//==============================
	public void update_Tracks(long rowid, ContentValues values)
	{
		// The caller supplies the column-to-value map, so its keys must be tracks column names
		// such as METERS or name.
		_db.update("tracks", values, "rowid = " + rowid, null);		
	}
	
	/**
	 * Columns whose value the Location does not report (altitude, accuracy, speed, bearing) are
	 * left NULL. ON_DATE is the insert time from System.currentTimeMillis(), not the fix time
	 * carried by the Location. Returns the new point rowid.
	 */
	public long add_Track_Point_Location(long track, Location loc) 
	{
		ContentValues values = new ContentValues();
		
		values.put("LATITUDE", loc.getLatitude()); 
		values.put("LONGITUDE", loc.getLongitude()); 
	    if (loc.hasAltitude()) values.put("ALTITUDE", loc.getAltitude());
		values.put("TRACK", track);
		values.put("ON_DATE", System.currentTimeMillis());
	
	    if (loc.hasAccuracy()) values.put("ACCURACY", loc.getAccuracy());
	
	    if (loc.hasSpeed()) values.put("SPEED", loc.getSpeed());
	
	    if (loc.hasBearing()) values.put("BEARING", loc.getBearing());
	    
	    return _db.insert("points", null, values);   
	}
	
	/**
	 * Unlike add_Track_Point_Location, every column is written, so missing values must be passed
	 * as numbers by the caller. ON_DATE is again the insert time.
	 */
	public long add_Track_Point(float lat, float lon, double altitude, long track, 
			float accuracy, float speed, float bearing) 
	{
		ContentValues values = new ContentValues();
		values.put("LATITUDE", lat); 
		values.put("LONGITUDE", lon); 
	    values.put("ALTITUDE", altitude);
		values.put("TRACK", track);
		values.put("ON_DATE", System.currentTimeMillis());
		values.put("ACCURACY", accuracy);
		values.put("SPEED", speed);
		values.put("BEARING", bearing);
	    return _db.insert("points", null, values);   
	}
	
	/**
	 * METERS starts at 0, which del_empty_Tracks treats as an empty track until something updates
	 * it. VISIBLE is left to its column default. The returned rowid is the id to pass as track to
	 * the add_Track_Point methods.
	 */
	public long add_Track(int color, int thickness)
	{
		ContentValues values = new ContentValues(); 
		values.put("COLOR", color);
		values.put("METERS", 0); //init
		values.put("THICKNESS", thickness);
		values.put("ON_DATE", System.currentTimeMillis());
		return _db.insert("tracks", null, values);   
	}
	
	public void del_empty_Tracks() 
	{ 
		// Only rows whose METERS is still exactly 0 are removed; the count is logged.
		int deleted = _db.delete("tracks", "METERS = 0", null);
		OFRM.Log("erased tracks: " + deleted); 
	}
	
    public void set_Track_Thickness(long rowid,int thickness)
    {
		// Both values are integers appended into the SQL text.
		_db.execSQL("UPDATE tracks SET THICKNESS = " + thickness + " WHERE rowid = " + rowid);
    }
    
    public void set_Track_Color(long rowid,int color)
    {
		_db.execSQL("UPDATE tracks SET COLOR = " + color + " WHERE rowid = " + rowid);
    }
    
    public void swap_Track_Visibility(long rowid) 
	{
		// NOT flips a stored 1 to 0 and 0 to 1; get_Visible_Tracks then picks the rows holding 1.
		_db.execSQL("UPDATE tracks SET VISIBLE = NOT VISIBLE WHERE rowid = " + rowid);
	}   
       
    /**
     * Builds one list entry per track row. The title is the optional "name: " followed by the
     * start time formatted "dd MMM yyyy - hh:mm" in the device time zone. The description is
     * "Visible. " when VISIBLE is 1, followed by the length. A row that fails inside the inner try
     * keeps an entry with only its id set, and the array keeps its full length.
     */
    public Title_Description[] get_Tracks_Title_Description()
	{
		Title_Description[] tracks_td = new Title_Description[0];
	    Cursor c=null;
	    c = _db.rawQuery("SELECT rowid, * FROM tracks" ,null);	
	    try
	    {
	      if (c.getCount()>0) 
	      {
	    	 tracks_td = new Title_Description[c.getCount()];
	    	 // The index advances with moveToNext, so entries stay in cursor order and fill the
	    	 // array sized from getCount.
	    	 for (int i = 0; c.moveToNext(); i++)  
	    	 {
	    		tracks_td[i] = new Title_Description();
	    		tracks_td[i].id = c.getLong(0);
	    		try {
					long on_date=c.getLong(c.getColumnIndex("ON_DATE")); 
					// A new formatter per row, using the default time zone and the 12-hour hh
					// field, unlike the shared UTC formatter used by the GPX exporters.
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMM yyyy - hh:mm");
					tracks_td[i].title = simpleDateFormat.format(on_date);
					int visible =c.getInt(c.getColumnIndex("VISIBLE"));
					String visible_str = (visible == 1) ? A.getString(R.string.visible) + ". " : "";
					String name="";
					int col_idx= -1;
					col_idx =c.getColumnIndex("name");
					if (col_idx >= 0) 
					{
						String nameFromDB = c.getString(col_idx);
						if(null != nameFromDB) name = nameFromDB;
						if(name.length() > 0) name += ": ";
					}
					// METERS is read as text and parsed. Lengths over 1000 are shown in km, and
					// both units are rounded to two decimals: 1534.567 becomes 1.534567 km, then
					// round(153.4567) = 153, shown as 1.53km. 850.126 becomes 85012.6, rounded to
					// 85013, shown as 850.13m. Exactly 1000 stays in metres.
					double meters=Double.parseDouble(c.getString(c.getColumnIndex("METERS")));
					// if more than 1000 meters show in km 
					String s="m";
					if (meters>1000) {s="km"; meters=meters/1000;}
					tracks_td[i].title = name + tracks_td[i].title;
					tracks_td[i].description= visible_str + A.getString(R.string.length) + ": " + (double)Math.round(meters*100)/(double)100 + s;		
				} catch (Exception e) { OFRM.Log_Exception(e);}
	    	 }
	    	}
	    } 
	    catch (Exception e) { OFRM.Log_Exception(e);}
	    finally
	    {
	    c.close();
	    }	
	    return tracks_td;
	}
	
	public void delete_track(long ID)
	{
	 	// The track row goes first, then every point whose TRACK equals the same rowid.
	 	_db.delete("tracks", "rowid = " + ID, null);
	 	// delete points
	 	_db.delete("points", "TRACK = " + ID, null);
	}
	
	/**
	 * Always returns a Track object. A missing row is only logged, leaving the object's default
	 * fields. The title is set only when the "name" column exists.
	 */
	public Track get_Track(long trackId)
	{
		Track track = new Track();
		Cursor c = _db.rawQuery("SELECT * FROM tracks WHERE rowid = " + trackId + " limit 0,1", null);
		try
		{
			if (c.moveToFirst()) 
			{
				track.id = trackId;
				track.color =c.getInt(c.getColumnIndex("COLOR"));
				track.meters = c.getFloat(c.getColumnIndex("METERS"));				
				track.on_date = c.getInt(c.getColumnIndex("ON_DATE"));
				track.visible =(c.getInt(c.getColumnIndex("VISIBLE")) == 1 ? true : false);
				track.thickness =c.getInt(c.getColumnIndex("THICKNESS"));
				int col_idx= -1;
				col_idx =c.getColumnIndex("name");
				if (col_idx >= 0) { track.title = c.getString(col_idx); }
			} 
			else 
			{
			     OFRM.Log("ERROR: cannot find track with id:" + trackId + ". in tracks table.");
			}
		} 
		catch (Exception e) {OFRM.Log_Exception(e);}
		finally
		{ 
		      c.close();
		}
		
		return track;
	}
	
	/**
	 * Returns the track's points in the order the query returns them, with no ORDER BY. The array
	 * is sized from the row count; with no rows, the loop does not run and a zero-length array is
	 * returned. ON_DATE milliseconds become Date values.
	 */
	public TrackPoint[] get_Track_Points(int track_id) 
	{
		Cursor c_tp = _db.rawQuery("SELECT * FROM points WHERE TRACK = " + track_id, null);
		TrackPoint[] tps = new TrackPoint[c_tp.getCount()];
		c_tp.moveToFirst();
		int lt_i = c_tp.getColumnIndex("LATITUDE");
		int lo_i = c_tp.getColumnIndex("LONGITUDE");
		int al_i = c_tp.getColumnIndex("ALTITUDE");
		int on_i = c_tp.getColumnIndex("ON_DATE");
		//write loop
		for(int i = 0; !c_tp.isAfterLast(); i++) 
		{
			TrackPoint tp = new TrackPoint();
			tp.lat = c_tp.getFloat(lt_i);
			tp.lon = c_tp.getFloat(lo_i);
			tp.elevation = c_tp.getFloat(al_i);
			tp.time = new Date(c_tp.getLong(on_i));
			tps[i] = tp;
      		c_tp.moveToNext();
		}
		c_tp.close();
		
		return tps;
	}
	
	/**
	 * Loads only rows with VISIBLE = 1 and marks each result visible; titles are not read. No
	 * matching rows gives a zero-length array.
	 */
	public Track[] get_Visible_Tracks()
	{
	    Track[] visible_tracks = new Track[0]; 
	    Cursor c=null;
	    c = _db.rawQuery("SELECT rowid, * FROM tracks WHERE VISIBLE = 1",null);	
	    try
	    {
	      if (c.getCount()>0) 
	      {
	    	 visible_tracks = new Track[c.getCount()];
	    	 for (int i = 0; c.moveToNext(); i++) 
	    	 {
	      	    visible_tracks[i] = new Track();
		    	visible_tracks[i].id = c.getLong(0);
		    	//Color
		    	visible_tracks[i].color = c.getInt(c.getColumnIndex("COLOR"));
		    	// Meters
		    	visible_tracks[i].meters = c.getInt(c.getColumnIndex("METERS")); 
		    	// Thickness
		    	visible_tracks[i].thickness = c.getInt(c.getColumnIndex("THICKNESS"));
		    	visible_tracks[i].on_date = c.getInt(c.getColumnIndex("ON_DATE"));
		    	visible_tracks[i].visible=true;
	    	 }
	    	}
	    } 
	    catch (Exception e) {OFRM.Log_Exception(e);}
	    finally
	    {
	    c.close();
	    }
	    return visible_tracks;
	}
	
	/**
	 * Builds one <trk> element with a single <trkseg>, starting from the cursor's first row and
	 * consuming it to the end. The caller owns and closes the cursor. Coordinates and elevation
	 * are read as float, and times are formatted in UTC by the shared formatter.
	 */
	private String get_Track_Points(String img_file_name, Cursor c_tp) 
	{
		StringBuffer strBuff = new StringBuffer();
		
		c_tp.moveToFirst();
		strBuff.append("\t<trk>");
		strBuff.append("\t\t<name>" + TextUtils.htmlEncode(img_file_name) + "</name>\n");
		strBuff.append("\t\t<trkseg>\n");
		//write loop
		int lt_i = c_tp.getColumnIndex("LATITUDE");
		int lo_i = c_tp.getColumnIndex("LONGITUDE");
		int al_i = c_tp.getColumnIndex("ALTITUDE");
		int on_i = c_tp.getColumnIndex("ON_DATE");
		
		while (!c_tp.isAfterLast())
		{
			strBuff.append("\t\t\t<trkpt lat=\"" + c_tp.getFloat(lt_i) + "\" lon=\"" + c_tp.getFloat(lo_i) + "\">"); 
			strBuff.append("<ele>"+ c_tp.getFloat(al_i) + "</ele>");
			strBuff.append("<time>" + POINT_DATE_FORMATTER.format(new Date(c_tp.getLong(on_i))) + "</time>");
      		strBuff.append("</trkpt>\n");
      		c_tp.moveToNext();
		}
		
		strBuff.append("\t\t</trkseg>\n");
		strBuff.append("\t</trk>\n");
		
		return strBuff.toString();
	}
	
	/**
	 * Builds a complete GPX document for one track. The track's title is read separately from its
	 * points, and both go into the label "Track: id, Name: title". If building throws, the
	 * exception is logged and whatever text was appended so far is returned.
	 */
	public String get_GPX_track(long track_id)
	{	
		StringBuffer strBuff = new StringBuffer();
		Track t = get_Track(track_id);
		
		Cursor c_tp = _db.rawQuery("SELECT * FROM points WHERE TRACK = " + track_id, null);
		try {
			strBuff.append(XML_HEADER + "\n");
			strBuff.append(TAG_GPX + "\n");
			strBuff.append(get_Track_Points("Track: " + track_id + ", Name: " + t.title, c_tp));
			strBuff.append("</gpx>");
		} catch (Exception e) {OFRM.Log_Exception(e);}
		finally { c_tp.close(); }
		return strBuff.toString();
	}
	

	/**
	 * Puts all requested tracks into one GPX document, one <trk> per id in array order. A failure
	 * on one track is logged and the remaining tracks are still appended. An empty array gives
	 * just the header and the closing tag.
	 */
	public String get_GPX_tracks(long[] tracks)
	{	
		StringBuffer strBuff = new StringBuffer();
		strBuff.append(XML_HEADER + "\n");
		strBuff.append(TAG_GPX + "\n");
		
		for (int i = 0; i < tracks.length; i++) {
			Track t = get_Track(tracks[i]);
			
			Cursor c_tp = _db.rawQuery("SELECT * FROM points WHERE TRACK = " + tracks[i], null);
			try {
				strBuff.append(get_Track_Points("Track: " + tracks[i] + ", Name: " 
						+ t.title, c_tp));
			} catch (Exception e) {OFRM.Log_Exception(e);}
			finally { c_tp.close(); }
		}
		strBuff.append("</gpx>");
		return strBuff.toString();
	}
	
	/**
	 * Produces one <trk> with a <trkseg> per waypoint that has a route_segment; each segment lists
	 * map-object ids whose coordinate arrays become track points. Elevation comes from
	 * GLMapView.native_get_elevation. Times are made up: they start at the current moment and
	 * advance as if travelling at 20 m/s. first and the previous position carry over across
	 * segments, so times keep increasing through the whole route.
	 */
	public String BuildGPXFromRoute(Route route) 
	{	
		StringBuffer strBuff = new StringBuffer();
		String track_name = route.title;
		Date d = new Date();

		strBuff.append(XML_HEADER + "\n");
		strBuff.append(TAG_GPX + "\n");
		strBuff.append("\t<trk>");
		strBuff.append("\t\t<name>" + TextUtils.htmlEncode(track_name) + "</name>\n");

		float prev_lat=0;
		float prev_lon=0;
		boolean first = true;
		for (int w = 0; w < route.waypoints.size(); w++) 
		{	
			WayPoint wp=route.waypoints.get(w);
			if (wp.route_segment != null) {
				strBuff.append("\t\t<trkseg>\n");
				for (int i=0; i<wp.route_segment.length; i++)
				{
					int OID=wp.route_segment[i];
					Map_Object obj = Main_UI.mdb.get_map_object(OID);
					// Objects the lookup cannot return, or that have no coordinate arrays, are
					// skipped entirely.
					if (obj != null && obj.lat != null && obj.lon != null)
					{
						boolean reverse_coord = false;
						// determine the coordinate order from the adjacent segment
						int next = i + 1;
						// check next segment, if any
						if (next < wp.route_segment.length) {
							Map_Object obj_second = Main_UI.mdb.get_map_object(wp.route_segment[next]);
							// if have adjacent segment to current
							if (obj_second != null && obj_second.lat != null && obj_second.lon != null && obj.lat.length > 0 && obj.lon.length > 0 && obj_second.lat.length > 0 && obj.lon.length > 0) {
								// For any object but the last, coordinates are walked backwards
								// when the object's first point equals the next object's first or
								// last point, so the walk ends where the next object begins. For
								// example, if A runs p5..p1 and B starts at p5, A[0] equals B[0],
								// A is reversed and is emitted p1..p5.
								reverse_coord =	(obj.lat[0] == obj_second.lat[0] && obj.lon[0] == obj_second.lon[0])||
											    (obj.lat[0] == obj_second.lat[obj_second.lat.length-1] && obj.lon[0] == obj_second.lon[obj_second.lon.length-1]);
							}
						} else {
							// last segment: compare with the previous one
							if (i > 0) {
								Map_Object obj_first = Main_UI.mdb.get_map_object(wp.route_segment[i - 1]);
								// if have adjacent segment to current
								if (obj_first != null && obj_first.lat != null && obj_first.lon != null && obj.lat.length > 0 && obj.lon.length > 0 && obj_first.lat.length > 0 && obj.lon.length > 0) {
									// The last object is reversed when its first point touches
									// neither end of the previous object. For example, if A ends
									// at p5 and B is stored p9..p5, B[0] = p9 does not match, so B
									// is emitted p5..p9. The comparisons use exact equality of
									// coordinates.
									if (!((obj.lat[0] == obj_first.lat[0] && obj.lon[0] == obj_first.lon[0]) || (obj.lat[0] == obj_first.lat[obj_first.lat.length - 1] && obj.lon[0] == obj_first.lon[obj_first.lon.length - 1])))
										reverse_coord = true;
								}
							}
						}
						// An object with an empty latitude array contributes no points; this check
						// comes after the direction test.
						if (obj.lat.length == 0)
							continue;
						int coord_index = 0, end_index = 0;
						int dir = 1;

						// Reversed walks run from the last index down to 0 (stopping at -1);
						// forward walks run from 0 up to lat.length - 1.
						if (reverse_coord) {
							coord_index = obj.lat.length - 1;
							end_index = -1;
							dir = -1;
						} else {
							coord_index = 0;
							end_index = obj.lat.length;
							dir = 1;
						}
						while (coord_index != end_index) {
							// Indexes that the longitude array does not reach are skipped, so only
							// positions present in both arrays are emitted.
							if (obj.lon.length <= coord_index) {
								coord_index += dir;
								continue;
							}
							float lat = (float) obj.lat[coord_index];
							float lon = (float) obj.lon[coord_index];
							double alt = GLMapView.native_get_elevation(lat, lon);
							double p_dist = 0;
							// The first point emitted keeps the starting time; only later points
							// add time for the distance from the previous point.
							if (!first) {
								p_dist = (float) Main_UI.Distance(prev_lat, prev_lon, lat, lon);
								double ms = d.getTime();
								// Adds the travel time at 20 m/s. For example, 100 m adds 1000 *
								// 100 / 20 = 5000 ms.
								ms += 1000 * p_dist / 20.0; // 20 meters per sec
								d.setTime((long) ms);
							}
							strBuff.append("\t\t\t<trkpt lat=\"" + lat + "\" lon=\"" + lon + "\">");
							strBuff.append("<ele>" + alt + "</ele>");
							strBuff.append("<time>" + POINT_DATE_FORMATTER.format(d) + "</time>");
							strBuff.append("</trkpt>\n");
							prev_lon = lon;
							prev_lat = lat;
							first = false;
							coord_index += dir;
						}
					}
				}
				strBuff.append("\t\t</trkseg>\n");
			}
		}
		strBuff.append("\t</trk>\n");
		strBuff.append("</gpx>");
		return strBuff.toString();
	}
	
	/**
	 * Writes one <trk> with a single <trkseg> straight to the writer, from the cursor's first row
	 * to its end. Coordinates and elevation are read as double, unlike the string builder above,
	 * and column indexes are looked up for every row. Each point is written as soon as it is
	 * built, so the document is not held in memory. The caller closes the cursor and the writer.
	 */
	private void writeTrackPoints(String img_file_name, FileWriter fw, Cursor c_tp) throws IOException
	{
		c_tp.moveToFirst();
		fw.write("\t<trk>");
		fw.write("\t\t<name>" + TextUtils.htmlEncode(img_file_name) + "</name>\n");
		fw.write("\t\t<trkseg>\n");
		//write loop
		while (!c_tp.isAfterLast())
		{
			StringBuffer buf = new StringBuffer();
			buf.append("\t\t\t<trkpt lat=\"" + c_tp.getDouble(c_tp.getColumnIndex("LATITUDE")) + "\" lon=\"" + c_tp.getDouble(c_tp.getColumnIndex("LONGITUDE")) + "\">"); 
			buf.append("<ele>"+ c_tp.getDouble(c_tp.getColumnIndex("ALTITUDE")) + "</ele>");
			buf.append("<time>" + POINT_DATE_FORMATTER.format(new Date(c_tp.getLong(c_tp.getColumnIndex("ON_DATE")))) + "</time>");
      		buf.append("</trkpt>\n");
			fw.write(buf.toString());
      		c_tp.moveToNext();
		}
		
		fw.write("\t\t</trkseg>\n");
		fw.write("\t</trk>\n");
	}

	// POI as a GPX waypoint node
	public String GPX_node_for_POI(POI poi)
	{
		// Builds a <wpt> element with CRLF line ends, and the time comes from creationDate in UTC.
		// A positive Alert is appended to the name after "|", so Name "Hut" with Alert 3 becomes
		// "Hut|3". Name and description are HTML-escaped, and the type is written as its integer.
		String gpx ="<wpt lat=\""+Double.toString(poi.LAT)+"\" lon=\""+Double.toString(poi.LON)+"\">\r\n";
		gpx += "<ele>"+Double.toString(poi.ALT)+"</ele>\r\n";
		gpx += "<time>" + POINT_DATE_FORMATTER.format(new Date(poi.creationDate)) + "</time>\r\n";
		String ss="";
		if (poi.Alert>0) ss+="|"+poi.Alert;
		gpx += "<name>"+TextUtils.htmlEncode(poi.Name+ss)+"</name>\r\n";
		gpx += "<desc>"+TextUtils.htmlEncode(poi.Description)+"</desc>\r\n";
		gpx += "<type>"+poi.Type+"</type>\r\n";
		gpx += "</wpt>";
		return gpx;
	}

	/**
	 * Writes every track and then every POI into one GPX file. Errors inside are logged, and the
	 * writer is closed in the finally block, so only creating or closing the FileWriter throws to
	 * the caller. A failure on one track is logged and the loop continues with the next.
	 */
	public void export_all_data_to_GPX(File file) throws IOException
	{

		FileWriter fw = new FileWriter(file);

	try {
		fw.write(XML_HEADER + "\n");
		fw.write(TAG_GPX + "\n");

		Cursor c = _db.rawQuery("Select rowid from tracks", null);
		c.moveToFirst();
		while (!c.isAfterLast())
		{
			// Each track id drives a separate points query, and the cursor is closed after that
			// track is written.
			Long track_id = c.getLong(c.getColumnIndex("rowid"));
			Track t = get_Track(track_id);
			Cursor c_tp = _db.rawQuery("SELECT * FROM points WHERE TRACK = " + track_id, null);
			try {
				writeTrackPoints("Track: " + track_id + ", Name: " + t.title, fw, c_tp);
			} catch (Exception e) {OFRM.Log_Exception(e);}
			finally { c_tp.close(); }
			c.moveToNext();
		}
		c.close();

		// A negative argument makes get_POIs return POIs of every type.
		POI[] pois =get_POIs(-1);
		for (int i=0; i<pois.length; i++)
		{
			POI poi = pois[i];
			String gpx =GPX_node_for_POI(poi)+"\n";
			fw.write(gpx);
		}
		fw.write("</gpx>");
	} 
	catch (Exception e) {OFRM.Log_Exception(e);}
	finally {fw.close();}
	}

	
	/**
	 * Writes the same document as get_GPX_tracks, but streams it into the file track by track. A
	 * failing track is logged and skipped, and the writer is closed in the finally block.
	 */
	public void write_GPX_tracks_file(long[] tracks, File file) throws IOException
	{	
		FileWriter fw = new FileWriter(file);
		try {
			fw.write(XML_HEADER + "\n");
			fw.write(TAG_GPX + "\n");
			
			for (int i = 0; i < tracks.length; i++) {
				Track t = get_Track(tracks[i]);
				
				Cursor c_tp = _db.rawQuery("SELECT * FROM points WHERE TRACK = " + tracks[i], null);
				try {
					writeTrackPoints("Track: " + tracks[i] + ", Name: " 
							+ t.title, fw, c_tp);
				} catch (Exception e) {OFRM.Log_Exception(e);}
				finally { c_tp.close(); }
			}
			fw.write("</gpx>");
		} catch (Exception e) 
		{OFRM.Log_Exception(e);}
		finally {fw.close();}
	}
	
	/**
	 * Writes a one-track GPX file. The points cursor and the writer are both closed in the finally
	 * block, and errors while writing are logged rather than thrown.
	 */
	public void write_GPX_track_file(long track_id, File file) throws IOException
	{	
		Track t = get_Track(track_id);
		Cursor c_tp = _db.rawQuery("SELECT * FROM points WHERE TRACK = " + track_id, null);
		FileWriter fw = new FileWriter(file);
		
		try {
			fw.write(XML_HEADER + "\n");
			fw.write(TAG_GPX + "\n");
			writeTrackPoints("Track: " + track_id + ", Name: " + t.title, fw, c_tp);
			fw.write("</gpx>");
		} catch (Exception e) {OFRM.Log_Exception(e);}
		finally {
		      c_tp.close();
		      fw.close();
		}
	}
	// ---------------------------------------
	
	private POI _get_poi(Cursor c) 
	{ 
		// Maps the cursor's current row to a POI. Every caller selects "rowid, *", so column 0
		// holds the rowid used as poi.id. Column indexes are looked up by name on every call.
		POI poi = new POI();
		int i_name=c.getColumnIndex("name");
		int i_desc=c.getColumnIndex("description");
		int i_lat=c.getColumnIndex("lat");
		int i_lon=c.getColumnIndex("lon");
		int i_alt=c.getColumnIndex("alt");
		int i_type=c.getColumnIndex("type");
		int i_on_date=c.getColumnIndex("on_date");
		int i_sharing=c.getColumnIndex("sharing");
		int i_mark=c.getColumnIndex("mark");
		int i_alert=c.getColumnIndex("alert");

		poi.id = c.getLong(0);
		poi.Name = c.getString(i_name);
		poi.Description = c.getString(i_desc);
		poi.LAT=c.getDouble(i_lat);
		poi.LON=c.getDouble(i_lon);
		poi.ALT=c.getDouble(i_alt);
		poi.Type=c.getInt(i_type);
		poi.creationDate = c.getLong(i_on_date);
		poi.Sharing=c.getInt(i_sharing);
		// mark is stored as an integer; only 1 counts as true.
		poi.Mark=(c.getInt(i_mark)==1);
		poi.Alert=(c.getInt(i_alert)); // 0 for no alert

		return poi;
	}

	public void delete_POI(long rowid)
	{
		_db.delete("poi", "rowid = " + rowid, null);
	}

	public POI get_POI(long POI_id)
	{
		// A fresh POI() is returned, with only a log entry, when the rowid does not exist.
		POI poi = new POI();
		Cursor c = _db.rawQuery("SELECT rowid, * FROM poi WHERE rowid = " + POI_id + " limit 0,1", null);
		try
		{
		   if (c.moveToFirst())	 
		   { poi = _get_poi(c); }
		   else 
		   { OFRM.Log("ERROR: cannot find poi with id:" + POI_id + ". in poi table.");  } 
		} 
		catch (Exception e) {OFRM.Log_Exception(e);}
		finally 
		{ c.close(); }
		return poi;
	}

	public POI[] get_Alert_POIs()
	{
		POI[] pois = new POI[0];
		// Selects only POIs whose alert value is positive, since 0 means no alert for that POI.
		Cursor c = _db.rawQuery("SELECT rowid, * FROM poi WHERE alert > 0", null);	
		try
		{
			if (c.getCount()>0) 
			{
				pois = new POI[c.getCount()];
				int i=0; 
				while (c.moveToNext()) 
				{  pois[i] = _get_poi(c);  i++;}
				}
		}  
		catch (Exception e) {OFRM.Log_Exception(e);}
		finally
		{ c.close(); }	
		return pois;
	}

	/**
	 * A negative type adds no filter; 0 or more filters on that exact type. For example,
	 * get_POIs(2) runs "SELECT rowid, * FROM poi WHERE type  = 2". No matches give a zero-length
	 * array.
	 */
	public POI[] get_POIs(int POI_TYPE)
	{
		String sType="";
		if (POI_TYPE>=0) sType=" WHERE type" + "  = " + POI_TYPE;
		POI[] pois = new POI[0];
		Cursor c = _db.rawQuery("SELECT rowid, * FROM poi" + sType, null);	
		try
		{
			if (c.getCount()>0) 
			{
				 pois = new POI[c.getCount()];
				 int i=0; 
				 while (c.moveToNext()) 
				 {  pois[i] = _get_poi(c);  i++;}
			  }
		}  
		catch (Exception e) {OFRM.Log_Exception(e);}
		finally
		{ c.close();}	
		return pois;
	}

	public long add_POI(POI poi)
	{
	 	// on_date is set to the insert time rather than taken from the POI. sharing and mark are
	 	// not written, so they stay NULL in new rows. Returns the new rowid, or -1 if the insert
	 	// fails.
	 	ContentValues cv = new ContentValues();
	 	cv.put("name",poi.Name);  
	 	cv.put("description", poi.Description); 
	 	cv.put("on_date", System.currentTimeMillis());
	 	cv.put("lat", poi.LAT);
	 	cv.put("lon", poi.LON);
	 	cv.put("alt", poi.ALT);
	 	cv.put("type", poi.Type);
		cv.put("alert", poi.Alert);
	    return _db.insert("poi", null, cv);
	}

	public void edit_POI(long ID, POI poi)
	{
	 	// Rewrites the same columns as add_POI and resets on_date to now, so the time that GPX
	 	// export shows for a POI becomes its last edit.
	 	ContentValues cv = new ContentValues();
	 	cv.put("name",poi.Name);  
	 	cv.put("description", poi.Description); 
	 	cv.put("on_date", System.currentTimeMillis());
	 	cv.put("lat", poi.LAT);
	 	cv.put("lon", poi.LON);
	 	cv.put("alt", poi.ALT);
	 	cv.put("type", poi.Type);
	 	cv.put("alert", poi.Alert);
	 	_db.update("poi", cv, "rowid = " + ID, null);
	}

	public void move_POI(long ID, float lat, float lon)
	{
	 	// Changes only the position and on_date, leaving name, type and alert untouched.
	 	ContentValues cv = new ContentValues();
	 	cv.put("on_date", System.currentTimeMillis());
	 	cv.put("lat", lat);
	 	cv.put("lon", lon);
	 	_db.update("poi", cv, "rowid = " + ID, null);
	}
	//-------------------------------
	// History
	//-------------------------------

	public ContentValues get_history( long rowid)
	{
		// Copies one history row into ContentValues keyed by column name; is_poi and last_access
		// are not included, and both category columns are read as strings. Reading also stamps
		// last_access with the current time, which moves the entry to the top of get_History. A
		// missing row returns empty ContentValues.
		ContentValues cv = new ContentValues();
		String selection="";
		selection = " WHERE rowid = " + rowid;
		Cursor c = _db.rawQuery("SELECT rowid, * FROM history " + selection + "", null);
		try
		{
			if (c.moveToFirst())
			{
				cv.put("object_id", c.getLong(c.getColumnIndex("object_id")));
				cv.put("poi_id", c.getLong(c.getColumnIndex("poi_id")));
				cv.put("percent", c.getFloat(c.getColumnIndex("percent")));
				cv.put("lat", c.getFloat(c.getColumnIndex("lat")));  // LATITUDE
				cv.put("lon", c.getFloat(c.getColumnIndex("lon")));  // LONGITUDE
				cv.put("city", c.getString(c.getColumnIndex("city")));  // City Name
				cv.put("city_id", c.getLong(c.getColumnIndex("city_id")));   // City Id
				cv.put("kvartal", c.getString(c.getColumnIndex("kvartal")));  // Kvartal Name
				cv.put("kvartal_id", c.getLong(c.getColumnIndex("kvartal_id")));   // Kvartal Id
				cv.put("street", c.getString(c.getColumnIndex("street")));  // Street Name
				cv.put("street_id", c.getLong(c.getColumnIndex("street_id")));   // Street Id
				cv.put("street_number", c.getString(c.getColumnIndex("street_number")));  // Street Number
				cv.put("poi_name", c.getString(c.getColumnIndex("poi_name")));  // POI Name
				cv.put("poi_category", c.getString(c.getColumnIndex("poi_category")));  ///Category
				cv.put("poi_sub_category", c.getString(c.getColumnIndex("poi_sub_category")));
				Date d = new Date();
				// The access-time update runs only after the row has been read successfully.
				_db.execSQL("UPDATE history set last_access = " + d.getTime() +  " WHERE rowid = " + rowid);
			}
			else
			{
				OFRM.Log("ERROR: cannot find history with id:" + rowid + ". in history table.");
			}
		}
		catch (Exception e) {OFRM.Log_Exception(e);}
		finally
		{

				c.close();
			}
		return cv;
	}

	public void add_History(Search_WayPoint wp, int IS_POI)
	{
		// Insert or update old values
		ContentValues cv = new ContentValues();
		Date d = new Date();

		String selection="";
		// A row counts as the same entry only when every key matches. percent, lat and lon are
		// compared within 0.0001 instead of exactly, so 42.69771 and 42.69775 match because they
		// differ by 0.00004. street_number is bound as the single argument; the other values are
		// numbers appended into the text.
		selection = " WHERE object_id = " + wp.Object_ID + " AND poi_id = " + wp.POI_ID +" AND poi_category = " + wp.poi_category + " AND poi_sub_category = " + wp.poi_sub_category +" AND abs(percent-" + wp.Percent + ")<0.0001 AND abs(lat-" + wp.lat + ")<0.0001  AND abs(lon-" + wp.lon + ")<0.0001  AND city_id = " + wp.city_id + " AND kvartal_id = " + wp.kvartal_id + " AND street_number = ? AND street_id = " + wp.street_id ;
		String[] selectionArgs = { String.valueOf(wp.street_number) };

		Cursor c = _db.rawQuery("SELECT rowid, * FROM history " + selection + "", selectionArgs);
		try
		{
			// With no match, a full row is inserted with the is_poi flag and the current time as
			// last_access.
			if (c.getCount()==0) // insert new record
			{
				cv.put("object_id", wp.Object_ID);
				cv.put("poi_id", wp.POI_ID);
				cv.put("percent", wp.Percent);
				cv.put("lat", wp.lat);  // LATITUDE
				cv.put("lon", wp.lon);  // LONGITUDE
				cv.put("city", wp.city);  // City Name
				cv.put("city_id", wp.city_id);   // City Id
				cv.put("kvartal", wp.kvartal);  // Kvartal Name
				cv.put("kvartal_id", wp.kvartal_id);   // Kvartal Id
				cv.put("street", wp.street);  // Street Name
				cv.put("street_id", wp.street_id);   // Street Id
				cv.put("poi_name", wp.poi_name);  // POI Name
				cv.put("is_poi", IS_POI);
				cv.put("poi_category", wp.poi_category);  ///Category
				cv.put("poi_sub_category", wp.poi_sub_category);
				cv.put("street_number", wp.street_number);  // Street Number
				cv.put("last_access", d.getTime());

				_db.insert("history", null, cv);
			}
			else // update access time
			{
				// With a match, the same WHERE text and argument are reused, so every matching row
				// gets the new access time.
				String stime = "update history set last_access=" + d.getTime();
				stime = stime + selection;
				_db.execSQL(stime, selectionArgs);
			}
		}
		catch (Exception e) {OFRM.Log_Exception(e);}
		finally
		{ c.close(); }

	}

	public  ArrayList<Search_Row_Model>  get_History(Search_WayPoint WP)
	{
		String selection="";
		ArrayList<Search_Row_Model> data = new ArrayList<>();

		// Each filter is added only for a positive id and ends with " AND ". The substring then
		// drops the last four characters, "AND ". For example, city 5 and street 7 give "city_id
		// = 5 AND street_id  = 7 ". With no filters, no WHERE is added.
		if (WP.city_id>0) selection = "city_id  = " + WP.city_id + " AND ";
		if (WP.kvartal_id>0) selection += "kvartal_id  = " + WP.kvartal_id + " AND ";
		if (WP.street_id>0)  selection += "street_id  = " + WP.street_id + " AND ";
		if (selection.length()>0) selection = " WHERE " + selection.substring(0, selection.length()-4);
		// Returns at most the 20 most recently accessed entries, newest first.
		Cursor c = _db.rawQuery("SELECT rowid, * FROM history " + selection + " ORDER BY last_access DESC LIMIT 0,20" , null);

		try
		{
			if  (c.getCount()>0)
			{
				while (c.moveToNext())
				{
					long poi_id = c.getLong(c.getColumnIndex("poi_id"));
					long id = c.getLong(c.getColumnIndex("rowid"));
					String sNumber = c.getString(c.getColumnIndex("street_number"));
					if (sNumber==null) sNumber="";
					String street = c.getString(c.getColumnIndex("street"));
					if (street==null) street="";
					String kvartal = c.getString(c.getColumnIndex("kvartal"));
					if (kvartal==null) kvartal="";
					String city = c.getString(c.getColumnIndex("city"));
					long city_id = c.getLong(c.getColumnIndex("city_id"));
					String region="";
					// When the city id is known to Main_UI.mdb, its name and region replace the
					// stored city name.
					City cty = Main_UI.mdb.get_city(city_id);
					if (cty!=null)
					{
						region=cty.region;
						city = cty.name;
					}

					if (city==null) city="";


					// The first non-empty field decides the row. A street gives "street - number"
					// over "kvartal, city", with the number added only if present. Otherwise a POI
					// id gives poi_name over region. Otherwise a kvartal gives kvartal over city,
					// and otherwise the city gives city over region. For example, street "Main",
					// number "12", kvartal "" and city "Town" become "Main - 12" over "Town".
					int ImageID;
					if (street.length()>0)
					{
						if (sNumber.length()>0) street = street + " - " + sNumber;
						if (city.length()>0)
						{
							if (kvartal.length()>0) kvartal = kvartal + ", ";
							kvartal = kvartal + city;
						}
						ImageID=R.drawable.street_24;

					}
					else
							if (poi_id>0)
					{
						ImageID=R.drawable.poi;
						street = c.getString(c.getColumnIndex("poi_name"));
						kvartal = region;
					}
					else
					if (kvartal.length()>0)
					   {
								 ImageID=R.drawable.kvartal_24;
								 street = kvartal;
								 kvartal = city;
					   }
					   else
					   {ImageID=R.drawable.city_24;
						street = city;
						kvartal = region;}

					// The id carried by each row is the history rowid, the key get_history
					// expects.
					Search_Row_Model m = new Search_Row_Model(street, kvartal, id, ImageID, 0);

					data.add(m);
				}
			}
	 	}
		catch (Exception e) {OFRM.Log_Exception(e);}
		finally
		{
		c.close();
		}
		return data;
	}

	public  ArrayList<Search_Row_Model>  get_POI_History(Search_WayPoint WP, long Category, long SubCategory)
	{
		// The base clause keeps only POI entries with a real poi_id, so selection is never empty
		// and a WHERE clause is always added.
		String selection="is_poi = 1 AND poi_id > 0 AND ";

		ArrayList<Search_Row_Model> data = new ArrayList<>();

		// No search context gives an empty list.
		if (WP==null) return data;

		// The city filter rebuilds the base clause with the city condition appended, so the POI
		// conditions are kept.
		if (WP.city_id>0) selection = "is_poi = 1 AND poi_id > 0 AND city_id  = " + WP.city_id + " AND ";
		if (WP.kvartal_id>0) selection += "kvartal_id  = " + WP.kvartal_id + " AND ";
		if (WP.street_id>0)  selection += "street_id  = " + WP.street_id + " AND ";
		if (Category>0) selection+="poi_category  = "+Category+ " AND ";
		if (SubCategory>0) selection+="poi_sub_category  = "+SubCategory+ " AND ";
		// Removes the trailing "AND " left by the last condition, the same way get_History does.
		if (selection.length()>0) selection = " WHERE " + selection.substring(0, selection.length()-4);
		Cursor c = _db.rawQuery("SELECT rowid, * FROM history " + selection + " ORDER BY last_access DESC LIMIT 0,20" , null);

		try
		{
			if  (c.getCount()>0)
			{
				while (c.moveToNext())
				{
					String POI_name = c.getString(c.getColumnIndex("poi_name"));

					long city_id = c.getLong(c.getColumnIndex("city_id"));
					String city =null;
					// get city name
					City cty = Main_UI.mdb.get_city(city_id);
					if (cty!=null)
					{city = cty.name;}

					String kvartal = c.getString(c.getColumnIndex("kvartal"));
					// Unlike get_History, the row id passed on is poi_id, not the history rowid.
					long id = c.getLong(c.getColumnIndex("poi_id"));
					// City, kvartal
					if (city!=null)
					{
						// The second line is "city, kvartal" when both are known, the city alone
						// when the kvartal is empty, and the stored kvartal when the city lookup
						// fails.
						if((kvartal!=null) && (kvartal.length()>0)) city=city + ", " + kvartal;
					}
					else
						city=kvartal;


					Search_Row_Model m = new Search_Row_Model(POI_name, city, id, R.drawable.poi, 0);
					data.add(m);
				}
			}
	 	}
		catch (Exception e) {OFRM.Log_Exception(e);}
		finally
		{
		c.close();
		}
		return data;
	}

	public void clear_history()
	 {
		 // Deletes every history row, then VACUUM rebuilds the file to give up the freed space;
		 // SQLite does not allow VACUUM inside an open transaction.
		 _db.delete("history", null, null);
		 _db.execSQL("VACUUM");
	 }

}
