/*
 * Waits for a position fix and lets the user share it, with an optional typed note, through the
 * system share chooser. onResume registers a local broadcast receiver for position updates, starts
 * the service in intentGS with an interval extra of 1, and starts a once-per-second handler loop
 * that cycles waiting hints; onPause undoes all three and sends -1 instead. The receiver stores
 * the latest latitude, longitude, time and accuracy in fields that sendMessage later reads to
 * build the shared text. A banner ad is loaded only when GP.isPaidForNoAdsService returns false.
 */
package com.obvarex.android.chinawalking;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.NavUtils;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.baidu.location.BDLocation;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.firebase.analytics.FirebaseAnalytics;

public class SendLocationActivity extends AppCompatActivity implements View.OnClickListener {

    private Context mContext;
    private EditText etMsg;
    private TextView tvHint;
    private Button btnSend, btnExit;
    private AdView mAdView;
	private FirebaseAnalytics mFirebaseAnalytics;
    //To deal with positionDisplay message for GPS_Time display
    private BroadcastReceiver broadcastReceiver;
    private LocalBroadcastManager mLocalBroadcastManager;
    private BDLocation currentLocation;
    /**
     * Stays 0 until a received broadcast sets it; updateLocationStatus treats 0 as still waiting,
     * and sendMessage puts the value into the shared text as it is.
     */
    private long thisLocationTime;
    private int thisAccuracy;
    private float thisLat, thisLng;
    private String strMeter, strLocationSuccess;
    /**
     * Starts true and is flipped by onResume and onPause; onReceive updates the UI only while it
     * is false.
     */
    private Boolean isPaused = true;
    /**
     * Computed once in onCreate and checked before each ad pause and resume call.
     */
    private boolean isBannerAdPermitable;
    /**
     * Uptime at the last onResume; updateLocationStatus measures its one-second steps from this
     * moment.
     */
    private long mResumeTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_location);
        Log.d("ChinaWalking", "SendLocation: onCreate---");
        // setStatusBarColor exists only from API 21, so older devices keep the default status bar.
        if(Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.statusbar_background));
        }
        setSupportActionBar((Toolbar)findViewById(R.id.toolbar));
        mContext = this;
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(mContext);

		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        strMeter = getString(R.string.mi);
        strLocationSuccess = getString(R.string.locationSuccess);
        tvHint = (TextView)findViewById(R.id.tvGpsHint);
        etMsg = (EditText)findViewById(R.id.etMsg);
        btnSend = (Button)findViewById(R.id.btnSend);
        btnSend.setOnClickListener(this);
        btnExit = (Button)findViewById(R.id.btnExit);
        btnExit.setOnClickListener(this);
        // Both buttons start hidden; Send is also disabled on each resume until a fix arrives.
        btnSend.setVisibility(View.GONE);
        btnExit.setVisibility(View.GONE);

        //Intent to the location service; resent on resume and pause.
        intentGS = new Intent(this, BPS.class);
        // One share intent is reused; each sendMessage call overwrites its EXTRA_TEXT.
        intentSender = new Intent(Intent.ACTION_SEND);
        intentSender.setType("text/plain");

        //To receive location updates from the background service
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if ("com.obvarex.android.chinawalking.positionDisplay".equals(intent.getAction())) {
                    Log.d("ChinaWalking", "recv broadcast to display gpsTime.");
                    currentLocation = intent.getParcelableExtra("com.obvarex.android.chinawalking.intentExtraName_position");
                    // The location fields are updated even while paused; only the hint and the
                    // Send button wait for isPaused to be false.
                    thisLocationTime = GP.timeString2long(currentLocation.getTime());
                    thisLat = (float)currentLocation.getLatitude();
                    thisLng = (float)currentLocation.getLongitude();
                    thisAccuracy = (int)currentLocation.getRadius();
                    // Example: a radius of 35.7 is cast to 35 and shown as "+-35" followed by the
                    // meter string; a radius of 0 leaves the accuracy part out.
                    if(!isPaused && thisLocationTime > 0){
                        tvHint.setText(strLocationSuccess + "  " +
                                GP.long2Date(thisLocationTime, 19, true, "") +
                                ((thisAccuracy > 0) ? ("    +-" + thisAccuracy + strMeter) : ""));
                        btnSend.setEnabled(true);
                    }
                }
            }
        };

        mAdView = (AdView) findViewById(R.id.ad);
        isBannerAdPermitable = !GP.isPaidForNoAdsService(this);
        if(isBannerAdPermitable) {
            mAdView.setVisibility(View.VISIBLE);
            // Set an AdListener for the AdView
            mAdView.setAdListener(new ToastAdListener(this));
            // Load the AdView
            mAdView.loadAd(new AdRequest.Builder().build());
        }
        else{
            mAdView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(isBannerAdPermitable) mAdView.resume();
        Log.d("ChinaWalking", "SendLocation: onResume---");
        isPaused = false;
        tvHint.setVisibility(View.VISIBLE);
        // Disabled on every resume; if a fix was already stored, the immediate status step below
        // enables it again at once.
        btnSend.setEnabled(false);
        //To receive location broadcasts from the service.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.obvarex.android.chinawalking.positionDisplay");
        mLocalBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);
        //Tell service to report location.
        intentGS.putExtra("com.obvarex.android.chinawalking.intentExtraName_locationInterval", 1);
        startService(intentGS);
        // Recorded before the first message so the first step runs immediately and later steps
        // fall on whole seconds after this time.
        mResumeTime = SystemClock.uptimeMillis();
        mHandler.sendEmptyMessage(UPDATE_LOCATION_STATUS);
    }

    @Override
    public void onPause() {
        if(isBannerAdPermitable) mAdView.pause();
        super.onPause();
        Log.d("ChinaWalking", "SendLocation: onPause---");
        isPaused = true;
        // The status steps stop here; onResume starts them again.
        mHandler.removeMessages(UPDATE_LOCATION_STATUS);
        // Paired with the registration in onResume, so each pause removes what the matching resume
        // added.
        mLocalBroadcastManager.unregisterReceiver(broadcastReceiver);
        //Tell service to stop report location.
        intentGS.putExtra("com.obvarex.android.chinawalking.intentExtraName_locationInterval", -1);
        startService(intentGS);
    }

    @Override
    public void onStart(){
        super.onStart();
    }

    @Override
    public void onStop(){
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Unlike pause and resume, destroy is called whether or not the ad was loaded.
        mAdView.destroy();
        super.onDestroy();
        Log.d("ChinaWalking", "SendLocation: onDestroy---");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.send_location, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true; any other item is passed to the superclass.
        boolean ret = true;
        switch(item.getItemId()){
            case android.R.id.home:
                NavUtils.navigateUpFromSameTask(this);
                break;
            case R.id.miConfirm:
                sendMessage();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }
        return ret;
    }


    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.btnExit:
                this.finish();
                break;
            case R.id.btnSend:
                // The analytics event is logged only for the button; the miConfirm menu item sends
                // without it.
                logFirebaseAnalytics("send_message");
                sendMessage();
                break;
        }
    }

    private void logFirebaseAnalytics(String event){
        Bundle bundle = new Bundle();
        // The event carries the value of GP.getAndroidId and the current wall-clock time in
        // milliseconds.
        bundle.putString("aid", GP.getAndroidId(mContext));
        bundle.putLong("time", System.currentTimeMillis());
        mFirebaseAnalytics.logEvent(event, bundle);
    }

    /**
     * Both intents are created in onCreate, which must run before onResume or sendMessage uses
     * them.
     */
    private Intent intentGS, intentSender;
    private void sendMessage(){
        String strMsg = GP.wellformedString(etMsg.getText().toString());
		// The shared text is the app name in brackets, a link whose query holds latitude and
		// longitude, time, accuracy and the GP.getLocalLanguage value, and then the user's note;
		// the same text is also the chooser title.
		strMsg = "[" + mContext.getString(R.string.app_name) + "]  http://www.location-share.example/pt.html?ll=" +
                thisLat + "," + thisLng + "&t=" + thisLocationTime + "&a=" + thisAccuracy +
				"&hl=" + GP.getLocalLanguage() +"  " + strMsg;
        intentSender.putExtra(Intent.EXTRA_TEXT, strMsg);
        startActivity(Intent.createChooser(intentSender, strMsg));
    }

    private final static int UPDATE_LOCATION_STATUS = 6;
    /**
     * Cycles through 0 to 3 to pick the waiting hint and is not reset on resume, so the sequence
     * continues where it stopped.
     */
    private int mGpsLostNumber = 0;
    private final Handler mHandler = new MainHandler();
    private class MainHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UPDATE_LOCATION_STATUS:
                    updateLocationStatus();
                    break;
                default:
                    Log.v("ChinaWalking", "Unhandled message: " + msg.what);
                    break;
            }
        }
    }

    /**
     * Called by the handler once on resume and then rescheduled by itself. Example: resumed at
     * uptime 10000 and running at 12350 gives an elapsed time of 2350, a remainder of 350 and a
     * next delay of 650, so the next step fires at 13000 even when this one ran late.
     */
    private void updateLocationStatus(){
		if(thisLocationTime == 0) {
            if(mGpsLostNumber == 0){
                tvHint.setText(R.string.waitForLocation0);
            }
            else if(mGpsLostNumber == 1){
                tvHint.setText(R.string.waitForLocation1);
            }
            else if(mGpsLostNumber == 2){
                tvHint.setText(R.string.waitForLocation2);
            }
            else if(mGpsLostNumber == 3){
                tvHint.setText(R.string.waitForLocation3);
            }
            // Wraps after 3, so the hints repeat as 0, 1, 2, 3, 0 while no fix has arrived.
            mGpsLostNumber = (mGpsLostNumber+1)%4;
		}
        else{
            // Once a fix time is stored, each step only enables Send; the hint text is left to the
            // receiver.
            btnSend.setEnabled(true);
		}

        /* 
		 * Schedule the next update on the next full second since resume.
		 */
        long now = SystemClock.uptimeMillis();
        long delay = now - mResumeTime;
        long next_update_delay = 1000 - (delay % 1000);
        mHandler.sendEmptyMessageDelayed(UPDATE_LOCATION_STATUS, next_update_delay);
    }
}
