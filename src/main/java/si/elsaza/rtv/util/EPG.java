/*
 * Keeps the program guide for TV and radio channels: it loads channel names, ids and icon
 * resources from the app's resource arrays, downloads a week of schedule as JSON on a background
 * thread, parses it into Program objects and replaces the database table with them. Shared
 * preferences carry state between calls: xml_date marks the broadcast day the stored data covers,
 * and AsyncTaskStatus with AsyncTaskStatusTime mark a download in progress. getEpg starts the
 * download when no fresh download flag is set and a network is connected, and checkEPGstatus and
 * isAsyncTaskRunning read that state. The query methods open a DatabaseHelper per call to build
 * current and next programs, list rows as maps, daily schedules and progress percentages, each
 * addressed by a channel index into the parallel resource arrays.
 */
package si.elsaza.rtv.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import si.elsaza.rtv.R;
import si.elsaza.rtv.objects.Program;

/**
 * The channel tables are filled once in the constructor and only read afterwards, while menuItems
 * and dbHelper are replaced by the query methods on each call.
 */
public class EPG {
	
	Context CONTEXT;
	
	/**
	 * Default shared preferences of the context; holds xml_date, AsyncTaskStatus and
	 * AsyncTaskStatusTime, which the download thread also writes.
	 */
	private SharedPreferences settings;
	public  static final String PREFS_NAME = "rtv_livetv_prefs";

	private static String TAG = "EPG"; 
	/**
	 * Reassigned to a fresh helper at the start of each query method and closed before that method
	 * returns.
	 */
	DatabaseHelper dbHelper;

	
	/**
	 * Localized labels read once in the constructor: the now and next headings and the texts shown
	 * when a slot has no current or next program.
	 */
	private String next_string;
	private String next_no_title;
	private String now_string;
	private String current_no_title;
	
	/**
	 * Drawable ids for a row's status icon: idle, playing live, and playing time-shifted.
	 */
	private int program_icon_status_idle;
	private int program_icon_status_play;
	private int program_icon_status_timeshifted;
	
	/**
	 * These initial 20-slot arrays are replaced in the constructor by the resource arrays, whose
	 * lengths then decide how many channels each type has.
	 */
	private int[] tv_programsids = new int[20];	
	private int[] ra_programsids = new int[20];	
	
	private String[] tv_programsnames = new String[20];
	private String[] ra_programsnames = new String[20];

	/**
	 * Drawable ids resolved from icon names, index-aligned with the name and id arrays of the same
	 * type.
	 */
	private ArrayList<Integer> tv_programIcons = new ArrayList<Integer>();
	private ArrayList<Integer> ra_programIcons = new ArrayList<Integer>();

	ArrayList<HashMap<String,Object>> epg_xml_tv = new ArrayList<HashMap<String, Object>>();
	ArrayList<HashMap<String,Object>> epg_xml_ra = new ArrayList<HashMap<String, Object>>();
	
	XMLParser xmlparser;
	
	private ArrayList<String> days = new ArrayList<String>();
 
	/**
	 * Rebuilt by get_all_programs_for_list2 on each call and returned as is, so the caller holds
	 * the very list this field points to until the next call.
	 */
	private ArrayList<HashMap<String, Object>> menuItems;
	private ArrayList<HashMap<String, Object>> emptymenuItems;	

	/**
	 * start_hour and start_hour_int must name the same hour: checkEPGstatus builds its window from
	 * the string, while parseJSONallWeek picks the stored xml_date with the int. start_hour_epg
	 * sets where getDailyEPG cuts one broadcast day from the next.
	 */
	public String start_hour = "05:00";
	public int start_hour_int = 5;
	public String start_hour_epg = "05:00";
	

	/**
	 * Set by the constructor when the device lists the sl_SI locale; unixToPrettyDateTime then
	 * formats with the Slovenian language.
	 */
	private boolean local_language_valid = false;

	/**
	 * Percentage kept in a Program when its scheme has no start or end time, apart from the
	 * clamped range -1 to 101.
	 */
	public static final int NO_PROGRESS_DATA = -55;
	
	/**
	 * The context is kept for the database helpers, the connectivity check and the download thread
	 * started later.
	 */
	public EPG(Context context) {

		CONTEXT = context;	

		dbHelper = new DatabaseHelper(CONTEXT); 

		settings = PreferenceManager.getDefaultSharedPreferences(context);
		
		next_string = context.getResources().getString(R.string.next_show);
		next_no_title = context.getResources().getString(R.string.no_display_data_next);
		now_string = context.getResources().getString(R.string.now_show);
		current_no_title = context.getResources().getString(R.string.no_display_data_current);

		// Names, ids and icons come from separate resource arrays but are later read with one
		// shared index, so the arrays of one type must list the channels in the same order and
		// length.
		tv_programsnames = context.getResources().getStringArray(R.array.tv_program_names);
		ra_programsnames = context.getResources().getStringArray(R.array.ra_program_names);

		tv_programsids = context.getResources().getIntArray(R.array.tv_program_ids);
		ra_programsids = context.getResources().getIntArray(R.array.ra_program_ids);

		String[] res_tv_programIcons = context.getResources().getStringArray(R.array.tv_program_icons_big);

		for (int i = 0; i < res_tv_programIcons.length; i++) {
			// getIdentifier resolves the icon by name among this package's drawables and gives 0
			// when no such drawable exists, so a misspelled name yields icon id 0 rather than an
			// exception.
			int id = context.getResources().getIdentifier(res_tv_programIcons[i], "drawable", "si.elsaza.rtv");
			tv_programIcons.add(id);
		}

		String[] res_ra_programIcons = context.getResources().getStringArray(R.array.ra_program_icons_big);

		for (int i = 0; i < res_ra_programIcons.length; i++) {
			int id = context.getResources().getIdentifier(res_ra_programIcons[i], "drawable", "si.elsaza.rtv");
			ra_programIcons.add(id);
		}
		
		program_icon_status_idle = R.drawable.icon_play_black;
		program_icon_status_play = R.drawable.icon_play_green;
		program_icon_status_timeshifted = R.drawable.icon_play_red;

		// Yesterday, today and tomorrow as yyyy-MM-dd, fixed at construction time; they do not
		// roll over if the object lives past midnight.
		days.add(GetCurrentDateTime("yyyy-MM-dd", -1));
		days.add(GetCurrentDateTime("yyyy-MM-dd"));
		days.add(GetCurrentDateTime("yyyy-MM-dd", 1));

		// isValid matches Locale.toString exactly, so only the sl_SI form counts, not a bare sl.
		if(isValid("sl_SI")){
			Log.d(TAG, "Local language sl_SI is valid");
			local_language_valid = true;
		}else{
			Log.d(TAG, "Local language sl_SI is not valid");
		}
	}


	/**
	 * Returns true only while the current minute lies in the window from xml_date at start_hour,
	 * that minute included, to 24 hours later, that minute left out. For example, xml_date D with
	 * 05:00 gives D 05:00 up to D+1 04:59. An empty or unparsable date gives false.
	 */
	public boolean checkEPGstatus(){


		// xml_date is the broadcast day written after the last successful parse, or the previous
		// date after a failed download.
		String xml_date = settings.getString("xml_date", "");
		
		if(xml_date != ""){

			String compare_date_start = xml_date + " " + start_hour;

			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

			Calendar c = Calendar.getInstance(); 
			try {

				c.setTime(sdf.parse(compare_date_start));

			} catch (ParseException e) {
				Log.e(TAG, "ParseException, checkEPGstatus: " + e.getMessage());
				return false;
			} 

			// 24h ekstra
			c.add(Calendar.DATE, 1);

			// The end is formatted back to a minute string and reparsed below together with the
			// current time, so all three instants compare at whole-minute precision and seconds
			// never tip the result.
			String compare_date_end = sdf.format(c.getTime());			

			// trenutni čas
			String current_datetime = GetCurrentDateTime("yyyy-MM-dd HH:mm");

			try {
				
				if (sdf.parse(compare_date_end).after(sdf.parse(current_datetime)) && !sdf.parse(compare_date_start).after(sdf.parse(current_datetime))){

					Log.d(TAG, "TRUE");
					return true;				

				}

			} catch (ParseException e) {
				Log.e(TAG, "ParseException, checkEPGstatus 2: " + e.getMessage());
				return false;
			}
			
		}
		
		return false;
		
	}

	
	/**
	 * Blanking xml_date makes checkEPGstatus false until a later parse writes a new date; getEpg
	 * still returns without downloading while a download flag set within the last 300 seconds is
	 * on.
	 */
	public void resfreshEpg(){
		
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("xml_date", "");
    	editor.commit();
		getEpg(0);
		
	}
	
	/**
	 * Reads the flag getEpg sets before starting its thread. A true flag is treated as stale after
	 * 300 seconds: set at T, it reads true up to T+300 and false from T+301 on, so a download that
	 * never cleared it blocks new ones for about five minutes.
	 */
	public boolean isAsyncTaskRunning(){

		if(settings.getBoolean("AsyncTaskStatus", false) == true){

			int AsyncTaskStatusTime = settings.getInt("AsyncTaskStatusTime", 0);
			
			// async task running more than 5 min is not running anymore
			if( GetUnixCurrentDateTime(0) > AsyncTaskStatusTime + 300 ){
				
				Log.e(TAG, "isAsyncTaskRunning: thread is alive more than 5min and there is still no epg... returning false");
				
				return false;
			}
			return true;
			
		}else{
			return false;
		}
	}
	
	/**
	 * Both true and false refresh the timestamp, so the 300-second window in isAsyncTaskRunning
	 * counts from the latest change. commit writes synchronously, so the flag is stored before
	 * getEpg starts its thread.
	 */
	public void setAsyncTaskStatus(boolean status){
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("AsyncTaskStatus", status);
		editor.putInt("AsyncTaskStatusTime", GetUnixCurrentDateTime(0));
    	editor.commit();
	}

	
	// Date helperji
	public String GetCurrentDateTime(String date_format) {
		// Formats the current moment in the default time zone and locale with the given pattern.
		Calendar c = Calendar.getInstance(); 
		SimpleDateFormat df = new SimpleDateFormat(date_format);
		return df.format(c.getTime());
	}
	
	public String GetCurrentDateTime(String date_format,int amount_of_days_into_future) {
		// Shifts today by whole calendar days before formatting, so -1 and 1 give yesterday and
		// tomorrow in the same pattern.
		Calendar c = Calendar.getInstance(); 
		c.add(Calendar.DATE, amount_of_days_into_future);
		SimpleDateFormat df = new SimpleDateFormat(date_format);
		return df.format(c.getTime());
	}
	
	public static int GetUnixCurrentDateTime(long offset_milliseconds) {
		// The offset is in milliseconds and counted back from now: it is truncated to whole
		// seconds and subtracted, e.g. 90500 gives a time 90 seconds earlier. The result is Unix
		// seconds as an int, the unit every start and end time here uses.
		Calendar c = Calendar.getInstance(); 
		c.add(Calendar.SECOND, (int)(offset_milliseconds/1000) * -1);
		return (int)(c.getTimeInMillis()/1000);
	}

	public String unixToPrettyDateTime(String pretty_format,int unixtime) {

		// A time of 0 formats to an empty string, so a failed prettyToUnixDateTime parse shows as
		// a blank time.
		if(unixtime == 0) return "";

		Calendar c = Calendar.getInstance();
		c.setTimeInMillis((long)unixtime * 1000);
		SimpleDateFormat df;

		if(local_language_valid == false)
			df = new SimpleDateFormat(pretty_format);
		else{
			// A language-only locale: month and day names in the pattern come out in Slovenian
			// while the time zone stays the default.
			Locale SLOVENIA = new Locale("sl");
			 df = new SimpleDateFormat(pretty_format, SLOVENIA);
		}

		String s_date = df.format(c.getTime());
		return s_date;
	}

	private boolean isValid(String aLocaleString) {
		Locale[] aLocales = Locale.getAvailableLocales();
		for (int i=0;i<aLocales.length;i++) {
			if(aLocales[i].toString().equals(aLocaleString))
				return true;
		}
		return false;
	}
	
	public int prettyToUnixDateTime(String pretty_format,String datetime) {

		// Parses in the default time zone; on a ParseException it logs and returns 0, which
		// callers receive as an ordinary int.
		SimpleDateFormat df = new SimpleDateFormat(pretty_format);
		Calendar c = Calendar.getInstance();
		try {
			c.setTime(df.parse(datetime));
		} catch (ParseException e) {
			Log.e(TAG, "ParseException, prettyToUnixDateTime: " + e.getMessage());
			return 0;
		}
		return (int)(c.getTimeInMillis()/1000);
	}
	
	int componentTimeToTimestamp(int year, int month, int day, int hour, int minute) {
		// Starts from the current instant and overwrites every field down to milliseconds, so
		// nothing of the present time remains. month follows Calendar's zero-based numbering: (y,
		// 0, 1, 5, 0) is the first of January of year y at 05:00 local time.
		Calendar calendar = Calendar.getInstance();
		
		calendar.set(Calendar.YEAR, year);
		calendar.set(Calendar.MONTH, month);
		calendar.set(Calendar.DATE, day);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		
		return (int) (calendar.getTimeInMillis() / 1000);
	}
	
	// GET helperji
	public Program getCurrentProgramNameImagePercentage(String type, int playingIndex, long unixOffset, int dBid) {

		// Builds a Program for the channel at playingIndex. With dBid 0 it looks up the program
		// airing at now minus unixOffset milliseconds, otherwise the row with that database id.
		// Without a scheme, title and times stay empty or 0 and percentage stays NO_PROGRESS_DATA,
		// but the channel id, name and icon are still filled in.
		Log.d(TAG, "getCurrentProgramNameImagePercentage");

		String programsnames[];
		ArrayList<Integer> programIcons;
		int[] programsids;

		// type compared with == against "ra" selects the radio tables; any other value selects TV.
		if(type == "ra"){
			programsnames = ra_programsnames;
			programIcons = ra_programIcons;
			programsids = ra_programsids;
		}else{
			programsnames = tv_programsnames;
			programIcons = tv_programIcons;
			programsids = tv_programsids;
		}

		dbHelper = new DatabaseHelper(CONTEXT);
		
		Program program_scheme;

		if( dBid == 0)
			program_scheme = dbHelper.getProgramScheme(type, programsids[playingIndex], GetUnixCurrentDateTime(unixOffset));
		else
			program_scheme = dbHelper.getProgramSchemeWithDbId(type, programsids[playingIndex], dBid);
		
		dbHelper.close();

		int start      = 0;
		int end        = 0;
		int percentage = NO_PROGRESS_DATA;
		int percentage_now = 0;
		int dbid       = 0;
		int length     = 0;
		
		String title = "";
		String desc = "";
		String date_display_text = "";

		if(program_scheme != null){

			title       = program_scheme.getTitle();
			
			// Progress is computed only when both start and end are nonzero; a zero there leaves
			// NO_PROGRESS_DATA and percentage_now 0.
			if(program_scheme.getStart() != 0 && program_scheme.getEnd() != 0){
				start       = program_scheme.getStart();
				end         = program_scheme.getEnd();
				
				date_display_text = unixToPrettyDateTime("HH:mm", start) + " - " + unixToPrettyDateTime("HH:mm", end);

				// Both ratios share the program length: start 1000 and end 4600 give 3600 s. At
				// now 2800 percentage_now is 50; with unixOffset 900000 ms the offset time is 1900
				// and percentage is 25. Below 0 clamps to -1 and 100 or more to 101, marking not
				// yet started and already ended.
				int full_duration = end - start;
				int full_duration_to_now = GetUnixCurrentDateTime(0) - start;
				int full_duration_to_offset = GetUnixCurrentDateTime(unixOffset) - start;
				
				float full_duration_in_percent_to_now = full_duration_to_now * 100.0F / full_duration;
				float full_duration_in_percent_to_offset = full_duration_to_offset * 100.0F / full_duration;
				
				percentage = (int) full_duration_in_percent_to_offset;
				percentage_now = (int) full_duration_in_percent_to_now;
				
				if(full_duration_in_percent_to_offset < 0 ) percentage = -1;
				if(full_duration_in_percent_to_offset >= 100 ) percentage = 101;
				if(full_duration_in_percent_to_now < 0 ) percentage_now = -1;
				if(full_duration_in_percent_to_now >= 100 ) percentage_now = 101;
			}

			dbid        = program_scheme.getDBid();
			length      = program_scheme.getLength();
			
			title       = program_scheme.getTitle();
			desc        = program_scheme.getDescription();
		}


		// playingIndex must be valid for the id, name and icon tables of the chosen type, or these
		// lookups throw.
		Program program = new Program(programsids[playingIndex], programsnames[playingIndex],start,end, length, title, desc, dbid, percentage, percentage_now, programIcons.get(playingIndex), date_display_text);

		return program;
	}
	
	/**
	 * Delegates to get_all_programs_for_list2 with the same type, playing index and time-shift
	 * flag, so it returns whatever rows that method builds.
	 */
	public ArrayList<HashMap<String, Object>> get_empty_programs_for_list(String type, int playingIndex, boolean timeshifted){

		return get_all_programs_for_list2(type, 99, playingIndex, timeshifted);

	}    

	/**
	 * Builds a list row for a channel without schedule data: the display keys hold empty values
	 * plus the no-data texts, and program_date holds today's date.
	 */
	public HashMap<String, Object> get_program_without_epg(int i, String type, int playingIndex, boolean timeshifted, int channel_id){

		String programsnames[];
		ArrayList<Integer> programIcons;


		if(type == "ra"){
			programsnames = ra_programsnames;
			programIcons = ra_programIcons;

		}else{
			programsnames = tv_programsnames;
			programIcons = tv_programIcons;
		}

		int current_program_icon_status = program_icon_status_idle;

		// Only radio rows take a playing status: the row at playingIndex shows the time-shifted
		// icon when timeshifted is true and the play icon otherwise; TV rows and a negative
		// playingIndex keep the idle icon.
		if(playingIndex > -1){
			current_program_icon_status = program_icon_status_idle;

			if(type == "ra"){

				if(i == playingIndex){

					if(timeshifted == true){
						current_program_icon_status = program_icon_status_timeshifted;
					}else{
						current_program_icon_status = program_icon_status_play;
					}

				}else {
					current_program_icon_status = program_icon_status_idle;
				}

			}

		}


		HashMap<String, Object> map = new HashMap<String, Object>();

		map.put("program_name", programsnames[i]);
		map.put("program_date", GetCurrentDateTime("yyyy-MM-dd"));
		map.put("program_icon", programIcons.get(i));
		map.put("program_icon_status", current_program_icon_status);
		map.put("current_time", "");
		map.put("current_length", "");
		map.put("current_title", "");
		map.put("current_no_title", current_no_title);
		map.put("current_desc", "");
		map.put("now_string", " ");
		map.put("next_string", " ");
		map.put("next_time", "");
		map.put("next_length", "");
		map.put("next_title", "");
		map.put("next_no_title", next_no_title);
		map.put("next_desc", "");	


		// Two channel ids get fixed texts, and their no-data messages are blanked so only those
		// texts show.
		if(type == "ra" && channel_id == 10004){
			map.put("current_title", "202 Šport");
			map.put("next_string", "Testno oddajanje");
			map.put("current_no_title", "");
			map.put("next_no_title", "");
		}

		if(type == "ra" && channel_id == 10005){
			map.put("current_title", "Radio Z");
			map.put("next_string", "Testno oddajanje");
			map.put("current_no_title", "");
			map.put("next_no_title", "");
		}

		return map;

	}
	   

	/**
	 * Looks up the program airing now for the channel at index i; returns an empty Program instead
	 * of null when the database has none.
	 */
	public Program get_current_program(String type, int i){

       
		int[] programsids;

       if(type == "ra"){
              programsids = ra_programsids;
       }else{
              programsids = tv_programsids;
       }

       dbHelper = new DatabaseHelper(CONTEXT);
       
       Program program = dbHelper.getProgramScheme(type, programsids[i], GetUnixCurrentDateTime(0));
       
       if(program == null){
              program = new Program();
       }
       
       dbHelper.close();
       
       return program;

	}


	/**
	 * Same as get_current_program, for the first program after now.
	 */
	public Program get_next_program(String type, int i){

       int[] programsids;

       if(type == "ra"){
              programsids = ra_programsids;
       }else{
              programsids = tv_programsids;
       }

       dbHelper = new DatabaseHelper(CONTEXT);
       
       Program next_program = dbHelper.getProgramSchemeNextProgram(type, programsids[i], GetUnixCurrentDateTime(0));
       
       if(next_program == null){
              next_program = new Program();
       }
       
       dbHelper.close();
       
       return next_program;
	}
	
	
	/**
	 * Returns the drawable id resolved in the constructor, 0 when the icon name did not resolve.
	 */
	public int getProgramIcon(String type, int i){
	
		ArrayList<Integer> programIcons;
		if(type == "ra"){
			programIcons = ra_programIcons;
		}else{
			programIcons = tv_programIcons;
		}
		
		return programIcons.get(i);
		
	}
	
	
	/**
	 * Builds one row per channel in the order of the id array. EPG rows fill the same display keys
	 * as get_program_without_epg, apart from program_date.
	 */
	public ArrayList<HashMap<String, Object>> get_all_programs_for_list2(String type, int g, int playingIndex, boolean timeshifted){

		Log.d(TAG, "get_all_programs_for_list2");
      
       String programsnames[];
       int[] programsids;
       ArrayList<Integer> programIcons;

       if(type == "ra"){
              programsnames = ra_programsnames;
              programIcons = ra_programIcons;
              programsids = ra_programsids;
       }else{
              programsnames = tv_programsnames;
              programIcons = tv_programIcons;
              programsids = tv_programsids;
       }
       
       // The status is carried across iterations: for radio it is reset on each channel when
       // playingIndex is not negative, for TV it never leaves the idle icon.
       int current_program_icon_status = program_icon_status_idle;
       
       menuItems = new ArrayList<HashMap<String, Object>>();

       Log.d(TAG, "START EPG 2");
       // The loop length comes from the id array; names and icons are read with the same i, so
       // they need at least as many entries.
       for(int i=0;i<programsids.length;i++){

             if(playingIndex > -1){
                    if(type == "ra" && i == playingIndex){
                           if(timeshifted == true){
                                  current_program_icon_status = program_icon_status_timeshifted;
                           }else{
                                  current_program_icon_status = program_icon_status_play;
                           }
                    }else if(type == "ra"){
                           current_program_icon_status = program_icon_status_idle;
                    }
             }
        	 
        	 // Ids of 10000 and above skip the database; their playing status is worked out inside
        	 // get_program_without_epg.
        	 if( programsids[i] >= 10000 ){
        		 
        		 Log.d(TAG, "program "+programsnames[i]+" has no EPG");
                 
                 menuItems.add(get_program_without_epg(i, type, playingIndex, timeshifted, programsids[i]));

             }else{
        	 
            dbHelper = new DatabaseHelper(CONTEXT);
            Program first_program_scheme = dbHelper.getProgramScheme(type, programsids[i], GetUnixCurrentDateTime(0));

                Program next_program_scheme;
			// With a current program, the next one is the row whose database id is one higher;
			// without one, the first program after now is used instead.
			if (first_program_scheme == null)
				next_program_scheme = dbHelper.getProgramSchemeNextProgram(type, programsids[i], GetUnixCurrentDateTime(0));
			else
                 next_program_scheme = dbHelper.getProgramSchemeWithDbId(type, programsids[i], first_program_scheme.getDBid()+1);

                dbHelper.close();
                
                // With neither program found, the row falls back to the no-EPG layout.
                if((first_program_scheme == null && next_program_scheme == null)){
                      
                      Log.d(TAG, "program "+programsnames[i]+" has data in EPG");
                     
                      menuItems.add(get_program_without_epg(i, type, playingIndex, timeshifted, programsids[i]));
                      
                }else{

                      HashMap<String, Object> map = new HashMap<String, Object>();
                      // The current half and the next half are filled independently, so a row can
                      // show a next program under a no-data current slot.
                      if(first_program_scheme != null){

                             // Here the channel name comes from the stored program rather than the
                             // resource array.
                             map.put("program_name", first_program_scheme.getName());    
                             map.put("program_icon", programIcons.get(i));
                             map.put("program_icon_status", current_program_icon_status);
                             map.put("current_time", unixToPrettyDateTime("HH:mm", first_program_scheme.getStart()));
                             map.put("current_length", first_program_scheme.getLength());
                             map.put("current_title", first_program_scheme.getTitle());
                             map.put("current_no_title", "");
                             map.put("current_desc", first_program_scheme.getDescription());
                             map.put("now_string", now_string);
                             
                      }else{
                    	  
                    	  	map.put("program_name", programsnames[i]);
                    	  	map.put("program_icon", programIcons.get(i));
                            map.put("program_icon_status", current_program_icon_status);
                            map.put("current_time", "");
                            map.put("current_length", "");
                            map.put("current_title", "");
                            map.put("current_no_title", current_no_title);
                            map.put("current_desc", "");
                            map.put("now_string", "");
                             
                      }
                      
                      if(next_program_scheme != null){
                             map.put("next_string", next_string);
                             map.put("next_time", unixToPrettyDateTime("HH:mm", next_program_scheme.getStart()));
                             map.put("next_length", next_program_scheme.getLength());
                             map.put("next_title", next_program_scheme.getTitle());
                             map.put("next_no_title", "");
                             map.put("next_desc", next_program_scheme.getDescription());
                      }else{

                             // A single space rather than an empty string, as in the no-EPG rows.
                             map.put("next_string", " ");
                    	  	 map.put("next_time", "");
                             map.put("next_length", "");
                             map.put("next_title", "");
                             map.put("next_no_title", next_no_title);
                             map.put("next_desc", "");
                        
                      }
                      
                      menuItems.add(map);
                      
                }
             }
       }
       Log.d(TAG, "END EPG2");
       
       return menuItems;
	}

	
	/**
	 * Returns one broadcast day of programs for the channel at index stationId, a day running from
	 * start_hour_epg to the same hour on the next date. dayOffset shifts the day and the reference
	 * time alike. With 05:00, at 10:00 the window is today 05:00 to tomorrow 05:00; at 03:00
	 * today's start is still ahead, so it moves back to yesterday 05:00 to today 05:00. Returns
	 * null on a parse error.
	 */
	public ArrayList<Program> getDailyEPG(String type, int stationId, int dayOffset) {
		
		int[] programsids;

		if (type == "ra") {
			programsids = ra_programsids;
		} else {
			programsids = tv_programsids;
		}

		String current_time = GetCurrentDateTime("yyyy-MM-dd HH:mm", dayOffset);

		String start_date = GetCurrentDateTime("yyyy-MM-dd", dayOffset) + " "
				+ start_hour_epg; // Danasnji
		String end_date = GetCurrentDateTime("yyyy-MM-dd", dayOffset + 1) + " "
				+ start_hour_epg; // jutrišnji

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

		try {
			if (sdf.parse(start_date).after(sdf.parse(current_time))) {

				start_date = GetCurrentDateTime("yyyy-MM-dd", dayOffset - 1)
						+ " " + start_hour_epg; // včerajšnji
				end_date = GetCurrentDateTime("yyyy-MM-dd", dayOffset) + " "
						+ start_hour_epg; // današnji

				if (sdf.parse(start_date).after(sdf.parse(current_time))) {
					return null;
				}
			}
		} catch (ParseException e) {
			Log.e(TAG, "ParseException, getDailyEPG: " + e.getMessage());
			return null;
		}

		// A failed parse becomes 0 here and passes into the query unchanged.
		int start_date_unix = prettyToUnixDateTime("yyyy-MM-dd HH:mm",
				start_date);
		int end_date_unix = prettyToUnixDateTime("yyyy-MM-dd HH:mm", end_date);

		dbHelper = new DatabaseHelper(CONTEXT);

		ArrayList<Program> daily_programs_scheme = dbHelper
				.getDailyProgramScheme(type, programsids[stationId],
						start_date_unix, end_date_unix);

		dbHelper.close();

		return daily_programs_scheme;
	}

	// DOWNLOADERS
	public void getEpg(int refresh) {
		// Starts a download only when no fresh download flag is set and checkConn reports a
		// connected network; the checkEPGstatus result is logged but does not gate it. The flag is
		// set before the thread starts, so a second call within the next 300 seconds returns
		// without starting another.
		Log.d(TAG, "getEpg()");
		
		Log.d(TAG, "checkEPGstatus()" + checkEPGstatus());	
		
		Log.d(TAG, "isAsyncTaskRunning()" + isAsyncTaskRunning());	
		
		Log.d(TAG, "checkConn(CONTEXT)" + checkConn(CONTEXT));	
		
		if (isAsyncTaskRunning() == false && checkConn(CONTEXT) == true) {
		
			setAsyncTaskStatus(true);
			
			Log.d(TAG, "EPG status is false, going on async task");
			
			Thread checkregister = new Thread(new Runnable() {
				
				@Override
				public void run() {

					Log.d(TAG, "requseting new schedule api");
					
					String epg_url = "https://api.tvschedule.example/spored/getAllWeek/";
					// The fetch runs on the new thread; a null result is the only failure handled
					// here, and everything after a non-null result is left to parseJSONallWeek.
					JSONParser jParser = new JSONParser(CONTEXT);				
					JSONObject json = jParser.getJSONfromURL(epg_url);
					if(json != null){
						
						parseJSONallWeek(json);
						
					}else{
						
						Log.e(TAG, "jsonParser exception");
						SharedPreferences.Editor editor = settings.edit();
				        // On failure xml_date is set to the previous date and the flag cleared, so
				        // the next getEpg call can try again at once instead of waiting out the
				        // 300 seconds.
				        editor.putString("xml_date", GetCurrentDateTime("yyyy-MM-dd", -1));
				        editor.commit();
						setAsyncTaskStatus(false);
						
					}		
				
				}
				});
				checkregister.start();			

		}	
			
	}

	 /**
	  * Expects response to map yyyy-MM-dd date keys to objects that map station keys to arrays of
	  * entries. Each entry gives ura as HH:mm, duration in seconds, vsebina as the title,
	  * broadcast.idec as a uid, flags.is_block and indent. All entries are collected into TV and
	  * radio lists before the database is touched.
	  */
	 private void parseJSONallWeek(JSONObject json) {
		 
		 ArrayList<Program> programs_tv = new ArrayList<Program>();
		 ArrayList<Program> programs_ra = new ArrayList<Program>();	

		    try{
		            JSONObject weekObj = json.getJSONObject("response");
		            
		            @SuppressWarnings("rawtypes")
					Iterator keysToCopyIterator = weekObj.keys();
		            
		            // Each station array is read in its own order, which the midnight rollover
		            // below depends on; separate dates and stations do not affect each other.
		            while(keysToCopyIterator.hasNext()) {
		            
		            	String key = (String) keysToCopyIterator.next();
		            	
		                JSONObject dateObj = weekObj.getJSONObject(key);

		                @SuppressWarnings("rawtypes")
						Iterator eachDateKeys = dateObj.keys();
		                
		                while(eachDateKeys.hasNext()){

		                	String stationKey = (String) eachDateKeys.next();
		                	
		                
		                	JSONArray stationObj = dateObj.getJSONArray(stationKey);
		            		
		                	int channel_id = 0;
		                	String channel_name = "";		                	
		                	boolean is_tv = false;
		                	
		                	// Maps each known station key to a channel id, a display name and
		                	// whether it goes to the TV list; is_tv stays false for radio keys.
		                	// Unknown keys reach continue, which skips that station's array and
		                	// moves on to the next station key.
		                	switch (stationKey) {
		                		case "tvs1":
		                			channel_id = 1;
		                			channel_name = "TV Slovenija 1";
		                			is_tv = true;
		                			break;
		                		case "tvs2":
		                			channel_id = 2;
		                			channel_name = "TV Slovenija 2";
		                			is_tv = true;
		                			break;
		                		case "tvs3":
		                			channel_id = 22;
		                			channel_name = "TV Slovenija 3";
		                			is_tv = true;
		                			break;
		                		case "tvkp":
		                			channel_id = 6;
		                			channel_name = "TV Koper";
		                			is_tv = true;
		                			break;	
		                		case "tvmb":
		                			channel_id = 7;
		                			channel_name = "TV Maribor";	
		                			is_tv = true;
		                			break;		                			
			                	case "val202":
			                        channel_id = 4;
			                        channel_name = "Val 202";	
			                        break;
			                    case "ars":
			                        channel_id = 5;
			                        channel_name = "ARS";	
			                        break;
			                    case "ra1":
			                        channel_id = 3;
			                        channel_name = "Prvi";	
			                        break;
			                    case "tvmmc":
			                        channel_id = 101;
			                        channel_name = "MMC TV";
			                        is_tv = true;
			                        break;
			                    case "ramb":
			                        channel_id = 17;
			                        channel_name = "Radio Maribor";	
			                        break;
			                    case "rakp":
			                        channel_id = 18;
			                        channel_name = "Radio Koper";
			                        break;
			                    case "capo":
			                        channel_id = 23;
			                        channel_name = "Radio Capodistria";
			                        break;
			                    case "rsi":
			                        channel_id = 102;
			                        channel_name = "Radio SI";
			                        break;
			                    default:
			                        continue;
			                }
		               
			                //PROGRAMI
			    			
			    			int expected_last_start_time = 0;
			    	            
			    	            // expected_last_start_time starts at 0 for every station, so the
			    	            // first entry never rolls over.
			    	            for(int j = 0; j < stationObj.length(); j++){
			    	                JSONObject p = stationObj.getJSONObject(j);
			    	            
			    	                String to_pretty = key + " " + p.optString("ura");					    	                
			    	                int start = prettyToUnixDateTime("yyyy-MM-dd HH:mm", to_pretty);
			    	                
			    	                // a start earlier than the previous one belongs to the next day
			    	                if(start < expected_last_start_time){
			    	               // The rolled date is the key plus one day: entries 23:30 then
			    	               // 00:15 under key D turn 00:15 into D+1 00:15. Because the
			    	               // rolled start becomes the new reference, a following 01:00
			    	               // also compares below it and becomes D+1 01:00.
			    	               SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
					    			Calendar c = Calendar.getInstance(); 
					    			try {
										c.setTime(sdf.parse(key));
						    			c.add(Calendar.DATE, 1); 										
									} catch (ParseException e) {
										Log.e(TAG, "ParseException, prettyToUnixDateTime: " + e.getMessage());
									} 
					    			
					    			String tomorrow = sdf.format(c.getTime());
			    	                   
			    	                   to_pretty = tomorrow + " " + p.optString("ura");					                   
				    	               start = prettyToUnixDateTime("yyyy-MM-dd HH:mm", to_pretty);
			    	                }
			    	                
			    	                expected_last_start_time = start;
			    	                
			    	                // end adds duration to start, so duration is taken as seconds;
			    	                // a missing duration gives 0 and end equals start.
			    	                int end = start + p.optInt("duration");
			    	                int duration = p.optInt("duration");
			    	                String title = p.optString("vsebina");
			    	                String desc = "";
			    	                
			    	                String epg_uid = "";
			    	                
			    	                // optJSONObject and optInt return defaults instead of
			    	                // throwing, so a missing broadcast or flags object leaves the
			    	                // uid empty and is_marker 0.
			    	                JSONObject allobj = p.optJSONObject("broadcast");			    	                
			    	                if(allobj != null){
			    	                	epg_uid = allobj.optString("idec");
			    	                }	    	                
			    	                
			    	                JSONObject allobj2 = p.optJSONObject("flags");	
			    	                
			    	                int is_marker = 0;
			    	                
			    	                if(allobj2 != null){			    	              
			    	                	is_marker = allobj2.optInt("is_block");
			    	                }	 
			    	                
			    	                int indent = p.optInt("indent");
			    	                
			    	                // The description stays empty and the database id 0 at this
			    	                // point; the block flag and indent travel with the station
			    	                // key, uid and date key.
			    	                Program programs = new Program(channel_id, channel_name, start, end, duration, title, desc, 0, is_marker, indent, stationKey, epg_uid, key);
			    		            
			    	                if(is_tv == true){
			    	                	programs_tv.add(programs);
			    	                }else{
			    	                	programs_ra.add(programs);	
			    	                }

			    	            }		
		                	
		                	}
						    			    
				}
		            
		          	// The table is emptied only after the whole response has parsed. If anything
		          	// above throws, the old data stays and the catch leaves AsyncTaskStatus true.
		          	// isAsyncTaskRunning then treats the flag as stale after 300 seconds.
		          	// A helper of the download's own: the lists use and close the field meanwhile.
		          	DatabaseHelper dbHelper = new DatabaseHelper(CONTEXT);
		            dbHelper.TruncateTable();
		            dbHelper.AddProgram("tv", programs_tv);
		            dbHelper.AddProgram("ra", programs_ra);
		            dbHelper.close();
				
				    SharedPreferences.Editor editor = settings.edit();
				    // Marks the current broadcast day as loaded (before start_hour it began on the
				    // previous date), so checkEPGstatus reports fresh data until its end.
				    editor.putString("xml_date", GetCurrentDateTime("yyyy-MM-dd",
				            Calendar.getInstance().get(Calendar.HOUR_OF_DAY) < start_hour_int ? -1 : 0));
				    editor.commit();
		
					// Cleared only after the table and xml_date are written, so isAsyncTaskRunning
					// reports a download until the new data is stored.
					setAsyncTaskStatus(false);		
		    } catch(Exception e){
		    	Log.e(TAG, "Error parsing data "+e.toString());
		    } 
	}
	
	 /** Check for active Network Connection **/
	public boolean checkConn(Context ctx) {
	         
	        // Requires an active network that is both connected and available; no active network
	        // gives false.
	        ConnectivityManager connec = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
	       
	        NetworkInfo activeNetwork = connec.getActiveNetworkInfo();
	        if (activeNetwork == null) {
	            return false;
	        } else if (!activeNetwork.isConnected()) {
	            return false;
	        } else if (!activeNetwork.isAvailable()) {
	            return false;
	        }
	       
	        return true;
	   }
}
