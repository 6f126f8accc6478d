/*
 * Drives AvaDetailsActivity against StubServer: video playback and subtitles, the favourite mark
 * and its place in the archive's Moje list, deep links, the login wall, and audio playback with a
 * fallback file. open builds the activity from an intent and waits until its title shows the
 * expected text, and byId makes an intent that carries an ava_id extra. The favourite test shares
 * default SharedPreferences with NavigationDrawer, so the session stored for the details screen
 * also serves the drawer's Moje filter.
 */
package si.elsaza.rtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.media.MediaPlayer;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;

import si.elsaza.rtv.avavideoplayer.VideoPlayerCustom;
import si.elsaza.rtv.util.JSONParser;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AvaDetailsTest {

    /**
     * Waiting for the title means the recording's data has arrived before the caller inspects the
     * screen.
     */
    private static AvaDetailsActivity open(Intent intent, String title) throws Exception {
        AvaDetailsActivity activity = Robolectric.buildActivity(AvaDetailsActivity.class, intent).setup().get();
        assertTrue(AppRunner.runUntil(() -> ((TextView) activity.findViewById(R.id.title)).getText().toString().equals(title)));
        return activity;
    }

    private static Intent byId(int id) {
        // Uses the application context, so the intent can be built outside any activity.
        return new Intent(RuntimeEnvironment.getApplication(), AvaDetailsActivity.class).putExtra("ava_id", id);
    }

    @Test
    public void videoPlaysWithSubtitlesAndIsMarkedAsFavourite() throws Exception {
        StubServer.start();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        AvaDetailsActivity activity = open(byId(174900001), "Dnevnik, 1. oddaja");

        // no pre-roll: the content (lowest MP4 bitrate, as HLS) starts; the progress bar hides once prepared
        VideoPlayerCustom video = activity.findViewById(R.id.videoPlayerCustom);
        // The path is set only after the recording loads, so the test waits for it before
        // comparing.
        assertTrue(AppRunner.runUntil(() -> shadowOf(video).getVideoPath() != null));
        assertEquals("https://videoweb.media.example/hls/_definst_/174900001_600.mp4/playlist.m3u8", shadowOf(video).getVideoPath());
        // The shadow video view never prepares on its own, so the prepared listener is called by
        // hand, here with a null MediaPlayer.
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        assertEquals(View.GONE, activity.findViewById(R.id.video_background_progress).getVisibility());

        // subtitles on: the cue of the position is shown; off hides it
        activity.findViewById(R.id.subtitled_image).performClick();
        // Seeks to 11.5 s; the subtitle shown must be the cue covering that position.
        video.seekTo(11500);
        TextView subtitle = activity.findViewById(R.id.video_subtitles);
        assertTrue(AppRunner.runUntil(() -> subtitle.getVisibility() == View.VISIBLE));
        assertEquals("Dnevnik\n10. sekunda", subtitle.getText().toString());
        // A second click on the same icon turns subtitles off again.
        activity.findViewById(R.id.subtitled_image).performClick();
        assertEquals(View.GONE, subtitle.getVisibility());

        // without a session the favourite asks to log in
        activity.findViewById(R.id.favorites_image).performClick();
        // The click without a session starts LoginActivity instead of marking the recording.
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // logged in, it marks and unmarks
        JSONParser parser = new JSONParser(RuntimeEnvironment.getApplication());
        // Logs in through JSONParser against the server and stores userSession directly, skipping
        // LoginActivity.
        settings.edit().putString("userSession", parser.parseJSONlogin(parser.getLoginJSONfromURL("marko", "geslo123")).get("userSession")).apply();
        activity.findViewById(R.id.favorites_image).performClick();
        assertTrue(AppRunner.runUntil(() -> activity.getString(R.string.markRecordingTrue).equals(ShadowToast.getTextOfLatestToast())));
        // The mark request must carry the recording id in its path.
        assertTrue(StubServer.start().requests().toString().contains("markRecording/174900001"));
        // the archive's "Moje" list shows the marked recording
        settings.edit().putString("settings_start_index", "3").apply();
        // The session is kept so it can be written back once the drawer has started.
        String session = settings.getString("userSession", "");
        NavigationDrawer drawer = Robolectric.buildActivity(NavigationDrawer.class).setup().get();
        settings.edit().putString("userSession", session).apply(); // as the drawer's auto-login does
        Fragment shows = drawer.getFragmentManager().findFragmentByTag("arhiv_show");
        // The Moje filter is only clicked once it is visible.
        assertTrue(AppRunner.runUntil(() -> shows.getView().findViewById(R.id.ava_filter_moje).getVisibility() == View.VISIBLE));
        shows.getView().findViewById(R.id.ava_filter_moje).performClick();
        assertTrue(AppRunner.runUntil(() -> AppRunner.texts(shows.getView().findViewById(R.id.ava_container), R.id.ava_title)
                .equals(java.util.Arrays.asList("Dnevnik, 1. oddaja"))));
        // The details activity is still alive, so the same icon now unmarks the recording and
        // shows markRecordingFalse.
        activity.findViewById(R.id.favorites_image).performClick();
        assertTrue(AppRunner.runUntil(() -> activity.getString(R.string.markRecordingFalse).equals(ShadowToast.getTextOfLatestToast())));
    }

    @Test
    public void linksLoginWallAndAudio() throws Exception {
        StubServer.start();
        // rtv4d:// and video.example links open the recording; a word opens the search
        open(new Intent(Intent.ACTION_VIEW, Uri.parse("rtv4d://174900003")), "Ugriznimo znanost o gorah (3. del)");
        // The http link's last path segment is not an id, so it is forwarded as the search string.
        AvaDetailsActivity word = Robolectric.buildActivity(AvaDetailsActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("http://video.example/oddaja/gorah"))).setup().get();
        Intent search = shadowOf(word).getNextStartedActivity();
        assertEquals(AvaSearchActivity.class.getName(), search.getComponent().getClassName());
        assertEquals("gorah", search.getStringExtra("arg_ava_search_string"));

        // a recording behind the login wall shows the login dialog
        Robolectric.buildActivity(AvaDetailsActivity.class, byId(174900007)).setup();
        assertTrue(AppRunner.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.loginPopupMessage),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // an audio recording plays its MP3 with the podcast link shown
        // (the device's media support is the host's part: these files are known to it)
        String main = "https://videoweb.media.example/mp3/174900011.mp3", fallback = "https://videoweb.media.example/archive3/174900011.mp3";
        // MediaInfo(60000, 0) gives each URL a 60 s duration and no preparation delay, so
        // ShadowMediaPlayer has an answer for either data source.
        for (String url : new String[]{main, fallback}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
        AvaDetailsActivity audio = open(byId(174900011), "Jutranja kronika, 11. oddaja");
        assertEquals(View.VISIBLE, audio.findViewById(R.id.podcast_image).getVisibility());
        Fragment details = audio.getFragmentManager().findFragmentById(R.id.ava_details_activity_container);
        // playerNative is private and read through reflection, so renaming that field breaks this
        // test.
        Field player = AvaDetailsFragment.class.getDeclaredField("playerNative");
        player.setAccessible(true);
        // the host creates the audio surface, on which the app starts its player
        android.view.SurfaceView surface = audio.findViewById(R.id.video);
        // Calls surfaceCreated on every callback registered on the fake holder, as a real surface
        // would when it appears.
        for (android.view.SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        // The player field stays null until the surface exists, so the test waits for it.
        assertTrue(AppRunner.runUntil(() -> player.get(details) != null));
        assertEquals(DataSource.toDataSource(main), shadowOf((MediaPlayer) player.get(details)).getDataSource());
        // a failing main file is played again from the fallback, once
        shadowOf((MediaPlayer) player.get(details)).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals(DataSource.toDataSource(fallback), shadowOf((MediaPlayer) player.get(details)).getDataSource());
    }
}
