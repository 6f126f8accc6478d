package si.elsaza.rtv.subtitleFile;

import java.util.TreeMap;

/**
 * A parsed subtitle file: its captions keyed and ordered by start time in milliseconds.
 */
public class TimedTextObject {

    public TreeMap<Integer, Caption> captions = new TreeMap<Integer, Caption>();

    /**
     * A cue that starts at the same millisecond as an earlier one goes right after it.
     */
    void addCaption(Caption caption) {
        int key = caption.start.getMilliseconds();
        while (captions.containsKey(key)) {
            key++;
        }
        captions.put(key, caption);
    }
}
