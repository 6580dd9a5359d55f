// Stand-in for Baidu's TransitRouteLine: the type only (the stand-in plans no transit routes).
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.RouteLine;

public class TransitRouteLine extends RouteLine {
    TransitRouteLine(LatLng starting, LatLng terminal) {
        super(starting, terminal);
    }
}
