/*
 * Streams a GPX 1.1 document as UTF-8 text through one PrintWriter, with each method writing its
 * own elements and none checking the order of calls. prepare must run first, because every other
 * method uses the writer it creates, and close must run last to flush the text out. Text values
 * pass through StringUtils.escapeXml, so a null name or desc gives an empty element.
 */
package com.obvarex.android.chinawalking.io.gpx;

import android.content.Context;

import com.obvarex.android.chinawalking.GP;
import com.obvarex.android.chinawalking.R;
import com.obvarex.android.chinawalking.io.util.StringUtils;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

/**
 * Writes GPX 1.1 for GpxOutput, which calls the methods in document order. Times are UTC
 * (StringUtils.formatDateTime), the format GpxSaxReader reads back.
 */
public class GpxWriter {

    private Context mContext;
    private PrintWriter printWriter;

    public GpxWriter(Context context) {
        mContext = context;
    }

    public void prepare(OutputStream outputStream) {
        // The caller's stream is wrapped, not copied; close closes it as well.
        printWriter = new PrintWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
    }

    public void writeHeader(String name, String desc) {
        printWriter.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        printWriter.println("<gpx version=\"1.1\" creator=\"" + StringUtils.escapeXml(mContext.getString(R.string.app_name))
                + "\" xmlns=\"http://www.topografix.com/GPX/1/1\">");
        printWriter.println("<metadata><name>" + StringUtils.escapeXml(name) + "</name><desc>"
                + StringUtils.escapeXml(desc) + "</desc></metadata>");
    }

    /**
     * GpxSaxReader stores the type text in tRoute.routeType.
     */
    public void writeBeginTrack(String name, String desc, String type) {
        printWriter.println("<trk>");
        printWriter.println("<name>" + StringUtils.escapeXml(name) + "</name>");
        printWriter.println("<desc>" + StringUtils.escapeXml(desc) + "</desc>");
        printWriter.println("<type>" + StringUtils.escapeXml(type) + "</type>");
    }

    public void writeOpenSegment() {
        printWriter.println("<trkseg>");
    }

    /**
     * GPX 1.1 has no speed or course; the reader works them out from the points. An altitude of
     * GP.VALUE_FOR_NO_VALUE writes no ele.
     */
    public void writeLocation(double lat, double lng, double alt, float speed, float bearing, long time) {
        // Numbers use Java's default double text and the point stays on one line. For example, lat
        // 31.23, lng 121.47, alt 12.5 and time 0 give <trkpt lat="31.23"
        // lon="121.47"><ele>12.5</ele><time>1970-01-01T00:00:00.000Z</time></trkpt>.
        printWriter.print("<trkpt lat=\"" + lat + "\" lon=\"" + lng + "\">");
        if (alt != GP.VALUE_FOR_NO_VALUE) {
            printWriter.print("<ele>" + alt + "</ele>");
        }
        printWriter.println("<time>" + StringUtils.formatDateTime(time) + "</time></trkpt>");
    }

    public void writeCloseSegment() {
        printWriter.println("</trkseg>");
    }

    public void writeEndTrack() {
        printWriter.println("</trk>");
    }

    public void writeWaypoint(double lat, double lng, long time, String name, String desc) {
        printWriter.println("<wpt lat=\"" + lat + "\" lon=\"" + lng + "\"><time>" + StringUtils.formatDateTime(time)
                + "</time><name>" + StringUtils.escapeXml(name) + "</name><desc>" + StringUtils.escapeXml(desc)
                + "</desc></wpt>");
    }

    public void writeFooter() {
        printWriter.println("</gpx>");
    }

    public void close() {
        // Flushes and closes the wrapped stream; PrintWriter keeps write errors to itself, so no
        // method here throws on a failed write.
        printWriter.close();
    }
}
