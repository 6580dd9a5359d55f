/*
 * Feeds a list of GroupBean objects to a ListView, one row per group showing name, number,
 * password and make time cut to the second. Rows are recycled through a ViewHolder kept in each
 * row view's tag.
 */
package com.obvarex.android.chinawalking.group;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obvarex.android.chinarouteslibrary.bean.GroupBean;
import com.obvarex.android.chinawalking.R;

import java.sql.Timestamp;
import java.util.ArrayList;

public class GroupListAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater mInflater;
    private ArrayList<GroupBean> listGroup;
    /**
     * Scratch field overwritten on each getView call; it holds only the group of the row drawn
     * last.
     */
    private GroupBean group;

    public GroupListAdapter(Context context, ArrayList<GroupBean> data) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
        // Keeps the caller's list reference, so count and rows follow whatever that list holds.
        listGroup = data;
    }

    class ViewHolder {
        public TextView tvGroupName, tvMakeTime, tvGroupNo, tvPwd;
    }

    @Override
    public int getCount() {
        return listGroup.size();
    }

    @Override
    public Object getItem(int position) {
        return listGroup.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the position as id, so an id belongs to a slot, not to a group.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Views are looked up only when a row is inflated; recycled rows take the holder back from
        // their tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.group_list_row, null);

            holder.tvGroupName = (TextView) convertView.findViewById(R.id.tvGroupName);
            holder.tvMakeTime = (TextView) convertView.findViewById(R.id.tvMakeTime);
            holder.tvGroupNo = (TextView) convertView.findViewById(R.id.tvGroupNo);
            holder.tvPwd = (TextView) convertView.findViewById(R.id.tvPwd);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        group = listGroup.get(position);
        holder.tvGroupName.setText(group.getGroupName());
        holder.tvGroupNo.setText(group.getGroupNo());
        holder.tvPwd.setText(group.getPassword());
        // The make time is read as epoch milliseconds; Timestamp.toString gives "yyyy-mm-dd
        // hh:mm:ss.f...", and the first 19 characters keep date and time to the second and drop
        // the fraction.
        holder.tvMakeTime.setText(new Timestamp(group.getMakeTime()).toString().substring(0, 19));

        return convertView;
    }

}
