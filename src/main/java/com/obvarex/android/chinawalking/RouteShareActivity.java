/*
 * Lets the user upload the current recorded route to a server and then share an uploaded route by
 * web link, with a group, or globally. The upload runs as a chain of steps. First, an optional
 * reverse geocode of the route's first point fills in country, province and city. Next, each photo
 * in the route's time window goes to Qiniu storage one at a time. Last, the compressed points,
 * markers and photo list are sent through NetworkService. Results from the geocoder, the Qiniu
 * callbacks and NetworkService all arrive as messages in mHandler, which starts each next step and
 * sets the button states. A positive srid, whether from the intent or from a successful upload,
 * means only the sharing controls apply.
 */
package com.obvarex.android.chinawalking;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.Snackbar;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.qiniu.android.common.FixedZone;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.android.storage.UploadOptions;
import com.obvarex.android.chinarouteslibrary.AppType;
import com.obvarex.android.chinarouteslibrary.bean.GroupBean;
import com.obvarex.android.chinarouteslibrary.bean.LatLngBean;
import com.obvarex.android.chinarouteslibrary.bean.MyRouteBean;
import com.obvarex.android.chinarouteslibrary.bean.PhotoBean;
import com.obvarex.android.chinarouteslibrary.bean.ResponseBean;
import com.obvarex.android.chinarouteslibrary.bean.SharedRouteBean;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Acts as the click listener for both buttons and as the checked-change listener for the share
 * radio group.
 */
public class RouteShareActivity extends AppCompatActivity implements
        View.OnClickListener, RadioGroup.OnCheckedChangeListener{
    private Context mContext;
    private Resources mResources;
    private ContentResolver mContentResolver;
    private MyDatabaseAdapter myDB;
    private GeoCoder mSearch;

    private NetworkService networkService;
    private Button btnUpload;
    private Button btnShare;
    private LinearLayout llChooseGroup;
    private ProgressBar progressBar;
    private TextView tvProgress;
    private Spinner spGroup;

    /**
     * Built in uploadRoute and completed in uploadRouteInfo, so uploadRoute must run first in
     * every upload chain.
     */
    private SharedRouteBean routeNeedShared;

    private UploadManager uploadManager;
    private UploadOptions uploadOptions;

    private ConnectivityManager mConnectivityManager;
    private FirebaseAnalytics mFirebaseAnalytics;

    private ArrayList<GroupBean> listGroup;
    private ArrayList<PhotoBean> listPhoto;

    /**
     * strMyName comes from preferences and stays empty until the user enters an author name;
     * uploadToken is read when photo uploading starts.
     */
    private String uploadToken, strAid, strMyName, strCurrentRouteName;

    /**
     * Index of the next photo to send and the total number of photos; uploadNextPhoto compares the
     * two to decide when the route info goes out.
     */
    private int currentPhotoIndex=0;
    private int photoNumberInARoute=0;
    /**
     * Copied from the current route in uploadRoute; they bound the database queries for points,
     * markers and photos.
     */
    private long lBeginTime, lEndTime;
    private long lid;
    /**
     * Starts at 0 when the intent has no value. It becomes positive once the server returns an id,
     * and web, group and global sharing all use it.
     */
    private long srid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route_share);
        Log.d("ChinaWalking", "RouteShareActivity onCreate()---");

        // setStatusBarColor exists only from API 21, so older devices keep the default status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.statusbar_background));
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mContext = this;
        mResources = getResources();
        mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mContentResolver=mContext.getContentResolver();
        myDB = new MyDatabaseAdapter(this);
        myDB.open();
        strAid = GP.getAndroidId(this);

        // Once a name is stored, the name field is hidden and isMyNameValid accepts without
        // reading it.
        strMyName = GP.getSharedPref(this, "pref_nickname_by_aid", "").trim();
        if(strMyName.length()>0) {
            findViewById(R.id.tlMyName).setVisibility(View.GONE);
        }

        networkService = new NetworkService(mContext);
        // Network results come back as messages on mHandler rather than as return values.
        networkService.setHandler(mHandler);

        progressBar = (ProgressBar)findViewById(R.id.progressBar);
        tvProgress = (TextView)findViewById(R.id.tvProgress);

        llChooseGroup = (LinearLayout) findViewById(R.id.llChooseGroup);
        spGroup=(Spinner)findViewById(R.id.spGroup);

        btnUpload=(Button)findViewById(R.id.btnUpload);
        btnShare=(Button)findViewById(R.id.btnShare);
        // Upload becomes enabled only through the checkbox, and share only after a radio button is
        // picked.
        btnUpload.setEnabled(false);
        btnShare.setEnabled(false);

        // Attach listeners
        btnUpload.setOnClickListener(this);
        btnShare.setOnClickListener(this);

        ((CheckBox)findViewById(R.id.cbxUpload)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                btnUpload.setEnabled(b);
            }
        });

        ((RadioGroup) (findViewById(R.id.rgShare))).setOnCheckedChangeListener(this);

        Intent intent = getIntent();
        // A positive srid means the route is already on the server.
        srid = intent.getLongExtra("com.obvarex.android.chinawalking.routeSrid", 0);
        strCurrentRouteName=intent.getStringExtra("com.obvarex.android.chinawalking.intentExtraName_routeName");
        if(strCurrentRouteName == null) {
            strCurrentRouteName = "";
        }

        if(srid>0) {    // Taken from route list, no to upload
            findViewById(R.id.tlMyName).setVisibility(View.GONE);
            findViewById(R.id.llUpload).setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
            tvProgress.setVisibility(View.GONE);
            llChooseGroup.setVisibility(View.GONE);
        } else {
            // For a route that isn't uploaded yet, the share controls stay hidden until
            // processUploadRouteResponse reveals them.
            progressBar.setVisibility(View.GONE);
            tvProgress.setVisibility(View.GONE);

            ((RadioGroup) (findViewById(R.id.rgShare))).setVisibility(View.GONE);
            findViewById(R.id.btnShare).setVisibility(View.GONE);
        }

        setSpinner();

        mSearch = GeoCoder.newInstance();
        // The forward-geocode result is ignored. A reverse-geocode result is always posted, with a
        // null obj on failure, so the upload continues even when geocoding fails.
        mSearch.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
            @Override
            public void onGetGeoCodeResult(GeoCodeResult result) {
                if (result == null ||
                        result.error != SearchResult.ERRORNO.NO_ERROR) {
                    return;
                }
            }

            @Override
            public void onGetReverseGeoCodeResult(ReverseGeoCodeResult result) {
                if (result == null ||
                        result.error != SearchResult.ERRORNO.NO_ERROR) {
                    mHandler.sendEmptyMessage(GP.MSG_GET_PROVINCE_RESPONSE);
                } else {
                    mHandler.sendMessage(mHandler.obtainMessage(GP.MSG_GET_PROVINCE_RESPONSE, result));
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onStop(){
        super.onStop();
        Log.d("ChinaWalking", "RSA:onStop---");
        // Drops queued responses and photo steps so nothing runs after the activity stops;
        // removing MSG_UPLOAD_NEXT_PHOTO ends a photo sequence that is still running.
        mHandler.removeMessages(GP.MSG_UPLOAD_ROUTE_RESPONSE);
        mHandler.removeMessages(GP.MSG_SHARE_ROUTE_WITH_GROUP_RESPONSE);
        mHandler.removeMessages(GP.MSG_UPLOAD_NEXT_PHOTO);
        // No ad is shown when web share (index 0) is selected, because that choice opens a chooser
        // activity, which itself stops this one. Index -1 (nothing chosen) still allows an ad.
        if (GP.isAdPermitable(this)  && selectedRadioButtonIndex != 0) {
            Log.d("ChinaWalking", "Display Interstitial Ad---");
            new ShowInterstitialAd(this).show();
        } else Log.d("ChinaWalking", "NO Interstitial Ad---");

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Upload callbacks may still arrive after this, which is why they check myDB.isOpen()
        // before touching the database.
        mSearch.destroy();
        myDB.close();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                Log.d("ChinaWalking", "RouteShare:home pressed---");
                finish();
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view){
        switch (view.getId()) {
            case R.id.btnShare:
                doRouteShare();
                break;
            case R.id.btnUpload:
                // An invalid name stops here, leaving the button and progress views untouched.
                if(isMyNameValid()) {
                    // Disabled while the upload runs; a failure enables it again.
                    btnUpload.setEnabled(false);
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setIndeterminate(true);
                    tvProgress.setVisibility(View.VISIBLE);

                    logFirebaseAnalytics("Upload_route");

                    // Starts the chain: geocode, then photos, then route info.
                    getProvinceToUploadRoute();
                }
                break;
            default:
                break;
        }
    }

    private int selectedRadioButtonIndex=-1;     // -1:uninitialized;0:Share by Web Page; 1: Share with Group; 2: share to all over the world.
    private long lSelectedGroupId = -1;

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId){
        // Any choice enables sharing; doRouteShare then branches on the index set here.
        btnShare.setEnabled(true);
        switch (checkedId) {
            case R.id.rbWebShare:
                selectedRadioButtonIndex=0;
                llChooseGroup.setVisibility(View.GONE);
                break;
            case R.id.rbGroupShare:
                selectedRadioButtonIndex=1;
                llChooseGroup.setVisibility(View.VISIBLE);
                break;
            case R.id.rbGlobalShare:
                selectedRadioButtonIndex=2;
                llChooseGroup.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }

    private void setSpinner() {
        // Only groups for the walking app type and this device's id fill the spinner.
        listGroup = myDB.getGroups(AppType.WALKING, GP.getAndroidId(mContext), false);
        final ArrayList<String> listGroupName =new ArrayList<>();
        for(GroupBean group:listGroup) {
            listGroupName.add(group.getGroupName());
        }
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(mContext, android.R.layout.simple_spinner_item, listGroupName);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spGroup.setAdapter(arrayAdapter);

        spGroup.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Spinner position maps directly to listGroup because listGroupName was built from
                // it in the same order.
                lSelectedGroupId = listGroup.get(position).getSgid();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // With no groups, lSelectedGroupId stays -1 and shareRouteWithGroup shows the select-group
        // hint.
        if (listGroupName.size()>0) {
            spGroup.setSelection(0);
        }
    }

    private boolean isMyNameValid()  {

        // Reads the text field only when no name was stored; the trimmed input is saved so later
        // visits skip the field.
        if(strMyName.length()<1){
            String myName = ((TextInputEditText)(findViewById(R.id.tetMyName))).getText().toString().trim();
            if (myName.length()<1) {
                Snackbar.make(findViewById(R.id.container), "Please input your name as the route's author.", Snackbar.LENGTH_SHORT).show();
                return false;
            }
            strMyName=myName;
            GP.setSharedPref(this, "pref_nickname_by_aid", strMyName);
        }

        return true;
    }

    private void getProvinceToUploadRoute() {
        LatLngBean llBean =myDB.getFirstLatLngByTime(MyApplication.currentMyRoute.getBeginTime(),MyApplication.currentMyRoute.getEndTime());

        // A latitude below -500 can't be a real coordinate, so geocoding is skipped and the route
        // uploads with the location fields it already has.
        if(llBean.getLatitude()<-500){
            uploadRoute();
        } else {
            displayProgress("GeoCoding to get province");

            mSearch.reverseGeoCode(new ReverseGeoCodeOption()
                    .location(new LatLng(llBean.getLatitude(), llBean.getLongitude())));
        }
    }

    private void processGetProvinceResponse(Message msg) {
        String strCountry,strProvince, strCity;

        // A null obj comes from the geocoder listener's failure branch; every location field then
        // gets the same fixed placeholder.
        ReverseGeoCodeResult result=(ReverseGeoCodeResult)msg.obj;
        if(result==null) {
            Log.e("ChinaWalking", "RSA:ReverseGeoCode:未知");
            strCountry="未知";
            strProvince="未知";
            strCity="未知";

            MyApplication.currentMyRoute.setCountry(strCountry);
            MyApplication.currentMyRoute.setProvince(strProvince);
            MyApplication.currentMyRoute.setCity(strCity);

        } else {
            ReverseGeoCodeResult.AddressComponent address=result.getAddressDetail();
            strCountry=address.countryName;
            strProvince=address.province;
            strCity=address.city;

            MyApplication.currentMyRoute.setCountry(strCountry);
            MyApplication.currentMyRoute.setProvince(strProvince);
            MyApplication.currentMyRoute.setCity(strCity);

            Log.d("ChinaWalking", "RSA:ReverseGeoCode:" + strCountry+","+strProvince+","+strCity);
        }

        // Runs in both branches, so the upload always proceeds after geocoding.
        uploadRoute();
    }

    public void uploadRoute() {

        // Do some preparing
        displayProgress(mResources.getString(R.string.route_uploading));

        MyRouteBean route= MyApplication.currentMyRoute;
        lBeginTime=route.getBeginTime();
        lEndTime=route.getEndTime();
        lid=route.getLid();

        // Server ids and counters start at zero; the photo count is set below when photos exist,
        // and points, markers and photos are added in uploadRouteInfo.
        routeNeedShared =new SharedRouteBean(0L, 0L, strAid,  strMyName,
                route.getRouteName(), route.getRouteDesc(), route.getRouteType(), route.getBeginTime(), route.getEndTime(),
                route.getDuration(), route.getDistance(), route.getAverageSpeed(), route.getMaxSpeed(),
                0, 0, 0, 0, 0L, route.getCountry(), route.getProvince(), route.getCity());

        // Upload Photos
        listPhoto= GP.getPhotosToShare(mContentResolver, myDB, lBeginTime, lEndTime);
        // With no photos, the Qiniu token fetch and photo loop are skipped entirely.
        if(listPhoto !=null && listPhoto.size()>0){
            myDB.setPositionToPhotos(lBeginTime, lEndTime, listPhoto);
            photoNumberInARoute = listPhoto.size();
            Log.d("ChinaWalking", "photo numbers:"+photoNumberInARoute);
            routeNeedShared.setPhotos(photoNumberInARoute);
            // The photo step continues when mHandler receives MSG_UPLOAD_PHOTOS, which calls
            // uploadPhotos.
            networkService.downloadQiniuToken();
        } else {
            uploadRouteInfo();
        }
    }

    private void uploadRouteInfo() {
        // The database may already be closed by onDestroy when this runs from a late callback.
        if(myDB!=null && myDB.isOpen()) {
            // Do some preparing
            displayProgress(mResources.getString(R.string.route_uploading));

            // The speed threshold of the current route is passed along with the time window.
            String strZipPoints = myDB.getZippedLatLngsOfMyRoute(lBeginTime, lEndTime, MyApplication.currentMyRoute.getSpeedThreshold());
            // An empty result means no points; the chain ends here and upload is enabled again for
            // a retry.
            if ("".equals(strZipPoints)) {
                displayProgress(mResources.getString(R.string.noPointsInRoute));
                closeProgress();
                btnUpload.setEnabled(true);
            } else {
                routeNeedShared.setPoints(strZipPoints);
                routeNeedShared.setMarkerList(myDB.getMarkersOfMyRoute(lBeginTime, lEndTime));
                routeNeedShared.setPhotoList(listPhoto);
                // The server's answer comes back as MSG_UPLOAD_ROUTE_RESPONSE.
                networkService.uploadRoute(routeNeedShared);
            }
        } else {
            Log.e("ChinaWalking", "RSA: DB closed when upload route info---");
        }
    }

    public void uploadPhotos() {
        // Create instance
        Configuration config = new Configuration.Builder()
                .zone(FixedZone.zone0)
                .build();
        uploadManager = new UploadManager(config);

        // Create uploadOptions
        uploadOptions = new UploadOptions(null, null, false,
                new UpProgressHandler() {
                    @Override
                    public void progress(String key, double percent) {
                        updateStatus(percent);
                    }
                }, null);

        // The token fetched earlier is reused for every photo, and the index is reset so each run
        // starts at the first photo.
        uploadToken= networkService.getQiniuToken();
        currentPhotoIndex=0;
        uploadNextPhoto();
    }

    private void uploadNextPhoto(){
        // With 3 photos, the index moves 0, 1, 2. After the third completion it reaches 3 and the
        // route info is sent.
        if (currentPhotoIndex >= photoNumberInARoute) {
            uploadRouteInfo();
        } else {
            if(myDB!=null && myDB.isOpen()) {
                // The index is shown one-based, so the first of 3 photos reads as 1 of 3.
                displayProgress(String.format(mResources.getString(R.string.uploading_photo), currentPhotoIndex + 1, photoNumberInARoute));
                // The post-increment advances the index before the asynchronous upload, so the
                // next message picks the following photo.
                PhotoBean onePhoto = listPhoto.get(currentPhotoIndex++);
                final long lPhotoTime = onePhoto.getTakeTime();
                final double lat = onePhoto.getLatitude();
                final double lng = onePhoto.getLongitude();
                final String strPhotoPath = onePhoto.getPath();
                Log.d("ChinaWalking", "Photo fie:" + strPhotoPath);
                File photoFile = new File(strPhotoPath);
                // The storage key combines the device id and the photo's take time, for example an
                // id followed by a slash and the millisecond timestamp.
                String key = strAid + "/" + Long.toString(lPhotoTime);
                // Photos already recorded as uploaded are skipped by a direct recursive call,
                // without going through the handler.
                if(myDB.isPhotoUploaded(strPhotoPath)){
                    uploadNextPhoto();
                } else {
                    uploadManager.put(photoFile, key, uploadToken, new UpCompletionHandler() {
                        @Override
                        public void complete(String key, ResponseInfo respInfo, JSONObject jsonData) {
                            if (respInfo.isOK()) {
                                if(myDB!=null & myDB.isOpen()) {
                                    myDB.saveUploadedPhoto(strPhotoPath, lat, lng, lPhotoTime);
                                }
                                Log.d("ChinaWalking", "Photo upload succeed---");

                            } else {
                                mHandler.sendEmptyMessage(GP.MSG_UPLOAD_PHOTO_FAILED);
                                Log.d("ChinaWalking", "PHOTO UPLOAD response:" + respInfo.toString());

                                if (jsonData != null) {
                                    Log.d("ChinaWalking", "-PHOTO UPLOAD:" + jsonData.toString());
                                }
                            }

                            // Sent on success and failure alike, so one failed photo doesn't stop
                            // the rest or the final route upload.
                            mHandler.sendEmptyMessage(GP.MSG_UPLOAD_NEXT_PHOTO);
                        }
                    }, uploadOptions);
                }
            } else {
                Log.e("ChinaWalking", "RSA: DB closed when upload next photo---");
            }
        }
    }

    private synchronized void updateStatus(double percentage) {
    }

    private void doRouteShare() {
        // Index -1 means no radio button was chosen yet.
        if(selectedRadioButtonIndex==0){
            shareRouteByWebPage();
        } else if(selectedRadioButtonIndex==1){
            shareRouteWithGroup();
        } else if(selectedRadioButtonIndex==2){
            shareRouteWithGlobal();
        } else {
            Snackbar.make(findViewById(R.id.container), "No action for such choice.", Snackbar.LENGTH_SHORT).show();
        }
    }

    private void shareRouteByWebPage(){

        logFirebaseAnalytics("Share_webPage");

        // The link gets the route name, a separator and the device language; for English the last
        // part ends in "&l=en".
        String strLink = strCurrentRouteName + ".   "+ GP.getLinkByRouteId(srid)+"&l="+ Locale.getDefault().getLanguage();
        String strHeader=mContext.getString(R.string.share_my_route);
        Log.d("ChinaWalking", "----Share route  Link: "+strLink);

        Intent intentShare = new Intent(Intent.ACTION_SEND);
        intentShare.setType("text/plain");
        intentShare.putExtra(Intent.EXTRA_TEXT, strLink);
        mContext.startActivity(Intent.createChooser(intentShare, strHeader));
    }

    private void shareRouteWithGroup(){
        // -1 means no group was selected, for example when the user has no groups.
        if (lSelectedGroupId < 0){
            Snackbar.make(findViewById(R.id.container), R.string.select_group_hint, Snackbar.LENGTH_SHORT).show();
        } else {
            if (GP.isInternetConnected(mConnectivityManager)) {

                logFirebaseAnalytics("Share_group");

                // Disabled until processShareRouteResponse or an error message enables it again.
                findViewById(R.id.btnShare).setEnabled(false);
                networkService.shareRouteWithGroup(srid, lSelectedGroupId);
            } else {
                Snackbar.make(findViewById(R.id.container), R.string.connect_to_interent, Snackbar.LENGTH_SHORT).show();
            }
        }
    }

    private void shareRouteWithGlobal(){
        GP.setSharedPref(mContext, "pref_global_tracks_allowed", true);

        if (GP.isInternetConnected(mConnectivityManager)) {
            logFirebaseAnalytics("Share_global");

            findViewById(R.id.btnShare).setEnabled(false);
            GP.setSharedPref(mContext, "pref_global_tracks_allowed", true);

            // Global sharing uses the group-sharing request with group id 0, and its response
            // takes the same path.
            networkService.shareRouteWithGroup(srid, 0);
        } else {
            Snackbar.make(findViewById(R.id.container), R.string.connect_to_interent, Snackbar.LENGTH_SHORT).show();
        }
    }

    /**
     * Each event carries the device id and the current time in milliseconds.
     */
    private void logFirebaseAnalytics(String event){
        Bundle params = new Bundle();
        params.putString("aid", GP.getAndroidId(mContext));
        params.putLong("time", System.currentTimeMillis());
        mFirebaseAnalytics.logEvent(event, params);
    }

    /**
     * Created during construction on the main thread, so it handles messages on that thread, and
     * the UI updates from geocoder, Qiniu and network callbacks happen there.
     */
    private final Handler mHandler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            switch (msg.what) {
                case GP.MSG_UPLOAD_ROUTE_RESPONSE:
                    processUploadRouteResponse(msg);
                    break;
                case GP.MSG_SHARE_ROUTE_WITH_GROUP_RESPONSE:
                    processShareRouteResponse(msg);
                    break;
                case GP.MSG_UPLOAD_NEXT_PHOTO:
                    uploadNextPhoto();
                    break;
                case GP.MSG_UPLOAD_PHOTOS:
                    uploadPhotos();
                    break;
                case GP.MSG_NETWORK_ERROR:
                    Snackbar.make(findViewById(R.id.container), "Uploading failed. Please connect to Internet", Snackbar.LENGTH_SHORT).show();
                    // The request that failed may be the upload (not done while srid is 0) or a share.
                    btnUpload.setEnabled(srid<=0);
                    btnShare.setEnabled(true);
                    break;
                // The message set here is soon replaced, because the photo loop goes on with the
                // next photo after a failure.
                case GP.MSG_UPLOAD_PHOTO_FAILED:
                    displayProgress(getString(R.string.qiniu_upload_file_failed));
                    closeProgress();
                    break;
                // Unlike a network error, no snackbar is shown; the buttons are reset the same
                // way.
                case GP.MSG_PARSE_RESPONSE_ERROR:
                    displayProgress(getString(R.string.error_parsing_response));
                    btnUpload.setEnabled(srid<=0);
                    btnShare.setEnabled(true);
                    break;
                case GP.MSG_GET_PROVINCE_RESPONSE:
                    processGetProvinceResponse(msg);
                    break;
                default:
                    Log.v("ChinaWalking", "Unhandled message: " + msg.what);
                    break;
            }
        }
    };

    private void processUploadRouteResponse(Message msg){
        ResponseBean responseBean = (ResponseBean) msg.obj;
        // On success, the server puts the new srid in the message text; it is stored on the
        // in-memory route and in the database under lid.
        if(responseBean.getErrorCode()==0) {
            try {
                srid=Long.valueOf(responseBean.getMessage());

                if(MyApplication.currentMyRoute!=null) {
                    MyApplication.currentMyRoute.setSrid(srid);
                }

                if(myDB!=null && myDB.isOpen()) {
                    myDB.saveSrid(lid, srid);
                }

            } catch(Exception e){
                Log.e("ChinaWalking", "responseBean.getMessage() should be a LONG", e);
                btnUpload.setEnabled(true);
                return;
            }
            displayProgress(getString(R.string.succeed_to_upload));
            // Once srid is set, the share options appear, with no group chooser and the share
            // button disabled until a radio button is picked.
            btnUpload.setEnabled(false);

            ((RadioGroup) (findViewById(R.id.rgShare))).setVisibility(View.VISIBLE);
            llChooseGroup.setVisibility(View.GONE);

            findViewById(R.id.btnShare).setVisibility(View.VISIBLE);
            findViewById(R.id.btnShare).setEnabled(false);

        } else {
            Log.e("ChinaWalking", "Upload route Error:" +responseBean.getMessage());
            displayProgress(getString(R.string.error_to_upload));
            btnUpload.setEnabled(true);
        }
        closeProgress();
    }

    private void processShareRouteResponse(Message msg){
        ResponseBean responseBean = (ResponseBean) msg.obj;
        if(responseBean.getErrorCode()==0){
            // Both outcomes count as success; a record count other than 1 is logged as the route
            // already being shared with that group.
            if(responseBean.getRecordsNumber()==1) {
                Log.d("ChinaWalking", "Succeed to Share a route.");
                Snackbar.make(findViewById(R.id.container), R.string.ok, Snackbar.LENGTH_SHORT).show();
            } else {
                Log.d("ChinaWalking", "The route has been shared to this group.");
                Snackbar.make(findViewById(R.id.container), R.string.ok, Snackbar.LENGTH_SHORT).show();
            }
        } else {
            Log.e("ChinaWalking", "Share route Error:" + responseBean.getMessage());
            Snackbar.make(findViewById(R.id.container), responseBean.getMessage(), Snackbar.LENGTH_SHORT).show();
        }
        // Enabled again in every case, so the user can retry or share elsewhere.
        findViewById(R.id.btnShare).setEnabled(true);
    }

    private void displayProgress(String strMessage){
        tvProgress.setText(strMessage);
    }

    /**
     * Leaves the bar visible but switches it to determinate and fills it to 100 of 100, both after
     * a success and after a failure.
     */
    private void closeProgress(){
        progressBar.setIndeterminate(false);
        progressBar.setMax(100);
        progressBar.setProgress(100);
    }
}
