package com.obvarex.android.chinawalking.io.gpx;

import com.obvarex.android.chinawalking.GP;

import processing.data.XML;

/**
 * One trkpt of a gpx file, as read from XML: latitude, longitude, elevation and time. The twin of
 * GpxWayPoint for the points of a GpxTrackSeg.
 */
public class GpxPoint {
	public double lat;
	public double lon;
	/** GP.VALUE_FOR_NO_VALUE when the point has no ele */
	public double ele;
	/** The text of time, or null */
	public String time;

	/**
	 * lat and lon are attributes; ele and time are child elements, which may be missing.
	 */
	public GpxPoint(XML trkpt) {
		lat=trkpt.getDouble("lat");
		lon=trkpt.getDouble("lon");
		XML child=trkpt.getChild("ele");
		ele=(child==null)?GP.VALUE_FOR_NO_VALUE:child.getDoubleContent();
		child=trkpt.getChild("time");
		time=(child==null)?null:child.getContent();
	}
}
