// Stand-in for the Cast framework: cast devices are not rebuilt; one shared context per app.
package com.google.android.gms.cast.framework;

import android.content.Context;

public final class CastContext {
    private static CastContext instance;

    private CastContext() {
    }

    public static synchronized CastContext getSharedInstance(Context context) {
        if (instance == null) instance = new CastContext();
        return instance;
    }
}
