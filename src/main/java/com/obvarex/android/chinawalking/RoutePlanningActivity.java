/*
 * A screen for entering a trip's start and destination, each as a city plus an address, and a
 * travel mode, then returning them to the caller as a five-element string array in the result
 * intent. An optional current position from the launching intent makes the start optional and
 * fills the city fields, or their hints after a reverse geocode lookup. A list of saved addresses
 * from MyDatabaseAdapter fills whichever pair of fields has focus when a row is tapped. A long
 * press remembers the row and the context menu deletes it from the database and reloads the list.
 * The database is opened in onCreate and closed in onDestroy.
 */
package com.obvarex.android.chinawalking;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.core.SearchResult;
import com.baidu.mapapi.search.geocode.GeoCodeResult;
import com.baidu.mapapi.search.geocode.GeoCoder;
import com.baidu.mapapi.search.geocode.OnGetGeoCoderResultListener;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeOption;
import com.baidu.mapapi.search.geocode.ReverseGeoCodeResult;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.List;
import java.util.Map;

public class RoutePlanningActivity extends AppCompatActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * Null when the caller passed no position; doDirectionAction then needs all four fields.
     */
    private BDLocation currentLocation;
    private EditText etCityFrom, etDirectionFrom, etCityTo, etDirectionTo;
    private ImageView ivDriving, ivBicycling, ivWalking;
    private ListView lvAddress;
    private String strDirectionFrom, strDirectionTo, strDirectionMode;
    private MyDatabaseAdapter myDB;
    private List<Map<String, Object>> listAddress;
    /**
     * Row chosen by the last long press, or -1 when no deletion is pending.
     */
    private int iLongPressAddressPosition = -1;

    private Drawable dDriving, dBicycling, dWalking, dDrivingClicked, dBicyclingClicked, dWalkingClicked;

    private Context mContext;
    private Resources mResources;

    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route_planning);

        // Colouring the status bar needs API 21 or later, so older devices keep the theme default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(getResources().getColor(R.color.statusbar_background));
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mContext = this;
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mResources = getResources();

        myDB = new MyDatabaseAdapter(this);
        // Opened here because displayAddresses, further down, already reads from the database.
        myDB.open();

        etCityFrom = (EditText) findViewById(R.id.etCityFrom);
        etDirectionFrom = (EditText) findViewById(R.id.etDirectionFrom);
        etCityTo = (EditText) findViewById(R.id.etCityTo);
        etDirectionTo = (EditText) findViewById(R.id.etDirectionTo);
        ivDriving = (ImageView) findViewById(R.id.ivDriving);
        ivBicycling = (ImageView) findViewById(R.id.ivBicycling);
        ivWalking = (ImageView) findViewById(R.id.ivWalking);
        ivDriving.setOnClickListener(this);
        ivBicycling.setOnClickListener(this);
        ivWalking.setOnClickListener(this);
        // The keyboard's Done action on the last field submits the form like the confirm menu
        // item.
        etDirectionTo.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    doDirectionAction();
                    return true;
                }
                return false;
            }
        });

        lvAddress = (ListView) findViewById(R.id.lvAddress);
        lvAddress.setItemsCanFocus(true);
        lvAddress.setOnItemClickListener(this);
        lvAddress.setOnItemLongClickListener(this);
        // The single menu entry has item id 0, which onContextItemSelected handles as a delete.
        lvAddress.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
                contextMenu.add(0,0,0, getString(R.string.delete));
            }
        });

        // The caller's position is optional. When it is present, the start fields may stay empty
        // and the start is taken as the current position, which the hint shows. If the city is
        // known, it fills both city fields and focus goes to the destination address. Otherwise
        // focus goes to the destination city, and the city of the position is looked up for the
        // city hints.
        currentLocation = (BDLocation) getIntent().getParcelableExtra("com.obvarex.android.chinawalking.intentExtraName_position");
        if (currentLocation!=null) {
            if (currentLocation.getCity()!=null) {
                etCityFrom.setText(currentLocation.getCity());
                etCityTo.setText(currentLocation.getCity());
                etDirectionTo.requestFocus();
            }else{
                etCityTo.requestFocus();
                getCurrentCity(new double[]{currentLocation.getLatitude(), currentLocation.getLongitude()});
            }
            etDirectionFrom.setHint(R.string.current_position);
        }else{
            etDirectionFrom.requestFocus();
        }

        // The grey and black icons are loaded once; the black one marks the selected mode.
        dDriving = mResources.getDrawable(R.drawable.ic_directions_car_grey600_24dp);
        dBicycling = mResources.getDrawable(R.drawable.ic_directions_bike_grey600_24dp);
        dWalking = mResources.getDrawable(R.drawable.ic_directions_walk_grey600_24dp);
        dDrivingClicked = mResources.getDrawable(R.drawable.ic_directions_car_black_24dp);
        dBicyclingClicked = mResources.getDrawable(R.drawable.ic_directions_bike_black_24dp);
        dWalkingClicked = mResources.getDrawable(R.drawable.ic_directions_walk_black_24dp);
        // Walking is the starting mode, shown by its black icon.
        ivWalking.setImageDrawable(dWalkingClicked);
        strDirectionMode = "walking";

        displayAddresses();

    }

    @Override
    protected void onResume(){
        super.onResume();
        logFirebaseAnalytics("resume_navigate");
    }

    @Override
    protected void onPause(){
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (myDB!=null) myDB.close();
    }

    @Override
    public void onClick(View view) {
        // Each mode choice sets strDirectionMode and updates all three icons, so exactly one is
        // black.
        switch (view.getId()){
            case R.id.ivDriving:
                strDirectionMode = "driving";
                ivDriving.setImageDrawable(dDrivingClicked);
                ivBicycling.setImageDrawable(dBicycling);
                ivWalking.setImageDrawable(dWalking);
                break;
            case R.id.ivBicycling:
                strDirectionMode = "bicycling";
                ivDriving.setImageDrawable(dDriving);
                ivBicycling.setImageDrawable(dBicyclingClicked);
                ivWalking.setImageDrawable(dWalking);
                break;
            case R.id.ivWalking:
                strDirectionMode = "walking";
                ivDriving.setImageDrawable(dDriving);
                ivBicycling.setImageDrawable(dBicycling);
                ivWalking.setImageDrawable(dWalkingClicked);
                break;
            case R.id.btnConfirm:
                doDirectionAction();
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.route_planning, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean flag;
        if (id == R.id.miConfirm){
            doDirectionAction();
            flag = true;
        }else {
            flag = super.onOptionsItemSelected(item);
        }
        return flag;
    }


    @Override
    public boolean onContextItemSelected(MenuItem aItem) {
        boolean flag = false;

        switch (aItem.getItemId()){
            case 0:
                // The stored position picks the record and its "id" value is the database key.
                // Reloading the list keeps later positions in line with the new list, and the
                // reset stops a second delete of the same row.
                if (iLongPressAddressPosition!=-1) {
                    Map<String,Object> map = listAddress.get(iLongPressAddressPosition);
                    myDB.deleteAddress((Integer)map.get("id"));
                    flag = true;
                    displayAddresses();
                    iLongPressAddressPosition = -1;
                }
                break;
        }
        return flag;
    }

    // Remembers the pressed row; returning false lets the context menu open.
    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
        iLongPressAddressPosition = i;
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        Map<String,Object> map = listAddress.get(i);
        // The tapped address goes to the start fields or the destination fields according to which
        // has focus; with neither focused, nothing changes.
        if (etCityFrom.isFocused() || etDirectionFrom.isFocused()){
            etCityFrom.setText((String)map.get("city"));
            etDirectionFrom.setText((String)map.get("address"));
        }else if (etCityTo.isFocused() || etDirectionTo.isFocused()) {
            etCityTo.setText((String) map.get("city"));
            etDirectionTo.setText((String) map.get("address"));
        }
    }

    /**
     * Every event carries the device's Android id and the time of logging.
     */
    public void logFirebaseAnalytics(String eventName){
        Bundle bundle = new Bundle();
        bundle.putString("aid", GP.getAndroidId(this));
        bundle.putLong("time", System.currentTimeMillis());
        mFirebaseAnalytics.logEvent(eventName, bundle);
    }

    /**
     * Looks up the city at cp, given as latitude then longitude, and shows it as the hint of both
     * city fields. doDirectionAction uses those hints when the city fields are left empty.
     */
    private void getCurrentCity(final double[] cp){
        final GeoCoder mSearch = GeoCoder.newInstance();
        mSearch.setOnGetGeoCodeResultListener(new OnGetGeoCoderResultListener() {
            @Override
            public void onGetGeoCodeResult(GeoCodeResult geoCodeResult) {
                if (geoCodeResult != null && geoCodeResult.error != SearchResult.ERRORNO.NO_ERROR) {

                }
                // The geocoder is destroyed in both callbacks, since either may be the last one
                // called for this one-off lookup.
                mSearch.destroy();
            }

            @Override
            public void onGetReverseGeoCodeResult(ReverseGeoCodeResult reverseGeoCodeResult) {
                if (reverseGeoCodeResult != null && reverseGeoCodeResult.error == SearchResult.ERRORNO.NO_ERROR){
                    etCityFrom.setHint(reverseGeoCodeResult.getAddressDetail().city);
                    etCityTo.setHint(reverseGeoCodeResult.getAddressDetail().city);
                    // Once the city hint is known, the destination address is the next field to
                    // fill.
                    etDirectionTo.requestFocus();
                }
                mSearch.destroy();
            }
        });
        mSearch.reverseGeoCode(new ReverseGeoCodeOption().location(new LatLng(cp[0], cp[1])));
    }

    private void doDirectionAction(){
        String strCityFrom = etCityFrom.getText().toString().trim();
        String strDirectionFrom = etDirectionFrom.getText().toString().trim();
        String strCityTo = etCityTo.getText().toString().trim();
        String strDirectionTo = etDirectionTo.getText().toString().trim();
        // An empty city falls back to its hint, so a city from the position lookup can stand in
        // for typing.
        if ("".equals(strCityFrom)) strCityFrom = etCityFrom.getHint().toString();
        if ("".equals(strCityTo)) strCityTo = etCityTo.getHint().toString();

        // With a known position only the destination is required; an empty start address stands
        // for the current position, as its hint shows.
        if (currentLocation!=null){
            if ("".equals(strCityTo) || "".equals(strDirectionTo)){
                Toast.makeText(this, R.string.no_location2, Toast.LENGTH_SHORT).show();
                return;
            }
        } else if ("".equals(strCityFrom) || "".equals(strDirectionFrom) || "".equals(strCityTo) || "".equals(strDirectionTo)){
            Toast.makeText(this, R.string.no_location2, Toast.LENGTH_SHORT).show();
            return;
        }

        Intent rIntent = new Intent();
        // The array order is start city, start address, destination city, destination address,
        // mode; the caller reads the values by this position.
        rIntent.putExtra("com.obvarex.android.chinawalking.directionPoints",
                new String[]{
                        strCityFrom, strDirectionFrom,
                        strCityTo, strDirectionTo,
                        strDirectionMode});
        setResult(GP.resultCode_ok, rIntent);
        finish();
    }

    /**
     * Re-reads all saved addresses and replaces the adapter, which also refreshes the list after a
     * deletion.
     */
    private void displayAddresses(){
        listAddress = myDB.getAddresses();
        if (listAddress.size()==0) lvAddress.setVisibility(View.GONE);
        AddressListAdapter addressListAdapter = new AddressListAdapter(this, listAddress);
        lvAddress.setAdapter(addressListAdapter);
    }

    /**
     * Shows each saved address as a row with its city and address, using the same map keys as
     * onItemClick.
     */
    private class AddressListAdapter extends BaseAdapter{
        private LayoutInflater mInflater;
        private List<Map<String, Object>> myDataList;

        public AddressListAdapter(Context context, List<Map<String, Object>> data){
            this.mInflater = LayoutInflater.from(context);
            this.myDataList = data;
        }

        @Override
        public int getCount() {
            return myDataList.size();
        }

        @Override
        public Object getItem(int position) {
            return myDataList.get(position);
        }

        @Override
        public long getItemId(int i) {
            // Uses the position as the id; the database id stays in the row's map.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            ViewHolder holder;
            // New row views are inflated only when no recycled view is passed in, and the holder
            // spares repeated findViewById calls on reuse.
            if (view == null){
                holder = new ViewHolder();
                view = mInflater.inflate(R.layout.address_row, null);
                holder.tvCity = (TextView) view.findViewById(R.id.tvCity);
                holder.tvAddress = (TextView) view.findViewById(R.id.tvAddress);
                view.setTag(holder);            //将ViewHolder存储在View中
            }else {
                holder = (ViewHolder) view.getTag();
            }
            Map<String, Object> map = myDataList.get(i);
            holder.tvCity.setText((String)map.get("city"));
            holder.tvAddress.setText((String)map.get("address"));
            return view;
        }
    }

    /**
     * Keeps a row's two text views, stored as the row view's tag.
     */
    private class ViewHolder {
        public TextView tvCity;
        public TextView tvAddress;
    }


}
