/*
 * Shows the podcast_preferences screen and keeps each list preference's summary set to its chosen
 * entry. The play-mode summary is refreshed on resume, and later changes are caught by a
 * default-preferences listener that is registered only while the fragment is resumed.
 */
package com.mivorio.dev137436.app252899;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
	implements SharedPreferences.OnSharedPreferenceChangeListener

{
    private ListPreference playModePreference;

    @Override
    public void onPause()
    {
        super.onPause();
        SharedPreferences sharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null)
        {
            // Pairs with the registration in onResume, so changes are not heard while the fragment
            // is paused.
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Relies on playModePreference having been assigned at the end of onCreatePreferences(),
        // which must run first or this throws NullPointerException.
        playModePreference.setSummary(
            playModePreference.getEntry().toString());
        // Registered after the summary is set; the listener covers only changes made from here on.
        SharedPreferences sharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (sharedPreferences != null)
        {
            sharedPreferences.registerOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // Keys that are not on this screen give null, and instanceof is false for null, so those
        // changes are ignored.
        Preference pref = findPreference(key);

        if (pref instanceof ListPreference)
        {
            ListPreference listPref = (ListPreference) pref;
            pref.setSummary(listPref.getEntry());
        }
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey)
    {
        addPreferencesFromResource(R.xml.podcast_preferences);
        // This key must match the one PodcastPreferences.getDefaultPlayMode reads.
        playModePreference = (ListPreference)
            findPreference("DEFAULT_PLAY_MODE");
    }
}
