package com.obvarex.android.chinawalking;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Spinner rows of route types: row i shows route_type_arrays[i] with route_type_icon_arrays[i].
 * Callers store the chosen type as 501 plus the position.
 */
public class RouteTypeAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private String[] saRouteType;
    private TypedArray routeTypeIcons;

    public RouteTypeAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
        saRouteType = context.getResources().getStringArray(R.array.route_type_arrays);
        routeTypeIcons = context.getResources().obtainTypedArray(R.array.route_type_icon_arrays);
    }

    @Override
    public int getCount() {
        return saRouteType.length;
    }

    @Override
    public Object getItem(int position) {
        return saRouteType[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.route_type_row, parent, false);
        }
        ImageView ivIcon = (ImageView) convertView.findViewById(R.id.ivRouteTypeIcon);
        TextView tvName = (TextView) convertView.findViewById(R.id.tvRouteTypeName);
        ivIcon.setImageResource(routeTypeIcons.getResourceId(position, 0));
        tvName.setText(saRouteType[position]);
        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getView(position, convertView, parent);
    }
}
