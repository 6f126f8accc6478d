/*
 * Pairs the app with a TV through the PIN preference, then checks that the news and recording
 * screens push commands to the paired TV through StubServer. sent searches the server's request
 * log for a fragment of a request. The steps depend on each other's order: the successful pairing
 * stores Phone_ID and TV_ID, which the launch check and every later command URL rely on.
 */
package si.elsaza.rtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HbbTvTest {

    /**
     * Searches the log's whole toString, so the part may match anywhere inside any logged request.
     */
    private static boolean sent(StubServer server, String part) {
        return server.requests().toString().contains(part);
    }

    @Test
    public void pinPairsThePhoneAndTheScreensPushToTheTv() throws Exception {
        StubServer server = StubServer.start();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        PreferencesActivity preferences = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) preferences.getFragmentManager().findFragmentById(R.id.preference_container);
        EditTextPreference pin = (EditTextPreference) fragment.findPreference("settings_hbbtv_pin");

        // Calls the preference's change listener directly, as entering a PIN would; PIN 1234 is
        // expected to fail and leave Phone_ID empty.
        pin.getOnPreferenceChangeListener().onPreferenceChange(pin, "1234");
        String fail = preferences.getString(R.string.settings_menu_login_tv_connect_fail);
        assertTrue(AppRunner.runUntil(() -> fail.equals(String.valueOf(pin.getSummary()))));
        assertEquals("", settings.getString("Phone_ID", ""));

        // PIN 4711 is expected to pair and store TV_ID.
        pin.getOnPreferenceChangeListener().onPreferenceChange(pin, "4711");
        String ok = preferences.getString(R.string.settings_menu_login_tv_connect_ok);
        assertTrue(AppRunner.runUntil(() -> ok.equals(String.valueOf(pin.getSummary()))));
        assertEquals("tv-dnevna-soba", settings.getString("TV_ID", ""));
        // The Phone_ID stored by the pairing becomes part of every expected command URL below.
        String phone = settings.getString("Phone_ID", "");

        // a new start asks whether the paired TV is on
        settings.edit().putBoolean("HbbTV_isActive", false).apply();
        // The flag was reset to false above, so only the drawer's start can set it true again.
        Robolectric.buildActivity(NavigationDrawer.class).setup();
        assertTrue(AppRunner.runUntil(() -> settings.getBoolean("HbbTV_isActive", false)));

        // the article sends itself to the TV and opens the keypad
        NewsDetailsActivity article = Robolectric.buildActivity(NewsDetailsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NewsDetailsActivity.class).putExtra("news_id", 1002)).setup().get();
        // Both the news data view and a non-empty title must be present before the menu item is
        // used.
        assertTrue(AppRunner.runUntil(() -> article.findViewById(R.id.newsData) != null
                && ((android.widget.TextView) article.findViewById(R.id.title)).getText().length() > 0));
        // clickMenuItem calls the activity's menu handler without drawing a menu.
        shadowOf(article).clickMenuItem(R.id.menu_hbbtv_connect);
        // Shared prefix of every news command; command_type and command_value are appended per
        // command.
        String base = "hbbtv.newsportal.example/index.php/api_remote/api_pushPairedDeviceCommand?client_id="
                + article.getString(R.string.hbbtv_client_id) + "&Phone_ID=" + phone + "&TV_ID=tv-dnevna-soba&command_type=";
        assertTrue(AppRunner.runUntil(() -> sent(server, base + "news&command_value=1002")));
        assertTrue(AppRunner.runUntil(() -> article.findViewById(R.id.hbbtv_layout).getVisibility() == View.VISIBLE));
        // Keypad button 2 is expected to send VK_UP.
        article.findViewById(R.id.hbbtv_keyboard_2).performClick();
        assertTrue(AppRunner.runUntil(() -> sent(server, base + "key&command_value=VK_UP")));
        // a key pressed while the previous command is still on its way is dropped, so press until sent
        assertTrue(AppRunner.runUntil(() -> {
            article.findViewById(R.id.hbbtv_keyboard_5).performClick();
            return sent(server, base + "key&command_value=VK_ENTER");
        }));
        article.findViewById(R.id.hbbtv_keyboard_close).performClick();
        // Closing the keypad hides it at once, with no wait needed.
        assertEquals(View.GONE, article.findViewById(R.id.hbbtv_layout).getVisibility());

        // the recording screen sends the recording
        AvaDetailsActivity recording = Robolectric.buildActivity(AvaDetailsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), AvaDetailsActivity.class).putExtra("ava_id", 174900002)).setup().get();
        // The title shows the recording has loaded before the menu item sends it.
        assertTrue(AppRunner.runUntil(() -> ((android.widget.TextView) recording.findViewById(R.id.title)).getText().length() > 0));
        shadowOf(recording).clickMenuItem(R.id.menu_hbbtv_connect);
        // The recording command goes to a different host than the news commands, with command_type
        // video and the recording id as value.
        assertTrue(AppRunner.runUntil(() -> sent(server, "hbbtv.media.example/index.php/api_remote/api_pushPairedDeviceCommand?client_id="
                + recording.getString(R.string.hbbtv_client_id) + "&Phone_ID=" + phone + "&TV_ID=tv-dnevna-soba&command_type=video&command_value=174900002")));
    }
}
