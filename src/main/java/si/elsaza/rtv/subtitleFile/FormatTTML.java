/*
 * parseFile parses the stream into a DOM and walks every element in document order. For each p
 * element with a begin attribute, it gets start and end times from parseTime and its content from
 * text. Each caption goes into a TimedTextObject.
 */
package si.elsaza.rtv.subtitleFile;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads TTML (DFXP) subtitles: every p element with begin and end times is a caption; its text
 * keeps line breaks as HTML br.
 */
public class FormatTTML {

    /**
     * Groups 1 to 3 are hours, minutes and seconds; group 4 is a fraction after "." or ","; group
     * 5 is a frame count after a third colon.
     */
    private static final Pattern CLOCK = Pattern.compile("(\\d+):(\\d{2}):(\\d{2})(?:[.,](\\d+)|:(\\d+))?");
    /**
     * Group 1 is a decimal number; group 2 is the unit: hours, milliseconds, minutes, seconds or
     * frames.
     */
    private static final Pattern OFFSET = Pattern.compile("(\\d+(?:\\.\\d+)?)(h|ms|m|s|f)");
    /**
     * Frame counts in both time forms are turned into milliseconds at 25 frames per second.
     */
    private static final int FRAME_RATE = 25;

    public TimedTextObject parseFile(String fileName, InputStream is) throws Exception {
        TimedTextObject tto = new TimedTextObject();
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is);
        // The "*" name matches all elements, so prefixed names such as tt:p are found too and then
        // tested through localName.
        NodeList all = doc.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            Element p = (Element) all.item(i);
            if (!localName(p).equals("p") || !p.hasAttribute("begin")) {
                continue;
            }
            Caption caption = new Caption();
            caption.start = new Time(parseTime(p.getAttribute("begin")));
            if (p.hasAttribute("end")) {
                caption.end = new Time(parseTime(p.getAttribute("end")));
            } else {
                // Without end, the end is begin plus dur. A p with neither attribute gets an empty
                // dur, parseTime throws, and the whole file fails.
                caption.end = new Time(caption.start.getMilliseconds() + parseTime(p.getAttribute("dur")));
            }
            // trim removes the single spaces that collapsed whitespace leaves at the edges.
            caption.content = text(p).trim();
            tto.addCaption(caption);
        }
        return tto;
    }

    private static String localName(Node node) {
        String name = node.getNodeName();
        // "tt:p" gives "p". A name without a colon gets indexOf -1, so substring(0) keeps it
        // whole.
        return name.substring(name.indexOf(':') + 1);
    }

    private static String text(Node node) {
        StringBuilder sb = new StringBuilder();
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.TEXT_NODE) {
                // Runs of whitespace, newlines included, become one space, so line breaks in the
                // source are lost; only br elements make breaks.
                sb.append(child.getNodeValue().replaceAll("\\s+", " "));
            } else if (child.getNodeType() == Node.ELEMENT_NODE) {
                // Other child elements, such as span, add their text through recursion.
                sb.append(localName(child).equals("br") ? "<br />" : text(child));
            }
        }
        return sb.toString();
    }

    /**
     * Clock times "HH:MM:SS", "HH:MM:SS.mmm" or "HH:MM:SS:frames", or offsets such as "12.5s",
     * "500ms", "2m", "1h", in milliseconds.
     */
    static int parseTime(String value) {
        String v = value.trim();
        Matcher clock = CLOCK.matcher(v);
        if (clock.matches()) {
            // For example, "01:02:03.5" gives (3600 + 120 + 3) * 1000 = 3723000, and the fraction
            // then adds 500, for 3723500.
            int ms = (Integer.parseInt(clock.group(1)) * 3600 + Integer.parseInt(clock.group(2)) * 60
                    + Integer.parseInt(clock.group(3))) * 1000;
            if (clock.group(4) != null) {
                // The digits are read as a decimal fraction, so ".5" adds 500 and ".05" adds 50.
                ms += (int) Math.round(Double.parseDouble("0." + clock.group(4)) * 1000);
            } else if (clock.group(5) != null) {
                // Integer division: "00:00:01:10" gives 1000 + 10 * 1000 / 25 = 1400.
                ms += Integer.parseInt(clock.group(5)) * 1000 / FRAME_RATE;
            }
            return ms;
        }
        Matcher offset = OFFSET.matcher(v);
        if (offset.matches()) {
            double n = Double.parseDouble(offset.group(1));
            switch (offset.group(2)) {
                // For example, "1.5h" gives 5400000 and "2m" gives 120000.
                case "h": return (int) Math.round(n * 3600000);
                case "m": return (int) Math.round(n * 60000);
                case "s": return (int) Math.round(n * 1000);
                case "ms": return (int) Math.round(n);
                // Only "f" is left here: "50f" gives 50 * 1000 / 25 = 2000.
                default: return (int) Math.round(n * 1000 / FRAME_RATE);
            }
        }
        // Reached by any text neither pattern matches in full, including an empty one.
        throw new IllegalArgumentException("Not a TTML time: " + value);
    }
}
