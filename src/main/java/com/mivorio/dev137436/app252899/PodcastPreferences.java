/*
 * Settings screen. It shows PodcastPreferencesFragment in the content container, sets up the
 * toolbar as an action bar whose up button closes the screen, and offers getDefaultPlayMode, which
 * reads the DEFAULT_PLAY_MODE value that the fragment's list preference edits.
 */
package com.mivorio.dev137436.app252899;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity
{
	protected Toolbar toolbar;
	
	public static PlayMode getDefaultPlayMode(Context context)
	{
		// STREAM is used when no preferences are available or the key is absent.
		PlayMode result = PlayMode.STREAM;
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		if (sharedPref != null)
		{
			String value = sharedPref.getString("DEFAULT_PLAY_MODE",
				PlayMode.STREAM.name());
			// valueOf throws if the stored string is not a PlayMode name, so the list preference's
			// entry values must match those names.
			result = PlayMode.valueOf(value);
		}
		return result;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.podcast_preferences_layout);
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		Fragment fragment = new PodcastPreferencesFragment();
		// replace rather than add, so any fragment already in the container is swapped out instead
		// of stacked.
		ft.replace(R.id.podcast_pref_content, fragment);
		ft.commit();
		toolbar = (Toolbar)findViewById(R.id.toolbar);
		if (toolbar != null)
		{
			setSupportActionBar(toolbar);
		}
		// If the layout has no toolbar, this falls back to whatever action bar the window
		// provides, possibly none.
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayShowCustomEnabled(false);
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setTitle(R.string.options_menu_preferences);
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == android.R.id.home)
		{
			finish();
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		// Reports the stop to ActivityTracker after the framework's own onStop has run.
		ActivityTracker.activityStopped(this);
	}
}
