// Stand-in for Baidu's BikingRouteLine: a riding route (see RouteLine).
package com.baidu.mapapi.search.route;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.RouteLine;

public class BikingRouteLine extends RouteLine {
    BikingRouteLine(LatLng starting, LatLng terminal) {
        super(starting, terminal);
    }
}
