/*
 * Runs a bound Android service that plays one live HLS radio program from a list, using ExoPlayer
 * with a media notification that keeps the service in the foreground. A start intent supplies the
 * list position and stream address; startPlaying releases any previous player and initializePlayer
 * builds, prepares and wires a new one. Clients register Messenger reply channels and then receive
 * position, playback-state, player-object and time-window messages. While a program plays, two
 * main-thread Handler loops run: one sends a statistics ping every minute, and one sends a time
 * update every second. stopPlaying, a broadcast, a phone-state broadcast, a cancelled notification
 * or a non-recoverable player error resets the positions to NOT_PLAYING and tears all of this
 * down.
 */
package si.elsaza.rtv;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ext.cast.CastPlayer;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerNotificationManager;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.EventLogger;
import com.google.android.exoplayer2.util.Util;
import com.google.android.gms.cast.framework.CastContext;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

import si.elsaza.rtv.util.JSONParser;
import si.elsaza.rtv.util.TimeHelper;

public class RadioPlayerServiceAkamai extends Service {
    private static final String TAG = "RadioPlayerServiceAkama";

    SimpleExoPlayer player;
    private MediaSource mediaSource;
    private String src;
    /**
     * Set from the start intent and read by the notification adapter, the statistics ping and the
     * channel log; stopPlaying sets it back to NOT_PLAYING.
     */
    private int position = NOT_PLAYING; // position of this program in list of programs
    /**
     * Copied from position in startPlaying and sent to clients in every position and state reply,
     * so clients see NOT_PLAYING after a stop.
     */
    private int playingPosition = NOT_PLAYING; // to which position of programs list is player connected to
    private ArrayList<String> programApiIds = new ArrayList<>();
    private ArrayList<String> programUrlsFallback = new ArrayList<>();
    private ArrayList<String> programUrlsFallbackMP3 = new ArrayList<>();
    JSONParser jsonParser;
    private boolean startAutoPlay;
    private DefaultTrackSelector trackSelector;
    // Chromecast
    CastContext castContext;
    CastPlayer castPlayer;
    //
    PlayerNotificationManager playerNotificationManager;
    /**
     * Passed to the notification manager, and also used as the fallback request code in createID.
     */
    private final int NOTIFICATION_ID = 420335965;
    private final String CHANNEL_ID = "rtv4d-radio-1";
    private ArrayList<Integer> programIcons = new ArrayList<>();
    private ArrayList<String> programNames = new ArrayList<>();

    // broadcast reciever
    BroadcastReceiver mIntentReceiver;
    BroadcastReceiver ringingIntentReceiver;
    /**
     * Written once in onCreate from a static flag; onDestroy checks the same flag, so the
     * phone-state receiver is unregistered only when it was registered.
     */
    public boolean hasReadPhonePermission = true;

    // poslušanje sporočil
    static final int MSG_REGISTER_CLIENT = 1;
    static final int MSG_UNREGISTER_CLIENT = 2;
    static final int MSG_SET_INT_VALUE = 3;
    static final int MSG_START_PLAYING = 5;
    static final int MSG_PLAYING_POSITION = 6;
    static final int MSG_PLAYING_ERROR = 7;
    static final int MSG_STOP_SELF = 8;
    static final int MSG_CHANGE_PROGRAM = 13;
    static final int MSG_PLAYER_OBJ = 14;
    static final int MSG_PLAYBACK_STATE = 18;
    static final int MSG_PRETTY_TIME = 20;
    static final int MSG_PLAYER_NEXT = 21;
    /**
     * The value of position and playingPosition while nothing plays.
     */
    static final int NOT_PLAYING = -1;

    /**
     * Its binder is what onBind returns, so every bound client talks to the service through
     * IncomingHandler.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());
    // genamo seznam clientov (npr. ta trenutek prikazana staran)
    ArrayList<Messenger> mClients = new ArrayList<>();

    // IDs, ki jih bomo poslali skupaj s statistiko
    int weekly_no = 1234567;
    // statistika ob pravem času
    private Handler statsHandler;
    private Runnable statsRunnable;
    int statsDelay = 60000; // 60 sekund
    // Volley
    RequestQueue requestQueue;
    StringRequest stringRequest;

    //
    int playBackState = -1;
    /**
     * Kept apart from ExoPlayer's own state constants, which run from 1 to 4, so clients can tell
     * a pause from idle, buffering, ready or ended.
     */
    static final int STATE_PAUSED = 19;

    // čas
    public int unixTimeNow = -999999;
    /**
     * These three fields use -999999 to mean no timer tick has run yet; the time runnable in
     * initializePlayer uses them to spot a stalled playback position between ticks.
     */
    public int currentPosition = -999999;
    public int currentDifference = -999999;
    private Handler playerTimerHandler;
    private Runnable playerTimerRunnable;
    int playerTimerDelay = 1000; // 1 sekunda


    /*************************************************************************************************************
     * ___ Komunikacija med fragmentom in servisom
     *************************************************************************************************************/
    private void sendMessageToUI(int intvaluetosend, int intvaluestart, int intvalueend) {
        // Sends a message with no object attached.
        sendMessageToUI(intvaluetosend, intvaluestart, intvalueend, null);
    }

    private void sendMessageToUI(int intvaluetosend, int intvaluestart, int intvalueend, Object p) {
        Log.d(TAG, "Prepare to send msg to UI");

        // Goes backwards so that removing a dead client at index i does not shift the clients that
        // are still to be visited.
        for (int i = mClients.size() - 1; i >= 0; i--) {
            try {
                Log.d(TAG, "Sending!");
                // send with an object (e.g. the player)
                if (p != null) {
                    // Message.obtain with an object attaches p as msg.obj, which is how the player
                    // instance reaches clients in the same process.
                    mClients.get(i).send(Message.obtain(null, intvaluetosend, intvaluestart, intvalueend, p));
                } else {
                    // send
                    mClients.get(i).send(Message.obtain(null, intvaluetosend, intvaluestart, intvalueend));
                }
            } catch (RemoteException e) {
                Log.e(TAG, "remote exception: " + e.getMessage());
                // če je program izgubil povezavo, je mrtev, zato ga remova s seznama
                mClients.remove(i);
            }
        }
    }

    /**
     * Runs on the thread that created the service's Messenger, so client requests are handled one
     * at a time alongside the player callbacks and timers. Requests that expect an answer are
     * answered by broadcasting to every registered client, not only to the sender.
     */
    class IncomingHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "handleMessage: " + msg.what);
            switch (msg.what) {
                case MSG_SET_INT_VALUE:
                    Log.d(TAG, "Get integer (to service): " + msg.arg1);
                    break;
                // Posodobitev
                case MSG_REGISTER_CLIENT:
                    // dodamo novega clienta v clients
                    mClients.add(msg.replyTo);
                    break;
                case MSG_UNREGISTER_CLIENT:
                    mClients.remove(msg.replyTo);
                    break;
                case MSG_PLAYING_POSITION:
                    Log.d(TAG, "odgovori kaj predvaja: " + playingPosition);
                    // sporoci playing position
                    sendMessageToUI(MSG_PLAYING_POSITION, playingPosition, 0);
                    break;
                // stop
                case MSG_STOP_SELF:
                    Log.d(TAG, "Stop self");
                    stopPlaying();
                    break;
                case MSG_CHANGE_PROGRAM:
                    break;
                case MSG_PLAYER_OBJ:
                    Log.d(TAG, "odgovori z objektom");
                    // Carries the player in msg.obj, with playingPosition as arg1 and
                    // playBackState as arg2.
                    sendMessageToUI(MSG_PLAYER_OBJ, playingPosition, playBackState, player);
                    break;
                // get player state
                case MSG_PLAYBACK_STATE:
                    Log.d(TAG, "odgovarjam s stanjem playerja");
                    // No reply is sent while there is no player, so a client asking after a stop
                    // gets no answer.
                    if (player != null) {
                        sendMessageToUI(MSG_PLAYBACK_STATE, playingPosition, playBackState);
                    }
                    break;
                case MSG_PLAYER_NEXT:
                    Log.d(TAG, "MSG go next");
                    if (player != null) {
                        // Moves to the window's default position, which for a live stream brings
                        // playback back to the live point.
                        player.seekToDefaultPosition();
                    }
                    break;
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    }

    /*************************************************************************************************************
     * ___ Service
     *************************************************************************************************************/
    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "onBind");

        // Each bind gets the same Messenger binder; clients must then send MSG_REGISTER_CLIENT to
        // receive replies.
        return mMessenger.getBinder();
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand");

        try {
            Log.d(TAG, "on start command");
            //
            Bundle b = intent.getExtras();
            // A missing "position" extra gives 999.
            position = b.getInt("position", 999);
            Log.d(TAG, "position: " + position);
            src = b.getString("src", "");
            startPlaying();
        } catch (Exception e) {
            Log.e(TAG, "onStartCommand exception: " + e.getMessage());
        }

        return Service.START_NOT_STICKY; // ne restartaj me
    }

    @Override
    public void onCreate() {
        super.onCreate();
        jsonParser = new JSONParser(getApplicationContext());
        // Read when a new player is built, so each new player starts playing as soon as it is
        // ready.
        startAutoPlay = true;
        castContext = CastContext.getSharedInstance(getApplicationContext());

        // API ID-ji programov
        for (String id : this.getResources().getStringArray(R.array.ra_program_api_ids)) {
            programApiIds.add(id);
        }

        // Any sender of the stop action makes the service release playback and leave the
        // foreground, without unbinding clients.
        mIntentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "Broadcast recieved for stop playing!");

                stopPlaying();
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("si.elsaza.rtv.stopService");
        registerReceiver(mIntentReceiver, filter);

        // ZVOČNI KLIC
        ringingIntentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "Broadcast recieved - RINGING!");
                stopPlaying();

                sendMessageToUI(MSG_PLAYING_POSITION, position, 0);
            }
        };
        // ali ima permission
        hasReadPhonePermission = NavigationDrawer.PERMISSION_PHONE;
        if (hasReadPhonePermission) {
            registerRingingReceiver();
        }

        // Ikone programa
        // pridobimo ikone iz tabele
        String[] programIconsTmp = this.getResources().getStringArray(R.array.ra_program_icons_big);
        int i = 0;
        for (i = 0; i < programIconsTmp.length; i++) {
            // Turns each drawable name from the resource array into a resource id, so programIcons
            // lines up index by index with program positions.
            programIcons.add(getResources().getIdentifier(programIconsTmp[i], "drawable", "si.elsaza.rtv"));
        }
        // Imena programov
        String[] programNamesTmp = this.getResources().getStringArray(R.array.ra_program_names);
        for (i = 0; i < programNamesTmp.length; i++) {
            programNames.add(programNamesTmp[i]);
        }

        // Notification
        playerNotificationManager = PlayerNotificationManager.createWithNotificationChannel(
                this,
                CHANNEL_ID,
                R.string.notification_channel_name_radio,
                NOTIFICATION_ID,
                new DescriptionAdapter(),
                new PlayerNotificationManager.NotificationListener() {
            @Override
            public void onNotificationPosted(int notificationId, Notification notification, boolean ongoing) {
                // Promotes the service to the foreground each time the player notification is
                // posted or updated.
                startForeground(notificationId, notification);
            }

            @Override
            public void onNotificationCancelled(int notificationId, boolean dismissedByUser) {
                // Ugasnemo predvajanje
                Log.d(TAG, "onNotificationCancelled");
                // Dismissing the notification stops playback just like an explicit stop request.
                stopPlaying();
            }
        });

        // statistika
        // tedenska id številka: če je od zadnje postavitve minilo več kot 7 dni, naključno določimo novo
        SharedPreferences pref11 = PreferenceManager.getDefaultSharedPreferences(this);
        int time_now = TimeHelper.GetUnixCurrentDateTime();
        int weekly_timestamp = pref11.getInt("weekly_timestamp", 0);
        weekly_no = pref11.getInt("weekly_no", 1234567);

        // 86400 * 7 is 604800 seconds. With the default timestamp of 0, the first run always picks
        // a new number, and after that the number is replaced at most once a week.
        if (weekly_timestamp + (86400 * 7) < time_now) { // 7 dni
            // shranimo trenuten datum
            pref11.edit().putInt("weekly_timestamp", time_now).apply();

            Random r = new Random();
            weekly_no = r.nextInt(9000000) + 1000000; // now between 1000000 and 9999999 inclusive
            pref11.edit().putInt("weekly_no", weekly_no).apply();
        }

        statsHandler = new Handler();
        // This runnable is replaced in initializePlayer before it is ever posted;
        // releaseStatistics can still remove it if no program has started yet.
        statsRunnable = new Runnable() {
            @Override
            public void run() {
                RadioPlayerServiceAkamai.this.sendStatistics(false);
                statsHandler.postDelayed(this, statsDelay);
            }
        };
    }

    /*************************************************************************************************************
     * ___ Zvočni klic
     *************************************************************************************************************/
    private void registerRingingReceiver() {
        Log.d(TAG, "registerRingingReceiver");
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.PHONE_STATE");
        // Listens for every phone-state change, not only ringing, and any such broadcast stops
        // playback.
        registerReceiver(ringingIntentReceiver, filter);
    }

    /**
     * Fills the media notification from the service's own position field rather than the player's
     * window index. The title, icon and tap target therefore always follow the program most
     * recently started through onStartCommand.
     */
    private class DescriptionAdapter implements PlayerNotificationManager.MediaDescriptionAdapter {
        @Override
        public String getCurrentContentTitle(Player player) {
            player.getCurrentWindowIndex();
            // Uses position as an index into the names read in onCreate.
            return programNames.get(position);
        }

        @Nullable
        @Override
        public String getCurrentContentText(Player player) {
            player.getCurrentWindowIndex();
            return "V živo";
        }

        @Nullable
        @Override
        public Bitmap getCurrentLargeIcon(Player player, PlayerNotificationManager.BitmapCallback callback) {
            player.getCurrentWindowIndex();
            // Decodes the large icon straight from resources on each call, so the callback
            // argument is not needed.
            return BitmapFactory.decodeResource(RadioPlayerServiceAkamai.this.getResources(), programIcons.get(position));
        }

        @Nullable
        @Override
        public PendingIntent createCurrentContentIntent(Player player) {
            player.getCurrentWindowIndex();

            // Tapping the notification reopens the radio player screen for the same program,
            // passing position and the radio program type.
            Intent notificationIntent = new Intent(getApplicationContext(), LivePlayerRadioActivity.class);

            Bundle b = new Bundle();
            b.putInt("position", position);
            b.putInt("programType", LivePlayerActivity.PGM_TYPE_RADIO);

            notificationIntent.putExtras(b);

            // createID gives a new request code each second, so a new pending intent is made with
            // the current extras and is not reused.
            return PendingIntent.getActivity(getApplicationContext(), createID(), notificationIntent, PendingIntent.FLAG_ONE_SHOT);
        }
    }

    /*************************************************************************************************************
     * ___ PLAYER
     *************************************************************************************************************/
    public void initializePlayer(String src) {
        Log.d(TAG, "initializePlayer: " + src);

        // The player, track selector, media source and notification wiring are built only when no
        // player exists. When onPlayerError calls this with a live player, only the prepare and
        // the timer setup below run again.
        if (player == null) {
            Log.d(TAG, "prepareAudio kreiram player");

            DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
            AdaptiveTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
            trackSelector =
                    new DefaultTrackSelector(videoTrackSelectionFactory); //trackSelector is instance of DefaultTrackSelector

            DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this,
                    Util.getUserAgent(this, "si.elsaza.rtv"), bandwidthMeter);

            player = new SimpleExoPlayer.Builder(this).setTrackSelector(trackSelector).build();

            player.addListener(new PlayerEventListener());
            player.setPlayWhenReady(startAutoPlay);

            player.addAnalyticsListener(new EventLogger(trackSelector));

            // Uri source
            Uri uri = Uri.parse(src);
            // The media source is kept in a field so that a later call can prepare the same stream
            // again without rebuilding it.
            mediaSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(uri);

            // Posredujemo objekt predvajalnika
            sendMessageToUI(MSG_PLAYER_OBJ, position, playBackState, player);

            // Attaching the player makes the notification manager post the notification, which in
            // turn runs startForeground in the listener set up in onCreate.
            playerNotificationManager.setPlayer(player);

            // seek buttons
            playerNotificationManager.setFastForwardIncrementMs(1000 * 60);
            playerNotificationManager.setRewindIncrementMs(1000 * 60);
            // visibility
            playerNotificationManager.setVisibility(Notification.VISIBILITY_PUBLIC);
        }

        // Also re-prepares an existing player, which restarts loading from the live window after a
        // behind-live-window error.
        player.prepare(mediaSource);

        // The channel label is only logged; positions outside 0 to 8 keep "Not specified".
        String programKanal = "Not specified";
        switch (position) {
            case 0:
                programKanal = "RA RA1 AUDIO";
                break;
            case 1:
                programKanal = "RA VAL202 AUDIO";
                break;
            case 2:
                programKanal = "RA ARS AUDIO";
                break;
            case 3:
                programKanal = "RA MB AUDIO";
                break;
            case 4:
                programKanal = "RA SI AUDIO";
                break;
            case 5:
                programKanal = "RA KP AUDIO";
                break;
            case 6:
                programKanal = "RA CAPO AUDIO";
                break;
            case 7:
                programKanal = "RA MMR AUDIO";
                break;
            case 8:
                programKanal = "RA SPORT202 AUDIO";
                break;
        }
        Log.d(TAG, "Kanal: " + programKanal);

        // The old runnable is removed before its field is replaced; otherwise it would keep
        // reposting itself and could no longer be cancelled.
        if (statsHandler != null) {
            statsHandler.removeCallbacks(statsRunnable);
        }
        statsHandler = new Handler();
        statsRunnable = new Runnable() {
            @Override
            public void run() {
                RadioPlayerServiceAkamai.this.sendStatistics(false);
                statsHandler.postDelayed(this, statsDelay);
            }
        };

        // The first ping after a start uses the playback-start form, and the pings every 60
        // seconds after it use the plain live form.
        sendStatistics(true);
        statsHandler.postDelayed(statsRunnable, statsDelay);

        // Prikaz časa
        releasePlayerTimer();
        playerTimerHandler = new Handler();
        // Every second, while the player is ready, this turns the player's seconds into Unix times
        // and sends clients the window start and the current playing time. For example, a content
        // duration of 3600 s, a position of 3500 s and a clock of 1000000 give windowStart 996400
        // and start2 999900.
        playerTimerRunnable = new Runnable() {
            @Override
            public void run() {
                if ((player != null) && (playBackState == Player.STATE_READY)) {
                    int end = (int) RadioPlayerServiceAkamai.this.player.getCurrentPosition() / 1000;
                    int start = (int) RadioPlayerServiceAkamai.this.player.getContentDuration() / 1000;
                    int differencePlayer = start - end;

                    // pretvori v unix time
                    int timeNow = TimeHelper.GetUnixCurrentDateTime();
                    int windowStart = timeNow - start;

                    // če je zabuggal in stojimo na času nazaj...
                    int start2;
                    // sem že enkrat šel
                    if ((unixTimeNow != -999999) && (currentPosition != -999999)) {
                        // še vedno stojimo
                        if ((end - currentPosition <= 1) && (end - currentPosition >= -1)) {
                            start2 = timeNow - currentDifference;
                            // ponovno shranim trenutno pozicijo
                            currentPosition = end;
                        }
                        // nisem enak - premaknil sem se naprej - OK
                        else {
                            start2 = timeNow - differencePlayer;
                            // shranim trenutno pozicijo
                            currentPosition = end;
                            // shranim trenutno razliko
                            currentDifference = differencePlayer;
                        }
                    }
                    // prvič
                    else {
                        start2 = timeNow - differencePlayer;
                        // shranim trenutno pozicijo
                        currentPosition = end;
                        // shranim trenutno razliko
                        currentDifference = differencePlayer;
                    }

                    // shranim zadnjo vrednost
                    unixTimeNow = timeNow;

                    // posredujem začetek okna in trenutni čas predvajanja
                    sendMessageToUI(MSG_PRETTY_TIME, windowStart, start2);
                }

                // Reposts itself even while the player is not ready, so the loop only ends through
                // releasePlayerTimer.
                playerTimerHandler.postDelayed(this, playerTimerDelay);
            }
        };
        playerTimerHandler.postDelayed(playerTimerRunnable, playerTimerDelay);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy SERVICE");

        // Both receivers were registered in onCreate and must be unregistered before the service
        // is gone.
        unregisterReceiver(mIntentReceiver);
        // odvisno od permisiona
        if (hasReadPhonePermission) {
            if (ringingIntentReceiver != null) {
                unregisterReceiver(ringingIntentReceiver);
            }
        }

        // Statistika
        releaseStatistics();
        if (requestQueue != null) {
            // Stops the Volley queue so that no statistics request still queued is dispatched
            // after destruction.
            requestQueue.stop();
        }
        // Zaslon
        releasePlayerTimer();

        // Also releases the player and removes the notification and foreground state.
        stopPlaying();
        stopSelf();
        super.onDestroy();
    }

    private void stopPlaying() {
        Log.d(TAG, "stopPlaying");

        // Resetaj
        position = NOT_PLAYING;
        playingPosition = NOT_PLAYING;
        // Ugasni
        releasePlayer();
        // true also removes the ongoing notification.
        stopForeground(true);

        // Release, sporoci, da ni igral nič
        sendMessageToUI(MSG_PLAYING_POSITION, playingPosition, 0);
    }

    private void startPlaying() {
        // When a program is already playing, the old player is released first, so initializePlayer
        // always builds a new player for the new source.
        if (player != null) {
            Log.d(TAG, "Try to change program");
            releasePlayer();
        }

        Log.v(TAG, "startPlaying()");

        // sporoci, da zdaj predvaja nek program
        playingPosition = position;
        // Clients hear the new position before the player exists; the player object follows as
        // MSG_PLAYER_OBJ from initializePlayer.
        sendMessageToUI(MSG_START_PLAYING, playingPosition, 0);
        // grem na predvajanje
        initializePlayer(src);
    }

    private void releasePlayer() {
        Log.d(TAG, "releasePlayer");

        // Statistika
        releaseStatistics();

        if (player != null) {
            Log.d(TAG, "releasePlayer, YES");
            try {
                // A failing release is only logged; the fields are cleared afterwards either way.
                player.release();
            } catch (Exception error2) {
                Log.e(TAG, "can not release player - probably released before");
            }
            // Detaching the player from the notification manager lets the notification be
            // cancelled.
            playerNotificationManager.setPlayer(null);
            player = null;
            mediaSource = null;
            trackSelector = null;
        }

        // Chromecast
        releaseCast();
    }

    private void releaseCast() {
        // Chromecast
        if (castContext != null) {
            // Builds a new CastPlayer from the shared cast context and releases it at once;
            // castPlayer is null again after this method.
            castPlayer = new CastPlayer(castContext);
            if (castPlayer != null) {
                Log.d(TAG, "release cast");
                castPlayer.release();
                castPlayer = null;
            }
        }
    }

    private void releaseStatistics() {
        Log.d(TAG, "releaseSTATS");
        if (statsHandler != null) {
            statsHandler.removeCallbacks(statsRunnable);
        }
    }

    private void releasePlayerTimer() {
        Log.d(TAG, "releasePlayerTimer");
        if (playerTimerHandler != null) {
            playerTimerHandler.removeCallbacks(playerTimerRunnable);
        }
    }

    private void sendStatistics(boolean logBool) {
        Log.d(TAG, "-- SEND STATS --");

        // to ne bi smelo biti nikoli prazno
        if (position == NOT_PLAYING) {
            return;
        }

        // The id sent is the position offset by 7; for example, position 2 sends 9.
        int id_video = position + 7;
        Random r = new Random();
        int idmunique = r.nextInt(900) + 100; // now between 100 and 999 inclusive

        // One queue for the service's pings, made on the first call.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }

        String url;
        // true selects the playback-start endpoint with an extra path segment; false selects the
        // periodic live endpoint. Both carry the program id, the weekly number and a random query
        // value.
        if (logBool) {
            url = "https://api.elsaza.si/stats/log/liveplay/" + id_video + "/" + weekly_no +"/1/?t=" + idmunique;
        } else {
            url = "https://api.elsaza.si/stats/log/live/" + id_video + "/" + weekly_no +"/?t=" + idmunique;
        }

        Log.d(TAG, "URL: " + url);

        stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "Error sending statistics");
                    }
                });

        // Tagging each request with TAG would let all pending pings be cancelled together through
        // the queue.
        stringRequest.setTag(TAG);
        requestQueue.add(stringRequest);
    }

    /**
     * Builds a number from the current day of month and time. For example, day 05 at 14:03:27
     * formats as "05140327" and parses to 5140327; the largest possible value, 31235959, still
     * fits in an int. NOTIFICATION_ID is returned if parsing fails.
     */
    public int createID() {
        int i = 0;
        try {
            Date curr_date = new Date(System.currentTimeMillis());
            SimpleDateFormat sdf = new SimpleDateFormat(
                    "ddHHmmss", Locale.US);
            String printTime = sdf.format(curr_date);
            i = Integer.parseInt(printTime);
        } catch (Exception e) {
            Log.e(TAG, "error in stringToPrettyDateTime");
            i = NOTIFICATION_ID;
        }
        return i;
    }

    /**
     * Only source errors are checked; the cause chain is walked so that a
     * BehindLiveWindowException wrapped at any depth is still found.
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
     * Turns player events into client messages and error handling. State changes update
     * playBackState, behind-live errors re-prepare the same stream, and other errors stop playback
     * entirely.
     */
    private class PlayerEventListener implements Player.EventListener {

        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            Log.d(TAG, "playWhenReady: " + playWhenReady + " playbackState: " + playbackState);
            // The raw ExoPlayer state is stored first and then overwritten with STATE_PAUSED
            // whenever playWhenReady is false, whatever the raw state was.
            playBackState = playbackState;
            if ((playWhenReady) && (playbackState == Player.STATE_READY)) {
                // playback started
            } else if (playWhenReady) {
                // might be idle (plays after prepare()),
                // buffering (plays when data available)
                // or ended (plays when seek away from end)
            } else {
                playBackState = STATE_PAUSED;
                // paused
            }

            sendMessageToUI(MSG_PLAYBACK_STATE, playingPosition, playBackState);
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
            // Only logs when an error is present at the time of the discontinuity.
            if (player.getPlaybackError() != null) {
                Log.d(TAG, "onPositionDiscontinuity");
            }
        }

        @Override
        public void onPlayerError(ExoPlaybackException e) {
            // Falling behind the live window is recovered by preparing the same source again on
            // the existing player. Every other error releases the player through stopPlaying.
            if (isBehindLiveWindow(e)) {
                Log.d(TAG, "onPlayerError - isBehindLiveWindow");

                initializePlayer(src);
            }
            else {
                Log.d(TAG, "onPlayerError - else");
                stopPlaying();
            }

            // sporoči uporabniku, da mu je nastala napaka pri predvajanju
            sendMessageToUI(MSG_PLAYING_ERROR, position, 0);
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            Log.d(TAG, "onTracksChanged");
        }
    }
}
