/*
 * Shows the rows of a Cursor in a RecyclerView. swapCursor replaces the data and redraws;
 * onBindViewHolder moves the cursor to the row and lets the hosting activity's ItemBindingUtils
 * fill it. All rows and listeners share the one cursor, so each click moves it before handing it
 * over, and a receiver must read it before it moves again. Each thumbnail's height follows its
 * width through the ratio parsed in the constructor.
 */
package com.mivorio.dev137436.app252899;

import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * The rows of a feed's entries, bound from a cursor by the screen's ItemBindingUtils. Tapping a
 * row or its share button hands the listener the cursor moved to that row.
 */
public class RssAdapter extends RecyclerView.Adapter<RssAdapter.ViewHolder> {

    public interface ItemClickListener {
        void onItemClick(Cursor cursor, int position);
    }

    public interface ItemActionListener {
        void onItemShare(Cursor cursor, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ItemActionListener actionListener;
    /** Thumbnail height over width, from a "width:height" ratio. */
    private final float thumbRatio;
    private Cursor cursor;

    /**
     * The rows look the same whether or not the feed's media links are supported.
     */
    public RssAdapter(Context context, ItemClickListener clickListener, ItemActionListener actionListener,
            boolean mediaSupported, String aspectRatio) {
        this.context = context;
        this.clickListener = clickListener;
        this.actionListener = actionListener;
        String[] sides = aspectRatio.split(":");
        // For "16:9" the sides are 16 and 9, so the ratio is 9 / 16 = 0.5625. A string with no
        // colon throws here.
        thumbRatio = Float.parseFloat(sides[1]) / Float.parseFloat(sides[0]);
    }

    public void swapCursor(Cursor newCursor) {
        cursor = newCursor;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final ViewHolder holder = new ViewHolder(LayoutInflater.from(context).inflate(R.layout.rss_item, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                // moveToPosition is false for a position outside the cursor, such as -1 while the
                // row is being removed, so the listener is skipped then.
                if (cursor != null && cursor.moveToPosition(position))
                    clickListener.onItemClick(cursor, position);
            }
        });
        holder.itemView.findViewById(R.id.share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                if (cursor != null && cursor.moveToPosition(position))
                    actionListener.onItemShare(cursor, position);
            }
        });
        final View thumb = holder.itemView.findViewById(R.id.thumb);
        thumb.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                    int oldRight, int oldBottom) {
                // A thumbnail 320 pixels wide with ratio 0.5625 gets a height of 180.
                int height = Math.round((right - left) * thumbRatio);
                // The height changes only when it differs, which ends the cycle: the layout this
                // causes yields the same height and does nothing.
                if (height != v.getLayoutParams().height) {
                    v.getLayoutParams().height = height;
                    // The new layout is requested after the current layout pass, since a request
                    // made during the pass may not take effect.
                    v.post(new Runnable() {
                        @Override
                        public void run() { thumb.requestLayout(); }
                    });
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        cursor.moveToPosition(position);
        ((MivorioRecyclerActivity) context).getItemBindingUtils().bindItem(holder.itemView, cursor);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
