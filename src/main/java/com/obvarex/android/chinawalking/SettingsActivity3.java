package com.obvarex.android.chinawalking;

import android.graphics.Color;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import java.text.DecimalFormat;

/**
 * The settings. Most are Strings and booleans of the default SharedPreferences (GP.getSharedPref);
 * the route line colour is an int of the private prefs (GP.getPref), where its readers read it.
 */
public class SettingsActivity3 extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fragment_host);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.title_settings);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.flContent, new SettingsFragment()).commit();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    public static class SettingsFragment extends PreferenceFragment
            implements Preference.OnPreferenceChangeListener {

        // EditTextPreferences whose summary shows their value
        private static final String[] EDIT_TEXT_KEYS = {"pref_nickname_by_aid", "pref_route_line_width",
                "pref_location_interval_foreground", "pref_location_interval_background",
                "pref_location_distance_interval", "pref_max_speed_threshold", "pref_altitude_calibration",
                "pref_route_display_number", "pref_marker_display_days_new"};

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);

            for (String key : EDIT_TEXT_KEYS) {
                EditTextPreference preference = (EditTextPreference) findPreference(key);
                preference.setSummary(preference.getText());
                preference.setOnPreferenceChangeListener(this);
            }
            setVoiceFrequencyEntries(GP.getSharedPref(getActivity(), "pref_distance_unit", "1"));
            findPreference("pref_voice_frequency").setOnPreferenceChangeListener(this);
            findPreference("pref_distance_unit").setOnPreferenceChangeListener(this);

            // Not persisted here: the value goes to the private prefs as an int.
            ListPreference lpColor = (ListPreference) findPreference("pref_route_line_color");
            int iColor = GP.getPref(getActivity(), "pref_route_line_color", GP.DEFAULT_HISTORICAL_ROUTE_COLOR);
            for (CharSequence value : lpColor.getEntryValues()) {
                if (Color.parseColor(value.toString()) == iColor) lpColor.setValue(value.toString());
            }
            lpColor.setOnPreferenceChangeListener(this);
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            String key = preference.getKey();
            if ("pref_route_line_color".equals(key)) {
                GP.setPref(getActivity(), key, Color.parseColor((String) newValue));
            } else if ("pref_voice_frequency".equals(key)) {
                // The recorder's voice checkbox turns voice on again with this value.
                if (!"0".equals(newValue)) GP.setPref(getActivity(), "pref_voice_frequency_old", (String) newValue);
            } else if ("pref_distance_unit".equals(key)) {
                setVoiceFrequencyEntries((String) newValue);
            } else {
                preference.setSummary((String) newValue);
            }
            return true;
        }

        /**
         * Value "0" is off; "1".."n" pick a period of voice_frequency_minute, and the values after
         * them a distance of the array of the distance unit, as BPS reads them.
         */
        private void setVoiceFrequencyEntries(String strDistanceUnitValue) {
            ListPreference lpVoice = (ListPreference) findPreference("pref_voice_frequency");
            int[] minutes = getResources().getIntArray(R.array.voice_frequency_minute);
            int[] meters = getResources().getIntArray(R.array.voice_frequency_munit_distance_km);
            float fMetersOfUnit = 1000f;
            String strUnit = "km";
            if ("2".equals(strDistanceUnitValue)) {
                meters = getResources().getIntArray(R.array.voice_frequency_munit_distance_miles);
                fMetersOfUnit = 1609.344f;
                strUnit = "mi";
            } else if ("3".equals(strDistanceUnitValue)) {
                meters = getResources().getIntArray(R.array.voice_frequency_munit_distance_nm);
                fMetersOfUnit = 1852f;
                strUnit = "nm";
            }
            DecimalFormat decimalFormat = new DecimalFormat("##0.##");
            String[] entries = new String[1 + minutes.length + meters.length];
            String[] values = new String[entries.length];
            entries[0] = getString(R.string.pref_voice_off);
            values[0] = "0";
            for (int i = 1; i < entries.length; i++) {
                entries[i] = (i <= minutes.length)
                        ? getString(R.string.pref_voice_every, minutes[i - 1] + "min")
                        : getString(R.string.pref_voice_every,
                                decimalFormat.format(meters[i - 1 - minutes.length] / fMetersOfUnit) + strUnit);
                values[i] = String.valueOf(i);
            }
            lpVoice.setEntries(entries);
            lpVoice.setEntryValues(values);
        }
    }
}
