/*
 * Shows a weather screen: current conditions passed in through intent extras, plus a forecast
 * fetched as JSON whose texts, image and optional video link fill the layout. onCreate reads the
 * extras, resolves the condition icon by name, shows a cancellable loading dialog and starts
 * getWeatherForecastTask. That task's onPostExecute calls showWeather on success or show_error on
 * failure, and both paths close the dialog. showWeather hands the forecast image URL to
 * DownloadImageTask, which scales the bitmap to the screen width (capped at 720 dp) less the
 * view's side margins. Every error ends in an alert whose OK button finishes the activity.
 */
package si.elsaza.rtv;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ShareActionProvider;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONObject;

import si.elsaza.rtv.util.JSONParser;

public class NewsWeatherActivity extends AppCompatActivity {

    //progress dialog
    private ProgressDialog mProgressDialog;
    private String TAG = "NewsWeatherActivity";
    JSONParser news;
    AlertDialog.Builder alertbox;
    Toolbar toolbar;

    /**
     * These come from the intent extras. A null weatherLocation hides the whole current-conditions
     * block in showWeather.
     */
    String weatherDrawable, weatherLocation, weatherTemp;
    /**
     * Resolved in onCreate, before the forecast task starts, so showWeather can set it straight
     * away.
     */
    Drawable weatherIcon;

    //share
    private final String linkToShare = "https://www.broadcaster.example/vreme";

    //fragment
    private android.app.Fragment mFragment;
    //share menu item
    private ShareActionProvider mShareActionProvider;
    //weather
    public String weatherUrlForecast = "https://api.broadcaster.example/weather/getText/mobile?client_id=YOUR_CLIENT_ID";


    //On create
    @Override
    public void onCreate(Bundle savedInstanceState) {

        if(Build.VERSION.SDK_INT >= 21) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
        super.onCreate(savedInstanceState);

        Log.d(TAG,"onCreate");
        setContentView(R.layout.news_weather);

        news = new JSONParser(this);

        //set toolbar
        toolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        try {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }catch (Exception e) {
            Log.e(TAG, "getSupportActionBar() is null");
        }
        // Pressing this arrow reaches onOptionsItemSelected as android.R.id.home, which finishes
        // the activity.
        toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);

        // Shown before the download starts, so it covers the whole wait. It closes only in
        // showWeather or show_error.
        showDialog();


        // The launching intent must carry extras. Each of the three strings may be missing and
        // then stays null.
        Bundle extras = getIntent().getExtras();
        weatherLocation = extras.getString("weatherLocation");
        weatherTemp = extras.getString("weatherTemp");
        weatherDrawable = extras.getString("weatherDrawable");



        //check if weather icon exists
        int resID = 0;
        // getIdentifier looks up a drawable by its resource name and returns 0 when none matches.
        // A null name skips the lookup and keeps 0. In both cases the no_weather_icon fallback is
        // used.
        if (weatherDrawable != null) {
            resID = getResources().getIdentifier(weatherDrawable, "drawable", getPackageName());
        }
        if(resID == 0)
            weatherIcon = getResources().getDrawable(R.drawable.no_weather_icon);
        else
            weatherIcon = getResources().getDrawable(resID);

        // The JSON parse and both image downloads run off the main thread. The UI is touched only
        // in onPostExecute.
        new getWeatherForecastTask().execute(weatherUrlForecast);


    }

    //progress dialog
    private void showDialog() {

        // The dialog is indeterminate and has an empty title.
        mProgressDialog = ProgressDialog.show(this, "", getResources().getString(R.string.loading), true);

        // Cancelling the dialog does not wait for the task. It raises the download error at once,
        // and that alert's OK finishes the screen.
        mProgressDialog.setCancelable(true);
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                show_error(getResources().getString(R.string.news_weather_error_download));
            }
        });

    }
    /**
     * Called from both the success path and the error path.
     */
    private void hideDialog() {

        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
        }

    }

    public void showWeather(HashMap<String, String> map) {

        // Any exception in here falls to the catch and shows the error alert instead. This covers
        // a missing map value, such as a null video id failing on equals, and a non-numeric video
        // id.
        try {

            //fill data to UI
            if(weatherLocation == null)
                ((LinearLayout) findViewById(R.id.forecast_current)).setVisibility(View.GONE);

            ((ImageView) findViewById(R.id.forecast_current_image)).setImageDrawable(weatherIcon);

            ((TextView) findViewById(R.id.forecast_location)).setText(weatherLocation + ", " + weatherTemp + "\u00B0C");

            ((TextView) findViewById(R.id.forecast_time)).setText(getResources().getString(R.string.forecast_time) + map.get("forecast_time"));

            //get image forecast NEW
            ImageView fl = (ImageView) findViewById(R.id.forecast_image);
            // The view's tag carries the image URL, and DownloadImageTask reads it back in
            // doInBackground.
            fl.setTag(map.get("forecast_img"));
            new DownloadImageTask().execute(fl);

            ((TextView) findViewById(R.id.forecast_slo)).setText(map.get("forecast_slo"));
            ((TextView) findViewById(R.id.forecast_eur)).setText(map.get("forecast_eur"));
            ((TextView) findViewById(R.id.forecast_weather_img)).setText(map.get("forecast_weather_img"));
            ((TextView) findViewById(R.id.forecast_extended)).setText(map.get("forecast_extended"));
            ((TextView) findViewById(R.id.forecast_health)).setText(map.get("forecast_health"));


            //video icon
            String av_id = map.get("forecast_video_ava_id");
            ImageView videoIcon = (ImageView) findViewById(R.id.forecast_video_img);

            // An empty id means the forecast has no video. Any other value must parse as an int,
            // or the catch below reports an error.
            if(!av_id.equals("")) {

                // The id is final so the click listener can capture it.
                final int avaID = Integer.parseInt(map.get("forecast_video_ava_id"));

                //video icon
                videoIcon.setVisibility(View.VISIBLE);

                videoIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        //show video
                        Bundle bundle = new Bundle();
                        // AvaDetailsActivity receives the id under "ava_id".
                        bundle.putInt("ava_id", avaID);
                        Intent intent1 = new Intent(NewsWeatherActivity.this, AvaDetailsActivity.class);
                        intent1.putExtras(bundle);
                        startActivity(intent1);

                    }

                });

            } else {

                //no av_id, video view gone
                videoIcon.setVisibility(View.GONE);

            }


            ((LinearLayout) findViewById(R.id.news_weather_container)).setVisibility(View.VISIBLE);
            //hide progress dialog
            hideDialog();

        } catch (Exception e) {
            Log.d(TAG, "showWeather exception: " + e.getMessage());
            show_error(getResources().getString(R.string.news_weather_error_download));
        }



    }

    public void show_error(String msg) {
        // the loading dialog goes with the error, whose OK closes the screen
        hideDialog();

        // The builder is kept in the alertbox field and rebuilt on every error.
        alertbox = new AlertDialog.Builder(this);
        alertbox.setMessage(msg);
        alertbox.setNeutralButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface arg0, int arg1) {
                finish();
            }
        });

        alertbox.show();

    }



    //check internet
    public boolean checkConn() {

        // Returns true only when an active network exists and is both connected and available;
        // otherwise it returns false.
        ConnectivityManager cm =
                (ConnectivityManager)this.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo == null) {
            return false;
        } else {
            if (!netInfo.isConnected()) {
                return false;
            } else {
                if (!netInfo.isAvailable()) {
                    return false;
                }
            }

            return true;

        }

    }


    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Do whatever you do for back operation
                finish();
                return false;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    //On create OPTIONS MENU
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // No menu is inflated here, so the toolbar shows just the back arrow.
        return super.onCreateOptionsMenu(menu);

    }


    /**
     * Downloads the bitmap named by the view's tag and scales it to fit the width. The view is
     * stored in doInBackground so that onPostExecute, on the UI thread, can set it.
     */
    public class DownloadImageTask extends AsyncTask<ImageView, Void, Bitmap> {
        ImageView imageView = null;

        @Override
        protected Bitmap doInBackground(ImageView... imageViews) {
            this.imageView = imageViews[0];
            return download_Image((String)imageView.getTag());
        }

        @Override
        protected void onPostExecute(Bitmap result) {

            // A null result, from a failed or undecodable download, leaves the view unchanged.
            if(result != null) {
                float scalingFactor = getBitmapScalingFactor(result, imageView);

                // Both sides use the same factor, so the aspect ratio is kept, and intValue
                // truncates. For example, a 524×300 bitmap with factor 2.0 becomes 1048×600.
                int resizedHeight = Float.valueOf (result.getHeight() * scalingFactor).intValue();
                int resizedWidth = Float.valueOf (result.getWidth() * scalingFactor).intValue();

                Bitmap finalImg = Bitmap.createScaledBitmap(result, resizedWidth, resizedHeight, true);

                imageView.setImageBitmap(finalImg);
            }


        }



        /**
         * Returns null on any IOException. The stream is closed by the try-with-resources before
         * the finally disconnects the connection.
         */
        private Bitmap download_Image(String url) {


            try {

                URL aURL = new URL(url);
                HttpURLConnection con = (HttpURLConnection)aURL.openConnection();
                con.setDoInput(true);
                con.connect();
                try (InputStream is = con.getInputStream()) {
                    Bitmap bmp = BitmapFactory.decodeStream(is);

                    return bmp;
                } finally {
                    con.disconnect();
                }

            } catch (IOException e) {
                e.printStackTrace();
                return null;
            }



        }
    }

    //Async
    private class getWeatherForecastTask extends AsyncTask<String, Void, HashMap<String, String>> {

        /**
         * These are written on the background thread and read in onPostExecute.
         */
        private Bitmap video_img, img;

        /**
         * Both the video image and the forecast image must load, otherwise the map is discarded. A
         * null URL value or any download failure returns null, which the UI thread turns into the
         * error alert.
         */
        protected HashMap<String, String> doInBackground(String... urls) {



            // get weather
            JSONObject json = news.getJSONfromURL(urls[0]);
            HashMap<String, String> mapWeatherForcast = news.parseJSONweatherForecastNEWapi(json);

            try {

                //get video image
                URL url = new URL(mapWeatherForcast.get("forecast_video_img"));
                try (InputStream in = url.openConnection().getInputStream()) {
                    video_img = BitmapFactory.decodeStream(in);
                }

                //get image forecast NEW
                url = new URL(mapWeatherForcast.get("forecast_img"));
                try (InputStream in = url.openConnection().getInputStream()) {
                    img = BitmapFactory.decodeStream(in);
                }

                return mapWeatherForcast;

            } catch (Exception e){
                Log.e(TAG,"getWeatherForecastTask exception: " + e.getMessage());
                //show error
                return null;
            }

        }

        protected void onPostExecute(HashMap<String, String> mapForecast) {


            // A null map shows the error alert, which also closes the loading dialog.
            if(mapForecast == null) {

                Log.e(TAG, "Weather forecast was not successfuly obtained.");
                show_error(getResources().getString(R.string.news_weather_error_download));

            } else {


                //set icon and title
                try {

                    Drawable videoDrawable = new BitmapDrawable(getResources(), video_img);
                    Drawable imgDrawable = new BitmapDrawable(getResources(), img);

                    Log.d(TAG,"Weather forecast at " + mapForecast.get("forecast_time") + " was successfuly obtained.");

                    // Runs on the UI thread, so showWeather can touch views directly.
                    showWeather(mapForecast);


                } catch (Exception e) {

                    Log.d(TAG,"Error while setting weather icon and title: " + e.getMessage());
                    show_error(getResources().getString(R.string.news_weather_error_download));
                }


            }

        }
    }
    /**
     * Returns the target width divided by the bitmap width. The target is the display width,
     * capped at 720 dp, minus the view's left and right margins. For example, a 2048 px screen at
     * 320 dpi is 1024 dp, so it is capped at 1440 px; with 20+20 px margins, a 700 px bitmap gets
     * factor 2.0.
     */
    private float getBitmapScalingFactor(Bitmap bm, ImageView iv) {

        int width= 0;

        // API 13 and later use Display.getSize; older releases fall back to getWidth.
        if (Build.VERSION.SDK_INT >= 13) {
            Display display = getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            width = size.x;
        } else {
            Display display = getWindowManager().getDefaultDisplay();
            width = display.getWidth();
        }


        if(convertPixelsToDp(width, this) > 720){
            width = (int) convertDpToPixel(720, this);
        }




        // The image view's parent must be a LinearLayout, or this cast throws.
        LinearLayout.LayoutParams layParams = (LinearLayout.LayoutParams)iv.getLayoutParams();


        int imgsize = width - (layParams.leftMargin + layParams.rightMargin);

        return (float) imgsize/ bm.getWidth();

    }
    /**
     * Divides by densityDpi/160. At 480 dpi that ratio is 3, so 300 px becomes 100 dp.
     */
    public static float convertPixelsToDp(float px, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }
    /**
     * Inverse of convertPixelsToDp: at 320 dpi, 720 dp becomes 1440 px.
     */
    public static float convertDpToPixel(float dp, Context context){
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

}
