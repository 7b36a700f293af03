/*
 * Stand-in for com.viewpagerindicator.CirclePageIndicator: the served library has no
 * setOnRadius(float), which PageTour calls. Only the members PageTour calls, written from its
 * calls: one circle a page, the current page's circle drawn with the on-radius and fill colour.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.view.View;

public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {
    private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    private float radius;
    private float onRadius;
    private int currentPage;

    public CirclePageIndicator(Context context) {
        super(context);
    }

    /**
     * Unlike the library's setViewPager, which throws IllegalStateException for a pager without an
     * adapter, this stub accepts one and then draws no circles.
     */
    public void setViewPager(ViewPager pager) {
        viewPager = pager;
        pager.setOnPageChangeListener(this);
        currentPage = pager.getCurrentItem();
        invalidate();
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener pageListener) {
        listener = pageListener;
    }

    public void setRadius(float value) {
        radius = value;
        requestLayout();
    }

    public void setOnRadius(float value) {
        onRadius = value;
        requestLayout();
    }

    public void setPageColor(int color) {
        pagePaint.setColor(color);
        invalidate();
    }

    public void setFillColor(int color) {
        fillPaint.setColor(color);
        invalidate();
    }

    private int pageCount() {
        return viewPager == null || viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) Math.ceil(2 * Math.max(radius, onRadius)) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = pageCount();
        float step = 3 * Math.max(radius, onRadius);
        float x = getWidth() / 2f - step * (count - 1) / 2f;
        float y = getPaddingTop() + Math.max(radius, onRadius);
        for (int i = 0; i < count; i++, x += step) {
            if (i == currentPage) canvas.drawCircle(x, y, onRadius, fillPaint);
            else canvas.drawCircle(x, y, radius, pagePaint);
        }
    }

    /**
     * Only forwards the scroll; the library also updates its page and offset here and redraws so
     * the filled circle slides between pages, while in this stub the fill jumps only on
     * onPageSelected.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        invalidate();
        if (listener != null) listener.onPageSelected(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) listener.onPageScrollStateChanged(state);
    }
}
