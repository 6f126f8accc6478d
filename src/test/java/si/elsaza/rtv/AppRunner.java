package si.elsaza.rtv;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Lets the main looper and the app's background loads run, as the host would. */
final class AppRunner {

    /** Runs the looper until the condition holds (or 30 s pass); returns whether it held. */
    static boolean runUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 300; i++) {
            // the main looper's clock moves with the wait, so delayed work runs too
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.call()) return true;
            Thread.sleep(100);
        }
        return false;
    }

    /** The visible views with the given id under a view, in screen order. */
    static List<View> views(View view, int id) {
        List<View> out = new ArrayList<>();
        if (view == null || view.getVisibility() != View.VISIBLE) return out;
        if (view.getId() == id) out.add(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.addAll(views(((ViewGroup) view).getChildAt(i), id));
        }
        return out;
    }

    /** Whether the view is shown, laid out with a size, and lies inside the area. */
    static boolean shownIn(View view, View area) {
        int[] v = new int[2], a = new int[2];
        view.getLocationOnScreen(v);
        area.getLocationOnScreen(a);
        return view.isShown() && view.getWidth() > 0 && view.getHeight() > 0
                && v[0] >= a[0] && v[0] + view.getWidth() <= a[0] + area.getWidth()
                && v[1] >= a[1] && v[1] + view.getHeight() <= a[1] + area.getHeight();
    }

    /** The texts of the visible views with the given id under a view, in screen order. */
    static List<String> texts(View view, int id) {
        List<String> out = new ArrayList<>();
        for (View v : views(view, id)) if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        return out;
    }
}
