/*
 * Contract for keeping a set of response objects and passing a GridChart to each of them.
 */
package com.obvarex.android.chinarouteslibrary.charts;

public interface ITouchEventNotify {
	public void addNotify(ITouchEventResponse response
			);
	/**
	 * Removal is by position, not by the response object itself.
	 */
	public void removeNotify(int index);
	public void removeAllNotify();
	public void notifyEventAll(GridChart src);
}
