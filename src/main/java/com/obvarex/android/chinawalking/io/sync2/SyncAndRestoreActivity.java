/*
 * Runs a one-screen workflow that copies saved routes to Google Drive (sync) or reads them back
 * into the local database (restore), after a Wi-Fi check. Confirm signs in, gets the Drive root,
 * then finds or creates a "chinaWalking" folder; doAction branches on iAction from there. Every
 * step starts the next from a Task success callback, and files are handled one at a time, so the
 * fields act as cursors shared across callbacks. Sync uploads routes newer than a stored begin
 * time as KML, or as KMZ with photos through WriteKmzTask. Restore parses KML/KMZ files modified
 * after a stored time whose DriveId is not yet in the database.
 */
package com.obvarex.android.chinawalking.io.sync2;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResourceClient;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.events.OpenFileCallback;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.drive.query.SortOrder;
import com.google.android.gms.drive.query.SortableField;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obvarex.android.chinarouteslibrary.bean.MyRouteBean;
import com.obvarex.android.chinarouteslibrary.bean.PhotoBean;
import com.obvarex.android.chinawalking.GP;
import com.obvarex.android.chinawalking.MyApplication;
import com.obvarex.android.chinawalking.MyDatabaseAdapter;
import com.obvarex.android.chinawalking.R;
import com.obvarex.android.chinawalking.ShowInterstitialAd;
import com.obvarex.android.chinawalking.io.kml.KmlReader;
import com.obvarex.android.chinawalking.io.kml.KmlWriter;
import com.obvarex.android.chinawalking.io.kmz.KmzWriter;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;

/**
 * 实现思路：
 * Sync时，先在Google Drive里查询和找到chinaWalking文件夹，
 * 如果没有该文件夹则创建一个；
 * Restore时，先查询和找到chinaWalking文件夹，如果没有则提示；
 */

public class SyncAndRestoreActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String LOG_TAG = "ChinaWalking";
    /**
     * Sent with the sign-in intent in signIn and matched in onActivityResult to resume the flow.
     */
    private static final int REQUEST_CODE_SIGN_IN = 199;
    /**
     * The two values iAction can take; they are set by the radio listener and read by onClick, the
     * folder query and doAction.
     */
    private static final int ACTION_SYNC = 11;
    private static final int ACTION_RESTORE = 19;

    /**
     * Stays 0 until a radio button is picked, but Confirm stays disabled until then, so the Drive
     * flow never starts without an action.
     */
    private int iAction;
    private RadioGroup rgSyncRestore;
    private TextView tvSyncRestoreHint;
    private CheckBox cbxPhotoTogether;
    private Button btnConfirm;
    private ProgressBar progressBar;
    private TextView tvProgress1, tvProgress2;
    private Button btnOk;
    /**
     * Lets anonymous callbacks and restore code use the activity as a Context without writing
     * SyncAndRestoreActivity.this.
     */
    private Activity mActivity;

    /**
     * Number of routes in listRoutes; writeOneTrack stops and reports success once its index
     * reaches this.
     */
    private int iRoutesCount;
    /**
     * Next route to write; it is passed to writeOneTrack and post-incremented, so it runs one
     * ahead of the route being uploaded.
     */
    private int iRouteIndex = 0;
    /**
     * Begin time of the route now being written; createGoogleDriveFile saves it to preferences
     * only after the upload succeeds.
     */
    private long lSyncTime;
    private List<MyRouteBean> listRoutes;
    /**
     * Metadata built in writeOneTrack and read later by createGoogleDriveFile, either directly or
     * from WriteKmzTask.onPostExecute.
     */
    private MetadataChangeSet changeSet;
    /**
     * Local id of the route being written; its new DriveId is stored under this id after upload.
     */
    private long lRouteId;
    private String strRoutePath;
    /**
     * Contents created for the current route; the writers fill its output stream before it is
     * handed to createFile.
     */
    private DriveContents trackDriveContents;
    /**
     * Parent used when the chinaWalking folder has to be created.
     */
    private DriveFolder rootFolder;
    /**
     * Target of every upload and the only folder searched when restoring.
     */
    private DriveFolder myTracksFolder;
    /**
     * Shared with WriteKmzTask, which writes the archive through its zos and printWriter fields.
     */
    private KmzWriter kmzWriter;
    /**
     * Result of the restore query, kept so restoreOneTrack can take entries by index across
     * callbacks.
     */
    private MetadataBuffer buffer;

    /**
     * Restore cursor: iBufferCount is the number of matches, iLoop the entry being handled.
     */
    private int iBufferCount;
    private int iLoop;
    /**
     * Modified time of the file being restored; it is saved as the restore mark once that file
     * parses.
     */
    private long lRestoreTime;
    private int iRestoredCount;
    private int iRestoredIndex;

    /**
     * Set only in initializeDriveClient; every Drive call comes after sign-in, so it is not null
     * by then.
     */
    private DriveResourceClient mDriveResourceClient;
    /**
     * Opened in onResume and closed in onPause, so database work from callbacks depends on the
     * activity being in the foreground.
     */
    protected MyDatabaseAdapter myDB;
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Starts with the hint, the photo checkbox, the progress panel and the OK button hidden,
        // and Confirm disabled until an action is picked.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync_and_restore);
        mActivity=this;

        // setStatusBarColor and the bar-background flag exist only from Lollipop, hence the
        // version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.statusbar_background));
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        rgSyncRestore = (RadioGroup) findViewById(R.id.rgSyncRestore);
        tvSyncRestoreHint = (TextView) findViewById(R.id.tvSyncRestoreHint);
        tvSyncRestoreHint.setVisibility(View.GONE);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        tvProgress1 = (TextView) findViewById(R.id.tvProgress1);
        tvProgress2 = (TextView) findViewById(R.id.tvProgress2);
        cbxPhotoTogether = (CheckBox) findViewById(R.id.cbxPhotoTogether);
        cbxPhotoTogether.setVisibility(View.GONE);
        btnConfirm = (Button) findViewById(R.id.btnConfirm);
        btnConfirm.setEnabled(false);
        btnOk = (Button) findViewById(R.id.btnOk);
        btnOk.setVisibility(View.GONE);
        findViewById(R.id.llProgress).setVisibility(View.GONE);

        findViewById(R.id.btnContinue).setOnClickListener(this);
        findViewById(R.id.btnSetWifi).setOnClickListener(this);
        findViewById(R.id.btnConfirm).setOnClickListener(this);
        findViewById(R.id.btnOk).setOnClickListener(this);

        // This local shadows the field of the same name; both point at the same view, so the
        // listener goes on the one group.
        RadioGroup rgSyncRestore = (RadioGroup) findViewById(R.id.rgSyncRestore);
        rgSyncRestore.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // Switching action hides any result left from an earlier run.
                findViewById(R.id.llProgress).setVisibility(View.GONE);
                switch (i) {
                    case R.id.rbSync:
                        iAction = ACTION_SYNC;
                        // The photo option only affects sync, so it is shown for sync and hidden
                        // for restore.
                        cbxPhotoTogether.setVisibility(View.VISIBLE);
                        btnConfirm.setEnabled(true);
                        tvSyncRestoreHint.setVisibility(View.VISIBLE);
                        tvSyncRestoreHint.setText(R.string.sync_hint2);
                        break;
                    case R.id.rbRestore:
                        iAction = ACTION_RESTORE;
                        cbxPhotoTogether.setVisibility(View.GONE);
                        btnConfirm.setEnabled(true);
                        tvSyncRestoreHint.setVisibility(View.VISIBLE);
                        tvSyncRestoreHint.setText(R.string.restore_hint3);
                        break;
                }
            }
        });
    }

    /**
     * Handles the four buttons on the screen; Confirm is the one that starts the Drive flow.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnContinue:
                // Lets the user go on without Wi-Fi by showing the action panel anyway.
                findViewById(R.id.llWifiHint).setVisibility(View.GONE);
                findViewById(R.id.llSyncRestore).setVisibility(View.VISIBLE);
                findViewById(R.id.llProgress).setVisibility(View.GONE);
                break;
            case R.id.btnSetWifi:
                // After the settings screen closes, onResume checks Wi-Fi again and picks the
                // panel.
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
                break;
            case R.id.btnConfirm:
                // The layout is locked before sign-in starts so a second tap cannot start a
                // parallel run.
                editLayoutAfterConfirm();
                if (iAction == ACTION_SYNC) {
                    logFirebaseAnalytics("Sync");
                }else if(iAction == ACTION_RESTORE){
                    logFirebaseAnalytics("Restore");
                }
                signIn();
                break;
            case R.id.btnOk:
                this.finish();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(LOG_TAG, "SAR onResume-----");
        myDB = new MyDatabaseAdapter(this);
        myDB.open();

        if (GP.isWifiConnected(this)) {
            findViewById(R.id.llWifiHint).setVisibility(View.GONE);
            findViewById(R.id.llSyncRestore).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.llWifiHint).setVisibility(View.VISIBLE);
            findViewById(R.id.llSyncRestore).setVisibility(View.GONE);
        }
    }

    @Override
    protected void onPause() {
        // Closing here pairs with the open in onResume; myDB is null only if onResume never ran.
        if (myDB != null) {
            myDB.close();
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        // An interstitial ad may be shown each time the activity stops, if GP.isAdPermitable
        // allows it.
        super.onStop();
        Log.d(LOG_TAG, "SyncAndRestore:onStop---");
        if(GP.isAdPermitable(this)) {
            Log.d(LOG_TAG, "Display Interstitial Ad-----");
            ShowInterstitialAd mAd = new ShowInterstitialAd(this);
            mAd.show();
        }else{
            Log.d(LOG_TAG, "NO Interstitial Ad-----");
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_SIGN_IN:
                if (resultCode == RESULT_OK) {
                    // The task is checked at once with isSuccessful, without a listener, and taken
                    // as failed when not successful.
                    Task<GoogleSignInAccount> getAccountTask = GoogleSignIn.getSignedInAccountFromIntent(data);
                    if (getAccountTask.isSuccessful()) {
                        initializeDriveClient(getAccountTask.getResult());
                    } else {
                        Log.e(LOG_TAG, "Sign-in failed-2.");
                        // showProgressAndContinue re-enables Confirm and the radio group so the
                        // user can try again.
                        showProgressAndContinue("Sign-in failed.");
                    }
                } else {
                    Log.e(LOG_TAG, "Sign-in failed. resultCode:" + resultCode);
                    showProgressAndContinue("Sign-in failed. resultCode:" + resultCode);
                }
                break;
        }
    }

    /**
     * Logs an event named after the action ("Sync" or "Restore") with the Android id and the
     * current time in milliseconds.
     */
    private void logFirebaseAnalytics(String action) {
        Bundle bundle = new Bundle();
        bundle.putString("aid", GP.getAndroidId(this));
        bundle.putLong("time", System.currentTimeMillis());
        mFirebaseAnalytics.logEvent(action, bundle);
    }

    /**
     * Locks the controls and shows an endless progress bar until some step calls
     * showProgressAndContinue.
     */
    private void editLayoutAfterConfirm() {
        rgSyncRestore.setEnabled(false);
        btnConfirm.setEnabled(false);
        findViewById(R.id.llProgress).setVisibility(View.VISIBLE);
        progressBar.setIndeterminate(true);
        showProgress("", "");
    }

    /**
     * Switches the bar from indeterminate to a full 100 of 100, marking the run as over whether it
     * worked or not.
     */
    private void setFullProgress() {
        progressBar.setIndeterminate(false);
        progressBar.setMax(100);
        progressBar.setProgress(100);
    }

    /**
     * A null message leaves that line as it is, which lets WriteKmzTask update only the second
     * line.
     */
    public void showProgress(String sMsg1, String sMsg2) {
        if (sMsg1 != null) tvProgress1.setText(sMsg1);
        if (sMsg2 != null) tvProgress2.setText(sMsg2);
    }

    /**
     * Terminal state of every path, success or failure: full bar, one message, controls enabled
     * again.
     */
    private void showProgressAndContinue(String sMsg) {
        setFullProgress();
        tvProgress1.setText(sMsg);
        tvProgress2.setText("");
        btnConfirm.setEnabled(true);
        rgSyncRestore.setEnabled(true);
    }

    /**
     * Replaces the first line and clears the second without touching the bar or controls.
     */
    private void showProgress(String sMsg) {
        tvProgress1.setText(sMsg);
        tvProgress2.setText("");
    }

    //////////////Google Drive//////////////////////////

    protected void signIn() {
        // Both Drive scopes are required; a cached account missing either one is sent through the
        // sign-in screen again.
        Set<Scope> requiredScopes = new HashSet<>(2);
        requiredScopes.add(Drive.SCOPE_FILE);
        requiredScopes.add(Drive.SCOPE_APPFOLDER);
        GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(this);
        // With a cached account that has both scopes, the flow goes on at once with no screen
        // shown.
        if (signInAccount != null && signInAccount.getGrantedScopes().containsAll(requiredScopes)) {
            initializeDriveClient(signInAccount);
        } else {
            GoogleSignInOptions signInOptions =
                    new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestScopes(Drive.SCOPE_FILE)
                            .requestScopes(Drive.SCOPE_APPFOLDER)
                            .build();
            GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(this, signInOptions);
            // The result returns through onActivityResult with REQUEST_CODE_SIGN_IN.
            startActivityForResult(googleSignInClient.getSignInIntent(), REQUEST_CODE_SIGN_IN);
        }
    }

    /**
     * Continues the sign-in process: initializes the Drive resource client and queries the root folder.
     */
    private void initializeDriveClient(GoogleSignInAccount signInAccount) {
        // The client is built from the application context so it is not tied to this activity
        // instance.
        mDriveResourceClient = Drive.getDriveResourceClient(getApplicationContext(), signInAccount);
        queryRootInGoogleDrive();
    }

    private void queryRootInGoogleDrive() {
        Task<DriveFolder> queryRootTask = mDriveResourceClient.getRootFolder();
        queryRootTask
                .addOnSuccessListener(this,
                        new OnSuccessListener<DriveFolder>() {
                            @Override
                            public void onSuccess(DriveFolder driveFolder) {
                                rootFolder = driveFolder;
                                // The root is kept in rootFolder as well, since
                                // createTracksFolderInGoogleDrive needs it as the parent.
                                queryTracksFolderInGoogleDrive(driveFolder);
                            }
                        })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.e(LOG_TAG, "Error querying root folder from Google Drive.", e);
                        showProgressAndContinue("Error querying root folder from Google Drive.");
                    }
                });
    }

    private void queryTracksFolderInGoogleDrive(final DriveFolder driveFolder) {
        // Newest modified first, so when several folders match, the first one taken is the most
        // recently changed.
        SortOrder sortOrder = new SortOrder.Builder().addSortDescending(SortableField.MODIFIED_DATE).build();
        // Matches non-trashed folders named exactly "chinaWalking"; queryChildren limits this to
        // direct children of the root.
        final Query query = new Query.Builder().addFilter(
                Filters.and(Filters.eq(SearchableField.TRASHED, false),
                        Filters.eq(SearchableField.TITLE, "chinaWalking"),
                        Filters.eq(SearchableField.MIME_TYPE, "application/vnd.google-apps.folder")
                )
        ).setSortOrder(sortOrder).build();

        Task<MetadataBuffer> queryTask = mDriveResourceClient.queryChildren(driveFolder, query);
        queryTask.addOnSuccessListener(this,
                new OnSuccessListener<MetadataBuffer>() {
                    @Override
                    public void onSuccess(MetadataBuffer metadataBuffer) {
                        if (metadataBuffer.getCount() > 0) {
                            Log.d(LOG_TAG, "SAR: query chinawalking folder: " + metadataBuffer.getCount());
                            //有多个chinawalking文件夹时，使用找到的第一个chinawalking文件夹
                            for (int j = 0; j < metadataBuffer.getCount(); j++) {
                                Metadata m = metadataBuffer.get(j);
                                if (m.isFolder()) {
                                    // Returning right after doAction keeps the not-found branch
                                    // below from running.
                                    myTracksFolder = m.getDriveId().asDriveFolder();
                                    Log.d(LOG_TAG, "SAR: The 1st chinawalking folder: " + m.getTitle() + ",  " + m.getCreatedDate() + ",  " + m.getModifiedDate());
                                    doAction();
                                    return;
                                }
                            }
                        }
                        // Reached when the query is empty or no entry is a folder; sync then
                        // creates the folder, restore stops with a message.
                        Log.e(LOG_TAG, "SAR: chinawalking folder NOT exists in Google Drive.");
                        if (iAction == ACTION_SYNC) {
                            createTracksFolderInGoogleDrive();
                        } else if (iAction == ACTION_RESTORE) {
                            showProgressAndContinue(getString(R.string.no_chinawalking_folder));
                        }
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.e(LOG_TAG, "Error querying tracks folder from Google Drive.", e);
                        showProgressAndContinue("Error querying tracks folder from Google Drive.");
                    }
                });
    }

    private void createTracksFolderInGoogleDrive() {
        // This local changeSet shadows the field, so the field used for route uploads is not
        // touched here.
        MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                .setTitle("chinaWalking")
                .setMimeType("application/vnd.google-apps.folder")
                .build();
        // rootFolder was set by queryRootInGoogleDrive, which always runs before this.
        Task<DriveFolder> task = mDriveResourceClient.createFolder(rootFolder, changeSet);
        task.addOnSuccessListener(this,
                new OnSuccessListener<DriveFolder>() {
                    @Override
                    public void onSuccess(@NonNull DriveFolder driveFolder) {
                        myTracksFolder = driveFolder;
                        Log.d(LOG_TAG, "Created tracks folder. ");
                        doAction();
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.e(LOG_TAG, "Error while trying to create tracks folder", e);
                        showProgressAndContinue(getString(R.string.error_creating_chinawalking_folder));
                    }
                });
    }

    /**
     * Single branch point after the target folder is known, reached from either the found or the
     * created path.
     */
    private void doAction() {
        if (iAction == ACTION_SYNC) {
            writeAllTracks();
        } else if (iAction == ACTION_RESTORE) {
            queryAllTracksFromGoogleDrive();
        }
    }

    private void writeAllTracks() {
        // Returns when the database is not open, that is, when the activity has paused since
        // onResume.
        if (myDB == null || !myDB.isOpen()) {
            return;
        }
        // The default 0 is what a first sync reads before any route has been uploaded.
        lSyncTime = GP.getPref(this, "PREFS_BEGINTIME_LAST_ROUTE_SYNCED", (long) 0);  //上次同步的时间
        listRoutes = myDB.getRoutesFromLastSyncTime(lSyncTime);
        // Oldest first, so that the stored time is always that of the newest route uploaded.
        Collections.reverse(listRoutes);
        iRoutesCount = listRoutes.size();
        // Nothing newer than the stored time ends the run here with its own message.
        if (iRoutesCount < 1) {
            showProgressAndContinue(getString(R.string.no_tracks_to_sync));
            return;
        }
        // Every sync starts at the first route. The field is passed and then post-incremented,
        // which leaves it one ahead of the route being written.
        iRouteIndex = 0;
        writeOneTrack(iRouteIndex++);
    }

    /**
     * The parameter shadows the field; the index past the last route ends the run, e.g. with 3
     * routes, index 3 reports success for 3.
     */
    private void writeOneTrack(int iRouteIndex) {
        if (iRouteIndex < 0) return;
        if (iRouteIndex >= iRoutesCount) {
            showProgressAndContinue(getString(R.string.sync_success, iRoutesCount));
            return;
        }
        MyRouteBean myRoute = listRoutes.get(iRouteIndex);
        // The checkbox decides both the extension here and the MIME type and writer below, and is
        // read again for each route.
        strRoutePath = myRoute.getRouteName() + (cbxPhotoTogether.isChecked() ? ".kmz" : ".kml");
        lSyncTime = myRoute.getBeginTime();
        lRouteId = myRoute.getLid();
        // The route is put in MyApplication.currentMyRoute before either writer is built.
        MyApplication.currentMyRoute = myRoute;

        // Shows the 1-based position, e.g. index 1 of 5 routes shows 2 of 5, with the route's
        // begin time and file name.
        showProgress(getString(R.string.sync_index_date, iRouteIndex + 1, iRoutesCount, GP.long2Date(lSyncTime, 19)), strRoutePath);
        final Task<DriveContents> createContentsTask = mDriveResourceClient.createContents();
        createContentsTask.addOnSuccessListener(this,
                new OnSuccessListener<DriveContents>() {
                    @Override
                    public void onSuccess(@NonNull DriveContents driveContents) {
                        trackDriveContents = driveContents;
                        OutputStream outputStream = driveContents.getOutputStream();
                        // The buffered stream goes only to KmzWriter; the KML writer gets the raw
                        // output stream.
                        BufferedOutputStream bos = new BufferedOutputStream(outputStream);

                        String strMimeType = cbxPhotoTogether.isChecked() ? "application/vnd.google-earth.kmz" : "application/vnd.google-earth.kml+xml";

                        Log.d(LOG_TAG, "Creating " + strRoutePath + " with " + strMimeType);

                        // Create the initial metadata - MIME type and title.
                        changeSet = new MetadataChangeSet.Builder()
                                .setTitle(strRoutePath)
                                .setMimeType(strMimeType)
                                .setStarred(false)
                                .build();

                        // Set up the write action
                        if (cbxPhotoTogether.isChecked()) {
                            // The KMZ with photos is written off the main thread; its upload
                            // starts from onPostExecute.
                            kmzWriter = new KmzWriter(SyncAndRestoreActivity.this, myDB, bos);
                            new WriteKmzTask().execute("");  //To write trackdata and photoes
                        } else {
                            // KML is written and closed on the main thread and uploaded right
                            // away.
                            KmlWriter kmlWriter = new KmlWriter(SyncAndRestoreActivity.this, myDB, outputStream);
                            kmlWriter.write();
                            kmlWriter.closeWriter();
                            createGoogleDriveFile(changeSet, trackDriveContents);
                        }
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        // A failure here ends the run; routes uploaded before it keep their saved
                        // time and are not sent again.
                        showProgressAndContinue("Error creating new file content");
                    }
                });
    }

    /**
     * Uploads one finished file into myTracksFolder and, on success, moves on to the next route.
     */
    private void createGoogleDriveFile(MetadataChangeSet changeSet, DriveContents driveContents) {
        Log.d(LOG_TAG, "begin to createGoogleDriveFile---- ");
        Task<DriveFile> createFileTask = mDriveResourceClient.createFile(myTracksFolder, changeSet, driveContents);
        createFileTask.addOnSuccessListener(this,
                new OnSuccessListener<DriveFile>() {
                    @Override
                    public void onSuccess(DriveFile driveFile) {
                        Log.d(LOG_TAG, "Created: " + driveFile.getDriveId());
                        // The stored value moves to the begin time of the route whose file was
                        // just created. If a run stops partway, the next sync reads this value and
                        // passes it to getRoutesFromLastSyncTime, and goes on with the newer routes.
                        GP.setPref(mActivity, "PREFS_BEGINTIME_LAST_ROUTE_SYNCED", lSyncTime);

                        // Saving the DriveId on the route lets restore recognise this file through
                        // existsDriveId and skip it.
                        if (myDB != null) myDB.editRouteDriveId(lRouteId, driveFile.getDriveId().encodeToString());
                        // Here iRouteIndex is the field, e.g. after route 0 it holds 1, so route 1
                        // is written and the field becomes 2.
                        writeOneTrack(iRouteIndex++);
                    }
                })
                .addOnFailureListener(this, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.e(LOG_TAG, "Error creating the file!", e);
                        // The time of the failed route is not saved, so it is taken up again by
                        // the next sync.
                        showProgressAndContinue("Error creating the file!");
                    }
                });
    }

    private void queryAllTracksFromGoogleDrive() {
        SortOrder sortOrder = new SortOrder.Builder().addSortAscending(SortableField.MODIFIED_DATE).build();
        // The default 0 is used before any restore has saved a time.
        final long lLastRestoreTime = GP.getPref(mActivity, "PREFS_RESTORE_TIME", (long) 0);  //上次Restore的最近文件的时间
        Log.d(LOG_TAG, "Query from " + GP.long2Date(lLastRestoreTime, 19));

        // Keeps KML and KMZ files modified strictly after the mark, so the file that set it is not
        // returned again.
        final Query query = new Query.Builder().addFilter(
                Filters.and(
                        Filters.or(
                                Filters.eq(SearchableField.MIME_TYPE, "application/vnd.google-earth.kml+xml"),
                                Filters.eq(SearchableField.MIME_TYPE, "application/vnd.google-earth.kmz")
                        ),
                        Filters.greaterThan(SearchableField.MODIFIED_DATE, new Date(lLastRestoreTime))
                )
        ).setSortOrder(sortOrder).build();

        // Only direct children of the chinaWalking folder are searched.
        Task<MetadataBuffer> queryTask = mDriveResourceClient.queryChildren(myTracksFolder, query);
        queryTask.addOnSuccessListener(mActivity,
                new OnSuccessListener<MetadataBuffer>() {
                    @Override
                    public void onSuccess(MetadataBuffer metadataBuffer) {
                        // Kept in the field because restoreOneTrack reads entries from it across
                        // several callbacks.
                        buffer = metadataBuffer;
                        int i = 0;
                        int totalCount = metadataBuffer.getCount();
                        // This loop only logs each match; the work is done in restoreTracks.
                        for (Metadata m : metadataBuffer) {
                            i++;
                            Log.d(LOG_TAG, i + "/" + totalCount + "  " + m.getTitle() + "; " + m.getCreatedDate() + ", " + m.getModifiedDate() );

                        }

                        restoreTracks();
                    }
                })
                .addOnFailureListener(mActivity, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.e(LOG_TAG, "Error querying tracks folder from Google Drive.", e);
                        showProgressAndContinue("Error querying tracks folder from Google Drive.");
                    }
                });
    }

    private void restoreTracks() {
        // Resets the counters for each run, since the fields keep values from any earlier run.
        iBufferCount = buffer.getCount();
        iRestoredIndex = 1;   //还原的序号
        iRestoredCount = 0;   //已经还原的数量
        Log.d(LOG_TAG, "SAR: " + String.valueOf(iBufferCount) + " tracks need restored.");
        if (iBufferCount < 1) {
            showProgressAndContinue(getString(R.string.no_tracks_in_google_drive));
            return;
        }

        // Starts at -1 so the pre-increment hands index 0 to restoreOneTrack and leaves the field
        // at 0 too.
        iLoop = -1;
        restoreOneTrack(++iLoop);
    }

    /**
     * The parameter shadows the field; the skip branch advances the field itself, e.g. with 3
     * matches and entry 0 already stored, it calls restoreOneTrack(1).
     */
    private void restoreOneTrack(int iLoop) {
        if (iLoop < 0) return;
        if (iLoop >= iBufferCount) {
            // Shows a separate message when every match was skipped or failed, so none was
            // restored.
            showProgressAndContinue(iRestoredCount == 0 ? getString(R.string.no_tracks_to_restore) : getString(R.string.restore_success, iRestoredCount));
            return;
        }

        Metadata m = buffer.get(iLoop);
        DriveId driveId = m.getDriveId();
        // Folders and files whose DriveId is already in the database, whether uploaded by sync or
        // restored before, are skipped.
        if (m.isFolder() || myDB.existsDriveId(driveId.encodeToString())) {
            Log.d(LOG_TAG, "SAR: File existed in the phone: " + m.getTitle() + ".  " + m.getCreatedDate());
            restoreOneTrack(++this.iLoop);
        } else {
            Log.d(LOG_TAG, "SAR: To restore: " + m.getTitle() + ".  " + m.getCreatedDate());
            // Saved in a field because the restore mark is only updated once the contents arrive
            // and parse.
            lRestoreTime = m.getModifiedDate().getTime();
            // The file extension is passed on to KmlReader with the DriveId.
            restoreTrackFromDriveId(driveId, m.getFileExtension());
        }
    }

    private void restoreTrackFromDriveId(DriveId driveId, String extension) {
        final KmlReader reader = new KmlReader(mActivity, myDB, "", extension, true);
        DriveFile mFile = driveId.asDriveFile();
        final DriveId driveFileId = driveId;
        // Opens read-only; contents arrive in onContents, and a failure to open goes to onError.
        mDriveResourceClient.openFile(mFile, DriveFile.MODE_READ_ONLY, new OpenFileCallback() {
            @Override
            public void onProgress(long bytesDownloaded, long bytesExpected) {
                // Whole percent from the byte counts, e.g. 512 of 2048 bytes gives 25.
                int progress = (int) (bytesDownloaded * 100 / bytesExpected);
                Log.d(LOG_TAG, String.format("Loading progress: %d percent", progress));
            }

            @Override
            public void onContents(@NonNull DriveContents driveContents) {
                // The reader is given the file's DriveId before it parses the stream.
                reader.setDriveId(driveFileId.encodeToString());
                try {
                    reader.parseInputStream(driveContents.getInputStream());
                    // The number shown is the count of files restored so far plus one, not the
                    // position in the query.
                    showProgress(String.valueOf(iRestoredIndex) + ". " + reader.strTrackName);
                    // The mark only moves forward, so a file with an older modified time cannot
                    // lower it.
                    if (lRestoreTime > GP.getPref(mActivity, "PREFS_RESTORE_TIME", 0L))
                    {
                        Log.d(LOG_TAG, "SAR: Restore finished, set GP.PREFS_MODIFIED_DATE_OF_LAST_RESTORED_TRACK to "+new Date(lRestoreTime).toString());
                        GP.setPref(mActivity, "PREFS_RESTORE_TIME", lRestoreTime);
                    }
                    // Counters move only when parsing succeeds; on an exception both stay as they
                    // were.
                    iRestoredCount++;
                    iRestoredIndex++;
                } catch (Exception e) {
                    Log.e(LOG_TAG, "Exception::", e);
                }
                // Here iLoop is the outer field, because this method has no parameter of that
                // name. Restore, like sync, handles one file at a time and moves on only after
                // it finishes; a file that cannot be read in is left.
                restoreOneTrack(++iLoop);
            }

            @Override
            public void onError(@NonNull Exception e) {
                // A read error ends the whole run; files restored before it keep their mark and
                // are not queried again.
                Log.e(LOG_TAG, "Unable to read contents", e);
                showProgressAndContinue("Unable to read contents");
            }
        });
    }

    /**
     * The output stream belongs to trackDriveContents, which onPostExecute passes to
     * createGoogleDriveFile once writing has ended without error.
     */
    class WriteKmzTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {    //必须实现
            try {
                publishProgress("writing kmz file.");
                // Entry of doc.kml
                ZipEntry entry = new ZipEntry("doc.kml");
                // The KML must sit in its own entry, which is opened before anything is written
                // into the zip stream.
                kmzWriter.zos.putNextEntry(entry);

                // Write kml to kmz
                kmzWriter.printWriter = new PrintWriter(kmzWriter.zos);
                kmzWriter.writeKml();
                // The entry is closed before the photos so each photo starts its own entry.
                kmzWriter.zos.closeEntry();
                //Entry of photoes
                Log.d(LOG_TAG, "begin to write photo files ");
                // Photos are picked by the route's begin and end time; a null list means none, and
                // only the KML is stored.
                ArrayList<PhotoBean> photoes = GP.getPhotoes(kmzWriter.mContentResolver, kmzWriter.lBeginTime, kmzWriter.lEndTime);
                if (photoes != null) {
                    int photoCount = photoes.size();
                    Log.d(LOG_TAG, "photo count=" + photoCount);
                    for (int i = 0; i < photoCount; i++) {
                        String photoPath = photoes.get(i).getPath();
                        publishProgress(String.valueOf(i + 1) + "/" + photoCount + ": " + photoPath);
                        // Each photo is written into the same zip stream, with its position and
                        // path shown as progress.
                        kmzWriter.writePhoto(kmzWriter.zos, photoPath);        //把照片文件写入 ZipOutputStream
                    }
                } else {
                    Log.d(LOG_TAG, "No photoes!----");
                }
                publishProgress("Done: " + kmzWriter.strKmzPath);
            } catch (IOException e1) {
                e1.printStackTrace();
                Log.e(LOG_TAG, "IO Exception when writing kmz file", e1);
                return null;
            } finally {
                // The finally block runs on success and on failure; closing the ZipOutputStream
                // writes the archive's central directory, which has to happen before the upload.
                if (kmzWriter.zos != null) try {
                    kmzWriter.zos.close();
                } catch (IOException e2) {
                    Log.e(LOG_TAG, "unable to close kmz output stream.");
                }
            }
            // A null result (above) tells onPostExecute that writing failed.
            return "";
        }

        @Override
        protected void onProgressUpdate(String... s) {
            // Runs on the main thread, so it can change the view; only the second progress line is
            // updated.
            Log.d(LOG_TAG, "-onProgressUpdate:" + s[0]);
            showProgress(null, s[0]);
        }

        @Override
        protected void onPreExecute() {
            Log.d(LOG_TAG, "-----onPreExecute:");
        }

        @Override
        protected void onPostExecute(String s) {
            Log.d(LOG_TAG, "-onPostExecute:");
            // Clears the photo progress line before the upload or the error message.
            showProgress(null, "");
            // An incomplete archive is not uploaded, so the route stays unsynced for the next run.
            if (s == null) {
                showProgressAndContinue("Error writing the kmz file");
                return;
            }
            // Uses the metadata and contents that writeOneTrack left in the fields for this route.
            createGoogleDriveFile(changeSet, trackDriveContents);
        }
    }

}
