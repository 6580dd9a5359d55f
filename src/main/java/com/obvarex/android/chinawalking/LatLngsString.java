/*
 * Keeps one route as a flat "lat,lng,lat,lng" string in static state, mirrored to the ROUTE_POINTS
 * preference, and turns such strings into LatLng lists and bounding boxes. setStringFromPreference
 * restores the string, addLatLng appends and saves one point, and clear empties both copies. The
 * static bounds field is overwritten by changeToLatLngs and getBounds(route), and getBounds()
 * reads it back.
 */
package com.obvarex.android.chinawalking;

import android.content.Context;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

public final class LatLngsString{
	private static String strLatLngs="";
	private static LatLngBounds bounds;
	
	public static void setStringFromPreference(Context context){
		strLatLngs=GP.getPref(context,"ROUTE_POINTS","");
	}

	public static void clear(Context context){
		strLatLngs="";
		GP.setPref(context,"ROUTE_POINTS","");
	}
	
	public static void addLatLng(Context context,double[] lat,double[] lng){
		// Keeps up to six decimals without trailing zeros, e.g. 39.9042111 becomes "39.904211",
		// with a decimal point whatever the device's locale. Only element 0 of each array is used.
		DecimalFormat df = new DecimalFormat( "#.######;-#.######", DecimalFormatSymbols.getInstance(Locale.US) );
		// The first point gets no leading comma; each later point is prefixed with one.
		if("".equals(strLatLngs)){
			strLatLngs=df.format(lat[0])+","+df.format(lng[0]);
		}else{
			strLatLngs+=","+df.format(lat[0])+","+df.format(lng[0]);
		}
		GP.setPref(context, "ROUTE_POINTS", strLatLngs);
	}
	
	public static ArrayList<LatLng> getLatLngs(){
		ArrayList<LatLng> alLatLngs=new ArrayList<LatLng>();
		if(strLatLngs.length()>0){
			// A leading comma is dropped before splitting, otherwise the first token would be
			// empty and Double.valueOf would throw on it.
			if(",".equals(strLatLngs.substring(0,1))){
				strLatLngs=strLatLngs.substring(1);
			}
			String[] sall=strLatLngs.split(",");
			// Integer division takes tokens two at a time; for example "39.9,116.4,40.0" gives one
			// point, and the lone last value is ignored.
			for(int i=0;i<sall.length/2;i++){
				alLatLngs.add(new LatLng(Double.valueOf(sall[i*2]),Double.valueOf(sall[i*2+1])));
			}
		}
		return alLatLngs;
	}
	
	
	public static int getNumber(){
		String[] sall=strLatLngs.split(",");
		// An empty string splits into one empty token, so 1/2 gives 0 points.
		return sall.length/2;
	}
	
	
	public static String getString(){
		return strLatLngs;
	}
	
	public static ArrayList<LatLng> changeToLatLngs(MyDatabaseAdapter myDB,String strPoints,boolean isSatellite){
		ArrayList<LatLng> alLatLngs=new ArrayList<LatLng>();
		LatLng point;

		// 奇偶
		String[] sall=strPoints.split(",");

		// 坐标边界
		LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();  
		// 点数
		for(int i=0;i<sall.length/2;i++){
			double dlat = Double.valueOf(sall[i * 2]);
			double dlng = Double.valueOf(sall[i * 2 + 1]);
			point = new LatLng(dlat, dlng);
			alLatLngs.add(point);

			// 确定边界
			boundsBuilder.include(point);
		}

		// Two or more tokens means at least one point was included; otherwise bounds is reset to
		// null rather than kept from an earlier route.
		if(sall.length>=2){
			bounds = boundsBuilder.build();  
		}else{
			bounds = null;
		}
		
		return alLatLngs;
	}
	
	public static LatLngBounds getBounds(){
		return bounds;
	}
	
	public static LatLngBounds getBounds(ArrayList<LatLng> route){
		// 坐标边界
		LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();  
		
		for(int i=0;i<route.size();i++){
			boundsBuilder.include(route.get(i));
		}
		
		if(route.size()>=1){
			bounds = boundsBuilder.build();  
		}else{
			bounds = null;
		}

		return bounds;
	}
}
