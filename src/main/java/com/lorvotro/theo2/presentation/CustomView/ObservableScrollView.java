/*
 * A scroll view that keeps an optional indicator view in step with whether more content lies
 * below. Setting the indicator, every scroll change and every layout pass all call
 * updateScrollIndicator. The indicator therefore also follows content that grows or shrinks
 * without any scrolling.
 */
package com.lorvotro.theo2.presentation.CustomView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

/**
 * ScrollView that shows an indicator view while more content lies below.
 */
public class ObservableScrollView extends ScrollView {

    /**
     * While this is null, updates do nothing.
     */
    private View scrollIndicator;

    public ObservableScrollView(Context context) {
        super(context);
    }

    public ObservableScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Sets the indicator view (may be null). It is visible while the view can scroll down.
     */
    public void setScrollIndicator(View indicator) {
        scrollIndicator = indicator;
        updateScrollIndicator();
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        updateScrollIndicator();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // After layout the content height is known, so a newly filled view shows or hides the
        // indicator before any scroll happens.
        updateScrollIndicator();
    }

    private void updateScrollIndicator() {
        if (scrollIndicator != null) {
            // INVISIBLE rather than GONE, so that switching does not trigger a new layout.
            scrollIndicator.setVisibility(canScrollVertically(1) ? VISIBLE : INVISIBLE);
        }
    }
}
