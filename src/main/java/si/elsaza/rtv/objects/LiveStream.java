/*
 * Holds one live channel's stream data together with metadata for the programme on air now and the
 * one after it, all as plain String properties. Values arrive either through the 23-argument
 * constructor or through the no-argument constructor followed by setters, and are read back
 * through matching getters. No method derives, converts or checks anything. Because the class is
 * Serializable and no field is transient, every field takes part in its serialized form.
 */
package si.elsaza.rtv.objects;

import java.io.Serializable;

public class LiveStream implements Serializable{

	/**
	 * The first five fields describe the stream itself. They have no access modifier, so code in
	 * the same package can change them directly without going through a setter.
	 */
	String source;
	String mediaType;
	String videoMediaTypeUrl;
	String audioMediaTypeUrl;
	String pgmImage;
	/**
	 * Nine fields, from titleCurrent to broadcastDatePrettyCurrent, describe the current
	 * programme. titleNext onward repeats the same nine, in the same order, for the following
	 * programme. A change to one set usually needs the same change to the other set, to the
	 * constructor parameter, and to the getter and setter.
	 */
	String titleCurrent;
	String epTitleCurrent;
	String subTitleCurrent;
	String slotTitleCurrent;
	String showIdCurrent;
	String thumbnailCurrent;
	String txreqSynopsisCurrent;
	String progSynopsisCurrent;
	String broadcastDatePrettyCurrent;
	String titleNext;
	String epTitleNext;
	String subTitleNext;
	String slotTitleNext;
	String showIdNext;
	String thumbnailNext;
	String txreqSynopsisNext;
	String progSynopsisNext;
	String broadcastDatePrettyNext;


	/**
	 * Parameters are positional and all of type String, so the compiler cannot catch two swapped
	 * arguments. Their order is the field order: the five stream fields, then the nine Current
	 * fields, then the nine Next fields. Each argument is stored as given, null included.
	 */
	public LiveStream(String source, String mediaType, String videoMediaTypeUrl, String audioMediaTypeUrl,
			String pgmImage, String titleCurrent, String epTitleCurrent,
			String subTitleCurrent, String slotTitleCurrent,
			String showIdCurrent, String thumbnailCurrent,
			String txreqSynopsisCurrent, String progSynopsisCurrent,
			String broadcastDatePrettyCurrent, String titleNext,
			String epTitleNext, String subTitleNext, String slotTitleNext,
			String showIdNext, String thumbnailNext, String txreqSynopsisNext,
			String progSynopsisNext, String broadcastDatePrettyNext) {
		super();
		this.source = source;
		this.mediaType = mediaType;
		this.videoMediaTypeUrl = videoMediaTypeUrl;
		this.audioMediaTypeUrl = audioMediaTypeUrl;
		this.pgmImage = pgmImage;
		this.titleCurrent = titleCurrent;
		this.epTitleCurrent = epTitleCurrent;
		this.subTitleCurrent = subTitleCurrent;
		this.slotTitleCurrent = slotTitleCurrent;
		this.showIdCurrent = showIdCurrent;
		this.thumbnailCurrent = thumbnailCurrent;
		this.txreqSynopsisCurrent = txreqSynopsisCurrent;
		this.progSynopsisCurrent = progSynopsisCurrent;
		this.broadcastDatePrettyCurrent = broadcastDatePrettyCurrent;
		this.titleNext = titleNext;
		this.epTitleNext = epTitleNext;
		this.subTitleNext = subTitleNext;
		this.slotTitleNext = slotTitleNext;
		this.showIdNext = showIdNext;
		this.thumbnailNext = thumbnailNext;
		this.txreqSynopsisNext = txreqSynopsisNext;
		this.progSynopsisNext = progSynopsisNext;
		this.broadcastDatePrettyNext = broadcastDatePrettyNext;
	}
	
	/**
	 * Starts every field at the empty string rather than null. A caller that reads any getter
	 * before its setter runs can therefore call String methods such as length() on the result
	 * without a null check.
	 */
	public LiveStream() {

		source = "";
		mediaType = "";
		videoMediaTypeUrl = "";
		audioMediaTypeUrl = "";
		pgmImage = "";
		titleCurrent = "";
		epTitleCurrent = "";
		subTitleCurrent = "";
		slotTitleCurrent = "";
		showIdCurrent = "";
		thumbnailCurrent = "";
		txreqSynopsisCurrent = "";
		progSynopsisCurrent = "";
		broadcastDatePrettyCurrent = "";
		titleNext = "";
		epTitleNext = "";
		subTitleNext = "";
		slotTitleNext = "";
		showIdNext = "";
		thumbnailNext = "";
		txreqSynopsisNext = "";
		progSynopsisNext = "";
		broadcastDatePrettyNext = "";
	}

	/**
	 * Getters return the stored value unchanged. After the no-argument constructor that value is
	 * "" until a setter runs; after the full constructor it may be null if null was passed.
	 */
	public String getSource() {
		return source;
	}

	public String getMediaType() {
		return mediaType;
	}

	public String getVideoMediaTypeUrl() {
		return videoMediaTypeUrl;
	}

	public String getAudioMediaTypeUrl() {
		return audioMediaTypeUrl;
	}

	public String getPgmImage() {
		return pgmImage;
	}

	public String getTitleCurrent() {
		return titleCurrent;
	}

	public String getEpTitleCurrent() {
		return epTitleCurrent;
	}

	public String getSubTitleCurrent() {
		return subTitleCurrent;
	}

	public String getSlotTitleCurrent() {
		return slotTitleCurrent;
	}

	public String getShowIdCurrent() {
		return showIdCurrent;
	}

	public String getThumbnailCurrent() {
		return thumbnailCurrent;
	}

	public String getTxreqSynopsisCurrent() {
		return txreqSynopsisCurrent;
	}

	public String getProgSynopsisCurrent() {
		return progSynopsisCurrent;
	}

	public String getBroadcastDatePrettyCurrent() {
		return broadcastDatePrettyCurrent;
	}

	/**
	 * The Next getters mirror the Current ones one for one, reading the second set of nine
	 * programme fields.
	 */
	public String getTitleNext() {
		return titleNext;
	}

	public String getEpTitleNext() {
		return epTitleNext;
	}

	public String getSubTitleNext() {
		return subTitleNext;
	}

	public String getSlotTitleNext() {
		return slotTitleNext;
	}

	public String getShowIdNext() {
		return showIdNext;
	}

	public String getThumbnailNext() {
		return thumbnailNext;
	}

	public String getTxreqSynopsisNext() {
		return txreqSynopsisNext;
	}

	public String getProgSynopsisNext() {
		return progSynopsisNext;
	}

	public String getBroadcastDatePrettyNext() {
		return broadcastDatePrettyNext;
	}

	/**
	 * Setters replace the field without any check, so passing null here undoes the empty-string
	 * default from the no-argument constructor.
	 */
	public void setSource(String source) {
		this.source = source;
	}

	public void setMediaType(String mediaType) {
		this.mediaType = mediaType;
	}

	public void setVideoMediaTypeUrl(String videoMediaTypeUrl) {
		this.videoMediaTypeUrl = videoMediaTypeUrl;
	}

	public void setAudioMediaTypeUrl(String audioMediaTypeUrl) {
		this.audioMediaTypeUrl = audioMediaTypeUrl;
	}

	public void setPgmImage(String pgmImage) {
		this.pgmImage = pgmImage;
	}

	public void setTitleCurrent(String titleCurrent) {
		this.titleCurrent = titleCurrent;
	}

	public void setEpTitleCurrent(String epTitleCurrent) {
		this.epTitleCurrent = epTitleCurrent;
	}

	public void setSubTitleCurrent(String subTitleCurrent) {
		this.subTitleCurrent = subTitleCurrent;
	}

	public void setSlotTitleCurrent(String slotTitleCurrent) {
		this.slotTitleCurrent = slotTitleCurrent;
	}

	public void setShowIdCurrent(String showIdCurrent) {
		this.showIdCurrent = showIdCurrent;
	}

	public void setThumbnailCurrent(String thumbnailCurrent) {
		this.thumbnailCurrent = thumbnailCurrent;
	}

	public void setTxreqSynopsisCurrent(String txreqSynopsisCurrent) {
		this.txreqSynopsisCurrent = txreqSynopsisCurrent;
	}

	public void setProgSynopsisCurrent(String progSynopsisCurrent) {
		this.progSynopsisCurrent = progSynopsisCurrent;
	}

	public void setBroadcastDatePrettyCurrent(String broadcastDatePrettyCurrent) {
		this.broadcastDatePrettyCurrent = broadcastDatePrettyCurrent;
	}

	public void setTitleNext(String titleNext) {
		this.titleNext = titleNext;
	}

	public void setEpTitleNext(String epTitleNext) {
		this.epTitleNext = epTitleNext;
	}

	public void setSubTitleNext(String subTitleNext) {
		this.subTitleNext = subTitleNext;
	}

	public void setSlotTitleNext(String slotTitleNext) {
		this.slotTitleNext = slotTitleNext;
	}

	public void setShowIdNext(String showIdNext) {
		this.showIdNext = showIdNext;
	}

	public void setThumbnailNext(String thumbnailNext) {
		this.thumbnailNext = thumbnailNext;
	}

	public void setTxreqSynopsisNext(String txreqSynopsisNext) {
		this.txreqSynopsisNext = txreqSynopsisNext;
	}

	public void setProgSynopsisNext(String progSynopsisNext) {
		this.progSynopsisNext = progSynopsisNext;
	}

	public void setBroadcastDatePrettyNext(String broadcastDatePrettyNext) {
		this.broadcastDatePrettyNext = broadcastDatePrettyNext;
	}
}
