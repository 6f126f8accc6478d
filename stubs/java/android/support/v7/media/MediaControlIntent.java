// Stand-in for mediarouter-v7, which no registry serves (remote playback routes are devices).
package android.support.v7.media;

public final class MediaControlIntent {
    public static final String CATEGORY_REMOTE_PLAYBACK = "android.media.intent.category.REMOTE_PLAYBACK";
}
