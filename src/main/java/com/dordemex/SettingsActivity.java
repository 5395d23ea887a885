package com.dordemex;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Ajustes en las SharedPreferences por defecto: tipGrade, tipoLed y msgInfo, que lee MainActivity.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferencias);
    }
}
