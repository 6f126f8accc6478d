// Stand-in for the Cast SDK's queue item (cast devices are not rebuilt).
package com.google.android.gms.cast;

public class MediaQueueItem {
    private final MediaInfo media;

    MediaQueueItem(MediaInfo media) {
        this.media = media;
    }

    public static class Builder {
        private final MediaInfo media;

        public Builder(MediaInfo media) {
            this.media = media;
        }

        public MediaQueueItem build() {
            return new MediaQueueItem(media);
        }
    }
}
