/*
 * Carries one news-list item: ids, titles, link, alias, image references, video, timestamp,
 * comment count, gallery flag and section title. It is filled either through the sixteen-argument
 * constructor or through the no-argument one plus setters. Values are read back through getters,
 * none of which transform them. Being Serializable with no transient fields, all its fields form
 * its serialized form.
 */
package si.elsaza.rtv.objects;

import java.io.Serializable;

public class News implements Serializable{

	/**
	 * category_id is declared apart from the other fields but is an ordinary int property, read
	 * and written through getCategoryId and setCategoryId.
	 */
	int category_id;
	public int getCategoryId() {
		return category_id;
	}
	public void setCategoryId(int category_id) {
		this.category_id = category_id;
	}

	int id;
	String title;
	String link;
	String category_title;
	String alias;
	String img;
	String imgBig;
	String video;
	int avaID;
	String avaThumb;
	int comments;
	boolean gallery;
	String sectionTitle;

	public int getId() {
		return id;
	}
	public void setId(int mId) {
		this.id = mId;
	}
	public String getTitle() {
		return title;
	}

	public void setTitle(String mTitle) {
		this.title = mTitle;
	}
	public String getLink() {
		return link;
	}
	public void setLink(String link) {
		this.link = link;
	}
	public String getCategoryTitle() {
		return category_title;
	}
	public void setCategoryTitle(String category_title) {
		this.category_title = category_title;
	}
	public String getAlias() {
		return alias;
	}
	public void setAlias(String alias) {
		this.alias = alias;
	}
	public String getImg() {
		return img;
	}
	public void setImg(String icon) {
		this.img = icon;
	}
	
	public String getImgBig() {
		return imgBig;
	}
	public void setImgBig(String mImgBig) {
		this.imgBig = mImgBig;
	}	
	
	public String getVideo() {
		return video;
	}

	public void setVideo(String video) {
		this.video = video;
	}

	/**
	 * date is an int and datePretty a String kept separately. Nothing here converts one into the
	 * other, so the caller must set each.
	 */
	int date;
	
	public int getDate() {
		return date;
	}
	public void setDate(int date) {
		this.date = date;
	}	
	
	String datePretty;
	
	public String getDatePretty() {
		return datePretty;
	}
	public void setDatePretty(String datePretty) {
		this.datePretty = datePretty;
	}
	
	public int getAvaID() {
		return avaID;
	}
	public void setAvaID(int avaID) {
		this.avaID = avaID;
	}	
	/**
	 * Reads avaThumb, the value stored by setAvaThumb.
	 */
	public String getAvaThumbD() {
		return avaThumb;
	}
	public void setAvaThumb(String mAvaThumb) {
		this.avaThumb = mAvaThumb;
	}	
	
	
	public int getComments() {
		return comments;
	}
	public void setComments(int comments) {
		this.comments = comments;
	}
	
	public boolean getGallery() {
		return gallery;
	}
	public void setGallery(boolean gallery) {
		this.gallery = gallery;
	}
	public String getSectionTitle() {
		return sectionTitle;
	}
	public void setSectionTitle(String sectionTitle) {
		this.sectionTitle = sectionTitle;
	}


	/**
	 * Arguments are stored positionally as given. date and datePretty sit between video and avaID,
	 * and gallery comes just before sectionTitle.
	 */
	public News(int category_id, int id, String title, String link, String category_title, String alias, String img, String imgBig, String video, int date,
			String datePretty, int avaID, String avaThumb, int comments, boolean gallery, String sectionTitle) {

		this.category_id=category_id;
		this.id = id;
		this.title = title;
		this.link=link;
		this.category_title = category_title;
		this.alias=alias;
		this.img = img;
		this.imgBig=imgBig;
		this.video = video;
		this.date=date;
		this.datePretty=datePretty;
		this.avaID=avaID;
		this.avaThumb=avaThumb;
		this.comments=comments;
		this.gallery=gallery;
		this.sectionTitle=sectionTitle;
	}

	/**
	 * date and datePretty are not assigned here, so they keep the Java defaults 0 and null, while
	 * every other String field starts as "".
	 */
	public News() {
		this.category_id = 0;
		this.id = 0;
		this.title = "";
		this.link="";
		this.category_title = "";
		this.alias="";
		this.img = "";
		this.imgBig = "";
		this.video = "";
		this.avaID = 0;
		this.avaThumb = "";
		this.comments = 0;
		this.gallery = false;
		this.sectionTitle = "";
	}

}
