/*
 * Shows the live-radio screen for one station. Each resume fetches that station's live-stream
 * details in GetLiveLinkTask and fills the bottom sheet and detail views from the parsed
 * LiveStream. It then starts and binds RadioPlayerServiceAkamai with the stream source. The
 * service answers through Messenger messages handled by IncomingMessageHandler. Its MSG_PLAYER_OBJ
 * reply carries the service's station index, playback state and player object, and these either
 * attach to the on-screen controls or restart the service with this screen's source. When a cast
 * session becomes available, CastPlayer takes over and loads the station's fallback MP3 address
 * instead of the API source.
 */
package si.elsaza.rtv;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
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
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.PlaybackPreparer;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.drm.FrameworkMediaDrm;
import com.google.android.exoplayer2.ext.cast.CastPlayer;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.MappingTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerControlView;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.util.ErrorMessageProvider;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.framework.CastButtonFactory;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.common.images.WebImage;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONObject;

import si.elsaza.rtv.objects.LiveStream;
import si.elsaza.rtv.util.JSONParser;
import si.elsaza.rtv.util.Numbers;
import si.elsaza.rtv.util.TimeHelper;


/**
 * Implements PlaybackPreparer so the player view's retry calls preparePlayback, and
 * ServiceConnection so the activity itself receives the bind callbacks through mConnection.
 */
public class LivePlayerRadioActivity extends AppCompatActivity implements View.OnClickListener, PlaybackPreparer, PlayerControlView.VisibilityListener, ServiceConnection {

    final String TAG = "LivePlayerRadioActivity";

    /**
     * Compared with the "programType" extra; any value other than PGM_TYPE_RADIO selects the TV
     * resource arrays.
     */
    public static int PGM_TYPE_RADIO = 0;
    public static int PGM_TYPE_TV = 1;

    /**
     * Audio URL from the last successful stream response, sent to the service as "src"; it stays
     * empty until the first response is parsed.
     */
    String pgmSrc;

    int programType;
    /**
     * Station index shared by programApiIds, programIcons, programUrlsFallbackMP3 and the
     * sendStats switch, so all four must list stations in the same order; set from the intent and
     * from bottom-sheet tags.
     */
    private int position = -1;
    private boolean isFullScreen = false;
    /**
     * Read once in onCreate from default preferences; an absent entry leaves it empty, and the
     * request then carries an empty session value.
     */
    String userSession;
    SharedPreferences preferences;
    private Button settingsButton;

    /**
     * Id for the current station, passed as the only parameter to GetLiveLinkTask.
     */
    String programApiId = "";

    Bundle bundleRecieved;

    /**
     * Null while a request is pending or after a failed parse; the cast branch of setCurrentItem
     * reads its title and image, so it needs a parsed object.
     */
    LiveStream liveStreamObj;
    JSONParser jsonParser;
    /**
     * Latest fetch, kept so cancelAsyncTask can cancel it before another station or a restart
     * begins.
     */
    GetLiveLinkTask getLiveLinkTask;

    /**
     * NOT_PLAYING until the service reports a position, so it never equals a real index.
     */
    private int positionInService = RadioPlayerServiceAkamai.NOT_PLAYING; // za primerjavo katera oddaja se v serviceu predvaja

    private LinearLayout controlsRoot;

    LinearLayout tvPlayerErrorLayout;

    ProgressBar tvPlayerProgress;
    ScrollView scrollView;
    RelativeLayout tvPlayerDetailsContainer;
    Button showVideoButton;
    RelativeLayout tvContainer;
    FrameLayout tvPlayerHolder;

    Toolbar toolbar;

    LinearLayout layoutBottomSheet;
    BottomSheetBehavior sheetBehavior;
    /**
     * Drawable ids resolved by name in onCreate, in the same order as the icon array;
     * Resources.getIdentifier gives 0 for a name it cannot find.
     */
    private ArrayList<Integer> programIcons = new ArrayList<>();
    /**
     * Both arrays are replaced in onCreate by resource arrays, so their length comes from
     * resources, not from the 20 slots allocated here.
     */
    private String[] programApiIds = new String[20];
    private String[] programUrlsFallbackMP3 = new String[20];
    /**
     * Set false after a successful parse and true when parsing yields no stream.
     */
    private boolean isFallback;

    boolean isVideoAvailable = false;

    CastContext castContext;
    PlayerControlView castControlView;
    CastPlayer castPlayer;
    ImageButton exoNextButton;

    /**
     * Stand-alone control view used in place of PlayerView's built-in controller, which onCreate
     * turns off.
     */
    private PlayerControlView playerControlView;

    private boolean startAutoPlay;

    private PlayerView playerView;

    private DataSource.Factory mediaDataSourceFactory;
    /**
     * The SimpleExoPlayer handed over by the service; it stays null until a MSG_PLAYER_OBJ reply
     * whose station matches position.
     */
    private SimpleExoPlayer player;
    /**
     * Either player or castPlayer; setCurrentPlayer and setCurrentItem branch on which one it is.
     */
    private Player currentPlayer;
    private ExoPlayer player2;
    private MediaSource mediaSource;
    private DefaultTrackSelector trackSelector;
    private DefaultTrackSelector.Parameters trackSelectorParameters;
    private TrackGroupArray lastSeenTrackGroupArray;
    private FrameworkMediaDrm mediaDrm;
    /**
     * Last state the service sent in arg2, or -1 before any report; compared against Player states
     * and RadioPlayerServiceAkamai.STATE_PAUSED.
     */
    int playBackState = -1;

    /**
     * True from the moment bindService is requested until doUnbindService; sendMessageToService
     * drops everything while it is false.
     */
    boolean mIsBound;
    /**
     * True only between onResume and onPause; the message handler ignores every message outside
     * that window instead of queueing it.
     */
    private boolean mIsRunning = false;
    /**
     * Set in onServiceConnected and cleared on disconnect; initializePlayer reads non-null as the
     * sign that the service has already been reached.
     */
    private Messenger mServiceMessenger = null;
    /**
     * Put in replyTo of each outgoing message so the service can answer into
     * IncomingMessageHandler.
     */
    private final Messenger mMessenger = new Messenger(new IncomingMessageHandler());
    /**
     * The same object goes to bindService and unbindService, so the unbind matches the earlier
     * binding.
     */
    private ServiceConnection mConnection = this;


    /** Check for System back press - when SlideUpPanel is open */
    @Override
    public void onBackPressed() {
        // An expanded sheet takes the first back press and only collapses; the next back press
        // leaves the screen.
        if (sheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The layout has to be set before any findViewById call below, or they would all return
        // null.
        setContentView(R.layout.live_player_activity);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // A theme without an action bar would make getSupportActionBar return null; the
        // NullPointerException is caught and only logged.
        try {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        } catch (Exception e) {
            Log.e(TAG, "getSupportActionBar() is null");
        }
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);

        // Shared cast context, used later to build CastPlayer in preparePlayerView.
        castContext = CastContext.getSharedInstance(this);

        castControlView = (PlayerControlView) findViewById(R.id.cast_control_view);

        tvPlayerHolder = (FrameLayout) findViewById(R.id.tv_player_holder);
        settingsButton = (Button) findViewById(R.id.tv_player_settings);
        settingsButton.setOnClickListener(this);
        tvContainer = (RelativeLayout) findViewById(R.id.tv_player_container);
        scrollView = (ScrollView) findViewById(R.id.tv_player_scroll);
        tvPlayerProgress = (ProgressBar) findViewById(R.id.tv_player_progress);
        tvPlayerDetailsContainer = (RelativeLayout) findViewById(R.id.tv_player_details_container);
        tvPlayerErrorLayout = (LinearLayout) findViewById(R.id.tv_player_error_layout);

        jsonParser = new JSONParser(this);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        userSession = preferences.getString("userSession", "");

        // The launching intent must carry extras; Bundle.getInt gives 0 for a missing key, so an
        // absent position selects the first station.
        bundleRecieved = this.getIntent().getExtras();
        programType = bundleRecieved.getInt("programType");
        position = bundleRecieved.getInt("position");

        // pick the API id from the list for the program type
        if (programType == PGM_TYPE_RADIO) {
            programApiIds = getResources().getStringArray(R.array.ra_program_api_ids);
        } else {
            programApiIds = getResources().getStringArray(R.array.tv_program_api_ids);
        }
        // position has to fall inside the chosen id array, or this line throws
        // ArrayIndexOutOfBoundsException.
        programApiId = programApiIds[position];


        // The fallback list is always the radio array, whatever programType holds; setCurrentItem
        // uses it as the cast stream address.
        programUrlsFallbackMP3 = getResources().getStringArray(R.array.ra_program_fallback_mp3);
        isFallback = false;
        pgmSrc = "";

        // program icons
        String[] icons;
        if (programType == PGM_TYPE_RADIO) {
            icons = getResources().getStringArray(R.array.ra_program_icons_big);
        } else {
            icons = getResources().getStringArray(R.array.tv_program_icons_big);
        }

        for (int i = 0; i < icons.length; i++) {
            // Names are looked up as drawables in the "si.elsaza.rtv" package, and the resulting
            // ids keep the order of the icon array.
            programIcons.add(this.getResources().getIdentifier(icons[i], "drawable", "si.elsaza.rtv"));
        }


        layoutBottomSheet = (LinearLayout) findViewById(R.id.live_player_bottom_sheet_container_ra);
        layoutBottomSheet.setVisibility(View.VISIBLE);


        sheetBehavior = BottomSheetBehavior.from(layoutBottomSheet);

        // The floating button and the title container both toggle the sheet between expanded and
        // collapsed.
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.tv_player_fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (sheetBehavior != null) {
                    if (sheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {
                        sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    } else {
                        sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    }
                }
            }
        });

        LinearLayout fab2 = (LinearLayout) findViewById(R.id.tv_player_title_container);
        fab2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (sheetBehavior != null) {
                    if (sheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED) {
                        sheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                    } else {
                        sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                    }
                }
            }
        });

        // The scroll container and the close icon only collapse the sheet, never expand it.
        LinearLayout fab3 = (LinearLayout) findViewById(R.id.tv_player_scroll_container);
        fab3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (sheetBehavior != null) {
                    sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
            }
        });

        ImageView fab4 = (ImageView) findViewById(R.id.ra_player_bottom_sheet_close);
        fab4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (sheetBehavior != null) {
                    sheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                }
            }
        });

        // switch from radio to the video player
        showVideoButton = (Button) findViewById(R.id.show_video_button);

        // Hands the same station to LivePlayerActivity, flagged with that activity's radio type,
        // and finishes this screen so back does not return to it.
        showVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                Intent nextIntent = new Intent(getApplication(), LivePlayerActivity.class);
                bundle.putInt("position", position);
                bundle.putInt("programType", LivePlayerActivity.PGM_TYPE_RADIO);
                bundle.putString("apiUrl", programApiIds[position]);
                nextIntent.putExtras(bundle);
                startActivity(nextIntent);
                finish();
            }
        });

        startAutoPlay = true;

        controlsRoot = (LinearLayout) findViewById(R.id.controls_root);
        controlsRoot.setVisibility(View.INVISIBLE);

        playerView = findViewById(R.id.player_view);

        playerControlView = findViewById(R.id.player_control_view);
        playerControlView.addVisibilityListener(this);


        playerView.setErrorMessageProvider(new PlayerErrorMessageProvider());
        playerView.requestFocus();
        // The PlayerView's own controller is disabled; playerControlView, attached to the same
        // player in preparePlayerView, supplies the controls.
        playerView.setUseController(false);
        playerControlView.setVisibility(View.VISIBLE);

        // onConfigurationChanged only reports later changes, so the starting orientation is
        // applied here once.
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            toggleFullScreen(true);
        } else {
            toggleFullScreen(false);
        }

        exoNextButton = (ImageButton) playerControlView.findViewById(R.id.exo_next_two);
        // The next button only talks to the service; the message is dropped unless the screen is
        // bound and connected.
        exoNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // play next
                sendMessageToService(RadioPlayerServiceAkamai.MSG_PLAYER_NEXT, 0);
            }
        });


    } // end onCreate


    /**
     * The view's tag must hold a station index as text; a view without a tag throws on toString.
     */
    public void tvPlayerBottomSheetClick(View v) {
        String tag = v.getTag().toString();
        int tagInt = Numbers.convertInteger(tag);

        // Any other converted value replaces position, so it must still be a valid index into
        // programApiIds.
        if (tagInt != -999999) {
            // The pending fetch is cancelled first so its onPostExecute cannot start the old
            // station; the player is released before the new request begins.
            cancelAsyncTask();
            releasePlayer();

                position = tagInt;
                programApiId = programApiIds[position];
                getAPIdata();

        }

    }


    @Override
    public void onResume() {
        // mIsRunning is set before the fetch so service replies triggered by it are handled; every
        // resume refetches and so runs initializePlayer again.
        super.onResume();

        mIsRunning = true;

        getAPIdata();
    }


    @Override
    public void onPause() {
        super.onPause();
        // Service messages arriving while paused are discarded by the handler, not delivered
        // later.
        mIsRunning = false;
    }


    @Override
    public void onStop() {
        super.onStop();
    }


    @Override
    protected void onDestroy() {
        // STATE_PAUSED - paused in the service. Otherwise the station plays on in the service, and
        // only this screen's binding ends.
        if (playBackState == RadioPlayerServiceAkamai.STATE_PAUSED) {
            // releasePlayer sends MSG_STOP_SELF and unbinds, but only when a player object was
            // received; otherwise nothing is released here.
            releasePlayer();
        } else {
            doUnbindService();
        }

        super.onDestroy();
    }


    /**
     * Only settingsButton registers this listener, and a click on it only logs the parent view.
     */
    @Override
    public void onClick(View view) {
        Log.d(TAG, "onClick: " + view.getParent());
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);


        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_live_player, menu);


        // Register the cast button to show the remote controller dialog
        CastButtonFactory.setUpMediaRouteButton(getApplicationContext(), menu, R.id.media_route_menu_item);


        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        switch (id) {
            // The toolbar's back arrow closes the screen instead of navigating up.
            case android.R.id.home:
                finish();
                return false;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Landscape gives the half-height holder and portrait the full 16:9 height; any other
        // orientation value leaves the layout unchanged.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            toggleFullScreen(true);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            toggleFullScreen(false);
        }
    }


    // ExoPlayer EventListener IMPLEMENTATION

    private class PlayerEventListener implements Player.EventListener {


        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            Log.d(TAG, "onPlayerStateChanged");

            // The progress spinner shows only while buffering; every other state hides it.
            if (playbackState == Player.STATE_BUFFERING) {
                tvPlayerProgress.setVisibility(View.VISIBLE);
            } else {
                tvPlayerProgress.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onSeekProcessed() {
            Log.d(TAG, "aaaa");
        }

        @Override
        public void onPositionDiscontinuity(int reason) {

            // Only a player that currently holds an error updates startAutoPlay; ordinary
            // discontinuities are ignored.
            ExoPlaybackException playerErr = player.getPlaybackError();

            if (playerErr != null) {
                Log.d(TAG, "onPositionDiscontinuity");
                updateStartPosition();
            }
        }

        @Override
        public void onPlayerError(ExoPlaybackException e) {

            // A stream that fell behind the live window resets autoplay and runs the whole start
            // path again, which restarts or rebinds the service; other errors only record
            // playWhenReady.
            if (isBehindLiveWindow(e)) {
                Log.d(TAG, "onPlayerError - isBehindLiveWindow");
                clearStartPosition();
                initializePlayer();
            } else {
                Log.d(TAG, "onPlayerError - else");
                updateStartPosition();
            }

        }


        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            Log.d(TAG, "onTracksChanged");
            // Reference comparison means the unsupported-track toasts appear once per new track
            // set, not on every selection change.
            if (trackGroups != lastSeenTrackGroupArray) {
                MappingTrackSelector.MappedTrackInfo mappedTrackInfo = trackSelector.getCurrentMappedTrackInfo();
                if (mappedTrackInfo != null) {
                    if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_VIDEO) == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                        Toast.makeText(LivePlayerRadioActivity.this, R.string.error_unsupported_video, Toast.LENGTH_LONG).show();
                    }
                    if (mappedTrackInfo.getTypeSupport(C.TRACK_TYPE_AUDIO) == MappingTrackSelector.MappedTrackInfo.RENDERER_SUPPORT_UNSUPPORTED_TRACKS) {
                        Toast.makeText(LivePlayerRadioActivity.this, R.string.error_unsupported_audio, Toast.LENGTH_LONG).show();
                    }
                }
                lastSeenTrackGroupArray = trackGroups;
            }
        }
    }


    @Override
    public void onVisibilityChange(int visibility) {

    }


    /**
     * Scans running services by class name; on newer Android versions getRunningServices lists
     * only the caller's own services, which covers this one.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }


    private void getAPIdata() {
        liveStreamObj = null;

        // An AsyncTask can run only once, so every call creates a fresh task; the previous task is
        // not cancelled here.
        getLiveLinkTask = new GetLiveLinkTask();
        getLiveLinkTask.execute(programApiId);

    }

    private void sendStats() {
        String programUrl = "https://stats.broadcaster.example/zivo/";

        String bigdata = "";
        // Indices 0 to 9 map to a station key and anything else to an empty key; for example
        // position 1 appends val202 before the pixel query.
        switch (position) {
            case 0: // ra 1
                bigdata = "ra1";
                break;
            case 1: // val 202
                bigdata = "val202";
                break;
            case 2: // ars
                bigdata = "ars";
                break;
            case 3: // ramb
                bigdata = "ramb";
                break;
            case 4: // rasi
                bigdata = "rasi";
                break;
            case 5: // rakp
                bigdata = "rakp";
                break;
            case 6: // capo
                bigdata = "capo";
                break;
            case 7: // rammr
                bigdata = "rammr";
                break;
            case 8: // Sport 202
                bigdata = "sport202";
                break;
            case 9: // RAZ
                bigdata = "raz";
                break;
            default:
                bigdata = "";
        }

        String url = programUrl + bigdata + "?_=pixel&utc_source=android";
        Log.d(TAG, "hidden webview: " + url);

        WebView myWebView = (WebView) findViewById(R.id.webViewLivePlayer);

        // Returning false keeps redirects inside the hidden WebView instead of handing them to
        // another app.
        myWebView.setWebViewClient(new WebViewClient()
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                return false;
            }
        });

        // The page is loaded with JavaScript on in a WebView taken from the layout, which must
        // contain webViewLivePlayer.
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.loadUrl(url);

    }



    // -----------------------------------------------
    // PLAYER
    // -----------------------------------------------
    private void initializePlayer() {


        Log.d(TAG, "initializePlayer");

            // The service receives the source as "src", the station as "position" and "isMP3" set
            // to false; pgmSrc is empty if no response has been parsed yet.
            Bundle b = new Bundle();
            Intent startIntent = new Intent(this, RadioPlayerServiceAkamai.class);
            b.putString("src", pgmSrc);
            b.putInt("position", position);
            b.putBoolean("isMP3", false);
            startIntent.putExtras(b);


            if (isMyServiceRunning(RadioPlayerServiceAkamai.class)) {
                Log.d(TAG, "isMyServiceRunning YES // pos: " + position + " // in service: " + positionInService);
                // positionInService starts at NOT_PLAYING, so a fresh screen never matches a valid
                // position. The first pass only binds, because mServiceMessenger is still null.
                // The reply to MSG_PLAYER_OBJ then fills positionInService, and if it still
                // differs, this branch runs on the next call and restarts the service with the new
                // src.
                if (mServiceMessenger != null && positionInService != position) {
                    Log.d(TAG, "mServiceMessenger != null");
                    // restartam service z novim URLjem
                    startService(startIntent);
                    doBindService();
                } else {
                    doBindService();

                }
            } else {

                // When the service is not running it is started before the bind, so it keeps
                // playing as a started service after this screen unbinds.
                startService(startIntent);
                doBindService();
            }

        // report the listen to the stats page
        sendStats();

    }



    /**
     * Called only from a MSG_PLAYER_OBJ reply whose station matches position; it attaches the
     * service's player to the view and controls.
     */
    private void preparePlayerView(SimpleExoPlayer playerToPrepare) {

        this.player = playerToPrepare;


        playerView.setPlayer(player);
        playerControlView.setPlayer(player);
        // Makes the view's retry action call preparePlayback on this activity.
        playerView.setPlaybackPreparer(this);

        // Applies the state received with MSG_PLAYER_OBJ before the player is displayed.
        switchPlayerState();
        // currentPlayer is set to the local player before the cast check, so a later session
        // change can be told apart by reference.
        currentPlayer = player;
        playerControlView.show();
        castControlView.hide();

        // CAST
        // Made once and kept until releaseCast, however often the view is prepared.
        if (castPlayer == null) {
            castPlayer = new CastPlayer(castContext);
            castPlayer.setSessionAvailabilityListener(new CastPlayer.SessionAvailabilityListener() {
                @Override
                public void onCastSessionAvailable() {
                    if (castPlayer != null) {
                        setCurrentPlayer(castPlayer);
                    }
                }

                @Override
                public void onCastSessionUnavailable() {
                    if (player != null) {
                        setCurrentPlayer(player);
                    }

                }
            });
        }
        castControlView.setPlayer(castPlayer);



        // The listener only reports later changes, so a session that already exists is switched to
        // here.
        if (castPlayer.isCastSessionAvailable()) {
            setCurrentPlayer(castPlayer);
        }

    }


    /**
     * Showing the cast controls also stops the local player, so audio does not play in two places;
     * setCurrentItem then loads or reloads the item.
     */
    private void setCurrentPlayer(Player currentPlayer) {

        Log.d(TAG, "setCurrentPlayer");

        this.currentPlayer = currentPlayer;

        if (currentPlayer == player) {
            playerControlView.show();
            castControlView.hide();
        } else {
            playerControlView.hide();
            castControlView.show();
            if (player != null) {
                player.stop();
            }
        }

        setCurrentItem();
    }

    private void setCurrentItem() {
        Log.d(TAG, "setCurrentItem: " + programUrlsFallbackMP3[position]);
        // Casting builds live music metadata from liveStreamObj and loads the station's fallback
        // MP3 address as audio/mpeg-L2; C.TIME_UNSET starts at the default position.
        if (currentPlayer == castPlayer) {
            MediaMetadata movieMetadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MUSIC_TRACK);
            movieMetadata.putString(MediaMetadata.KEY_TITLE, liveStreamObj.getTitleCurrent());
            movieMetadata.addImage(new WebImage(Uri.parse(liveStreamObj.getPgmImage())));

            MediaInfo mediaInfo = new MediaInfo.Builder(programUrlsFallbackMP3[position])
                    .setStreamType(MediaInfo.STREAM_TYPE_LIVE)
                    .setContentType("audio/mpeg-L2")
                    .setMetadata(movieMetadata)
                    .build();

            MediaQueueItem item = new MediaQueueItem.Builder(mediaInfo).build();
            // Stopping with reset clears the previous cast item before the new one loads.
            castPlayer.stop(true);
            castPlayer.loadItem(item, C.TIME_UNSET);


        } else {
            // Returning to the local player rebuilds everything: the pending fetch is cancelled,
            // the player released and the stream requested again.
            if (currentPlayer != null) {
                cancelAsyncTask();
                releasePlayer();
                getAPIdata();
            }

        }
    }




    @Override
    public void preparePlayback() {
        Log.d(TAG, "prepare playback");
        initializePlayer();
    }


    /**
     * Maps playBackState to the spinner only; for example the initial -1 lands in the last branch
     * and hides it.
     */
    private void switchPlayerState() {

        Log.d(TAG, "PlayerState: " + playBackState);

        if (playBackState == Player.STATE_ENDED) {
            Log.d(TAG, "STATE_ENDED: " + playBackState);
            tvPlayerProgress.setVisibility(View.INVISIBLE);
        } else if (playBackState == Player.STATE_READY) {
            Log.d(TAG, "STATE_READY: " + playBackState);
            tvPlayerProgress.setVisibility(View.INVISIBLE);
        } else if (playBackState == Player.STATE_BUFFERING) {
            Log.d(TAG, "STATE_BUFFERING: " + playBackState);
            tvPlayerProgress.setVisibility(View.VISIBLE);
        } else if (playBackState == RadioPlayerServiceAkamai.STATE_PAUSED) {
            Log.d(TAG, "RadioPlayerServiceAkamai.STATE_PAUSED: " + playBackState);
            tvPlayerProgress.setVisibility(View.INVISIBLE);
        } else {
            Log.d(TAG, "MSG_STATE_ELSE: " + playBackState);
            tvPlayerProgress.setVisibility(View.INVISIBLE);
        }


    }
    /**
     * Does nothing until a player object has arrived; the stop-self message goes first because
     * sending needs mIsBound and mServiceMessenger, which the unbind at the end clears.
     */
    private void releasePlayer() {
        if (player != null) {
            // pause
            sendMessageToService(RadioPlayerServiceAkamai.MSG_STOP_SELF, 0);

            updateTrackSelectorParameters();
            updateStartPosition();

            // player here is the instance handed over by the service in MSG_PLAYER_OBJ.
            player.release();
            player = null;
            mediaSource = null;
            trackSelector = null;

            doUnbindService();
        }
    }

    /**
     * Stopping with reset comes before release; nulling the field lets preparePlayerView build a
     * new CastPlayer.
     */
    private void releaseCast() {
        if (castPlayer != null) {
            Log.d(TAG, "release cast");
            castPlayer.stop(true);
            castPlayer.release();
            castPlayer = null;
        }
    }


    private void updateTrackSelectorParameters() {
        if (trackSelector != null) {
            // With no trackSelector the saved parameters stay as they were.
            trackSelectorParameters = trackSelector.getParameters();
        }
    }

    private void updateStartPosition() {
        if (player != null) {
            // Remembers whether the player wanted to play, so a rebuilt player can resume the same
            // way.
            startAutoPlay = player.getPlayWhenReady();
        }
    }

    private void clearStartPosition() {
        // Resets to autoplay after a behind-live-window error.
        startAutoPlay = true;
    }


    /**
     * Only records the flag; fitVideoIntoScreen reads it to pick the holder height.
     */
    public void toggleFullScreen(boolean fullscreenB) {
        Log.d(TAG, "toggleFullScreen");
        if (!fullscreenB) {
            isFullScreen = false;
        } else {
            isFullScreen = true;
        }
        fitVideoIntoScreen();

    }

    /**
     * Only tvPlayerHolder is resized: its width is the screen width and its height follows
     * 1280:720, halved in fullscreen. For width 1080: 1080*720/1280 = 607 in integer division, or
     * 303 in fullscreen.
     */
    private void fitVideoIntoScreen() {
        Log.d(TAG, "fitVideoIntoScreen");


        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);

        int screenHeight = dm.heightPixels;
        int screenWidth = dm.widthPixels;


        Log.d(TAG, "ABC screenHeight:" + screenHeight);
        Log.d(TAG, "ABC screenWidth:" + screenWidth);


        TypedValue tv = new TypedValue();
        int actionBarHeight = 0;
        if (toolbar != null) {
            actionBarHeight = toolbar.getHeight();
        }


        ViewGroup.LayoutParams rlp = tvPlayerHolder.getLayoutParams();
        ViewGroup.LayoutParams rlp2 = playerView.getLayoutParams();


        int AVwidth = 1280;
        int AVheight = 720;


        Log.d(TAG, "ABC AVwidth:" + AVwidth);
        Log.d(TAG, "ABC AVheight:" + AVheight);

        rlp.width = screenWidth;
        // Multiplying before dividing keeps integer precision; dividing first would give 1080/1280
        // = 0.
        rlp.height = ((rlp.width*AVheight)/ AVwidth);


        if (isFullScreen) {
            rlp.height = (rlp.width * AVheight) / (AVwidth * 2);
        }

        tvPlayerHolder.setLayoutParams(rlp);

        Log.d(TAG, "ABC fitVideoIntoScreen - screen size: " + rlp.width + "/" + rlp.height);
    }

    private int getScreenOrientation() {
        Display getOrient = getWindowManager().getDefaultDisplay();
        // Equal sides count as square, so a width of 1080 with height 1080 returns 3.
        int orientation; /* 1 - portrait; 2- horizontal; 3 - square */
        if(getOrient.getWidth()==getOrient.getHeight()){
            /* Square Screen */
            orientation = 3;
        } else {
            if(getOrient.getWidth() < getOrient.getHeight()){
				/*
				 * Portrait Mode.
				 */
                orientation = 1;
            }else {
                orientation = 2;
                /*
                 * Landscape Mode.
                 */
            }
        }
        return orientation;
    }

    public int getStatusBarHeight() {
        int result = 0;
        // The system status-bar dimension is looked up by name; getIdentifier gives 0 when it is
        // missing, and then the method returns 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }
    /**
     * Only source errors qualify; the whole cause chain is walked, so a BehindLiveWindowException
     * wrapped inside an IOException still returns true.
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

    private void cancelAsyncTask() {
        // if there's already a getLiveLinkTask asynctask running, cancel it
        if (getLiveLinkTask != null && getLiveLinkTask.getStatus() != AsyncTask.Status.FINISHED) {
            Log.d(TAG, "canceling async task");
            // cancel(true) may interrupt the download, and a cancelled AsyncTask runs onCancelled
            // instead of onPostExecute, so its result never reaches the views.
            getLiveLinkTask.cancel(true);
        }
    }

    private class PlayerErrorMessageProvider implements ErrorMessageProvider<ExoPlaybackException> {

        @Override
        public Pair<Integer, String> getErrorMessage(ExoPlaybackException e) {
            // Every error gets the generic text unless it is a renderer error caused by a decoder
            // initialization failure.
            String errorString = getString(R.string.error_generic);
            if (e.type == ExoPlaybackException.TYPE_RENDERER) {
                Exception cause = e.getRendererException();
                if (cause instanceof MediaCodecRenderer.DecoderInitializationException) {
                    // Special case for decoder initialization failures.
                    MediaCodecRenderer.DecoderInitializationException decoderInitializationException =
                            (MediaCodecRenderer.DecoderInitializationException) cause;
                    // A null codec info means no decoder was found, as opposed to one that
                    // failed to start.
                    if (decoderInitializationException.codecInfo == null) {
                        if (decoderInitializationException.getCause() instanceof MediaCodecUtil.DecoderQueryException) {
                            errorString = getString(R.string.error_querying_decoders);
                        } else if (decoderInitializationException.secureDecoderRequired) {
                            errorString =
                                    getString(
                                            R.string.error_no_secure_decoder, decoderInitializationException.mimeType);
                        } else {
                            errorString =
                                    getString(R.string.error_no_decoder, decoderInitializationException.mimeType);
                        }
                    } else {
                        errorString =
                                getString(
                                        R.string.error_instantiating_decoder,
                                        decoderInitializationException.codecInfo.name);
                    }
                }
            }
            // The message is paired with error code 0.
            return Pair.create(0, errorString);
        }
    }


    // -----------------------------------------------
    // SERVICE
    // -----------------------------------------------
    @Override
    public void onServiceConnected(ComponentName className,IBinder localService)
    {
        Log.d(TAG, "onServiceConnected");
        // The messenger has to be set before the two sends below, because sendMessageToService
        // skips sending while it is null.
        mServiceMessenger=new Messenger(localService);

        // register client, then request the player object
        sendMessageToService(RadioPlayerServiceAkamai.MSG_REGISTER_CLIENT, 0);
        sendMessageToService(RadioPlayerServiceAkamai.MSG_PLAYER_OBJ, 0);
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0)
    {
        // mIsBound stays true, but outgoing messages are dropped until the service connects again.
        mServiceMessenger=null;
    }


    private void sendMessageToService(int intvaluetosend, int wheretoposition) {
        // The third argument is always 0 through this overload.
        sendMessageToService(intvaluetosend, wheretoposition, 0);
    }

    /**
     * The same value goes into both arg1 and arg2; the message is silently dropped when the screen
     * is not bound or not yet connected, and RemoteException is ignored.
     */
    private void sendMessageToService(int intvaluetosend, int wheretoposition, int what) {
        if (mIsBound) {
            Log.d(TAG, "isbound, sending: " + intvaluetosend);
            if (mServiceMessenger != null) {
                Log.d(TAG, "mServiceMessenger != null");
                try {
                    Message msg = Message.obtain(null, intvaluetosend, wheretoposition, wheretoposition);
                    msg.replyTo = mMessenger;
                    mServiceMessenger.send(msg);
                } catch (RemoteException e) {
                }
            }
        }
    }


    void doBindService() {
        Log.d(TAG, "doBindService");
        // Binding through the application context means unbindService must use that context too,
        // as doUnbindService does; BIND_AUTO_CREATE creates the service if needed.
        getApplicationContext().bindService(new Intent(this, RadioPlayerServiceAkamai.class), mConnection, Context.BIND_AUTO_CREATE);
        // Marked bound at once, before onServiceConnected; sends still wait for mServiceMessenger.
        mIsBound = true;
    }

    /**
     * The unregister message is sent only if the service is connected; the unbind itself happens
     * whenever a binding was requested.
     */
    void doUnbindService() {
        if (mIsBound) {
            if (mServiceMessenger != null) {
                try {
                    // unregister client
                    Message msg = Message.obtain(null, 2);
                    msg.replyTo = mMessenger;
                    mServiceMessenger.send(msg);
                } catch (RemoteException e) {
                }
            }
            // Detach our existing connection.
            getApplicationContext().unbindService(mConnection);

            mIsBound = false;
        }
    }





    /**
     * One-shot fetch of the live-stream JSON for the id passed to execute; all view updates happen
     * in onPostExecute on the main thread.
     */
    private class GetLiveLinkTask extends AsyncTask<String, Void, JSONObject> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d(TAG, "getLiveLinkTask START");

            // Both panels are hidden at the start so a retry clears an earlier error screen.
            tvPlayerErrorLayout.setVisibility(View.GONE);
            tvPlayerDetailsContainer.setVisibility(View.GONE);


        }

        @Override
        protected JSONObject doInBackground(String... params) {
            // The station id and userSession are appended to the query exactly as they are,
            // without encoding.
            String PROGRAM_URL = "https://api.broadcaster.example/ava/getLiveStream/" + params[0] + "?client_id=YOUR_CLIENT_ID&session_id=" + userSession;

            JSONObject json = jsonParser.getJSONfromURL(PROGRAM_URL);

            return json;
        }


        @Override
        protected void onPostExecute(JSONObject json) {
            Log.d(TAG, "getLiveLinkTask END");
            // A null result from the parser selects the error branch below.
            liveStreamObj = jsonParser.parseJSONgetLiveStream(json);

            if (liveStreamObj != null) {
                tvPlayerDetailsContainer.setVisibility(View.VISIBLE);
                isFallback = false;

                //set image
                ImageView ra_player_image_background = (ImageView) findViewById(R.id.ra_player_image_background);
                // The image address travels to DownloadVideoImageTask in the view's tag; an empty
                // address hides the image.
                if (!liveStreamObj.getPgmImage().equals("")) {
                    ra_player_image_background.setTag(liveStreamObj.getPgmImage());
                    new DownloadVideoImageTask().execute(ra_player_image_background);
                } else {
                    ra_player_image_background.setVisibility(View.GONE);
                }

                // pgmSrc is updated before initializePlayer at the end, so the service receives
                // this response's source.
                pgmSrc = liveStreamObj.getAudioMediaTypeUrl();

                // The switch-to-video button appears only when the media type is exactly "video".
                if (liveStreamObj.getMediaType().equals("video")) {
                    showVideoButton.setVisibility(View.VISIBLE);
                } else {
                    showVideoButton.setVisibility(View.GONE);
                }
                // DATA FILL
                ImageView tvPlayerContainerIcon = (ImageView) findViewById(R.id.tv_player_container_program_icon);
                // position must also fit programIcons, whose order follows the icon array.
                tvPlayerContainerIcon.setImageResource(programIcons.get(position));

                // details
                TextView detailsTimeString = (TextView) findViewById(R.id.details_time_string);
                String pgmTime = liveStreamObj.getBroadcastDatePrettyCurrent();
                // An empty time leaves the label blank instead of showing the prefix alone.
                if ("".equals(pgmTime)) {
                    detailsTimeString.setText("");
                } else {
                    detailsTimeString.setText(getResources().getString(R.string.now_show_details) + pgmTime);
                }

                TextView detailsTitle = (TextView) findViewById(R.id.details_title);
                detailsTitle.setText(liveStreamObj.getTitleCurrent());



                TextView detailsTimeStringNext = (TextView) findViewById(R.id.details_time_string_next);
                String pgmTimeNext = liveStreamObj.getBroadcastDatePrettyNext();
                if ("".equals(pgmTimeNext)) {
                    detailsTimeStringNext.setText("");
                } else {
                    detailsTimeStringNext.setText(getResources().getString(R.string.next_show) + pgmTimeNext);
                }

                TextView detailsTitleNext = (TextView) findViewById(R.id.details_title_next);
                detailsTitleNext.setText(liveStreamObj.getTitleNext());



                String progSynopsis = liveStreamObj.getTxreqSynopsisCurrent();
                // When the two synopses differ both are shown: "A" and "B" become "A", a blank
                // line, then "B"; equal texts show once.
                if (!liveStreamObj.getProgSynopsisCurrent().equals(liveStreamObj.getTxreqSynopsisCurrent())) {
                    progSynopsis = liveStreamObj.getTxreqSynopsisCurrent() + "\n\n" + liveStreamObj.getProgSynopsisCurrent();
                }
                TextView detailsDescCurrent = (TextView) findViewById(R.id.details_current_desc);
                detailsDescCurrent.setText(progSynopsis);

                View dividerSecond = (View) findViewById(R.id.divider_second);
                // The divider is hidden when there is no synopsis text at all.
                if (progSynopsis.equals("")) {
                    dividerSecond.setVisibility(View.GONE);
                } else {
                    dividerSecond.setVisibility(View.VISIBLE);
                }

                Log.d(TAG, "pgmSRC iz APIja: " + pgmSrc);
                Log.d(TAG, "positionInService: " + positionInService);
                Log.d(TAG, "position: " + position);
                // Playback starts only after every view is filled and pgmSrc is set.
                initializePlayer();

            } else {
                // no stream data, show the error layout with a retry button
                Log.e(TAG, "Tezava pri nalaganju, going again 2 - fallback");
                isFallback = true;
                // On failure any held player is released and the error layout shows; each failure
                // assigns a fresh retry listener that runs a new fetch.
                cancelAsyncTask();
                releasePlayer();

                tvPlayerErrorLayout.setVisibility(View.VISIBLE);

                // Intent Retry button click
                Button tvPlayerErrorButton = (Button) findViewById(R.id.tv_player_error_button);
                tvPlayerErrorButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getAPIdata();
                    }
                });

            }

        }
    }




    /**
     * Loads the image named by the ImageView's tag in the background and shows it, or hides the
     * view when nothing usable arrives.
     */
    public class DownloadVideoImageTask extends AsyncTask<ImageView, Void, Bitmap> {
        ImageView videoBackgroundImage;

        @Override
        protected Bitmap doInBackground(ImageView... imageViews) {
            Bitmap mIcon1 = null;
            try {

                this.videoBackgroundImage = imageViews[0];
                // The tag must be a String address; any exception in loading is swallowed and
                // leaves the result null.
                String bitmapTag = (String) videoBackgroundImage.getTag();
                mIcon1 = download_Image(bitmapTag);

            } catch (Exception e) { }
            return mIcon1;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // A successful decode replaces the drawable and shows the view.
            if (result != null && videoBackgroundImage != null) {
                try {
                    BitmapDrawable bd = new BitmapDrawable(LivePlayerRadioActivity.this.getResources(), result);

                    videoBackgroundImage.setImageDrawable(bd);
                    videoBackgroundImage.setVisibility(View.VISIBLE);
                } catch (OutOfMemoryError e) {
                    videoBackgroundImage.setVisibility(View.GONE);
                    Log.e(TAG, "DownloadImageTask OutOfMemoryError: " + e.getMessage());
                }
                catch( Exception e ) {
                    videoBackgroundImage.setVisibility(View.GONE);
                    Log.e(TAG, "DownloadImageTask Exception: " + e.getMessage());
                }
            } else {
                videoBackgroundImage.setVisibility(View.GONE);
            }

        }

        /**
         * Decodes in two passes: bounds only, then a sampled decode; the stream is opened twice
         * because the first decode consumes it.
         */
        private Bitmap download_Image(String url) {
            Bitmap mIcon11= null;
            InputStream in = null;
            try {
                in = new URL(url).openStream();

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(in, null, options);
                int originalWidth = options.outWidth;
                int originalHeight = options.outHeight;

                int scale = 1;
                while( true ){
                    // Halves while both halves stay at least 720. For 3000x2000 one halving gives
                    // 1500x1000 and scale 2, then 500 is below 720 and the loop stops; 1280x720
                    // stops at once with scale 1.
                    if( originalWidth/2 < 720 || originalHeight/2 < 720 )
                        break;

                    originalWidth = originalWidth/2;
                    originalHeight = originalHeight/2;
                    scale = scale*2;
                }
                Log.d(TAG, "SCALE: " + scale);
                //close and reopen stream
                in.close();
                in = new URL(url).openStream();

                BitmapFactory.Options options2 = new BitmapFactory.Options();
                // scale is always a power of two here, matching how BitmapFactory applies
                // inSampleSize.
                options2.inSampleSize = scale;
                mIcon11 = BitmapFactory.decodeStream(in, null, options2);
            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            } finally {
                // The stream is closed in all cases; a failure while closing is ignored.
                try { if (in != null) in.close(); } catch (IOException e) { }
            }

            return mIcon11;
        }
    }


    // -----------------------------------------------
    // MESSAGE HANDLER
    // -----------------------------------------------
    /**
     * When binding to the service, we need to specify an implementation of Handler so that the
     * service can send us messages. To do that, simply subclass a Handler and implement the handleMessage() method.
     */
    private class IncomingMessageHandler extends Handler
    {

        @Override
        public void handleMessage(Message msg)
        {

            Log.d(TAG, "IncomingHandler:handleMessage: " + msg.what);
            // Every message, including player handover, is dropped while the screen is not
            // resumed.
            if (mIsRunning)
            {
                switch (msg.what)
                {
                    case RadioPlayerServiceAkamai.MSG_PRETTY_TIME: // progress update

                        // arg1 and arg2 hold the programme start and end in Unix seconds, compared
                        // against the current Unix time.
                        int currentDateTime = TimeHelper.GetUnixCurrentDateTime();
                        int pubDateUnix = msg.arg1;
                        int endDateUnix = msg.arg2;
                        String pubDatePretty = "";
                        String endDatePretty = "";


                        pubDatePretty = TimeHelper.unixToPrettyDateTime("HH:mm:ss", pubDateUnix);
                        endDatePretty = TimeHelper.unixToPrettyDateTime("HH:mm:ss", endDateUnix);
                        Log.d(TAG, "posPretty" + pubDatePretty);
                        Log.d(TAG, "allPretty" + endDatePretty);

                        // Example: with now at 1000 and end at 970 the difference is 30, below 60,
                        // so the next button is shown pressed; with end at 900 it is 100 and not
                        // pressed; an end still ahead gives a negative value and counts as below
                        // 60.
                        int updatedDiff = currentDateTime-endDateUnix;

                        Log.d(TAG, "diff: " + updatedDiff);
                        if (updatedDiff < 60) {
                            Log.d(TAG, "diff je mnj kot 60");
                            exoNextButton.setPressed(true);
                        } else {
                            Log.d(TAG, "diff je VEC kot 60");
                            exoNextButton.setPressed(false);
                        }



                        // Only the end time is shown, and only if the control layout contains
                        // exo_duration2.
                        TextView progressTextTwo = playerControlView.findViewById(R.id.exo_duration2);
                        if (progressTextTwo != null) {
                            progressTextTwo.setText(endDatePretty);
                        }

                        break;

                    case RadioPlayerServiceAkamai.MSG_SET_INT_VALUE:
                        Log.d(TAG, "Incoming Message int: " + msg.arg1);
                        break;
                    case RadioPlayerServiceAkamai.MSG_START_PLAYING:
                        Log.d(TAG, "MSG_START_PLAYING, position: " + msg.arg1 + " offset: " + msg.arg2);
                        break;
                    case RadioPlayerServiceAkamai.MSG_PLAYING_ERROR:
                        Log.d(TAG, "MSG_PLAYING_ERROR, position: " + msg.arg1);
                        break;
                    case RadioPlayerServiceAkamai.MSG_PLAYING_POSITION:
                        Log.d(TAG, "MSG_PLAYING_POSITION: " + msg.arg1);
                        // This updates the station index that initializePlayer compares with
                        // position before restarting the service.
                        positionInService = msg.arg1;
                        break;
                    case RadioPlayerServiceAkamai.MSG_PLAYBACK_STATE:
                        // The player state arrives in arg2 for both MSG_PLAYBACK_STATE and
                        // MSG_PLAYER_OBJ.
                        playBackState = msg.arg2;
                        switchPlayerState();
                        break;

                    case RadioPlayerServiceAkamai.MSG_PLAYER_OBJ:
                        Log.d(TAG, "MSG_PLAYER_OBJ, pos in service " + msg.arg1);
                        // Both station index and state are stored before branching, so the
                        // initializePlayer call below sees the service's current station.
                        positionInService = msg.arg1;
                        // da posodobim za pause med prvim sinhroniziranjem
                        playBackState = msg.arg2;
                        if (msg.obj != null) {
                            // A player object can travel in msg.obj only because the service
                            // shares this process; such an object cannot cross a process boundary.
                            SimpleExoPlayer playerObj = (SimpleExoPlayer) msg.obj;


                            // Example: the service plays station 2 while this screen shows station
                            // 4, so initializePlayer, now with mServiceMessenger set, restarts the
                            // service with this screen's source.
                            if (positionInService != position) {
                                initializePlayer();
                            } else {

                                preparePlayerView(playerObj);
                            }


                        } else {
                            // A reply without a player means the service holds none, so it is
                            // started with this screen's source and bound again.
                            Log.d(TAG, "MSG_PLAYER_OBJ je null");
                            Bundle b = new Bundle();
                            Intent startIntent = new Intent(LivePlayerRadioActivity.this, RadioPlayerServiceAkamai.class);
                            b.putString("src", pgmSrc);
                            b.putInt("position", position);
                            b.putBoolean("isMP3", false);
                            startIntent.putExtras(b);
                            startService(startIntent);
                            doBindService();
                        }
                        break;

                    default:
                        // Unknown message codes are passed to the base Handler.
                        super.handleMessage(msg);
                }
            }
        }
    }
}
