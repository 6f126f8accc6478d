package si.elsaza.rtv.util;

/**
 * Kept as the type of the screens' parser fields; the schedule and news come as JSON now.
 */
public class XMLParser {
}
