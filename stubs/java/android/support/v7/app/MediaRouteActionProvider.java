// Stand-in for mediarouter-v7, which no registry serves: the menu's route button; with no route
// devices it stays hidden.
package android.support.v7.app;

import android.content.Context;
import android.support.v4.view.ActionProvider;
import android.support.v7.media.MediaRouteSelector;
import android.view.View;

public class MediaRouteActionProvider extends ActionProvider {
    private MediaRouteSelector selector;

    public MediaRouteActionProvider(Context context) {
        super(context);
    }

    public void setRouteSelector(MediaRouteSelector selector) {
        this.selector = selector;
    }

    @Override
    public View onCreateActionView() {
        return null;
    }

    @Override
    public boolean overridesItemVisibility() {
        return true;
    }

    @Override
    public boolean isVisible() {
        return false;
    }
}
