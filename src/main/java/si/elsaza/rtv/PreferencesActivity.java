/*
 * Shows the app's settings screen: a toolbar with a back arrow above a PreferenceFragment built
 * from an XML preference resource. The fragment attaches change listeners to three preferences and
 * writes the installed version into a fourth. The news-alert checkbox subscribes to or
 * unsubscribes from the Firebase Cloud Messaging topic "news". The TV pairing PIN is handed to
 * JSONParser.hbbtvPair. The start-screen list mirrors its chosen entry in its summary. Every
 * listener returns true, so each new value is saved.
 */
package si.elsaza.rtv;

import android.app.FragmentTransaction;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.WindowManager;

import com.google.firebase.messaging.FirebaseMessaging;

import si.elsaza.rtv.util.JSONParser;

public class PreferencesActivity extends AppCompatActivity {

    final String TAG = "PreferencesActivity";
    Toolbar toolbar;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        if(Build.VERSION.SDK_INT >= 21) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.preference_activity);

        //set toolbar
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        try {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }catch (Exception e) {
            Log.e(TAG, "getSupportActionBar() is null");
        }
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);


        // replace clears whatever fragment the container already holds, so re-creating the
        // activity does not stack a second preference list.
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        PrefsFragment mPrefsFragment = new PrefsFragment();
        fragmentTransaction.replace(R.id.preference_container, mPrefsFragment);
        fragmentTransaction.commit();

    }

    /*** Called when home or menu items are selected */
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.d(TAG, "onOptionsItemSelected: " + item.getItemId());
        switch (item.getItemId()) {

            case android.R.id.home:
                // Do whatever you do for back operation
                finish();
                return false;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Returning true with no items inflated shows an empty options menu.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /*** The fragment responsible for showing and processing preferences */
    public static class PrefsFragment extends PreferenceFragment {

        public SharedPreferences settings;
        public JSONParser jsonParser;
        final String TAG = "PrefsFragment";

        @SuppressWarnings("deprecation")
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // This must run before the findPreference calls below, which return null for keys not
            // yet loaded.
            addPreferencesFromResource(R.xml.preferences_api_11);

            //notifications
            CheckBoxPreference checkboxNotification = (CheckBoxPreference) getPreferenceManager().findPreference("settings_alerts_news");
            checkboxNotification.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference arg0, Object newVal) {

                    // A CheckBoxPreference delivers its new state as a Boolean.
                    if((Boolean)newVal) {
                        Log.d(TAG, "FirebaseMessaging subscribeToTopic news");
                        FirebaseMessaging.getInstance().subscribeToTopic("news");
                    } else {
                        Log.d(TAG, "FirebaseMessaging unsubscribeFromTopic news");
                        FirebaseMessaging.getInstance().unsubscribeFromTopic("news");
                    }
                    return true;
                }
            });


            PackageManager manager = getActivity().getPackageManager();
            // These defaults stay if the package lookup fails, which gives a summary ending in "
            // .0".
            String versionName = "";
            int versionCode = 0;
            try {
                PackageInfo info = manager.getPackageInfo(getActivity().getPackageName(), 0);
                versionName = info.versionName;
                versionCode = info.versionCode;
            } catch (PackageManager.NameNotFoundException e){
                e.printStackTrace();
            }


            //version number
            Preference version_no = getPreferenceManager().findPreference("version_no");
            // For example, versionName "1.4" with versionCode 12 yields "<label> 1.4.12".
            version_no.setSummary(getResources().getString(R.string.settings_menu_versrion) + " " + versionName + "." + versionCode);


            // pairing with a TV: the PIN the TV shows; the summary tells how the pairing went
            jsonParser = new JSONParser(getActivity());
            final EditTextPreference hbbtvPin = (EditTextPreference) findPreference("settings_hbbtv_pin");
            hbbtvPin.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // newValue is the text typed by the user. true is returned without checking
                    // the pairing here, so the PIN is always stored.
                    jsonParser.hbbtvPair(newValue.toString(), hbbtvPin);
                    return true;
                }
            });

            ListPreference listPref = (ListPreference) findPreference("settings_start_index");
            // Seeds the summary from the stored choice. getEntry returns null when no value is
            // set.
            listPref.setSummary(listPref.getEntry());
            listPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    Log.d(TAG, "change");
                    ListPreference listPref = (ListPreference) preference;
                    // findIndexOfValue gives the position of the chosen value in the entry values,
                    // and the entry at that same position becomes the summary. For example,
                    // choosing the third value shows getEntries()[2].
                    int index = listPref.findIndexOfValue(newValue.toString());
                    listPref.setSummary(listPref.getEntries()[index]);
                    return true;
                }
            });

        }



    }




}
