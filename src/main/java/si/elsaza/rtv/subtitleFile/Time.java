package si.elsaza.rtv.subtitleFile;

/**
 * A point on the media's timeline.
 */
public class Time {

    private final int milliseconds;

    public Time(int milliseconds) {
        this.milliseconds = milliseconds;
    }

    public int getMilliseconds() {
        return milliseconds;
    }
}
