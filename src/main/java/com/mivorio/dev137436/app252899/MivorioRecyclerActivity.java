package com.mivorio.dev137436.app252899;

import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A screen whose content is a RecyclerView (id recycler_view) laid out by the hooks below: style
 * 0 is a grid, any other a list.
 */
public abstract class MivorioRecyclerActivity extends MivorioActivity {
    private RecyclerView.Adapter adapter;

    protected abstract RecyclerView.Adapter createAdapter();
    public abstract ItemBindingUtils getItemBindingUtils();
    /** Spacing around each item in dp (decoration type 1). */
    protected abstract float getDecorationSize();
    /** 1 spaces the items by getDecorationSize; any other value adds nothing. */
    protected abstract int getDecorationType();
    /** Columns of the narrowest item, in spans of the grid. */
    protected abstract int getLayoutColumns();
    /** When true, an item spans as many columns as it needs to be getLayoutMinSpanSize wide. */
    protected abstract boolean getLayoutMatchNaturalSpanSize();
    /** Widest item in dp; 0 for no limit. */
    protected abstract float getLayoutMaxSpanSize();
    protected abstract int getLayoutMaxSpansLandscape();
    protected abstract int getLayoutMaxSpansPortrait();
    /** Narrowest item in dp. */
    protected abstract float getLayoutMinSpanSize();
    protected abstract int getLayoutMinSpans();
    protected abstract int getLayoutStyle();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        final float density = getResources().getDisplayMetrics().density;
        if (getLayoutStyle() == 0) {
            // The grid has getLayoutColumns spans per narrowest item, between the min and max spans.
            final float widthDp = getResources().getConfiguration().screenWidthDp;
            boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            int maxSpans = landscape ? getLayoutMaxSpansLandscape() : getLayoutMaxSpansPortrait();
            final int spans = Math.max(getLayoutMinSpans(),
                    Math.min(maxSpans, (int) (widthDp * getLayoutColumns() / getLayoutMinSpanSize())));
            GridLayoutManager layoutManager = new GridLayoutManager(this, spans);
            if (getLayoutMatchNaturalSpanSize()) {
                final float spanDp = widthDp / spans;
                int size = (int) Math.ceil(getLayoutMinSpanSize() / spanDp);
                if (getLayoutMaxSpanSize() > 0)
                    size = Math.min(size, (int) (getLayoutMaxSpanSize() / spanDp));
                final int spanSize = Math.max(1, Math.min(spans, size));
                layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                    @Override
                    public int getSpanSize(int position) { return spanSize; }
                });
            }
            recyclerView.setLayoutManager(layoutManager);
        } else {
            recyclerView.setLayoutManager(new LinearLayoutManager(this));
        }
        if (getDecorationType() == 1) {
            final int space = Math.round(getDecorationSize() * density);
            recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    outRect.set(space, space, space, space);
                }
            });
        }
        adapter = createAdapter();
        recyclerView.setAdapter(adapter);
    }

    protected void swapCursor(Cursor cursor) {
        ((RssAdapter) adapter).swapCursor(cursor);
    }
}
