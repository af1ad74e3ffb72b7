/*
 * Base for the entry detail screens. onCreate reads the starting position, channel and display
 * flags from the launching intent, sets up a ViewPager with an adapter built by the subclass, and
 * starts loader 1 over the channel's entries. When the load finishes, the cursor goes to the
 * adapter and the pager jumps to the starting page. The menu combines the subclass's menu resource
 * with a share item, and Home uses a passed-in up intent when there is one.
 */
package com.mivorio.dev137436.app252899;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

public abstract class RSSContentActivity extends MivorioActivity
		implements LoaderManager.LoaderCallbacks<Cursor>, ViewPager.OnPageChangeListener {
	protected CursorPagerAdapter pagerAdapter;
	protected ViewPager viewPager;
    protected abstract ViewPager findPager();
	private boolean suppressAdMob;
	private boolean suppressAds;
	private Intent upIntent;
	
	String activityTitle = "";
	boolean openLinkInApp = false;
	/**
	 * Starts at -1; nothing in these files reads or changes it.
	 */
	int unusedPosition = -1;
	
	/**
	 * Stays 0 when the intent has no extras; becomes -1 when extras exist but lack CHANNELID.
	 */
	private long channelId = 0;
	/**
	 * Starting page: -1 when there are no extras, 0 when extras lack POSITION.
	 */
	private int initialPosition = -1;
	private boolean onlyShowItemsInFeed = false;

	abstract protected CursorPagerAdapter createAdapter();

    protected static String getItemContent(Cursor cursor)
    {
    	// Returns the first non-empty value of content, description and summary. An empty summary
    	// is returned as it is and a null one becomes "", so the result is never null. Example:
    	// content "" and description null fall through to summary.
    	String result = cursor.getString(cursor.getColumnIndexOrThrow("content"));

    	if ((result == null) || (result.equals("")))
		{
        	result = cursor.getString(cursor.getColumnIndexOrThrow("description"));
		}

		if ((result == null) || (result.equals("")))
		{
        	result = cursor.getString(cursor.getColumnIndexOrThrow("summary"));
        	if (result == null)
        	{
        		result = "";
        	}
		}

    	return result;
    }

    abstract protected int getMenuResource();

	@Override
	protected String getActivityTitleForAnalytics() {
		return activityTitle;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	public void onClick(View v) {}
	
    @SuppressWarnings("ConstantConditions")
	public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        
        Intent intent = this.getIntent();
		Bundle extras = intent.getExtras();
		
		if (extras != null)
		{
			initialPosition = extras.getInt("POSITION", 0);
			channelId = extras.getLong("CHANNELID", -1);
			activityTitle = extras.getString("FEED_LIST_ACTIVITY_TITLE");
			openLinkInApp = extras.getBoolean("OPEN_LINK_IN_APP", false);
			suppressAdMob = extras.getBoolean("SUPPRESS_ADMOB", false);
			suppressAds = extras.getBoolean("SUPPRESS_ADS", false);
			upIntent = extras.getParcelable("UP_INTENT");
			onlyShowItemsInFeed = extras.getBoolean("ONLY_SHOW_ITEMS_IN_FEED", false);
		}
		
		// getString gives null for a missing key, so the title falls back to "" before it reaches
		// the toolbar and analytics.
		if (activityTitle == null)
		{
			activityTitle = "";
		}
        
		setToolbarTitle(activityTitle);
        
		viewPager = findPager();
        // Keeps two pages on each side of the current page alive.
        viewPager.setOffscreenPageLimit(2);
    	// The pager must exist before the adapter is set on it, and the adapter must exist before
    	// the loader can deliver a cursor to it.
    	pagerAdapter = createAdapter();
        viewPager.setAdapter(pagerAdapter);
        viewPager.setOnPageChangeListener(this);

        // Start loading the entries of the channel.
		LoaderManager lm = getSupportLoaderManager();
		lm.initLoader(1, null, this);
		
		// Ads load only when SUPPRESS_ADS is false; suppressAdMob is passed on unchanged.
		if (!suppressAds)
		{
			ActivityLifecycleHelper.loadAdsWithType(this, 
					(LinearLayout)findViewById(com.mivorio.dev137436.app252899.R.id.contentAdLayout),
					AdSettings.Type.DEFAULT, suppressAdMob);
		}
	}
	
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
		Loader<Cursor> loader = null;

		String[] projection = new String[] { "_id", 
				"title", 
				"summary", 
				"description",
				"content",
				"link", 
				"media_link", 
				"pubdate",
				"_data",
				"thumb"};

		String whereStr = "";
		String[] whereArgs = { Long.toString(channelId) };

		whereStr = "channel_id = ?";
	
		// If no date is stored for the channel, the plain channel filter stays. Example: channel 7
		// with stored date D gives "channel_id = ? AND last_update >= ?" with the arguments {"7",
		// D}.
		if (onlyShowItemsInFeed)
		{
			String channelIdStr = Long.toString(channelId);
			
			// Only show entries stored since the channel's last refresh.
			SharedPreferences refreshDates = getSharedPreferences(
					"com.mivorio.dev137436.app252899.RssRefreshDates", MODE_PRIVATE);
			String lastUpdate = null;
			if (refreshDates != null)
			{
				lastUpdate = refreshDates.getString(channelIdStr, null);
			}

			if (lastUpdate != null)
			{
				whereStr += " AND last_update >= ?";
				whereArgs = new String[] { channelIdStr, lastUpdate };
			}
		}
		
		loader = new CursorLoader(this, FeedUris.EntryUris.CONTENT_URI, 
				projection, whereStr, whereArgs, null);

    	return loader;
    }

	public boolean onCreateOptionsMenu(Menu menu)
    {
	    MenuInflater inflater = getMenuInflater();
    	inflater.inflate(this.getMenuResource(), menu);
		
		// The share item is added in code after inflation, so it appears whichever menu resource
		// the subclass returns.
		MenuItem shareMenu = menu.add(0, com.mivorio.dev137436.app252899.R.id.share, 0, 
				com.mivorio.dev137436.app252899.R.string.options_menu_share);

		if (shareMenu != null)
		{
			shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		    if (shareMenu != null)
		    {
		    	shareMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		    	shareMenu.setIcon(com.mivorio.dev137436.app252899.R.drawable.ic_share_black_24dp);
		    }
		}
	
	    return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad() 
    {
    	super.onDelayedAdLoad();
    	if (!suppressAds)
		{
			ActivityLifecycleHelper.loadAdsWithType(this, 
					(LinearLayout)findViewById(com.mivorio.dev137436.app252899.R.id.contentAdLayout),
					AdSettings.Type.DEFAULT, suppressAdMob);
		}
    }
	
	public void onDestroy()
	{
		super.onDestroy();
	}
	
	public void onLoadFinished(Loader<Cursor> loader, Cursor data)
	{
    	switch (loader.getId()) 
    	{
    		case 1:
    			if (pagerAdapter != null)
    			{
    	            pagerAdapter.swapCursor(data);
    			}
                if (viewPager != null)
                {
                    // Every delivery from loader 1, reloads included, moves the pager back to
                    // initialPosition without animation.
                    viewPager.setCurrentItem(initialPosition, false);
                }
    			break;
    	}
	}

	public void onLoaderReset(Loader<Cursor> loader)
	{
		// onCreate creates the adapter before it starts the loader.
		pagerAdapter.swapCursor(null);
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		int itemId = item.getItemId();
		switch (itemId)
		{
			// Home launches the up intent that the list screen passed in; without one, the default
			// handling runs.
			case android.R.id.home:
				if (upIntent != null)
				{
					ActivityLauncher.launch(this, upIntent);
					return true;
				}
				return super.onOptionsItemSelected(item);
	
			// Shares "title: link" for the current page, or only the link when the title is empty.
			// Nothing is sent when the cursor is null or empty, the intent is started without a
			// chooser, and the item still returns true.
			case com.mivorio.dev137436.app252899.R.id.share:
			{
				Intent shareIntent = null;

				int position = viewPager.getCurrentItem();
				
				Cursor myCursor = pagerAdapter.getCursor();
				
				if ((position >= 0) && (myCursor != null) && (myCursor.getCount() > 0))
				{
					myCursor.moveToPosition(position);
					String title = java.util.Objects.toString(myCursor.getString(myCursor.getColumnIndexOrThrow("title")), "");
					String link = java.util.Objects.toString(myCursor.getString(myCursor.getColumnIndexOrThrow("link")), "");
					shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					if (!(title.equals("")))
					{
						title += ": ";
					}

					shareIntent.putExtra(Intent.EXTRA_TEXT, title + link);
				}

				if (shareIntent != null)
				{
					startActivity(shareIntent);
				}
				return true;
			}
	
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	public void onPause()
	{
		super.onPause();
	}
	
	/**
	 * onCreate registers this activity as the page listener, but all three callbacks are empty.
	 */
	@Override
	public final void onPageSelected(int position) {
	}

	@Override
	public final void onPageScrolled(int position, float offset, int offsetPixels) {
	}

	@Override
	public final void onPageScrollStateChanged(int state) {
	}

	public void onResume()
	{
		super.onResume();
	}
	
	public void onStart()
	{
		super.onStart();
	}
	
	public void onStop()
	{
		super.onStop();
	}
}
