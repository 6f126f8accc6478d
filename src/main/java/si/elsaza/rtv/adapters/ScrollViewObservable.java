/*
 * A ScrollView that notifies one listener whenever a scroll change leaves the bottom of its last
 * child less than 240dp below the visible area. Each constructor turns that threshold into pixels
 * for the current screen density.
 */
package si.elsaza.rtv.adapters;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

import si.elsaza.rtv.util.Numbers;

public class ScrollViewObservable extends ScrollView {
    private Context context;

    private ScrollViewListener scrollViewListener = null;
    private int diffWanted;

    public ScrollViewObservable(Context context) {
        super(context);
        this.context = context;
        // 240dp in pixels
        diffWanted = (int) Numbers.convertDpToPixel(240, context);
    }

    public ScrollViewObservable(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        // 240dp in pixels
        diffWanted = (int) Numbers.convertDpToPixel(240, context);
    }

    public ScrollViewObservable(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // 240dp in pixels
        diffWanted = (int) Numbers.convertDpToPixel(240, context);
    }

    public void setScrollViewListener(ScrollViewListener scrollViewListener) {
        this.scrollViewListener = scrollViewListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        View view = (View) getChildAt(getChildCount() - 1);
        // This gives the distance still hidden below the view. For example, with content 2000 px
        // tall, a view 800 px high and a scroll of 1000, diff = 2000 - 1800 = 200; at a density
        // where 240dp is 240 px, 200 < 240 and the listener fires.
        int diff = (view.getBottom() - (getHeight() + getScrollY()));

        // The check runs on every scroll step inside the zone, so the listener can be called many
        // times in a row and must guard against repeating its own work.
        if (diff < diffWanted) {
            if (scrollViewListener != null) {
                scrollViewListener.onScrollEnded(this, l, t, oldl, oldt);
            }
        }

        // The superclass is told of the change only after the listener has run.
        super.onScrollChanged(l, t, oldl, oldt);
    }

}
