/*
 * Draws a travelled route on a Baidu map and formats speeds and distances for display. Points are
 * collected in a list and shown as one polyline overlay, created once two points exist and updated
 * in place after that; PolylineOptions must exist before the first drawing, so readyForNewDrawing,
 * setWidth or setColor has to run before addPoint or drawWithBounds. A separate list of Arrow
 * objects becomes direction markers, whose icon follows each arrow's bearing, and these are shown
 * or removed by the speed display style. Unit fields set by the constructor and setSpeedUnit
 * control the text of speed and distance strings.
 */
package com.obvarex.android.chinawalking;

import android.os.Bundle;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.map.MapStatusUpdateFactory;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.MarkerOptions;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class Route {
    /**
     * Null disables redraw, drawWithBounds and drawArrows, which return early.
     */
    private BaiduMap bMap;
    private ArrayList<LatLng> points;
    private Polyline pline;
    private PolylineOptions options;
    private ArrayList<Arrow> arrows;
    /**
     * Markers currently drawn for the arrows; clearArrowMarkers removes them and replaces the
     * list.
     */
    ArrayList<Marker> arrowMarkers;
    /**
     * Multiplier applied to speeds in getSpeedString outside the per-distance mode, for example 1
     * keeps a speed in km/h.
     */
    private float fDistanceUnitRatio;
    private String strSpeedUnitValue;
    private String strSpeedUnit;

    /**
     * "0" hides arrow markers and "1" shows them; setSpeedDisplayStyle and clearArrowMarkers
     * ignore any other value.
     */
    private String speedDisplayStyle;

    private int color;
    private int width;

    public String strDistanceUnitValue;
    public boolean bYardsAndMiles;

    private DecimalFormat decimalFormat0, decimalFormat1, decimalFormat2;

    /**
     * Thirty-six arrow icons, one per 10 degree band of bearing; drawArrows picks an index as
     * bearing modulo 360 divided by 10, so 275 degrees gives index 27.
     */
    private int[] iconRidArray = new int[]{
            R.drawable.arrow_4_0,
            R.drawable.arrow_4_1,
            R.drawable.arrow_4_2,
            R.drawable.arrow_4_3,
            R.drawable.arrow_4_4,
            R.drawable.arrow_4_5,
            R.drawable.arrow_4_6,
            R.drawable.arrow_4_7,
            R.drawable.arrow_4_8,
            R.drawable.arrow_4_9,
            R.drawable.arrow_4_10,
            R.drawable.arrow_4_11,
            R.drawable.arrow_4_12,
            R.drawable.arrow_4_13,
            R.drawable.arrow_4_14,
            R.drawable.arrow_4_15,
            R.drawable.arrow_4_16,
            R.drawable.arrow_4_17,
            R.drawable.arrow_4_18,
            R.drawable.arrow_4_19,
            R.drawable.arrow_4_20,
            R.drawable.arrow_4_21,
            R.drawable.arrow_4_22,
            R.drawable.arrow_4_23,
            R.drawable.arrow_4_24,
            R.drawable.arrow_4_25,
            R.drawable.arrow_4_26,
            R.drawable.arrow_4_27,
            R.drawable.arrow_4_28,
            R.drawable.arrow_4_29,
            R.drawable.arrow_4_30,
            R.drawable.arrow_4_31,
            R.drawable.arrow_4_32,
            R.drawable.arrow_4_33,
            R.drawable.arrow_4_34,
            R.drawable.arrow_4_35
    };
    /**
     * Icon for arrows whose bearing is negative, used in place of a direction arrow.
     */
    BitmapDescriptor noSpeedCircleDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.stillred8);

    public Route(BaiduMap baiduMap){
        this.bMap = baiduMap;
        points = new ArrayList<>();
        pline = null;
        arrows = null;
        fDistanceUnitRatio = 1;
        strSpeedUnitValue = "1";
        strSpeedUnit = "km/h";
        speedDisplayStyle = "1";
        this.color = GP.DEFAULT_CURRENT_ROUTE_COLOR;
        this.width = 12;

        // Distance unit settings are copied once at construction, so later changes to the
        // MyApplication values do not reach this route.
        strDistanceUnitValue = MyApplication.strDistanceUnitValue;
        bYardsAndMiles = MyApplication.bYardsAndMiles;

        decimalFormat0 = new DecimalFormat("##0");
        decimalFormat1 = new DecimalFormat("##0.0");
        decimalFormat2 = new DecimalFormat("##0.00");
    }

    public void setSpeedUnit(float fDistanceUnitRatio, String strSpeedUnitValue, String strSpeedUnit){
        this.fDistanceUnitRatio = fDistanceUnitRatio;
        this.strSpeedUnitValue = strSpeedUnitValue;
        this.strSpeedUnit = strSpeedUnit;
    }

    /**
     * Keeps the old point list when no overlay has been drawn yet, and starts an empty list only
     * when an existing overlay is removed.
     */
    public void readyForNewDrawing(int color, int width){
        this.color = color;
        this.width = width;
        if (pline != null) {
            pline.remove();
            pline = null;
            points = new ArrayList<>();
        }
        // The new options carry no points; addPoint or drawWithBounds attaches the point list when
        // the overlay is first created.
        options = new PolylineOptions().color(color).width(width);
    }

    /**
     * A polyline needs at least two points, so the first point is only stored; the second creates
     * the overlay and each later one replaces its points with the whole list.
     */
    public void addPoint(LatLng ll){
        points.add(ll);
        if (points.size()>=2) {
            if (pline == null) {
                options.points(points);
                pline = (Polyline) bMap.addOverlay(options);
            } else {
                pline.setPoints(points);
            }
        }
    }

    /**
     * Removes the overlay and re-adds it from the stored options with the current color and width,
     * then sets the current points so that points added after creation are kept.
     */
    public void redraw(){
        if (bMap==null || pline==null) return;
        pline.remove();
        pline = (Polyline)bMap.addOverlay(options.color(color).width(width));
        pline.setPoints(points);
    }

    /**
     * Drops the points and the overlay but keeps options, color and width, so addPoint can start a
     * new line right away.
     */
    public void clearLine(){
        points = new ArrayList<>();
        if (pline != null) {
            pline.remove();
            pline = null;
        }
    }

    /**
     * Clears arrows before clearArrowMarkers; markers are removed only while the display style is
     * "1".
     */
    public void clearAll(){
        clearLine();
        arrows = null;
        clearArrowMarkers();
    }

    /**
     * Shows all points at once: creates or updates the overlay, then fits the map to the points'
     * bounds. Fewer than two points leaves the map unchanged.
     */
    public void drawWithBounds(int screenWidth, int screenHeight){
        if (bMap==null) return;
        if (points.size()<2) return;
        if (pline==null){
            options.points(points);
            pline = (Polyline)bMap.addOverlay(options);
        }else {
            pline.setPoints(points);
        }
        LatLngBounds bounds = getBounds(points);
        if (bounds!=null) {
            // The padding is subtracted from the given size, so a 1080 by 1920 screen asks the map
            // to fit the bounds into 1060 by 1900.
            int padding = 20;
            bMap.setMapStatus(MapStatusUpdateFactory.newLatLngBounds(bounds, screenWidth - padding, screenHeight - padding));
        }
    }

    /**
     * Returns null for a null list or fewer than two points, otherwise the smallest box holding
     * every point.
     */
    public static final LatLngBounds getBounds(ArrayList<LatLng> pts) {
        LatLngBounds bound = null;
        if (pts != null && pts.size() > 1) {
            LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
            for (LatLng p : pts) {
                boundsBuilder.include(p);
            }
            bound = boundsBuilder.build();
        }
        return bound;
    }

    public int getPointsSize(){
        // -1 tells a null list apart from an empty one, which gives 0.
        return points!=null?points.size():-1;
    }
    
    /**
     * Replaces the list without touching the overlay; the next addPoint, redraw or drawWithBounds
     * shows it.
     */
    public void setPoints(ArrayList<LatLng> points){
        this.points = points;
    }

    /**
     * Before an overlay exists the width can only go into fresh options, which also take the
     * stored color.
     */
    public void setWidth(int width){
        this.width = width;
        if (pline!=null){
            pline.setWidth(width);
        }else{
            options = new PolylineOptions().color(this.color).width(width);
        }
    }

    /**
     * As in setWidth, the color is put on the live overlay if there is one, otherwise into fresh
     * options with the stored width.
     */
    public void setColor(int color){
        this.color = color;
        if (pline!=null){
            pline.setColor(color);
        }else{
            options = new PolylineOptions().color(color).width(this.width);
        }
    }

    public void setSpeedDisplayStyle(String strSpeedDisplay, boolean bSatellite, boolean bLatLngAllowed){
        // Setting the current style again does nothing, so markers are not drawn twice.
        if (speedDisplayStyle.equals(strSpeedDisplay)) return;

        if ("0".equals(strSpeedDisplay)){
            // The markers are cleared before the style changes, because clearArrowMarkers removes
            // markers only while the style is still "1".
            clearArrowMarkers();
            speedDisplayStyle = strSpeedDisplay;

        }else if ("1".equals(strSpeedDisplay)){
            speedDisplayStyle = strSpeedDisplay;
            drawArrows(bLatLngAllowed);
        }
    }

    /**
     * Reads a flat "lat,lng,lat,lng" list; a trailing odd value is dropped because the loop runs
     * length/2 times, so "30.1,120.2,31.0" yields one point. A non-numeric part throws
     * NumberFormatException.
     */
    public void setPointsWithString(String points){
        this.points = new ArrayList<>();
        String[] sall = points.split(",");
        for (int i=0;i<sall.length/2;i++){
            double dlat = Double.valueOf(sall[i*2]);
            double dlng = Double.valueOf(sall[i*2+1]);
            this.points.add(new LatLng(dlat, dlng));
        }
    }

    public void setArrows(ArrayList<Arrow> arrows){
        this.arrows = arrows;
    }

    public void clearArrowMarkers(){
        // In style "0" no arrow markers are on the map, so there is nothing to remove.
        if ("0".equals(this.speedDisplayStyle)){

        }else if ("1".equals(this.speedDisplayStyle)){
            if (arrowMarkers!=null) {
                for (int i = 0; i < arrowMarkers.size(); i++) {
                    arrowMarkers.get(i).remove();
                }
            }
            arrowMarkers = new ArrayList<>();
        }
    }

    /**
     * Needs arrows from setArrows; with none, or without a map, nothing is drawn. The marker list
     * is started afresh and holds only markers added by this call.
     */
    public void drawArrows(boolean bLatLngAllowed){
        if (bMap==null || arrows==null) return;
        arrowMarkers = new ArrayList<>();

        BitmapDescriptor bitmapDescriptor;
        Marker thisMarker;
        MarkerOptions thisMO;
        Arrow thisArrow;

        Bundle bundle;

        float speed;
        float bearing;

        for (int i=0;i<arrows.size();i++){
            thisArrow = arrows.get(i);
            speed = thisArrow.getSpeed();
            bearing = thisArrow.getBearing();
            if (bearing<0){
                bitmapDescriptor = noSpeedCircleDescriptor;
            }else {
                // Modulo keeps a bearing of 360 or more inside the array: 360 becomes 0 and maps
                // to index 0.
                bearing = bearing % 360;
                bitmapDescriptor = BitmapDescriptorFactory.fromResource(iconRidArray[(int) bearing / 10]);
            }
            thisMO = new MarkerOptions();
            thisMO.position(thisArrow.getLatLng())
                    .icon(bitmapDescriptor)
                    .anchor(0.5f, 0.5f)
                    .title(speed < 0.1 ? "" : decimalFormat1.format(speed) + strSpeedUnit);
            thisMarker = (Marker)bMap.addOverlay(thisMO);
            arrowMarkers.add(thisMarker);

            // Tags each marker so that it can be recognised as an arrow and linked to its arrow's
            // time from the marker alone.
            bundle = new Bundle();
            bundle.putString("bundle_marker_type", "arrow");
            bundle.putLong("bundle_overlay_maketime", thisArrow.getTime());
            thisMarker.setExtraInfo(bundle);
        }
    }

    public String getSpeedString(float speed){
        // With speed unit "2" the text is pace, 60 divided by the speed converted to the distance
        // unit; for example 12 km/h in unit "1" gives "5.0m/km". Otherwise the speed is multiplied
        // by fDistanceUnitRatio, for example 10 with ratio 1 gives "10.0km/h".
        return "2".equals(strSpeedUnitValue) ? //min/km
                (speed<0.0001f?"":
                        "1".equals(strDistanceUnitValue) ? decimalFormat1.format(60.0f/speed)+"m/km" :
                        "2".equals(strDistanceUnitValue) ? decimalFormat1.format(60.0f/(speed*GP.ratioKM2MILE))+"m/mi" :
                        "3".equals(strDistanceUnitValue) ? decimalFormat1.format(60.0f/(speed*GP.ratioKM2NM))+"m/nm" :
                        decimalFormat1.format(60.0f/(speed))+"m/km"
                ) :
                speed<0.01f ? "0.0"+strSpeedUnit :
                decimalFormat1.format(speed * fDistanceUnitRatio)+strSpeedUnit;
    }

    /**
     * The distance is in metres. Unit "1" gives whole metres below 1000, two decimals of km below
     * 10000 and one decimal above, so 1234 gives "1.23km" and 12345 gives "12.3km". Unit "2" gives
     * miles, or yards below one mile when bYardsAndMiles is set. Unit "3" gives nautical miles,
     * and any other unit gives an empty string.
     */
    protected String getDetailedDistanceString(float distance){
        return "1".equals(strDistanceUnitValue) ? //m
                (distance < 1000 ?
                        decimalFormat0.format(distance) + "m" :
                        distance < 10000 ?
                                decimalFormat2.format(distance / 1000.0f) + "km" :
                                decimalFormat1.format(distance / 1000.0f) + "km"
                ) :
                "2".equals(strDistanceUnitValue) ? //mile
                        (bYardsAndMiles ?
                                (distance<1609.34f ? //1mile =1609.34m
                                        decimalFormat0.format(distance * GP.ratioM2YD)+"yds" :
                                        distance<16093.4f ? //10miles
                                                decimalFormat2.format((distance/ 1000.0f) * GP.ratioKM2MILE) + "mi" :
                                                decimalFormat1.format((distance/ 1000.0f) * GP.ratioKM2MILE) + "mi"
                                ) :
                                distance<16093.4f ? //10miles
                                        decimalFormat2.format((distance/ 1000.0f) * GP.ratioKM2MILE) + "mi" :
                                        decimalFormat1.format((distance/ 1000.0f) * GP.ratioKM2MILE) + "mi"
                        ) :
                        "3".equals(strDistanceUnitValue) ? //nautical mile
                                (distance<18520.0f ? //10nmi
                                        decimalFormat2.format((distance/ 1000.0f) * GP.ratioKM2NM) + "nm" :
                                        decimalFormat1.format((distance/ 1000.0f) * GP.ratioKM2NM) + "nm"
                                ) :
                                "";
    }

}
