/*
 * Shows a paged, infinitely scrolling list of Ava items fetched as JSON, with an optional
 * auto-scrolling carousel of recommended items above it on the first page of the plain show mode.
 * onCreate reads the arguments that pick a mode (show, clip, category, marked content, geolocated
 * or search), and createUrls turns that mode and the current filter into a base URL ending in
 * "&pageNumber=". getAva appends PAGE_NUMBER to it and starts DownloadAvaTask instances, whose
 * onPostExecute hands results to showAva, which draws grid rows or the carousel, or to
 * displayError. PAGE_NUMBER, loadingAvas and refreshing are shared by scrolling, swipe refresh,
 * the filter buttons and the task callbacks. Preference changes only set needRefresh, which
 * onResume turns into a refresh.
 */
package si.elsaza.rtv;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.LightingColorFilter;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.trinea.android.view.autoscrollviewpager.AutoScrollViewPager;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.viewpagerindicator.CirclePageIndicator;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

import si.elsaza.rtv.adapters.ScrollViewListener;
import si.elsaza.rtv.adapters.ScrollViewObservable;
import si.elsaza.rtv.objects.Ava;
import si.elsaza.rtv.util.JSONParser;
import si.elsaza.rtv.util.TimeHelper;

/**
 * Registers itself as a preference listener in onResume and unregisters in onDestroyView, so
 * changes made while another activity covers this one, such as the preferences screen, are still
 * seen and applied on return.
 */
public class AvaFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener
{
    final String TAG = "AvaFragment";

    public static final String PREFS_NAME = "rtv_livetv_prefs";

    /**
     * Argument keys read in onCreate; a non-empty ARG_SEARCH_STRING turns on search mode, which
     * createUrls ranks below the marked-content and geolocated modes.
     */
    public static final String ARG_IS_SHOW = "arg_ava_is_show";
    public static final String ARG_IS_CATEGORY = "arg_ava_is_category";
    public static final String ARG_IS_CLIP = "arg_ava_is_clip";
    public static final String ARG_IS_MY_CONTENT = "arg_ava_is_my_content";
    public static final String ARG_IS_GEO_CONTENT = "arg_ava_is_geo_content";
    public static final String ARG_SHOW_TYPE_ID = "arg_ava_show_type_id";
    public static final String ARG_SEARCH_STRING = "arg_ava_search_string";

    /**
     * Not a bundle key here: getAva passes it as the second task parameter, and DownloadAvaTask
     * compares against it to mark the carousel download.
     */
    public static final String ARG_RECOMMENDED = "arg_ava_recommended";

    /**
     * Page size sent in every URL and also the threshold in showAva: a list page with fewer items
     * than this is taken as the last one.
     */
    public static int AVAperCATEGORYdownload = 16;

    public boolean reloadView = false;
    boolean isOldApi = false;

    // geolocation distance
    int DISTANCE_LOW = 3;
    /**
     * createUrls maps the distance setting 0, 1 and 2 onto DISTANCE_LOW, DISTANCE_MEDIUM and
     * DISTANCE_HIGH; any other number falls back to DISTANCE_HIGH.
     */
    int DISTANCE_MEDIUM = 20;
    int DISTANCE_HIGH = 200;

    // permissions to phone location and storage
    public boolean locationPermission = true;
    /**
     * Copied from NavigationDrawer in onCreate before loadImageLoader runs, because
     * loadImageLoader reads it to decide whether images are cached on disk.
     */
    public boolean cacheOnDisk = true;

    Toolbar toolbar;
    private ProgressBar mProgressBar;
    ProgressBar showMoreProgressBar;
    ScrollViewObservable avaMainContainer;
    SwipeRefreshLayout swipeLayout;
    /**
     * Set by refresh so that the next showAva call clears the old rows itself; with a swipe
     * refresh the previous content stays on screen until new data arrives.
     */
    private boolean refreshing = false;

    private ImageLoader imageLoader;

    private boolean isTablet = false;
    private boolean isShow;
    private boolean isCategory;
    private boolean isClip;
    // special boolean additions
    private boolean isMyContent;
    private boolean isGeoContent;
    private boolean isSearch;
    String userSession;

    private String ava_url;
    private String ava_recomm_url;
    private String SHOW_TYPE_ID;
    private String searchQ;
    private String sort;
    String urlFilters;
    boolean isFilter;

    /**
     * Number of the next page to request; showAva increments it only after a list page, never
     * after the carousel, and most error paths check it for zero to decide between a full-screen
     * error and a silent stop.
     */
    private int PAGE_NUMBER;
    /**
     * Guards against overlapping page loads: set when a load starts, cleared when a list page is
     * shown or a later page fails, and checked by the scroll listener.
     */
    boolean loadingAvas;

    /**
     * Set by onSharedPreferenceChanged and consumed once by onResume, which then calls refresh.
     */
    private boolean needRefresh = false;

    /**
     * Sentinel returned by getIndexOf when the key is not in the array.
     */
    public static final int HIDE_AVA = -10;

    public static int clip_id = 111;
    public static int geotagged_id = 222;
    public static int my_content_id = 333;
    public static int priporocamo_id = 28;

    private int[] ava_categories_ids;
    private int[] ava_categories_sort_order;

    private DisplayImageOptions options;

    private SharedPreferences settings;
    JSONParser jsonParser;

    private ArrayList<ArrayList<JSONObject>> avaData;

    // for carousel
    private AutoScrollViewPager pager;
    private float weightAvaMainContainerPortrait = 15.f;
    private float weightAvaMainContainerLandscape = 20.f;
    private float weightAvaDetailsContainer = 30.f;

    /**
     * Reference width used by DownloadImageTask to derive the decode sample size.
     */
    private static final int imageWidth = 960;

    View myFragmentView;

    LinearLayout avaFilterDate;
    ImageView avaFilterDateIw;

    LinearLayout avaFilterPopularity;
    ImageView avaFilterPopularityIw;

    LinearLayout avaFilterMoje;
    ImageView avaFilterMojeIw;

    LinearLayout avaFilterGeo;
    ImageView avaFilterGeoIw;

    LinearLayout avaFilterSubtitled;
    ImageView avaFilterSubtitledIw;

    LinearLayout avaFilterSignLanguage;
    ImageView avaFilterSignLanguageIw;

    LinearLayout avaFilterAudioDescription;
    ImageView avaFilterAudioDescriptionIw;

    /**
     * Holds the tasks started by the latest getAva call only; each call replaces the list, so
     * cancelAsyncTask reaches just that batch.
     */
    private ArrayList<DownloadAvaTask> downloadAvaTask;

    ImagePagerAdapter imagePagerAdapter;

    public AvaFragment()
    {
    }

    /**
     * Order matters here: the mode flags, settings and userSession must be set before createUrls,
     * and cacheOnDisk before loadImageLoader, because both read those fields.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "Ava fragment onCreate()");

        if(Build.VERSION.SDK_INT < 11)
            isOldApi = true;

        isShow = true;
        isCategory = false;
        isClip = false;
        isMyContent = false;
        isGeoContent = false;

        PAGE_NUMBER = 0;

        ava_url = "";
        ava_recomm_url = "";
        SHOW_TYPE_ID = "";

        loadingAvas = true;

        isSearch = false;
        searchQ = "";

        sort = "date";
        urlFilters = "";
        isFilter = false;

        // this is need to be able to display menu
        setHasOptionsMenu(true);

        isTablet = getResources().getBoolean(R.bool.isTablet);

        // Without arguments the fragment stays in plain show mode with no category, search string
        // or show type id.
        if (getArguments() != null)
        {
            isShow = getArguments().getBoolean(ARG_IS_SHOW, true);
            isCategory = getArguments().getBoolean(ARG_IS_CATEGORY, false);
            isClip = getArguments().getBoolean(ARG_IS_CLIP, false);
            isMyContent = getArguments().getBoolean(ARG_IS_MY_CONTENT, false);
            isGeoContent = getArguments().getBoolean(ARG_IS_GEO_CONTENT, false);
            SHOW_TYPE_ID = getArguments().getString(ARG_SHOW_TYPE_ID, "");
            searchQ = getArguments().getString(ARG_SEARCH_STRING, "");

            // Only a non-empty search string enables search mode; an empty one leaves the other
            // mode flags in charge.
            if(!searchQ.equals(""))
                isSearch = true;
        }

        jsonParser = new JSONParser(getActivity());
        settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
        userSession = settings.getString("userSession", "");

        // Permission results are taken from static NavigationDrawer fields; locationPermission
        // gates getLastKnownLocation and cacheOnDisk the image loader's disk cache.
        locationPermission = NavigationDrawer.PERMISSION_LOCATION;
        cacheOnDisk = NavigationDrawer.PERMISSION_STORAGE;

        loadImageLoader();
        createUrls();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        Log.d(TAG, "onCreateView");
        myFragmentView = inflater.inflate(R.layout.ava_fragment_main, container, false);

        // Find the toolbar view inside the activity layout
        toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
        // The toolbar belongs to the host activity's layout, so it can be absent and every use is
        // guarded.
        if (toolbar != null)
        {
            toolbar.setNavigationOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Activity dn = getActivity();
                    // In search mode the navigation button closes the hosting activity instead of
                    // opening the drawer; otherwise it opens the drawer at the start edge when the
                    // activity has one.
                    if (dn == null || isSearch)
                    {
                        if (isSearch)
                            getActivity().finish();
                        return;
                    }
                    DrawerLayout mDrawerLayout = (DrawerLayout) dn.findViewById(R.id.drawer_layout);
                    if (mDrawerLayout != null)
                    {
                        mDrawerLayout.openDrawer(Gravity.START);
                    }
                }
            });

            // Search mode swaps the drawer icon for a back arrow to match the finish behaviour of
            // the click listener above.
            if (isSearch)
                toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
        }

        mProgressBar = (ProgressBar) myFragmentView.findViewById(R.id.ava_fragment_progress_bar);

        showMoreProgressBar = (ProgressBar) myFragmentView.findViewById(R.id.progressShowMore);
        // Hidden at start; showAva makes it visible only after a full page or the carousel, as a
        // hint that more can be loaded.
        showMoreProgressBar.setVisibility(View.GONE);

        avaMainContainer = (ScrollViewObservable)myFragmentView.findViewById(R.id.ava_main_container);
        avaMainContainer.setScrollViewListener(new ScrollViewListener()
        {
            @Override
            public void onScrollEnded(ScrollViewObservable scrollObservable,
                                      int x, int y, int oldx, int oldy)
            {
                // Reaching the end loads another page only if no load is running and PAGE_NUMBER
                // is at most 10. Since PAGE_NUMBER is 1 after the first page, scrolling fetches
                // pages 1 to 10, so at most 11 pages of 16 items (176) are shown; after that the
                // spinner is hidden.
                if (!loadingAvas && (PAGE_NUMBER <= 10))
                {
                    loadingAvas = true;
                    getAva();
                } else if (PAGE_NUMBER > 10) {
                    showMoreProgressBar.setVisibility(View.GONE);
                }
            }
        });

        swipeLayout = (SwipeRefreshLayout)myFragmentView.findViewById(R.id.swipe_container);

        pager = (AutoScrollViewPager)myFragmentView.findViewById(R.id.ava_carousel);

        // FILTERS
        LinearLayout avaFilters = (LinearLayout)myFragmentView.findViewById(R.id.ava_filters);
        // The filter bar is shown only outside search mode, because search URLs ignore sort and
        // filters.
        if (!isSearch)
            avaFilters.setVisibility(View.VISIBLE);

        avaFilterDate = (LinearLayout) myFragmentView.findViewById(R.id.ava_filter_date);
        avaFilterDateIw = (ImageView) myFragmentView.findViewById(R.id.ava_filter_date_iw);

        avaFilterPopularity = (LinearLayout) myFragmentView.findViewById(R.id.ava_filter_popularity);
        avaFilterPopularityIw = (ImageView) myFragmentView.findViewById(R.id.ava_filter_popularity_iw);

        avaFilterMoje = (LinearLayout) myFragmentView.findViewById(R.id.ava_filter_moje);
        avaFilterMojeIw = (ImageView) myFragmentView.findViewById(R.id.ava_filter_moje_iw);

        avaFilterGeo = (LinearLayout) myFragmentView.findViewById(R.id.ava_filter_geo);
        avaFilterGeoIw = (ImageView) myFragmentView.findViewById(R.id.ava_filter_geo_iw);

        avaFilterSubtitled = (LinearLayout) myFragmentView.findViewById(R.id.ava_filter_subtitled);
        avaFilterSubtitledIw = (ImageView) myFragmentView.findViewById(R.id.ava_filter_subtitled_iw);

        avaFilterSignLanguage = (LinearLayout) myFragmentView.findViewById(R.id.ava_filter_sign_language);
        avaFilterSignLanguageIw = (ImageView) myFragmentView.findViewById(R.id.ava_filter_sign_language_iw);

        avaFilterAudioDescription = (LinearLayout) myFragmentView.findViewById(R.id.ava_filter_audio_description);
        avaFilterAudioDescriptionIw = (ImageView) myFragmentView.findViewById(R.id.ava_filter_audio_description_iw);

        // date set on default
        avaFilterDateIw.setColorFilter(new LightingColorFilter(0xFF3B69AA, 0));

        // Each filter button sets the whole filter state (sort, urlFilters, the two mode flags and
        // isFilter) and reloads with cleared content. The date filter is the only one that sets
        // isFilter to false, which lets the carousel load again on the first page.
        avaFilterDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setColorFilter(avaFilterDateIw);

                sort = "date";
                urlFilters = "";
                isMyContent = false;
                isGeoContent = false;
                isFilter = false;
                refresh(true);
            }
        });

        avaFilterPopularity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setColorFilter(avaFilterPopularityIw);

                // The popularity filter puts an extra "&from=" parameter inside the sort value,
                // which works because createUrls appends sort right after "&sort="; the date comes
                // from TimeHelper in yyyy-MM-dd format with an offset of -7.
                sort = "popularity&from=" + TimeHelper.GetCurrentDateTime("yyyy-MM-dd", -7);
                urlFilters = "";
                isMyContent = false;
                isGeoContent = false;
                isFilter = true;
                refresh(true);
            }
        });

        avaFilterMoje.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setColorFilter(avaFilterMojeIw);

                sort = "date";
                urlFilters = "";
                // Switches to marked content, which createUrls ranks above all other modes and
                // which needs a user session.
                isMyContent = true;
                isGeoContent = false;
                isFilter = true;
                refresh(true);
            }
        });

        // The marked-content filter is hidden without a session; onSharedPreferenceChanged shows
        // or hides it again when userSession changes.
        if (userSession.equals(""))
            avaFilterMoje.setVisibility(View.GONE);

        // Switches to geolocated content; the geolocated URL uses date order and ignores
        // urlFilters and the subtitled setting.
        avaFilterGeo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setColorFilter(avaFilterGeoIw);

                sort = "date";
                urlFilters = "";
                isMyContent = false;
                isGeoContent = true;
                isFilter = true;
                refresh(true);
            }
        });

        // The subtitled, sign-language and audio-description filters keep date order and add one
        // query parameter through urlFilters, which createUrls appends to the show, clip and
        // category URLs only.
        avaFilterSubtitled.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setColorFilter(avaFilterSubtitledIw);

                sort = "date";
                urlFilters = "&subtitled=1";
                isMyContent = false;
                isGeoContent = false;
                isFilter = true;
                refresh(true);
            }
        });

        avaFilterSignLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setColorFilter(avaFilterSignLanguageIw);

                sort = "date";
                urlFilters = "&signLanguage=1";
                isMyContent = false;
                isGeoContent = false;
                isFilter = true;
                refresh(true);
            }
        });

        avaFilterAudioDescription.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setColorFilter(avaFilterAudioDescriptionIw);

                sort = "date";
                urlFilters = "&audioDescription=1";
                isMyContent = false;
                isGeoContent = false;
                isFilter = true;
                refresh(true);
            }
        });



            // First load when the view is built: at PAGE_NUMBER 0 showDialog only starts the swipe
            // spinner, and getAva fetches page 0 plus the carousel if the mode allows it.
            showDialog();
            getAva();

        // Pull-to-refresh calls refresh without clearing, so the old list stays until the first
        // new result replaces it.
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                refresh();
            }
        });
        swipeLayout.setColorScheme(android.R.color.holo_blue_dark,
                android.R.color.holo_green_dark,
                android.R.color.holo_orange_dark,
                android.R.color.holo_red_dark);

        return myFragmentView;
    }

    /**
     * Configures the shared ImageLoader instance; these options become the defaults for
     * displayImage calls that pass none, such as the one in getAvaElement.
     */
    public void loadImageLoader()
    {
        imageLoader = ImageLoader.getInstance();

        // RGB_565 bitmaps use two bytes per pixel, empty URIs show no_image, images are cached in
        // memory always and on disk only when cacheOnDisk allows, and the fade-in lasts 0 ms.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .bitmapConfig(Bitmap.Config.RGB_565)
                .showImageForEmptyUri(R.drawable.no_image)
                .cacheInMemory(true)
                .cacheOnDisk(cacheOnDisk)
                .displayer(new FadeInBitmapDisplayer(0))
                .build();

        // Create global configuration and initialize ImageLoader with this configuration
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getActivity())
                .defaultDisplayImageOptions(options)
                .build();
        imageLoader.init(config);
    }

    @Override
    public void onConfigurationChanged (Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Keeps exactly one filter icon tinted: all seven are cleared before the selected one gets the
     * colour.
     */
    private void setColorFilter(ImageView selected)
    {
        avaFilterDateIw.clearColorFilter();
        avaFilterPopularityIw.clearColorFilter();
        avaFilterMojeIw.clearColorFilter();
        avaFilterGeoIw.clearColorFilter();
        avaFilterSubtitledIw.clearColorFilter();
        avaFilterSignLanguageIw.clearColorFilter();
        avaFilterAudioDescriptionIw.clearColorFilter();

        selected.setColorFilter(new LightingColorFilter(0xFF3B69AA, 0));
    }

    private void showDialog()
    {
        // On page 0 only the swipe spinner runs; the separate progress bar appears for later
        // pages.
        if (PAGE_NUMBER != 0)
        {
            if (mProgressBar != null)
                mProgressBar.setVisibility(View.VISIBLE);
        }

        if (swipeLayout != null)    swipeLayout.setRefreshing(true);
    }

    private void hideDialog()
    {
        if (mProgressBar != null)
            mProgressBar.setVisibility(View.GONE);

        if (swipeLayout != null)
            swipeLayout.setRefreshing(false);
    }

    @Override
    public void onDestroyView ()
    {
        Log.d(TAG, "onDestroy");
        // Pairs with the registration in onResume, and cancels running downloads so their results
        // are not delivered to a destroyed view.
        settings.unregisterOnSharedPreferenceChangeListener(this);
        cancelAsyncTask();
        super.onDestroyView();
    }

    /**
     * cancel(true) makes an AsyncTask deliver to onCancelled rather than onPostExecute, so
     * cancelled downloads never reach showAva or displayError.
     */
    private void cancelAsyncTask()
    {
        for (DownloadAvaTask download : downloadAvaTask)
        {
            if (download != null && download.getStatus() != AsyncTask.Status.FINISHED)
            {
                download.cancel(true);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        Log.d(TAG, "onCreateOptionsMenu");

        //NEED to clear, else it accumulates...
        menu.clear();

        inflater.inflate(R.menu.activity_ava, menu);

        final MenuItem searchViewMenuItem = menu.findItem(R.id.menu_search);
        final SearchView mSearchView = (SearchView) searchViewMenuItem.getActionView();

        if (mSearchView != null)
        {
            mSearchView.setQueryHint("Išči po oddajah");
            mSearchView.setIconified(true);
            mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener()
            {
                @Override
                public boolean onQueryTextSubmit(String query)
                {
                    // Queries shorter than three characters only show a snackbar. Longer ones open
                    // AvaSearchActivity with the query as typed; createUrls encodes it.
                    if (query.length() < 3)
                    {
                        Snackbar.make((LinearLayout)myFragmentView.findViewById(R.id.ava_ll), getResources().getString(R.string.search_word_to_short), Snackbar.LENGTH_LONG).show();
                    } else {
                        searchViewMenuItem.collapseActionView();

                        // SEARCH!
                        Bundle b = new Bundle();
                        b.putString(ARG_SEARCH_STRING, query);
                        Intent videoView = new Intent(getActivity(), AvaSearchActivity.class);
                        videoView.putExtras(b);
                        startActivity(videoView);

                    }
                    // Collapses the search view after both short and accepted queries; returning
                    // true marks the submit as handled.
                    mSearchView.onActionViewCollapsed();
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText)
                {
                    return true; //false if you haven't handled it
                }
            });
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        final int id = item.getItemId();

        // Settings opens PreferencesActivity; changes made there come back through
        // onSharedPreferenceChanged and onResume.
        switch (id)
        {
            case R.id.menu_settings:
                Intent intent = new Intent(getActivity(), PreferencesActivity.class);
                startActivity(intent);
                return true;
            case R.id.menu_refresh:
                Log.d(TAG, "REFRESH");
                // Menu refresh behaves like pull-to-refresh: the list is kept until new results
                // arrive.
                refresh();
                return true;
            case R.id.menu_exit:
                getActivity().finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Rebuilds every URL variant from the current sort, filters, settings, session, search query
     * and location, then stores one in ava_url by mode. Every variant ends in "&pageNumber=", so
     * getAva only has to append PAGE_NUMBER. If no mode matches, ava_url keeps its previous value.
     */
    private void createUrls()
    {
        Log.d(TAG, "createUrls");
        // settings
        String sort_date = "date";
        // the settings' "only subtitled" choice, as the subtitled filter asks for it
        String subtitledOnly = settings.getBoolean("show_only_subtitled", false) ? "&subtitled=1" : "";

        // Comma-separated station list from the settings, or the built-in default list.
        String programs = getSelectedPrograms();

        // Shows and clips differ only in the clip parameter; both carry sort, page size, stations,
        // the active filter and the subtitled setting.
        String urlShow = "https://api.mediaportal.example/ava/getSearch?client_id=YOUR_CLIENT_ID" +
                "&sort=" + sort +
                "&order=desc" +
                "&mediafiles=1" +
                "&clip=show" +
                "&pageSize=" + AVAperCATEGORYdownload +
                "&source=" + programs +
                urlFilters + subtitledOnly +
                "&pageNumber=";

        String urlClip = "https://api.mediaportal.example/ava/getSearch?client_id=YOUR_CLIENT_ID" +
                "&sort=" + sort +
                "&order=desc" +
                "&mediafiles=1" +
                "&clip=clip" +
                "&pageSize=" + AVAperCATEGORYdownload +
                "&source=" + programs +
                urlFilters + subtitledOnly +
                "&pageNumber=";

        // Category variants add showTypeId from ARG_SHOW_TYPE_ID; with an empty id the parameter
        // is sent with no value.
        String urlShowCategory = "https://api.mediaportal.example/ava/getSearch?client_id=YOUR_CLIENT_ID" +
                "&sort=" + sort +
                "&order=desc" +
                "&mediafiles=1" +
                "&clip=show" +
                "&pageSize=" + AVAperCATEGORYdownload +
                "&source=" + programs +
                urlFilters + subtitledOnly +
                "&showTypeId=" + SHOW_TYPE_ID +
                "&pageNumber=";

        String urlClipCategory = "https://api.mediaportal.example/ava/getSearch?client_id=YOUR_CLIENT_ID" +
                "&sort=" + sort +
                "&order=desc" +
                "&mediafiles=1" +
                "&clip=clip" +
                "&pageSize=" + AVAperCATEGORYdownload +
                "&source=" + programs +
                urlFilters + subtitledOnly +
                "&showTypeId=" + SHOW_TYPE_ID +
                "&pageNumber=";

        // Marked recordings are fetched by session id with no sort, station or filter parameters.
        String urlMarkedContent = "https://api.mediaportal.example/ava/getMarkedRecordings?" +
                "&client_id=YOUR_CLIENT_ID" +
                "&pageSize=" + AVAperCATEGORYdownload +
                "&session_id=" + userSession +
                "&pageNumber=";

        // The query is URL-encoded with Uri.encode; search ignores sort, stations, filters and the
        // subtitled setting.
        String urlSearch = "https://api.mediaportal.example/ava/getSearch?" +
                "&client_id=YOUR_CLIENT_ID" +
                "&order=desc" +
                "&mediafiles=1" +
                "&pageSize=" + AVAperCATEGORYdownload +
                "&q=" + Uri.encode(searchQ) +
                "&pageNumber=";

        // The setting is stored as a string: default "1" gives DISTANCE_MEDIUM (20), "0" gives
        // DISTANCE_LOW (3), and an empty value becomes 2 and DISTANCE_HIGH (200). A non-numeric
        // value makes parseInt throw NumberFormatException.
        String distanceSetting = settings.getString("settings_ava_geolocation_distance2", "1");
        int distanceInt;
        if (distanceSetting != null && !distanceSetting.isEmpty())
            distanceInt = Integer.parseInt(distanceSetting);
        else
            distanceInt = 2;

        int distance = DISTANCE_HIGH;
        if (distanceInt == 0)
            distance = DISTANCE_LOW;
        else if (distanceInt == 1)
            distance = DISTANCE_MEDIUM;
        else if (distanceInt == 2)
            distance = DISTANCE_HIGH;

        // Null when location permission is off, the service is unavailable or no provider has a
        // fix; the else branch below then uses fixed coordinates.
        Location loc = getLastKnownLocation(getActivity());
        String urlGeolocatedContent = "";
        // The geolocated URL always orders by date and drops urlFilters and the subtitled setting,
        // unlike the show and clip variants.
        if (loc != null)
        {
            urlGeolocatedContent = "https://api.mediaportal.example/ava/getSearch?" +
                    "client_id=YOUR_CLIENT_ID" +
                    "&sort=" + sort_date +
                    "&mediafiles=1" +
                    "&clip=show" +
                    "&pageSize=" + AVAperCATEGORYdownload +
                    "&source=" + programs +
                    "&lat=" + loc.getLatitude() +
                    "&long=" + loc.getLongitude() +
                    "&dis=" + distance +
                    "&pageNumber=";
        } else {
            urlGeolocatedContent = "https://api.mediaportal.example/ava/getSearch?" +
                    "client_id=YOUR_CLIENT_ID" +
                    "&sort=" + sort_date +
                    "&mediafiles=1" +
                    "&clip=show" +
                    "&pageSize=" + AVAperCATEGORYdownload +
                    "&source=" + programs +
                    "&lat=46.051426300000000000&long=14.505965500000002000" +
                    "&dis=" + distance +
                    "&pageNumber=";
        }

        // Mode priority: marked content, then geolocated, then search, then show or clip with or
        // without a category; the first matching flag wins.
        if (isMyContent)
            ava_url = urlMarkedContent;
        else if (isGeoContent)
            ava_url = urlGeolocatedContent;
        else if (isSearch)
            ava_url = urlSearch;
        else if (isShow && !isCategory)
        {
            ava_url = urlShow;
            // The carousel URL is built only for the unfiltered show list; getAva repeats the
            // isFilter check before using it.
            if (!isFilter)
                ava_recomm_url = "https://api.mediaportal.example/ava/getCarousel?" +
                        "&client_id=YOUR_CLIENT_ID" +
                        "&WPId=3" +
                        "&pageSize=50" +
                        "&pageNumber=0" +
                        "&sort=date" +
                        "&order=desc";
        } else if (isClip && !isCategory)
            ava_url = urlClip;
        else if (isShow && isCategory)
            ava_url = urlShowCategory;
        else if (isClip && isCategory)
            ava_url = urlClipCategory;
    }

    /**
     * Reloads without clearing the list first.
     */
    private void refresh()
    {
        refresh(false);
    }

    /**
     * With clearContent the list and carousel disappear at once, as when a filter changes; without
     * it they stay until showAva clears them.
     */
    private void refresh(boolean clearContent)
    {
        if (clearContent)
        {
            LinearLayout container = ((LinearLayout) myFragmentView.findViewById(R.id.ava_container));
            container.removeAllViews();
            RelativeLayout carousel = (RelativeLayout)myFragmentView.findViewById(R.id.ava_carousel_wrapper);
            carousel.setVisibility(View.GONE);
        }

        showMoreProgressBar.setVisibility(View.GONE);

        // Resets paging, rebuilds the URL for the current filter and cancels the previous batch
        // before starting a new one, so results of the old query are not appended to the new list.
        PAGE_NUMBER = 0;
        createUrls();
        cancelAsyncTask();
        // Tells the next showAva call to clear the container before adding rows.
        refreshing = true;

        if (swipeLayout != null)
        {
            swipeLayout.setRefreshing(true);
        }
        showDialog();
        getAva();
    }

    /**
     * Joins the chosen TV and radio stations into one comma-separated list; before API 11, or when
     * either set has never been saved, the default list is returned.
     */
    public String getSelectedPrograms()
    {
        String programs = "slo1,slo2,slo3,tvkp,tvmb,tvmmc,ra1,val202,ars,ramb,rakp,capo,rsi,mmr";

        // getStringSet exists only from API level 11, so older devices always use the default
        // list.
        if (Build.VERSION.SDK_INT < 11)
            return programs;

        Set<String> choose_tv = settings.getStringSet("settings_ava_tv_programs", null);
        Set<String> choose_ra = settings.getStringSet("settings_ava_ra_programs", null);

        if (choose_tv == null || choose_ra == null)
            return programs;

            // Stations are added TV first, then radio, each followed by a comma, in the order the
            // sets iterate. Example: {"slo1"} and {"ra1"} give "slo1,ra1," and then "slo1,ra1"
            // after trimming.
            programs = "";

            Iterator it = choose_tv.iterator();
            while(it.hasNext())
            {
                programs += (String)it.next()+",";
            }

            it = choose_ra.iterator();
            while(it.hasNext())
            {
                programs += (String)it.next()+",";
            }

            // If both sets are empty, nothing was added and the default list is used instead of an
            // empty source parameter.
            if (programs.length() > 0)
                programs = programs.substring(0, (programs.length() - 1));
            else
                programs = "slo1,slo2,slo3,tvkp,tvmb,tvmmc,ra1,val202,ars,ramb,rakp,capo,rsi,mmr";

        return programs;
    }

    /**
     * Starts the downloads for page PAGE_NUMBER of the current mode. Each mode starts one list
     * task with an empty marker; the unfiltered show list at page 0 also starts a carousel task
     * first. Both run independently, and showAva tells them apart by the recommended flag.
     */
    private void getAva()
    {
        loadingAvas = true;

        // A new list per call means cancelAsyncTask later reaches only this batch.
        downloadAvaTask = new ArrayList<>();

        if (isMyContent) {
            downloadAvaTask.add(new DownloadAvaTask());
            downloadAvaTask.get((downloadAvaTask.size() - 1)).execute(new String[]{ava_url + PAGE_NUMBER, ""});
        } else if (isGeoContent) {
            downloadAvaTask.add(new DownloadAvaTask());
            downloadAvaTask.get((downloadAvaTask.size() - 1)).execute(new String[]{ava_url + PAGE_NUMBER, ""});
        } else if (isSearch) {
            downloadAvaTask.add(new DownloadAvaTask());
            downloadAvaTask.get((downloadAvaTask.size() - 1)).execute(new String[]{ava_url + PAGE_NUMBER, ""});
        } else if (isShow && !isCategory) {

            // The carousel is requested once, on page 0 of the unfiltered show list, and never on
            // later pages.
            if (PAGE_NUMBER == 0 && !isFilter)
            {
                downloadAvaTask.add(new DownloadAvaTask());
                downloadAvaTask.get((downloadAvaTask.size() - 1)).execute(new String[]{ava_recomm_url, ARG_RECOMMENDED});
            }

            downloadAvaTask.add(new DownloadAvaTask());
            downloadAvaTask.get((downloadAvaTask.size() - 1)).execute(new String[]{ava_url + PAGE_NUMBER, ""});
        } else if (isClip && !isCategory) {
            downloadAvaTask.add(new DownloadAvaTask());
            downloadAvaTask.get((downloadAvaTask.size() - 1)).execute(new String[]{ava_url + PAGE_NUMBER, ""});
        } else if (isShow && isCategory) {
            downloadAvaTask.add(new DownloadAvaTask());
            downloadAvaTask.get((downloadAvaTask.size() - 1)).execute(new String[]{ava_url + PAGE_NUMBER, ""});
        } else if (isClip && isCategory) {
            downloadAvaTask.add(new DownloadAvaTask());
            downloadAvaTask.get((downloadAvaTask.size() - 1)).execute(new String[]{ava_url + PAGE_NUMBER, ""});
        }

        // hidden webview loads the tracking pixel
        if (PAGE_NUMBER == 0) {
            Log.d(TAG, "hidden webview: " + "https://archive.mediaportal.example/arhiv?_=pixel&utc_source=android");
            // On the first page only, a hidden WebView loads a fixed URL with JavaScript on;
            // returning false from shouldOverrideUrlLoading keeps any redirects inside that
            // WebView instead of opening a browser.
            WebView myWebView = (WebView) myFragmentView.findViewById(R.id.webViewAva);
            myWebView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    return false;
                }
            });
            WebSettings webSettings = myWebView.getSettings();
            webSettings.setJavaScriptEnabled(true);

            myWebView.loadUrl("https://archive.mediaportal.example/arhiv?_=pixel&utc_source=android");
        }
    }

    // recommended == for slider
    private void showAva(final ArrayList<Ava> result, boolean recommended)
    {
        // After page 9 the show-more spinner is hidden up front; the end of this method can still
        // make it visible again.
        if (PAGE_NUMBER > 9)
        {
            showMoreProgressBar.setVisibility(View.GONE);
        }
        // An empty page 0 replaces the screen with an error and leaves loadingAvas set, so
        // scrolling cannot start more loads; an empty later page just clears loadingAvas.
        if (result == null || result.size() == 0)
        {
            // there is no more data to download
            Log.e(TAG, "showAva. No result..., page " + PAGE_NUMBER);
            hideDialog();
            if (PAGE_NUMBER == 0)
            {
                if (isSearch)
                    this.displayError(getResources().getString(R.string.ava_error_search_download), getResources().getString(R.string.ava_error_download_retry), false);
                else
                    this.displayError(getResources().getString(R.string.news_error_download), getResources().getString(R.string.news_error_download_retry));
            }
            else
                loadingAvas = false;

            return;
        }

        // The search heading is set once, when the first page of results arrives.
        if (isSearch && PAGE_NUMBER == 0)
        {
            TextView searchText = (TextView) myFragmentView.findViewById(R.id.ava_search_title);
            searchText.setText(getResources().getString(R.string.search_category_name) + searchQ);
            searchText.setVisibility(View.VISIBLE);
        }

        LinearLayout container = ((LinearLayout) myFragmentView.findViewById(R.id.ava_container));

        // The first result after a refresh, list or carousel, clears the old rows and resets the
        // flag, so later pages append.
        if (refreshing)
        {
            refreshing = false;
            container.removeAllViews();
        }

        // One vertical wrapper per page holds that page's grid rows and is appended to the
        // container in a single step.
        LinearLayout aL = new LinearLayout(getActivity());
        LinearLayout.LayoutParams lenP_fil = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        aL.setLayoutParams(lenP_fil);
        aL.setOrientation(LinearLayout.VERTICAL);

        int i = 0;

        LinearLayout newRowTablet = null;
        LinearLayout newRowPhone = null;

        // RECOMMENDED
        if (recommended)
        {
            // Carousel results go to a new pager adapter instead of the grid; the pager scrolls on
            // its own every 3000 ms, with slides animated at 5 times the normal scroll duration.
            RelativeLayout carousel = (RelativeLayout)myFragmentView.findViewById(R.id.ava_carousel_wrapper);
            carousel.setVisibility(View.VISIBLE);

            pager.setVisibility(View.VISIBLE);

            imagePagerAdapter = new ImagePagerAdapter(result);
            pager.setAdapter(imagePagerAdapter);
            pager.setInterval(3000);
            pager.setScrollDurationFactor(5.0);
            pager.startAutoScroll();

            CirclePageIndicator indicator = (CirclePageIndicator)myFragmentView.findViewById(R.id.ava_carousel_indicator);
            indicator.setVisibility(View.VISIBLE);
            indicator.setViewPager(pager);

        } else {
            // Items fill rows of four on tablets and two on phones: a new row is inflated when the
            // index is a multiple of the row width, and later items take the next cell. Example on
            // a phone with 5 items: rows start at 0, 2 and 4, so the third row has only its first
            // cell filled.
            for (final Ava oneAvaOneElement : result)
            {
                LinearLayout newElement = null;
                if (isTablet)
                {
                    int itemIndex = (i % 4);
                    if (itemIndex == 0)
                    {
                        newRowTablet = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.ava_list_tablet, null);
                        newElement = (LinearLayout) newRowTablet.findViewById(R.id.ava_list_item1);
                    } else if (itemIndex == 1) {
                        newElement = (LinearLayout) newRowTablet.findViewById(R.id.ava_list_item2);
                    } else if (itemIndex == 2) {
                        newElement = (LinearLayout) newRowTablet.findViewById(R.id.ava_list_item3);
                    } else {
                        newElement = (LinearLayout) newRowTablet.findViewById(R.id.ava_list_item4);
                    }
                } else {
                    if ((i % 2) == 0)
                    {
                        newRowPhone = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.ava_list, null);
                        newElement = (LinearLayout) newRowPhone.findViewById(R.id.ava_list_item1);
                    } else {
                        newElement = (LinearLayout) newRowPhone.findViewById(R.id.ava_list_item2);
                    }
                }
                newElement.addView(getAvaElement(oneAvaOneElement, i));

                newElement.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {

                        Bundle b = new Bundle();
                        b.putSerializable("ava", oneAvaOneElement);
                        b.putInt("ava_id", oneAvaOneElement.getId());
                        // The detail screen is told whether the item came from marked content.
                        b.putBoolean("markedRecording", isMyContent);

                        Intent videoView = new Intent(getActivity(), AvaDetailsActivity.class);
                        videoView.putExtras(b);
                        startActivity(videoView);
                    }
                });

                // A row is added to the page wrapper when its first cell is placed; later cells
                // fill the row that is already attached.
                if ((isTablet) && (i % 4 == 0))
                {
                    aL.addView(newRowTablet);
                }

                if ((!isTablet) && (i % 2 == 0))
                {
                    aL.addView(newRowPhone);
                }
                i++;
            }

            container.addView(aL);
        }

        hideDialog();
        // The carousel is not a list page, so only list pages advance the page number and end
        // the load (the first page may still be on its way when the carousel arrives).
        if (!recommended) {
            PAGE_NUMBER++;
            loadingAvas = false;
        }

        // The show-more spinner stays visible after the carousel or a full list page, and is
        // hidden after a short one. Example: a page of 10 items with a page size of 16 is taken as
        // the last page.
        if (i < AVAperCATEGORYdownload && !recommended)
            showMoreProgressBar.setVisibility(View.GONE);
        else
            showMoreProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Shortcut that shows the error without a retry button.
     */
    private void displayError(String title, String buttonText)
    {
        displayError(title, buttonText, false);
    }

    /**
     * Replaces the whole list and hides the carousel with a single error view; with showRetry the
     * button reloads with cleared content.
     */
    private void displayError(String title, String buttonText, boolean showRetry)
    {
        showMoreProgressBar.setVisibility(View.GONE);
        hideDialog();

        LinearLayout container = ((LinearLayout) myFragmentView.findViewById(R.id.ava_container));
        container.removeAllViews();
        RelativeLayout carousel = (RelativeLayout)myFragmentView.findViewById(R.id.ava_carousel_wrapper);
        carousel.setVisibility(View.GONE);

        LinearLayout errorNotification = (LinearLayout) LayoutInflater.from(getActivity()).inflate(R.layout.ava_error, null);

        TextView errorTitle = (TextView)errorNotification.findViewById(R.id.ava_error_title);
        errorTitle.setText(title);

        Button btn = (Button)errorNotification.findViewById(R.id.ava_error_button);
        if (showRetry)
        {
            btn.setText(buttonText);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    refresh(true);
                }
            });
        } else {
            // INVISIBLE rather than GONE keeps the button's space in the error layout.
            btn.setVisibility(View.INVISIBLE);
        }

        container.addView(errorNotification);
    }


    /**
     * Builds one grid cell from an Ava: time, title, upper-cased category in its category colour,
     * geoblock marker, duration, station icon and thumbnail. The index parameter is not read in
     * this method.
     */
    private RelativeLayout getAvaElement(Ava ava, int i)
    {
        String title = ava.getTitle();
        String thumbnail = ava.getThumbnail();
        String time = ava.getBroadcastDatePretty();
        String category = ava.getShowTypeTitle();
        String station = ava.getSource();
        boolean geoblock = ava.getGeoblocked();
        int color = getResources().getColor(R.color.ava_category_color);
        int category_id = ava.getShowTypeId();
        // Each show type id listed here gets its own colour; any other id keeps the default
        // category colour.
        switch (category_id)
        {
            case 30: color = getResources().getColor(R.color.ava_category_color_cat4); break;
            case 31: color = getResources().getColor(R.color.ava_category_color_cat7); break;
            case 32: color = getResources().getColor(R.color.ava_category_color_cat6); break;
            case 33: color = getResources().getColor(R.color.ava_category_color_cat3); break;
            case 34: color = getResources().getColor(R.color.ava_category_color_cat1); break;
            case 35: color = getResources().getColor(R.color.ava_category_color_cat2); break;
            case 36: color = getResources().getColor(R.color.ava_category_color_cat5); break;
            case 15890838: color = getResources().getColor(R.color.ava_category_color_cat8); break;
            case 15890840: color = getResources().getColor(R.color.ava_category_color_cat9); break;
            case 15890841: color = getResources().getColor(R.color.ava_category_color_cat10); break;
        }
        int durationSeconds = ava.getDuration();

        RelativeLayout newElement = (RelativeLayout)LayoutInflater.from(getActivity()).inflate(R.layout.ava_list_element, null);

        TextView newElementTime = ((TextView)newElement.findViewById(R.id.ava_time));
        newElementTime.setVisibility(View.VISIBLE);
        newElementTime.setText(time);

        ((TextView)newElement.findViewById(R.id.ava_title)).setText(title);

        TextView avaCategory = (TextView)newElement.findViewById(R.id.ava_category);
        avaCategory.setText(category.toUpperCase());
        avaCategory.setTextColor(color);

        ImageView imageView = ((ImageView)newElement.findViewById(R.id.ava_icon));
        // The tag is set to the original thumbnail URL before an empty one is replaced below;
        // DownloadImageTask reads this tag as the URL.
        imageView.setTag(thumbnail);

        ImageView geoblockImage = ((ImageView) newElement.findViewById(R.id.ava_icon_geoblocked));
        if (geoblock)
        {
            geoblockImage.setVisibility(View.VISIBLE);
        }

        TextView avaIconTime = (TextView)newElement.findViewById(R.id.ava_icon_time);
        // Duration in seconds is formatted by TimeHelper.secondsToDigit.
        avaIconTime.setText(TimeHelper.secondsToDigit(durationSeconds));

        ImageView avaStation = (ImageView) newElement.findViewById(R.id.ava_icon_station);
        avaStation.setImageResource( getStationImageResource(station));

        if (thumbnail.equals("")) {
            thumbnail = "drawable://2131231404";
        }

        // No options are passed, so the defaults set in loadImageLoader apply.
        imageLoader.displayImage(thumbnail, imageView);

        return newElement;
    }

    /**
     * Matches the station code case-insensitively by upper-casing it; any unknown code gets the
     * empty station icon.
     */
    public static int getStationImageResource(String station)
    {
        int imageResource = R.drawable.icon_station_empty;

        if (station.toUpperCase().equals("SLO1"))
            imageResource = R.drawable.icon_tv_slo1;
        else if (station.toUpperCase().equals("SLO2"))
            imageResource = R.drawable.icon_tv_slo2;
        else if (station.toUpperCase().equals("SLO3"))
            imageResource = R.drawable.icon_tv_slo3;
        else if (station.toUpperCase().equals("TVKP"))
            imageResource = R.drawable.icon_tv_koper;
        else if (station.toUpperCase().equals("TVMB"))
            imageResource = R.drawable.icon_tv_maribor;
        else if (station.toUpperCase().equals("MMCTV"))
            imageResource = R.drawable.icon_tv_mmc;
        else if (station.toUpperCase().equals("RA1"))
            imageResource = R.drawable.icon_ra_prvi;
        else if (station.toUpperCase().equals("VAL202"))
            imageResource = R.drawable.icon_ra_val202;
        else if (station.toUpperCase().equals("ARS"))
            imageResource = R.drawable.icon_ra_ars;
        else if (station.toUpperCase().equals("RAMB"))
            imageResource = R.drawable.icon_ra_maribor;
        else if (station.toUpperCase().equals("RAKP"))
            imageResource = R.drawable.icon_ra_koper;
        else if (station.toUpperCase().equals("CAPO"))
            imageResource = R.drawable.icon_ra_capodistria;
        else if (station.toUpperCase().equals("RSI"))
            imageResource = R.drawable.icon_ra_si;
        else if (station.toUpperCase().equals("MMR"))
            imageResource = R.drawable.icon_ra_mmr;

        return imageResource;
    }

    /**
     * Linear search returning the index of the first match, or HIDE_AVA (-10) when there is none.
     * Example: key 5 in {3, 5, 5} gives 1; key 7, or an empty array, gives -10.
     */
    public static int getIndexOf(int key, int[] array)
    {
        int index = HIDE_AVA;
        int i = 0;
        while (i < array.length)
        {
            if (array[i] == key)
            {
                return i;
            } else {
                i++;
            }
        }
        return index;
    }

    /**
     * Registers the preference listener, then runs at most one refresh for any relevant setting
     * changes collected since the flag was last cleared.
     */
    @Override
    public void onResume()
    {
        Log.d(TAG, "onResume");
        super.onResume();

        getActivity().setProgressBarIndeterminateVisibility(false);
        settings.registerOnSharedPreferenceChangeListener(this);

        if (needRefresh)
        {
            needRefresh = false;
            refresh();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Feeds the carousel one page per Ava, each showing the big thumbnail, title and carousel
     * date; tapping opens the detail screen.
     */
    private class ImagePagerAdapter extends PagerAdapter {

        private ArrayList<Ava> avaElements;
        private LayoutInflater inflater;

        /**
         * The inflater stays null if the fragment has no activity when the adapter is created.
         */
        ImagePagerAdapter(ArrayList<Ava> ava_elements)
        {
            this.avaElements = ava_elements;
            if (getActivity() == null)
                return;

            inflater = getActivity().getLayoutInflater();
        }

        /**
         * Removes the page view that instantiateItem added and returned.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }

        @Override
        public int getCount() {
            return avaElements.size();
        }

        /**
         * Each page is built here and added at index 0; the returned object is the page view
         * itself, which isViewFromObject relies on.
         */
        @Override
        public Object instantiateItem(ViewGroup view, final int position) {
            // This is where we instantiate each photo view in the pager
            View imageLayout = inflater.inflate(R.layout.carousel_view_text, null);
            final ImageView imageView = (ImageView) imageLayout.findViewById(R.id.ava_carousel_image);
            // The carousel image tag holds the position as an Integer, unlike the String URL tag
            // in the grid cells.
            imageView.setTag(Integer.valueOf(position));
            final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.loading_bar);

            TextView carouselTitle = (TextView) imageLayout.findViewById(R.id.ava_headline_title);
            carouselTitle.setText(avaElements.get(position).getTitle());

            TextView carouselDate = (TextView) imageLayout.findViewById(R.id.ava_headline_date);
            carouselDate.setText(avaElements.get(position).getBroadcastDatePrettyCarousel());

            // Carousel clicks pass the item and its id, but no markedRecording flag.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle b = new Bundle();
                    b.putSerializable("ava", avaElements.get(position));
                    b.putInt("ava_id", avaElements.get(position).getId());
                    Intent videoView = new Intent(getActivity(), AvaDetailsActivity.class);
                    videoView.putExtras(b);
                    startActivity(videoView);
                }
            });

            String url = avaElements.get(position).getThumbnailBig();

            // The spinner is visible while loading; a failure shows a stock delete icon, and
            // success starts a fade-in.
            imageLoader.displayImage(url , imageView, options, new ImageLoadingListener() {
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
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // The image can arrive after the fragment is detached; without an activity the
                    // animation cannot be loaded, so the callback stops here.
                    if (getActivity() == null)
                        return;

                    spinner.setVisibility(View.GONE);
                    Animation fadeInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in);
                    imageView.setAnimation(fadeInAnimation);
                    fadeInAnimation.start();
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                }
            });

            ((ViewPager) view).addView(imageLayout, 0);
            return imageLayout;
        }

        /**
         * Identity check by equals, since instantiateItem returns the page view as its key.
         */
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        /**
         * No state is saved, so the carousel is rebuilt from a new download rather than restored.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void startUpdate(ViewGroup container) {
        }

        @Override
        public void finishUpdate(ViewGroup container) {
        }

    }

    /**
     * Downloads and parses one page in the background; params are the URL and a marker that is
     * ARG_RECOMMENDED for the carousel and empty otherwise.
     */
    private class DownloadAvaTask extends AsyncTask<String, Void, ArrayList<Ava>>
    {
        /**
         * Set in doInBackground from the marker and read in onPostExecute to route the result to
         * the carousel.
         */
        boolean recomm = false;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            Log.d(TAG, "DownloadAvaTask START");
        }

        @Override
        protected ArrayList<Ava> doInBackground(String... urlON)
        {
            Log.d(TAG, "URL: " + urlON[0]);

            // Fetching and parsing both run on the background thread; the parser's result can be
            // null, empty, or a list whose first element is null, and onPostExecute handles each
            // case.
            JSONObject json = jsonParser.getJSONfromURL(urlON[0]);
            ArrayList<Ava> result = jsonParser.parseJSONava(json);

            // The null check lets a missing marker count as a list download.
            if (urlON[1] != null)
                if (urlON[1].equals(ARG_RECOMMENDED))
                    recomm = true;

            return result;
        }

        /**
         * Chooses between display and error from the result shape; page 0 failures replace the
         * screen, later failures only clear loadingAvas so scrolling can try again. PAGE_NUMBER is
         * read when the result arrives, so a failed carousel download before page 0 is shown
         * counts as a first-page failure.
         */
        @Override
        protected void onPostExecute(ArrayList<Ava> result)
        {
            if(result != null)
            {
                Log.d(TAG, "result NI null");
                if (result.size() > 0)
                {
                    // there is error on downloading or parsing error, hide show more button
                    if (result.get(0) == null)
                    {
                        Log.e(TAG, "DownloadAvaTask onPostExecute1. No result...");
                        hideDialog();
                        if (PAGE_NUMBER == 0)
                            displayError(getResources().getString(R.string.ava_error_download), getResources().getString(R.string.ava_error_download_retry), true);
                        else
                            loadingAvas = false;
                    } else {
                        // Only a non-empty list with a non-null first element reaches showAva.
                        showAva(result, recomm);
                    }
                } else {
                    // An empty list means nothing matched: page 0 shows a no-results or search
                    // message without retry.
                    Log.e(TAG, "DownloadAvaTask onPostExecute2. No result...");
                    hideDialog();
                    if (PAGE_NUMBER == 0)
                    {
                        if (isSearch)
                            displayError(getResources().getString(R.string.ava_error_search_download), getResources().getString(R.string.ava_error_download_retry), false);
                        else
                            displayError(getResources().getString(R.string.ava_error_download_no_shows), getResources().getString(R.string.ava_error_download_retry), false);
                    }
                    else
                        loadingAvas = false;
                }

            } else {
                // A null result is treated like a download error and offers a retry on page 0.
                Log.e(TAG, "DownloadAvaTask onPostExecute2. Result je null...");
                hideDialog();
                if (PAGE_NUMBER == 0)
                    displayError(getResources().getString(R.string.ava_error_download), getResources().getString(R.string.ava_error_download_retry), true);
                else
                    loadingAvas = false;
            }
        }
    }

    /**
     * Loads one image view: the URL is the view's String tag, the bitmap is decoded in the
     * background and set on the UI thread if decoding worked.
     */
    public class DownloadImageTask extends AsyncTask<ImageView, Void, Bitmap>
    {
        ImageView imageViewM = null;  // imageView

        @Override
        protected Bitmap doInBackground(ImageView... imageViews) {
            this.imageViewM = imageViews[0];

            // Expects the tag to be a String URL, as getAvaElement sets it.
            return download_Image((String)imageViewM.getTag());
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Both the bitmap and the target view must be present before the image is set.
            if ((result != null) && (imageViewM != null))
            {
                imageViewM.setImageBitmap(result);
            }
        }

        private Bitmap download_Image(String url)
        {
            Bitmap bm = null;
            try
            {
                URL aURL = new URL(url);
                InputStream is = aURL.openStream();

                // Integer division of imageWidth (960) by 135 dp in pixels gives the sample size.
                // Example: density 2.0 gives 270 px and a scale of 3; density 1.0 gives 135 px and
                // a scale of 7.
                int scale = imageWidth/dpToPx(135);

                Log.d(TAG, "scale: " + scale);

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = scale;

                bm = BitmapFactory.decodeStream(is, null, options);
                is.close();
            }
            catch (Exception e)
            {
                // Any failure to open, read or decode is logged and yields null, and onPostExecute
                // then leaves the view unchanged.
                Log.e("Error", e.getMessage());
                e.printStackTrace();
            }

            return bm;
        }


    }

    /**
     * Station, subtitled and distance changes only set needRefresh so the reload waits for
     * onResume; userSession changes update the marked-content filter at once.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs,
                                          String key) {
        Log.d(TAG, "shared changed ROK key: " + key);

        if (key.equals("settings_ava_tv_programs") ||
                (key.equals("settings_ava_ra_programs")) ||
                (key.equals("show_only_subtitled")) ||
                (key.equals("settings_ava_geolocation_distance2")))
        {
            needRefresh = true;
        } else if (key.equals("userSession"))
        {
            // The session is re-read from the preferences rather than taken from the callback
            // arguments.
            userSession = settings.getString("userSession", "");
            // Logging out while viewing marked content switches the state back to the date filter
            // and schedules a refresh, since marked content needs a session; urlFilters is already
            // empty in that mode.
            if (userSession.equals("") && isMyContent)
            {
                avaFilterDateIw.clearColorFilter();
                avaFilterPopularityIw.clearColorFilter();
                avaFilterMojeIw.clearColorFilter();
                avaFilterGeoIw.clearColorFilter();
                avaFilterDateIw.setColorFilter(new LightingColorFilter(0xFF3B69AA, 0));

                avaFilterMoje.setVisibility(View.GONE);

                sort = "date";
                isMyContent = false;
                isGeoContent = false;
                isFilter = false;
                needRefresh = true;
            } else if (userSession.equals("") && !isMyContent) {
                avaFilterMoje.setVisibility(View.GONE);
            } else {
                avaFilterMoje.setVisibility(View.VISIBLE);
            }
        }
    }

    // converts dp to pixels
    private int dpToPx(int dp) {
        // Adding 0.5 before the int cast rounds to the nearest pixel. Example: 135 dp at density
        // 1.5 gives 202.5 + 0.5 = 203.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }

    // Orientation. 1 == Portrait, 2 == Landscape, 3 == Square
    private int getScreenOrientation()
    {
        // Compares the default display's width and height: equal gives 3, taller gives 1, wider
        // gives 2.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        int orientation = 1;

        if(display.getWidth() == display.getHeight())           // Square
            orientation = 3;

        else if(display.getWidth() < display.getHeight())       // Portrait
            orientation = 1;

        else                                                   // Landscape
            orientation = 2;

        return orientation;
    }


    /**
     * Returns the last known fix from any enabled provider, or null when the permission flag is
     * off, the location service cannot be obtained, or no provider has a fix.
     */
    public Location getLastKnownLocation(Context context)
    {
        Log.d(TAG, "getLastKnownLocation");
        if (!locationPermission)
            return null;

        LocationManager locationManager = null;
        try{
            locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        }catch(Exception e){
            Log.e(TAG, "getLocation exception: " + e.getMessage());
            return null;
        }

        // getProviders(true) lists only enabled providers; the best provider found for coarse
        // accuracy is only logged.
        List<String> providers = locationManager.getProviders(true);
        Location bestLocation = null;
        if (providers != null)
        {
                Criteria c = new Criteria();
                c.setAccuracy(Criteria.ACCURACY_COARSE);
                String best = locationManager.getBestProvider(c, false);
                Log.d(TAG, "best provider: " + best);

                // Providers are tried from last to first and the first non-null fix wins. Example:
                // with providers A, B and C, C is asked first, then B, then A.
                for (int i = providers.size() - 1; i >= 0; i--) {
                    bestLocation = locationManager.getLastKnownLocation(providers.get(i));
                    if (bestLocation != null) break;
                }
        }
        return bestLocation;
    }
}
