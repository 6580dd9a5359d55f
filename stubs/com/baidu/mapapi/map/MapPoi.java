// Stand-in for Baidu's MapPoi: the stand-in map has no points of interest, so none is ever passed.
package com.baidu.mapapi.map;

public final class MapPoi {
}
