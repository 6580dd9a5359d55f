/*
 * Exercises the recording screen, MainActivity3, together with its BPS location service. Locations
 * go in through the shadow LocationManager. services() starts BPS with each queued intent and runs
 * the TextToSpeech init. answer() runs any screen that was started for a result and hands its
 * result back. Fields hold the controllers for the list, the recorder, the screen opened from it,
 * and the service. The step helpers pause, stop and resume these in the order Android uses, so
 * each test must begin with openRecorder. Results are read from views, map overlays, the app
 * database through db(), and the static route list.
 */
package com.obvarex.android.chinawalking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.Polyline;
import com.obvarex.android.chinarouteslibrary.bean.MarkerBean;
import com.obvarex.android.chinarouteslibrary.bean.MyRouteBean;
import com.obvarex.android.chinawalking.record.MainActivity3;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaStore;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * The recorder's jobs, from the route list's My-routes button on. Each test walks at its own latitude (longitude
 * 121.47) and looks only at what it made.
 */
public class RecorderTest extends AppTest {
    /**
     * The test's start time. Routes and markers made by this test are found as those from this
     * time on.
     */
    private final long since = System.currentTimeMillis();
    private ActivityController<? extends Activity> list;
    private ActivityController<MainActivity3> rec;
    private ActivityController<? extends Activity> top;
    /**
     * Built on the first queued start intent. It is cleared once BPS stops itself, so a later
     * start builds a new instance.
     */
    private ServiceController<BPS> bps;
    /**
     * The last TextToSpeech already handled, so each new instance is initialised and heard only
     * once.
     */
    private TextToSpeech lastTts;
    /**
     * What each new speech instance spoke, in order.
     */
    private final List<String> said = new ArrayList<>();

    @Test
    public void recordsAWalkAndSavesIt() throws Exception {
        MainActivity3 main = openRecorder();
        // A position before the start gives the recording its first point.
        fix(31.20000, 50, 2);
        main.findViewById(R.id.ivRoute1).performClick(); // start
        services();
        fix(31.20002, 52, 2);                             // 2.2 m a step
        fix(31.20004, 55, 2);
        main.findViewById(R.id.ivRoute1).performClick(); // pause
        services();
        fix(31.20007, 60, 2);                             // not counted while paused
        main.findViewById(R.id.ivRoute1).performClick(); // resume
        services();
        fix(31.20008, 60, 2);                             // a new start after the pause
        fix(31.20010, 61, 3);
        main.findViewById(R.id.ivRoute2).performClick(); // stop
        // The save screen: name, description, and the second route type.
        answer(rec, (Activity save) -> {
            ((EditText) save.findViewById(R.id.etRouteName)).setText("Evening walk");
            ((EditText) save.findViewById(R.id.etRouteDesc)).setText("by the lake");
            ((Spinner) save.findViewById(R.id.spRouteType)).setSelection(1);
            idle();
            save.findViewById(R.id.btnSave).performClick();
        });
        MyRouteBean route = backToList();
        assertEquals("Evening walk", route.getRouteName());
        assertEquals("by the lake", route.getRouteDesc());
        // Spinner position 1 is stored as type 502.
        assertEquals(502, route.getRouteType());
        // 0.00002 degrees of latitude is about 2.22 m. The two steps before the pause and the one
        // after the resume give 6.67 m, while the moves to and from the paused position add
        // nothing.
        assertEquals(6.67, route.getDistance(), 0.01);
        // The duration is over a second but shorter than the test itself has run.
        assertTrue(route.getDuration() > 1000 && route.getDuration() < System.currentTimeMillis() - since);
        assertEquals(3, (int) db(db -> db.getLatLngsById(route.getLid()).size()));
    }

    @Test
    public void aWalkStoppedWhilePausedLeavesThePauseOutOfItsDuration() throws Exception {
        MainActivity3 main = openRecorder();
        fix(31.19000, 50, 2);
        long started = System.currentTimeMillis();
        main.findViewById(R.id.ivRoute1).performClick(); // start
        services();
        fix(31.19002, 52, 2);
        fix(31.19004, 55, 2);
        main.findViewById(R.id.ivRoute1).performClick(); // pause
        long paused = System.currentTimeMillis();
        services();
        Thread.sleep(4000);                               // a rest, then stop without resuming
        main.findViewById(R.id.ivRoute2).performClick();
        answer(rec, (Activity save) -> {
            ((EditText) save.findViewById(R.id.etRouteName)).setText("Rest at the end");
            save.findViewById(R.id.btnSave).performClick();
        });
        long duration = backToList().getDuration();
        // The 4 s rest after the pause is left out of the duration, and one second of slack covers
        // rounding to whole seconds.
        assertTrue(duration + " ms of " + (paused - started), duration > 0 && duration < paused - started + 1000);
    }

    @Test
    public void showsTheLiveStatusWhileRecording() throws Exception {
        MainActivity3 main = openRecorder();
        fix(31.21000, 50, 2);
        main.findViewById(R.id.ivRoute1).performClick();
        services();
        // Speeds are given in m/s. The view shows the last one in km/h.
        fix(31.21010, 52, 1.5f);
        long t = fix(31.21020, 57, 2.5f);
        assertEquals(View.VISIBLE, main.findViewById(R.id.tlPosition).getVisibility());
        assertEquals(time(t), text(main, R.id.tvGpsTime));
        assertEquals("9.0", text(main, R.id.tvGpsSpeed)); // 2.5 m/s
        assertEquals("~57", text(main, R.id.tvAltitude));
        // Two steps of 0.0001 degrees, about 11.1 m each, give 22 m.
        assertEquals("22", text(main, R.id.tvDistance));
        assertEquals("m", text(main, R.id.tvDistanceUnit));
        assertTrue(text(main, R.id.tvDuration), text(main, R.id.tvDuration).matches("00:00:(0[1-9]|[1-5]\\d)"));
        // The average comes over the maximum, and the maximum is 9 km/h, from 2.5 m/s times 3.6.
        assertTrue(text(main, R.id.tvAvgMaxSpeed), text(main, R.id.tvAvgMaxSpeed).matches("[1-9]\\d*/9"));
    }

    @Test
    public void speaksTheProgressAtTheIntervalSet() throws Exception {
        // Lets the shadow speech engine accept the default locale, so the recorder's voice can
        // start.
        ShadowTextToSpeech.addLanguageAvailability(Locale.getDefault());
        MainActivity3 main = openRecorder();
        main.findViewById(R.id.ivSetting).performClick();
        Activity settings = open(rec, R.id.tvSetting);
        ListView prefs = settings.findViewById(android.R.id.list);
        // Finds the voice frequency row by its key and taps it to open its list.
        for (int i = 0; i < prefs.getCount(); i++) {
            Object item = prefs.getItemAtPosition(i);
            if (item instanceof Preference && "pref_voice_frequency".equals(((Preference) item).getKey())) {
                prefs.performItemClick(null, i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));   // the dialog is drawn
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);  // every 0.5 km
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Returns to the recorder, which picks up the new interval.
        back();
        fix(31.2200, 50, 2);
        main.findViewById(R.id.ivRoute1).performClick();
        services();
        // Each 0.0018 degree step is about 200 m. By 600 m there have been two utterances, and the
        // second gives the distance in metres.
        fix(31.2218, 50, 2);                     // 200 m
        assertEquals(1, said.size());
        fix(31.2236, 50, 2);                     // 400 m
        fix(31.2254, 50, 2);                     // 600 m
        assertEquals(2, said.size());
        assertTrue(said.get(1), said.get(1).contains("Distance 600m."));
    }

    @Test
    public void mapOptionsFromTheMenu() throws Exception {
        MainActivity3 main = openRecorder();
        // Bearing 90 at walking speed. While align is on, the map turns with the bearing.
        fixAt(31.2300, 90, System.currentTimeMillis());
        placeMarker("Gate", 0);
        main.findViewById(R.id.ivSetting).performClick();
        main.findViewById(R.id.rbMapTypeSatellite).performClick();
        assertEquals(BaiduMap.MAP_TYPE_SATELLITE, main.bMap.getMapType());
        main.findViewById(R.id.cbxMapModeTraffic).performClick();
        assertTrue(GP.getPref(main, "pref_is_traffic", false));
        main.findViewById(R.id.tvShowZoomButton).performClick();
        assertTrue(GP.getPref(main, "pref_show_zoom_button", false));
        assertEquals(90f, main.bMap.getMapStatus().rotate, 0.1);   // aligned with the bearing
        main.findViewById(R.id.ivSetting).performClick();
        main.findViewById(R.id.cbxAlignBearing).performClick();
        assertEquals(0f, main.bMap.getMapStatus().rotate, 0.1);
        // The locate button stays hidden while the map keeps itself centred.
        assertEquals(View.GONE, main.findViewById(R.id.ivLocating).getVisibility());
        main.findViewById(R.id.cbxAlwaysCenter).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.ivLocating).getVisibility());
        // With always-centre off, a new position leaves the map's target where it was until the
        // locate button is tapped.
        fixAt(31.2400, 90, System.currentTimeMillis());
        assertEquals(31.2300, main.bMap.getMapStatus().target.latitude, 0.0001);   // stays
        main.findViewById(R.id.ivLocating).performClick();
        assertEquals(31.2400, main.bMap.getMapStatus().target.latitude, 0.0001);
        main.findViewById(R.id.ivSetting).performClick();
        // Clearing the map removes the markers from view, but the stored marker stays in the
        // database.
        main.findViewById(R.id.tvClearMap).performClick();
        idle();
        assertEquals(0, markers(main).size());
        assertEquals(1, (int) db(db -> db.getMarkersOfMyRoute(since, Long.MAX_VALUE).size()));
    }

    @Test
    public void placesNamesRenamesAndDeletesAMarker() throws Exception {
        MainActivity3 main = openRecorder();
        fixAt(31.2500, 0, System.currentTimeMillis());
        placeMarker("Bench", 0);
        placeMarker("Kiosk", 100); // a tap elsewhere: the bench stays where it was saved
        List<MarkerBean> saved = db(db -> db.getMarkersOfMyRoute(since, Long.MAX_VALUE));
        List<Marker> shown = markers(main);
        // saved and shown are both in creation order, and colour 2 is the one placeMarker picks.
        assertEquals("Bench", saved.get(0).getTitle());
        assertEquals(2, saved.get(0).getColor());
        assertEquals(31.2500, shown.get(0).getPosition().latitude, 1e-6);
        for (int i = 0; i < 2; i++) {
            assertEquals(saved.get(i).getTitle(), shown.get(i).getTitle());
            assertEquals(saved.get(i).getLatitude(), shown.get(i).getPosition().latitude, 1e-6);
        }
        // The kiosk was tapped 100 px below the centre, so it lies south of the bench.
        assertTrue(saved.get(1).getLatitude() < 31.2500);
        Marker marker = shown.get(0);
        // Edit renames the marker to "Old bench" and picks colour 4. Both the database row and the
        // map marker change.
        infoWindow(marker, lp -> {
            lp.findViewById(R.id.llEdit).performClick();
            ((EditText) lp.findViewById(R.id.etName)).setText("Old bench");
            ((ViewGroup) lp.findViewById(R.id.llMarkerColor)).getChildAt(4).performClick();
            lp.findViewById(R.id.btnConfirm).performClick();
        });
        MarkerBean bench = db(db -> db.getMarkersOfMyRoute(since, Long.MAX_VALUE).get(0));
        assertEquals("Old bench", bench.getTitle());
        assertEquals(4, bench.getColor());
        assertEquals("Old bench", marker.getTitle());
        // Each marker is deleted through its own info window.
        for (Marker m : shown) {
            infoWindow(m, lp -> {
                lp.findViewById(R.id.llDelete).performClick();
                lp.findViewById(R.id.btnConfirm).performClick();
            });
        }
        assertEquals(0, (int) db(db -> db.getMarkersOfMyRoute(since, Long.MAX_VALUE).size()));
        assertEquals(0, markers(main).size());
    }

    @Test
    public void plansDirections() throws Exception {
        MainActivity3 main = openRecorder();
        fixAt(31.2600, 0, System.currentTimeMillis());
        // Adds a saved address and records the count, to check later that planning added no other
        // address.
        int addresses = db(db -> { db.insertAddress("Shanghai", "People's Square"); return db.getAddresses().size(); });
        main.findViewById(R.id.ivSetting).performClick();
        main.findViewById(R.id.tvRoutePlanning).performClick();
        answer(rec, (Activity rp) -> {
            // With the From field focused, tapping the first saved address fills that field.
            rp.findViewById(R.id.etDirectionFrom).requestFocus();
            ((ListView) rp.findViewById(R.id.lvAddress)).performItemClick(null, 0, 0);
            assertEquals("People's Square", text(rp, R.id.etDirectionFrom));
            ((EditText) rp.findViewById(R.id.etCityTo)).setText("Shanghai");
            ((EditText) rp.findViewById(R.id.etDirectionTo)).setText("Yu Garden");
            shadowOf(rp).clickMenuItem(R.id.miConfirm);
        });
        // The directions search finds no result here and says so in a toast. The saved address
        // count stays the same.
        assertEquals("抱歉，未找到结果", ShadowToast.getTextOfLatestToast());
        assertEquals(addresses, (int) db(db -> db.getAddresses().size()));

        placeMarker("Kiosk", -100);
        placeMarker("Bench", 200); // the map is centred on the kiosk now
        // markers() keeps creation order, so the kiosk comes first and the bench second.
        Marker kiosk = markers(main).get(0), bench = markers(main).get(1);
        // Navigating to the bench by bike draws a polyline from the current position to the bench.
        infoWindow(bench, lp -> {
            lp.findViewById(R.id.llNavigate).performClick();
            lp.findViewById(R.id.ivBike).performClick();
            lp.findViewById(R.id.btnConfirm).performClick();
        });
        Polyline line = null;
        for (Overlay o : main.bMap.getOverlays()) if (o instanceof Polyline) line = (Polyline) o;
        assertEquals(31.2600, line.getPoints().get(0).latitude, 1e-6);
        assertEquals(bench.getPosition().latitude, line.getPoints().get(1).latitude, 1e-6);
        infoWindow(kiosk, lp -> { // a marker's window still opens after the directions
            lp.findViewById(R.id.llDelete).performClick();
            lp.findViewById(R.id.btnConfirm).performClick();
        });
        // Only the bench is left.
        assertEquals(Arrays.asList(bench), markers(main));
    }

    @Test
    public void takesAPhotoAndPinsIt() throws Exception {
        // the device's camera folder, under its external storage as on a phone
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        new File(dcim, "Camera").mkdirs();
        // The provider is kept so that its database can be closed at the end.
        Media media = Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        // A camera activity that resolves, so ACTION_IMAGE_CAPTURE can be started.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "camera.Shoot";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        MainActivity3 main = openRecorder();
        fixAt(31.2700, 0, System.currentTimeMillis());
        int before = main.bMap.getOverlays().size();
        main.findViewById(R.id.ivSetting).performClick();
        main.findViewById(R.id.tvTakePhoto).performClick();
        ShadowActivity.IntentForResult shot = shadowOf(main).getNextStartedActivityForResult();
        // The capture is started for a result with request code 108.
        assertEquals(108, shot.requestCode);
        Uri out = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output URI uses the app's ".provider" authority.
        assertEquals(main.getPackageName() + ".provider", out.getAuthority());
        // the camera writes where the uri points: the provider's root "external" is the external storage
        File photo = new File(Environment.getExternalStorageDirectory(), out.getPath().replaceFirst("^/external/", ""));
        try (OutputStream o = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
        ShadowMediaStore.setStubBitmapForThumbnails(BitmapFactory.decodeFile(photo.getPath())); // the device's thumbnail
        // Order as on a device: the recorder stops while the camera is in front, then restarts,
        // receives the result, and resumes.
        rec.pause().stop();
        services();
        rec.restart();
        shadowOf(main).receiveResult(shot.intent, Activity.RESULT_OK, null);
        rec.resume();
        idle();
        services();
        try (Cursor c = main.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            String path = c.getString(c.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
            assertEquals(photo.getPath(), path);
            // The photo was entered in the media store under DCIM/Camera, with a name that starts
            // with IMG_.
            assertTrue(path, path.startsWith(dcim + "/Camera/IMG_"));
        }
        List<Overlay> shown = main.bMap.getOverlays();
        assertEquals(before + 1, shown.size());
        // One new overlay, a marker at the current position.
        assertEquals(31.2700, ((Marker) shown.get(before)).getPosition().latitude, 1e-6);
        // Closes the database that the provider opened for this test.
        media.db.close();
    }

    @Test
    public void sendsTheLocation() throws Exception {
        MainActivity3 main = openRecorder();
        main.findViewById(R.id.ivSetting).performClick();
        Activity send = open(rec, R.id.tvSendLocation);
        // A time on a whole second, since the message carries it as given.
        long t = System.currentTimeMillis() / 1000 * 1000;
        fixAt(31.28, 0, t);
        assertTrue(text(send, R.id.tvGpsHint), text(send, R.id.tvGpsHint).startsWith("Location found:"));
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.forLanguageTag("zh-Hans-CN")); // simplified Chinese, as recent Android gives it
        try {
            // Confirm is pressed while the default locale is zh-Hans-CN, so the message gets
            // hl=cn.
            shadowOf(send).clickMenuItem(R.id.miConfirm);
        } finally {
            Locale.setDefault(before);
        }
        Intent chooser = shadowOf(send).getNextStartedActivity();
        // The share goes through a chooser, and the text sits in the chooser's EXTRA_INTENT.
        String msg = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(msg, msg.contains("http://www.location-share.example/pt.html?ll=31.28,121.47&t=" + t + "&a=5&hl=cn"));
    }

    @Test
    public void sendLocationStepsItsWaitingHintOnceASecondAfterAPauseToo() throws Exception {
        MainActivity3 main = openRecorder();
        main.findViewById(R.id.ivSetting).performClick();
        Activity send = open(rec, R.id.tvSendLocation);
        // Before any position has arrived, the hint shows its first waiting text.
        assertEquals(send.getString(R.string.waitForLocation0), text(send, R.id.tvGpsHint));
        top.pause();                                                       // e.g. the screen off and on
        services();
        top.resume();
        services();
        // After the pause and resume, the hint has moved one step, and a second later it has moved
        // one more, so it steps once per second.
        assertEquals(send.getString(R.string.waitForLocation1), text(send, R.id.tvGpsHint));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(send.getString(R.string.waitForLocation2), text(send, R.id.tvGpsHint));
    }

    // ---- the rules the jobs rest on ----

    @Test
    public void keepsNoRouteWithoutPositionsOrWhenDiscarded() throws Exception {
        MainActivity3 main = openRecorder();
        main.findViewById(R.id.ivRoute1).performClick();
        services();
        // ROUTE_ID holds the id of the route that is being recorded, and is read right after the
        // start.
        long empty = GP.getPref(main, "ROUTE_ID", -1L);
        main.findViewById(R.id.ivRoute2).performClick();
        answer(rec, (Activity save) -> save.findViewById(R.id.btnSave).performClick());
        // Saving a route that has no points fails with this toast, and no row is kept.
        assertEquals(main.getString(R.string.noPoints_saveRouteFailed), toast());
        assertNull(db(db -> db.getMyRouteById(empty)));

        fix(31.30000, 50, 2);
        main.findViewById(R.id.ivRoute1).performClick();
        services();
        long discarded = GP.getPref(main, "ROUTE_ID", -1L);
        fix(31.30002, 50, 2);
        main.findViewById(R.id.ivRoute2).performClick();
        answer(rec, (Activity save) -> save.findViewById(R.id.btnDiscard).performClick());
        // Discard removes the route row and hides the stop button.
        assertNull(db(db -> db.getMyRouteById(discarded)));
        assertEquals(View.GONE, main.findViewById(R.id.ivRoute2).getVisibility());
        backToList();
        // No route made by this test is in the list.
        for (MyRouteBean r : MyApplication.listMyRoutesSearched) assertTrue(r.getBeginTime() < since);
    }

    @Test
    public void aRecordingOutlivesTheRecorderScreen() throws Exception {
        MainActivity3 main = openRecorder();
        fix(31.29000, 50, 2);
        main.findViewById(R.id.ivRoute1).performClick();
        services();
        fix(31.29002, 50, 2);
        fix(31.29004, 50, 2);
        main.findViewById(R.id.ivRoute1).performClick(); // pause, then leave the recorder
        backToList();
        // Reopened from the list, the recording is still paused: the stop button shows and
        // ivRoute1 has the record drawable.
        main = fromList();
        assertEquals(View.VISIBLE, main.findViewById(R.id.ivRoute2).getVisibility());
        assertEquals(R.drawable.red_circle_record, shadowOf(((ImageView) main.findViewById(R.id.ivRoute1)).getDrawable()).getCreatedFromResId());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Polyline line = null;
        for (Overlay o : main.bMap.getOverlays()) if (o instanceof Polyline) line = (Polyline) o;
        assertEquals(2, line.getPoints().size());          // the walk so far, from the stored fixes
        main.findViewById(R.id.ivRoute1).performClick(); // resume
        services();
        fix(31.29006, 50, 2);
        fix(31.29008, 50, 2);
        main.findViewById(R.id.ivRoute2).performClick();
        answer(rec, (Activity save) -> save.findViewById(R.id.btnSave).performClick());
        MyRouteBean route = backToList();
        // An unnamed route gets a name that begins with routeNameBeginFrom.
        assertTrue(route.getRouteName(), route.getRouteName().startsWith(main.getString(R.string.routeNameBeginFrom)));
        // Three steps of 0.00002 degrees, as in recordsAWalkAndSavesIt. The first position after
        // the resume is a new start and adds nothing.
        assertEquals(6.67, route.getDistance(), 0.01);
        assertEquals(3, (int) db(db -> db.getLatLngsById(route.getLid()).size()));
    }

    @Test
    public void theServiceCountsOnlyPlausibleSteps() throws Exception {
        MainActivity3 main = openRecorder();
        // A base time on a whole second, one minute back.
        long t = System.currentTimeMillis() / 1000 * 1000 - 60000;
        deliver(31.31000, 50, 1, 0, t);
        main.findViewById(R.id.ivRoute1).performClick();
        services();
        deliver(31.31001, 50, 1, 0, t + 1000);            // 1.1 m, under the 2 m step: waits
        assertEquals("0", text(main, R.id.tvDistance));
        assertEquals(time(t), text(main, R.id.tvGpsTime));
        deliver(31.31002, 50, 1, 0, t + 2000);            // 2.2 m from the last counted fix
        assertEquals("2", text(main, R.id.tvDistance));
        deliver(31.32000, 50, 300, 0, t + 3000);          // 1080 km/h
        deliver(31.32000, 50, 1, 0, t - 2 * 86400000L);   // two days old
        // Neither of the last two was counted, and the time shown stays at the last accepted
        // position.
        assertEquals("2", text(main, R.id.tvDistance));
        assertEquals(time(t + 2000), text(main, R.id.tvGpsTime));
    }

    @Test
    public void aMarkerNotSavedLeavesNothing() throws Exception {
        MainActivity3 main = openRecorder();
        fixAt(31.3200, 0, System.currentTimeMillis());
        int shown = main.bMap.getOverlays().size();
        // Tapping the map adds a pending marker overlay. Cancel removes it and brings back the
        // recording buttons.
        main.findViewById(R.id.bmap).performClick();
        assertEquals(shown + 1, main.bMap.getOverlays().size());
        main.findViewById(R.id.ivCancelMarker).performClick();
        assertEquals(shown, main.bMap.getOverlays().size());
        assertEquals(View.VISIBLE, main.findViewById(R.id.llRecordingButtons).getVisibility());
        main.findViewById(R.id.bmap).performClick();
        // Save opens the marker screen. Cancelling there also leaves no overlay and no database
        // row.
        main.findViewById(R.id.ivSaveMarker).performClick();
        answer(rec, (Activity lp) -> lp.findViewById(R.id.btnCancel).performClick());
        assertEquals(shown, main.bMap.getOverlays().size());
        assertEquals(0, (int) db(db -> db.getMarkersOfMyRoute(since, Long.MAX_VALUE).size()));
    }

    @Test
    public void directionsNeedADestinationAndAFix() throws Exception {
        MainActivity3 main = openRecorder();                // no fix yet
        main.findViewById(R.id.ivSetting).performClick();
        main.findViewById(R.id.tvRoutePlanning).performClick();
        String noLocation = main.getString(R.string.no_location2);
        answer(rec, (Activity rp) -> {
            // With no destination and no position, the first confirm shows no_location2 and the
            // screen stays open. The second confirm shows no toast inside this screen.
            shadowOf(rp).clickMenuItem(R.id.miConfirm);
            assertEquals(noLocation, ShadowToast.getTextOfLatestToast());
            assertTrue(!rp.isFinishing());
            ((EditText) rp.findViewById(R.id.etDirectionTo)).setText("Yu Garden");
            shadowOf(rp).clickMenuItem(R.id.miConfirm);
            assertEquals(1, ShadowToast.shownToastCount());
        });
        // Back on the recorder, the same toast appears, and with no position no route line is
        // drawn.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(noLocation, ShadowToast.getTextOfLatestToast());
        for (Overlay o : main.bMap.getOverlays()) assertTrue(!(o instanceof Polyline));
    }

    @Test
    public void theRecordedPointsReadBackWhereTheDeviceWritesADecimalComma() {
        Context c = RuntimeEnvironment.getApplication();
        Locale before = Locale.getDefault();
        // The German default locale writes decimals with a comma, and the points must still read
        // back.
        Locale.setDefault(Locale.GERMANY);
        try {
            // LatLngsString holds static state, so it is cleared before the check and again after
            // it.
            LatLngsString.clear(c);
            LatLngsString.addLatLng(c, new double[]{31.2345}, new double[]{121.4712});
            LatLngsString.addLatLng(c, new double[]{31.2350}, new double[]{121.4720});
            List<com.baidu.mapapi.model.LatLng> points = LatLngsString.getLatLngs();
            assertEquals(2, points.size());
            assertEquals(31.2350, points.get(1).latitude, 1e-4);
            assertEquals(121.4720, points.get(1).longitude, 1e-4);
        } finally {
            Locale.setDefault(before);
            LatLngsString.clear(c);
        }
    }

    @Test
    public void aMarkerNamedWithQuotesBackslashAndLineBreakComesBackInTheMarkersJson() {
        // Quotes, a backslash and a line break, each of which needs escaping in JSON.
        String name = "Bench \"Lakeview\" C:\\north\nby the gate";
        db(db -> db.saveMarker(System.currentTimeMillis(), 31.33, 121.47, name, 2));
        com.alibaba.fastjson.JSONObject markers = com.alibaba.fastjson.JSON.parseObject(db(db -> db.getMarkers(since, Long.MAX_VALUE)));
        // The title comes back under key d in the first item of the data array.
        assertEquals(name, markers.getJSONArray("data").getJSONObject(0).getString("d"));
    }

    // ---- the user's steps ----

    /** The app's start, with the location permission granted, and the recorder opened from the list. */
    private MainActivity3 openRecorder() throws Exception {
        // The location permission is granted before start, so the recorder can use the location
        // manager.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        list = startApp();
        return fromList();
    }

    /** My routes' floating button opens the recorder. */
    private MainActivity3 fromList() {
        list.get().findViewById(R.id.fab1).performClick();
        // The list is paused and stopped, as it is when the recorder covers it.
        list.pause().stop();
        rec = next(list.get());
        // The recorder may have started BPS, and services runs it.
        services();
        return rec.get();
    }

    /** Back from the recorder to the list, which shows My routes again; returns the newest route, if any. */
    private MyRouteBean backToList() {
        // The recorder is destroyed and BPS has its turn before the list restarts and reloads its
        // routes.
        rec.pause().stop().destroy();
        services();
        list.restart().resume();
        idle();
        // The list is newest first, so index 0 is the route just saved.
        return MyApplication.listMyRoutesSearched.isEmpty() ? null : MyApplication.listMyRoutesSearched.get(0);
    }

    /** A tap on the map `below` px under its centre, then the save button and the marker's name and colour (blue). */
    private void placeMarker(String name, int below) throws Exception {
        // The screen point of the map's centre, taken from the projection.
        Point p = rec.get().bMap.getProjection().toScreenLocation(rec.get().bMap.getMapStatus().target);
        tap(p.x, p.y + below);
        rec.get().findViewById(R.id.ivSaveMarker).performClick();
        answer(rec, (Activity lp) -> {
            ((EditText) lp.findViewById(R.id.etName)).setText(name);
            ((ViewGroup) lp.findViewById(R.id.llMarkerColor)).getChildAt(2).performClick();
            lp.findViewById(R.id.btnConfirm).performClick();
        });
    }

    /** A tap on the marker, then on its info window, and the user's choice in the screen that opens. */
    private void infoWindow(Marker marker, Consumer<Activity> user) throws Exception {
        // After the tap on the marker, the map's last child view is taken as its info window and
        // clicked.
        Point p = rec.get().bMap.getProjection().toScreenLocation(marker.getPosition());
        tap(p.x, p.y);
        MapView map = rec.get().findViewById(R.id.bmap);
        map.getChildAt(map.getChildCount() - 1).performClick();
        answer(rec, user);
    }

    /** A finger's tap on the map at view pixel (x, y). */
    private void tap(int x, int y) {
        MapView map = rec.get().findViewById(R.id.bmap);
        long now = SystemClock.uptimeMillis();
        map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down and up at the same point 50 ms apart, so the map sees a tap rather than a drag.
        map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Taps the view of `from` that starts another screen, and returns that screen. */
    private Activity open(ActivityController<? extends Activity> from, int viewId) {
        // Order as on a device: the caller pauses, the new screen is taken and set up, then the
        // caller stops. services runs in between for BPS.
        from.get().findViewById(viewId).performClick();
        from.pause();
        services();
        top = next(from.get());
        from.stop();
        services();
        return top.get();
    }

    /** Back from the screen `open` showed to the recorder. */
    private void back() {
        // The top screen pauses, the recorder restarts and resumes, and only then is the top
        // screen stopped and destroyed.
        top.pause();
        services();
        rec.restart().resume();
        top.stop().destroy();
        idle();
        services();
    }

    /** Opens the screen `from` started for a result, lets the user act on it, and hands its result back. */
    @SuppressWarnings("unchecked")
    private <T extends Activity> void answer(ActivityController<? extends Activity> from, Consumer<T> user) throws Exception {
        ShadowActivity.IntentForResult started = shadowOf(from.get()).getNextStartedActivityForResult();
        // The class comes from the started intent, so one helper can serve every screen that is
        // started for a result.
        Class<T> c = (Class<T>) Class.forName(started.intent.getComponent().getClassName());
        from.pause();
        services();
        ActivityController<T> screen = Robolectric.buildActivity(c, started.intent).setup();
        idle();
        user.accept(screen.get());
        idle();
        // The screen's result code and intent reach the caller before it resumes, as on a device.
        shadowOf(from.get()).receiveResult(started.intent, shadowOf(screen.get()).getResultCode(), shadowOf(screen.get()).getResultIntent());
        from.resume();
        screen.pause().stop().destroy();
        idle();
        services();
    }

    /** A GPS fix (speed in m/s) as the next clock second begins (fix times have whole seconds); returns its time. */
    private long fix(double lat, double alt, float speed) throws InterruptedException {
        // Sleeps to 5 ms past the next whole second. For example, at 12.300 s it sleeps 705 ms, to
        // 13.005 s, so each position gets its own whole-second time.
        Thread.sleep(1005 - System.currentTimeMillis() % 1000);
        long time = System.currentTimeMillis();
        deliver(lat, alt, speed, 0, time);
        return time;
    }

    /** A GPS fix at walking speed with the given bearing, taken at `time`. */
    private void fixAt(double lat, float bearing, long time) {
        deliver(lat, 50, 1.2f, bearing, time);
    }

    /** Android's location manager gets the fix; then a scan span passes on the main looper. */
    private void deliver(double lat, double alt, float speed, float bearing, long time) {
        Location loc = new Location(LocationManager.GPS_PROVIDER);
        loc.setLatitude(lat);
        loc.setLongitude(121.47);
        loc.setAltitude(alt);
        loc.setSpeed(speed);
        loc.setBearing(bearing);
        loc.setAccuracy(5);
        loc.setTime(time);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(loc);
        // Ten seconds of main-looper time let any scan interval pass, so the app handles the
        // position.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        services();
    }

    /**
     * The system's part: runs the location service with each intent the app started it with, and plays the speech
     * engine (each new TextToSpeech gets its init, and what it then speaks is heard).
     */
    private void services() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // One BPS instance takes each start command. Once it has stopped itself it is
            // destroyed, and the next intent builds a new one.
            if (bps == null) bps = Robolectric.buildService(BPS.class, intent).create();
            bps.withIntent(intent).startCommand(0, 1);
            if (shadowOf(bps.get()).isStoppedBySelf()) {
                bps.destroy();
                bps = null;
            }
        }
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Only a new speech instance is initialised, and its last spoken text is recorded.
        if (tts != null && tts != lastTts) {
            lastTts = tts;
            shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
            said.add(shadowOf(tts).getLastSpokenText());
        }
        idle();
    }

    /** The app's markers on the map (not photos, arrows or route ends). */
    private static List<Marker> markers(MainActivity3 main) {
        List<Marker> out = new ArrayList<>();
        for (Overlay o : main.bMap.getOverlays()) {
            // The app's own markers carry extra info with bundle_marker_type set to "marker".
            if (o instanceof Marker && o.getExtraInfo() != null && "marker".equals(o.getExtraInfo().getString("bundle_marker_type"))) {
                out.add((Marker) o);
            }
        }
        return out;
    }

    private static String time(long t) {
        // HH:mm:ss in the default time zone, the form the GPS time view is compared with.
        return new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date(t));
    }

    /** The text of the latest toast, also of the app's own toast view. */
    private static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        // The app's own toast view holds its text in tvToast, while a plain toast has no view.
        return toast.getView() == null ? ShadowToast.getTextOfLatestToast() : ((TextView) toast.getView().findViewById(R.id.tvToast)).getText().toString();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static <T> T db(Function<MyDatabaseAdapter, T> query) {
        // Each query opens its own adapter and closes it even if the query throws.
        MyDatabaseAdapter db = new MyDatabaseAdapter(RuntimeEnvironment.getApplication());
        db.open();
        try {
            return query.apply(db);
        } finally {
            db.close();
        }
    }
}
