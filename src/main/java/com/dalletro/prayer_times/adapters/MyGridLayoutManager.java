/*
 * Grid layout manager that always reports horizontal scrolling as off and lets callers turn
 * vertical scrolling off. It sizes spans through its own lookup, so a flagged header or footer
 * fills the whole row and each item fills one column.
 */
package com.dalletro.prayer_times.adapters;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;

public class MyGridLayoutManager extends GridLayoutManager {

    private boolean horizontalScroll = false;
    private boolean verticalScroll = true;
    private int spanCount;
    private int itemCount;
    private boolean hasHeader = false, hasFooter = false;

    public MyGridLayoutManager(Context context, int spanCount, int itemCount) {
        super(context, spanCount);
        this.spanCount = spanCount;
        this.itemCount = itemCount;
        // The lookup field is already set at this point, because instance field initializers run
        // before the constructor body wherever they appear in the class.
        setSpanSizeLookup(spanSizeLookup);
    }

    public void setVerticalScroll(boolean scroll) {
        verticalScroll = scroll;
    }

    @Override
    public boolean canScrollHorizontally() {
        return horizontalScroll;
    }

    @Override
    public boolean canScrollVertically() {
        return verticalScroll;
    }

    public GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
        @Override
        public int getSpanSize(int position) {
            // header and footer rows take the full width of the grid
            int footerPosition = hasHeader ? itemCount + 1: itemCount;
            // With a header and 5 items, the footer sits at position 6; without a header it sits
            // at 5.
            return (position == 0 && hasHeader) || (position == footerPosition && hasFooter) ? spanCount: 1;
        }
    };
}
