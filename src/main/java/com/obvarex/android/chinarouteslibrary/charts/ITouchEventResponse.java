/*
 * Callback contract that receives the GridChart given as the event source.
 */
package com.obvarex.android.chinarouteslibrary.charts;

public interface ITouchEventResponse {
	public void notifyEvent(GridChart src);
}
