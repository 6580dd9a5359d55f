package com.obvarex.android.chinawalking.entrance;

import android.util.Log;
import android.widget.BaseAdapter;
import android.widget.Filter;

import com.obvarex.android.chinarouteslibrary.bean.MyRouteBean;
import com.obvarex.android.chinawalking.MyApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Filters the route list by matching the constraint against the route name
 * and description.
 *
 */
public class MyRouteFilter extends Filter {

	private BaseAdapter adapter;

	private List<MyRouteBean> listRoute;

	/**
	 * The size is captured when the list is set (construction or setList), and the loop scans only
	 * this many items even if the list grows later.
	 */
	private int iRouteNUmber;
	
	public MyRouteFilter(BaseAdapter adapter, List<MyRouteBean> list) {
		this.adapter = adapter;
		this.listRoute = list;
		iRouteNUmber = listRoute.size();
	}

	public void setList(List<MyRouteBean> list) {
		listRoute = list;
		iRouteNUmber = list.size();
	}

	@Override
	protected FilterResults performFiltering(CharSequence constraint) {

		FilterResults result;
		if (listRoute == null) {
			result = null;
		} else {
			result = new FilterResults();
			if (constraint == null) {

				// No constraint returns the original list object itself, not a copy. An empty one
				// goes through the loop below, which lists every route but the ad's placeholder.
				result.values = listRoute;
				result.count = listRoute.size();

			} else {

				String prefixString = constraint.toString().toLowerCase();

				List<MyRouteBean> newValues = new ArrayList<MyRouteBean>();
				final int count = iRouteNUmber;

				MyRouteBean route;
				for (int i = 0; i < count; i++) {
					route = listRoute.get(i);
					// Only routes with lid above zero can match. Name or description must contain
					// the constraint, ignoring case; a missing one doesn't match.
					if (route.getLid() > 0
							&& ((route.getRouteName() != null && route.getRouteName().toLowerCase()
									.contains(prefixString)) || (route
									.getRouteDesc() != null && route.getRouteDesc().toLowerCase()
									.contains(prefixString)))) {
						newValues.add(route);
					}

				}

				result.values = newValues;
				result.count = newValues.size();

				Log.d("ChinaWalking", "MyRoute search results:" + result.count);
			}
		}
		return result;
	}

	/**
	 * We know there is one and only adapter we can use here.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void publishResults(CharSequence constraint,
			FilterResults results) {
		if (adapter instanceof MyRouteListAdapter) {
			MyApplication.listMyRoutesSearched = (List<MyRouteBean>)results.values;
			((MyRouteListAdapter) adapter).setRouteList(MyApplication.listMyRoutesSearched);
			((MyRouteListAdapter) adapter).setNativeAdIndex(-1);
			
			adapter.notifyDataSetChanged();
		}
	}

}
