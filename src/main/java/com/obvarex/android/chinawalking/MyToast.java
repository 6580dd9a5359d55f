/*
 * Shows toasts built from the custom mytoast layout, taking the message either as text or as a
 * string resource id.
 */
package com.obvarex.android.chinawalking;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class MyToast {
    public static void show(Context context, CharSequence msgtext, int duration){
    	// Inflated with no parent view, so the layout's root layout parameters are not applied;
    	// the Toast hosts the view itself.
    	View v = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
    			               inflate(R.layout.mytoast, null);
    	TextView tvToast=(TextView) v.findViewById(R.id.tvToast);
    	tvToast.setText(msgtext);
    	Toast myToast=new Toast(context);
    	myToast.setView(v);
    	myToast.setDuration(duration);    	 
    	// The toast is centred, then shifted 500 pixels down. The resource-id overload sets no
    	// gravity, so its toast keeps the default position.
    	myToast.setGravity(Gravity.CENTER,0,500);
    	myToast.show();
    }
    
    public static void show(Context context, int msgResourceId, int duration){
    	View v = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
    			               inflate(R.layout.mytoast, null);
    	TextView tvToast=(TextView) v.findViewById(R.id.tvToast);
    	tvToast.setText(msgResourceId);
    	Toast myToast=new Toast(context);
    	myToast.setView(v);
    	myToast.setDuration(duration);
    	myToast.show();
    }
}
