// Stand-in for the ad service's request (ad services are not rebuilt).
package com.google.android.gms.ads.doubleclick;

public final class PublisherAdRequest {
    public static final int ERROR_CODE_NO_FILL = 3;

    public static final class Builder {
        public PublisherAdRequest build() {
            return new PublisherAdRequest();
        }
    }
}
