/*
 * Shows a two-line chart of one recorded route's speed and altitude over the time window passed in
 * the launching intent, with speed on the left axis and altitude on the right. Display units are
 * chosen from shared preferences in onCreate. The database is opened in onStart and closed in
 * onStop, and onResume redraws the chart on each resume, so drawing relies on onStart having run
 * first. setChartData reads the rows, converts their units and lays them on an evenly spaced time
 * grid, recording the maxima that drawChart then uses to size both axes. A banner ad is shown only
 * when GP.isPaidForNoAdsService is false and the screen is not in landscape.
 */
package com.obvarex.android.chinawalking;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.ColorTemplate;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class SpeedAltitudeChartActivity extends AppCompatActivity implements OnChartValueSelectedListener {

    private MyDatabaseAdapter myDB;
    private FirebaseAnalytics mFirebaseAnalytics;

    private AdView mAdView;
    private boolean isBannerAdPermitable;

    private String strRouteName;
    /**
     * Holds the route's start and end times, in the same millisecond units as the row times. They
     * feed the title, the database query and the average row spacing.
     */
    private long [] lTime;

    private LineChart mChart;
    private TextView tvChartTitle;

    private DecimalFormat decimalFormat1;  //保留一位小数点 ("##0.0")
    private String strDistanceUnit; //km, mi, nm
    private String strSpeedUnit; //km/h, mph, knot, min/km
    private String strAltitudeUnit; //m, ft
    private String strDistanceUnitValue;
    private String strSpeedUnitValue;

    /**
     * Multipliers from kilometres (and km/h) and from metres to the chosen display units; both
     * stay 1 for metric.
     */
    private float fDistanceUnitRatio;
    private float fAltitudeUnitRatio;

    /**
     * Filled by setChartData from converted values. drawChart reads the two maxima to set the axis
     * tops, so they must be computed before the axes are configured.
     */
    private float fMaxAltitude, fMinAltitude, fMaxSpeed, fMinSpeed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_speed_altitude_chart);

        // Colouring the status bar needs Lollipop or later; older versions keep the default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.statusbar_background));
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        Intent intent = this.getIntent();
        strRouteName = intent.getStringExtra("com.obvarex.android.chinawalking.intentExtraName_routeName");
        lTime = intent.getLongArrayExtra("com.obvarex.android.chinawalking.intentExtraName_routeTime");
        if (lTime.length != 2) {
            this.finish();
        }

        // Units are set before any drawing so that every later conversion and label uses them.
        setDistanceUnitAndSpeedUnit();

        tvChartTitle = (TextView) findViewById(R.id.tvChartTitle);
        // Pairs the route name with the start time lTime[0], formatted by GP.long2Date.
        tvChartTitle.setText(strRouteName+" ("+ GP.long2Date(lTime[0],10)+")");

        mChart = (LineChart) findViewById(R.id.mChart);
        mChart.setOnChartValueSelectedListener(this);

//AD
        mAdView = (AdView) findViewById(R.id.ad);
        // This flag also gates the banner's pause, resume and visibility changes made later.
        isBannerAdPermitable = !GP.isPaidForNoAdsService(this);
        if (isBannerAdPermitable) {
            mAdView.setVisibility(View.VISIBLE);
            mAdView.setAdListener(new ToastAdListener(this));
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        } else {
            mAdView.setVisibility(View.GONE);
        }
    }

    /**
     * No items are added; returning true only keeps the default menu handling.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home: {
                // Goes to the parent activity declared for this screen and finishes this one.
                NavUtils.navigateUpFromSameTask(this);
                handled = true;
                break;
            }
            default: {
                handled = super.onOptionsItemSelected(item);
                break;
            }
        }
        return handled;
    }

    /**
     * Called when the activity handles configuration changes itself instead of being recreated.
     * Landscape always hides the banner, while portrait restores it only when ads are permitted.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.d("ChinaWalking", "SpeedChart:onConfigurationChanged---");
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mAdView.setVisibility(View.GONE);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (isBannerAdPermitable) {
                mAdView.setVisibility(View.VISIBLE);
            } else {
                mAdView.setVisibility(View.GONE);
            }
        } else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES) {

        } else if (newConfig.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO) {

        }
    }


    @Override
    public void onStart() {
        super.onStart();
        Log.d("ChinaWalking", "SpeedChart:onStart---");
        // A new adapter is opened on each start and closed in onStop, so every resume, and thus
        // every drawChart call, finds an open database.
        myDB = new MyDatabaseAdapter(this);
        myDB.open();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isBannerAdPermitable) mAdView.resume();

        logFirebaseAnalytics("resume_speed_altitude_chart");
        Log.d("ChinaWalking", "SpeedChart:onResume---");

        // Hidden again here because onConfigurationChanged is not called for the orientation the
        // activity starts in.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mAdView.setVisibility(View.GONE);
        }

        // The chart is rebuilt from the database on every resume, so returning to the screen
        // reloads the route data.
        drawChart();
    }

    @Override
    public void onPause() {
        // The ad is paused before the superclass call, mirroring onResume, where it is resumed
        // after it.
        if (isBannerAdPermitable) mAdView.pause();
        super.onPause();
        Log.d("ChinaWalking", "SpeedChart: onPause()---");
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("ChinaWalking", "SpeedChart:onStop---");
        if (myDB != null) myDB.close();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("ChinaWalking", "SpeedChart:onDestroy---");
    }


    /**
     * A selected point is only logged; nothing else reacts to it.
     */
    @Override
    public void onValueSelected(Entry e, int dataSetIndex, Highlight h) {
        Log.i("Entry selected", e.toString());
    }

    @Override
    public void onNothingSelected() {
        Log.i("Nothing selected", "Nothing selected.");
    }

    /**
     * Each event carries the device id from GP.getAndroidId and the current wall-clock time in
     * milliseconds. onResume sends one on every resume.
     */
    public void logFirebaseAnalytics(String event) {
        Bundle params = new Bundle();
        params.putString("aid", GP.getAndroidId(this));
        params.putLong("time", System.currentTimeMillis());
        mFirebaseAnalytics.logEvent(event, params);
    }

    private void drawChart(){

        // setChartData must run before the legend and axes are set up. The legend exists only
        // after data is set, and the axis tops use the maxima that setChartData computes.
        mChart.setDescription("");
        mChart.setNoDataTextDescription("You need to provide data for the chart.");

        // enable touch gestures
        mChart.setTouchEnabled(true);

        mChart.setDragDecelerationFrictionCoef(0.9f);

        // enable scaling and dragging
        mChart.setDragEnabled(true);
        mChart.setScaleEnabled(true);
        mChart.setDrawGridBackground(false);
        mChart.setHighlightPerDragEnabled(true);

        // if disabled, scaling can be done on x- and y-axis separately
        mChart.setPinchZoom(true);

        // set an alternative background color
        mChart.setBackgroundColor(Color.LTGRAY);

        // add data
        setChartData(lTime);

        // animate calls invalidate()...
        mChart.animateX(1500);

        // The font asset is loaded again on every draw and shared by the legend and all three
        // axes.
        Typeface tf = Typeface.createFromAsset(getAssets(), "OpenSans-Regular.ttf");

        // get the legend (only possible after setting data)
        Legend l = mChart.getLegend();
        l.setForm(Legend.LegendForm.CIRCLE);
        l.setTypeface(tf);
        l.setTextSize(11f);
        l.setTextColor(Color.BLACK);

        l.setPosition(Legend.LegendPosition.BELOW_CHART_LEFT);

        XAxis xAxis = mChart.getXAxis();
        xAxis.setTypeface(tf);
        xAxis.setTextSize(12f);
        xAxis.setTextColor(Color.BLACK);
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(false);
        xAxis.setSpaceBetweenLabels(1);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

        YAxis leftAxis = mChart.getAxisLeft();
        leftAxis.setTypeface(tf);
        leftAxis.setTextColor(ColorTemplate.getHoloBlue());
        // Headroom above the peak speed: a top speed of 10 km/h gives a left axis from 0 to 19.
        leftAxis.setAxisMaxValue(fMaxSpeed*1.9f);
        leftAxis.setAxisMinValue(0f);
        leftAxis.setDrawGridLines(true);

        YAxis rightAxis = mChart.getAxisRight();
        rightAxis.setTypeface(tf);
        rightAxis.setTextColor(Color.RED);
        // Altitude gets less headroom: a peak of 250 m gives a right axis from 0 to 275.
        rightAxis.setAxisMaxValue(fMaxAltitude*1.1f);
        rightAxis.setAxisMinValue(0f);
        rightAxis.setDrawGridLines(false);
        rightAxis.setDrawZeroLine(false);
    }

    /**
     * Reads column 0 as speed, 1 as time and 2 as altitude. With a null or empty cursor it shows a
     * toast and returns, so the chart gets no data and the max fields keep their previous values.
     */
    private void setChartData(long[] ltime) {

        Cursor cursor = myDB.getRouteSpeedsByTime(ltime[0],ltime[1]);
        if (cursor == null || cursor.getCount()==0)	{
            if (cursor != null) cursor.close();
            MyToast.show(getApplicationContext(), R.string.no_speed, Toast.LENGTH_SHORT);
            return;
        }

        //按照记录数规划好两个表的大小
        int cursorCount = cursor.getCount();
        // The three lists grow in lockstep. Every step adds one label and one entry to each set,
        // and iLoop is always the next index, so each entry's x-index matches its label position.
        ArrayList<String> xVals = new ArrayList<String>(cursorCount);
        ArrayList<Entry> yVals1 = new ArrayList<Entry>(cursorCount);
        ArrayList<Entry> yVals2 = new ArrayList<Entry>(cursorCount);

        // Maxima start at 0 and minima at large values, so the first row replaces them.
        fMaxAltitude = 0; fMaxSpeed=0; fMinAltitude=100000; fMinSpeed=5000; //初始值
        float lastspeed = 0.0f, lastalt =0.0f, fspeed=0.0f, falt = 0.0f;
        long lasttime = 0, thistime = 0, lastrecordingtime = 0;

        int duration;
        int iLoop = 0;

        int iCount = cursor.getCount();
        long totaltime = ltime[1] - ltime[0];

        // average interval between records
        duration =  (int) totaltime/iCount;
        while (cursor.moveToNext()) {

            fspeed = cursor.getFloat(0);
            // Values below -9998 mark a missing reading. They repeat the previous converted value,
            // or 0 on the first row.
            if (fspeed < -9998) {
                fspeed = lastspeed; //use last value
            }
            else {
                fspeed = getSpeed(fspeed);
            }

            thistime = cursor.getLong(1);

            falt = cursor.getFloat(2);
            if (falt < -9998) {
                falt = lastalt;
            }
            else {
                falt = getAltitude(falt);
            }

            fMaxSpeed = (fspeed > fMaxSpeed) ? fspeed : fMaxSpeed;
            fMinSpeed = (fspeed<fMinSpeed)? fspeed : fMinSpeed;

            fMaxAltitude = (falt > fMaxAltitude) ? falt : fMaxAltitude;
            fMinAltitude = (falt<fMinAltitude)? falt : fMinAltitude;

            // The first row is always plotted. Later rows are plotted directly only when they fall
            // exactly one step after the previous grid point. A row arriving earlier than that
            // changes only the min/max values.
            if (iLoop == 0 || duration + lastrecordingtime == thistime){ //the first in order
                // Timestamp.toString gives "yyyy-mm-dd hh:mm:ss.f…", so characters 11 to 15 are
                // the hh:mm label.
                xVals.add(new Timestamp(thistime).toString().substring(11,16));
                yVals1.add(new Entry(fspeed, iLoop));
                yVals2.add(new Entry(falt, iLoop));
                iLoop++;
                lastrecordingtime = thistime; //记录每一个点的时间
            } else { //there's a gap between thistime and the last recorded point
                if (duration + lastrecordingtime < thistime) { //we only care about missing records
                    //We need to cover the period between lasttime and thistime
                    while (duration + lastrecordingtime < thistime) {
                        lastrecordingtime += duration;
                        xVals.add(new Timestamp(lastrecordingtime).toString().substring(11,16));
                        //如果最后一个点与上一个点离现在这个时间点靠得更近,就把上一个点的高度/速度在这里也加上
                        if (lastrecordingtime + duration-lasttime > thistime-(lastrecordingtime+ duration)) {
                            yVals1.add(new Entry(lastspeed, iLoop));
                            yVals2.add(new Entry(lastalt, iLoop));
                            iLoop++;
                        } else { //那就用当前的点的值填补空白
                            yVals1.add(new Entry(fspeed, iLoop));
                            yVals2.add(new Entry(falt, iLoop));
                            iLoop++;
                        }
                    }
                }
            }

            // Runs for every row, plotted or not, so gap filling and missing-value substitution
            // always use the latest row.
            lasttime = thistime;
            lastspeed = fspeed;
            lastalt = falt;
        }

        if (cursor!=null) cursor.close();

        // The unit text is inserted into the localized axis-hint format string; the speed set is
        // tied to the left axis.
        LineDataSet set1 = new LineDataSet(yVals1,String.format(getString(R.string.speed_axis_hint),strSpeedUnit));
        set1.setAxisDependency(YAxis.AxisDependency.LEFT);
        set1.setColor(ColorTemplate.getHoloBlue());
        set1.setCircleColor(ColorTemplate.getHoloBlue());
        set1.setCircleRadius(1.5f);
        set1.setLineWidth(2.0f);
        set1.setFillAlpha(65);
        set1.setFillColor(ColorTemplate.getHoloBlue());
        set1.setHighLightColor(Color.rgb(244, 117, 117));
        set1.setDrawCircleHole(false);

        // The altitude set is tied to the right axis so its values are scaled independently of
        // speed.
        LineDataSet set2 = new LineDataSet(yVals2,String.format(getString(R.string.altitude_axis_hint),strAltitudeUnit));
        set2.setAxisDependency(YAxis.AxisDependency.RIGHT);
        set2.setColor(Color.RED);
        set2.setCircleColor(Color.RED);
        set2.setCircleRadius(1.5f);
        set2.setLineWidth(2.0f);
        set2.setFillAlpha(65);
        set2.setFillColor(Color.RED);
        set2.setDrawCircleHole(false);
        set2.setHighLightColor(Color.rgb(244, 117, 117));

        // create a data object with the datasets
        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(set1);
        dataSets.add(set2); // add the datasets

        // Uses the older index-based chart API: x labels are shared by both sets, and entries
        // refer to them by position.
        LineData data = new LineData(xVals, dataSets);
        data.setValueTextColor(Color.WHITE);
        data.setValueTextSize(9f);
        // set data
        mChart.setData(data);
    }

    /**
     * Distance preference "1" (the default) means km and m, "2" means miles and feet, and "3"
     * means nautical miles and feet. Speed preference "2" selects pace in min/km whatever the
     * distance unit is. Otherwise the speed unit follows the distance unit: mph or knot.
     */
    private void setDistanceUnitAndSpeedUnit() { //some stuff to initilize the unit rations

        strDistanceUnitValue = GP.getSharedPref(this,"pref_distance_unit","1"); //1=km
        strSpeedUnitValue = GP.getSharedPref(this,"pref_speed_unit","1"); //2=pace = min/km

        Log.d("ChinaWalking", "RLA:DistanceUnitValue="+strDistanceUnitValue+", SpeedUnitValue="+strSpeedUnitValue);

        fDistanceUnitRatio = 1;
        fAltitudeUnitRatio = 1;
        strDistanceUnit = "km";strAltitudeUnit = "m";
        if("2".equals(strDistanceUnitValue)) {
            fDistanceUnitRatio = 0.621371f; //km to mi
            fAltitudeUnitRatio = 3.28084f; //m to ft
            strDistanceUnit = "mi"; strAltitudeUnit = "ft";
        } else if("3".equals(strDistanceUnitValue)) {
            // Applied to km/h this gives knots, so 10 km/h becomes about 5.4 knot.
            fDistanceUnitRatio = 0.5399568f; //km to nautical mile
            fAltitudeUnitRatio = 3.28084f; //m to ft
            strDistanceUnit = "nm"; strAltitudeUnit = "ft";
        }

        strSpeedUnit="km/h"; //Metric by default
        if ("2".equals(strSpeedUnitValue)) {
            strSpeedUnit="min/km";
        } else if ("2".equals(strDistanceUnitValue)) {
            strSpeedUnit="mph";
        } else if ("3".equals(strDistanceUnitValue)) {
            strSpeedUnit="knot";
        }

        decimalFormat1 = new DecimalFormat("##0.0");
    }

    private String getDistanceString(float distance) {
        // Five km in miles mode gives 3.106855, formatted as "3.1mi".
        return decimalFormat1.format(distance * fDistanceUnitRatio) + strDistanceUnit;
    }

    protected String getSpeedString(float speed) {
        if ("2".equals(strSpeedUnitValue)){
            // Builds the same value as getSpeed and formats it, so 12 km/h in pace mode gives
            // "5.0min/km".
            return decimalFormat1.format(speed == 0 ? 0 : (float) 60 / speed) + strSpeedUnit;
        }
        return decimalFormat1.format(speed * fDistanceUnitRatio) + strSpeedUnit;
    }

    /**
     * Pace mode gives minutes per km, for example 12 km/h → 5.0. It ignores fDistanceUnitRatio,
     * and a speed of 0 (a stop) gives 0, not Infinity, so the speed axis can be scaled.
     */
    private float getSpeed(float speed) {
        if ("2".equals(strSpeedUnitValue)){
            return speed == 0 ? 0 : (float)60 / speed;
        }
        // Ten km/h becomes 6.21371 in miles mode, or stays 10 for metric.
        return speed * fDistanceUnitRatio;
    }

    private float getAltitude(float altitude) {
        // One hundred metres becomes 328.084 when feet are selected.
        return altitude * fAltitudeUnitRatio;
    }

}
