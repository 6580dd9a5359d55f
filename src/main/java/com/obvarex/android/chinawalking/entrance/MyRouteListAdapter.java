/*
 * Binds the user's own routes to list rows and can turn one row position into a banner ad. The
 * constructor loads the route type icon array and creates a MyRouteFilter over the same list.
 * After a search, MyRouteFilter hands back its result through setRouteList and sets the ad index
 * to -1, so filtered rows carry no ad. getView maps each row position to a list index by skipping
 * the ad index, then fills dates, name, description, a type icon from the adjusted route type,
 * duration, distance and photo count.
 */
package com.obvarex.android.chinawalking.entrance;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.obvarex.android.chinarouteslibrary.bean.MyRouteBean;
import com.obvarex.android.chinawalking.GP;
import com.obvarex.android.chinawalking.R;

import java.util.List;

public class MyRouteListAdapter extends BaseAdapter implements Filterable {

	private LayoutInflater mInflater;
	/**
	 * Must not be null, since getCount reads its size with no check.
	 */
	private List<MyRouteBean> routeList;
	private RouteListActivity mActivity;

	private TypedArray routeTypeIcons;

	private int iRouteTypeLength;

	private String strRouteDesc, strRouteName, strRouteTime;

	private MyRouteBean myRoute;
	private MyRouteFilter routeFilter;

	/**
	 * Row position of the banner ad; a negative value means no ad row.
	 */
	private int iNativeAdIndex;
	private View.OnClickListener clickListener;

	private int iRouteType, iPhotoNumber;

	public MyRouteListAdapter(RouteListActivity activity,
			List<MyRouteBean> rList, int iAdIndex, View.OnClickListener listener) {
		mActivity = activity;
		mInflater = LayoutInflater.from(activity);
		routeList = rList;

		Resources res = activity.getResources();
		routeTypeIcons = res.obtainTypedArray(R.array.route_type_icon_arrays);
		iRouteTypeLength = routeTypeIcons.length();

		// The filter keeps this list and its size as they are now; setRouteList does not reach it.
		routeFilter = new MyRouteFilter(this, routeList);

		iNativeAdIndex = iAdIndex;

		clickListener = listener;
	}

	/**
	 * Need to operate on the actual instance list of this adapter. If we create
	 * another instance, we will lose all reference to it.
	 */
	public void setRouteList(List<MyRouteBean> list) {
		this.routeList = list;
	}

	public void setNativeAdIndex(int index) {
		iNativeAdIndex = index;
	}

	public int getNativeAdIndex() {
		return iNativeAdIndex;
	}

	@Override
	public Filter getFilter() {

		return routeFilter;
	}

	@Override
	public int getCount() {
		// Counts every list item, including the one getItem returns for the ad row.
		return routeList.size();
	}

	@Override
	public Object getItem(int position) {
		// As getView reads them: rows after the ad row one item back, the ad row its placeholder at the end.
		if (iNativeAdIndex < 0 || position < iNativeAdIndex) return routeList.get(position);
		return routeList.get(position == iNativeAdIndex ? routeList.size() - 1 : position - 1);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Lookups run once per inflated row; recycled rows get their views back from the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(R.layout.myroute_list_row, null);

			holder.tvRouteId = (TextView) convertView
					.findViewById(R.id.tvRouteId);
			holder.tvRouteName = (TextView) convertView
					.findViewById(R.id.tvRouteName);
			holder.tvRouteDesc = (TextView) convertView
					.findViewById(R.id.tvRouteDesc);
			holder.ivRouteType = (ImageView) convertView
					.findViewById(R.id.ivRouteType);
			holder.ivOverflow = (ImageView) convertView
					.findViewById(R.id.ivOverflow);
			holder.tvBeginDate = (TextView) convertView
					.findViewById(R.id.tvBeginDate);
			holder.tvBeginTime = (TextView) convertView
					.findViewById(R.id.tvBeginTime);
			holder.tvDurationInfo = (TextView) convertView
					.findViewById(R.id.tvDurationInfo);
			holder.tvDistanceInfo = (TextView) convertView
					.findViewById(R.id.tvDistanceInfo);
			holder.tvPhotoHint = (TextView) convertView
					.findViewById(R.id.tvPhotoHint);
			holder.tvPhotoInfo = (TextView) convertView
					.findViewById(R.id.tvPhotoInfo);
			holder.bannerAdView = (AdView) convertView
					.findViewById(R.id.bannerAdView);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Both branches set the visibility of the route layout and the banner so recycled rows
		// switch cleanly, and each bind of the ad row loads a new ad.
		if (position == iNativeAdIndex) {
			convertView.findViewById(R.id.llRoute).setVisibility(View.GONE);
			holder.bannerAdView.setVisibility(View.VISIBLE);
			AdRequest adRequest = new AdRequest.Builder().build();
			holder.bannerAdView.loadAd(adRequest);
		} else {
			convertView.findViewById(R.id.llRoute).setVisibility(View.VISIBLE);
			holder.bannerAdView.setVisibility(View.GONE);
			// With the ad at 2, rows 0 and 1 read items 0 and 1, row 2 is the ad, and row 3 reads
			// item 2.
			if (iNativeAdIndex < 0) {
				myRoute = routeList.get(position);
			} else {
				if (position < iNativeAdIndex) {
					myRoute = routeList.get(position);
				} else {
					myRoute = routeList.get(position - 1);
				}
			}

			// A begin time below 1000 counts as unset, and both fields are cleared for recycled
			// rows.
			if (myRoute.getBeginTime() < 1000) {
				holder.tvBeginDate.setText("");
				holder.tvBeginTime.setText("");
			} else {
				strRouteTime = GP.long2Date(myRoute.getBeginTime(), 16);
				// date part and HH:mm part
				holder.tvBeginDate.setText(strRouteTime.substring(0, 10));
				holder.tvBeginTime.setText(strRouteTime.substring(11, 16));
			}

			strRouteName = myRoute.getRouteName();
			if (strRouteName == null || "".equals(strRouteName)) {
				holder.tvRouteName.setVisibility(View.GONE);
			} else {
				holder.tvRouteName.setVisibility(View.VISIBLE);
				holder.tvRouteName.setText(strRouteName);
			}
			strRouteDesc = myRoute.getRouteDesc();
			if (strRouteDesc == null || "".equals(strRouteDesc.trim())) {
				holder.tvRouteDesc.setVisibility(View.GONE);
			} else {
				holder.tvRouteDesc.setVisibility(View.VISIBLE);
				holder.tvRouteDesc.setText(strRouteDesc);
			}

			/**
			 * Navigation
			 */
			iRouteType = myRoute.getRouteType();
			iRouteType = adjustRouteType(iRouteType);
			// Indexes outside the icon array hide the icon: 503 maps to 2 and shows the third
			// icon, and -4 stays -4 and is hidden.
			if (iRouteType >= 0 && iRouteType < iRouteTypeLength) {
				holder.ivRouteType.setVisibility(View.VISIBLE);
				holder.ivRouteType.setImageResource(routeTypeIcons
						.getResourceId(iRouteType, -1));
			} else {
				holder.ivRouteType.setVisibility(View.GONE);
			}

			holder.ivOverflow.setOnClickListener(clickListener);
			// The tag is the row position, so the listener has to apply the ad offset to reach the
			// list item.
			holder.ivOverflow.setTag(position);

			// Formatted by the local helper, not by the one in GP.
			holder.tvDurationInfo.setText(changeTimeToHHMM(myRoute
					.getDuration()));
			holder.tvDistanceInfo.setText(mActivity
					.getDetailedDistanceString(myRoute.getDistance()));

			/**
			 * PHOTOS
			 */
			iPhotoNumber = myRoute.getPhotos();
			// INVISIBLE keeps the space of the photo views so the row layout stays aligned.
			if (iPhotoNumber == 0) {
				holder.tvPhotoHint.setVisibility(View.INVISIBLE);
				holder.tvPhotoInfo.setVisibility(View.INVISIBLE);
			} else {
				holder.tvPhotoHint.setVisibility(View.VISIBLE);
				holder.tvPhotoInfo.setVisibility(View.VISIBLE);
				holder.tvPhotoInfo.setText(String.valueOf(iPhotoNumber));
			}
		}
		return convertView;
	}

	/**
	 * Drops the seconds and pads hours and minutes to two digits: 3,725,000 ms is 3725 s, which
	 * gives 1 h and 62 - 60 = 2 min, "01:02"; 125,000 ms gives "00:02".
	 */
	private String changeTimeToHHMM(long ltime) {
		long sec = ltime / 1000;
		long hh = sec / 60 / 60;
		long mm = sec / 60 - hh * 60;
		String strHHMMSS = Long.toString(mm);
		if (strHHMMSS.length() < 2) {
			strHHMMSS = "0" + strHHMMSS;
		}
		// Hours are not capped, so 100 hours prints as "100:00".
		if (hh > 0) {
			String strTemp = Long.toString(hh);
			if (strTemp.length() < 2) {
				strTemp = "0" + strTemp;
			}
			strHHMMSS = strTemp + ":" + strHHMMSS;
		} else {
			strHHMMSS = "00:" + strHHMMSS;
		}
		return strHHMMSS;
	}

	/*
	 * Maps the stored route type to its position in the route type icon array.
	 */
	private int adjustRouteType(int iType) {
		int iRouteType = iType;
		// 501 or above drops by 501, 1 becomes 6, 2 to 5 become 8 to 11, and 10 or above drops by
		// 10 (13 becomes 3). 0, 6 to 9 and negative values pass through unchanged.
		if (iRouteType >= 501) {
			iRouteType -= 501;
		} else if (iRouteType == 1) {
			iRouteType = 6;
		} else if (iRouteType >= 2 && iRouteType <= 5) {
			iRouteType += 6;
		} else if (iRouteType >= 10) {
			iRouteType -= 10;
		}
		return iRouteType;
	}

	class ViewHolder {
		public TextView tvRouteId, tvRouteName, tvRouteDesc, tvBeginDate, tvBeginTime;

		public TextView tvDistanceInfo, tvDurationInfo, tvPhotoInfo;

		public TextView tvPhotoHint;

		public ImageView ivOverflow, ivRouteType;

		public AdView bannerAdView;
	}
}
