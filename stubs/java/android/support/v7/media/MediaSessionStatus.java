// Stand-in for mediarouter-v7, which no registry serves: status of a session on a remote route.
package android.support.v7.media;

public final class MediaSessionStatus {
}
