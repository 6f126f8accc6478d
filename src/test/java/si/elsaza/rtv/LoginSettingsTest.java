/*
 * Runs Robolectric tests of login, auto-login and the preferences screen against StubServer. The
 * tests check what the app writes to the default SharedPreferences and what it shows in the
 * NavigationDrawer header. Keys such as userSession, userAvatar, login_auto and
 * settings_alerts_news link the screens, so tests both read and seed them. The login helper drives
 * the real flow: it clicks the drawer avatar, builds LoginActivity from the recorded intent, fills
 * its fields and clicks. The settings tests call each preference's change listener themselves
 * before setting the value, so both the listener's side effects and the summary are checked.
 */
package si.elsaza.rtv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LoginSettingsTest {

    /**
     * The app's default shared preferences, read directly so tests can check the keys the app
     * stores and seed the ones it reads at start.
     */
    private SharedPreferences settings;

    @Before
    public void setUp() throws Exception {
        // Started before any activity is built, since the activities set up in the tests make
        // their requests to it.
        StubServer.start();
        settings = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Logs in through the LoginActivity the drawer's avatar starts; returns it when done. */
    private LoginActivity login(NavigationDrawer drawer, String user, String password) throws Exception {
        // Under Robolectric the avatar click does not launch LoginActivity; the intent is only
        // recorded, so it is taken from the drawer's shadow and the activity is built from it by
        // hand.
        drawer.findViewById(R.id.drawer_avatar).performClick();
        Intent intent = shadowOf(drawer).getNextStartedActivity();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.login_user)).setText(user);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        // runUntil polls until the login button is enabled, so the returned activity already
        // reflects the server's answer: finishing on success, a toast on error.
        AppRunner.runUntil(() -> login.findViewById(R.id.login_button).isEnabled());
        return login;
    }

    /**
     * Text of the drawer header's name field, compared with the logged-in user's full name or with
     * R.string.no_user.
     */
    private static String username(NavigationDrawer drawer) {
        return ((TextView) drawer.findViewById(R.id.drawer_username)).getText().toString();
    }

    @Test
    public void loginShowsTheUserAndAutoLoginRepeatsItAtTheNextStart() throws Exception {
        NavigationDrawer drawer = Robolectric.buildActivity(NavigationDrawer.class).setup().get();
        // Correct credentials make LoginActivity finish, and the drawer shows the user's full name
        // and stores the avatar URL under userAvatar.
        assertTrue(login(drawer, "marko", "geslo123").isFinishing());
        assertEquals("Marko Novak", username(drawer));
        assertEquals("https://img.media.example/_up/avatars/501.png", settings.getString("userAvatar", ""));

        // Enabling login_auto before the next NavigationDrawer is built is what makes that start
        // log in again.
        settings.edit().putBoolean("login_auto", true).apply();
        // the start clears the session; the drawer's auto-login gets a new one, here before the
        // screen resumes, and the header still shows the user
        ActivityController<NavigationDrawer> next = Robolectric.buildActivity(NavigationDrawer.class).create();
        // runUntil's result is asserted, so the test fails if no non-empty userSession appears
        // before it gives up.
        assertTrue(AppRunner.runUntil(() -> !settings.getString("userSession", "").isEmpty()));
        next.start().resume();
        assertEquals("Marko Novak", username(next.get()));
    }

    @Test
    public void loginErrorCodesShowTheirMessages() throws Exception {
        NavigationDrawer drawer = Robolectric.buildActivity(NavigationDrawer.class).setup().get();
        // A wrong password keeps LoginActivity open and shows R.string.settings_menu_login_wrong
        // as the latest toast.
        LoginActivity wrong = login(drawer, "marko", "napacno");
        assertFalse(wrong.isFinishing());
        assertEquals(wrong.getString(R.string.settings_menu_login_wrong), ShadowToast.getTextOfLatestToast());
        // This account gets a different error, shown with the terms message; after both failed
        // logins no session is stored and the header still shows R.string.no_user.
        LoginActivity terms = login(drawer, "ana", "ana2026");
        assertEquals(terms.getString(R.string.settings_menu_login_wrong_terms), ShadowToast.getTextOfLatestToast());
        assertEquals("", settings.getString("userSession", ""));
        assertEquals(drawer.getString(R.string.no_user), username(drawer));
    }

    @Test
    public void settingsShowVersionAndChooseTheStartPage() throws Exception {
        PreferencesActivity preferences = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        // Preferences live in a PreferenceFragment inside R.id.preference_container, so each one
        // is looked up through that fragment by key.
        PreferenceFragment fragment = (PreferenceFragment) preferences.getFragmentManager().findFragmentById(R.id.preference_container);
        assertEquals("Različica 1.0.1", fragment.findPreference("version_no").getSummary().toString());
        ListPreference start = (ListPreference) fragment.findPreference("settings_start_index");
        // The listener is called by hand, as a user change would call it, and must accept the
        // value by returning true; setValue then stores it, and the summary follows the chosen
        // entry.
        assertTrue(start.getOnPreferenceChangeListener().onPreferenceChange(start, "1"));
        start.setValue("1");
        assertEquals("TV v živo", start.getSummary().toString());

        // A drawer built after settings_start_index became 1 must show the fragment tagged tv, a
        // TvFragment, as its visible start page.
        NavigationDrawer next = Robolectric.buildActivity(NavigationDrawer.class).setup().get();
        assertTrue(next.getFragmentManager().findFragmentByTag("tv") instanceof TvFragment);
        assertTrue(next.getFragmentManager().findFragmentByTag("tv").isVisible());
    }

    @Test
    public void newsAlertsFollowTheSwitchAndEachStart() throws Exception {
        Robolectric.buildActivity(NavigationDrawer.class).setup();
        // With default preferences, setting up a drawer subscribes to the news topic.
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("news"));

        PreferencesActivity preferences = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) preferences.getFragmentManager().findFragmentById(R.id.preference_container);
        CheckBoxPreference alerts = (CheckBoxPreference) fragment.findPreference("settings_alerts_news");
        // Unchecking through the listener unsubscribes at once, and checking again subscribes
        // again, before any activity restart.
        assertTrue(alerts.getOnPreferenceChangeListener().onPreferenceChange(alerts, false));
        alerts.setChecked(false);
        assertFalse(FirebaseMessaging.getInstance().getTopics().contains("news"));
        assertTrue(alerts.getOnPreferenceChangeListener().onPreferenceChange(alerts, true));
        assertTrue(FirebaseMessaging.getInstance().getTopics().contains("news"));

        // With settings_alerts_news stored as false, a new drawer start leaves the topic
        // unsubscribed, so each start follows the stored preference and not only switch changes.
        settings.edit().putBoolean("settings_alerts_news", false).apply();
        Robolectric.buildActivity(NavigationDrawer.class).setup();
        assertFalse(FirebaseMessaging.getInstance().getTopics().contains("news"));
    }
}
