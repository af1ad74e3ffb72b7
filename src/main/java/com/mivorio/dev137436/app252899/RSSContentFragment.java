/*
 * Shows a feed entry from the arguments set in newInstance. onCreateView fills the title and date,
 * then either loads the entry's link in the WebView or renders the stored HTML content. The
 * WebView is kept in a field so the options menu can reload it.
 */
package com.mivorio.dev137436.app252899;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

/**
 * One feed entry: title, date and its HTML content, or the entry's page itself when links open
 * in the app (then the refresh item reloads it).
 */
public class RSSContentFragment extends Fragment {
    private WebView webView;

    public static RSSContentFragment newInstance(String title, String link, String content, String date,
            boolean openLinkInApp) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("link", link);
        args.putString("content", content);
        args.putString("date", date);
        args.putBoolean("openLinkInApp", openLinkInApp);
        RSSContentFragment fragment = new RSSContentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        View view = inflater.inflate(R.layout.rss_content_fragment, container, false);
        ((TextView) view.findViewById(R.id.title)).setText(args.getString("title"));
        ((TextView) view.findViewById(R.id.date)).setText(args.getString("date"));
        webView = (WebView) view.findViewById(R.id.content);
        String link = args.getString("link");
        // Loading the page needs both the flag and a non-empty link; otherwise the stored content
        // is rendered.
        boolean openLinkInApp = args.getBoolean("openLinkInApp") && link != null && !link.equals("");
        if (openLinkInApp) {
            webView.loadUrl(link);
        } else {
            // The link is the base URL, so relative links and images in the content resolve
            // against the entry's page.
            webView.loadDataWithBaseURL(link, args.getString("content"), "text/html", "utf-8", null);
        }
        // The options menu, and so the refresh item, appears only when the live page was loaded.
        setHasOptionsMenu(openLinkInApp);
        return view;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.refresh) {
            webView.reload();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
