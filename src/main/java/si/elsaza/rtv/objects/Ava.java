package si.elsaza.rtv.objects;

import java.io.Serializable;

/*
 *
 * @Description Object to store incoming data for each item parsed from JSON data.
 *  
 * This Object is only for full list view
 *  
 */

public class Ava implements Serializable {

	///*Show type id (1 = archive, 2 = live, 3 = archive catchup, 4 = photos, 5 = lesson, 6 = sport)
	int	showTypeId;

	//*Archive item id, live program item id is not unique
	int	id;

	//Name of the show, string
	String show;

	//*Archive item title, string, optional
	String title;

	///*Archive item subtitle, string, optional
	String subTitle;

	//Broadcast source, string
	String source;

	//*Thumbnail image url, string
	String thumbnail;

	//*Big(preview) thumbnail image url
	String thumbnailBig;

	//UNIX time filtered by current date
	int	broadcastDate;

	//Pretty broadcast date and time (eg. vče­raj­ ob 18.05)
	String broadcastDatePretty;

	//Pretty broadcast date and time for carousel(eg. Torek 17.00)
	String broadcastDatePrettyCarousel;

	//*Program duration in seconds, empty for livestream, else int
	int	duration;

	//*Number of views, int
	int	views;

	//*Archive item description, string, optional
	String description;

	//*av or ra (audio, video)
	String mediaType;

	//*arhiv, ckatcup, lekcija
	String showTypeTitle;

	//*true or false, false for show
	boolean	clip;

	//*Link to video on website, string, optional
	String link;

	//Is item subtitled (true or false), boolean
	boolean	subtitled;

	//Geolocation if geoblocked=true (SI, RS, EU, ...), string
	String geoLocation;

	//Is item geoblocked (true or false), boolean
	boolean	geoblocked;

	//MP4 width, integer
	int	av_width;

	//MP4 height, integer
	int	av_height;

	//MP4 filesize in bytes, integer
	int	av_filesize;

	//MP4 bitrate, integer
	int	av_bitrate;

	//MP4 streamer, string
	String av_streamer;

	//MP4 filename, string
	String av_filename;

	//MP4 mediType (mp4, webm, ...), string
	String av_mediaType;

	//MP4 id, string
	String av_id;

	///Constructor
	public Ava(int showTypeId, int id, String show, String title, String subTitle, String source, String thumbnail, String thumbnailBig, int broadcastDate, String broadcastDatePretty, String broadcastDatePrettyCarousel, int duration, int views, String description, String mediaType, String showTypeTitle, boolean clip,
		String link, boolean subtitled, String geoLocation, boolean geoblocked, int av_width, int av_height, int av_filesize, int av_bitrate, String av_streamer, String av_filename, String av_mediaType, String av_id) {

		// Assignments follow the parameter list, which places many ints, Strings and booleans side
		// by side. Swapping two arguments of the same type still compiles and stores each value in
		// the other's field.
		this.showTypeId				  = showTypeId;
		this.id                       = id;
		this.show                     = show;
		this.title                    = title;
		this.subTitle                 = subTitle;
		this.source                   = source;
		this.thumbnail                = thumbnail;
		this.thumbnailBig             = thumbnailBig;
		// broadcastDate is an int count of UNIX seconds, so it cannot hold a time later than
		// 2,147,483,647 seconds after the epoch.
		this.broadcastDate            = broadcastDate;
		this.broadcastDatePretty      = broadcastDatePretty;
		this.broadcastDatePrettyCarousel= broadcastDatePrettyCarousel;
		this.duration                 = duration;
		this.views                    = views;
		this.description              = description;
		this.mediaType                = mediaType;
		this.showTypeTitle            = showTypeTitle;
		this.clip                     = clip;
		this.link                     = link;
		this.subtitled                = subtitled;
		this.geoLocation              = geoLocation;
		this.geoblocked               = geoblocked;

		this.av_width                 = av_width;
		this.av_height                = av_height;
		// av_filesize is an int, so it can hold at most 2,147,483,647 bytes.
		this.av_filesize              = av_filesize;
		this.av_bitrate               = av_bitrate;
		this.av_streamer              = av_streamer;
		this.av_filename              = av_filename;
		this.av_mediaType             = av_mediaType;
		this.av_id                    = av_id;

	}

	/**
	 * Defaults for filling an item field by field through setters. Numbers start at 0, booleans at
	 * false and every String at empty rather than null, so getters return non-null text until a
	 * setter stores null.
	 */
	public Ava() {
		this.showTypeId				  = 0;
		this.id                       = 0;
		this.show                     = "";
		this.title                    = "";
		this.subTitle                 = "";
		this.source                   = "";
		this.thumbnail                = "";
		this.thumbnailBig             = "";
		this.broadcastDate            = 0;
		this.broadcastDatePretty      = "";
		this.broadcastDatePrettyCarousel  = "";
		this.duration                 = 0;
		this.views                    = 0;
		this.description              = "";
		this.mediaType                = "";
		this.showTypeTitle            = "";
		this.clip                     = false;
		this.link                     = "";
		this.subtitled                = false;
		this.geoLocation              = "";
		this.geoblocked               = false;

		this.av_width                 = 0;
		this.av_height                = 0;
		this.av_filesize              = 0;
		this.av_bitrate               = 0;
		this.av_streamer              = "";
		this.av_filename              = "";
		this.av_mediaType             = "";
		this.av_id                    = "";
	}

	public int     getShowTypeId()               { return showTypeId; }
	public int     getId()                       { return id; }
	public String  getShow()                     { return show; }
	public String  getTitle()                    { return title; }
	public String  getSubTitle()                 { return subTitle; }
	public String  getSource()                   { return source; }
	public String  getThumbnail()                { return thumbnail; }
	public String  getThumbnailBig()             { return thumbnailBig; }
	public int     getBroadcastDate()            { return broadcastDate; }
	public String  getBroadcastDatePretty()      { return broadcastDatePretty; }
	public String  getBroadcastDatePrettyCarousel()  { return broadcastDatePrettyCarousel; }
	public int     getDuration()                 { return duration; }
	public int     getViews()                    { return views; }
	public String  getDescription()              { return description; }
	public String  getMediaType()                { return mediaType; }
	public String  getShowTypeTitle()            { return showTypeTitle; }
	/**
	 * The primitive fields are boxed on return, so these Boolean getters never return null.
	 */
	public Boolean getClip()                     { return clip; }
	public String  getLink()                     { return link; }
	public String  getGeoLocation()              { return geoLocation; }
	public Boolean getGeoblocked()               { return geoblocked; }
	public Boolean getSubtitled()                { return subtitled; }

	/**
	 * The accessors spell AV in capitals while the fields keep the av_ prefix, so searching by a
	 * field name will not find its getter or setter.
	 */
	public int     getAVwidth()                  { return av_width; }
	public int     getAVheight()                 { return av_height; }
	public int     getAVfilesize()               { return av_filesize; }
	public int     getAVbitrate()                { return av_bitrate; }
	public String  getAVstreamer()               { return av_streamer; }
	public String  getAVfilename()               { return av_filename; }
	public String  getAVmediaType()              { return av_mediaType; }
	public String  getAVid()                     { return av_id; }

	public void setShowTypeId(int showTypeId)                        { this.showTypeId = showTypeId; }
	public void setId(int id)                                        { this.id = id; }
	public void setShow(String show)                                 { this.show = show; }
	public void setTitle(String title)                               { this.title = title; }
	public void setSubTitle(String subTitle)                         { this.subTitle = subTitle; }
	public void setSource(String source)                             { this.source = source; }
	public void setThumbnail(String thumbnail)                       { this.thumbnail = thumbnail; }
	public void setThumbnailBig(String thumbnailBig)                 { this.thumbnailBig = thumbnailBig; }
	public void setBroadcastDate(int broadcastDate)                  { this.broadcastDate = broadcastDate; }
	public void setBroadcastDatePretty(String broadcastDatePretty)   { this.broadcastDatePretty = broadcastDatePretty; }
	public void setBroadcastDatePrettyCarousel(String broadcastDatePrettyCarousel)   { this.broadcastDatePrettyCarousel = broadcastDatePrettyCarousel; }
	public void setDuration(int duration)                            { this.duration = duration; }
	public void setViews(int views)                                  { this.views = views; }
	public void setDescription(String description)                   { this.description = description; }
	public void setMediaType(String mediaType)                       { this.mediaType = mediaType; }
	public void setShowTypeTitle(String showTypeTitle)               { this.showTypeTitle = showTypeTitle; }
	/**
	 * These setters take Boolean but store into primitive fields; passing null throws
	 * NullPointerException on unboxing.
	 */
	public void setClip(Boolean clip)                                { this.clip = clip; }
	public void setLink(String link)                                 { this.link = link; }
	public void setGeoLocation(String geoLocation)                   { this.geoLocation = geoLocation; }
	public void setSubtitled(Boolean subtitled)                      { this.subtitled = subtitled; }
	public void setGeoblocked(Boolean geoblocked)                    { this.geoblocked = geoblocked; }

	public void setAVwidth(int av_width)                               { this.av_width = av_width; }
	public void setAVheight(int av_height)                             { this.av_height = av_height; }
	public void setAVfilesize(int av_filesize)                         { this.av_filesize = av_filesize; }
	public void setAVbitrate(int av_bitrate)                           { this.av_bitrate = av_bitrate; }
	public void setAVstreamer(String av_streamer)                      { this.av_streamer = av_streamer; }
	public void setAVfilename(String av_filename)                      { this.av_filename = av_filename; }
	public void setAVmediaType(String av_mediaType)                    { this.av_mediaType = av_mediaType; }
	public void setAVid(String av_id)                                  { this.av_id = av_id; }

}
