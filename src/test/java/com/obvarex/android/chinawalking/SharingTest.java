/*
 * Drives the walking app end to end under Robolectric and plays two devices in turn. device()
 * swaps the Android id and wipes the database and preferences, so whatever A uploaded reaches B
 * only through the server. Tests steer screens by clicking views. open() turns the intent a screen
 * started for a result into a live activity, and back() hands that activity's result to its
 * parent. Background requests are awaited with waitFor, and api() and get() read the server
 * directly. The screens map, the cached database and the server field are static and shared by all
 * tests, which is why newServer resets them before each one.
 */
package com.obvarex.android.chinawalking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Marker;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.Polyline;
import com.obvarex.android.chinarouteslibrary.util.StringZipUtil;
import com.obvarex.android.chinawalking.group.GroupActivity;
import com.obvarex.android.chinawalking.record.MainActivity3;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

/** Groups, sharing a route, shared routes, stars, reviews and renaming, between two device ids. */
public class SharingTest extends AppTest {
    /**
     * The two Android ids that device() switches between. The group password asserted in the first
     * test is derived from A.
     */
    private static final String A = "a1b2c3d4e5f60718", B = "0b0c0d0e9f8a7b6c";
    private static final long START = 1777622400000L; // 2026-05-01 08:00 UTC, where gpx() begins

    /** Each test meets a server stand-in that knows nothing yet, and a new database. */
    @Before
    public void newServer() {
        // Stops any server left by the previous test so its routes, groups and stars cannot leak
        // into this one.
        if (server != null) server.stop();
        server = null;
        // Drops the cached connection so db() opens a fresh one for this test.
        db = null;
        // Forgets the controllers of the screens a previous test opened, which back() would
        // otherwise look up.
        screens.clear();
    }

    /**
     * A builds a group and B joins it with the number and the password shown on A's form. B's
     * group tab then picks the group.
     */
    @Test
    public void buildsAGroupThatASecondDeviceJoins() throws Exception {
        device(A);
        Activity list = startApp().get();
        GroupActivity groups = openGroups(list);
        View build = page(groups, 0);
        String password = text(build, R.id.etGroupPassword);
        assertEquals("556071", password); // from characters 9 to 14 of the device id, letters A-F as 0-5
        fill(build, R.id.etGroupName, "Hikers", R.id.etGroupNo, "5550101", R.id.etMyName, "Ann");
        build.findViewById(R.id.btnConfirm).performClick();
        GroupActivity building = groups;
        // groups is reassigned further down, so the lambda captures this effectively final copy.
        // The snackbar check makes sure the row came from a successful build.
        waitFor(() -> rows(build, R.id.lvGroup).size() == 1 && building.getString(R.string.build_group_success).equals(snack(building)));
        assertTrue(rows(build, R.id.lvGroup).get(0).containsAll(Arrays.asList("Hikers", "5550101", password)));

        device(B);
        list = startApp().get();
        groups = openGroups(list);
        View join = page(groups, 1);
        fill(join, R.id.etGroupNo, "5550101", R.id.etGroupPassword, password, R.id.etMyName, "Bob");
        join.findViewById(R.id.btnConfirm).performClick();
        // Same reason as building: the lambda needs a variable that is never reassigned.
        GroupActivity joining = groups;
        waitFor(() -> rows(join, R.id.lvGroup).size() == 1 && joining.getString(R.string.join_group_success).equals(snack(joining)));
        assertTrue(rows(join, R.id.lvGroup).get(0).contains("Hikers"));

        // Returning hands the group screen's result to the list before its group routes tab is
        // read.
        back(list, groups);
        tab(list, 1);
        View groupTab = fragment(list, "groupRoutes");
        // The spinner fills once the groups load, so the test waits for the selection rather than
        // asserting at once.
        waitFor(() -> "Hikers".equals(((Spinner) groupTab.findViewById(R.id.spGroup)).getSelectedItem()));
        // With a group selected, the hint that asks the user to join one stays hidden.
        assertEquals(View.GONE, groupTab.findViewById(R.id.tvGroupHint).getVisibility());
    }

    /**
     * Each refusal is checked through confirm(), which reads the snackbar after one idle and
     * returns the string id of the message shown.
     */
    @Test
    public void groupFormsRefuseWhatTheCodeRefuses() throws Exception {
        device(A);
        GroupActivity groups = openGroups(startApp().get());
        View build = page(groups, 0);
        fill(build, R.id.etGroupName, "", R.id.etGroupNo, "5550202", R.id.etMyName, "Ann");
        assertEquals(R.string.cannot_be_empty, confirm(groups, build));
        // A three-digit password is refused before any request, while "1234" below is accepted.
        fill(build, R.id.etGroupName, "Runners", R.id.etGroupPassword, "123");
        assertEquals(R.string.atleast_4_numbers, confirm(groups, build));
        fill(build, R.id.etGroupPassword, "1234");
        build.findViewById(R.id.btnConfirm).performClick();
        waitFor(() -> rows(build, R.id.lvGroup).size() == 1);
        // Reuses the group number 5550202 under another name and password, so the server refuses
        // it and the list keeps its one row.
        fill(build, R.id.etGroupName, "Others", R.id.etGroupNo, "5550202", R.id.etGroupPassword, "9999");
        build.findViewById(R.id.btnConfirm).performClick();
        waitFor(() -> groups.getString(R.string.build_group_existed).equals(snack(groups)));
        assertEquals(1, rows(build, R.id.lvGroup).size());

        View join = page(groups, 1);
        // An empty password is refused on the phone, before any request.
        fill(join, R.id.etGroupNo, "5550202", R.id.etGroupPassword, "", R.id.etMyName, "Ann");
        assertEquals(R.string.cannot_be_empty, confirm(groups, join));
        // A password that matches no group gets the server's no-group answer.
        fill(join, R.id.etGroupPassword, "0000");
        join.findViewById(R.id.btnConfirm).performClick();
        waitFor(() -> groups.getString(R.string.join_no_group).equals(snack(groups)));
        fill(join, R.id.etGroupPassword, "1234"); // the builder is a member already
        join.findViewById(R.id.btnConfirm).performClick();
        waitFor(() -> groups.getString(R.string.join_group_joined).equals(snack(groups)));
    }

    /**
     * A uploads a route with its marker and one photo, then shares it as a link, into a group and
     * with everyone. The test checks each result on the server.
     */
    @Test
    public void sharesARouteWithItsPointsMarkerAndPhotoAsLinkIntoAGroupAndToAll() throws Exception {
        device(A);
        Activity list = startApp().get();
        long sgid = buildGroup(list, "Hikers", "5550303", "2468", "Ann");
        // The photo is taken 90 s after START, between the second point (60 s) and the third (120
        // s) of the 180 s walk, so the upload takes it along with the route.
        File photo = photo(START + 90000);
        importFile(list, "lake.gpx", walk("Lake walk"), "Lake walk");
        RouteShareActivity share = upload(list);
        assertEquals(share.getString(R.string.succeed_to_upload), text(share, R.id.tvProgress));
        // The server id is read from the local row of the route just uploaded, which shows the
        // upload stored it there.
        long srid = db().getMyRouteById(MyApplication.listMyRoutesSearched.get(0).getLid()).getSrid();
        assertTrue(srid > 1000);
        assertTrue(db().isPhotoUploaded(photo.getPath()));

        // The server keeps the points compressed. After uncompressing, the array must hold the
        // walk's four points.
        JSONObject route = api("getSharedRouteDetail.jsp?ri=" + srid).getJSONObject("msg");
        assertEquals(4, JSON.parseArray(StringZipUtil.uncompress(route.getString("pts"))).size());
        // The waypoint's name "Bridge" and description "stone" come back joined as the marker
        // title.
        assertEquals("Bridge(stone)", route.getJSONArray("mkl").getJSONObject(0).getString("ttl"));
        // The photo's storage key is the uploader's Android id, a slash, and the photo's path
        // field.
        String key = route.getString("aid") + "/" + route.getJSONArray("phl").getJSONObject(0).getString("pth");
        // That path field is the take time, so the expected key is A's id followed by START +
        // 90000.
        assertEquals(GP.getAndroidId(share) + "/" + (START + 90000), key);
        // The bytes at the image URL must equal the JPEG written by photo().
        assertTrue(Arrays.equals(java.nio.file.Files.readAllBytes(photo.toPath()), get("http://images.example/" + key)));

        // A link share starts a chooser. The link sits in the text of the intent wrapped inside
        // it.
        shareAs(share, R.id.rbWebShare);
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT)
                .contains(GP.getLinkByRouteId(srid).trim()));
        shareAs(share, R.id.rbGroupShare);
        // A group share ends with the server's reply shown as a snackbar.
        waitFor(() -> "OK".equals(snack(share)));
        // The first entry of the group's list from offset 0 is the route just shared.
        assertEquals("Lake walk", api("getSharedRoutes.jsp?gi=" + sgid + "&st=0").getJSONArray("msg").getJSONObject(0).getString("rnm"));
        shareAs(share, R.id.rbGlobalShare);
        // Sharing with everyone completes in the background, so the test polls the server until
        // the count is above zero.
        waitFor(() -> api("getSharedRoutes.jsp?gi=0&st=0").getIntValue("rno") > 0);
        assertEquals(srid, api("getSharedRoutes.jsp?gi=0&st=0").getJSONArray("msg").getJSONObject(0).getLongValue("srid"));
    }

    /**
     * A shares Lake walk into a group and with everyone, and shares Hill walk with everyone only.
     * B joins the group, opens the route, follows it, and filters the list of all routes.
     */
    @Test
    public void aRouteSharedByOneDeviceShowsOpensAndCanBeFollowedOnAnother() throws Exception {
        device(A);
        Activity list = startApp().get();
        buildGroup(list, "Hikers", "5550404", "2468", "Ann");
        photo(START + 90000);
        importFile(list, "lake.gpx", walk("Lake walk"), "Lake walk");
        RouteShareActivity share = upload(list);
        shareAs(share, R.id.rbGroupShare);
        shareAs(share, R.id.rbGlobalShare);
        importFile(list, "hill.gpx", walk("Hill walk", 2), "Hill walk"); // no photo, shared with all only
        shareAs(upload(list), R.id.rbGlobalShare);

        device(B);
        list = startApp().get();
        joinGroup(list, "5550404", "2468", "Bob");
        tab(list, 1);
        View groupTab = fragment(list, "groupRoutes");
        // Only Lake walk was shared into the group, so B's group tab ends up with exactly one row.
        waitFor(() -> rows(groupTab, R.id.lvGroupRoutes).size() == 1);
        assertTrue(rows(groupTab, R.id.lvGroupRoutes).get(0).containsAll(Arrays.asList("Ann", "Lake walk")));
        RoutePhotoActivity3 route = tapRow(list, groupTab, R.id.lvGroupRoutes, 0);
        BaiduMap map = ((MapView) route.findViewById(R.id.bmapView)).getMap();
        // Waits for the route line and for the one photo's thumbnail to have a drawable loaded,
        // since both arrive from the server.
        waitFor(() -> line(map) != null && ((android.widget.GridView) route.findViewById(R.id.gvPhoto)).getChildCount() == 1
                && ((ImageView) ((android.widget.GridView) route.findViewById(R.id.gvPhoto)).getChildAt(0)
                .findViewById(R.id.ivSmallPhoto)).getDrawable() != null);
        assertEquals(4, points(line(map)).size());
        assertTrue(titles(map).contains("Bridge(stone)"));

        // Following opens the recorder, which must draw the same four points and the marker.
        shadowOf(route).clickMenuItem(R.id.miFollow);
        // next() gives the recorder screen that the route screen started.
        MainActivity3 recorder = (MainActivity3) next(route).get();
        BaiduMap recorderMap = ((MapView) recorder.findViewById(R.id.bmap)).getMap();
        waitFor(() -> line(recorderMap) != null);
        assertEquals(points(line(map)), points(line(recorderMap)));
        assertTrue(titles(recorderMap).contains("Bridge(stone)"));

        tab(list, 2);
        View allTab = fragment(list, "allRoutes");
        assertEquals(2, rows(allTab, R.id.lvAllRoutes).size());
        assertTrue(rows(allTab, R.id.lvAllRoutes).get(0).contains("Hill walk")); // latest first
        // The photo filter keeps only routes with photos, which leaves Lake walk.
        allTab.findViewById(R.id.tvPhotoRoutes).performClick();
        assertEquals(1, rows(allTab, R.id.lvAllRoutes).size());
        assertTrue(rows(allTab, R.id.lvAllRoutes).get(0).contains("Lake walk"));
        allTab.findViewById(R.id.tvCountryRoutes).performClick();
        assertEquals(0, rows(allTab, R.id.lvAllRoutes).size()); // the first province shown is Shanghai
        // A second tap on the province filter opens the list of provinces as a dialog.
        allTab.findViewById(R.id.tvCountryRoutes).performClick();
        android.support.v7.app.AlertDialog provinces = (android.support.v7.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals("未知", provinces.getListView().getAdapter().getItem(0)); // the geocoder found no province
        // Picking the first province lists both routes again.
        provinces.getListView().performItemClick(null, 0, 0);
        idle();
        assertEquals(2, rows(allTab, R.id.lvAllRoutes).size());
    }

    /**
     * B stars A's route on and off, posts a review after being asked for a nickname, and swipes
     * the photos. Each change is checked on screen and on the server.
     */
    @Test
    public void aStarTogglesAndAReviewPostedCountsAndComesBack() throws Exception {
        device(A);
        Activity list = startApp().get();
        // Two photos at 30 s and 150 s, both inside the 180 s walk, so the grid expects two.
        photo(START + 30000);
        photo(START + 150000);
        importFile(list, "lake.gpx", walk("Lake walk"), "Lake walk");
        shareAs(upload(list), R.id.rbGlobalShare);
        long srid = MyApplication.currentMyRoute.getSrid();

        device(B);
        list = startApp().get();
        tab(list, 2);
        View allTab = fragment(list, "allRoutes");
        waitFor(() -> rows(allTab, R.id.lvAllRoutes).size() == 1);
        RoutePhotoActivity3 route = tapRow(list, allTab, R.id.lvAllRoutes, 0);
        android.widget.GridView grid = route.findViewById(R.id.gvPhoto);
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
        // Three clicks toggle the star on, off and on again. The route ends starred, so its server
        // id must be among the local stars.
        for (String stars : new String[]{"1", "", "1"}) {
            route.findViewById(R.id.llStar).performClick();
            assertEquals(stars, text(route, R.id.tvStars));
        }
        assertTrue(db().getSridOfMyStars().contains(srid));

        route.findViewById(R.id.llReview).performClick();
        // The route screen's controller is fetched before the reviews open, so the route can be
        // paused and stopped as a covered screen would be.
        ActivityController<?> underneath = screens.get(route);
        underneath.pause().stop(); // the reviews cover the route screen
        RouteReviewActivity reviews = open(route);
        long opened = System.currentTimeMillis();
        waitFor(() -> System.currentTimeMillis() > opened + 500); // the reviews download as the screen opens
        fill(reviews.getWindow().getDecorView(), R.id.etReview, "Lovely lake");
        reviews.findViewById(R.id.ivSend).performClick(); // no nickname yet: asked for first
        android.app.AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((TextView) shadowOf(ask).getView()).setText("Bob");
        ask.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the dialog's answer be stored before the second send, which then posts the review.
        idle();
        reviews.findViewById(R.id.ivSend).performClick();
        waitFor(() -> rows(reviews.getWindow().getDecorView(), R.id.lvReview).size() == 1);
        assertTrue(rows(reviews.getWindow().getDecorView(), R.id.lvReview).get(0).containsAll(Arrays.asList("Bob", "Lovely lake")));
        // The reviews screen counts the one review.
        assertEquals("1", text(reviews, R.id.tvReviews));

        back(route, reviews);
        // Restarting and resuming the route screen refreshes its count from what the reviews
        // screen returned.
        underneath.restart().resume();
        assertEquals("1", text(route, R.id.tvReviews));
        // The server's star count for the first route listed reaches 1 only after the star upload
        // completes.
        waitFor(() -> api("getStarsReviews.jsp?gi=0").getJSONArray("msg").getJSONObject(0).getIntValue("str") == 1);

        // Tapping the first photo centres the map where it was taken.
        grid.performItemClick(null, 0, 0);
        BaiduMap map = ((MapView) route.findViewById(R.id.bmapView)).getMap();
        // The photo at 30 s lies between latitudes 39.900 and 39.901. The photo at 150 s lies
        // between 39.902 and 39.903, so moving to it must raise the latitude.
        double first = map.getMapStatus().target.latitude;
        ((android.support.v4.view.ViewPager) route.findViewById(R.id.vpPhoto)).setCurrentItem(1); // a swipe
        idle();
        // The photo counter reads "2/2" for the second of two photos.
        assertTrue(text(route, R.id.tvPhotoTime).startsWith("2/2"));
        assertTrue(map.getMapStatus().target.latitude > first);

        // One more click removes the star.
        route.findViewById(R.id.llStar).performClick();
        assertEquals("", text(route, R.id.tvStars));
        back(list, route);
        List<String> row = rows(allTab, R.id.lvAllRoutes).get(0);
        // After returning, the row's last text reads 1, matching the one review, while the star is
        // gone.
        assertEquals("1", row.get(row.size() - 1));
        // The server count of stars drops to 0 while the review count stays 1.
        waitFor(() -> api("getStarsReviews.jsp?gi=0").getJSONArray("msg").getJSONObject(0).getIntValue("str") == 0);
        assertEquals(1, api("getStarsReviews.jsp?gi=0").getJSONArray("msg").getJSONObject(0).getIntValue("rvw"));
    }

    /**
     * A renames a route it shared. The new name must reach the server and B's list of all routes.
     */
    @Test
    public void aSharedRouteRenamedInMyRoutesIsRenamedOnTheServerAndInTheSharedLists() throws Exception {
        device(A);
        Activity list = startApp().get();
        importFile(list, "lake.gpx", walk("Lake walk"), "Lake walk");
        RouteShareActivity share = upload(list);
        shareAs(share, R.id.rbGlobalShare);
        long srid = MyApplication.currentMyRoute.getSrid();
        share.finish();
        // Opens the edit row of the first route's menu.
        LongPressRouteListActivity edit = menu(list, 0, R.id.llEdit);
        fill(edit.getWindow().getDecorView(), R.id.etRouteName, "Lake loop");
        edit.findViewById(R.id.btnConfirm).performClick();
        // Returning gives the list the edit screen's result, after which the rename request is
        // sent. The test then polls the server for the new name.
        back(list, edit);
        waitFor(() -> "Lake loop".equals(api("getSharedRouteDetail.jsp?ri=" + srid).getJSONObject("msg").getString("rnm")));

        device(B);
        list = startApp().get();
        tab(list, 2);
        View allTab = fragment(list, "allRoutes");
        waitFor(() -> rows(allTab, R.id.lvAllRoutes).size() == 1);
        assertTrue(rows(allTab, R.id.lvAllRoutes).get(0).contains("Lake loop"));
    }

    /**
     * A shares three walks. B loads them, shares a fourth, pulls to refresh, and then searches and
     * taps the last route found.
     */
    @Test
    public void aPullFetchesOnlyNewerRoutesAndASearchThenTapOpensTheRouteFound() throws Exception {
        device(A);
        Activity list = startApp().get();
        // Walks 1 to 3 start 1, 2 and 3 hours after START, so each is newer than the one before.
        for (int i = 1; i <= 3; i++) {
            importFile(list, "walk" + i + ".gpx", walk("Walk " + i, i), "Walk " + i);
            shareAs(upload(list), R.id.rbGlobalShare);
        }
        device(B);
        list = startApp().get();
        tab(list, 2);
        View allTab = fragment(list, "allRoutes");
        // B's list of all routes shows A's three walks before B shares Walk 4, which starts 4
        // hours after START.
        waitFor(() -> rows(allTab, R.id.lvAllRoutes).size() == 3);
        importFile(list, "walk4.gpx", walk("Walk 4", 4), "Walk 4");
        shareAs(upload(list), R.id.rbGlobalShare);
        // The upload took the list to its menu and share screens, so the tab is selected again
        // before the pull.
        tab(list, 2);
        SwipeRefreshLayout pull = allTab.findViewById(R.id.srAllRoutes);
        // Robolectric cannot drag the view, so the listener is read from the support library's
        // private field and called directly.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(pull)).onRefresh(); // as a pull down does
        waitFor(() -> rows(allTab, R.id.lvAllRoutes).size() == 4);
        // The newest route comes first.
        assertTrue(rows(allTab, R.id.lvAllRoutes).get(0).contains("Walk 4"));

        ListView lv = allTab.findViewById(R.id.lvAllRoutes);
        // The adapter counts the ad's row, which rows() drops because it shows no text: 4 routes
        // plus 1 ad make 5.
        assertEquals(5, lv.getAdapter().getCount()); // with the ad's row at 3
        MenuItem search = ((android.support.v7.widget.Toolbar) list.findViewById(R.id.toolbar)).getMenu().findItem(R.id.miSearch);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("walk", true);
        waitFor(() -> lv.getAdapter().getCount() == 4); // the routes found, without the ad's row
        // Walk 1 is the oldest, so it comes last among the four found.
        List<String> last = rows(allTab, R.id.lvAllRoutes).get(3);
        assertTrue(last.contains("Walk 1"));
        // The search results have no ad row, so adapter position 3 is Walk 1. The tapped route
        // opens under that name.
        assertEquals("Walk 1", text(tapRow(list, allTab, R.id.lvAllRoutes, 3), R.id.tvRouteName));
    }

    /**
     * Uploading without an author name is refused, and sharing into a group is refused without a
     * group. B, once in a group, shares A's route onward from the list of all routes.
     */
    @Test
    public void uploadWantsANameGroupShareAGroupAndASharedRouteSharesOnFromTheSharedList() throws Exception {
        device(A);
        Activity list = startApp().get();
        importFile(list, "hill.gpx", walk("Hill walk", 0), "Hill walk");
        back(list, menu(list, 0, R.id.llShare));
        RouteShareActivity share = (RouteShareActivity) next(list).get();
        share.findViewById(R.id.cbxUpload).performClick();
        share.findViewById(R.id.btnUpload).performClick();
        // The refusal comes before any request, so the progress bar never shows.
        assertEquals("Please input your name as the route's author.", snack(share));
        assertEquals(View.GONE, share.findViewById(R.id.progressBar).getVisibility());
        fill(share.getWindow().getDecorView(), R.id.tetMyName, "Ann");
        share.findViewById(R.id.btnUpload).performClick();
        waitFor(() -> share.findViewById(R.id.btnShare).getVisibility() == View.VISIBLE);
        // This device belongs to no group, so the group share is refused with a hint.
        shareAs(share, R.id.rbGroupShare); // this device is in no group
        assertEquals(share.getString(R.string.select_group_hint), snack(share));
        shareAs(share, R.id.rbGlobalShare);

        device(B);
        list = startApp().get();
        long sgid = buildGroup(list, "Walkers", "5550505", "1357", "Bob");
        tab(list, 2);
        View allTab = fragment(list, "allRoutes");
        waitFor(() -> rows(allTab, R.id.lvAllRoutes).size() == 1);
        ListView lv = allTab.findViewById(R.id.lvAllRoutes);
        // Drops intents started so far, so open() below picks the menu the overflow icon starts.
        forget(list);
        // The row view is built straight from the adapter, so the icon can be clicked without the
        // row being laid out.
        lv.getAdapter().getView(0, null, lv).findViewById(R.id.ivOverflow).performClick();
        LongPressRouteListActivity menu = open(list);
        assertEquals(View.GONE, menu.findViewById(R.id.llFollow).getVisibility()); // its points are not here yet
        menu.findViewById(R.id.llShare).performClick();
        back(list, menu);
        RouteShareActivity shareOn = (RouteShareActivity) next(list).get();
        // A route that is already on the server needs no upload, so the upload section stays
        // hidden.
        assertEquals(View.GONE, shareOn.findViewById(R.id.llUpload).getVisibility());
        shareAs(shareOn, R.id.rbGroupShare);
        // The route, shared from B into B's group, heads that group's list under A's name for it.
        assertEquals("Hill walk", api("getSharedRoutes.jsp?gi=" + sgid + "&st=0").getJSONArray("msg").getJSONObject(0).getString("rnm"));
    }

    /**
     * Every request of the network service meets a server answering 503. Each one must report the
     * same message code to its handler.
     */
    @Test
    public void anErrorStatusOfTheServerReachesTheScreenAsANetworkFailure() throws Exception {
        // Port 0 lets the system choose a free port on the loopback address.
        com.sun.net.httpserver.HttpServer busy = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        // The answer is 503 with length -1, meaning no body, and the exchange is closed at once.
        busy.createContext("/", ex -> { ex.sendResponseHeaders(503, -1); ex.close(); });
        busy.start();
        server.pointJvmAt(busy.getAddress().getPort()); // the server answers "unavailable" to every request
        List<Integer> got = new ArrayList<>();
        // The service is called directly, and its handler records the what of each message on the
        // main looper.
        NetworkService net = new NetworkService(RuntimeEnvironment.getApplication());
        net.setHandler(new android.os.Handler(android.os.Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                got.add(msg.what);
            }
        });
        net.uploadGroupBuilding(new com.obvarex.android.chinarouteslibrary.bean.GroupBean());
        net.uploadGroupJoining(new com.obvarex.android.chinarouteslibrary.bean.GroupBean());
        net.downloadGroupRoutes(101, 0);
        net.downloadStarsReviews(101);
        net.downloadGroupRouteDetail(1001);
        net.uploadGroupRouteStar(1001, "1", A);
        net.uploadGroupRouteReview(new com.obvarex.android.chinarouteslibrary.bean.ReviewBean());
        net.uploadRoute(new com.obvarex.android.chinarouteslibrary.bean.SharedRouteBean());
        net.shareRouteWithGroup(1001, 101);
        net.getGroupRouteReviews(1001, 0);
        net.renameSharedRoute(1001, A, "Lake loop", "", 501);
        // Eleven requests are made, so the test waits until each has reported once.
        waitFor(() -> got.size() == 11);
        busy.stop(0);
        // All eleven report the same code, 199.
        assertEquals(Arrays.asList(199, 199, 199, 199, 199, 199, 199, 199, 199, 199, 199), got);
    }

    /**
     * The upload token is fetched before any handler is set. The fetch must store the token
     * without an exception on the network thread.
     */
    @Test
    public void anUploadTokenFetchedBeforeAnyHandlerIsSetIsKeptWithoutACrash() throws Exception {
        server();
        List<Throwable> crashes = new java.util.concurrent.CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // An exception on another thread does not fail the test by itself, so the default handler
        // collects such exceptions for the assertion.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            NetworkService net = new NetworkService(RuntimeEnvironment.getApplication());
            net.downloadQiniuToken();
            waitFor(() -> net.getQiniuToken() != null);
            Thread.sleep(500); // the network thread ends its callback
            assertEquals(new ArrayList<Throwable>(), crashes);
        } finally {
            // Restores the previous default handler so later tests are unaffected.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    /**
     * Upload and share buttons are disabled while their request runs and come back after a
     * failure. Both succeed once the network returns.
     */
    @Test
    public void uploadAndShareButtonsWaitForTheirRequestAndComeBackAfterANetworkFailure() throws Exception {
        device(A);
        Activity list = startApp().get();
        importFile(list, "lake.gpx", walk("Lake walk"), "Lake walk");
        back(list, menu(list, 0, R.id.llShare));
        RouteShareActivity share = (RouteShareActivity) next(list).get();
        View upload = share.findViewById(R.id.btnUpload), send = share.findViewById(R.id.btnShare);
        fill(share.getWindow().getDecorView(), R.id.tetMyName, "Ann");
        share.findViewById(R.id.cbxUpload).performClick();
        // Taken offline before the first upload, which therefore fails.
        offline();
        upload.performClick();
        org.junit.Assert.assertFalse(upload.isEnabled()); // no second upload while one runs
        // The button is enabled again only after the failure message appears.
        waitFor(() -> "Uploading failed. Please connect to Internet".equals(snack(share)) && upload.isEnabled());
        online();
        upload.performClick();
        org.junit.Assert.assertFalse(upload.isEnabled());
        waitFor(() -> send.getVisibility() == View.VISIBLE);
        offline();
        // Chosen while offline, so the share request below fails.
        share.findViewById(R.id.rbGlobalShare).performClick();
        idle();
        send.performClick();
        waitFor(() -> send.isEnabled()); // the share failed and may be tried again
        org.junit.Assert.assertFalse(upload.isEnabled()); // the route is uploaded already
        online();
        send.performClick();
        // The one global share reaches the server after the retry.
        waitFor(() -> api("getSharedRoutes.jsp?gi=0&st=0").getIntValue("rno") == 1);
    }

    /**
     * A review that failed while offline is sent again once online and then appears in the list.
     */
    @Test
    public void aReviewThatTheNetworkFailedToSendCanBeSentAgain() throws Exception {
        device(A);
        Activity list = startApp().get();
        importFile(list, "lake.gpx", walk("Lake walk"), "Lake walk");
        shareAs(upload(list), R.id.rbGlobalShare);
        device(B);
        list = startApp().get();
        tab(list, 2);
        View allTab = fragment(list, "allRoutes");
        waitFor(() -> rows(allTab, R.id.lvAllRoutes).size() == 1);
        RoutePhotoActivity3 route = tapRow(list, allTab, R.id.lvAllRoutes, 0);
        // Setting the nickname preference beforehand keeps the nickname dialog from appearing on
        // send.
        GP.setSharedPref(route, "pref_nickname_by_aid", "Bob");
        route.findViewById(R.id.llReview).performClick();
        RouteReviewActivity reviews = open(route);
        long opened = System.currentTimeMillis();
        waitFor(() -> System.currentTimeMillis() > opened + 500); // the reviews download as the screen opens
        fill(reviews.getWindow().getDecorView(), R.id.etReview, "Lovely lake");
        offline();
        reviews.findViewById(R.id.ivSend).performClick();
        // The failed send shows the network error, and the text stays for the retry.
        waitFor(() -> reviews.getString(R.string.network_error).equals(snack(reviews)));
        online();
        reviews.findViewById(R.id.ivSend).performClick();
        waitFor(() -> rows(reviews.getWindow().getDecorView(), R.id.lvReview).size() == 1);
    }

    // ---- helpers ----

    /** A device with its own id and no data of the app yet: empty database and preferences. */
    private static void device(String androidId) {
        // Every device shares this one Robolectric application, so only its id and data are
        // swapped.
        Context c = RuntimeEnvironment.getApplication();
        // The new id makes the app see a different device, which is why A and B are distinct to
        // the server.
        Settings.Secure.putString(c.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        // Each listed table is emptied in place, because the cached connection stays open. A table
        // left off this list would keep its rows across devices.
        for (String table : ("tPosition tRoute tRoutePause tMarker tAddress tUploadedPhoto tSharedRoute tSharedRoutePhoto"
                + " tLocalPhotoShared tSharedRouteMarker tSharedRouteReview tSharedRouteMyStar tGroup tGroupRouteRelation tProvince").split(" ")) {
            db().execSQL("DELETE FROM " + table);
        }
        // Both the default and the app's named preferences are cleared, so for example a nickname
        // from a previous device is gone.
        PreferenceManager.getDefaultSharedPreferences(c).edit().clear().commit();
        c.getSharedPreferences(GP.PREFS_NAME, 0).edit().clear().commit();
        // Registers the media provider, so photo() can insert rows and the app's queries of the
        // media store can find them.
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        // Granting up front keeps permission requests from interrupting the screens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * Cached connection of db(), set to null by newServer so each test opens its own.
     */
    private static MyDatabaseAdapter db;

    /** The app's database, kept open for the tests' reads (the app shares one connection). */
    private static MyDatabaseAdapter db() {
        // Opens on first use and is then reused.
        if (db == null) {
            db = new MyDatabaseAdapter(RuntimeEnvironment.getApplication());
            db.open();
        }
        return db;
    }

    /** A walk of four points a minute apart with the marker "Bridge(stone)" at 30 s. */
    private static String walk(String name) {
        // Adds the waypoint just before the closing tag. It is timed 30 s after START at latitude
        // 39.9005, halfway between the first two points.
        return walk(name, 0).replace("</gpx>", "<wpt lat=\"39.9005\" lon=\"116.4\"><time>2026-05-01T08:00:30Z</time>"
                + "<name>Bridge</name><desc>stone</desc></wpt></gpx>");
    }

    /** A walk of four points a minute apart, the given number of hours after the start. */
    private static String walk(String name, int hours) {
        // Offset in seconds from START. For example, hours 2 gives points at 7200, 7260, 7320 and
        // 7380 s.
        int s = hours * 3600;
        // Each array is latitude, longitude, elevation and seconds after START. The latitude
        // climbs by 0.001 per minute.
        return gpx(name, new double[]{39.90, 116.40, 50, s}, new double[]{39.901, 116.40, 51, s + 60},
                new double[]{39.902, 116.401, 52, s + 120}, new double[]{39.903, 116.402, 53, s + 180});
    }

    /** A photo taken at the time, as the camera leaves it: a JPEG under DCIM in the media store. */
    private static File photo(long takeTime) throws Exception {
        // The file name carries the take time, so each photo of a test has its own file.
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/IMG_" + takeTime + ".jpg");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes a real 8 by 6 JPEG, so uploads and byte comparisons have actual image bytes.
            ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "jpg", out);
        }
        ContentValues v = new ContentValues();
        // The take time is what places the photo along the walk.
        v.put("datetaken", takeTime);
        v.put("_data", file.getPath());
        v.put("orientation", 0);
        // The media store row points at the file through _data.
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
        return file;
    }

    /** Opens the group screen from the route list's menu. */
    private static GroupActivity openGroups(Activity list) {
        // The group screen is started for a result, which is the only kind of start open() picks
        // up.
        shadowOf(list).clickMenuItem(R.id.miGroup);
        return open(list);
    }

    /** Builds a group through the group screen and returns to the list; gives the group's server id. */
    private static long buildGroup(Activity list, String name, String number, String password, String nickname) {
        GroupActivity groups = openGroups(list);
        View build = page(groups, 0);
        fill(build, R.id.etGroupName, name, R.id.etGroupNo, number, R.id.etGroupPassword, password, R.id.etMyName, nickname);
        build.findViewById(R.id.btnConfirm).performClick();
        waitFor(() -> rows(build, R.id.lvGroup).size() == 1);
        back(list, groups);
        // Reads the server id of the first group listed for this device from the local database.
        return db().getGroups(com.obvarex.android.chinarouteslibrary.AppType.WALKING, GP.getAndroidId(list), true).get(0).getSgid();
    }

    /** Joins a group through the group screen and returns to the list. */
    private static void joinGroup(Activity list, String number, String password, String nickname) {
        GroupActivity groups = openGroups(list);
        View join = page(groups, 1);
        fill(join, R.id.etGroupNo, number, R.id.etGroupPassword, password, R.id.etMyName, nickname);
        join.findViewById(R.id.btnConfirm).performClick();
        waitFor(() -> rows(join, R.id.lvGroup).size() == 1);
        back(list, groups);
    }

    /** Shows the page of the tab, and gives its view. */
    private static View page(FragmentActivity activity, int tab) {
        tab(activity, tab);
        // The fragments are found by tag, so this only works for tab 0 (build) and tab 1 (join).
        return activity.getSupportFragmentManager().findFragmentByTag(tab == 0 ? "buildGroup" : "joinGroup").getView();
    }

    private static void tab(Activity activity, int tab) {
        ((TabLayout) activity.findViewById(R.id.tabLayout)).getTabAt(tab).select();
        // Lets the selected page attach its fragment view before it is read.
        idle();
    }

    /**
     * Takes pairs of view id and text. The ids must be TextViews, and an odd count throws on the
     * missing text.
     */
    private static void fill(View form, Object... idsAndTexts) {
        for (int i = 0; i < idsAndTexts.length; i += 2) {
            ((TextView) form.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
        }
    }

    /** Confirms a form that is refused before any request: the refusal's message. */
    private static int confirm(Activity activity, View form) {
        // Returns 0 when neither refusal message shows, for example when the form was sent to the
        // server.
        form.findViewById(R.id.btnConfirm).performClick();
        idle();
        for (int id : new int[]{R.string.cannot_be_empty, R.string.atleast_4_numbers}) {
            if (activity.getString(id).equals(snack(activity))) return id;
        }
        return 0;
    }

    private static String text(Object in, int id) {
        // Accepts either an activity or a view to search in.
        View v = in instanceof Activity ? ((Activity) in).findViewById(id) : ((View) in).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    /** The texts of each row that a list shows (an ad's row shows none). */
    private static List<List<String>> rows(View in, int listId) {
        ListView lv = in.findViewById(listId);
        List<List<String>> out = new ArrayList<>();
        // A list with no adapter yet yields no rows. Views come from the adapter itself, so rows
        // beyond the screen count too.
        for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
            List<String> row = texts(lv.getAdapter().getView(i, null, lv));
            // Rows without text, such as the ad's, are left out, so indexes here can differ from
            // adapter positions.
            if (!row.isEmpty()) out.add(row);
        }
        return out;
    }

    /** The text of the snackbar on screen, or null. */
    private static String snack(Activity activity) {
        // Runs pending work first, so a snackbar posted by a finished request is on screen.
        idle();
        List<View> found = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), found);
        // Of several snackbars, the last in depth-first order is taken.
        return found.isEmpty() ? null : ((TextView) found.get(found.size() - 1)).getText().toString();
    }

    private static void collect(View v, List<View> out) {
        // Walks the whole view tree, checking each view's id.
        if (v.getId() == R.id.snackbar_text) out.add(v);
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) collect(((android.view.ViewGroup) v).getChildAt(i), out);
        }
    }

    /**
     * The controller of each screen opened by open(), keyed by its activity, so back() and tests
     * can drive its lifecycle.
     */
    private static final java.util.Map<Activity, ActivityController<?>> screens = new java.util.HashMap<>();

    /** Forgets the screens that the activity has started so far. */
    private static void forget(Activity from) {
        while (shadowOf(from).getNextStartedActivityForResult() != null) ;
        while (shadowOf(from).getNextStartedActivity() != null) ;
    }

    /** Opens the screen that the activity started last for a result. */
    @SuppressWarnings("unchecked")
    private static <T extends Activity> T open(Activity from) {
        // Only starts made for a result are seen here, and each call consumes one.
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        if (started == null) throw new AssertionError("no screen opened from " + from.getClass().getSimpleName());
        Intent intent = started.intent;
        try {
            // setup() takes the screen through create, start and resume with the started intent.
            ActivityController<T> c = Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
            // Kept so that back() can later pause, stop and destroy this screen.
            screens.put(c.get(), c);
            idle();
            return c.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Goes back from the child, which pauses, hands its result to the screen that started it, and ends. */
    private static void back(Activity parent, Activity child) {
        // A screen that finished itself is not sent back a second time.
        if (!child.isFinishing()) child.onBackPressed();
        // Removing the entry means a screen can go back only once, and a second call finds no
        // controller.
        ActivityController<?> c = screens.remove(child);
        c.pause();
        // The parent receives the child's result code and intent after the child pauses and before
        // it stops.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        idle();
        c.stop().destroy();
        idle();
    }

    /** Opens the long-press menu of a row of My routes from its overflow icon and picks the menu's row. */
    private static LongPressRouteListActivity menu(Activity list, int row, int rowId) {
        // Selects the My routes tab, where the list is.
        tab(list, 0);
        ListView lv = list.findViewById(android.R.id.list);
        // Drops earlier starts, so open() below takes the menu.
        forget(list);
        // getChildAt counts laid-out rows, so the row must be visible.
        lv.getChildAt(row).findViewById(R.id.ivOverflow).performClick();
        LongPressRouteListActivity menu = open(list);
        menu.findViewById(rowId).performClick();
        idle();
        return menu;
    }

    /** Uploads the first of My routes from its menu: Share, tick Upload, press Upload. */
    private static RouteShareActivity upload(Activity list) {
        // The Share row returns to the list, which then starts the share screen.
        back(list, menu(list, 0, R.id.llShare));
        RouteShareActivity share = (RouteShareActivity) next(list).get();
        // Fills the author name only when its field is showing.
        if (share.findViewById(R.id.tlMyName).getVisibility() == View.VISIBLE) {
            fill(share.getWindow().getDecorView(), R.id.tetMyName, "Ann");
        }
        share.findViewById(R.id.cbxUpload).performClick();
        share.findViewById(R.id.btnUpload).performClick();
        // The share button appears once the upload has succeeded.
        waitFor(() -> share.findViewById(R.id.btnShare).getVisibility() == View.VISIBLE);
        return share;
    }

    /** Shares the uploaded route as the user picks; a link opens the chooser, the others wait for the server. */
    private static void shareAs(RouteShareActivity share, int choice) {
        // Selects the radio button of the chosen way to share.
        share.findViewById(choice).performClick();
        idle();
        share.findViewById(R.id.btnShare).performClick();
        idle();
        // The share button stays disabled while its request runs, so its return to enabled marks
        // the end of the share.
        waitFor(() -> share.findViewById(R.id.btnShare).isEnabled());
    }

    private static View fragment(Activity list, String tag) {
        return ((FragmentActivity) list).getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    /** Taps a row of a shared list: the shared route's screen. */
    private static RoutePhotoActivity3 tapRow(Activity list, View tab, int listId, int row) {
        ListView lv = tab.findViewById(listId);
        forget(list);
        // Passes the row's view and position, as a real tap would.
        lv.performItemClick(lv.getAdapter().getView(row, null, lv), row, row);
        return open(list);
    }

    /** The route's line on a map. */
    private static Polyline line(BaiduMap map) {
        // Returns the first polyline, or null while the route is not drawn yet.
        for (Overlay o : map.getOverlays()) {
            if (o instanceof Polyline) return (Polyline) o;
        }
        return null;
    }

    private static List<String> points(Polyline line) {
        List<String> out = new ArrayList<>();
        // Points become "lat,lon" strings, so two lines compare with equals.
        for (com.baidu.mapapi.model.LatLng p : line.getPoints()) out.add(p.latitude + "," + p.longitude);
        return out;
    }

    private static List<String> titles(BaiduMap map) {
        List<String> out = new ArrayList<>();
        for (Overlay o : map.getOverlays()) {
            if (o instanceof Marker) out.add(((Marker) o).getTitle());
        }
        return out;
    }

    /** The network goes down: the app's requests reach no server (connections kept from before are dropped). */
    private static void offline() throws Exception {
        int dead;
        // Binding to port 0 finds a free port. Once the socket closes, nothing listens there and
        // connections are refused.
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            dead = s.getLocalPort();
        }
        // The JVM's connections now go to that dead port.
        server.pointJvmAt(dead);
        ((okhttp3.OkHttpClient) org.robolectric.util.ReflectionHelpers.getStaticField(NetworkService.class, "okHttpClient")).connectionPool().evictAll();
    }

    /** The network is back. */
    private static void online() throws Exception {
        // Points the JVM's connections back at the server's own port.
        server.pointJvmAt(server.port());
    }

    /** A reply of the server stand-in's route API, its msg parsed when it holds JSON. */
    private static JSONObject api(String pathAndQuery) {
        try {
            // Every call goes through the route API path under this host, and the reply is JSON.
            JSONObject reply = JSON.parseObject(new String(get("http://cr.walking-server.example/cr/jspp/" + pathAndQuery), "UTF-8"));
            String msg = reply.getString("msg");
            // A msg holding JSON text is replaced by its parsed form, so callers can use
            // getJSONObject or getJSONArray. Any other msg stays a string.
            if (msg != null && (msg.startsWith("{") || msg.startsWith("["))) reply.put("msg", JSON.parse(msg));
            return reply;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static byte[] get(String url) throws Exception {
        // HttpURLConnection throws from getInputStream on an error status, so a failed request
        // fails the test.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // transferTo copies the whole body before the stream closes.
            in.transferTo(out);
            return out.toByteArray();
        }
    }
}
