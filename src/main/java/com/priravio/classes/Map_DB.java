package com.priravio.classes;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.priravio.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

import org.sqlite.database.sqlite.SQLiteDatabase;

import static com.priravio.OFRM.DeviceID;
import static com.priravio.OFRM.Features;
import static com.priravio.OFRM.Log;
import static com.priravio.OFRM.Log_Exception;
import static com.priravio.OFRM.MapLang;
import static com.priravio.OFRM.Multiplier;
import static com.priravio.OFRM.TAG;

public class Map_DB 
{
/**
 * Table-name constants; the column constants that follow hold column names for these tables and
 * serve as both cursor column names and ContentValues keys.
 */
public static final String TBL_MAP_ATTRIBUTES = "map_attributes";	//tbl
public static final String TBL_OBJECT_TYPES_CATEGORIES = "object_types_categories";	//tbl
public static final String TBL_OBJECT_TYPES = "object_types";	//tbl
public static final String TBL_OBJECTS = "objects";	//tbl
public static final String TBL_MOVING_METHODS = "map_attributes";	//tbl
public static final String TBL_CITIES = "cities";	//tbl
public static final String TBL_KVARTALI = "kvartali";	//tbl

/**
 * Flag columns of object_types_categories; get_object_category reads each one as an int.
 */
public static final String f_OBJECT_TYPES_CATEGORIES_SEARCHABLE = "searchable";
public static final String f_OBJECT_TYPES_CATEGORIES_SEARCHABLE_BY_CATEGORY = "searchable_by_category";
public static final String f_OBJECT_TYPES_CATEGORIES_S_NAME = "s_name";
public static final String f_OBJECT_TYPES_CATEGORIES_S_ADDRESS = "s_address";
public static final String f_OBJECT_TYPES_CATEGORIES_S_CROSSING = "s_crossing";
public static final String f_OBJECT_TYPES_CATEGORIES_S_ROUTING = "routing";
public static final String f_OBJECT_TYPES_CATEGORIES_ALARM = "alarm";
public static final String f_OBJECT_TYPES_CATEGORIES_IS_POI = "is_poi"; 
public static final String f_OBJECT_TYPES_CATEGORIES_HAS_ELEVATION = "has_elevation"; 
public static final String f_OBJECT_TYPES_CATEGORIES_IS_CITY = "is_city"; 
public static final String f_OBJECT_TYPES_CATEGORIES_IS_ADDRESS = "is_address"; 
public static final String f_OBJECT_TYPES_CATEGORIES_IS_BLOCK = "is_block"; 
public static final String f_OBJECT_TYPES_CATEGORIES_IS_RIVER = "is_river"; 
public static final String f_OBJECT_TYPES_CATEGORIES_IS_RAMP = "is_ramp"; 
public static final String f_OBJECT_TYPES_CATEGORIES_IS_HIGHWAY = "is_highway"; 
public static final String f_OBJECT_TYPES_CATEGORIES_IS_EMERGENCY = "is_emergency";
public static final String f_OBJECT_TYPES_CATEGORIES_IS_PUBLIC_TRANSPORT = "is_public_transport";
public static final String f_OBJECT_TYPES_CATEGORIES_IS_TOPO = "is_topo";
public static final String f_OBJECT_TYPES_CATEGORIES_IS_DANGER = "is_danger";

/**
 * Columns of object_types, read by get_object_type_cursor into Object_Types and by get_object_type
 * into ContentValues.
 */
public static final String f_OBJECT_TYPES_TYPE = "type";
public static final String f_OBJECT_TYPES_NAME_ID = "name_id";
public static final String f_OBJECT_TYPES_CATEGORY_ID = "category_id";
public static final String f_OBJECT_TYPES_VISIBLE_MAP_LEVELS = "visible_map_levels"; 
public static final String f_OBJECT_TYPES_LABEL_VISIBLE_MAP_LEVELS = "label_visible_map_levels"; 
public static final String f_OBJECT_TYPES_CONFLICT_PRIORITY = "conflict_priority"; 
public static final String f_OBJECT_TYPES_LABEL_CONFLICT_PRIORITY = "label_conflict_priority"; 
public static final String f_OBJECT_TYPES_FORCE_ICON_DRAW = "force_icon_draw";
public static final String f_OBJECT_TYPES_FORCE_LABEL_DRAW = "force_label_draw";
public static final String f_OBJECT_TYPES_SHOW_ONE_WAY_ARROWS = "show_one_way_arrows";
public static final String f_OBJECT_TYPES_SHOW_DIRECTION = "show_direction";
public static final String f_OBJECT_TYPES_DRAW_PRIORITY = "draw_priority";
public static final String f_OBJECT_TYPES_MAP_ATTRIBUTES_ID = "map_attributes_id";

public static final String f_KVARTALI_CITY_ID = "city_id";

public static final String f_OBJECTS_TYPE_ID = "type_id";
public static final String f_OBJECTS_KVARTAL_ID = "kvartal_id";
public static final String f_OBJECTS_CITY_ID = "city_id";
public static final String f_OBJECTS_LAT = "lat";
public static final String f_OBJECTS_LON = "lon";
public static final String f_OBJECTS_COORDS = "coords";

public static final String f_MAP_ATTRIBUTES_TYPE = "type";

public static final String f_MOVING_METHODS_SIZE_FILTER = "size_filter";
public static final String f_MOVING_METHODS_ENTER_ONE_WAY = "enter_one_way";
public static final String f_MOVING_METHODS_ENTER_FORBIDDEN = "enter_forbidden";


/**
 * The single handle used by every query; it stays null if opening fails in the constructor.
 */
private SQLiteDatabase db = null;

/**
 * Row id of the "object_id" attribute type in the speed alias; it stays 0 until
 * get_alarm_object_id first finds it, and a failed lookup leaves it 0, so the next call tries
 * again.
 */
public long SPEED_OBJECT_ID = 0;
/**
 * Row id of the object type whose name_id is STOP, filled by the constructor; it is 0 when that
 * type is absent, and get_stop then searches for type_id 0.
 */
public long BustStop_ID = 0;
/**
 * Attribute type ids for "l_adr", "r_adr" and "postcode", filled once by the constructor; each is
 * 0 when its type is missing.
 */
public long l_addr_ID = 0;
public long r_addr_ID = 0;
public long PostCode_ID = 0;

/**
 * Used only to load localized strings in get_routing_methods; it is set at the end of the
 * constructor, after the database steps.
 */
private Activity activity = null;  

/**
 * path is joined directly with the file name, so it must end with a separator. context must be an
 * Activity, because the cast otherwise throws. That error, like a failure to open the file, is
 * caught and logged, and it leaves the remaining fields unset.
 */
public Map_DB(Context context, String path)
{
	try 
	{
		db = SQLiteDatabase.openOrCreateDatabase(path + "bg.sqlite3", null);
		db.execSQL("PRAGMA KEY='"+ DeviceID + "';");
		BustStop_ID = get_Bus_Stop_ID();
		PostCode_ID = get_Attribute_Type_ID("postcode");
		l_addr_ID = get_Attribute_Type_ID("l_adr");
		r_addr_ID = get_Attribute_Type_ID("r_adr");
		// The cast runs after the lookups, so a failure in any of them also leaves activity null.
		activity = (Activity)context;
		
	} catch (Exception e)
	{
		Log_Exception(e);
		Log("ERRROR Opening databases");
	}
}

/**
 * Attaches another file under alias, with the same DeviceID key as the main file. The aliases
 * prepare() expects are topo, zones, speed, blocks and pblocks. A failure is only logged, and the
 * database list is logged either way.
 */
public void attach_db(String path, String alias)
{	
	Log("attach database '"+path+"' as "+ alias);
	try
	{	
		db.execSQL("attach database '"+path+"' as "+ alias +" KEY '" + DeviceID + "'"); 
	}catch(Exception e)
	{
		Log_Exception(e);
	}
	log_attached_db();			
}

/**
 * Detaches the file attached under the given alias.
 */
public void detach_db(String alias)
{	
	Log("detach database "+alias);
	try
	{	
		// Detaching an alias that is not attached throws; the error is caught and logged here.
		db.execSQL("detach database "+alias); 
	}catch(Exception e)
	{
		Log_Exception(e);
	}
}

/**
 * Thin pass-throughs to the open handle; any exception reaches the caller.
 */
public Cursor rawQuery(String query, String[] params)
{
	return db.rawQuery(query, params);
}

public void execSQL(String query)
{
	db.execSQL(query);
}

/**
 * Every "?" in query is replaced, first with nothing for the main file and then with each enabled
 * alias plus a dot, and the copies are joined with UNION. For example, "SELECT ?objects.rowid FROM
 * ?objects" with only topo enabled becomes "SELECT objects.rowid FROM objects UNION SELECT
 * topo.objects.rowid FROM topo.objects". Because each "?" is consumed, the query cannot use "?"
 * bind parameters. A LIMIT that a caller appends applies to the whole UNION, and UNION drops
 * duplicate rows.
 */
public String prepare(String query, boolean use_topo, boolean use_zones, boolean use_speed, boolean use_blocks, boolean use_pblocks)
{
	String q1 = query.replace("?", "");
	String tmp_q = query;
	
	// An alias joins the UNION only when both its Features flag and the matching argument are
	// true.
	if (Features[2] && use_topo)
	{
		q1 += " UNION " + tmp_q.replace("?", "topo.");
	}
	if (Features[10] && use_zones)
	{
		q1 += " UNION " + tmp_q.replace("?", "zones.");
	}
	if (Features[6] && use_speed)
	{
		q1 += " UNION " + tmp_q.replace("?", "speed.");
	}
	if (Features[8]&& use_blocks)
	{
		q1 += " UNION " + tmp_q.replace("?", "blocks.");
	}
	if (Features[7]&& use_pblocks)
	{
		q1 += " UNION " + tmp_q.replace("?", "pblocks.");
	}
	
	return q1;
}

public void log_attached_db()
{
	Cursor cur = null;
	try 
	{
		cur = rawQuery("PRAGMA database_list", null);
		while (cur.moveToNext())
		{
			Log(cur.getString(0)+ ". "+ cur.getString(1)+ " - "+cur.getString(2));
		}
	} catch (Exception e) 
	{
		Log_Exception(e);
		Log("ERRROR when fetching attached db");
	}
	finally
	{
		if (cur!=null)
		{
			cur.close();
		}
	}
}

/**
 * Returns the rowid of the first attribute_types row whose type_name equals type, or 0 when there
 * is none or an error is caught. The cursor is opened before the try, so a query failure reaches
 * the caller.
 */
public long get_Attribute_Type_ID(String type)
{
	// type is placed inside single quotes with no escaping, so it must not contain a quote.
	Cursor cur = rawQuery("SELECT rowid FROM attribute_types WHERE type_name = '"+type+"' limit 0,1", null);
	long return_val = 0;
	try
	{
		if (cur.moveToFirst())
		{
			return_val = cur.getLong(0);
		}else
		{
			Log.d(TAG, "WARNING: no "+type+" Attribute in database.");
		}
	}catch (Exception e)
	{
		Log.d(TAG, e.getStackTrace()[0].getLineNumber()+": "+e.toString());
	}
	finally
	{
		if (cur!=null)
		{
			cur.close();
		}
	}
	return return_val;
}
/**
 * Same pattern as get_Attribute_Type_ID, fixed to the object_types row whose name_id is 'STOP'; it
 * returns 0 when none is found.
 */
public long get_Bus_Stop_ID()
{
	Cursor cur = rawQuery("SELECT rowid FROM object_types WHERE name_id = 'STOP' limit 0,1", null);
	long return_val = 0;
	try
	{
		if (cur.moveToFirst())
		{
			return_val = cur.getLong(0);
		}else
		{
			Log.d(TAG, "WARNING: no STOP Type in database. BusStop functionality disabled");
		}
	}catch (Exception e)
	{
		Log.d(TAG, e.getStackTrace()[0].getLineNumber()+": "+e.toString());
	}
	finally
	{
		if (cur!=null)
		{
			cur.close();
		}
	}
	return return_val;
}


/**
 * Strips the "{P", "{M" and "{O" sequences and leaves any other text alone; for example
 * "Vitosha{P" becomes "Vitosha", while "A{X" is unchanged. Null input gives null.
 */
public String Fix_Object_Name(String name)
{
	if (name == null)
		return null;
	if (name.contains("{"))
	{
		return name.replace("{P", "").replace("{M", "").replace("{O", "");
	}
	return name;
}


/**
 * Returns null only when id <= 0. When no row matches, or an error is caught, it still returns a
 * Map_Object whose fields were never set. lat[0] and lon[0] hold the object's point, and the
 * following entries hold the vertices decoded from the coords blob.
 */
public Map_Object get_map_object(long id)
{
	Map_Object _temp = new Map_Object();
	if (id <= 0)
	{ 
		Log("ERROR: called get_map_object with id = 0");
		return null;
	}
	Cursor cur = null;
	int[] int_coords;
	try 
	{	
		// The query is widened over every alias through prepare(), so the object can be found in
		// whichever file holds it. The left join keeps objects that have no name, and their value
		// column is null.
		cur = rawQuery(prepare("SELECT ?attribute_values.value value, ?objects."+MapLang +"_name_id "+MapLang +"_name_id, " +
				"?objects.coords coords, " +
				"?objects.type_id type_id, " +
				"?objects.city_id city_id, " +
				"?objects.kvartal_id kvartal_id, " +
				"?objects.lat lat, " +
				"?objects.lon lon " +
				"FROM ?objects left join ?attribute_values on (objects."+MapLang +"_name_id = ?attribute_values.rowid) " +
				"WHERE ?objects.rowid = "+id, true, true, true, true, true) + " limit 0,1", null);
		
		if (cur.moveToFirst()) 
		{
			_temp.id = id;
			_temp.name = Fix_Object_Name(cur.getString(cur.getColumnIndex("value")));	
			if (_temp.name == null)
			{
				_temp.name = "";
			}
				
			_temp.type_id = cur.getLong(cur.getColumnIndex("type_id"));
			_temp.city_id = cur.getLong(cur.getColumnIndex("city_id"));
			// The coords blob is read as little-endian 32-bit ints that alternate lat, lon. A
			// 16-byte blob gives 4 ints, which make 2 vertices.
			IntBuffer intBuf =
					   ByteBuffer.wrap(cur.getBlob(cur.getColumnIndex("coords")))
					   .order(ByteOrder.LITTLE_ENDIAN)
					     .asIntBuffer();
					int_coords = new int[intBuf.remaining()]; 
					intBuf.get(int_coords);
					
			// One slot more than the vertex count, for the point stored in the lat and lon
			// columns. With 4 ints, each array has 3 entries: [0] from the columns, and [1] and
			// [2] from the blob.
			_temp.lat = new double[int_coords.length/2+1]; 
			_temp.lon = new double[int_coords.length/2+1]; 
			_temp.lat[0] = (double)cur.getLong(cur.getColumnIndex("lat")) / (double) Multiplier;
			_temp.lon[0] = (double)cur.getLong(cur.getColumnIndex("lon")) / (double) Multiplier;
			// Walks the ints in pairs, so the blob must hold an even count; j trails the pair
			// index by one because slot 0 is already filled.
			for (int i = 0, j = 1; i < int_coords.length; i+=2, j++)
			{
				_temp.lat[j] = (double)int_coords[i] / (double) Multiplier;
				_temp.lon[j] = (double)int_coords[i+1] / (double) Multiplier;
			}
			_temp.kvartal_id = cur.getLong(cur.getColumnIndex("kvartal_id"));
		} else {
			Log("ERROR: cannot find object with id:"+id+". in map objects table.");
		}
	}
	catch (Exception e) 
	{
		Log_Exception(e);
		Log("ERRROR when fetching ID : "+String.valueOf(id));
	}
	finally
	{
		if (cur!=null)
		{
			cur.close();
		}
	}
	return _temp;
}

/**
 * Returns "<undefined>" when no row matches, because the comma join drops objects whose name row
 * is missing. A matching row with a null value gives null through Fix_Object_Name.
 */
public String get_object_name(long id)
{
	String _temp = "<undefined>";
	Cursor cur = rawQuery(prepare("SELECT ?attribute_values.value value FROM ?objects, ?attribute_values WHERE ?objects.rowid = "+id+
			" AND ?objects."+MapLang +"_name_id = ?attribute_values.rowid", true, true, true, true, true) + " limit 0,1", null);
	
	try 
	{
		if (cur.moveToFirst()) 
		{
			_temp = Fix_Object_Name(cur.getString(cur.getColumnIndex("value")));
		} 
	}
	catch (Exception e) 
	{
		Log_Exception(e);
	}
	finally
	{
		if (cur!=null)
		{
			cur.close();
		}
	}
	return _temp;
}


/**
 * Returns a ContentValues with the keys id, MapLang (the cleaned name), type_id, city_id,
 * kvartal_id, lat and lon, holding the object's single point without the coords blob. The map is
 * empty when no row matches. If an error is caught partway through, the keys put before it remain.
 */
public ContentValues get_object(long id)
{
	ContentValues _temp = new ContentValues();
	Cursor cur = null;
	try 
	{	
		cur = rawQuery(prepare("SELECT ?attribute_values.value value, ?objects."+MapLang +"_name_id "+MapLang +"_name_id, " +
				"?objects.type_id type_id, " +
				"?objects.city_id city_id, " +
				"?objects.kvartal_id kvartal_id, " +
				"?objects.lat lat, " +
				"?objects.lon lon " +
				"FROM ?objects " +
				"LEFT JOIN ?attribute_values on (?objects."+MapLang +"_name_id = ?attribute_values.rowid) " +
				"WHERE ?objects.rowid = "+id, true, true ,true , true, true) + " limit 0,1", null);
		if (cur.moveToFirst()) 
		{
			_temp.put("id", id);
			_temp.put(MapLang, Fix_Object_Name(cur.getString(cur.getColumnIndex("value"))));
			_temp.put("type_id", cur.getLong(cur.getColumnIndex("type_id")));
			_temp.put("city_id", cur.getLong(cur.getColumnIndex("city_id")));
			_temp.put("kvartal_id", cur.getLong(cur.getColumnIndex("kvartal_id")));
			_temp.put("lat", (double)cur.getLong(cur.getColumnIndex("lat")) / Multiplier);
			_temp.put("lon", (double)cur.getLong(cur.getColumnIndex("lon")) / Multiplier);
		} else {
			Log("ERROR: cannot find object with id:"+id+". in objects table.");
			_temp.clear();
		}
	}
	catch (Exception e) 
	{
		Log_Exception(e);
	}
	finally
	{
		if (cur!=null)
		{
			cur.close();
		}
	}
	return _temp;
}

/**
 * Collects attribute type name to value pairs for one object, reading at most 50 rows across the
 * whole UNION. A type that appears twice keeps the last value read. use_city and use_danger fill
 * prepare's blocks and pblocks slots, in that order. On error the map is cleared.
 */
public ContentValues get_object_attributes_advanced(long id,
													boolean use_topo,
													boolean use_zones,
													boolean use_speed,
													boolean use_city,
													boolean use_danger)
{
	ContentValues _temp = new ContentValues();
	
	// The query is built and run outside the try, so an error in it, such as a missing alias,
	// reaches the caller.
	Cursor cur = rawQuery(prepare("select ?attribute_types.type_name attr_name, ?attribute_values.value value from ?object_attributes " +
			"left join ?attributes on (?attributes.rowid = ?object_attributes.attribute_id) " +
			"left join ?attribute_types on (?attribute_types.rowid = ?attributes.attribute_type_id) " +
			"left join ?attribute_values on (?attribute_values.rowid = ?attributes.attribute_value_id) " +
			"left join ?objects on (?objects.rowid = ?object_attributes.object_id)"+
			"\twhere ?object_attributes.object_id = "+id, use_topo, use_zones, use_speed, use_city, use_danger)+" LIMIT 0,50", null);
	try 
	{
		while (cur.moveToNext())
		{
			_temp.put(cur.getString(0), cur.getString(1));
		}
	}catch(Exception e)
	{
		Log("ERROR: when reading attributes from object with id:"+id);
		Log_Exception(e);
		_temp.clear();
	}
	finally
	{
		if (cur!=null)
		{
			cur.close();
		}
	}
	return _temp;
}


/**
 * Same query as get_object_attributes_advanced, widened to the topo alias only.
 */
public ContentValues get_object_attributes(long id)
{
	ContentValues _temp = new ContentValues();
	Cursor cur = rawQuery(prepare("select ?attribute_types.type_name attr_name, ?attribute_values.value value from ?object_attributes " +
			"left join ?attributes on (?attributes.rowid = ?object_attributes.attribute_id) " +
			"left join ?attribute_types on (?attribute_types.rowid = ?attributes.attribute_type_id) " +
			"left join ?attribute_values on (?attribute_values.rowid = ?attributes.attribute_value_id) " +
			"left join ?objects on (?objects.rowid = ?object_attributes.object_id)"+
			"\twhere ?object_attributes.object_id = "+id, true, false, false, false, false) +" LIMIT 0,50", null);
	try 
	{
		while (cur.moveToNext())
		{
			_temp.put(cur.getString(0), cur.getString(1));
		}
	}catch(Exception e)
	{
		Log("ERROR: when reading attributes from object with id:"+id);
		Log_Exception(e);
		_temp.clear();
	}
	finally
	{
		if (cur!=null)
		{
			cur.close();
		}
	}
	return _temp;
}

/**
 * Copies one object_types_categories row into ContentValues, keyed by MapLang and the category
 * flag column names. The map is empty when the row is missing. If a column is absent,
 * getColumnIndex returns -1 and the read throws; the error is logged, and the keys put before it
 * remain.
 */
public ContentValues get_object_category(long id)
{
	ContentValues _temp = new ContentValues();
	Cursor cur = rawQuery("SELECT * FROM object_types_categories WHERE rowid = "+id + " limit 0,1", null);
	
	try 
	{
		if (cur.moveToFirst()) 
		{
			_temp.put("id", id);
			_temp.put(MapLang, cur.getString(cur.getColumnIndex(MapLang)));
			_temp.put(f_OBJECT_TYPES_CATEGORIES_SEARCHABLE, cur.getInt(cur.getColumnIndex(f_OBJECT_TYPES_CATEGORIES_SEARCHABLE)));
			_temp.put(f_OBJECT_TYPES_CATEGORIES_SEARCHABLE_BY_CATEGORY, cur.getInt(cur.getColumnIndex(f_OBJECT_TYPES_CATEGORIES_SEARCHABLE_BY_CATEGORY)));
			_temp.put(f_OBJECT_TYPES_CATEGORIES_S_NAME, cur.getInt(cur.getColumnIndex(f_OBJECT_TYPES_CATEGORIES_S_NAME)));
			_temp.put(f_OBJECT_TYPES_CATEGORIES_S_ADDRESS, cur.getInt(cur.getColumnIndex(f_OBJECT_TYPES_CATEGORIES_S_ADDRESS)));
			_temp.put(f_OBJECT_TYPES_CATEGORIES_S_CROSSING, cur.getInt(cur.getColumnIndex(f_OBJECT_TYPES_CATEGORIES_S_CROSSING)));
			_temp.put(f_OBJECT_TYPES_CATEGORIES_S_ROUTING, cur.getInt(cur.getColumnIndex(f_OBJECT_TYPES_CATEGORIES_S_ROUTING)));
			_temp.put(f_OBJECT_TYPES_CATEGORIES_ALARM, cur.getInt(cur.getColumnIndex(f_OBJECT_TYPES_CATEGORIES_ALARM)));
			_temp.put(f_OBJECT_TYPES_CATEGORIES_IS_POI, cur.getInt(cur.getColumnIndex(f_OBJECT_TYPES_CATEGORIES_IS_POI))); 
			_temp.put(f_OBJECT_TYPES_CATEGORIES_HAS_ELEVATION, cur.getInt(cur.getColumnIndex(f_OBJECT_TYPES_CATEGORIES_HAS_ELEVATION))); 
			_temp.put(f_OBJECT_TYPES_CATEGORIES_IS_CITY, cur.getInt(cur.getColumnIndex(f_OBJECT_TYPES_CATEGORIES_IS_CITY))); 
			_temp.put(f_OBJECT_TYPES_CATEGORIES_IS_ADDRESS, cur.getInt(cur.getColumnIndex(f_OBJECT_TYPES_CATEGORIES_IS_ADDRESS))); 
			_temp.put(f_OBJECT_TYPES_CATEGORIES_IS_BLOCK, cur.getInt(cur.getColumnIndex(f_OBJECT_TYPES_CATEGORIES_IS_BLOCK))); 
			_temp.put(f_OBJECT_TYPES_CATEGORIES_IS_RIVER, cur.getInt(cur.getColumnIndex(f_OBJECT_TYPES_CATEGORIES_IS_RIVER))); 
			_temp.put(f_OBJECT_TYPES_CATEGORIES_IS_RAMP, cur.getInt(cur.getColumnIndex(f_OBJECT_TYPES_CATEGORIES_IS_RAMP))); 
			_temp.put(f_OBJECT_TYPES_CATEGORIES_IS_HIGHWAY, cur.getInt(cur.getColumnIndex(f_OBJECT_TYPES_CATEGORIES_IS_HIGHWAY))); 
			_temp.put(f_OBJECT_TYPES_CATEGORIES_IS_EMERGENCY, cur.getInt(cur.getColumnIndex(f_OBJECT_TYPES_CATEGORIES_IS_EMERGENCY))); 
			_temp.put(f_OBJECT_TYPES_CATEGORIES_IS_PUBLIC_TRANSPORT, cur.getInt(cur.getColumnIndex(f_OBJECT_TYPES_CATEGORIES_IS_PUBLIC_TRANSPORT))); 
			_temp.put(f_OBJECT_TYPES_CATEGORIES_IS_TOPO, cur.getInt(cur.getColumnIndex(f_OBJECT_TYPES_CATEGORIES_IS_TOPO))); 
			_temp.put(f_OBJECT_TYPES_CATEGORIES_IS_DANGER, cur.getInt(cur.getColumnIndex(f_OBJECT_TYPES_CATEGORIES_IS_DANGER)));
			
		} else {
			Log.d(TAG, "ERROR: cannot find object_type_category with id:"+id+". in object_types_categories table.");
			_temp.clear();
		}
	}
	catch (Exception e) 
	{
		Log_Exception(e);
	}
	finally
	{
		if (cur!=null)
		{
			cur.close();
		}
	}
	return _temp;
}

/**
 * Parses comma-separated integers: "3,10,17" gives {3, 10, 17}. Spaces around a number, an empty
 * item or an empty string make Integer.parseInt throw, and this method does not catch it.
 */
public int [] str2int(String str)
{ 
		String[] strlist = str.split(",");
		int[] intlist = new int[strlist.length]; 
		for (int i = 0; i < strlist.length; i ++)
		{
			intlist[i] = Integer.parseInt(strlist[i]);
		}
		return intlist;
}

/**
 * Finds the row in the speed alias whose "object_id" attribute value equals object_id written as
 * text, and returns 0 when there is none. The speed alias must be attached, otherwise the second
 * query throws to the caller.
 */
public long get_alarm_object_id(long object_id)
{
	long _temp = 0;
	// The type id is looked up only while the cached value is still 0.
	if (SPEED_OBJECT_ID == 0)
	{
		Cursor cur = rawQuery("SELECT rowid FROM speed.attribute_types WHERE type_name = 'object_id' limit 0,1", null);

		try
		{
			if (cur.moveToFirst())
			{	
				SPEED_OBJECT_ID = cur.getLong(0);
			}else
			{
				Log.d(TAG, "WARNING: no object_id Attribute in speed database.");
			}
		}catch (Exception e) 
		{
			Log.d(TAG, e.getStackTrace()[0].getLineNumber()+": "+e.toString());
		}
		finally
		{
			if (cur!=null)
			{
				cur.close();
			}
		}
	}
	// The id is compared as quoted text, because attribute_values.value holds strings.
	Cursor cur = rawQuery("SELECT speed.objects.rowid " +
			"FROM speed.object_attributes " +
			"LEFT JOIN speed.attributes ON (speed.attributes.rowid = speed.object_attributes.attribute_id) " +
			"LEFT JOIN speed.attribute_types ON (speed.attribute_types.rowid = speed.attributes.attribute_type_id) " +
			"LEFT JOIN speed.attribute_values ON (speed.attribute_values.rowid = speed.attributes.attribute_value_id) " +
			"LEFT JOIN speed.objects ON (speed.objects.rowid = speed.object_attributes.object_id) " +
			"WHERE speed.attribute_types.rowid = "+SPEED_OBJECT_ID+" and speed.attribute_values.value = '"+object_id+"'", null);
	try 
	{
		if (cur.moveToFirst())
		{
			_temp = cur.getLong(0);
		}
	}catch(Exception e)
	{
		Log_Exception(e);
	}
	finally
	{
		if (cur!=null)
		{
			cur.close();
		}
	}
	return _temp;
}


/**
 * Reads a City from the cursor's current row, which must have the columns rowid, MapLang, lat,
 * lon, country_id, state_id and region_id. region is optional and is read only when present.
 * Integer lat/lon are divided by Multiplier in float precision.
 */
public City get_city_cursor(Cursor cur)		// returns a city with name
{
	City _temp = new City();
	_temp.id = cur.getLong(cur.getColumnIndex("rowid"));
	_temp.name = cur.getString(cur.getColumnIndex(MapLang));
	// getColumnIndex returns -1 for an absent column, so region stays unset when the query did not
	// join regions.
	int region_pos = cur.getColumnIndex("region");
	
	if (region_pos >= 0)
	{
		_temp.region = cur.getString(region_pos);
	}
	_temp.lat =  (float) cur.getInt(cur.getColumnIndex("lat")) / (float) Multiplier;
	_temp.lon =  (float) cur.getInt(cur.getColumnIndex("lon")) / (float) Multiplier;
	
	_temp.country_id = cur.getInt(cur.getColumnIndex("country_id"));
	_temp.state_id = cur.getInt(cur.getColumnIndex("state_id"));
	_temp.region_id = cur.getInt(cur.getColumnIndex("region_id"));
	
	return _temp;
}

/**
 * Returns a blank City when the id is not found or an error is caught, never null.
 */
public City get_city(long id)		// returns a city with name
{
	City _temp = new City();
	// cities.rowid is selected explicitly because cities.* does not include rowid, which
	// get_city_cursor needs. The region name comes from the left join, so a city without a region
	// is still returned.
	Cursor cur = rawQuery("SELECT cities.rowid, cities.*, regions."+MapLang +" as region " +
			"FROM cities " +
			"left join regions on (regions.rowid=cities.region_id) " +
			"WHERE cities.rowid = "+id + " limit 0,1", null);
	try
	{
		if (cur.moveToFirst())
		{
			_temp = get_city_cursor(cur);
		}else
		{
			Log.d(TAG, "ERROR: cannot find city with id:"+id+". in cities table.");
		}
	}catch (Exception e) 
	{
		Log.d(TAG, e.getStackTrace()[0].getLineNumber()+": "+e.toString());
	}
	finally
	{
		if (cur!=null)
		{
			cur.close();
		}
	}
	return _temp;
}

/**
 * Like get_city_cursor, but it also reads city_id, and it reads an optional "city" name column in
 * place of the region name.
 */
public Kvartal get_kvartal_cursor(Cursor cur)
{
	Kvartal _temp = new Kvartal();
	_temp.id = cur.getLong(cur.getColumnIndex("rowid"));;
	_temp.name = cur.getString(cur.getColumnIndex(MapLang));
	int city_pos = cur.getColumnIndex("city");
	
	if (city_pos >= 0)
	{
		_temp.city = cur.getString(city_pos);
	}
	_temp.lat =  (float) cur.getInt(cur.getColumnIndex("lat")) / (float) Multiplier;
	_temp.lon =  (float) cur.getInt(cur.getColumnIndex("lon")) / (float) Multiplier;
	
	_temp.country_id = cur.getInt(cur.getColumnIndex("country_id"));
	_temp.state_id = cur.getInt(cur.getColumnIndex("state_id"));
	_temp.region_id = cur.getInt(cur.getColumnIndex("region_id"));
	_temp.city_id = cur.getInt(cur.getColumnIndex("city_id"));
	
	return _temp;
}

public Kvartal get_kvartal(long id)		// returns a kvartal with name
{
	Kvartal _temp = new Kvartal();
	// The city's rowid is selected again as city_id, and its localized name as city, for
	// get_kvartal_cursor. A kvartal with no matching city is still returned.
	Cursor cur = rawQuery("SELECT kvartali.rowid, kvartali.*, cities.rowid as city_id, cities."+MapLang+" as city " +
			" FROM kvartali " +
			"LEFT JOIN cities on cities.rowid=kvartali.city_id " +
			"WHERE kvartali.rowid = "+id + " limit 0,1", null);
	try
	{
		if (cur.moveToFirst())
		{
			_temp = get_kvartal_cursor(cur);
		}else
		{
			Log.d(TAG, "ERROR: cannot find kvartal with id:"+id+". in kvartali table.");
		}
	}catch (Exception e) 
	{
		Log.d(TAG, e.getStackTrace()[0].getLineNumber()+": "+e.toString());
	}
	finally
	{
		if (cur!=null)
		{
			cur.close();
		}
	}
	return _temp;
}

/**
 * Returns the rowid of the first object whose localized name full-text matches street_name in the
 * given city, narrowed by kvartal only when kvartal_id > 0, or 0 when there is none. The city
 * filter always applies here. Only the main file and topo are searched.
 */
public long get_first_street_object(long city_id, long kvartal_id, String street_name)
{
	long return_val = 0;
	String query = "SELECT ?objects.rowid rowid ";
	query += "FROM ";
	query += "?attribute_values ";
	query += "LEFT JOIN ?objects ON (?attribute_values.rowid = ?objects."+MapLang+"_name_id) ";
	query += "WHERE ";
	// Each "-" becomes "-*", and single quotes are doubled so that the name fits inside the quoted
	// MATCH literal; for example "O'Neil-Str" becomes "O''Neil-*Str". A null street_name throws
	// here, outside the try.
	street_name = street_name.replace("-", "-*").replace("'", "''");
	
	query += "?attribute_values.value MATCH '" + street_name + "' AND ";
	if (kvartal_id > 0)
	{
		query += "?objects.kvartal_id = "+ kvartal_id + " AND ";	
	}
	// The last condition is written without a trailing AND, so the optional kvartal clause above
	// must come before it.
	query += "?objects.city_id = "+ city_id;
	Cursor cur = rawQuery(prepare(query, true, false, false, false, false) + " LIMIT 0, 1", null);
	try
	{
		if (cur.moveToNext())
		{
			return_val = cur.getLong(0);
		}
	}catch (Exception e) 
	{
		Log_Exception(e);
	}
	finally
	{
		if (cur!=null)
		{
			cur.close();
		}
	}
	return return_val;
}

/**
 * Same search as get_first_street_object, but the city filter is optional too, and only types
 * whose category has is_poi = 1 count.
 */
public long get_first_poi_object(long city_id, long kvartal_id, String street_name)
{
	long return_val = 0;
	String query = "SELECT ?objects.rowid rowid ";
	query += "FROM ";
	query += "?attribute_values ";
	query += "LEFT JOIN ?objects ON (?attribute_values.rowid = ?objects."+MapLang+"_name_id) ";
	// object_types and its categories carry no "?" prefix, so every UNION branch joins the same
	// unqualified tables, while objects and names come from each branch's own file.
	query += "LEFT JOIN object_types on (?objects.type_id = object_types.rowid) ";
	query += "LEFT JOIN object_types_categories on(object_types.category_id = object_types_categories.rowid) ";
	query += "WHERE ";
	street_name = street_name.replace("-", "-*").replace("'", "''");
	
	query += "?attribute_values.value MATCH '" + street_name + "' ";
	if (kvartal_id > 0)
	{
		query += " AND ?objects.kvartal_id = "+ kvartal_id;;	
	}
	if (city_id > 0)
	{
		query += " AND ?objects.city_id = "+ city_id;	
	}
	query += " AND "+f_OBJECT_TYPES_CATEGORIES_IS_POI+" = 1";
	Cursor cur = rawQuery(prepare(query, true, false, false, false, false) + " LIMIT 0, 1", null);
	try
	{
		if (cur.moveToNext())
		{
			return_val = cur.getLong(0);
		}
	}catch (Exception e) 
	{
		Log_Exception(e);
	}
	finally
	{
		if (cur!=null)
		{
			cur.close();
		}
	}
	return return_val;
}

/**
 * Same as get_first_poi_object, but it keeps only categories with is_address = 1.
 */
public long get_first_address_object(long city_id, long kvartal_id, String street_name)
{
	long return_val = 0;
	String query = "SELECT ?objects.rowid rowid ";
	query += "FROM ";
	query += "?attribute_values ";
	query += "LEFT JOIN ?objects ON (?attribute_values.rowid = ?objects."+MapLang+"_name_id) ";
	query += "LEFT JOIN object_types on (?objects.type_id = object_types.rowid) ";
	query += "LEFT JOIN object_types_categories on(object_types.category_id = object_types_categories.rowid) ";
	query += "WHERE ";
	street_name = street_name.replace("-", "-*").replace("'", "''");	
	query += "?attribute_values.value MATCH '" + street_name + "' ";
	if (kvartal_id > 0)
	{
		query += " AND ?objects.kvartal_id = "+ kvartal_id;;	
	}
	if (city_id > 0)
	{
		query += " AND ?objects.city_id = "+ city_id;	
	}
	// is_address is unqualified, so it must stay unique among the joined tables.
	query += " AND "+f_OBJECT_TYPES_CATEGORIES_IS_ADDRESS+" = 1";
	Cursor cur = rawQuery(prepare(query, true, false, false, false, false) + " LIMIT 0, 1", null);
	try
	{
		if (cur.moveToNext())
		{
			return_val = cur.getLong(0);
		}
	}catch (Exception e) 
	{
		Log_Exception(e);
	}
	finally
	{
		if (cur!=null)
		{
			cur.close();
		}
	}
	return return_val;
}

/**
 * Builds an Object_Types from the cursor's current row, which must include rowid. An absent column
 * throws on read; the error is logged, and the fields read before it are kept.
 */
private Object_Types get_object_type_cursor(Cursor cur)
{
	Object_Types _temp = new Object_Types();
	try
	{
		_temp.id = cur.getLong(cur.getColumnIndex("rowid"));
		_temp.name = cur.getString(cur.getColumnIndex(MapLang));
		_temp.type = cur.getInt(cur.getColumnIndex(f_OBJECT_TYPES_TYPE));
		_temp.name_id = cur.getString(cur.getColumnIndex(f_OBJECT_TYPES_NAME_ID));
		_temp.category_id = cur.getInt(cur.getColumnIndex(f_OBJECT_TYPES_CATEGORY_ID));
		_temp.visible_map_levels = cur.getString(cur.getColumnIndex(f_OBJECT_TYPES_VISIBLE_MAP_LEVELS));
		_temp.label_visible_map_levels = cur.getString(cur.getColumnIndex(f_OBJECT_TYPES_LABEL_VISIBLE_MAP_LEVELS));
		_temp.conflict_priority = cur.getInt(cur.getColumnIndex(f_OBJECT_TYPES_CONFLICT_PRIORITY));
		_temp.label_conflict_priority = cur.getInt(cur.getColumnIndex(f_OBJECT_TYPES_LABEL_CONFLICT_PRIORITY));
		_temp.force_icon_draw = cur.getInt(cur.getColumnIndex(f_OBJECT_TYPES_FORCE_ICON_DRAW));
		_temp.force_label_draw = cur.getInt(cur.getColumnIndex(f_OBJECT_TYPES_FORCE_LABEL_DRAW));
		_temp.show_one_way_arrows = cur.getInt(cur.getColumnIndex(f_OBJECT_TYPES_SHOW_ONE_WAY_ARROWS));
		_temp.show_direction = cur.getInt(cur.getColumnIndex(f_OBJECT_TYPES_SHOW_DIRECTION));
		_temp.draw_priority = cur.getInt(cur.getColumnIndex(f_OBJECT_TYPES_DRAW_PRIORITY));
		_temp.map_attributes_id = cur.getString(cur.getColumnIndex(f_OBJECT_TYPES_MAP_ATTRIBUTES_ID));
	}catch (Exception e)
	{
		Log.d(TAG, e.getStackTrace()[0].getLineNumber()+": "+e.toString());
	}
	return _temp;
}

/**
 * Same fields as get_object_type_cursor, without rowid, returned as ContentValues; the map is
 * empty when the id is not found.
 */
public ContentValues get_object_type(long id)
{
	ContentValues _temp = new ContentValues();
	Cursor cur = rawQuery("SELECT * FROM object_types WHERE rowid = "+id + " limit 0,1", null);
	try 
	{
		if (cur.moveToFirst()) 
		{
			_temp.put(MapLang, cur.getString(cur.getColumnIndex(MapLang)));
			_temp.put(f_OBJECT_TYPES_TYPE, cur.getInt(cur.getColumnIndex(f_OBJECT_TYPES_TYPE)));
			_temp.put(f_OBJECT_TYPES_NAME_ID, cur.getString(cur.getColumnIndex(f_OBJECT_TYPES_NAME_ID)));
			_temp.put(f_OBJECT_TYPES_CATEGORY_ID, cur.getInt(cur.getColumnIndex(f_OBJECT_TYPES_CATEGORY_ID)));
			_temp.put(f_OBJECT_TYPES_VISIBLE_MAP_LEVELS, cur.getString(cur.getColumnIndex(f_OBJECT_TYPES_VISIBLE_MAP_LEVELS)));
			_temp.put(f_OBJECT_TYPES_LABEL_VISIBLE_MAP_LEVELS, cur.getString(cur.getColumnIndex(f_OBJECT_TYPES_LABEL_VISIBLE_MAP_LEVELS)));
			_temp.put(f_OBJECT_TYPES_CONFLICT_PRIORITY, cur.getInt(cur.getColumnIndex(f_OBJECT_TYPES_CONFLICT_PRIORITY)));
			_temp.put(f_OBJECT_TYPES_LABEL_CONFLICT_PRIORITY, cur.getInt(cur.getColumnIndex(f_OBJECT_TYPES_LABEL_CONFLICT_PRIORITY)));
			_temp.put(f_OBJECT_TYPES_FORCE_ICON_DRAW, cur.getInt(cur.getColumnIndex(f_OBJECT_TYPES_FORCE_ICON_DRAW)));
			_temp.put(f_OBJECT_TYPES_FORCE_LABEL_DRAW, cur.getInt(cur.getColumnIndex(f_OBJECT_TYPES_FORCE_LABEL_DRAW)));
			_temp.put(f_OBJECT_TYPES_SHOW_ONE_WAY_ARROWS, cur.getInt(cur.getColumnIndex(f_OBJECT_TYPES_SHOW_ONE_WAY_ARROWS)));
			_temp.put(f_OBJECT_TYPES_SHOW_DIRECTION, cur.getInt(cur.getColumnIndex(f_OBJECT_TYPES_SHOW_DIRECTION)));
			_temp.put(f_OBJECT_TYPES_DRAW_PRIORITY, cur.getInt(cur.getColumnIndex(f_OBJECT_TYPES_DRAW_PRIORITY)));
			_temp.put(f_OBJECT_TYPES_MAP_ATTRIBUTES_ID, cur.getString(cur.getColumnIndex(f_OBJECT_TYPES_MAP_ATTRIBUTES_ID)));	
		} else {
			Log.d(TAG, "ERROR: cannot find object_type_category with id:"+id+". in object_types table.");
			_temp.clear();
		}
	}
	catch (Exception e) 
	{
		Log.d(TAG, e.getStackTrace()[0].getLineNumber()+": "+e.toString());
	}
	finally
	{
		if (cur!=null)
		{
			cur.close();
		}
	}
	return _temp;
}

/**
 * True when the type's category has routing = 1. The return inside try still passes through
 * finally, which closes the cursor.
 */
public boolean is_object_type_routable(long object_type_id)
{
	String str_sql = "select object_types.rowid from object_types_categories,object_types where object_types_categories.routing = 1 and object_types.category_id = object_types_categories.rowid and object_types.rowid = "+object_type_id;
	
	Cursor cur = db.rawQuery(str_sql, null);

	try 
	{
		// Any row at all is enough; the selected rowid is not read.
		if (cur.getCount() > 0)
		{
			return true;
		}
	}
	catch (Exception e) 
	{
		Log_Exception(e);
	}
	finally
	{
		if (cur!=null)
		{
			cur.close();
		}
	}
	return false;
}

/**
 * where is a raw SQL clause, with no bind arguments. The method returns true whatever the number
 * of rows updated, and an update error reaches the caller.
 */
public boolean update_object_type(ContentValues cv, String where)
{
	db.update("object_types", cv, where, null);
	return true;
}

/**
 * Returns one Object_Types for each object_types row, or null when the table is empty or an error
 * is caught. The array is sized from getCount before the loop.
 */
public Object_Types[] get_object_types()
{
	Object_Types[] _temp = null;
	Cursor cur = rawQuery("select rowid,* from object_types", null);
	try
	{
		// rowid is selected explicitly because get_object_type_cursor reads it and * does not
		// include it.
		if (cur.getCount() > 0)
		{
			_temp = new Object_Types[cur.getCount()];
			int i = 0;
			while (cur.moveToNext())
			{
				_temp[i] = get_object_type_cursor(cur);
				i++;
			}
		}
	}catch (Exception e) 
	{
		Log.d(TAG, "ERROR: when reading object_types.");
	}
	finally
	{
		if (cur!=null)
		{
			cur.close();
		}
	}
	return _temp;
}



/**
 * Reads id_map_attributes, the localized name and type from the current row; an absent column is
 * logged, and the fields read before it are kept.
 */
private Map_Attributes _map_attribute(Cursor cur)
{
	Map_Attributes _temp = new Map_Attributes();
	try
	{
		_temp.id = cur.getLong(cur.getColumnIndex("id_map_attributes"));
		_temp.name = cur.getString(cur.getColumnIndex(MapLang));
		_temp.type = cur.getInt(cur.getColumnIndex(f_MAP_ATTRIBUTES_TYPE));
	}catch (Exception e)
	{
		Log.d(TAG, e.getStackTrace()[0].getLineNumber()+": "+e.toString());
	}
	return _temp;
}

/**
 * Returns a blank Map_Attributes when no row has this id_map_attributes. Only the first matching
 * row is read.
 */
public Map_Attributes get_map_attribute(long id)
{
	Map_Attributes _temp = new Map_Attributes();
	Cursor cur = rawQuery("select * from map_attributes WHERE id_map_attributes = " + id, null);
	try 
	{
		if (cur.getCount() > 0)
		{
			cur.moveToNext();
			_temp.id = cur.getLong(cur.getColumnIndex("id_map_attributes"));
			_temp.name = cur.getString(cur.getColumnIndex(MapLang));
			_temp.type = cur.getInt(cur.getColumnIndex(f_MAP_ATTRIBUTES_TYPE));
		}
	}
	catch (Exception e) 
	{
		Log.d(TAG, "ERROR: when reading map attribute.");
	}
	finally
	{
		if (cur!=null)
		{
			cur.close();
		}
	}
	return _temp;
}

/**
 * One Map_Attributes for each row in map_attributes, or null when the table is empty or an error
 * is caught.
 */
public Map_Attributes[] get_map_attributes()
{
	Map_Attributes[] _temp = null;
	Cursor cur = rawQuery("select * from map_attributes", null);
	try 
	{
		if (cur.getCount() > 0)
		{
			_temp = new Map_Attributes[cur.getCount()];
			int i = 0;
			while (cur.moveToNext())
			{
				_temp[i] = _map_attribute(cur);
				i++;
			}
		}
	}
	catch (Exception e) 
	{
		Log.d(TAG, "ERROR: when reading map attributes.");
	}
	finally
	{
		if (cur!=null)
		{
			cur.close();
		}
	}
	return _temp;
}

/**
 * True when mm_routing has a row for moving method mapm and this attribute with notify = 1.
 * attribute_id is spliced into the SQL unquoted, so it must be a numeric literal.
 */
public boolean has_alarm(int mapm, String attribute_id)
{
	Cursor cur = rawQuery("SELECT rowid FROM mm_routing WHERE mm_id = "+mapm+" AND notify = 1 AND attribute_id = " + attribute_id+" LIMIT 0,1", null);
	try
	{
		if (cur.moveToNext())
		{
			return true;
		}
	}catch(Exception e)
	{
		Log("ERROR: when checking for alarm on moving method and attribute.");
	}
	finally
	{
		if (cur!=null)
		{
			cur.close();
		}
	}
	return false;
}

/**
 * Same lookup as has_alarm, but it tests the routing flag instead of notify.
 */
public boolean is_allowed_routing(int mapm, String attribute_id)
{
	Cursor cur = rawQuery("SELECT rowid FROM mm_routing WHERE mm_id = "+mapm+" AND routing = 1 AND attribute_id = " + attribute_id+" LIMIT 0,1", null);
	try
	{
		if (cur.moveToNext())
		{
			return true;
		}
	}catch(Exception e)
	{
		Log("ERROR: when checking for alarm on moving method and attribute.");
	}
	finally
	{
		if (cur!=null)
		{
			cur.close();
		}
	}
	return false;
}

/**
 * One Moving_Method for each moving_methods row, or null when none exist; rowid is selected
 * explicitly for _moving_method.
 */
public Moving_Method[] get_moving_methods()
{
	Moving_Method[] _temp = null;
	Cursor cur = rawQuery("select rowid,* from moving_methods", null);
	try
	{
		if (cur.getCount() > 0)
		{
			_temp = new Moving_Method[cur.getCount()];
			int i = 0;
			while (cur.moveToNext())
			{
				_temp[i] = _moving_method(cur);
				i++;
			}
		}
	}catch (Exception e) 
	{
		Log.d(TAG, "ERROR: when reading object_types."); 
	}
	finally
	{
		if (cur!=null)
		{
			cur.close();
		}
	}
	return _temp;
}

private Moving_Method _moving_method(Cursor cur)
{
	Moving_Method _temp = new Moving_Method();
	try
	{
		_temp.id = cur.getLong(cur.getColumnIndex("rowid"));
		_temp.name = cur.getString(cur.getColumnIndex(MapLang));
		// The size and entry flags are narrowed to byte, so only the low 8 bits of each stored int
		// are kept.
		_temp.size_filter = (byte)cur.getInt(cur.getColumnIndex(f_MOVING_METHODS_SIZE_FILTER));
		_temp.enter_one_way = (byte)cur.getInt(cur.getColumnIndex(f_MOVING_METHODS_ENTER_ONE_WAY));
		_temp.enter_forbidden = (byte)cur.getInt(cur.getColumnIndex(f_MOVING_METHODS_ENTER_FORBIDDEN)); 
	}catch (Exception e)
	{
		Log.d(TAG, e.getStackTrace()[0].getLineNumber()+": "+e.toString());
	}
	return _temp;
}

/**
 * The row is chosen by mm_routing rowid, not by the mm_id column that has_alarm and
 * is_allowed_routing filter on.
 */
public void set_mm_routing_routing (int mmid, int value)
{
	ContentValues cv = new ContentValues();
	cv.put("routing", value);
	db.update("mm_routing", cv, "rowid=" + (mmid), null);
}

public void set_mm_routing_notify (int mmid, int value)
{
	ContentValues cv = new ContentValues();
	cv.put("notify", value);
	db.update("mm_routing", cv, "rowid=" + (mmid), null);
}

/**
 * Slot 0 is always a synthetic entry with id 0, named by the localized straight-line string, and
 * the methods compatible with mapm follow it, one for each name_id. For example, 3 compatible
 * methods give an array of length 4. When none are compatible, the result is null, so the
 * straight-line entry is missing too.
 */
public Routing_Method[] get_routing_methods(int mapm)
{
	Routing_Method[] _temp = null;
	String query = "SELECT "+MapLang+",routing_methods.rowid FROM compatibility, routing_methods WHERE mm_id = "+mapm+" AND name_id = routing_methods.rowid GROUP BY name_id;";
	Cursor cur = rawQuery(query, null);
	try
	{
		if (cur.getCount() > 0)
		{
			// One slot more than the row count, to make room for the synthetic entry at index 0.
			_temp = new Routing_Method[cur.getCount()+1]; 
			int i = 1;
			_temp[0] = new Routing_Method();
			_temp[0].id = 0;
			// Needs the activity that the constructor set in order to load the string.
			_temp[0].name = activity.getString(R.string.ui_straight_line);
			while (cur.moveToNext())
			{
				_temp[i] = _routing_method(cur);
				i++;
			}
		}
	}catch (Exception e) 
	{
		Log.d(TAG, "ERROR: when reading object_types.");
	}
	finally
	{
		if (cur!=null)
		{
			cur.close();
		}
	}
	return _temp;
}

/**
 * Returns the compatibility type for moving method mm_id and routing method name_id, or 0 when no
 * such pair exists or an error is caught.
 */
public int get_routing_method_type(int mm_id, int name_id)
{
	int _temp = 0;
	String query = "SELECT compatibility.type FROM compatibility, routing_methods WHERE mm_id = "+mm_id+" AND routing_methods.rowid = "+name_id+" AND routing_methods.rowid = name_id LIMIT 0,1";
	Cursor cur = rawQuery(query, null);
	try
	{
		if (cur.moveToNext())
		{
			_temp = cur.getInt(0);
		}
	}catch(Exception e)
	{
		Log.d(TAG, "ERROR: when reading routing method type."); 
	}
	finally
	{
		if (cur!=null)
		{
			cur.close();
		}
	}
	return _temp;
}

/**
 * The cursor must expose rowid and the MapLang column, which is why get_routing_methods selects
 * exactly those.
 */
private Routing_Method _routing_method(Cursor cur)
{
	Routing_Method _temp = new Routing_Method();
	try
	{
		_temp.id = cur.getLong(cur.getColumnIndex("rowid"));
		_temp.name = cur.getString(cur.getColumnIndex(MapLang));
	}catch (Exception e)
	{
		Log.d(TAG, e.getStackTrace()[0].getLineNumber()+": "+e.toString());
	}
	return _temp;
}

/**
 * Closes the shared handle; every query method fails after this call, because none of them reopen
 * it.
 */
public void Close() 
{
	 Log("Closing MAP_DB Database");
	 db.close();
}

/**
 * Finds an object of the STOP type at exactly these integer coordinates, already scaled by
 * Multiplier, and returns 0 when there is none.
 */
public long get_stop(int lat, int lon)
{
	long _temp = 0;
	// Only the main file's objects table is searched, without prepare(), and an exact match on lat
	// and lon is required.
	Cursor cur = rawQuery("select objects.rowid from objects where lat = "+lat+" and lon = "+lon+" and type_id = "+BustStop_ID,null);
	try
	{
		if (cur.moveToNext())
		{
			_temp = cur.getLong(0);
		}
	}catch(Exception e)
	{
		Log_Exception(e);
	}
	finally
	{
		if (cur!=null)
		{
			cur.close();
		}
	}
	return _temp;
}
}
