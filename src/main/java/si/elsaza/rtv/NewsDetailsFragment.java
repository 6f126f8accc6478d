/*
 * Shows one news article inside a fragment. onCreateView reads the article id from the arguments
 * and starts DownloadNewsDetailsTask, whose result showNews turns into views: a header, body text
 * split around tables and an ad spot, pre blocks, embedded web frames, a YouTube fragment, two
 * image pagers and video tiles. When the article carries a redirect URL, showNews loads that page
 * in a WebView instead and stops. Comments are fetched page by page by DownloadCommentsTask; their
 * sort order and visibility are kept in the default SharedPreferences, and they can be rated,
 * reported or posted through small AsyncTasks. The options menu shares the article, steps through
 * a list of article ids and sends HbbTV remote commands, and each switch runs removeAllViews and
 * cancelAsyncTask before a new download.
 */
package si.elsaza.rtv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.ShareActionProvider;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import si.elsaza.rtv.objects.AvaDetails;
import si.elsaza.rtv.objects.NewsComments;
import si.elsaza.rtv.objects.NewsDetails;
import si.elsaza.rtv.util.JSONParser;
import si.elsaza.rtv.util.Numbers;
import si.elsaza.rtv.util.TimeHelper;
import si.elsaza.rtv.util.XMLParser;

/**
 * onCreate must run before onCreateView, because settings, imageLoader and the navigation list are
 * set up there and the view code reads them without checks.
 */
public class NewsDetailsFragment extends Fragment implements YouTubePlayer.OnInitializedListener {

    /**
     * Log tag used by every log call in the fragment and its inner tasks.
     */
    private String TAG = "NewsDetailsFragment";
    /**
     * Stays null until onCreateOptionsMenu runs. showNews checks it before setting the share
     * intent, so an article that loads before the menu exists gets no intent from showNews.
     */
    private ShareActionProvider mShareActionProvider;

    Toolbar toolbar;
    private boolean isTablet = false;
    private boolean showNewsVideo = false;
    int video_w = 640;
    int video_h = 384;
    public boolean isFullScreen = false;
    boolean hideToolBar = false;
    FrameLayout videoFrame;
    AlertDialog.Builder alertbox;
    private int scrollPositionY;

    ProgressBar newsDetailsProgressBar;
    public static final String ARG_NEWS_ALL_NEWS_IDS = "allNewsIds";
    public static final String ARG_NEWS_CURRENT_NEWS_INDEX = "currentNewsIndex";
    public static final String ARG_NEWS_ID = "news_id";
    public static final String ARG_NEWS_IMAGE_OR = "image_original";
    /**
     * Id the user asked for. It drives the article download, posting, rating, the HbbTV push and
     * the full-screen web view, and next/prev overwrite it. 0 means no article and leads to the
     * error view.
     */
    public int NEWS_ID = 0; //news ID
    public String NEWS_IMAGE_OR = ""; //news original image

    private ImageLoader imageLoader;
    private DisplayImageOptions options;

    //COMMENTS
    private SharedPreferences settings;
    /**
     * Raw JSON of the last downloaded article, stored by DownloadNewsDetailsTask before showNews
     * parses it.
     */
    JSONObject news_object;
    /**
     * Parser shared by DownloadNewsDetailsTask, showNews and HbbTvPushCommand. onCreateView and
     * the retry button create it only when NEWS_ID is non-zero.
     */
    JSONParser news;
    /**
     * Id taken from the parsed response in showNews. getComments puts it in the comment list URL,
     * while rating and posting use NEWS_ID.
     */
    private int newsId;

    private LinearLayout llComments;
    private LinearLayout newsCommentLayout;
    private LinearLayout commentsBottomButtons;
    private RelativeLayout commentsTitleW;
    private ProgressBar commentsProgress;
    private Button commentsMoreButton;
    private Button commentsComment;
    private Button commentsSortButton;
    private Button commentsToggleButton;
    private Button commentsToggleButtonCurrently;

    private String userSession;
    /**
     * Either "asc" or "desc"; stored under "commentsOrder" and sent as the order parameter of
     * every comment request.
     */
    private String commentsOrder;
    /**
     * Stored under "commentsToggle". When true, the comment list, sort button and bottom buttons
     * are visible; commentsToggle() and the toggle button both apply it.
     */
    private Boolean commentsToggle;

    /**
     * Zero-based page sent to the API. showNews and refreshComments reset it to 0, and
     * displayComments advances it only after a full page, so "more" asks for the next page.
     */
    int commentsPage = 0;
    /**
     * Page size sent to the API and also the threshold displayComments uses to decide whether
     * another page may exist.
     */
    private int commentsPerPage = 20;

    /**
     * getComments appends newsId and the query string to this base.
     */
    public String comments_base_url = "https://api.newsportal.example/news/getComments/";


    CommentNewsTask commentNewsTask;

    RelativeLayout hbbtvLayout;

    DownloadNewsDetailsTask downloadNewsTask;
    DownloadCommentsTask downloadCommentsTask;
    CommentReportTask commentReportTask;
    CommentSetRating commentSetRating;

    private float mActionBarHeight; //action bar height

    private Fragment mFragment;
    XMLParser xmlparser;

    View myFragmentView;
    //Reklamice
    private int hideAdsRunnableTimeout = 20000;
    /**
     * Ids the user can step through with next/prev, read in onCreate. A null list hides both menu
     * items; currentNewsIndex is the position of the shown article in it.
     */
    private ArrayList<Integer> allNewsIds = null;
    private int currentNewsIndex = 0;

    private MenuItem menuNewsNext;
    private MenuItem menuNewsPrev;

    /**
     * True while a redirect page is shown in webFragmentIframe; onBackPressed uses it to decide
     * between web history and finishing the activity.
     */
    boolean webFragmentContent    = false;
    private String news_web_url;
    /**
     * WebViews created for the current article's embedded frames. showNews clears it before
     * building new ones; onDestroy and removeAllViews empty their children.
     */
    private ArrayList<WebView> newsDataIframeList = new ArrayList<>();

    /**
     * Adapters for the side-image pager (1) and the gallery pager (2), replaced each time showNews
     * finds images.
     */
    ImagePagerAdapter imagePagerAdapter1;
    ImagePagerAdapter imagePagerAdapter2;
    ViewPager pager1;
    ViewPager pager2;

    // true while an HbbTV command request is running
    private boolean HbbTvPushCommandTaskIsWorking = false;

    /**
     * Sends one remote command to a paired TV. The two string parameters are the command type and
     * value, e.g. ("news", id) from the menu or ("key", a key name) from the on-screen keyboard.
     */
    private class HbbTvPushCommand extends AsyncTask<String, Void, Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d(TAG, "HbbTvPushCommand START");
            HbbTvPushCommandTaskIsWorking = true;
        }

        /**
         * Returns 0 without any request when no Phone_ID is stored. Otherwise it sends the request
         * and returns 1 for a "news" command and 2 for any other type. The response is discarded,
         * so the code says what was sent, not whether the TV accepted it.
         */
        protected Integer doInBackground(String... commands) {
            String client_id = getActivity().getResources().getString(R.string.hbbtv_client_id);

            String Phone_ID = settings.getString("Phone_ID", "");
            String TV_ID = settings.getString("TV_ID", "");

            // Starts at 0, the "not paired" result that onPostExecute ignores.
            int return_value = 0;
            if (!Phone_ID.equals("")) {
                return_value = 1;
                String news_url = "https://hbbtv.newsportal.example/index.php/api_remote/api_pushPairedDeviceCommand?client_id=" + client_id + "&Phone_ID=" + Phone_ID + "&TV_ID=" + TV_ID + "&command_type=" + commands[0] + "&command_value=" + commands[1];
                news.getJSONfromURL(news_url);

                if(!commands[0].equals("news")) {
                    return_value = 2;
                }
            }

            return return_value;
        }

        protected void onPostExecute(Integer arg) {

            // Cleared before the UI work, so keyboard buttons accept presses again as soon as the
            // request has returned.
            HbbTvPushCommandTaskIsWorking = false;

            // Only a sent article push (1) opens the keyboard; key presses (2) and the unpaired
            // case (0) change nothing on screen. showHbbTV must run first because
            // hbbTvKeyboardListener looks the keys up inside hbbtvLayout.
            if(arg == 1) {
                Log.d(TAG, "HbbTvPushCommand SHOW KEYBOARD");
                LinearLayout hbbtvKeyboard = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.hbbtv_keyboard, null);
                showHbbTV();
                hbbTvKeyboardListener();
            }
        }

    }

    /**
     * Downloads one article by id on a background thread and hands the JSON to showNews on the UI
     * thread.
     */
    private class DownloadNewsDetailsTask extends AsyncTask<Integer, Void, JSONObject> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d(TAG, "DownloadNewsDetailsTask START");
        }

        /**
         * arg[0] is the article id; the filters parameter asks the API for the extra content lists
         * that showNews later reads from NewsDetails.
         */
        protected JSONObject doInBackground(Integer... arg) {

            String news_url = "https://api.newsportal.example/news/getItem/"+arg[0].toString()+"?client_id=YOUR_CLIENT_ID&filters=abs,videos,iframe,pre,table,legacy";
            JSONObject json = news.getJSONfromURL(news_url);
            return json;
        }

        /**
         * The result is passed on unchecked, so handling of a failed download rests with
         * parseJSONnewsDetailsNEWapi returning null, which makes showNews show the error view. A
         * task cancelled by cancelAsyncTask skips this method, as AsyncTask calls onCancelled
         * instead.
         */
        protected void onPostExecute(JSONObject result) {

            Log.d(TAG, "DownloadNewsTask END");
            news_object = result;
            showNews(news_object);

        }

    }

    /**
     * Sends a comment rating; params[0] is the request URL and params[1] the direction. The star
     * and count are changed by the click handler before this runs; this task only reports failure.
     */
    private class CommentSetRating extends AsyncTask<String, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d(TAG, "CommentSetRating START");
        }

        /**
         * Stays false when the request returns null, so a network failure and a rejected rating
         * both end in the error Snackbar.
         */
        protected Boolean doInBackground(String... params) {
            Boolean Return = false;
            JSONParser json = new JSONParser(getActivity());
            JSONObject JSonObject = json.setCommentRating(params[0], params[1]);

            if (JSonObject != null) {
                Return = json.parseJSONcommentRataing(JSonObject);
            }

            return Return;
        }

        protected void onPostExecute(Boolean result) {
            Log.d(TAG, "CommentSetRating END, result: " + result);

            if (!result) {
                Snackbar.make(newsCommentLayout, getResources().getString(R.string.comments_set_rating_error), Snackbar.LENGTH_LONG).setAction("Action", null).show();
            }
        }

    }

    /**
     * Reports a comment; params are the request URL, the chosen reason index as text and the
     * free-text note from the dialog.
     */
    private class CommentReportTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d(TAG, "CommentReportTask START");
        }

        protected Boolean doInBackground(String... params) {
            Boolean Return = false;
            JSONParser json = new JSONParser(getActivity());
            Return = json.reportComment(params[0], params[1], params[2]);

            return Return;
        }

        protected void onPostExecute(Boolean result) {
            Log.d(TAG, "CommentReportTask END, result: " + result);

            if (result) {
                Snackbar.make(newsCommentLayout, getResources().getString(R.string.comments_report_finished), Snackbar.LENGTH_LONG).setAction("Action", null).show();
            } else {
                Snackbar.make(newsCommentLayout, getResources().getString(R.string.comments_report_finished_error), Snackbar.LENGTH_LONG).setAction("Action", null).show();
            }
        }

    }

    /**
     * Fetches one page of comments for the URL built by getComments and hands the parsed list to
     * displayComments, which appends it.
     */
    private class DownloadCommentsTask extends AsyncTask<String, Void, ArrayList<NewsComments>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d(TAG, "DownloadCommentsTask START");
        }

        protected ArrayList<NewsComments> doInBackground(String... url) {

            // the query holds the session id, so only the path is logged
            Log.d(TAG, "RROOKK"+Uri.parse(url[0]).getPath());

            // A fresh parser per call, so comment pages do not share state with the article parser
            // in the news field.
            JSONParser json = new JSONParser(getActivity());
            JSONObject JSonObject = json.getJSONfromURL(url[0]);

            ArrayList<NewsComments> newsCommentsData = json.parseJSONcomments(JSonObject);

            return newsCommentsData;

        }

        /**
         * A result of null is passed through; displayComments treats it as a failed page and shows
         * the "more" button as a retry.
         */
        protected void onPostExecute(ArrayList<NewsComments> result) {
            Log.d(TAG, "DownloadCommentsTask END");
            displayComments(result);
        }

    }

    /**
     * Posts a new comment; params are the request URL, the article id and the text.
     */
    private class CommentNewsTask extends AsyncTask<String, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d(TAG, "CommentNewsTask START");
        }

        protected Boolean doInBackground(String... params) {
            Boolean Return = false;
            JSONParser json = new JSONParser(getActivity());
            JSONObject JSonObject = json.commentNewsTask(params[0], params[1], params[2]);

            if (JSonObject != null) {
                Return = json.parseCommentNewsTask(JSonObject);
            }

            return Return;
        }

        /**
         * Reloads from page 0 whatever the result, so an accepted comment shows up in the fresh
         * list and a rejected one just reloads the list.
         */
        protected void onPostExecute(Boolean result) {
            Log.d(TAG, "CommentNewsTask END, result: " + result);
            refreshComments();
        }

    }

    /**
     * Inflates the layout, wires the ad close button and all comment controls, then starts the
     * article download. Returns the root view on every path, including the error paths.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG,"onCreateView");

        myFragmentView = inflater.inflate(R.layout.news_details, container, false);

        newsDetailsProgressBar = (ProgressBar) myFragmentView.findViewById(R.id.news_details_progress_bar);
        // The progress bar is shown before any check; error paths hide it through hideDialog or
        // removeAllViews.
        showDialog();

        // Reklama
        Button reklama_close_button = (Button) getActivity().findViewById(R.id.advert_close);

        // The close button lives in the host activity's layout, not in this fragment's, so it may
        // be missing.
        if(reklama_close_button != null) {
            reklama_close_button.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    hideAds();
                }
            });
        }

        // Without arguments there is no article id; the error view is shown and the remaining
        // setup is skipped.
        Bundle args = getArguments();

        if (args == null) {
            show_error(getResources().getString(R.string.news_error_download));
            return myFragmentView;
        }

        // Keys are read only when present, so missing keys leave NEWS_ID at 0 and NEWS_IMAGE_OR
        // empty.
        if (args.containsKey(ARG_NEWS_ID))
            NEWS_ID = args.getInt(ARG_NEWS_ID);

        if (args.containsKey(ARG_NEWS_IMAGE_OR))
            NEWS_IMAGE_OR = args.getString(ARG_NEWS_IMAGE_OR);

        //COMMENTS
        userSession = settings.getString("userSession", "");
        // Any stored value other than "asc" is treated as descending by the checks below.
        commentsOrder = settings.getString("commentsOrder", "desc");
        commentsToggle = settings.getBoolean("commentsToggle", false);
        llComments = (LinearLayout) myFragmentView.findViewById(R.id.comments_news);
        newsCommentLayout = (LinearLayout) myFragmentView.findViewById(R.id.commentsWrapper);
        commentsBottomButtons = (LinearLayout) myFragmentView.findViewById(R.id.commentsBottomButtons);

        commentsSortButton = (Button) myFragmentView.findViewById(R.id.comments_sort_button);
        commentsToggleButton = (Button) myFragmentView.findViewById(R.id.comments_toggle_button);
        commentsToggleButtonCurrently = (Button) myFragmentView.findViewById(R.id.comments_toggle_button_currently);

        commentsTitleW = (RelativeLayout) myFragmentView.findViewById(R.id.commentsTitleW);

        // The button's background shows the stored order when the view is created.
        if (commentsOrder.equals("asc")) {
            commentsSortButton.setBackgroundResource(R.drawable.button_comments_order_asc);
        } else {
            commentsSortButton.setBackgroundResource(R.drawable.button_comments_order_desc);
        }

        // Flips the order, stores it with commit (written at once) and reloads from the first
        // page, since pages already shown follow the old order.
        commentsSortButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (commentsOrder.equals("asc")) {
                    commentsOrder = "desc";
                    commentsSortButton.setBackgroundResource(R.drawable.button_comments_order_desc);
                } else {
                    commentsOrder = "asc";
                    commentsSortButton.setBackgroundResource(R.drawable.button_comments_order_asc);
                }
                // The write must finish before refreshComments so a recreated fragment reads the
                // new order.
                settings.edit().putString("commentsOrder", commentsOrder).commit();
                refreshComments();
            }
        });

        // Applies the stored visibility before the listeners are attached.
        commentsToggle();

        // Flips and stores the persistent visibility, then reloads so the shown list matches the
        // current order and login state.
        commentsToggleButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (commentsToggle) {
                    commentsToggle = false;
                    commentsToggleButton.setBackgroundResource(R.drawable.button_comments_toggle_off);
                    newsCommentLayout.setVisibility(View.GONE);
                    commentsBottomButtons.setVisibility(View.GONE);
                    commentsSortButton.setVisibility(View.GONE);
                } else {
                    commentsToggle = true;
                    commentsToggleButton.setBackgroundResource(R.drawable.button_comments_toggle_on);
                    newsCommentLayout.setVisibility(View.VISIBLE);
                    commentsBottomButtons.setVisibility(View.VISIBLE);
                    commentsSortButton.setVisibility(View.VISIBLE);
                }
                settings.edit().putBoolean("commentsToggle", commentsToggle).commit();
                refreshComments();
            }
        });

        // Shows the hidden comment views for this screen only; the stored toggle is left
        // unchanged, so the next article or a recreated fragment hides them again.
        commentsToggleButtonCurrently.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!commentsToggle) {
                    newsCommentLayout.setVisibility(View.VISIBLE);
                    commentsBottomButtons.setVisibility(View.VISIBLE);
                    commentsSortButton.setVisibility(View.VISIBLE);
                }
                refreshComments();
            }
        });

        commentsProgress = (ProgressBar) myFragmentView.findViewById(R.id.commentsProgress);

        commentsComment = (Button) myFragmentView.findViewById(R.id.commentsComment);
        commentsComment.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                commentNews();
            }
        });

        // Fetches the page number displayComments left in commentsPage, which is one past the last
        // full page shown.
        commentsMoreButton = (Button) myFragmentView.findViewById(R.id.commentsMoreButton);
        commentsMoreButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getComments();
            }
        });

        // An id of 0 means no article was passed; the spinner is hidden and the error view with a
        // retry button appears.
        if (NEWS_ID == 0) {
            hideDialog();
            show_error(getResources().getString(R.string.news_error_download));
        } else {
            // The parser is created before the task starts, because the task's background thread
            // reads it.
            news = new JSONParser(getActivity());
            downloadNewsTask = new DownloadNewsDetailsTask();
            downloadNewsTask.execute(NEWS_ID);
        }

        return myFragmentView;
    }

    /**
     * Reads the navigation list, the tablet flag and the preferences, enables the options menu and
     * configures the shared ImageLoader. Everything set here is needed by onCreateView and
     * onCreateOptionsMenu.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG,"onCreate");


        // The toolbar comes from the host activity, so this lookup needs the activity to be
        // attached.
        toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);

        // The string keys match ARG_NEWS_ALL_NEWS_IDS and ARG_NEWS_CURRENT_NEWS_INDEX.
        Bundle args = getArguments();
        if (args != null) {
            if (args.containsKey("allNewsIds"))
                allNewsIds = args.getIntegerArrayList("allNewsIds");
            if (args.containsKey("currentNewsIndex"))
                currentNewsIndex = args.getInt("currentNewsIndex");
        }

        // checks for tablet layout
        isTablet = getResources().getBoolean(R.bool.isTablet);

        // settings must be set here, because onCreateView reads the comment preferences from it
        // without a null check.
        settings = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // Needed so onCreateOptionsMenu is called and the share, next/prev and HbbTV items exist.
        setHasOptionsMenu(true);

        // Get the ImageLoader instance
        imageLoader = ImageLoader.getInstance();
        // RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888, so a 1000×1000 photo takes
        // about 2 MB instead of 4 MB, at the cost of transparency.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getActivity())
                .memoryCache(new WeakMemoryCache())
                .defaultDisplayImageOptions(defaultOptions)
                .build();

        // ImageLoader is a process-wide singleton; the weak memory cache lets the garbage
        // collector reclaim cached bitmaps under memory pressure.
        imageLoader.init(config);

        // Display options for the pager images
        options = new DisplayImageOptions.Builder()
            .showImageForEmptyUri(R.drawable.ic_launcher)
            .cacheOnDisc()
            .build();

        Log.d(TAG,"END onCreate");
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Tasks are cancelled first so no onPostExecute touches views of a destroyed fragment; the
     * frame WebViews then drop their child views.
     */
    @Override
    public void onDestroy() {
        cancelAsyncTask();
        if(newsDataIframeList != null) {
            for(int i = 0; i < newsDataIframeList.size(); i++) {
                newsDataIframeList.get(i).removeAllViews();
            }
        }
        super.onDestroy();
    }


    /**
     * Spinner for the article download, shown by onCreateView and getNewsNewRequest and hidden
     * once showNews has the data or an error is shown.
     */
    private void showDialog() {
        newsDetailsProgressBar.setVisibility(View.VISIBLE);
    }
    private void hideDialog() {
        newsDetailsProgressBar.setVisibility(View.GONE);
    }

    /**
     * Finds the HbbTV container in the host activity and fills it with a freshly inflated
     * keyboard. Does nothing when the fragment is detached or the activity has no such container.
     */
    private void showHbbTV() {
        Activity activity = getActivity();
        if(activity != null) {
            hbbtvLayout = (RelativeLayout) activity.findViewById(R.id.hbbtv_layout);
            if(hbbtvLayout != null) {
                LinearLayout hbbtvKeyboard = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.hbbtv_keyboard, null);
                // one keyboard, however often the article is sent
                hbbtvLayout.removeAllViews();
                hbbtvLayout.addView(hbbtvKeyboard);
                hbbtvLayout.setVisibility(View.VISIBLE);
            }
        }
    }
    /**
     * Hides only a container that showHbbTV found earlier; before the first push hbbtvLayout is
     * null and nothing happens.
     */
    private void hideHbbTV() {
        if(getActivity() != null && hbbtvLayout != null) {
            hbbtvLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the bottom ad container of the host activity; a no-op when detached or when the layout
     * has no ad area.
     */
    private void showAds() {
        Activity activity = getActivity();
        if(activity != null) {
            RelativeLayout ads = (RelativeLayout)activity.findViewById(R.id.ad);
            if(ads != null) {
                ads.setVisibility(View.VISIBLE);
            }
        }
    }
    /**
     * Hides the same container; used by the close button, by insertInlineAd and by
     * hideAdsRunnable.
     */
    private void hideAds() {
        Activity activity = getActivity();
        if(activity != null) {
            RelativeLayout ads = (RelativeLayout)activity.findViewById(R.id.ad);
            if(ads != null) {
                ads.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Default form removes the first literal line break of the chunk.
     */
    private void insertText(LinearLayout newsData, String txt) {
        insertText(newsData, txt, true);
    }


    /**
     * Rewrites the subset of HTML the articles use into tags Html.fromHtml renders: newlines
     * become line breaks, strong and h3 become bold, em becomes italic, blockquote text is italic
     * and footer starts a bold new line. Links are then adjusted by correctLinkPaths. Each call
     * appends a new TextView to newsData, so body chunks, ads and tables appear as separate views
     * in call order.
     */
    private void insertText(LinearLayout newsData, String txt, boolean removeFirstBreakLine) {
        LinearLayout newsDataTxtPart = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.news_data_text, null);
        TextView newsDataText = (TextView) newsDataTxtPart.findViewById(R.id.newsDataText);

        try {
            // replaceFirst targets only a literal "<br>" in the source; the "<br />" tags made
            // from newlines do not match it. For example "<br>Text\nMore" becomes "Text<br
            // />More".
            if(removeFirstBreakLine) {
                newsDataText.setText(correctLinkPaths(Html.fromHtml(
                        txt.replaceAll("(\r\n|\n)", "<br />")
                                .replaceAll("<strong>", "<b>")
                                .replaceAll("</strong>", "</b>")
                                .replaceAll("<h3>", "<b>")
                                .replaceAll("</h3>", "</b>")
                                .replaceAll("<em>", "<i>")
                                .replaceAll("</em>", "</i>")
                                .replaceAll("<blockquote>", "<blockquote><i>")
                                .replaceAll("</blockquote>", "</blockquote></i>")
                                .replaceAll("<footer>", "<br /><b>")
                                .replaceAll("</footer>", "</b>")

                                .replaceFirst("<br>", ""))));
            } else {
                newsDataText.setText(correctLinkPaths(Html.fromHtml(
                        txt.replaceAll("(\r\n|\n)", "<br />")
                                .replaceAll("<strong>", "<b>")
                                .replaceAll("</strong>", "</b>")

                                .replaceAll("<h3>", "<b>")
                                .replaceAll("</h3>", "</b>")

                                .replaceAll("<em>", "<i>")
                                .replaceAll("</em>", "</i>")

                                .replaceAll("<blockquote>", "<blockquote><i>")
                                .replaceAll("</blockquote>", "</blockquote></i>")

                                .replaceAll("<footer>", "<br /><b>")
                                .replaceAll("</footer>", "</b>")

                )));
            }


        } catch (Exception e) {
            // Any exception while converting replaces the whole chunk with a fixed error word, so
            // one bad chunk does not stop the rest of the article.
            Log.e(TAG, "showNews exc!", e);
            newsDataText.setText("NAPAKA!");
        }

        // NEEDED FOR ANCHOR
        newsDataText.setMovementMethod(LinkMovementMethod.getInstance());
        // Added even when conversion failed, so the chunk keeps its place in the order.
        newsData.addView(newsDataTxtPart);
    }

    /**
     * Picks the offset for an inline ad from the count of "<p>" tags. With 8 paragraphs the 7th
     * exists, so the ad goes before the 5th; with 5 paragraphs the 4th exists, so it goes before
     * the 3rd; with 3 paragraphs the 4th lookup returns -1, which is returned and means "no inline
     * ad".
     */
    private int placeForAds(String html) {

        int place = -1;
        // ordinalIndexOf returns -1 when there are fewer than n occurrences, so this test only
        // asks whether the 7th one exists.
        if((place = ordinalIndexOf(html, "<p>", 7)) != -1) {

            place = ordinalIndexOf(html, "<p>", 5);
        } else {

            if((place = ordinalIndexOf(html, "<p>", 4)) != -1) {

                place = ordinalIndexOf(html, "<p>", 3);
            }
        }

        return place;
    }

    /**
     * Splits the body at placeForAds and puts an inline ad between the halves; without a spot the
     * whole body is added followed by a banner request.
     */
    private void insertAds(LinearLayout newsData, String html) {

        int place = placeForAds(html);

        if(place != -1) {
            Log.d(TAG, "dodajam inline ad: " + place);

            // place is the index of a "<p>", so the second half starts with that paragraph and the
            // ad sits between whole paragraphs.
            String html1 = html.substring(0, place);
            String html2 = html.substring(place);

            // The second half also loses its first literal "<br>", so the text after the ad does
            // not open with an empty line.
            insertText(newsData, html1);
            insertInlineAd(newsData);
            insertText(newsData, html2, true);

        } else {
            insertText(newsData, html);
            insertBannerAd(newsData);
        }

    }

    /**
     * Inflates an ad block into the body and requests a publisher ad for it. The block is made
     * visible when an ad loads; a quick failure falls back to the banner.
     */
    public void insertInlineAd(LinearLayout newsData) {

        Log.d(TAG, "insertInlineAd");

        // Timestamp of insertion, compared in onAdFailedToLoad to tell a fast failure from a late
        // one.
        final int time = TimeHelper.GetUnixCurrentDateTime();
        // The bottom banner is hidden so only one ad shows while the inline one is active.
        hideAds(); // disable bottom banner
        final LinearLayout newsDataAds = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.news_data_ads, null);
        newsData.addView(newsDataAds);

        PublisherAdView mAdView = (PublisherAdView) newsDataAds.findViewById(R.id.adView2);
        if(mAdView != null) {
            mAdView.loadAd(new PublisherAdRequest.Builder().build());
            mAdView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    Log.d(TAG, "onAdLoaded1");
                    super.onAdLoaded();
                    // Code to be executed when an ad finishes loading.
                    newsDataAds.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    Log.e(TAG, "onAdFailedToLoad1: " + errorCode);
                    // Falls back only when the failure comes soon after insertion, i.e. while the
                    // stored time plus 5 still exceeds the current TimeHelper value; a later
                    // failure just logs and leaves the block as it is.
                    if((time+5) > TimeHelper.GetUnixCurrentDateTime()) {
                        newsDataAds.setVisibility(View.GONE);
                        insertBannerAd(newsData);
                    }
                }
            });
        }
    }

    /**
     * Requests an ad for the host activity's banner view, not one inside newsData; the newsData
     * parameter is not used here. Without an activity or banner view nothing happens.
     */
    public void insertBannerAd(LinearLayout newsData) {
        Log.d(TAG, "insertBannerAd");
        // Reklamice
        Activity activity = getActivity();
        if(activity != null) {
            PublisherAdView mAdView = (PublisherAdView) activity.findViewById(R.id.adView);
            if(mAdView != null) {
                mAdView.loadAd(new PublisherAdRequest.Builder().build());
                mAdView.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        Log.d(TAG, "onAdLoaded2");
                        super.onAdLoaded();
                        // Code to be executed when an ad finishes loading.
                        showAds();
                        // The Handler is bound to the calling thread's looper, here the UI thread,
                        // and hides the banner hideAdsRunnableTimeout ms (20000, i.e. 20 s) after
                        // each successful load. Every load schedules its own hide.
                        new Handler().postDelayed(hideAdsRunnable, hideAdsRunnableTimeout);
                    }
                    public void onAdFailedToLoad(int errorCode) {
                        Log.e(TAG, "onAdFailedToLoad2: "+errorCode);
                    }
                });
            }
        }
    }

    /**
     * One shared instance, so every delayed hide posted by insertBannerAd runs the same hideAds
     * call.
     */
    private final Runnable hideAdsRunnable = new Runnable() {
        @Override
        public void run() {
            hideAds();
        }
    };

    /**
     * Builds the article screen from the downloaded JSON. Steps in order: parse and stop on error;
     * show a redirect page and stop; set up comments; fill the header; replace the content markers
     * in the body HTML; add text, ads and tables; then add pre blocks, frames, YouTube videos, the
     * author, image pagers, video tiles and the full-screen web view.
     */
    public void showNews(JSONObject news_object) {

        NewsDetails details = null;
        // A null result means the JSON could not be parsed into an article, and only the error
        // view is shown.
        details = news.parseJSONnewsDetailsNEWapi(news_object);

        if(details == null) {
            show_error(getResources().getString(R.string.news_error_download));
        } else {

            // The web URL is kept for getDefaultShareIntent, which the share menu uses.
            news_web_url = details.getWeblUrl();
            if(mShareActionProvider != null) {
                mShareActionProvider.setShareIntent(getDefaultShareIntent());
            }


            String html_url = details.getRedirect();
            // A redirect longer than 10 characters replaces the native article with a WebView; ""
            // or a short value keeps the native layout. The early return skips comments and body,
            // so none of the later steps run for redirect articles.
            if(!html_url.equals("") && html_url.length() > 10) { //prikazi webView
                myFragmentView.findViewById(R.id.webFragmentContainer).setVisibility(View.VISIBLE);
                webFragmentContent = true;
                loadWebView(html_url);
                return; //ne prikaze ostale novice
            } else {
                myFragmentView.findViewById(R.id.webFragmentContainer).setVisibility(View.GONE);
                webFragmentContent = false;
            }

            // The comment list uses the id from the response, not NEWS_ID.
            newsId = details.getId();

            //comments
            commentsPage = 0; //reset

            // A disabled or hidden flag hides the whole comment block and sends no comment
            // request.
            if (details.getCommentsDisabled() || details.getCommentsHide()) { //skrij comments
                llComments.setVisibility(View.GONE);
            } else {
                getComments();
            }

            // Hidden here, after the checks that can return early, so the redirect path leaves the
            // WebView's own progress bar in charge.
            hideDialog();

            ((TextView) myFragmentView.findViewById(R.id.title)).setText(Html.fromHtml(details.getTitle()));
            ((TextView) myFragmentView.findViewById(R.id.subtitle)).setText(Html.fromHtml(details.getSubTitle()));
            ((TextView) myFragmentView.findViewById(R.id.time)).setText(Html.fromHtml(details.getDateTime()));
            ((TextView) myFragmentView.findViewById(R.id.source)).setText(details.getSource());

            // Container that receives the body views in order: text chunks, ads, tables, pre
            // blocks, frames, YouTube and author.
            LinearLayout newsData = (LinearLayout) myFragmentView.findViewById(R.id.newsData);

            // A non-empty lead is put in front of the body in bold, so it shares the first text
            // chunk and counts toward the paragraph search for ads.
            String html = details.getNewsData();
            String lead = details.getLead();
            if (!lead.equals("")) {
                html = "<b>" + lead + "</b>" + html;
            }

            ArrayList<HashMap<String, String>> contentPre = details.getContentPre();
            ArrayList<HashMap<String, String>> contentTables = details.getContentTables();
            ArrayList<HashMap<String, String>> contentIframes = details.getContentIframes();
            ArrayList<HashMap<String, String>> contentVideos = details.getContentVideos();
            // Collects key and src pairs for frames that are later shown as separate WebViews
            // below the text.
            final ArrayList<HashMap<String, String>> iframeList = new ArrayList<>();


            // One try covers the video, pre and frame passes, so an exception, such as from a map
            // without an expected key, skips the rest of them. The cleanup loop after the catch
            // still strips markers 1 to 9.
            try {
                //VIDEOS
                if (contentVideos != null) {
                    // Video markers are 1-based: the video at index i is referenced as
                    // [[videos:i+1]].
                    for (int i = 0; i < contentVideos.size(); i++) {

                        if (contentVideos != null && contentVideos.size() > 0) {
                            // A YouTube video gets an underlined notice pointing below, where the
                            // YouTube fragment is added; an external link gets an anchor; a video
                            // with both an avaId and an avaThumb loses its marker, since its tile
                            // goes to the video container. A video matching none of these keeps
                            // its marker until the cleanup loop.
                            if (!contentVideos.get(i).get("youtubeId").equals("")) {
                                html = html.replaceAll("\\[\\[videos:" + (i + 1) + "\\]\\]", "<u>[YouTube posnetek pod zaporedno številko " + (i + 1) + " si lahko ogledate spodaj]</u>");
                            } else if (!contentVideos.get(i).get("link").equals("")) {
                                html = html.replaceAll("\\[\\[videos:" + (i + 1) + "\\]\\]", "<u><a href='" + contentVideos.get(i).get("link") + "'>Odpri zunanjo povezavo</a></u><br />");
                            } else if (!contentVideos.get(i).get("avaId").equals("") && !contentVideos.get(i).get("avaThumb").equals("")) {
                                html = html.replaceAll("\\[\\[videos:" + (i + 1) + "\\]\\]", "");
                            }
                        } else {
                            html = html.replaceAll("\\[\\[videos:" + (i + 1) + "\\]\\]", "<u>[Video ni na voljo]</u>");
                        }
                    }
                }

                //PRE
                if (contentPre != null) {
                    for (int i = 0; i < contentPre.size(); i++) {
                        // Pre markers are removed from the text here; the pre content itself is
                        // added as separate views after the body.
                        html = html.replaceAll("\\[\\[" + contentPre.get(i).get("id") + "\\]\\]", "");
                    }
                }

                //IFRAMES
                if (contentIframes != null) {
                    // Each frame entry's code is HTML; only its src value is kept and shown later
                    // in a WebView.
                    Log.d(TAG, "IFRAME NI null, size: "+contentIframes.size());
                    for (int i = 0; i < contentIframes.size(); i++) {
                        String src = contentIframes.get(i).get("code");
                        String src2 = null;

                        // When a live link is present, the marker becomes a link instead of an
                        // embedded frame.
                        String linkParameter = contentIframes.get(i).get("uriLink"); //LINK za v zivo

                        // Group 2 captures the src value up to the first space or quote; e.g. for
                        // src='abc' width=1 the value is abc.
                        Pattern p = Pattern.compile("src\\s*=\\s*([\"'])?([^ \"']*)");
                        Matcher m = p.matcher(src);

                        if (m.find()) {
                            if (m.groupCount() >= 2) {
                                src2 = m.group(2);
                                // Spaces and line breaks inside the value are removed before it is
                                // used as a URL.
                                src2 = src2.replaceAll(" ", "").replaceAll("(\r\n|\n)", "");
                                // The marker number is normally i+1, but when only i+2 appears in
                                // the text that one is used. For example, if the first frame is
                                // referenced as iframe:2, entry 0 replaces [[iframe:2]]. With
                                // neither present, the i+1 branch below still queues the frame.
                                if (html.toLowerCase().contains("iframe:" + (i + 1)) || html.toLowerCase().contains("iframe:" + (i + 2))) {

                                    if (html.toLowerCase().contains("iframe:" + (i + 1))) {
                                        // A live link replaces the marker and no frame is queued;
                                        // without one the marker is removed and the frame is
                                        // queued under its marker key.
                                        if (linkParameter != null) {
                                            html = html.replaceAll("\\[\\[iframe:" + (i + 1) + "\\]\\]", "<br /><u><a href='" + linkParameter + "'>Predvajaj v živo</a></u><br />");
                                        } else {
                                            html = html.replaceAll("\\[\\[iframe:" + (i + 1) + "\\]\\]", "");
                                            HashMap<String, String> iframeListEl = new HashMap<>();
                                            iframeListEl.put("key", "\\[\\[iframe:" + (i + 1) + "\\]\\]");
                                            iframeListEl.put("src", src2);
                                            iframeList.add(iframeListEl);
                                        }
                                    } else {
                                        if (linkParameter != null) {
                                            html = html.replaceAll("\\[\\[iframe:" + (i + 2) + "\\]\\]", "<br /><u><a href='" + linkParameter + "'>Predvajaj v živo</a></u><br />");
                                        } else {
                                            html = html.replaceAll("\\[\\[iframe:" + (i + 2) + "\\]\\]", "");
                                            HashMap<String, String> iframeListEl = new HashMap<>();
                                            iframeListEl.put("key", "\\[\\[iframe:" + (i + 2) + "\\]\\]");
                                            iframeListEl.put("src", src2);
                                            iframeList.add(iframeListEl);
                                        }
                                    }
                                } else {
                                    if (linkParameter != null) {
                                        html = html.replaceAll("\\[\\[iframe:" + (i + 1) + "\\]\\]", "<br /><u><a href='" + linkParameter + "'>Predvajaj v živo</a></u><br />");
                                    } else {
                                        html = html.replaceAll("\\[\\[iframe:" + (i + 1) + "\\]\\]", "");
                                        HashMap<String, String> iframeListEl = new HashMap<>();
                                        iframeListEl.put("key", "\\[\\[iframe:" + (i + 1) + "\\]\\]");
                                        iframeListEl.put("src", src2);
                                        iframeList.add(iframeListEl);
                                    }
                                }
                            }
                        }
                    }
                }

            } catch (Exception e) {
                // Only the message is logged; html keeps whatever replacements were made before
                // the exception.
                Log.e(TAG, "Error when try to delete/change video/pre/iframe text: " + e.getMessage());
            }

            //cisto za vsak slucaj remove tukaj, ce so website novice v html
            for (int i = 1; i < 10; i++) {
                // Removes markers 1 to 9 that the passes above left, such as markers without
                // matching content; markers numbered 10 or higher stay in the text.
                html = html.replaceAll("\\[\\[iframe:" + (i) + "\\]\\]", "");
                html = html.replaceAll("\\[\\[videos:" + (i) + "\\]\\]", "");

            }

            //TABLES
            if (contentTables != null) {

                // chunkBegin and chunkEnd are offsets into html while splitting it at the table
                // markers; tablesArray gets one text chunk per gap, i.e. tables plus one.
                int chunkBegin = 0;
                int chunkEnd = 0;
                ArrayList<String> tablesArray = new ArrayList<>();
                String table;

                try {
                    // An empty table list is handled exactly like no table list: insertAds with
                    // the whole body.
                    if (contentTables.size() == 0) {
                        insertAds(newsData, html);
                    } else {
                        // The ad offset is computed on the whole body before splitting, so it
                        // refers to offsets in html and must be mapped into a chunk below.
                        int ads_place = placeForAds(html);

                        for (int i = 0; i < contentTables.size(); i++) {
                            // The marker for table i is "[[" + id + "]]"; a missing marker throws
                            // and the outer catch shows the whole body as one text chunk, without
                            // ads or tables.
                            chunkEnd = html.indexOf("[[" + contentTables.get(i).get("id") + "]]");

                            // Failing here, before any view is added, means the fallback in the
                            // outer catch is the only text shown.
                            if(chunkEnd == -1) {
                                throw new Exception("Napacen index");
                            }

                            // Both branches take the same substring; the first chunk starts at 0
                            // and later ones just past the previous marker.
                            if (i == 0) {
                                //before first element
                                table = html.substring(chunkBegin, chunkEnd);

                            } else {
                                //elements between first and last
                                table = html.substring(chunkBegin, chunkEnd);
                            }

                            tablesArray.add(table);
                            // Skips 11 characters, which equals the marker length when the table
                            // id has seven characters. Example: a marker at offset 100 ends chunk
                            // 0 at 100, and chunk 1 starts at 111.
                            chunkBegin = (chunkEnd + 11);

                        }

                        //last element after last
                        table = html.substring(chunkBegin);
                        // The text after the last marker becomes the final chunk, so the list
                        // always holds one more chunk than there are tables.
                        tablesArray.add(table);

                        chunkBegin = 0;
                        int tmpCount = tablesArray.size();

                        Log.d(TAG, "placeForAds: "+ads_place);

                        // Adds chunk i, then the table i that followed it in the text. With two
                        // tables there are three chunks, and the order is chunk0, table0, chunk1,
                        // table1, chunk2.
                        for (int i = 0; i < tmpCount; i++) {

                            // After this step chunkBegin is the offset in html just past the
                            // marker after chunk i. With chunk lengths 100 and 50 it is 111 for
                            // chunk 0 and 172 for chunk 1, matching the original positions.
                            chunkBegin += tablesArray.get(i).length() + 11; //da place pravilno, ker se ze od origina prej brise 11

                            try {
                                if(i == 0) {
                                    // The first chunk takes the ad when the offset lies before the
                                    // end of its marker. An offset inside the marker itself (100
                                    // to 110 in the example) is past the chunk's end, so substring
                                    // throws and the catch below adds the chunk whole.
                                    if (ads_place != -1 && ads_place < chunkBegin) {

                                        Log.d(TAG, "dodajam inline ad A: " + ads_place);

                                        String tempCode1 = tablesArray.get(i).substring(0, ads_place);
                                        String tempCode2 = tablesArray.get(i).substring(ads_place);

                                        Log.d(TAG, "ROK1: " + tempCode1);
                                        Log.d(TAG, "ROK2: " + tempCode2);

                                        insertText(newsData, tempCode1);
                                        insertInlineAd(newsData);
                                        insertText(newsData, tempCode2);
                                        ads_place = -1;
                                    } else {
                                        insertText(newsData, tablesArray.get(i));
                                    }
                                } else {
                                    // A later chunk takes the ad only if the offset lies inside
                                    // it. The chunk's start is chunkBegin minus its length minus
                                    // 11, and the lower bound is that start.
                                    if (ads_place != -1 && ads_place < chunkBegin && ads_place >= (chunkBegin-tablesArray.get(i).length()-11)) {

                                        // Converts the offset to one local to this chunk: with
                                        // chunk 1 starting at 111 and ads_place 130, the split
                                        // happens at 19 within the chunk.
                                        ads_place = ads_place - ((chunkBegin-tablesArray.get(i).length()-11));

                                        Log.d(TAG, "dodajam inline ad B: " + ads_place);

                                        String tempCode1 = tablesArray.get(i).substring(0, ads_place);
                                        String tempCode2 = tablesArray.get(i).substring(ads_place);

                                        Log.d(TAG, "ROK1: "+tempCode1);
                                        Log.d(TAG, "ROK2: "+tempCode2);

                                        // false keeps a leading break in chunks that follow a
                                        // table; only the part after the ad loses its first break.
                                        insertText(newsData, tempCode1, false);
                                        insertInlineAd(newsData);
                                        insertText(newsData, tempCode2);
                                        ads_place = -1;
                                    } else {
                                        insertText(newsData, tablesArray.get(i), false);
                                    }
                                }
                            } catch (Exception e) {
                                // fall back to the whole chunk without the inline ad
                                Log.e(TAG, "Exc when inserting inlineAd in news with tables: " + e.getMessage());
                                // The fallback keeps the same break rule as the normal path: only
                                // the first chunk loses its first break.
                                if (i == 0) {
                                    insertText(newsData, tablesArray.get(i));
                                } else {
                                    insertText(newsData, tablesArray.get(i), false);
                                }
                                // Clearing the offset stops later chunks from trying again and
                                // lets the banner request after the loop run.
                                ads_place = -1;
                            }

                            // Every chunk but the last is followed by its table, so index i also
                            // picks the right entry in contentTables.
                            if (i < tmpCount - 1) {
                                String src = contentTables.get(i).get("code");
                                WebView newsDataWeb = (WebView) LayoutInflater.from(getActivity()).inflate(R.layout.news_data_iframe, null);
                                try {
                                    // Links in a table open outside the app; a relative path is
                                    // made absolute on the site's origin first.
                                    newsDataWeb.setWebViewClient(new WebViewClient() {
                                        public boolean shouldOverrideUrlLoading(WebView view, String url) {

                                            if (url.startsWith("/")) {
                                                url = "https://www.newsportal.example" + url;
                                            }
                                            Intent wi = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                            getActivity().startActivity(wi);
                                            return true;
                                        }
                                    });
                                    newsDataWeb.getSettings().setJavaScriptEnabled(true);
                                    // The site's own links, with https, with http or without a
                                    // scheme, are rewritten to the app's custom scheme before
                                    // loading. The scheme forms must be replaced before the bare
                                    // host, otherwise their prefix would be left in front of the
                                    // new scheme. loadData gets no base URL.
                                    newsDataWeb.loadData(src.replaceAll("http://www.newsportal.example/", "si.elsaza.rtv://newsid.example/").replaceAll("https://www.newsportal.example/", "si.elsaza.rtv://newsid.example/").replaceAll("www.newsportal.example/", "si.elsaza.rtv://newsid.example/"), "text/html; charset=UTF-8", null);
                                } catch (Exception e) {
                                    Log.e(TAG, "showNews exc TABLES: " + e.getMessage());
                                }
                                newsData.addView(newsDataWeb);
                            }
                        }
                        // A banner is requested whenever ads_place ended at -1: no inline spot
                        // existed, an inline ad was placed, or placing it failed. An offset that
                        // no chunk covered leaves no banner.
                        if (ads_place == -1) {
                            insertBannerAd(newsData);
                        }
                    }
                } catch (Exception e) {
                    // Any failure in the table step, including a missing marker, falls back to one
                    // text view holding the whole body, with no tables or ads.
                    Log.e(TAG, "Exception when inserting tables: "+e);
                    insertText(newsData, html);
                }
            } else {
                // Without a table list the body goes through insertAds, which picks between an
                // inline ad and a banner.
                insertAds(newsData, html);
            }

            //PRE
            if (contentPre != null) {
                // Pre blocks are added after the body text, in list order, each in its own
                // TextView.
                for (int i = 0; i < contentPre.size(); i++) {
                    String src = contentPre.get(i).get("code");
                    TextView newsDataPre = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.news_data_pre, null);
                    try {

                        // Spaces become &nbsp; so fromHtml keeps the pre block's spacing instead
                        // of collapsing it.
                        newsDataPre.setText(Html.fromHtml(src
                                .replaceAll(" ", "&nbsp;")
                                .replaceAll("(\r\n|\n)", "<br />")
                                .replaceAll("<strong>", "<b>")
                                .replaceAll("</strong>", "</b>")

                                .replaceAll("<em>", "<i>")
                                .replaceAll("</em>", "</i>")
                        ));

                    } catch (Exception e) {
                        Log.e(TAG, "showNews exc PRE: " + e.getMessage());
                    }

                    newsData.addView(newsDataPre);
                }
            }

            //je treba iframes (twitter & youtub itd...)
            if(newsDataIframeList != null) {
                // Removes references from a previous article; the old views themselves were
                // dropped by removeAllViews before a new load.
                newsDataIframeList.clear();
            }
            for (int i = 0; i < iframeList.size(); i++) {
                String src = iframeList.get(i).get("src");
                Log.d(TAG, "show iframe: "+src);
                WebView newsDataIframe = (WebView) LayoutInflater.from(getActivity()).inflate(R.layout.news_data_iframe, null);
                try {
                    // Links with a relative path open outside the app on the site's origin; any
                    // other link is loaded inside the same frame.
                    newsDataIframe.setWebViewClient(new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {

                            if (url.startsWith("/")) {
                                url = "https://www.newsportal.example" + url;
                                Intent wi = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                getActivity().startActivity(wi);
                                return true;
                            } else { //drugace
                                view.loadUrl(url);
                                return false;
                            }
                        }
                    });
                    newsDataIframe.getSettings().setJavaScriptEnabled(true);
                    newsDataIframe.setWebChromeClient(new WebChromeClient());
                    newsDataIframe.loadUrl(src);
                } catch (Exception e) {
                    Log.e(TAG, "showIframe exc: " + e.getMessage());
                }

                // Frames whose URL contains "video" get an explicit size; others use the layout's
                // own parameters.
                if (src.toLowerCase().contains("video")) {

                    DisplayMetrics displaymetrics = new DisplayMetrics();
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                    int screenHeight = displaymetrics.heightPixels;
                    int screenWidth = displaymetrics.widthPixels;

                    int padding = 0;
                    int w1;

                    // use the shorter screen side
                    if(screenHeight > screenWidth) {
                        // The shorter screen side is used, so a rotated screen gets the same size.
                        // Example: 1080×1920 in portrait gives a width of 1080.
                        w1 = screenWidth - padding;
                    } else {
                        w1 = screenHeight - padding;
                    }

                    // A 4:3 box: a width of 1080 gives a height of 810.
                    int h1 = (w1 * 3) / 4;

                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w1, h1);
                    newsData.addView(newsDataIframe, params);
                } else {
                    newsData.addView(newsDataIframe);
                }
                // Tracked so removeAllViews and onDestroy can empty these WebViews.
                newsDataIframeList.add(newsDataIframe);
            }


            // Only non-empty YouTube ids are collected, in list order, and passed together to one
            // YouTubeFragment.
            if (contentVideos != null && contentVideos.size() > 0) {

                ArrayList<String> youtubeVideos = new ArrayList<>();
                for (int i = 0; i < contentVideos.size(); i++) {
                    String tmp = contentVideos.get(i).get("youtubeId");
                    if(!tmp.equals("")) youtubeVideos.add(tmp);
                }

                if (youtubeVideos.size() > 0) {

                    String[] videos = new String[youtubeVideos.size()];
                    for (int i = 0; i < youtubeVideos.size(); i++) {
                        videos[i] = youtubeVideos.get(i);
                    }

                    LinearLayout youtubeLayout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.news_data_videos_youtube, null);

                    YouTubeFragment youtubeFragment = YouTubeFragment.newInstance(videos);

                    // The container id is looked up by resource name. commit() runs the
                    // transaction later on the main thread, so the layout added to newsData below
                    // is in the view tree by the time the fragment is placed.
                    int newsDataYoutubeFragment = youtubeLayout.getResources().getIdentifier("newsDataYoutubeFragment", "id", getActivity().getPackageName());
                    getFragmentManager().beginTransaction().replace(newsDataYoutubeFragment, youtubeFragment).commit();

                    newsData.addView(youtubeLayout);

                }

            }


            // The author line is the last view added to newsData.
            TextView newsDataAuthor = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.news_data_author, null);
            newsDataAuthor.setText(Html.fromHtml(details.getAuthor()));
            newsData.addView(newsDataAuthor);

            // Side images go to pager1; its page indicator is shown only when there is more than
            // one image to swipe.
            if(details.getImagesSide().size() > 0) {
                pager1 = (ViewPager) myFragmentView.findViewById(R.id.pager1);
                pager1.setVisibility(View.VISIBLE);

                imagePagerAdapter1 = new ImagePagerAdapter(details.getImagesSide());
                pager1.setAdapter(imagePagerAdapter1);

                if(details.getImagesSide().size() > 1) {
                    CirclePageIndicator mIndicator1 = (CirclePageIndicator) myFragmentView.findViewById(R.id.indicator1);
                    mIndicator1.setVisibility(View.VISIBLE);
                    mIndicator1.setViewPager(pager1);
                }

                // Keeps horizontal swipes in the pager instead of letting the scrolling parent
                // take them.
                pager1.setOnTouchListener(new View.OnTouchListener() {

                    int dragthreshold = 30;
                    int downX;
                    int downY;

                    public boolean onTouch(View v, MotionEvent event) {

                        int action = event.getAction();

                        switch (action) {

                            case MotionEvent.ACTION_DOWN:

                                downX = (int) event.getRawX();
                                downY = (int) event.getRawY();
                                break;

                            case MotionEvent.ACTION_MOVE:

                                int distanceX = Math.abs((int) event.getRawX() - downX);
                                int distanceY = Math.abs((int) event.getRawY() - downY);

                                // Example: a move of 40 px across and 10 px down passes both tests
                                // (40 > 10 and 40 > 30), so the pager's parent stops intercepting.
                                // Returning false below lets the pager still handle every event.
                                if (distanceX > distanceY && distanceX > dragthreshold) {
                                    //Prevent the swipe View from catching the horizontal gesture
                                    pager1.getParent().requestDisallowInterceptTouchEvent(true);
                                }
                                break;

                        }

                        return false;
                    }
                });
            }

            // Gallery images go to pager2 with the same indicator and swipe handling as pager1.
            if(details.getImagesGallery().size() > 0) {

                pager2 = (ViewPager) myFragmentView.findViewById(R.id.pager2);
                pager2.setVisibility(View.VISIBLE);

                imagePagerAdapter2 = new ImagePagerAdapter(details.getImagesGallery());
                pager2.setAdapter(imagePagerAdapter2);

                if(details.getImagesGallery().size() > 1) {
                    CirclePageIndicator mIndicator2 = (CirclePageIndicator) myFragmentView.findViewById(R.id.indicator2);
                    mIndicator2.setVisibility(View.VISIBLE);
                    mIndicator2.setViewPager(pager2);
                }

                pager2.setOnTouchListener(new View.OnTouchListener() {

                    int dragthreshold = 30;
                    int downX;
                    int downY;

                    public boolean onTouch(View v, MotionEvent event) {

                        int action = event.getAction();

                        switch (action) {

                            case MotionEvent.ACTION_DOWN:

                                downX = (int) event.getRawX();
                                downY = (int) event.getRawY();
                                break;

                            case MotionEvent.ACTION_MOVE:

                                int distanceX = Math.abs((int) event.getRawX() - downX);
                                int distanceY = Math.abs((int) event.getRawY() - downY);

                                if (distanceX > distanceY && distanceX > dragthreshold) {
                                    //Prevent the swipe View from catching the horizontal gesture
                                    pager2.getParent().requestDisallowInterceptTouchEvent(true);
                                }
                                break;

                        }

                        return false;
                    }
                });
            }

            // Video recordings become clickable tiles in their own container outside newsData.
            ArrayList<HashMap<String, String>> avaVideos = details.getAvaVideos(); //AVA video
            if (avaVideos.size() > 0) {
                LinearLayout newsDataVideoContainer = (LinearLayout) myFragmentView.findViewById(R.id.news_details_video_container);
                for (int i = 0; i < avaVideos.size(); i++) {

                    final RelativeLayout newsDataVideo = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.news_data_video, null);

                    // Only entries whose converted id differs from -999999 get a tile; others are
                    // skipped.
                    final int avaID = Numbers.convertInteger(avaVideos.get(i).get("id"));

                    if(avaID != -999999) {
                        final String thumb = avaVideos.get(i).get("thumb");
                        final ImageView videoBackgroundImage = (ImageView) newsDataVideo.findViewById(R.id.video_background_image);
                        // With a thumbnail URL in the data, the image is downloaded straight away;
                        // the URL travels to the task in the ImageView's tag.
                        if (!thumb.equals("")) {
                            videoBackgroundImage.setTag(thumb);

                            DownloadVideoImageTask downloadVideoImageTask = new DownloadVideoImageTask();
                            downloadVideoImageTask.execute(newsDataVideo);

                        } else { //download video data
                            // Without a thumbnail, the recording details are fetched on a plain
                            // thread. Every failure path switches to the UI thread to hide the
                            // spinner and show the fallback play icon. The thread keeps the
                            // activity it started with: the user may leave the article meanwhile.
                            final Activity activity = getActivity();
                            Thread mThread = new Thread(new Runnable() {
                                @Override
                                public void run() {

                                    String ava_url = "https://api.newsportal.example/ava/getRecording/" + avaID + "?client_id=YOUR_CLIENT_ID";
                                    JSONParser ava_news = new JSONParser(activity);
                                    JSONObject json = ava_news.getJSONfromURL(ava_url);

                                    if (json != null) {
                                        AvaDetails details = ava_news.parseJSONavaDetails(json);
                                        if (details != null) {
                                            final String thumbnail = details.getThumbnail();

                                            if(!thumbnail.equals("")) {
                                                videoBackgroundImage.setTag(thumbnail);
                                                DownloadVideoImageTask downloadVideoImageTask = new DownloadVideoImageTask();
                                                downloadVideoImageTask.execute(newsDataVideo);
                                            } else {
                                                activity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        ProgressBar videoBackgroundProgress = (ProgressBar) newsDataVideo.findViewById(R.id.video_background_progress);
                                                        videoBackgroundProgress.setVisibility(View.GONE);

                                                        Drawable dr = activity.getResources().getDrawable(R.drawable.video_play2);
                                                        videoBackgroundImage.setImageDrawable(dr);
                                                    }
                                                });
                                            }
                                        } else {
                                            activity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    ProgressBar videoBackgroundProgress = (ProgressBar) newsDataVideo.findViewById(R.id.video_background_progress);
                                                    videoBackgroundProgress.setVisibility(View.GONE);

                                                    Drawable dr = activity.getResources().getDrawable(R.drawable.video_play2);
                                                    videoBackgroundImage.setImageDrawable(dr);
                                                }
                                            });
                                        }
                                    } else {
                                        activity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                ProgressBar videoBackgroundProgress = (ProgressBar) newsDataVideo.findViewById(R.id.video_background_progress);
                                                videoBackgroundProgress.setVisibility(View.GONE);

                                                Drawable dr = activity.getResources().getDrawable(R.drawable.video_play2);
                                                videoBackgroundImage.setImageDrawable(dr);
                                            }
                                        });
                                    }

                                }

                            });

                            mThread.start();
                        }

                        // Opens AvaDetailsActivity with the recording id under "ava_id".
                        newsDataVideo.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Bundle b = new Bundle();
                                b.putInt("ava_id", avaID);
                                Intent intent = new Intent(getActivity(), AvaDetailsActivity.class);
                                intent.putExtras(b);
                                startActivity(intent);
                            }
                        });

                        newsDataVideoContainer.addView(newsDataVideo);

                    }
                }
            }

            // The full-screen web version of the article is always loaded for NEWS_ID, with
            // JavaScript enabled.
            WebView webview_iframe = (WebView) myFragmentView.findViewById(R.id.webFragmentNews);
            webview_iframe.getSettings().setJavaScriptEnabled(true);
            webview_iframe.loadUrl("https://www.newsportal.example/newsfullscreen/mobile2/" + NEWS_ID);
        }

    }

    /**
     * Downloads a video thumbnail whose URL is stored in the tile's ImageView tag, then shows it
     * with a play icon on top and hides the tile's spinner.
     */
    public class DownloadVideoImageTask extends AsyncTask<RelativeLayout, Void, Bitmap> {

        ImageView videoBackgroundImage;
        ProgressBar videoBackgroundProgress;


        @Override
        protected Bitmap doInBackground(RelativeLayout ... params) {
            try {
                // The views are looked up in the background and kept in fields so onPostExecute
                // can use them.
                videoBackgroundImage = (ImageView) params[0].findViewById(R.id.video_background_image);
                videoBackgroundProgress = (ProgressBar) params[0].findViewById(R.id.video_background_progress);
                return download_Image((String)videoBackgroundImage.getTag());
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            try {
                // On a failed download the spinner stays visible and the image is not changed.
                if(result != null && videoBackgroundImage != null) {

                    BitmapDrawable bmp = new BitmapDrawable(getResources(), result);
                    videoBackgroundProgress.setVisibility(View.GONE);

                    //add play icon
                    Drawable[] layers = new Drawable[2];
                    // Layer 0 is the downloaded picture and layer 1 the play icon, drawn on top.
                    layers[0] = bmp;
                    layers[1] = getResources().getDrawable(R.drawable.video_play);

                    LayerDrawable layerDrawable = new LayerDrawable(layers);
                    videoBackgroundImage.setImageDrawable(layerDrawable);
                }
            } catch (java.lang.OutOfMemoryError e) {
                // Out-of-memory errors from building the drawable are logged, and the tile keeps
                // its spinner.
                Log.e(TAG, "DownloadImageTask OutOfMemoryError: " + e.getMessage());
            } catch (Exception e) {
                Log.e(TAG, "DownloadImageTask Exception: " + e.getMessage());
            }

        }

        /**
         * Decodes in two passes: first only the size, then the image with a power-of-two sample
         * size so neither side drops below 720 px. Returns null on any failure.
         */
        private Bitmap download_Image(String url) {

            Bitmap bm = null;
            int scale = 1;
            InputStream in = null;

            try {

                //priprava za resize
                final int minWidth = 720;
                // Both limits must hold: halving stops as soon as either side would fall below
                // 720.
                final int minHeight = 720;

                in = new URL(url).openStream();
                // inJustDecodeBounds makes the first decode read only the dimensions without
                // allocating pixels.
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeStream(in, null, options);
                int imageHeight = options.outHeight;
                int imageWidth = options.outWidth;

                // Example: 3000×2000 halves once to 1500×1000, since 750 and 500 would not both
                // reach 720, so scale is 2. A failed size decode leaves negative or zero sizes and
                // scale stays 1.
                while(imageWidth/2 >= minWidth && imageHeight/2 >= minHeight) {
                    imageWidth /= 2;
                    imageHeight /= 2;
                    scale *= 2;
                }

                Log.d(TAG, "SCALE: "+scale);
                // The first decode consumed the stream, so the URL is opened again for the real
                // decode.
                in.close();

                in = new URL(url).openStream();
                BitmapFactory.Options options2 = new BitmapFactory.Options();
                // With scale 2 the 3000×2000 image decodes to about 1500×1000, a quarter of the
                // pixels.
                options2.inSampleSize = scale;
                bm = BitmapFactory.decodeStream(in, null, options2);

            } catch (Exception e) {
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            } finally {
                try { if (in != null) in.close(); } catch (IOException e) { }
            }
            return bm;
        }

    }


    //VIEW PAGER
    private class ImagePagerAdapter extends PagerAdapter {

        /**
         * Each map holds an image "url" and an optional "source" credit; the whole list is passed
         * to the gallery activity on click.
         */
        private ArrayList<HashMap<String, String>> images;
        private LayoutInflater inflater;
        int currPosition;

        /**
         * When the fragment is detached the inflater stays null.
         */
        ImagePagerAdapter(ArrayList<HashMap<String, String>> images1) {
            images = images1;
            if(getActivity() == null) return;
            inflater = getActivity().getLayoutInflater();
            currPosition = 0;
        }

        /**
         * Pages are removed from the pager when they move out of its range.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            Log.d(TAG, "destroy item");
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public int getCount() {
            return images.size();
        }

        /**
         * Each page is a new layout added at index 0. The position is stored in the image tag so
         * the click handler knows which image to open.
         */
        @Override
        public Object instantiateItem(ViewGroup view, final int position) {

            Log.d(TAG, "ROK position2: "+position);
            currPosition = position;
            View imageLayout = inflater.inflate(R.layout.item_pager_image, null);

            final ImageView imageView = (ImageView) imageLayout.findViewById(R.id.image);
            imageView.setTag(position);
            final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.loading);

            imageView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    Bundle b = new Bundle();
                    // The gallery receives the full list and the clicked position, so it can open
                    // on the same image.
                    b.putSerializable("urls", images);
                    b.putInt("position", (int)v.getTag());

                    Intent intent = new Intent(getActivity(), NewsGalleryActivity.class);
                    intent.putExtras(b);
                    startActivity(intent);
                }
            });

            imageLoader.displayImage(images.get(position).get("url"), imageView, options, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    spinner.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    Log.e(TAG, "onLoadingFailed: " + failReason);
                    spinner.setVisibility(View.GONE);
                    imageView.setImageResource(android.R.drawable.ic_delete);
                }

                @Override
                public void onLoadingComplete(String imageUri, final View view, final Bitmap loadedImage) {
                    Log.d(TAG, "ROK position: "+position);
                    // A load that finishes after the fragment was detached changes nothing.
                    if(getActivity() == null) {
                        return;
                    }

                    spinner.setVisibility(View.GONE);
                    Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
                    imageView.setAnimation(anim);
                    anim.start();


                    String html = images.get(position).get("source");
                    TextView newsDataText = (TextView) imageLayout.findViewById(R.id.news_image_source);

                    // The credit is shown only for a non-empty source.
                    if(html != null && !html.equals("")) {

                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)view.getLayoutParams();

                        // Width of the image when 200 dp tall, from its aspect ratio, capped at
                        // the ImageView width. Example: 200 dp = 400 px at density 2, and a
                        // 400×300 bitmap gives 400×400/300 = 533 px.
                        int w = ((int)Numbers.convertDpToPixel(200, getActivity())*loadedImage.getWidth())/loadedImage.getHeight();
                        if(w >imageView.getWidth()) {
                            w = imageView.getWidth();
                        }

                        Log.d(TAG, "WIDTH: "+w);
                        newsDataText.setLayoutParams(new LinearLayout.LayoutParams(w, RelativeLayout.LayoutParams.WRAP_CONTENT));

                        newsDataText.setText(Html.fromHtml("Foto: "+html));
                        newsDataText.setVisibility(View.VISIBLE);
                    } else {
                        newsDataText.setVisibility(View.GONE);
                    }

                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });

            ((ViewPager) view).addView(imageLayout, 0);

            return imageLayout;
        }

        /**
         * The page object returned by instantiateItem is the page view itself.
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public void finishUpdate(ViewGroup container) {
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        /**
         * Returning null means no pager state is saved; restoreState does nothing.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(ViewGroup container) {
        }
    }


    /**
     * Returns the index of the n-th occurrence of substr, or -1 when there are fewer. Example: in
     * "<p>x<p>y" with n = 2, the first match is at 0, the next search from 1 finds 4, and 4 is
     * returned. n of 1 or less returns the first occurrence.
     */
    public static int ordinalIndexOf(String str, String substr, int n) {
        int pos = str.indexOf(substr);
        while (--n > 0 && pos != -1)
            pos = str.indexOf(substr, pos + 1);
        return pos;
    }

    /**
     * Requests the page commentsPage in the current order, with the user's session. The "more"
     * button stays hidden until displayComments decides another page may exist.
     */
    private void getComments() {

        // An empty userSession is sent as an empty session_id.
        String url = comments_base_url + newsId + "?client_id=YOUR_CLIENT_ID&sort=date&order=" + commentsOrder + "&pageNumber=" + commentsPage + "&pageSize=" + commentsPerPage + "&session_id=" + userSession;
        commentsTitleW.setVisibility(View.VISIBLE);
        commentsProgress.setVisibility(View.VISIBLE);
        commentsMoreButton.setVisibility(View.GONE);

        downloadCommentsTask = new DownloadCommentsTask();
        downloadCommentsTask.execute(url);
    }

    private void refreshComments() {
        // the page still on its way belongs to the old order
        if (downloadCommentsTask != null) {
            downloadCommentsTask.cancel(true);
        }
        // Old rows are removed so the reload from page 0 does not append to them.
        newsCommentLayout.removeAllViewsInLayout();
        commentsPage = 0;
        getComments();
    }

    /**
     * Appends one page of comments and updates the block's controls. The block's visibility is
     * decided on the first page only, so later pages never hide it.
     */
    private void displayComments(ArrayList<NewsComments> result) {

        // A logged-out user with no comments, or a failed load, sees no comment block; a logged-in
        // user always sees it, so the first comment can be posted.
        if (commentsPage == 0) {
            if (result == null && userSession.equals("")) { //skrij comments
                llComments.setVisibility(View.GONE);
            } else if (result != null && result.size() == 0 && userSession.equals("")) { //skrij comments
                llComments.setVisibility(View.GONE);
            } else {
                llComments.setVisibility(View.VISIBLE);
            }
        }
        // The post button appears only for a logged-in user; removeAllViews hides it again for the
        // next article.
        if (!userSession.equals("")) {
            commentsComment.setVisibility(View.VISIBLE);
        }

        commentsProgress.setVisibility(View.GONE);
        // A failed page shows the "more" button as a retry; commentsPage is unchanged, so the same
        // page is requested again.
        if (result == null) {
            commentsMoreButton.setVisibility(View.VISIBLE);
        } else {
            // A full page means more may follow. With 20 per page, 20 results show "more" and
            // advance the page; 7 results leave it hidden.
            if (result.size() >= commentsPerPage) {
                commentsMoreButton.setVisibility(View.VISIBLE);
                commentsPage++;
            }

            // Each comment becomes its own row; an exception skips only that row.
            for (NewsComments newsComment : result) {
                try {

                    LinearLayout newCommentObject = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.news_comment_element, null);
                    TextView newsCommentEl;

                    newsCommentEl = (TextView) newCommentObject.findViewById(R.id.news_comment_author);
                    newsCommentEl.setText(newsComment.getUsername());

                    newsCommentEl = (TextView) newCommentObject.findViewById(R.id.news_comment_date);
                    newsCommentEl.setText(newsComment.getPrettyDate());

                    newsCommentEl = (TextView) newCommentObject.findViewById(R.id.news_comment_content);
                    newsCommentEl.setText(Html.fromHtml(newsComment.getContent()));

                    newsCommentEl = (TextView) newCommentObject.findViewById(R.id.news_comment_stars_no);
                    newsCommentEl.setText(Integer.toString(newsComment.getVoteUp()));
                    // The count and the star state are kept in the views' tags, so repeated taps
                    // toggle from the shown state and not from the downloaded one.
                    newsCommentEl.setTag(newsComment.getVoteUp());

                    ImageView newsCommentStars = (ImageView) newCommentObject.findViewById(R.id.news_comment_stars_icon);
                    Drawable dr;
                    if (newsComment.getVote() == 1) {
                        dr = getResources().getDrawable(R.drawable.comments_star_on);
                        newsCommentStars.setTag(1);
                    } else {
                        dr = getResources().getDrawable(R.drawable.comments_star_off);
                        newsCommentStars.setTag(0);
                    }
                    newsCommentStars.setImageDrawable(dr);

                    final TextView newsCommentEl2 = newsCommentEl;
                    final ImageView newsCommentStars2 = newsCommentStars;
                    LinearLayout newsCommentStarsLayout = (LinearLayout) newCommentObject.findViewById(R.id.news_comment_stars);
                    // Logged-out users get the rating error; logged-in users send the request and
                    // flip the star at once.
                    newsCommentStarsLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            if (userSession.equals("")) {
                                Snackbar.make(newsCommentLayout, getResources().getString(R.string.comments_set_rating_error), Snackbar.LENGTH_LONG).setAction("Action", null).show();
                            } else {
                                try {
                                    Drawable dr;
                                    commentSetRating = new CommentSetRating();
                                    // The request always sends "up", whatever the current state;
                                    // the shown count moves by one in the direction of the local
                                    // toggle.
                                    commentSetRating.execute("https://api.newsportal.example/news/setCommentRating/" + NEWS_ID + "/" + newsComment.getId() + "?&client_id=YOUR_CLIENT_ID&session_id=" + userSession, "up");

                                    // Example: a comment with 4 votes and the star off turns the
                                    // star on and shows 5; a second tap shows 4 again.
                                    int imageState = (int) newsCommentStars2.getTag();
                                    int commentRating = (int) newsCommentEl2.getTag();

                                    if (imageState == 1) {
                                        dr = getResources().getDrawable(R.drawable.comments_star_off);
                                        newsCommentStars2.setTag(0);
                                        newsCommentEl2.setText(Integer.toString(commentRating - 1));
                                        newsCommentEl2.setTag(commentRating - 1);
                                    } else {
                                        dr = getResources().getDrawable(R.drawable.comments_star_on);
                                        newsCommentStars2.setTag(1);
                                        newsCommentEl2.setText(Integer.toString(commentRating + 1));
                                        newsCommentEl2.setTag(commentRating + 1);
                                    }
                                    newsCommentStars2.setImageDrawable(dr);

                                } catch (Exception e) {
                                    Snackbar.make(newsCommentLayout, getResources().getString(R.string.comments_set_rating_error2), Snackbar.LENGTH_LONG).setAction("Action", null).show();
                                }
                            }
                        }
                    });

                    newsCommentEl = (TextView) newCommentObject.findViewById(R.id.news_comment_report);
                    newsCommentEl.setHighlightColor(Color.BLUE);
                    newsCommentEl.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Builds the report dialog around a reason spinner and a text field,
                            // using the DialogComment style.
                            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.DialogComment));
                            LayoutInflater inflater = getActivity().getLayoutInflater();
                            final View view = inflater.inflate(R.layout.news_comment_report_dialog, null);

                            final Spinner newsCommentReportSpinner = (Spinner) view.findViewById(R.id.news_comment_report_spinner);
                            final TextView newsCommentReportText = (TextView) view.findViewById(R.id.news_comment_report_text);

                            builder.setView(view);

                            builder.setPositiveButton(getResources().getString(R.string.comments_send), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });

                            builder.setNegativeButton(getResources().getString(R.string.comments_close), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                }
                            });

                            builder.setTitle(getActivity().getResources().getString(R.string.comments_report_dialog));
                            final AlertDialog alertDialog = builder.create();
                            // The positive button's listener is replaced once the dialog is shown,
                            // so a click no longer closes the dialog by itself.
                            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

                                @Override
                                public void onShow(DialogInterface dialog) {

                                    // own click listener, so the dialog stays open when no reason is chosen
                                    Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                                    b.setOnClickListener(new View.OnClickListener() {

                                        @Override
                                        public void onClick(View view2) {

                                            // Position 0 is not accepted as a reason and keeps the
                                            // dialog open; any other position is sent as the
                                            // reason number and closes it.
                                            if (newsCommentReportSpinner.getSelectedItemPosition() == 0) {
                                                Snackbar.make(view, getResources().getString(R.string.comments_report_reason_wrong), Snackbar.LENGTH_LONG).setAction("Action", null).show();
                                            } else {

                                                commentReportTask = new CommentReportTask();
                                                commentReportTask.execute("https://api.newsportal.example/news/reportComment/" + newsComment.getId() + "?&client_id=YOUR_CLIENT_ID&session_id=" + userSession, Integer.toString(newsCommentReportSpinner.getSelectedItemPosition()), newsCommentReportText.getText().toString());

                                                alertDialog.dismiss();
                                            }
                                        }

                                    });
                                }
                            });

                            alertDialog.show();
                        }
                    });

                    newsCommentLayout.addView(newCommentObject);

                } catch (Exception e) {
                    Log.e(TAG, "displayComments exception: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Re-reads the stored toggle and applies it to the toggle button, the list, the bottom buttons
     * and the sort button; getNewsNewRequest calls it again before each new article.
     */
    private void commentsToggle() {
        commentsToggle = settings.getBoolean("commentsToggle", false);
        if (commentsToggle) { //true
            Log.d(TAG, "prikazi komentarje");
            commentsToggleButton.setBackgroundResource(R.drawable.button_comments_toggle_on);
            newsCommentLayout.setVisibility(View.VISIBLE);
            commentsBottomButtons.setVisibility(View.VISIBLE);
            commentsSortButton.setVisibility(View.VISIBLE);
        } else {
            Log.d(TAG, "skrij komentarje");
            commentsToggleButton.setBackgroundResource(R.drawable.button_comments_toggle_off);
            newsCommentLayout.setVisibility(View.GONE);
            commentsBottomButtons.setVisibility(View.GONE);
            commentsSortButton.setVisibility(View.GONE);
        }
    }

    /**
     * Asks for the comment text in a dialog and posts it with CommentNewsTask; the soft keyboard
     * is forced open and hidden again on either button.
     */
    private void commentNews() {

        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.DialogComment));
        builder.setTitle(getActivity().getResources().getString(R.string.comments_input));

        final EditText input = (EditText)LayoutInflater.from(getActivity()).inflate(R.layout.news_comment_edittext, null);
        builder.setView(input);

        builder.setPositiveButton(getActivity().getResources().getString(R.string.comments_send), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String commentContent = input.getText().toString();
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);

                // Empty text is not sent, and no refresh happens.
                if (!commentContent.equals("")) {

                    commentNewsTask = new CommentNewsTask();
                    commentNewsTask.execute("https://api.newsportal.example/news/postComment/" + NEWS_ID + "?&client_id=YOUR_CLIENT_ID&session_id=" + userSession, Integer.toString(NEWS_ID), commentContent);
                }
            }
        });

        builder.setNegativeButton(getActivity().getResources().getString(R.string.comments_close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);

                dialog.dismiss();
            }
        });

        builder.show();
        // SHOW_FORCED opens the keyboard right after the dialog is shown, without waiting for the
        // user to tap the field.
        InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

    }

    /**
     * Compares the display's width and height: equal is square, narrower is portrait, otherwise
     * landscape.
     */
    private int getScreenOrientation()
    {
        Display getOrient = getActivity().getWindowManager().getDefaultDisplay();
        int orientation = Configuration.ORIENTATION_UNDEFINED;
        if(getOrient.getWidth()==getOrient.getHeight()){
            orientation = Configuration.ORIENTATION_SQUARE;
        } else{
            if(getOrient.getWidth() < getOrient.getHeight()){
                orientation = Configuration.ORIENTATION_PORTRAIT;
            }else {
                orientation = Configuration.ORIENTATION_LANDSCAPE;
            }
        }
        return orientation;
    }

    // Rewrites link spans whose last path segment is a number to in-app URLs
    public Spanned correctLinkPaths(Spanned text) {
        // Every span is checked, but only URLSpans are changed. spans is a copy, so removing and
        // adding spans below does not disturb the loop.
        Object[] spans = text.getSpans(0, text.length(), Object.class);
        for (Object o : spans) {
            int start = text.getSpanStart(o);
            int end = text.getSpanEnd(o);
            int flags = text.getSpanFlags(o);
            if (o instanceof URLSpan) {
                URLSpan span;
                // Links without an http prefix: the last path segment must parse as an integer,
                // otherwise the link is left unchanged.
                if (!(((URLSpan) o).getURL().startsWith("http"))) {
                    String url = ((URLSpan)o).getURL();
                    Log.d(TAG,"url: "+url);

                    Uri uri = Uri.parse(url);
                    List<String> params = uri.getPathSegments();

                    if(params == null) {
                        continue;
                    } else {
                        try {
                            Log.d(TAG, "SIZE: "+params.size());
                            // An empty segment list makes get throw and the link is skipped, so
                            // the substring calls below always see at least one character.
                            Integer.parseInt(params.get(params.size()-1));

                        } catch (NumberFormatException e) {
                            Log.e(TAG, "URL " + url + " is not an integer");
                            continue;
                        } catch (Exception e) {
                            Log.e(TAG, "Params is not ok");
                            continue;
                        }

                        if(url.substring(0,1).equals(":") && url.substring(1,2).equals("/")) {
                            url = url.substring(1);
                        }
                        if(url.substring(0,1).equals("/") && !url.substring(1,2).equals("/")) {
                            url = "/" + url;
                        }
                        // Collapses a triple slash that the steps above can produce from an input
                        // such as "://x/5".
                        if(url.contains("///")) {
                            url = url.replace("///", "//");
                            Log.d(TAG,"url replaced: "+url);
                        }

                        span = new URLSpan("si.elsaza.rtv:" + url);

                        Log.d(TAG,"corrected url1: "+"si.elsaza.rtv:" + url );
                    }

                } else {
                    // Absolute http links: the last path segment must be a non-zero integer, and
                    // the link is rewritten to the app's in-app form for that news id.
                    String url = ((URLSpan)o).getURL();
                    Log.d(TAG,"url: "+url);

                    Uri uri = Uri.parse(url);
                    List<String> params = uri.getPathSegments();

                    int newsID;
                    if(params == null) {
                        continue;
                    } else {
                        try {
                            newsID = Integer.parseInt(params.get(params.size()-1));
                            // A segment of 0 is treated as no news id and leaves the link
                            // unchanged.
                            if(newsID == 0) {
                                continue;
                            }
                        } catch (NumberFormatException e) {
                            Log.e(TAG, "URL " + url + " is not an integer");
                            continue;
                        } catch (Exception e) {
                            Log.e(TAG, "Params is not ok");
                            continue;
                        }

                        span = new URLSpan("si.elsaza.rtv://newsid.example/" + newsID);
                        Log.d(TAG,"corrected url2: "+"si.elsaza.rtv://newsid.example/" + newsID);
                    }
                    
                }
                ((Spannable) text).removeSpan(o);
                ((Spannable) text).setSpan(span, start, end, flags);
            }
        }
        // Returns the same object with its spans changed in place; the casts above need the text
        // to be Spannable.
        return text;
    }

    /**
     * Resets the shared article views to empty, so showNews can fill them again or the error view
     * can stand alone; the download spinner is hidden too.
     */
    private void removeAllViews() {
        // remove all views
        ((TextView) myFragmentView.findViewById(R.id.title)).setText("");
        ((TextView) myFragmentView.findViewById(R.id.subtitle)).setText("");
        ((TextView) myFragmentView.findViewById(R.id.time)).setText("");
        ((TextView) myFragmentView.findViewById(R.id.source)).setText("");

        ((LinearLayout) myFragmentView.findViewById(R.id.newsData)).removeAllViews();

        ((ViewPager) myFragmentView.findViewById(R.id.pager1)).setVisibility(View.GONE);
        ((CirclePageIndicator) myFragmentView.findViewById(R.id.indicator1)).setVisibility(View.GONE);

        ((ViewPager) myFragmentView.findViewById(R.id.pager2)).setVisibility(View.GONE);
        ((CirclePageIndicator) myFragmentView.findViewById(R.id.indicator2)).setVisibility(View.GONE);

        ((LinearLayout) myFragmentView.findViewById(R.id.news_details_video_container)).removeAllViews();
        ((LinearLayout) myFragmentView.findViewById(R.id.news_error_layout)).removeAllViews();

        // The comment rows and controls are cleared too; the next displayComments call decides
        // their visibility again.
        newsCommentLayout.removeAllViews();
        commentsTitleW.setVisibility(View.GONE);
        commentsProgress.setVisibility(View.GONE);
        commentsMoreButton.setVisibility(View.GONE);
        commentsComment.setVisibility(View.GONE);

        if(newsDataIframeList != null) {
            for(int i = 0; i < newsDataIframeList.size(); i++) {
                newsDataIframeList.get(i).removeAllViews();
            }
        }
        hideDialog();
    }

    /**
     * Stops every tracked task, clears the article views and shows an error with a retry button.
     */
    private void show_error(String title) {

        // Cancelling first keeps a late onPostExecute from filling the views the error replaces.
        cancelAsyncTask();

        removeAllViews();

        final LinearLayout newsErrorLayout = (LinearLayout) myFragmentView.findViewById(R.id.news_error_layout);

        LinearLayout errorObject = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.news_error, null);
        TextView newsErrorTitle = (TextView) errorObject.findViewById(R.id.news_error_title);
        newsErrorTitle.setText(title);

        Button newsErrorButton = (Button) errorObject.findViewById(R.id.news_error_button);
        newsErrorButton.setText(getResources().getString(R.string.news_error_download_retry));
        // The retry removes the error and repeats the start of onCreateView: an id of 0 shows the
        // error again, any other id starts a new download with a new parser.
        newsErrorButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                newsErrorLayout.removeAllViews();
                showDialog();

                if(NEWS_ID == 0) {
                    hideDialog();
                    show_error(getResources().getString(R.string.news_error_download));
                } else {
                    news = new JSONParser(getActivity());
                    downloadNewsTask = new DownloadNewsDetailsTask();
                    downloadNewsTask.execute(NEWS_ID);
                }
            }
        });

        newsErrorLayout.addView(errorObject);
    }

    /**
     * Cancels each tracked comment and article task that has not finished; cancel(true) may
     * interrupt the worker, and a cancelled AsyncTask calls onCancelled instead of onPostExecute.
     * HbbTV and thumbnail tasks are not tracked here.
     */
    private void cancelAsyncTask() {
        // cancel downloadTask
        if (downloadNewsTask != null && downloadNewsTask.getStatus() != AsyncTask.Status.FINISHED)
            downloadNewsTask.cancel(true);

        if (downloadCommentsTask != null && downloadCommentsTask.getStatus() != AsyncTask.Status.FINISHED)
            downloadCommentsTask.cancel(true);

        if (commentNewsTask != null && commentNewsTask.getStatus() != AsyncTask.Status.FINISHED)
            commentNewsTask.cancel(true);

        if (commentReportTask != null && commentReportTask.getStatus() != AsyncTask.Status.FINISHED)
            commentReportTask.cancel(true);

        if (commentSetRating != null && commentSetRating.getStatus() != AsyncTask.Status.FINISHED)
            commentSetRating.cancel(true);

    }

    /**
     * True only when an active network exists and is both connected and available.
     */
    public boolean checkConn() {
        ConnectivityManager conMgr = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        // There are no active networks.
        if (activeNetwork == null)
            return false;
        // Network is present and connected
        boolean isAvailable = false;
        if (activeNetwork.isConnected())
            isAvailable = true;

        if (!isAvailable)
            return false;

        if (activeNetwork.isAvailable())
            return true;
        else
            return false;

    }

    /**
     * Needs menuNewsPrev and menuNewsNext from onCreateOptionsMenu. Example: with 5 ids, index 0
     * disables prev and index 4 disables next; any index in between enables both.
     */
    private void createButtonMenuNewsNextPrev() {

        // Without a list both items are hidden, so the next/prev cases in onOptionsItemSelected
        // cannot be reached with a null list.
        if(allNewsIds == null) {
            menuNewsPrev.setVisible(false);
            menuNewsNext.setVisible(false);
        } else {

            if(currentNewsIndex == 0) {
                menuNewsPrev.setEnabled(false);
                menuNewsPrev.setIcon(getActivity().getResources().getDrawable(R.drawable.ic_find_prev_holo_light));
            } else {
                menuNewsPrev.setEnabled(true);
                menuNewsPrev.setIcon(getActivity().getResources().getDrawable(R.drawable.ic_find_prev_holo_dark));
            }

            if(allNewsIds.size() == (currentNewsIndex+1)) {
                menuNewsNext.setEnabled(false);
                menuNewsNext.setIcon(getActivity().getResources().getDrawable(R.drawable.ic_find_next_holo_light));
            } else {
                menuNewsNext.setEnabled(true);
                menuNewsNext.setIcon(getActivity().getResources().getDrawable(R.drawable.ic_find_next_holo_dark));
            }
        }
    }

    /**
     * Loads the article NEWS_ID now points to into the same views. removeAllViews hides the
     * spinner, so showDialog must come after it.
     */
    private void getNewsNewRequest() {

        removeAllViews();
        cancelAsyncTask();
        showDialog();
        // Reapplies the stored comment visibility, undoing any "show for now" from the previous
        // article.
        commentsToggle();

        downloadNewsTask = new DownloadNewsDetailsTask();
        downloadNewsTask.execute(NEWS_ID);

        createButtonMenuNewsNextPrev();
    }

    /**
     * Inflates the menu and keeps references to the items this fragment changes later.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        inflater.inflate(R.menu.fragment_news_details, menu);

        MenuItem menuItem = menu.findItem(R.id.menu_share);
        // showNews sets the share intent on this provider once the article is loaded.
        mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(menuItem);

        menuNewsPrev = menu.findItem(R.id.menu_news_prev);
        menuNewsNext = menu.findItem(R.id.menu_news_next);

        // hbbTV ********************************************************
        MenuItem menuItemHbbtvTV = menu.findItem(R.id.menu_hbbtv_connect);
        // The HbbTV item is shown only when the stored "HbbTV_isActive" flag is true.
        boolean HbbTv_isActive = settings.getBoolean("HbbTV_isActive", false);
        if(!HbbTv_isActive) {
            menuItemHbbtvTV.setVisible(false);
        } else {
            menuItemHbbtvTV.setVisible(true);
        }

        createButtonMenuNewsNextPrev();

    }

    /**
     * Handles the HbbTV push and next/prev; other items go to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // Pushes the current article to the paired TV; on success the keyboard overlay opens.
            case R.id.menu_hbbtv_connect:
                HbbTvPushCommand hbbTvPushCommand = new HbbTvPushCommand();
                hbbTvPushCommand.execute("news", Integer.toString(NEWS_ID));

                return true;

            case R.id.menu_news_next:

                // Moves only while a next id exists. Example: with 5 ids and index 3 it moves to
                // 4; at index 4 nothing happens.
                if(allNewsIds.size() > (currentNewsIndex+1)) {
                    currentNewsIndex++;
                    NEWS_ID = allNewsIds.get(currentNewsIndex);
                    getNewsNewRequest();
                }

                return true;

            case R.id.menu_news_prev:

                // Moves back only while index is above 0.
                if(currentNewsIndex > 0) {
                    currentNewsIndex--;
                    NEWS_ID = allNewsIds.get(currentNewsIndex);
                    getNewsNewRequest();
                }

                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Plain-text share of the article's web URL; before showNews runs, news_web_url is null and
     * the extra is empty.
     */
    public Intent getDefaultShareIntent(){
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, news_web_url);
        intent.setType("text/plain");
        return intent;
    }


    /**
     * Set by loadWebView and read by onBackPressed while webFragmentContent is true.
     */
    WebView webFragmentIframe;

    /**
     * Shows a redirect page in the fragment's WebView with JavaScript and DOM storage on. Errors
     * hide the WebView and show the error text instead.
     */
    private void loadWebView(String url) {

        final ProgressBar progressBar = (ProgressBar)myFragmentView.findViewById(R.id.webFragmentProgressBar);
        progressBar.setVisibility(View.VISIBLE);

        final TextView webFragmentError = (TextView)myFragmentView.findViewById(R.id.webFragmentError);
        webFragmentIframe = (WebView)myFragmentView.findViewById(R.id.webFragmentIframe);

        try {
            webFragmentIframe.setVisibility(View.VISIBLE);
            webFragmentError.setVisibility(View.GONE);

            WebSettings settings = webFragmentIframe.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);

            // Host of the redirect URL, taken before loading, so credentials are answered only for
            // that host.
            final String authHost = Uri.parse(url).getHost();

            webFragmentIframe.setWebViewClient(new WebViewClient() {

                // A load error hides the WebView and shows the error text.
                public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                    Log.e(TAG, "WebView error code:" + errorCode);
                    ((TextView)myFragmentView.findViewById(R.id.webFragmentError)).setVisibility(View.VISIBLE);
                    view.setVisibility(View.GONE);

                    super.onReceivedError(view, errorCode, description, failingUrl);
                }


                // Credentials are given only when the challenge comes from authHost, compared
                // without regard to case.
                @Override
                public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                    Log.e(TAG, "onReceivedHttpAuthRequest: "+host + " REALM:"+realm);
                    if (authHost != null && authHost.equalsIgnoreCase(host)) {
                        handler.proceed("YOUR_USERNAME","YOUR_PASSWORD");
                    }
                    super.onReceivedHttpAuthRequest(view, handler, host, realm);
                }



                // The progress bar stays until the first page finishes loading.
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    progressBar.setVisibility(View.GONE);
                }

            });

            webFragmentIframe.loadUrl(url);

        } catch (Exception e) {

            webFragmentError.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            Log.e(TAG, "WebFragment: " + e.getMessage());
        }
    }


    /**
     * Binds the keyboard's close key and thirteen command keys; each key sends one ("key", name)
     * command. Needs hbbtvLayout from showHbbTV; without it nothing is bound.
     */
    private void hbbTvKeyboardListener() {


        if(hbbtvLayout != null) {


            ImageView hbbtv_keyboard_close = (ImageView) hbbtvLayout.findViewById(R.id.hbbtv_keyboard_close);
            hbbtv_keyboard_close.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    hideHbbTV();
                }
            });

            ImageView hbbtv_keyboard_1 = (ImageView) hbbtvLayout.findViewById(R.id.hbbtv_keyboard_1);
            hbbtv_keyboard_1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // A press while a command is still running is dropped, so at most one command
                    // request runs at a time from the keyboard.
                    if(!HbbTvPushCommandTaskIsWorking) {
                        HbbTvPushCommand hbbTvPushCommand = new HbbTvPushCommand();
                        hbbTvPushCommand.execute("key", "VK_STOP");
                    }
                }
            });

            ImageView hbbtv_keyboard_2 = (ImageView) hbbtvLayout.findViewById(R.id.hbbtv_keyboard_2);
            hbbtv_keyboard_2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if(!HbbTvPushCommandTaskIsWorking) {
                        HbbTvPushCommand hbbTvPushCommand = new HbbTvPushCommand();
                        hbbTvPushCommand.execute("key", "VK_UP");
                    }
                }
            });

            ImageView hbbtv_keyboard_3 = (ImageView) hbbtvLayout.findViewById(R.id.hbbtv_keyboard_3);
            hbbtv_keyboard_3.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if(!HbbTvPushCommandTaskIsWorking) {
                        HbbTvPushCommand hbbTvPushCommand = new HbbTvPushCommand();
                        hbbTvPushCommand.execute("key", "VK_PLAY");
                    }
                }
            });

            ImageView hbbtv_keyboard_4 = (ImageView) hbbtvLayout.findViewById(R.id.hbbtv_keyboard_4);
            hbbtv_keyboard_4.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if(!HbbTvPushCommandTaskIsWorking) {
                        HbbTvPushCommand hbbTvPushCommand = new HbbTvPushCommand();
                        hbbTvPushCommand.execute("key", "VK_LEFT");
                    }
                }
            });

            ImageView hbbtv_keyboard_5 = (ImageView) hbbtvLayout.findViewById(R.id.hbbtv_keyboard_5);
            hbbtv_keyboard_5.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if(!HbbTvPushCommandTaskIsWorking) {
                        HbbTvPushCommand hbbTvPushCommand = new HbbTvPushCommand();
                        hbbTvPushCommand.execute("key", "VK_ENTER");
                    }
                }
            });

            ImageView hbbtv_keyboard_6 = (ImageView) hbbtvLayout.findViewById(R.id.hbbtv_keyboard_6);
            hbbtv_keyboard_6.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if(!HbbTvPushCommandTaskIsWorking) {
                        HbbTvPushCommand hbbTvPushCommand = new HbbTvPushCommand();
                        hbbTvPushCommand.execute("key", "VK_RIGHT");
                    }
                }
            });

            ImageView hbbtv_keyboard_7 = (ImageView) hbbtvLayout.findViewById(R.id.hbbtv_keyboard_7);
            hbbtv_keyboard_7.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if(!HbbTvPushCommandTaskIsWorking) {
                        HbbTvPushCommand hbbTvPushCommand = new HbbTvPushCommand();
                        hbbTvPushCommand.execute("key", "VK_REWIND");
                    }
                }
            });

            ImageView hbbtv_keyboard_8 = (ImageView) hbbtvLayout.findViewById(R.id.hbbtv_keyboard_8);
            hbbtv_keyboard_8.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if(!HbbTvPushCommandTaskIsWorking) {
                        HbbTvPushCommand hbbTvPushCommand = new HbbTvPushCommand();
                        hbbTvPushCommand.execute("key", "VK_DOWN");
                    }
                }
            });

            ImageView hbbtv_keyboard_9 = (ImageView) hbbtvLayout.findViewById(R.id.hbbtv_keyboard_9);
            hbbtv_keyboard_9.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if(!HbbTvPushCommandTaskIsWorking) {
                        HbbTvPushCommand hbbTvPushCommand = new HbbTvPushCommand();
                        hbbTvPushCommand.execute("key", "VK_FAST_FWD");
                    }
                }
            });

            ImageView hbbtv_keyboard_10 = (ImageView) hbbtvLayout.findViewById(R.id.hbbtv_keyboard_10);
            hbbtv_keyboard_10.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if(!HbbTvPushCommandTaskIsWorking) {
                        HbbTvPushCommand hbbTvPushCommand = new HbbTvPushCommand();
                        hbbTvPushCommand.execute("key", "VK_RED");
                    }
                }
            });

            ImageView hbbtv_keyboard_11 = (ImageView) hbbtvLayout.findViewById(R.id.hbbtv_keyboard_11);
            hbbtv_keyboard_11.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if(!HbbTvPushCommandTaskIsWorking) {
                        HbbTvPushCommand hbbTvPushCommand = new HbbTvPushCommand();
                        hbbTvPushCommand.execute("key", "VK_GREEN");
                    }
                }
            });

            ImageView hbbtv_keyboard_12 = (ImageView) hbbtvLayout.findViewById(R.id.hbbtv_keyboard_12);
            hbbtv_keyboard_12.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if(!HbbTvPushCommandTaskIsWorking) {
                        HbbTvPushCommand hbbTvPushCommand = new HbbTvPushCommand();
                        hbbTvPushCommand.execute("key", "VK_YELLOW");
                    }
                }
            });

            ImageView hbbtv_keyboard_13 = (ImageView) hbbtvLayout.findViewById(R.id.hbbtv_keyboard_13);
            hbbtv_keyboard_13.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if(!HbbTvPushCommandTaskIsWorking) {
                        HbbTvPushCommand hbbTvPushCommand = new HbbTvPushCommand();
                        hbbTvPushCommand.execute("key", "VK_BLUE");
                    }
                }
            });
        }
    }

    /**
     * Rounds to the nearest pixel: 10 dp at density 1.5 gives 15 + 0.5, cast down to 15.
     */
    private int dpToPx(int dp) {
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * In redirect mode it goes back through the WebView's history and finishes only when there is
     * none; otherwise it finishes the activity at once.
     */
    public void onBackPressed() {

        if(webFragmentContent) {
            if(webFragmentIframe.canGoBack()){
                webFragmentIframe.goBack();
            } else {
                getActivity().finish();
            }
        } else {
            getActivity().finish();
        }
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult r) {
    }

    /**
     * Any player that initialises through this listener loads the same fixed video id.
     */
    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
            player.loadVideo("W7u_avvtbcw");
    }


}
