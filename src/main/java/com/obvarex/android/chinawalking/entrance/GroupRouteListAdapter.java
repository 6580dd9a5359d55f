/*
 * Binds shared routes to list rows and can turn one row position into a banner ad. The constructor
 * loads the route type icon array, creates a SharedRouteFilter over the same list, and reads this
 * device's Android ID once. getView maps each row position to a list index by skipping the ad
 * position, then fills the route fields, a nickname highlight for routes whose aid matches this
 * device, and star and review counts. The list and star ids can be swapped through the setters,
 * but the filter keeps the list given to the constructor.
 */
package com.obvarex.android.chinawalking.entrance;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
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
import com.obvarex.android.chinarouteslibrary.bean.SharedRouteBean;
import com.obvarex.android.chinawalking.GP;
import com.obvarex.android.chinawalking.R;

import java.util.List;

public class GroupRouteListAdapter extends BaseAdapter implements Filterable {

	private LayoutInflater mInflater;
	/**
	 * getCount reports this list's size, so when an ad row is shown the row count includes the
	 * item getItem returns for the ad row, and no route row reads that last item.
	 */
	private List<SharedRouteBean> myRouteList;
	/**
	 * Ids of the routes this user has starred; a route whose srid is in here gets the red star.
	 */
	private List<Long> listSidOfMyStars;
	private RouteListActivity mActivity;
	
	// Type from 501, So reduce it to int from 0
	private TypedArray routeTypeIcons;
	private int routeTypeCount;

	private String strRouteDesc, strRouteName, strRouteTime, strRouteProvince;

	/**
	 * Scratch values reused by every getView call and overwritten for each row; they hold nothing
	 * between calls.
	 */
	private SharedRouteBean route;
	private SharedRouteFilter routeFilter;

	/**
	 * Row position that shows the banner ad; a negative value means no ad row.
	 */
	private int iAdPosition;
	private View.OnClickListener clickListener;
	private String myAid;
	private int myAidBackgroundColor;
	
	private int iRouteType, iNumber;

	/**
	 * adPosition becomes the ad row index. whichFragment is passed unchanged to SharedRouteFilter.
	 */
	public GroupRouteListAdapter(RouteListActivity activity,
			List<SharedRouteBean> data, List<Long> starList, int adPosition, int whichFragment,
			View.OnClickListener listener) {
		mActivity = activity;
		mInflater = LayoutInflater.from(activity);
		myRouteList = data;
		listSidOfMyStars = starList;

		Resources res = activity.getResources();
		routeTypeIcons = res.obtainTypedArray(R.array.route_type_icon_arrays);
		routeTypeCount = routeTypeIcons.length();

		// The filter keeps this list reference, so later calls to setRouteList or setList do not
		// change what it searches.
		routeFilter = new SharedRouteFilter(this, myRouteList, whichFragment);
		
		iAdPosition = adPosition;
		
		myAid = GP.getAndroidId(activity);
		myAidBackgroundColor = Color.rgb(221, 221, 221);
		
		clickListener = listener;
	}

	/**
	 * Need to operate on the actual instance list of this adapter. If we create
	 * another instance, we will lose all reference to it.
	 */
	public void setRouteList(List<SharedRouteBean> list) {
		this.myRouteList = list;
	}
	
	public void setAdPosition(int pos) {
		iAdPosition = pos;
	}

	public int getAdPosition() {
		return iAdPosition;
	}

	/**
	 * Swaps both lists without redrawing; the ListView shows them only after notifyDataSetChanged.
	 */
	public void setList(List<SharedRouteBean> list, List<Long> starList) {
		this.myRouteList = list;
		this.listSidOfMyStars = starList;
	}

	@Override
	public Filter getFilter() {

		return routeFilter;
	}

	@Override
	public int getCount() {
		// A null list gives zero rows, so getView is never asked for a route.
		return myRouteList == null ? 0 : myRouteList.size();
	}

	@Override
	public Object getItem(int position) {
		// As getView reads them: rows after the ad row one item back, the ad row its placeholder at the end.
		if (iAdPosition < 0 || position < iAdPosition) return myRouteList.get(position);
		return myRouteList.get(position == iAdPosition ? myRouteList.size() - 1 : position - 1);
	}

	@Override
	public long getItemId(int position) {
		// The id is the row position, so ids move when the ad position or the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Lookups run once per inflated row; a recycled row gets its views back from the tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater
					.inflate(R.layout.group_route_list_row, null);

			holder.tvNickname = (TextView) convertView
					.findViewById(R.id.tvNickname);
			holder.tvRouteProvince = (TextView) convertView
					.findViewById(R.id.tvRouteProvince);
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
			holder.tvPhotoInfo = (TextView) convertView
					.findViewById(R.id.tvPhotoInfo);
			holder.tvPhotoHint = (TextView) convertView
					.findViewById(R.id.tvPhotoHint);
			holder.ivStar = (ImageView) convertView.findViewById(R.id.ivStar);
			holder.ivReview = (ImageView) convertView
					.findViewById(R.id.ivReview);
			holder.tvStars = (TextView) convertView.findViewById(R.id.tvStars);
			holder.tvReviews = (TextView) convertView
					.findViewById(R.id.tvReviews);
			holder.bannerAdView = (AdView) convertView
					.findViewById(R.id.bannerAdView);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// Both branches set the visibility of the route layout and the banner, so a recycled ad
		// row can become a route row and back; each bind of the ad row loads a new ad.
		if (position == iAdPosition) {
			convertView.findViewById(R.id.llRoute).setVisibility(View.GONE);
			holder.bannerAdView.setVisibility(View.VISIBLE);
			AdRequest adRequest = new AdRequest.Builder().build();
			holder.bannerAdView.loadAd(adRequest);
		} else {
			convertView.findViewById(R.id.llRoute).setVisibility(View.VISIBLE);
			holder.bannerAdView.setVisibility(View.GONE);
			// With the ad at 3, rows 0 to 2 read items 0 to 2, row 3 is the ad, and row 4 reads
			// item 3.
			if (iAdPosition < 0) {
				route = myRouteList.get(position);
			} else {
				if (position < iAdPosition) {
					route = myRouteList.get(position);
				} else {
					route = myRouteList.get(position - 1);
				}
			}

			// A begin time below 1000 counts as unset; both fields are cleared so a recycled row
			// keeps no old text.
			if (route.getBeginTime() < 1000) {
				holder.tvBeginDate.setText("");
				holder.tvBeginTime.setText("");
			} else {
				// The formatted string must be at least 16 characters long for both substrings.
				strRouteTime = GP.long2Date(route.getBeginTime(), 16);
				// date part and HH:mm part
				holder.tvBeginDate.setText(strRouteTime.substring(0, 10));
				holder.tvBeginTime.setText(strRouteTime.substring(11, 16));
			}

			if (route.getMyName() == null) {
				holder.tvNickname.setText("");
				holder.tvNickname.setBackgroundColor(Color.WHITE);
			} else {
				holder.tvNickname.setText(route.getMyName());
				// Every branch sets a color, so a recycled row never keeps the previous row's
				// highlight.
				if (route.getAid() != null && myAid.equals(route.getAid()))
					holder.tvNickname.setBackgroundColor(myAidBackgroundColor);
				else 
					holder.tvNickname.setBackgroundColor(Color.WHITE);
			}
			
			// The tag is the row position, not the list index, so the listener has to apply the
			// same ad offset to find the route.
			holder.ivOverflow.setOnClickListener(clickListener);
			holder.ivOverflow.setTag(position);
			
			strRouteProvince = route.getProvince();
			// Visibility is set on both paths because rows are recycled.
			if (strRouteProvince == null || "".equals(strRouteProvince)) {
				holder.tvRouteProvince.setVisibility(View.GONE);
			} else {
				holder.tvRouteProvince.setVisibility(View.VISIBLE);
				holder.tvRouteProvince.setText(strRouteProvince);
			}
			strRouteName = route.getRouteName();
			if (strRouteName == null || "".equals(strRouteName)) {
				holder.tvRouteName.setVisibility(View.GONE);
			} else {
				holder.tvRouteName.setVisibility(View.VISIBLE);
				holder.tvRouteName.setText(strRouteName);
			}
			strRouteDesc = route.getRouteDesc();
			// The description is trimmed only to test whether it is blank; it is shown as stored.
			if (strRouteDesc == null || "".equals(strRouteDesc.trim())) {
				holder.tvRouteDesc.setVisibility(View.GONE);
			} else {
				holder.tvRouteDesc.setVisibility(View.VISIBLE);
				holder.tvRouteDesc.setText(strRouteDesc);
			}

			// the route type icon is not shown in this list
			holder.ivRouteType.setVisibility(View.GONE);

			holder.tvDurationInfo.setText(GP.changeTimeToHHMM(route
					.getDuration()));
			holder.tvDistanceInfo.setText(mActivity
					.getDetailedDistanceString(route.getDistance()));

			/**
			 * PHOTOS
			 */
			iNumber = route.getPhotos();
			// INVISIBLE keeps the space of the photo views, so the row layout does not shift
			// between routes with and without photos.
			if (iNumber == 0) {
				holder.tvPhotoHint.setVisibility(View.INVISIBLE);
				holder.tvPhotoInfo.setVisibility(View.INVISIBLE);
			} else {
				holder.tvPhotoHint.setVisibility(View.VISIBLE);
				holder.tvPhotoInfo.setVisibility(View.VISIBLE);
				holder.tvPhotoInfo.setText(String.valueOf(iNumber));
			}
			
			/**
			 * STARS
			 */
			
			if (listSidOfMyStars.contains(route.getSrid())) {
				holder.ivStar.setBackgroundResource(R.drawable.redstar_128);
			} else {
				holder.ivStar.setBackgroundResource(R.drawable.graystar_128);
			}
			iNumber = route.getStars();
			// A zero count shows empty text instead of "0".
			holder.tvStars.setText(iNumber == 0 ? "" : String.valueOf(iNumber));
			iNumber = route.getReviews();
			holder.tvReviews.setText(iNumber == 0 ? "" : String.valueOf(iNumber));
		}
		return convertView;
	}

	private int adjustRouteType(int iType) {
		int iRouteType = iType;
		iRouteType -= 501;
		return iRouteType;
	}

	class ViewHolder {
		public TextView tvNickname, tvRouteProvince, tvRouteName, tvRouteDesc,
				tvBeginDate, tvBeginTime;

		public TextView tvDistanceInfo, tvDurationInfo, tvPhotoInfo, tvReviews,
				tvStars,  tvPhotoHint;

		public ImageView ivOverflow, ivRouteType, ivReview, ivStar;

		public AdView bannerAdView;

	}
}
