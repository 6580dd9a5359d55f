/*
 * Screen where the user names, describes and classifies a just-recorded route before it is kept.
 * The calling activity receives the outcome through setResult: a discard code, a back code with no
 * data, or a save code with an Intent carrying the entered values. The route type is tracked in
 * iRouteTypeClicked, which the spinner listener updates. The share checkbox is hidden and the
 * saved share flag is always false.
 */
package com.obvarex.android.chinawalking.record;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.obvarex.android.chinawalking.GP;
import com.obvarex.android.chinawalking.R;
import com.obvarex.android.chinawalking.RouteTypeAdapter;

public class SaveRouteInfoActivity extends Activity {

	private EditText etRouteName;
	private EditText etRouteDesc;
	private CheckBox cbxShare;
	private TextView tvRouteType;
	private Spinner spRouteType;
	/**
	 * Route type value to be returned, equal to the spinner position offset by
	 * GP.BASE_VALUE_OF_SPORTS_TYPE.
	 */
	private int iRouteTypeClicked;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_save_route_name);
		
		Log.d("ChinaWalking", "SaveRouteName:onCreate---");

		etRouteName = (EditText) findViewById(R.id.etRouteName);
		etRouteDesc = (EditText) findViewById(R.id.etRouteDesc);
		tvRouteType = (TextView) findViewById(R.id.tvRouteType);
		final String[] saRouteType = getResources().getStringArray(R.array.route_type_arrays);
		
		spRouteType = (Spinner) findViewById(R.id.spRouteType);
		spRouteType.setAdapter(new RouteTypeAdapter(this));
		spRouteType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				// The same position indexes both the adapter and route_type_arrays, so the two
				// must list the types in the same order.
				iRouteTypeClicked = position + GP.BASE_VALUE_OF_SPORTS_TYPE;
				tvRouteType.setText(saRouteType[position]);
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		// Sets the default to the first type in case no selection callback arrives before the user
		// saves.
		iRouteTypeClicked = GP.BASE_VALUE_OF_SPORTS_TYPE;
		
		/*
		 * Set a default name of the route from its begin time
		 */
		long lRouteBeginTime = getIntent().getLongExtra("com.obvarex.android.chinawalking.intentExtraName_routeBegin", 0);
		// A missing extra defaults to 0, in which case no hint is shown. The hint is only
		// displayed and is never returned as the name.
		if (lRouteBeginTime > 0) {
			String strYesterday = getString(R.string.yesterday);
			String strDefaultName = getString(R.string.routeNameBeginFrom) + " " + GP.long2Date(lRouteBeginTime, 0x10, false, strYesterday);
			etRouteName.setHint(strDefaultName);
		}
		
		cbxShare = (CheckBox) findViewById(R.id.cbxShare);
		cbxShare.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Changes the checkbox label as it is toggled, although the box is hidden just
				// below.
				cbxShare.setText(isChecked ? R.string.share_hint : R.string.share);
			}
		});
		cbxShare.setVisibility(View.GONE);
		
		/// Discard button action.
		findViewById(R.id.btnDiscard).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Discard and back both return no Intent, so the caller can tell them apart only
				// by result code.
				setResult(GP.resultCode_discard, null);
				finish();
			}
		});

		/// Back button action.
		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setResult(GP.resultCode_back, null);
				finish();
			}
		});

		/// Save button action.
		findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent();
				/* Retrieve what has been inputted */
				Log.d("ChinaWalking", "route type4:" + GP.wellformedString(tvRouteType.getText().toString().trim()));
				// Name and description are trimmed and passed through GP.wellformedString before
				// being returned.
				i.putExtra("com.obvarex.android.chinawalking.intentExtraName_routeName", GP.wellformedString(etRouteName.getText().toString().trim()));
				i.putExtra("com.obvarex.android.chinawalking.intentExtraName_routeDesc", GP.wellformedString(etRouteDesc.getText().toString().trim()));
				i.putExtra("com.obvarex.android.chinawalking.intentExtraName_routeType", iRouteTypeClicked);
				i.putExtra("com.obvarex.android.chinawalking.intentExtraName_shareChecked", false);
				setResult(GP.resultCode_save, i);
				finish();
			}
		});
	}
	@Override
	public void onResume() {
		super.onResume();
		// Puts the cursor in the name field each time the screen comes to the front.
		etRouteName.requestFocus();
	}
}
