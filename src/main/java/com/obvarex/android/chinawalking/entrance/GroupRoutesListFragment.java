/*
 * Shows the shared routes of a chosen group from the host RouteListActivity's local database and
 * keeps them in step with the server through that activity's network service. After the view is
 * built, a handler message polls every 150 ms until the activity's database is open, then loads
 * the groups into a spinner. Picking a group shows its cached routes, then asks the server for new
 * routes or, if some are cached, for star, review and share counts, which then triggers a route
 * download. Responses come back as handler messages, are saved to the database and the list is
 * redrawn. Taps and long presses put the chosen route in MyApplication's shared fields before
 * opening other activities.
 */
package com.obvarex.android.chinawalking.entrance;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.obvarex.android.chinarouteslibrary.AppType;
import com.obvarex.android.chinarouteslibrary.bean.GroupBean;
import com.obvarex.android.chinarouteslibrary.bean.ResponseBean;
import com.obvarex.android.chinarouteslibrary.bean.SharedRouteBean;
import com.obvarex.android.chinarouteslibrary.bean.StarsReviewsBean;
import com.obvarex.android.chinawalking.GP;
import com.obvarex.android.chinawalking.LongPressRouteListActivity;
import com.obvarex.android.chinawalking.MyApplication;
import com.obvarex.android.chinawalking.MyDatabaseAdapter;
import com.obvarex.android.chinawalking.R;
import com.obvarex.android.chinawalking.RoutePhotoActivity3;
import com.obvarex.android.chinawalking.RouteShareActivity;
import com.obvarex.android.chinawalking.ToastAdListener;
import com.obvarex.android.chinawalking.record.MainActivity3;
import com.obvarex.android.chinawalking.record.TypesOfFollowedTrack;

import java.util.ArrayList;
import java.util.List;

public class GroupRoutesListFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private final float AD_POSSIBILITY_BANNER = 0.8f;
    private LinearLayout llChooseGroup;
    private Spinner spGroup;
    private ListView lvGroupRoutes;
    private TextView tvGroupHint;
    private SwipeRefreshLayout srGroupRoutes;
    protected GroupRouteListAdapter groupRoutesListAdapter = null;
    private RouteListActivity mActivity;
    private String mParam1;
    private String mParam2;
    private OnFragmentInteractionListener mListener;
    private ArrayList<GroupBean> listGroup;
    private MyDatabaseAdapter myDB;
    // The ListView position clicked.
    private int iClickedRoutePosition;
    /**
     * Server id of the group picked in the spinner; 0 until a selection is made, which
     * displayGroupRouteList treats as no group.
     */
    private long lSelectedGroupId;
    private InputMethodManager imm;
    private Intent intentRoutePhoto;
    private List<SharedRouteBean> listGroupRoutes;
    private List<Long> listShareRouteIdOfStars;
    private Intent intentLongPressRouteList;
    private AdView mAdView;
    private boolean isBannerAdPermitable;
    /**
     * ListView row that holds the ad; a negative value means there is no ad row and list rows map
     * one-to-one onto routes.
     */
    private int iAdPosition = -1;
    /**
     * Receives the DB-ready poll and the results that the network service posts once
     * setHandler(mHandler) has been called, so all list and view updates run on this handler's
     * thread.
     */
    private final Handler mHandler = new Handler() // handle messages
    {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GP.MSG_CHECK_IS_DB_READY:
                    // The activity may still be opening the database when this fragment starts, so
                    // the check reposts itself every 150 ms until myDB is open.
                    if (null != mActivity.myDB && mActivity.myDB.isOpen()) {
                        myDB = mActivity.myDB;
                        listGroup = myDB.getGroups(AppType.WALKING,
                                GP.getAndroidId(mActivity), false);
                        setSpinner();
                    } else {
                        mHandler.sendEmptyMessageDelayed(GP.MSG_CHECK_IS_DB_READY, 150);
                    }
                    break;
                case GP.MSG_PROCESS_GROUP_ROUTES_RESPONSE:
                    setRefreshingFalse();
                    processGroupRoutesResponse(msg);
                    break;
                case GP.MSG_PROCESS_STARS_REVIEWS_RESPONSE:
                    // The group route download starts right after the counts thread is launched
                    // and does not wait for it to finish.
                    processStarsReviewsResponse(msg);
                    downloadGroupRoutes(lSelectedGroupId);
                    break;
                case GP.MSG_REMOVE_REFRESHING:
                    setRefreshingFalse();
                    break;
                case GP.MSG_DOWNLOAD_GROUP_ROUTES:
                    downloadGroupRoutes(lSelectedGroupId);
                    break;
                case GP.MSG_DISPLAY_GROUP_ROUTES:
                    displayGroupRouteList(lSelectedGroupId);
                    break;
                case GP.MSG_NETWORK_ERROR:
                    setRefreshingFalse();
                    mActivity.showSnackBar(R.string.network_error);
                    break;
                case GP.MSG_PARSE_RESPONSE_ERROR:
                    setRefreshingFalse();
                    mActivity.showSnackBar(R.string.error_parsing_response);
                    break;
                default:
                    Log.v("ChinaWalking", "Unhandled message: " + msg.what);
                    break;
            }
        }
    };
    private View.OnClickListener overflowClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ImageView ivOverflow=(ImageView)v;
            // The tag is read as the ListView row of the clicked overflow icon.
            int position = (int) ivOverflow.getTag();
            iAdPosition = groupRoutesListAdapter.getAdPosition();
            // Rows after the ad are shifted back by one to get the route index, e.g. with the ad
            // at row 3, row 5 maps to route 4 and row 2 stays 2; the ad row itself does nothing.
            if (position != iAdPosition) {
                if (iAdPosition < 0) {
                    iClickedRoutePosition = position;
                } else if (position < iAdPosition) {
                    iClickedRoutePosition = position;
                } else {
                    iClickedRoutePosition = position - 1;
                }
                MyApplication.currentSharedRoute = MyApplication.listGroupRoutesSearched.get(iClickedRoutePosition);
                // Points are read from the database here so the long-press screen can offer Follow
                // only when the route has stored points.
                String points = myDB.getPointsOfGroupRoute(MyApplication.currentSharedRoute.getSrid());
                MyApplication.currentSharedRoute.setPoints(points);
                boolean hasPoints = points.length() > 0;
                Log.d("ChinaWalking", "points:" + points.length() + ", show Follow menu:" + hasPoints);
                // The same Intent object is reused for every press, so each extra is overwritten
                // on every call.
                intentLongPressRouteList.putExtra("com.obvarex.android.chinawalking.intentExtraName_action",
                        "action_longpress_routelist");
                intentLongPressRouteList.putExtra("com.obvarex.android.chinawalking.intentExtraName_action_type",
                        hasPoints ? "shareAndFollowAndDelete" : "shareAndDelete");
                intentLongPressRouteList.putExtra(
                        "com.obvarex.android.chinawalking.intentExtraName_routeName",
                        MyApplication.currentSharedRoute.getRouteName());
                startActivityForResult(intentLongPressRouteList,
                        GP.requestCode_longpressRoutelist);
            }
        }
    };
    /*
                 * Mandatory empty constructor for the fragment manager to instantiate the
                 * fragment (e.g. upon screen orientation changes).
                 */
    public GroupRoutesListFragment() {
    }

    @SuppressWarnings("unused")
    public static GroupRoutesListFragment newInstance(String param1, String param2) {
        GroupRoutesListFragment fragment = new GroupRoutesListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // onAttach reads its host from getActivity() and casts it, so this fragment only works
        // inside RouteListActivity; the starting ad row also comes from that activity.
        mActivity = (RouteListActivity) getActivity();
        imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        iAdPosition = mActivity.iAdPositionInGroupTracksList;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("ChinaWalking", "GRLF:onCreate()---");
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        // Both intents are built once here and reused for every click, which needs mActivity to be
        // set already by onAttach.
        intentRoutePhoto = new Intent(mActivity, RoutePhotoActivity3.class);
        intentLongPressRouteList = new Intent(mActivity, LongPressRouteListActivity.class);
        iClickedRoutePosition = -1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d("ChinaWalking", "GRLF:onCreateView()---");
        View view = inflater.inflate(R.layout.fragment_grouproutes, container, false);
        llChooseGroup = (LinearLayout) view.findViewById(R.id.llChooseGroup);
        spGroup = (Spinner) view.findViewById(R.id.spGroup);
        srGroupRoutes = (SwipeRefreshLayout) view.findViewById(R.id.srGroupRoutes);
        lvGroupRoutes = (ListView) view.findViewById(R.id.lvGroupRoutes);
        tvGroupHint=(TextView)view.findViewById(R.id.tvGroupHint);
        // Set the color scheme of the SwipeRefreshLayout by providing 4 color resource ids
        srGroupRoutes.setColorSchemeResources(
                android.R.color.holo_blue_light,
                android.R.color.holo_red_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_green_light);
        srGroupRoutes.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The 4-second MSG_REMOVE_REFRESHING is a fallback that stops the spinner when no
                // response arrives, e.g. when offline downloadGroupRoutes sends nothing.
                srGroupRoutes.setRefreshing(true);
                downloadGroupRoutes(lSelectedGroupId);
                mHandler.sendEmptyMessageDelayed(GP.MSG_REMOVE_REFRESHING, 4000);
            }
        });
        lvGroupRoutes.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Any change in scroll state hides the soft keyboard, e.g. one opened by the
                // search box.
                if (imm.isActive()) {
                    View v = mActivity.getCurrentFocus();
                    if (v != null)
                        imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int first, int visibleItemCount,
                                 int totalItemCount) {
                // Pull-to-refresh is allowed only while the first row is at the top and search is
                // collapsed, so a downward swipe in mid-list scrolls instead of reloading.
                if (mActivity.blMenuItemSearchExpanded) {
                    srGroupRoutes.setEnabled(false);
                } else {
                    srGroupRoutes.setEnabled(first == 0);
                }
                // Scrolling forgets the last clicked route, so a later redisplay scrolls to the
                // top instead of back to it.
                iClickedRoutePosition = -1;
            }
        });
        lvGroupRoutes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Same row-to-route mapping as the overflow listener: rows at or after the ad are
                // shifted back by one.
                iAdPosition = groupRoutesListAdapter.getAdPosition();
                if (position != iAdPosition) {
                    if (iAdPosition < 0) {
                        iClickedRoutePosition = position;
                    } else if (position < iAdPosition) {
                        iClickedRoutePosition = position;
                    } else {
                        iClickedRoutePosition = position - 1;
                    }
                    MyApplication.currentSharedRoute = MyApplication.listGroupRoutesSearched.get(iClickedRoutePosition);
                    // The route counts as starred when its srid is in the starred id list loaded
                    // by the last redisplay.
                    MyApplication.isMyStar = listShareRouteIdOfStars.contains(MyApplication.currentSharedRoute.getSrid());
                    startActivityForResult(intentRoutePhoto, GP.requestCode_groupRouteList);
                }
            }
        });
        // The long press shares its body with the overflow click; both lead to onActivityResult
        // with requestCode_longpressRoutelist.
        lvGroupRoutes.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                iAdPosition = groupRoutesListAdapter.getAdPosition();
                if (position != iAdPosition) {
                    if (iAdPosition < 0) {
                        iClickedRoutePosition = position;
                    } else if (position < iAdPosition) {
                        iClickedRoutePosition = position;
                    } else {
                        iClickedRoutePosition = position - 1;
                    }
                    MyApplication.currentSharedRoute = MyApplication.listGroupRoutesSearched.get(iClickedRoutePosition);
                    String points = myDB.getPointsOfGroupRoute(MyApplication.currentSharedRoute.getSrid());
                    MyApplication.currentSharedRoute.setPoints(points);
                    boolean hasPoints = points.length() > 0;
                    Log.d("ChinaWalking", "points:" + points.length() + ", show Follow menu:" + hasPoints);
                    intentLongPressRouteList.putExtra("com.obvarex.android.chinawalking.intentExtraName_action",
                            "action_longpress_routelist");
                    intentLongPressRouteList.putExtra("com.obvarex.android.chinawalking.intentExtraName_action_type",
                            hasPoints ? "shareAndFollowAndDelete" : "shareAndDelete");
                    intentLongPressRouteList.putExtra(
                            "com.obvarex.android.chinawalking.intentExtraName_routeName",
                            MyApplication.currentSharedRoute.getRouteName());
                    startActivityForResult(intentLongPressRouteList,
                            GP.requestCode_longpressRoutelist);
                }
                // Returning true consumes the long press, so the plain click handler does not also
                // fire.
                return true;
            }
        });
        // Ad view.
        mAdView = (AdView) view.findViewById(R.id.ad);
        // The ad banner is turned off here, so the branch below always hides the AdView and the
        // lifecycle ad calls are skipped.
        isBannerAdPermitable = false;
        if (isBannerAdPermitable) {
            mAdView.setVisibility(View.VISIBLE);
            mAdView.setAdListener(new ToastAdListener(mActivity));
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        } else {
            mAdView.setVisibility(View.GONE);
        }
        Log.d("ChinaWalking", "GRLF:onCreateView finished--");
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.setBackgroundColor(Color.WHITE);
        Log.d("ChinaWalking", "GRLF:onViewCreated---");
        // Starts the DB-ready poll; the spinner and route list fill in only after the database is
        // open.
        mHandler.sendEmptyMessage(GP.MSG_CHECK_IS_DB_READY);
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("ChinaWalking", "GRLF:onResume---");
        if (isBannerAdPermitable) {
            mAdView.resume();
        }
    }

    @Override
    public void onPause() {
        Log.d("ChinaWalking", "GRLF:onPause---");
        if (isBannerAdPermitable) {
            mAdView.pause();
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.d("ChinaWalking", "GRLF:onStop---");
        // Pending polls and responses are dropped so they do not touch views or the database after
        // the fragment stops.
        mHandler.removeMessages(GP.MSG_CHECK_IS_DB_READY);
        mHandler.removeMessages(GP.MSG_PROCESS_GROUP_ROUTES_RESPONSE);
        mHandler.removeMessages(GP.MSG_PROCESS_STARS_REVIEWS_RESPONSE);
        mHandler.removeMessages(GP.MSG_NETWORK_ERROR);
        mHandler.removeMessages(GP.MSG_REMOVE_REFRESHING);
    }

    @Override
    public void onDestroy() {
        if (isBannerAdPermitable) {
            mAdView.destroy();
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("ChinaWalking", "GRLF:onActivityResult---");
        // Runs before either request is handled, so progress dialogs are tied to the route list
        // activity again.
        MyApplication.activityOfProgressDialog = GP.ROUTELIST_ACTIVITY;
        if (requestCode == GP.requestCode_groupRouteList) {
            displayGroupRouteList(lSelectedGroupId);
        } else if (requestCode == GP.requestCode_longpressRoutelist) {
            Log.d("ChinaWalking", "GRLF:onActivityResult---longpressRoutelist");
            // MyApplication.currentSharedRoute still holds the route set by the long press or
            // overflow click that opened the menu.
            String strRouteName = MyApplication.currentSharedRoute.getRouteName();
            long sgid = MyApplication.currentSharedRoute.getSgid();
            long srid = MyApplication.currentSharedRoute.getSrid();
            switch (resultCode) {
                case GP.resultCode_confirm_delete:
                    // Only the link between the group (sgid) and the route (srid) is removed; a
                    // count of 0 means no row matched and the route stays listed.
                    if (myDB.deleteGroupRouteRelation(sgid, srid) > 0) {
                        mActivity.showSnackBar(getString(R.string.routeDeleted) + strRouteName);
                        Log.d("ChinaWalking", "route name:" + strRouteName + "," + String.valueOf(srid) + " is deleted!");
                        displayGroupRouteList(lSelectedGroupId); // Refresh the got list.
                    } else {
                        mActivity.showSnackBar(getString(R.string.routeNotDeleted) + strRouteName);
                        Log.d("ChinaWalking", "route name:" + strRouteName + "," + String.valueOf(srid) + " is NOT deleted!");
                    }
                    break;
                case GP.resultCode_share:
                    Intent intent = new Intent(mActivity, RouteShareActivity.class);
                    intent.putExtra("com.obvarex.android.chinawalking.routeSrid", srid);
                    intent.putExtra("com.obvarex.android.chinawalking.intentExtraName_routeName", strRouteName);
                    startActivity(intent);
                    break;
                case GP.resultCode_follow:
                    // The follow screen reads the route from MyApplication.currentSharedRoute,
                    // whose points were loaded when the menu was opened.
                    MyApplication.followedTrackType = TypesOfFollowedTrack.SHARED;
                    startActivity(new Intent(mActivity, MainActivity3.class));
                    break;
                default:
                    break;
            }
        }
    }

    private void setRefreshingFalse() {
        if (srGroupRoutes != null) srGroupRoutes.setRefreshing(false);
    }

    /**
     * Reloads the group's routes from the local database and either builds the adapter or hands it
     * the new list; it does nothing when no group is selected or the database is not open.
     */
    private void displayGroupRouteList(long lGroupId) {
        Log.d("ChinaWalking", "Display groupRouteList.---");
        if (0 == lGroupId) {
            Log.d("ChinaWalking", "---NO group selected.");
        } else if (null == myDB || !myDB.isOpen()) {
            Log.d("ChinaWalking", "---null == myDB || !myDB.isOpen() = ");
        } else {
            listGroupRoutes = myDB.getGroupRoutes(GP.getRouteReviewNumber(mActivity), lGroupId);
            // The count is taken before the ad placeholder is added, so it holds real routes only;
            // spinner selection uses it to choose the download path.
            iRouteNumberOfSelectedGroup = listGroupRoutes.size();
            Log.d("ChinaWalking", "---shared routes number:" + iRouteNumberOfSelectedGroup);
            MyApplication.listGroupRoutesSearched = listGroupRoutes;
            // A blank SharedRouteBean is added when the ad row fits in the list, e.g. 5 routes
            // with the ad at row 2 give 6 entries; with the ad at row 7 nothing is added.
            if (iAdPosition >= 0 && iAdPosition <= listGroupRoutes.size()) {
                listGroupRoutes.add(new SharedRouteBean());
            }
            listShareRouteIdOfStars = myDB.getSridOfMyStars();
            Log.d("ChinaWalking", "---StarReview number:" + listShareRouteIdOfStars.size());
            if (null == groupRoutesListAdapter) {
                groupRoutesListAdapter = new GroupRouteListAdapter(mActivity,
                        listGroupRoutes, listShareRouteIdOfStars, iAdPosition,
                        1, overflowClickListener);
                lvGroupRoutes.setAdapter(groupRoutesListAdapter);
            } else {
                groupRoutesListAdapter.setList(
                        listGroupRoutes, listShareRouteIdOfStars);
                ((SharedRouteFilter) groupRoutesListAdapter.getFilter()).setList(listGroupRoutes);
                groupRoutesListAdapter.notifyDataSetChanged();
                // An open search is run again so the list shows filtered results and not the full
                // reload.
                if (mActivity.blMenuItemSearchExpanded) {
                    mActivity.doQuery();
                }
                // Scrolls to one row above the last clicked route, e.g. clicked route 4 puts row 3
                // at the top; with no click (-1) or the first route it goes to the top.
                if (iClickedRoutePosition >= 1 && iClickedRoutePosition < listGroupRoutes.size()) {
                    lvGroupRoutes.setSelection(iClickedRoutePosition - 1);
                } else {
                    lvGroupRoutes.setSelection(0);
                }
            }
            Log.d("ChinaWalking", "Finished to display shared group routes.---");
        }
    }

    /**
     * Rebuilds the list after the activity's ad row has changed and also passes the new ad row to
     * the adapter. It reads myDB without a check, so it must only run after the DB poll has set
     * it, and it neither reruns search nor restores the scroll position.
     */
    protected void reDisplayGroupRouteList() {
        iAdPosition = mActivity.iAdPositionInGroupTracksList;
        listGroupRoutes = myDB.getGroupRoutes(GP.getRouteReviewNumber(mActivity), lSelectedGroupId);
        iRouteNumberOfSelectedGroup = listGroupRoutes.size();
        Log.d("ChinaWalking", "---shared routes number:" + iRouteNumberOfSelectedGroup);
        if (iAdPosition >= 0 && iAdPosition <= listGroupRoutes.size()) {
            listGroupRoutes.add(new SharedRouteBean());
        }
        MyApplication.listGroupRoutesSearched = listGroupRoutes;
        listShareRouteIdOfStars = myDB.getSridOfMyStars();
        if (null == groupRoutesListAdapter) {
            groupRoutesListAdapter = new GroupRouteListAdapter(mActivity,
                    listGroupRoutes, listShareRouteIdOfStars, iAdPosition,
                    1, overflowClickListener);
            lvGroupRoutes.setAdapter(groupRoutesListAdapter);
        } else {
            groupRoutesListAdapter.setRouteList(listGroupRoutes);
            ((SharedRouteFilter) groupRoutesListAdapter.getFilter()).setList(listGroupRoutes);
            groupRoutesListAdapter.setAdPosition(iAdPosition);
            groupRoutesListAdapter.notifyDataSetChanged();
        }
    }

    private void setSpinner() {
        ArrayList<String> listGroupName = new ArrayList<>();
        for (GroupBean group : listGroup) {
            listGroupName.add(group.getGroupName());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mActivity,
                android.R.layout.simple_spinner_item, listGroupName);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spGroup.setAdapter(adapter);
        // Saves the chosen position as a preference, shows cached routes, then downloads all
        // routes when none are cached, or else refreshes the counts first.
        spGroup.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                Log.d("ChinaWalking", "spGroup selected: " + position);
                GP.setPref(mActivity, "pref_last_selected_group_position", position);
                lSelectedGroupId = listGroup.get(position).getSgid();
                displayGroupRouteList(lSelectedGroupId);
                if (null == listGroupRoutes || iRouteNumberOfSelectedGroup <= 0) {
                    downloadGroupRoutes(lSelectedGroupId);
                } else {
                    downloadStarsReviews(lSelectedGroupId);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // With no groups the picker is hidden and a hint shown; otherwise the saved position is
        // restored, falling back to 0 when it is out of range, e.g. after a group was removed.
        if (listGroupName.size() > 0) {
            llChooseGroup.setVisibility(View.VISIBLE);
            tvGroupHint.setVisibility(View.GONE);
            int lastSelectedGroupPosition = GP.getPref(mActivity,
                    "pref_last_selected_group_position", 0);
            if (lastSelectedGroupPosition >= 0 && lastSelectedGroupPosition < listGroupName.size()) {
                spGroup.setSelection(lastSelectedGroupPosition);
            } else {
                spGroup.setSelection(0);
            }
        } else {
            llChooseGroup.setVisibility(View.GONE);
            tvGroupHint.setVisibility(View.VISIBLE);
        }
    }  // End of setSpinner().
    /**
     * Holds the real route count of the last display; it keeps its old value when
     * displayGroupRouteList returns early.
     */
    private int iRouteNumberOfSelectedGroup = 0;

    private void downloadGroupRoutes(long sgid) {
        // Offline calls do nothing; the result arrives later as MSG_PROCESS_GROUP_ROUTES_RESPONSE
        // on mHandler.
        if (GP.isInternetConnected(mActivity.connectivityManager)) {
            mActivity.networkService.setHandler(mHandler);
            // The newest stored route time for the group is sent with the request.
            long lTime = mActivity.myDB.getLatestTimeOfGroupRoutes(sgid);
            mActivity.networkService.downloadGroupRoutes(sgid, lTime);
        }
    }

    private void downloadStarsReviews(long sgid) {
        if (GP.isInternetConnected(mActivity.connectivityManager)) {
            mActivity.networkService.setHandler(mHandler);
            mActivity.networkService.downloadStarsReviews(sgid);
        }
    }

    private void processGroupRoutesResponse(Message msg) {
        if (srGroupRoutes != null) {
            Log.d("ChinaWalking", "GRLY:  set refreshing false---6");
            srGroupRoutes.setRefreshing(false);
        }
        final ResponseBean responseBean = (ResponseBean) msg.obj;
        // An error code of 0 with zero records leaves the list as it is; a non-zero code shows the
        // server's message.
        if (responseBean.getErrorCode() == 0) {
            if (responseBean.getRecordsNumber() > 0) {
                List<SharedRouteBean> listRoute;
                try {
                    listRoute = JSON.parseArray(responseBean.getMessage(),
                            SharedRouteBean.class);
                } catch (JSONException e) {
                    Log.e("ChinaWalking", "JSONException", e);
                    mActivity.showSnackBar("Error of parsing response of routes.");
                    return;
                }
                // Each parsed route is saved one at a time; the list is then reloaded from the
                // database, not from the parsed beans.
                if (listRoute.size() > 0 && null != myDB && myDB.isOpen()) {
                    for (SharedRouteBean route : listRoute) {
                        mActivity.myDB.saveGroupRouteInfo(route);

                    }
                }
                displayGroupRouteList(lSelectedGroupId);
            }
        } else {
            Log.e("ChinaWalking", "Download Error:" + responseBean.getMessage());
            mActivity.showSnackBar(responseBean.getMessage());
        }
    }

    private void processStarsReviewsResponse(Message msg) {
        if (srGroupRoutes != null) {
            Log.d("ChinaWalking", "GRLF: set refreshing false---5");
            srGroupRoutes.setRefreshing(false);
        }
        final ResponseBean responseBean = (ResponseBean) msg.obj;
        if (responseBean.getErrorCode() == 0) {
            // The count updates run on a new thread; the redisplay is posted back through
            // MSG_DISPLAY_GROUP_ROUTES so the views are changed on the handler's thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (responseBean.getRecordsNumber() > 0) {
                        List<StarsReviewsBean> listBean;
                        try {
                            listBean = JSON.parseArray(responseBean.getMessage(),
                                    StarsReviewsBean.class);
                        } catch (JSONException e) {
                            Log.e("ChinaWalking", "JSONException", e);
                            mActivity.showSnackBar("Error of parsing response of reviews.");
                            return;
                        }

                        if (listBean.size() > 0 && null != myDB && myDB.isOpen()) {
                            // All updates go into one transaction, which commits because
                            // setTransactionSuccessful is called before endTransaction; each row
                            // sets stars, reviews and shares for its srid.
                            myDB.beginTransaction();
                            for (StarsReviewsBean starReview : listBean) {
                                myDB.execSQL("update tSharedRoute" +
                                        " set stars=" + starReview.getStars() +
                                        ",reviews=" + starReview.getReviews() +
                                        ",shares=" + starReview.getShares() +
                                        " where srid=" + starReview.getSrid());
                            }
                            myDB.setTransactionSuccessful();
                            myDB.endTransaction();
                            mHandler.sendEmptyMessage(GP.MSG_DISPLAY_GROUP_ROUTES);
                        }
                    }
                }
            }).start();
        } else {
            Log.e("ChinaWalking", "Download Error:" + responseBean.getMessage());
            mActivity.showSnackBar(responseBean.getMessage());
        }
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(String id);
    }

}
