package si.elsaza.rtv.objects;

/*
 * @Description Object to store incoming data for menu items parsed from JSON data.
 *  
 */

public class DynamicMenu {

	//*Menu item ID, int
	int	id;

	//*Menu item type (first, category, etc.), string
	String type;

	//*Menu item weight, string
	String weight;

	//Menu item name, string
	String name;

	//Menu item sectionId, string
	String section_id;

	//Menu item specific url, string
	String url;

	//Unix time from
	int	start_date_unix;

	//Unix time to
	int	end_date_unix;

	//icon filename for drawable folder, string
	String icon;

	//menu hidden or not
	Boolean hidden;

	//Constructor
	public DynamicMenu(int id, String type, String weight, String name, String section_id, String url, int start_date_unix, int end_date_unix, String icon, Boolean hidden) {
		this.id                = id;
		this.type              = type;
		this.weight            = weight;
		this.name              = name;
		this.section_id        = section_id;
		this.url               = url;
		this.start_date_unix   = start_date_unix;
		this.end_date_unix     = end_date_unix;
		this.icon              = icon;
		// Unlike the flags in the media classes, hidden is a boxed Boolean stored as given, so it
		// can hold null.
		this.hidden            = hidden;

	}

	//Constructor
	public DynamicMenu() {
		this.id                = 0;
		this.type              = "";
		this.weight            = "";
		this.name              = "";
		this.section_id        = "";
		this.url               = "";
		this.start_date_unix   = 0;
		this.end_date_unix     = 0;
		this.icon              = "";
		// Starts as false, so getHidden returns non-null unless null is set later.
		this.hidden            = false;
	}

	//getters
	public int     getId() { return id; }
	public String  getType() { return type; }
	/**
	 * weight is text, so comparing two weights compares characters: "10" orders before "9".
	 */
	public String  getWeight() { return weight; }
	public String  getName() { return name; }
	/**
	 * The getter keeps the underscore while the matching setter is named setSectionId.
	 */
	public String  getSection_id() { return section_id; }
	public String  getUrl() { return url; }
	public int     getDateStart() { return start_date_unix; }
	public int     getDateEnd() { return end_date_unix; }
	public String  getIcon() { return icon; }
	public Boolean getHidden() { return hidden; }

	//setters
	public void setId(int id)                        { this.id = id; }
	public void setType(String type)                 { this.type = type; }
	public void setWeight(String weight)             { this.weight = weight; }
	public void setName(String name)                 { this.name = name; }
	public void setSectionId(String section_id)      { this.section_id = section_id; }
	public void setUrl(String url)                   { this.url = url; }
	public void setDateStart(int start_date_unix)    { this.start_date_unix = start_date_unix; }
	public void setDateEnd(int end_date_unix)        { this.end_date_unix = end_date_unix; }
	public void setIcon(String icon)                 { this.icon = icon; }
	public void setHidden(Boolean hidden)            { this.hidden = hidden; }




}
