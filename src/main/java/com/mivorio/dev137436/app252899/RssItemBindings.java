/*
 * Fills an entry row from the cursor's current row, reading the title, pubdate, summary or
 * description, and _data columns. Each lookup throws if the cursor lacks that column.
 */
package com.mivorio.dev137436.app252899;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Date;

/**
 * Binds a feed entry to its row: title, relative date, summary as plain text and the cached
 * thumbnail, which is hidden while no file is there.
 */
public class RssItemBindings implements ItemBindingUtils {
    @Override
    public void bindItem(View itemView, Cursor cursor) {
        ((TextView) itemView.findViewById(R.id.title)).setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));

        Date date = DateParser.parse(cursor.getString(cursor.getColumnIndexOrThrow("pubdate")));
        ((TextView) itemView.findViewById(R.id.date)).setText(date == null ? "" : DateParser.getRelativeTime(date, new Date()));

        String summary = cursor.getString(cursor.getColumnIndexOrThrow("summary"));
        if (summary == null || summary.equals("")) {
            // An empty or null summary falls back to the description.
            summary = cursor.getString(cursor.getColumnIndexOrThrow("description"));
        }
        ((TextView) itemView.findViewById(R.id.summary)).setText(summary == null ? "" : Html.fromHtml(summary).toString().trim());

        ImageView thumb = (ImageView) itemView.findViewById(R.id.thumb);
        String path = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
        Bitmap bitmap = path == null || path.equals("") ? null : BitmapFactory.decodeFile(path);
        // Setting null also clears a bitmap left from a recycled row. decodeFile gives null when
        // the file is absent or can't be decoded.
        thumb.setImageBitmap(bitmap);
        thumb.setVisibility(bitmap == null ? View.GONE : View.VISIBLE);
    }
}
