/*
 * Opens the filter settings of one broadcast tab: the activity passes the tab id from its intent
 * to FilterSettingsFragment as an argument. The fragment points its PreferenceManager at that
 * tab's file before inflating the shared preference XML, then removes the entries for the filters
 * that FilterPreferences reports as not offered.
 */
package com.cynorio.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.cynorio.App;
import com.cynorio.R;
import com.cynorio.filter.FilterPreferences;

/**
 * Filter settings of one broadcast tab, kept in that tab's own preferences file. Only the filters
 * that the config offers for the tab are shown.
 */
public class BroadcastFilterSettingsActivity extends BaseActivity
{
    public static final String EXTRA_TAB_ID = "extra_tab_id";
    public static final String EXTRA_TAB_NAME = "extra_tab_name";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setTitle(getIntent().getStringExtra(EXTRA_TAB_NAME));

        // After a recreation the fragment manager restores the fragment with its arguments, so it
        // is added only once.
        if (savedInstanceState == null)
        {
            Bundle arguments = new Bundle();
            // A missing extra falls back to tab id 0.
            arguments.putInt(EXTRA_TAB_ID, getIntent().getIntExtra(EXTRA_TAB_ID, 0));

            FilterSettingsFragment fragment = new FilterSettingsFragment();
            fragment.setArguments(arguments);

            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, fragment)
                    .commit();
        }
    }

    public static void start(Context context, int tabId, String tabName)
    {
        Intent intent = new Intent(context, BroadcastFilterSettingsActivity.class);
        intent.putExtra(EXTRA_TAB_ID, tabId);
        intent.putExtra(EXTRA_TAB_NAME, tabName);
        context.startActivity(intent);
    }

    public static class FilterSettingsFragment extends PreferenceFragment
    {
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);

            int tabId = getArguments().getInt(EXTRA_TAB_ID);

            // The file has to be chosen before the screen is inflated, so the preferences read and
            // write the tab's file instead of the default one.
            getPreferenceManager().setSharedPreferencesName(FilterPreferences.getTabPreferencesName(tabId));
            getPreferenceManager().setSharedPreferencesMode(Context.MODE_PRIVATE);
            addPreferencesFromResource(R.xml.preferences_filter);

            FilterPreferences filterPreferences = new FilterPreferences((App) getActivity().getApplication(), tabId);
            boolean radius = filterPreferences.isRadiusFilterEnabled();
            boolean price = filterPreferences.isPriceFilterEnabled();
            boolean destination = filterPreferences.isDestinationFilterEnabled();

            // Auto-accept is removed on its own flag, apart from the master switch's condition.
            removeUnless(filterPreferences.isAutoAcceptFilterEnabled(), FilterPreferences.KEY_AUTO_ACCEPT);
            removeUnless(radius, FilterPreferences.KEY_RADIUS_FILTER);
            removeUnless(price, FilterPreferences.KEY_PRICE_FILTER);
            removeUnless(destination, FilterPreferences.KEY_DESTINATION_FILTER);
            // The master switch goes last: the filters above depend on it.
            removeUnless(radius || price || destination, FilterPreferences.KEY_FILTER_ENABLE);
        }

        /**
         * Keeps the preference when offered; a key not found in the inflated screen is ignored.
         */
        private void removeUnless(boolean offered, String key)
        {
            Preference preference = findPreference(key);

            if (!offered && preference != null)
            {
                getPreferenceScreen().removePreference(preference);
            }
        }
    }
}
