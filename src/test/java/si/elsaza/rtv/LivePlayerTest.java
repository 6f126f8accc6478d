/*
 * Plays live TV in LivePlayerActivity through ExoPlayer's PlayerView against StubServer: the first
 * channel, switching channels from the bottom sheet, a failing channel with retry, pressing
 * settings during a switch, and statistics pings that stop in the background. Programme titles are
 * checked against ScheduleTest's template and onAir. setUp registers an MPEG audio decoder before
 * each test, so the player finds one in the codec list.
 */
package si.elsaza.rtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.time.Duration;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LivePlayerTest {

    /** The device's MPEG audio decoder: the host's part, so Robolectric's shadow codec stands in. */
    static void registerDecoder() {
        // The format carries only the MIME type, and the capabilities list no profile levels.
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_MPEG);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("stub.audio.mpeg").setIsEncoder(false)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0]).build()).build());
        // Both buffers are 100000 bytes, and the codec copies each input buffer to the output
        // unchanged.
        ShadowMediaCodec.addDecoder("stub.audio.mpeg", new ShadowMediaCodec.CodecConfig(100_000, 100_000,
                (in, out) -> out.put(in)));
    }

    @Before
    public void setUp() {
        registerDecoder();
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void tvChannelPlaysAndSwitches() throws Exception {
        StubServer server = StubServer.start();
        // Position 0 with PGM_TYPE_TV is expected to play tvs1, whose live stream is fetched as
        // tv.slo1.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LivePlayerActivity.class)
                .putExtra("position", 0).putExtra("programType", LivePlayerActivity.PGM_TYPE_TV);
        LivePlayerActivity activity = Robolectric.buildActivity(LivePlayerActivity.class, intent).setup().get();
        PlayerView view = activity.findViewById(R.id.player_view);
        // the player loads the channel's live playlist and its segments, and is ready to play
        assertTrue(AppRunner.runUntil(() -> view.getPlayer() != null && view.getPlayer().getPlaybackState() == Player.STATE_READY));
        // Only the presence of each request is checked, not the order in which they were made.
        assertTrue(server.requests().toString().contains("live.broadcaster.example/hls/tvs1/seg"));
        assertTrue(server.requests().toString().contains("api.broadcaster.example/ava/getLiveStream/tv.slo1"));
        assertTrue(server.requests().toString().contains("live.broadcaster.example/hls/tvs1/playlist.m3u8"));
        int now = ScheduleTest.onAir("tvs1");
        assertEquals(ScheduleTest.template("tvs1").get(now), text(activity, R.id.details_title));
        // The next programme wraps around the template's 8 entries: with now 7, (7 + 1) % 8 gives
        // entry 0.
        assertEquals(ScheduleTest.template("tvs1").get((now + 1) % 8), text(activity, R.id.details_title_next));

        // channel 2 from the bottom sheet
        View sheet = activity.findViewById(R.id.live_player_bottom_sheet_container_tv);
        // The view tagged "2" is expected to switch to tv.slo3 and its tvs3 segments.
        sheet.findViewWithTag("2").performClick();
        assertTrue(AppRunner.runUntil(() -> server.requests().toString().contains("api.broadcaster.example/ava/getLiveStream/tv.slo3")
                && server.requests().toString().contains("live.broadcaster.example/hls/tvs3/seg")
                && view.getPlayer() != null && view.getPlayer().getPlaybackState() == Player.STATE_READY));
        assertEquals(ScheduleTest.template("tvs3").get(ScheduleTest.onAir("tvs3")), text(activity, R.id.details_title));
    }

    @Test
    public void aFailingChannelShowsRetryWhichAsksAgain() throws Exception {
        StubServer server = StubServer.start();
        // Position 4 is expected to fetch tv.mb1, so this failure hits the channel opened below.
        server.fail("/ava/getLiveStream/tv.mb1", true);
        LivePlayerActivity activity;
        try {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), LivePlayerActivity.class)
                    .putExtra("position", 4).putExtra("programType", LivePlayerActivity.PGM_TYPE_TV);
            activity = Robolectric.buildActivity(LivePlayerActivity.class, intent).setup().get();
            // A final copy of activity for the lambda, since activity itself is assigned inside
            // the try.
            LivePlayerActivity started = activity;
            assertTrue(AppRunner.runUntil(() -> started.findViewById(R.id.tv_player_error_layout).getVisibility() == View.VISIBLE));
        } finally {
            server.fail("/ava/getLiveStream/tv.mb1", false);
        }
        // With the failure switched off, retry must hide the error and show the programme
        // currently on air for tvmb.
        activity.findViewById(R.id.tv_player_error_button).performClick();
        LivePlayerActivity started = activity;
        assertTrue(AppRunner.runUntil(() -> started.findViewById(R.id.tv_player_error_layout).getVisibility() == View.GONE
                && text(started, R.id.details_title).equals(ScheduleTest.template("tvmb").get(ScheduleTest.onAir("tvmb")))));
    }

    private static long pings(StubServer server) {
        // Counts every request to the live statistics endpoint.
        return server.requests().stream().filter(r -> r.contains("/stats/log/live/")).count();
    }

    @Test
    public void settingsWaitForTheChannelAndPingsStopInTheBackground() throws Exception {
        StubServer server = StubServer.start();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LivePlayerActivity.class)
                .putExtra("position", 0).putExtra("programType", LivePlayerActivity.PGM_TYPE_TV);
        ActivityController<LivePlayerActivity> controller = Robolectric.buildActivity(LivePlayerActivity.class, intent).setup();
        LivePlayerActivity activity = controller.get();
        PlayerView view = activity.findViewById(R.id.player_view);
        assertTrue(AppRunner.runUntil(() -> view.getPlayer() != null && view.getPlayer().getPlaybackState() == Player.STATE_READY));
        // Keeps the activity's request queue so the test can check it is the same object after
        // settings is opened.
        Object queue = activity.requestQueue;
        // the settings button while the next channel's fetch runs
        activity.findViewById(R.id.live_player_bottom_sheet_container_tv).findViewWithTag("1").performClick();
        activity.findViewById(R.id.tv_player_settings).performClick();
        assertTrue(AppRunner.runUntil(() -> server.requests().toString().contains("live.broadcaster.example/hls/tvs2/seg")));
        // one queue for the activity's statistics
        assertSame(queue, activity.requestQueue);

        // in the background no minute pings; back in view they go on
        controller.pause().stop();
        long before = pings(server);
        // Advances the looper clock by three minutes; the one-second sleep gives requests from
        // other threads time to reach the server before counting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
        Thread.sleep(1000);
        // An unchanged count shows no ping was sent while stopped.
        assertEquals(before, pings(server));
        controller.restart().resume();
        // 61 s is just over one minute, so at least one ping is due after the activity comes back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(AppRunner.runUntil(() -> pings(server) > before));
    }
}
