/*
 * Shows a preference screen inflated from R.xml.preferences, whose values the platform's
 * preference framework stores.
 */
package com.brilanor.jqmq;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * 设置界面，返回后由JqmqActivity.loadSettings读取
 */
public class SettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
