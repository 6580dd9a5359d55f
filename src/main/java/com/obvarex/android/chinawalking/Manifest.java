/*
 * Holds the app's C2D_MESSAGE permission name as a string constant.
 */
package com.obvarex.android.chinawalking;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.obvarex.android.chinawalking.permission.C2D_MESSAGE";
    }
}
