/*
 * Runs the app's main screen: a drawer of menu groups and children that puts one of forty
 * fragments, all created up front, into the content frame, plus drawer-header widgets for weather,
 * the signed-in user and the radio program now playing. A menu click sets fragmentId and fills a
 * Bundle, then openFragment adds, shows or replaces the fragment at that slot; fragments and
 * fragmentTAGS stay parallel by index. onCreate builds the layout and menu, picks the start slot
 * from settings or an incoming URI, requests permissions and starts background tasks for login,
 * the dynamic menu and the paired-TV check. Preference changes, location fixes and replies from
 * the bound radio service all feed back into the drawer header.
 */
package si.elsaza.rtv;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.messaging.FirebaseMessaging;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import si.elsaza.rtv.adapters.DrawerExpandableListAdapter;
import si.elsaza.rtv.adapters.DrawerExpandedMenuModel;
import si.elsaza.rtv.horoscope.HoroscopeFragment;
import si.elsaza.rtv.objects.DynamicMenu;
import si.elsaza.rtv.util.EPG;
import si.elsaza.rtv.util.JSONParser;
import si.elsaza.rtv.util.Numbers;
import si.elsaza.rtv.util.TimeHelper;

/**
 * Acts as its own preference listener for the user and login keys, as the receiver of permission
 * results for MY_PERMISSIONS_REQUEST, and as the ServiceConnection for the radio player service.
 */
public class NavigationDrawer extends AppCompatActivity implements SharedPreferences.OnSharedPreferenceChangeListener, ActivityCompat.OnRequestPermissionsResultCallback, ServiceConnection {

    final String TAG = "NavigationDrawer";
    /**
     * Non-null only while the splash is up; removeSplashScreen sets it back to null, and
     * onConfigurationChanged treats non-null as "splash showing" and reloads its layout.
     */
    public Dialog mSplashDialog;
    private int SPLASH_SCREEN_TIME = 3000; // time to display the splash screen in ms
    Toolbar toolbar;


    // fragments params
    int fragmentId;
    /**
     * Index i here is the tag of fragments[i] in the FragmentManager; openFragment, onBackPressed
     * and the click forwarders look a slot up by this tag, so both arrays must keep the same
     * length and order.
     */
    String[] fragmentTAGS;
    /**
     * Forty instances created once in onCreate, indexed by the slot number held in fragmentId.
     * Each slot reuses the same instance every time it opens, and openFragment sets its arguments
     * only on the add paths.
     */
    Fragment[] fragments;

    // isHbbTvActive async task
    isHbbTvActive isHbbTvActiveTask;
    /**
     * Kept so that cancelAsyncTask and a change to the login keys can cancel a run that is still
     * in progress.
     */
    private UserLoginTask userLoginTask;
    private DynamicMenuTask dynamicMenuTask;

    //settings
    SharedPreferences settings;
    /**
     * Replaced by a new helper each time checkEPGstatus runs.
     */
    EPG epg;
    JSONParser parser;

    //tablet
    private boolean isTablet = false;
    private boolean isTablet7 = false;
    private float weightNewsMainContainerPortrait = 15;
    private float weightNewsMainContainerPortrait7 = 20;
    private float weightNewsMainContainerLandscape = 15;
    private float weightNewsDetailsContainer = 30;
    NestedScrollView newsDetailsContainer;

    //drawer
    public NavigationView navigationView;
    /**
     * Adapter over listDataHeader and listDataChild; every change to a selection flag below is
     * followed by notifyDataSetChanged so the drawer redraws.
     */
    DrawerExpandableListAdapter mMenuAdapter;
    ExpandableListView expandableList;
    /**
     * Top-level groups in drawer order. DownloadImageTask inserts dynamic entries at index 0, so
     * group positions shift after start-up; listDataChild is keyed by the model objects and is not
     * affected.
     */
    List<DrawerExpandedMenuModel> listDataHeader;
    /**
     * Children per group, keyed by the header object itself; a header with no entry has no
     * children, and every loop checks containsKey before reading.
     */
    HashMap<DrawerExpandedMenuModel, List<DrawerExpandedMenuModel>> listDataChild;
    /**
     * Null until DynamicMenuTask parses the menu JSON, then sorted by weight; handleDynamicMenu
     * searches it by entry id.
     */
    ArrayList<DynamicMenu> dynamicMenuList;
    private final int dynamicMenuSize = 5;
    /**
     * Position of the group expanded last, or -1 before any expansion; onGroupExpand collapses it
     * when a different group opens.
     */
    int lastExpandedPosition = -1;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;

    FrameLayout contentFrame;

    //weather vars
    private String weatherTemp;
    private String weatherDrawable;
    private String weatherLocation;
    private Drawable weatherIcon;
    /**
     * Base query; getWeather and the location listener append the coordinates as &long= and &lat=.
     */
    public String weatherUrl = "https://api.broadcaster.example/weather/getObservation?client_id=YOUR_CLIENT_ID&dis=20";
    /**
     * Shared by getLastKnownLocation, getLocation, the 30 s timeout and onPause, which all reach
     * the current manager through this field.
     */
    private LocationManager lm;
    private LocationListener locationListener;

    //permissions
    public static boolean PERMISSION_LOCATION = false;
    /**
     * Static, so every instance and any other class read the same values. onCreate sets them from
     * checkSelfPermission, and onRequestPermissionsResult overwrites them with the request's
     * result.
     */
    public static boolean PERMISSION_PHONE = false;
    public static boolean PERMISSION_STORAGE = false;
    public static boolean PERMISSION_FINE_LOCATION = false; // NOT USED
    /**
     * Request code for the one permission request made in onCreate; onRequestPermissionsResult
     * acts only on this code and hands any other code to the superclass.
     */
    public static final int MY_PERMISSIONS_REQUEST = 318;


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d(TAG, "onRequestPermissionsResult");
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST: {
                // Each of the three permissions starts as GRANTED and is then overwritten from the
                // result arrays, so a permission missing from the arrays counts as granted.
                // Example: arrays holding only coarse location with DENIED give location false,
                // storage true, phone true.
                Map<String, Integer> perms = new HashMap<String, Integer>();
                perms.put(Manifest.permission.ACCESS_COARSE_LOCATION, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
                perms.put(Manifest.permission.READ_PHONE_STATE, PackageManager.PERMISSION_GRANTED);
                for (int i = 0; i < permissions.length; i++) {
                    Log.d(TAG, "permissions: " + permissions[i]);
                    Log.d(TAG, "grantResults: " + grantResults[i]);
                    perms.put(permissions[i], grantResults[i]);
                }
                if (perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    PERMISSION_STORAGE = true;
                } else {
                    PERMISSION_STORAGE = false;
                }
                if (perms.get(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    Log.d(TAG, "permissions location granted");
                    PERMISSION_LOCATION = true;
                    // The location flag is set before getWeather runs, because
                    // getLastKnownLocation returns null while the flag is false.
                    getWeather();
                } else {
                    PERMISSION_LOCATION = false;
                }
                if (perms.get(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    PERMISSION_PHONE = true;
                } else {
                    PERMISSION_PHONE = false;
                }

            }
            break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The flag exists only from Lollipop on, hence the version check. It is added before
        // super.onCreate and setContentView build the window.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        }
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        fragmentId = -1; // null

        //settings
        settings = PreferenceManager.getDefaultSharedPreferences(this);
        parser = new JSONParser(this);
        ImageLoader imageLoaderInstance = ImageLoader.getInstance();

        //subscribe to news notifications
        if (settings.getBoolean("settings_alerts_news", true)) {
            // The news topic subscription follows the alerts setting, which defaults to on, and is
            // applied again on every create, so turning the setting off takes effect on the next
            // launch.
            Log.d(TAG, "FirebaseMessaging subscribeToTopic news");
            FirebaseMessaging.getInstance().subscribeToTopic("news");
        } else {
            Log.d(TAG, "FirebaseMessaging unsubscribeFromTopic news");
            FirebaseMessaging.getInstance().unsubscribeFromTopic("news");
        }
        //-------------------------------------------------- SETUP LAYOUT ----------------------------------------------------------------
        setContentView(R.layout.drawer_main);    // setup main container layout

        //setup toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // setSupportActionBar must come before getSupportActionBar; a failure in the block below
        // is only logged, and the toolbar keeps its default title.
        setSupportActionBar(toolbar);
        try {
            toolbar.setNavigationIcon(R.drawable.ic_drawer_mmc);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        } catch (Exception ignored) {
            Log.e(TAG, "getSupportActionBar() is null");
        }

        // create fragments
        fragments = new Fragment[]{
                new NewsFragment(), //0
                new TvFragment(),   //1
                new RadioFragment(), //2
                new AvaFragment(), //3

                new NewsFragment(), //4
                new NewsFragment(),
                new NewsFragment(),
                new NewsFragment(),
                new NewsFragment(),
                new NewsFragment(), //9

                new NewsFragment(), //10 - dynamic
                new NewsFragment(),
                new NewsFragment(),
                new NewsFragment(),
                new NewsFragment(), //14 - dynamic
                new WebFragment(), //15 - dynamic web
                new WebFragment(),
                new WebFragment(),
                new WebFragment(),
                new WebFragment(), //19 - dynamic web

                new AvaFragment(), //20
                new AvaFragment(), //21
                new AvaFragment(),
                new AvaFragment(),
                new AvaFragment(),
                new AvaFragment(),
                new AvaFragment(),
                new AvaFragment(),
                new AvaFragment(),
                new AvaFragment(),
                new AvaFragment(), //30

                new AvaFragment(), //31
                new AvaFragment(),
                new AvaFragment(),
                new AvaFragment(),
                new AvaFragment(),
                new AvaFragment(),
                new AvaFragment(),
                new AvaFragment(), //38
                new HoroscopeFragment() //39
        };

        // setup fragment tags
        fragmentTAGS = new String[]{
                "novice",           //0
                "tv",               //1
                "ra",               //2
                "arhiv_show",       //3
                "novice_cat1",      //4
                "novice_cat2",      //5
                "novice_cat3",      //6
                "novice_cat4",      //7
                "novice_cat5",      //8
                "novice_cat6",      //9
                "novice_dynamic0",  //10- dynamic
                "novice_dynamic1",  //11- dynamic
                "novice_dynamic2",  //12- dynamic
                "novice_dynamic3",  //13- dynamic
                "novice_dynamic4",  //14- dynamic
                "novice_dynamic_web_0", //15- dynamicWEB
                "novice_dynamic_web_1", //16- dynamicWEB
                "novice_dynamic_web_2", //17- dynamicWEB
                "novice_dynamic_web_3", //18- dynamicWEB
                "novice_dynamic_web_4", //19- dynamicWEB

                "arhiv_clip",           //20
                "arhiv_show_cat_1",     //21
                "arhiv_show_cat_2",     //22
                "arhiv_show_cat_3",     //23
                "arhiv_show_cat_4",     //24
                "arhiv_show_cat_5",     //25
                "arhiv_show_cat_6",     //26
                "arhiv_show_cat_7",     //27
                "arhiv_show_cat_8",     //28
                "arhiv_show_cat_9",     //29
                "arhiv_show_cat_10",    //30


                "arhiv_clip_cat_1", //31
                "arhiv_clip_cat_2", //32
                "arhiv_clip_cat_3", //33
                "arhiv_clip_cat_4", //34
                "arhiv_clip_cat_5", //35
                "arhiv_clip_cat_6", //36
                "arhiv_clip_cat_7", //37
                "arhiv_clip_cat_8", //38
                "horoskop" //39
        };

        //get parameters based on type of screen
        isTablet = getResources().getBoolean(R.bool.isTablet);
        isTablet7 = getResources().getBoolean(R.bool.isTablet7);
        weightNewsMainContainerPortrait = 15;
        weightNewsMainContainerPortrait7 = 20;
        weightNewsMainContainerLandscape = 15;
        weightNewsDetailsContainer = 30;

        newsDetailsContainer = (NestedScrollView) findViewById(R.id.news_details_container2);
        contentFrame = (FrameLayout) findViewById(R.id.content_frame);

        //------------------------------------------------------- DRAWER --------------------------------------------------
        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle is tied to the toolbar, so the toolbar's navigation button opens and closes
        // the drawer. Registering it as the drawer listener lets it follow the slide state.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.drawer_open, R.string.drawer_close);
        drawerLayout.setDrawerListener(drawerToggle);

        navigationView = (NavigationView) findViewById(R.id.nav_view);
        expandableList = (ExpandableListView) findViewById(R.id.navigationmenu);
        // prepareListData must run before the adapter is built, because it creates listDataHeader
        // and listDataChild.
        prepareListData();
        mMenuAdapter = new DrawerExpandableListAdapter(this, listDataHeader, listDataChild, expandableList);
        listDataHeader.get(0).isSelected(true);         // mark the first item as selected

        // setting list adapter
        expandableList.setAdapter(mMenuAdapter);
        expandableList.setGroupIndicator(null);

        // ExpandableListView group expand listener: keep only one group expanded
        expandableList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

            @Override
            public void onGroupExpand(int groupPosition) {
                // Example: group 2 is open and group 0 expands, so group 2 collapses and 0 is
                // recorded. Expanding the group that is already recorded collapses nothing.
                if (lastExpandedPosition != -1
                        && groupPosition != lastExpandedPosition) {
                    expandableList.collapseGroup(lastExpandedPosition);
                }
                lastExpandedPosition = groupPosition;

            }
        });
        // ExpandableListView on child click listener
        expandableList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // The child's menu id, not its position, drives the switch below. Archive children
                // are listed out of id order; for example 409 and 410 sit before 405.
                int menuId = listDataChild.get(listDataHeader.get(groupPosition)).get(childPosition).getId();
                // Selection is reset across the whole tree: every header is cleared, and every
                // child except the tapped one is cleared.
                for (int i = 0; i < listDataHeader.size(); i++) {
                    listDataHeader.get(i).isSelected(false);
                    if (listDataChild.containsKey(listDataHeader.get(i))) {
                        List<DrawerExpandedMenuModel> child = listDataChild.get(listDataHeader.get(i));
                        if (child != null) {
                            for (int j = 0; j < child.size(); j++) {

                                if (i == groupPosition && j == childPosition) {
                                    child.get(j).isSelected(true);
                                } else {
                                    child.get(j).isSelected(false);
                                }
                            }
                        }
                    }
                }
                mMenuAdapter.notifyDataSetChanged();

                Bundle b = new Bundle();
                // Ids 101-106 open news slots 4-9 with a category id and name. Ids 401-410 open
                // show slots 21-30 and ids 501-508 open clip slots 31-38, each with a type id.
                // Example: 502 gives slot 32 with clip true and type id 35. An unlisted id leaves
                // fragmentId unchanged and passes an empty bundle.
                switch (menuId) {
                    case 101:
                        fragmentId = 4;
                        b.putString("arg_news_cat_id", "1");
                        b.putString("arg_news_category_name", "slovenija");
                        b.putBoolean("arg_news_is_category", true);
                        break;

                    case 102:
                        fragmentId = 5;
                        b.putString("arg_news_cat_id", "2");
                        b.putString("arg_news_category_name", "svet");
                        b.putBoolean("arg_news_is_category", true);
                        break;

                    case 103:
                        fragmentId = 6;
                        b.putString("arg_news_cat_id", "3");
                        b.putString("arg_news_category_name", "sport");
                        b.putBoolean("arg_news_is_category", true);
                        break;

                    case 104:
                        fragmentId = 7;
                        b.putString("arg_news_cat_id", "5");
                        b.putString("arg_news_category_name", "kultura");
                        b.putBoolean("arg_news_is_category", true);
                        break;

                    case 105:
                        fragmentId = 8;
                        b.putString("arg_news_cat_id", "735");
                        b.putString("arg_news_category_name", "svet-zabave");
                        b.putBoolean("arg_news_is_category", true);
                        break;

                    case 106:
                        fragmentId = 9;
                        b.putString("arg_news_cat_id", "736");
                        b.putString("arg_news_category_name", "zivljenjski-slog");
                        b.putBoolean("arg_news_is_category", true);
                        break;

                    case 401:
                        fragmentId = 21;
                        b.putBoolean("arg_ava_is_show", true);
                        b.putBoolean("arg_ava_is_clip", false);
                        b.putBoolean("arg_ava_is_category", true);
                        b.putString("arg_ava_show_type_id", "34");
                        break;

                    case 402:
                        fragmentId = 22;
                        b.putBoolean("arg_ava_is_show", true);
                        b.putBoolean("arg_ava_is_clip", false);
                        b.putBoolean("arg_ava_is_category", true);
                        b.putString("arg_ava_show_type_id", "35");
                        break;

                    case 403:
                        fragmentId = 23;
                        b.putBoolean("arg_ava_is_show", true);
                        b.putBoolean("arg_ava_is_clip", false);
                        b.putBoolean("arg_ava_is_category", true);
                        b.putString("arg_ava_show_type_id", "33");
                        break;

                    case 404:
                        fragmentId = 24;
                        b.putBoolean("arg_ava_is_show", true);
                        b.putBoolean("arg_ava_is_clip", false);
                        b.putBoolean("arg_ava_is_category", true);
                        b.putString("arg_ava_show_type_id", "30");
                        break;

                    case 405:
                        fragmentId = 25;
                        b.putBoolean("arg_ava_is_show", true);
                        b.putBoolean("arg_ava_is_clip", false);
                        b.putBoolean("arg_ava_is_category", true);
                        b.putString("arg_ava_show_type_id", "36");
                        break;

                    case 406:
                        fragmentId = 26;
                        b.putBoolean("arg_ava_is_show", true);
                        b.putBoolean("arg_ava_is_clip", false);
                        b.putBoolean("arg_ava_is_category", true);
                        b.putString("arg_ava_show_type_id", "32");
                        break;

                    case 407:
                        fragmentId = 27;
                        b.putBoolean("arg_ava_is_show", true);
                        b.putBoolean("arg_ava_is_clip", false);
                        b.putBoolean("arg_ava_is_category", true);
                        b.putString("arg_ava_show_type_id", "31");
                        break;

                    case 408:
                        fragmentId = 28;
                        b.putBoolean("arg_ava_is_show", true);
                        b.putBoolean("arg_ava_is_clip", false);
                        b.putBoolean("arg_ava_is_category", true);
                        b.putString("arg_ava_show_type_id", "15890838");
                        break;

                    case 409:
                        fragmentId = 29;
                        b.putBoolean("arg_ava_is_show", true);
                        b.putBoolean("arg_ava_is_clip", false);
                        b.putBoolean("arg_ava_is_category", true);
                        b.putString("arg_ava_show_type_id", "15890840");
                        break;

                    case 410:
                        fragmentId = 30;
                        b.putBoolean("arg_ava_is_show", true);
                        b.putBoolean("arg_ava_is_clip", false);
                        b.putBoolean("arg_ava_is_category", true);
                        b.putString("arg_ava_show_type_id", "15890841");
                        break;

                    case 501:
                        fragmentId = 31;
                        b.putBoolean("arg_ava_is_show", false);
                        b.putBoolean("arg_ava_is_clip", true);
                        b.putBoolean("arg_ava_is_category", true);
                        b.putString("arg_ava_show_type_id", "34");
                        break;

                    case 502:
                        fragmentId = 32;
                        b.putBoolean("arg_ava_is_show", false);
                        b.putBoolean("arg_ava_is_clip", true);
                        b.putBoolean("arg_ava_is_category", true);
                        b.putString("arg_ava_show_type_id", "35");
                        break;

                    case 503:
                        fragmentId = 33;
                        b.putBoolean("arg_ava_is_show", false);
                        b.putBoolean("arg_ava_is_clip", true);
                        b.putBoolean("arg_ava_is_category", true);
                        b.putString("arg_ava_show_type_id", "33");
                        break;

                    case 504:
                        fragmentId = 34;
                        b.putBoolean("arg_ava_is_show", false);
                        b.putBoolean("arg_ava_is_clip", true);
                        b.putBoolean("arg_ava_is_category", true);
                        b.putString("arg_ava_show_type_id", "30");
                        break;

                    case 505:
                        fragmentId = 35;
                        b.putBoolean("arg_ava_is_show", false);
                        b.putBoolean("arg_ava_is_clip", true);
                        b.putBoolean("arg_ava_is_category", true);
                        b.putString("arg_ava_show_type_id", "36");
                        break;

                    case 506:
                        fragmentId = 36;
                        b.putBoolean("arg_ava_is_show", false);
                        b.putBoolean("arg_ava_is_clip", true);
                        b.putBoolean("arg_ava_is_category", true);
                        b.putString("arg_ava_show_type_id", "32");
                        break;

                    case 507:
                        fragmentId = 37;
                        b.putBoolean("arg_ava_is_show", false);
                        b.putBoolean("arg_ava_is_clip", true);
                        b.putBoolean("arg_ava_is_category", true);
                        b.putString("arg_ava_show_type_id", "31");
                        break;

                    case 508:
                        fragmentId = 38;
                        b.putBoolean("arg_ava_is_show", false);
                        b.putBoolean("arg_ava_is_clip", true);
                        b.putBoolean("arg_ava_is_category", true);
                        b.putString("arg_ava_show_type_id", "15890838");
                        break;
                }
                // removeOthers is false, so the other fragments are only hidden and keep their
                // state.
                openFragment(false, b);
                DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
                mDrawerLayout.closeDrawer(GravityCompat.START);
                // Returning true marks the child click as handled.
                return true;
            }
        });

        // ExpandableListView Group click listener
        expandableList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {


                // Settings (600) opens a separate activity, so the drawer selection is left as it
                // was.
                int menuId = listDataHeader.get(groupPosition).getId();

                if (menuId != 600) {
                    // Same reset as setCheckedItem but by position: the tapped group is marked,
                    // all other groups are cleared, and every child is cleared.
                    for (int i = 0; i < listDataHeader.size(); i++) {
                        if (i == groupPosition) {
                            listDataHeader.get(i).isSelected(true);
                        } else {
                            listDataHeader.get(i).isSelected(false);
                        }
                        if (listDataChild.containsKey(listDataHeader.get(i))) {
                            List<DrawerExpandedMenuModel> child = listDataChild.get(listDataHeader.get(i));
                            if (child != null) {
                                for (int j = 0; j < child.size(); j++) {
                                    child.get(j).isSelected(false);
                                }
                            }
                        }
                    }
                    mMenuAdapter.notifyDataSetChanged();
                }

                Bundle b = new Bundle();
                // Header ids map to fixed slots: 100 to 0, 200 to 1, 300 to 2, 400 to 3, 500 to
                // 20, 700 to 39. Ids 0-4 belong to dynamic headers added by DownloadImageTask. The
                // two archive groups pass show or clip flags in the bundle.
                switch (menuId) {
                    case 200:
                        fragmentId = 1;
                        openFragment(false);
                        break;
                    case 300:
                        fragmentId = 2;
                        openFragment(false);
                        break;
                    case 400:
                        fragmentId = 3;
                        b.putBoolean("arg_ava_is_show", true);
                        b.putBoolean("arg_ava_is_clip", false);
                        openFragment(false, b);
                        break;
                    case 500:
                        fragmentId = 20;
                        b.putBoolean("arg_ava_is_show", false);
                        b.putBoolean("arg_ava_is_clip", true);
                        openFragment(false, b);
                        break;
                    // dynamic menu items
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                        // handleDynamicMenu picks slot 10-14 or 15-19 from the entry's type.
                        handleDynamicMenu(menuId);
                        break;

                    case 100:
                        fragmentId = 0;
                        openFragment(false);
                        break;
                    case 700:
                        fragmentId = 39;
                        openFragment(false);
                        break;
                    case 600:
                        Intent i = new Intent(getApplicationContext(), PreferencesActivity.class);
                        startActivity(i);
                        break;
                }

                DrawerLayout mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
                mDrawerLayout.closeDrawer(GravityCompat.START);
                // Returning true consumes the group click, so the list's own expand or collapse
                // for a group tap does not run.
                return true;
            }
        });

        if (navigationView != null) {
            // Tapping the avatar in the drawer header opens LoginActivity.
            CircleImageView drawerAvatar = (CircleImageView) navigationView.findViewById(R.id.drawer_avatar);
            drawerAvatar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(NavigationDrawer.this, LoginActivity.class);
                    startActivity(i);
                }
            });
        }

        //open selected start fragment based on user selection in settings
        int selectedStartIndex = Numbers.convertInteger(settings.getString("settings_start_index", "0"));
        // The start slot is stored as a string in settings; when convertInteger returns -999999,
        // slot 0 is used. checkIntent below sets fragmentId again on each of its paths.
        if (selectedStartIndex != -999999) {
            fragmentId = selectedStartIndex;
        } else {
            fragmentId = 0;
        }
        // intent that may open the radio
        Intent intent = getIntent();
        Uri data = intent.getData();
        // checkIntent either opens the radio slot for a radio URI or calls start_from_beggining,
        // which shows the splash and opens the start slot with others removed.
        checkIntent(data);

        // check if EPG exists -> if not download new one
        checkEPGstatus();

        // permissions
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            PERMISSION_LOCATION = false;
        } else {
            PERMISSION_LOCATION = true;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            PERMISSION_STORAGE = false;
        } else {
            PERMISSION_STORAGE = true;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            PERMISSION_PHONE = false;
        } else {
            PERMISSION_PHONE = true;
        }
        // The request runs on every launch. Already-granted permissions show no dialog, but a
        // result still reaches onRequestPermissionsResult, which then calls getWeather again if
        // location is granted.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE}, MY_PERMISSIONS_REQUEST);

        // This first fetch uses the location flag set above from checkSelfPermission; without a
        // grant yet, getWeather falls back to the default coordinates.
        getWeather();

        // The session is emptied before the login task runs. UserLoginTask stores a new one only
        // when auto login succeeds; the listener is registered first, so that write always reaches
        // onSharedPreferenceChanged.
        settings.registerOnSharedPreferenceChangeListener(this);
        settings.edit().putString("userSession", "").apply();
        userLoginTask = new UserLoginTask();
        userLoginTask.execute();

        // Headers from the dynamic menu appear only after their icons have downloaded, and each
        // one is inserted at the top of the drawer.
        dynamicMenuTask = new DynamicMenuTask();
        dynamicMenuTask.execute();

        // is the paired TV on? (the article and recording menus offer "send to TV" then)
        isHbbTvActiveTask = new isHbbTvActive();
        isHbbTvActiveTask.execute();

    }

    /**
     * Sums the measured heights of all flat rows the list's adapter reports, adds one divider
     * between each pair, and sets that as the list height. Example: 3 rows of 48 px with a 2 px
     * divider give 144 + 2 * 2 = 148 px. A list with no adapter is left unchanged.
     */
    public static void setListViewHeightBasedOnChildren(ExpandableListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            // pre-condition
            return;
        }
        int y = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        int totalHeight = 0;
        View view = null;
        for (int i = 0; i < listAdapter.getCount(); i++) {
            // The previous view is passed back as the convertView argument, so the adapter may
            // reuse one view for every measurement.
            view = listAdapter.getView(i, view, listView);
            if (i == 0) {
                view.setLayoutParams(new
                        ViewGroup.LayoutParams(y, WindowManager.LayoutParams.WRAP_CONTENT));
            }
            view.measure(y, View.MeasureSpec.UNSPECIFIED);
            totalHeight += view.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // With zero rows, count - 1 is -1, so the height comes out as minus one divider height.
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        listView.setLayoutParams(params);
    }

    // preparing the list data
    private void prepareListData() {
        // Builds the fixed menu of seven headers and three child lists. The add order below is the
        // drawer order: show archive (400), clip archive (500), TV (200), radio (300), home (100),
        // horoscope (700), settings (600).
        listDataHeader = new ArrayList<DrawerExpandedMenuModel>();
        listDataChild = new HashMap<DrawerExpandedMenuModel, List<DrawerExpandedMenuModel>>();

        // Adding header data
        DrawerExpandedMenuModel item = new DrawerExpandedMenuModel();
        item.setIconName("BROADCASTER.example");
        item.setId(100);
        item.setIconImg(R.drawable.drawer_domov);

        DrawerExpandedMenuModel item2 = new DrawerExpandedMenuModel();
        item2.setIconName("TV v živo");
        item2.setId(200);
        item2.setIconImg(R.drawable.drawer_tv);

        DrawerExpandedMenuModel item3 = new DrawerExpandedMenuModel();
        item3.setIconName("Radio v živo");
        item3.setId(300);
        item3.setIconImg(R.drawable.drawer_ra);

        DrawerExpandedMenuModel item4 = new DrawerExpandedMenuModel();
        item4.setIconName("Arhiv oddaj");
        item4.setId(400);
        item4.setIconImg(R.drawable.drawer_arhiv);

        DrawerExpandedMenuModel item5 = new DrawerExpandedMenuModel();
        item5.setIconName("Arhiv prispevkov");
        item5.setId(500);
        item5.setIconImg(R.drawable.drawer_prispevki);

        listDataHeader.add(item4);
        listDataHeader.add(item5);
        listDataHeader.add(item2);
        listDataHeader.add(item3);

        listDataHeader.add(item);


        DrawerExpandedMenuModel item7 = new DrawerExpandedMenuModel();
        item7.setIconName("Horoskop");
        item7.setId(700);
        item7.setIconImg(R.drawable.horoskop_zodiak);
        listDataHeader.add(item7);

        DrawerExpandedMenuModel item6 = new DrawerExpandedMenuModel();
        item6.setIconName("Nastavitve");
        item6.setId(600);
        item6.setIconImg(R.drawable.drawer_settings);
        listDataHeader.add(item6);


        // Adding child data
        List<DrawerExpandedMenuModel> novice = new ArrayList<DrawerExpandedMenuModel>();
        novice.add(new DrawerExpandedMenuModel("Slovenija", 101, R.drawable.drawer_cat6));
        novice.add(new DrawerExpandedMenuModel("Svet", 102, R.drawable.drawer_cat1));
        novice.add(new DrawerExpandedMenuModel("Šport", 103, R.drawable.drawer_cat2));
        novice.add(new DrawerExpandedMenuModel("Kultura", 104, R.drawable.drawer_cat3));
        novice.add(new DrawerExpandedMenuModel("Svet zabave", 105, R.drawable.drawer_cat4));
        novice.add(new DrawerExpandedMenuModel("Življenjski slog", 106, R.drawable.drawer_cat5));


        List<DrawerExpandedMenuModel> arhiv = new ArrayList<DrawerExpandedMenuModel>();
        arhiv.add(new DrawerExpandedMenuModel("Informativni", 401, R.drawable.arhiv_cat1));
        arhiv.add(new DrawerExpandedMenuModel("Športni", 402, R.drawable.arhiv_cat2));
        arhiv.add(new DrawerExpandedMenuModel("Izobraževalni", 403, R.drawable.arhiv_cat3));
        arhiv.add(new DrawerExpandedMenuModel("Kulturno umetniški", 404, R.drawable.arhiv_cat4));
        arhiv.add(new DrawerExpandedMenuModel("Dokumentarni", 409, R.drawable.arhiv_cat9));
        arhiv.add(new DrawerExpandedMenuModel("Filmi in serije", 410, R.drawable.arhiv_cat10));
        arhiv.add(new DrawerExpandedMenuModel("Razvedrilni", 405, R.drawable.arhiv_cat5));
        arhiv.add(new DrawerExpandedMenuModel("Verski", 406, R.drawable.arhiv_cat6));
        arhiv.add(new DrawerExpandedMenuModel("Otroški", 407, R.drawable.arhiv_cat7));
        arhiv.add(new DrawerExpandedMenuModel("Mladinski", 408, R.drawable.arhiv_cat8));


        List<DrawerExpandedMenuModel> prispevki = new ArrayList<DrawerExpandedMenuModel>();
        prispevki.add(new DrawerExpandedMenuModel("Informativni", 501, R.drawable.arhiv_cat1));
        prispevki.add(new DrawerExpandedMenuModel("Športni", 502, R.drawable.arhiv_cat2));
        prispevki.add(new DrawerExpandedMenuModel("Izobraževalni", 503, R.drawable.arhiv_cat3));
        prispevki.add(new DrawerExpandedMenuModel("Kulturno umetniški", 504, R.drawable.arhiv_cat4));
        prispevki.add(new DrawerExpandedMenuModel("Razvedrilni", 505, R.drawable.arhiv_cat5));
        prispevki.add(new DrawerExpandedMenuModel("Verski", 506, R.drawable.arhiv_cat6));
        prispevki.add(new DrawerExpandedMenuModel("Otroški", 507, R.drawable.arhiv_cat7));
        prispevki.add(new DrawerExpandedMenuModel("Mladinski", 508, R.drawable.arhiv_cat8));

        // Children are attached by index into listDataHeader, so reordering the add calls above
        // changes which group gets which list. Index 0 is 400, 1 is 500 and 4 is 100.
        listDataChild.put(listDataHeader.get(0), arhiv);// Header, Child data
        listDataChild.put(listDataHeader.get(1), prispevki);// Header, Child data
        listDataChild.put(listDataHeader.get(4), novice);
    }




    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Log.d(TAG, "onPostCreate:" + fragmentId + "5");
        toolbar.setNavigationIcon(R.drawable.ic_drawer_mmc);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "onConfigurationChanged");
        // While the splash is showing, its layout is set again so it inflates for the new
        // configuration.
        if (mSplashDialog != null) {
            Log.d(TAG, "mSplashDialog != null");
            mSplashDialog.setContentView(R.layout.splashscreen);
        }
        // to preserve current instance of the fragment if fragment is of type NEWS type
        if (fragmentId == 0 || (fragmentId > 3 && fragmentId <= 14)) {
            // Only slot 0 and slots 4-14 hold NewsFragment instances, so the cast holds; the web
            // slots 15-19 are left out. Example: fragmentId 12 passes, 17 does not.
            NewsFragment fragment = (NewsFragment) getFragmentManager().findFragmentByTag(fragmentTAGS[fragmentId]);
            if (fragment != null) {
                fragment.fragmentOnConfigurationChanged(newConfig);
            }
        }
    }

    @Override
    protected void onStart() {
        Log.d(TAG, "on start");
        super.onStart();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d(TAG, "onNewIntent");
        Uri data = intent.getData();
        if (data != null) { // if not opening app with default icon - NO URI as data
            checkIntent(data);
        }
    }

    /**
     * A URI with the radio scheme opens slot 2 directly; any other URI, or none, restarts from the
     * configured start slot.
     */
    private void checkIntent(Uri data) {
        if (data != null) { // if not opening app with default icon - NO URI as data
            Log.d(TAG, "has URI data");
            String scheme = data.getScheme();
            String host = data.getHost();
            if (scheme.equals("rtv4dradio")) {
                fragmentId = 2; // RA
                setCheckedItem(300);
                // The URI is stored on the activity's own intent, so getIntent returns it even
                // when it came through onNewIntent, which does not replace that intent.
                getIntent().setData(data);
                // removeOthers is false, so any fragments already added stay in the manager and
                // are hidden.
                openFragment(false);
            } else {
                start_from_beggining();
            }
        } else {
            start_from_beggining();
        }
    }

    @Override
    public void onBackPressed() {

        DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back closes the drawer first. Otherwise TV and radio step out of their detail levels and
        // the web slots go back in page history; only then does the activity handle back itself.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            if (fragmentId == 1) {
                TvFragment fragment = (TvFragment) getFragmentManager().findFragmentByTag(fragmentTAGS[fragmentId]);
                // If the tagged fragment is not in the manager, the back press does nothing.
                if (fragment != null) {
                    if (fragment.detailsOpenLevel > 0) {
                        fragment.onBackPressed();
                    } else {
                        super.onBackPressed();
                    }
                }
            } else if (fragmentId == 2) {
                RadioFragment fragment = (RadioFragment) getFragmentManager().findFragmentByTag(fragmentTAGS[fragmentId]);
                if (fragment != null) {
                    if (fragment.detailsOpenLevelRa > 0) {
                        fragment.onBackPressed();
                    } else {
                        super.onBackPressed();
                    }
                }
            } else if (fragmentId >= 15 && fragmentId <= 19) {
                WebFragment fragment = (WebFragment) getFragmentManager().findFragmentByTag(fragmentTAGS[fragmentId]);
                if (fragment != null) {
                    if (fragment.webFragmentIframe.canGoBack()) {
                        fragment.webFragmentIframe.goBack();
                    } else {
                        super.onBackPressed();
                    }
                }
            } else {
                super.onBackPressed();
            }

        }
    }

    /**
     * Marks the header whose id equals menuId and clears every other header and every child; an id
     * that matches no header clears them all. The match is by id, so 300 selects the radio header
     * wherever dynamic entries have moved it.
     */
    public void setCheckedItem(int menuId) {
        Log.d(TAG, "setCheckedItem: " + menuId);
        for (int i = 0; i < listDataHeader.size(); i++) {
            if (listDataHeader.get(i).getId() == menuId) {
                listDataHeader.get(i).isSelected(true);
            } else {
                listDataHeader.get(i).isSelected(false);
            }
            if (listDataChild.containsKey(listDataHeader.get(i))) {
                List<DrawerExpandedMenuModel> child = listDataChild.get(listDataHeader.get(i));
                if (child != null) {
                    for (int j = 0; j < child.size(); j++) {
                        child.get(j).isSelected(false);
                    }
                }
            }
        }
        mMenuAdapter.notifyDataSetChanged();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true without inflating anything gives an empty options menu.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        return super.onOptionsItemSelected(item);
    }


    /**
     * position is the entry's id (its index among the shown JSON items). Type "section" opens news slot position+10 with
     * the section id, and "webview" opens web slot position+15 with the URL. For example, position
     * 2 gives slot 12 or 17. Any other type opens nothing.
     */
    private void handleDynamicMenu(int position) {
        // A null dynamicMenuList, or an id with no entry, leaves menu null; the
        // NullPointerException that follows is caught and logged, and no fragment opens.
        try {
            // The list is sorted by weight, so the entry is found by its id, not by index.
            DynamicMenu menu = null;
            // If two entries share an id, the last one in sorted order is used.
            for (DynamicMenu item : dynamicMenuList) if (item.getId() == position) menu = item;
            // Both type checks run in turn; a type that matches neither leaves fragmentId and the
            // shown fragment unchanged.
            if (menu.getType().equals("section")) {
                fragmentId = position + 10;
                Bundle b = new Bundle();
                b.putString("arg_news_cat_id", menu.getSection_id());
                b.putBoolean("arg_news_is_category", true);
                openFragment(false, b);
            }
            if (menu.getType().equals("webview")) {
                fragmentId = position + 15;
                Bundle b = new Bundle();
                b.putString("arg_web_fragment_url", menu.getUrl());
                openFragment(false, b);
            }
        } catch (Exception e) {
            Log.e(TAG, "handleDynamicMenu: " + e.getMessage());
        }
    }

    /**
     * Opens the current slot with an empty bundle.
     */
    private void openFragment(boolean removeOthers) {
        openFragment(removeOthers, new Bundle());
    }

    /**
     * Shows fragments[fragmentId]. With removeOthers, every tagged fragment is removed and this
     * slot added anew. Otherwise the slot is added if the manager lacks it, or shown, with every
     * other present slot hidden.
     */
    private void openFragment(boolean removeOthers, Bundle b) {

        Log.d(TAG, "layout params calculated");
        // Precondition: fragmentId is a slot from 0 to 39, because both arrays are indexed before
        // the check below.
        Fragment page = fragments[fragmentId];
        String fragmentTag = fragmentTAGS[fragmentId];
        Log.d(TAG, "openFragment id: " + fragmentId + " REMOVEothers: " + removeOthers + " fragmentTag: " + fragmentTag);
        if (fragmentId > -1) {
            if (removeOthers) {
                Log.d(TAG, "REMOVE OTHERS");
                // The archive slots get fixed show or clip flags here, overriding what the caller
                // put in the bundle. Only slots above 3 receive the bundle as arguments below.
                if (fragmentId == 3) {
                    b.putBoolean("arg_ava_is_show", true);
                    b.putBoolean("arg_ava_is_clip", false);
                } else if (fragmentId == 20) {
                    b.putBoolean("arg_ava_is_show", false);
                    b.putBoolean("arg_ava_is_clip", true);
                }
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();

                // Every tag is looked up, so any fragment the manager holds under one of these
                // tags is removed, not only the array instances.
                for (int i = 0; i < fragments.length; i++) {
                    Fragment fragment = fragmentManager.findFragmentByTag(fragmentTAGS[i]);
                    if (fragment != null) {
                        ft.remove(fragment);
                    }
                }
                // Slots 0-3 never receive arguments from this method.
                if (fragmentId > 3) {
                    page.setArguments(b);
                }
                ft.add(R.id.content_frame, page, fragmentTag);
                ft.commit();
            } else {
                FragmentManager fragmentManager = getFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();

                Fragment fragment = fragmentManager.findFragmentByTag(fragmentTag);

                // A fragment that is missing from the manager, or found but not added, is added
                // with the new arguments; otherwise the existing one is shown and keeps its old
                // arguments.
                if (fragment == null) {
                    if (fragmentId > 3) {
                        page.setArguments(b);
                    }
                    ft.add(R.id.content_frame, page, fragmentTag);
                } else if (fragment != null && !fragment.isAdded()) {
                    if (fragmentId > 3) {
                        page.setArguments(b);
                    }
                    ft.add(R.id.content_frame, page, fragmentTag);
                } else {
                    // show the selected fragment
                    ft.show(page);
                    // On the show path the navigation icon is reset, and TV and radio go back to
                    // their top level, so reopening them from the menu never lands inside details.
                    toolbar.setNavigationIcon(R.drawable.ic_drawer_mmc);
                    if (fragmentId == 1) {
                        TvFragment tv = (TvFragment) fragmentManager.findFragmentByTag(fragmentTag);
                        tv.goOnUpperLevel();
                    }
                    if (fragmentId == 2) {
                        RadioFragment ra = (RadioFragment) fragmentManager.findFragmentByTag(fragmentTag);
                        ra.goOnUpperLevel();
                    }
                }
                // added or shown, the selected fragment is the only one not hidden; only slots
                // present in the manager are hidden
                for (int i = 0; i < fragments.length; i++) {
                    if (i != fragmentId && getFragmentManager().findFragmentByTag(fragmentTAGS[i]) != null) {
                        ft.hide(fragments[i]);
                    }
                }
                ft.commit();
            }
        }
    }

    /**
     * Compares display width and height: 3 when they are equal, 1 when the display is taller than
     * wide, 2 otherwise. Example: 1080 by 1920 gives 1.
     */
    private int getScreenOrientation() {
        Display display = getWindowManager().getDefaultDisplay();
        if (display.getWidth() == display.getHeight()) {
            return 3;
        } else {
            if (display.getWidth() < display.getHeight()) {
                return 1;
            } else {
                return 2;
            }
        }
    }

    /**
     * Resets to the configured start slot, marks the matching header for slots 0, 1, 2, 3 and 20,
     * shows the splash, and opens the slot after removing every other tagged fragment.
     */
    public void start_from_beggining() {
        int selectedStartIndex = Numbers.convertInteger(settings.getString("settings_start_index", "0"));
        if (selectedStartIndex != -999999) {
            fragmentId = selectedStartIndex;
        } else {
            fragmentId = 0;
        }

        // Any other start slot leaves the drawer selection as it was.
        switch (fragmentId) {
            case 0:
                setCheckedItem(100);
                break;
            case 1:
                setCheckedItem(200);
                break;
            case 2:
                setCheckedItem(300);
                break;
            case 3:
                setCheckedItem(400);
                break;
            case 20:
                setCheckedItem(500);
                break;
        }
        // The splash dialog sits above the content and is dismissed after SPLASH_SCREEN_TIME,
        // whatever state the fragment is in.
        NavigationDrawer.this.showSplashScreen();
        openFragment(true);
    }

    private void checkEPGstatus() {
        // Runs on every create; the new helper replaces the previous one in epg, and getEpg is
        // called with 0.
        epg = new EPG(getApplicationContext());
        epg.getEpg(0);
    }

    /**
     * True only when an active network exists and reports both connected and available; with no
     * active network the result is false.
     */
    public boolean checkConn() {
        ConnectivityManager conMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        if (activeNetwork == null) {
            return false;
        } else {
            if (!activeNetwork.isConnected()) {
                return false;
            } else {
                if (!activeNetwork.isAvailable()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Later calls do nothing after the first one, because the field is set to null on dismiss.
     */
    public void removeSplashScreen() {
        if (mSplashDialog != null) {
            mSplashDialog.dismiss();
            mSplashDialog = null;
        }
    }

    protected void showSplashScreen() {
        // Each call builds a new dialog and overwrites mSplashDialog, so a dialog already showing
        // is no longer referenced by the field.
        mSplashDialog = new Dialog(NavigationDrawer.this, R.style.SplashScreen);
        mSplashDialog.setContentView(R.layout.splashscreen);
        // Not cancelable, so back cannot dismiss it; only the delayed runnable or
        // removeSplashScreen can.
        mSplashDialog.setCancelable(false);
        mSplashDialog.show();

        // Set Runnable to remove splash screen
        final Handler handler = new Handler();
        // The Handler is created on the UI thread, so removeSplashScreen runs there after
        // SPLASH_SCREEN_TIME ms.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                removeSplashScreen();
            }
        }, SPLASH_SCREEN_TIME);
    }

    /**
     * Forwards a view click to the TV or radio fragment, chosen by the current slot; any other
     * slot ignores the click.
     */
    public void listImageClick(View view) {
        if (fragmentId == 1) {
            TvFragment fragment = (TvFragment) getFragmentManager().findFragmentByTag(fragmentTAGS[fragmentId]);
            fragment.listImageClick(view);
        } else if (fragmentId == 2) {
            RadioFragment fragment = (RadioFragment) getFragmentManager().findFragmentByTag(fragmentTAGS[fragmentId]);
            fragment.listImageClick(view);
        }
    }

    /**
     * Same routing as listImageClick, for clicks in the details view.
     */
    public void detailsImageClick(View view) {
        if (fragmentId == 1) {
            TvFragment fragment = (TvFragment) getFragmentManager().findFragmentByTag(fragmentTAGS[fragmentId]);
            fragment.detailsImageClick(view);
        } else if (fragmentId == 2) {
            RadioFragment fragment = (RadioFragment) getFragmentManager().findFragmentByTag(fragmentTAGS[fragmentId]);
            fragment.detailsImageClick(view);
        }
    }

    @Override
    protected void onDestroy() {
        // The listener registered in onCreate is removed, and tasks and the service binding are
        // released before the activity is destroyed.
        settings.unregisterOnSharedPreferenceChangeListener(this);
        cancelAsyncTask();
        doUnbindService();
        super.onDestroy();
    }

    /**
     * Cancels each task that exists and has not finished, allowing interruption; a cancelled task
     * skips its onPostExecute.
     */
    private void cancelAsyncTask() {
        if (isHbbTvActiveTask != null && isHbbTvActiveTask.getStatus() != AsyncTask.Status.FINISHED) {
            isHbbTvActiveTask.cancel(true);
        }
        if (userLoginTask != null && userLoginTask.getStatus() != AsyncTask.Status.FINISHED) {
            userLoginTask.cancel(true);
        }
        if (dynamicMenuTask != null && dynamicMenuTask.getStatus() != AsyncTask.Status.FINISHED) {
            dynamicMenuTask.cancel(true);
        }
    }

    @Override
    protected void onPause() {
        if (this.lm != null && this.locationListener != null) {
            this.lm.removeUpdates(this.locationListener); // remove location updates
        }
        // With mIsRunning false, IncomingMessageHandler drops service replies while the activity
        // is paused.
        mIsRunning = false;
        super.onPause();
    }

    @Override
    public void onResume() {
        Log.d(TAG, "onResume");
        mIsRunning = true;
        // Binds only when the service is already running. The connection arrives later, so right
        // after a new bind the message below finds no messenger and is skipped; onServiceConnected
        // asks for the position instead.
        if (isMyServiceRunning()) {
            Log.d(TAG, "YES, bind service");
            doBindService();
            sendMessageToService(RadioPlayerServiceAkamai.MSG_PLAYING_POSITION, 0);
        }
        super.onResume();
        checkIfWeatherRefreshNeeded();

    }

    public void checkIfWeatherRefreshNeeded() {
        Log.d(TAG, "checkIfRefreshNeeded");
        // Both times come from TimeHelper.GetUnixCurrentDateTime, so 1800 is in its units.
        // Example: stored 1000 and now 2900 give 2800 < 2900, so weather refreshes. A missing key
        // reads as 0 and always refreshes.
        if ((settings.getInt("weather_last_update", 0) + 1800) < TimeHelper.GetUnixCurrentDateTime()) { // 30min
            getWeather();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Log.d(TAG, "onSharedPreferenceChanged " + key);

        // Any of the three user keys redraws the header from all three values; a missing real name
        // or session shows the no-user text and the default portrait.
        if (key.equals("userAvatar") || key.equals("userRealname") || key.equals("userSession")) {
            String avatarUrl = settings.getString("userAvatar", "");
            String realname = settings.getString("userRealname", "");
            String session = settings.getString("userSession", "");

            if (navigationView != null) {
                TextView username = (TextView) navigationView.findViewById(R.id.drawer_username);
                if (realname.equals("") || session.equals("")) {
                    if (username != null) {
                        username.setText(getResources().getString(R.string.no_user));
                    }
                    CircleImageView drawerAvatar = (CircleImageView) navigationView.findViewById(R.id.drawer_avatar);
                    if (drawerAvatar != null) {
                        drawerAvatar.setImageDrawable(getResources().getDrawable(R.drawable.drawer_portret));
                    }
                } else {
                    if (username != null) {
                        username.setText(settings.getString("userRealname", ""));
                    }
                    // An empty avatar URL leaves whatever image the avatar already shows.
                    if (!avatarUrl.equals("")) {
                        Log.d(TAG, "avatar: " + avatarUrl);
                        CircleImageView drawerAvatar = (CircleImageView) navigationView.findViewById(R.id.drawer_avatar);
                        if (drawerAvatar != null) {
                            ImageLoader imageLoaderInstance = ImageLoader.getInstance();
                            imageLoaderInstance.init(ImageLoaderConfiguration.createDefault(this));
                            imageLoaderInstance.displayImage(avatarUrl, drawerAvatar);
                        }
                    }
                }
                if (username != null) {
                    // Names under 8 characters get a fixed 48 dp width and are centred; longer
                    // ones wrap their content and align left. Example: a 5-character name is
                    // centred, a 12-character one is left-aligned.
                    if (username.getText().length() < 8) {
                        username.setLayoutParams(new LinearLayout.LayoutParams((int) Numbers.convertDpToPixel(48, this), ViewGroup.LayoutParams.WRAP_CONTENT));
                        username.setGravity(Gravity.CENTER_HORIZONTAL);
                    } else {
                        username.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        username.setGravity(Gravity.LEFT);
                    }
                }
            }


        } else if (key.equals("login_user") || key.equals("login_password")) {
            // Changing the user name or password cancels a login still running and starts a new
            // one that reads the new values.
            if (userLoginTask != null && userLoginTask.getStatus() != AsyncTask.Status.FINISHED) {
                userLoginTask.cancel(true);
            }
            userLoginTask = new UserLoginTask();
            userLoginTask.execute();
        }
    }

    /**
     * playingPosition indexes R.array.ra_program_names; NOT_PLAYING hides the drawer radio row.
     */
    public void setRadioPlayingDetails(final int playingPosition) {
        // playingPosition must be a valid index into this array, since the list built here is read
        // with it below.
        final ArrayList<String> prog_name_list = new ArrayList<String>();
        String[] prog_name_array = getResources().getStringArray(R.array.ra_program_names);
        for (int i = 0; i < prog_name_array.length; i++) {
            prog_name_list.add(prog_name_array[i]);
        }

        NavigationView navView = (NavigationView) findViewById(R.id.nav_view);
        TextView radioText = null;
        LinearLayout radio = null;
        ImageButton radioIcon = null;
        if (navView != null) {
            radioText = (TextView) navView.findViewById(R.id.drawer_radio_text);
            radio = (LinearLayout) navView.findViewById(R.id.drawer_radio);
            radioIcon = (ImageButton) navView.findViewById(R.id.drawer_radio_icon);
        }
        // The row becomes visible only when all three views exist. The click listeners capture
        // playingPosition, so the player activity opens that program.
        if (playingPosition != RadioPlayerServiceAkamai.NOT_PLAYING) {
            if (radio != null && radioText != null && radioIcon != null) {
                radioText.setText(prog_name_list.get(playingPosition));
                radio.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Bundle b = new Bundle();
                        Intent activityIntent = new Intent(NavigationDrawer.this, LivePlayerRadioActivity.class);
                        b.putInt("position", playingPosition);
                        b.putInt("programType", LivePlayerActivity.PGM_TYPE_RADIO);
                        activityIntent.putExtras(b);
                        startActivity(activityIntent);
                    }
                });
                radioIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        stopPlaying();
                    }
                });
                radio.setVisibility(View.VISIBLE);
            }
        } else {
            if (radio != null) {
                radio.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Acts only when the service is running. MSG_STOP_SELF is sent before unbinding, because
     * sendMessageToService needs mIsBound; any error is logged.
     */
    public void stopPlaying() {
        Log.d(TAG, "StopPlaying");
        if (isMyServiceRunning()) {
            try {
                sendMessageToService(RadioPlayerServiceAkamai.MSG_STOP_SELF, 0); // stop playing
                doUnbindService();
            } catch (Throwable t) {
                Log.e("RtvStreamRadioActivity", "Failed to unbind from the service", t);
            }
        }
        Log.d(TAG, "StopPlaying2");
    }

    /**
     * Scans all running services for the radio service's class name and returns true on the first
     * match.
     */
    private boolean isMyServiceRunning() {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if ("si.elsaza.rtv.RadioPlayerServiceAkamai".equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    // PLAYING RADIO SERVICE
    private Messenger mServiceMessenger = null;
    /**
     * Set as soon as bindService is called, before the connection exists; a non-null
     * mServiceMessenger is what marks the connection as live.
     */
    boolean mIsBound;
    /**
     * Sent as replyTo on every outgoing message, so the service's replies reach
     * IncomingMessageHandler.
     */
    private final Messenger mMessenger = new Messenger(new IncomingMessageHandler());
    /**
     * The activity itself serves as the connection through its onServiceConnected and
     * onServiceDisconnected.
     */
    private ServiceConnection mConnection = this;


    // ----- HANDLER CLASS that handles incoming messages -----
    private class IncomingMessageHandler extends Handler { // Handler of incoming messages from the service.
        @Override
        public void handleMessage(Message msg) {
            Log.d(TAG, "IncomingHandler:handleMessage: " + msg.what);
            // Messages apply only between onResume and onPause; those arriving while paused are
            // dropped, and onResume asks for the position again.
            if (mIsRunning) {
                switch (msg.what) {
                    case RadioPlayerServiceAkamai.MSG_PLAYING_POSITION:
                        Log.d(TAG, "MSG_PLAYING_POSITION: " + msg.arg1);
                        // All three replies carry the program position in arg1 and refresh the
                        // drawer radio row the same way.
                        setRadioPlayingDetails(msg.arg1);
                        break;

                    case RadioPlayerServiceAkamai.MSG_START_PLAYING:
                        Log.d(TAG, "MSG_START_PLAYING, position: " + msg.arg1);
                        setRadioPlayingDetails(msg.arg1);
                        break;

                    case RadioPlayerServiceAkamai.MSG_PLAYING_ERROR:
                        Log.d(TAG, "MSG_PLAYING_ERROR, position: " + msg.arg1);
                        setRadioPlayingDetails(msg.arg1);
                        break;

                    default:
                        super.handleMessage(msg);
                }
            }
        }
    }

    void doBindService() {
        // BIND_AUTO_CREATE would start the service, but onResume calls this only when the service
        // is already running.
        bindService(new Intent(this, RadioPlayerServiceAkamai.class), mConnection, Context.BIND_AUTO_CREATE);
        mIsBound = true;
    }

    void doUnbindService() {
        if (mIsBound) {
            if (mServiceMessenger != null) { // If we have received the service, and hence registered with it, then now is the time to unregister.
                sendMessageToService(RadioPlayerServiceAkamai.MSG_UNREGISTER_CLIENT, 0);
            }
            unbindService(mConnection);             // Detach our existing connection.
            mIsBound = false;
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Log.d(TAG, "onServiceConnected");
        // Registers first so the service has a replyTo messenger, then asks for the current
        // playing position.
        mServiceMessenger = new Messenger(service);
        sendMessageToService(RadioPlayerServiceAkamai.MSG_REGISTER_CLIENT, 0);
        sendMessageToService(RadioPlayerServiceAkamai.MSG_PLAYING_POSITION, 0);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Only the messenger is cleared; mIsBound stays true until doUnbindService, and sends are
        // skipped meanwhile.
        mServiceMessenger = null;
    }

    /**
     * True between onResume and onPause.
     */
    private boolean mIsRunning = false;

    private void sendMessageToService(int targetMessage, int value) {
        // Sends only when bound and connected, and drops the message otherwise. value goes in arg1
        // and arg2 is 0.
        if (mIsBound) {
            Log.d(TAG, "isbound");
            if (mServiceMessenger != null) {
                Log.d(TAG, "mServiceMessenger != null");
                try {
                    Message msg = Message.obtain(null, targetMessage, value, 0);
                    msg.replyTo = mMessenger;
                    mServiceMessenger.send(msg);
                } catch (RemoteException e) {
                    Log.e(TAG, "sendMessageToService - remoteException: " + e.getMessage());
                }
            }
        }
    }





    //IS HBBTV ACTIVE AsyncTask
    public class isHbbTvActive extends AsyncTask<Integer, Void, JSONObject> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d(TAG, "isHbbTvActiveTask START");
        }

        @Override
        protected JSONObject doInBackground(Integer... showId) {
            // Runs on a worker thread. With no stored Phone_ID no request is made, and null
            // reaches onPostExecute.
            String client_id = getResources().getString(R.string.hbbtv_client_id);
            String phone_id = settings.getString("Phone_ID", "");
            String tv_id = settings.getString("TV_ID", "");
            JSONObject data = null;
            if (!phone_id.equals("")) {
                String url = "http://hbbtv.broadcaster.example/index.php/api_remote/api_checkConnection" +
                        "?client_id=" + client_id +
                        "&Phone_ID=" + phone_id +
                        "&TV_ID=" + tv_id;
                Log.d(TAG, "hbbtv url: " + url);
                data = parser.getJSONfromURL(url);
            }
            return data;
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            // The result is written with commit, which writes synchronously on the UI thread.
            boolean isHbbTvActive = parser.isHbbTvActive(json);
            Log.d(TAG, "hbbtv isActive: " + isHbbTvActive);
            settings.edit().putBoolean("HbbTV_isActive", isHbbTvActive).commit();
        }
    }

    /**
     * Signs in with the stored credentials when auto login is on; success is reported through
     * preference writes, and a known error through a toast.
     */
    private class UserLoginTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d(TAG, "UserLoginTask START");
        }

        @Override
        protected String doInBackground(Void... args) {
            // "1" means success. Empty means there is nothing to show: auto login is off,
            // credentials are missing, there was no response, or the error was not one of the two
            // known ones.
            String login_status = "";
            // LOGIN user
            String login_user = settings.getString("login_user", "");
            String login_password = settings.getString("login_password", "");
            Boolean auto_login = settings.getBoolean("login_auto", false);
            // Auto login must be enabled and both credentials non-empty.
            if (auto_login && !login_user.equals("") && !login_password.equals("")) {
                JSONObject loginData = parser.getLoginJSONfromURL(login_user, login_password);
                if (loginData != null) {
                    try {
                        HashMap<String, String> userData = parser.parseJSONlogin(loginData);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("userAvatar", userData.get("userAvatar"));
                        editor.putString("userRealname", userData.get("userRealname"));
                        editor.putString("userSession", userData.get("userSession"));
                        // These writes reach onSharedPreferenceChanged, which redraws the drawer
                        // header.
                        editor.apply();
                        login_status = "1";
                    } catch (Exception e) {
                        Log.e(TAG, "Login error: " + e.getMessage());
                        // A failed parse clears the session, which also redraws the header as
                        // signed out through onSharedPreferenceChanged.
                        settings.edit().putString("userSession", "").apply();
                        if (e.getMessage().equals("E_WRONG_LOGIN")) {
                            login_status = getResources().getString(R.string.settings_menu_login_wrong);
                        } else if (e.getMessage().equals("E_TERMS")) {
                            login_status = getResources().getString(R.string.settings_menu_login_wrong_terms);
                        }
                    }
                }
            }
            return login_status;
        }

        @Override
        protected void onPostExecute(String login_status) {
            NavigationView navView = (NavigationView) findViewById(R.id.nav_view);

            // A toast appears only for an error text, never for "1" or empty.
            if (login_status != null && !login_status.equals("1") && !login_status.equals("")) {
                Toast.makeText(NavigationDrawer.this, login_status, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Fetches the menu JSON once, parses and sorts it, and starts icon downloads whose results
     * become drawer headers.
     */
    public class DynamicMenuTask extends AsyncTask<Void, Void, JSONObject> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d(TAG, "dynamicMenuTask START");
        }

        @Override
        protected JSONObject doInBackground(Void... args) {

            String url = "https://img.broadcaster.example/_static/r199/common/sport/app_menu.json";
            JSONObject data = parser.getJSONfromURL(url);
            return data;
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            if (json != null) {
                // The parsed list replaces any earlier one, and handleDynamicMenu reads it from
                // this field.
                dynamicMenuList = parser.parseJSONdynamicMenu(json);

                try {
                    if (dynamicMenuList != null) {
                        // Weights are compared as text, ignoring case, so "10" sorts before "9".
                        Collections.sort(dynamicMenuList, new Comparator<DynamicMenu>() {
                            @Override
                            public int compare(DynamicMenu lhs, DynamicMenu rhs) {
                                return lhs.getWeight().compareToIgnoreCase(rhs.getWeight());
                            }
                        });
                        DisplayImageOptions options = new DisplayImageOptions.Builder()
                                .showImageForEmptyUri(R.drawable.ic_launcher)
                                .cacheOnDisc(true)
                                .build();
                        // Entry ids must be 0-4 for onGroupClick to route them to
                        // handleDynamicMenu; a download is started for each of the first four
                        // entries in weight order.
                        int counter = 0;
                        // load at most 4 menu items
                        for (DynamicMenu item : dynamicMenuList) {
                            Log.d(TAG, "type: " + item.getType());
                            Log.d(TAG, "icon: " + item.getIcon());
                            Log.d(TAG, "url: " + item.getUrl());
                            Log.d(TAG, "section: " + item.getSection_id());
                            // The icon URL, the id as text and the name become the three
                            // parameters read back in doInBackground.
                            new DownloadImageTask().execute(item.getIcon(), Integer.toString(item.getId()), item.getName());
                            if (++counter == 4) {
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Error parsing dynamic menu data");
                }
            }

        }

        /**
         * Downloads one icon and, on success, adds a header with the title and id stored in its
         * fields.
         */
        public class DownloadImageTask extends AsyncTask<String, Void, Drawable> {

            ImageView imageView = null;
            String title = "";
            int id = 0;


            @Override
            protected Drawable doInBackground(String... urls) {
                // urls[0] is the icon URL, urls[1] the numeric id and urls[2] the title; a
                // non-numeric id throws on the worker thread.
                title = urls[2];
                id = Integer.parseInt(urls[1]);
                return download_Image(urls[0]);
            }

            @Override
            protected void onPostExecute(Drawable result) {

                // A failed download yields null, and that entry gets no header.
                if (result != null) {
                    try {
                        DrawerExpandedMenuModel item = new DrawerExpandedMenuModel();
                        item.setIconName(title);
                        item.setId(id);
                        item.setIconImgDrawable(result);
                        // Inserted at index 0, so when the tasks finish in launch order, the entry
                        // started last ends up first, reversing the weight order. Existing group
                        // positions all shift by one.
                        listDataHeader.add(0, item);
                        mMenuAdapter.notifyDataSetChanged();
                    } catch (Exception e) {
                        Log.e(TAG, "Error parsing dynamic menu-images data");
                    }
                }


            }

            /**
             * Opens an HTTP connection, decodes the stream into a bitmap and wraps it with the
             * activity's resources; any IOException gives null. The connection is closed after
             * reading whether decoding succeeds or not.
             */
            private Drawable download_Image(String url) {

                Bitmap bitmap;

                try {
                    URL imageUrl = new URL(url);
                    HttpURLConnection connection = (HttpURLConnection) imageUrl.openConnection();
                    connection.setDoInput(true);
                    connection.connect();

                    try (InputStream in = connection.getInputStream()) {
                        bitmap = BitmapFactory.decodeStream(in);
                    } finally {
                        connection.disconnect();
                    }
                    Drawable d = new BitmapDrawable(getResources(), bitmap);
                    return d;

                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                return null;

            }
        }
    }


    // -------------------- WEATHER ----------

    public void getWeather() {
        Log.d(TAG, "getWeather");
        // The time is stored before fetching, so a failed fetch still delays the next refresh by
        // 1800 units in checkIfWeatherRefreshNeeded.
        settings.edit().putInt("weather_last_update", TimeHelper.GetUnixCurrentDateTime()).apply();
        // Null when the location flag is off or no enabled provider has a fix; fixed default
        // coordinates are used then.
        Location location = getLastKnownLocation(this);
        if (location != null) {
            new getWeatherTask().execute(weatherUrl + "&long=" + location.getLongitude() + "&lat=" + location.getLatitude());
        } else {
            // default coordinates
            new getWeatherTask().execute(weatherUrl + "&long=14.6&lat=46.0");
        }
        // request a fresh location if the last known one is older than 2 hours
        if (location != null) {
            long locationTime = location.getTime();
            // 2 * 60 * 60 * 1000 = 7,200,000 ms. A fix older than that schedules getLocation after
            // 15 s, whose listener fetches weather again for the new position.
            if (new Date().getTime() - locationTime > 2 * 60 * 60 * 1000L) {
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getLocation(NavigationDrawer.this);
                    }
                }, 15000);
            }
        }
    }

    /**
     * Downloads and parses weather on a worker thread, then sets the fields and icon and calls
     * setWeather on the UI thread.
     */
    private class getWeatherTask extends AsyncTask<String, Void, HashMap<String, String>> {

        @Override
        protected HashMap<String, String> doInBackground(String... urls) {
            // Any exception from the fetch or the parse yields null, which onPostExecute logs.
            JSONObject data = null;
            HashMap<String, String> dat = null;
            try {
                data = parser.getJSONfromURL(urls[0]);
                dat = parser.parseJSONweatherSimple(data);
            } catch (Exception e) {
                return null;
            }
            return dat;
        }

        @Override
        protected void onPostExecute(HashMap<String, String> map) {
            if (map == null) { // download or parsing failed
                Log.e(TAG, "Weather data was not successfuly obtained.");
            } else {
                try {
                    String drawableId;

                    weatherDrawable = map.get("image");
                    weatherTemp = map.get("temp");
                    weatherLocation = map.get("title");
                    drawableId = weatherDrawable;
                    // The image name is looked up as a drawable resource; 0 means there is no such
                    // drawable, and the fallback icon is used.
                    int resid = getResources().getIdentifier(drawableId, "drawable", getPackageName());
                    if (resid == 0) {
                        weatherIcon = getResources().getDrawable(R.drawable.no_weather_icon);
                    } else {
                        weatherIcon = getResources().getDrawable(resid);
                    }
                    setWeather();
                } catch (Exception e) {
                    Log.e(TAG, "Error while setting weather icon and title: " + e.getMessage());
                }
            }
        }
    }

    /**
     * Fills the header only when the icon, location, temperature and navigationView are all set.
     */
    private void setWeather() {
        Bitmap background;
        if (weatherIcon != null && weatherLocation != null && weatherTemp != null && navigationView != null) {
            TextView txtLocation = (TextView) navigationView.findViewById(R.id.drawer_weather_text);
            if (txtLocation != null) {
                txtLocation.setText(weatherLocation);
            }
            TextView txtTemp = (TextView) navigationView.findViewById(R.id.drawer_weather_text_degree);
            if (txtTemp != null) {
                txtTemp.setText(weatherTemp + "°C");
            }
            ImageView img = (ImageView) navigationView.findViewById(R.id.drawer_weather_icon);
            if (img != null) {
                img.setImageDrawable(weatherIcon);
            }

            //ustrezna slika bg
            int weatherImage = R.drawable.weather_max_sonce;
            switch (weatherDrawable) {
                case "clear_cloudy_mod":
                case "clear_cloudy_prev":
                case "clear_showers":
                    weatherImage = R.drawable.weather_max_delno_oblacno;
                    break;
                case "cloudy":
                case "thunderstorm":
                    weatherImage = R.drawable.weather_max_oblacno;
                    break;
                case "fog":
                case "clear_fog_cloudy":
                    weatherImage = R.drawable.weather_max_megla;
                    break;
                case "showers":
                case "showers_copy":
                case "showers_light":
                case "showers_light_copy":
                    weatherImage = R.drawable.weather_max_dez;
                    break;
                case "clear_snow":
                case "flurries":
                case "rain_snow":
                case "snow":
                case "sun_rain_snow":
                    weatherImage = R.drawable.weather_max_sneg;
                    break;
                case "night":
                case "no_weather_icon":
                    weatherImage = R.drawable.weather_max_noc;
                    break;
                case "clear":
                case "clear_cloudy_slight":
                case "clear_fog":
                    weatherImage = R.drawable.weather_max_sonce;
                    break;
            }

            try {
                background = BitmapFactory.decodeResource(getResources(), weatherImage);
                LinearLayout ll = (LinearLayout) navigationView.findViewById(R.id.drawer_header_ll);
                // extractThumbnail scales and centre-crops the bitmap to the header's current
                // size, and the source is recycled once the thumbnail exists.
                Bitmap bitmap = ThumbnailUtils.extractThumbnail(background, ll.getWidth(), ll.getHeight());
                ll.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
                background.recycle();
            } catch (OutOfMemoryError e) {
                Log.e(TAG, "OutOfMemoryError: " + e.getMessage());
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // The retry decodes at one eighth of width and height, so 1/64 of the pixels;
                    // a second OutOfMemoryError leaves the header without a new background.
                    options.inSampleSize = 8;
                    background = BitmapFactory.decodeResource(getResources(), weatherImage, options);
                    LinearLayout ll = (LinearLayout) navigationView.findViewById(R.id.drawer_header_ll);
                    Bitmap bitmap = ThumbnailUtils.extractThumbnail(background, ll.getWidth(), ll.getHeight());
                    ll.setBackgroundDrawable(new BitmapDrawable(getResources(), bitmap));
                    background.recycle();
                } catch (OutOfMemoryError e2) {
                    Log.e(TAG, "OutOfMemoryError NE BO SLIKE ");
                }
            } catch (Exception e) {
                Log.e(TAG, "Exception: " + e.getMessage());
            }

            LinearLayout weatherLL = (LinearLayout) navigationView.findViewById(R.id.drawer_weather);
            if (weatherLL != null) {
                // The listener reads the fields at click time, so it passes the latest weather
                // even after later refreshes.
                weatherLL.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Bundle b = new Bundle();
                        b.putString("weatherLocation", weatherLocation);
                        b.putString("weatherTemp", weatherTemp);
                        b.putString("weatherDrawable", weatherDrawable);
                        Intent activityIntent = new Intent(NavigationDrawer.this, NewsWeatherActivity.class);
                        activityIntent.putExtras(b);
                        startActivity(activityIntent);
                    }
                });
            }

        }
    }

    /**
     * Returns null without the location flag. Otherwise walks the enabled providers from last to
     * first and returns the first non-null fix; the best provider is only logged. Also sets lm,
     * which onPause uses.
     */
    public Location getLastKnownLocation(Context context) {
        Log.d(TAG, "getLastKnownLocation");
        if (!PERMISSION_LOCATION) {
            return null;
        }
        Location l = null;
        try {
            lm = (LocationManager) context.getSystemService(LOCATION_SERVICE);
        } catch (Exception e) {
            Log.e(TAG, "getLastKnownLocation exception: " + e.getMessage());
            return null;
        }
        List<String> providers = lm.getProviders(true);
        /* Loop over the array backwards, and if you get a location, then break out the loop*/
        if (providers != null) {

            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_COARSE);

            String provider = lm.getBestProvider(criteria, false);
            Log.d(TAG, "best provider: " + provider);

            for (int i = providers.size() - 1; i >= 0; i--) {
                try {
                    // A SecurityException is logged, and the loop moves on to the next provider.
                    l = lm.getLastKnownLocation(providers.get(i));
                } catch (SecurityException e) {
                    Log.e(TAG, "SecurityException in getlastknowlocation");
                }
                if (l != null) break;
            }
        }
        return l;
    }

    /**
     * Asks the best coarse provider, enabled or not, for one fix. The return value is always null;
     * locationListener handles the fix by fetching weather and removing itself, and updates are
     * also removed after 30 s.
     */
    public Location getLocation(Context context) {
        Log.d(TAG, "getLocation");
        if (!PERMISSION_LOCATION) {
            return null;
        }
        Location l = null;
        try {
            lm = (LocationManager) context.getSystemService(LOCATION_SERVICE);
        } catch (Exception e) {
            Log.e(TAG, "getLocation exception: " + e.getMessage());
            return null;
        }
        List<String> providers = lm.getProviders(true);
        if (providers != null) {

            Criteria criteria = new Criteria();
            criteria.setAccuracy(Criteria.ACCURACY_COARSE);

            String provider = lm.getBestProvider(criteria, false);
            Log.d(TAG, "best provider: " + provider);

            // A new listener replaces the field, and onPause and the timeout remove whichever
            // listener the field holds when they run.
            locationListener = new LocationListener() {
                public void onLocationChanged(Location location) {
                    // Called when a new location is found
                    Log.d(TAG, "onLocationChanged. loc long=" + location.getLongitude() + " lat=" + location.getLatitude());
                    new getWeatherTask().execute(weatherUrl + "&long=" + location.getLongitude() + "&lat=" + location.getLatitude());
                    lm.removeUpdates(locationListener); // only a single update is needed
                }

                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                public void onProviderEnabled(String provider) {
                }

                public void onProviderDisabled(String provider) {
                }
            };
            try {
                // A null looper makes the callback run on the calling thread's looper; a null
                // provider or a missing permission is caught and logged.
                lm.requestSingleUpdate(provider, locationListener, null);
            } catch (Exception e) {
                Log.e(TAG, "getLocation exc: " + e.getMessage());
            }
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (lm != null && locationListener != null) {
                        Log.d(TAG, "locationListener timeout. Removing updates!");
                        lm.removeUpdates(locationListener); // remove updates after 30sec
                    }

                }
            }, 1000 * 30); // after 30 sec
        }
        return l;
    }
}
