// Stand-in for mediarouter-v7, which no registry serves: the control categories a route must have.
package android.support.v7.media;

import java.util.ArrayList;
import java.util.List;

public final class MediaRouteSelector {
    final List<String> categories;

    MediaRouteSelector(List<String> categories) {
        this.categories = categories;
    }

    public static final class Builder {
        private final List<String> categories = new ArrayList<>();

        public Builder addControlCategory(String category) {
            categories.add(category);
            return this;
        }

        public MediaRouteSelector build() {
            return new MediaRouteSelector(categories);
        }
    }
}
