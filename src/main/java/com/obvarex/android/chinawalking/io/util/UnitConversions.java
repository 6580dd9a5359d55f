/*
 * Holds fixed multipliers for converting speed, distance and angle units; it only holds static
 * constants and its private constructor blocks instantiation.
 */
package com.obvarex.android.chinawalking.io.util;

/**
 * A few constants useful for converting between different units.
 * 
 */
public class UnitConversions {

    private UnitConversions() {
    }
    
    public static final double MS_TO_KMH = 3.6;
    public static final double M_TO_MI = 0.000621371192;
    public static final double M_TO_KM = 0.001;
    public static final double M_TO_FT = 3.28083989376;
    public static final double FT_TO_MI = 0.0001893939393939394;
    /**
     * Multiply degrees by this to get radians, as the trigonometric functions in Math expect.
     */
    public static final double DEG_TO_RAD = Math.PI / 180.0;
    public static final double KM_TO_MI = 0.621371192;
    public static final double MI_TO_KM = 1.6093440006146922;
    public static final double MI_TO_FT = 5280.0;
    
}
