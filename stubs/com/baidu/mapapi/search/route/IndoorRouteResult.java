// Stand-in for Baidu's IndoorRouteResult: the type only (the stand-in plans no indoor routes).
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.SearchResult;

public class IndoorRouteResult extends SearchResult {
}
