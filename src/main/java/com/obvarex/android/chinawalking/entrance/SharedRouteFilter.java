/*
 * Filters a list of shared routes by a case-insensitive substring of the route name, nickname or
 * description, and publishes the matches to one of two MyApplication lists. whichFragment selects
 * the target: 1 fills listGroupRoutesSearched and 2 fills listAllRoutesSearched. Either way, the
 * result goes into the adapter, cast to GroupRouteListAdapter, whose ad position is set to -1
 * before it is notified.
 */
package com.obvarex.android.chinawalking.entrance;

import android.util.Log;
import android.widget.BaseAdapter;
import android.widget.Filter;

import com.obvarex.android.chinarouteslibrary.bean.SharedRouteBean;
import com.obvarex.android.chinawalking.MyApplication;

import java.util.ArrayList;
import java.util.List;

public class SharedRouteFilter extends Filter {
    private static final String MY_TAG = "ChinaWalking";

    /**
     * Source list searched on each filtering pass; setList swaps it for later passes.
     */
    private List<SharedRouteBean> listRoute;
    private BaseAdapter adapter;
    /**
     * 1 or 2 selects the target list and the log label; any other value still filters but
     * publishes nothing.
     */
    private int whichFragment;

    public SharedRouteFilter(BaseAdapter adapter, List<SharedRouteBean> list, int whichFragment){
        super();
        this.adapter=adapter;
        this.listRoute=list;
        this.whichFragment=whichFragment;
    }

    public void setList(List<SharedRouteBean> list) {
        listRoute = list;
    }

    @Override
    protected FilterResults performFiltering(CharSequence constraint) {
        FilterResults filterResults = null;

        if (listRoute == null) {
            // With no source list, the result holds no list and a count of 0.
            return new FilterResults();
        }else{
            filterResults = new FilterResults();

            if ((constraint == null) || (constraint.length() == 0)) {//if the search box is empty, then we reset the route list.
                // An empty query returns the source list object itself, not a copy.
                filterResults.values = listRoute;
                filterResults.count = listRoute.size();
            } else {
                // The query is lower-cased once and each field per route, so "Lake" matches "great
                // lake walk".
                String strConstraint = constraint.toString().toLowerCase();
                List<SharedRouteBean> newValues = new ArrayList<>();
                int count = listRoute.size();
                for (int i = 0; i < count; i++) {
                    SharedRouteBean route = listRoute.get(i);
                    // Entries with srid 0 or less never match a non-empty query, nor does a missing name,
                    // nickname or description.
                    if(route.getSrid()>0 && ((route.getRouteName()!=null && route.getRouteName().toLowerCase().contains(strConstraint))
                            || (route.getMyName()!=null && route.getMyName().toLowerCase().contains(strConstraint))
                            || (route.getRouteDesc()!=null && route.getRouteDesc().toLowerCase().contains(strConstraint)))){
                        newValues.add(route);
                    }
                }
                filterResults.values = newValues;
                filterResults.count = newValues.size();
                if(whichFragment==1) Log.d(MY_TAG, "Group search results:" + filterResults.count);
                else if(whichFragment==2) Log.d(MY_TAG, "All search results:" + filterResults.count);
            }
        }
        return filterResults;
    }

    @Override
    protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
        // With no source list the values are null, so both the MyApplication list and the
        // adapter's list become null.
        if(whichFragment==1) {
            MyApplication.listGroupRoutesSearched=(List<SharedRouteBean>) filterResults.values;
            ((GroupRouteListAdapter)adapter).setRouteList(MyApplication.listGroupRoutesSearched);
            ((GroupRouteListAdapter)adapter).setAdPosition(-1);
            adapter.notifyDataSetChanged();
        }else if(whichFragment==2) {
            MyApplication.listAllRoutesSearched=(List<SharedRouteBean>) filterResults.values;
            ((GroupRouteListAdapter)adapter).setRouteList(MyApplication.listAllRoutesSearched);
            ((GroupRouteListAdapter)adapter).setAdPosition(-1);
            adapter.notifyDataSetChanged();
        }
    }
}
