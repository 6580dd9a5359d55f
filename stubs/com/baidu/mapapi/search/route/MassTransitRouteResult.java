// Stand-in for Baidu's MassTransitRouteResult: the type only (the stand-in plans no transit routes).
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.search.core.SearchResult;

public class MassTransitRouteResult extends SearchResult {
}
