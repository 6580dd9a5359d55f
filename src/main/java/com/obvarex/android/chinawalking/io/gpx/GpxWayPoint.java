package com.obvarex.android.chinawalking.io.gpx;

import processing.data.XML;

/** 表示gpx XML文件的每一个wpt节点，储存有：经度，纬度，名字，类型字样。
 *
 */

public class GpxWayPoint {
	/** 纬度 */
	public double  lat;
	/** 经度 */
	public double  lon;
	/** 名字 */
	public String name;
	/** 类型字样 */
	public  String type;
	
	public GpxWayPoint() {
		lat=0;
		lon=0;
		name="";
		type="";
	}
	
	public GpxWayPoint(double mLat, double mLon, String mName, String mType)	{
		this.lat=mLat;
		this.lon=mLon;
		this.name=mName;
		this.type=mType;
	}
	
	/**
	 * lat and lon are read as attributes. name and type come from child elements, which may be
	 * missing; a missing one stays "".
	 */
	public GpxWayPoint(XML wpt){
		lat=wpt.getDouble("lat");
		lon=wpt.getDouble("lon");
		XML child=wpt.getChild("name");
	    name=(child==null)?"":child.getContent();
		child=wpt.getChild("type");
	    type=(child==null)?"":child.getContent();
	}
}
