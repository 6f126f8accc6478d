// Stand-in for ExoPlayer's cast extension, which no registry serves. A cast player drives a cast
// device; there is none here, so no cast session is ever available and the player stays idle with
// an empty timeline.
package com.google.android.exoplayer2.ext.cast;

import android.os.Looper;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import com.google.android.exoplayer2.BasePlayer;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.device.DeviceInfo;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.text.Cue;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.video.VideoSize;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.framework.CastContext;
import java.util.Collections;
import java.util.List;

public final class CastPlayer extends BasePlayer {

    public interface SessionAvailabilityListener {
        void onCastSessionAvailable();

        void onCastSessionUnavailable();
    }

    /**
     * The cast context is ignored, whereas ExoPlayer's CastPlayer registers with its session
     * manager here to track sessions.
     */
    public CastPlayer(CastContext castContext) {
    }

    /** No session ever starts, so the listener is never called. */
    public void setSessionAvailabilityListener(SessionAvailabilityListener listener) {
    }

    public boolean isCastSessionAvailable() {
        return false;
    }

    /** Without a cast session nothing can be loaded. */
    public void loadItem(MediaQueueItem item, long positionMs) {
    }

    @Override
    public Looper getApplicationLooper() {
        return Looper.getMainLooper();
    }

    /**
     * Listeners are dropped, unlike ExoPlayer's CastPlayer, which keeps them and sends them player
     * events.
     */
    @Override
    public void addListener(Player.EventListener arg0) {
    }

    @Override
    public void addListener(Player.Listener arg0) {
    }

    @Override
    public void removeListener(Player.EventListener arg0) {
    }

    @Override
    public void removeListener(Player.Listener arg0) {
    }

    @Override
    public void setMediaItems(List<MediaItem> arg0, boolean arg1) {
    }

    @Override
    public void setMediaItems(List<MediaItem> arg0, int arg1, long arg2) {
    }

    @Override
    public void addMediaItems(int arg0, List<MediaItem> arg1) {
    }

    @Override
    public void moveMediaItems(int arg0, int arg1, int arg2) {
    }

    @Override
    public void removeMediaItems(int arg0, int arg1) {
    }

    @Override
    public void prepare() {
    }

    @Override
    public Commands getAvailableCommands() {
        return Commands.EMPTY;
    }

    @Override
    public int getPlaybackState() {
        return STATE_IDLE;
    }

    @Override
    public int getPlaybackSuppressionReason() {
        return 0;
    }

    @Override
    public ExoPlaybackException getPlayerError() {
        return null;
    }

    @Override
    public void setPlayWhenReady(boolean arg0) {
    }

    @Override
    public boolean getPlayWhenReady() {
        return false;
    }

    @Override
    public void setRepeatMode(int arg0) {
    }

    @Override
    public int getRepeatMode() {
        return 0;
    }

    @Override
    public void setShuffleModeEnabled(boolean arg0) {
    }

    @Override
    public boolean getShuffleModeEnabled() {
        return false;
    }

    @Override
    public boolean isLoading() {
        return false;
    }

    @Override
    public void seekTo(int arg0, long arg1) {
    }

    @Override
    public void setPlaybackParameters(PlaybackParameters arg0) {
    }

    @Override
    public PlaybackParameters getPlaybackParameters() {
        return PlaybackParameters.DEFAULT;
    }

    @Override
    public void stop(boolean arg0) {
    }

    @Override
    public void release() {
    }

    @Override
    public TrackGroupArray getCurrentTrackGroups() {
        return TrackGroupArray.EMPTY;
    }

    @Override
    public TrackSelectionArray getCurrentTrackSelections() {
        return new TrackSelectionArray();
    }

    @Override
    public List<Metadata> getCurrentStaticMetadata() {
        return Collections.emptyList();
    }

    @Override
    public MediaMetadata getMediaMetadata() {
        return MediaMetadata.EMPTY;
    }

    @Override
    public Timeline getCurrentTimeline() {
        return Timeline.EMPTY;
    }

    @Override
    public int getCurrentPeriodIndex() {
        return 0;
    }

    @Override
    public int getCurrentWindowIndex() {
        return 0;
    }

    @Override
    public long getDuration() {
        return C.TIME_UNSET;
    }

    @Override
    public long getCurrentPosition() {
        return 0;
    }

    @Override
    public long getBufferedPosition() {
        return 0;
    }

    @Override
    public long getTotalBufferedDuration() {
        return 0;
    }

    @Override
    public boolean isPlayingAd() {
        return false;
    }

    @Override
    public int getCurrentAdGroupIndex() {
        return C.INDEX_UNSET;
    }

    @Override
    public int getCurrentAdIndexInAdGroup() {
        return C.INDEX_UNSET;
    }

    @Override
    public long getContentPosition() {
        return 0;
    }

    @Override
    public long getContentBufferedPosition() {
        return 0;
    }

    @Override
    public AudioAttributes getAudioAttributes() {
        return AudioAttributes.DEFAULT;
    }

    @Override
    public void setVolume(float arg0) {
    }

    @Override
    public float getVolume() {
        return 1f;
    }

    @Override
    public void clearVideoSurface() {
    }

    @Override
    public void clearVideoSurface(Surface arg0) {
    }

    @Override
    public void setVideoSurface(Surface arg0) {
    }

    @Override
    public void setVideoSurfaceHolder(SurfaceHolder arg0) {
    }

    @Override
    public void clearVideoSurfaceHolder(SurfaceHolder arg0) {
    }

    @Override
    public void setVideoSurfaceView(SurfaceView arg0) {
    }

    @Override
    public void clearVideoSurfaceView(SurfaceView arg0) {
    }

    @Override
    public void setVideoTextureView(TextureView arg0) {
    }

    @Override
    public void clearVideoTextureView(TextureView arg0) {
    }

    @Override
    public VideoSize getVideoSize() {
        return VideoSize.UNKNOWN;
    }

    @Override
    public List<Cue> getCurrentCues() {
        return Collections.emptyList();
    }

    /**
     * ExoPlayer's CastPlayer reports a remote playback device here, whereas this stub returns
     * DeviceInfo.UNKNOWN.
     */
    @Override
    public DeviceInfo getDeviceInfo() {
        return DeviceInfo.UNKNOWN;
    }

    @Override
    public int getDeviceVolume() {
        return 0;
    }

    @Override
    public boolean isDeviceMuted() {
        return false;
    }

    @Override
    public void setDeviceVolume(int arg0) {
    }

    @Override
    public void increaseDeviceVolume() {
    }

    @Override
    public void decreaseDeviceVolume() {
    }

    @Override
    public void setDeviceMuted(boolean arg0) {
    }
}
