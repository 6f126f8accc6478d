/*
 * Holds one comment on a news item: ids, text, timestamp, vote counts, the reader's own vote and
 * the author's username. Only getUsername does more than return a field.
 */
package si.elsaza.rtv.objects;

public class NewsComments {

	int id;
	int user_id;
	String content;
	int date;
	String datePretty;
	int vote_up;
	int vote_down;
	/**
	 * vote_sum is stored as given, not computed from vote_up and vote_down, so a caller that
	 * changes either count must also set it.
	 */
	int vote_sum;
	int vote;
	String username;

	public int getId() {
		return id;
	}
	public int getUserId() {
		return user_id;
	}
	
	public String getContent() {
		return content;
	}
	

	public int getDate() {
		return date;
	}
	
	public String getPrettyDate() {
		return datePretty;
	}
	
	public int getVoteUp() {
		return vote_up;
	}
	
	public int getVoteDown() {
		return vote_down;
	}

	public int getVoteSum() {
		return vote_sum;
	}

	public int getVote() {
		return vote;
	}
	
	//max length of 14
	public String getUsername() {
		// Truncation happens only on read; the stored name stays whole. A 20-character name
		// returns its first 14 characters, because substring(0, 14) takes indices 0 to 13. Names
		// of 14 or fewer characters come back unchanged. username must not be null here, since
		// length() is called on it; the no-argument constructor sets it to "".
		String us=username;
		if(us.length()>14)
			us = us.substring(0, 14); 
		return us;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	public void setUserId(int id) {
		this.user_id = id;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public void setDate(int date) {
		this.date = date;
	}
	public void setPrettyDate(String datePretty) {
		this.datePretty = datePretty;
	}
	public void setVoteUp(int vote_up) {
		this.vote_up = vote_up;
	}
	public void setVoteDown(int vote_down) {
		this.vote_down = vote_down;
	}
	public void setVoteSum(int vote_sum) {
		this.vote_sum = vote_sum;
	}
	public void setVote(int vote) {
		this.vote = vote;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	
	

	public NewsComments(int id, int user_id, String content, int date, String datePretty, int vote_up, int vote_down, int vote_sum, int vote, String username) {
		this.id=id;
		this.user_id=user_id;
		this.content=content;
		this.date=date;
		this.datePretty=datePretty;
		this.vote_up=vote_up;
		this.vote_down=vote_down;
		this.vote_sum=vote_sum;
		this.vote=vote;
		this.username=username;
		
	}

	public NewsComments() {
		this.id = 0;
		this.user_id = 0;
		this.content = "";
		this.date = 0;
		this.datePretty = "";
		this.vote_up = 0;
		this.vote_down = 0;
		this.vote_sum = 0;
		this.vote = 0;
		this.username = "";
	}

	

}
