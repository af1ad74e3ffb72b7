package com.mivorio.dev137436.app252899;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

/**
 * Keeps each list preference's displayed text in step with stored changes while the fragment is
 * resumed.
 */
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
            // This unregistration pairs with the registration in onResume, so no callbacks arrive
            // while the fragment is paused.
            sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Relies on playModePreference having been assigned at the end of a(), which must run
        // first or this throws NullPointerException.
        playModePreference.a((CharSequence)
            playModePreference.f().toString());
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
        Preference pref = a(key);

        // Only list preferences are refreshed. Other preference types and keys with no matching
        // preference are ignored.
        if (pref instanceof ListPreference)
        {
            ListPreference listPref = (ListPreference) pref;
            pref.a(listPref.f());
        }
    }

    @Override
    public final void a()
    {
        if (a == null)
        {
            throw new RuntimeException("This should be called after super.onCreate.");
        }

        PreferenceScreen newRoot = a.a
            (d_3, b());

        PreferenceManager pm = a;
        PreferenceScreen currentRoot = pm.c_3;
        boolean result = true;
        // The current root is replaced only when the new one differs. When they are the same,
        // result is false, the old root is left alone, and the block below is skipped.
        if (newRoot != currentRoot) {
            if (currentRoot != null) {
                currentRoot.l();
            }
            pm.c_3 = newRoot;
        }
        else
        {
            result = false;
        }
        // A new screen was set: mark it present and post the bind message once initialised
        if( result && newRoot != null )
        {
            b = true;
            if (c && !e.hasMessages(1))
            {
                e.obtainMessage(1).sendToTarget();
            }
        }
        // The key must match the one read by PodcastPreferences.getDefaultPlayMode. The cast
        // throws if the preference found is not a ListPreference.
        playModePreference = (ListPreference)
            b().c("DEFAULT_PLAY_MODE");
    }
}
