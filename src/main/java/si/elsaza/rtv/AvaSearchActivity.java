package si.elsaza.rtv;

import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.WindowManager;

/**
 * Hosts an AvaFragment in search mode: the intent's extras (arg_ava_search_string) become the
 * fragment's arguments. The fragment sets the toolbar's back arrow and title.
 */
public class AvaSearchActivity extends AppCompatActivity {

    AvaFragment fragment;
    private String TAG = "AvaSearchActivity";
    Toolbar toolbar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if(Build.VERSION.SDK_INT >= 21) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.ava_search_activity);

        //set toolbar
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        try {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }catch (Exception e) {
            Log.e(TAG, "getSupportActionBar() is null");
        }

        fragment = new AvaFragment();
        fragment.setArguments(getIntent().getExtras());

        getFragmentManager().beginTransaction().add(R.id.content_frame, fragment).commit();
    }
}
