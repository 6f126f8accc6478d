/*
 * Holds one horoscope as two strings, valid and type, plus a list of HoroscopeSign entries, read
 * and replaced through plain getters and setters. The no-argument constructor starts with empty
 * strings and an empty list rather than nulls.
 */
package si.elsaza.rtv.horoscope;

import java.util.ArrayList;

public class Horoscope {
	
	String valid, type;
	ArrayList<HoroscopeSign> horoscopeSigns; 
	
	public Horoscope(String valid, String type, ArrayList<HoroscopeSign> horoscopeSigns){
		this.valid = valid;
		this.type = type;
		this.horoscopeSigns = horoscopeSigns;
	}

	public Horoscope() {
		valid = "";
		type = "";
		horoscopeSigns = new ArrayList<HoroscopeSign>();
	}

	public String getType(){
		return type;
	}
	public String getValid(){
		return valid;
	}
	public ArrayList<HoroscopeSign> getHoroscopeSigns(){
		return horoscopeSigns;
	}
	
	
	public void setType(String type) { this.type = type; }
	public void setValid(String valid) { this.valid = valid; }
	public void setHoroscopeSigns(ArrayList<HoroscopeSign> horoscopeSigns) { this.horoscopeSigns = horoscopeSigns; }
	
	
}
