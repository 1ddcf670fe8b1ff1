package com.cynorio.ui.activity;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.cynorio.R;

/**
 * Edits the theme and the confirm-actions switch in the default SharedPreferences, the file that
 * Preferences reads. The caller recreates itself on return to apply the theme.
 */
public class SettingsActivity extends BaseActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // After recreation the fragment manager restores the fragment, so it is added only on a
        // fresh start.
        if (savedInstanceState == null)
        {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }

    public static class SettingsFragment extends PreferenceFragment
    {
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);

            // No preferences name is set, so these preferences go to the default SharedPreferences
            // file.
            addPreferencesFromResource(R.xml.preferences);
        }
    }
}
