// Stand-in for mediarouter-v7, which no registry serves. A remote route is a device; with none here
// a play request reports an error to its callback.
package android.support.v7.media;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

public class RemotePlaybackClient {
    public RemotePlaybackClient(Context context, MediaRouter.RouteInfo route) {
    }

    public void play(Uri contentUri, String mimeType, Bundle metadata, long positionMillis, Bundle extras,
                     ItemActionCallback callback) {
        callback.onError("no remote playback device", 0, null);
    }

    public void release() {
    }

    public static abstract class ItemActionCallback {
        public void onResult(Bundle data, String sessionId, MediaSessionStatus sessionStatus,
                             String itemId, MediaItemStatus itemStatus) {
        }

        public void onError(String error, int code, Bundle data) {
        }
    }
}
