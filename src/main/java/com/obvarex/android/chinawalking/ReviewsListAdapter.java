/*
 * Feeds a list of ReviewBean items to a list view, one row per review showing nickname, time and
 * text. getView inflates review_list_row only when no recycled row is passed in. It caches the
 * row's three text views in a ViewHolder stored as the row's tag, so recycled rows skip the
 * lookups.
 */
package com.obvarex.android.chinawalking;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obvarex.android.chinarouteslibrary.bean.ReviewBean;

import java.util.List;

public class ReviewsListAdapter extends BaseAdapter{
	
	public ReviewsListAdapter(Context context,List<ReviewBean> data){
		mContext = context;
		mInflater = LayoutInflater.from(context);
		myDataList = data;
		// The localized word for yesterday is read once and passed to GP.long2Date for every row.
		strYesterday = mContext.getString(R.string.yesterday);
	}
	
	private List<ReviewBean> myDataList;
	private Context mContext;
	private LayoutInflater mInflater;
	private String strYesterday;
	
	@Override
	public int getCount() {
		return myDataList.size();
	}

	@Override
	public Object getItem(int position) {
		return myDataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the item id, so ids do not follow an item when the list changes.
		return position;
	}

	@Override
	public View getView(int position,View convertView, ViewGroup parent ) {
		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder(); 
			convertView = mInflater.inflate(R.layout.review_list_row, null);
			holder.tvNickname = (TextView) convertView.findViewById(R.id.tvNickname);
			holder.tvMaketime = (TextView) convertView.findViewById(R.id.tvMaketime);
			holder.tvReview = (TextView) convertView.findViewById(R.id.tvReview);
			convertView.setTag(holder); 
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		ReviewBean review = myDataList.get(position);
		holder.tvNickname.setText(review.getMyName());
		holder.tvMaketime.setText(GP.long2Date(review.getMakeTime(), 16, true, strYesterday));
		holder.tvReview.setText(review.getReview());
        // Visibility is set in both branches because a recycled row may have been hidden for an
        // earlier review with no nickname.
        if ((review.getMyName() == null) || "".equals(review.getMyName())){
            holder.tvNickname.setVisibility(View.GONE);
        }else{
            holder.tvNickname.setVisibility(View.VISIBLE);
            holder.tvNickname.setText(review.getMyName());
        }
		return convertView;
	}
	
	class ViewHolder {
		public TextView tvNickname;
		public TextView tvMaketime;
		public TextView tvReview;
	}
}
