/*
 * Draws a previously recorded route and its markers as overlays on a BaiduMap. The constructor
 * reads the line colour and width preferences once into a PolylineOptions that is reused for each
 * track. The route kind is copied from MyApplication.followedTrackType at construction, so later
 * changes to that global are not seen by this instance. draw loads the points and markers from
 * MyDatabaseAdapter for the current local or shared route and keeps references to the created
 * overlays. clearAll removes exactly those overlays, so it has to run before another draw;
 * otherwise draw replaces the references and the earlier overlays can no longer be removed here.
 */
package com.obvarex.android.chinawalking.record;

import android.content.Context;
import android.util.Log;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.obvarex.android.chinarouteslibrary.bean.MarkerBean;
import com.obvarex.android.chinawalking.GP;
import com.obvarex.android.chinawalking.MyApplication;
import com.obvarex.android.chinawalking.MyDatabaseAdapter;
import com.obvarex.android.chinawalking.R;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class FollowTrack {
	private BaiduMap bMap;
	private MyDatabaseAdapter myDB;
	private boolean isLatitudeLongitudeAllowed;
	private int mapHeight;
	private int mapWidth;
	private ArrayList<LatLng> points;
	private ArrayList<Marker> markers;
	private Polyline pline;
	private PolylineOptions options;
	private TypesOfFollowedTrack followedTrackType;
	private DecimalFormat df5;
	
	public FollowTrack(Context context, BaiduMap bMap, MyDatabaseAdapter myDB, int w, int h) {
		this.bMap = bMap;
		this.myDB = myDB;
		followedTrackType = MyApplication.followedTrackType;
		this.mapHeight = h;
		this.mapWidth = w;
		points = null;
		markers = null;
		pline = null;
		df5 = new DecimalFormat("##0.00000");
		int iHistoricalRouteColor = GP.getPref(context, "pref_route_line_color", GP.DEFAULT_HISTORICAL_ROUTE_COLOR);
		isLatitudeLongitudeAllowed = GP.getSharedPref(context, "pref_latitude_longitude_allowed", false);
		String strWidth = GP.getSharedPref(context, "pref_route_line_width", "12");
		int iRouteLineWidth = 12;
		try {
			// The width preference is stored as a string; if it does not parse, the width stays at
			// 12.
			iRouteLineWidth = Integer.valueOf(strWidth);
			Log.d("ChinaWalking", "RouteLineWidth:" + iRouteLineWidth);
		} catch(NumberFormatException nfe) {
			Log.e("ChinaWalking", "Exception", nfe);
		}
		options = new PolylineOptions().color(iHistoricalRouteColor).width(iRouteLineWidth);
	}

	private void clearAllMarkers() {
		if (markers != null)
			for (int i = 0; i < markers.size(); i++) {
				markers.get(i).remove();
			}
		markers = null;
	}

	private void clearTrack() {
		if (pline != null) {
			pline.remove();
			pline = null;
		}
		points = null;
	}

	public void clearAll() {
		clearTrack();
		clearAllMarkers();
	}

	public void draw() {
		drawTrack();
		drawMarkers();
	}
	
	private void drawTrack() {
		long routeId;
		switch(followedTrackType) {
			case LOCAL:
				routeId = MyApplication.currentMyRoute.getLid();
				// Local routes come back from the database already as LatLng values.
				points = myDB.getLatLngsById(routeId);
				break;
			case SHARED:
				routeId = MyApplication.currentSharedRoute.getSrid();
				// Shared routes are stored as one comma-separated string of alternating latitude
				// and longitude values.
				String[] sall = (myDB.getPointsOfGroupRoute(routeId)).split(",");
				points = new ArrayList<LatLng>(sall.length / 2);
				// Integer halving pairs the values and drops an unpaired trailing value; for
				// example, three values yield one point.
				for (int i = 0; i < sall.length / 2; i++) {
					double dlat = Double.valueOf(sall[i * 2]);
					double dlng = Double.valueOf(sall[i * 2 + 1]);
					points.add(new LatLng(dlat, dlng));
				}
				break;
			default:
				return;
		}
		Log.d("ChinaWalking", "FollowedTrackType:" + followedTrackType + ", routeId:" + routeId);
		// A polyline needs at least two points, so shorter tracks draw nothing and leave pline
		// null.
		if (points == null || points.size() < 2) {
			Log.e("ChinaWalking", "No Locations in FollowedTrack");
			return;
		}
		
		options.points(points);

		pline = (Polyline) bMap.addOverlay(options);

		// Moves the camera so the whole track fits on screen.
		LatLngBounds bounds = getBounds(points);
		if (bounds != null)
			bMap.setMapStatus(MapStatusUpdateFactory.newLatLngBounds(bounds));
	}	
	
	private int iMarkerIndex = 0;
	
	private int getMarkerDrawableId() {
		// The modulo wraps the ever-increasing index, so icons repeat in order once every entry of
		// GP.MarkerIcons has been used.
		return GP.MarkerIcons[iMarkerIndex++ % GP.MarkerIcons.length];
	}

	private void drawMarkers() {
		ArrayList<MarkerBean> markerBeans;
		switch(followedTrackType) {
			case LOCAL:
				// Local markers are chosen by the route's begin and end time rather than by an id.
				markerBeans = myDB.getMarkersOfMyRoute(
						MyApplication.currentMyRoute.getBeginTime(),
						MyApplication.currentMyRoute.getEndTime());
				break;
			case SHARED:
				long routeId = MyApplication.currentSharedRoute.getSrid();
				markerBeans = myDB.getMarkersOfGroupRoute(routeId);
				break;
			default:
				return;
		}
		if (markerBeans.size() < 1) {
			Log.e("ChinaWalking", "No markers in FollowedTrack");
			return;
		}
		MarkerOptions opMarker;
		// Each added marker is kept so that clearAllMarkers can remove it from the map later.
		markers = new ArrayList<Marker>(markerBeans.size());
		for (MarkerBean markerBean: markerBeans) {
			double lat = markerBean.getLatitude();
			double lng = markerBean.getLongitude();
			long t = markerBean.getMakeTime();
			int c = markerBean.getColor();
			// Every marker gets the same icon, centred on its position and titled from the stored
			// bean.
			opMarker = new MarkerOptions().position(new LatLng(lat, lng))
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_markj))
					.anchor(0.5F, 0.5F)
					.title(markerBean.getTitle());
			
			Marker thisMarker = (Marker) bMap.addOverlay(opMarker);
			markers.add(thisMarker);
		}
	}

	/**
	 * Returns null for an empty list; drawTrack only calls it with two or more points.
	 */
	private LatLngBounds getBounds(ArrayList<LatLng> pts) {
		LatLngBounds bounds = null;
		LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
		if (pts.size() > 0) {
			for (int i = 0; i < pts.size(); i++)
				boundsBuilder.include(pts.get(i));
			bounds = boundsBuilder.build();
		}
		return bounds;
	}
}
