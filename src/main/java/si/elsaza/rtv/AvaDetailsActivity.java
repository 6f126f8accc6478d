package si.elsaza.rtv;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import java.util.List;

import si.elsaza.rtv.objects.Ava;

public class AvaDetailsActivity extends AppCompatActivity {

    private String TAG = "AvaDetailsActivity";
    private int ava_id;
    private Ava avaElement;
    Toolbar toolbar;
    AvaDetailsFragment fragment;
    AlertDialog.Builder alertbox;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        // On API 21 and above this lets the window draw its own system bar backgrounds. The flag
        // is set before super.onCreate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }


        super.onCreate(savedInstanceState);

        setContentView(R.layout.ava_details_activity);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Guards against a missing action bar, which would make this call throw.
        try {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        } catch (Exception e) {
            Log.e(TAG, "getSupportActionBar() is null");
        }

        //setting the drawable selector to the back button
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);

        fragment = new AvaDetailsFragment();

        //check if method was called from intent
        Uri ddata = getIntent().getData();
        // Each branch that adds the fragment returns, so the fallback at the end never adds a
        // second one.
        if (ddata != null) {
            Log.d(TAG, "AvaDetailsActivity has URI data");

            String street = ddata.getScheme();
            String host = ddata.getHost();
            // The scheme and host comparisons are exact and case-sensitive.
            if (street.equals("http") && host.equals("video.example")) {

                //get the URL path part without GET parameters
		        List<String> pathSegments = ddata.getPathSegments();
		        int size = pathSegments.size();

                // At least two path segments are needed, and the last one is used. For example,
                // "/a/123" opens ava_id 123.
                if (pathSegments.size() > 1) {
	                //get the last parameter
	                String avaID = pathSegments.get(size - 1);
	
	                //check for integer value
	                if (isInteger(avaID) == true) {
		                // Integer value
		                int avaIDint = Integer.parseInt(avaID);
		                Log.d(TAG, "avaIDint:" + avaIDint);
		                Bundle args = new Bundle();
		                args.putInt("ava_id", avaIDint);
		                fragment.setArguments(args);
		                getFragmentManager().beginTransaction().add(R.id
				                .ava_details_activity_container,
				                fragment).commit();
		                return;
	                } else {
		                //not an id, search for the last path segment instead
	                    Bundle args = new Bundle();

		                // A non-numeric segment becomes the search term (the search encodes it).
		                // finish() removes this screen from the back stack.
		                args.putString("arg_ava_search_string", avaID);
	                    Intent i = new Intent(AvaDetailsActivity.this, AvaSearchActivity.class);
	                    i.putExtras(args);
	                    startActivity(i);
		                //so that back button doesn't log you to ava details
		                finish();
	                }
                }

                // Reached with fewer than two segments, or after starting a search. The fragment
                // gets ava_id 0.
                Bundle args = new Bundle();
                args.putInt("ava_id", 0);
                fragment.setArguments(args);
                // add the fragment to app container
                getFragmentManager().beginTransaction().add(R.id
                        .ava_details_activity_container,
                        fragment).commit();

                return;
            } else if (ddata.getScheme().equals("rtv4d")) {
                //CAN BE rtv4d://1959739031 or rtv4d://v8/1959739031

                String theHost = ddata.getHost();
                String avaID;
                List<String> paths = ddata.getPathSegments();

                if (paths != null && paths.size() != 0) {
                    avaID = paths.get(paths.size() - 1);
                } else if (theHost != null) {
                    //rtv4d://1959739031, host is the id
                    avaID = theHost;
                } else {
                    //no additional URI elements
                    return;
                }

                //check for integer value
                if (isInteger(avaID) == true) {
                    // Integer value
                    int avaIDint = Integer.parseInt(avaID);
                    Log.d(TAG, "avaIDint2:" + avaIDint);
                    Bundle args = new Bundle();
                    args.putInt("ava_id", avaIDint);
                    fragment.setArguments(args);
                    // add the fragment to app container
                    getFragmentManager().beginTransaction().add(R.id
                            .ava_details_activity_container,
                            fragment).commit();
                    return;
                }

            }
        }


        // Fallback for no URI, or an rtv4d id that is not numeric: the intent extras become the
        // fragment's arguments.
        fragment.setArguments(getIntent().getExtras());
        // add the fragment to app container
        getFragmentManager().beginTransaction().add(R.id
                .ava_details_activity_container,
                fragment).commit();

    }

    /**
     * True only for what parseInt accepts: an optional sign and decimal digits within int range.
     * "2147483648" and null both give false.
     */
    public static boolean isInteger(String s) {
        try {
            Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return false;
        }

        return true;
    }


    @Override
    public void onBackPressed() {
        // Back handling goes entirely to the fragment; the default activity behaviour is not
        // called here.
        fragment.onBackPressed();
    }
}
