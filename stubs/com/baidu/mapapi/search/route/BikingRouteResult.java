// Stand-in for Baidu's BikingRouteResult: one straight route when both ends have coordinates, else "not found".
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.List;

public class BikingRouteResult extends SearchResult {
    private final List<BikingRouteLine> lines = new ArrayList<BikingRouteLine>();

    BikingRouteResult(BikingRoutePlanOption option) {
        if (RoutePlanSearch.found(option.from, option.to)) {
            lines.add(new BikingRouteLine(option.from.location, option.to.location));
        } else {
            error = ERRORNO.RESULT_NOT_FOUND;
        }
    }

    public List<BikingRouteLine> getRouteLines() {
        return lines;
    }
}
