/*
 * Runs a KmlReader import off the UI thread for the route list screen and reports the outcome
 * there. The reader's progress messages come in through showProgress, are published, and
 * onProgressUpdate passes them to the activity on the UI thread. When parsing ends, onPostExecute
 * shows an error or a summary of track name, saved statement count and photo count, refreshes or
 * flags the route list, and closes the progress display. activityOfProgressDialog is a snapshot of
 * MyApplication's value; when the two differ, progress updates and the final close are skipped.
 */
package com.obvarex.android.chinawalking.io.kml;

import android.os.AsyncTask;
import android.util.Log;

import com.obvarex.android.chinawalking.MyApplication;
import com.obvarex.android.chinawalking.MyDatabaseAdapter;
import com.obvarex.android.chinawalking.R;
import com.obvarex.android.chinawalking.entrance.RouteListActivity;

public class KmlReaderTask extends AsyncTask<Void, String, Integer> {
	private RouteListActivity activity;
	private String strPath; // The kml/kmz file to import
	private KmlReader reader;
	private int activityOfProgressDialog;
	private int photoCount;

	public KmlReaderTask(RouteListActivity act, MyDatabaseAdapter DB, String path, String kmlkmz) {
		// Stays -1 unless parsing completes; any value below 1 selects the summary without a photo
		// count.
		photoCount = -1;
		activity = act;
		strPath = path;
		reader = new KmlReader(activity, DB, strPath, kmlkmz, false);
		activityOfProgressDialog = MyApplication.activityOfProgressDialog;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Integer doInBackground(Void... params) {
		Log.d("ChinaWalking", "---begin to read kml/kmz of "+strPath);
		try {
			reader.parseFileByPath();
			photoCount = reader.getPhotoCount();
		} catch (Exception e) {
			Log.e("ChinaWalking", "parse kml/kmz error", e);
			// Any exception becomes -1, which onPostExecute shows as an import error.
			return -1;
		}
		return 1;
	}

	@Override
	protected void onProgressUpdate(String... values) {
		if (activityOfProgressDialog != MyApplication.activityOfProgressDialog
				|| activity == null || activity.isFinishing()) {
			return;
		}
		activity.showProgress(values[0]);
	}

	@Override
	protected void onPostExecute(Integer result) {
		if (result == -1) {
			showProgress(activity.getString(R.string.gpx_import_error));
		} else {
			if (photoCount < 1) {
				showProgress(activity.getString(R.string.gpx_import_hint,
						reader.strTrackName,
						reader.iPointSavedNumber));
			} else {
				showProgress(activity.getString(R.string.kmz_import_hint,
						reader.strTrackName,
						reader.iPointSavedNumber, photoCount));
			}
			// A list that is on screen is redrawn now; otherwise a flag asks for a later refresh.
			if (activity.myRouteListFragment != null && activity.myRouteListFragment.isResumed()) {
				activity.myRouteListFragment.displayMyRouteList();
			} else {
				MyApplication.needToRefreshMyRouteList = true;
			}
		}

		if (activityOfProgressDialog != MyApplication.activityOfProgressDialog) {
			return;
		}

		closeProgress();
	}

	public void showProgress(String strMessage) {
		publishProgress(strMessage);
	}

	private void closeProgress() {
		if (activity != null && !activity.isFinishing()) {
			activity.closeProgress();
		}
	}
}
