// Stand-in for the AutoScrollViewPager library, which no registry serves: a ViewPager that moves to
// the next page (wrapping to the first) every interval while auto scroll is on.
package cn.trinea.android.view.autoscrollviewpager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class AutoScrollViewPager extends ViewPager {
    private long interval = 1500;
    private boolean running;

    private final Runnable scroll = new Runnable() {
        @Override
        public void run() {
            PagerAdapter adapter = getAdapter();
            if (!running) return;
            if (adapter != null && adapter.getCount() > 1) {
                setCurrentItem((getCurrentItem() + 1) % adapter.getCount(), true);
            }
            postDelayed(this, interval);
        }
    };

    public AutoScrollViewPager(Context context) {
        super(context);
    }

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    /** Kept for the caller; the page change itself uses the ViewPager's own smooth scroll. */
    public void setScrollDurationFactor(double factor) {
    }

    public void startAutoScroll() {
        stopAutoScroll();
        running = true;
        postDelayed(scroll, interval);
    }

    public void stopAutoScroll() {
        running = false;
        removeCallbacks(scroll);
    }
}
