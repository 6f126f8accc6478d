/*
 * Shows the radio stations as a list with current and next shows from an EPG object, and opens a
 * per-station daily schedule with a seven-day date spinner and a show description dialog that
 * loads in the background. The view depth lives in detailsOpenLevelRa (0 for the list, 1 for the
 * schedule), and the toolbar's navigation icon and the back handling step that depth down one
 * level at a time. Playback runs in RadioPlayerServiceAkamai. When that service is running the
 * fragment binds to it, trades Messenger messages, and redraws the playing mark from each reported
 * station index. Starting a station only launches LivePlayerRadioActivity. The lifecycle order
 * matters: onCreate makes the JSON parser, onCreateView builds the name and icon lookups, onResume
 * creates the EPG and fills the list, onPause saves the scroll position, and onDestroyView cancels
 * the download and unbinds.
 */
package si.elsaza.rtv;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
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
import android.widget.TextView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import si.elsaza.rtv.adapters.AdvancedEpgAdapter;
import si.elsaza.rtv.adapters.RadioProgramsListViewAdapter;
import si.elsaza.rtv.objects.Program;
import si.elsaza.rtv.util.EPG;
import si.elsaza.rtv.util.JSONParser;
import si.elsaza.rtv.util.TimeHelper;

/**
 * The fragment is its own ServiceConnection and preference listener, so mConnection points at this
 * instance and onDestroyView must unregister and unbind it.
 */
public class RadioFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener, ServiceConnection {
	public static final String ARG_OPEN_LEVEL = "arg_details_open_level";
	private String TAG = "RadioFragment";
	private SharedPreferences settings;
	EPG epg;
	View myFragmentView;
	ArrayList<HashMap<String, Object>> menuItems;
	ArrayList<Program> DetailsProgramPrograms;
	LinearLayout advancedEpg;
	ListView listView, listViewAdvancedEpg;
	/**
	 * Holds the station index the service last reported, or NOT_PLAYING. It is handed to the list
	 * adapter and compared with detailsProgramPosition to set the pressed state of the status
	 * icon.
	 */
	private int playingPosition = RadioPlayerServiceAkamai.NOT_PLAYING;
	/**
	 * Saved first visible row and its pixel offset, restored by fillEpgData so that rebuilding the
	 * adapter does not jump the list back to the top.
	 */
	private int positionIndex = 0, positionTop = 0;
	private LinearLayout rtvprograms;
	/**
	 * detailsProgramPosition is the list row whose schedule is open. It indexes programNames and
	 * programIconsBig directly, so those resource arrays must follow the same order as the list
	 * rows.
	 */
	int detailsProgramPosition = 0, detailsShowPosition = 0;
	/**
	 * 0 shows the station list and 1 the schedule; onBackPressed also steps down from 2 to 1.
	 */
	int detailsOpenLevelRa = 0;
	Toolbar toolbar;
	public Dialog dialog;
	private GestureDetector gestureDetector;
	private GestureDetector gestureDetectorScroll;
	View.OnTouchListener gestureListener;
	JSONParser jsonParser;
	private Messenger mServiceMessenger = null;
	/**
	 * Set true as soon as bindService is called, before the connection arrives, so
	 * sendMessageToService also checks mServiceMessenger.
	 */
	boolean mIsBound;
	/**
	 * True only between onResume and onPause; IncomingMessageHandler drops every message while it
	 * is false.
	 */
	private boolean mIsRunning = false;
	/**
	 * Reply address attached to every outgoing message, so the service's answers reach
	 * IncomingMessageHandler.
	 */
	private final Messenger mMessenger = new Messenger(new IncomingMessageHandler());
	private ServiceConnection mConnection = this;
	DownloadDescriptionTask downloadDescriptionTask;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_THRESHOLD_VELOCITY = 100;
	android.app.AlertDialog.Builder alertbox;
	android.app.AlertDialog alert;
	/**
	 * The three lists are filled in onCreateView in resource-array order, one entry per station.
	 */
	private ArrayList<Integer> programIconsBig = new ArrayList<Integer>();
	private ArrayList<Integer> programIcons = new ArrayList<Integer>();
	private ArrayList<String> programNames = new ArrayList<String>();
	private MenuItem stopButtonMenu;
	/**
	 * When greater than zero, each EPG list builder is called with offsetLoad true.
	 */
	private int offset=0; 

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Kept so onResume and onDestroyView register and unregister the same preferences object.
		settings = PreferenceManager.getDefaultSharedPreferences(getActivity());
		myFragmentView = inflater.inflate(R.layout.rtvprograms, container,
				false);

		listView = (ListView) myFragmentView.findViewById(R.id.list);
		advancedEpg = (LinearLayout) myFragmentView
				.findViewById(R.id.advanced_epg);
		// The toolbar belongs to the activity's layout, not to this fragment's view, so it is
		// looked up on the activity and may be null.
		toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);
		if (toolbar != null) {
			toolbar.setNavigationIcon(R.drawable.ic_drawer_mmc);
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Mirrors onBackPressed one level at a time: schedule depth 2 goes to 1, depth
					// 1 goes back to the list and restores the drawer icon, and at depth 0 the
					// navigation drawer opens instead.
					if (detailsOpenLevelRa == 2) {
						setDisplayedChild(1);
						detailsOpenLevelRa = 1;
					} else if (detailsOpenLevelRa == 1) {
						setDisplayedChild(0);
						detailsOpenLevelRa = 0;
						toolbar.setNavigationIcon(R.drawable.ic_drawer_mmc);
					} else {

						// open navigation drawer
						Activity activity = getActivity();
						if (activity != null) {
							DrawerLayout drawer = (DrawerLayout) activity
									.findViewById(R.id.drawer_layout);
							if (drawer != null) {
								drawer.openDrawer(GravityCompat.START);
							}
						}
					}
				}
			});
		}
		rtvprograms = (LinearLayout) myFragmentView
				.findViewById(R.id.rtvprograms);

		// getIdentifier turns each drawable name into a resource id and yields 0 when no drawable
		// of that name exists, so an entry with a wrong name ends up as id 0.
		String json_icons[] = getResources().getStringArray(
				R.array.ra_program_icons);
		for (int i = 0; i < json_icons.length; i++) {
			programIcons.add(getResources().getIdentifier(json_icons[i],
					"drawable", "si.elsaza.rtv"));
		}
		String json_icons_big[] = getResources().getStringArray(
				R.array.ra_program_icons_big);
		for (int i = 0; i < json_icons_big.length; i++) {
			programIconsBig.add(getResources().getIdentifier(json_icons_big[i],
					"drawable", "si.elsaza.rtv"));
		}
		// Station titles are copied in order so programNames.get(position) matches the list row.
		String json_names[] = getResources().getStringArray(
				R.array.ra_program_names);
		for (int i = 0; i < json_names.length; i++) {
			programNames.add(json_names[i]);
		}

		// The page is loaded into a web view in the fragment's layout, with JavaScript enabled;
		// nothing in this class reads anything back from it.
		String url = "https://live.broadcaster.example/zivo/?_=pixel&utc_source=android";
		Log.d(TAG, "hidden webview: " + url);
		WebView webView = (WebView) myFragmentView
				.findViewById(R.id.webViewPrograms);
		// load the page inside the hidden web view
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning false lets the WebView load each redirect itself instead of passing it
				// to another app.
				return (false);
			}
		});
		webView.getSettings().setJavaScriptEnabled(true);
		webView.loadUrl(url);

		return myFragmentView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so the framework calls onCreateOptionsMenu and onOptionsItemSelected for this
		// fragment.
		setHasOptionsMenu(true);
		
		// create an instance of JSONParser
				jsonParser = new JSONParser(getActivity());
	}

	/**
	 * Swaps between the station list (0) and the schedule panel (1); any other value leaves both
	 * views as they are.
	 */
	public void setDisplayedChild(int child) {
		if (child == 0) {
			listView.setVisibility(View.VISIBLE);
			advancedEpg.setVisibility(View.GONE);
		} else if (child == 1) {
			listView.setVisibility(View.GONE);
			advancedEpg.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	//handle menu XML
		@Override
		public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
			// Clears items left by other screens before inflating this fragment's menu.
			menu.clear();
			menuInflater.inflate(R.menu.activity_live_ra, menu);
			// Kept so setListItemIcon can show or hide the stop item when the playing state
			// changes.
			stopButtonMenu = menu.findItem(R.id.menu_stop);
			// Binding starts here, but mServiceMessenger stays null until onServiceConnected, so
			// the request below goes out only if a connection already exists; onServiceConnected
			// sends its own position request.
			if (isMyServiceRunning()) {
				Log.d(TAG, "YES, bind service");
				doBindService();
				// request the playing position
				sendMessageToService(RadioPlayerServiceAkamai.MSG_PLAYING_POSITION, 0);
			}
			super.onCreateOptionsMenu(menu, menuInflater);
		}
		
		//handle menu buttons here
		@Override
		@SuppressWarnings("unused")
		public boolean onOptionsItemSelected(MenuItem item) {
			Log.d(TAG, "itemid:" + item.getItemId());
			final int itemId = item.getItemId();
			boolean offsetLoad = false;
			boolean returnReadin;
			switch (itemId) {
			case android.R.id.home:
				// Home only steps back while a schedule is open; at the list level the event is
				// consumed without action.
				if (detailsOpenLevelRa > 0)
					onBackPressed();
				return true;
			case R.id.menu_refresh_ra:
				// A refresh needs a network connection; without one an error dialog appears and
				// the item is not consumed.
				returnReadin = checkConn();
				if (!returnReadin) {
					show_error("",
							getResources().getString(R.string.no_connection),
							false);
					return false;
				}
				saveIndexAndTopPosition();
				if (offset > 0)
					offsetLoad = true;
				// The list is first redrawn with empty placeholder rows, then the EPG is asked to
				// refresh.
				menuItems = epg.get_empty_programs_for_list("ra", playingPosition,offsetLoad);
				fillEpgData();
				epg.resfreshEpg();
				return true;
			case R.id.menu_stop:
				stopPlaying();
				return true;
			}
			return super.onOptionsItemSelected(item);
		}

		@Override
		public void onResume() {
			super.onResume();
			Log.d(TAG, "onResume");
			mIsRunning = true;
			settings.registerOnSharedPreferenceChangeListener(this);
			// A fresh EPG is created on each resume, so data loaded while paused is picked up.
			epg = new EPG(getActivity());
			boolean offsetLoad = false;
			if (offset > 0)
				offsetLoad = true;

			checkConn();
			// If checkEPGstatus is false the list shows placeholders and getEpg(0) is requested;
			// otherwise the full list is built and the service state is read.
			if (!epg.checkEPGstatus()) {
				detailsOpenLevelRa = 0;
				menuItems = epg.get_empty_programs_for_list("ra", playingPosition,offsetLoad);
				fillEpgData();
				epg.getEpg(0);
			} else {
				detailsOpenLevelRa = 0;
				menuItems = epg.get_all_programs_for_list2("ra", 99, playingPosition,offsetLoad);
				fillEpgData();
				if (isMyServiceRunning()) {
					Log.d(TAG, "YES, bind service");
					doBindService();
					// request the playing position
					sendMessageToService(RadioPlayerServiceAkamai.MSG_PLAYING_POSITION, 0);
				}
				setDisplayedChild(0);
				detailsOpenLevelRa = 0;
				toolbar.setNavigationIcon(R.drawable.ic_drawer_mmc);
				Log.d(TAG, "check URI data");
				Intent intent = getActivity().getIntent();
				final Uri data = intent.getData();
				if (data != null) {
					Log.d(TAG, "has URI data");
					String scheme = data.getScheme();
					String schemeId = data.getHost();
					if (scheme.equals("rtv4dradio")) {
						getActivity().getIntent().setData(null);
						if (schemeId == null)
							return;
						if (!isInteger(schemeId))
							return;
						int pos = Integer.parseInt(schemeId);
						// Only station indexes 0 to 8 are accepted; anything else is ignored.
						if (pos >= 0 && pos < 9)
							startPlaying(pos);
					} 
				}
			}
		}

	@Override
	public void onPause() {
		super.onPause();
		Log.d(TAG, "onPause");
		mIsRunning = false;
		// Saving here lets the next fillEpgData put the list back where the user left it.
		saveIndexAndTopPosition();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		Log.d(TAG, "config changed PORT[1] LAND[2]: " + newConfig.orientation);
	}

	@SuppressWarnings("deprecation")
	private int getScreenOrientation() {
		// Query what the orientation currently really is.
		final Display display = getActivity().getWindowManager().getDefaultDisplay();
		int orientation;
		int displayWidth = display.getWidth();
		int displayHeight = display.getHeight();

		if (displayWidth == displayHeight)
			orientation = Configuration.ORIENTATION_SQUARE;
		else if (displayWidth < displayHeight)
			orientation = Configuration.ORIENTATION_PORTRAIT;
		else
			orientation = Configuration.ORIENTATION_LANDSCAPE;

		return orientation;
	}

	@Override
	public void onDestroyView() {
		// The download is cancelled first so its result cannot reach a dialog after the view is
		// gone; the listener and the service connection are released after.
		cancelAsyncTask();
		super.onDestroyView();
		settings.unregisterOnSharedPreferenceChangeListener(this);
		doUnbindService();
	}

		/**
		 * Matches running services by the player service's full class name and stops at the first
		 * match.
		 */
		private boolean isMyServiceRunning() {
			ActivityManager manager = (ActivityManager) getActivity().getSystemService(
					Context.ACTIVITY_SERVICE);
			for (ActivityManager.RunningServiceInfo service : manager
					.getRunningServices(Integer.MAX_VALUE)) {
				if ("si.elsaza.rtv.RadioPlayerServiceAkamai".equals(service.service
						.getClassName())) {
					return true;
				}
			}
			return false;
		}

		/**
		 * Returns true only when an active network exists and reports both connected and
		 * available; no active network gives false.
		 */
		public boolean checkConn() {
			
				ConnectivityManager connectivityManager = (ConnectivityManager) getActivity()
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connectivityManager
						.getActiveNetworkInfo();

				if (networkInfo == null)
					return false;
				if (!networkInfo.isConnected())
					return false;
				if (!networkInfo.isAvailable())
					return false;
				return true;
			 
		}

		/**
		 * Any earlier alert is dismissed first so only one error dialog is on screen. With finish
		 * set, pressing OK also closes the activity.
		 */
		public void show_error(String title, String msg, final boolean finish) {
			//exit if requested
			Log.e(TAG, "Show Error: " + title + " msg: " + msg);
			if (alert != null)
				alert.dismiss();
			alertbox = new android.app.AlertDialog.Builder(getActivity());
			alertbox.setNeutralButton(
					getResources().getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
							if (finish)
								getActivity().finish();
						}
					});
			alert = alertbox.create();
			alert.setTitle(title);
			alert.setMessage(msg);
			alert.show();
		}

		/**
		 * Two-button variant of show_error: the neutral button just closes the dialog, and the
		 * positive one opens PreferencesActivity.
		 */
		public void show_error_wifi(String title, String msg) {
			Log.e(TAG, "Show Error: " + title + " msg: " + msg);
			if (alert != null)
				alert.dismiss();
			alertbox = new android.app.AlertDialog.Builder(getActivity());
			alertbox.setNeutralButton(
					getResources().getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {
						}
					});
			alertbox.setPositiveButton("Odpri nastavitve",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface arg0, int arg1) {

							Intent settingsActivity = new Intent(getActivity(),
									PreferencesActivity.class);
							startActivity(settingsActivity);
						}
					});
			alert = alertbox.create();
			alert.setTitle(title);
			alert.setMessage(msg);
			alert.show();
		}

	/**
	 * Fill the EPG data
	 */
	private void fillEpgData() {
		// Rebuilds the list adapter on every call. Each key in the string array is bound to the
		// view id at the same index in the int array, so both arrays must stay in the same order.
		if(detailsOpenLevelRa==0)
			toolbar.setNavigationIcon(R.drawable.ic_drawer_mmc);
		RadioProgramsListViewAdapter listadapter = new RadioProgramsListViewAdapter(
				getActivity(), menuItems, R.layout.list_item,
				new String[] { "current_time", "current_title",
						"current_no_title", "now_string", "next_string",
						"next_title", "next_no_title", "program_icon",
						"program_icon_status", "next_time" }, new int[] {
						R.id.current_time, R.id.current_title,
						R.id.current_no_title, R.id.now_string,
						R.id.next_string, R.id.next_title, R.id.next_no_title,
						R.id.program_icon, R.id.program_icon_status,
						R.id.next_time }, playingPosition);
		
		listView.setAdapter(listadapter);
		// Restores the saved row and pixel offset after the new adapter replaces the old one.
		listView.setSelectionFromTop(positionIndex, positionTop);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View v,
							int position, long id) {
						// Opening a schedule needs the network; the scroll position is saved first
						// so returning to the list restores it.
						boolean returnReadin=checkConn();
						if (!returnReadin) {
							show_error("",
									getResources().getString(
											R.string.no_connection), false);
							return;
						}
						saveIndexAndTopPosition();
						detailsProgramPosition = position;
						// Offset 0 is today's EPG day, which fillAdvancedEpgData shows at spinner
						// index 1.
						fillAdvancedEpgData(0);
						setDisplayedChild(1);
						detailsOpenLevelRa = 1;
					}
				});
	}

	/**
	 * The parameter hides the field of the same name; it is the day relative to the EPG day, from
	 * -1 to 5, matching spinner index offset + 1.
	 */
	private void fillAdvancedEpgData(int offset) {
		Log.d(TAG, "fillAdvancedEpgData offset: " + offset);
		toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
		DetailsProgramPrograms = epg.getDailyEPG("ra", detailsProgramPosition,
				offset);
		Spinner spinnerProgramDates = (Spinner) myFragmentView
				.findViewById(R.id.aepg_rtv_program_date_spinner);
		// The date spinner is rebuilt only when the day has shows; for an empty day it keeps its
		// previous entries.
		if (DetailsProgramPrograms.size() > 0) {
			// The EPG day starts at epg.start_hour, not at midnight. If today's start time is
			// still ahead, for example start 05:00 and now 02:30, the broadcast day is still
			// yesterday, so all seven dates shift one calendar day earlier.
			String current_program_end_date = epg.GetCurrentDateTime(
					"yyyy-MM-dd")
					+ " " + epg.start_hour;
			String current_date = epg.GetCurrentDateTime("yyyy-MM-dd HH:mm");
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			// Start next show date
			String dateOne = "", dateTwo = "", dateThree = "", dateSix = "", dateFive = "", dateFour = "", dateSeven = "";
			try {
				Date datecp = sdf.parse(current_program_end_date);
				Date dateonly = sdf.parse(current_date);
				if (datecp.after(dateonly)) {
					// the EPG day has not started yet, so it still belongs to yesterday
					dateOne = epg.GetCurrentDateTime("d.M.yyyy", -2);
					dateTwo = epg.GetCurrentDateTime("d.M.yyyy", -1);
					dateThree = epg.GetCurrentDateTime("d.M.yyyy");
					dateSix = epg.GetCurrentDateTime("d.M.yyyy", 1);
					dateFive = epg.GetCurrentDateTime("d.M.yyyy", 2);
					dateFour = epg.GetCurrentDateTime("d.M.yyyy", 3);
					dateSeven = epg.GetCurrentDateTime("d.M.yyyy", 4);
				} else {
					dateOne = epg.GetCurrentDateTime("d.M.yyyy", -1);
					dateTwo = epg.GetCurrentDateTime("d.M.yyyy");
					dateThree = epg.GetCurrentDateTime("d.M.yyyy", 1);
					dateSix = epg.GetCurrentDateTime("d.M.yyyy", 2);
					dateFive = epg.GetCurrentDateTime("d.M.yyyy", 3);
					dateFour = epg.GetCurrentDateTime("d.M.yyyy", 4);
					dateSeven = epg.GetCurrentDateTime("d.M.yyyy", 5);
				}
			} catch (ParseException e) {
				Log.e(TAG, "ParseException, checkEPGstatus: " + e.getMessage());
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The labels run from one day before the EPG day to five days after it, in the order
			// One, Two, Three, Six, Five, Four, Seven. Each label is the weekday from TimeHelper,
			// a comma, then the date.
			List<String> categories = new ArrayList<String>();
			categories.add(TimeHelper.unixToDayOfWeekTime(
					getActivity(),
					TimeHelper.prettyToUnixDateTime("d.M.yyyy",
							dateOne))
					+ ", " + dateOne);
			categories.add(TimeHelper.unixToDayOfWeekTime(
					getActivity(),
					TimeHelper.prettyToUnixDateTime("d.M.yyyy",
							dateTwo))
					+ ", " + dateTwo);
			categories.add(TimeHelper.unixToDayOfWeekTime(
					getActivity(),
					TimeHelper.prettyToUnixDateTime("d.M.yyyy",
							dateThree))
					+ ", " + dateThree);
			categories.add(TimeHelper.unixToDayOfWeekTime(
					getActivity(),
					TimeHelper.prettyToUnixDateTime("d.M.yyyy", dateSix))
					+ ", " + dateSix);
			categories.add(TimeHelper.unixToDayOfWeekTime(
					getActivity(),
					TimeHelper.prettyToUnixDateTime("d.M.yyyy", dateFive))
					+ ", " + dateFive);
			categories.add(TimeHelper.unixToDayOfWeekTime(
					getActivity(),
					TimeHelper.prettyToUnixDateTime("d.M.yyyy", dateFour))
					+ ", " + dateFour);
			categories.add(TimeHelper.unixToDayOfWeekTime(
					getActivity(),
					TimeHelper.prettyToUnixDateTime("d.M.yyyy", dateSeven))
					+ ", " + dateSeven);
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
					getActivity(), R.layout.spinner_item, categories);
			dataAdapter.setDropDownViewResource(R.layout.spinner_item_dropdown);
			spinnerProgramDates.setAdapter(dataAdapter);
			// Spinner index is offset + 1: offset -1 is index 0, offset 0 (today) is index 1,
			// offset 5 is index 6.
			// The previous day's listener must not see this selection, or it would rebuild again.
			spinnerProgramDates.setOnItemSelectedListener(null);
			spinnerProgramDates.setSelection(offset + 1);
			spinnerProgramDates
					.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
						@Override
						public void onItemSelected(AdapterView<?> parent,
								View view, int i, long id) {
							// Selecting the day already shown does nothing; any other index
							// reloads with offset i - 1, e.g. index 4 loads offset 3.
							if (i != offset + 1) {
								fillAdvancedEpgData(i - 1);
							}
						}

						@Override
						public void onNothingSelected(AdapterView<?> arg0) {

						}
					});

		}

		// The adapter is set even when the day is empty, so the schedule list always matches the
		// chosen day.
		AdvancedEpgAdapter advancedEpgAdapter = new AdvancedEpgAdapter(
				getActivity(), R.layout.list_item_advanced_epg,
				DetailsProgramPrograms);
		listViewAdvancedEpg = (ListView) myFragmentView
				.findViewById(R.id.advanced_epg_list);
		TextView detailsTitle = (TextView) myFragmentView
				.findViewById(R.id.aepg_rtv_program_name);
		detailsTitle.setText(programNames.get(detailsProgramPosition));
		ImageView detailsIcon = (ImageView) myFragmentView
				.findViewById(R.id.aepg_rtv_program_icon);
		detailsIcon.setImageResource(programIconsBig.get(detailsProgramPosition));
		ImageView detailsIconStatus = (ImageView) myFragmentView
				.findViewById(R.id.aepg_rtv_program_icon_status);
		// The status icon looks pressed only while the opened station is the one playing.
		if (detailsProgramPosition == playingPosition)
			detailsIconStatus.setPressed(true);
		else
			detailsIconStatus.setPressed(false);
		listViewAdvancedEpg.setAdapter(advancedEpgAdapter);
		advancedEpgAdapter.notifyDataSetChanged();
		// scroll to now playing program;
		int currUnixTime = EPG.GetUnixCurrentDateTime(0L);
		int positionScroll = 0;
		// Counts shows that started at or before now, and stops at the first show that starts
		// later. The target row is three above that count, clamped at 0: with 5 shows already
		// started it scrolls to row 2. If every show has already started, no scroll happens.
		for (Program v : DetailsProgramPrograms) {
			if (v.getStart() <= currUnixTime) {
				positionScroll++;
				continue;
			}
			int pos = positionScroll - 3;
			if (pos < 0)
				pos = 0;

			// Devices at API 11 and above scroll smoothly; older ones jump straight to the row.
			if (Build.VERSION.SDK_INT >= 11)
				smoothScrollAPI11(listViewAdvancedEpg, pos);
			else
				smoothScroll(listViewAdvancedEpg, pos);
			break;
		}

		listViewAdvancedEpg
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View v,
							int position, long id) {
						// A tap opens the description dialog for that show, using its title, idec,
						// station and date.
						String title = DetailsProgramPrograms.get(position)
								.getTitle();
						String idec = DetailsProgramPrograms.get(position).getIdec();
						String station = DetailsProgramPrograms.get(position)
								.getStation();
						String date = DetailsProgramPrograms.get(position).getDate();
						fillDetailsData(title, idec, station, date);
					}
				});
	}

	/**
	 * The dialog opens at once with an empty body and a visible progress bar; showDetails fills it
	 * when the download ends. Any earlier download is cancelled so its result cannot land in this
	 * dialog.
	 */
	private void fillDetailsData(String title, String idec, String station, String date) {
		dialog = new Dialog(getActivity(), R.style.AboutDialogCustom);
		// remove title
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// set the custom layout
		dialog.setContentView(R.layout.about_dialog);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);
		// set data
		
		String url = "https://api.broadcaster.example/spored/getSearch?client_id=YOUR_CLIENT_ID&idec=" + idec + "&station=" + station + "&date=" + date;
		TextView detailsTitle = (TextView) dialog
				.findViewById(R.id.about_title_id);
		detailsTitle.setText(title);
		TextView aboutBody = (TextView) dialog.findViewById(R.id.about_desc_id);
		aboutBody.setText("");
		ProgressBar progressBar = (ProgressBar) dialog
				.findViewById(R.id.about_desc_progress_bar);
		progressBar.setVisibility(View.VISIBLE);
		cancelAsyncTask();
		downloadDescriptionTask = new DownloadDescriptionTask();
		downloadDescriptionTask.execute(url);
		Log.d(TAG, "URL: " + url);
		Button dialogButton = (Button) dialog.findViewById(R.id.dialog_button_close);
		// if button is clicked, close the custom dialog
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
	 * doInBackground fetches the JSON off the UI thread; onPostExecute runs on the UI thread, and
	 * it is not called for a task that was cancelled.
	 */
	public class DownloadDescriptionTask extends AsyncTask<String, Void, JSONObject> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Log.d(TAG, "DownloadDescriptionTask START");
		}

		// Override the doInBackground() method of the AsyncTask class
		@Override
		protected JSONObject doInBackground(String... params) {
			
			// Gets the URL from the parameters passed to the execute method
			String urlString = params[0];
			return jsonParser.getJSONfromURL(urlString);
		}

		// Override the onPostExecute() method of the AsyncTask class
		@Override
		protected void onPostExecute(JSONObject value) {
			showDetails(value);
		}
	}
	
	/**
	 * Writes into whatever dialog the field holds now. A null response or an empty parsed
	 * description shows the no-data text; anything else is rendered as HTML.
	 */
	public void showDetails(JSONObject json) {
		if (dialog == null)
			return;
		TextView aboutBody = (TextView) dialog.findViewById(R.id.about_desc_id);
		 
		ProgressBar progressBar = (ProgressBar) dialog.findViewById(R.id.about_desc_progress_bar);
		progressBar.setVisibility(View.GONE);
		
		if(json==null){
			aboutBody.setText(getResources().getString(
					R.string.no_display_data));
			return;
		}
		 
		String desc = jsonParser.parseJSONgetSearchSpored(json);
		if(desc.equals(""))
			aboutBody.setText(getResources().getString(
					R.string.no_display_data));
		else aboutBody.setText(Html.fromHtml(desc));
	}

	private void cancelAsyncTask() {
		// Only a task that has not finished is cancelled, and cancel(true) also interrupts the
		// background thread.
		if (downloadDescriptionTask != null
				&& downloadDescriptionTask.getStatus() != AsyncTask.Status.FINISHED)
			downloadDescriptionTask.cancel(true);

	}

	/**
	 * The top of the first visible child can be negative when that row is partly scrolled off; an
	 * empty list gives 0. Any exception, such as listView being null, is only logged.
	 */
	private void saveIndexAndTopPosition() {
		try {
			positionIndex = listView.getFirstVisiblePosition();
			View v = listView.getChildAt(0);
			positionTop = (v == null) ? 0 : v.getTop();
		} catch (Exception e1) {
			Log.e(TAG, "saveIndexAndTopPosition: " + e1.getMessage());
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void smoothScrollAPI11(final ListView list, int position) {
		Log.d(TAG, "smoothScrollAPI11, position: " + position);

		final int finalPos = position;
		list.post(new Runnable() {
			@Override
			public void run() {
				int positionToSet = finalPos;
				int lastVisiblePosition = list.getLastVisiblePosition();
				if (lastVisiblePosition != -1) {
					// When the target is a multiple of lastVisible + 1 it is moved up one row,
					// e.g. last visible 4 and target 5 gives 4. Negative results are clamped to 0.
					if (finalPos % (lastVisiblePosition + 1) == 0) {
						positionToSet--;
						Log.e(TAG,"Android 4.0,4.1 bug! Position to set is last visible pos. changing to: "+ positionToSet);
					}
				}
				if (positionToSet < 0)
					positionToSet = 0;
				// Scrolls the row to the top edge over 250 ms.
				list.smoothScrollToPositionFromTop(positionToSet, 0, 250);
			}
		});
	}

	private void smoothScroll(ListView list, int position) {
		list.setSelection(position);
	}

	/**
	 * Stores the new index before the null check, so the mark is kept even when no EPG exists yet.
	 * It then rebuilds the list so the adapter gets the new playing position, updates the
	 * schedule's status icon, and shows or hides the stop item.
	 */
	private void setListItemIcon(int i) {
		playingPosition = i;

		boolean offsetLoad = offset > 0;
		if (epg == null)
			return;
		menuItems = epg.get_all_programs_for_list2("ra", 99, playingPosition,offsetLoad);
		fillEpgData();
		ImageView detailsIconStatus = (ImageView) myFragmentView
				.findViewById(R.id.aepg_rtv_program_icon_status);
		if (detailsProgramPosition == playingPosition) {
			Log.d(TAG, "true");
			detailsIconStatus.setPressed(true);
		} else
			detailsIconStatus.setPressed(false);
		if (stopButtonMenu != null) {
			// NOT_PLAYING hides the stop item.
			if (playingPosition != RadioPlayerServiceAkamai.NOT_PLAYING)
				stopButtonMenu.setVisible(true);
			else
				stopButtonMenu.setVisible(false);
		}
	}

	public void listImageClick(View v) {
		if (mIsRunning) {
			// The tapped view sits inside a list row, so its parent's position gives the station;
			// taps are ignored while paused.
			int position = listView.getPositionForView((View) v.getParent());
			SharedPreferences sharedPref = PreferenceManager
					.getDefaultSharedPreferences(getActivity());
			  
			startPlaying(position);
		}
	}

	/**
	 * Plays the station whose schedule is open.
	 */
	public void detailsImageClick(View v) {
		 startPlaying(detailsProgramPosition);
	}

	public void aboutImageClick(View v) {
		// A local dialog, separate from the dialog field, so showDetails never writes into it.
		Dialog dialog = new Dialog(getActivity(), R.style.AboutDialogCustom);
		// remove title
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		// set the custom layout
		dialog.setContentView(R.layout.about_dialog);
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(true);

		// set data
		TextView detailsTitle = (TextView) dialog
				.findViewById(R.id.about_title_id);
		detailsTitle.setText(R.string.about_title);
		TextView detailsDesc = (TextView) dialog.findViewById(R.id.about_desc_id);
		detailsDesc.setText(R.string.about_desc);

		// set the ok button

		Button dialogButton = (Button) dialog.findViewById(R.id.dialog_button_close);
		// if button is clicked, close the custom dialog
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
	 * No network shows an error and returns. Otherwise LivePlayerRadioActivity is started with the
	 * station position and the radio program type; the fragment does not start the service itself.
	 */
	public void startPlaying(int pos) {

		boolean returnReadin = checkConn();
		if (!returnReadin) {
			show_error("", getResources().getString(R.string.no_connection),
					false);
			return;
		}

		Bundle bundle = new Bundle();
		Intent mIntent = new Intent(getActivity(), LivePlayerRadioActivity.class);
		bundle.putInt("position", pos);
		bundle.putInt("programType", LivePlayerActivity.PGM_TYPE_RADIO);
		mIntent.putExtras(bundle);

		startActivity(mIntent);
	}

	public void stopPlaying() {
		Log.d(TAG, "StopPlaying");
		saveIndexAndTopPosition();
		Log.d(TAG, "StopPlaying1");
		// Only acts when the service is running. The stop message is delivered only if a
		// connection is bound, and any failure while stopping or unbinding is logged and ignored.
		if (isMyServiceRunning()) {

			Log.d(TAG, "Stop Playing!!");
			// Detach our existing connection.
			try {
				sendMessageToService(RadioPlayerServiceAkamai.MSG_STOP_SELF, 0);
				doUnbindService();
			} catch (Throwable t) {
				Log.e("RtvStreamRadioActivity", "Failed to unbind from the service", t);
			}
			// NOT_PLAYING clears the playing mark and hides the stop item.
			playingPosition = RadioPlayerServiceAkamai.NOT_PLAYING;
			setListItemIcon(playingPosition);
		}
		Log.d(TAG, "StopPlaying2");
	}

	/**
	 * Level 2 returns to the schedule and refreshes its status icon. Level 1 returns to the list
	 * and asks the service for the playing position. Level 0 finishes the activity.
	 */
	public void onBackPressed() {
		Log.d(TAG, "onBackPressed Called");
		if (detailsOpenLevelRa == 2) {
			ImageView detailsIconStatus = (ImageView) myFragmentView.findViewById(R.id.aepg_rtv_program_icon_status);
			if (detailsProgramPosition == playingPosition) {
				detailsIconStatus.setPressed(true);
			} else
				detailsIconStatus.setPressed(false);
			setDisplayedChild(1);
			detailsOpenLevelRa = 1;
			toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_material);
		} else if (detailsOpenLevelRa == 1) {
			setDisplayedChild(0);
			detailsOpenLevelRa = 0;
			if (isMyServiceRunning())
				sendMessageToService(RadioPlayerServiceAkamai.MSG_PLAYING_POSITION, 0);
			toolbar.setNavigationIcon(R.drawable.ic_drawer_mmc);
		} else
			getActivity().finish();

	}

	/**
	 * Returns straight to the station list from any depth; at depth 0 it does nothing.
	 */
	public void goOnUpperLevel() {
		Log.d(TAG, "goOnUpperLevel");
		if (detailsOpenLevelRa > 0) {
			setDisplayedChild(0);
			detailsOpenLevelRa = 0;
			toolbar.setNavigationIcon(R.drawable.ic_drawer_mmc);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Only a change of the xml_date key reloads the list, and only when the new EPG reports
		// its data as ready.
		if ("xml_date".equals(key)) {
			epg = new EPG(getActivity());
			if (epg.checkEPGstatus()) {
				boolean offsetLoad = false;
				if (offset > 0)
					offsetLoad = true;
				menuItems = epg.get_all_programs_for_list2("ra", 99, playingPosition,offsetLoad);
				// Posting to the UI thread keeps the adapter work there whatever thread delivered
				// the change.
				getActivity().runOnUiThread(new Runnable() {
					public void run() {
						fillEpgData();
					}
				});
			}
		}
	}

	private void showNotification(int resource, String text, boolean finish) {
		Log.d(TAG, "Show notification");
	}

	private void hideNotification() {
	}

	private void hideLoader() {
	}

	/**
	 * Returns true when Integer.parseInt accepts the text: "12" gives true, while "a1", a value
	 * beyond int range such as "99999999999", or null give false.
	 */
	public static boolean isInteger(String s) {
		try {
			Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return false;
			// s is not numeric
		}
		// s is numeric
		return true;
	}

	@Override
	public void onServiceConnected(ComponentName arg0, IBinder service) {
		Log.d(TAG, "onServiceConnected");
		// From here on sendMessageToService actually delivers; it registers and then asks for the
		// playing position.
		mServiceMessenger = new Messenger(service);
		sendMessageToService(RadioPlayerServiceAkamai.MSG_REGISTER_CLIENT, 0);
		sendMessageToService(RadioPlayerServiceAkamai.MSG_PLAYING_POSITION, 0);
	}

	@Override
	public void onServiceDisconnected(ComponentName arg0) {
		// Only the messenger is cleared; mIsBound stays true, so doUnbindService still unbinds
		// later.
		mServiceMessenger = null;
	}

	// send a message of the given type with one argument to the service
	private void sendMessageToService(int msgType, int index) {
		// Sends nothing unless a bind was requested and the connection has arrived. index travels
		// in arg1, and replyTo routes the service's answer back to this fragment.
		if (mIsBound) {
			Log.d(TAG, "isbound");
			if (mServiceMessenger != null) {
				Log.d(TAG, "mServiceMessenger != null");
				try {
					Message msg = Message.obtain(null, msgType, index, 0);
					msg.replyTo = mMessenger;
					mServiceMessenger.send(msg);
				} catch (RemoteException e) {
					Log.e(TAG, "sendMessageToService - remoteException: " + e.getMessage());
				}
			}
		}
	}

	/**
	 * Runs on the thread that created the fragment. Start and position messages both carry the
	 * station index in arg1, and an error resets the mark to NOT_PLAYING.
	 */
	private class IncomingMessageHandler extends Handler {
		@Override
		public void handleMessage(Message message) {
			Log.d(TAG, "IncomingHandler:handleMessage: " + message.what);
			if (!mIsRunning)
				return;
			switch (message.what) {
			case RadioPlayerServiceAkamai.MSG_START_PLAYING:
				Log.d(TAG, "MSG_START_PLAYING, position: " + message.arg1);
				setListItemIcon(message.arg1);
				break;
			case RadioPlayerServiceAkamai.MSG_PLAYING_POSITION:
				Log.d(TAG, "MSG_PLAYING_POSITION: " + message.arg1);
				setListItemIcon(message.arg1);
				break;
			case RadioPlayerServiceAkamai.MSG_PLAYING_ERROR:
				Log.d(TAG, "MSG_PLAYING_ERROR, position: " + message.arg1);
				playingPosition = RadioPlayerServiceAkamai.NOT_PLAYING;
				setListItemIcon(playingPosition);
				break;
			default:
				super.handleMessage(message);
			}
		}
	}

	/**
	 * BIND_AUTO_CREATE creates the service if it is not running. mIsBound is set immediately, even
	 * though the connection arrives later.
	 */
	void doBindService() {
		// Establish a connection with the service. We use an explicit
		// class name because there is no reason to be able to let other
		// applications replace our component.
		getActivity().bindService(new Intent(getActivity(), RadioPlayerServiceAkamai.class), mConnection, Context.BIND_AUTO_CREATE);
		mIsBound = true;
	}

	/**
	 * The client is unregistered before unbinding so the service stops sending replies to this
	 * fragment. A second call does nothing because mIsBound is then false.
	 */
	void doUnbindService() {
		if (mIsBound) {
			// If we have received the service, and hence registered with it,
			// then now is the time to unregister.
			if (mServiceMessenger != null) {
				sendMessageToService(RadioPlayerServiceAkamai.MSG_UNREGISTER_CLIENT,
						0);
			}
			// Detach our existing connection.
			getActivity().unbindService(mConnection);
			mIsBound = false;
		}
	}
}
