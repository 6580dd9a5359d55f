package com.obvarex.android.chinawalking;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.widget.TextView;

import com.obvarex.android.chinarouteslibrary.bean.LocationBean;
import com.obvarex.android.chinarouteslibrary.bean.MarkerBean;
import com.obvarex.android.chinarouteslibrary.bean.MyRouteBean;
import com.obvarex.android.chinawalking.entrance.RouteListActivity;
import com.obvarex.android.chinawalking.io.util.FileUtils;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/** Import of GPX, KML and KMZ files, export to Google Drive, and the Drive sync and restore. */
public class ImportTest extends AppTest {
    /**
     * Every fixture time is an offset from this instant, in milliseconds; it is the same start
     * that AppTest.gpx uses in seconds.
     */
    private static final long BEGIN = 1777622400000L; // 2026-05-01 08:00 UTC

    /** Two waypoints, then a track whose last point has no elevation; 111 m a minute is 6.66 km/h. */
    private static final String WALK = "<?xml version=\"1.0\"?><gpx version=\"1.1\" xmlns=\"http://www.topografix.com/GPX/1/1\">"
            + "<wpt lat=\"39.9005\" lon=\"116.4\"><time>" + t(30) + "</time><name>Tea</name><desc>Green tea</desc></wpt>"
            + "<wpt lat=\"39.902\" lon=\"116.4\"><time>" + t(90) + "</time><name>Summit</name></wpt>"
            + "<trk><name>Morning walk</name><desc>Along the river</desc><trkseg>"
            + "<trkpt lat=\"39.9\" lon=\"116.4\"><ele>50</ele><time>" + t(0) + "</time></trkpt>"
            + "<trkpt lat=\"39.901\" lon=\"116.4\"><ele>52</ele><time>" + t(60) + "</time></trkpt>"
            + "<trkpt lat=\"39.902\" lon=\"116.4\"><time>" + t(120) + "</time></trkpt></trkseg></trk></gpx>";

    /**
     * Gives the ISO-8601 UTC text that GPX and KML time elements take; fractions are kept to the
     * millisecond, so t(120.5) is half a second after t(120).
     */
    private static String t(double seconds) {
        return Instant.ofEpochMilli(BEGIN + (long) (seconds * 1000)).toString();
    }

    /** A KML track as other apps write it (times, then "lng lat [alt]"), and one waypoint. */
    private static String kml(String name, int start, String extraPoint) {
        // Times come first, then coordinates in "lng lat alt" order, and the third coordinate has
        // no altitude; a non-null extraPoint adds a fourth point 0.5 s after the third, and the
        // waypoint sits 30 s after start.
        return "<?xml version=\"1.0\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\">"
                + "<Document><name>" + name + "</name><Placemark><name>" + name + "</name><description>Up the hill</description>"
                + "<ExtendedData><Data name=\"type\"><value>502</value></Data></ExtendedData><gx:MultiTrack><gx:Track>"
                + "<when>" + t(start) + "</when><when>" + t(start + 60) + "</when><when>" + t(start + 120) + "</when>"
                + (extraPoint == null ? "" : "<when>" + t(start + 120.5) + "</when>")
                + "<gx:coord>116.4 39.9 50</gx:coord><gx:coord>116.4 39.901 60</gx:coord><gx:coord>116.4 39.902</gx:coord>"
                + (extraPoint == null ? "" : "<gx:coord>" + extraPoint + "</gx:coord>") + "</gx:Track></gx:MultiTrack></Placemark>"
                + "<Placemark><name>Gate</name><description>East</description><TimeStamp><when>" + t(start + 30) + "</when></TimeStamp>"
                + "<styleUrl>#waypoint</styleUrl><Point><coordinates>116.4,39.9005,0</coordinates></Point></Placemark></Document></kml>";
    }

    /**
     * Track points are 0.001 degrees of latitude apart, about 111 m, and 60 s apart, so both legs
     * give 6.66 km/h and 222 m in all; the first position has speed -1.0 because it has no
     * predecessor.
     */
    @Test
    public void importsAGpxFileWithItsTrackAndWaypoints() throws Exception {
        RouteListActivity list = (RouteListActivity) startApp().get();
        MyRouteBean route = pick(list, write(list, "walk.gpx", WALK.getBytes(UTF_8)), "Morning walk");
        assertTrue(texts(list.myRouteListFragment.getListView()).contains("Morning walk"));
        assertEquals("Along the river", route.getRouteDesc());
        assertEquals(BEGIN + 120000, route.getEndTime());
        assertEquals(222, route.getDistance(), 1);
        assertEquals(6.66, route.getMaxSpeed(), 0.01); // km/h
        assertEquals(6.66, route.getAverageSpeed(), 0.01);
        // The point without an elevation reads back as -9999, speeds print rounded to 6.7, and
        // each marker's time is given in seconds after the route's begin.
        assertEquals("50/-1.0 52/6.7 -9999/6.7 Tea(Green tea)@30 Summit@90", points(list, route));
    }

    @Test
    public void importsAKmlFile() throws Exception {
        RouteListActivity list = (RouteListActivity) startApp().get();
        MyRouteBean route = pick(list, write(list, "hill.kml", kml("Hill loop", 0, null).getBytes(UTF_8)), "Hill loop");
        // The value comes from the Placemark's ExtendedData "type" entry that kml() writes.
        assertEquals(502, route.getRouteType());
        assertEquals(BEGIN, route.getBeginTime());
        assertEquals(BEGIN + 120000, route.getEndTime());
        assertEquals(6.66, route.getMaxSpeed(), 0.01);
        // Gate is written at start+30, so with start 0 it prints as @30.
        assertEquals("50/-1.0 60/6.7 -9999/6.7 Gate(East)@30", points(list, route));
    }

    @Test
    public void importsAKmzFileWithItsPhotos() throws Exception {
        RouteListActivity list = (RouteListActivity) startApp().get();
        byte[] kmz = zip("doc.kml", kml("Hill loop", 0, null), "images/gate.jpg", "photo of the gate");
        MyRouteBean route = pick(list, write(list, "hill.kmz", kmz), "Hill loop");
        assertEquals("50/-1.0 60/6.7 -9999/6.7 Gate(East)@30", points(list, route));
        // The archive holds the photo under images/, but only its file name is used for the photo
        // folder.
        assertEquals("photo of the gate", read(new File(FileUtils.getPhotoDir(), "gate.jpg")));
    }

    @Test
    public void exportedFilesComeBackAsTheSameRoute() throws Exception {
        RouteListActivity list = (RouteListActivity) startApp().get();
        // The photo is taken 45 s into the walk, which runs from 0 to 120 s, so a KMZ export picks
        // it up.
        File photo = photo(mediaStore(), "view.jpg", BEGIN + 45000);
        String before = dump(list, pick(list, write(list, "walk.gpx", WALK.getBytes(UTF_8)), "Morning walk"));
        // Each format is exported, the tables are emptied, and the file is imported back; wiping
        // first makes the re-import the only source of the route.
        for (String type : new String[]{"KML", "KMZ", "GPX"}) {
            export(list, type, R.id.rbPhone);
            String path = GP.getExportPath(list, BEGIN, type.toLowerCase(Locale.US));
            if (type.equals("KMZ")) {
                // Only once the toast names the exported path is the photo deleted, so the later
                // KMZ import has to bring it back from the archive.
                waitFor(() -> ShadowToast.getLatestToast() != null && texts(ShadowToast.getLatestToast().getView()).contains(path));
                photo.delete();
            }
            wipe(list);
            // the route description does not travel: the GPX export writes none, the KML reader stores none
            assertEquals(type, before.replace("Along the river", ""),
                    dump(list, pick(list, new File(path), "Morning walk")));
        }
        // The KMZ round trip recreated the deleted photo with its original content.
        assertEquals("photo of view.jpg", read(photo));
    }

    @Test
    public void exportsARouteToGoogleDrive() throws Exception {
        RouteListActivity list = (RouteListActivity) startApp().get();
        pick(list, write(list, "walk.gpx", WALK.getBytes(UTF_8)), "Morning walk");
        // Drive titles are the route's begin time formatted with the app's file-name pattern, plus
        // the lowercase type.
        String name = new SimpleDateFormat(list.getString(R.string.gpx_file_name_format), Locale.getDefault()).format(new Date(BEGIN));
        String[][] types = {{"GPX", "text/xml"}, {"KML", "application/vnd.google-earth.kml+xml"}, {"KMZ", "application/vnd.google-earth.kmz"}};
        for (String[] type : types) {
            export(list, type[0], R.id.rbGoogleDrive);
            String title = name + "." + type[0].toLowerCase(Locale.US);
            waitFor(() -> id(list, title) != null && list.myDB.existsDriveId("DriveId:" + id(list, title)));
            Properties file = drive(list).get(id(list, title));
            assertEquals(type[1], file.getProperty("mimeType"));
            assertEquals(id(list, "chinaWalking"), file.getProperty("parentId"));
            byte[] data = Files.readAllBytes(new File(list.getFilesDir(), "gdrive-standin/" + id(list, title) + ".data").toPath());
            assertTrue(type[0].equals("KMZ") ? unzip(data).containsKey("doc.kml") : new String(data, UTF_8).contains("<name>Morning walk</name>"));
        }
        // Three uploads and the folder make four items, so the folder was reused by the second and
        // third exports.
        assertEquals(4, drive(list).size()); // one folder, made once
        assertEquals("root", drive(list).get(id(list, "chinaWalking")).getProperty("parentId"));
    }

    @Test
    public void syncsRoutesToDriveAndRestoresThem() throws Exception {
        ActivityController<? extends Activity> app = startApp();
        RouteListActivity list = (RouteListActivity) app.get();
        SQLiteDatabase media = mediaStore();
        // A restore before any sync finds no app folder on Drive.
        syncOrRestore(app, R.id.rbRestore, false, list.getString(R.string.no_chinawalking_folder)); // nothing synced yet
        pick(list, write(list, "walk.gpx", WALK.getBytes(UTF_8)), "Morning walk");
        pick(list, write(list, "lake.kml", kml("Lake loop", 1800, null).getBytes(UTF_8)), "Lake loop");
        String noTracks = list.getString(R.string.no_tracks_to_sync);
        // Pressing confirm twice on the same screen shows that a second sync right after the first
        // finds nothing left to send.
        syncOrRestore(app, R.id.rbSync, false, list.getString(R.string.sync_success, 2), noTracks); // then again on that screen
        syncOrRestore(app, R.id.rbSync, false, noTracks);
        pick(list, write(list, "hill.kml", kml("Hill loop", 3600, null).getBytes(UTF_8)), "Hill loop");
        // The hill route starts at 3600 s, so a photo at 3630 s falls 30 s into it.
        File photo = photo(media, "gate.jpg", BEGIN + 3630000);
        syncOrRestore(app, R.id.rbSync, true, list.getString(R.string.sync_success, 1)); // only the route not yet synced
        syncOrRestore(app, R.id.rbSync, false, noTracks);
        // Without photos, routes go up as "<name>.kml"; with photos, the hill route goes up as a
        // KMZ, giving three files plus the folder.
        assertEquals(4, drive(list).size()); // the folder and a file a route
        assertEquals("application/vnd.google-earth.kml+xml", drive(list).get(id(list, "Morning walk.kml")).getProperty("mimeType"));
        assertTrue(unzip(Files.readAllBytes(new File(list.getFilesDir(), "gdrive-standin/" + id(list, "Hill loop.kmz") + ".data").toPath()))
                .containsKey("images/gate.jpg"));
        // These dumps are taken before the wipe and are compared with the restored routes.
        String walk = dump(list, route("Morning walk"));
        String lake = dump(list, route("Lake loop"));
        String hill = dump(list, route("Hill loop"));

        // Every route on Drive is still in the database, so nothing is restored.
        syncOrRestore(app, R.id.rbRestore, false, list.getString(R.string.no_tracks_to_restore)); // all are here
        wipe(list);
        photo.delete();
        syncOrRestore(app, R.id.rbRestore, false, list.getString(R.string.restore_success, 3));
        // After the wipe, the restore brings back three routes, with no duplicates.
        assertEquals(3, list.myDB.getRoutesAndPhotos(10).size()); // each once
        assertEquals(walk.replace("Along the river", ""), dump(list, route("Morning walk"))); // the KML reader stores no description
        assertEquals(lake, dump(list, route("Lake loop")));
        assertEquals(hill, dump(list, route("Hill loop")));
        // The photo deleted from disk came back from the hill route's KMZ.
        assertEquals("photo of gate.jpg", read(photo));
    }

    @Test
    public void refusesWhatItCannotImport() throws Exception {
        RouteListActivity list = (RouteListActivity) startApp().get();
        // A .txt name is rejected before any parsing, and the message shows in the container right
        // after the looper runs.
        pick(list, write(list, "walk.txt", WALK.getBytes(UTF_8)), null);
        assertTrue(texts(list.findViewById(R.id.container)).contains(list.getString(R.string.import_file_type_error)));
        // A .gpx name with content that is not XML gets past the type check, and the error dialog
        // only appears after the parse runs, hence the wait.
        pick(list, write(list, "walk.gpx", "Morning walk; 39.9, 116.4".getBytes(UTF_8)), null);
        waitFor(() -> ShadowDialog.getLatestDialog() != null
                && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(list.getString(R.string.gpx_import_error)));
        assertEquals(0, list.myDB.getRoutesAndPhotos(10).size());
        // a photo of a KMZ that would land outside the photo folder is left out
        pick(list, write(list, "hill.kmz", zip("doc.kml", kml("Hill loop", 0, null), "images/../../evil.jpg", "x")), "Hill loop");
        // The entry name resolves two levels above the photo folder, and nothing is written there.
        assertFalse(new File(FileUtils.getPhotoDir(), "../../evil.jpg").exists());
    }

    @Test
    public void kmlPointsLessThan600msApartGetNoSpeed() throws Exception {
        RouteListActivity list = (RouteListActivity) startApp().get();
        // the fourth point jumps 55 m in half a second: a GPS jitter, not 400 km/h
        MyRouteBean route = pick(list, write(list, "hill.kml", kml("Hill loop", 0, "116.4 39.9025 60").getBytes(UTF_8)), "Hill loop");
        assertEquals(6.66, route.getMaxSpeed(), 0.01);
        // The fourth point is stored with altitude 60 but speed -1.0, so the 55 m jump never
        // reaches the maximum speed, which stays 6.66.
        assertEquals("50/-1.0 60/6.7 -9999/6.7 60/-1.0 Gate(East)@30", points(list, route));
    }

    @Test
    public void importsAKmlTrackOfOnePoint() throws Exception {
        RouteListActivity list = (RouteListActivity) startApp().get();
        String one = "<?xml version=\"1.0\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\">"
                + "<Document><name>Short stop</name><Placemark><name>Short stop</name><gx:MultiTrack><gx:Track><when>" + t(0)
                + "</when><gx:coord>116.4 39.9 50</gx:coord></gx:Track></gx:MultiTrack></Placemark></Document></kml>";
        MyRouteBean route = pick(list, write(list, "one.kml", one.getBytes(UTF_8)), "Short stop");
        // With a single point there is no leg, so the average speed is 0 and the one position has
        // speed -1.0.
        assertEquals(0, route.getAverageSpeed(), 0);
        assertEquals("50/-1.0", points(list, route));
    }

    @Test
    public void aKmzWhosePhotoCannotBeReadIsNotUploaded() throws Exception {
        ActivityController<? extends Activity> app = startApp();
        RouteListActivity list = (RouteListActivity) app.get();
        pick(list, write(list, "walk.gpx", WALK.getBytes(UTF_8)), "Morning walk");
        File photo = photo(mediaStore(), "view.jpg", BEGIN + 45000);
        // The file is gone but its media-store row remains, so the export still finds the photo
        // and then fails to read it.
        photo.delete(); // still in the media store
        export(list, "KMZ", R.id.rbGoogleDrive);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains("Error while trying to write the kmz file"));
        String name = new SimpleDateFormat(list.getString(R.string.gpx_file_name_format), Locale.getDefault()).format(new Date(BEGIN));
        assertEquals(null, id(list, name + ".kmz"));
        // a sync with the photos neither uploads the route nor counts it as synced: once the photo is back, it goes
        syncOrRestore(app, R.id.rbSync, true, "Error writing the kmz file");
        assertEquals(null, id(list, "Morning walk.kmz"));
        Files.write(photo.toPath(), "photo of view.jpg".getBytes(UTF_8));
        // With the photo file restored, the same route now syncs, which shows the failed attempt
        // did not mark it as synced.
        syncOrRestore(app, R.id.rbSync, true, list.getString(R.string.sync_success, 1));
        assertTrue(unzip(Files.readAllBytes(new File(list.getFilesDir(), "gdrive-standin/" + id(list, "Morning walk.kmz") + ".data").toPath()))
                .containsKey("images/view.jpg"));
    }

    // ---------------------------------------------------------------------------------------------

    /** Picks the file in the route list's import menu, as a user does, and waits until My routes shows the route. */
    private static MyRouteBean pick(Activity list, File file, String routeName) {
        // Clearing the list first stops a stale list holding a route of the same name from ending
        // the wait at once, for example after a wipe in the round trip.
        MyApplication.listMyRoutesSearched = null;
        shadowOf(list).clickMenuItem(R.id.miImport);
        // The picker's request intent is passed back so receiveResult can match it to the request
        // the menu started.
        Intent pick = shadowOf(list).getNextStartedActivityForResult().intent;
        shadowOf(list).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // Needed when routeName is null, so rejections that happen on the main thread are shown
        // before the caller checks for them.
        idle();
        if (routeName != null) waitFor(() -> route(routeName) != null);
        // Looks the route up again after the wait, so the bean comes from the list the import
        // produced.
        return routeName == null ? null : route(routeName);
    }

    /**
     * Searches by exact name; returns null while the list is unset or has no match, and the first
     * match when names repeat.
     */
    private static MyRouteBean route(String name) {
        if (MyApplication.listMyRoutesSearched != null) {
            for (MyRouteBean r : MyApplication.listMyRoutesSearched) if (name.equals(r.getRouteName())) return r;
        }
        return null;
    }

    /** The route's menu (its overflow icon in My routes) -> export, with the type and the target chosen. */
    private static void export(RouteListActivity list, String type, int target) {
        // Works on the first row of My routes, so callers export while the route they mean is
        // shown there.
        list.myRouteListFragment.getListView().getChildAt(0).findViewById(R.id.ivOverflow).performClick();
        Activity menu = next(list).get();
        menu.findViewById(R.id.llOutput).performClick();
        menu.findViewById(type.equals("GPX") ? R.id.rbGpx : type.equals("KML") ? R.id.rbKml : R.id.rbKmz).performClick();
        menu.findViewById(target).performClick();
        menu.findViewById(R.id.btnConfirm).performClick();
        // Robolectric does not deliver the menu's result by itself, so it is handed to the list
        // together with the menu's start intent.
        shadowOf(list).receiveResult(menu.getIntent(), shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
        idle();
    }

    /** The route list's menu -> sync and restore; runs one action, once a result, waits for each, then goes back to the list. */
    private static void syncOrRestore(ActivityController<? extends Activity> app, int action, boolean photos, String... results) {
        // The list is paused before the sync screen opens and resumed after it closes, matching
        // the lifecycle of a real screen change.
        shadowOf(app.get()).clickMenuItem(R.id.miSyncRestore);
        app.pause();
        Activity screen = next(app.get()).get();
        screen.findViewById(R.id.btnContinue).performClick(); // no Wi-Fi here: the hint lets the user go on
        screen.findViewById(action).performClick();
        if (photos) screen.findViewById(R.id.cbxPhotoTogether).performClick();
        TextView progress = screen.findViewById(R.id.tvProgress1);
        // Each expected text needs its own confirm press, and the wait matches the progress text
        // exactly, so a partial or different message keeps it waiting until the timeout.
        for (String result : results) {
            screen.findViewById(R.id.btnConfirm).performClick();
            waitFor(() -> result.equals(progress.getText().toString()));
        }
        screen.finish();
        MyApplication.listMyRoutesSearched = null; // what My routes shows from here on
        app.resume();
        idle();
    }

    /** The route's fields, then "altitude/speed" of its positions and "title@seconds" of its markers. */
    private static String dump(RouteListActivity list, MyRouteBean r) {
        // Distance and speeds print with three decimals, so small drifts show up as mismatches,
        // and a space separates the fields from the points.
        return String.format(Locale.US, "%s|%s|%d|%d|%d|%.3f|%.3f|%.3f|%d ", r.getRouteName(), r.getRouteDesc(), r.getRouteType(),
                r.getBeginTime(), r.getEndTime(), r.getDistance(), r.getAverageSpeed(), r.getMaxSpeed(), r.getPhotos()) + points(list, r);
    }

    /**
     * Positions and markers are read back from the database within the route's begin and end
     * times, not taken from the bean.
     */
    private static String points(RouteListActivity list, MyRouteBean r) {
        StringBuilder sb = new StringBuilder();
        for (LocationBean p : list.myDB.getPositionsByTime(r.getBeginTime(), r.getEndTime(), 0)) {
            sb.append(String.format(Locale.US, "%.0f/%.1f ", p.getAltitude(), p.getSpeed()));
        }
        for (MarkerBean m : list.myDB.getMarkersOfMyRoute(r.getBeginTime(), r.getEndTime())) {
            // Integer division of milliseconds, so a marker at BEGIN+30000 on a route that begins
            // at BEGIN prints as "Tea@30".
            sb.append(m.getTitle()).append('@').append((m.getMakeTime() - r.getBeginTime()) / 1000).append(' ');
        }
        // The trim drops the trailing space; a route with no positions or markers gives an empty
        // string.
        return sb.toString().trim();
    }

    /** An empty database, as on a new phone. */
    private static void wipe(RouteListActivity list) {
        for (String table : new String[]{"tRoute", "tPosition", "tMarker"}) list.myDB.execSQL("delete from " + table);
    }

    /**
     * Overwrites any earlier file of the same name in the cache folder.
     */
    private static File write(Context c, String name, byte[] bytes) throws IOException {
        File file = new File(c.getCacheDir(), name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), UTF_8);
    }

    /**
     * Takes name and text pairs in turn; an odd count throws when the last name has no text.
     */
    private static byte[] zip(String... namesAndTexts) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndTexts[i]));
                zip.write(namesAndTexts[i + 1].getBytes(UTF_8));
            }
        }
        return out.toByteArray();
    }

    /**
     * Maps each entry name to its text in name order; a repeated name keeps the last entry's text.
     */
    private static Map<String, String> unzip(byte[] bytes) throws IOException {
        Map<String, String> entries = new TreeMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes))) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                entries.put(e.getName(), new String(zip.readAllBytes(), UTF_8));
            }
        }
        return entries;
    }

    /** The items of the Drive stand-in, by id: title, mimeType, parentId ... */
    private static Map<String, Properties> drive(Context c) {
        Map<String, Properties> items = new TreeMap<>();
        File[] files = new File(c.getFilesDir(), "gdrive-standin").listFiles((dir, n) -> n.endsWith(".properties"));
        for (File f : files == null ? new File[0] : files) {
            Properties p = new Properties();
            try (InputStream in = new FileInputStream(f)) {
                p.load(in);
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            // The key is the item's id, the file name without ".properties", which also names the
            // matching ".data" file.
            items.put(f.getName().replace(".properties", ""), p);
        }
        return items;
    }

    /**
     * Returns the id of the first item, in id order, whose title matches exactly, or null if none
     * does.
     */
    private static String id(Context c, String title) {
        for (Map.Entry<String, Properties> e : drive(c).entrySet()) {
            if (title.equals(e.getValue().getProperty("title"))) return e.getKey();
        }
        return null;
    }

    /** The device's media store of photos (what GP.getPhotoes queries), kept in a table. */
    private static SQLiteDatabase mediaStore() {
        // An in-memory table stands in for the images store, registered under the "media"
        // authority; only queries reach it, and tests add rows straight through the returned
        // database.
        final SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("create table images (_id integer primary key, datetaken integer, _data text, orientation integer default 0)");
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            @Override public boolean onCreate() { return true; }
            @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
                return db.query("images", columns, where, args, null, null, order);
            }
            @Override public String getType(Uri uri) { return null; }
            @Override public Uri insert(Uri uri, ContentValues values) { return null; }
            @Override public int delete(Uri uri, String where, String[] args) { return 0; }
            @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
        });
        return db;
    }

    /** A photo taken at the time, in the camera folder and the media store. */
    private static File photo(SQLiteDatabase media, String name, long taken) throws IOException {
        // The content "photo of <name>" is what the round-trip tests later compare against after
        // deleting and restoring the file.
        File file = new File(FileUtils.getPhotoDir(), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), ("photo of " + name).getBytes(UTF_8));
        ContentValues row = new ContentValues();
        // The time taken is in milliseconds, the same scale as route times, which decides the
        // route the photo falls in.
        row.put("datetaken", taken);
        row.put("_data", file.getPath());
        media.insert("images", null, row);
        return file;
    }
}
