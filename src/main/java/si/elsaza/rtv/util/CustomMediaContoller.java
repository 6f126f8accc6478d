package si.elsaza.rtv.util;

/**
 * Media controller contract of the archive player: a screen that hosts the player is told when
 * the controller switches fullscreen on or off.
 */
public class CustomMediaContoller {

    public interface FullscreenCallback {
        void onFullscreen(boolean isFullscreen);
    }
}
