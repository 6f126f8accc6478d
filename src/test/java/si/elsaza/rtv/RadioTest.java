/*
 * Tests radio playback, which is split between two classes. LivePlayerRadioActivity picks a
 * station and asks for playback, while RadioPlayerServiceAkamai holds the ExoPlayer, the
 * notification and the statistics pings. Robolectric does not run services by itself, so the tests
 * act as the host: they start the service from the intent the app sent, hand its onBind binder to
 * binding through the shadow application, and report it to ActivityManager as running. Clients
 * reach the service through Messenger messages with a replyTo. A stop broadcast, a stop message
 * and the drawer row's icon each end playback, which shows as the service's player field becoming
 * null.
 */
package si.elsaza.rtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class RadioTest {

    /**
     * The Robolectric application, used for building intents, sending broadcasts and reaching
     * system services.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Started in setUp so that every test's screens and service find the server already up.
        StubServer.start();
        LivePlayerTest.registerDecoder();
        app = RuntimeEnvironment.getApplication();
    }

    /** The host's part: the service the app asked for is created and started. */
    private static RadioPlayerServiceAkamai startService(Intent intent) {
        // Calls create and then startCommand with flags 0 and start id 1, the order the system
        // uses; get returns the instance whose fields the tests read.
        return Robolectric.buildService(RadioPlayerServiceAkamai.class, intent).create().startCommand(0, 1).get();
    }

    @Test
    public void stationPlaysInTheBackgroundServiceAndTheBroadcastStopsIt() throws Exception {
        // the host here starts services but does not bind this one (the service's own messages are
        // tested below)
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, RadioPlayerServiceAkamai.class));
        // Position 1 with programType 0 selects the station whose stream URL is asserted below.
        Intent intent = new Intent(app, LivePlayerRadioActivity.class).putExtra("position", 1).putExtra("programType", 0);
        LivePlayerRadioActivity activity = Robolectric.buildActivity(LivePlayerRadioActivity.class, intent).setup().get();
        // A one-element array, because the lambda cannot assign a local; it ends up holding the
        // last matching intent.
        Intent[] start = new Intent[1];
        assertTrue(AppRunner.runUntil(() -> {
            // Each poll drains every started service intent and passes over those with an empty
            // src, keeping only an intent that names a stream.
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                if (!next.getStringExtra("src").isEmpty()) start[0] = next;
            }
            return start[0] != null;
        }));
        assertEquals("https://live.broadcaster.example/hls/val202/audio/playlist.m3u8", start[0].getStringExtra("src"));
        // The position extra is carried through unchanged to the service.
        assertEquals(1, start[0].getIntExtra("position", -1));
        // this station also has video
        assertTrue(AppRunner.runUntil(() -> activity.findViewById(R.id.show_video_button).getVisibility() == View.VISIBLE));
        // The test starts the service from the captured intent, the step the host would take.
        RadioPlayerServiceAkamai service = startService(start[0]);

        // Waits until the service has a player and ExoPlayer reports STATE_READY for the stream.
        assertTrue(AppRunner.runUntil(() -> service.player != null && service.player.getPlaybackState() == Player.STATE_READY));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(AppRunner.runUntil(() -> !shadowOf(notifications).getAllNotifications().isEmpty()));
        // The first posted notification carries the station's name as its title.
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Val 202", shown.extras.getString(Notification.EXTRA_TITLE));

        // A broadcast with this action ends playback from outside the screen, and the service
        // clears its player field.
        app.sendBroadcast(new Intent("si.elsaza.rtv.stopService"));
        assertTrue(AppRunner.runUntil(() -> service.player == null));
    }

    @Test
    public void serviceAnswersRegisteredClients() throws Exception {
        // Started with position 2 and a src but never bound through the host; the test reaches the
        // service through its own onBind.
        RadioPlayerServiceAkamai service = startService(new Intent(app, RadioPlayerServiceAkamai.class)
                .putExtra("position", 2).putExtra("src", "https://live.broadcaster.example/hls/ars/audio/playlist.m3u8"));
        // Wrapping the binder that onBind returns in a Messenger lets the test send messages to
        // the service's handler.
        Messenger toService = new Messenger(service.onBind(new Intent()));
        List<int[]> received = new ArrayList<>();
        // Replies arrive on the main looper, which runUntil advances, and are recorded as pairs of
        // what and arg1.
        Messenger client = new Messenger(new Handler(Looper.getMainLooper(), msg -> {
            received.add(new int[]{msg.what, msg.arg1});
            return true;
        }));
        // Each message carries the client as replyTo so the service can answer; what 1 is sent
        // first, then 6.
        for (int what : new int[]{1, 6}) {
            Message message = Message.obtain(null, what);
            message.replyTo = client;
            toService.send(message);
        }
        // The answer to what 6 carries 2 in arg1, the position the service was started with.
        assertTrue(AppRunner.runUntil(() -> contains(received, 6, 2)));
        // the minute's ping goes through the service's one statistics queue
        Object queue = service.requestQueue;
        // Moves the main looper's clock forward 61 seconds, so that work posted with a one-minute
        // delay runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // The request log read through StubServer.start() must contain this station's ping path.
        assertTrue(AppRunner.runUntil(() -> StubServer.start().requests().toString().contains("api.elsaza.si/stats/log/live/9/")));
        assertSame(queue, service.requestQueue);
        // What 8, with the same replyTo, is answered with what 6 and arg1 -1, and afterwards the
        // player is null.
        Message stop = Message.obtain(null, 8);
        stop.replyTo = client;
        toService.send(stop);
        assertTrue(AppRunner.runUntil(() -> contains(received, 6, -1)));
        assertNull(service.player);
        // played again after the stop, the next station's ping goes out
        service.onStartCommand(new Intent(app, RadioPlayerServiceAkamai.class).putExtra("position", 1)
                .putExtra("src", "https://live.broadcaster.example/hls/val202/audio/playlist.m3u8"), 0, 2);
        assertTrue(AppRunner.runUntil(() -> StubServer.start().requests().toString().contains("api.elsaza.si/stats/log/liveplay/8/")));
    }

    /**
     * Returns true when any recorded reply has both the given what and arg1; order and repeats do
     * not matter.
     */
    private static boolean contains(List<int[]> received, int what, int arg1) {
        for (int[] m : received) if (m[0] == what && m[1] == arg1) return true;
        return false;
    }

    @Test
    @Config(qualifiers = "h1100dp") // a screen tall enough for every drawer entry
    public void drawerRowAndListShowThePlayingStationAndTheRowStopsIt() throws Exception {
        RadioPlayerServiceAkamai service = startService(new Intent(app, RadioPlayerServiceAkamai.class)
                .putExtra("position", 1).putExtra("src", "https://live.broadcaster.example/hls/val202/audio/playlist.m3u8"));
        // the host: the service is running and binding reaches its messenger
        ComponentName name = new ComponentName(app, RadioPlayerServiceAkamai.class);
        // From here on, bindService to this component connects to the running service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(name, service.onBind(new Intent()));
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = name;
        // Code that asks ActivityManager for the running services now sees this one.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));

        // Start index 2 opens the radio page, whose fragment carries the tag ra used below.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("settings_start_index", "2").apply();
        NavigationDrawer drawer = Robolectric.buildActivity(NavigationDrawer.class).setup().get();
        TextView row = drawer.findViewById(R.id.drawer_radio_text);
        assertTrue(AppRunner.runUntil(() -> drawer.findViewById(R.id.drawer_radio).getVisibility() == View.VISIBLE));
        // The row names the station at position 1.
        assertEquals("Val 202", row.getText().toString());

        // drawn with the drawer open, the header's weather, every entry's label and the row lie inside the drawer
        ((DrawerLayout) drawer.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        View nav = drawer.findViewById(R.id.nav_view);
        assertTrue(AppRunner.runUntil(() -> {
            List<View> shown = AppRunner.views(nav, R.id.menu);
            // There must be one menu view per group header the activity holds; the header's
            // weather views and the radio row are then added, and each view must lie inside nav.
            boolean all = shown.size() == drawer.listDataHeader.size();
            for (int id : new int[] {R.id.drawer_weather_text, R.id.drawer_weather_text_degree, R.id.drawer_radio_text, R.id.drawer_radio_icon}) shown.add(drawer.findViewById(id));
            for (View view : shown) all &= AppRunner.shownIn(view, nav);
            return all;
        }));

        // the radio list marks the station that plays
        ListView list = drawer.getFragmentManager().findFragmentByTag("ra").getView().findViewById(R.id.list);
        // The second row, at position 1, shows the icon_play_green drawable for the playing
        // station, and both its now and next titles must be shown inside the list.
        assertTrue(AppRunner.runUntil(() -> list.getChildCount() > 1 && shadowOf(((ImageView) list.getChildAt(1)
                .findViewById(R.id.program_icon_status)).getDrawable()).getCreatedFromResId() == R.drawable.icon_play_green
                && AppRunner.shownIn(list.getChildAt(1).findViewById(R.id.current_title), list)
                && AppRunner.shownIn(list.getChildAt(1).findViewById(R.id.next_title), list)));

        // The row's icon stops the station: the row is hidden and the service's player becomes
        // null.
        drawer.findViewById(R.id.drawer_radio_icon).performClick();
        assertTrue(AppRunner.runUntil(() -> drawer.findViewById(R.id.drawer_radio).getVisibility() == View.GONE));
        assertNull(service.player);
    }

    @Test
    public void closingTheScreenWhileTheStationPlaysEndsItsBinding() throws Exception {
        RadioPlayerServiceAkamai service = startService(new Intent(app, RadioPlayerServiceAkamai.class)
                .putExtra("position", 1).putExtra("src", "https://live.broadcaster.example/hls/val202/audio/playlist.m3u8"));
        // Binding reaches the service, so the screen can attach to its player.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RadioPlayerServiceAkamai.class), service.onBind(new Intent()));
        Intent intent = new Intent(app, LivePlayerRadioActivity.class).putExtra("position", 1).putExtra("programType", 0);
        ActivityController<LivePlayerRadioActivity> screen = Robolectric.buildActivity(LivePlayerRadioActivity.class, intent).setup();
        PlayerView view = screen.get().findViewById(R.id.player_view);
        // The wait ends only when the screen's PlayerView shows the same player object the service
        // holds.
        assertTrue(AppRunner.runUntil(() -> service.player != null && view.getPlayer() == service.player
                && service.player.getPlaybackState() == Player.STATE_READY));
        // While the screen lives, it holds a bound connection.
        assertFalse(shadowOf(app).getBoundServiceConnections().isEmpty());
        // Taking the activity through pause, stop and destroy must unbind it and leave no bound
        // connection.
        screen.pause().stop().destroy();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        // the station plays on in the service
        assertEquals(Player.STATE_READY, service.player.getPlaybackState());
    }
}
