/*
 * Keeps a local SQLite catalog of features, bundles, the links between them, domains and a version
 * row. It fills the catalog one JSON object per row and reads it back as map and list results. The
 * constructor opens a writable handle, which creates the five tables when the file is new and sets
 * need_upgrade. Rows are inserted through the shared _db handle. Each read method closes that
 * handle and reopens the same path before querying, so afterwards _db is a separate handle that
 * close() must also release.
 */
package com.priravio.classes;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.priravio.OFRM;

import java.util.ArrayList;

import org.json.JSONObject;
import org.sqlite.database.sqlite.SQLiteDatabase;
import org.sqlite.database.sqlite.SQLiteOpenHelper;

public class Features_DB extends SQLiteOpenHelper {
    public static final String DB_NAME = "features.db";
    /**
     * Same absolute path that is given to the helper; the read methods reopen the file directly
     * from it rather than through the helper.
     */
    String pathfilename = "";
    /**
     * Set true whenever the tables are created or dropped and recreated; nothing in this class
     * sets it back to false.
     */
    boolean need_upgrade = false;
    // table Features in bundles
    String KEY_FIB_ID="ID";
    String KEY_FIB_BUNDLE="BUNDLE";
    String KEY_FIB_FEATURE="FEATURE";
    String KEY_FIB_DESCRIPTION="DESCRIPTION";
    String KEY_FIB_NOTES="NOTES";
    // table Features
    String KEY_F_ID="ID";
    String KEY_F_BUNDLE_ID="BUNDLE_ID";
    String KEY_F_FEATURE="FEATURE";
    String KEY_F_DOMAIN="DOMAIN";
    String KEY_F_DESCRIPTION_EN="DESCRIPTION_EN";
    String KEY_F_DESCRIPTION_BG="DESCRIPTION_BG";
    String KEY_F_TITLES_EN="TITLES_EN";
    String KEY_F_TITLES_BG="TITLES_BG";
    String KEY_F_VERSION="VERSION";
    String KEY_F_FILES="FILES";
    String KEY_F_ORIGINAL_FILES="ORIGINAL_FILES";
    String KEY_F_API_VERSION="API_VERSION";
    String KEY_F_TYPE="TYPE";
    // table Bundles
    String KEY_B_ID="ID";
    String KEY_B_NAME="NAME";
    String KEY_B_DESCRIPTION="DESCRIPTION";
    String KEY_B_FEATURES="FEATURES";
    // table Domains
    String KEY_D_ID="ID";
    String KEY_D_NAME="NAME";
    String KEY_D_DESCRIPTION="DESCRIPTION";
    // version table
    String KEY_V_VERSION="VERSION";
    String TABLE_FIB="FEATURES_IN_BUNDLES";
    String TABLE_FEATURES="FEATURES_2";
    String TABLE_DOMAINS="DOMAINS";
    String TABLE_BUNDLES="BUNDLES_2";
    String TABLE_VERSION="FEATURES_VERSION";
    // table creations - feature overview
    String CREATE_FIB_TABLE="CREATE TABLE "+TABLE_FIB+"("+KEY_FIB_ID
            +" INTEGER NOT NULL,"
            +KEY_FIB_BUNDLE+" INT(11) NOT NULL,"
            +KEY_FIB_FEATURE+" INTEGER NOT NULL,"
            +KEY_FIB_DESCRIPTION+" VARCHAR(250),"
            +KEY_FIB_NOTES + " VARCHAR(250) )";
    /**
     * None of the five tables declares a key or uniqueness constraint, so inserting the same JSON
     * object twice stores two identical rows.
     */
    String CREATE_F_TABLE="CREATE TABLE "+TABLE_FEATURES+"("+KEY_F_ID
            +" INTEGER NOT NULL,"
            +KEY_F_BUNDLE_ID+" INT(11) NOT NULL,"
            +KEY_F_FEATURE+" VARCHAR(50),"
            +KEY_F_DOMAIN+" VARCHAR(50),"
            +KEY_F_DESCRIPTION_EN + " VARCHAR(255),"
            +KEY_F_DESCRIPTION_BG + " VARCHAR(255),"
            +KEY_F_TITLES_EN + " VARCHAR(50),"
            +KEY_F_TITLES_BG + " VARCHAR(50),"
            +KEY_F_VERSION+" VARCHAR(255),"
            +KEY_F_FILES+" VARCHAR(1024),"
            +KEY_F_ORIGINAL_FILES+" VARCHAR(1024),"
            +KEY_F_API_VERSION+" VARCHAR(50), "
            +KEY_F_TYPE+" INT(11) NOT NULL)";
    String CREATE_D_TABLE="CREATE TABLE "+TABLE_DOMAINS+"("+KEY_D_ID
            +" INTEGER NOT NULL," +KEY_D_NAME+" VARCHAR(250),"+KEY_D_DESCRIPTION
            +" VARCHAR(500))";
    String CREATE_B_TABLE="CREATE TABLE "+TABLE_BUNDLES+ "("+ KEY_B_ID+" INTEGER NOT NULL,"
            +KEY_B_NAME+ " VARCHAR(250),"+ KEY_B_DESCRIPTION+" VARCHAR(500),"+
            KEY_B_FEATURES+" VARCHAR(2048))";
    String CREATE_V_TABLE="CREATE TABLE "+TABLE_VERSION+"("+KEY_V_VERSION+" VARCHAR(50))";
    SQLiteDatabase _db;
    Activity Act;
    public Features_DB(Context context) {
        // The helper receives the full file path as its name, and version 1 as the schema version
        // that decides whether onCreate or onUpgrade runs on open.
        super(context, "/data/data/com.priravio/"+DB_NAME, null, 1);
        pathfilename="/data/data/com.priravio/"+DB_NAME;
        // For a new file this call runs onCreate before returning, so the tables exist and
        // need_upgrade is true once the constructor finishes; an existing file already at version
        // 1 triggers neither callback.
        _db = getWritableDatabase();
        // The context must be an Activity; any other Context makes this cast throw
        // ClassCastException after the database is already open.
        Act = (Activity) context;
  }

      /**
       * Creates the five tables on the given handle, then points _db at that handle so JSON rows
       * can be inserted while still inside onCreate or an upgrade. On a file that already has
       * these tables, the first CREATE TABLE throws, which is why both upgrade paths drop the
       * tables first.
       */
      public void Create(SQLiteDatabase db) {
            db.execSQL(CREATE_V_TABLE);
            db.execSQL(CREATE_FIB_TABLE);
            db.execSQL(CREATE_F_TABLE);
            db.execSQL(CREATE_D_TABLE);
            db.execSQL(CREATE_B_TABLE);
            need_upgrade = true;//сигнал че базата е променена
            // The rows that follow are written through the helper's own handle.
            _db = db;
    }
// Creating Tables
    @Override
    public void onCreate(SQLiteDatabase db) {
       Create(db);
    }
    /**
     * Public counterpart of onUpgrade for any handle: dropping all five tables discards every
     * stored row before Create rebuilds them empty.
     */
    public void Upgrade(SQLiteDatabase db){
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FIB);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FEATURES);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_BUNDLES);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DOMAINS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_VERSION);

        // Create tables again
        need_upgrade = true;
        Create(db);
    }
    // Upgrading database
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FIB);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_FEATURES);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_BUNDLES);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_DOMAINS);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_VERSION);

        // Create tables again
        need_upgrade = true;
        // Recreates the tables whatever oldVersion and newVersion are, so any version change
        // empties the catalog.
        onCreate(db);

    }
    /**
     * Copies one JSON object into a FEATURES_IN_BUNDLES row, each JSON key matching its column
     * name. Values are bound as text, and SQLite's integer affinity stores numeric text such as
     * "12" as the integer 12. If a key is missing, getString throws, the later puts are skipped
     * and insert still runs with the columns filled so far; a missing ID, BUNDLE or FEATURE then
     * breaks NOT NULL and no row is stored.
     */
    void addJsonLineInFIB(JSONObject line){
        ContentValues cv = new ContentValues();
        try {
            cv.put(KEY_FIB_ID, line.getString("ID"));
            cv.put(KEY_FIB_BUNDLE, line.getString("BUNDLE"));
            cv.put(KEY_FIB_FEATURE, line.getString("FEATURE"));
            cv.put(KEY_FIB_DESCRIPTION, line.getString("DESCRIPTION"));
            cv.put(KEY_FIB_NOTES, line.getString("NOTES"));
        }catch (Exception e){
            e.printStackTrace();
        }
        // Inserting Row
        _db.insert(TABLE_FIB, null, cv);
    }

    /**
     * Same mapping for DOMAINS. Only ID is NOT NULL, so a missing NAME still stores a row that
     * holds just the ID.
     */
    void addJsonLineInDomains(JSONObject line){
        ContentValues cv = new ContentValues();
        try {
            cv.put(KEY_D_ID, line.getString("ID"));
            cv.put(KEY_D_NAME, line.getString("NAME"));
            cv.put(KEY_D_DESCRIPTION, line.getString("DESCRIPTION"));
        }catch (Exception e){
            e.printStackTrace();
        }
        // Inserting Row
        _db.insert(TABLE_DOMAINS, null, cv);
    }

    /**
     * Fills one FEATURES_2 row the same way. A JSON null comes back from getString as the text
     * "null" and is stored as that text. TYPE is read last, so if any key is missing TYPE stays
     * unset and the NOT NULL on TYPE rejects the row.
     */
    void addJsonLineInFeatures(JSONObject line){
        ContentValues cv = new ContentValues();
        try {
            cv.put(KEY_F_ID, line.getString("ID"));
            cv.put(KEY_F_BUNDLE_ID, line.getString("BUNDLE_ID"));
            cv.put(KEY_F_FEATURE, line.getString("FEATURE"));
            cv.put(KEY_F_DOMAIN, line.getString("DOMAIN"));
            cv.put(KEY_F_DESCRIPTION_EN, line.getString("DESCRIPTION_EN"));
            cv.put(KEY_F_DESCRIPTION_BG, line.getString("DESCRIPTION_BG"));
            cv.put(KEY_F_TITLES_EN, line.getString("TITLES_EN"));
            cv.put(KEY_F_TITLES_BG, line.getString("TITLES_BG"));
            cv.put(KEY_F_VERSION, line.getString("VERSION"));
            cv.put(KEY_F_FILES, line.getString("FILES"));
            cv.put(KEY_F_ORIGINAL_FILES, line.getString("ORIGINAL_FILES"));
            cv.put(KEY_F_API_VERSION, line.getString("API_VERSION"));
            cv.put(KEY_F_BUNDLE_ID, line.getString("BUNDLE_ID"));
            cv.put(KEY_F_TYPE, line.getString("TYPE"));
        }catch (Exception e){
            e.printStackTrace();
        }
        // Inserting Row
        _db.insert(TABLE_FEATURES, null, cv);
    }

    /**
     * FEATURES is stored exactly as the JSON string gives it; SQLite does not enforce the declared
     * VARCHAR(2048) length.
     */
    void addJsonLineInBundles(JSONObject line){
        ContentValues cv = new ContentValues();
        try {
            cv.put(KEY_B_ID, line.getString("ID"));
            cv.put(KEY_B_NAME, line.getString("NAME"));
            cv.put(KEY_B_DESCRIPTION, line.getString("DESCRIPTION"));
            cv.put(KEY_B_FEATURES, line.getString("FEATURES"));
       }catch (Exception e){
            e.printStackTrace();
        }
        // Inserting Row
        _db.insert(TABLE_BUNDLES, null, cv);
    }

    /**
     * Maps each domain NAME to its DESCRIPTION. ContentValues keeps one value per key, so when two
     * rows share a NAME the later row's description wins. Any read error clears the map, so the
     * caller gets all domains or none; an empty table also yields an empty map.
     */
    public ContentValues get_domains(){
        ContentValues result = new ContentValues();
        String sql1 = "SELECT NAME,DESCRIPTION FROM DOMAINS;";
        // Reopens the file on each call, closing the previous _db handle first.
        _db.close();
        _db=SQLiteDatabase.openOrCreateDatabase(pathfilename, null);
        Cursor dbCursor = _db.rawQuery(sql1, null);
        try {
            while (dbCursor.moveToNext()) {
                result.put(dbCursor.getString(0), dbCursor.getString(1));
            }
        }catch (Exception e){
            OFRM.Log("ERROR: when reading domains");
            OFRM.Log_Exception(e);
            result.clear();
        }finally {
            if(dbCursor != null) { dbCursor.close(); }
        }

        return  result;
    }
    /**
     * Builds one Features_Items per FEATURES_2 row whose DOMAIN equals the argument, finding each
     * column by name. A null domain becomes the text "null" through String.valueOf and matches
     * only rows that store that text. Unlike get_domains, an error partway through returns the
     * items already read.
     */
    public ArrayList<Features_Items> get_features_domain(String domain){
        ArrayList<Features_Items> result;
        result=new ArrayList<Features_Items>();

        String sql1 = "SELECT * FROM FEATURES_2 WHERE DOMAIN=?;";
        _db.close();
        _db=SQLiteDatabase.openOrCreateDatabase(pathfilename, null);
        Cursor dbCursor = _db.rawQuery(sql1, new String[]{String.valueOf(domain)});
        try {
            while (dbCursor.moveToNext()) {
                Features_Items item;
                item=new Features_Items();
                item.Id=dbCursor.getString(dbCursor.getColumnIndex("ID"));
                item.feature=dbCursor.getString(dbCursor.getColumnIndex("FEATURE"));
                item.domain=dbCursor.getString(dbCursor.getColumnIndex("DOMAIN"));
                item.description_bg=dbCursor.getString(dbCursor.getColumnIndex("DESCRIPTION_BG"));
                item.description_en=dbCursor.getString(dbCursor.getColumnIndex("DESCRIPTION_EN"));
                item.title_bg=dbCursor.getString(dbCursor.getColumnIndex("TITLES_BG"));
                item.title_en=dbCursor.getString(dbCursor.getColumnIndex("TITLES_EN"));
                item.version=dbCursor.getString(dbCursor.getColumnIndex("VERSION"));
                item.files=dbCursor.getString(dbCursor.getColumnIndex("FILES"));
                item.original_files=dbCursor.getString(dbCursor.getColumnIndex("ORIGINAL_FILES"));
                item.api_version=dbCursor.getString(dbCursor.getColumnIndex("API_VERSION"));
                item.bundle_id=dbCursor.getString(dbCursor.getColumnIndex("BUNDLE_ID"));
                // TYPE is an INT column but is read with getString, so item.type holds its decimal
                // text; for example, 3 becomes "3".
                item.type=dbCursor.getString(dbCursor.getColumnIndex("TYPE"));
                // Fields without a matching column, such as price, purchased, enabled and
                // filename, keep the defaults set by the Features_Items constructor.
                result.add(item);
            }

        }catch (Exception e){
            OFRM.Log("ERROR: when reading features from domain");
            OFRM.Log_Exception(e);
        } finally {
            if(dbCursor != null) { dbCursor.close(); }
        }
        return result;
    }
    /**
     * Loads every FEATURES_IN_BUNDLES row whose BUNDLE equals the argument, reading its columns
     * ID, BUNDLE, FEATURE, DESCRIPTION and NOTES by position 0 to 4.
     */
    public ArrayList<Features_In_Bundles_Items> get_features_in_bundles(String bundle){
        ArrayList<Features_In_Bundles_Items> result;
        result=new ArrayList<Features_In_Bundles_Items>();

        String sql1 = "SELECT * FROM FEATURES_IN_BUNDLES WHERE BUNDLE=?;";
        _db.close();
        _db=SQLiteDatabase.openOrCreateDatabase(pathfilename, null);
        // An error partway through is only logged, and the rows read before it are still returned.
        Cursor dbCursor = _db.rawQuery(sql1, new String[]{String.valueOf(bundle)});
        try {
            while (dbCursor.moveToNext()) {
                Features_In_Bundles_Items item;
                item = new Features_In_Bundles_Items();
                item.id = dbCursor.getInt(0);
                item.bundle_id = dbCursor.getInt(1);
                item.feature_id = dbCursor.getInt(2);
                item.description = dbCursor.getString(3);
                item.notes = dbCursor.getString(4);
                result.add(item);
            }

        }catch (Exception e){
            OFRM.Log("ERROR: when reading features in bundles");
            OFRM.Log_Exception(e);
        }finally {
            if(dbCursor != null) { dbCursor.close(); }
        }
        return  result;
    }
    /**
     * After any read, _db is a handle opened outside the helper, so it needs its own close in
     * addition to super.close().
     */
    @Override
    public synchronized void close() {
        _db.close();
        super.close();
    }
}
