// Stand-in for mediarouter-v7, which no registry serves. Routes are devices: this device has none,
// so callbacks are kept but never called.
package android.support.v7.media;

import android.content.Context;
import java.util.ArrayList;
import java.util.List;

public final class MediaRouter {
    public static final int CALLBACK_FLAG_REQUEST_DISCOVERY = 1 << 2;
    private static MediaRouter instance;
    private final List<Callback> callbacks = new ArrayList<>();

    public static synchronized MediaRouter getInstance(Context context) {
        if (instance == null) instance = new MediaRouter();
        return instance;
    }

    /**
     * Selector and flags are ignored, unlike mediarouter, which stores them to filter routes and
     * to start discovery.
     */
    public void addCallback(MediaRouteSelector selector, Callback callback, int flags) {
        if (!callbacks.contains(callback)) callbacks.add(callback);
    }

    public void removeCallback(Callback callback) {
        callbacks.remove(callback);
    }

    public static class RouteInfo {
        private final List<String> categories = new ArrayList<>();

        public boolean supportsControlCategory(String category) {
            return categories.contains(category);
        }
    }

    public static abstract class Callback {
        public void onRouteSelected(MediaRouter router, RouteInfo route) {
        }

        public void onRouteUnselected(MediaRouter router, RouteInfo route, int reason) {
        }
    }
}
