/*
 * Builds a list of GpxPoint objects from the trkpt children of an XML trkseg element, in document
 * order, on top of Vector's storage.
 */
package com.obvarex.android.chinawalking.io.gpx;

import java.util.Vector;

import processing.data.XML;

/**
 * 表示gpx中的trkseg节点，从XML提取；
 * 包含了若干trkpt点。此类实际上是一个Vector，它包含很多GpxPoint。*/

public class GpxTrackSeg extends Vector {
	
	public GpxTrackSeg(XML trkseg) {
		XML[] children=trkseg.getChildren("trkpt");
		for(XML child:children) {
			GpxPoint trkpt=new GpxPoint(child);
			addPoint(trkpt);
		}
	}	
	
	public void addPoint(GpxPoint trkpt) {
		addElement(trkpt);
	}
	
	public GpxPoint getPoint(int i) {
		// Casts, since the Vector is untyped.
		return (GpxPoint) this.elementAt(i);
	}
	
	public void removePoint(GpxPoint trkpt) {
		removeElement(trkpt);
	}
}
