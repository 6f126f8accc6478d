/*
 * Holds the full content of one news article: text fields, author, redirect and source, three
 * comment flags, and seven lists of maps. Each list entry is a HashMap from String keys to String
 * values; this class does not fix which keys appear. Getters and setters pass list references
 * straight through, so a caller that edits a returned list changes this object's content.
 */
package si.elsaza.rtv.objects;

import java.util.ArrayList;
import java.util.HashMap;

public class NewsDetails {

	public int getId() {
		return id;
	}
	
	/**
	 * getWeblUrl returns web_url, the field written by setWebUrl.
	 */
	public String getWeblUrl() {
		return web_url;
	}
	
	public String getTitle() {
		return title;
	}
	public String getSubTitle() {
		return sub_title;
	}
	public String getCategoryTitle() {
		return category_title;
	}


	public String getDate() {
		return date;
	}
	
	public String getTime() {
		return time;
	}
	
	public String getDateTime() {
		return datetime;
	}
	
	public String getAuthor() {
		return author;
	}
	
	public String getRedirect() {
		return redirect;
	}
	public String getSource() {		
		return source;
	}
	
	/**
	 * Returns the stored list itself rather than a copy, so edits made by the caller show up in
	 * later reads.
	 */
	public ArrayList<HashMap<String, String>> getImagesSide() {		
		return images_side;
	}
	
	public ArrayList<HashMap<String, String>> getImagesGallery() {		
		return images_gallery;
	}
	
	public ArrayList<HashMap<String, String>> getContentTables() {		
		return content_tables;
	}
	
	public ArrayList<HashMap<String, String>> getContentVideos() {		
		return content_videos;
	}
	

	public ArrayList<HashMap<String, String>> getContentIframes() {		
		return content_iframes;
	}
	
	
	public ArrayList<HashMap<String, String>> getContentPre() {		
		return content_pre;
	}
	
	public String getLead() {
		return lead;
	}


	public String getNewsData() {
		return newsData;
	}
	
	public ArrayList<HashMap<String, String>> getAvaVideos() {		
		return ava_videos;
	}
	
	/**
	 * The three comment flags are independent booleans; nothing here enforces any combination of
	 * them.
	 */
	public boolean getCommentsDisabled() {
		return comments_disabled;
	}
	public boolean getCommentsHide() {
		return comments_hide;
	}
	public boolean getCommentsModerated() {
		return comments_moderated;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public void setWebUrl(String web_url) {
		this.web_url = web_url;
	}
	
	public void setTitle(String title) {
		this.title = title;
	}
	public void setSubTitle(String subTitle) {
		this.sub_title = subTitle;
	}
	public void setCategoryTitle(String categoryTitle) {
		this.category_title = categoryTitle;
	}
	
	public void setDate(String date) {
		this.date = date;
	}
	
	public void setTime(String time) {
		this.time = time;
	}
	public void setDateTime(String datetime) {
		this.datetime = datetime;
	}
	
	public void setAuthor(String author) {
		this.author = author;
	}
	
	public void setRedirect(String redirect) {
		this.redirect = redirect;
	}
	public void setSource(String source) {
		this.source = source;
	}
	
	/**
	 * Stores the reference given, replacing the empty list created at field initialisation.
	 * Passing null leaves the field null.
	 */
	public void setImagesSide(ArrayList<HashMap<String, String>> images_side) {
		this.images_side = images_side;
	}
	
	public void setImagesGallery(ArrayList<HashMap<String, String>> images_gallery) {
		this.images_gallery = images_gallery;
	}
	
	public void setContentTables(ArrayList<HashMap<String, String>> content_tables) {
		this.content_tables = content_tables;
	}
	
	public void setContentVideos(ArrayList<HashMap<String, String>> content_videos) {
		this.content_videos = content_videos;
	}
	
	public void setContentIframes(ArrayList<HashMap<String, String>> content_iframes) {
		this.content_iframes = content_iframes;
	}
		
	public void setContentPre(ArrayList<HashMap<String, String>> content_pre) {
		this.content_pre = content_pre;
	}
	
	public void setLead(String lead) {
		this.lead = lead;
	}
	
	public void setNewsData(String newsData) {
		this.newsData = newsData;
	}
	
	public void setAvaVideos(ArrayList<HashMap<String, String>> ava_videos) {
		this.ava_videos = ava_videos;
	}
	
	public void setCommentsDisabled(boolean disabled) {
		this.comments_disabled = disabled;
	}
	public void setCommentsHide(boolean hide) {
		this.comments_hide = hide;
	}
	public void setCommentsModerated(boolean moderated) {
		this.comments_moderated = moderated;
	}
	
	

	/**
	 * Fields are declared after the methods that use them; where they are placed has no effect in
	 * Java.
	 */
	int id;
	String title;
	String web_url;
	String sub_title;
	String category_title;
	String date;
	String time;
	String datetime;
	String author;
	String redirect;
	String source;
	/**
	 * Each list field starts as an empty ArrayList when the object is created, before either
	 * constructor body runs. The no-argument constructor therefore leaves these fields empty
	 * rather than null.
	 */
	ArrayList<HashMap<String, String>> images_side = new ArrayList<HashMap<String, String>>();
	ArrayList<HashMap<String, String>> images_gallery = new ArrayList<HashMap<String, String>>();
	ArrayList<HashMap<String, String>> content_tables = new ArrayList<HashMap<String, String>>();
	ArrayList<HashMap<String, String>> content_videos = new ArrayList<HashMap<String, String>>();
	ArrayList<HashMap<String, String>> content_iframes = new ArrayList<HashMap<String, String>>();
	ArrayList<HashMap<String, String>> content_pre = new ArrayList<HashMap<String, String>>();
	String lead;
	String newsData;
	ArrayList<HashMap<String, String>> ava_videos = new ArrayList<HashMap<String, String>>();
	boolean comments_disabled;
	boolean comments_hide;
	boolean comments_moderated;
	
	

	/**
	 * web_url is not a parameter and is not assigned here, so it stays null unless setWebUrl is
	 * called. Each list argument replaces its empty initial list, null included. The subTitle
	 * parameter is stored in sub_title.
	 */
	public NewsDetails(int id, String title, String subTitle, String category_title, String date, String time, String datetime,
			String author, String redirect, String source, ArrayList<HashMap<String, String>> images_side, ArrayList<HashMap<String, String>> images_gallery, 
			ArrayList<HashMap<String, String>> content_tables, ArrayList<HashMap<String, String>> content_videos, ArrayList<HashMap<String, String>> content_iframes,
			ArrayList<HashMap<String, String>> content_pre, String lead, String newsData, ArrayList<HashMap<String, String>> ava_videos, 
			boolean comments_disabled, boolean comments_hide, boolean comments_moderated) {
		
		this.id = id;
		this.title = title;
		this.sub_title=subTitle;
		this.category_title = category_title;
		this.date = date;
		this.time = time;
		this.datetime = datetime;
		this.author = author;
		this.redirect = redirect;
		this.source=source;
		this.images_side = images_side;
		this.images_gallery=images_gallery;
		this.content_tables=content_tables;
		this.content_videos=content_videos;
		this.content_iframes=content_iframes;
		this.content_pre=content_pre;
		this.lead=lead;
		this.newsData=newsData;
		this.ava_videos=ava_videos;
		this.comments_disabled=comments_disabled;
		this.comments_hide=comments_hide;
		this.comments_moderated=comments_moderated;
		
	}

	/**
	 * All String fields start as "" and the three comment flags as false. The lists keep their
	 * empty initial values.
	 */
	public NewsDetails() {
		
		this.id = 0;
		this.title = "";
		this.web_url="";
		this.sub_title="";
		this.category_title = "";
		this.date = "";
		this.time = "";
		this.datetime = "";
		this.author = "";
		this.redirect = "";
		this.source="";
		this.lead="";
		this.newsData="";
		this.comments_disabled=false;
		this.comments_hide=false;
		this.comments_moderated=false;
	}

	

}
