/*
 * Kinds of track that FollowTrack can show; NONE makes it draw nothing.
 */
package com.obvarex.android.chinawalking.record;

public enum TypesOfFollowedTrack {
	NONE, LOCAL, SHARED
}
