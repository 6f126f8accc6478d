/*
 * Holds one zodiac sign's horoscope: the sign key, id, title, subtitle and three texts. Setters
 * overwrite values, and getters return the texts as stored.
 */
package si.elsaza.rtv.horoscope;

public class HoroscopeSign {

	/**
	 * Package-private, so code in this package can read sign and id directly; they have setters
	 * but no getters.
	 */
	String sign, title, subtitle, content, contentHe, contentShe;
	int id;

	/**
	 * Texts start empty and the id at 0 (a key that is not a zodiac sign keeps 0).
	 */
	public HoroscopeSign() {
		sign = "";
		title = "";
		subtitle = "";
		content = "";
		contentHe = "";
		contentShe = "";
		id = 0;
	}

	public String getTitle() { return title; }
	public String getSubtitle() { return subtitle; }
	public String getContent() { return content; }
	public String getContentHe() { return contentHe; }
	public String getContentShe() { return contentShe; }

	public void setSign(String sign) { this.sign = sign; }
	public void setTitle(String title) { this.title = title; }
	public void setSubtitle(String subtitle) { this.subtitle = subtitle; }
	public void setContent(String content) { this.content = content; }
	public void setContentHe(String contentHe) { this.contentHe = contentHe; }
	public void setContentShe(String contentShe) { this.contentShe = contentShe; }
	public void setId(int id) { this.id = id; }
}
