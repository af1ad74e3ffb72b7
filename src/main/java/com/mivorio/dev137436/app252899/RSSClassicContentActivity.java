/*
 * Shows feed entries one per page in a WebViewPager, building an RSSContentFragment for each
 * cursor row from its title, link, best available content and a publish date relative to now. The
 * menu that includes refresh is chosen only when links open in the app and the current page's
 * entry has a non-empty link.
 */
package com.mivorio.dev137436.app252899;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import java.util.Date;

public class RSSClassicContentActivity extends RSSContentActivity 
{
    @Override
    protected final int getMenuResource()
    {
    	// Reads the row at the pager's current page. If the cursor or pager is missing, or the
    	// move fails, link stays empty and the no-refresh menu is used.
    	Cursor cursor = pagerAdapter.getCursor();
    	String link = "";
    	
    	if ((cursor != null) && (viewPager != null))
    	{
    		int pos = viewPager.getCurrentItem();
    		if (cursor.moveToPosition(pos))
    		{
    			link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
    		}
    	}
		
    	if ((openLinkInApp) && (link != null) && (!link.equals("")))
    	{
    		return(R.menu.rss_content_options_menu);
    	}
    	else
    	{
    		return(R.menu.rss_content_options_menu_no_refresh);
    	}
    }
    
    @Override
    protected final ViewPager findPager()
    {
        // The cast needs the layout's pager view to be a WebViewPager; any other view type throws
        // ClassCastException.
        return (WebViewPager)findViewById(com.mivorio.dev137436.app252899.R.id.pager);
    }

    @Override
    protected final CursorPagerAdapter createAdapter()
    {
        return new ContentPagerAdapter(this, getSupportFragmentManager());
    }

    public final class ContentPagerAdapter extends CursorPagerAdapter 
    {
        public ContentPagerAdapter(Context context, FragmentManager fm) 
        {
            super(context, fm);
        }

        @Override
        public final Fragment createFragment(Cursor cursor)
        {
        	// date stays empty when pubdate is null, empty or unparsable; otherwise it is computed
        	// relative to the current time.
        	String title = "";
        	String date = "";
        	String link = "";

        	title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
        	
        	link = cursor.getString(cursor.getColumnIndexOrThrow("link"));

        	String content = getItemContent(cursor);

        	String dateText = cursor.getString(cursor.getColumnIndexOrThrow("pubdate"));
        	if ((dateText != null) && (!dateText.equals("")))
        	{
        		Date pubDate = DateParser.parse(dateText);
        		Date diffDate = new Date();
        		if (pubDate != null)
        		{
        			date = DateParser.getRelativeTime(pubDate, diffDate);
        		}
        	}
        	
        	return RSSContentFragment.newInstance(title, link, content, date, 
        			openLinkInApp);
        }
    }

	@Override
	protected String getActivityTypeForAnalytics() {
		return "RSS Content";
	}

	@Override
	public String[] getParentClassNamesArray() {
		// An empty array, so no parent class names are declared here.
		return new String[] {};
	}

	@Override
	protected boolean isDetailActivity() {
		return true;
	}

	@Override
	protected boolean isParentReachable() {
		return true;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
        setContentView(R.layout.rss_details_main);
	}
}
