/*
 * Stores the Android Context given to the constructor next to a method typed to turn an incoming
 * string into a ProgramGSON list.
 */
package si.elsaza.rtv.gson;

import android.content.Context;

import java.io.Reader;
import java.util.List;

public class GSONParser {
	private static Reader reader;
	private Context CONTEXT;
	private String TAG = "GSONParser";
	
	//must declare context 
	public GSONParser(Context context){
		CONTEXT = context;
	}
	
	public List<ProgramGSON> getGSONfromURL(final String incomingGSON){
		return null;
	}
}
