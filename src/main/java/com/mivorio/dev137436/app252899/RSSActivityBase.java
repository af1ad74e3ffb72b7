/*
 * Shows one feed's entries in a list, refreshes the feed through RssService, and opens, shares or
 * browses an entry when it is tapped. onCreate takes the feed URL from the subclass, registers the
 * start receiver, calls loadFeed, then starts loader 1 over the entries of channelId. loadFeed
 * inserts the channel row, decides whether a refresh is due, registers the response receiver and
 * starts the service. When the finish broadcast for this feed arrives, the response receiver stops
 * the indicator, removes itself and stamps last_update. A non-null responseReceiver marks a
 * refresh in flight and blocks further loadFeed calls; onPause tears both receivers and the
 * service down, and onResume sets them up again.
 */
package com.mivorio.dev137436.app252899;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

public abstract class RSSActivityBase extends MivorioRecyclerActivity implements
		LoaderManager.LoaderCallbacks<Cursor>, RssAdapter.ItemActionListener, RssAdapter.ItemClickListener {
	/**
	 * Integer codes for the click modes a subclass returns from getClickMode; values() returns a
	 * copy, so changes to the returned array do not reach the shared one.
	 */
	public static final class ClickAction 
	{
		public static final int DETAIL = 1;
		public static final int DETAIL_IN_APP = 2;
		public static final int BROWSER = 3;
		
		private static final int[] modes = {DETAIL, DETAIL_IN_APP, BROWSER};
		
		public static int[] values() {
			return modes.clone();
		}
	
		protected ClickAction() {}
	}

	/**
	 * This screen's own feed, set in onCreate. Both receivers ignore broadcasts whose URL differs
	 * from it.
	 */
	private String feedUrl;
	private RSSResponseReceiver responseReceiver;
	private RSSStartReceiver startReceiver;
	private MenuItem refreshItem;
	/**
	 * Holds a start request that arrived before the menu existed, so that onCreateOptionsMenu can
	 * expand the refresh item later.
	 */
	private boolean refreshPending;
	int titleResId = -1;
	/**
	 * Row id of this feed's channel, taken from the insert URI in loadFeed. It is also the
	 * loader's selection argument and the CHANNELID sent to the detail screen, and it stays -1
	 * until a channel row is read back.
	 */
	private long channelId = -1;
	
	protected abstract int getClickMode();

	@Override
	public final void onItemClick(Cursor cursor, int position)
	{
		// Negative positions are ignored. DETAIL and DETAIL_IN_APP both open the detail activity
		// and differ only in OPEN_LINK_IN_APP; BROWSER leaves intent null, so the extras block
		// below is skipped; any other mode does nothing.
		if (position >= 0)
		{
			Intent intent = null;
			String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
			int clickMode = getClickMode();
			
			switch (clickMode)
			{
			case ClickAction.DETAIL:
				intent = new Intent(RSSActivityBase.this, getDetailActivityClass());
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("OPEN_LINK_IN_APP", false);
				break;
				
			case ClickAction.DETAIL_IN_APP:
				intent = new Intent(RSSActivityBase.this, getDetailActivityClass());
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("OPEN_LINK_IN_APP", true);
				break;
					
			case ClickAction.BROWSER:
				try
				{
					BrowserLauncher.openUrl(RSSActivityBase.this, link);
				}
				catch (ActivityNotFoundException e)
				{
					// When no app can open the link, a short toast reports it.
					Toast.makeText(RSSActivityBase.this, com.mivorio.dev137436.app252899.R.string.error_loading_url, Toast.LENGTH_SHORT).show();
				}
				break;
			}
			
			if (intent != null)
			{
				// RSSContentActivity.onCreate reads most of these keys back: POSITION picks its
				// starting page and CHANNELID limits its loader to the same channel.
				intent.putExtra("POSITION", position);
				intent.putExtra("CHANNELID", channelId);
				intent.putExtra("FEED_LIST_ACTIVITY_TITLE", TitleResolver.getTitle(this, titleResId));
				intent.putExtra("SUPPRESS_ADMOB", false);
				intent.putExtra("SUPPRESS_ADS", false);
				intent.putExtra("UP_INTENT", getUpIntent());
				intent.putExtra("ONLY_SHOW_ITEMS_IN_FEED", false);
				intent.putExtra("ThemeResourceId", com.mivorio.dev137436.app252899.R.style.ActivityTheme_Rss83159);

				try
				{
					ActivityLauncher.launch(RSSActivityBase.this, intent);
				}
				catch (ActivityNotFoundException e)
				{
                    // No activity for item.
				}
			}			
		}
	}

	@Override
	public final void onItemShare(Cursor cursor, int position) 
	{
		// Only the link is shared. A link L is sent as "L: ", and a null link is sent as an empty
		// string.
		if (position >= 0)
		{
			Intent share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");
			String link = java.util.Objects.toString(cursor.getString(cursor.getColumnIndexOrThrow("link")), "");
			if (!(link.equals("")))
			{
				link += ": ";
			}
			share.putExtra(Intent.EXTRA_TEXT, link);
			startActivity(Intent.createChooser(share, getString(com.mivorio.dev137436.app252899.R.string.share_using)));
		}
	}

	public final void loadFeed(boolean userInitiated)
	{
		// Does nothing while a response receiver is registered, or when the feed URL is null or
		// empty. User-initiated calls refresh whenever the channel row can be read; automatic
		// calls refresh only when last_update is empty, unparsable, or more than five minutes old.
		if (responseReceiver == null)
		{
			if ((feedUrl != null) && (!feedUrl.equals("")))
			{
				// Insert the channel for this feed.
				ContentResolver cr = getContentResolver();
				
				ContentValues initialValues = new ContentValues();
				initialValues.put("title", feedUrl);
				initialValues.put("link", feedUrl);
				
				// The URI returned by the insert is queried back, and its trailing id becomes
				// channelId.
				Uri uri = cr.insert(FeedUris.ChannelUris.CONTENT_URI, initialValues);
		
				boolean startService = false;
				String nowString = DateParser.getCurrentDateString();
				
				Cursor channel = cr.query(uri, null, null, null, null);
				
				// If the query returns null or no row, startService stays false and the else
				// branch runs.
				if ((channel != null) && (channel.moveToFirst()))
				{
					channelId = ContentUris.parseId(uri);
					startService = true;
					
					if (!userInitiated)
					{
						String lastUpdateString = channel.getString(channel.getColumnIndexOrThrow("last_update"));
	
						if ((lastUpdateString != null) && (!lastUpdateString.equals("")))
						{
							Date lastUpdate = DateParser.parse(lastUpdateString);
							if (lastUpdate != null)
							{
								// Only refresh when the last update is more than five minutes old.
								Calendar futureUpdateCal = Calendar.getInstance();
								futureUpdateCal.setTime(lastUpdate);
								futureUpdateCal.add(Calendar.MINUTE, 5);
								Date futureUpdate = futureUpdateCal.getTime();
								Date now = DateParser.parse(nowString);
								// Defaults to -1, so a null date still counts as due. Example: a
								// last update at 10:00 gives 10:05; at 10:03 compareTo is positive
								// and nothing starts, while at 10:06 it is negative and a refresh
								// starts.
								int comparison = -1;
								if (futureUpdate != null && now != null)
								{
									comparison = futureUpdate.compareTo(now);
								}
								startService = (comparison < 0);
							}
						}
					}
					
					channel.close();
				}
	
				if (startService)
				{
					// Only automatic refreshes notify the subclass here; a refresh from the menu
					// skips this call.
					if (!userInitiated)
					{
						onFeedRefreshStarting();
					}
					
					IntentFilter statusIntentFilter = 
							new IntentFilter(
									"com.mivorio.dev137436.app252899.intent.action.FEED_PROCESSED");
					statusIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
					
		        	// Registered before startService so that a receiver is already listening when
		        	// the service broadcasts. From here on responseReceiver is non-null, which
		        	// blocks loadFeed until the receiver removes itself.
		        	responseReceiver = new RSSResponseReceiver();
		        	
		            // Registers the response receiver and its intent filter
		        	registerReceiver(responseReceiver, 
		            		statusIntentFilter);

					// Force the update by setting the last update to blank!
					ContentValues channelUpdates = new ContentValues();
					// If the service never reports completion, the next automatic loadFeed finds
					// last_update empty and treats the refresh as due; on completion the response
					// receiver writes the real time back.
					channelUpdates.put("last_update", "");
					cr.update(FeedUris.ChannelUris.CONTENT_URI, channelUpdates, 
							"_id=?", new String[] {"" + channelId});
					
					Intent intent = new Intent(this, com.mivorio.dev137436.app252899.RssService.class);
					intent.putExtra("URL", feedUrl);
					intent.putExtra("CHANNEL_ID", channelId);
					intent.putExtra("MEDIA_SUPPORT", isMediaSupported());
					intent.putExtra("REMOVE_ITEMS_NOT_IN_FEED", false);
					
					startService(intent);
				}
				else
				{
		        	unregisterResponseReceiver();
				}
			}
		}
	}
	
	protected abstract Class<?> getDetailActivityClass();
	protected abstract String getFeedUrl();
	protected abstract boolean isMediaSupported();
	protected abstract String getAnalyticsType();
	protected abstract String getAnalyticsTitle();
	protected abstract void onFeedRefreshFinished();
	protected abstract void onFeedRefreshStarting();
	protected abstract Intent getUpIntent();

	@Override
	protected String getActivityTitleForAnalytics() {
		return getAnalyticsTitle();
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return getAnalyticsType();
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Clearing the field makes a second call do nothing, and it lets loadFeed start a new refresh.
	 */
	protected final void unregisterResponseReceiver()
	{
		if (responseReceiver != null)
		{
			unregisterReceiver(responseReceiver);
			responseReceiver = null;
		}
	}

    /**
     * refreshItem is null until the menu has been created, so the request is kept in
     * refreshPending and replayed by onCreateOptionsMenu.
     */
    protected final void startRefreshIndicator() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * onFeedRefreshFinished runs and any kept start request is dropped, even when the menu does
     * not exist yet.
     */
    protected final void stopRefreshIndicator() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        onFeedRefreshFinished();
        refreshPending = false;
    }

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	private void registerStartReceiver()
	{
		// The null check means onCreate followed by onResume registers the receiver only once;
		// onPause clears the field, so the next onResume registers it again.
		if (startReceiver == null)
		{
			IntentFilter startIntentFilter = 
					new IntentFilter(
							"com.mivorio.dev137436.app252899.intent.action.FEED_STARTING");
			startIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			
        	startReceiver = new RSSStartReceiver();
        	
            // Registers the start receiver and its intent filter
        	registerReceiver(startReceiver, 
            		startIntentFilter);

		}
	}
	
	public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);

		// Must run before registerStartReceiver and loadFeed, because both receivers compare
		// broadcast URLs against feedUrl and loadFeed sends it to the service.
		feedUrl = getFeedUrl();
		
		registerStartReceiver();

		// Runs before initLoader, so channelId is already set when onCreateLoader builds its
		// selection.
		this.loadFeed(false);

		// Start loading the entries of the feed.
		if ((feedUrl != null) && (!feedUrl.equals("")))
		{
			LoaderManager lm = getSupportLoaderManager();
			lm.initLoader(1, null, this);
		}

		AdUtils.loadBannerAd(this, 
				(LinearLayout)findViewById(com.mivorio.dev137436.app252899.R.id.contentAdLayout));
	}

	/**
	 * Selects the listed columns of every entry whose channel_id equals channelId, in the
	 * provider's default order, because the sort order is null.
	 */
	public Loader<Cursor> onCreateLoader(int id, Bundle args)
    {
		Loader<Cursor> loader = null;

		String[] projection = { "_id", 
				"title", 
				"summary", 
				"description",
				"content",
				"link", 
				"media_link", 
				"pubdate",
				"_data",
				"thumb"};

		String[] selectionArgs = { Long.toString(channelId) };

		loader = new CursorLoader(this, FeedUris.EntryUris.CONTENT_URI, 
				projection, "channel_id = ?", selectionArgs, null);

    	return loader;
    }
    
	public boolean onCreateOptionsMenu(Menu menu)
    {
		// refreshItem is first known here, so this is the earliest point at which a kept start
		// request can be shown.
		refreshItem = menu.findItem(com.mivorio.dev137436.app252899.R.id.refresh);
		if (refreshPending)
		{
			startRefreshIndicator();
		}
		return super.onCreateOptionsMenu(menu);
    }

    public void onDelayedAdLoad() 
    {
    	super.onDelayedAdLoad();
		AdUtils.loadBannerAd(this, 
				(LinearLayout)findViewById(com.mivorio.dev137436.app252899.R.id.contentAdLayout));
    }

	public void onDestroy()
	{
		super.onDestroy();
	}

	public void onLoadFinished(Loader<Cursor> loader, Cursor data)
	{
    	switch (loader.getId()) 
    	{
    		// Only loader 1 passes its cursor to the list.
    		case 1:
    		{
				swapCursor(data);
    			break;
    		}
    	}
	}

	public void onLoaderReset(Loader<Cursor> loader)
	{
		swapCursor(null);
	}

	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch(item.getItemId())
		{
			case com.mivorio.dev137436.app252899.R.id.refresh:
				// The refresh item forces a refresh, unless one is already in flight.
				this.loadFeed(true);
				return true;
	
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * loadFeed registers this receiver for FEED_PROCESSED. A FEED_STARTING action starts the
	 * indicator without checking the URL; any other action must carry this feed's URL. With
	 * STARTING true the indicator starts; otherwise the refresh has ended, so the indicator stops,
	 * the receiver removes itself, and last_update is set to now, which holds off automatic
	 * refreshes for five minutes.
	 */
	public class RSSResponseReceiver extends BroadcastReceiver {
		public RSSResponseReceiver() {
		}

		// Called when the Intent matches a broadcast has occurred
		@Override
		public void onReceive(Context context, Intent intent) {
			String url = intent.getStringExtra("URL");
			boolean started = intent.getBooleanExtra("STARTING", false);

			if (intent.getAction().equals("com.mivorio.dev137436.app252899.intent.action.FEED_STARTING"))
			{
				startRefreshIndicator();
			}
			else
			{
				if ((url != null) && (url.equals(feedUrl)))
				{
					if (started)
					{
						startRefreshIndicator();
					}
					else
					{
						stopRefreshIndicator();

						unregisterResponseReceiver();

						// Log the update time (so we don't refresh too often).
						String lastUpdate = DateParser.getCurrentDateString();

						ContentResolver cr = getContentResolver();
						ContentValues channelUpdates = new ContentValues();
						channelUpdates.put("last_update", lastUpdate);
						cr.update(FeedUris.ChannelUris.CONTENT_URI, channelUpdates, 
								"_id=?", new String[] {"" + channelId});
					}
				}
			}
		}
	}

	/**
	 * Starts the indicator only for FEED_STARTING broadcasts about this feed; a missing or
	 * different URL is ignored.
	 */
	public class RSSStartReceiver extends BroadcastReceiver {
		public RSSStartReceiver() {
		}

		// Called when the Intent matches a broadcast has occurred
		@Override
		public void onReceive(Context context, Intent intent) {
			String url = intent.getStringExtra("URL");

			if ((url != null) && (url.equals(feedUrl)))
			{
				startRefreshIndicator();
			}
		}
	}

	/**
	 * Removes both receivers, stops the indicator (which also calls onFeedRefreshFinished) and
	 * stops RssService, so any refresh in progress ends with the screen. Because last_update was
	 * blanked when that refresh began, the loadFeed call in onResume finds it due again.
	 */
	public void onPause()
	{
		super.onPause();
		if (startReceiver != null)
		{
			unregisterReceiver(startReceiver);
			startReceiver = null;
		}
		unregisterResponseReceiver();
		stopRefreshIndicator();
		Intent intent = new Intent(this, RssService.class);
		stopService(intent);
	}

	public void onResume()
	{
		super.onResume();
		registerStartReceiver();
		// After onCreate, this call does nothing when a refresh is already in flight; otherwise it
		// repeats the five-minute check.
		loadFeed(false);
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
