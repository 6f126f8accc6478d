// Stand-in for the Play services image reference used in cast metadata (cast devices are not rebuilt).
package com.google.android.gms.common.images;

import android.net.Uri;

public final class WebImage {
    private final Uri url;

    public WebImage(Uri url) {
        this.url = url;
    }
}
