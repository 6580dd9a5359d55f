package com.obvarex.android.chinarouteslibrary;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.widget.ExpandableListView;

import java.sql.Timestamp;
import java.util.Locale;

public class ToolsUtil {
    /**
     * Uniform input string:
     * 1. trim all leading and trailing spaces.
     * 2. convert '\n' into ' ' to remove empty lines.
     * 3. convert '\r' into ' ' to remove empty lines.
     * 4. convert "'" into "`"
     * 5. convert '"' into "`"
     *
     * @param s input string needs to be formed
     * @return the formed string
     */
    public static String wellformedString(String s) {
        return s.trim().replace('\'', '`').replace('"', '`').replace('\n', ' ').replace('\r', ' ');
    }

    public static float dpToPx(float density, int dp) {
        return dp * density;
    }

    public static float pxToDp(float density, int px) {
        return (px / density);
    }

    public static String getLocalLanguage() {
        // Map the default locale to a short language code.
        // Chinese is split into "cn" for China, with or without a script tag, and "tw" for any other Chinese locale;
        // unknown languages fall back to "en".
        Locale mLocale = Locale.getDefault();
        String sl = mLocale.getLanguage();
        if ("zh".equals(sl)) {
            if (Locale.CHINA.getCountry().equals(mLocale.getCountry())) {
                sl = "cn";
            } else {
                sl = "tw";
            }
        } else if ("en".equals(sl)) {
            sl = "en";
        } else if ("ja".equals(sl)) {
            sl = "ja";
        } else if ("es".equals(sl)) {
            sl = "es";
        } else if ("pt".equals(sl)) {
            sl = "pt";
        } else if ("ko".equals(sl)) {
            sl = "ko";
        } else if ("ja".equals(sl)) {
            sl = "ja";
        } else if ("ru".equals(sl)) {
            sl = "ru";
        } else if ("de".equals(sl)) {
            sl = "de";
        } else {
            sl = "en";
        }
        return sl;
    }

    /**
     * Convert time from long value to string.
     *
     * @param lTime   long value
     * @param iLength 0 means show full length, other means show a substring with this length.
     * @return date string
     */
    public static String long2Date(long lTime, int iLength) {
        if (iLength == 0) {
            return new Timestamp(lTime).toString();
        } else {
            return new Timestamp(lTime).toString().substring(0, iLength);
        }
    }

    /**
     * Get mobile information including Product, CPU_ABI, TAGS, VERSION_CODES.BASE, MODEL, SDK, VERSION.RELEASE,
     * DEVICE, BRAND, BOARD, FINGERPRINT, ID, MANUFACTURER, USER.
     *
     * @return mobile information
     */
    public static String getMobileInfo() {
        return "Product: " + Build.PRODUCT +
                ", CPU_ABI: " + Build.CPU_ABI +
                ", TAGS: " + Build.TAGS +
                ", VERSION_CODES.BASE: " + Build.VERSION_CODES.BASE +
                ", MODEL: " + Build.MODEL +
                ", SDK: " + Build.VERSION.SDK +
                ", VERSION.RELEASE: " + Build.VERSION.RELEASE +
                ", DEVICE: " + Build.DEVICE +
                ", BRAND: " + Build.BRAND +
                ", BOARD: " + Build.BOARD +
                ", FINGERPRINT: " + Build.FINGERPRINT +
                ", ID: " + Build.ID +
                ", MANUFACTURER: " + Build.MANUFACTURER +
                ", USER: " + Build.USER;
    }

    /**
     * Return true if can connect internet, false otherwise.
     */
    public static final boolean isInternetConnected(Context ctx) {
        ConnectivityManager nm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        return (nm != null && nm.getActiveNetworkInfo() != null && nm.getActiveNetworkInfo().isConnected());
    }

    /**
     * Return true if can connect internet, false otherwise.
     */
    public static final boolean isInternetConnected(ConnectivityManager nm) {
        return (nm != null && nm.getActiveNetworkInfo() != null && nm.getActiveNetworkInfo().isConnected());
    }


    /**
     * Get Android Id and format to upper-case 16 characters
     *
     * @param context the context
     * @return the Android Id
     */
    public static String getAndroidId(Context context) {
        // Pad with zeros so the result always has 16 characters.
        return (Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) + "0000000000000000").substring(0, 16).toUpperCase(Locale.US);
    }


    public static int getPixelFromDip(Context context, int dips) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dips * scale + 0.5f);
    }

    /**
     * Get the window width of the activity.
     */
    public static int getWindowWidth(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    /**
     * set the group indicator bounds for a ExpandableListView.
     * API 18 and above use setIndicatorBoundsRelative, lower APIs use setIndicatorBounds.
     *
     * @param leftBound  the left bound
     * @param rightBound the right bound
     */
    @TargetApi(18)
    public static void setIndicatorBounds(Activity activity, ExpandableListView elv, int leftBound, int rightBound) {
        int width = getWindowWidth(activity);
        if (Build.VERSION.SDK_INT < 18) {
            elv.setIndicatorBounds(width - getPixelFromDip(activity, leftBound), width - getPixelFromDip(activity, rightBound));
        } else {
            elv.setIndicatorBoundsRelative(width - getPixelFromDip(activity, leftBound), width - getPixelFromDip(activity, rightBound));
        }
    }
}
