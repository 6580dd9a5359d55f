/*
 * Imports a KML document, or a KMZ zip of KML entries and images, into the app database by
 * SAX-parsing it and turning track points, waypoints and tracks into SQL insert strings.
 * parseFileByPath opens the source, parseInputStream picks KML or KMZ handling, and parseKml runs
 * the parser with this object as handler, so startElement and endElement drive the on* methods.
 * Element text collects in content and is cleared after each end tag, while track statistics and
 * the last location are fields shared across callbacks. Inserts buffer in alInsertSql, and
 * flushInserts writes them in one transaction when the buffer fills, a track ends, or the kml
 * element closes.
 */
package com.obvarex.android.chinawalking.io.kml;

import android.app.Activity;
import android.content.ContentResolver;
import android.location.Location;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.obvarex.android.chinawalking.GP;
import com.obvarex.android.chinawalking.MyDatabaseAdapter;
import com.obvarex.android.chinawalking.R;
import com.obvarex.android.chinawalking.entrance.RouteListActivity;
import com.obvarex.android.chinawalking.io.sync2.SyncAndRestoreActivity;
import com.obvarex.android.chinawalking.io.util.FileUtils;
import com.obvarex.android.chinawalking.io.util.LocationUtils;
import com.obvarex.android.chinawalking.io.util.StringUtils;
import com.obvarex.android.chinawalking.io.util.UnitConversions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class KmlReader extends DefaultHandler {
    private static final String KML = "kml";
    private static final String KMZ = "kmz";
    private static final String TAG_KML = "kml";
    private static final String TAG_PLACEMARK = "Placemark";
    private static final String TAG_NAME = "name";
    private static final String TAG_DESCRIPTION = "description";
    private static final String TAG_COORDINATES = "coordinates";
    private static final String TAG_WHEN = "when";
    private static final String TAG_STYLE_URL = "styleUrl";
    private static final String TAG_VALUE = "value";
    private static final String TAG_GX_COORD = "gx:coord";
    private static final String TAG_GX_VALUE = "gx:value";
    private static final String TAG_GX_TRACK = "gx:Track";
    private static final String TAG_GX_MULTI_TRACK = "gx:MultiTrack";
    private static final String TAG_GX_SIMPLE_ARRAY_DATA = "gx:SimpleArrayData";
    private static final String WAYPOINT_STYLE = "#waypoint";
    private static final String STATISTICS_STYLE = "#statistics";
    private static final String ATTRIBUTE_NAME = "name";
    private static final String POWER = "power";
    private static final String HEART_RATE = "heart_rate";
    private static final String CADENCE = "cadence";

    /**
     * Positions flush on reaching this count, while waypoints flush only once the buffer exceeds
     * it.
     */
    private static final int MAX_BUFFERED_LOCATIONS = 512; // Maximum buffered inserts before they are flushed.
    private Locator locator;
    /**
     * Text of the current element, built up by characters() and reset to null after every end tag;
     * since it is reset only at end tags, it also holds whitespace since the previous end tag,
     * which is why every reader of it trims.
     */
    private String content;
    private String description;
    private String category;
    /**
     * Most recent when text; inside a gx:Track each gx:coord overwrites it with the matching
     * timeList entry, and onTrackEnd parses its last value as the route end.
     */
    private String time;
    private String waypointType;
    private String latitude;
    private String longitude;
    private String altitude;
    private String sensorName;

    /**
     * True between gx:MultiTrack start and end; createLocation computes distance, bearing and
     * speed, and advances lastLocation, only while it is set.
     */
    private boolean isInTrack;
    /**
     * Sum in meters of Location.distanceTo between consecutive accepted points of the current
     * multi-track.
     */
    private float fDistance;
    /**
     * Highest point speed in m/s for the current track, converted to km/h only when the route row
     * is written.
     */
    private float fMaxSpeed;
    /**
     * First non-empty name text in the document; onTrackStart does not reset it, so every route in
     * one file gets this name.
     */
    public String strTrackName;
    private String timeRouteBegin;
    /**
     * Greatest when string seen, compared as text; it starts empty so any first time compares
     * greater.
     */
    private String timeRouteEnd = "";
    /**
     * Written verbatim into each route row's driveId column, so setDriveId must be called before
     * parsing to take effect.
     */
    public String strDriveId;

    private Activity activity;
    private MyDatabaseAdapter myDB;
    private String strPath;
    /**
     * Either KML or KMZ; with any other value parseInputStream reads nothing.
     */
    private String kmlOrKmz;
    /**
     * Decides which activity type showProgress casts activity to.
     */
    private boolean isFromRestoreActivity;

    /**
     * Number of insert statements executed by flushInserts, including route and marker rows and
     * statements ignored as duplicates.
     */
    public int iPointSavedNumber;
    public void setDriveId(String driveId) {
    	strDriveId = driveId;
    }
    /**
     * Pending insert statements; created in startDocument and replaced with a fresh list after
     * each successful flush.
     */
    private ArrayList<String> alInsertSql;

    /**
     * Previous accepted track point, source of the distance, bearing and time delta for the next
     * one; cleared at each multi-track start.
     */
    private Location lastLocation;
    /**
     * when values of the current gx:Track in document order; gx:coord elements consume them
     * through iTimeIndex, pairing the nth coord with the nth time.
     */
    private ArrayList<String> timeList;
    private int iTimeIndex;
    /**
     * Sensor readings from gx:SimpleArrayData, recreated per gx:Track and filled by
     * onSensorValueEnd according to sensorName.
     */
    private ArrayList<Integer> powerList;
    private ArrayList<Integer> cadenceList;
    private ArrayList<Integer> heartRateList;
    /**
     * Track points dropped because their time equals the previous point's time.
     */
    public int iPointNumberWithSameTime;
    /**
     * Counts every non-KML entry met in a KMZ, whether or not it is written out as a photo.
     */
    public int iPhotoCount;
    public int getPhotoCount() {
    	return iPhotoCount;
    }

    /**
     * Text of the most recent name element; onWaypointStart clears it to null.
     */
    public String name;

    /**
     * Interface for listening to progress updates.
     */
    public interface OnProgressListener {
        void onProgress(String percentage);
    }

    /**
     * Only stores arguments and zeroes counters; nothing is opened until a parse method runs.
     * activity must be a SyncAndRestoreActivity when fromRestoreActivity is true and a
     * RouteListActivity otherwise, because showProgress casts it.
     */
    public KmlReader(Activity act, MyDatabaseAdapter db, String path, String kmlkmz, boolean fromRestoreActivity) {
        activity = act;
        myDB = db;
        strPath = path;
        kmlOrKmz = kmlkmz;
        isFromRestoreActivity = fromRestoreActivity;
        name = "";
        strTrackName = "";
        strDriveId = "";
        iPointSavedNumber = 0;
        iPointNumberWithSameTime = 0;
        iPhotoCount = 0;
    }

    /**
     * Do the import in the current thread. This should not run on the UI thread.
     */
    public void parseFileByPath() throws SAXException, IOException, ParserConfigurationException {
    	InputStream fin = null;
    	try {
    		// Content URIs with this prefix are opened through the ContentResolver; anything else
    		// is treated as a plain file path.
    		if (strPath.startsWith("content://com.google.android")) {
        		ContentResolver resolver = activity.getContentResolver();

        		// Open a stream from the URI
        		fin = resolver.openInputStream(Uri.parse(strPath));
        	} else {
    	    	fin = new FileInputStream(strPath);
    	    }
    	} catch (FileNotFoundException e) {
    		// A missing source shows a toast and ends the import without parsing.
    		Toast.makeText(activity, R.string.can_not_build_gpx, Toast.LENGTH_SHORT).show();
        	e.printStackTrace();
            return;
        }
        // openInputStream can return null, in which case there is nothing to parse.
        if (fin == null) {
            return;
        }
        parseInputStream(fin);
    }

    /**
     * Do the import in the current thread. This should not run on the UI thread.
     *
     * @param inputStream the input stream version of the kml/kmz
     */
	public void parseInputStream(
            InputStream inputStream) throws SAXException, IOException, ParserConfigurationException {
        // The KML branch parses the stream directly and then closes it, ignoring close failures.
        if (KML.equals(kmlOrKmz)) {
            showProgress("read kml");
            parseKml(inputStream);
        	if (inputStream != null) {
        		try {
					inputStream.close();
				} catch (IOException e) {
				}
			}
        } else if (KMZ.equals(kmlOrKmz)) {
            // Use a ZipInputStream to get the kml inside the kmz.
            ZipInputStream zis = new ZipInputStream(inputStream);
            // Entries are read one after another until getNextEntry returns null after the last
            // one.
            try {
                Log.d("ChinaWalking", "Begin to parse kmz---");
                while (true) {
                    ZipEntry zipEntry = zis.getNextEntry();
                    if (zipEntry == null) {
                        break;
                    }
                    String fileName = zipEntry.getName();
                    showProgress("Reading kml:" + fileName);
                    Log.d("ChinaWalking", "Reading kml:" + fileName);
                    // Names ending in kml are parsed as KML; every other entry counts as a photo,
                    // but only those under the images directory are written, with that prefix
                    // stripped.
                    if (fileName.endsWith(KML)) {
                        ByteArrayInputStream byteArrayInputStream = null;
                        try {
                            // getKmlBytes copies the entry up to its end into memory and the
                            // parser reads that copy, leaving the zip stream at the entry boundary
                            // for the next getNextEntry.
                            byteArrayInputStream = new ByteArrayInputStream(getKmlBytes(zis));
                            parseKml(byteArrayInputStream);
                        } finally {
                            if (byteArrayInputStream != null) byteArrayInputStream.close();
                        }
                    } else {
                    	iPhotoCount++;
                    	showProgress("Reading photo-"+String.valueOf(iPhotoCount)+": "+ fileName);
                        String prefix = "images" + File.separatorChar;
                        if (fileName.startsWith(prefix)) {
                            readImageFile(zis, fileName.substring(prefix.length()));
                        }
                    }
                }
            } catch (IOException e) {
                // Read failures and runtime errors end the KMZ import with a log entry instead of
                // propagating, and zis is closed either way.
                Log.e("ChinaWalking", "KmlReader1: unable to import file", e);
            } catch (RuntimeException e) {
                Log.e("ChinaWalking", "KmlReader11: unable to import file", e);
            } finally {
            	try {
            		zis.close();
            	} catch (IOException e) { Log.e("ChinaWalking", "", e);}
            }
        }
    }

    /**
     * Sends text straight to the restore screen, or to the route list's KmlReaderTask, which
     * publishes it to the UI thread.
     */
    private void showProgress(String msg) {
		if (isFromRestoreActivity) {
			((SyncAndRestoreActivity)activity).showProgress(null, msg);
		} else {
			((RouteListActivity)activity).kmlReaderTask.showProgress(msg);
		}
	}
    
    /**
     * Parse the kml in the input stream.
     *
     * @param inputStream the input stream of the xml data.
     */
    private void parseKml(
            InputStream inputStream) {
    	// A new SAX parser is built per call; parse, configuration and I/O failures are logged and
    	// not rethrown, so one bad KML entry does not stop later KMZ entries.
    	Log.d("ChinaWalking", "Now begin to parse："+kmlOrKmz);

        try {
            SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
            SAXParser saxParser = saxParserFactory.newSAXParser();
            long last = System.currentTimeMillis();
            // This object receives every callback, so fields such as strTrackName and the counters
            // carry over between documents parsed by the same reader.
            saxParser.parse(inputStream, this);
            long now = System.currentTimeMillis();
            Log.d("ChinaWalking", "Total kml parse time: " + (now - last) + "ms");
        } catch (SAXException e) {
            Log.e("ChinaWalking", "KmlReader2:", e);
        } catch (ParserConfigurationException e) {
            Log.e("ChinaWalking", "KmlReader3:", e);
        } catch (IOException e) {
            Log.e("ChinaWalking", "KmlReader4:", e);
        }
    }

    /**
     * Gets the kml byte array from the input stream.
     *
     * @param zipInputStream the zip input stream.
     * @throws IOException Signals that an I/O exception has occurred.
     */
    private byte[] getKmlBytes(ZipInputStream zipInputStream) throws IOException {

        ByteArrayOutputStream byteArrayOutputStream = null;

        try {
            byteArrayOutputStream = new ByteArrayOutputStream();

            byte[] buffer = new byte[8192];

            // ZipInputStream.read returns -1 at the end of the current entry, not of the whole
            // archive, so this collects exactly one KML file.
            while (true) {
                int count = zipInputStream.read(buffer);
                if (count == -1) {
                    break;
                }
                byteArrayOutputStream.write(buffer, 0, count);
            }
            return byteArrayOutputStream.toByteArray();
        } finally {
            if (byteArrayOutputStream != null) byteArrayOutputStream.close();
        }
    }

    private void readImageFile(ZipInputStream zipInputStream, String fileName) throws IOException {
        // An empty name, as for the images directory entry itself once its prefix is stripped,
        // writes nothing.
        if (!fileName.equals("")) {
        	Log.d("ChinaWalking", "read photo "+fileName);
            FileOutputStream fileOutputStream = null;
            try {
                File photoDir = FileUtils.getPhotoDir();
                FileUtils.ensureDirectoryExists(photoDir);
                File photoFile = new File(photoDir, fileName);
                // Canonical paths are compared, so a name such as ../x.jpg that resolves outside
                // photoDir is skipped instead of written.
                if (!isInsideDirectory(photoDir, photoFile)) {
                    Log.w("ChinaWalking", "skip photo outside photo directory: " + fileName);
                    return;
                }
                fileOutputStream = new FileOutputStream(photoFile);
                byte[] buffer = new byte[8192];
                while (true) {
                    int count = zipInputStream.read(buffer);
                    if (count == -1) {
                        break;
                    }
                    fileOutputStream.write(buffer, 0, count);
                }
                // The media scanner is told about each photo once it is fully written.
                FileUtils.updateMediaScanner(activity, Uri.fromFile(photoFile));
            } finally {
                if (fileOutputStream != null) fileOutputStream.close();
            }
        }
    }

    /**
     * Appending a separator means /a/photos2/x fails the prefix test against /a/photos, while
     * /a/photos/x passes.
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
        return filePath.startsWith(prefix);
    }

    @Override
    public void setDocumentLocator(Locator locator) {
        this.locator = locator;
    }

    /**
     * SAX may deliver one element's text in several pieces, so pieces are concatenated until
     * endElement resets content.
     */
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        String newContent = new String(ch, start, length);
        if (content == null) {
            content = newContent;
        } else {
            content = content + newContent;
        }
    }

    @Override
    public void startDocument() throws SAXException {
    	// Each document starts a fresh buffer, so statements left unflushed from a previous
    	// document are dropped here.
    	alInsertSql = new ArrayList<String>();
    }

    @Override
    public void startElement(
    		String uri, String localName, String name, Attributes attributes) throws SAXException {
    	// Matching uses the qualified name, so gx elements are recognized only when written with
    	// the gx: prefix.
    	if (name.equals(TAG_PLACEMARK)) {
            onWaypointStart();
        } else if (name.equals(TAG_GX_MULTI_TRACK)) {
            onTrackStart();		
        } else if (name.equals(TAG_GX_TRACK)) {
            onTrackSegmentStart();
        } else if (name.equals(TAG_GX_SIMPLE_ARRAY_DATA)) {
        	onSensorDataStart(attributes);
        } 
    }

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
    	// Text handlers below copy trimmed content into fields that the structural handlers read
    	// later; content is cleared after every tag, listed or not.
    	if (name.equals(TAG_KML)) {
            onFileEnd();
        } else if (name.equals(TAG_PLACEMARK)) {
            onWaypointEnd();
        } else if (name.equals(TAG_COORDINATES)) {
            onWaypointLocationEnd();
        } else if (name.equals(TAG_GX_MULTI_TRACK)) {
            onTrackEnd();
        } else if (name.equals(TAG_GX_TRACK)) {
            onTrackSegmentEnd();
        } else if (name.equals(TAG_GX_COORD)) {
            onTrackPointEnd();
        } else if (name.equals(TAG_GX_VALUE)) {
            onSensorValueEnd();
        } else if (name.equals(TAG_NAME)) {
            if (content != null) {
                this.name = content.trim();
                // strTrackName takes the first name whose trimmed text is non-empty; an empty name
                // leaves it empty so a later one fills it.
                if ("".equals(strTrackName)) {
                	strTrackName = this.name;
                }
            }
        } else if (name.equals(TAG_DESCRIPTION)) {
            if (content != null) {
                description = content.trim();
            }
        } else if (name.equals(TAG_VALUE)) {//tRoute.routeType
            if (content != null) {
                category = content.trim();
            }
        } else if (name.equals(TAG_WHEN)) {
            if (content != null) {
                time = content.trim();
                // Inside a multi-track the first when sets both route bounds; afterwards
                // timeRouteEnd moves to any greater string, and this comparison also runs for when
                // elements outside tracks.
                if (isInTrack) {
                    if (timeRouteBegin == null) {
                        timeRouteBegin = time;
                        timeRouteEnd = time;
                        Log.i("ChinaWalking","route begin time:"+time);
                    }
                }
                if (time.compareTo(timeRouteEnd) > 0) {
                    timeRouteEnd = time;
                }

                // timeList exists only once a gx:Track has started, so earlier when values are not
                // queued.
                if (timeList != null) {
                    timeList.add(time);
                }
            }
        } else if (name.equals(TAG_STYLE_URL)) {
            if (content != null) {
                waypointType = content.trim();
            }
       }
        content = null;
    }

    protected void onTrackStart() throws SAXException {
    	Log.i("ChinaWalking", "<gx:MultiTrack>---");
    	
    	// Route statistics restart for each multi-track, and the null begin time lets the next
    	// when inside it become the start.
    	isInTrack = true;
    	timeRouteBegin = null;
        lastLocation = null;
        fDistance = 0;
        fMaxSpeed = 0;
    }

    protected void onTrackEnd() {
    	Log.i("ChinaWalking", "</gx:MultiTrack>---");

        isInTrack = false;
        Log.i("ChinaWalking", "route end time:"+timeRouteEnd+", route name:"+strTrackName);
        long lbegin, lend;
        // The end time comes from time, the last when or coord time read, not from timeRouteEnd.
        // If either time fails to parse, no route row is added and nothing is flushed here.
        try {
            lbegin = StringUtils.getTime(timeRouteBegin);
            lend = StringUtils.getTime(time);
        } catch (IllegalArgumentException e) {
        	Log.e("ChinaWalking", String.format("Unable to parse time: %s", time));
            return;
        }
            
        if (category == null) {
        	category = "";
        }
        // With times in milliseconds, meters*3600/ms gives km/h: 1000 m over 600000 ms gives 6.
        // Equal begin and end times leave it at 0 instead of dividing by zero.
        float fAvgSpeed = 0;
        if (lend - lbegin != 0) {
            fAvgSpeed = (fDistance*3600)/((lend - lbegin));
        }
        // Double quotes inside the values are doubled so they stay inside the SQL string literals.
        alInsertSql.add("insert or ignore into tRoute (routeName,routeType,beginTime,endTime,duration,distance,averageSpeed,maxSpeed,driveId) values (\""
                +strTrackName.replace("\"", "\"\"")+"\",\""
                +category.replace("\"", "\"\"")+"\","+lbegin+","+lend+","+(lend-lbegin)
                +","+fDistance+","+fAvgSpeed+","+fMaxSpeed*UnitConversions.MS_TO_KMH+",\""+strDriveId+"\")");
        // The route row goes out in the same transaction as any still-buffered points.
        flushInserts();

    }

    private void onTrackSegmentStart() {
    	Log.i("ChinaWalking", "<gx:Track>---");
        // Each gx:Track gets fresh time and sensor lists, so coord-to-time pairing restarts at
        // index 0.
        timeList = new ArrayList<String>();
        iTimeIndex = 0;
        powerList = new ArrayList<Integer>();
        cadenceList = new ArrayList<Integer>();
        heartRateList = new ArrayList<Integer>();
    }

    private void onTrackSegmentEnd() {
    	Log.i("ChinaWalking", "</gx:Track>---");
    }

    private void onTrackPointEnd() throws SAXException {
        if (content != null) {
            String contentStr = content.trim();

            // gx:coord holds space-separated longitude, latitude and optional altitude; any other
            // number of parts is skipped without error.
            String[] coordinates = contentStr.split(" ");
            if (coordinates.length == 2 || coordinates.length == 3) {
                longitude = coordinates[0];
                latitude = coordinates[1];
                altitude = (coordinates.length == 3) ? coordinates[2] : null;
                if (timeList != null && timeList.size() > 0) {
                	// Once the list runs out, time keeps the previous coord's value, so inside a
                	// multi-track surplus coords are dropped by createLocation as same-time
                	// points.
                	if (iTimeIndex < timeList.size())
                		time = timeList.get(iTimeIndex++);
                }
                Location location = createLocation();
                insertLocation(location);
            }
        }
    }

    private void onWaypointStart() {
        // Clears per-placemark fields so values from an earlier placemark or track point cannot
        // leak into this waypoint.
        name = null;
        description = null;
        category = null;
        latitude = null;
        longitude = null;
        altitude = null;
        time = null;
        waypointType = null;
    }

    private void onWaypointEnd() throws SAXException {
        // Only placemarks styled #waypoint or #statistics become markers; all others are ignored.
        if (WAYPOINT_STYLE.equals(waypointType) || STATISTICS_STYLE.equals(waypointType)) {
            addWaypoint();
        }
    }

    private void onWaypointLocationEnd() {
        if (content != null) {
            // Placemark coordinates are comma-separated longitude,latitude[,altitude], unlike the
            // space-separated gx:coord.
            String[] coordinates = content.trim().split(",");
            if (coordinates.length == 2 || coordinates.length == 3) {
                longitude = coordinates[0];
                latitude = coordinates[1];
                altitude = (coordinates.length == 3) ? coordinates[2] : null;
            }
        }
    }

    private void onSensorDataStart(Attributes attr) {
        // The name attribute selects which list later gx:value elements go into.
        sensorName = attr.getValue(ATTRIBUTE_NAME);
    }
    private void onSensorValueEnd() {
        if (content != null) {
        	try {
        		// Non-integer values are skipped silently, and sensor names other than the three
        		// listed are ignored.
        		int value = Integer.parseInt(content.trim());

        		if (POWER.equals(sensorName)) {
        			powerList.add(value);
        		} else if (HEART_RATE.equals(sensorName)) {
        			heartRateList.add(value);
        		} else if (CADENCE.equals(sensorName)) {
        			cadenceList.add(value);
        		}
        	} catch (NumberFormatException e) {}
        }
    }

    protected void onFileEnd() {
        // Save whatever is left in the list of pending inserts.
        flushInserts();
    }

    /**
     * Adds a waypoint based on the current attribute elements.
     *
     * @throws SAXException If the element is not parsed correctly
     */
    protected void addWaypoint() throws SAXException {
        // A placemark without a when element produces no marker.
        if (time == null) {
            return;
        }
        
        Location location = createLocation();
        if (location != null) {

            // An invalid location ends the parse of this document; parseKml catches and logs the
            // SAXException.
            if (!LocationUtils.isValidLocation(location)) {
                throw new SAXException(createErrorMessage("Invalid location detected: " + location));
            }
            double latitude = location.getLatitude();
            double longitude = location.getLongitude();
            String strDesc = "";
            // The marker text is the name, the description, or name(description) when both exist;
            // for example, name Gate and description north give Gate(north).
            if (name == null) {
            	if (description != null) {
            		strDesc = description;
            	}
            } else {
            	strDesc = name;
            	if (description != null) {
            		strDesc = name + "(" + description + ")";
            	}
            }
            strDesc = GP.wellformedString(strDesc);
	        long createTime;
	        try {
	        	createTime = StringUtils.getTime(time);
	        } catch (IllegalArgumentException e) {
	            throw new SAXException(createErrorMessage(String.format("Unable to parse time: %s", time)), e);
	        }
	        alInsertSql.add("insert or ignore into tMarker (lat, lng, desc, makeTime) values ("
	        		+ latitude + "," + longitude + ",\"" 
	        		+ strDesc + "\"," + createTime + ")");
	        // Markers flush only once the buffer exceeds the limit, while positions flush on
	        // reaching it.
	        if (alInsertSql.size() > MAX_BUFFERED_LOCATIONS) {
	        	flushInserts();
	        }	
		}
	}

    /**
     * Creates an error message with the line and column number.
     *
     * @param message the basic error message
     */
    protected String createErrorMessage(String message) {
        // Reads the locator set by setDocumentLocator, so it only works while a parse is running.
        return String.format(Locale.US, "Parsing error at line: %d column: %d. %s",
                locator.getLineNumber(), locator.getColumnNumber(), message);
    }

    /**
     * Creates a location based on the current attribute elements.
     */
    private Location createLocation() throws SAXException {
        Location location = null;
        // Returns null when latitude or longitude is missing, so such a placemark yields no
        // marker; each parse failure becomes a SAXException carrying line and column.
        if (latitude != null && longitude != null) {
            double latitudeValue;
            double longitudeValue;
            try {
            	latitudeValue = Double.parseDouble(latitude);
            	longitudeValue = Double.parseDouble(longitude);
            } catch (NumberFormatException e) {
                throw new SAXException(createErrorMessage(String
                        .format("Unable to parse latitude longitude: %s %s", latitude, longitude)), e);
            }

            Double altitudeValue = null;
            if (altitude != null) {
                try {
                    altitudeValue = Double.parseDouble(altitude);
                } catch (NumberFormatException e) {
                    throw new SAXException(createErrorMessage(
                            String.format("Unable to parse altitude: %s", altitude)), e);
                }
            }
            long createTime;
	        try {
	        	createTime = StringUtils.getTime(time);
	        } catch (IllegalArgumentException e) {
	            throw new SAXException(createErrorMessage(String.format("Unable to parse time: %s", time)), e);
	        }

            location = createLocation(latitudeValue, longitudeValue, altitudeValue, createTime);
        }
        return location;
    }

    private Location createLocation(double latitude, double longitude, Double altitude, long createTime) {
        Location location = new Location("gps");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        if (altitude != null) {
            location.setAltitude(altitude);
        } else {
            // A missing altitude is stored as GP.VALUE_FOR_NO_VALUE rather than left unset.
            location.setAltitude(GP.VALUE_FOR_NO_VALUE);
        }
	    location.setTime(createTime);
	    // No accuracy is parsed, so none is kept on the location.
	    location.removeAccuracy();

        if (isInTrack) {
            if (lastLocation != null) {
                float distance = lastLocation.distanceTo(location);
                location.setBearing(lastLocation.bearingTo(location));
                // Times are handled as milliseconds, as Location.setTime expects. A point with the
                // same time as the previous one is counted and dropped before its distance is
                // added or lastLocation advances.
                long timedelta = createTime - lastLocation.getTime();
                if (timedelta == 0) {
                	iPointNumberWithSameTime++;
                	return null;
                }
                fDistance += distance;
                // 1000*meters/ms gives m/s, so 50 m over 10000 ms is 5 m/s. Speed is set and
                // counted toward fMaxSpeed only for gaps over 600 ms, so closer points keep
                // hasSpeed false.
                float speed = 1000*distance/timedelta;
                if (timedelta > 600) {
                    fMaxSpeed = (fMaxSpeed > speed) ? fMaxSpeed : speed;
                    location.setSpeed(speed);
                }
            }
            lastLocation = location;
        } else {
            // Points outside a multi-track carry no bearing or speed, so insertLocation uses the
            // shorter statement for them.
            location.removeBearing();
	        location.removeSpeed();
	    }

        return location;
    }

    private void insertLocation(Location location) {
        if (location != null) {
        	double latitude = location.getLatitude();
        	double longitude = location.getLongitude();

	        // Speed is stored in km/h; points without speed leave both the speed and bearing
	        // columns out.
	        if (location.hasSpeed()) {
	        	alInsertSql.add("insert or ignore into tPosition (lat,lng,alt,positionTime, speed, bearing) values( "
	            		+ latitude + "," + longitude + "," 
	            		+ location.getAltitude() + ","
	            		+ location.getTime() + ","
	            		+ location.getSpeed()*UnitConversions.MS_TO_KMH + ","
	            		+ location.getBearing() + ")");
	        } else {
	        	alInsertSql.add("insert or ignore into tPosition (lat,lng,alt,positionTime) values( "+ latitude + "," 
	            		+ longitude + "," 
	            		+ location.getAltitude() + "," 
	            		+ location.getTime() + ")");
	        }
	        
	    	if (alInsertSql.size() >= MAX_BUFFERED_LOCATIONS) {
	    		flushInserts();
	    	}
        }
    }

    /**
     * All buffered statements run in one transaction, marked successful only if every execSQL
     * returns, and endTransaction runs even when one throws; after a throw the buffer and count
     * stay unchanged.
     */
    private void flushInserts() {
    	if (alInsertSql!=null && alInsertSql.size()>0) {
    		myDB.beginTransaction();
    		try {
    			for (int i=0; i<alInsertSql.size(); i++) {
    				myDB.execSQL(alInsertSql.get(i));
    			}
    			myDB.setTransactionSuccessful();
    		} finally {
    			myDB.endTransaction();
    		}
    		// Counts statements, not inserted rows, since insert or ignore may skip duplicates.
    		iPointSavedNumber += alInsertSql.size();
    		if (!"".equals(strPath)) {
    		}
    		alInsertSql = new ArrayList<String>();
    	}
    }
}
