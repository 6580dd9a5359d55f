/*
 * Stores GPS tracking data in SQLite and turns it into map and statistics data. Raw timestamped
 * fixes go into one position table, and a recorded route points to them only through its begin and
 * end time. Markers, addresses, uploaded and shared photos, shared routes with their reviews and
 * stars, groups and provinces each have their own table. Every adapter instance uses one static
 * database handle, opened through a singleton SQLiteOpenHelper, so callers must call open before
 * any query and balance it with close. Route readers fetch positions for a time window in time
 * order and walk them in pairs, dropping any fix whose speed from the last kept fix reaches the
 * route's threshold. The kept points feed polylines, arrows, photo positions, recomputed route
 * totals and a compressed JSON export, and some readers write their results back into the route
 * row and into static fields of MyApplication.
 */
package com.obvarex.android.chinawalking;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;
import android.util.SparseArray;

import com.alibaba.fastjson.JSON;
import com.baidu.location.BDLocation;
import com.baidu.mapapi.model.LatLng;
import com.obvarex.android.chinarouteslibrary.AppType;
import com.obvarex.android.chinarouteslibrary.bean.GroupBean;
import com.obvarex.android.chinarouteslibrary.bean.LatLngBean;
import com.obvarex.android.chinarouteslibrary.bean.LocationBean;
import com.obvarex.android.chinarouteslibrary.bean.MarkerBean;
import com.obvarex.android.chinarouteslibrary.bean.MyRouteBean;
import com.obvarex.android.chinarouteslibrary.bean.PhotoBean;
import com.obvarex.android.chinarouteslibrary.bean.ReviewBean;
import com.obvarex.android.chinarouteslibrary.bean.SharedRouteBean;
import com.obvarex.android.chinarouteslibrary.util.StringZipUtil;

import java.io.File;
import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyDatabaseAdapter {
	/**
	 * Kept so the constructor can pass it to DatabaseHelper on first open and so
	 * getRoutesAndPhotos can reach the ContentResolver.
	 */
	private Context mContext = null;
	public MyDatabaseAdapter(Context context) {
		mContext = context;
		// Polls every 200 ms while the media state is still checking, so the mounted test below
		// sees a settled state. There is no time limit, so the constructing thread blocks for as
		// long as the check lasts, and an interrupted sleep just polls again.
		while (Environment.getExternalStorageState().equals(Environment.MEDIA_CHECKING)) {
			try {
				Thread.sleep(200);
				Log.i("ChinaWalking","external storage checking...!");
			} catch (Exception e) {
			}
		}
		// On mounted external storage the database lives in a chinaRoutes folder there. mkdirs
		// also succeeds quietly when the folder already exists.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			String strDBDir = Environment.getExternalStorageDirectory().toString() + "/chinaRoutes";
			File dbDir = new File(strDBDir);
			dbDir.mkdirs();
			// DATABASE_NAME is static and is read only when the singleton DatabaseHelper is first
			// built. Whatever value it holds at the first open therefore fixes the database file
			// for the whole process, and later constructors cannot move it.
			DATABASE_NAME = strDBDir + "/" + DATABASE_FILE_NAME;
		} else {
			// A bare file name makes SQLiteOpenHelper create the database in the app's private
			// databases directory instead.
			DATABASE_NAME = DATABASE_FILE_NAME;
		}
	}
	
	/*************************************************************************
	  *                    Table declarations & SQL
	  *************************************************************************
	*/
	public static final String POSITION_TABLE_NAME = "tPosition";
	/**
	 * One row per location fix. alt defaults to -9999, and speed, bearing and accuracy default to
	 * -1, for values that were never written. positionTime, in milliseconds, is what routes use to
	 * find their points.
	 */
	private static final String CREATE_POSITION_TABLE = "CREATE TABLE " + POSITION_TABLE_NAME + " (" +
			"_id INTEGER PRIMARY KEY," +
			"lat REAL," +
			"lng REAL," +
			"alt REAL default -9999," +	
			"speed REAL default -1," +
			"bearing REAL default -1," +
			"accuracy REAL default -1," +
			"positionTime INTEGER default 0)";
	/**
	 * The unique index allows one fix per timestamp. savePosition relies on it to skip repeats,
	 * and the pairwise readers rely on it because positionTime then rises strictly from row to
	 * row, so the time gap used as a divisor is never zero.
	 */
	private static final String CREATE_POSITION_INDEX = "CREATE UNIQUE INDEX idx_position_pt ON " + POSITION_TABLE_NAME + "(positionTime)";
	
	
	public static final String ROUTE_TABLE_NAME = "tRoute";
	/**
	 * A recorded route keeps its points in tPosition and finds them through its beginTime..endTime
	 * window. endTime stays 0 while recording, and listing queries skip such routes with
	 * endTime>1000. speedThreshold and arrowFrequency control the filtering and arrow spacing used
	 * by the readers.
	 */
	private static final String CREATE_ROUTE_TABLE = "CREATE TABLE " + ROUTE_TABLE_NAME + " (" +
			"_id INTEGER PRIMARY KEY," +
			"srid INTEGER default 0," +
			"routeName TEXT default''," +
			"routeType INTEGER default -1," +
			"routeDesc TEXT default''," +
			"arrowFrequency INTEGER default 0," +
			"speedThreshold INTEGER default 0," +	
			"driveId TEXT default''," +
			"beginTime INTEGER default 0," +
			"endTime INTEGER default 0," +
			"duration INTEGER default 0," +
			"distance REAL default 0," +
			"averageSpeed REAL default 0," +
			"maxSpeed REAL default 0," +	
			"country TEXT default''," +
			"province TEXT default''," +
			"city TEXT default''," +
			"points TEXT default''," +
			"link TEXT default'')";
	/**
	 * Unique on beginTime, so a second saveRoute with the same start time fails. Android's plain
	 * insert then returns -1 instead of a row id.
	 */
	private static final String CREATE_ROUTE_INDEX = "CREATE UNIQUE INDEX idx_route_bt ON " + ROUTE_TABLE_NAME + "(beginTime)";
	
	public static final String ROUTEPAUSE_TABLE_NAME = "tRoutePause";
	/**
	 * Pause intervals point to their route through routeId, and deleteRoute removes them together
	 * with the route.
	 */
	private static final String CREATE_ROUTEPAUSE_TABLE = "CREATE TABLE " + ROUTEPAUSE_TABLE_NAME + " (" +
			"_id INTEGER PRIMARY KEY," +
			"routeId INTEGER," +
			"fromTime INTEGER default 0," +
			"toTime INTEGER default 0)";
	
	public static final String MARKER_TABLE_NAME = "tMarker";
	/**
	 * Markers have no route column. getMarkers and getMarkersOfMyRoute pick a route's markers by
	 * makeTime falling inside the route's time window.
	 */
	private static final String CREATE_MARKER_TABLE = "CREATE TABLE " + MARKER_TABLE_NAME + " (" + 
			"_id INTEGER PRIMARY KEY," + 
			"lat REAL," +
			"lng REAL," +
			"color INTEGER default 0," +
			"desc TEXT default''," +
			"makeTime INTEGER default 0" +
			")";
	
	private static final String ADDRESS_TABLE_NAME = "tAddress";
	private static final String CREATE_ADDRESS_TABLE = "CREATE TABLE " + ADDRESS_TABLE_NAME + " (" + 
			"_id INTEGER PRIMARY KEY," + 
			"city TEXT default''," + 
			"address TEXT default''," + 
			"makeTime INTEGER default 0" +
			")";
	/**
	 * Unique on the pair, so inserting the same city and address twice leaves one row, and the
	 * second insertAddress returns -1.
	 */
	private static final String CREATE_ADDRESS_INDEX = "CREATE UNIQUE INDEX addressIndex ON " + ADDRESS_TABLE_NAME + "(city,address)";
	
	public static final String UPLOADEDPHOTO_TABLE_NAME = "tUploadedPhoto";
	private static final String CREATE_UPLOADEDPHOTO_TABLE = "CREATE TABLE " + UPLOADEDPHOTO_TABLE_NAME + " (" + 
			"_id INTEGER PRIMARY KEY," + 
			"path TEXT default''," + 
			"lat REAL default 0," +
			"lng REAL default 0," +
			"takeTime INTEGER default 0," +
			"makeTime INTEGER default 0" +
			")";
	/**
	 * Unique path lets saveUploadedPhoto record each uploaded file once and ignore repeats.
	 */
	private static final String CREATE_UPLOADEDPHOTO_INDEX = "CREATE UNIQUE INDEX IF NOT EXISTS idx_uploadedphoto_path " +
			"ON " + UPLOADEDPHOTO_TABLE_NAME + "(path)";
	
	public static final String SHARED_ROUTE_TABLE_NAME = "tSharedRoute";
	/**
	 * Local copy of a route shared on the server, keyed by its server id srid, which is made
	 * unique by sridIndex below. stars, reviews and shares are counters refreshed by the star and
	 * review methods.
	 */
	private static final String CREATE_SHARED_ROUTE_TABLE = "CREATE TABLE " + SHARED_ROUTE_TABLE_NAME + " (" + 
			"_id INTEGER PRIMARY KEY," + 
			"srid INTEGER default -1," + 
			"aid TEXT default''," +
			"myName TEXT default''," +
			"routeName TEXT default''," +	
			"routeType INTEGER default -1," +
			"routeDesc TEXT default''," +
			"beginTime INTEGER default 0," +
			"endTime INTEGER default 0," +
			"duration INTEGER default 0," +
			"distance REAL default 0," +
			"averageSpeed REAL default 0," +
			"maxSpeed REAL default 0," +	
			"photos INTEGER default 0," +
			"points TEXT default''," +
			"country TEXT default''," +
			"province TEXT default''," +
			"city TEXT default''," +
			"stars INTEGER default 0," +
			"reviews INTEGER default 0," +
			"shares INTEGER default 0" +
			")";
	private static final String CREATE_SHARED_ROUTE_INDEX = "CREATE UNIQUE INDEX sridIndex ON " + SHARED_ROUTE_TABLE_NAME + "(srid)";
	
	public static final String SHARED_ROUTE_PHOTO_TABLE_NAME = "tSharedRoutePhoto";
	private static final String CREATE_SHARED_PHOTO_TABLE = "CREATE TABLE " + SHARED_ROUTE_PHOTO_TABLE_NAME + " (" + 
			"_id INTEGER PRIMARY KEY," + 
			"srid INTEGER default 0," +
			"path TEXT default''," +	
			"lat REAL default 0," +
			"lng REAL default 0," +
			"orientation INTEGER default 0," +
			"takeTime INTEGER default 0," +
			"makeTime INTEGER default 0" +
			")";
	/**
	 * One row per photo path within a shared route.
	 */
	private static final String CREATE_SHARED_PHOTO_INDEX = "CREATE UNIQUE INDEX spIndex ON " + SHARED_ROUTE_PHOTO_TABLE_NAME + "(srid, path)";
	
	private static final String LOCAL_PHOTO_SHARED_TABLE_NAME = "tLocalPhotoShared";
	private static final String CREATE_LOCAL_PHOTO_SHARED_TABLE = "CREATE TABLE " + LOCAL_PHOTO_SHARED_TABLE_NAME + " (" + 
			"_id INTEGER PRIMARY KEY," + 
			"path TEXT default''," +
			"shared INTEGER default 0," +
			"makeTime INTEGER default 0" +
			")";
	/**
	 * Unique path is what lets setPhotoShared replace an existing row instead of adding a second
	 * one.
	 */
	private static final String CREATE_LOCAL_PHOTO_SHARED_INDEX = "CREATE UNIQUE INDEX pathIndex ON " + LOCAL_PHOTO_SHARED_TABLE_NAME + "(path)";
	
	public static final String SHARED_ROUTE_MARKER_TABLE_NAME = "tSharedRouteMarker";
	private static final String CREATE_SHARED_MARKER_TABLE = "CREATE TABLE " + SHARED_ROUTE_MARKER_TABLE_NAME + " (" + 
			"_id INTEGER PRIMARY KEY," + 
			"srid INTEGER default 0," +
			"lat REAL," +
			"lng REAL," +	
			"desc TEXT default''," +
			"color INTEGER default 0," +
			"makeTime INTEGER default 0" +
			")";
	/**
	 * A shared route cannot hold two markers with the same makeTime.
	 */
	private static final String CREATE_SHARED_MARKER_INDEX = "CREATE UNIQUE INDEX smIndex ON " + SHARED_ROUTE_MARKER_TABLE_NAME + "(srid, makeTime)";
	
	private static final String SHARED_ROUTE_REVIEW_TABLE_NAME = "tSharedRouteReview";
	private static final String CREATE_SHARED_ROUTE_REVIEW_TABLE = "CREATE TABLE " + SHARED_ROUTE_REVIEW_TABLE_NAME + " (" + 
			"_id \t\tINTEGER PRIMARY KEY," + 
			"aid \t\tTEXT default''," +
			"myName \tTEXT default''," +
			"srid \tINTEGER default 0," +
			"review \tTEXT default''," +	
			"makeTime INTEGER default 0" + 
			")";
	/**
	 * This index is not unique, so the same review can be stored more than once. The tab
	 * characters inside the column list are plain SQL whitespace.
	 */
	private static final String CREATE_SHARED_ROUTE_REVIEW_INDEX = "CREATE INDEX stIndex ON " + SHARED_ROUTE_REVIEW_TABLE_NAME + "(srid, makeTime ASC)";
	
	private static final String SHARED_ROUTE_MYSTAR_TABLE_NAME = "tSharedRouteMyStar";
	private static final String CREATE_SHARED_ROUTE_MYSTAR_TABLE = "CREATE TABLE " + SHARED_ROUTE_MYSTAR_TABLE_NAME + " (" + 
			"_id \t\t\tINTEGER PRIMARY KEY," + 
			"srid \t\tINTEGER default 0," +
			"makeTime \tINTEGER default 0" + 
			")";
	/**
	 * Unique srid keeps at most one star row per shared route, and setShareRouteStar uses that to
	 * detect a star that is already set.
	 */
	private static final String CREATE_SHARED_ROUTE_MYSTAR_INDEX = "CREATE UNIQUE INDEX idx_srms_srid ON " + SHARED_ROUTE_MYSTAR_TABLE_NAME + "(srid)";
	
	public static final String GROUP_TABLE_NAME = "tGroup";
	private static final String CREATE_GROUP_TABLE = "CREATE TABLE IF NOT EXISTS " + GROUP_TABLE_NAME + " (" + 
			"_id \t\t\t\tINTEGER PRIMARY KEY," + 
			"sgid \t\t\tINTEGER default 0," +
			"appType \t\t\tINTEGER default 0," +
			"groupName \t\tTEXT default''," +
			"groupNo \t\t\tTEXT default''," +
			"pwd\t\t \t\tTEXT default''," +
			"myAid\t \t\tTEXT default''," +
			"byAid\t \t\tTEXT default''," +	
			"myName\t \t\tTEXT default''," +
			"makeTime \t\tINTEGER default 0" + 
			")";
	/**
	 * Unique server group id, so saving a group that is already stored is ignored.
	 */
	private static final String CREATE_GROUP_INDEX = "CREATE UNIQUE INDEX IF NOT EXISTS idx_group_sgid " +
			"ON " + GROUP_TABLE_NAME + "(sgid)";
	
	public static final String GROUP_ROUTE_RELATION_TABLE_NAME = "tGroupRouteRelation";
	/**
	 * Links a group (sgid) to a shared route (srid) with its share time. getGlobalRoutes reads
	 * rows with sgid 0 as the global list, and deleted=1 hides a link without removing it.
	 */
	private static final String CREATE_GROUP_ROUTE_RELATION_TABLE = "CREATE TABLE IF NOT EXISTS " + GROUP_ROUTE_RELATION_TABLE_NAME + " (" + 
			"_id \t\t\t\tINTEGER PRIMARY KEY," + 
			"sgid \t\t\tINTEGER default 0," +
			"srid \t\t\tINTEGER default 0," +
			"deleted \t\t\tINTEGER default 0," +
			"shareTime \t\tINTEGER default 0" + 
			")";
	/**
	 * The first index lists a route at most once per group. The second allows only one route per
	 * share time within a group.
	 */
	private static final String CREATE_GROUP_ROUTE_RELATION_INDEX1 = "CREATE UNIQUE INDEX IF NOT EXISTS idx_group_route_sgidsrid " +
			" " +
			"ON " + GROUP_ROUTE_RELATION_TABLE_NAME + "(sgid,srid)";
	private static final String CREATE_GROUP_ROUTE_RELATION_INDEX2 = "CREATE UNIQUE INDEX IF NOT EXISTS idx_group_route_sgidtime " +
			"ON " + GROUP_ROUTE_RELATION_TABLE_NAME + "(sgid,shareTime)";
	
	public static final String PROVINCE_TABLE_NAME = "tProvince";
	/**
	 * Distinct province names, filled by saveProvince and read in alphabetical order by
	 * getProvinceArray.
	 */
	private static final String CREATE_PROVINCE_TABLE = "CREATE TABLE IF NOT EXISTS " + PROVINCE_TABLE_NAME + " (" + 
			"_id \t\t\t\tINTEGER PRIMARY KEY," + 
			"province \t\tTEXT default''" + 
			")";
	private static final String CREATE_PROVINCE_INDEX = "CREATE UNIQUE INDEX IF NOT EXISTS idx_province " +
			" " +
			"ON " + PROVINCE_TABLE_NAME + "(province)";
	
	
	
	/*************************************************************************
	  *                             methods
	  *************************************************************************
	*/
	private static final int DATABASE_VERSION = 2;
	private static  String DATABASE_NAME = "";
	private static final String DATABASE_FILE_NAME = "chinaRoutes.sql";
	/**
	 * Static, so every adapter instance reads and writes through the same handle.
	 */
	private static  SQLiteDatabase mSQLiteDatabase = null;
	private static  DatabaseHelper mDatabaseHelper = null;
	/**
	 * Number of open calls not yet matched by close. The database is opened at 1 and closed at 0,
	 * so each open must be balanced by exactly one close.
	 */
	private static int mOpenCounter = 0;
	/**
	 * Arrow spacing in milliseconds that getArrowsById uses when a route's arrowFrequency is zero
	 * or negative.
	 */
	private static final int ARROW_INTERVAL_MS  = 60000;
	
	/**
	 * Only the caller that raises the count to 1 opens the database, and later callers reuse the
	 * shared handle. getWritableDatabase throws an SQLException subtype if the file cannot be
	 * opened.
	 */
	public void open() throws SQLException {
		mDatabaseHelper = DatabaseHelper.getInstance(mContext);
		mOpenCounter++;
		if (mOpenCounter == 1) {
			mSQLiteDatabase = mDatabaseHelper.getWritableDatabase();
			// Write-ahead logging lets readers keep working while another connection writes.
			mSQLiteDatabase.enableWriteAheadLogging();
		}
		Log.d("ChinaWalking","DB:open MyDatabase...");
	} 

    /**
     * When the last user closes, the helper closes the database. mSQLiteDatabase still points to
     * the closed object, so isOpen and the guards in getPositionsByTime and getFirstLatLngByTime
     * then report it as closed.
     */
    public void close() {
    	mOpenCounter--;
    	if (mOpenCounter == 0) {
    		mDatabaseHelper.close();
    		Log.d("ChinaWalking","DB:close MyDatabase...");
    	}
    }
    
    /**
     * Needs at least one earlier open, because mSQLiteDatabase is null until then.
     */
    public boolean isOpen() {
    	return mSQLiteDatabase.isOpen();
    }
    
    /**
     * Use in the usual Android order: beginTransaction, the writes, setTransactionSuccessful, then
     * endTransaction in a finally block. Ending without marking success rolls the writes back.
     */
    public void beginTransaction() {
    	mSQLiteDatabase.beginTransaction();
    }
    
    public void execSQL(String sql) {
    	mSQLiteDatabase.execSQL(sql);
    }
    
    public void setTransactionSuccessful() {
    	mSQLiteDatabase.setTransactionSuccessful();
    }
    
    public void endTransaction() {
    	mSQLiteDatabase.endTransaction();
    }
    
	/**
	 * Creates the schema and upgrades it. It is held as a process-wide singleton, so every adapter
	 * shares one connection pool.
	 */
	private static class DatabaseHelper extends SQLiteOpenHelper {
		private static DatabaseHelper instance = null;

		/**
		 * Synchronized so that concurrent first calls still build only one helper. It keeps the
		 * application context so the static instance does not hold on to the caller's activity.
		 */
		public static synchronized DatabaseHelper getInstance(Context context) {
			if (instance == null)
				instance = new DatabaseHelper(context.getApplicationContext());
			return instance;
		}

		private DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Each table is created before its index, since an index needs its table to exist.
			db.execSQL(CREATE_POSITION_TABLE);
			db.execSQL(CREATE_ROUTE_TABLE);
			db.execSQL(CREATE_ROUTEPAUSE_TABLE);
			db.execSQL(CREATE_MARKER_TABLE);
			db.execSQL(CREATE_POSITION_INDEX);
			db.execSQL(CREATE_ROUTE_INDEX);
			db.execSQL(CREATE_ADDRESS_TABLE);
			db.execSQL(CREATE_ADDRESS_INDEX);	
			db.execSQL(CREATE_UPLOADEDPHOTO_TABLE);
			db.execSQL(CREATE_UPLOADEDPHOTO_INDEX);
			
			db.execSQL(CREATE_SHARED_ROUTE_TABLE);
			db.execSQL(CREATE_SHARED_ROUTE_INDEX);
			db.execSQL(CREATE_SHARED_PHOTO_TABLE);
			db.execSQL(CREATE_SHARED_PHOTO_INDEX);
			db.execSQL(CREATE_LOCAL_PHOTO_SHARED_TABLE);
			db.execSQL(CREATE_LOCAL_PHOTO_SHARED_INDEX);
			db.execSQL(CREATE_SHARED_MARKER_TABLE);
			db.execSQL(CREATE_SHARED_MARKER_INDEX);
			db.execSQL(CREATE_SHARED_ROUTE_REVIEW_TABLE);
			db.execSQL(CREATE_SHARED_ROUTE_REVIEW_INDEX);
			db.execSQL(CREATE_SHARED_ROUTE_MYSTAR_TABLE);
			db.execSQL(CREATE_SHARED_ROUTE_MYSTAR_INDEX);
			db.execSQL(CREATE_GROUP_TABLE);
			db.execSQL(CREATE_GROUP_INDEX);
			db.execSQL(CREATE_GROUP_ROUTE_RELATION_TABLE);
			db.execSQL(CREATE_GROUP_ROUTE_RELATION_INDEX1);
			db.execSQL(CREATE_GROUP_ROUTE_RELATION_INDEX2);
			db.execSQL(CREATE_PROVINCE_TABLE);
			db.execSQL(CREATE_PROVINCE_INDEX);
			// A new database is built at the version-1 layout and then passed through every
			// upgrade step, so fresh installs get the same columns as upgraded ones.
			onUpgrade(db, 1, DATABASE_VERSION);
		}
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w("ChinaWalking", "Upgrading database from version " + oldVersion + " to " + newVersion);
			
			// loop is the first version still to apply. Coming from version 1 the version-2 step
			// runs; coming from version 2 nothing runs.
			int loop = oldVersion + 1;
			// Version 2 adds the route columns that the six-argument editRoute writes.
			if (loop <= 2) {
				db.execSQL("ALTER TABLE " + ROUTE_TABLE_NAME + " ADD COLUMN stopSeconds INTEGER default 0");
				db.execSQL("ALTER TABLE " + ROUTE_TABLE_NAME + " ADD COLUMN speedExceed INTEGER default 0");
				db.execSQL("ALTER TABLE " + ROUTE_TABLE_NAME + " ADD COLUMN altitudeExceed INTEGER default 0");
			}
		}
	}
	
	
	
	/*************************************************************************
     *                  methods of operation position
     *************************************************************************
	*/
	public long savePosition(BDLocation location, long locationTime) {
		// Saves one fix keyed by the caller's time. Missing altitude, speed or accuracy is stored
		// as GP.VALUE_FOR_NO_VALUE, while bearing is always stored as given.
		ContentValues cv = new ContentValues();
		cv.put("lat", location.getLatitude());
        cv.put("lng", location.getLongitude());
        cv.put("alt", location.hasAltitude() ? location.getAltitude() : GP.VALUE_FOR_NO_VALUE);
        cv.put("speed", location.hasSpeed() ? location.getSpeed() : GP.VALUE_FOR_NO_VALUE);
        cv.put("bearing", location.getDirection());
        cv.put("accuracy", location.hasRadius() ? location.getRadius() : GP.VALUE_FOR_NO_VALUE);
        cv.put("positionTime", locationTime);
        long lRowId = -9;
        try {
        	// With CONFLICT_IGNORE, a fix whose positionTime already exists leaves the old row in
        	// place and Android returns -1. The catch turns any SQL failure into -9, so callers
        	// can tell a skipped repeat from an error.
        	lRowId = mSQLiteDatabase.insertWithOnConflict(POSITION_TABLE_NAME, "_id", cv, SQLiteDatabase.CONFLICT_IGNORE);
		} catch (SQLException e) {
			Log.e("ChinaWalking","Exception of savePosition:" + e.toString());
			lRowId = -9;
		}
        return lRowId;
	}
	
	/**
	 * Reads the route's time window and speed threshold. For an unknown id all three stay 0, and
	 * the call below then returns an empty list without querying positions.
	 */
	public ArrayList<LatLng> getLatLngsById(long lRouteId) {
		Cursor cursor = null;
		long lBeginTime = 0L;
		long lEndTime = 0L;
		int iThreshold = 0;
		cursor = mSQLiteDatabase.query(ROUTE_TABLE_NAME, 
									new String[] {"beginTime","endTime","speedThreshold"}, 
									" _id=" + lRouteId, 
									null, null, null, null);
		if (cursor.moveToNext()) {
			lBeginTime = cursor.getLong(0);
			lEndTime = cursor.getLong(1);
			iThreshold = cursor.getInt(2);
		}
		cursor.close();

		return getLatLngsByTime(lRouteId, lBeginTime, lEndTime, iThreshold);
	}
	/**
	 * Rebuilds the route polyline from stored fixes and recomputes its distance, max and average
	 * speed, saving them to the route row. It also publishes altitude totals through
	 * MyApplication's static fields.
	 */
	private ArrayList<LatLng> getLatLngsByTime(long lRouteId, long lBeginTime, long lEndTime, int iSpeedThreshold) {
		Cursor cursor = null;
		ArrayList<LatLng> alLatLng = new ArrayList<LatLng>();
		
		float lastlat = 0;
		float lastlng = 0;
		int iloop = 0;
		float distance = 0;
		long lasttime = 0;
		long thistime = 0;
		float speed = 0;
		float realspeed = 0;
		float totaldistance = 0;
		
		float maxspeed = 0;
		float averagespeed = 0;
		float maxrealspeed = 0;
		
		float alt = -9999;
		float lastalt = 0;
		float initialalt = -9999;
		float maxalt = -9999;
		float minalt = 9999;
		float upalt = 0;
		float downalt = 0;
		
		// Times of 1000 or less mean the time was never set, because route time columns default to
		// 0. Without a valid end the window stays open, which covers a route that is still
		// recording.
		if (lBeginTime > 1000) {
			StringBuilder sbCondition = new StringBuilder(100);
			sbCondition.append(" positionTime>=" + lBeginTime);
			if (lEndTime > 1000) {
				sbCondition.append(" and positionTime<=" + lEndTime);		
			}
			// A first, coarse filter on the speed stored with each fix. The pairwise speed check
			// below then filters on speed computed from position and time.
			if (iSpeedThreshold > 0) {
				sbCondition.append(" and speed<=" + iSpeedThreshold);		
			}
			cursor = mSQLiteDatabase.query(POSITION_TABLE_NAME, 
					new String[] {"_id","lat","lng","positionTime","speed","alt"}, 
					sbCondition.toString(),
					null, null, null, " positionTime ASC ");
		
			iloop = 0;
			while (cursor.moveToNext()) {
				float lat = cursor.getFloat(1);
				float lng = cursor.getFloat(2);
				thistime = cursor.getLong(3);
				realspeed = cursor.getFloat(4);
				if (realspeed > maxrealspeed) {
					maxrealspeed = realspeed;
				}
				alt = cursor.getFloat(5);
				// Skips fixes whose altitude is the -9999 default. Example: altitudes 100, 105,
				// 103 give initial 100, up 5, down 2, max 105 and min 100.
				if (alt > -9999) {
					if (initialalt == -9999) {
						initialalt = alt;
					} else {
						if (alt >= lastalt) {
							upalt = upalt + (alt - lastalt);
						} else {
							downalt = downalt + (lastalt - alt);
						}
					}
					lastalt = alt;
					if (alt > maxalt) {
						maxalt = alt;
					}
					if (alt < minalt) {
						minalt = alt;
					}
				}
				
				// The first row is always kept and becomes the reference point for the speed check
				// of the next row.
				switch (iloop) {
				case 0:
					alLatLng.add(new LatLng(lat, lng));
					lastlat = lat;
					lastlng = lng;
					lasttime = thistime;
					break;
				default:
					distance = GP.computeDistanceFromGoogle(lastlat, lastlng, lat, lng);
					// Speed is measured from the last kept fix, not from the row just before.
					// Example: a distance of 10 over 2000 ms gives 3600*10/2000 = 18, which is
					// dropped under a threshold of 15 and kept under 20.
					speed = 3600 * distance / (thistime - lasttime);	//km/h
					// A threshold of 0 turns filtering off. A dropped fix leaves the reference
					// point unchanged, so a single outlier does not pull the next distance off
					// course.
					if (speed < iSpeedThreshold || iSpeedThreshold == 0) {	//with speed filtering, ignore some location data
						totaldistance += distance;
						alLatLng.add(new LatLng(lat, lng));
						lastlat = lat;
						lastlng = lng;	
						lasttime = thistime;
						
						if (speed > maxspeed) {
							maxspeed = speed;
						}
					}
				}
				iloop++;
			}
			if (cursor != null) {
				Log.d("ChinaWalking","all locations' number:" + cursor.getCount());
				cursor.close();
			}
			
			// The average divides the filtered distance by the whole route window, pauses
			// included. Example: 5000 over 1,800,000 ms gives 3600*5000/1800000 = 10.
			if (lEndTime > lBeginTime) {	//a route still recording has no end time yet
				averagespeed = 3600 * totaldistance / (lEndTime - lBeginTime);
			}
			
			// The max speed written here is the largest speed stored with any row read, including
			// rows the pairwise check dropped, not the largest computed speed.
			saveRouteDistanceAndMaxAverageSpeed(lRouteId, totaldistance, maxrealspeed, averagespeed);	
		}
		// Assigned even when no query ran, in which case the sentinels remain: initial and max
		// -9999, min 9999, up and down 0.
		MyApplication.initialAltitude = initialalt;
		MyApplication.maxAltitude = maxalt;
		MyApplication.minAltitude = minalt;
		MyApplication.upAltitude = upalt;
		MyApplication.downAltitude = downalt;
		
		return alLatLng;
	}
	
	/**
	 * Returns every fix in the window in time order, with no speed filtering and no writes back.
	 */
	public ArrayList<LatLng> getLatLngsByTime(long lBeginTime, long lEndTime) {
		Cursor cursor = null;
		ArrayList<LatLng> alLatLng = new ArrayList<LatLng>();
		if (lBeginTime > 1000) {
			StringBuilder sbCondition = new StringBuilder(100);
			sbCondition.append(" positionTime>=" + lBeginTime);
			if (lEndTime > 1000) {
				sbCondition.append(" and positionTime<=" + lEndTime);		
			}
			cursor = mSQLiteDatabase.query(POSITION_TABLE_NAME, 
					new String[] {"_id","lat","lng","positionTime"}, 
					sbCondition.toString(),
					null, null, null, " positionTime ASC ");
		
			while (cursor.moveToNext()) {
				alLatLng.add(new LatLng(cursor.getFloat(1), cursor.getFloat(2)));
			}
			cursor.close();	
		}
		
		return alLatLng;
	}
	
	/**
	 * Returns full fixes with the pairwise computed-speed filter but no SQL filter on stored
	 * speed. It returns an empty list when the database is closed or the start time is unset.
	 */
	public List<LocationBean> getPositionsByTime(long lBeginTime, long lEndTime, int iSpeedThreshold) {
		Cursor cursor = null;
		List<LocationBean> listPositions = new ArrayList<LocationBean>();
		if (mSQLiteDatabase == null || !mSQLiteDatabase.isOpen()) {
			return listPositions;
		}
		if (lBeginTime > 1000) {
			StringBuilder sbCondition = new StringBuilder(100);
			sbCondition.append(" positionTime>=" + lBeginTime);
			if (lEndTime > 1000) {
				sbCondition.append(" and positionTime<=" + lEndTime);		
			}
			cursor = mSQLiteDatabase.query(POSITION_TABLE_NAME,
					new String[] {"_id","lat","lng","alt","speed","bearing","accuracy","positionTime"}, 
					sbCondition.toString(),
					null, null, null, " positionTime ASC ");
			int iLoop = 0;
			double lastLat = 0;
			double lastLng = 0;
			double lat = 0;
			double lng = 0;
			long lastTime = 0;
			long thisTime = 0;
			float speed = 0;
			float distance = 0;
			LocationBean position = null;
			while (cursor.moveToNext()) {
				lat = cursor.getDouble(1);
				lng = cursor.getDouble(2);
				thisTime = cursor.getLong(7);
				position = new LocationBean(lat, lng, cursor.getDouble(3), cursor.getFloat(4), cursor.getFloat(5), cursor.getFloat(6), cursor.getLong(7));
				switch (iLoop) {
				case 0:
					listPositions.add(position);
					lastLat = lat;
					lastLng = lng;
					lastTime = thisTime;
					break;
				default:
					distance = GP.computeDistanceFromGoogle(lastLat, lastLng, lat, lng);
					speed = 3600 * distance / (thisTime - lastTime);	//km/h
					if (speed < iSpeedThreshold || iSpeedThreshold == 0) {	//with speed filtering, ignore some location data
						listPositions.add(position);
						lastLat = lat;
						lastLng = lng;	
						lastTime = thisTime;
					}
				}
				iLoop++;
			}
			cursor.close();	
		}
		
		return listPositions;
	}
	
	/**
	 * Returns the earliest fix at or after lBeginTime, or -999 for both values when the database
	 * is closed or no fix matches. Unlike the other readers, it applies no 1000 guard to the start
	 * time.
	 */
	public LatLngBean getFirstLatLngByTime(long lBeginTime, long lEndTime) {
		Cursor cursor = null;
		double lat = -999;
		double lng = -999;
		if (mSQLiteDatabase == null || !mSQLiteDatabase.isOpen()) {
			return new LatLngBean(lat, lng);
		}
		StringBuilder sbCondition = new StringBuilder(100);
		sbCondition.append(" positionTime>=" + lBeginTime);
		if (lEndTime > 1000) {
			sbCondition.append(" and positionTime<=" + lEndTime);		
		}
		cursor = mSQLiteDatabase.query(POSITION_TABLE_NAME,
				new String[] {"_id","lat","lng","alt","speed","bearing","accuracy","positionTime"}, 
				sbCondition.toString(),
				null, null, null, " positionTime ASC ");
		if (cursor.moveToNext()) {
			lat = cursor.getDouble(1);
			lng = cursor.getDouble(2);
		}
		cursor.close();	
		
		
		return new LatLngBean(lat, lng);
	}
	
	/**
	 * Gives each photo the position nearest in time to its takeTime, changing the beans in place.
	 * The single pass assumes the list is sorted by takeTime in ascending order, matching the
	 * ascending position order.
	 */
	public void setPositionToPhotos(long lBeginTime, long lEndTime, ArrayList<PhotoBean> listPhoto) {
		if (listPhoto == null || listPhoto.size() < 1 || lBeginTime <= 1000) {
			return;
		}
		Cursor cursor = null;
		StringBuilder sbCondition = new StringBuilder(100);
		sbCondition.append(" positionTime>=" + lBeginTime);
		if (lEndTime > 1000) {
			sbCondition.append(" and positionTime<=" + lEndTime);		
		}
		cursor = mSQLiteDatabase.query(POSITION_TABLE_NAME,
				new String[] {"_id","lat","lng","positionTime"}, 
				sbCondition.toString(),
				null, null, null, " positionTime ASC ");
		
		long lLastPositionTime = 0L;
		long lThisPositionTime = 0L;
		double lastLat = 0;
		double lastLng = 0;
		int iPhotoNumber = 0;
		PhotoBean thisPhoto = listPhoto.get(iPhotoNumber);
		long lPhotoTime = thisPhoto.getTakeTime();
		
		while (cursor.moveToNext()) {
			lThisPositionTime = cursor.getLong(3);
			// Keeps moving the earlier candidate forward while fixes are still before the photo.
			// The very first row is always taken as that candidate.
			if (lLastPositionTime == 0L || lThisPositionTime < lPhotoTime) {
				lLastPositionTime = lThisPositionTime;
				lastLat = cursor.getDouble(1);
				lastLng = cursor.getDouble(2);
			} else {
				
				// At the first fix at or after the photo time, the nearer of the two fixes wins,
				// and a tie goes to the earlier one. Example: fixes at 100 and 200 with a photo at
				// 180 compare 80 with 20 and take the fix at 200.
				if (Math.abs(lPhotoTime - lLastPositionTime) > Math.abs(lPhotoTime - lThisPositionTime)) {
					thisPhoto.setLatitude(cursor.getDouble(1));
					thisPhoto.setLongitude(cursor.getDouble(2));
				} else {
					thisPhoto.setLatitude(lastLat);
					thisPhoto.setLongitude(lastLng);
				}

				iPhotoNumber++;
				if (iPhotoNumber == listPhoto.size()) {
					break;
				}
				thisPhoto = listPhoto.get(iPhotoNumber);
				lPhotoTime = thisPhoto.getTakeTime();
				
				// After a photo is placed, the current fix becomes the earlier candidate for the
				// next photo. Comparison for that photo starts from the next row.
				lLastPositionTime = lThisPositionTime;
				lastLat = cursor.getDouble(1);
				lastLng = cursor.getDouble(2);
			}
		}
		cursor.close();	
		
		// Photos taken after the last fix get the last position read. If no fix matched at all,
		// they get 0,0.
		while (iPhotoNumber < listPhoto.size()) {
			thisPhoto = listPhoto.get(iPhotoNumber);
			thisPhoto.setLatitude(lastLat);
			thisPhoto.setLongitude(lastLng);
			iPhotoNumber++;
		}
	}
	
	/**
	 * Builds direction arrows along a route. The first kept fix always gets an arrow, then one
	 * more each time at least the arrow interval has passed since the last arrow. Each arrow
	 * carries the distance covered so far.
	 */
	public ArrayList<Arrow> getArrowsById(long lRouteId) {
		Cursor cursor = null;
		long lBeginTime = 0L;
		long lEndTime = 0L;
		int iArrowFrequency = 0;
		int iSpeedThreshold = 0;
		cursor = mSQLiteDatabase.query(ROUTE_TABLE_NAME, 
									new String[] {"beginTime","endTime","arrowFrequency","speedThreshold"}, 
									" _id=" + lRouteId, 
									null, null, null, null);
		if (cursor.moveToNext()) {
			lBeginTime = cursor.getLong(0);
			lEndTime = cursor.getLong(1);
			iArrowFrequency = cursor.getInt(2);
			iSpeedThreshold = cursor.getInt(3);
		}
		cursor.close();
		
		// arrowFrequency is stored in seconds. Example: 30 becomes 30000 ms, and 0 or less falls
		// back to ARROW_INTERVAL_MS.
		iArrowFrequency = iArrowFrequency * 1000;
		if (iArrowFrequency <= 0) {
			iArrowFrequency = ARROW_INTERVAL_MS;
		}
		long lArrowTime = 0L;
		
		ArrayList<Arrow> alArrow = new ArrayList<Arrow>();
		
		float lastlat = 0;
		float lastlng = 0;
		int iloop = 0;
		float distance = 0;
		long lasttime = 0;
		long thistime = 0;
		float speed = 0;
		float totaldistance = 0;
		
		if (lBeginTime > 1000) {
			StringBuilder sbCondition = new StringBuilder(100);
			sbCondition.append(" positionTime>=" + lBeginTime);
			if (lEndTime > 1000) {
				sbCondition.append(" and positionTime<=" + lEndTime);		
			}
			cursor = mSQLiteDatabase.query(POSITION_TABLE_NAME, 
					new String[] {"_id","lat","lng","bearing","speed","accuracy","positionTime"}, 
					sbCondition.toString(),
					null, null, null, " positionTime ASC ");
		
			iloop = 0;
			while (cursor.moveToNext()) {
				float lat = cursor.getFloat(1);
				float lng = cursor.getFloat(2);
				float bearing = cursor.getFloat(3);
				float realspeed = cursor.getFloat(4);
				float accuracy = cursor.getFloat(5);
				thistime = cursor.getLong(6);
				
				switch (iloop) {
				case 0:
					alArrow.add(new Arrow(lat, lng, bearing, realspeed, accuracy, thistime, totaldistance));
					lArrowTime = thistime;
					lastlat = lat;
					lastlng = lng;
					lasttime = thistime;
					break;
				default:
					distance = GP.computeDistanceFromGoogle(lastlat, lastlng, lat, lng);
					speed = 3600 * distance / (thistime - lasttime);	//km/h
					// Same computed-speed filter as the polyline readers, but with no SQL filter
					// on stored speed, so arrows can be drawn from fixes that getLatLngsById
					// drops.
					if (speed < iSpeedThreshold || iSpeedThreshold == 0) {	//with speed filtering, ignore some location data
						totaldistance += distance;
						// Example: with 30000 ms spacing and kept fixes at 0, 10 s, 25 s and 31 s,
						// arrows fall at 0 and 31 s.
						if ((thistime - lArrowTime) >= iArrowFrequency) {
							alArrow.add(new Arrow(lat, lng, bearing, realspeed, accuracy, thistime, totaldistance));	
							lArrowTime = thistime;
						}
						lastlat = lat;
						lastlng = lng;	
						lasttime = thistime;
					}
				}
				iloop++;
			}
			cursor.close();
		}
		
		
		return alArrow;
	}

	/**
	 * Returns the raw cursor of speed, time and altitude for charts, and the caller must close it.
	 * It returns null when the start time is 1000 or less.
	 */
	public Cursor getRouteSpeedsByTime(long lBeginTime, long lEndTime) {
		Cursor cursor = null;
		if (lBeginTime > 1000) {
			String strCondition = " positionTime>=" + lBeginTime;
			if (lEndTime > 1000) {
				strCondition += " and positionTime<=" + lEndTime;		
			}
			cursor = mSQLiteDatabase.query(POSITION_TABLE_NAME, 
					new String[] {"speed","positionTime","alt"}, 
					strCondition,
					null, null, null, " positionTime ASC ");
		}
		return cursor;
	}
	
	public int getLatLngsNumber(long lBeginTime) {
		Cursor cursor = null;
		int iNumber = -1;
		if (lBeginTime > 1000) {
			// Counts every fix from lBeginTime onward with no upper bound. It returns -1 when the
			// start time is unset.
			cursor = mSQLiteDatabase.query(POSITION_TABLE_NAME, 
					new String[] {"count(*)"}, 
					" positionTime>=" + lBeginTime,
					null, null, null, null);
			if (cursor.moveToNext()) {
				iNumber = cursor.getInt(0);
			}
			cursor.close();
		}
		return iNumber;
	}
	
	
	
	
	
	/*************************************************************************
     *                  methods of operation Routes
     *************************************************************************
	*/
	public long saveRoute(long lRouteBeginTime, String strRouteName) {
		// Creates an in-progress route holding only name and start time. endTime stays 0 until
		// saveRouteInfo sets it, so the route lists that need endTime>1000 leave it out until
		// then.
		ContentValues cv = new ContentValues();
        cv.put("routeName", strRouteName);
        cv.put("beginTime", lRouteBeginTime);
        Log.d("ChinaWalking","The route begin:" + new Timestamp(lRouteBeginTime).toString());
        return mSQLiteDatabase.insert(ROUTE_TABLE_NAME, "_id", cv);
	}
	
	public long saveRoutePause(long lRouteId, long lFromTime, long lToTime) {
		ContentValues cv = new ContentValues();
		cv.put("routeId", lRouteId);
		cv.put("fromTime", lFromTime);
		cv.put("toTime", lToTime);
		// Returns the new row id, or -1 if the insert fails.
		return mSQLiteDatabase.insert(ROUTEPAUSE_TABLE_NAME, "_id", cv);
	}
	
	public void saveRouteCountry(long lRouteId, String strCountry, String strProvince, String strCity) {
		ContentValues cv = new ContentValues();
        cv.put("country", strCountry);
        cv.put("province", strProvince);
        cv.put("city", strCity);
        // Updates place fields only. An unknown id updates nothing and gives no sign of it.
        mSQLiteDatabase.update(ROUTE_TABLE_NAME, cv, "_id=" + lRouteId, null);
        Log.d("ChinaWalking","The route's country saved:" + strCountry + "," + strProvince + "," + strCity);
	}
	
	public void saveRouteInfo(long lRouteId, String strRouteName, String strRouteDesc, int iRouteType, 
			long lDuration, float fDistance, float fAverageSpeed, float fMaxSpeed, String points) {
		ContentValues cv = new ContentValues();
        cv.put("routeName", strRouteName);
        cv.put("routeDesc", strRouteDesc);
        cv.put("routeType", iRouteType);
        // The end time is the clock at the moment of saving, not a value from the caller.
        cv.put("endTime", System.currentTimeMillis());
        cv.put("duration", lDuration);
        cv.put("distance", fDistance);
        cv.put("averageSpeed", fAverageSpeed);
        cv.put("maxSpeed", fMaxSpeed);
        cv.put("points", points);
        // Derives the saved filter threshold from the max speed. Example: a max of 12.7 stores
        // (int)14.7 = 14. At 0.5 or below the existing threshold is kept.
        if (fMaxSpeed > 0.5f) {
        	cv.put("speedThreshold", (int) (fMaxSpeed + 2));
        }
        mSQLiteDatabase.update(ROUTE_TABLE_NAME, cv, "_id=" + lRouteId, null);
        Log.d("ChinaWalking","The route(" + strRouteName + ") has been saved!");
	}
	
	public void saveRouteDistanceAndMaxAverageSpeed(long lRouteId, float fDistance, float fMaxSpeed, float fAverageSpeed) {
		// Also updates the shared in-memory route, creating one if none exists, so screens reading
		// MyApplication.currentMyRoute see the same figures as the row.
		if (MyApplication.currentMyRoute == null) {
			MyApplication.currentMyRoute = new MyRouteBean();
		}
		MyApplication.currentMyRoute.setDistance(fDistance);
		MyApplication.currentMyRoute.setMaxSpeed(fMaxSpeed);
		MyApplication.currentMyRoute.setAverageSpeed(fAverageSpeed);
		ContentValues cv = new ContentValues();
        cv.put("distance", fDistance);
        cv.put("maxSpeed", fMaxSpeed);
        cv.put("averageSpeed", fAverageSpeed);
        mSQLiteDatabase.update(ROUTE_TABLE_NAME, cv, "_id=" + lRouteId, null);
	}
	
	public void deleteRoute(long lRouteId) {
		// Only the route and its pause rows are removed. Fixes in tPosition and markers stay,
		// because they link to a route only through time.
		mSQLiteDatabase.delete(ROUTE_TABLE_NAME, "_id=" + lRouteId, null);
		mSQLiteDatabase.delete(ROUTEPAUSE_TABLE_NAME, " routeId=" + lRouteId, null);
	}
	
	/**
	 * Renames the route and, when a new time window is given, recomputes its totals from the fixes
	 * in that window with the same computed-speed filter as the polyline reader.
	 */
	public void editRouteInfo(long lRouteId, String strRouteName, String strRouteDesc, int iRouteType, 
			long lstart, long lend, int iSpeedThreshold) {
		Cursor cursor = null;
		
		float lastlat = 0;
		float lastlng = 0;
		int iloop = 0;
		float distance = 0;
		long lasttime = 0;
		long thistime = 0;
		float speed = 0;
		float realspeed = 0;
		float totaldistance = 0;
		
		float maxspeed = 0;
		float averagespeed = 0;
		float maxrealspeed = 0;
		
		// Totals are recomputed only for a valid, increasing window. If both times are non-zero
		// but not increasing, the times below are still written, with zero distance and speeds and
		// a non-positive duration.
		if (lstart != 0 && lend != 0 && lstart < lend) {
			StringBuilder sbCondition = new StringBuilder(100);
			sbCondition.append(" positionTime>=" + lstart);
			sbCondition.append(" and positionTime<=" + lend);
	
			cursor = mSQLiteDatabase.query(POSITION_TABLE_NAME, 
					new String[] {"_id","lat","lng","positionTime","speed"}, 
					sbCondition.toString(),
					null, null, null, " positionTime ASC ");
		
			iloop = 0;
			Log.d("ChinaWalking","Total:" + cursor.getCount());
			while (cursor.moveToNext()) {
				float lat = cursor.getFloat(1);
				float lng = cursor.getFloat(2);
				thistime = cursor.getLong(3);
				realspeed = cursor.getFloat(4);
				// As in getLatLngsByTime, the max speed saved is the largest stored speed of any
				// row read, filtered or not.
				if (realspeed > maxrealspeed) {
					maxrealspeed = realspeed;
				}
				switch (iloop) {
				case 0:
					lastlat = lat;
					lastlng = lng;
					lasttime = thistime;
					break;
				default:
					distance = GP.computeDistanceFromGoogle(lastlat, lastlng, lat, lng);
					speed = 3600 * distance / (thistime - lasttime);	//km/h
					if (speed < iSpeedThreshold || iSpeedThreshold == 0) {	//with speed filtering, ignore some location data
						totaldistance += distance;
						lastlat = lat;
						lastlng = lng;	
						lasttime = thistime;
						
						if (speed > maxspeed) {
							maxspeed = speed;
						}
					}
				}
				iloop++;
			}
			if (cursor != null) {
				cursor.close();
			}
			
			averagespeed = 3600 * totaldistance / (lend - lstart);	
		}
		
		ContentValues cv = new ContentValues();
        cv.put("routeName", strRouteName);
        cv.put("routeDesc", strRouteDesc);
        cv.put("routeType", iRouteType);
        // Begin and end are replaced only when both are non-zero. Otherwise only name, description
        // and type change.
        if (lstart != 0 && lend != 0) {
        	cv.put("beginTime", lstart);
        	cv.put("endTime", lend);
            cv.put("duration", lend - lstart);
            cv.put("distance", totaldistance);
            cv.put("averageSpeed", averagespeed);
            cv.put("maxSpeed", maxrealspeed);
        }
        mSQLiteDatabase.update(ROUTE_TABLE_NAME, cv, "_id=" + lRouteId, null);
	}
	
	/**
	 * Writes only the display settings read back by getLatLngsById and getArrowsById.
	 */
	public void editRoute(long lRouteId, int iFrequency, int iThreshold) {
		ContentValues cv = new ContentValues();
		cv.put("arrowFrequency", iFrequency);
		cv.put("speedThreshold", iThreshold);
        mSQLiteDatabase.update(ROUTE_TABLE_NAME, cv, "_id=" + lRouteId, null);
	}
	
	/**
	 * Writes the three columns added by the version-2 upgrade, so it depends on onUpgrade having
	 * run.
	 */
	public void editRoute(long lRouteId, int iFrequency, int iThreshold, int iStopSeconds, int iSpeedExceed, int iAltitudeExceed) {
		ContentValues cv = new ContentValues();
		cv.put("arrowFrequency", iFrequency);
		cv.put("speedThreshold", iThreshold);
		cv.put("stopSeconds", iStopSeconds);
		cv.put("speedExceed", iSpeedExceed);
		cv.put("altitudeExceed", iAltitudeExceed);
        mSQLiteDatabase.update(ROUTE_TABLE_NAME, cv, "_id=" + lRouteId, null);
	}
	
	public void editRouteDriveId(long lRouteId, String strDriveId) {
		ContentValues cv = new ContentValues();
		cv.put("driveId", strDriveId);
        mSQLiteDatabase.update(ROUTE_TABLE_NAME, cv, "_id=" + lRouteId, null);
	}
	
	/**
	 * Returns null when no route has this id. The photo count argument is fixed at 0 here, unlike
	 * in getRoutesAndPhotos.
	 */
	public MyRouteBean getMyRouteById(long lRouteId) {
		MyRouteBean route = null;
		Cursor cursorRoute = mSQLiteDatabase.query(ROUTE_TABLE_NAME, 
				new String[] {"_id","srid","routeName","routeDesc","routeType","beginTime","endTime",
				"duration","distance","averageSpeed","maxSpeed","arrowFrequency","speedThreshold",
				"country","province","city"}, 
				"_id=" + lRouteId,
				null, null, null, null);
		if (cursorRoute.moveToNext()) {
			route = new MyRouteBean(cursorRoute.getLong(0), 
					cursorRoute.getLong(1), 
					cursorRoute.getString(2), 
					cursorRoute.getString(3), 
					cursorRoute.getInt(4), 
					cursorRoute.getLong(5), 
					cursorRoute.getLong(6), 
					cursorRoute.getLong(7), 
					cursorRoute.getFloat(8), 
					cursorRoute.getFloat(9), 
					cursorRoute.getFloat(10),
					0,
					cursorRoute.getInt(11), 
					cursorRoute.getInt(12), 
					cursorRoute.getString(13), 
					cursorRoute.getString(14), 
					cursorRoute.getString(15));
		}
		cursorRoute.close();
		return route;
	}
	
	public List<MyRouteBean> getRoutesFromLastSyncTime(long fromTime) {
		List<MyRouteBean> listRoute = new ArrayList<MyRouteBean>();
		// Only finished routes that started strictly after fromTime, newest first.
		// getCountOfRoutesToSync uses the same condition, so the count and this list agree.
		Cursor cursorRoute = mSQLiteDatabase.query(ROUTE_TABLE_NAME, 
				new String[] {"_id","srid","routeName","routeDesc","routeType","beginTime","endTime",
				"duration","distance","averageSpeed","maxSpeed","arrowFrequency","speedThreshold",
				"country","province","city"}, 
				" beginTime>" + fromTime + " and endTime>1000",
				null, null, null, " beginTime DESC ");
		while (cursorRoute.moveToNext()) {
			listRoute.add(new MyRouteBean(
					cursorRoute.getLong(0), 
					cursorRoute.getLong(1), 
					cursorRoute.getString(2), 
					cursorRoute.getString(3), 
					cursorRoute.getInt(4), 
					cursorRoute.getLong(5), 
					cursorRoute.getLong(6), 
					cursorRoute.getLong(7), 
					cursorRoute.getFloat(8), 
					cursorRoute.getFloat(9), 
					cursorRoute.getFloat(10),
					0,
					cursorRoute.getInt(11), 
					cursorRoute.getInt(12), 
					cursorRoute.getString(13), 
					cursorRoute.getString(14), 
					cursorRoute.getString(15)
					));
		}
		cursorRoute.close();
		return listRoute;
	}
	
	public int getCountOfRoutesToSync(long fromTime) {
		// Counts the rows getRoutesFromLastSyncTime would return without building the beans.
		Cursor cursorRoute = mSQLiteDatabase.query(ROUTE_TABLE_NAME, 
				new String[] {"_id"},
				" beginTime>" + fromTime + " and endTime>1000",
				null, null, null, null);
		int count = cursorRoute.getCount();
		if (cursorRoute != null) {
			cursorRoute.close();
		}
		return count;
	}
	
	public boolean existsDriveId(String strDriveId) {
		// The drive id is bound as a parameter. The method returns true when any route already
		// holds it.
		Cursor cursorRoute = mSQLiteDatabase.query(ROUTE_TABLE_NAME, 
				new String[] {"_id","routeName"},
				" driveId=?",
				new String[] {String.valueOf(strDriveId)}, null, null, null);
		int count = cursorRoute.getCount();
		cursorRoute.close();
		return count > 0;
	}
	
	public ArrayList<MyRouteBean> getRoutesAndPhotos(int iTotals) {
		Cursor cursorRoute = null;
		ArrayList<MyRouteBean> listRoute = new ArrayList<MyRouteBean>();
		
		ContentResolver contentResolver = mContext.getContentResolver();
		long lBeginTime = 0L;
		long lEndTime = 0L;
		int iPhotoNumber = 0;
		
    	// Loads at most iTotals finished routes, newest first. For each route it asks
    	// GP.getNumberOfPhotoes for the photos taken inside its window, so there is one
    	// content-resolver call per route.
    	cursorRoute = mSQLiteDatabase.query(ROUTE_TABLE_NAME, 
				new String[] {"_id","srid","routeName","routeDesc","routeType","beginTime","endTime",
				"duration","distance","averageSpeed","maxSpeed","arrowFrequency","speedThreshold",
				"country","province","city"},
				" endTime>1000", 
				null, null, null, " beginTime DESC ", String.valueOf(iTotals));
		while (cursorRoute.moveToNext()) {
			lBeginTime = cursorRoute.getLong(5);
			lEndTime = cursorRoute.getLong(6);
			iPhotoNumber = GP.getNumberOfPhotoes(contentResolver, lBeginTime, lEndTime);
			listRoute.add(new MyRouteBean(
					cursorRoute.getLong(0), 
					cursorRoute.getLong(1), 
					cursorRoute.getString(2), 
					cursorRoute.getString(3), 
					cursorRoute.getInt(4), 
					lBeginTime, 
					lEndTime, 
					cursorRoute.getLong(7), 
					cursorRoute.getFloat(8), 
					cursorRoute.getFloat(9), 
					cursorRoute.getFloat(10),
					iPhotoNumber,
					cursorRoute.getInt(11), 
					cursorRoute.getInt(12), 
					cursorRoute.getString(13), 
					cursorRoute.getString(14), 
					cursorRoute.getString(15)));
		}
		cursorRoute.close();
    	
        return listRoute;
	}
    
    
    
	/*************************************************************************
     *                  methods of operation Markers
     *************************************************************************
	*/
	public long saveMarker(long ltime, double lat, double lng, 
			String strDesc, int iColor) {
        
        // makeTime comes from the clock at insert time. It is also what ties the marker to
        // whichever route's window contains it.
        ContentValues cv = new ContentValues();
        cv.put("lat", lat);
        cv.put("lng", lng);
        cv.put("color", iColor);
        cv.put("makeTime", System.currentTimeMillis());
        cv.put("desc", strDesc);
        return mSQLiteDatabase.insert(MARKER_TABLE_NAME, "_id", cv);
	}
	
	/**
	 * Builds the marker JSON by hand for routes in the half-open range [fromTime, toTime), newest
	 * first. Items are separated by commas, so an empty range yields {"data":[]}.
	 */
	public String getMarkers(long fromTime, long toTime) {
		Cursor cursor = null;
		StringBuilder sbResult = new StringBuilder(1000);
		sbResult.append("{\"data\":[");
		
		cursor = mSQLiteDatabase.query(MARKER_TABLE_NAME, 
				new String[] {"_id", "lat", "lng", "desc", "makeTime", "color"}, 
				" makeTime>=" + fromTime + " and makeTime<" + toTime + " ", 
				null, null, null, " makeTime DESC ");
		int iLoop = 0;
		while(cursor.moveToNext()) {
			if (iLoop > 0) {
				sbResult = sbResult.append(",");
			}
			// The ll field repeats the same lat,lng pair twice, so it holds four numbers.
			sbResult = sbResult.append("{")
					.append("\"ll\":\"" + cursor.getFloat(1) + "," 
							+ cursor.getFloat(2) + ","
							+ cursor.getFloat(1) + ","
							+ cursor.getFloat(2) + "\",")
					.append("\"d\":" + JSON.toJSONString(cursor.getString(3)) + ",")
					.append("\"t\":" + cursor.getLong(4) + ",")
					.append("\"i\":" + cursor.getLong(0) + ",")
					.append("\"c\":" + cursor.getInt(5))
					.append("}");
			iLoop++;
		}
		sbResult = sbResult.append("]}");
		cursor.close();

		return sbResult.toString();
	}
	
	public ArrayList<MarkerBean> getMarkersOfMyRoute(long fromTime, long toTime) {
		Cursor cursor = null;
		ArrayList<MarkerBean> listMarker = new ArrayList<MarkerBean>();
		
		// Same half-open range as getMarkers, returned as beans in ascending time order.
		cursor = mSQLiteDatabase.query(MARKER_TABLE_NAME, 
				new String[] {"_id", "lat", "lng", "desc", "color", "makeTime"}, 
				" makeTime>=" + fromTime + " and makeTime<" + toTime + " ", 
				null, null, null, " makeTime ASC ");
		while (cursor.moveToNext()) {
			listMarker.add(new MarkerBean(
					cursor.getLong(0), 
					cursor.getDouble(1), 
					cursor.getDouble(2), 
					cursor.getString(3),
					"", 
					cursor.getInt(4), 
					cursor.getLong(5)));
		}
		cursor.close();

		return listMarker;
	}
	
	public int deleteMarker(long mid) {
		// Returns the number of rows removed, which is 0 for an unknown id.
		return mSQLiteDatabase.delete(MARKER_TABLE_NAME, 
				" _id=" + mid, 
				null);
	}
	
	public int editMarker(long mid, String snew, int iColor) {
		ContentValues cv = new ContentValues();
		cv.put("desc", snew);
		cv.put("color", iColor);
		// Returns the number of rows changed. Only description and color change; position and time
		// stay.
		return mSQLiteDatabase.update(MARKER_TABLE_NAME, 
				cv,
				" _id=" + mid, 
				null);
	}
	
	
	/*************************************************************************
     *               methods of operation Address
     *************************************************************************
	*/
	public long insertAddress(String city, String address) {
		ContentValues values = new ContentValues();
		values.put("city", city);
		values.put("address", address);
		values.put("makeTime", System.currentTimeMillis());
		// Because of the unique (city,address) index, a repeat pair is not inserted and Android's
		// insert returns -1.
		return mSQLiteDatabase.insert(ADDRESS_TABLE_NAME, "_id", values);
	}
	@Deprecated
	public long insertAddress(String address) {
		// city is left at its '' default, so two calls with the same address collide on the unique
		// index.
		ContentValues values = new ContentValues();
		values.put("address", address);
		values.put("makeTime", System.currentTimeMillis());
		return mSQLiteDatabase.insert(ADDRESS_TABLE_NAME, "_id", values);
	}
	
	public int deleteAddress(int aid) {
		return mSQLiteDatabase.delete(ADDRESS_TABLE_NAME, "_id=?", new String[]{Integer.toString(aid)});
	}
	
	public List<Map<String, Object>> getAddresses() {
		Cursor cursor = null;
		List<Map<String, Object>> listAddress = new ArrayList<Map<String, Object>>();
		Map<String, Object> mapAddress = null;
		// Newest first, each row as a map with the keys id, city and address.
		cursor = mSQLiteDatabase.query(ADDRESS_TABLE_NAME,
				new String[] {"_id", "city", "address"}, 
				null,
				null, null, null, " makeTime DESC ");
		while (cursor.moveToNext()) {
			mapAddress = new HashMap<String, Object>();
			mapAddress.put("id", cursor.getInt(0));
			mapAddress.put("city", cursor.getString(1));
			mapAddress.put("address", cursor.getString(2));
			listAddress.add(mapAddress);
		}
		cursor.close();
		return listAddress;
	}

	
	/*************************************************************************
     *                  methods of operation PHOTO
     *************************************************************************
	*/
	public long saveUploadedPhoto(String strPath, double lat, double lng, long takeTime) {
		ContentValues cv = new ContentValues();
        cv.put("path", strPath);
        cv.put("lat", lat);
        cv.put("lng", lng);
        cv.put("takeTime", takeTime);
        cv.put("makeTime", System.currentTimeMillis());
        // A path that is already recorded is left as it is, and the call returns -1.
        return mSQLiteDatabase.insertWithOnConflict(UPLOADEDPHOTO_TABLE_NAME, "_id", cv, SQLiteDatabase.CONFLICT_IGNORE);
	}
	
	public boolean isPhotoUploaded(String strPath) {
		boolean isUploaded = false;
		Cursor cursor = null;
		cursor = mSQLiteDatabase.query(UPLOADEDPHOTO_TABLE_NAME,
				new String[] {"path"}, 
				" path=?",
				new String[] {String.valueOf(strPath)}, null, null, null);
		if (cursor.moveToNext()) {
			isUploaded = true;
		}
		cursor.close();
		return isUploaded;
	}
	
	public ArrayList<PhotoBean> getPhotosOfGroupRoute(long srid) {
		Cursor cursor = null;
		ArrayList<PhotoBean> listPhoto = new ArrayList<PhotoBean>();
		
		// Photos of one shared route in takeTime order. The second bean argument is fixed at 0.
		cursor = mSQLiteDatabase.query(SHARED_ROUTE_PHOTO_TABLE_NAME,
				new String[] {"_id", "lat", "lng", "path", "takeTime"}, 
				"srid=" + srid,
				null, null, null, " takeTime ASC");
		while (cursor.moveToNext()) {
			listPhoto.add(new PhotoBean(
					cursor.getLong(0), 
					0, 
					cursor.getDouble(1), 
					cursor.getDouble(2),
					cursor.getString(3),
					cursor.getLong(4)));
		}
		cursor.close();
		
		return listPhoto;
	}
	
	public boolean isPhotoShared(String path) {
		// Starts at 1, so a path that has never been recorded is reported as shared. Only a stored
		// 0 gives false.
		int result = 1;
		Cursor cursor = null;
		cursor = mSQLiteDatabase.query(LOCAL_PHOTO_SHARED_TABLE_NAME, 
				new String[] {"path", "shared"},
				"path=?",
				new String[] {String.valueOf(path)}, null, null, null);
		if (cursor.moveToNext()) {
			result = cursor.getInt(1);
		}
		cursor.close();
		return result == 1;
	}
	
	public long setPhotoShared(String path, boolean shared) {
		ContentValues cv = new ContentValues();
		cv.put("path", path);
		cv.put("shared", shared ? 1 : 0);
		cv.put("makeTime", System.currentTimeMillis());
		// REPLACE on the unique path deletes any old row and inserts a fresh one with a new _id
		// and makeTime.
		return mSQLiteDatabase.insertWithOnConflict(LOCAL_PHOTO_SHARED_TABLE_NAME, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}
	
	
	/*************************************************************************
     *                  methods of operation Star, Review
     *************************************************************************
	*/
	public void setShareRouteStar(long srid, boolean isSetStar, int iStars) {
		// Sets or clears this user's star on a shared route. The route's stars counter is updated
		// to iStars only when a star row was actually added or removed, so a repeat request leaves
		// the counter alone.
		long result = -1;
		if (isSetStar) {
			ContentValues cv = new ContentValues();
			cv.put("srid", srid);
			cv.put("makeTime", System.currentTimeMillis());
			result = mSQLiteDatabase.insertWithOnConflict(SHARED_ROUTE_MYSTAR_TABLE_NAME, null, cv, SQLiteDatabase.CONFLICT_IGNORE);
			if (result > 0) {
				Log.d("ChinaWalking","add star success:" + srid);
				//update stars
				cv.put("stars", iStars);
				cv.remove("makeTime");
				mSQLiteDatabase.update(SHARED_ROUTE_TABLE_NAME, cv, " srid=" + srid, null);
			}
			
		} else {
			int iRow = mSQLiteDatabase.delete(SHARED_ROUTE_MYSTAR_TABLE_NAME, "srid=" + srid, null);
			if (iRow > 0) {
				Log.d("ChinaWalking","delete star success:" + srid);
				//update stars
				ContentValues cv = new ContentValues();
				cv.put("stars", iStars);
				cv.remove("makeTime");
				mSQLiteDatabase.update(SHARED_ROUTE_TABLE_NAME, cv, " srid=" + srid, null);
			}
		}
	}

	public long insertGroupRouteReview(long srid, String aid, String strMyName, String strReview, long makeTime) {
		ContentValues cv = new ContentValues();
		cv.put("srid", srid);
		cv.put("aid", aid);
		cv.put("myName", strMyName);
		cv.put("review", strReview);
		cv.put("makeTime", makeTime);
		// stIndex is not unique, so the same review can be inserted more than once here.
		return mSQLiteDatabase.insertWithOnConflict(SHARED_ROUTE_REVIEW_TABLE_NAME, null, cv, SQLiteDatabase.CONFLICT_IGNORE);
	}
	
	public int editGroupRouteReviewNumber(long srid, int reviews) {
		ContentValues cv = new ContentValues();
		//update review number
		cv.put("reviews", reviews);
		// Writes the count from the caller without counting stored reviews, and returns the number
		// of rows updated.
		return mSQLiteDatabase.update(SHARED_ROUTE_TABLE_NAME, cv, " srid=" + srid, null);
	}
	
	public ArrayList<ReviewBean> getGroupRouteReviews(long srid) {
		Cursor cursor = null;
		ArrayList<ReviewBean> listReviews = new ArrayList<ReviewBean>();
		
		// Reviews of one shared route, oldest first, read through the (srid, makeTime) index.
		cursor = mSQLiteDatabase.query(SHARED_ROUTE_REVIEW_TABLE_NAME, 
				new String[] {"srid", "aid", "myName", "review", "makeTime"}, 
				"srid=" + srid, 
				null, null, null, " makeTime ASC");
		while (cursor.moveToNext()) {
			listReviews.add(new ReviewBean(
					cursor.getLong(0), 
					cursor.getString(1), 
					cursor.getString(2), 
					cursor.getString(3), 
					cursor.getLong(4)));
		}
		cursor.close();
		return listReviews;
	}
	
	public ArrayList<Long> getSridOfMyStars() {
		Cursor cursor = null;
		ArrayList<Long> list = new ArrayList<Long>();
		// Every shared route id this user has starred, in no set order.
		cursor = mSQLiteDatabase.query(SHARED_ROUTE_MYSTAR_TABLE_NAME, 
				new String[] {"srid"}, 
				null, 
				null, null, null, null);
		while (cursor.moveToNext()) {
			list.add(cursor.getLong(0));
		}
		cursor.close();
		return list;
	}
	
	
	/*************************************************************************
     *              methods of operation Statistic
     *************************************************************************
	*/
	public ArrayList<String> getRouteType(long lfrom, long lto) {
		Cursor cursor = null;
		ArrayList<String> list = new ArrayList<String>();
		// GROUP BY returns each route type once for routes fully inside [lfrom, lto). The types
		// come back as strings.
		cursor = mSQLiteDatabase.query(ROUTE_TABLE_NAME, 
				new String[] {"routeType"}, 
				" beginTime>=" + lfrom + " and endTime<" + lto,
				null,
				"routeType", null, null);
		while (cursor.moveToNext()) {
			list.add(cursor.getString(0));
		}
		cursor.close();
		return list;
	}
	
	public ArrayList<String> getRouteType(Context context) {
		ArrayList<String> list = new ArrayList<String>();
		// Does not touch the database and returns a one-entry list from resources.
		list.add(context.getResources().getString(R.string.sports_type_walk));
		return list;
	}
	
	public Map<String, Object> getStat1(int routeType, long lfrom, long lto) {
		Map<String, Object> map = null;
		Cursor cursor = null;
		float fDistance = 0;
		long lDuration = 0L;
		float fMaxSpeed = 0;
		float fSpeed = 0;
		// Totals distance and duration and keeps the highest maxSpeed over the routes of one type
		// fully inside the range. The quoted type still matches the INTEGER column because of
		// SQLite type affinity, and an empty range gives zeros.
		cursor = mSQLiteDatabase.query(ROUTE_TABLE_NAME, 
				new String[] {"distance", "duration", "maxSpeed"}, 
				" routeType='" + routeType + "' and beginTime>=" + lfrom + " and endTime<" + lto,
				null,
				null, null, null);
		while (cursor.moveToNext()) {
			fDistance+=cursor.getFloat(0);
			lDuration+=cursor.getLong(1);
			fSpeed = cursor.getFloat(2);
			if (fMaxSpeed < fSpeed) {
				fMaxSpeed = fSpeed;
			}
		}
		cursor.close();
		
		map = new HashMap<String, Object>();
		map.put("distance", fDistance);
		map.put("duration", lDuration);
		map.put("maxSpeed", fMaxSpeed);
		return map;
	}
	
	public ArrayList<Map<String, Object>> getStat2(int routeType, long lfrom, long lto) {
		Cursor cursorRoute = null;
		ArrayList<Map<String, Object>> listRoute = new ArrayList<Map<String, Object>>();
		
		// One map per matching route, oldest first, using the same filter as getStat1. _id is
		// selected but not placed in the maps.
		cursorRoute = mSQLiteDatabase.query(ROUTE_TABLE_NAME, 
				new String[] {"_id","routeName","beginTime","endTime",
				"duration","distance","averageSpeed","maxSpeed"},
				" routeType='" + routeType + "' and beginTime>=" + lfrom + " and endTime<" + lto,
				null, null, null, " beginTime ASC ");
		HashMap<String,Object> mapRoute = null;
		while (cursorRoute.moveToNext()) {
			mapRoute = new HashMap<String,Object>();
			mapRoute.put("routeName", cursorRoute.getString(1));
			mapRoute.put("beginTime", cursorRoute.getLong(2));
			mapRoute.put("endTime", cursorRoute.getLong(3));
			mapRoute.put("duration", cursorRoute.getLong(4));
			mapRoute.put("distance", cursorRoute.getFloat(5));
			mapRoute.put("averageSpeed", cursorRoute.getFloat(6));
			mapRoute.put("maxSpeed", cursorRoute.getFloat(7));
			listRoute.add(mapRoute);
		}
		cursorRoute.close();
		
		return listRoute;
	}
	
	
	
	/*************************************************************************
     *              methods of operation Group,GroupRouteRelation
     *************************************************************************
	*/
	public long saveGroupBuilding(GroupBean group, AppType appType) {
        // Saves a group this user created. byAid and myAid are both the creator, so the group
        // appears under either filter in getGroups.
        ContentValues cv = new ContentValues();
        cv.put("groupName", group.getGroupName());
        cv.put("groupNo", group.getGroupNo());
        cv.put("pwd", group.getPassword());
        cv.put("byAid", group.getAid());
        cv.put("appType", appType.getValue());
        cv.put("myAid", group.getAid());
        cv.put("myName", group.getMyName());
        cv.put("sgid", group.getSgid());
        cv.put("makeTime", System.currentTimeMillis());
        
        long lRowId = -9;
        try {
        	// A group whose sgid is already stored is ignored and returns -1, and an SQL error
        	// returns -9.
        	lRowId = mSQLiteDatabase.insertWithOnConflict(GROUP_TABLE_NAME, "_id", cv, SQLiteDatabase.CONFLICT_IGNORE);
		} catch (SQLException e) {
			Log.e("ChinaWalking","Exception of savePosition:" + e.toString());
			lRowId = -9;
		}
        
        return lRowId;
	}
	
	public long saveGroupJoining(GroupBean group, AppType appType) {
		 // Saves a group this user joined. byAid keeps its '' default, so getGroups finds it only
		 // with the myAid filter.
		 ContentValues cv = new ContentValues();
	        cv.put("groupNo", group.getGroupNo());
	        cv.put("pwd", group.getPassword());
	        cv.put("myAid", group.getAid());
	        cv.put("myName", group.getMyName());
	        cv.put("sgid", group.getSgid());
	        cv.put("makeTime", System.currentTimeMillis());
	        cv.put("appType", appType.getValue());
	        cv.put("groupName", group.getGroupName());
	        
	        long lRowId = -9;
	        try {
	        	lRowId = mSQLiteDatabase.insertWithOnConflict(GROUP_TABLE_NAME, "_id", cv, SQLiteDatabase.CONFLICT_IGNORE);
			} catch (SQLException e) {
				Log.e("ChinaWalking","Exception of savePosition:" + e.toString());
				lRowId = -9;
			}
	        	        
	        return lRowId;
	}
	
	public ArrayList<GroupBean> getGroups(AppType appType, String aid, boolean buildOrJoin) {
		ArrayList<GroupBean> listGroup = new ArrayList<GroupBean>();
		// buildOrJoin true selects groups created by aid, false selects groups aid belongs to. The
		// aid is bound as a parameter, newest first.
		String strCondition = " appType=" + appType.getValue() + " and ";
		strCondition += (buildOrJoin ? " byAid=?" : " myAid=?");
		Cursor cursor = mSQLiteDatabase.query(GROUP_TABLE_NAME,
				new String[] {"_id", "groupName", "groupNo", "pwd", "myName", "makeTime", "sgid"}, 
				strCondition,
				new String[] {String.valueOf(aid)}, null, null, " makeTime DESC ");
		while (cursor.moveToNext()) {
			listGroup.add(new GroupBean(
					cursor.getString(1), 
					cursor.getString(2), 
					cursor.getString(3), 
					cursor.getString(4), 
					aid, 
					cursor.getLong(5), 
					cursor.getLong(6),
					appType.getValue()
					));
		}
		cursor.close();
		return listGroup;
	}

	public ArrayList<SharedRouteBean> getGroupRoutes(int iTotalNumber, long lGroupId) {
		Cursor cursorRoute = null;
		ArrayList<SharedRouteBean> listRoute = new ArrayList<SharedRouteBean>();
		
		// Joins shared routes with their links for one group, leaves out soft-deleted links, and
		// keeps the iTotalNumber most recently shared.
		cursorRoute = mSQLiteDatabase.rawQuery("select " + 
				"gpr.sgid, gpr.srid, aid, myName, routeName, routeDesc, routeType, " + 
				" beginTime, endTime, duration, distance, averageSpeed, maxSpeed, " + 
				" photos, stars, reviews, shares, gpr.shareTime, country, province, " + 
				"city " +
				"from " + SHARED_ROUTE_TABLE_NAME + " as route " +
				"inner join " + GROUP_ROUTE_RELATION_TABLE_NAME + " as gpr " +
				"on route.srid = gpr.srid " +
				"where gpr.sgid=" + lGroupId + " " +
				"and gpr.deleted = 0 " +
				" order by gpr.shareTime DESC " +
				"limit " + iTotalNumber, null);
		
		while (cursorRoute.moveToNext()) {
			String strMyName = cursorRoute.getString(3);
			String strRouteName = cursorRoute.getString(4);
			String strRouteDesc = cursorRoute.getString(5);
			// Name and text columns can be null in a joined row, so they are turned into empty
			// strings before building the bean.
			if (strMyName == null) {
				strMyName = "";
			}
			if (strRouteName == null) {
				strRouteName = "";
			}
			if (strRouteDesc == null) {
				strRouteDesc = "";
			}
			listRoute.add(new SharedRouteBean(
					cursorRoute.getLong(0), 
					cursorRoute.getLong(1), 
					cursorRoute.getString(2), 
					strMyName, 
					strRouteName, 
					strRouteDesc, 
					cursorRoute.getInt(6), 
					cursorRoute.getLong(7), 
					cursorRoute.getLong(8), 
					cursorRoute.getLong(9), 
					cursorRoute.getFloat(10), 
					cursorRoute.getFloat(11), 
					cursorRoute.getFloat(12), 
					cursorRoute.getInt(13), 
					cursorRoute.getInt(14), 
					cursorRoute.getInt(15), 
					cursorRoute.getInt(16),
					cursorRoute.getLong(17),
					cursorRoute.getString(18), 
					cursorRoute.getString(19), 
					cursorRoute.getString(20)
					));
		}
		cursorRoute.close();
		return listRoute;
	}

	public ArrayList<SharedRouteBean> getGlobalRoutes(int iTotalNumber, int iChooseIndex, int iRouteType, String province) {
		Cursor cursorRoute = null;
		ArrayList<SharedRouteBean> listRoute = new ArrayList<SharedRouteBean>();
		// Global routes are the links stored with sgid 0. iChooseIndex adds at most one filter: 1
		// for routes with photos, 2 for a province, 3 for a route type, and any other value for
		// none.
		String strCondition = " where gpr.sgid = 0 " +
				"and gpr.deleted = 0";
		String[] selectionArgs = null;
		
		switch (iChooseIndex) {
		case 1:
			strCondition += " and route.photos > 0";
			break;
		case 2:
			strCondition += " and route.province=? ";
			// The province is bound as a parameter, so selectionArgs stays null unless this case
			// runs.
			selectionArgs = new String[] {String.valueOf(province)};
			break;
		case 3:
			// Some type values also match a second stored value. Example: 19 matches 19 or 19-16 =
			// 3, 10 also matches 0, and 16 also matches 1.
			if (iRouteType == 10) {
				strCondition += " and (route.routeType=10 or route.routeType=0)";
			} else if (iRouteType == 16) {
				strCondition += " and (route.routeType=16 or route.routeType=1)";
			} else if (iRouteType >= 18 && iRouteType <= 21) {
				strCondition += " and (route.routeType=" + iRouteType + " or route.routeType=" + (iRouteType - 16) + ")";
			} else { 
				strCondition += " and route.routeType=" + iRouteType;
			}
			break;
		default:
			break;
		}
		
		cursorRoute = mSQLiteDatabase.rawQuery("select " + 
				"gpr.sgid, route.srid, aid, myName, routeName, routeDesc, routeType, " + 
				" beginTime, endTime, duration, distance, averageSpeed, maxSpeed, " + 
				" photos, stars, reviews, shares, gpr.shareTime, country, province, " + 
				"city " +
				"from " + SHARED_ROUTE_TABLE_NAME + " as route " +
				"inner join " + GROUP_ROUTE_RELATION_TABLE_NAME + " as gpr " +
				"on route.srid = gpr.srid" +
				strCondition + " " +
				"order by gpr.shareTime DESC " +
				"limit " + iTotalNumber, selectionArgs);
		
		while (cursorRoute.moveToNext()) {
			String strMyName = cursorRoute.getString(3);
			String strRouteName = cursorRoute.getString(4);
			String strRouteDesc = cursorRoute.getString(5);
			if (strMyName == null) {
				strMyName = "";
			}
			if (strRouteName == null) {
				strRouteName = "";
			}
			if (strRouteDesc == null) {
				strRouteDesc = "";
			}
			listRoute.add(new SharedRouteBean(
					cursorRoute.getLong(0), 
					cursorRoute.getLong(1), 
					cursorRoute.getString(2), 
					strMyName, 
					strRouteName, 
					strRouteDesc, 
					cursorRoute.getInt(6), 
					cursorRoute.getLong(7), 
					cursorRoute.getLong(8), 
					cursorRoute.getLong(9), 
					cursorRoute.getFloat(10), 
					cursorRoute.getFloat(11), 
					cursorRoute.getFloat(12), 
					cursorRoute.getInt(13), 
					cursorRoute.getInt(14), 
					cursorRoute.getInt(15), 
					cursorRoute.getInt(16),
					cursorRoute.getLong(17),
					cursorRoute.getString(18), 
					cursorRoute.getString(19), 
					cursorRoute.getString(20)
					));
		}
		cursorRoute.close();
		return listRoute;
	}

	/**
	 * Stores the group link first and then the route details, each with CONFLICT_IGNORE. A route
	 * already stored under this srid keeps its old details and counters.
	 */
	public long saveGroupRouteInfo(SharedRouteBean route) {
		 ContentValues cv = new ContentValues();
	        cv.put("sgid", route.getSgid());
	        cv.put("srid", route.getSrid());
	        cv.put("deleted", 0);
	        cv.put("shareTime", route.getShareTime());
	        
	        try {
	        	// The result of the link insert is not returned. Only the route insert's row id,
	        	// -1 for an existing route or -9 on error, reaches the caller.
	        	mSQLiteDatabase.insertWithOnConflict(GROUP_ROUTE_RELATION_TABLE_NAME, "_id", cv, SQLiteDatabase.CONFLICT_IGNORE);
			} catch (SQLException e) {
				Log.e("ChinaWalking","Exception of saveGroupRouteRelation",e);
			}
	        
	        ContentValues cv1 = new ContentValues();
	        cv1.put("srid", route.getSrid());
	        cv1.put("aid", route.getAid());
	        cv1.put("myName", route.getMyName());
	        cv1.put("routeName", route.getRouteName());
	        cv1.put("routeDesc", route.getRouteDesc());
	        cv1.put("routeType", route.getRouteType());
	        cv1.put("beginTime", route.getBeginTime());
	        cv1.put("endTime", route.getEndTime());
	        cv1.put("duration", route.getDuration());
	        cv1.put("distance", route.getDistance());
	        cv1.put("averageSpeed", route.getAverageSpeed());
	        cv1.put("maxSpeed", route.getMaxSpeed());
	        cv1.put("province", route.getProvince());
	        cv1.put("photos", route.getPhotos());
	        cv1.put("stars", route.getStars());
	        cv1.put("reviews", route.getReviews());
	        cv1.put("shares", route.getShares());
	        cv1.put("country", route.getCountry());
	        cv1.put("province", route.getProvince());
	        cv1.put("city", route.getCity());
	        
	        long lRowId = -9;
	        try {
	        	lRowId = mSQLiteDatabase.insertWithOnConflict(SHARED_ROUTE_TABLE_NAME, "_id", cv1, SQLiteDatabase.CONFLICT_IGNORE);
			} catch (SQLException e) {
				Log.e("ChinaWalking","Exception of saveGroupRouteInfo",e);
				lRowId = -9;
			}
	        	        
	        return lRowId;
		
	}
	
	/**
	 * Builds the export form of a route: kept points as a fastjson array of LatLngBean, compressed
	 * by StringZipUtil. It uses the same SQL filter on stored speed and the same computed-speed
	 * filter as the polyline reader.
	 */
	public String getZippedLatLngsOfMyRoute(long lBeginTime, long lEndTime, int iSpeedThreshold) {
		Cursor cursor = null;
		ArrayList<LatLngBean> listLocation = new ArrayList<LatLngBean>();
		
		double lastLat = 0;
		double lastLng = 0;
		int iLoop = 0;
		float distance = 0;
		long lastTime = 0;
		long thisTime = 0;
		float speed = 0;
		String strCondition = "";
		double lat = 0;
		double lng = 0;
		if (lBeginTime > 1000) {
			strCondition = " positionTime>=" + lBeginTime;
			if (lEndTime > 1000) {
				strCondition += " and positionTime<=" + lEndTime;		
			}
			if (iSpeedThreshold > 0) {
				strCondition += " and speed<=" + iSpeedThreshold;	
			}
			Log.d("ChinaWalking","begin to getRoutePoints---");
			cursor = mSQLiteDatabase.query(POSITION_TABLE_NAME, 
					new String[] {"_id","lat","lng","alt","speed","bearing","accuracy","positionTime"}, 
					strCondition,
					null, null, null, " positionTime ASC ");
		
			while (cursor.moveToNext()) {
				// Coordinates are read as float and widened to double, so they carry float
				// precision.
				lat = cursor.getFloat(1);
				lng = cursor.getFloat(2);
				thisTime = cursor.getLong(7);
				switch (iLoop) {
				case 0:
					listLocation.add(new LatLngBean(lat, lng));
					lastLat = lat;
					lastLng = lng;
					lastTime = thisTime;
					break;
				default:
					distance = GP.computeDistanceFromGoogle(lastLat, lastLng, lat, lng);
					speed = 3600 * distance / (thisTime - lastTime);	//km/h
					if (speed < iSpeedThreshold || iSpeedThreshold == 0) {	//with speed filtering, ignore some location data
						listLocation.add(new LatLngBean(lat, lng));
						lastLat = lat;
						lastLng = lng;	
						lastTime = thisTime;
					}
				}
				iLoop++;
			}
			cursor.close();
			Log.d("ChinaWalking","end to get Points---");
		}
		// If compression fails, the uncompressed JSON built here is what gets returned.
		String strResult = JSON.toJSONString(listLocation);
		Log.d("ChinaWalking","length of locations:" + listLocation.size() + ", String length:" + strResult.length());
		try {
			strResult = StringZipUtil.compress(JSON.toJSONString(listLocation));
			Log.d("ChinaWalking","Zip string length:" + strResult.length());
		} catch (IOException e) {
			Log.e("ChinaWalking","Zip Exception", e);
		}
		return strResult;
	}

	public String getPointsOfGroupRoute(long srid) {
		// Returns the stored points text, or the empty string when the shared route is not stored
		// locally.
		String strPoints = "";
		Cursor cursor = mSQLiteDatabase.query(SHARED_ROUTE_TABLE_NAME, 
				new String[] {"points"},
				" srid=" + srid,
				null, null, null, null);
		if (cursor.moveToNext()) {
			strPoints = cursor.getString(0);
		}
		cursor.close();
		return strPoints;
	}
	
	public long saveSrid(long lid, long srid) {
		ContentValues cv = new ContentValues();
		cv.put("srid", srid);
		// Links the local route to its server id and returns the number of rows updated.
		return mSQLiteDatabase.update(ROUTE_TABLE_NAME, cv, "_id=" + lid, null);
	}

	public ArrayList<MarkerBean> getMarkersOfGroupRoute(long srid) {
		Cursor cursor = null;
		ArrayList<MarkerBean> listMarker = new ArrayList<MarkerBean>();
		
		// Markers of one shared route, oldest first, in the same bean form as getMarkersOfMyRoute.
		cursor = mSQLiteDatabase.query(SHARED_ROUTE_MARKER_TABLE_NAME, 
				new String[] {"_id", "lat", "lng", "desc", "color", "makeTime"}, 
				"srid=" + srid, 
				null, null, null, " makeTime ASC ");
		while (cursor.moveToNext()) {
			listMarker.add(new MarkerBean(
					cursor.getLong(0), 
					cursor.getDouble(1), 
					cursor.getDouble(2), 
					cursor.getString(3),
					"", 
					cursor.getInt(4), 
					cursor.getLong(5)));
		}
		cursor.close();
		return listMarker;
	}
	
	@Deprecated
	public void setLatLngsOfGlobalRouteById(long srid, SparseArray<ArrayList<LatLng>> saLatLng) {
		ArrayList<LatLng> listLatLng = new ArrayList<LatLng>();
		String strPoints = "";
		Cursor cursor = mSQLiteDatabase.query(SHARED_ROUTE_TABLE_NAME, 
				new String[] {"points"},
				" srid=" + srid,
				null, null, null, null);
		if (cursor.moveToNext()) {
			strPoints = cursor.getString(0);
		}
		cursor.close();
		
		// points is read as alternating lat,lng values. Example: "1,2,3,4,5" gives the pairs (1,2)
		// and (3,4), and the odd last value is dropped. A value that is not a number throws
		// NumberFormatException.
		if (strPoints.length() > 0) {
			String[] sall = strPoints.split(",");
			for (int i=0; i < sall.length / 2; i++) {
				double dlat = Double.valueOf(sall[i * 2]);
				double dlng = Double.valueOf(sall[i * 2 + 1]);
				listLatLng.add(new LatLng(dlat, dlng));
			}
		}
		// The same list object is stored under keys 0 and 1, and an empty points value stores an
		// empty list.
		saLatLng.put(0, listLatLng);
		saLatLng.put(1, listLatLng);
	}

	public int deleteGroupRouteRelation(long sgid, long srid) {
		ContentValues cv = new ContentValues();
		// A soft delete: the link stays but gets deleted=1, which both route listing queries leave
		// out.
		cv.put("deleted", 1);
		return mSQLiteDatabase.update(GROUP_ROUTE_RELATION_TABLE_NAME, 
				cv,
				"sgid=" + sgid + " and srid=" + srid, 
				null);
	}

	public long getLatestTimeOfGroupRoutes(long sgid) {
		long shareTime = 0L;
		Cursor cursor = null;
		
		// Takes the newest share time for the group, counting soft-deleted links too. It returns 0
		// when the group has none.
		cursor = mSQLiteDatabase.query(GROUP_ROUTE_RELATION_TABLE_NAME, 
				new String[] {"shareTime"}, 
				" sgid=" + sgid, 
				null, null, null, " shareTime DESC ");
		if (cursor.moveToNext()) {
			shareTime =  cursor.getLong(0);
		}
		cursor.close();
		return shareTime;
	}
	
	
	
	/*************************************************************************
     *                  methods of operation Province
     *************************************************************************
	*/
	public long saveProvince(String province) {
		// A null province is skipped and returns -1. A name already stored is ignored by the
		// unique index and also returns -1, and an SQL error returns -9.
		long lResult = -1;
		if (province != null) {
			ContentValues cv = new ContentValues();
	        cv.put("province", province);
	        
	        try {
	        	lResult = mSQLiteDatabase.insertWithOnConflict(PROVINCE_TABLE_NAME, "_id", cv, SQLiteDatabase.CONFLICT_IGNORE);
			} catch (SQLException e) {
				Log.e("ChinaWalking","Exception of saveProvince",e);
				lResult = -9;
			}
	        	        
		}
	    return lResult;
	}
	
	public String[] getProvinceArray() {
		Cursor cursor = mSQLiteDatabase.query(PROVINCE_TABLE_NAME, 
				new String[] {"province"}, 
				null, 
				null, null, null, " province ASC ");
		
		// The array is sized from the cursor count before reading, so it matches the rows exactly,
		// in alphabetical order.
		String[] provinceArray = new String[cursor.getCount()];
		int loop = 0;
		while (cursor.moveToNext()) {
			provinceArray[loop++] = cursor.getString(0);
		}
		cursor.close();
		
		return provinceArray;
	}
	
}
