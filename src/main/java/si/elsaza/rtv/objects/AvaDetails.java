/*
 * Carries one media item's details as plain fields: identifiers, titles, broadcast time, view
 * counters, subtitle and geoblocking data, and the av_ stream properties. Values go in either
 * through the full constructor or through the no-argument constructor followed by setters, and
 * come out through getters. Two getters compute instead of returning a field: getViewTimeAverage
 * divides total view time by views, and getSubtitled reports whether a subtitle file string is
 * set. Implementing Serializable lets an instance be passed whole wherever Java serialization is
 * used, since its fields are ints, booleans and Strings.
 */
package si.elsaza.rtv.objects;

import java.io.Serializable;

/*
 * @Description Object to store incoming data for each item parsed from JSON data.
 *  
 * This Object is only for details view
 *  
 */

public class AvaDetails implements Serializable {

	//*Show Type Id(1 = archive, 2 = live, 3 = archive catchup, 4 = photos, 5 = lesson, 6 = sport)
	int	showTypeId;

	//Show Id, int
	int	showId;

	//*Archive item id, live program item id is not unique
	int	id;

	//Name of the show, string
	String	show;

	//*Archive item title, string, optional
	String	title;

	//*Archive item subtitle, string, optional
	String	subTitle;

	//Broadcast source, string
	String	source;

	//*Thumbnail image url, string
	String	thumbnail;

	//UNIX time filtered by current date
	int	broadcastDate;

	//*Program duration in seconds, empty for livestream, else int
	int	duration;

	//*Number of views, int
	int	views;

	//*Number of total view time in secods, int
	int viewTime;

	//*Archive item description, string, optional
	String description;

	//*av or ra (audio, video)
	String	mediaType;

	//*Clip, live-program, show
	String	showTypeTitle;

	//*true or false, false for show
	boolean	clip;

	//*Link to video on website, string, optional
	String	link;

	//Link to subtitle file, string, (subtitled filed will return true if this one is set)
	String subtitleFile;

	//Subtitle language (slo, eng, ger, ...), string, optional
	String subtitleLanguage;

	//Geolocation if geoblocked=true (SI, RS, EU, ...), string
	String	geoLocation;
	
	//Podcast link
	String 	podcastLink;

	//Is item geoblocked (true or false), boolean
	boolean	geoblocked;

	//Show login popup (true or false), boolean
	boolean showLoginPopup;

	//MP4 width, integer
	int	av_width;

	//MP4 height, integer
	int	av_height;

	//MP4 filesize in bytes, integer
	int	av_filesize;

	//MP4 bitrate, integer
	int	av_bitrate;

	//MP4 streamer, string
	String	av_streamer;

	//MP4 filename, string
	String	av_filename;

	//MP4 fallback filename, string
	String av_filename_fallback;

	//MP4 mediType (mp4, webm, ...), string
	String	av_mediaType;

	//MP4 id, string
	String	av_id;

	//Pretty broadcast date and time (eg. vče­raj­ ob 18.05)
	String broadcastDatePretty;


	///Constructor
	public AvaDetails(int showTypeId, int showId, int id, String show, String title, String subTitle, String source, String thumbnail, int broadcastDate, String broadcastDatePretty, int duration, int views, int viewTime, String description, String mediaType, String showTypeTitle,
			boolean clip, String link, String subtitleFile, String subtitleLanguage, String geoLocation, String podcastLink, boolean geoblocked, int av_width, int av_height, int av_filesize, int av_bitrate, String av_streamer, String av_filename, String av_filename_fallback, String av_mediaType, String av_id, boolean showLoginPopup) {

		// Copies each argument into the field of the same name; the parameter list runs in a
		// different order from the field declarations, for example broadcastDatePretty is the
		// tenth argument and showLoginPopup the last, so callers must match the signature, not the
		// field layout.
		this.showTypeId           = showTypeId;
		this.showId               = showId;
		this.id                   = id;
		this.show                 = show;
		this.title                = title;
		this.subTitle             = subTitle;
		this.source               = source;
		this.thumbnail            = thumbnail;
		this.broadcastDate        = broadcastDate;
		this.broadcastDatePretty  = broadcastDatePretty;
		this.duration             = duration;
		this.views                = views;
		// viewTime and views together feed getViewTimeAverage; passing views as 0 makes that
		// average 0 whatever viewTime holds.
		this.viewTime             = viewTime;
		this.description          = description;
		this.mediaType            = mediaType;
		this.showTypeTitle        = showTypeTitle;
		this.clip                 = clip;
		this.link                 = link;
		// Only this string decides getSubtitled, as there is no separate subtitled flag, so a null
		// passed here makes getSubtitled throw NullPointerException.
		this.subtitleFile         = subtitleFile;
		this.subtitleLanguage     = subtitleLanguage;
		this.geoLocation          = geoLocation;
		this.podcastLink		  = podcastLink;
		this.geoblocked           = geoblocked;
		// showLoginPopup arrives as the last constructor argument, after the av_ values, though it
		// is assigned here with the other flags.
		this.showLoginPopup       = showLoginPopup;

		this.av_width             = av_width;
		this.av_height            = av_height;
		// av_filesize is an int, so it holds sizes up to 2,147,483,647 bytes.
		this.av_filesize          = av_filesize;
		this.av_bitrate           = av_bitrate;
		this.av_streamer          = av_streamer;
		this.av_filename          = av_filename;
		// The fallback filename is stored alongside av_filename; nothing in this class chooses
		// between the two, callers read each through its own getter.
		this.av_filename_fallback = av_filename_fallback;
		this.av_mediaType         = av_mediaType;
		this.av_id                = av_id;

	}

	/**
	 * Sets the counters to 0, strings such as subtitleFile to an empty string and the flags to
	 * false, so a fresh instance reports getSubtitled false and getViewTimeAverage 0 without any
	 * setter being called.
	 */
	public AvaDetails() {
		this.showTypeId           = 0;
		this.showId               = 0;
		this.id                   = 0;
		this.show                 = "";
		this.title                = "";
		this.subTitle             = "";
		this.source               = "";
		this.thumbnail            = "";
		this.broadcastDate        = 0;
		this.duration             = 0;
		this.views                = 0;
		this.viewTime             = 0;
		this.description          = "";
		this.mediaType            = "";
		this.showTypeTitle        = "";
		this.clip                 = false;
		this.link                 = "";
		// An empty subtitleFile, not null, keeps getSubtitled from throwing and makes it return
		// false.
		this.subtitleFile         = "";
		this.subtitleLanguage     = "";
		this.geoLocation          = "";
		this.podcastLink          = "";
		this.geoblocked           = false;
		this.showLoginPopup       = false;

		this.av_width             = 0;
		this.av_height            = 0;
		this.av_filesize          = 0;
		this.av_bitrate           = 0;
		this.av_streamer          = "";
		this.av_filename          = "";
		this.av_filename_fallback = "";
		this.av_mediaType         = "";
		this.av_id                = "";
	}

	/**
	 * Getters return fields directly; Strings are immutable, so callers cannot change this object
	 * through the returned values.
	 */
	public int     getShowTypeId()                         { return showTypeId; }
	public int     getShowId()                             { return showId; }
	public int     getId()                                 { return id; }
	public String  getShow()                               { return show; }
	public String  getTitle()                              { return title; }
	public String  getSubTitle()                           { return subTitle; }
	public String  getSource()                             { return source; }
	public String  getThumbnail()                          { return thumbnail; }
	/**
	 * broadcastDate is an int count of seconds, per the UNIX-time field comment.
	 */
	public int     getBroadcastDate()                      { return broadcastDate; }
	public String  getBroadcastDatePretty()                { return broadcastDatePretty; }
	public int     getDuration()                           { return duration; }
	public int     getViews()                              { return views; }
	public int     getViewTime()                           { return viewTime; }
	/**
	 * Average view time per view in seconds, using integer division that drops the remainder:
	 * viewTime 125 and views 4 give 31, not 31.25.
	 */
	public int     getViewTimeAverage()                    {

		// Guards the division: with views 0 the int division would throw ArithmeticException, so 0
		// is returned instead, even when viewTime is nonzero.
		if(views != 0)
			return viewTime / views;
		else
			return 0;
	}
	public String  getDescription()                        { return description; }
	public String  getMediaType()                          { return mediaType; }
	public String  getShowTypeTitle()                      { return showTypeTitle; }
	/**
	 * Boolean getters autobox the primitive field, so they never return null.
	 */
	public Boolean getClip()                               { return clip; }
	public String  getLink()                               { return link; }
	public String  getGeoLocation()                        { return geoLocation; }
	public Boolean getgeoblocked()                         { return geoblocked; }
	public Boolean getShowLoginPopup()                     { return showLoginPopup; }
	public String  getPodcastLink()                        { return podcastLink; }

	/**
	 * Derived, not stored: true exactly when subtitleFile is anything other than the empty string,
	 * so setting a subtitle file through the constructor or setSubtitleFile switches this on.
	 */
	public Boolean getSubtitled() { 
		// Calling equals on subtitleFile requires it to be non-null; a null value, possible
		// through the full constructor or setSubtitleFile, throws NullPointerException.
		if(subtitleFile.equals(""))
			return false;
		else 
			return true;
	}
	
	public String  getSubtitleLanguage()                   { return subtitleLanguage; }
	public String  getSubtitleFile()                       { return subtitleFile; }

	public int     getAVwidth()                            { return av_width; }
	public int     getAVheight()                           { return av_height; }
	public int     getAVfilesize()                         { return av_filesize; }
	public int     getAVbitrate()                          { return av_bitrate; }
	public String  getAVstreamer()                         { return av_streamer; }
	public String  getAVfilename()                         { return av_filename; }
	/**
	 * Returns the alternate filename stored next to av_filename; it is an empty string on a
	 * default instance.
	 */
	public String  getAVfilenameFallback()                 { return av_filename_fallback; }
	public String  getAVmediaType()                        { return av_mediaType; }
	public String  getAVid()                               { return av_id; }

	/**
	 * Setters assign without checks or range limits; a negative views count, for instance, passes
	 * straight into getViewTimeAverage.
	 */
	public void setShowTypeId(int showTypeId)                              { this.showTypeId = showTypeId; }
	public void setShowId(int showId)                                      { this.showId = showId; }
	public void setId(int id)                                              { this.id = id; }
	public void setShow(String show)                                       { this.show = show; }
	public void setTitle(String title)                                     { this.title = title; }
	public void setSubTitle(String subTitle)                               { this.subTitle = subTitle; }
	public void setSource(String source)                                   { this.source = source; }
	public void setThumbnail(String thumbnail)                             { this.thumbnail = thumbnail; }
	public void setBroadcastDate(int broadcastDate)                        { this.broadcastDate = broadcastDate; }
	public void setBroadcastDatePretty(String broadcastDatePretty)         { this.broadcastDatePretty = broadcastDatePretty; }
	public void setDuration(int duration)                                  { this.duration = duration; }
	/**
	 * Setting views to 0 makes getViewTimeAverage return 0 regardless of viewTime, while views 3
	 * with viewTime 100 gives 33.
	 */
	public void setViews(int views)                                        { this.views = views; }
	public void setViewTime(int viewTime)                                  { this.viewTime = viewTime; }
	public void setDescription(String description)                         { this.description = description; }
	public void setMediaType(String mediaType)                             { this.mediaType = mediaType; }
	public void setShowTypeTitle(String showTypeTitle)                     { this.showTypeTitle = showTypeTitle; }
	/**
	 * Boolean setters unbox into a primitive field, so passing null throws NullPointerException;
	 * the same holds for setGeoblocked and setShowLoginPopup.
	 */
	public void setClip(Boolean clip)                                      { this.clip = clip; }
	public void setLink(String link)                                       { this.link = link; }
	public void setGeoLocation(String geoLocation)                         { this.geoLocation = geoLocation; }
	/**
	 * This setter alone controls getSubtitled: an empty string turns it off, any other non-null
	 * string turns it on.
	 */
	public void setSubtitleFile(String subtitleFile)                       { this.subtitleFile = subtitleFile; }
	public void setSubtitleLanguage(String subtitleLanguage)               { this.subtitleLanguage = subtitleLanguage; }
	public void setPodcastLink(String podcastLink)                         { this.podcastLink = podcastLink; }
	public void setGeoblocked(Boolean geoblocked)                          { this.geoblocked = geoblocked; }
	public void setShowLoginPopup(Boolean showLoginPopup)                  { this.showLoginPopup = showLoginPopup; }

	public void setAVwidth(int av_width)                                   { this.av_width = av_width; }
	public void setAVheight(int av_height)                                 { this.av_height = av_height; }
	public void setAVfilesize(int av_filesize)                             { this.av_filesize = av_filesize; }
	public void setAVbitrate(int av_bitrate)                               { this.av_bitrate = av_bitrate; }
	public void setAVstreamer(String av_streamer)                          { this.av_streamer = av_streamer; }
	public void setAVfilename(String av_filename)                          { this.av_filename = av_filename; }
	/**
	 * Stores the fallback filename separately, leaving av_filename unchanged.
	 */
	public void setAVfilenameFallback(String av_filename_fallback)         { this.av_filename_fallback = av_filename_fallback; }
	public void setAVmediaType(String av_mediaType)                        { this.av_mediaType = av_mediaType; }
	public void setAVid(String av_id)                                      { this.av_id = av_id; }

}
