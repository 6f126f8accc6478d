// Stand-in for mediarouter-v7, which no registry serves: status of an item on a remote route.
package android.support.v7.media;

public final class MediaItemStatus {
}
