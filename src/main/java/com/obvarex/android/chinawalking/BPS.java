/*
 * Runs a foreground location service that receives periodic fixes, accumulates a walking route's
 * distance and top speed, saves accepted points to the database and announces progress by speech.
 * Route state is shared with the rest of the app through preferences: ROUTE_BEGIN_TIME and
 * PAUSE_FROM_TIME decide whether a fix seeds, skips across a pause or extends a route, and
 * distance and max speed are written back so onCreate can restore them. onCreate sets up the
 * location client, unit strings, database and wake lock; each start command then either sets the
 * scan interval and foreground notification or shuts everything down. Fixes that are kept are
 * broadcast locally for display, and voice announcements fire when elapsed time or distance passes
 * the next multiple of the chosen frequency.
 */
package com.obvarex.android.chinawalking;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.obvarex.android.chinawalking.record.MainActivity3;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

    /*
     * Background Position Service
     */
public class BPS extends Service {
     private Context mContext;
     private Resources mResources;

    private int[] arrayVFmeter,arrayVFminute,arrayDistanceInterval;
    private int iLocationInterval = 0;

    private LocalBroadcastManager mLocalBroadcastManager;
    private Intent intentDisplay;
    private LocationClient mLocationClient;
    private LocationClientOption option;
    private LatLng lastLatLng,thisLatLng;
    /**
     * fThisDistance and fRouteDistance are in meters; lastSpeed and fMaxSpeed are in the unit the
     * location fix reports for speed.
     */
    private float fThisDistance,fVRSettingDistance,lastSpeed=0f;
    private float fRouteDistance=0f,fMaxSpeed=0f; //单位：米，km/h
    /**
     * A latitude of 90 serves as a sentinel for "no previous point", tested with lastLat < 89.999;
     * it holds until the first fix of a route seeds a real point and is set again during a pause.
     */
    private double lastLat = 90.0f;//last location latitude;
    /**
     * All times here are epoch milliseconds; a zero ROUTE_BEGIN_TIME means no route is recording
     * and a nonzero PAUSE_FROM_TIME means the route is paused.
     */
    private long lRouteBeginTime=0L,lPauseFromTime=0L,lVRSettingTime,lVRBeginTime;
    /**
     * After getVoiceFrequency runs, iVFminute is a period in milliseconds, iVFmeter an entry of
     * the distance array, and whichever mode is not chosen holds -1.
     */
    private int iVFminute,iVFminuteLength,iVFmeter,iVoiceFrequency,iSpeakTimes=0,iDistanceInterval;
    private boolean isVoiceAllowed;
    private TextToSpeech tts;
    private PowerManager.WakeLock wakeLock = null;
    private String strDistanceUnit,strSpeedUnit,strDistanceUnitValue,strSpeedUnitValue;
    private float fDistanceUnitRatio,fAltitudeUnitRatio;
    private DecimalFormat decimalFormat1;
    /**
     * Fixes reporting a speed at or above this value are rejected by isCorrectPosition.
     */
    private final float MaxSpeedAllowed = 1000.0f;
    /**
     * One day in milliseconds, 86,400,000, the largest gap allowed between a fix's time and the
     * device clock.
     */
    private final long oneDay = 24*60*60*1000;
    private long thisLocationTime = 0L;
    private String minuteHint,secondHint,hourHint,meterHint,kmHint,mileHint,nmHint;
    /**
     * Guards testSilentOperation so its timer is scheduled only on the first call.
     */
    int iSilentNumber = 0;
    private int iLocationNumber;
    private MyDatabaseAdapter myDB;

@Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }
    @Override
    public void onCreate() {
        Log.d("ChinaWalking","BPS:OnCreate()---");
        mContext = this;
        mResources = getResources();
        mLocalBroadcastManager = LocalBroadcastManager.getInstance(this);
        intentDisplay = new Intent("com.obvarex.android.chinawalking.positionDisplay");

        // The initial scan span of 1000 ms applies only until onStartCommand replaces it with the
        // requested interval.
        mLocationClient = new LocationClient(getApplicationContext());
        mLocationClient.registerLocationListener(new MyLocationListener());
        option = new LocationClientOption();
        option.setLocationMode(LocationClientOption.LocationMode.Hight_Accuracy); //Hight_Accuracy,Device_Sensors,Battery_Saving
        option.setOpenGps(true);
        option.setCoorType("bd09ll"); //bd09,bd09ll,gcj02
        option.setScanSpan(1000);
        option.setIgnoreKillProcess(true);
        option.setNeedDeviceDirect(true);// need device's orientation or not(0~360 degree);
        option.setIsNeedAddress(false);
        mLocationClient.setLocOption(option);
        mLocationClient.start();

        // The unit hints must be built before setDistanceUnitAndSpeedUnit runs, because it copies
        // kmHint, mileHint or nmHint into strDistanceUnit.
        hourHint = " " + getString(R.string.hours) + " ";
        minuteHint = " " + getString(R.string.minutes) + " ";
        secondHint = " " + getString(R.string.seconds) + " ";
        meterHint = " " + getString(R.string.meter) + " ";
        kmHint = " " + getString(R.string.km) + " ";
        mileHint = " " + getString(R.string.mile) + " ";
        nmHint = " " + getString(R.string.nm) + " ";
        // Restoring distance and max speed from preferences lets a recreated service continue a
        // route already in progress.
        fRouteDistance = GP.getPref(mContext ,"ROUTE_DISTANCE", 0f);
        fMaxSpeed = GP.getPref(mContext ,"MAX_SPEED", 0f);
        arrayVFminute = getResources().getIntArray(R.array.voice_frequency_minute);
        iVFminuteLength = arrayVFminute.length;
        strDistanceUnitValue = GP.getSharedPref(this,"pref_distance_unit","1");
        setVoiceFrequencyMeterArray(strDistanceUnitValue);
        setDistanceUnitAndSpeedUnit();
        setDistanceIntervalArray();

        // The database stays open for the service's lifetime and is closed in onDestroy.
        myDB = new MyDatabaseAdapter(mContext);
        myDB.open();

        // The field is passed in and the returned lock assigned back, since acquireWakeLock may
        // create a new lock.
        wakeLock = acquireWakeLock(this,wakeLock);
        initNotificationChannel();
    }
/**
 * On Android O and later the channel must exist before startForeground posts a notification;
 * getNotification builds on this same channel id.
 */
private void initNotificationChannel() {
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            String CHANNEL_ID = "com.obvarex.android.chinawalking.channelid1";
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.app_name),NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(Intent intent,int flags,int startId) {
        Log.d("ChinaWalking","BPS:OnStart()---");
        if (intent != null) {
            // The extra is an interval in seconds; GP.LOCATION_INTERVAL_CLOSE is a special value
            // that shuts the service down instead.
            iLocationInterval = intent.getIntExtra("com.obvarex.android.chinawalking.intentExtraName_locationInterval",GP.DEFAULT_LOCATION_INTERVAL);
        } else {
            // A null intent arrives when the system restarts the sticky service, so a 60 second
            // interval is used.
            iLocationInterval = 60;
        }
        if (iLocationInterval == GP.LOCATION_INTERVAL_CLOSE) {
            Log.d("ChinaWalking","BPS:receive CLOSE info, stop now!---");
            stopForeground(true);
            mLocationClient.disableLocInForeground(true);
            mLocationClient.stop();
            stopSelf();
        } else {
            // Seconds converted to milliseconds for the scan span, e.g. 5 becomes 5000.
            int iIntervalInMS = iLocationInterval * 1000;
            option.setScanSpan(iIntervalInMS);
            mLocationClient.setLocOption(option);
            Notification myNotification = getNotification();
            // The same notification is handed to startForeground and to the location client so
            // both share one notification id.
            startForeground(GP.Notification_ID, myNotification);
            mLocationClient.enableLocInForeground(GP.Notification_ID,myNotification);//myNotification是创建好的一个Notification,就是上一步startForeground的 myNotification
            Log.d("ChinaWalking", "BPS:INTERVAL=" + iIntervalInMS);
        }
        // START_STICKY asks the system to recreate the service after it is killed, which yields
        // the null intent handled above.
        return START_STICKY;
    }

@Override
    public void onDestroy() {
        Log.d("ChinaWalking","BPS:onDestroy()---");
        mLocationClient.disableLocInForeground(true);
        mLocationClient.stop();
        releaseWakeLock();
        if (myDB != null) {
            myDB.close();
        }
    }

    // Logs a timestamp every 3 seconds, started only once
    private void testSilentOperation() {
        // Post-increment compares the old value, so only the first call sees 0 and schedules the
        // timer.
        if (iSilentNumber++ <= 0) {
            new Timer().scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    Log.e("ChinaWalking", "--------" + System.currentTimeMillis());
                }
            }, 0L, 3000L);
        }
    }

    /**
     * Receives each fix from the location client, filters it, updates route distance, max speed,
     * the database and voice announcements, then broadcasts it for display.
     */
    private class MyLocationListener extends BDAbstractLocationListener {
        @Override
        public void onReceiveLocation(BDLocation location) {
            if (location != null) {
                int locationType = location.getLocType();
                // These location types are logged and dropped without updating route state or
                // broadcasting.
                if (locationType == 62 || locationType == 63 || locationType >= 162) {
                    Log.e("ChinaWalking", "BPS error:" + locationType);
                } else {
                    thisLatLng = new LatLng(location.getLatitude(),location.getLongitude());
                    lastSpeed = location.getSpeed();
                    String strLocationTime = location.getTime();
                    thisLocationTime = GP.timeString2long(strLocationTime);
                    // Fixes more than one day away from the device clock or with an implausible
                    // speed are dropped before anything is stored.
                    if (!isCorrectPosition(thisLocationTime,lastSpeed,location.getRadius())) {
                        Log.e("ChinaWalking","BPS:error location time:" + strLocationTime);
                        return;
                    }

                    // The latest fix is stored in preferences even when no route is recording,
                    // before the route checks below.
                    GP.setLocationPref(mContext,location);
                    lRouteBeginTime = GP.getPref(mContext,"ROUTE_BEGIN_TIME",0L);
                    lPauseFromTime = GP.getPref(mContext,"PAUSE_FROM_TIME",0L);
                    // No route recording: totals are reset and the point is kept as the start, so
                    // the first segment measures from here once recording begins.
                    if (lRouteBeginTime == 0L) {
                        fRouteDistance = 0f;
                        fMaxSpeed = 0f;
                        lastLat = thisLatLng.latitude;
                        lastLatLng = thisLatLng;
                    } else if (lPauseFromTime > 0) {
                        lastLat = 90.0f;
                    } else {
                        if (lastLat < 89.999) {
                            fThisDistance = (float) DistanceUtil.getDistance(lastLatLng,thisLatLng);
                            getDistanceInterval();
                            // A move shorter than the configured interval returns before
                            // lastLatLng is updated, so small steps add up against the older point
                            // until they pass the threshold; such a fix is also not broadcast. An
                            // interval of 0 disables this check.
                            if (iDistanceInterval != 0 && iDistanceInterval>fThisDistance) {
                                return;
                            }
                            fRouteDistance += fThisDistance;
                            // Persisted on every accepted segment so onCreate can restore the
                            // total.
                            GP.setPref(mContext,"ROUTE_DISTANCE",fRouteDistance);
                            //要妥善处理location.getSpeed()没值的情况！
                            if (lastSpeed > fMaxSpeed) {
                                fMaxSpeed = lastSpeed;
                                GP.setPref(mContext,"MAX_SPEED",fMaxSpeed);
                            }

                            if (lastSpeed > fMaxSpeed) {
                                fMaxSpeed = lastSpeed;
                                GP.setPref(mContext,"MAX_SPEED",fMaxSpeed);
                            }

                            if (myDB != null && myDB.isOpen()) {
                                if (myDB.savePosition(location, thisLocationTime) > 0L) {
                                    Log.d("ChinaWalking", "BPS:position saved, distance="+fRouteDistance);
                                } else {
                                    Log.d("ChinaWalking", "BPS:position NOT saved.");
                                }
                            } else {
                                Log.e("ChinaWalking","*** DB closed while saving location.");
                            }
                            //speak now
                            getVoiceFrequency();
                            // getVoiceFrequency just refreshed isVoiceAllowed, iSpeakTimes and the
                            // two frequencies from preferences.
                            if (isVoiceAllowed) {
                                String strVoiceText = getVoiceText(lastSpeed,fRouteDistance,(thisLocationTime - lRouteBeginTime));
                                if (iVFminute > 0) {
                                    lVRSettingTime = GP.getPref(mContext, "pref_voice_frequency_setting_time", 0L);
                                    // Counting starts from whichever is later, the route start or
                                    // the time the voice frequency was last set.
                                    lVRBeginTime = lVRSettingTime < lRouteBeginTime?lRouteBeginTime:lVRSettingTime;
                                    // Integer division counts completed periods: with a 5 minute
                                    // period of 300,000 ms and 610,000 ms elapsed the quotient is
                                    // 2, so if iSpeakTimes is 1 an announcement is made and the
                                    // count becomes 2. Only one announcement is made per fix, so
                                    // missed periods are caught up on later fixes.
                                    if ((thisLocationTime - lVRBeginTime) / iVFminute > iSpeakTimes) {
                                        iSpeakTimes++;
                                        // The count is stored so getVoiceFrequency reloads it on
                                        // the next fix and the same period is not announced twice.
                                        GP.setPref(mContext,"pref_voice_speak_times",iSpeakTimes);
                                        Log.d("ChinaWalking","Now speak(time):" + iSpeakTimes + ", " + strVoiceText);
                                        textToSpeech(strVoiceText);
                                    }
                                } else if (iVFmeter > 0) {
                                    fVRSettingDistance = GP.getPref(mContext,"pref_voice_frequency_setting_distance", 0f);
                                    // Same scheme by distance: route distance grown since the
                                    // setting distance, divided by the array entry, is compared
                                    // with the number of announcements already made.
                                    if ((fRouteDistance - fVRSettingDistance) / iVFmeter > iSpeakTimes) {
                                        iSpeakTimes++;
                                        GP.setPref(mContext,"pref_voice_speak_times",iSpeakTimes);
                                        Log.d("ChinaWalking","Now speak(distance):" + iSpeakTimes + ", " + strVoiceText);
                                        textToSpeech(strVoiceText);
                                    }
                                }
                            }
                        }
                        // Runs for the first fix after a pause and for each counted segment,
                        // making this point the start of the next segment.
                        lastLat = thisLatLng.latitude;
                        lastLatLng = thisLatLng;
                    }
                    // Every fix that reaches here is broadcast, including those recorded before a
                    // route starts or during a pause.
                    intentDisplay.putExtra("com.obvarex.android.chinawalking.intentExtraName_position",location);////PARCEL'ABLE!
                    mLocalBroadcastManager.sendBroadcast(intentDisplay);
                }
            }
        }
    }

    /**
     * Restarts the location client with its current options.
     */
    public void restart() {
        mLocationClient.restart();
    }

private void getVoiceFrequency() {
        // The distance unit is reread on each fix so the distance frequency array matches the
        // current unit setting.
        strDistanceUnitValue = GP.getSharedPref(this, "pref_distance_unit", "1");
        setVoiceFrequencyMeterArray(strDistanceUnitValue);
        String strVoiceFrequency = GP.getSharedPref(mContext, "pref_voice_frequency", "0");//默认0没声音
        // "0" means announcements are off; the frequency values are left as they were and the
        // caller skips speaking.
        isVoiceAllowed = !("0".equals(strVoiceFrequency));
        if (!isVoiceAllowed)
            return;
        iSpeakTimes = GP.getPref(mContext,"pref_voice_speak_times", 0);
        iVoiceFrequency = -1;//默认值：-1无效频率
        try {
            // A non-numeric value disables both modes by setting them to -1.
            iVoiceFrequency = Integer.parseInt(strVoiceFrequency);
        } catch (Exception e) {
            iVFmeter = -1;
            iVFminute = -1;
            return;
        }
        // The setting is a 1-based index into one combined list: the first iVFminuteLength entries
        // are minute options and the rest are distance options. With four minute entries, "2"
        // gives arrayVFminute[1] minutes in milliseconds and "6" gives arrayVFmeter[1].
        if (iVoiceFrequency <= iVFminuteLength) {
            iVFmeter = -1;
            iVFminute = arrayVFminute[iVoiceFrequency - 1] * 60000;
        } else {
            iVFminute = -1;
            iVFmeter = arrayVFmeter[iVoiceFrequency - 1 - iVFminuteLength];
        }
    }

    private void getDistanceInterval() {
        // The default "2" applies when the setting is absent; a non-numeric value becomes 0, which
        // turns the threshold off.
        String strDistanceInterval = GP.getSharedPref(mContext, "pref_location_distance_interval", "2");
        try {
            iDistanceInterval = Integer.parseInt(strDistanceInterval);
        } catch (Exception e) {
            iDistanceInterval = 0;
        }
    }

/**
 * Builds the spoken sentence from the current clock time (characters 11 to 16 of the formatted
 * date), average speed, distance and elapsed time.
 */
private String getVoiceText(float lastSpeed,float iDistance,long iElapsedTime) {
        String strTime = GP.long2Date(System.currentTimeMillis(),16).substring(11,16);
        // Average speed in km/h from meters and milliseconds: 5000 m over 3,600,000 ms gives
        // 3600*5000/3600000 = 5. With zero elapsed time the fix's own speed is used to avoid
        // dividing by zero.
        float speedShouldBe = iElapsedTime != 0L ? 3600f*iDistance/iElapsedTime : lastSpeed;
        return String.format(getString(R.string.voice_text),strTime,getSpeedString(speedShouldBe),getDistanceString(iDistance),getHHMMSS(iElapsedTime));
    }

    /**
     * A new engine is created for each announcement; initialization is asynchronous, so the text
     * is spoken from onInit once the language is set.
     */
    private void textToSpeech(String text) {
        final String textToSpeak = text;
        tts = new TextToSpeech(mContext,new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                Log.d("ChinaWalking","tts status:"+String.valueOf(status));
                if (status == TextToSpeech.SUCCESS) {
                    int result = tts.setLanguage(Locale.getDefault());
                    if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                        Log.e("ChinaWalking","Language is not available.");
                        MyToast.show(mContext,R.string.tts_missing,Toast.LENGTH_SHORT);
                        tts.shutdown(); //nothing will be spoken, so onDone never releases it
                    } else
                        speakText(textToSpeak);
                }
            }
        });
        final TextToSpeech engine = tts;

        if (Build.VERSION.SDK_INT >= 15) {
            //listener must be set before speak
            tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(String utteranceId) {

                }

                @Override
                public void onDone(String utteranceId) {
                    Log.d("ChinaWalking", "tts finished, shutdown.---");
                    // This engine is released once its utterance has finished, even if a newer
                    // announcement has replaced the field meanwhile.
                    engine.shutdown();
                }

                @Override
                public void onError(String utteranceId) {

                }
            });
        }
    }

/**
 * QUEUE_FLUSH drops anything still queued on this engine, and the notification stream is requested
 * for playback.
 */
private void speakText(String mytext) {
        ((AudioManager) getSystemService(AUDIO_SERVICE)).setSpeakerphoneOn(true);
        if (Build.VERSION.SDK_INT < 21) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put(TextToSpeech.Engine.KEY_PARAM_STREAM, "STREAM_NOTIFICATION");
            tts.speak(mytext, TextToSpeech.QUEUE_FLUSH, params);
        } else {
            Bundle params = new Bundle();
            params.putString(TextToSpeech.Engine.KEY_PARAM_STREAM, "STREAM_NOTIFICATION");
            // API 21 and later take a Bundle and an utterance id, passed as an empty string here.
            tts.speak(mytext, TextToSpeech.QUEUE_FLUSH, params, "");
        }
    }

    private boolean isCorrectPosition(long locationTime,float lastSpeed,float locationRadius) {
        long currentTime = System.currentTimeMillis();
        // The radius argument is not used; only the speed limit and the one-day time window
        // decide.
        return !(lastSpeed >= MaxSpeedAllowed) && Math.abs(locationTime - currentTime) <= oneDay;
    }

/**
 * Unit setting "1" is kilometers and the default, "2" miles and "3" nautical miles; the ratios
 * scale km-based distances and meter-based altitudes into the chosen unit.
 */
private void setDistanceUnitAndSpeedUnit() {
        strDistanceUnitValue = GP.getSharedPref(this,"pref_distance_unit","1");
        strSpeedUnitValue = GP.getSharedPref(this,"pref_speed_unit","1");

        Log.d("ChinaWalking","BPS: DistanceUnitValue=" + strDistanceUnitValue + ", SpeedUnitValue=" + strSpeedUnitValue);

        fDistanceUnitRatio = 1;
        fAltitudeUnitRatio = 1;
        strDistanceUnit = kmHint;
        if ("2".equals(strDistanceUnitValue)) {
            fDistanceUnitRatio = GP.ratioKM2MILE;
            fAltitudeUnitRatio = GP.ratioM2FT;
            strDistanceUnit = mileHint;
        } else if ("3".equals(strDistanceUnitValue)) {
            fDistanceUnitRatio = GP.ratioKM2NM;
            fAltitudeUnitRatio = GP.ratioM2FT;
            strDistanceUnit = nmHint;
        }
        // Speed setting "2" means pace, minutes per distance unit; anything else is distance per
        // hour in the chosen unit.
        if ("2".equals(strSpeedUnitValue)) {//min/km(STRING: min/mi "min/nm")
            strSpeedUnit = "min/km";
            if ("2".equals(strDistanceUnitValue)) {
                strSpeedUnit = "min/mi";
            } else if ("3".equals(strDistanceUnitValue)) {
                strSpeedUnit = "min/nm";
            }

        } else {//default km/h(STRING: mi/h, knots "knot")
            strSpeedUnit = "km/h";
            if ("2".equals(strDistanceUnitValue)) {
                strSpeedUnit = "mi/h";
            } else if ("3".equals(strDistanceUnitValue)) {
                strSpeedUnit = "knot";
            }
        };
        decimalFormat1 = new DecimalFormat("##0.0");
    }

    /**
     * Input is meters. For kilometers, values under 1000 are whole meters, e.g. 850 gives "850m",
     * otherwise one decimal, e.g. 1234 gives "1.2km"; miles and nautical miles always use one
     * decimal.
     */
    private String getDistanceString(float fDistance) {
        if ("1".equals(strDistanceUnitValue)) {
            return fDistance < 1000 ? String.valueOf((int)fDistance) + "m" : decimalFormat1.format(fDistance/1000) + "km";
        } else if ("2".equals(strDistanceUnitValue)) {
            return decimalFormat1.format(fDistance * GP.ratioKM2MILE/1000) + "mi";
        } else if ("3".equals(strDistanceUnitValue)) {
            return decimalFormat1.format(fDistance * GP.ratioKM2NM/1000) + "nm";
        } else {
            return decimalFormat1.format(fDistance/1000) + "km";
        }
    }

    private String getSpeedString(float fSpeed) {
        if ("2".equals(strSpeedUnitValue)) {
            // Pace is 60 divided by the speed in the chosen unit: 6 km/h with ratio 1 gives 60/6 =
            // "10.0min/km". Near-zero speed gives an empty string rather than dividing by zero.
            return fSpeed < 0.001f ? "" : decimalFormat1.format(60f/(fDistanceUnitRatio*fSpeed)) + strSpeedUnit;
        } else {
            return fSpeed < 0.001f ? "0" : decimalFormat1.format(fDistanceUnitRatio*fSpeed) + strSpeedUnit;
        }
    }

    /**
     * Splits milliseconds into hours, minutes and seconds and omits zero parts: 3,725,000 ms gives
     * 1 hour, 2 minutes, 5 seconds, and 0 ms gives an empty string.
     */
    private String getHHMMSS(long ltime){
        long iSeconds = ltime/1000;
        long iMinutes = iSeconds/60;
        long iHours = iMinutes/60; //long类型相除的整数商
        iSeconds = iSeconds - iMinutes * 60;
        iMinutes = iMinutes - iHours * 60;
        String strHour = iHours == 0 ? "" : Long.toString(iHours)+hourHint;
        String strMinute = iMinutes == 0 ? "" : Long.toString(iMinutes)+minuteHint;
        String strSecond = iSeconds == 0 ? "" : Long.toString(iSeconds)+secondHint;//为明晰需要加"秒"
        return   strHour + strMinute + strSecond;
    }

    /**
     * A unit value other than "1", "2" or "3" leaves the previous distance frequency array in
     * place.
     */
    private void setVoiceFrequencyMeterArray(String distUnitValue) {
        if ("1".equals(distUnitValue)) {
            arrayVFmeter = getResources().getIntArray(R.array.voice_frequency_munit_distance_km);
        } else if ("2".equals(distUnitValue)) {
            arrayVFmeter = getResources().getIntArray(R.array.voice_frequency_munit_distance_miles);
        } else if ("3".equals(distUnitValue)) {
            arrayVFmeter = getResources().getIntArray(R.array.voice_frequency_munit_distance_nm);
        }
    }

private void setDistanceIntervalArray() {
        arrayDistanceInterval = getResources().getIntArray(R.array.location_distance_interval_value);
    }

    private Notification getNotification() {
        lRouteBeginTime = GP.getPref(mContext ,"ROUTE_BEGIN_TIME",0L);
        lPauseFromTime = GP.getPref(mContext ,"PAUSE_FROM_TIME",0L);
        CharSequence contentText;
        // The notification reports recording only when a route has started and is not paused;
        // otherwise it shows the waiting text.
        if (lRouteBeginTime > 0L && lPauseFromTime == 0L) {
            contentText = getString(R.string.notification_content);
            Log.d("ChinaWalking", "notification text should be route recording");
        } else {
            contentText = getString(R.string.waitForLocation3);
        }

        Intent intent =new Intent(getApplicationContext(),MainActivity3.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Tapping opens MainActivity3 in a new task with activities above it cleared;
        // FLAG_UPDATE_CURRENT replaces the extras of any existing PendingIntent with request code
        // 0.
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(),0,intent,PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder builder;
if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Must match the id used in initNotificationChannel, or the notification has no
            // channel on Android O and later.
            String CHANNEL_ID = "com.obvarex.android.chinawalking.channelid1";
            builder = new Notification.Builder(this,CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setContentTitle(getString(R.string.notification_title)) // 设置下拉列表中的标题
                .setContentText(contentText)// 设置上下文内容
                .setContentIntent(pendingIntent) // 设置该通知发生时执行的Intent
                .setSmallIcon(R.mipmap.ic_launcher)
                .setTicker(contentText)
                .setAutoCancel(true) // 将Flag设置为true ，点击该条时可以自动删除
                .setOngoing(true)//ongoing
                .setWhen(System.currentTimeMillis());//Force shows current date/time.
        Notification locatingNotification;
        // Builder.build() needs API 16; older versions use getNotification().
        if (Build.VERSION.SDK_INT >= 16) {
            locatingNotification = builder.build();
        } else {
            locatingNotification = builder.getNotification();
        }
        return locatingNotification;
    }

    /**
     * Acquire a partial wake lock so that the CPU keeps running while locating.
     * @param context
     * @param wakeLock
     */
    public PowerManager.WakeLock acquireWakeLock(Context context, PowerManager.WakeLock wakeLock) {
        // Creates the lock only when none is passed, acquires it only when not already held, and
        // logs rather than throws on failure; runtime exceptions are caught, so the caller always
        // gets back whatever lock exists, possibly null.
        Log.i("ChinaWalking", "Acquiring wake lock.");
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (pm == null) {
                Log.e("ChinaWalking", "Power manager null.");
            } else {
                if (wakeLock == null) {
                    wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"ChinaWalking");
                    if (wakeLock == null) {
                        Log.e("ChinaWalking", "Cannot create a new wake lock.");
                    }
                }
                if (wakeLock != null && !wakeLock.isHeld()) {
                    wakeLock.acquire();
                    if (!wakeLock.isHeld()) {
                        Log.e("ChinaWalking", "Cannot acquire wake lock.");
                    }
                }
            }
        } catch (RuntimeException e) {
            Log.e("ChinaWalking", e.getMessage(), e);
        }
        return wakeLock;
    }

/**
 * Clearing the field after release lets a later acquireWakeLock call create a fresh lock.
 */
private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
    }
}
