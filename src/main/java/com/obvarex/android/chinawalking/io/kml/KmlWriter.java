package com.obvarex.android.chinawalking.io.kml;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.obvarex.android.chinarouteslibrary.bean.LocationBean;
import com.obvarex.android.chinarouteslibrary.bean.MarkerBean;
import com.obvarex.android.chinarouteslibrary.bean.MyRouteBean;
import com.obvarex.android.chinawalking.GP;
import com.obvarex.android.chinawalking.MyApplication;
import com.obvarex.android.chinawalking.MyDatabaseAdapter;
import com.obvarex.android.chinawalking.R;
import com.obvarex.android.chinawalking.io.util.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Writes the current route (MyApplication.currentMyRoute) as KML in the form KmlReader reads back:
 * the route name as the first name of the document, one track placemark holding the route type
 * (ExtendedData value) and a gx:Track of when/gx:coord pairs, then one #waypoint placemark with a
 * time per marker.
 */
public class KmlWriter {

    public static final String KML_DIRECTORY = Environment.getExternalStorageDirectory().toString() + "/chinawalking/";

    public PrintWriter printWriter;
    protected Context mContext;
    protected MyDatabaseAdapter myDB;
    private String strPath = "";

    /**
     * Writes to the local file GP.getExportPath(..., "kml"), see getPath.
     */
    public KmlWriter(Context context, MyDatabaseAdapter db) {
        this(context, db, (PrintWriter) null);
        strPath = createExportPath(context, "kml");
        try {
            printWriter = new PrintWriter(new OutputStreamWriter(new FileOutputStream(strPath), StandardCharsets.UTF_8));
        } catch (FileNotFoundException e) {
            Toast.makeText(context, R.string.can_not_build_gpx, Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }

    public KmlWriter(Context context, MyDatabaseAdapter db, OutputStream outputStream) {
        this(context, db, new PrintWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8)));
    }

    protected KmlWriter(Context context, MyDatabaseAdapter db, PrintWriter writer) {
        mContext = context;
        myDB = db;
        printWriter = writer;
    }

    /**
     * The export path of the current route for the type, in KML_DIRECTORY, which is made if
     * missing.
     */
    protected static String createExportPath(Context context, String type) {
        File directory = new File(KML_DIRECTORY);
        if (!directory.exists()) {
            directory.mkdir();
        }
        return GP.getExportPath(context, MyApplication.currentMyRoute.getBeginTime(), type);
    }

    public void write() {
        if (printWriter != null) {
            writeKml();
        }
    }

    /**
     * Writes the whole document into printWriter and flushes it; the stream stays open.
     */
    public void writeKml() {
        Log.d("ChinaWalking", "Now begin to write kml---");
        MyRouteBean route = MyApplication.currentMyRoute;
        List<LocationBean> listPositions = myDB.getPositionsByTime(route.getBeginTime(), route.getEndTime(), route.getSpeedThreshold());
        List<MarkerBean> listMarkers = myDB.getMarkersOfMyRoute(route.getBeginTime(), route.getEndTime());
        String strRouteName = StringUtils.escapeXml(route.getRouteName());

        printWriter.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        printWriter.println("<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\">");
        printWriter.println("<Document>");
        printWriter.println("<name>" + strRouteName + "</name>");
        printWriter.println("<description>" + StringUtils.escapeXml(route.getRouteDesc()) + "</description>");

        // The type must come after <Placemark> and before </gx:MultiTrack>, where the reader takes
        // it; the track has no styleUrl, which would make it a marker.
        printWriter.println("<Placemark>");
        printWriter.println("<name>" + strRouteName + "</name>");
        printWriter.println("<ExtendedData><Data name=\"type\"><value>" + route.getRouteType() + "</value></Data></ExtendedData>");
        printWriter.println("<gx:MultiTrack>");
        printWriter.println("<gx:Track>");
        for (LocationBean point : listPositions) {
            printWriter.println("<when>" + StringUtils.formatDateTime(point.getLocationTime()) + "</when>");
        }
        // lng lat [alt], one space apart; no altitude when it is GP.VALUE_FOR_NO_VALUE.
        for (LocationBean point : listPositions) {
            String strCoord = point.getLongitude() + " " + point.getLatitude();
            if (point.getAltitude() != GP.VALUE_FOR_NO_VALUE) {
                strCoord += " " + point.getAltitude();
            }
            printWriter.println("<gx:coord>" + strCoord + "</gx:coord>");
        }
        printWriter.println("</gx:Track>");
        printWriter.println("</gx:MultiTrack>");
        printWriter.println("</Placemark>");

        for (MarkerBean marker : listMarkers) {
            printWriter.println("<Placemark>");
            printWriter.println("<name>" + StringUtils.escapeXml(marker.getTitle()) + "</name>");
            printWriter.println("<TimeStamp><when>" + StringUtils.formatDateTime(marker.getMakeTime()) + "</when></TimeStamp>");
            printWriter.println("<styleUrl>#waypoint</styleUrl>");
            printWriter.println("<Point><coordinates>" + marker.getLongitude() + "," + marker.getLatitude() + "</coordinates></Point>");
            printWriter.println("</Placemark>");
        }
        printWriter.println("</Document>");
        printWriter.println("</kml>");
        printWriter.flush();
        Log.d("ChinaWalking", "End of writing kml.---");
    }

    public void closeWriter() {
        if (printWriter != null) {
            printWriter.close();
        }
    }

    public String getPath() {
        return strPath;
    }
}
