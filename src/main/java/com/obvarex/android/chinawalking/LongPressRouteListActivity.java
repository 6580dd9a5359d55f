/*
 * Shows a set of actions for one saved route or map marker and returns the user's choice to the
 * caller as a result code, with extras where needed. Which action rows appear depends on the
 * "action" string and the optional "action_type" extra in the launching intent. Share, follow and
 * speed chart finish at once with their result codes. Edit, delete, export, navigate and adjust
 * each hide the other rows, show the shared content panel, relabel the confirm button and record a
 * mode in strStatus. The confirm handler later reads strStatus to pick the result code and extras.
 * The edit-route and adjust panels read MyApplication.currentMyRoute, so the caller must set it
 * before those panels open.
 */
package com.obvarex.android.chinawalking;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.github.jjobes.slidedatetimepicker.SlideDateTimeListener;
import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Date;

public class LongPressRouteListActivity extends FragmentActivity implements View.OnClickListener {
	private Context mContext;
	private Resources mResources;
	private EditText etName, etRouteName, etRouteDesc, etSpeedThreshold, etRouteStart, etRouteEnd;
	private Button btnConfirm;
	private LinearLayout llContent, llEdit, llShare, llFollow, llOutput, llNavigate, llDelete, llAdjust, llSpeedChart, llColorViews
						, llExportInfo, llNavigationMode;
	private ImageView ivBike, ivDrive, ivWalk;
	private TextView tvHint, tvOutput, tvNavigate, tvDelete, tvEdit, tvInAppShareHint1, tvInAppShareHint2, tvAdjust, tvRouteType;
	/**
	 * strStatus holds the mode chosen by the last opened panel. While it stays empty, no confirm
	 * branch matches and pressing confirm does nothing.
	 */
	private String strAction, strRouteName, strStatus = "", strNavigationMode;
	private CheckBox cbxShare;
	/**
	 * Selected marker colour, 0 to 4, set only by drawColorCircles. It stays -1 when no circles
	 * were drawn, and both save results send it as-is.
	 */
	private int clickedCircleIndex = -1;
	private String[] saRouteType;
	/**
	 * iRouteTypeIndex stores the spinner position plus GP.BASE_VALUE_OF_SPORTS_TYPE.
	 * arrowFrequencyIndex is a spinner position, or -1 when nothing is selected.
	 */
	private int iRouteTypeIndex, arrowFrequencyIndex = -1;
	/**
	 * Millisecond timestamps, as returned by Date.getTime in the picker callbacks. They seed the
	 * pickers and are compared before an edited route is saved.
	 */
	private long lRouteBeginTime, lRouteEndTime;
	private Spinner spRouteType, spArrowFrequency;
	private FirebaseAnalytics mFirebaseAnalytics;

	@Override
	protected void onCreate(Bundle savedInstanceState) {  
	    super.onCreate(savedInstanceState); 
		// Window features must be requested before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_longpress_routelist);
		Log.d("ChinaWalking", "LongPressRouteList:onCreate---");		
	    mContext = this;
		mResources = getResources();
		Intent intent=getIntent();  
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        strAction = intent.getStringExtra("com.obvarex.android.chinawalking.intentExtraName_action");
        // A missing extra becomes an empty string, so later equals checks and the length() calls
        // on strRouteName never see null.
        if (strAction == null) {
            strAction = "";
        }
        strRouteName = intent.getStringExtra("com.obvarex.android.chinawalking.intentExtraName_routeName");
        if (strRouteName == null) {
        	strRouteName = "";
        }
        llShare = (LinearLayout)findViewById(R.id.llShare);
        llFollow = (LinearLayout)findViewById(R.id.llFollow);
        llEdit = (LinearLayout)findViewById(R.id.llEdit);
        llSpeedChart = (LinearLayout)findViewById(R.id.llSpeedChart);
        llOutput = (LinearLayout)findViewById(R.id.llOutput);
        llDelete = (LinearLayout)findViewById(R.id.llDelete);
        llColorViews = (LinearLayout)findViewById(R.id.llMarkerColor);
        llAdjust = (LinearLayout)findViewById(R.id.llAdjust);  
        llNavigate = (LinearLayout)findViewById(R.id.llNavigate);
        llNavigationMode = (LinearLayout)findViewById(R.id.llNavigationMode);
        ivDrive = (ImageView)findViewById(R.id.ivDrive);
        ivBike = (ImageView)findViewById(R.id.ivBike);
        ivWalk = (ImageView)findViewById(R.id.ivWalk);
        tvOutput = (TextView)findViewById(R.id.tvOutput);
        tvDelete = (TextView)findViewById(R.id.tvDelete);
        tvEdit = (TextView)findViewById(R.id.tvEdit);
        tvNavigate = (TextView)findViewById(R.id.tvNavigate);
        llContent = (LinearLayout)findViewById(R.id.llContent);
        tvHint = (TextView)findViewById(R.id.tvHint);
        etName = (EditText)findViewById(R.id.etName);
        btnConfirm = (Button)findViewById(R.id.btnConfirm);
        cbxShare = (CheckBox)findViewById(R.id.cbxShare);
        tvInAppShareHint1 = (TextView)findViewById(R.id.tvInAppShareHint1);
        tvInAppShareHint2 = (TextView)findViewById(R.id.tvInAppShareHint2);
        tvAdjust = (TextView)findViewById(R.id.tvAdjust);
        llExportInfo = (LinearLayout)findViewById(R.id.llExportInfo);
        etRouteName = (EditText)findViewById(R.id.etRouteName);
        etRouteDesc = (EditText)findViewById(R.id.etRouteDesc);
        tvRouteType = (TextView)findViewById(R.id.tvRouteType);
        etRouteStart = (EditText)findViewById(R.id.etRouteStart);
        etRouteEnd = (EditText)findViewById(R.id.etRouteEnd);
        // Both date fields open a date-time picker through this activity's onClick, not through
        // typing.
        etRouteStart.setOnClickListener(this);
        etRouteEnd.setOnClickListener(this);
        saRouteType = getResources().getStringArray(R.array.route_type_arrays);
        spRouteType = (Spinner)findViewById(R.id.spRouteType);
        spRouteType.setAdapter(new RouteTypeAdapter(this));
        spRouteType.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				Log.d("ChinaWalking", "route type selected---");
				// Encodes the type as base plus position, e.g. position 2 gives
				// BASE_VALUE_OF_SPORTS_TYPE + 2. setRouteInfo reverses the same encoding when it
				// loads a route.
				iRouteTypeIndex = position + GP.BASE_VALUE_OF_SPORTS_TYPE;
				tvRouteType.setText(saRouteType[position]);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
        // Default type until the spinner reports a selection, i.e. position 0.
        iRouteTypeIndex = GP.BASE_VALUE_OF_SPORTS_TYPE;
        etSpeedThreshold = (EditText)findViewById(R.id.etSpeedThreshold);
        spArrowFrequency = (Spinner)findViewById(R.id.spArrowFrequency);
		String[] saArrowFrequency = getResources().getStringArray(R.array.arrow_display_frequency_arrays);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, saArrowFrequency);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spArrowFrequency.setAdapter(adapter);
        spArrowFrequency.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				arrowFrequencyIndex = position;
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				arrowFrequencyIndex = -1;
			}
        });
        // Index 3 is the default selection, and setRouteFrequency falls back to the same index
        // when the stored frequency is not in the value array.
        arrowFrequencyIndex = 3;
        spArrowFrequency.setSelection(arrowFrequencyIndex);

        // The content panel and export, share and navigation hints stay hidden until an action
        // opens them.
        llContent.setVisibility(View.GONE);
        findViewById(R.id.tvNavigationHint).setVisibility(View.GONE);
        cbxShare.setVisibility(View.GONE);
        tvInAppShareHint1.setVisibility(View.GONE);
        tvInAppShareHint2.setVisibility(View.GONE);
        llExportInfo.setVisibility(View.GONE);

        tvHint.setText(strRouteName);
        etName.setText(strRouteName);

        // The second share hint is shown only while the checkbox is checked.
        cbxShare.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				tvInAppShareHint2.setVisibility(isChecked?View.VISIBLE:View.GONE);
			}
		});

        // Opens the delete confirmation. The hint text names a route or a marker depending on the
        // launch action, and is left unchanged for any other action.
        llDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				logFirebaseAnalytics("DeleteRoute");
	        	findViewById(R.id.lineDelete).setBackgroundResource(R.color.dialog_title_color);
        		tvDelete.setTextColor(getResources().getColor(R.color.dialog_title_color));
				if ("action_longpress_routelist".equals(strAction)) {
					tvDelete.setText(R.string.deleteRouteHint);
				} else if ("action_click_infowindow".equals(strAction)) {
					tvDelete.setText(R.string.deleteMarkerHint);
				}
				llShare.setVisibility(View.GONE);
	            llFollow.setVisibility(View.GONE);
				llEdit.setVisibility(View.GONE);
				llSpeedChart.setVisibility(View.GONE);
				llOutput.setVisibility(View.GONE);
				llNavigate.setVisibility(View.GONE);
				llNavigationMode.setVisibility(View.GONE);
				llAdjust.setVisibility(View.GONE);
				llContent.setVisibility(View.VISIBLE);
				etName.setVisibility(View.GONE);
				btnConfirm.setText(R.string.delete);
				strStatus = "delete";
			}
        	
        });
        
        // Opens the edit form. A route from the route list gets the full route-info table filled
        // from currentMyRoute. An info-window marker gets the name field and colour circles
        // instead.
        llEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				logFirebaseAnalytics("EditRoute");
	        	findViewById(R.id.lineEdit).setBackgroundResource(R.color.dialog_title_color);
        		tvEdit.setTextColor(getResources().getColor(R.color.dialog_title_color));
        		llDelete.setVisibility(View.GONE);
        		llNavigate.setVisibility(View.GONE);
        		llNavigationMode.setVisibility(View.GONE);
        		llShare.setVisibility(View.GONE);
	            llFollow.setVisibility(View.GONE);
        		llSpeedChart.setVisibility(View.GONE);
        		llOutput.setVisibility(View.GONE);
        		llAdjust.setVisibility(View.GONE);
	            llContent.setVisibility(View.VISIBLE);
	            tvHint.setVisibility(View.GONE);
				if ("action_longpress_routelist".equals(strAction)) {
		            strStatus = "editRoute";
					etName.setVisibility(View.GONE);
					findViewById(R.id.tlRouteInfo).setVisibility(View.VISIBLE);
					setRouteInfo();
				} else if ("action_click_infowindow".equals(strAction)) {
		            strStatus = "editMarker";
					etName.setVisibility(View.VISIBLE);
					etName.requestFocus();
					// Places the cursor after the existing name. This is only done when there is
					// text to select past.
					if (strRouteName.length() > 0) {
				        etName.setSelection(strRouteName.length());// move cursor to end
					}
					findViewById(R.id.llMarkerColor).setVisibility(View.VISIBLE);
					// Marker editing always starts with circle 0 highlighted.
					drawColorCircles(0);
				}
				btnConfirm.setText(R.string.save);
			}
        	
        });
	    
        // Share, follow and speed chart need no confirmation, so each returns its result code and
        // closes at once.
        llShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(GP.resultCode_share);
				LongPressRouteListActivity.this.finish();
			}
        });

        llFollow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(GP.resultCode_follow);
				LongPressRouteListActivity.this.finish();
			}
        });

        llSpeedChart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(GP.resultCode_speedChart);
				LongPressRouteListActivity.this.finish();
			}
        });

        // Opens the export panel. Format and destination radio buttons are preset from the
        // preferences saved by the last export.
        llOutput.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				findViewById(R.id.lineOutput).setBackgroundResource(R.color.dialog_title_color);
        		tvOutput.setTextColor(getResources().getColor(R.color.dialog_title_color));
	            llShare.setVisibility(View.GONE);
	            llFollow.setVisibility(View.GONE);
	            llEdit.setVisibility(View.GONE);
	            llSpeedChart.setVisibility(View.GONE);
	            llDelete.setVisibility(View.GONE);
	            llNavigate.setVisibility(View.GONE);
	            llNavigationMode.setVisibility(View.GONE);
	            llAdjust.setVisibility(View.GONE);
	            llContent.setVisibility(View.VISIBLE);
	            llExportInfo.setVisibility(View.VISIBLE);
	            etName.setVisibility(View.GONE);
	            tvHint.setVisibility(View.GONE);
        		btnConfirm.setText(R.string.export);
        		strStatus = "export";
    			// The stored export type preselects its button (KML for any other value), and any
    			// target other than PHONE preselects Google Drive.
    			if ((GP.getPref(mContext, "pref_export_type", "GPX").equals("GPX"))) {
    				((RadioButton)findViewById(R.id.rbGpx)).setChecked(true);
    			} else if ((GP.getPref(mContext, "pref_export_type", "GPX").equals("KMZ"))) {
    				((RadioButton)findViewById(R.id.rbKmz)).setChecked(true);
    			} else {
    				((RadioButton)findViewById(R.id.rbKml)).setChecked(true);
    			}
    			if ((GP.getPref(mContext, "pref_export_to", "PHONE").equals("PHONE"))) {
    				((RadioButton)findViewById(R.id.rbPhone)).setChecked(true);
    			} else {
    				((RadioButton)findViewById(R.id.rbGoogleDrive)).setChecked(true);
    			}
			}
        });

        // Opens the navigation panel. llNavigationMode is not hidden here, so the travel-mode
        // icons remain visible.
        llNavigate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				findViewById(R.id.lineNavigate).setBackgroundResource(R.color.dialog_title_color);
        		tvNavigate.setTextColor(getResources().getColor(R.color.dialog_title_color));
        		llDelete.setVisibility(View.GONE);
        		llEdit.setVisibility(View.GONE);
        		llShare.setVisibility(View.GONE);
	            llFollow.setVisibility(View.GONE);
        		llSpeedChart.setVisibility(View.GONE);
        		llOutput.setVisibility(View.GONE);
        		llAdjust.setVisibility(View.GONE);
	            llContent.setVisibility(View.VISIBLE);
	            tvHint.setVisibility(View.GONE);
	            etName.setVisibility(View.GONE);
        		btnConfirm.setText(R.string.confirm);
        		// ivDrive.performClick() runs this activity's onClick, which sets
        		// strNavigationMode to "driving". Confirm therefore has a mode even if the user
        		// never taps an icon.
        		strStatus = "navigate";
        		// default to "DRIVING"
        		ivDrive.performClick();
			}
        });

        // Opens the adjust panel and fills the speed-threshold and arrow-frequency controls from
        // currentMyRoute through setRouteFrequency.
        llAdjust.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				logFirebaseAnalytics("AdjustRoute");
				findViewById(R.id.lineAdjust).setBackgroundResource(R.color.dialog_title_color);
        		tvAdjust.setTextColor(getResources().getColor(R.color.dialog_title_color));
        		llEdit.setVisibility(View.GONE);
        		llDelete.setVisibility(View.GONE);
        		llNavigate.setVisibility(View.GONE);
        		llNavigationMode.setVisibility(View.GONE);
        		llShare.setVisibility(View.GONE);
	            llFollow.setVisibility(View.GONE);
        		llSpeedChart.setVisibility(View.GONE);
        		llOutput.setVisibility(View.GONE);
        		llContent.setVisibility(View.VISIBLE);
	            tvHint.setVisibility(View.GONE);
	            etName.setVisibility(View.GONE);
	            findViewById(R.id.llAdjust2).setVisibility(View.VISIBLE);
	            setRouteFrequency();
        		btnConfirm.setText(R.string.confirm);
        		strStatus = "adjust";
			}
        });

        // All three travel-mode icons share the activity's onClick, which tracks the choice and
        // swaps their images.
        findViewById(R.id.ivDrive).setOnClickListener(this);
        findViewById(R.id.ivBike).setOnClickListener(this);
        findViewById(R.id.ivWalk).setOnClickListener(this);

        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LongPressRouteListActivity.this.setResult(GP.resultCode_cancel);
				LongPressRouteListActivity.this.finish();
			}
        	
        });
        
        // Confirm dispatches on the mode recorded by the last panel. Each branch that finishes
        // sets its result code and extras first.
        findViewById(R.id.btnConfirm).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if ("delete".equals(strStatus)) {
					LongPressRouteListActivity.this.setResult(GP.resultCode_confirm_delete);
					LongPressRouteListActivity.this.finish();
				} else if ("editRoute".equals(strStatus)) {
					// The start must be strictly before the end. Equal times, e.g. both at the
					// same minute, are also rejected. The toast is shown and the activity stays
					// open so the user can correct them.
					if (lRouteBeginTime >= lRouteEndTime) {
						MyToast.show(mContext, R.string.error_date_time, Toast.LENGTH_SHORT);
					} else {
						Intent i = new Intent();  
		                i.putExtra("com.obvarex.android.chinawalking.intentExtraName_routeName", GP.wellformedString(etRouteName.getText().toString()));
		                i.putExtra("com.obvarex.android.chinawalking.intentExtraName_routeDesc", GP.wellformedString(etRouteDesc.getText().toString()));
		                // Sends the encoded spinner value held in iRouteTypeIndex, not the raw
		                // type stored on the route.
		                i.putExtra("com.obvarex.android.chinawalking.intentExtraName_routeType", iRouteTypeIndex);
		                i.putExtra("com.obvarex.android.chinawalking.intentExtraName_routeBegin", lRouteBeginTime);
		                i.putExtra("com.obvarex.android.chinawalking.intentExtraName_routeEnd", lRouteEndTime);    
		                i.putExtra("com.obvarex.android.chinawalking.intentExtraName_markerColorId", clickedCircleIndex);
						LongPressRouteListActivity.this.setResult(GP.resultCode_confirm_save, i);
						LongPressRouteListActivity.this.finish();
					}
				} else if ("newMarkerName".equals(strStatus) || "editMarker".equals(strStatus)) {
					Intent i = new Intent();  
	                i.putExtra("com.obvarex.android.chinawalking.intentExtraName_markerName", GP.wellformedString(etName.getText().toString()));
	                i.putExtra("com.obvarex.android.chinawalking.intentExtraName_markerColorId", clickedCircleIndex);                
					LongPressRouteListActivity.this.setResult(GP.resultCode_confirm_save, i);
					LongPressRouteListActivity.this.finish();
				} else if ("navigate".equals(strStatus)) {
					Intent i = new Intent();  
	                i.putExtra("com.obvarex.android.chinawalking.navigationMode", strNavigationMode);
					LongPressRouteListActivity.this.setResult(GP.resultCode_navigate, i);
					LongPressRouteListActivity.this.finish();
				} else if ("share".equals(strStatus)) {
				} else if ("export".equals(strStatus)) {
					// KML is the fallback when neither GPX nor KMZ is checked. Likewise PHONE is
					// the fallback unless Google Drive is checked.
					String strExportType = "KML";
					if (((RadioButton)findViewById(R.id.rbGpx)).isChecked()) {
						strExportType = "GPX";
					} else if (((RadioButton)findViewById(R.id.rbKmz)).isChecked()) {
						strExportType = "KMZ";
					}
					String strExportTo = "PHONE";
					if (((RadioButton)findViewById(R.id.rbGoogleDrive)).isChecked()) {
						strExportTo = "GOOGLEDRIVE";
					}
					// Stored so that the next export panel opens with these buttons preselected.
					GP.setPref(mContext, "pref_export_type", strExportType);
					GP.setPref(mContext, "pref_export_to", strExportTo);
					Intent i = new Intent();
					i.putExtra("com.obvarex.android.chinawalking.exportType", strExportType);
					i.putExtra("com.obvarex.android.chinawalking.exportTo", strExportTo);					
					LongPressRouteListActivity.this.setResult(GP.resultCode_export, i);
					LongPressRouteListActivity.this.finish();
				} else if ("adjust".equals(strStatus)) {
					int iSpeedThreshold = 0; // default to no SpeedThreshold
					// Empty or non-numeric input such as "abc" leaves the threshold at 0, while
					// "15" gives 15.
					try {
						iSpeedThreshold = Integer.parseInt(etSpeedThreshold.getText().toString());
					} catch (Exception e) {
					}
					Intent i = new Intent();  
	                i.putExtra("com.obvarex.android.chinawalking.speedThreshold", iSpeedThreshold);
	                // Sends the spinner position rather than the frequency value from
	                // arrow_display_frequency2_arrays. It is -1 if the spinner reported nothing
	                // selected.
	                i.putExtra("com.obvarex.android.chinawalking.arrowFrequency", arrowFrequencyIndex);
					LongPressRouteListActivity.this.setResult(GP.resultCode_adjust, i);
					LongPressRouteListActivity.this.finish();
				}
			}
        	
        });
        
        // For the route list, navigation is never offered. A known action type opens its panel
        // directly by simulating a row click. A missing or unknown type leaves the other rows
        // visible for the user to choose.
        if ("action_longpress_routelist".equals(strAction)) {
            llNavigate.setVisibility(View.GONE);
        	String strActionType = intent.getStringExtra("com.obvarex.android.chinawalking.intentExtraName_action_type");
        	if ("share".equals(strActionType)) {
        		llShare.performClick();
        	} else if ("follow".equals(strActionType)) {
        		llFollow.performClick();
        	} else if ("edit".equals(strActionType)) {
        		llEdit.performClick();
        	} else if ("delete".equals(strActionType)) {
        		llDelete.performClick();
        	} else if ("export".equals(strActionType)) {
        		llOutput.performClick();
        	} else if ("adjust".equals(strActionType)) {
        		llAdjust.performClick();
        	} else if ("shareAndDelete".equals(strActionType)) {
                // Only the share and delete rows remain in this variant.
                llFollow.setVisibility(View.GONE);
        		llEdit.setVisibility(View.GONE);
        		llAdjust.setVisibility(View.GONE);
                llSpeedChart.setVisibility(View.GONE);
                llOutput.setVisibility(View.GONE);
                llNavigate.setVisibility(View.GONE);
        	} else if ("shareAndFollowAndDelete".equals(strActionType)) {
        		llEdit.setVisibility(View.GONE);
        		llAdjust.setVisibility(View.GONE);
                llSpeedChart.setVisibility(View.GONE);
                llOutput.setVisibility(View.GONE);
                llNavigate.setVisibility(View.GONE);
        	}
        } else if ("action_click_infowindow".equals(strAction)) {
            // A marker info window keeps only edit, delete and navigate. The edit row is
            // relabelled for markers.
            llShare.setVisibility(View.GONE);
            llFollow.setVisibility(View.GONE);
            llSpeedChart.setVisibility(View.GONE);
            llOutput.setVisibility(View.GONE);
            llAdjust.setVisibility(View.GONE);
            tvEdit.setText(R.string.edit);
        } else if ("action_new_markername".equals(strAction)) {
        	// Naming a new marker skips the action list and opens the name panel directly in
        	// "newMarkerName" mode. The colour circles start at index 0.
        	findViewById(R.id.lineEdit).setBackgroundResource(R.color.dialog_title_color);
            tvEdit.setTextColor(getResources().getColor(R.color.dialog_title_color));
            tvEdit.setText(R.string.marker_name);
            etName.requestFocus();
            // etName was filled with strRouteName earlier, so this length puts the cursor at the
            // end of the text.
            etName.setSelection(strRouteName.length());
            findViewById(R.id.tvNavigationHint).setVisibility(View.VISIBLE);
            findViewById(R.id.llMarkerColor).setVisibility(View.VISIBLE);
            drawColorCircles(0);
            llShare.setVisibility(View.GONE);
            llFollow.setVisibility(View.GONE);
            llSpeedChart.setVisibility(View.GONE);
            llOutput.setVisibility(View.GONE);
            llNavigate.setVisibility(View.GONE);
            llDelete.setVisibility(View.GONE);
            llAdjust.setVisibility(View.GONE);
            llContent.setVisibility(View.VISIBLE);
            llNavigationMode.setVisibility(View.GONE);
            tvHint.setVisibility(View.GONE);
            btnConfirm.setText(R.string.save);
            strStatus = "newMarkerName";
        }
	}

	/**
	 * Loads the current route into the edit form. Stored route types 501 and above are first mapped
	 * to 10 + (type - 501). Types 10 and above index
	 * saRouteType after subtracting 10, so 12 shows saRouteType[2]. Other stored values give an
	 * empty label until the spinner callback replaces it.
	 */
	private void setRouteInfo() {
		// Overwrites the field from the intent with the current route's stored name.
		strRouteName = MyApplication.currentMyRoute.getRouteName();
		String strRouteDesc = MyApplication.currentMyRoute.getRouteDesc();
		int iRouteType = MyApplication.currentMyRoute.getRouteType();
		// New routes store 501 plus the spinner position; that maps like the older codes from 10.
		if (iRouteType >= GP.BASE_VALUE_OF_SPORTS_TYPE) iRouteType = iRouteType - GP.BASE_VALUE_OF_SPORTS_TYPE + 10;
		String strRouteType = "";
		// The label is set only when the mapped code falls inside the array after subtracting 10.
		// For example, 12 gives saRouteType[2], while 3 gives no label.
		if (iRouteType - 10 >= 0 
				&& iRouteType - 10 < saRouteType.length) {
			strRouteType = saRouteType[iRouteType - 10];
		}
		// Codes outside 0 to length+9 are reset to 0, which adjustRouteType leaves at 0, so the
		// spinner shows position 0.
		if (iRouteType < 0 || iRouteType >= saRouteType.length + 10) {
			iRouteType = 0;
		}
        // Converts the code to a spinner position. For example, 12 becomes position 2, matching
        // the label chosen above. Setting the selection lets the spinner callback update
        // iRouteTypeIndex.
        iRouteType = adjustRouteType(iRouteType);
		spRouteType.setSelection(iRouteType);
		etRouteName.setText(strRouteName);
		etRouteName.requestFocus();
		etRouteDesc.setText(strRouteDesc);
		tvRouteType.setText(strRouteType);
		// These loaded times are the initial picker dates and the values checked on save, unless a
		// picker replaces them.
		lRouteBeginTime = MyApplication.currentMyRoute.getBeginTime();
		lRouteEndTime = MyApplication.currentMyRoute.getEndTime();
		etRouteStart.setText(GP.long2Date(lRouteBeginTime, 19));
		etRouteEnd.setText(GP.long2Date(lRouteEndTime, 19));
		Log.d("ChinaWalking", "route info set...");
	}

	/**
	 * Maps a route-type code to a spinner position: 1 becomes 6, 2 to 5 gain 6 (3 becomes 9), and
	 * 10 and above lose 10 (12 becomes 2). Other values, such as 0, pass through unchanged.
	 */
	private int adjustRouteType(int iType) {
        int iRouteType = iType;
        if (iRouteType == 1) {
            iRouteType = 6;
        } else if (iRouteType >= 2 && iRouteType <= 5) {
            iRouteType += 6;
        } else if (iRouteType >= 10) {
            iRouteType -= 10;
        }
        return iRouteType;
	}

	/**
	 * Finds the first position in arrow_display_frequency2_arrays whose value equals the route's
	 * stored frequency and selects it. A value not in the array keeps the default index 3.
	 */
	private void setRouteFrequency() {
		int iFrequency = MyApplication.currentMyRoute.getArrowFrequency();
		int[] saFrequency = getResources().getIntArray(R.array.arrow_display_frequency2_arrays);
		int iFrequencyIndex = 3; // default value
		for (int i=0; i<saFrequency.length; i++) {
			if (iFrequency == saFrequency[i]) {
				iFrequencyIndex = i;
				break;
			}
		}
		spArrowFrequency.setSelection(iFrequencyIndex);
		
		int iThreshold = MyApplication.currentMyRoute.getSpeedThreshold();
		// A threshold of 0 or less shows an empty field, which the adjust confirm parses back to
		// 0.
		etSpeedThreshold.setText(iThreshold>0? String.valueOf(iThreshold) : "");
	}

	/**
	 * Handles the two date fields and the three travel-mode icons. Each icon sets the mode string
	 * sent on navigate confirm and shows itself black with the others grey.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
    	case R.id.etRouteStart:
            new SlideDateTimePicker.Builder(getSupportFragmentManager())
            .setListener(new SlideDateTimeListener() {
				@Override
				public void onDateTimeSet(Date date) {
					// Only a confirmed date changes the stored time and field. Cancelling the
					// picker leaves both as they were.
					lRouteBeginTime = date.getTime();
					etRouteStart.setText(GP.long2Date(lRouteBeginTime, 19));
				}
				@Override
				public void onDateTimeCancel() {
				}
			})
            .setInitialDate(new Date(lRouteBeginTime))
            .build()
            .show();
    		break;
    	case R.id.etRouteEnd:
            new SlideDateTimePicker.Builder(getSupportFragmentManager())
            .setListener(new SlideDateTimeListener() {
				@Override
				public void onDateTimeSet(Date date) {
					lRouteEndTime = date.getTime();
					etRouteEnd.setText(GP.long2Date(lRouteEndTime, 19));
				}
				@Override
				public void onDateTimeCancel() {
				}
			})
            .setInitialDate(new Date(lRouteEndTime))
            .build()
            .show();
    		break;
		case R.id.ivBike:
			strNavigationMode = "bicycling";
            ivDrive.setImageDrawable(mResources.getDrawable(R.drawable.ic_directions_car_grey600_24dp));
            ivBike.setImageDrawable(mResources.getDrawable(R.drawable.ic_directions_bike_black_24dp));
            ivWalk.setImageDrawable(mResources.getDrawable(R.drawable.ic_directions_walk_grey600_24dp));
			break;
		case R.id.ivDrive:
			strNavigationMode = "driving";
            ivDrive.setImageDrawable(mResources.getDrawable(R.drawable.ic_directions_car_black_24dp));
            ivBike.setImageDrawable(mResources.getDrawable(R.drawable.ic_directions_bike_grey600_24dp));
            ivWalk.setImageDrawable(mResources.getDrawable(R.drawable.ic_directions_walk_grey600_24dp));
			break;
		case R.id.ivWalk:
			strNavigationMode = "walking";
            ivDrive.setImageDrawable(mResources.getDrawable(R.drawable.ic_directions_car_grey600_24dp));
            ivBike.setImageDrawable(mResources.getDrawable(R.drawable.ic_directions_bike_grey600_24dp));
            ivWalk.setImageDrawable(mResources.getDrawable(R.drawable.ic_directions_walk_black_24dp));
			break;
		default:
			break;
		}
	}

	/**
	 * Rebuilds the five colour circles from scratch and records the highlighted index in
	 * clickedCircleIndex. The selected circle uses the "2" drawable, and an index outside 0 to 4
	 * highlights none.
	 */
	private void drawColorCircles(int thisClickedIndex) {
		int drawableId = R.drawable.red_circle;
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.gravity=Gravity.CENTER;
		params.weight=1f;
		clickedCircleIndex = thisClickedIndex;
		// Old circles are removed first so each redraw does not append another five views.
		llColorViews.removeAllViews();
		for (int i=0;i<5;i++) {
	        ImageView ivCircle = new ImageView(mContext);
	        ivCircle.setLayoutParams(params);
	        switch (i) {
	        case 0:
	        	if (thisClickedIndex == 0) {
	        		drawableId = R.drawable.red_circle2;
	        	} else {
	        		drawableId = R.drawable.red_circle;
	        	}
	        	break;
	        case 1:
	        	if (1 == thisClickedIndex) {
	        		drawableId = R.drawable.green_circle2;
	        	} else {
	        		drawableId = R.drawable.green_circle;
	        	}
	        	break;
	        case 2:
	        	if (2 == thisClickedIndex) {
	        		drawableId = R.drawable.blue_circle2;
	        	} else {
	        		drawableId = R.drawable.blue_circle;
	        	}
	        	break;
	        case 3:
	        	if (3 == thisClickedIndex) {
	        		drawableId = R.drawable.redblue_circle2;
	        	} else {
	        		drawableId = R.drawable.redblue_circle;
	        	}
	        	break;
	        case 4:
	        	if (4 == thisClickedIndex) {
	        		drawableId = R.drawable.greenblue_circle2;
	        	} else {
	        		drawableId = R.drawable.greenblue_circle;
	        	}
	        	break;
	        }
	        ivCircle.setImageResource(drawableId);
	        llColorViews.addView(ivCircle);
	        final int iThisCircle = i;
	        ivCircle.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the circle already selected does nothing. Any other circle redraws
					// the row with that circle highlighted.
					if (iThisCircle != clickedCircleIndex) {
						drawColorCircles(iThisCircle);
					}
				}
	        });
		}
	}

    /**
     * Logs the named analytics event with GP.getAndroidId's value and the current time in
     * milliseconds. Only the delete, edit and adjust rows call this.
     */
    private void logFirebaseAnalytics(String event) {
        Bundle params = new Bundle();
        params.putString("aid", GP.getAndroidId(mContext));
        params.putLong("time", System.currentTimeMillis());
        mFirebaseAnalytics.logEvent(event, params);
    }
}
