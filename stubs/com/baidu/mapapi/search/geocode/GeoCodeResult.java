// Stand-in for Baidu's GeoCodeResult: the type only (the app never geocodes a name).
package com.baidu.mapapi.search.geocode;

import com.baidu.mapapi.search.core.SearchResult;

public class GeoCodeResult extends SearchResult {
}
