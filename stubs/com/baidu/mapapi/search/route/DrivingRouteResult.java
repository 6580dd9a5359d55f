// Stand-in for Baidu's DrivingRouteResult: one straight route when both ends have coordinates, else "not found".
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.List;

public class DrivingRouteResult extends SearchResult {
    private final List<DrivingRouteLine> lines = new ArrayList<DrivingRouteLine>();

    DrivingRouteResult(DrivingRoutePlanOption option) {
        if (RoutePlanSearch.found(option.from, option.to)) {
            lines.add(new DrivingRouteLine(option.from.location, option.to.location));
        } else {
            error = ERRORNO.RESULT_NOT_FOUND;
        }
    }

    public List<DrivingRouteLine> getRouteLines() {
        return lines;
    }
}
