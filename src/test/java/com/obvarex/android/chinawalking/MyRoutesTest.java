/*
 * Drives the route list and single-route screens under Robolectric the way a user would, then
 * checks what they show and what ends up in the database. Each test first calls open(), which
 * starts the app and fixes `begin`; walk() or importFile() then adds routes whose fix and photo
 * times are offsets from BASE + begin. Screens are reached through show(), which pauses the
 * current screen and takes the one it started. back() requires the new screen to have finished,
 * hands its result to the screen below and resumes it, so every show() needs a matching back().
 * settle() lets the map drawing posted on the main looper run before overlays are counted.
 */
package com.obvarex.android.chinawalking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.Polyline;
import com.baidu.mapapi.model.LatLng;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.obvarex.android.chinarouteslibrary.bean.MyRouteBean;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

/** My routes: the list and its search, one route with its map and photos, edit, adjust, delete, chart, export, follow. */
public class MyRoutesTest extends AppTest {
    private static final long BASE = 1777622400L; // gpx()'s start, in seconds
    /**
     * Controller of the route list the app starts on; route screens open from it with show(app)
     * and return with back(app, ...).
     */
    private ActivityController<? extends Activity> app;
    private Activity list;
    /**
     * Set by open() so that BASE + begin is a day before now, which keeps each imported walk in
     * the past.
     */
    private long begin; // when the walks begin, in seconds after BASE

    @Test
    public void listShowsDistanceDurationTypeAndPhotos() throws Exception {
        open();
        walk("Riverside walk");
        View row = row(0);
        List<String> shown = texts(row);
        assertTrue(shown.toString(), shown.contains("Riverside walk"));
        // Six legs of 20 s make 120 s in all, shown as 00:02.
        assertTrue(shown.toString(), shown.contains("500m")); // 0.0045 degrees of latitude
        assertTrue(shown.toString(), shown.contains("00:02"));
        // IMG_0 was taken 600 s before the first fix, so only the two photos taken during the walk
        // are counted.
        assertEquals("2", ((TextView) row.findViewById(R.id.tvPhotoInfo)).getText().toString());
        assertEquals(typeIcon(0), icon(row));
    }

    @Test
    public void searchThenTapOpensTheRouteTapped() throws Exception {
        open();
        StringBuilder gpx = new StringBuilder();
        for (int i = 1; i <= 5; i++) {
            // Track i has two fixes 60 s apart, starting i hours after begin, so the five tracks
            // never overlap.
            String one = gpx("Xiangshan " + i, new double[]{39.9, 116.4, 50, begin + 3600 * i}, new double[]{39.901, 116.4, 50, begin + 3600 * i + 60});
            // The first track keeps the file's header; the later ones add only their <trk> part,
            // and the closing tag is appended once before the import.
            gpx.append(i == 1 ? one.substring(0, one.indexOf("</gpx>")) : one.substring(one.indexOf("<trk>"), one.indexOf("</gpx>")));
        }
        importFile(list, "hills.gpx", gpx.append("</gpx>").toString(), "Xiangshan 5");
        search("xiangshan 3");
        ((SearchView) searchItem().getActionView()).setQuery("", false); // the box emptied, the search still open
        // More than one result again means the emptied box brought back all five routes.
        waitFor(() -> MyApplication.listMyRoutesSearched.size() > 1);
        assertEquals(5, listView().getAdapter().getCount()); // every route, no blank row
        search("xiangshan");
        assertEquals(5, listView().getAdapter().getCount()); // no ad row in the results
        // The fifth result is Xiangshan 1, the earliest of the five, so the results run from the
        // latest route to the earliest.
        ActivityController<RoutePhotoActivity2> route = tap(4);
        assertEquals("Xiangshan 1", ((TextView) route.get().findViewById(R.id.tvRouteName)).getText().toString());

        // Back finishes the route screen; back() then hands its result to the list and resumes it.
        route.get().onBackPressed();
        back(app, route);
        searchItem().collapseActionView(); // all routes again, with the ad row at 3
        idle();
        // The ad row keeps the position but hides its route part.
        assertEquals(View.GONE, row(3).findViewById(R.id.llRoute).getVisibility());
        // Rows 0 to 2 are Xiangshan 5, 4 and 3 and row 3 is the ad, so row 4 now holds Xiangshan
        // 2.
        route = tap(4);
        assertEquals("Xiangshan 2", ((TextView) route.get().findViewById(R.id.tvRouteName)).getText().toString());
    }

    @Test
    public void routeShowsLineArrowsMarkerAndPhotosAndMarksPhotosShared() throws Exception {
        open();
        walk("Canal walk");
        RoutePhotoActivity2 route = tap(0).get();
        // One line point for each of the walk's 7 fixes.
        assertEquals(7, lines(route).get(0).getPoints().size());
        assertEquals(3, markers(route, "arrow").size()); // default: an arrow a minute
        // The "Bench" marker comes from the waypoint that walk() adds to the file.
        assertEquals("Bench", markers(route, "marker").get(0).getTitle());

        GridView strip = route.findViewById(R.id.gvPhoto);
        // The strip and the pager both hold only the photos taken during the walk.
        assertEquals(2, strip.getAdapter().getCount());
        assertEquals(2, ((ViewPager) route.findViewById(R.id.vpPhoto)).getAdapter().getCount());
        // Tapping a photo in the strip opens it full screen in the pager.
        strip.performItemClick(strip.getAdapter().getView(1, null, strip), 1, 1);
        idle();
        assertEquals(View.VISIBLE, route.findViewById(R.id.rlPhotos).getVisibility());
        TextView when = route.findViewById(R.id.tvPhotoTime);
        assertTrue(when.getText().toString(), when.getText().toString().startsWith("2/2"));
        // IMG_2 was taken at +95 s; the fixes at +80 s and +100 s lie 15 s and 5 s away, so the
        // marker sits at 39.904.
        assertEquals(39.904, photoMarker(route).getPosition().latitude, 1e-6); // the fix nearest in time (+100 s)

        CheckBox share = route.findViewById(R.id.cbxShare);
        // Photos start out shared.
        assertTrue(share.isChecked());
        tapBox(share);
        assertFalse(when.getText().toString().startsWith("2/2"));
        // The path that photo() stored IMG_2 under; sharing is looked up by that path.
        String path = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/IMG_2.jpg").getPath();
        assertFalse(db().isPhotoShared(path));
        ((ViewPager) route.findViewById(R.id.vpPhoto)).setCurrentItem(0);
        idle();
        // On the first page the counter reads 1/1, since one photo is still shared.
        assertTrue(when.getText().toString(), when.getText().toString().startsWith("1/1"));
    }

    @Test
    public void editFromTheRouteShowsTheNewNameAtOnceAndInTheListAfterBack() throws Exception {
        open();
        walk("Old town walk");
        ActivityController<RoutePhotoActivity2> route = tap(0);
        menu(route, R.id.miEdit, (Activity edit) -> {
            ((EditText) edit.findViewById(R.id.etRouteName)).setText("Harbour walk");
            ((EditText) edit.findViewById(R.id.etRouteDesc)).setText("windy");
            edit.findViewById(R.id.btnConfirm).performClick();
        });
        assertEquals("Harbour walk", ((TextView) route.get().findViewById(R.id.tvRouteName)).getText().toString());
        assertEquals("windy", ((TextView) route.get().findViewById(R.id.tvRouteDesc)).getText().toString());
        // The description view becomes visible once the route has a description.
        assertEquals(View.VISIBLE, route.get().findViewById(R.id.tvRouteDesc).getVisibility()); // the walk had none
        menu(route, R.id.miDelete, (Activity delete) -> {
            // The delete screen names the route with its new name; Cancel leaves the route in
            // place.
            assertEquals("Harbour walk", ((TextView) delete.findViewById(R.id.tvHint)).getText().toString());
            delete.findViewById(R.id.btnCancel).performClick();
        });
        shadowOf(route.get()).clickMenuItem(R.id.miSpeedChart);
        ActivityController<Activity> chart = show(route);
        // The chart title starts with the route's current name.
        assertTrue(((TextView) chart.get().findViewById(R.id.tvChartTitle)).getText().toString().startsWith("Harbour walk ("));
        chart.get().finish();
        back(route, chart);
        route.get().onBackPressed();
        back(app, route);
        // The list row shows the new name once the list is resumed.
        assertTrue(texts(row(0)).contains("Harbour walk"));
    }

    @Test
    public void comingBackFromTheChartLeavesOneLineAndEachMarkerOnce() throws Exception {
        open();
        walk("Garden walk");
        ActivityController<RoutePhotoActivity2> route = tap(0);
        shadowOf(route.get()).clickMenuItem(R.id.miSpeedChart);
        ActivityController<Activity> chart = show(route);
        chart.get().finish();
        back(route, chart);
        settle();
        // The route is drawn again when the screen resumes; these counts match the first drawing,
        // so nothing from before the chart is left twice on the map.
        assertEquals(1, lines(route.get()).size());
        assertEquals(3, markers(route.get(), "arrow").size());
        assertEquals(1, markers(route.get(), "marker").size());
    }

    @Test
    public void editFromTheListSetsTypeAndTimesAndKeepsTheTypeUnlessChanged() throws Exception {
        open();
        MyRouteBean walk = walk("Tea hills walk");
        overflow(0, (Activity edit) -> {
            // The actions screen first shows its choices; llEdit opens the edit form.
            edit.findViewById(R.id.llEdit).performClick();
            ((Spinner) edit.findViewById(R.id.spRouteType)).setSelection(2);
            idle();
            edit.findViewById(R.id.etRouteStart).performClick();
            // The date and time pickers give the new start, one minute after the first fix.
            pick(walk.getBeginTime() + 60000);
            edit.findViewById(R.id.btnConfirm).performClick();
        });
        MyRouteBean route = db().getMyRouteById(walk.getLid());
        // Spinner position 2 is stored as route type 503.
        assertEquals(503, route.getRouteType());
        assertEquals(walk.getBeginTime() + 60000, route.getBeginTime());
        // A start at +60 s skips the fixes at 0, 20 and 40 s; the remaining 0.003 degrees of
        // latitude from 39.9015 to 39.9045 come to about 333.6 m.
        assertEquals(333.6, route.getDistance(), 1); // the first three legs are left out
        assertEquals(typeIcon(2), icon(row(0)));

        ListView lv = listView();
        // A long press on the row opens the same actions screen as the overflow icon.
        lv.getOnItemLongClickListener().onItemLongClick(lv, row(0), 0, 0); // a long press on the row
        answer(app, (Activity edit) -> {
            edit.findViewById(R.id.llEdit).performClick();
            ((EditText) edit.findViewById(R.id.etRouteDesc)).setText("green tea");
            edit.findViewById(R.id.btnConfirm).performClick();
        });
        route = db().getMyRouteById(walk.getLid());
        assertEquals("green tea", route.getRouteDesc());
        // The type spinner was not touched, so the type stays 503.
        assertEquals(503, route.getRouteType());
    }

    @Test
    public void editRefusesAnEndBeforeTheBeginAndAnEmptyName() throws Exception {
        open();
        MyRouteBean walk = walk("Bamboo walk");
        overflow(0, (Activity edit) -> {
            edit.findViewById(R.id.llEdit).performClick();
            edit.findViewById(R.id.etRouteEnd).performClick();
            // An end one minute before the begin.
            pick(walk.getBeginTime() - 60000);
            edit.findViewById(R.id.btnConfirm).performClick();
            // The form stays open and shows the error toast instead of saving.
            assertFalse(edit.isFinishing());
            assertEquals(edit.getString(R.string.error_date_time), toast());
            edit.findViewById(R.id.btnCancel).performClick();
        });
        overflow(0, (Activity edit) -> {
            edit.findViewById(R.id.llEdit).performClick();
            ((EditText) edit.findViewById(R.id.etRouteName)).setText("  ");
            edit.findViewById(R.id.btnConfirm).performClick();
        });
        // The refusal comes back to the list as a snackbar.
        assertEquals(list.getString(R.string.giveRouteNameHint), snackbar());
        MyRouteBean route = db().getMyRouteById(walk.getLid());
        assertEquals("Bamboo walk", route.getRouteName());
        // Neither refused edit changed the stored route.
        assertEquals(walk.getEndTime(), route.getEndTime());
    }

    @Test
    public void adjustFromTheRouteRedrawsArrowsAndLeavesOutTooFastFixes() throws Exception {
        open();
        MyRouteBean walk = walk("Lakeside ride");
        ActivityController<RoutePhotoActivity2> route = tap(0);
        menu(route, R.id.miAdjust, (Activity adjust) -> {
            ((Spinner) adjust.findViewById(R.id.spArrowFrequency)).setSelection(1); // every 20 seconds
            idle();
            ((EditText) adjust.findViewById(R.id.etSpeedThreshold)).setText("30");
            adjust.findViewById(R.id.btnConfirm).performClick();
        });
        assertEquals(1, lines(route.get()).size());
        List<LatLng> line = lines(route.get()).get(0).getPoints();
        // The fix at 39.9035 is 0.002 degrees, about 222 m, after the one before it, reached in 20
        // s: 40 km/h, above the threshold of 30, so the line keeps 6 of the 7 fixes.
        assertEquals(6, line.size());
        for (LatLng p : line) assertTrue(Math.abs(p.latitude - 39.9035) > 0.0001); // the 40 km/h fix
        // With an arrow every 20 seconds, each of the 6 line points gets an arrow.
        assertEquals(6, markers(route.get(), "arrow").size());
        MyRouteBean stored = db().getMyRouteById(walk.getLid());
        assertEquals(20, stored.getArrowFrequency());
        assertEquals(30, stored.getSpeedThreshold());
    }

    @Test
    public void deleteFromTheRouteRemovesItFromTheList() throws Exception {
        open();
        MyRouteBean walk = walk("Rainy walk");
        ActivityController<RoutePhotoActivity2> route = tap(0);
        // Confirming on the delete screen removes the route and finishes the route screen too,
        // which back(app, route) checks.
        menu(route, R.id.miDelete, (Activity delete) -> delete.findViewById(R.id.btnConfirm).performClick());
        back(app, route);
        assertNull(db().getMyRouteById(walk.getLid()));
        assertEquals(0, listView().getAdapter().getCount());
    }

    @Test
    public void chartShowsSpeedAndAltitudeInTheUnitsSet() throws Exception {
        open();
        // With this setting the chart labels read mph and ft, as asserted below.
        PreferenceManager.getDefaultSharedPreferences(list).edit().putString("pref_distance_unit", "2").commit();
        walk("Mountain walk");
        ActivityController<RoutePhotoActivity2> route = tap(0);
        shadowOf(route.get()).clickMenuItem(R.id.miSpeedChart);
        Activity chart = show(route).get();
        LineData data = ((LineChart) chart.findViewById(R.id.mChart)).getData();
        ILineDataSet speed = data.getDataSetByIndex(0), altitude = data.getDataSetByIndex(1);
        assertEquals("Speed (mph)", speed.getLabel());
        assertEquals(YAxis.AxisDependency.LEFT, speed.getAxisDependency());
        assertEquals("Altitude (ft)", altitude.getLabel());
        assertEquals(YAxis.AxisDependency.RIGHT, altitude.getAxisDependency());
        // The fast leg's 40 km/h × 0.621371 is about 24.9 mph.
        assertEquals(40 * 0.621371, max(speed), 0.1); // the fast leg
        // The highest fix, 60 m, × 3.28084 is about 196.9 ft.
        assertEquals(60 * 3.28084, max(altitude), 0.1);
    }

    @Test
    public void chartInPaceKeepsAStopOnAScaledAxis() throws Exception {
        open();
        PreferenceManager.getDefaultSharedPreferences(list).edit().putString("pref_speed_unit", "2").commit();
        // 0.0005 degrees (about 55.6 m) in 20 s is 10 km/h; the middle 20 s do not move.
        importFile(list, "stop.gpx", gpx("Stop walk", new double[]{39.9, 116.4, 50, begin}, new double[]{39.9005, 116.4, 50, begin + 20},
                new double[]{39.9005, 116.4, 50, begin + 40}, new double[]{39.901, 116.4, 50, begin + 60}), "Stop walk"); // 10 km/h, a stop, 10 km/h
        ActivityController<RoutePhotoActivity2> route = tap(0);
        shadowOf(route.get()).clickMenuItem(R.id.miSpeedChart);
        LineChart chart = show(route).get().findViewById(R.id.mChart);
        // 10 km/h is a pace of 6 min/km; the stop does not raise the highest pace above 6.
        assertEquals(6.0, max(chart.getData().getDataSetByIndex(0)), 0.1); // min/km
        // The left axis tops out at 1.9 times the highest pace, 6 × 1.9 = 11.4, read by reflection
        // from the axis.
        assertEquals(6.0 * 1.9, (float) ReflectionHelpers.getField(chart.getAxisLeft(), "mAxisMaxValue"), 0.2);
    }

    @Test
    public void chartIsRefusedForARouteThatDidNotMove() throws Exception {
        open();
        importFile(list, "still.gpx", gpx("Waiting", new double[]{39.9, 116.4, 50, begin}, new double[]{39.9, 116.4, 50, begin + 60}), "Waiting");
        // Both fixes share one position, so the route has no speed to chart.
        overflow(0, (Activity actions) -> actions.findViewById(R.id.llSpeedChart).performClick());
        assertEquals(list.getString(R.string.no_speed), snackbar());
        // Drains every started intent, the actions screen's among them; intents without a
        // component are skipped, and none may start the chart.
        for (Intent i; (i = shadowOf(list).getNextStartedActivity()) != null; ) {
            assertFalse(SpeedAltitudeChartActivity.class.getName().equals(i.getComponent() == null ? null : i.getComponent().getClassName()));
        }
    }

    @Test
    public void exportsGpxKmlAndKmzFromTheRoute() throws Exception {
        open();
        walk("Export walk");
        List<File> files = new ArrayList<>();
        ActivityController<RoutePhotoActivity2> route = tap(0);
        int[] types = {R.id.rbGpx, R.id.rbKml, R.id.rbKmz};
        for (int i = 0; i < 3; i++) {
            // A local copy, because the lambda below can only capture an effectively final value.
            int type = types[i];
            // Cleared so that waitFor() sees only the toast of this export.
            ShadowToast.reset();
            menu(route, R.id.miExport, (Activity export) -> {
                ((RadioButton) export.findViewById(type)).setChecked(true);
                ((RadioButton) export.findViewById(R.id.rbPhone)).setChecked(true);
                export.findViewById(R.id.btnConfirm).performClick();
            });
            // The export's toast carries the written file's path; waits until it appears.
            waitFor(() -> toast() != null);
            File file = new File(toast());
            // Exports to the phone go into the chinawalking folder of external storage.
            assertEquals(Environment.getExternalStorageDirectory() + "/chinawalking", file.getParent());
            assertTrue(file.getName(), file.getName().endsWith(new String[]{".gpx", ".kml", ".kmz"}[i]) && file.length() > 0);
            files.add(file);
        }
        List<String> entries = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(files.get(2)))) {
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) entries.add(e.getName());
        }
        // IMG_0 was taken before the walk, so the KMZ holds only the two photos taken during it.
        assertEquals(Arrays.asList("doc.kml", "images/IMG_1.jpg", "images/IMG_2.jpg"), entries); // the route's photos
    }

    @Test
    public void followFromTheRouteShowsItOnTheRecorder() throws Exception {
        open();
        walk("Temple walk");
        ActivityController<RoutePhotoActivity2> route = tap(0);
        shadowOf(route.get()).clickMenuItem(R.id.miFollow);
        // Follow opens the recorder screen, which draws the route on its own map.
        Activity recorder = show(route).get();
        settle();
        List<Overlay> shown = ((MapView) recorder.findViewById(R.id.bmap)).getMap().getOverlays();
        List<LatLng> line = null;
        boolean bench = false;
        // Keeps the points of the last polyline and notes whether any marker is titled "Bench".
        for (Overlay o : shown) {
            if (o instanceof Polyline) line = ((Polyline) o).getPoints();
            bench |= o instanceof Marker && "Bench".equals(((Marker) o).getTitle());
        }
        // The recorder's line has all 7 fixes, the last at the walk's end, 39.9045.
        assertEquals(7, line.size());
        assertEquals(39.9045, line.get(6).latitude, 1e-6);
        assertTrue(bench);
    }

    @Test
    public void theSixArgumentEditRouteStoresAllItsSettings() throws Exception {
        open();
        MyRouteBean walk = walk("Willow walk");
        // Arguments after the id: arrow frequency 20, speed threshold 30, then 60, 10 and 100 for
        // the stopSeconds, speedExceed and altitudeExceed columns.
        db().editRoute(walk.getLid(), 20, 30, 60, 10, 100);
        MyRouteBean stored = db().getMyRouteById(walk.getLid());
        assertEquals(20, stored.getArrowFrequency());
        assertEquals(30, stored.getSpeedThreshold());
        // The open database that MyDatabaseAdapter holds in a static field, read by reflection so
        // the last three columns can be queried directly.
        android.database.sqlite.SQLiteDatabase sql = org.robolectric.util.ReflectionHelpers.getStaticField(MyDatabaseAdapter.class, "mSQLiteDatabase");
        try (android.database.Cursor c = sql.rawQuery("select stopSeconds, speedExceed, altitudeExceed from tRoute where _id=?",
                new String[]{String.valueOf(walk.getLid())})) {
            assertTrue(c.moveToFirst());
            assertEquals("60 10 100", c.getInt(0) + " " + c.getInt(1) + " " + c.getInt(2));
        }
    }

    @Test
    public void aRestyledLineKeepsItsColorAndWidthWhenRedrawn() {
        com.baidu.mapapi.map.BaiduMap map = new MapView(RuntimeEnvironment.getApplication()).getMap();
        Route route = new Route(map);
        // Starts a line that is red and 12 wide.
        route.readyForNewDrawing(0xffff0000, 12);
        route.addPoint(new LatLng(39.9, 116.4));
        route.addPoint(new LatLng(39.901, 116.4));
        // Restyled to blue and 20 wide before redraw().
        route.setColor(0xff0000ff);
        route.setWidth(20);
        route.redraw();
        // The redrawn line is the newest overlay on the map.
        Polyline line = (Polyline) map.getOverlays().get(map.getOverlays().size() - 1);
        // Colour and width are read by reflection from the drawn Polyline.
        assertEquals(0xff0000ff, (int) org.robolectric.util.ReflectionHelpers.getField(line, "color"));
        assertEquals(20, (int) org.robolectric.util.ReflectionHelpers.getField(line, "width"));
        assertEquals(2, line.getPoints().size());
    }

    // ---- the user's steps ----

    private void open() throws Exception {
        // Registers the Media provider under the media store's authority, so photo()'s inserts and
        // the app's photo queries reach it.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        app = startApp();
        list = app.get();
        // Now minus one day, less BASE: the walks then start a day ago.
        begin = System.currentTimeMillis() / 1000 - 86400 - BASE; // yesterday
    }

    /**
     * Imports a walk north, 7 fixes 20 s apart at 10 km/h but a fast leg of 40 km/h between the 4th and 5th, with a
     * marker "Bench" and two photos taken on the way (and one before it).
     */
    private MyRouteBean walk(String name) throws Exception {
        // Each leg is 0.0005 degrees north, except 0.002 from the 4th fix to the 5th.
        double[] lat = {39.9, 39.9005, 39.901, 39.9015, 39.9035, 39.904, 39.9045};
        double[] alt = {50, 52, 55, 60, 58, 56, 54};
        double[][] points = new double[7][];
        // Fix i lies at 116.4 east and is taken 20·i seconds after begin.
        for (int i = 0; i < 7; i++) points[i] = new double[]{lat[i], 116.4, alt[i], begin + 20 * i};
        // The "Bench" waypoint, stamped 50 s after the start, goes in just before the closing tag;
        // Locale.US keeps the formatted digits in ASCII.
        String gpx = gpx(name, points).replace("</gpx>", String.format(java.util.Locale.US,
                "<wpt lat=\"39.9012\" lon=\"116.4001\"><time>%s</time><name>Bench</name></wpt></gpx>",
                java.time.Instant.ofEpochSecond(BASE + begin + 50)));
        // Photos at +30 s and +95 s fall inside the 120 s walk; IMG_0, 600 s before the start,
        // falls outside it.
        photo("IMG_1.jpg", begin + 30);
        photo("IMG_2.jpg", begin + 95);
        photo("IMG_0.jpg", begin - 600);
        // Spaces in the name become underscores in the file name.
        importFile(list, name.replace(' ', '_') + ".gpx", gpx, name);
        // Right after the import the route is first in the search list.
        return MyApplication.listMyRoutesSearched.get(0);
    }

    /** A small JPEG in the camera folder, registered in the media store as the camera does. */
    private static void photo(String name, long seconds) throws Exception {
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera/" + name);
        // Creates DCIM/Camera if it does not exist yet.
        file.getParentFile().mkdirs();
        // An 8×8 all-black JPEG is enough for a file the app can read.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", file);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.ImageColumns.DATA, file.getPath());
        // DATE_TAKEN is in milliseconds, at BASE + seconds.
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, (BASE + seconds) * 1000);
        values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
    }

    /** Taps the row of the list, which opens the route. */
    private ActivityController<RoutePhotoActivity2> tap(int position) {
        // The row view is built fresh by the adapter and given to the click, as a tap on that row
        // would.
        listView().performItemClick(row(position), position, position);
        ActivityController<RoutePhotoActivity2> route = show(app);
        // Lets the map finish its drawing before the caller counts overlays.
        settle();
        return route;
    }

    /** Taps the overflow icon of the row and acts on the screen of actions it opens. */
    private void overflow(int position, Consumer<Activity> user) throws Exception {
        // Opens the actions screen for that row's route.
        row(position).findViewById(R.id.ivOverflow).performClick();
        answer(app, user);
    }

    /** Picks a menu item of the route and acts on the screen of actions it opens. */
    private void menu(ActivityController<RoutePhotoActivity2> route, int item, Consumer<Activity> user) throws Exception {
        shadowOf(route.get()).clickMenuItem(item);
        answer(route, user);
        // The route screen redraws its map after the result; settle() lets that finish.
        settle();
    }

    /**
     * Opens the screen `from` started, lets the user act on it, then requires it to have finished
     * and returns its result to `from`.
     */
    private void answer(ActivityController<? extends Activity> from, Consumer<Activity> user) throws Exception {
        ActivityController<Activity> screen = show(from);
        user.accept(screen.get());
        idle();
        back(from, screen);
    }

    /** Opens the screen `from` started last; `from` pauses under it. */
    private static <T extends Activity> ActivityController<T> show(ActivityController<? extends Activity> from) {
        from.pause();
        return next(from.get());
    }

    /** The screen has finished: its result goes back to `from`, which comes to the front again. */
    private static void back(ActivityController<? extends Activity> from, ActivityController<? extends Activity> screen) {
        Activity s = screen.get();
        // A screen the user left open would fail here.
        assertTrue(s.isFinishing());
        // Robolectric matches the screen's starting intent to the request `from` made, so `from`
        // gets its onActivityResult call.
        shadowOf(from.get()).receiveResult(s.getIntent(), shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        from.resume();
        idle();
    }

    /** The user picks the date and then the time of `millis` in the date-time picker. */
    private static void pick(long millis) {
        // Lets the date picker appear before it is read as the latest dialog.
        idle();
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        date.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the date opens the time picker, which is now the latest dialog.
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
        time.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Types the words into the search box of the list's menu and waits for the results. */
    private void search(String words) {
        MenuItem item = searchItem();
        item.expandActionView();
        ((SearchView) item.getActionView()).setQuery(words, true);
        // Only the routes' names are lowercased, so `words` must be given in lower case; an empty
        // result list also ends the wait.
        waitFor(() -> {
            for (MyRouteBean r : MyApplication.listMyRoutesSearched) if (!r.getRouteName().toLowerCase().contains(words)) return false;
            return true;
        });
    }

    private MenuItem searchItem() {
        // The search item lives in the toolbar's menu.
        return ((Toolbar) list.findViewById(R.id.toolbar)).getMenu().findItem(R.id.miSearch);
    }

    /** A finger taps the box: it is pressed while it clicks. */
    private static void tapBox(CheckBox box) {
        // The box reads as pressed during the click, as it does under a finger.
        box.setPressed(true);
        box.performClick();
        box.setPressed(false);
        idle();
    }

    /** The text of the toast shown last (the app's toasts have a view of their own). */
    private static String toast() {
        android.widget.Toast t = ShadowToast.getLatestToast();
        // Null when no toast has been shown since the last reset.
        if (t == null) return null;
        return t.getView() == null ? ShadowToast.getTextOfLatestToast() : String.join(" ", texts(t.getView()));
    }

    private String snackbar() {
        TextView text = list.findViewById(android.support.design.R.id.snackbar_text);
        // Null when no snackbar is showing on the list.
        return text == null ? null : text.getText().toString();
    }

    private static void settle() {
        // Runs every main-looper task due within the next 2 s, delayed posts included.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private static List<Polyline> lines(Activity route) {
        List<Polyline> out = new ArrayList<>();
        // Each polyline on the route screen's map, in the map's overlay order.
        for (Overlay o : ((MapView) route.findViewById(R.id.bmapView)).getMap().getOverlays()) if (o instanceof Polyline) out.add((Polyline) o);
        return out;
    }

    /** The markers on the route's map of the kind ("arrow" or "marker") the app gives them. */
    private static List<Marker> markers(Activity route, String kind) {
        List<Marker> out = new ArrayList<>();
        for (Overlay o : ((MapView) route.findViewById(R.id.bmapView)).getMap().getOverlays()) {
            // The app marks its markers with a bundle whose "bundle_marker_type" names the kind.
            if (o instanceof Marker && o.getExtraInfo() != null && kind.equals(o.getExtraInfo().getString("bundle_marker_type"))) out.add((Marker) o);
        }
        return out;
    }

    /** The marker that shows where the photo on screen was taken: the one without extra info. */
    private static Marker photoMarker(Activity route) {
        for (Overlay o : ((MapView) route.findViewById(R.id.bmapView)).getMap().getOverlays()) {
            if (o instanceof Marker && o.getExtraInfo() == null) return (Marker) o;
        }
        return null;
    }

    private static float max(ILineDataSet set) {
        // Starts below every float so negative values count too; an empty set gives
        // -Float.MAX_VALUE.
        float max = -Float.MAX_VALUE;
        for (int i = 0; i < set.getEntryCount(); i++) max = Math.max(max, set.getEntryForIndex(i).getVal());
        return max;
    }

    private static MyDatabaseAdapter db() {
        // A new adapter on the application context, opened before it is returned.
        MyDatabaseAdapter db = new MyDatabaseAdapter(RuntimeEnvironment.getApplication());
        db.open();
        return db;
    }

    private ListView listView() {
        // The route list is the list view with the platform id android.R.id.list.
        return (ListView) list.findViewById(android.R.id.list);
    }

    /** The row the list shows at the position. */
    private View row(int position) {
        ListView lv = listView();
        // Built by the adapter each time, so it shows the adapter's current data rather than what
        // is on screen.
        return lv.getAdapter().getView(position, null, lv);
    }

    private static int icon(View row) {
        ImageView iv = row.findViewById(R.id.ivRouteType);
        assertEquals(View.VISIBLE, iv.getVisibility());
        // The drawable resource id of a visible route-type icon.
        return shadowOf(iv.getDrawable()).getCreatedFromResId();
    }

    private int typeIcon(int position) {
        // The icon for the route type at that position of the type array; -1 if the array has no
        // resource there.
        return list.getResources().obtainTypedArray(R.array.route_type_icon_arrays).getResourceId(position, -1);
    }
}
