package si.elsaza.rtv.gson;

import com.google.gson.annotations.SerializedName;

/**
 * @Description Class JSON objects prepesenting via GSON
 */
public class ProgramGSON {

	/**
	 * Gson fills this field from the JSON key "response", whatever the Java field is named.
	 */
	@SerializedName("response")
	String response;
	
}
