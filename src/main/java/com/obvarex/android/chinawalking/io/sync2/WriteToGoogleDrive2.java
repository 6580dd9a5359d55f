/*
 * Exports the current route as a GPX, KML or KMZ file into a "chinaWalking" folder on the user's
 * Google Drive, showing progress in a spinner dialog. connectAndWrite starts a chain of
 * asynchronous Drive tasks: check sign-in, get the root folder, find or create the folder, create
 * contents, write the contents, create the file, then store its drive id in the database. Each
 * step starts the next one from its success listener. A failure stops the chain with a message and
 * closes the dialog after a delay. Fields such as rootFolder, myTracksFolder, changeSet and
 * driveFileContents carry results between the callbacks. KMZ content is written on an AsyncTask,
 * and the upload resumes on the UI thread.
 */
package com.obvarex.android.chinawalking.io.sync2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveResourceClient;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.drive.query.SortOrder;
import com.google.android.gms.drive.query.SortableField;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.obvarex.android.chinarouteslibrary.bean.PhotoBean;
import com.obvarex.android.chinawalking.GP;
import com.obvarex.android.chinawalking.MyApplication;
import com.obvarex.android.chinawalking.MyDatabaseAdapter;
import com.obvarex.android.chinawalking.R;
import com.obvarex.android.chinawalking.io.gpx.GpxOutput;
import com.obvarex.android.chinawalking.io.kml.KmlWriter;
import com.obvarex.android.chinawalking.io.kmz.KmzWriter;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;

/**
 * strPath and strExtension are fixed at construction, so each export with a different name or
 * format uses a new instance.
 */
public class WriteToGoogleDrive2 {
    /**
     * Created on first use by showProgress and set back to null when cancelled or closed, so the
     * next message opens a fresh dialog.
     */
    private ProgressDialog progressDialog;

    /**
     * Assigned in write() only for KMZ exports and then read by WriteKmzTask, so the task must not
     * run before that assignment.
     */
    private KmzWriter kmzWriter;

    /**
     * Snapshot of MyApplication.activityOfProgressDialog taken at construction; showProgress and
     * closeProgress do nothing once the global value differs from it.
     */
    private int activityNumberOfProgressDialog;

    private String strPath; //current output file name

    private String strExtension;

    private MyDatabaseAdapter myDB;

    private Activity mActivity;  //Parent activity

    private DriveResourceClient mDriveResourceClient;

    /**
     * Contents from createContents, kept in a field so that WriteKmzTask.onPostExecute can upload
     * them after the background write.
     */
    private DriveContents driveFileContents;

    /**
     * Title and MIME type built in write() and shared with onPostExecute for the KMZ path;
     * createTracksFolderInGoogleDrive uses a local of the same name, not this field.
     */
    private MetadataChangeSet changeSet;

    /**
     * Set by queryRootInGoogleDrive; createTracksFolderInGoogleDrive uses it as the parent, so the
     * root query must succeed first.
     */
    private DriveFolder rootFolder;
    private DriveFolder myTracksFolder;

    public WriteToGoogleDrive2(Activity activity, MyDatabaseAdapter db, String gpxOrKmz) {
        mActivity = activity;
        myDB = db;
        // The name is the route's begin time formatted by getFilename plus the extension; for
        // example, "kmz" gives the formatted time followed by ".kmz". MyApplication.currentMyRoute
        // must be set before construction.
        strPath = getFilename(MyApplication.currentMyRoute.getBeginTime()) + "." + gpxOrKmz;
        strExtension = gpxOrKmz;
        activityNumberOfProgressDialog = MyApplication.activityOfProgressDialog;
        Log.d("ChinaWalking", "write a file: " + strPath);
    }

    public void connectAndWrite(){
        // The dialog is shown before any Drive work, so later steps only change its message unless
        // the user cancels it.
        showProgress("Writing---");
        signIn();
    }

    private void signIn() {

        // The file scope and the app-folder scope are both required; an account missing either one
        // goes through interactive sign-in instead.
        Set<Scope> requiredScopes = new HashSet<>(2);
        requiredScopes.add(Drive.SCOPE_FILE);
        requiredScopes.add(Drive.SCOPE_APPFOLDER);
        GoogleSignInAccount signInAccount = GoogleSignIn.getLastSignedInAccount(mActivity);
        if (signInAccount != null && signInAccount.getGrantedScopes().containsAll(requiredScopes)) {
            initializeDriveClient(signInAccount);
        } else {
            GoogleSignInOptions signInOptions =
                    new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                            .requestScopes(Drive.SCOPE_FILE)
                            .requestScopes(Drive.SCOPE_APPFOLDER)
                            .build();
            GoogleSignInClient googleSignInClient = GoogleSignIn.getClient(mActivity, signInOptions);
            // In this branch the result goes to the activity's onActivityResult with
            // GP.requestCode_google_sign_in; nothing in this class continues the export from here.
            mActivity.startActivityForResult(googleSignInClient.getSignInIntent(), GP.requestCode_google_sign_in);
        }
    }

    private void initializeDriveClient(GoogleSignInAccount signInAccount) {
        // Built from the application context and the signed-in account; every later Drive call in
        // this class goes through this client.
        mDriveResourceClient = Drive.getDriveResourceClient(mActivity.getApplicationContext(), signInAccount);
        //Do the action after connected
        queryRootInGoogleDrive();
    }

    private void queryRootInGoogleDrive() {
        Task<DriveFolder> queryRootTask = mDriveResourceClient.getRootFolder();
        // Listeners registered with mActivity are scoped to that activity and are removed when it
        // stops, so a step that finishes after that does not start the next one.
        queryRootTask
                .addOnSuccessListener(mActivity,
                        new OnSuccessListener<DriveFolder>() {
                            @Override
                            public void onSuccess(DriveFolder driveFolder) {
                                rootFolder = driveFolder;
                                queryTracksFolderInGoogleDrive(driveFolder);
                            }
                        })
                .addOnFailureListener(mActivity, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.e("ChinaWalking", "Error querying root folder from Google Drive.", e);
                        showProgress("Error querying root folder from Google Drive.");
                        delayCloseProgress();
                    }
                });
    }

    private void queryTracksFolderInGoogleDrive(DriveFolder driveFolder) {
        // Newest-modified first, so if several non-trashed folders named "chinaWalking" sit under
        // the root, the most recently modified one is used.
        SortOrder sortOrder = new SortOrder.Builder().addSortDescending(SortableField.MODIFIED_DATE).build();
        Query query = new Query.Builder().addFilter(Filters.and(Filters.eq(SearchableField.TRASHED, false),
                Filters.eq(SearchableField.TITLE, "chinaWalking"),
                Filters.eq(SearchableField.MIME_TYPE, "application/vnd.google-apps.folder")))
                .setSortOrder(sortOrder).build();
        Task<MetadataBuffer> queryTask = mDriveResourceClient.queryChildren(driveFolder, query);
        queryTask
                .addOnSuccessListener(mActivity,
                        new OnSuccessListener<MetadataBuffer>() {
                            @Override
                            public void onSuccess(MetadataBuffer metadataBuffer) {
                                // The first folder entry wins: a hit calls write() and returns. An
                                // empty result, or one with no folder entries, falls through to
                                // creating the folder.
                                if (metadataBuffer.getCount() > 0) {
                                    for (int i = 0; i < metadataBuffer.getCount(); i++) {
                                        Metadata theMetadata = metadataBuffer.get(i);
                                        if (theMetadata.isFolder()) { //should be
                                            myTracksFolder = theMetadata.getDriveId().asDriveFolder();
                                            Log.d("ChinaWalking", "chinawalking folder:" + theMetadata.getTitle() + ","
                                                    + theMetadata.getCreatedDate() + ","
                                                    + theMetadata.getModifiedDate());
                                            write();
                                            return; //Only get the first one
                                        }
                                    }
                                    Log.e("ChinaWalking", "chinawalking folder NOT exists in Google Drive.");
                                }
                                // create
                                createTracksFolderInGoogleDrive();
                            }
                        })
                .addOnFailureListener(mActivity, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.e("ChinaWalking", "Error querying tracks folder from Google Drive.", e);
                        showProgress("Error querying tracks folder from Google Drive.");
                        delayCloseProgress();
                    }
                });
    }

    private void createTracksFolderInGoogleDrive() {
        MetadataChangeSet changeSet = new MetadataChangeSet.Builder()
                .setTitle("chinaWalking")
                .setMimeType("application/vnd.google-apps.folder")
                .build();
        // The parent is rootFolder, which queryRootInGoogleDrive set before this method can be
        // reached.
        Task<DriveFolder> task = mDriveResourceClient.createFolder(rootFolder, changeSet);
        task.addOnSuccessListener(mActivity,
                new OnSuccessListener<DriveFolder>() {
                    @Override
                    public void onSuccess(DriveFolder driveFolder) {
                        myTracksFolder = driveFolder;
                        Log.d("ChinaWalking", "Created tracks folder. ");
                        // The new folder's encoded drive id is saved in preferences under
                        // PREFS_MYTRACKS_DRIVEID; the path that finds an existing folder does not
                        // save it.
                        GP.setPref(mActivity, "PREFS_MYTRACKS_DRIVEID",
                                myTracksFolder.getDriveId().encodeToString());
                        write();
                    }
                })
                .addOnFailureListener(mActivity, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.e("ChinaWalking", "Error while trying to create tracks folder", e);
                        showProgress("Error while trying to create the folder");
                        delayCloseProgress();
                    }
                });
    }

    private void write() {
        // The anonymous callback reads these final copies, taken when write() starts.
        final String strPath0 = strPath;
        final String strExtension0 = strExtension;
        Task<DriveContents> createContentsTask = mDriveResourceClient.createContents();
        createContentsTask
                .addOnSuccessListener(mActivity,
                        new OnSuccessListener<DriveContents>() {
                            @Override
                            public void onSuccess(DriveContents driveContents) {
                                driveFileContents = driveContents;
                                OutputStream outputStream = driveContents.getOutputStream();
                                BufferedOutputStream bos = new BufferedOutputStream(outputStream);
                                String strMimeType;
                                // The MIME type depends on the extension: "kml" and "kmz" get the
                                // Google Earth types, and anything else, including "gpx", gets
                                // text/xml.
                                if (strExtension0.equals("kml")) {
                                    strMimeType = "application/vnd.google-earth.kml+xml";
                                } else if (strExtension0.equals("kmz")) {
                                    strMimeType = "application/vnd.google-earth.kmz";
                                } else {
                                    strMimeType = "text/xml";
                                }
                                Log.d("ChinaWalking", "Creating " + strPath0 + " with " + strMimeType);
                                changeSet = new MetadataChangeSet.Builder()
                                        .setTitle(strPath0)
                                        .setMimeType(strMimeType)
                                        .setStarred(false) //Don't mark as favorite
                                        .build();

                                // GPX and KML are written on the UI thread straight to the Drive
                                // output stream and uploaded at once. KMZ goes through the
                                // buffered stream and a background task, which uploads in
                                // onPostExecute. For any other extension nothing is written or
                                // uploaded.
                                if (strExtension0.equals("gpx")) {
                                    GpxOutput.write(mActivity, myDB, outputStream);
                                    createGoogleDriveFile(changeSet, driveFileContents);
                                } else if (strExtension0.equals("kml")) {
                                    KmlWriter kmlWriter = new KmlWriter(mActivity, myDB, outputStream);
                                    kmlWriter.write();
                                    kmlWriter.closeWriter();
                                    createGoogleDriveFile(changeSet, driveFileContents);
                                } else if (strExtension0.equals("kmz")) {
                                    kmzWriter = new KmzWriter(mActivity, myDB, bos);
                                    new WriteKmzTask().execute("");
                                }
                            }
                        })
                .addOnFailureListener(mActivity, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.e("ChinaWalking", "Error while trying to create new file contents", e);
                        showProgress("Error while trying to create new file contents");
                        delayCloseProgress();
                    }
                });
    }

    private void createGoogleDriveFile(MetadataChangeSet changeSet, DriveContents driveContents) {
        Log.d("ChinaWalking", "begin to createGoogleDriveFile---- ");
        // Needs myTracksFolder from the folder query or creation, plus the change set and contents
        // prepared in write().
        Task<DriveFile> createFileTask = mDriveResourceClient.createFile(myTracksFolder, changeSet, driveContents);
        createFileTask.addOnSuccessListener(mActivity,
                new OnSuccessListener<DriveFile>() {
                    @Override
                    public void onSuccess(DriveFile driveFile) {
                        Log.d("ChinaWalking", "Created: " + driveFile.getDriveId());
                        // strPath is the file title set at construction, so the message names the
                        // file as it appears in the Drive folder.
                        showProgress("Success to export to Google Drive/chinaWalking/" + strPath);

                        //write it to  local database
                        if (myDB != null && myDB.isOpen()) {
                            Log.d("ChinaWalking", "write to DB: "+MyApplication.currentMyRoute.getLid()+","+driveFile.getDriveId().encodeToString());
                            myDB.editRouteDriveId(MyApplication.currentMyRoute.getLid(), driveFile.getDriveId().encodeToString());
                        }
                        // The dialog closes 1800 ms later, so the success message stays readable
                        // for a moment.
                        delayCloseProgress();
                    }
                })
                .addOnFailureListener(mActivity, new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e) {
                        Log.e("ChinaWalking", "Error while trying to create the file---");
                        showProgress("Error while trying to create the file---");

                        delayCloseProgress();
                    }
                });
    }

    /**
     * **********************************************************************************************************
     * Write kmz file
     * **********************************************************************************************************
     */
    class WriteKmzTask extends AsyncTask<String, String, String> {

        /**
         * Runs off the UI thread. It returns "" on success and null on IOException, which
         * onPostExecute uses to decide whether to upload.
         */
        @Override
        protected String doInBackground(String... params) {
            try {
                publishProgress("writing kmz file.");
                //Write kml file
                ZipEntry newEntry = new ZipEntry("doc.kml");
                // The "doc.kml" entry is opened first, and the PrintWriter wraps the zip stream,
                // so the output of writeKml lands inside that entry.
                kmzWriter.zos.putNextEntry(newEntry);
                kmzWriter.printWriter = new PrintWriter(kmzWriter.zos);
                kmzWriter.writeKml();

                //Write photoes
                Log.d("ChinaWalking", "begin to write photo files ");
                // Photos are those GP.getPhotoes returns for the writer's begin and end times. A
                // null list is only logged, and the archive then holds just the KML.
                ArrayList<PhotoBean> listPhotos = GP.getPhotoes(kmzWriter.mContentResolver,
                        kmzWriter.lBeginTime, kmzWriter.lEndTime);
                if (listPhotos != null) {
                    int count = listPhotos.size();
                    Log.d("ChinaWalking", "photo count=" + count);
                    for (int i = 0; i < count; i++) {
                        String strPhotoPath = listPhotos.get(i).getPath();
                        // The counter is 1-based; for example, the third of 12 photos shows "3/12:
                        // " followed by its path.
                        publishProgress(String.valueOf(i + 1) + "/" + count + ": " + strPhotoPath);
                        kmzWriter.writePhoto(kmzWriter.zos, strPhotoPath);
                    }
                } else {
                    Log.d("ChinaWalking", "No photoes!----");
                }

                publishProgress("Done: " + "\n" + kmzWriter.strKmzPath);
            } catch (IOException e) {
                e.printStackTrace();
                Log.e("ChinaWalking", "IO Exception when writing kmz file", e);
                return null;
            } finally {
                // finally runs before the return value reaches onPostExecute, so the zip stream is
                // closed before any upload starts, on success or failure.
                if (kmzWriter.zos != null)
                    try {
                        kmzWriter.zos.close();
                    } catch (IOException e) {
                        Log.e("ChinaWalking", "unable to close kmz output stream.");
                    }
            }
            return "";
        }

        @Override
        protected void onProgressUpdate(String... progress) {
            Log.d("ChinaWalking", "-----onProgressUpdate:" + progress[0]);
            // Runs on the UI thread, so dialog updates requested from the background write happen
            // here.
            showProgress(progress[0]);
        }

        @Override
        protected void onPreExecute() {
            Log.d("ChinaWalking", "-----onPreExecute:");
        }

        @Override
        protected void onPostExecute(String result) {
            Log.d("ChinaWalking", "-----onPostExecute:");
            // A null result means writing failed: the incomplete archive is not uploaded.
            if (result == null) {
                showProgress("Error while trying to write the kmz file");
                delayCloseProgress();
                return;
            }
            // Reached only after a successful background write; it uploads using the change set
            // and contents that write() stored in fields.
            createGoogleDriveFile(changeSet, driveFileContents);
        }
    }


    /**
     * utility functions.
     */
    //Format file name using the given time.
    private String getFilename(long ltime) {
        // The pattern comes from the string resource gpx_file_name_format and is applied with the
        // device's default locale.
        Date date = new Date(ltime);
        SimpleDateFormat dateFormat = new SimpleDateFormat(mActivity.getString(R.string.gpx_file_name_format), Locale.getDefault());
        return dateFormat.format(date);
    }

    /**
     * Start progressDialog or add text to the current progressDialog
     */
    private void showProgress(String strMessage) {
        // Ignored when the global dialog owner number has changed since this object was
        // constructed.
        if (activityNumberOfProgressDialog != MyApplication.activityOfProgressDialog) return;

        // The first call creates and shows the dialog; later calls only replace its message.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(mActivity);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancelling drops the reference, so the next showProgress call builds a new
                    // dialog.
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            });
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(strMessage);
            progressDialog.show();
        } else {
            progressDialog.setMessage(strMessage);
        }
    }

    /**
     * cancel progressDialog
     */
    private void closeProgress() {
        if (activityNumberOfProgressDialog != MyApplication.activityOfProgressDialog) return;

        // Only a dialog that is showing is dismissed and cleared; one that exists but is not
        // showing keeps its reference.
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                    progressDialog = null;
                } catch (Exception e) {
                    Log.e("ChinaWalking", "", e);
                }
            }
        }
    }

    private void delayCloseProgress() {
        // A new Timer runs closeProgress once, 1800 ms after this call.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                closeProgress();
            }
        }, 1800);
    }


}
