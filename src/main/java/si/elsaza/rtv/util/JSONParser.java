/*
 * Talks to the media service's HTTP JSON API and turns its replies into the app's model objects.
 * Network methods open an HttpURLConnection, optionally POST form fields encoded by
 * getPostDataString, read the whole body as UTF-8 text and return it as a JSONObject, or null when
 * the request or the parse fails. They block on network I/O, so on Android they belong off the
 * main thread. The parseJSON methods take such objects and build news lists, article details,
 * recordings, comments, menus, horoscopes, weather maps and live-stream data, and most of them
 * return null when a required field is missing. The Context passed to the constructor supplies
 * resource arrays, strings, preferences and localized date parts. HbbTV pairing runs
 * getJSONfromURL inside an AsyncTask and writes the outcome to shared preferences and to the
 * preference widget held in et_hbbtv_pin.
 */
package si.elsaza.rtv.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import si.elsaza.rtv.AvaFragment;
import si.elsaza.rtv.NewsFragment;
import si.elsaza.rtv.R;
import si.elsaza.rtv.horoscope.Horoscope;
import si.elsaza.rtv.horoscope.HoroscopeSign;
import si.elsaza.rtv.objects.Ava;
import si.elsaza.rtv.objects.AvaDetails;
import si.elsaza.rtv.objects.DynamicMenu;
import si.elsaza.rtv.objects.LiveStream;
import si.elsaza.rtv.objects.News;
import si.elsaza.rtv.objects.NewsComments;
import si.elsaza.rtv.objects.NewsDetails;

/**
 * Apart from the Context, the only mutable state an instance holds is et_hbbtv_pin. Every other
 * method works only on its arguments and the fixed URL fields, so one instance can serve many
 * parse calls.
 */
public class JSONParser {

	public ArrayList<JSONObject> newsObject;

	/**  Debugging  */
    private String TAG = "JSONParser";


	/**
	 * Archive base URLs for progressive files. parseJSONavaDetails appends a media file name to
	 * one of them, for example streamerProgressive + "clip.mp4". The OLD base is used only for M4V
	 * files whose streamer ends in "g".
	 */
	private String streamerProgressiveOLD="https://videoweb.media.example/archive/";
	private String streamerProgressive="https://videoweb.media.example/archive3/";
	private String streamerRtspStart="rtsp";
	private String streamerHlsStart="http";
	private String streamerHlsEnd="/playlist.m3u8";

	/**
	 * parseJSONavaDetails builds its fallback stream URLs from these two fields. It swaps the
	 * first four characters of the streamer for streamerStart and appends streamerEnd, so by
	 * default the result starts with "http" and ends with "/playlist.m3u8".
	 */
	private String streamerStart=streamerHlsStart;
	private String streamerEnd=streamerHlsEnd;

	/** Current context */
	private Context CONTEXT;

	/**
	 * The context must be non-null. Parsing article details, recordings, embedded live channels
	 * and HbbTV pairing all read resources or shared preferences through it.
	 */
	public JSONParser(Context context) {
		this.CONTEXT = context;
	}

	/**
	 * Posts the credentials as a form body and returns the raw reply object, or null on any
	 * failure. parseJSONlogin interprets the reply afterwards.
	 */
	public JSONObject getLoginJSONfromURL(String user, String pw){

		String http_response = "";
		HttpURLConnection client = null;
		JSONObject jo=null;

		HashMap<String, String> postDataParams = new HashMap<String, String>();
		postDataParams.put("username", user);
		postDataParams.put("password", pw);

		try {
			// Read timeout 15 s and connect timeout 20 s. The same values are used for every
			// request in this class.
			client = (HttpURLConnection) new URL("https://api.media.example/users/login/?&client_id=YOUR_CLIENT_ID").openConnection();
			client.setReadTimeout(15000);
			client.setConnectTimeout(20000);
            client.setRequestMethod("POST");
            client.setDoInput(true);
            client.setDoOutput(true);

            //Write
			OutputStream os = client.getOutputStream();
			BufferedWriter writer = new BufferedWriter(
					new OutputStreamWriter(os, "UTF-8"));
			// The body looks like "username=...&password=...", with each part URL-encoded. HashMap
			// order decides which pair comes first.
			writer.write(getPostDataString(postDataParams));

			writer.flush();
			writer.close();
			os.close();

			//Read
			InputStream in = client.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(in,"utf-8"));
			StringBuilder sb = new StringBuilder();
			String line = null;

			// Each line is appended with a trailing "\n", so the text always ends in whitespace,
			// which JSONObject ignores. If memory runs out, the loop stops with a partial body,
			// and that body normally fails to parse later, giving null.
			while ((line = reader.readLine()) != null) {
				try {
					sb.append(line + "\n");
				} catch (OutOfMemoryError e) {
					Log.e(TAG, "OutOfMemoryError: " + e.toString());
					break;
				}
			}
			in.close();

			http_response= sb.toString();

		} catch (Exception e) {
			// An HTTP error status also lands here, because getInputStream throws for 4xx and 5xx
			// replies. http_response then stays "".
			Log.e(TAG, "HttpURLConnection Error: " + e.toString());
		} finally {
			if (client != null) // Make sure the connection is not null.
			{
				client.disconnect();
			}
		}
		
		try {
			// An empty or non-JSON body throws JSONException, so a null return covers network
			// errors, HTTP errors and unparseable replies alike.
			jo = new JSONObject(http_response);
		} catch (JSONException e)
		{
			Log.e(TAG, "getUserHash Error parsing data: " + e.toString());
			Log.e(TAG, Arrays.toString(e.getStackTrace()));
			jo=null;
		}
			
			
		return jo;
		
	}

	/**
	 * Turns a login reply into a map with userSession and, when "response" is present,
	 * userRealname and userAvatar. The json argument must be non-null.
	 */
	public HashMap<String, String> parseJSONlogin(JSONObject json) throws Exception {
		HashMap<String, String> hash = new HashMap<String, String>();
		String userToken = "";
		String userRealname = "";
		String userAvatar = "";
		String userFeedback = "";

		JSONObject response = json.optJSONObject("response");
		if (response != null){
			userToken = response.optString("session_id");

			JSONObject current = response.optJSONObject("current");
			if (current != null){
				userRealname = current.optString("realname");

				String userId = current.optString("id");
				// The avatar URL is built only from a non-empty user id. For id "42" it becomes
				// the avatars base plus "42.png". Without an id it stays "".
				if (!userId.equals("")){
					userAvatar ="https://img.media.example/_up/avatars/" + userId + ".png";
				}
			}
			hash.put("userRealname", userRealname);
			hash.put("userAvatar", userAvatar);
		}

		JSONObject error = json.optJSONObject("error");
		if (error != null){
			userFeedback = error.optString("message");

		}

		// userSession is always present in the map, as "" when there is no token.
		hash.put("userSession", userToken);
		// The method throws only when there is no token and the server supplied an error message.
		// An empty token with no message returns normally, so callers have to check userSession
		// themselves.
		if (userToken.equals("") && !userFeedback.equals("")){
			throw new Exception(userFeedback);
		}


		return hash;
	}


    /**
     * Posts a comment with the news id and text to a URL the caller supplies. It returns the
     * parsed reply or null, in the same way as getLoginJSONfromURL. parseCommentNewsTask reads the
     * result.
     */
    public JSONObject commentNewsTask(String http_url, String newsId, String newsContent) {
        String http_response = "";
        HttpURLConnection client = null;
        JSONObject jo=null;

        HashMap<String, String> postDataParams = new HashMap<String, String>();
        postDataParams.put("newsId", newsId);
        postDataParams.put("content", newsContent);

        try {
            client = (HttpURLConnection) new URL(http_url).openConnection();
            client.setReadTimeout(15000);
            client.setConnectTimeout(20000);
            client.setRequestMethod("POST");
            client.setDoInput(true);
            client.setDoOutput(true);
            //Write POST data
            OutputStream os = client.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(getPostDataString(postDataParams));

            writer.flush();
            writer.close();
            os.close();

            //Read Response
            InputStream in = client.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "utf-8"));
            StringBuilder sb = new StringBuilder();
            String line = null;

            while ((line = reader.readLine()) != null) {
                try {
                    sb.append(line + "\n");
                } catch (OutOfMemoryError e) {
                    Log.e(TAG, "OutOfMemoryError: " + e.toString());
                    break;
                }
            }
            in.close();

            http_response= sb.toString();

        } catch (Exception e) {
            Log.e(TAG, "HttpURLConnection Error: " + e.toString());
        } finally {
            if (client != null) {
                client.disconnect();
            }
        }

        try {
            jo = new JSONObject(http_response);

        } catch (JSONException e)
        {
            Log.e(TAG, "commentNewsTask Error parsing data: " + e.toString());
            Log.e(TAG, Arrays.toString(e.getStackTrace()));
            jo=null;
        }


        return jo;

    }
    /**
     * Joins the entries as key=value pairs separated by "&", encoding both sides as UTF-8. For
     * example, {content: "a b"} gives "content=a+b". The order follows HashMap iteration, and an
     * empty map gives "". A null key or value would make URLEncoder throw.
     */
    private String getPostDataString(HashMap<String, String> params) throws UnsupportedEncodingException {
        StringBuilder result = new StringBuilder();
        boolean first = true;
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
            result.append("=");
            result.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
        }

        return result.toString();
    }


    /**
     * Success depends only on whether an "error" object is present. A reply without one counts as
     * success whatever "response" holds. A null json throws NullPointerException to the caller.
     */
    public boolean parseCommentNewsTask(JSONObject json) {
        boolean isSuccess = true;
        HashMap<String, String> tmpHash = new HashMap<String, String>();

        String response = json.optString("response");
        JSONObject error = json.optJSONObject("error");

        if (error != null){
            isSuccess = false;
        }
        return isSuccess;

    }

    /**
     * Returns false when the request fails or the body is not a JSON object. A JSON body that
     * carries an "error" object still returns true, because its contents are not inspected.
     */
    public boolean reportComment(String http_url, String reason, String message) {
	    boolean isSuccess = true;
        String http_response = "";
        HttpURLConnection client = null;
        JSONObject jo=null;

        HashMap<String, String> postDataParams = new HashMap<String, String>();
        postDataParams.put("log_reason", reason);
        postDataParams.put("log_message", message);

        try {
            client = (HttpURLConnection) new URL(http_url).openConnection();
            client.setReadTimeout(15000);
            client.setConnectTimeout(20000);
            client.setRequestMethod("POST");
            client.setDoInput(true);
            client.setDoOutput(true);
            //Write POST data
            OutputStream os = client.getOutputStream();
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
            writer.write(getPostDataString(postDataParams));

            writer.flush();
            writer.close();
            os.close();

            //Read Response
            InputStream in = client.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "utf-8"));
            StringBuilder sb = new StringBuilder();
            String line = null;

            while ((line = reader.readLine()) != null) {
                try {
                    sb.append(line + "\n");
                } catch (OutOfMemoryError e) {
                    Log.e(TAG, "OutOfMemoryError: " + e.toString());
                    break;
                }
            }
            in.close();

            http_response= sb.toString();

        } catch (Exception e) {
            Log.e(TAG, "HttpURLConnection Error: " + e.toString());
            isSuccess = false;
        } finally {
            if (client != null) {
                client.disconnect();
            }
        }

        try {
            jo = new JSONObject(http_response);

        } catch (JSONException e)
        {
            Log.e(TAG, "reportComment Error parsing data: " + e.toString());
            Log.e(TAG, Arrays.toString(e.getStackTrace()));
            jo=null;
            isSuccess = false;
        }


        return isSuccess;

    }
	
	
	/**
	 * Posts a rating value and returns the parsed reply or null. The raw body is written to the
	 * debug log before parsing.
	 */
	public JSONObject setCommentRating(String http_url, String comment_rating) {
		String http_response = "";
		HttpURLConnection client = null;
		JSONObject jo=null;

		HashMap<String, String> postDataParams = new HashMap<String, String>();
		postDataParams.put("rating", comment_rating);
		
		try {
			client = (HttpURLConnection) new URL(http_url).openConnection();
			client.setReadTimeout(15000);
			client.setConnectTimeout(20000);
            client.setRequestMethod("POST");
            client.setDoInput(true);
            client.setDoOutput(true);
            //Write POST data
			OutputStream os = client.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			writer.write(getPostDataString(postDataParams));

			writer.flush();
			writer.close();
			os.close();
			
			//Read Response
			InputStream in = client.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(in,"utf-8"));
			StringBuilder sb = new StringBuilder();
			String line = null;

			while ((line = reader.readLine()) != null) {
				try {
					sb.append(line + "\n");
				} catch (OutOfMemoryError e) {
					Log.e(TAG, "OutOfMemoryError: " + e.toString());
					break;
				}
			}
			in.close();

			http_response= sb.toString();
			
		} catch (Exception e) {
			Log.e(TAG, "HttpURLConnection Error: " + e.toString());
		} finally {
			if (client != null) {
				client.disconnect();
			}
		}
		
		try {
			Log.d(TAG, "JSON: " + http_response);
			jo = new JSONObject(http_response);	
     	

		} catch (JSONException e)
		{
			Log.e(TAG, "setCommentRating Error parsing data: " + e.toString());
			Log.e(TAG, Arrays.toString(e.getStackTrace()));
			jo=null;
		}
			
			
		return jo;
		
	}

	/**
	 * Success means only that the reply has no "error" object. The "response" value is read but
	 * does not affect the result.
	 */
	public boolean parseJSONcommentRataing(JSONObject json) {
		boolean isSuccess = true;

		JSONObject response = json.optJSONObject("response");
		JSONObject error = json.optJSONObject("error");

		if (error != null){
			isSuccess = false;
		}
		return isSuccess;

	}
	
	/**
	 * optBoolean gives true for a boolean true or the string "true", and false otherwise. Any
	 * non-empty error message throws, even when "response" is true, so callers get the server text
	 * through the exception message.
	 */
	public boolean parseJSONmarkRecording(JSONObject json) throws Exception {
		Boolean isSuccess = false;
		String userFeedback = "";
		
		isSuccess = json.optBoolean("response");
		JSONObject error = json.optJSONObject("error");
		if (error != null){
			userFeedback = error.optString("message");
			
		}
		
		if (!userFeedback.equals("")){
			throw new Exception(userFeedback);
		}
		
		return isSuccess;

	}


	
	/**
	 * Plain GET with the default request method. Failures and non-object bodies give null, as in
	 * the POST helpers. The HbbTV task also calls this method.
	 */
	public JSONObject getJSONfromURL(String url)
	{

		String http_response = "";
		HttpURLConnection client = null;
		JSONObject jo=null;

		try {
			client = (HttpURLConnection) new URL(url).openConnection();
			client.setReadTimeout(15000);
			client.setConnectTimeout(20000);

			InputStream in = client.getInputStream();
			BufferedReader reader = new BufferedReader(new InputStreamReader(in,"utf-8"));
			StringBuilder sb = new StringBuilder();
			String line = null;

			while ((line = reader.readLine()) != null) {
				try {
					sb.append(line + "\n");
				} catch (OutOfMemoryError e) {
					Log.e(TAG, "OutOfMemoryError: " + e.toString());
					break;
				}
			}
			in.close();

			http_response= sb.toString();
			
		} catch (Exception e) {
			Log.e(TAG, "HttpURLConnection Error: " + e.toString());
		} finally {
			if (client != null) // Make sure the connection is not null.
			{
				client.disconnect();
			}
		}
		
		try
		{
			jo = new JSONObject(http_response);	
     	

		} catch (JSONException e)
		{
			Log.e(TAG, "getJSONfromURL: Error parsing data " + e.toString());
			Log.e(TAG, Arrays.toString(e.getStackTrace()));
			jo=null;
		}
			
			
		return jo;

	}

	/**
	 * Has three outcomes. A missing "response" array gives a map with empty title, temp and image.
	 * A malformed item gives null. No item with "icon_local" gives an empty map.
	 */
	public HashMap<String, String> parseJSONweatherSimple(JSONObject json){
		HashMap<String,String> hash = new HashMap<String, String>();
		JSONArray items = null;
		try {
			items = json.getJSONArray("response");
		} catch (JSONException e) {
			Log.e(TAG, "parseJSONweatherSimple: Error parsing data "+ e.getLocalizedMessage());
			hash.put("title", "");
			hash.put("temp", "");
			hash.put("image", "");
			return hash;
		}
		
		try{
		for(int i = 0; i < items.length(); i++){
			JSONObject hit = items.getJSONObject(i);
			JSONObject source = hit.getJSONObject("content");
			
			// Only the first entry whose content has a local icon is used. Its city name,
			// temperature and icon fill the map, and the loop stops.
			if(source.has("icon_local")){
				hash.put("title", hit.getJSONObject("city").getString("name"));
				hash.put("temp", hit.getJSONObject("content").getString("temperature"));
				hash.put("image", hit.getJSONObject("content").getString("icon_local"));
				break;
			}

		}
		}catch(Exception e){
			Log.e(TAG, "parseJSONweatherSimple: Error parsing data "+ e.getLocalizedMessage());
			return null;
		}
		
		return hash;
		
	}
	
	/**
	 * Every one of the sections "slo", "foreign", "europe", "slonext" and "bio" must exist with a
	 * "content" array. A single missing piece makes the whole result null, not a partial map.
	 */
	public HashMap<String, String> parseJSONweatherForecastNEWapi(JSONObject json){
		HashMap<String,String> hash = new HashMap<String, String>();
		JSONObject items = null;
		try {
			items = json.getJSONObject("response");
		} catch (Exception e) {
			Log.e(TAG, "parseJSONweatherForecast: Error parsing data "+ e.toString());
			return null;
		}

		String output = "";
		try{

			// Reformats the "slo" stamp from the server's "yyyy-MM-dd HH:mm:ss" form into
			// "d.M.yyyy 'ob' H:mm" for display.
			hash.put("forecast_time", TimeHelper.stringToPrettyDateTime("yyyy-MM-dd HH:mm:ss",items.getJSONObject("slo").getString("stamp"),"d.M.yyyy 'ob' H:mm") );
			hash.put("forecast_video_ava_id", items.getJSONObject("show").optString("id") );
			hash.put("forecast_video_img", items.getJSONObject("show").getJSONObject("images").optString("fp1") );
			hash.put("forecast_img", items.optString("image") );

			// Each section's content items are joined with newlines and no trailing newline, so
			// ["a","b"] becomes "a\nb" and an empty array becomes "". Non-string items are written
			// with toString().
			JSONArray content_items = items.getJSONObject("slo").getJSONArray("content");
			if (content_items != null){
				for (int i=0;i<content_items.length();i++){
					if (i!=0){
						output += "\n";
					}
					output += content_items.get(i).toString();
				}
			}
			else{
				output = "";
			}
			hash.put("forecast_slo", output );

			content_items = items.getJSONObject("foreign").getJSONArray("content");
			if (content_items != null){
				output = "";
				for (int i=0;i<content_items.length();i++){
					if (i!=0){
						output += "\n";
					}
					output += content_items.get(i).toString();
				}
			}
			else{
				output = "";
			}
			hash.put("forecast_eur", output );

			content_items = items.getJSONObject("europe").getJSONArray("content");
			if (content_items != null){
				output = "";
				for (int i=0;i<content_items.length();i++){
					if (i!=0){
						output += "\n";
					}
					output += content_items.get(i).toString();
				}
			}
			else{
				output = "";
			}
			hash.put("forecast_weather_img", output );

			content_items = items.getJSONObject("slonext").getJSONArray("content");
			if (content_items != null){
				output = "";
				for (int i=0;i<content_items.length();i++){
					if (i!=0){
						output += "\n";
					}
					output += content_items.get(i).toString();
				}
			}
			else{
				output = "";
			}
			hash.put("forecast_extended", output );

			content_items = items.getJSONObject("bio").getJSONArray("content");
			if (content_items != null){
				output = "";
				for (int i=0;i<content_items.length();i++){
					if (i!=0){
						output += "\n";
					}
					output += content_items.get(i).toString();
				}
			}
			else{
				output = "";
			}
			hash.put("forecast_health", output );
		}catch(Exception e){
			Log.e(TAG, "parseJSONweatherForecast: Error parsing data "+ e.toString());
			return null;
		}

		return hash;

	}


	/**
	 * sign_group selects both the validity text and the group of signs under "items". The returned
	 * Horoscope records the same group as its type.
	 */
	public Horoscope parseJSONhoroscope(JSONObject json, String sign_group){
		Horoscope output = new Horoscope();
		ArrayList<HoroscopeSign> signList = new ArrayList<HoroscopeSign>();

		try
		{
			output.setType(sign_group);
			output.setValid(json.getJSONObject("response").getJSONObject("valid").optString(sign_group));
			JSONObject hit = json.getJSONObject("response").getJSONObject("items").getJSONObject(sign_group);
			// Keys come in the JSONObject's own iteration order, so the list order is not the id
			// order. Values that are not objects are skipped.
			Iterator x = hit.keys();

			while (x.hasNext()){
				String key = (String) x.next();
				if (hit.get(key) instanceof JSONObject) {
					JSONObject daySign = (JSONObject) hit.get(key);

					HoroscopeSign sign = new HoroscopeSign();
					sign.setSign(key);
					sign.setTitle(daySign.optString("title"));
					sign.setSubtitle(daySign.optString("subtitle"));
					sign.setContent(daySign.optString("content"));
					sign.setContentHe(daySign.optString("on"));
					sign.setContentShe(daySign.optString("ona"));

					// Maps each known sign key to a fixed id from 1 to 12. An unknown key leaves
					// the id at whatever HoroscopeSign starts with, but the sign is still added.
					switch(key) {
						case "oven" :
							sign.setId(1);
							break;
						case "bik" :
							sign.setId(2);
							break;
						case "dvojcka" :
							sign.setId(3);
							break;
						case "rak" :
							sign.setId(4);
							break;
						case "lev" :
							sign.setId(5);
							break;
						case "devica" :
							sign.setId(6);
							break;
						case "tehtnica" :
							sign.setId(7);
							break;
						case "skorpion" :
							sign.setId(8);
							break;
						case "strelec" :
							sign.setId(9);
							break;
						case "kozorog" :
							sign.setId(10);
							break;
						case "vodnar" :
							sign.setId(11);
							break;
						case "ribi" :
							sign.setId(12);
							break;
						default :
							break;
					}

					signList.add(sign);

				};
			}
			output.setHoroscopeSigns(signList);



		}catch(Exception e){
			Log.e(TAG, "parseJSONhoroscope: Error parsing data "+ e.toString());
			return null;
		}

		return output;

	}

	/**
	 * Builds one News per item of the "response" array. A missing title, lead image, section, or a
	 * "stamp_modified" that is absent while "stamp" is present aborts the whole list with null.
	 */
	public ArrayList<News> parseJSONnewsNEWapi(JSONObject json, int sectionID){
		ArrayList<News> result = new ArrayList<News>();

		JSONArray items;
		String articleType;
		try {
			items = json.getJSONArray("response");
		} catch (Exception e) {
			Log.e(TAG, "parseJSONnewsNEWapi: Error parsing data "+ e.toString());
			return null;
		}

		try
		{
			for(int i = 0; i < items.length(); i++){
				int categoryId = 0;
				int commentsCount = 0;
				String category = "";
				String categoryColor = "";
				String categoryTitle = "";
				String categoryDate = "";
				// Without a "videonews_ids" array the video id stays the four-letter string
				// "null", not a Java null. Otherwise the first id is used, or "" if the array is
				// empty.
				String videoId = "null";
				String imageUrlSmall = "";
				String imageUrlBig = "";

				JSONObject hit = items.getJSONObject(i);

				int id = hit.optInt("id");
				String title = hit.getString("title");
				String site = "https://www.media.example" + hit.optString("link");
				imageUrlSmall = hit.getJSONObject("lead_image").getJSONObject("image").optString("fp1");
				// The large image URL is derived from the small one. For example, ".../x_fp1.jpg"
				// becomes ".../x_fp-lg.jpg". A URL without "fp1.jpg" is left unchanged.
				imageUrlBig = hit.getJSONObject("lead_image").getJSONObject("image").optString("fp1").replace("fp1.jpg", "fp-lg.jpg");

				if (hit.optJSONArray("videonews_ids") != null){
					videoId = hit.getJSONArray("videonews_ids").optString(0);
				}

				commentsCount = hit.optInt("comments");
				boolean isGallery = false;
				articleType = hit.optString("type");
				if (articleType.equals("galerija")){
					isGallery = true;
				}
				categoryDate = hit.optString("stamp");
				// The category id is read from the item only when the list was requested without a
				// category. Otherwise it stays 0, and getCategoryName(0) returns its default name.
				if (sectionID==NewsFragment.NO_CATEGORY){
					categoryId = hit.getJSONObject("section").optInt("top_section_id");
				}

				categoryTitle = hit.getJSONObject("section").optString("title");
				category = getCategoryName(categoryId);
				// "stamp" only decides whether a date is shown. The displayed value comes from
				// "stamp_modified" in the "d.M.yyyy 'ob' H:mm" form.
				if (!categoryDate.equals("")){
					categoryDate = TimeHelper.stringToPrettyDateTime("yyyy-MM-dd HH:mm:ss", hit.getString("stamp_modified"), "d.M.yyyy 'ob' H:mm");
				}

				// The two zero arguments and the empty string are constant fields for every item
				// parsed here. The category colour is always "".
				News NewsObject =new News(categoryId, id, title, site, category, categoryColor, imageUrlSmall, imageUrlBig, videoId, 0, categoryDate, 0, "", commentsCount, isGallery,categoryTitle);
				result.add(NewsObject);

			}

		}catch (Exception e){
			Log.e(TAG, "parseJSONnewsNEWapi: Error parsing data "+ e.toString());
			return null;
		}
		return result;
	}


	/**
	 * Parses in stages. A failure in the header block returns null. Failures in the images, videos
	 * or filters blocks are only logged, so the article comes back with those lists unset or
	 * partly set.
	 */
	public NewsDetails parseJSONnewsDetailsNEWapi(JSONObject json){
		NewsDetails output = new NewsDetails();
		ArrayList<HashMap<String,String>> imagesGallery;
		ArrayList<HashMap<String,String>> imagesSide;

		ArrayList<HashMap<String,String>> avaVideos;
		ArrayList<HashMap<String,String>> videos;
		ArrayList<HashMap<String,String>> contentIframes;
		ArrayList<HashMap<String,String>> contentPre;
		ArrayList<HashMap<String,String>> contentTables;

		JSONObject entry_result;
		JSONArray  arrayJSon;
		try
		{
			entry_result = json.getJSONObject("response");
			output.setId(entry_result.optInt("id"));
			output.setWebUrl("https://www.media.example" + entry_result.optString("link"));
			output.setTitle(entry_result.optString("title"));
			output.setSubTitle(entry_result.optString("subtitle"));
			output.setCategoryTitle("");
			output.setDate(entry_result.optString("date"));
			output.setTime(entry_result.optString("time"));


			// The display date combines the day number, ". ", a localized month text from the
			// context, a space, and "yyyy 'ob' H:mm". All parts come from the same unix timestamp
			// of stamp_modified.
			int timestamp = TimeHelper.prettyToUnixDateTime("yyyy-MM-dd HH:mm:ss", entry_result.optString("stamp_modified"));
			output.setDateTime(
					TimeHelper.unixToPrettyDateTime("d", timestamp) + ". "
							+ TimeHelper.unixToDayOfMonthTime(CONTEXT, timestamp) + " "
							+ TimeHelper.unixToPrettyDateTime("yyyy 'ob' H:mm", timestamp)
              );

			output.setAuthor(entry_result.optString("signature"));
			output.setRedirect(entry_result.optString("redirect"));
			output.setSource(entry_result.optString("location") + " - " + entry_result.optString("source"));
			output.setLead(entry_result.optString("lead_short"));
			// The article body is "content" followed directly by "fullcontent", with no separator.
			// A missing part adds "".
			output.setNewsData(entry_result.optString("content") + entry_result.optString("fullcontent"));
			
			JSONObject extras = entry_result.optJSONObject("extras");
			// Without "extras" the three comment flags are not set at all, so they keep
			// NewsDetails' defaults. Each flag is true only for the string "1".
			if (extras != null){
				if ( extras.optString("comments_disabled").equals("1") ) { 
					output.setCommentsDisabled(true);
				} else { output.setCommentsDisabled(false); }
				if ( extras.optString("comments_hide").equals("1") ) { 
					output.setCommentsHide(true);
				} else { output.setCommentsHide(false); }
				if ( extras.optString("comments_moderated").equals("1") ) { 
					output.setCommentsModerated(true);
				} else { output.setCommentsModerated(false); }
			}
			
			


		}catch(Exception e){
			Log.e(TAG, "parseJSONnewsDetails: Error parsing data "+ e.toString());
			return null;
		}
		
		//Parse Images
		try
		{
			
			// Both image lists are set together only after both loops finish. An item without an
			// "image" object throws, and then neither list is set.
			JSONArray sideJSon = entry_result.optJSONArray("side");
			JSONArray galleryJSon = entry_result.optJSONArray("bottom");
			JSONObject sideImage;
			JSONObject galleryImage;
			String title;
			String source;

			imagesSide = new ArrayList<HashMap<String, String>>();
			imagesGallery = new ArrayList<HashMap<String, String>>();

			
			
			//Side images
			if (sideJSon != null){
				for (int j=0; j<sideJSon.length(); j++){
					sideImage = sideJSon.getJSONObject(j);
					if (sideImage.optString("type").equals("image")){
						HashMap<String, String> item =new HashMap<String, String>();
						title = sideImage.optString("title");
						// A title sent as the literal text "false" is treated as no title.
						if (title.equals("false")){
							title = "";
						}
						source =sideImage.optString("source");
						item.put("title", title);
						item.put("source", source);
						item.put("url", sideImage.getJSONObject("image").optString("orig"));
						imagesSide.add(item);
						
					}
				}
			}
			
			
			//Gallery images
			if (galleryJSon != null){
				for (int j=0; j<galleryJSon.length(); j++){
					galleryImage = galleryJSon.getJSONObject(j);
					if (galleryImage.optString("type").equals("image")){
						HashMap<String, String> item =new HashMap<String, String>();
						title = galleryImage.optString("title");
						if (title.equals("false")){
							title = "";
						}
						source =galleryImage.optString("source");
						item.put("title", title);
						item.put("source", source);
						item.put("url", galleryImage.getJSONObject("image").optString("orig"));
						imagesGallery.add(item);
					}
				}
			}
			
			output.setImagesGallery(imagesGallery);
			output.setImagesSide(imagesSide);
			

		}catch(Exception e){
			Log.e(TAG, "Error on parsing images array: " + e);
		}
		
		//Parse AvaVideos
		try
		{
			// Each video-news entry must hold a "recording" with "images". One malformed entry
			// discards the whole list, because setAvaVideos is reached only after the loop.
			arrayJSon = entry_result.optJSONArray("videonews");
			if (arrayJSon != null){
				avaVideos = new ArrayList<HashMap<String, String>>();
				for (int j=0; j<arrayJSon.length(); j++){
					JSONObject recording = arrayJSon.getJSONObject(j).getJSONObject("recording");
					HashMap<String, String> item =new HashMap<String, String>();
					item.put("id", recording.optString("id"));
					item.put("thumb", recording.getJSONObject("images").optString("show"));
					avaVideos.add(item);
				}
				output.setAvaVideos(avaVideos);
			}
		}catch(Exception e){
			Log.e(TAG, "Error on parsing video array", e);
		}

		//Parse filters
		try
		{
			// getJSONObject throws when "filters" is missing, and the outer catch then returns the
			// article with no tables, iframes, pre blocks or content videos.
			JSONObject filters = entry_result.getJSONObject("filters");
			if (filters == null){
				return output;
			}
			JSONObject iframeJSon = filters.optJSONObject("iframe");
			JSONObject preJSon = filters.optJSONObject("pre");
			JSONObject tableJSon = filters.optJSONObject("table");
			JSONObject videosJSon = filters.optJSONObject("videos");

			//Tables
			if (tableJSon != null){
				contentTables = new ArrayList<HashMap<String, String>>();
				JSONArray names = tableJSon.names();
				List<String> keys = new ArrayList<String>();
				// an empty table object has no names
				if (names != null){
					int length = names.length();
					for (int j=0; j<length; j++){
						keys.add(names.get(j).toString());
					}
				}
				// Pad the shorter keys with a zero so they sort in numeric order
				if (keys.size() > 9){
					int maxLength = 0;
					for (int j=0; j<keys.size(); j++){
						if (keys.get(j).length() > maxLength){
							maxLength = keys.get(j).length();
						}
					}
					for (int j=0; j<keys.size(); j++){
						if (keys.get(j).length() + 1 == maxLength){
							keys.set(j, keys.get(j).replace(":", ":0"));
						}
					}
				}
				Collections.sort(keys);
				for (int j=0; j<keys.size(); j++){
					keys.set(j, keys.get(j).replace(":0", ":"));
				}
				// Tables are added in the sorted key order. Entries that are not objects or have
				// an empty "code" are dropped.
				for (int j=0; j<tableJSon.length(); j++){
					String key = keys.get(j);
					JSONObject table = tableJSon.optJSONObject(key);
					if (table != null){
						String code = table.optString("code");
						if (!code.equals("")){
							HashMap<String, String> item =new HashMap<String, String>();
							item.put("id", key);
							item.put("code", code);
							contentTables.add(item);
						}
					}
				}
				output.setContentTables(contentTables);
			}

			//Iframes
			if (iframeJSon != null){
				contentIframes = new ArrayList<HashMap<String, String>>();
				JSONArray names = iframeJSon.names();
				for (int j=0; j<iframeJSon.length(); j++){
					String key = (String) names.get(j);
					JSONObject iframe = iframeJSon.optJSONObject(key);
					if (iframe == null){
						continue;
					}
					String code = iframe.optString("code");
					String link = iframe.optString("link");
					if (code.equals("")){
						continue;
					}
					HashMap<String, String> item =new HashMap<String, String>();
					item.put("id", key);
					item.put("code", code);

					// A link that cannot be read fails inside this try. For example, a link
					// without a scheme gives a null scheme and a NullPointerException, and the
					// iframe is then kept as a plain item.
					if (!link.equals("")){
						try {
							Uri uri = Uri.parse(link);
							String scheme = uri.getScheme();
							String host = uri.getHost();
							if (scheme.equals("http") && host.equals("4d.media.example")){
								List<String> segments = uri.getPathSegments();
								if (segments.size() >= 2 && segments.get(0).equals("embed")){
									String embedId = segments.get(1);
									// The recording is appended to the list returned by
									// getAvaVideos. The thumb fields stay empty because the link
									// carries only the id.
									if (Numbers.isInteger(embedId)){
										// Embedded recording is shown with the other videos instead of the iframe
										avaVideos = output.getAvaVideos();
										HashMap<String, String> video =new HashMap<String, String>();
										video.put("id", embedId);
										video.put("avaId", embedId);
										video.put("avaThumb", "");
										video.put("thumb", "");
										video.put("youtubeId", "");
										video.put("link", "");
										avaVideos.add(video);
										output.setAvaVideos(avaVideos);
										continue;
									}

									// Embedded live channel is linked to the matching TV or radio program
									String uriLink = "";
									// The URI holds the index of the matching entry in the TV id
									// array. A match in the radio array below overwrites it, so
									// when an id appears in both arrays the radio link is kept.
									String[] tvIds = CONTEXT.getResources().getStringArray(R.array.tv_program_api_ids);
									for (int k=0; k<tvIds.length; k++){
										if (embedId.equals(tvIds[k])){
											uriLink = "rtv4dlive://" + k;
										}
									}
									String[] radioIds = CONTEXT.getResources().getStringArray(R.array.ra_program_api_ids);
									for (int k=0; k<radioIds.length; k++){
										if (embedId.equals(radioIds[k])){
											uriLink = "rtv4dradio://" + k;
										}
									}
									// Without a match the iframe is kept as plain code with no
									// uriLink entry.
									if (!uriLink.equals("")){
										Log.d(TAG, "Has URI link: " + uriLink);
										item.put("uriLink", uriLink);
									}
								}
							} else if (host.equals("www.youtube.com")){
								List<String> segments = uri.getPathSegments();
								if (segments.size() >= 2 && segments.get(0).equals("embed")){
									// Embedded YouTube video is shown with the content videos instead of the iframe
									String youtubeId = segments.get(1);
									videos = output.getContentVideos();
									HashMap<String, String> video =new HashMap<String, String>();
									video.put("id", youtubeId);
									video.put("avaId", "");
									video.put("avaThumb", "");
									video.put("thumb", "");
									video.put("youtubeId", youtubeId);
									video.put("link", "");
									videos.add(video);
									output.setContentVideos(videos);
									continue;
								}
							}
						} catch (Exception e) {
							Log.e(TAG, "Code ni URI");
						}
					}
					// Only iframes that were not turned into videos reach this list, in the order
					// of iframeJSon.names().
					contentIframes.add(item);
				}
				output.setContentIframes(contentIframes);
			}

			//Pre
			if (preJSon != null){
				// Works like the tables block but keeps the names() order without sorting. Entries
				// that are not objects or have empty code are skipped.
				contentPre = new ArrayList<HashMap<String, String>>();
				JSONArray names = preJSon.names();
				for (int j=0; j<preJSon.length(); j++){
					String key = (String) names.get(j);
					JSONObject pre = preJSon.optJSONObject(key);
					if (pre != null){
						String code = pre.optString("code");
						if (!code.equals("")){
							HashMap<String, String> item =new HashMap<String, String>();
							item.put("id", key);
							item.put("code", code);
							contentPre.add(item);
						}
					}
				}
				output.setContentPre(contentPre);
			}

			//Videos
			if (videosJSon != null){
				// YouTube videos taken from the iframes above go after these: the text's video
				// markers number this list from 1.
				ArrayList<HashMap<String, String>> iframeVideos = output.getContentVideos();
				videos = new ArrayList<HashMap<String, String>>();
				JSONArray names = videosJSon.names();
				avaVideos = output.getAvaVideos();
				boolean hasAvaVideos = false;
				for (int j=0; j<videosJSon.length(); j++){
					String key = (String) names.get(j);
					JSONObject video = videosJSon.optJSONObject(key);
					if (video != null){
						String youtubeId = "";
						String link = "";
						String avaId = "";
						String avaThumb = "";
						// "youtube" entries keep only their id. "4d" entries also go into the
						// recordings list. Any other type keeps only its link. All types give an
						// item with the same five fields, and unused fields are "".
						if (video.optString("type").equals("youtube")){
							youtubeId = videosJSon.getJSONObject(key).optString("id");
						} else if (video.optString("type").equals("4d")){
							JSONObject recording = video.getJSONObject("data").getJSONObject("recording");
							avaId = recording.optString("id");
							// A "4d" entry missing data, recording or images throws and ends all
							// filter parsing for this article.
							avaThumb = recording.getJSONObject("images").optString("show");
							HashMap<String, String> avaItem =new HashMap<String, String>();
							avaItem.put("id", recording.optString("id"));
							avaItem.put("thumb", recording.getJSONObject("images").optString("show"));
							avaVideos.add(avaItem);
							hasAvaVideos = true;
						} else {
							link = videosJSon.getJSONObject(key).optString("link");
						}
						HashMap<String, String> item =new HashMap<String, String>();
						item.put("id", key);
						item.put("youtubeId", youtubeId);
						item.put("link", link);
						item.put("avaId", avaId);
						item.put("avaThumb", avaThumb);
						videos.add(item);
					}
				}
				// The iframe-derived YouTube videos were read before the new list was built, so
				// they end up behind the entries from "videos".
				videos.addAll(iframeVideos);
				output.setContentVideos(videos);
				// The recordings list is set again only when a "4d" entry added to it.
				if (hasAvaVideos){
					output.setAvaVideos(avaVideos);
				}
			}
		} catch (JSONException e) {
			Log.e(TAG, "Error on parsing filters1: ", e);
		} catch (Exception e) {
			Log.e(TAG, "Error on parsing filters2: ", e);
		}
	
	return output;
	}

	/**
	 * Returns an empty list when "recordings" is absent. A missing showName, title, showTypeId,
	 * mediaType, id or images in any item makes the whole result null.
	 */
	public ArrayList<Ava> parseJSONava(JSONObject json){
		ArrayList<Ava> result = new ArrayList<Ava>();

		JSONArray items;
		try
		{
			items = json.getJSONObject("response").optJSONArray("recordings");
			if (items == null){
				return result;
			}
			for(int i = 0; i < items.length(); i++){
				JSONObject hit = items.getJSONObject(i);

				String name = hit.getString("showName");
				String title = hit.getString("title");
				int typeId = hit.getInt("showTypeId");
				String type = hit.getString("mediaType");
				int id = hit.getInt("id");
				String category = hit.optString("source");
				String imageUrlSmall = hit.getJSONObject("images").optString("wide2");
				String imageUrlBig = hit.getJSONObject("images").optString("wide1");
				Log.d(TAG, "ALEX url thumbnail: " + imageUrlSmall);
				Log.d(TAG, "ALEX url thumbnail big: " + imageUrlBig);
				// The broadcast time is turned into a unix timestamp once. Both the "d.M.yyyy"
				// date and the localized "d. <month> yyyy" text are derived from it.
				int timestamp = TimeHelper.prettyToUnixDateTime("yyyy-MM-dd HH:mm:ss", hit.optString("broadcastDate"));
				String broadcastDate = TimeHelper.unixToPrettyDateTime("d.M.yyyy",timestamp);
				String dateTimeString = TimeHelper.unixToPrettyDateTime("d", timestamp)
										+ ". "
										+ TimeHelper.unixToDayOfMonthTime(CONTEXT, timestamp)
										+ " "
										+ TimeHelper.unixToPrettyDateTime("yyyy", timestamp);
				int duration = hit.optInt("duration");
				String showName = hit.optString("subTitle");
				String description = hit.optString("description");
				int watched = hit.optInt("views");
              // Finds the position of the show type in the main-category id array. That position
              // picks the title from ava_show_type_title, so the two resource arrays must stay
              // aligned. HIDE_AVA leaves the title empty.
              int      mainType = AvaFragment.getIndexOf(typeId, CONTEXT.getResources().getIntArray(R.array.ava_main_categories_ids));
				String categoryTitle = "";
				if (mainType != AvaFragment.HIDE_AVA){
					categoryTitle = CONTEXT.getResources().getStringArray(R.array.ava_show_type_title)[mainType];
				}

				boolean isClip = false;
				String tmpIsClip = hit.optString("clip");
				// The clip, subtitled and geoblocked flags count as true only for the string "1".
				// The raw geoblocked text is also passed on as given.
				if (tmpIsClip.equals("1")){
					isClip = true;
				}
				String websiteLink     = hit.optString("link");
				boolean hasSubtitles   = false;
				String tmpHasSubtitles = hit.optString("subtitled");
				if (tmpHasSubtitles.equals("1")){
					hasSubtitles = true;
				}

				boolean isGeoBlocked   = false;
              String geoblockString  = hit.optString("geoblocked");
				String tmpGeoblocked = hit.optString("geoblocked");
				if (tmpGeoblocked.equals("1")){
					isGeoBlocked = true;
				}

				// The four zero ints and four empty strings are constant fields for list entries.
				// Details such as stream URLs come only from parseJSONavaDetails.
				Ava AvaObject =new Ava(typeId, id,name,title,showName,category,imageUrlSmall,imageUrlBig, timestamp, broadcastDate,dateTimeString,duration,watched, description, type, categoryTitle, isClip, websiteLink,hasSubtitles,geoblockString,isGeoBlocked,0,0,0,0, "","","","");
				result.add(AvaObject);

			}
		}catch (Exception e){
			Log.e(TAG, "parseJSONava: Error parsing data "+ e.toString());
			Log.e(TAG, Arrays.toString(e.getStackTrace()));
			return null;
		}
		return result;

	}

	/**
	 * Picks one playable file from "mediaFiles". The lowest-bitrate MP4 is preferred. Without any
	 * MP4, the first MP3 or M4V is used. Any missing required field gives null.
	 */
	public AvaDetails parseJSONavaDetails(JSONObject json){
		AvaDetails output = null;
		JSONObject entry_result;
		JSONArray items;
		JSONObject hit;
		String bestUrl         = "";
		// Starting bitrate for the minimum search. Only an MP4 with a lower bitrate replaces it.
		int    bestBitrate     = 10000000;
        String bestType        = "";
		int    bestWidth       = 0;
        int    bestHeight      = 0;
        int    bestFilesize    = 0;
        int    bestBitrateSel  = 0;
		String bestStreamer    = "";
		String bestMediaId     = "";
		boolean isMp4Available = false;
		String subtitlesUrl    = "";
		String subtitlesLang   = "";
		String progressiveUrl    = "";

		try
		{
			entry_result = json.getJSONObject("response");
			int    id = entry_result.getInt("id");
			String name = entry_result.getString("showName");
			String title                = entry_result.getString("title");
			int    showId               = entry_result.getInt("showId");
			int    showTypeId           = entry_result.getInt("showTypeId");
			int    mainType             = AvaFragment.getIndexOf(showTypeId, CONTEXT.getResources().getIntArray(R.array.ava_main_categories_ids));
			String type                 = entry_result.getString("mediaType");
			String category             = entry_result.optString("source");
			String imageUrlBig          = entry_result.getJSONObject("images").optString("wide2");
			int    timestamp            = TimeHelper.prettyToUnixDateTime("yyyy-MM-dd HH:mm:ss", entry_result.optString("broadcastDate"));
			String broadcastDate        = TimeHelper.unixToDayOfWeekTime(CONTEXT, timestamp) + ", " + TimeHelper.unixToPrettyDateTime("dd.MM.yyyy",timestamp) ;
			int    duration             = entry_result.optInt("duration");
			String showName             = entry_result.optString("showName");
			String description          = entry_result.optString("description");
			int    watched              = entry_result.optInt("views");
			int    viewed               = entry_result.optInt("viewTime");
			String categoryTitle        = "";
			boolean isClip              = false;
			String tmpIsClip            = entry_result.optString("clip");
			String websiteLink          = entry_result.optString("link");
			String podcastLink          = entry_result.optString("podcastLink");


            if (mainType != AvaFragment.HIDE_AVA){
               categoryTitle = CONTEXT.getResources().getStringArray(R.array.ava_show_type_title)[mainType];
            }
          
			isClip = tmpIsClip.equals("1");
			
			boolean isGeoBlocked = false;
			String tmpGeoblocked = entry_result.optString("geoblocked");
			isGeoBlocked = tmpGeoblocked.equals("1");

			boolean geoblockedMessage = false;
			String tmpGeoblockedMessage = entry_result.optString("showLoginPopup");
			geoblockedMessage = tmpGeoblockedMessage.equals("1");

			String region = "";

			JSONArray tagsJSon = entry_result.optJSONArray("tags");
			if (tagsJSon != null && tagsJSon.length() > 0){
				region = tagsJSon.getJSONObject(0).optString("region");
			}

			items = entry_result.getJSONArray("mediaFiles");
			// First pass: with MP4 files at 1500000 and 500000, bestBitrate ends at 500000 and
			// isMp4Available is true.
			for(int i = 0; i < items.length(); i++){
				hit = items.getJSONObject(i);
				int tmpBestBitrate = hit.optInt("bitrate");
				String tmpType = hit.optString("mediaType");
				if (tmpType.equals("MP4")){
					isMp4Available = true;
					if (tmpBestBitrate < bestBitrate){
						bestBitrate    = tmpBestBitrate;
					}
				}
			}

			// Second pass: the first item that matches a case below wins and breaks the loop.
			// bestType keeps that item's media type.
			for(int i = 0; i < items.length(); i++){
				hit = items.getJSONObject(i);
				bestType          = hit.optString("mediaType");
				int bitrate        = hit.optInt("bitrate");
				bestStreamer     = "";


				if (isMp4Available && (bitrate == bestBitrate) && bestType.equals("MP4")){
					bestWidth    = hit.optInt("width");
					bestHeight   = hit.optInt("height");
					bestFilesize = hit.optInt("filesize");
					bestBitrateSel  = hit.optInt("bitrate");
					bestStreamer = hit.optString("streamer");
					String filename = hit.getString("filename");
					bestMediaId = hit.optString("id");

					try {
						JSONObject streams = hit.getJSONObject("streamers");

						// On three listed device makers, the roles of the HLS playlist URL and the
						// plain HTTP file URL are swapped. bestUrl becomes the progressive file,
						// and progressiveUrl becomes the playlist.
						if(Build.MANUFACTURER.toUpperCase().equals("LENOVO") || Build.MANUFACTURER.toUpperCase().equals("PRESTIGIO") || Build.MANUFACTURER.toUpperCase().equals("ONDA")) {
							progressiveUrl = streams.getString("hls") + "/_definst_/" + filename + "/playlist.m3u8";
							bestUrl = streams.getString("http") + "/" + filename;
						}else{
							bestUrl = streams.getString("hls") + "/_definst_/" + filename + "/playlist.m3u8";
							progressiveUrl = streams.getString("http") + "/" + filename;
						}
					} catch (Exception e) {
						Log.e(TAG, "Streamers doesnt exist");
						if(Build.MANUFACTURER.toUpperCase().equals("LENOVO") || Build.MANUFACTURER.toUpperCase().equals("PRESTIGIO") || Build.MANUFACTURER.toUpperCase().equals("ONDA")) {
							// The fallback without a "streamers" object uses substring(4). A
							// streamer shorter than four characters throws here, and the outer
							// catch then returns null.
							progressiveUrl = streamerStart + bestStreamer.substring(4) + "/_definst_/" + hit.getString("filename") + streamerEnd;
							bestUrl = streamerProgressive + hit.getString("filename");
						}else{
							bestUrl = streamerStart + bestStreamer.substring(4) + "/_definst_/" + hit.getString("filename") + streamerEnd;
							progressiveUrl = streamerProgressive + hit.getString("filename");
						}
					}
					break;
				} else if (!isMp4Available && (bestType.equals("MP3"))){
					bestWidth    = hit.optInt("width");
					bestHeight   = hit.optInt("height");
					bestFilesize = hit.optInt("filesize");
					bestBitrateSel  = hit.optInt("bitrate");
					bestStreamer = hit.optString("streamer");
					String filename = hit.getString("filename");
					bestMediaId  = hit.optString("id");

					try {
						JSONObject streams = hit.getJSONObject("streamers");
						bestUrl = streams.getString("http") + "/" + filename;
						progressiveUrl = streamerProgressive + filename;
					}catch(Exception e){
						Log.e(TAG, "Streamers doesnt exist");
						bestUrl = streamerProgressive + hit.getString("filename");
						progressiveUrl = streamerProgressive + hit.getString("filename");
					}
					break;
				} else if (!isMp4Available && (bestType.equals("M4V"))){
					bestWidth    = hit.optInt("width");
					bestHeight   = hit.optInt("height");
					bestFilesize = hit.optInt("filesize");
					bestBitrateSel  = hit.optInt("bitrate");
					bestStreamer = hit.optString("streamer");
					int length = bestStreamer.length();

					if (length > 0){
						// Only the last character of the streamer decides between the old and the
						// current archive base. An empty streamer uses the current one.
						if (bestStreamer.substring(length-1).equals("g")){
							bestUrl = streamerProgressiveOLD + hit.getString("filename");
						}
						else{
							bestUrl = streamerProgressive + hit.getString("filename");
						}
					}
					else{
						bestUrl = streamerProgressive + hit.getString("filename");
					}
					bestMediaId  = hit.optString("id");
					break;
				}
				// Reached only by items that matched no case. If no item matches, bestUrl and
				// bestType both end as "", while the size, bitrate and id fields keep their
				// initial values.
				bestUrl = "";
				bestType = "";
			}

			// Only the first subtitle track is used. Without one, both subtitle fields stay "".
			JSONArray subtitles = entry_result.optJSONArray("subtitles");
			if (subtitles != null && subtitles.length() > 0){
				JSONObject subtitleObj = subtitles.getJSONObject(0);
				subtitlesUrl  = subtitleObj.optString("file");
				subtitlesLang = subtitleObj.optString("language");
			}

			output = new AvaDetails(showTypeId, showId, id, name, title, showName, category, imageUrlBig,timestamp,broadcastDate,duration,watched,viewed, description, type, categoryTitle, isClip, websiteLink, subtitlesUrl, subtitlesLang, region, podcastLink,isGeoBlocked,bestWidth,bestHeight,bestFilesize,bestBitrateSel,bestStreamer,bestUrl,progressiveUrl,bestType,bestMediaId,geoblockedMessage);

		}catch(Exception e){
			Log.e(TAG, "parseJSONavaDetails: Error parsing data "+ e.toString());
			return null;
		}

		return output;
	}

	/**
	 * Parse obtained json comments list and convert it to ArrayList<NewsComments>
	 *
	 * @param json   obtained json list
	 * @return ArrayList<NewsComments> parsed comments list
	 */
	public ArrayList<NewsComments> parseJSONcomments(JSONObject json){
		ArrayList<NewsComments> result = new ArrayList<NewsComments>();

		JSONArray items;
		JSONObject response;
		JSONObject hit;
		String content          = "";
		String date             = "";
		String username         = "";
		int    id               = 0;
		int    userId           = 0;
		int    timestamp        = 0;
		int    voteUp           = 0;
		int    voteDown         = 0;
		int    voteSum          = 0;
		int    vote             = 0;

		try {
			// Parse first level of response object
			response  = json.getJSONObject("response");
			int count = response.optInt("count");
			// A zero or missing count returns an empty list without reading "comments".
			if (count >0){
				items = response.getJSONArray("comments");
				for(int i = 0; i < items.length(); i++){
					hit = items.getJSONObject(i);
					id      = hit.optInt("id");
					userId  = hit.optInt("user_id");
					content = hit.getString("content");
					// The same stamp is parsed twice: once into a unix timestamp, and once into
					// the "d.M.yyyy 'ob' H:mm" display text.
					timestamp = TimeHelper.prettyToUnixDateTime("yyyy-MM-dd HH:mm:ss", hit.getString("stamp"));
					date = TimeHelper.stringToPrettyDateTime("yyyy-MM-dd HH:mm:ss", hit.getString("stamp"),"d.M.yyyy 'ob' H:mm");

					//Parse comment rating object
					voteUp  = hit.getJSONObject("rating").optInt("vote_up");
					voteDown = hit.getJSONObject("rating").optInt("vote_down");
					voteSum = hit.getJSONObject("rating").optInt("vote_sum");

					//Parse my comment rating status
					vote = hit.optInt("vote");
					// A missing content, stamp, rating object or username in any comment makes the
					// whole result null, not just that comment.
					username = hit.getString("username");

					NewsComments commentObject =new NewsComments(id,userId,content,timestamp,date,voteUp,voteDown,voteSum,vote,username);
					result.add(commentObject);
				}
			}

		}catch (Exception e){
			Log.e(TAG, "parseJSONweatherForecast: Error parsing data "+ e.toString());
			return null;
		}
		return result;
	}

	/**
	 * Builds the visible menu entries from the "menu" array. A hidden entry is skipped, and a
	 * missing type, weight, name or icon in a visible entry makes the result null.
	 */
	public ArrayList<DynamicMenu> parseJSONdynamicMenu(JSONObject json){
		ArrayList<DynamicMenu> result = new ArrayList<DynamicMenu>();

		JSONArray items;
		JSONObject item;
		String type;
		String weight;
		String title;
		String sectionID;
		String url;
		String menuType;
		String menuSrc;
		int startDate;
		int endDate;
		Boolean isHidden = false;
		try {
			items = json.getJSONArray("menu");
			// Counts only the entries that are kept, so the positions given to DynamicMenu have no
			// gaps. For example, [shown, hidden, shown] gives positions 0 and 1.
			int j = 0;
			for(int i = 0; i < items.length(); i++){
				item = items.getJSONObject(i);
				isHidden = false;
				isHidden = item.optBoolean("hidden");
				if (!isHidden){
					type        = item.getString("type");
					weight      = item.getString("weight");
					title       = item.getString("name");
					sectionID   = item.optString("sectionId");
					url				  = item.optString("url");
					menuType				= item.optString("type");
					menuSrc				= item.getString("icon");
					// Start and end dates are day-precision "yyyy-MM-dd" strings turned into unix
					// timestamps. A missing date is passed to the converter as "".
					startDate   = TimeHelper.prettyToUnixDateTime("yyyy-MM-dd", item.optString("startDate"));
					endDate     = TimeHelper.prettyToUnixDateTime("yyyy-MM-dd", item.optString("endDate"));
					DynamicMenu menuItem =new DynamicMenu(j,menuType,weight,title,sectionID,url,startDate,endDate,menuSrc,isHidden);
					result.add(menuItem);
					j = j + 1;
				}
			}

		}catch (Exception e){
			Log.e(TAG, "parseJSONdynamicMenu: Error parsing data "+ e.toString());
			return null;
		}
		return result;

	}

	/**
	 * optString never throws, so this returns "" when "response" is missing. Only a null json
	 * reaches the catch and returns null.
	 */
	public String parseJSONradioVideoEnabled(JSONObject json) throws Exception{
		String result;
		try{
			result = json.optString("response");
		}catch (Exception e){
			Log.e(TAG, "parseJSONradioVideoEnabled: Error parsing data: "+ e.toString());
			return null;
		}

		return result;
	}

	/**
	 * Chooses one stream URL from "mediaFiles". For video, octoshape entries are matched against
	 * the preference flags. For radio stream 2, the last MP3 or octoshape_shoutcast entry without
	 * a height is used. The result is null when nothing fits.
	 */
	public String parseJSONgetLive(JSONObject json, boolean preferOctoshape, boolean isRadioStream2, boolean preferMp3) {
		String result = null;

		try{
			String mediaType;
			String url = null;
			String fileUrl = "null";
			String streamer = "null";
			JSONObject hits = json.optJSONObject("response");
			int bitrate = 0;
			JSONArray items;
			JSONObject hit = null;
			boolean octoshapeStream = false;

			if (hits != null){
				items = hits.optJSONArray("mediaFiles");

				if (items != null && items.length()>0){
					hit = items.optJSONObject(0);
					if (!isRadioStream2){
						for(int i = 0; i < items.length(); i++){
							hit = items.optJSONObject(i);
							bitrate   = hit.optInt("bitrate");
							fileUrl   = hit.optString("filename");
							streamer  = hit.optString("streamer");
							mediaType = hit.optString("mediaType").toLowerCase();
							int height = hit.optInt("height");

							if ((mediaType.equals("octoshape"))){
								// Fallback: first octoshape stream with a known bitrate and height
								if (!octoshapeStream && (bitrate > 1) && (height > 1)){
									url = streamer + fileUrl + "?hls=true&enforcePAT=true";
									octoshapeStream = true;
								}

								if (preferOctoshape){
									// optInt returns 0 for a non-numeric text such as "auto", so
									// this case means an adaptive stream that is marked "auto" in
									// the data.
									if ((bitrate == 0) && (hit.optString("bitrate").equals("auto"))){
										result = streamer + fileUrl + "?hls=true&enforcePAT=true";
										break;
									}
								}
								else{
									// Without the preference, the first stream under 900000 bps
									// with a height above 200 and below 700 is taken. For example,
									// 800000 bps at height 576 qualifies, but 1200000 at height
									// 576 does not.
									if ((bitrate < 900000) && (height < 700) && (height > 200)){
										result = streamer + fileUrl + "?hls=true&enforcePAT=true";
										break;
									}
								}
							}
						}

						// With no match, the fallback saved above is used. It is null if no
						// octoshape entry had both a bitrate and a height above 1.
						if (result == null){
							result = url;
						}
					}
					else{
						for(int i = 0; i < items.length(); i++) {
							JSONObject myItem = items.optJSONObject(i);
							String myMediaType = myItem.optString("mediaType");
							boolean hasHeight = myItem.has("height");

							// Entries that have a height are skipped. The loop does not break, so
							// a later matching entry overwrites an earlier one.
							if (!preferMp3 && myMediaType.toLowerCase().equals("octoshape_shoutcast") && !hasHeight) {
								url = myItem.optString("streamer") + myItem.optString("filename");
							} else if (preferMp3 && myMediaType.toLowerCase().equals("mp3") && !hasHeight) {
								url = myItem.optString("streamer") + myItem.optString("filename");
							}
						}

						result = url;
					}
				}

			}
			else{
				result = null;
			}

		}catch (Exception e){
			Log.e(TAG, "parseJSONradioVideoEnabled: Error parsing data: "+ e.toString());
			return null;
		}
		return result;

	}


	/**
	 * Builds a LiveStream from a channel reply: HLS audio and video URLs, the image, and the
	 * current and next programme slots. A missing "response", id or mediaType gives null, and so
	 * does a missing "mediaFiles" array.
	 */
	public LiveStream parseJSONgetLiveStream(JSONObject json){
		LiveStream result = null;

		try{
			JSONObject hits = json.optJSONObject("response");


			String id = hits.getString("id");
			String mediaType = hits.getString("mediaType");

			JSONArray items = hits.optJSONArray("mediaFiles");

			if (items != null){

				String streamerVideo="";
				String streamerAudio="";
				String streamTitle="";
				String streamEpisode="";
				String streamEpisodeSl="";
				String streamDescriptionShort = "";
				String streamDescription="";
				String streamImage="";
				String streamDescription_onair1="";
				String currentSlotId = "";
				String currentSlotLink = "";

				String nextUra="";
				String nextStreamEpisode="";
				String nextImage="";

				String nextStreamDescriptionShort = "";
				String nextStreamDescription_onair1="";
				String nextStreamDescription="";
				
				String tmpNextOnair1="";
				String nextSlotId = "";
				String nextSlotLink = "";
                
				String streamVsebina_onair1="";

				
				// Only entries whose type is "hls" are used. The URL is streamer plus file, and a
				// later entry of the same media type replaces an earlier one.
				for(int i = 0; i < items.length(); i++){
					JSONObject hit = items.optJSONObject(i);
					if (hit != null){
						if (hit.optString("mediaType").equals("audio") && hit.optString("type").equals("hls")){
							streamerAudio   = hit.optString("streamer") + hit.optString("file");
						}
						else if (hit.optString("mediaType").equals("video") && hit.optString("type").equals("hls")){
							streamerVideo   = hit.optString("streamer") + hit.optString("file");
						}

					}
				}
				
				JSONObject imageItem = hits.optJSONObject("images");
				if (imageItem != null){
					streamImage = imageItem.optString("orig");
				}
				// Each part of the current and next slots is read only when its object is present.
				// Missing parts leave their fields as "".
				JSONObject onairItem = hits.optJSONObject("onair");
				if (onairItem != null){


					JSONObject domItem = onairItem.optJSONObject("current");
					if (domItem != null){
						streamTitle = onairItem.optJSONObject("current").optString("ura");
						streamVsebina_onair1 = onairItem.optJSONObject("current").optString("vsebina");

						JSONObject dom2Item = onairItem.optJSONObject("current").optJSONObject("broadcast");
						if (dom2Item != null){
							streamEpisode = onairItem.optJSONObject("current").optJSONObject("broadcast").optString("eptitle");
							streamEpisodeSl = onairItem.optJSONObject("current").optJSONObject("broadcast").optString("subtitle");
							streamDescriptionShort = onairItem.optJSONObject("current").optJSONObject("broadcast").optString("slottitle");
							streamDescription_onair1 = onairItem.optJSONObject("current").optJSONObject("broadcast").optString("txreq_synopsis");
							streamDescription = onairItem.optJSONObject("current").optJSONObject("broadcast").optString("prog_synopsis");
						}
						
						JSONObject thumbnailItem = onairItem.optJSONObject("current").optJSONObject("thumbnail");
						if (thumbnailItem != null){
							
							currentSlotId = onairItem.optJSONObject("current").optJSONObject("thumbnail").optString("show_id");
							currentSlotLink = onairItem.optJSONObject("current").optJSONObject("thumbnail").optString("link");
						}							
					}

					JSONObject nextItem = onairItem.optJSONObject("next");
					if (nextItem != null){
						nextUra = onairItem.optJSONObject("next").optString("ura");
						tmpNextOnair1  = onairItem.optJSONObject("next").optString("vsebina");
						JSONObject next2Item = onairItem.optJSONObject("next").optJSONObject("broadcast");
						if (next2Item != null){
							nextStreamEpisode = onairItem.optJSONObject("next").optJSONObject("broadcast").optString("eptitle");
							nextImage = onairItem.optJSONObject("next").optJSONObject("broadcast").optString("subtitle");
							nextStreamDescriptionShort = onairItem.optJSONObject("next").optJSONObject("broadcast").optString("slottitle");
							nextStreamDescription_onair1 = onairItem.optJSONObject("next").optJSONObject("broadcast").optString("txreq_synopsis");
							nextStreamDescription = onairItem.optJSONObject("next").optJSONObject("broadcast").optString("prog_synopsis");
						}
						
						JSONObject thumbnail2Item = onairItem.optJSONObject("next").optJSONObject("thumbnail");
						if (thumbnail2Item != null){
							
							nextSlotId = onairItem.optJSONObject("next").optJSONObject("thumbnail").optString("show_id");
							nextSlotLink = onairItem.optJSONObject("next").optJSONObject("thumbnail").optString("link");
						}	
					}
				}				

				
				
				// The argument order must match LiveStream's constructor exactly. All of them are
				// Strings, so a swapped pair would still compile.
				result = new LiveStream(id,mediaType,streamerVideo,streamerAudio,streamImage,streamVsebina_onair1,streamEpisode,streamEpisodeSl,streamDescriptionShort,currentSlotId,currentSlotLink,streamDescription_onair1,streamDescription,streamTitle,tmpNextOnair1,nextStreamEpisode,nextImage,nextStreamDescriptionShort,nextSlotId,nextSlotLink,nextStreamDescription_onair1,nextStreamDescription,nextUra);
			}
			else{
				Log.e(TAG, "parseJSONgetLiveStream: NO MEDIA FILE");
				result = null;
			}

		}catch (Exception e){
			Log.e(TAG, "parseJSONgetLiveStream: " + e.toString());
			return null;
		}
		return result;

	}
	
	/**
	 * Returns a programme description. With one entry it comes from that entry, and with two
	 * entries from the second one. Any other count, or a missing "response", gives "".
	 */
	public String parseJSONgetSearchSpored(JSONObject json){
		String result = "";

		try{
			
			String shortDesc;
			String longDesc;
			
			JSONArray hits = json.optJSONArray("response");
			if (hits.length() == 1){
				JSONObject hit = hits.getJSONObject(0);
				
				JSONObject broadcast = hit.optJSONObject("broadcast");
				if (broadcast != null){
					shortDesc = broadcast.optString("txreq_synopsis");
					longDesc = broadcast.optString("prog_synopsis");
					// When the short and long texts differ, both are shown separated by a blank
					// line. Otherwise the long text is shown once.
					if (!shortDesc.equals(longDesc)){
						result = shortDesc + "\n\n" + longDesc;
					}
					else{
						result = longDesc;
					}
					
				}
			}
			else if (hits.length() == 2){
				JSONObject hit = hits.getJSONObject(1);
				JSONObject broadcast = hit.optJSONObject("broadcast");
				if (broadcast != null){
					shortDesc = broadcast.optString("txreq_synopsis");
					longDesc = broadcast.optString("prog_synopsis");
					if (!shortDesc.equals(longDesc)){
						result = shortDesc + "\n\n" + longDesc;
					}
					else{
						result = longDesc;
					}
					
				}

			}


		}catch (Exception e){
			Log.e(TAG, "parseJSONgetLiveStream: " + e.toString());
			return "";
		}
		return result;

	}

	/**
	 * The preference widget whose summary shows the pairing result. Each hbbtvPair call replaces
	 * it, so a task still running reports to the most recently given widget.
	 */
	public EditTextPreference et_hbbtv_pin;

	/**
	 * Starts the pairing request in the background with the PIN and the client id from resources.
	 * The result shows up later through onPostExecute.
	 */
	public void hbbtvPair(String pin, EditTextPreference et){

		this.et_hbbtv_pin = et;
		String client_id = CONTEXT.getResources().getString(R.string.hbbtv_client_id);
		new hbbtvPairTask().execute(pin,client_id);

	}


	/**
	 * Returns true only for a non-null reply whose "status" is exactly "success". Anything else,
	 * including a missing status, counts as not active.
	 */
	public boolean isHbbTvActive(JSONObject json){

		if (json == null){ return false; }
		String status  = json.optString("status");
		if (status.equals("success")){
			return true;
		} else {
			return false;
		}

	}

	/**
	 * Async Task for pairing the phone with an HbbTV
	 */
	public class hbbtvPairTask extends AsyncTask<String, String, JSONObject> {

		/**
		 * Send pairing request
		 */
		@Override
		protected JSONObject doInBackground(String... args) {
			String phone_model = "";
			String url = "";

			try {
				// The arguments arrive in the order hbbtvPair passes them: PIN first, then client
				// id.
				final String pairing_code  = args[0];
				final String client_id = args[1];

				//Get user phone name
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CONTEXT);
				// The name shown on the TV is the stored login name, or the device model when none
				// is stored.
				phone_model          =  prefs.getString("login_user","");
				if (phone_model.equals("")){
					phone_model = (android.os.Build.MODEL);
				}

				JSONObject hit;

				//Encode phone name
				String encodedName = null;
				try {
					encodedName = URLEncoder.encode(phone_model, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					Log.e(TAG, "hbbtvPair URLEncoder exception");
					return null;
				}

				//Build api url
				url = "http://hbbtv.media.example/index.php/api_remote/api_phonePairing?client_id="+client_id +"&PairingCode="+pairing_code+"&phone_name="+encodedName;

				//Execute query
				hit = getJSONfromURL(url);

				// Returns getJSONfromURL's result as is, so a failed request reaches onPostExecute
				// as null.
				return hit;
			} catch (Exception e) {
				return null;
			}
		}

		/**
		 * After completing background task
		 **/
		@Override
		protected void onPostExecute(JSONObject result) {
			// Runs on the main thread. A null result, a status other than "success", or a
			// "success" reply without a "response" object all show the failure text.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CONTEXT);
			String msg = null;

			if (result==null){
				et_hbbtv_pin.setSummary(CONTEXT.getResources().getString(R.string.settings_menu_login_tv_connect_fail));
				return;
			}

			// Check for pairing status
			String status  = result.optString("status");
			if (status.equals("success")){

				try {
					//Get and store Phone and TV ids then update ui
					String phoneID = result.getJSONObject("response").optString("Phone_ID");
					String TVID = result.getJSONObject("response").optString("TV_ID");

					// Each commit writes synchronously. After this, the stored HbbTV_isActive flag
					// marks the pairing as done for the rest of the app.
					prefs.edit().putString("Phone_ID", phoneID).commit();
					prefs.edit().putString("TV_ID", TVID).commit();
					prefs.edit().putBoolean("HbbTV_isActive", true).commit();
					msg = CONTEXT.getResources().getString(R.string.settings_menu_login_tv_connect_ok);

				} catch (JSONException e) {
					e.printStackTrace();
				}


			} else {
				Log.e(TAG, "Error pairing with TV: " + result.optString("info"));
			}

			if (msg != null){
				et_hbbtv_pin.setSummary((msg));
			} else {
				et_hbbtv_pin.setSummary(CONTEXT.getResources().getString(R.string.settings_menu_login_tv_connect_fail));
			}

			super.onPostExecute(result);
		}

	}

	/**
	 * Maps known category ids to fixed labels. Any id not listed, including ids not handled by the
	 * switch, gets the same label as 0.
	 */
	private String getCategoryName(int categoryId){
		String output = "Novice";
		switch (categoryId){
			case 0:
				output = "Novice";
				break;
			case 6:
				output = "Zabava";
				break;
			case 3:
				output = "Šport";
				break;
			case 5:
				output = "Kultura";
				break;
			case 28:
				output = "Ture avanture";
				break;
			case 1234:
				output = "Rezultati iskanja";
				break;
			case -1:
				output = "Aktualno";
				break;
		}
		return output;
	}

}
