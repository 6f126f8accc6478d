/*
 * Plays one live radio or TV channel at a time, chosen by a program type and an index from the
 * launching intent. A background task fetches the channel's stream details from a web API, fills
 * the schedule panel and hands the HLS address to a local ExoPlayer, or to a Cast receiver when a
 * session is open. setCurrentPlayer moves playback between the two players, while releasePlayer
 * and releaseCast tear them down on lifecycle events and keep the quality choice and play/pause
 * state for the next build. Alongside playback a handler sends a statistics request every minute,
 * keyed by channel and a weekly random number kept in shared preferences, and each
 * initializePlayer run also loads a pixel in a hidden WebView. Choosing another channel cancels
 * the fetch, releases the local player and fetches again; a failed fetch shows an error panel with
 * a retry button.
 */
package si.elsaza.rtv;

import static android.content.res.Configuration.ORIENTATION_LANDSCAPE;
import static android.content.res.Configuration.ORIENTATION_PORTRAIT;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackPreparer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.ext.cast.CastPlayer;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.ui.TrackSelectionDialogBuilder;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.ErrorMessageProvider;
import com.google.android.exoplayer2.util.EventLogger;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoListener;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.common.images.WebImage;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONObject;

import si.elsaza.rtv.objects.LiveStream;
import si.elsaza.rtv.util.JSONParser;
import si.elsaza.rtv.util.Numbers;
import si.elsaza.rtv.util.TimeHelper;

/**
 * Activity with the player, a schedule bottom sheet and a settings button; it is its own click
 * listener for that button, the PlayerView's playback preparer and its controller visibility
 * listener.
 */
public class LivePlayerActivity extends AppCompatActivity implements View.OnClickListener, PlaybackPreparer, PlayerControlView.VisibilityListener {



    /**
     * Log tag, and also the Volley request tag that onStop cancels pending statistics requests by.
     */
    final String TAG = "LivePlayerActivity";

    JSONParser jsonParser;
    /**
     * The running or last stream fetch; null only before the first getAPIdata, which onResume and
     * onStart use to tell a first start from a return.
     */
    GetLiveLinkTask getLiveLinkTask;

    /**
     * Kept in step with toggleFullScreen; fitVideoIntoScreen reads it to decide whether the status
     * bar height is looked up.
     */
    private boolean isFullScreen = false;

    // Casting
    CastContext castContext;
    /**
     * Made once in initializePlayer and kept across rebuilds of the local player; null again after
     * releaseCast.
     */
    CastPlayer castPlayer;
    /**
     * Shown and hidden together with the PlayerView controller, see onVisibilityChange.
     */
    private LinearLayout controlsRoot;
    /**
     * Controls shown in place of the PlayerView while playback runs on the cast player.
     */
    PlayerControlView castControlView;

    /**
     * Whichever of player or castPlayer receives playback; after releasePlayer it can still refer
     * to the released local player, and the lifecycle methods only compare it with castPlayer.
     */
    private Player currentPlayer;

    /**
     * Stream details from the last successful fetch; cleared when a fetch starts and left null
     * after a failed one, so the cast session listener does not load a channel without data.
     */
    LiveStream liveStreamObj;

    /**
     * HLS address of the current channel from the API; empty until the first successful fetch,
     * which onResume uses to decide whether to fetch again.
     */
    String pgmSrc;

    Bundle bundleRecieved;
    String userSession;

    /**
     * API id of the current channel, taken from programApiIds at position; sent with the stream
     * request and mapped to a number by sendStatistics.
     */
    String programApiId = "";
    /**
     * One of PGM_TYPE_RADIO or PGM_TYPE_TV, read from the intent; it picks the id and icon arrays
     * and the channel name tables.
     */
    int programType;
    public static int PGM_TYPE_RADIO = 0;
    public static int PGM_TYPE_TV = 1;
    /**
     * True after a fetch gave no usable stream; onResume then fetches again instead of rebuilding
     * the player.
     */
    private boolean isFallback;
    /**
     * Index of the channel into programApiIds and programIcons, and the key of the name tables in
     * sendStats and the video size listener.
     */
    private int position;

    /**
     * Drawable ids of the channel icons, in the same order as programApiIds; an entry is 0 when no
     * drawable of that name exists, since getIdentifier returns 0 then.
     */
    private ArrayList<Integer> programIcons = new ArrayList<>();

    /**
     * Replaced in onCreate by the resource array for the program type, so the size given here is
     * not kept.
     */
    private String[] programApiIds = new String[20];

    /**
     * Play-when-ready value for the next local player built; saved by updateStartPosition before
     * release and reset to true by clearStartPosition.
     */
    private boolean startAutoPlay;

    int statsDelay = 60000; // stats are sent every minute
    /**
     * Weekly key put into every statistics URL; this start value is replaced in onCreate from
     * shared preferences.
     */
    int weekly_no = 1234567;

    /**
     * The local ExoPlayer; null before initializePlayer and after releasePlayer.
     */
    private SimpleExoPlayer player;
    /**
     * Made in onCreate on the main thread before any lifecycle callback posts to it, so it runs
     * statsRunnable on the main looper.
     */
    private Handler statsHandler;
    /**
     * Sends a periodic request and posts itself again, so it repeats every statsDelay until
     * removeCallbacks drops it.
     */
    private Runnable statsRunnable;

    // Setting button, parameters, ...
    private DefaultTrackSelector trackSelector;
    /**
     * Track choices copied from the last released selector, so a quality picked in the settings
     * dialog survives a rebuild of the player.
     */
    private DefaultTrackSelector.Parameters trackSelectorParameters;
    private Button settingsButton;

    /**
     * Last track set handled by onTracksChanged, compared by reference so the unsupported-track
     * toasts show once for each new set.
     */
    private TrackGroupArray lastSeenTrackGroupArray;
    private PlayerView playerView;

    // HD TV
    boolean tvHDsettings;

    Toolbar toolbar;
    RelativeLayout tvContainer;
    ScrollView scrollView;
    LinearLayout tvPlayerErrorLayout;
    RelativeLayout tvPlayerDetailsContainer;
    ProgressBar tvPlayerProgress;
    FloatingActionButton fab_bottom_sheet;

    /**
     * Resized by fitVideoIntoScreen to the screen width at a 16:9 height.
     */
    FrameLayout tvPlayerHolder; // za resize

    // stats
    RequestQueue requestQueue;
    /**
     * Last statistics request built; each is tagged with TAG so onStop can cancel the pending
     * ones.
     */
    StringRequest stringRequest;


    // za bottom sheet
    BottomSheetBehavior sheetBehavior;
    /**
     * The sheet view; only TV makes it visible, and its expanded or collapsed state lives in
     * sheetBehavior.
     */
    LinearLayout layoutBottomSheet;


    private ExoPlayer player2;
    /**
     * HLS source for pgmSrc, built together with the local player and prepared by setCurrentPlayer
     * each time the local player becomes current.
     */
    private MediaSource mediaSource;
    private FrameworkMediaDrm mediaDrm;
    private DataSource.Factory mediaDataSourceFactory;


    /**
     * An expanded bottom sheet is collapsed first; only a back press with the sheet not expanded
     * goes on to the default handling that leaves the activity.
     */
    @Override
    public void onBackPressed() {
        if(sheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        }else{
            super.onBackPressed();
        }
    }

    /**
     * Wires views and listeners, reads the channel from the intent extras, resolves its ids and
     * icons, stops a running radio service, refreshes the weekly key and prepares the statistics
     * runnable; the stream fetch itself starts from onResume. position must lie inside both arrays
     * for the program type.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.live_player_activity);

        // keep the screen on while watching
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // toolbar
        toolbar =  findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // getSupportActionBar can return null; that case is only logged and the title stays as the
        // toolbar shows it.
        try{
            getSupportActionBar().setDisplayShowTitleEnabled(false); // that is because in layout there is custom title in the center
        } catch (Exception e) {
            Log.e(TAG, "getSupportActionBar() is null");
        }

        // override old back arrow
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);

        // Casting init
        castContext = CastContext.getSharedInstance(this);
        castControlView = findViewById(R.id.cast_control_view);

        // reference main container
        tvPlayerHolder = findViewById(R.id.tv_player_holder);

        tvContainer = findViewById(R.id.tv_player_container);
        scrollView = findViewById(R.id.tv_player_scroll);

        settingsButton = findViewById(R.id.tv_player_settings);
        // Clicks on this button reach the activity's onClick, which opens the track dialog.
        settingsButton.setOnClickListener(this);

        tvPlayerProgress = findViewById(R.id.tv_player_progress);
        tvPlayerDetailsContainer = findViewById(R.id.tv_player_details_container);
        tvPlayerErrorLayout = findViewById(R.id.tv_player_error_layout);


        jsonParser = new JSONParser(this);


        // Preferences (userSession)
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        // Session id appended to the stream request; empty when none is stored.
        userSession = sharedPref.getString("userSession", "");
        tvHDsettings = sharedPref.getBoolean("settings_tv_hd", false);

        // Both extras are needed: getInt returns 0 for a missing key, which selects radio and the
        // first channel.
        bundleRecieved = getIntent().getExtras();
        programType = bundleRecieved.getInt("programType");
        position = bundleRecieved.getInt("position");

        if (programType == PGM_TYPE_RADIO) {
            programApiIds = getResources().getStringArray(R.array.ra_program_api_ids);
        } else {
            programApiIds = getResources().getStringArray(R.array.tv_program_api_ids);
        }
        // Example: a TV start with position 1 takes the second entry of the TV id array.
        programApiId = programApiIds[position];

        // set when the API call failed
        isFallback = false;
        // An empty pgmSrc marks that no stream address is known yet.
        pgmSrc = "";

        // array of program icon names, with position
        String[] resource_array;
        if (programType == PGM_TYPE_RADIO) {
            resource_array = getResources().getStringArray(R.array.ra_program_icons_big);
        }else{
            resource_array = getResources().getStringArray(R.array.tv_program_icons_big);
        }

        // Resolve the icon names to drawable ids
        for(int i = 0; i < resource_array.length; i++){
            // The name is looked up at run time in this package; a missing name gives 0, which is
            // stored like any other id.
            programIcons.add(getResources().getIdentifier(resource_array[i] , "drawable", "si.elsaza.rtv"));
        }


        layoutBottomSheet = findViewById(R.id.live_player_bottom_sheet_container_tv);
        // Only TV sets the sheet visible; for radio it keeps the visibility the layout gives it.
        if(programType != PGM_TYPE_RADIO) {
            layoutBottomSheet.setVisibility(View.VISIBLE);
        }
        sheetBehavior = BottomSheetBehavior.from(layoutBottomSheet);

        fab_bottom_sheet = findViewById(R.id.tv_player_fab);
        // The fab and the title container toggle the sheet the same way: any state other than
        // expanded, such as dragging or settling, leads to expanding it.
        fab_bottom_sheet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sheetBehavior != null) {
                    if(sheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {
                        sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    } else {
                        sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    }
                }
            }
        });

        final LinearLayout title_container = findViewById(R.id.tv_player_title_container);
        title_container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sheetBehavior != null) {
                    if(sheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {
                        sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    } else {
                        sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    }
                }
            }
        });

        // close on tap on text area
        final LinearLayout title_text = findViewById(R.id.tv_player_scroll_container);
        title_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sheetBehavior != null) {
                    sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
            }
        });

        // button for closing layout in bottom sheet
        final ImageView close_button = findViewById(R.id.tv_player_bottom_sheet_close);
        close_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sheetBehavior != null) {
                    sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
            }
        });

        // player container
        startAutoPlay = true;

        controlsRoot = findViewById(R.id.controls_root);
        playerView = findViewById(R.id.player_view);
        // Controller visibility changes go to onVisibilityChange, which mirrors them on
        // controlsRoot.
        playerView.setControllerVisibilityListener(this);
        // Turns an ExoPlaybackException into the text the PlayerView shows on error.
        playerView.setErrorMessageProvider(new PlayerErrorMessageProvider());
        playerView.requestFocus();

        // The starting orientation picks the layout mode once; later turns arrive in
        // onConfigurationChanged.
        Configuration config = getResources().getConfiguration();
        if (config.orientation == ORIENTATION_LANDSCAPE) {
            // screen orientation is landscape
            toggleFullScreen(true);
        } else {
            // screen now in portrait mode
            toggleFullScreen(false);
        }

        // Check if radio is active, if so - stop it
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for every running service the call reports; each one whose class
        // name matches the radio service triggers one stop broadcast.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("si.elsaza.rtv.RadioPlayerServiceAkamai".equals(service.service.getClassName())) {
                Log.d(TAG, "Radio is playing");
                Intent intent = new Intent();
                intent.setAction("si.elsaza.rtv.stopService");
                sendBroadcast(intent);
            }
        }

        int currentUnixTimestamp = TimeHelper.GetUnixCurrentDateTime();
        int weekly_timestampTMP = sharedPref.getInt("weekly_timestamp", 0); // timestamp
        weekly_no = sharedPref.getInt("weekly_no", 1234567); // weekly number/key

        // Generate a new weekly_no once a week has passed
        int differenceTimestamps = 604800;
        // 604800 is seven days of 86400 each, so with timestamps in seconds the key changes after
        // a week; with no stored timestamp the default 0 makes the test true and a key is made on
        // the first start.
        if(weekly_timestampTMP + differenceTimestamps < currentUnixTimestamp){
            // Both writes use apply, so they are saved asynchronously while weekly_no is already
            // usable in memory.
            sharedPref.edit().putInt("weekly_timestamp", currentUnixTimestamp).apply();
            // nextInt(8999999 + 1) gives 0 to 8999999, so the key lies in 1000000 to 9999999 and
            // always has seven digits.
            weekly_no = new Random().nextInt((9999999 - 1000000) + 1) + 1000000;
            sharedPref.edit().putInt("weekly_no", weekly_no).apply();
        }

        // periodic statistics
        statsHandler = new Handler();
        // The first request of a run is sent by getAPIdata with activeNow true; this runnable
        // sends the following ones with activeNow false.
        statsRunnable = new Runnable(){
            public void run() {
                sendStatistics(false);

                statsHandler.postDelayed(this, statsDelay);
            }
        };

    }

    /**
     * Switches to the channel whose index is the tapped view's tag; a tag that converts to -999999
     * is ignored. The old fetch is cancelled and the local player released before position
     * changes, so a late result for the old channel is not applied; the cast player is kept and
     * receives the new channel once its fetch ends.
     */
    public void tvPlayerBottomSheetClick(View view) {
        int new_position = Numbers.convertInteger(view.getTag().toString());
        if (new_position != -999999) {
            cancelAsyncTask();
            releasePlayer();

            position = new_position;
            // The tag must be a valid index into programApiIds; a larger value throws here.
            programApiId = programApiIds[position];

            getAPIdata();
        }
    }

    /**
     * With no fetch yet it starts one; after a finished fetch that left no address or failed it
     * fetches again; after a finished fetch with an address it only rebuilds the player from
     * pgmSrc. While a fetch is still running nothing happens here, because its onPostExecute calls
     * initializePlayer.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (getLiveLinkTask == null) {
            Log.d(TAG, "onResume: 1");
            getAPIdata();
        } else if (getLiveLinkTask != null && getLiveLinkTask.getStatus() == AsyncTask.Status.FINISHED && (pgmSrc.equals("") || isFallback)) {
            Log.d(TAG, "onResume: 2");
            getAPIdata();
        } else if (getLiveLinkTask != null && getLiveLinkTask.getStatus() == AsyncTask.Status.FINISHED && !pgmSrc.equals("")) {
            Log.d(TAG, "onResume: 3");
            initializePlayer();
        }
    }

    /**
     * Up to API 23 the fetch and local player are stopped here; from API 24, where a paused
     * activity can still be visible in multi-window mode, this waits for onStop. The cast player
     * survives only while it is current, so a receiver keeps playing.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (Util.SDK_INT <= 23) {
            cancelAsyncTask();
            releasePlayer();

            if (currentPlayer != castPlayer) {
                releaseCast();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Back in view after onStop: the periodic pings go on (the first start's are posted by
        // getAPIdata).
        if (getLiveLinkTask != null) {
            statsHandler.removeCallbacks(statsRunnable);
            statsHandler.postDelayed(statsRunnable, statsDelay);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // The API 24 and later half of the split made in onPause.
        if (Util.SDK_INT > 23) {
            cancelAsyncTask();
            releasePlayer();

            if (currentPlayer != castPlayer) {
                releaseCast();
            }
        }
        // The statistics requests and the periodic pings stop while the activity is not visible;
        // onStart posts the pings again.
        if (requestQueue != null) {
            requestQueue.cancelAll("LivePlayerActivity");
        }
        statsHandler.removeCallbacks(statsRunnable);
    }

    /**
     * Only the local player is released for good; the cast player is kept when it is current, so
     * casting can go on after the activity closes. The handler and the Volley queue are stopped so
     * no statistics request outlives the activity.
     */
    @Override
    protected void onDestroy() {
        releasePlayer(false); // false - cast naj se nadaljuje
        if (currentPlayer != castPlayer) {
            releaseCast();
        }

        if (statsHandler != null) {
            statsHandler.removeCallbacks(statsRunnable);
        }
        if (requestQueue != null) {
            requestQueue.stop();
        }

        super.onDestroy();
    }


    /**
     * Opens a track dialog for one renderer. It has no disable option and allows no adaptive
     * choice, so the user fixes a single track; the dialog writes the choice into trackSelector's
     * parameters, which updateTrackSelectorParameters carries over a rebuild.
     */
    @Override
    public void onClick(View v) { // settings button

        Log.d(TAG, "onClick: "+v.getParent());
        // No track selector while a fetch runs or after one failed: there are no tracks to offer.
        if(v.getId() == R.id.tv_player_settings && trackSelector != null) {

            MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
            if (mappedTrackInfo != null) {
                CharSequence title = getResources().getString(R.string.settings);

                // first video renderer, otherwise the first renderer
                int rendererIndex = 0;
                // Takes the first renderer whose type is video, or renderer 0 when none is.
                // Example: renderers video, audio, text give 0; audio, video give 1.
                for (int i = 0; i < mappedTrackInfo.getRendererCount(); i++) {
                    if (player.getRendererType(i) == C.TRACK_TYPE_VIDEO) {
                        rendererIndex = i;
                        break;
                    }
                }

                mappedTrackInfo.getRendererType(rendererIndex);

                new TrackSelectionDialogBuilder(this, title, trackSelector, rendererIndex)
                        .setShowDisableOption(false)
                        .setAllowAdaptiveSelections(false)
                        .build().show();
            }

        }
    }

    /**
     * Closes the activity when the toolbar back button is pressed.
     * @param item
     * @return
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's navigation icon reports itself as android.R.id.home; finish closes the
            // activity without the bottom sheet check of onBackPressed.
            case android.R.id.home:
                finish();
                return false;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * This method sets up the casting button
     * @param menu
     * @return
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.activity_live_player, menu);

        // Binds the menu item to the Cast framework, which starts and ends sessions; those reach
        // the session listener set in initializePlayer.
        CastButtonFactory.setUpMediaRouteButton(getApplicationContext(),
                menu,
                R.id.media_route_menu_item);
        return true;
    }

    /**
     * Registered with the PlayerView in initializePlayer; when the view asks for playback to be
     * prepared again it runs initializePlayer, which for an existing player prepares the media
     * source again through setCurrentPlayer.
     */
    @Override
    public void preparePlayback() {
        Log.d(TAG, "prepare playback");
        initializePlayer();
    }

    /**
     * Keeps controlsRoot shown and hidden together with the PlayerView controller.
     */
    @Override
    public void onVisibilityChange(int visibility) {
        controlsRoot.setVisibility(visibility);
    }

    /**
     * Square or undefined orientations leave the layout as it is.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == ORIENTATION_LANDSCAPE) {
            toggleFullScreen(true);
        } else if (newConfig.orientation == ORIENTATION_PORTRAIT) {
            toggleFullScreen(false);
        }
    }

    /**
     * Starts a fetch for programApiId. Pending periodic requests are removed first so the runnable
     * is never queued twice; a liveplay request goes out at once and the next periodic one after
     * statsDelay. liveStreamObj is cleared so the cast listener waits for the new data.
     * statsHandler must already exist, so this runs only after onCreate.
     */
    private void getAPIdata() {
        if (statsHandler != null) {
            statsHandler.removeCallbacks(statsRunnable);
        }
        sendStatistics(true);
        statsHandler.postDelayed(statsRunnable, statsDelay);


        liveStreamObj = null;
        getLiveLinkTask = new GetLiveLinkTask();
        getLiveLinkTask.execute(programApiId);
    }

    /**
     * Loads a tracking pixel for the channel into the hidden WebView from the layout, with the
     * name chosen by position within the program type; a position outside the table leaves the
     * name empty. Returning false from shouldOverrideUrlLoading keeps any redirect inside the same
     * WebView. Called on every initializePlayer run.
     */
    private void sendStats() {

        String channelName = "";

        if (programType == PGM_TYPE_RADIO) {
            switch (position) {
                case 0:
                    channelName = "ra1";
                    break;
                case 1:
                    channelName = "val202";
                    break;
                case 2:
                    channelName = "ars";
                    break;
                case 3:
                    channelName = "ramb";
                    break;
                case 4:
                    channelName = "rasi";
                    break;
                case 5:
                    channelName = "rakp";
                    break;
                case 6:
                    channelName = "capo";
                    break;
                case 7:
                    channelName = "rammr";
                    break;
                case 8:
                    channelName = "sport202";
                    break;
            }
        }else{
            switch (position){
                case  0: channelName = "tvs1"; break;
                case  1: channelName = "tvs2"; break;
                case  2: channelName = "tvs3"; break;
                case  3: channelName = "tvkp"; break;
                case  4: channelName = "tvmb"; break;
                case  5: channelName = "tvmmc"; break;
            }
        }

        String url_send = "https://pixel.broadcaster.example/zivo/" + channelName + "?_=pixel&utc_source=android";
        Log.d(TAG, "hidden webview: " + url_send);
        WebView myWebView = (WebView) findViewById(R.id.webViewLivePlayer);

        myWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return false;
            }
        });

        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.loadUrl(url_send);
    }

    /**
     * Builds the local player only when none exists: a new track selector with the saved
     * parameters, the player with startAutoPlay, its listeners and an HLS source for pgmSrc, which
     * is not prepared here. Then the cast player is made once, and playback goes to it when a
     * session is open, otherwise to the local player, where setCurrentPlayer prepares the source.
     * On an existing player the same call restarts the stream. Needs pgmSrc, and liveStreamObj for
     * casting.
     */
    private void initializePlayer() {

        Log.d(TAG, "initializePlayer");

        if (player == null) {
            Log.d(TAG, "initializePlayer kreiram player");
            DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
            ExoTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
            trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
            // the quality chosen before the player was rebuilt
            if (trackSelectorParameters != null) {
                trackSelector.setParameters(trackSelectorParameters);
            }

            player = new SimpleExoPlayer.Builder(this).setTrackSelector(trackSelector).build();
            player.addListener(new PlayerEventListener());
            // Keeps the play/pause state the previous player had at release; true on the first
            // build.
            player.setPlayWhenReady(startAutoPlay);
            player.addAnalyticsListener(new EventLogger(trackSelector));

            // logs the channel and quality when the video size changes
            player.addVideoListener(new VideoListener() {
                @Override
                public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
                    // Maps the reported height to a label: 480 HDlow, 360 high, 216 low, anything
                    // else HDhigh. Example: a 720-pixel TV frame at position 0 gives TV SLO1 -
                    // HDhigh; radio names carry no quality. The result is only logged.
                    String quality = "HDhigh";
                    String whichChannel = "Not specified";

                    if (height == 480) {
                        quality = "HDlow";
                    } else if (height == 360) {
                        quality = "high";
                    } else if (height == 216) {
                        quality = "low";
                    }

                    if (programType == PGM_TYPE_RADIO) {
                        switch (position) {
                            case 0:
                                whichChannel = "RA RA1 VIDEO";
                                break;
                            case 1:
                                whichChannel = "RA VAL202 VIDEO";
                                break;
                            case 2:
                                whichChannel = "RA ARS VIDEO";
                                break;
                            case 3:
                                whichChannel = "RA MB VIDEO";
                                break;
                            case 4:
                                whichChannel = "RA SI VIDEO";
                                break;
                            case 5:
                                whichChannel = "RA KP VIDEO";
                                break;
                            case 6:
                                whichChannel = "RA CAPO VIDEO";
                                break;
                            case 7:
                                whichChannel = "RA MMR VIDEO";
                                break;
                            case 8:
                                whichChannel = "RA SPORT202 VIDEO";
                                break;
                        }
                    } else {
                        switch (position) {
                            case 0:
                                whichChannel = "TV SLO1 - " + quality;
                                break;
                            case 1:
                                whichChannel = "TV SLO2 - " + quality;
                                break;
                            case 2:
                                whichChannel = "TV SLO3 - " + quality;
                                break;
                            case 3:
                                whichChannel = "TV KP - " + quality;
                                break;
                            case 4:
                                whichChannel = "TV MB - " + quality;
                                break;
                            case 5:
                                whichChannel = "TV MMC - " + quality;
                                break;
                        }
                    }

                    Log.d(TAG, "Kanal: " + whichChannel);
                }

                @Override
                public void onRenderedFirstFrame() {

                }
            });


            // The view shows this player, and its preparer is this activity's preparePlayback.
            playerView.setPlayer(player);
            playerView.setPlaybackPreparer(this);


            // Requests carry a user agent built from the package name and report their transfers
            // to bandwidthMeter.
            DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, "si.elsaza.rtv"), bandwidthMeter);

            Uri uri = Uri.parse(pgmSrc);

            // Kept in mediaSource until releasePlayer; setCurrentPlayer prepares it when the local
            // player takes over.
            mediaSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
        }

        // The cast player and its listener are made once and kept until releaseCast, also when
        // the local player is rebuilt.
        if (castPlayer == null) {
            castPlayer = new CastPlayer(castContext);
            castPlayer.setSessionAvailabilityListener(new CastPlayer.SessionAvailabilityListener() {
                @Override
                public void onCastSessionAvailable() {
                    // Without the channel's data (a fetch is running) the finished fetch moves
                    // playback to the session in initializePlayer.
                    if (castPlayer != null && liveStreamObj != null) {
                        setCurrentPlayer(castPlayer);
                    }
                }

                @Override
                public void onCastSessionUnavailable() {
                    // When the session ends, playback returns to the local player if one exists;
                    // otherwise nothing changes here.
                    if (player != null) {
                        setCurrentPlayer(player);
                    }
                }
            });
        }

        // The cast control view is bound on every call, also when castPlayer was only just made.
        castControlView.setPlayer(castPlayer);
        // Example: with a session already open when a fetch ends, the stream is loaded on the
        // receiver and the local view is hidden.
        setCurrentPlayer(castPlayer.isCastSessionAvailable() ? castPlayer : player);

        // SEND STATISTICS
        sendStats();
    }

    /**
     * Moves playback to the given player: shows the matching view, reads position and play state
     * from the previous player unless it had ended, stops and resets it, and prepares the local
     * source if the local player takes over. Passing the current player again runs the same steps
     * and so restarts the local stream. With no previous player the position stays unset and
     * play-when-ready true.
     */
    private void setCurrentPlayer(Player currentPlayer) {
        if (currentPlayer == player) {
            playerView.setVisibility(View.VISIBLE);
            castControlView.hide();
        } else { // currentPlayer == castPlayer
            playerView.setVisibility(View.GONE);
            castControlView.show();
        }

        // Player state management.
        long playbackPositionMs = C.TIME_UNSET;
        boolean playWhenReady = true;
        if (this.currentPlayer != null) {
            // Save state from the previous player.
            if (this.currentPlayer.getPlaybackState() != Player.STATE_ENDED) {
                playbackPositionMs = this.currentPlayer.getCurrentPosition();
                playWhenReady = this.currentPlayer.getPlayWhenReady();
            }
            // stop(true) resets the old player, so only the new one holds the stream afterwards.
            this.currentPlayer.stop(true);
        } else { // currentPlayer == null
            Log.d(TAG, "setCurrentPlayer init");
        }

        this.currentPlayer = currentPlayer;
        if (currentPlayer == player) { // priklopitev playerja
            player.prepare(mediaSource); // e.g. when switching from cast back to the local player
        }

        // Media queue management.
        setCurrentItem(playbackPositionMs, playWhenReady);
    }

    /**
     * For the cast player it loads a live HLS item built from pgmSrc, the current title and the
     * program image at the saved position, so liveStreamObj must be set. For the local player it
     * only restores play-when-ready; the source is already prepared and the saved position is not
     * used.
     */
    private void setCurrentItem(long playbackPositionMs, boolean playWhenReady) {

        Log.d(TAG, "setCurrentItem, pos: " + playbackPositionMs);

        if (currentPlayer == castPlayer) {
            MediaMetadata mediaMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
            mediaMetadata.putString(MediaMetadata.KEY_TITLE, liveStreamObj.getTitleCurrent());

            mediaMetadata.addImage(new WebImage(Uri.parse(liveStreamObj.getPgmImage())));

            // prepare cast media info object
            MediaInfo mediaItem = new MediaInfo.Builder(pgmSrc)
                    .setStreamType(MediaInfo.STREAM_TYPE_LIVE)
                    .setContentType("application/x-mpegURL")
                    .setMetadata(mediaMetadata)
                    .build();
            MediaQueueItem queueItem = new MediaQueueItem.Builder(mediaItem).build();

            // The cast player is reset before the new item is loaded at the saved position.
            castPlayer.stop(true);
            castPlayer.loadItem(queueItem, playbackPositionMs);
        } else { // local player is current player
            currentPlayer.setPlayWhenReady(playWhenReady);
        }
    }

    /**
     * Releases the local player only; the cast player goes on.
     */
    private void releasePlayer() {
        releasePlayer(false);
    }

    /**
     * Saves track parameters and play state first, since they are read from the player and
     * selector that are dropped next. trackSelector becomes null, which makes the settings button
     * do nothing until a new build. includeCast true also releases the cast player, as the failed
     * fetch does.
     */
    private void releasePlayer(boolean includeCast) {
        if (player != null) {
            Log.d(TAG, "release player");
            updateTrackSelectorParameters();
            updateStartPosition();

            player.release();
            player = null;
            mediaSource = null;
            trackSelector = null;
        }

        if (includeCast) {
            releaseCast();
        }
    }


    /**
     * Stops playback on the receiver, releases the cast player and clears the field, so
     * initializePlayer makes a new one next time.
     */
    private void releaseCast() {
        if (castPlayer != null) {
            Log.d(TAG, "release cast");
            castPlayer.stop(true);
            castPlayer.release();
            castPlayer = null;
        }
    }


    /**
     * Used only by releasePlayer, before the selector is dropped.
     */
    private void updateTrackSelectorParameters() {
        if (trackSelector != null) {
            trackSelectorParameters = trackSelector.getParameters();
        }
    }

    /**
     * Only play/pause is kept; no playback position is saved for the live stream.
     */
    private void updateStartPosition() {
        if (player != null) {
            startAutoPlay = player.getPlayWhenReady();
        }
    }

    /**
     * Used after a behind-live-window error, before initializePlayer.
     */
    private void clearStartPosition() {
        startAutoPlay = true;
    }

    // Toggle fullscreen UI
    public void toggleFullScreen(boolean isFullScreen) {
        // The field isFullScreen is set before fitVideoIntoScreen runs, since that method reads
        // it. Landscape hides the toolbar, details and fab, collapses the sheet, sets the window's
        // full-screen flag and a black background; portrait undoes this with a white background.
        Log.d(TAG, "toggleFullScreen");

        if (!isFullScreen) {
            this.isFullScreen = false;

            toolbar.setVisibility(View.VISIBLE);

            tvPlayerDetailsContainer.setVisibility(View.VISIBLE);
            fab_bottom_sheet.setVisibility(View.VISIBLE);

            fitVideoIntoScreen();

            // Clear bits from full screen UI
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            tvContainer.setBackgroundColor(getResources().getColor(R.color.white));

        } else {
            this.isFullScreen = true;

            toolbar.setVisibility(View.GONE);

            tvPlayerDetailsContainer.setVisibility(View.GONE);
            fab_bottom_sheet.setVisibility(View.GONE);
            if(sheetBehavior != null){
                sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
            }

            fitVideoIntoScreen();

            // Set it full screen
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

            tvContainer.setBackgroundColor(getResources().getColor(R.color.black));
        }
    }

    /**
     * Sizes tvPlayerHolder to the full display width and a 16:9 height. Example: a display 1080
     * pixels wide gives 1080 * 720 / 1280 = 607 pixels high; 2340 wide gives 1316.
     */
    private void fitVideoIntoScreen() {
        Log.d(TAG, "fitVideoIntoScreen");

        // ScreenOrientation: 1- portrait; 2 - landscape
        int orientation = getScreenOrientation();

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenHeight = displayMetrics.heightPixels;
        int screenWidth = displayMetrics.widthPixels;
        Log.d(TAG, "ABC screenHeight:" + screenHeight);
        Log.d(TAG, "ABC screenWidth:" + screenWidth);

        // Dynamic video resize related
        TypedValue typedValue = new TypedValue();
        int toolbarHeight = 0;
        int statusBarHeight = 0;
        if(toolbar != null) {
            toolbarHeight = toolbar.getHeight();
        }
        if(!isFullScreen) {
            statusBarHeight = getStatusBarHeight();
        }

        ViewGroup.LayoutParams params = tvPlayerHolder.getLayoutParams();
        // aspectRatioWide - 16/9
        int videoWidth = 1280;
        int videoHeight = 720;
        Log.d(TAG, "ABC AVwidth:" + videoWidth);
        Log.d(TAG, "ABC AVheight:" + videoHeight);
        params.width = screenWidth;
        // Multiplying before dividing keeps the integer division's loss below one pixel.
        params.height = params.width  * videoHeight / videoWidth;

        int scrWidth = params.width;
        int scrHeight = params.height;

        tvPlayerHolder.setLayoutParams(params);
        Log.d(TAG, "ABC fitVideoIntoScreen - screen size: " + scrWidth + "/" + scrHeight);
    }

    /**
     * Compares the default display's width and height: equal gives square, narrower gives
     * portrait, otherwise landscape.
     */
    private int getScreenOrientation()
    {
        Display getOrient = getWindowManager().getDefaultDisplay();
        int orientation = Configuration.ORIENTATION_UNDEFINED;
        if(getOrient.getWidth()== getOrient.getHeight())
            orientation = Configuration.ORIENTATION_SQUARE;
        else if(getOrient.getWidth() < getOrient.getHeight())
            orientation = Configuration.ORIENTATION_PORTRAIT;
        else
            orientation = Configuration.ORIENTATION_LANDSCAPE;
        return orientation;
    }

    /**
     * Reads the platform's status_bar_height dimension; getIdentifier returns 0 when it is not
     * found, and the result stays 0.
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
     * Listens to the local player only; it is added in initializePlayer each time a player is
     * built.
     */
    private class PlayerEventListener implements Player.EventListener {

        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {
            Log.d(TAG, "timeline change");
        }

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            // Ended playback shows the controls; the progress bar is visible only while buffering
            // and INVISIBLE otherwise, so it keeps its space in the layout.
            if (playbackState == Player.STATE_ENDED) {
                Log.d(TAG, "onPlayerStateChanged");
                showControls();
            }
            // Check if buffering
            if (playbackState == Player.STATE_BUFFERING) {
                tvPlayerProgress.setVisibility(View.VISIBLE);
            } else {
                tvPlayerProgress.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
            // Only after a playback error is the play state saved for the next build.
            if (player.getPlaybackError() != null) {
                Log.d(TAG, "onPositionDiscontinuity");
                updateStartPosition();
            }
        }

        @Override
        public void onPlayerError(ExoPlaybackException error) {
            if (isBehindLiveWindow(error)) {
                // Assume live content: start again from scratch.
                Log.d(TAG, "onPlayerError - isBehindLiveWindow");
                clearStartPosition();
                // With the player still present this skips the build and prepares mediaSource
                // again through setCurrentPlayer; if a session is open, playback moves to the cast
                // player instead.
                initializePlayer();
            } else {
                Log.d(TAG, "onPlayerError - else");
                // Other errors keep the play state and show the controls; the PlayerView shows the
                // text from PlayerErrorMessageProvider.
                updateStartPosition();
                showControls();
            }
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            Log.d(TAG,"onTracksChanged");
            if (trackGroups != lastSeenTrackGroupArray) {
                MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
                if (mappedTrackInfo != null) {
                    // RENDERER_SUPPORT_UNSUPPORTED_TRACKS means tracks of that type exist but none
                    // can be played; a type with no tracks at all gives no toast.
                    if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_VIDEO) == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                        Toast.makeText(LivePlayerActivity.this, R.string.error_unsupported_video, Toast.LENGTH_LONG).show();
                    }
                    if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_AUDIO) == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                        Toast.makeText(LivePlayerActivity.this, R.string.error_unsupported_audio, Toast.LENGTH_LONG).show();
                    }
                }
                lastSeenTrackGroupArray = trackGroups;
            }
        }

    }

    /**
     * Shows the generic text for every error except a renderer's decoder initialization failure,
     * which is split into four cases below; the Integer in the pair is always 0.
     */
    private class PlayerErrorMessageProvider implements ErrorMessageProvider<ExoPlaybackException> {
        @Override
        public Pair<Integer, String> getErrorMessage(ExoPlaybackException e) {
            String errorString = getString(R.string.error_generic);
            if (e.type == ExoPlaybackException.TYPE_RENDERER) {
                Exception cause = e.getRendererException();
                if (cause instanceof MediaCodecRenderer.DecoderInitializationException) {
                    // Special case for decoder initialization failures.
                    MediaCodecRenderer.DecoderInitializationException decoderInitializationException =
                            (MediaCodecRenderer.DecoderInitializationException) cause;
                    // A null codecInfo means no decoder could be chosen. Otherwise a named
                    // decoder was found but failed to start.
                    if (decoderInitializationException.codecInfo == null) {
                        // Order matters: a failed decoder query wins over the secure-decoder case,
                        // which wins over a plain missing decoder; the last two put the MIME type
                        // in the text.
                        if (decoderInitializationException.getCause() instanceof MediaCodecUtil.DecoderQueryException) {
                            errorString = getString(R.string.error_querying_decoders);
                        } else if (decoderInitializationException.secureDecoderRequired) {
                            errorString = getString(R.string.error_no_secure_decoder, decoderInitializationException.mimeType);
                        } else {
                            errorString = getString(R.string.error_no_decoder, decoderInitializationException.mimeType);
                        }
                    } else {
                        // A decoder was found, so its name goes into the message.
                        errorString = getString(R.string.error_instantiating_decoder, decoderInitializationException.codecInfo.name);
                    }
                }
            }
            return Pair.create(0, errorString);
        }
    }

    // AD-HOC FUNCTIONS
    private void showControls() {
        // Shows controlsRoot only; the PlayerView controller itself is not touched.
        controlsRoot.setVisibility(View.VISIBLE);
    }

    /**
     * Only source errors qualify; the cause chain is walked to its end, so a
     * BehindLiveWindowException wrapped at any depth counts.
     */
    private static boolean isBehindLiveWindow(ExoPlaybackException e) {
        if (e.type != ExoPlaybackException.TYPE_SOURCE) {
            return false;
        }
        Throwable cause = e.getSourceException();
        while (cause != null) {
            if (cause instanceof BehindLiveWindowException) {
                return true;
            }
            cause = cause.getCause();
        }
        return false;
    }

    /**
     * Cancels, with interruption, only a fetch that is pending or running; onPostExecute is then
     * not called for it, so a cancelled fetch never starts the player.
     */
    private void cancelAsyncTask() {
        if (getLiveLinkTask != null && getLiveLinkTask.getStatus() != AsyncTask.Status.FINISHED) {
            Log.d(TAG, "canceling async task");
            getLiveLinkTask.cancel(true);
        }
    }

    /**
     * Sends a statistics ping for the current channel.
     * Channel ids: 1-6 TV channels, 7-14 radio channels, 15 tv.slo1a, 16 ra.sport202.
     *
     * @param activeNow true for the "liveplay" ping sent when playback starts
     */
    private void sendStatistics(boolean activeNow){
        Log.d(TAG, "-- SEND STATS --");

        // Generiraj random number -> za nov id
        int identifier = new Random().nextInt(1000 - 100) + 100;
        // identifier is nextInt(900) + 100, so 100 to 999, sent as the t parameter; which_channel
        // stays 0 for any id outside the switch.
        int which_channel = 0;

        switch (programApiId){
            case "tv.slo1":
                which_channel = 1;
                break;
            case "tv.slo2":
                which_channel = 2;
                break;
            case "tv.slo3":
                which_channel = 3;
                break;
            case "tv.kp1":
                which_channel = 4;
                break;
            case "tv.mb1":
                which_channel = 5;
                break;
            case "tv.mmctv":
                which_channel = 6;
                break;

            // radio
            case "ra.a1":
                which_channel = 7;
                break;
            case "ra.val202":
                which_channel = 8;
                break;
            case "ra.ars":
                which_channel = 9;
                break;
            case "ra.mb1":
                which_channel = 10;
                break;
            case "ra.rsi":
                which_channel = 11;
                break;
            case "ra.kp":
                which_channel = 12;
                break;
            case "ra.capo":
                which_channel = 13;
                break;
            case "ra.mmr":
                which_channel = 14;
                break;

            // 1A TV
            case "tv.slo1a":
                which_channel = 15;
                break;

            case "ra.sport202":
                which_channel = 16;
                break;
        }

        String url = "";
        // Example: tv.slo2 with weekly_no 4567890 and identifier 345 gives the path
        // liveplay/2/4567890/1/ with t=345 for the first request, and live/2/4567890/ with t=345
        // for a periodic one.
        if(activeNow){
            url = "https://api.broadcaster.example/stats/log/liveplay/"+which_channel+"/"+weekly_no+"/1/?t="+identifier;
        } else {
            url = "https://api.broadcaster.example/stats/log/live/"+which_channel+"/"+weekly_no +"/?t="+identifier;
        }
        Log.d(TAG, "SEND STATS URL: " + url);
        // One queue for the activity's pings, stopped in onDestroy.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The response is only logged; nothing else depends on it.
                        Log.d(TAG, response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e(TAG, "SEND STATS Error sending statistics");
            }
        });
        // The tag equals the string onStop cancels by, so pending requests stop when the activity
        // is hidden.
        stringRequest.setTag(TAG);
        requestQueue.add(stringRequest);
    }


    // ASYNC TASK CLASSES BELOW
    private class GetLiveLinkTask extends AsyncTask<String, Void, JSONObject> {
        /**
         * Fetches the stream description for one API id on a background thread and applies it on
         * the main thread: success fills the details panel, sets pgmSrc and starts playback;
         * failure shows the error panel with a retry.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d(TAG, "getLiveLinkTask START");

            // Both panels stay hidden while the request runs.
            tvPlayerErrorLayout.setVisibility(View.GONE);
            tvPlayerDetailsContainer.setVisibility(View.GONE);
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            // Runs off the main thread; the session id from preferences is appended, empty when
            // none is stored.
            String url = "https://api.broadcaster.example/ava/getLiveStream/" + params[0] + "?client_id=YOUR_CLIENT_ID&session_id=" + userSession;
            return jsonParser.getJSONfromURL(url);
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            Log.d(TAG, "getLiveLinkTask END");

            // A null from the parser is the failure case, handled in the else branch.
            liveStreamObj = jsonParser.parseJSONgetLiveStream(json);
            if(liveStreamObj != null) {
                tvPlayerDetailsContainer.setVisibility(View.VISIBLE);

                isFallback = false;

                // program icon
                ImageView tv_player_container_program_icon = findViewById(R.id.tv_player_container_program_icon);
                // position must index programIcons; an entry of 0 from the lookup in onCreate is
                // passed on as it is.
                int drawable = programIcons.get(position);
                tv_player_container_program_icon.setImageResource(drawable);

                TextView tv_time_current = findViewById(R.id.details_time_string);
                String time_current = liveStreamObj.getBroadcastDatePrettyCurrent();
                // An empty time leaves the line blank instead of showing the label alone.
                if ("".equals(time_current)) {
                    tv_time_current.setText("");
                } else {
                    tv_time_current.setText(getResources().getString(R.string.now_show_details) + time_current);
                }

                TextView tv_title_current = findViewById(R.id.details_title);
                String title_current = liveStreamObj.getTitleCurrent();
                tv_title_current.setText(title_current);

                TextView tv_time_next = findViewById(R.id.details_time_string_next);
                String time_next = liveStreamObj.getBroadcastDatePrettyNext();
                if ("".equals(time_next)) {
                    tv_time_next.setText("");
                } else {
                    tv_time_next.setText(getResources().getString(R.string.next_show) + time_next);
                }

                TextView tv_title_next = findViewById(R.id.details_title_next);
                String title_next = liveStreamObj.getTitleNext();
                tv_title_next.setText(title_next);

                // SYNOPSIS
                String txreq_synopsis = liveStreamObj.getTxreqSynopsisCurrent();
                // Example: equal synopses show once; different ones show the txreq synopsis, a
                // blank line, then the program synopsis.
                if (!liveStreamObj.getProgSynopsisCurrent().equals(liveStreamObj.getTxreqSynopsisCurrent())) {
                    txreq_synopsis = liveStreamObj.getTxreqSynopsisCurrent() + "\n\n" + liveStreamObj.getProgSynopsisCurrent();
                }
                TextView tv_synopsis_current = findViewById(R.id.details_current_desc);
                tv_synopsis_current.setText(txreq_synopsis);

                View divider = findViewById(R.id.divider_second);
                // The divider is hidden when no synopsis text results, as when both synopses are
                // empty.
                if (txreq_synopsis.equals("")) {
                    divider.setVisibility(View.GONE);
                } else {
                    divider.setVisibility(View.VISIBLE);
                }

                // Must be set before initializePlayer, which builds the HLS source from it.
                pgmSrc = liveStreamObj.getVideoMediaTypeUrl();
                Log.d(TAG, "pgmSRC iz APIja: " + pgmSrc);

                initializePlayer();
            } else {
                Log.d(TAG, "getting falback address");

                // isFallback makes onResume retry; releasePlayer(true) also ends casting, as
                // setCurrentItem cannot load a channel without liveStreamObj.
                isFallback = true;
                cancelAsyncTask();
                releasePlayer(true);
                tvPlayerErrorLayout.setVisibility(View.VISIBLE);

                Button tv_player_error_button = findViewById(R.id.tv_player_error_button);
                // The retry button runs the whole getAPIdata again, including a new liveplay
                // request; the listener is set anew on every failure.
                tv_player_error_button.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        getAPIdata();
                    }
                });
            }
        }
    }
}
