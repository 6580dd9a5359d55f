// Stand-in for Baidu's TransitRouteResult: the type only (the stand-in plans no transit routes).
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.SearchResult;

import java.util.ArrayList;
import java.util.List;

public class TransitRouteResult extends SearchResult {
    public List<TransitRouteLine> getRouteLines() {
        return new ArrayList<TransitRouteLine>();
    }
}
