package com.mivorio.dev137436.app252899;

import android.database.Cursor;
import android.view.View;

/**
 * Fills a list row's views from the cursor row it stands for.
 */
public interface ItemBindingUtils {
    void bindItem(View itemView, Cursor cursor);
}
