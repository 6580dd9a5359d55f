/*
 * Imports a GPX file into the app database by SAX parsing: parse opens the file or content URI and
 * streams it through this handler, whose element callbacks collect each point's coordinates, time
 * and elevation into fields. Each track point becomes a tPosition insert, with bearing and speed
 * derived from the previous kept point. Each waypoint with a time becomes a tMarker insert, and
 * each track ends with a tRoute insert holding its begin and end time, distance, and average and
 * maximum speed. Statements are buffered in alInsertSql and run in one transaction per flush,
 * which happens at track end, at file end and when the buffer fills; each flush reports the saved
 * counts through the activity's task.
 */
package com.obvarex.android.chinawalking.io.gpx;

import android.app.Activity;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.obvarex.android.chinawalking.GP;
import com.obvarex.android.chinawalking.MyDatabaseAdapter;
import com.obvarex.android.chinawalking.R;
import com.obvarex.android.chinawalking.entrance.RouteListActivity;
import com.obvarex.android.chinawalking.io.util.LocationUtils;
import com.obvarex.android.chinawalking.io.util.StringUtils;
import com.obvarex.android.chinawalking.io.util.UnitConversions;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class GpxSaxReader extends DefaultHandler {

	private static final String TAG_GPX = "gpx";
	private static final String TAG_WAYPOINT = "wpt";
	private static final String TAG_TRACK = "trk";
	private static final String TAG_TRACK_SEGMENT = "trkseg";
	private static final String TAG_TRACK_POINT = "trkpt";
	private static final String TAG_NAME = "name";
	private static final String TAG_DESCRIPTION = "desc";
	private static final String TAG_TYPE = "type";

	private static final String ATTRIBUTE_LATITUDE = "lat";
	private static final String ATTRIBUTE_LONGITUDE = "lon";

	private static final String TAG_TIME = "time";
	private static final String TAG_ELEVATION = "ele";

	private Activity activity;
	private String strPath;
	private MyDatabaseAdapter myDB;
	
	/**
	 * A flush is triggered when the buffer reaches this many statements after a track point, or
	 * exceeds it after a waypoint.
	 */
	private static final int MAX_BUFFERED_LOCATIONS = 512;
	/**
	 * Raw text of the point being read: lat and lon come from attributes at the point's start,
	 * altitude and time from child elements, and all four are cleared at each trkpt or wpt start
	 * so a value never carries over from the previous point.
	 */
	private String latitude;
	private String longitude;
	private String altitude;
	private String time;
  
	// Route fields 
	public String name;// The name of the route or the marker
    private String description;// The description of the route or the marker
    private String category;
	/**
	 * True between trk start and end; decides whether a time starts the route and whether a
	 * location gets speed and bearing.
	 */
	private boolean isInTrack;
	private float fDistance; // The distance by now(measured from the points)
	private float fMaxSpeed; // The max speed of all the points.

	/**
	 * Route begin is the first time seen inside the current track; the end is the greatest time
	 * string by compareTo seen so far, including waypoint times outside any track.
	 */
	private String timeRouteBegin;// For a route
	private String timeRouteEnd="";

	/**
	 * Public counters read by the task for its result message; points dropped for repeating the
	 * previous time are counted separately in iPointNumberWithSameTime.
	 */
	public int iPointSavedNumber=0;
	public int iPointNumberWithSameTime=0;
	public int iMarkerSavedNumber=0;
	/**
	 * Previous kept track point, used for distance, bearing and speed; reset at each track start
	 * so tracks are measured independently.
	 */
	private Location lastLocation;

	private ArrayList<String> alInsertSql;

	private Locator locator;
	private String content;

	public GpxSaxReader(Activity act,MyDatabaseAdapter mmyDB,String mstrPath) {
		activity=act;
		myDB=mmyDB;
		strPath=mstrPath;
		name="";
		iPointNumberWithSameTime=0;
		iPointSavedNumber=0;
		iMarkerSavedNumber=0;
	}
	public void parse() throws SAXException, IOException, ParserConfigurationException {
		Log.d("ChinaWalking","path:"+strPath);
		InputStream fin;
		try {
			// Content URIs with this prefix are opened through the ContentResolver; anything else
			// is treated as a file path.
			if(strPath.startsWith("content://com.google.android")){
				fin=activity.getContentResolver().openInputStream(Uri.parse(strPath));
			}else{
				fin = new FileInputStream(strPath);
			}
		} catch (FileNotFoundException e) {
			Toast.makeText(activity, R.string.can_not_build_gpx, Toast.LENGTH_SHORT).show();
			e.printStackTrace();
			// An unopenable source shows a toast and returns normally, so the caller sees no
			// exception.
			return;
		}
		SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
		// The gpx file comes from outside; do not resolve external entities.
		saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		SAXParser saxParser;
		saxParser = saxParserFactory.newSAXParser();
		try {
			long ltbegin,ltend,lts;
			ltbegin=System.currentTimeMillis();
			Log.d("ChinaWalking", "Now begin to parse ------ ");
			saxParser.parse(fin, this);
			ltend=System.currentTimeMillis();
			lts=ltend-ltbegin;
			Log.d("ChinaWalking", "Total gpx parse time: "+lts+"ms");
		} catch (SAXException e) {
			Log.d("ChinaWalking","---"+e.toString());
			throw e;
		} catch (IOException e) {
			Log.d("ChinaWalking","---"+e.toString());
      throw e;
		} finally {
			// The stream is closed whether parsing succeeds or throws; SAXException and
			// IOException are logged and rethrown to the caller.
			fin.close();
		}
	}
	@Override
	public void setDocumentLocator(final Locator locator) {
		// Kept so createErrorMessage can report the parser's line and column.
		this.locator = locator;
	}
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		String newContent  = new String(ch, start, length);
		// The parser may split one text node over several calls, so pieces are appended. Content
		// is cleared only at each end tag, so whitespace before a child's start tag is collected
		// too, which is why values are trimmed.
		if(content==null){
			content  =newContent;
		}else{
			content = content  +newContent;
		}
	}
	@Override
	public void startDocument() throws SAXException {
		// A fresh buffer per document; flushInserts also replaces it after each executed batch.
		alInsertSql=new ArrayList<String>();
	}
	@Override
	public void startElement(String uri, String localName, String tag, Attributes attributes) throws SAXException {
		if (tag.equals(TAG_WAYPOINT)) {
			onWaypointStart(attributes);
		} else if (tag.equals(TAG_TRACK)) {
			onTrackStart();
		} else if (tag.equals(TAG_TRACK_SEGMENT)) {
			onTrackSegmentStart();
		} else if (tag.equals(TAG_TRACK_POINT)) {
			onTrackPointStart(attributes);
		}
	}

	@Override
	public void endElement(String uri, String localName, String tag) throws SAXException {
		if (tag.equals(TAG_GPX)) {
			onFileEnd();
		} else if (tag.equals(TAG_WAYPOINT)) {
			onWaypointEnd();
		} else if (tag.equals(TAG_TRACK)) {
			onTrackEnd();
		} else if (tag.equals(TAG_TRACK_SEGMENT)) {
			onTrackSegmentEnd();
		} else if (tag.equals(TAG_TRACK_POINT)) {
			onTrackPointEnd();
		} else if (tag.equals(TAG_NAME)) {
			// name is shared by the gpx metadata, tracks and waypoints; each name end tag
			// overwrites it, so after parsing it holds the last value set, which the task shows in
			// its message.
			if (content != null) name = content.trim();
		} else if (tag.equals(TAG_DESCRIPTION)) {
			if (content != null) description= content.trim();
		} else if (tag.equals(TAG_TYPE)) {
			if (content != null) category = content.trim();
		} else if (tag.equals(TAG_TIME)) {
			if (content != null) {
				time = content.trim();
				// Only the first time inside a track starts the route; the end is seeded with the
				// same value, so a one-point track has zero duration.
				if (isInTrack&&timeRouteBegin==null) {
					timeRouteBegin = time;
					timeRouteEnd=timeRouteBegin;
					Log.i("ChinaWalking", "route begin time:" + time);
				}
				if(time.compareTo(timeRouteEnd)>0){
				    timeRouteEnd=time;
				}
			}
		} else if (tag.equals(TAG_ELEVATION)) {
			if (content != null) altitude = content.trim();
		}
		content = null;
	}
	protected void onTrackStart() throws SAXException {
		Log.i("ChinaWalking", "<trk>---");
		// Clears per-track values so a track without name, desc or type does not take those of an
		// earlier element.
		name=null;
		description=null;
		category=null;
		isInTrack=true;
		timeRouteBegin=null;
		lastLocation =null;
		fDistance=0;
		fMaxSpeed=0;
	}
	protected void onTrackEnd() {
		Log.i("ChinaWalking", "</trk>---");
		isInTrack=false;
		Log.i("ChinaWalking", "route end time:" + timeRouteEnd+",name:"+name+",decription:"+description);
		long lbegin,lend;
		try {
			// If either time cannot be parsed, no tRoute row is added and the buffered inserts
			// wait for a later flush.
			lbegin = StringUtils.getTime(timeRouteBegin);
			lend = StringUtils.getTime(timeRouteEnd);
		} catch (IllegalArgumentException e) {
			Log.e("ChinaWalking", String.format("Unable to parse time: %s", time));
			return ;
		}
		if(category==null)category="";
		if(description==null)description="";
		float fAvgSpeed=0;
		// Average speed in km/h from metres and milliseconds: 1000 m over 1,000,000 ms gives
		// 1000*3600/1000000 = 3.6. A zero duration leaves it 0 instead of dividing by zero.
		if(lend - lbegin!=0){
		   fAvgSpeed=fDistance*3600/(lend-lbegin);
		}
		// Text values are escaped by escapeSqlString and wrapped in double quotes; insert or
		// ignore lets SQLite skip a row that conflicts with a unique constraint instead of failing
		// the batch. The route row is flushed at once, together with the points still buffered.
		alInsertSql.add("insert or ignore into tRoute (routeName,routeDesc,routeType,beginTime,endTime,duration, distance,averageSpeed,maxSpeed) " +
				"values (\""+escapeSqlString(name)+"\",\""+escapeSqlString(description)+"\",\""+escapeSqlString(category)+"\","+lbegin+","+lend+","+(lend-lbegin)+","+fDistance+","+fAvgSpeed+","
				+fMaxSpeed*UnitConversions.MS_TO_KMH+")");
		this.flushInserts();
	}
	private void onTrackSegmentStart() {
		Log.i("ChinaWalking", "<trkseg>---");
	}
	private void onTrackSegmentEnd() {
		Log.i("ChinaWalking", "</trkseg>---");
	}
	private void onTrackPointStart(final Attributes attributes) {
        latitude = attributes.getValue(ATTRIBUTE_LATITUDE);
        longitude = attributes.getValue(ATTRIBUTE_LONGITUDE);
        altitude = null;
        time = null;
	}
	private void onTrackPointEnd() throws SAXException {
		// createLocation returns null for a point without lat or lon, or one repeating the
		// previous time, and insertLocation then skips it.
		this.insertLocation(this.createLocation());
	}
	private void onWaypointStart(final Attributes attributes) {
        latitude = attributes.getValue(ATTRIBUTE_LATITUDE);
        longitude = attributes.getValue(ATTRIBUTE_LONGITUDE);
        altitude = null;
        time = null;
        // A waypoint's name and desc are its own, not those of the track or waypoint before it.
        name = null;
        description = null;
	}
	/**
	 * 完成了一个标记点的读取。
	 * @throws SAXException
	 */
	private void onWaypointEnd() throws SAXException {
       this.addWaypoint();
	}
	protected void onFileEnd() {
		 this.flushInserts();
	}
	protected void addWaypoint() throws SAXException {
    // A waypoint without a time element is skipped. One with an invalid location aborts the parse
    // with a SAXException, losing the buffered inserts while batches already flushed stay in the
    // database.
    if (time != null) {
      Location location = createLocation();
      if (location != null) {
        if (!LocationUtils.isValidLocation(location)) {
          throw new SAXException(createErrorMessage("Invalid location detected: " + location));
        }
        double lat = location.getLatitude();
        double lng = location.getLongitude();
        String strDesc="";
        // Marker text: a name alone gives the name, a name with a desc gives e.g. Gate(north
        // side), a desc alone gives the desc, and neither gives an empty string.
        if(name==null){
        	if(description!=null)strDesc=description;
        }else{
        	strDesc=name;
        	if(description!=null){
        		strDesc=name+"("+description+")";
        	}
        }
        
        long timeValue;
        try {
          timeValue = StringUtils.getTime(time);
        } catch (IllegalArgumentException e) {
          throw new SAXException(createErrorMessage(String.format("Unable to parse time: %s", time)), e);
        }
        iMarkerSavedNumber++;
        alInsertSql.add("insert or ignore into tMarker (lat, lng, desc, makeTime) values ("+lat+","+lng+",\""
  				+escapeSqlString(strDesc)+"\","+timeValue+")");
  		  Log.d("ChinaWalking","insert marker:"+lat+","+lng+strDesc+","+timeValue);
  		  // Unlike insertLocation, this flushes only once the buffer exceeds the limit.
  		  if (alInsertSql.size() > MAX_BUFFERED_LOCATIONS) {
         this.flushInserts();
        }
      }
    }
	}
	/**
	 * Doubles the quote characters so the text stays inside its "..." literal.
	 */
	private static String escapeSqlString(String value) {
		return value == null ? null : value.replace("\"", "\"\"");
	}
	protected String createErrorMessage(String message) {
    return String.format(
        Locale.US, "Parsing error at line: %d column: %d. %s", locator.getLineNumber(), locator.getColumnNumber(), message);
	}
	/**
	 * 从xml解析的位置信息创建位置点Location对象，如果数据无效，则返回null。
	 * @return 如果数据无效，则返回null。
	 * @throws SAXException 
	 */
    private Location createLocation() throws SAXException {
    	 Location location = null;
    	 if (latitude != null && longitude != null) {
             double latitudeValue;
             double longitudeValue;
             try {
                 // Bad numbers abort the whole parse with a SAXException carrying the line and
                 // column; a missing altitude is allowed but a malformed one is not.
                 latitudeValue = Double.parseDouble(latitude);
                 longitudeValue = Double.parseDouble(longitude);
             } catch (NumberFormatException e) {
               throw new SAXException(createErrorMessage(String.format("Unable to parse latitude longitude: %s %s", latitude, longitude)), e);
             }
             Double altitudeValue = null;
             if (altitude != null) {
                 try {
                     altitudeValue = Double.parseDouble(altitude);
                 } catch (NumberFormatException e) {
                     throw new SAXException(createErrorMessage(String.format("Unable to parse altitude: %s", altitude)), e);
                 }
             }
             long timeValue;
             try {
              timeValue = StringUtils.getTime(time);
             } catch (IllegalArgumentException e) {
               throw new SAXException(createErrorMessage(String.format("Unable to parse time: %s", time)), e);
             }
             location = createLocation(latitudeValue, longitudeValue, altitudeValue, timeValue);
         }
         return location;
    }
	/**
     * Creates a location.
     * 
     * @param latitudeValue the latitude
     * @param longitudeValue the longitude
     * @param altitudeValue the optional altitude, can be null
     * @param timeValue the time
     */
    private Location createLocation(
        double latitudeValue, double longitudeValue, Double altitudeValue, long timeValue) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitudeValue);
        location.setLongitude(longitudeValue);
        if (altitudeValue != null) {
            location.setAltitude(altitudeValue);
        } else {
            // With no altitude, the value that tPosition keeps for none is stored.
            location.setAltitude(GP.VALUE_FOR_NO_VALUE);
        }
        location.setTime(timeValue);
        // Imported points carry no accuracy; bearing and speed are set below only for track
        // points.
        location.removeAccuracy();
		// 计算速度：
		if (isInTrack) {
			if (lastLocation != null) {
				float distance = lastLocation.distanceTo(location);
				// Bearing is set from the previous kept point even when no speed is set below.
				location.setBearing(lastLocation.bearingTo(location));
				// 时间，毫秒
				long timedelta = timeValue - lastLocation.getTime();
				// A point with the same time is dropped and lastLocation is not moved to it, so
				// its distance is not counted; iPointNumberWithSameTime counts these.
				if(timedelta==0){
					iPointNumberWithSameTime++;
					return null;
		        }
				// The distance is added before the speed test, so short gaps still count toward
				// the route length.
				fDistance += distance;
		        // 计算速度，为m/s
		        float speed = distance * 1000 / timedelta;
		        // Speed and the route maximum are taken only when the gap exceeds 600 ms;
		        // otherwise the point is stored without speed and bearing columns.
		        if (timedelta>600) {
		            fMaxSpeed =(fMaxSpeed>speed)? fMaxSpeed:speed;
		            location.setSpeed(speed);
		        }
			}
			// The reference moves only to kept points, including a track's first point, which gets
			// neither speed nor bearing.
			lastLocation = location;
		} else {
			// Waypoints are outside a track and carry neither bearing nor speed.
			location.removeBearing();
			location.removeSpeed();
		}
        
        return location;
    }

	private void insertLocation(final Location location) {
		if (location != null) {
			// insert tracking point here
			double lat = location.getLatitude();
			double lng = location.getLongitude();
			iPointSavedNumber++;
			// Points with a speed store it converted by MS_TO_KMH together with their bearing;
			// others store only position, altitude and time.
			if(location.hasSpeed()){
				alInsertSql
			     .add("insert or ignore into tPosition (lat,lng,alt,positionTime, speed, bearing) values( "
					+ lat
					+ ","
					+ lng
					+ ","
					+ location.getAltitude()
					+ ","
					+ location.getTime()
					+ ","
					+location.getSpeed()*UnitConversions.MS_TO_KMH
					+","+location.getBearing()+")");
			}else{
				alInsertSql
			     .add("insert or ignore into tPosition (lat,lng,alt,positionTime) values( "
					+ lat
					+ ","
					+ lng
					+ ","
					+ location.getAltitude()
					+ ","
					+ location.getTime()
					+")");
			}
			if (alInsertSql.size() >= MAX_BUFFERED_LOCATIONS) {
				 this.flushInserts();
			}
		}
	}
	
	private void flushInserts() {
		// With an empty or missing buffer nothing is executed and no progress is shown.
		if(alInsertSql!=null &&alInsertSql.size()>0){
			myDB.beginTransaction();
			try {
				for (int i = 0; i < alInsertSql.size(); i++) {
					myDB.execSQL(alInsertSql.get(i));
				}
				myDB.setTransactionSuccessful();
			} finally {
				myDB.endTransaction();
			}
			((RouteListActivity)activity).gpxSaxReaderTask.showProgress("Positions/Markers saved:"+iPointSavedNumber+"/"+iMarkerSavedNumber);
			// The buffer is replaced only after a successful batch.
			alInsertSql=new ArrayList<String>();
		}
	}
}
