/*
 * Parses a small TTML document with FormatTTML and checks the captions it returns. The document
 * covers clock, offset and frame time forms, a dur attribute in place of end, collapsed
 * whitespace, and a br turned into a markup break. A paragraph with no time yields no caption.
 */
package si.elsaza.rtv.subtitleFile;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class FormatTTMLTest {

    @Test
    public void cuesKeepTheirTimesLineBreaksAndStartOrder() throws Exception {
        String ttml = "<?xml version=\"1.0\"?><tt:tt xmlns:tt=\"http://www.w3.org/ns/ttml\"><tt:body><tt:div>"
                + "<tt:p begin=\"00:01:02.500\" end=\"00:01:04,250\">Druga<tt:br/>vrstica</tt:p>"
                + "<tt:p begin=\"1.5s\" dur=\"500ms\"><tt:span>Prva</tt:span>  beseda</tt:p>"
                + "<tt:p begin=\"00:00:10:05\" end=\"00:00:11:00\">Okvir</tt:p>"
                + "<tt:p>brez časa</tt:p></tt:div></tt:body></tt:tt>";
        TimedTextObject tto = new FormatTTML().parseFile("a.xml", new ByteArrayInputStream(ttml.getBytes(StandardCharsets.UTF_8)));
        // The indexes below expect the values in start order, so the 1.5s cue, second in the file,
        // comes first.
        List<Caption> cues = new ArrayList<>(tto.captions.values());
        assertEquals(3, cues.size());
        assertEquals(1500, cues.get(0).start.getMilliseconds());
        // The end is derived from begin plus dur: 1500 + 500 ms = 2000.
        assertEquals(2000, cues.get(0).end.getMilliseconds());
        assertEquals("Prva beseda", cues.get(0).content);
        // In 00:00:10:05 the fourth field counts frames, and five frames add 200 ms.
        assertEquals(10200, cues.get(1).start.getMilliseconds());
        assertEquals(62500, cues.get(2).start.getMilliseconds());
        // A comma before the milliseconds still reads as 64250.
        assertEquals(64250, cues.get(2).end.getMilliseconds());
        assertEquals("Druga<br />vrstica", cues.get(2).content);
    }
}
