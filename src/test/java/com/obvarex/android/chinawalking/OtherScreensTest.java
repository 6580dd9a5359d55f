/*
 * Drives the app's secondary screens under Robolectric the way a user reaches them: menu items and
 * side-menu entries open each screen, and the inherited helpers (startApp, next, importFile, idle,
 * server, waitFor) move from one activity to the next and settle the main looper. The statistics
 * tests import GPX walks on chosen dates, then compare the totals on screen with sums they compute
 * from the stored route beans and from the exported CSV. The photo tests fill a Media provider,
 * registered under the MediaStore authority, with real JPEG files. The feedback tests check what
 * the test server records, and for the failure case they swap in a local HTTP server that answers
 * 503. The private helpers at the end tap views, pick dates, swipe, find preference rows and
 * format the expected texts.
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
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Polyline;
import com.obvarex.android.chinarouteslibrary.bean.MyRouteBean;
import com.obvarex.android.chinawalking.entrance.RouteListActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.DecimalFormat;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpServer;

import server.ChinaWalkingServer;

/** Statistics, the photo browser, settings, help, feedback and the other apps, reached as a user reaches them. */
public class OtherScreensTest extends AppTest {

    // ---------------------------------------------------------------- statistics

    @Test
    public void statisticsSumTheRoutesOfEachSpanAndExportARowPerRoute() throws Exception {
        Activity list = startApp().get();
        LocalDate today = LocalDate.now();
        LocalDate lastWeek = today.minusDays(8);
        // Three walks, from 400 days ago, 8 days ago and today, so that each span has its own
        // expected set. Eight days back always falls before the start of the current week, because
        // that start is at most 6 days back.
        importFile(list, "old.gpx", walk("Old walk", today.minusDays(400), 0.001, 120, 4), "Old walk");
        importFile(list, "week.gpx", walk("Last week", lastWeek, 0.003, 120, 3), "Last week");
        importFile(list, "today.gpx", walk("Today", today, 0.001, 60, 3), "Today");
        List<MyRouteBean> routes = MyApplication.listMyRoutesSearched; // newest first: today, last week, old

        shadowOf(list).clickMenuItem(R.id.miStat);
        Activity stat = next(list).get();
        assertShows(stat, routes.get(0));                                  // this week, shown at once
        // Whether last week's walk falls in this month or this year depends on today's date. For
        // example, on the 5th of a month, 8 days back is in the previous month, so the month total
        // holds only today's walk.
        boolean sameMonth = lastWeek.getMonth() == today.getMonth();
        boolean sameYear = lastWeek.getYear() == today.getYear();
        click(stat, R.id.tvMonth);
        assertShows(stat, sameMonth ? routes.subList(0, 2).toArray(new MyRouteBean[0]) : new MyRouteBean[]{routes.get(0)});
        click(stat, R.id.tvYear);
        assertShows(stat, sameYear ? routes.subList(0, 2).toArray(new MyRouteBean[0]) : new MyRouteBean[]{routes.get(0)});

        click(stat, R.id.tvAllOthers);                                     // a chosen span: from 401 days ago to tomorrow
        // Choosing the custom span hides the details until the Stat button is pressed.
        assertEquals(View.GONE, stat.findViewById(R.id.llDetails).getVisibility());
        // Only the start date is picked here. The end field keeps its default, which the export
        // file name below shows to be tomorrow.
        pickDate(stat, R.id.etFromtime, today.minusDays(401));
        click(stat, R.id.btnStat);
        assertShows(stat, routes.toArray(new MyRouteBean[0]));

        click(stat, R.id.btnExport);
        String path = snackbar(stat);
        // The snackbar shows the full path of the export. The file lies in a chinawalking folder
        // and is named after the two ends of the span in ISO form.
        assertTrue(path, path.endsWith("/chinawalking/China Walking_" + today.minusDays(401) + "_" + today.plusDays(1) + ".csv"));
        List<String> lines = Files.readAllLines(new File(path).toPath());
        assertEquals(7, lines.size());                                     // header, type, 3 routes, total, blank
        // The line after the header names the route type of the walks, which walk() sets in the
        // GPX.
        assertTrue(lines.get(1).startsWith("Walk,"));
        String[] names = {"Old walk", "Last week", "Today"};
        for (int i = 0; i < 3; i++) {
            // Rows are numbered from 1 and run oldest first, which is the reverse of the list
            // order. Each row holds the route name in double quotes.
            assertTrue(lines.get(2 + i), lines.get(2 + i).startsWith((i + 1) + ",") && lines.get(2 + i).contains("\"" + names[i] + "\""));
        }
        // A Total row follows the three route rows, and the blank line counted above comes after
        // it.
        assertTrue(lines.get(5).startsWith("Total,"));
    }

    @Test
    public void statisticsRefuseASpanThatDoesNotEndAfterItBegins() throws Exception {
        Activity list = startApp().get();
        shadowOf(list).clickMenuItem(R.id.miStat);
        Activity stat = next(list).get();
        click(stat, R.id.tvAllOthers);
        pickDate(stat, R.id.etFromtime, LocalDate.now().plusDays(1));      // from = to
        click(stat, R.id.btnStat);
        // A span whose start is not before its end is refused with this snackbar, and no totals
        // are shown.
        assertEquals("date error", snackbar(stat));
        assertEquals(View.GONE, stat.findViewById(R.id.llDetails).getVisibility());
    }

    @Test
    @Config(qualifiers = "en-rGB")
    public void statisticsWeekStartsOnTheFirstDayOfTheLocalesWeek() throws Exception {
        Activity list = startApp().get();                                  // in Britain weeks start on Monday
        shadowOf(list).clickMenuItem(R.id.miStat);
        Activity stat = next(list).get();
        // With no click at all, the screen opens on the current week. In this locale its start is
        // the most recent Monday, today included, and the details are already visible.
        assertEquals(LocalDate.now().with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY)).toString(), text(stat, R.id.etFromtime));
        assertEquals(View.VISIBLE, stat.findViewById(R.id.llDetails).getVisibility());
    }

    // ---------------------------------------------------------------- photo browser

    @Test
    public void photoBrowserShowsTheDcimPhotosBySwipeAndThumbnailAndDeletesAfterAsking() throws Exception {
        // Registers the test's Media provider under the MediaStore authority, so that the inserts
        // in photo() and the browser's own queries both reach it.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        long t0 = 1777622400000L;                                          // 2026-05-01 08:00 UTC
        long[] ids = new long[3];
        // Three DCIM photos taken one minute apart. The browser orders them oldest first, so
        // thumbnail 0 is t0 and thumbnail 2 is t0 + 2 min.
        for (int i = 0; i < 3; i++) ids[i] = photo(Environment.DIRECTORY_DCIM, "p" + i, t0 + i * 60000L);
        photo(Environment.DIRECTORY_DOWNLOADS, "elsewhere", t0 + 30000L);  // not under DCIM: not shown
        photo(Environment.DIRECTORY_DCIM, "later", System.currentTimeMillis() + 3600000L); // after the span

        Activity list = startApp().get();
        shadowOf(list).clickMenuItem(R.id.miPhoto);
        Activity photos = next(list).get();
        ViewGroup strip = photos.findViewById(R.id.llGallery);
        TextView time = photos.findViewById(R.id.tvPhotoTime);
        // Only the three DCIM photos inside the span get thumbnails, and the first of them is
        // shown at once.
        assertEquals(3, strip.getChildCount());
        assertEquals(shown(t0), time.getText().toString());

        // Thumbnail 2 holds the newest of the three, taken at t0 + 120000 ms.
        strip.getChildAt(2).performClick();                               // thumbnail
        assertEquals(shown(t0 + 120000L), time.getText().toString());
        swipe(photos.findViewById(R.id.isPhoto), 100, 300);               // to the right: the one before
        assertEquals(shown(t0 + 60000L), time.getText().toString());

        // Delete asks first, and only the dialog's positive button deletes the photo.
        photos.findViewById(R.id.ivDelete).performClick();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete this photo?", shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Photo deleted", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.tvToast)).getText().toString());
        // Four rows remain in the store: the two other DCIM photos plus the downloads photo and
        // the later one, none of which the browser showed. The row id of the middle photo is gone.
        List<Long> left = photoIds(list);
        assertTrue(left.toString(), left.size() == 4 && !left.contains(ids[1]));
        assertEquals(2, strip.getChildCount());
        assertEquals(shown(t0 + 120000L), time.getText().toString());      // the next one takes its place
        // Tapping thumbnail 0 and then thumbnail 1 checks that index 1 now maps to the former
        // third photo.
        strip.getChildAt(0).performClick();
        strip.getChildAt(1).performClick();                               // renumbered thumbnails still match
        assertEquals(shown(t0 + 120000L), time.getText().toString());
    }

    @Test
    public void photoBrowserComesBackAfterPhotosWereDeletedHereOrElsewhere() throws Exception {
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        long t0 = 1777622400000L;
        for (int i = 0; i < 3; i++) photo(Environment.DIRECTORY_DCIM, "p" + i, t0 + i * 60000L);
        // Starts the browser directly with photoParams: the span start, an end one hour later, and
        // a last value of 2, which the assertion below shows opens the third photo.
        Intent third = new Intent(RuntimeEnvironment.getApplication(), PhotoActivity.class)
                .putExtra("com.obvarex.android.chinawalking.photoParams", new long[]{t0, t0 + 3600000L, 2});
        ActivityController<PhotoActivity> photos = Robolectric.buildActivity(PhotoActivity.class, third).setup();
        ViewGroup strip = photos.get().findViewById(R.id.llGallery);
        TextView time = photos.get().findViewById(R.id.tvPhotoTime);
        assertEquals(shown(t0 + 120000L), time.getText().toString());

        // Deletes the photo that is on screen.
        photos.get().findViewById(R.id.ivDelete).performClick();          // the third, here
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        photos.pause().resume();                                           // e.g. the screen off and on
        // After the resume, the strip is rebuilt from the store: two thumbnails, with the photo
        // before the deleted one on show.
        assertEquals(2, strip.getChildCount());
        assertEquals(shown(t0 + 60000L), time.getText().toString());       // the last one left

        photos.get().getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null); // the others, in another app
        photos.pause().resume();
        assertEquals(0, strip.getChildCount());                            // no thumbnail of a photo that is gone
        // With the store empty, the time label is cleared as well.
        assertEquals("", time.getText().toString());
    }

    // ---------------------------------------------------------------- error dialog

    @Test
    public void anErrorDialogThatTheSystemRecreatesShowsNothingAndGoes() throws Exception {
        // A bare FragmentActivity hosts the fragment, so no app screen is needed.
        ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
        ErrorDialogFragment error = new ErrorDialogFragment();
        // The dialog is handed to the fragment from outside with setDialog. After recreation the
        // restored fragment has no such dialog, and the test expects it to be removed rather than
        // shown.
        error.setDialog(new AlertDialog.Builder(host.get()).setMessage("Google Play services are missing").create());
        error.show(host.get().getSupportFragmentManager(), "error");
        idle();
        assertTrue(error.getDialog().isShowing());
        host.recreate();                                                   // the device is rotated
        idle();
        // No fragment under the "error" tag is left after the activity is recreated.
        assertNull(host.get().getSupportFragmentManager().findFragmentByTag("error"));
    }

    // ---------------------------------------------------------------- settings

    @Test
    public void settingsTakeEffectInTheListTheRecorderAndOnTheMap() throws Exception {
        // The list's controller is kept so that it can be stopped and restarted around the other
        // screens, as happens when one activity covers another.
        ActivityController<? extends Activity> listController = startApp();
        Activity list = listController.get();
        // One imported route gives the list a distance to format and a route to open on the map at
        // the end of the test.
        importFile(list, "walk.gpx", gpx("Walk", new double[]{39.9, 116.4, 50, 0}, new double[]{39.91, 116.4, 52, 600}), "Walk");
        list.findViewById(R.id.fab1).performClick();
        idle();
        // The list is paused and stopped before the recorder takes over, so that its later restart
        // runs the resume path again.
        listController.pause().stop();
        ActivityController<Activity> recorderController = next(list);
        Activity recorder = recorderController.get();
        // Voice is off until a voice frequency is chosen in the settings below.
        assertFalse(((CheckBox) recorder.findViewById(R.id.cbxVoice)).isChecked());
        // ivSetting opens the recorder's side menu, and tvSetting in that menu starts the settings
        // screen.
        recorder.findViewById(R.id.ivSetting).performClick();
        idle();
        recorder.findViewById(R.id.tvSetting).performClick();
        idle();
        recorderController.pause().stop();
        ActivityController<Activity> settingsController = next(recorder);
        Activity settings = settingsController.get();

        choose(settings, "pref_distance_unit", 1);                        // miles
        // Entry 5 of the voice frequency is a distance step. It is relabelled in the new unit
        // without reopening the screen.
        assertEquals(settings.getString(R.string.pref_voice_every, "0.5mi"), // the voice entries follow at once
                ((ListPreference) preference(settings, "pref_voice_frequency")).getEntries()[5].toString());
        choose(settings, "pref_route_line_color", 1);                     // red
        choose(settings, "pref_voice_frequency", 2);                      // every 3 min
        // The line width is an edit-text setting: its dialog is opened, the field is set to 20,
        // and OK commits the value.
        Dialog width = openPreference(settings, "pref_route_line_width");
        ((EditTextPreference) preference(settings, "pref_route_line_width")).getEditText().setText("20");
        ((AlertDialog) width).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The settings screen is taken down fully before the recorder restarts, as it would be on
        // pressing back.
        settingsController.pause().stop().destroy();

        recorderController.restart().resume();
        idle();
        // The recorder's speed unit follows the miles setting once it has resumed.
        assertEquals("mi/h", ((TextView) recorder.findViewById(R.id.tvSpeedUnit1)).getText().toString());
        assertTrue(((CheckBox) recorder.findViewById(R.id.cbxVoice)).isChecked());
        assertEquals("2", GP.getSharedPref(recorder, "pref_voice_frequency", "0")); // as BPS reads it: every 3 min
        recorderController.pause().stop().destroy();

        // The restarted list now formats route distances in miles.
        listController.restart().resume();
        idle();
        TextView distance = list.findViewById(R.id.tvDistanceInfo);
        assertTrue(distance.getText().toString(), distance.getText().toString().endsWith("mi"));
        ((RouteListActivity) list).myRouteListFragment.getListView().performItemClick(null, 0, 0);
        idle();
        MapView map = next(list).get().findViewById(R.id.bmapView);
        // The route line is drawn some time after the screen opens, so the test waits until a
        // polyline overlay appears.
        waitFor(() -> map.getMap().getOverlays().stream().anyMatch(o -> o instanceof Polyline));
        // The map is drawn onto an off-screen 400 by 400 bitmap, and the first line recorded on
        // that canvas is taken as the route line.
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888));
        map.draw(canvas);
        ShadowCanvas.LinePaintHistoryEvent line = ((ShadowLegacyCanvas) Shadow.extract(canvas)).getDrawnLine(0);
        // Both the colour of the red choice and the width of 20 come from the settings chosen
        // above.
        assertEquals(Color.parseColor("#8CDC1414"), line.paint.getColor());
        assertEquals(20f, line.paint.getStrokeWidth(), 0f);
    }

    // ---------------------------------------------------------------- help, feedback, other apps

    @Test
    public void helpGroupsOpenToTheirText() throws Exception {
        // Help is reached through the recorder's side menu.
        Activity help = openFromRecorderMenu(R.id.tvHelp);
        ExpandableListView groups = help.findViewById(R.id.elvHelp);
        // Six groups start out collapsed, so a child text of group 4 is not yet among the visible
        // texts.
        assertEquals(6, groups.getExpandableListAdapter().getGroupCount());
        assertFalse(texts(groups).contains(help.getString(R.string.ht41)));
        groups.performItemClick(groups.getChildAt(4), 4, 4);               // "Import and export"
        idle();
        assertTrue(groups.isGroupExpanded(4));
        List<String> shown = texts(groups);
        // Once expanded, the group shows its heading hh4 and its three child texts.
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList(help.getString(R.string.hh4),
                help.getString(R.string.ht41), help.getString(R.string.ht42), help.getString(R.string.ht43))));
    }

    @Test
    public void feedbackSentReachesTheServerAndTheAppSaysSo() throws Exception {
        Activity feedback = openFromRecorderMenu(R.id.tvFeedback);
        // Counting the feedback the server has already stored lets the test find this send's
        // entry, whatever earlier tests sent.
        int before = server().feedback().size();
        ((TextView) feedback.findViewById(R.id.etName)).setText("Li Lei");
        ((TextView) feedback.findViewById(R.id.etContact)).setText("li@example.org");
        ((TextView) feedback.findViewById(R.id.etFeedback)).setText("The map is \"great\"\nthanks");
        feedback.findViewById(R.id.btnSend).performClick();
        // The Send button is disabled while the request is under way.
        assertFalse(feedback.findViewById(R.id.btnSend).isEnabled());
        // The request does not finish within the click, so the test polls until the result dialog
        // appears.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog said = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(feedback.getString(R.string.feedbackSuccess), shadowOf(said).getMessage().toString());
        assertEquals(before + 1, server().feedback().size());
        java.util.Map<String, String> sent = server().feedback().get(before);
        // The server receives the fields nm, p and fb. In fb, double quotes have become backticks
        // and the line break has become a space.
        assertEquals("Li Lei", sent.get("nm"));
        assertEquals("li@example.org", sent.get("p"));
        assertEquals("The map is `great` thanks", sent.get("fb"));
        said.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Dismissing the success dialog closes the feedback screen.
        assertTrue(feedback.isFinishing());
        // No log line may contain the contact in URL-encoded form.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) assertFalse(item.msg, item.msg.contains("li%40example.org"));
    }

    @Test
    public void feedbackThatCannotBeSentSaysSoAndCanBeSentAgain() throws Exception {
        Activity feedback = openFromRecorderMenu(R.id.tvFeedback);
        server().stop();                                              // its open connections go with it
        server = null;
        // A local server on a free port that answers every request with 503 and no body.
        HttpServer busy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        busy.createContext("/", ex -> { ex.sendResponseHeaders(503, -1); ex.close(); });
        busy.start();
        ChinaWalkingServer.pointJvmAt(busy.getAddress().getPort()); // the feedback host answers "unavailable"
        try {
            // The first send reaches a host that refuses it. After busy.stop, the same port cannot
            // be reached at all, which is a second kind of failure.
            sendFailing(feedback);
            busy.stop(0);                                             // then it can't be reached at all
            sendFailing(feedback);
        } finally {
            // busy.stop is repeated in finally so the port is released even when an assertion
            // fails. server() is then called again for the tests that follow.
            busy.stop(0);
            server();
        }
    }

    private static void sendFailing(Activity feedback) {
        // Resetting the dialogs first means the wait below sees only the dialog that this send
        // produces.
        ShadowAlertDialog.reset();
        ((TextView) feedback.findViewById(R.id.etFeedback)).setText("Is anyone there?");
        feedback.findViewById(R.id.btnSend).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog said = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(feedback.getString(R.string.feedbackFail), shadowOf(said).getMessage().toString());
        said.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Once the failure dialog is dismissed, Send is enabled again so the user can retry.
        assertTrue(feedback.findViewById(R.id.btnSend).isEnabled());
    }

    @Test
    public void feedbackOfOnlyBlanksIsRefusedAndNothingIsSent() throws Exception {
        Activity feedback = openFromRecorderMenu(R.id.tvFeedback);
        int before = server().feedback().size();
        ((TextView) feedback.findViewById(R.id.etFeedback)).setText("  \n ");
        feedback.findViewById(R.id.btnSend).performClick();
        idle();
        // Blank feedback is stopped on the device with a toast, and the button stays enabled.
        assertEquals(feedback.getString(R.string.emptyFeedback), ShadowToast.getTextOfLatestToast());
        assertTrue(feedback.findViewById(R.id.btnSend).isEnabled());
        // A short wait gives any stray request time to arrive before the server's count is
        // checked.
        Thread.sleep(300);
        assertEquals(before, server().feedback().size());
    }

    @Test
    public void anotherAppsCardExpandsAndItsDownloadOpensItsPlayLink() throws Exception {
        Activity apps = openFromRecorderMenu(R.id.tvDownload);
        View card = apps.findViewById(R.id.incGpsTracker);
        View details = card.findViewById(R.id.llMain);
        // The GPS tracker card starts collapsed. The driving recorder card is hidden unless the
        // Chinese qualifier of the next test is set.
        assertEquals(View.GONE, details.getVisibility());
        assertEquals(View.GONE, apps.findViewById(R.id.incDrivingRecorder).getVisibility());
        card.performClick();
        assertEquals(View.VISIBLE, details.getVisibility());
        card.findViewById(R.id.tvDownload).performClick();
        // The card's download starts a view intent on that app's store page.
        Intent opened = shadowOf(apps).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.obvarex.android.gpsTracker", opened.getDataString());
        // A second tap on the card collapses it again.
        card.performClick();
        assertEquals(View.GONE, details.getVisibility());
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void inSimplifiedChineseTheDrivingRecorderShowsAndDownloadsComeFromTheAppsSite() throws Exception {
        Activity apps = openFromRecorderMenu(R.id.tvDownload);
        View card = apps.findViewById(R.id.incDrivingRecorder);
        // In zh-rCN the driving recorder card is visible, and its download points at a direct APK
        // address rather than a store page.
        assertEquals(View.VISIBLE, card.getVisibility());
        card.performClick();
        card.findViewById(R.id.tvDownload).performClick();
        assertEquals("http://www.apps.example/downloads/DrivingRecorder.apk", shadowOf(apps).getNextStartedActivity().getDataString());
    }

    // ---------------------------------------------------------------- helpers

    /** The list, My routes' floating button, the recorder's side menu, then one of its entries. */
    private static Activity openFromRecorderMenu(int entry) throws Exception {
        Activity list = startApp().get();
        list.findViewById(R.id.fab1).performClick();
        idle();
        Activity recorder = next(list).get();
        recorder.findViewById(R.id.ivSetting).performClick();
        idle();
        // The entry starts its screen, and next returns the activity that was just started.
        recorder.findViewById(entry).performClick();
        idle();
        return next(recorder).get();
    }

    /** A walk of n points north from (39.9, 116.4), step degrees and seconds apart, from 00:01 of the day, typed "walk" (501). */
    private static String walk(String name, LocalDate day, double step, int seconds, int n) {
        // start is 00:01 of the given day in the system zone, in epoch seconds, shifted by a fixed
        // offset. gpx takes each point's fourth value as its time.
        long start = day.atTime(0, 1).atZone(ZoneId.systemDefault()).toEpochSecond() - 1777622400L;
        double[][] points = new double[n][];
        // Each point moves step degrees north of the last. For example, step 0.001 with n = 4
        // covers 0.003 degrees of latitude, three steps apart.
        for (int i = 0; i < n; i++) points[i] = new double[]{39.9 + i * step, 116.4, 50, start + i * seconds};
        // The type element is inserted after every </name> that gpx writes.
        return gpx(name, points).replace("</name>", "</name><type>501</type>");
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // idle runs the work the click posted, so assertions see its result.
        idle();
    }

    private static void pickDate(Activity a, int field, LocalDate date) {
        click(a, field);
        // The latest dialog is the date picker that the field opened.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, hence the minus one: May is passed as 4.
        picker.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The totals of the routes as the statistics show them, in km and km/h. */
    private static void assertShows(Activity stat, MyRouteBean... routes) {
        float distance = 0, max = 0;
        long duration = 0;
        for (MyRouteBean r : routes) {
            distance += r.getDistance();
            duration += r.getDuration();
            max = Math.max(max, r.getMaxSpeed());
        }
        // Under 1000 m, distances show whole metres; otherwise they show km with two decimals. So
        // 850 gives "850m" and 1234.5 gives "1.23km".
        String d = distance < 1000 ? new DecimalFormat("##0").format(distance) + "m" : new DecimalFormat("##0.00").format(distance / 1000) + "km";
        // Durations are in ms, so s holds whole seconds, shown as hh:mm:ss. For example, 3725000
        // ms gives 01:02:05.
        long s = duration / 1000;
        DecimalFormat speed = new DecimalFormat("##0.0");
        assertEquals(View.VISIBLE, stat.findViewById(R.id.llDetails).getVisibility());
        // The average speed is metres times 3600 over milliseconds, which comes out in km/h. For
        // example, 1000 m in 600000 ms gives 6.0.
        assertEquals(Arrays.asList(d, String.format("%02d:%02d:%02d", s / 3600, s / 60 % 60, s % 60),
                        speed.format(max) + "km/h", speed.format(distance * 3600f / duration) + "km/h"),
                Arrays.asList(text(stat, R.id.tvDistance), text(stat, R.id.tvTotalTime), text(stat, R.id.tvMaxSpeed), text(stat, R.id.tvAvgSpeed)));
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String snackbar(Activity a) {
        // The snackbar's text view is found by the design support library's id.
        TextView bar = a.findViewById(android.support.design.R.id.snackbar_text);
        return bar.getText().toString();
    }

    /** A small JPEG in the given public folder, entered in the media store as the camera does. */
    private static long photo(String folder, String name, long taken) throws Exception {
        // The files go into a Camera subfolder of the given public folder, so the DATA paths look
        // like a camera's.
        File file = new File(Environment.getExternalStoragePublicDirectory(folder), "Camera/" + name + ".jpg");
        file.getParentFile().mkdirs();
        // ImageIO writes a real 40 by 30 JPEG, so the browser has an image it can decode.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", file);
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
        values.put(MediaStore.Images.Media.DATE_TAKEN, taken);
        values.put(MediaStore.Images.Media.ORIENTATION, 0);
        Uri uri = RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // The returned row id is the one the delete test later expects to be missing.
        return ContentUris.parseId(uri);
    }

    private static List<Long> photoIds(Activity a) {
        List<Long> ids = new ArrayList<>();
        try (Cursor c = a.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"}, null, null, null)) {
            while (c.moveToNext()) ids.add(c.getLong(0));
        }
        return ids;
    }

    private static String shown(long time) {
        // Uses the same pattern and system zone in which the browser's time label is expected.
        return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault()).format(Instant.ofEpochMilli(time));
    }

    private static void swipe(View v, float fromX, float toX) {
        long now = SystemClock.uptimeMillis();
        // A down at fromX and an up at toX 100 ms later. Moving right goes to the photo before.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 100, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, toX, 100, 0));
        idle();
    }

    private static Preference preference(Activity settings, String key) {
        ListView list = settings.findViewById(android.R.id.list);
        // Scans the preference list's rows by key and fails the test when no row matches.
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) return (Preference) item;
        }
        throw new AssertionError("no setting " + key);
    }

    /** Taps the setting's row, as a user does, and gives the dialog it opens. */
    private static Dialog openPreference(Activity settings, String key) {
        ListView list = settings.findViewById(android.R.id.list);
        Preference p = preference(settings, key);
        for (int i = 0; i < list.getCount(); i++) {
            // Identity comparison finds the row that holds this preference, and clicking it opens
            // its dialog.
            if (list.getItemAtPosition(i) == p) list.performItemClick(null, i, i);
        }
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /** Opens a list setting and picks one of its entries. */
    private static void choose(Activity settings, String key, int entry) {
        AlertDialog dialog = (AlertDialog) openPreference(settings, key);
        // The position in the dialog's list is the entry index, so 1 picks the second entry.
        dialog.getListView().performItemClick(null, entry, entry);
        idle();
    }
}
