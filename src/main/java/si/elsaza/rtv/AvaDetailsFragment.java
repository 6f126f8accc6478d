/*
 * Shows one recording. onCreateView starts DownloadAvaDetailsTask for the id taken from the
 * arguments. Its onPostExecute parses the JSON and calls showAvaDetails, which fills in the page
 * and starts playback, or shows an error block whose retry repeats the download. Video goes to a
 * VideoPlayerController together with an ad tag URL; MP3 audio goes to a native MediaPlayer on a
 * SurfaceView, driven through this fragment's own MediaPlayerControl methods. For subtitled video,
 * SubtitleAsyncTask loads the captions and starts a Handler loop that checks the player position
 * every 100 ms. Remote playback routes, a paired HbbTV with an on-screen key pad, favorites and
 * sharing all read the same fields that the download fills in.
 */
package si.elsaza.rtv;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.MediaRouteActionProvider;
import android.support.v7.media.MediaControlIntent;
import android.support.v7.media.MediaItemStatus;
import android.support.v7.media.MediaRouteSelector;
import android.support.v7.media.MediaRouter;
import android.support.v7.media.MediaSessionStatus;
import android.support.v7.media.RemotePlaybackClient;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;

import org.json.JSONObject;

import si.elsaza.rtv.avavideoplayer.VideoPlayerController;
import si.elsaza.rtv.avavideoplayer.VideoPlayerCustom;
import si.elsaza.rtv.objects.Ava;
import si.elsaza.rtv.objects.AvaDetails;
import si.elsaza.rtv.subtitleFile.Caption;
import si.elsaza.rtv.subtitleFile.FormatTTML;
import si.elsaza.rtv.subtitleFile.TimedTextObject;
import si.elsaza.rtv.util.CustomMediaContoller;
import si.elsaza.rtv.util.JSONParser;
import si.elsaza.rtv.util.TimeHelper;

/**
 * The fragment is also the SurfaceHolder callback, the native player's prepared, error and size
 * listener, and the MediaController's player control, so all of these act on the same playerNative
 * and view fields.
 */
public class AvaDetailsFragment extends Fragment implements
        SurfaceHolder.Callback, MediaPlayer.OnPreparedListener,
        MediaController.MediaPlayerControl,
        MediaPlayer.OnErrorListener,
        MediaPlayer.OnVideoSizeChangedListener,
        CustomMediaContoller.FullscreenCallback {

    String CONTENT_URL;

    public static final String PREFS_NAME = "rtv_livetv_prefs";
    private String TAG = "AvaDetailsFragment";
    private Fragment mFragment;
    private ShareActionProvider mShareActionProvider;
    /**
     * Copied from NavigationDrawer.PERMISSION_PHONE in onCreate. The ringing receiver is
     * registered, and later unregistered in onDestroy, only while this is true.
     */
    public boolean hasReadPhonePermission = true;
    /**
     * Built in onCreate; pauses whichever player exists when a phone-state broadcast arrives.
     */
    BroadcastReceiver ringingIntentReceiver;
    /**
     * Default shared preferences, read for userSession, show_subtitles,
     * settings_ava_subtitle_size, HbbTV_isActive, Phone_ID and TV_ID.
     */
    private SharedPreferences settings;
    /**
     * Stays null until DownloadAvaDetailsTask finishes. fitVideoIntoScreen, startPlaying,
     * onPrepared and onError use it without a null check, so they rely on being reached only after
     * showAvaDetails has accepted a non-null value.
     */
    private AvaDetails avaDetails;
    ProgressBar videoBackgroundProgress;
    FrameLayout videoFrame;
    RelativeLayout hbbtvLayout;
    FrameLayout videoHolder;
    private MediaRouteSelector mSelector;
    private MediaRouter mMediaRouter;
    /**
     * Last route reported by the media router callback, whether it was selected or unselected.
     */
    private MediaRouter.RouteInfo mRoute;
    /**
     * Created for each selected remote-playback route, and released when the route is unselected
     * or in onStop.
     */
    private RemotePlaybackClient mRemotePlaybackClient;
    public boolean isFullScreen = false;
    /**
     * Created together with playerNative in startPlaying, so code that finds playerNative non-null
     * may also use this controller.
     */
    MediaController controller;
    /**
     * Native player, used only for MP3 recordings. It is null before surfaceCreated and after
     * releaseMediaPlayer, and the MediaPlayerControl getters below return 0 or false in that
     * state.
     */
    MediaPlayer playerNative;
    private int mVideoWidth;
    private int mVideoHeight;
    /**
     * Media URL from avaDetails; an empty value means nothing is played. onError may replace it
     * once with the fallback file.
     */
    String videoUrl;
    /**
     * Caption values written by SubtitleAsyncTask on its background thread. The subtitle runnable
     * reads them only once areSubsLoaded is true.
     */
    Collection<Caption> subtitles;
    /**
     * Created on the main thread in showAvaDetails, so runnables posted to it run on that thread
     * even when SubtitleAsyncTask posts from its background thread.
     */
    private Handler subtitleDisplayHandler;
    Toolbar toolbar;
    View myFragmentView;
    private SurfaceHolder mHolder;
    /**
     * 0 means no recording id. In that case both onCreateView and the retry button show the error
     * instead of downloading.
     */
    public int AVA_ID = 0;
    String userSession;
    /**
     * Subtitle file URL from avaDetails; SubtitleAsyncTask swaps its .vtt ending for .xml before
     * reading it.
     */
    String subtitleURL = "";
    boolean areSubsLoaded = false;
    int SUBTITLE_DISPLAY_CHECK = 100; // check every 0.1 second
    /**
     * Passed in the arguments; when true, showAvaDetails starts with the favorite icon turned on.
     */
    boolean markedRecording = false;
    /**
     * Set by the first handled onError, so the fallback file is tried at most once per fragment.
     */
    private boolean mediaPlayerErrorHandled = false;
    SubtitleAsyncTask subtitleTask;

    // base ad tag URL
    String AdURLor = "http://pubads.g.doubleclick.net/gampad/ads?sz=640x480&iu=/NETWORK_CODE/mobile_app_preroll_active&ciu_szs&impl=s&gdfp_req=1&env=vp&output=xml_vast2&unviewed_position_start=1&url=%5breferrer_url%5d&description_url=%5bdescription_url%5d&correlator=%5btimestamp";
    // ad tag URL, completed with recording data before playing
    String AdURL = "http://pubads.g.doubleclick.net/gampad/ads?sz=640x480&iu=/NETWORK_CODE/mobile_app_preroll_active&ciu_szs&impl=s&gdfp_req=1&env=vp&output=xml_vast2&unviewed_position_start=1&url=%5breferrer_url%5d&description_url=%5bdescription_url%5d&correlator=%5btimestamp";
    private String ava_web_url;
    /**
     * True from onPreExecute to onPostExecute of an HbbTvPushCommand. Clicks on the key pad are
     * ignored while it is set, so the pad sends one key at a time.
     */
    private boolean HbbTvPushCommandTaskIsWorking = false;
    VideoPlayerController mVideoPlayerController;
    VideoPlayerCustom mVideoPlayer;
    ViewGroup mAdUIContainer;
    DownloadAvaDetailsTask downloadAvaTask;
    AlertDialog.Builder alertbox;
    JSONObject ava_object;
    ProgressBar avaDetailsProgressBar;
    JSONParser jsonParser;
    /**
     * Mirrors the show_subtitles preference for subtitled video. The subtitle runnable only
     * updates captions while this is true.
     */
    boolean showSubtitles = false;
    /**
     * Argument key for the recording id; this key takes precedence over the serialized Ava
     * argument.
     */
    public static final String ARG_AVA_ID = "ava_id";

    // send the current recording to a selected remote playback route
    private final MediaRouter.Callback mMediaRouterCallback = new MediaRouter.Callback() {
        // Only routes that accept remote playback are used. When details and a non-empty URL
        // exist, the item is sent with its title. For MP3 the artwork and this fragment's
        // getCurrentPosition are sent as well, which is 0 when no native player exists. For video
        // the position is taken only while the content, not an ad, is playing; otherwise the route
        // starts at 0.
        @Override
        public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
            Log.d(TAG, "onRouteSelected: route=" + route);
            if (route.supportsControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)) {
                mRoute = route;
                mRemotePlaybackClient = new RemotePlaybackClient(getActivity(), mRoute);
                if (avaDetails != null && videoUrl != null && !videoUrl.equals("")) {
                    Log.d(TAG, "avaDetails.getTitle(): " + avaDetails.getTitle());
                    Log.d(TAG, "avaDetails.getThumbnail(): " + avaDetails.getThumbnail());
                    String mimeType = "video/mp4";
                    int position = 0;
                    Bundle metadata = new Bundle();
                    metadata.putString("android.media.metadata.TITLE", avaDetails.getTitle());
                    // MP3 is sent as audio/mp3 with artwork; every other media type goes out as
                    // video/mp4.
                    if (avaDetails.getAVmediaType().toUpperCase().equals("MP3")) {
                        mimeType = "audio/mp3";
                        metadata.putString("android.media.metadata.ARTWORK_URI", avaDetails.getThumbnail());
                        position = getCurrentPosition();
                    } else if (mVideoPlayer != null && mVideoPlayer.isPlaying()
                            && !mVideoPlayerController.mVideoPlayerWithAdPlayback.mIsAdDisplayed) {
                        position = mVideoPlayer.getCurrentPosition();
                    }
                    // Both callbacks only log, and nothing in this path pauses the local player.
                    mRemotePlaybackClient.play(Uri.parse(videoUrl), mimeType, metadata, position, null,
                            new RemotePlaybackClient.ItemActionCallback() {
                                @Override
                                public void onResult(Bundle data, String sessionId, MediaSessionStatus sessionStatus,
                                                     String itemId, MediaItemStatus itemStatus) {
                                    Log.d(TAG, "play: succeeded for item " + itemId);
                                }

                                @Override
                                public void onError(String error, int code, Bundle data) {
                                    Log.d(TAG, "play: failed - error:" + code + " - " + error);
                                }
                            });
                }
            }
        }

        // The previous route's client is released before the route is stored, so a later selection
        // builds a fresh RemotePlaybackClient.
        @Override
        public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route, int reason) {
            Log.d(TAG, "onRouteUnselected: route=" + route);
            if (route.supportsControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK)) {
                if (mRoute != null && mRemotePlaybackClient != null) {
                    mRemotePlaybackClient.release();
                    mRemotePlaybackClient = null;
                }
                mRoute = route;
            }
        }
    };


    /**
     * Reads the id, starts the download and finds the views that later steps need, then returns
     * before any data has arrived.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        myFragmentView = inflater.inflate(R.layout.ava_details, container, false);
        toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);

        // remote playback routes
        mMediaRouter = MediaRouter.getInstance(getActivity());
        // onStart, which runs after this method, registers discovery with this selector, and
        // onCreateOptionsMenu gives it to the route button.
        mSelector = new MediaRouteSelector.Builder().addControlCategory(MediaControlIntent.CATEGORY_REMOTE_PLAYBACK).build();

        Bundle args = getArguments();
        Ava ava = (Ava) args.getSerializable("ava");
        // An explicit id argument is used first; the serialized Ava only supplies the id when the
        // argument is missing or 0.
        if (args.containsKey(ARG_AVA_ID)) {
            AVA_ID = args.getInt(ARG_AVA_ID);
        } else
            Log.e(TAG, "no id!");

        markedRecording = args.getBoolean("markedRecording", false);

        if (AVA_ID == 0 && ava != null) {
            AVA_ID = ava.getId();
        }

        Log.d(TAG, "AVA ID: " + AVA_ID);

        // get progress bar
        avaDetailsProgressBar = (ProgressBar) myFragmentView.findViewById(R.id.ava_details_progress_bar);

        // get preferences
        settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Empty when nobody is logged in. It is sent as session_id in the download and mark
        // requests.
        userSession = settings.getString("userSession", "");


        // show progress while loading
        showDialog();

        /**
         * Handle situation when no AVA_ID was received
         */
        if (AVA_ID == 0) {
            // The progress bar was shown just above, so it is hidden again before the error block
            // replaces the content.
            hideDialog();
            show_error(getResources().getString(R.string.ava_error_download));
        }

        /**
         * Download details from server
         */
        else {
            Log.d(TAG, "parsing news, id: " + AVA_ID);
            jsonParser = new JSONParser(getActivity());
            // The task's onPostExecute runs on the main thread after this method has returned, so
            // the view fields assigned below are ready by the time showAvaDetails uses them.
            downloadAvaTask = new DownloadAvaDetailsTask();
            downloadAvaTask.execute(AVA_ID);
        }

        videoHolder = (FrameLayout) myFragmentView.findViewById(R.id.videoHolder);
        videoFrame = (FrameLayout) myFragmentView.findViewById(R.id.video_frame);
        videoBackgroundProgress = (ProgressBar) myFragmentView.findViewById(R.id.video_background_progress);
        hbbtvLayout = (RelativeLayout) myFragmentView.findViewById(R.id.hbbtv_layout);

        return myFragmentView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Prepares everything that does not need the view: menu, ringing receiver and stopping the
        // radio.
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");

        // enable fragment menu items
        setHasOptionsMenu(true);

        // pause playback when the phone rings
        ringingIntentReceiver = new BroadcastReceiver() {
            // The filter holds only the PHONE_STATE action and the state extra is not checked, so
            // any phone-state change pauses both the native audio player and the video controller,
            // whichever exists. controller.show() relies on controller being created together with
            // playerNative.
            public void onReceive(Context context, Intent mIntent) {
                Log.d(TAG, "Broadcast recieved - RINGING!");
                if (playerNative != null) {
                    pause();
                    controller.show();
                }
                if (mVideoPlayerController != null)
                    mVideoPlayerController.pause();
            }
        };

        // read phone permission
        hasReadPhonePermission = NavigationDrawer.PERMISSION_PHONE;

        // register Ringing Receiver
        if (hasReadPhonePermission)
            registerRingingReceiver();

        // stop playing RadioPlayer if it's active
        ActivityManager manager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
        // Looks through the running services for the radio player by class name and asks it to
        // stop with a broadcast, so the radio and this recording do not play together.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("si.elsaza.rtv.RadioPlayerServiceAkamai".equals(service.service.getClassName())) {
                Log.d(TAG, "Radio is playing");
                Intent stopIntent = new Intent();
                stopIntent.setAction("si.elsaza.rtv.stopService");
                getActivity().sendBroadcast(stopIntent);
            }
        }
    }

    @Override
    public void onStart() {
        // Route discovery runs only between onStart and onStop, which keeps the route list current
        // while the page is visible.
        mMediaRouter.addCallback(mSelector, mMediaRouterCallback,
                MediaRouter.CALLBACK_FLAG_REQUEST_DISCOVERY);
        super.onStart();
    }

    @Override
    public void onStop() {
        // Stops discovery and frees the remote client; onStart registers the callback again, and a
        // new selection creates a new client.
        mMediaRouter.removeCallback(mMediaRouterCallback);
        if (mRoute != null) {
            if (mRemotePlaybackClient != null) {
                mRemotePlaybackClient.release();
                mRemotePlaybackClient = null;
            }
        }
        super.onStop();
    }

    /**
     * Registers for the PHONE_STATE action, which reaches this receiver only when
     * hasReadPhonePermission allowed the call in onCreate.
     */
    private void registerRingingReceiver() {
        final IntentFilter theFilter = new IntentFilter();
        theFilter.addAction("android.intent.action.PHONE_STATE");
        getActivity().registerReceiver(this.ringingIntentReceiver, theFilter);
    }

    @Override
    public void onDestroy() {
        // The subtitle runnable reposts itself every 100 ms, so it has to be removed here or it
        // would keep running after the fragment is gone.
        if (subtitleDisplayHandler != null)
            subtitleDisplayHandler.removeCallbacks(subtitle);
        cancelAsyncTask();
        releaseMediaPlayer();
        // Unregisters under the same condition that registered the receiver in onCreate, so an
        // unregistered receiver is never passed in.
        if (hasReadPhonePermission && ringingIntentReceiver != null) {
            getActivity().unregisterReceiver(ringingIntentReceiver);
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Only the video controller is paused here; the MP3 player keeps playing while the
        // fragment is paused.
        if (mVideoPlayerController != null)
            mVideoPlayerController.pause();
        super.onPause();
    }

    @Override
    public void onResume() {
        try {
            // Resumes the video controller; any exception from it is logged rather than letting
            // onResume fail.
            if (mVideoPlayerController != null) {
                mVideoPlayerController.resume();
            }
        } catch (Exception e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
        super.onResume();
    }

    /**
     * The player is stopped only when it is playing, then reset and released. The field is set to
     * null so that the getters return defaults and surfaceCreated would start a new player.
     */
    private void releaseMediaPlayer() {
        if (playerNative != null) {
            if (playerNative.isPlaying())
                playerNative.stop();
            playerNative.reset();
            playerNative.release();
            playerNative = null;
        }
    }

    /**
     * Requires avaDetailsProgressBar, which onCreateView looks up before the first call.
     */
    private void showDialog() {
        avaDetailsProgressBar.setVisibility(View.VISIBLE);
    }

    private void hideDialog() {
        avaDetailsProgressBar.setVisibility(View.GONE);
    }

    /**
     * Runs on the main thread after each download. A null result shows the error block with retry.
     * The login popup returns before anything else is filled in. Otherwise the method fills in the
     * texts, icons and description, then starts the player that matches the media type and loads
     * the web fragment.
     */
    public void showAvaDetails() {

        if (avaDetails == null) {
            hideDialog();
            show_error(getResources().getString(R.string.ava_error_download));
            return;
        }

        hideDialog();

        // Show login popup
        if (avaDetails.getShowLoginPopup()) {
            // All three ways out of the popup (login, exit or cancel) finish the activity, so the
            // page is never filled in for this case.
            AlertDialog.Builder popup = new AlertDialog.Builder(getActivity());
            popup.setTitle(getResources().getString(R.string.loginPopupTitle));
            popup.setMessage(getResources().getString(R.string.loginPopupMessage));
            popup.setPositiveButton(getResources().getString(R.string.loginPopupLOGIN), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    // LOGIN
                    Intent log = new Intent(getActivity(), LoginActivity.class);
                    startActivity(log);
                    getActivity().finish();
                }
            });

            popup.setNegativeButton(getResources().getString(R.string.loginPopupEXIT), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    // EXIT
                    getActivity().finish();
                }
            });
            popup.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    getActivity().finish();
                }
            });
            popup.show();
            return;
        }

        ava_web_url = avaDetails.getLink();

        // share intent
        if (mShareActionProvider != null) {
            // The share provider exists only after onCreateOptionsMenu has run; when it has not
            // run yet, no share intent is set here.
            mShareActionProvider.setShareIntent(getDefaultShareIntent());
        }

        TextView tv;

        // Title
        tv = (TextView) myFragmentView.findViewById(R.id.title);
        tv.setText(Html.fromHtml(avaDetails.getTitle()));

        // Subtitle
        tv = (TextView) myFragmentView.findViewById(R.id.subtitle);
        tv.setText(Html.fromHtml(avaDetails.getSubTitle()));
        // INVISIBLE rather than GONE, so the subtitle line keeps its space in the layout when it
        // would only repeat the title.
        if (avaDetails.getSubTitle().equals(avaDetails.getTitle()))
            tv.setVisibility(View.INVISIBLE);

        // Time
        tv = (TextView) myFragmentView.findViewById(R.id.time);
        tv.setText(Html.fromHtml(avaDetails.getBroadcastDatePretty()));

        // Duration
        tv = (TextView) myFragmentView.findViewById(R.id.duration);
        // The duration is in seconds and is formatted by TimeHelper.secondsToPretty, like the
        // average view time below.
        tv.setText(getResources().getString(R.string.ava_duration) + TimeHelper.secondsToPretty(avaDetails.getDuration()));

        // Views
        final TextView tvViews = (TextView) myFragmentView.findViewById(R.id.views);
        tvViews.setText(getResources().getString(R.string.ava_views) + avaDetails.getViews());

        // ViewTime
        final TextView tvViewTime = (TextView) myFragmentView.findViewById(R.id.viewTime);
        tvViewTime.setText(getResources().getString(R.string.ava_viewTime) + TimeHelper.secondsToPretty(avaDetails.getViewTimeAverage()));

        // hide views and viewTime
        if (avaDetails.getViews() == 0) {
            tvViews.setVisibility(View.GONE);
            tvViewTime.setVisibility(View.GONE);
        }

        // favorites
        final ImageView favoritesImage = (ImageView) myFragmentView.findViewById(R.id.favorites_image);
        favoritesImage.setVisibility(View.VISIBLE);
        // select already marked recording
        if (markedRecording)
            favoritesImage.setImageResource(R.drawable.favorite_on);
        favoritesImage.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The session is read again on each click, so a login made after the page
                        // opened is picked up. Without a session the login screen opens and
                        // nothing is marked.
                        userSession = settings.getString("userSession", "");
                        if (!userSession.equals("")) {
                            MarkRecordingTask markRecording = new MarkRecordingTask();
                            markRecording.execute(avaDetails.getId());
                        } else {
                            Intent log = new Intent(getActivity(), LoginActivity.class);
                            startActivity(log);
                        }
                    }
                }
        );

        // Podcast link
        ImageView iv = (ImageView) myFragmentView.findViewById(R.id.podcast_image);
        // The podcast icon stays hidden unless a non-empty podcast link exists; clicking it opens
        // the link with ACTION_VIEW.
        if (!avaDetails.getPodcastLink().equals("")) {
            Log.d(TAG, "Podcast url: " + avaDetails.getPodcastLink());

            // set Podcast link
            iv.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent podcastLink = new Intent(Intent.ACTION_VIEW, Uri.parse(avaDetails.getPodcastLink()));
                            getActivity().startActivity(podcastLink);
                        }
                    }
            );
            iv.setVisibility(View.VISIBLE);
        }

        // subtitles
        final ImageView subtitled_image = (ImageView) myFragmentView.findViewById(R.id.subtitled_image);
        // The subtitle toggle appears only for non-MP3 recordings that are flagged as subtitled;
        // its starting state comes from the saved show_subtitles preference.
        if (!avaDetails.getAVmediaType().toUpperCase().equals("MP3")) {
            if (avaDetails.getSubtitled()) {
                showSubtitles = settings.getBoolean("show_subtitles", false);
                if (showSubtitles)
                    subtitled_image.setImageResource(R.drawable.subtitled_on);
                else
                    subtitled_image.setImageResource(R.drawable.subtitled_off);
                subtitled_image.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // Turning subtitles off also hides the caption view at once. The
                                // subtitle runnable only touches the view while showSubtitles is
                                // true, so it would otherwise leave the last caption on screen.
                                if (showSubtitles) {
                                    showSubtitles = false;
                                    settings.edit().putBoolean("show_subtitles", showSubtitles).apply();
                                    subtitled_image.setImageResource(R.drawable.subtitled_off);
                                    ((TextView) myFragmentView.findViewById(R.id.video_subtitles)).setVisibility(View.GONE);
                                } else {
                                    showSubtitles = true;
                                    settings.edit().putBoolean("show_subtitles", showSubtitles).apply();
                                    subtitled_image.setImageResource(R.drawable.subtitled_on);
                                }
                            }
                        }
                );
                subtitled_image.setVisibility(View.VISIBLE);
            } else {
                subtitled_image.setVisibility(View.GONE);
            }
        } else {
            subtitled_image.setVisibility(View.GONE);
        }


        // Description
        TextView avaData = (TextView) myFragmentView.findViewById(R.id.avaData);
        // Line breaks become <br /> before Html.fromHtml, which would otherwise fold them into
        // spaces. correctLinkPaths then rewrites relative links, and LinkMovementMethod makes them
        // clickable.
        avaData.setText(correctLinkPaths(Html.fromHtml(avaDetails.getDescription().replaceAll("(\r\n|\n)", "<br />"))));
        avaData.setMovementMethod(LinkMovementMethod.getInstance());

        // Video
        videoUrl = avaDetails.getAVfilename();
        if (!videoUrl.equals("")) {
            Log.d(TAG, "url:" + videoUrl);
            if (!avaDetails.getAVmediaType().toUpperCase().equals("MP3")) {
                // A recording opened in landscape goes to full screen at once, matching what
                // onConfigurationChanged does on later rotations.
                if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
                    toggleFullScreen(true);
                // The ad tag URL gets the recording, show and show type ids appended to AdURLor,
                // for example ids 5, 7 and 2 add "&ava_id=5&show_id=7&showtype_id=2".
                CONTENT_URL = videoUrl;

                // Complete URL for your Ad Server
                AdURL = AdURLor + "&ava_id=" + avaDetails.getId()
                        + "&show_id=" + avaDetails.getShowId()
                        + "&showtype_id=" + avaDetails.getShowTypeId();

                // Initiate video player, start playing video and fit it into screen
                mVideoPlayer = (VideoPlayerCustom) myFragmentView.findViewById(R.id.videoPlayerCustom);
                mAdUIContainer = (ViewGroup) myFragmentView.findViewById(R.id.videoPlayerWithAdPlayback);

                // The controller receives the player view, the ad container, the ad tag URL and
                // the spinner. The content URL is set before play is called.
                mVideoPlayerController = new VideoPlayerController(getActivity(), mVideoPlayer, mAdUIContainer, AdURL, videoBackgroundProgress);
                mVideoPlayerController.setContentVideo(videoUrl);
                mVideoPlayerController.play();
                fitVideoIntoScreen();

                // apply subtitle size
                if (avaDetails.getSubtitled()) {
                    TextView video_subtitles = (TextView) myFragmentView.findViewById(R.id.video_subtitles);
                    // The saved index picks a dimension, which getDimension returns in pixels;
                    // dividing by scaledDensity turns it back into sp for setTextSize. For
                    // example, 54 px at scaledDensity 3 gives 18 sp. Other indexes keep the
                    // layout's size.
                    switch (settings.getInt("settings_ava_subtitle_size", 0)) {
                        case 0:
                            video_subtitles.setTextSize(getActivity().getResources().getDimension(R.dimen.subtitles_0) / getResources().getDisplayMetrics().scaledDensity);
                            break;
                        case 1:
                            video_subtitles.setTextSize(getActivity().getResources().getDimension(R.dimen.subtitles_1) / getResources().getDisplayMetrics().scaledDensity);
                            break;
                        case 2:
                            video_subtitles.setTextSize(getActivity().getResources().getDimension(R.dimen.subtitles_2) / getResources().getDisplayMetrics().scaledDensity);
                            break;
                        default:
                            break;
                    }

                    // add subtitles
                    subtitleDisplayHandler = new Handler();
                    Log.d(TAG, "getSubtitles");
                    // The handler created just above must exist before the task starts, because
                    // the task posts the display loop to it once loading succeeds.
                    subtitleURL = avaDetails.getSubtitleFile();
                    subtitleTask = new SubtitleAsyncTask();
                    subtitleTask.execute();
                }

            } else {
                // when playing MP3
                videoHolder.setVisibility(View.GONE);
                videoFrame.setVisibility(View.VISIBLE);
                fitVideoIntoScreen();

                // MediaPlayer
                videoSurface = (SurfaceView) myFragmentView.findViewById(R.id.video);
                // For MP3 the SurfaceView only shows artwork and takes touches. Playback starts in
                // surfaceCreated once the surface exists.
                mHolder = videoSurface.getHolder();
                mHolder.addCallback(this);

                // The thumbnail URL travels in the view's tag, where DownloadImageTask reads it.
                // The "audio" argument sets plain artwork with no play overlay.
                videoSurface.setTag(avaDetails.getThumbnail());
                // set media playing image
                new DownloadImageTask().execute("audio");
            }
        }


        // Web fragment ava spremljanje
        final WebView fragment = (WebView) myFragmentView.findViewById(R.id.webFragmentAva);
        // JavaScript is enabled for the embedded page, which loads the recording link with
        // "?_=pixel" appended.
        fragment.getSettings().setJavaScriptEnabled(true);
        fragment.loadUrl(ava_web_url + "?_=pixel");

        Log.d(TAG, "STATISTIKA: " + ava_web_url + "?_=pixel");
    }


    /**
     * Runs on the main thread every SUBTITLE_DISPLAY_CHECK ms. It updates captions only while the
     * video content, not an ad, is playing, the captions are loaded and the user wants subtitles.
     * It keeps rescheduling itself in every case until onDestroy removes it.
     */
    private Runnable subtitle = new Runnable() {
        @Override
        public void run() {

            if (mVideoPlayer != null && areSubsLoaded && mVideoPlayer.isPlaying() &&
                    !mVideoPlayerController.mVideoPlayerWithAdPlayback.mIsAdDisplayed && showSubtitles) {

                int time = mVideoPlayer.getCurrentPosition();

                // Every caption is checked against the position in milliseconds. One whose window
                // contains the position is shown, and one that has already ended hides the view.
                // For example, at 5000 ms a caption from 4000 to 6000 is shown.
                for (Caption sub : subtitles) {
                    if (time >= sub.start.getMilliseconds() && time <= sub.end.getMilliseconds()) {
                        onTimedText(sub);
                        Log.d(TAG, "SUB1: " + sub.start.getMilliseconds() + " time: " + time);
                    } else if (time > sub.end.getMilliseconds()) {
                        onTimedText(null);
                    }
                }
            }

            subtitleDisplayHandler.postDelayed(this, SUBTITLE_DISPLAY_CHECK);
        }
    };


    /**
     * A null caption hides the view; otherwise the caption's content is rendered as HTML.
     */
    public void onTimedText(Caption text) {
        TextView tv = (TextView) myFragmentView.findViewById(R.id.video_subtitles);
        // Raises the caption view above its siblings, such as the video, before its text is
        // changed.
        tv.bringToFront();

        if (text == null) {
            tv.setVisibility(View.INVISIBLE);
            return;
        }

        Log.d(TAG, "SUB2: " + text.content);
        tv.setText(Html.fromHtml(text.content));
        tv.setVisibility(View.VISIBLE);
    }


    /**
     * Returns early without a URL, which also keeps avaDetails from being read before the
     * download. Video with known dimensions sizes videoHolder to the screen width. A portrait
     * video gets a 16:9 box and other video keeps its own ratio. Anything else, MP3 included,
     * sizes the SurfaceView to 16:9.
     */
    private void fitVideoIntoScreen() {
        if (videoUrl == null)
            return;
        if (videoUrl.equals(""))
            return;
        Log.d(TAG, "fitVideoIntoScreen");
        // fit into screen
        SurfaceView v = (SurfaceView) myFragmentView.findViewById(R.id.video);
        int orientation = getScreenOrientation();
        int screenHeight;
        int screenWidth;
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        screenHeight = metrics.heightPixels;
        screenWidth = metrics.widthPixels;
        Log.d(TAG, "ABC screenHeight:" + screenHeight);
        Log.d(TAG, "ABC screenWidth:" + screenWidth);

        // Get ActionBar height
        TypedValue tv = new TypedValue();
        int actionBarHeight = 0;
        if (toolbar != null)
            actionBarHeight = toolbar.getHeight();

        if (!isFullScreen) {
            getStatusBarHeight();
        }

        Log.d(TAG, "ABC action bar height: " + actionBarHeight);
        Log.d(TAG, "ABC avaDetails.getMediaType(): " + avaDetails.getAVmediaType());

        // Needs both dimensions to be non-zero; zero dimensions or exactly "MP3" send the call to
        // the 16:9 surface branch.
        if (avaDetails.getAVwidth() != 0 && avaDetails.getAVheight() != 0 && !avaDetails.getAVmediaType().equals("MP3")) {
            ViewGroup.LayoutParams params = videoHolder.getLayoutParams();
            int videoWidth = avaDetails.getAVwidth();
            int videoHeight = avaDetails.getAVheight();
            Log.d(TAG, "ABC AVwidth:" + videoWidth);
            Log.d(TAG, "ABC AVheight:" + videoHeight);

            int rootWidth = videoWidth;
            int rootHeight = 9;

            if (avaDetails.getAVwidth() < avaDetails.getAVheight()) {
                // portrait video is shown in a 16:9 box
                rootWidth = 16;
            } else {
                // keep the video's own aspect ratio
                rootHeight = videoHeight;
            }

            // Fit Width only
            params.width = screenWidth;
            // The width is the screen width and the height is scaled with integer division. A
            // 1280x720 video on a 1080-pixel screen gives 1080*720/1280 = 607. A 720x1280 portrait
            // video gives 1080*9/16 = 607.
            params.height = params.width * rootHeight / rootWidth;

            videoHolder.setLayoutParams(params);
            Log.d(TAG, "ABC fitVideoIntoScreen - screen size: " + params.width + "/" + params.height);


        } else {
            // fit video surface into screen
            ViewGroup.LayoutParams params = v.getLayoutParams();

            // Fit Width only
            params.width = screenWidth;
            // The same 16:9 rule, for example 1080 pixels wide gives 607 high.
            params.height = params.width * 9 / 16;

            v.setLayoutParams(params);
            Log.d(TAG, "fitAudioIntoScreen - screen size: " + params.width + "/" + params.height);
        }
    }


    /**
     * Returns 0 when the platform has no status_bar_height dimension.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Compares the display's width and height: equal gives square, a narrower width gives
     * portrait, anything else landscape.
     */
    private int getScreenOrientation() {
        Display getOrient = getActivity().getWindowManager().getDefaultDisplay();
        int orientation;
        if (getOrient.getWidth() == getOrient.getHeight()) {
            orientation = Configuration.ORIENTATION_SQUARE;
        } else
            orientation = getOrient.getWidth() < getOrient.getHeight() ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
        return orientation;
    }

    /**
     * Re-fits the video area on each rotation. Only the video player, not the MP3 player, switches
     * to full screen in landscape and back in portrait.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            fitVideoIntoScreen();
            if (mVideoPlayerController != null)
                toggleFullScreen(true);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            fitVideoIntoScreen();
            if (mVideoPlayerController != null)
                toggleFullScreen(false);
        }
    }

    /**
     * Rewrites every link that does not start with "http" (which also covers https) to the app's
     * own "si.elsaza.rtv:" scheme. All URLSpans are removed and set again over the same range with
     * the same flags, and other spans are left alone. s must really be Spannable, as the result of
     * Html.fromHtml is, or the casts throw.
     */
    public Spanned correctLinkPaths(Spanned s) {
        // Spans of every type are collected, but only URLSpans are replaced.
        Object[] spans = s.getSpans(0, s.length(), Object.class);
        for (Object span : spans) {
            int end = s.getSpanEnd(span);
            int start = s.getSpanStart(span);
            int flags = s.getSpanFlags(span);

            // Replace system path with custom path
            if (span instanceof URLSpan) {
                URLSpan urlSpan = (URLSpan) span;
                // Check for all links starting with http and ignore them
                if (!urlSpan.getURL().startsWith("http")) {
                    // A link starting with ":/" loses its colon, so ":/x" becomes "/x".
                    String originalURL = urlSpan.getURL();
                    Log.d(TAG, "url: " + originalURL);

                    // add top domain to all non http:// urls
                    if (originalURL.startsWith(":/"))
                        originalURL = originalURL.substring(1);
                    // A single-slash path gets a second slash, so "/oddaja/1" becomes
                    // "//oddaja/1". A path that already starts with "//" is left as it is.
                    if (originalURL.startsWith("/") && !originalURL.startsWith("//"))
                        originalURL = "/" + originalURL;
                    // "///x" gets no extra slash because it starts with "//", and is cut to "//x"
                    // here.
                    if (originalURL.contains("///")) {
                        originalURL = originalURL.replace("///", "//");
                        Log.d(TAG, "url replaced: " + originalURL);
                    }
                    // Any other scheme is prefixed too, so "mailto:a" becomes
                    // "si.elsaza.rtv:mailto:a".
                    urlSpan = new URLSpan("si.elsaza.rtv:" + originalURL);
                    Log.d(TAG, "corrected url: " + "si.elsaza.rtv:" + originalURL);
                }
                ((Spannable) s).removeSpan(span);
                ((Spannable) s).setSpan(urlSpan, start, end, flags);
            }
        }
        return s;
    }

    /**
     * Cancels running tasks, blanks the detail texts and adds an error block with a retry button
     * under ava_error_layout.
     */
    private void show_error(final String error) {
        cancelAsyncTask();

        // Looked up here because show_error can run from onCreateView when the id is 0, before the
        // field is assigned.
        if (videoBackgroundProgress == null)
            videoBackgroundProgress = (ProgressBar) myFragmentView.findViewById(R.id.video_background_progress);

        videoBackgroundProgress.setVisibility(View.GONE);

        TextView tv;

        // Title
        tv = (TextView) myFragmentView.findViewById(R.id.title);
        tv.setText("");

        // Subtitle
        tv = (TextView) myFragmentView.findViewById(R.id.subtitle);
        tv.setText("");

        // Time
        tv = (TextView) myFragmentView.findViewById(R.id.time);
        tv.setText("");

        // Duration
        tv = (TextView) myFragmentView.findViewById(R.id.duration);
        tv.setText("");

        // Data
        final TextView data = (TextView) myFragmentView.findViewById(R.id.avaData);
        data.setText("");

        // Error links
        final LinearLayout newsErrorLayout = (LinearLayout) myFragmentView.findViewById(R.id.ava_error_layout);
        // Inflated without a parent and added at the end, after its title and button are set.
        final LinearLayout errorLayout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.ava_error, null);

        // ErrorTitle
        tv = (TextView) errorLayout.findViewById(R.id.ava_error_title);
        tv.setText(error);

        // Retry button
        Button button = (Button) errorLayout.findViewById(R.id.ava_error_button);
        button.setText(getResources().getString(R.string.ava_error_download_retry));
        button.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Clears the current error block first, so a failing retry leaves only the
                        // block it adds itself.
                        newsErrorLayout.removeAllViews();
                        showDialog();
                        if (AVA_ID == 0) {
                            hideDialog();
                            show_error(getResources().getString(R.string.ava_error_download));
                        } else {
                            jsonParser = new JSONParser(getActivity());
                            downloadAvaTask = new DownloadAvaDetailsTask();
                            downloadAvaTask.execute(AVA_ID);
                        }
                    }
                }
        );

        // Each call adds one block; only the retry button removes blocks.
        newsErrorLayout.addView(errorLayout);
    }

    /**
     * Only unfinished tasks are cancelled; cancel(true) also interrupts a download that is in
     * progress.
     */
    private void cancelAsyncTask() {
        if (downloadAvaTask != null && (downloadAvaTask.getStatus() != AsyncTask.Status.FINISHED))
            downloadAvaTask.cancel(true);

        if (subtitleTask != null && (subtitleTask.getStatus() != AsyncTask.Status.FINISHED))
            subtitleTask.cancel(true);
    }

    /**
     * Returns true only when an active network exists and is both connected and available; the
     * type of network is not checked.
     */
    public boolean checkConn() {
        ConnectivityManager connManager = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getActiveNetworkInfo();
        if (mWifi == null) {
            return false;
        } else if (!mWifi.isConnected()) {
            return false;
        } else if (!mWifi.isAvailable()) {
            return false;
        }
        return true;
    }


    /**
     * Downloads the recording JSON by id with the current session, then parses it and shows it on
     * the main thread.
     */
    private class DownloadAvaDetailsTask extends AsyncTask<Integer, Void, JSONObject> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d(TAG, "DownloadNewsDetailsTask START");
        }

        @Override
        protected JSONObject doInBackground(Integer... id) {
            // Uses the userSession read in onCreateView, so an empty session sends an empty
            // session_id.
            final String url_ava = "https://api.media.example/ava/getRecording/" + id[0] + "?client_id=YOUR_CLIENT_ID&session_id=" + userSession;
            return jsonParser.getJSONfromURL(url_ava);
        }

        @Override
        protected void onPostExecute(JSONObject ava) {
            Log.d(TAG, "DownloadNewsTask END");
            // Parsing runs on the main thread here. If it yields null, showAvaDetails shows the
            // error block with retry.
            ava_object = ava;
            avaDetails = jsonParser.parseJSONavaDetails(ava_object);

            // show details
            showAvaDetails();
        }
    }

    /**
     * Toggles the favorite mark on the server. The Boolean result decides whether the icon shows
     * as on or off.
     */
    private class MarkRecordingTask extends AsyncTask<Integer, Void, Boolean> {

        String errorMsg = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d(TAG, "MarkRecordingTask START");
        }

        @Override
        protected Boolean doInBackground(Integer... id) {
            // Stays false when the request or parsing throws; errorMsg then records the message.
            Boolean result = false;
            errorMsg = "";
            final String url_markRecording = "https://api.media.example/ava/markRecording/" + id[0] + "?&client_id=YOUR_CLIENT_ID&session_id=" + userSession;
            JSONObject markRecording = jsonParser.getJSONfromURL(url_markRecording);
            try {
                result = jsonParser.parseJSONmarkRecording(markRecording);
            } catch (Exception e) {
                Log.e(TAG, "MarkRecordingTask error: " + e.getMessage());
                errorMsg = e.getMessage();
            }

            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // A recorded error wins over the result and only shows a toast, leaving the icon
            // unchanged.
            if (!errorMsg.equals("")) {
                Toast toast = Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.markRecordingError), Toast.LENGTH_LONG);
                toast.show();
            } else if (result) {
                ImageView iv = (ImageView) myFragmentView.findViewById(R.id.favorites_image);
                iv.setImageResource(R.drawable.favorite_on);
                Toast toast = Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.markRecordingTrue), Toast.LENGTH_LONG);
                toast.show();
            } else if (!result) {
                ImageView iv = (ImageView) myFragmentView.findViewById(R.id.favorites_image);
                iv.setImageResource(R.drawable.favorite_off);
                Toast toast = Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.markRecordingFalse), Toast.LENGTH_LONG);
                toast.show();
            }
        }
    }

    /**
     * Plain text with the recording link followed by a fixed description.
     */
    public Intent getDefaultShareIntent() {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, ava_web_url + " \n\nMedia 4D - Spletni arhiv najboljših oddaj Example Media. Najboljše, ves čas!");
        shareIntent.setType("text/plain");
        return shareIntent;
    }


    /**
     * Inflates the menu, keeps the share provider for showAvaDetails, shows the HbbTV item only
     * when HbbTV_isActive is set, and gives the route button the selector built in onCreateView.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.activity_ava_details, menu);

        // share intent
        MenuItem menuItem = menu.findItem(R.id.menu_share);
        mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(menuItem);

        // hide/show hbbtv
        MenuItem HbbTV_menu_item = menu.findItem(R.id.menu_hbbtv_connect);
        if (settings.getBoolean("HbbTV_isActive", false))
            HbbTV_menu_item.setVisible(true);
        else
            HbbTV_menu_item.setVisible(false);

        // media route button
        MediaRouteActionProvider mediaRouteActionProvider =
                (MediaRouteActionProvider) MenuItemCompat.getActionProvider(
                        menu.findItem(R.id.media_route_menu_item));
        // Set the MediaRouteActionProvider selector for device discovery.
        mediaRouteActionProvider.setRouteSelector(mSelector);
    }

    /**
     * Offers the three sizes with the saved index preselected. A choice is saved and applied to
     * the caption view at once, using the same index-to-dimension mapping as showAvaDetails.
     */
    private void getSubtitleSize() {

        CharSequence colors[] = new CharSequence[]{getActivity().getResources().getString(R.string.menu_subtitle_size_0), getActivity().getResources().getString(R.string.menu_subtitle_size_1), getActivity().getResources().getString(R.string.menu_subtitle_size_2)};
        int currentSubtitleSettings = settings.getInt("settings_ava_subtitle_size", 0);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getActivity().getResources().getString(R.string.menu_subtitle_size));
        builder.setSingleChoiceItems(colors, currentSubtitleSettings, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The 'which' argument contains the index position of the selected item

                TextView video_subtitles = (TextView) myFragmentView.findViewById(R.id.video_subtitles);
                switch (which) {
                    case 0:
                        // commit writes the index before the dialog closes, so the next
                        // showAvaDetails applies the same size.
                        settings.edit().putInt("settings_ava_subtitle_size", 0).commit();
                        video_subtitles.setTextSize(getActivity().getResources().getDimension(R.dimen.subtitles_0) / getResources().getDisplayMetrics().scaledDensity);
                        break;
                    case 1:
                        settings.edit().putInt("settings_ava_subtitle_size", 1).commit();
                        video_subtitles.setTextSize(getActivity().getResources().getDimension(R.dimen.subtitles_1) / getResources().getDisplayMetrics().scaledDensity);
                        break;
                    case 2:
                        settings.edit().putInt("settings_ava_subtitle_size", 2).commit();
                        video_subtitles.setTextSize(getActivity().getResources().getDimension(R.dimen.subtitles_2) / getResources().getDisplayMetrics().scaledDensity);
                        break;
                    default:
                        break;
                }

                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case android.R.id.home: {
                getActivity().finish();
                return true;
            }
            case R.id.menu_exit: {
                getActivity().finish();
                return true;
            }
            case R.id.menu_hbbtv_connect: {
                // send the recording and current position to the paired TV
                int ava_time_seconds = 0;
                // check if video is playing!
                if (mVideoPlayer != null && mVideoPlayer.isPlaying() && !mVideoPlayerController.mVideoPlayerWithAdPlayback.mIsAdDisplayed)
                    ava_time_seconds = mVideoPlayer.getCurrentPosition() / 1000;

                // The position is sent in whole seconds, for example 125400 ms becomes "125", or 0
                // when nothing but the content is playing.
                new HbbTvPushCommand().execute("video", Integer.toString(AVA_ID), Integer.toString(ava_time_seconds));
                return true;
            }
            case R.id.menu_settings: {
                Intent prefs = new Intent(getActivity(), PreferencesActivity.class);
                startActivity(prefs);
                return true;
            }
            case R.id.menu_subtitle_size: {
                getSubtitleSize();
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Wires the close button and the 13 keys of the freshly inflated HbbTV key pad. Each key sends
     * its key name as a "key" command. Keys must be wired again after each inflation because the
     * old views are removed.
     */
    private void hbbTvKeyboardListener() {
        final ImageView closeHbbTVImage = (ImageView) myFragmentView.findViewById(R.id.hbbtv_keyboard_close);
        final ImageView hbbtv_keyboard_1 = (ImageView) myFragmentView.findViewById(R.id.hbbtv_keyboard_1);
        final ImageView hbbtv_keyboard_2 = (ImageView) myFragmentView.findViewById(R.id.hbbtv_keyboard_2);
        final ImageView hbbtv_keyboard_3 = (ImageView) myFragmentView.findViewById(R.id.hbbtv_keyboard_3);
        final ImageView hbbtv_keyboard_4 = (ImageView) myFragmentView.findViewById(R.id.hbbtv_keyboard_4);
        final ImageView hbbtv_keyboard_5 = (ImageView) myFragmentView.findViewById(R.id.hbbtv_keyboard_5);
        final ImageView hbbtv_keyboard_6 = (ImageView) myFragmentView.findViewById(R.id.hbbtv_keyboard_6);
        final ImageView hbbtv_keyboard_7 = (ImageView) myFragmentView.findViewById(R.id.hbbtv_keyboard_7);
        final ImageView hbbtv_keyboard_8 = (ImageView) myFragmentView.findViewById(R.id.hbbtv_keyboard_8);
        final ImageView hbbtv_keyboard_9 = (ImageView) myFragmentView.findViewById(R.id.hbbtv_keyboard_9);
        final ImageView hbbtv_keyboard_10 = (ImageView) myFragmentView.findViewById(R.id.hbbtv_keyboard_10);
        final ImageView hbbtv_keyboard_11 = (ImageView) myFragmentView.findViewById(R.id.hbbtv_keyboard_11);
        final ImageView hbbtv_keyboard_12 = (ImageView) myFragmentView.findViewById(R.id.hbbtv_keyboard_12);
        final ImageView hbbtv_keyboard_13 = (ImageView) myFragmentView.findViewById(R.id.hbbtv_keyboard_13);

        // Closing only hides the pad; it stays paired and is replaced on the next "video" command.
        closeHbbTVImage.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        hbbtvLayout.setVisibility(View.GONE);
                    }
                }
        );

        hbbtv_keyboard_1.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!HbbTvPushCommandTaskIsWorking)
                            new HbbTvPushCommand().execute("key", "VK_STOP");
                    }
                }
        );

        hbbtv_keyboard_2.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!HbbTvPushCommandTaskIsWorking)
                            new HbbTvPushCommand().execute("key", "VK_UP");
                    }
                }
        );

        hbbtv_keyboard_3.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!HbbTvPushCommandTaskIsWorking)
                            new HbbTvPushCommand().execute("key", "VK_PLAY");
                    }
                }
        );

        hbbtv_keyboard_4.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!HbbTvPushCommandTaskIsWorking)
                            new HbbTvPushCommand().execute("key", "VK_LEFT");
                    }
                }
        );

        hbbtv_keyboard_5.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!HbbTvPushCommandTaskIsWorking)
                            new HbbTvPushCommand().execute("key", "VK_ENTER");
                    }
                }
        );

        hbbtv_keyboard_6.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!HbbTvPushCommandTaskIsWorking)
                            new HbbTvPushCommand().execute("key", "VK_RIGHT");
                    }
                }
        );

        hbbtv_keyboard_7.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!HbbTvPushCommandTaskIsWorking)
                            new HbbTvPushCommand().execute("key", "VK_REWIND");
                    }
                }
        );

        hbbtv_keyboard_8.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!HbbTvPushCommandTaskIsWorking)
                            new HbbTvPushCommand().execute("key", "VK_DOWN");
                    }
                }
        );

        hbbtv_keyboard_9.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!HbbTvPushCommandTaskIsWorking)
                            new HbbTvPushCommand().execute("key", "VK_FAST_FWD");
                    }
                }
        );

        hbbtv_keyboard_10.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!HbbTvPushCommandTaskIsWorking)
                            new HbbTvPushCommand().execute("key", "VK_RED");
                    }
                }
        );

        hbbtv_keyboard_11.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!HbbTvPushCommandTaskIsWorking)
                            new HbbTvPushCommand().execute("key", "VK_GREEN");
                    }
                }
        );

        hbbtv_keyboard_12.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!HbbTvPushCommandTaskIsWorking)
                            new HbbTvPushCommand().execute("key", "VK_YELLOW");
                    }
                }
        );

        hbbtv_keyboard_13.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!HbbTvPushCommandTaskIsWorking)
                            new HbbTvPushCommand().execute("key", "VK_BLUE");
                    }
                }
        );
    }

    /**
     * Pushes one command to the paired TV. The result is 1 for "video", 2 for a key and 0 when
     * there is no Phone_ID. Only 1 opens the key pad.
     */
    private class HbbTvPushCommand extends AsyncTask<String, Void, Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            Log.d(TAG, "HbbTvPushCommand START");
            HbbTvPushCommandTaskIsWorking = true;
        }

        @Override
        protected Integer doInBackground(String... command) {
            int showType = 0;
            final String hbbtvClientID = getActivity().getResources().getString(R.string.hbbtv_client_id);
            final String phoneID = settings.getString("Phone_ID", "");
            final String tvID = settings.getString("TV_ID", "");

            // Without a paired Phone_ID nothing is sent and 0 is returned, so no key pad appears.
            if (!phoneID.equals("")) {
                String url_hbbtvPushCommand = "";
                // show simple videoPlayer (just click play)
                if (command[0].equals("video")) {
                    // A "video" command carries the recording id and the start second as
                    // command_value and command_time; key commands carry only the key name.
                    url_hbbtvPushCommand = "https://hbbtv.media.example/index.php/api_remote/api_pushPairedDeviceCommand?client_id=" + hbbtvClientID + "&Phone_ID=" + phoneID + "&TV_ID=" + tvID + "&command_type=" + command[0] + "&command_value=" + command[1] + "&command_time=" + command[2];
                    showType = 1;
                }
                // show keyboard
                else {
                    url_hbbtvPushCommand = "https://hbbtv.media.example/index.php/api_remote/api_pushPairedDeviceCommand?client_id=" + hbbtvClientID + "&Phone_ID=" + phoneID + "&TV_ID=" + tvID + "&command_type=" + command[0] + "&command_value=" + command[1];
                    showType = 2;
                }
                // The server's reply is not inspected; the command type alone decides what the UI
                // does next.
                jsonParser.getJSONfromURL(url_hbbtvPushCommand);
            }
            return showType;
        }

        @Override
        protected void onPostExecute(Integer showType) {
            HbbTvPushCommandTaskIsWorking = false;
            // The flag is cleared before the pad is rebuilt, so the new keys respond at once.
            if (showType == 1) {
                LinearLayout hbbtvKeyboard = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.hbbtv_keyboard, null);
                // one keyboard, however often the recording is sent
                hbbtvLayout.removeAllViews();
                hbbtvLayout.addView(hbbtvKeyboard);
                hbbtvLayout.setVisibility(View.VISIBLE);
                hbbTvKeyboardListener();
            }
        }
    }

    /**
     * The MP3 SurfaceView. DownloadImageTask also reads the thumbnail URL from its tag.
     */
    SurfaceView videoSurface;

    @Override
    public void surfaceChanged(SurfaceHolder surfaceholder, int i, int j, int k) {
        Log.d(TAG, "surfaceChanged");
    }


    /**
     * The first surface starts the player. A surface created again while a player exists only gets
     * attached to it again, and playback continues.
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        if (playerNative != null) {
            Log.d(TAG, "surfaceCreated... resume.");
            playerNative.setDisplay(holder);
            controller.show();
        } else {
            startPlaying();
        }
    }

    /**
     * Creates the player and controller and starts async preparation; onPrepared starts playback.
     * Failures in either step are only logged, not rethrown.
     */
    public void startPlaying() {
        Log.d(TAG, "startPlaying: " + videoUrl);

        playerNative = new MediaPlayer();
        try {
            if (avaDetails.getAVmediaType().toUpperCase().equals("MP3"))
                playerNative.setAudioStreamType(AudioManager.STREAM_MUSIC);
            playerNative.setDataSource(videoUrl);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            Log.e(TAG, "IllegalArgumentException: " + e.getMessage());
        } catch (SecurityException e) {
            e.printStackTrace();
            Log.e(TAG, "SecurityException: " + e.getMessage());
        } catch (IllegalStateException e) {
            e.printStackTrace();
            Log.e(TAG, "IllegalStateException: " + e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            Log.e(TAG, "IOException: " + e.getMessage());
        }
        controller = new MediaController(getActivity());

        try {
            playerNative.setDisplay(mHolder);
            playerNative.setOnPreparedListener(this);
            playerNative.setOnVideoSizeChangedListener(this);
            playerNative.setOnErrorListener(this);
            // Prepares without blocking the main thread; onPrepared or onError follows.
            playerNative.prepareAsync();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            Log.e(TAG, "IllegalArgumentException: " + e.getMessage());
        } catch (SecurityException e) {
            e.printStackTrace();
            Log.e(TAG, "SecurityException: " + e.getMessage());
        } catch (IllegalStateException e) {
            e.printStackTrace();
            Log.e(TAG, "IllegalStateException: " + e.getMessage());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceholder) {
        Log.d(TAG, "surfaceDestroyed");
    }

    /**
     * Hooks the controller to this fragment's MediaPlayerControl methods, anchors it to
     * video_frame, hides the spinner, starts playback and lets touches on the surface toggle the
     * controller.
     */
    @Override
    public void onPrepared(MediaPlayer mediaplayer) {
        Log.d(TAG, "MediaPlayer prepared");
        Log.d(TAG, "Duration: " + mediaplayer.getDuration());
        controller.setMediaPlayer(this);
        controller.setAnchorView((FrameLayout) myFragmentView.findViewById(R.id.video_frame));
        LinearLayout videoBackground = (LinearLayout) myFragmentView.findViewById(R.id.video_background);
        videoBackgroundProgress.setVisibility(View.GONE);

        // realign progress bar for audio play
        if (avaDetails.getAVmediaType().toUpperCase().equals("MP3")) {
            RelativeLayout.LayoutParams lllp = (RelativeLayout.LayoutParams) videoBackground.getLayoutParams();
            // A value of 0 removes the centre rule and 1 sets horizontal centring, so for MP3 the
            // background moves from the middle to the top centre.
            lllp.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
            lllp.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
            videoBackground.setLayoutParams(lllp);
        }

        mediaplayer.setScreenOnWhilePlaying(true);
        controller.show();
        playerNative.start();
        videoSurface.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (controller.isShown())
                    controller.hide();
                else
                    controller.show();
                // Returning false leaves the touch unconsumed after the controller has been
                // toggled.
                return false;
            }
        });
    }


    /**
     * Together with getDuration and isPlaying, this reports defaults (0 or false) while no native
     * player exists.
     */
    @Override
    public int getCurrentPosition() {
        if (playerNative != null)
            return playerNative.getCurrentPosition();
        return 0;
    }

    @Override
    public int getDuration() {
        if (playerNative != null)
            return playerNative.getDuration();
        return 0;
    }

    @Override
    public boolean isPlaying() {
        if (playerNative != null)
            return playerNative.isPlaying();
        return false;
    }

    /**
     * Requires playerNative. The controller calls this only after onPrepared has wired it up, and
     * the ringing receiver checks for null first; seekTo and start rely on the same rule.
     */
    @Override
    public void pause() {
        playerNative.pause();
    }

    @Override
    public void seekTo(int i) {
        playerNative.seekTo(i);
    }

    @Override
    public void start() {
        playerNative.start();
    }

    /**
     * All three methods return true, so the controller shows pause and both seek buttons.
     */
    @Override
    public boolean canPause() {
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    /**
     * Always 0, so the buffered part of the controller's seek bar stays empty.
     */
    @Override
    public int getBufferPercentage() {
        return 0;
    }

    @Override
    public int getAudioSessionId() {
        return 0;
    }


    @Override
    public void onFullscreen(boolean isFullscreen) {
    }

    /**
     * Switches between the normal page and a black full-screen video: toolbar, details, status bar
     * and centring of the scroll view.
     */
    public void toggleFullScreen(boolean isFullscreen) {
        Log.d(TAG, "toggleFullScreen");
        LinearLayout ava_details_without_video_container = (LinearLayout) myFragmentView.findViewById(R.id.ava_details_without_video_container);
        ScrollView scrollView = (ScrollView) myFragmentView.findViewById(R.id.scroll_view_ava_details);
        RelativeLayout.LayoutParams rp = (RelativeLayout.LayoutParams) scrollView.getLayoutParams();
        RelativeLayout ava_details_layout = (RelativeLayout) myFragmentView.findViewById(R.id.ava_details_layout);
        if (!isFullscreen) {
            // Show toolbar & underneath content
            isFullScreen = false;
            toolbar.setVisibility(View.VISIBLE);
            ava_details_without_video_container.setVisibility(View.VISIBLE);
            // isFullScreen is set before this call because fitVideoIntoScreen reads it.
            fitVideoIntoScreen();

            // A value of 0 removes the centring rule; the full-screen branch sets it with 1.
            rp.addRule(RelativeLayout.CENTER_IN_PARENT, 0);
            scrollView.setLayoutParams(rp);

            // UNHIDE THE STATUS BAR
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            // ava_details_layout color to white
            ava_details_layout.setBackgroundColor(getResources().getColor(R.color.white));
        } else {
            // Hide toolbar & underneath content
            isFullScreen = true;
            toolbar.setVisibility(View.GONE);
            ava_details_without_video_container.setVisibility(View.GONE);
            fitVideoIntoScreen();

            rp.addRule(RelativeLayout.CENTER_IN_PARENT, 1);
            scrollView.setLayoutParams(rp);

            // HIDE THE STATUS BAR
            getActivity().getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

            // ava_details_layout color to black
            ava_details_layout.setBackgroundColor(getResources().getColor(R.color.black));
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        // Stores the size the player reports for the current stream.
        mVideoWidth = width;
        mVideoHeight = height;
    }


    /**
     * On the first error, when a fallback file exists, the player is released and the fallback is
     * played. mediaPlayerErrorHandled stops a second switch.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(TAG, "Media Player error: " + what);
        if (!mediaPlayerErrorHandled && !avaDetails.getAVfilenameFallback().equals("")) {
            // fall back to the alternative file, only once
            mediaPlayerErrorHandled = true;
            releaseMediaPlayer();
            videoUrl = avaDetails.getAVfilenameFallback();
            startPlaying();
            // Returning true marks the error as handled. Returning false lets MediaPlayer go on to
            // its completion callback, which this code does not set.
            return true;
        }
        return false;
    }


    /**
     * Loads the thumbnail named in videoSurface's tag and sets it as the surface background. The
     * "video" argument adds the play icon on top and hides the spinner.
     */
    public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

        String extras;

        @Override
        protected Bitmap doInBackground(String... extra) {
            extras = extra[0];
            String url = (String) videoSurface.getTag();
            return download_Image(url);
        }

        @Override
        protected void onPostExecute(Bitmap result) {

            // A failed download or a missing surface leaves the background as it is.
            if (result == null || videoSurface == null)
                return;

            try {
                BitmapDrawable background = new BitmapDrawable(getResources(), result);
                // extras was set in doInBackground, which always finishes before onPostExecute
                // runs.
                if (extras.equals("video")) {
                    videoBackgroundProgress.setVisibility(View.GONE);
                    Drawable[] layers = new Drawable[2];
                    layers[0] = background;
                    layers[1] = getResources().getDrawable(R.drawable.video_play);
                    LayerDrawable layerMy = new LayerDrawable(layers);
                    videoSurface.setBackgroundDrawable(layerMy);

                } else {
                    videoSurface.setBackgroundDrawable(background);
                }

            } catch (Exception e) {
                Log.e(TAG, "DownloadImageTask onPostExecute: " + e.getMessage());
            }
        }

        /**
         * Returns null when opening or decoding fails, which onPostExecute treats as nothing to
         * show.
         */
        private Bitmap download_Image(String url) {

            Bitmap bm = null;
            try {
                InputStream is = new URL(url).openStream();
                bm = BitmapFactory.decodeStream(is, null, new BitmapFactory.Options());
                is.close();
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }
            return bm;

        }
    }


    /**
     * Rounds to the nearest pixel, for example 3 dp at density 1.5 gives 4.5 + 0.5, which becomes
     * 5.
     */
    private int dpToPx(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Unlike dpToPx, the result is not rounded.
     */
    private float spToPx(float sp) {
        return (sp * getResources().getDisplayMetrics().scaledDensity);
    }

    /**
     * Closes the whole activity rather than popping this fragment.
     */
    public void onBackPressed() {
        getActivity().finish();
    }

    /**
     * Fetches and parses the captions off the main thread, then starts the display loop. On any
     * failure areSubsLoaded stays false and the loop is never posted.
     */
    public class SubtitleAsyncTask extends AsyncTask<Void, Void, Void> {

        protected Void doInBackground(Void... params) {
            if (subtitleURL != null) {
                // The captions are parsed as TTML, so a ".vtt" address is rewritten to its ".xml"
                // form, for example "a.vtt" becomes "a.xml".
                subtitleURL = subtitleURL.replace(".vtt", ".xml");
                // Try-with-resources closes the stream whether parsing succeeds or throws.
                try (InputStream is = new URL(subtitleURL).openStream()) {

                    TimedTextObject srt = new FormatTTML().parseFile(subtitleURL, is);
                    subtitles = srt.captions.values();
                    // Set only after subtitles holds the values, so the runnable never iterates a
                    // null collection.
                    areSubsLoaded = true;

                    // start the subtitle display loop
                    subtitleDisplayHandler.post(subtitle);

                } catch (Exception ex) {
                    // Failures are logged with their stack trace, and no loop is started.
                    Log.e(getClass().getName(), ex.getMessage(), ex);
                }
            }

            return null;
        }
    }
}
