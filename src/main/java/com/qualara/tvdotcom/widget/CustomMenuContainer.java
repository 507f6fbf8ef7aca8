/*
 * Arranges its child views in a two-row grid of three equal-width columns and passes any child's
 * click to one registered listener. Measuring sets each child's click listener to this container.
 * Layout does nothing until the view is attached. Layout reads children 0 through 5, so the grid
 * needs at least six children.
 */
package com.qualara.tvdotcom.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class CustomMenuContainer extends ViewGroup implements View.OnClickListener {
    /**
     * Set only between attach and detach; onLayout returns early while it is false.
     */
    private boolean attached;

    private OnMenuItemSelectedListener listener;

    public interface OnMenuItemSelectedListener {

        void onMenuItemSelected(View v);
    }

    public CustomMenuContainer(Context context) {
        this(context, null);
    }

    public CustomMenuContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomMenuContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnMenuItemSelectedListener(OnMenuItemSelectedListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        // to force layout at least once it is attached
        requestLayout();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);

        if (getChildCount() > 0) {
            int w, h;
            // Asking for Integer.MAX_VALUE makes resolveSize give the full width when the parent
            // offers one.
            w = resolveSize(Integer.MAX_VALUE, widthMeasureSpec);
            // Two rows, each assumed to be as tall as the first child.
            h = getChildAt(0).getMeasuredHeight() * 2;
            setMeasuredDimension(w, resolveSize(h, heightMeasureSpec));
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        // Done on every measure, so children added later also report clicks to onClick.
        for (int i = 0, c = getChildCount(); i < c; i++) {
            getChildAt(i).setOnClickListener(this);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (!attached) {
            return;
        }

        // top container + bottom container
        int width = (r - l) / 3;
        l = 0;
        t = 0;
        int nextTop = 0;
        // layout top
        for (int i=0; i<3; ++i) {
            View child = getChildAt(i);
            child.layout(l, t, l + width, child.getMeasuredHeight());
            l += width;

            // The bottom row starts below the tallest top-row child, so rows never overlap.
            nextTop = Math.max(nextTop, child.getMeasuredHeight());
        }

        // layout bottom
        l = 0;
        t += nextTop;
        for (int i=3; i<6; ++i) {
            View child = getChildAt(i);
            child.layout(l, t, l + width, t+child.getMeasuredHeight());
            l += width;
        }
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onMenuItemSelected(v);
        }
    }

}
