/*
 * Runs a GpxSaxReader import on a background thread. doInBackground parses the file, and the
 * reader's flushes call showProgress, which publishes messages that onProgressUpdate shows on the
 * UI thread. onPostExecute then closes the progress display, reports success or failure and
 * refreshes the route list.
 */
package com.obvarex.android.chinawalking.io.gpx;

import android.os.AsyncTask;
import android.util.Log;

import com.obvarex.android.chinawalking.MyApplication;
import com.obvarex.android.chinawalking.MyDatabaseAdapter;
import com.obvarex.android.chinawalking.R;
import com.obvarex.android.chinawalking.entrance.RouteListActivity;

public class GpxSaxReaderTask extends AsyncTask<Void, String, Integer> {
	private RouteListActivity activity;
    private GpxSaxReader gpxSaxReader;
    private String strPath;
	public GpxSaxReaderTask(RouteListActivity act, MyDatabaseAdapter myDB,String strPath){
		activity=act;
		this.strPath=strPath;
		gpxSaxReader=new GpxSaxReader(activity, myDB,strPath);
	}
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}
	/**
	 * 由publishProgress触发，在UI线程执行
	 */
	@Override
	protected void onProgressUpdate(String... values) {
		// Progress is dropped once the activity is finishing.
		if (activity != null && !activity.isFinishing()) {
			activity.showProgress(values[0]);
		}
	}
	/**
	 * 在背景线程中执行
	 * @param params
	 */
	@Override
	protected Integer doInBackground(Void... params) {
		Log.d("ChinaWalking", "---begin to read gpx of " +strPath);
		try {
			gpxSaxReader.parse();//解析出gpx的内容
		} catch (Exception e) {
			Log.e("ChinaWalking", e.toString());
			return -1;
		}
		return 1;
	}

	/**
	 * 在UI线程执行，根据doInBackground的结果显示导入结果。
	 * @param result
	 */
	@Override
	protected void onPostExecute(Integer result) {
		closeProgress();
		if(result==-1){
			showProgress(activity.getString(R.string.gpx_import_error));
		}else{
		// 导入完毕，刷新列表
		showProgress(activity.getString(R.string.gpx_import_hint,
				gpxSaxReader.name,gpxSaxReader.iPointSavedNumber));
		if (activity.myRouteListFragment != null
				&& activity.myRouteListFragment.isResumed()) {
			activity.myRouteListFragment.displayMyRouteList();
		} else {// 如果myRouteList还没有得到显示，那么通知它更新。
			// If the list fragment is not resumed, it is flagged to refresh when shown.
			MyApplication.needToRefreshMyRouteList = true;
		}
	    }
	}


	// 实时报告进步：
	public void showProgress(String strMessage) {
		publishProgress(strMessage);
	}
	private void closeProgress(){
		if (activity != null && !activity.isFinishing()) {
			activity.closeProgress();
		}
	}

}
