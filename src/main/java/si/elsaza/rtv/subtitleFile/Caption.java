package si.elsaza.rtv.subtitleFile;

/**
 * One subtitle cue: shown from start to end; content may hold HTML line breaks.
 */
public class Caption {

    public Time start;
    public Time end;
    public String content = "";
}
