package com.obvarex.android.chinawalking;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import server.ChinaWalkingServer;

/** Shared steps of the tests: the server stand-in, the app's start, the main looper and the screens. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected static ChinaWalkingServer server;

    /** The app and the support library keep the database handle, the broadcast manager, the provider's folders and the
     *  screens' hand-offs in static fields, which outlive a test in the sandbox. */
    @Before
    public void freshApp() throws Exception {
        SQLiteDatabase db = ReflectionHelpers.getStaticField(MyDatabaseAdapter.class, "mSQLiteDatabase");
        if (db != null) db.close();
        ReflectionHelpers.setStaticField(MyDatabaseAdapter.class, "mSQLiteDatabase", null);
        ReflectionHelpers.setStaticField(MyDatabaseAdapter.class, "mDatabaseHelper", null);
        ReflectionHelpers.setStaticField(MyDatabaseAdapter.class, "mOpenCounter", 0);
        ReflectionHelpers.setStaticField(Class.forName(MyDatabaseAdapter.class.getName() + "$DatabaseHelper"), "instance", null);
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        MyApplication.listMyRoutesSearched = null;
        MyApplication.listGroupRoutesSearched = null;
        MyApplication.listAllRoutesSearched = null;
        MyApplication.currentMyRoute = null;
        MyApplication.currentSharedRoute = null;
        MyApplication.needToRefreshMyRouteList = false;
    }

    /** Starts the server stand-in once per sandbox and points the app's plain-HTTP hosts at it. */
    protected static synchronized ChinaWalkingServer server() throws Exception {
        if (server == null) {
            server = ChinaWalkingServer.start(0);
        }
        ChinaWalkingServer.pointJvmAt(server.port());
        return server;
    }

    /** The launcher that the manifest names, as a user starts it. */
    @SuppressWarnings("unchecked")
    protected static ActivityController<? extends Activity> startApp() throws Exception {
        server();
        // Android creates the providers of the manifest as the app starts; Robolectric does not. Picasso's keeps the context.
        Robolectric.setupContentProvider(PicassoProvider.class, RuntimeEnvironment.getApplication().getPackageName() + ".com.squareup.picasso");
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(found.get(0).activityInfo.name);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(launcher, main).setup();
        idle();
        return controller;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, and its clock, until the condition holds (worker threads and the server answer meanwhile). */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        idle();
    }

    /** Opens the screen that the activity started last, with the intent it was given. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> ActivityController<T> next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) throw new AssertionError("no activity started from " + from);
        try {
            Class<T> c = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(c, intent).setup();
            idle();
            return controller;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Imports a file through the route list's menu, as a user picks it, and waits until My routes shows the route. */
    protected static void importFile(Activity list, String fileName, String content, String routeName) throws Exception {
        File file = new File(list.getCacheDir(), fileName);
        try (FileWriter w = new FileWriter(file)) {
            w.write(content);
        }
        shadowOf(list).clickMenuItem(R.id.miImport);
        Intent pick = shadowOf(list).getNextStartedActivityForResult().intent;
        shadowOf(list).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        waitFor(() -> MyApplication.listMyRoutesSearched != null && !MyApplication.listMyRoutesSearched.isEmpty()
                && routeName.equals(MyApplication.listMyRoutesSearched.get(0).getRouteName()));
    }

    /** A GPX walk of the given track points {lat, lon, ele, seconds after the start}, beginning 2026-05-01 08:00 UTC. */
    protected static String gpx(String name, double[]... points) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\"?><gpx version=\"1.1\" xmlns=\"http://www.topografix.com/GPX/1/1\"><trk><name>")
                .append(name).append("</name><trkseg>");
        for (double[] p : points) {
            sb.append(String.format(java.util.Locale.US, "<trkpt lat=\"%.6f\" lon=\"%.6f\"><ele>%.1f</ele><time>%s</time></trkpt>",
                    p[0], p[1], p[2], java.time.Instant.ofEpochSecond(1777622400L + (long) p[3])));
        }
        return sb.append("</trkseg></trk></gpx>").toString();
    }

    /** The texts that the window shows, in tree order. */
    protected static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        collect(v, out);
        return out;
    }

    private static void collect(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }

    /** The device's media store, as far as the app inserts, queries and deletes photos in it. */
    public static class Media extends ContentProvider {
        SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("create table images (_id integer primary key, _data text, datetaken integer, orientation integer default 0,"
                    + " mime_type text, title text, _display_name text, date_added integer, date_modified integer, _size integer)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            return db.query("images", projection, selection, args, null, null, sortOrder, uri.getQueryParameter("limit"));
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, db.insert("images", null, values));
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return db.delete("images", selection, args);
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }
    }
}
