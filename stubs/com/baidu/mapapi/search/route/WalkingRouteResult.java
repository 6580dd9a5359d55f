// Stand-in for Baidu's WalkingRouteResult: one straight route when both ends have coordinates, else "not found".
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.List;

public class WalkingRouteResult extends SearchResult {
    private final List<WalkingRouteLine> lines = new ArrayList<WalkingRouteLine>();

    WalkingRouteResult(WalkingRoutePlanOption option) {
        if (RoutePlanSearch.found(option.from, option.to)) {
            lines.add(new WalkingRouteLine(option.from.location, option.to.location));
        } else {
            error = ERRORNO.RESULT_NOT_FOUND;
        }
    }

    public List<WalkingRouteLine> getRouteLines() {
        return lines;
    }
}
