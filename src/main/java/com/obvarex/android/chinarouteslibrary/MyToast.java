package com.obvarex.android.chinarouteslibrary;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class MyToast {
    // Show the toast for a short period of time.
    public static int LENGTH_SHORT = 0;

    // Show the toast for a long period of time.
    public static int LENGTH_LONG = 1;

    /**
     * Show Toast with text
     * @param context the context for toast
     * @param msgtext the message for toast
     * @param duration LENGTH_SHORT or LENGTH_LONG
     */
    public static void show(Context context, CharSequence msgtext, int duration) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.mytoast, null);

        TextView tvToast = v.findViewById(R.id.tvToast);
        tvToast.setText(msgtext);

        Toast myToast = new Toast(context);
        myToast.setView(v);
        myToast.setDuration(duration);
        myToast.show();
    }

    /**
     * Show Toast with string resource id
     * @param context the context for toast
     * @param msgResourceId the message for toast
     * @param duration LENGTH_SHORT or LENGTH_LONG
     */
    public static void show(Context context, int msgResourceId, int duration) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.mytoast, null);

        TextView tvToast = v.findViewById(R.id.tvToast);
        tvToast.setText(msgResourceId);

        Toast myToast = new Toast(context);
        myToast.setView(v);
        myToast.setDuration(duration);
        myToast.show();
    }

    public static void show(Context context, int msgResourceId) {
        show(context, msgResourceId, Toast.LENGTH_SHORT);
    }

}
