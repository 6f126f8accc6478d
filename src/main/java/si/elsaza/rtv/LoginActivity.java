/*
 * Sets up a toolbar whose back arrow closes the screen, fills in the last user name, and starts a
 * LoginTask with the typed user name and password on each button tap. The task disables the button
 * and shows the progress bar, then asks JSONParser for the login on a background thread. On
 * success it writes the user data and both credentials to the default shared preferences. Back on
 * the main thread it closes the screen on success, or shows a toast when there is a message.
 */
package si.elsaza.rtv;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import org.json.JSONObject;

import java.util.HashMap;

import si.elsaza.rtv.util.JSONParser;

/**
 * Logs the user in. A good login stores the session, the real name and the avatar, which the
 * drawer header shows, and the user name and password, which the drawer's auto-login repeats.
 */
public class LoginActivity extends AppCompatActivity {

    private String TAG = "LoginActivity";
    Toolbar toolbar;
    EditText loginUser;
    EditText loginPassword;
    Button loginButton;
    ProgressBar loginProgress;
    SharedPreferences settings;
    JSONParser parser;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS only exists from Lollipop (API 21), so older devices
        // skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.login_activity);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // With no action bar the call throws a NullPointerException; it is only logged, so the
        // screen still loads.
        try {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        } catch (Exception e) {
            Log.e(TAG, "getSupportActionBar() is null");
        }
        // The back arrow closes the screen without touching the stored settings.
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // These default preferences are the ones LoginTask writes and the user name below is read
        // from.
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        parser = new JSONParser(this);

        loginUser = (EditText) findViewById(R.id.login_user);
        loginPassword = (EditText) findViewById(R.id.login_password);
        loginProgress = (ProgressBar) findViewById(R.id.login_progress);
        loginButton = (Button) findViewById(R.id.login_button);

        // Prefilled from the last successful login, or empty on a first run; the password field is
        // not prefilled.
        loginUser.setText(settings.getString("login_user", ""));
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The texts are read on the main thread at tap time: args[0] is the user name and
                // args[1] the password.
                new LoginTask().execute(loginUser.getText().toString(), loginPassword.getText().toString());
            }
        });
    }

    /**
     * Returns "1" on success, else the text to show, empty when there is nothing to show (as the
     * drawer's auto-login does).
     */
    private class LoginTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            // Because execute runs onPreExecute at once on the main thread, the button is off
            // before a second tap could start a parallel login; onPostExecute turns it back on.
            loginButton.setEnabled(false);
            loginProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... args) {
            // Stays empty when getLoginJSONfromURL returns null, so onPostExecute shows nothing.
            String login_status = "";
            JSONObject loginData = parser.getLoginJSONfromURL(args[0], args[1]);
            if (loginData != null) {
                try {
                    HashMap<String, String> userData = parser.parseJSONlogin(loginData);
                    // apply stores the values in memory at once and writes them to disk later; the
                    // credentials are kept for a later auto-login.
                    settings.edit()
                            .putString("userAvatar", userData.get("userAvatar"))
                            .putString("userRealname", userData.get("userRealname"))
                            .putString("userSession", userData.get("userSession"))
                            .putString("login_user", args[0])
                            .putString("login_password", args[1])
                            .apply();
                    login_status = "1";
                } catch (Exception e) {
                    Log.e(TAG, "Login error: " + e.getMessage());
                    // The session is cleared so a failed attempt leaves no old session behind; the
                    // stored name, avatar and credentials stay.
                    settings.edit().putString("userSession", "").apply();
                    // The constant is compared first, so a null exception message cannot throw;
                    // any other message leaves the status empty and no toast appears.
                    if ("E_WRONG_LOGIN".equals(e.getMessage())) {
                        login_status = getResources().getString(R.string.settings_menu_login_wrong);
                    } else if ("E_TERMS".equals(e.getMessage())) {
                        login_status = getResources().getString(R.string.settings_menu_login_wrong_terms);
                    }
                }
            }
            return login_status;
        }

        @Override
        protected void onPostExecute(String login_status) {
            loginButton.setEnabled(true);
            loginProgress.setVisibility(View.GONE);
            // For example, "1" finishes the activity, a resource text is shown as a long toast,
            // and "" does nothing.
            if (login_status.equals("1")) {
                finish();
            } else if (!login_status.equals("")) {
                Toast.makeText(LoginActivity.this, login_status, Toast.LENGTH_LONG).show();
            }
        }
    }
}
