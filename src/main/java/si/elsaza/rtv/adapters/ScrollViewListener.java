/*
 * Callback for ScrollViewObservable, fired when scrolling brings the bottom of its content within
 * a set distance of the view.
 */
package si.elsaza.rtv.adapters;

public interface ScrollViewListener {
    void onScrollEnded(ScrollViewObservable scrollView, int x, int y, int oldX, int oldY);
}
