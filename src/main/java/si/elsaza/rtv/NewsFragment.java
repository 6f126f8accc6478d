/*
 * Shows a paged list of news items for a section or a search query, downloading one page of JSON
 * at a time in the background and building one row view per item. onCreateView picks the base URL
 * from the arguments and calls getNews, which starts a DownloadNewsTask for the current page. The
 * task's onPostExecute hands the parsed objects to parseNews and showNews, which append a block of
 * rows, advance newsPage and clear loadingNews. The scroll listener, refresh and the task
 * callbacks share loadingNews and newsPage, so a new page starts only after the previous one has
 * finished and paging stops once newsPage passes 10. Each fetch time is stored in shared
 * preferences per section, and checkIfRefreshNeeded reloads the list when that time is more than
 * twenty minutes old.
 */
package si.elsaza.rtv;

import android.app.Activity;
import android.app.Fragment;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.customtabs.CustomTabsIntent;
import android.support.design.widget.Snackbar;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;

import si.elsaza.rtv.adapters.ScrollViewListener;
import si.elsaza.rtv.adapters.ScrollViewObservable;
import si.elsaza.rtv.objects.News;
import si.elsaza.rtv.util.JSONParser;

public class NewsFragment extends Fragment {
    final String TAG = "NewsFragment";
    public static final String PREFS_NAME = "rtv_livetv_prefs";
    /**
     * Argument keys read in onCreateView. ARG_CAT_ID selects a section, and ARG_IS_CATEGORY plus
     * ARG_CATEGORY_NAME choose its statistics page. ARG_SEARCH_STRING switches to search mode.
     * When both ARG_CAT_ID and ARG_SEARCH_STRING are present, the section branch wins.
     */
    public static final String ARG_CAT_ID = "arg_news_cat_id";
    public static final String ARG_CATEGORY_NAME = "arg_news_category_name";
    public static final String ARG_SEARCH_STRING = "arg_news_search_string";
    public static final String ARG_IS_CATEGORY = "arg_news_is_category";
    /**
     * Passed as the category argument when every downloaded page is parsed.
     */
    public static final int NO_CATEGORY = -123;
    /**
     * Ids of every item shown since the last refresh. showNews appends to it, and refresh and both
     * displayError variants clear it.
     */
    ArrayList<Integer> allNewsIds = new ArrayList<Integer>();
    FrameLayout contentFrame;
    View myFragmentView;
    /**
     * Starts true so the scroll listener cannot fetch a page before the first download has
     * delivered its result.
     */
    boolean loadingNews = true;
    private boolean isSearch = false;
    private boolean isCategory = false;
    private String searchQ = "";
    private boolean isTablet = false;
    private boolean isTablet7 = false;
    NestedScrollView newsDetailsContainer;
    ScrollViewObservable newsMainContainer;
    JSONParser news;
    private ArrayList<ArrayList<JSONObject>> newsData;
    private String BASE_URL;
    private String STATISTICS_URL;
    /**
     * getCategoryColor checks this first. At -1 it matches only a catId of -1, which gets the same
     * blue drawable as the default branch.
     */
    private static int aktualne_novice_id = -1;
    /**
     * Returned by getIndexOf when the number is not in the array.
     */
    private static final int HIDE_NEWS = -10;


    /**
     * Zero-based number of the next page to request. showNews increments it only after a non-empty
     * page is shown, so a failed or empty page is requested again on the next attempt.
     */
    private int newsPage;
    /**
     * Section id used in both the request URL and the preference key for the last update time. It
     * defaults to "firstpage".
     */
    private String news_cat_id;
    Toolbar toolbar;
    ProgressBar showMoreProgressBar;
    private int[] main_categories_ids;
    private int[] main_categories_ids_not_sorted;
    private int[] main_categories_sort_order;
    private ArrayList<String> main_categories_url;

    private ProgressBar mProgressBar;
    private SharedPreferences settings;
    /**
     * Every download task started since the view was created. The list never shrinks, so
     * cancelAsyncTask walks all of them and skips those already finished.
     */
    private ArrayList<DownloadNewsTask> downloadNewsTask;
    /**
     * Page size sent in the URL. A page with fewer rows than this is treated as the last one,
     * which hides the show-more spinner.
     */
    public static int NEWSperCATEGORYdownload = 15;
    /**
     * Copied into the image display options by loadImageLoader, so it must be set before that
     * call, as onCreate does.
     */
    public boolean cacheOnDisk = true;

    SwipeRefreshLayout swipeLayout;

    private String weatherTemp, weatherLocation, weatherDrawable;
    private Drawable weatherIcon;
    /**
     * needRefresh is set and consumed in checkIfRefreshNeeded. refreshing makes the next non-empty
     * showNews remove the old rows. onStart and onStop toggle isStopped.
     */
    private boolean needRefresh = false, refreshing = false, isStopped=false;
    // We instantiate a single Instance of ImageLoader to do the work for each resource
    private ImageLoader imageLoader;

    /**
     * Tablet layout weights for the list against the details pane. For example, in 7-inch portrait
     * the list gets 20 and the details 30, so the list takes 40% of the width; in landscape it
     * gets 15 against 30, one third.
     */
    private float weightNewsMainContainerPortrait = 15f, weightNewsMainContainerPortrait7=20f,  weightNewsMainContainerLandscape = 15f, weightNewsDetailsContainer = 30f;
    // Additional info for imageLoader
    private DisplayImageOptions options;
    private boolean fontScale = false; // definines if accessibility checkbox "fontScale" is set (enlarge font)
    PendingIntent pIntent;
    BroadcastReceiver receiver;

    public NewsFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each creation starts at page 0 of the front-page section. onCreateView may replace the
        // section id from the arguments.
        loadingNews = true;
        newsPage = 0;
        news_cat_id = "firstpage";

        if (savedInstanceState != null) {
            Log.d("NewsFragment", "onCreate savedInstanceState != null");
        }
        setHasOptionsMenu(true);
        isTablet = getResources().getBoolean(R.bool.isTablet);
        isTablet7 = getResources().getBoolean(R.bool.isTablet7);
        // One parser serves both purposes: the background download calls getJSONfromURL and
        // parseNews calls parseJSONnewsNEWapi.
        news = new JSONParser(getActivity());
        // Iniciate the URLs / ids
        main_categories_url = new ArrayList<String>();
        String[] temp = getResources().getStringArray(R.array.news_main_categories);
        for (String st : temp) {
            main_categories_url.add(st);
        }
        // Must come before loadImageLoader, which reads cacheOnDisk into the display options.
        cacheOnDisk = NavigationDrawer.PERMISSION_STORAGE;
        loadImageLoader();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Assigned here rather than in onCreate. getNews and checkIfRefreshNeeded read it, so they
        // depend on onCreateView having run first.
        settings = PreferenceManager.getDefaultSharedPreferences(getActivity());

        if (savedInstanceState != null) {
            Log.d("NewsFragment", "onCreateView: savedInstanceState != null");
        } else Log.d("NewsFragment", "onCreateView: savedInstanceState = null");
        myFragmentView = inflater.inflate(R.layout.news_fragment_main, container, false);
        // Default statistics page. A named category replaces it with its own page, and search
        // empties it, which makes getNews skip the hidden WebView load.
        STATISTICS_URL = "https://www.newsportal.example/vstopna";
        Bundle args = getArguments();
        // Without arguments, or without either key, the section URL is built from news_cat_id. The
        // URL already carries the page size; getNews appends the page number.
        if (args != null) {
            if (args.containsKey(ARG_CAT_ID)) {
                // The default "firstpage" also applies when the key is present but mapped to null.
                news_cat_id = args.getString(ARG_CAT_ID, "firstpage");
                isCategory = args.getBoolean(ARG_IS_CATEGORY, false);
                BASE_URL = "https://api.newsportal.example/news/getSectionLayout/" + news_cat_id + "?client_id=YOUR_CLIENT_ID&prepare=medium&pageSize=" + NEWSperCATEGORYdownload;
                if (isCategory) {
                    String category = args.getString(ARG_CATEGORY_NAME, "");
                    if (!category.equals("")) {
                        STATISTICS_URL = "https://www.newsportal.example/vstopna?p=" + category;
                    }
                }
            } else if (args.containsKey(ARG_SEARCH_STRING)) {
                searchQ = args.getString(ARG_SEARCH_STRING, "");
                // Uri.encode percent-encodes the query so spaces and non-ASCII letters survive in
                // the URL. For example, "dan zemlje" becomes "dan%20zemlje".
                BASE_URL = "https://api.newsportal.example/news/getSearch?client_id=YOUR_CLIENT_ID&mediafiles=1&pageSize=" + NEWSperCATEGORYdownload + "&prepare=medium&q=" + Uri.encode(searchQ);
                isSearch = true;
                // An empty statistics URL makes getNews skip the WebView request.
                STATISTICS_URL = "";
            } else {
                BASE_URL = "https://api.newsportal.example/news/getSectionLayout/" + news_cat_id + "?client_id=YOUR_CLIENT_ID&prepare=medium&pageSize=" + NEWSperCATEGORYdownload;
            }
        } else {
            BASE_URL = "https://api.newsportal.example/news/getSectionLayout/" + news_cat_id + "?client_id=YOUR_CLIENT_ID&prepare=medium&pageSize=" + NEWSperCATEGORYdownload;
        }
        // The toolbar belongs to the host activity, and this fragment replaces its navigation
        // click listener.
        toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);

        if (toolbar != null) {
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Outside search the navigation button opens the drawer. In search it finishes
                    // the activity and acts as back.
                    Activity hostActivity = getActivity();
                    if ((hostActivity != null) && !isSearch) {
                        DrawerLayout drawer = (DrawerLayout) hostActivity.findViewById(R.id.drawer_layout);
                        if (drawer != null) drawer.openDrawer(GravityCompat.START);
                    } else if (isSearch) {
                        getActivity().finish();
                    }
                }
            });
            // Search mode shows a back arrow instead of the drawer icon.
            if (isSearch) toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        }
        // if user setting fontScale, use larger font
        fontScale = (getResources().getConfiguration().fontScale > 1);
        // Stays hidden until a full page has been shown.
        showMoreProgressBar = (ProgressBar) myFragmentView.findViewById(R.id.progressShowMore);
        showMoreProgressBar.setVisibility(View.GONE);
        newsMainContainer = (ScrollViewObservable) myFragmentView.findViewById(R.id.news_main_container);

        newsMainContainer.setScrollViewListener(new ScrollViewListener() {
            @Override
            public void onScrollEnded(ScrollViewObservable scrollView, int x, int y, int oldx, int oldy) {
                // load the next page when scrolled to the end, up to a page limit
                if (!loadingNews && newsPage <= 10) {
                    // Set before getNews so repeated end-of-scroll callbacks during the download
                    // do not start duplicate requests.
                    loadingNews = true;
                    getNews();
                } else if (newsPage > 10) {
                    showMoreProgressBar.setVisibility(View.GONE);
                }
            }
        });
        swipeLayout = (SwipeRefreshLayout) myFragmentView.findViewById(R.id.swipe_container);

        // Both views are looked up in the activity, so findViewById returns null on layouts
        // without them. newsDetailsContainer is used only in the tablet branches of
        // fragmentOnConfigurationChanged.
        newsDetailsContainer = (NestedScrollView) getActivity().findViewById(R.id.news_details_container2);
        contentFrame = (FrameLayout) getActivity().findViewById(R.id.content_frame);
        // Shows the swipe spinner before the first download. hideDialog clears it once a result or
        // error arrives.
        showDialog();
        // A new list per view. It must exist before getNews adds the first task to it.
        downloadNewsTask = new ArrayList<DownloadNewsTask>();
        getNews();
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
        // The refresh spinner cycles through these four colors.
        swipeLayout.setColorScheme(android.R.color.holo_blue_dark, android.R.color.holo_green_dark, android.R.color.holo_orange_dark, android.R.color.holo_red_dark);

        return myFragmentView;
    }

    /**
     * Initializes the shared ImageLoader. The display options become the defaults of its
     * configuration, so the displayImage calls in getNewsElement need none: RGB_565 bitmaps, a
     * placeholder for an empty URI, a memory cache, a disk cache depending on cacheOnDisk, and a
     * 500 ms fade-in.
     */
    public void loadImageLoader() {
        // Create global configuration and initialize ImageLoader with this configuration
        imageLoader = ImageLoader.getInstance();
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .showImageForEmptyUri(R.drawable.no_image)
                .cacheInMemory(true)
                .cacheOnDisk(cacheOnDisk)
                .displayer(new FadeInBitmapDisplayer(500))
                .build();
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getActivity())
                .defaultDisplayImageOptions(options)
                .build();
        ImageLoader.getInstance().init(config);
    }

    /**
     * Not a framework override, so the host must call it. On tablets it splits the row between the
     * list and the details pane by weight. The 7-inch check is tested before the general tablet
     * check.
     */
    public void fragmentOnConfigurationChanged(Configuration newConfig) {
        Log.d("NewsFragment", "FRAGMENT onConfigurationChanged");
        // Checks the orientation of the screen

        if (isTablet7) {
            LinearLayout.LayoutParams param;
            float weight = (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) ? weightNewsMainContainerPortrait7 : weightNewsMainContainerLandscape;
            // A width of 0 lets the weight alone decide each pane's share of the row.
            param = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, weight);
            swipeLayout.setLayoutParams(param);
            param = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, weightNewsDetailsContainer);
            newsDetailsContainer.setLayoutParams(param);
        }else if (isTablet) {
            LinearLayout.LayoutParams param;
            float weight = (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) ? weightNewsMainContainerPortrait : weightNewsMainContainerLandscape;
            param = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, weight);
            swipeLayout.setLayoutParams(param);
            param = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, weightNewsDetailsContainer);
            newsDetailsContainer.setLayoutParams(param);
        }
        // Forwards the change to the framework's own fragment handling after the layout is
        // adjusted.
        super.onConfigurationChanged(newConfig);
    }

    private void showDialogRefresh() {
        if (swipeLayout != null) {
            swipeLayout.setRefreshing(true);
        }
    }

    private void showDialog() {
        if (swipeLayout != null) {
            swipeLayout.setRefreshing(true);
        }
    }

    /**
     * All three spinner helpers tolerate a null swipeLayout.
     */
    private void hideDialog() {
        if (swipeLayout != null) {
            swipeLayout.setRefreshing(false);
        }
    }

    @Override
    public void onDestroyView() {
        // Cancelling here means a late download runs onCancelled instead of onPostExecute, so it
        // never touches the views being destroyed.
        Log.d("NewsFragment", "onDestroy");
        cancelAsyncTask();
        super.onDestroyView();
    }

    /**
     * cancel(true) also interrupts the worker thread of a running task; finished tasks are
     * skipped.
     */
    private void cancelAsyncTask() {
        for (DownloadNewsTask task : downloadNewsTask) {
            if ((task != null) && (task.getStatus() != AsyncTask.Status.FINISHED)) {
                task.cancel(true);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Cleared first so items already added by the activity or an earlier fragment are not
        // duplicated.
        menu.clear();

        // Inflate the menu. Adds items to the action bar if it is present.
        inflater.inflate(R.menu.activity_news, menu);
        final MenuItem searchViewMenuItem = menu.findItem(R.id.menu_search);
        final SearchView searchView = (SearchView) searchViewMenuItem.getActionView();
        if (searchView != null) {
            searchView.setQueryHint("Išči po novicah");
            searchView.setIconified(true);
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String s) {
                    // Queries shorter than three characters only show a message. The query goes
                    // as typed; the search encodes it into its URL. Returning true marks the
                    // submit as handled.
                    if (s.length() < 3) {
                        Snackbar.make((LinearLayout) myFragmentView.findViewById(R.id.news_ll), getResources().getString(R.string.search_word_to_short), Snackbar.LENGTH_LONG).show();
                    } else {
                        searchViewMenuItem.collapseActionView();
                        Bundle args = new Bundle();
                        args.putString(NewsFragment.ARG_SEARCH_STRING, s);
                        // The query travels under ARG_SEARCH_STRING, the key onCreateView reads to
                        // switch into search mode.
                        Intent news = new Intent(getActivity(), NewsSearchActivity.class);
                        news.putExtras(args);
                        startActivity(news);
                        searchView.onActionViewCollapsed();
                    }
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String s) {
                    // Typing triggers nothing; only a submitted query starts a search.
                    return true;
                }
            });
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Builds a plain-text ACTION_SEND intent with fixed text.
     */
    public Intent getDefaultShareIntent() {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, "text to share");
        shareIntent.setType("text/plain");
        return shareIntent;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        Log.d(TAG, "onOptionsItemSelected: " + id);

        switch (id) {
            case R.id.menu_settings:
                Intent settingsActivity = new Intent(getActivity(), PreferencesActivity.class);
                startActivity(settingsActivity);

                return true;
            case R.id.menu_refresh:
                Log.d(TAG, "REFRESH");
                refresh();
                return true;
            case R.id.menu_exit: // Exit the app
                getActivity().finish();
                return true;
            // Outside search, home is consumed without action; the toolbar's click listener
            // already opens the drawer.
            case android.R.id.home: // BACK
                if (isSearch) getActivity().finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * In-flight tasks are cancelled first so a stale page cannot arrive after the reset. The old
     * rows are not removed here; setting refreshing makes showNews remove them only when new data
     * arrives. If the host is not a NavigationDrawer, the weather update fails with a
     * ClassCastException that is only logged.
     */
    private void refresh() {
        showMoreProgressBar.setVisibility(View.GONE);
        cancelAsyncTask();
        refreshing = true;
        newsPage = 0;
        allNewsIds.clear();
        showDialogRefresh();
        getNews();
        try {
            ((NavigationDrawer) getActivity()).getWeather();
        } catch (ClassCastException e) {
            Log.e(TAG, "ClassCastException: " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "tException: " + e.getMessage());
        }
    }

    /**
     * Each call creates a fresh task, since an AsyncTask can execute only once. The fetch time is
     * stored before the download, so a failed attempt also counts as an update for
     * checkIfRefreshNeeded. For example, page 2 appends "&pageNumber=2" to a URL that already
     * holds "pageSize=15".
     */
    private void getNews() {
        loadingNews = true;
        // save last update time
        settings.edit().putInt("news_last_update_" + news_cat_id, GetUnixCurrentDateTime()).apply();
        downloadNewsTask.add(new DownloadNewsTask());
        int index = downloadNewsTask.size() - 1;
        String url = BASE_URL + "&pageNumber=" + newsPage;

        downloadNewsTask.get(index).execute(url);
        // The statistics page loads only with the first page, not with later ones. Returning false
        // from shouldOverrideUrlLoading keeps redirects inside the hidden WebView.
        if (newsPage == 0 && !STATISTICS_URL.equals("")) {
            Log.d(TAG, "hidden webview: " + STATISTICS_URL);
            WebView newsWebView = (WebView) myFragmentView.findViewById(R.id.webViewNews);
            WebViewClient wvc = new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView mwebView, String url) {
                    return false;
                }
            };
            newsWebView.setWebViewClient(wvc);
            newsWebView.getSettings().setJavaScriptEnabled(true);
            newsWebView.loadUrl(STATISTICS_URL);
        }
    }

    private void parseNews(ArrayList<JSONObject> jO) {
        Log.d(TAG, "parse news");
        // In search mode the host activity is not cast; otherwise the host is assumed to be a
        // NavigationDrawer and its splash screen is removed.
        if (!isSearch) ((NavigationDrawer) getActivity()).removeSplashScreen();
        Log.d(TAG, "parse news");

        // Each downloaded object is parsed into News items and rendered. Only the first rendering
        // on page 0 is marked as first.
        for (JSONObject jObj : jO) {
            ArrayList<News> list;
            list = news.parseJSONnewsNEWapi(jObj, NO_CATEGORY);

            if (newsPage > 9) showMoreProgressBar.setVisibility(View.GONE);
            if (newsPage == 0) {
                showNews(list, true);
            } else {
                showNews(list, false);
            }
        }
    }

    private void showNews(ArrayList<News> list, boolean first) {
        if ((list != null) && (list.size() != 0)) {
            // The search title is set only when the first page arrives, so later pages leave it
            // unchanged.
            if (isSearch && (newsPage == 0)) { // set title if news category is set by search
                TextView tv = (TextView) myFragmentView.findViewById(R.id.news_search_title);
                tv.setText(getResources().getString(R.string.search_category_name) + searchQ);
                tv.setVisibility(View.VISIBLE);
            }
            final LinearLayout container = (LinearLayout) myFragmentView.findViewById(R.id.news_container);
            // Old rows are removed only once a refreshed non-empty page is ready, so the previous
            // list stays visible during the reload.
            if (refreshing) {
                refreshing = false;
                container.removeAllViews();
            }
            // Each page gets its own vertical block appended to the container, so earlier pages
            // stay in place.
            final LinearLayout LL = new LinearLayout(getActivity());
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            LL.setLayoutParams(lp);
            LL.setOrientation(LinearLayout.VERTICAL);

            // First get all ids from news, then set them to globall arraylist allIds
            for (News oneNewsOneCategory : list) {
                allNewsIds.add(oneNewsOneCategory.getId());
            }
            int i = 0;
            // Process all news
            for (final News oneNewsOneCategory : list) {
                LinearLayout single_news = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.news_list, null);
                // The news id is stored as the row tag.
                single_news.setTag(oneNewsOneCategory.getId());
                // The running index i lets getNewsElement style the first item of the first page
                // as a headline.
                RelativeLayout layout = getNewsElement(oneNewsOneCategory.getTitle(), oneNewsOneCategory.getCategoryId(), oneNewsOneCategory.getDatePretty(), oneNewsOneCategory.getImg(), oneNewsOneCategory.getImgBig(), oneNewsOneCategory.getVideo(), oneNewsOneCategory.getGallery(), oneNewsOneCategory.getComments(), oneNewsOneCategory.getSectionTitle(), i);
                single_news.addView(layout);
                single_news.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the article in a Custom Tab. The saved user session, or an empty
                        // string, and a source parameter are appended to the item's link.
                        String session_id = settings.getString("userSession", "");
                        String url = oneNewsOneCategory.getLink() + "?session_id=" + session_id + "&utc_source=android_app";
                        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
                        builder.setToolbarColor(getActivity().getResources().getColor(R.color.colorPrimaryBlue));
                        CustomTabsIntent customTabsIntent = builder.build();
                        customTabsIntent.launchUrl(getActivity(), Uri.parse(url));

                    }

                });
                LL.addView(single_news);
                i++;
            }
            container.addView(LL);
            hideDialog();
            Log.d(TAG, "i: " + i);
            // Advances only after a successful page, and clearing loadingNews re-enables the
            // scroll listener.
            newsPage++;
            loadingNews = false;
            // A short page counts as the end. For example, 9 rows against a page size of 15 hides
            // the show-more spinner, while 15 rows shows it.
            if (i < NEWSperCATEGORYdownload) showMoreProgressBar.setVisibility(View.GONE);
            else showMoreProgressBar.setVisibility(View.VISIBLE);
        } else // NEWS ARRAY is NULL or empty
        {
            Log.e(TAG, "showNews. No result..., page" + newsPage);
            hideDialog();
            if (newsPage == 0) {
                if (isSearch)
                    displayError(getResources().getString(R.string.ava_error_search_download), getResources().getString(R.string.ava_error_download_retry), false);
                else
                    displayError(getResources().getString(R.string.news_error_download), getResources().getString(R.string.news_error_download_retry));
            } else {
                loadingNews = false;
            }
        }
    }

    /**
     * Maps a category id to its divider drawable, with blue for any id not listed. For example, 28
     * gives green3 and 99 gives blue.
     */
    public static int getCategoryColor(int catId) {
        int stevilka;
        if (catId == aktualne_novice_id) stevilka = R.drawable.news_divider_background_blue;
        else if (catId == 28)
            stevilka = R.drawable.news_divider_background_green3;
        else if (catId == 5)
            stevilka = R.drawable.news_divider_background_purple2;
        else if (catId == 6) stevilka = R.drawable.news_divider_background_orange;
        else if (catId == 3) stevilka = R.drawable.news_divider_background_red2;
        else if (catId == 0) stevilka = R.drawable.news_divider_background_red;
        else stevilka = R.drawable.news_divider_background_blue;
        return stevilka;
    }

    /**
     * Replaces the whole list with an error view whose button calls refresh. It does not stop the
     * swipe spinner itself; both callers call hideDialog first.
     */
    private void displayError(String text, String button) {
        showMoreProgressBar.setVisibility(View.GONE);
        final LinearLayout container = (LinearLayout) myFragmentView.findViewById(R.id.news_container);
        container.removeAllViews();
        allNewsIds.clear();

        LinearLayout layout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.news_error, null);
        TextView error = (TextView) layout.findViewById(R.id.news_error_title);
        error.setText(text);
        Button b = (Button) layout.findViewById(R.id.news_error_button);
        b.setText(button);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refresh();
            }
        });
        container.addView(layout);
    }

    /**
     * Stops the spinner itself. With refreshButton false the button is made INVISIBLE, so it keeps
     * its space in the layout but cannot be tapped. Unlike the two-argument form, it leaves the
     * show-more bar as it is.
     */
    private void displayError(String text, String button, boolean refreshButton) {
        hideDialog();
        final LinearLayout container = (LinearLayout) myFragmentView.findViewById(R.id.news_container);
        container.removeAllViews();
        allNewsIds.clear();

        LinearLayout layout = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.news_error, null);
        TextView error = (TextView) layout.findViewById(R.id.news_error_title);
        error.setText(text);
        Button b = (Button) layout.findViewById(R.id.news_error_button);
        if (refreshButton) {
            b.setText(button);
            b.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    refresh();
                }
            });
        } else {
            b.setVisibility(View.INVISIBLE);
        }
        container.addView(layout);
    }

    /**
     * Both layouts are inflated and one is returned. The headline layout is used for the first
     * item of the first page outside search.
     */
    private RelativeLayout getNewsElement(String title, int cat_id, String time, String img, String bigImg, String video, boolean gallery, int comments, String sectionTitle, int index) {
        RelativeLayout relativeLayout;
        RelativeLayout relativeLayoutElementName = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.news_list_element_headline, null);
        RelativeLayout relativeLayoutElement = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.news_list_element, null);

        String category = "Novice";
        int color = getResources().getColor(R.color.news_headline_cat_0);

        // The category id picks a label and color, and unlisted ids keep "Novice" with color
        // cat_0.
        switch (cat_id) {
            case 3:
                category = "Šport";
                color = getResources().getColor(R.color.news_headline_cat_1);
                break;
            case 5:
                category = "Kultura";
                color = getResources().getColor(R.color.news_headline_cat_2);
                break;
            case 6:
                category = "Zabava";
                color = getResources().getColor(R.color.news_headline_cat_3);
                break;
            case 28:
                category = "Ture avanture";
                color = getResources().getColor(R.color.news_headline_cat_4);
                break;
        }

        // A section title other than "drugo", in any case, replaces the label but not the color.
        // For example, cat_id 3 with section "Nogomet" shows "Nogomet" in the cat_1 color.
        if (!sectionTitle.toLowerCase().equals("drugo")) category = sectionTitle;

        // the first news of the first page is shown as a headline with the big image
        if ((index == 0) && (newsPage == 0) && !isSearch) {
            category = "";
            img = bigImg;
            relativeLayout = relativeLayoutElementName;
        } else {
            relativeLayout = relativeLayoutElement;
        }

        TextView tv = (TextView) relativeLayout.findViewById(R.id.news_category_name);
        tv.setText(category);
        tv.setTextColor(color);

        TextView tv1 = (TextView) relativeLayout.findViewById(R.id.news_title);
        tv1.setText(title);
        if (fontScale) tv1.setMaxLines(2);

        TextView tv2 = (TextView) relativeLayout.findViewById(R.id.news_time);
        tv2.setText(time);

        // The video field is compared with the literal text "null". Any other value, including an
        // empty string, shows the video icon.
        if (!video.equals("null")) {
            ImageView video_icon = (ImageView) relativeLayout.findViewById(R.id.news_list_element_icon_video);
            video_icon.setImageResource(R.drawable.news_icon_video);
            video_icon.setVisibility(View.VISIBLE);
        }
        if (gallery) {
            ImageView photo_icon = (ImageView) relativeLayout.findViewById(R.id.news_list_element_icon_gallery);
            photo_icon.setImageResource(R.drawable.news_icon_foto);
            photo_icon.setVisibility(View.VISIBLE);
        }
        // A positive count shows the comments badge with its number; zero or negative leaves it
        // hidden.
        if (comments > 0) {
            TextView comments_icon = (TextView) relativeLayout.findViewById(R.id.news_list_element_icon_commnents);
            comments_icon.setBackgroundDrawable(getActivity().getResources().getDrawable(R.drawable.news_icon_comments));
            comments_icon.setText(Integer.toString(comments));
            comments_icon.setVisibility(View.VISIBLE);
        }

        ImageView slika = (ImageView) relativeLayout.findViewById(R.id.news_icon);
        // The tag keeps the URL as given, even when it is empty, because the fallback below is
        // applied only to the local variable.
        slika.setTag(img);
        if (img.equals("")) img = "drawable://2131231404";
        imageLoader.displayImage(img, slika);

        return relativeLayout;
    }

    /**
     * Linear search for the first match. For example, 5 in {3, 5, 5} gives 1, and a missing number
     * gives HIDE_NEWS (-10).
     */
    public static int getIndexOf(int stevilka, int[] stevilke) {
        for (int i = 0; i < stevilke.length; i++) {
            if (stevilke[i] == stevilka) return i;
        }
        return HIDE_NEWS;
    }

    /**
     * Converting from ArrayList to primitive int-array
     */
    public static int[] convertIntegers(ArrayList<Integer> integers)
    {
        // An empty list gives an empty array. A null element would throw NullPointerException on
        // unboxing.
        int[] ret = new int[integers.size()];
        for (int i=0; i < ret.length; i++)
        {
            ret[i] = integers.get(i);
        }
        return ret;
    }

    /**
     * Downloads page JSON on a worker thread and hands the result to the UI thread. Only a single
     * URL is passed by getNews, so the list normally holds one object.
     */
    private class DownloadNewsTask extends AsyncTask<String, Void, ArrayList<JSONObject>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ArrayList<JSONObject> doInBackground(String... allurl) {
            ArrayList<JSONObject> allJSONobject = new ArrayList<JSONObject>();
            // One entry is added per URL, even when the parser returns null, so the callback can
            // test the first entry for failure.
            for (String url : allurl) {
                JSONObject json = news.getJSONfromURL(url);
                allJSONobject.add(json);
            }
            return allJSONobject;
        }

        @Override
        protected void onPostExecute(ArrayList<JSONObject> allJSONobject) {
            // An empty list or a null first entry counts as failure. Page 0 then shows the error
            // view, while later pages only re-enable scrolling so the same page can be retried.
            if (allJSONobject.size() > 0) {
                if (allJSONobject.get(0) == null) {
                    Log.e(TAG, "DownloadNewsTask onPostExecute1. No result...");
                    hideDialog();
                    if (newsPage == 0)
                        displayError(getResources().getString(R.string.news_error_download), getResources().getString(R.string.news_error_download_retry));
                    else loadingNews = false;
                } else {
                    parseNews(allJSONobject);
                }
            } else {
                Log.e(TAG, "DownloadNewsTask onPostExecute2. No result...");
                hideDialog();
                if (newsPage == 0)
                    displayError(getResources().getString(R.string.news_error_download), getResources().getString(R.string.news_error_download_retry));
                else loadingNews = false;
            }
        }
    }

    /**
     * Loads the bitmap for an ImageView whose tag holds the image URL, then sets it on the UI
     * thread if both the bitmap and the view are present.
     */
    public class DownloadImageTask extends AsyncTask<ImageView, Void, Bitmap> {
        ImageView temp_imageView = null;

        protected Bitmap doInBackground(ImageView... imageViews) {
            this.temp_imageView = imageViews[0];
            return download_Image((String) temp_imageView.getTag());
        }

        protected void onPostExecute(Bitmap result) {
            if ((result != null) && (temp_imageView != null)) {
                temp_imageView.setImageBitmap(result);
            }
        }

        /**
         * Returns null on IOException or when BitmapFactory cannot decode the stream. The
         * try-with-resources closes the stream before the finally block disconnects.
         */
        private Bitmap download_Image(String url) {
            Bitmap bm = null;
            try {
                URL aURL = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) aURL.openConnection();
                conn.setDoInput(true);
                conn.connect();
                try (InputStream is = conn.getInputStream()) {
                    bm = BitmapFactory.decodeStream(is);
                } finally {
                    conn.disconnect();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
            return bm;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        isStopped = true;
        super.onStop();
    }

    @Override
    public void onStart() {
        isStopped = false;
        super.onStart();
    }

    @Override
    public void onResume() {

        Log.d("NewsFragment", "onResume");
        super.onResume();

        // Hides the host activity's indeterminate progress indicator.
        getActivity().setProgressBarIndeterminateVisibility(Boolean.FALSE);
        // Reloads if the section's stored fetch time is stale.
        checkIfRefreshNeeded();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Checks staleness again when the fragment is shown after being hidden.
        if (!hidden)
        {
            checkIfRefreshNeeded();
        }
    }

    public void checkIfRefreshNeeded() {
        int last_update = settings.getInt("news_last_update_" + news_cat_id, 0);
        // A stored 0 means never fetched and never triggers a reload. For example, a last update
        // at 1000 with now at 2300 gives 1000 + 1200 = 2200 < 2300, so the list refreshes. Because
        // onCreateView fetches at once, a new view is never stale.
        if (((last_update + 20*60) < GetUnixCurrentDateTime()) && (last_update != 0)) needRefresh = true;
        if (needRefresh) {
            needRefresh = false;
            refresh();
        }
    }
    public int GetUnixCurrentDateTime() {
        Calendar c = Calendar.getInstance();
        // Seconds since the epoch, cast to int, which holds values up to 2147483647.
        return (int) (c.getTimeInMillis() / 1000);
    }

    private int getScreenOrientation() {
        Display getOrient = getActivity().getWindowManager().getDefaultDisplay();
        int orientation = Configuration.ORIENTATION_UNDEFINED;
        // Compares the display's width and height. Equal sides give SQUARE, a narrower width gives
        // portrait, otherwise landscape.
        if (getOrient.getWidth() == getOrient.getHeight()) {
            orientation = Configuration.ORIENTATION_SQUARE;
        } else {
            if (getOrient.getWidth() < getOrient.getHeight()) {
                // portrait
                orientation = Configuration.ORIENTATION_PORTRAIT;
            } else {
                // landscape
                orientation = Configuration.ORIENTATION_LANDSCAPE;
            }
        }
        return orientation;
    }

    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds to the nearest pixel. For example, 3 dp at density
        // 1.5 gives 4.5 + 0.5 = 5.
        return (int) ((float) dp * density + 0.5f);
    }


}
