/*
 * Walks through the app's screens as a user reaches them, from the route list's menu and buttons,
 * the recorder's settings panel and a route's menu, and checks that each expected screen opens and
 * stays open. open() clicks either a menu item or a view, runs the main looper, and takes the
 * screen that was started last. The route screen is reached only after a route has been imported,
 * since tapping a list row needs a route in it.
 */
package com.obvarex.android.chinawalking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.support.design.widget.TabLayout;

import com.obvarex.android.chinawalking.entrance.RouteListActivity;
import com.obvarex.android.chinawalking.group.GroupActivity;
import com.obvarex.android.chinawalking.io.sync2.SyncAndRestoreActivity;
import com.obvarex.android.chinawalking.record.MainActivity3;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Each screen opens from where a user opens it, and none crashes. */
public class NavigationTest extends AppTest {

    /**
     * Opens the screen through a menu item when `menu` is set, otherwise by clicking the view with
     * that id; the started screen must be of the expected class and must not be finishing.
     */
    private static Activity open(Activity from, int id, boolean menu, Class<?> expected) {
        if (menu) shadowOf(from).clickMenuItem(id);
        else from.findViewById(id).performClick();
        idle();
        Activity opened = next(from).get();
        assertEquals(expected, opened.getClass());
        assertFalse(opened.isFinishing());
        return opened;
    }

    @Test
    public void everyScreenOpensFromWhereAUserOpensIt() throws Exception {
        // Grants fine location first, so the screens that use location can start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        RouteListActivity list = (RouteListActivity) startApp().get();
        TabLayout tabs = list.findViewById(R.id.tabLayout);
        // Selects tabs 1 and 2 so their pages are built, then returns to tab 0 for the clicks that
        // follow.
        for (int i : new int[]{1, 2, 0}) {
            tabs.getTabAt(i).select();
            idle();
        }
        open(list, R.id.miGroup, true, GroupActivity.class);
        open(list, R.id.miSyncRestore, true, SyncAndRestoreActivity.class);
        open(list, R.id.miStat, true, StatActivity.class);
        open(list, R.id.miPhoto, true, PhotoActivity.class);

        Activity recorder = open(list, R.id.fab1, false, MainActivity3.class);
        // The settings icon shows the panel with the entries clicked below.
        recorder.findViewById(R.id.ivSetting).performClick();
        idle();
        open(recorder, R.id.tvSetting, false, SettingsActivity3.class);
        open(recorder, R.id.tvHelp, false, HelpActivity.class);
        open(recorder, R.id.tvFeedback, false, FeedbackActivity2.class);
        open(recorder, R.id.tvDownload, false, AllAppsActivity.class);
        open(recorder, R.id.tvRoutePlanning, false, RoutePlanningActivity.class);
        open(recorder, R.id.tvSendLocation, false, SendLocationActivity.class);
        open(recorder, R.id.ivRouteList, false, RouteListActivity.class);

        importFile(list, "walk.gpx", gpx("Walk", new double[]{39.9, 116.4, 50, 0}, new double[]{39.901, 116.4, 52, 60}), "Walk");
        // Tapping the first row needs no view, so null is passed.
        list.myRouteListFragment.getListView().performItemClick(null, 0, 0);
        idle();
        Activity route = next(list).get();
        assertEquals(RoutePhotoActivity2.class, route.getClass());
        open(route, R.id.miEdit, true, LongPressRouteListActivity.class);
        open(route, R.id.miSpeedChart, true, SpeedAltitudeChartActivity.class);
    }
}
