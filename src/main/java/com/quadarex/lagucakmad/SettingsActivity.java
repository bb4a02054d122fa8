/*
 * Shows the settings screen, whose list of preferences is built from the preferences XML resource
 * when the activity is created.
 */
package com.quadarex.lagucakmad;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The settings screen.
 */
public class SettingsActivity extends PreferenceActivity {
    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
