/*
 * Shows one shared route's summary with its review thread and lets the user post new reviews.
 * onCreate takes the route from MyApplication.currentSharedRoute, fills the header views, opens
 * the local database, shows the reviews stored there, then asks NetworkService for newer ones
 * using the latest stored make time. NetworkService replies through mHandler. Downloaded reviews
 * are inserted into the table and the list is rebuilt from it. A successful upload appends the
 * sent review to the shown list and raises the review counter. The database stays open from
 * onCreate until onDestroy.
 */
package com.obvarex.android.chinawalking;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obvarex.android.chinarouteslibrary.bean.ResponseBean;
import com.obvarex.android.chinarouteslibrary.bean.ReviewBean;
import com.obvarex.android.chinarouteslibrary.bean.SharedRouteBean;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

//评论Activity类
public class RouteReviewActivity extends AppCompatActivity
        implements View.OnClickListener{
    private Context mContext;
    private ConnectivityManager mConnectivityManager;
    private FirebaseAnalytics mFirebaseAnalytics;

    private SharedRouteBean route;
    private CoordinatorLayout coordinatorLayout;
    private EditText etReview;
    private ListView lvReview;
    private String strAid,strMyName;
    /**
     * Review count shown in tvReviews. It starts from the route's own count and is the value
     * written back to the route and the table after each successful upload.
     */
    private int iReviewNumber;
    private long sgid,srid;
    /**
     * Make time of the last review in the list loaded from the table, or 0 when that list is
     * empty. displayReviewList sets it, and onCreate passes it to the download request.
     */
    private long lMaxReviewMakeTime=0;
    private ArrayList<ReviewBean> listReview;     //待显示评论列表
    private ReviewsListAdapter reviewsListAdapter;
    private MyDatabaseAdapter myDB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("ChinaWalking","RouteReview: onCreate---");
        setContentView(R.layout.activity_route_review);

        //status bar color
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.statusbar_background));
        }

        //设置ToolBar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        //init firebase analytics
        mContext=this;
        mConnectivityManager=(ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        networkService=new NetworkService(this);
        networkService.setHandler(mHandler);

        coordinatorLayout=(CoordinatorLayout)findViewById(R.id.container);
        etReview=(EditText)findViewById(R.id.etReview);
        lvReview=(ListView)findViewById(R.id.lvReview);

        View ivSend=findViewById(R.id.ivSend);
        ivSend.setOnClickListener(this);

        // MyApplication.currentSharedRoute must be set before this screen starts, since a null
        // route fails on the next line.
        route= MyApplication.currentSharedRoute;
        sgid=route.getSgid();
        srid=route.getSrid();

        ((TextView)findViewById(R.id.tvNickname)).setText(route.getMyName());
        ((TextView)findViewById(R.id.tvRouteName)).setText(route.getRouteName());

        // The formatted time must be at least 16 characters long. The first 10 are shown as the
        // date and characters 11 to 15 as the time.
        String strRouteTime=GP.long2Date(route.getBeginTime(),16);
        ((TextView)findViewById(R.id.tvBeginDate)).setText(strRouteTime.substring(0,10));
        ((TextView)findViewById(R.id.tvBeginTime)).setText(strRouteTime.substring(11,16));

        ((TextView)findViewById(R.id.tvDurationInfo)).setText(GP.changeTimeToHHMM(route.getDuration()));
        ((TextView)findViewById(R.id.tvDistanceInfo)).setText(String.format(getString(R.string.distanceInfo),
                                                                getDistanceString(route.getDistance()/1000F))); //count in km

        // With no photos, both the photo hint and the count are hidden instead of showing 0.
        if (route.getPhotos()==0){
            findViewById(R.id.tvPhotoHint).setVisibility(View.GONE);
            findViewById(R.id.tvPhotoInfo).setVisibility(View.GONE);
        }else{
            ((TextView)findViewById(R.id.tvPhotoInfo)).setText(String.valueOf(route.getPhotos()));
        }

        // isMyStar is read only here. onDestroy resets it to false, so a later launch shows the
        // gray star unless the flag is set again first.
        if (MyApplication.isMyStar){
            ((ImageView)findViewById(R.id.ivStar)).setBackgroundResource(R.drawable.redstar_128);
        }else{
            ((ImageView)findViewById(R.id.ivStar)).setBackgroundResource(R.drawable.graystar_128);
        }

        // Zero stars or zero reviews leaves those TextViews with their layout text.
        if (route.getStars()!=0){
            ((TextView)findViewById(R.id.tvStars)).setText(String.valueOf(route.getStars()));
        }

        iReviewNumber=route.getReviews();
        if (iReviewNumber!=0) {
            ((TextView) findViewById(R.id.tvReviews)).setText(String.valueOf(iReviewNumber));
        }

        //get aid and nickname
        strAid= GP.getAndroidId(this);
        // An empty nickname makes the send button ask for one before any review can be posted.
        strMyName=GP.getSharedPref(this,"pref_nickname_by_aid","");
        myDB=new MyDatabaseAdapter(this);
        myDB.open();

        // Order matters here. The database must be open before displayReviewList reads it, and
        // displayReviewList must run before the download so lMaxReviewMakeTime holds the latest
        // stored time.
        displayReviewList();
        //download new reviews.
        downloadReviews(srid,lMaxReviewMakeTime);
    }

    @Override
    public void onResume(){
        super.onResume();
        Log.d("ChinaWalking","RPA3:onResume-----");
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        Log.d("ChinaWalking","RPA3: onDestroy---");
        // Resets the shared star flag that onCreate read to pick the star icon.
        MyApplication.isMyStar=false;
        // Drops this screen's queued messages so they are not delivered after destroy.
        mHandler.removeCallbacksAndMessages(null);
        if(myDB!=null){myDB.close();};
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("ChinaWalking","RoutePhoto:onActivityResult---");
        switch (requestCode){
            case GP.requestCode_longpressRoutelist: {
                switch (resultCode) {
                    default:
                        break;
                }
                break;
            }
        }
    }

    public void onClick(View v){
        switch (v.getId()){
            case R.id.ivSend:       //发送评论
                // Blocks a second send while a request is pending. isUploading is cleared when
                // UPLOAD_REVIEW_DONE, 199 or 198 is handled, whether it succeeded or failed.
                if(isUploading) return;
                final String strReview= GP.wellformedString(etReview.getText().toString());
                if(!"".equals(strReview)){
                    // With no nickname, a dialog asks for one and saves it on confirm. The review
                    // is not sent in this branch, so the user has to press send again. The
                    // dialog's local EditText hides the field of the same name, so the typed
                    // review stays in the input box.
                    if("".equals(strMyName)) {
                        final EditText etReview=new EditText(mContext);
                        new AlertDialog.Builder(mContext).setTitle(R.string.nickname_title)
                                .setView(etReview)              //nickname
                                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        strMyName=etReview.getText().toString().trim();
                                        GP.setSharedPref(mContext,"pref_nickname_by_aid",strMyName);
                                    }
                                }).setNegativeButton(R.string.cancel,null).show();
                    }else {
                        uploadReview(strReview);
                    }
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Both back paths return RESULT_OK to the caller whether or not a review was posted.
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){
            case android.R.id.home:	//返回箭头
                setResult(RESULT_OK);
                finish();
                break;
            default:break;
        }
        return true;
    };

    private boolean isUploading=false;
    private ReviewBean reviewUploaded=null;
    /**
     * Keeps the sent review in reviewUploaded so the response handler can show that same object
     * without reloading the table. Without a connection nothing is sent and isUploading stays
     * false.
     */
    private void uploadReview(String strReview){
        if(GP.isInternetConnected(mConnectivityManager)){
            isUploading=true;
            reviewUploaded=new ReviewBean(srid,strAid,strMyName,strReview,System.currentTimeMillis());
            networkService.uploadGroupRouteReview(reviewUploaded);
        }else{
            showSnackbar(R.string.network_error);
        }
    }

    /**
     * An errorCode of 0 means success. Any other code leaves the text in the input box so the user
     * can send it again.
     */
    private void processUploadReviewResponse(Message msg){
        Log.d("ChinaWalking","RouteReview:uploadReview returned---");
        isUploading=false;
        ResponseBean responseBean=(ResponseBean)msg.obj;
        if(responseBean.getErrorCode()==0){
            if(reviewUploaded!=null){
                // The new review is appended to the shown list only, without reloading the table.
                // setSelection then scrolls the list to it.
                listReview.add(reviewUploaded);
                reviewsListAdapter.notifyDataSetChanged();
                lvReview.setSelection(listReview.size()-1);
            }
            etReview.setText("");
            // The counter on screen, in route and in the table is raised only after a successful
            // response.
            route.setReviews(++iReviewNumber);
            ((TextView)findViewById(R.id.tvReviews)).setText(String.valueOf(iReviewNumber));
            //update groupRoute table with new reviewNumber.
            myDB.editGroupRouteReviewNumber(srid,iReviewNumber);
        }else{
            Log.e("ChinaWalking","Upload review Error:"+responseBean.getMessage());
            showSnackbar(R.string.upload_review_error);
        }
    }

    private void downloadReviews(long srid,long maxReviewMakeTime){
        if(GP.isInternetConnected(mConnectivityManager)){
            networkService.getGroupRouteReviews(srid,maxReviewMakeTime);
        }else{
            showSnackbar(R.string.network_error);
        }
    }

    /**
     * The message holds a JSON array of reviews, parsed into a local list that hides the field of
     * the same name. Each review is stored under this screen's srid. The list is then rebuilt from
     * the whole table instead of being merged, so earlier and new rows appear together.
     */
    private void processGetReviewsResponse(Message msg){
        Log.d("ChinaWalking","RouteReview:downloadReviews returned---");
        ResponseBean responseBean=(ResponseBean)msg.obj;
        if(responseBean.getErrorCode()==0){
            List<ReviewBean> listReview= JSON.parseArray(responseBean.getMessage(),ReviewBean.class);
            for(ReviewBean review:listReview){
                // The response can arrive after onDestroy has closed the database. Inserts are
                // skipped in that case, and so is the reload below.
                if(myDB!=null && myDB.isOpen()){
                    myDB.insertGroupRouteReview(srid,review.getAid(),review.getMyName(),review.getReview(),review.getMakeTime());
                }
            }
            if(myDB!=null && myDB.isOpen()) displayReviewList();
        }else{
            Log.e("ChinaWalking","Download route review Error:"+responseBean.getMessage());
        }
    }
    /**
     * Reloads every review for srid from the table and replaces the adapter. lMaxReviewMakeTime
     * comes from the last item: make times 100, 250 and 400 give 400, and an empty list gives 0.
     */
    private void displayReviewList(){
        Log.d("ChinaWalking","RouteReview:display ReviewList.");
        listReview=myDB.getGroupRouteReviews(srid);
        Log.d("ChinaWalking","RouteReview:Review number="+listReview.size());
        if(listReview.size()==0){
            Log.d("ChinaWalking","RouteReview:No Review.");
            lMaxReviewMakeTime=0;
        }else {
            lMaxReviewMakeTime=listReview.get(listReview.size()-1).getMakeTime();
        }
        reviewsListAdapter=new ReviewsListAdapter(mContext,listReview);
        lvReview.setAdapter(reviewsListAdapter);
    }

    /**
     * 处理网络返回
     */
    private static final int GET_FILE_LIST_DONE=65;
    private static final int GET_FILE_DONE = 64;
    private static final int UPLOAD_REVIEW_DONE=86;
    private static final int GET_REVIEWS_DONE=87;

    /**
     * Created while the activity is constructed on the main thread, so NetworkService replies are
     * handled on the UI thread. Both error codes clear isUploading whether the failed request was
     * an upload or a download. Unknown codes are only logged.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case GET_REVIEWS_DONE:
                    processGetReviewsResponse(msg);
                    break;
                case UPLOAD_REVIEW_DONE:
                    processUploadReviewResponse(msg);
                    break;
                case GP.MSG_NETWORK_ERROR: //network error
                    isUploading=false;
                    showSnackbar(R.string.network_error);
                    break;
                case GP.MSG_PARSE_RESPONSE_ERROR: //response parsing error
                    isUploading=false;
                    showSnackbar(R.string.error_parsing_response);
                    break;
                default:
                    Log.v("ChinaWalking", "Unhandled message: " + msg.what);
                    break;
            }
        }
    };

    private NetworkService networkService;


    private void showSnackbar(int iResource){
        Snackbar.make(coordinatorLayout, getString(iResource), Snackbar.LENGTH_SHORT).show();
    }

    /**
     * Formats kilometres with one decimal place and at least one integer digit. A distance of
     * 12340 divided by 1000 gives 12.34, which shows as 12.3, and 500 gives 0.5.
     */
    private String getDistanceString(float distance){
        DecimalFormat df1 = new DecimalFormat("##0.0");
        return df1.format(distance);
    }
}
