/*
 * Shows a list of TV channels with their guide data, lets the user open one channel's daily
 * schedule with a seven-day date spinner, fetches a programme's description into a dialog in the
 * background, and starts live playback in LivePlayerActivity. Guide data comes from an EPG object
 * that is created anew in each onResume. fillEpgData binds the channel list, a row click leads to
 * fillAdvancedEpgData, and a schedule row click leads to fillDetailsData, whose
 * DownloadDescriptionTask hands its JSON to showDetails. The field detailsOpenLevel records which
 * layer is shown, and the toolbar button, onBackPressed and goOnUpperLevel move it back down
 * together with setDisplayedChild. onResume also turns a link carried by the activity's intent
 * into playback of channel index 0 to 5, and the list scroll position saved before leaving the
 * list is restored by fillEpgData.
 */
package si.elsaza.rtv;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import si.elsaza.rtv.adapters.AdvancedEpgAdapter;
import si.elsaza.rtv.adapters.TvProgramsListViewAdapter;
import si.elsaza.rtv.objects.Program;
import si.elsaza.rtv.util.EPG;
import si.elsaza.rtv.util.JSONParser;
import si.elsaza.rtv.util.TimeHelper;
import si.elsaza.rtv.util.XMLParser;

public class TvFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Coarse platform bucket set in onCreateView from SDK_INT: 2 for API 7 to 10, 3 for 11 to 13,
	 * 4 for 14 and up, 0 for anything lower.
	 */
	private int AndroidVersion = 2;
	private String TAG = "TvFragment";
	
	AlertDialog.Builder alertbox;
    private SharedPreferences settings;
	Toolbar toolbar = null;
	
    private GestureDetector gestureDetector;
    private GestureDetector gestureDetectorScroll;
    View.OnTouchListener gestureListener;
    JSONParser jsonParser;
    XMLParser xmlparser;
    public static final String PREFS_NAME = "rtv_livetv_prefs"; // .xml
    
	/**
	 * The 20 empty slots only exist until onResume replaces the whole array with the
	 * tv_program_api_ids resource.
	 */
	private String[] programApiIds = new String[20]; 
	
	/**
	 * Drawable ids resolved from resource names in onCreateView; detailsProgramPosition, a row
	 * index of the channel list, is used directly as an index here and in programNames.
	 */
	private ArrayList<Integer> programIconsBig = new ArrayList<Integer>();
	private ArrayList<Integer> programIcons = new ArrayList<Integer>();
	private ArrayList<String> programNames = new ArrayList<String>();
		
	ListView listView;
    ListView listViewAdvancedEpg;
    LinearLayout advancedEpg;
    Intent playbackServiceIntent;
    View myFragmentView;
    private LinearLayout rtvprograms;
    Intent newIntent;
    ArrayList<HashMap<String, Object>> menuItems;
    ArrayList<Program> DetailsProgramPrograms;
    EPG epg;
    
    /**
     * Channel row index chosen in the channel list, used for the daily schedule, its header and
     * detailsImageClick.
     */
    int detailsProgramPosition = 0;
    int detailsShowPosition = 0;
    /**
     * Which layer is shown: 0 is the channel list, 1 is one channel's daily schedule, and 2 is
     * handled by the back paths, which step it down to 1.
     */
    int detailsOpenLevel = 0;
    /**
     * First visible row and its pixel offset, written by saveIndexAndTopPosition and read back by
     * fillEpgData.
     */
    private int positionIndex = 0;
    private int positionTop = 0;
    
    /**
     * Held in a field so that showDetails, running when the download finishes, can fill the same
     * description dialog that fillDetailsData opened.
     */
    public Dialog dialog;
    DownloadDescriptionTask downloadDescriptionTask;
    TabHost mTabHost;    
    WebView mWebView;
    
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {    		
		// The toolbar belongs to the host activity, not to this fragment's layout, so it is looked
		// up through getActivity() and may be null.
		myFragmentView = inflater.inflate(R.layout.rtvprograms, container, false);
    	listView = (ListView) myFragmentView.findViewById(R.id.list);
		advancedEpg = (LinearLayout) myFragmentView.findViewById(R.id.advanced_epg);
		toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);

		if (toolbar != null) {
			toolbar.setNavigationIcon(R.drawable.ic_drawer_mmc);
	    	// The navigation button steps back one layer while a schedule is open and opens the
	    	// activity's drawer only when the channel list is showing.
	    	toolbar.setNavigationOnClickListener(new View.OnClickListener(){
	    		public void onClick(View view){
	        		if (detailsOpenLevel == 2){
	            		setDisplayedChild(1);
	            		detailsOpenLevel = 1;  
	        		}
	        		else if (detailsOpenLevel == 1){
	            		setDisplayedChild(0);
	            		detailsOpenLevel = 0;
	            		toolbar.setNavigationIcon(R.drawable.ic_drawer_mmc);	        			
	        		}
	        		else {
	        			final Activity activity = getActivity();
	        			if (activity != null) {
	                        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
	        				if (drawer != null)
	        				    drawer.openDrawer(GravityCompat.START);
	        			}
	        		}
	    		}
	    	});
		}
		
		rtvprograms = (LinearLayout) myFragmentView.findViewById(R.id.rtvprograms);
        		
    	// getIdentifier looks each drawable up by name at run time and returns 0 when no drawable
    	// has that name, so an entry of 0 in these lists means an unresolved icon.
    	String[] icons = getResources().getStringArray(R.array.tv_program_icons);
		for (int i = 0; i < icons.length; i++)
		{
			programIcons.add(getResources().getIdentifier(icons[i], 
					"drawable", "si.elsaza.rtv"));
		}
		
    	String[] iconsBig = getResources().getStringArray(R.array.tv_program_icons_big);
		for (int i = 0; i < iconsBig.length; i++)
		{
			programIconsBig.add(getResources().getIdentifier(iconsBig[i], 
					"drawable", "si.elsaza.rtv"));
		}
  		
     	// The names, both icon lists and the API ids come from parallel resource arrays, so
     	// entries at the same index describe the same channel.
     	String[] names = getResources().getStringArray(R.array.tv_program_names);
		for (int i = 0; i < names.length; i++)
		{
			programNames.add(names[i]);
		}
		
	    if (Build.VERSION.SDK_INT >= 7 && Build.VERSION.SDK_INT <=10) {
	    	AndroidVersion = 2;
	    } else if (Build.VERSION.SDK_INT >= 11 && Build.VERSION.SDK_INT <=13) {
	    	AndroidVersion = 3;
	    } else if (Build.VERSION.SDK_INT >= 14) {
	    	AndroidVersion = 4;
	    } else {
	    	AndroidVersion = 0;
	    }
	
		// The listener registered on these default preferences in onResume is removed again in
		// onPause.
		settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
	
        Log.d(TAG, "hidden webview: " + "https://live.broadcaster.example/zivo/?_=pixel&utc_source=android");
		// Loads a fixed page into the layout's WebView with JavaScript enabled; the page is not
		// otherwise used by this class.
		WebView webView = (WebView) myFragmentView.findViewById(R.id.webViewPrograms);
		webView.setWebViewClient(new WebViewClient() {
		      // Returning false lets the WebView follow every redirect itself instead of handing
		      // it to another app.
		      public boolean shouldOverrideUrlLoading(WebView view, String url) {
	              return false;
		      }
		});
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl("https://live.broadcaster.example/zivo/?_=pixel&utc_source=android");

		return myFragmentView;
    }
    
    public void onCreate(Bundle savedInstanceState) { 
        super.onCreate(savedInstanceState);

        // Without this the fragment's onCreateOptionsMenu and onOptionsItemSelected would not be
        // called.
        setHasOptionsMenu(true);
		
		// Created here, before any view exists, because both the description task and showDetails
		// share this parser.
		jsonParser = new JSONParser(getActivity());
    }
      
    /**
     * Index 0 shows the channel list and 1 the schedule panel; any other index leaves visibility
     * unchanged.
     */
    public void setDisplayedChild(int childIndex){
    	if (childIndex == 0){ // epg
        	listView.setVisibility(View.VISIBLE);
    		advancedEpg.setVisibility(View.GONE);
    	}
    	else if (childIndex == 1){ // advanced epg	
        	listView.setVisibility(View.GONE);
    		advancedEpg.setVisibility(View.VISIBLE);
    	}
    }

    // Called when the fragment is now visible for the user.
    @Override
    public void onStart() {
        super.onStart();
    }

    // Called just before the fragment is destroyed
    @Override
    public void onDestroy() {
    	Log.d(TAG, "onDestroy");
    	
    	// Stops a pending description download so its onPostExecute does not update a dialog after
    	// the fragment is gone.
    	cancelAsyncTask();

    	super.onDestroy();
    }
    
    @Override
    public void onDestroyView() {
    	super.onDestroyView();
    }
    
    // Called when the fragment is no longer visible to the user
    @Override
    public void onStop() {
        super.onStop();
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first keeps items from an earlier inflation from piling up before this
        // fragment's menu is added.
        menu.clear();
   		inflater.inflate(R.menu.activity_live_tv, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
 
        switch (id)
        {
        case android.R.id.home:
        	// At the channel list, Home is consumed but does nothing; it never finishes the
        	// activity as onBackPressed would at level 0.
        	if (detailsOpenLevel > 0)
        		onBackPressed();
        	return true;
        case R.id.menu_refresh_tv:
        	// Returning false here reports the refresh item as not handled after the error dialog
        	// is shown.
        	if(!checkConn()) {
				show_error("", getResources().getString(R.string.no_connection), false);
	            return false;
			}
        	// Saves the scroll position first, because fillEpgData replaces the adapter and
        	// restores the saved position right away.
        	saveIndexAndTopPosition();
        	// Shows placeholder rows before the reload starts, so the list is not left with stale
        	// guide data.
        	menuItems = epg.get_empty_programs_for_list("tv", -1, false);
        	fillEpgData();
        	epg.resfreshEpg();
            return true;
        default:
        	return super.onOptionsItemSelected(item);
        }   
    }
    
	@Override
	public void onResume(){
		super.onResume();
		Log.d(TAG, "onResume");
        
        // Every resume starts on the channel list, even if a schedule was open when the fragment
        // was paused.
        setDisplayedChild(0);
		detailsOpenLevel = 0;
		toolbar.setNavigationIcon(R.drawable.ic_drawer_mmc);
       	programApiIds = getResources().getStringArray(R.array.tv_program_api_ids);	
			
        settings.registerOnSharedPreferenceChangeListener(this);
        		
        // A fresh EPG on each resume; onSharedPreferenceChanged and the refresh item use this same
        // instance.
        epg = new EPG(getActivity());

        checkConn();
        // With no usable guide data stored, placeholder rows are shown and a download is started;
        // otherwise the stored data fills the list at once.
        if (!epg.checkEPGstatus()){
        	detailsOpenLevel = 0;
        	Log.d(TAG, "onResume - no EPG");
        	menuItems = epg.get_empty_programs_for_list("tv", -1, false);
        	fillEpgData();
        	epg.getEpg(0);
        }
        else {
        	detailsOpenLevel = 0;
        	menuItems = epg.get_all_programs_for_list2("tv", 99, -1, false);
			fillEpgData();
        }
		        
        Log.d(TAG, "check URI data");
        // A link in the activity's launch intent opens a channel directly; the data is cleared
        // after handling so a later resume does not handle it again.
        Uri uriData = getActivity().getIntent().getData();
		if(uriData != null){
			Log.d(TAG, "has URI data");
			String scheme = uriData.getScheme(); //"http"
			String host = uriData.getHost();
			if (scheme.equals("http") && host.equals("archive.broadcaster.example")){
				List<String> params = uriData.getPathSegments();
				// No path segments: the channel is taken from the URL fragment, or from the hash
				// query parameter when there is no fragment.
				if (params.size() == 0){ // oldstyle
					String encodedFragment = uriData.getEncodedFragment();
					if (encodedFragment == null)
						encodedFragment = uriData.getQueryParameter("hash");
					
					if(!checkLiveTvConn()){
						show_error_wifi(getResources().getString(R.string.mobile_network_alert_title), getResources().getString(R.string.mobile_network_alert_desc), true);
						return;
					}

					// Each pattern is tested against the whole string, for example a fragment
					// containing tv.slo2 starts channel index 1.
					if (encodedFragment != null){ // live tv
						if (encodedFragment.matches(".*tv.slo1.*")) {
							startPlaying(0);
						} else if (encodedFragment.matches(".*tv.slo2.*")) {
							startPlaying(1);
						} else if (encodedFragment.matches(".*tv.slo3.*")) {
							startPlaying(2);
						} else if (encodedFragment.matches(".*tv.kp1.*")) {
							startPlaying(3);
						} else if (encodedFragment.matches(".*tv.mb1.*")) {
							startPlaying(4);
						} else if (encodedFragment.matches(".*tv.mmctv.*")) {
							startPlaying(5);
						}
					
						// Unless the link names a radio station, the activity finishes, so after a
						// TV link only the player stays on screen.
						if (!encodedFragment.matches(".*ra.a1.*")
								&& !encodedFragment.matches(".*ra.val202.*")
								&& !encodedFragment.matches(".*ra.ars.*")
								&& !encodedFragment.matches(".*ra.mb1.*")
								&& !encodedFragment.matches(".*ra.rsi.*")
								&& !encodedFragment.matches(".*ra.kp.*")) {
							getActivity().finish();
						}
					}
				}
				else if (params.size() >= 3){
                    String param = params.get(2);
					if(!checkLiveTvConn()){
						show_error_wifi(getResources().getString(R.string.mobile_network_alert_title), getResources().getString(R.string.mobile_network_alert_desc), true);
						return;
					}

					if (param.equals("tv.slo1")) {
						startPlaying(0);
					} else if (param.equals("tv.slo2")) {
						startPlaying(1);
					} else if (param.equals("tv.slo3")) {
						startPlaying(2);
					} else if (param.equals("tv.kp1")) {
						startPlaying(3);
					} else if (param.equals("tv.mb1")) {
						startPlaying(4);
					} else if (param.equals("tv.mmctv")) {
						startPlaying(5);
					}
					
					if (!param.equals("ra.a1")
							&& !param.equals("ra.val202")
							&& !param.equals("ra.ars")
							&& !param.equals("ra.mb1")
							&& !param.equals("ra.rsi")
							&& !param.equals("ra.kp")
							&& !param.equals("ra.capo")
							&& !param.equals("ra.mmr")) {
						getActivity().finish();
					}
				}
				getActivity().getIntent().setData(null);
			}
			else if (scheme.equals("http") && host.equals("live.broadcaster.example")){
				if(!checkLiveTvConn()){
					show_error_wifi(getResources().getString(R.string.mobile_network_alert_title), getResources().getString(R.string.mobile_network_alert_desc), true);
					return;
				}
				
				List<String> params = uriData.getPathSegments();
				// For example a path ending in tvs3 starts channel index 2, and then the activity
				// finishes because tvs3 is not one of the radio names.
				final String realParam = params.isEmpty() ? "" : params.get(params.size()-1);
				if (realParam.equals("tvs1")) {
					startPlaying(0);
				} else if (realParam.equals("tvs2")) {
					startPlaying(1);
				} else if (realParam.equals("tvs3")) {
					startPlaying(2);
				} else if (realParam.equals("tvkp")) {
					startPlaying(3);
				} else if (realParam.equals("tvmb")) {
					startPlaying(4);
				} else if (realParam.equals("tvmmc")) {
					startPlaying(5);
				}
				
				if (!realParam.equals("ra1")
						&& !realParam.equals("val202")
						&& !realParam.equals("ars")
						&& !realParam.equals("ramb")
						&& !realParam.equals("rasi")
						&& !realParam.equals("rakp")
						&& !realParam.equals("capo")
						&& !realParam.equals("rammr")) {
					getActivity().finish();
				}
				getActivity().getIntent().setData(null);
			}
		}	
	}

	@Override
	public void onPause() {
		super.onPause();
		// Unregistered here to pair with the registration in onResume, so preference changes are
		// not delivered while paused.
		settings.unregisterOnSharedPreferenceChangeListener(this);
		// Keeps the channel list position for the next fillEpgData after the user returns.
		saveIndexAndTopPosition();
	}

	// Used for LandScape / Portrait mode change
    @Override
    public void onConfigurationChanged(Configuration config) {
	    super.onConfigurationChanged(config);   
    }
    
    @SuppressWarnings("deprecation")
	private int getScreenOrientation()
    {
        // Compares the default display's width and height: 1080 by 1920 gives portrait, 1920 by
        // 1080 landscape, equal sides give square.
        Display getOrient = getActivity().getWindowManager().getDefaultDisplay();
        int orientation;
        if(getOrient.getWidth() == getOrient.getHeight()){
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
	
    public boolean checkConn() {
    	ConnectivityManager cm =
    	        (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
    	// No active network, or one that is not connected or not available, counts as offline.
    	NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
    	if (activeNetwork == null || !activeNetwork.isConnected() || !activeNetwork.isAvailable())
    		return false;
    	return true;
    }
    
	public boolean checkLiveTvConn() {
		// Delegates to checkConn, so it always gives the same answer as that method.
		return checkConn();
    }
	
	/*************************************** Show Error Dialog **********************************/
	public void show_error(String title, String msg, final boolean finish)
	{
		// With finish set, pressing OK also finishes the host activity; otherwise the dialog only
		// closes.
		Log.e(TAG, "Show Error: " + title + " msg: " + msg);
		alertbox = new AlertDialog.Builder(getActivity());
		alertbox.setTitle(title);
		alertbox.setMessage(msg);
		alertbox.setNeutralButton(getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface arg0, int arg1) {
						if (finish) {
							getActivity().finish();
						}
					}
				});
		alertbox.show();
	}
	
	/**
	 * Same as show_error, plus a second button that opens PreferencesActivity without closing this
	 * screen.
	 */
	public void show_error_wifi(String title, String msg, final boolean finish)
	{
		Log.e(TAG, "Show Error: " + title + " msg: " + msg);
		alertbox = new AlertDialog.Builder(getActivity());
		alertbox.setTitle(title);
		alertbox.setMessage(msg);
		alertbox.setNeutralButton(getResources().getString(R.string.ok),
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface arg0, int arg1) {
						if (finish) {
							getActivity().finish();
						}
					}
				});
		alertbox.setPositiveButton("Odpri nastavitve",
				new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface arg0, int arg1) {
						Intent intent = new Intent(getActivity(), PreferencesActivity.class);
						startActivity(intent);
					}
				});
		alertbox.show();
	}
	
    private void fillEpgData(){
    	// Restores the drawer icon, since this list is the top layer.
    	toolbar.setNavigationIcon(R.drawable.ic_drawer_mmc);
    	// set adapter
    	TvProgramsListViewAdapter mAdapter = new TvProgramsListViewAdapter(getActivity() ,R.layout.list_item, menuItems);
    	Log.d(TAG, "adapter size: " + mAdapter.getCount());
    	listView.setAdapter(mAdapter);
		// Puts the saved row back at its saved pixel offset, for example row 12 with its top 30
		// pixels above the list's top edge.
		listView.setSelectionFromTop(positionIndex, positionTop);

        // A row click opens that channel's schedule for days_ago 0 and moves detailsOpenLevel to
        // 1; offline, only the error dialog is shown.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position,
					long arg3) {
				if(!checkConn()) {
					show_error("", getResources().getString(R.string.no_connection), false);
		            return;
				}

				Log.d(TAG, "view: " + view);
				saveIndexAndTopPosition();

				// The clicked row index is taken as the channel index for getDailyEPG and for
				// programNames and programIconsBig.
				detailsProgramPosition = position;
		    	fillAdvancedEpgData(0);
		    	
		    	setDisplayedChild(1);
				detailsOpenLevel = 1;
			}
		});
	}

    // Fills the daily program list of the selected channel and the date spinner
    private void fillAdvancedEpgData(int days_ago){
    	// The back arrow marks that the navigation button now returns to the channel list.
    	toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);

    	DetailsProgramPrograms = epg.getDailyEPG("tv", detailsProgramPosition, days_ago);

		Spinner spinner = (Spinner) myFragmentView.findViewById(R.id.aepg_rtv_program_date_spinner);
		// With no programmes for the day, the date spinner keeps its previous adapter and listener
		// and only the list below is replaced.
		if (DetailsProgramPrograms.size() > 0){
	        String start_date = epg.GetCurrentDateTime("yyyy-MM-dd")+" "+epg.start_hour;
	        String now_date = epg.GetCurrentDateTime("yyyy-MM-dd HH:mm");
	        String first_date = "";
	        String second_date = "";
	        String last_but_one_date = "";
			String last_date = "";
			String last_but_two_date = "";
			String last_but_three_date = "";
			String seventh_date = "";
	        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			try{
		        // The guide day starts at epg.start_hour, so before that hour of today the seven
		        // dates begin two days back; at or after it they begin one day back.
		        if (format.parse(start_date).after(format.parse(now_date))){ // before start hour show epg for previous day
			        first_date = epg.GetCurrentDateTime("d.M.yyyy",-2);
			        second_date = epg.GetCurrentDateTime("d.M.yyyy",-1);
			        last_but_one_date = epg.GetCurrentDateTime("d.M.yyyy");
			        last_date = epg.GetCurrentDateTime("d.M.yyyy",1);
			        last_but_two_date = epg.GetCurrentDateTime("d.M.yyyy",2);
			        last_but_three_date = epg.GetCurrentDateTime("d.M.yyyy",3);
			        seventh_date = epg.GetCurrentDateTime("d.M.yyyy",4);
		        }
		        else{
			        first_date = epg.GetCurrentDateTime("d.M.yyyy",-1);
			        second_date = epg.GetCurrentDateTime("d.M.yyyy");
			        last_but_one_date = epg.GetCurrentDateTime("d.M.yyyy",1);
			        last_date = epg.GetCurrentDateTime("d.M.yyyy",2);
			        last_but_two_date = epg.GetCurrentDateTime("d.M.yyyy",3);
			        last_but_three_date = epg.GetCurrentDateTime("d.M.yyyy",4);
			        seventh_date = epg.GetCurrentDateTime("d.M.yyyy",5);
		        }

			} catch (ParseException e) {
				Log.e(TAG, "ParseException, checkEPGstatus: " + e.getMessage());
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Seven entries, each a weekday label from TimeHelper followed by the date; index 1 is
			// the current guide day.
			List<String> SpinnerArray =  new ArrayList<String>();
			SpinnerArray.add(TimeHelper.unixToDayOfWeekTime(getActivity(), TimeHelper.prettyToUnixDateTime("d.M.yyyy", first_date)) + ", " + first_date);
			SpinnerArray.add(TimeHelper.unixToDayOfWeekTime(getActivity(), TimeHelper.prettyToUnixDateTime("d.M.yyyy", second_date)) + ", " + second_date);
			SpinnerArray.add(TimeHelper.unixToDayOfWeekTime(getActivity(), TimeHelper.prettyToUnixDateTime("d.M.yyyy", last_but_one_date)) + ", " + last_but_one_date);
			SpinnerArray.add(TimeHelper.unixToDayOfWeekTime(getActivity(), TimeHelper.prettyToUnixDateTime("d.M.yyyy", last_date)) + ", " + last_date);
			SpinnerArray.add(TimeHelper.unixToDayOfWeekTime(getActivity(), TimeHelper.prettyToUnixDateTime("d.M.yyyy", last_but_two_date)) + ", " + last_but_two_date);
			SpinnerArray.add(TimeHelper.unixToDayOfWeekTime(getActivity(), TimeHelper.prettyToUnixDateTime("d.M.yyyy", last_but_three_date)) + ", " + last_but_three_date);
			SpinnerArray.add(TimeHelper.unixToDayOfWeekTime(getActivity(), TimeHelper.prettyToUnixDateTime("d.M.yyyy", seventh_date)) + ", " + seventh_date);
	
	        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
	                getActivity(), R.layout.spinner_item, SpinnerArray);
	
	        adapter.setDropDownViewResource(R.layout.spinner_item_dropdown);
	        spinner.setAdapter(adapter);
	
	        // Spinner index is days_ago + 1. Index 1 is days_ago 0 and index 3 is days_ago 2, and
	        // index 0 passes -1 back into getDailyEPG.
	        // The previous day's listener must not see this selection, or it would rebuild again.
	        spinner.setOnItemSelectedListener(null);
	        spinner.setSelection(days_ago + 1);

        	spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	            	// Selecting the entry that is already shown does nothing.
	            	if (position != days_ago + 1) { 
	            		fillAdvancedEpgData(position - 1);
	            	}
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {
				}
	        	
	        });
		}
		// Bound even when the day is empty, so an empty list replaces the previous channel's
		// schedule.
		AdvancedEpgAdapter mAdapter = new AdvancedEpgAdapter(getActivity() ,R.layout.list_item_advanced_epg, DetailsProgramPrograms);
		
		listViewAdvancedEpg = (ListView) myFragmentView.findViewById(R.id.advanced_epg_list);
    	TextView program_name = (TextView) myFragmentView.findViewById(R.id.aepg_rtv_program_name);
    	program_name.setText(programNames.get(detailsProgramPosition));
    	
    	ImageView program_icon = (ImageView) myFragmentView.findViewById(R.id.aepg_rtv_program_icon);
    	program_icon.setImageResource(programIconsBig.get(detailsProgramPosition));
        	
    	listViewAdvancedEpg.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
        // Finds the first programme that starts after now and scrolls so it sits three rows below
        // the top; for example a first future programme at index 5 scrolls to row 2.
        int current_time = EPG.GetUnixCurrentDateTime(0);
        int i = 0;
        for (Program singlePrg : DetailsProgramPrograms)
        {
        	if (singlePrg.getStart() > current_time) {
        		int rowToScroll = i - 3;
        		// The first three rows have no three earlier rows, so the target is held at row 0.
        		if (rowToScroll < 0) {
        			rowToScroll = 0;
        		}
    	        // Animated scrolling needs API 11; older platforms jump straight to the row
    	        // instead.
    	        if (Build.VERSION.SDK_INT>=11){ 
    	        	smoothScrollAPI11(listViewAdvancedEpg, rowToScroll);
                } else {
    	        	smoothScroll(listViewAdvancedEpg, rowToScroll);
    	        }
        		break;
        	}
        	i++;
        }
        
        // The row's title, id, station and date go to fillDetailsData, which builds the
        // description query from the last three.
        listViewAdvancedEpg.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position,
					long arg3) {
				String name = DetailsProgramPrograms.get(position).getTitle();
				String idec = DetailsProgramPrograms.get(position).getIdec();
				String station = DetailsProgramPrograms.get(position).getStation();
				String shp = DetailsProgramPrograms.get(position).getDate();
				fillDetailsData(name, idec, station, shp);
			}
		});
	}
    
    private void fillDetailsData(String sourceName, String idec, String station, String date){
    	// The new dialog replaces the field, so showDetails always writes into the most recently
    	// opened description dialog.
    	dialog = new Dialog(getActivity(), R.style.AboutDialogCustom);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.about_dialog);
        
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);

        // The query is built from the row's idec, station and date, joined without URL encoding.
        String url = "https://api.broadcaster.example/spored/getSearch?"
				+ "client_id=YOUR_CLIENT_ID"
				+ "&idec=" + idec
				+ "&station=" + station
				+ "&date=" + date;
             
        TextView about_title = (TextView) dialog.findViewById(R.id.about_title_id);
        about_title.setText(sourceName);
        TextView about_desc = (TextView) dialog.findViewById(R.id.about_desc_id);
        about_desc.setText("");
        ProgressBar about_desc_progress_bar = (ProgressBar) dialog.findViewById(R.id.about_desc_progress_bar);
        // The spinner stays visible until showDetails receives the download result.
        about_desc_progress_bar.setVisibility(View.VISIBLE);
        
        // Only one description download runs at a time; an unfinished earlier one is cancelled
        // before the new one starts.
        cancelAsyncTask();
        downloadDescriptionTask = new DownloadDescriptionTask();
        downloadDescriptionTask.execute(url);
        Log.d(TAG, "URL: " + url);
        
        Button dialogButton = (Button) dialog.findViewById(R.id.dialog_button_close);
        dialogButton.setText(R.string.about_close);
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();    			
            }
        });
        
        dialog.show();
    }
    
	/**
	 * Downloads the description JSON on a background thread and passes it to showDetails on the UI
	 * thread.
	 */
	public class DownloadDescriptionTask extends AsyncTask<String, Void, JSONObject> {
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.d(TAG, "DownloadDescriptionTask START");
		}
		
		@Override
		protected JSONObject doInBackground(String... params) {
			String url = params[0];
			// Runs off the UI thread; a null result reaches onPostExecute, which showDetails
			// treats as no data.
			JSONObject json = jsonParser.getJSONfromURL(url);
			return json;
		}

		@Override
		protected void onPostExecute(JSONObject json) {
			// AsyncTask calls onPostExecute only when the task was not cancelled, so a download
			// stopped by cancelAsyncTask never reaches showDetails.
			showDetails(json);
	    }
	}
	
    public void showDetails(JSONObject json) {
    	// Only a dialog opened by fillDetailsData is filled; the About dialog is a local variable
    	// and is never touched here.
    	if (dialog == null)
    		return;
    	
    	TextView about_desc = (TextView) dialog.findViewById(R.id.about_desc_id);
        ProgressBar about_desc_progress_bar = (ProgressBar) dialog.findViewById(R.id.about_desc_progress_bar);
        about_desc_progress_bar.setVisibility(View.GONE);
    	
    	// A failed download and a response with an empty description both show the same no-data
    	// text.
    	if (json == null) {
    		about_desc.setText(getResources().getString(R.string.no_display_data));
    		return;
        }
    	
    	String details = jsonParser.parseJSONgetSearchSpored(json);
    	if (details.equals("")) {
    		about_desc.setText(getResources().getString(R.string.no_display_data));
    	}
    	else {
    		// The description is rendered as HTML, so its markup shows as formatting instead of
    		// raw tags.
    		about_desc.setText(Html.fromHtml(details));    		
    	}
	}
    
    private void cancelAsyncTask() {
    	// cancel(true) may interrupt the running download thread; a task that has already finished
    	// is left alone.
    	if (downloadDescriptionTask != null && downloadDescriptionTask.getStatus() != AsyncTask.Status.FINISHED) {
    		downloadDescriptionTask.cancel(true);    		
        }
    }
	
    // to return to current position in epg data ListView 
    private void saveIndexAndTopPosition()
    {      
        try{
        	// The row index alone would restore the list a little off; the child's top offset
        	// keeps the partly scrolled row in the same place.
        	positionIndex = listView.getFirstVisiblePosition();  

        	//getTop() - Distance of the top of the view from the top of the ListView  
        	View v = listView.getChildAt(0);
        	// An empty list has no child at index 0, so the offset falls back to 0.
        	positionTop = (v == null) ? 0 : v.getTop();  
        } 
        catch (Exception e)
        {
        	Log.e(TAG, "saveIndexAndTopPosition: " + e.getMessage());
        }
    }
     
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void smoothScrollAPI11(final ListView list, final int position){
        Log.d(TAG, "smoothScrollAPI11, position: " + position);
        // Posting waits for the list to lay out its rows, so getLastVisiblePosition reflects the
        // newly bound adapter.
        list.post(new Runnable() {
            @Override
            public void run() {
           	    int pos = position;
           		int top = list.getLastVisiblePosition();
           		
           		if (-1 != top) {
           			// Moves the target up one row when it divides evenly by the visible row count;
           			// for example target 8 with last visible row 7 gives 8 % 8 == 0 and scrolls to
           			// 7.
           			if (pos % (top + 1) == 0) { // known bug android 4.0, 4.1 position is last visible position          				
           				pos = position - 1;
           				Log.e(TAG, "Android 4.0,4.1 bug! Position to set is last visible pos. changing to: " + pos);
           			}
           		}
           		// Target 0 always passes the modulo test and becomes -1, so it is put back to 0
           		// here.
           		if (pos < 0) {
           			pos = 0;
           		}
                // Brings the row to the top edge over 250 milliseconds.
                list.smoothScrollToPositionFromTop(pos, 0, 250);
            }
        });
    }
    
    private void smoothScroll(ListView list, int position){
        Log.d(TAG, "smoothScroll, position: " + position);
		// Jumps without animation; this path is used below API 11.
		list.setSelection(position);
    }

    public void listImageClick(View v){
		// The clicked image's parent is the list row, whose position in listView is the channel
		// index to play.
		startPlaying(listView.getPositionForView((View) v.getParent()));
    }
    
    public void listImageClick(int position) {
        startPlaying(position);
    }
    
    public void detailsImageClick(View v){
		// Plays the channel whose schedule is currently open.
		startPlaying(detailsProgramPosition);
    }
	
	/*************************************** Show About Dialog **********************************/
	public void aboutImageClick(View v) {
        // A local dialog that does not replace the field, so a pending description download still
        // targets its own dialog.
        final Dialog dialog = new Dialog(getActivity(), R.style.AboutDialogCustom);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.about_dialog);
        
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        // set the custom dialog components - text and button
        TextView about_title = (TextView) dialog.findViewById(R.id.about_title_id);
        about_title.setText(R.string.about_title);
        TextView about_desc = (TextView) dialog.findViewById(R.id.about_desc_id);
        about_desc.setText(R.string.about_desc);
        
        Button dialogButton = (Button) dialog.findViewById(R.id.dialog_button_close);
        dialogButton.setText(R.string.about_close);
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();    			
            }
        });
        
        dialog.show();

    } 
	
	public void startPlaying(int position){
		Log.d(TAG, "startPlaying position: " + position);

    	// Offline shows only a plain error; the second check delegates to checkConn as well, so it
    	// passes whenever this one does.
    	if(!checkConn()) {
			show_error("", getResources().getString(R.string.no_connection), false);
            return;
    	}

    	if(!checkLiveTvConn()) {
			show_error_wifi(getResources().getString(R.string.mobile_network_alert_title), getResources().getString(R.string.mobile_network_alert_desc), false);
            return;
    	}

		// Saves the list position before leaving, so returning from the player restores the same
		// scroll.
		saveIndexAndTopPosition();
		// LivePlayerActivity gets the channel index and the TV program type in the extras.
		Bundle b = new Bundle();
		newIntent = new Intent(getActivity(), LivePlayerActivity.class);	
		b.putInt("position", position); 
		b.putInt("programType", LivePlayerActivity.PGM_TYPE_TV);
		newIntent.putExtras(b); 
		startActivity(newIntent);
	}
	
	public void onBackPressed() {
		Log.d(TAG, "onBackPressed Called");
	    // Each press moves back one layer, with the matching toolbar icon; at the channel list it
	    // finishes the host activity.
	    if(detailsOpenLevel == 2) {	     	
	    	ImageView aepg_rtv_program_airing_status = (ImageView) myFragmentView.findViewById(R.id.aepg_rtv_program_icon_status);
	    	setDisplayedChild(1);
	    	detailsOpenLevel = 1;
	    	toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
	    }
	    else if (detailsOpenLevel == 1) {
	    	setDisplayedChild(0);
			detailsOpenLevel = 0;
			toolbar.setNavigationIcon(R.drawable.ic_drawer_mmc);
	    } 
	    else {
			getActivity().finish(); 
	    }
	}

	public void goOnUpperLevel() {
		Log.d(TAG, "goOnUpperLevel");
	    // Unlike onBackPressed, this jumps straight to the channel list from any deeper layer.
	    if (detailsOpenLevel > 0) {
	    	setDisplayedChild(0);
			detailsOpenLevel = 0;
			toolbar.setNavigationIcon(R.drawable.ic_drawer_mmc);
	    } 
	}	

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		Log.d(TAG, "onSharedPreferenceChanged");
		// Only a change to the xml_date key with usable guide data rebuilds the list.
		if ("xml_date".equals(key) && epg.checkEPGstatus()) {
			menuItems = epg.get_all_programs_for_list2("tv", 99, -1, false);
			// fillEpgData touches views, so it is posted to the UI thread; when the listener
			// already runs there, runOnUiThread executes it at once.
			getActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					fillEpgData();
				}
			});
		}
	}
}
