/*
 * Holds one schedule entry. It keeps ids, name, start, end and length as ints, a title and
 * description, progress values, an icon id and a formatted time, plus block, indent, station, idec
 * and date. Four constructors fill different subsets of these fields. Fields a constructor leaves
 * out keep their initialiser or Java default value.
 */
package si.elsaza.rtv.objects;

public class Program {

	
	/**
	 * Fields use capitalised names and no access modifier, so other classes in this package can
	 * read and write them directly.
	 */
	int Id;
	String Name;
	/**
	 * Start, End and Length are stored independently; nothing checks that Length equals End minus
	 * Start.
	 */
	int Start;
	int End;
	int Length;	
	String Title;	
	String Description;
	int DBid;
	int Progress;
	int AllProgress;
	int Icon;
	String PrettyTime;
	/**
	 * is_block, indent, station, idec and date have initialisers, so constructors that do not
	 * mention them still leave 0 or "" rather than null.
	 */
	int is_block = 0;
	int indent = 0;
	
	String station = "";
	String idec = "";
	String date = "";
	
	public int getId() {
		return Id;
	}
	public String getName() {
		return Name;
	}
	public int getStart() {
		return Start;
	}
	public int getEnd() {
		return End;
	}
	public int getLength() {
		return Length;
	}	
	
	public String getTitle() {
		return Title;
	}

	public String getDescription() {
		return Description;
	}
	
	public int getDBid() {
		return DBid;
	}
	
	public int getProgress() {
		return Progress;
	}
	public int getAllProgress() {
		return AllProgress;
	}
	
	public int getIcon() {
		return Icon;
	}
	public String getPrettyTime() {
		return PrettyTime;
	}
	
	public int getIsBlock() {
		return is_block;
	}
	
	public int getIndent() {
		return indent;
	}
	
	public String getStation() {
		return station;
	}
	public String getIdec() {
		return idec;
	}

	public String getDate() {
		return date;
	}
	
	public void setId(int mId) {
		this.Id = mId;
	}
	public void setName(String mName) {
		this.Name = mName;
	}
	public void setStart(int mStart) {
		this.Start = mStart;
	}
	public void setEnd(int mEnd) {
		this.End = mEnd;
	}
	public void setLength(int mLength) {
		this.Length = mLength;
	}	
	
	public void setTitle(String mTitle) {
		this.Title = mTitle;
	}

	public void setDescription(String mDescription) {
		this.Description = mDescription;
	}
	public void setDBid(int mDBid) {
		this.DBid = mDBid;
	}
	
	public void setProgress(int mProgress) {
		this.Progress = mProgress;
	}
	public void setAllProgress(int mAllProgress) {
		this.AllProgress = mAllProgress;
	}
	public void setIcon(int mIcon) {
		this.Icon = mIcon;
	}
	public void setPrettyTime(String mPrettyTime) {
		this.PrettyTime = mPrettyTime;
	}
	
	public void setIsBlock(int is_block) {
		this.is_block = is_block;
	}
	
	public void setIndent(int indent) {
		this.indent = indent;
	}

	public void setStation(String station) {
		this.station = station;
	}
	public void setIdec(String idec) {
		this.idec = idec;
	}
	public void setDate(String date) {
		this.date = date;
	}
	
	/**
	 * Sets the six given values and blanks Description, DBid, station, idec and date. Progress,
	 * AllProgress and Icon stay 0, and PrettyTime stays null.
	 */
	public Program(int Id, String name, int start, int end, int length, String title) {

		this.Id = Id;
		this.Name = name;
		this.Start = start;
		this.End = end;
		this.Length = length;
		this.Title = title;
		this.Description = "";
		this.DBid = 0;
		
		this.station = "";
		this.idec = "";
		this.date = "";
		

	}
	
	/**
	 * Adds progress, icon and pretty-time values to the first form. is_block and indent keep their
	 * initial value of 0.
	 */
	public Program(int Id, String name, int start, int end, int length, String title,  String description, int DBid,
			int Progress, int AllProgress, int Icon, String PrettyTime) {

		this.Id = Id;
		this.Name = name;
		this.Start = start;
		this.End = end;
		this.Length = length;
		this.Title = title;
		this.Description = description;
		this.DBid = DBid;
		this.Progress = Progress;
		this.AllProgress= AllProgress;
		this.Icon = Icon;
		this.PrettyTime = PrettyTime;
		
		this.station = "";
		this.idec = "";
		this.date = "";
		

	}
	
	/**
	 * Takes block, indent, station, idec and date values instead of progress data. Progress,
	 * AllProgress and Icon therefore stay 0, and PrettyTime stays null.
	 */
	public Program(int Id, String name, int start, int end, int length, String title,  String description, int DBid,
			int is_block, int indent, String station, String idec, String date) {

		this.Id = Id;
		this.Name = name;
		this.Start = start;
		this.End = end;
		this.Length = length;
		this.Title = title;
		this.Description = description;
		this.DBid = DBid;
		this.is_block = is_block;
		this.indent = indent;
		this.station = station;
		this.idec = idec;
		this.date = date;
	}

	/**
	 * Progress, AllProgress, Icon and PrettyTime are not set here, so they stay 0 and null.
	 */
	public Program() {
		this.Id = 0;
		this.Name = "";
		this.Start = 0;
		this.End = 0;
		this.Length = 0;
		this.Title = "";
		this.Description = "";
		this.DBid = 0;
		this.station = "";
		this.idec = "";
		this.date = "";
		
	}

}
