/*
 * Lists the app kinds, each paired with a fixed integer code that getValue returns.
 */
package com.obvarex.android.chinarouteslibrary;

public enum AppType {
    NONE(0), WALKING(1), RIDING(2), DRIVING(3), ALL(99);

    private int value;

    AppType(int i){
        value = i;
    }

    public int getValue(){
        return value;
    }
}
