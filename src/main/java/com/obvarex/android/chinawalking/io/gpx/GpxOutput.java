/*
 * Exports the current route (MyApplication.currentMyRoute) as GPX. The two-argument write builds a
 * file name from the route's begin time under the chinawalking folder on external storage, opens
 * it and hands the stream to the three-argument write. That overload reads from the database the
 * positions between the route's begin and end times (filtered by its speed threshold) and the
 * markers in the same span. It feeds them to GpxWriter as one track with one segment, followed by
 * waypoints. The chosen path is kept in a static field that getPath returns afterwards.
 */
package com.obvarex.android.chinawalking.io.gpx;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.widget.Toast;

import com.obvarex.android.chinarouteslibrary.bean.LocationBean;
import com.obvarex.android.chinarouteslibrary.bean.MarkerBean;
import com.obvarex.android.chinawalking.MyApplication;
import com.obvarex.android.chinawalking.MyDatabaseAdapter;
import com.obvarex.android.chinawalking.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class GpxOutput {

	private static final String GPX_SUB_DIRECTORY = "/chinawalking/";
	private static final String EXTERNAL_STORAGE = Environment.getExternalStorageDirectory().toString();

	private static final String GPX_DIRECTORY = EXTERNAL_STORAGE + GPX_SUB_DIRECTORY;
	/**
	 * Set by each call to the two-argument write, even when the file then fails to open; the
	 * stream-only write leaves it unchanged.
	 */
	private static String strPath = "";

	public static void write(Context mContext,MyDatabaseAdapter myDB) {
		long beginTime=MyApplication.currentMyRoute.getBeginTime();
        strPath=createGpxPath(mContext,beginTime);
		FileOutputStream fout;
		try {
			fout = new FileOutputStream(strPath);
		} catch (FileNotFoundException e) {
			Toast.makeText(mContext, R.string.can_not_build_gpx, Toast.LENGTH_SHORT).show();
			e.printStackTrace();
			return;
		}
		write(mContext,myDB,fout);
	}
	
	public static void write(Context mContext,MyDatabaseAdapter myDB,OutputStream outputStream) {
		Log.d("ChinaWalking", "Now begin to write gpx file---");
	
		long beginTime=MyApplication.currentMyRoute.getBeginTime();
		long endTime=MyApplication.currentMyRoute.getEndTime();
		List<LocationBean> listPositions=myDB.getPositionsByTime(beginTime,endTime,MyApplication.currentMyRoute.getSpeedThreshold());
		String strRouteName=MyApplication.currentMyRoute.getRouteName();
		
		GpxWriter gpxWriter = new GpxWriter(mContext);
		// GpxWriter calls run in document order: prepare before the header, the segment opened
		// inside the track, waypoints after the track is ended, the footer last and close at the
		// end.
		gpxWriter.prepare(outputStream);
		gpxWriter.writeHeader(strRouteName, "");
		
		gpxWriter.writeBeginTrack(strRouteName,"","");
		gpxWriter.writeOpenSegment();
		for(int i=0;i<listPositions.size();i++){
			LocationBean point=listPositions.get(i);
			gpxWriter.writeLocation(point.getLatitude(), point.getLongitude(), point.getAltitude(), point.getSpeed(), point.getBearing(),point.getLocationTime());
		}
		
		gpxWriter.writeCloseSegment();
		gpxWriter.writeEndTrack();

		List<MarkerBean> listMarkers=myDB.getMarkersOfMyRoute(beginTime,endTime);
		for(int i=0;i<listMarkers.size();i++){
			MarkerBean marker=listMarkers.get(i);
			gpxWriter.writeWaypoint(marker.getLatitude(), marker.getLongitude(),marker.getMakeTime(), marker.getTitle(),"");
		}
		
		gpxWriter.writeFooter();
		gpxWriter.close();
		Log.d("ChinaWalking", "End of writing gpx file.---");
	}
    public static String getPath(){
		return strPath;
	}
	
	private static String createGpxPath(Context mContext,long dateTaken) {
		File gpxDirectory = new File(GPX_DIRECTORY);
		if (!gpxDirectory.exists()) {
			// mkdir makes only the last folder level; if it fails, opening the stream in write
			// fails and is reported there.
			gpxDirectory.mkdir();
		}
		Date date = new Date(dateTaken);
		SimpleDateFormat dateFormat = new SimpleDateFormat(mContext
				.getString(R.string.gpx_file_name_format),Locale.getDefault());
		return GPX_DIRECTORY + dateFormat.format(date) + ".gpx";
	}

}
