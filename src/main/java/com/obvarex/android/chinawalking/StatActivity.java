/*
 * Shows totals of recorded routes for a chosen date range and exports them per route type as a CSV
 * file. Period tabs or the two date fields set the range text, and doStat checks it, turns it into
 * the millisecond bounds kept in fields, loads the route types and fills the spinner. Picking a
 * spinner entry calls showStatResult1, which asks the database for that type's totals. doExport
 * reads the range and route-type list left by the most recent doStat. Display units are read once
 * in onCreate, and every formatter method depends on them.
 */
package com.obvarex.android.chinawalking;

import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

public class StatActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Used only by logFirebaseAnalytics, which runs on each resume.
     */
    private FirebaseAnalytics firebaseAnalytics;

    private Resources resources;
    /**
     * Opened in onCreate and closed in onDestroy; every statistic and export query goes through
     * it.
     */
    private MyDatabaseAdapter db;

    private CoordinatorLayout coordinatorLayout;
    private LinearLayout detailsLayout;
    private EditText fromTimeEdit;
    private EditText toTimeEdit;
    /**
     * View id of the highlighted period tab; setSelected compares against it to move the
     * highlight.
     */
    private int selectedId;

    /**
     * Trimmed "yyyy-MM-dd" text captured by doStat; doExport also uses it to name the file.
     */
    private String fromTimeStr;
    private String toTimeStr;
    /**
     * Query bounds for getStat1 and getStat2, set by doStat; the one-nanosecond fraction is below
     * millisecond resolution, so each value is local midnight of its date.
     */
    private long fromMillis;
    private long toMillis;
    private Spinner routeTypeSpinner;
    /**
     * Index i of this list stands for route type i + GP.BASE_VALUE_OF_SPORTS_TYPE, both in the
     * spinner and in the export loop.
     */
    private ArrayList<String> routeTypes;

    private SimpleDateFormat dateFormat;
    /**
     * Zero, one and two decimals; the "##0" patterns keep at least one integer digit, so 0.5
     * prints as "0.50" with two decimals.
     */
    private DecimalFormat decimalFormat0;
    private DecimalFormat decimalFormat1;
    private DecimalFormat decimalFormat2;

    /**
     * Preference codes "1", "2" or "3"; every formatter branches on them, and an unknown code
     * makes the distance formatters return empty or blank text.
     */
    private String distanceUnitValue;
    private String speedUnitValue;
    /**
     * Multiplier from kilometres to the chosen distance unit, applied to km/h speeds.
     */
    private float distanceUnitRatio;
    private String distanceUnit;
    private String speedUnit;
    /**
     * Only changes getDistanceString, and only when miles are chosen.
     */
    private boolean yardsAndMiles;

    private static final String SUB_DIRECTORY = "/chinawalking/";
    private static final String EXTERNAL_STORAGE = Environment.getExternalStorageDirectory().toString();
    /**
     * Ends with a slash, so createExportPath can append the file name directly.
     */
    private static final String EXPORT_DIRECTORY = EXTERNAL_STORAGE + SUB_DIRECTORY;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stat);

        // Window.setStatusBarColor exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.statusbar_background));
        }

        resources = this.getResources();

        firebaseAnalytics = FirebaseAnalytics.getInstance(this);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        db = new MyDatabaseAdapter(this);
        db.open();

        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.container);

        detailsLayout = (LinearLayout) findViewById(R.id.llDetails);
        fromTimeEdit = (EditText) findViewById(R.id.etFromtime);
        toTimeEdit = (EditText) findViewById(R.id.etTotime);
        routeTypeSpinner = (Spinner) findViewById(R.id.spRouteType);

        // Results stay hidden until doStat finds route types.
        detailsLayout.setVisibility(View.GONE);

        findViewById(R.id.tvWeek).setOnClickListener(this);
        findViewById(R.id.tvMonth).setOnClickListener(this);
        findViewById(R.id.tvYear).setOnClickListener(this);
        findViewById(R.id.tvAllOthers).setOnClickListener(this);

        fromTimeEdit.setOnClickListener(this);
        toTimeEdit.setOnClickListener(this);
        findViewById(R.id.btnStat).setOnClickListener(this);
        findViewById(R.id.btnExport).setOnClickListener(this);

        // This pattern must match what Timestamp.valueOf parses in doStat and what its string
        // comparison relies on.
        dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        decimalFormat0 = new DecimalFormat("##0");
        decimalFormat1 = new DecimalFormat("##0.0");
        decimalFormat2 = new DecimalFormat("##0.00");
        // Units must be set before doStat formats any result.
        setDistanceUnitAndSpeedUnit();

        // Starts on the week tab with the custom period row hidden and the range running from the
        // week's first day to tomorrow, so today lies before the upper bound.
        selectedId = R.id.tvWeek;
        findViewById(R.id.tvWeek).setSelected(true);
        findViewById(R.id.rlPeriod).setVisibility(View.GONE);
        fromTimeEdit.setText(getStringOfFirstDayInThisWeek());
        toTimeEdit.setText(getStringOfTomorrow());

        doStat();
    }

    @Override
    public void onResume() {
        super.onResume();

        logFirebaseAnalytics("resume_stat");
    }

    /**
     * Preset tabs fill both dates and run doStat at once; the "all others" tab fills a wide range,
     * shows the editable period row, hides results and waits for btnStat.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvWeek:
                setSelected(R.id.tvWeek);
                fromTimeEdit.setText(getStringOfFirstDayInThisWeek());
                toTimeEdit.setText(getStringOfTomorrow());
                doStat();
                break;
            case R.id.tvMonth:
                setSelected(R.id.tvMonth);
                fromTimeEdit.setText(getStringOfFirstDayInThisMonth());
                toTimeEdit.setText(getStringOfTomorrow());
                doStat();
                break;
            case R.id.tvYear:
                setSelected(R.id.tvYear);
                fromTimeEdit.setText(getStringOfFirstDayInThisYear());
                toTimeEdit.setText(getStringOfTomorrow());
                doStat();
                break;
            case R.id.tvAllOthers:
                setSelected(R.id.tvAllOthers);
                fromTimeEdit.setText("2014-01-01");
                toTimeEdit.setText(getStringOfTomorrow());
                findViewById(R.id.rlPeriod).setVisibility(View.VISIBLE);
                detailsLayout.setVisibility(View.GONE);
                break;
            case R.id.etFromtime:
                // The picker gets the current text as its start date and writes its result back
                // into the same EditText.
                showDatePickerDialog(fromTimeEdit, fromTimeEdit.getText().toString());
                break;
            case R.id.etTotime:
                Log.d("ChinaWalking", "to time clicked---");
                showDatePickerDialog(toTimeEdit, toTimeEdit.getText().toString());
                break;
            case R.id.btnStat:
                doStat();
                break;
            case R.id.btnExport:
                doExport();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the connection opened in onCreate.
        if (db != null) db.close();
    }

    // log user's android id and current time for analytics
    private void logFirebaseAnalytics(String event) {
        // The event carries two parameters: the value from GP.getAndroidId and the current time in
        // milliseconds.
        Bundle params = new Bundle();
        params.putString("aid", GP.getAndroidId(this));
        params.putLong("time", System.currentTimeMillis());
        firebaseAnalytics.logEvent(event, params);
    }

    /**
     * Moves the highlight only when another tab is chosen, but updates the period row's visibility
     * on every call.
     */
    private void setSelected(int thisId) {
        if (selectedId != thisId){
            findViewById(thisId).setSelected(true);
            findViewById(selectedId).setSelected(false);
            selectedId = thisId;
        }
        findViewById(R.id.rlPeriod).setVisibility(thisId != R.id.tvAllOthers ? View.GONE : View.VISIBLE);
    }

    /**
     * Hides old results first so a failed check never leaves stale numbers on screen.
     */
    private void doStat() {
        detailsLayout.setVisibility(View.GONE);
        fromTimeStr = ((EditText) findViewById(R.id.etFromtime)).getText().toString().trim();
        toTimeStr = ((EditText) findViewById(R.id.etTotime)).getText().toString().trim();

        // Both strings are zero-padded "yyyy-MM-dd", so lexicographic compareTo matches date
        // order; an equal from and to date gives 0 and is rejected too.
        if ("".equals(fromTimeStr) || "".equals(toTimeStr) || fromTimeStr.compareTo(toTimeStr)>=0) {
            showOnSnackbar("date error");
            return;
        }

        // Text not in "yyyy-mm-dd" form makes Timestamp.valueOf throw IllegalArgumentException,
        // which nothing here catches.
        fromMillis = Timestamp.valueOf(fromTimeStr + " 00:00:00.000000001").getTime();
        toMillis = Timestamp.valueOf(toTimeStr + " 00:00:00.000000001").getTime();

        // Reloaded on every run; an empty list shows "No Data" and leaves the details hidden.
        routeTypes = db.getRouteType(this);
        if (routeTypes.size()<1) {
            showOnSnackbar("No Data");
            return;
        }

        detailsLayout.setVisibility(View.VISIBLE);

        // A new adapter is built on each run so the spinner reflects the reloaded list.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, routeTypes);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        routeTypeSpinner.setAdapter(adapter);
        // Position plus the base value gives the route type passed to showStatResult1.
        routeTypeSpinner.setOnItemSelectedListener(
            new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    showStatResult1(position+GP.BASE_VALUE_OF_SPORTS_TYPE);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            }
        );
        // Asks for the first route type so its totals are shown.
        routeTypeSpinner.setSelection(0);
    }

    /**
     * The map values must be a Float for "distance" and "maxSpeed" and a Long for "duration"; any
     * other boxed type makes the casts throw ClassCastException.
     */
    private void showStatResult1(int routeType) {
        Map<String,Object> stat = db.getStat1(routeType, fromMillis, toMillis);
        float distance = (float) stat.get("distance");
        float maxSpeed = (float) stat.get("maxSpeed");
        // Average speed is distance*3600/duration, which gives km/h for metres over milliseconds;
        // for example 5000 m over 1,800,000 gives 10.0 km/h. A zero duration shows "0.0" with the
        // unit instead of dividing by zero.
        long duration = (long) stat.get("duration");
        ((TextView)findViewById(R.id.tvDistance)).setText(getDistanceString(distance));
        ((TextView)findViewById(R.id.tvTotalTime)).setText(getDurationString(duration));
        ((TextView)findViewById(R.id.tvMaxSpeed)).setText(getSpeedString(maxSpeed));
        ((TextView)findViewById(R.id.tvAvgSpeed)).setText(
                duration==0 ? ("0.0"+speedUnit) : getSpeedString(distance * 3600f/duration));
    }

    /**
     * Anchored to the coordinator layout so the snackbar sits within this screen's container.
     */
    private void showOnSnackbar(String desc) {
        Snackbar.make(coordinatorLayout, desc, Snackbar.LENGTH_SHORT).show();
    }

    /**
     * The list is empty when the last doStat found no route types, so nothing is written.
     */
    private void doExport() {
        if (routeTypes.size()<1) {
            showOnSnackbar("No Data");
            return;
        }

        BufferedWriter bw;
        // The file name carries the range text from the last doStat.
        String path = createExportPath(fromTimeStr, toTimeStr);
        try {
            // FileWriter creates the file, replacing any earlier export with the same name.
            FileWriter fw = new FileWriter(path);
            bw = new BufferedWriter(fw);
        } catch (Exception e) {
            showOnSnackbar("write error");
            return;
        }

        // The header comes first, then one block per route type, each followed by a blank line.
        writeHeader(bw);

        // The blank line is written even for types with no routes, because doExportByRouteType
        // returns without writing anything then.
        for (int i=0; i<routeTypes.size(); i++) {
            int routeType = i + GP.BASE_VALUE_OF_SPORTS_TYPE;
            doExportByRouteType(routeType, bw);
            try {
                bw.newLine();
            } catch (IOException e) {
                showOnSnackbar("write error");
            }
        }

        // Closing flushes the buffer; without it, lines still buffered would never reach the file.
        closeWriter(bw);

        // The path is shown so the user can find the file.
        showOnSnackbar(path);

    }

    /**
     * Writes a title row, one row per route and a total row, all with the header's eleven columns.
     */
    private void doExportByRouteType(int routeType, BufferedWriter bw) {
        ArrayList<Map<String, Object>> routes = db.getStat2(routeType, fromMillis, toMillis);

        if (routes.size()<1) return;

        // Codes 501 to 505 get a localized label; any other code leaves the title cell empty.
        String routeTypeStr = "";
        switch (routeType) {
            case 501: routeTypeStr = getString(R.string.sports_type_walk); break;
            case 502: routeTypeStr = getString(R.string.sports_type_run); break;
            case 503: routeTypeStr = getString(R.string.sports_type_bike); break;
            case 504: routeTypeStr = getString(R.string.sports_type_motor); break;
            case 505: routeTypeStr = getString(R.string.sports_type_drive); break;
            default: break;
        }

        // write route type
        StringBuilder rtString = new StringBuilder(1000);
        // Ten empty fields pad the title row to eleven columns, matching the header.
        rtString.append(routeTypeStr).append(",").append("")
                .append(",").append("").append(",").append("").append(",").append("")
                .append(",").append("").append(",").append("").append(",").append("")
                .append(",").append("").append(",").append("");
        writeALine(bw, rtString.toString());

        // write items
        long totalDuration=0;
        // Duration and distance are summed, while the maximum speed keeps the largest value seen,
        // starting from 0.
        float totalDistance=0;
        float totalMaxSpeed=0;
        for (int i=0; i<routes.size(); i++) {
            Map<String, Object> route = routes.get(i);

            // duration
            long duration = (long) route.get("duration");
            totalDuration += duration;

            // distance
            float distance = (float) route.get("distance");
            totalDistance += distance;

            // maxspeed
            float maxSpeed = (float) route.get("maxSpeed");
            totalMaxSpeed = maxSpeed > totalMaxSpeed ? maxSpeed : totalMaxSpeed;

            long beginTime = (long) route.get("beginTime");
            // The substrings below assume 19 characters, with the date in characters 0 to 9 and
            // the time in 11 to 18.
            String beginTimeStr = GP.long2Date(beginTime, 19);
            long endTime = (long) route.get("endTime");
            String endTimeStr = GP.long2Date(endTime, 19);
            // When a route starts and ends on the same day, the end column holds only the time;
            // otherwise it keeps the full date and time.
            if (beginTimeStr.substring(0,10).equals(endTimeStr.substring(0,10))) {
                endTimeStr = endTimeStr.substring(11,19);
            }

            StringBuilder item = new StringBuilder(1000);

            // The route name and the numbers are quoted so that a comma in a name or a locale's
            // comma decimal separator does not split a column.
            item.append(i+1).append(",")
                .append(beginTimeStr.substring(0,10)).append(",")
                .append(beginTimeStr.substring(11,19)).append(",")
                .append(endTimeStr).append(",")
                .append("\"").append(route.get("routeName")).append("\",")
                .append(GP.changeTimeToHHMMSS(duration)).append(",")
                .append("\"").append(getDistanceString3(distance)).append("\",")
                .append(distanceUnit).append(",")
                .append("\"").append(getSpeedString3((float)route.get("averageSpeed"))).append("\",")
                .append("\"").append(getSpeedString3(maxSpeed)).append("\",")
                .append(speedUnit);
            writeALine(bw, item.toString());
        }

        // write total
        StringBuilder total = new StringBuilder(1000);
        // The total average speed comes from the summed distance and duration rather than
        // averaging the per-route averages, and it is 0 when the summed duration is 0.
        total.append(getString(R.string.total)).append(",").append("")
            .append(",").append("").append(",").append("").append(",").append("")
            .append(",").append(GP.changeTimeToHHMMSS(totalDuration)).append(",")
            .append("\"").append(getDistanceString3(totalDistance)).append("\",")
            .append(distanceUnit).append(",")
            .append("\"").append(getSpeedString3(totalDuration==0 ? 0 : totalDistance*3600/totalDuration)).append("\",")
            .append("\"").append(getSpeedString3(totalMaxSpeed)).append("\",")
            .append(speedUnit);
        writeALine(bw, total.toString());

    }

    /**
     * The first column is blank because it sits over the row index and title column.
     */
    private void writeHeader(BufferedWriter bw) {
        StringBuilder sb = new StringBuilder(500);
        sb.append("").append(",")
            .append(getString(R.string.date)).append(",")
            .append(getString(R.string.from)).append(",")
            .append(getString(R.string.to2)).append(",")
            .append(getString(R.string.route_name)).append(",")
            .append(getString(R.string.duration)).append(",")
            .append(getString(R.string.distance)).append(",")
            .append(getString(R.string.distance_unit)).append(",")
            .append(getString(R.string.avg_speed)).append(",")
            .append(getString(R.string.max_speed)).append(",")
            .append(getString(R.string.speed_unit));
        try {
            bw.write(sb.toString());
            bw.newLine();
        } catch (IOException e) {
            showOnSnackbar("write error");
        }
    }

    /**
     * A failure is reported but writing continues, so a failing export can show several snackbars.
     */
    private void writeALine(BufferedWriter bw, String content) {
        try {
            bw.write(content);
            bw.newLine();
        } catch (IOException e) {
            showOnSnackbar("write error");
        }
    }

    private void closeWriter(BufferedWriter bw) {
        try {
            bw.close();
        } catch (IOException e) {
            showOnSnackbar("write error");
        }
    }

    /**
     * mkdir creates only the last directory level; the name is the app name plus both dates, such
     * as name_from_to.csv.
     */
    private String createExportPath(String fromTime, String toTime) {
        File cwDir = new File(EXPORT_DIRECTORY);
        if (!cwDir.exists()) {
            cwDir.mkdir();
        }
        return EXPORT_DIRECTORY + getString(R.string.app_name) +
               "_" + fromTime + "_" + toTime + ".csv";
    }

    private void showDatePickerDialog(EditText editor, String date) {
        // The dialog is shown through the support fragment manager under the tag "datePicker".
        DatePickerFragment dialog = DatePickerFragment.newInstance(date);
        dialog.setEditText(editor);
        dialog.show(getSupportFragmentManager(), "datePicker");
    }

    /**
     * Calendar.add rolls across month and year ends, so the last day of a month gives the first of
     * the next.
     */
    private String getStringOfTomorrow() {
        Calendar cd = Calendar.getInstance();
        cd.add(Calendar.DAY_OF_YEAR, 1);
        Date date = cd.getTime();
        return dateFormat.format(date);
    }

    /**
     * Only the date part is formatted, so the current time of day left in the Calendar does not
     * matter.
     */
    private String getStringOfFirstDayInThisYear() {
        Calendar cd = Calendar.getInstance();
        cd.set(Calendar.DAY_OF_MONTH,1);
        cd.set(Calendar.MONTH, 0);
        Date date = cd.getTime();
        return dateFormat.format(date);
    }

    /**
     * Sets day 1 of the current month and year.
     */
    private String getStringOfFirstDayInThisMonth() {
        Calendar cd = Calendar.getInstance();
        cd.set(Calendar.DAY_OF_MONTH,1);
        Date date = cd.getTime();
        return dateFormat.format(date);
    }

    /**
     * The week starts on the default locale's first day of the week, on or before today.
     */
    private String getStringOfFirstDayInThisWeek() {
        Calendar cd = Calendar.getInstance(); // get today
        cd.set(Calendar.DAY_OF_WEEK,cd.getFirstDayOfWeek());
        Date date = cd.getTime(); //Get first day of the current week
        return dateFormat.format(date);
    }

    /**
     * A speed preference of "2" wins and gives min/km whatever the distance unit is; otherwise the
     * speed unit follows the distance unit.
     */
    private void setDistanceUnitAndSpeedUnit() {
        distanceUnitValue = GP.getSharedPref(this, "pref_distance_unit", "1");
        speedUnitValue = GP.getSharedPref(this, "pref_speed_unit", "1");
        yardsAndMiles = GP.getSharedPref(this, "pref_yards_and_miles", false);
        Log.d("ChinaWalking","RLA:DistanceUnitValue="+distanceUnitValue+", SpeedUnitValue="+speedUnitValue);

        distanceUnitRatio = 1.0000f;
        distanceUnit = "km";

        // modify unit by settings' distance_unit value
        if ("2".equals(distanceUnitValue)) {        // 1.609     // miles
            // Kilometres-to-miles factor, used for the unit ratio and the speed conversion.
            distanceUnitRatio = 0.621371f;
            distanceUnit = "mi";
        } else if ("3".equals(distanceUnitValue)) { // 1.852     // nautical miles
            distanceUnitRatio = 0.5399568f;
            distanceUnit = "nm";
        }

        speedUnit = "km/h";

        // modify unit by settings' speed_unit value
        if ("2".equals(speedUnitValue)) {
            speedUnit = "min/km";
        } else if ("2".equals(distanceUnitValue)) { // 1.609
            speedUnit = "mi/h";
        } else if ("3".equals(distanceUnitValue)) { // 1.852
            speedUnit = "knot";
        }
    }

    /**
     * Takes metres; in km mode it shows metres below 1000, two decimals below 10 km and one
     * decimal above, so 1234 gives "1.23km". In yard mode, 100 metres gives "109yds".
     */
    private String getDistanceString(float distance) {
        if ("1".equals(distanceUnitValue)) { // 1.00    // km
            if (distance < 1000) {
                return decimalFormat0.format(distance) + "m";
            } else if (distance < 10000) {
                return decimalFormat2.format(distance / 1000) + "km";
            } else {
                return decimalFormat1.format(distance / 1000) + "km";
            }
        } else if ("2".equals(distanceUnitValue)) {     // 1.609   // miles
            if (yardsAndMiles) {
                if (distance < 1609.34f) { // display yards
                    return decimalFormat0.format(distance * 1.0936133f) + "yds";
                } else if (distance < 16093.4f) {
                    return decimalFormat2.format(distance / 1000 * 0.621371f) + "mi";
                } else {
                    return decimalFormat1.format(distance / 1000 * 0.621371f) + "mi";
                }
            } else {
                if (distance < 16093.4f) {
                    return decimalFormat2.format(distance / 1000 * 0.621371f) + "mi";
                } else {
                    return decimalFormat1.format(distance / 1000 * 0.621371f) + "mi";
                }
            }
        } else if ("3".equals(distanceUnitValue)) {    // 1.852   // nautical miles
            if (distance < 18520) {
                return decimalFormat2.format(distance / 1000 * 0.5399568f) + "nm";
            } else {
                return decimalFormat1.format(distance / 1000 * 0.5399568f) + "nm";
            }
        }
        return "";
    }

    /**
     * Takes km/h; in min/km mode it prints 60/speed, so 12 km/h gives "5.0min/km", and speeds
     * below 0.0001 give empty text instead of a huge pace.
     */
    private String getSpeedString(float speed) { // km/h
        if ("2".equals(speedUnitValue)) {     // min/km
            return speed < 0.0001f ? "" : decimalFormat1.format(60.0f/speed)+speedUnit;
        } else {
            return decimalFormat1.format(speed * distanceUnitRatio) + speedUnit;
        }
    }

    /**
     * Same conversion as getSpeedString but without the unit, since the CSV keeps units in their
     * own column.
     */
    private String getSpeedString3(float speed) {
        if ("2".equals(speedUnitValue)) {     // min/km
            return speed < 0.0001f ? "" : decimalFormat1.format(60.0f/speed);
        } else {
            return decimalFormat1.format(speed * distanceUnitRatio);
        }
    }

    private String getDurationString(long duration) {
        return GP.changeTimeToHHMMSS(duration);
    }

    /**
     * Like getDistanceString, but with no metre or yard tier: it always uses km, mi or nm with two
     * or one decimals.
     */
    private String getDistanceString2(float distance) {
        if ("1".equals(distanceUnitValue)) { // 1.00    // km
            if (distance < 10000) {
                return decimalFormat2.format(distance / 1000) + "km";
            } else {
                return decimalFormat1.format(distance / 1000) + "km";
            }
        } else if ("2".equals(distanceUnitValue)) {     // 1.609   // miles
            if (distance < 16093.4f) {
                return decimalFormat2.format(distance / 1000 * 0.621371f) + "mi";
            } else {
                return decimalFormat1.format(distance / 1000 * 0.621371f) + "mi";
            }
        } else if ("3".equals(distanceUnitValue)) {    // 1.852   // nautical miles
            if (distance < 18520) {
                return decimalFormat2.format(distance / 1000 * 0.5399568f) + "nm";
            } else {
                return decimalFormat1.format(distance / 1000 * 0.5399568f) + "nm";
            }
        }
        return "";
    }

    /**
     * Always two decimals and no unit, for the CSV; an unknown preference code yields a single
     * space.
     */
    private String getDistanceString3(float distance) {
        if ("1".equals(distanceUnitValue)) { // 1.00    // km
            return decimalFormat2.format(distance / 1000);
        } else if ("2".equals(distanceUnitValue)) {     // 1.609   // miles
            return decimalFormat2.format(distance / 1000 * 0.621371f);
        } else if ("3".equals(distanceUnitValue)) {    // 1.852   // nautical miles
            return decimalFormat2.format(distance / 1000 * 0.5399568f);
        }
        return " ";
    }

}
