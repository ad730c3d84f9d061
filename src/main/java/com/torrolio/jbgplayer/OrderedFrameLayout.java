/*
 * A FrameLayout whose children are drawn either in index order or in reverse, chosen by
 * reversed(). Each constructor enables custom drawing order, so the framework asks
 * getChildDrawingOrder for each draw position.
 */
package com.torrolio.jbgplayer;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.FrameLayout;

public class OrderedFrameLayout extends FrameLayout {

    final static private String LOG_TAG = OrderedFrameLayout.class.getSimpleName();

    public OrderedFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        bIsReversed = false;
        setChildrenDrawingOrderEnabled(true);
    }

    public OrderedFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        bIsReversed = false;
        setChildrenDrawingOrderEnabled(true);
    }

    public OrderedFrameLayout(Context context) {
        super(context);
        bIsReversed = false;
        setChildrenDrawingOrderEnabled(true);
    }

    @Override
    protected int getChildDrawingOrder(int childCount, int i) {
        Log.d(LOG_TAG, "getChildDrawingOrder (" + childCount + ", " + i + ") = " + (bIsReversed ? (childCount - 1 - i) : i));
        // For three children, reversed maps positions 0, 1, 2 to children 2, 1, 0. Child 0 is then
        // drawn last, on top.
        return (bIsReversed ? (childCount - 1 - i) : i);
    }

    /**
     * No redraw is requested here, so the new order shows at the next draw.
     */
    public void reversed(boolean bIsReversed) {
        this.bIsReversed = bIsReversed;
    }

    private boolean bIsReversed;
}
