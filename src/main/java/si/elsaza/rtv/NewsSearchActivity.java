/*
 * Hosts a NewsFragment built from the launching intent's extras, after sizing the list pane and
 * the details scroll pane side by side on tablets. The pane weights come from two boolean
 * resources and, on 7-inch tablets, from the display's shape. Phones keep the weights their XML
 * layout gives. The fragment is created only on first creation; later the fragment manager
 * restores it.
 */
package si.elsaza.rtv;

import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ShareActionProvider;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONObject;

import si.elsaza.rtv.util.JSONParser;
import si.elsaza.rtv.util.Numbers;

public class NewsSearchActivity extends AppCompatActivity {

    //news container
    NewsFragment fragment;
    private ShareActionProvider mShareActionProvider;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    private int news_id;
    //progress dialog
    private ProgressDialog mProgressDialog;
    private String TAG = "NewsSearchActivity";
    JSONParser news;
    JSONObject news_object;
    //video
    MediaPlayer player;
    FrameLayout videoFrame;
    SurfaceView videoSurface;
    String videoUrl;
    //toolbar
    Toolbar toolbar;
    public boolean isFullScreen = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before any content is set, so this runs ahead of
        // super.onCreate and setContentView. Without it, the request would throw.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
        if(Build.VERSION.SDK_INT >= 21) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
        super.onCreate(savedInstanceState);

        setContentView(R.layout.news_search_activity);

        //set toolbar
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // If getSupportActionBar returns null, the resulting exception is caught and logged. The
        // toolbar then keeps its default title.
        try {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }catch (Exception e) {
            Log.e(TAG, "getSupportActionBar() is null");
        }

        boolean isTablet = getResources().getBoolean(R.bool.isTablet);
        boolean isTablet7 = getResources().getBoolean(R.bool.isTablet7);

        // The two panes share one row by weight. 20:30 gives the list 40% of the width, and 15:30
        // gives it a third.
        float leftFrameWeight = 20;
        float rightFrameWeight = 30;

        NestedScrollView detailsLayout = (NestedScrollView)findViewById(R.id.news_details_container2);
        FrameLayout newsFrame = (FrameLayout)findViewById(R.id.content_frame);

        // On a 7-inch tablet, only a display that is taller than wide keeps the 20 weight.
        // getScreenOrientation returns 1 in that case, which equals the portrait constant;
        // landscape (2) and square (3) displays narrow the list to 15.
        if(isTablet7) { // tablet 7' insch
            if(getScreenOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                leftFrameWeight = 15;

            // Width 0 with a weight lets the LinearLayout split the row. The 5 dp right margin,
            // converted to pixels, separates the list from the details.
            LinearLayout.LayoutParams parramsLayoutNews = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT, leftFrameWeight);
            parramsLayoutNews.setMargins(0,0,(int)Numbers.convertDpToPixel(5, this),0);
            newsFrame.setLayoutParams(parramsLayoutNews);

            LinearLayout.LayoutParams parramsLayoutDetails = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT, rightFrameWeight);
            detailsLayout.setLayoutParams(parramsLayoutDetails);


        } else if(isTablet) { //tablet 10' insch

            getScreenOrientation();
            leftFrameWeight = 15;

            LinearLayout.LayoutParams parramsLayoutNews = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT, leftFrameWeight);
            parramsLayoutNews.setMargins(0,0,(int)Numbers.convertDpToPixel(5, this),0);
            newsFrame.setLayoutParams(parramsLayoutNews);

            LinearLayout.LayoutParams parramsLayoutDetails = new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT, rightFrameWeight);
            detailsLayout.setLayoutParams(parramsLayoutDetails);
        }

        // The whole extras bundle, which holds "arg_news_search_string", becomes the fragment's
        // arguments. It is null when the intent carried no extras.
        Bundle extras = getIntent().getExtras();
        String search_string = "";
        if(extras != null) {
            search_string = extras.getString("arg_news_search_string");
        }

        // Made again (e.g. rotated), the activity gets its list back from the fragment manager.
        if (savedInstanceState == null) {
            fragment = new NewsFragment();
            fragment.setArguments(extras);

            getFragmentManager().beginTransaction().add(R.id.content_frame, fragment).commit();
        }

    }




    /**
     * Classifies the display by its current pixel size: 3 when square, 1 when taller than wide, 2
     * otherwise.
     */
    private int getScreenOrientation() {
        Display getOrient = getWindowManager().getDefaultDisplay();
        int orientation = 0;

        if (getOrient.getWidth() == getOrient.getHeight()) {
            orientation = 3;
        } else {
            if (getOrient.getWidth() < getOrient.getHeight()) {
                orientation = 1;
            } else {
                orientation = 2;
            }
        }
        return orientation;
    }
}
