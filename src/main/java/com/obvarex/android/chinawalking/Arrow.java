/*
 * Holds one recorded point: a Baidu LatLng built from latitude and longitude, plus bearing, speed,
 * accuracy, a time value and a distance. It has no setters, so every value is fixed at
 * construction.
 */
package com.obvarex.android.chinawalking;

import com.baidu.mapapi.model.LatLng;

public class Arrow {
	private LatLng latlng;
	private float bearing, speed, accuracy;
	private float distance;
	private long ptime;
	
	/**
	 * The time argument comes before distance here, unlike the field order.
	 */
	public Arrow(double lat, double lng, float bearing, float speed, float accuracy, long ptime, float distance){
		latlng = new LatLng(lat,lng);
		this.bearing = bearing;
		this.speed = speed;
		this.accuracy = accuracy;
		this.ptime = ptime;
		this.distance = distance;
	}
	public LatLng getLatLng(){
		return latlng;
	}
	public float getBearing(){
		return bearing;
	}
	public float getSpeed(){
		return speed;
	}
	public float getAccuracy(){
		return accuracy;
	}
	public float getDistance(){
		return distance;
	}
	/**
	 * Returns the ptime value passed to the constructor.
	 */
	public long getTime(){
		return ptime;
	}
}
