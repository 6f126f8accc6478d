// Stand-in for the Cast framework: with no cast devices the menu's cast button stays hidden.
package com.google.android.gms.cast.framework;

import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;

public final class CastButtonFactory {
    public static MenuItem setUpMediaRouteButton(Context context, Menu menu, int menuResourceId) {
        MenuItem item = menu.findItem(menuResourceId);
        if (item != null) item.setVisible(false);
        return item;
    }
}
